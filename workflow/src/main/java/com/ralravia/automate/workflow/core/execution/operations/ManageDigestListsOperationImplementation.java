/*
 * Runs a digest-list operation on a named worker thread. The worker evaluates the names of the two
 * input lists and of the result, then hands them, with the chosen operation and location, to a
 * helper built on the case, and logs the size of the resulting list. The helper and the current
 * stage name are kept in fields, so the stop hook and the progress methods can read them while the
 * worker runs. Any failure ends in the error state.
 */
package com.ralravia.automate.workflow.core.execution.operations;

import com.ralravia.automate.utils.exceptions.ParameterException;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.workflow.ExecutionState;
import com.ralravia.automate.workflow.core.utils.digestlist.DigestHelper;

import java.io.IOException;

public class ManageDigestListsOperationImplementation extends ManageDigestListsOperation {
	
	private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(ManageDigestListsOperation.class);


	private transient DigestHelper digestHelper;
	private transient String stageName;
	
	
	@Override
	protected void startTriggered() throws Exception {

		// The work runs on its own thread, so this method returns at once. The outcome is reported
		// only through trackStopped, trackFinished, or the exception and executionState fields set
		// in the catch blocks.
		startTriggerThread = new Thread(() -> {
			try
			{
				// close any open tabs
				executionContext.closeAllTabs();

				digestHelper = new DigestHelper(executionContext.nuixCase);
				// This first stop check comes before any parameter is evaluated or any list is
				// written.
				if (stopRequested) {
					trackStopped();
					return;
				}

				// Evaluation overwrites the configured fields in place, so the log lines below
				// show the evaluated names. digestOperation and resultLocation are used as
				// configured. A ParameterException thrown here lands in the first catch.
				digestListA = executionContext.evalParameters(digestListA, this);
				digestListB = executionContext.evalParameters(digestListB, this);
				resultName = executionContext.evalParameters(resultName, this);

				addExecutionLog(iu.getFormattedString("ManageDigestListsOperation.Log.DigestListA", digestListA));
				addExecutionLog(iu.getFormattedString("ManageDigestListsOperation.Log.DigestListB", digestListB));
				addExecutionLog(iu.getFormattedString("ManageDigestListsOperation.Log.Operation", digestOperation));
				addExecutionLog(iu.getFormattedString("ManageDigestListsOperation.Log.ResultingDigestListName", resultName));
				addExecutionLog(iu.getFormattedString("ManageDigestListsOperation.Log.ResultingDigestListLocation", resultLocation));

				// This only logs. Whether an existing list is replaced is left to
				// manageDigestLists through the overwriteIfExists argument.
				if (overwriteIfExists && digestHelper.getDigestListExists(resultName, resultLocation)) {
					addExecutionLog(iu.getString("ManageDigestListsOperation.Log.OverwritingExistingDigestList"));
				}

				// The stage is set before the long call so that getPrintablePercentageComplete can
				// show it while the call runs.
				stageName = iu.getString("ManageDigestListsOperation.Stage.PerformingOperationAndWritingResultingList");
				final int resultCount = digestHelper.manageDigestLists(digestListA, digestListB, digestOperation, resultName, resultLocation, overwriteIfExists);

				// Handle stop requested
				if (stopRequested) {
					trackStopped();
					return;
				}

				addExecutionLog(iu.getNumeralString("ManageDigestListsOperation.Log.ResultingDigestListSize", resultCount));

				trackFinished();
				
			} catch (ParameterException e) {
				LOGGER.error("Error evaluating parameters", e);
				exception = e;
				executionState = ExecutionState.ERROR;
			}
			catch (IllegalArgumentException | IOException e) {
				// These two exception types are recorded without a log line, unlike the other two
				// catches.
				exception = e;
				executionState = ExecutionState.ERROR;
			}
			catch (final Throwable e)
			{
				// capture any unchecked exceptions
				LOGGER.error("Operation unchecked exception", e);
				exception = e;
				executionState = ExecutionState.ERROR;
			}
		});

		startTriggerThread.setName("Automate - Operation " + getOperationName());
		startTriggerThread.start();
	}


	@Override
	protected void stopTriggered() {
		// If a stop arrives before the worker thread has created the helper, the worker checks
		// stopRequested itself once the helper exists.
		final DigestHelper helper = digestHelper;
		// Reading the field once into a local means the null check and the requestStop call use
		// the same reference, even if the worker assigns the field between them.
		if (helper != null) {
			helper.requestStop();
		}
	}

	
	@Override
	public String getPrintablePercentageComplete()
	{
		String result = "";
		// A NaN leaves the percentage out. The parts join with " / ", for example 0.5 gives
		// "50.00% / stage name / items text", and nothing at all gives "".
		double percentageComplete = getNormalizedPercentageComplete();
		if(!Double.isNaN(percentageComplete)) {
			result = String.format("%.2f%%", percentageComplete * 100);
		}
		
		if (stageName != null && stageName.length() > 0) {
			if (result.length() > 0) {
				result += " / ";
			}
			result += stageName;
		}
		
		// The count stays 0 until the helper exists, which drops the count part.
		long itemsProcessed = 0;
		if (digestHelper != null) {
			itemsProcessed = digestHelper.getItemsProcessed();
		}
		if (itemsProcessed > 0) {
			if (result.length() > 0) {
				result += " / ";
			}
			result += iu.getNumeralString("ManageDigestListsOperation.Progress.ItemsProcessed", itemsProcessed);
		}

		return result;
	}


	@Override
	protected double getPercentageComplete() {
		double percentageComplete = 0;
		if (digestHelper != null) {
			percentageComplete = digestHelper.getExecutionProgress();
		}

		// The clamps keep the bar moving but never full before finishing. For example, helper
		// progress 1.0 while running gives 0.9999, and 0 after start gives 0.0001. Only a 0 in
		// NOT_STARTED is returned as 0.
		if (executionState != ExecutionState.FINISHED) {
			percentageComplete = Math.min(percentageComplete, 0.9999);
		}
		if (executionState != ExecutionState.NOT_STARTED) {
			percentageComplete = Math.max(percentageComplete, 0.0001);
		}
		return percentageComplete;
	}
}
