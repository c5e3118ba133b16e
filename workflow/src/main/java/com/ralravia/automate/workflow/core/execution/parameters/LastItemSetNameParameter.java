/*
 * Supplies the name of the item set that owns the newest batch found by the base class, so it
 * fails the same way when no case is open or no batch exists.
 */
package com.ralravia.automate.workflow.core.execution.parameters;

import com.ralravia.automate.utils.exceptions.ParameterException;
import com.ralravia.automate.workflow.core.nuix.ExecutionContext;

public class LastItemSetNameParameter extends LastItemSetParameter {

    public LastItemSetNameParameter(String name, String description, ExecutionContext executionContext) {
        super(name, description, executionContext);
    }

    @Override
    public String getProtectedValue() throws ParameterException {
        return getLastItemSetBatch().getItemSet().getName();
    }
}
