package com.ralravia.automate.workflow.core.utils.discover.responses;

/**
 * Reads data.me, the user the API token belongs to.
 */
public class MeResponse {

	private Data data;

	public class Data {
		private Me me;

		public Me getMe() {
			return me;
		}
	}

	public class Me {
		/**
		 * Only the id of the token's user is read.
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
