/*
 * Generates stored printed images for the case items matched by a scope query by running a Nuix
 * BatchExporter that writes PDFs into a temporary folder, then deletes that folder and the
 * production set the export leaves behind. startTriggered evaluates parameters and worker
 * settings, then on a background thread tags the in-scope items with a run-unique temporary tag
 * and calls runItems once, or once per part of splitWorkAt items. Item events reach itemProcessed,
 * which collects failures for handleFailedItems to tag or untag at the end. Progress methods read
 * the current export job and the stage map that runItems builds, and cleanUp removes the temporary
 * tag.
 */
package com.ralravia.automate.workflow.core.execution.operations;

import com.ralravia.automate.utils.general.FormattingUtils;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.workflow.ExecutionState;
import com.ralravia.automate.utils.workflow.StaticParameter;
import com.ralravia.automate.workflow.core.utils.general.ConfigurationParser;
import com.ralravia.automate.workflow.core.utils.nuix.NuixUtils;
import com.ralravia.automate.workflow.core.utils.nuix.NuixWorkerUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import nuix.BatchExporter;
import nuix.BulkAnnotater;
import nuix.ExportProcessingJob;
import nuix.Item;
import nuix.ItemEventInfo;
import nuix.ProductionSet;
import nuix.profile.ImagingProfile;

import org.apache.commons.io.FileUtils;

public class GeneratePrintedImagesOperationImplementation extends GeneratePrintedImagesOperation implements RemoteWorkerBasedOperation {
	private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(GeneratePrintedImagesOperation.class);

	/**
	 * Job for the part now running, replaced for each part; it stays null until the first export
	 * starts, which the progress, stop and GUID methods use to tell that no export exists yet.
	 */
	private transient ExportProcessingJob exportProcessingJob;
	private transient String exportFolder;

	private transient long itemsInScopeCount;
	private transient long itemsUpdatedCount;

	/**
	 * Maps each stage name to its position, so getPercentageComplete can count how many stages
	 * come before the one the job reports.
	 */
	private transient Map<String, Integer> stageNameToId;
	private transient List<Item> itemsInScope;
	/**
	 * Last pause state seen by updateState, so a warning is raised only when the job switches
	 * between paused and running.
	 */
	private transient boolean isPaused;

	private transient String tempTag;

	/**
	 * Share of all items exported before the current part and the share the part covers; with 2500
	 * items split at 1000, the third part starts at 0.8 with a size of 0.2.
	 */
	private transient double partStartPercentage;
	private transient double partSizePercentage;
	private transient int workPart;

	/**
	 * Backed by a concurrent map because export item events add to it while the operation thread
	 * later reads it.
	 */
	private transient Set<Item> failedItems;
	private transient Set<Item> itemsToUntag;

	/**
	 * Read from the exporter in runItems; getWorkerMemory reports it only when broker workers are
	 * configured.
	 */
	private transient Integer workerMemory = null;
	private transient AtomicInteger addedWorkerCount = new AtomicInteger(0);

	/**
	 * Returns a new empty list before the search has run, so callers never receive null.
	 */
	public List<Item> getItemsInScope() {
		if (itemsInScope != null) {
			return itemsInScope;
		}
		return new ArrayList<>();
	}

	@Override
	public void startTriggered() throws Exception {
		// The random UUID keeps this run's tag apart from other runs, so cleanup and untagging
		// touch only items from this run.
		tempTag = "Automate|System|Run|PrintedImages|" + UUID.randomUUID();

		// Evaluate parameters actual values
		scope = executionContext.evalParameters(scope, this);

		// Log the query string
		addExecutionLog(iu.getFormattedString("GeneratePrintedImagesOperation.Log.ScopeQuery", scope));

		// Evaluate parameters actual values
		imagingProfile = executionContext.evalParameters(imagingProfile, this);

		// Keep track of any items which fail to generate printed images
		this.failedItems = Collections.newSetFromMap(new ConcurrentHashMap<>());

		// The evaluated failed-item tag name is published as a built-in parameter so later steps
		// can refer to it.
		failedItemTagName = executionContext.evalParameters(failedItemTagName, this);
		executionContext.getExecutionBuiltInParameters().put(trackParameter(new StaticParameter("{last_failed_items_tag_name}", failedItemTagName)));

		// Take parallel processing settings from parameters when they are set
		try {
			// Each of these optional settings is applied only when its parameter evaluates to an
			// integer; otherwise parseInt throws, the empty catch swallows it and the previous
			// setting stays.
			executionContext.workflowLocalWorkersCount = Integer.parseInt(executionContext.evalParameters("{local_worker_count}",this));
			executionContext.workflowParallelSettings = true;
			addExecutionLog(iu.getFormattedString("General.Log.SettingLocalWorkerCountFromParameter","{local_worker_count}", executionContext.workflowLocalWorkersCount));
		} catch(Exception exc) {}
		try {
			executionContext.workflowLocalWorkersMemoryMb = Integer.parseInt(executionContext.evalParameters("{local_worker_memory}",this));
			executionContext.workflowParallelSettings = true;
			addExecutionLog(iu.getFormattedString("General.Log.SettingLocalWorkerMemoryFromParameter","{local_worker_memory}", executionContext.workflowLocalWorkersMemoryMb));
		} catch(Exception exc) {}
		try {
			executionContext.workflowBrokerWorkersCount = Integer.parseInt(executionContext.evalParameters("{broker_worker_count}",this));
			executionContext.workflowParallelSettings = true;
			addExecutionLog(iu.getFormattedString("General.Log.SettingBrokerWorkerCountFromParameter","{broker_worker_count}", executionContext.workflowBrokerWorkersCount));
		} catch(Exception exc) {}

		try {
			// Port and IP are set together; if the port does not parse, the IP is not read.
			executionContext.jobBrokerPort = Integer.parseInt(executionContext.evalParameters("{job_worker_broker_port}",this));
			executionContext.jobBrokerIp = executionContext.evalParameters("{job_worker_broker_ip}",this);
		} catch(Exception exc) {}

		executionContext.workflowLocalWorkersTempFolder = executionContext.evalParameters(executionContext.workflowLocalWorkersTempFolder, this);

		// Start up the printed image generating in its own thread
		startTriggerThread = new Thread(() -> {
			try {
				executionContext.closeAllTabs();

				// Count how many items are in scope for execution of this operation
				itemsInScopeCount = executionContext.nuixCase.count(scope);
				addExecutionLog(iu.getNumeralString("GeneratePrintedImagesOperation.Log.ScopeCount", itemsInScopeCount));
				if (itemsInScopeCount == 0) {
					addWarning(iu.getFormattedString("GeneratePrintedImagesOperation.Warning.NoItemsFoundInScope", scope));
					LOGGER.warn("No items were found in scope " + scope);
				}

				String effectiveScope = scope;
				// Unless regenerating, items that already have a stored printed image are left
				// out, so the effective list can be smaller than the count above.
				if (!regenerateStoredImages) {
					effectiveScope = NuixUtils.addAndQuery(scope, "NOT has-stored:printed-image");
				}
				itemsInScope = executionContext.nuixCase.search(effectiveScope);

				// Add the tag to all items we're changing, the tempTag is used for later cleanup
				LOGGER.info("Tagging " + itemsInScopeCount + " items with tag " + tempTag);
				// The temporary tag goes on the effective items only, which later limits untagging
				// to items this run actually processed.
				executionContext.nuixUtilities.getBulkAnnotater().addTag(tempTag, itemsInScope);

				itemsUpdatedCount = itemsInScope.size();
				LOGGER.info("Effective scope: " + effectiveScope);
				addExecutionLog(iu.getNumeralString("GeneratePrintedImagesOperation.Log.EffectiveCount", itemsUpdatedCount));

				if (regenerateStoredImages) {
					addExecutionLog(iu.getString("GeneratePrintedImagesOperation.Log.RegenerateStoredImages"));
				}
				if (imagingProfile.length() > 0) {
					addExecutionLog(iu.getFormattedString("GeneratePrintedImagesOperation.Log.ImagingProfile", imagingProfile));
				}

				// Only run when there are items in scope
				if (itemsInScope.size() > 0) {
					// Should we split up this work?
					if (splitWork && itemsInScopeCount > splitWorkAt) {
						addExecutionLog(iu.getNumeralString("General.Log.SplitWorkAt", splitWorkAt));

						// Do the work in parts
						LOGGER.info("Performing work in parts");
						// With 2500 items and splitWorkAt 1000 the loop runs parts [0,1000),
						// [1000,2000) and [2000,2500), numbered 1 to 3; the split test compares
						// the full scope count, not the effective list size.
						int addedForWork = 0;
						workPart = 0;
						while (addedForWork < itemsInScope.size()) {
							// A stop request is checked only between parts; a running part is
							// ended by stopTriggered aborting its job.
							if (stopRequested) {
								trackStopped();
								return;
							}

							List<Item> partItems = new ArrayList<>();
							// Position progress tracking
							partStartPercentage = ((double) addedForWork) / ((double) itemsInScope.size());
							LOGGER.info("Exported in parts: " + addedForWork + " of " + itemsInScope.size());

							workPart++;
							// Math.min clamps the last part to the end of the list.
							int nextItemId = Math.min(addedForWork + splitWorkAt, itemsInScope.size());
							partItems.addAll(itemsInScope.subList(addedForWork, nextItemId));
							LOGGER.info("Preparing work on part from " + addedForWork + " to " + (nextItemId -1));
							addedForWork = nextItemId;

							LOGGER.info("Added to part: " + addedForWork);

							double trancheEndPercentage = (double) addedForWork / itemsInScope.size();
							partSizePercentage =  trancheEndPercentage - partStartPercentage;
							LOGGER.info("Starting work on part " + workPart);
							addExecutionLog(iu.getNumeralFormattedString("General.Log.WorkPart", partItems.size(), workPart));
							// runItems blocks until this part's export job completes, so parts
							// never overlap.
							runItems(partItems, workPart);
						}

						LOGGER.info("Exported in parts: " + addedForWork + " of " + itemsInScope.size());
					} else {
						// Do all work in a single part
						runItems(itemsInScope, 0);
					}
				}
				// Failed items are handled once, after all parts, and this runs even when nothing
				// was in scope.
				handleFailedItems();
				trackFinished();
			} catch (Throwable exc) {
				// Any Throwable sets the state to ERROR and skips failed-item handling and the
				// finished tracking.
				LOGGER.error("Operation unchecked exception", exc);
				exception = exc;
				executionState = ExecutionState.ERROR;
			}
		});
		startTriggerThread.setName("Automate - Operation " + getOperationName());
		startTriggerThread.start();
	}

	private void runItems(List<Item> partItemsInScope, int partId) throws Exception {
		// The temp folder is evaluated again for each part, before it is read below.
		executionContext.workflowLocalWorkersTempFolder = executionContext.evalParameters(executionContext.workflowLocalWorkersTempFolder, this);

		// Use the configured worker temp folder, or a temp folder inside the case
		exportFolder = executionContext.workflowLocalWorkersTempFolder;
		// A blank or missing worker temp folder falls back to the case's temp folder;
		// "/print-store" is appended in both cases and the folder is deleted after the job.
		if(exportFolder == null || exportFolder.trim().length() == 0) {
			LOGGER.info("Using case temp folder inside case");
			exportFolder = executionContext.nuixCase.getLocation() + "/temp";
		} else {
			LOGGER.info("Using worker temp folder from last configuration operation");
		}
		exportFolder = exportFolder + "/print-store";

		BatchExporter batchExporter = executionContext.nuixUtilities.createBatchExporter(exportFolder);

		// The list order fixes each stage's index, which getPercentageComplete treats as the
		// number of stages already done.
		List<String> stageNames = new ArrayList<>();
		stageNames.add("work_queue");
		Map<String, Object> productOptions = new HashMap<>();
		// Products are named by GUID, and regenerateStored is passed on so the exporter follows
		// the same regenerate choice as the scope query.
		productOptions.put("naming", "guid");
		productOptions.put("regenerateStored", regenerateStoredImages);
		batchExporter.addProduct("pdf",productOptions);
		stageNames.add("native");
		stageNames.add("pdf");
		stageNames.add("markup");
		stageNames.add("stamping");
		stageNames.add("file_naming");
		stageNames.add("create_production_set");
		stageNames.add("cleanup");

		stageNameToId = new HashMap<>();
		int id = 0;
		for(String stageName : stageNames) {
			stageNameToId.put(stageName, id);
			id++;
		}

		ConfigurationParser configurationParser = new ConfigurationParser();

		batchExporter.setParallelProcessingSettings(configurationParser.getParallelProcessingLegalExportSettings());
		// Every item event of the export is routed to itemProcessed.
		batchExporter.whenItemEventOccurs(this::itemProcessed);

		// partId <= 1 is true for a single-part run (0) and for the first split part (1), and
		// false for later parts.
		NuixWorkerUtils.setWorkerSettings(executionContext, this, batchExporter, partId <= 1);
		workerMemory = NuixWorkerUtils.getProcessorWorkerMemory(batchExporter);

		ImagingProfile imagingProfileObject = NuixUtils.getImagingProfile(executionContext.nuixCase, executionContext.nuixUtilities, imagingProfile);
		// A profile that cannot be resolved throws, which the operation thread turns into the
		// ERROR state.
		if (imagingProfileObject != null) {
			batchExporter.setImagingProfileObject(imagingProfileObject);

			// The export is started asynchronously so remote workers can be attached to the
			// running job before this thread waits for it to complete.
			exportProcessingJob = batchExporter.exportItemsAsync(partItemsInScope);
			String processingJobGuid = exportProcessingJob.getJobGuid().replace("-", "");
			LOGGER.info("Job Guid: " + processingJobGuid);

			NuixWorkerUtils.addRemoteWorkers(executionContext, this, exportProcessingJob, addedWorkerCount);
			NuixUtils.waitForProcessingJobToComplete(exportProcessingJob);

			if (executionState == ExecutionState.STOPPING) {
				trackStopped();
			}

			// Failure to delete the folder is only logged, so the run continues.
			try {
				LOGGER.info("Deleting temporary folder " + exportFolder);
				FileUtils.deleteDirectory(new File(exportFolder));
			} catch (IOException e) {
				LOGGER.warn("Cannot delete temporary folder.", e);
			}
			try {
				// Remove the production set the export created for the temporary folder
				File exportFile = new File(exportFolder);
				// Deletes the first production set named after the export folder, "Export to
				// print-store"; other production sets are left alone.
				String productionSetName = "Export to " + exportFile.getName();
				for (ProductionSet productionSet : executionContext.nuixCase.getProductionSets()) {
					if (productionSet.getName().equals(productionSetName)) {
						LOGGER.info("Deleting Production Set " + productionSet.getGuid() + " - " + productionSet.getName());
						productionSet.delete();
						break;
					}
				}
			} catch (IOException e) {
				LOGGER.warn("Cannot delete production set.", e);
			}

		} else {
			throw new IOException(iu.getFormattedString("GeneratePrintedImagesOperation.Exception.CannotSetImagingProfile", imagingProfile));
		}
	}

	@Override
	public void stopTriggered() {
		// Aborts only the job that is currently running; the split loop checks stopRequested
		// before starting the next part.
		if (exportProcessingJob != null) {
			try {
				exportProcessingJob.abort();
			} catch (Exception e) {
				LOGGER.error("Cannot stop job.", e);
			}
		}
	}

	@Override
	public synchronized void updateState() {
		if (exportProcessingJob != null) {
			// The warning is raised or withdrawn only when the pause state changes, and isPaused
			// stops repeated polls from repeating it.
			if (!isPaused && exportProcessingJob.hasPaused()) {
				isPaused = true;
				addTransientWarning(iu.getFormattedString("GeneratePrintedImagesOperation.Warning.PausedMessage", getOperationName(), "temporarily halted due to insufficient free disk space."), false);
			}
			if (isPaused && !exportProcessingJob.hasPaused()) {
				isPaused = false;
				addTransientWarning(iu.getFormattedString("GeneratePrintedImagesOperation.Warning.PausedMessage", getOperationName(), "temporarily halted due to insufficient free disk space."), true);
			}
		}
	}

	private void handleFailedItems() throws IOException {
		LOGGER.info("Handling failed items");
		// Warning and tagging happen only when tagFailedItems is set and at least one item failed.
		if(tagFailedItems && failedItems.size() > 0) {
			addWarning(iu.getNumeralString("GeneratePrintedImagesOperation.Warning.FailedGeneratingPrintedImages",failedItems.size()));
		}
		if (tagFailedItems && failedItems.size() > 0) {
			LOGGER.info("Tagging " + failedItems.size() + " items with tag " + failedItemTagName);
			BulkAnnotater bulkAnnotater = executionContext.nuixUtilities.getBulkAnnotater();
			bulkAnnotater.addTag(failedItemTagName, failedItems);
			addExecutionLog(iu.getNumeralFormattedString("OcrOperation.Log.TaggedFailedItem", failedItems.size(), failedItemTagName));
		}

		if (tagFailedItems && untagSuccessfulItems) {
			// Finds items carrying both the failed tag and this run's temporary tag; those not in
			// failedItems succeeded this time and lose the failed tag, so if 3 such items exist
			// and 1 fails again, 2 are untagged. Items outside this run keep their tag.
			String query = NuixUtils.addAndQuery("tag:\"" + failedItemTagName + "\"", "tag:\"" + tempTag + "\"");
			LOGGER.info("Searching: " + query);
			Set<Item> previouslyTaggedItems = executionContext.nuixCase.searchUnsorted(query);
			itemsToUntag = executionContext.nuixUtilities.getItemUtility().difference(previouslyTaggedItems, failedItems);

			if (itemsToUntag.size() > 0) {
				LOGGER.info("Untagging " + itemsToUntag.size() + " items with tag " + failedItemTagName);
				BulkAnnotater bulkAnnotater = executionContext.nuixUtilities.getBulkAnnotater();
				bulkAnnotater.removeTag(failedItemTagName, itemsToUntag);
				addExecutionLog(iu.getNumeralFormattedString("OcrOperation.Log.UntaggedFailedItem", itemsToUntag.size(), failedItemTagName));
			}
		}
	}

	@Override
	protected double getPercentageComplete() {
		double percentageComplete = 0;
		if (exportProcessingJob != null) {
			try {
				// With 8 stages, the job in "pdf" (index 2) and 50 of 200 items done, the result
				// is (0.25 + 2) / 8 = 0.28125; an unknown stage counts as index 0 and any failure
				// leaves 0.
				int stageCount = stageNameToId.size();
				int currentStage = 0;
				String exportStage = exportProcessingJob.getCurrentStage().toLowerCase();
				if (stageNameToId.containsKey(exportStage)) {
					currentStage = stageNameToId.get(exportStage);
				}

				long itemsProcessed = exportProcessingJob.getCurrentStageExportedItemsCount();
				long itemsCount = exportProcessingJob.getTotalItemCount();

				double stagePercentageComplete = 0;
				if (itemsCount > 0) {
					stagePercentageComplete = (double) itemsProcessed / (double) itemsCount;
				}
				percentageComplete = (stagePercentageComplete + currentStage) / stageCount;
			} catch (Exception e) {
				if (LOGGER.isDebugEnabled()) {
					LOGGER.debug("Cannot get progress.", e);
				}
			}
		}

		// Stays below 1 until the operation finishes and above 0 once it has started, so progress
		// never reads as done early or not started.
		if(executionState != ExecutionState.FINISHED) {
			percentageComplete = Math.min(percentageComplete,0.9999);
		}
		if(executionState != ExecutionState.NOT_STARTED) {
			percentageComplete = Math.max(percentageComplete,0.0001);
		}

		// For split work, maps the part's progress into the whole run: 0.5 through a part starting
		// at 0.8 with size 0.2 gives 0.9; a single-part run keeps size 0 and skips this.
		if (partSizePercentage > 0) {
			percentageComplete = (percentageComplete * partSizePercentage) + partStartPercentage;
		}

		return percentageComplete;
	}

	@Override
	public String getPrintablePercentageComplete() {
		String result = "";
		double percentageComplete = -1;
		percentageComplete = getNormalizedPercentageComplete();
		// A NaN value leaves out the percentage text instead of printing it.
		if(!Double.isNaN(percentageComplete)) {
			result = String.format("%.2f%%",percentageComplete*100);
		}
		if (exportProcessingJob != null) {
			if (workPart > 0) {
				result += " / " + iu.getFormattedString("General.Progress.Part", workPart);
			}
			try {
				String exportStage;
				try {
					// The production set and cleanup stages are shown under one cleaning-up label.
					if (exportProcessingJob.getCurrentStage().equalsIgnoreCase("create_production_set") || exportProcessingJob.getCurrentStage().equalsIgnoreCase("cleanup")) {
						exportStage = iu.getString("GeneratePrintedImagesOperation.Progress.CleaningUp");
					} else {
						exportStage = FormattingUtils.stageToString(exportProcessingJob.getCurrentStage().toLowerCase());
					}
				} catch (Exception exDiscovering) {
					// If reading the stage fails, the job is shown as discovering; the outer empty
					// catch also drops the item count when that read fails.
					exportStage = iu.getString("GeneratePrintedImagesOperation.Progress.Discovering");
				}
				if (result.length() > 0) result += " / ";
				result += exportStage;

				result += iu.getNumeralString("GeneratePrintedImagesOperation.Progress.ItemsProcessed", exportProcessingJob.getCurrentStageExportedItemsCount());
			} catch (Exception e_progress) {
			}
		} else {
			// No export job yet, still initializing
			String exportStage = iu.getString("GeneratePrintedImagesOperation.Progress.Initializing");
			if (result.length() > 0) result += " / ";
			result += exportStage;
		}
		return result;
	}

	@Override
	public String getUtilizationScopeQuery() {
		// Matches the items tagged by this run.
		return "tag:\"" + tempTag + "\"";
	}

	@Override
	public void cleanUp() {
		// The tag is removed from its items and then deleted; an IOException becomes a warning, so
		// cleanup never throws from here.
		super.cleanUp();
		try {
			LOGGER.info("Searching for tag:" + tempTag);
			Set<Item> taggedItems = executionContext.nuixCase.searchUnsorted("tag:\"" + tempTag + "\"");
			if (taggedItems.size() > 0) {
				LOGGER.info("Removing tag " + tempTag + " from " + taggedItems.size() + " items");
				executionContext.nuixUtilities.getBulkAnnotater().removeTag(tempTag, taggedItems);
			}

			LOGGER.info("Deleting tag" + tempTag);
			executionContext.nuixCase.deleteTag(tempTag);
		} catch (IOException exc) {
			LOGGER.error("Cannot delete tag", exc);
			addWarning("Cannot remove tag " + tempTag + ", " + FormattingUtils.getExceptionPrintableMessage(exc));
		}
	}
	@Override
	public String getProcessingJobGuid() {
		if (exportProcessingJob != null) {
			return exportProcessingJob.getJobGuid();
		}
		return null;
	}

	public void itemProcessed(ItemEventInfo itemEventInfo) {
		// A null item is shown as "N/A" with an unknown type, and a null stage is treated as
		// "exported" for both the message key and the statistics.
		Item processedItem = itemEventInfo.getItem();
		String mimeType = "unknown";

		String pathName = "N/A";
		if (processedItem != null) {
			pathName = String.join("/", processedItem.getPathNames());
			mimeType = processedItem.getType().getName();
		}

		String stage = (itemEventInfo.getStage() == null) ? "exported" : itemEventInfo.getStage();
		String translatedStage = iu.getString("MimeType.Stage." + stage);
		addOperationRunningLog(iu.getFormattedString("OperationStats.ExportedStage", translatedStage, pathName));

		trackItemProcessedFailed(mimeType,stage, itemEventInfo.getFailure() != null);

		// Failed items are collected only when tagging is enabled, so handleFailedItems has
		// nothing to tag otherwise.
		if (tagFailedItems && itemEventInfo.getFailure() != null) {
			failedItems.add(itemEventInfo.getItem());
		}
	}

	@Override
	public Integer getWorkerMemory() {
		// Returns null unless broker workers are configured.
		if (executionContext.workflowBrokerWorkersCount <= 0) {
			return null;
		}
		return workerMemory;
	}

	@Override
	public Integer getAddedWorkerCount() {
		if (addedWorkerCount == null) {
			return 0;
		}
		return addedWorkerCount.get();
	}

	@Override
	public List<String> getPrerequisites(PrerequisitesActivity activity) {
		// Returns the parent's prerequisites unchanged.
		List<String> prerequisites = super.getPrerequisites(activity);
		return prerequisites;
	}
}
