/*
 * Holds the self-registration values for engines in a pool: license source, execution profile,
 * worker counts and supported execution mode. The copy constructor copies all five fields one by
 * one, and getMinNuixWorkers falls back to the target count when no minimum is set.
 */
package com.ralravia.automate.utils.models.api.resourcepool;

import com.ralravia.automate.utils.workflow.ExecutionMode;

import io.swagger.v3.oas.annotations.media.Schema;

import java.io.Serializable;

/**
 * Settings for engine self-registration.
 */
public class SelfRegistrationSubmissionSettings implements Serializable {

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

	public SelfRegistrationSubmissionSettings() {
	}

	/**
	 * Copies the given settings field by field, so copy must be non-null. The raw minimum is
	 * copied, so a null minimum stays null rather than taking the target value.
	 */
	public SelfRegistrationSubmissionSettings(SelfRegistrationSubmissionSettings copy)
	{
		this.nuixLicenceSourceId = copy.nuixLicenceSourceId;
		this.executionProfileId = copy.executionProfileId;
		this.targetNuixWorkers = copy.targetNuixWorkers;
		this.minNuixWorkers = copy.minNuixWorkers;
		this.supportedExecutionMode = copy.supportedExecutionMode;
	}

	public String getNuixLicenceSourceId() {
		return nuixLicenceSourceId;
	}

	public void setNuixLicenceSourceId(final String nuixLicenceSourceId) {
		this.nuixLicenceSourceId = nuixLicenceSourceId;
	}

	public Integer getTargetNuixWorkers() {
		return targetNuixWorkers;
	}

	public void setTargetNuixWorkers(final Integer targetNuixWorkers) {
		this.targetNuixWorkers = targetNuixWorkers;
	}

	/**
	 * Returns the target count when no minimum was set. With target 4 and minimum null this gives
	 * 4; with minimum 2 it gives 2; with both null it gives null.
	 */
	public Integer getMinNuixWorkers() {
		if (minNuixWorkers == null)
		{
			return targetNuixWorkers;
		}
		return minNuixWorkers;
	}

	public void setMinNuixWorkers(final Integer minNuixWorkers) {
		this.minNuixWorkers = minNuixWorkers;
	}

	public String getExecutionProfileId() {
		return executionProfileId;
	}

	public void setExecutionProfileId(final String executionProfileId) {
		this.executionProfileId = executionProfileId;
	}

	public ExecutionMode getSupportedExecutionMode() {
		return supportedExecutionMode;
	}

	public void setSupportedExecutionMode(final ExecutionMode supportedExecutionMode) {
		this.supportedExecutionMode = supportedExecutionMode;
	}
}
