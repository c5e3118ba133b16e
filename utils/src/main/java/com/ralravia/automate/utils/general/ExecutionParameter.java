package com.ralravia.automate.utils.general;

import com.ralravia.automate.utils.exceptions.ParameterException;
import com.ralravia.automate.utils.workflow.Parameter;

import java.io.Serializable;

/**
 * A parameter as used by an operation during execution, for display: its name and its masked value,
 * cut to a maximum length.
 */
public class ExecutionParameter implements Serializable {

	private String name;
	private String value;

	public ExecutionParameter() {
	}

	/**
	 * A masked value that cannot be read becomes null. With a positive maxDisplayLength, a longer
	 * value is cut and gets "...", so a limit of 5 turns "abcdefgh" into "abcde...".
	 */
	public ExecutionParameter(Parameter parameter, int maxDisplayLength) {
		this.name = parameter.getName();
		String displayValue;
		try {
			displayValue = parameter.getMaskedValue();
		} catch (ParameterException e) {
			displayValue = null;
		}
		if (displayValue != null && maxDisplayLength > 0 && displayValue.length() > maxDisplayLength) {
			displayValue = displayValue.substring(0, maxDisplayLength) + "...";
		}
		this.value = displayValue;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
