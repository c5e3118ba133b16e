/*
 * Holds one Case, which Gson maps to the JSON key "case", a word Java forbids as a field name.
 */
package com.ralravia.automate.workflow.core.utils.discover.responses;

import com.google.gson.annotations.SerializedName;

public class CaseClone {
	
	@SerializedName("case")
	private Case aCase;

	public Case getCase() {
		return aCase;
	}

	public void setCase(Case aCase) {
		this.aCase = aCase;
	}
	
}
