package com.ralravia.automate.workflow.core.utils.general;

import java.util.LinkedHashMap;

/**
 * A mapping of parameter names to values; unknown names yield an empty string.
 */
public class ScriptAllowedValueParameters {
    /**
     * Insertion order from the caller's map is kept.
     */
    private LinkedHashMap<String, String> parameterValues;

    public ScriptAllowedValueParameters(LinkedHashMap<String, String> parameterValues) {
        this.parameterValues = parameterValues;
    }

    public String get(String parameterName) {
        // A name that is mapped to null still returns null, not the empty string.
        if (parameterValues.containsKey(parameterName)) {
            return parameterValues.get(parameterName);
        } else {
            return "";
        }
    }
}
