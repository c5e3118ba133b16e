package com.ralravia.automate.workflow.core.utils.discover.responses;

import java.util.List;

/**
 * Reads data.cases[].binders.
 */
public class BinderResponse {

	/**
	 * No setters: data and the nested lists are filled only by deserializing a response.
	 */
	private Data data;

	public class Data {
		private List<CaseResult> cases;

		public List<CaseResult> getCases() {
			return cases;
		}
	}

	public class CaseResult {
		private List<DiscoverObject> binders;

		public List<DiscoverObject> getBinders() {
			return binders;
		}
	}

	public Data getData() {
		return data;
	}
}
