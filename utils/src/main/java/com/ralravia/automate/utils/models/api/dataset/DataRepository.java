/*
 * Models a data repository for the API: where it stores data (a path or an Azure storage account),
 * byte limits, allowed file extensions, dataset lifecycle flags and a status, with user
 * permissions inherited from UserPermissionModel. isCompatible decides whether a Dataset fits here
 * by comparing types and, for IN_PLACE repositories, by calling containsPath on the dataset's
 * path. setDefaults replaces selected null fields with fixed values, and getStatus creates a
 * Status on first read so it never returns null. clone copies the whole object with its own Azure
 * account object, while cloneLimited builds a reduced copy holding only identity, type,
 * permissions and a limited status.
 */
package com.ralravia.automate.utils.models.api.dataset;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.ralravia.automate.utils.api.internal.permission.UserPermissionModel;
import com.ralravia.automate.utils.api.response.Status;
import com.ralravia.automate.utils.models.internal.dataset.UsableSpace;

import io.swagger.v3.oas.annotations.media.Schema;

import java.io.Serializable;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Set;

public class DataRepository extends UserPermissionModel implements Serializable, Cloneable {
    private boolean limited;

    @Schema(description = "Data Repository ID", example = "11111111-1111-1111-1111-111111111111")
    private String id;

    @Schema(description = "Data Repository Type")
    private DatasetType type;

    @Schema(description = "Data Repository Name", example = "Storage A")
    private String name;

    @Schema(description = "Data Repository Description", example = "Fast and large storage")
    private String description;

    @Schema(description = "Data Repository Azure Storage Account")
    private AzureStorageAccount azureStorageAccount;

    @Schema(description = "Data Repository Path", example = "\\Storage.local\\RepoA")
    private String path;

    /**
     * Each limit is a Boolean switch plus a Long byte count in separate fields; setDefaults turns
     * a null switch into false but never sets quota, datasetMaxSize or uploadMaxSize, so those can
     * stay null.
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
     * Unlike the other Boolean switches, setDefaults leaves this one null.
     */
    @Schema(description = "Compute Usable Space?", example = "true")
    private Boolean computeFileSystemUsableSpace;

    @Schema(description = "Usable Space")
    private UsableSpace usableSpace;

    @Schema(description = "Allowed File Extensions", example = "[\"pdf\",\"docx\"]")
    private Set<String> allowedFileExtensions;

    /**
     * Null is distinct from zero here and setDefaults does not fill it; a value of 86400000 is one
     * day.
     */
    @Schema(description = "Auto-Expire Interval (Milliseconds)", example = "52147483647")
    private Long datasetAutoExpireInterval;

    @Schema(description = "Is Auto-Hide Enabled?", example = "true")
    private Boolean datasetAutoHide;

    @Schema(description = "Is Auto-Expire on Job Ended With No Errors or Warnings Enabled?", example = "true")
    private Boolean datasetAutoArchive;

    @Schema(description = "Is Auto-Archive on Job Ended with Errors Enabled?", example = "true")
    private Boolean datasetAutoArchiveJobError;

    @Schema(description = "Is Auto-Archive on Job Ended with Soft Errors Enabled?", example = "true")
    private Boolean datasetAutoArchiveJobSoftError;

    @Schema(description = "Is Auto-Archive on Job Ended With Warnings Enabled?", example = "true")
    private Boolean datasetAutoArchiveJobWarning;

    @Schema(description = "Data Repository Status")
    private Status status;

    @Override
    public DataRepository clone() {
        // Only the Azure account is replaced below, by a separate object from
        // AzureStorageAccount's own clone; every other field keeps what super.clone produced.
        DataRepository clone = (DataRepository) super.clone();

        if (azureStorageAccount != null) {
            clone.setAzureStorageAccount(azureStorageAccount.clone());
        }

        return clone;
    }

    @JsonIgnore
    public boolean isCompatible(Dataset dataset) {
        // Types must match, with one exception: a MANAGED repository also accepts an ECC dataset.
        // So a MANAGED repository with an ECC dataset passes, but an ECC repository with a MANAGED
        // dataset returns false. The dataset must not be null.
        if (type != dataset.getType() && (dataset.getType() != DatasetType.ECC || type != DatasetType.MANAGED)) {
            return false;
        }
        
        // IN_PLACE datasets must also lie inside this repository's directory; other types need no
        // path check.
        if (type == DatasetType.IN_PLACE) {
            return containsPath(dataset.getPath());
        }
        
        return true;
    }
    
    @JsonIgnore
    public boolean containsPath(String path) {
        // A dataset without a path is never inside the repository.
        if (path == null) {
            return false;
        }
        
        // Reads the path field directly, so it must be non-null here; normalize removes . and ..
        // segments and toAbsolutePath resolves a relative path against the process working
        // directory.
        Path repositoryPath = Paths.get(this.path).normalize().toAbsolutePath();
        // Taking the parent means the given path must sit strictly below the repository: with
        // repository /data/repo, /data/repo/a/b.txt has parent /data/repo/a and matches, while
        // /data/repo itself has parent /data and does not.
        Path parentPath = Paths.get(path).normalize().toAbsolutePath().getParent();
        
        // A root path has no parent and yields false; startsWith compares whole name elements, so
        // /data/repository/x does not fall under /data/repo.
        return parentPath != null && parentPath.startsWith(repositoryPath);
    }
    
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public DatasetType getType() {
        return type;
    }
    
    public void setType(DatasetType type) {
        this.type = type;
    }
    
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

    public AzureStorageAccount getAzureStorageAccount() {
        return azureStorageAccount;
    }
    
    public void setAzureStorageAccount(AzureStorageAccount azureStorageAccount) {
        this.azureStorageAccount = azureStorageAccount;
    }
    
    /**
     * Trims surrounding whitespace on every read while the setter stores the value as given; null
     * stays null.
     */
    public String getPath() {
        if (path != null) {
            return path.trim();
        }
        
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
    
    public UsableSpace getUsableSpace() {
        return usableSpace;
    }
    
    public void setUsableSpace(UsableSpace usableSpace) {
        this.usableSpace = usableSpace;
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
    
    public Boolean getDatasetAutoArchiveJobSoftError() {
        return datasetAutoArchiveJobSoftError;
    }

    public void setDatasetAutoArchiveJobSoftError(Boolean datasetAutoArchiveJobSoftError) {
        this.datasetAutoArchiveJobSoftError = datasetAutoArchiveJobSoftError;
    }

    public Boolean getDatasetAutoArchiveJobWarning() {
        return datasetAutoArchiveJobWarning;
    }
    
    public void setDatasetAutoArchiveJobWarning(Boolean datasetAutoArchiveJobWarning) {
        this.datasetAutoArchiveJobWarning = datasetAutoArchiveJobWarning;
    }
    
    public Status getStatus() {
        // Creates and stores an empty Status on first read, so this getter can change the object
        // and callers never see null, even after setStatus(null).
        if (status == null) {
            status = new Status();
        }

        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    /**
     * Fills only fields that are null, so values already set are kept and a second call changes
     * nothing. The name is built from the id, so set the id first: id abc gives "Data Repository
     * abc", and a null id gives "Data Repository null". Path, limits, extensions, expire interval
     * and computeFileSystemUsableSpace are left as they are.
     */
    public void setDefaults() {
        if (getName() == null) {
            setName("Data Repository " + getId());
        }

        if (getType() == null) {
            setType(DatasetType.MANAGED);
        }
        
        if (getDescription() == null) {
            setDescription("");
        }

        if (getQuotaEnabled() == null) {
            setQuotaEnabled(false);
        }

        if (getDatasetMaxSizeEnabled() == null) {
            setDatasetMaxSizeEnabled(false);
        }

        if (getUploadMaxSizeEnabled() == null) {
            setUploadMaxSizeEnabled(false);
        }

        if (getDatasetAutoArchive() == null) {
            setDatasetAutoArchive(false);
        }
        
        if (getDatasetAutoArchiveJobError() == null) {
            setDatasetAutoArchiveJobError(false);
        }
        
        if (getDatasetAutoArchiveJobSoftError() == null) {
            setDatasetAutoArchiveJobSoftError(false);
        }
        
        if (getDatasetAutoArchiveJobWarning() == null) {
            setDatasetAutoArchiveJobWarning(false);
        }
        
        if (getDatasetAutoHide() == null) {
            setDatasetAutoHide(false);
        }
    }

    /**
     * Starts from a fresh instance and copies only id, name, description, type, a permissions copy
     * from cloneUserPermissions and a limited status; all other fields stay at their defaults, so
     * size limits and paths are absent from the result.
     */
    public DataRepository cloneLimited() {
        DataRepository limited = new DataRepository();

        limited.id = id;
        limited.name = name;
        limited.description = description;
        limited.setUserPermissions(cloneUserPermissions());
        limited.type = type;

        // Without a status the copy keeps a null field, though its getStatus will then create an
        // empty one.
        if (status != null) {
            limited.setStatus(status.cloneLimited());
        }

        return limited;
    }

}
