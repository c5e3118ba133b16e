/*
 * Runs the export on a background thread. It reads worker settings from workflow parameters,
 * searches the case with the scope query and picks a working folder. It then exports the hits
 * through runItems, either in one job or in consecutive parts of splitWorkAt items. Each job is
 * kept in exportProcessingJob so that pause, resume, stop, updateState and the progress methods
 * can reach it while it runs. Per-item events arrive through itemProcessed, failed counts add up
 * across parts, and progress within a part is mapped onto the whole run using partStartPercentage
 * and partSizePercentage.
 */
package com.ralravia.automate.workflow.core.execution.operations;

import com.ralravia.automate.utils.general.FormattingUtils;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.workflow.ExecutionState;
import com.ralravia.automate.workflow.core.utils.general.ConfigurationParser;
import com.ralravia.automate.workflow.core.utils.nuix.NuixUtils;
import com.ralravia.automate.workflow.core.utils.nuix.NuixWorkerUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import nuix.BatchExporter;
import nuix.ExportProcessingJob;
import nuix.Item;
import nuix.ItemEventInfo;

import org.apache.commons.io.FileUtils;

public class PopulateBinaryStoreOperationImplementation extends PopulateBinaryStoreOperation implements RemoteWorkerBasedOperation
{
    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(PopulateBinaryStoreOperation.class);
    /**
     * Stage names in order. The progress methods use each name's index, so reordering this list
     * changes both the percentage and which progress label is shown.
     */
    private static final transient List<String> exportStages = Arrays.asList("NATIVE", "STORED_EMAIL_FIXUP", "NUMBERING", "BINARY_STORE",
            "FILE_NAMING", "SET_FILE_TIMES", "DIGEST");
    private transient ExportProcessingJob exportProcessingJob;
    private transient String exportFolder;
    /**
     * Pause state last seen by updateState, so the disk-space warning is added or cleared once per
     * change rather than on every call.
     */
    private transient boolean isPaused;
    /**
     * These two fields hold the share of scoped items done before the current part and the share
     * the current part covers. Both stay 0 when the work is not split, which turns off the
     * rescaling in getPercentageComplete.
     */
    private transient double partStartPercentage;
    private transient double partSizePercentage;
    /**
     * Part number counted from 1, or 0 when the work is not split; the progress text shows it only
     * when it is above zero.
     */
    private transient int workPart;
    /**
     * Sum of the failed item counts from every job in this run.
     */
    private transient long totalFailedItems;
    private transient Integer workerMemory = null;
    /**
     * Counter passed to addRemoteWorkers for each job and read back by getAddedWorkerCount.
     */
    private transient AtomicInteger addedWorkerCount = new AtomicInteger(0);

    @Override
    protected void startTriggered() throws Exception
    {
        // The work runs on its own thread so the start call returns at once. Any throwable is
        // caught at the end, stored in exception, and turns the state to ERROR.
        startTriggerThread = new Thread(() -> {
            try {
                // Each parameter block stands alone. When the evaluated text is not an integer,
                // parseInt throws and the catch swallows it, so the context keeps its earlier
                // value, workflowParallelSettings is not set and nothing is logged.
                try {
                    executionContext.workflowLocalWorkersCount = Integer.parseInt(executionContext.evalParameters("{local_worker_count}", this));
                    executionContext.workflowParallelSettings = true;
                    addExecutionLog(iu.getFormattedString("General.Log.SettingLocalWorkerCountFromParameter", "{local_worker_count}", executionContext.workflowLocalWorkersCount));
                } catch (Exception e) {
                }

                try {
                    executionContext.workflowLocalWorkersMemoryMb = Integer.parseInt(executionContext.evalParameters("{local_worker_memory}", this));
                    executionContext.workflowParallelSettings = true;
                    addExecutionLog(iu.getFormattedString("General.Log.SettingLocalWorkerMemoryFromParameter", "{local_worker_memory}", executionContext.workflowLocalWorkersMemoryMb));
                } catch (Exception e) {
                }

                try {
                    executionContext.workflowBrokerWorkersCount = Integer.parseInt(executionContext.evalParameters("{broker_worker_count}", this));
                    executionContext.workflowParallelSettings = true;
                    addExecutionLog(iu.getFormattedString("General.Log.SettingBrokerWorkerCountFromParameter", "{broker_worker_count}", executionContext.workflowBrokerWorkersCount));
                } catch (Exception e) {
                }

                // Port and address are read together; if the port does not parse, the address is
                // not read either.
                try {
                    executionContext.jobBrokerPort = Integer.parseInt(executionContext.evalParameters("{job_worker_broker_port}", this));
                    executionContext.jobBrokerIp = executionContext.evalParameters("{job_worker_broker_ip}", this);

                } catch (Exception e) {
                }

                // Expands parameters inside the worker temp folder value before it is used as a
                // fallback below.
                executionContext.workflowLocalWorkersTempFolder = executionContext.evalParameters(executionContext.workflowLocalWorkersTempFolder, this); // May be a temp folder configured by last configuration operation

                executionContext.closeAllTabs();

                scope = executionContext.evalParameters(scope, this);

                addExecutionLog(iu.getFormattedString("PopulateBinaryStoreOperation.Log.ScopeQuery", scope));
                // The search result is held as a list and cut into parts with subList when
                // splitting.
                List<Item> itemsInScope = executionContext.nuixCase.search(scope);
                long itemsInScopeCount = itemsInScope.size();
                addExecutionLog(iu.getNumeralString("PopulateBinaryStoreOperation.Log.ScopeCount", itemsInScopeCount));
                // An empty search finishes the operation without creating an exporter or a job.
                if (itemsInScope.size() == 0) {
                    trackFinished();
                    return;
                }

                // The folder is chosen in this order: the tempFolder field as given, then the
                // context's worker temp folder, then the case location plus /temp. A subfolder is
                // then appended, for example /cases/a/temp/populate-binary-store.
                if (tempFolder == null || tempFolder.length() == 0) {
                    exportFolder = executionContext.workflowLocalWorkersTempFolder;
                    if (exportFolder == null || exportFolder.trim().length() == 0) {
                        LOGGER.info("Using worker temp folder inside case");
                        exportFolder = executionContext.nuixCase.getLocation() + "/temp";
                    } else {
                        LOGGER.info("Using worker temp folder from last configuration operation");
                    }
                } else {
                    exportFolder = tempFolder;
                }
                exportFolder += "/populate-binary-store";

                // Splitting happens only when it is enabled and the scope is larger than the
                // threshold; a scope of exactly splitWorkAt items runs as one job.
                if (splitWork && itemsInScopeCount > splitWorkAt) {
                    addExecutionLog(iu.getNumeralString("General.Log.SplitWorkAt", splitWorkAt));
                    LOGGER.info("Performing work in parts");
                    int addedForWork = 0;
                    workPart = 0;
                    while (addedForWork < itemsInScope.size()) {
                        // A stop request is checked between parts, so the loop ends before the
                        // next job is created.
                        if (stopRequested) {
                            trackStopped();
                            return;
                        }
                        List<Item> partItems = new ArrayList<>();
                        // Example with 250,000 items and parts of 100,000: the parts cover
                        // [0,100000), [100000,200000) and [200000,250000). Their start fractions
                        // are 0, 0.4 and 0.8, and their size fractions are 0.4, 0.4 and 0.2.
                        partStartPercentage = (double) addedForWork / (double) itemsInScope.size();
                        LOGGER.info("Exported in parts: " + addedForWork + " of " + itemsInScope.size());
                        workPart++;

                        // The min keeps the last part inside the list, so that part may hold fewer
                        // than splitWorkAt items.
                        int nextItemId = Math.min(addedForWork + splitWorkAt, itemsInScope.size());
                        partItems.addAll(itemsInScope.subList(addedForWork, nextItemId));
                        LOGGER.info("Preparing work on part from " + addedForWork + " to " + (nextItemId - 1));
                        addedForWork = nextItemId;
                        LOGGER.info("Added to part: " + addedForWork);

                        double trancheEndPercentage = (double) (addedForWork) / (double) (itemsInScope.size());
                        partSizePercentage = trancheEndPercentage - partStartPercentage;

                        LOGGER.info("Starting work on part " + workPart);
                        addExecutionLog(iu.getNumeralFormattedString("General.Log.WorkPart", partItems.size(), workPart));
                        // runItems waits until this part's job completes, so the parts run one
                        // after another.
                        runItems(partItems, workPart);
                    }
                    LOGGER.info("Exported in parts: " + addedForWork + " of " + itemsInScope.size());
                } else {
                    // Unsplit work passes part id 0, which leaves workPart and partSizePercentage
                    // at 0, so progress is reported without rescaling.
                    runItems(itemsInScope, 0);
                }

                if (totalFailedItems > 0) {
                    addWarning(iu.getNumeralString("PopulateBinaryStoreOperation.Warning.FailedToPopulateBinaryStoresOf", totalFailedItems));
                }

                // The populated count is the scope size minus the failures summed over all parts.
                addExecutionLog(iu.getNumeralString("PopulateBinaryStoreOperation.Log.PopulatedBinaryStoresOf", itemsInScopeCount - totalFailedItems));
                trackFinished();
            } catch (Throwable e) {
                LOGGER.error("Operation unchecked exception", e);
                exception = e;
                executionState = ExecutionState.ERROR;
            }
        });
        startTriggerThread.setName("Automate - Operation " + getOperationName());
        startTriggerThread.start();

    }

    private void runItems(List<Item> partItemsInScope, int partId) throws Exception {
        // Each call builds a new exporter on exportFolder, so the product, numbering, worker
        // settings and item callback are registered again for every part.
        BatchExporter batchExporter = executionContext.nuixUtilities.createBatchExporter(exportFolder);
        batchExporter.whenItemEventOccurs(this::itemProcessed);

        Map<String, Object> productOptions = new HashMap<>();
        productOptions.put("regenerateStored", true);
        productOptions.put("naming", "guid");
        batchExporter.addProduct("native", productOptions);

        Map<String, Object> numberingOptions = new HashMap<>();
        numberingOptions.put("createProductionSet", false);
        batchExporter.setNumberingOptions(numberingOptions);

        ConfigurationParser configurationParser = new ConfigurationParser();
        batchExporter.setParallelProcessingSettings(configurationParser.getParallelProcessingLegalExportSettings());

        // The last argument is true for the unsplit run (part 0) and for the first part (part 1),
        // and false for every later part.
        NuixWorkerUtils.setWorkerSettings(executionContext, this, batchExporter, partId <= 1);
        // Stored after the worker settings are applied, so that getWorkerMemory can report it.
        workerMemory = NuixWorkerUtils.getProcessorWorkerMemory(batchExporter);

        exportProcessingJob = batchExporter.exportItemsAsync(partItemsInScope);
        // The guid without dashes is only logged; getProcessingJobGuid returns the job's guid as
        // the job gives it.
        final String processingJobGuid = exportProcessingJob.getJobGuid().replace("-", "");
        LOGGER.info("Job Guid: " + processingJobGuid);

        if (stopRequested)
            trackStopped();

        // Remote workers are added after the job has started asynchronously, and the thread then
        // waits for the job to complete.
        NuixWorkerUtils.addRemoteWorkers(executionContext, this, exportProcessingJob, addedWorkerCount);

        NuixUtils.waitForProcessingJobToComplete(exportProcessingJob);

        if (executionState == ExecutionState.STOPPING)
            trackStopped();

        // Failures add up across parts.
        totalFailedItems += exportProcessingJob.getFailedItemCount();

        try {
            LOGGER.info("Deleting temporary folder " + exportFolder);
            // The working folder is deleted after every job, including between parts. A failed
            // delete is only logged and does not fail the operation.
            FileUtils.deleteDirectory(new File(exportFolder));
        } catch (IOException e) {
            LOGGER.warn("Cannot delete temporary folder.", e);
        }
    }

    @Override
    protected void resumeTriggered() {
        // Pause, resume and stop only pass the request on to the current job. Before the first job
        // exists they do nothing, and any exception the job throws is logged and swallowed.
        if (exportProcessingJob != null)
            try {
                exportProcessingJob.resume();
            } catch (Exception e) {
                LOGGER.error("Cannot resume job", e);
            }
    }

    @Override
    protected void pauseTriggered()
    {
        if (exportProcessingJob != null)
            try {
                exportProcessingJob.pause();
            } catch (Exception e) {
                LOGGER.error("Cannot pause job", e);
            }
    }

    @Override
    protected void stopTriggered()
    {
        if (exportProcessingJob != null)
            try {
                // The stage is logged to show how far the job had got when the stop was sent.
                LOGGER.info("Sending stop command while job is in state " + exportProcessingJob.getCurrentStage());
                exportProcessingJob.stop();
            } catch (Exception e) {
                LOGGER.error("Cannot stop job", e);
            }
    }

    @Override
    public synchronized void updateState() {
        if (exportProcessingJob != null) {
            if (!isPaused && exportProcessingJob.hasPaused()) {
                isPaused = true;
                addTransientWarning(getOperationName() + " temporarily halted due to insufficient free disk space.", false);
            }

            if (isPaused && !exportProcessingJob.hasPaused()) {
                isPaused = false;
                addTransientWarning(getOperationName() + " temporarily halted due to insufficient free disk space.", true);
            }
        }
    }

    @Override
    protected double getPercentageComplete() {
        double percentageComplete = 0;
        if (exportProcessingJob != null)
            try {
                // Within a job, progress is the current stage's index plus that stage's exported
                // fraction, divided by seven stages. For example, in BINARY_STORE (index 3) with
                // 50 of 100 items done, (3 + 0.5) / 7 = 0.5.
                String exportStage = exportProcessingJob.getCurrentStage();
                double currentStageIndex = exportStages.indexOf(exportStage);
                double totalStages = exportStages.size();
                long totalItems = exportProcessingJob.getTotalItemCount();
                long itemsExported = exportProcessingJob.getCurrentStageExportedItemsCount();
                double stagePercentComplete = totalItems > 0 ? (double) itemsExported / totalItems : 0.0D;
                percentageComplete = (stagePercentComplete + currentStageIndex) / totalStages;
            } catch (Exception e) {
                if (LOGGER.isDebugEnabled())
                    LOGGER.debug("Cannot get progress.", e);
            }

        // The result is held between 0.0001 and 0.9999, except that the lower bound is skipped at
        // NOT_STARTED and the upper bound at FINISHED, so a running job shows neither 0% nor 100%.
        if (executionState != ExecutionState.FINISHED)
            percentageComplete = Math.min(percentageComplete, 0.9999d);

        if (executionState != ExecutionState.NOT_STARTED)
            percentageComplete = Math.max(percentageComplete, 0.0001d);

        // In split mode the job's fraction is mapped onto the whole run: 0.5 in the second part of
        // the example above gives 0.5 * 0.4 + 0.4 = 0.6.
        if (partSizePercentage > 0.0D)
            percentageComplete = percentageComplete * partSizePercentage + partStartPercentage;

        return percentageComplete;
    }

    @Override
    public String getPrintablePercentageComplete() {
        String result = "";

        double percentageComplete = getNormalizedPercentageComplete();
        if (!Double.isNaN(percentageComplete))
            result = String.format("%.2f%%", percentageComplete * 100);

        // Without a job or stage, the text ends with an initializing label; otherwise it adds the
        // part number and a label for the current stage.
        if (exportProcessingJob != null && exportProcessingJob.getCurrentStage() != null) {
            if (workPart > 0)
                result += " / " + iu.getFormattedString("General.Progress.Part", workPart);

            try {
                String currentStage = exportProcessingJob.getCurrentStage();
                int currentStageIndex = exportStages.indexOf(currentStage);
                String exportStage;
                // Indices 0 to 2, and an unknown stage (-1), show a preparing label. Index 3,
                // BINARY_STORE, shows the exported item count with the stage name, and later
                // stages show a clean-up label.
                if (currentStageIndex < 3) {
                    exportStage = iu.getString("PopulateBinaryStoreOperation.Progress.PreparingItems");
                } else if (currentStageIndex == 3) {
                    exportStage = iu.getNumeralFormattedString("PopulateBinaryStoreOperation.Progress.ExportStage",
                            exportProcessingJob.getCurrentStageExportedItemsCount(), FormattingUtils.stageToString(currentStage.toLowerCase()));
                } else {
                    exportStage = iu.getString("PopulateBinaryStoreOperation.Progress.CleanUp");
                }

                // The percentage and part text built so far are combined with the stage label into
                // one formatted result.
                result = iu.getFormattedString("PopulateBinaryStoreOperation.Progress.ExportStageResult", result, exportStage);
            } catch (Exception e) {
                if (LOGGER.isDebugEnabled())
                    LOGGER.debug("Cannot get job stage.", e);
            }

        } else {
            String exportStage;
            exportStage = iu.getString("PopulateBinaryStoreOperation.Progress.Initializing");
            if (result.length() > 0) {
                result += " / ";
            }
            result += exportStage;
        }

        return result;
    }

    @Override
    public String getProcessingJobGuid() {
        if (exportProcessingJob != null)
            return exportProcessingJob.getJobGuid();
        return null;
    }

    /**
     * Callback registered on each exporter. A missing item falls back to type unknown and path
     * N/A, and a missing stage falls back to exported, which also forms the message key
     * MimeType.Stage.<stage>.
     */
    public void itemProcessed(ItemEventInfo itemEventInfo) {
        Item processedItem = itemEventInfo.getItem();
        String mimeType = "unknown";
        String pathName = "N/A";

        if (processedItem != null) {
            pathName = String.join("/", processedItem.getPathNames());
            mimeType = processedItem.getType().getName();
        }

        String stage = itemEventInfo.getStage() == null ? "exported" : itemEventInfo.getStage();
        String translatedStage = iu.getString("MimeType.Stage." + stage);
        addOperationRunningLog(iu.getFormattedString("OperationStats.ExportedStage", translatedStage, pathName));
        // The item is counted as failed when the event carries a failure.
        trackItemProcessedFailed(mimeType, stage, itemEventInfo.getFailure() != null);
    }

    @Override
    public Integer getWorkerMemory()
    {
        // Worker memory is reported only when broker workers are configured; a count of 0 or less
        // gives null.
        if (executionContext.workflowBrokerWorkersCount <= 0) {
            return null;
        }
        return workerMemory;
    }

    @Override
    public Integer getAddedWorkerCount()
    {
        // A null counter reads as 0.
        if (addedWorkerCount == null) {
            return 0;
        }
        return addedWorkerCount.get();
    }
}
