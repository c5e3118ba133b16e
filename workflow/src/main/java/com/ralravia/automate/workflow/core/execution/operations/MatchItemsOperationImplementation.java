/*
 * Runs the matching on a background thread. It reads the source file into a lookup map and
 * searches the case for the scope. Every item is then checked in parallel chunks against the map
 * by MD5, document number and GUID. The matched set is widened according to tagScope and
 * bulk-tagged under case write access. The worker threads share the lookup map, the matched-item
 * set, the header flag and the two atomic counters, and the progress methods read these while the
 * work is still running. Any failure in the thread is stored in exception and sets the state to
 * ERROR; it never reaches the caller of startTriggered.
 */
package com.ralravia.automate.workflow.core.execution.operations;

import com.ralravia.automate.utils.general.AdaptiveThreadPoolExecutorFactory;
import com.ralravia.automate.utils.general.FileUtils;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.workflow.ExecutionState;
import com.ralravia.automate.workflow.core.utils.nuix.ItemsUtils;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import nuix.BulkAnnotater;
import nuix.DocumentNumber;
import nuix.Item;
import nuix.ProductionSetItem;

import org.openimaj.util.parallel.Parallel;
import org.openimaj.util.parallel.partition.FixedSizeChunkPartitioner;
import org.openimaj.util.parallel.partition.Partitioner;

public class MatchItemsOperationImplementation extends MatchItemsOperation {

    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(MatchItemsOperation.class);

    /**
     * Size of the scope result, set once before the parallel loop; until then it is zero, which
     * getPercentageComplete treats as no progress.
     */
    private transient long countItemsToProcess;
    private transient AtomicLong countItemsProcessed;
    /**
     * Created anew on each start, so it is null until the worker thread has done its preparation;
     * getPrintablePercentageComplete relies on that null to leave out the matched count.
     */
    private transient AtomicLong countItemsMatched;

    @Override
    public void startTriggered() throws Exception {
        // startTriggered returns as soon as the thread is launched; progress and outcome are
        // reported only through the shared fields and the execution state.
        startTriggerThread = new Thread(() -> {
            try {
                // Parameters are resolved inside the thread, once per run, and the fields are
                // overwritten with the results, so the logging and tagging below see the resolved
                // values.
                scope = executionContext.evalParameters(scope, this);
                tag = executionContext.evalParameters(tag, this);
                sourceTextFile = executionContext.evalParameters(sourceTextFile, this);

                // Close all tabs.
                executionContext.closeAllTabs();

                // Prepare.
                countItemsProcessed = new AtomicLong(0);
                countItemsMatched = new AtomicLong(0);
                addExecutionLog(iu.getFormattedString("MatchItemsOperation.Log.MatchItemsBy", getMatchBy()));
                addExecutionLog(iu.getFormattedString("MatchItemsOperation.Log.SourceTextFile", sourceTextFile));

                // Load the file, get the header if needed.
                List<String> fileLines = FileUtils.readFileNonBlankLinesWithAutodetectEncoding(new File(sourceTextFile),
                        true, true);
                // With fileHasHeader set, the first non-blank line is split off; an empty file
                // makes get(0) throw, and the outer catch turns that into the ERROR state.
                String header;
                if (fileHasHeader) {
                    header = fileLines.get(0);
                    fileLines.remove(0);
                } else {
                    header = null;
                }

                // Generates maps with lines to match.
                AtomicBoolean headerMatched = new AtomicBoolean(false);
                // Each distinct line maps to false until some item hits it; a repeated line keeps
                // a single entry.
                Map<String, Boolean> keywords = fileLines.stream()
                        .collect(Collectors.toConcurrentMap(value -> value, value -> false, (a, b) -> a));

                // Get the records in the scope.
                addExecutionLog(iu.getFormattedString("MatchItemsOperation.Log.ScopeQuery", scope));
                Set<Item> items = executionContext.nuixCase.searchUnsorted(scope);
                // The scope size becomes the denominator of the progress ratio.
                countItemsToProcess = items.size();
                addExecutionLog(iu.getNumeralString("MatchItemsOperation.Log.ScopeCount", countItemsToProcess));

                // itemsToTag starts empty and is replaced in the switch below; both sets are
                // concurrent because many partitions add to matchedItems at once.
                Set<Item> itemsToTag = Collections.newSetFromMap(new ConcurrentHashMap<>());
                Set<Item> matchedItems = Collections.newSetFromMap(new ConcurrentHashMap<>());
                // Items are split into fixed-size chunks, and each chunk is iterated on a pooled
                // thread; ItemsUtils derives the chunk size from the value 1000 and this
                // operation.
                Partitioner<Item> partitioner = new FixedSizeChunkPartitioner<>(items,
                        ItemsUtils.getPartitionerChunkSize(1000, this));
                Parallel.forEachPartitioned(partitioner, iterator -> {
                    while (iterator.hasNext()) {
                        Item item = iterator.next();
                        boolean match = false;

                        // Checked for each item, so a stop ends the current chunk at its next
                        // item; every chunk that sees the stop calls trackStopped, and the code
                        // after the parallel call checks again.
                        if (stopRequested) {
                            trackStopped();
                            return;
                        }

                        try {

                            // Checking on MD5.
                            if (matchItemsByMD5) {
                                // The digest is lowercased before both the header comparison and
                                // the map lookup.
                                String md5 = item.getDigests().getMd5();
                                // Checking the header too.
                                if (header != null && md5 != null && header.equals(md5.toLowerCase())) {
                                    match = true;
                                    headerMatched.set(true);
                                    // Recording a header hit with true adds that value to the map
                                    // if it is not already there; because the value is true, it
                                    // never counts as an unmatched line.
                                    keywords.put(md5.toLowerCase(), true);
                                }
                                // Then the other lines.
                                if (md5 != null && keywords.containsKey(md5.toLowerCase())) {
                                    match = true;
                                    keywords.put(md5.toLowerCase(), true);
                                }
                            }

                            // Checking on Document number.
                            if (matchItemsByDocID) {
                                // An item can carry several production-set document numbers; blank
                                // ones are skipped, and the loop stops at the first number found
                                // among the lines.
                                for (ProductionSetItem productionSetItem : item.getProductionSetItems()) {
                                    DocumentNumber docNumber = productionSetItem.getDocumentNumber();
                                    if (docNumber != null) {
                                        String docId = docNumber.toString().trim().toLowerCase();
                                        // Checking the header.
                                        if (header != null && docId.length() > 0 && header.equals(docId)) {
                                            match = true;
                                            headerMatched.set(true);
                                            keywords.put(docId, true);
                                        }
                                        // Then the other lines.
                                        if (docId.length() > 0 && keywords.containsKey(docId)) {
                                            match = true;
                                            keywords.put(docId, true);
                                            // Only a hit among the lines ends the loop; a header
                                            // hit alone lets later document numbers of the same
                                            // item still be checked and marked.
                                            break;
                                        }
                                    }
                                }
                            }

                            // Checking on GUID.
                            if (matchItemsByGUID) {
                                // The GUID is tried as given and then with its hyphens removed,
                                // exact form first. For example, GUID "ab-12" hits a line "ab-12"
                                // directly or a line "ab12" through the second branch, and only
                                // the first form found is marked.
                                String guid = item.getGuid();
                                // Checking the header.
                                if (header != null) {
                                    if (header.equals(guid)) {
                                        match = true;
                                        headerMatched.set(true);
                                        keywords.put(guid, true);
                                    } else if (header.equals(guid.replace("-", ""))) {
                                        match = true;
                                        headerMatched.set(true);
                                        keywords.put(guid.replace("-", ""), true);
                                    }
                                }
                                // Then the other lines.
                                if (keywords.containsKey(guid)) {
                                    match = true;
                                    keywords.put(guid, true);
                                } else if (keywords.containsKey(guid.replace("-", ""))) {
                                    match = true;
                                    keywords.put(guid.replace("-", ""), true);
                                }
                            }

                            // Register the match.
                            if (match) {
                                // An item is counted once however many identifiers matched,
                                // because match is a single flag per item.
                                matchedItems.add(item);
                                countItemsMatched.incrementAndGet();
                            }

                            // Increment the number of processed items.
                            countItemsProcessed.incrementAndGet();

                        } catch (Throwable e) {
                            // A failing item is logged and skipped without being counted as
                            // processed, so the processed count then stays below the scope size.
                            LOGGER.error("Cannot process item " + item.getGuid(), e);
                        }

                    }
                }, AdaptiveThreadPoolExecutorFactory.newAdaptiveThreadPoolExecutor());

                // Stoping if a stop is requested.
                if (stopRequested) {
                    // Checked again after the parallel loop so that a stop skips the warnings, the
                    // family expansion and the tagging.
                    trackStopped();
                    return;
                }

                // Checking the warnings.
                if (headerMatched.get()) {
                    // A header hit raises a warning but still counts as a match, so that item is
                    // tagged.
                    addWarning(iu.getString("MatchItemsOperation.Warning.HeaderMatched"));
                }
                // Counts lines that no item hit. For example, a file with lines a, b, a, c where
                // only a matched holds three distinct entries, and two of them are unmatched.
                long nonMatchedKeywords = keywords.values().stream().filter(value -> !value).count();
                if (nonMatchedKeywords > 0) {
                    addWarning(iu.getNumeralString("MatchItemsOperation.Warning.KeywordsNotMatched", nonMatchedKeywords));
                }

                // Print progress.
                addExecutionLog(iu.getNumeralString("MatchItemsOperation.Log.MatchCount", countItemsMatched.get()));
                addExecutionLog(iu.getFormattedString("MatchItemsOperation.Log.TagScope", tagScope));
                addExecutionLog(iu.getFormattedString("MatchItemsOperation.Log.TagName", tag));

                // Expand the set of items to tag.
                switch (tagScope) {
                    // Selects what is tagged: either the matches themselves, or a set the item
                    // utility derives from them (families, descendants, matches plus descendants,
                    // or top-level items).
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
                        itemsToTag = executionContext.nuixUtilities.getItemUtility()
                                .findItemsAndDescendants(matchedItems);
                        break;
                    case TOP_LEVEL:
                        itemsToTag = executionContext.nuixUtilities.getItemUtility().findTopLevelItems(matchedItems);
                        break;
                    // Any other value leaves itemsToTag as the empty set created above, so nothing
                    // is tagged and the logged tag count is zero.
                    default:
                        break;
                }

                // Stoping if a stop is requested.
                if (stopRequested) {
                    trackStopped();
                    return;
                }

                // Tag records.
                if (itemsToTag.size() > 0) {
                    // The lambda below needs an effectively final variable, and itemsToTag is
                    // reassigned in the switch.
                    Set<Item> finalItemsToTag = itemsToTag;
                    // The tag is applied in one bulk call while the case is held for writing; an
                    // IOException is rethrown unchecked so it can leave the lambda and reach the
                    // outer catch.
                    executionContext.nuixCase.withWriteAccess(() -> {
                        LOGGER.info("Tagging " + finalItemsToTag.size() + " items with " + tag);
                        BulkAnnotater bulkAnnotater = executionContext.nuixUtilities.getBulkAnnotater();
                        try {
                            bulkAnnotater.addTag(tag, finalItemsToTag);
                        } catch (IOException e) {
                            LOGGER.error("Failed to tag items", e);
                            throw new UncheckedIOException(e);
                        }
                    });
                }

                // Continue logging.
                addExecutionLog(iu.getNumeralString("MatchItemsOperation.Log.TagCount", itemsToTag.size()));
                // Reached only when no stop was seen at the three checkpoints and tagging did not
                // throw.
                trackFinished();
            } catch (Throwable e) {
                // Catching Throwable keeps any error inside the thread; the stored exception and
                // the ERROR state are how the failure is reported.
                LOGGER.error("Operation unchecked exception", e);
                exception = e;
                executionState = ExecutionState.ERROR;
            }
        });
        // The thread name carries the operation's display name, which makes it identifiable in
        // logs and thread dumps.
        startTriggerThread.setName("Automate - Operation " + getOperationName());
        startTriggerThread.start();
    }

    @Override
    protected double getPercentageComplete() {
        // The ratio of processed items to scope items, clamped by state. For example, 250 of 1000
        // gives 0.25. A running operation with 0 processed is raised to 0.0001, and only FINISHED
        // can report the full 1.0.
        double percentageComplete = 0;

        // Calculate progress as percentage based on number of items processed
        if (countItemsToProcess > 0) {
            percentageComplete = ((double) countItemsProcessed.get() / (double) countItemsToProcess);
        }

        if (executionState != ExecutionState.FINISHED) {
            // If operation is NOT finished, then percentage is AT MOST .9999d
            percentageComplete = Math.min(percentageComplete, .9999d);
        }
        if (executionState != ExecutionState.NOT_STARTED) {
            // If operation has started, then percentage is AT LEAST .0001d
            percentageComplete = Math.max(percentageComplete, .0001d);
        }

        return percentageComplete;
    }

    /**
     * Appends the number of matched items to the percentage complete.
     */
    @Override
    public String getPrintablePercentageComplete() {
        // What we will ultimately return as a string
        String result = "";

        // A NaN value leaves the percentage text empty; otherwise it is printed with two decimals,
        // so 0.2534 becomes "25.34%".
        double percentageComplete = this.getNormalizedPercentageComplete();

        // Convert to String, NaN is just blank string
        if (!Double.isNaN(percentageComplete)) {
            result = String.format("%.2f%%", percentageComplete * 100d);
        }

        // Once processing has started, append the number of matched items
        if (countItemsMatched != null) {
            // The matched count is appended once the worker thread has created the counter, even
            // if no item has matched yet.
            result += iu.getNumeralString("MatchItemsOperation.Progress.MatchedItems", countItemsMatched.get());
        }

        return result;
    }

    /**
     * Joins the enabled methods in MD5, GUID, DocID order, separated by semicolons. For example,
     * MD5 and DocID on gives "MD5;DocID", and none on gives an empty string.
     */
    private String getMatchBy() {
        List<String> matchBy = new ArrayList<>();
        if (matchItemsByMD5) {
            matchBy.add("MD5");
        }
        if (matchItemsByGUID) {
            matchBy.add("GUID");
        }
        if (matchItemsByDocID) {
            matchBy.add("DocID");
        }
        return String.join(";", matchBy);
    }

}
