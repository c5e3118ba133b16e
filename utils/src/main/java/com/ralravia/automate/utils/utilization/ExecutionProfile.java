package com.ralravia.automate.utils.utilization;

import java.io.Serializable;

/**
 * Execution profile a job ran with. Identity is executionProfileId alone.
 */
public class ExecutionProfile implements Serializable {

	private String executionProfileId;
	@Sensitive
	private String executionProfileName;

	public String getExecutionProfileId() {
		return executionProfileId;
	}

	public void setExecutionProfileId(String executionProfileId) {
		this.executionProfileId = executionProfileId;
	}

	public String getExecutionProfileName() {
		return executionProfileName;
	}

	public void setExecutionProfileName(String executionProfileName) {
		this.executionProfileName = executionProfileName;
	}

	@Override
	public int hashCode() {
		// Throws NullPointerException when executionProfileId is null.
		return executionProfileId.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		// Only the id is compared. Two profiles with the same id and different names are equal.
		return executionProfileId.equals(((ExecutionProfile) obj).executionProfileId);
	}
}
