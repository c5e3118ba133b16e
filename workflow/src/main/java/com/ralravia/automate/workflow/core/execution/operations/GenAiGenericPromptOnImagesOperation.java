/*
 * Runs a set of named prompts against the images of case items through a generative AI service and
 * writes each answer to the item's custom metadata. startTriggered evaluates parameters and builds
 * the helper and service, then a background thread searches the scope, optionally samples it, and
 * starts one thread per item, with a semaphore sized from the service's multithreading setting
 * limiting how many run at once. Each item thread calls handleItem, which runs every prompt in
 * parallel and turns the item into either one request (native file, or all pages combined) or one
 * request per page, then merges the page answers in page order. After the item threads end, counts
 * are logged and the analyzed, failed and per-run tags are added or removed. Subclasses supply the
 * prompts and may override the page hooks to skip, store or rebuild per-page results.
 */
package com.ralravia.automate.workflow.core.execution.operations;

import com.ralravia.automate.utils.exceptions.ParameterException;
import com.ralravia.automate.utils.general.ExceptionUtils;
import com.ralravia.automate.utils.general.FormattingUtils;
import com.ralravia.automate.utils.general.MimeTypeUtils;
import com.ralravia.automate.utils.general.SerializationUtils;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.models.api.thirdparty.GenAiService;
import com.ralravia.automate.utils.models.api.thirdparty.ThirdPartyService;
import com.ralravia.automate.utils.workflow.ExecutionState;
import com.ralravia.automate.workflow.core.utils.genAi.GenAiHelper;
import com.ralravia.automate.workflow.core.utils.genAi.GenAiMessage;
import com.ralravia.automate.workflow.core.utils.genAi.GenAiRequest;
import com.ralravia.automate.workflow.core.utils.genAi.GenAiResponse;
import com.ralravia.automate.workflow.core.utils.genAi.openAi.DataElement;
import com.ralravia.automate.workflow.core.utils.nuix.NuixUtils;
import com.ralravia.automate.workflow.core.utils.ocr.ImageUtil;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import javax.imageio.ImageIO;

import nuix.Binary;
import nuix.BinaryData;
import nuix.BulkAnnotater;
import nuix.Item;
import nuix.ItemCustomMetadataMap;
import nuix.MutablePrintedImage;
import nuix.PrintedPage;

import org.apache.commons.io.IOUtils;
import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.jetbrains.annotations.NotNull;

/**
 * Subclasses implement getPrompts; each entry is an array whose element 0 is the prompt name and
 * element 1 the prompt text, and evaluatePrompts rewrites both in place.
 */
public abstract class GenAiGenericPromptOnImagesOperation extends NuixQueryMimeTypeVolumesUtilizationOperation implements ThirdPartyServiceOperation {
	private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(GenAiGenericPromptOnImagesOperation.class);
	// Place holder in prompts that will be replaced with page number
	public static final String PAGE_NUMBER_PARAMETER = "{page_number}";

	// Place holder in prompts that will be replaced with the page transcription
	public static final String PAGE_TRANSCRIPTION_PARAMETER = "{page_transcription}";

	// region public fields

	// region: Scope
	public String scope;
	// endregion

	// region fields: Sampling
	public boolean sampleEnabled;
	/**
	 * Used only when sampleEnabled is set and the value is below the scope size; the first
	 * sampleSize items in the search set's iteration order are kept.
	 */
	public int sampleSize;
	// endregion

	// region fields: Service Call
	public boolean temperatureEnabled;
	/**
	 * Copied onto every request only when temperatureEnabled is true; otherwise no temperature is
	 * set on the request.
	 */
	public double temperature;

	public boolean maxResponseTokensEnabled;
	/**
	 * Copied onto every request only when maxResponseTokensEnabled is true.
	 */
	public int maxResponseTokens;
	/**
	 * When non-empty it is sent as a system message before the user message. Native and per-page
	 * requests replace its page placeholders, while the combined multi-page request sends it as
	 * evaluated at start. It must not be null, since its length is read.
	 */
	public String contextPrompt;
	// Query selecting the items that are sent as their native file
	public String nativeImagesScope;
	// Target megapixels of each rendered page for items that are not sent as their native file
	public double nonNativeImagesPrintMP;
	// if we repeat prompt for each page
	public boolean repeatPromptForEachPage;
	public boolean maxPagesEnabled;
	/**
	 * Pages after the first maxPages are not rendered: the page loop breaks and a warning is
	 * written to the item's System|Warning field.
	 */
	public int maxPages;
	// endregion

	// region fields: Output
	public boolean parseJsonOutput;
	/**
	 * When every page response parses as a JSON array, the arrays are concatenated and stored as
	 * one JSON value instead of a separator-joined text.
	 */
	public boolean multiPageAutoMergeJson;
	/**
	 * Placed between page responses when they are not merged as JSON; {page_number} inside it
	 * becomes the 1-based number of the page that follows. It must not be null, since its length
	 * is read in startTriggered.
	 */
	public String multiPageOutputSeparator;
	/**
	 * When true, the separator also precedes page 1, so every page response gets one.
	 */
	public boolean addPageSeparatorBeforeFirstPage;
	public boolean tagAnalyzedItems;
	public String analyzedItemsTagName;
	/**
	 * Only used when tagAnalyzedItems is enabled; removes the analyzed tag from items in scope
	 * that did not finish successfully this run.
	 */
	public boolean untagUnanalyzedItems;
	public boolean tagFailedItems;
	/**
	 * Applied to every item whose handleItem threw an IOException.
	 */
	public String failedItemTagName;
	// Only used when tagFailedItems is enabled
	public boolean untagSuccessfulItems;

	public boolean createMetadataProfileEnabled;
	/**
	 * Evaluated when the run starts and handed to the helper constructor.
	 */
	public String metadataProfileName;
	// endregion


	// region fields: JSON schema
	public boolean jsonEnabled;
	/**
	 * Attached to every request when jsonEnabled is true.
	 */
	public String jsonSchema;
	// endregion

	// region fields: Prompts
	// not used
	public boolean sendContextPromptIndependentlyOfQuestionPrompts;
	// endregion

	// endregion

	// region transient fields
	private transient AtomicLong itemsProcessed;
	/**
	 * Counts images attached to requests that got a completion, so a combined request for a 5-page
	 * item adds 5.
	 */
	private transient AtomicLong imagesProcessed;
	/**
	 * Reported as a warning in printCounts when above zero.
	 */
	private transient AtomicLong itemsContentTrimmed;

	/**
	 * Shown at the end of the printable progress text.
	 */
	private transient String stageName;

	private transient BulkAnnotater bulkAnnotater;
	/**
	 * Concurrent set because many item threads add to it at once.
	 */
	private transient Set<Item> failedItems;
	// Temporary tag marking the items in scope of this run
	private transient String tempTag;
	private transient String model;
	/**
	 * Written with the model name to each item's System metadata after it is handled.
	 */
	private transient String printableService;

	/**
	 * Must be set through setThirdPartyServices before startTriggered, which builds the helper
	 * from it.
	 */
	private transient Map<String, ThirdPartyService> thirdPartyServices;
	private transient GenAiHelper genAiHelper;
	private transient GenAiService genAiService;
	/**
	 * Items whose handleItem returned without an IOException and before a stop; filled
	 * concurrently by item threads.
	 */
	private transient Set<Item> processedItems;
	private transient long itemsInScope;
	/**
	 * Equals itemsInScope unless sampling shrank the scope; it is the divisor for progress.
	 */
	private transient long effectiveItemsInScope;
	private transient Set<Item> scopeItems;
	/**
	 * Items in scope that already carry the analyzed tag; only searched when analyzed tagging and
	 * untagging are both on.
	 */
	private transient Set<Item> scopeTaggedItems;
	// endregion

	// region abstract methods

	public abstract List<Object[]> getPrompts();
	// endregion

	protected String getEffectiveMetadataName(String name) {
		// Maps a metadata field name to the name the helper stores it under; evaluatePageParameter
		// reads page transcriptions through it.
		return GenAiHelper.getNormalizedMetadataName(name);
	}

	/**
	 * Locks on the item because parallel prompt and page work for one item can touch its custom
	 * metadata; the block that writes model and service locks the same object.
	 */
	private void clearItemGenAiMetadata(Item item, String name) {
		String effectiveName = GenAiHelper.getNormalizedMetadataName(name);
		synchronized(item) {
			ItemCustomMetadataMap customMetadata = item.getCustomMetadata();
			customMetadata.remove(effectiveName);
		}
	}

	/**
	 * Hook: returning true leaves the page out of the requests, so its slot gets no response and
	 * the default getResponsesFromPageResponses fills it with an empty string.
	 */
	protected boolean skipPage(Item item, String promptName, int pageId) {
		return false;
	}

	/**
	 * Hook called from the parallel page loop right after each completion, so overrides may run
	 * concurrently for pages of one item.
	 */
	protected void storePageResult(Item item, String promptName, int pageId, String result) throws IOException {
		// empty stub, for override
	}

	/**
	 * Builds exactly pages entries in page order, using an empty string for a missing page.
	 * Example: pages 3 with responses only for pages 1 and 3 gives ["a", "", "c"].
	 */
	protected List<String> getResponsesFromPageResponses(Item item, Map<Integer, String> pageResponses, String promptName, int pages) {
		List<String> responses = new ArrayList<String>();
		for(int i = 1; i <= pages; i++) {
			String pageResponse = pageResponses.get(i);
			if(pageResponse != null) {
				responses.add(pageResponse);
			}
			else {
				responses.add("");
			}
		}
		return responses;
	}

	/**
	 * Hook called after page responses are gathered and before the merged result is written.
	 */
	protected void clearPageResults(Item item, String promptName) {
		// empty stub, for override
	}

	/**
	 * Overwrites element 0 with the trimmed evaluated name and element 1 with the evaluated text;
	 * handleItem reads these same arrays, so getPrompts must return the same instances for the
	 * evaluated text to be sent.
	 */
	public void evaluatePrompts() throws ParameterException {
		for(Object[] prompt : getPrompts()) {
			String name = executionContext.evalParametersTrim(prompt[0].toString(), this);
			String promptQuestion = executionContext.evalParameters(prompt[1].toString(), this);
			prompt[0] = name;
			prompt[1] = promptQuestion;
		}
	}

	/**
	 * Logs whatever the prompt arrays hold, so it shows evaluated text only when called after
	 * evaluatePrompts.
	 */
	public void logPrompts() {
		for(Object[] prompt : getPrompts()) {
			String name = prompt[0].toString();
			String promptQuestion = prompt[1].toString();
			addExecutionLog(iu.getFormattedString("Operation.Log.Prompt",
					name,
					GenAiHelper.indentMultiLineText(promptQuestion)));
		}
	}


	//Items are queried from the scope
	//The images of each item are sent to the LLM with every prompt
	//The results are written to the item metadata
	@Override
	public void startTriggered() throws Exception{
		// setup variables
		// eval input parameters
		scope = executionContext.evalParameters(scope,this);
		// contextPrompt is evaluated here and later read with isEmpty and length, so it must end
		// up non-null.
		nativeImagesScope= executionContext.evalParameters(nativeImagesScope,this);
		contextPrompt = executionContext.evalParameters(contextPrompt,this);
		if (tagAnalyzedItems) {
			// Tag names are evaluated only when the matching tagging option is on.
			analyzedItemsTagName = executionContext.evalParameters(analyzedItemsTagName,this);
		}
		if (tagFailedItems) {
			failedItemTagName = executionContext.evalParameters(failedItemTagName,this);
		}
		// setup metadata names
		if (createMetadataProfileEnabled) {
			metadataProfileName = executionContext.evalParameters(metadataProfileName,this);
		}

		// A random UUID gives each run its own temporary tag, which tagItems, cleanUp and
		// getUtilizationScopeQuery search by.
		tempTag = "Automate|System|Run|GenAI|" + UUID.randomUUID();

		// Initialize transient fields
		itemsProcessed = new AtomicLong(0);
		// Counters are rebuilt on every start, so progress and summary counts cover only this run.
		imagesProcessed = new AtomicLong(0);
		itemsContentTrimmed = new AtomicLong(0);

		// Initialize GenAI service helper with our execution context, ourself, and the third party service information
		// from the user
		if (createMetadataProfileEnabled) {
			// The profile-name constructor is used only when metadata profile creation is enabled.
			genAiHelper = new GenAiHelper(executionContext,this, thirdPartyServices,metadataProfileName);
		} else {
			genAiHelper = new GenAiHelper(executionContext,this, thirdPartyServices);
		}

		// Model and printable service name are read once and written to every handled item.
		genAiService = genAiHelper.getGenAiService();
		model = genAiService.getModel();
		printableService = genAiHelper.getPrintableServiceName();

		// Added to from several item threads
		failedItems = ConcurrentHashMap.newKeySet();
		// startTriggered returns right after starting this thread; searching, item processing and
		// tagging all happen here, and any Throwable is stored with the state set to ERROR.
		startTriggerThread = new Thread(() ->{
			try {

				// Setup scope items
				stageName = iu.getString("Operation.Stage.SearchingForItems");
				addExecutionLog(iu.getString("Operation.Stage.SearchingForItems"));
				addExecutionLog(iu.getFormattedString("Operation.Log.ScopeQuery", scope));

				scopeItems = executionContext.nuixCase.searchUnsorted(scope);
				if (tagAnalyzedItems && untagUnanalyzedItems) {
					// Quotes in the tag name are escaped for the query, so a name A"B is searched
					// as tag:"A\"B", ANDed with the scope query.
					String scopeQuery = NuixUtils.addAndQuery(scope,"tag:\"" + analyzedItemsTagName.replace("\"", "\\\"") + "\"");
					scopeTaggedItems = executionContext.nuixCase.searchUnsorted(scopeQuery);
				}

				processedItems = ConcurrentHashMap.newKeySet();
				itemsInScope = scopeItems.size();
				// Set before sampling; the sampling block lowers it when the scope is cut.
				effectiveItemsInScope = itemsInScope;
				addExecutionLog(iu.getNumeralString("Operation.Log.ScopeCount", scopeItems.size()));

				stageName = iu.getString("Operation.Stage.AnalyzingItems");
				if(sampleEnabled){
					addExecutionLog(iu.getNumeralString("Operation.Log.SampleSize",sampleSize));
				}

				addExecutionLog(iu.getFormattedString("GenAiOperation.Log.NativeImagesScope", nativeImagesScope));
				addExecutionLog(iu.getFormattedString("GenAiOperation.Log.NonNativeImagesPrintMP", nonNativeImagesPrintMP));

				// Prompts must be evaluated here, before any item thread reads their text.
				evaluatePrompts();
				logPrompts();

				if(jsonEnabled){
					addExecutionLog(iu.getFormattedString("GenAiOperation.Log.JsonSchema", GenAiHelper.indentMultiLineText(jsonSchema)));
				}

				if(repeatPromptForEachPage) {
					addExecutionLog(iu.getString("GenAiOperation.Log.RepeatPromptForEachPage"));
					if(multiPageAutoMergeJson) {
						addExecutionLog(iu.getString("GenAiOperation.Log.MultiPageAutoMergeJson"));
					}
					if(multiPageOutputSeparator.length() > 0) {
						addExecutionLog(iu.getFormattedString("GenAiOperation.Log.MultiPageOutputSeparator", GenAiHelper.indentMultiLineText(multiPageOutputSeparator)));
					}
					if(addPageSeparatorBeforeFirstPage) {
						addExecutionLog(iu.getString("GenAiOperation.Log.AddPageSeparatorBeforeFirstPage"));
					}
				}
				else{
					addExecutionLog(iu.getString("GenAiOperation.Log.DoNotRepeatPromptForEachPage"));
				}

				if(maxPagesEnabled){
					addExecutionLog(iu.getFormattedString("GenAiOperation.Log.MaxPages", maxPages));
				}

				if(temperatureEnabled){
					addExecutionLog(iu.getFormattedString("GenAiOperation.Log.Temperature", temperature));
				}
				if(maxResponseTokensEnabled){
					addExecutionLog(iu.getFormattedString("GenAiOperation.Log.MaxResponseTokens", maxResponseTokens));
				}
				if(createMetadataProfileEnabled){
					// Trimmed and logged here; the helper was already built earlier in
					// startTriggered.
					metadataProfileName = executionContext.evalParametersTrim(metadataProfileName,this);
					addExecutionLog(iu.getFormattedString("GenAiOperation.Log.CreateMetadataProfile", metadataProfileName));
				}

				if(!contextPrompt.isEmpty()){
					addExecutionLog(iu.getFormattedString("Operation.Log.ContextPrompt", GenAiHelper.indentMultiLineText(contextPrompt)));
				}

				// Used for tagging and untagging analyzed items
				bulkAnnotater = executionContext.nuixUtilities.getBulkAnnotater();

				// Keeps the first sampleSize items the search set yields. Example: 1000 items with
				// sampleSize 50 leaves 50 and sets effectiveItemsInScope to 50. With sampleSize 0
				// the first item is still added before the size check, so one item remains.
				if(sampleEnabled && sampleSize < scopeItems.size()){
					Set<Item> sampleItems = new HashSet<>();
					int i = 0;
					for(Item item : scopeItems){
						i++;
						sampleItems.add(item);
						if(i >= sampleSize){
							break;
						}
					}
					scopeItems = sampleItems;
					effectiveItemsInScope = scopeItems.size();
				}

				// Tag items to be processed (if enabled)
				if(tagFailedItems && untagSuccessfulItems && scopeItems.size() > 0) {
					// The temporary tag marks this run's scope so tagItems can later find
					// previously failed items in it; a tagging failure is only logged and
					// processing continues.
					LOGGER.info("Tagging " + scopeItems.size() + " items with tag " + tempTag);
					try {
						executionContext.nuixUtilities.getBulkAnnotater().addTag(tempTag, scopeItems);
					} catch (IOException e) {
						LOGGER.info("Cannot tag items",e);
					}
				}

				// Permits equal the service's multithreading setting; each item thread returns its
				// permit in a finally block.
				Semaphore activeThreadsSemaphore = new Semaphore(genAiService.getMultiThreading());
				Map<Long,Thread> activeThreads = new ConcurrentHashMap<Long,Thread>();
				// Gives each item thread a distinct key in activeThreads.
				AtomicLong threadsCount = new AtomicLong();

				// Holds an exception thrown inside the write-access block so it can be rethrown
				// after the block returns and reach the outer handler.
				AtomicReference<Exception> exception = new AtomicReference<>();
				executionContext.nuixCase.withWriteAccess(() -> {
					try {
						itemLoop:
						for(Item currentItem : scopeItems){
							// Breaks out of item loop when stop is requested
							if(stopRequested) break;

							Long threadId = threadsCount.getAndIncrement();

							// Each item runs on its own thread; handleItem runs the item's prompts
							// in parallel within it.
							Thread itemThread = new Thread(() -> {
								try {
									if (stopRequested) return;
									try {
										// Clear warning field
										clearItemGenAiMetadata(currentItem,"System|Warning");
										// region process item
										handleItem(currentItem);
										// On a stop after handleItem, the item is neither marked
										// processed nor has its error cleared, but the finally
										// block still frees its permit.
										if (stopRequested) return;
										processedItems.add(currentItem);

										// Clear error field
										clearItemGenAiMetadata(currentItem,"System|Error");
										// endregion
									} catch (IOException ioException) {
										// Only IOException is caught here; handleItem wraps every
										// prompt failure as one. The error is written, the prompt
										// results are cleared so stale answers do not remain, and
										// the item joins failedItems.
										genAiHelper.setItemGenAiMetadata(currentItem,"System|Error",ExceptionUtils.getExceptionPrintableMessage(ioException));
										// Clear out previous results from other properties
										clearPreviousResults(currentItem);
										failedItems.add(currentItem);

										LOGGER.error("Cannot handle item " + currentItem.getGuid(), ioException);
									}
									// Model and service are written for failed and successful
									// items alike.
									synchronized(currentItem) {
										// Set system info metadata
										genAiHelper.setItemGenAiMetadata(currentItem,"System|Model",model);

										genAiHelper.setItemGenAiMetadata(currentItem,"System|Service",printableService);
									}
									// Counts failed items too, so progress advances for every
									// finished item.
									itemsProcessed.incrementAndGet();

								} finally {
									activeThreadsSemaphore.release();
									activeThreads.remove(threadId);
								}
							});
							itemThread.setName("GenAI document handling");

							// Wait for a thread to be available
							do {
								// A stop while waiting skips starting this thread; the next loop
								// pass then breaks. Polling tryAcquire with a one-second timeout
								// means a stop is seen within about a second.
								if (stopRequested) continue itemLoop;
							} while(!activeThreadsSemaphore.tryAcquire(1000, TimeUnit.MILLISECONDS));

							// Registered before start so the wait loop below sees it; the thread
							// removes itself when done.
							activeThreads.put(threadId, itemThread);
							itemThread.start();
						}

						// Wait for all remaining item threads to end
						while (!activeThreads.isEmpty()) {
							// A stop ends the wait at once; threads still running are interrupted
							// after tagging.
							if (stopRequested) break;
							try {
								Thread.sleep(100);
							} catch (InterruptedException e) {
								// An interrupt while waiting is treated as a stop request.
								stopRequested = true;
							}
						}
					} catch (Exception e){
						exception.set(e);
					}
				});
				// Rethrown here so the outer catch records it as the operation error.
				if (exception.get() != null) throw exception.get();

				// region print summary counts to log
				printCounts();
				// endregion

				tagItems();
				// tagItems has already run at this point even on a stop, so items finished before
				// the stop are still tagged.
				if(stopRequested){
					for(Thread activeThread: activeThreads.values()){
						activeThread.interrupt();
					}
					// On a stop, cleanUp removes and deletes the temporary tag.
					cleanUp();
					this.trackStopped();
				}
				else{
					this.trackFinished();
				}
			} catch (Throwable e) {
				// Any Throwable, including ones from tagging, sets the operation to the ERROR
				// state.
				LOGGER.error("Operation unchecked exception",e);
				this.exception = e;
				executionState = ExecutionState.ERROR;
			}
		});
		startTriggerThread.setName("Automate - Operation " + getOperationName());
		startTriggerThread.start();
	}

	/**
	 * Works in order: remove the analyzed tag from previously tagged items not processed now, tag
	 * processed items, tag failed items, then remove the failed tag from this run's previously
	 * failed items that did not fail this time.
	 */
	private void tagItems() throws IOException {
		// Untag unanalyzed items (if enabled)
		if(tagAnalyzedItems && untagUnanalyzedItems) {
			stageName = iu.getString("TagItemsOperation.Stage.TaggingItems");

			Set<Item> itemsToUnTag = new HashSet<Item>();
			itemsToUnTag.addAll(scopeTaggedItems);
			// Example: previously tagged {A, B, C} and processed {A} untags B and C. The tagged
			// set came from the full scope, so items cut by sampling also lose the tag.
			itemsToUnTag.removeAll(processedItems);

			LOGGER.info("Untagging " + itemsToUnTag.size() + " with " + analyzedItemsTagName);
			if (itemsToUnTag.size() > 0) {
				addExecutionLog(iu.getNumeralFormattedString("Operation.Log.UntaggedItems", itemsToUnTag.size(), analyzedItemsTagName));
				bulkAnnotater.removeTag(analyzedItemsTagName, itemsToUnTag);
			}
		}

		// Tag analyzed items
		if(tagAnalyzedItems) {
			stageName = iu.getString("TagItemsOperation.Stage.TaggingItems");

			LOGGER.info("Tagging " + processedItems.size() + " with " + analyzedItemsTagName);
			if (processedItems.size() > 0) {
				addExecutionLog(iu.getNumeralFormattedString("Operation.Log.TaggedItems", processedItems.size(), analyzedItemsTagName));
				// Adds the analyzed tag only to items that completed without error.
				bulkAnnotater.addTag(analyzedItemsTagName, processedItems);
			}
		}

		// Tag failed items (if enabled)
		if(tagFailedItems && failedItems.size() > 0) {
			LOGGER.info("Tagging " + failedItems.size() + " items with tag " + failedItemTagName);

			BulkAnnotater bulkAnnotater = executionContext.nuixUtilities.getBulkAnnotater();
			// Failed items get the failed tag before the untag search below, so they match it and
			// are then subtracted back out.
			bulkAnnotater.addTag(failedItemTagName, failedItems);
			addExecutionLog(iu.getNumeralFormattedString("Operation.Log.TaggedItems", failedItems.size(), failedItemTagName));
		}

		// Remove the failed tag from items in this run's scope which did not fail this time
		// region untagSuccessfulItems
		if (tagFailedItems && untagSuccessfulItems) {
			// Retrieve the item set which was previously marked as "failed" (bulkAnnotater accepts item sets retrieved from search)
			// and subtract out the items which failed this most recent run
			String query = NuixUtils.addAndQuery("tag:\"" + failedItemTagName + "\"","tag:\"" + tempTag + "\"");
			LOGGER.info("Searching: " + query);
			// Finds items carrying both the failed tag and this run's temporary tag, meaning items
			// in this run's scope that were tagged failed.
			Set<Item> previouslyTaggedItems = executionContext.nuixCase.searchUnsorted(query);
			// Untag items which previouslyFailed which did not fail this time around
			Set<Item> itemsToUntag = executionContext.nuixUtilities.getItemUtility().difference(previouslyTaggedItems,failedItems);
			if (itemsToUntag.size() > 0) {
				LOGGER.info("Untagging " + itemsToUntag.size() + " items with tag " + failedItemTagName);

				BulkAnnotater bulkAnnotater = executionContext.nuixUtilities.getBulkAnnotater();
				bulkAnnotater.removeTag(failedItemTagName, itemsToUntag);
				addExecutionLog(iu.getNumeralFormattedString("Operation.Log.UntaggedItems", itemsToUntag.size(), failedItemTagName));
			}
		}
		// endregion

	}

	private void printCounts() {
		// Items analyzed includes failed items, since itemsProcessed counts every finished item.
		addExecutionLog(iu.getNumeralString("Operation.Log.AnalyzeCount", itemsProcessed.get()));
		addExecutionLog(iu.getFormattedString("Operation.Log.ImagesPrompted", imagesProcessed.get()));
		if(failedItems.size() > 0) {
			addWarning(iu.getNumeralString("GenAiOperation.Warning.FailedToAnalyzeItems",failedItems.size()));
		}
		if(itemsContentTrimmed.get() > 0) {
			addWarning(iu.getNumeralString("GenAiOperation.Warning.ItemContentTrimmed", itemsContentTrimmed.get()));
		}
		// Token totals are the helper's running sums over all completions of the run.
		addExecutionLog(iu.getFormattedString("GenAiOperation.Log.PromptTokens", genAiHelper.getPromptTokens()));
		addExecutionLog(iu.getFormattedString("GenAiOperation.Log.CompletionTokens",genAiHelper.getCompletionTokens()));
		addExecutionLog(iu.getFormattedString("GenAiOperation.Log.TotalTokens", genAiHelper.getTotalTokens()));
	}

	/**
	 * Returns true if the item matches the native images scope, in which case its native file is sent as the image.
	 * Otherwise the item's pages are rendered to images.
	 */
	protected boolean getItemTypeSupported(Item item) {
		// Runs the native images scope query against the single item.
		return item.matchesSearch(nativeImagesScope);
	}

	/**
	 * Tracks an item as processed or failed, using the MIME type of the given file extension.
	 * @param stage
	 * @param path
	 * @param fileExtension
	 * @param failed
	 */
	private void trackStats(String stage, String path, String fileExtension, boolean failed){
		// Maps the extension to a MIME type and records the item as processed or failed under it.
		String mimeType = MimeTypeUtils.getInstance().getMimeType(fileExtension);
		trackItemProcessedFailed(mimeType, stage, failed);
	}

	/**
	 * Replaces {page_number} with the page number and {page_transcription} with the item's
	 * Transcription|n field under its effective metadata name; when that field is missing,
	 * String.valueOf inserts the text null.
	 */
	private String evaluatePageParameter(Item item, String prompt, int pageNumber) {
		if(prompt.contains(PAGE_NUMBER_PARAMETER)){
			prompt = prompt.replace(PAGE_NUMBER_PARAMETER, String.valueOf(pageNumber));
		}
		if(prompt.contains(PAGE_TRANSCRIPTION_PARAMETER)){
			Object pageTranscription = item.getCustomMetadata().get(getEffectiveMetadataName("Transcription|" + pageNumber));
			prompt = prompt.replace(PAGE_TRANSCRIPTION_PARAMETER, String.valueOf(pageTranscription));
		}
		return prompt;
	}

	/**
	 * Handles all prompts for an item in parallel
	 * @param item
	 * @throws IOException Exception if we cannot get completion from LM.
	 */
	private void handleItem(Item item) throws IOException {
		// Shared by all prompts and pages of the item; once set, later prompts and pages skip
		// their work, and the latest value set is thrown at the end.
		AtomicReference<Exception> promptException = new AtomicReference<>(null);

		// Prompts run through a parallel stream; forEach returns only after every prompt finishes.
		getPrompts().parallelStream().forEach(prompt -> {
			try {
				// Skip the prompt when stop is requested
				if (stopRequested) return;
				if (promptException.get() != null) return;

				String name = prompt[0].toString();
				String promptQuestion = prompt[1].toString();

				List<GenAiRequest> requests = new ArrayList<>();
				// This stays 1 for native files and for a single combined request. getResponsesFromPageResponses builds exactly this
				// many slots, so it must be the full page count even when pages are skipped or cut
				// off by maxPages.
				int itemPages = 1;

				try {
					// Send the native file if the item is in the native images scope
					if(getItemTypeSupported(item)){

						if (LOGGER.isDebugEnabled()) LOGGER.debug("OCRing item " + item.getGuid() + " from native file");

						// The native file is read fully into memory and Base64-encoded, tagged
						// with the item's type as its MIME type.
						Binary itemBinary = item.getBinary();
						BinaryData binaryData = itemBinary.getBinaryData();
						byte[] bytes = IOUtils.toByteArray(binaryData.getInputStream());
						byte[] base64Image = Base64.getEncoder().encode(bytes);

						DataElement dataElement = new DataElement(item.getType().toString(), new String(base64Image));
						List<DataElement> images = new ArrayList<>();
						images.add(dataElement);

						List<GenAiMessage> messages = new ArrayList<>();
						if (contextPrompt.length() > 0) {
							// Native files are one image, so page placeholders use page 1.
							messages.add(new GenAiMessage("system", evaluatePageParameter(item, contextPrompt, 1)));
						}
						messages.add(new GenAiMessage("user", evaluatePageParameter(item, promptQuestion,1), images));

						GenAiRequest request = new GenAiRequest(item.getGuid(), messages);
						if(jsonEnabled) {
							request.setJsonSchema(jsonSchema);
						}
						requests.add(request);
						// Reference 1 keys this single response as page 1.
						request.setReference(1); // page number

					}
					// Otherwise we need to use the Nuix printed image generator
					else{
						if (LOGGER.isDebugEnabled()) LOGGER.debug("Transcribe item " + item.getGuid() + " from printed image file");

						List<DataElement> images;
						try {
							images = new ArrayList<>();
							MutablePrintedImage printedImage = item.getPrintedImage();
							// A missing printed image throws here so the catch below can try the
							// PDF fallback.
							if (printedImage == null) {
								throw new IOException("Printed image not available");
							}
							printedImage.generate();

							List<? extends PrintedPage> pages = printedImage.getPages();

							if (LOGGER.isDebugEnabled()) LOGGER.debug("Saving item " + item.getGuid() + " pages");

							int pageNumber = 0;
							if (LOGGER.isDebugEnabled()) LOGGER.debug("Item " + item.getGuid() + " page count: " + pages.size());
							// Full page count, taken before maxPages or skipped pages reduce the
							// requests.
							itemPages = pages.size();
							for (PrintedPage page : pages) {
								pageNumber++;

								// pageNumber is 1-based, so with maxPages 3 the loop stops on page
								// 4.
								if (maxPagesEnabled && pageNumber > maxPages) {
									genAiHelper.setItemGenAiMetadata(item, "System|Warning", iu.getFormattedString("GenAI.PagesSkipped"));
									LOGGER.warn("Item " + item.getGuid() + " page count: " + pages.size() + " reduced to max allowed: " + maxPages);
									break;
								}

								if (skipPage(item, name, pageNumber)) {
									if (LOGGER.isDebugEnabled()) LOGGER.debug("Skipping page " + pageNumber + " with existing transcription");
									continue;
								}

								double pageMP = (page.getPageWidth() * page.getPageHeight()) / 1000000.0;
								// zoom is the ratio of target to page area. The render option is
								// sqrt(2 × zoom), which scales area by 2 × zoom, and halving both
								// sides then divides area by 4, so the overall area factor is zoom
								// / 2. Example: target 2, page 0.5 → zoom 4 → option ≈ 2.83 → area
								// ×8 then ÷4 = ×2.
								double zoom = this.nonNativeImagesPrintMP / pageMP;

								if (LOGGER.isDebugEnabled()) LOGGER.debug("Item " + item.getGuid() + " page " + pageNumber + " size: " + page.getPageWidth() + " / " + page.getPageHeight() + " MP: " + Math.round(pageMP * 100.0) / 100.0 + " Zoom: " + zoom);

								Map<String, Object> options = new HashMap<>();
								options.put("zoom", Math.sqrt(zoom * 2));
								ByteArrayOutputStream baos = new ByteArrayOutputStream();

								BufferedImage originalImage = page.getPageImage(options);

								// Create scaled down image, scale to half the size
								Image resultingImage = originalImage.getScaledInstance(originalImage.getWidth() / 2, originalImage.getHeight() / 2, Image.SCALE_SMOOTH);
								BufferedImage bufferedImage = ImageUtil.convertToBufferedImage(resultingImage);

								ImageIO.write(bufferedImage, "png", baos);
								byte[] bytes = baos.toByteArray();
								byte[] base64Image = Base64.getEncoder().encode(bytes);
								DataElement dataElement = new DataElement("image/png", new String(base64Image));

								// One request per page with its own one-image list; the page
								// number becomes the request reference so the response lands in
								// that page's slot.
								if(repeatPromptForEachPage){
									images = new ArrayList<>();
									images.add(dataElement);
									List<GenAiMessage> messages = new ArrayList<>();
									if (contextPrompt.length() > 0) {
										messages.add(new GenAiMessage("system", evaluatePageParameter(item, contextPrompt, pageNumber)));
									}
									messages.add(new GenAiMessage("user", evaluatePageParameter(item, promptQuestion, pageNumber), images));
									GenAiRequest request = new GenAiRequest(item.getGuid(), messages);
									if (jsonEnabled) {
										request.setJsonSchema(jsonSchema);
									}
									requests.add(request);
									request.setReference(pageNumber); // Multiple calls for image transcriptions, we need reference to later respond for the same guid
								}
								else {
									// Without per-page prompts, every page image goes into one
									// list for the combined request built after the loop.
									images.add(dataElement);
								}
							}
						}
						catch(Throwable printedImageException) {
							// Any failure in the printed-image path, including a missing printed
							// image, ends here; only names ending in .pdf get a second try.
							LOGGER.warn("Cannot generate printed image", printedImageException);

							// use PDFBox if it is a PDF
							if (item.getName().toLowerCase().endsWith(".pdf")) {
								LOGGER.info("Transcribe item " + item.getGuid() + " from native PDF file");
								try {
									images = new ArrayList<>();
									// The whole file is loaded into memory and parsed with PDFBox.
									byte[] pdfBytes = IOUtils.toByteArray(item.getBinary().getBinaryData().getInputStream());
									PDDocument document = Loader.loadPDF(pdfBytes);
									PDFRenderer localPdfRenderer = new PDFRenderer(document);
									int pageCount = document.getNumberOfPages();

									// Full PDF page count, taken before maxPages or skipped pages.
									itemPages = pageCount;
									for (int i = 0; i < pageCount; i++) {
										int pageNumber = i + 1;

										// i is 0-based here, so i >= maxPages matches pageNumber >
										// maxPages in the printed path.
										if (maxPagesEnabled && i >= maxPages) {
											genAiHelper.setItemGenAiMetadata(item, "System|Warning", iu.getFormattedString("GenAI.PagesSkipped"));
											LOGGER.warn("Item " + item.getGuid() + " page count: " + pageCount + " reduced to max allowed: " + maxPages);
											break;
										}

										if (skipPage(item, name, pageNumber)) {
											if (LOGGER.isDebugEnabled()) LOGGER.debug("Skipping page " + pageNumber + " with existing transcription");
											continue;
										}

										PDPage page = document.getPage(i);
										PDRectangle cropBox = page.getCropBox();
										double pageMP = (cropBox.getWidth() * cropBox.getHeight()) / 1000000.0;
										// PDFBox crop box units are points and render scale 1
										// gives one pixel per point, so a scale of sqrt(target /
										// area) yields about the target area. Example: a 612 × 792
										// page is 0.485 MP; target 2 gives scale ≈ 2.03, about
										// 1243 × 1609 pixels.
										float scale = (float) Math.sqrt(this.nonNativeImagesPrintMP / pageMP);

										if (LOGGER.isDebugEnabled()) LOGGER.debug("Item " + item.getGuid() + " page " + pageNumber + " size: " + cropBox.getWidth() + " / " + cropBox.getHeight() + " MP: " + Math.round(pageMP * 100.0) / 100.0 + " Scale: " + scale);
										BufferedImage bufferedImage = localPdfRenderer.renderImage(i, scale);

										ByteArrayOutputStream baos = new ByteArrayOutputStream();
										ImageIO.write(bufferedImage, "png", baos);
										byte[] bytes = baos.toByteArray();
										byte[] base64Image = Base64.getEncoder().encode(bytes);
										DataElement dataElement = new DataElement("image/png", new String(base64Image));

										if(repeatPromptForEachPage){
											images = new ArrayList<>();
											images.add(dataElement);
											List<GenAiMessage> messages = new ArrayList<>();
											if (contextPrompt.length() > 0) {
												messages.add(new GenAiMessage("system", evaluatePageParameter(item, contextPrompt, pageNumber)));
											}
											messages.add(new GenAiMessage("user", evaluatePageParameter(item, promptQuestion, pageNumber), images));
											GenAiRequest request = new GenAiRequest(item.getGuid(), messages);
											if (jsonEnabled) {
												request.setJsonSchema(jsonSchema);
											}
											request.setReference(pageNumber); // Multiple calls for image transcriptions, we need reference to later respond for the same guid
											requests.add(request);
										}
										else {
											images.add(dataElement);
										}
									}
								} catch (Throwable pdfException) {
									LOGGER.warn("Cannot get pages from native PDF", printedImageException);
									// The error is recorded only when not stopping, so a stop does
									// not mark the item failed.
									if (!stopRequested) {
										promptException.set(new IOException("Cannot generate image", printedImageException));
									}
									// Returning ends only this prompt; other prompts see
									// promptException and skip.
									return;
								}
							}
							else {
								if (!stopRequested) {
									promptException.set(new IOException("Cannot generate image", printedImageException));
								}
								return;
							}
						}
						// Combined mode sends all page images in one user message with reference
						// 1, and itemPages becomes 1 so merging builds a single slot.
						if(!repeatPromptForEachPage) {
							List<GenAiMessage> messages = new ArrayList<>();
							if (contextPrompt.length() > 0) {
								messages.add(new GenAiMessage("system", contextPrompt));
							}
							messages.add(new GenAiMessage("user", promptQuestion, images));
							GenAiRequest request = new GenAiRequest(item.getGuid(), messages);
							if (jsonEnabled) {
								request.setJsonSchema(jsonSchema);
							}
							request.setReference(1);
							itemPages = 1;
							requests.add(request);
						}
					}
				} catch(Exception imageException) {
					// Covers failures reading native files, such as the binary stream; the item
					// fails unless a stop is in progress.
					if (!stopRequested) {
						promptException.set(new IOException("Cannot extract image", imageException));
					}
					return;
				}

				// Call the LLM

				Map<Integer, String> pageResponses = new ConcurrentHashMap<>();

				// Temperature and token limit are applied to every request before any is sent.
				for(GenAiRequest request : requests) {
					//region Set General Parameters
					if(temperatureEnabled){
						request.setTemperature(temperature);
					}
					if(maxResponseTokensEnabled){
						request.setMaxResponseTokens(maxResponseTokens);
					}
					//endregion
				}

				// Per-page requests run in a nested parallel stream; forEach returns after all
				// pages finish.
				requests.parallelStream().forEach(pageRequest -> {
					// Skip the page when stop is requested
					if(stopRequested) return;
					if (promptException.get() != null) return;

					// The reference set when building the request is the page number used as the
					// response key.
					int pageNumber = (int)pageRequest.getReference();

					try {

						if (LOGGER.isDebugEnabled()) LOGGER.debug("LLM prompt item " + item.getGuid() + " prompt: " + pageNumber + "/" + requests.size());
						// The id combines item GUID, prompt name and page number.
						pageRequest.setId(item.getGuid() + "_" + name + "_page" + pageNumber);

						GenAiResponse completion = genAiHelper.getCompletions(pageRequest);

						int imagesCount = 0;
						// Counts images across all messages, so a combined request adds every page
						// it carries.
						for (GenAiMessage genAiMessage : pageRequest.getMessages()) {
							if(genAiMessage.getImages() != null) {
								imagesCount += genAiMessage.getImages().size();
							}
						}
						imagesProcessed.addAndGet(imagesCount);

						String responseText = completion.getMessage().getContent();

						// Concurrent map because pages of one prompt finish on different threads.
						pageResponses.put(pageNumber, responseText);

						// Store the response
						storePageResult(item, name, pageNumber, responseText);

					}
					catch(Throwable completionException){
						LOGGER.error("Error handling page " + pageNumber, completionException);
						if (!stopRequested) {
							// A failed page fails the whole item unless a stop is in progress.
							promptException.set(new IOException("Error handling page " + pageNumber, completionException));
						}
					}
				});

				// On a stop, this prompt's result is neither merged nor written.
				if (stopRequested) return;

				// region merge page responses
				// they are in pageResponses at this point

				// update in order
				List<String> responses = getResponsesFromPageResponses(item, pageResponses, name, itemPages);

				// region cleanup
				// cleanup any page responses from attribute table/memory
				clearPageResults(item, name);
				// endregion

				boolean dataIsJson = false;
				List<Object> mergedList = new ArrayList<>();
				// Every response must parse as a JSON array for merging; any failure keeps the raw
				// responses, and the partly filled mergedList is ignored because dataIsJson stays
				// false. Example: [{"a":1}] and a fenced [{"a":2}] merge to [{"a":1},{"a":2}].
				if(multiPageAutoMergeJson){
					try{
						// try to deserialize as a list of objects
						for(String response : responses) {
							response = response.trim();
							// strip off code wrappers if present
							if(response.startsWith("```json")) {
								// Drops the seven-character ```json opening fence; the closing
								// fence is removed only when the opening one was found.
								response = response.substring(7);
								if(response.endsWith("```")) {
									response = response.substring(0, response.length() - 3);
								}
							}
							response = response.trim();
							// Throws when the text is not a JSON array, which leaves dataIsJson
							// false.
							List responseList = SerializationUtils.fromJson(response, List.class);
							mergedList.addAll(responseList);
						}
						dataIsJson = true;
					}
					catch(Exception e){
						// if we can't parse as a list of objects, just use the raw responses
					}
				}
				try {
					// A write failure is stored in promptException, so the item ends up failed.
					if (dataIsJson) {
						// serialize and set as single response
						applyPromptResult(item, name, SerializationUtils.toJson(mergedList));
					}
					else {
						// do page separator if applicable
						String mergedOutput = mergePagedResponses(responses);
						this.applyPromptResult(item, name, mergedOutput);
					}
				} catch (IOException e) {
					promptException.set(e);
				}
			}
			catch (Throwable t) {
				// Other failures in this prompt are only logged and do not fail the item.
				LOGGER.error("Error handling prompt", t);
			}
		});

		// Thrown after all prompts finish, so the item thread sees at most one IOException per
		// item.
		if(promptException.get() != null) {
			Exception e = promptException.get();
			if(e instanceof IOException) {
				throw (IOException)e;
			} else {
				throw new IOException(e);
			}
		}
	}

	@NotNull
	private String mergePagedResponses(List<String> responses) {
		StringBuilder mergedOutput = new StringBuilder();
		for(int pageId = 1;pageId <= responses.size();pageId++) {
			boolean addSeparator = false;
			if(pageId == 1){
				if(this.addPageSeparatorBeforeFirstPage){
					addSeparator = true;
				}
			}
			else {
				addSeparator = true;
			}
			if(addSeparator){
				String separator = multiPageOutputSeparator;
				// Same placeholder text as PAGE_NUMBER_PARAMETER, replaced with the 1-based page
				// number.
				separator = separator.replace("{page_number}", String.valueOf(pageId));
				mergedOutput.append(separator);
			}
			mergedOutput.append(responses.get(pageId-1));
		}
		String mergedOutputString = mergedOutput.toString();
		return mergedOutputString;
	}

	/**
	 * Writes the final merged result under the prompt name; parseJsonOutput is passed so the
	 * helper decides how JSON text is stored.
	 */
	public void applyPromptResult(Item item, String promptName, String result) throws IOException {
		genAiHelper.setItemGenAiMetadata(item, promptName, result, this.parseJsonOutput);
	}

	@Override
	protected double getPercentageComplete() {
		// Before the scope is searched itemsInScope is 0, so a minimal value is returned and there
		// is no division by zero.
		if(itemsInScope == 0) {
			return 0.0001;
		}
		double result = (double) itemsProcessed.get()/effectiveItemsInScope;
		// Clamped to 0.0001–0.9999 so progress never shows zero or complete while running.
		// Example: 30 of 120 items gives 0.25.
		return Math.max(0.0001, Math.min(result, 0.9999));
	}

	@Override
	public String getPrintablePercentageComplete(){
		String result = "";
		double percentageComplete = -1;
		percentageComplete = getNormalizedPercentageComplete();
		// Example: 0.25 is shown as 25.00%; NaN leaves the percentage out.
		if(!Double.isNaN(percentageComplete)){
			result = String.format("%.2f%%",percentageComplete * 100);
		}
		// Parts are joined with " / " and each appears only when non-zero or set.
		if(itemsProcessed.get() > 0) {
			if(result.length() > 0) result = result + " / ";
			result = result + iu.getNumeralString("General.Count.Items", itemsProcessed.get());
		}
		if(imagesProcessed.get() > 0) {
			if(result.length() > 0) result = result + " / ";
			result = result + iu.getNumeralString("General.Count.Images",imagesProcessed.get());
		}

		// the helper is only created in startTriggered
		if(genAiHelper != null) {
			long promptTokens = genAiHelper.getPromptTokens();
			long completionTokens = genAiHelper.getCompletionTokens();
			if(promptTokens + completionTokens > 0) {
				if(result.length() > 0) result = result + " / ";
				result = result + iu.getFormattedString("General.Count.Tokens", promptTokens, completionTokens);
			}
		}
		if(stageName != null && stageName.length() > 0) {
			if(result.length() > 0) result = result + " / ";
			result = result + stageName + "...";
		}
		return result;
	}

	@Override
	public void stopTriggered() {
		// Notify our helper that we need to stop
		if(genAiHelper != null) {
			// The helper is created in startTriggered, so a stop before that has nothing to
			// notify.
			genAiHelper.stop();
		}
	}

	// region clear
	/**
	 * Clears previous results
	 * @param item
	 */
	public void clearPreviousResults(Item item) {
		// Clears each prompt's result field; called when an item fails so older answers do not
		// remain next to the error.
		for(Object[] prompt : getPrompts()) {
			String name = prompt[0].toString();
			// Clear out prompt result value
			GenAiHelper.clearItemGenAiMetadata(item, name);
		}
	}
	// endregion

	@Override
	public void cleanUp() {
		// The base cleanup runs first, then the temporary tag is removed from every item that has
		// it and the tag is deleted.
		super.cleanUp();

		try {
			LOGGER.info("Searching for tag:" + tempTag);
			Set<Item> taggedItems = executionContext.nuixCase.searchUnsorted("tag:\"" + tempTag + "\"");
			if (taggedItems.size() > 0) {
				LOGGER.info("Removing tag " + tempTag + " from " + taggedItems.size() + " items");
				executionContext.nuixUtilities.getBulkAnnotater().removeTag(tempTag, taggedItems);
			}

			LOGGER.info("Deleting tag" + tempTag);
			// Runs even when no item carries the tag, since the tag is deleted whether or not any
			// items were found.
			executionContext.nuixCase.deleteTag(tempTag);
		} catch(IOException e) {
			LOGGER.error("Cannot delete tag", e);
			// A tag removal failure becomes a warning rather than failing the operation.
			addWarning("Cannot remove tag " + tempTag + ", " + FormattingUtils.getExceptionPrintableMessage(e));
		}

	}

	@Override
	public void setThirdPartyServices(Map<String, ThirdPartyService> thirdPartyServices) {
		// Must be called before startTriggered, which passes this map to the GenAiHelper
		// constructor.
		this.thirdPartyServices = thirdPartyServices;
	}

	@Override
	public String getUtilizationScopeQuery() {
		// Selects the items carrying this run's temporary tag; items get that tag only when
		// tagFailedItems and untagSuccessfulItems are both on.
		return "tag:\"" + tempTag + "\"";
	}
}
