package com.ralravia.automate.utils.utilization;

import java.io.Serializable;

/**
 * One parameter of a job. Identity is the parameter name together with the job id.
 */
public class Parameter implements Serializable {

	private String parameterName;
	private String jobId;
	private String parameterValue;

	public String getParameterName() {
		return parameterName;
	}

	public void setParameterName(String parameterName) {
		this.parameterName = parameterName;
	}

	public String getJobId() {
		return jobId;
	}

	public void setJobId(String jobId) {
		this.jobId = jobId;
	}

	public String getParameterValue() {
		return parameterValue;
	}

	public void setParameterValue(String parameterValue) {
		this.parameterValue = parameterValue;
	}

	@Override
	public int hashCode() {
		return (parameterName.hashCode() * 7) + jobId.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		return parameterName.equals(((Parameter) obj).parameterName) && jobId.equals(((Parameter) obj).jobId);
	}
}
