/*
 * Runs GenAI prompts against each item found by a Nuix case search and writes each response back
 * to the item as GenAI metadata. startTriggered resolves parameters and checks the prompts, then a
 * background thread searches the scope, optionally samples it, and starts one thread per item,
 * throttled by a semaphore sized to the service's multithreading setting. Each item thread calls
 * handleItem, which reads the item's content and runs every prompt in parallel through
 * handleItemPrompt, which hands each request to executePrompt on a shared fixed pool. Content too
 * big for the context window is split; in split mode part answers are merged by
 * handleItemPromptResponses in repeated passes, otherwise only the first part is sent and
 * follow-up prompts may run. Afterwards tagItems applies the analyzed and failed tags, and atomic
 * counters feed the summary log and progress text.
 */
package com.ralravia.automate.workflow.core.execution.operations;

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
import java.util.ArrayList;
import java.util.Collections;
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
import java.util.regex.Pattern;

import nuix.BulkAnnotater;
import nuix.Item;
import nuix.MetadataItem;

import org.apache.commons.lang3.StringUtils;

public class GenAiPromptOnDocumentsOperationImplementation extends GenAiPromptOnDocumentsOperation implements ThirdPartyServiceOperation {
	private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(GenAiPromptOnDocumentsOperation.class);
	
	//Transients, these do not survive between sessions
	private transient ExecutorService executor;
	private transient Map<String, ThirdPartyService> thirdPartyServices;
	/**
	 * Size of the full search result, used to detect an empty scope in getPercentageComplete.
	 */
	private transient long itemsInScope;
	/**
	 * Equals itemsInScope unless sampling shrinks the scope; it is the denominator for progress,
	 * so a sample of 100 out of 5000 items reports 50% after 50 items.
	 */
	private transient long effectiveItemsInScope;
	private transient String stageName;
	private transient AtomicLong itemsProcessed;
	private transient AtomicLong promptsProcessed;
	private transient AtomicLong itemsContentTrimmed;
	/**
	 * Items whose handleItem finished without throwing; filled concurrently by item threads, so it
	 * is a concurrent key set.
	 */
	private transient Set<Item> processedItems;
	private transient Set<Item> scopeItems;
	/**
	 * Items in scope that already carry the analyzed tag, searched before processing so tagItems
	 * can untag those not analyzed in this run.
	 */
	private transient Set<Item> scopeTaggedItems;
	private transient BulkAnnotater bulkAnnotater;
	private transient AtomicLong itemsTextReplaced;
	private transient AtomicLong itemsPromptOutputReplaced;
	private transient AtomicLong itemsResponseMatchesFollowUpRequirement;
	private transient AtomicLong itemsFollowUpPromptOutputReplaced;
	private transient Set<Item> failedItems;
	/**
	 * Unique per run thanks to the random UUID, so it marks exactly this run's scope and can be
	 * searched and deleted in cleanUp without touching other runs.
	 */
	private transient String tempTag;
	private transient String model;
	private transient String printableService;
	private transient GenAiHelper genAiHelper;
	private transient GenAiService genAiService;
	private transient List<PatternReplacement> contentPatternReplacements;
	private transient List<PatternReplacement> responsePatternReplacements;
	private transient List<PatternReplacement> followUpResponsePatternReplacements;
	private transient Pattern followUpPromptRequireResponsePattern;
	/**
	 * Holds the content field name only when that field is a Ruby script, which is passed to
	 * MetadataItemUtils.evaluate alongside the field.
	 */
	private transient Set<String> contentMetadataProfileRubyFieldNames;
	private transient MetadataItem contentMetadataItem;
	
	/**
	 * Each entry is a pair of regex and replacement; both are parameter-evaluated before being
	 * wrapped in a PatternReplacement, whose pattern is later applied with find and replaceAll.
	 */
	private List<PatternReplacement> compileRegexList(List<Object[]> regexes) throws ParameterException {
		var patternReplacementList = new ArrayList<PatternReplacement>();
		for(var regex : regexes) {
			var regexArray = new String[] { this.executionContext.evalParameters(regex[0].toString(), this),
					this.executionContext.evalParameters(regex[1].toString(), this)};
			patternReplacementList.add(new PatternReplacement(regexArray[0], regexArray[1]));
		}
		return patternReplacementList;
	}
	
	@Override
	public void startTriggered() throws Exception {
		// Split mode and follow-up prompts exclude each other: follow-ups need a single
		// conversation, while keeping per-part responses only makes sense when content is split.
		if (this.splitIntoParts) {
			this.followUpPromptsEnabled = false;  // follow-up prompts are not supported in split mode
		} else {
			this.keepIndividualPartsResponses = false;  // keeping individual parts responses is not supported in non-split mode
		}
		this.scope = executionContext.evalParameters(scope, this);
		this.contextPrompt = executionContext.evalParameters(contextPrompt, this);
		this.documentPrompt = executionContext.evalParameters(documentPrompt, this);
		this.partContentPrompt = executionContext.evalParameters(partContentPrompt, this);
		if (this.replaceContent) {
			this.contentPatternReplacements = compileRegexList(this.replaceContentRegexes);
		}
		if (this.replacePromptOutput) {
			this.responsePatternReplacements = compileRegexList(this.replacePromptOutputRegexes);
		}
		if (this.followUpPromptsEnabled && this.replaceFollowUpPromptOutput) {
			this.followUpResponsePatternReplacements = compileRegexList(this.replaceFollowUpPromptOutputRegexes);
		}
		if (this.followUpPromptsEnabled) {
			this.followUpPromptRequireResponseRegex = executionContext.evalParameters(this.followUpPromptRequireResponseRegex, this);
			this.followUpPromptRequireResponsePattern = Pattern.compile(this.followUpPromptRequireResponseRegex);
		}
		if(this.tagAnalyzedItems) {
			this.analyzedItemsTagName = executionContext.evalParameters(this.analyzedItemsTagName,this);
		}
		if(this.tagFailedItems) {
			this.failedItemTagName = executionContext.evalParameters(this.failedItemTagName,this);
		}
		if(this.createMetadataProfileEnabled) {
			this.metadataProfileName = executionContext.evalParameters(this.metadataProfileName,this);
		}
		this.itemsTextReplaced = new AtomicLong(0);
		this.itemsPromptOutputReplaced = new AtomicLong(0);
		this.itemsResponseMatchesFollowUpRequirement = new AtomicLong(0);
		this.itemsFollowUpPromptOutputReplaced = new AtomicLong(0);

		// The document prompt must contain at least one of the three placeholders, otherwise no
		// item data would ever reach the model; this fails before any thread is started.
		if (!(this.documentPrompt.contains("{item_text}") || this.documentPrompt.contains("{item_properties}") || this.documentPrompt.contains("{email_header}"))) {
			throw new GenAiException(iu.getFormattedString("GenAiPromptOnDocumentsOperation.Error.DocumentPromptMissingItemText",  "{item_text}", "{item_properties}", "{email_header}"));
		}
		
		// In split mode the part-content prompt wraps each earlier answer, so without the answer
		// placeholder the merge passes would send no answers.
		if (this.splitIntoParts && !this.partContentPrompt.contains("{answer_text}")) {
			throw new GenAiException(iu.getFormattedString("GenAiPromptOnDocumentsOperation.Error.ContentForBatchReponsesPromptMissingItemText",  "{answer_text}"));
		}

		this.metadataFieldName = executionContext.evalParametersTrim(this.metadataFieldName,this);

		// Retrieve GenAI related options
		tempTag = "Automate|System|Run|GenAI|" + UUID.randomUUID();
		itemsProcessed = new AtomicLong(0);
		promptsProcessed = new AtomicLong(0);
		itemsContentTrimmed = new AtomicLong(0);
		// setThirdPartyServices must have been called before this point, since the map is handed
		// to GenAiHelper here and the service, model and printable name are read from it
		// immediately.
		if (this.createMetadataProfileEnabled) {
			genAiHelper = new GenAiHelper(executionContext, this, this.thirdPartyServices, this.metadataProfileName);
		} else {
			genAiHelper = new GenAiHelper(executionContext, this, this.thirdPartyServices);
		}
		genAiService = genAiHelper.getGenAiService();
		model = genAiService.getModel();
		printableService = genAiHelper.getPrintableServiceName();
		// Concurrent set because both item threads and executor tasks add failed items at the same
		// time.
		failedItems = ConcurrentHashMap.newKeySet();
		
		// Start the trigger thread
		startTriggerThread = new Thread(() -> {
			// Any Throwable in this thread, including a missing metadata profile or field, is
			// caught at the bottom and turns the operation into the ERROR state.
			try {
				stageName = iu.getString("Operation.Stage.SearchingForItems");
				addExecutionLog(iu.getString("Operation.Stage.SearchingForItems"));
				addExecutionLog(iu.getFormattedString("Operation.Log.ScopeQuery", this.scope));
				scopeItems = this.executionContext.nuixCase.searchUnsorted(this.scope);
				if (this.tagAnalyzedItems && this.untagUnanalyzedItems) {
					// Double quotes in the tag name are escaped so the tag query stays well formed
					// inside the quoted term.
					String scopeQuery = NuixUtils.addAndQuery(this.scope,"tag:\""+this.analyzedItemsTagName.replace("\"", "\\\"")+"\"");
					scopeTaggedItems = this.executionContext.nuixCase.searchUnsorted(scopeQuery);
				}
				// Resolves the metadata profile field once per run; the first field with a
				// matching name is kept, and a missing profile or field aborts the whole run.
				if (this.contentLocation.equals(SourceTextLocation.METADATA_PROFILE_FIELD)) {
					this.contentMetadataProfileName = this.executionContext.evalParameters(this.contentMetadataProfileName, this);
					this.contentMetadataProfileField = this.executionContext.evalParameters(this.contentMetadataProfileField, this);
					var mp = NuixUtils.getMetadataProfile(this.executionContext.nuixCase, this.executionContext.nuixUtilities, this.contentMetadataProfileName);
					if(mp == null) throw new IllegalStateException("Cannot find metadata profile "+this.contentMetadataProfileName);
					this.contentMetadataProfileRubyFieldNames = new TreeSet<String>();
					for(var metadataItem : mp.getMetadata()) {
						if(!metadataItem.getName().equals(this.contentMetadataProfileField)) continue;
						this.contentMetadataItem  = metadataItem;
						if(MetadataItemUtils.isRubyScript(metadataItem)) {
							this.contentMetadataProfileRubyFieldNames.add(metadataItem.getName());
							LOGGER.info("Content metadata field "+metadataItem.getName()+" is scripted Ruby field");
						}
						break;
					}
					if(this.contentMetadataItem == null) throw new IllegalStateException("Cannot find metadata profile field "+this.contentMetadataProfileField+" in metadata profile "+this.contentMetadataProfileName);
				}
				processedItems = ConcurrentHashMap.newKeySet();
				itemsInScope = scopeItems.size();
				// Initially at least, items in scope and effective items in scope are the same
				effectiveItemsInScope = itemsInScope;
				addExecutionLog(iu.getNumeralString("Operation.Log.ScopeCount", scopeItems.size()));
				stageName = iu.getString("Operation.Stage.AnalyzingItems");
				if(this.sampleEnabled) {
					addExecutionLog(iu.getNumeralString("Operation.Log.SampleSize", this.sampleSize));	
				}

				switch (contentLocation) {
				case TEXT:
					addExecutionLog(iu.getString("GenAiOperation.Log.ContentLocationText"));
					break;
				case CUSTOM_METADATA:
					addExecutionLog(iu.getFormattedString("GenAiOperation.Log.ContentLocationMetadata", metadataFieldName));
					break;
				case METADATA_PROFILE_FIELD:
					addExecutionLog(iu.getFormattedString("GenAiOperation.Log.ContentLocationMetadataProfileField", contentMetadataProfileName, contentMetadataProfileField));
					break;			
				}
				
				if (replaceContent) {
					for (Object[] regex : replaceContentRegexes) {
						addExecutionLog(iu.getFormattedString("GenAiOperation.Log.ReplaceContentRegex", regex[0], regex[1]));
					}
				}
				
				if (!contextPrompt.isEmpty()) {
					addExecutionLog(iu.getFormattedString("Operation.Log.ContextPrompt", GenAiHelper.indentMultiLineText(contextPrompt)));
				}
				addExecutionLog(iu.getFormattedString("Operation.Log.DocumentPrompt", GenAiHelper.indentMultiLineText(documentPrompt)));
				if (!splitIntoParts) {
					// Prompt arrays are overwritten with their evaluated name and question, so
					// later reads in handleItem and clearMetadata see resolved text.
					for (Object[] prompt : prompts) {
						String name = executionContext.evalParametersTrim(prompt[0].toString(), this);
						String promptQuestion = executionContext.evalParameters(prompt[1].toString(), this);
						prompt[0] = name;
						prompt[1] = promptQuestion;
						addExecutionLog(iu.getFormattedString("Operation.Log.Prompt",  name, GenAiHelper.indentMultiLineText(promptQuestion)));
					}
				} else {
					for (Object[] prompt : partPrompts) {
						String name = executionContext.evalParametersTrim(prompt[0].toString(), this);
						String promptQuestion = executionContext.evalParameters(prompt[1].toString(), this);
						String promptAssembleQuestion = executionContext.evalParameters(prompt[2].toString(), this);
						prompt[0] = name;
						prompt[1] = promptQuestion;
						prompt[2] = promptAssembleQuestion;
						addExecutionLog(iu.getFormattedString("Operation.Log.Prompt",  name, GenAiHelper.indentMultiLineText(promptQuestion)));
						addExecutionLog(iu.getFormattedString("Operation.Log.ContentPromptForPartResponses", name, GenAiHelper.indentMultiLineText(promptAssembleQuestion)));
					}
				}
				if (replacePromptOutput) {
					for (Object[] regex : replacePromptOutputRegexes) {
						addExecutionLog(iu.getFormattedString("GenAiOperation.Log.ReplaceResponseRegex", regex[0], regex[1]));
					}
				}
				if (jsonEnabled) {
					addExecutionLog(iu.getFormattedString("GenAiOperation.Log.JsonSchema", GenAiHelper.indentMultiLineText(jsonSchema)));
				}
				if(this.followUpPromptsEnabled) {
					addExecutionLog(iu.getFormattedString("GenAiOperation.Log.FollowUpPromptRequireResponseRegex", this.followUpPromptRequireResponseRegex));
					for (Object[] prompt : followUpPrompts) {
						String name = executionContext.evalParametersTrim(prompt[0].toString(), this);
						String promptQuestion = executionContext.evalParameters(prompt[1].toString(), this);
						prompt[0] = name;
						prompt[1] = promptQuestion;
						addExecutionLog(iu.getFormattedString("Operation.Log.FollowUpPrompt", name, GenAiHelper.indentMultiLineText(promptQuestion)));
					}
					if (replaceFollowUpPromptOutput) {
						for (Object[] regex : replaceFollowUpPromptOutputRegexes) {
							addExecutionLog(iu.getFormattedString("GenAiOperation.Log.ReplaceFollowUpResponseRegex", regex[0], regex[1]));
						}
					}
					if (this.followUpJsonEnabled) {
						addExecutionLog(iu.getFormattedString("GenAiOperation.Log.FollowUpJsonSchema", GenAiHelper.indentMultiLineText(this.followUpJsonSchema)));
					}
				}
				if (temperatureEnabled) {					
					addExecutionLog(iu.getFormattedString("GenAiOperation.Log.Temperature", temperature));
				}
				if (maxResponseTokensEnabled) {
					addExecutionLog(iu.getFormattedString("GenAiOperation.Log.MaxResponseTokens", maxResponseTokens));
				}
				if (createMetadataProfileEnabled) {
					addExecutionLog(iu.getFormattedString("GenAiOperation.Log.CreateMetadataProfile", metadataProfileName));
				}
				
				bulkAnnotater = executionContext.nuixUtilities.getBulkAnnotater();
				// Pool size equals the service's multithreading setting, which bounds how many
				// GenAI requests from executePrompt run at once across all items.
				executor = Executors.newFixedThreadPool(genAiService.getMultiThreading().intValue());
				
				// The sample is the first sampleSize items in the iteration order of the search
				// result set; when sampleSize is not smaller than the scope the full scope is
				// kept.
				if(this.sampleEnabled && this.sampleSize < scopeItems.size()) {
					// Take a sample
					Set<Item> sampleItems = new HashSet<Item>();
					int i = 0;
					for(var item : scopeItems) {
						i++;
						sampleItems.add(item);
						if(i >= this.sampleSize) {
							break;
						}
					}
					scopeItems = sampleItems;
					effectiveItemsInScope = scopeItems.size();
				}

				// The temporary tag is applied only when failed-item untagging is wanted, because
				// tagItems uses it to limit untagging to items in this run's scope.
				if (this.tagFailedItems && this.untagSuccessfulItems && scopeItems.size() > 0) {
					LOGGER.info("Tagging " + scopeItems.size() + " items with tag " + tempTag);
					try {
						executionContext.nuixUtilities.getBulkAnnotater().addTag(tempTag, scopeItems);
					} catch (IOException e) {
						LOGGER.info("Cannot tag items", e);
					}
				}
				// Permits equal the pool size, so at most that many item threads are alive; each
				// one releases its permit in its finally block.
				Semaphore activeThreadsSemaphore = new Semaphore(genAiService.getMultiThreading().intValue());
				Map<Long, Thread> activeThreads = new ConcurrentHashMap<>();
				var threadsCount = new AtomicLong();

				// In non-split mode prompts are turned into three-element part prompts with an
				// empty merge question, so handleItem can iterate one list in both modes.
				if (!splitIntoParts) {
					// If we're not splitting, convert prompts to partPrompts
					partPrompts = new ArrayList<Object[]>();
					for (Object[] prompt : prompts) {
						partPrompts.add(new Object[] { prompt[0], prompt[1], "" });
					}
				}

				itemLoop:
				for (var item : scopeItems) {
					if(stopRequested) {
						break;
					}
					var threadId = threadsCount.getAndIncrement();
					// The thread clears old error and warning metadata first so a rerun does not
					// keep stale messages; on an IOException the item's prompt results are cleared
					// and it is recorded as failed. Model and service are stamped in either case.
					var itemThread = new Thread(() -> {
						try {
							if(stopRequested) return;
							try {
								GenAiHelper.clearItemGenAiMetadata(item, "System|Error");
								GenAiHelper.clearItemGenAiMetadata(item, "System|Warning");
								handleItem(item);
								processedItems.add(item);
							} catch (IOException e) {
								genAiHelper.setItemGenAiMetadata(item, "System|Error", ExceptionUtils.getExceptionPrintableMessage(e));
								clearMetadata(item);
								failedItems.add(item);
								LOGGER.error("Cannot handle item " + item.getGuid(), e);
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
					// Wait to acquire semaphore so we only process so many threads at a time
					do {
						if(stopRequested) continue itemLoop;
					} while(!activeThreadsSemaphore.tryAcquire(1000, TimeUnit.MILLISECONDS));
					activeThreads.put(threadId, itemThread);
					itemThread.start();
				}

				// Waits until every item thread has removed itself; a stop request ends the wait
				// early, and the still-running threads are interrupted below.
				while (!activeThreads.isEmpty() && !stopRequested) {
					// Wait for remaining threads to finish
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						stopRequested = true;  // stop once interrupted
					}
				}

				// Counts and tags are written even after a stop, so the items finished so far are
				// still reported and tagged.
				printCounts();
				tagItems();

				if (stopRequested) {
					for (var activeThread : activeThreads.values()) {
						activeThread.interrupt();
					}
					cleanUp();
					trackStopped();
				} else {
					trackFinished();
				}
			} catch (Throwable e) {
				LOGGER.error("Operation unchecked exception", e);
				exception = e;
				executionState = ExecutionState.ERROR;
			} finally {
				// Shutdown only refuses new tasks; tasks already submitted keep running.
				if (executor != null) {
					executor.shutdown();
				}
			}
		});
		startTriggerThread.setName("Automate - Operation " + this.getOperationName());
		startTriggerThread.start();
	}

	/**
	 * Runs after all item threads finish, so processedItems and failedItems are complete.
	 * executePrompt records a failure without throwing, so an item can be in both sets and receive
	 * both tags.
	 */
	private void tagItems() throws IOException {
		if (this.tagAnalyzedItems && this.untagUnanalyzedItems) {			
			stageName = iu.getString("TagItemsOperation.Stage.TaggingItems");

			// scopeTaggedItems comes from the full scope query, so items left out by sampling or
			// by a stop also lose the analyzed tag here.
			Set<Item> itemsToUnTag = new HashSet<>();
			itemsToUnTag.addAll(scopeTaggedItems);
			itemsToUnTag.removeAll(this.processedItems);
			LOGGER.info("Untagging " + itemsToUnTag.size() + " with " + this.analyzedItemsTagName);
			if (itemsToUnTag.size() > 0) {
				addExecutionLog(iu.getNumeralFormattedString("Operation.Log.UntaggedItems", itemsToUnTag.size(), this.analyzedItemsTagName));
				this.bulkAnnotater.removeTag(this.analyzedItemsTagName, itemsToUnTag);
			}
		}
		if (this.tagAnalyzedItems) {			
			stageName = iu.getString("TagItemsOperation.Stage.TaggingItems");

			LOGGER.info("Tagging " + processedItems.size() + " with " + this.analyzedItemsTagName);
			if (processedItems.size() > 0) {
				addExecutionLog(iu.getNumeralFormattedString("Operation.Log.TaggedItems", processedItems.size(), this.analyzedItemsTagName));
				this.bulkAnnotater.addTag(this.analyzedItemsTagName, processedItems);
			}
		}		
		if (this.tagFailedItems && failedItems.size() > 0) {
			LOGGER.info("Tagging " + failedItems.size() + " items with tag " + this.failedItemTagName);
			var bulkAnnotater = executionContext.nuixUtilities.getBulkAnnotater();
			bulkAnnotater.addTag(this.failedItemTagName, failedItems);
			addExecutionLog(iu.getNumeralFormattedString("Operation.Log.TaggedItems", failedItems.size(), this.failedItemTagName));
		}
		// Items that carry the failed tag and this run's temporary tag but did not fail this time
		// have the failed tag removed, so items outside this run's scope keep it.
		if (this.tagFailedItems && this.untagSuccessfulItems) {
			String query = NuixUtils.addAndQuery("tag:\"" + this.failedItemTagName.replace("\"", "\\\"") + "\"", "tag:\"" + tempTag + "\"");
			LOGGER.info("Searching: " + query);
			var previouslyTaggedItems = executionContext.nuixCase.searchUnsorted(query);
			var itemsToUntag = executionContext.nuixUtilities.getItemUtility().difference(previouslyTaggedItems, failedItems);
			if (itemsToUntag.size() > 0) {
				LOGGER.info("Untagging "+itemsToUntag.size()+" items with tag " + this.failedItemTagName);
				var bulkAnnotater = executionContext.nuixUtilities.getBulkAnnotater();
				bulkAnnotater.removeTag(this.failedItemTagName, itemsToUntag);
				addExecutionLog(iu.getNumeralFormattedString("Operation.Log.UntaggedItems", itemsToUntag.size(), this.failedItemTagName));
			}
		}
	}

	/**
	 * Writes the final counters to the execution log; token totals come from GenAiHelper, which
	 * accumulates them across every request.
	 */
	private void printCounts() {
		// Output summary
		addExecutionLog(iu.getNumeralString("Operation.Log.AnalyzeCount", this.itemsProcessed.get()));
		if (failedItems.size() > 0) {
			addWarning(iu.getNumeralString("GenAiOperation.Warning.FailedToAnalyzeItems", failedItems.size()));
		}
		if (this.itemsContentTrimmed.get()>0) {
			addWarning(iu.getNumeralString("GenAiOperation.Warning.ItemContentTrimmed", this.itemsContentTrimmed.get()));
		}
		if (this.replaceContent) {		
			addExecutionLog(iu.getFormattedString("GenAiOperation.Log.ItemsMatchingContentSanitizationRegex", this.itemsTextReplaced.get()));
		}
		if (this.replacePromptOutput) {			
			addExecutionLog(iu.getFormattedString("GenAiOperation.Log.ItemsPromptResponsesMatchingCleanupRegex", this.itemsPromptOutputReplaced.get()));
		}
		if(this.followUpPromptsEnabled) {
			addExecutionLog(iu.getFormattedString("GenAiOperation.Log.ItemsPromptResponsesMatchingFollowupRegex", this.itemsResponseMatchesFollowUpRequirement.get()));
		}
		if (this.followUpPromptsEnabled && this.replaceFollowUpPromptOutput) {			
			addExecutionLog(iu.getFormattedString("GenAiOperation.Log.ItemsFollowUpPromptResponsesCleanupMatchingRegex", this.itemsFollowUpPromptOutputReplaced.get()));
		}
		addExecutionLog(iu.getFormattedString("GenAiOperation.Log.PromptTokens", genAiHelper.getPromptTokens()));		
		addExecutionLog(iu.getFormattedString("GenAiOperation.Log.CompletionTokens", genAiHelper.getCompletionTokens()));
		addExecutionLog(iu.getFormattedString("GenAiOperation.Log.TotalTokens", genAiHelper.getTotalTokens()));
	}
	
	// Processes all questions for a single item
	private void handleItem(Item item) throws IOException {
		// Every case below either sets bodyText or throws, so the placeholder never reaches a
		// prompt.
		String bodyText = "[ERROR]"; // This should never be returned as a default
		switch (contentLocation) {
		case TEXT:
			// Items without available text are treated as empty content rather than failures.
			if (item.getTextObject().isAvailable()) {
				bodyText = item.getTextObject().toString();
			} else {
				bodyText = "";
			}
			break;
		case CUSTOM_METADATA:
			// A missing custom metadata field fails only this item, with a message naming the
			// field.
			if (!item.getCustomMetadata().containsKey(metadataFieldName)) {
				throw new GenAiException(iu.getFormattedString("GenAiPromptOnDocumentsOperation.Error.MetadataFieldDoesNotExist", this.metadataFieldName));
			}
			var sb = new StringBuilder();
			ItemsUtils.getItemMetadataFieldToString(item, metadataFieldName, "", sb, Long.MAX_VALUE, "");
			bodyText = sb.toString();
			break;
		case METADATA_PROFILE_FIELD:
			try {
				bodyText = MetadataItemUtils.evaluate(this.contentMetadataItem, item, this.contentMetadataProfileRubyFieldNames);
			} catch(IOException e) {
				throw e;
			} catch(Exception e) {
				throw new IOException(iu.getString("General.Error.CannotEvaluateMetadata"), e);
			}
			break;
		default:
			throw new IllegalStateException("Unexpected content location: " + contentLocation);
		}
		GenAiHelper.clearItemGenAiMetadata(item, "System|Warning");
		var promptException = new AtomicReference<Exception>(null);
		// Replacements run in list order, each on the output of the previous one; the item counts
		// once in itemsTextReplaced however many patterns match.
		if (this.replaceContent) {
			var matched = false;
			for (PatternReplacement patternReplacement : this.contentPatternReplacements) {
				Matcher matcher = patternReplacement.getPattern().matcher(bodyText);
				if (matcher.find()) {
					matched = true;
					LOGGER.info("Item " + item.getGuid() + " content matched regex " + patternReplacement.getRegex() + " and was replaced");
					bodyText = matcher.replaceAll(patternReplacement.getReplacement());
				}
			}
			if(matched) {
				this.itemsTextReplaced.incrementAndGet();
			}
		}
		// Per-item flags are set from parallel prompt tasks and rolled into the run counters once
		// below, so each counter counts items, not prompts.
		var itemPromptOutputReplaced = new AtomicBoolean(false);
		var itemFollowUpPromptOutputReplaced = new AtomicBoolean(false);
		var itemPromptResponseMatchesFollowUpRequirement = new AtomicBoolean(false);
		var itemContentTrimmed = new AtomicBoolean(false);
		
		String finalBodyText = bodyText;
		// Prompts for one item run in parallel; once an exception is recorded, prompts not yet
		// started return early, and exceptions during a stop are ignored.
		partPrompts.parallelStream().forEach(prompt -> {
			if(stopRequested) return;
			if(promptException.get() != null) return;
			var name = prompt[0].toString();
			var promptQuestion = prompt[1].toString();
			var batchPromptQuestion = prompt[2].toString();
			try {
				handleItemPrompt(item, finalBodyText, name, promptQuestion, batchPromptQuestion, itemPromptOutputReplaced, itemFollowUpPromptOutputReplaced, itemPromptResponseMatchesFollowUpRequirement, itemContentTrimmed);					
			} catch(IOException|ExecutionException|InterruptedException e) {
				if(!stopRequested) {
					promptException.set(e);
				}
			}
		});
		

		if (itemPromptOutputReplaced.get()) {
			this.itemsPromptOutputReplaced.incrementAndGet();
		}
		if (itemFollowUpPromptOutputReplaced.get()) {
			this.itemsFollowUpPromptOutputReplaced.incrementAndGet();
		}
		if (itemPromptResponseMatchesFollowUpRequirement.get()) {
			this.itemsResponseMatchesFollowUpRequirement.incrementAndGet();
		}
		if (itemContentTrimmed.get()) {
			this.itemsContentTrimmed.incrementAndGet();
		}
		// Only the first recorded exception is rethrown; IOExceptions pass through unchanged so
		// the item thread marks the item as failed.
		if(promptException.get() != null) {
			var e = promptException.get();
			if(e instanceof IOException) throw (IOException)e;
			throw new GenAiException(e);
		}
		
	}
	
	
	/**
	 * Greedily packs separator-delimited pieces into chunks within maxTokens. With maxTokens 100
	 * and pieces of 60, 30 and 50 tokens, 60 and 30 are joined into one chunk, 50 starts a second,
	 * giving 2 chunks. Empty content yields one empty chunk.
	 */
	private List<String> splitContent(String content, int maxTokens) throws IOException {
		String[] splitContent = StringUtils.splitByWholeSeparatorPreserveAllTokens(content, splitSeparator);
		var sizedSplitContent = new ArrayList<String>();
		var currentContent = new StringBuilder();
		int currentTokensCount = 0;
		
		for (String contentPart : splitContent) {
			int partTokensCount = genAiHelper.estimateTokens(contentPart);
			// A single piece larger than the budget cannot be placed in any chunk, so the item
			// fails with the piece count and sizes.
			if (partTokensCount > maxTokens) {
				LOGGER.error("Separator " + splitSeparator +" produced " + splitContent.length + " part(s), including 1 part with " + partTokensCount + " tokens, which is more than the maximum allowed " + maxTokens + " tokens");
				throw new GenAiException(iu.getFormattedString("GenAI.Error.CannotSplitWithinTokenLimits", splitContent.length, partTokensCount, maxTokens)); 
			}
			if (currentTokensCount + partTokensCount > maxTokens) {
				sizedSplitContent.add(currentContent.toString());
				currentContent = new StringBuilder();
				currentTokensCount = 0;
			}
			// The separator is put back only between pieces, and its tokens are added to the
			// running count.
			if (currentContent.length() > 0) {
				currentTokensCount += genAiHelper.estimateTokens(splitSeparator);
				currentContent.append(splitSeparator);
			}
			currentTokensCount += genAiHelper.estimateTokens(contentPart);
			currentContent.append(contentPart);
		}
		sizedSplitContent.add(currentContent.toString());
		return sizedSplitContent;
	}
	
	private void handleItemPrompt(Item item, String content, String name, 
			String prompt, String batchPrompt, AtomicBoolean itemPromptOutputReplaced, AtomicBoolean itemFollowUpPromptOutputReplaced, 
			AtomicBoolean itemPromptResponseMatchesFollowUpRequirement, AtomicBoolean itemContentTrimmed) throws IOException, ExecutionException, InterruptedException {
		// Level 1 is the pass over the item's own content; merge passes start at level 2.
		var level = 1; // First level of prompt depth
		List<GenAiMessage> messages = null;
		var maxTokens = 0;

		GenAiHelper.clearItemGenAiMetadata(item, name);

		// We have to estimate how many tokens are in the system prompt, document prompt and prompt to figure out how much room we have for text prompt
		var estimatedTokenCount = new AtomicInteger(0);
		if (!contextPrompt.isEmpty()) {
			estimatedTokenCount.addAndGet(genAiHelper.estimateTokens(contextPrompt));
		}
		
		// The document prompt is estimated three times, each with one placeholder removed, so its
		// fixed text counts three times and the content budget is smaller than the window less one
		// copy.
		estimatedTokenCount.addAndGet(genAiHelper.estimateTokens(documentPrompt.replace("{item_text}", "")));
		estimatedTokenCount.addAndGet(genAiHelper.estimateTokens(documentPrompt.replace("{email_header}", "")));
		estimatedTokenCount.addAndGet(genAiHelper.estimateTokens(documentPrompt.replace("{item_properties}", "")));	
		estimatedTokenCount.addAndGet(genAiHelper.estimateTokens(prompt));
		String emailHeaderContent = "";
		if (documentPrompt.contains("{email_header}")) {
			// Items without a communication get an empty header rather than a failure.
			emailHeaderContent = item.getCommunication() != null ? ItemsUtils.getCommunicationHeader(item) : "";
			estimatedTokenCount.addAndGet(genAiHelper.estimateTokens(emailHeaderContent));
		}
		String itemPropertiesContent = "";
		if (documentPrompt.contains("{item_properties}")) {
			itemPropertiesContent = SerializationUtils.toJson(item.getProperties(), false);
			estimatedTokenCount.addAndGet(genAiHelper.estimateTokens(itemPropertiesContent));
		}
		
		// Whatever the window leaves after the prompts, header and properties becomes the budget
		// per content chunk.
		maxTokens = genAiService.getContextWindow() - estimatedTokenCount.get();
		
		List<String> splitContent = splitContent(content, maxTokens);

		var batchId = 0;
		var responses = new ArrayList<String>();
		String responseRole = "assistant"; // The response role, this cannot be guessed just on content, this will also
											// be the role of follow-up prompts
		var futureResponses = new ArrayList<Future<WrappedResponse>>();
		// Per-part responses are stored only when the content really produced more than one part.
		boolean storeMetadata = this.keepIndividualPartsResponses && splitContent.size() > 1;
		for (int i=0; i<splitContent.size(); i++) {
			// We have now estimated how much text we can send if we tack it on to our individual prompts
			if (i>0 && !splitIntoParts) {
				itemContentTrimmed.set(true);
				genAiHelper.setItemGenAiMetadata(item, "System|Warning", iu.getFormattedString("GenAI.Warning.ItemOnlyFirstPartAnalyzed", splitContent.size()));
				LOGGER.warn("Item "+item.getGuid()+"-"+name+" was split in "+splitContent.size() + " batches, only the first one was processed");
				break;
			}
			var contentPart = splitContent.get(i);

			messages = new ArrayList<GenAiMessage>();
			if (!contextPrompt.isEmpty()) {
				messages.add(new GenAiMessage("system", contextPrompt));
			}

			// Put item parameters into document prompt
			String documentPromptText = this.documentPrompt;
			// Item parameters are evaluated before the content is inserted, so placeholder-like
			// text inside the item content is left as it is.
			documentPromptText = GenAiHelper.evalItemParameters(item, documentPromptText);
			
			// And then add our item's text to document prompt
			documentPromptText = documentPromptText.replace("{item_text}", contentPart);
			documentPromptText = documentPromptText.replace("{email_header}", emailHeaderContent);
			documentPromptText = documentPromptText.replace("{item_properties}", itemPropertiesContent);

			// Add document prompt and specific prompt
			messages.add(new GenAiMessage("user", documentPromptText + prompt));
			batchId++;
			futureResponses.add(executePrompt(messages, name, level, batchId, item, "1/"+splitContent.size(), storeMetadata, itemPromptOutputReplaced));
		}
		
		// Receive all the responses
		if(futureResponses.size() > 1) {
			LOGGER.info("Item "+item.getGuid()+"-"+name+" level "+level+" waiting for "+futureResponses.size()+" responses");	
		}
		// Responses are collected in submission order, so merge passes see part answers in content
		// order; get blocks until each task finishes.
		for(var futureResponse : futureResponses) {
			var wrappedResponse = futureResponse.get();
			responseRole = wrappedResponse.getRole();
			responses.add(wrappedResponse.getContent());
		}
		if(futureResponses.size() > 1) {
			LOGGER.info("Item "+item.getGuid()+"-"+name+" level "+level+" received all "+futureResponses.size()+" responses");	
		}
		// We end up here in this scenario:
		//  - if we have requested the first part only
		//  - If we have asked the service to assemble the overall answer based on the batches answers (only with a single item/document batch)
		if(responses.size() == 1) {
			genAiHelper.setItemGenAiMetadata(item, name, responses.get(0), this.parseJsonOutput);
			
			// Proceed with follow-up prompts using the current messages list and responseRole
			if (!splitIntoParts && this.followUpPromptsEnabled) {
				this.handleItemFollowUpPrompts(item, name, responses.get(0), responseRole, messages, itemFollowUpPromptOutputReplaced, itemPromptResponseMatchesFollowUpRequirement);
			}
		} else {
			handleItemPromptResponses(level + 1, item, responses, name, batchPrompt, itemPromptOutputReplaced);
		}
		
	}
	
	/**
	 * Follow-ups run only when the first answer matches the required regex; each follow-up gets
	 * its own copy of the conversation, so they do not see one another's questions.
	 */
	private void handleItemFollowUpPrompts(Item item, String promptName, String responseText, String responseRole, List<GenAiMessage> messages, AtomicBoolean itemFollowUpPromptOutputReplaced, AtomicBoolean itemPromptResponseMatchesFollowUpRequirement) {
		if (!this.followUpPromptsEnabled || responseText == null) return;
		var requiredResponseMatcher = this.followUpPromptRequireResponsePattern.matcher(responseText);
		if (!requiredResponseMatcher.find()) return;
		itemPromptResponseMatchesFollowUpRequirement.set(true);
		var promptException = new AtomicReference<IOException>(null);
		// The answer is added to the shared list before the parallel copies are made, so every
		// follow-up sees it.
		messages.add(new GenAiMessage(responseRole, responseText));
		// Some follow-up prompts have been defined, so proceed asking them
		this.followUpPrompts.parallelStream().forEach(followUpPrompt -> {
			try {
				List<GenAiMessage> followUpMessages = new ArrayList<GenAiMessage>(messages);
				
				if (this.stopRequested) return;
				String followUpName = followUpPrompt[0].toString();
				String followUpQuestion = followUpPrompt[1].toString();
				followUpMessages.add(new GenAiMessage("user", followUpQuestion));
				GenAiRequest followUpRequest = new GenAiRequest(item.getGuid() + "-" + promptName+"-"+followUpName, followUpMessages);	

				if (temperatureEnabled) {
					followUpRequest.setTemperature(temperature);
				}
				if (maxResponseTokensEnabled) {					
					followUpRequest.setMaxResponseTokens(maxResponseTokens);
				}
				
				// Follow-up requests call the helper directly on the stream thread rather than
				// going through the executor.
				GenAiResponse followUpResponse = this.genAiHelper.getCompletions(followUpRequest);
				var followUpResponseText = followUpResponse.getMessage().getContent();
				if (this.replaceFollowUpPromptOutput) {
					for (PatternReplacement patternReplacement : this.followUpResponsePatternReplacements) {
						Matcher matcher = patternReplacement.getPattern().matcher(followUpResponseText);
						if (matcher.find()) {
							itemFollowUpPromptOutputReplaced.set(true);
							LOGGER.info("Item " + item.getGuid() + " follow-up prompt " + promptName+" - "+followUpName + " response matched regex " + patternReplacement.getRegex() + " and was replaced");
							followUpResponseText = matcher.replaceAll(patternReplacement.getReplacement());
						}
					}
				}
				// Results are stored under the prompt name and follow-up name joined by a vertical
				// bar, the same key clearMetadata removes on failure.
				genAiHelper.setItemGenAiMetadata(item, promptName+"|"+followUpName, followUpResponseText, this.parseJsonOutput);
			} catch (IOException e) {
				LOGGER.info("Error handing item "+item.getGuid()+" follow-up prompt "+promptName+" - "+followUpPrompt[0], e);
				if(!this.stopRequested) {
					promptException.set(e);
				}
				return;
			} finally {
				this.promptsProcessed.incrementAndGet();
			}
		});
	}
	
	/**
	 * Submits one request to the shared pool. On any failure the error is written to the item, the
	 * item joins failedItems, and the future still completes with null content instead of
	 * throwing.
	 */
	private Future<WrappedResponse> executePrompt(List<GenAiMessage> messages, String name, int level, int batch,
			Item item, String promptsInBatchCount, boolean storeMetadata, AtomicBoolean itemPromptOutputReplaced) {
		return this.executor.submit(() -> {
			if (this.stopRequested) return null;
			String normalizedResponseText = null;
			// The request id combines item GUID, prompt name, level and batch, so each part and
			// pass is distinct in logs.
			var request = new GenAiRequest(item.getGuid() + "-" + name + "-" + level + "-" + batch, messages);
			if (this.jsonEnabled) {				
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
				var response = this.genAiHelper.getCompletions(request);
				role = response.getMessage().getRole();
				normalizedResponseText = response.getMessage().getContent();
				if(this.replacePromptOutput) {
					boolean matched = false;
					for (PatternReplacement patternReplacement : this.responsePatternReplacements) {
						Matcher matcher = patternReplacement.getPattern().matcher(normalizedResponseText);
						if (matcher.find()) {
							matched = true;
							LOGGER.info("Item " + item.getGuid() + " " + name + " - Level " + level + ", Batch " + batch + " response matched regex " + patternReplacement.getRegex() + " and was replaced");
							normalizedResponseText = matcher.replaceAll(patternReplacement.getReplacement());
						}
					}
					if(matched) {
						itemPromptOutputReplaced.set(true);
					}
				}
				// Part answers go under the prompt name plus level and batch, separate from the
				// final answer key.
				if(storeMetadata) {
					genAiHelper.setItemGenAiMetadata(item, name + "|Level " + level + "|Batch "+batch, normalizedResponseText, this.parseJsonOutput, false);
				}
				LOGGER.info(iu.getFormattedString("GenAiPromptOnDocumentSetOperation.Log.Items",  
						name, 
						level, 
						batch, 
						promptsInBatchCount, 
						response.getUsage().getPromptTokens(), 
						response.getUsage().getCompletionTokens()));
			} catch (Exception e) {
				LOGGER.error("Item " + item.getGuid() + " - " + name + " - Level " + level + ", Batch " + batch + " failed", e);
				genAiHelper.setItemGenAiMetadata(item, "System|Error", "Level " + level + ", " + ExceptionUtils.getExceptionPrintableMessage(e, false));
				failedItems.add(item);
			} finally {
				this.promptsProcessed.incrementAndGet();
			}
			
			return new WrappedResponse(normalizedResponseText, Collections.singletonList(item), role);
		});
	}

	/**
	 * One merge pass: part answers wrapped in the part-content prompt are packed into batches
	 * within the budget, each batch is asked the merge question, and the pass repeats until one
	 * answer remains. For 5 answers of 300 tokens and a 1000 budget, level 2 sends batches of 3
	 * and 2, and level 3 merges the two results.
	 */
	private void handleItemPromptResponses(int level, Item item, List<String> previousResponses, String name, 
					String batchPrompt, AtomicBoolean itemPromptOutputReplaced)  throws IOException, ExecutionException, InterruptedException {
		var responses = new ArrayList<String>();
		var futureResponses = new ArrayList<Future<WrappedResponse>>();
		var estimatedTokenCount = new AtomicInteger(0);

		if (!contextPrompt.isEmpty()) {
			estimatedTokenCount.addAndGet(genAiHelper.estimateTokens(partContentPrompt));
		}
		
		estimatedTokenCount.addAndGet(genAiHelper.estimateTokens(batchPrompt.replace("{answer_text}", "")));
		// The merge question is estimated twice, once without its placeholder and once in full.
		estimatedTokenCount.addAndGet(genAiHelper.estimateTokens(batchPrompt));
		
		var maxTokens = genAiService.getContextWindow() - estimatedTokenCount.get();
		
		// Loop through responses, building a collection of responses in a prompt in currentPrompt until we reach the token limit
		// At every batch, collect the user question and add the question prompt appended
		var currentTokenCount = 0;
		var batchId = 0;
		var itemsInPrompt = 0;
		var currentPrompt = new StringBuilder();
		boolean storeMetadata = false;
		for (String response : previousResponses) {
			String responsePrompt = partContentPrompt;
			responsePrompt = GenAiHelper.evalItemParameters(item, responsePrompt);
			
			// And then add our item's text to the prompt
			responsePrompt = responsePrompt.replace("{answer_text}", response);

			var reponseTokenCount = genAiHelper.estimateTokens(responsePrompt); 
			
			// A batch is sent as soon as the next wrapped answer would exceed the budget; the
			// answer then starts the next batch.
			if ((currentTokenCount + reponseTokenCount) > maxTokens) {
				// The new answer would exceed the token limit, send the batch collected so far
				batchId++;
				// Set only once a batch has been sent early, so per-batch answers are kept only
				// when this pass has more than one batch.
				storeMetadata = this.keepIndividualPartsResponses;
				futureResponses.add(getPromptResponse(name, level, batchId, item, itemsInPrompt, currentPrompt.toString(), batchPrompt, storeMetadata, itemPromptOutputReplaced));
				currentPrompt = new StringBuilder();
				currentTokenCount = 0;
			}
			itemsInPrompt++;
			currentPrompt.append(responsePrompt);
			currentTokenCount += reponseTokenCount;
		}
		if(currentPrompt.length() > 0) {
			batchId++;
			futureResponses.add(getPromptResponse(name, level, batchId, item, itemsInPrompt, currentPrompt.toString(), batchPrompt, storeMetadata, itemPromptOutputReplaced));
		}

		if(futureResponses.size() > 1) {
			LOGGER.info("Item "+item.getGuid()+"-"+name+" level "+level+" waiting for "+futureResponses.size()+" responses");	
		}
		for(var futureResponse : futureResponses) {
			var wrappedResponse = futureResponse.get();
			responses.add(wrappedResponse.getContent());
		}
		if(futureResponses.size() > 1) {
			LOGGER.info("Item "+item.getGuid()+"-"+name+" level "+level+" received all "+futureResponses.size()+" responses");	
		}
		
		// If a pass returns as many answers as it received, merging makes no progress, so the item
		// fails instead of looping.
		if(previousResponses.size() == responses.size()) {
			throw new GenAiException(iu.getFormattedString("GenAi.Error.PassDidNotReduceBatches", name, level));
		} else if (responses.size() == 1) {
			genAiHelper.setItemGenAiMetadata(item, name, responses.get(0), parseJsonOutput);
		} else {
			var nextLevel = level + 1;
			// The pass count is capped at maxRecursionPasses to bound the number of requests per
			// item.
			if(nextLevel > maxRecursionPasses) {
				throw new IllegalStateException(iu.getFormattedString("GenAiPromptOnDocumentSetOperation.Error.MaxRecursion", name, level));
			} else {
				handleItemPromptResponses(level + 1, item, responses, name, batchPrompt, itemPromptOutputReplaced);
			}
		}
	}
	
	/**
	 * The system message is added only when a context prompt is set, but its text is the part
	 * context prompt.
	 */
	private Future<WrappedResponse> getPromptResponse(String name, int level, int batch, Item item, int itemsInPrompt, String prompt, 
					String batchQuestionPrompt, boolean storeMetadata, AtomicBoolean itemPromptOutputReplaced) throws IOException {
		var messages = new ArrayList<GenAiMessage>();
		if(!contextPrompt.isEmpty()) {			
			messages.add(new GenAiMessage("system", partContextPrompt));
		}
		messages.add(new GenAiMessage("user", prompt + batchQuestionPrompt));
		return executePrompt(messages, name, level, batch, item, String.valueOf(itemsInPrompt), storeMetadata, itemPromptOutputReplaced);
	}

	// Remove all prompt results of a failed item
	private void clearMetadata(Item item) {
		for (Object[] prompt : prompts) {
			var name = prompt[0].toString();
			GenAiHelper.clearItemGenAiMetadata(item, name);
			if(this.followUpPromptsEnabled) {
				for (Object[] followUpPrompt : followUpPrompts) {
					var followUpName = followUpPrompt[0].toString();
					GenAiHelper.clearItemGenAiMetadata(item, name + "|" + followUpName);
				}
			}
		}
	}

	@Override
	protected double getPercentageComplete() {
		if (itemsInScope == 0) {
			return 0.0001;
		} else {
			double result = (double) itemsProcessed.get() / effectiveItemsInScope;
			return Math.max(0.0001, Math.min(result, 0.9999));
		}
	}

	@Override
	public String getPrintablePercentageComplete() {
		var result = "";
		double percentageComplete = -1;
		percentageComplete = getNormalizedPercentageComplete();
		if (!Double.isNaN(percentageComplete)) {
			result = String.format("%.2f%%",percentageComplete * 100);
		}
		if(itemsProcessed.get() > 0) {
			if (result.length() > 0) {
				result += " / ";
			}
			result += iu.getNumeralString("General.Count.Items", itemsProcessed.get());
		}
		if (this.genAiHelper != null) {
			var promptTokens = this.genAiHelper.getPromptTokens();
			var completionTokens = this.genAiHelper.getCompletionTokens();
			if (promptTokens+completionTokens > 0) {				
				if (result.length() > 0) {
					result += " / ";
				}
				result += iu.getFormattedString("General.Count.Tokens", promptTokens, completionTokens);
			}
		}
		if (this.stageName != null && this.stageName.length() > 0) {
			if (result.length() > 0) {
				result += " / ";
			}
			result += stageName + "...";
		}

		return result;
	}

	@Override
	public void stopTriggered() {
		if (this.genAiHelper != null) {
			this.genAiHelper.stop();
		}
	}

	@Override
	public void cleanUp() {
		super.cleanUp();
		// Clear tag if one was used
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
	public void setThirdPartyServices(Map<String,ThirdPartyService> thirdPartyServices) {
		this.thirdPartyServices = thirdPartyServices;
	}

	@Override
	public String getUtilizationScopeQuery() {
		return "tag:\""+this.tempTag+"\"";
	}

}
