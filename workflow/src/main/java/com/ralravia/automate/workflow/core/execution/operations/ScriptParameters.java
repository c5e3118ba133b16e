/*
 * Typed get and put helpers for scripts, working on an ExecutionContext and the current operation.
 * put normalizes the name, stores the value as a custom parameter, tracks it on the operation and
 * records the name, and the typed put methods convert to a string first. The get methods evaluate
 * the name; the overloads that take a default return it when evaluation leaves the name unchanged
 * or when parsing fails.
 */
package com.ralravia.automate.workflow.core.execution.operations;

import com.google.gson.JsonParseException;
import com.ralravia.automate.utils.exceptions.ParameterException;
import com.ralravia.automate.utils.general.FormattingUtils;
import com.ralravia.automate.utils.general.SerializationUtils;
import com.ralravia.automate.utils.workflow.Parameters;
import com.ralravia.automate.utils.workflow.StaticParameter;
import com.ralravia.automate.workflow.core.nuix.ExecutionContext;

import java.util.Set;

/*
 * Scripting shortcut methods for parameter management.
 * Param getters and setters with typed semantics.
 */
public class ScriptParameters {

	/**
	 * Both fields are set once in the constructor and shared by every helper.
	 */
	ExecutionContext executionContext;
    Operation currentOperation;

    public ScriptParameters(ExecutionContext executionContext, Operation currentOperation) {
        this.executionContext = executionContext;
        this.currentOperation = currentOperation;
    }

    public Set<String> getAllParameterNames () {
        Parameters parameters = executionContext.getAllParameters();

        return parameters.getNames();
    }

    // Stores the value as a custom parameter under the normalized name and returns that name.
    public String put(String parameterName, String parameterValue) {
        String normalizedParameterName = FormattingUtils.normalizeParameterName(parameterName);
        StaticParameter parameter = new StaticParameter(normalizedParameterName, parameterValue);
        currentOperation.trackParameter(parameter);
        executionContext.getExecutionCustomParameters().put(parameter);
        executionContext.getParameterNames().add(normalizedParameterName);
        // Callers should keep the returned name, since normalization may make it differ from the
        // one passed in.
        return normalizedParameterName;
    }

    public String getDisplayValue(String parameterName) throws ParameterException {
        return executionContext.evalParameterUserPrintableValue(parameterName);
    }

    public String get (String parameterName) throws ParameterException {
        return executionContext.evalParameters(parameterName, currentOperation);
    }

    /**
     * For example, get("{x}", "d") returns "d" when {x} is not defined, because evaluation gives
     * back "{x}".
     */
    public Object get (String parameterName, Object defaultValue) throws ParameterException {
        String value = executionContext.evalParameters(parameterName, currentOperation);
		if(parameterName.equals(value)) { // evalParameters return the param as-is if not found
			return defaultValue;
		} else {
			return value;
		}
    }

	public long getLong(String parameterName) throws ParameterException {
		// A missing parameter evaluates to its own name, which fails parseLong with
		// NumberFormatException; so getLong("{count}", 5) returns 5 when unset and 42 when the
		// value is "42".
		return Long.parseLong(get(parameterName));
	}
	public long getLong(String parameterName, long defaultValue) throws ParameterException {
		try {
			return getLong(parameterName);
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}
	public String putLong(String parameterName, long value) throws ParameterException {
		return put(parameterName, ""+value);
	}

	public boolean getBoolean(String parameterName) throws ParameterException {
		// Matching is case-insensitive, so "TRUE" gives true, while "yes" or an unresolved name
		// throws, and the default-taking overload returns its default.
		String parameterValue = get(parameterName).toLowerCase();
		if(!(parameterValue.equals("true")||parameterValue.equals("false"))) {
			throw new IllegalArgumentException("Value is not of boolean type");
		}
		return Boolean.parseBoolean(parameterValue);
	}
	public boolean getBoolean(String parameterName, boolean defaultValue) throws ParameterException {
		try {
			return getBoolean(parameterName);
		} catch (IllegalArgumentException e) {
			return defaultValue;
		}
	}
	public String putBoolean(String parameterName, boolean value) throws ParameterException {
		return put(parameterName, ""+value);
	}

	public double getDouble(String parameterName) throws ParameterException {
		// Double.parseDouble ignores leading and trailing whitespace and also accepts "NaN" and
		// "Infinity".
		return Double.parseDouble(get(parameterName));
	}
	public double getDouble(String parameterName, double defaultValue) throws ParameterException {
		try {
			return getDouble(parameterName);
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}
	public String putDouble(String parameterName, double value) throws ParameterException {
		return put(parameterName, ""+value);
	}

	public Object getJsonObject(String parameterName) throws ParameterException {
		String parameterValue = get(parameterName);
		if(parameterName.equals(parameterValue)) { // evalParameters return the param as-is if not found
			throw new JsonParseException("Value is not a serialized JSON object");
		}
		return SerializationUtils.fromJson(parameterValue, Object.class);
	}
	/**
	 * Only JsonParseException yields the default; a ParameterException from evaluation still
	 * propagates.
	 */
	public Object getJsonObject(String parameterName, Object defaultValue) throws ParameterException {
		try {
			return getJsonObject(parameterName);
		} catch (JsonParseException e) {
			return defaultValue;
		}
	}
	public String putJsonObject(String parameterName, Object value) throws ParameterException {
		return put(parameterName, SerializationUtils.toJson(value, true));
	}

}
