package com.ralravia.automate.workflow.core.utils.discover.responses;

import java.util.List;

/**
 * Reads data.cases[].fields, the fields of a case entity.
 */
public class DiscoverFieldsResponse {

	private Data data;

	public class Data {
		private List<CaseResult> cases;

		public List<CaseResult> getCases() {
			return cases;
		}
	}

	public class CaseResult {
		private List<Field> fields;

		public List<Field> getFields() {
			return fields;
		}
	}

	public class Field {
		/**
		 * Only the name of each field is read, so it is all callers can get.
		 */
		private String name;

		public String getName() {
			return name;
		}
	}

	public Data getData() {
		return data;
	}
}
