package com.ralravia.automate.workflow.core.utils.ocr;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;

/**
 * Image helpers for OCR pre-processing.
 */
public class ImageUtil {

	/**
	 * Rotates the image by the angle, in degrees, about the point (cx, cy). A positive angle turns
	 * the image clockwise as it is displayed. The result is large enough to hold the whole rotated
	 * image; the uncovered corners are white.
	 */
	public static BufferedImage rotate(BufferedImage image, double angle, int cx, int cy) {
		double theta = Math.toRadians(angle);
		AffineTransform rotation = AffineTransform.getRotateInstance(theta, cx, cy);
		int width = image.getWidth();
		int height = image.getHeight();
		double[] corners = {0, 0, width, 0, width, height, 0, height};
		// Transforms the four corners in place as x, y pairs; their bounding box sizes the result.
		// Example: a 100 x 50 image turned 90 degrees gives 50 x 100.
		rotation.transform(corners, 0, corners, 0, 4);
		double minX = Double.MAX_VALUE;
		double minY = Double.MAX_VALUE;
		double maxX = -Double.MAX_VALUE;
		double maxY = -Double.MAX_VALUE;
		for (int i = 0; i < corners.length; i += 2) {
			minX = Math.min(minX, corners[i]);
			maxX = Math.max(maxX, corners[i]);
			minY = Math.min(minY, corners[i + 1]);
			maxY = Math.max(maxY, corners[i + 1]);
		}
		int newWidth = (int) Math.ceil(maxX - minX);
		int newHeight = (int) Math.ceil(maxY - minY);
		// TYPE_CUSTOM cannot be passed to the BufferedImage constructor, so such images are drawn
		// into TYPE_INT_RGB.
		int type = image.getType() == BufferedImage.TYPE_CUSTOM ? BufferedImage.TYPE_INT_RGB : image.getType();
		BufferedImage rotated = new BufferedImage(newWidth, newHeight, type);
		Graphics2D graphics = rotated.createGraphics();
		try {
			graphics.setColor(Color.WHITE);
			graphics.fillRect(0, 0, newWidth, newHeight);
			graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
			// Concatenating applies the rotation first and then the shift by -minX, -minY, which
			// moves the rotated bounding box to the origin.
			AffineTransform transform = AffineTransform.getTranslateInstance(-minX, -minY);
			transform.concatenate(rotation);
			graphics.drawImage(image, transform, null);
		} finally {
			graphics.dispose();
		}
		return rotated;
	}

	/**
	 * Returns the image as a BufferedImage, drawing it into a new one unless it already is one.
	 */
	public static BufferedImage convertToBufferedImage(Image image) {
		if (image instanceof BufferedImage) {
			// The argument itself is returned, so changes to the result change it.
			return (BufferedImage) image;
		}
		BufferedImage bufferedImage = new BufferedImage(image.getWidth(null), image.getHeight(null), BufferedImage.TYPE_INT_ARGB);
		Graphics2D graphics = bufferedImage.createGraphics();
		try {
			graphics.drawImage(image, 0, 0, null);
		} finally {
			graphics.dispose();
		}
		return bufferedImage;
	}
}
