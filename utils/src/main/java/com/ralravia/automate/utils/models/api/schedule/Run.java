/*
 * Carries the details of one schedule run. It links a schedule ID and a job ID with the job's
 * progress, state, warning and soft-error flags, error value and trigger text. It is a plain data
 * holder with no custom equality.
 */
package com.ralravia.automate.utils.models.api.schedule;

import com.ralravia.automate.utils.workflow.ExecutionState;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class Run
{
    @Schema(description = "Run ID", example = "11111111-1111-1111-1111-111111111111")
    private String id;

    @Schema(description = "Schedule ID", example = "11111111-1111-1111-1111-111111111111")
    private String scheduleId;

    @Schema(description = "Run Date (Epoch)", example = "1641034800000")
    private Long date;

    @Schema(description = "Run Created Date (Epoch)", example = "1641034800000")
    private Long createdDate;

    // Falls back to the run date when no created date is set
    public Long getCreatedDate()
    {
        // For example, a run with date 1641034800000 and no created date reports 1641034800000;
        // with both unset the result is null.
        if(createdDate == null)
        {
            return date;
        }

        return createdDate;
    }

    @Schema(description = "Job ID", example = "11111111-1111-1111-1111-111111111111")
    private String jobId;

    @Schema(description = "Trigger Description", example = "Dataset Finalized: Upload1")
    private String triggerDescription;

    @Schema(description = "Job Execution Percentage Completion", example = "17.25")
    private Double jobPercentageComplete;

    @Schema(description = "Job Execution State")
    private ExecutionState jobState;

    @Schema(description = "Does Job Have Warnings?", example = "false")
    private boolean hasWarnings;

    @Schema(description = "Does Job Have Soft Errors?", example = "false")
    private boolean hasSoftErrors;

    /**
     * Typed as Object, so no particular error shape is enforced here.
     */
    @Schema(description = "Job Error Message")
    private Object error;

    /**
     * Both accessors return the same field, so callers may use either getHasSoftErrors or
     * isHasSoftErrors.
     */
    public boolean getHasSoftErrors()
    {
        return hasSoftErrors;
    }

    public boolean isHasSoftErrors()
    {
        return hasSoftErrors;
    }
}
