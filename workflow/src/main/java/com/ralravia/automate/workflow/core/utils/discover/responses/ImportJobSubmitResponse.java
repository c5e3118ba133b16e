/*
 * Response envelope whose data object holds an ImportJobSubmit under importJobSubmit.
 * SubmitImportJobResponse wraps the same type under the member submitImportJob.
 */
package com.ralravia.automate.workflow.core.utils.discover.responses;

public class ImportJobSubmitResponse {
	private Data data;
	
	public class Data {
		private ImportJobSubmit importJobSubmit;

		public ImportJobSubmit getImportJobSubmit() {
			return importJobSubmit;
		}

		public void setImportJobSubmit(ImportJobSubmit importJobSubmit) {
			this.importJobSubmit = importJobSubmit;
		}
	}

	public Data getData() {
		return data;
	}

	public void setData(Data data) {
		this.data = data;
	}
}
