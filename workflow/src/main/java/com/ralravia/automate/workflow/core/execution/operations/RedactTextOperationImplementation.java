/*
 * Reads a redaction definition file into two index-aligned lists of names and regex patterns. A
 * background thread then searches the case for items in scope and, under write access, rewrites
 * each item's text by replacing every match of each pattern with its name. Items are split into
 * fixed-size chunks and processed in parallel. Atomic counters and concurrent sets are shared by
 * the workers, and the progress methods read them. If the write-access block ends without
 * aborting, redacted items and failed items are tagged and trackFinished is called; a stop request
 * goes through trackStopped, and any other error sets the ERROR state.
 */
package com.ralravia.automate.workflow.core.execution.operations;

import com.ralravia.automate.utils.general.AdaptiveThreadPoolExecutorFactory;
import com.ralravia.automate.utils.general.FileUtils;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.workflow.ExecutionState;
import com.ralravia.automate.workflow.core.execution.exceptions.WorkflowExecutionStopRequested;
import com.ralravia.automate.workflow.core.utils.nuix.ItemsUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Pattern;

import nuix.BulkAnnotater;
import nuix.Case;
import nuix.Item;

import org.openimaj.util.parallel.Parallel;
import org.openimaj.util.parallel.partition.FixedSizeChunkPartitioner;
import org.openimaj.util.parallel.partition.Partitioner;

public class RedactTextOperationImplementation extends RedactTextOperation {
	
	private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(RedactTextOperation.class);
	/**
	 * Set on the worker thread from the search result size; it stays 0 before that, and
	 * getPercentageComplete then reports no item progress.
	 */
	private transient long countItemsToProcess;
	/**
	 * Incremented by parallel workers, hence atomic; counts every item visited, including failed
	 * ones.
	 */
	private transient AtomicLong countItemsProcessed;
	private transient AtomicLong countItemsTextReplaced;
	/**
	 * Names and patterns share indexes: a match of pattern i is replaced by name i.
	 */
	private transient List<String> redactionNames;
	private transient List<Pattern> redactionPatterns;
	/**
	 * Both sets are filled concurrently by workers, so they are built on ConcurrentHashMap in
	 * startTriggered.
	 */
	private transient Set<Item> failedItems;
	private transient Set<Item> redactedItems;
	@Override
	public void startTriggered() throws Exception {
		// Parameters are resolved here, before the worker thread starts, so the thread sees the
		// final values.
		scope = executionContext.evalParameters(scope, this);
		redactionDefinitionFile = executionContext.evalParameters(redactionDefinitionFile, this);
		redactedItemsTag = executionContext.evalParameters(redactedItemsTag, this);
		failedItemsTag = executionContext.evalParameters(failedItemsTag, this);
		
		executionContext.closeAllTabs();
		redactionNames = new ArrayList<String>();
		redactionPatterns = new ArrayList<Pattern>();

		countItemsProcessed = new AtomicLong(0);
		countItemsTextReplaced = new AtomicLong(0);
		
		LOGGER.info("Read metadata file");
		addExecutionLog(iu.getFormattedString("RedactTextOperation.Log.RedactionDefinitionFile", redactionDefinitionFile));
		// Each row is an array of column values. If the loader returns no rows, lines.get(0)
		// throws and the operation fails before any thread starts.
		List<Object[]> lines = FileUtils.loadVariableColumnDetectFormatFile(new File(redactionDefinitionFile));
		
		String[] header = (String[]) lines.get(0);
		Integer regexPosition = null;
		Integer namePosition = null;
		// Determine if a header is provided, if provided look for the required regex column indicator
		boolean headerPresent = true;
		// A one-column first row counts as a header only if it reads "regex" (any case); a first
		// row of "\d+" is instead treated as data, so every row is a pattern. A first row with two
		// or more columns is always taken as a header.
		if (header.length == 1 && !header[0].equalsIgnoreCase("regex")){
			headerPresent = false;
		}
		if (headerPresent){
			// If a column title repeats, the last matching column wins.
			for(int i=0; i<header.length; i++){
				if (header[i].equalsIgnoreCase("regex")){
					regexPosition = i;
				}
				if (header[i].equalsIgnoreCase("name")){
					namePosition = i;
				}
			}			
		}
		
		// A header must contain the regex column
		if (headerPresent && regexPosition == null) {
			throw new Exception(iu.getString("RedactTextOperation.Exception.FileMustContain"));
		}
		
		// If there isn't a header read in all values as regular expresions.
		// If there is a header detect the regex column
		if (!headerPresent){
			// Without a header only the first column is read, and names are numbered from 1; the
			// third row, for example, becomes "[Redaction 3]". These patterns are compiled
			// case-sensitive, unlike the header branch.
			int redactionId = 1;
			for(Object[] line: lines){				
					String regex = line[0].toString();
					redactionNames.add("[Redaction "+redactionId+"]");
					redactionPatterns.add(Pattern.compile(regex));
					redactionId++;
			}
		}
		else {
			int redactionId = 1;
			// The header row is skipped, and redactionId counts data rows from 1 for both default
			// names and error messages. An invalid regex makes Pattern.compile throw, which ends
			// startTriggered before the thread exists.
			for(Object[] line: lines.subList(1, lines.size())){
				if (line.length <= regexPosition) {
					throw new Exception(iu.getFormattedString("RedactTextOperation.Exception.LineTooFewColumns", redactionId));
				}
				String regex = line[regexPosition].toString();
				String redactionName; 
				
				// If there is a name column provided, use the value as the name, otherwise use a numbered default name.
				if (namePosition != null){
					if (line.length <= namePosition) {
						throw new Exception(iu.getFormattedString("RedactTextOperation.Exception.LineTooFewColumns", redactionId));
					}
					redactionName = line[namePosition].toString();
				}
				else {
					redactionName = "[Redaction "+redactionId+"]";
				}

				redactionNames.add(redactionName);
				redactionPatterns.add(Pattern.compile(regex, Pattern.CASE_INSENSITIVE));
				redactionId++;
			}
		}
		
		addExecutionLog(iu.getFormattedString("RedactTextOperation.Log.RedactionCount", redactionNames.size()));

		addExecutionLog(iu.getFormattedString("RedactTextOperation.Log.ScopeQuery", scope));
		
		failedItems = Collections.newSetFromMap(new ConcurrentHashMap<Item, Boolean>());
		redactedItems = Collections.newSetFromMap(new ConcurrentHashMap<Item, Boolean>());
		
		startTriggerThread = new Thread(()->{
			try{
				Case writableCase = executionContext.nuixCase;
				// A return inside the write-access lambda only leaves that lambda, so this flag
				// tells the outer code to skip tagging and trackFinished.
				AtomicBoolean aborted = new AtomicBoolean(false);
				executionContext.nuixCase.withWriteAccess(()->{			
					try{
						// Get items
						LOGGER.info("Searching for items");
						Set<Item> items = writableCase.searchUnsorted(scope);
						countItemsToProcess = items.size();
						addExecutionLog(iu.getNumeralString("RedactTextOperation.Log.ScopeCount", countItemsToProcess));
						
						// Checked once after the search so that a stop request avoids starting any
						// parallel work.
						if(stopRequested){
							trackStopped();
							aborted.set(true);
							return;
						}
						
						LOGGER.info("Redacting text");
						// Each chunk's iterator is handed to one task on the adaptive pool; the
						// chunk size comes from ItemsUtils with 1000 passed in.
						Partitioner<Item> partitioner = new FixedSizeChunkPartitioner<Item>(items, ItemsUtils.getPartitionerChunkSize(1000, this));
						Parallel.forEachPartitioned(partitioner, iterator->{
							// The thrown stop exception leaves Parallel.forEachPartitioned and
							// reaches the catch below, where stopRequested routes it to
							// trackStopped.
							if (stopRequested) { throw new WorkflowExecutionStopRequested(); }
							
							while (iterator.hasNext()){
								if (stopRequested) { throw new WorkflowExecutionStopRequested(); }
								Item item = iterator.next();
								String originalText;
								try{
									originalText = item.getTextObject().toString();
									String result = originalText;

									// Patterns run in file order, each on the previous output, so
									// a later pattern can match an earlier replacement's name.
									// Because replaceAll takes the name as a replacement string,
									// "$" and "\" in a name are treated as group references and
									// escapes.
									for (int i = 0 ; i < redactionNames.size() ; i++) {
										result = redactionPatterns.get(i).matcher(result).replaceAll(redactionNames.get(i));
									}

									// Only items whose text actually changed are modified, counted
									// as redacted and tagged.
									if (!originalText.equals(result)) {
										item.modify(new RedactTextItemModifierCallback(item, result, failedItems));
										countItemsTextReplaced.incrementAndGet();
										redactedItems.add(item);
									}
								}
								catch(Exception e){
									LOGGER.error("Cannot process item " + item.getGuid(), e);
									failedItems.add(item);
								}
								countItemsProcessed.incrementAndGet();
							}
						},AdaptiveThreadPoolExecutorFactory.newAdaptiveThreadPoolExecutor());
					}
					catch(Throwable t){
						aborted.set(true);
						if(stopRequested){
							trackStopped();
							return;
						}
						LOGGER.error("Operation unchecked exception",t);
						exception = t;
						executionState = ExecutionState.ERROR;
						// This return only leaves the write-access block; the outer code checks
						// the aborted flag and skips tagging and trackFinished.
						return;
					}
				});				
				if (aborted.get()) {
					return;
				}
				addExecutionLog(iu.getNumeralString("RedactTextOperation.Log.RedactedCount", countItemsTextReplaced.get()));
				
				BulkAnnotater bulkAnnotator = executionContext.nuixUtilities.getBulkAnnotater();
				
				// A blank tag disables tagging of redacted items.
				if (redactedItemsTag.trim().length() > 0) {
					bulkAnnotator.addTag(redactedItemsTag, redactedItems);
					addExecutionLog(iu.getNumeralFormattedString("RedactTextOperation.Log.Tagged", redactedItems.size(), redactedItemsTag));
				}
				
				// The warning is raised even when no failed-items tag is set.
				if (failedItems.size() > 0) {
					addWarning(iu.getNumeralString("RedactTextOperation.Warning.FailedProcessing", failedItems.size()));
					if (failedItemsTag.trim().length() > 0) {				
						bulkAnnotator.addTag(failedItemsTag, failedItems);
						addExecutionLog(iu.getNumeralFormattedString("RedactTextOperation.Log.Tagged", failedItems.size(), failedItemsTag));
					}
				}
			}
			catch(Throwable t){
				LOGGER.error("Operation unchecked exception", t);
				exception = t;
				executionState = ExecutionState.ERROR;
				return;
			}
			trackFinished();
		});
		startTriggerThread.setName("Automate - Operation " + getOperationName());
		startTriggerThread.start();
	}
	
	@Override
	protected double getPercentageComplete() {
		// Example: 500 of 1000 items gives 0.5; 1000 of 1000 while not yet FINISHED is capped at
		// 0.9999; once started with no items counted yet, the value is raised to 0.0001.
		double percentageComplete = 0.0;
		if(countItemsToProcess > 0){
			percentageComplete = (double)(countItemsProcessed.get()) / (double)(countItemsToProcess);
		}
		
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
		if(!Double.isNaN(percentageComplete)){
			result = String.format("%.2f%%", percentageComplete*100);
		}
		
		// The null checks cover calls made before startTriggered creates the counters.
		if(countItemsProcessed != null){
			result = result + iu.getNumeralString("RedactTextOperation.Progress.SearchedItems", countItemsProcessed.get());
		}
		if(countItemsTextReplaced != null){
			result = result + iu.getNumeralString("RedactTextOperation.Progress.RedactedItems", countItemsTextReplaced.get());
		}
		return result;
	}		
}
