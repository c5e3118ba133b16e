package com.ralravia.automate.workflow.core.utils.ocr;

import java.awt.image.BufferedImage;
import java.util.PriorityQueue;

/**
 * Measures how far the text lines of a scanned page are tilted, with a Hough transform over the
 * bottom edges of dark shapes (a dark pixel with a light pixel below it), so that the baselines of
 * the text dominate.
 */
public class ImageDeskew {

	/** Angle step of the search, in degrees. */
	private static final double STEP = 0.2;
	/** Largest tilt searched for a page in its upright orientation. */
	private static final double MAX_SKEW = 20.0;
	/** Largest tilt searched when the page orientation is detected too. */
	private static final double MAX_ROTATION = 90.0;
	/** Number of strongest lines whose angles are averaged. */
	private static final int TOP_LINES = 20;
	/** Luminance below which a pixel counts as dark. */
	private static final int DARK = 140;

	private final BufferedImage image;
	private final boolean autoRotation;

	/**
	 * @param image the page image
	 * @param autoRotation whether the page may be turned by any angle up to 90 degrees either way,
	 *        rather than only slightly tilted
	 */
	public ImageDeskew(BufferedImage image, boolean autoRotation) {
		this.image = image;
		this.autoRotation = autoRotation;
	}

	/**
	 * Returns the angle, in degrees, of the text lines against the horizontal, as displayed: a
	 * positive angle means the lines fall to the right. Rotating the image by the opposite angle
	 * straightens them. Returns 0 for an image without dark shapes.
	 */
	public double getSkewAngle() {
		int width = image.getWidth();
		int height = image.getHeight();
		int count = 0;
		int[] xs = new int[1024];
		int[] ys = new int[1024];
		for (int y = 0; y < height - 1; y++) {
			for (int x = 0; x < width; x++) {
				if (isDark(image.getRGB(x, y)) && !isDark(image.getRGB(x, y + 1))) {
					if (count == xs.length) {
						xs = java.util.Arrays.copyOf(xs, count * 2);
						ys = java.util.Arrays.copyOf(ys, count * 2);
					}
					xs[count] = x;
					ys[count] = y;
					count++;
				}
			}
		}
		if (count == 0) {
			return 0.0;
		}

		double range = autoRotation ? MAX_ROTATION : MAX_SKEW;
		// With MAX_SKEW this is 200 steps, angles -20 to +20 inclusive; with MAX_ROTATION it is
		// 900 steps, and the check below drops +90, the same line direction as -90.
		int steps = (int) Math.round(2 * range / STEP);
		int maxDistance = (int) Math.ceil(Math.sqrt((double) width * width + (double) height * height));
		// A distance never exceeds the image diagonal, so offsetting by maxDistance keeps every
		// index within 0 to 2 * maxDistance; a 3 x 4 image has diagonal 5 and 11 bins.
		int[] histogram = new int[2 * maxDistance + 1];
		// Strongest lines found so far, weakest first: {hits, angle}
		PriorityQueue<double[]> strongest = new PriorityQueue<>((a, b) -> Double.compare(a[0], b[0]));
		for (int step = 0; step <= steps; step++) {
			double angle = -range + step * STEP;
			if (autoRotation && angle >= MAX_ROTATION) {
				break;
			}
			double theta = Math.toRadians(angle);
			double sin = Math.sin(theta);
			double cos = Math.cos(theta);
			java.util.Arrays.fill(histogram, 0);
			// Points on one line of direction theta share their distance from the parallel line
			// through the origin.
			for (int i = 0; i < count; i++) {
				int distance = (int) Math.round(ys[i] * cos - xs[i] * sin);
				histogram[distance + maxDistance]++;
			}
			for (int hits : histogram) {
				if (hits > 0 && (strongest.size() < TOP_LINES || hits > strongest.peek()[0])) {
					strongest.add(new double[] {hits, angle});
					if (strongest.size() > TOP_LINES) {
						strongest.poll();
					}
				}
			}
		}
		// Line directions repeat every 180 degrees, so bring each angle next to a reference angle
		// before averaging.
		double reference = strongest.peek()[1];
		double sum = 0.0;
		for (double[] line : strongest) {
			double angle = line[1];
			if (angle - reference >= MAX_ROTATION) {
				angle -= 2 * MAX_ROTATION;
			} else if (angle - reference < -MAX_ROTATION) {
				angle += 2 * MAX_ROTATION;
			}
			sum += angle;
		}
		double mean = sum / strongest.size();
		// Brings the mean back into -90 up to just below +90, so -90.1 becomes 89.9.
		if (mean >= MAX_ROTATION) {
			mean -= 2 * MAX_ROTATION;
		} else if (mean < -MAX_ROTATION) {
			mean += 2 * MAX_ROTATION;
		}
		return mean;
	}

	private static boolean isDark(int rgb) {
		int red = (rgb >> 16) & 0xff;
		int green = (rgb >> 8) & 0xff;
		int blue = rgb & 0xff;
		// Weights of 299, 587 and 114 per mille; alpha is ignored. Pure red gives 76, so it counts
		// as dark.
		return (red * 299 + green * 587 + blue * 114) / 1000 < DARK;
	}
}
