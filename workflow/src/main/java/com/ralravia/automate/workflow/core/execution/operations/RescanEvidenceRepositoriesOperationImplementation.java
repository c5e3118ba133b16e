/*
 * Rescans a case's evidence repositories and processes any new evidence with the Nuix processor,
 * as a pausable and stoppable workflow operation. `startTriggered` checks worker settings, then on
 * a background thread it creates the processor, applies configuration, processing and parallel
 * settings, registers `itemProcessed` as the per-item callback, rescans, starts the job
 * asynchronously, attaches remote workers and waits. The synchronized `updateState` detects pause
 * transitions and the finished job, gathers statistics from the case's batch loads, and picks the
 * outcome from `noNewEvidenceContinueMode`. `loadProcessingJob` is the state shared by the pause,
 * resume, stop and progress methods.
 */
package com.ralravia.automate.workflow.core.execution.operations;

import com.ralravia.automate.utils.general.FormattingUtils;
import com.ralravia.automate.utils.licence.services.metrics.Activity;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.ui.OperationAlias;
import com.ralravia.automate.utils.utilization.OperationType;
import com.ralravia.automate.utils.utilization.consumption.ConsumptionSubType;
import com.ralravia.automate.utils.workflow.ExecutionState;
import com.ralravia.automate.workflow.core.execution.annotations.ExcludeFromPrintableOptions;
import com.ralravia.automate.workflow.core.execution.options.rescanevidencerepositories.ContinueMode;
import com.ralravia.automate.workflow.core.nuix.DummyParallelProcessingConfigurable;
import com.ralravia.automate.workflow.core.utils.nuix.NuixUtils;
import com.ralravia.automate.workflow.core.utils.nuix.NuixWorkerUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import nuix.BatchLoadDetails;
import nuix.EvidenceContainer;
import nuix.LicenceException;
import nuix.ProcessedItem;
import nuix.SimpleCase;

/**
 * Operation that rescans the case's evidence repositories and processes any newly discovered evidence with the
 * configured profiles. When no new evidence is loaded, the outcome depends on noNewEvidenceContinueMode.
 */
public class RescanEvidenceRepositoriesOperationImplementation extends ProcessorMimeTypeVolumesUtilizationOperation implements RemoteWorkerBasedOperation {

    // region Private Fields

    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(RescanEvidenceRepositoriesOperation.class);

    /**
     * Compared only in `updateState`, and only when the finished job processed no items.
     */
    @ExcludeFromPrintableOptions
    public ContinueMode noNewEvidenceContinueMode = ContinueMode.STOP_WITH_ERROR;

    // endregion

    // region Private Transient Fields

    private transient AtomicLong processedItems;
    /**
     * Remembers the last observed `hasPaused` value, so each pause or resume adds its transient
     * warning exactly once.
     */
    private transient boolean isPaused;
    /**
     * Stays null until the job finishes, then becomes `batch-load-guid:` followed by the job GUID.
     */
    private transient String utilizationScopeQuery;

    /**
     * Passed to `NuixWorkerUtils.addRemoteWorkers` to be filled, and read back by
     * `getAddedWorkerCount`.
     */
    private transient AtomicInteger addedWorkerCount = new AtomicInteger(0);

    // endregion

    @Override
    public void startTriggered() throws Exception {
        // Reset on each start, so a rerun counts from zero.
        processedItems = new AtomicLong(0);
        timeZoneId = executionContext.evalParameters(timeZoneId, this);

        // These run before the thread is created, so any exception they throw reaches the caller
        // of `startTriggered` rather than the thread's catch.
        setWorkerSettings(); //Setting on RemoteWorkerBasedOperation
        NuixWorkerUtils.verifyWorkerSettings(executionContext, this);

        executionContext.closeAllTabs();

        RescanEvidenceRepositoriesOperationImplementation currentOperation = this;

        startTriggerThread = new Thread(()->{
            try {
                initializeProcessingProfileBuilder();

                try {
                    SimpleCase simpleCase = NuixUtils.getSimpleCase(executionContext.nuixCase);
                    processor = simpleCase.createProcessor();

                } catch (Exception e) {
                    // A processor that cannot be created ends the run with a dedicated message
                    // that wraps the cause.
                    LOGGER.error("Cannot create processor", e);
                    this.exception = new Exception(iu.getString("RescanEvidenceRepositoriesOperation.Exception.CannotAccessNuixProcessor"), e);
                    executionState = ExecutionState.ERROR;
                    return;
                }

                setConfigurationProfileSettings();

                //region Setting Parallel Processing settings
                Map<String, Object> overWritingParallelProcessingSettings = new HashMap<>();
                // With a job broker configured, its address is passed as `workerBrokerAddress` in
                // `ip:port` form.
                if(executionContext.jobBrokerIp != null){
                    addExecutionLog(iu.getFormattedString("General.Log.JobRemoteBroker", executionContext.jobBrokerIp + ":" + executionContext.jobBrokerPort));
                    overWritingParallelProcessingSettings.put("workerBrokerAddress", "" + executionContext.jobBrokerIp + ":" + executionContext.jobBrokerPort);
                }

                // Both receive the same map: processing-profile settings first, then worker
                // parallel settings.
                setProcessingProfileSettings(overWritingParallelProcessingSettings);
                setWorkerParallelSettings(overWritingParallelProcessingSettings);
                //endregion

                //region Apply profile, log memory usage
                applyProcessingProfile();

                // Used heap is total heap minus free heap; it is logged again after the job and
                // after garbage collection for comparison.
                long memoryUsed = Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory();
                LOGGER.info("Memory used before start: "+ FormattingUtils.sizeToDisplaySize(memoryUsed));
                //endregion

                // Setup processor event handlers
                processor.whenItemProcessed((ProcessedItem pi)-> this.itemProcessed(pi));

                // This is the last point at which a stop request is checked on this thread. Once
                // the job exists, `stopTriggered` stops it instead.
                if(stopRequested){
                    trackStopped();
                    return;
                }

                // The flag only chooses the log message. Whether new evidence was loaded is
                // decided later in `updateState`, from the job's processed-item count.
                boolean discoveredNewEvidence = false;
                List<EvidenceContainer> evidenceContainers = processor.rescanEvidenceRepositories(true);

                for (EvidenceContainer evidenceContainer : evidenceContainers) {
                    addExecutionLog(iu.getFormattedString("RescanEvidenceRepositoriesOperation.Log.DiscoveredNewEvidence", evidenceContainer.getName()));
                    discoveredNewEvidence = true;
                }

                if(!discoveredNewEvidence){
                    addExecutionLog(iu.getString("RescanEvidenceRepositoriesOperation.Log.DidNotDiscoverNewEvidence"));
                }

                // Set on the processor's settings immediately before `processAsync` starts the
                // job.
                processor.getProcessingSettings().put("calculateAuditedSize", true);
                loadProcessingJob = processor.processAsync();
                // Hyphens are removed only for this log line; the stored batch ID is compared with
                // the unmodified GUID.
                String processingJobGuid = loadProcessingJob.getJobGuid().replace("-", "");
                LOGGER.info("Job Guid: " + processingJobGuid);

                // Workers are attached after the job starts because `addRemoteWorkers` needs the
                // running job.
                NuixWorkerUtils.addRemoteWorkers(executionContext, currentOperation, loadProcessingJob, addedWorkerCount);

                // Blocks this thread until the job completes; finishing bookkeeping is left to
                // `updateState`.
                NuixUtils.waitForProcessingJobToComplete(loadProcessingJob);

                // A stop requested during the job is recorded here once the wait returns.
                if(executionState == ExecutionState.STOPPING){
                    trackStopped();
                }

            } catch (Throwable e) {
                LOGGER.error("Operation unchecked exception", e);
                exception = e;
                executionState = ExecutionState.ERROR;
            }
        });
        startTriggerThread.setName("Automate - Operation " + getOperationName());
        startTriggerThread.start();
    }

    @Override
    public void resumeTriggered() {
        try {
            loadProcessingJob.resume();
        } catch (Exception e) {
            LOGGER.error("resumeTriggered() triggered", e);
        }
    }

    @Override
    public void pauseTriggered() {
        try {
            loadProcessingJob.pause();
        } catch (Exception e) {
            LOGGER.error("pauseTriggered() triggered", e);
        }
    }

    @Override
    protected void stopTriggered(){
        LOGGER.info("Stop triggered");

        // Resends stop once a second for as long as the state is STOPPING. The loop ends when
        // `updateState` records the stop or when a `LicenceException` switches the state to ERROR.
        Thread thread = new Thread(()->{
            while(executionState == ExecutionState.STOPPING){
                try{
                    if(loadProcessingJob != null){
                        LOGGER.info("Sending stop command");
                        loadProcessingJob.stop();
                    }
                } catch (LicenceException e) {
                    exception = e;
                    executionState = ExecutionState.ERROR;
                } catch (Exception e) {
                    LOGGER.warn("Cannot stop job", e);
                }
                // An interrupted sleep is ignored and the loop carries on.
                try{Thread.sleep(1000);}catch (InterruptedException eInt){}
            }
        });

        thread.setName("Automate - Operation " + getOperationName());
        thread.start();
    }

    @Override
    public synchronized void updateState() {
        if(loadProcessingJob != null){
            if(!isPaused && loadProcessingJob.hasPaused()){
                isPaused = true;
                addTransientWarning(getOperationName() + " temporarily halted due to insufficient free disk space.", false);
            }

            if(isPaused && !loadProcessingJob.hasPaused()){
                isPaused = false;
                addTransientWarning(getOperationName() + " temporarily halted due to insufficient free disk space.", true);
            }

            if (
                    executionState == ExecutionState.RUNNING ||
                            executionState == ExecutionState.PAUSING
            ) {
                if (loadProcessingJob.hasFinished()) {
                    long memoryUsed = Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory();
                    LOGGER.info("Memory used after finish: "+ FormattingUtils.sizeToDisplaySize(memoryUsed));
                    BatchLoadDetails lastBatchLoad = null;
                    for (BatchLoadDetails batchLoadDetails : executionContext.nuixCase.getBatchLoads()) {
                        if(lastBatchLoad == null || batchLoadDetails.getLoaded().isAfter(lastBatchLoad.getLoaded())){
                            lastBatchLoad = batchLoadDetails;
                        }
                    }

                    // Collects garbage before measuring, so the logged figure reflects memory
                    // still in use after the job.
                    System.gc();
                    memoryUsed = Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory();
                    LOGGER.info("Memory used after clean-up: "+ FormattingUtils.sizeToDisplaySize(memoryUsed));

                    // The start thread may still be inside `waitForProcessingJobToComplete`; it is
                    // interrupted, then joined for at most 60 seconds, before the case is read.
                    if (startTriggerThread != null && startTriggerThread.isAlive()) {
                        LOGGER.info("Interrupting startTriggerThread");
                        startTriggerThread.interrupt();
                    }

                    if (startTriggerThread != null) {
                        try {
                            LOGGER.info("Waiting 60s for startTriggerThread to complete");
                            startTriggerThread.join(60000);
                        } catch (InterruptedException e) {
                            LOGGER.warn("Could not wait for startTriggerThread to finish", e);
                        }
                    }

                    long loadedItems = 0;
                    // The loaded count comes from the batch load whose ID equals the job GUID. It
                    // stays 0 when none matches, and a read failure becomes a warning rather than
                    // an error.
                    for (BatchLoadDetails batchLoadDetails : executionContext.nuixCase.getBatchLoads()) {
                        if(batchLoadDetails.getBatchId().equals(loadProcessingJob.getJobGuid())){
                            try{
                                loadedItems = batchLoadDetails.getItems().size();
                            } catch (IOException e) {
                                LOGGER.error("Error handling loadedItems", e);
                                addWarning(iu.getFormattedString("RescanEvidenceRepositoriesOperation.Warning.UnexpectedErrorEncountered", e.getLocalizedMessage()));
                            }
                        }
                    }

                    addExecutionLog(iu.getFormattedString("RescanEvidenceRepositoriesOperation.Log.ProcessingMode", loadProcessingJob.getProcessingMode()));
                    // Takes the larger of the callback count and the job's own count, since the
                    // two can differ.
                    addExecutionLog(iu.getNumeralString("RescanEvidenceRepositoriesOperation.Log.TraversedCount", Math.max(processedItems.get(), loadProcessingJob.getItemsProcessed())));
                    addExecutionLog(iu.getFormattedString("RescanEvidenceRepositoriesOperation.Log.TraversedSize", FormattingUtils.sizeToDisplaySize(loadProcessingJob.getBytesProcessed())));
                    if(loadedItems > 0) {
                        addExecutionLog(iu.getNumeralString("RescanEvidenceRepositoriesOperation.Log.LoadedCount", loadedItems));
                    }

                    utilizationScopeQuery = "batch-load-guid:"+loadProcessingJob.getJobGuid();
                    addExecutionLog(iu.getFormattedString("RescanEvidenceRepositoriesOperation.Log.BatchLoadGuid", loadProcessingJob.getJobGuid()));

                    // New evidence is judged by the job's processed-item count, not by how many
                    // containers the rescan returned.
                    boolean loadedNewEvidence = loadProcessingJob.getItemsProcessed() > 0L;

                    if (!loadedNewEvidence) {
                        if (noNewEvidenceContinueMode == ContinueMode.STOP_WITH_ERROR) {
                            LOGGER.error("No new evidence was found in repository");
                            // Ends in ERROR and returns without calling `trackFinished`.
                            this.exception = new IllegalStateException(iu.getString("RescanEvidenceRepositoriesOperation.Exception.NoNewEvidence"));
                            this.executionState = ExecutionState.ERROR;
                            return;
                        } else if (noNewEvidenceContinueMode == ContinueMode.CONTINUE_WITH_WARNING) {
                            addWarning(iu.getString("RescanEvidenceRepositoriesOperation.Warning.NoNewEvidenceInRepository"));
                            trackFinished();
                        } else if (noNewEvidenceContinueMode == ContinueMode.FINISH) {
                            addExecutionLog(iu.getString("RescanEvidenceRepositoriesOperation.Log.NoNewEvidence"));
                            // Points the workflow past its last operation, for example position 6
                            // in a five-operation workflow.
                            executionContext.workflowExecution.setNextWorkflowExecutionPosition(executionContext.workflowExecution.getWorkflow().getOperations().size() + 1);
                            trackFinished();
                        }
                    } else {
                        trackFinished();
                    }
                }
            } else if(executionState == ExecutionState.STOPPING && loadProcessingJob.hasFinished()){
                trackStopped();
            }
        }
    }

    @Override
    protected double getPercentageComplete() {
        // Progress is computed only when both byte counts are positive; otherwise -1 signals
        // that progress is unknown. For example, 50 of 200 bytes gives 0.25, capped at 0.9999
        // until the job has finished.
        if(loadProcessingJob != null && loadProcessingJob.getBytesProcessed() > 0 && loadProcessingJob.getJobSizeTotalBytes() > 0){
            double calculatedPercentageComplete = (double)loadProcessingJob.getBytesProcessed() / (double)loadProcessingJob.getJobSizeTotalBytes();
            double maxValidPercentageComplete = 0.9999;
            if(loadProcessingJob.hasFinished()){
                maxValidPercentageComplete = 1;
            }
            return Math.min(calculatedPercentageComplete, maxValidPercentageComplete);
        } else {
            return -1;
        }
    }

    @Override
    public String getPrintablePercentageComplete() {
        String result = "";
        if(loadProcessingJob != null){
            double percentageComplete = getNormalizedPercentageComplete();

            if (percentageComplete > 0) {
                result += String.format("%.2f%%", percentageComplete * 100) + " / ";
            }

            try{result += iu.getNumeralString("RescanEvidenceRepositoriesOperation.Progress.ItemsProcessed",Math.max(processedItems.get(), loadProcessingJob.getItemsProcessed()));}catch (Exception e){}

            try{if(loadProcessingJob.getBytesProcessed() > 0){
                result += iu.getFormattedString("RescanEvidenceRepositoriesOperation.Progress.BytesProcessed", FormattingUtils.sizeToDisplaySize(loadProcessingJob.getBytesProcessed()));
            }}catch (Exception e){}
        }
        return result;
    }

    /**
     * This method is called when a ProcessedItem is reported as done processing
     */
    @SuppressWarnings("UnusedDeclaration")
    public void itemProcessed(ProcessedItem processedItem) {
        // Runs on the processor's callback, alongside the job's own item count.
        processedItems.incrementAndGet();

        if(loadProcessingJob != null){
            // Reports the job's cumulative byte count rather than a per-item size.
            try{trackVolumeProcessed(loadProcessingJob.getBytesProcessed());}catch (Exception e){}
        }
        addOperationRunningLog(iu.getFormattedString("OperationStats.Processed", String.join("/", processedItem.getPath())));

        // Passes each item's MIME type and its corrupted, encrypted and deleted flags to the
        // irregular-item statistics.
        trackItemProcessedIrregular(
                processedItem.getMimeType(),
                processedItem.isCorrupted(),
                processedItem.isEncrypted(),
                processedItem.isDeleted()
        );
    }

    @Override
    public String getOperationName() {
        return iu.getString("RescanEvidenceRepositoriesOperation.Property.Name");
    }

    @Override
    public OperationAlias getOperationAlias() {
        return OperationAlias.RESCAN_EVIDENCE_REPOSITORIES;
    }

    @Override
    public OperationType getOperationType() {
        return OperationType.LOAD;
    }

    @Override
    public Activity getActivity() {
        return Activity.LOAD;
    }

    @Override
    public String getUtilizationScopeQuery() {
        return utilizationScopeQuery;
    }

    @Override
    public String getProcessingJobGuid() {
        // Null until `processAsync` has created the job.
        if(loadProcessingJob != null){
            return loadProcessingJob.getJobGuid();
        }
        return null;
    }

    @Override
    protected ConsumptionSubType getConsumptionSubType() {
        return ConsumptionSubType.LOAD;
    }

    //region Implementation of RemoteWorkerBasedOperation

    //region Private Transient Fields
    private transient Integer workerMemory = null;
    //endregion

    /**
     * Returns the worker memory configuration.
     * <p>
     * If no workers are available in the system, it returns {@code null}.
     * If the worker memory has already been determined, it returns the cached value.
     * Otherwise, it retrieves the worker settings and attempts to convert the worker memory setting to an {@code Integer}.
     * </p>
     *
     * @return The worker memory configuration as an {@code Integer}, or {@code null} if no workers are available or if the memory cannot be determined.
     */
    @Override
    public Integer getWorkerMemory() {
        if(executionContext.workflowBrokerWorkersCount <= 0){
            return null;
        }
        if(workerMemory != null){
            return workerMemory;
        }

        try{
            // Applies the same worker settings to a throwaway configurable and reads
            // `workerMemory` back from it. If parsing fails, the field stays null and the next
            // call tries again, because the value is cached only on success.
            DummyParallelProcessingConfigurable configurable = new DummyParallelProcessingConfigurable();
            NuixWorkerUtils.setWorkerSettings(executionContext, this, configurable, false);
            workerMemory = Integer.parseInt(String.valueOf(configurable.getParallelProcessingSettings().get("workerMemory")));
        } catch (Exception e){
            // Ignore
        }
        return workerMemory;
    }

    @Override
    public Integer getAddedWorkerCount(){
        // Guards against a null counter, returning 0 instead of throwing.
        if(addedWorkerCount == null){
            return 0;
        }

        return addedWorkerCount.get();
    }

    //endregion
}
