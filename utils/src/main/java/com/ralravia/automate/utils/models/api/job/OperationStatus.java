/*
 * Holds the progress and outcome of one operation within a job, as reported through the API, with
 * optional Gson and Swagger metadata on its fields. Instances are filled through the setters or
 * copied with the copy constructor, which yields independent warnings lists but shares the other
 * references. The percentage value is kept free of NaN by the constructor, the setter and the
 * getter, so readers always see a number. cloneLimited builds a reduced copy that keeps positions,
 * state, timing and percentage. In that copy, each warning and the error text is replaced by a
 * code computed from the message.
 */
package com.ralravia.automate.utils.models.api.job;

import com.google.gson.annotations.JsonAdapter;
import com.ralravia.automate.utils.general.FormattingUtils;
import com.ralravia.automate.utils.general.PrintableOptionAdapter;
import com.ralravia.automate.utils.security.SecurityUtils;
import com.ralravia.automate.utils.ui.OperationAlias;
import com.ralravia.automate.utils.workflow.ExecutionState;
import com.ralravia.automate.utils.workflow.PrintableOption;

import io.swagger.v3.oas.annotations.media.Schema;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class OperationStatus implements Serializable
{
	@Schema(description = "Job ID", example = "11111111-1111-1111-1111-111111111111")
	private String jobId;
	@Schema(description = "Operation Workflow Position", example = "1")
	private int workflowPosition;
	@Schema(description = "Operation Execution Position", example = "1")
	private int executionPosition;;
	@Schema(description = "Operation Notes", example = "Sample notes for the operation")
	private String notes;
	@Schema(description = "Operation Alias")
	private OperationAlias operationAlias;
	@Schema(description = "Operation Name", example = "Add Evidence")
	private String name;
	@Schema(description = "Operation Options")
	@JsonAdapter(PrintableOptionAdapter.class)
	private List<PrintableOption> options;
	private ExecutionState executionState;
	/**
	 * NaN is stored as 0 by the copy constructor and the setter, and the getter also returns 0 for
	 * NaN.
	 */
	@Schema(description = "Execution Percentage Completion", example = "17.25")
	private double percentageComplete;
	@Schema(description = "Operation Progress", example = "12,523 items ...")
	private String progressText;
	@Schema(description = "Processing Speed", example = "1.50 GB/h")
	private String processingSpeedText;
	@Schema(description = "Audited Size (bytes)", example = "1500000000")
	private Long auditedSize;
	@Schema(description = "Operation Start Date (Epoch)", example = "1641034800000")
	private Long startedDate;
	@Schema(description = "Operation Estimated Completion Date (Epoch)", example = "1641034800000")
	private Long eta;
	@Schema(description = "Operation Ended Date (Epoch)", example = "1641034800000")
	private Long finishedDate;
	/**
	 * May be null when set directly; the copy constructor and cloneLimited always produce a
	 * non-null list.
	 */
	@Schema(description = "Operation Warning Messages")
	private List<String> warnings;
	@Schema(description = "Operation Error Message", example = "Sample error message")
	private String error;
	@Schema(description = "Does Operation Use Workers?", example = "false")
	private boolean usesWorkers;
	@Schema(description = "Is Operation Skippable?", example = "false")
	private boolean skippable;
	@Schema(description = "Worker Memory", example = "2000")
	private Integer workerMemory;
	@Schema(description = "Added Worker Count", example = "4")
	private Integer addedWorkerCount;
	@Schema(description = "Maximum Workers", example = "10")
	private Integer maximumWorkerCount;

	public OperationStatus() {
	}

	/**
	 * Copies every field of the original, but only the warnings list gets a new container; options
	 * and the other objects stay shared with the original.
	 */
	public OperationStatus(OperationStatus original)
	{
		this.operationAlias = original.operationAlias;
		this.name = original.name;
		this.notes = original.notes;
		// The same list instance is shared, so later changes to the options of one object show in
		// the other.
		this.options = original.options;
		this.executionState = original.executionState;
		this.percentageComplete = original.percentageComplete;
		// A NaN percentage from the original becomes 0 here rather than being carried over.
		if (Double.isNaN(this.percentageComplete)) {
			this.percentageComplete = 0;
		}
		this.progressText = original.progressText;
		this.eta = original.eta;
		this.startedDate = original.startedDate;
		this.finishedDate = original.finishedDate;
		this.executionPosition = original.executionPosition;
		this.workflowPosition = original.workflowPosition;
		this.jobId = original.jobId;
		// A null warnings list on the original becomes an empty list, so the copy never holds null
		// warnings.
		this.warnings = new ArrayList<>();
		if (original.warnings != null) {
			this.warnings.addAll(original.warnings);
		}
		this.error = original.error;
		this.usesWorkers = original.usesWorkers;
		this.skippable = original.skippable;
		this.auditedSize = original.auditedSize;
		this.processingSpeedText = original.processingSpeedText;
		this.workerMemory = original.workerMemory;
		this.addedWorkerCount = original.addedWorkerCount;
		this.maximumWorkerCount = original.maximumWorkerCount;
	}

	/**
	 * True only when the state is SOFT_ERROR and the error has non-whitespace text, e.g.
	 * SOFT_ERROR with error "  " gives false, and SOFT_ERROR with "disk full" gives true.
	 */
	public boolean hasSoftErrors()
	{
		return this.executionState == ExecutionState.SOFT_ERROR
				&& error != null && error.trim().length() > 0;
	}

	public String getNotes() {
		return notes;
	}

	public void setNotes(String notes) {
		this.notes = notes;
	}

	public OperationAlias getOperationAlias() {
		return operationAlias;
	}

	public void setOperationAlias(OperationAlias operationAlias) {
		this.operationAlias = operationAlias;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void setExecutionState(ExecutionState executionState) {
		this.executionState = executionState;
	}

	public ExecutionState getExecutionState() {
		return this.executionState;
	}

	public Long getEta() {
		return eta;
	}

	public void setEta(Long eta) {
		this.eta = eta;
	}

	public List<String> getWarnings() {
		return warnings;
	}

	public void setWarnings(List<String> warnings) {
		this.warnings = warnings;
	}

	/**
	 * Guards the field even when it was assigned without passing through the setter, so callers
	 * never receive NaN.
	 */
	public double getPercentageComplete() {
		if (Double.isNaN(this.percentageComplete)) {
			return 0;
		}
		return this.percentageComplete;
	}

	/**
	 * Maps NaN to 0 and stores every other value unchanged, including negatives or values above
	 * 100.
	 */
	public void setPercentageComplete(double percentageComplete) {
		if (Double.isNaN(percentageComplete)) {
			this.percentageComplete = 0;
		}
		else {
			this.percentageComplete = percentageComplete;
		}
	}

	public String getProgressText() {
		return progressText;
	}

	public void setProgressText(String progressText) {
		this.progressText = progressText;
	}

	public String getError() {
		return error;
	}

	public void setError(String error) {
		this.error = error;
	}

	public List<PrintableOption> getOptions() {
		return options;
	}

	public void setOptions(List<PrintableOption> options) {
		this.options = options;
	}

	public boolean getUsesWorkers() {
		return usesWorkers;
	}

	public void setUsesWorkers(boolean usesWorkers) {
		this.usesWorkers = usesWorkers;
	}

	public boolean getSkippable() {
		return skippable;
	}

	public void setSkippable(boolean skippable) {
		this.skippable = skippable;
	}

	public String getJobId() {
		return jobId;
	}

	public void setJobId(String jobId) {
		this.jobId = jobId;
	}

	public int getWorkflowPosition() {
		return workflowPosition;
	}

	public void setWorkflowPosition(int workflowPosition) {
		this.workflowPosition = workflowPosition;
	}

	public int getExecutionPosition() {
		return executionPosition;
	}

	public void setExecutionPosition(int executionPosition) {
		this.executionPosition = executionPosition;
	}

	public Long getStartedDate() {
		return startedDate;
	}

	public void setStartedDate(Long startedDate) {
		this.startedDate = startedDate;
	}

	public Long getFinishedDate() {
		return finishedDate;
	}

	public void setFinishedDate(Long finishedDate) {
		this.finishedDate = finishedDate;
	}

	public String getProcessingSpeedText()
	{
		return this.processingSpeedText;
	}

	public void setProcessingSpeedText(String speed)
	{
		this.processingSpeedText = speed;
	}

	public Long getAuditedSize()
	{
		return auditedSize;
	}

	public void setAuditedSize(Long auditedSize)
	{
		this.auditedSize = auditedSize;
	}

	public Integer getWorkerMemory() {
		return workerMemory;
	}

	public void setWorkerMemory(Integer workerMemory) {
		this.workerMemory = workerMemory;
	}

	public Integer getAddedWorkerCount() {
		return addedWorkerCount;
	}

	public void setAddedWorkerCount(Integer addedWorkerCount) {
		this.addedWorkerCount = addedWorkerCount;
	}

	public Integer getMaximumWorkerCount() {
		return maximumWorkerCount;
	}

	public void setMaximumWorkerCount(Integer maximumWorkerCount) {
		this.maximumWorkerCount = maximumWorkerCount;
	}

	/**
	 * Includes only the name, so two statuses of different jobs with the same name print
	 * identically.
	 */
	@Override
	public String toString() {
		return "OperationStatus{" +
				"name='" + name + '\'' +
				'}';
	}

	/**
	 * Returns a new status that keeps identity, positions, alias, state, percentage and dates, and
	 * leaves notes, options, progress, speed, size, skip and worker fields at their defaults. The
	 * percentage is copied raw, so NaN can reach the copy, but its getter still returns 0.
	 */
	public OperationStatus cloneLimited() {
		final OperationStatus limited = new OperationStatus();
		limited.name = name;
		limited.jobId = jobId;
		limited.workflowPosition = workflowPosition;
		limited.executionPosition = executionPosition;
		limited.name = name;
		limited.operationAlias = operationAlias;
		limited.executionState = executionState;
		limited.percentageComplete = percentageComplete;
		limited.startedDate = startedDate;
		limited.eta = eta;
		limited.finishedDate = finishedDate;
		// Each warning becomes a label made from the constant WARNING, then " Code ", then the
		// result of computeShortSha256Hex on "Status message" followed by the warning text. A null
		// warnings list yields an empty one.
		limited.warnings = new ArrayList<>();
		if (warnings != null) {
			for (String message : warnings) {
				limited.warnings.add(FormattingUtils.constantToCamelCaseFirstUpper("WARNING") +
						" Code " + SecurityUtils.computeShortSha256Hex("Status message" + message));
			}
		}
		// Unlike hasSoftErrors, this check does not trim, so a whitespace-only error still gets a
		// code; a null or empty error leaves the copy's error null.
		if (error != null && error.length() > 0) {
			final String message = error;
			limited.error = FormattingUtils.constantToCamelCaseFirstUpper("ERROR") +
					" Code " + SecurityUtils.computeShortSha256Hex("Status message" + message);
		}

		return limited;
	}

}
