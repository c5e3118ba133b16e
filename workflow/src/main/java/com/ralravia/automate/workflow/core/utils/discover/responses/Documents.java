/*
 * Holds one document count as an int, which stays 0 unless set.
 */
package com.ralravia.automate.workflow.core.utils.discover.responses;

public class Documents {
	
	private int documentCount;

	public int getDocumentCount() {
		return documentCount;
	}

	public void setDocumentCount(int documentCount) {
		this.documentCount = documentCount;
	}
	
}
