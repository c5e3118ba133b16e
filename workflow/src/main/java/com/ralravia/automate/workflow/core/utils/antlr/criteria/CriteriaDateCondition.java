/*
 * Date variant of a condition that adds a Month string and its own operator, and tags itself with
 * the condition type "CriteriaDate". Its four constructors set the same fields as
 * CriteriaCondition's, plus month, so callers choose one by which of value and month they have.
 */
package com.ralravia.automate.workflow.core.utils.antlr.criteria;

import com.google.gson.annotations.SerializedName;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.CriteriaOperator;

public class CriteriaDateCondition extends CriteriaConditionBase {

	@SerializedName("Month")
	protected String month;

	/**
	 * Declared here, not in the base, so the Operator key appears only once in the serialized
	 * form.
	 */
	@SerializedName("Operator")
	protected CriteriaOperator operator;

	public CriteriaDateCondition() {
		this.conditionType = "CriteriaDate";
	}

	public CriteriaDateCondition(FieldIdentifier fieldIdentifier, CriteriaOperator operator) {
		this.fieldIdentifier = fieldIdentifier;
		this.operator = operator;
		this.conditionType = "CriteriaDate";
	}

	public CriteriaDateCondition(FieldIdentifier fieldIdentifier, CriteriaOperator operator, String month) {
		this.fieldIdentifier = fieldIdentifier;
		this.operator = operator;
		this.month = month;
		this.conditionType = "CriteriaDate";
	}

	public CriteriaDateCondition(FieldIdentifier fieldIdentifier, CriteriaOperator operator, Object value, String month) {
		this.fieldIdentifier = fieldIdentifier;
		this.operator = operator;
		this.value = value;
		this.month = month;
		this.conditionType = "CriteriaDate";
	}

	public String getMonth() {
		return month;
	}

	public void setMonth(String month) {
		this.month = month;
	}

	public CriteriaOperator getOperator() {
		return operator;
	}

	public void setOperator(CriteriaOperator operator) {
		this.operator = operator;
	}

	/**
	 * Always reports the constant, whatever the conditionType field holds.
	 */
	@Override
	public String getConditionType() {
		return "CriteriaDate";
	}

}
