/*
 * Carries the identifiers and status of one job as a plain bean; timestamps come from
 * VeritoneObject, and the fields here are stored and returned unchanged.
 */
package com.ralravia.automate.utils.models.internal.veritone;

/**
 * <p>
 * This class represents a Veritone Job
 * </p>
 */
public class JobDetail extends VeritoneObject{
	
	/**
	 * Two sets of identifiers are kept side by side, the internal ones and the core ones, as
	 * separate strings; no method here relates or checks them.
	 */
	private String internalJobID;
	private String internalOrganizationID;
	private String internalScheduledJobId;
	private String coreID;
	private String coreJobID;
	private String coreSourceId;
	/**
	 * Null until setJobStatus is called, so callers reading the status must handle the unset case.
	 */
	private JobStatus jobStatus;
	
	
	
	
	public String getInternalJobID() {
		return internalJobID;
	}
	public String getInternalOrganizationID() {
		return internalOrganizationID;
	}
	public String getInternalScheduledJobId() {
		return internalScheduledJobId;
	}
	public String getCoreID() {
		return coreID;
	}
	public String getCoreJobID() {
		return coreJobID;
	}
	public String getCoreSourceId() {
		return coreSourceId;
	}
	public JobStatus getJobStatus() {
		return jobStatus;
	}
	public void setInternalJobID(String internalJobID) {
		this.internalJobID = internalJobID;
	}
	public void setInternalOrganizationID(String internalOrganizationID) {
		this.internalOrganizationID = internalOrganizationID;
	}
	public void setInternalScheduledJobId(String internalScheduledJobId) {
		this.internalScheduledJobId = internalScheduledJobId;
	}
	public void setCoreID(String coreID) {
		this.coreID = coreID;
	}
	public void setCoreJobID(String coreJobID) {
		this.coreJobID = coreJobID;
	}
	public void setCoreSourceId(String coreSourceId) {
		this.coreSourceId = coreSourceId;
	}
	public void setJobStatus(JobStatus jobStatus) {
		this.jobStatus = jobStatus;
	}
}
