package com.ralravia.automate.workflow.core.execution.workflow;

import java.util.EventObject;

/**
 * Source must be non-null, as EventObject rejects a null source.
 */
public class WorkflowExecutionEvent extends EventObject {

    /**
     * Creates a workflow execution event.
     *
     * @param source Object that is the source of the event.
     */
    public WorkflowExecutionEvent(Object source) {
        super(source);
    }
}
