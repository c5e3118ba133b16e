/*
 * Base for parameters derived from a case's batch loads. It keeps the execution context and finds
 * the latest batch load for subclasses to format.
 */
package com.ralravia.automate.workflow.core.execution.parameters;

import com.ralravia.automate.utils.exceptions.ParameterNotDefinedException;
import com.ralravia.automate.utils.general.InternationalizationUtils;
import com.ralravia.automate.workflow.core.execution.workflow.DynamicParameter;
import com.ralravia.automate.workflow.core.nuix.ExecutionContext;

import nuix.BatchLoadDetails;

public abstract class LastBatchLoadParameter extends DynamicParameter {

	private InternationalizationUtils iu = InternationalizationUtils.getInstance("WorkflowText");
	
	/**
	 * The case is read from this context on each evaluation, so the value follows whichever case
	 * the context holds at that time.
	 */
	protected ExecutionContext executionContext; 
	
	public LastBatchLoadParameter(String name, String description,	ExecutionContext executionContext) 
	{
		super(name, description);
		this.executionContext = executionContext;
	}
	
	protected BatchLoadDetails getLastBatchLoadDetails() throws ParameterNotDefinedException
	{
		if(this.executionContext.nuixCase == null) throw new ParameterNotDefinedException(iu.getFormattedString("Parameters.Log.NoCase", getName()));
		// An empty batch list raises ParameterNotDefinedException rather than returning null, so
		// callers of this method get a non-null result.
		if(this.executionContext.nuixCase.getBatchLoads().size() == 0) throw new ParameterNotDefinedException(iu.getFormattedString("Parameters.Log.NoBatches", getName()));
		BatchLoadDetails lastBatchLoad = null;
		for (BatchLoadDetails batchLoadDetails : this.executionContext.nuixCase.getBatchLoads())
		{
			// isAfter is strict, so among loads with equal times the first one listed is kept.
			// Loads at 10:00, 12:00 and 12:00 yield the first 12:00 entry.
			if(lastBatchLoad == null || batchLoadDetails.getLoaded().isAfter(lastBatchLoad.getLoaded()))
			{
				lastBatchLoad = batchLoadDetails;
			}
		}
		return lastBatchLoad;
	}
}
