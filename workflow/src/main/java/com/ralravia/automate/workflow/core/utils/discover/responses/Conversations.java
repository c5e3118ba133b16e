/*
 * Holds a single conversation count as an int, which stays 0 when never set.
 */
package com.ralravia.automate.workflow.core.utils.discover.responses;

public class Conversations {
	
	private int conversationCount;

	public int getConversationCount() {
		return conversationCount;
	}

	public void setConversationCount(int conversationCount) {
		this.conversationCount = conversationCount;
	}	
	
}
