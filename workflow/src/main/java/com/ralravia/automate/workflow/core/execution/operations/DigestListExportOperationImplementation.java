package com.ralravia.automate.workflow.core.execution.operations;

import com.ralravia.automate.utils.exceptions.ParameterException;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.workflow.ExecutionState;
import com.ralravia.automate.workflow.core.utils.digestlist.DigestHelper;

import java.io.IOException;

public class DigestListExportOperationImplementation extends DigestListExportOperation {

    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(DigestListExportOperation.class);

    private transient volatile DigestHelper digestHelper;
    private transient String stageName;

    @Override
    protected void startTriggered() throws Exception {
        // The export runs on its own thread so startTriggered returns at once. Every outcome sets
        // a final state: stopped, finished, or ERROR with the exception stored.
        startTriggerThread = new Thread(() -> {
            try {
                executionContext.closeAllTabs();

                // The helper is created before any evaluation, so stopTriggered and progress
                // reporting have an instance once the thread has started.
                digestHelper = new DigestHelper(executionContext.nuixCase);
                if (stopRequested) {
                    trackStopped();
                    return;
                }

                // Parameters are resolved in place, so the fields hold the evaluated values from
                // here on.
                digestListName = executionContext.evalParameters(digestListName, this);

                exportLocation = executionContext.evalParameters(exportLocation, this);

                addExecutionLog(iu.getFormattedString("DigestListExportOperation.Log.DigestListName", digestListName));

                // Export hashes to file
                addExecutionLog(iu.getFormattedString("DigestListExportOperation.Log.ExportLocation", exportLocation));

                stageName = iu.getString("DigestListExportOperation.Stage.ExportingDigestList");

                // Exports the Digest List to File
                digestHelper.exportDigestList(digestListName, exportLocation, overwriteIfExists);
                // A stop may come in while the export runs. It is checked again after
                // exportDigestList returns, so a stopped run never reports a list size or
                // finishes.
                if (stopRequested) {
                    trackStopped();
                    return;
                }

                addExecutionLog(iu.getNumeralString("DigestListExportOperation.Log.DigestListSize", digestHelper.getItemsProcessed()));

                trackFinished();
            } // Custom exception handling
            catch (ParameterException e) {
                LOGGER.error("Error evaluating parameters", e);
                exception = e;
                executionState = ExecutionState.ERROR;
            } catch (IllegalArgumentException | IOException e) {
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

    @Override
    protected void stopTriggered() {
        // digestHelper is set only inside the worker thread, so it is null if a stop arrives
        // before the thread has created it; the thread then checks stopRequested itself.
        DigestHelper helper = digestHelper;
        if (helper != null) {
            helper.requestStop();
        }
    }

    /**
     * Joins the available parts with " / ", for example "42.50% / stage name / items processed". A
     * NaN percentage, an empty stage or a zero count is left out.
     */
    @Override
    public String getPrintablePercentageComplete() {
        String result = "";

        double percentageComplete = getNormalizedPercentageComplete();
        if (!Double.isNaN(percentageComplete)) {
            result = String.format("%.2f%%", percentageComplete * 100.0d);
        }

        if (stageName != null && stageName.length() > 0) {
            if (result.length() > 0) result += " / ";
            result += stageName;
        }

        long itemsProcessed = 0;

        if (digestHelper != null) {
            itemsProcessed = digestHelper.getItemsProcessed();
        }

        if (itemsProcessed > 0) {
            if (result.length() > 0) result += " / ";
            result += iu.getNumeralString("DigestListExportOperation.Progress.ItemsProcessed", itemsProcessed);
        }

        return result;
    }

    @Override
    protected double getPercentageComplete() {
        double percentageComplete = 0;

        if (digestHelper != null) {
            percentageComplete = digestHelper.getExecutionProgress();
        }

        // Clamp percentage to a minimum of 0.0001 or 0.01% if execution has been started
        // Clamp percentage to a max of 0.9999 or 99.99% if execution has not finished
        if (executionState != ExecutionState.FINISHED) {
            percentageComplete = Math.min(percentageComplete, 0.9999);
        }
        if (executionState != ExecutionState.NOT_STARTED) {
            percentageComplete = Math.max(percentageComplete, 0.0001);
        }

        return percentageComplete;
    }

}
