/*
 * Tags case items chosen by a scope query, optionally widening the matches to exact duplicates and
 * near duplicates and then expanding them by a tag scope. startTriggered resolves the scope and
 * tag name, closes open tabs and runs the rest on a background thread. That thread searches the
 * scope, fills a concurrent matched set in parallel partitions, maps it through the item utility
 * chosen by tagScope and applies the tag in bulk. The thread updates stage and counter fields that
 * the two progress methods read from other threads. A stop request is checked before starting, per
 * item and after each parallel stage, and ends the thread without tagging.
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
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import nuix.Item;

import org.openimaj.util.parallel.Parallel;
import org.openimaj.util.parallel.partition.FixedSizeChunkPartitioner;
import org.openimaj.util.parallel.partition.Partitioner;

public class TagItemsOperationImplementation extends TagItemsOperation {

    private final static LoggerWrapper LOGGER = LogManagerUtils.getLogger(TagItemsOperation.class);

    /**
     * Item total of the current stage: the scope size while matching, reset to 0 afterwards, which
     * turns off both the stage fraction and the item count in the progress text.
     */
    private transient long countItemsToProcess;
    /**
     * Atomic because partitions on pool threads increment it concurrently while the progress
     * methods read it.
     */
    private transient AtomicLong countItemsProcessed;
    /**
     * stageCount is 1 plus one per enabled match mode; stageId advances after each parallel stage
     * and after tag scope resolution, and progress is (stageId + stage fraction) / stageCount.
     */
    private transient int stageCount;
    private transient int stageId;
    private transient String stageName;

    @Override
    public void startTriggered() throws Exception {
        //Evaluate any parameters at script run time by replacing tokens in them with values from Execution Context
        scope = executionContext.evalParameters(scope, this);
        tagName = executionContext.evalParameters(tagName, this);
        //It is generally best to close any open tabs before doing a long/intensive task like we're about to do
        executionContext.closeAllTabs();

        countItemsProcessed = new AtomicLong(0);
        // Typically we want to kick off the actions of a workflow operations start trigger with their own thread, this allows them to continue functioning while the start trigger
        // is running
        startTriggerThread = new Thread(()->{ try{
            // A stop requested before the thread runs ends it at once, before any search.
            if (stopRequested){
                trackStopped();
                return;
            }
            if (matchItemsInScope){
                addExecutionLog(iu.getString("TagItemsOperation.Log.MatchModeItemsInScope"));
            }
            if (matchDuplicatesOfItemsInScope){
                addExecutionLog(iu.getFormattedString("TagItemsOperation.Log.MatchModeDuplicatedItemsInScope", duplicatesOfItemsInScopeBy.toString().toLowerCase()));
            }
            if (matchNearDuplicatesOfItemsInScope){
                addExecutionLog(iu.getFormattedString("TagItemsOperation.Log.MatchModeNearDuplicatedItemsInScope", nearDuplicatesResemblanceThreshold));
            }
            addExecutionLog(iu.getFormattedString("TagItemsOperation.Log.ScopeQuery", scope));

            stageName = iu.getString("TagItemsOperation.Stage.MatchingItems");
            stageId = 0;
            // With all three match modes on, stageCount ends at 4.
            stageCount = 1;
            if (matchItemsInScope) stageCount++;
            if (matchDuplicatesOfItemsInScope) stageCount++;
            if (matchNearDuplicatesOfItemsInScope) stageCount++;

            // The scope result seeds every match mode below, and its size is the item total for
            // the matching stages.
            Set<Item> scopeItems = executionContext.nuixCase.searchUnsorted(scope);
            // Concurrent sets because parallel partitions add at the same time; an item found by
            // several modes or several scope items is held once.
            Set<Item> matchedItems = Collections.newSetFromMap(new ConcurrentHashMap<>());
            // Replaced by the tagScope switch below; a tag scope that switch doesn't list leaves
            // it empty.
            Set<Item> itemsToTag =  Collections.newSetFromMap(new ConcurrentHashMap<>());

            addExecutionLog(iu.getNumeralString("TagItemsOperation.Log.ScopeCount", scopeItems.size()));

            countItemsToProcess = scopeItems.size();

            // Without this mode, scope items only seed the duplicate searches and are not matched
            // themselves.
            if (matchItemsInScope) {
                matchedItems.addAll(scopeItems);
            }

            if (matchDuplicatesOfItemsInScope){
                // Splits the scope into fixed-size chunks whose size ItemsUtils derives from 1000
                // and this operation, and runs the chunks on an adaptive thread pool.
                Partitioner<Item> partitioner = new FixedSizeChunkPartitioner<>(scopeItems, ItemsUtils.getPartitionerChunkSize(1000, this));
                Parallel.forEachPartitioned(partitioner, partition -> {
                    Iterator<Item> iterator = partition;
                    while (iterator.hasNext()){
                        if (stopRequested) {
                            trackStopped();
                            // Ends only this partition; other partitions stop on their next check,
                            // and the thread then ends without tagging.
                            return;
                        }
                        Item item = iterator.next();
                        switch (duplicatesOfItemsInScopeBy){
                            // Every duplicate of the item is matched; a null list means none.
                            case INDIVIDUAL:
                                List<Item> duplicates = item.getDuplicates();
                                if (duplicates != null){
                                    matchedItems.addAll(duplicates);
                                }
                                break;
                            case FAMILY:
                                // For a top-level item, only those of its duplicates that are
                                // themselves top-level are matched.
                                if (item.isTopLevel()) {
                                    List<Item> topLevelItemDuplicates = item.getDuplicates();
                                    for (Item duplicate : topLevelItemDuplicates) {
                                        if (duplicate.isTopLevel()) {
                                            matchedItems.add(duplicate);
                                        }
                                    }
                                } else {
                                    // For a child item, a duplicate is matched only if it lies in
                                    // a different family whose top-level item has the same MD5 as
                                    // this item's top-level item; duplicates in the same family,
                                    // or any family without an MD5, are skipped.
                                    Item topLevel = item.getTopLevelItem();
                                    if (topLevel != null) {
                                        String topLevelMd5 = topLevel.getDigests().getMd5();
                                        if (topLevelMd5 != null) {
                                            for (Item duplicate : item.getDuplicates()) {
                                                Item duplicateTopLevel = duplicate.getTopLevelItem();
                                                if (duplicateTopLevel != null && !duplicateTopLevel.equals(topLevel)) {
                                                    String duplicateMd5 = duplicateTopLevel.getDigests().getMd5();
                                                    if ((duplicateMd5 != null) && duplicateMd5.equals(topLevelMd5)) {
                                                        matchedItems.add(duplicate);
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                                break;
                        }
                        // Counted once per scope item, however many matches it added.
                        countItemsProcessed.incrementAndGet();
                    }
                }, AdaptiveThreadPoolExecutorFactory.newAdaptiveThreadPoolExecutor());
                // Partitions only return on a stop, so the thread checks again here to skip the
                // later stages and tagging.
                if (stopRequested) {
                    trackStopped();
                    return;
                }
                stageId++;
            }

            if (matchNearDuplicatesOfItemsInScope){
                Partitioner<Item> partitioner = new FixedSizeChunkPartitioner<>(scopeItems, ItemsUtils.getPartitionerChunkSize(1000, this));
                Parallel.forEachPartitioned(partitioner, partition -> {
                    Iterator<Item> iterator = partition;
                    while (iterator.hasNext()){
                        if (stopRequested) {
                            trackStopped();
                            return;
                        }
                        Item item = iterator.next();
                        // The resemblance threshold is narrowed to float for the item call, and
                        // every near duplicate returned is matched.
                        Collection<Item> nearDuplicates = item.getNearDuplicates((float) nearDuplicatesResemblanceThreshold);
                        matchedItems.addAll(nearDuplicates);

                        countItemsProcessed.incrementAndGet();
                    }
                }, AdaptiveThreadPoolExecutorFactory.newAdaptiveThreadPoolExecutor());
                if (stopRequested) {
                    trackStopped();
                    return;
                }
                stageId = stageId + 1;
            }

            addExecutionLog(iu.getNumeralString("TagItemsOperation.Log.MatchCount", matchedItems.size()));

            //Reset variables for next stage
            stageName = iu.getString("TagItemsOperation.Stage.EvaluatingItemsInScope");
            // Zeroing the counters makes the stage fraction 0 and hides the item count while the
            // tag scope is resolved.
            countItemsProcessed.set(0);
            countItemsToProcess = 0;

            // If tag scope has changed from matched items, adjust them accordingly
            addExecutionLog(iu.getFormattedString("TagItemsOperation.Log.TagScope", tagScope));
            // MATCHES keeps the matches as they are; the other cases replace them with families,
            // descendants only, matches plus descendants, or top-level items, as computed by the
            // item utility.
            switch (tagScope){
                case MATCHES:
                    itemsToTag = matchedItems;
                    break;
                case ALL_FAMILIES:
                    itemsToTag = executionContext.nuixUtilities.getItemUtility().findFamilies(matchedItems);
                    break;
                case ALL_DESCENDANTS:
                    itemsToTag = executionContext.nuixUtilities.getItemUtility().findDescendants(matchedItems);
                    break;
                case MATCHES_DESCENDANTS:
                    itemsToTag = executionContext.nuixUtilities.getItemUtility().findItemsAndDescendants(matchedItems);
                    break;
                case TOP_LEVEL:
                    itemsToTag = executionContext.nuixUtilities.getItemUtility().findTopLevelItems(matchedItems);
                    break;
            }

            stageId++;

            //Reset variables for next stage
            countItemsProcessed.set(0);
            countItemsToProcess = 0;

            try {
                stageName = iu.getString("TagItemsOperation.Stage.TaggingItems");
                long countItemsTagged = itemsToTag.size();

                // With nothing to tag, the tag is neither created nor applied unless empty tags
                // are requested, in which case it is created and applied to the empty set.
                if (matchCreateEmptyTags || (countItemsTagged > 0)) {
                    LOGGER.info("Tagging " + countItemsTagged + " items with " + tagName);
                    executionContext.nuixCase.createTag(tagName);
                    executionContext.nuixUtilities.getBulkAnnotater().addTag(tagName, itemsToTag);
                }

                addExecutionLog(iu.getNumeralString("TagItemsOperation.Log.TagCount", countItemsTagged));
                addExecutionLog(iu.getFormattedString("TagItemsOperation.Log.TagName", tagName));

            } catch (Exception e){
                // A tagging failure becomes a warning and the operation still reaches
                // trackFinished.
                addWarning(iu.getFormattedString("TagItemsOperation.Warning.ErrorApplyingTag", tagName, e.getLocalizedMessage()));
                LOGGER.error("Error applying tag " + tagName, e);
            }

            //Mark operation as finished, otherwise it will remain in "running" state until the script exits which may not
            //be ideal if you have subsequent fire-and-forget operations which do not need to block the execution of the workflow
            trackFinished();
        }catch (Throwable e){
            // A throwable from searching, matching or tag scope resolution fails the operation
            // with that exception, and trackFinished is not reached.
            LOGGER.error("Operation unchecked exception", e);
            //Mark the operation as failed, provide exception
            exception = e;
            executionState = ExecutionState.ERROR;
        }});

        //Name our thread something useful so we may find it easily in a thread dump to assist in debugging
        startTriggerThread.setName("Automate - Operation " + getOperationName());
        //Kick off the start trigger actions
        startTriggerThread.start();
    }

    @Override
    protected double getPercentageComplete() {
        double percentageComplete = 0.0;
        double stagePercent = 0.0;
        // Example: stageCount 3, stageId 1 and 500 of 1000 items processed give (1 + 0.5) / 3 =
        // 0.5.
        if(countItemsToProcess > 0) stagePercent = ((double)countItemsProcessed.get() / (double) countItemsToProcess);
        if(stageCount > 0) percentageComplete = ((double)stageId+stagePercent)/(double)stageCount;

        // Clamping keeps a running operation between 0.01% and 99.99%, so it never reads as done
        // before FINISHED or as untouched once started.
        if(executionState != ExecutionState.FINISHED) percentageComplete = Math.min(percentageComplete, 0.9999);
        if(executionState != ExecutionState.NOT_STARTED) percentageComplete = Math.max(percentageComplete, 0.0001);

        return percentageComplete;
    }

    @Override
    public String getPrintablePercentageComplete(){
        String result = "";
        double percentageComplete = getNormalizedPercentageComplete();
        if(!Double.isNaN(percentageComplete)){
            result = String.format("%.2f%%", (percentageComplete * 100.0d));
        }
        if((stageName != null) && (stageName.length() > 0)) {
            if (result.length() > 0) {
                result += " / ";
            }
            result += stageName;
            // The processed count appears only while a stage has an item total, that is during
            // matching, giving percentage / stage name / processed count.
            if(countItemsToProcess > 0) {
                result += " / ";
                result += iu.getNumeralString("TagItemsOperation.Progress.ItemsProcessed", countItemsProcessed.get());
            }
        }
        return result;
    }
}
