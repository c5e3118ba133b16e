package com.ralravia.automate.utils.utilization;

import java.io.Serializable;

/**
 * Workflow that a job ran, from a library. Identity is workflowId alone.
 */
public class Workflow implements Serializable {

	private String workflowId;
	private String libraryId;
	@Sensitive
	private String workflowName;

	public String getWorkflowId() {
		return workflowId;
	}

	public void setWorkflowId(String workflowId) {
		this.workflowId = workflowId;
	}

	public String getLibraryId() {
		return libraryId;
	}

	public void setLibraryId(String libraryId) {
		this.libraryId = libraryId;
	}

	public String getWorkflowName() {
		return workflowName;
	}

	public void setWorkflowName(String workflowName) {
		this.workflowName = workflowName;
	}

	@Override
	public int hashCode() {
		return workflowId.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		return workflowId.equals(((Workflow) obj).workflowId);
	}
}
