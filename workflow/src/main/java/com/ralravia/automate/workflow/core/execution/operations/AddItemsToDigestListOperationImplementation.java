package com.ralravia.automate.workflow.core.execution.operations;

import com.ralravia.automate.utils.exceptions.ParameterException;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.workflow.ExecutionState;
import com.ralravia.automate.workflow.core.utils.digestlist.DigestHelper;
import com.ralravia.automate.workflow.core.utils.digestlist.DigestHelperUtils;
import com.ralravia.automate.workflow.core.utils.digestlist.MD5Hash;

import java.io.IOException;
import java.nio.file.NoSuchFileException;
import java.util.Set;

import nuix.Item;

public class AddItemsToDigestListOperationImplementation
        extends AddItemsToDigestListOperation {

	private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(AddItemsToDigestListOperation.class);
	private transient DigestHelper digestHelper;
    // Useful to track entry points related to the multiple tasks performed
    // in this operation
    private transient String stageName;
    // Informs whether the thread is running digestHelper or DigestHelperUtils functions
    private transient boolean inDigestHelperUtils;

	@Override
	protected void startTriggered()
			throws Exception {

		startTriggerThread = new Thread(() -> {
			try {
				// Parameters are evaluated on the worker thread here, so parameter errors are
				// caught below as ParameterException rather than thrown to the caller.
				executionContext.closeAllTabs();

				digestHelper = new DigestHelper(executionContext.nuixCase);
				// DigestHelperUtils keeps static progress and counters, which are cleared before
				// each run.
				DigestHelperUtils.resetState();

				scope = executionContext.evalParameters(scope, this);
				digestListName = executionContext.evalParameters(digestListName, this);

				addExecutionLog(iu.getFormattedString("AddItemsToDigestListOperation.Log.DigestListName", digestListName));
				addExecutionLog(iu.getFormattedString("AddItemsToDigestListOperation.Log.CreateDigestListIfDoesNotExist",
						createIfDoesntExist));

				Set<Item> items;

				stageName = iu.getString("AddItemsToDigestListOperation.Stage.GettingMDValues");

				addExecutionLog(iu.getFormattedString("AddItemsToDigestListOperation.Log.ScopeQuery", scope));

				// Search the case
				items = executionContext.nuixCase.searchUnsorted(scope);
				addExecutionLog(iu.getNumeralString("AddItemsToDigestListOperation.Log.ScopeCount", items.size()));

				// This flag tells getPrintablePercentageComplete which helper's processed count to
				// show. It is not reset if hashing throws.
				inDigestHelperUtils = true;
				Set<MD5Hash> md5HashSet = DigestHelperUtils.getMd5HashSetFromItems(items);
				inDigestHelperUtils = false;

				// Stop is checked only between stages; within a stage it depends on the helper
				// honouring requestStop.
				if (stopRequested) {
					trackStopped();
					return;
				}

				int md5ValuesCount = md5HashSet.size();
				addExecutionLog(iu.getNumeralString("AddItemsToDigestListOperation.Log.MDListSize", md5ValuesCount));

				// Invalid digests produce a warning, not an error, and are left out of the set.
				int invalidMd5sCount = DigestHelperUtils.getInvalidMd5sCount();
				if (invalidMd5sCount > 0) {
					addWarning(iu.getNumeralString("AddItemsToDigestListOperation.Warning.Found", invalidMd5sCount));
				}

				stageName = iu.getString("AddItemsToDigestListOperation.Stage.AddingMDToDigestList");

				try {
					int addedCount = digestHelper.addToDigestList(digestListName, md5HashSet);
					addExecutionLog(iu.getNumeralString("AddItemsToDigestListOperation.Log.Added", addedCount));
				} catch (NoSuchFileException e) {
					if (!createIfDoesntExist) {
						throw e;
					}

					digestHelper.createDigestList(digestListName, digestLocation, md5HashSet);
					addExecutionLog(iu.getNumeralFormattedString("AddItemsToDigestListOperation.Log.CreatedNewDigestListInLocation",
							md5ValuesCount, digestLocation));
				}

				if (stopRequested) {
					trackStopped();
					return;
				}

				trackFinished();
			} catch (ParameterException e) {
				LOGGER.error("Error evaluating parameters", e);

				// Make sure Automate is aware of this exception
				exception = e;

				// Note this operation has encountered an error
				executionState = ExecutionState.ERROR;
			} catch (IllegalArgumentException | IOException e) {
				// Make sure Automate is aware of this exception
				exception = e;

				// Note this operation has encountered an error
				executionState = ExecutionState.ERROR;
			} catch (Throwable e) {
				LOGGER.error("Operation unchecked exception", e);

				// Make sure Automate is aware of this exception
				exception = e;

				// Note this operation has encountered an error
				executionState = ExecutionState.ERROR;
			}
		});

		startTriggerThread.setName("Automate - Operation " + getOperationName());
		startTriggerThread.start();
	}

	@Override
	protected void resumeTriggered() {
        // Not supported
	}

	@Override
	protected void pauseTriggered() {
        // Not supported
	}

	@Override
	protected void stopTriggered() {
        // The helper is created on the worker thread and may not exist yet
        if (digestHelper != null) {
            digestHelper.requestStop();
        }
	}

	// Overriding this method so Automate does not block until
    // a minimum % is reached
    @Override
    public void updateState() {

    }

    @Override
    public String getPrintablePercentageComplete() {
        String result = "";
        double percentageComplete = getNormalizedPercentageComplete();

        if(!Double.isNaN(percentageComplete)) {
            result = String.format("%.2f%%", percentageComplete * 100);
        }

        if(stageName != null && stageName.length() > 0) {
            // Only add formatting elements if we collected a percentage
            // complete string above
            // In other words, we don't want to insert "/" if we will only
            // be displaying stage name
            if(result.length() > 0) {
                result += " / ";
            }

            result += stageName;
        }

		long itemsProcessed = 0;
		// While hashing is under way the static utility count is shown; afterwards the helper's
		// count is shown.
		if (inDigestHelperUtils) {
			itemsProcessed = DigestHelperUtils.getItemsProcessed();
		} else if (digestHelper != null) {
			itemsProcessed = digestHelper.getItemsProcessed();
		}

		if(itemsProcessed > 0) {
            // Only add formatting element if we have more than 0 items
            if(result.length() > 0) {
                result += " / ";
            }

            result += iu.getNumeralString("AddItemsToDigestListOperation.Progress.ItemsProcessed", itemsProcessed);
        }

        return result;
    }

    @Override
    protected double getPercentageComplete() {
        double percentageComplete = 0;
        if (digestHelper != null) {
            // Two stages are averaged equally, for example hashing 1.0 and adding 0.4 gives 0.7.
            percentageComplete = (digestHelper.getExecutionProgress() + DigestHelperUtils.getExecutionProgress()) / 2;
        }

        // Capped at 99.99% until FINISHED and raised to at least 0.01% once started, so a running
        // operation never shows 0% or 100%.
        if(executionState != ExecutionState.FINISHED) {
            percentageComplete = Math.min(percentageComplete, 0.9999);
        }

        if(executionState != ExecutionState.NOT_STARTED) {
            percentageComplete = Math.max(percentageComplete, 0.0001);
        }
        return percentageComplete;
    }
}
