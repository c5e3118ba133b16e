package com.ralravia.automate.utils.models.api.job;

import com.ralravia.automate.utils.general.OperationMimeTypeStats;
import io.swagger.v3.oas.annotations.media.Schema;

import java.io.Serializable;
import java.util.List;

/**
 * Mime type statistics of the operations of a job.
 */
public class JobOperationMimeTypeStats implements Serializable {
    /**
     * Every statistic in the list belongs to this one job ID.
     */
    @Schema(description = "Job ID", example = "11111111-1111-1111-1111-111111111111")
    private String jobId;
    /**
     * Null until set. The setter keeps the caller's list as given.
     */
    @Schema(description = "Operation Mime Type Statistics")
    private List<OperationMimeTypeStats> mimeTypeStats;

    public String getJobId() {
        return jobId;
    }

    public void setJobId(String jobId) {
        this.jobId = jobId;
    }

    public List<OperationMimeTypeStats> getMimeTypeStats() {
        return mimeTypeStats;
    }

    public void setMimeTypeStats(List<OperationMimeTypeStats> mimeTypeStats) {
        this.mimeTypeStats = mimeTypeStats;
    }
}
