/*
 * Removes the items matched by the scope query from a named item set, on a worker thread. The
 * worker resolves parameters and looks the set up by name. On Nuix 7.0 or later it refuses sets
 * that use certain deduplication methods. It then calls removeItems with a removeDuplicates option
 * taken from the form. It counts the item set's members before and after to report how many items
 * left it, and warns when none did. Each failure path stores an exception and sets ERROR instead
 * of throwing.
 */
package com.ralravia.automate.workflow.core.execution.operations;

import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.nuix.Version;
import com.ralravia.automate.utils.workflow.ExecutionState;
import com.ralravia.automate.workflow.core.execution.options.itemset.DeduplicationMethod;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import nuix.Item;
import nuix.ItemSet;

public class RemoveFromItemSetOperationImplementation extends RemoveFromItemSetOperation {
    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(RemoveFromItemSetOperation.class);

    /**
     * Set only when duplicates are removed; the printable progress shows it after the percentage.
     */
    private transient String stage;

    @Override
    protected void startTriggered() throws Exception {
        startTriggerThread = new Thread(() -> {
            try {
                executionContext.closeAllTabs();

                // Evaluated inside the worker, so any exception from evaluation is caught below
                // and recorded as ERROR.
                scope = executionContext.evalParameters(scope, this);
                itemSetName = executionContext.evalParameters(itemSetName, this);

                addExecutionLog(iu.getFormattedString("RemoveFromItemSetOperation.Log.ItemSetName", itemSetName));
                ItemSet itemSet = executionContext.nuixCase.findItemSetByName(itemSetName);
                // A missing set ends the run in ERROR without searching; the return skips
                // trackFinished.
                if(itemSet == null) {
                    Exception e = new Exception(iu.getFormattedString("RemoveFromItemSetOperation.Exception.ItemSetDoesNotExist", itemSetName));
                    LOGGER.error("Item set " + itemSetName + " does not exist", e);
                    exception = e;
                    executionState = ExecutionState.ERROR;
                    return;
                }

                addExecutionLog(iu.getFormattedString("RemoveFromItemSetOperation.Log.ScopeQuery", scope));
                Set<Item> itemsToRemove = executionContext.nuixCase.searchUnsorted(scope);

                addExecutionLog(iu.getNumeralString("RemoveFromItemSetOperation.Log.ScopeCount", itemsToRemove.size()));

                Map<String, Object> removeOptions = new HashMap<>();
                // Starts as false and is switched to true only when removeDuplicates is set below,
                // so the map always carries the key.
                removeOptions.put("removeDuplicates", false);

                /*
                On Nuix 7.0 and later, item sets using one of the deduplication methods below are rejected.
                 */
                boolean requiredVersionSatisfied = executionContext.nuixVersion.compareTo(new Version("7.0.0")) >= 0;

                // A compareTo result of zero or more means 7.0.0 or any later version; older
                // versions skip the deduplication check.
                if(requiredVersionSatisfied) {
                    // The set's deduplication setting is read as text and mapped to a
                    // DeduplicationMethod before the comparison.
                    DeduplicationMethod deduplicationMethod = DeduplicationMethod.getDeduplicationMethod(itemSet.getSettings().get("deduplication").toString());

                    if (deduplicationMethod == DeduplicationMethod.MESSAGE_ID ||
                            deduplicationMethod == DeduplicationMethod.MESSAGE_ID_MD5 ||
                            deduplicationMethod == DeduplicationMethod.MESSAGE_ID_MD5_CUSTODIAN ||
                            deduplicationMethod == DeduplicationMethod.MAPI_SEARCH_KEY) {

                        Exception e = new Exception(iu.getFormattedString("RemoveFromItemSetOperation.Exception.CannotRemoveItemsFromItemSetWithCustomDeduplicationMethod", deduplicationMethod));
                        LOGGER.error("Cannot remove items from Item Set with custom deduplication method: " + deduplicationMethod, e);
                        exception = e;
                        executionState = ExecutionState.ERROR;
                        return;
                    }
                }

                if(removeDuplicates) {
                    stage = iu.getString("RemoveFromItemSetOperation.Stage.RemovingItems");
                    addExecutionLog(iu.getString("RemoveFromItemSetOperation.Log.RemovingItemSetDuplicates"));
                    removeOptions.put("removeDuplicates", true);
                }

                // The item set name is quoted so that names with spaces, such as the default All
                // Items, form one query term.
                long countItemSetItemsInitial = executionContext.nuixCase.count("item-set:\"" + itemSetName + "\"");

                itemSet.removeItems(itemsToRemove, removeOptions);

                long countItemSetItemsFinal = executionContext.nuixCase.count("item-set:\"" + itemSetName + "\"");
                // Worked example: 120 members before and 95 after gives 25 removed and a log
                // entry; a difference of 0 gives a warning instead.
                long itemsRemoved = countItemSetItemsInitial - countItemSetItemsFinal;
                if(itemsRemoved > 0) {
                    addExecutionLog(iu.getNumeralString("RemoveFromItemSetOperation.Log.RemovedItems", (countItemSetItemsInitial - countItemSetItemsFinal)));
                }else{
                    addWarning(iu.getString("RemoveFromItemSetOperation.Warning.ItemSetDidNotContainAnyItemsInScope"));
                }
                trackFinished();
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
    protected double getPercentageComplete() {
        double percentageComplete = 0;
        // No per-item progress is tracked. The value is 0 before start and 0.0001 in every other
        // state, including FINISHED.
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
        // The percentage, when not NaN, is followed by " / " and then the stage name if stage is
        // set.
        String result = "";
        double percentageComplete = getNormalizedPercentageComplete();
        if (!Double.isNaN(percentageComplete)) {
            result = String.format("%.2f%%",percentageComplete*100.0);
        }
        if (result.length() > 0) {
            result += " / ";
        }
        if (stage != null) {
            result += stage;
        }

        return result;
    }
}
