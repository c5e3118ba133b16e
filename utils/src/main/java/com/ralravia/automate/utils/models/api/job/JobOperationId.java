/*
 * Identifies one operation within a job by pairing the job's string ID with an integer operation
 * ID.
 */
package com.ralravia.automate.utils.models.api.job;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class JobOperationId {

    /**
     * Sole constructor, so both parts are needed; operationId is primitive and cannot be null.
     */
    public JobOperationId(String jobId, int operationId) {
        this.jobId = jobId;
        this.operationId = operationId;
    }

    @Schema(description = "Job ID", example="11111111-1111-1111-1111-111111111111")
    private String jobId;

    @Schema(description = "Operation ID", example="7")
    private int operationId;
}
