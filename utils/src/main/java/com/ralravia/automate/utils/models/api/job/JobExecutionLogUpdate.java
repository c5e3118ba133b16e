package com.ralravia.automate.utils.models.api.job;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

import lombok.Getter;

/**
 * Execution log lines of a job newer than the update the caller already has, with the time of the
 * job's latest log line; the caller passes that time back to get only what is newer.
 */
@Getter
public class JobExecutionLogUpdate {

    /**
     * The list is kept as given, not copied. There are no setters, so only changes to that list
     * alter this update.
     */
    public JobExecutionLogUpdate(long lastUpdate, List<JobExecutionLog> executionLogs) {
        this.lastUpdate = lastUpdate;
        this.executionLogs = executionLogs;
    }

    @Schema(description = "Last Update (Epoch)", example = "1641034800000")
    private long lastUpdate;

    @Schema(description = "Execution Log Lines")
    private List<JobExecutionLog> executionLogs;
}
