/*
 * Models one file held in a library: ids, name, description, size, creator, epoch timestamps, a
 * type string and an enum type, the content as a String, a version number and a list of audit
 * events. All of these are exposed through plain getters and setters. clone copies every field,
 * then gives the copy its own audit log list, so adding or removing events on the copy leaves this
 * file's list as it was. The AuditEvent objects themselves stay shared. The other fields are
 * primitives, Strings or enum constants, so none needs its own copy.
 */
package com.ralravia.automate.utils.models.api.filelibrary;

import com.ralravia.automate.utils.models.api.audit.AuditEvent;

import io.swagger.v3.oas.annotations.media.Schema;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * This class represents a file contained within a {@link FileLibrary}.
 */
public class FileLibraryFile implements Serializable, Cloneable
{
    @Schema(description = "Library File ID", example = "11111111-1111-1111-1111-111111111111")
    private String id;
    /**
     * Stores the owning library's id; nothing here checks that it matches a FileLibrary id or the
     * key under which the file sits in that library's files map.
     */
    @Schema(description = "File Library ID", example = "11111111-1111-1111-1111-111111111111")
    private String fileLibraryId;
    @Schema(description = "Library File Name", example = "Sample File Library")
    private String name;
    @Schema(description = "Library File Description", example = "Sample description")
    private String description;
    @Schema(description = "File Size", example = "0")
    private long size;
    @Schema(description = "Library File Created By", example = "jsmith@example.com")
    private String createdBy;
    @Schema(description = "Library File Created Date (Epoch)", example = "1641034800000")
    private long createdDate;
    @Schema(description = "Library File Last Changed Date (Epoch)", example = "1641034800000")
    private long lastStateChangedDate;
    @Schema(description = "Library File Type")
    private String fileType;
    /**
     * Pass this to LibraryNuixFileType.isNuixProfileType to tell profile and playbook files from
     * scripts and other files.
     */
    @Schema(description = "Library File Nuix Type")
    private LibraryNuixFileType nuixFileType;
    /**
     * The whole content is held in one String and is shared by reference between a file and its
     * clones.
     */
    @Schema(description = "File Data")
    private String data;
    @Schema(description = "Library File Audit Log")
    private List<AuditEvent> auditLog;
    /**
     * Starts at 0 and changes only through setVersion; clone copies the current value.
     */
    @Schema(description = "Library File Version")
    private int version;

    /**
     * Leaves every reference field, auditLog included, null and every number at 0.
     */
    public FileLibraryFile()
    {
        
    }

    /**
     * Returns a copy of this object with its own audit log list.
     * @return cloned instance of this object
     */
    @Override
    public FileLibraryFile clone()
    {
        try {
            // After this call the copy still shares this object's auditLog list; the next lines
            // replace it.
            FileLibraryFile clonedObject = (FileLibraryFile) super.clone();

            // A new empty list is installed through the setter before copying, so a null auditLog
            // becomes an empty list on the copy, not null.
            clonedObject.setAuditLog(new ArrayList<AuditEvent>());
            if (auditLog != null) {
                // addAll copies event references in order, so an AuditEvent changed through one
                // file is changed for the other.
                clonedObject.auditLog.addAll(auditLog);
            }

            return clonedObject;
        } catch (CloneNotSupportedException e) {
            // Object.clone throws this only for classes that do not implement Cloneable, so null
            // comes back only if Cloneable is removed from the declaration.
            return null;
        }
    }

    public String getId() { return id; }

    public void setId(String id) { this.id = id; }

    public String getName() { return name; }

    public void setName(String name) { this.name = name; }

    public long getSize() { return size; }

    public void setSize(long size) { this.size = size; }

    public String getData() { return data; }

    public void setData(String data) { this.data = data; }

    public String getFileType() { return fileType; }

    public void setFileType(String fileType) { this.fileType = fileType; }

    public String getCreatedBy() { return createdBy; }

    public void setCreatedBy(String createdBy) { this.createdBy = createdBy; }

    public long getCreatedDate() { return createdDate; }

    public void setCreatedDate(long createdDate) { this.createdDate = createdDate; }

    public long getLastStateChangedDate() { return lastStateChangedDate; }

    public void setLastStateChangedDate(long lastStateChangedDate) { this.lastStateChangedDate = lastStateChangedDate; }

    public String getDescription() { return description; }

    public void setDescription(String description) { this.description = description; }

    public String getFileLibraryId() { return fileLibraryId; }

    public void setFileLibraryId(String fileLibraryId) { this.fileLibraryId = fileLibraryId; }

    public LibraryNuixFileType getNuixFileType() { return nuixFileType; }

    public void setNuixFileType(LibraryNuixFileType nuixFileType) { this.nuixFileType = nuixFileType; }

    /**
     * Returns the live list; adding to it changes this file's log, and it is null on a new object
     * until set.
     */
    public List<AuditEvent> getAuditLog() { return auditLog; }

    /**
     * Keeps the given list itself, so the caller and this file then share one list.
     */
    public void setAuditLog(List<AuditEvent> auditLog) { this.auditLog = auditLog; }

    public int getVersion() { return version; }

    public void setVersion(int version) { this.version = version; }
}
