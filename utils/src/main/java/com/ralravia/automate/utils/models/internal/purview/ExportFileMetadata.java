package com.ralravia.automate.utils.models.internal.purview;

import io.swagger.v3.oas.annotations.media.Schema;

/**
 * A file of an export: its name, the url it is downloaded from and its size in bytes.
 */
public class ExportFileMetadata {
    @Schema(description = "File Name", example = "Export.zip")
    private String fileName;
    /**
     * Kept as a plain string; nothing in this class parses or checks it as a URL.
     */
    @Schema(description = "Download URL", example = "https://example.blob.core.windows.net/export/Export.zip")
    private String downloadUrl;
    /**
     * Primitive, so an unset size reads as 0, never null.
     */
    @Schema(description = "Size (Bytes)", example = "1024")
    private long size;

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }
}
