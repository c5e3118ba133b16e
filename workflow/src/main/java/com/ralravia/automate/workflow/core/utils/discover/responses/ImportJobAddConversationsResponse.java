/*
 * Response envelope for importJobAddConversations, whose data holds a Conversations object with
 * only an int count. Read it as getData().getImportJobAddConversations().getConversationCount(),
 * checking each step for null.
 */
package com.ralravia.automate.workflow.core.utils.discover.responses;

public class ImportJobAddConversationsResponse {

	private Data data;
	
	public class Data {
		private Conversations importJobAddConversations;

		public Conversations getImportJobAddConversations() {
			return importJobAddConversations;
		}

		public void setImportJobAddConversations(Conversations importJobAddConversations) {
			this.importJobAddConversations = importJobAddConversations;
		}
	}

	public Data getData() {
		return data;
	}

	public void setData(Data data) {
		this.data = data;
	}

}
