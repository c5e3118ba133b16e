/*
 * Unchecked exception that only carries a caller-supplied message.
 */
package com.ralravia.automate.workflow.core.execution.exceptions;

public class WorkflowExecutionAbortRequested extends RuntimeException {
  public WorkflowExecutionAbortRequested(String message) {
    super(message);
  }
}
