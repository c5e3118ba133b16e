package com.ralravia.automate.utils.models.api.filelibrary;

import io.swagger.v3.oas.annotations.media.Schema;

import java.io.Serializable;

/**
 * Request body for adding or updating a file library: its name and description.
 */
public class FileLibrarySubmission implements Serializable {
    /**
     * Used for both adding and updating. Fields that are not set stay null.
     */
    @Schema(description = "File Library Name", example = "Sample File Library")
    private String name;
    @Schema(description = "File Library Description", example = "Sample description")
    private String description;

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
}
