/*
 * Common supertype that lets single criteria and collections share one list.
 */
package com.ralravia.automate.workflow.core.utils.antlr.criteria;

public class CriteriaBase {

	public CriteriaBase() {
		
	}
}
