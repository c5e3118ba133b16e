package com.ralravia.automate.utils.general;

import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

import javax.imageio.ImageIO;
import javax.swing.Icon;
import javax.swing.UIManager;

/**
 * This class collects miscellaneous Icon-related methods.
 */
public class IconUtils{

    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(IconUtils.class);

    /**
     * Returns the icon for a file extension as a {@link BufferedImage}.
     *
     * @param extension The extension of Icon we want to retrieve, for example: png, jpg, etc.
     * NOTE: "directory" extension can be specified to represent a folder system icon and not a specific file type.
     * @param getLargeIcon Determine whether the SIZE of the Icon should be large (true) or small
     * (false).
     * @return {@link BufferedImage} generated for the specified extension.
     */
    public static BufferedImage getImageIcon(String extension, boolean getLargeIcon) {
        Icon icon = null;
        File tempFile = null;
        // "directory" is matched case-insensitively and makes a temporary folder instead of a
        // temporary file.
        boolean isDirectory = extension.equalsIgnoreCase("directory");

        try {
            if (isDirectory) {
                // The nanoTime suffix keeps the prefixes of concurrent calls apart.
                tempFile = Files.createTempDirectory("temp" + System.nanoTime()).toFile();
            } else {
                tempFile = FileUtils.createTempFile("temp" + System.nanoTime(), "." + extension);
            }

            icon = IconUtils.getSystemIcon(tempFile, getLargeIcon);

            if (icon != null) {
                BufferedImage image = new BufferedImage(icon.getIconWidth(), icon.getIconHeight(), BufferedImage.TYPE_INT_ARGB);
                Graphics2D g = image.createGraphics();
                icon.paintIcon(null, g, 0, 0);
                g.dispose();
                return image;
            }
        } catch (Exception e) {
            LOGGER.debug("Cannot get system icon for extension: " + extension, e);
        } finally {
            // The temporary file or folder is removed whether or not an icon was found.
            if (tempFile != null) {
                tempFile.delete();
            }
        }

        try {
            // getSystemIcon returns null, so this bundled resource is the normal path; a missing
            // resource gives a null stream, which makes ImageIO.read throw
            // IllegalArgumentException and falls through to the generic icon.
            InputStream iconStream = IconUtils.class.getResourceAsStream("/icons/extension/" + (getLargeIcon ? "large" : "small") + "/" + extension + ".png");
            return ImageIO.read(iconStream);
        } catch (IOException | IllegalArgumentException e) {
            LOGGER.warn("Cannot get stored icon for extension: " + extension + ", " + ExceptionUtils.getExceptionPrintableMessage(e));

            try {
                InputStream iconStream = IconUtils.class.getResourceAsStream("/icons/extension/" + (getLargeIcon ? "large" : "small") + "/_file.png");
                return ImageIO.read(iconStream);
            } catch (IOException | IllegalArgumentException e1) {
                LOGGER.warn("Cannot get stored icon for extension: unknown, " + ExceptionUtils.getExceptionPrintableMessage(e1));
            }

            // This is the last fallback, taken only when the bundled generic "_file.png" also
            // fails to load.
            icon = UIManager.getIcon(isDirectory ? "FileView.directoryIcon" : "FileView.fileIcon");

            BufferedImage image = new BufferedImage(icon.getIconWidth(), icon.getIconHeight(), BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = image.createGraphics();
            icon.paintIcon(null, g, 0, 0);
            g.dispose();

            return image;
        }
    }

    /**
     * Returns the system icon of a file. No system icon source is available, so this always returns null.
     *
     * @param file {@link File} which we want to get its system icon.
     * @param useLargeIcon Determine whether the SIZE of the Icon should be large (true) or small
     * (false).
     * @return {@link Icon} of the <code>file</code>, or null.
     *
     * @throws Exception If Icon cannot be retrieved from this File instance.
     */
    private static Icon getSystemIcon(File file, boolean useLargeIcon) throws Exception {
        return null;
    }

}
