package com.ralravia.automate.utils.models.api.service;

import io.swagger.v3.oas.annotations.media.Schema;

import java.io.Serializable;

/**
 * Service event body: the id of the current run of the service.
 */
public class ServiceInfo implements Serializable {
    @Schema(description = "Run ID", example = "11111111-1111-1111-1111-111111111111")
    private String runId;

    /**
     * This is the only constructor, so a run id must be supplied to create one.
     */
    public ServiceInfo(String runId) {
        this.runId = runId;
    }

    public String getRunId() {
        return runId;
    }

    public void setRunId(String runId) {
        this.runId = runId;
    }
}
