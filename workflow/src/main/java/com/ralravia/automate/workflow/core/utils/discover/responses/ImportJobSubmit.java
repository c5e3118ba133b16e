/*
 * Holds one int job id, which stays 0 unless set.
 */
package com.ralravia.automate.workflow.core.utils.discover.responses;

public class ImportJobSubmit {
	private int rpfJobId;

	public int getRpfJobId() {
		return rpfJobId;
	}

	public void setRpfJobId(int rpfJobId) {
		this.rpfJobId = rpfJobId;
	}
}
