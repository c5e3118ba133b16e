/*
 * Response envelope whose data object holds the CaseClone result under caseClone. Both the data
 * object and its member stay null until set.
 */
package com.ralravia.automate.workflow.core.utils.discover.responses;

public class CaseCloneResponse {

	private Data data;
	
	public class Data {
		private CaseClone caseClone;

		public CaseClone getCaseClone() {
			return caseClone;
		}

		public void setCaseClone(CaseClone caseClone) {
			this.caseClone = caseClone;
		}	
	}

	public Data getData() {
		return data;
	}

	public void setData(Data data) {
		this.data = data;
	}
	
}
