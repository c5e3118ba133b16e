package com.ralravia.automate.utils.models.api.dataset;

import io.swagger.v3.oas.annotations.media.Schema;

import java.io.Serializable;

/**
 * Request body for adding a dataset: the fields a user sets; the server fills the rest.
 */
public class DatasetSubmission implements Serializable {
    /**
     * Every field starts null until set, so an omitted name, repository or type reads as null.
     */
    @Schema(description = "Matter ID", example = "11111111-1111-1111-1111-111111111111")
    private String matterId;
    @Schema(description = "Dataset Name", example = "Upload 1")
    private String name;
    @Schema(description = "Dataset Description", example = "Data uploaded by custodian")
    private String description;
    @Schema(description = "Data Repository ID", example = "11111111-1111-1111-1111-111111111111")
    private String dataRepositoryId;
    /**
     * An enum reference rather than a primitive, so a missing type stays null instead of taking a
     * default.
     */
    @Schema(description = "Dataset Type")
    private DatasetType type;

    public String getMatterId() {
        return matterId;
    }

    public void setMatterId(String matterId) {
        this.matterId = matterId;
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

    public String getDataRepositoryId() {
        return dataRepositoryId;
    }

    public void setDataRepositoryId(String dataRepositoryId) {
        this.dataRepositoryId = dataRepositoryId;
    }

    public DatasetType getType() {
        return type;
    }

    public void setType(DatasetType type) {
        this.type = type;
    }
}
