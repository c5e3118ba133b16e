/*
 * Runs a generative AI entity extraction over the items matched by a scope query, and stores the
 * results as item entities or as custom metadata. startTriggered resolves the parameters, checks
 * the document prompt and builds the GenAiHelper, then returns while a background thread searches
 * the scope, optionally takes a sample and starts one thread per item, with a semaphore capping
 * how many run at once. Each item thread reads the item's content, optionally rewrites it with
 * regexes and splits it into chunks that fit the context window. Each chunk goes as one prompt to
 * a shared executor, and handleResponses parses the JSON replies. When all item threads have
 * finished, counts are logged and tags are applied or removed. A per-run temporary tag marks the
 * scope so that failed-item untagging stays inside this run, and cleanUp removes that tag.
 */
package com.ralravia.automate.workflow.core.execution.operations;

import com.google.common.reflect.TypeToken;
import com.ralravia.automate.utils.exceptions.ParameterException;
import com.ralravia.automate.utils.general.ExceptionUtils;
import com.ralravia.automate.utils.general.FormattingUtils;
import com.ralravia.automate.utils.general.SerializationUtils;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.models.api.thirdparty.GenAiService;
import com.ralravia.automate.utils.models.api.thirdparty.ThirdPartyService;
import com.ralravia.automate.utils.workflow.ExecutionState;
import com.ralravia.automate.workflow.core.execution.genai.WrappedResponse;
import com.ralravia.automate.workflow.core.execution.options.genai.ResultsLocation;
import com.ralravia.automate.workflow.core.execution.options.genai.SourceTextLocation;
import com.ralravia.automate.workflow.core.utils.genAi.GenAiException;
import com.ralravia.automate.workflow.core.utils.genAi.GenAiHelper;
import com.ralravia.automate.workflow.core.utils.genAi.GenAiMessage;
import com.ralravia.automate.workflow.core.utils.genAi.GenAiRequest;
import com.ralravia.automate.workflow.core.utils.genAi.GenAiResponse;
import com.ralravia.automate.workflow.core.utils.nuix.ItemsUtils;
import com.ralravia.automate.workflow.core.utils.nuix.MetadataItemUtils;
import com.ralravia.automate.workflow.core.utils.nuix.NuixUtils;
import com.ralravia.automate.workflow.core.utils.regex.PatternReplacement;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;

import nuix.BulkAnnotater;
import nuix.Item;
import nuix.MetadataItem;
import nuix.MetadataProfile;

import org.apache.commons.lang3.StringUtils;

/**
 * setThirdPartyServices must be called before startTriggered, because startTriggered hands the
 * services map to the GenAiHelper constructor.
 */
public class GenAiExtractEntitiesOperationImplementation extends GenAiExtractEntitiesOperation implements
        ThirdPartyServiceOperation {
    /**
     * Log entries go under the parent operation class name, not under this implementation class.
     */
    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(GenAiExtractEntitiesOperation.class);

    /**
     * Created by the background thread with as many threads as the service's multi-threading
     * setting; executePrompt submits every chunk prompt here, and the start thread's finally block
     * shuts it down.
     */
    private transient ExecutorService executor;
    private transient Map<String, ThirdPartyService> thirdPartyServices;

    /**
     * Size of the full scope search. getPercentageComplete uses zero here to mean that nothing has
     * been searched yet or the scope is empty.
     */
    private transient long itemsInScope;
    /**
     * Same as itemsInScope unless sampling shrinks the scope, in which case it holds the sample
     * size; progress divides by this value.
     */
    private transient long effectiveItemsInScope;
    /**
     * Current stage label, appended to the printable progress string.
     */
    private transient String stageName;

    /**
     * Incremented once per item thread that gets past handleItem, including items whose handleItem
     * threw an IOException; this count drives progress.
     */
    private transient AtomicLong itemsProcessed;
    private transient AtomicLong promptsProcessed;
    private transient AtomicLong entitiesExtracted;
    /**
     * Concurrent set, because item threads add to it in parallel; it is filled only on the custom
     * metadata results path.
     */
    private transient Set<String> entityTypes;
    /**
     * Items whose handleItem returned without an IOException. This includes items that failed
     * inside executePrompt or handleResponses, so an item can be in both this set and failedItems.
     */
    private transient Set<Item> processedItems;
    /**
     * The scope search result; it is replaced by the sample set when sampling applies.
     */
    private transient Set<Item> scopeItems;
    /**
     * Items in scope that already carried the analyzed tag; it is searched only when tagging
     * analyzed items and untagging unanalyzed items are both enabled.
     */
    private transient Set<Item> scopeTaggedItems;
    private transient BulkAnnotater bulkAnnotater;
    private transient AtomicLong itemsTextReplaced;
    private transient AtomicLong itemsPromptOutputReplaced;
    private transient AtomicLong itemsResponseMatchesFollowUpRequirement;
    private transient AtomicLong itemsFollowUpPromptOutputReplaced;

    /**
     * Concurrent set fed from the item threads, from handleResponses and from the executor tasks;
     * tagItems uses it for failed tagging and for the untag difference.
     */
    private transient Set<Item> failedItems;
    /**
     * Unique per run, so the tag queries in tagItems and cleanUp only touch items marked by this
     * run.
     */
    private transient String tempTag;

    private transient String model;
    private transient String printableService;

    private transient GenAiHelper genAiHelper;
    private transient GenAiService genAiService;
    /**
     * Built only when replaceContent is set; all reads of it are guarded by the same flag.
     */
    private transient List<PatternReplacement> contentPatternReplacements;
    /**
     * Built only when replacePromptOutput is set, and read only by executor tasks under that flag.
     */
    private transient List<PatternReplacement> responsePatternReplacements;
    /**
     * Names of scripted Ruby fields, passed to MetadataItemUtils.evaluate; it holds at most the
     * one selected field.
     */
    private transient Set<String> contentMetadataProfileRubyFieldNames;
    /**
     * Profile field that handleItem evaluates for each item when content comes from a metadata
     * profile field.
     */
    private transient MetadataItem contentMetadataItem;

    /**
     * Turns each configured pair into a PatternReplacement. Index 0 is the pattern and index 1 the
     * replacement, and both go through parameter evaluation first. List order is kept, and that
     * order matters because the replacements are later applied one after another.
     */
    private List<PatternReplacement> compileRegexList(List<Object[]> regexes) throws ParameterException {
        ArrayList<PatternReplacement> patternReplacementList = new ArrayList<>();
        for (Object[] regex : regexes) {
            String[] regexArray = new String[]{
                    executionContext.evalParameters(regex[0].toString(), this),
                    executionContext.evalParameters(regex[1].toString(), this)};
            patternReplacementList.add(new PatternReplacement(regexArray[0], regexArray[1]));
        }

        return patternReplacementList;
    }

    @Override
    public void startTriggered() throws Exception {
        // The prompts and scope are resolved once here, so every item thread sees the same
        // evaluated text.
        scope = executionContext.evalParameters(scope, this);
        contextPrompt = executionContext.evalParameters(contextPrompt, this);
        documentPrompt = executionContext.evalParameters(documentPrompt, this);
        extractionPrompt = executionContext.evalParameters(extractionPrompt, this);

        // Regexes are compiled before the background thread starts, so a bad parameter fails the
        // start call directly.
        if (replaceContent) {
            contentPatternReplacements = compileRegexList(replaceContentRegexes);
        }

        if (replacePromptOutput) {
            responsePatternReplacements = compileRegexList(replacePromptOutputRegexes);
        }

        if (tagAnalyzedItems) {
            analyzedItemsTagName = executionContext.evalParameters(analyzedItemsTagName, this);
        }

        if (tagFailedItems) {
            failedItemTagName = executionContext.evalParameters(failedItemTagName, this);
        }

        if (createMetadataProfileEnabled) {
            metadataProfileName = executionContext.evalParameters(metadataProfileName, this);
        }

        // Counters are reset on each start, so a rerun of the same operation object starts from
        // zero.
        itemsTextReplaced = new AtomicLong(0);
        itemsPromptOutputReplaced = new AtomicLong(0);
        itemsResponseMatchesFollowUpRequirement = new AtomicLong(0);
        itemsFollowUpPromptOutputReplaced = new AtomicLong(0);

        // The document prompt needs at least one placeholder for item data; if none is present,
        // startTriggered throws before any search or thread is started.
        if (!documentPrompt.contains("{item_text}") && !documentPrompt.contains("{item_properties}")
                && !documentPrompt.contains("{email_header}")) {
            throw new GenAiException(iu
                    .getFormattedString("GenAiPromptOnDocumentsOperation.Error.DocumentPromptMissingItemText",
                            "{item_text}", "{item_properties}", "{email_header}"));
        }

        if (contentLocation.equals(SourceTextLocation.CUSTOM_METADATA)) {
            contentMetadataFieldName = executionContext.evalParameters(contentMetadataFieldName, this);
        }

        if (resultsLocation.equals(ResultsLocation.CUSTOM_METADATA)) {
            resultsMetadataFieldName = executionContext.evalParameters(resultsMetadataFieldName, this);
        }

        // A random UUID suffix keeps this run's marker tag apart from the marker of any other run
        // in the same case.
        tempTag = "Automate|System|Run|GenAI|" + UUID.randomUUID();

        itemsProcessed = new AtomicLong(0);
        promptsProcessed = new AtomicLong(0);
        entitiesExtracted = new AtomicLong(0);
        // The remaining counters and sets are created before the thread starts, because
        // getPrintablePercentageComplete and printCounts read them.
        entityTypes = ConcurrentHashMap.newKeySet();

        // If a metadata profile is assigned to the operation, pass it to the GenAI helper
        if (createMetadataProfileEnabled) {
            // With a profile name, the helper also receives metadataProfileName; otherwise the
            // three-argument constructor is used.
            genAiHelper = new GenAiHelper(executionContext, this, thirdPartyServices,
                    metadataProfileName);
        } else {
            genAiHelper = new GenAiHelper(executionContext, this, thirdPartyServices);
        }
        // The service, model and printable name are captured once; every item thread stamps the
        // model and service into the item's System metadata.
        genAiService = genAiHelper.getGenAiService();
        model = genAiService.getModel();
        printableService = genAiHelper.getPrintableServiceName();

        failedItems = ConcurrentHashMap.newKeySet();

        // Heavy work runs on this thread so startTriggered returns at once. Any Throwable is
        // stored in exception and sets the state to ERROR, and the executor is shut down in every
        // case.
        startTriggerThread = new Thread(() -> {
            try {
                stageName = iu.getString("Operation.Stage.SearchingForItems");
                addExecutionLog(iu.getString("Operation.Stage.SearchingForItems"));
                addExecutionLog(iu.getFormattedString("Operation.Log.ScopeQuery", scope));

                // Unsorted search; iteration order of this set decides which items the sampling
                // step keeps.
                scopeItems = executionContext.nuixCase.searchUnsorted(scope);

                if (tagAnalyzedItems && untagUnanalyzedItems) {
                    // Adds a tag clause for the analyzed tag to the scope, escaping quotes; for
                    // example a tag named A"B becomes tag:"A\"B".
                    String scopeQuery = NuixUtils.addAndQuery(scope, "tag:\"" +
                            analyzedItemsTagName
                                    .replace("\"", "\\\"") +
                            "\"");
                    scopeTaggedItems = executionContext.nuixCase.searchUnsorted(scopeQuery);
                }

                // Resolving the profile here means a missing profile or field throws
                // IllegalStateException, which the outer catch turns into an ERROR state before
                // any item is touched.
                if (contentLocation.equals(SourceTextLocation.METADATA_PROFILE_FIELD)) {
                    contentMetadataProfileName = executionContext.evalParameters(contentMetadataProfileName, this);
                    contentMetadataProfileField = executionContext.evalParameters(contentMetadataProfileField, this);

                    MetadataProfile mp = NuixUtils.getMetadataProfile(executionContext.nuixCase,
                            executionContext.nuixUtilities, contentMetadataProfileName);
                    if (mp == null) {
                        throw new IllegalStateException("Cannot find metadata profile " + contentMetadataProfileName);
                    }

                    contentMetadataProfileRubyFieldNames = new TreeSet<>();
                    // Takes the first profile field whose name matches. Ruby-scripted fields are
                    // recorded so that evaluate can treat them as scripts.
                    for (MetadataItem metadataItem : mp.getMetadata()) {
                        if (metadataItem.getName().equals(contentMetadataProfileField)) {
                            contentMetadataItem = metadataItem;
                            if (MetadataItemUtils.isRubyScript(metadataItem)) {
                                contentMetadataProfileRubyFieldNames.add(metadataItem.getName());
                                LOGGER.info("Content metadata field " + metadataItem.getName() + " is scripted Ruby " +
                                        "field");
                            }
                            break;
                        }
                    }
                    if (contentMetadataItem == null) {
                        throw new IllegalStateException("Cannot find metadata profile field " +
                                contentMetadataProfileField + " in metadata profile " + contentMetadataProfileName);
                    }
                }

                // Items are added to processedItems concurrently by the item threads, so it must
                // be a concurrent set.
                processedItems = ConcurrentHashMap.newKeySet();
                itemsInScope = scopeItems.size();
                // Starts equal to the full count and is lowered only if sampling takes effect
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
                        addExecutionLog(iu
                                .getFormattedString("GenAiOperation.Log.ContentLocationMetadata",
                                        contentMetadataFieldName));
                        break;
                    case METADATA_PROFILE_FIELD:
                        addExecutionLog(iu
                                .getFormattedString("GenAiOperation.Log.ContentLocationMetadataProfileField",
                                        contentMetadataProfileName, contentMetadataProfileField));
                        break;
                }

                if (replaceContent) {
                    for (Object[] regex : replaceContentRegexes) {
                        addExecutionLog(iu
                                .getFormattedString("GenAiOperation.Log.ReplaceContentRegex", regex[0],
                                        regex[1]));
                    }
                }

                // An empty context prompt is neither logged nor sent as a system message later.
                if (!contextPrompt.isEmpty()) {
                    addExecutionLog(iu
                            .getFormattedString("Operation.Log.ContextPrompt",
                                    GenAiHelper.indentMultiLineText(contextPrompt)));
                }
                addExecutionLog(iu
                        .getFormattedString("Operation.Log.DocumentPrompt",
                                GenAiHelper.indentMultiLineText(documentPrompt)));
                addExecutionLog(iu
                        .getFormattedString("Operation.Log.ExtractionPrompt",
                                GenAiHelper.indentMultiLineText(extractionPrompt)));

                if (replacePromptOutput) {
                    for (Object[] regex : replacePromptOutputRegexes) {
                        addExecutionLog(iu
                                .getFormattedString("GenAiOperation.Log.ReplaceResponseRegex", regex[0],
                                        regex[1]));
                    }
                }

                if (jsonEnabled) {
                    addExecutionLog(iu.getFormattedString("GenAiOperation.Log.JsonSchema",
                            GenAiHelper.indentMultiLineText(jsonSchema)));
                }

                switch (resultsLocation) {
                    case ENTITIES:
                        addExecutionLog(iu.getString("GenAiOperation.Log.ResultsLocationText"));
                        break;
                    case CUSTOM_METADATA:
                        addExecutionLog(iu.getFormattedString("GenAiOperation.Log.ResultsLocationMetadata",
                                resultsMetadataFieldName));
                        break;
                }

                if (temperatureEnabled) {
                    addExecutionLog(iu.getFormattedString("GenAiOperation.Log.Temperature", temperature));
                }
                if (maxResponseTokensEnabled) {
                    addExecutionLog(iu.getFormattedString("GenAiOperation.Log.MaxResponseTokens",
                            maxResponseTokens));
                }
                if (createMetadataProfileEnabled) {
                    addExecutionLog(iu.getFormattedString("GenAiOperation.Log.CreateMetadataProfile",
                            metadataProfileName));
                }

                // Kept for tagItems; the failed-item branches there fetch their own annotater
                // instead.
                bulkAnnotater = executionContext.nuixUtilities.getBulkAnnotater();
                // The executor size matches the semaphore below, so up to N item threads can queue
                // chunk prompts into an N-thread pool.
                executor = Executors.newFixedThreadPool(genAiService.getMultiThreading());

                // Pick sample items if enabled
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

                // The marker tag goes on the possibly sampled scope so that tagItems can limit
                // failed-tag removal to items in this run; a tagging IOException is only logged.
                if (tagFailedItems && untagSuccessfulItems && scopeItems.size() > 0) {
                    LOGGER.info("Tagging " + scopeItems.size() + " items with tag " + tempTag);

                    try {
                        executionContext.nuixUtilities.getBulkAnnotater().addTag(tempTag, scopeItems);
                    } catch (IOException e) {
                        LOGGER.info("Cannot tag items", e);
                    }
                }

                // Caps concurrently running item threads at the service's multi-threading value;
                // each permit is released in the item thread's finally block.
                Semaphore activeThreadsSemaphore = new Semaphore(genAiService.getMultiThreading());
                // Tracks live item threads by sequence id, for the completion wait and for
                // interruption on stop.
                Map<Long, Thread> activeThreads = new ConcurrentHashMap<>();

                AtomicLong threadsCount = new AtomicLong();
                // Both launching and waiting happen inside the write-access block, so every item
                // thread's writes happen before the block returns.
                executionContext.nuixCase.withWriteAccess(() -> {
                    for (Item scopeItem : scopeItems) {
                        if (stopRequested) {
                            break;
                        }

                        // Sequential id, unique per item in this run, used as the activeThreads
                        // key.
                        Long threadId = threadsCount.getAndIncrement();
                        Thread itemThread = new Thread(() -> {
                            try {
                                if (stopRequested) {
                                    return;
                                }

                                try {
                                    // Error and warning metadata from earlier runs is cleared
                                    // first, so only this run's failures remain on the item.
                                    GenAiHelper.clearItemGenAiMetadata(scopeItem, "System|Error");
                                    GenAiHelper.clearItemGenAiMetadata(scopeItem, "System|Warning");
                                    handleItem(scopeItem);
                                    processedItems.add(scopeItem);
                                } catch (IOException ioException) {
                                    genAiHelper.setItemGenAiMetadata(scopeItem, "System|Error",
                                            ExceptionUtils.getExceptionPrintableMessage(ioException));
                                    failedItems.add(scopeItem);
                                    LOGGER.error("Cannot handle item " + scopeItem.getGuid(), ioException);
                                }

                                genAiHelper.setItemGenAiMetadata(scopeItem, "System|Model", model);
                                genAiHelper.setItemGenAiMetadata(scopeItem, "System|Service", printableService);

                                itemsProcessed.incrementAndGet();
                            } finally {
                                activeThreadsSemaphore.release();
                                activeThreads.remove(threadId);
                            }
                        });
                        itemThread.setName("GenAI document handling");

                        // The semaphore is polled once a second so that a stop request is noticed
                        // while all permits are held. The thread is registered before it starts,
                        // so the wait loop cannot miss it.
                        while (true) {
                            if (stopRequested) {
                                break;
                            }

                            try {
                                if (activeThreadsSemaphore.tryAcquire(1000, TimeUnit.MILLISECONDS)) {
                                    activeThreads.put(threadId, itemThread);
                                    itemThread.start();
                                    break;
                                }
                            } catch (InterruptedException interruptedException) {
                                // An interrupted launcher is treated as a stop request.
                                stopRequested = true;
                            }
                        }
                    }

                    // Polls every 100 ms until every item thread has deregistered, and stops
                    // waiting early on a stop request.
                    while (!activeThreads.isEmpty() && !stopRequested) {
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException interruptedException) {
                            stopRequested = true;
                        }
                    }
                });

                // Counts and tags are written even after a stop, so partially processed work is
                // still recorded.
                printCounts();

                tagItems();

                // On stop, the remaining item threads are interrupted, the marker tag is removed
                // and the run is tracked as stopped; trackFinished is skipped.
                if (stopRequested) {
                    for (Thread activeThread : activeThreads.values()) {
                        activeThread.interrupt();
                    }

                    cleanUp();
                    trackStopped();
                    return;
                }

                trackFinished();
            } catch (Throwable e) {
                LOGGER.error("Operation unchecked exception", e);
                exception = e;
                executionState = ExecutionState.ERROR;
            } finally {
                // The executor is null if the thread failed before the pool was created.
                if (executor != null) {
                    executor.shutdown();
                }
            }
        });

        startTriggerThread.setName("Automate - Operation " + getOperationName());
        startTriggerThread.start();
    }

    /**
     * Four steps run in order. Items that had the analyzed tag but were not processed lose it,
     * processed items get it, failed items get the failed tag, and then items that had the failed
     * tag but did not fail this run lose it.
     */
    private void tagItems() throws IOException {
        if (tagAnalyzedItems && untagUnanalyzedItems) {
            // Untag items already tagged that were not analyzed in this run
            stageName = iu.getString("TagItemsOperation.Stage.TaggingItems");
            // The tagged set comes from the full scope search before sampling. For example, 10
            // already-tagged items of which 6 were processed leaves 4 to untag, and items left out
            // by the sample are among those untagged.
            Set<Item> itemsToUnTag = new HashSet<>();
            itemsToUnTag.addAll(scopeTaggedItems);
            itemsToUnTag.removeAll(processedItems);

            LOGGER.info("Untagging " + itemsToUnTag.size() + " with " + analyzedItemsTagName);
            if (itemsToUnTag.size() > 0) {
                addExecutionLog(iu.getNumeralFormattedString(
                        "Operation.Log.UntaggedItems",
                        itemsToUnTag.size(),
                        analyzedItemsTagName));
                bulkAnnotater.removeTag(analyzedItemsTagName, itemsToUnTag);
            }
        }

        if (tagAnalyzedItems) {
            // Tag analyzed items
            stageName = iu.getString("TagItemsOperation.Stage.TaggingItems");

            LOGGER.info("Tagging " + processedItems.size() + " with " + analyzedItemsTagName);

            // Only non-empty sets are sent to the annotater, and only then is a log entry added.
            if (processedItems.size() > 0) {
                addExecutionLog(iu
                        .getNumeralFormattedString("Operation.Log.TaggedItems", processedItems.size(),
                                analyzedItemsTagName));
                bulkAnnotater.addTag(analyzedItemsTagName, processedItems);
            }
        }

        // Failed items include those that failed in a prompt or in parsing, and they may also have
        // received the analyzed tag above.
        if (tagFailedItems && failedItems.size() > 0) {
            LOGGER.info("Tagging " + failedItems.size() + " items with tag " + failedItemTagName);
            BulkAnnotater bulkAnnotater = executionContext.nuixUtilities.getBulkAnnotater();
            bulkAnnotater.addTag(failedItemTagName, failedItems);
            addExecutionLog(iu
                    .getNumeralFormattedString("Operation.Log.TaggedItems", failedItems.size(),
                            failedItemTagName));
        }

        if (tagFailedItems && untagSuccessfulItems) {
            // Untag items already tagged but not in current failures
            String query = NuixUtils
                    .addAndQuery("tag:\"" + failedItemTagName.replace("\"", "\\\"") + "\"",
                            "tag:\"" + tempTag + "\"");
            LOGGER.info("Searching: " + query);
            Set<Item> previouslyTaggedItems = executionContext.nuixCase
                    .searchUnsorted(query);
            Set<Item> itemsToUntag = executionContext.nuixUtilities.getItemUtility()
                    .difference(previouslyTaggedItems, failedItems);

            if (itemsToUntag.size() > 0) {
                LOGGER.info("Untagging " + itemsToUntag.size() + " items with tag " + failedItemTagName);
                BulkAnnotater bulkAnnotater = executionContext.nuixUtilities.getBulkAnnotater();
                bulkAnnotater.removeTag(failedItemTagName, itemsToUntag);
                addExecutionLog(iu
                        .getNumeralFormattedString("Operation.Log.UntaggedItems", itemsToUntag.size(),
                                failedItemTagName));
            }
        }
    }

    /**
     * Summarises the run in the execution log. The failed count is raised as a warning rather than
     * a log line.
     */
    private void printCounts() {
        addExecutionLog(iu.getNumeralString("Operation.Log.AnalyzeCount", itemsProcessed.get()));
        if (failedItems.size() > 0) {
            addWarning(iu.getNumeralString("GenAiOperation.Warning.FailedToAnalyzeItems",
                    failedItems.size()));
        }
        addExecutionLog(iu.getNumeralString("Operation.Log.ExtractedCount", entitiesExtracted.get()));
        if (replaceContent) {
            addExecutionLog(
                    iu.getFormattedString("GenAiOperation.Log.ItemsMatchingContentSanitizationRegex",
                            itemsTextReplaced.get()));
        }
        if (replacePromptOutput) {
            addExecutionLog(
                    iu.getFormattedString("GenAiOperation.Log.ItemsPromptResponsesMatchingCleanupRegex",
                            itemsPromptOutputReplaced.get()));
        }
        // Token totals are read from the helper, which counts them across all requests it served.
        addExecutionLog(iu.getFormattedString("GenAiOperation.Log.PromptTokens",
                genAiHelper.getPromptTokens()));
        addExecutionLog(iu.getFormattedString("GenAiOperation.Log.CompletionTokens",
                genAiHelper.getCompletionTokens()));
        addExecutionLog(
                iu.getFormattedString("GenAiOperation.Log.TotalTokens", genAiHelper.getTotalTokens()));
    }

    /**
     * Loads the item's content from the configured location, applies the content regexes, then
     * runs the extraction prompt. Prompt failures are collected and rethrown at the end, so the
     * replacement counters are still updated first.
     */
    private void handleItem(Item item) throws IOException {
        String bodyText = "[ERROR]";
        switch (contentLocation) {
            case TEXT:
                // An item without available text is sent as an empty string, which still produces
                // one prompt.
                if (item.getTextObject().isAvailable()) {
                    bodyText = item.getTextObject().toString();
                } else {
                    bodyText = "";
                }
                break;
            case CUSTOM_METADATA:
                // A missing custom metadata field is an error for the item, not a skip.
                if (!item.getCustomMetadata().containsKey(contentMetadataFieldName)) {
                    throw new GenAiException(
                            iu.getFormattedString(
                                    "GenAiPromptOnDocumentsOperation.Error.MetadataFieldDoesNotExist",
                                    contentMetadataFieldName));
                } else {
                    StringBuilder sb = new StringBuilder();
                    ItemsUtils.getItemMetadataFieldToString(item, contentMetadataFieldName, "", sb, Long.MAX_VALUE, "");
                    bodyText = sb.toString();
                }
                break;
            case METADATA_PROFILE_FIELD:
                try {
                    bodyText = MetadataItemUtils.evaluate(contentMetadataItem, item,
                            contentMetadataProfileRubyFieldNames);
                } catch (IOException e) {
                    throw e;
                } catch (Exception e) {
                    throw new IOException(iu.getString("General.Error.CannotEvaluateMetadata"), e);
                }
                break;
            default:
                throw new IllegalStateException("Unexpected content location: " + contentLocation);
        }

        GenAiHelper.clearItemGenAiMetadata(item, "System|Warning");

        // Holds the first prompt failure, so the counters below are updated before the failure is
        // rethrown.
        AtomicReference<Exception> promptException = new AtomicReference<>(null);

        // Patterns are applied in order, each on the output of the one before. The counter rises
        // once per item however many patterns matched; for example, two matching patterns add 1.
        if (replaceContent) {
            boolean matched = false;
            for (PatternReplacement patternReplacement : contentPatternReplacements) {
                Matcher matcher = patternReplacement.getPattern().matcher(bodyText);
                if (matcher.find()) {
                    matched = true;
                    LOGGER.info("Item " + item.getGuid() + " content matched regex " +
                            patternReplacement.getRegex() + " and was replaced");
                    bodyText = matcher.replaceAll(patternReplacement.getReplacement());
                }
            }
            if (matched) {
                itemsTextReplaced.incrementAndGet();
            }
        }

        AtomicBoolean itemPromptOutputReplaced = new AtomicBoolean(false);
        AtomicBoolean itemFollowUpPromptOutputReplaced = new AtomicBoolean(false);
        AtomicBoolean itemPromptResponseMatchesFollowUpRequirement = new AtomicBoolean(false);

        String finalBodyText = bodyText;
        // A stop request returns normally, so the item thread still adds this item to
        // processedItems.
        if (stopRequested) {
            return;
        }
        if (promptException.get() != null) {
            return;
        }

        try {
            handleItemPrompt(item, "Extraction", finalBodyText, itemPromptOutputReplaced);
        } catch (IOException | ExecutionException | InterruptedException e) {
            // Failures that happen during a stop are dropped instead of marking the item failed.
            if (!stopRequested) {
                promptException.set(e);
            }
        }

        if (itemPromptOutputReplaced.get()) {
            itemsPromptOutputReplaced.incrementAndGet();
        }
        if (itemFollowUpPromptOutputReplaced.get()) {
            itemsFollowUpPromptOutputReplaced.incrementAndGet();
        }
        if (itemPromptResponseMatchesFollowUpRequirement.get()) {
            itemsResponseMatchesFollowUpRequirement.incrementAndGet();
        }

        // IOExceptions are rethrown as they are; any other prompt failure is wrapped in a
        // GenAiException.
        if (promptException.get() != null) {
            Exception e = promptException.get();
            if (e instanceof IOException) {
                throw (IOException) e;
            } else {
                throw new GenAiException(e);
            }
        }
    }

    /**
     * Splits on splitSeparator, keeping empty tokens, and greedily packs consecutive parts into
     * chunks, joined again with the separator. The fit test adds the part's estimate to the
     * running count before the separator's tokens are counted. For example, with a limit of 100,
     * parts of 40, 50 and 30 tokens and a 1-token separator give chunks of 91 and 30 tokens.
     */
    private List<String> splitContent(String content, int maxTokens) throws IOException {
        String[] splitContent = StringUtils.splitByWholeSeparatorPreserveAllTokens(content, splitSeparator);

        List<String> sizedSplitContent = new ArrayList<>();
        StringBuilder currentContent = new StringBuilder();

        int currentTokensCount = 0;

        for (String contentPart : splitContent) {
            int partTokensCount = this.genAiHelper.estimateTokens(contentPart);
            // A single part larger than the limit cannot be packed, so the whole item fails. When
            // the prompts alone fill the context window, maxTokens is negative and any part with a
            // positive estimate ends up here.
            if (partTokensCount > maxTokens) {
                LOGGER.error("Separator " + splitSeparator + " produced " + splitContent.length +
                        " part(s), including 1 part with " + partTokensCount + " tokens, which is more than the " +
                        "maximum allowed " + maxTokens + " tokens");
                throw new GenAiException(
                        iu.getFormattedString("GenAI.Error.CannotSplitWithinTokenLimits", splitContent.length,
                                partTokensCount, maxTokens));
            }

            if (currentTokensCount + partTokensCount > maxTokens) {
                sizedSplitContent.add(currentContent.toString());
                currentContent = new StringBuilder();
                currentTokensCount = 0;
            }

            if (currentContent.length() > 0) {
                currentTokensCount += this.genAiHelper.estimateTokens(splitSeparator);
                currentContent.append(splitSeparator);
            }

            currentTokensCount += this.genAiHelper.estimateTokens(contentPart);
            currentContent.append(contentPart);
        }

        // The last open chunk is always added, so empty content produces one empty chunk instead
        // of no prompt.
        sizedSplitContent.add(currentContent.toString());

        return sizedSplitContent;
    }

    /**
     * Merges the parsed replies from all chunks into one map from entity type to values. A reply
     * that fails to parse marks the item failed but keeps the entities found in the other replies.
     */
    private void handleResponses(Item item, String content, List<String> responses) {
        Map<String, Set<String>> itemEntities = new HashMap<>();
        boolean itemFailed = false;

        for (String response : responses) {
            // A null reply comes from a failed or stopped executor task; that task has already
            // recorded its own error.
            if (response == null) {
                continue;
            }

            try {
                response = response.trim();

                // Strip Markdown code fences around the JSON response
                if (response.startsWith("```json")) {
                    response = response.substring(7);
                }
                if (response.endsWith("```")) {
                    response = response.substring(0, response.length() - 3);
                }
                response = response.trim();


                Type listOfMapType = new TypeToken<List<Map<String, String>>>() {
                }.getType();
                List<Map<String, String>> entities = SerializationUtils.fromJson(response, listOfMapType);
                for (Map<String, String> entity : entities) {
                    String type = entity.get("type");
                    String value = entity.get("value");
                    // Entries without a type or without a value are skipped silently.
                    if (value == null || value.isEmpty()) {
                        continue;
                    }
                    if (type == null || type.isEmpty()) {
                        continue;
                    }

                    // Values are de-duplicated without regard to case, per type and across chunks,
                    // so Acme and ACME keep only the first one seen. Values are kept sorted, which
                    // also fixes the order of the joined metadata.
                    Set<String> values = itemEntities.computeIfAbsent(type,
                            k -> new TreeSet<>(String.CASE_INSENSITIVE_ORDER));
                    values.add(value);
                }

                // Compares against the map built over all replies so far, so this only fires when
                // the list is non-empty and no earlier reply gave a usable entry.
                if (!entities.isEmpty() && itemEntities.isEmpty()) {
                    throw new GenAiException("Extraction is a valid JSON but it does not have the expected " +
                            "\"type\" and \"value\" fields.");
                }
            } catch (Exception e) {
                genAiHelper.setItemGenAiMetadata(item, "System|Error",
                        "Cannot parse extraction as a JSON list with \"type\" and \"value\" fields:\n" + response +
                                "\n\n" + ExceptionUtils.getExceptionPrintableMessage(e, false));
                itemFailed = true;

                LOGGER.error("Item " + item.getGuid() +
                        " response is not in valid a JSON list of map with type and value", e);
            }
        }

        // Each type is written to its own field, named by the results field name and the type
        // after a pipe, holding the newline-joined values. The types are also collected in
        // entityTypes.
        if (resultsLocation.equals(ResultsLocation.CUSTOM_METADATA)) {
            // Assign metadata
            for (Map.Entry<String, Set<String>> entry : itemEntities.entrySet()) {
                String entityName = entry.getKey();
                entityTypes.add(entityName);
                entitiesExtracted.addAndGet(entry.getValue().size());

                if (resultsLocation.equals(ResultsLocation.CUSTOM_METADATA)) {
                    genAiHelper.setItemGenAiMetadata(item, resultsMetadataFieldName + "|" + entityName,
                            String.join("\n", entry.getValue()));
                }
            }
        } else {
            try {
                // Each value is counted by case-sensitive literal occurrences in the content as
                // sent to the model, with a floor of 1. For example, Paris found 3 times gets 3,
                // and a value whose casing differs from the text gets 1.
                Map<String, List<CountedEntity>> countedEntities = new HashMap<>();

                // Assign entities
                for (Map.Entry<String, Set<String>> entry : itemEntities.entrySet()) {
                    String entityName = entry.getKey();
                    Set<String> values = entry.getValue();
                    List<CountedEntity> countedEntityList = new ArrayList<>();
                    entitiesExtracted.addAndGet(entry.getValue().size());

                    for (String value : values) {
                        int count = StringUtils.countMatches(content, value);
                        count = Math.max(1, count);

                        CountedEntity countedEntity = new CountedEntity(value, count);
                        countedEntityList.add(countedEntity);
                    }

                    countedEntities.put(entityName, countedEntityList);
                }

                // All entity types are applied in one modify call; any failure marks the item
                // failed with a System|Error message.
                item.modify(new AddEntitiesModifierCallback(countedEntities));
            } catch (Throwable e) {
                genAiHelper.setItemGenAiMetadata(item, "System|Error",
                        "Cannot set entities, " + ExceptionUtils.getExceptionPrintableMessage(e, false));
                itemFailed = true;

                LOGGER.error("Item " + item.getGuid() + " cannot assign entities", e);
            }
        }

        if (itemFailed) {
            failedItems.add(item);
        }
    }

    /**
     * Reserves token budget for everything except the item content, splits the content to fit,
     * sends one prompt per chunk and waits for all of them before parsing.
     */
    private void handleItemPrompt(Item item, String name, String content,
                                  AtomicBoolean itemPromptOutputReplaced) throws IOException, ExecutionException,
            InterruptedException {
        int level = 1;

        // Earlier results under the results field are cleared first, so entity types from a
        // previous run that do not come back again are not left behind.
        if (resultsLocation.equals(ResultsLocation.CUSTOM_METADATA)) {
            GenAiHelper.clearItemGenAiMetadata(item, resultsMetadataFieldName);
        }

        AtomicInteger estimatedTokenCount = new AtomicInteger(0);

        if (!contextPrompt.isEmpty()) {
            estimatedTokenCount
                    .addAndGet(this.genAiHelper.estimateTokens(contextPrompt));
        }
        // The document prompt is estimated three times, once with each placeholder removed, so its
        // template text counts three times toward the reserve.
        estimatedTokenCount
                .addAndGet(this.genAiHelper.estimateTokens(
                        documentPrompt.replace("{item_text}", "")));
        estimatedTokenCount
                .addAndGet(this.genAiHelper.estimateTokens(
                        documentPrompt.replace("{email_header}", "")));
        estimatedTokenCount
                .addAndGet(this.genAiHelper.estimateTokens(
                        documentPrompt.replace("{item_properties}", "")));
        estimatedTokenCount
                .addAndGet(this.genAiHelper.estimateTokens(extractionPrompt));

        String emailHeaderContent = "";
        if (documentPrompt.contains("{email_header}")) {
            // Items that have no communication get an empty header.
            emailHeaderContent = item.getCommunication() != null ? ItemsUtils.getCommunicationHeader(item) : "";
            estimatedTokenCount
                    .addAndGet(this.genAiHelper.estimateTokens(emailHeaderContent));
        }

        String itemPropertiesContent = "";
        if (documentPrompt.contains("{item_properties}")) {
            itemPropertiesContent = SerializationUtils.toJson(item.getProperties(), false);
            estimatedTokenCount
                    .addAndGet(this.genAiHelper.estimateTokens(itemPropertiesContent));
        }

        // For example, a 8000-token context window with 1200 reserved tokens allows chunks of up
        // to 6800 tokens.
        int maxTokens = genAiService.getContextWindow() - estimatedTokenCount.get();

        // Split content based on max tokens allowed
        List<String> splitContent = splitContent(content, maxTokens);

        int batchId = 0;
        List<String> responses = new ArrayList<>();

        List<Future<WrappedResponse>> futureResponses = new ArrayList<>();
        List<GenAiMessage> messages = null;
        boolean storeMetadata = false;

        for (int i = 0; i < splitContent.size(); i++) {
            String contentPart = splitContent.get(i);

            // Each chunk gets its own message list. The context prompt goes as the system message,
            // and the filled document prompt is joined to the extraction prompt with no separator
            // in between.
            messages = new ArrayList<>();
            if (!contextPrompt.isEmpty()) {
                messages.add(new GenAiMessage("system", contextPrompt));
            }

            String documentPromptText = documentPrompt.replace("{item_text}", contentPart);
            documentPromptText = documentPromptText.replace("{email_header}", emailHeaderContent);
            documentPromptText = documentPromptText.replace("{item_properties}", itemPropertiesContent);

            messages.add(new GenAiMessage("user", documentPromptText + extractionPrompt));

            batchId++;
            // Every chunk is submitted before any reply is awaited, so the chunks of one item run
            // in parallel on the executor; storeMetadata is false here, so raw replies are not
            // saved on the item.
            futureResponses.add(executePrompt(messages, name, level, batchId, item,
                    "1/" + splitContent.size(), storeMetadata, itemPromptOutputReplaced));
        }

        if (futureResponses.size() > 1) {
            LOGGER.info("Item " + item.getGuid() + "-" + name + " level " + level + " waiting for " +
                    futureResponses.size() + " responses");
        }

        // Futures are awaited in submission order, so the replies line up with the chunk order.
        for (Future<WrappedResponse> futureResponse : futureResponses) {
            WrappedResponse wrappedResponse = futureResponse.get();
            responses.add(wrappedResponse.getContent());
        }

        if (futureResponses.size() > 1) {
            LOGGER.info("Item " + item.getGuid() + "-" + name + " level " + level + " received all " +
                    futureResponses.size() + " responses");
        }

        // The full content, not a single chunk, is passed on so that entity occurrences are
        // counted across the whole item.
        handleResponses(item, content, responses);
    }

    /**
     * Builds a request identified by item GUID, name, level and batch, applies the optional JSON
     * schema, temperature and token limit, and sends it through the helper. Any failure is
     * recorded on the item and a null reply is returned in place of an exception.
     */
    private Future<WrappedResponse> executePrompt(List<GenAiMessage> messages, String name, int level, int batch,
                                                  Item item, String promptsInBatchCount, boolean storeMetadata,
                                                  AtomicBoolean itemPromptOutputReplaced) {
        return executor.submit(() -> {
            // A stop request makes the task return null instead of a WrappedResponse.
            if (stopRequested) {
                return null;
            }

            String normalizedResponseText = null;
            GenAiRequest request = new GenAiRequest(item.getGuid() + "-" + name + "-" + level + "-" + batch, messages);
            if (jsonEnabled) {
                request.setJsonSchema(jsonSchema);
            }
            if (temperatureEnabled) {
                request.setTemperature(temperature);
            }
            if (maxResponseTokensEnabled) {
                request.setMaxResponseTokens(maxResponseTokens);
            }

            String role = null;

            try {
                GenAiResponse response = genAiHelper.getCompletions(request);
                role = response.getMessage().getRole();
                normalizedResponseText = response.getMessage().getContent();

                // Output regexes are applied in order, each on the result of the one before; the
                // caller's flag is set once if any of them matched.
                if (replacePromptOutput) {
                    boolean matched = false;
                    for (PatternReplacement patternReplacement : responsePatternReplacements) {
                        Matcher matcher = patternReplacement.getPattern().matcher(normalizedResponseText);
                        if (matcher.find()) {
                            matched = true;
                            LOGGER.info("Item " + item.getGuid() + " " + name + " - Level " + level + ", Batch " +
                                    batch + " response matched regex "
                                    + patternReplacement.getRegex() + " and was replaced");
                            normalizedResponseText = matcher.replaceAll(patternReplacement.getReplacement());
                        }
                    }
                    if (matched) {
                        itemPromptOutputReplaced.set(true);
                    }
                }

                if (storeMetadata) {
                    genAiHelper
                            .setItemGenAiMetadata(item, name + "|Level " + level + "|Batch " +
                                            batch,
                                    normalizedResponseText);
                }

                LOGGER.info(
                        iu.getFormattedString("GenAiPromptOnDocumentSetOperation.Log.Items", name, level,
                                batch,
                                promptsInBatchCount, response.getUsage().getPromptTokens(),
                                response.getUsage().getCompletionTokens()));
            } catch (Exception e) {
                LOGGER.error(
                        "Item " + item.getGuid() + " - " + name + " - Level " + level + ", Batch " + batch +
                                " failed", e);
                genAiHelper.setItemGenAiMetadata(item, "System|Error",
                        "Level " + level + ", " + ExceptionUtils
                                .getExceptionPrintableMessage(e, false));
                failedItems.add(item);
            } finally {
                // promptsProcessed counts every attempted request, whether it succeeded or failed.
                promptsProcessed.incrementAndGet();
            }

            return new WrappedResponse(normalizedResponseText, Collections.singletonList(item),
                    role);
        });
    }

    /**
     * Processed items divided by the effective scope, clamped to the range 0.0001 to 0.9999; for
     * example, 50 of 200 gives 0.25. An empty or not yet searched scope reports 0.0001.
     */
    @Override
    protected double getPercentageComplete() {
        if (itemsInScope == 0) {
            return .0001D;
        }
        double result = ((double) itemsProcessed.get()) / effectiveItemsInScope;
        return Math.max(.0001D, Math.min(result, .9999D));
    }

    /**
     * Joins the available parts with " / " in a fixed order: percentage, processed item count,
     * token counts, and stage name followed by an ellipsis. Parts that are missing or zero are
     * left out.
     */
    @Override
    public String getPrintablePercentageComplete() {
        String result = "";
        double percentageComplete = -1.0D;

        percentageComplete = getNormalizedPercentageComplete();

        if (!Double.isNaN(percentageComplete)) {
            result = String.format("%.2f%%", percentageComplete * 100);
        }

        if (itemsProcessed.get() > 0) {
            if (result.length() > 0) {
                result = result + " / ";
            }

            result = result + iu.getNumeralString("General.Count.Items", itemsProcessed.get());
        }

        // The helper is null until startTriggered has built it.
        if (genAiHelper != null) {
            long promptTokens = genAiHelper.getPromptTokens();
            long completionTokens = genAiHelper.getCompletionTokens();
            if (promptTokens + completionTokens > 0) {
                if (result.length() > 0) {
                    result = result + " / ";
                }

                result = result +
                        iu.getFormattedString("General.Count.Tokens", promptTokens, completionTokens);
            }
        }

        if (stageName != null && stageName.length() > 0) {
            if (result.length() > 0) {
                result = result + " / ";
            }

            result = result + stageName + "...";
        }

        return result;
    }

    /**
     * Tells only the helper to stop; the item loops check stopRequested on their own.
     */
    @Override
    public void stopTriggered() {
        if (genAiHelper != null) {
            genAiHelper.stop();
        }
    }

    /**
     * Removes the run's marker tag from every item that has it and then deletes the tag; an
     * IOException becomes a warning instead of failing the operation.
     */
    @Override
    public void cleanUp() {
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
            addWarning("Cannot remove tag " + tempTag + ", " +
                    FormattingUtils.getExceptionPrintableMessage(e));
        }
    }

    @Override
    public void setThirdPartyServices(Map<String, ThirdPartyService> thirdPartyServices) {
        this.thirdPartyServices = thirdPartyServices;
    }

    /**
     * Matches items only while the marker tag exists. It is applied only when failed tagging and
     * untagging of successful items are both enabled and the scope is non-empty.
     */
    @Override
    public String getUtilizationScopeQuery() {
        return "tag:\"" + tempTag + "\"";
    }
}
