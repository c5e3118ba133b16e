package com.ralravia.automate.utils.ecc.responses.tasks;

/**
 * Describes one hash to match: the hash value, an optional file size and a micro hash, all stored
 * as received without checks.
 */
public class HashInfo {
    private String hashValue;
    /**
     * Boxed Long, so a missing size stays null instead of 0, which keeps "unknown" apart from a
     * zero-byte file.
     */
    private Long fileSize;
    private String microHash;

    public String getHashValue() {
        return hashValue;
    }

    public void setHashValue(String hashValue) {
        this.hashValue = hashValue;
    }

    public Long getFileSize() {
        return fileSize;
    }

    public void setFileSize(Long fileSize) {
        this.fileSize = fileSize;
    }

    public String getMicroHash() {
        return microHash;
    }

    public void setMicroHash(String microHash) {
        this.microHash = microHash;
    }
}
