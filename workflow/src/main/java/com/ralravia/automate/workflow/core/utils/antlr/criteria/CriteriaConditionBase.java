/*
 * Holds the fields shared by all condition kinds: field identifier, negation flag, value and type
 * tag, each under its own Gson key.
 */
package com.ralravia.automate.workflow.core.utils.antlr.criteria;

import com.google.gson.annotations.SerializedName;

public class CriteriaConditionBase {

	@SerializedName("FieldIdentifier")
	protected FieldIdentifier fieldIdentifier;

	/**
	 * Primitive, so it is false when unset or absent from the JSON.
	 */
	@SerializedName("NotOperator")
	protected boolean notOperator;

	/**
	 * Declared as Object, so any value type fits; its JSON form follows the runtime type.
	 */
	@SerializedName("Value")
	protected Object value;

	@SerializedName("ConditionType")
	protected String conditionType;

	public FieldIdentifier getFieldIdentifier() {
		return fieldIdentifier;
	}

	public void setFieldIdentifier(FieldIdentifier fieldIdentifier) {
		this.fieldIdentifier = fieldIdentifier;
	}

	public boolean isNotOperator() {
		return notOperator;
	}

	public void setNotOperator(boolean notOperator) {
		this.notOperator = notOperator;
	}

	public Object getValue() {
		return value;
	}

	public void setValue(Object value) {
		this.value = value;
	}

	public String getConditionType() {
		return conditionType;
	}

	public void setConditionType(String conditionType) {
		this.conditionType = conditionType;
	}
}
