package com.ralravia.automate.workflow.core.utils.discover.responses;

import java.util.List;

/**
 * Reads data.cases[].savedSearches.
 */
public class SavedSearchResponse {

	private Data data;

	public class Data {
		private List<CaseResult> cases;

		public List<CaseResult> getCases() {
			return cases;
		}
	}

	public class CaseResult {
		/**
		 * Saved searches are read as DiscoverObject, giving only id and name for each.
		 */
		private List<DiscoverObject> savedSearches;

		public List<DiscoverObject> getSavedSearches() {
			return savedSearches;
		}
	}

	public Data getData() {
		return data;
	}
}
