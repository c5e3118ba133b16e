/*
 * Runs entity removal on its own worker thread, so startTriggered returns at once. The thread
 * searches the case with the scope query. Inside one write-access block it then modifies each
 * found item with a RemoveEntitiesModifierCallback, built either from that item's own entity types
 * (ALL) or from the configured type list (SPECIFIC). The worker updates stageName, stageTotalItems
 * and itemsProcessed as it goes, and the two progress methods read those fields. Any failure ends
 * in ERROR state with the exception stored on the operation.
 */
package com.ralravia.automate.workflow.core.execution.operations;

import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.workflow.ExecutionState;
import com.ralravia.automate.workflow.core.execution.options.general.ToInclude;

import java.io.IOException;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import nuix.Item;

public class RemoveEntitiesOperationImplementation extends RemoveEntitiesOperation{
    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(IncludeItemsOperation.class);
    /**
     * Transient, so Java serialization skips these per-run values; the two counters are reset at
     * the start of each run.
     */
    private transient int stageTotalItems;
    private transient int itemsProcessed;
    private transient String stageName;

    @Override
    public void startTriggered() throws Exception {
        // Parameters in the scope are resolved on the calling thread, before the worker starts, so
        // an evaluation failure is thrown from startTriggered rather than recorded by the worker's
        // catch.
        scope = executionContext.evalParameters(scope, this);

        startTriggerThread = new Thread(() -> {
            try {
                executionContext.closeAllTabs();

                stageTotalItems = 0;
                itemsProcessed = 0;

                addExecutionLog(iu.getFormattedString("IncludeItemsOperation.Log.ScopeQuery", scope));
                // This count is only logged; progress uses the size of the search result below.
                long scopeCount = executionContext.nuixCase.count(scope);
                addExecutionLog(iu.getNumeralString("IncludeItemsOperation.Log.ScopeCount", scopeCount));

                addExecutionLog(iu.getFormattedString("RemoveEntitiesOperation.Log.Entities", entitiesToRemove.toString()));

                // Stop is checked only here; once searching starts, the run goes on to the end or
                // to the first failure.
                if (stopRequested) {
                    trackStopped();
                    return;
                }

                stageName = iu.getString("Operation.Stage.SearchingForItems");
                Set<Item> items = executionContext.nuixCase.searchUnsorted(scope);

                Set<String> types = new HashSet<>();
                if (entitiesToRemove.equals(ToInclude.SPECIFIC)) {
                    for(Object[] entityType : this.entityType) {
                        // Row values may contain parameters and are evaluated one by one; the set
                        // drops duplicate names.
                        types.add(executionContext.evalParameters(entityType[0].toString(), this));
                    }
                }

                stageName = iu.getString("RemoveEntitiesOperation.Stage.RemovingEntities");
                stageTotalItems = items.size();

                // The lambda cannot assign a local variable, so the first IOException is carried
                // out of the write-access block in this holder and rethrown by the check after it.
                AtomicReference<Exception> ex = new AtomicReference<>();
                executionContext.nuixCase.withWriteAccess(() -> {
                    for(Item item: items) {
                        itemsProcessed++;

                        try {
                            // For ALL, each item's own entity type names are read and passed on,
                            // so items with different types each get their own set.
                            if (entitiesToRemove.equals(ToInclude.ALL)) {
                                Map<String, Set<String>> itemEntities = item.getAllEntitiesByType();
                                Set<String> itemEntityTypes = itemEntities.keySet();
                                item.modify(new RemoveEntitiesModifierCallback(itemEntityTypes));
                            } else {
                                item.modify(new RemoveEntitiesModifierCallback(types));
                            }
                        } catch(IOException e) {
                            ex.set(e);
                            LOGGER.error("Cannot remove entity", e);
                            // Stops at the first failing item; later items in the set are not
                            // processed.
                            break;
                        }
                    }
                });

                if(ex.get() != null) throw ex.get();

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
        // Worked example: 50 of 200 items gives 0.25. Until FINISHED the value is capped at
        // 0.9999, so 200 of 200 still shows below 100%. Once the operation has started the value
        // is at least 0.0001, so a running operation never shows 0.
        double percentageComplete = 0;
        if(stageTotalItems > 0){
            percentageComplete = (double) itemsProcessed / (double) stageTotalItems;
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
        // Parts that are present are joined with " / ": the percentage, then the stage name, then
        // the processed-items count. A NaN percentage is left out.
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
        if (itemsProcessed > 0) {
            if (result.length() > 0) {
                result += " / ";
            }
            result += iu.getNumeralString("FilterEmailsOperation.Progress.ItemsProcessed",itemsProcessed);
        }
        return result;
    }
}
