package com.ralravia.automate.workflow.core.utils.discover.responses;

import java.util.List;

/**
 * Reads data.cases[].productions.
 */
public class ProductionResponse {

	private Data data;

	public class Data {
		private List<CaseResult> cases;

		public List<CaseResult> getCases() {
			return cases;
		}
	}

	public class CaseResult {
		/**
		 * Productions are read as DiscoverObject, so only their id and name are available.
		 */
		private List<DiscoverObject> productions;

		public List<DiscoverObject> getProductions() {
			return productions;
		}
	}

	public Data getData() {
		return data;
	}
}
