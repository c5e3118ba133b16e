/*
 * Serializable API model for submitting a job: a name, the workflow to run, optional matter,
 * execution profile, resource pool, priority, notes and parameters, and staging settings.
 */
package com.ralravia.automate.utils.models.api.job;

import io.swagger.v3.oas.annotations.media.Schema;

import java.io.Serializable;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

import org.hibernate.validator.constraints.NotBlank;

@Getter
@Setter
public class JobSubmission implements Serializable {

    @NotBlank
    @Schema(description = "Job Name", example="Job 1", required = true)
    private String name;

    @Schema(description = "Matter ID", example="11111111-1111-1111-1111-111111111111")
    private String matterId;

    @Schema(description = "Is the Job in Staging", example="false")
    private Boolean inStaging;

    /**
     * A boxed Long, so null leaves it unset; the schema describes it as epoch time.
     */
    @Schema(description = "Automatically Promote From Staging on Date (Epoch)", example="1641034800000")
    private Long autoSubmitOnDate;

    @Schema(description = "Execution Profile ID", example="11111111-1111-1111-1111-111111111111")
    private String executionProfileId;

    @Schema(description = "Resource Pool ID", example="11111111-1111-1111-1111-111111111111")
    private String resourcePoolId;

    @Schema(description = "Priority")
    private Priority priority;

    /**
     * Marked required only in the API schema; unlike name it carries no validation constraint.
     */
    @Schema(description = "Workflow ID", example="11111111-1111-1111-1111-111111111111", required = true)
    private String libraryWorkflowId;

    @Schema(description = "Job Notes", example="This is a Job submitted using the API")
    private String notes;

    @Schema(description = "Job Parameters")
    private List<ParameterSubmission> sessionParameters;
}
