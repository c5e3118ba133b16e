/*
 * Deletes the configured digest list on a background thread. The thread evaluates the list name,
 * logs the settings, creates a DigestHelper over the current case and asks it to delete the list
 * from the selected locations. A stop request is checked before and after that call. stopTriggered
 * passes the stop on to the helper once it exists. Progress values and the processed item count
 * come from the helper, and the percentage is 0 until the helper is created.
 */
package com.ralravia.automate.workflow.core.execution.operations;

import com.ralravia.automate.utils.exceptions.ParameterException;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.workflow.ExecutionState;
import com.ralravia.automate.workflow.core.utils.digestlist.DigestHelper;
import com.ralravia.automate.workflow.core.utils.digestlist.DigestLocation;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class DeleteDigestListOperationImplementation extends DeleteDigestListOperation {
	private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(DeleteDigestListOperation.class);
	/**
	 * Stays null until the worker thread creates it, so the stop and progress methods check for
	 * null before using it.
	 */
	private transient DigestHelper digestHelper;
	/**
	 * Set once the settings are logged and shown as the stage part of the progress text.
	 */
	private transient String stageName;

	@Override
	protected void startTriggered() throws Exception {
		startTriggerThread = new Thread(() -> {
			try {

				// Close all tabs and windows
				executionContext.closeAllTabs();

				// Evaluate parameters
				digestListName = executionContext.evalParameters(digestListName, this);

				// Output execution parameters
				addExecutionLog(iu.getFormattedString("DeleteDigestListOperation.Log.DigestListName", digestListName));
				addExecutionLog(iu.getFormattedString("DeleteDigestListOperation.Log.DeleteFrom", getJoinedDigestLocations()));

				// Report stage name.
				stageName = iu.getString("DeleteDigestListOperation.Stage.DeletingDigestList");

				// Initialize DigestHelper to delete digest list.
				digestHelper = new DigestHelper(executionContext.nuixCase);
				if (stopRequested) {
					trackStopped();
					return;
				}
				digestHelper.deleteDigestList(digestListName, digestLocations);

				// A stop is checked again after the helper returns. A stopped run is reported as
				// stopped, not finished, even if some locations were already deleted.
				if (stopRequested) {
					trackStopped();
					return;
				}

				// Reached only when deleteDigestList returns without throwing and no stop was
				// requested.
				addExecutionLog(iu.getString("DeleteDigestListOperation.Log.DigestListDeletedFromAllLocations"));

				trackFinished();

			} catch (ParameterException e) {
				LOGGER.error("Error evaluating parameters", e);
				exception = e;
				executionState = ExecutionState.ERROR;

			} catch (IOException e) {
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
	 * Location names are joined with "; " in the set's iteration order, and that order is not
	 * fixed for a HashSet.
	 */
	private String getJoinedDigestLocations() {
		List<String> locations = new ArrayList<>(3);
		for (DigestLocation location: digestLocations)
			locations.add(location.toString());
		return String.join("; ", locations);
	}

	/**
	 * A stop that comes before the helper is created does nothing here. The check after the
	 * helper is created sees stopRequested, and the deletion does not start.
	 */
	@Override
	protected void stopTriggered() {
		if (digestHelper != null)
			digestHelper.requestStop();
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
				result += " / ";
			}

			result += stageName;
		}

		long itemsProcessed = 0;
		if (digestHelper != null)
			itemsProcessed = digestHelper.getItemsProcessed();

		// The item count is added only after the helper reports at least one processed item.
		// Before that, the text shows only the percentage and the stage.
		if (itemsProcessed > 0) {
			if (result.length() > 0) {
				result += " / ";
			}

			result += iu.getNumeralString("DeleteDigestListOperation.Progress.ItemsProcessed", itemsProcessed);
		}

		return result;
	}

	@Override
	protected double getPercentageComplete() {
		// Until the helper exists, progress is 0. The floor below raises it to 0.0001 once the run
		// has left NOT_STARTED.
		double percentageComplete = 0.0;
		if (digestHelper != null)
			percentageComplete = digestHelper.getExecutionProgress();
		percentageComplete = executionState != ExecutionState.FINISHED ? Math.min(percentageComplete, 0.9999) : percentageComplete;
		percentageComplete = executionState != ExecutionState.NOT_STARTED ? Math.max(percentageComplete, 0.0001) : percentageComplete;
		return percentageComplete;
	}
}
