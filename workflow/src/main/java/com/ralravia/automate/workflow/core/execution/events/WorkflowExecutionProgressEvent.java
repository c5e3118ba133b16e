package com.ralravia.automate.workflow.core.execution.events;

import com.ralravia.automate.workflow.core.execution.operations.Operation;
import com.ralravia.automate.workflow.core.execution.script.ScriptWorkflowExecution;
import com.ralravia.automate.workflow.core.execution.workflow.WorkflowExecutionEvent;

/**
 * Used to pass workflow execution operation progress information to Workflow Execution script
 */
public class WorkflowExecutionProgressEvent extends WorkflowExecutionEvent {
    /**
     * May be null when triggerCallback could not resolve an operation.
     */
    private Operation currentOperation;
    private ScriptWorkflowExecution workflowExecution;

    public WorkflowExecutionProgressEvent(Object source, Operation currentOperation, ScriptWorkflowExecution workflowExecution) {
        super(source);
        this.currentOperation = currentOperation;
        this.workflowExecution = workflowExecution;
    }

    /**
     * Current operation
     *
     * @return - The current operation which triggered the callback
     */
    public com.ralravia.automate.workflow.core.execution.script.Operation getCurrentOperation() {
        // A new script wrapper is built on every call, so two calls do not return the same
        // instance.
        return new com.ralravia.automate.workflow.core.execution.script.Operation(this.currentOperation);
    }

    /**
     * The Workflow Execution
     *
     * @return - The Workflow execution
     */
    public ScriptWorkflowExecution getWorkflowExecution() {
        return this.workflowExecution;
    }
}
