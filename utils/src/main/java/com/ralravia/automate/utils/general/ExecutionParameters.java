package com.ralravia.automate.utils.general;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The parameters an operation used, by name, in the order first used; a later use of a name
 * replaces the earlier value.
 */
public class ExecutionParameters {

	private final Map<String, ExecutionParameter> parameters = new LinkedHashMap<>();

	public synchronized void addParameter(ExecutionParameter parameter) {
		parameters.put(parameter.getName(), parameter);
	}

	/**
	 * A copy is returned, so callers can iterate it while other threads keep adding.
	 */
	public synchronized Map<String, ExecutionParameter> getParameters() {
		return new LinkedHashMap<>(parameters);
	}
}
