package com.ralravia.automate.workflow.core.utils.discover.responses;

import java.util.List;

/**
 * Reads data.cases[].searchResults[]: the total count of a search run and one page of its
 * documents.
 */
public class DocumentSearchResultsResponse {

	private Data data;

	public class Data {
		private List<CaseResult> cases;

		public List<CaseResult> getCases() {
			return cases;
		}
	}

	public class CaseResult {
		private List<SearchResults> searchResults;

		public List<SearchResults> getSearchResults() {
			return searchResults;
		}
	}

	public class SearchResults {
		/**
		 * The total number of documents the run found; documents holds only one page, so count can
		 * exceed its size.
		 */
		private int count;
		private List<DiscoverDocument> documents;

		public int getCount() {
			return count;
		}

		public List<DiscoverDocument> getDocuments() {
			return documents;
		}
	}

	public Data getData() {
		return data;
	}
}
