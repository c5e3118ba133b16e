package com.ralravia.automate.scheduler.tus.upload;

import com.ralravia.automate.utils.models.api.dataset.FileInfo;
import com.ralravia.automate.utils.models.internal.dataset.UploadInfoState;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * One tus upload: what the client announced (length, metadata), how far it got (offset), who and
 * where it comes from, and where its bytes go (the upload location of its dataset, the location
 * identifier being the dataset id). The running digests are kept in memory only and are left out
 * whenever the upload is stored or sent.
 */
public class UploadInfo implements Cloneable {

    private UploadId id;
    private String locationIdentifier;
    private String uploadLocation;
    private String ownerKey;
    private UploadType uploadType = UploadType.REGULAR;
    private UploadInfoState state = UploadInfoState.IDLE;
    private Long offset = 0L;
    private Long length;
    private String encodedMetadata;
    /**
     * Set in milliseconds when the object is built, not when the upload is stored.
     */
    private long createdDate = System.currentTimeMillis();
    private Long expirationTimestamp;

    private String clientIpAddresses;
    private String serverIpAddress;
    private String serverName;
    private String serverRole;

    private long uploadDuration;
    private long stopWatchTime;
    private Long stopWatchStart;
    private long uploadDurationBeforeStopWatch;
    private long lastTransferred;
    private long transferInterval;
    private int interruptedCount;

    private Map<String, MessageDigest> digests = new LinkedHashMap<>();

    public UploadId getId() {
        return id;
    }

    public void setId(UploadId id) {
        this.id = id;
    }

    public String getLocationIdentifier() {
        return locationIdentifier;
    }

    public void setLocationIdentifier(String locationIdentifier) {
        this.locationIdentifier = locationIdentifier;
    }

    public String getUploadLocation() {
        return uploadLocation;
    }

    public void setUploadLocation(String uploadLocation) {
        this.uploadLocation = uploadLocation;
    }

    public String getOwnerKey() {
        return ownerKey;
    }

    public void setOwnerKey(String ownerKey) {
        this.ownerKey = ownerKey;
    }

    public UploadType getUploadType() {
        return uploadType;
    }

    public UploadInfoState getState() {
        return state;
    }

    public void setState(UploadInfoState state) {
        this.state = state;
    }

    public Long getOffset() {
        return offset;
    }

    public void setOffset(Long offset) {
        this.offset = offset;
    }

    public Long getLength() {
        return length;
    }

    public void setLength(Long length) {
        this.length = length;
    }

    public void setEncodedMetadata(String encodedMetadata) {
        this.encodedMetadata = encodedMetadata;
    }

    public String getEncodedMetadata() {
        return encodedMetadata;
    }

    /**
     * The Upload-Metadata pairs ("key base64value", comma separated), decoded; keys are matched
     * without regard to case.
     */
    public Map<String, String> getMetadata() {
        // Case-insensitive keys, so "FileName" and "filename" are one entry; a later duplicate
        // pair overwrites an earlier one.
        Map<String, String> metadata = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        if (encodedMetadata == null || encodedMetadata.isBlank()) {
            return metadata;
        }
        for (String pair : encodedMetadata.trim().split(",")) {
            String[] keyValue = pair.trim().split("\\s+");
            // A blank pair such as the one between ",," splits to a single empty key and is
            // skipped.
            if (keyValue.length == 0 || keyValue[0].isEmpty()) {
                continue;
            }
            // A key given without a value maps to null. A malformed Base64 value makes decode
            // throw IllegalArgumentException out of this method.
            String value = null;
            if (keyValue.length > 1) {
                value = new String(Base64.getDecoder().decode(keyValue[1]), StandardCharsets.UTF_8);
            }
            metadata.put(keyValue[0], value);
        }
        return metadata;
    }

    /**
     * The file name the client gave ("filename" or "name"), else the upload id.
     */
    public String getFileName(Map<String, String> metadata) {
        // "filename" wins over "name"; blank values count as absent.
        for (String key : new String[]{"filename", "name"}) {
            String value = metadata.get(key);
            if (value != null && !value.isBlank()) {
                return value;
            }
        }
        return id != null ? id.toString() : null;
    }

    /**
     * The path of the file inside the dataset ("relativePath"), else its file name.
     */
    public String getRelativePath(Map<String, String> metadata) {
        // The key is matched case-insensitively only when the map comes from getMetadata.
        String relativePath = metadata.get("relativePath");
        if (relativePath != null && !relativePath.isBlank()) {
            return relativePath;
        }
        return getFileName(metadata);
    }

    public String getRelativePath() {
        return getRelativePath(getMetadata());
    }

    /**
     * True when the file sits at the top of the dataset (its relative path is its file name), as
     * for a dataset's file infos.
     */
    public boolean isRoot() {
        Map<String, String> metadata = getMetadata();
        return FileInfo.isRoot(getFileName(metadata), getRelativePath(metadata));
    }

    public long getCreatedDate() {
        return createdDate;
    }

    public void updateExpiration(long expirationPeriod) {
        // Measured from now, not from creation, so each call pushes the expiration further out.
        expirationTimestamp = System.currentTimeMillis() + expirationPeriod;
    }

    public Long getExpirationTimestamp() {
        return expirationTimestamp;
    }

    public boolean isExpired() {
        // An upload with no expiration set never expires.
        return expirationTimestamp != null && expirationTimestamp < System.currentTimeMillis();
    }

    /**
     * True until all announced bytes have arrived (always true while the length is unknown).
     */
    public boolean isUploadInProgress() {
        // Compared with equals, since == on Long objects compares identity and fails for most
        // values.
        return length == null || !length.equals(offset);
    }

    public long getRemainingLength() {
        // Example: length 100 and offset 40 give 60. An unknown length gives 0, and a null offset
        // counts as 0.
        return length == null ? 0 : length - (offset == null ? 0 : offset);
    }

    public String getClientIpAddresses() {
        return clientIpAddresses;
    }

    public void setClientIpAddresses(String clientIpAddresses) {
        this.clientIpAddresses = clientIpAddresses;
    }

    public String getServerIpAddress() {
        return serverIpAddress;
    }

    public void setServerIpAddress(String serverIpAddress) {
        this.serverIpAddress = serverIpAddress;
    }

    public String getServerName() {
        return serverName;
    }

    public void setServerName(String serverName) {
        this.serverName = serverName;
    }

    public String getServerRole() {
        return serverRole;
    }

    public void setServerRole(String serverRole) {
        this.serverRole = serverRole;
    }

    /**
     * Milliseconds spent receiving bytes, over all requests of the upload.
     */
    public long getUploadDuration() {
        return uploadDuration;
    }

    /**
     * Milliseconds of the current (or last) request that received bytes.
     */
    public long getStopWatchTime() {
        return stopWatchTime;
    }

    public void startStopWatch() {
        stopWatchStart = System.currentTimeMillis();
        stopWatchTime = 0;
        // Keeps the total from earlier requests, so each sync adds only this request's elapsed
        // time. Example: 5000 ms before, 2000 ms into this request gives 7000.
        uploadDurationBeforeStopWatch = uploadDuration;
    }

    public void syncUploadDurationWithStopWatch() {
        // Does nothing once stopped, so syncing after stopStopWatch adds no time twice.
        if (stopWatchStart != null) {
            stopWatchTime = System.currentTimeMillis() - stopWatchStart;
            uploadDuration = uploadDurationBeforeStopWatch + stopWatchTime;
        }
    }

    public void stopStopWatch() {
        // Syncs first so the last stretch of the request is counted before the start is cleared.
        syncUploadDurationWithStopWatch();
        stopWatchStart = null;
    }

    public long getLastTransferred() {
        return lastTransferred;
    }

    public void setLastTransferred(long lastTransferred) {
        this.lastTransferred = lastTransferred;
    }

    public long getTransferInterval() {
        return transferInterval;
    }

    public void setTransferInterval(long transferInterval) {
        this.transferInterval = transferInterval;
    }

    public int getInterruptedCount() {
        return interruptedCount;
    }

    public void incrementInterruptedCount() {
        interruptedCount++;
    }

    /**
     * The running digests by algorithm name; empty (never null) for an upload read back from the
     * store, since digests are not stored.
     */
    public Map<String, MessageDigest> getDigests() {
        // Recreated lazily, so callers get a map even after setDigests(null).
        if (digests == null) {
            digests = new LinkedHashMap<>();
        }
        return digests;
    }

    public void setDigests(Map<String, MessageDigest> digests) {
        this.digests = digests;
    }

    /**
     * A field-by-field copy; the digests map is shared with the original.
     */
    @Override
    public UploadInfo clone() {
        try {
            // Shallow copy: the clone and the original update the same MessageDigest objects.
            return (UploadInfo) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }
}
