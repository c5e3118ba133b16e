/*
 * Groups three threshold pairs, for the job, for operations and for skippable operations, each
 * pairing a minimum progress percentage with a timeout in hours. All six values are boxed Doubles,
 * so each can be null on its own, and the setters store them without any range or unit checks.
 */
package com.ralravia.automate.utils.models.api.executionprofile;

import io.swagger.v3.oas.annotations.media.Schema;

import java.io.Serializable;

public class JobTimeoutSettings implements Serializable, Cloneable {

    /**
     * Schema examples give percentages on a scale like 17.25, not as fractions like 0.1725.
     */
    @Schema(description = "Job Progress Minimum Percentage", example = "17.25")
    private Double jobProgressMinPercentage;

    /**
     * Hours may be fractional: the example 5.5 means five and a half hours, that is 330 minutes.
     */
    @Schema(description = "Job Progress Timeout (Hours)", example = "5.5")
    private Double jobProgressTimeoutHours;

    @Schema(description = "Operation Progress Minimum Percentage", example = "17.25")
    private Double operationProgressMinPercentage;

    /**
     * The example 0.5 hours equals 30 minutes.
     */
    @Schema(description = "Operation Progress Timeout (Hours)", example = "0.5")
    private Double operationProgressTimeoutHours;

    @Schema(description = "Skippable Operation Progress Minimum Percentage", example = "17.25")
    private Double skipOperationProgressMinPercentage;

    /**
     * The example 0.2 hours equals 12 minutes, the shortest of the three example timeouts.
     */
    @Schema(description = "Skippable Operation Progress Timeout (Hours)", example = "0.2")
    private Double skipOperationProgressTimeoutHours;


    public Double getJobProgressMinPercentage() {
        return jobProgressMinPercentage;
    }

    public void setJobProgressMinPercentage(Double jobProgressMinPercentage) {
        this.jobProgressMinPercentage = jobProgressMinPercentage;
    }

    public Double getJobProgressTimeoutHours() {
        return jobProgressTimeoutHours;
    }

    public void setJobProgressTimeoutHours(Double jobProgressTimeoutHours) {
        this.jobProgressTimeoutHours = jobProgressTimeoutHours;
    }

    public Double getOperationProgressMinPercentage() {
        return operationProgressMinPercentage;
    }

    public void setOperationProgressMinPercentage(Double operationProgressMinPercentage) {
        this.operationProgressMinPercentage = operationProgressMinPercentage;
    }

    public Double getOperationProgressTimeoutHours() {
        return operationProgressTimeoutHours;
    }

    public void setOperationProgressTimeoutHours(Double operationProgressTimeoutHours) {
        this.operationProgressTimeoutHours = operationProgressTimeoutHours;
    }

    public Double getSkipOperationProgressMinPercentage() {
        return skipOperationProgressMinPercentage;
    }

    public void setSkipOperationProgressMinPercentage(Double skipOperationProgressMinPercentage) {
        this.skipOperationProgressMinPercentage = skipOperationProgressMinPercentage;
    }

    public Double getSkipOperationProgressTimeoutHours() {
        return skipOperationProgressTimeoutHours;
    }

    public void setSkipOperationProgressTimeoutHours(Double skipOperationProgressTimeoutHours) {
        this.skipOperationProgressTimeoutHours = skipOperationProgressTimeoutHours;
    }

}
