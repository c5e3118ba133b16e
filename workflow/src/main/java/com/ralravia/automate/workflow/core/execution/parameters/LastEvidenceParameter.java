/*
 * Finds the root items added by the most recent batch load that contains any root item, for
 * subclasses to render. It walks the root items twice: first to gather their batch loads, then to
 * keep those belonging to the latest one.
 */
package com.ralravia.automate.workflow.core.execution.parameters;

import com.ralravia.automate.utils.exceptions.ParameterNotDefinedException;
import com.ralravia.automate.utils.general.InternationalizationUtils;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.workflow.core.nuix.ExecutionContext;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import nuix.BatchLoadDetails;
import nuix.Item;

public abstract class LastEvidenceParameter extends LastBatchLoadParameter {

	private static final transient LoggerWrapper LOGGER = LogManagerUtils.getLogger(LastEvidenceParameter.class);
	private InternationalizationUtils iu = InternationalizationUtils.getInstance("WorkflowText");
	
	
	public LastEvidenceParameter(String name, String description, ExecutionContext executionContext) {
		super(name, description, executionContext);
	}
	
	/**
	 * Throws when there is no case, or when the second listing of root items fails. Otherwise it
	 * may return an empty list.
	 */
	public List<Item> getLastEvidenceItems() throws ParameterNotDefinedException
	{
		List<BatchLoadDetails> batchesWithRootItems = new ArrayList<BatchLoadDetails>();
		if(this.executionContext.nuixCase == null) throw new ParameterNotDefinedException(iu.getFormattedString("Parameters.Log.NoCase", getName()));
		try 
		{
			for (Item rootItem : this.executionContext.nuixCase.getRootItems()) 
			{
				try {
					BatchLoadDetails batchLoadDetails = rootItem.getBatchLoadDetails();
					batchesWithRootItems.add(batchLoadDetails);
				} catch (RuntimeException e) {
					LOGGER.warn("Cannot get item " + rootItem.getGuid() + " batchload details");
				}
			}
	    } catch (IOException e) {
	    	LOGGER.error("Unexpected error", e);
		}
		BatchLoadDetails lastBatchLoad = null;
		for (BatchLoadDetails batchLoadDetails : batchesWithRootItems)
		{
			// Picks the latest load time. Equal times keep the earlier entry because isAfter is
			// strict.
			if(lastBatchLoad == null || batchLoadDetails.getLoaded().isAfter(lastBatchLoad.getLoaded()))
			{
				lastBatchLoad = batchLoadDetails;
			}
		}
		List<Item> lastEvidenceItems = new ArrayList<Item>();
		// If no batch details could be read, there is no evidence, and the result is an empty list
		// rather than an error.
		if(lastBatchLoad == null) return lastEvidenceItems;
		try {
			for (Item rootItem : this.executionContext.nuixCase.getRootItems()) 
			{
				// Only root items are tested, so non-root items in the batch never appear, and the
				// root listing order is kept.
				if(lastBatchLoad.getItems().contains(rootItem)) lastEvidenceItems.add(rootItem);
			}
		} catch (IOException e) {
			LOGGER.error("Cannot evaluate parameter " + getName(),e);
			throw new ParameterNotDefinedException(iu.getFormattedString("Parameters.Log.NoRootItems", getName()));
		}
		return lastEvidenceItems;
	}
}
