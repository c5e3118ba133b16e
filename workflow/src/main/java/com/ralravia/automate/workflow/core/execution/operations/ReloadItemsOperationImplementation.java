/*
 * Reloads the case items that match a scope query from their source data with a processing job,
 * doing the work on a background thread while updateState watches for the end of the job.
 * startTriggered evaluates the options on the calling thread. The thread then finds the items, can
 * swap inaccessible items for their encrypted source and delete that source's children, and starts
 * an asynchronous reload job with remote workers. The per-item callback, updateState and the
 * progress getters share the transient stage fields. Once the job has finished, updateState can
 * exclude original encrypted documents, records the batch-load scope query and tracks completion,
 * and getOperationConsumption adds a negative removed-data event.
 */
package com.ralravia.automate.workflow.core.execution.operations;

import com.ralravia.automate.utils.general.ExceptionUtils;
import com.ralravia.automate.utils.general.FormattingUtils;
import com.ralravia.automate.utils.general.UidUtils;
import com.ralravia.automate.utils.licence.services.metrics.Activity;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.ui.OperationAlias;
import com.ralravia.automate.utils.utilization.OperationType;
import com.ralravia.automate.utils.utilization.consumption.Consumption;
import com.ralravia.automate.utils.utilization.consumption.ConsumptionEvent;
import com.ralravia.automate.utils.utilization.consumption.ConsumptionSubType;
import com.ralravia.automate.utils.utilization.consumption.ConsumptionType;
import com.ralravia.automate.utils.workflow.ExecutionState;
import com.ralravia.automate.workflow.core.execution.annotations.ExcludeFromPrintableOptions;
import com.ralravia.automate.workflow.core.utils.nuix.NuixUtils;
import com.ralravia.automate.workflow.core.utils.nuix.NuixWorkerUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import nuix.BatchLoadDetails;
import nuix.Item;
import nuix.LicenceException;
import nuix.ProcessedItem;
import nuix.SimpleCase;

public class ReloadItemsOperationImplementation extends ProcessorMimeTypeVolumesUtilizationOperation implements WorkerBasedOperation
{
	private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(ReloadItemsOperationImplementation.class);

	public String scope;
	public boolean deleteEncryptedInaccessible;
	@ExcludeFromPrintableOptions
	public boolean excludeOriginalEncryptedDocuments;
	@ExcludeFromPrintableOptions
	public String exclusionName;

	/**
	 * Walks up from the item's parent past every "filesystem/directory" item and returns the first
	 * ancestor of another type, or null if it runs out of parents; for a file X in folder D inside
	 * archive Z, it returns Z.
	 */
	private Item getItemEncryptedSource(Item item){
		Item encryptedSource = item.getParent();

		while(encryptedSource != null && encryptedSource.getType().getName().equals("filesystem/directory")){
			encryptedSource = encryptedSource.getParent();
		}

		return encryptedSource;
	}
	/**
	 * Progress state is written by the start thread and by the processor callback and read by the
	 * progress getters; processedItems and stageTotalItems are replaced at the start of each
	 * stage.
	 */
	private transient String stageName;
	private transient AtomicLong processedItems;
	private transient long stageTotalItems;
	private transient int stageId;
	private transient int stageCount;
	private transient boolean isPaused;
	private transient String utilizationScopeQuery;
	private transient AtomicInteger addedWorkerCount = new AtomicInteger(0);
	/**
	 * Audit size of the scope taken before the reload, reported negated as removed data in
	 * getOperationConsumption.
	 */
	private transient long itemsVolumeRemoved;

	@Override
	public void startTriggered() throws Exception{
		//region INITIAL VERIFICATION
		scope = executionContext.evalParameters(scope, this);
		// Only the scope, exclusion name and time zone go through parameter evaluation, and this
		// happens on the calling thread before the worker settings are verified.
		exclusionName = executionContext.evalParameters(exclusionName, this);
		timeZoneId = executionContext.evalParameters(timeZoneId, this);
		addExecutionLog(iu.getFormattedString("ReloadItemsOperation.Log.ScopeQuery", scope));
		setWorkerSettings();
		NuixWorkerUtils.verifyWorkerSettings(executionContext, this);
		//endregion
		executionContext.jobBrokerIp = null;

		executionContext.closeAllTabs();

		// The remaining steps run on this thread, so startTriggered returns at once; failures are
		// reported through exception and executionState, not thrown.
		startTriggerThread = new Thread(()->{
			try {
				initializeProcessingProfileBuilder();

                // stageCount stays 1 and stageId stays 0, so the percentage starts again from zero
                // at each of the three stages.
                stageCount = 1;
                stageId = 0;
                stageName = iu.getString("ReloadItemsOperation.Stage.IdentifyingItems");
                processedItems = new AtomicLong(0L);
                Set<Item> items = executionContext.nuixCase.searchUnsorted(scope);
                stageTotalItems = items.size();
                long itemsInScopeCount = items.size();
                addExecutionLog(iu.getNumeralString("ReloadItemsOperation.Log.ScopeCount", itemsInScopeCount));
                itemsVolumeRemoved = executionContext.nuixCase.getStatistics().getAuditSize(scope);

                if(itemsInScopeCount == 0){
                    addWarning(iu.getString("ReloadItemsOperation.Warning.ZeroScopeItems"));
                }

                // Without the delete option, the search result set itself is reloaded; with it, a
                // new set is built.
                Set<Item> itemsToReload = deleteEncryptedInaccessible ? new HashSet<>() : items;
                Set<Item> itemsToDelete = new HashSet<>();

                if(deleteEncryptedInaccessible) {
                    addExecutionLog(iu.getString("ReloadItemsOperation.Log.DeleteEncryptedInaccessible"));
                    for (Item item : items) {
                        // An inaccessible item is replaced by its encrypted source, and all of
                        // that source's children are queued for deletion; for archive Z holding
                        // inaccessible X, Z is reloaded and X and its siblings are removed.
                        if (item.getType().getName().equals("filesystem/inaccessible")) {
                            Item encryptedSource = getItemEncryptedSource(item);
                            itemsToReload.add(encryptedSource);
                            itemsToDelete.addAll(encryptedSource.getChildren());
                        } else {
                            itemsToReload.add(item);
                        }

                        processedItems.incrementAndGet();
                    }
                    // Items that will be deleted are reloaded through their encrypted source instead.
                    itemsToReload.removeAll(itemsToDelete);
                }

                processedItems = new AtomicLong(0L);
                stageTotalItems = itemsToDelete.size();
                stageName = iu.getString("ReloadItemsOperation.Stage.DeletingItems");
                AtomicLong itemsFailedDeletion = new AtomicLong(0);
                // Deletion runs under case write access; a failed deletion is counted and logged
                // but still advances progress, and the loop carries on with the next item.
                executionContext.nuixCase.withWriteAccess(() -> {
                    LOGGER.info("Deleting items");
					for (Item item: itemsToDelete){
						LOGGER.info("Deleting item "+item.getGuid()+"\t"+item.getName());
						try {
							item.removeItemAndDescendants();
						} catch (IOException e) {
							itemsFailedDeletion.incrementAndGet();
							LOGGER.error("Cannot delete item "+item.getGuid(), e);
						}
						processedItems.incrementAndGet();
					}
				});

                processedItems = new AtomicLong(0L);
                stageTotalItems = itemsToReload.size();
                stageName = iu.getString("ReloadItemsOperation.Stage.ReloadingItems");

                try {
                    // If the processor cannot be created, the thread ends in ERROR before any
                    // settings are applied.
                    SimpleCase simpleCase = NuixUtils.getSimpleCase(executionContext.nuixCase);
                    processor = simpleCase.createProcessor();
				} catch (Exception e) {
					LOGGER.error("Cannot create processor", e);
					exception = new Exception(iu.getString("ReloadItemsOperation.Exception.CannotAccessNuixProcessor"));
					executionState = ExecutionState.ERROR;
                    return;
				}

                try{
					//region PROCESSING SETTINGS CONFIGURATION
					setConfigurationProfileSettings();
					setProcessingProfileSettingsToProcessor(new HashMap());
					setWorkerParallelSettings();
					applyProcessingProfileAsProcessorSettings();
					//endregion

					//region MEMORY CHECK
					long memoryUsed = Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory();
					LOGGER.info("Memory used before start: "+FormattingUtils.sizeToDisplaySize(memoryUsed));
					//endregion

					//region START PROCESSING
					processor.whenItemProcessed(this::itemProcessed);
					if (stopRequested){
						trackStopped();
						return;
					}

					setDecryptionSettings();

                    // The reload set and the audited-size setting are both in place before
                    // processAsync starts the job.
                    processor.reloadItemsFromSourceData(itemsToReload);
                    processor.getProcessingSettings().put("calculateAuditedSize", true);
                    loadProcessingJob = processor.processAsync();

					// Remote workers are attached to the running job, and the number added is kept
					// in addedWorkerCount.
					NuixWorkerUtils.addRemoteWorkers(executionContext, this, loadProcessingJob, addedWorkerCount);
					//endregion
				} catch (Exception e) {
					LOGGER.error("Cannot start processing", e);
					exception = new Exception(iu.getString("AddEvidenceOperation.Exception.CannotStartProcessing"), e);
					executionState = ExecutionState.ERROR;
					// When a setup step fails after the job has started, a single stop is sent,
					// and the thread returns whether or not the stop succeeds.
					try {
						if(loadProcessingJob != null){
							LOGGER.info("Attempting to stop job");
							loadProcessingJob.stop();
						}
						return;
					} catch (Exception ex) {
						LOGGER.warn("Cannot stop job", ex);
                        return;
					}

				}

                //region FINALIZE ON CANCEL
                NuixUtils.waitForProcessingJobToComplete(loadProcessingJob);
                // Only a stop is finalized here; normal completion is handled by updateState when
                // the job reports finished.
                if (executionState == ExecutionState.STOPPING) {
					trackStopped();
                    return;
				}
                //endregion
			} catch (Throwable e){
				LOGGER.error("Operation unchecked exception", e);
				exception = e;
				executionState = ExecutionState.ERROR;
                return;
			}
		});
		startTriggerThread.setName("Automate - Operation "+getOperationName());
		startTriggerThread.start();
	}

	@Override
	public void resumeTriggered(){
		try {
			loadProcessingJob.resume();
		} catch (Exception e) {
			LOGGER.error("resumeTriggered() triggered", e);
		}
	}

	@Override
	public void pauseTriggered(){
		try {
			loadProcessingJob.pause();
		} catch (Exception e) {
			LOGGER.error("resumeTriggered() triggered", e);
		}
	}

	@Override
	protected void stopTriggered(){
		LOGGER.info("Stop triggered");
		// Sends stop once a second for as long as the state stays STOPPING; a LicenceException
		// moves the state to ERROR, which ends the loop, while other failures are only logged and
		// retried.
		Thread thread = new Thread(()->{
			while(executionState == ExecutionState.STOPPING){
				try {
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
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {}
			}
		});
		thread.setName("Automate - Operation "+getOperationName());
		thread.start();
	}

	@Override
	public synchronized void updateState(){
		if(loadProcessingJob != null){

			// Tracks changes in the job's paused flag, adding the transient warning with false on
			// entering a pause and with true on leaving it.
			if(!isPaused && loadProcessingJob.hasPaused()){
				isPaused = true;
				addTransientWarning(getOperationName()+" temporarily halted due to insufficient free disk space.", false);
			}

			if(isPaused && !loadProcessingJob.hasPaused()){
				isPaused = false;
                addTransientWarning(getOperationName()+" temporarily halted due to insufficient free disk space.", true);
            }

			if(executionState == ExecutionState.RUNNING || executionState == ExecutionState.PAUSING){

				if(loadProcessingJob.hasFinished() ){

					try {

						long memoryUsed = Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory();
						LOGGER.info("Memory used after finish: "+FormattingUtils.sizeToDisplaySize(memoryUsed));

						// The first getBatchLoads call is a probe; if it throws, the case is
						// reopened before batch loads are read again.
						try{
							executionContext.nuixCase.getBatchLoads();
						} catch (Exception e){
							LOGGER.error("Cannot get batchloads", e);
							NuixUtils.reopenCase(executionContext);
						}

						BatchLoadDetails lastBatchLoad = null;
						// Keeps the batch load with the latest loaded time.
						for(BatchLoadDetails batchLoadDetails :executionContext.nuixCase.getBatchLoads() ){
							if(lastBatchLoad == null || batchLoadDetails.getLoaded().isAfter(lastBatchLoad.getLoaded())){
								lastBatchLoad = batchLoadDetails;
							}
						}

						addExecutionLog(iu.getNumeralString("ReloadItemsOperation.Log.ReloadedCount", loadProcessingJob.getItemsProcessed()));

						if(excludeOriginalEncryptedDocuments){

							try{
								LOGGER.info("Searching for encrypted documents with decrypted descendants");
								// Limits the search to encrypted documents loaded by this job's
								// batch.
								Set <Item> encryptedDocuments = executionContext.nuixCase.searchUnsorted("batch-load-guid:"+loadProcessingJob.getJobGuid()+" AND flag:encrypted AND kind:document");
								Set <Item> documentsToExclude = new HashSet<>();
								for(Item item : encryptedDocuments){
									boolean itemHasDecryptedFile = false;

									for(Item descendant : item.getDescendants()){
										// An encrypted document is excluded only if some
										// descendant is not encrypted and has exactly the same
										// name as the document.
										if (!descendant.isEncrypted() && descendant.getName().equals(item.getName())){
											itemHasDecryptedFile = true;
											break;
										}
									}

									if(itemHasDecryptedFile){
										documentsToExclude.add(item);
									}
								}

								addExecutionLog(iu.getNumeralString("ReloadItemsOperation.Log.ExcludeOriginalEncrypted", documentsToExclude.size()));

								executionContext.nuixUtilities.getBulkAnnotater().exclude(exclusionName, documentsToExclude);
							} catch (IOException e) {
								LOGGER.warn("Cannot exclude original encrypted documents", e);
								addWarning(ExceptionUtils.getExceptionPrintableMessage(e));
							}
						}

						System.gc();

						memoryUsed = Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory();
						LOGGER.info("Memory used after clean-up: "+FormattingUtils.sizeToDisplaySize(memoryUsed));

						// region INTERRUPT startTriggerThread if still alive
						if (startTriggerThread != null && startTriggerThread.isAlive()) {
							LOGGER.info("Interrupting startTriggerThread");
							startTriggerThread.interrupt();
						}
						if (startTriggerThread != null) {
							// Wait up to 60 seconds for the startTriggerThread to complete if it hasn't already
							try {
								LOGGER.info("Waiting 60s for startTriggerThread to complete");
								startTriggerThread.join(60000);
							} catch (InterruptedException e) {
								LOGGER.warn("Could not wait for startTriggerThread to finish", e);
							}
						}
						// endregion

						//Set utilization scope query
						try {
							// Later utilization is scoped to the items of this job's batch load.
							utilizationScopeQuery = "batch-load-guid:" + loadProcessingJob.getJobGuid();
							addExecutionLog(iu.getFormattedString("AddEvidenceOperation.Log.BatchLoadGuid", loadProcessingJob.getJobGuid()));
						} catch (Exception e) {
							LOGGER.warn("Cannot log last batchload guid", e);
						}

						trackFinished();

					} catch (Exception e) {
						exception = e;
						executionState = ExecutionState.ERROR;
						return;
					}
				}
			}

			else if(executionState == ExecutionState.STOPPING && loadProcessingJob.hasFinished()){
				trackStopped();
			}
		}
	}

	@Override
	protected double getPercentageComplete(){
		double stageProgress = 0;
		if(processedItems != null){
			stageProgress = (double) processedItems.get() / stageTotalItems;
		}
		double percentageComplete = (stageProgress + stageId) / stageCount;

		if(executionState != ExecutionState.FINISHED)
			percentageComplete = Math.min(percentageComplete, 0.9999);
		if(executionState != ExecutionState.NOT_STARTED)
			percentageComplete = Math.max(percentageComplete, 0.0001);
		return percentageComplete;
	}

	@Override
	public String getPrintablePercentageComplete()
	{
		// Joins the non-empty parts as "percent / stage / items", for example "25.00% / stage /
		// count"; a NaN percentage, empty stage name or zero item count leaves out that part.
		String result = "";

		double percentageComplete = getNormalizedPercentageComplete();

		if (!Double.isNaN(percentageComplete)){
			result = String.format("%.2f%%",percentageComplete * 100);
		}

		if(stageName != null && stageName.length()>0){
			if(result.length()>0){
				result = result+" / ";
			}
			result = result+stageName;
		}

		if(processedItems != null && processedItems.get() > 0){
			if(result.length()>0){
				result = result+" / ";
			}
			result = result+iu.getNumeralString("ReloadItemsOperation.Progress.ItemsProcessed", processedItems.get());
		}

		return result;
	}

	/**
	 * Called by the processor for each reloaded item; any exception from reading or tracking bytes
	 * processed is ignored, and the per-item log and tracking still run.
	 */
	public void itemProcessed(ProcessedItem processedItem){
        processedItems.incrementAndGet();

		if(loadProcessingJob != null){
			try{
				trackVolumeProcessed(loadProcessingJob.getBytesProcessed());
			} catch (Exception e){

			}
		}

		addOperationRunningLog(
				iu.getFormattedString("OperationStats.Processed",
						String.join("/", processedItem.getPath())));

		trackItemProcessedIrregular(processedItem.getMimeType(), processedItem.isCorrupted(), processedItem.isEncrypted(), processedItem.isDeleted());
	}

	@Override
	public String getOperationName(){
		return iu.getString("ReloadItemsOperation.Property.Name");
	}

	@Override
	public OperationAlias getOperationAlias(){
		return OperationAlias.RELOAD_ITEMS;
	}

	@Override
	public String getUtilizationScopeQuery(){
		return utilizationScopeQuery;
	}

	@Override
	public OperationType getOperationType(){
		return OperationType.LOAD;
	}

	@Override
	public Activity getActivity(){
		return Activity.LOAD;
	}

	@Override
	public String getProcessingJobGuid(){
		// Returns null until processAsync has created the job.
		if(loadProcessingJob != null){
			return loadProcessingJob.getJobGuid();
		}
		return null;
	}

	@Override
	protected ConsumptionSubType getConsumptionSubType(){
        return ConsumptionSubType.RELOAD;
    }

    @Override
    public Consumption getOperationConsumption(){
	    // Takes the last RELOAD event from the base consumption and adds a clone with a new id,
	    // type DATA_REMOVED and negated units; a removed audit size of 5000 gives -5000 units.
	    // Nothing is added when there is no RELOAD event.
	    Consumption consumption = super.getOperationConsumption();
        ConsumptionEvent reloadAddedEvent = null;
        List<ConsumptionEvent> consumptionEvents = consumption.getConsumptionEvents();
        for(ConsumptionEvent consumptionEvent : consumptionEvents){
            if(consumptionEvent.getConsumptionSubType().equals(ConsumptionSubType.RELOAD)){
                reloadAddedEvent = consumptionEvent;
            }
        }
        if(reloadAddedEvent != null){
            ConsumptionEvent reloadRemovedEvent = reloadAddedEvent.clone();
            reloadRemovedEvent.setConsumptionEventId(UidUtils.getRandom());
            reloadRemovedEvent.setConsumptionType(ConsumptionType.DATA_REMOVED);
            reloadRemovedEvent.setUnits(- itemsVolumeRemoved);

            consumption.add(reloadRemovedEvent);
        }
        return consumption;
    }
}
