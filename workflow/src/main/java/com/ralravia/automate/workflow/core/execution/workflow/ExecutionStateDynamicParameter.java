/*
 * Adds no behaviour to DynamicParameter. It passes the name and description up and stays abstract.
 */
package com.ralravia.automate.workflow.core.execution.workflow;

public abstract class ExecutionStateDynamicParameter extends DynamicParameter {
    public ExecutionStateDynamicParameter(String name, String description) {
        super(name, description);
    }
}
