package com.ralravia.automate.utils.models.api.userdatadir;

import com.ralravia.automate.utils.api.internal.permission.UserPermissionModel;
import com.ralravia.automate.utils.api.response.Status;
import io.swagger.v3.oas.annotations.media.Schema;

import java.io.Serializable;

/**
 * The user data directory that servers keep in step with the scheduler: its path, how many files
 * it holds and skipped, and when it was last scanned.
 */
public class UserDataDir extends UserPermissionModel implements Serializable, Cloneable {
    @Schema(description = "User Data Directory ID", example = "11111111-1111-1111-1111-111111111111")
    private String id;
    @Schema(description = "User Data Directory Path", example = "C:\\\\UserDataDir")
    private String path;
    /**
     * Boxed Integer, so null, unlike 0, means no count was set.
     */
    @Schema(description = "File Count", example = "10")
    private Integer fileCount;
    @Schema(description = "Skipped File Count", example = "0")
    private Integer fileSkippedCount;
    /**
     * Epoch milliseconds, e.g. 1641034800000. Null until set.
     */
    @Schema(description = "Last Updated Date (Epoch)", example = "1641034800000")
    private Long lastUpdatedDate;
    @Schema(description = "User Data Directory Status")
    private Status status;

    /**
     * The cast assumes UserPermissionModel.clone returns an instance of this class. That clone
     * declares no checked exception, so no try is needed.
     */
    @Override
    public UserDataDir clone() {
        return (UserDataDir) super.clone();
    }

    /**
     * Copy for limited views: only the id and copied permissions.
     */
    public UserDataDir cloneLimited() {
        UserDataDir limited = new UserDataDir();
        // Path, counts, date and status stay unset, so getStatus on the copy yields a fresh empty
        // Status.
        limited.id = this.id;
        limited.setUserPermissions(cloneUserPermissions());
        return limited;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public Integer getFileCount() {
        return fileCount;
    }

    public void setFileCount(Integer fileCount) {
        this.fileCount = fileCount;
    }

    public Integer getFileSkippedCount() {
        return fileSkippedCount;
    }

    public void setFileSkippedCount(Integer fileSkippedCount) {
        this.fileSkippedCount = fileSkippedCount;
    }

    public Long getLastUpdatedDate() {
        return lastUpdatedDate;
    }

    public void setLastUpdatedDate(Long lastUpdatedDate) {
        this.lastUpdatedDate = lastUpdatedDate;
    }

    /**
     * Lazily creates an empty Status, so this getter never returns null.
     */
    public Status getStatus() {
        if (status == null) {
            // The new Status is stored, so later calls and any changes made to it act on the same
            // object.
            status = new Status();
        }
        return status;
    }

    /**
     * Null is accepted; the next getStatus call then replaces it with a new empty Status.
     */
    public void setStatus(Status status) {
        this.status = status;
    }
}
