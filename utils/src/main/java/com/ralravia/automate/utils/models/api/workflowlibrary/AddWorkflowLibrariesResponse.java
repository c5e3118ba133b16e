/*
 * Counters that summarise a bulk import of workflow libraries and their workflows: how many
 * libraries and workflows were added, updated or had errors, and how many entries were invalid.
 * The constructor sets every counter to zero, so the increment methods can be called straight
 * away. Each increment unboxes its Integer, adds one and stores the result again. Setters and
 * getters let the whole count set be replaced or read as boxed values.
 */
package com.ralravia.automate.utils.models.api.workflowlibrary;

import io.swagger.v3.oas.annotations.media.Schema;

public class AddWorkflowLibrariesResponse {
    @Schema(description = "Count of Libraries with Errors", example = "0")
    private Integer librariesWithErrors;
    @Schema(description = "Count of Libraries Added", example = "0")
    private Integer librariesAdded;
    @Schema(description = "Count of Libraries Updated", example = "0")
    private Integer librariesUpdated;
    @Schema(description = "Count of Workflows with Errors", example = "0")
    private Integer workflowsWithErrors;
    @Schema(description = "Count of Workflows Added", example = "0")
    private Integer workflowsAdded;
    @Schema(description = "Count of Workflows Updated", example = "0")
    private Integer workflowsUpdated;
    @Schema(description = "Count of invalid entries", example = "0")
    private Integer invalidEntries;

    /**
     * All seven counters start at zero rather than null because the increment methods unbox the
     * field; unboxing a null Integer throws NullPointerException.
     */
    public AddWorkflowLibrariesResponse() {
        librariesAdded = 0;
        librariesUpdated = 0;
        librariesWithErrors = 0;
        workflowsAdded = 0;
        workflowsUpdated = 0;
        workflowsWithErrors = 0;
        invalidEntries = 0;
    }

    /**
     * Works as librariesAdded = librariesAdded + 1 on a boxed value, so the count must be non-null
     * at the call; e.g. a fresh object goes from 0 to 1.
     */
    public void incrementLibrariesAdded() {
        librariesAdded++;
    }

    public void incrementLibrariesUpdated() {
        librariesUpdated++;
    }

    public void incrementLibrariesWithErrors() {
        librariesWithErrors++;
    }

    public void incrementWorkflowsAdded() {
        workflowsAdded++;
    }

    public void incrementWorkflowsUpdated() {
        workflowsUpdated++;
    }

    public void incrementWorkflowsWithErrors() {
        workflowsWithErrors++;
    }

    public void incrementInvalidEntries() {
        invalidEntries++;
    }

    @Override
    public String toString() {
        // Prints all seven counts in field order; a freshly built object shows each one as =0.
        return "AddWorkflowLibrariesResponse{" + "librariesWithErrors=" + librariesWithErrors + ", librariesAdded=" + librariesAdded + ", librariesUpdated=" + librariesUpdated + ", workflowsWithErrors=" + workflowsWithErrors + ", workflowsAdded=" + workflowsAdded + ", workflowsUpdated=" + workflowsUpdated + ", invalidEntries=" + invalidEntries + '}';
    }

    /**
     * Setters overwrite a count outright with no checks, so after storing null the matching
     * increment method throws until a number is set again.
     */
    public void setLibrariesWithErrors(Integer librariesWithErrors) {
        this.librariesWithErrors = librariesWithErrors;
    }

    public void setLibrariesAdded(Integer librariesAdded) {
        this.librariesAdded = librariesAdded;
    }

    public void setLibrariesUpdated(Integer librariesUpdated) {
        this.librariesUpdated = librariesUpdated;
    }

    public void setWorkflowsWithErrors(Integer workflowsWithErrors) {
        this.workflowsWithErrors = workflowsWithErrors;
    }

    public void setWorkflowsAdded(Integer workflowsAdded) {
        this.workflowsAdded = workflowsAdded;
    }

    public void setWorkflowsUpdated(Integer workflowsUpdated) {
        this.workflowsUpdated = workflowsUpdated;
    }

    public void setInvalidEntries(Integer invalidEntries) {
        this.invalidEntries = invalidEntries;
    }

    /**
     * Getters return the boxed count as stored, which is null only if a setter put null there.
     */
    public Integer getLibrariesWithErrors() {
        return librariesWithErrors;
    }

    public Integer getLibrariesAdded() {
        return librariesAdded;
    }

    public Integer getLibrariesUpdated() {
        return librariesUpdated;
    }

    public Integer getWorkflowsWithErrors() {
        return workflowsWithErrors;
    }

    public Integer getWorkflowsAdded() {
        return workflowsAdded;
    }

    public Integer getWorkflowsUpdated() {
        return workflowsUpdated;
    }

    public Integer getInvalidEntries() {
        return invalidEntries;
    }

}
