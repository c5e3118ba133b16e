/*
 * Unchecked exception with a message; the no-argument form defaults it to "Stop Requested".
 */
package com.ralravia.automate.workflow.core.execution.exceptions;

public class WorkflowExecutionStopRequested extends RuntimeException {
  public WorkflowExecutionStopRequested(String message) {
    super(message);
  }

  public WorkflowExecutionStopRequested() {
    super("Stop Requested");
  }
}
