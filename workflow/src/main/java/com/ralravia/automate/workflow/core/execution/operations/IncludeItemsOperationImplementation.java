/*
 * Runs the include operation on its own thread. It resolves the scope first, then counts the scope
 * and builds a search query. For SPECIFIC, that query ORs the evaluated exclusion names inside
 * "exclusion:(...)"; for ALL, it uses "has-exclusion:1". It then bulk-includes every item the
 * query finds and marks the run finished. The worker thread writes stageId, stageCount and
 * stageName, and the progress methods read them to build the percentage and stage label.
 */
package com.ralravia.automate.workflow.core.execution.operations;

import com.ralravia.automate.utils.exceptions.ParameterException;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.workflow.ExecutionState;
import com.ralravia.automate.workflow.core.execution.options.general.ToInclude;
import com.ralravia.automate.workflow.core.utils.nuix.NuixUtils;

import java.io.IOException;
import java.util.Set;

import nuix.BulkAnnotater;
import nuix.Item;

public class IncludeItemsOperationImplementation extends IncludeItemsOperation {
	private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(IncludeItemsOperation.class);

	/**
	 * Progress state shared between the worker thread and the progress getters; marked transient
	 * so Java serialization of the operation leaves it out.
	 */
	private transient int stageCount;
	private transient int stageId;
	private transient String stageName;

	@Override
	public void startTriggered() throws Exception {
		// The scope parameters are evaluated on the calling thread before the worker starts, so a
		// failure here is thrown from startTriggered rather than being caught inside the thread.
		scope = executionContext.evalParameters(scope, this);

		startTriggerThread = new Thread(() -> {
			try {
				executionContext.closeAllTabs();

				stageId = 0;
				addExecutionLog(
						iu.getFormattedString("IncludeItemsOperation.Log.ScopeQuery", scope));
				long scopeCount = executionContext.nuixCase.count(scope);
				addExecutionLog(iu.getNumeralString("IncludeItemsOperation.Log.ScopeCount", scopeCount));
				addExecutionLog(iu.getFormattedString("IncludeItemsOperation.Log.Include",
						exclusionsToInclude.toString()));

				// A stop request seen after the scope count ends the thread through trackStopped
				// before any query is built.
				if (stopRequested) {
					trackStopped();
					return;
				}

				String query;
				if (exclusionsToInclude != ToInclude.ALL) {
					// There is one stage per named exclusion plus one for the final include, so
					// the three default names give 4. Blank or failed names never advance stageId,
					// so the progress ratio can jump at the end.
					stageCount = inclusions.size() + 1;
					addExecutionLog(iu.getFormattedString("IncludeItemsOperation.Log.SearchedFor",
							inclusions.size()));
					StringBuilder stringBuilder = new StringBuilder();
					stringBuilder.append("exclusion:(");
					for (Object[] inclusion : inclusions) {
						if (stopRequested) {
							trackStopped();
							return;
						}

						String inclusionName = (String) inclusion[0];
						// A ParameterException only adds a warning and drops that name from the
						// query. An IOException sets the ERROR state and ends the whole run.
						try {
							inclusionName = executionContext.evalParameters(inclusionName, this);

							if (inclusionName.length() == 0) {
								addExecutionLog(
										iu.getString("IncludeItemsOperation.Log.SkippedBlankInclusionName"));
								continue;
							}

							stageName = iu.getString("IncludeItemsOperation.Stage.SearchingForItems");

							// This per-name count only feeds the log line; the combined query
							// below is built separately from the string builder.
							String exclusionQuery = NuixUtils.addAndQuery(scope,
									"exclusion:\"" + inclusionName + "\"");
							long excludedCount = executionContext.nuixCase.count(exclusionQuery);

							addExecutionLog(
									iu.getNumeralFormattedString("IncludeItemsOperation.Log.InclusionName",
											excludedCount, inclusionName));

							// Every accepted name is appended as "name" followed by " OR ",
							// leaving a trailing separator for the substring call below to strip.
							stringBuilder.append("\"");
							stringBuilder.append(inclusionName);
							stringBuilder.append("\"").append(" OR ");

							stageId++;
						} catch (ParameterException e) {
							addWarning(e.getLocalizedMessage());
						} catch (IOException e) {
							LOGGER.error("Error running query ", e);
							exception = e;
							executionState = ExecutionState.ERROR;
							return;
						}
					}
					// Drops the final four characters, " OR ", and closes the group. For example,
					// names A and B give exclusion:("A" OR "B" OR , which becomes exclusion:("A"
					// OR "B").
					String queryRight = stringBuilder.substring(0, stringBuilder.length() - 4) + ")";
					query = NuixUtils.addAndQuery(scope, queryRight);
				} else {
					stageCount = 1;
					// ALL needs no name list; has-exclusion:1 matches any excluded item within the
					// scope, and the whole run counts as one stage.
					query = NuixUtils.addAndQuery(scope, "has-exclusion:1");
				}

				stageName = iu.getString("IncludeItemsOperation.Stage.IncludingItems");
				try {
					BulkAnnotater bulkAnnotater = executionContext.nuixUtilities.getBulkAnnotater();
					// The unsorted result set is passed straight to the bulk include, and its size
					// is what the total-included log reports.
					Set<Item> excludedItems = executionContext.nuixCase.searchUnsorted(query);
					bulkAnnotater.include(excludedItems);

					addExecutionLog(
							iu.getNumeralString("IncludeItemsOperation.Log.TotalIncluded", excludedItems.size()));

					stageId++;
				} catch (IOException e) {
					LOGGER.error("Error applying inclusion", e);
					exception = e;
					executionState = ExecutionState.ERROR;
					return;
				}

				trackFinished();
			} catch (Throwable e) {
				LOGGER.error("Operation unchecked exception", e);
				exception = e;
				executionState = ExecutionState.ERROR;
			}
		});
		startTriggerThread.setName("Automate - Operation " + getOperationName());
		startTriggerThread.start();
	}

	@Override
	protected double getPercentageComplete() {
		double percentageComplete = 0;
		if (stageCount > 0) {
			percentageComplete = ((double) stageId) / ((double) stageCount);
		}
		if (executionState != ExecutionState.FINISHED) {
			percentageComplete = Math.min(percentageComplete, 0.9999);
		}
		if (executionState != ExecutionState.NOT_STARTED) {
			percentageComplete = Math.max(percentageComplete, 0.0001);
		}
		return percentageComplete;
	}

	@Override
	public String getPrintablePercentageComplete() {
		String result = "";
		double percentageComplete = getNormalizedPercentageComplete();
		if (!Double.isNaN(percentageComplete)) {
			result = String.format("%.2f%%", percentageComplete * 100.0);
		}
		if (stageName != null && stageName.length() > 0) {
			if (result.length() > 0) {
				result = result + " / ";
			}
			result = result + stageName;
		}

		return result;
	}
}
