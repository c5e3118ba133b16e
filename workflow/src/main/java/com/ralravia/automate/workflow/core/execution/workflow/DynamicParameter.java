/*
 * Base class for parameters whose value is computed only when it is requested. The constructor
 * sets just the inherited name and description, and every concrete subclass must supply
 * getProtectedValue.
 */
package com.ralravia.automate.workflow.core.execution.workflow;

import com.ralravia.automate.utils.exceptions.ParameterException;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.workflow.Parameter;

public abstract class DynamicParameter extends Parameter {
    private static final transient LoggerWrapper LOGGER = LogManagerUtils.getLogger(DynamicParameter.class);

    public DynamicParameter(String name, String description) {
        this.name = name;
        this.description = description;
    }

    @Override
    public abstract String getProtectedValue() throws ParameterException;
}
