package com.ralravia.automate.utils.models.api.job;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Getter;
import lombok.Setter;

/**
 * Holds one job ID. Lombok generates getJobId and setJobId.
 */
@Getter
@Setter
public class JobId {

    public JobId(String jobId) {
        this.jobId = jobId;
    }

    @Schema(description = "Job ID", example="11111111-1111-1111-1111-111111111111")
    private String jobId;
}
