/*
 * Callbacks for following a workflow run. Workflow-level events report initialisation, state
 * changes, progress, prerequisite errors and log lines. Operation-level events fire around an
 * operation's start, skip, finish, error and warning. The two prompt callbacks may throw
 * UserCancelledException, which lets the user's cancellation of a configuration or use-case prompt
 * end the run.
 */
package com.ralravia.automate.workflow.core.execution.workflow;

import com.ralravia.automate.utils.workflow.ExecutionState;
import com.ralravia.automate.utils.workflow.LogLevel;
import com.ralravia.automate.workflow.core.execution.operations.Operation;
import com.ralravia.automate.workflow.core.nuix.ExecutionContext;

public interface WorkflowExecutionListener {
    void beforeWorkflowExecutionInitialized(WorkflowExecutionEvent evt);
    void workflowExecutionInitialized(WorkflowExecutionEvent evt);
    void workflowExecutionStateChanged(WorkflowExecutionEvent evt, ExecutionState executionState);
    void workflowExecutionProgress(WorkflowExecutionEvent evt, int progressValue);
    /**
     * The start time and deadline arrive as preformatted strings, together with the exception that
     * triggered the error.
     */
    void workflowExecutionPrerequisiteError(WorkflowExecutionEvent evt, String message, String startClientTimeValue, String deadlineValue, Exception e);
    void workflowExecutionLog(WorkflowExecutionEvent evt, String msg, LogLevel logLevel);

    void beforeOperationStart(WorkflowExecutionEvent evt, Operation operation);
    void afterOperationSkipped(WorkflowExecutionEvent evt, final Operation operation);
    /**
     * The success flag separates a clean finish from a failed one for the same callback.
     */
    void afterOperationFinish(WorkflowExecutionEvent evt, final Operation operation, final boolean success);
    void afterOperationError(WorkflowExecutionEvent evt, final Operation operation);
    void onOperationWarning(WorkflowExecutionEvent evt, final Operation operation, final String warningMsg);
    void onConfigurationPrompt(WorkflowExecutionEvent evt, final Operation operation) throws UserCancelledException;
    void onUseCasePrompt(WorkflowExecutionEvent evt, ExecutionContext ctx, Operation operation) throws UserCancelledException;
}
