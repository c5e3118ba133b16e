/*
 * A field condition with a comparison operator and an optional value, tagged with the condition
 * type "Criteria". Its constructors fill the inherited fields.
 */
package com.ralravia.automate.workflow.core.utils.antlr.criteria;

import com.google.gson.annotations.SerializedName;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.CriteriaOperator;

public class CriteriaCondition extends CriteriaConditionBase {

	@SerializedName("Operator")
	protected CriteriaOperator operator;

	/**
	 * Sets the type tag here because Gson calls this no-arg constructor before filling fields from
	 * JSON.
	 */
	public CriteriaCondition() {
		this.conditionType = "Criteria";
	}

	public CriteriaCondition(FieldIdentifier fieldIdentifier, CriteriaOperator operator) {
		this.fieldIdentifier = fieldIdentifier;
		this.operator = operator;
		this.conditionType = "Criteria";
	}

	public CriteriaCondition(FieldIdentifier fieldIdentifier, CriteriaOperator operator, Object value) {
		this.fieldIdentifier = fieldIdentifier;
		this.operator = operator;
		this.value = value;
		this.conditionType = "Criteria";
	}

	public CriteriaOperator getOperator() {
		return operator;
	}

	public void setOperator(CriteriaOperator operator) {
		this.operator = operator;
	}

	/**
	 * Returns the constant rather than the field, so setConditionType changes only what Gson
	 * serializes.
	 */
	@Override
	public String getConditionType() {
		return "Criteria";
	}

}
