/*
 * Supplies the name of the production set chosen by getLastProductionSet: the newest set, or the
 * named override when creation times tie. It fails in the same cases as the base class.
 */
package com.ralravia.automate.workflow.core.execution.parameters;

import com.ralravia.automate.utils.exceptions.ParameterException;
import com.ralravia.automate.workflow.core.nuix.ExecutionContext;

public class LastProductionSetNameParameter extends LastProductionSetParameter {

    public LastProductionSetNameParameter(String name, String description, ExecutionContext executionContext) {
        super(name, description, executionContext);
    }

    @Override
    public String getProtectedValue() throws ParameterException {
        return getLastProductionSet().getName();
    }
}
