/*
 * Deletes production sets from the open case on a background thread, either every set or those
 * named in productionSetNames, keeping only sets whose frozen state matches productionSetState.
 * startTriggered picks the candidates and hands each to deleteProductionSet, which applies the
 * state filter. The worker thread updates the stage strings and counters that the progress methods
 * read from another thread. The deleted total comes from the case's set count before and after the
 * loop rather than from a per-delete tally.
 */
package com.ralravia.automate.workflow.core.execution.operations;

import com.ralravia.automate.utils.exceptions.ParameterException;
import com.ralravia.automate.utils.general.FormattingUtils;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.workflow.ExecutionState;
import com.ralravia.automate.workflow.core.execution.options.general.ToInclude;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import nuix.ProductionSet;

public class DeleteProductionSetOperationImplementation extends DeleteProductionSetOperation {
	private final static LoggerWrapper LOGGER = LogManagerUtils.getLogger(DeleteProductionSetOperation.class);

	private transient String stageName;
	private transient String stageDeleting;
	/**
	 * Total and finished counts of candidates for the progress ratio; a candidate counts as
	 * finished even when it was skipped or not found.
	 */
	private transient int productionSetsToProcess;
	private transient int productionSetsProcessed;

	@Override
	protected void startTriggered() throws Exception {
		startTriggerThread = new Thread(() -> {
			try {
				executionContext.closeAllTabs();

				// With evalParameters true, a failing parameter is recorded in exception and
				// executionState inside getJoinedProductionSetNames and its raw name is logged
				// instead.
				addExecutionLog(iu.getFormattedString("DeleteProductionSetOperation.Log.ProductionSets", getJoinedProductionSetNames(true)));
				addExecutionLog(iu.getFormattedString("DeleteProductionSetOperation.Log.ProductionSetState", productionSetState));

				stageName = iu.getString("DeleteProductionSetOperation.Stage.DeletingProductionSets");
				
				productionSetsProcessed = 0;
				// Counted before any deletion so the count after the loop gives the number
				// actually removed; for example 5 before and 3 after logs 2, which leaves out sets
				// kept by the state filter.
				int productionSetCountBefore = executionContext.nuixCase.getProductionSets().size();
				
				if (productionSetsToDelete == ToInclude.ALL) {
					// Every set is passed on, and deleteProductionSet still keeps those whose
					// frozen state does not match.
					List<ProductionSet> productionSets = executionContext.nuixCase.getProductionSets();
					productionSetsToProcess = productionSets.size();
					for (ProductionSet productionSet : productionSets) {
						if (stopRequested) {
							trackStopped();
							return;
						}

						deleteProductionSet(productionSet);
						productionSetsProcessed++;
					}
				} else {
					productionSetsToProcess = productionSetNames.size();
					for (Object[] productionSetName : productionSetNames) {
						if (stopRequested) {
							trackStopped();
							return;
						}

						String name = (String) productionSetName[0];
						name = executionContext.evalParameters(name, this);
						// Blank rows are skipped silently, while a non-blank name with no matching
						// set only adds a warning and the loop goes on.
						if (name.trim().length() > 0) {
							ProductionSet productionSet = executionContext.nuixCase.findProductionSetByName(name);
							if (productionSet != null) {
								deleteProductionSet(productionSet);
							} else {
								addWarning(iu.getFormattedString("DeleteProductionSetOperation.Warning.CouldNotFindProductionSetWithName", name));
							}
						}
						// Incremented for every row, including blank and unmatched ones, so the
						// ratio can reach productionSetsToProcess.
						productionSetsProcessed++;
					}
				}
				
				int productionSetCountAfter = executionContext.nuixCase.getProductionSets().size();
				int productionSetsDeleted = productionSetCountBefore - productionSetCountAfter;
				addExecutionLog(iu.getNumeralString("DeleteProductionSetOperation.Log.DeletedProductionSets", productionSetsDeleted));
				trackFinished();
			} catch (IOException e) {
				// If an error occurred catch this exception and store it in our local field.
				LOGGER.error("Error finding Production Set by name", e);
				exception = e;
				executionState = ExecutionState.ERROR;
			} catch (Throwable e) {
				LOGGER.error("Operation unchecked exception", e);
				exception = e;
				executionState = ExecutionState.ERROR;
			}
		});

		startTriggerThread.setName("Automate - Operation " + getOperationName());

		startTriggerThread.start();
	}

	/**
	 * Chooses by productionSetState whether the given set is deleted: FROZEN removes only frozen
	 * sets, UNFROZEN only unfrozen ones, FROZEN_AND_UNFROZEN any set, and any other value none.
	 * stageDeleting is set first, so the progress text names the set being considered even when it
	 * is kept.
	 */
	private void deleteProductionSet(ProductionSet productionSet) {
		stageDeleting = productionSet.getName();
		boolean toDelete = false;

		switch (productionSetState) {
		case FROZEN:
			if (productionSet.isFrozen()) {
				toDelete = true;
			}
			break;
		case UNFROZEN:
			if (!productionSet.isFrozen()) {
				toDelete = true;
			}
			break;
		case FROZEN_AND_UNFROZEN:
			toDelete = true;
			break;
		default:
			// Do Nothing
			break;
		}

		if (toDelete) {
			productionSet.delete();
			addExecutionLog(iu.getFormattedString("DeleteProductionSetOperation.Log.DeletedProductionSet", productionSet.getName()));
		}
	}

	/**
	 * Builds the log text for the selection: non-blank names, evaluated when asked, joined with ";
	 * ", or the fixed word "All" when every set is chosen; rows "A", "" and "B" give "A; B". A
	 * failed evaluation keeps the raw name and records the error in exception and executionState.
	 */
	private String getJoinedProductionSetNames(boolean evalParameters) {
		List<String> names = new ArrayList<String>();
		for (Object[] row : productionSetNames) {
			String name = (String) row[0];
			if (evalParameters) {
				try {
					name = executionContext.evalParameters(name, this);
				} catch (ParameterException e) {
					LOGGER.error("Error evaluating parameter", e);
					exception = e;
					executionState = ExecutionState.ERROR;
				}
			}
			if (name.trim().length() > 0) {
				names.add(name);
			}
		}

		return (productionSetsToDelete == ToInclude.ALL) ? "All" : String.join("; ", names);
	}

	@Override
	protected double getPercentageComplete() {
		double percentageComplete = 0.0;
		if (productionSetsToProcess > 0) {
			// For example 2 of 4 processed gives 0.5 before clamping.
			percentageComplete = ((double) productionSetsProcessed) / ((double) productionSetsToProcess);
		}
		// With the clamps, 4 of 4 reports 0.9999 until the state is FINISHED, and 0 of 4 reports
		// 0.0001 once the run has started.
		if (executionState != ExecutionState.FINISHED) {
			/*
			 * This is the percentage complete an operation can never achieve, unless it
			 * has finished.
			 */
			percentageComplete = Math.min(percentageComplete, 0.9999);
		}
		if (executionState != ExecutionState.NOT_STARTED) {
			/*
			 * This is the percentage complete an operation always exceeds if it has started.
			 */
			percentageComplete = Math.max(percentageComplete, 0.0001);
		}
		return percentageComplete;
	}

	@Override
	public String getPrintablePercentageComplete() {
		double percentageComplete = getNormalizedPercentageComplete();
		// The percentage is always printed, then the stage and, once a set has been reached, its
		// name, each passed through FormattingUtils.stageToString, as in "50.00% / stage / set
		// name".
		String result = String.format("%.2f%%", percentageComplete * 100d);

		if (stageName != null) {
			result += " / " + FormattingUtils.stageToString(stageName);
			if (stageDeleting != null) {
				result += " / " + FormattingUtils.stageToString(stageDeleting);
			}
		}

		return result;

	}
}
