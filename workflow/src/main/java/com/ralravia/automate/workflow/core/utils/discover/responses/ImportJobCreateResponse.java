/*
 * Response envelope whose data object holds an ImportJob under importJobCreate. It has the same
 * shape as CreateImportJobResponse apart from that member name.
 */
package com.ralravia.automate.workflow.core.utils.discover.responses;

public class ImportJobCreateResponse {

	private Data data;
	
	public class Data {
		private ImportJob importJobCreate;

		public ImportJob getImportJobCreate() {
			return importJobCreate;
		}

		public void setImportJobCreate(ImportJob importJobCreate) {
			this.importJobCreate = importJobCreate;
		}	
	}

	public Data getData() {
		return data;
	}

	public void setData(Data cases) {
		this.data = cases;
	}
	
}
