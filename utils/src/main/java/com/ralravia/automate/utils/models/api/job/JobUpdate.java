/*
 * Carries the changeable fields of a job: execution profile, resource pool, priority, notes and
 * parameters, in the same types JobSubmission uses. It has no name, matter, workflow or staging
 * fields, and none of its fields carries a constraint.
 */
package com.ralravia.automate.utils.models.api.job;

import io.swagger.v3.oas.annotations.media.Schema;

import java.io.Serializable;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class JobUpdate implements Serializable {

    @Schema(description = "Execution Profile ID", example="11111111-1111-1111-1111-111111111111")
    private String executionProfileId;

    @Schema(description = "Resource Pool ID", example="11111111-1111-1111-1111-111111111111")
    private String resourcePoolId;

    @Schema(description = "Priority")
    private Priority priority;

    @Schema(description = "Job Notes", example="This is a Job submitted using the API")
    private String notes;

    @Schema(description = "Job Parameters")
    private List<ParameterSubmission> sessionParameters;
}
