/*
 * Response envelope whose data object holds an ImportJobSubmit under submitImportJob. It mirrors
 * ImportJobSubmitResponse except for that member name. Read the id through
 * getData().getSubmitImportJob().getRpfJobId().
 */
package com.ralravia.automate.workflow.core.utils.discover.responses;

public class SubmitImportJobResponse {

	private Data data;
	
	public class Data {
		private ImportJobSubmit submitImportJob;

		public ImportJobSubmit getSubmitImportJob() {
			return submitImportJob;
		}

		public void setSubmitImportJob(ImportJobSubmit submitImportJob) {
			this.submitImportJob = submitImportJob;
		}
	}

	public Data getData() {
		return data;
	}

	public void setData(Data data) {
		this.data = data;
	}

}
