package com.ralravia.automate.utils.ui;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;

import javax.imageio.ImageIO;
import javax.swing.Icon;

/**
 * An icon read from a PNG resource, scaled to size x size pixels (size 0 keeps its own size).
 */
public class PngIcon implements Icon {
    private final BufferedImage image;

    public PngIcon(URL url, int size) throws IOException {
        // A missing resource arrives as a null URL; it is reported as an IOException, the same as
        // an unreadable file, so callers handle one failure type.
        if (url == null) {
            throw new IOException("No PNG resource");
        }
        BufferedImage original = ImageIO.read(url);
        // ImageIO.read returns null rather than throwing when no installed reader recognises the
        // data.
        if (original == null) {
            throw new IOException("Cannot read PNG " + url);
        }
        // The target is always square, so a non-square original is stretched to size x size. An
        // original already at that size is kept as is, with no copy.
        if (size > 0 && (original.getWidth() != size || original.getHeight() != size)) {
            BufferedImage scaled = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
            Graphics2D graphics = scaled.createGraphics();
            try {
                graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
                graphics.drawImage(original, 0, 0, size, size, null);
            } finally {
                // Disposing in finally releases the graphics context even if drawing throws.
                graphics.dispose();
            }
            this.image = scaled;
        } else {
            this.image = original;
        }
    }

    /**
     * Writes the icon, at its size, as PNG.
     */
    public void getPngStream(OutputStream outputStream) throws IOException {
        ImageIO.write(image, "png", outputStream);
    }

    @Override
    public void paintIcon(Component component, Graphics graphics, int x, int y) {
        graphics.drawImage(image, x, y, component);
    }

    @Override
    public int getIconWidth() {
        return image.getWidth();
    }

    @Override
    public int getIconHeight() {
        return image.getHeight();
    }
}
