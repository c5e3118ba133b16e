/*
 * Serves PNG icon bytes by file extension or MIME type, with small and large icons kept in two
 * separate concurrent caches. A MIME type is first mapped to its default extension. The lookup
 * then checks the chosen cache and, on a miss or expiry, renders the icon through IconUtils and
 * encodes it as PNG. A background task on the application's scheduled executor prunes expired
 * entries from both maps, so construction needs that executor to be running.
 */
package com.ralravia.automate.scheduler.workers;

import com.ralravia.automate.scheduler.SchedulerApplication;
import com.ralravia.automate.utils.general.IconUtils;
import com.ralravia.automate.utils.general.MimeTypeUtils;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.models.internal.cache.CachedObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

public class FileExtensionIconWorker {

    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(FileExtensionIconWorker.class);

    private final SchedulerApplication schedulerApplication;
    private final Map<String, CachedObject<byte[]>> extensionIcons;
    private final Map<String, CachedObject<byte[]>> largeExtensionIcons;

    public FileExtensionIconWorker(SchedulerApplication schedulerApplication) {
        this.schedulerApplication = schedulerApplication;
        extensionIcons = new ConcurrentHashMap<>();
        largeExtensionIcons = new ConcurrentHashMap<>();

        // With a fixed delay, the first sweep runs at once and each later sweep starts 60 minutes
        // after the previous one ends. Lookups check expiry themselves, so the sweep only frees
        // memory.
        schedulerApplication.getScheduledExecutorService().scheduleWithFixedDelay(() -> {
            extensionIcons.values().removeIf(CachedObject::isExpired);
            largeExtensionIcons.values().removeIf(CachedObject::isExpired);
        }, 0, 60, TimeUnit.MINUTES);
    }

    public byte[] getExtensionIcon(String extension, boolean getLargeIcon) {
        Map<String, CachedObject<byte[]>> cachedIcons;
        if (getLargeIcon) {
            cachedIcons = largeExtensionIcons;
        } else {
            cachedIcons = extensionIcons;
        }

        CachedObject<byte[]> cachedIcon = cachedIcons.get(extension);
        // A null or expired entry triggers a fresh render whose result replaces the entry. Two
        // threads missing at the same moment may both render, and the later put wins.
        if (cachedIcon == null || cachedIcon.isExpired()) {
            byte[] iconData = getIconDataForExtension(extension, getLargeIcon);
            if (iconData != null) {
                // Found icons live for the configured keep-alive. The null entry below lasts 60000
                // ms, so a missing icon is rendered again at most about once a minute per
                // extension.
                cachedIcon = new CachedObject<>(iconData, schedulerApplication.getConfiguration().getFileIconCacheKeepAlive());
            } else {
                // cache dummy object if no icon was actually found
                cachedIcon = new CachedObject<>(null, 60000L);
            }

            cachedIcons.put(extension, cachedIcon);
        }

        // Returns null while the dummy entry is cached, so callers must handle a missing icon.
        return cachedIcon.getObject();
    }

    public byte[] getMimeTypeIcon(String mimeType, boolean getLargeIcon) {
        String extension = MimeTypeUtils.getInstance().getDefaultExtension(mimeType);
        // An unmapped MIME type uses the key "directory" for filesystem/directory and the empty
        // string otherwise, so all other unknown types share one cache entry.
        if (extension == null) {
            if (mimeType.equalsIgnoreCase("filesystem/directory")) {
                extension = "directory";
            } else {
                extension = "";
            }
        }
        return getExtensionIcon(extension, getLargeIcon);
    }

    private byte[] getIconDataForExtension(String extension, boolean getLargeIcon) {
        BufferedImage image = IconUtils.getImageIcon(extension, getLargeIcon);
        if (image != null) {
            try (ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream()) {
                // Every rendered image is re-encoded as PNG. On an IOException the error is logged
                // and null is returned, which the caller caches as a one-minute miss.
                ImageIO.write(image, "PNG", byteArrayOutputStream);
                return byteArrayOutputStream.toByteArray();
            } catch (IOException e) {
                LOGGER.error("Failed to get icon data for extension: " + extension, e);
            }
        }

        return null;
    }

}
