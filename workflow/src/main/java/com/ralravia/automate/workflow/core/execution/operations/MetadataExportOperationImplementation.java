/*
 * Runs the metadata export. It resolves placeholders in the options and looks up the metadata
 * profile, then on a background thread searches the case for the scope and optionally orders the
 * hits. It writes a UTF-8 file with one header line and one row per item. A producer thread feeds
 * items into a shared queue, and one consumer thread per available processor turns them into rows.
 * With a sort order set, consumers put rows into a GUID-keyed map that this thread drains in
 * search order; otherwise consumers are handed the writer itself. Two atomic counters, generated
 * and exported, drive the progress figures, and a successful run publishes the file path and its
 * folder as built-in parameters.
 */
package com.ralravia.automate.workflow.core.execution.operations;

import com.ralravia.automate.utils.general.FormattingUtils;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.workflow.ExecutionState;
import com.ralravia.automate.utils.workflow.StaticParameter;
import com.ralravia.automate.workflow.core.execution.exceptions.WorkflowExecutionStopRequested;
import com.ralravia.automate.workflow.core.execution.options.sorting.SortOrder;
import com.ralravia.automate.workflow.core.utils.ItemExportCallback;
import com.ralravia.automate.workflow.core.utils.general.ItemSortablePathNameExpression;
import com.ralravia.automate.workflow.core.utils.nuix.MetadataItemUtils;
import com.ralravia.automate.workflow.core.utils.nuix.NuixUtils;

import java.io.File;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.atomic.AtomicInteger;

import nuix.Item;
import nuix.MetadataItem;
import nuix.MetadataProfile;

public class MetadataExportOperationImplementation extends MetadataExportOperation implements ItemExportCallback {
    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(MetadataExportOperationImplementation.class);

    /**
     * Stays zero until the search returns. The progress methods use that zero to tell the
     * searching phase from the exporting phase.
     */
    private transient long itemsInScope;
    /**
     * Rows produced by consumer threads. It is atomic because every consumer increments it
     * concurrently, and it is reset at each start.
     */
    private transient AtomicInteger itemsGeneratedMetadata = new AtomicInteger();
    /**
     * In ordered mode this is both the count of rows written and the index of the next item to
     * write. In unordered mode it is replaced by the very same object as the generated counter.
     */
    private transient AtomicInteger itemsExportedMetadata = new AtomicInteger();
    /**
     * Holds the producer followed by every consumer, in start order, so the state of all worker
     * threads can be followed from one list.
     */
    private transient List<Thread> runningThreads;
    /**
     * A TreeSet, so the names come out sorted in the warning; the same set is handed to every
     * consumer.
     */
    private transient Set<String> rubyFieldNames;

    @Override
    public void startTriggered() throws Exception {
        // Placeholders are resolved first so the log lines, the search and the file path all use
        // concrete values.
        scope = executionContext.evalParameters(scope, this);
        exportLocation = executionContext.evalParameters(exportLocation, this);
        // New counters on each start keep a rerun from carrying over the progress of an earlier
        // run.
        itemsGeneratedMetadata = new AtomicInteger(0);
        itemsExportedMetadata = new AtomicInteger(0);

        String metadataProfileParameterName = "{metadata_profile}";
        String evaluatedMetadataProfileParameter = executionContext.evalParameters(metadataProfileParameterName, this);
        //if the default parameter is still there, use the metadataProfile we had, otherwise set it to what it evaluated as.
        if (!metadataProfileParameterName.equals(evaluatedMetadataProfileParameter)) {
            metadataProfile = evaluatedMetadataProfileParameter;
            // The override may itself contain placeholders, so it is evaluated a second time after
            // it replaces the configured profile.
            metadataProfile = executionContext.evalParameters(metadataProfile, this);
            //if the default is not the same as the set, we know they are using a custom metadata profile.
            addExecutionLog(iu.getFormattedString("LegalExportOperation.Log.CustomMetadataProfile",
                    metadataProfileParameterName, metadataProfile));
        } else {
            //If not using a custom profile make sure we still evaluate any regular nesting of built-ins for our actual profile.
            metadataProfile = executionContext.evalParameters(metadataProfile, this);
            //log that we are using the specific metadata profile
            addExecutionLog(iu.getFormattedString("LegalExportOperation.Log.MetadataProfile", metadataProfile));
        }

        MetadataProfile mp = NuixUtils.getMetadataProfile(executionContext.nuixCase, executionContext.nuixUtilities, metadataProfile);
        // A missing profile fails the operation synchronously, before any thread starts, with the
        // exception and ERROR state left for the caller to read.
        if (mp == null) {
            exception = new Exception(iu.getFormattedString("MetadataExportOperation.Warning.CannotFindMetadataProfile",
                    metadataProfile));
            executionState = ExecutionState.ERROR;
            return;
        }

        // The rest of the work runs off the caller's thread, so startTriggered returns at once.
        // The outcome is reported only through executionState, exception and the track calls.
        startTriggerThread = new Thread(() -> {
            try {
                // Collecting rubyFieldNames
                rubyFieldNames = new TreeSet<>();
                for (MetadataItem metadataItem : mp.getMetadata()) {
                    // Scripted fields stay in the export. They are only collected so one warning
                    // can name them all.
                    if (MetadataItemUtils.isRubyScript(metadataItem)) {
                        rubyFieldNames.add(metadataItem.getName());
                        LOGGER.info("Field " + metadataItem.getName() + " is scripted Ruby field");
                    }
                }
                if (rubyFieldNames.size() > 0) {
                    addWarning(iu.getFormattedString("MetadataExportOperation.Warning.RubyFields",
                            String.join(", ", rubyFieldNames)));
                }

                //Search for item in scope
                List<Item> items = null;
                try {
                    executionContext.closeAllTabs();
                    Map<String, String> searchOptions = new HashMap<String, String>();
                    // The exclusion clause is ANDed onto whatever the scope holds, so excluded
                    // items never reach the export, although the logged scope shows the query
                    // without it.
                    String scopeQuery = NuixUtils.addAndQuery(scope, "has-exclusion:0");
                    LOGGER.info("Searching for " + scopeQuery);
                    addExecutionLog(iu.getFormattedString("MetadataExportOperation.Log.ScopeQuery", scope));
                    // Both date orders are handled by the search itself, sorting by date and
                    // breaking ties by top-level GUID. POSITION and NONE search without ordering,
                    // and POSITION is then sorted by path name.
                    if (sortOrder == SortOrder.TOP_LEVEL_ITEM_DATE) {
                        searchOptions.put("order", "top-level-item-date ASC,top-level-guid ASC");
                        items = executionContext.nuixCase.search(scopeQuery, searchOptions);
                    } else if (sortOrder == SortOrder.TOP_LEVEL_ITEMS_DESCENDING) {
                        searchOptions.put("order", "top-level-item-date DESC,top-level-guid ASC");
                        items = executionContext.nuixCase.search(scopeQuery, searchOptions);
                    } else {
                        items = executionContext.nuixCase.search(scopeQuery);
                    }
                    if (sortOrder == SortOrder.POSITION) {
                        LOGGER.info("Sorting items");
                        // From engine version 8.0.0 sorting goes through the item utility; older
                        // versions use the item sorter. Both receive the same path-name
                        // expression.
                        if (executionContext.versionGreaterOrEqualTo("8.0.0")) {
                            items = executionContext.nuixUtilities.getItemUtility().sortItems(
                                    items,
                                    new ItemSortablePathNameExpression()
                            );
                        } else {
                            items = executionContext.nuixUtilities.getItemSorter().sortItems(
                                    items,
                                    new ItemSortablePathNameExpression()
                            );
                        }
                    }
                    // Once this is non-zero, the progress text switches from the searching message
                    // to the exporting message.
                    itemsInScope = items.size();
                    addExecutionLog(iu.getNumeralString("MetadataExportOperation.Log.ScopeCount", itemsInScope));
                    addExecutionLog(iu.getFormattedString("MetadataExportOperation.Log.SortOrder", sortOrder.toString()));
                } catch (IOException exc) {
                    LOGGER.error("Error searching scope items: " + scope, exc);
                    exception = exc;
                    executionState = ExecutionState.ERROR;
                    return;
                }

                //Get all MetadataItems specified by provided Metadata Profile
                List<MetadataItem> metadata = mp.getMetadata();

                Map<String, String> itemsMetadataRepresentationDictionary = new ConcurrentHashMap<>();
                // Heap in use is total minus free memory; it is logged before and after writing
                // for diagnostics.
                long memoryUsed = Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory();
                LOGGER.info("Memory used before generating metadata: " + FormattingUtils.sizeToDisplaySize(memoryUsed));

                addExecutionLog(iu.getFormattedString("MetadataExportOperation.Log.ExportLocation", exportLocation));
                try {
                    File file = new File(exportLocation);
                    // Missing parent folders are created so that opening the output stream does
                    // not fail on a new export folder.
                    if (!file.getParentFile().exists()) {
                        file.getParentFile().mkdirs();
                    }

                    // This one writer is closed only after every consumer thread has been joined,
                    // in both modes, so no row can arrive after the close.
                    Writer writer = new OutputStreamWriter(Files.newOutputStream(Paths.get(exportLocation)), StandardCharsets.UTF_8);

                    // write BOM sequence for reading file as UTF-8
                    writer.write("\uFEFF");

                    // Write header line, columns/fields names line
                    StringBuilder header = new StringBuilder();
                    // Header columns follow the profile order and use localized field names. For
                    // example, a profile with three fields gives three header cells,
                    // Concordance-encoded for .dat and comma-joined otherwise.
                    if (exportLocation.toLowerCase().endsWith(".dat")) {
                        //save as Concordance Data File
                        String[] metadataItemNames = metadata.stream()
                                .map(MetadataItem::getLocalisedName)
                                .toArray(String[]::new);

                        String concordanceHeader = FormattingUtils.encodeConcordanceRow(metadataItemNames);
                        header.append(concordanceHeader);
                    } else { //save as Comma Separated Values
                        for (MetadataItem metadataItem : metadata) {
                            if (header.length() > 0) {
                                header.append(",");
                            }
                            header.append(FormattingUtils.encodeForCsv(metadataItem.getLocalisedName()));
                        }
                    }
                    // Both formats end each line, the header included, with CRLF.
                    header.append("\r\n");
                    writer.write(header.toString());

                    runningThreads = new ArrayList<>();
                    if (sortOrder != SortOrder.NONE) {
                        // Multithreaded metadata generator-writer implementation
                        // ensures that item order will be preserved
                        ConcurrentHashMap<String, String> itemsMetadataRepresentation = new ConcurrentHashMap<>();
                        // The deque has no capacity limit, so memory is bounded only by the
                        // producer's own pause on queue size.
                        BlockingDeque<Item> itemsQueue = new LinkedBlockingDeque<>();

                        // Starting Producer
                        MetadataExportProducer metadataExportProducer = new MetadataExportProducer(
                                items,
                                itemsQueue,
                                10000);
                        // The limit of 10000 makes the producer pause while more than that many
                        // items wait unclaimed in the queue.
                        Thread producerThread = new Thread(metadataExportProducer);
                        producerThread.setName("Automate - Operation " + getOperationName() + " Producer");
                        producerThread.start();
                        runningThreads.add(producerThread);

                        // Starting Consumers
                        int threadsNumber = Runtime.getRuntime().availableProcessors();
                        List<MetadataExportConsumerGenerator> consumers = new ArrayList<>();
                        List<Thread> consumerThreads = new ArrayList<>();
                        // One consumer per available processor. Each gets the shared queue, the
                        // row map, the profile fields, the .dat flag, the script field names and
                        // this object as the callback through which onItemProcessed reports each
                        // item.
                        for (int i = 0; i < threadsNumber; i++) {
                            MetadataExportConsumerGenerator metadataExportConsumer = new MetadataExportConsumerGenerator(
                                    itemsQueue,
                                    itemsMetadataRepresentation,
                                    metadata,
                                    itemsGeneratedMetadata,
                                    10000,
                                    exportLocation.toLowerCase().endsWith(".dat"),
                                    rubyFieldNames,
                                    this);
                            // consumers for possible cancellation of Workflow
                            consumers.add(metadataExportConsumer);
                            Thread thread = new Thread(metadataExportConsumer);
                            thread.setName("Automate - Operation " + getOperationName() + " Consumer");
                            consumerThreads.add(thread);
                            thread.start();
                            // put both producer and consumer to one list to allow tracking state of both
                            runningThreads.add(thread);
                        }

                        // write the generated representations in the original item order
                        List<Item> itemsList = items;

                        // A GUID that repeats in the results is warned about and skipped, not
                        // written twice. Rows are keyed by GUID, so two items with one GUID share
                        // a single slot in the map.
                        Set<String> seenGuids = new HashSet<>();

                        // The exported counter doubles as the position in the search results, so
                        // rows come out in that order whichever consumer finishes first. For
                        // example, with three items, a finished third row waits in the map until
                        // rows one and two are written.
                        writerLoop:
                        while (itemsExportedMetadata.get() < itemsList.size()) {
                            if (stopRequested) {
                                LOGGER.info("Exiting writer main loop");
                                break;
                            }

                            // wait for some item to be generated
                            String currentItemGuid = itemsList.get(itemsExportedMetadata.get()).getGuid();
                            boolean newItem = seenGuids.add(currentItemGuid);
                            if (!newItem) {
                                addWarning(iu.getFormattedString("MetadataExportOperation.Warning.DuplicateGuidDetected",
                                        currentItemGuid));
                                itemsExportedMetadata.incrementAndGet();
                                continue;
                            }

                            String itemRepresentation;
                            // The map is polled every 100 ms until this GUID's row appears;
                            // removing it frees the row as soon as it is taken.
                            do {
                                if (stopRequested) {
                                    LOGGER.info("Exiting writer sub loop");
                                    // On stop, the jump back to writerLoop reaches the outer stop
                                    // check, which breaks out with the counter still below the
                                    // total.
                                    continue writerLoop;
                                }
                                itemRepresentation = itemsMetadataRepresentation.remove(currentItemGuid);
                                if (itemRepresentation == null) {
                                    Thread.sleep(100);
                                }
                            } while (itemRepresentation == null);
                            writer.write(itemRepresentation);

                            itemsExportedMetadata.incrementAndGet();
                        }

                        // Ask consumers and producer to terminate execution and wait for their completion
                        if (stopRequested) {
                            // A stop is passed to the producer so its join can return. Without a
                            // stop, the producer ends by itself once every item is queued.
                            metadataExportProducer.stopTriggered();
                        } else {
                            LOGGER.info("Done exporting all items");
                        }
                        LOGGER.info("Waiting for producer to complete");
                        // The producer is joined before consumers hear that production is done, so
                        // no item can be queued after that signal.
                        producerThread.join();
                        LOGGER.info("Notifying consumers that no more items will be added");
                        for (MetadataExportConsumerGenerator consumer : consumers) {
                            // Every consumer gets the done signal; after a workflow stop, each is
                            // also told to stop.
                            consumer.setDoneProducing();
                            if (stopRequested) {
                                consumer.stopTriggered();
                            }
                        }
                        LOGGER.info("Waiting for consumers to complete");
                        for (Thread thread : consumerThreads) {
                            thread.join();
                        }
                        LOGGER.info("All consumers completed");
                    } else {
                        // Unordered mode aliases the exported counter to the generated counter, so
                        // both halves of the progress figure move together.
                        itemsExportedMetadata = itemsGeneratedMetadata;
                        // Consumers write metadata straight to the output, item order is not preserved
                        BlockingDeque<Item> itemsQueue = new LinkedBlockingDeque<>();

                        // Starting Producer
                        MetadataExportProducer metadataExportProducer = new MetadataExportProducer(
                                items,
                                itemsQueue,
                                10000);
                        Thread producerThread = new Thread(metadataExportProducer);
                        producerThread.setName("Automate - Operation " + getOperationName() + " Producer");
                        producerThread.start();
                        runningThreads.add(producerThread);

                        // Starting Consumers
                        int threadsNumber = Runtime.getRuntime().availableProcessors();
                        List<MetadataExportConsumerWriter> consumers = new ArrayList<>();
                        List<Thread> consumerThreads = new ArrayList<>();
                        for (int i = 0; i < threadsNumber; i++) {
                            MetadataExportConsumerWriter metadataExportConsumer = new MetadataExportConsumerWriter(
                                    itemsQueue,
                                    writer,
                                    metadata,
                                    itemsGeneratedMetadata,
                                    exportLocation.toLowerCase().endsWith(".dat"),
                                    rubyFieldNames,
                                    this);
                            // consumers for possible cancellation of Workflow
                            consumers.add(metadataExportConsumer);
                            Thread thread = new Thread(metadataExportConsumer);
                            thread.setName("Automate - Operation " + getOperationName() + " Consumer");
                            consumerThreads.add(thread);
                            thread.start();
                            // put both producer and consumer to one list to allow tracking state of both
                            runningThreads.add(thread);
                        }

                        LOGGER.info("Waiting for producer to complete");
                        // The join waits in one-second steps so a stop raised meanwhile still
                        // reaches the producer; the ordered branch gets the same effect from its
                        // writer loop.
                        while (producerThread.isAlive()) {
                            if (stopRequested) {
                                metadataExportProducer.stopTriggered();
                            }
                            producerThread.join(1000);
                        }
                        LOGGER.info("Notifying consumers that no more items will be added");
                        for (MetadataExportConsumerWriter consumer : consumers) {
                            consumer.setDoneProducing();
                            if (stopRequested) {
                                consumer.stopTriggered();
                            }
                        }
                        LOGGER.info("Waiting for consumers to complete");
                        for (Thread thread : consumerThreads) {
                            thread.join();
                        }
                        LOGGER.info("All consumers completed");
                    }

                    // Closing happens only after all consumer threads have been joined, so the
                    // file holds every row that was produced.
                    writer.close();

                    itemsMetadataRepresentationDictionary.clear();
                    memoryUsed = Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory();
                    LOGGER.info("Memory used after writing metadata: " + FormattingUtils.sizeToDisplaySize(memoryUsed));

                    // A stop leaves the partial file on disk and skips publishing the output
                    // parameters.
                    if (stopRequested) {
                        // terminated in any way
                        trackStopped();
                        return;
                    }
                } catch (WorkflowExecutionStopRequested exception) {
                    trackStopped();
                    return;
                }
            } catch (Throwable exc) {
                LOGGER.error("Operation unchecked exception", exc);
                exception = exc;
                executionState = ExecutionState.ERROR;
                return;
            }

            // Publishes the file under the name declared by the base class's @OperationParameter,
            // and its parent folder as an absolute path under last_export_folder.
            executionContext.getExecutionBuiltInParameters().put(
                    trackParameter(new StaticParameter("{last_metadata_export_file}", exportLocation))
            );

            executionContext.getExecutionBuiltInParameters().put(
                    trackParameter(new StaticParameter("{last_export_folder}", new File(exportLocation).getParentFile().getAbsolutePath()))
            );

            // finishing successful execution
            trackFinished();
        });
        // Named threads let the operation's workers be picked out in thread dumps and logs.
        startTriggerThread.setName("Automate - Operation " + getOperationName());
        startTriggerThread.start();
    }

    @Override
    protected double getPercentageComplete() {
        // The two counters are averaged over the items in scope and clamped into [0.0001, 0.9999].
        // For example, with 1000 items, 600 generated and 400 exported, (300 + 200) / 1000 gives
        // 0.5. An empty scope, or the search still running, gives 0.0001.
        if (itemsInScope == 0) {
            return 0.0001;
        } else {
            double result = 0;
            result += itemsGeneratedMetadata.get() * 0.5;
            result += itemsExportedMetadata.get() * 0.5;
            result /= itemsInScope;
            return Math.max(0.0001, Math.min(result, 0.9999));
        }
    }

    @Override
    public String getPrintablePercentageComplete() {
        String result = "";

        double percentageComplete = -1;
        percentageComplete = this.getNormalizedPercentageComplete();

        // A NaN percentage leaves the text empty, so only the status part is shown.
        if (!Double.isNaN(percentageComplete)) {
            result = String.format("%.2f%%", percentageComplete * 100.0);
        }

        if (result.length() > 0) {
            result += " / ";
        }

        // Zero items in scope means searching. Otherwise the processed figure is the mean of the
        // two counters with integer division; for example, 5 generated and 2 exported show 3.
        if (itemsInScope == 0) {
            result += iu.getString("MetadataExportOperation.Progress.SearchingForItems");
        } else if (itemsGeneratedMetadata != null) {
            result += iu.getString("MetadataExportOperation.Progress.ExportingMetadata");
            result += iu.getNumeralString("MetadataExportOperation.Progress.ItemsProcessed", (itemsGeneratedMetadata.get() + itemsExportedMetadata.get()) / 2);
        }

        return result;
    }

    @Override
    public void onItemProcessed(Item item, boolean failed) {
        // Called by consumer threads once per item. It adds to the per-type statistics and logs
        // the item's path names joined with slashes, so names a and b become a/b.
        trackItemProcessed(item.getType().getName(), failed);
        String translationKey = failed ? "OperationStats.Failed" : "OperationStats.Exported";
        addOperationRunningLog(iu.getFormattedString(translationKey, String.join("/", item.getPathNames())));
    }
}
