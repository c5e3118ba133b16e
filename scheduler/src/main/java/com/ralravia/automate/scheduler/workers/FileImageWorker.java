/*
 * Keeps a per-extension cache of file image entries that each live for ten minutes, checking
 * expiry against the current UTC time in milliseconds. A missing or expired entry is replaced with
 * a fresh one, and the stored object is returned.
 */
package com.ralravia.automate.scheduler.workers;

import com.ralravia.automate.scheduler.SchedulerApplication;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.models.internal.cache.CachedObject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class FileImageWorker {

    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(FileImageWorker.class);

    private SchedulerApplication schedulerApplication;
    private Map<String, CachedObject<byte[]>> fileImageCache;

    public FileImageWorker(SchedulerApplication schedulerApplication){
        this.schedulerApplication = schedulerApplication;
        this.fileImageCache = new ConcurrentHashMap<>();
    }

    public byte[] getFileImage(String extension) {

        CachedObject<byte[]> cachedImage = fileImageCache.get(extension);
        boolean cacheExpired = false;
        // An entry counts as expired only once the current millis strictly exceed its expiry, so
        // an entry at exactly its expiry time is still served.
        if(cachedImage != null && DateTime.now(DateTimeZone.UTC).getMillis() > cachedImage.getExpirationMs()){
            cacheExpired = true;
        }

        if(cacheExpired || cachedImage == null){
            // no image data is loaded yet; an empty entry is cached for ten minutes
            cachedImage = new CachedObject<>();
            cachedImage.setObject(null);
            cachedImage.setExpirationMs(DateTime.now(DateTimeZone.UTC).getMillis() + 600000);

            // put replaces any expired entry for the key. The map is concurrent, so parallel
            // misses for one extension just overwrite each other.
            fileImageCache.put(extension, cachedImage);
        }
        return cachedImage.getObject();
    }

}
