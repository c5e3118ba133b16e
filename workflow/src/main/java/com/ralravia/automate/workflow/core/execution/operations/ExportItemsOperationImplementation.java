/*
 * Exports the items matched by a scope query with the nuix batch exporter, on a background thread,
 * either as one job or split into parts. Each part holds about exportSplitAt items and is extended
 * so that a run of items sharing a top-level item stays together. startTriggered evaluates
 * parameters and worker settings on the calling thread, then starts a worker thread that runs
 * exportItems once per part and can merge each PartN folder back into the export folder. Job item
 * events reach itemProcessed, which collects failures for tagging after all parts finish. Progress
 * methods read the current job and scale its stage progress by the part's share of the items, and
 * stopTriggered keeps asking the job to stop while the state is STOPPING.
 */
package com.ralravia.automate.workflow.core.execution.operations;

import com.ralravia.automate.utils.general.ExceptionUtils;
import com.ralravia.automate.utils.general.FileUtils;
import com.ralravia.automate.utils.general.FormattingUtils;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.workflow.ExecutionState;
import com.ralravia.automate.utils.workflow.StaticParameter;
import com.ralravia.automate.workflow.core.execution.options.exportitems.ExportPathType;
import com.ralravia.automate.workflow.core.execution.options.exportitems.NamingType;
import com.ralravia.automate.workflow.core.utils.general.ConfigurationParser;
import com.ralravia.automate.workflow.core.utils.nuix.ItemsUtils;
import com.ralravia.automate.workflow.core.utils.nuix.NuixUtils;
import com.ralravia.automate.workflow.core.utils.nuix.NuixWorkerUtils;

import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import nuix.AddedWorkers;
import nuix.BatchExporter;
import nuix.BulkAnnotater;
import nuix.ExportProcessingJob;
import nuix.Item;
import nuix.ItemEventInfo;
import nuix.LicenceException;
import nuix.MetadataProfile;

import org.apache.commons.io.FilenameUtils;
import org.joda.time.DateTime;

/**
 * Implementation of the export items operation. Exports the items matching the scope query,
 * optionally split into parts, and tags items that failed to export.
 *
 * @see ExportItemsOperation
 */
public class ExportItemsOperationImplementation extends ExportItemsOperation
{
	/**
	 * The logger is registered under the parent operation class, so log output appears under that
	 * class name.
	 */
	private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(ExportItemsOperation.class);

	/**
	 * Maps each stage name the current job is expected to pass through to its position in that
	 * order. It is rebuilt on every exportItems call and read by getPercentageComplete to turn the
	 * job's current stage into progress.
	 */
	transient Map<String,Integer> stageNameToId;

	/**
	 * Holds the job of the part being exported now. Each exportItems call replaces it, and the
	 * progress, pause, stop and GUID methods all read it.
	 */
	private transient ExportProcessingJob exportProcessingJob;
	/**
	 * Fraction of all in-scope items that come before the current part, for example 0.4 when 1000
	 * of 2500 items were already exported.
	 */
	private transient double partStartPercentage;
	/**
	 * Fraction of all in-scope items covered by the current part. startTriggered sets it to 1 and
	 * the start to 0, so a single-job export maps job progress one to one.
	 */
	private transient double partSizePercentage;
	private transient int exportPart;
	/**
	 * Running total across all parts. The worker thread takes the difference before and after each
	 * exportItems call to report failures per part.
	 */
	private transient long failedExportItemCount;
	/**
	 * Filled by itemProcessed with items whose event carries a failure, but only when
	 * tagFailedItems is set. It is tagged after all parts end.
	 */
	private transient Set<Item> failedItems;
	private transient Set<Item> itemsToUntag;
	private transient long itemsInScopeCount;
	private transient List<AddedWorkers> addedWorkersList;
	private transient List<Item> itemsInScope;

	private transient int workersPendingCount;
	/**
	 * Remembers the last pause state seen, so updateState raises the disk-space warning once when
	 * the job pauses and changes it once when the job resumes.
	 */
	private transient boolean isPaused;

	/**
	 * Only read by the worker thread: when it is greater than zero, a separator line is logged
	 * before the export starts.
	 */
	private transient int exportItemsAt = 0;

	/**
	 * Read from the exporter after worker settings are applied. getWorkerMemory reports it only
	 * when broker workers are configured.
	 */
	private transient Integer workerMemory = null;
	/**
	 * Passed to NuixWorkerUtils.addRemoteWorkers for each job and reported through
	 * getAddedWorkerCount.
	 */
	private transient AtomicInteger addedWorkerCount = new AtomicInteger(0);

	/***
	 * A list of Nuix Item objects that matched the specified scope query and was exported
	 * @return List of Nuix Item objects that matched the specified scope query and was exported
	 */
	public List<Item> getItemsInScope()
	{
		// Until the worker thread has run the scope search this is null, and callers get a new
		// empty list instead.
		if(itemsInScope != null)
		{
			return itemsInScope;
		}

		return new ArrayList<Item>();
	}
	
	/**
	 * Configures one BatchExporter for the given folder and items, starts it as an async job and
	 * blocks until that job ends. It then adds the job's failed count to failedExportItemCount.
	 * The worker thread calls it once for a single export or once per part.
	 */
	private void exportItems(String exportFolder, String consolidateToFolder, List<Item> items) throws Exception {
		String effectiveLegalExportType = legalExportType.toNuixString();
		legalExportType.toString();

		// A new exporter is created for every call, so each part gets its own job and output
		// folder.
		BatchExporter batchExporter = executionContext.nuixUtilities.createBatchExporter(exportFolder);
		ConfigurationParser configurationParser = new ConfigurationParser();
		Map<String, Object> numberingOptions = new HashMap<String, Object>();
		numberingOptions.put("createProductionSet", false);
		batchExporter.setNumberingOptions(numberingOptions);

		// Will hold stages that may happen during export
		List<String> stageNames = new ArrayList<String>();

		// These shared options are copied into a new map for each product, so a key added for one
		// product, such as mailFormat for native, does not reach the others.
		Map<String, Object> commonProductOptions = new HashMap<String, Object>();
		commonProductOptions.put("path", "Items");

		// The order of stageNames matters: a stage's index becomes its id for progress. For
		// example, with only native selected the list is work_queue 0, native 1,
		// stored_email_fixup 2, numbering 3, binary_store 4, file_naming 5, set_file_times 6,
		// digest 7, load_files 8, which gives nine stages.
		stageNames.add("work_queue");

		// A single-directory export names files by GUID or by item name. Any other path type uses
		// item_name_with_path.
		if(exportPathType == ExportPathType.SINGLE_DIRECTORY)
		{
			if(NamingType.ITEM_GUID.equals(namingType))
			{
				commonProductOptions.put("naming", "guid");
			}
			else
			{
				commonProductOptions.put("naming", "item_name");
			}
		}
		else
		{
			commonProductOptions.put("naming", "item_name_with_path");
		}

		if (exportFileTypeNative)
		{
			Map<String, Object> productOptions = new HashMap<String, Object>(commonProductOptions);
			productOptions.put("mailFormat", mailType.toNuixString());
			batchExporter.addProduct("native", productOptions);

			stageNames.add("native");
			stageNames.add("stored_email_fixup");
		}

		if (exportFileTypePdf)
		{
			Map<String, Object> productOptions = new HashMap<String, Object>(commonProductOptions);
			batchExporter.addProduct("pdf", productOptions);

			stageNames.add("pdf");
		}

		stageNames.add("numbering");
		stageNames.add("binary_store");

		if (exportFileTypeThumbnail)
		{
			Map<String, Object> productOptions = new HashMap<String, Object>(commonProductOptions);
			batchExporter.addProduct("thumbnail", productOptions);

			stageNames.add("thumbnails");
		}
		
		if (exportFileTypeText)
		{
			Map<String, Object> productOptions = new HashMap<String, Object>(commonProductOptions);
			batchExporter.addProduct("text", productOptions);

			stageNames.add("text");
		}

		if (exportFileTypeImage)
		{
			Map<String, Object> productOptions = new HashMap<String, Object>(commonProductOptions);
			batchExporter.addProduct("tiff", productOptions);

			stageNames.add("image");
		}

		stageNames.add("file_naming");
		stageNames.add("set_file_times");
		stageNames.add("digest");

		if (exportFileTypeXhtmlReport)
		{
			Map<String, Object> productOptions = new HashMap<String, Object>(commonProductOptions);
			batchExporter.addProduct("xhtml_report", productOptions);

			stageNames.add("xhtml_reports");
		}

		// Thumbnails add a second stage, thumbnail_report, here, after the XHTML report stage, to
		// match where it sits in the order.
		if (exportFileTypeThumbnail)
		{
			stageNames.add("thumbnail_report");
		}

		stageNames.add("load_files");

		stageNameToId = new HashMap<String,Integer>();
		int id = 0;
		for(String stageName : stageNames) {
			stageNameToId.put(stageName,id);
			id++;
		}

		Map<String, Object> loadFileOptions = new HashMap<String, Object>();
		MetadataProfile mp = NuixUtils.getMetadataProfile(executionContext.nuixCase, executionContext.nuixUtilities, metadataProfile);
		// When the configured profile cannot be resolved, a warning is added and the default
		// profile name is passed instead of a profile object.
		if(mp != null) {
			loadFileOptions.put("metadataProfile",mp);
		}
		else {
			addWarning(iu.getFormattedString("ExportItemsOperation.Warning.MetadataProfile", metadataProfile));
			// fall back to the default metadata profile
			loadFileOptions.put("metadataProfile",NuixUtils.getDefaultMetadataProfileName());
		}
		batchExporter.addLoadFile(effectiveLegalExportType, loadFileOptions);
		// Parallel settings from the configuration are applied first, and then
		// NuixWorkerUtils.setWorkerSettings applies the operation's worker settings to the same
		// exporter.
		batchExporter.setParallelProcessingSettings(configurationParser.getParallelProcessingLegalExportSettings());

		NuixWorkerUtils.setWorkerSettings(executionContext, this, batchExporter, true);
		// The memory is read only after the worker settings are applied, so it reflects them.
		workerMemory = NuixWorkerUtils.getProcessorWorkerMemory(batchExporter);
		// The callback is registered before the job starts, so item events from the whole run
		// reach itemProcessed.
		batchExporter.whenItemEventOccurs(this::itemProcessed);

		if(items.size() > 0) {
			// A stop request that arrives before the job starts ends the call without creating a
			// job.
			if (stopRequested) {
				trackStopped();
				return;
			}
			
			// Start export process async
			exportProcessingJob = batchExporter.exportItemsAsync(items);

			// Dashes are removed only for this log line; getProcessingJobGuid returns the GUID
			// unchanged.
			String processingJobGuid = exportProcessingJob.getJobGuid().replace("-", "");
			LOGGER.info("Job Guid: "+processingJobGuid);

			// Add remote workers to the running job
			NuixWorkerUtils.addRemoteWorkers(executionContext, this, exportProcessingJob, addedWorkerCount);

			// Wait for the processing job to complete
			NuixUtils.waitForProcessingJobToComplete(exportProcessingJob);
			// If a stop was requested while the job ran, the operation is marked stopped here.
			if(executionState == ExecutionState.STOPPING) { trackStopped(); }
		}
		else{
			addWarning(iu.getFormattedString("ExportItemsOperation.Warning.NoItemsInScope", scope));
			LOGGER.warn("No items were found in scope " + scope);
		}

		// When the failed count cannot be read, the exception is logged and the running total is
		// left unchanged.
		try {
			failedExportItemCount += exportProcessingJob.getFailedItemCount();
		} catch (Exception e) {
			// Failed item count could not be retrieved from the job
			LOGGER.warn("Cannot get job failed items", e);
		}
	}

	// EXECUTION CYCLE METHODS

	@Override
	public void startTriggered() throws Exception
	{
		// Resets the per-run state, logs the settings, and copies worker-setting parameters into
		// the execution context on the calling thread. It then hands the search and export to a
		// background thread, so this method returns while the export is still running.
		addedWorkersList = new ArrayList<AddedWorkers>();
		partStartPercentage = 0;
		partSizePercentage = 1;
		failedExportItemCount = 0;

		// The scope is evaluated once here, and the worker thread's search and later utilization
		// scope use this evaluated value.
		scope = executionContext.evalParameters(scope, this);
		if(scope.trim().length() > 0) {
			addExecutionLog(iu.getFormattedString("ExportItemsOperation.Log.ScopeQuery",scope));
		}

		addExecutionLog(iu.getFormattedString("ExportItemsOperation.Log.ExportFolder",exportFolder));
		addExecutionLog(iu.getFormattedString("ExportItemsOperation.Log.ExportFormat",legalExportType.toString()));

		// check for a parameter overriding the metadata profile
		String metadataProfileParameterName = "{metadata_profile}";
		// The code treats an evaluation result equal to the literal placeholder as meaning that no
		// override is defined. Any other result replaces the metadata profile used by exportItems.
		String evaluatedMetadataProfileParameter = executionContext.evalParameters(metadataProfileParameterName,this);
		if(!metadataProfileParameterName.equals(evaluatedMetadataProfileParameter)) {
			metadataProfile=evaluatedMetadataProfileParameter;
			addExecutionLog(iu.getFormattedString("ExportItemsOperation.Log.CustomMetadataProfile",metadataProfileParameterName,metadataProfile));
		}
		else {
			addExecutionLog(iu.getFormattedString("ExportItemsOperation.Log.MetadataProfile",metadataProfile));
		}

		List<String> fileTypes = new ArrayList<String>();
		if (exportFileTypeNative) fileTypes.add("Native");
		if (exportFileTypeText) fileTypes.add("Text");
		if (exportFileTypePdf) fileTypes.add("PDF");
		if (exportFileTypeImage) fileTypes.add("Images");
		if (exportFileTypeXhtmlReport) fileTypes.add("XHTML Report");
		if (exportFileTypeThumbnail) fileTypes.add("Thumbnail");

		addExecutionLog(iu.getFormattedString("ExportItemsOperation.Log.FileTypes", String.join("; ", fileTypes)));

		// Below we evaluate inner parameters for possible worker settings.

		// Process local worker count
		try {
			// A parameter that is undefined or not a number makes parseInt throw. The exception is
			// ignored and the context keeps its previous value. workflowParallelSettings is set
			// only when parsing succeeds.
			executionContext.workflowLocalWorkersCount = Integer.parseInt(executionContext.evalParameters("{local_worker_count}",this));
			executionContext.workflowParallelSettings = true;
			addExecutionLog(iu.getFormattedString("General.Log.SettingLocalWorkerCountFromParameter","{local_worker_count}",executionContext.workflowLocalWorkersCount));
		} catch (Exception e) {
			// Nothing to do
		}

		// Process local worker memory
		try {
			executionContext.workflowLocalWorkersMemoryMb = Integer.parseInt(executionContext.evalParameters("{local_worker_memory}",this));
			executionContext.workflowParallelSettings = true;
			addExecutionLog(iu.getFormattedString("General.Log.SettingLocalWorkerMemoryFromParameter","{local_worker_memory}",executionContext.workflowLocalWorkersMemoryMb));
		} catch (Exception e) {
			// Nothing to do
		}

		// Process remote workers
		try {
			executionContext.workflowBrokerWorkersCount = Integer.parseInt(executionContext.evalParameters("{broker_worker_count}", this));
			executionContext.workflowParallelSettings = true;
			addExecutionLog(iu.getFormattedString("General.Log.SettingBrokerWorkerCountFromParameter", "{broker_worker_count}", executionContext.workflowBrokerWorkersCount));
		} catch (Exception e) {
			// Nothing to do
		}

		try {
			// The port is parsed first, so when it is not a valid number the broker IP is not read
			// either.
			executionContext.jobBrokerPort = Integer.parseInt(executionContext.evalParameters("{job_worker_broker_port}",this));
			executionContext.jobBrokerIp = executionContext.evalParameters("{job_worker_broker_ip}",this);
		} catch (Exception e) {
			// Nothing to do
		}

		executionContext.workflowLocalWorkersTempFolder = executionContext.evalParameters(executionContext.workflowLocalWorkersTempFolder, this);

		executionContext.closeAllTabs();

		// We'll perform the majority of operation in a separate thread so that the
		// UI is not blocked for any significant amount of time.  The status of this
		// operation will be marked as running.
		startTriggerThread = new Thread(()->{
			try
			{
				// Process variable for export folder
				String unevaluatedExportFolder = exportFolder;
				if(exportItemsAt > 0)
				{
					addExecutionLog(iu.getString("ExportItemsOperation.Log.Separator"));
				}
				
				// The export folder is evaluated and then replaced by its canonical path, which is
				// also published as a parameter for later operations.
				exportFolder = executionContext.evalParameters(unevaluatedExportFolder, this);
				failedItemTagName = executionContext.evalParameters(failedItemTagName, this);
				
				// Publishes the evaluated failed-item tag name so later operations can refer to it
				// as a parameter.
				executionContext.getExecutionBuiltInParameters().put(trackParameter(
					new StaticParameter("{last_failed_items_tag_name}", failedItemTagName)
				));

				File exportFolderFile = new File(exportFolder);

				exportFolder = exportFolderFile.getCanonicalPath();
				LOGGER.info("Canonical export folder: "+exportFolder);

				// Set last export folder parameter
				executionContext.getExecutionBuiltInParameters().put(trackParameter(
						new StaticParameter("{last_export_folder}", exportFolder)
				));

				failedItems = new HashSet<Item>();
				itemsToUntag = new HashSet<Item>();

				// Don't run if the export folder isn't empty
				if(exportFolderFile.exists() && exportFolderFile.list().length > 0) {
					LOGGER.error("Folder has "+exportFolderFile.list().length+" items");
					exception = new IOException(iu.getFormattedString(
							"ExportItemsOperation.Exception.FolderNotEmpty",
							exportFolderFile.getCanonicalPath()));
					executionState = ExecutionState.ERROR;
					return;
				}

				// The search result is copied into a list so that parts can be cut by index with
				// subList and get.
				itemsInScope = new ArrayList<Item>(executionContext.nuixCase.searchUnsorted(scope));
				itemsInScopeCount = itemsInScope.size();
				addExecutionLog(iu.getNumeralString("ExportItemsOperation.Log.ScopeCount", itemsInScopeCount));

				if(itemsInScopeCount == 0) {
					LOGGER.info("No items in scope");
				}

				// If we want to track descendants of exported items, tag for later utilization
				if(Boolean.TRUE.equals(trackDescendantsOfExportedItems)) {
					// Tag original items in scope and their descendant items so we can utilize that query in the future.
					Set<Item> itemsInScopeAndDescendants = ItemsUtils.findItemsAndMaterialDescendants(itemsInScope);
					String tagName = "Automate Utils|Export|Items And Descendants|"+DateTime.now().getMillis();
					LOGGER.info("Tagging "+itemsInScopeAndDescendants.size()+" items with tag "+tagName);

					BulkAnnotater bulkAnnotater = executionContext.nuixUtilities.getBulkAnnotater();
					bulkAnnotater.addTag(tagName, itemsInScopeAndDescendants);
					addExecutionLog(iu.getNumeralFormattedString("ExportItemsOperation.Log.Tagged", itemsInScopeAndDescendants.size(), tagName));

					utilizationScope = "tag:\""+tagName+"\"";
				}
				else {
					utilizationScope = scope;
				}

				// Split into parts or run as a single job
				if(exportSplit && itemsInScopeCount > exportSplitAt) {
					addExecutionLog(iu.getNumeralString("ExportItemsOperation.Log.SplitExportAt",exportSplitAt));
					if(exportConsolidateSplits) { addExecutionLog(iu.getString("ExportItemsOperation.Log.ConsolidateExportParts")); }

					LOGGER.info("Exporting in parts");
					int addedForExport = 0;
					exportPart = 0;
					while(addedForExport < itemsInScope.size()) {
						if (stopRequested) {
							trackStopped();
							return;
						}

						List<Item> partExportItems = new ArrayList<Item>();
						partStartPercentage = addedForExport/(double)itemsInScope.size();
						LOGGER.info("Exported in parts: "+addedForExport+" of "+itemsInScope.size());

						// This is a new export part
						exportPart++;

						// Add all items between current start and split point
						int nextItemId = Math.min(addedForExport + exportSplitAt, itemsInScope.size());
						partExportItems.addAll(itemsInScope.subList(addedForExport, nextItemId));
						LOGGER.info("Exporting part from "+addedForExport+" to "+(nextItemId-1));
						addedForExport = nextItemId;
						LOGGER.info("Added to export: "+addedForExport);

						// Don't split up families
						// Keep adding items until our top level changes
						String lastTlGuid = partExportItems.get(partExportItems.size()-1).getTopLevelItem().getGuid();
						LOGGER.info("Last TL Guid: "+lastTlGuid);
						while(itemsInScope.size() > addedForExport) {
							Item nextItem = itemsInScope.get(addedForExport);
							String nextTlGuid = nextItem.getTopLevelItem().getGuid();
							LOGGER.info("Next TL Guid: "+nextTlGuid);
							if(!lastTlGuid.equals(nextTlGuid)) {
								break;
							}
							else {
								partExportItems.add(nextItem);
								addedForExport++;
								LOGGER.info("Adding to export, total: "+addedForExport+" of "+itemsInScope.size());
							}
						}

						// How much percentage of our total operation execution we cover?
						// This percentage will be utilized to calculate total operation progress
						double trancheEndPercentage = addedForExport/(double)itemsInScope.size();
						partSizePercentage = trancheEndPercentage - partStartPercentage;

						// Export!
						LOGGER.info("Exporting part "+exportPart);
						addExecutionLog(iu.getNumeralFormattedString(
								"ExportItemsOperation.Log.ExportFolderParts",
								partExportItems.size(), exportFolder, exportPart));
						// The total is recorded before the call, so the difference afterwards is
						// this part's failures only.
						long oldItemsFailedCount = failedExportItemCount;
						if(exportConsolidateSplits) {
							// Each part exports into its own PartN subfolder under exportFolder,
							// and its contents are then moved into exportFolder.
							exportItems(exportFolder+"/Part"+exportPart,exportFolder,partExportItems);
							consolidateExportPart(Paths.get(exportFolder), Paths.get(exportFolder+"/Part"+exportPart), exportPart);
						}
						else {
							// Exporting by parts directly in parts folder
							exportItems(exportFolder+"/Part"+exportPart,null,partExportItems);
						}
						long itemsFailedInPart = failedExportItemCount - oldItemsFailedCount;
						if(itemsFailedInPart>0) {
							if(exportConsolidateSplits) {
								addWarning(iu.getNumeralFormattedString(
									"ExportItemsOperation.Warning.FailedExportingPartExplained",
									itemsFailedInPart,exportPart));
							}
							else {
								addWarning(iu.getNumeralFormattedString(
									"ExportItemsOperation.Warning.FailedExportingPartDetailed",
									itemsFailedInPart,exportPart));
							}
						}
					}

					LOGGER.info("Exported in parts: "+addedForExport+" of "+itemsInScope.size());
				}
				else {
					addExecutionLog(iu.getFormattedString("ExportItemsOperation.Log.ExportFolder",exportFolder));
					exportItems(exportFolder,null,itemsInScope);

					if(failedExportItemCount > 0) {
						addWarning(iu.getNumeralString(
								"ExportItemsOperation.Warning.FailedExportingPart",
								failedExportItemCount));
					}
				}

				// Stop when requested
				if (stopRequested) {
					trackStopped();
					return;
				}

				// Tag failed items
				if(tagFailedItems && failedItems.size() > 0) {
					LOGGER.info("Tagging "+failedItems.size()+" items with tag "+failedItemTagName);
					BulkAnnotater bulkAnnotater = executionContext.nuixUtilities.getBulkAnnotater();
					bulkAnnotater.addTag(failedItemTagName, failedItems);
					addExecutionLog(iu.getNumeralFormattedString("ExportItemsOperation.Log.Tagged", failedItems.size(), failedItemTagName));
				}

				// Untag previously tagged items if they succeeded
				if(tagFailedItems && untagSuccessfulItems) {
					String query = "tag:\""+failedItemTagName+"\"";
					LOGGER.info("Searching: "+query);
					Set<Item> previouslyTaggedItems = executionContext.nuixCase.searchUnsorted(query);
					// Every item in the case that carries the tag and did not fail in this run has
					// the tag removed, whether or not it was in this run's scope.
					itemsToUntag = executionContext.nuixUtilities.getItemUtility().difference(previouslyTaggedItems, failedItems);
					if(itemsToUntag.size() > 0) {
						LOGGER.info("Untagging "+itemsToUntag.size()+" items with tag "+failedItemTagName);
						BulkAnnotater bulkAnnotater = executionContext.nuixUtilities.getBulkAnnotater();
						bulkAnnotater.removeTag(failedItemTagName, itemsToUntag);
						addExecutionLog(iu.getNumeralFormattedString("ExportItemsOperation.Log.Untagged", itemsToUntag.size(), failedItemTagName));
					}
				}

				// Stop when requested
				if (stopRequested) {
					trackStopped();
					return;
				}

				// Track the operation as finished, changing execution state to indicate
				// success and setting execution finish time to current time
				trackFinished();
			}
			catch(Throwable exc)
			{
				// Any Throwable, errors included, is stored and turns the state to ERROR, so the
				// operation never stays running after a crash of this thread.
				LOGGER.error("Operation unchecked exception",exc);
				// An unexpected error occurred, so the execution state is set to ERROR
				// and the exception is saved.
				exception = exc;
				executionState = ExecutionState.ERROR;
			}
		});
		startTriggerThread.setName("Automate - Operation "+getOperationName());
		startTriggerThread.start();
	}

	/**
	 * Moves every entry of a part folder into the main export folder and then deletes the part
	 * folder. Directories are merged with existing ones, and files are renamed with the part
	 * number. Each failure becomes a warning, so the remaining parts still export.
	 */
	private void consolidateExportPart(Path mainExportPath, Path partExportPath, int exportPart) {
		// Make sure main export path exists
		try {
			// createDirectories does nothing when the folder already exists. A failure is only
			// logged, and the moves below then report their own errors.
			Files.createDirectories(mainExportPath);
		} catch (IOException e) {
			LOGGER.warn("Cannot create main export path folder", e);
		}

		try {
			// The listing is collected into a list before the loop, so moving entries out of the
			// folder does not interfere with the iteration.
			Stream<Path> filesList = Files.list(partExportPath);
			for(Path path: filesList.collect(Collectors.toList())){
				if(Files.isDirectory(path)){
					Path destinationPath = Paths.get(mainExportPath.toString(),path.getFileName().toString());
					// Directory, move contents instead of file
					// Merge export directories if they exist
					try {
						FileUtils.moveMergeDirectories(path,destinationPath);
					} catch (IOException e) {
						addWarning(
							iu.getFormattedString("ExportItemsOperation.Warning.CannotConsolidatePartialExport",exportPart,ExceptionUtils.getExceptionPrintableMessage(e)));
						LOGGER.error("Cannot consolidate partial export "+exportPart+" folder "+path.toString(),e);
					}
				}
				else {
					// Export is being consolidated into parts, to not overwrite any items we'll slightly change the file name
					File exportFile = path.toFile();
					String extension = FilenameUtils.getExtension(exportFile.getName());
					String filename = exportFile.getName();
					// The part number goes before the extension, for example loadfile.dat from
					// part 2 becomes loadfile_2.dat.
					String filenameWithPart = filename.substring(0,filename.length()-extension.length()-1)+"_"+exportPart+"."+extension;

					// Move file
					Path destinationPath = Paths.get(mainExportPath.toString(),filenameWithPart);

					try {
						Files.move(path,destinationPath);
					} catch (IOException e) {
						addWarning(
							iu.getFormattedString("ExportItemsOperation.Warning.CannotConsolidatePartialExport",exportPart,ExceptionUtils.getExceptionPrintableMessage(e)));
						LOGGER.error("Cannot consolidate partial export "+exportPart+" file "+exportFile.toString(),e);
					}
				}
			}

			filesList.close();

			try {
				LOGGER.info("Deleting partial export folder "+partExportPath.toString());
				// Only InterruptedIOException is handled here. Other IOExceptions from the delete
				// reach the outer catch and become a consolidation warning.
				org.apache.commons.io.FileUtils.deleteDirectory(partExportPath.toFile());
			} catch (InterruptedIOException e) {
				LOGGER.warn("Cannot delete directory "+partExportPath.toString(),e);
			}

		} catch (IOException e) {
			addWarning(iu.getFormattedString("ExportItemsOperation.Warning.CannotConsolidatePartialExport",exportPart,ExceptionUtils.getExceptionPrintableMessage(e)));
			LOGGER.error("Cannot consolidate partial export "+exportPart,e);
		}
	}

	/**
	 * Starts a helper thread that sends a stop command to the current job once a second for as
	 * long as the state is STOPPING. It returns at once.
	 */
	@Override
	protected void stopTriggered()
	{
		LOGGER.info("Stop triggered");

		// Keep sending stop requests to the job while the operation is stopping
		Thread thread = new Thread(()->{
			// The loop ends when the state leaves STOPPING, either through trackStopped in
			// updateState or the worker thread, or through a LicenceException, which sets ERROR.
			while(executionState == ExecutionState.STOPPING) {
				try {
                    if (exportProcessingJob != null) {
                        LOGGER.info("Sending stop command while job is in state " + exportProcessingJob.getCurrentStage());
                        exportProcessingJob.stop();
                    }
				}
				catch (LicenceException e)
				{
					exception = e;
					executionState = ExecutionState.ERROR;
				}
				catch (Exception e) {
					LOGGER.warn("Cannot stop job");
				}

				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) { }
			}
		});
		thread.setName("Automate - Operation "+getOperationName()+" Stop request");
		thread.start();
	}

	/**
	 * Polled to refresh the state. It is synchronized so that the pause flag and stop tracking are
	 * not updated by two callers at once.
	 */
	@Override
	public synchronized void updateState(){
		if(exportProcessingJob != null){
			// Check for pause state
			if(!isPaused && exportProcessingJob.hasPaused()){
				isPaused = true;
				// The same message is passed with false when the pause starts and with true when
				// it ends, so one warning is raised and later changed.
				addTransientWarning(getOperationName()+" temporarily halted due to insufficient free disk space.", false);
			}

			if(isPaused && !exportProcessingJob.hasPaused()){
				isPaused = false;
				addTransientWarning(getOperationName()+" temporarily halted due to insufficient free disk space.", true);
			}

			// If there's a stop request and the job has finished, means
			// that we did manage to stop its job, and the operation has really stopped.
			if(exportProcessingJob.hasFinished()) {
				if(executionState == ExecutionState.STOPPING) {
					trackStopped();
				}
			}
		}
	}

	/**
	 * Progress within the current job is (fraction of the current stage done + stage id) / stage
	 * count, then scaled into the part's slice. For example, 500 of 1000 items in stage 3 of 9
	 * gives 0.3889. In a part starting at 0.4012 with size 0.3, that becomes 0.3889 × 0.3 + 0.4012
	 * = 0.5179.
	 */
	@Override
	protected double getPercentageComplete()
	{
		double percentageComplete = 0;
		
		if(exportProcessingJob != null)
		{
			try
			{
				int stageCount = stageNameToId.size();
				int currentStage = 0;
				long itemsExported = 0;
				long itemsCount = exportProcessingJob.getTotalItemCount();

				// Current stage
				String exportStage = exportProcessingJob.getCurrentStage().toLowerCase();
				// A stage name that is not in the map counts as stage 0.
				if(stageNameToId.containsKey(exportStage)) {
					currentStage = stageNameToId.get(exportStage);
				}

				// Get exported items
				itemsExported = exportProcessingJob.getCurrentStageExportedItemsCount();

				double stageExportPercentageComplete = 0;
				// A total item count of zero leaves the stage fraction at 0 instead of dividing by
				// zero.
				if(itemsCount > 0) {
					stageExportPercentageComplete = itemsExported/(double)itemsCount;
				}

				percentageComplete = (stageExportPercentageComplete + currentStage)/stageCount;
			}
			catch(Exception e)
			{
				// Any failure while reading the job leaves this part's progress at 0 and is logged
				// only at debug level.
				if(LOGGER.isDebugEnabled()) {
					LOGGER.debug("Cannot get progress.", e);
				}
			}
		}

		// If we're exporting in parts, add start and size percentage point
		if(partSizePercentage > 0) {
			percentageComplete = percentageComplete*partSizePercentage + partStartPercentage;
		}

		return percentageComplete;
	}
	
	/**
	 * Builds text such as "51.79% / <part><stage><items>", joining the percentage and the stage
	 * description with " / " when both are present.
	 */
	@Override
	public String getPrintablePercentageComplete()
	{
		String result = "";
		double percentageComplete = -1;

		percentageComplete = getNormalizedPercentageComplete();
		if(!Double.isNaN(percentageComplete)) {
			// The normalized fraction is shown with two decimals, for example 0.5179 gives
			// "51.79%". NaN leaves the percentage out.
			result = String.format("%.2f%%",percentageComplete*100);
		}

		if(exportProcessingJob != null) {
			try
			{
				String exportStage = "";
				// Once the job has finished, no stage text is shown, unless the operation ended as
				// STOPPED.
				if(exportProcessingJob.hasFinished() && executionState != ExecutionState.STOPPED) {
					exportStage = "";
				}
				else {
					if(exportPart > 0) {
						exportStage = iu.getFormattedString("ExportItemsOperation.Progress.ExportPart",exportPart);
					}

					try {
						exportStage += FormattingUtils.stageToString(exportProcessingJob.getCurrentStage().toLowerCase());
					} catch (Exception e) {
						// When the current stage cannot be read or formatted, a discovering label
						// is shown instead.
						exportStage += iu.getString("ExportItemsOperation.Progress.Discovering");
					}

					exportStage += iu.getNumeralString("ExportItemsOperation.Progress.ItemsProcessed", exportProcessingJob.getCurrentStageExportedItemsCount());
				}

				if(result.length()>0 && exportStage.length()>0) {
					result += " / ";
				}

				result += exportStage;
			}
			catch(Exception e)
			{
				if(LOGGER.isDebugEnabled()) {
					LOGGER.debug("Cannot get job stage.", e);
				}
			}
		}
		// Export has not started yet (export processing job object does not exists yet)
		else {
			// Before the first job is created, only an initializing label follows the percentage.
			String exportStage = iu.getString("ExportItemsOperation.Progress.Initializing");

			if(result.length()>0) {
				result += " / ";
			}

			result += exportStage;
		}

		return result;
	}

	@Override
	public String getProcessingJobGuid()
	{
		if(exportProcessingJob != null)
		{
			// Returns the job GUID with its dashes, unlike the log line in exportItems.
			return exportProcessingJob.getJobGuid();
		}
		else
		{
			return null;
		}
	}

	/**
	 * Callback registered on each BatchExporter. It adds the item's audited size to the processed
	 * volume and logs the stage with the item's path. It also counts the event per MIME type and
	 * stage as failed or not. An event without an item is logged as N/A with type unknown, and a
	 * null stage is treated as exported.
	 */
	public void itemProcessed(ItemEventInfo itemEventInfo) {
		if(itemEventInfo.getItem() != null) {
			trackIncrementVolumeProcessed(itemEventInfo.getItem().getAuditedSize());
		}
		Item processedItem = itemEventInfo.getItem();
		String mimeType = "unknown";
		String pathName = "N/A";
		if(processedItem != null) {
			pathName = String.join("/",processedItem.getPathNames());
			mimeType = processedItem.getType().getName();
		}
		String stage = itemEventInfo.getStage() == null ? "exported" : itemEventInfo.getStage();
		String translatedStage = iu.getString("MimeType.Stage."+stage);

		addOperationRunningLog(
			iu.getFormattedString("OperationStats.ExportedStage",translatedStage, pathName));

		trackItemProcessedFailed(mimeType, stage, itemEventInfo.getFailure() != null);

		// Failed items are collected only when tagging is enabled. The set is tagged after all
		// parts finish.
		if(tagFailedItems && itemEventInfo.getFailure() != null) {
			failedItems.add(itemEventInfo.getItem());
		}
	}

	@Override
	public Integer getWorkerMemory()
	{
		// Worker memory is reported only when broker workers are configured. Otherwise callers get
		// null.
		if(executionContext.workflowBrokerWorkersCount <= 0){
			return null;
		}

		return workerMemory;
	}

	@Override
	public Integer getAddedWorkerCount()
	{
		// Returns 0 when the counter is missing, so callers always get a number.
		if(addedWorkerCount == null) {
			return 0;
		}

		return addedWorkerCount.get();
	}
}
