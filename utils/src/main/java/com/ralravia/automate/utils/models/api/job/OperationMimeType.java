package com.ralravia.automate.utils.models.api.job;

import io.swagger.v3.oas.annotations.media.Schema;

import java.io.Serializable;

/**
 * Request body naming a mime type.
 */
public class OperationMimeType implements Serializable {
    /**
     * A single mime type such as application/pdf. Nothing here checks its format.
     */
    @Schema(description = "Mime Type", example = "application/pdf")
    private String mimeType;

    public String getMimeType() {
        return mimeType;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }
}
