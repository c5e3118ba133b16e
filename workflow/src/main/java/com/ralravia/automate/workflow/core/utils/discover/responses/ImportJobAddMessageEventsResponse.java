/*
 * Response envelope whose data holds a MessageEvents object under importJobAddMessageEvents. Reach
 * its count through getData().getImportJobAddMessageEvents().getMessageEventCount(), checking each
 * step for null.
 */
package com.ralravia.automate.workflow.core.utils.discover.responses;

public class ImportJobAddMessageEventsResponse {

	private Data data;
	
	public class Data {
		private MessageEvents importJobAddMessageEvents;

		public MessageEvents getImportJobAddMessageEvents() {
			return importJobAddMessageEvents;
		}

		public void setImportJobAddMessageEvents(MessageEvents importJobAddMessageEvents) {
			this.importJobAddMessageEvents = importJobAddMessageEvents;
		}
	}

	public Data getData() {
		return data;
	}

	public void setData(Data data) {
		this.data = data;
	}

}
