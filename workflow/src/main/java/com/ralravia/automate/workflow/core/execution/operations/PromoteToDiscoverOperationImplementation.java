/*
 * Exports a production set in parts with the case's batch exporter and loads each finished part
 * into a remote case through DiscoverRestClient on a separate load thread. startTriggered runs
 * bootstrap on the calling thread and then starts a worker thread. That thread slices the set's
 * items into family-preserving parts, exports each part, and queues a DiscoverLoadDetails for it.
 * discoverLoadWorker takes parts off the queue one at a time and runs uploadToDiscover on each:
 * create the import job, map the files, copy them, extract metadata, submit documents, submit the
 * job and optionally wait for it. Each finished part releases one semaphore permit, which
 * waitForLoad counts before tagging failed items. Export of the next part overlaps the load of the
 * previous one, and progress averages the export and load fractions.
 */
package com.ralravia.automate.workflow.core.execution.operations;

import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicSessionCredentials;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;
import com.google.gson.JsonSyntaxException;
import com.ralravia.automate.utils.exceptions.ParameterException;
import com.ralravia.automate.utils.general.ExceptionUtils;
import com.ralravia.automate.utils.general.FormattingUtils;
import com.ralravia.automate.utils.general.SerializationUtils;
import com.ralravia.automate.utils.general.UidUtils;
import com.ralravia.automate.utils.logging.DummyLogChannel;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.nuix.Version;
import com.ralravia.automate.utils.utilization.consumption.Consumption;
import com.ralravia.automate.utils.utilization.consumption.ConsumptionEvent;
import com.ralravia.automate.utils.utilization.consumption.ConsumptionPlatformType;
import com.ralravia.automate.utils.utilization.consumption.ConsumptionType;
import com.ralravia.automate.utils.utilization.consumption.ResourceType;
import com.ralravia.automate.utils.utilization.consumption.UnitType;
import com.ralravia.automate.utils.workflow.ExecutionState;
import com.ralravia.automate.utils.workflow.StaticParameter;
import com.ralravia.automate.workflow.core.execution.options.export.LegalExportType;
import com.ralravia.automate.workflow.core.execution.options.legalexport.ExportScheme;
import com.ralravia.automate.workflow.core.execution.options.promotetodiscover.AdditionalField;
import com.ralravia.automate.workflow.core.execution.options.promotetodiscover.AdditionalFieldType;
import com.ralravia.automate.workflow.core.execution.options.promotetodiscover.DiscoverExportOptions;
import com.ralravia.automate.workflow.core.execution.options.usediscovercase.DiscoverFileRepositoryType;
import com.ralravia.automate.workflow.core.nuix.loadfile.edrm.Document;
import com.ralravia.automate.workflow.core.nuix.loadfile.edrm.ExternalFile;
import com.ralravia.automate.workflow.core.nuix.loadfile.edrm.Root;
import com.ralravia.automate.workflow.core.nuix.loadfile.edrm.Serializer;
import com.ralravia.automate.workflow.core.utils.discover.DiscoverRestClient;
import com.ralravia.automate.workflow.core.utils.discover.DocumentMapping;
import com.ralravia.automate.workflow.core.utils.discover.responses.ImportJob;
import com.ralravia.automate.workflow.core.utils.discover.responses.Job;
import com.ralravia.automate.workflow.core.utils.discover.responses.Stage;
import com.ralravia.automate.workflow.core.utils.general.ConfigurationParser;
import com.ralravia.automate.workflow.core.utils.nuix.NuixUtils;
import com.ralravia.automate.workflow.core.utils.nuix.NuixWorkerUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import nuix.AddedWorkers;
import nuix.BatchExporter;
import nuix.BulkAnnotater;
import nuix.ExportProcessingJob;
import nuix.Item;
import nuix.ItemEventInfo;
import nuix.LicenceException;
import nuix.MetadataItem;
import nuix.MetadataProfile;
import nuix.ProductionSet;
import nuix.profile.ImagingProfile;
import nuix.profile.ProductionProfile;
import nuix.profile.StamperConfiguration;

import org.apache.commons.io.FileUtils;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * Holds the per-run state shared by the export thread, the load thread, the stop thread and
 * progress polling, so most fields are set by one thread and read by another.
 */
public class PromoteToDiscoverOperationImplementation extends PromoteToDiscoverOperation implements RemoteWorkerBasedOperation {

	/**
	 * The logger is keyed to the parent operation class, so log lines from this implementation
	 * appear under that class name.
	 */
	private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(PromoteToDiscoverOperation.class);
    
	/**
	 * Created before any export so that connection or case errors fail fast; it is reused by part
	 * 1's load and reset to null after a failed load attempt so a retry builds a new job.
	 */
	private transient ImportJob firstImportJob;	
	private transient DiscoverRestClient discoverRestClient;
	private transient String hostname;
	private transient String apiToken;
	private transient Set<String> whitelistedCertificateFingerprints;

	/**
	 * Parsed from the {discover_case_id} parameter in bootstrap; a non-numeric value makes
	 * startTriggered throw before any thread starts.
	 */
	private transient int discoverCaseId;
	private transient String apiVersion;
	
	private transient DiscoverFileRepositoryType fileRepositoryType;
	private transient String windowsFileRepository;
	
	/**
	 * Relative remote folder for the current part, set in copyFiles as "<set name>_<date
	 * time>/Part<n>" and passed on when documents are submitted.
	 */
	transient String exportFolderName;

	/**
	 * Maps lowercase export stage names to their position in the exporter's pipeline; rebuilt by
	 * every exportItems call because the stage list depends on the selected products.
	 */
	transient Map<String, Integer> stageNameToId;
	/**
	 * Positions of the load stages used for load progress; built once in bootstrap, so its size is
	 * 6, or 7 when waiting for the remote job.
	 */
	transient Map<String, Integer> loadStageNameToId;

	/**
	 * Name of the load stage uploadToDiscover is in; null when no stage is active, which hides
	 * load details in the printable progress.
	 */
	transient String loadStageName;
	transient Integer loadStageItemsProcessed;
	transient double maxPercentage = 0;
	
	private transient ExportProcessingJob exportProcessingJob;
	/**
	 * Fraction of itemsInScope exported before the current part; for example, with 1000 items and
	 * part 2 starting at item 305, it is 0.305.
	 */
	private transient double exportPartStartPercentage;
	/**
	 * Fraction of itemsInScope covered by the current part; it starts at 1 so progress before the
	 * first part is 0 * 1 + 0.
	 */
	private transient double exportPartSizePercentage;
	/**
	 * Count of parts started by the export loop, used for Part<n> folders; loadPart is the part
	 * the load thread is working on and can lag behind it.
	 */
	private transient int exportPart;
	private transient int loadPart;
	
	/**
	 * Accumulated across parts from each export job's failed item count; the export loop compares
	 * it before and after each part to warn per part.
	 */
	private transient long failedExportItemCount;
	/**
	 * Synchronized because it is written by the exporter's item callback, by extractMetadata and
	 * by the load thread's failure handling, and read at the end for tagging.
	 */
	transient Set<Item> failedItems;
	private transient Set<Item> itemsToUntag;

	private transient long itemsInScopeCount;
	private transient long itemsInProductionSet;	
	private transient List<AddedWorkers> addedWorkersList;
	
	private transient File settingsFile;
	private transient String relativityUsername;
	private transient String relativityPassword;
	private transient String relativityWorkspaceId;
	private transient String relativityFolderId;
	private transient String relativityHostname;
	private transient String relativityEndpointType;
	private transient String relativityImportThreads;
	private transient String relativityImportThreadTimeout;
	private transient String relativityImportThreadRetries;
	private transient String relativityPatchInvalidEntries;
	
	/**
	 * Per-stage item counter that the load stages replace with a fresh AtomicLong, or set to null
	 * when the stage has no per-item count; progress methods read it from other threads.
	 */
	transient AtomicLong loadItemsProcessedInStage;
	private transient int totalItemsLoadedIntoRelativity;
	/**
	 * Holds indexes into itemsInScope; when tagFailedItems is on, each index is turned back into
	 * an item for tagging.
	 */
	private transient Set<Integer> loadItemIdsWithErrors;
	private transient List<Item> itemsInScope;
	
	private transient Thread loadQueueThread;
	
	/**
	 * Starts with zero permits; the load thread releases one per finished part and waitForLoad
	 * acquires one per queued part, so it blocks until every part has been handled.
	 */
	private transient Semaphore loadsPending;
	/**
	 * Incremented before a part is added to the queue, so waitForLoad never sees a queued part it
	 * has not counted.
	 */
	private transient AtomicLong loadsQueued;
	/**
	 * Counted by waitForLoad after each permit is acquired, not by the load thread itself.
	 */
	private transient AtomicLong loadsCompleted;
	private transient BlockingQueue<DiscoverLoadDetails> loadQueue;
	/**
	 * The part the load thread holds; set on take and nulled in its finally block, so progress
	 * ignores load fractions between parts.
	 */
	private transient DiscoverLoadDetails currentDiscoverLoadDetails;

	/**
	 * Only selects which warning text reports load failures at the end of the run.
	 */
	private transient boolean fatalErrorEncountered;
	
	private transient int workersPendingCount;
	
	/**
	 * Remembers the last seen pause state of the export job, so updateState posts the disk-space
	 * warning once when a pause starts and once when it ends.
	 */
	private transient boolean isPaused;
	
	private transient boolean isProductionProfileExportOptionsUsed;
	private transient String productionProfileExportType;
	private transient ProductionSet productionSet;
	private transient MetadataProfile customMetadataProfile;
	/**
	 * Set by checkNuixVersion; when true, failing to write or load the bundled standard metadata
	 * profile aborts the part's load instead of only logging.
	 */
	private transient boolean discoverMetadataProfileExpected;
	/**
	 * User-printable name of the last remote job stage seen as Active while polling; shown in
	 * progress during waitForJob.
	 */
	private transient String currentLoadStage;
	/**
	 * Audit size of the whole production set, taken once in startTriggered and reported as the
	 * consumption units.
	 */
	private transient long itemsVolume;
	
	/**
	 * GraphQL field lines built from the additional import options; an empty string when none are
	 * used. The same text is sent with every import job.
	 */
	private transient String evaluatedImportOptions;
	
	/**
	 * Worker memory read from the last batch exporter configured; stays null until the first
	 * exportItems call.
	 */
	private transient Integer workerMemory = null;
	private transient AtomicInteger addedWorkerCount = new AtomicInteger(0);
	/**
	 * Reset to zero at the start of each copyFiles call and read afterwards to warn about copy
	 * failures; the copiers receive this operation as their first argument.
	 */
	transient AtomicLong errorCopyingFiles;

	/**
	 * Returns a new empty list before startTriggered has filled itemsInScope, so callers never get
	 * null.
	 */
	public List<Item> getItemsInScope() {
		if(itemsInScope != null) {
			return itemsInScope;
		} else {
			return new ArrayList<Item>();
		}
	}
	
	/**
	 * compareTo returns a negative value when the running engine is older than 8.6.0; in that case
	 * a warning is added and a failed standard profile is tolerated in extractMetadata.
	 */
	private void checkNuixVersion() {
		Version desiredNuixVersion = new Version("8.6.0");
		int requiredVersionSatisfied = executionContext.nuixVersion.compareTo(desiredNuixVersion);
				
		discoverMetadataProfileExpected = true;
		if (requiredVersionSatisfied < 0) {
			addWarning(iu.getString("PromoteToDiscoverOperation.Warning.CannotExtractDefaultFields"));
			discoverMetadataProfileExpected = false;
		}
	}
	
	/**
	 * Runs on the caller's thread before the worker thread starts, so any unchecked parse failure
	 * here, such as a bad case id or repository type, propagates out of startTriggered. Otherwise
	 * it resets counters, evaluates parameters into fields and logs the selected options.
	 */
	private void bootstrap() throws ParameterException {
		exportPartStartPercentage = 0;
		exportPartSizePercentage = 1;
		failedExportItemCount = 0;
		
		// Zero initial permits means waitForLoad blocks until the load thread releases one.
		loadsPending = new Semaphore(0);
		loadsQueued = new AtomicLong(0);
		loadsCompleted = new AtomicLong(0);
		
		if(exportStandardMetadata) {
			addExecutionLog(iu.getString("PromoteToDiscoverOperation.Log.ExportStandardMetadata"));
		}
		
		if (metadataProfileEnabled) {
			String metadataProfileParameterName = "{metadata_profile}";
			// If evaluation returns the placeholder unchanged, no {metadata_profile} parameter was
			// supplied and the configured profile name is kept.
			String evaluatedMetadataProfileParameter = executionContext.evalParameters(metadataProfileParameterName, this);
			if (!metadataProfileParameterName.equals(evaluatedMetadataProfileParameter)) {
				metadataProfile = evaluatedMetadataProfileParameter;
				addExecutionLog(iu.getFormattedString("PromoteToDiscoverOperation.Log.CustomMetadataProfile", metadataProfileParameterName, metadataProfile));
			} else {
				addExecutionLog(iu.getFormattedString("PromoteToDiscoverOperation.Log.MetadataProfile", metadataProfile));
			}
			
			customMetadataProfile = NuixUtils.getMetadataProfile(executionContext.nuixCase, executionContext.nuixUtilities, metadataProfile);
        
			// A missing profile only warns; extractMetadata then skips custom fields because
			// customMetadataProfile is null.
			if (customMetadataProfile == null) {
	            addWarning(iu.getFormattedString("PromoteToDiscoverOperation.Warning.MetadataProfile", metadataProfile));
	        }
		}
		
		
		List<String> contentType = new ArrayList<String>();
		if(contentNative) {contentType.add("Native");}
		if(contentText) {contentType.add("Text");}
		addExecutionLog(iu.getFormattedString("PromoteToDiscoverOperation.Log.Content", String.join("; ", contentType)));
		
		List<String> pageTypes = new ArrayList<String>();
		if(pagePdf) {pageTypes.add("PDF");}
		if(pageNativeAllDocuments) {pageTypes.add("Native");}
		if(pageNativeSlipSheet) {pageTypes.add("Native (if PDF slip sheet)");}
		addExecutionLog(iu.getFormattedString("PromoteToDiscoverOperation.Log.Page", String.join("; ", pageTypes)));

		// Each worker setting is parsed in its own try, so a missing or non-numeric parameter
		// silently keeps the existing setting, and workflowParallelSettings is set only when a
		// parse succeeds.
		try {
			executionContext.workflowLocalWorkersCount = Integer
					.parseInt(executionContext.evalParameters("{local_worker_count}", this));
			executionContext.workflowParallelSettings = true;
			addExecutionLog(iu.getFormattedString("General.Log.SettingLocalWorkerCountFromParameter",
					"{local_worker_count}", executionContext.workflowLocalWorkersCount));
		} catch (Exception e) {
		}

		try {
			executionContext.workflowLocalWorkersMemoryMb = Integer
					.parseInt(executionContext.evalParameters("{local_worker_memory}", this));
			executionContext.workflowParallelSettings = true;
			addExecutionLog(iu.getFormattedString("General.Log.SettingLocalWorkerMemoryFromParameter",
					"{local_worker_memory}", executionContext.workflowLocalWorkersMemoryMb));
		} catch (Exception e) {
		}

		try {
			executionContext.workflowBrokerWorkersCount = Integer
					.parseInt(executionContext.evalParameters("{broker_worker_count}", this));
			executionContext.workflowParallelSettings = true;
			addExecutionLog(iu.getFormattedString("General.Log.SettingBrokerWorkerCountFromParameter",
					"{broker_worker_count}", executionContext.workflowBrokerWorkersCount));
		} catch (Exception e) {
		}

		// The port is parsed first; if it fails, the broker IP is not evaluated either, so both
		// keep their previous values.
		try {
			executionContext.jobBrokerPort = Integer
					.parseInt(executionContext.evalParameters("{job_worker_broker_port}", this));
			executionContext.jobBrokerIp = executionContext.evalParameters("{job_worker_broker_ip}", this);
		} catch (Exception e) {
		}

		executionContext.workflowLocalWorkersTempFolder = executionContext
				.evalParameters(executionContext.workflowLocalWorkersTempFolder, this);
		
		hostname = executionContext.evalParameters("{wfn_discover_hostname}", this);
		// The API token is read through protected parameter evaluation and trimmed of surrounding
		// whitespace before use.
		apiToken = executionContext.evalProtectedParameter("{wfn_discover_api_token_protected}").trim();
		// The parameter holds a JSON array of certificate fingerprints, which is deserialized into
		// a Set and passed to the REST client.
		whitelistedCertificateFingerprints = SerializationUtils.fromJson(executionContext.evalParameters("{wfn_discover_whitelisted_cert_fingerprints}", this), Set.class);
		discoverCaseId = Integer.parseInt(executionContext.evalParameters("{discover_case_id}", this));
		
		apiVersion = executionContext.evalParameters("{discover_version}", this);
		// valueOf throws IllegalArgumentException when the parameter text is not exactly the name
		// of an enum constant.
		fileRepositoryType = DiscoverFileRepositoryType.valueOf(executionContext.evalParameters("{wfn_discover_file_repository_type}", this));
		windowsFileRepository = executionContext.evalParameters("{wfn_discover_windows_file_repository}", this);
		
		if(runIndexingInDiscover) {addExecutionLog(iu.getString("Options.runIndexingInDiscover"));}
		if(runDeduplicationInDiscover) {addExecutionLog(iu.getString("Options.runDeduplicationInDiscover"));}
		
		// The list order defines each stage's position for progress; with waitForJob there are
		// seven stages, so entering copyFiles, at position 2, reports 2/7 of the part's load.
		List<String> loadStageNames = new ArrayList<String>(); 
		loadStageNames.add("initializeJob");
		loadStageNames.add("mapItemsToFiles");
		loadStageNames.add("copyFiles");
		loadStageNames.add("extractMetadata");
		loadStageNames.add("submitMetadata");
		loadStageNames.add("submitJob");
		if(waitForDiscoverJobToFinish) {
			loadStageNames.add("waitForJob");
		}
		loadStageNameToId = new HashMap<String, Integer>();
		
		loadStageNameToId = new HashMap<String, Integer>();
		// Positions are assigned in list order starting at 0.
		int id=0;
		for (String stageName : loadStageNames) {
			loadStageNameToId.put(stageName, id);
			id++;
		}
		
		checkNuixVersion();
		
		executionContext.closeAllTabs();

	}
	
    @Override
    public void startTriggered() throws Exception {
		bootstrap();
        startTriggerThread = new Thread(()->{
            try {
				description = executionContext.evalParameters(description, this);
				productionSetName = executionContext.evalParameters(productionSetName, this);

          		imagingProfile = executionContext.evalParameters(imagingProfile, this);

          		productionProfile = executionContext.evalParameters(productionProfile, this);
                
                productionSet = null;
                // Takes the first production set whose name matches exactly; names are compared
                // case-sensitively.
                for(ProductionSet candidateProductionSet : executionContext.nuixCase.getProductionSets()) {
                    if (candidateProductionSet.getName().equals(productionSetName)) {
                        productionSet = candidateProductionSet;
                        LOGGER.info("Got production set " + candidateProductionSet);
                        break;
                    }
                }
                
                //Check if we got the production set, if not bail out
                if(productionSet == null) {
                    throw new Exception(iu.getFormattedString("General.Exception.ProductionSetNotInCase", productionSetName));
                }
				
				productionSetName = productionSet.getName();
                // Publishes the set name as a built-in parameter; copyFiles later evaluates
                // {export_production_set_name} to build the remote folder name.
                executionContext.getExecutionBuiltInParameters().put(trackParameter(new StaticParameter("{export_production_set_name}",productionSetName)));
                
                level = executionContext.evalParameters(level, this);
				
				// The set is made synchronized here because several threads add to it during the
				// run.
				failedItems = Collections.synchronizedSet(new HashSet<Item>());
				itemsToUntag = new HashSet<Item>();
				List<Item> sortedItemsToExport = new ArrayList<Item>();

				// Entire Set
				LOGGER.info("Getting all items from production set");
				sortedItemsToExport = productionSet.getItems();
				itemsInProductionSet = sortedItemsToExport.size();

				itemsInScopeCount = sortedItemsToExport.size();

				addExecutionLog(iu.getFormattedString("General.Log.ProductionSetName", productionSetName));
				addExecutionLog(iu.getNumeralString("General.Log.ProductionSetCount", itemsInProductionSet));

				itemsInScope = new ArrayList<Item>(sortedItemsToExport);
				// The size is the audit size of every item matching a production-set query on the
				// set's name.
				itemsVolume = executionContext.nuixCase.getStatistics()
						.getAuditSize("production-set:\"" + productionSetName + "\"");

				addExecutionLog(iu.getNumeralString("General.Log.SplitExportAt", exportSplitAt));

				exportFolder = executionContext.evalParameters(exportFolder, this);
				failedItemTagName = executionContext.evalParameters(failedItemTagName, this);

				executionContext.getExecutionBuiltInParameters()
						.put(trackParameter(new StaticParameter("{last_failed_items_tag_name}", failedItemTagName)));

				// The canonical path becomes both the export root and the {last_export_folder}
				// parameter; parts are written under it as Part1, Part2 and so on.
				File exportFolderFile = new File(exportFolder);
				exportFolder = exportFolderFile.getCanonicalPath();
				LOGGER.info("Canonical export folder: " + exportFolder);
				executionContext.getExecutionBuiltInParameters()
						.put(trackParameter(new StaticParameter("{last_export_folder}", exportFolder)));

				// A non-empty existing folder ends the run in the ERROR state without throwing, so
				// no import job is created and nothing is exported.
				if (exportFolderFile.exists() && exportFolderFile.list().length > 0) {
					LOGGER.error("Folder has " + exportFolderFile.list().length + " items");
					exception = new IOException(
							iu.getFormattedString("General.Exception.FolderNotEmpty", exportFolderFile.getCanonicalPath()));
					executionState = ExecutionState.ERROR;
					return;
				}
				
				//Build discover fields structure for GraphQL
				List<String> options = new ArrayList<String>();
				// Each option becomes one GraphQL field line "name:value,". STRING values are
				// JSON-quoted, ENUM values are emitted raw, and BOOLEAN uses parseBoolean, so any
				// text other than "true" in any case becomes false. NUMBER uses parseInt, which
				// throws on a non-integer. For example, a NUMBER option named depth with value "5"
				// yields "       depth:5,".
				if (useAdditionalImportOptions) {
					for (AdditionalField importOption : additionalImportOptions) {
						String evaluatedOptionName = executionContext.evalParameters(String.valueOf(importOption.getName()), this);
						String evaluatedOptionValue = executionContext.evalParameters(String.valueOf(importOption.getValue()), this);
						
						// Quotes or commas are rejected in names of every type and in values of
						// every type except STRING, whose value is escaped by JSON quoting.
						if (evaluatedOptionName.contains("\"") || evaluatedOptionName.contains(",")) {
							throw new Exception(iu.getString("PromoteToDiscoverOperation.Exception.InvalidCharactersName"));
						} else if (importOption.getType() != AdditionalFieldType.STRING
								&& (evaluatedOptionValue.contains("\"") || evaluatedOptionValue.contains(","))) {
							throw new Exception(iu.getString("PromoteToDiscoverOperation.Exception.InvalidCharactersValue"));
						} else {
							String optionGraphql;
							switch (importOption.getType()) {
							case STRING:
								optionGraphql = "       " + evaluatedOptionName + ":" + SerializationUtils.toJson(evaluatedOptionValue) + ",";
								break;
							case ENUM:
								optionGraphql = "       " + evaluatedOptionName + ":" + evaluatedOptionValue + ",";
								break;
							case BOOLEAN:
								optionGraphql = "       " + evaluatedOptionName + ":" + Boolean.parseBoolean(evaluatedOptionValue) + ",";
								break;
							case NUMBER:
								optionGraphql = "       " + evaluatedOptionName + ":" + Integer.parseInt(evaluatedOptionValue) + ",";
								break;
							default:
								throw new Exception("Field type " + importOption.getType() + " has not been implemented.");
							}
							if (optionGraphql.trim().length() > 0) {
								options.add(optionGraphql);
							}
						}
					}
				}
				evaluatedImportOptions = String.join("\n", options);

				// The client gets a DummyLogChannel and a back reference to this operation.
				discoverRestClient = new DiscoverRestClient(hostname, apiToken, new DummyLogChannel(), whitelistedCertificateFingerprints);
				discoverRestClient.setOperation(this);
				
				// Creating part 1's import job before exporting surfaces credential, host or case
				// problems before any export time is spent.
				firstImportJob = createImportJob(1);
				
				LOGGER.info("Exporting in parts");
				int addedForExport = 0;
				exportPart = 0;
				// Slices itemsInScope into parts of exportSplitAt items, each extended so a family
				// is not split across parts; the loop ends when every item has been assigned.
				while (addedForExport < itemsInScope.size()) {
					boolean messageLogged = false;
	
					// Waits until the load thread has taken the previous part, so at most one
					// exported part sits in the queue. It checks for a stop every second;
					// loadQueue is null before the first part is queued, so part 1 never waits.
					while (loadQueue != null && loadQueue.size() > 0) {
						if (!messageLogged) {
							LOGGER.info("Pausing export until the batch already available is picked up");
							messageLogged = true;
						}
						if (stopRequested) {
							trackStopped();
							return;
						}
						Thread.sleep(1000);
					}
					if (messageLogged) {
						LOGGER.info("Resuming export because load batch was picked up");
					}

					// Build up a queue of items to export...
					List<Item> partProductionSetItems = new ArrayList<Item>();

					// Captured before addedForExport advances, so the value is the start of this
					// part; for example, 300 of 1000 gives 0.3.
					exportPartStartPercentage = addedForExport / (double) itemsInScope.size();
					LOGGER.info("Exported in parts: " + addedForExport + " of " + itemsInScope.size());

					exportPart++;

					// Math.min caps the last part at the end of the list; for example, 1000 items
					// split at 300 gives 900 to 1000 for part 4.
					int nextItemId = Math.min(addedForExport + exportSplitAt, itemsInScope.size());
					partProductionSetItems.addAll(itemsInScope.subList(addedForExport, nextItemId));

					LOGGER.info("Exporting part from " + addedForExport + " to " + (nextItemId - 1));

					addedForExport = nextItemId;
					LOGGER.info("Added to export: " + addedForExport);

					// We got the specified batch size, now we need to see if we can get more to
					// ensure related items don't get split up
					
					// Find top level item of last one in the queue so far
					Item lastItem = null;						
					if (partProductionSetItems.size() > 0) {
						lastItem = partProductionSetItems.get(partProductionSetItems.size() - 1);
					}
										
					// The last item's top-level GUID lets the following loop pull in the rest of
					// its family.
					String lastTlGuid = null;
					Item lastTopLevelItem = null;
					if (lastItem != null) {
						lastTopLevelItem = lastItem.getTopLevelItem();
					}
					if (lastTopLevelItem != null) {
						lastTlGuid = lastTopLevelItem.getGuid();
					}

					LOGGER.info("Last TL Guid: " + lastTlGuid);

					// Keeps appending items while they share the last item's top-level GUID; a
					// null GUID on either side stops the extension. For example, with a split at
					// 300 and items 300 to 304 under the same top-level item as item 299, the part
					// grows to 305 items. This relies on the production set listing family members
					// next to each other.
					while (itemsInScope.size() > addedForExport) {
						Item nextItem = itemsInScope.get(addedForExport);
						Item nextItemTopLevel = nextItem.getTopLevelItem();
						String nextTlGuid = null;
						if (nextItemTopLevel != null) {
							nextTlGuid = nextItemTopLevel.getGuid();
						}

						LOGGER.info("Next TL Guid: " + nextTlGuid);

						// Check if the top level item for the next item is the same as the one for the
						// last one we added
						if (lastTlGuid == null || nextTlGuid == null || !lastTlGuid.equals(nextTlGuid)) {
							break;
						} else {
							partProductionSetItems.add(nextItem);
							addedForExport++;
							LOGGER.info("Adding to export, total: " + addedForExport + " of " + itemsInScope.size());
						}
					}

					// Part size is end minus start; for example, from 0.3 to 0.605 gives 0.305,
					// which scales export progress for this part.
					double trancheEndPercentage = addedForExport / (double) itemsInScope.size();
					exportPartSizePercentage = trancheEndPercentage - exportPartStartPercentage;

					LOGGER.info("Exporting part " + exportPart);
					addExecutionLog(
							iu.getNumeralFormattedString("General.Log.ExportFolderParts", partProductionSetItems.size(),
									exportFolder, exportPart));
					// The difference in the running total before and after the call gives the
					// failures for this part alone.
					long oldItemsFailedCount = failedExportItemCount;
					exportItems(exportFolder + "/Part" + exportPart, productionSet, partProductionSetItems);
					long itemsFailedInPart = failedExportItemCount - oldItemsFailedCount;
					if (itemsFailedInPart > 0) {
						addWarning(iu.getNumeralFormattedString("PromoteToDiscoverOperation.Warning.FailedExportingPartDetailed",
								itemsFailedInPart, exportPart));
					}
				}

				LOGGER.info("Exported in parts: " + addedForExport + " of " + itemsInScope.size());
				// Stopping after the export loop skips waiting for loads and skips tagging.
				if (stopRequested) {
					trackStopped();
					return;
				}

				// Wait for the loading to finish up
				waitForLoad();

				if (loadItemIdsWithErrors == null) {
					loadItemIdsWithErrors = new HashSet<Integer>();
				}

				if (loadItemIdsWithErrors.size() > 0 || fatalErrorEncountered) {

					if (fatalErrorEncountered) {
						addWarning(iu.getNumeralString("LegalExportOperation.Warning.ItemsMoreCouldNotBeLoaded",
								loadItemIdsWithErrors.size()));
					} else {
						addWarning(iu.getNumeralString("LegalExportOperation.Warning.ItemsCouldNotBeLoaded",
								loadItemIdsWithErrors.size()));
					}

					if (tagFailedItems) {
						// Convert line ids to items
						for (int lineId : loadItemIdsWithErrors) {
							Item failedItem = itemsInScope.get(lineId);
							if (failedItem != null) {
								failedItems.add(failedItem);
							}
						}
					}
				}

				// Failed items are tagged in one bulk call at the end of the run rather than per
				// part.
				if (tagFailedItems && (failedItems.size() > 0)) {
					LOGGER.info("Tagging " + failedItems.size() + " items with tag " + failedItemTagName);
					final BulkAnnotater ba = executionContext.nuixUtilities.getBulkAnnotater();
					ba.addTag(failedItemTagName, failedItems);
					addExecutionLog(iu.getNumeralFormattedString("LegalExportOperation.Log.Tagged", failedItems.size(),
							failedItemTagName));
				}

				// Finds items in this production set that already carry the failure tag, subtracts
				// this run's failures, and removes the tag from the rest, so items that failed in
				// an earlier run and succeeded now are cleared. It only runs when tagging is also
				// on.
				if (tagFailedItems && untagSuccessfulItems) {
					String query = "tag:\"" + failedItemTagName + "\" and production-set:\"" + productionSetName + "\"";
					LOGGER.info("Searching: " + query);
					final Set<Item> previouslyTaggedItems = executionContext.nuixCase.searchUnsorted(query);
					itemsToUntag = executionContext.nuixUtilities.getItemUtility().difference(previouslyTaggedItems, 
							failedItems);

					if (itemsToUntag.size() > 0) {
						LOGGER.info("Untagging " + itemsToUntag.size() + " items with tag " + failedItemTagName);
						final BulkAnnotater ba = executionContext.nuixUtilities.getBulkAnnotater();
						ba.removeTag(failedItemTagName, itemsToUntag);
						addExecutionLog(iu.getNumeralFormattedString("LegalExportOperation.Log.Untagged",
								itemsToUntag.size(), failedItemTagName));
					}
				}
				// Reached only when no stop was requested and no exception was thrown.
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

	/**
	 * Acquires one permit for each queued part not yet counted, so it returns only after the load
	 * thread has finished every part. It then interrupts the thread, which is blocked in take(),
	 * and joins it. If no part was ever queued, the thread is null and nothing waits.
	 */
	private void waitForLoad() {
		// Wait for load to finish
		if (loadQueueThread != null) {
			LOGGER.info("Waiting for Discover load thread to complete, queue size: " + loadQueue.size());

			try {
				while (loadsCompleted.get() < loadsQueued.get()) {
					LOGGER.info("Load queue: " + loadQueue.size() + ", Total queued: " + loadsQueued.get()
							+ ", Total completed: " + loadsCompleted.get());
					LOGGER.info("Waiting for a load to complete");
					loadsPending.acquire();
					LOGGER.info("Finished waiting for load to complete");
					loadsCompleted.incrementAndGet();
				}
			} catch (InterruptedException e) {
				LOGGER.warn("Interrupted while waiting for Discover upload to complete");
			}
			
			LOGGER.info("Load queue: " + loadQueue.size() + ", Total queued: " + loadsQueued.get()
					+ ", Total completed: " + loadsCompleted.get());

			LOGGER.info("Loads completed, interrupting Discover load thread");
			loadQueueThread.interrupt();

			try {
				loadQueueThread.join();
			} catch (InterruptedException e) {
				LOGGER.error("Cannot wait for Discover load thread to complete", e);
			}

		}
		loadQueueThread = null;
	}

	/**
	 * Builds a new batch exporter for one part: it adds the products chosen by the content and
	 * page options and an EDRM XML load file, applies the production and imaging profiles to the
	 * set, runs the export asynchronously with remote workers, and blocks until it finishes. It
	 * then queues the part for loading unless the operation is stopping.
	 */
	private void exportItems(String exportFolder, ProductionSet productionSet, List<Item> items) throws Exception {
		BatchExporter batchExporter = executionContext.nuixUtilities.createBatchExporter(exportFolder);
		List<String> stageNames = new ArrayList<String>();
		// Stage names must match the exporter's current stage names in lowercase and in pipeline
		// order for progress; for example, native and text only gives work_queue 0, native 1,
		// stored_email_fixup 2, text 3 and load_files 7, for 8 stages.
		stageNames.add("work_queue");
		
		ConfigurationParser configurationParser = new ConfigurationParser();

		if (productionProfile != null && productionProfile.length() > 0) {
			ProductionProfile productionProfileObject = NuixUtils.getProductionProfile(executionContext.nuixCase, executionContext.nuixUtilities, productionProfile);
			if (productionProfileObject != null) {
				addExecutionLog(iu.getFormattedString("LegalExportOperation.Log.ProductionProfile", productionProfile));
				// The production profile's stamper configuration is converted to stamping options
				// and set on the production set itself, so it applies to every later part too.
				StamperConfiguration stamperConfiguration = productionProfileObject.getStamperConfiguration();
				Map<String, Object> stamperOptions = NuixUtils.buildStamperOptionsFromStamperConfiguration(stamperConfiguration, executionContext.nuixCase);
				productionSet.setStampingOptions(stamperOptions);
			} else {
				LOGGER.warn("Cannot use production profile. Does not exist on system");
				addWarning(iu.getFormattedString("LegalExportOperation.Warning.CannotUseProductionProfile",
						iu.getFormattedString("General.Warning.ProfileNotExist", productionProfile)));
			}
		}
		
		if(contentNative || pageNativeAllDocuments || pageNativeSlipSheet) {
			Map<String, Object> productOptions = configurationParser.getExportProductProperties(LegalExportType.CONCORDANCE.toString(),"native");
			// GUID naming is required: getItemsFiles takes the part of each exported file name
			// before the first dot as the item GUID.
			productOptions.put("naming", "guid");
			
			if (mailTypeEnabled) {
			    productOptions.put("mailFormat", mailType.toNuixString());
			}
			
			if (exportSchemeEnabled) {
			    // Attachments are included only when the scheme is LEAVE_ATTACHMENTS_ON_EMAILS;
			    // any other scheme sets false.
			    productOptions.put("includeAttachments", 
		                (exportScheme == ExportScheme.LEAVE_ATTACHMENTS_ON_EMAILS));
			}
			
			batchExporter.addProduct("native",productOptions);
			stageNames.add("native");
			stageNames.add("stored_email_fixup");
		}
		if(contentText) {
			Map<String, Object> productOptions = configurationParser.getExportProductProperties(LegalExportType.CONCORDANCE.toString(),"text");
			productOptions.put("naming", "guid");
			batchExporter.addProduct("text",productOptions);
			stageNames.add("text");
		}
		if(pagePdf) {
    		Map<String, Object> productOptions = configurationParser.getExportProductProperties(LegalExportType.CONCORDANCE.toString(),"pdf");
			productOptions.put("naming", "guid");
			batchExporter.addProduct("pdf",productOptions);
			stageNames.add("stamping");
			stageNames.add("pdf");
		}
		stageNames.add("file_naming");
		stageNames.add("set_file_times");
		stageNames.add("digest");
		stageNames.add("load_files");
		
		stageNameToId = new HashMap<String, Integer>();
		int id=0;
		for (String stageName : stageNames) {
			stageNameToId.put(stageName, id);
			id++;
		}
		
		Map<String, Object> loadFileOptions = new HashMap<String, Object>();
		// No metadata profile is used in the load file; field values are evaluated separately in
		// extractMetadata.
		loadFileOptions.put("metadataProfile", null);
		// The EDRM XML load file is read back by getItemsFiles as loadfile.xml in the part folder.
		batchExporter.addLoadFile(LegalExportType.EDRM_XML.toNuixString(), loadFileOptions);
		
		batchExporter.setParallelProcessingSettings(configurationParser.getParallelProcessingLegalExportSettings());
		NuixWorkerUtils.setWorkerSettings(executionContext, this, batchExporter, true);
		// Recorded after the worker settings are applied, so getWorkerMemory reports the last
		// part's configuration.
		workerMemory = NuixWorkerUtils.getProcessorWorkerMemory(batchExporter);
		
		if (imagingProfile != null && imagingProfile.length() > 0) {
			ImagingProfile imagingProfileObject = NuixUtils.getImagingProfile(executionContext.nuixCase, executionContext.nuixUtilities, imagingProfile);
			if (imagingProfileObject != null) {
				addExecutionLog(iu.getFormattedString("LegalExportOperation.Log.ImagingProfile", imagingProfile));
				productionSet.setImagingProfileObject(imagingProfileObject);
			} else {
				LOGGER.warn("Cannot use imaging profile. Does not exist on system");
				addWarning(
						iu.getFormattedString("LegalExportOperation.Warning.CannotUseImagingProfile",
								iu.getFormattedString("General.Warning.ProfileNotExist", imagingProfile)));
			}
		}
		
		// Every exported item event goes to itemProcessed for statistics and failure collection.
		batchExporter.whenItemEventOccurs(this::itemProcessed);
		
		// This checks the whole production set, not the part's items, before starting the job.
		if(productionSet.getItems().size() > 0) {
			
			if(stopRequested) {
                trackStopped();
                return;
			}
			
			// The export runs asynchronously so remote workers can be attached to the running job
			// before this thread blocks waiting for completion.
			exportProcessingJob = batchExporter.exportItemsAsync(productionSet, items);
			String processingJobGuid = exportProcessingJob.getJobGuid().replace("-", "");
			LOGGER.info("Job Guid: " + processingJobGuid);
			
			NuixWorkerUtils.addRemoteWorkers(executionContext, this, exportProcessingJob, addedWorkerCount);
			
			NuixUtils.waitForProcessingJobToComplete(exportProcessingJob);

			if (executionState == ExecutionState.STOPPING) {
				trackStopped();
			} else {
				// The progress fractions are copied into the load details now because the fields
				// move on to the next part while this one loads.
				DiscoverLoadDetails loadDetails = new DiscoverLoadDetails(exportFolder, exportPart, items, exportPartSizePercentage, exportPartStartPercentage);
				queueDiscoverUpload(loadDetails);
			}

		} else {
			addWarning(iu.getFormattedString("General.Warning.NoItemsWereFoundInProduction", productionSetName));
			LOGGER.warn("No items were found in production "+productionSetName);
		}
		
		try {
			// Adds this part's failed export count to the running total used for the per-part
			// warning.
			failedExportItemCount += exportProcessingJob.getFailedItemCount();
		} catch(Exception e) {
			LOGGER.warn("Cannot get job failed items", e);
		}
	}
	
	/**
	 * Creates the queue and the single load thread lazily on the first part; later parts only
	 * enqueue. loadsQueued is incremented before add so waitForLoad cannot miss a part.
	 */
	private void queueDiscoverUpload(DiscoverLoadDetails loadDetails) {
		if (loadQueue == null) {
			LOGGER.info("Queuing first load");
			loadQueue = new LinkedBlockingQueue<DiscoverLoadDetails>();
		}

		LOGGER.info("Queuing load " + exportPart + " with " + loadDetails.items.size() + " items from "
				+ loadDetails.exportFolder);
		loadsQueued.incrementAndGet();
		loadQueue.add(loadDetails);
		
		LOGGER.info("Load queue: " + loadQueue.size() + ", Total queued: " + loadsQueued.get()
				+ ", Total completed: " + loadsCompleted.get());

		if (loadQueueThread == null) {
			loadQueueThread = new Thread(this::discoverLoadWorker);
			loadQueueThread.setName("Automate - Operation " + getOperationName() + " - Discover Load Queue");
			loadQueueThread.start();
		}
	}

	/**
	 * Names the job "Automate <set name> part <n>" and passes the operation's import options
	 * together with the GraphQL option lines built in startTriggered.
	 */
	private ImportJob createImportJob(int exportPart) throws ParameterException, IOException  {

		return discoverRestClient.importJobCreate(discoverCaseId,
				"Automate " + productionSetName + " part " + exportPart, description, levelStrategy, level,
				documentsPerLevel, runDeduplicationInDiscover, runIndexingInDiscover, overwriteExistingFilesInDiscover,
				updateGroupCodingInDiscover, documentIdType, abortExistingDocId, fileRepositoryType, useDiscoverDateFormat,
				discoverDateFormat, useDocumentIdPrefix, documentIdPrefix, evaluatedImportOptions);
	}
	
	/**
	 * Copies the part's exported files to the repository type configured for the remote case,
	 * using one copier per part. It returns at once when no file product is selected. Items are
	 * copied in parallel, and a stop request skips the items not yet started.
	 */
	private void copyFiles(ImportJob importJob, DiscoverLoadDetails loadDetails, Map<String, DocumentMapping> documentsMapping) throws ParameterException {
		
		if(!contentNative && !pageNativeAllDocuments && !pageNativeSlipSheet && !contentText && !pagePdf) {
			return;
		}
		
		errorCopyingFiles = new AtomicLong(0);
		exportFolderName = executionContext.evalParameters("{export_production_set_name}_{date_time}", this) + "/Part"	+ loadDetails.exportPart;

		PromoteToDiscoverFileCopier promoteToDiscoverFileCopier;
		if (fileRepositoryType.equals(DiscoverFileRepositoryType.WINDOWS)) {
			addExecutionLog(iu.getFormattedString("PromoteToDiscoverOperation.Log.CopyToDiscoverFolder", windowsFileRepository));
			promoteToDiscoverFileCopier = new PromoteToDiscoverFileshareFileCopier(this, windowsFileRepository);
		} else if (fileRepositoryType.equals(DiscoverFileRepositoryType.AMAZON_S3)) {
			addExecutionLog(iu.getFormattedString("PromoteToDiscoverOperation.Log.CopyToS3", importJob.getFileTransferLocationInformation().getBucketName()));
			// The S3 client is built from the temporary session credentials, bucket and region
			// endpoint returned with the import job, so each part uses its own job's credentials;
			// Regions.fromName throws on an unknown region name.
			Regions clientRegion = Regions.fromName(importJob.getFileTransferLocationInformation().getRegionEndpoint());
			String bucketName = importJob.getFileTransferLocationInformation().getBucketName();
			BasicSessionCredentials awsCredentials = new BasicSessionCredentials(importJob.getFileTransferLocationInformation().getAccessKey(),
							importJob.getFileTransferLocationInformation().getSecretAccessKey(), importJob.getFileTransferLocationInformation().getToken());
			AmazonS3 s3Client = AmazonS3ClientBuilder.standard().withCredentials(new AWSStaticCredentialsProvider(awsCredentials))
					.withRegion(clientRegion).build();
			promoteToDiscoverFileCopier = new PromoteToDiscoverS3FileCopier(this, importJob, bucketName, s3Client);
		} else {
			// Any repository type other than WINDOWS or AMAZON_S3 fails the part's load attempt.
			throw new IllegalArgumentException("Unsupported FileRepository " + fileRepositoryType);
		}

		// Copies run on the common fork-join pool; the copier, documentsMapping and the counters
		// must tolerate concurrent calls.
		loadDetails.items.stream().parallel().forEach(item -> {
			if (stopRequested) {
				return;
			}
			promoteToDiscoverFileCopier.copyItemFiles(item, importJob, loadDetails, documentsMapping);
		});

		if (errorCopyingFiles.get() > 0) {
			addWarning(iu.getNumeralFormattedString("PromoteToDiscoverOperation.Warning.FailedCopyingPartDetailed", errorCopyingFiles.get(), loadDetails.exportPart));
		}
	}

	/**
	 * Reads the part's EDRM XML load file and builds a map from item GUID to the native, text and
	 * image paths, relative to the part folder. Documents without files are left out of the map
	 * but still counted in the stage progress.
	 */
	private Map<String, DocumentMapping> getItemsFiles(DiscoverLoadDetails loadDetails) throws IOException {
		String loadfilePath = loadDetails.exportFolder + "/loadfile.xml";

		Map<String, DocumentMapping> documentsMapping = new HashMap<String, DocumentMapping>();
		Root loadfileRoot = (Root) Serializer.instance().deserialize(new File(loadfilePath));
		
		for (Document document : loadfileRoot.getBatch().getDocuments()) {
			DocumentMapping documentMapping = new DocumentMapping();
			documentMapping.setDocId(document.getDocId());
			
			if (document.getFiles() != null) {
				for (com.ralravia.automate.workflow.core.nuix.loadfile.edrm.File file : document.getFiles()) {
					ExternalFile externalFile = file.getExternalFile();
					String path = externalFile.getFilePath() + "/" + externalFile.getFileName();
					
					
					// Paths are checked against the local part folder to find files the export did
					// not produce.
					Path filePath = Paths.get(loadDetails.exportFolder + "/" + path);
					
					if(documentMapping.getGuid() == null) {
						// The GUID comes from the first file's name up to the first dot, which
						// depends on the GUID naming set in exportItems.
						String[] splits = externalFile.getFileName().split("\\.");
						String docId = splits[0];
						documentMapping.setGuid(docId);
					}
					if(!filePath.toFile().exists()) {
						LOGGER.warn("File " + filePath.toFile().getAbsolutePath() + " does not exist");
						// A missing file is recorded as a null path so extractMetadata marks the
						// item as failed for that content type.
						path = null;
					}
					
					switch (file.getFileType()) {
						case "Native":
							documentMapping.setNativePath(path);
							break;
						case "Text":
							documentMapping.setTextPath(path);
							break;
						case "Image":
							documentMapping.addImagePath(path);
							break;
						default:
							break;
					}
				}
				if(documentMapping.getGuid() != null) {
					documentsMapping.put(documentMapping.getGuid(), documentMapping);
				}
			}
			loadItemsProcessedInStage.incrementAndGet();

		}

		return documentsMapping;
	}
	
	/**
	 * Evaluates each item's metadata into field maps on its DocumentMapping and marks items whose
	 * required files are missing or whose metadata cannot be evaluated. For standard metadata, it
	 * copies a bundled profile into the case's metadata profile store under a timestamped name,
	 * loads it from there, and afterwards moves the file into the part's export folder.
	 */
	private void extractMetadata(DiscoverLoadDetails loadDetails, Map<String, DocumentMapping> documentsMapping) throws IOException {
		MetadataProfile discoverMetadataProfile = null;
		String profilePath = null;
		// The UTC timestamp gives each part's temporary profile a distinct name, so parts do not
		// overwrite one another's profiles.
		String profileName = "discover-standard-metadata-"
				+ FormattingUtils.dateTimeToInternationalDateTimeString(DateTime.now(DateTimeZone.UTC));

		if (exportStandardMetadata) {
			LOGGER.info("Extracting metadata from Discover Profile");

			profilePath = executionContext.nuixCase.getLocation() + "/Stores/User Data/Metadata Profiles/"
					+ profileName + ".profile";

			LOGGER.info("Writing temporary profile " + profilePath);
			// Any failure while writing or loading the profile is logged; it aborts the part only
			// when checkNuixVersion found an engine of 8.6.0 or later.
			try (InputStream templateStream = getClass().getClassLoader()
					.getResourceAsStream("com/ralravia/export/legal/discover/Discover Export.profile");
					OutputStream outputStream = Files.newOutputStream(Paths.get(profilePath))) {

				byte[] buffer = new byte[1024];
				int bytesRead;
				while ((bytesRead = templateStream.read(buffer)) != -1) {
					outputStream.write(buffer, 0, bytesRead);
				}
				outputStream.flush();

				discoverMetadataProfile = executionContext.nuixCase.getMetadataProfileStore().getMetadataProfile(profileName);

			} catch (Exception e) {
				LOGGER.warn("Cannot get Discover metadata profile", e);
				if (discoverMetadataProfileExpected) {
					throw new IOException("Cannot get Discover metadata profile", e);
				}
			}
		}

		LOGGER.info("Evaluating metadata");

		for (Item item : loadDetails.items) {
			boolean itemFailed = false;
			
			DocumentMapping itemMapping = documentsMapping.get(item.getGuid());

			// Items absent from the load file get an empty mapping so they still receive fields
			// and are flagged for missing files.
			if (itemMapping == null) {
				itemMapping = new DocumentMapping();
				itemMapping.setGuid(item.getGuid());
				documentsMapping.put(itemMapping.getGuid(), itemMapping);
			}

			Map<String, Object> fields = new HashMap<String, Object>();
			itemMapping.setFields(fields);

			// A native file is required whenever any native content or native page option is
			// selected.
			if ((contentNative || pageNativeAllDocuments || pageNativeSlipSheet) && itemMapping.getNativePath() == null) {
				failedItems.add(item);
				LOGGER.warn("Missing Native file for item " + item.getGuid());
				itemFailed = true;
			}
			if(contentText) {
				if(itemMapping.getTextPath() == null) {
					failedItems.add(item);
					LOGGER.warn("Missing Text file for item " + item.getGuid());
					itemFailed = true;
				}
			}
			if(pagePdf) {
				// Only a null image list counts as missing.
				if(itemMapping.getImagePaths() == null) {
					failedItems.add(item);
					LOGGER.warn("Missing image files for item " + item.getGuid());
					itemFailed = true;
				}
			}
			
			// Standard profile fields are put first and custom profile fields afterwards, so a
			// field name present in both takes the custom profile's value.
			if (exportStandardMetadata && discoverMetadataProfile != null) {
				for (MetadataItem metadataItem : discoverMetadataProfile.getMetadata()) {
					try {
						fields.put(metadataItem.getName(), getMultiValue(metadataItem, item));
					} catch (Exception e) {
						LOGGER.warn("Cannot evaluate metadata " + metadataItem.getName() + " for item " + item.getGuid());
						failedItems.add(item);
						itemFailed = true;
					}
				}
			}

			if (metadataProfileEnabled) {
				if (customMetadataProfile != null) {
					for (MetadataItem metadataItem : customMetadataProfile.getMetadata()) {
						try {
							fields.put(metadataItem.getName(), getMultiValue(metadataItem, item));
						} catch (Exception e) {
							LOGGER.warn(
									"Cannot evaluate custom metadata " + metadataItem.getName() + " for item " + item.getGuid());
							failedItems.add(item);
							itemFailed = true;
						}
					}
				}
			}
			// The part's failure count goes up once per item, however many checks that item
			// failed.
			if (itemFailed) {
				loadDetails.failedItems++;
			}
			loadItemsProcessedInStage.incrementAndGet();
			String stage = "extract_metadata";
			String mimeType = item.getType().getName();
			itemHandled(mimeType, stage, null, itemFailed);
		}
		if(exportStandardMetadata && profilePath != null) {
			LOGGER.info("Moving profile profile " + profilePath);
			Files.move(Paths.get(profilePath), Paths.get(loadDetails.exportFolder + "/"	+ profileName + ".profile"));
		}
	}
	
	/**
	 * Returns a list of strings for multi-valued metadata and a formatted string otherwise.
	 * Unformatted arrays become lists directly. A formatted value starting with "[" is parsed as
	 * JSON, so ["a","b"] becomes a two-element list while [draft], which is not valid JSON, is
	 * returned unchanged. Any other exception returns the exception's printable message as the
	 * value instead of throwing.
	 */
	private Object getMultiValue(MetadataItem metadataItem, Item item) {
		try {
			Object unformattedValue = metadataItem.evaluateUnformatted(item);
			if(unformattedValue instanceof Object[]) {
				Object[] array = (Object[])unformattedValue;
				List<String> multiValue = new ArrayList<String>();
				for (Object value : array) {
					multiValue.add(String.valueOf(value));
				}
				return multiValue;
			} else {
				String formattedValue = metadataItem.evaluate(item);
				if(formattedValue.startsWith("[")) {
					try {
						Object decodedMultiValue = SerializationUtils.fromJson(formattedValue);
						if(decodedMultiValue instanceof Collection) {
							List<String> multiValue = new ArrayList<String>();
							for (Object value : ((Collection<?>)decodedMultiValue)) {
								multiValue.add(String.valueOf(value));
							}
							return multiValue;
						} else {
							return formattedValue;
						}
					} catch(JsonSyntaxException e) {
						// Suppress if cannot be converted to json array
					}
				}
				return formattedValue;
			}
		} catch(Exception e) {
			return FormattingUtils.getExceptionPrintableMessage(e);
		}
	}

	/**
	 * Runs one part through the load stages in the order given in bootstrap. loadStageName and a
	 * fresh counter are set before each stage so progress reflects it. Any exception propagates to
	 * discoverLoadWorker's retry loop, while a stop during waitForJob returns quietly.
	 */
	private void uploadToDiscover(DiscoverLoadDetails loadDetails) throws ParameterException, IOException, InterruptedException {
		loadStageName = "initializeJob";
		loadItemsProcessedInStage = null;
		ImportJob importJob;
		// Part 1 reuses the job created before the export unless a failed attempt has cleared it.
		if(loadDetails.exportPart == 1) {
			if(firstImportJob == null) {
				firstImportJob = createImportJob(1);
			}
			importJob = firstImportJob;
		} else {
			importJob = createImportJob(loadDetails.exportPart);
		}
		
		loadStageName = "mapItemsToFiles";
		loadItemsProcessedInStage = new AtomicLong(0);
		Map<String, DocumentMapping> documentsMapping = getItemsFiles(loadDetails);
		
		loadStageName = "copyFiles";
		loadItemsProcessedInStage = new AtomicLong(0);
		copyFiles(importJob, loadDetails, documentsMapping);
		
		loadStageName = "extractMetadata";
		loadItemsProcessedInStage = new AtomicLong(0);
		extractMetadata(loadDetails, documentsMapping);
		
		loadStageName = "submitMetadata";
		loadItemsProcessedInStage = null;
		// The case's investigation time zone is passed along for the submitted documents.
		DateTimeZone caseDateTimeZone = DateTimeZone.forID(executionContext.nuixCase.getInvestigationTimeZone());
		DiscoverExportOptions exportOptions = new DiscoverExportOptions(contentNative, contentText, pagePdf, pageNativeAllDocuments, pageNativeSlipSheet);
		loadItemsProcessedInStage = new AtomicLong(0);

		// The REST client advances the stage counter itself and reports per-item results through
		// itemHandled.
		discoverRestClient.addDocumentsForImportJob(loadItemsProcessedInStage, discoverCaseId, importJob.getRdxJobId(), productionSet,
				loadDetails.items, documentsMapping, exportFolderName,
				loadDetails.exportFolder, fileRepositoryType, levelStrategy, caseDateTimeZone, exportOptions, this::itemHandled);
		
		// Clearing the map frees the part's metadata before the possibly long wait for the job.
		documentsMapping.clear();

		loadStageName = "submitJob";
		loadItemsProcessedInStage = null;
		int rpfJobId = discoverRestClient.submitImportJob(discoverCaseId, importJob.getRdxJobId());
		addExecutionLog(iu.getFormattedString("PromoteToDiscoverOperation.Log.SubmittedJob", "" + rpfJobId));

		if (waitForDiscoverJobToFinish) {
			loadStageName = "waitForJob";
			loadItemsProcessedInStage = null;
			addExecutionLog(iu.getFormattedString("PromoteToDiscoverOperation.Log.WaitForJob", rpfJobId + ""));
			Job jobStatus = null;
			// Polls once a second. A finished job whose status starts with "Succeeded" ends the
			// wait; any other finished status throws IOException, which counts as a failed
			// attempt.
			while (true) {
				// Need to check stop every so often so we can bail appropriately
				if (stopRequested) {
					return;
				}
				jobStatus = discoverRestClient.getRpfJobStatus(rpfJobId);
				if (jobStatus.getDateFinished() != null) {
					LOGGER.info("Job Finished");
					if (jobStatus.getStatus().startsWith("Succeeded")) {
						addExecutionLog(
								iu.getFormattedString("PromoteToDiscoverOperation.Log.RpfJobSucceeded", rpfJobId));
						break;
					} else {
						String errorMessage = iu.getFormattedString("PromoteToDiscoverOperation.Log.RpfJobError", rpfJobId, jobStatus.getUserPrintableStatus());
						throw new IOException(errorMessage);
					}
				}
				
				currentLoadStage = null;
				// The last stage reported as Active wins; the value stays null when no stage is
				// active.
				for (Stage stage : jobStatus.getStages()) {
					if(stage.getStatus().equals("Active")) {
						currentLoadStage = stage.getUserPrintableStageName();
					}
				}
				Thread.sleep(1000);
			}
		}
		loadStageName = null;
		loadItemsProcessedInStage = null;
	}
	
	
	/**
	 * Deletes the NATIVE, TEXT and PDF subfolders of a loaded part under the export root,
	 * according to the selected options; the load file and any moved profile remain. Delete
	 * failures only log.
	 */
	private void cleanUpNativeFiles(DiscoverLoadDetails loadDetails) {
		LOGGER.info("Deleting native files for export part "+loadDetails.exportPart);
		if(contentNative || pageNativeAllDocuments || pageNativeSlipSheet) { 
			try {
				FileUtils.deleteDirectory(Paths.get(exportFolder,"/Part"+loadDetails.exportPart,"NATIVE").toFile());
			} catch (IOException e) {
				LOGGER.warn("Cannot delete NATIVE folder", e);
			}
		}
		if(contentText){
			try {
				FileUtils.deleteDirectory(Paths.get(exportFolder,"/Part"+loadDetails.exportPart,"TEXT").toFile());
			} catch (IOException e) {
				LOGGER.warn("Cannot delete TEXT folder", e);
			}
		}
		
		if(pagePdf) {
			try {
				FileUtils.deleteDirectory(Paths.get(exportFolder,"/Part"+loadDetails.exportPart,"PDF").toFile());
			} catch (IOException e) {
				LOGGER.warn("Cannot delete PDF folder", e);
			}
		}
	}
	
	/**
	 * Single consumer of loadQueue that runs until interrupted or stopped. Each part gets up to
	 * retryFailedExportsCount + 1 attempts when retries are on, or one otherwise. After the last
	 * failed attempt, the whole part is marked failed.
	 */
	private void discoverLoadWorker() {
		int previousTotalItemsLoadedIntoDiscover = 0;
		
		while (true) {
			if (stopRequested) {
				trackStopped();
				return;
			}
			try {
				// take() blocks until a part arrives; the interrupt sent by waitForLoad ends the
				// thread here.
				currentDiscoverLoadDetails = loadQueue.take();
			} catch(InterruptedException e) {
				LOGGER.info("Received interrupt while waiting for queue");
				return;
			}
			loadPart = currentDiscoverLoadDetails.exportPart;
			try {
				Set<String> uploadErrors = new HashSet<String>();

				int effectiveUploadTries = 1;
				if (retryFailedExports) {
					effectiveUploadTries = retryFailedExportsCount + 1;
				}

				for (int uploadAttempt = 0; uploadAttempt < effectiveUploadTries; uploadAttempt++) {

					String attemptText = "";
					if (uploadAttempt > 0) {
						attemptText = ", retry attempt #" + uploadAttempt;
					}
					LOGGER.info("Starting loading part " + loadPart + " to Discover" + attemptText);
					try {
						uploadToDiscover(currentDiscoverLoadDetails);
						previousTotalItemsLoadedIntoDiscover += currentDiscoverLoadDetails.items.size();
						
						// Re-posts each earlier attempt's warning with the flag set to true, the
						// same flag updateState uses when a pause ends.
						for(String uploadError: uploadErrors) {
							addTransientWarning(uploadError, true);
						}

						LOGGER.info("Completed loading part " + loadPart + " to Discover" + attemptText);

						// Files are deleted only after a successful load, so failed parts keep
						// their exported files.
						cleanUpNativeFiles(currentDiscoverLoadDetails);
						break;
					} catch(InterruptedException e) {
						LOGGER.info("Received interrupt while waiting for load to complete");
						return;
					} catch (Exception e) {
						// Once the state is STOPPED, an error is neither reported nor rethrown.
						if (executionState != ExecutionState.STOPPED) {
							LOGGER.warn("Error loading part " + loadPart + " to Discover" + attemptText, e);
							// Clearing the job makes a retry of part 1 create a new import job
							// instead of reusing the failed one.
							firstImportJob = null;
							String uploadError=iu.getFormattedString("PromoteToDiscoverOperation.Warning.LoadingToDiscoverEncounteredError", loadPart, ExceptionUtils.getExceptionPrintableMessage(e));
							uploadErrors.add(uploadError);
							addTransientWarning(uploadError, false);
							// The last attempt rethrows so the outer catch marks every item in the
							// part as failed.
							if (uploadAttempt == (effectiveUploadTries - 1)) {
								throw e;
							}
						}
					}
				}
			} catch (Exception e) {
				failedItems.addAll(currentDiscoverLoadDetails.items);
				currentDiscoverLoadDetails.failedItems = currentDiscoverLoadDetails.items.size();
			} finally {
				if(currentDiscoverLoadDetails.failedItems > 0) {
					addWarning(iu.getNumeralFormattedString("PromoteToDiscoverOperation.Warning.FailedUploadingPartDetailed", currentDiscoverLoadDetails.failedItems, currentDiscoverLoadDetails.exportPart));
				}
				currentDiscoverLoadDetails.items.clear();
				currentDiscoverLoadDetails = null;
				loadsPending.release();
				LOGGER.info("Finished loading part " + loadPart + " to Discover");
			}
		}
	}

	/**
	 * Sends a stop to the current export job every second from a separate thread while the state
	 * stays STOPPING. A licence error records the exception and switches to ERROR, which ends the
	 * loop.
	 */
	@Override
	protected void stopTriggered() {
		LOGGER.info("Stop triggered");
		Thread thread = new Thread(()->{
			while(executionState == ExecutionState.STOPPING) {
				try {
				   if(exportProcessingJob != null) {
					   LOGGER.info("Sending stop command while job is in state "+exportProcessingJob.getCurrentStage());
					   exportProcessingJob.stop();
				   }
				} catch(LicenceException e) {
				   exception = e;
				   executionState = ExecutionState.ERROR;
				} catch (Exception e) {
					LOGGER.warn("Cannot stop job");
				}
				
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
				}
			}
		});
		thread.setName("Automate - Operation "+getOperationName()+" Stop request");
		thread.start();
	}

	/**
	 * Synchronized with other synchronized calls on this operation. It turns pause changes into
	 * one warning post or one clear, and marks the operation stopped once the export job has
	 * finished during a stop.
	 */
	@Override
	public synchronized void updateState() {
		if(exportProcessingJob != null){
			if(!isPaused) {
				if(exportProcessingJob.hasPaused()) {
					isPaused = true;
					addTransientWarning(getOperationName()+" temporarily halted due to insufficient free disk space.", false);
				}
			}
			if(isPaused) {
				if(!exportProcessingJob.hasPaused()) {
					isPaused = false;
					addTransientWarning(getOperationName()+" temporarily halted due to insufficient free disk space.", true);
				}
			}
			
			if(exportProcessingJob.hasFinished()) {
				if(executionState == ExecutionState.STOPPING) {
					trackStopped();
				}
			}
		}
	}
	
	/**
	 * Export progress is (stage position + fraction of items in stage) / stage count, scaled by
	 * the part's size and offset; load progress uses the load stages and the part's snapshot. The
	 * result is their average. For example, export stage 3 of 8 with 50 of 100 items gives 0.4375,
	 * which a part with start 0.3 and size 0.3 turns into 0.43125. Load stage copyFiles, position
	 * 2 of 7, with no items for part 1 at size 0.3 gives about 0.0857. The total is about 0.2585.
	 */
	@Override
	protected double getPercentageComplete() {
		double partExportPercentage = 0;
		if (exportProcessingJob != null) {
			try {
				int stageCount = stageNameToId.size();
				int currentStage = 0;
				long itemsCount = 0;
				long itemsExported = 0;

				itemsCount = exportProcessingJob.getTotalItemCount();
				String exportStage = exportProcessingJob.getCurrentStage().toLowerCase();

				// An unknown stage name keeps position 0, so progress falls back to the start of
				// the part.
				if (stageNameToId.containsKey(exportStage)) {
					currentStage = stageNameToId.get(exportStage);
				}

				itemsExported = exportProcessingJob.getCurrentStageExportedItemsCount();
				double stageExportPercentageComplete = 0;
				if (itemsCount > 0) {
					stageExportPercentageComplete = itemsExported / (double) itemsCount;
				}

				partExportPercentage = (stageExportPercentageComplete + (double) currentStage) / stageCount;
			} catch (Exception e) {
				if (LOGGER.isDebugEnabled()) {
					LOGGER.debug("Cannot get progress.", e);
				}
			}
		}

		double totalExportPercentage = partExportPercentage * exportPartSizePercentage + exportPartStartPercentage;

		double partLoadPercentage = 0;
		if (loadStageName != null && currentDiscoverLoadDetails != null) {
			try {
				int stageCount = loadStageNameToId.size();
				int currentStage = 0;
				int itemsCount = 0;

				if (loadStageNameToId.containsKey(loadStageName)) {
					currentStage = loadStageNameToId.get(loadStageName);
				}

				itemsCount = currentDiscoverLoadDetails.items.size();
				double stageExportPercentageComplete = 0;
				if (itemsCount > 0 && loadItemsProcessedInStage != null) {
					stageExportPercentageComplete = loadItemsProcessedInStage.get() / (double) itemsCount;
				}

				partLoadPercentage = (stageExportPercentageComplete + (double) currentStage) / stageCount;
			} catch (Exception e) {
				if (LOGGER.isDebugEnabled()) {
					LOGGER.debug("Cannot get progress.", e);
				}
			}
		}

		double totalLoadPercentage = 0;
		// Load contributes nothing while no part is being loaded.
		if (currentDiscoverLoadDetails != null) {
			totalLoadPercentage = partLoadPercentage * currentDiscoverLoadDetails.partSizePercentage
					+ currentDiscoverLoadDetails.partStartPercentage;
		}

		double percentageComplete = (totalExportPercentage + totalLoadPercentage) / 2;
		return percentageComplete;
	}
	
	/**
	 * Builds text such as "<percent> / <load part and stage> | <export part and stage>"; the
	 * export section is dropped once the export job has finished, unless the state is STOPPED.
	 */
	@Override
	public String getPrintablePercentageComplete() {
		String result = "";
		double percentageComplete = -1d;

		percentageComplete = getNormalizedPercentageComplete();

		// A NaN percentage leaves the number out and shows only the stage text.
		if(!Double.isNaN(percentageComplete)) {
			result = String.format("%.2f%%", percentageComplete*100.0d);
		}
		
		if (exportProcessingJob != null) {
			try {
				String exportStage = "";
				if(exportProcessingJob.hasFinished() && executionState != ExecutionState.STOPPED) {
					//Do nothing
				} else {
					if(exportPart > 0) {
						exportStage = iu.getFormattedString("General.Progress.Part", exportPart);
					}
					try {
						exportStage = exportStage + FormattingUtils.stageToString(exportProcessingJob.getCurrentStage().toLowerCase());
					} catch(Exception e) {
						exportStage = exportStage + iu.getString("General.Progress.Discovering");
					}
					exportStage = exportStage + iu.getNumeralString("General.Progress.ItemsProcessed",exportProcessingJob.getCurrentStageExportedItemsCount());
				}
				if(loadStageName != null) {
					String loadStage = iu.getFormattedString("General.Progress.Part", loadPart);
					// A resource key is looked up for each load stage name, so stage names added
					// in bootstrap need matching keys.
					loadStage = loadStage + iu.getString("PromoteToDiscover.Progress.Stage."+loadStageName);
					if(loadItemsProcessedInStage != null) {
						loadStage = loadStage + iu.getNumeralString("General.Progress.ItemsProcessed",loadItemsProcessedInStage.get());
					}
					
					if(loadStageName.equals("waitForJob") && currentLoadStage != null) {
						loadStage = loadStage +" "+ currentLoadStage;
					}
					
					if(exportStage.length() > 0) {
						exportStage = loadStage + " | " + exportStage;
					} else {
						exportStage = loadStage;
					}
				}
				
				if(result.length() > 0 && exportStage.length() > 0) {
					result = result + " / ";
				}
				result = result + exportStage;
			} catch(Exception e) {
				if(LOGGER.isDebugEnabled()) {
					LOGGER.debug("Cannot get job stage.", e);
				}
			}
		} else {
			String exportStage = iu.getString("General.Progress.Initializing");
			if(result.length() > 0) {
				result = result + " / ";
			}
			result = result + exportStage;
		}
		return result;
	}

	@Override
	public String getUtilizationScopeQuery() {
		// Scopes utilization to the production set's items that have no exclusion.
		String query = "production-set:\"" + productionSetName + "\"";
		query = NuixUtils.addAndQuery(query, "has-exclusion:0");
		return query;
	}
	
	@Override
	public String getProcessingJobGuid() {
		if(exportProcessingJob != null) {
			return exportProcessingJob.getJobGuid();
		}
		return null;
	}
	
	/**
	 * Exporter callback for each item event: adds the audited size to the processed volume, logs
	 * the stage and item path, and records success or failure. Failed items are collected for
	 * tagging only when tagFailedItems is on.
	 */
	public void itemProcessed(ItemEventInfo itemEventInfo) {
		trackIncrementVolumeProcessed(itemEventInfo.getItem().getAuditedSize());
		Item processedItem = itemEventInfo.getItem();
		String mimeType = "unknown";
		String pathName = "N/A";
		if(processedItem != null) {
			pathName = String.join("/", processedItem.getPathNames());
			mimeType = processedItem.getType().getName();
		}
		// An event without a stage is treated as the exported stage.
		String stage = itemEventInfo.getStage() == null ? "exported" : itemEventInfo.getStage();
		String translatedStage = iu.getString("MimeType.Stage."+(stage));
		addOperationRunningLog(iu.getFormattedString("OperationStats.ExportedStage", translatedStage, pathName));
		trackItemProcessedFailed(mimeType, stage, itemEventInfo.getFailure() != null);
		
		if(tagFailedItems && itemEventInfo.getFailure() != null) {
			failedItems.add(itemEventInfo.getItem());
		}
	}
	
	/**
	 * Used by extractMetadata and by the REST client during submission; it logs only when a path
	 * is given and records statistics only when a MIME type is given.
	 */
	public void itemHandled(String mimeType, String stage, String pathName, boolean failure) {
		if(pathName != null) {
			String translatedStage = iu.getString("MimeType.Stage."+(stage));
			addOperationRunningLog(iu.getFormattedString("OperationStats.ExportedStage", translatedStage, pathName));
		}
		if(mimeType != null) {
			trackItemProcessedFailed(mimeType, stage, failure);
		}
	}
	
	@Override
	public Consumption getOperationConsumption() {
		// Reports one data-loaded event measured in audited bytes of the whole production set,
		// keyed by the host name and the remote case id.
		Consumption consumption = new Consumption();
		
		ConsumptionEvent consumptionEvent = new ConsumptionEvent();
		consumptionEvent.setConsumptionEventId(UidUtils.getRandom());
		consumptionEvent.setLicenseId(executionContext.licenceSession.getLicenceInfo().getId());
		consumptionEvent.setConsumptionStartEpoch(startDateTime.getMillis());
		// An unfinished run reports its start time as the end time.
		if(finishedDateTime != null) {
			consumptionEvent.setConsumptionEndEpoch(finishedDateTime.getMillis());
		} else {
			consumptionEvent.setConsumptionEndEpoch(startDateTime.getMillis());
		}
		consumptionEvent.setPlatformType(ConsumptionPlatformType.NUIX_DISCOVER);
		consumptionEvent.setPlatformId(hostname);
		consumptionEvent.setConsumptionType(ConsumptionType.DATA_LOADED);
		consumptionEvent.setUnitType(UnitType.AUDITED_BYTES);
		consumptionEvent.setUnits(itemsVolume);
		consumptionEvent.setResourceType(ResourceType.NUIX_DISCOVER_CASE_ID);
		consumptionEvent.setResourceId(""+discoverCaseId);
		if(executionContext.getEngine() != null) {
			consumptionEvent.setJobId(executionContext.getEngine().getJobId());
		}
		
		consumption.add(consumptionEvent);
		
		return consumption;
	}
	
	@Override
	public Integer getWorkerMemory() {
		// Worker memory is reported only when broker workers are configured; zero or fewer gives
		// null.
		if(executionContext.workflowBrokerWorkersCount <= 0) {
			return null;
		}
		return workerMemory;
	}
	
	@Override
	public Integer getAddedWorkerCount() {
		if(addedWorkerCount == null) {
			return 0;
		}
		return addedWorkerCount.get();
	}
}
