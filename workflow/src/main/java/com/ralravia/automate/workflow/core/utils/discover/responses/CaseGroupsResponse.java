/*
 * Response envelope whose data object holds a list of CaseGroups under the member cases. Each
 * level stays null until set, so callers check before reading.
 */
package com.ralravia.automate.workflow.core.utils.discover.responses;

import java.util.List;

public class CaseGroupsResponse {

	private Data data;
	
	public class Data {
		private List<CaseGroups> cases;

		public List<CaseGroups> getCases() {
			return cases;
		}

		public void setCases(List<CaseGroups> cases) {
			this.cases = cases;
		}	
	}

	public Data getData() {
		return data;
	}

	public void setData(Data cases) {
		this.data = cases;
	}
	
}
