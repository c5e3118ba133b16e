/*
 * Holds workflow parameters keyed by name in insertion order, optionally limited to a whitelist. A
 * null whitelist allows every name. put rejects names outside the whitelist and skips names that
 * are blank inside their braces. putIfNotExists adds a parameter only when the name is not already
 * stored.
 */
package com.ralravia.automate.utils.workflow;

import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class Parameters {
	private final static LoggerWrapper LOGGER = LogManagerUtils.getLogger(Parameters.class);
	
	/**
	 * Keyed by the name including braces. A LinkedHashMap keeps the first insertion position even
	 * when a name is put again.
	 */
	private final Map<String, Parameter> parameters = new LinkedHashMap<>();
	
	private final Set<String> parametersWhiteList;

	public Parameters(Set<String> whiteList) {
		parametersWhiteList = whiteList;
		
	}
	public Parameters() {
		this(null);
	}
	
	/**
	 * Returns the existing parameter and leaves it in place. A null return does not prove the
	 * parameter was stored, because put may still throw or skip it.
	 */
	public Parameter putIfNotExists(Parameter parameter) {
		Parameter previousValue = parameters.get(parameter.getName());
		if (previousValue == null) {
			put(parameter);
		}
		return previousValue;
	}
	
	/**
	 * The whitelist check runs first, so a name outside the whitelist throws even if it is blank.
	 * For the stored name, the first and last characters are removed and the rest must be
	 * non-blank: "{a}" is stored, while "{ }" and a one-character name are skipped with a warning.
	 * A duplicate name replaces the earlier parameter.
	 */
	public void put(Parameter parameter) {
		if (!isWhiteListed(parameter.getName())) {
	        throw new RuntimeException("parameter is not whitelisted: " + parameter.getName());
		}
		String name = parameter.getName();
		if (name.length() > 1 && name.substring(1, name.length() - 1).trim().length() > 0) {
			parameters.put(parameter.getName(), parameter);
		} else {
			LOGGER.warn("Skipping parameter with empty name: " + parameter.getName());
		}
	}
	
	public boolean isWhiteListed(String parameterName) {
		if (parametersWhiteList != null) {
			return parametersWhiteList.contains(parameterName);
		}
		return true;
	}
	
	public Parameter get(String parameterName) {
		return parameters.get(parameterName);
	}
	
	/**
	 * Returns the map's live key view, so removing a name from it also removes that parameter.
	 */
	public Set<String> getNames() {
		return parameters.keySet();
	}

	public Collection<Parameter> getParameters() {
		return parameters.values();
	}

	/**
	 * Removes parameter with given name from collection
	 * @param name Name of parameter to remove (should include brackets)
	 * @return The removed parameter, or null if not found
	 */
	public Parameter remove(String name) {
		return parameters.remove(name);
	}
}
