/*
 * Response envelope whose data object holds an ImportJob under createImportJob.
 * ImportJobCreateResponse wraps the same ImportJob type under the member importJobCreate.
 */
package com.ralravia.automate.workflow.core.utils.discover.responses;

public class CreateImportJobResponse {

	private Data data;
	
	public class Data {
		private ImportJob createImportJob;

		public ImportJob getCreateImportJob() {
			return createImportJob;
		}

		public void setCreateImportJob(ImportJob createImportJob) {
			this.createImportJob = createImportJob;
		}	
	}

	public Data getData() {
		return data;
	}

	public void setData(Data cases) {
		this.data = cases;
	}
	
}
