/*
 * Status of an analytics index as Gson maps it from JSON: an active flag, step progress, elapsed
 * times, set counts, status texts, the last error, and a list of console buttons held as
 * RelativityAnalyticIndexConsoleStatus objects. Every field is a wrapper type, a string or a list,
 * so a key missing from the JSON leaves null rather than false or zero.
 */
package com.ralravia.automate.workflow.core.execution.options.relativity.restv1;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class RelativityAnalyticIndexStatus {
	@SerializedName("Active")
	private Boolean active;
	/**
	 * CurrentStep read together with TotalSteps gives progress, for example step 2 of 5; either
	 * may be null.
	 */
	@SerializedName("CurrentStep")
	private Integer currentStep;
	/**
	 * The JSON key ConsoleButtons maps to a field named consoleStatuses, so the getter and setter
	 * names differ from the key.
	 */
	@SerializedName("ConsoleButtons")
	private List<RelativityAnalyticIndexConsoleStatus> consoleStatuses;
	@SerializedName("DocLevelErrorsExist")
	private Boolean docLevelErrorsExist;
	/**
	 * Elapsed times are kept as the raw strings from the JSON and are not parsed into durations.
	 */
	@SerializedName("OverallTimeElapsed")
	private String overallTimeElapsed;
	@SerializedName("SearchableSetCount")
	private Integer searchableSetCount;
	@SerializedName("SecondaryStatusText")
	private String secondaryStatusText;
	@SerializedName("StatusText")
	private String statusText;
	@SerializedName("StepTimeElapsed")
	private String stepTimeElapsed;
	@SerializedName("TotalSteps")
	private Integer totalSteps;
	@SerializedName("TrainingSetCount")
	private Integer trainingSetCount;
	@SerializedName("LastErrorMessage")
	private String lastErrorMessage;

	public Boolean getActive() {
		return active;
	}

	public void setActive(Boolean active) {
		this.active = active;
	}

	public Integer getCurrentStep() {
		return currentStep;
	}

	public void setCurrentStep(Integer currentStep) {
		this.currentStep = currentStep;
	}

	public Boolean getDocLevelErrorsExist() {
		return docLevelErrorsExist;
	}

	public void setDocLevelErrorsExist(Boolean docLevelErrorsExist) {
		this.docLevelErrorsExist = docLevelErrorsExist;
	}

	public String getOverallTimeElapsed() {
		return overallTimeElapsed;
	}

	public void setOverallTimeElapsed(String overallTimeElapsed) {
		this.overallTimeElapsed = overallTimeElapsed;
	}

	public Integer getSearchableSetCount() {
		return searchableSetCount;
	}

	public void setSearchableSetCount(Integer searchableSetCount) {
		this.searchableSetCount = searchableSetCount;
	}

	public String getSecondaryStatusText() {
		return secondaryStatusText;
	}

	public void setSecondaryStatusText(String secondaryStatusText) {
		this.secondaryStatusText = secondaryStatusText;
	}

	public String getStatusText() {
		return statusText;
	}

	public void setStatusText(String statusText) {
		this.statusText = statusText;
	}

	public String getStepTimeElapsed() {
		return stepTimeElapsed;
	}

	public void setStepTimeElapsed(String stepTimeElapsed) {
		this.stepTimeElapsed = stepTimeElapsed;
	}

	public Integer getTotalSteps() {
		return totalSteps;
	}

	public void setTotalSteps(Integer totalSteps) {
		this.totalSteps = totalSteps;
	}

	public Integer getTrainingSetCount() {
		return trainingSetCount;
	}

	public void setTrainingSetCount(Integer trainingSetCount) {
		this.trainingSetCount = trainingSetCount;
	}

	public String getLastErrorMessage() {
		return lastErrorMessage;
	}

	public void setLastErrorMessage(String lastErrorMessage) {
		this.lastErrorMessage = lastErrorMessage;
	}

	public List<RelativityAnalyticIndexConsoleStatus> getConsoleStatuses() {
		return consoleStatuses;
	}

	public void setConsoleStatuses(List<RelativityAnalyticIndexConsoleStatus> consoleStatuses) {
		this.consoleStatuses = consoleStatuses;
	}
}
