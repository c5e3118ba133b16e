package com.ralravia.automate.utils.models.api.filelibrary;

import io.swagger.v3.oas.annotations.media.Schema;

import java.io.Serializable;

/**
 * Request body for adding or updating a file of a file library; data is the file content as
 * encoded text.
 */
public class FileLibraryFileSubmission implements Serializable {
    /**
     * Fields start null until set. The update and add cases use the same body.
     */
    @Schema(description = "Library File Name", example = "Sample File Library")
    private String name;
    @Schema(description = "Library File Description", example = "Sample description")
    private String description;
    /**
     * The full file content travels in this one String, so its length sets the size of the request
     * body.
     */
    @Schema(description = "File Data")
    private String data;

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

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }
}
