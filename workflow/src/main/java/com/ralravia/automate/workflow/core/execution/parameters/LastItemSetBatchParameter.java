/*
 * Resolves a parameter to the latest item set batch, written as the item set name, a semicolon,
 * then the batch name.
 */
package com.ralravia.automate.workflow.core.execution.parameters;

import com.ralravia.automate.utils.exceptions.ParameterException;
import com.ralravia.automate.workflow.core.nuix.ExecutionContext;

import nuix.ItemSetBatch;

public class LastItemSetBatchParameter extends LastItemSetParameter {
	public LastItemSetBatchParameter(String name, String description,	ExecutionContext executionContext) 
	{
		super(name, description, executionContext);
	}
	@Override
	public String getProtectedValue() throws ParameterException
	{
		ItemSetBatch lastItemSetBatch = getLastItemSetBatch();
		// For a set named Review and a batch named Batch 3, this gives Review;Batch 3.
		return lastItemSetBatch.getItemSet().getName() + ";" + lastItemSetBatch.getName();
	}
}
