/*
 * Resolves a parameter to the batch ID of the case's most recently loaded batch. Errors for a
 * missing case or no batches come from the inherited lookup.
 */
package com.ralravia.automate.workflow.core.execution.parameters;

import com.ralravia.automate.utils.exceptions.ParameterException;
import com.ralravia.automate.workflow.core.nuix.ExecutionContext;

public class LastBatchLoadGuidParameter extends LastBatchLoadParameter {

	public LastBatchLoadGuidParameter(String name, String description, ExecutionContext executionContext) {
		super(name, description, executionContext);
	}

	@Override
	public String getProtectedValue() throws ParameterException
	{
		return getLastBatchLoadDetails().getBatchId();
	}
}
