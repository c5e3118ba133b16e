/*
 * Groups criteria under one boolean operator. Conditions holds CriteriaBase, so entries may be
 * single criteria or further collections, nesting to any depth.
 */
package com.ralravia.automate.workflow.core.utils.antlr.criteria;

import com.google.gson.annotations.SerializedName;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.BooleanConditionOperator;

import java.util.ArrayList;
import java.util.List;

public class CriteriaCollection extends CriteriaBase {

	@SerializedName("BooleanOperator")
	private BooleanConditionOperator booleanOperator;

	@SerializedName("Conditions")
	private List<CriteriaBase> conditions;

	/**
	 * Starts with an empty list so callers can add through getConditions() without a null check.
	 * The getter returns this same list, and setConditions may replace it.
	 */
	public CriteriaCollection() {
		this.conditions = new ArrayList<CriteriaBase>();
	}

	public BooleanConditionOperator getBooleanOperator() {
		return booleanOperator;
	}

	public void setBooleanOperator(BooleanConditionOperator booleanOperator) {
		this.booleanOperator = booleanOperator;
	}

	public List<CriteriaBase> getConditions() {
		return conditions;
	}

	public void setConditions(List<CriteriaBase> conditions) {
		this.conditions = conditions;
	}

}
