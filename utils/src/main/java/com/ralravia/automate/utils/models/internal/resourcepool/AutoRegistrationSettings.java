/*
 * Carries the auto-registration settings as a plain bean: licence source and execution profile
 * IDs, target and minimum worker counts, a supported execution mode, an access key and a strict IP
 * flag. The @Schema annotations give each field a description and example for the generated
 * OpenAPI schema. The copy constructor duplicates every field. removeSecrets then clears only the
 * access key, in place. getMinNuixWorkers falls back to the target count when no minimum has been
 * set.
 */
package com.ralravia.automate.utils.models.internal.resourcepool;

import com.ralravia.automate.utils.workflow.ExecutionMode;

import io.swagger.v3.oas.annotations.media.Schema;

import java.io.Serializable;

/**
 * All fields are nullable wrapper or reference types except strictIp, so an instance from the
 * no-argument constructor has every value null apart from strictIp, which is false.
 */
public class AutoRegistrationSettings implements Serializable {
    @Schema(description = "Engine License Source ID", example = "11111111-1111-1111-1111-111111111111")
    private String nuixLicenceSourceId;
    @Schema(description = "Execution Profile ID", example = "11111111-1111-1111-1111-111111111111")
    private String executionProfileId;
    @Schema(description = "Engine Target Workers Count", example = "4")
    private Integer targetNuixWorkers;
    @Schema(description = "Engine Minimum Workers Count", example = "2")
    private Integer minNuixWorkers;
    @Schema(description = "Engine Supported Execution Mode")
    private ExecutionMode supportedExecutionMode;
    /**
     * The access key is the only field that removeSecrets clears, and it is the only one treated
     * as secret here.
     */
    @Schema(description = "Access Key", example = "I7pZ7bo5E4UXLsx4uhNW2gVLhEwQRBSO")
    private String accessKey;
    /**
     * A primitive boolean, so it can never be null: an unset value reads as false, and the copy
     * constructor carries it over as a plain value.
     */
    @Schema(description = "Only only registration from the same IP as the destination server", example = "true")
    private boolean strictIp;

    public AutoRegistrationSettings() {}

    /**
     * Assigns each of the seven fields from the source by reference, the access key included, so
     * the new object still holds the secret until removeSecrets is called on it. A null argument
     * throws NullPointerException on the first read.
     */
    public AutoRegistrationSettings(AutoRegistrationSettings copy) {
        nuixLicenceSourceId = copy.nuixLicenceSourceId;
        executionProfileId = copy.executionProfileId;
        targetNuixWorkers = copy.targetNuixWorkers;
        minNuixWorkers = copy.minNuixWorkers;
        supportedExecutionMode = copy.supportedExecutionMode;
        accessKey = copy.accessKey;
        strictIp = copy.strictIp;
    }

    /**
     * Works on this instance only, so to keep the key in the original, copy first and strip the
     * copy.
     */
    public void removeSecrets() {
        accessKey = null;
    }

    public String getNuixLicenceSourceId() {
        return nuixLicenceSourceId;
    }

    public void setNuixLicenceSourceId(String nuixLicenceSourceId) {
        this.nuixLicenceSourceId = nuixLicenceSourceId;
    }

    public Integer getTargetNuixWorkers() {
        return targetNuixWorkers;
    }

    public void setTargetNuixWorkers(Integer targetNuixWorkers) {
        this.targetNuixWorkers = targetNuixWorkers;
    }

    /**
     * Falls back to the target count when no minimum is stored: with minNuixWorkers null and
     * targetNuixWorkers 4 this returns 4, and with both null it returns null. A stored minimum
     * such as 2 is returned as is, with no comparison against the target.
     */
    public Integer getMinNuixWorkers() {
        if (this.minNuixWorkers == null) {
            return this.targetNuixWorkers;
        }
        return minNuixWorkers;
    }

    public void setMinNuixWorkers(Integer minNuixWorkers) {
        this.minNuixWorkers = minNuixWorkers;
    }

    public String getExecutionProfileId() {
        return executionProfileId;
    }

    public void setExecutionProfileId(String executionProfileId) {
        this.executionProfileId = executionProfileId;
    }

    public ExecutionMode getSupportedExecutionMode() {
        return supportedExecutionMode;
    }

    public void setSupportedExecutionMode(ExecutionMode supportedExecutionMode) {
        this.supportedExecutionMode = supportedExecutionMode;
    }

    public String getAccessKey() {
        return accessKey;
    }

    public void setAccessKey(String accessKey) {
        this.accessKey = accessKey;
    }

    public boolean getStrictIp() {
        return strictIp;
    }

    public void setStrictIp(boolean strictIp) {
        this.strictIp = strictIp;
    }
}
