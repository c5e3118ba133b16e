package com.ralravia.automate.workflow.core.utils.discover.responses;

/**
 * Reads data.searchRun, the search run a searchRun mutation started.
 */
public class SearchRunResponse {

	private Data data;

	public class Data {
		private SearchRun searchRun;

		public SearchRun getSearchRun() {
			return searchRun;
		}
	}

	public class SearchRun {
		/**
		 * Only the new run's id is read from the mutation's reply.
		 */
		private int id;

		public int getId() {
			return id;
		}
	}

	public Data getData() {
		return data;
	}
}
