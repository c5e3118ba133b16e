package com.ralravia.automate.utils.models.api.userdatadir;

import com.ralravia.automate.utils.models.api.filelibrary.LibraryNuixFileType;
import io.swagger.v3.oas.annotations.media.Schema;

import java.io.Serializable;

/**
 * A file of the user data directory: its name, path relative to the directory, type, size and
 * times (epoch milliseconds).
 */
public class FileInfo implements Serializable {
    @Schema(description = "File Name", example = "Default.json")
    private String name;
    /**
     * Relative to the user data directory and ending with the file name, e.g. "Processing
     * Profiles/Default.json" for name "Default.json".
     */
    @Schema(description = "Relative Path", example = "Processing Profiles/Default.json")
    private String relativePath;
    /**
     * Null until setFileType is called.
     */
    @Schema(description = "File Type")
    private LibraryNuixFileType fileType;
    /**
     * Primitive long, so an unset size reads as 0 rather than null.
     */
    @Schema(description = "File Size (Bytes)", example = "1024")
    private long size;
    /**
     * Epoch milliseconds: 1641034800000 ms is 1641034800 seconds after 1970. An unset time reads
     * as 0.
     */
    @Schema(description = "Created Time (Epoch)", example = "1641034800000")
    private long createdTime;
    @Schema(description = "Last Modified Time (Epoch)", example = "1641034800000")
    private long lastModifiedTime;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getRelativePath() {
        return relativePath;
    }

    public void setRelativePath(String relativePath) {
        this.relativePath = relativePath;
    }

    public LibraryNuixFileType getFileType() {
        return fileType;
    }

    public void setFileType(LibraryNuixFileType fileType) {
        this.fileType = fileType;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public long getCreatedTime() {
        return createdTime;
    }

    public void setCreatedTime(long createdTime) {
        this.createdTime = createdTime;
    }

    public long getLastModifiedTime() {
        return lastModifiedTime;
    }

    public void setLastModifiedTime(long lastModifiedTime) {
        this.lastModifiedTime = lastModifiedTime;
    }
}
