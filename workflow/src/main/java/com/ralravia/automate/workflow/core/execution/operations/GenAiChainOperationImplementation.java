/*
 * Runs a chain, parsed from JSON, over every item matched by a case search, or over a sample of
 * them, and writes each chain output and a trimmed trace into item metadata. startTriggered does
 * its setup on the calling thread and then starts a background thread. That thread searches the
 * case, samples and tags the scope, and starts one worker thread per item, with a semaphore
 * capping how many run at once. It then waits for the workers and applies the tags, the counts and
 * the metadata profile. Workers share the itemsProcessed counter and the concurrent processedItems
 * and failedItems sets, which tagItems, printCounts and the progress methods read. cleanUp removes
 * the per-run temporary tag, and getUtilizationScopeQuery searches for that same tag.
 */
package com.ralravia.automate.workflow.core.execution.operations;

import com.ralravia.automate.utils.general.ExceptionUtils;
import com.ralravia.automate.utils.general.FormattingUtils;
import com.ralravia.automate.utils.general.SerializationUtils;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.models.api.thirdparty.GenAiService;
import com.ralravia.automate.utils.models.api.thirdparty.ThirdPartyService;
import com.ralravia.automate.utils.workflow.ExecutionState;
import com.ralravia.automate.workflow.core.execution.options.genaichain.Chain;
import com.ralravia.automate.workflow.core.execution.options.genaichain.ChainExecutor;
import com.ralravia.automate.workflow.core.execution.options.genaichain.ChainOutput;
import com.ralravia.automate.workflow.core.execution.options.genaichain.ExecutionException;
import com.ralravia.automate.workflow.core.utils.genAi.GenAiHelper;
import com.ralravia.automate.workflow.core.utils.nuix.NuixUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import nuix.BulkAnnotater;
import nuix.Item;

public class GenAiChainOperationImplementation extends GenAiChainOperation implements ThirdPartyServiceOperation{
	private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(GenAiChainOperation.class);
	/**
	 * Injected through setThirdPartyServices and handed to GenAiHelper in startTriggered, so it
	 * must be set before startTriggered runs.
	 */
	private transient Map<String, ThirdPartyService> thirdPartyServices;

	/**
	 * Size of the full search result, before any sampling; getPercentageComplete uses it only to
	 * detect an empty scope.
	 */
	private transient long itemsInScope;
	/**
	 * Equals itemsInScope unless sampling shrinks the scope; it is the progress denominator.
	 */
	private transient long effectiveItemsInScope;
	private transient String stageName;
	private transient AtomicLong itemsProcessed;
	private transient Set<Item> processedItems;
	private transient Set<Item> scopeItems;
	/**
	 * Only filled when tagAnalyzedItems and untagUnanalyzedItems are both set; tagItems reads it
	 * only under that same condition.
	 */
	private transient Set<Item> scopeTaggedItems;
	private transient BulkAnnotater bulkAnnotater;
	private transient Set<Item> failedItems;
	/**
	 * Built from a random UUID in startTriggered, so each run gets its own tag under
	 * Automate|System|Run|GenAI.
	 */
	private transient String tempTag;
	private transient String model;
	private transient String printableService;

	private transient GenAiHelper genAiHelper;
	private transient GenAiService genAiService;

	private transient Chain chain;

	@Override
	public void startTriggered() throws Exception {
		// Replaces the scope with its parameter-evaluated form, so the search and the scope query
		// log see the resolved query.
		scope = executionContext.evalParameters(scope, this);
		tempTag = "Automate|System|Run|GenAI|"+UUID.randomUUID();

		itemsProcessed = new AtomicLong(0);

		genAiHelper = new GenAiHelper(executionContext, this, thirdPartyServices);
		genAiService = genAiHelper.getGenAiService();
		model = genAiService.getModel();
		printableService = genAiHelper.getPrintableServiceName();

		failedItems = ConcurrentHashMap.newKeySet();

		// Parsed on the calling thread, so any exception thrown while parsing propagates out of
		// startTriggered before the background thread starts.
		chain = Chain.getSerializer().fromJson(chainJson, Chain.class);

		startTriggerThread = new Thread(()-> {
			// Any Throwable escaping this body is caught at the end, stored in exception, and sets
			// the state to ERROR.
			try{
				// Get the set of items which are within the data scope we specified
				stageName = iu.getString("Operation.Stage.SearchingForItems");
				addExecutionLog(iu.getString("Operation.Stage.SearchingForItems"));
				addExecutionLog(iu.getFormattedString("Operation.Log.ScopeQuery", scope));
				scopeItems = executionContext.nuixCase.searchUnsorted(scope);

				if (tagAnalyzedItems && untagUnanalyzedItems) {
					// Escapes double quotes so that the tag name stays inside one quoted term,
					// e.g. a"b becomes tag:"a\"b".
					String scopeQuery = NuixUtils.addAndQuery(scope, "tag:\"" + analyzedItemsTagName.replace("\"", "\\\"") + "\"");
					// Finds in-scope items that already carry the analyzed tag from earlier runs,
					// so tagItems can remove the tag from those not processed now.
					scopeTaggedItems = executionContext.nuixCase.searchUnsorted(scopeQuery);
				}

				processedItems = ConcurrentHashMap.newKeySet();

				itemsInScope = scopeItems.size();
				effectiveItemsInScope = itemsInScope;

				addExecutionLog(iu.getNumeralString("Operation.Log.ScopeCount", scopeItems.size()));

				stageName = iu.getString("Operation.Stage.AnalyzingItems");

				if(sampleEnabled){
					addExecutionLog(iu.getNumeralString("Operation.Log.SampleSize", sampleSize));
				}

				bulkAnnotater = executionContext.nuixUtilities.getBulkAnnotater();

				// Keeps the first sampleSize items in the set's iteration order, e.g. 1000 found
				// with sampleSize 50 leaves 50 items and sets effectiveItemsInScope to 50, while
				// itemsInScope stays 1000.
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

				// Marks this run's items with the temporary tag so tagItems can later pick out
				// previously failed items that belong to this scope. A tagging IOException is only
				// logged and the run continues.
				if (tagFailedItems && untagSuccessfulItems && scopeItems.size() > 0) {
					LOGGER.info("Tagging " + scopeItems.size() + " items with tag " + tempTag);
					try {
						executionContext.nuixUtilities.getBulkAnnotater().addTag(tempTag, scopeItems);
					} catch (IOException e) {
						LOGGER.info("Cannot tag items", e);
					}
				}

				// One permit per concurrent worker, with the count taken from the service; each
				// worker gives its permit back in its finally block.
				Semaphore activeThreadsSemaphore = new Semaphore(genAiService.getMultiThreading());
				// Keyed by a running sequence number; used to wait for workers to finish and to
				// interrupt those still running after a stop.
				Map<Long, Thread> activeThreads = new ConcurrentHashMap<>();
				AtomicLong threadsCount = new AtomicLong();

				scan:
				for (Item item : scopeItems) {
					if (stopRequested) {
						break;
					}
					Long threadId = threadsCount.getAndIncrement();
					// On success the item is recorded as processed and its error field is cleared.
					// On any Throwable the error message is stored, the output and trace fields
					// are cleared, and the item goes to failedItems. In both cases the model and
					// service are written and the counter goes up.
					Thread itemThread = new Thread(()->{
						try{
							if (stopRequested) {
								return;
							}
							try {
								handleItem(item);
								processedItems.add(item);
								GenAiHelper.clearItemGenAiMetadata(item, "System|Error");
							} catch (Throwable itemError) {
								genAiHelper.setItemGenAiMetadata(item, "System|Error", ExceptionUtils.getExceptionPrintableMessage(itemError));
								GenAiHelper.clearItemGenAiMetadata(item, metadataFieldName);
								GenAiHelper.clearItemGenAiMetadata(item, "System|Trace|" + metadataFieldName);
								// failedItems is a concurrent set filled from several worker
								// threads.
								failedItems.add(item);
								LOGGER.error("Cannot handle item " + item.getGuid() , itemError);
							}
							genAiHelper.setItemGenAiMetadata(item, "System|Model", model);
							genAiHelper.setItemGenAiMetadata(item, "System|Service", printableService);
							// Counts failures as well as successes, so the counter can reach
							// effectiveItemsInScope.
							itemsProcessed.incrementAndGet();
						} finally {
							// Runs even when the metadata writes throw, so the permit and the map
							// entry are never left behind.
							activeThreadsSemaphore.release();
							activeThreads.remove(threadId);
						}
					});
					itemThread.setName("GenAI document handling");

					// Polls for a permit every second so that a stop request is noticed while
					// waiting. On stop, continue scan moves to the next item, and the check at the
					// top of that iteration breaks out of the loop.
					while (true){
						// Don't continue if we've requested stop
						if(stopRequested){ continue scan; }
						// Handle our thread wise semaphore
						if(activeThreadsSemaphore.tryAcquire(1000, TimeUnit.MILLISECONDS)){
							break;
						}
					}

					// Registered before start so the worker's remove in finally cannot run before
					// the put; otherwise a stale entry would keep the wait loop below spinning.
					activeThreads.put(threadId, itemThread);
					itemThread.start();
				}

				// Polls every 100 ms until all workers are gone; an interrupt of this thread is
				// treated as a stop request.
				while (!activeThreads.isEmpty() && !stopRequested) {
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						stopRequested = true;
					}
				}

				// Counts, tags and the metadata profile are applied even after a stop, covering
				// whatever items were handled.
				printCounts();
				tagItems();

				createMetadataProfile();

				if (stopRequested) {
					// Interrupts the workers still registered, removes the temporary tag through
					// cleanUp, and marks the operation stopped.
					for (Thread activeThread : activeThreads.values()) {
						activeThread.interrupt();
					}
					cleanUp();
					trackStopped();
				} else {
					trackFinished();
				}
			}catch(Throwable e){
				LOGGER.error("Operation unchecked exception", e);
				exception = e;
				executionState = ExecutionState.ERROR;
			}
		});
		
		startTriggerThread.setName("Automate - Operation " + getOperationName());
		startTriggerThread.start();
	}

	/**
	 * Applies tags in a fixed order: it removes the stale analyzed tag first and adds it again for
	 * processed items afterwards. It tags the failures before the untag query runs.
	 */
	private void tagItems() throws IOException {
		if (tagAnalyzedItems && untagUnanalyzedItems) {
			stageName = iu.getString("TagItemsOperation.Stage.TaggingItems");
			// Previously tagged items that did not succeed in this run lose the tag, e.g. 10
			// tagged with 7 of them processed leaves 3 to untag.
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

		if (tagFailedItems && failedItems.size() > 0) {
			LOGGER.info("Tagging " + failedItems.size() + " items with tag " + failedItemTagName);
			BulkAnnotater bulkAnnotater = executionContext.nuixUtilities.getBulkAnnotater();
			bulkAnnotater.addTag(failedItemTagName, failedItems);
			addExecutionLog(iu.getNumeralFormattedString("Operation.Log.TaggedItems", failedItems.size(), failedItemTagName));
		}

		if (tagFailedItems && untagSuccessfulItems) {
			// Matches items that carry both the failed tag and this run's temporary tag, which is
			// the previously failed items inside this run's scope.
			String query = NuixUtils.addAndQuery("tag:\"" + failedItemTagName.replace("\"", "\\\"") + "\"", "tag:\"" + tempTag + "\"");
			LOGGER.info("Searching: " + query);
			Set<Item> previouslyTaggedItems = executionContext.nuixCase.searchUnsorted(query);
			// Removes this run's failures from that set, e.g. 5 previously failed with 2 failing
			// again leaves 3 to untag.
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
		// The count includes failed items, which are also reported separately as a warning.
		addExecutionLog(iu.getNumeralString("Operation.Log.AnalyzeCount", itemsProcessed.get()));
		if (failedItems.size() > 0) {
			addWarning(iu.getNumeralString("GenAiOperation.Warning.FailedToAnalyzeItems", failedItems.size()));
		}
	}

	/**
	 * Wraps any Throwable from the chain or the metadata writes in ExecutionException. The output
	 * field is written only when the output is non-null, but the trace is always written.
	 */
	private void handleItem(Item item) throws ExecutionException {
		try{
			ChainOutput chainOutput = ChainExecutor.getInstance().execute(chain, item, this);

			if(chainOutput.getOutput() != null){
				genAiHelper.setItemGenAiMetadata(item, metadataFieldName, chainOutput.getOutput());
			}
			genAiHelper.setItemGenAiMetadata(item, "System|Trace|"+metadataFieldName, SerializationUtils.gsonWithoutNulls.toJson(chainOutput.getTrimedTrace()));
		} catch(Throwable e){
			LOGGER.error("Unexpected exception while executing chain", e);
			throw new ExecutionException("Unexpected exception while executing chain", e);
		}
	}

	@Override
	protected double getPercentageComplete(){
		// An empty scope reports the floor value instead of dividing by zero.
		if(itemsInScope == 0) return 0.0001;
		// Progress is clamped to between 0.0001 and 0.9999, e.g. 25 of 50 items gives 0.5, and 50
		// of 50 gives 0.9999.
		double result = itemsProcessed.get() / (double)effectiveItemsInScope;
        return Math.max(0.0001, Math.min(result,0.9999));
	}

	@Override
	public String getPrintablePercentageComplete() {
		String result = "";
		double percentageComplete = -1;
		percentageComplete = getNormalizedPercentageComplete();
		if(!Double.isNaN(percentageComplete)){
			result = String.format("%.2f%%",percentageComplete * 100);
		}
		
		if(itemsProcessed.get() > 0){
			if(result.length() > 0) result += " / ";
			result += iu.getNumeralString("General.Count.Items",itemsProcessed.get());
		}

		if(stageName != null && stageName.length() > 0){
			if(result.length() > 0) result += " / ";
			result += stageName + "...";
		}
		return result;
	}

	@Override
	public void stopTriggered(){
		// genAiHelper is null until startTriggered builds it, so a stop issued before that has no
		// effect here.
		if(genAiHelper != null){
			genAiHelper.stop();
		}
	}

	@Override
	public void cleanUp(){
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
		this.thirdPartyServices = thirdPartyServices;
	}

	public Map<String, ThirdPartyService> getThirdPartyServices() {
		return thirdPartyServices;
	}

	private void createMetadataProfile() throws IOException {
		// The metadata names come from the helper, given the user-defined field name, and the
		// profile is written under the case location.
		if(!createMetadataProfileEnabled){ return; }

		List<String> userdefinedNames = new ArrayList<>();
		userdefinedNames.add(metadataFieldName);
		List<String> metadataNames = genAiHelper.getAiMetadataNames(userdefinedNames);

		NuixUtils.createMetadataProfile(executionContext.nuixCase.getLocation().toString(), metadataProfileName, metadataNames);
	}

	@Override
	public String getUtilizationScopeQuery() {
		return "tag:\""+tempTag+"\"";
	}
}
