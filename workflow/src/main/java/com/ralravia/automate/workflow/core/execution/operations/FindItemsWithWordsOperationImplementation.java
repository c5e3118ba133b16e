package com.ralravia.automate.workflow.core.execution.operations;

import com.ralravia.automate.utils.general.AdaptiveThreadPoolExecutorFactory;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.workflow.ExecutionState;
import com.ralravia.automate.workflow.core.utils.nuix.ItemsUtils;
import com.ralravia.automate.workflow.core.utils.nuix.NuixUtils;

import java.io.IOException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

import nuix.BulkAnnotater;
import nuix.Item;

import org.openimaj.util.parallel.Parallel;
import org.openimaj.util.parallel.partition.FixedSizeChunkPartitioner;
import org.openimaj.util.parallel.partition.Partitioner;

/**
 * Implementation of {@code FindItemsWithWordsOperation} workflow operation. This class handles the actual execution of the operation,
 * processing items from the current workflow scope and evaluating them based on word splitting and filtering criteria. Items that match
 * the defined word count criteria are tagged as responsive, while items with parsing errors can optionally be tagged for review.
 * 
 * <p>This implementation performs the following steps:
 * <ol>
 *   <li>Searches for all items within the workflow scope</li>
 *   <li>Processes items in parallel to extract text and split words based on the configured regex pattern</li>
 *   <li>Filters words by length and counts them according to configuration (unique vs. total)</li>
 *   <li>Identifies items with counts within the min/max threshold</li>
 *   <li>Optionally tags items that failed during word extraction</li>
 *   <li>Tags all responsive items with the configured responsive tag</li>
 * </ol>
 * 
 * <p>Progress tracking is maintained throughout execution with percentage completion updates based on processed items.
 * 
 * @see FindItemsWithWordsOperation
 */
public class FindItemsWithWordsOperationImplementation extends FindItemsWithWordsOperation{
	private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(FindItemsWithWordsOperation.class);

	/** Total number of items within the scoped query */
	private transient long itemsInScope;
	
	/** Number of items processed so far during parallel execution */
	private transient AtomicInteger itemsProcessed = new AtomicInteger();
	
	/** Number of items that encountered errors during processing */
	private transient AtomicInteger itemsWithErrors = new AtomicInteger();

	// Used internally for tracking progress
	private transient int stageId, stageCount;
	private transient String stageName;
	private transient String itemType;

	/**
	 * Starts the operation execution in a background thread. This method evaluates parameters,
	 * searches for items in scope, processes them in parallel to extract and filter words,
	 * and tags responsive items based on word count criteria.
	 */
	@Override
	public void startTriggered() throws Exception {
		scope = executionContext.evalParameters(scope,this);
		itemsProcessed = new AtomicInteger(0);
		splitRegex = executionContext.evalParameters(splitRegex,this);
		responsiveTagName = executionContext.evalParameters(responsiveTagName,this);
		failedItemTagName = executionContext.evalParameters(failedItemTagName,this);
		
		Pattern pattern = Pattern.compile(splitRegex);
		
		stageCount = 2;
		stageId = 0;
		
		startTriggerThread = new Thread(()->{
			try {
				Set<Item> items = null;
				try {
					executionContext.closeAllTabs();
					itemType = iu.getString("FindItemsWithWordsOperation.ItemType.Item");
					stageName = iu.getString("FindItemsWithWordsOperation.Stage.SearchingForItems");
					String scopeQuery = NuixUtils.addAndQuery(scope,"has-exclusion:0");
					LOGGER.info("Searching for " + scopeQuery);
					addExecutionLog(iu.getFormattedString("FindItemsWithWordsOperation.Log.ScopeQuery",scope));
					items = executionContext.nuixCase.searchUnsorted(scopeQuery);
					itemsInScope = items.size();
					addExecutionLog(iu.getNumeralString("FindItemsWithWordsOperation.Log.ScopeCount",itemsInScope));
					addExecutionLog(iu.getFormattedString("FindItemsWithWordsOperation.Log.SplitRegex",splitRegex));
					addExecutionLog(iu.getNumeralString("FindItemsWithWordsOperation.Log.MinWordLength",minWordLength));
					addExecutionLog(iu.getNumeralString("FindItemsWithWordsOperation.Log.MaxWordLength",maxWordLength));
					addExecutionLog(iu.getNumeralString("FindItemsWithWordsOperation.Log.MinWordCount",minWordCount));
					addExecutionLog(iu.getNumeralString("FindItemsWithWordsOperation.Log.MaxWordCount",maxWordCount));
				} catch (IOException e) {
					LOGGER.error("Error searching scope items: " + scope,e);
					this.exception = e;
					executionState = ExecutionState.ERROR;
					return;
				}
				
				stageName = iu.getString("FindItemsWithWordsOperation.Stage.ExtractingWordsFromText");
				// Both sets are backed by a concurrent map because several partition workers add
				// to them at once; a plain HashSet could lose entries under concurrent writes.
				Set<Item> responsiveItems = Collections.newSetFromMap(new ConcurrentHashMap<>());
				Set<Item> failedItems = Collections.newSetFromMap(new ConcurrentHashMap<>());
				
				// Items are split into fixed-size chunks so each worker thread takes a block of
				// items; 1000 is the base chunk size passed to the sizing helper along with this
				// operation.
				Partitioner<Item> partitioner = new FixedSizeChunkPartitioner<Item>(items,ItemsUtils.getPartitionerChunkSize(1000, this));
				
				Parallel.forEachPartitioned(partitioner, (Iterator<Item> iterator) -> {
					while (iterator.hasNext()){
						Item item = iterator.next();
						try {
							// Splitting on the configured pattern leaves empty strings between
							// adjacent delimiters, but those are dropped by the length filter
							// whenever minWordLength is at least 1.
							String[] words = pattern.split(item.getTextObject());
							int wordCount = 0;
							Set<String> wordSet = new HashSet<String>();
							
							for(String word : words) {
								if(word.length() >= minWordLength && word.length() <= maxWordLength) {
									if(countUniqueWordsOnly) {
										wordSet.add(word);
									}
									else {
										wordCount += 1;
									}
								}
							}
							
							// If we are only counting unique words, now is the time to get the final count
							if(countUniqueWordsOnly) {
								// In unique mode the count is the number of distinct words of
								// allowed length, so "a b a" with min length 1 counts as 2 rather
								// than 3.
								wordCount = wordSet.size();
							}
							
							// Both bounds are inclusive; an item with no text words gets a count
							// of 0 and is responsive only when minWordCount is 0 or less.
							if(wordCount >= minWordCount && wordCount <= maxWordCount) {
								responsiveItems.add(item);
							}
						} catch (Exception e) {
							failedItems.add(item);
						}
						
						itemsProcessed.incrementAndGet();
					}
				}, AdaptiveThreadPoolExecutorFactory.newAdaptiveThreadPoolExecutor());

				// A stop request is checked only after every partition has finished, so no tags
				// are written for a stopped run.
				if (stopRequested){
					trackStopped();
					return;
				}
				
				if(failedItems.size() > 0) {
					addWarning(iu.getNumeralString("FindItemsWithWordsOperation.Warning.FailedExtractingWordsFrom", failedItems.size()));
				}
				
				// Tag failed items first, if requested
				stageId += 1;
				if(tagFailedItems && failedItems.size() > 0) {
					stageName = iu.getString("FindItemsWithWordsOperation.Stage.TaggingFailedItems");
					LOGGER.info("Tagging " + failedItems.size() + " items with tag " + failedItemTagName);
					BulkAnnotater bulkAnnotater = executionContext.nuixUtilities.getBulkAnnotater();
					bulkAnnotater.addTag(failedItemTagName,failedItems);
					addExecutionLog(iu.getNumeralFormattedString("FindItemsWithWordsOperation.Log.TaggedFailed",
							failedItems.size(),failedItemTagName));
				}
				
				// Tag our responsive items
				stageName = iu.getString("FindItemsWithWordsOperation.Stage.TaggingResponsiveItems");
				// Resetting the counter restarts the per-stage fraction for tagging; nothing
				// increments it afterwards, so progress stays at 50% until finished.
				itemsProcessed.set(0);
				executionContext.nuixUtilities.getBulkAnnotater().addTag(responsiveTagName, responsiveItems);
				addExecutionLog(iu.getNumeralFormattedString("FindItemsWithWordsOperation.Log.TaggedResponsive",
						responsiveItems.size(),responsiveTagName));
			} catch (Throwable e) {
				LOGGER.error("Operation unchecked exception",e);
				this.exception = e;
				executionState = ExecutionState.ERROR;
				return;
			}
			
			trackFinished();
		});
		
		startTriggerThread.setName("Automate - Operation " + getOperationName());
		startTriggerThread.start();
	}

	@Override
	protected double getPercentageComplete(){
		double stageProgress = 0.0;
		
		if (itemsProcessed != null){
			// With zero items in scope this divides by zero and yields NaN (or infinity), which
			// the printable form skips via its NaN check.
			stageProgress = ((double)(itemsProcessed.get()))/((double)(itemsInScope));
		}

		// Each stage contributes an equal share; e.g. stageId 1 with half the items processed
		// gives (0.5 + 1) / 2 = 75%.
		double percentageComplete = (stageProgress + stageId) / stageCount;

		if (executionState != ExecutionState.FINISHED){
			// If we are not finished yet, cap percent complete at 99.99%, never want to hit 100%
			// until we actually know we are finished
			percentageComplete = Math.min(percentageComplete,0.9999);
		}

		if (executionState != ExecutionState.NOT_STARTED){
			// Represent any activity/started state as .01% done at least
			percentageComplete = Math.max(percentageComplete,0.0001);
		}

		return percentageComplete;
	}

	@Override
	public String getPrintablePercentageComplete() {
		String result = "";

		double percentageComplete = getNormalizedPercentageComplete();
		if (!Double.isNaN(percentageComplete)){
			result = String.format("%.2f%%", percentageComplete*100.0);
		}

		if (stageName != null && stageName.length() > 0){
			if (result.length() > 0){
				result += " / ";
			}
			result += stageName;
		}

		// The item count is appended only while nonzero, so it disappears once the counter is
		// reset for the tagging stage.
		if (itemsProcessed != null && itemsProcessed.get() > 0){
			if (result.length() > 0){
				result += " / ";
			}
			result += iu.getNumeralString("FindItemsWithWordsOperation.Progress.ItemsProcessed",itemsProcessed.get());
		}

		return result;
	}
}
