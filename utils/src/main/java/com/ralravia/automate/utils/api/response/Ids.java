/*
 * Mutable holder for eight identifier strings: client, matter, library, workflow, execution
 * profile, resource pool, job and legal hold. Each field is independent, starts null, and is
 * reached only through its own getter and setter; the @Schema annotations give each one a
 * description in the OpenAPI schema. The eight slots match those of Names one for one.
 */
package com.ralravia.automate.utils.api.response;

import io.swagger.v3.oas.annotations.media.Schema;

public class Ids {
    /**
     * No field is validated, so a setter takes null or an empty string and the getter returns it
     * unchanged.
     */
    @Schema(description = "Client ID")
    private String clientId;
    @Schema(description = "Matter ID")
    private String matterId;
    @Schema(description = "Library ID")
    private String libraryId;
    @Schema(description = "Workflow ID")
    private String workflowId;
    @Schema(description = "Execution Profile ID")
    private String executionProfileId;
    @Schema(description = "Resource Pool ID")
    private String resourcePoolId;
    @Schema(description = "Job ID")
    private String jobId;
    @Schema(description = "Legal Hold ID")
    private String legalHoldId;

    public String getClientId() {
        return clientId;
    }
    public void setClientId(String clientId) {
        this.clientId = clientId;
    }
    public String getMatterId() {
        return matterId;
    }
    public void setMatterId(String matterId) {
        this.matterId = matterId;
    }
    public String getLibraryId() {
        return libraryId;
    }
    public void setLibraryId(String libraryId) {
        this.libraryId = libraryId;
    }
    public String getWorkflowId() {
        return workflowId;
    }
    public void setWorkflowId(String workflowId) {
        this.workflowId = workflowId;
    }
    public String getExecutionProfileId() {
        return executionProfileId;
    }
    public void setExecutionProfileId(String executionProfileId) {
        this.executionProfileId = executionProfileId;
    }
    public String getResourcePoolId() {
        return resourcePoolId;
    }
    public void setResourcePoolId(String resourcePoolId) {
        this.resourcePoolId = resourcePoolId;
    }
    public String getJobId() {
        return jobId;
    }
    public void setJobId(String jobId) {
        this.jobId = jobId;
    }
    public String getLegalHoldId() {
        return legalHoldId;
    }
    public void setLegalHoldId(String legalHoldId) {
        this.legalHoldId = legalHoldId;
    }
}
