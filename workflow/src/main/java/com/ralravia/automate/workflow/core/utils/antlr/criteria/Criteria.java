/*
 * Pairs one condition with a boolean operator, forming a single criteria element that can sit in a
 * CriteriaCollection's Conditions list.
 */
package com.ralravia.automate.workflow.core.utils.antlr.criteria;

import com.google.gson.annotations.SerializedName;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.BooleanConditionOperator;

public class Criteria extends CriteriaBase {

	@SerializedName("BooleanOperator")
	private BooleanConditionOperator booleanOperator;

	/**
	 * Typed as the condition base, so either a plain or a date condition fits.
	 */
	@SerializedName("Condition")
	private CriteriaConditionBase condition;

	public BooleanConditionOperator getBooleanOperator() {
		return booleanOperator;
	}

	public void setBooleanOperator(BooleanConditionOperator booleanOperator) {
		this.booleanOperator = booleanOperator;
	}

	public CriteriaConditionBase getCondition() {
		return condition;
	}

	public void setCondition(CriteriaConditionBase condition) {
		this.condition = condition;
	}

}
