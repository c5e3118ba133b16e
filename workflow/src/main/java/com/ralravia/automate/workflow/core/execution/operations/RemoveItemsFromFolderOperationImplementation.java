/*
 * Runs the folder-removal settings on a background thread, processing the folder/query rows in
 * order. For each row it evaluates the parameters in the name and query, then skips the row with a
 * log or warning if either is blank or the folder does not exist. Otherwise it searches for scope
 * AND query, then clears the folder's security custom metadata from the matched items. Progress
 * comes from two stages per row, and the stageId, stageCount and stageName fields are written by
 * the worker thread and read by the progress methods. A stop request is honoured only between
 * rows.
 */
package com.ralravia.automate.workflow.core.execution.operations;

import com.ralravia.automate.utils.exceptions.ParameterException;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.workflow.ExecutionState;
import com.ralravia.automate.workflow.core.utils.nuix.CaseFolders;
import com.ralravia.automate.workflow.core.utils.nuix.Folder;
import com.ralravia.automate.workflow.core.utils.nuix.NuixUtils;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import nuix.BulkAnnotater;
import nuix.Item;

/**
 * For each folder/query pair, removes the items matching the query within the
 * scope from the named secured case folder.
 *
 */
public class RemoveItemsFromFolderOperationImplementation extends RemoveItemsFromFolderOperation {

	private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(RemoveItemsFromFolderOperation.class);

	/**
	 * Each row contributes two stages, searching and removing, so this is set to twice the row
	 * count.
	 */
	private transient int stageCount;
	private transient int stageId;
	private transient String stageName;
	/**
	 * Set by stopTriggered and read by the worker only at the top of each row, so a row already
	 * running finishes its search and removal first.
	 */
	private transient boolean stopTriggered = false;
    
	@Override
	public void startTriggered() throws Exception {
		// The scope is evaluated on the calling thread, so a ParameterException here propagates
		// out before any thread is created.
		scope = executionContext.evalParameters(scope, this);

		startTriggerThread = new Thread(() ->
		{
			try
			{
				executionContext.closeAllTabs();
				addExecutionLog(iu.getFormattedString("Operation.Log.ScopeQuery", scope));
				long scopeCount = executionContext.nuixCase.count(scope);
				addExecutionLog(iu.getNumeralString("Operation.Log.ScopeCount", scopeCount));
				// For example, three rows give stageCount 6. Skipped rows never advance stageId,
				// so the ratio can stay below 1 even after the loop ends.
				stageCount = securedFolderQueries.size() * 2;
				stageId = 0;

				BulkAnnotater bulkAnnotater = executionContext.nuixUtilities.getBulkAnnotater();
				CaseFolders caseFolders = NuixUtils.getCaseFolders(executionContext);
				for (Object[] securedFolderQuery : securedFolderQueries)
				{
					// Returns without trackFinished, leaving the state as STOPPED.
					if (stopTriggered)
					{
						executionState = ExecutionState.STOPPED;
						return;
					} // if

					String folderName = securedFolderQuery[0].toString().trim();
					try
					{
						// A failed evaluation only adds a warning and keeps the raw trimmed text,
						// which the blank and missing-folder checks below still see.
						folderName = executionContext.evalParameters(folderName, this);
					} // try

					catch (ParameterException e)
					{
						addWarning(e.getLocalizedMessage());
					} // catch

					String folderQuery = securedFolderQuery[1].toString().trim();
					try
					{
						folderQuery = executionContext.evalParameters(folderQuery, this);
					} // try

					catch (ParameterException e)
					{
						addWarning(e.getLocalizedMessage());
					} // catch

					// This repeat evaluation uses the same text, but a ParameterException at this
					// point ends the whole run with ERROR instead of a warning.
					try
					{
						folderQuery = executionContext.evalParameters(folderQuery, this);
					} // try

					catch (ParameterException e)
					{
						LOGGER.error("Error finding unpacking exclusion query", e);
						exception = e;
						executionState = ExecutionState.ERROR;
						return;
					} // catch

					if (folderName.length() == 0)
					{
						addExecutionLog(iu.getString("ItemsSecurityOperation.Log.SkippedBlankFolderName"));
						continue;
					} // if

					if (folderQuery.length() == 0)
					{
						addWarning(iu.getFormattedString("ItemsSecurityOperation.Log.SkippedBlankQuery",
								folderName));
						continue;
					} // if

					Folder caseFolder = caseFolders.getFolderWithName(folderName);
					if (caseFolder == null)
					{
						addWarning(iu.getFormattedString("ItemsSecurityOperation.Log.SkippedNonExistentFolder",
								folderName));
						continue;
					} // if

					stageName = iu.getString("Operation.Stage.SearchingForItems");
					// Restricts the row's query to the operation scope. With an empty scope, the
					// query alone is expected to be used.
					String query = NuixUtils.addAndQuery(scope, folderQuery);
					Set<Item> items;
					try
					{
						// The search result is copied into a HashSet before being handed to the
						// annotater.
						items = new HashSet<>(executionContext.nuixCase.searchUnsorted(query));
					} // try

					catch (IOException e)
					{
						LOGGER.error("Error running query " + query, e);
						exception = e;
						executionState = ExecutionState.ERROR;
						return;
					} // catch

					stageId++;

					stageName = iu.getString("Operation.Stage.RemovingItems");
					try
					{
						// Removal from the folder is done by clearing the custom metadata field
						// named folder_security_ followed by the folder id from every matched
						// item.
						bulkAnnotater.removeCustomMetadata("folder_security_" + caseFolder.getId(), items, null);
						addExecutionLog(iu.getNumeralFormattedString("ItemsSecurityOperation.Log.RemoveItems",
								items.size(), folderName));
					} // try

					catch (IOException e)
					{
						LOGGER.error("Error assigning items to folder " + folderName, e);
						exception = e;
						executionState = ExecutionState.ERROR;
						return;
					} // catch

					stageId++;
				} // for

				// Reached only when every row has been processed or skipped, and not when any row
				// returned early.
				trackFinished();
			} // try

			catch (Throwable e)
			{
				LOGGER.error("Operation unchecked exception", e);
				exception = e;
				executionState = ExecutionState.ERROR;
			} // catch
		});

		startTriggerThread.setName("Automate - Operation " + getOperationName());
		startTriggerThread.start();
	} // startTriggered()

	@Override
	public void stopTriggered()
	{
		stopTriggered = true;
	} // stopTriggered()

	@Override
	protected double getPercentageComplete()
	{
		double percentageComplete = 0.0d;
		// With 2 of 6 stages done, this gives 0.333. With no rows, stageCount is 0 and the ratio
		// stays 0.
		if (stageCount > 0) percentageComplete = (double) stageId/ stageCount;

		if (executionState != ExecutionState.FINISHED)
		{
			// Keeps the display below 100% until the state is FINISHED, even when stageId equals
			// stageCount.
			percentageComplete = Math.min(percentageComplete, 0.9999d);
		} // if

		if (executionState != ExecutionState.NOT_STARTED)
		{
			// Once the operation has started, the display shows at least a small non-zero value.
			percentageComplete = Math.max(percentageComplete, 0.0001d);
		} // if
		return percentageComplete;
	} // getPercentageComplete()

	@Override
	public String getPrintablePercentageComplete()
	{
		String result = "";
		double percentageComplete = getNormalizedPercentageComplete();
		if (!Double.isNaN(percentageComplete))
			result = String.format("%.2f%%", percentageComplete * 100);

		if (stageName != null && stageName.length() > 0)
		{
			if (result.length() > 0)
				result += " / ";

			result += stageName;
		} // if

		return result;
	} // getPrintablePercentageComplete()
}
