/*
 * Turns a FileInfo into a record that keeps five values as separate fields and packs everything
 * else into one JSON string through SerializationUtils.toDbJson.
 */
package com.ralravia.automate.utils.models.internal.dataset;

import com.ralravia.automate.utils.general.SerializationUtils;
import com.ralravia.automate.utils.models.api.dataset.FileInfo;

import java.io.Serializable;

public class BatchFileInfoModel implements Serializable {

    private String id;
    private String datasetId;
    private String rootFileId;
    private Boolean directory;
    private Long addedDate;
    private String fileInfo;

    public BatchFileInfoModel() {
    }

    /**
     * A null fileInfo throws a NullPointerException at the first getter call.
     */
    public BatchFileInfoModel(FileInfo fileInfo) {
        this.id = fileInfo.getId();
        this.datasetId = fileInfo.getDatasetId();
        this.rootFileId = fileInfo.getRootFileId();
        this.directory = fileInfo.getDirectory();
        this.addedDate = fileInfo.getAddedDate();
        // The five values copied above are cleared on the clone, not on fileInfo, so the caller's
        // object keeps them as long as clone returns a distinct object, and the serialized
        // remainder does not carry them as real values.
        FileInfo cloned = fileInfo.clone();
        cloned.setId(null);
        cloned.setDatasetId(null);
        cloned.setRootFileId(null);
        cloned.setDirectory(null);
        cloned.setAddedDate(null);
        this.fileInfo = SerializationUtils.toDbJson(cloned);
    }

    public String getId() { return this.id; }

    public void setId(String id) { this.id = id; }

    public String getDatasetId() { return this.datasetId; }

    public void setDatasetId(String datasetId) { this.datasetId = datasetId; }

    public String getRootFileId() { return this.rootFileId; }

    public void setRootFileId(String rootFileId) { this.rootFileId = rootFileId; }

    public Boolean getDirectory() { return this.directory; }

    public void setDirectory(Boolean directory) { this.directory = directory; }

    public Long getAddedDate() { return this.addedDate; }

    public void setAddedDate(Long addedDate) { this.addedDate = addedDate; }

    /**
     * Returns the JSON text built in the constructor, not a FileInfo object.
     */
    public String getFileInfo() { return this.fileInfo; }

    public void setFileInfo(String fileInfo) { this.fileInfo = fileInfo; }
}
