/*
 * Pairs an execution ID with a list of LogEventModel entries. The setter keeps the given list
 * itself and the getter returns that same list, so any change made through either one is seen by
 * both sides.
 */
package com.ralravia.automate.utils.models.api.engine;

import com.ralravia.automate.utils.models.internal.logging.LogEventModel;

import java.util.List;

public class EnginePingModel {
	/**
	 * Execution ID for process reference.
	 */
	private String executionId;
	
	/**
	 * Log events reported by the engine.
	 */
	private List<LogEventModel> logEvents;

	public String getExecutionId() {
		return executionId;
	}

	public void setExecutionId(String executionId) {
		this.executionId = executionId;
	}

	public List<LogEventModel> getLogEvents() {
		return logEvents;
	}

	public void setLogEvents(List<LogEventModel> logEvents) {
		this.logEvents = logEvents;
	}
}
