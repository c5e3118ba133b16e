/*
 * Holds a script value's identifier and display text, which Gson reads from the JSON keys
 * DisplayValue and Identifier, and formats the pair for display.
 */
package com.ralravia.automate.workflow.core.execution.options.relativity.restv1;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class PossibleScriptValue implements Serializable {
	@SerializedName("DisplayValue")
	private String displayValue;
	@SerializedName("Identifier")
	private String identifier;

	public String getDisplayValue() {
		return displayValue;
	}

	public void setDisplayValue(String displayValue) {
		this.displayValue = displayValue;
	}

	public String getIdentifier() {
		return identifier;
	}

	public void setIdentifier(String identifier) {
		this.identifier = identifier;
	}

	/**
	 * Quotes the identifier and appends the display value in parentheses only when the two differ,
	 * giving for example 'a' or 'a' (Alpha); displayValue must be non-null, since equals is called
	 * on it.
	 */
	public String toDisplayString() {
		if (displayValue.equals(identifier)){
			return "'"+identifier+"'";
		}
		else{
			return "'"+identifier+"' ("+displayValue+")";
		}
	}

	@Override
	public String toString() {
		return toDisplayString();
	}
}
