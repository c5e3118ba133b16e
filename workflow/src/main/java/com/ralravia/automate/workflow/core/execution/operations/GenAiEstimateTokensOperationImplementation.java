/*
 * Estimates GenAI prompt token counts for the case items that match a search scope, and writes
 * each item's count to a GenAI metadata field. startTriggered evaluates parameters and builds a
 * GenAiHelper from the third-party services held at that moment. It then starts a background
 * thread that searches, optionally samples, and hands each item to its own worker thread, bounded
 * by a semaphore sized from the service's multithreading setting. Workers share concurrent sets of
 * processed and failed items and an atomic token total, which printCounts and tagItems read once
 * dispatch ends. A random per-run tag marks the scope so stale failed-item tags can be removed,
 * and cleanUp removes and deletes that tag.
 */
package com.ralravia.automate.workflow.core.execution.operations;

import com.ralravia.automate.utils.general.ExceptionUtils;
import com.ralravia.automate.utils.general.FormattingUtils;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.models.api.thirdparty.GenAiService;
import com.ralravia.automate.utils.models.api.thirdparty.ThirdPartyService;
import com.ralravia.automate.utils.workflow.ExecutionState;
import com.ralravia.automate.workflow.core.execution.options.genai.SourceTextLocation;
import com.ralravia.automate.workflow.core.utils.genAi.GenAiException;
import com.ralravia.automate.workflow.core.utils.genAi.GenAiHelper;
import com.ralravia.automate.workflow.core.utils.nuix.ItemsUtils;
import com.ralravia.automate.workflow.core.utils.nuix.MetadataItemUtils;
import com.ralravia.automate.workflow.core.utils.nuix.NuixUtils;

import java.io.IOException;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import nuix.BulkAnnotater;
import nuix.Item;
import nuix.MetadataItem;
import nuix.MetadataProfile;
import nuix.MutablePrintedImage;

/**
 * Implementation of the GenAI estimate tokens operation
 */

public class GenAiEstimateTokensOperationImplementation extends GenAiEstimateTokensOperation implements ThirdPartyServiceOperation {
    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(GenAiEstimateTokensOperation.class);
    private transient ExecutorService executor;
    private transient Map<String, ThirdPartyService> thirdPartyServices;
    private transient long itemsInScope;
    private transient long effectiveItemsInScope; // This can be <= itemsInScope if sampling is on
    private transient String stageName;
    /**
     * Counts every item whose worker ran to the end, whether it succeeded or failed; it drives the
     * progress percentage.
     */
    private transient AtomicLong itemsProcessed;
    /**
     * Holds only the items handled without an exception; tagItems adds the analyzed tag to these
     * and keeps it on them.
     */
    private transient Set<Item> processedItems;
    private transient Set<Item> scopeItems;
    /**
     * Set only when tagAnalyzedItems and untagUnanalyzedItems are both on, and tagItems reads it
     * only under that same condition.
     */
    private transient Set<Item> scopeTaggedItems;
    private transient BulkAnnotater bulkAnnotater;
    private transient Set<Item> failedItems;
    private transient String tempTag;
    private transient String model;
    private transient String printableService;
    private transient GenAiHelper genAiHelper;
    private transient GenAiService genAiService;
    private transient AtomicLong totalTokenCount;
    /**
     * Holds the profile field's name only when that field is a scripted Ruby field; it is passed
     * to MetadataItemUtils.evaluate together with contentMetadataItem.
     */
    private transient Set<String> contentMetadataProfileRubyFieldNames;
    private transient MetadataItem contentMetadataItem;

    @Override
    public void startTriggered() throws Exception {
        // Evaluate parameterized string
        scope = executionContext.evalParameters(scope, this);
        // Reset on each start so the token total covers this run only.
        totalTokenCount = new AtomicLong(0);
        // Only the custom-metadata field name is evaluated here; the metadata-profile parameters
        // are evaluated later on the background thread.
        if (contentLocation.equals(SourceTextLocation.CUSTOM_METADATA)) {
            contentMetadataFieldName = executionContext.evalParameters(contentMetadataFieldName, this);
        }
        resultsMetadataFieldName = executionContext.evalParameters(resultsMetadataFieldName, this);
        if (tagAnalyzedItems) {
            analyzedItemsTagName = executionContext.evalParameters(analyzedItemsTagName, this);
        }
        if (tagFailedItems) {
            failedItemTagName = executionContext.evalParameters(failedItemTagName, this);
        }
        if (createMetadataProfileEnabled) {
            metadataProfileName = executionContext.evalParameters(metadataProfileName, this);
        }
        // The random UUID gives each run its own tag, so a later search on it finds only items
        // this run marked.
        tempTag = "Automate|System|Run|GenAI|" + UUID.randomUUID();
        itemsProcessed = new AtomicLong(0);
        if (createMetadataProfileEnabled) {
            genAiHelper = new GenAiHelper(executionContext, this, thirdPartyServices, metadataProfileName);
        } else {
            genAiHelper = new GenAiHelper(executionContext, this, thirdPartyServices);
        }
	    genAiService = genAiHelper.getGenAiService();
        model = genAiService.getModel();
        printableService = genAiHelper.getPrintableServiceName();
        // Worker threads add to this set concurrently, so a concurrent key set is used rather than
        // a HashSet.
        failedItems = ConcurrentHashMap.newKeySet();
        // All searching and item handling run off the calling thread; any Throwable escaping it is
        // logged, stored in exception and moves the operation to the ERROR state.
        startTriggerThread = new Thread(() ->
        {
            try {
                // Find the items that match our scope
                stageName = iu.getString("Operation.Stage.SearchingForItems");
                addExecutionLog(iu.getString("Operation.Stage.SearchingForItems"));
                addExecutionLog(iu.getFormattedString("Operation.Log.ScopeQuery", scope));
                scopeItems = executionContext.nuixCase.searchUnsorted(scope);
                if (tagAnalyzedItems && untagUnanalyzedItems) {
                    // Double quotes in the tag name are escaped so the query stays well formed,
                    // e.g. a tag a"b becomes tag:"a\"b" combined with the scope query.
                    String scopeQuery = NuixUtils.addAndQuery(scope, "tag:\"" + analyzedItemsTagName.replace("\"", "\\\"") + "\"");
                    scopeTaggedItems = executionContext.nuixCase.searchUnsorted(scopeQuery);
                }
                if (contentLocation.equals(SourceTextLocation.METADATA_PROFILE_FIELD)) {
                    contentMetadataProfileName = executionContext.evalParameters(contentMetadataProfileName, this);
                    contentMetadataProfileField = executionContext.evalParameters(contentMetadataProfileField, this);
                    MetadataProfile mp = NuixUtils.getMetadataProfile(executionContext.nuixCase, executionContext.nuixUtilities, contentMetadataProfileName);
                    if (mp == null) {
                        throw new IllegalStateException("Cannot find metadata profile " + contentMetadataProfileName);
                    }
                    contentMetadataProfileRubyFieldNames = new TreeSet<>();
                    // Only the first field whose name matches is used, because the loop breaks
                    // after it.
                    for (MetadataItem metadataItem : mp.getMetadata()) {
                        if (!metadataItem.getName().equals(contentMetadataProfileField)) {
                            continue;
                        }
                        contentMetadataItem = metadataItem;
                        if (MetadataItemUtils.isRubyScript(metadataItem)) {
                            contentMetadataProfileRubyFieldNames.add(metadataItem.getName());
                            LOGGER.info("Content metadata field " + metadataItem.getName() + " is scripted Ruby field");
                        }
                        break;
                    }
                    // No field with the requested name leaves contentMetadataItem null, and the
                    // run fails here before any item is handled.
                    if (contentMetadataItem == null) {
                        throw new IllegalStateException("Cannot find metadata profile field " + contentMetadataProfileField +
                                " in metadata profile " + contentMetadataProfileName);
                    }
                }
                processedItems = ConcurrentHashMap.newKeySet();
                itemsInScope = scopeItems.size();
                // Starts equal to the full count and is lowered only if sampling trims the scope
                // below.
                effectiveItemsInScope = itemsInScope;
                addExecutionLog(iu.getNumeralString("Operation.Log.ScopeCount", scopeItems.size()));
                stageName = iu.getString("Operation.Stage.AnalyzingItems");
                if (sampleEnabled) {
                    addExecutionLog(iu.getNumeralString("Operation.Log.SampleSize", sampleSize));
                }
                switch (contentLocation) {
                    case TEXT:
                        addExecutionLog(iu.getString("GenAiOperation.Log.ContentLocationText"));
                        break;
                    case CUSTOM_METADATA:
                        addExecutionLog(iu.getFormattedString("GenAiOperation.Log.ContentLocationMetadata", contentMetadataFieldName));
                        break;
                    case METADATA_PROFILE_FIELD:
                        addExecutionLog(iu.getFormattedString("GenAiOperation.Log.ContentLocationMetadataProfileField", contentMetadataProfileName, contentMetadataProfileField));
                        break;
                }
                if (createMetadataProfileEnabled) {
                    addExecutionLog(iu.getFormattedString("GenAiOperation.Log.CreateMetadataProfile", metadataProfileName));
                }
                bulkAnnotater = executionContext.nuixUtilities.getBulkAnnotater();
                executor = Executors.newFixedThreadPool(genAiService.getMultiThreading());
                // Sampling keeps the first sampleSize items in the set's iteration order, not a
                // random pick; e.g. sampleSize 100 with 250 items in scope keeps 100 and sets
                // effectiveItemsInScope to 100.
                if (sampleEnabled && sampleSize < scopeItems.size()) {
                    Set<Item> sampleItems = new HashSet<>();
                    int i = 0;
                    for (Item item : scopeItems) {
                        i++;
                        sampleItems.add(item);
                        if (i >= sampleSize) {
                            break;
                        }
                    }
                    scopeItems = sampleItems;
                    effectiveItemsInScope = scopeItems.size();
                }
                // Marks every item in scope with the run tag so tagItems can later find items in
                // this run that already carry the failed tag; a tagging error is only logged,
                // which leaves fewer items to untag.
                if (tagFailedItems && untagSuccessfulItems && scopeItems.size() > 0) {
                    LOGGER.info("Tagging " + scopeItems.size() + " items with tag " + tempTag);
                    try {
                        executionContext.nuixUtilities.getBulkAnnotater().addTag(tempTag, scopeItems);
                    } catch (IOException e) {
                        LOGGER.info("Cannot tag items", e);
                    }
                }
                // The semaphore caps live worker threads at the service's multithreading value;
                // each worker releases its permit in its finally block.
                Semaphore activeThreadsSemaphore = new Semaphore(genAiService.getMultiThreading());
                // Ids come from a running counter, so each thread has a unique key; the map lets
                // the dispatcher wait for workers to finish and interrupt them on stop.
                Map<Long, Thread> activeThreads = new ConcurrentHashMap<>();
                AtomicLong threadsCount = new AtomicLong();
                for (Item item : scopeItems) {
                    if (stopRequested) {
                        break;
                    }
                    Long threadId = threadsCount.getAndIncrement();
                    // Earlier error and warning values are cleared first so results from a
                    // previous run do not persist. An exception records the error message and
                    // counts the item as failed. Model and service are written either way.
                    Thread itemThread = new Thread(() -> {
                        try {
                            // A stop may be requested after the thread was started but before it
                            // runs, so the item is skipped then.
                            if (stopRequested) { return; }
                            try {
                                genAiHelper.clearItemGenAiMetadata(item, "System|Error");
                                genAiHelper.clearItemGenAiMetadata(item, "System|Warning");
                                handleItem(item);
                                processedItems.add(item);
                            } catch (Exception itemException) {
                                genAiHelper.setItemGenAiMetadata(item, "System|Error", ExceptionUtils.getExceptionPrintableMessage(itemException));
                                failedItems.add(item);
                                LOGGER.error("Cannot handle item " + item.getGuid(), itemException);
                            }
                            genAiHelper.setItemGenAiMetadata(item, "System|Model", model);
                            genAiHelper.setItemGenAiMetadata(item, "System|Service", printableService);
                            itemsProcessed.incrementAndGet();
                        } finally {
                            activeThreadsSemaphore.release();
                            activeThreads.remove(threadId);
                        }
                    });
                    itemThread.setName("GenAI document handling");
                    // Waits for a permit in one-second slices so a stop request ends the wait; an
                    // interrupt is treated as a stop request.
                    while (!stopRequested) {
                        try {
                            if (activeThreadsSemaphore.tryAcquire(1000, TimeUnit.MILLISECONDS)) {
                                // The thread is registered before it starts; if it were added
                                // after start, a fast worker could remove its id first, leaving a
                                // stale entry that keeps the wait loop below running until a stop.
                                activeThreads.put(threadId, itemThread);
                                itemThread.start();
                                break;
                            }
                        } catch (InterruptedException e) {
                            stopRequested = true;
                        }
                    }
                }
                // Polls every 100 ms until every worker has removed itself from the map, or a stop
                // is requested.
                while(!activeThreads.isEmpty() && !stopRequested){
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        stopRequested = true;
                    }
                }
                // Counts and tags are written even after a stop, so items handled before the stop
                // are still tagged.
                printCounts();
                tagItems();
                if (stopRequested) {
                    // Workers still listed are interrupted only after tagging; this path then
                    // removes the run tag and reports the operation as stopped.
                    for (Thread activeThread: activeThreads.values()) {
                        activeThread.interrupt();
                    }
                    cleanUp();
                    trackStopped();
                    return;
                }
                trackFinished();
            }
            catch (Throwable e) {
                LOGGER.error("Operation unchecked exception", e);
                exception = e;
                executionState = ExecutionState.ERROR;
            }
        });

        startTriggerThread.setName("Automate - Operation " + getOperationName());
        startTriggerThread.start();
    }

    private void tagItems() throws IOException {
        if (tagAnalyzedItems && untagUnanalyzedItems) {
            stageName = iu.getString("TagItemsOperation.Stage.TaggingItems");
            // Items in scope that carry the analyzed tag but were not handled successfully this
            // run lose the tag; e.g. tagged {A,B,C} with processed {A} untags B and C, including
            // failed or unsampled ones.
            Set<Item> itemsToUnTag = new HashSet<>();
            itemsToUnTag.addAll(scopeTaggedItems);
            itemsToUnTag.removeAll(processedItems);

            LOGGER.info("Untagging " + itemsToUnTag.size() + " with " + analyzedItemsTagName);
            if (itemsToUnTag.size() > 0) {
                addExecutionLog(iu.getNumeralFormattedString("Operation.Log.UntaggedItems", itemsToUnTag.size(), analyzedItemsTagName));
                bulkAnnotater.removeTag(analyzedItemsTagName, itemsToUnTag);
            }
        }
        if (tagAnalyzedItems) {
            stageName = iu.getString("TagItemsOperation.Stage.TaggingItems");
            LOGGER.info("Tagging " + processedItems.size() + " with " + analyzedItemsTagName);
            if (processedItems.size() > 0) {
                addExecutionLog(iu.getNumeralFormattedString("Operation.Log.TaggedItems", processedItems.size(), analyzedItemsTagName));
                bulkAnnotater.addTag(analyzedItemsTagName, processedItems);
            }
        }
        // Failed items get the failed tag only when at least one item failed.
        if (tagFailedItems && failedItems.size() > 0) {
            LOGGER.info("Tagging " + failedItems.size() + " items with tag " + failedItemTagName);
            BulkAnnotater bulkAnnotater = executionContext.nuixUtilities.getBulkAnnotater();
            bulkAnnotater.addTag(failedItemTagName, failedItems);
            addExecutionLog(iu.getNumeralFormattedString("Operation.Log.TaggedItems", failedItems.size(), failedItemTagName));
        }
        if (tagFailedItems && untagSuccessfulItems) {
            // Finds items carrying both the failed tag and this run's tag, i.e. in this run's
            // scope and marked failed before. Subtracting the current failures untags the rest;
            // e.g. previously failed {X,Y} with {Y} failing now untags X.
            String query = NuixUtils.addAndQuery("tag:\"" + failedItemTagName.replace("\"", "\\\"") + "\"", "tag:\"" + tempTag + "\"");
            LOGGER.info("Searching: " + query);
            Set<Item> previouslyTaggedItems = executionContext.nuixCase.searchUnsorted(query);
            Set<Item> itemsToUntag = executionContext.nuixUtilities.getItemUtility().difference(previouslyTaggedItems, failedItems);
            if (itemsToUntag.size() > 0) {
                LOGGER.info("Untagging " + itemsToUntag.size() + " items with tag " + failedItemTagName);
                BulkAnnotater bulkAnnotater = executionContext.nuixUtilities.getBulkAnnotater();
                bulkAnnotater.removeTag(failedItemTagName, itemsToUntag);
                addExecutionLog(iu.getNumeralFormattedString("Operation.Log.UntaggedItems", itemsToUntag.size(), failedItemTagName));
            }
        }
    }

    private void printCounts() {
        addExecutionLog(iu.getNumeralString("Operation.Log.AnalyzeCount", itemsProcessed.get()));
        if (failedItems.size() > 0) {
            addWarning(iu.getNumeralString("GenAiOperation.Warning.FailedToAnalyzeItems", failedItems.size()));
        }
        // Reports the prompt-token total that handleItem accumulated across all workers.
        addExecutionLog(iu.getFormattedString("GenAiOperation.Log.PromptTokens", totalTokenCount.get()));
    }

    private void handleItem(Item item) throws IOException {
        String bodyText = "[ERROR]";
        int itemTokensCount = 0;
        switch (contentLocation) {
            case TEXT:
                // An item with no available text is counted as an empty string rather than
                // failing.
                if (item.getTextObject().isAvailable()) {
                    bodyText = item.getTextObject().toString();
                } else {
                    bodyText = "";
                }
                itemTokensCount = genAiHelper.estimateTokens(bodyText);
                break;
            case CUSTOM_METADATA:
                // A missing field throws, which the worker records as the item's error and counts
                // as a failure.
                if (!item.getCustomMetadata().containsKey(contentMetadataFieldName)) {
                    throw new GenAiException(iu.getFormattedString("GenAiPromptOnDocumentsOperation.Error.MetadataFieldDoesNotExist", contentMetadataFieldName));
                }
                StringBuilder sb = new StringBuilder();
                ItemsUtils.getItemMetadataFieldToString(item, contentMetadataFieldName, "", sb, Long.MAX_VALUE, "");
                bodyText = sb.toString();
                itemTokensCount = genAiHelper.estimateTokens(bodyText);
                break;
            case IMAGES:
                int pageCount = 0;
                try {
                    // The page count comes from the item's properties when present; a value that
                    // cannot be cast is logged at debug level and leaves zero, which falls back to
                    // generating the printed image.
                    if (item.getProperties().containsKey("Page Count")) {
                        pageCount = (Integer) item.getProperties().get("Page Count");
                    }
                } catch (Exception e) {
                    LOGGER.debug("Cannot extract page count property", e);
                }
                if (pageCount == 0) {
                    MutablePrintedImage printedImage = item.getPrintedImage();
                    if (printedImage == null) {
                        throw new IOException("Printed image not available");
                    }
                    printedImage.generate();
                    pageCount = printedImage.getPages().size();
                }
                // Images use a fixed per-page cost instead of text estimation; e.g. 3 pages gives
                // 3315 tokens.
                itemTokensCount = 1105 * pageCount;
                break;
            case METADATA_PROFILE_FIELD:
                try {
                    bodyText = MetadataItemUtils.evaluate(contentMetadataItem, item, contentMetadataProfileRubyFieldNames);
                    itemTokensCount = genAiHelper.estimateTokens(bodyText);
                } catch (IOException e) {
                    throw e;
                } catch (Exception e) {
                    throw new IOException(iu.getString("General.Error.CannotEvaluateMetadata"), e);
                }
                break;
            default:
                throw new IllegalStateException("Unexpected content location: " + contentLocation);
        }
        // The shared total is updated atomically because many workers add to it at once.
        totalTokenCount.addAndGet(itemTokensCount);
        genAiHelper.clearItemGenAiMetadata(item, "System|Warning");
        // The count is stored as a decimal string in the configured results field.
        genAiHelper.setItemGenAiMetadata(item, resultsMetadataFieldName, String.valueOf(itemTokensCount));

    }

    @Override
    protected double getPercentageComplete() {
        // An empty scope returns a tiny positive value instead of dividing by zero.
        if (itemsInScope == 0) return 0.0001;
        // Dividing by effectiveItemsInScope lets sampled runs reach the end, and the clamp keeps
        // the value between 0.0001 and 0.9999; e.g. 50 of 200 gives 0.25.
        double result = ((double) itemsProcessed.get() / effectiveItemsInScope);
        return Math.max(0.0001, Math.min(result, 0.9999));
    }

    @Override
    public String getPrintablePercentageComplete() {
        // Builds up to four parts (percentage, item count, prompt tokens, stage name) joined by "
        // / ", leaving out any part that is empty.
        String result = "";
        double percentageComplete = -1;
        percentageComplete = getNormalizedPercentageComplete();
        if(!Double.isNaN(percentageComplete)) {
            result = String.format("%.2f%%", percentageComplete * 100.0);
        }

        if (itemsProcessed.get() > 0) {
            if (result.length() > 0) {
                result += " / ";
            }
            result += iu.getNumeralString("General.Count.Items", itemsProcessed.get());
        }
        // genAiHelper is null before startTriggered runs; completion tokens count toward the
        // check, but only prompt tokens are shown.
        if (genAiHelper != null) {
            long promptTokens = totalTokenCount.get();
            long completionTokens = genAiHelper.getCompletionTokens();
            if (promptTokens + completionTokens > 0) {
                if (result.length() > 0) {
                    result += " / ";
                }
                result += iu.getFormattedString("General.Count.PromptTokens", promptTokens);
            }
        }

        if(stageName != null && stageName.length() > 0){
            if (result.length() > 0) {
                result += " / ";
            }
            result += stageName + "...";
        }


        return result;
    }

    @Override
    public void stopTriggered() {
        // Only the helper is told to stop here; the dispatcher and worker loops react to the
        // stopRequested flag.
        if (genAiHelper != null) {
            genAiHelper.stop();
        }
    }

    @Override
    public void cleanUp() {
        // The run tag is removed from every item still carrying it before the tag itself is
        // deleted; an IOException becomes a warning rather than failing the operation.
        super.cleanUp();
        try {
            LOGGER.info("Searching for tag:" + tempTag);
            Set<Item> taggedItems = executionContext.nuixCase.searchUnsorted("tag:\"" + tempTag + "\"");
            if (taggedItems.size() > 0) {
                LOGGER.info("Removing tag " + tempTag + " from " + taggedItems.size() + " items");
                executionContext.nuixUtilities.getBulkAnnotater().removeTag(tempTag, taggedItems);
            }
            LOGGER.info("Deleting tag" + tempTag);
            executionContext.nuixCase.deleteTag(tempTag);
        } catch (IOException e) {
            LOGGER.error("Cannot delete tag", e);
            addWarning("Cannot remove tag " + tempTag + ", " + FormattingUtils.getExceptionPrintableMessage(e));
        }
    }

    @Override
    public void setThirdPartyServices(Map<String, ThirdPartyService> thirdPartyServices) {
        // The stored map is read when startTriggered builds the GenAiHelper.
        this.thirdPartyServices = thirdPartyServices;
    }
}
