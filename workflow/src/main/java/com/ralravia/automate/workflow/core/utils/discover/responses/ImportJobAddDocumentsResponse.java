/*
 * Response envelope whose data holds a Documents object under importJobAddDocuments. Reach its
 * count through getData().getImportJobAddDocuments().getDocumentCount(), checking each step for
 * null.
 */
package com.ralravia.automate.workflow.core.utils.discover.responses;

public class ImportJobAddDocumentsResponse {

	private Data data;
	
	public class Data {
		private Documents importJobAddDocuments;

		public Documents getImportJobAddDocuments() {
			return importJobAddDocuments;
		}

		public void setImportJobAddDocuments(Documents importJobAddDocuments) {
			this.importJobAddDocuments = importJobAddDocuments;
		}
	}

	public Data getData() {
		return data;
	}

	public void setData(Data data) {
		this.data = data;
	}

}
