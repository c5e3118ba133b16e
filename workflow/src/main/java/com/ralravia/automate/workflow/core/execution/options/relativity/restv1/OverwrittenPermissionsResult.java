/*
 * Holds the per-type permission results in a list created empty at construction, so getResults
 * returns a non-null list unless setResults replaces it with null.
 */
package com.ralravia.automate.workflow.core.execution.options.relativity.restv1;

import java.util.ArrayList;
import java.util.List;

public class OverwrittenPermissionsResult {
	private List<OverwrittenPermissionTypeResult> results;

	public OverwrittenPermissionsResult(){
		results=new ArrayList<>();
	}

	public List<OverwrittenPermissionTypeResult> getResults() {
		return results;
	}
	public void setResults(List<OverwrittenPermissionTypeResult> results) {
		this.results = results;
	}
}
