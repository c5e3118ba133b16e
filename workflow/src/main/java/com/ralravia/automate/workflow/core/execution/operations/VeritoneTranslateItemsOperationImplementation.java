/*
 * Translates the text of Nuix case items through Veritone jobs and stores each result as replaced
 * or appended item text, as custom metadata, or as a text file loaded back as a child item.
 * startTriggered resolves the parameters, searches the scope for items with text, marks them with
 * a temporary tag and submits one pool task per item. Each task filters the item, creates a
 * Veritone job through the synchronized createVeritoneJob, waits for it and saves the joined
 * output in translateItem. Shared concurrent sets and counters collect the outcomes for the
 * summary logs and the final tagging stage, and the temporary tag limits which items untagging may
 * touch. In child-item mode the processor must exist before any task calls addChildItems, and it
 * is only run after all translations end, with itemProcessed counting its progress.
 */
package com.ralravia.automate.workflow.core.execution.operations;

import com.ralravia.automate.utils.exceptions.ParameterException;
import com.ralravia.automate.utils.general.ExceptionUtils;
import com.ralravia.automate.utils.general.FileUtils;
import com.ralravia.automate.utils.general.FormattingUtils;
import com.ralravia.automate.utils.general.SerializationUtils;
import com.ralravia.automate.utils.general.ThreadPoolUtils;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.models.internal.veritone.VeritoneTranslationEngine;
import com.ralravia.automate.utils.models.internal.veritone.output.JobOutput;
import com.ralravia.automate.utils.models.internal.veritone.output.TranslationJobOutputContents;
import com.ralravia.automate.utils.models.internal.veritone.payload.TaskPayload;
import com.ralravia.automate.utils.models.internal.veritone.request.CreateJobRequest;
import com.ralravia.automate.utils.models.internal.veritone.response.CreateJobResponse;
import com.ralravia.automate.utils.ui.OperationAlias;
import com.ralravia.automate.workflow.core.execution.options.veritone.ItemVeritoneJob;
import com.ralravia.automate.workflow.core.execution.options.veritone.SourceLanguageProvider;
import com.ralravia.automate.workflow.core.execution.options.veritone.VeritoneJobSaveAs;
import com.ralravia.automate.workflow.core.nuix.DummyParallelProcessingConfigurable;
import com.ralravia.automate.workflow.core.utils.nuix.ItemsUtils;
import com.ralravia.automate.workflow.core.utils.nuix.NuixUtils;
import com.ralravia.automate.workflow.core.utils.nuix.NuixWorkerUtils;
import com.ralravia.automate.workflow.core.utils.veritone.VeritoneOperationException;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import nuix.BatchLoadDetails;
import nuix.BulkAnnotater;
import nuix.Item;
import nuix.ItemCustomMetadataMap;
import nuix.ProcessedItem;
import nuix.Processor;
import nuix.SimpleCase;
import nuix.Text;

public class VeritoneTranslateItemsOperationImplementation extends VeritoneTranslateOperation {
    private final static LoggerWrapper LOGGER = LogManagerUtils.getLogger(VeritoneTranslateItemsOperation.class);

    /**
     * Scope query; it is evaluated for parameters in startTriggered and narrowed there with
     * has-text:1 before searching.
     */
    public String scope;

    /**
     * Chooses whether the source language is the Nuix-detected language or explicitSourceLanguage;
     * the fallback flag only matters in the detected-language mode.
     */
    public SourceLanguageProvider sourceLanguageProvider;
    public boolean fallbackToExplicitSourceLanguageIfNoneDetected;
    public String explicitSourceLanguage;

    public String targetLanguage;

    public boolean trimBodyTextEnabled;
    /**
     * Limit passed to ItemsUtils.copyItemText when trimBodyTextEnabled is set; items that
     * copyItemText reports as cut are counted in itemsTextTrimmed.
     */
    public int trimBodyTextAt;

    /**
     * Selects the branch taken both in startTriggered and in translateItem: ITEM_TEXT,
     * CUSTOM_METADATA or CHILD_ITEM.
     */
    public VeritoneJobSaveAs saveResultAs;

    /**
     * replaceText is read only for ITEM_TEXT, customMetadataName only for CUSTOM_METADATA, and
     * outputFolder only for CHILD_ITEM, where the folder must be absent or empty at start.
     */
    public boolean replaceText;
    public String customMetadataName;
    public String outputFolder;

    public boolean tagTranslatedItems;
    public String translatedItemTagName;
    /**
     * Each untag flag removes the matching tag from this run's scope items that did not land in
     * the corresponding outcome set.
     */
    public boolean untagNonTranslatedItems;

    public boolean tagFailedItems;
    public String failedItemTagName;
    public boolean untagSuccessfulItems;

    public boolean tagUnsupportedLanguageItems;
    public String unsupportedLanguageItemTagName;
    public boolean untagSupportedLanguageItems;

    /**
     * Outcome sets filled concurrently by pool tasks, hence ConcurrentHashMap-backed key sets;
     * they are recreated on every start and feed the summary log and the tagging stage.
     */
    private transient Set<Item> translatedItems;
    private transient Set<Item> failedItems;
    private transient Set<Item> unsupportedItems;

    /**
     * Counters of skipped or trimmed items, incremented from pool threads and reported only when
     * above zero.
     */
    private transient AtomicLong itemsTextTrimmed;
    private transient AtomicLong itemsWithoutText;
    private transient AtomicLong itemsWithTargetLanguage;

    /**
     * tempTag marks every scope item of one run so that untagItems and cleanUpTempTag touch only
     * those items; textSeparator joins original text, job outputs and translations.
     */
    private transient String tempTag;
    private transient String textSeparator;

    /**
     * Folder under which CHILD_ITEM results are written as <item GUID>/<targetLanguage>.txt.
     */
    private transient Path translationResultsDirectory;

    // Number of remote workers added to the processing job
    private transient AtomicInteger addedWorkerCount = new AtomicInteger(0);

    /**
     * Runs the whole operation in stages: resolve settings, tag the scope, translate in a pool
     * under case write access, summarize, tag the outcomes and, for CHILD_ITEM, run a processing
     * job. Each stopRequested check calls trackStopped and returns, so later stages are skipped;
     * the temporary tag is removed afterwards by cleanUp.
     */
    @Override
    public void startTriggered() {
        runStartTriggeredThread(() -> {
            // stageCount 1.2 equals the last stageId set below; the stages use the ids 0, 0.2, 1.0
            // and 1.2.
            stageCount = 1.2;
            stageId = 0;
            stageName = iu.getString("VeritoneTranslateItemsOperation.Stage.PreparingItems");

            // Fresh collections and counters on every start, so results from an earlier run of the
            // same object are not carried over.
            translatedItems = ConcurrentHashMap.newKeySet();
            failedItems = ConcurrentHashMap.newKeySet();
            unsupportedItems = ConcurrentHashMap.newKeySet();

            itemsTextTrimmed = new AtomicLong();
            itemsWithoutText = new AtomicLong();
            itemsWithTargetLanguage = new AtomicLong();

            initialize();

            addExecutionLog(iu.getFormattedString("VeritoneTranslateItemsOperation.Log.SourceLanguageProvider", sourceLanguageProvider.toLocalizedString()));
            // explicitSourceLanguage is evaluated only when it can be used: in EXPLICIT mode, or
            // as the fallback for items without a detected language.
            if(sourceLanguageProvider == SourceLanguageProvider.EXPLICIT) {
                explicitSourceLanguage = executionContext.evalParameters(explicitSourceLanguage, this);
                addExecutionLog(iu.getFormattedString("VeritoneTranslateItemsOperation.Log.ExplicitSourceLanguage", explicitSourceLanguage));
            } else if(fallbackToExplicitSourceLanguageIfNoneDetected) {
                explicitSourceLanguage = executionContext.evalParameters(explicitSourceLanguage, this);
                addExecutionLog(iu.getFormattedString("VeritoneTranslateItemsOperation.Log.FallbackSourceLanguage", explicitSourceLanguage));
            }

            targetLanguage = executionContext.evalParameters(targetLanguage, this);
            addExecutionLog(iu.getFormattedString("VeritoneTranslateItemsOperation.Log.TargetLanguage", targetLanguage));

            addExecutionLog(iu.getFormattedString("VeritoneTranslateItemsOperation.Log.VeritoneJobSaveAs", saveResultAs.toLocalizedString()));

            if (trimBodyTextEnabled) {
                addExecutionLog(iu.getFormattedString("GenAiOperation.Log.TrimBodyTextAt", trimBodyTextAt));
            }

            // The separator parameter is optional; a null result or a ParameterException leaves
            // textSeparator null, and the default "\n---\n" is used below.
            try {
                textSeparator = executionContext.evalParametersIfSet("{veritone_translation_append_separator}", this);
            } catch (ParameterException ignored) {
            }

            if (textSeparator == null) {
                textSeparator = "\n---\n";
            } else {
                addExecutionLog(iu.getFormattedString("VeritoneTranslateItemsOperation.Log.TranslatedTextCustomAppendSeparator", textSeparator));
            }

            // Per-mode setup. CHILD_ITEM validates the worker settings, builds a processor and
            // requires an empty output folder, because translateItem writes result files with
            // CREATE_NEW and would fail on a file left from an earlier run.
            switch (saveResultAs) {
                case ITEM_TEXT:
                    addExecutionLog(iu.getFormattedString("VeritoneTranslateItemsOperation.Log.TextModifications",
                            replaceText ? "Overwrite" : "Append text"));
                    break;
                case CUSTOM_METADATA:
                    customMetadataName = executionContext.evalParameters(customMetadataName, this);
                    addExecutionLog(iu.getFormattedString("VeritoneTranslateItemsOperation.Log.CustomMetadataName", customMetadataName));
                    break;
                case CHILD_ITEM:
                    // Validate configured workers and send details to log
                    // if any worker setting is bad this will throw an exception
                    setWorkerSettings();
                    NuixWorkerUtils.verifyWorkerSettings(executionContext, this);

                    initializeProcessingProfileBuilder();

                    setTimeZoneSettings();
                    setLocaleSettings();

                    // The processor is created before any translation task runs, because
                    // translateItem queues child items on it with addChildItems; it is only
                    // started with processAsync after all translations end.
                    processor = createProcessor();

                    outputFolder = executionContext.evalParameters(outputFolder, this);
                    addExecutionLog(iu.getFormattedString("VeritoneTranslateItemsOperation.Log.OutputFolder", outputFolder));

                    translationResultsDirectory = Paths.get(outputFolder);
                    if (Files.notExists(translationResultsDirectory)) {
                        LOGGER.info("Creating directory for translation results");
                        Files.createDirectories(translationResultsDirectory);
                    }

                    // An existing folder with content aborts the operation before any item is
                    // tagged or sent to Veritone.
                    if (!FileUtils.isDirectoryEmpty(translationResultsDirectory)) {
                        throw new VeritoneOperationException(iu.getFormattedString("VeritoneTranslateItemsOperation.Error.OutputFolderNotEmpty", translationResultsDirectory));
                    }
                    break;
                default:
                    break;
            }


            scope = executionContext.evalParameters(scope, this);
            // Adding has-text:1 keeps items without text out of the scope;
            // filterAndGetItemTranslationRequest still rejects items whose text is empty or blank.
            String scopeWithTextQuery = NuixUtils.addAndQuery(scope, "has-text:1");
            LOGGER.info("Searching Nuix case with scope query: " + scopeWithTextQuery);
            addExecutionLog(iu.getFormattedString("VeritoneTranslateItemsOperation.Log.ScopeQuery", scopeWithTextQuery));
            Set<Item> scopeItems = executionContext.nuixCase.searchUnsorted(scopeWithTextQuery);
            addExecutionLog(iu.getNumeralString("VeritoneTranslateItemsOperation.Log.ScopeCount", scopeItems.size()));

            if (scopeItems.isEmpty()) {
                addWarning(iu.getString("VeritoneTranslateItemsOperation.Warning.EmptyScopeItems"));
                return;
            }

            // The random UUID makes the tag unique per run, so untagItems can combine a result tag
            // with exactly this run's scope.
            tempTag = "Automate|System|Run|Veritone|" + UUID.randomUUID();

            LOGGER.info("Tagging " + scopeItems.size() + " items with tag " + tempTag);
            executionContext.nuixUtilities.getBulkAnnotater().addTag(tempTag, scopeItems);

            if (stopRequested) {
                trackStopped();
                return;
            }

            stageId = 0.2;
            stageName = iu.getString("VeritoneTranslateItemsOperation.Stage.RunningVeritoneTranslations");
            stageItems = scopeItems.size();
            processedItems = new AtomicLong();

            // Exceptions inside the write-access block are stored here and rethrown after the
            // block returns, so the pool shutdown and the job files deletion in finally run first.
            AtomicReference<Exception> exception = new AtomicReference<>();
            executionContext.nuixCase.withWriteAccess(() -> {
                LOGGER.info("Starting veritone translation jobs, with " + veritoneService.getParallelJobSubmissions() + " in parallel");
                // The pool size is veritoneService.getParallelJobSubmissions(), which bounds how
                // many item tasks run at the same time.
                ThreadPoolExecutor translationJobThreadPool = ThreadPoolUtils.createTimeoutThreadPool("VeritoneJobThreadPool", veritoneService.getParallelJobSubmissions());
                List<Future<?>> translationTaskFutures = new ArrayList<>();
                try {
                    // jobFilesDirectory holds the per-item text files that Veritone fetches
                    // through URLs built from jobId, so it must exist before the first task
                    // reaches createVeritoneJob.
                    jobId = executionContext.getEngine().getJobId();
                    jobFilesDirectory = executionContext.getJobFilesDirectory(jobId);
                    LOGGER.info("Creating job " + jobId + " files directory " + jobFilesDirectory.toAbsolutePath());
                    Files.createDirectories(jobFilesDirectory);

                    for (Item item : scopeItems) {
                        if (stopRequested) {
                            trackStopped();
                            return;
                        }

                        // A task does nothing more when filtering yields null, so skipped items
                        // land in neither translatedItems nor failedItems and do not advance
                        // processedItems. Failures are caught per item so that one failed job does
                        // not end the run; they set the Veritone|System|Error metadata, which a
                        // later successful translation clears.
                        Future<?> taskFuture = translationJobThreadPool.submit(() -> {
                            ItemTranslationJob translationJob = filterAndGetItemTranslationRequest(item);
                            if (translationJob != null) {
                                try {
                                    translateItem(translationJob);
                                    translatedItems.add(item);
                                    processedItems.incrementAndGet();

                                    clearItemVeritoneMetadata(item, "System|Error");
                                } catch (Exception e) {
                                    LOGGER.error("Error running veritone job " + translationJob.getJobId() + " for item " + item.getGuid(), e);
                                    failedItems.add(item);
                                    addOperationRunningLog(iu.getFormattedString("VeritoneTranslateItemsOperation.RunningLog.ErrorRunningVeritoneTranslation",
                                            translationJob.getJobId(), item.getGuid(), ExceptionUtils.getExceptionPrintableMessage(e)));
                                    setItemVeritoneMetadata(item, "System|Error", iu.getFormattedString("VeritoneTranslateItemsOperation.ErrorRunningItemTranslation", ExceptionUtils.getExceptionPrintableMessage(e)));
                                }
                            }
                        });
                        translationTaskFutures.add(taskFuture);
                    }

                    // Checks every operationPollingDelay seconds and drops finished futures; a
                    // stop request breaks out, and shutdownNow in finally interrupts the tasks
                    // still running.
                    while (!translationTaskFutures.isEmpty()) {
                        if (stopRequested) {
                            trackStopped();
                            break;
                        }
                        Thread.sleep(operationPollingDelay * 1000L);
                        translationTaskFutures.removeIf(Future::isDone);
                    }
                } catch (Exception e) {
                    exception.set(e);
                } finally {
                    try {
                        translationJobThreadPool.shutdownNow();
                        // Gives interrupted tasks up to 60 seconds to end before the job files
                        // directory is deleted below.
                        translationJobThreadPool.awaitTermination(60, TimeUnit.SECONDS);
                    } catch (Exception e) {
                        LOGGER.error("Error shutting down Veritone jobs threadPool");
                    }

                    // An IOException from this deletion replaces any exception recorded earlier in
                    // the block.
                    if(jobId != null && jobFilesDirectory != null) {
                        LOGGER.info("Clearing job " + jobId + " files directory " + jobFilesDirectory);
                        try {
                            FileUtils.deleteRecursively(jobFilesDirectory);
                        } catch (IOException e) {
                            exception.set(e);
                        }
                    }
                }
            });

            if (exception.get() != null) {
                throw exception.get();
            }

            addExecutionLog(iu.getNumeralFormattedString("VeritoneTranslateItemsOperation.Log.TranslatedItems", translatedItems.size(), explicitSourceLanguage, targetLanguage));
            if (!failedItems.isEmpty()) {
                addWarning(iu.getNumeralString("VeritoneTranslateItemsOperation.Warning.FailedItems", failedItems.size()));
            }
            if (itemsTextTrimmed.get() > 0) {
                addWarning(iu.getNumeralString("VeritoneTranslateItemsOperation.Warning.ItemBodyTrimmed", itemsTextTrimmed.get()));
            }
            if (itemsWithoutText.get() > 0) {
                addExecutionLog(iu.getNumeralString("VeritoneTranslateItemsOperation.Log.SkippedItemsWithoutText", itemsWithoutText.get()));
            }
            if (!unsupportedItems.isEmpty()) {
                addExecutionLog(iu.getNumeralString("VeritoneTranslateItemsOperation.Log.SkippedUnsupportedItems", unsupportedItems.size()));
            }
            if (itemsWithTargetLanguage.get() > 0) {
                addExecutionLog(iu.getNumeralString("VeritoneTranslateItemsOperation.Log.SkippedItemsThatMatchedTargetLanguage", itemsWithTargetLanguage.get()));
            }

            if (stopRequested) {
                trackStopped();
                return;
            }

            stageId = 1.0;
            stageName = iu.getString("VeritoneTranslateItemsOperation.Stage.TaggingItems");
            BulkAnnotater bulkAnnotater = executionContext.nuixUtilities.getBulkAnnotater();

            // For each outcome the tag is added to this run's set, and optionally removed from
            // other scope items that still carry it. For example, an item tagged as translated by
            // an earlier run that fails now loses the translated tag.
            if (tagTranslatedItems) {
                if (!translatedItems.isEmpty()) {
                    tagItems(bulkAnnotater, translatedItems, translatedItemTagName);
                }

                if (untagNonTranslatedItems) {
                    untagItems(bulkAnnotater, translatedItems, translatedItemTagName, tempTag);
                }
            }

            if (tagFailedItems) {
                if (!failedItems.isEmpty()) {
                    tagItems(bulkAnnotater, failedItems, failedItemTagName);
                }

                if (untagSuccessfulItems) {
                    untagItems(bulkAnnotater, failedItems, failedItemTagName, tempTag);
                }
            }

            if (tagUnsupportedLanguageItems) {
                if (!unsupportedItems.isEmpty()) {
                    tagItems(bulkAnnotater, unsupportedItems, unsupportedLanguageItemTagName);
                }

                if (untagSupportedLanguageItems) {
                    untagItems(bulkAnnotater, unsupportedItems, unsupportedLanguageItemTagName, tempTag);
                }
            }

            // Child items are loaded only in CHILD_ITEM mode and only if something was translated;
            // otherwise the processor built at the start is never run.
            if (!translatedItems.isEmpty() && saveResultAs == VeritoneJobSaveAs.CHILD_ITEM) {
                if (stopRequested) {
                    trackStopped();
                    return;
                }

                stageId = 1.2;
                stageName = iu.getString("VeritoneTranslateItemsOperation.Stage.AddingChildItems");
                stageItems = translatedItems.size();
                // processedItems is reset and reused as the count of items reported by
                // itemProcessed during the processing job.
                processedItems.set(0);

                try {
                    setConfigurationProfileSettings();

                    Map<String, Object> overWritingParallelProcessingSettings = new HashMap<>();

                    // When a job broker is known, its ip:port overrides workerBrokerAddress in the
                    // settings applied before processing.
                    if (executionContext.jobBrokerIp != null) {
                        addExecutionLog(iu.getFormattedString("General.Log.JobRemoteBroker", executionContext.jobBrokerIp + ":" + executionContext.jobBrokerPort));
                        overWritingParallelProcessingSettings.put("workerBrokerAddress", executionContext.jobBrokerIp + ":" + executionContext.jobBrokerPort);
                    }

                    setProcessingProfileSettings(overWritingParallelProcessingSettings);
                    setWorkerParallelSettings(overWritingParallelProcessingSettings);

                    applyProcessingProfile();

                    printMemoryUsed("Memory used before start");

                    // processAsync starts loading the files queued by addChildItems during
                    // translation; the GUID without dashes is only used for logging.
                    loadProcessingJob = processor.processAsync();
                    String processingJobGuid = loadProcessingJob.getJobGuid().replace("-", "");
                    LOGGER.info("Job Guid: " + processingJobGuid);

                    // Add remote workers to the job, if any are available
                    NuixWorkerUtils.addRemoteWorkers(executionContext, this, loadProcessingJob, addedWorkerCount );

                } catch (Exception e) {
                    // On a start failure the job is stopped if it was already created, and the
                    // error is rethrown as a VeritoneOperationException that carries its printable
                    // message.
                    LOGGER.error("Cannot start processing", e);
                    try {
                        if (loadProcessingJob != null) {
                            LOGGER.info("Attempting to stop job");
                            loadProcessingJob.stop();
                        }
                    } catch (Exception e2) {
                        LOGGER.warn("Cannot stop job", e2);
                    }
                    throw new VeritoneOperationException(iu.getFormattedString("VeritoneTranslateItemsOperation.Error.CannotStartProcessing", ExceptionUtils.getExceptionPrintableMessage(e)));
                }

                // Blocks until processing ends, then logs the counts taken from the job and from
                // the batch load that matches its GUID.
                NuixUtils.waitForProcessingJobToComplete(loadProcessingJob);
                handleLoadProcessingJobFinish();
            }
        });
    }

    /**
     * Creates the Veritone job, waits for it, joins its outputs and saves the result as
     * saveResultAs selects, then logs a running-log entry chosen by mode. The finally block runs
     * on success and on failure alike, so a job still running is cancelled and the uploaded text
     * file is removed even after errors or interrupts.
     */
    private void translateItem(ItemTranslationJob translationJob) throws IOException, InterruptedException {
        Item item = translationJob.getItem();

        try {
            CreateJobResponse createJobResponse = createVeritoneJob(translationJob);
            // The request holds a single job, so the first internal job id identifies it; storing
            // it on the job lets waitForJob and cancelJobIfRunning address it.
            String veritoneJobId = createJobResponse.getInternalJobIds().get(0);
            translationJob.setJobId(veritoneJobId);

            // Wait for the job to finish
            veritoneRestClient.waitForJob(translationJob, operationPollingDelay);

            // Obtain the job outputs, the translated text is joined from all of them
            List<JobOutput> jobOutputs = veritoneRestClient.getJobOutputs(veritoneJobId);

            StringBuilder translatedText = new StringBuilder();
            // Outputs are joined with "\n" + separator + "\n"; with the default separator, outputs
            // A and B become "A\n\n---\n\nB". Within one output, text objects are appended with no
            // separator, and objects of other types are ignored.
            for (JobOutput jobOutput : jobOutputs) {
                if (translatedText.length() > 0) {
                    translatedText.append("\n").append(textSeparator).append("\n");
                }

                TranslationJobOutputContents outputContents = SerializationUtils.fromJson(jobOutput.getContents(), TranslationJobOutputContents.class);
                for (TranslationJobOutputContents.ContentsObject contents : outputContents.getObject()) {
                    if (contents.getType().equalsIgnoreCase("text")) {
                        String normalizedText = normalizeTranslationResult(contents.getText());
                        translatedText.append(normalizedText);
                    }
                }
            }

            String translationResult = translatedText.toString();
            String runningLogKey = "";

            switch (saveResultAs) {
                case ITEM_TEXT:
                    String resultingItemText;
                    if (replaceText) {
                        resultingItemText = translationResult;
                        runningLogKey = "TranslationResultReplacedText";
                    } else {
                        // When trimming is enabled, the job text may have been cut, so the full
                        // text is read again from the item and the original stays whole; with the
                        // default separator the result is "original\n\n---\n\ntranslation".
                        String itemText = trimBodyTextEnabled ? item.getTextObject().toString() : translationJob.getItemText();
                        resultingItemText = itemText + "\n" + textSeparator + "\n" + translationResult;
                        runningLogKey = "TranslationResultAppendedText";
                    }
                    item.modify(itemModifier -> itemModifier.replaceText(resultingItemText));
                    break;
                case CUSTOM_METADATA:
                    item.getCustomMetadata().put(customMetadataName, translationResult);
                    runningLogKey = "TranslationResultAddedAsCustomMetadata";
                    break;
                case CHILD_ITEM:
                    stageCount = 2;

                    // Writes <outputFolder>/<GUID>/<targetLanguage>.txt. CREATE_NEW throws if the
                    // file exists, which fails this item and places it in failedItems. The file is
                    // only queued on the processor here and is loaded in the last stage.
                    Path translationResultDir = translationResultsDirectory.resolve(item.getGuid());
                    Path translationResultFilePath = translationResultDir.resolve(targetLanguage + ".txt");
                    Files.createDirectories(translationResultDir);

                    Files.write(translationResultFilePath, translationResult.getBytes(StandardCharsets.UTF_8),
                            StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE);

                    processor.addChildItems(item, Collections.singletonList(translationResultFilePath));
                    runningLogKey = "TranslationResultAddingAsChildItem";
                    break;
                default:
                    break;
            }

            // The key suffix chosen above selects the running-log message for the item.
            addOperationRunningLog(iu.getFormattedString("VeritoneTranslateItemsOperation.RunningLog." + runningLogKey, item.getGuid()));
        } finally {
            veritoneRestClient.cancelJobIfRunning(translationJob);

            // Delete task item text file
            Path itemTextFilePath = jobFilesDirectory.resolve(translationJob.getFileName());
            FileUtils.deleteRecursively(itemTextFilePath);
        }
    }

    /**
     * Decides whether an item is sent, in this order: it has text, its detected language differs
     * from the target, a source language is resolved, and an engine exists for the language pair.
     * Each rejection increments a counter or adds the item to unsupportedItems, then returns null.
     * For example, in detected-language mode an item with no detected language and fallback "fr"
     * uses the key for ("fr", target), and is unsupported if that key has no engine.
     */
    private ItemTranslationJob filterAndGetItemTranslationRequest(Item item) {
        String nuixDetectedLanguage = item.getLanguage();
        // When trimming is enabled, reading the text also sets or clears the item's
        // Veritone|System|Warning metadata, even for items skipped afterwards.
        String itemText = getItemText(item);

        if (itemText == null || itemText.trim().isEmpty()) {
            LOGGER.info("Skipping item " + item.getGuid() + ", has no text content");
            itemsWithoutText.incrementAndGet();
            return null;
        }

        // This check runs in both source modes and compares case-insensitively, so a detected "EN"
        // matches target "en" and the item is skipped.
        if (nuixDetectedLanguage != null && nuixDetectedLanguage.equalsIgnoreCase(targetLanguage)) {
            LOGGER.info("Skipping item " + item.getGuid() + ", item language " +
                    nuixDetectedLanguage + " matches the target language");
            itemsWithTargetLanguage.incrementAndGet();
            return null;
        }

        String itemLanguage;
        if (sourceLanguageProvider == SourceLanguageProvider.NUIX_DETECTED_LANGUAGE) {
            itemLanguage = nuixDetectedLanguage;

            if ((itemLanguage == null || itemLanguage.trim().isEmpty()) &&
                    fallbackToExplicitSourceLanguageIfNoneDetected) {
                LOGGER.info("Could not detect item language for " + item.getGuid() +
                        " using fallback explicit source language");
                itemLanguage = explicitSourceLanguage;
            }
        } else {
            itemLanguage = explicitSourceLanguage;
        }

        // No usable source language, including a blank explicit value, counts the item as
        // unsupported rather than failed.
        if (itemLanguage == null || itemLanguage.trim().isEmpty()) {
            unsupportedItems.add(item);
            return null;
        }

        // Engines are looked up by a key built from the source and target languages; a pair
        // without an entry in translationEngineMap makes the item unsupported.
        String translationKey = VeritoneTranslationEngine.getKey(itemLanguage, targetLanguage);
        VeritoneTranslationEngine translationEngine = translationEngineMap.get(translationKey);
        if(!translationEngineMap.containsKey(translationKey)) {
            LOGGER.info("Skipping item " + item.getGuid() + ", did not find translation engine for source to target language: " +
                    translationKey);
            unsupportedItems.add(item);
            return null;
        }

        ItemTranslationJob translationRequest = new ItemTranslationJob(item);
        translationRequest.setItemText(itemText);
        translationRequest.setEngineId(translationEngine.getId());

        return translationRequest;
    }

    /**
     * synchronized makes pool threads write text files and call createJobs one at a time, while
     * waiting for results in translateItem stays parallel. The text file is named by the item GUID
     * and written with CREATE_NEW, so it fails if a file with that name already exists.
     */
    private synchronized CreateJobResponse createVeritoneJob(ItemTranslationJob translationJob) throws IOException {
        Item item = translationJob.getItem();
        String itemText = translationJob.getItemText();
        String engineId = translationJob.getEngineId();

        String itemTextFileName = translationJob.getFileName();
        Path itemTextFilePath = jobFilesDirectory.resolve(itemTextFileName);
        Files.write(itemTextFilePath, itemText.getBytes(StandardCharsets.UTF_8),
                StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE);

        CreateJobRequest jobRequest = new CreateJobRequest();
        // The job detail from buildTranslationJobDetail is used with two tasks: the first gets the
        // translation engine and a payload whose URL points at the file just written, and the
        // second gets the engine from veritoneService.getOwEngine().
        CreateJobRequest.CreateJobDetail job = veritoneRestClient.buildTranslationJobDetail();
        jobRequest.setJobs(Collections.singletonList(job));

        TaskPayload taskPayload = new TaskPayload();
        taskPayload.setUrl(veritoneRestClient.createFileDownloadUrl(jobId, itemTextFileName));

        CreateJobRequest.CreateTaskDetail translationTask = job.getTasks().get(0);
        translationTask.setEngineId(engineId);
        translationTask.setTaskPayloadJSON(SerializationUtils.toJson(taskPayload));

        CreateJobRequest.CreateTaskDetail owTask = job.getTasks().get(1);
        owTask.setEngineId(veritoneService.getOwEngine().getId());

        CreateJobResponse createJobResponse = veritoneRestClient.createJobs(jobRequest);
        String veritoneJobId = createJobResponse.getInternalJobIds().get(0);
        LOGGER.info("Created Veritone job " + veritoneJobId + " for item " + item.getGuid());

        addOperationRunningLog(iu.getFormattedString("VeritoneTranslateItemsOperation.RunningLog.StartedVeritoneJobForItem",
                veritoneJobId, item.getGuid()));
        return createJobResponse;
    }

    private String normalizeTranslationResult(String text) {
        return text;
    }

    private void tagItems(BulkAnnotater bulkAnnotater, Set<Item> items, String tagName) throws IOException {
        LOGGER.info("Tagging " + items.size() + " items with tag " + tagName);
        bulkAnnotater.addTag(tagName, items);
        addExecutionLog(iu.getNumeralFormattedString("Operation.Log.TaggedItems", items.size(), tagName));
    }

    /**
     * Finds items carrying both tagName and this run's tempTag, subtracts itemsToKeep and removes
     * tagName from the rest, so items outside this run's scope are never touched. With an empty
     * itemsToKeep, every scope item carrying the tag loses it.
     */
    private void untagItems(BulkAnnotater bulkAnnotater, Set<Item> itemsToKeep, String tagName, String tempTag) throws IOException {
        String scopeItemsWithTagQuery = NuixUtils.addAndQuery("tag:\"" + tagName + "\"", "tag:\"" + tempTag + "\"");
        LOGGER.info("Searching for items with query: " + scopeItemsWithTagQuery);
        Set<Item> scopeItemsWithTag = executionContext.nuixCase.searchUnsorted(scopeItemsWithTagQuery);
        Set<Item> itemsToUntag = executionContext.nuixUtilities.getItemUtility().difference(scopeItemsWithTag, itemsToKeep);

        if (!itemsToUntag.isEmpty()) {
            LOGGER.info("Untagging " + itemsToUntag.size() + " items with tag " + tagName);
            bulkAnnotater.removeTag(tagName, itemsToUntag);
            addExecutionLog(iu.getNumeralFormattedString("Operation.Log.UntaggedItems", itemsToUntag.size(), tagName));
        }
    }

    /**
     * Removes the temporary tag from the items still carrying it, then deletes the tag from the
     * case; an IOException becomes a warning instead of failing cleanup. A null or empty tag skips
     * everything.
     */
    private void cleanUpTempTag(String tempTag) {
        if (tempTag != null && !tempTag.isEmpty()) {
            try {
                LOGGER.info("Searching for tag:" + tempTag);
                Set<Item> taggedItems = executionContext.nuixCase.searchUnsorted("tag:\"" + tempTag + "\"");
                if (!taggedItems.isEmpty()) {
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
    }

    @Override
    public void cleanUp() {
        super.cleanUp();
        cleanUpTempTag(tempTag);
    }

    /**
     * Used only in CHILD_ITEM mode: registers itemProcessed as the per-item callback and enables
     * calculateAuditedSize in the processing settings.
     */
    private Processor createProcessor() throws Exception {
        SimpleCase simpleCase = NuixUtils.getSimpleCase(executionContext.nuixCase);
        Processor processor = simpleCase.createProcessor();
        processor.whenItemProcessed(this::itemProcessed);
        processor.getProcessingSettings().put("calculateAuditedSize", true);

        return processor;
    }

    /**
     * Called by the processor for each processed item; it counts progress, updates the processed
     * volume from the job when one exists (errors are ignored), and records mime type and the
     * corrupted, encrypted and deleted flags.
     */
    private void itemProcessed(ProcessedItem processedItem) {
        processedItems.incrementAndGet();

        if (loadProcessingJob != null) {
            try {
                trackVolumeProcessed(loadProcessingJob.getBytesProcessed());
            } catch (Exception ignored) {
            }
        }

        addOperationRunningLog(iu.getFormattedString("OperationStats.Processed", String.join("/", processedItem.getPath())));

        trackItemProcessedIrregular(processedItem.getMimeType(),
                processedItem.isCorrupted(),
                processedItem.isEncrypted(),
                processedItem.isDeleted());
    }


    /**
     * The loaded count comes from the batch load whose id equals the job GUID; it stays 0 if none
     * matches or reading fails, and then the loaded-count log is left out. The traversed count is
     * the larger of the callback count and the job's own count, and utilizationScopeQuery is
     * pointed at that batch load.
     */
    private void handleLoadProcessingJobFinish(){
        printMemoryUsed("Memory used after finish");

        long loadedItems = 0L;

        for(BatchLoadDetails batchLoadDetails: executionContext.nuixCase.getBatchLoads()){
            if(batchLoadDetails.getBatchId().equals(loadProcessingJob.getJobGuid())) {
                try {
                    loadedItems = batchLoadDetails.getItems().size();
                } catch (IOException e) {
                    LOGGER.error("Error handling loadedItems", e);
                    addWarning(iu.getFormattedString("General.Warning.UnexpectedError", e.getLocalizedMessage()));
                }
            }
        }

        System.gc();

        printMemoryUsed("Memory used after clean-up");

        addExecutionLog(iu.getFormattedString("AddEvidenceOperation.Log.ProcessingMode", loadProcessingJob.getProcessingMode()));
        addExecutionLog(iu.getFormattedString("AddEvidenceOperation.Log.TraversedCount", iu.getNumeralString("General.Count.Items", Math.max(processedItems.get(), loadProcessingJob.getItemsProcessed()))));
        addExecutionLog(iu.getFormattedString("AddEvidenceOperation.Log.TraversedSize", FormattingUtils.sizeToDisplaySize(loadProcessingJob.getBytesProcessed())));

        if(loadedItems > 0) {
            addExecutionLog(iu.getFormattedString("AddEvidenceOperation.Log.LoadedCount", iu.getNumeralString("General.Count.Items", loadedItems)));
        }

        String batchLoadGuid = loadProcessingJob.getJobGuid();
        utilizationScopeQuery = "batch-load-guid:(" + batchLoadGuid + ")";
        addExecutionLog(iu.getFormattedString("AddEvidenceOperation.Log.BatchLoadGuid", loadProcessingJob.getJobGuid()));
    }

    /**
     * Returns null for missing or unavailable text and on IOException, and the filter treats null
     * as no text. With trimming on, bodyTextTrimmed is the negated result of copyItemText, which
     * also receives the marker "\n[Text Trimmed]"; when copyItemText returns false the item is
     * counted and gets warning metadata, otherwise that warning is cleared.
     */
    private String getItemText(Item item) {
        try {
            Text itemTextObject = item.getTextObject();
            if (itemTextObject == null || !itemTextObject.isAvailable()) {
                return null;
            }

            if (trimBodyTextEnabled) {
                StringBuilder itemTextBuilder = new StringBuilder();
                boolean bodyTextTrimmed = itemTextObject.usingText(reader ->
                        !ItemsUtils.copyItemText(reader, itemTextBuilder, trimBodyTextAt, "\n[Text Trimmed]"));

                if (bodyTextTrimmed) {
                    itemsTextTrimmed.incrementAndGet();
                    setItemVeritoneMetadata(item, "System|Warning",
                            iu.getString("VeritoneTranslateItemsOperation.ItemBodyTextTrimmed"));
                } else {
                    clearItemVeritoneMetadata(item, "System|Warning");
                }

                return itemTextBuilder.toString();
            } else {
                return itemTextObject.toString();
            }
        } catch (IOException e) {
            LOGGER.error("Error getting item " + item.getGuid() + " text", e);
            return null;
        }
    }

    /**
     * Names are prefixed with "Veritone|", so "System|Error" becomes "Veritone|System|Error"; the
     * old value is removed before the new one is put.
     */
    private void setItemVeritoneMetadata(Item item, String name, String value) {
        String effectiveName = "Veritone|" + name;
        ItemCustomMetadataMap customMetadata = item.getCustomMetadata();
        customMetadata.remove(effectiveName);
        customMetadata.put(effectiveName, value);
    }

    private void clearItemVeritoneMetadata(Item item, String name) {
        String effectiveName = "Veritone|" + name;
        ItemCustomMetadataMap customMetadata = item.getCustomMetadata();
        customMetadata.remove(effectiveName);
    }

    /**
     * Heap in use is total memory minus free memory of the JVM, logged in display units.
     */
    private void printMemoryUsed(String message){
        long memoryUsed = Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory();
        LOGGER.info(message + ": " + FormattingUtils.sizeToDisplaySize(memoryUsed));
    }

    @Override
    protected double getPercentageComplete() {
        return getProcessedItemsPercentageComplete(0.2, 0.8);
    }

    @Override
    public String getPrintablePercentageComplete(){
        String result = "";

        double percentageComplete = getNormalizedPercentageComplete();
        if(!Double.isNaN(percentageComplete)){
            result = String.format("%.2f%%",percentageComplete * 100);
        }

        if(stageName != null && !stageName.isEmpty()){
            result += " / "+ stageName;
        }

        if(stageItems > 0){
            if(!result.isEmpty()){
                result += " / ";
            }

            if(stageId == 0.2 || stageId == 1.2){
                result += iu.getNumeralString("VeritoneTranslateItemsOperation.Progress.ItemsProcessed", processedItems.get());
            }
        }
        return result;
    }

    @Override
    public OperationAlias getOperationAlias() {
        return OperationAlias.VERITONE_TRANSLATE_ITEMS;
    }

    /**
     * Per-item job that carries the text to upload and uses the item GUID as its file name, so the
     * uploaded text file is named after the item.
     */
    private static class ItemTranslationJob extends ItemVeritoneJob {
        String itemText;

        public ItemTranslationJob(Item item) {
            super(item);
        }


        @Override
        public String getFileName() {
            return item.getGuid();
        }

        public String getItemText() {
            return itemText;
        }

        public void setItemText(String itemText) {
            this.itemText = itemText;
        }
    }

    private transient Integer workerMemory = null;

    @Override
    public Integer getWorkerMemory() {
        if (executionContext.workflowBrokerWorkersCount <= 0) return null;
        if (workerMemory != null) return workerMemory;
        try {
            DummyParallelProcessingConfigurable configurable = new DummyParallelProcessingConfigurable();
            NuixWorkerUtils.setWorkerSettings( executionContext, this, configurable, false);
            workerMemory = Integer.parseInt(String.valueOf(configurable.getParallelProcessingSettings().get("workerMemory")));
        }catch(Exception exc){
            // Just swallow exception
        }
        return workerMemory;
    }

    @Override
    public Integer getAddedWorkerCount(){
        if(addedWorkerCount == null) return 0;
        return addedWorkerCount.get();
    }
}
