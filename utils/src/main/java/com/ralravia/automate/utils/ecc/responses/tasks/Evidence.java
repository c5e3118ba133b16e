/*
 * Holds the evidence output settings of a task: destination, a credentials flag, a file-safe flag,
 * compression, segmenting, overwrite, full-path handling and collection validation. It is a plain
 * bean with no logic; Gson or Jackson fills it by field name. Primitive members take Java defaults
 * when a key is missing, so an absent boolean reads as false and an absent segmentSize reads as 0.
 * Compression and the segment unit stay free-form strings that this class never checks.
 */
package com.ralravia.automate.utils.ecc.responses.tasks;

public class Evidence {
    private String destination;
    private boolean credentials;
    private boolean createFileSafe;
    private String compression;
    /**
     * The size and its unit arrive as separate keys, so a segmentSize of 2 means nothing without
     * segmentSizeUnit; a missing value gives 0, not null.
     */
    private int segmentSize;
    private String segmentSizeUnit;
    private boolean overwrite;
    private boolean maintainFullPath;

    /**
     * Like the other flags, this reads as false when the key is absent, so a default object turns
     * validation off.
     */
    private boolean validateCollection;

    public String getDestination() {
        return destination;
    }

    public void setDestination(String destination) {
        this.destination = destination;
    }

    public boolean isCredentials() {
        return credentials;
    }

    public void setCredentials(boolean credentials) {
        this.credentials = credentials;
    }

    public boolean isCreateFileSafe() {
        return createFileSafe;
    }

    public void setCreateFileSafe(boolean createFileSafe) {
        this.createFileSafe = createFileSafe;
    }

    public String getCompression() {
        return compression;
    }

    public void setCompression(String compression) {
        this.compression = compression;
    }

    public int getSegmentSize() {
        return segmentSize;
    }

    public void setSegmentSize(int segmentSize) {
        this.segmentSize = segmentSize;
    }

    public String getSegmentSizeUnit() {
        return segmentSizeUnit;
    }

    public void setSegmentSizeUnit(String segmentSizeUnit) {
        this.segmentSizeUnit = segmentSizeUnit;
    }

    public boolean isValidateCollection() {
        return validateCollection;
    }

    public void setValidateCollection(boolean validateCollection) {
        this.validateCollection = validateCollection;
    }

    public boolean isOverwrite() {
        return overwrite;
    }

    public void setOverwrite(boolean overwrite) {
        this.overwrite = overwrite;
    }

    public boolean isMaintainFullPath() {
        return maintainFullPath;
    }

    public void setMaintainFullPath(boolean maintainFullPath) {
        this.maintainFullPath = maintainFullPath;
    }
}
