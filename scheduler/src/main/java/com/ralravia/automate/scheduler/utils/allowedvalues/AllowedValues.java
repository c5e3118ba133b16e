/*
 * Base for the per-type resolvers, each of which lists the candidate values for one parameter and
 * filters them against a restriction list. Subclasses supply both the plain-value listing and the
 * permission-filtered item listing. matchesAllowedValues uses the parameter's match mode to decide
 * whether a candidate with a system value and a display value passes.
 */
package com.ralravia.automate.scheduler.utils.allowedvalues;

import com.ralravia.automate.scheduler.SchedulerApplication;
import com.ralravia.automate.utils.api.internal.permission.Permission;
import com.ralravia.automate.utils.general.InternationalizationUtils;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.models.api.job.AllowedValueItem;
import com.ralravia.automate.utils.models.api.job.Parameter;
import com.ralravia.automate.utils.workflow.ParameterValueMatchBy;

import java.util.List;

/**
 * Abstract class for the different types of allowed values objects (where to get back allowed values for target objects)
 */
public abstract class AllowedValues {
    protected static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(AllowedValues.class);
    protected InternationalizationUtils iu = InternationalizationUtils.getInstance("SchedulerText");
    protected SchedulerApplication schedulerApplication;
    protected Parameter parameter;

    public AllowedValues(SchedulerApplication schedulerApplication, Parameter parameter) {
        this.schedulerApplication = schedulerApplication;
        this.parameter = parameter;
    }

    /**
     * A null list means no restriction, so every candidate is accepted. With no match mode set, a
     * candidate passes if either of its values is listed. Example: with list ["Alpha"], system
     * "id-1" and display "Alpha", SYSTEM_VALUE rejects the candidate while USER_PRINTABLE_VALUE
     * and the default accept it.
     */
    protected boolean matchesAllowedValues(List<String> parameterAllowedValues, String systemValue, String displayValue) {
        if (parameterAllowedValues == null) {
            return true;
        }
        ParameterValueMatchBy allowedValuesMatchBy = parameter.getAllowedValuesMatchBy();
        if (allowedValuesMatchBy == null) {
            allowedValuesMatchBy = ParameterValueMatchBy.SYSTEM_OR_USER_PRINTABLE_VALUE;
        }
        switch (allowedValuesMatchBy) {
            case SYSTEM_VALUE:
                return parameterAllowedValues.contains(systemValue);
            case USER_PRINTABLE_VALUE:
                return parameterAllowedValues.contains(displayValue);
            default:
                return parameterAllowedValues.contains(systemValue) || parameterAllowedValues.contains(displayValue);
        }
    }

    protected abstract List<String> getAllowedSessionParameterValues();

    protected abstract List<AllowedValueItem> getAllowedSessionParameterValueItems(Permission allowedValuesScopePermission);

}
