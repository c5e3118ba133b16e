package com.ralravia.automate.utils.models.api.legalhold;

import io.swagger.v3.oas.annotations.media.Schema;

import java.io.Serializable;
import java.util.Set;

/**
 * Result of importing users into a legal hold from a list: how many were given, which were added,
 * how many failed, and a CSV report named fileName with the outcome of each.
 */
public class UserImportResult implements Serializable {
    @Schema(description = "Report File Name", example = "20240101 Hold A (ab12c) - Custodian Import.csv")
    private String fileName;

    @Schema(description = "Total Count", example = "10")
    private int totalCount;

    @Schema(description = "Failed Count", example = "3")
    private int failedCount;

    @Schema(description = "Added User IDs")
    private Set<String> addedUserIds;

    @Schema(description = "Report (CSV)")
    private String csv;

    /**
     * fileName and totalCount are fixed here and have no setters. failedCount starts at 0, and
     * addedUserIds and csv start null.
     */
    public UserImportResult(String fileName, int totalCount) {
        this.fileName = fileName;
        this.totalCount = totalCount;
    }

    public String getFileName() {
        return fileName;
    }

    public int getTotalCount() {
        return totalCount;
    }

    public int getFailedCount() {
        return failedCount;
    }

    /**
     * Set separately from addedUserIds, so nothing here keeps the two counts consistent with
     * totalCount.
     */
    public void setFailedCount(int failedCount) {
        this.failedCount = failedCount;
    }

    public Set<String> getAddedUserIds() {
        return addedUserIds;
    }

    public void setAddedUserIds(Set<String> addedUserIds) {
        this.addedUserIds = addedUserIds;
    }

    public String getCsv() {
        return csv;
    }

    public void setCsv(String csv) {
        this.csv = csv;
    }
}
