/*
 * Models the state of an asynchronous case operation as read from JSON: its action, status,
 * completion time, percent progress and result info, plus status flags derived from them. The four
 * status predicates each switch on the status enum, so status must be set before any of them is
 * called. STOPPED makes all four return false. getStageWeightedProgress builds on isFinished to
 * turn this operation's progress into a share of a weight the caller gives. Subclasses extend
 * equals and hashCode by chaining to these.
 */
package com.ralravia.automate.utils.models.internal.purview.operations;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.ralravia.automate.utils.models.internal.purview.EDiscoveryObject;
import com.ralravia.automate.utils.models.internal.purview.ResultInfo;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Objects;

/**
 * An object representing a asynchronous case operation.
 */
public class CaseOperation extends EDiscoveryObject {

	@Schema(description = "Case Operation Action")
	private CaseAction action;

	@Schema(description = "Case Operation Status")
	private CaseOperationStatus status;

	@Schema(description = "Completed Date (Epoch)", example = "1641034800000")
	private Long completedDate;

	@Schema(description = "Case Operation Percent Progress", example = "59")
	private Integer percentProgress;

	@Schema(description = "Case Operation Result Info")
	private ResultInfo resultInfo;

	/**
	 * The running state, currently notStarted or running.
	 */
	@JsonIgnore
	public boolean isRunning() {
		switch (status) {
			case NOT_STARTED:
			case RUNNING:
				return true;
			default:
				return false;
		}
	}

	/**
	 * The failed state, currently failed or submissionFailed.
	 */
	@JsonIgnore
	public boolean isErrored() {
		switch (status) {
			case FAILED:
			case SUBMISSION_FAILED:
				return true;
			default:
				return false;
		}
	}

	/**
	 * The warning state, currently Partially Succeeded.
	 */
	@JsonIgnore
	public boolean hasWarning() {
		switch (status) {
			case PARTIALLY_SUCCEEDED:
				return true;
			default:
				return false;
		}
	}

	/**
	 * The finished state, currently succeeded or partiallySucceeded.
	 */
	@JsonIgnore
	public boolean isFinished() {
		switch (status) {
			case PARTIALLY_SUCCEEDED:
			case SUCCEEDED:
				return true;
			default:
				return false;
		}
	}

	/**
	 * Scales progress to a stage weight. A finished operation earns the full weight; otherwise the
	 * percent is applied and truncated toward zero. For example, 59 percent of weight 40 is 23.6,
	 * returned as 23. With no percent it returns 0.
	 */
	@JsonIgnore
	public int getStageWeightedProgress(int stageWeight) {
		// Checked first so that a succeeded or partially succeeded operation counts as complete
		// even when its stored percent is below 100.
		if (isFinished()) {
			return stageWeight;
		}

		Integer percentProgress = getPercentProgress();
		if (percentProgress != null) {
			return (int) ((percentProgress / 100.0) * stageWeight);
		}

		return 0;
	}

	@Override
	public boolean equals(Object o) {
		if (o == this)
			return true;
		if (!(o instanceof CaseOperation))
			return false;
		CaseOperation other = (CaseOperation) o;
		return super.equals(other) &&
				Objects.equals(action, other.action) &&
				Objects.equals(status, other.status) &&
				Objects.equals(completedDate, other.completedDate) &&
				Objects.equals(percentProgress, other.percentProgress) &&
				Objects.equals(resultInfo, other.resultInfo);
	}

	@Override
	public int hashCode() {
		// Folds the parent's hash in, so objects that are equal under the chained equals also
		// share a hash.
		return Objects.hash(super.hashCode(), action, status, completedDate, percentProgress, resultInfo);
	}

	public CaseAction getAction() {
		return action;
	}

	public void setAction(CaseAction action) {
		this.action = action;
	}

	public CaseOperationStatus getStatus() {
		return status;
	}

	public void setStatus(CaseOperationStatus status) {
		this.status = status;
	}

	public Long getCompletedDate() {
		return completedDate;
	}

	public void setCompletedDate(Long completedDate) {
		this.completedDate = completedDate;
	}

	/**
	 * Alternate setter taking a date-time string. The inherited parseDateTime converts it into the
	 * same epoch value that getCompletedDate returns.
	 */
	public void setCompletedDatetime(String completedDateTime) {
		this.completedDate = parseDateTime(completedDateTime);
	}

	public Integer getPercentProgress() {
		return percentProgress;
	}

	public void setPercentProgress(Integer percentProgress) {
		this.percentProgress = percentProgress;
	}

	public ResultInfo getResultInfo() {
		return resultInfo;
	}

	public void setResultInfo(ResultInfo resultInfo) {
		this.resultInfo = resultInfo;
	}
}
