package com.ralravia.automate.workflow.core.utils.discover.responses;

import java.util.List;

/**
 * Reads data.organizations as a list of organizations.
 */
public class OrgResponse {

	private Data data;

	public class Data {
		/**
		 * No setter: the list is filled only by deserializing a response.
		 */
		private List<Org> organizations;

		public List<Org> getOrganizations() {
			return organizations;
		}
	}

	public Data getData() {
		return data;
	}
}
