/*
 * Serves TUS upload reads and updates by delegating to the application's proxy worker, while
 * keeping per-upload hash state in memory. getUploadInfo attaches a lazily created set of
 * MessageDigest objects, chosen from the configured hash algorithms, to each UploadInfo it
 * returns. update writes the info back and replaces the cached digests only for uploads already
 * tracked. getUploadIdDigests turns the digests into hex strings, and clearUploadIdDigests drops
 * them. Every access to the digest cache is guarded by this object's monitor, and creating,
 * terminating, expiring and finalizing uploads are refused with NotImplementedException.
 */
package com.ralravia.automate.scheduler.tus.upload.scheduler;

import com.ralravia.automate.scheduler.SchedulerApplication;
import com.ralravia.automate.scheduler.tus.exception.UploadLocationNotFoundException;
import com.ralravia.automate.scheduler.tus.upload.UploadId;
import com.ralravia.automate.scheduler.tus.upload.UploadInfo;
import com.ralravia.automate.scheduler.tus.upload.UploadLockingService;
import com.ralravia.automate.utils.general.InternationalizationUtils;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import javax.xml.bind.DatatypeConverter;

import org.apache.commons.lang3.NotImplementedException;
import org.apache.commons.lang3.StringUtils;

public class ProxyStorageService extends SchedulerStorageService {
    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(ProxyStorageService.class);
    private final InternationalizationUtils iu = InternationalizationUtils.getInstance("SchedulerText");

    private final SchedulerApplication schedulerApplication;
    // defines the storage for hashes (upload id -> upload info digests)
    private final Map<String, Map<String, MessageDigest>> uploadInfosDigests;

    public synchronized void clearUploadIdDigests(String uploadId) {
        uploadInfosDigests.remove(uploadId);
    }

    /**
     * Calling this for an id with no cached digests first creates a fresh set over empty input.
     * MessageDigest.digest() finishes and resets each digest, so a second call without new data
     * returns hashes of empty input. Keys come back sorted by the TreeMap.
     */
    public Map<String, String> getUploadIdDigests(String uploadId) {
        Map<String, String> hashes = new TreeMap<>();

        Map<String, MessageDigest> digests = getUploadInfoDigests(uploadId);

        for (String algo : digests.keySet()) {
            MessageDigest digest = digests.get(algo);
            String hash = DatatypeConverter.printHexBinary(digest.digest());
            hashes.put(algo, hash);
        }

        return hashes;
    }

    private Map<String, MessageDigest> initializeHashes() {
        Map<String, MessageDigest> digests = new TreeMap<>();

        String hashAlgorithms = schedulerApplication.getConfiguration().getUploadHashAlgorithms();

        // A blank setting, or one containing "none" in any letter case, yields an empty map and so
        // turns hashing off.
        if (StringUtils.isNotBlank(hashAlgorithms) && !hashAlgorithms.toLowerCase().contains("none")) {
            for (String algorithm : hashAlgorithms.split(",")) {
                String normalizedAlgorithmName = algorithm
                        .replace("[", "")
                        .replace("]", "")
                        .trim();

                // For the setting "[SHA256, MD5]", the part "[SHA256" becomes "SHA256", then
                // "SHA-256", which MessageDigest accepts, and it is stored under the key "SHA256";
                // "MD5" passes through unchanged. An already dashed "SHA-256" becomes "SHA--256"
                // and is folded back by the second replace. Unknown algorithms are logged and
                // skipped.
                normalizedAlgorithmName = normalizedAlgorithmName
                        .replace("SHA", "SHA-")
                        .replace("--", "-");

                try {
                    MessageDigest messageDigest = MessageDigest.getInstance(normalizedAlgorithmName);
                    digests.put(normalizedAlgorithmName.replace("-", ""), messageDigest);
                } catch (NoSuchAlgorithmException e) {
                    LOGGER.error("Algorithm " + normalizedAlgorithmName + " not supported", e);
                }
            }
        }

        return digests;
    }

    /**
     * Shares this object's monitor with clearUploadIdDigests and update, since the backing HashMap
     * is not thread-safe.
     */
    private synchronized Map<String, MessageDigest> getUploadInfoDigests(String id) {
        // if upload doesn't exist then initialize it
        Map<String, MessageDigest> uploadInfoDigests = uploadInfosDigests.get(id);

        if (uploadInfoDigests == null) {
            uploadInfoDigests = initializeHashes();
            uploadInfosDigests.put(id, uploadInfoDigests);
        }
        return uploadInfoDigests;
    }

    public ProxyStorageService(SchedulerApplication schedulerApplication) {
        super(schedulerApplication);
        this.schedulerApplication = schedulerApplication;
        this.uploadInfosDigests = new HashMap<>();
    }

    @Override
    public UploadInfo getUploadInfo(UploadId id) {
        UploadInfo uploadInfo = schedulerApplication.getProxyResource().getProxyWorker().getUploadInfo(id);
        // Digests are keyed by id.toString(), so update and the String-based methods must use the
        // same form for the cache entries to match.
        Map<String, MessageDigest> digests = getUploadInfoDigests(id.toString());
        uploadInfo.setDigests(digests);
        return uploadInfo;
    }

    @Override
    public UploadInfo create(UploadInfo uploadInfo,
                             String ownerKey) throws IOException, UploadLocationNotFoundException {
        throw new NotImplementedException("Proxy Storage cannot create uploads");
    }

    @Override
    public void update(UploadInfo uploadInfo) {
        schedulerApplication.getProxyResource().getProxyWorker().updateUploadInfo(uploadInfo);
        synchronized (this) {
            // Only an upload whose digests are already cached gets its map replaced, so update
            // never starts tracking a new upload.
            if (uploadInfosDigests.containsKey(uploadInfo.getId().toString())) {
                uploadInfosDigests.put(uploadInfo.getId().toString(), uploadInfo.getDigests());
            }
        }
    }

    @Override
    public void terminateUpload(UploadInfo info) throws IOException {
        throw new NotImplementedException("Proxy Storage cannot terminate uploads");
    }

    @Override
    public void cleanupExpiredUploads(UploadLockingService uploadLockingService) throws IOException {
        throw new NotImplementedException("Proxy Storage cannot cleanup expired uploads");
    }

    @Override
    public void finalizeUpload(UploadInfo uploadInfo, Map<String, String> hashes) throws UploadLocationNotFoundException, IOException {
        throw new NotImplementedException("Proxy Storage cannot finalize uploads");
    }
}
