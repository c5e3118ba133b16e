/*
 * Separates static parameters from user parameters; toString yields the bare constant name.
 */
package com.ralravia.automate.workflow.core.execution.options.configuration;

public enum ParameterListType {
	STATIC_PARAMETERS,
	USER_PARAMETERS;
}
