/*
 * Exports the items of one or more production sets with a batch exporter on a background thread
 * and, for the Relativity type, hands each resulting load file to an external import client.
 * startTriggered evaluates parameters, picks the production sets, can split the in-scope items
 * into parts that keep each top-level family together, and calls exportItems for each part.
 * exportItems sets up products, naming and stage ids, runs the job, merges parts into one folder
 * and queues load files. A single queue thread runs loadLoadfile per load file; its output readers
 * record progress and failing item indexes, and waitForRelativityLoad drains the queue before
 * failed items are tagged. Progress, state and stop handling read fields that these threads write.
 */
package com.ralravia.automate.workflow.core.execution.operations;

import com.ralravia.automate.utils.exceptions.ParameterException;
import com.ralravia.automate.utils.general.ExceptionUtils;
import com.ralravia.automate.utils.general.FileUtils;
import com.ralravia.automate.utils.general.FormattingUtils;
import com.ralravia.automate.utils.general.UidUtils;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.models.api.thirdparty.ThirdPartyAuthenticationMethod;
import com.ralravia.automate.utils.security.WinDPAPIEncyptor;
import com.ralravia.automate.utils.utilization.consumption.Consumption;
import com.ralravia.automate.utils.utilization.consumption.ConsumptionEvent;
import com.ralravia.automate.utils.utilization.consumption.ConsumptionPlatformType;
import com.ralravia.automate.utils.utilization.consumption.ConsumptionType;
import com.ralravia.automate.utils.utilization.consumption.ResourceType;
import com.ralravia.automate.utils.utilization.consumption.UnitType;
import com.ralravia.automate.utils.workflow.ExecutionState;
import com.ralravia.automate.utils.workflow.Parameter;
import com.ralravia.automate.utils.workflow.StaticParameter;
import com.ralravia.automate.workflow.core.execution.options.export.LegalExportType;
import com.ralravia.automate.workflow.core.execution.options.legalexport.ExportMode;
import com.ralravia.automate.workflow.core.execution.options.legalexport.ExportScheme;
import com.ralravia.automate.workflow.core.utils.general.ConfigurationParser;
import com.ralravia.automate.workflow.core.utils.nuix.NuixUtils;
import com.ralravia.automate.workflow.core.utils.nuix.NuixWorkerUtils;
import com.ralravia.automate.workflow.core.utils.relativity.RelativityUtils;
import com.ralravia.automate.workflow.core.utils.relativity.mapping.Field;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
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
import java.util.prefs.Preferences;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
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
import nuix.ProductionSet;
import nuix.profile.ImagingProfile;
import nuix.profile.ProductionProfile;

import org.apache.commons.io.FilenameUtils;

/**
 * Adds the run-time behaviour to the settings held by LegalExportOperation, and implements
 * RemoteWorkerBasedOperation through getWorkerMemory and getAddedWorkerCount. The run-time fields
 * below are transient, so Java serialization of the operation skips them and each run fills them
 * in again.
 */
public class LegalExportOperationImplementation extends LegalExportOperation implements RemoteWorkerBasedOperation
{
	private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(LegalExportOperation.class);

	/**
	 * Maps each expected export stage name to its position in the order exportItems lists the
	 * stages. getPercentageComplete turns the job's current stage into a number with it. It is
	 * filled only when the production profile's export options are not used.
	 */
	transient Map<String,Integer> stageNameToId;
	/**
	 * Initialised to zero here; nothing in this class reads or writes it afterwards.
	 */
	transient double maxPercentage = 0.0;
	private transient ExportProcessingJob exportProcessingJob;
	/**
	 * Fraction of the in-scope items exported before the current part begins. For example, with
	 * 1000 items and a part starting at item 250 the value is 0.25.
	 */
	private transient double partStartPercentage;
	/**
	 * Fraction of the in-scope items covered by the current part; it starts at 1.0 so an unsplit
	 * export maps job progress straight onto the whole range.
	 */
	private transient double partSizePercentage;
	/**
	 * One-based number of the part being exported; it stays 0 unless the export is split, and it
	 * also picks the loadfile_N.dat name when parts are merged.
	 */
	private transient int exportPart;
	/**
	 * Part number the Relativity queue thread is loading, copied from the queued details; the
	 * progress text shows it.
	 */
	private transient int loadPart;
	/**
	 * Running total of failed items reported by each export job, added to after every job across
	 * all parts and production sets.
	 */
	private transient long failedExportItemCount;
	/**
	 * Items to tag as failed: those with an export failure event plus those whose Relativity load
	 * failed. It is recreated for each production set.
	 */
	private transient Set<Item> failedItems;
	private transient Set<Item> itemsToUntag;
	/**
	 * Number of items chosen for the current production set after the scope query; it is the
	 * denominator for Relativity load progress.
	 */
	private transient long itemsInScopeCount;
	private transient long itemsInProductionSet;
	private transient List<AddedWorkers> addedWorkersList;

	//Relativity-specific variables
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
	 * Highest progress value the import client reported for the load file now running; it is reset
	 * to 0 at the start of each load.
	 */
	private transient int itemsLoadedIntoRelativity;
	/**
	 * Progress across all load files of the current queue thread: the items of earlier load files
	 * plus itemsLoadedIntoRelativity.
	 */
	private transient int totalItemsLoadedIntoRelativity;
	/**
	 * Positions in itemsInScope of items the import client reported as failed; null until the
	 * first error, and reset to null for each production set.
	 */
	private transient Set<Integer> relativityLoadItemIdsWithErrors;

	private transient List<Item> itemsInScope;
	/**
	 * Import client process of the load in progress; null between loads, which also hides the
	 * loading text in the progress string.
	 */
	private transient Process relativityLoadProcess;
	private transient Thread relativityLoadQueueThread;
	/**
	 * Released once by the queue thread after each load that was taken from the queue;
	 * waitForRelativityLoad acquires one permit per queued load.
	 */
	private transient Semaphore relativityLoadsPending;
	/**
	 * Count of loads put on the queue; waitForRelativityLoad compares it with
	 * relativityLoadsCompleted to know how many permits to wait for.
	 */
	private transient AtomicLong relativityLoadsQueued;
	private transient AtomicLong relativityLoadsCompleted;
	private transient BlockingQueue<RelativityLoadDetails> relativityLoadQueue;

	/**
	 * Index of the production set being exported; getPercentageComplete adds it so that earlier
	 * sets count as complete.
	 */
	private transient int exportProductionSetAt = 0;
	/**
	 * Number of production sets to export, used to divide overall progress; it starts at 1 so
	 * progress can be computed before the sets are known.
	 */
	private transient int exportProductionSetTotal = 1;
	private transient int exportedProductionSets = 0;
	/**
	 * Set once the import client prints a fatal error; it changes the warnings raised, turns the
	 * end of the run into an error and suppresses consumption reporting.
	 */
	private transient boolean relativityFatalErrorEncountered;
	private transient int workersPendingCount;
	/**
	 * Remembers whether the job was last seen paused, so updateState raises or clears the
	 * disk-space notice only when that state changes.
	 */
	private transient boolean isPaused;
	/**
	 * True when the chosen production profile has export output enabled; exportItems then takes
	 * products and load file from the profile instead of from this operation's file-type options.
	 */
	private transient boolean isProductionProfileExportOptionsUsed;
	private transient boolean isProductionProfileExportingNative;
	private transient String  productionProfileExportType;
	/**
	 * Processor worker memory read from the batch exporter after worker settings are applied; it
	 * is reported only when broker workers are configured.
	 */
	private transient Integer workerMemory  = null;
	/**
	 * Counter handed to NuixWorkerUtils.addRemoteWorkers, which can raise it as remote workers
	 * join a job.
	 */
	private transient AtomicInteger addedWorkerCount = new AtomicInteger(0);


	/**
	 * Gives callers the current production set's in-scope list, or a new empty list before any set
	 * has been chosen.
	 */
	public List<Item> getItemsInScope() {
		if (itemsInScope != null) {
			return itemsInScope;
		}
		return new ArrayList<Item>();
	}

	/**
	 * Builds and runs one export job for the given items and waits for it to finish. Without
	 * profile export options it adds the selected products with naming fitted to the production
	 * set's numbering and records the stage order; with them it only adds a native product when
	 * mail or scheme options need it. It then applies worker settings and profiles, starts the job
	 * in whole-set or traversal mode, and after completion merges the part into
	 * consolidateToFolder when that is non-null and queues the load file for Relativity. A
	 * non-null consolidateToFolder means exportFolder is a temporary part folder.
	 */
	private void exportItems(String exportFolder,String consolidateToFolder,ProductionSet productionSet,List<Item> items) throws Exception
	{
		String effectiveLegalExportType = legalExportType.toNuixString();
		String effectiveLegalExportName = legalExportType.toString();

		// A Relativity export writes a Concordance load file, which is what loadLoadfile later
		// passes to the import client.
		if (legalExportType.equals(LegalExportType.RELATIVITY)) {
			effectiveLegalExportType = LegalExportType.CONCORDANCE.toNuixString();
			effectiveLegalExportName = LegalExportType.CONCORDANCE.toString();
		}

		BatchExporter batchExporter = executionContext.nuixUtilities.createBatchExporter(exportFolder);

		ConfigurationParser configurationParser = new ConfigurationParser();

		List<String> stageNames = new ArrayList<>();

		// The work queue is stage 0, so the first item in the stage list counts as no stage
		// progress.
		stageNames.add("work_queue");
		Map<String,Object> numberingOptions = new HashMap<>();
		// If the numbering options cannot be read, the map stays empty, no numbering flag is set,
		// and allowedNamingSchemes stays empty with an empty default.
		try {
			numberingOptions = productionSet.getNumberingOptions();
		} catch(Exception e) {
			addWarning(iu.getString("LegalExportOperation.Warning.CouldNotDetectProductionSetNumberingOptions"));
			LOGGER.error("Could not detect Production Set numbering options",e);
		}

		boolean numberingSchemeDocumentIdBased = false;
		boolean numberingSchemePageBased = false;
		boolean numberingSchemeFolderBased = false;

		LOGGER.info("Production " + productionSet.getName() + " numbering options:");
		// Only the presence of each key matters; the logged values do not change which naming
		// rules apply.
		for (String numberingOptionName : numberingOptions.keySet()) {
			LOGGER.info("# " + numberingOptionName + ": " + numberingOptions.get(numberingOptionName));
			switch(numberingOptionName) {
			case "documentId":
				numberingSchemeDocumentIdBased = true;
				break;
			case "page":
				numberingSchemePageBased = true;
				break;
			case "folder":
				numberingSchemeFolderBased = true;
				break;
			}
		}

		Set<String> allowedNamingSchemes = new HashSet<>();
		String defaultNamingScheme = "";

		// Document-id numbering takes precedence; page or folder numbering only applies when no
		// documentId key is present.
		if (numberingSchemeDocumentIdBased) {
			LOGGER.info("Setting document_id product naming restrictions");
			allowedNamingSchemes.add("document_id");
			allowedNamingSchemes.add("document_id_with_page");
			allowedNamingSchemes.add("guid");
			allowedNamingSchemes.add("md5");
			allowedNamingSchemes.add("item_name");
			allowedNamingSchemes.add("item_name_with_path");

			defaultNamingScheme = "document_id";
		} else if (numberingSchemePageBased || numberingSchemeFolderBased) {
			LOGGER.info("Setting page product naming restrictions");
			allowedNamingSchemes.add("page_only");
			allowedNamingSchemes.add("full");
			allowedNamingSchemes.add("full_with_periods");
			allowedNamingSchemes.add("item_name");
			allowedNamingSchemes.add("item_name_with_path");
			allowedNamingSchemes.add("guid");
			allowedNamingSchemes.add("md5");

			// With both page and folder keys present, the folder rule wins, so the default becomes
			// full_with_periods.
			if(numberingSchemeFolderBased){
				defaultNamingScheme = "full_with_periods";
			} else {
				defaultNamingScheme = "full";
			}
		}

		String nodePath = "com/ralravia/investigator/export/legal/Concordance";

		// The stored native naming strategy is read only to be written to the debug log; it does
		// not change the options sent to the exporter.
		Preferences node = Preferences.userRoot().node(nodePath);
		String namingStrategy = node.get("nativeFileNamingStrategy", "x");
		if(LOGGER.isDebugEnabled()) {
			LOGGER.debug("Strategy before export: " + namingStrategy);
		}


		if(!isProductionProfileExportOptionsUsed) {

			if(exportFileTypeNative){

				Map<String,Object> productOptions = configurationParser.getExportProductProperties(effectiveLegalExportName,"native");
				String namingScheme = (String)productOptions.get("naming");
				if(LOGGER.isDebugEnabled()) {
					LOGGER.debug("Strategy actual: " + namingScheme);
				}

				// The naming check runs only for document-id or page numbering; when the options
				// carry only a folder key, the configured naming stays as it is.
				if(numberingSchemeDocumentIdBased || numberingSchemePageBased){

					//Compare product options namingScheme against the list allowedNamingSchemes. Reset namingScheme if necessary
					if(!allowedNamingSchemes.contains(namingScheme)){
						// For example, a configured "page_only" under document-id numbering is
						// replaced with "document_id". The warning is raised only when the
						// configuration-profile parameter evaluates to "true"; if it cannot be
						// evaluated, the default is still applied without a warning.
						try {
							if(executionContext.evalParameters("{wfn_use_configuration_profile}", this).equalsIgnoreCase("true")) {
								addWarning(iu.getFormattedString("LegalExportOperation.Warning.ProfileSpecifiedNativeNamingScheme", namingScheme, productionSetName, defaultNamingScheme));
							}
						} catch (ParameterException e) {
							//could not determine status of use configuration profile, presume no.
						}
						productOptions.put("naming", defaultNamingScheme);
					} else {
						productOptions.put("naming", namingScheme);
					}
				}

				// Mail conversion is applied only to the native product, together with the
				// attachment choice below.
				if (mailTypeEnabled) {
					productOptions.put("mailFormat",mailType.toNuixString());
					LOGGER.info("Converting mail, contacts, calendars to: " + mailType.name());
					addExecutionLog(iu.getFormattedString("LegalExportOperation.Log.MailFormat",mailType.toString()));
				}

				if (exportSchemeEnabled) {
					// includeAttachments is true only for LEAVE_ATTACHMENTS_ON_EMAILS; any other
					// scheme sends false.
					productOptions.put("includeAttachments",exportScheme == ExportScheme.LEAVE_ATTACHMENTS_ON_EMAILS);
					LOGGER.info("Export scheme: " + exportScheme.name());
					addExecutionLog(iu.getFormattedString("LegalExportOperation.Log.ExportScheme",exportScheme.toString()));

				}

				batchExporter.addProduct("native",productOptions);
				// Stage names are added in the order the exporter runs them, because each name's
				// index becomes its progress position in stageNameToId.
				stageNames.add("native");
				stageNames.add("stored_email_fixup");
			}

			if(exportFileTypePdf){

				Map<String,Object> productOptions = configurationParser.getExportProductProperties(effectiveLegalExportName,"pdf");
				String namingScheme = (String)productOptions.get("naming");

				if(numberingSchemeDocumentIdBased || numberingSchemePageBased){

					//Compare product options namingScheme against the list allowedNamingSchemes. Reset namingScheme if necessary
					if(!allowedNamingSchemes.contains(namingScheme)){
						try {
							if(executionContext.evalParameters("{wfn_use_configuration_profile}", this).equalsIgnoreCase("true")) {
								addWarning(iu.getFormattedString("LegalExportOperation.Warning.ProfileSpecifiedPDFNamingScheme", namingScheme, productionSetName, defaultNamingScheme));
							}
						} catch (ParameterException e) {
							//could not determine status of use configuration profile, presume no.
						}
						productOptions.put("naming", defaultNamingScheme);
					} else {
						productOptions.put("naming", namingScheme);
					}
				}

				batchExporter.addProduct("pdf",productOptions);
				// Both pdf and image add "stamping"; when both are selected the map below keeps
				// the later index, and its size counts the name once.
				stageNames.add("stamping");
				stageNames.add("pdf");
			}

			// These stages are listed whatever products are chosen, so they always take a slot in
			// the progress scale.
			stageNames.add("numbering");
			stageNames.add("binary_store");
			stageNames.add("print_store");

			if(exportFileTypeThumbnail){

				Map<String,Object> productOptions = configurationParser.getExportProductProperties(effectiveLegalExportName,"thumbnail");
				String namingScheme = (String)productOptions.get("naming");

				if(numberingSchemeDocumentIdBased || numberingSchemePageBased){

					//Compare product options namingScheme against the list allowedNamingSchemes. Reset namingScheme if necessary
					if(!allowedNamingSchemes.contains(namingScheme)){

						try {
							if(executionContext.evalParameters("{wfn_use_configuration_profile}", this).equalsIgnoreCase("true")) {
								addWarning(iu.getFormattedString("LegalExportOperation.Warning.ProfileSpecifiedThumbnailNamingScheme", namingScheme, productionSetName, defaultNamingScheme));
							}
						} catch (ParameterException e) {
							//could not determine status of use configuration profile, presume no.
						}

						productOptions.put("naming", defaultNamingScheme);
					} else {
						productOptions.put("naming", namingScheme);
					}
				}

				batchExporter.addProduct("thumbnail",productOptions);
				stageNames.add("thumbnails");
			}

			stageNames.add("markup");

			if(exportFileTypeText){

				Map<String,Object> productOptions = configurationParser.getExportProductProperties(effectiveLegalExportName,"text");
				String namingScheme = (String)productOptions.get("naming");

				if(numberingSchemeDocumentIdBased ||numberingSchemePageBased){

					//Compare product options namingScheme against the list allowedNamingSchemes. Reset namingScheme if necessary
					if(!allowedNamingSchemes.contains(namingScheme)){

						try {
							if(executionContext.evalParameters("{wfn_use_configuration_profile}", this).equalsIgnoreCase("true")) {
								addWarning(iu.getFormattedString("LegalExportOperation.Warning.ProfileSpecifiedTextNamingScheme", namingScheme, productionSetName, defaultNamingScheme));
							}
						} catch (ParameterException e) {
							//could not determine status of use configuration profile, presume no.
						}

						productOptions.put("naming", defaultNamingScheme);
					} else {
						productOptions.put("naming", namingScheme);
					}
				}

				batchExporter.addProduct("text",productOptions);
				stageNames.add("text");
			}

			if(exportFileTypeImage){

				Map<String,Object> productOptions = configurationParser.getExportProductProperties(effectiveLegalExportName,"image");
				String namingScheme = (String)productOptions.get("naming");

				if(numberingSchemeDocumentIdBased ||numberingSchemePageBased){

					//Compare product options namingScheme against the list allowedNamingSchemes. Reset namingScheme if necessary
					if(!allowedNamingSchemes.contains(namingScheme)){

						try {
							if(executionContext.evalParameters("{wfn_use_configuration_profile}", this).equalsIgnoreCase("true")) {
								addWarning(iu.getFormattedString("LegalExportOperation.Warning.ProfileSpecifiedImageNamingScheme", namingScheme, productionSetName, defaultNamingScheme));
							}
						} catch (ParameterException e) {
							//could not determine status of use configuration profile, presume no.
						}

						productOptions.put("naming", defaultNamingScheme);
					} else {
						productOptions.put("naming", namingScheme);
					}
				}

				// The image product is registered under the exporter's "tiff" product name, while
				// its stage is reported as "image".
				batchExporter.addProduct("tiff",productOptions);
				stageNames.add("stamping");
				stageNames.add("image");
			}

			stageNames.add("file_naming");
			stageNames.add("set_file_times");
			stageNames.add("digest");

			if(exportFileTypeXhtmlReport){

				Map<String,Object> productOptions = configurationParser.getExportProductProperties(effectiveLegalExportName,"xhtmlItem");
				String namingScheme = (String)productOptions.get("naming");

				if(numberingSchemeDocumentIdBased ||numberingSchemePageBased){

					//Compare product options namingScheme against the list allowedNamingSchemes. Reset namingScheme if necessary
					if(!allowedNamingSchemes.contains(namingScheme)){

						try {
							if(executionContext.evalParameters("{wfn_use_configuration_profile}", this).equalsIgnoreCase("true")) {
								addWarning(iu.getFormattedString("LegalExportOperation.Warning.ProfileSpecifiedXHTMLNamingScheme", namingScheme, productionSetName, defaultNamingScheme));
							}
						} catch (ParameterException e) {
							//could not determine status of use configuration profile, presume no.
						}

						productOptions.put("naming", defaultNamingScheme);
					} else {
						productOptions.put("naming", namingScheme);
					}
				}

				batchExporter.addProduct("xhtml_report",productOptions);
				stageNames.add("xhtml_reports");
			}

			// The thumbnail report stage is listed after the XHTML stages, apart from the
			// thumbnail product stage added earlier.
			if(exportFileTypeThumbnail){
				stageNames.add("thumbnail_report");
			}

			stageNames.add("load_files");

			// Example with only native selected: work_queue 0, native 1, stored_email_fixup 2,
			// numbering 3, binary_store 4, print_store 5, markup 6, file_naming 7, set_file_times
			// 8, digest 9, load_files 10, giving 11 stages.
			stageNameToId = new HashMap<>();
			int id = 0;
			for (String stageName : stageNames) {
				stageNameToId.put(stageName, id);
				id++;
			}

			Map<String,Object> loadFileOptions = new HashMap<>();

			// If the named metadata profile cannot be found, a warning is raised and the default
			// profile's name is passed instead of a profile object.
			MetadataProfile mp = NuixUtils.getMetadataProfile(executionContext.nuixCase,executionContext.nuixUtilities,metadataProfile);
			if (mp != null) {
				loadFileOptions.put("metadataProfile",mp);
			} else {
				addWarning(iu.getFormattedString("LegalExportOperation.Warning.MetadataProfile",metadataProfile));
				loadFileOptions.put("metadataProfile",NuixUtils.getDefaultMetadataProfileName());
			}

			if (legalExportType.equals(LegalExportType.RINGTAIL)) {
				Map<String,Object> ringtailExportSettings = configurationParser.getRingtailExportSettings();
				// A Ringtail version of "L2005" is rewritten to "2005" before the settings are
				// merged into the load file options.
				if(ringtailExportSettings != null && ringtailExportSettings.get("version") != null && ringtailExportSettings.get("version").equals("L2005")) {
					ringtailExportSettings.put("version", "2005");
				}

				for (String propertyName : ringtailExportSettings.keySet()) {
					if(LOGGER.isDebugEnabled()) {
						LOGGER.debug("Ringtail property " + propertyName + ":\t" + ringtailExportSettings.get(propertyName) + "\t(" + ringtailExportSettings.get(propertyName).getClass().toString() + ")");
					}
				}

				loadFileOptions.putAll(ringtailExportSettings);

				// The mapping file is evaluated and passed only when it is non-blank; otherwise
				// the exporter gets no mappingLocation.
				if (metadataMappingFile.trim().length() > 0) {
					metadataMappingFile = executionContext.evalParameters(metadataMappingFile, this);
					loadFileOptions.put("mappingLocation", metadataMappingFile);
				}
			}

			// Uses the effective type, so a Relativity export registers a Concordance load file
			// here.
			batchExporter.addLoadFile(effectiveLegalExportType,loadFileOptions);
		}
		else {
			addExecutionLog(iu.getString("LegalExportOperation.Log.UsedProductionProfileExportOptions"));

			// With profile export options the operation's own file-type checkboxes are ignored;
			// selecting any of them only produces this warning.
			if(exportFileTypeNative || exportFileTypePdf || exportFileTypeText || exportFileTypeImage || exportFileTypeXhtmlReport || exportFileTypeThumbnail) {
				addWarning(iu.getString("LegalExportOperation.Warning.ProductionProfileExportOptionsTakePrecedenceOverSelectedOperationFiletypes"));
			}

			//If mail or scheme options are used, set the native product options from the production profile
			if((mailTypeEnabled || exportSchemeEnabled) && isProductionProfileExportingNative) {

				// The native product is built from the profile's NATIVE naming entry (subfolder,
				// naming type, suffix), so that the mail format and attachment choice can be added
				// on top.
				if (productionProfile != null && productionProfile.length() > 0) {

					ProductionProfile profile = NuixUtils.getProductionProfile(executionContext.nuixCase,executionContext.nuixUtilities,productionProfile);

					if (profile != null) {

						Map<String,Object> productOptions = new HashMap<>();
						productOptions.put("path", profile.getFileNamingMap().get("NATIVE").getSubFolder());
						productOptions.put("naming", configurationParser.getNamingStrategyFromType(profile.getFileNamingMap().get("NATIVE").getNamingType()));
						productOptions.put("suffix", profile.getFileNamingMap().get("NATIVE").getFileNameSuffix());

						if (mailTypeEnabled) {
							productOptions.put("mailFormat",mailType.toNuixString());
							LOGGER.info("Converting mail, contacts, calendars to: " + mailType.name());
							addExecutionLog(iu.getFormattedString("LegalExportOperation.Log.MailFormat",mailType.toString()));
						}

						if (exportSchemeEnabled) {
							productOptions.put("includeAttachments",exportScheme == ExportScheme.LEAVE_ATTACHMENTS_ON_EMAILS);
							LOGGER.info("Export scheme: " + exportScheme.name());
							addExecutionLog(iu.getFormattedString("LegalExportOperation.Log.ExportScheme",exportScheme.toString()));

						}

						batchExporter.addProduct("native",productOptions);

					}
				}

			}

			// A Relativity export needs a load file the import client can read, so the profile's
			// export type must be RELATIVITY or CONCORDANCE, or the export stops with an
			// IllegalArgumentException.
			if (legalExportType == LegalExportType.RELATIVITY &&
				!(productionProfileExportType.equals(LegalExportType.RELATIVITY.name()) || productionProfileExportType.equals(LegalExportType.CONCORDANCE.name()))) {

				throw new IllegalArgumentException(iu.getFormattedString("LegalExportOperation.Exception.ExportType",legalExportType,LegalExportType.RELATIVITY,LegalExportType.CONCORDANCE));
			}

		}

		// Parallel settings come from configuration first, then NuixWorkerUtils applies the
		// workflow worker settings over them; the memory read next reflects the result.
		batchExporter.setParallelProcessingSettings(configurationParser.getParallelProcessingLegalExportSettings());
		NuixWorkerUtils.setWorkerSettings(executionContext,this,batchExporter,true);

		workerMemory = NuixWorkerUtils.getProcessorWorkerMemory(batchExporter);

		// The imaging profile is attached to the production set here; the traversal path below
		// also sets it on the exporter itself.
		if (imagingProfile != null && imagingProfile.length() > 0) {
			ImagingProfile imagingProfileObject = NuixUtils.getImagingProfile(executionContext.nuixCase, executionContext.nuixUtilities, imagingProfile);
			if (imagingProfileObject != null) {
				productionSet.setImagingProfileObject(imagingProfileObject);
			} else {
				LOGGER.warn("Cannot use imaging profile. Does not exist on system");
				addWarning(iu.getFormattedString("LegalExportOperation.Warning.CannotUseImagingProfile", iu.getFormattedString("General.Warning.ProfileNotExist", imagingProfile)));
			}
		}

		if (productionProfile != null && productionProfile.length() > 0) {
			try {
				// The source is switched to PRODUCTION_PROFILE only if setting the profile
				// succeeds; a failure is turned into a warning and the export goes on.
				productionSet.setProductionProfile(productionProfile);
				productionSet.setProductionSettingsSource("PRODUCTION_PROFILE");
			} catch(Exception e) {
				LOGGER.warn("Cannot use production profile.",e);
				addWarning(iu.getFormattedString("LegalExportOperation.Warning.CannotUseProductionProfile",e.getLocalizedMessage()));
			}
		}

		// Every item event of the job goes to itemProcessed, which updates volume, the running log
		// and the failed-item set.
		batchExporter.whenItemEventOccurs(this::itemProcessed);

		if(productionSet.getItems().size() > 0){

			// A stop requested during setup ends the part before any job is started.
			if(stopRequested){
				trackStopped();
				return;
			}

			// Production-set modes export items within the set itself. The other modes export the
			// item list with traversal options, which needs the set frozen and its numbering
			// copied onto the exporter.
			if (exportMode == ExportMode.PRODUCTION_SET || exportMode == ExportMode.ANY_PRODUCTION_SET) {
				//export entire production set
				exportProcessingJob = batchExporter.exportItemsAsync(productionSet,items);
			} else {
				if (!productionSet.isFrozen()) {
					productionSet.freeze();
				}

				batchExporter.setNumberingOptions(productionSet.getNumberingOptions());
				Map<String,Object> traversalOptions = new HashMap<>();
				// Sort order "none" keeps the order of the items list, which matches the order the
				// split logic and error indexes rely on.
				traversalOptions.put("sortOrder", "none");

				if (imagingProfile != null && imagingProfile.length() > 0) {
					ImagingProfile imagingProfileObject = NuixUtils.getImagingProfile(executionContext.nuixCase, executionContext.nuixUtilities, imagingProfile);
					if (imagingProfileObject != null) {
						batchExporter.setImagingProfileObject(imagingProfileObject);
					} else {
						LOGGER.warn("Cannot use imaging profile. Does not exist on system");
						addWarning(iu.getFormattedString("LegalExportOperation.Warning.CannotUseImagingProfile", iu.getFormattedString("General.Warning.ProfileNotExist", imagingProfile)));
					}
				}

				if (productionProfile != null && productionProfile.length() > 0) {
					try {
						batchExporter.setProductionProfile(productionProfile);
					} catch(Exception e) {
						LOGGER.warn("Cannot use production profile.",e);
						addWarning(iu.getFormattedString("LegalExportOperation.Warning.CannotUseProductionProfile",e.getLocalizedMessage()));
					}
				}

				// Only these two modes set a strategy; any other mode leaves the traversal
				// strategy unset.
				if (exportMode == ExportMode.PRODUCTION_SET_ITEMS) {
					traversalOptions.put("strategy","items");
				} else if (exportMode == ExportMode.PRODUCTION_SET_TOP_LEVEL_ITEMS_AND_DESCENDANTS) {
					traversalOptions.put("strategy","top_level_items_and_descendants");
				}

				batchExporter.setTraversalOptions(traversalOptions);
				exportProcessingJob = batchExporter.exportItemsAsync(items);
			}

			// The GUID with dashes removed is used only for this log line.
			String processingJobGuid = exportProcessingJob.getJobGuid().replace("-", "");
			LOGGER.info("Job Guid: " + processingJobGuid);

			// Remote workers are added only after the job exists, because they are attached to
			// that job.
			NuixWorkerUtils.addRemoteWorkers(executionContext,this,exportProcessingJob,addedWorkerCount);

			// Blocks this thread until the job ends; a stop request moves executionState to
			// STOPPING, which sends the code to stop the load instead of finishing the part.
			NuixUtils.waitForProcessingJobToComplete(exportProcessingJob);
			if(executionState == ExecutionState.STOPPING) {
				stopLoad();
				trackStopped();

			} else {
				try {
					Path loadfilePath;
					// When merging, the part's loadfile.dat is renamed by consolidateExportPart;
					// for example part 3 ends up as loadfile_3.dat in the main folder, which is
					// the path queued here.
					if (consolidateToFolder != null) {
						LOGGER.info("Consolidating part " + exportPart);
						Path partialExportPath = Paths.get(exportFolder);
						Path mainExportPath = Paths.get(consolidateToFolder);
						consolidateExportPart(mainExportPath,partialExportPath,exportPart);
						loadfilePath = mainExportPath.resolve("loadfile_" + exportPart + ".dat");
					} else {
						loadfilePath = Paths.get(exportFolder,"loadfile.dat");
					}

					// Only Relativity exports queue a load; the item count lets the loader offset
					// error and progress numbers by the items of earlier parts.
					if (legalExportType.equals(LegalExportType.RELATIVITY)) {
						queueLoadLoadfile(loadfilePath.toAbsolutePath().toString(),exportPart,items.size());
					}

					// In the top-level-and-descendants mode the traversal can add items beyond the
					// given list, so the job's total item count is logged.
					if (exportMode == ExportMode.PRODUCTION_SET_TOP_LEVEL_ITEMS_AND_DESCENDANTS) {
						addExecutionLog(iu.getNumeralString("LegalExportOperation.Log.TraversedCount",exportProcessingJob.getTotalItemCount()));
					}
				} catch (Exception e) {
					LOGGER.warn("Cannot finalize export part",e);
					addWarning(FormattingUtils.getExceptionPrintableMessage(e));
				}
			}
		}else{
			addWarning(iu.getFormattedString("General.Warning.NoItemsWereFoundInProduction",productionSetName));
			LOGGER.warn("No items were found in production " + productionSetName);
		}

		try {
			// Adds this job's failures to the running total; startTriggered subtracts the value
			// from before the call to get the per-part count.
			failedExportItemCount += exportProcessingJob.getFailedItemCount();
		} catch(Exception e) {
			LOGGER.warn("Cannot get job failed items",e);
		}

	}

	//Functions for running and managing loading of exports into Relativity

	private void queueLoadLoadfile(String loadfilePath,int exportPart,int itemsCount) {

		// Creates the queue on first use and, if no queue thread is running, starts one;
		// waitForRelativityLoad clears the thread at the end of each production set, so each set
		// gets a new thread while the queue object persists. The queued counter is raised before
		// the add so a waiter never sees fewer queued loads than exist.
		if (relativityLoadQueue == null) {
			LOGGER.info("Queuing first load");
			relativityLoadQueue = new LinkedBlockingQueue<RelativityLoadDetails>();
		}

		LOGGER.info("Queuing load " + exportPart + " with " + itemsCount + " items from " + loadfilePath);
		RelativityLoadDetails relativityLoadDetails = new RelativityLoadDetails(loadfilePath, exportPart, itemsCount);

		relativityLoadsQueued.incrementAndGet();
		relativityLoadQueue.add(relativityLoadDetails);

		LOGGER.info("Load queue: " + relativityLoadQueue.size() + ", Total queued: " + relativityLoadsQueued.get() + ", Total completed: " + relativityLoadsCompleted.get());

		if (relativityLoadQueueThread == null){
			relativityLoadQueueThread = new Thread(this::relativityLoad);
			relativityLoadQueueThread.setName("Automate - Operation " + getOperationName() + " - Relativity Load Queue");
			relativityLoadQueueThread.start();
		}
	}

	/**
	 * Consumer loop of the load queue: takes one load at a time and runs it synchronously, so load
	 * files reach the client in queue order. It ends when interrupted while waiting on the queue,
	 * which is how waitForRelativityLoad and stopLoad shut it down.
	 * previousTotalItemsLoadedIntoRelativity is local to this thread, so item offsets restart at 0
	 * for each production set, matching itemsInScope, which is rebuilt per set.
	 */
	private void relativityLoad() {

		int previousTotalItemsLoadedIntoRelativity = 0;
		while(true) {

			RelativityLoadDetails relativityLoadDetails;
			try {
				relativityLoadDetails = relativityLoadQueue.take();
			} catch (InterruptedException e) {
				LOGGER.info("Received interrupt while waiting for queue");
				return;
			}

			loadPart = relativityLoadDetails.exportPart;
			String loadfilePath = relativityLoadDetails.loadfilePath;
			LOGGER.info("Starting loading part " + loadPart + " to Relativity");

			try {
				// The errors of this load are the growth of the shared error set; for example 5
				// entries before and 8 after gives 3 items that failed in this part.
				long beforeLoadItemsFailedCount = 0;
				if (relativityLoadItemIdsWithErrors != null) {
					beforeLoadItemsFailedCount = relativityLoadItemIdsWithErrors.size();
				}

				loadLoadfile(loadfilePath,previousTotalItemsLoadedIntoRelativity,relativityLoadDetails.itemsCount);

				long afterLoadItemsFailedCount = 0;
				if (relativityLoadItemIdsWithErrors != null) {
					afterLoadItemsFailedCount = relativityLoadItemIdsWithErrors.size() - beforeLoadItemsFailedCount;
				}

				// Per-part warnings are raised only for split exports, where loadPart is above 0;
				// an unsplit load reports its errors through the totals after the wait.
				if (afterLoadItemsFailedCount > 0 && loadPart > 0) {
					if (exportConsolidateSplits) {
						addWarning(iu.getNumeralFormattedString("LegalExportOperation.Warning.CouldNotBeFullyLoadedErrorReport",afterLoadItemsFailedCount,loadPart));
					} else {
						addWarning(iu.getNumeralFormattedString("LegalExportOperation.Warning.CouldNotBeFullyLoaded",afterLoadItemsFailedCount,loadPart));
					}
				}

				// Advances the offset by the items of this load file so that the next file's
				// progress and error line numbers map to later positions in itemsInScope.
				previousTotalItemsLoadedIntoRelativity = previousTotalItemsLoadedIntoRelativity + relativityLoadDetails.itemsCount;

			} catch (InterruptedException e) {
				LOGGER.info("Received interrupt while waiting for load to complete");
				LOGGER.info("Attempting to destroy load process");
				Process loadProcess = relativityLoadProcess.destroyForcibly();
				LOGGER.info("Waiting for load process to be destroyed");
				try {
					int returnCode = loadProcess.waitFor();
					LOGGER.info("Load process destroyed with code " + returnCode);
					return;
				} catch (InterruptedException e1) {
					LOGGER.error("Cannot wait for load process to be destroyed",e1);
					return;
				}
				
			} catch (Exception e) {
				LOGGER.error("Cannot load to Relativity",e);
				if (executionState != ExecutionState.STOPPED){
					addWarning(iu.getFormattedString("LegalExportOperation.Warning.LoadingToRelativityEncounteredFatalError",ExceptionUtils.getExceptionPrintableMessage(e)));
				}
			} finally {
				// Released in finally so that each taken load frees one permit whether it
				// succeeded or failed, keeping waitForRelativityLoad's count in step.
				relativityLoadsPending.release();
			}

			LOGGER.info("Finished loading part " + loadPart + " to Relativity");
		}
	}

	/**
	 * Waits until every queued load has finished, then interrupts the queue thread, which is then
	 * blocked in take, and joins it. Each loop pass acquires one permit and counts one completion;
	 * for example, 3 queued and 0 completed means three acquires. When no thread was ever started
	 * it only clears the field, so it is safe to call for non-Relativity exports.
	 */
	private void waitForRelativityLoad() {
		if (relativityLoadQueueThread != null) {
			LOGGER.info("Waiting for Relativity load thread to complete, queue size: " + relativityLoadQueue.size());

			try {
				while(relativityLoadsCompleted.get() < relativityLoadsQueued.get()) {
					LOGGER.info("Load queue: " + relativityLoadQueue.size() + ", Total queued: " + relativityLoadsQueued.get() + ", Total completed: " + relativityLoadsCompleted.get());
					LOGGER.info("Waiting for a load to complete");
					relativityLoadsPending.acquire();
					LOGGER.info("Finished waiting for load to complete");
					relativityLoadsCompleted.incrementAndGet();
				}
			} catch (InterruptedException e) {
				LOGGER.warn("Interrupted while waiting for Relativity upload to complete");
			}

			LOGGER.info("Load queue: " + relativityLoadQueue.size() + ", Total queued: " + relativityLoadsQueued.get() + ", Total completed: " + relativityLoadsCompleted.get());
			LOGGER.info("Loads completed, interrupting Relativity load thread");
			relativityLoadQueueThread.interrupt();
			try {
				relativityLoadQueueThread.join();
			} catch (InterruptedException e) {
				LOGGER.error("Cannot wait for Relativity load thread to complete",e);
			}
		}
		relativityLoadQueueThread = null;
	}

	/**
	 * Used on stop: interrupts the queue thread and forcibly kills any running client process so
	 * that the thread's wait returns, then joins it. The field is cleared only after a successful
	 * join.
	 */
	private void stopLoad() {
		if (relativityLoadQueueThread != null) {
			LOGGER.info("Stopping Relativity load");
			if (relativityLoadQueueThread.isAlive()) {
				LOGGER.info("Relativity Load thread is alive, interrupting");
				relativityLoadQueueThread.interrupt();
				if (relativityLoadProcess != null) {
					LOGGER.info("Attempting to destroy Relativity load process");
					try {
						relativityLoadProcess.destroyForcibly();
					} catch(Exception e) {
						LOGGER.error("Cannot destroy Relativity load process",e);
					}
				}

				LOGGER.info("Waiting for Relativity load thread to complete");
				try {
					relativityLoadQueueThread.join();
					relativityLoadQueueThread = null;
					LOGGER.info("Relativity load thread completed");
				} catch (InterruptedException e) {
					LOGGER.error("Cannot wait for Relativity Load thread to complete",e);
				}
			} else {
				LOGGER.info("Relativity Load thread is already stopped");
			}
		}
	}

	/**
	 * Threads that drain the client's output and error streams while loadLoadfile waits for the
	 * process to exit.
	 */
	private transient Thread readStandardOutputThread;
	private transient Thread readStandardErrorThread;

	/**
	 * Parses the client's standard output line by line: progress updates the loaded counts,
	 * "error: line: N" records a failing item position, fatal lines mark the rest of the file as
	 * failed, the transfer mode is logged once, and unmapped-field lines become transient
	 * warnings. Only the first 1000 lines are logged unless the system property
	 * automate.relativity.verbose_logging is true.
	 */
	private void readOutputStream(BufferedReader standardInputReader,int previousTotalItemsLoadedIntoRelativity,int itemsCount) throws IOException {
		String line;
		int lastObservedProgress = 0;
		final String notMapped = "[NOT MAPPED";
		final String ignoreNotMapped = "Source field [parent folder identifier]";
		final Pattern progressPattern = Pattern.compile("\\[Progress Info: ?(\\d+)");
		final Pattern errorLinePattern = Pattern.compile("error: line: (\\d+)");
		final Pattern loadfileRecordsPattern = Pattern.compile("Loadfile records count: (\\d+)");
		final Pattern transferModePattern = Pattern.compile("Status - Created transfer client '([^\\']+)' using a best-fit strategy.");
		boolean transferModePatternPrinted = false;
		int lineNumber = 0;

		boolean enableVerboseLogging = Boolean.parseBoolean(System.getProperty("automate.relativity.verbose_logging"));

		while ((line = standardInputReader.readLine()) != null) {
			if (enableVerboseLogging || lineNumber < 1000) {
				LOGGER.info(line);

				if (++lineNumber == 1000 && !enableVerboseLogging) {
					LOGGER.info("Relativity verbose logging is disabled, to enable verbose logging use the command-line flag -Dautomate.relativity.verbose_logging=true");
				}
			}
			// For example, "[Progress Info: 42" with 500 items loaded by earlier files sets
			// lastObservedProgress to 42 and, as the larger value, the file's count to 42, giving
			// a total of 542. Max keeps the count from falling back if a lower value is printed.
			Matcher progressMatcher = progressPattern.matcher(line);
			if (progressMatcher.find()) {
				try {
					lastObservedProgress = Integer.parseInt(progressMatcher.group(1));
					itemsLoadedIntoRelativity = Math.max(itemsLoadedIntoRelativity, Integer.parseInt(progressMatcher.group(1)));
					totalItemsLoadedIntoRelativity = previousTotalItemsLoadedIntoRelativity + itemsLoadedIntoRelativity;

					if(LOGGER.isDebugEnabled()) {
						LOGGER.debug("Progress: " + lastObservedProgress + ", Max: " + itemsLoadedIntoRelativity + ", Total: " + totalItemsLoadedIntoRelativity);
					}
				} catch (Exception e) {
					LOGGER.warn("Cannot extract progress from line",e);
				}
			}

			Matcher errorMatcher = errorLinePattern.matcher(line);
			if (errorMatcher.find()) {
				try {
					int lineId = Integer.parseInt(errorMatcher.group(1));

					if (relativityLoadItemIdsWithErrors == null) {
						relativityLoadItemIdsWithErrors = new HashSet<Integer>();
					}

					// Error line numbers count from 1, positions from 0: "error: line: 7" with an
					// offset of 500 records position 506.
					int itemId = previousTotalItemsLoadedIntoRelativity + (lineId - 1);
					relativityLoadItemIdsWithErrors.add(itemId);
					LOGGER.info("Detected error on itemId " + itemId);
				} catch (Exception e) {
					LOGGER.warn("Cannot extract line with error",e);
				}
			}

			// A fatal line's message is the text after its first colon; only the first fatal error
			// marks items and raises the explained warning, later ones are passed on as plain
			// warnings.
			if (line.startsWith("Unhandled Exception:") || line.startsWith("exception:") || line.contains("fatal error: ")) {

				String message = line.substring(line.indexOf(':') + 1).trim();

				if (!relativityFatalErrorEncountered) {

					//Mark items as errors
					if (relativityLoadItemIdsWithErrors == null) {
						relativityLoadItemIdsWithErrors = new HashSet<Integer>();
					}

					// Every row from the last reported progress to the end of this load file is
					// marked failed; for example progress 40 of 100 with offset 500 marks
					// positions 540 to 599.
					for(int lineId = lastObservedProgress; lineId < itemsCount; lineId++) {
						int itemId = previousTotalItemsLoadedIntoRelativity + lineId;
						relativityLoadItemIdsWithErrors.add(itemId);
					}

					relativityFatalErrorEncountered = true;
					addWarning(iu.getFormattedString("LegalExportOperation.Warning.LoadingToRelativityEncounteredFatalErrorExplained",message));
				} else{
					addWarning(message);
				}
			}

			if (!transferModePatternPrinted) {
				Matcher transferModeMatcher = transferModePattern.matcher(line);
				if(transferModeMatcher.find()) {
					addExecutionLog(iu.getFormattedString("LegalExportOperation.Log.RelativityTransferMode",transferModeMatcher.group(1)));
					transferModePatternPrinted = true;
				}
			}

			// Unmapped-field lines become transient warnings, except those about the parent folder
			// identifier source field.
			if (line.contains(notMapped) && !line.contains(ignoreNotMapped)) {
				addTransientWarning(line,false);
			}
		}
	}

	/**
	 * Reads the client's standard error until it closes. Non-blank lines that do not begin with a
	 * space become warnings; fatal markers set the fatal flag once and use the explained message,
	 * and every line, blank or not, is written to the log.
	 */
	private void readErrorStream(BufferedReader errorReader) throws IOException {
		//Watch for fatal error
		String line;
		while ((line = errorReader.readLine()) != null) {
			if (line.trim().length() > 0 && !line.startsWith(" ")) {
				if (line.startsWith("Unhandled Exception:") || line.startsWith("exception:") || line.contains("fatal error: ")) {
					String message = line.substring(line.indexOf(':') + 1).trim();
					if (!relativityFatalErrorEncountered) {
						relativityFatalErrorEncountered = true;
						addWarning(iu.getFormattedString("RelativityLoadfileUploadOperation.Warning.LoadingToRelativityFatalErrors",message));
					} else{
						addWarning(message);
					}
				} else {
					addWarning(line);
				}
			}
			LOGGER.warn(line);
		}
	}

	/**
	 * Runs the import client for one load file and blocks until it exits. It builds the argument
	 * array from the Relativity fields set in startTriggered, the settings file and this load
	 * file, starts stdout and stderr reader threads so that neither pipe fills and stalls the
	 * process, then waits. A non-zero exit code only adds a warning; progress and error positions
	 * are recorded by readOutputStream using the given offset and item count.
	 */
	private void loadLoadfile(String loadfilePath,int previousTotalItemsLoadedIntoRelativity,int itemsCount) throws IOException, InterruptedException, ParameterException {

		// Resets the per-file progress so that the total computed by readOutputStream starts from
		// this file's offset.
		itemsLoadedIntoRelativity = 0;

		LOGGER.info("Loading loadfile " + loadfilePath);

		String relativityServiceEndpoint = executionContext.evalParameters("{wfn_relativity_service_endpoint}",this);
		String relativityClientVersion = executionContext.evalParameters("{wfn_relativity_client_version}",this);
		ThirdPartyAuthenticationMethod authenticationMethod = ThirdPartyAuthenticationMethod.USERNAME_PASSWORD;

		String authenticationMethodString = executionContext.evalParameters("{wfn_relativity_authentication_method}",this);
		try{
			// An unknown authentication method value is only logged and the default
			// username/password method stays; for OIDC the username argument becomes "none".
			authenticationMethod = ThirdPartyAuthenticationMethod.valueOf(authenticationMethodString);
			if(authenticationMethod == ThirdPartyAuthenticationMethod.OIDC_AUTHORIZATION_CODE)
			{
				this.relativityUsername = "none"; // No username is passed for OIDC authentication
			}
		} catch(Exception e){
			LOGGER.error("Failed to parse authentication method with value " + authenticationMethodString + " for relativity",e);
		}

		// Quoted arguments (password, mapping path, settings path, load file path) are wrapped in
		// literal quote characters; the mapping argument is "none" when no mapping file is set.
		final String[] relativityClientCommandArray = {
			RelativityUtils.getRelativityClientPath(relativityClientVersion),
			"import",
			relativityEndpointType + "://" + relativityHostname + relativityServiceEndpoint,
			relativityUsername,
			"\"" + relativityPassword + "\"",
			"\"" + (relativityMappingLocation.length() > 0 ? relativityMappingLocation : "none") + "\"",
			"\"" + settingsFile.getAbsolutePath() + "\"",
			"\"" + loadfilePath + "\"",
			relativityWorkspaceId,
			relativityFolderId,
			relativityImportThreads,
			relativityImportThreadTimeout,
			relativityImportThreadRetries,
			relativityPatchInvalidEntries
		};
		
		String commandLine = String.join(" ", relativityClientCommandArray);
		// The command is logged with the password argument's value replaced by "[password]".
		LOGGER.info("Running: " + commandLine.replace(relativityPassword,"[password]"));

		relativityLoadProcess = Runtime.getRuntime().exec(relativityClientCommandArray);
		BufferedReader standardInputReader = new BufferedReader(new InputStreamReader(relativityLoadProcess.getInputStream()));
		BufferedReader errorReader = new BufferedReader(new InputStreamReader(relativityLoadProcess.getErrorStream()));

		readStandardOutputThread = new Thread(()->{
			try {
				readOutputStream(standardInputReader,previousTotalItemsLoadedIntoRelativity,itemsCount);
			} catch (IOException e) {
				LOGGER.error("Cannot read standard output stream",e);
				addWarning(e.getLocalizedMessage());
			} finally {
				try {
					standardInputReader.close();
				} catch (IOException e) {
					LOGGER.error("Cannot close stream",e);
				}
			}
		});
		readStandardOutputThread.setName("Automate Relativity Standard Output Thread");
		readStandardOutputThread.start();

		readStandardErrorThread = new Thread(()->{ 
			try {
				readErrorStream(errorReader);
			} catch (IOException e) {
				LOGGER.error("Cannot read standard error stream",e);
				addWarning(e.getLocalizedMessage());
			} finally {
				try {
					errorReader.close();
				} catch (IOException e) {
					LOGGER.error("Cannot close stream",e);
				}
			}
		});
		readStandardErrorThread.setName("Automate Relativity Standard Error Thread");
		readStandardErrorThread.start();

		int returnCode = relativityLoadProcess.waitFor();

		if (returnCode != 0) {
			addWarning(iu.getFormattedString("LegalExportOperation.Warning.LoadingToRelativityEncounteredErrorCode",returnCode));
		}

		relativityLoadProcess = null;

		// Clearing the process field hides the loading text in getPrintablePercentageComplete
		// between loads.
		LOGGER.info("Finished queuing loadfile " + loadfilePath);
	}

	/**
	 * Evaluates operation parameters and logs the chosen options on the calling thread, then
	 * exports on startTriggerThread so that this call returns at once. The background thread sets
	 * executionState to ERROR with an exception, or calls trackStopped or trackFinished; the load
	 * semaphore and counters are created here because the queue and wait methods use them without
	 * null checks.
	 */
	@Override
	public void startTriggered() throws Exception
	{
		addedWorkersList = new ArrayList<AddedWorkers>();
		partStartPercentage = 0.0;
		partSizePercentage = 1.0;
		failedExportItemCount = 0;

		// The semaphore starts with no permits so that each acquire in waitForRelativityLoad
		// blocks until a load releases one.
		relativityLoadsPending = new Semaphore(0);
		relativityLoadsQueued = new AtomicLong(0);
		relativityLoadsCompleted = new AtomicLong(0);

		relativityMappingLocation = executionContext.evalParameters(relativityMappingLocation,this);
		scope = executionContext.evalParameters(scope,this);
		if (exportMode != ExportMode.PRODUCTION_SET) {
			addExecutionLog(iu.getFormattedString("LegalExportOperation.Log.ExportMode",exportMode));
		}

		if (scope.trim().length() > 0) {
			addExecutionLog(iu.getFormattedString("LegalExportOperation.Log.ScopeQuery",scope));
		}

		addExecutionLog(iu.getFormattedString("LegalExportOperation.Log.ExportFormat",legalExportType.toString()));

		if (legalExportType == LegalExportType.RELATIVITY) {
			addExecutionLog(iu.getFormattedString("LegalExportOperation.Log.RelativityMappingFile",relativityMappingLocation));
		}

		//Evaluate metadata profile parameter when set to constant
		String metadataProfileParameterName = "{metadata_profile}";
		// Evaluating "{metadata_profile}" returns the same text when no such parameter is set; a
		// different result means a workflow value overrides the operation's own metadata profile.
		String evaluatedMetadataProfileParameter = executionContext.evalParameters(metadataProfileParameterName,this);
		if (!metadataProfileParameterName.equals(evaluatedMetadataProfileParameter)) {
			metadataProfile = evaluatedMetadataProfileParameter;
			metadataProfile = executionContext.evalParameters(metadataProfile,this);
			addExecutionLog(iu.getFormattedString("LegalExportOperation.Log.CustomMetadataProfile",metadataProfileParameterName,metadataProfile));
		} else {
			metadataProfile = executionContext.evalParameters(metadataProfile,this);
			addExecutionLog(iu.getFormattedString("LegalExportOperation.Log.MetadataProfile",metadataProfile));
		}

		List<String> fileTypes = new ArrayList<String>();
		if (exportFileTypeNative) { fileTypes.add("Native"); }
		if (exportFileTypeText) { fileTypes.add("Text"); }
		if (exportFileTypePdf) { fileTypes.add("PDF"); }
		if (exportFileTypeImage) { fileTypes.add("Images"); }
		if (exportFileTypeXhtmlReport) { fileTypes.add("XHTML Report"); }
		if (exportFileTypeThumbnail) { fileTypes.add("Thumbnail"); }
		addExecutionLog(iu.getFormattedString("LegalExportOperation.Log.FileTypes",String.join("; ",fileTypes)));

		if (imagingProfile != null && imagingProfile.length() > 0) {
			imagingProfile = executionContext.evalParameters(imagingProfile,this);
			addExecutionLog(iu.getFormattedString("LegalExportOperation.Log.ImagingProfile",imagingProfile));
		}

		if (productionProfile != null && productionProfile.length() > 0) {
			productionProfile = executionContext.evalParameters(productionProfile,this);
			addExecutionLog(iu.getFormattedString("LegalExportOperation.Log.ProductionProfile",productionProfile));
		}

		try {
			// Each worker parameter is optional: if it is missing or not a number, the parse
			// fails, the exception is ignored, and the existing context values stay in force.
			executionContext.workflowLocalWorkersCount = Integer.parseInt(executionContext.evalParameters("{local_worker_count}",this));
			executionContext.workflowParallelSettings = true;
			addExecutionLog(iu.getFormattedString("General.Log.SettingLocalWorkerCountFromParameter","{local_worker_count}",executionContext.workflowLocalWorkersCount));
		} catch(Exception e) {} 

		try {
			executionContext.workflowLocalWorkersMemoryMb = Integer.parseInt(executionContext.evalParameters("{local_worker_memory}",this));
			executionContext.workflowParallelSettings = true;
			addExecutionLog(iu.getFormattedString("General.Log.SettingLocalWorkerMemoryFromParameter","{local_worker_memory}",executionContext.workflowLocalWorkersMemoryMb));
		} catch(Exception e) {} 

		try {
			executionContext.workflowBrokerWorkersCount = Integer.parseInt(executionContext.evalParameters("{broker_worker_count}",this));
			executionContext.workflowParallelSettings = true;
			addExecutionLog(iu.getFormattedString("General.Log.SettingBrokerWorkerCountFromParameter","{broker_worker_count}",executionContext.workflowBrokerWorkersCount));
		} catch(Exception e) {} 

		try {
			executionContext.jobBrokerPort = Integer.parseInt(executionContext.evalParameters("{job_worker_broker_port}",this));
			executionContext.jobBrokerIp = executionContext.evalParameters("{job_worker_broker_ip}",this);
		} catch(Exception e) {} 

		executionContext.workflowLocalWorkersTempFolder = executionContext.evalParameters(executionContext.workflowLocalWorkersTempFolder,this);
		executionContext.closeAllTabs();

		// All export work runs here; any Throwable ends the operation in the ERROR state, with the
		// Relativity password masked in the message.
		startTriggerThread = new Thread(()->{
			try {
				List<ProductionSet> productionSetsInScope = new ArrayList<ProductionSet>();
				// ANY_PRODUCTION_SET exports every set in the case; other modes take the first set
				// whose name equals the evaluated name, and fail if none matches.
				if (exportMode == ExportMode.ANY_PRODUCTION_SET) {
					productionSetsInScope.addAll(executionContext.nuixCase.getProductionSets());
				} else {
					productionSetName = executionContext.evalParameters(productionSetName,this);

					for(ProductionSet productionSet : executionContext.nuixCase.getProductionSets()) {
						if(productionSet.getName().equals(productionSetName)) {
							productionSetsInScope.add(productionSet);
							LOGGER.info("Got production set " + productionSet);
							break;
						}
					}
					if (productionSetsInScope.isEmpty()) {
						throw new Exception(iu.getFormattedString("General.Exception.ProductionSetNotInCase",productionSetName));
					}
				}

				exportedProductionSets = 0;
				// The unevaluated folder is kept so that each set re-evaluates it after
				// {export_production_set_name} is updated, letting a folder pattern differ per
				// set.
				String unevaluatedExportFolder = exportFolder;
				exportProductionSetTotal = productionSetsInScope.size();
				// Starts at -1 so the first increment gives 0, the index getPercentageComplete
				// expects for the first set.
				exportProductionSetAt = -1;

				for(ProductionSet exportProductionSet : productionSetsInScope) {
					exportProductionSetAt++;
					if (exportProductionSetAt > 0) {
						addExecutionLog(iu.getString("LegalExportOperation.Log.Separator"));
					}
					productionSetName = exportProductionSet.getName();
					executionContext.getExecutionBuiltInParameters().put(trackParameter(new StaticParameter("{export_production_set_name}",productionSetName)));
					exportFolder = executionContext.evalParameters(unevaluatedExportFolder,this);

					//check what export type this production profile uses (e.g. Relativity, Summation, CSV, etc.)
					if (productionProfile != null && productionProfile.length() > 0) {
						// The profile decides per set whether its export options replace this
						// operation's file types, which export type it writes, and whether it
						// includes a native product.
						ProductionProfile profile = NuixUtils.getProductionProfile(executionContext.nuixCase,executionContext.nuixUtilities,productionProfile);
						if (profile != null) {
							isProductionProfileExportOptionsUsed = profile.isExportOutputEnabled();
							productionProfileExportType = profile.getExportType();

							isProductionProfileExportingNative = profile.getFileNamingMap().containsKey("NATIVE");
						}
					}

					failedItemTagName = executionContext.evalParameters(failedItemTagName,this);
					executionContext.getExecutionBuiltInParameters().put(trackParameter(new StaticParameter("{last_failed_items_tag_name}",failedItemTagName)));

					// The canonical path is what is logged, published as {last_export_folder}, and
					// used for parts and load file paths.
					File exportFolderFile = new File(exportFolder);
					exportFolder = exportFolderFile.getCanonicalPath();
					LOGGER.info("Canonical export folder: " + exportFolder);

					executionContext.getExecutionBuiltInParameters().put(trackParameter(new StaticParameter("{last_export_folder}",exportFolder)));

					// Failure tracking is reset for each production set because error positions
					// index into that set's itemsInScope.
					failedItems = new HashSet<Item>();
					itemsToUntag = new HashSet<Item>();
					relativityLoadItemIdsWithErrors = null;

					if (legalExportType.equals(LegalExportType.RELATIVITY)) {
						// Connection and import settings are read per set from workflow
						// parameters; the thread, timeout, retry and patch values go to the client
						// as text arguments.
						relativityUsername = executionContext.evalParameters("{wfn_relativity_username}",this);
						relativityWorkspaceId = executionContext.evalParameters("{relativity_workspace_id}",this);
						relativityFolderId = executionContext.evalParameters("{relativity_folder_id}",this);
						relativityMappingLocation = executionContext.evalParameters(relativityMappingLocation,this);
						relativityHostname = executionContext.evalParameters("{wfn_relativity_hostname}",this);
						relativityEndpointType = executionContext.evalParameters("{wfn_relativity_endpoint_type}",this);
						relativityImportThreads = executionContext.evalParameters("{wfn_relativity_import_threads}",this);
						relativityImportThreadTimeout = executionContext.evalParameters("{wfn_relativity_import_thread_timeout}",this);
						relativityImportThreadRetries = executionContext.evalParameters("{wfn_relativity_import_thread_retries}",this);
						relativityPatchInvalidEntries = executionContext.evalParameters("{wfn_relativity_patch_invalid_entries}",this);
						relativityMappingLocation = executionContext.evalParameters(relativityMappingLocation,this);

						relativityPassword = executionContext.evalProtectedParameter("{wfn_relativity_password}");

						try {
							WinDPAPIEncyptor encryptor = new WinDPAPIEncyptor();
							relativityPassword = encryptor.encrypt(relativityPassword);
						} catch (IOException e) {
							LOGGER.warn("Cannot encrypt password",e);
						}

						//Native Copy Mode option
						String nativeSettings = "\"NativeCopyMode\":\"CopyFiles\",";
						// The native copy mode defaults to CopyFiles; if evaluating the parameter
						// returns a different string, the workflow set it and that value is used
						// instead.
						boolean customNativeSettings = false;
						String relativityNativeCopyModeParameterName = "{relativity_native_copy_mode}";
						String relativityNativeCopyMode = executionContext.evalParameters(relativityNativeCopyModeParameterName,this);
						if (!relativityNativeCopyMode.equals(relativityNativeCopyModeParameterName)) { //if the parameter/variable is not set, the string will be the same.
							customNativeSettings = true;
							nativeSettings = "\"NativeCopyMode\":\"" + relativityNativeCopyMode + "\",";
							addExecutionLog(iu.getFormattedString("LegalExportOperation.Log.RelativityNativeCopyMode",relativityNativeCopyMode));
						}

						boolean useNativeFiles = true;

						// With a mapping file, native files are sent only if it maps a "File"
						// field; if parsing fails, the default of true stays. Without one, natives
						// are sent when native export or a custom copy mode is chosen.
						if (relativityMappingLocation.length() > 0) {
							try {
								Map<String,Field> fields = RelativityUtils.getInstance().parseFieldMappingFile(Paths.get(relativityMappingLocation));
								useNativeFiles = fields.containsKey("File");
							} catch(Exception e) {
								LOGGER.error("Cannot parse mapping file",e);
							}
						} else {
							useNativeFiles = exportFileTypeNative || customNativeSettings;
						}

						settingsFile = FileUtils.createTempFile("AutomateRelativitySettings", ".json");
						BufferedWriter bufferedWriter = new BufferedWriter(new OutputStreamWriter(Files.newOutputStream(settingsFile.toPath()),StandardCharsets.UTF_8));
						String overwriteMode = "Append";

						//Overwrite Mode option
						String relativityOverwriteModeParameterName = "{relativity_overwrite_mode}";
						// The overwrite mode defaults to Append unless the parameter evaluates to
						// something other than its own name.
						String relativityOverwriteMode = executionContext.evalParameters(relativityOverwriteModeParameterName,this);
						if (!relativityOverwriteMode.equals(relativityOverwriteModeParameterName)) { //if the parameter/variable is not set, the string will be the same.
							overwriteMode = relativityOverwriteMode;
							addExecutionLog(iu.getFormattedString("RelativityLoadfileUploadOperation.Log.RelativityOverwriteMode",overwriteMode));
						}

						// Produces one JSON object; with defaults and natives it is
						// {"NativeCopyMode":"CopyFiles","OverwriteMode":"Append","SendEmailOnCompletion":"False","TextFieldIsFilePath":"True"},
						// and without natives the copy mode entry is left out.
						String settings = "{" +
							(useNativeFiles ? nativeSettings : "") + 
							"\"OverwriteMode\":\"" + overwriteMode + "\"," +
								"\"SendEmailOnCompletion\":\"False\"," +
								"\"TextFieldIsFilePath\":\"True\"}";
						bufferedWriter.write(settings);
						bufferedWriter.close();
						LOGGER.info("Relativity settings: " + settings);
					}

					if(exportProductionSet == null){
						throw new Exception(iu.getFormattedString("General.Exception.ProductionSetNotInCase",productionSetName));
					}

					// The export folder must be empty, except in ANY_PRODUCTION_SET mode after the
					// first set has been exported, where earlier sets may already have written to
					// it.
					if(exportFolderFile.exists() && exportFolderFile.list().length > 0 && (exportMode != ExportMode.ANY_PRODUCTION_SET || exportedProductionSets == 0)){
						LOGGER.error("Folder has " + exportFolderFile.list().length + " items");
						exception = new IOException(iu.getFormattedString("General.Exception.FolderNotEmpty",exportFolderFile.getCanonicalPath()));
						executionState = ExecutionState.ERROR;
						return;
					}

					List<Item> sortedItemsToExport = new ArrayList<Item>();

					// Without a scope every item of the set is exported; with one, the scope query
					// results are used only as a filter, so items keep the production set's own
					// order.
					if(scope.trim().length() == 0){
						LOGGER.info("Getting all items from production set");
						sortedItemsToExport = exportProductionSet.getItems();
						itemsInProductionSet = sortedItemsToExport.size();
					} else {
						itemsInProductionSet = executionContext.nuixCase.count("production-set:\"" + productionSetName + "\"");
						String itemsToExportQuery = NuixUtils.addAndQuery("production-set:\"" + productionSetName + "\"",scope);
						LOGGER.info("Getting items " + itemsToExportQuery);
						Set<Item> itemsToExport = executionContext.nuixCase.searchUnsorted(itemsToExportQuery);

						for(Item productionSetItem : exportProductionSet.getItems()){
							if(itemsToExport.contains(productionSetItem)){
								sortedItemsToExport.add(productionSetItem);
							}
						}
					}

					itemsInScopeCount = sortedItemsToExport.size();

					addExecutionLog(iu.getFormattedString("General.Log.ProductionSetName",productionSetName));
					addExecutionLog(iu.getNumeralString("General.Log.ProductionSetCount",itemsInProductionSet));
					addExecutionLog(iu.getNumeralString("General.Log.ScopeCount",itemsInScopeCount));

					// The partial-export warning is skipped in ANY_PRODUCTION_SET mode, where the
					// scope applies across sets.
					if (exportMode != ExportMode.ANY_PRODUCTION_SET && itemsInScopeCount != itemsInProductionSet) {

						addWarning(iu.getNumeralFormattedString("LegalExportOperation.Warning.PerformingPartialExportOf",itemsInScopeCount,iu.getNumeralString("LegalExportOperation.Warning.ItemsInProductionSet",itemsInProductionSet)));
					}

					// Sets with no items in scope are skipped without exporting, and without
					// counting toward exportedProductionSets.
					if (itemsInScopeCount == 0) {
						continue;
					}

					//Construct a mutable list of items
					itemsInScope = new ArrayList<Item>(sortedItemsToExport);

					if(exportSplit && itemsInScopeCount > exportSplitAt){
						// Splitting applies only when the scope is larger than the split size; for
						// example 2500 items split at 1000 give about three parts, each extended
						// past its boundary to keep families whole.
						addExecutionLog(iu.getNumeralString("General.Log.SplitExportAt",exportSplitAt));

						if (exportConsolidateSplits) {
							addExecutionLog(iu.getString("LegalExportOperation.Log.ConsolidateExportParts"));
						}

						int addedForExport = 0;
						LOGGER.info("Exporting in parts");
						exportPart = 0;
						while(addedForExport < itemsInScope.size()){

							if(stopRequested){
								stopLoad();
								trackStopped();
								return;
							}

							List<Item> partProductionSetItems = new ArrayList<Item>();
							// For example, if part 1 ends at position 1003 of 2500, part 2 starts
							// at 1003/2500 = 0.4012 of the progress range.
							partStartPercentage = 1.0 * addedForExport / itemsInScope.size();
							LOGGER.info("Exported in parts: " + addedForExport + " of " + itemsInScope.size());
							exportPart++;
							int nextItemId = Math.min(addedForExport+exportSplitAt,itemsInScope.size());
							partProductionSetItems.addAll(itemsInScope.subList(addedForExport,nextItemId));
							LOGGER.info("Exporting part from " + addedForExport + " to " + (nextItemId-1));

							addedForExport = nextItemId;
							LOGGER.info("Added to export: " + addedForExport);

							//Keep adding items to the current part until the top level item changes
							String lastTlGuid = partProductionSetItems.get(partProductionSetItems.size() - 1).getTopLevelItem().getGuid();
							LOGGER.info("Last TL Guid: " + lastTlGuid);
							while(itemsInScope.size() > addedForExport) {
								Item nextItem = itemsInScope.get(addedForExport);
								String nextTlGuid = nextItem.getTopLevelItem().getGuid();
								LOGGER.info("Next TL Guid: " + nextTlGuid);
								if(!lastTlGuid.equals(nextTlGuid)) {
									break;
								} else {
									partProductionSetItems.add(nextItem);
									addedForExport++;
									LOGGER.info("Adding to export, total: " + addedForExport + " of " + itemsInScope.size());
								}
							}

							// The part's share of progress is measured after the family extension,
							// so getPercentageComplete scales the job's progress into exactly this
							// part's range.
							double trancheEndPercentage = 1.0 * addedForExport / itemsInScope.size();
							partSizePercentage = trancheEndPercentage - partStartPercentage;

							LOGGER.info("Exporting part " + exportPart);

							addExecutionLog(iu.getNumeralFormattedString("General.Log.ExportFolderParts",partProductionSetItems.size(),exportFolder,exportPart));
							long oldItemsFailedCount = failedExportItemCount;
							// Each part is exported to its own PartN folder; with consolidation it
							// is merged into the main folder afterwards, otherwise the part
							// folders remain.
							if (exportConsolidateSplits) {
								exportItems(exportFolder + "/Part" + exportPart,exportFolder,exportProductionSet,partProductionSetItems);
							} else {
								exportItems(exportFolder + "/Part" + exportPart,null,exportProductionSet,partProductionSetItems);
							}

							// Failures of this part are the growth of the running total across the
							// exportItems call.
							long itemsFailedInPart = failedExportItemCount - oldItemsFailedCount;
							if (itemsFailedInPart > 0) {

								if(exportConsolidateSplits) {
									addWarning(iu.getNumeralFormattedString("LegalExportOperation.Warning.FailedExportingPartExplained",itemsFailedInPart,exportPart));
								} else {
									addWarning(iu.getNumeralFormattedString("LegalExportOperation.Warning.FailedExportingPartDetailed",itemsFailedInPart,exportPart));
								}
							}

						}

						LOGGER.info("Exported in parts: " + addedForExport + " of " + itemsInScope.size());
					} else {
						addExecutionLog(iu.getFormattedString("LegalExportOperation.Log.ExportFolder",exportFolder));
						exportItems(exportFolder,null,exportProductionSet,itemsInScope);

						// The unsplit path reports the running total, which includes failures from
						// earlier production sets of the same run.
						if(failedExportItemCount > 0){
							addWarning(iu.getNumeralString("LegalExportOperation.Warning.FailedExportingPart",failedExportItemCount));
						}
					}

					// A stop stops any Relativity load and ends the run before waiting for loads
					// or tagging.
					if (stopRequested) {
						stopLoad();
						trackStopped();
						return;
					}

					//Wait for load to Relativity to complete before moving to next production set
					waitForRelativityLoad();

					//If there were Relativity errors during the load, tag the items
					if (relativityLoadItemIdsWithErrors == null) {
						// By this point waitForRelativityLoad has drained every load of this set;
						// an empty set here means no load errors were recorded.
						relativityLoadItemIdsWithErrors = new HashSet<Integer>();
					}

					// Error positions are indexes into this set's itemsInScope, so each one
					// selects the item that should be tagged as failed.
					if (relativityLoadItemIdsWithErrors.size() > 0 || relativityFatalErrorEncountered) {

						if (relativityFatalErrorEncountered) {
							addWarning(iu.getNumeralString("LegalExportOperation.Warning.ItemsMoreCouldNotBeLoaded",relativityLoadItemIdsWithErrors.size()));
						} else {
							addWarning(iu.getNumeralString("LegalExportOperation.Warning.ItemsCouldNotBeLoaded",relativityLoadItemIdsWithErrors.size()));
						}

						if (tagFailedItems) {
							//if failed to load specific items, find associated itemId then tag them to be collected
							for(int lineId : relativityLoadItemIdsWithErrors) {
								Item failedItem = itemsInScope.get(lineId);
								if (failedItem != null) {
									failedItems.add(failedItem);
								}
							}
						}
					}

					// Export failures from itemProcessed and load failures are tagged together in
					// one bulk call.
					if (tagFailedItems && failedItems.size() > 0) {
						LOGGER.info("Tagging " + failedItems.size() + " items with tag " + failedItemTagName);
						BulkAnnotater bulkAnnotater = executionContext.nuixUtilities.getBulkAnnotater();
						bulkAnnotater.addTag(failedItemTagName,failedItems);

						addExecutionLog(iu.getNumeralFormattedString("LegalExportOperation.Log.Tagged",failedItems.size(),failedItemTagName));
					}

					if(tagFailedItems && untagSuccessfulItems) {
						//find previously tagged items that are not in failedItems set. Remove tag from those items.
						String query = "tag:\"" + failedItemTagName + "\" and production-set:\"" + productionSetName + "\"";
						// Untags items in this production set that carry the failed tag from an
						// earlier run but did not fail this time.
						LOGGER.info("Searching: " + query);
						Set<Item> previouslyTaggedItems = executionContext.nuixCase.searchUnsorted(query);
						itemsToUntag = executionContext.nuixUtilities.getItemUtility().difference(previouslyTaggedItems, failedItems);

						if (itemsToUntag.size() > 0) {
							LOGGER.info("Untagging " + itemsToUntag.size() + " items with tag " + failedItemTagName);
							BulkAnnotater bulkAnnotater = executionContext.nuixUtilities.getBulkAnnotater();
							bulkAnnotater.removeTag(failedItemTagName,itemsToUntag);
							addExecutionLog(iu.getNumeralFormattedString("LegalExportOperation.Log.Untagged",itemsToUntag.size(),failedItemTagName));
						}
					}

					exportedProductionSets++;
				}

				// A stop requested after the last set still ends as stopped instead of finished.
				if (stopRequested) {
					trackStopped();
					return;
				}

				// Any fatal client error turns an otherwise finished run into an error.
				if (relativityFatalErrorEncountered) {
					exception = new Exception(iu.getFormattedString("RelativityOperation.Error.CriticalError"));
					executionState = ExecutionState.ERROR;
					return;
				}

				trackFinished();
			} catch(Throwable e) {
				LOGGER.error("Operation unchecked exception",e);
				if (legalExportType == LegalExportType.RELATIVITY) {
					String message = ExceptionUtils.getExceptionPrintableMessage(e);
					// The Relativity password is masked in the error message before it is stored
					// on the operation.
					if (message != null && relativityPassword != null) {
						message = message.replace(relativityPassword,Parameter.MASKED_VALUE);
					}
					exception = new Exception(message);
				} else {
					exception = e;
				}

				executionState = ExecutionState.ERROR;
			}
		});
		startTriggerThread.setName("Automate - Operation " + getOperationName());
		startTriggerThread.start();
	}

	/**
	 * Moves the contents of one part folder into the main export folder and deletes the part
	 * folder. Subfolders are merged with folders of the same name; files get "_N" added before
	 * their extension, so loadfile.dat from part 2 becomes loadfile_2.dat. Each failed move
	 * becomes a warning without stopping the others.
	 */
	private void consolidateExportPart(Path mainExportPath,Path partExportPath,int exportPart) {

		try {
			Files.createDirectories(mainExportPath);
		} catch (IOException e) {
			LOGGER.warn("Cannot create main export path folder",e);
		}

		try {
			Stream<Path> filesList = Files.list(partExportPath);

			for(Path path : filesList.collect(Collectors.toList())) {
				if (Files.isDirectory(path)) {
					Path destinationPath = Paths.get(mainExportPath.toString(),path.getFileName().toString());
					try {
						FileUtils.moveMergeDirectories(path, destinationPath);
					} catch (IOException e) {
						addWarning(iu.getFormattedString("LegalExportOperation.Warning.CannotConsolidatePartialExport",exportPart,ExceptionUtils.getExceptionPrintableMessage(e)));
						LOGGER.error("Cannot consolidate partial export " + exportPart + " folder " + path.toString(),e);
					}
				} else {
					File exportFile = path.toFile();
					String extension = FilenameUtils.getExtension(exportFile.getName());
					String filename = exportFile.getName();
					String filenameWithPart = filename.substring(0,filename.length() - extension.length() - 1) + "_" + exportPart + "." + extension;
					Path destinationPath = Paths.get(mainExportPath.toString(),filenameWithPart);
					try {
						Files.move(path,destinationPath);
					} catch (IOException e) {
						addWarning(iu.getFormattedString("LegalExportOperation.Warning.CannotConsolidatePartialExport",exportPart,ExceptionUtils.getExceptionPrintableMessage(e)));
						LOGGER.error("Cannot consolidate partial export " + exportPart + " file " + exportFile.toString(),e);
					}
				}
			}

			// The part folder is deleted after all moves have been tried, even if some failed and
			// left files behind.
			filesList.close();
			LOGGER.info("Deleting partial export folder " + partExportPath);
			org.apache.commons.io.FileUtils.deleteDirectory(partExportPath.toFile());
		} catch (IOException e) {
			addWarning(iu.getFormattedString("LegalExportOperation.Warning.CannotConsolidatePartialExport",exportPart,ExceptionUtils.getExceptionPrintableMessage(e)));
			LOGGER.error("Cannot consolidate partial export " + exportPart,e);
		}
	}

	/**
	 * Starts a thread that, once a second while the state is STOPPING, asks the export job to stop
	 * and, for Relativity, stops the load. A licence error during stop sets the ERROR state, which
	 * also ends the loop; other errors are ignored and retried on the next pass.
	 */
	@Override
	protected void stopTriggered()
	{
		LOGGER.info("Stop triggered");

		Thread thread = new Thread(()->{

			while(executionState == ExecutionState.STOPPING) {

				try {
					if(exportProcessingJob != null){
						LOGGER.info("Sending stop command while job is in state " + exportProcessingJob.getCurrentStage());
						exportProcessingJob.stop();
					}
				} catch(LicenceException e) {
					exception = e;
					executionState = ExecutionState.ERROR;
				}
				catch(Exception e) {
					LOGGER.warn("Cannot stop job");
					//Do nothing
				}

				if (legalExportType.equals(LegalExportType.RELATIVITY)) {
					stopLoad();
				}

				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					//Do nothing
				}
			}
		});
		thread.setName("Automate - Operation " + getOperationName() + " Stop request");
		thread.start();
	}

	/**
	 * Polled by the framework. It raises the disk-space notice when the job pauses and passes the
	 * same message with true when it resumes, and records the stop once a stopping job has
	 * finished.
	 */
	@Override
	public synchronized void updateState()
	{
		if(exportProcessingJob != null){

			if(!isPaused && exportProcessingJob.hasPaused()){
				isPaused = true;
				addTransientWarning(getOperationName() + " temporarily halted due to insufficient free disk space.",false);
			}

			if(isPaused && !exportProcessingJob.hasPaused()){
				isPaused = false;
				addTransientWarning(getOperationName() + " temporarily halted due to insufficient free disk space.",true);
			}

			if(exportProcessingJob.hasFinished() && executionState == ExecutionState.STOPPING){
				trackStopped();
			}
		}
	}

	/**
	 * Combines job stage progress, the part range, Relativity load progress and the set index into
	 * one fraction. Example: 11 stages plus 1 for loading gives 12; stage "native" (1) with 50 of
	 * 100 items gives (0.5+1)/12 = 0.125; in a part starting at 0.4 with size 0.3 this is 0.4375;
	 * with 200 of 1000 items loaded it becomes (0.4375+0.2)/2 = 0.31875; as set 1 of 2 the result
	 * is (0.31875+1)/2 = 0.659.
	 */
	@Override
	protected double getPercentageComplete()
	{
		double percentageComplete = 0.0;

		if(exportProcessingJob != null){

			try {

				int stageCount = stageNameToId.size();

				if (legalExportType.equals(LegalExportType.RELATIVITY)) {
					// Relativity loading counts as one extra stage, so an export never shows full
					// job progress before its load.
					stageCount++;
				}

				int currentStage = 0;
				long itemsExported = 0;
				long itemsCount = exportProcessingJob.getTotalItemCount();
				String exportStage = exportProcessingJob.getCurrentStage().toLowerCase();
				// An unknown stage name leaves currentStage at 0, so only that stage's item
				// fraction counts.
				if (stageNameToId.containsKey(exportStage)) {
					currentStage = stageNameToId.get(exportStage);
				}

				itemsExported = exportProcessingJob.getCurrentStageExportedItemsCount();

				double stageExportPercentageComplete = 0.0;
				if(itemsCount > 0){
					stageExportPercentageComplete = 1.0 * itemsExported / itemsCount;
				}

				percentageComplete = (stageExportPercentageComplete + currentStage) / stageCount;
			} catch(Exception e){
				if (LOGGER.isDebugEnabled()) {
					LOGGER.debug("Cannot get progress.",e);
				}
			}
		}

		//Compute percentage complete with respect to the current export part
		if (partSizePercentage > 0) {
			// Unsplit exports keep start 0 and size 1.0, so this leaves their value unchanged.
			percentageComplete = percentageComplete * partSizePercentage + partStartPercentage;
		}

		if (legalExportType.equals(LegalExportType.RELATIVITY)) {
			double loadPercentageComplete = 0.0;
			if(itemsInScopeCount > 0){
				loadPercentageComplete = 1.0 * totalItemsLoadedIntoRelativity / itemsInScopeCount;
			}

			// Export and load are weighted equally, so a fully exported but unloaded set shows
			// half of its share.
			percentageComplete = (percentageComplete + loadPercentageComplete) / 2.0;
		}

		//Divide results by number of production sets to be exported
		return (percentageComplete + exportProductionSetAt) / exportProductionSetTotal;
	}

	/**
	 * Produces text such as a percentage, " / ", then the part, stage and items processed. While a
	 * load process runs its part and item count come first, joined with " | ". Once the job has
	 * finished and the state is not STOPPED, the export stage text is empty; before any job exists
	 * it shows the initializing text.
	 */
	@Override
	public String getPrintablePercentageComplete()
	{
		String result = "";
		double percentageComplete = -1.0;
		percentageComplete = getNormalizedPercentageComplete();
		if(!Double.isNaN(percentageComplete))
		{
			result = String.format("%.2f%%", percentageComplete*100.0);
		}

		if(exportProcessingJob != null){
			try{
				String exportStage;
				if (exportProcessingJob.hasFinished() && executionState != ExecutionState.STOPPED) {
					exportStage = "";
				} else {
					exportStage = "";
					if (exportPart > 0) {
						exportStage += iu.getFormattedString("General.Progress.Part",exportPart);
					}
					try {
						exportStage += FormattingUtils.stageToString(exportProcessingJob.getCurrentStage().toLowerCase());
					} catch(Exception e) {
						exportStage += iu.getString("General.Progress.Discovering");
					}
					exportStage += iu.getNumeralString("General.Progress.ItemsProcessed",exportProcessingJob.getCurrentStageExportedItemsCount());
				}

				if (relativityLoadProcess != null) {
					String loadStage = "";
					if (loadPart > 0) {
						loadStage += iu.getFormattedString("General.Progress.Part",loadPart);
					}
					loadStage += iu.getString("LegalExportOperation.Progress.Loading");
					loadStage += iu.getNumeralString("General.Progress.ItemsProcessed",itemsLoadedIntoRelativity);

					if (exportStage.length() > 0) {
						exportStage = loadStage + " | " + exportStage;
					} else {
						exportStage = loadStage;
					}
				}

				if (result.length() > 0 && exportStage.length() > 0) {
					result += " / ";
				}
				result += exportStage;
			} catch(Exception e){
				if (LOGGER.isDebugEnabled()) {
					LOGGER.debug("Cannot get job stage.",e);
				}
			}

		} else {
			String exportStage = iu.getString("General.Progress.Initializing");
			if (result.length() > 0) {
				result += " / ";
			}
			result += exportStage;
		}

		return result;
	}

	/**
	 * Number of the last part exported; 0 when no split export has run.
	 */
	public int getExportParts() {
		return exportPart;
	}
	
	//start utilization tracking
	@Override
	public String getUtilizationScopeQuery()
	{
		// Combines the operation scope with has-exclusion:0 and, unless every production set is
		// exported, with the current production set's name.
		String query;
		if (exportMode == ExportMode.ANY_PRODUCTION_SET) {
			query = scope;
			query = NuixUtils.addAndQuery(query,"has-exclusion:0");
		} else {
			query = scope;
			query = NuixUtils.addAndQuery(query,"production-set:\"" + productionSetName + "\"");
			query = NuixUtils.addAndQuery(query,"has-exclusion:0");
		}

		return query;
	}

	/**
	 * Returns the job GUID with its dashes, unlike the log line in exportItems; null before the
	 * first job starts.
	 */
	@Override
	public String getProcessingJobGuid()
	{
		if(exportProcessingJob != null){
			return exportProcessingJob.getJobGuid();
		}
		return null;
	}
	//end utilization tracking

	public void itemProcessed(ItemEventInfo itemEventInfo){

		// Called for each export event: adds the item's audited size to the volume, writes the
		// stage and path to the running log, records success or failure by mime type, and keeps
		// failed items for tagging.
		trackIncrementVolumeProcessed(itemEventInfo.getItem().getAuditedSize());

		Item processedItem = itemEventInfo.getItem();
		String mimeType = "unknown";

		String pathName = "N/A";
		if(processedItem != null){
			pathName = String.join("/", processedItem.getPathNames());
			mimeType = processedItem.getType().getName();
		}

		// Events without a stage count as "exported", both in the log text and in the tracked
		// statistics.
		String stage = itemEventInfo.getStage();
		if (stage == null) {
			stage = "exported";
		}

		String translatedStage = iu.getString("MimeType.Stage." + stage);
		addOperationRunningLog(iu.getFormattedString("OperationStats.ExportedStage",translatedStage,pathName));

		trackItemProcessedFailed(mimeType,stage,itemEventInfo.getFailure() != null);

		if(tagFailedItems && itemEventInfo.getFailure() != null){
			failedItems.add(itemEventInfo.getItem());
		}
	}

	/**
	 * Reports data loaded into the Relativity workspace, measured as the audited bytes processed,
	 * but only for Relativity exports without a fatal error; otherwise returns null. The end time
	 * falls back to the start time when the operation has not finished.
	 */
	@Override
	public Consumption getOperationConsumption()
	{
		if (legalExportType.equals(LegalExportType.RELATIVITY) && !relativityFatalErrorEncountered) {
			Consumption consumption = new Consumption();
			ConsumptionEvent consumptionEvent = new ConsumptionEvent();
			consumptionEvent.setConsumptionEventId(UidUtils.getRandom());
			consumptionEvent.setLicenseId(executionContext.licenceSession.getLicenceInfo().getId());
			consumptionEvent.setConsumptionStartEpoch(startDateTime.getMillis());
			if (finishedDateTime != null) {
				consumptionEvent.setConsumptionEndEpoch(finishedDateTime.getMillis());
			} else {
				consumptionEvent.setConsumptionEndEpoch(startDateTime.getMillis());
			}

			consumptionEvent.setPlatformType(ConsumptionPlatformType.RELATIVITY_REVIEW);
			consumptionEvent.setPlatformId(relativityHostname);
			consumptionEvent.setConsumptionType(ConsumptionType.DATA_LOADED);
			consumptionEvent.setUnitType(UnitType.AUDITED_BYTES);
			consumptionEvent.setUnits(getVolume(executionContext.workflowExecution));
			consumptionEvent.setResourceType(ResourceType.RELATIVITY_WORKSPACE_ID);
			consumptionEvent.setResourceId(relativityWorkspaceId);

			if (executionContext.getEngine() != null) {
				consumptionEvent.setJobId(executionContext.getEngine().getJobId());
			}

			consumption.add(consumptionEvent);
			return consumption;
		}

		return null;
	}

	/**
	 * Worker memory is reported only when broker workers are configured; otherwise null.
	 */
	@Override
	public Integer getWorkerMemory() {
		if (executionContext.workflowBrokerWorkersCount <= 0) {
			return null;
		}
		return workerMemory;
	}

	/**
	 * Returns the number of remote workers added so far, or 0 if the counter is null.
	 */
	@Override
	public Integer getAddedWorkerCount() {
		if (addedWorkerCount == null) {
			return 0;
		}
		return addedWorkerCount.get();
	}
}
