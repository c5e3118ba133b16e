/*
 * Mutable holder for eight display name strings, one each for client, matter, library, workflow,
 * execution profile, resource pool, job and legal hold, matching the slots of Ids one for one. All
 * start null and nothing checks them, so a setter stores null or an empty string as given.
 */
package com.ralravia.automate.utils.api.response;

import io.swagger.v3.oas.annotations.media.Schema;

public class Names {
    @Schema(description = "Client Name")
    private String clientName;
    @Schema(description = "Matter Name")
    private String matterName;
    @Schema(description = "Library Name")
    private String libraryName;
    @Schema(description = "Workflow Name")
    private String workflowName;
    @Schema(description = "Execution Profile Name")
    private String executionProfileName;
    @Schema(description = "Resource Pool Name")
    private String resourcePoolName;
    @Schema(description = "Job Name")
    private String jobName;
    @Schema(description = "Legal Hold Name")
    private String legalHoldName;

    public String getClientName() {
        return clientName;
    }
    public void setClientName(String clientName) {
        this.clientName = clientName;
    }
    public String getMatterName() {
        return matterName;
    }
    public void setMatterName(String matterName) {
        this.matterName = matterName;
    }
    public String getLibraryName() {
        return libraryName;
    }
    public void setLibraryName(String libraryName) {
        this.libraryName = libraryName;
    }
    public String getWorkflowName() {
        return workflowName;
    }
    public void setWorkflowName(String workflowName) {
        this.workflowName = workflowName;
    }
    public String getExecutionProfileName() {
        return executionProfileName;
    }
    public void setExecutionProfileName(String executionProfileName) {
        this.executionProfileName = executionProfileName;
    }
    public String getResourcePoolName() {
        return resourcePoolName;
    }
    public void setResourcePoolName(String resourcePoolName) {
        this.resourcePoolName = resourcePoolName;
    }
    public String getJobName() {
        return jobName;
    }
    public void setJobName(String jobName) {
        this.jobName = jobName;
    }
    /**
     * legalHoldName is set separately from the other seven, and nothing here keeps the names
     * consistent with one another or with the matching ids.
     */
    public String getLegalHoldName() {
        return legalHoldName;
    }
    public void setLegalHoldName(String legalHoldName) {
        this.legalHoldName = legalHoldName;
    }
}
