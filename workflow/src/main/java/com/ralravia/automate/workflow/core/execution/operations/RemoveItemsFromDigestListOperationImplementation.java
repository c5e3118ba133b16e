/*
 * Removes the MD5 digests of items matched by a scope query from a named digest list, on a worker
 * thread. The worker first collects the items' MD5 hashes through the static DigestHelperUtils. It
 * then hands that set to a DigestHelper bound to the case, which removes them from the list. The
 * inDigestHelperUtils flag marks the hashing phase, so the printable progress reads the processed
 * count from the right source. The percentage averages the progress of both helpers. Stop requests
 * are forwarded to the DigestHelper, and stopRequested is checked after each phase.
 */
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

import nuix.Item;

public class RemoveItemsFromDigestListOperationImplementation extends RemoveItemsFromDigestListOperation {
    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(RemoveItemsFromDigestListOperation.class);

    /**
     * Created fresh for each run inside the worker and null until then, which the stop and
     * progress methods check.
     */
    private transient DigestHelper digestHelper;
    private transient String stageName;
    /**
     * True only while the hashing call runs; it tells getPrintablePercentageComplete to read the
     * static utility's count instead of the helper's.
     */
    private transient boolean inDigestHelperUtils;

    @Override
    protected void startTriggered() throws Exception {
        startTriggerThread = new Thread(() -> {
            try {
                executionContext.closeAllTabs();

                digestHelper = new DigestHelper(executionContext.nuixCase);
                // DigestHelperUtils is used through static calls, so its shared state is reset
                // here before this run's hashing and before the counters read later.
                DigestHelperUtils.resetState();

                scope = executionContext.evalParameters(scope, this);
                digestListName = executionContext.evalParameters(digestListName, this);

                addExecutionLog(iu.getFormattedString("RemoveItemsFromDigestListOperation.Log.DigestListName", digestListName));

                stageName = iu.getString("RemoveItemsFromDigestListOperation.Stage.GettingMD5Values");

                addExecutionLog(iu.getFormattedString("RemoveItemsFromDigestListOperation.Log.ScopeQuery", scope));
                Set<Item> items = executionContext.nuixCase.searchUnsorted(scope);
                int itemCount = items.size();
                addExecutionLog(iu.getNumeralString("RemoveItemsFromDigestListOperation.Log.ScopeCount", itemCount));

                inDigestHelperUtils = true;
                Set<MD5Hash> md5HashSet = DigestHelperUtils.getMd5HashSetFromItems(items);
                inDigestHelperUtils = false;

                // stopTriggered reaches only the DigestHelper, so a stop requested during hashing
                // is noticed here, after the hashes are built.
                if(stopRequested) {
                    trackStopped();
                    return;
                }

                int md5ValuesCount = md5HashSet.size();
                addExecutionLog(iu.getNumeralString("RemoveItemsFromDigestListOperation.Log.MD5ListSize", md5ValuesCount));

                // Invalid MD5s counted during hashing are reported as one warning with the count
                // rather than failing the run.
                int invalidMd5sCount = DigestHelperUtils.getInvalidMd5sCount();
                if (invalidMd5sCount > 0) {
                    addWarning(iu.getNumeralString("RemoveItemsFromDigestListOperation.Warning.InvalidMD5sFound", invalidMd5sCount));
                }

                // RemoveFromDigestList
                stageName = iu.getString("RemoveItemsFromDigestListOperation.Stage.RemovingMD5ValuesFromDigestList");
                int removedCount = digestHelper.removeFromDigestList(digestListName, md5HashSet);
                addExecutionLog(iu.getNumeralString("RemoveItemsFromDigestListOperation.Log.RemovedFromDigestList", removedCount));

                // Checked again after removal, so a stop requested during removal ends in the
                // stopped state rather than FINISHED.
                if (stopRequested) {
                    trackStopped();
                    return;
                }

                trackFinished();
            } catch (ParameterException e) {
                // Parameter evaluation errors are logged before being stored.
                LOGGER.error("Error evaluating parameters", e);
                this.exception = e;
                this.executionState = ExecutionState.ERROR;
            } catch (IllegalArgumentException | IOException e) {
                // IllegalArgumentException and IOException are stored and set ERROR without a log
                // entry; Throwable below catches everything else.
                this.exception = e;
                this.executionState = ExecutionState.ERROR;
            } catch (Throwable e) {
                LOGGER.error("Operation unchecked exception", e);
                this.exception = e;
                this.executionState = ExecutionState.ERROR;
            }
        });
        startTriggerThread.setName("Automate - Operation " + getOperationName());
        startTriggerThread.start();
    }

    @Override
    protected void stopTriggered() {
        if (digestHelper != null) {
            digestHelper.requestStop();
        }
    }

    @Override
    public String getPrintablePercentageComplete() {
        String result = "";
        double percentageComplete = getNormalizedPercentageComplete();
        if (!Double.isNaN(percentageComplete)) {
            result = String.format("%.2f%%",percentageComplete*100.0);
        }
        if (stageName != null && stageName.length() > 0) {
            if (result.length() > 0) {
                result += " / ";
            }
            result += stageName;
        }

        long itemsProcessed = 0L;
        // During hashing the count comes from the static utility; afterwards it comes from the
        // digest helper, once that exists.
        if(inDigestHelperUtils){
            itemsProcessed = DigestHelperUtils.getItemsProcessed();
        } else if (digestHelper != null) {
            itemsProcessed = digestHelper.getItemsProcessed();
        }

        if(itemsProcessed > 0) {
            if (result.length() > 0) {
                result += " / ";
            }
            result += iu.getNumeralString("RemoveItemsFromDigestListOperation.Progress.ItemsProcessed", itemsProcessed);
        }
        return result;
    }

    @Override
    protected double getPercentageComplete() {
        double percentageComplete = 0;
        if(digestHelper != null) {
            // Worked example: hashing progress 1.0 and removal progress 0.4 average to 0.7. The
            // clamps below keep the value between 0.0001 and 0.9999 until FINISHED.
            percentageComplete += digestHelper.getExecutionProgress() + DigestHelperUtils.getExecutionProgress();
            percentageComplete = percentageComplete / 2.0;
        }
        if (executionState != ExecutionState.FINISHED) {
            percentageComplete = Math.min(percentageComplete, 0.9999);
        }
        if (executionState != ExecutionState.NOT_STARTED) {
            percentageComplete = Math.max(percentageComplete, 0.0001);
        }
        return percentageComplete;
    }
}
