/*
 * Tags every item that is semantically similar to any item matched by the scope query. Scope and
 * tag name are evaluated on the calling thread, and open tabs are closed before the background
 * work starts. The worker logs how many items have text and image semantic indexes and runs the
 * scope search. It then queries similar items for each scope item in parallel fixed-size chunks,
 * collecting them into a concurrent set, and bulk-applies the tag. Progress is derived from a
 * stage index, a stage count and per-item counters, which the worker thread writes and the
 * progress methods read.
 */
package com.ralravia.automate.workflow.core.execution.operations;

import com.ralravia.automate.utils.general.AdaptiveThreadPoolExecutorFactory;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.workflow.ExecutionState;
import com.ralravia.automate.workflow.core.utils.nuix.ItemsUtils;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import nuix.Item;

import org.openimaj.util.parallel.Parallel;
import org.openimaj.util.parallel.partition.FixedSizeChunkPartitioner;
import org.openimaj.util.parallel.partition.Partitioner;

public class SemanticFindSimilarItemsOperationImplementation extends SemanticFindSimilarItemsOperation {
    private final static LoggerWrapper LOGGER = LogManagerUtils.getLogger(TagItemsOperation.class);

    /**
     * Zero disables the per-stage fraction in getPercentageComplete and the item count in the
     * printable progress.
     */
    private transient long countItemsToProcess;
    /**
     * Atomic because several partition threads increment it at once.
     */
    private transient AtomicLong countItemsProcessed;
    private transient int stageCount;
    private transient int stageId;
    private transient String stageName;

    @Override
    public void startTriggered() throws Exception {
        // Update parameters with execution-time values
        scope = executionContext.evalParameters(scope, this);
        // Parameters are evaluated before the thread starts, so the worker uses fixed values for
        // the whole run.
        tagName = executionContext.evalParameters(tagName, this);

        // Close all tabs before tagging
        executionContext.closeAllTabs();

        // Initialize progress counters
        countItemsProcessed = new AtomicLong(0);

        startTriggerThread = new Thread(() -> {
            try {
                // Propagate global stop to the current operation
                if (stopRequested) {
                    // A stop requested before any work begins ends the operation without
                    // searching.
                    trackStopped();
                    return;
                }

                long itemsWithSemanticTextIndex = executionContext.nuixCase.count("text-semantic:* ");
                long itemsWithSemanticImageIndex = executionContext.nuixCase.count("image-semantic:*");

                // Finding no indexed items produces only a warning. The run continues and will
                // likely match nothing.
                if (itemsWithSemanticTextIndex + itemsWithSemanticImageIndex == 0) {
                    addWarning(iu.getFormattedString("SemanticFindSimilarItemsOperation.Warning.NoItemsWithIndex"));
                } else {
                    addExecutionLog(iu.getNumeralString("Operation.Log.TextSemanticIndexCount", itemsWithSemanticTextIndex));
                    addExecutionLog(iu.getNumeralString("Operation.Log.ImageSemanticIndexCount", itemsWithSemanticImageIndex));
                }

                addExecutionLog(iu.getFormattedString("TagItemsOperation.Log.ScopeQuery", scope));

                // Discover items matching the scope criteria
                stageName = iu.getString("TagItemsOperation.Stage.MatchingItems");
                stageId = 0;
                // The progress formula divides by stageCount. stageId is advanced once after the
                // matching stage.
                stageCount = 3;
                Set<Item> scopeItems = executionContext.nuixCase.searchUnsorted(scope);

                // A concurrent set is needed because partitions add to it in parallel. An item
                // that is similar to several scope items is kept only once.
                Set<Item> matchedItems = Collections.newSetFromMap(new ConcurrentHashMap<Item, Boolean>());
                addExecutionLog(iu.getNumeralString("TagItemsOperation.Log.ScopeCount", scopeItems.size()));
                countItemsToProcess = scopeItems.size();
                // Chunks use a base size of 1000 that ItemsUtils may adjust. Each chunk is drained
                // by one thread of the adaptive pool.
                Partitioner<Item> partitioner = new FixedSizeChunkPartitioner<Item>(scopeItems, ItemsUtils.getPartitionerChunkSize(1000, this));
                Parallel.forEachPartitioned(partitioner, iterator -> {
                    while (iterator.hasNext()) {
                        // Propagate global stop to current thread processing
                        if (stopRequested) {
                            trackStopped();
                            return;
                        }

                        Item item = iterator.next();
                        // Each scope item makes its own similarity query at the configured
                        // threshold.
                        Collection<Item> semanticallySimilarItems = item.semanticallySimilarItems((float)similarityThreshold);
                        matchedItems.addAll(semanticallySimilarItems);

                        countItemsProcessed.incrementAndGet();
                    }
                }, AdaptiveThreadPoolExecutorFactory.newAdaptiveThreadPoolExecutor());
                // Stopping before tagging leaves the case untouched by this run.
                if (stopRequested) {
                    trackStopped();
                    return;
                }
                stageId++;

                // Display count of discovered items
                addExecutionLog(iu.getNumeralString("TagItemsOperation.Log.MatchCount", matchedItems.size()));

                // Apply tag to matched items
                stageName = iu.getString("TagItemsOperation.Stage.TaggingItems");
                countItemsProcessed.set(0);
                // Resetting to zero makes the tagging stage report only the stage fraction, with
                // no item count.
                countItemsToProcess = 0;
                long countItemsToTagged = matchedItems.size();

                try {
                    stageName = iu.getString("TagItemsOperation.Stage.TaggingItems");
                    // The tag is created and applied only when items matched, unless
                    // createEmptyTags asks for an empty tag.
                    if (createEmptyTags || countItemsToTagged > 0) {
                        LOGGER.info("Tagging " + countItemsToTagged + " items with " + tagName);
                        executionContext.nuixCase.createTag(tagName);
                        executionContext.nuixUtilities.getBulkAnnotater().addTag(tagName, matchedItems);
                    }
                    addExecutionLog(iu.getNumeralString("TagItemsOperation.Log.TagCount", countItemsToTagged));
                    addExecutionLog(iu.getFormattedString("TagItemsOperation.Log.TagName", tagName));
                } catch (Exception e) {
                    addWarning(iu.getFormattedString("TagItemsOperation.Warning.ErrorApplyingTag", tagName, e.getLocalizedMessage()));
                    LOGGER.error("Error applying tag " + tagName,e);
                }

                trackFinished();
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
    protected double getPercentageComplete() {
        double percentageComplete = 0.0;
        double stagePercent = 0.0;
        // For example, in stage 0 with 500 of 1000 items done and stageCount 3, progress is (0 +
        // 0.5) / 3 ≈ 0.1667.
        if (countItemsToProcess > 0) {
            stagePercent = (countItemsProcessed.get())/((double)countItemsToProcess);
        }
        if (stageCount > 0) {
            percentageComplete = (stageId+stagePercent)/((double)stageCount);
        }

        // Until FINISHED, progress is capped just below 1. After start, it is floored at 0.0001 so
        // a running operation never shows zero.
        if(executionState != ExecutionState.FINISHED){
            percentageComplete = Math.min(percentageComplete, 0.9999);
        }
        if(executionState != ExecutionState.NOT_STARTED){
            percentageComplete = Math.max(percentageComplete, 0.0001);
        }
        return percentageComplete;
    }

    @Override
    public String getPrintablePercentageComplete() {
        String result = "";
        double percentageComplete = getNormalizedPercentageComplete();

        if(!Double.isNaN(percentageComplete))
        {
            result = String.format("%.2f%%",percentageComplete*100);
        }

        // Pieces are joined with " / " only between non-empty parts, for example "16.67% /
        // Matching items / 500 items".
        if (stageName != null && stageName.length() > 0) {
            if (result.length() > 0) {
                result += " / ";
            }
            result += stageName;
            if (countItemsToProcess > 0) {
                result += " / ";
                result += iu.getNumeralString("TagItemsOperation.Progress.ItemsProcessed", countItemsProcessed.get());
            }
        }

        return result;
    }
}
