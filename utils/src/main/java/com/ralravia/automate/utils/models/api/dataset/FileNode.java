package com.ralravia.automate.utils.models.api.dataset;

import io.swagger.v3.oas.annotations.media.Schema;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Node of the tree of clients, matters and datasets held in a data repository, with the size and
 * file count below it. A node made with no name stands for entries the user may not view.
 */
public class FileNode implements Serializable {
    @Schema(description = "Name", example = "Project Lemon")
    private String name;
    @Schema(description = "Does the node hold other nodes?", example = "true")
    private boolean directory;
    @Schema(description = "Path", example = "\\\\Storage.local\\RepoA\\Project Lemon")
    private String path;
    /**
     * A long is needed here: the example 52147483647 is larger than the int maximum of 2147483647.
     */
    @Schema(description = "Size (Bytes)", example = "52147483647")
    private long size;
    @Schema(description = "File Count", example = "1000")
    private long fileCount;
    /**
     * Starts empty, so a leaf node has an empty list rather than null unless setChildren passes
     * null.
     */
    @Schema(description = "Child Nodes")
    private List<FileNode> children = new ArrayList<>();

    /**
     * Leaves name and path null, directory false, and size and file count 0.
     */
    public FileNode() {
    }

    /**
     * Path, size and file count keep their defaults of null and 0 until set.
     */
    public FileNode(String name, boolean directory) {
        this.name = name;
        this.directory = directory;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean getDirectory() {
        return directory;
    }

    public void setDirectory(boolean directory) {
        this.directory = directory;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public long getFileCount() {
        return fileCount;
    }

    public void setFileCount(long fileCount) {
        this.fileCount = fileCount;
    }

    public List<FileNode> getChildren() {
        // Returns the held list itself, so adding to it adds children to this node.
        return children;
    }

    public void setChildren(List<FileNode> children) {
        this.children = children;
    }
}
