/*
 * Holds one message event count as an int, which stays 0 unless set.
 */
package com.ralravia.automate.workflow.core.utils.discover.responses;

public class MessageEvents {

	private int messageEventCount;

	public int getMessageEventCount() {
		return messageEventCount;
	}

	public void setMessageEventCount(int messageEventCount) {
		this.messageEventCount = messageEventCount;
	}
	
}
