/*
 * Builds a sorted list of the distinct words found in the text of case items and writes it to a
 * file, all on a background thread while the UI polls progress. startTriggered evaluates the
 * options, and the worker thread then searches the scope, splits each item's text in parallel, and
 * keeps words within the length bounds. It optionally tags items whose text failed, then sorts the
 * words and writes one per line. The progress fields are shared between that thread and the two
 * progress methods: stage 0 counts items read and stage 1 counts words written.
 */
package com.ralravia.automate.workflow.core.execution.operations;

import com.ralravia.automate.utils.general.AdaptiveThreadPoolExecutorFactory;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.workflow.ExecutionState;
import com.ralravia.automate.utils.workflow.StaticParameter;
import com.ralravia.automate.workflow.core.utils.nuix.ItemsUtils;
import com.ralravia.automate.workflow.core.utils.nuix.NuixUtils;

import java.io.File;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

import nuix.BulkAnnotater;
import nuix.Item;

import org.openimaj.util.parallel.Parallel;
import org.openimaj.util.parallel.partition.FixedSizeChunkPartitioner;
import org.openimaj.util.parallel.partition.Partitioner;

public class WordListExportOperationImplementation extends WordListExportOperation {

	/**
	 * The logger is registered under the parent operation class.
	 */
	private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(WordListExportOperation.class);

	// Information about the task to provide to UI
	private transient long itemsInScope;
	/**
	 * The counter is atomic because parallel partitions increment it together; it is reset when
	 * the run starts and again when writing begins.
	 */
	private transient AtomicInteger itemsProcessed = new AtomicInteger();
	private transient AtomicInteger itemsWithErrors = new AtomicInteger();
	/**
	 * Progress is split into stageCount equal halves, and stageId says which half is running.
	 */
	private transient int stageId;
	private transient int stageCount;
	private transient String stageName;
	private transient String itemType;

	@Override
	public void startTriggered() throws Exception {
		// Evaluate parameters in options
		scope = executionContext.evalParameters(scope, this);
		exportLocation = executionContext.evalParameters(exportLocation, this);
		failedItemTagName = executionContext.evalParameters(failedItemTagName, this);
		itemsProcessed = new AtomicInteger(0);
		splitRegex = executionContext.evalParameters(splitRegex, this);
		// The regex is compiled on the calling thread before the worker starts, so an invalid
		// pattern throws from startTriggered itself.
		Pattern pattern = Pattern.compile(splitRegex);

		stageCount = 2;
		stageId = 0;

		startTriggerThread = new Thread(() -> {
			try {
				Set<Item> items = null;

				try {
					executionContext.closeAllTabs();
					itemType = iu.getString("WordListExportOperation.Property.ItemTypeItem");
					stageName = iu.getString("WordListExportOperation.Stage.SearchingForItems");
					// has-exclusion:0 is ANDed onto the user's scope so that excluded items are
					// never read.
					String scopeQuery = NuixUtils.addAndQuery(scope, "has-exclusion:0");
					LOGGER.info("Searching for " + scopeQuery);
					addExecutionLog(iu.getFormattedString("WordListExportOperation.Log.ScopeQuery", scope));
					items = executionContext.nuixCase.searchUnsorted(scopeQuery);
					// The item count is the first stage's progress denominator.
					itemsInScope = items.size();
					addExecutionLog(iu.getNumeralString("WordListExportOperation.Log.ScopeCount", itemsInScope));
					addExecutionLog(iu.getFormattedString("WordListExportOperation.Log.SplitRegex", splitRegex));
										
					addExecutionLog(iu.getNumeralString("WordListExportOperation.Log.MinWordLength", minLength));
					addExecutionLog(iu.getNumeralString("WordListExportOperation.Log.MaxWordLength", maxLength));

				} catch (IOException e) {
					LOGGER.error("Error searching scope items: " + scope, e);
					exception = e;
					executionState = ExecutionState.ERROR;
					return;
				}

				stageName = iu.getString("WordListExportOperation.Stage.ExtractingWordText");

				// The sets are concurrent because several partitions add to them at once;
				// identical words from different items collapse to one entry, with case kept as
				// written.
				Set<String> wordsSet = Collections.newSetFromMap(new ConcurrentHashMap<>());
				Set<Item> failedItems = Collections.newSetFromMap(new ConcurrentHashMap<>());

				Partitioner<Item> partitioner = new FixedSizeChunkPartitioner<>(items, ItemsUtils.getPartitionerChunkSize(1000, this));

				Parallel.forEachPartitioned(partitioner, partition -> {
						@SuppressWarnings("unchecked")
						Iterator<Item> iterator = partition;

						while (iterator.hasNext()) {
							Item item = iterator.next();
							try {
								// With regex \s+, minLength 2 and maxLength 3, the text "a bb cccc
								// dd" keeps "bb" and "dd". Empty pieces from leading separators
								// drop out whenever minLength is at least 1.
								String[] words = pattern.split(item.getTextObject());
								for (String word : words) {
									if (word.length() >= minLength && word.length() <= maxLength) {
										wordsSet.add(word);
									}
								}
							} catch (Exception ex) {
								failedItems.add(item);
							}

							itemsProcessed.incrementAndGet();
						}
				}, AdaptiveThreadPoolExecutorFactory.newAdaptiveThreadPoolExecutor());

				// The stop flag is only checked after every partition has finished, so a stop
				// request does not cut extraction short.
				if (stopRequested) {
					// User asked to stop before we finished extracting words 
					trackStopped();
					return;
				}

				if (failedItems.size() > 0) {
					addWarning(iu.getNumeralString("WordListExportOperation.Warning.FailedExtractingWords", failedItems.size()));
				}

				if (tagFailedItems && failedItems.size() > 0) {
					LOGGER.info("Tagging " + failedItems.size() + " items with tag " + failedItemTagName);
					BulkAnnotater bulkAnnotater = executionContext.nuixUtilities.getBulkAnnotater();
					bulkAnnotater.addTag(failedItemTagName, failedItems);
					addExecutionLog(iu.getNumeralFormattedString("WordListExportOperation.Log.FailedItemTag", failedItems.size(), iu.getString("WordListExportOperation.Log.FailedItemTagName")));
				}

				addExecutionLog(iu.getNumeralString("WordListExportOperation.Log.ExportCount", wordsSet.size()));
								
				// Moving to stage 1 and zeroing the counter restarts the per-stage progress at the
				// halfway mark.
				stageId++;
				stageName = iu.getString("WordListExportOperation.Stage.SortingWords");
				itemsProcessed.set(0);
				// TreeSet uses natural String order, which compares UTF-16 code units, so "Zoo"
				// sorts before "apple".
				TreeSet<String> sortedSet = new TreeSet<>(wordsSet);

				// From here on, the denominator is the number of distinct words.
				itemsInScope = wordsSet.size();
				stageName = iu.getString("WordListExportOperation.Stage.WritingToFile");
				itemType = iu.getString("WordListExportOperation.Property.ItemTypeWord");

				//Dump to file
				addExecutionLog(iu.getFormattedString("WordListExportOperation.Log.ExportLocation", exportLocation));
								
				File file = new File(exportLocation);
				if (!file.getParentFile().exists()) {
					file.getParentFile().mkdirs();
				}

				// Files.newOutputStream with no options truncates an existing file, so each run
				// replaces the previous list.
				Writer writer = new OutputStreamWriter(Files.newOutputStream(Paths.get(exportLocation)), StandardCharsets.UTF_8);
				for (String word : sortedSet) {
					writer.write(word);
					// Every line ends in CRLF, whatever the platform.
					writer.write("\r\n");
					itemsProcessed.incrementAndGet();
				}
				writer.close();

			} catch (Throwable ex) {
				LOGGER.error("Operation unchecked exception", ex);
				exception = ex;
				executionState = ExecutionState.ERROR;
				return;
			}

			// Only a successful run exposes the file path and its folder as built-in parameters
			// for later operations.
			executionContext.getExecutionBuiltInParameters().put(trackParameter(new StaticParameter("{last_word_list_export_file}", exportLocation)));
			executionContext.getExecutionBuiltInParameters().put(trackParameter(new StaticParameter("{last_export_folder}", new File(exportLocation).getParentFile().getAbsolutePath())));		
			
			trackFinished();
		});

		startTriggerThread.setName("Automate - Operation " + getOperationName());
		startTriggerThread.start();
	}

	@Override
	protected double getPercentageComplete() {
		// With stageId 1 and 500 of 2000 words written, the result is (0.25 + 1) / 2 = 0.625.
		double stageProgress = 0;
		if(itemsProcessed != null){
			// When the scope or word set is empty this is 0/0, which gives NaN, and the clamps
			// below keep NaN, since Math.min and Math.max return NaN for it.
			stageProgress = (double)itemsProcessed.get() / (double)itemsInScope;
		}
		double percentageComplete = (stageProgress + stageId) / (double)stageCount;

		// The value stays below 100% until the state is FINISHED, and above 0 once the run has
		// started, so the UI never shows done or idle too early.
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

		// A NaN percentage is left out of the text rather than printed.
		if (!Double.isNaN(percentageComplete)) {
			result = String.format("%.2f%%", percentageComplete * 100);
		}

		if (stageName != null && stageName.length() > 0) {
			if (result.length() > 0) {
				result += " / ";
			}
			result += stageName;
		}

		if (itemsProcessed != null && itemsProcessed.get() > 0) {
			if (result.length() > 0) {
				result += " / ";
			}
			// The saved item-type label picks between item and word wording for the counter.
			if (itemType.equals(iu.getString("WordListExportOperation.Property.ItemTypeItem"))) {
				result += iu.getNumeralFormattedString("WordListExportOperation.Progress.ItemsProcessed", itemsProcessed.get(), itemType);
			} else {
				result += iu.getNumeralFormattedString("WordListExportOperation.Progress.WordsProcessed", itemsProcessed.get(), itemType);
			}
		}
		return result;
	}
}
