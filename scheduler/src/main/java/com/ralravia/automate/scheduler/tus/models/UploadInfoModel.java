package com.ralravia.automate.scheduler.tus.models;

import com.ralravia.automate.scheduler.tus.TusFileUploadService;
import com.ralravia.automate.scheduler.tus.upload.UploadInfo;
import com.ralravia.automate.utils.models.internal.dataset.UploadInfoState;

/**
 * An upload as listed to users. The restricted form (for users who may see the repository but not
 * the data set) leaves out the file name and path.
 */
public class UploadInfoModel {
    private String id;
    private String name;
    private String relativePath;
    private String ownerKey;
    private String datasetId;
    private String clientId;
    private String matterId;
    private String dataRepositoryId;
    private Long offset;
    private Long length;
    private UploadInfoState state;
    private boolean locked;
    private long createdDate;
    private Long expirationDate;
    private long uploadDuration;
    private int interruptedCount;
    private String clientIpAddresses;
    private String serverIpAddress;
    private String serverName;
    private String serverRole;

    /**
     * Unrestricted form: the file name and relative path are filled in.
     */
    public UploadInfoModel(UploadInfo uploadInfo, TusFileUploadService tusFileUploadService) {
        this(uploadInfo, tusFileUploadService, false);
    }

    public UploadInfoModel(UploadInfo uploadInfo, TusFileUploadService tusFileUploadService, boolean restricted) {
        // An upload without an id gives a null id here rather than failing.
        this.id = uploadInfo.getId() != null ? uploadInfo.getId().toString() : null;
        if (!restricted) {
            // Falls back to the upload id when the metadata holds no "filename" or "name"; the
            // relative path falls back to this name in turn.
            this.name = uploadInfo.getFileName(uploadInfo.getMetadata());
            this.relativePath = uploadInfo.getRelativePath();
        } else {
            // Blanked to empty strings, not null, so restricted listings still carry both fields
            // but reveal nothing.
            this.name = "";
            this.relativePath = "";
        }
        this.ownerKey = uploadInfo.getOwnerKey();
        // The location identifier of an upload is its dataset id.
        this.datasetId = uploadInfo.getLocationIdentifier();
        this.offset = uploadInfo.getOffset();
        this.length = uploadInfo.getLength();
        this.state = uploadInfo.getState();
        // The lock check is skipped for an upload without an id, which is then always listed as
        // unlocked.
        this.locked = uploadInfo.getId() != null && tusFileUploadService.isLocked(uploadInfo);
        this.createdDate = uploadInfo.getCreatedDate();
        this.expirationDate = uploadInfo.getExpirationTimestamp();
        this.uploadDuration = uploadInfo.getUploadDuration();
        this.interruptedCount = uploadInfo.getInterruptedCount();
        this.clientIpAddresses = uploadInfo.getClientIpAddresses();
        this.serverIpAddress = uploadInfo.getServerIpAddress();
        this.serverName = uploadInfo.getServerName();
        this.serverRole = uploadInfo.getServerRole();
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getRelativePath() {
        return relativePath;
    }

    public String getOwnerKey() {
        return ownerKey;
    }

    public String getDatasetId() {
        return datasetId;
    }

    /**
     * Client, matter and data repository ids are never set by the constructors; they stay null
     * until the setters are called.
     */
    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public String getMatterId() {
        return matterId;
    }

    public void setMatterId(String matterId) {
        this.matterId = matterId;
    }

    public String getDataRepositoryId() {
        return dataRepositoryId;
    }

    public void setDataRepositoryId(String dataRepositoryId) {
        this.dataRepositoryId = dataRepositoryId;
    }

    public Long getOffset() {
        return offset;
    }

    public Long getLength() {
        return length;
    }

    public UploadInfoState getState() {
        return state;
    }

    public boolean isLocked() {
        return locked;
    }

    public long getCreatedDate() {
        return createdDate;
    }

    /**
     * Null while no expiration period has been applied to the upload.
     */
    public Long getExpirationDate() {
        return expirationDate;
    }

    public long getUploadDuration() {
        return uploadDuration;
    }

    public int getInterruptedCount() {
        return interruptedCount;
    }

    public String getClientIpAddresses() {
        return clientIpAddresses;
    }

    public String getServerIpAddress() {
        return serverIpAddress;
    }

    public String getServerName() {
        return serverName;
    }

    public String getServerRole() {
        return serverRole;
    }
}
