package com.ralravia.automate.utils.models.api.executionprofile;

import io.swagger.v3.oas.annotations.media.Schema;

import java.io.Serializable;

/**
 * A file added to an execution profile: its name and its content as encoded text.
 */
public class AdditionalFile implements Serializable, Cloneable {
    @Schema(description = "File Name", example = "custom.json")
    private String fileName;
    /**
     * The whole file content is held in this one String.
     */
    @Schema(description = "File Data")
    private String fileData;

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getFileData() {
        return fileData;
    }

    public void setFileData(String fileData) {
        this.fileData = fileData;
    }

    @Override
    public AdditionalFile clone() {
        try {
            // A field-by-field copy is enough because both fields are Strings.
            return (AdditionalFile) super.clone();
        } catch (CloneNotSupportedException e) {
            // Not reached while this class implements Cloneable.
            return null;
        }
    }
}
