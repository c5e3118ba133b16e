package com.ralravia.automate.workflow.core.utils.discover.responses;

/**
 * errorCount is 0 when absent.
 */
public class UserGroupAssign {
	private int errorCount;

	public int getErrorCount() {
		return errorCount;
	}

	public void setErrorCount(int errorCount) {
		this.errorCount = errorCount;
	}
}
