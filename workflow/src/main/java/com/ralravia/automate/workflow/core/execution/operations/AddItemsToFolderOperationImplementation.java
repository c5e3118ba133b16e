/*
 * Runs a background job that takes configured pairs of folder name and query and flags the items
 * each query finds, within the operation scope, as members of that folder, creating the folder
 * first if it is missing. startTriggered resolves the scope and then starts a worker thread. The
 * thread updates stageId and stageName, and getPercentageComplete and
 * getPrintablePercentageComplete read these to report progress. stopTriggered only raises a flag,
 * which the thread checks before each pair, so a pair already under way runs to the end. A failure
 * stores the exception, sets ERROR and returns, so trackFinished is not called.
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

public class AddItemsToFolderOperationImplementation extends AddItemsToFolderOperation
{
	private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(AddItemsToFolderOperation.class);

	/**
	 * Two stages per pair: searching, then assigning. With 3 pairs the total is 6, and after the
	 * first pair's search stageId is 1.
	 */
	private transient int stageCount;
	private transient int stageId;
	private transient String stageName;
	/**
	 * Written by stopTriggered from another thread and read only at the top of each loop pass.
	 */
	private transient boolean stopTriggered = false;

	@Override
	public void startTriggered() throws Exception
	{
		// Resolved once, before the thread starts, so every pair uses the same scope, and a
		// failure here is thrown from startTriggered.
		scope = executionContext.evalParameters(scope, this);

		startTriggerThread = new Thread(() -> {
			try
			{
				executionContext.closeAllTabs();

				addExecutionLog(iu.getFormattedString("Operation.Log.ScopeQuery", scope));
				long scopeCount = executionContext.nuixCase.count(scope);
				addExecutionLog(iu.getNumeralString("Operation.Log.ScopeCount", scopeCount));

				// Skipped pairs never advance stageId, so the ratio can stay below one even after
				// the run finishes.
				stageCount = (securedFolderQueries.size() * 2);
				stageId = 0;
				BulkAnnotater bulkAnnotater = executionContext.nuixUtilities.getBulkAnnotater();

				CaseFolders caseFolders = NuixUtils.getCaseFolders(executionContext);
				for (Object[] securedFolderQuery : securedFolderQueries)
				{
					if (stopTriggered)
					{
						executionState = ExecutionState.STOPPED;
						return;
					}

					// Column 0 holds the folder name and column 1 the query. A parameter failure
					// only warns and keeps the unresolved text.
					String folderName = securedFolderQuery[0].toString().trim();
					try
					{
						folderName = executionContext.evalParameters(folderName, this);
					}
					catch (ParameterException e)
					{
						addWarning(e.getLocalizedMessage());
					}

					String folderQuery = securedFolderQuery[1].toString().trim();
					try
					{
						folderQuery = executionContext.evalParameters(folderQuery, this);
					}
					catch (ParameterException e)
					{
						addWarning(e.getLocalizedMessage());
					}

					try
					{
						folderQuery = executionContext.evalParameters(folderQuery, this);
					}
					catch (ParameterException e)
					{
						LOGGER.error("Error finding unpacking exclusion query", e);
						exception = e;
						executionState = ExecutionState.ERROR;
						return;
					}

					// A blank name is only logged and a blank query raises a warning. Both skip
					// the pair without touching any items.
					if (folderName.length() == 0)
					{
						addExecutionLog(iu.getString("ItemsSecurityOperation.Log.SkippedBlankFolderName"));
						continue;
					}
					else if (folderQuery.length() == 0)
					{
						addWarning(iu.getFormattedString("ItemsSecurityOperation.Log.SkippedBlankQuery", folderName));
						continue;
					}

					// Folders are matched by name, so a second pair with the same name adds to the
					// same folder.
					Folder caseFolder = caseFolders.getFolderWithName(folderName);
					if (caseFolder == null)
					{
						caseFolder = caseFolders.createFolder(folderName);
						addExecutionLog(iu.getFormattedString("ItemsSecurityOperation.Log.CreatedFolder", folderName));
					}

					stageName = iu.getString("Operation.Stage.SearchingForItems");
					// The folder query is joined to the scope with AND, so only matches inside the
					// scope are assigned.
					String query = NuixUtils.addAndQuery(scope, folderQuery);
					Set<Item> items;

					try
					{
						// A set is used so that ancestors added below, which may also be hits, are
						// not counted twice in the logged size.
						items = new HashSet<>(executionContext.nuixCase.searchUnsorted(query));
						if(includeItemsInThePath)
						{
							Set<Item> pathItems = getPathItems(items);
							LOGGER.info("Detected " + pathItems.size() + " path items");
							items.addAll(pathItems);
						}
					}
					catch (IOException e)
					{
						LOGGER.error("Error running query " + query, e);
						exception = e;
						executionState = ExecutionState.ERROR;
						return;
					}

					++stageId;
					stageName = iu.getString("Operation.Stage.AssigningItems");

					try
					{
						// Membership is stored as custom metadata named from the folder id. Folder
						// id 7 gives "folder_security_7", set to TRUE on every found item.
						bulkAnnotater.putCustomMetadata("folder_security_" + caseFolder.getId(), Boolean.TRUE, items, "text", "api", null, null);
						addExecutionLog(iu.getNumeralFormattedString("ItemsSecurityOperation.Log.AssignedItems", items.size(), folderName));
					}
					catch (IOException e)
					{
						LOGGER.error("Error assigning items to folder " + folderName, e);
						exception = e;
						executionState = ExecutionState.ERROR;
						return;
					}

					++stageId;
				}

				trackFinished();
			}
			catch (Throwable e)
			{
				LOGGER.error("Operation unchecked exception", e);
				exception = e;
				executionState = ExecutionState.ERROR;
			}
		});

		startTriggerThread.setName("Automate - Operation " + getOperationName());
		startTriggerThread.start();
	}

	/**
	 * Collects only ancestors, not the items themselves. Walking up stops at the first parent
	 * already collected, because that parent's own ancestors were added when it was first seen, so
	 * shared parents are visited once.
	 */
	private Set<Item> getPathItems(Set<Item> items)
	{
		Set<Item> pathItems = new HashSet<>();

		for(Item item : items)
		{
			Item parent = item.getParent();

			while(parent != null && !pathItems.contains(parent))
			{
				pathItems.add(parent);
				parent = parent.getParent();
			}
		}

		return pathItems;
	}

	@Override
	public void stopTriggered()
	{
		stopTriggered = true;
	}

	@Override
	protected double getPercentageComplete()
	{
		// Example: stageId 3 of 6 gives 0.5. Until FINISHED the value is held at or below 0.9999,
		// and once started it is held at or above 0.0001, so a running job never shows 0% or 100%.
		double percentageComplete = 0;
		if(stageCount > 0)
		{
			percentageComplete = (double)stageId/(double)stageCount;
		}

		if(executionState != ExecutionState.FINISHED)
		{
			percentageComplete = Math.min(percentageComplete, 0.9999);
		}

		if(executionState != ExecutionState.NOT_STARTED)
		{
			percentageComplete = Math.max(percentageComplete, 0.0001);
		}
		return percentageComplete;
	}

	@Override
	public String getPrintablePercentageComplete()
	{
		// Produces text such as "50.00% / stage name". The percentage is left out when it is NaN,
		// and the separator appears only when both parts are present.
		String result = "";

		double percentageComplete = getNormalizedPercentageComplete();
		if(!Double.isNaN(percentageComplete))
		{
			result = String.format("%.2f%%", percentageComplete * 100);
		}

		if(stageName != null && stageName.length() > 0)
		{
			if(result.length() > 0)
			{
				result += " / ";
			}
			result += stageName;
		}

		return result;
	}
}
