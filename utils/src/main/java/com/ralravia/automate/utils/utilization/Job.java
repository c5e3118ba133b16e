/*
 * Holds one job's record: ids for the job and for the matter, resource pool, execution profile,
 * engine and workflow it relates to, plus its state, progress, error and warning flags, users,
 * priority, parameters, and its submission, start and end times as epoch milliseconds. The date
 * getters build text timestamps from those epochs on each call, and the date setters discard their
 * input, so only the epoch setters change the times. getParameters turns the parameter map into a
 * list of Parameter objects that carry the job id. Equality and hash code rest on the job id
 * alone, so the id must be set before a job is compared or put in a hash-based collection.
 */
package com.ralravia.automate.utils.utilization;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.ralravia.automate.utils.workflow.ExecutionState;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTimeZone;

public class Job  implements Serializable {

	private String jobId;
	/**
	 * Milliseconds since 1970 UTC, the form Joda's DateTime constructor reads; a null epoch makes
	 * the matching date getter return null.
	 */
	private Long jobSubmissionEpoch;
	private Long jobStartEpoch;
	private Long jobEndEpoch;
	private ExecutionState jobExecutionState;
	/**
	 * Primitive, so a job whose progress was never set reads as 0.0.
	 */
	private double jobPercentageComplete;
	@Sensitive
	private String jobName;
	/**
	 * Boxed flags, so null (not set) stays distinct from false.
	 */
	private Boolean jobHasErrors;
	private Boolean jobHasSoftErrors;
	private Boolean jobHasWarnings;
	@Sensitive
	private String jobSubmittedByUserId;
	private String matterId;
	private String resourcePoolId;
	private String executionProfileId;
	private String engineId;
	private String workflowId;
	private Priority jobPriority;
	@Sensitive
	private String jobModifiedByUserId;
	@Sensitive
	private Map<String,String> jobParameters;
	private boolean excludeMetrics;

	public String getJobId() {
		return jobId;
	}

	public void setJobId(String jobId) {
		this.jobId = jobId;
	}

	public String getJobName() {
		return jobName;
	}

	public void setJobName(String jobName) {
		this.jobName = jobName;
	}

	public Long getJobSubmissionEpoch() {
		return jobSubmissionEpoch;
	}

	public void setJobSubmissionEpoch(Long jobSubmissionEpoch) {
		this.jobSubmissionEpoch = jobSubmissionEpoch;
	}

	public Long getJobStartEpoch() {
		return jobStartEpoch;
	}

	public void setJobStartEpoch(Long jobStartEpoch) {
		this.jobStartEpoch = jobStartEpoch;
	}

	public Long getJobEndEpoch() {
		return jobEndEpoch;
	}

	public void setJobEndEpoch(Long jobEndEpoch) {
		this.jobEndEpoch = jobEndEpoch;
	}

	public ExecutionState getJobExecutionState() {
		return jobExecutionState;
	}

	public void setJobExecutionState(ExecutionState jobExecutionState) {
		this.jobExecutionState = jobExecutionState;
	}

	public double getJobPercentageComplete() {
		return jobPercentageComplete;
	}

	/**
	 * Only NaN is replaced; infinities and values outside 0 to 100 are stored unchanged.
	 */
	public void setJobPercentageComplete(double jobPercentageComplete) {
		//Set it to 0.0 if jobPercentageComplete is NaN.
		if (Double.isNaN(jobPercentageComplete)) {
			this.jobPercentageComplete = 0.0;
		} else {
			this.jobPercentageComplete = jobPercentageComplete;
		}

	}

	public Boolean getJobHasErrors() {
		return jobHasErrors;
	}

	public void setJobHasErrors(Boolean jobHasErrors) {
		this.jobHasErrors = jobHasErrors;
	}

	public Boolean getJobHasSoftErrors() {
		return jobHasSoftErrors;
	}

	public void setJobHasSoftErrors(Boolean jobHasSoftErrors) {
		this.jobHasSoftErrors = jobHasSoftErrors;
	}

	public Boolean getJobHasWarnings() {
		return jobHasWarnings;
	}

	public void setJobHasWarnings(Boolean jobHasWarnings) {
		this.jobHasWarnings = jobHasWarnings;
	}

	public String getJobSubmittedByUserId() {
		return jobSubmittedByUserId;
	}

	public void setJobSubmittedByUserId(String jobSubmittedByUserId) {
		this.jobSubmittedByUserId = jobSubmittedByUserId;
	}

	/**
	 * @return the job id, used as the activity key
	 */
	public String getActivityKey() {
		return jobId;
	}
	public String getResourcePoolId() {
		return resourcePoolId;
	}
	public void setResourcePoolId(String resourcePoolId) {
		this.resourcePoolId = resourcePoolId;
	}
	public String getEngineId() {
		return engineId;
	}
	public void setEngineId(String engineId) {
		this.engineId = engineId;
	}
	public String getWorkflowId() {
		return workflowId;
	}
	public void setWorkflowId(String workflowId) {
		this.workflowId = workflowId;
	}
	public String getExecutionProfileId() {
		return executionProfileId;
	}
	public void setExecutionProfileId(String executionProfileId) {
		this.executionProfileId = executionProfileId;
	}
	public String getJobModifiedByUserId() {
		return jobModifiedByUserId;
	}
	public void setJobModifiedByUserId(String jobModifiedByUserId) {
		this.jobModifiedByUserId = jobModifiedByUserId;
	}
	public Map<String,String> getJobParameters() {
		return jobParameters;
	}
	public void setJobParameters(Map<String,String> jobParameters) {
		this.jobParameters = jobParameters;
	}

	@JsonIgnore
	public List<Parameter> getParameters() {
		List<Parameter> parameters = new ArrayList<Parameter>();
		if (jobParameters != null) {
			for (Map.Entry<String, String> entry : jobParameters.entrySet()) {
				Parameter parameter = new Parameter();
				parameter.setJobId(jobId);
				parameter.setParameterName(entry.getKey());
				parameter.setParameterValue(entry.getValue());
				parameters.add(parameter);
			}
		}
		return parameters;
	}

	public Priority getJobPriority() {
		return jobPriority;
	}

	public void setJobPriority(Priority jobPriority) {
		this.jobPriority = jobPriority;
	}
	public String getJobSubmissionDate() {
		if (jobSubmissionEpoch == null) {
			return null;
		} else {
			// Renders ISO-8601 text in the JVM default time zone. For example, epoch 0 with a UTC
			// default gives 1970-01-01T00:00:00.000Z. The same epoch yields different text if the
			// default zone differs.
			return new org.joda.time.DateTime(jobSubmissionEpoch).withZone(DateTimeZone.getDefault()).toString();
		}
	}

	public void setJobSubmissionDate(String date) {
		// Derived from the epoch value; input is ignored.
	}
	public String getJobStartDate() {
		if (jobStartEpoch == null) {
			return null;
		} else {
			return new org.joda.time.DateTime(jobStartEpoch).withZone(DateTimeZone.getDefault()).toString();
		}
	}

	public void setJobStartDate(String date) {
		// Derived from the epoch value; input is ignored.
	}

	public String getJobEndDate() {
		if (jobEndEpoch == null) {
			return null;
		} else {
			return new org.joda.time.DateTime(jobEndEpoch).withZone(DateTimeZone.getDefault()).toString();
		}
	}

	public void setJobEnd(String date) {
		// Derived from the epoch value; input is ignored.
	}

	public void setJobEndDate(String date) {
		// Derived from the epoch value; input is ignored.
	}

	public boolean isExcludeMetrics() {
		return excludeMetrics;
	}

	public void setExcludeMetrics(boolean excludeMetrics) {
		this.excludeMetrics = excludeMetrics;
	}

	public String getMatterId() {
		return matterId;
	}

	public void setMatterId(String matterId) {
		this.matterId = matterId;
	}

	@Override
	public int hashCode() {
		// Uses only jobId, in line with equals; a null jobId throws NullPointerException here.
		return this.jobId.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Requires an exact class match, so a subclass instance is never equal to a Job, even with
		// the same id.
		if (getClass() != obj.getClass())
			return false;
		return jobId.equals(((Job) obj).jobId);
	}
}
