/*
 * Holds the editable settings of a data repository as a plain bean, with user permissions
 * inherited from UserPermissionModel. Its fields share names and Schema descriptions with
 * DataRepository, but it carries no id, type, Azure account, usable space, status or soft-error
 * auto-archive flag. Every accessor simply gets or sets its field with no trimming, defaulting or
 * validation, so nulls and any other value the caller passes come through unchanged.
 */
package com.ralravia.automate.utils.models.api.dataset;

import com.ralravia.automate.utils.api.internal.permission.UserPermissionModel;

import io.swagger.v3.oas.annotations.media.Schema;

import java.io.Serializable;
import java.util.Set;

/**
 * Serializable and Cloneable are declared, but this class defines no clone of its own, so cloning
 * uses the one inherited through UserPermissionModel.
 */
public class DataRepositorySubmission extends UserPermissionModel implements Serializable, Cloneable {

    /**
     * No default is applied here; on a DataRepository, setDefaults fills a null name from the id.
     */
    @Schema(description = "Data Repository Name", example = "Storage A")
    private String name;

    @Schema(description = "Data Repository Description", example = "Fast and large storage")
    private String description;

    @Schema(description = "Data Repository Path")
    private String path;

    /**
     * The switch and the byte count are independent: nothing here requires quota when quotaEnabled
     * is true or clears it when false, and the same holds for the dataset and upload size pairs
     * below.
     */
    @Schema(description = "Is Quota Enabled?", example = "true")
    private Boolean quotaEnabled;

    @Schema(description = "Quota (Bytes)", example = "52147483647")
    private Long quota;

    @Schema(description = "Is Dataset Max Size Enabled?", example = "true")
    private Boolean datasetMaxSizeEnabled;

    @Schema(description = "Dataset Max Size (Bytes)", example = "52147483647")
    private Long datasetMaxSize;

    @Schema(description = "Is Upload Max Size Enabled?", example = "true")
    private Boolean uploadMaxSizeEnabled;

    @Schema(description = "Upload Max Size (Bytes)", example = "52147483647")
    private Long uploadMaxSize;

    /**
     * Only the switch is carried; DataRepository keeps a separate usableSpace value that this
     * class has no field for.
     */
    @Schema(description = "Compute Usable Space?", example = "true")
    private Boolean computeFileSystemUsableSpace;

    /**
     * The set is stored as passed, without copying; the Schema example lists extensions without a
     * leading dot.
     */
    @Schema(description = "Allowed File Extensions", example = "[\"pdf\",\"docx\"]")
    private Set<String> allowedFileExtensions;

    /**
     * Milliseconds, so 86400000 is one day; a null interval is distinct from zero.
     */
    @Schema(description = "Auto-Expire Interval (Milliseconds)", example = "52147483647")
    private Long datasetAutoExpireInterval;

    /**
     * Boolean rather than boolean, so a flag that was never set stays null instead of false; on a
     * DataRepository, setDefaults is what turns null flags into false.
     */
    @Schema(description = "Is Auto-Hide Enabled?", example = "true")
    private Boolean datasetAutoHide;

    @Schema(description = "Is Auto-Expire on Job Ended With No Errors or Warnings Enabled?", example = "true")
    private Boolean datasetAutoArchive;

    @Schema(description = "Is Auto-Archive on Job Ended with Errors Enabled?", example = "true")
    private Boolean datasetAutoArchiveJobError;

    @Schema(description = "Is Auto-Archive on Job Ended With Warnings Enabled?", example = "true")
    private Boolean datasetAutoArchiveJobWarning;
    
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Returned exactly as stored, while DataRepository.getPath trims surrounding whitespace.
     */
    public String getPath() {
        return path;
    }
    
    public void setPath(String path) {
        this.path = path;
    }
    
    public Boolean getQuotaEnabled() {
        return quotaEnabled;
    }
    
    public void setQuotaEnabled(Boolean quotaEnabled) {
        this.quotaEnabled = quotaEnabled;
    }
    
    public Long getQuota() {
        return quota;
    }

    public void setQuota(Long quota) {
        this.quota = quota;
    }
    
    public Boolean getDatasetMaxSizeEnabled() {
        return datasetMaxSizeEnabled;
    }

    public void setDatasetMaxSizeEnabled(Boolean datasetMaxSizeEnabled) {
        this.datasetMaxSizeEnabled = datasetMaxSizeEnabled;
    }

    public Long getDatasetMaxSize() {
        return datasetMaxSize;
    }
    
    public void setDatasetMaxSize(Long datasetMaxSize) {
        this.datasetMaxSize = datasetMaxSize;
    }
    
    public Boolean getUploadMaxSizeEnabled() {
        return uploadMaxSizeEnabled;
    }

    public void setUploadMaxSizeEnabled(Boolean uploadMaxSizeEnabled) {
        this.uploadMaxSizeEnabled = uploadMaxSizeEnabled;
    }

    public Long getUploadMaxSize() {
        return uploadMaxSize;
    }
    
    public void setUploadMaxSize(Long uploadMaxSize) {
        this.uploadMaxSize = uploadMaxSize;
    }
    
    public Boolean getComputeFileSystemUsableSpace() {
        return computeFileSystemUsableSpace;
    }
    
    public void setComputeFileSystemUsableSpace(Boolean computeFileSystemUsableSpace) {
        this.computeFileSystemUsableSpace = computeFileSystemUsableSpace;
    }

    public Set<String> getAllowedFileExtensions() {
        return allowedFileExtensions;
    }

    public void setAllowedFileExtensions(Set<String> allowedFileExtensions) {
        this.allowedFileExtensions = allowedFileExtensions;
    }
    
    public Long getDatasetAutoExpireInterval() {
        return datasetAutoExpireInterval;
    }

    public void setDatasetAutoExpireInterval(Long datasetAutoExpireInterval) {
        this.datasetAutoExpireInterval = datasetAutoExpireInterval;
    }

    public Boolean getDatasetAutoHide() {
        return datasetAutoHide;
    }

    public void setDatasetAutoHide(Boolean datasetAutoHide) {
        this.datasetAutoHide = datasetAutoHide;
    }

    public Boolean getDatasetAutoArchive() {
        return datasetAutoArchive;
    }

    public void setDatasetAutoArchive(Boolean datasetAutoArchive) {
        this.datasetAutoArchive = datasetAutoArchive;
    }
    
    public Boolean getDatasetAutoArchiveJobError() {
        return datasetAutoArchiveJobError;
    }
    
    public void setDatasetAutoArchiveJobError(Boolean datasetAutoArchiveJobError) {
        this.datasetAutoArchiveJobError = datasetAutoArchiveJobError;
    }
    
    public Boolean getDatasetAutoArchiveJobWarning() {
        return datasetAutoArchiveJobWarning;
    }
    
    public void setDatasetAutoArchiveJobWarning(Boolean datasetAutoArchiveJobWarning) {
        this.datasetAutoArchiveJobWarning = datasetAutoArchiveJobWarning;
    }

}
