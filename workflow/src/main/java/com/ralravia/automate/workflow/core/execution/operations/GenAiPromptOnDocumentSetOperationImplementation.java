/*
 * Runs one or more configured prompts over the items matched by a case search and stores the
 * combined answer of each prompt on a single results item under a dedicated evidence container.
 * startTriggered evaluates the settings, then hands off to a background thread. That thread
 * ensures the container and results item exist, searches and optionally samples the scope, and
 * calls handleItems. For each prompt, handleItems feeds item content into handleContent, which
 * packs prompts into token-limited batches and sends them to a thread pool via executePrompt. It
 * repeats the pass over the batch answers until one answer remains. Results are then written,
 * items are tagged, and cleanUp removes the run's temporary tag.
 */
package com.ralravia.automate.workflow.core.execution.operations;

import com.ralravia.automate.utils.general.ExceptionUtils;
import com.ralravia.automate.utils.general.FileUtils;
import com.ralravia.automate.utils.general.FormattingUtils;
import com.ralravia.automate.utils.general.SerializationUtils;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.models.api.thirdparty.GenAiService;
import com.ralravia.automate.utils.models.api.thirdparty.ThirdPartyService;
import com.ralravia.automate.utils.workflow.ExecutionState;
import com.ralravia.automate.workflow.core.execution.genai.ContentProvider;
import com.ralravia.automate.workflow.core.execution.genai.ItemSetContentProvider;
import com.ralravia.automate.workflow.core.execution.genai.StringListContentProvider;
import com.ralravia.automate.workflow.core.execution.genai.WrappedContent;
import com.ralravia.automate.workflow.core.execution.genai.WrappedItem;
import com.ralravia.automate.workflow.core.execution.genai.WrappedResponse;
import com.ralravia.automate.workflow.core.execution.options.genai.SourceTextLocation;
import com.ralravia.automate.workflow.core.utils.genAi.GenAiException;
import com.ralravia.automate.workflow.core.utils.genAi.GenAiHelper;
import com.ralravia.automate.workflow.core.utils.genAi.GenAiMessage;
import com.ralravia.automate.workflow.core.utils.genAi.GenAiRequest;
import com.ralravia.automate.workflow.core.utils.genAi.GenAiResponse;
import com.ralravia.automate.workflow.core.utils.nuix.MetadataItemUtils;
import com.ralravia.automate.workflow.core.utils.nuix.NuixUtils;
import com.ralravia.automate.workflow.core.utils.nuix.ItemsUtils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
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
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import nuix.BulkAnnotater;
import nuix.EvidenceContainer;
import nuix.Item;
import nuix.MetadataItem;
import nuix.MetadataProfile;
import nuix.Processor;
import nuix.ProductionSetItem;
import nuix.SimpleCase;

/**
 * Most fields are filled by startTriggered or its background thread and are also read from other
 * threads, both by the pool tasks and by the progress methods, so the counters and item sets that
 * tasks update are atomic or concurrent.
 */
public class GenAiPromptOnDocumentSetOperationImplementation extends GenAiPromptOnDocumentSetOperation implements ThirdPartyServiceOperation {

    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(GenAiPromptOnDocumentSetOperation.class);

    /**
     * Name shared by the case root item and by the folder under the case's Stores directory, and
     * looked up by exact name match in getGenAiRootItem.
     */
    private static final String GEN_AI_EVIDENCE_NAME = "GenAI";

    /**
     * Fixed pool created only when the scope search finds items; its size is the service's
     * multi-threading setting, and the background thread's finally block shuts it down.
     */
    private transient ExecutorService executor;

    private transient Map<String,ThirdPartyService> thirdPartyServices;

    /**
     * Size of the full search result; getPercentageComplete treats zero as "nothing to do" and
     * reports the minimum.
     */
    private transient long itemsInScope;
    /**
     * Starts equal to itemsInScope and is lowered to the sample size when sampling trims the
     * scope.
     */
    private transient long effectiveItemsInScope;
    private transient String stageName;
    private transient AtomicLong itemsProcessed;
    private transient AtomicLong promptsProcessed;
    /**
     * Items the prompts run over, replaced by the sampled subset when sampling applies.
     */
    private transient Set<Item> scopeItems;
    /**
     * Items placed into a submitted batch at level 1; used to add the analyzed tag, remove it from
     * others, and mark successful items for the failed-tag cleanup.
     */
    private transient Set<Item> processedItems;
    /**
     * Scope items already carrying the analyzed tag, searched only when both tagging and untagging
     * of unanalyzed items are on.
     */
    private transient Set<Item> scopeTaggedItems;
    private transient AtomicLong promptsOutputReplaced;
    private transient AtomicLong promptsInputReplaced;
    private transient Set<Item> failedItems;
    /**
     * Unique per run, so its tag query matches only items this run marked; cleanUp removes and
     * deletes it.
     */
    private transient String tempTag;

    private transient String model;
    private transient String printableService;
    private transient GenAiHelper genAiHelper;
    private transient GenAiService genAiService;

    /**
     * Each entry is a pair of evaluated strings: index 0 is the pattern, index 1 is the
     * replacement passed to Matcher.replaceAll.
     */
    private transient List<String[]> contentRegex;
    private transient List<String[]> responseRegex;

    private transient Processor processor;
    private transient Item rootItem;
    private transient Item resultItem;

    private transient SimpleCase simpleCase;

    /**
     * Progress markers read by the percentage methods: the index of the current prompt, the
     * current recursion level, and the number of batches submitted at that level.
     */
    private transient int progressPromptId;
    private transient int progressLevel;
    private transient int progressBatchesTotal;

    /**
     * Replaced with a fresh counter at the start of every level and incremented by each finished
     * pool task, so it counts completions within the current level only.
     */
    private AtomicInteger batchesCompleted;
    private transient BulkAnnotater bulkAnnotater;
    /**
     * Holds the selected metadata profile field name when that field is a scripted Ruby field, and
     * is empty otherwise; it is passed to ItemSetContentProvider.
     */
    private transient Set<String> contentMetadataProfileRubyFieldNames;

    private transient MetadataItem contentMetadataItem;

    /**
     * Final answer per prompt name, written by handleContent when a level yields exactly one
     * response and consumed by handleResults.
     */
    private transient Map<String, String> results;

    @Override
    public void startTriggered() throws Exception
    {
        // Parameters are evaluated here on the caller's thread, so a bad placeholder fails the
        // start before any background work begins.
        this.scope = this.executionContext.evalParameters(this.scope,this);

        this.contextPrompt = this.executionContext.evalParameters(this.contextPrompt, this);
        this.recursiveContextPrompt = this.executionContext.evalParameters(this.recursiveContextPrompt, this);
        this.documentPrompt = this.executionContext.evalParameters(this.documentPrompt, this);
        this.recursiveContentPrompt = this.executionContext.evalParameters(this.recursiveContentPrompt, this);

        this.resultingItemName = this.executionContext.evalParametersTrim(this.resultingItemName, this);
        this.levelTagName = this.executionContext.evalParametersTrim(this.levelTagName, this);

        // The custom metadata field name is evaluated only for the content location that uses it;
        // the other optional names follow the same pattern behind their own flags.
        if (this.contentLocation.equals(SourceTextLocation.CUSTOM_METADATA)) {
            this.metadataFieldName = this.executionContext.evalParameters(this.metadataFieldName, this);
        }

        if (this.tagAnalyzedItems) {
            this.analyzedItemsTagName = this.executionContext.evalParameters(this.analyzedItemsTagName, this);
        }

        if (this.tagFailedItems) {
            this.failedItemTagName = this.executionContext.evalParameters(this.failedItemTagName, this);
        }

        if (this.createMetadataProfileEnabled) {
            this.metadataProfileName = this.executionContext.evalParameters(this.metadataProfileName, this);
        }

        // Rebuilt on every start so a rerun does not keep patterns or results from a previous run.
        this.contentRegex = new ArrayList<>();
        this.responseRegex = new ArrayList<>();

        this.results = new ConcurrentHashMap<>();

        // Both halves of each configured pair are evaluated, so patterns and replacements may
        // themselves contain parameters.
        if (this.replaceContent) {
            for (Object[] regex : this.replaceContentRegexes) {
                String[] regexArray = new String[2];
                regexArray[0] = this.executionContext.evalParameters(regex[0].toString(), this);
                regexArray[1] = this.executionContext.evalParameters(regex[1].toString(), this);
                this.contentRegex.add(regexArray);
            }
        }
        if (this.replacePromptOutput) {
            for (Object[] regex : this.replacePromptOutputRegexes) {
                String[] regexArray = new String[2];
                regexArray[0] = this.executionContext.evalParameters(regex[0].toString(), this);
                regexArray[1] = this.executionContext.evalParameters(regex[1].toString(), this);
                this.responseRegex.add(regexArray);
            }
        }
        this.promptsOutputReplaced = new AtomicLong(0);
        this.promptsInputReplaced = new AtomicLong(0);

        // The document prompt must contain at least one of the three content placeholders. For
        // example, a prompt that uses only {item_name} is rejected here, because it would send no
        // item content.
        if (!this.documentPrompt.contains("{item_text}") && !this.documentPrompt.contains("{item_properties}") && !this.documentPrompt.contains("{email_header}")) {
            throw new GenAiException(iu.getFormattedString("GenAiPromptOnDocumentsOperation.Error.DocumentPromptMissingItemText", "{item_text}", "{item_properties}", "{email_header}"));
        }

        // Built from a fixed prefix plus a random UUID, so two runs never share the temporary tag.
        this.tempTag = "Automate|System|Run|GenAI|" + UUID.randomUUID();
        this.itemsProcessed = new AtomicLong(0);
        this.promptsProcessed = new AtomicLong(0);
        // The metadata profile name is handed to the helper only when profile creation is enabled;
        // the service, model and printable name are then read back from the helper.
        if (this.createMetadataProfileEnabled) {
            this.genAiHelper = new GenAiHelper(this.executionContext,this,this.thirdPartyServices,this.metadataProfileName);
        } else {
            this.genAiHelper = new GenAiHelper(this.executionContext,this,this.thirdPartyServices);
        }
        this.genAiService = this.genAiHelper.getGenAiService();
        this.model = this.genAiService.getModel();
        this.printableService = this.genAiHelper.getPrintableServiceName();
        this.failedItems = ConcurrentHashMap.newKeySet();

        // The rest of the work runs on a named thread. Any Throwable is logged, stored in
        // exception, and turns the state to ERROR rather than escaping the thread.
        this.startTriggerThread = new Thread(() -> {
            try {
                this.stageName = iu.getString("Operation.Stage.Initializing");
                this.simpleCase = NuixUtils.getSimpleCase(this.executionContext.nuixCase);

                // The container must exist before getOrAddChildItem, which looks up the operation
                // folder under rootItem and throws if the folder cannot be found.
                createGenAiRootItem(this.resultingItemName);
                LOGGER.info("Root GenAI item: " + this.rootItem.getName() + " / " + this.rootItem.getGuid());

                this.resultItem = getOrAddChildItem(this.resultingItemName);

                this.stageName = iu.getString("Operation.Stage.SearchingForItems");
                addExecutionLog(iu.getString("Operation.Stage.SearchingForItems"));
                addExecutionLog(iu.getFormattedString("Operation.Log.ScopeQuery",this.scope));

                // The unsorted search result becomes the working scope; every later count and
                // sample is taken from this set.
                this.scopeItems = this.executionContext.nuixCase.searchUnsorted(this.scope);
                // The scope query is combined with the analyzed tag, escaping any double quotes in
                // the tag name so the tag term stays one quoted phrase.
                if (this.tagAnalyzedItems && this.untagUnanalyzedItems) {
                    String scopeQuery = NuixUtils.addAndQuery(this.scope, "tag:\"" + this.analyzedItemsTagName.replace("\"", "\\\"") + "\"");
                    this.scopeTaggedItems = this.executionContext.nuixCase.searchUnsorted(scopeQuery);
                }

                // The profile and field names are evaluated only here, inside the thread, and a
                // missing profile or field stops the run with an IllegalStateException before any
                // prompt is sent.
                if (this.contentLocation.equals(SourceTextLocation.METADATA_PROFILE_FIELD))
                {
                    this.contentMetadataProfileName = this.executionContext.evalParameters(this.contentMetadataProfileName, this);
                    this.contentMetadataProfileField = this.executionContext.evalParameters(this.contentMetadataProfileField, this);

                    MetadataProfile mp = NuixUtils.getMetadataProfile(this.executionContext.nuixCase,this.executionContext.nuixUtilities,this.contentMetadataProfileName);
                    if (mp == null) {
                        throw new IllegalStateException("Cannot find metadata profile " + this.contentMetadataProfileName);
                    }

                    this.contentMetadataProfileRubyFieldNames = new TreeSet<>();
                    // The first profile field whose name matches exactly is kept and the loop
                    // stops; fields with other names are skipped.
                    for (MetadataItem metadataItem : mp.getMetadata()) {
                        if (!metadataItem.getName().equals(this.contentMetadataProfileField)) {
                            continue;
                        }
                        this.contentMetadataItem = metadataItem;
                        if (MetadataItemUtils.isRubyScript(metadataItem)) {
                            this.contentMetadataProfileRubyFieldNames.add(metadataItem.getName());
                            LOGGER.info("Content metadata field " + metadataItem.getName() + " is scripted Ruby field");
                        }
                        break;
                    }
                    if (this.contentMetadataItem == null) {
                        throw new IllegalStateException("Cannot find metadata profile field " + this.contentMetadataProfileField + " in metadata profile " + this.contentMetadataProfileName);
                    }
                }

                // Concurrent set, because items are added both from the thread running
                // handleContent and from pool tasks.
                this.processedItems = ConcurrentHashMap.newKeySet();

                this.itemsInScope = this.scopeItems.size();
                this.effectiveItemsInScope = this.itemsInScope;
                addExecutionLog(iu.getNumeralString("Operation.Log.ScopeCount",this.scopeItems.size()));

                this.stageName = iu.getString("Operation.Stage.AnalyzingItems");
                if (this.sampleEnabled) {
                    addExecutionLog(iu.getNumeralString("Operation.Log.SampleSize",this.sampleSize));
                }

                // An empty scope only adds a warning and skips prompting and tagging, yet
                // trackFinished still runs.
                if (this.scopeItems.isEmpty()) {
                    addWarning(iu.getString("AddToProductionSetOperation.Warning.NoItemsMatchedSearchQuery"));
                } else {
                    addExecutionLog(iu.getFormattedString("GenAiPromptOnDocumentSetOperation.Log.ResultingItemName",this.resultingItemName));

                    switch (this.contentLocation) {
                        case TEXT:
                            addExecutionLog(iu.getString("GenAiOperation.Log.ContentLocationText"));
                            break;
                        case CUSTOM_METADATA:
                            addExecutionLog(iu.getFormattedString("GenAiOperation.Log.ContentLocationMetadata", this.metadataFieldName));
                            break;
                        case METADATA_PROFILE_FIELD:
                            addExecutionLog(iu.getFormattedString("GenAiOperation.Log.ContentLocationMetadataProfileField", this.contentMetadataProfileName, this.contentMetadataProfileField));
                            break;
                        default:
                            break;
                    }

                    // The raw configured patterns are logged here, not the evaluated values stored
                    // in contentRegex.
                    if (this.replaceContent) {
                        for (Object[] regex : this.replaceContentRegexes) {
                            addExecutionLog(iu.getFormattedString("GenAiOperation.Log.ReplaceContentRegex", regex[0], regex[1]));
                        }
                    }

                    if (!this.contextPrompt.isEmpty()) {
                        addExecutionLog(iu.getFormattedString("Operation.Log.ContextPrompt", GenAiHelper.indentMultiLineText(this.contextPrompt)));
                    }

                    addExecutionLog(iu.getFormattedString("Operation.Log.DocumentPrompt", GenAiHelper.indentMultiLineText(this.documentPrompt)));

                    if (this.useDifferentSettingsForRecursivePrompts) {
                        if (!this.recursiveContextPrompt.isEmpty()) {
                            addExecutionLog(iu.getFormattedString("Operation.Log.RecursiveContextPrompt", GenAiHelper.indentMultiLineText(this.recursiveContextPrompt)));
                        }
                        addExecutionLog(iu.getFormattedString("Operation.Log.RecursiveContentPrompt", GenAiHelper.indentMultiLineText(this.recursiveContentPrompt)));
                    }

                    // The evaluated name and question are written back into the prompt arrays,
                    // because handleItems later reads them from the same arrays without evaluating
                    // again.
                    if (!this.useDifferentSettingsForRecursivePrompts) {
                        for (Object[] prompt : this.prompts) {
                            String name = this.executionContext.evalParametersTrim(prompt[0].toString(), this);
                            String promptQuestion = this.executionContext.evalParameters(prompt[1].toString(), this);
                            prompt[0] = name;
                            prompt[1] = promptQuestion;
                            addExecutionLog(iu.getFormattedString("Operation.Log.Prompt", name, GenAiHelper.indentMultiLineText(promptQuestion)));
                        }
                    } else {
                        for (Object[] prompt : this.recursivePrompts) {
                            String name = this.executionContext.evalParametersTrim(prompt[0].toString(), this);
                            String promptQuestion = this.executionContext.evalParameters(prompt[1].toString(), this);
                            String recursivePromptQuestion = this.executionContext.evalParameters(prompt[2].toString(), this);
                            prompt[0] = name;
                            prompt[1] = promptQuestion;
                            prompt[2] = recursivePromptQuestion;
                            addExecutionLog(iu.getFormattedString("Operation.Log.Prompt", name, GenAiHelper.indentMultiLineText(promptQuestion)));
                            addExecutionLog(iu.getFormattedString("Operation.Log.ContentPromptForRecursiveResponses", name, GenAiHelper.indentMultiLineText(recursivePromptQuestion)));
                        }
                    }

                    if (this.replacePromptOutput) {
                        for (Object[] regex : this.replacePromptOutputRegexes) {
                            addExecutionLog(iu.getFormattedString("GenAiOperation.Log.ReplaceResponseRegex", regex[0], regex[1]));
                        }
                    }

                    if (this.jsonEnabled) {
                        addExecutionLog(iu.getFormattedString("GenAiOperation.Log.JsonSchema", GenAiHelper.indentMultiLineText(this.jsonSchema)));
                    }

                    if (this.temperatureEnabled) {
                        addExecutionLog(iu.getFormattedString("GenAiOperation.Log.Temperature", this.temperature));
                    }

                    if (this.maxResponseTokensEnabled) {
                        addExecutionLog(iu.getFormattedString("GenAiOperation.Log.MaxResponseTokens", this.maxResponseTokens));
                    }

                    // Sampling keeps the first sampleSize items the set's iterator yields. For
                    // example, with a sample of 10 and 250 hits, the scope becomes those 10 and
                    // effectiveItemsInScope becomes 10; if sampleSize is 250 or more, nothing
                    // changes.
                    if (this.sampleEnabled && this.sampleSize < this.scopeItems.size()) {
                        Set<Item> sampleItems = new HashSet<>();
                        int i = 0;
                        for (Item item : this.scopeItems) {
                            i++;
                            sampleItems.add(item);
                            if (i >= this.sampleSize) {
                                break;
                            }
                        }
                        this.scopeItems = sampleItems;
                        this.effectiveItemsInScope = this.scopeItems.size();
                    }

                    if (this.createMetadataProfileEnabled) {
                        this.metadataProfileName = this.executionContext.evalParametersTrim(metadataProfileName,this);
                        addExecutionLog(iu.getFormattedString("GenAiOperation.Log.CreateMetadataProfile",this.metadataProfileName));
                    }

                    this.bulkAnnotater = this.executionContext.nuixUtilities.getBulkAnnotater();

                    // The pool is created only after all settings are read, because handleContent
                    // submits to it through executePrompt.
                    executor = Executors.newFixedThreadPool(this.genAiService.getMultiThreading());

                    // Prompting must finish before printCounts and tagItems, since both read the
                    // counters and item sets filled by handleItems.
                    handleItems(this.scopeItems);
                    printCounts();

                    tagItems();
                }

                trackFinished();
            } catch (Throwable e) {
                LOGGER.error("Operation unchecked exception", e);
                this.exception = e;
                this.executionState = ExecutionState.ERROR;
            } finally {
                // The pool is shut down however the thread ends, so idle worker threads do not
                // outlive the run.
                if (this.executor != null) {
                    this.executor.shutdown();
                }
            }
        });
        this.startTriggerThread.setName("Automate - Operation " + getOperationName());
        this.startTriggerThread.start();
    }

    /**
     * Applies tag changes in four independent steps: remove the analyzed tag from unprocessed
     * items, add it to processed ones, tag failures, then remove the failed tag from items that
     * succeeded this run.
     */
    private void tagItems() throws IOException {
        if (this.tagAnalyzedItems && this.untagUnanalyzedItems) {
            this.stageName = iu.getString("TagItemsOperation.Stage.TaggingItems");

            // Items that had the analyzed tag but were not analyzed this run, such as those left
            // out by sampling, lose the tag.
            Set<Item> itemsToUnTag = new HashSet<>();
            itemsToUnTag.addAll(this.scopeTaggedItems);
            itemsToUnTag.removeAll(this.processedItems);

            LOGGER.info("Untagging " + itemsToUnTag.size() + " with " + this.analyzedItemsTagName);
            if (itemsToUnTag.size() > 0) {
                addExecutionLog(iu.getNumeralFormattedString("Operation.Log.UntaggedItems", itemsToUnTag.size(), this.analyzedItemsTagName));
                this.bulkAnnotater.removeTag(this.analyzedItemsTagName,itemsToUnTag);
            }
        }

        if (this.tagAnalyzedItems) {
            this.stageName = iu.getString("TagItemsOperation.Stage.TaggingItems");

            LOGGER.info("Tagging " + this.processedItems.size() + " with " + this.analyzedItemsTagName);
            if (this.processedItems.size() > 0) {
                addExecutionLog(iu.getNumeralFormattedString("Operation.Log.TaggedItems", this.processedItems.size(), this.analyzedItemsTagName));
                this.bulkAnnotater.addTag(this.analyzedItemsTagName,this.processedItems);
            }
        }

        // Failed items are tagged with a bulk annotater fetched at this point rather than the
        // field, which is only set on the non-empty scope path.
        if (this.tagFailedItems && this.failedItems.size() > 0) {
            LOGGER.info("Tagging " + this.failedItems.size() + " items with tag " + this.failedItemTagName);
			BulkAnnotater bulkAnnotater = this.executionContext.nuixUtilities.getBulkAnnotater();
			bulkAnnotater.addTag(this.failedItemTagName,this.failedItems);
            addExecutionLog(iu.getNumeralFormattedString("Operation.Log.TaggedItems", this.failedItems.size(), this.failedItemTagName));
        }

        // Processed items get the temporary tag, so the search returns items carrying both the
        // failed tag and this run's mark. Removing this run's failures from that result leaves the
        // items that were marked failed earlier and now succeeded, and only those lose the failed
        // tag.
        if (this.tagFailedItems && this.untagSuccessfulItems) {
            if (this.processedItems.size() > 0) {
                this.bulkAnnotater.addTag(this.tempTag, this.processedItems);
            }
            String query = NuixUtils.addAndQuery("tag:\"" + this.failedItemTagName.replace("\"", "\\\"") + "\"", "tag:\"" + this.tempTag + "\"");
            LOGGER.info("Searching: " + query);
            Set<Item> previouslyTaggedItems = this.executionContext.nuixCase.searchUnsorted(query);
            Set<Item> itemsToUntag = this.executionContext.nuixUtilities.getItemUtility().difference(previouslyTaggedItems, this.failedItems);
            if (itemsToUntag.size() > 0) {
                LOGGER.info("Untagging " + itemsToUntag.size() + " items with tag " + this.failedItemTagName);
                BulkAnnotater bulkAnnotater = this.executionContext.nuixUtilities.getBulkAnnotater();
                bulkAnnotater.removeTag(this.failedItemTagName,itemsToUntag);
                addExecutionLog(iu.getNumeralFormattedString("Operation.Log.UntaggedItems", itemsToUntag.size(), this.failedItemTagName));
            }
        }
    }

    /**
     * Writes the run's totals to the execution log; failures are raised as a warning rather than
     * an error.
     */
    private void printCounts() {

        addExecutionLog(iu.getNumeralString("Operation.Log.AnalyzeCount", this.itemsProcessed.get()));

        if (this.failedItems.size() > 0) {
            addWarning(iu.getNumeralString("GenAiOperation.Warning.FailedPrompt", this.failedItems.size()));
        }

        if (this.replaceContent) {
            addExecutionLog(iu.getFormattedString("GenAiOperation.Log.PromptInputsMatchingSanitizationRegex", this.promptsInputReplaced.get()));
        }

        if (this.replacePromptOutput) {
            addExecutionLog(iu.getFormattedString("GenAiOperation.Log.PromptResponsesMatchingCleanupRegex", this.promptsOutputReplaced.get()));
        }

        // Token totals come from the helper, which accumulates them across every request made in
        // this run.
        addExecutionLog(iu.getFormattedString("GenAiOperation.Log.PromptTokens", this.genAiHelper.getPromptTokens()));
        addExecutionLog(iu.getFormattedString("GenAiOperation.Log.CompletionTokens", this.genAiHelper.getCompletionTokens()));
        addExecutionLog(iu.getFormattedString("GenAiOperation.Log.TotalTokens", this.genAiHelper.getTotalTokens()));
    }

    /**
     * Returns null when the case has no root item named GenAI; callers either create it or treat
     * null as a failure.
     */
    private Item getGenAiRootItem() throws IOException {
        for (Item rootItem: this.simpleCase.getRootItems()) {
            if (rootItem.getName().equals(GEN_AI_EVIDENCE_NAME)) {
                return rootItem;
            }
        }
        return null;
    }

    /**
     * A new processor whose parallel settings are copied and changed to one worker, so adding the
     * small results file runs with a single worker.
     */
    private Processor getProcessor() {
        Processor processor = this.simpleCase.createProcessor();
        Map<String,Object> currentSettings = new HashMap<>(processor.getParallelProcessingSettings());
        currentSettings.put("workerCount", 1);
        processor.setParallelProcessingSettings(currentSettings);
        return processor;
    }
    /**
     * The operation's folder is a child of the GenAI root item named after the operation; an
     * IOException is thrown if it is absent.
     */
    private Item getFolderItem() throws IOException {
        for (Item folderItem: this.rootItem.getChildren()) {
            if (folderItem.getName().equals(getOperationName())) {
                return folderItem;
            }
        }
        throw new IOException("Cannot find item " + getOperationName() + " in evidence " + this.rootItem);
    }
    /**
     * Reuses an existing child with the same name. Otherwise it writes a new file into the
     * operation folder, adds it under the folder item and processes it. Then it repeats the
     * lookup, because the new child only appears after processing.
     */
    private Item getOrAddChildItem(String itemName) throws IOException {
        Item folderItem = getFolderItem();

        for (Item childItem: folderItem.getChildren()) {
            if (childItem.getName().equals(itemName)) {
                return childItem;
            }
        }

        LOGGER.info("Cannot find existing item, creating new item " + itemName + "...");
        addExecutionLog(iu.getFormattedString("GenAiPromptOnDocumentSetOperation.Log.AddResultsItem",itemName));

        Path childItemPath = createDummyChildFile(itemName);

        Item finalFolderItem = folderItem;

        if (this.processor == null) {
            this.processor = getProcessor();
        }

        List<File> childFiles = new ArrayList<>();
        childFiles.add(childItemPath.toFile());

        LOGGER.info("Adding child item...");
        this.processor.addChildItems(finalFolderItem,childFiles);

        LOGGER.info("Processing...");
        // A processing IOException is logged and not rethrown; the lookup below then fails with
        // its own IOException if the item was not created.
        try {
            this.processor.process();
        } catch (IOException e) {
            LOGGER.error("Cannot process child item",e);
        }
        // rootItem is looked up again after processing, and the folder is then read from that new
        // root item.
        this.rootItem = getGenAiRootItem();

        folderItem = getFolderItem();
        for (Item childItem: folderItem.getChildren()) {
            if (childItem.getName().equals(itemName)) {
                return childItem;
            }
        }
        throw new IOException("Cannot find results item " + itemName);
    }
    /**
     * Creates Stores/GenAI/<operation name> under the case location and writes a one-space file
     * named after the item, replacing any file of that name.
     */
    private Path createDummyChildFile(String itemName) throws IOException {
        Path genAiStorePath = this.executionContext.nuixCase.getLocation().toPath().resolve("Stores").resolve(GEN_AI_EVIDENCE_NAME);
        LOGGER.info("Preparing folder " + genAiStorePath + "...");
        Files.createDirectories(genAiStorePath);

        Path resultingFolderPath = genAiStorePath.resolve(getOperationName());
        if (!Files.exists(resultingFolderPath)) {
            Files.createDirectories(resultingFolderPath);
        }

        // Reject item names that would place the file outside the operation folder
        Path resultingItemPath = resultingFolderPath.resolve(itemName);
        // A name such as "report" resolves directly inside the folder and passes. A name such as
        // "sub/report" or "../report" gives a different parent and is rejected.
        if (!resultingItemPath.getParent().toAbsolutePath().equals(resultingFolderPath)) {
            throw new IOException("Invalid item name " + itemName);
        }
        Files.deleteIfExists(resultingItemPath);

        FileUtils.writeToFile(" ",resultingItemPath);

        return resultingItemPath;
    }
    /**
     * Does nothing if the GenAI container already exists. Otherwise it builds a container from the
     * Stores/GenAI folder, which already holds the operation folder and first file, processes it,
     * and confirms the root item now exists.
     */
    private void createGenAiRootItem(String itemName) throws IOException {
        this.rootItem = getGenAiRootItem();

        if (this.rootItem != null) {
            return;
        }

        addExecutionLog(iu.getFormattedString("GenAiPromptOnDocumentSetOperation.Log.CreateEvidenceContainer",GEN_AI_EVIDENCE_NAME));

        if (this.processor == null) {
            this.processor = getProcessor();
        }

        LOGGER.info("Case does not contain " + GEN_AI_EVIDENCE_NAME + " evidence container, creating processor...");
        EvidenceContainer evidenceContainer = this.processor.newEvidenceContainer(GEN_AI_EVIDENCE_NAME);

        LOGGER.info("Saving evidence container...");
        Path childItemPath = createDummyChildFile(itemName);
        // The parent of the operation folder is the GenAI store folder, so the operation folder
        // becomes a child item that getFolderItem can find by name.
        evidenceContainer.addFile(childItemPath.getParent().toFile());
        evidenceContainer.save();

        LOGGER.info("Processing...");
        this.processor.process();

        this.rootItem = getGenAiRootItem();
        if (this.rootItem != null) {
            return;
        }
        throw new IOException("Cannot find " + GEN_AI_EVIDENCE_NAME + " root item");
    }

    /**
     * For example, level tag "GenAI", prompt "Summary", level 2, batch 3 give "GenAI|Summary|Level
     * 2|Batch 3".
     */
    private String getLevelBatchName(String name, int level, int batch) {
        return this.levelTagName + "|" + name + "|Level " + level + "|Batch " + batch;
    }

    /**
     * Starts a new batch's message list, using the recursive context prompt only for levels above
     * 1 when separate recursive settings are on, and adds the tokens of the context prompt and the
     * question to the batch counter. The question tokens are counted here because executePrompt
     * appends the question to every batch.
     */
    private List<GenAiMessage> initMessages(int level, AtomicInteger estimatedTokenCount, StringBuilder promptText, String promptQuestion) {
        List<GenAiMessage> messages = new ArrayList<>();
        boolean useRecursiveContextPrompt = level > 1 && this.useDifferentSettingsForRecursivePrompts;
        if (!useRecursiveContextPrompt) {
            if (!this.contextPrompt.isEmpty()) {
                messages.add(new GenAiMessage("system", this.contextPrompt));
                estimatedTokenCount.addAndGet(this.genAiHelper.estimateTokens(this.contextPrompt));
            }
        } else if (!this.recursiveContextPrompt.isEmpty()) {
            messages.add(new GenAiMessage("system", this.recursiveContextPrompt));
            estimatedTokenCount.addAndGet(this.genAiHelper.estimateTokens(this.recursiveContextPrompt));
        }
        estimatedTokenCount.addAndGet(this.genAiHelper.estimateTokens(promptQuestion));
        return messages;
    }

    /**
     * Runs one level for one prompt and returns the level at which a single answer was reached.
     * Content is packed into batches that fit the context window and submitted in parallel. If
     * more than one response comes back, the responses become the content of the next level,
     * recursively, until one remains or maxRecursionPasses is exceeded.
     */
    private int handleContent(ContentProvider contentProvider, int level, final String name, final String promptQuestion, final String recursivePromptQuestion) throws ExecutionException, InterruptedException, IOException {
        LOGGER.info(name + " - Level " + level + " - Handling " + contentProvider.size() + " items...");

        boolean detectedContent = false;

        // Progress fields are reset per level; progressBatchesTotal stays 1 until all batches are
        // submitted, so the ratio cannot divide by zero.
        this.progressLevel = level;
        this.batchesCompleted = new AtomicInteger(0);
        this.progressBatchesTotal = 1;

        int levelItemsProcessed = 0;
        int batch = 0;

        // Level 1 uses the prompt's question; higher levels use the recursive question, which
        // handleItems sets equal to the question when separate recursive settings are off.
        String effectiveQuestion;
        if (level > 1) {
            effectiveQuestion = recursivePromptQuestion;
        } else {
            effectiveQuestion = promptQuestion;
        }

        AtomicInteger promptTokensCount = new AtomicInteger(0);
        StringBuilder promptText = new StringBuilder();
        List<GenAiMessage> messages = initMessages(level, promptTokensCount, promptText, effectiveQuestion);
        List<Item> itemsInBatch = new ArrayList<>();
        int promptsInBatchCount = 0;
        List<Future<WrappedResponse>> futureResponses = new ArrayList<>();
        // Becomes false as soon as a batch is flushed inside the loop, so the level's last batch
        // is treated as final only when it is the level's only batch.
        boolean finalLevel = true;

        while (contentProvider.hasNext()) {
            // A stop request returns the current level at once, leaving unsent content
            // unsubmitted.
            if (this.stopRequested) {
                return level;
            }

            String emailHeaderContent = "";
            String itemPropertiesContent = "";
            WrappedContent nextWrappedContent = contentProvider.next();
            String nextContent = nextWrappedContent.getContent();
            String nextDocId = "";
            String nextName = "";
            String nextGuid = "";

            List<Item> nextItems = new ArrayList<>();
            // Level 1 content wraps one item, and item details are read only when their
            // placeholder appears in the document prompt. Higher levels wrap an earlier response
            // together with all items that fed it.
            if (level == 1) {
                Item item = ((WrappedItem)nextWrappedContent).getItem();
                nextItems.add(item);
                // Only the first production set item the set yields supplies the Doc ID; an item
                // in no production set stops the whole level with a GenAiException.
                if (this.documentPrompt.contains("{doc_id}")) {
                    Set<ProductionSetItem> productionSetItems = item.getProductionSetItems();
                    if (productionSetItems.isEmpty()) {
                        throw new GenAiException("Item does not have a Doc ID");
                    }
                    for (ProductionSetItem productionSetItem: productionSetItems) {
                        nextDocId = productionSetItem.getDocumentNumber().toString();
                        break;
                    }
                }

                if (this.documentPrompt.contains("{item_guid}")) {
                    nextGuid = item.getGuid();
                }

                if (this.documentPrompt.contains("{item_name}")) {
                    nextName = item.getName();
                }

                if (this.documentPrompt.contains("{email_header}")) {
                    emailHeaderContent = item.getCommunication() != null ? ItemsUtils.getCommunicationHeader(item) : "";
                }

                if (this.documentPrompt.contains("{item_properties}")) {
                    itemPropertiesContent = SerializationUtils.toJson(item.getProperties(),false);
                }
            } else {
                nextItems.addAll(((WrappedResponse)nextWrappedContent).getItems());
            }

            // Blank content is not prompted: every item behind it gets an error metadata value and
            // joins failedItems. A failed batch response, which carries no items, is simply
            // skipped.
            if (nextContent == null || nextContent.trim().length() == 0) {
                if (!nextItems.isEmpty()) {
                    for (Item errorItem : nextItems) {
                        this.genAiHelper.setItemGenAiMetadata(errorItem, "System|Error", "Level " + level + ", No content");
                    }

                    if (nextItems.size() == 1) {
                        LOGGER.info(name + " - Level " + level + " - Item with no content [" + nextItems.get(0).getGuid() + "]");
                    } else {
                        LOGGER.info(name + " - Level " + level + " - " + nextItems.size() + " items with no content [" + nextItems.get(0).getGuid() + ", ...]");
                    }

                    this.failedItems.addAll(nextItems);
                }
                continue;
            }

            detectedContent = true;

            // Patterns are applied in order, each to the output of the previous one. The input
            // counter rises once per content that matched at least one pattern, not once per
            // match.
            if (this.replaceContent)
            {
                boolean matched = false;
                for (String[] regex : this.contentRegex) {
                    Matcher matcher = Pattern.compile(regex[0]).matcher(nextContent);
                    if (matcher.find()) {
                        matched = true;
                        LOGGER.info(name + " - Level " + level + " - " + "Content matched regex " + regex[0] + " and was replaced");
                        nextContent = matcher.replaceAll(regex[1]);
                    }
                }
                if (matched) {
                    this.promptsInputReplaced.incrementAndGet();
                }
            }

            // Only level 1 counts items; higher levels handle responses, not items.
            if (level == 1) {
                this.itemsProcessed.incrementAndGet();
            }

            String nextDocumentPrompt;
            // Recursive content fills only {answer_text}; level 1 content, and higher levels
            // without separate settings, use the document prompt with all item placeholders.
            // Placeholders whose value was not read are replaced by empty strings.
            if (level > 1 && this.useDifferentSettingsForRecursivePrompts) {
                nextDocumentPrompt = this.recursiveContentPrompt;

                nextDocumentPrompt = nextDocumentPrompt.replace("{answer_text}", nextContent);
            } else {
                nextDocumentPrompt = this.documentPrompt;
                if (nextDocumentPrompt.contains("{doc_id}")) {
                    nextDocumentPrompt = nextDocumentPrompt.replace("{doc_id}", nextDocId);
                }

                nextDocumentPrompt = nextDocumentPrompt.replace("{item_text}", nextContent);

                nextDocumentPrompt = nextDocumentPrompt.replace("{email_header}", emailHeaderContent);

                nextDocumentPrompt = nextDocumentPrompt.replace("{item_properties}", itemPropertiesContent);

                nextDocumentPrompt = nextDocumentPrompt.replace("{item_guid}", nextGuid);

                nextDocumentPrompt = nextDocumentPrompt.replace("{item_name}", nextName);
            }

            // A single prompt that alone exceeds the context window is fatal for the prompt,
            // reporting the item GUID at level 1 or the batch number and level otherwise.
            int nextPromptTokens = this.genAiHelper.estimateTokens(nextDocumentPrompt);
            if (!this.genAiHelper.fitsInContext(nextPromptTokens)) {
                if (level == 1) {
                    Item item = nextItems.get(0);
                    throw new GenAiException(iu.getFormattedString("GenAI.Error.ItemGuidContentTooLarge", name, item.getGuid(), nextPromptTokens, this.genAiHelper.getPrintableContextWindow(), this.genAiHelper.getContextWindow()));
                } else {
                    throw new GenAiException(iu.getFormattedString("GenAI.Error.ResponseContentTooLarge", name, (batch + 1), level, nextPromptTokens, this.genAiHelper.getPrintableContextWindow(), this.genAiHelper.getContextWindow()));
                }
            }

            // The current batch is sent before adding a prompt that would overflow it. For
            // example, with 700 tokens in the batch and 400 incoming against a window that fits
            // 1000, the batch is flushed and the 400-token prompt starts the next batch.
            if (promptsInBatchCount > 0 && !this.genAiHelper.fitsInContext(promptTokensCount.get() + nextPromptTokens)) {
                // Submit prompt batch
                batch++;
                levelItemsProcessed += promptsInBatchCount;
                finalLevel = false;
                // The submitted task keeps the current message list, prompt text and item list,
                // which is why fresh objects are created below instead of clearing them.
                futureResponses.add(executePrompt(messages, promptText, name, effectiveQuestion, level, batch, promptsInBatchCount, itemsInBatch, finalLevel));

                // Start new prompt batch
                promptTokensCount = new AtomicInteger(0);
                promptText = new StringBuilder();
                messages = initMessages(level, promptTokensCount, promptText, effectiveQuestion);
                // Items in a flushed batch get a level and batch tag when level tagging is on; the
                // level's final single batch is not tagged.
                if (this.tagItemsAtLevel) {
                    this.bulkAnnotater.addTag(getLevelBatchName(name, level, batch),itemsInBatch);
                }
                this.processedItems.addAll(itemsInBatch);
                itemsInBatch = new ArrayList<>();
                promptsInBatchCount = 0;
            }

            promptText.append(nextDocumentPrompt);
            promptTokensCount.addAndGet(nextPromptTokens);
            promptsInBatchCount++;
            itemsInBatch.addAll(nextItems);
        }

        // A level where every content was blank is an error. At level 1 the message points the
        // user at the content source location setting.
        if (!detectedContent)
        {
            if (level == 1) {
                throw new IllegalStateException(iu.getFormattedString("GenAi.Error.NoContentDetectedCheckSourceLocation", name, level));
            } else {
                throw new IllegalStateException(iu.getFormattedString("GenAi.Error.NoContentDetected", name, level));
            }
        }

        // Execute last batch
        if (promptsInBatchCount > 0) {
            // The leftover batch is submitted with the current finalLevel value, which stays true
            // only if no earlier batch was flushed at this level.
            batch++;
            levelItemsProcessed += promptsInBatchCount;
            futureResponses.add(executePrompt(messages, promptText, name, effectiveQuestion, level, batch, promptsInBatchCount, itemsInBatch, finalLevel));
            if (this.tagItemsAtLevel && !finalLevel) {
                this.bulkAnnotater.addTag(getLevelBatchName(name, level, batch),itemsInBatch);
            }
            this.processedItems.addAll(itemsInBatch);
        }

        // Collect all responses
        this.progressBatchesTotal = futureResponses.size();
        LOGGER.info(name + " - Level " + level + " - Waiting for all responses...");
        List<WrappedResponse> responses = new ArrayList<>();
        // Waiting in submission order keeps responses aligned with batch numbers; a task exception
        // surfaces here as an ExecutionException.
        for (Future<WrappedResponse> futureResponse : futureResponses) {
            responses.add(futureResponse.get());
        }
        LOGGER.info(name + " - Level " + level + " - Received all responses");

        // A single response is the prompt's final answer; a null answer, as from a failed batch,
        // is stored as an empty string.
        if (responses.size() == 1) {
            String content = responses.get(0).getContent();
            if (content == null) {
                content = "";
            }
            this.results.put(name,content);
            addExecutionLog(iu.getNumeralFormattedString("Operation.Log.CompletionPass", level, name));
            return level;
        }

        // maxRecursionPasses caps the level count. For example, with a cap of 3, reaching level 3
        // with several responses throws instead of starting level 4.
        int nextLevel = level + 1;
        if (nextLevel > this.maxRecursionPasses) {
            throw new IllegalStateException(iu.getFormattedString("GenAiPromptOnDocumentSetOperation.Error.MaxRecursion", name, level));
        }

        // Above level 1, a pass whose batch count equals its input count made no progress. For
        // example, 5 answers sent in 5 single-prompt batches return 5 responses again, so the
        // recursion stops with an error instead of looping.
        if (levelItemsProcessed != responses.size() || level <= 1) {
            StringListContentProvider stringListContentProvider = new StringListContentProvider(responses);
            return handleContent(stringListContentProvider, nextLevel, name, promptQuestion, recursivePromptQuestion);
        }
        throw new IllegalStateException(iu.getFormattedString("GenAi.Error.PassDidNotReduceBatches", name, level));
    }

    /**
     * Writes every stored answer to the results item, either as metadata values keyed by prompt
     * name or as the item's text.
     */
    private void handleResults() throws IOException {

        // The write-access lambda cannot throw the IOException itself, so it is held here and
        // rethrown after withWriteAccess returns.
        AtomicReference<IOException> e = new AtomicReference<>();
        switch (this.resultsLocation)
        {
            case CUSTOM_METADATA:
                for (String name : this.results.keySet()) {
                    String content = this.results.get(name);
                    this.genAiHelper.setItemGenAiMetadata(this.resultItem,name,content,this.parseJsonOutput);
                }
                break;
            case TEXT:
                this.executionContext.nuixCase.withWriteAccess(() -> {
                    // One answer becomes the text as is. Several are joined as the name, a colon
                    // and newline, the answer, and a blank line; for example
                    // "A:\nyes\n\nB:\nno\n\n", in the map's key order.
                    if (this.results.size() == 1) {
                        String text = this.results.values().iterator().next();
                        try {
                            this.resultItem.modify(new ReplaceTextFromStringModifierCallback(text));
                        } catch (IOException ex) {
                            e.set(ex);
                        }
                    } else {
                        StringBuilder text = new StringBuilder();
                        for (String name : this.results.keySet()) {
                            text.append(name).append(":\n").append(this.results.get(name)).append("\n\n");
                        }
                        try {
                            this.resultItem.modify(new ReplaceTextFromStringModifierCallback(text.toString()));
                        } catch (IOException ex) {
                            e.set(ex);
                        }
                    }
                });
                break;
            default:
                throw new IllegalStateException("Unexpected results location " + this.resultsLocation);
        }
        if (e.get() != null) {
            throw e.get();
        }
    }

    /**
     * Submits one batch to the pool and returns its future. The result wraps the cleaned answer
     * and the batch's items, or a null answer and an emptied item list when the request fails, so
     * later levels skip the failure.
     */
    private Future<WrappedResponse> executePrompt(List<GenAiMessage> messages, StringBuilder promptText, String name, String promptQuestion, int level, int batch, int promptsInBatchCount, List<Item> itemsInBatch, boolean finalLevel) {
        return this.executor.submit(() -> {
            // A stop request seen before the task starts yields a null result instead of a
            // response.
            if (this.stopRequested) {
                return null;
            }

            String normalizedResponseText = null;
            // The user message is every document prompt in the batch, back to back, followed by
            // the question.
            messages.add(new GenAiMessage("user", promptText + promptQuestion));

            // The request name is the prompt name, level and batch; for example "Summary-2-3".
            GenAiRequest request = new GenAiRequest(name + "-" + level + "-" + batch,messages);
            if (this.jsonEnabled) {request.setJsonSchema(this.jsonSchema);}
            if (this.temperatureEnabled) {request.setTemperature(this.temperature);}
            if (this.maxResponseTokensEnabled) {request.setMaxResponseTokens(this.maxResponseTokens);}

            String role = null;
            try {
                GenAiResponse response = this.genAiHelper.getCompletions(request);
                role = response.getMessage().getRole();
                normalizedResponseText = response.getMessage().getContent();

                // Response cleanup works like content cleanup: patterns apply in order, and the
                // counter rises once per response with any match.
                if (this.replacePromptOutput) {
                    boolean matched = false;
                    for (String[] regex : this.responseRegex) {
                        Matcher matcher = Pattern.compile(regex[0]).matcher(normalizedResponseText);
                        if (matcher.find()) {
                            matched = true;
                            LOGGER.info(name + " - Level " + level + ", Batch " + batch + " response matched regex " + regex[0] + " and was replaced");
                            normalizedResponseText = matcher.replaceAll(regex[1]);
                        }
                    }
                    if (matched) {
                        this.promptsOutputReplaced.incrementAndGet();
                    }
                }

                // Intermediate batch answers are stored as metadata on the results item only when
                // kept, and never for a level's sole final batch.
                if (this.keepIndividualBatchesResponses && !finalLevel) {
                    this.genAiHelper.setItemGenAiMetadata(this.resultItem, name + "|Level " + level + "|Batch " + batch, normalizedResponseText, this.parseJsonOutput);
                }

                LOGGER.info(iu.getFormattedString("GenAiPromptOnDocumentSetOperation.Log.Items", name, level, batch, promptsInBatchCount, response.getUsage().getPromptTokens(), response.getUsage().getCompletionTokens()));
            } catch (Exception e) {
                if (this.keepIndividualBatchesResponses) {
                    this.genAiHelper.setItemGenAiMetadata(this.resultItem, name + "|Level " + level + "|Batch " + batch + "|FailureMessage", ExceptionUtils.getExceptionPrintableMessage(e, false));
                    this.genAiHelper.setItemGenAiMetadata(this.resultItem, name + "|Level " + level + "|Batch " + batch + "|FailureDetail", ExceptionUtils.getStackTrace(e));
                }

                for (Item erroItem : itemsInBatch) {
                    this.genAiHelper.setItemGenAiMetadata(erroItem, "System|Error", "Level " + level + ", " + ExceptionUtils.getExceptionPrintableMessage(e, false));
                }
                this.failedItems.addAll(itemsInBatch);
                // The list is cleared so the returned response carries no items, and its null
                // content is then skipped at the next level.
                itemsInBatch.clear();
            } finally {
                this.promptsProcessed.incrementAndGet();
            }

            // Counted after the finally block, so a task that returned early on a stop request is
            // not counted as a completed batch.
            this.batchesCompleted.incrementAndGet();

            return new WrappedResponse(normalizedResponseText, itemsInBatch, role);
        });
    }

    /**
     * Runs every configured prompt in order over the given items, then writes the results. An
     * execution or interrupt failure stops further prompts but still lets the completed results be
     * written before the failure is rethrown as an IOException.
     */
    private void handleItems(Collection<Item> items) throws IOException {
        AtomicReference<Exception> promptException = new AtomicReference<>(null);
        // System values on the results item are reset and rewritten with the current model and
        // service before any prompt runs.
        GenAiHelper.clearItemGenAiMetadata(this.resultItem, "System|Error");
        this.genAiHelper.setItemGenAiMetadata(this.resultItem, "System|Model", this.model);
        this.genAiHelper.setItemGenAiMetadata(this.resultItem, "System|Service", this.printableService);

        int promptsCount;
        if (this.useDifferentSettingsForRecursivePrompts) {
            promptsCount = this.recursivePrompts.size();
        } else {
            promptsCount = this.prompts.size();
        }

        // The prompt count comes from the list matching the recursive-settings flag, the same list
        // startTriggered evaluated in place.
        for (int i = 0;i<promptsCount;i++) {
            if (this.stopRequested)
            {
                return;
            }

            if (promptException.get() != null) {
                break;
            }

            String name;
            String promptQuestion;
            String recursivePromptQuestion;

            if (this.useDifferentSettingsForRecursivePrompts) {
                name = this.recursivePrompts.get(i)[0].toString();
                promptQuestion = this.recursivePrompts.get(i)[1].toString();
                recursivePromptQuestion = this.recursivePrompts.get(i)[2].toString();
            } else {
                name = this.prompts.get(i)[0].toString();
                promptQuestion = this.prompts.get(i)[1].toString();
                recursivePromptQuestion = promptQuestion;
            }

            // Each prompt clears its earlier value on the results item and clears every item's
            // error and warning values, so values from a previous run do not remain.
            GenAiHelper.clearItemGenAiMetadata(this.resultItem, name);
            int totalLevels = 0;
            for (Item item: items) {
                GenAiHelper.clearItemGenAiMetadata(item, "System|Error");
                GenAiHelper.clearItemGenAiMetadata(item, "System|Warning");
            }
            // A new provider per prompt, because each prompt walks the full item set from the
            // start.
            ItemSetContentProvider itemSetContentProvider = new ItemSetContentProvider(items, this.contentLocation, this.metadataFieldName, this.contentMetadataItem, this.contentMetadataProfileRubyFieldNames);
            try {
                totalLevels = handleContent(itemSetContentProvider, 1, name, promptQuestion, recursivePromptQuestion);
            } catch (ExecutionException | InterruptedException e) {
                promptException.set(e);
            }

            // When batches are not kept, per-level metadata is cleared up to the level reached;
            // after a kept failure totalLevels is 0 and nothing is cleared.
            if (!this.keepIndividualBatchesResponses) {
                for (int li = 1;li<=totalLevels;li++) {
                    GenAiHelper.clearItemGenAiMetadata(this.resultItem, name + "|Level " + li);
                }
            }
            this.progressPromptId++;
        }

        // Results are written even after a stop request breaks the loop early, so prompts that
        // completed still store their answers.
        handleResults();

        if (promptException.get() != null) {
            Exception e = promptException.get();
            if (e instanceof IOException) {
                throw (IOException)e;
            }
            throw new IOException(e);
        }
    }

    /**
     * Combines prompt, level and batch progress. For example, with 2 prompts, the second prompt
     * running (index 1), a cap of 4 passes, level 2, and 3 of 6 batches done: level progress is
     * 1/4 + 0.5/4 = 0.375, and the result is 0.5 + 0.375/2 = 0.6875.
     */
    @Override
    protected double getPercentageComplete() {
        // An empty scope, or a scope not yet searched, reports the minimum rather than zero.
        if (this.itemsInScope == 0) {
            return 0.0001;
        }

        double result = 0.0;
        double promptsCount = this.prompts.size();
        if (promptsCount > 0) {
            result = (double)this.progressPromptId / promptsCount;

            if (this.maxRecursionPasses > 0) {
                double levelProgress = (double)(this.progressLevel-1) / (double)this.maxRecursionPasses;
                if (this.progressBatchesTotal > 0) {
                    double batchesProgress = (double)this.batchesCompleted.get() / (double)this.progressBatchesTotal;
                    levelProgress += (batchesProgress / (double)this.maxRecursionPasses);
                }
                result += (levelProgress / promptsCount);
            }

        }

        // Clamped so a running operation never shows exactly 0 or 100 percent; for example, a
        // computed 1.2 is reported as 0.9999.
        return Math.max(0.0001,Math.min(result, 0.9999));
    }

    /**
     * Joins the available parts with " / ": percentage, prompt number when there are several
     * prompts, level, batch and token counts, and the current stage. Each part appears only once
     * its value is set.
     */
    @Override
    public String getPrintablePercentageComplete() {
        String result = "";
        double percentageComplete = -1;
        percentageComplete = getNormalizedPercentageComplete();
        if (!Double.isNaN(percentageComplete)) {
            result = String.format("%.2f%%",(percentageComplete * 100.0d));
        }

        if (this.prompts.size() > 1) {
            // The stored index is zero-based, so one is added to show the prompt currently
            // running.
            int currentPromptId = this.progressPromptId+1;
            if (currentPromptId > 0) {
                if (result.length() > 0) {
                    result += " / ";
                }
                result += iu.getNumeralString("General.Count.Prompts",currentPromptId);
            }
        }

        if (this.progressLevel > 0) {
            if (result.length() > 0) {
                result += " / ";
            }
            result += iu.getFormattedString("General.Log.Level",this.progressLevel);
        }

        if (this.batchesCompleted != null) {
            if (result.length() > 0) {
                result += " / ";
            }
            // Shows the batch being worked on, one more than the completed count at the current
            // level.
            result += iu.getFormattedString("General.Log.Batch",this.batchesCompleted.get() + 1);
        }

        if (this.genAiHelper != null) {
            long promptTokens = this.genAiHelper.getPromptTokens();
            long completionTokens = this.genAiHelper.getCompletionTokens();
            if (promptTokens + completionTokens > 0) {
                if (result.length() > 0) {
                    result += " / ";
                }
                result += iu.getFormattedString("General.Count.Tokens",promptTokens,completionTokens);
            }
        }

        if (this.stageName != null && this.stageName.length() > 0) {
            if (result.length() > 0) {
                result += " / ";
            }
            result += this.stageName + "...";
        }

        return result;
    }

    /**
     * Only tells the helper to stop; the loops and pool tasks check stopRequested themselves.
     */
    @Override
    public void stopTriggered() {
        if (this.genAiHelper != null) {
            this.genAiHelper.stop();
        }
    }

    /**
     * Runs after the base cleanup, and a failure here becomes a warning instead of an error.
     */
    @Override
    public void cleanUp() {
        super.cleanUp();

        try {
            LOGGER.info("Searching for tag:" + this.tempTag);
            // The tag is removed from any items that still carry it before the tag itself is
            // deleted.
            Set<Item> taggedItems = this.executionContext.nuixCase.searchUnsorted("tag:\"" + this.tempTag + "\"");
            if (taggedItems.size() > 0) {
                LOGGER.info("Removing tag " + this.tempTag + " from " + taggedItems.size() + " items");
                this.executionContext.nuixUtilities.getBulkAnnotater().removeTag(this.tempTag, taggedItems);
            }

            LOGGER.info("Deleting tag" + this.tempTag);
            this.executionContext.nuixCase.deleteTag(this.tempTag);
        } catch (IOException e) {
            LOGGER.error("Cannot delete tag",e);
            addWarning("Cannot remove tag " + this.tempTag + ", " + FormattingUtils.getExceptionPrintableMessage(e));
        }
    }

    @Override
    public void setThirdPartyServices(Map<String, ThirdPartyService> thirdPartyServices)
    {
        this.thirdPartyServices = thirdPartyServices;
    }

    /**
     * Reports this run's temporary tag query, which matches only the processed items that tagItems
     * marked during the failed-tag cleanup.
     */
    @Override
    public String getUtilizationScopeQuery() {
        return "tag:\"" + this.tempTag + "\"";
    }
}
