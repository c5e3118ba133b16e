package com.ralravia.automate.workflow.core.utils.discover.responses;

import java.util.List;

/**
 * Reads data.cases as a list of cases.
 */
public class CaseResponse {

	private Data data;

	public class Data {
		/**
		 * Each entry holds only id, name and active, the fields Case reads.
		 */
		private List<Case> cases;

		public List<Case> getCases() {
			return cases;
		}
	}

	public Data getData() {
		return data;
	}
}
