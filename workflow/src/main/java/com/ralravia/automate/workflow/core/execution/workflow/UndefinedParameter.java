/*
 * A parameter that has a name and a description but never a value. Asking for its value always
 * throws ParameterNotDefinedException, with a localised message built from the parameter name and
 * the stored exception message.
 */
package com.ralravia.automate.workflow.core.execution.workflow;

import com.ralravia.automate.utils.exceptions.ParameterException;
import com.ralravia.automate.utils.exceptions.ParameterNotDefinedException;
import com.ralravia.automate.utils.general.InternationalizationUtils;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.workflow.Parameter;

public class UndefinedParameter extends Parameter {

    private final static transient LoggerWrapper LOGGER = LogManagerUtils.getLogger(UndefinedParameter.class);

    private InternationalizationUtils iu;
    private String exceptionMessage;

    public UndefinedParameter(String name, String description, String exceptionMessage){
        // The "WorkflowText" message lookup is fetched at construction, so each instance holds its
        // own reference to it.
        iu = InternationalizationUtils.getInstance("WorkflowText");
        this.name = name;
        this.description = description;
        this.exceptionMessage = exceptionMessage;
    }

    @Override
    public String getProtectedValue() throws ParameterException {
        // The message key receives two arguments, first the parameter name and then the stored
        // exception message.
        throw new ParameterNotDefinedException(iu.getFormattedString("Parameters.Log.Exception", getName(), exceptionMessage));
    }
}
