package com.ralravia.automate.workflow.core.execution.operations;

import com.ralravia.automate.utils.exceptions.ParameterException;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.workflow.ExecutionState;
import com.ralravia.automate.workflow.core.utils.digestlist.DigestHelper;
import com.ralravia.automate.workflow.core.utils.digestlist.DigestHelperUtils;
import com.ralravia.automate.workflow.core.utils.digestlist.MD5Hash;

import java.io.IOException;
import java.util.Set;

/**
 * Runs the digest-list import on a worker thread in two stages. First the static DigestHelperUtils
 * reads MD5 hashes from the file into a set. Then a DigestHelper built on the case imports that
 * set as a digest list. The stageName and inDigestHelperUtils fields, written by the worker, tell
 * the progress methods which stage and which counter to report. Progress also reads the static
 * state of DigestHelperUtils, so that state is reset at the start of each run.
 */
public class DigestListImportOperationImplementation extends DigestListImportOperation {

    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(DigestListImportOperation.class);

    private transient DigestHelper digestHelper;
    private transient String stageName;

    /**
     * Set only while the file is being read. It tells getPrintablePercentageComplete to show the
     * static reader's item count instead of the helper's count.
     */
    private boolean inDigestHelperUtils;

    @Override
    protected void startTriggered() throws Exception {
        // All the work runs off the caller's thread. startTriggered returns at once, and the
        // outcome is recorded through trackStopped, trackFinished or the ERROR state.
        startTriggerThread = new Thread(() -> {
            try {
                executionContext.closeAllTabs();

                digestHelper = new DigestHelper(executionContext.nuixCase);
                // Clears the counters left by any earlier run. Without this, the invalid-hash
                // count and the reading progress could carry over from a previous import.
                DigestHelperUtils.resetState();

                // Parameters are resolved in place, so from here on the fields hold the evaluated
                // values that appear in the logs.
                digestListName = executionContext.evalParameters(digestListName, this);

                importFromLocation = executionContext.evalParameters(importFromLocation, this);

                addExecutionLog(iu.getFormattedString("DigestListImportOperation.Log.DigestListName", digestListName));
                addExecutionLog(iu.getFormattedString("DigestListImportOperation.Log.OverwriteIfExists", overwriteIfExists));


                // Imports hashes as a temporary Digest List
                stageName = iu.getString("DigestListImportOperation.Stage.ReadingMD5ValuesFromFile");

                inDigestHelperUtils = true;
                // A set of hashes, so duplicate hashes in the file are counted once in the list
                // size logged below.
                Set<MD5Hash> md5HashSet = DigestHelperUtils.getMd5HashSetFromFile(importFromLocation);
                inDigestHelperUtils = false;
                // The stop check comes only after reading finishes. A stop requested during the
                // file read takes effect here, before anything is imported.
                if (stopRequested) {
                    trackStopped();
                    return;
                }
                int md5ValuesCount = md5HashSet.size();

                addExecutionLog(iu.getFormattedString("DigestListImportOperation.Log.ImportedMD5HashesFrom", importFromLocation));
                addExecutionLog(iu.getNumeralString("DigestListImportOperation.Log.MD5ListSize", md5ValuesCount));

                // Read from the static reader state that was filled during getMd5HashSetFromFile.
                // A count above zero gives a warning, not an error, and the import goes on with
                // the valid hashes.
                int invalidMd5sCount = DigestHelperUtils.getInvalidMd5sCount();
                if (invalidMd5sCount > 0) {
                    addWarning(iu.getNumeralString("DigestListImportOperation.Warning.FoundInvalidHashes", invalidMd5sCount));
                }

                // Import Digest List from temporary digest list
                stageName = iu.getString("DigestListImportOperation.Stage.ImportingAsNuixDigestList");

                // The second stopRequested check lets a stop that arrived during the import, which
                // stopTriggered forwards to the helper, end the run as stopped rather than
                // finished.
                digestHelper.importDigestList(digestListName, importToLocation, md5HashSet, overwriteIfExists);
                if (stopRequested) {
                    trackStopped();
                    return;
                }

                addExecutionLog(iu.getFormattedString("DigestListImportOperation.Log.DigestListImportedTo", importToLocation));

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
        // The thread name includes the operation name, so the worker can be told apart from
        // others.
        startTriggerThread.setName("Automate - Operation " + getOperationName());
        startTriggerThread.start();
    }

    @Override
    protected void stopTriggered() {
        // digestHelper is null if a stop arrives before the worker thread has created it.
        DigestHelper helper = digestHelper;
        if (helper != null) {
            helper.requestStop();
        }
    }

    @Override
    public String getPrintablePercentageComplete() {
        String result = "";

        // A NaN value leaves the percentage out, so the text may hold only the stage and the
        // count.
        double percentageComplete = getNormalizedPercentageComplete();
        if (!Double.isNaN(percentageComplete)) {
            result = String.format("%.2f%%", percentageComplete * 100.0d);
        }

        if (stageName != null && stageName.length() > 0) {
            if (result.length() > 0) result += " / ";
            result += stageName;
        }

        long itemsProcessed = 0;

        // During file reading the count comes from the static reader. Afterwards it comes from the
        // helper, and before the helper exists it stays 0 and is not shown.
        if (inDigestHelperUtils) {
            itemsProcessed = DigestHelperUtils.getItemsProcessed();
        } else if (digestHelper != null) {
            itemsProcessed = digestHelper.getItemsProcessed();
        }

        if (itemsProcessed > 0) {
            if (result.length() > 0) result += " / ";
            result += iu.getNumeralString("DigestListImportOperation.Progress.ItemsProcessed", itemsProcessed);
        }

        return result;
    }

    @Override
    protected double getPercentageComplete() {
        double percentageComplete = 0;

        // Until the helper is created, the raw progress stays 0 and only the clamps below apply.
        if (digestHelper != null) {
            // Import process consists of reading MD5 values from file
            // and of importing them as a Nuix Digest List
            // The Digest List import stage is weighted at 25% of the MD5 reading stage
            double digestListImportProgress = digestHelper.getExecutionProgress() * 0.25;
            double md5ReadingProgress = DigestHelperUtils.getExecutionProgress();

            // Example: reading done (1.0) and import at 0.4 gives (0.1 + 1.0) / 1.25 = 0.88. Both
            // stages complete give (0.25 + 1.0) / 1.25 = 1.0.
            percentageComplete = (digestListImportProgress + md5ReadingProgress) / (1 + 0.25);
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
