/*
 * Listener contract: receives operation log messages with a level, plus an execution-finished
 * signal.
 */
package com.ralravia.automate.workflow.core.execution.operations;

import com.ralravia.automate.utils.workflow.LogLevel;

public interface OperationListener {
	void operationExecutionLogging(OperationEvent operationEvent, String logMessage, LogLevel logLevel);
	void executionFinished();
}
