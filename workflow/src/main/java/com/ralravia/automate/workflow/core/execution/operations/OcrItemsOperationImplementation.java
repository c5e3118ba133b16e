/*
 * Runs OCR over the case items matched by a query and writes the recognised text back into the
 * case, with all work on one background thread per run. startTriggered searches the scope without
 * excluded items, tags the hits with a temporary per-run tag, and groups them by MD5 so that each
 * content is OCRed once. Each group goes to a worker thread that calls handleOcrItem, and a fair
 * semaphore limits how many workers run at once. handleOcrItem OCRs the native file or a rendered
 * printed image, stores the text as metadata, replacement text or appended text, can import a
 * searchable PDF, and writes one CSV report row per item. After all workers finish, failures are
 * warned about and can be tagged, and cleanUp later removes the temporary tag, with subclasses
 * supplying the OCR engine, worker count, supported types, metadata writing and report header.
 */
package com.ralravia.automate.workflow.core.execution.operations;

import com.ralravia.automate.utils.exceptions.ParameterException;
import com.ralravia.automate.utils.general.ExceptionUtils;
import com.ralravia.automate.utils.general.FileUtils;
import com.ralravia.automate.utils.general.FormattingUtils;
import com.ralravia.automate.utils.general.MimeTypeUtils;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.models.internal.formbuilder.FieldComponentType;
import com.ralravia.automate.utils.models.internal.formbuilder.FormField;
import com.ralravia.automate.utils.models.internal.formbuilder.OnField;
import com.ralravia.automate.utils.utilization.MimeTypeVolume;
import com.ralravia.automate.utils.workflow.ExecutionState;
import com.ralravia.automate.workflow.core.execution.annotations.ExcludeFromPrintableOptions;
import com.ralravia.automate.workflow.core.execution.options.genai.ResultsLocation;
import com.ralravia.automate.workflow.core.execution.workflow.WorkflowExecution;
import com.ralravia.automate.workflow.core.utils.nuix.NuixUtils;
import com.ralravia.automate.workflow.core.utils.ocr.ComputeConsumption;
import com.ralravia.automate.workflow.core.utils.ocr.Consumption;
import com.ralravia.automate.workflow.core.utils.ocr.OcrResult;
import com.ralravia.automate.workflow.core.utils.ocr.OcrStatus;
import com.ralravia.automate.workflow.core.utils.ocr.OcrUtils;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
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

import nuix.Binary;
import nuix.BinaryData;
import nuix.BulkAnnotater;
import nuix.Item;
import nuix.ItemType;
import nuix.MutablePrintedImage;
import nuix.PrintedPage;
import nuix.SingleItemImporter;
import nuix.Text;

import org.apache.pdfbox.tools.imageio.ImageIOUtil;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * Builds on the utilization operation so processed volume and per-MIME-type pass/fail stats can be
 * tracked. The utilization scope is the temporary tag applied at start (see
 * getUtilizationScopeQuery).
 */
public abstract class OcrItemsOperationImplementation extends NuixQueryMimeTypeVolumesUtilizationOperation{
    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(NativeOcrItemsOperation.class);

    /**
     * Fallback text placed between an item's existing text and the OCR text in append mode. It is
     * used when the {native_ocr_separator} parameter does not resolve.
     */
    private static final String DEFAULT_SEPARATOR = "---";

    /**
     * Size of the scope search result and the denominator in getPercentageComplete. Progress only
     * divides by it when it is above zero.
     */
    private transient long itemsInScopeCount;
    /**
     * These counters are atomic because worker threads update them concurrently. All of them are
     * recreated at each start, so a re-run begins from zero.
     */
    private transient AtomicLong countItemsWithoutStoredBinary;
    private transient AtomicLong countItemsProcessed;
    private transient AtomicLong countPagesProcessed;
    private transient AtomicLong countItemsProcessedSuccessfully;
    /**
     * Items whose OCR, text update or PDF import failed. Workers add whole MD5 groups under a lock
     * on this set, and handleFailedItems reads it after every worker is done.
     */
    private transient Set<Item> failedItems;
    /**
     * Items that carry both the failed tag and this run's temporary tag but did not fail this
     * time, as computed in handleFailedItems.
     */
    private transient Set<Item> itemsToUntag;
    /**
     * Built from a fixed prefix plus a random UUID, so each run gets its own tag. It marks every
     * item in scope so cleanup and utilization queries can find them even if processing stops
     * midway.
     */
    private transient String tempTag;

    private transient String effectiveSeparator;
    /**
     * Maps an MD5, or the GUID when there is no MD5, to the items sharing it. Each value list is
     * handled by one worker, so duplicates are OCRed once.
     */
    private transient Map<String, List<Item>> digestItems;
    private transient Map<String, MimeTypeVolume> mimeTypeVolumes;
    /**
     * Stage label shown in progress text during the search and digest scan. It is set to null
     * before workers start, so progress then shows only counts.
     */
    private transient String stageName;

    // anchor utilities definitions

    protected transient OcrUtils ocrUtils;

    /**
     * Called once per run inside try-with-resources, so the returned instance is closed after the
     * worker wait loop ends. All workers of the run share it.
     */
    protected abstract OcrUtils initializeOcrUtils() throws IOException;

    /**
     * Number of permits for the fair semaphore, which caps how many OCR worker threads run at
     * once.
     */
    protected abstract int evalEffectiveWorkers();

    /**
     * Chooses the path in handleOcrItem: true OCRs the native binary, false first renders the
     * item's printed image to PNG pages.
     */
    protected abstract boolean getItemTypeSupported(ItemType itemType);

    /**
     * Called once per run after the OCR utilities are closed, and only when the run was not
     * stopped.
     */
    protected abstract void logConsumption();

    /**
     * Writes the CSV header, only when the report file did not exist before this run.
     */
    protected abstract void logHeader(BufferedWriter reportWriter);

    /**
     * Starting value of one group's running consumption total; consumption from the OCR results is
     * added into it.
     */
    protected abstract Consumption getNullConsumption();

    // The Lucene query specifying what we want to OCR
    @FormField(required=false)
    public String scope;

    /**
     * Only consulted when results go to the item text: true overwrites the text with the OCR
     * output, false appends the OCR output after the existing text and the separator.
     */
    @FormField(componentType = FieldComponentType.RADIO_BUTTON, allowedValues = {"false", "true"})
    public boolean replaceText;

    /**
     * Null or TEXT writes to the item text; any other value writes to a metadata field through
     * setTextMetadata.
     */
    public ResultsLocation resultsLocation;
    /**
     * Only used when results go to metadata. At start it is expanded for parameters and then
     * replaced by the value of getEffectiveMetadataFieldName.
     */
    public String metadataFieldName;

    /**
     * When set, the OCR engine is asked for a PDF as well. The resulting PDF is imported as the
     * print of every item in the MD5 group.
     */
    @FormField
    public boolean createSearchablePdf;

    /**
     * When set and some items failed, handleFailedItems adds failedItemTagName to those items.
     */
    @FormField
    @ExcludeFromPrintableOptions
    public boolean tagFailedItems;

    @FormField(enableOn=@OnField(name="tagFailedItems"))
    @ExcludeFromPrintableOptions
    public String failedItemTagName;

    /**
     * Only takes effect together with tagFailedItems. Items in this run's scope that carry the
     * failed tag but succeeded this time lose that tag.
     */
    @FormField(enableOn = @OnField(name="tagFailedItems"))
    @ExcludeFromPrintableOptions
    public boolean untagSuccessfulItems;

    // anchor runner and associated methods

    @Override
    public void startTriggered() throws Exception {

        // Make sure none of the systems that we may use have tabs open
        executionContext.closeAllTabs();

        // Reset any fields that need to be reset when operation re-runs

        countItemsProcessed = new AtomicLong(0);
        countItemsWithoutStoredBinary = new AtomicLong(0);
        countItemsProcessedSuccessfully = new AtomicLong(0);
        countPagesProcessed = new AtomicLong(0);
        mimeTypeVolumes = new HashMap<>();

        // A plain HashSet; workers synchronize on it whenever they add to it.
        failedItems = new HashSet<>();

        // Log some information
        scope = executionContext.evalParameters(scope, this);

        // ######### define a tag to temporary hold items in scope

        tempTag = "Automate|System|Run|OCR|" + UUID.randomUUID();

        addExecutionLog("Scope query: " + scope);

        // A null results location is treated like TEXT, the same way handleOcrItem treats it.
        if (resultsLocation == null
                || resultsLocation.equals(ResultsLocation.TEXT)) {
            addExecutionLog(iu.getFormattedString("OcrOperation.Log.TextModifications", replaceText ? "Overwrite" : "Append text"));
        } else {
            // The name is expanded for parameters first and then replaced by whatever the subclass
            // hook returns.
            metadataFieldName = executionContext.evalParameters(metadataFieldName, this);
            metadataFieldName = getEffectiveMetadataFieldName();
            addExecutionLog(iu.getFormattedString("OcrOperation.Log.MetadataField", metadataFieldName));
        }

        if (createSearchablePdf) {
            addExecutionLog(iu.getString("NativeOcrItemsOperation.Log.CreatePdfs"));
        }

        // A ParameterException is ignored, so an unresolvable parameter leaves the separator null
        // and the default applies.
        try {
            effectiveSeparator = executionContext.evalParametersIfSet("{native_ocr_separator}",this);
        } catch(ParameterException e) {

        }
        // Only a custom separator is logged. For example, an unset parameter silently yields three
        // dashes.
        if (effectiveSeparator == null) {
            effectiveSeparator = DEFAULT_SEPARATOR;
        } else {
            addExecutionLog(iu.getFormattedString("NativeOcrItemsOperation.Log.CustomSeparator",effectiveSeparator));
        }

        // All work runs on this thread, so startTriggered returns at once. Any Throwable that
        // escapes is logged, stored in exception, and moves the operation to ERROR.
        startTriggerThread = new Thread(()->{
            try {
                // #########  initialize report
                String
                        reportLocation =
                        executionContext.evalParameters("{case_folder}/Stores/Reports/ocr_summary_report_{date_time}.csv", this);

                // If the evaluated path already names a file, this run appends to it after a
                // separator line instead of writing a new header.
                Path
                        reportFile =
                        Paths.get(reportLocation);

                Path
                        reportFolder =
                        reportFile.getParent();

                // The reports folder under the case may not exist yet; createDirectories also
                // builds any missing parents.
                if (!Files.exists(reportFolder)) {
                    Files.createDirectories(reportFolder);
                }

                boolean
                        reportFileExists = Files.exists(reportFile);

                StandardOpenOption
                        openOption;

                // APPEND alone keeps the existing rows, and CREATE makes the file when it is
                // absent. Files.newOutputStream adds WRITE to either option.
                if (reportFileExists) {
                    openOption = StandardOpenOption.APPEND;
                } else {
                    openOption = StandardOpenOption.CREATE;

                }


                // ################ CSV format report #######################

                // anchor define report writer
                try (BufferedWriter
                             reportWriter =
                             new BufferedWriter(new OutputStreamWriter(Files.newOutputStream(reportFile, openOption),
                                     StandardCharsets.UTF_8))) {

                    addExecutionLog(iu.getFormattedString("NativeOcrItemsOperation.Log.ReportFile", reportFile));


                    if (!reportFileExists) {  // report does not exist, create it and populate header
                        logHeader(reportWriter);
                    } else {
                        // Marks where this run's rows begin in a report file shared with earlier
                        // runs.
                        reportWriter.append("---\n");  // first, add a separator
                    }


                    // define OcrUtils
                    try (OcrUtils ocrUtils = initializeOcrUtils()) {
                        // Workers are started under a fair semaphore with this many permits.
                        int
                                effectiveWorkers =
                                evalEffectiveWorkers();


                        // One importer is shared by all workers to attach generated searchable
                        // PDFs as item prints.
                        SingleItemImporter
                                pdfPrintImporter =
                                executionContext.nuixUtilities.getPdfPrintImporter();

                        // The lambda given to withWriteAccess cannot throw checked exceptions.
                        // Failures are therefore captured here and rethrown after the write-access
                        // block returns.
                        AtomicReference<Exception>
                                exception = new AtomicReference<>();

                        // The search, tagging, digest scan and all workers run while case write
                        // access is held. This block returns only after the wait loop below ends.
                        executionContext.nuixCase.withWriteAccess(() -> {
                            try {
                                // #########  Collect items to be OCRed into a list

                                String
                                        itemsToSearchQuery =
                                        NuixUtils.addAndQuery(scope,
                                                "has-exclusion:0");  // do not process excluded items

                                LOGGER.info("Searching for items in scope: " + itemsToSearchQuery);

                                // Stop is checked between stages. Each return leaves the write
                                // block, and the outer thread then sees stopRequested and ends
                                // without logConsumption or handleFailedItems.
                                if (stopRequested) {
                                    trackStopped();
                                    return;
                                }
                                stageName =
                                        iu.getString("NativeOcrItemsOperation.Stage.SearchingItems");
                                Set<Item>
                                        itemsInScope =
                                        executionContext.nuixCase.searchUnsorted(itemsToSearchQuery);
                                // Kept for progress: getPercentageComplete divides the processed
                                // item count by this value.
                                itemsInScopeCount = itemsInScope.size();

                                LOGGER.info("Got " + itemsInScopeCount + " items");
                                addExecutionLog(iu.getNumeralString("OcrOperation.Log.ScopeCount", itemsInScopeCount));

                                if (itemsInScopeCount > 0) {
                                    //  ###################  tag items to be processed,
                                    //  to help cleanup in case the cleanup phase doesn't run
                                    LOGGER.info("Tagging " + itemsInScopeCount + " items with tag " + tempTag);
                                    // The same tag drives getUtilizationScopeQuery, the search in
                                    // cleanUp, and the untag search in handleFailedItems.
                                    executionContext.nuixUtilities.getBulkAnnotater().addTag(tempTag, itemsInScope);
                                }

                                if (stopRequested) {
                                    trackStopped();
                                    return;
                                }

                                //  ###################  identify items with the same MD5
                                stageName = iu.getString("NativeOcrItemsOperation.Stage.ScanningDigest");
                                LOGGER.info("Mapping items to MD5");
                                digestItems = new HashMap<>();

                                // Example: three items with one MD5 form one list and are OCRed
                                // once. An item without an MD5 is keyed by its GUID and gets a
                                // list of its own.
                                for (Item item : itemsInScope) {
                                    String
                                            key =
                                            item.getDigests().getMd5();
                                    if (key == null) {
                                        key = item.getGuid();
                                    }
                                    List<Item>
                                            keyItems =
                                            digestItems.computeIfAbsent(key, s -> new ArrayList<>());
                                    keyItems.add(item);
                                }

                                if (stopRequested) {
                                    trackStopped();
                                    return;
                                }

                                // Clearing the stage makes the progress text switch to item and
                                // page counts.
                                stageName = null;

                                // #####################  Process items

                                //  setup threading
                                Map<Long, Thread>
                                        activeThreads;
                                activeThreads = new ConcurrentHashMap<>();  // map of active threads, used later to track completion

                                AtomicLong
                                        // counter of threads, implementing it as thread id
                                        threadsCount =
                                        new AtomicLong();

                                // semaphore to track the number of active threads and to constraint excessive ones waiting
                                Semaphore
                                        semaphore =
                                        new Semaphore(effectiveWorkers,
                                                true);

                                // anchor --- process each item in a thread ---

                                for (List<Item> items : digestItems.values()) {
                                    // Breaking here only stops new workers from starting; workers
                                    // already started are dealt with by the wait loop below.
                                    if (stopRequested) {
                                        break;
                                    }

                                    // instantiate every iteration in order to generate a new instance
                                    // associated with a different value as part of a different lambda expression closure,
                                    // otherwise, several threads take the same value
                                    Long
                                            threadId =
                                            threadsCount.getAndIncrement();

                                    // Define thread
                                    Thread
                                            thread =
                                            new Thread(() -> {
                                                // content to be executed by the thread
                                                try {
                                                    // Any exception is logged and swallowed so one group
                                                    // cannot stop the others. The finally block still
                                                    // counts the group, adds its volume, and frees its
                                                    // permit and map entry.
                                                    handleOcrItem(items,
                                                            ocrUtils,
                                                            pdfPrintImporter,
                                                            semaphore,
                                                            reportWriter);
                                                } catch (Exception e) {
                                                    LOGGER.error("Error handling item", e);
                                                } finally {
                                                    // Counts every item of the group, whether it
                                                    // succeeded or failed. Example: a group of 3 items
                                                    // with an audited size of 1000 adds 3 to processed
                                                    // items and 3000 to processed volume.
                                                    countItemsProcessed.addAndGet(items.size());
                                                    trackIncrementVolumeProcessed(
                                                            items.get(0).getAuditedSize() * items.size());
                                                    // Releasing here pairs with the acquire in the
                                                    // launch loop, so each finished worker lets one more
                                                    // start.
                                                    semaphore.release();
                                                    activeThreads.remove(threadId);
                                                }
                                            });
                                    // Registered before start so the worker's own removal in its
                                    // finally block always finds the entry. Otherwise a quick
                                    // worker could finish first and leave an entry that keeps the
                                    // wait loop spinning.
                                    activeThreads.put(threadId,
                                            thread);

                                    // block execution (thread creation) until a semaphore is available
                                    boolean acquired;
                                    // Polls every 100 ms until a permit is free. With
                                    // effectiveWorkers permits, at most that many workers run at
                                    // once.
                                    do {
                                        acquired = semaphore.tryAcquire(100, TimeUnit.MILLISECONDS);
                                    } while (!acquired);

                                    thread.setName("OCR document handling");
                                    thread.start();

                                }

                                // Polls every 100 ms until every worker has removed itself from
                                // the map. An interrupt of this thread is turned into a stop
                                // request.
                                while (activeThreads.size() > 0
                                        && !stopRequested) {
                                    try {
                                        Thread.sleep(100);
                                    } catch (InterruptedException e) {
                                        stopRequested = true;
                                    }
                                }

                                // On stop, the remaining workers are interrupted but not joined
                                // before the stop is tracked.
                                if (stopRequested) {
                                    for (Thread
                                            activeThread : activeThreads.values()) {
                                        activeThread.interrupt();
                                    }
                                    trackStopped();
                                    return;
                                }

                            } catch(Exception e) {
                                exception.set(e);
                            }
                        });

                        // Rethrowing here lets the outer catch log the failure and set the ERROR
                        // state, and it skips the summary logs and failed-item handling.
                        if (exception != null
                                && exception.get() != null) {
                            // rethrow exception
                            throw exception.get();
                        }

                        // Counted once per MD5 group whose first item lacks a stored binary. Such
                        // groups are still processed.
                        if (countItemsWithoutStoredBinary.get() > 0) {
                            addWarning(iu.getNumeralString("NativeOcrItemsOperation.Log.ItemsWithoutBinaryData",
                                    countItemsWithoutStoredBinary.get()));
                        }


                        // The page count is updated by the OCR engine, which receives
                        // countPagesProcessed directly.
                        if (countPagesProcessed.get() > 0) {
                            addExecutionLog(iu.getNumeralString("NativeOcrImagesOperation.Log.OcrPages",
                                    countPagesProcessed.get()));
                        }

                        if (countItemsProcessedSuccessfully.get() > 0) {
                            addExecutionLog(iu.getNumeralString("NativeOcrItemsOperation.Log.SuccessOcrItems",
                                    countItemsProcessedSuccessfully.get()));
                        }
                        // A stop requested after the write block ended normally still skips
                        // consumption logging and failed-item handling.
                        if (stopRequested) {
                            trackStopped();
                            return;
                        }
                    }

                    // Runs after the OCR utilities are closed, while the report writer is still
                    // open.
                    logConsumption();

                    // Relies on the temporary tag still being on the scoped items, which cleanUp
                    // removes.
                    handleFailedItems();

                    trackFinished();
                }
            } catch (Throwable e) {
                LOGGER.error("Operation unchecked exception", e);
                // Stored on the operation so the failure is visible outside this thread.
                exception = e;
                executionState = ExecutionState.ERROR;
            }
        });

        // The thread name carries the operation name so it can be told apart from other threads.
        startTriggerThread.setName("Automate - Operation " + getOperationName());
        startTriggerThread.start();
    }

    /**
     * Runs in a worker thread for one MD5 group: it OCRs only the first item, applies the outcome
     * to every item in the group, and writes one report row per item. Failures at any step set
     * itemFailed, which skips the later steps and puts the whole group into failedItems; most
     * errors are caught here and kept as message lines.
     */
    private void handleOcrItem(List<Item> items,
                               OcrUtils ocrUtils,
                               SingleItemImporter pdfPrintImporter,
                               Semaphore semaphore,
                               BufferedWriter reportWriter) {        //  ###################  get the 1st item from the list (all items have the same hash)
        Item item = items.get(0);
        // A missing stored binary is counted once per group and triggers a warning only on the
        // first detection across all workers. Processing of the group continues.
        if (!item.getBinary().isStored()) {
            long
                    incremented =
                    countItemsWithoutStoredBinary.incrementAndGet();

            if (incremented == 1) {
                addWarning(iu.getString("NativeOcrItemsOperation.Warn.DetectedItemsWithoutBinaryData"));
            }
        }

        long
                startEpoch =
                DateTime.now(DateTimeZone.UTC).getMillis();

        List<String>
                tasks =
                new ArrayList<>();

        // Tasks reported for duplicates leave out the OCR steps and list only the write-back
        // steps, because only the first item was OCRed.
        List<String>
                sameHashItemTasks =
                new ArrayList<>();

        // One timer per group member, in list order, summing the time spent writing text, metadata
        // and the PDF into that item. It later becomes the duplicate's consumption in the report.
        List<AtomicLong>
                itemsDuration =
                new ArrayList<>();

        // These lines are joined with newlines into the report's message column. Most are added
        // only when the OCR log level is not off.
        List<String>
                messageLines =
                new ArrayList<>();

        for (int i = 0; i < items.size(); i++) {
            itemsDuration.add(new AtomicLong(0));
        }

        boolean
                itemFailed =
                false;

        // Stays null when OCR never ran, which leaves the pages column empty in the report.
        Integer
                pagesOcred =
                null;

        String
                itemCasePath =
                String.join("/",
                        item.getPathNames());

        addOperationRunningLog(iu.getFormattedString("OperationStats.Processing", itemCasePath));

        Consumption
                totalConsumption =
                getNullConsumption();


        // The preferred extension sets the exported file name and the PDF task labels, and it is
        // also the source of the MIME type in trackStats.
        String
                fileExtension =
                item.getType().getPreferredExtension();

        try {
            // Temporary folder keyed by the GUID. The engine is given the base path without an
            // extension, and its outputs are then expected at that base plus .txt and .pdf.
            Path
                    itemTempPath =
                    ocrUtils.getTempFolder(item.getGuid(), item.getGuid());

            Path
                    destinationTextPath =
                    itemTempPath.resolve(item.getGuid());

            Path
                    destinationTextPathWithExtension =
                    itemTempPath.resolve(item.getGuid() + ".txt");

            Path
                    destinationPdfPathWithExtension =
                    itemTempPath.resolve(item.getGuid() + ".pdf");

            if (!Files.exists(itemTempPath)) {
                Files.createDirectories(itemTempPath);
            }
            if (getItemTypeSupported(item.getType())) {
                // ############### Natively supported item ###################
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("OCRing item " + item.getGuid() + " from native file");
                }
                Binary
                        itemBinary =
                        item.getBinary();

                Path
                        itemPath =
                        itemBinary.getStoredPath();

                // A stored path is OCRed where it is. Otherwise the binary is first copied into
                // the temporary folder as the GUID plus _original and the extension.
                if (itemPath != null) {
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug("Item " + item.getGuid() + " binary is stored to file");
                    }
                } else {
                    try {
                        tasks.add("Binary Export");
                        if (LOGGER.isDebugEnabled()) {
                            LOGGER.debug("Saving item " + item.getGuid() + " binary to file");
                        }
                        BinaryData
                                binaryData =
                                itemBinary.getBinaryData();

                        itemPath = itemTempPath.resolve(item.getGuid() + "_original." + fileExtension);
                        binaryData.copyTo(itemPath);
                        trackStats("export_binary",
                                itemCasePath,
                                fileExtension,
                                false);
                    } catch (Exception e) {
                        // An export failure skips OCR and all write-back, and the group is
                        // reported as FAILED.
                        itemFailed = true;

                        trackStats("export_binary", itemCasePath, fileExtension, true);

                        LOGGER.warn("Cannot export item " + item.getGuid() + " binary");

                        if (!ocrUtils.isLogLevelOff()) {
                            messageLines.add("Cannot export binary: " + ExceptionUtils.getExceptionPrintableMessage(e, true));
                        }
                    }
                }

                if (!itemFailed) {
                    // These labels feed only the report: PDFs are listed as rasterized and then
                    // OCRed, and other native types as OCRed images.
                    if (fileExtension.equals("pdf")) {
                        tasks.add("Rasterize PDF");
                        tasks.add("OCR Image");
                    } else {
                        tasks.add("OCR Image");
                    }
                    // anchor OCR a file
                    OcrResult
                            result =
                            ocrUtils.ocrFile(itemPath,
                                    destinationTextPath,
                                    createSearchablePdf,
                                    destinationTextPath,
                                    semaphore,
                                    this.countPagesProcessed,
                                    itemTempPath);

                    // The message is kept only when it is non-empty, and the consumption is added
                    // into the running total.
                    if (result != null) {
                        if (result.getMessage() != null) {
                            if (result.getMessage().length() > 0) {
                                messageLines.add(result.getMessage());
                            }
                        }
                        synchronized (this) {
                            if (totalConsumption == null) {
                                totalConsumption = result.getConsumption();
                            } else {
                                totalConsumption.add(result.getConsumption());
                            }
                        }
                    }
                    pagesOcred = result.getPages();
                    // Any status other than SUCCESS counts as a failure and blocks the text and
                    // PDF steps.
                    itemFailed = !OcrStatus.SUCCESS.equals(result.getStatus());
                    trackStats("extract_text",
                            itemCasePath,
                            fileExtension,
                            itemFailed);
                }
            } else {
                // Collects the rendered page image paths in page order for the single OCR call.
                List<Path>
                        pagePaths =
                        new ArrayList<>();
                // ############### item type not natively supported ###################

                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("OCRing item " + item.getGuid() + " from printed image file");
                }
                try {
                    MutablePrintedImage
                            printedImage =
                            item.getPrintedImage();

                    if (printedImage == null) {
                        throw new IOException("Printed image not available");
                    }

                    // The report lists image generation only when no printed image existed yet;
                    // generate is called in both cases.
                    if (printedImage.getInfo() == null
                            || !printedImage.getInfo().wasPrinted()) {
                        tasks.add("Generate Printed Image");
                    }

                    printedImage.generate();
                    trackStats("generate_image", itemCasePath, fileExtension, false);

                    List<? extends PrintedPage>
                            pages =
                            printedImage.getPages();

                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug("Saving item " + item.getGuid() + " pages");
                    }

                    int
                            pageId =
                            1;

                    Map<String, Object> //  options for image generation
                            options;
                    for (PrintedPage page : pages) {
                        // save printed image pages to temporary images files
                        options = new HashMap<>();
                        // Zoom 4 renders each page at four times its base size before it is
                        // written as a 300 dpi PNG.
                        options.put("zoom", 4d);
                        // Example: page 7 of item G is written as G_007.png. From page 1000 onward
                        // the number takes four digits.
                        Path
                                printedPage =
                                itemTempPath.resolve(item.getGuid() + "_" + String.format("%03d",
                                        pageId) + ".png");

                        ImageIOUtil.writeImage(page.getPageImage(options),
                                printedPage.toString(),
                                300);
                        pageId += 1;
                        pagePaths.add(printedPage);
                    }

                    tasks.add("OCR Image");


                    // anchor OCR pages
                    List<OcrResult>
                            results =
                            ocrUtils.ocrImageFiles(pagePaths,
                                    destinationTextPath,
                                    createSearchablePdf,
                                    destinationTextPath,
                                    semaphore,
                                    this.countPagesProcessed,
                                    itemTempPath);

                    // Pages, status and message come from the first result only, while consumption
                    // is summed over all results.
                    pagesOcred = results.get(0).getPages();
                    itemFailed = !OcrStatus.SUCCESS.equals(results.get(0).getStatus());
                    trackStats("extract_text", itemCasePath,
                            fileExtension, itemFailed);

                    if (results.get(0).getMessage() != null) {
                        if (results.get(0).getMessage().length() > 0) {
                            messageLines.add(results.get(0).getMessage());
                        }
                    }

                    synchronized (this) {
                        for (OcrResult result : results) {
                            if (totalConsumption == null) {
                                totalConsumption = result.getConsumption();
                            } else {
                                totalConsumption.add(result.getConsumption());
                            }
                        }
                    }

                } catch (Throwable e) {
                    // Any Throwable while generating, saving or OCRing the pages is recorded under
                    // the generate_image stage, even when the OCR call itself failed.
                    itemFailed = true;
                    trackStats("generate_image", itemCasePath, fileExtension, true);
                    LOGGER.warn("Cannot generate image", e);
                    if (!ocrUtils.isLogLevelOff()) {
                        messageLines.add("Cannot generate image: " + ExceptionUtils.getExceptionPrintableMessage(
                                e,
                                true));
                    }
                }
            }

            //  ###################  assign text to items
            boolean
                    replaceTextSuccessful =
                    false;

            // Write-back runs only when OCR succeeded. A missing text file below also fails the
            // group.
            if (!itemFailed) {
                try {
                    //  ###################  verify that OCR text has been generated
                    if (Files.exists(destinationTextPathWithExtension)) {
                        // text has been OCRed
                        //  ###################  text to item
                        if (resultsLocation != null && !resultsLocation.equals(ResultsLocation.TEXT)) {
                            // Metadata mode reads the OCR file once and writes it to every group
                            // member through setTextMetadata, leaving the item text untouched.
                            tasks.add("Assign Metadata");
                            sameHashItemTasks.add("Assign Metadata");

                            int itemId = 0;
                            String
                                    ocrText =
                                    FileUtils.readFileWithAutodetectEncoding(destinationTextPathWithExtension.toFile());

                            for (Item sameHashItem : items) {
                                long
                                        itemStartEpoch =
                                        DateTime.now(DateTimeZone.UTC).getMillis();

                                setTextMetadata(sameHashItem, ocrText);
                                setContextMetadata(sameHashItem);

                                long
                                        itemEndEpoch =
                                        DateTime.now(DateTimeZone.UTC).getMillis();

                                // itemId follows the list order, so each timer matches the item it
                                // measures.
                                itemsDuration.get(itemId).addAndGet(itemEndEpoch - itemStartEpoch);
                                itemId++;
                            }
                            replaceTextSuccessful = true;
                        } else if (replaceText) {
                            // Replace mode overwrites each member's text with the OCR text alone.
                            tasks.add("Replace Text");
                            sameHashItemTasks.add("Replace Text");

                            int itemId = 0;
                            String
                                    ocrText =
                                    FileUtils.readFileWithAutodetectEncoding(destinationTextPathWithExtension.toFile());
                            for (Item sameHashItem : items) {
                                long
                                        itemStartEpoch =
                                        DateTime.now(DateTimeZone.UTC).getMillis();

                                sameHashItem.modify(new ReplaceTextFromStringModifierCallback(ocrText));
                                setContextMetadata(sameHashItem);

                                long
                                        itemEndEpoch =
                                        DateTime.now(DateTimeZone.UTC).getMillis();

                                itemsDuration.get(itemId).addAndGet(itemEndEpoch - itemStartEpoch);
                                itemId++;
                            }
                            replaceTextSuccessful = true;
                        } else {
                            // Append mode builds one text from the first item's existing text and
                            // applies it to every member. Example: existing text Invoice,
                            // separator --- and OCR text Total 5 give Invoice---, a line break,
                            // then Total 5.
                            tasks.add("Append Text");
                            sameHashItemTasks.add("Append Text");

                            // Build the text from item

                            StringBuilder
                                    mergedText =
                                    new StringBuilder();

                            Text
                                    itemText =
                                    item.getTextObject();

                            // Existing text is put in front only when it is available and
                            // non-empty. Otherwise the merged text is the OCR output alone, with
                            // no separator.
                            if (itemText != null) {
                                if (itemText.isAvailable()) {
                                    String
                                            itemTextString =
                                            item.getTextObject().toString();
                                    if (itemTextString.length() > 0) {
                                        mergedText.append(item.getTextObject().toString());
                                        mergedText.append(effectiveSeparator + "\n");
                                    }
                                }
                            }


                            String
                                    ocrText =
                                    FileUtils.readFileWithAutodetectEncoding(destinationTextPathWithExtension.toFile());
                            mergedText.append(ocrText);

                            int itemId = 0;

                            for (Item sameHashItem : items) {
                                long
                                        itemStartEpoch =
                                        DateTime.now(DateTimeZone.UTC).getMillis();

                                // Every member gets the same merged text, built from the first
                                // item's text, because duplicates share one MD5.
                                sameHashItem.modify(new ReplaceTextFromStringModifierCallback(mergedText.toString()));
                                setContextMetadata(sameHashItem);

                                long
                                        itemEndEpoch =
                                        DateTime.now(DateTimeZone.UTC).getMillis();

                                itemsDuration.get(itemId).addAndGet(itemEndEpoch - itemStartEpoch);
                                itemId++;
                            }
                            replaceTextSuccessful = true;
                        }
                    } else {
                        if (!itemFailed) {
                            if (!ocrUtils.isLogLevelOff()) {
                                messageLines.add("Text file missing");
                            }
                            // Logged as an error because OCR reported success yet left no text
                            // file; the group then fails.
                            LOGGER.error("Item " + item.getGuid() + " OCRed successfully but is missing text file " +
                                    destinationTextPathWithExtension);
                        }
                        itemFailed = true;
                    }
                } catch (Throwable e) {
                    // Any read or write failure during write-back fails the whole group, even if
                    // some members were already updated.
                    if (!ocrUtils.isLogLevelOff()) {
                        messageLines.add("Cannot update text: " + ExceptionUtils.getExceptionPrintableMessage(e, true));
                    }
                    LOGGER.error("Cannot update item " + item.getGuid() + " text", e);
                    itemFailed = true;
                }

                // Recorded as failed whenever no write-back mode finished, including when the text
                // file is missing.
                trackStats("update_text", itemCasePath, fileExtension,
                        !replaceTextSuccessful);
            }

            // ################### save searchable PDF is required ###################
            if (createSearchablePdf) {
                boolean
                        replacePdfSuccessful =
                        false;

                // Skipped once anything earlier failed, so a failed text update also means no PDF
                // import and no update_pdf stat.
                if (!itemFailed) {
                    //  ###################  verify that OCR PDF has been generated
                    if (Files.exists(destinationPdfPathWithExtension)) {
                        // searchable PDF has been generated, assign to item
                        try {
                            tasks.add("Replace PDF");
                            sameHashItemTasks.add("Replace PDF");

                            int itemId = 0;

                            for (Item sameHashItem : items) {
                                long
                                        itemStartEpoch =
                                        DateTime.now(DateTimeZone.UTC).getMillis();
                                // Each member gets the same generated PDF imported as its print.
                                pdfPrintImporter.importItem(sameHashItem, destinationPdfPathWithExtension.toFile());
                                long
                                        itemEndEpoch =
                                        DateTime.now(DateTimeZone.UTC).getMillis();

                                itemsDuration.get(itemId).addAndGet(itemEndEpoch - itemStartEpoch);
                                itemId++;
                            }
                            replacePdfSuccessful = true;
                        } catch (Exception e) {
                            if (!ocrUtils.isLogLevelOff()) {
                                messageLines.add("Cannot import PDF: " + ExceptionUtils.getExceptionPrintableMessage(
                                        e,
                                        true));
                            }
                            LOGGER.error("Cannot import item " + item.getGuid() + " PDF", e);
                            itemFailed = true;
                        }
                    } else {
                        if (!itemFailed) {
                            if (!ocrUtils.isLogLevelOff()) {
                                messageLines.add("PDF file missing");
                            }
                            LOGGER.error("Item " + item.getGuid() + " OCRed successfully but is missing PDF file " +
                                    destinationPdfPathWithExtension);
                        }
                        itemFailed = true;
                    }
                    trackStats("update_pdf", itemCasePath, fileExtension,
                            !replacePdfSuccessful);
                }
            }
        } catch (Exception e) {
            // Catches failures outside the inner handlers, such as creating the temporary folder.
            // This message is added whatever the OCR log level.
            messageLines.add("Cannot handle item: " + ExceptionUtils.getExceptionPrintableMessage(e, true));
            itemFailed = true;
            trackStats("preparing_item", itemCasePath, fileExtension, true);
            LOGGER.warn("Cannot OCR item " + item.getGuid(), e);
        }


        OcrStatus
                ocrStatus;

        // Success adds the whole group to the success count. Failure adds every member to
        // failedItems under its lock, because workers run in parallel.
        if (!itemFailed) {
            ocrStatus = OcrStatus.SUCCESS;
            countItemsProcessedSuccessfully.addAndGet(items.size());
        } else {
            ocrStatus = OcrStatus.FAILED;
            synchronized (failedItems) {
                failedItems.addAll(items);
            }
        }

        long
                endEpoch =
                DateTime.now(DateTimeZone.UTC).getMillis();


        // One result object is reused for every row; its consumption and message are changed
        // between rows below.
        OcrResult
                ocrResult =
                new OcrResult(String.join("\n", messageLines),
                        totalConsumption,
                        ocrStatus,
                        pagesOcred);

        int
                itemId =
                0;

        for (Item sameHashItem : items) {
            // anchor OCR report single item log
            String
                    sameHashItemCasePath;

            // The first item reuses the path computed earlier, and duplicates compute their own.
            if (itemId == 0) {
                sameHashItemCasePath = itemCasePath;
            } else {
                sameHashItemCasePath = String.join("/",
                        sameHashItem.getPathNames());
            }

            String
                    effectiveTasks;

            // The first row keeps the total OCR consumption and the full task list. Each duplicate
            // row gets a compute consumption of only its own write-back time and the shorter task
            // list.
            if (itemId == 0) {
                effectiveTasks = String.join(", ", tasks);
            } else {
                effectiveTasks = String.join(", ", sameHashItemTasks);
                ocrResult.setConsumption(new ComputeConsumption(itemsDuration.get(itemId).get()));
            }

            logResult(reportWriter,
                    sameHashItem.getGuid(),
                    sameHashItemCasePath,
                    pagesOcred,
                    ocrResult,
                    effectiveTasks);

            // Unless the log level is error, rows after the first carry a Duplicate of line naming
            // the first GUID ahead of the original message. The prefix is added once, after the
            // first row is written, so it is not repeated.
            if (!ocrUtils.isLogLevelError()) {
                if (itemId == 0) {
                    // log also duplicate items if a requested
                    String
                            originalMessage =
                            ocrResult.getMessage();
                    String
                            duplicateMessage =
                            "Duplicate of " + item.getGuid();

                    if (originalMessage != null
                            && originalMessage.length() > 0) {
                        ocrResult.setMessage(duplicateMessage + "\n" + ocrResult.getMessage());
                    } else {
                        ocrResult.setMessage(duplicateMessage);
                    }
                }
            }
            itemId++;
        }
    }

    /**
     * Only used at start when results go to metadata; its return value replaces metadataFieldName.
     */
    protected abstract String getEffectiveMetadataFieldName();

    /**
     * Receives the full OCR text for each group member in metadata mode.
     */
    protected abstract void setTextMetadata(Item item, String ocrText);

    /**
     * Called for each member after its text or metadata is written, in every write-back mode.
     */
    protected abstract void setContextMetadata(Item item);

    /**
     * Called after all workers finish, and only when the run was not stopped. It warns with the
     * failure count, tags failed items when enabled, and with untagSuccessfulItems removes the
     * failed tag from this run's items that succeeded.
     */
    private void handleFailedItems() throws IOException {
        LOGGER.info("Handling failed items");
        if (failedItems.size() > 0) {
            addWarning(iu.getNumeralString("NativeOcrItemsOperation.Warning.FailedToOcrItems",
                    failedItems.size()));
        }

        // Tag failed items
        if (tagFailedItems && failedItems.size() > 0) {
            LOGGER.info("Tagging " + failedItems.size() + " items with tag " +
                    failedItemTagName);
            BulkAnnotater
                    bulkAnnotater =
                    executionContext.nuixUtilities.getBulkAnnotater();
            bulkAnnotater.addTag(failedItemTagName, failedItems);
            addExecutionLog(
                    iu.getNumeralFormattedString("OcrOperation.Log.TaggedFailedItem",
                    failedItems.size(),
                    failedItemTagName));
        }

        // Should we look for additional items to be untagged?
        if (tagFailedItems
                && untagSuccessfulItems) {
            //  if so, identify items to untag
            String query =
                    NuixUtils.addAndQuery("tag:\"" + failedItemTagName + "\"", "tag:\"" + tempTag + "\"");

            // The query needs both tags, so only items in this run's scope are considered, and it
            // depends on the temporary tag still being present.
            LOGGER.info("Searching: " + query);
            Set<Item>
                    previouslyTaggedItems =
                    executionContext.nuixCase.searchUnsorted(query);
            // Example: an item that failed last run carries the failed tag; if it succeeded now,
            // it is in the search result but not in failedItems, so it is untagged. This runs
            // whether or not anything failed this time.
            itemsToUntag =
                    executionContext.nuixUtilities.getItemUtility().difference(previouslyTaggedItems, failedItems);
            if (itemsToUntag.size() > 0) {
                LOGGER.info("Untagging " + itemsToUntag.size() + " items with tag " + failedItemTagName);
                BulkAnnotater
                        bulkAnnotater =
                        executionContext.nuixUtilities.getBulkAnnotater();
                bulkAnnotater.removeTag(failedItemTagName, itemsToUntag);
                addExecutionLog(
                        iu.getNumeralFormattedString("OcrOperation.Log.UntaggedFailedItem",
                        itemsToUntag.size(),
                        failedItemTagName));
            }
        }
    }

    /**
     * Builds one CSV row: the UTC time in Excel format, the GUID, the CSV-encoded path, pages, the
     * consumption fields, the localized status, tasks and message, ending in CRLF. Empty values
     * still produce their comma, so later columns keep their position.
     */
    private void logResult(BufferedWriter reportWriter,
                           String itemGuid,
                           String itemPath,
                           Integer itemPages,
                           OcrResult result,
                           String tasks) {

        try {
            StringBuilder
                    stringBuilder =
                    new StringBuilder();

            stringBuilder.append(FormattingUtils.dateTimeToExcelDateTimeString(DateTime.now(DateTimeZone.UTC)));
            stringBuilder.append(",");
            stringBuilder.append(itemGuid);
            stringBuilder.append(",");
            stringBuilder.append(FormattingUtils.encodeForCsv(itemPath));
            stringBuilder.append(",");

            if (itemPages != null) {
                stringBuilder.append(itemPages);        // pages
            }
            stringBuilder.append(",");

            // A consumption can add several comma-joined columns; a null one leaves a single empty
            // column.
            if (result.getConsumption() != null) {
                stringBuilder.append(String.join(",",
                        result.getConsumption()
                                .toStringList()));  // consumption
            }
            stringBuilder.append(",");

            stringBuilder.append(result.getStatus().getLocalizedString());
            stringBuilder.append(",");

            if (result.getMessage() != null) {
                stringBuilder.append(FormattingUtils.encodeForCsv(tasks));
            }
            stringBuilder.append(",");

            if (result.getMessage() != null) {
                stringBuilder.append(FormattingUtils.encodeForCsv(result.getMessage()));
            }
            stringBuilder.append("\r\n");

            // Locking on the shared writer keeps rows from concurrent workers whole, and flushing
            // pushes each row out of the buffer at once.
            synchronized (reportWriter) {
                reportWriter.append(stringBuilder);
                reportWriter.flush();
            }
        } catch (IOException e) {
            // A write failure loses only this row; the item's processing outcome is unaffected.
            LOGGER.warn("Error writing message to summary file.", e);
        }
    }

    /**
     * Utilization is measured over exactly the items tagged at the start of this run.
     */
    @Override
    public String getUtilizationScopeQuery() {
        return "tag:\"" + tempTag + "\"";
    }

    /**
     * Removes the temporary tag from every item carrying it and then deletes the tag. An
     * IOException becomes a warning instead of failing cleanup.
     */
    @Override
    public void cleanUp() {
        super.cleanUp();
        try {
            // #################  Remove temp tag from items
            LOGGER.info("Searching for tag:" + tempTag);
            // Searches by tag instead of using an in-memory set, so the items are found even if
            // the run stopped before processing them.
            Set<Item>
                    taggedItems =
                    executionContext.nuixCase.searchUnsorted("tag:\"" + tempTag + "\"");

            if (taggedItems.size() > 0) {
                LOGGER.info("Removing tag " + tempTag + " from " + taggedItems.size() + " items");
                executionContext.nuixUtilities.getBulkAnnotater().removeTag(tempTag, taggedItems);
            }

            // ##################  Delete tag
            LOGGER.info("Deleting tag" + tempTag);
            executionContext.nuixCase.deleteTag(tempTag);

        } catch (IOException e) {
            LOGGER.error("Cannot delete tag", e);
            addWarning("Cannot remove tag " + tempTag + ", " + FormattingUtils.getExceptionPrintableMessage(e));
        }
    }

    /**
     * Only sets the flag, which the search stages, the worker launch loop and the wait loop check.
     */
    @Override
    public void stopTriggered() {
        stopRequested = true;
    }

    /**
     * Example: 50 of 200 items processed gives 0.25. Before finishing, the value is capped at
     * 0.9999, so 1.0 appears only when FINISHED; once started, it is at least 0.0001.
     */
    @Override
    protected double getPercentageComplete() {
        double percentageComplete = 0;

        if (itemsInScopeCount > 0) {
            percentageComplete =
                    (double) countItemsProcessed.get() / itemsInScopeCount;
        }

        if (executionState != ExecutionState.FINISHED) {
            percentageComplete = Math.min(percentageComplete, 0.9999);
        }

        if (executionState != ExecutionState.NOT_STARTED) {
            percentageComplete = Math.max(percentageComplete, 0.0001);
        }

        return percentageComplete;
    }

    /**
     * Example: a normalized 0.4567 with no stage gives 45.67%, followed by the item and page
     * counts, each joined with a slash. A NaN percentage is left out.
     */
    @Override
    public String getPrintablePercentageComplete() {
        String result = "";
        double percentageComplete = getNormalizedPercentageComplete();

        if (!Double.isNaN(percentageComplete)) {
            result = String.format("%.2f%%", percentageComplete * 100);
        }

        if (stageName != null && stageName.length() > 0) {
            if (result.length() > 0) {
                result += " / ";
            }
            result += stageName;
        }

        // The null checks cover calls made before the first start, when the counters do not exist
        // yet.
        if (countItemsProcessed != null && countItemsProcessed.get() > 0) {
            result += " / ";
            result += iu.getNumeralString("NativeOcrItemsOperation.Progress.ItemsProcessed", countItemsProcessed.get());
        }

        if (countPagesProcessed != null && countPagesProcessed.get() > 0) {
            result += " / ";
            result += iu.getNumeralString("NativeOcrImagesOperation.Progress.PagesProcessed", countPagesProcessed.get());
        }

        return result;
    }

    /**
     * Maps the extension to a MIME type so the per-stage pass/fail stats are grouped by type.
     */
    private void trackStats(String stage,
                            String path,
                            String fileExtension,
                            boolean failed) {
        String
                mimeType =
                MimeTypeUtils.getInstance().getMimeType(fileExtension);

        trackItemProcessedFailed(mimeType, stage, failed);

    }

    /**
     * Sums the audited sizes over the MIME type volumes returned by getMimeTypeVolumes.
     */
    @Override
    public long getVolume(WorkflowExecution workflowExecution) {
        long
                volume =
                0;

        for (MimeTypeVolume mimeTypeVolume : getMimeTypeVolumes()) {
            volume += mimeTypeVolume.getAuditedSize();
        }

        return volume;
    }
}
