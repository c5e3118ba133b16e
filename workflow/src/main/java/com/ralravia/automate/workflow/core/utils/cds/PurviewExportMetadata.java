/*
 * Holds the descriptive details and progress counters of one export job as a plain mutable bean.
 * Each field starts at null or zero, and each setter stores its argument unchanged, with no
 * validation and no derived values.
 */
package com.ralravia.automate.workflow.core.utils.cds;

public class PurviewExportMetadata {
	/**
	 * The job ID is a free-form string with no format checks.
	 */
	private String jobId;
	private String caseName;
	private String reviewSetName;
	private String exportName;
	private String query;
	/**
	 * Start and end times are kept as raw strings, and nothing here parses or orders them.
	 */
	private String startTime;
	private String endTime;
	private String submittedBySmtp;

	/**
	 * Totals and completed counts are independent fields, so nothing keeps completedItemCount at
	 * or below itemCount, or completedLocationCount at or below locationCount. A ratio computed
	 * from them has to guard against a zero total.
	 */
	private int itemCount;
	private int completedItemCount;
	private int locationCount;
	private int completedLocationCount;

	public String getExportName() {
		return exportName;
	}

	public void setExportName(String exportName) {
		this.exportName = exportName;
	}

	public String getCaseName() {
		return caseName;
	}

	public void setCaseName(String caseName) {
		this.caseName = caseName;
	}

	public int getCompletedItemCount() {
		return completedItemCount;
	}

	public void setCompletedItemCount(int completedItemCount) {
		this.completedItemCount = completedItemCount;
	}

	public int getCompletedLocationCount() {
		return completedLocationCount;
	}

	public void setCompletedLocationCount(int completedLocationCount) {
		this.completedLocationCount = completedLocationCount;
	}

	public String getEndTime() {
		return endTime;
	}

	public void setEndTime(String endTime) {
		this.endTime = endTime;
	}

	public int getItemCount() {
		return itemCount;
	}

	public void setItemCount(int itemCount) {
		this.itemCount = itemCount;
	}

	public String getJobId() {
		return jobId;
	}

	public void setJobId(String jobId) {
		this.jobId = jobId;
	}

	public int getLocationCount() {
		return locationCount;
	}

	public void setLocationCount(int locationCount) {
		this.locationCount = locationCount;
	}

	public String getQuery() {
		return query;
	}

	public void setQuery(String query) {
		this.query = query;
	}

	public String getReviewSetName() {
		return reviewSetName;
	}

	public void setReviewSetName(String reviewSetName) {
		this.reviewSetName = reviewSetName;
	}

	public String getStartTime() {
		return startTime;
	}

	public void setStartTime(String startTime) {
		this.startTime = startTime;
	}

	public String getSubmittedBySmtp() {
		return submittedBySmtp;
	}

	public void setSubmittedBySmtp(String submittedBySmtp) {
		this.submittedBySmtp = submittedBySmtp;
	}
}
