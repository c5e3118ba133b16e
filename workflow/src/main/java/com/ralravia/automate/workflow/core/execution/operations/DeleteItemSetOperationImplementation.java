/*
 * Deletes one named item set from the open case on a background thread, then reports progress and
 * the current stage to the caller. startTriggered closes all tabs, resolves parameters in
 * itemSetName, looks the set up by name and deletes it, recording the outcome through the
 * inherited execution log, exception and executionState fields. The stage field is written by the
 * worker thread and read by getPrintablePercentageComplete, which joins it to the percentage text.
 */
package com.ralravia.automate.workflow.core.execution.operations;

import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.workflow.ExecutionState;

import nuix.ItemSet;

public class DeleteItemSetOperationImplementation extends DeleteItemSetOperation {
	private final static LoggerWrapper LOGGER = LogManagerUtils.getLogger(DeleteItemSetOperation.class);

	private transient String stage;

	@Override
	protected void startTriggered() throws Exception {
		startTriggerThread = new Thread(() -> {
			try
			{
				executionContext.closeAllTabs();

				itemSetName = executionContext.evalParameters(itemSetName, this);
				addExecutionLog(iu.getFormattedString("DeleteItemSetOperation.Log.ItemSetName", itemSetName));

				ItemSet itemSet = executionContext.nuixCase.findItemSetByName(itemSetName);
				// A missing set ends the run in ERROR without throwing, so the catch block below
				// is not reached and trackFinished is skipped.
				if (itemSet == null) {
					Exception e = new Exception(iu.getFormattedString("DeleteItemSetOperation.Exception.DoesNotExist", itemSetName));
					LOGGER.error("Item set " + itemSetName + " does not exist", e);
					exception = e;
					executionState = ExecutionState.ERROR;
					return;
				}
				// Set just before the delete call so the progress text shows this stage while the
				// case is being changed.
				stage = iu.getString("DeleteItemSetOperation.Stage.DeletingItemSet");
				executionContext.nuixCase.deleteItemSet(itemSet);
				addExecutionLog(iu.getString("DeleteItemSetOperation.Log.DeletedItemSet"));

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

	@Override
	protected double getPercentageComplete() {
		// No progress count is kept here, so the base stays 0.0 and the clamps below yield 0.0
		// before start and 0.0001 in every other state.
		double percentageComplete = 0.0;
		if (executionState != ExecutionState.FINISHED) {
			/* This is the percentage complete an operation can never achieve,
			 * unless it has finished.
			 */
			percentageComplete = Math.min(percentageComplete, 0.9999);
		}
		if (executionState != ExecutionState.NOT_STARTED) {
			/* This is the percentage complete an operation always exceeds
			 * if it has started.
			 */
			percentageComplete = Math.max(percentageComplete, 0.0001);
		}
		return percentageComplete;
	}

	@Override
	public String getPrintablePercentageComplete() {
		String result = "";
		double percentageComplete = getNormalizedPercentageComplete();
		if (!Double.isNaN(percentageComplete)) {
			// For example, a normalized value of 0.25 prints as "25.00%".
			result = String.format("%.2f%%", percentageComplete * 100d);
		}
		if (result.length() > 0) {
			result += " / ";
		}
		if (stage != null) {
			result = result + stage;
		}

		return result;
	}
}
