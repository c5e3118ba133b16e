/*
 * Decides which parameters should be shown by checking each parameter's display condition against
 * the values of other parameters. The public entry points copy the parameters into a new
 * Parameters set. They wrap that set in an ExecutionContext whose other constructor arguments are
 * null and false, so evalParameters can substitute values, and then walk the list in order. A
 * parameter is shown when its condition is missing or incomplete, or when the parameter it refers
 * to was already found displayable earlier in the list and the comparison holds. The result is
 * written back onto each parameter's DisplayCondition. The job-model methods convert API
 * parameters to StaticParameter first and return maps keyed by name.
 */
package com.ralravia.automate.workflow.core.utils.general;

import com.ralravia.automate.utils.general.FormattingUtils;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.workflow.DisplayCondition;
import com.ralravia.automate.utils.workflow.DisplayConditionType;
import com.ralravia.automate.utils.workflow.Parameter;
import com.ralravia.automate.utils.workflow.Parameters;
import com.ralravia.automate.utils.workflow.StaticParameter;
import com.ralravia.automate.workflow.core.nuix.ExecutionContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DisplayConditionUtils {
    private static final transient LoggerWrapper LOGGER = LogManagerUtils.getLogger(DisplayConditionUtils.class);
    private static DisplayConditionUtils instance;

    /**
     * The instance is created on the first call and returned on every later call.
     */
    public static DisplayConditionUtils getInstance(){
        if (instance == null) {
            instance = new DisplayConditionUtils();
        }

        return instance;
    }

    /**
     * Only the parameters in the given list are put into the lookup set, so evalParameters sees
     * just those values.
     */
    public List<StaticParameter> evaluateDisplayableParameters(List<StaticParameter> parameters, long timeoutMs){
        Parameters sessionConfigParameters = new Parameters();
        for(StaticParameter parameter: parameters) {
            sessionConfigParameters.put(parameter);
        }

        ExecutionContext executionContext = new ExecutionContext(
                null,
                null,
                null,
                null,
                null,
                false,
                sessionConfigParameters);

        return evaluateDisplayableParametersInternal(parameters, executionContext, timeoutMs);
    }

    public List<StaticParameter> evaluateDisplayableParameters(List<StaticParameter> parameters, ExecutionContext executionContext, long timeoutMs){
        Parameters sessionConfigParameters = new Parameters();
        // Session parameters from the caller's context are put first and the given list after
        // them. Only the Parameters object is carried into the new context.
        for(Parameter parameter: executionContext.getSessionConfigParameters().getParameters()) {
            sessionConfigParameters.put(parameter);
        }
        for(StaticParameter parameter: parameters) {
            sessionConfigParameters.put(parameter);
        }

        ExecutionContext executionContextInternal = new ExecutionContext(
                null,
                null,
                null,
                null,
                null,
                false,
                sessionConfigParameters);

        return evaluateDisplayableParametersInternal(parameters, executionContextInternal, timeoutMs);
    }

    /**
     * Order matters: displayableParameterNames holds only names evaluated earlier in the loop. For
     * [A, B], where B's condition names A and A has no condition, A is added and B passes the
     * membership check. For [B, A], B is hidden. Returns the same list instance with its flags
     * updated.
     */
    private List<StaticParameter> evaluateDisplayableParametersInternal(List<StaticParameter> parameters, ExecutionContext executionContext, long timeoutMs){
        Set<String> displayableParameterNames = new HashSet<>();
        for(StaticParameter parameter: parameters) {
            boolean result= evaluateDisplayCondition(parameter.getDisplayCondition(), executionContext, displayableParameterNames, timeoutMs);
            if (result) {
                displayableParameterNames.add(parameter.getName());
            }

            // The flag is stored on the condition object, which is where
            // getDisplayableParametersCount and the map-building methods read it back.
            parameter.getDisplayCondition().setDisplayable(result);
        }

        return parameters;
    }

    public boolean evaluateDisplayCondition(DisplayCondition displayCondition, ExecutionContext executionContext, Set<String> displayableParameterNames, long timeoutMs) {
        // A null condition, or one missing its parameter, type or value, always means the
        // parameter is displayed.
        if (!isValidDisplayCondition(displayCondition)) {
            return true;
        }

        String parameterValue = displayCondition.getParameter();
        String value = displayCondition.getValue();
        DisplayConditionType condition = displayCondition.getCondition();

        // If the referenced parameter is hidden, or was not evaluated before this one, this
        // parameter is hidden too, so hiding cascades down a chain of dependants.
        if (!displayableParameterNames.contains(parameterValue)) {
            return false;
        }

        try {
            // The same string that was checked as a name is passed to evalParameters to get the
            // value being compared. On failure the error is logged and the raw string is compared
            // instead.
            parameterValue = executionContext.evalParameters(parameterValue, null);
        } catch (Exception e) {
            LOGGER.error("cannot evaluate parameter " + parameterValue, e);
        }

        try {
            value = executionContext.evalParameters(value, null);
        } catch (Exception e) {
            LOGGER.error("cannot evaluate display condition value", e);
        }

        boolean result = false;

        // Each case other than the two numeric ones compares strings directly. The default branch
        // handles equality for any type not listed.
        switch (condition) {

            case IS_NOT:
                result = !parameterValue.equals(value);
                break;
            case CONTAINS:
                result = parameterValue.contains(value);
                break;
            case BEGINS_WITH:
                result = parameterValue.startsWith(value);
                break;
            case ENDS_WITH:
                result = parameterValue.endsWith(value);
                break;
            // Both sides are parsed as long and result stays false unless both parse: "10" vs "9"
            // gives true numerically, while "abc" vs "1" gives false.
            case GREATER_THAN:
                Long gt_parameterLong = null;
                try {
                    gt_parameterLong = Long.parseLong(parameterValue);
                } catch (Exception e) {
                }

                Long gt_valueLong = null;
                try {
                    gt_valueLong = Long.parseLong(value);
                } catch (Exception e) {
                }

                if (gt_parameterLong != null && gt_valueLong != null) {
                    result = gt_parameterLong > gt_valueLong;
                }
                break;
            case LESS_THAN:
                Long lt_parameterLong = null;
                try {
                    lt_parameterLong = Long.parseLong(parameterValue);
                } catch (Exception e) {
                }

                Long lt_valueLong = null;
                try {
                    lt_valueLong = Long.parseLong(value);
                } catch (Exception e) {
                }

                if (lt_parameterLong != null && lt_valueLong != null) {
                    result = lt_parameterLong < lt_valueLong;
                }
                break;
            // Regex matching is delegated with the caller's timeout, which is the reason timeoutMs
            // is threaded through every method here.
            case MATCHES_REGEX:
                result = FormattingUtils.safeMatchesRegex(parameterValue, value, timeoutMs);
                break;
            default:
                result = parameterValue.equals(value);
                break;
        }

        return result;
    }

    private boolean isValidDisplayCondition(DisplayCondition displayCondition) {
        if (displayCondition == null) {
            return false;
        }

        if (displayCondition.getParameter() == null || displayCondition.getCondition() == null || displayCondition.getValue() == null) {
            return false;
        }

        return true;
    }

    /**
     * True only when the condition is complete and its parameter string equals the parent name
     * exactly.
     */
    private boolean isDisplayConditionDependantOnParent(String parent, DisplayCondition displayCondition) {
        if (isValidDisplayCondition(displayCondition)) {
            return displayCondition.getParameter().equals(parent);
        }

        return false;
    }

    /**
     * Counts flags set by a previous evaluation and does not evaluate anything itself.
     */
    public int getDisplayableParametersCount(List<StaticParameter> parameters) {
        int count = 0;
        for (StaticParameter p : parameters) {
            if (p.getDisplayCondition().getDisplayable()) {
                count++;
            }
        }

        return count;
    }

    /**
     * Collects parameters whose condition names parentParameter, and recursively those that name
     * each of them. The recursion searches subList(i, end), which starts at the dependant itself,
     * so only dependants at or after it in the list are found.
     */
    public List<com.ralravia.automate.utils.models.api.job.Parameter> resolveDependantParameters(String parentParameter, List<com.ralravia.automate.utils.models.api.job.Parameter> parameters) {
        List<com.ralravia.automate.utils.models.api.job.Parameter> dependants = new ArrayList<>();

        for (int i = 0 ; i < parameters.size(); i++) {
            com.ralravia.automate.utils.models.api.job.Parameter parameter = parameters.get(i);
            if (this.isDisplayConditionDependantOnParent(parentParameter, parameter.getDisplayCondition())) {
                dependants.add(parameter);
                dependants.addAll(resolveDependantParameters(parameter.getName(), parameters.subList(i, parameters.size())));
            }
        }

        return dependants;
    }

    public Map<String, Boolean> evaluateDependantParameters(com.ralravia.automate.utils.models.api.job.Parameter parentParameter, List<com.ralravia.automate.utils.models.api.job.Parameter> parametersToUpdate, long timeoutMs) {
        if (parentParameter == null || parametersToUpdate == null) {
            return new HashMap<>();
        }

        List<StaticParameter> staticParameters = new ArrayList<>();
        // The parent goes first so its name can enter the displayable set before its dependants
        // are checked.
        staticParameters.add(new StaticParameter(parentParameter));
        for(com.ralravia.automate.utils.models.api.job.Parameter parameter: parametersToUpdate) {
            // Skips entries with the parent's name so the parent is not added a second time.
            if (parameter.getName().equals(parentParameter.getName())) {
                continue;
            }

            // Only direct dependants of the parent are evaluated. Deeper dependants are left out
            // of the result.
            if (isDisplayConditionDependantOnParent(parentParameter.getName(), parameter.getDisplayCondition())) {
                StaticParameter staticParameter = new StaticParameter(parameter);
                staticParameters.add(staticParameter);
            }
        }

        List<StaticParameter> displayableParameters = this.evaluateDisplayableParameters(staticParameters, timeoutMs);
        Map<String, Boolean> nameDisplayableMap = new HashMap<>();
        for(StaticParameter displayableParameter : displayableParameters) {
            // The parent's own result is left out of the returned map.
            if (displayableParameter.getName().equals(parentParameter.getName())) {
                continue;
            }

            nameDisplayableMap.put(displayableParameter.getName(), displayableParameter.getDisplayCondition().getDisplayable());
        }

        return nameDisplayableMap;
    }

    /**
     * Evaluates the whole list in the given order and maps each name to its DisplayCondition,
     * which now carries the new flag. A repeated name overwrites the earlier entry.
     */
    public Map<String, DisplayCondition> updateDisplayableParameters(List<com.ralravia.automate.utils.models.api.job.Parameter> parametersToUpdate, long timeoutMs) {
        List<StaticParameter> staticParameters = new ArrayList<>();
        for (com.ralravia.automate.utils.models.api.job.Parameter parameter : parametersToUpdate) {
            StaticParameter staticParameter = new StaticParameter(parameter);
            staticParameters.add(staticParameter);
        }

        Map<String, DisplayCondition> nameDisplayCondition = new HashMap<>();
        List<StaticParameter> displayableParameters = this.evaluateDisplayableParameters(staticParameters, timeoutMs);
        for (StaticParameter displayableParameter : displayableParameters) {
            nameDisplayCondition.put(displayableParameter.getName(), displayableParameter.getDisplayCondition());
        }

        return nameDisplayCondition;
    }
}
