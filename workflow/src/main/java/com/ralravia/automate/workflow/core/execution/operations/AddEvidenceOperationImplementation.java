/*
 * Loads evidence into the open case through an asynchronous processing job, and sourceScope
 * decides how the evidence containers are built. startTriggered evaluates parameters on the
 * calling thread. A background thread then creates a processor, builds one or more containers (a
 * single path, each entry of a folder, rows of a listing file, a dataset, a load file, a network
 * source, or the folders of a Google Vault export) and blocks until the job ends. updateState
 * watches the shared loadProcessingJob for stalls, disk-space pauses, stops and completion, and
 * calls trackFinished on completion. For Vault exports it instead starts a second thread that runs
 * another job to attach linked Drive files or empty placeholders, links placeholders to content
 * GUIDs, tags duplicate families and copies export metadata onto items, using the maps filled
 * during the first pass.
 */
package com.ralravia.automate.workflow.core.execution.operations;

import com.ralravia.automate.utils.exceptions.ParameterException;
import com.ralravia.automate.utils.general.AdaptiveThreadPoolExecutorFactory;
import com.ralravia.automate.utils.general.ExceptionUtils;
import com.ralravia.automate.utils.general.FileUtils;
import com.ralravia.automate.utils.general.FormattingUtils;
import com.ralravia.automate.utils.general.LocalizableEnumUtils;
import com.ralravia.automate.utils.general.ZipUtils;
import com.ralravia.automate.utils.licence.services.metrics.Activity;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.nuix.Version;
import com.ralravia.automate.utils.security.SecurityUtils;
import com.ralravia.automate.utils.ui.OperationAlias;
import com.ralravia.automate.utils.utilization.OperationType;
import com.ralravia.automate.utils.utilization.consumption.ConsumptionSubType;
import com.ralravia.automate.utils.workflow.DatasetMetadata;
import com.ralravia.automate.utils.workflow.ExecutionState;
import com.ralravia.automate.utils.workflow.StaticParameter;
import com.ralravia.automate.workflow.core.execution.annotations.ExcludeFromPrintableOptions;
import com.ralravia.automate.workflow.core.execution.exceptions.WorkflowExecutionAbortRequested;
import com.ralravia.automate.workflow.core.execution.exceptions.WorkflowExecutionStopRequested;
import com.ralravia.automate.workflow.core.execution.options.addevidence.LoadfileType;
import com.ralravia.automate.workflow.core.execution.options.addevidence.SourceScope;
import com.ralravia.automate.workflow.core.execution.options.addevidence.VaultLinkedExportIngestionMethod;
import com.ralravia.automate.workflow.core.execution.options.associategooglevaultmetadata.Batch;
import com.ralravia.automate.workflow.core.execution.options.associategooglevaultmetadata.Document;
import com.ralravia.automate.workflow.core.execution.options.associategooglevaultmetadata.Root;
import com.ralravia.automate.workflow.core.execution.options.associategooglevaultmetadata.Serializer;
import com.ralravia.automate.workflow.core.execution.options.associategooglevaultmetadata.Tag;
import com.ralravia.automate.workflow.core.execution.options.vault.LinkedFileStub;
import com.ralravia.automate.workflow.core.execution.workflow.Feature;
import com.ralravia.automate.workflow.core.nuix.DummyParallelProcessingConfigurable;
import com.ralravia.automate.workflow.core.utils.nuix.ItemsUtils;
import com.ralravia.automate.workflow.core.utils.nuix.MicrosoftGraphUtils;
import com.ralravia.automate.workflow.core.utils.nuix.NetworkSourceUtils;
import com.ralravia.automate.workflow.core.utils.nuix.NuixUtils;
import com.ralravia.automate.workflow.core.utils.nuix.NuixWorkerUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import nuix.BatchLoadDetails;
import nuix.Communication;
import nuix.EvidenceContainer;
import nuix.Item;
import nuix.ItemCustomMetadataMap;
import nuix.LicenceException;
import nuix.ProcessedItem;
import nuix.SimpleCase;

import org.apache.commons.io.FilenameUtils;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.openimaj.util.parallel.Parallel;
import org.openimaj.util.parallel.partition.FixedSizeChunkPartitioner;

/**
 * Joins the processor-based load with dataset and remote-worker hooks: setDatasetsMetadata
 * supplies the lookup the DATASET scope needs, and getProcessingJobGuid, getWorkerMemory and
 * getAddedWorkerCount report on the current job and its workers.
 */
public class AddEvidenceOperationImplementation extends ProcessorMimeTypeVolumesUtilizationOperation implements DatasetOperation, RemoteWorkerBasedOperation {
	
	private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(AddEvidenceOperation.class);
	/**
	 * Upper bound on evidence container creation attempts. Each failed attempt advances the name
	 * counter through getNextEvidenceName(true), so up to 100 candidate names are tried before the
	 * run is put into ERROR.
	 */
	private static final int MAX_RETRIES = 100;
	/**
	 * A Vault export folder "X" is paired with a sibling "X Drive Link Export". When linked files
	 * are extracted they go to "X Drive Link Export Extracted", and the directory scan skips that
	 * folder so it is not loaded as a separate export.
	 */
	private static final String GOOGLE_VAULT_LINKED_DRIVE_EXPORT_SUFFIX = " Drive Link Export";
	private static final String EXTRACTED_SUFFIX = " Extracted";
	/**
	 * Folder name for empty placeholder files. It is created as a sibling of the linked file's
	 * parent folder, for example Extracted/zipA/report.pdf gets Extracted/placeholders/report.pdf.
	 */
	private static final String PLACEHOLDERS_DIR_NAME = "placeholders";

	/**
	 * Whether this operation instance was generated for a predefined flow rather than being explicitly defined by a user
	 */
	@ExcludeFromPrintableOptions
	public boolean predefined = true;
	
	/**
	 * The name of the evidence
	 */
	public String evidenceName = "Evidence 1";

	/**
	 * Loaded path location
	 */
	public String source = "";

	/**
	 * Loadfile type for LOADFILE source scope
	 */
	public LoadfileType loadfileType = LoadfileType.CSV;

	/**
	 * Custom metadata names and values to assign to evidence data source
	 */
	@ExcludeFromPrintableOptions
	public List<Object[]> customMetadata;

	/**
	 * Evidence name prefix used in PATH_CONTENTS_AS_SEPARATE_EVIDENCE
	 */
	public String evidenceNamePrefix;
	
	/**
	 * When using EVIDENCE_LISTING, omitted the folder name from the resoluting
	 * evidence?
	 */
	@ExcludeFromPrintableOptions
	public boolean omitEvidenceFolderName;
	
	/**
	 * The scope to be loaded
	 */
	public SourceScope sourceScope;
	
	/**
	 * Source file encoding when applicable
	 */
	public String sourceEncoding;
	
	/**
	 * Encoding for file names inside zip archives. It is passed to the container separately only
	 * when it differs from sourceEncoding and the engine is 8.6.0 or newer. On older versions a
	 * warning is raised and only sourceEncoding is applied.
	 */
	public String zipEncoding;
	
	/**
	 * Vault linked export ingestion method
	 */
	public VaultLinkedExportIngestionMethod linkedExportIngestionMethod;

	/**
	 * When using linkedExportIngestionMethod of ADD_AS_CHILD_ITEM add links as placeholder for duplicate family?
	 */
	public boolean useLinkedFilePlaceholderForDuplicateFamilies;

	/**
	 * When using GOOGLE_VAULT_EXPORT associate google vault metadata?
	 */
	public boolean associateGoogleVaultMetadata;

	/**
	 * When using linkedExportIngestionMethod of ADD_AS_CHILD_ITEM, limit count of unique linked file families to added to limit number of additional duplicate message families?
	 */
	public int linkedFileAddAsFamilyItemLimit;

	/**
	 * When using linkedExportIngestionMethod of ADD_AS_CHILD_ITEM tag duplicate families?
	 */
	public boolean tagDuplicateFamilies;

	/**
	 * When using linkedExportIngestionMethod of ADD_AS_CHILD_ITEM tag duplicate families with the name?
	 */
	public String duplicateFamilyTagName;

	/**
	 * When using linkedExportIngestionMethod of ADD_AS_CHILD_ITEM, successfully completed duplicate families tagging
	 */
	private transient boolean taggedDuplicateFamilies;

	/**
	 * Unique batch load GUIDS
	 */
	private transient Set<String> batchLoadGuids;

	/**
	 * Metadata import profile name
	 */
	public String metadataImportProfile;
	
	/**
	 * An evidence name which we can update/increment when there is a conflict
	 */
	private transient String effectiveEvidenceName = "";
	
	/**
	 * The evidence container representing our evidence
	 */
	private transient EvidenceContainer evidenceContainer;
	
	/**
	 * Whether we are serializing deduplication hashes
	 */
	private transient boolean deduplicationSerializing = false;
	
	/**
	 * Whether we are loading deduplication hashes
	 */
	private transient boolean loadingHashes = false;
	
	/**
	 * Current progress value with respect to de-duplication data
	 */
	private transient long loadedHashesCount = 0;

	/**
	 * Seen items count
	 */
	private transient AtomicInteger seenItems;

	/**
	 * Total processed evidence bytes by previous processor instances within this job
	 */
	private transient AtomicLong totalEvidenceBytesProcessed;

	/**
	 * Latches so the no-progress warning and the no-progress abort are each raised at most once
	 * per stall. The warning latch is cleared again once the job reports processed items.
	 */
	private transient boolean noProgressWarningRaised = false;
	private transient boolean noProgressErrorRaised = false;
	/**
	 * Thresholds in minutes, converted to milliseconds in updateState. The warning fires after 5
	 * minutes (300000 ms) without a processed item. The error threshold actually used is
	 * processingInitTimeoutMinutes.
	 */
	private final transient long NO_PROGRESS_WARNING_MINUTES = 5;
	private final transient long NO_PROGRESS_ERROR_MINUTES = 60;
	/**
	 * Mirrors the job's paused state. While it is true the no-progress clock is ignored, and on
	 * resume resumedFromPauseAt and ingestionStartedEpoch restart that clock.
	 */
	private transient boolean isPaused;
	private transient DateTime resumedFromPauseAt;
	/**
	 * Resolved in the DATASET scope by looking source up, as a dataset ID, in the map passed to
	 * setDatasetsMetadata.
	 */
	private transient DatasetMetadata dataSetMetadata = null;
	private transient Map<String, DatasetMetadata> dataSetsMetadata;
	/**
	 * Search query covering every batch load this run produced, rebuilt after each finished job in
	 * handleLoadProcessingJobFinish.
	 */
	private transient String utilizationScopeQuery;
	/**
	 * UTC milliseconds at which the current job started or last resumed. It stays zero until the
	 * first job starts, which keeps updateState's timeout checks off.
	 */
	private transient long ingestionStartedEpoch;
	/**
	 * Minutes without any processed item before the job is aborted. Defaults to 60, and zero
	 * disables the abort but not the 5-minute warning.
	 */
	private transient long processingInitTimeoutMinutes;
	/**
	 * Stays null until the first Vault job finishes. Once set, updateState returns early on later
	 * job completions, because this thread handles the finish of its own child-item job and calls
	 * trackFinished itself.
	 */
	private transient Thread googleVaultLinkedExportsIngestionThread;
	private transient Map<String, String> googleVaultExportToLinkedExport; //map of Google Vault export folder path to linked Drive Link export path
	private transient Map<String, Set<String>> googleVaultExportToEvidenceContainerName; //map of Google Vault export folder name to evidence containers names created from this export
	/**
	 * Keyed by the Extracted folder's path string, as written by
	 * extractAndRenameLinkedExportFiles. The same key is read back by parseLinkedExportFilePaths
	 * and parseVaultExportMetadataXml, so both must receive that exact path.
	 */
	private transient Map<String, Map<String, Path>> googleVaultLinkedFileDocIdToRenamedFilePath; //map of drive link export folder path to docId of extracted linked file and it's file path using its original name
	/**
	 * Concurrent set because parallel item partitions add names to it.
	 * assignGuidReferenceToPlaceholderItems uses it to pick out candidate placeholder and content
	 * items by name.
	 */
	private transient Set<String> googleVaultLinkedFilesWithPlaceholders; //set of linked file names added as placeholder

	/**
	 * Progress stage index and count used by getPercentageComplete. Vault runs use 2.5 stages, or
	 * 3 when metadata is associated, and the second thread advances stageId to 1, 1.5 and 2.
	 */
	private transient double stageId;
	private transient double stageCount;
	/**
	 * Set by the Vault thread and read by getPrintablePercentageComplete. An AtomicReference, so
	 * the status reader on another thread sees the latest stage label.
	 */
	private transient AtomicReference<String> stageName;
	/**
	 * Passed into NuixWorkerUtils.addRemoteWorkers and reported by getAddedWorkerCount.
	 */
	private transient AtomicInteger addedWorkerCount = new AtomicInteger(0);
	/**
	 * Cached result of getWorkerMemory. It stays null until a successful parse, so a failed lookup
	 * is attempted again on the next call.
	 */
	private transient Integer workerMemory = null;

	/**
	 * Default settings: one evidence item from the source path, UTF-8 for both content and zip
	 * names, and the JVM's default time zone ID.
	 */
	public AddEvidenceOperationImplementation() {
		sourceScope = SourceScope.PATH_ITEM;
		sourceEncoding = "UTF-8";
		zipEncoding = "UTF-8";
		timeZoneId = TimeZone.getDefault().getID();
		customMetadata = new ArrayList<Object[]>();
	}
	
	@Override
	public String getOperationName() {
		return iu.getString("AddEvidenceOperation.Property.Name");
	}

	@Override
	public OperationAlias getOperationAlias() {
		return OperationAlias.ADD_EVIDENCE;
	}

	@Override
	protected ConsumptionSubType getConsumptionSubType() {
		return ConsumptionSubType.LOAD;
	}

	@Override
	public void normalize() {
		super.normalize();
		Map<String,String> sourceEncodingMapping = new HashMap<String,String>();
		sourceEncodingMapping.put("ADOBE_STANDARD_ENCODING", "Adobe-Standard-Encoding");
		sourceEncodingMapping.put("WINDOWS_1252", "windows-1252");
		sourceEncodingMapping.put("CP_850", "IBM850");
		sourceEncodingMapping.put("UTF_8", "UTF-8");
		String normalizedEncoding = sourceEncodingMapping.get(sourceEncoding);
		if(normalizedEncoding != null){
			sourceEncoding = normalizedEncoding;
		}
	}

	@Override
	public List<String> getPrerequisites(PrerequisitesActivity activity) {
		List<String> prerequisites = super.getPrerequisites(activity);

		// Source and evidence name are checked only for predefined operations. The DATASET scope
		// also needs source, because source holds the dataset ID.
		if(predefined){
			if(source.trim().length() == 0 && (SourceScope.usesSourcePath(sourceScope) || sourceScope == SourceScope.DATASET)) {
				prerequisites.add(iu.getString("AddEvidenceOperation.Prerequisites.SourcePathRequired"));
			}
			if(evidenceName.trim().length() == 0 && SourceScope.usesEvidenceName(sourceScope)) {
				prerequisites.add(iu.getString("AddEvidenceOperation.Prerequisites.EvidenceNameRequired"));
			}
		}

		if((activity == PrerequisitesActivity.RUN_UNATTENDED || activity == PrerequisitesActivity.SUBMIT_UNATTENDED) && (predefined == false)){
			prerequisites.add(iu.getString("AddEvidenceOperation.Prerequisites.PredefinedRequired"));
		}

		// Network scopes need engine 8.0.0, and MICROSOFT_GRAPH needs 9.0.0. A Graph step on
		// version 8.x gets only the 9.0.0 message, because the else branch is skipped.
		if (SourceScope.isNetworkScope(sourceScope)) {
			if (sourceScope == SourceScope.MICROSOFT_GRAPH && !executionContext.versionGreaterOrEqualTo("9.0.0")) {
				prerequisites.add(iu.getFormattedString("AddEvidenceOperation.Prerequisites.SourceScopeRequiresNewerVersion", sourceScope, "9.0.0"));
			} else if (!executionContext.versionGreaterOrEqualTo("8.0.0")) {
				prerequisites.add(iu.getFormattedString("AddEvidenceOperation.Prerequisites.SourceScopeRequiresNewerVersion", sourceScope, "8.0.0"));
			}
		}

		return prerequisites;
	}
	
	@Override
	public OperationType getOperationType() {
		return OperationType.LOAD;
	}

	@Override
	public Set<Feature> getRequiredFeatures() {
		Set<Feature> features = new HashSet<Feature>();
		// Predefined steps need the base engine feature. Steps that are not predefined need the
		// workstation feature.
		if(predefined){
			features.add(Feature.NUIX);
		} else {
			features.add(Feature.NUIX_WORKSTATION);
		}
		return features;
	}
	
	@Override
	public Activity getActivity() {
		return Activity.LOAD;
	}

	@Override
	public void startTriggered() throws Exception {
		evidenceName = executionContext.evalParameters(evidenceName, this);
		metadataImportProfile = executionContext.evalParameters(metadataImportProfile, this);
		evidenceNamePrefix = executionContext.evalParameters(evidenceNamePrefix, this);
		timeZoneId = executionContext.evalParameters(timeZoneId, this);
		source = executionContext.evalParameters(source, this);
		seenItems = new AtomicInteger(0);
		totalEvidenceBytesProcessed = new AtomicLong(0);
		batchLoadGuids = new HashSet<>();
		googleVaultExportToEvidenceContainerName = new ConcurrentHashMap<>();
		duplicateFamilyTagName = executionContext.evalParameters(duplicateFamilyTagName, this);
		stageName = new AtomicReference<>();
		stageId = 0;
		stageCount = 1;
		// Vault runs reserve extra progress stages. With metadata association stageCount is 3, so
		// a first job at 50% shows 0/3 + 0.5/3 ≈ 16.7%.
		if(sourceScope == SourceScope.GOOGLE_VAULT_EXPORT){
			stageCount = 2.5;
			if(associateGoogleVaultMetadata){
				stageCount = 3;
			}
		}

		// Worker settings are applied and verified before any thread starts, so a verification
		// exception reaches the caller directly instead of being stored in the exception field.
		setWorkerSettings();
		NuixWorkerUtils.verifyWorkerSettings(executionContext, this);

		executionState = ExecutionState.RUNNING;
		AddEvidenceOperationImplementation currentOperation = this;

		// The default of 60 minutes holds when {processing_init_timeout_minutes} is unset, which
		// shows up as a ParameterException or a null value. A value of 0 only logs that the abort
		// is disabled.
		processingInitTimeoutMinutes = 60;
		try {
			processingInitTimeoutMinutes = executionContext.evalIntParameter("{processing_init_timeout_minutes}", this).intValue();
			if(processingInitTimeoutMinutes == 0){
				addExecutionLog(iu.getString("AddEvidenceOperation.Log.NoProgressTimeoutDisabled"));
			} else {
				addExecutionLog(iu.getNumeralString("AddEvidenceOperation.Log.NoProgressTimeout", processingInitTimeoutMinutes));
			}
		} catch (ParameterException | NullPointerException e) {
			//Keep default timeout when parameter is not set
		}

		// Runs the whole load off the caller's thread. Any Throwable, including stop requests,
		// ends up in exception with state ERROR, and each early return relies on the failing step
		// having already set both fields.
		startTriggerThread = new Thread(() -> {
			try {
				executionContext.closeAllTabs();
				initializeProcessingProfileBuilder();

				try {
					// Scopes that build several containers, or take their name from a dataset, set
					// names later. The remaining scopes resolve a unique name now, for example
					// "Evidence 1" already in the case becomes "Evidence 2".
					if(sourceScope != SourceScope.PATH_CONTENTS_AS_SEPARATE_EVIDENCE && sourceScope != SourceScope.EVIDENCE_LISTING && sourceScope != SourceScope.DATASET) {
						getNextEvidenceName();
					} else {
						effectiveEvidenceName = evidenceName;
					}
					LOGGER.info("Preliminary evidence name: " + effectiveEvidenceName);
				} catch (ParameterException e1) {
					LOGGER.error("Cannot get valid evidence name", e1);
					exception = e1;
					executionState = ExecutionState.ERROR;
					return;
				}

				// Evaluates each custom metadata value and writes the result back into the
				// operation's own customMetadata entry. The second loop evaluates again while
				// building the map.
				for(Object[] p : customMetadata){
					String metadataValue = ((String) p[1]).trim();
					metadataValue = executionContext.evalParameters(metadataValue, currentOperation, true);
					p[1] = metadataValue;
				}

				// Runs before any container is created, because container setup reads timeZoneId
				// and dataLocale.
				setTimeZoneSettings();
				setLocaleSettings();

				// Pairs whose trimmed name and value are both empty are dropped. A pair with only
				// one side filled is kept.
				Map<String, String> customMetadataMap = new HashMap<>();
				for(Object[] p : customMetadata){
					String metadataName = ((String) p[0]).trim();
					String metadataValue = ((String) p[1]).trim();
					metadataValue = executionContext.evalParameters(metadataValue, currentOperation, true);
					if(metadataName.length() + metadataValue.length() > 0){
						customMetadataMap.put(metadataName, metadataValue);
					}
				}

				// A processor must exist before newEvidenceContainer is called. On failure
				// createProcessor has already stored the exception and set ERROR.
				if (!createProcessor()) {
					return;
				}

				if(SourceScope.usesSourcePath(sourceScope)) {
					addExecutionLog(iu.getFormattedString("AddEvidenceOperation.Log.SourcePath", source));
				}
				addExecutionLog(iu.getFormattedString("AddEvidenceOperation.Log.Scope", sourceScope.toString()));
				if(SourceScope.usesEvidenceName(sourceScope)) {
					addExecutionLog(iu.getFormattedString("AddEvidenceOperation.Log.EvidenceName", evidenceName));
				} else if(sourceScope == SourceScope.PATH_CONTENTS_AS_SEPARATE_EVIDENCE) {
					// A null prefix becomes "", so each container is named after its folder entry
					// alone.
					if(evidenceNamePrefix == null){
						evidenceNamePrefix = "";
					}
					addExecutionLog(iu.getFormattedString("AddEvidenceOperation.Log.EvidencePrefix", evidenceNamePrefix));
				} else if(sourceScope == SourceScope.DATASET) {
					// source holds a dataset ID here. The dataset's name becomes the requested
					// evidence name and is made unique, and a missing entry or a missing map ends
					// the run with DataSetNotFound.
					if(dataSetsMetadata != null){
						dataSetMetadata = dataSetsMetadata.get(source);
					}
					if(dataSetMetadata == null){
						exception = new Exception(iu.getFormattedString("AddEvidenceOperation.Exception.DataSetNotFound", source));
						executionState = ExecutionState.ERROR;
						return;
					}
					evidenceName = dataSetMetadata.getName();
					getNextEvidenceName();
					addExecutionLog(iu.getFormattedString("AddEvidenceOperation.Log.EvidenceName", dataSetMetadata.getName()));
				}

				// The listing scope sets time zone and encoding per row, so the operation-wide
				// defaults are logged only for the other scopes.
				if(sourceScope != SourceScope.EVIDENCE_LISTING) {
					addExecutionLog(iu.getFormattedString("AddEvidenceOperation.Log.TimeZone", FormattingUtils.timeZoneIdToDisplayName(timeZoneId)));
					addExecutionLog(iu.getFormattedString("AddEvidenceOperation.Log.SourceEncoding", sourceEncoding));
					if(this.zipEncoding != null){
						addExecutionLog(iu.getFormattedString("AddEvidenceOperation.Log.ZipEncoding", this.zipEncoding));
					}
				}

				Exception lastException = null;

				// Path-based scopes fail early when the source is missing, before any container is
				// created.
				if(SourceScope.usesSourcePath(sourceScope) && !new File(source).exists()) {
					exception = new Exception(iu.getFormattedString("AddEvidenceOperation.Exception.PathDoesNotExist", source));
					executionState = ExecutionState.ERROR;
					return;
				}

				// Folder scopes given a file: Vault exports cannot continue, while other scopes
				// store an IllegalArgumentException describing the fallback and carry on as
				// PATH_ITEM.
				if(SourceScope.isSourceDirectory(sourceScope) && !new File(source).isDirectory()) {
					if(sourceScope == SourceScope.GOOGLE_VAULT_EXPORT){
						exception = new IllegalArgumentException(iu.getFormattedString("AddEvidenceOperation.Warning.PathIsFile", sourceScope));
						executionState = ExecutionState.ERROR;
						return;
					}
					exception = new IllegalArgumentException(iu.getFormattedString("AddEvidenceOperation.Warning.PathIsFileFallingBackToDefaultScope", sourceScope, SourceScope.PATH_ITEM));
					sourceScope = SourceScope.PATH_ITEM;
				}

				// Each entry of the source folder becomes its own container named prefix plus
				// entry name, for example prefix "Cust-" and entry "Alice" give "Cust-Alice". A
				// folder entry contributes its children and a file entry contributes itself. Each
				// container is saved before the next is created.
				if(sourceScope == SourceScope.PATH_CONTENTS_AS_SEPARATE_EVIDENCE) {
					File sourceFolder = new File(source);
					String requestedEvidenceName = evidenceNamePrefix;
					for(File subFolder : sourceFolder.listFiles()) {
						// evidenceName is reset on every pass because a failed creation in
						// createEvidenceContainer overwrites it with the name it had tried.
						evidenceName = requestedEvidenceName;
						LOGGER.info("Handling source file: " + subFolder.getAbsolutePath());
						effectiveEvidenceName = subFolder.getName();
						if(evidenceName != null && evidenceName.length() > 0){
							effectiveEvidenceName = evidenceName + effectiveEvidenceName;
						}

						if (!createEvidenceContainer()) {
							return;
						}
						addExecutionLog(iu.getFormattedString("AddEvidenceOperation.Log.SubFolderEvidenceName", subFolder.getName(), effectiveEvidenceName));

						try {
							if(subFolder.isDirectory()) {
								for(File f : subFolder.listFiles()) {
									evidenceContainer.addFile(f);
								}
							} else {
								evidenceContainer.addFile(subFolder);
							}
							evidenceContainer.setTimeZone(timeZoneId);
							evidenceContainer.setCustomMetadata(customMetadataMap);
						} catch (FileNotFoundException e1) {
							LOGGER.error("Evidence file does not exist", e1);
							exception = new Exception(iu.getString("AddEvidenceOperation.Exception.EvidenceDoesNotExist"), e1);
							executionState = ExecutionState.ERROR;
							return;
						}

						try {
							evidenceContainer.save();
						} catch (IOException e1) {
							LOGGER.error("Cannot save evidence", e1);
							exception = new Exception(iu.getString("AddEvidenceOperation.Exception.CannotSaveEvidence"), e1);
							executionState = ExecutionState.ERROR;
							return;
						}
					}
				} else if(sourceScope == SourceScope.EVIDENCE_LISTING) {
					// Reads the listing with auto-detected format. The first row is the header,
					// and the column roles are found by header name.
					List<Object[]> lines = FileUtils.loadVariableColumnDetectFormatFile(new File(source));
					String[] header = (String[]) lines.get(0);
					int namePos = -1;
					int pathPos = -1;
					int custodianPos = -1;
					int timezonePos = -1;
					int encodingPos = -1;
					int zipEncodingPos = -1;
					Map<String, Integer> customPropertiesPos = new HashMap<>();

					//Detect known columns by header name, any other column is treated as evidence metadata
					for(int i = 0; i < header.length; i++) {
						if(header[i].equalsIgnoreCase("name")) {
							if(namePos != -1) {
								throw new IOException(iu.getFormattedString("AddEvidenceOperation.Exception.ColumnFoundMultipleTimes", "Name"));
							}
							namePos = i;
							LOGGER.info("Detected Name at column " + (i + 1));
						} else if(header[i].equalsIgnoreCase("path")) {
							if(pathPos != -1) {
								throw new IOException(iu.getFormattedString("AddEvidenceOperation.Exception.ColumnFoundMultipleTimes", "Path"));
							}
							pathPos = i;
							LOGGER.info("Detected Path at column " + (i + 1));
						} else if(header[i].equalsIgnoreCase("custodian")) {
							if(custodianPos != -1) {
								throw new IOException(iu.getFormattedString("AddEvidenceOperation.Exception.ColumnFoundMultipleTimes", "Custodian"));
							}
							custodianPos = i;
							LOGGER.info("Detected Custodian at column " + (i + 1));
						} else if(header[i].equalsIgnoreCase("timezone")) {
							if(timezonePos != -1) {
								throw new IOException(iu.getFormattedString("AddEvidenceOperation.Exception.ColumnFoundMultipleTimes", "Timezone"));
							}
							timezonePos = i;
							LOGGER.info("Detected Timezone at column " + (i + 1));
						} else if(header[i].equalsIgnoreCase("encoding")) {
							if(encodingPos != -1) {
								throw new IOException(iu.getFormattedString("AddEvidenceOperation.Exception.ColumnFoundMultipleTimes", "Encoding"));
							}
							encodingPos = i;
							LOGGER.info("Detected Encoding at column " + (i + 1));
						} else if(header[i].equalsIgnoreCase("zipencoding")) {
							if(zipEncodingPos != -1) {
								throw new IOException(iu.getFormattedString("AddEvidenceOperation.Exception.ColumnFoundMultipleTimes", "ZipEncoding"));
							}
							zipEncodingPos = i;
							LOGGER.info("Detected Encoding at column " + (i + 1));
						} else {
							if(customPropertiesPos.containsKey(header[i])) {
								throw new IOException(iu.getFormattedString("AddEvidenceOperation.Exception.ColumnFoundMultipleTimes", header[i]));
							}
							customPropertiesPos.put(header[i], i);
							LOGGER.info("Detected evidence metadata " + header[i] + " at column " + (i + 1));
						}
					}

					// Name and Path are mandatory, and the other known columns are optional.
					if(namePos == -1) {
						throw new IOException(iu.getFormattedString("AddEvidenceOperation.Exception.ColumnNotFound", "Name"));
					}
					if(pathPos == -1) {
						throw new IOException(iu.getFormattedString("AddEvidenceOperation.Exception.ColumnNotFound", "Path"));
					}

					// Drops the header row. Rows with no cells or an empty first cell are skipped.
					lines.remove(0);
					for(Object[] line : lines) {
						if(line == null || line.length == 0 || line[0] == null) {
							continue;
						}

						String path = (String) line[pathPos];
						// The row's name is used as is. If container creation throws, the name is
						// advanced with a forced increment, for example "Box 3" becomes "Box 4" or
						// higher until it is unused, for up to MAX_RETRIES attempts.
						effectiveEvidenceName = (String) line[namePos];

						boolean evidenceContainerCreated = false;
						for (int i = 0; i < MAX_RETRIES; i++) {
							try {
								evidenceContainer = processor.newEvidenceContainer(effectiveEvidenceName);
								addExecutionLog(iu.getString("AddEvidenceOperation.Log.EvidenceListingSeparator"));
								if (metadataImportProfile != null && metadataImportProfile.trim().length() > 0) {
									evidenceContainer.setMetadataImportProfileName(metadataImportProfile);
								}
								addExecutionLog(iu.getFormattedString("AddEvidenceOperation.Log.EffectiveEvidenceName", effectiveEvidenceName));
								addExecutionLog(iu.getFormattedString("AddEvidenceOperation.Log.Path", path));
								evidenceContainerCreated = true;
							} catch (Exception e1) {
								LOGGER.warn("Cannot use evidence container name " + effectiveEvidenceName, e1);
								evidenceName = effectiveEvidenceName;
								getNextEvidenceName(true);
								lastException = e1;
								continue;
							}
							break;
						}

						if (!evidenceContainerCreated) {
							LOGGER.error("Cannot save evidence", lastException);
							exception = new Exception(iu.getString("AddEvidenceOperation.Exception.CannotSaveEvidence"));
							executionState = ExecutionState.ERROR;
							return;
						}

						File evidenceFile = new File(path);
						// With omitEvidenceFolderName a directory contributes its children instead
						// of itself. A file path cannot be omitted, so it is added with a warning.
						if(!omitEvidenceFolderName) {
							evidenceContainer.addFile(evidenceFile);
						} else if(!evidenceFile.isDirectory()) {
							evidenceContainer.addFile(evidenceFile);
							addWarning(iu.getFormattedString("AddEvidenceOperation.Warning.CannotOmitFolderNameItemIsFile", evidenceFile.getAbsoluteFile()));
						} else {
							addExecutionLog(iu.getString("AddEvidenceOperation.Log.OmitFolderName"));
							for(File subFile : evidenceFile.listFiles()) {
								evidenceContainer.addFile(subFile);
							}
						}

						if(custodianPos >= 0) {
							evidenceContainer.setInitialCustodian((String) line[custodianPos]);
							addExecutionLog(iu.getFormattedString("AddEvidenceOperation.Log.Custodian", (String) line[custodianPos]));
						}

						String zipEncoding = null;
						if(zipEncodingPos >= 0) {
							zipEncoding = (String) line[zipEncodingPos];
						}

						String encoding = null;
						// A per-row encoding that setEncoding rejects is rethrown as
						// InvalidEncoding. The thread's outer catch turns that into ERROR and
						// stops the remaining rows.
						if(encodingPos >= 0) {
							try {
								encoding = (String) line[encodingPos];
								evidenceContainer.setEncoding(encoding);
								addExecutionLog(iu.getFormattedString("AddEvidenceOperation.Log.SourceEncoding", line[encodingPos]));
							} catch (Exception e1) {
								throw new Exception(iu.getFormattedString("AddEvidenceOperation.Log.InvalidEncoding", (String) line[encodingPos]));
							}
						} else {
							evidenceContainer.setEncoding(sourceEncoding);
							addExecutionLog(iu.getFormattedString("AddEvidenceOperation.Log.EncodingDefault", Charset.forName(sourceEncoding).displayName(iu.getLocale())));
						}

						if(dataLocale != null){
							evidenceContainer.setLocale(dataLocale.toLanguageTag());
						}

						// Settles the row's effective encoding, which is the row value if
						// non-empty and otherwise sourceEncoding. The last setEncoding call below
						// is the one that adds the row's zip encoding when it differs, on 8.6.0 or
						// newer.
						if(encoding != null && encoding.length() > 0) {
							addExecutionLog(iu.getFormattedString("AddEvidenceOperation.Log.SourceEncoding", encoding));
						} else {
							encoding = sourceEncoding;
							addExecutionLog(iu.getFormattedString("AddEvidenceOperation.Log.EncodingDefault", Charset.forName(sourceEncoding).displayName(iu.getLocale())));
						}

						if(zipEncoding != null && !zipEncoding.equals(encoding)){
							if(executionContext.nuixVersion.compareTo(new Version("8.6.0")) < 0){
								evidenceContainer.setEncoding(encoding);
								addWarning(iu.getFormattedString("AddEvidenceOperation.Warning.CannotSetZipEncoding", zipEncoding, "8.6"));
							} else {
								evidenceContainer.setEncoding(encoding, zipEncoding);
							}
						} else {
							evidenceContainer.setEncoding(encoding);
						}

						if(dataLocale != null){
							evidenceContainer.setLocale(dataLocale.toLanguageTag());
						}

						// A row time zone overrides timeZoneId. An invalid value is rethrown as
						// InvalidTimezone and ends the run.
						if(timezonePos >= 0) {
							try {
								evidenceContainer.setTimeZone((String) line[timezonePos]);
								addExecutionLog(iu.getFormattedString("AddEvidenceOperation.Log.TimeZone", FormattingUtils.timeZoneIdToDisplayName((String) line[timezonePos])));
							} catch (Exception e1) {
								throw new Exception(iu.getFormattedString("AddEvidenceOperation.Log.InvalidTimezone", (String) line[timezonePos]));
							}
						} else {
							evidenceContainer.setTimeZone(timeZoneId);
							addExecutionLog(iu.getFormattedString("AddEvidenceOperation.Log.TimeZoneDefault", FormattingUtils.timeZoneIdToDisplayName(timeZoneId)));
						}

						//Listing columns override the operation's custom metadata
						Map<String, String> customProperties = new HashMap<>();
						customProperties.putAll(customMetadataMap);
						// For example, operation metadata Project=A with a row column Project=B
						// gives B, logged as row metadata. Keys only the operation supplies are
						// logged as defaults.
						for(String customPropertyName : customPropertiesPos.keySet()) {
							String customPropertyValue = (String) line[customPropertiesPos.get(customPropertyName)];
							customProperties.put(customPropertyName, customPropertyValue);
						}
						for(String customPropertyName : customProperties.keySet()) {
							if(customPropertiesPos.containsKey(customPropertyName)) {
								addExecutionLog(iu.getFormattedString("AddEvidenceOperation.Log.Metadata", customPropertyName, customProperties.get(customPropertyName)));
							} else {
								addExecutionLog(iu.getFormattedString("AddEvidenceOperation.Log.MetadataDefault", customPropertyName, customProperties.get(customPropertyName)));
							}
						}
						evidenceContainer.setCustomMetadata(customProperties);
						evidenceContainer.save();
					}
					addExecutionLog(iu.getString("AddEvidenceOperation.Log.EvidenceListingSeparator"));
				} else if(sourceScope == SourceScope.GOOGLE_VAULT_EXPORT) {
					// Vault exports default to loading linked files as evidence with placeholders.
					// Every subfolder of source is treated as one export or linked export, and
					// plain files are only warned about.
					if(linkedExportIngestionMethod == null){
						linkedExportIngestionMethod = VaultLinkedExportIngestionMethod.ADD_AS_EVIDENCE_WITH_PLACEHOLDERS;
					}
					addExecutionLog(iu.getFormattedString("AddEvidenceOperation.Log.VaultLinkedExportIngestionMethod", LocalizableEnumUtils.getLocalizedString(linkedExportIngestionMethod)));

					googleVaultExportToLinkedExport = new HashMap<>();
					googleVaultLinkedFileDocIdToRenamedFilePath = new HashMap<>();
					googleVaultLinkedFilesWithPlaceholders = ConcurrentHashMap.newKeySet();

					Path sourcePath = Paths.get(source);
					try (DirectoryStream<Path> sourceDirStream = Files.newDirectoryStream(sourcePath)) {
						for (Path exportPath : sourceDirStream) {
							if (!Files.isDirectory(exportPath)) {
								addWarning(iu.getFormattedString("AddEvidenceOperation.Warning.UnexpectedFileInVaultExportSourceLocation", exportPath.getFileName()));
								continue;
							}

							if (exportPath.toString().endsWith(GOOGLE_VAULT_LINKED_DRIVE_EXPORT_SUFFIX + EXTRACTED_SUFFIX)) {
								LOGGER.info("Skipping Google Vault Drive Link Export Extracted folder");
								continue;
							}

							LOGGER.info("Handling Google Vault Export source file: " + exportPath.toAbsolutePath());

							// Both of these methods need the linked zip files unpacked and renamed
							// first, while ADD_AS_EVIDENCE loads the linked folder as it is.
							boolean ingestionMethodRequiresExtraction = linkedExportIngestionMethod == VaultLinkedExportIngestionMethod.ADD_AS_CHILD_ITEM
									|| linkedExportIngestionMethod == VaultLinkedExportIngestionMethod.ADD_AS_EVIDENCE_WITH_PLACEHOLDERS;

							// A linked export is re-extracted from scratch each run. Only the
							// placeholder method loads the extracted folder as its own container,
							// while ADD_AS_CHILD_ITEM attaches those files to messages in the
							// second phase.
							if (exportPath.toString().endsWith(GOOGLE_VAULT_LINKED_DRIVE_EXPORT_SUFFIX)) {
								if (ingestionMethodRequiresExtraction) {
									//Extract linked files into a sibling folder, replacing any earlier extraction
									Path extractedLinkedExportPath = exportPath.resolveSibling(exportPath.getFileName() + EXTRACTED_SUFFIX);
									if (Files.exists(extractedLinkedExportPath)) {
										org.apache.commons.io.FileUtils.deleteDirectory(extractedLinkedExportPath.toFile());
									}
									extractAndRenameLinkedExportFiles(extractedLinkedExportPath, exportPath);

									if (linkedExportIngestionMethod == VaultLinkedExportIngestionMethod.ADD_AS_EVIDENCE_WITH_PLACEHOLDERS
											&& !createVaultExportEvidenceContainer(extractedLinkedExportPath, customMetadataMap)) {
										return;
									}
								} else if (!createVaultExportEvidenceContainer(exportPath, customMetadataMap)) {
									return;
								}
							} else {
								// A main export records where its linked files will be, either the
								// Extracted path, built by name even if not yet created, or the
								// raw linked folder, or null if there is none. Null entries are
								// skipped in the second phase but still get metadata association.
								Path linkedExportPath = exportPath.resolveSibling(exportPath.getFileName().toString() + GOOGLE_VAULT_LINKED_DRIVE_EXPORT_SUFFIX);
								if (Files.isDirectory(linkedExportPath)) {
									if (ingestionMethodRequiresExtraction) {
										googleVaultExportToLinkedExport.put(exportPath.toString(), linkedExportPath + EXTRACTED_SUFFIX);
									} else {
										googleVaultExportToLinkedExport.put(exportPath.toString(), linkedExportPath.toString());
									}
								} else {
									googleVaultExportToLinkedExport.put(exportPath.toString(), null);
								}

								if (!createVaultExportEvidenceContainer(exportPath, customMetadataMap)) {
									return;
								}
							}
						}
					}

					// Warns when no main exports were found, unless linked exports are loaded only
					// as plain evidence.
					if (linkedExportIngestionMethod != VaultLinkedExportIngestionMethod.ADD_AS_EVIDENCE && googleVaultExportToLinkedExport.isEmpty()) {
						addWarning(iu.getFormattedString("AddEvidenceOperation.Warning.UnexpectedGoogleVaultExportStructure", source));
					}
				} else {
					// Remaining scopes build a single container named effectiveEvidenceName, which
					// may carry a counter if creation had to retry.
					if (!createEvidenceContainer()) {
						return;
					}
					addExecutionLog(iu.getFormattedString("AddEvidenceOperation.Log.EffectiveEvidenceName", effectiveEvidenceName));

					try {
						if(sourceScope == SourceScope.PATH_ITEM) {
							evidenceContainer.addFile(source);
						} else if(sourceScope == SourceScope.PATH_CONTENTS) {
							// Each top-level entry is added separately, so the source folder
							// itself does not become an item.
							List<Path> files = Files.list(Paths.get(source)).collect(Collectors.toList());
							for(Path file : files) {
								LOGGER.info("Handling source file: " + file.toAbsolutePath().toString());
								evidenceContainer.addFile(file.toFile());
							}
						} else if(sourceScope == SourceScope.LOADFILE) {
							// The option key depends on the load file type. Concordance files also
							// take a date format, which defaults to yyyy-MM-dd unless
							// {concordance_date_format} is set, and an optional MD5 column that
							// replaces the generated MD5 when set.
							Map<String, Object> loadOptions = new HashMap<>();
							switch(loadfileType) {
								case CSV:
									loadOptions.put("csvFile", source);
									break;
								case IDX:
									loadOptions.put("idxFile", source);
									break;
								case CONCORDANCE:
									loadOptions.put("concordanceFile", source);
									String dateFormat = "yyyy-MM-dd";
									try {
										dateFormat = executionContext.evalParametersIfSet("{concordance_date_format}", currentOperation);
										LOGGER.info("Using Concordance date format " + dateFormat);
										addExecutionLog(iu.getFormattedString("AddEvidenceOperation.Log.ConcordanceDateFormat", dateFormat));
									} catch (ParameterException e1) {
										LOGGER.warn("{concordance_date_format} is not set, using default format " + dateFormat);
									}
									loadOptions.put("concordanceDateFormat", dateFormat);

									try {
										String md5Column = executionContext.evalParametersIfSet("{concordance_md5_column}", currentOperation);
										addExecutionLog(iu.getFormattedString("AddEvidenceOperation.Log.ConcordanceMd5Column", md5Column));
										loadOptions.put("concordanceMd5Column", md5Column);
										loadOptions.put("isReplaceGeneratedMd5", true);
									} catch (ParameterException e1) {
										//MD5 column is optional
									}
									break;
								case EDRM_XML:
									loadOptions.put("edrmXmlFile", source);
									break;
								default:
									throw new IllegalArgumentException("Unsupported loadfile type " + loadfileType);
							}
							evidenceContainer.addLoadFile(loadOptions);
							evidenceContainer.setMetadataImportProfileName(metadataImportProfile);
						} else if(sourceScope == SourceScope.DATASET) {
							// Adds every entry under the dataset's base path, and tags the
							// container with the dataset's ID and name before the metadata map is
							// applied below.
							File datasetFolder = new File(dataSetMetadata.getBasePath());
							if(!datasetFolder.exists() || !datasetFolder.isDirectory()){
								throw new FileNotFoundException("Cannot access dataset folder " + dataSetMetadata.getBasePath());
							}
							for(File subFolder : datasetFolder.listFiles()) {
								LOGGER.info("Handling dataSet file: " + subFolder.getAbsolutePath());
								evidenceContainer.addFile(subFolder);
							}
							customMetadataMap.put("Data Set ID", source);
							customMetadataMap.put("Data Set Name", dataSetMetadata.getName());
						} else if(sourceScope == SourceScope.S3) {
							// Network scopes hand the container to helper utilities that receive
							// this operation, so they can read its settings.
							NetworkSourceUtils.addS3Evidence(executionContext, currentOperation, evidenceContainer);
						} else if(sourceScope == SourceScope.MICROSOFT_GRAPH) {
							MicrosoftGraphUtils.addEvidence(executionContext, currentOperation, evidenceContainer);
						} else if(sourceScope == SourceScope.SHAREPOINT) {
							NetworkSourceUtils.addSharepointEvidence(executionContext, currentOperation, evidenceContainer);
						} else if(sourceScope == SourceScope.EXCHANGE) {
							NetworkSourceUtils.addExchangeEvidence(executionContext, currentOperation, evidenceContainer);
						} else if(sourceScope == SourceScope.ENTERPRISE_VAULT) {
							NetworkSourceUtils.addEnterpriseVaultEvidence(executionContext, currentOperation, evidenceContainer);
						} else if(sourceScope == SourceScope.DOCUMENTUM) {
							NetworkSourceUtils.addDocumentumEvidence(executionContext, currentOperation, evidenceContainer);
						} else if(sourceScope == SourceScope.SQL_SERVER) {
							NetworkSourceUtils.addSqlServerEvidence(executionContext, currentOperation, evidenceContainer);
						} else if(sourceScope == SourceScope.ORACLE) {
							NetworkSourceUtils.addOracleEvidence(executionContext, currentOperation, evidenceContainer);
						} else if(sourceScope == SourceScope.DROPBOX) {
							NetworkSourceUtils.addDropboxEvidence(executionContext, currentOperation, evidenceContainer);
						} else if(sourceScope == SourceScope.SLACK) {
							NetworkSourceUtils.addSlackEvidence(executionContext, currentOperation, evidenceContainer);
						} else if(sourceScope == SourceScope.SSH) {
							NetworkSourceUtils.addSshEvidence(executionContext, currentOperation, evidenceContainer);
						} else if(sourceScope == SourceScope.HISTORICAL_TWITTER) {
							NetworkSourceUtils.addHistoricalTwitterEvidence(executionContext, currentOperation, evidenceContainer);
						}
						// Time zone and metadata are applied to these single-container scopes
						// after the sources have been added.
						evidenceContainer.setTimeZone(timeZoneId);
						evidenceContainer.setCustomMetadata(customMetadataMap);
					} catch (FileNotFoundException e1) {
						LOGGER.error("Evidence file does not exist", e1);
						exception = new Exception(iu.getString("AddEvidenceOperation.Exception.EvidenceDoesNotExist"), e1);
						executionState = ExecutionState.ERROR;
						return;
					}

					try {
						evidenceContainer.save();
					} catch (IOException e1) {
						LOGGER.error("Cannot save evidence", e1);
						exception = new Exception(iu.getString("AddEvidenceOperation.Exception.CannotSaveEvidence"), e1);
						executionState = ExecutionState.ERROR;
						return;
					}
				}

				// Blocks until the job ends. Completion is left to updateState; only a stop
				// reached during the wait is tracked here.
				if (!startAndWaitForProcessingJob()) {
					return;
				}

				if(executionState == ExecutionState.STOPPING) {
					trackStopped();
				}
			} catch (Throwable e1) {
				LOGGER.error("Operation unchecked exception", e1);
				exception = e1;
				executionState = ExecutionState.ERROR;
			}
		});
		startTriggerThread.setName("Automate - Operation " + getOperationName());
		startTriggerThread.start();
	}

	/**
	 * Second phase for Vault exports, started by updateState after the first job finishes. It
	 * attaches linked files through a further job, finishes that job itself, then fixes up
	 * placeholders, tags, the tag-name parameter and metadata before calling trackFinished. Any
	 * exception, including a stop request, becomes ERROR with the cause's message.
	 */
	private void runGoogleVaultLinkedExportIngestion(){
		try {
			stageId = 1;
			// Waits until the case's worker temp folder is empty or missing before starting a new
			// processor.
			waitForWorkerTempFolderToClear();

			if (linkedExportIngestionMethod != VaultLinkedExportIngestionMethod.ADD_AS_EVIDENCE) {
				boolean containsLinkedExports = false;
				for (String linkedExportPath : googleVaultExportToLinkedExport.values()){
					if(linkedExportPath != null){
						containsLinkedExports = true;
						break;
					}
				}
				if(containsLinkedExports) {
					stageName.set(iu.getString("AddEvidenceOperation.Progress.AddingChildItems"));
					// The child-item job runs only if at least one message received files or
					// placeholders. Its finish is handled here because updateState returns early
					// once this thread exists.
					boolean addedChildItemJob = addLinkedFilesAsChildItems();
					if (addedChildItemJob) {
						if (!startAndWaitForProcessingJob()) {
							return;
						}
						handleLoadProcessingJobFinish();
						waitForWorkerTempFolderToClear();
						if (!googleVaultLinkedFilesWithPlaceholders.isEmpty()) {
							assignGuidReferenceToPlaceholderItems();
						}
						if(taggedDuplicateFamilies){
							tagDuplicateFamilies();
						}
					}
				}

				// Published whenever linked files are not loaded as plain evidence, even if no
				// duplicates were tagged or the tag name is null.
				executionContext.getExecutionBuiltInParameters().put(trackParameter(new StaticParameter("{vault_duplicate_families_tag_name}", duplicateFamilyTagName)));
			}

			stageId = 1.5;
			if(associateGoogleVaultMetadata) {
				stageName.set(iu.getString("AddEvidenceOperation.Progress.AssociatingMetadata"));
				// Fixed 30-second pause before searching the case. Every export folder is then
				// processed, including those without linked exports.
				Thread.sleep(30000);
				for (String exportFolder : googleVaultExportToLinkedExport.keySet()) {
					associateGoogleVaultExportsMetadata(exportFolder);
				}
			}
			stageId = 2;

			trackFinished();
		} catch (Exception e) {
			LOGGER.error("Error handing google vault exports", e);
			exception = new Exception(iu.getFormattedString("AddEvidenceOperation.Exception.CannotIngestGoogleVaultExport", ExceptionUtils.getExceptionPrintableMessage(e)));
			executionState = ExecutionState.ERROR;
		}
	}

	/**
	 * Creates a fresh processor, which also replaces the field and re-registers itemProcessed, and
	 * queues linked files as children of their messages. It returns true only if some message got
	 * content or a placeholder, and the caller runs the job only then.
	 */
	private boolean addLinkedFilesAsChildItems() throws IOException {
		if (!createProcessor()) {
			return false;
		}

		AtomicInteger parentsAddedLinkedFiles = new AtomicInteger();
		AtomicInteger parentsAddedPlaceholderFiles = new AtomicInteger();
		Set<Item> duplicateItemsToTag = ConcurrentHashMap.newKeySet();

		if(linkedExportIngestionMethod == VaultLinkedExportIngestionMethod.ADD_AS_CHILD_ITEM){
			addExecutionLog(iu.getFormattedString("AddEvidenceOperation.Log.LinkedFileAddAsFamilyItemLimit", linkedFileAddAsFamilyItemLimit));
			// 50 is only a warning threshold. Any limit is accepted.
			if(linkedFileAddAsFamilyItemLimit > 50){
				addWarning(iu.getString("AddEvidenceOperation.Warning.LargeLinkedFileAddAsFamilyItemLimit"));
			}
		}

		for (String vaultExportFolder : googleVaultExportToLinkedExport.keySet()) {
			String linkedExportFolder = googleVaultExportToLinkedExport.get(vaultExportFolder);
			if (linkedExportFolder == null) {
				continue;
			}

			Path exportPath = Paths.get(vaultExportFolder);
			Path linkedExportPath = Paths.get(linkedExportFolder);

			LOGGER.info("Adding child items from Google Vault linked Drive export " + linkedExportPath);
			addExecutionLog(iu.getFormattedString("AddEvidenceOperation.Log.ProcessingLinkedDriveFolder", linkedExportPath.getFileName()));

			// Maps each message ID to the linked files it references, taken from the drive-links
			// CSV. Exports without usable records are skipped with a warning.
			Map<String, Set<Path>> rfc822MessageIdToLinkedFilePaths = parseLinkedExportFilePaths(exportPath, linkedExportPath);
			if (rfc822MessageIdToLinkedFilePaths == null || rfc822MessageIdToLinkedFilePaths.isEmpty()) {
				addWarning(iu.getFormattedString("AddEvidenceOperation.Warning.LinkedDriveExportDoesNotContainFileRecords", linkedExportPath));
				continue;
			}

			addExecutionLog(iu.getNumeralString("AddEvidenceOperation.Log.DetectedLinkedDriveFileRecords", rfc822MessageIdToLinkedFilePaths.size()));

			if (stopRequested) {
				throw new WorkflowExecutionStopRequested();
			}

			// Only items inside this export's own containers are considered, found through the
			// container names recorded by createVaultExportEvidenceContainer.
			String exportItemsQuery = getExportItemsQuery(exportPath, false);
			if (exportItemsQuery == null) {
				addWarning(iu.getFormattedString("AddEvidenceOperation.Warning.CouldNotFindEvidenceContainersForExport", exportPath));
				continue;
			}
			Collection<Item> exportItems = executionContext.nuixCase.searchUnsorted(exportItemsQuery);
			LOGGER.info("Export items scope size: " + exportItems.size());

			DateTime now = DateTime.now();
			// Orders items by communication date, and items without a date use the current time as
			// their key.
			exportItems = executionContext.nuixUtilities.getItemUtility().sortItems(exportItems, item -> {
				Communication communication = item.getCommunication();
				if(communication != null && communication.getDateTime() != null) {
					return communication.getDateTime();
				}
				return now;
			});

			Map<String, String> messageIdToInReplyToId = new ConcurrentHashMap<>(); //Map of message ID to In-Reply-To message ID
			Map<String, Set<Path>> messageIdToLinkedFilePaths = new ConcurrentHashMap<>(rfc822MessageIdToLinkedFilePaths);
			Set<String> parentItemMd5s = ConcurrentHashMap.newKeySet(); //Keep track of parent item md5 for duplicate detection
			Map<String, Integer> linkedItemAttachedCount = new ConcurrentHashMap<>();

			FixedSizeChunkPartitioner<Item> partitioner = new FixedSizeChunkPartitioner<>(exportItems, ItemsUtils.getPartitionerChunkSize(1000, this));
			// First pass: records In-Reply-To only for messages that reference linked files. The
			// second pass needs this map complete, which is why the passes are separate.
			Parallel.forEachPartitioned(partitioner, itemIterator -> {
				while (itemIterator.hasNext()) {
					if (stopRequested) {
						throw new WorkflowExecutionStopRequested();
					}
					Item item = itemIterator.next();
					String rfc822Id = getItemRfc822Id(item);
					if (rfc822Id != null && messageIdToLinkedFilePaths.containsKey(rfc822Id)) {
						String inReplyTo = getItemInReplyTo(item);
						if (inReplyTo != null) {
							messageIdToInReplyToId.put(rfc822Id, inReplyTo);
						}
					}
				}
			}, AdaptiveThreadPoolExecutorFactory.newAdaptiveThreadPoolExecutor());

			Parallel.forEachPartitioned(new FixedSizeChunkPartitioner<>(exportItems, ItemsUtils.getPartitionerChunkSize(1000, this)), itemIterator -> {
				while (itemIterator.hasNext()) {
					if (stopRequested) {
						throw new WorkflowExecutionStopRequested();
					}

					Item item = itemIterator.next();

					String rfc822Id = getItemRfc822Id(item);
					if (rfc822Id != null && messageIdToLinkedFilePaths.containsKey(rfc822Id)) {
						Set<Path> linkedFilePaths = new HashSet<>(messageIdToLinkedFilePaths.get(rfc822Id));
						String inReplyTo = getItemInReplyTo(item);
						//Go back through parent message parent matches to skip any Drive files already linked to prior messages
						while(inReplyTo != null && !linkedFilePaths.isEmpty()){
							Set<Path> parentFilePaths = messageIdToLinkedFilePaths.getOrDefault(inReplyTo, null);
							if (parentFilePaths != null) {
								linkedFilePaths.removeAll(parentFilePaths);
							}
							inReplyTo = messageIdToInReplyToId.getOrDefault(inReplyTo, null);
						}

						if(linkedFilePaths.isEmpty()){
							LOGGER.info("Skipping item with rfc822Id: " + rfc822Id + ", all linked drive files already exists in email chain");
							continue;
						}

						//If "Duplicate Families" option is enabled check if item is part of a duplicate family
						boolean addAsPlaceholder = linkedExportIngestionMethod == VaultLinkedExportIngestionMethod.ADD_AS_EVIDENCE_WITH_PLACEHOLDERS;
						if(linkedExportIngestionMethod == VaultLinkedExportIngestionMethod.ADD_AS_CHILD_ITEM){
							String md5 = item.getDigests().getMd5();
							boolean duplicate = md5 != null && !parentItemMd5s.add(md5);
							//If the item is a duplicate check to see if we should add as a placeholder
							if (duplicate && useLinkedFilePlaceholderForDuplicateFamilies) {
								addAsPlaceholder = true;
								// Only the top-level item of a duplicate family is collected, or
								// the item itself when it is top-level. Whole families are tagged
								// after the job.
								if(tagDuplicateFamilies){
									Item topLevelItem = item.getTopLevelItem();
									if(topLevelItem != null){
										duplicateItemsToTag.add(topLevelItem);
									} else if(item.isTopLevel()){
										duplicateItemsToTag.add(item);
									}
								}
							}
						}

						Set<Path> childFilePaths = new HashSet<>();

						boolean addedContent = false;
						boolean addedPlaceholder = false;
						for (Path filePath : linkedFilePaths) {
							boolean addFileAsPlaceholder = addAsPlaceholder;
							// Counts attachments per file name, so different files sharing a name
							// share a count. With limit 2, the third message linking report.pdf
							// gets a placeholder, and a limit of 0 makes every file a placeholder.
							if(linkedExportIngestionMethod == VaultLinkedExportIngestionMethod.ADD_AS_CHILD_ITEM){
								Integer attachedCount = linkedItemAttachedCount.computeIfAbsent(filePath.getFileName().toString(), k -> 0);
								if (attachedCount >= linkedFileAddAsFamilyItemLimit){
									addFileAsPlaceholder = true;
								} else {
									linkedItemAttachedCount.put(filePath.getFileName().toString(), ++attachedCount);
								}
							}

							if (addFileAsPlaceholder){
								// Placeholder names are remembered so
								// assignGuidReferenceToPlaceholderItems can pair each placeholder
								// with its content item later.
								googleVaultLinkedFilesWithPlaceholders.add(filePath.getFileName().toString());
								Path placeholderPath = createOrGetPlaceholderPath(filePath);
								childFilePaths.add(placeholderPath);
								addedPlaceholder = true;
							} else {
								childFilePaths.add(filePath);
								addedContent = true;
							}
						}

						// Only queues the children on the processor; they are loaded when the job
						// starts.
						processor.addChildItems(item, childFilePaths);

						if(addedContent) {
							parentsAddedLinkedFiles.getAndIncrement();
						}

						if(addedPlaceholder) {
							parentsAddedPlaceholderFiles.getAndIncrement();
						}
					}
				}
			}, AdaptiveThreadPoolExecutorFactory.newAdaptiveThreadPoolExecutor());
		}

		// Tags the collected top-level items right away and sets the flag. tagDuplicateFamilies
		// later extends the tag to whole families within this run's batch loads.
		if(!duplicateItemsToTag.isEmpty()){
			executionContext.nuixCase.createTag(duplicateFamilyTagName);
			executionContext.nuixUtilities.getBulkAnnotater().addTag(duplicateFamilyTagName, duplicateItemsToTag);
			taggedDuplicateFamilies = true;
			LOGGER.info("Tagged " + duplicateItemsToTag.size() + " duplicate family top-level items");
		}

		if (parentsAddedLinkedFiles.get() > 0) {
			addExecutionLog(iu.getNumeralString("AddEvidenceOperation.Log.AddedLinkedFiles", parentsAddedLinkedFiles.get()));
		}

		if (parentsAddedPlaceholderFiles.get() > 0) {
			addExecutionLog(iu.getNumeralString("AddEvidenceOperation.Log.AddedPlaceholderFiles", parentsAddedPlaceholderFiles.get()));
		}

		return parentsAddedLinkedFiles.get() > 0 || parentsAddedPlaceholderFiles.get() > 0;
	}

	/**
	 * Gives each empty placeholder item a "Content Item GUID" custom metadata value pointing at
	 * the real file item with the same identifier. Placeholders are recognised by an MD5 equal to
	 * the MD5 of zero bytes, or by a missing MD5.
	 */
	private void assignGuidReferenceToPlaceholderItems() throws IOException, NoSuchAlgorithmException {
		LOGGER.info("Assigning linked file content item GUID to placeholder file items");

		//Used to filter out placeholder items
		byte[] emptyBytes = new byte[0];
		String emptyFileMd5 = SecurityUtils.computeMd5Hex(emptyBytes);

		for (String exportFolder : googleVaultExportToLinkedExport.keySet()) {
			String linkedExport = googleVaultExportToLinkedExport.get(exportFolder);
			if (linkedExport == null) {
				continue;
			}

			Path exportPath = Paths.get(exportFolder);

			Map<String, String> itemIdentifierToGuids = new ConcurrentHashMap<>();

			String exportAndLinkedItemsQuery = getExportItemsQuery(exportPath, true);

			if(exportAndLinkedItemsQuery == null){
				addWarning(iu.getFormattedString("AddEvidenceOperation.Warning.CouldNotFindEvidenceContainersForExport", exportPath));
				continue;
			}

			Collection<Item> exportAndLinkedExportItems = executionContext.nuixCase.searchUnsorted(exportAndLinkedItemsQuery);
			LOGGER.info("Export and linked export items scope size: " + exportAndLinkedExportItems.size());
			// Sorts content items (key 0) before placeholders and hashless items (key 1).
			exportAndLinkedExportItems = executionContext.nuixUtilities.getItemUtility().sortItems(exportAndLinkedExportItems, item -> {
				if(item.getDigests() != null) {
					String md5 = item.getDigests().getMd5();
					if(md5 != null && !md5.equalsIgnoreCase(emptyFileMd5)) {
						return 0;
					}
				}

				return 1;
			});

			FixedSizeChunkPartitioner<Item> partitioner = new FixedSizeChunkPartitioner<>(exportAndLinkedExportItems, ItemsUtils.getPartitionerChunkSize(1000, this));
			// First pass fills identifier-to-GUID from non-empty items. It must finish before the
			// second pass looks identifiers up, and if two content items share an identifier, the
			// last written wins.
			Parallel.forEachPartitioned(partitioner, itemIterator -> {
				while (itemIterator.hasNext()) {
					if (stopRequested) {
						throw new WorkflowExecutionStopRequested();
					}
					Item item = itemIterator.next();
					if (item.getName() != null && googleVaultLinkedFilesWithPlaceholders.contains(item.getName())) {
						String md5 = item.getDigests().getMd5();
						if (md5 != null && !md5.equalsIgnoreCase(emptyFileMd5)) { //Ignore placeholder items
							String contentItemIdentifier = getPlaceholderItemIdentifier(item);
							itemIdentifierToGuids.put(contentItemIdentifier, item.getGuid());
						}
					}
				}
			}, AdaptiveThreadPoolExecutorFactory.newAdaptiveThreadPoolExecutor());

			// Second pass writes the GUID onto each placeholder whose identifier was found.
			// Placeholders without a match are left unchanged.
			Parallel.forEachPartitioned(new FixedSizeChunkPartitioner<>(exportAndLinkedExportItems, ItemsUtils.getPartitionerChunkSize(1000, this)), itemIterator -> {
				while (itemIterator.hasNext()) {
					if (stopRequested) {
						throw new WorkflowExecutionStopRequested();
					}
					Item item = itemIterator.next();
					if (item.getName() != null && googleVaultLinkedFilesWithPlaceholders.contains(item.getName())) {
						String md5 = item.getDigests().getMd5();
						if (md5 == null || md5.equalsIgnoreCase(emptyFileMd5)) { //Process placeholder items
							String placeholderItemIdentifier = getPlaceholderItemIdentifier(item);
							String contentItemGuid = itemIdentifierToGuids.getOrDefault(placeholderItemIdentifier, null);

							if (contentItemGuid != null) {
								ItemCustomMetadataMap itemCustomMetadataMap = item.getCustomMetadata();
								itemCustomMetadataMap.put("Content Item GUID", contentItemGuid);
							}
						}
					}
				}
			}, AdaptiveThreadPoolExecutorFactory.newAdaptiveThreadPoolExecutor());
		}
	}

	/**
	 * Expands the tag from the top-level items to their whole families across all of this run's
	 * batch loads, for example batch-load-guid:(g1 OR g2) AND tag:"Dup". The tag name is embedded
	 * inside quotes as it stands.
	 */
	private void tagDuplicateFamilies() throws IOException {
		LOGGER.info("Tagging duplicate families");
		String duplicateFamiliesTagQuery = "batch-load-guid:(" + String.join(" OR ", batchLoadGuids) + ") AND tag:\"" + duplicateFamilyTagName + "\"";
		Set<Item> duplicateFamilyTopLevelItems = executionContext.nuixCase.searchUnsorted(duplicateFamiliesTagQuery);
		LOGGER.info("Duplicate family top-level items scope size: " + duplicateFamilyTopLevelItems.size());
		Set<Item> duplicateFamilyItems = executionContext.nuixUtilities.getItemUtility().findFamilies(duplicateFamilyTopLevelItems);
		executionContext.nuixUtilities.getBulkAnnotater().addTag(duplicateFamilyTagName, duplicateFamilyItems);
		addExecutionLog(iu.getFormattedString("AddEvidenceOperation.Log.DuplicateFamilyTagName", duplicateFamilyTagName));
		addExecutionLog(iu.getNumeralString("AddEvidenceOperation.Log.DuplicateFamilyTagCount", duplicateFamilyItems.size()));
	}

	/**
	 * Copies Vault metadata onto items of one export and its linked export. Linked-export entries
	 * replace export entries under the same key. Items match either by name or by message ID, and
	 * an item can receive both sets.
	 */
	private void associateGoogleVaultExportsMetadata(String exportFolder) throws IOException {
		Path exportPath = Paths.get(exportFolder);
		LOGGER.info("Adding associated metadata for Google Vault export: " + exportPath);
		addExecutionLog(iu.getFormattedString("AddEvidenceOperation.Log.AssociatingGoogleVaultExportMetadata", exportPath.getFileName()));

		Map<String, List<Tag>> vaultExportMetadataMap = getVaultExportMetadata(exportPath);

		String linkedExportFolder = googleVaultExportToLinkedExport.get(exportFolder);
		if(linkedExportFolder != null){
			Path linkedExportPath = Paths.get(linkedExportFolder);
			if(Files.isDirectory(linkedExportPath)) {
				vaultExportMetadataMap.putAll(getVaultExportMetadata(linkedExportPath));
			}
		}

		if(vaultExportMetadataMap.isEmpty()){
			addWarning(iu.getFormattedString("AddEvidenceOperation.Warning.VaultExportDoesNotContainMetadata", exportPath));
			return;
		} else {
			addExecutionLog(iu.getNumeralString("AddEvidenceOperation.Log.DetectedMetadataItems", vaultExportMetadataMap.size()));
		}

		String exportAndLinkedItemsQuery = getExportItemsQuery(exportPath, true);
		if (exportAndLinkedItemsQuery == null) {
			addWarning(iu.getFormattedString("AddEvidenceOperation.Warning.CouldNotFindEvidenceContainersForExport", exportPath));
			return;
		}

		Set<Item> exportAndLinkedExportItems = executionContext.nuixCase.searchUnsorted(exportAndLinkedItemsQuery);
		LOGGER.info("Export and linked export items scope size: " + exportAndLinkedExportItems.size());

		Map<String, List<Tag>> itemKeyToMetadata = new ConcurrentHashMap<>(vaultExportMetadataMap);
		Set<String> matchedItemKeys = ConcurrentHashMap.newKeySet();
		Set<String> remainingItemKeys = ConcurrentHashMap.newKeySet();
		remainingItemKeys.addAll(itemKeyToMetadata.keySet());

		FixedSizeChunkPartitioner<Item> partitioner = new FixedSizeChunkPartitioner<>(exportAndLinkedExportItems, ItemsUtils.getPartitionerChunkSize(1000, this));
		Parallel.forEachPartitioned(partitioner, itemIterator -> {
			while (itemIterator.hasNext()) {
				if (stopRequested) {
					throw new WorkflowExecutionStopRequested();
				}

				Item item = itemIterator.next();

				String itemName = item.getName();
				if (itemName != null && itemKeyToMetadata.containsKey(itemName)) {
					remainingItemKeys.remove(itemName);
					matchedItemKeys.add(itemName);
					assignCustomMetadata(item, itemKeyToMetadata.get(itemName));
				}

				String itemMessageId = getItemRfc822Id(item);
				if (itemMessageId != null && itemKeyToMetadata.containsKey(itemMessageId)) {
					remainingItemKeys.remove(itemMessageId);
					matchedItemKeys.add(itemMessageId);
					assignCustomMetadata(item, itemKeyToMetadata.get(itemMessageId));
				}
			}
		}, AdaptiveThreadPoolExecutorFactory.newAdaptiveThreadPoolExecutor());

		// Keys that matched no item are logged in full and counted in a warning.
		if(!remainingItemKeys.isEmpty()){
			LOGGER.warn("Failed to match item keys: " + String.join(", ", remainingItemKeys));
			addWarning(iu.getNumeralString("AddEvidenceOperation.Log.CouldNotMatchRecords", remainingItemKeys.size()));
		}

		addExecutionLog(iu.getNumeralString("AddEvidenceOperation.Log.AssignMetadata", matchedItemKeys.size()));
	}

	/**
	 * Unpacks each zip of the linked export into its own subfolder named after the zip, and copies
	 * other files so the metadata XML can be found in the extracted folder later. It then renames
	 * each extracted file to its original name and records doc ID to final path in
	 * googleVaultLinkedFileDocIdToRenamedFilePath.
	 */
	private void extractAndRenameLinkedExportFiles(Path extractedLinkedExportPath, Path linkedExportPath) throws IOException {
		Files.createDirectories(extractedLinkedExportPath);
		Set<Path> extractedZipPaths = new HashSet<>();
		try (DirectoryStream<Path> linkedExportDirStream = Files.newDirectoryStream(linkedExportPath)) {
			for (Path file : linkedExportDirStream) {
				if (file.getFileName().toString().endsWith(".zip")) {
					String zipDirName = FilenameUtils.getBaseName(file.getFileName().toString());
					Path extractedZipPath = extractedLinkedExportPath.resolve(zipDirName);
					ZipUtils.unzipFile(file, extractedZipPath);
					extractedZipPaths.add(extractedZipPath);
				} else {
					Path newFilePath = extractedLinkedExportPath.resolve(file.getFileName());
					Files.copy(file, newFilePath, StandardCopyOption.REPLACE_EXISTING);
				}
			}
		}

		// Registers an empty map so later lookups for this folder find a map rather than none.
		if(extractedZipPaths.isEmpty()){
			LOGGER.warn("Linked export does not contain any zip files");
			googleVaultLinkedFileDocIdToRenamedFilePath.put(extractedLinkedExportPath.toString(), new HashMap<>());
			return;
		}

		Map<String, LinkedFileStub> docIdToFile = parseLinkedExportMetadataXml(linkedExportPath);
		if(docIdToFile.isEmpty()){
			LOGGER.warn("Linked drive metadata.xml does not contain any drive file records");
		}

		Map<String, Path> docIdToRenamedFilePath = new HashMap<>();
		googleVaultLinkedFileDocIdToRenamedFilePath.put(extractedLinkedExportPath.toString(), docIdToRenamedFilePath);
		for(String docId : docIdToFile.keySet()){
			LinkedFileStub stub = docIdToFile.get(docId);
			Path filePath = null;

			// The first zip folder that holds the stub's file name wins.
			for(Path extractedZip : extractedZipPaths){
				Path extractedFilePath = extractedZip.resolve(stub.getFileName());
				if (Files.exists(extractedFilePath)) {
					filePath = extractedFilePath;
					break;
				}
			}

			if(filePath != null) {
				try {
					//Replace extracted file paths with their desired original names, creating folders if file name conflict occurs
					if (stub.getName() != null && !stub.getName().trim().isEmpty()) {
						String fileName = stub.getName().replaceAll("[<>:\"/\\\\|?*]", "-").trim(); //Replace invalid characters
						Path newFilePath = filePath.resolveSibling(fileName);
						if (Files.exists(newFilePath)) {
							newFilePath = newFilePath.resolveSibling(docId).resolve(newFilePath.getFileName());
							Files.createDirectories(newFilePath);
						}
						filePath = Files.move(filePath, newFilePath, StandardCopyOption.REPLACE_EXISTING);
					}
				} catch (Exception e){
					LOGGER.error("Error renaming linked file: " + stub.getFileName() + ", to original file name: " + stub.getName(), e);
				}

				docIdToRenamedFilePath.put(docId, filePath);
			}
		}
	}

	/**
	 * Links message IDs to existing linked file paths. It returns null when the metadata XML has
	 * no records or the export lacks a "-drive-links.csv". The renamed-path map must already be
	 * registered under linkedExportPath's string form.
	 */
	private Map<String, Set<Path>> parseLinkedExportFilePaths(Path exportPath, Path linkedExportPath) throws IOException {
		Map<String, LinkedFileStub> docIdToFile = parseLinkedExportMetadataXml(linkedExportPath);
		if(docIdToFile.isEmpty()){
			LOGGER.warn("Linked drive metadata.xml does not contain any drive file records");
			return null;
		}

		Path exportDriveLinksCsv = FileUtils.getPathWithSuffixInDir(exportPath, "-drive-links.csv");
		if(exportDriveLinksCsv == null){
			LOGGER.warn("Did not find drive-links.csv file for export: " + exportPath);
			return null;
		}

		Map<String, Path> docIdToRenamedFilePath = googleVaultLinkedFileDocIdToRenamedFilePath.get(linkedExportPath.toString());

		//Find linked file paths
		Map<String, Path> docIdToFilePath = new HashMap<>();
		for(String docId : docIdToFile.keySet()){
			Path filePath = docIdToRenamedFilePath.get(docId);
			if(filePath != null && Files.exists(filePath)) {
				docIdToFilePath.put(docId, filePath);
			}
		}

		Map<String, Set<Path>> messageIdToLinkedFilePaths = new HashMap<>();

		// The first CSV row is skipped as a header. Column 1 is read as the message ID, used as
		// is, and column 4 as the doc ID, trimmed. Rows whose doc ID has no existing file are
		// ignored, and several rows with the same message ID merge into one set.
		List<Object[]> csvLines = FileUtils.loadVariableColumnCsv(exportDriveLinksCsv.toFile());
		int rfc822Col = 1;
		int driveItemIdCol = 4;
		for(int i = 1; i < csvLines.size(); i++){
			Object[] line = csvLines.get(i);
			String rfc822Id = line[rfc822Col].toString();
			String docId = line[driveItemIdCol].toString().trim();

			if (docIdToFilePath.containsKey(docId)) {
				Path filePath = docIdToFilePath.get(docId);
				Set<Path> linkedDriveItemFilePaths = messageIdToLinkedFilePaths.computeIfAbsent(rfc822Id, k -> new HashSet<>());
				linkedDriveItemFilePaths.add(filePath);
			}
		}

		return messageIdToLinkedFilePaths;
	}

	/**
	 * Finds the file ending "-metadata.xml" in the folder. A missing file gives an empty map.
	 * Documents with a null doc ID or an invalid stub are skipped, and doc IDs are trimmed.
	 */
	private Map<String, LinkedFileStub> parseLinkedExportMetadataXml(Path linkedDriveExportPath) throws IOException {
		Map<String, LinkedFileStub> driveItemDocIdToFile = new HashMap<>();
		Path linkedDriveExportMetadataXml = FileUtils.getPathWithSuffixInDir(linkedDriveExportPath, "-metadata.xml");
		if(linkedDriveExportMetadataXml == null){
			LOGGER.warn("Did not find metadata.xml drive files record for: " + linkedDriveExportPath);

		} else {
			try (InputStream is = new BufferedInputStream(Files.newInputStream(linkedDriveExportMetadataXml, StandardOpenOption.READ))) {
				Root root = (Root) Serializer.instance().deserialize(is);
				Batch batch = root.getBatch();
				if (batch != null && batch.getDocuments() != null) {
					for (Document document : batch.getDocuments()) {
						String docId = document.getDocId();
						LinkedFileStub stub = new LinkedFileStub(document);
						if (docId != null && stub.isValid()) {
							driveItemDocIdToFile.put(docId.trim(), stub);
						}
					}
				}
			}
		}
		return driveItemDocIdToFile;
	}

	/**
	 * Combines CSV and XML metadata from one folder. XML entries replace CSV entries under the
	 * same key.
	 */
	private Map<String, List<Tag>> getVaultExportMetadata(Path exportPath) throws IOException{
		Map<String, List<Tag>> exportMetadata = new HashMap<>();

		Path exportMetadataCsvPath = FileUtils.getPathWithSuffixInDir(exportPath, "-metadata.csv");
		if(exportMetadataCsvPath != null){
			exportMetadata.putAll(parseVaultExportMetadataCsv(exportMetadataCsvPath));
		}

		Path exportMetadataXmlPath = FileUtils.getPathWithSuffixInDir(exportPath, "-metadata.xml");
		if(exportMetadataXmlPath != null){
			exportMetadata.putAll(parseVaultExportMetadataXml(exportPath, exportMetadataXmlPath));
		}

		return exportMetadata;
	}

	/**
	 * Column 0 is the message ID key, trimmed. Each other column becomes a tag named by its
	 * header, typed DateTime when the header starts with "Date" (for example "DateSent") and Text
	 * otherwise. A row longer than the header would fail on headerLine[j].
	 */
	private Map<String, List<Tag>> parseVaultExportMetadataCsv(Path exportMetadataCsvPath) throws IOException {
		Map<String, List<Tag>> itemRfc822IdToMetadataTags = new HashMap<>();

		List<Object[]> csvLines = FileUtils.loadVariableColumnCsv(exportMetadataCsvPath.toFile());
		if(!csvLines.isEmpty()){
			Object[] headerLine = csvLines.get(0);
			int rfc822Col = 0;
			for(int i = 1; i < csvLines.size(); i++){
				Object[] line = csvLines.get(i);
				String rfc822Id = line[rfc822Col].toString();
				List<Tag> metadataTags = new ArrayList<>();

				for(int j = 1; j < line.length; j++){
					Tag tag = new Tag();
					tag.setTagName(headerLine[j].toString());
					tag.setTagValue(line[j].toString());
					if(tag.getTagName().startsWith("Date")) {
						tag.setTagDataType("DateTime");
					} else {
						tag.setTagDataType("Text");
					}
					metadataTags.add(tag);
				}

				itemRfc822IdToMetadataTags.put(rfc822Id.trim(), metadataTags);
			}
		}

		return itemRfc822IdToMetadataTags;
	}

	/**
	 * Keys each document's tags by item name. A renamed linked file is keyed by its final name so
	 * it matches the loaded item; otherwise the key is the stub's file name. The renamed-path map
	 * is found only when exportPath is the extracted folder.
	 */
	private Map<String, List<Tag>> parseVaultExportMetadataXml(Path exportPath, Path exportMetadataXmlPath) throws IOException {
		Map<String, List<Tag>> itemNameToMetadataTags = new HashMap<>();
		Map<String, Path> docIdToRenamedFilePath = googleVaultLinkedFileDocIdToRenamedFilePath.get(exportPath.toString());
		try (InputStream is = new BufferedInputStream(Files.newInputStream(exportMetadataXmlPath, StandardOpenOption.READ))) {
			Root root = (Root) Serializer.instance().deserialize(is);
			Batch batch = root.getBatch();
			if (batch != null && batch.getDocuments() != null) {
				for (Document document : batch.getDocuments()) {
					Path filePath = null;
					if (docIdToRenamedFilePath != null) {
						filePath = docIdToRenamedFilePath.get(document.getDocId());
					}
					if (filePath != null) {
						itemNameToMetadataTags.put(filePath.getFileName().toString(), document.getTags());
					} else {
						LinkedFileStub stub = new LinkedFileStub(document);
						if (stub.isValid()) {
							itemNameToMetadataTags.put(stub.getFileName().trim(), document.getTags());
						}
					}
				}
			}
		}
		return itemNameToMetadataTags;
	}

	/**
	 * DateTime tags are parsed into date values, and a value that does not parse is stored as the
	 * original string.
	 */
	private void assignCustomMetadata(Item item, List<Tag> metadataTags){
		ItemCustomMetadataMap itemCustomMetadata = item.getCustomMetadata();
		for(Tag tag : metadataTags){
			Object value = tag.getTagValue();
			if(tag.getTagDataType().equals("DateTime")){
				try{
					value = DateTime.parse(tag.getTagValue());
				} catch (Exception e) {
					//Do nothing, keep value as string
				}
			}
			itemCustomMetadata.put(tag.getTagName(), value);
		}
	}

	/**
	 * Tries three message ID properties in turn, moving on when one is missing or blank. The last
	 * one is returned cleaned even if blank, and null means none of the three exists.
	 */
	private String getItemRfc822Id(Item item) {
		Map<String, Object> properties = item.getProperties();
		Object messageId = properties.get("Mapi-Smtp-Message-Id");
		if (messageId == null || messageId.toString().trim().isEmpty()) {
			messageId = properties.get("Message-ID");
		}
		if (messageId == null || messageId.toString().trim().isEmpty()) {
			messageId = properties.get("Transport Headers Message-ID");
		}
		if (messageId != null) {
			return cleanItemMessageId(messageId.toString());
		}

		return null;
	}

	private String getItemInReplyTo(Item item) {
		Object inReplyTo = item.getProperties().get("Transport Headers In-Reply-To");
		if (inReplyTo != null) {
			return cleanItemMessageId(inReplyTo.toString());
		}
		return null;
	}

	/**
	 * Strips angle brackets and unwraps a bracketed host, for example "<id@[host]>" becomes
	 * "id@host", so IDs from headers and CSV files compare equal.
	 */
	private String cleanItemMessageId(String messageId){
		String result = messageId;
		if(messageId != null){
			result = messageId.replace("<", "").replace(">", "").trim();
			if(result.contains("@[") && result.endsWith("]")){
				result = result.substring(0, result.length() - 1).replace("@[", "@");
			}
		}
		return result;
	}

	/**
	 * Joins the path name two from the end with the item name. For example [Root, Msg, report.pdf]
	 * gives "Msgreport.pdf", and a single-element path falls back to index 0.
	 */
	private String getPlaceholderItemIdentifier(Item item){
		List<String> pathNames = item.getPathNames();
		int grandParentPathNameIndex = pathNames.size() - 2;
		if(grandParentPathNameIndex < 0){
			grandParentPathNameIndex = 0;
		}
		return pathNames.get(grandParentPathNameIndex) + item.getName();
	}

	/**
	 * Builds a path-name query over the export's container names, optionally adding the linked
	 * export's containers, for example path-name:("Export A" OR "Export A Drive Link Export"). It
	 * returns null when no containers were recorded.
	 */
	private String getExportItemsQuery(Path exportPath, boolean includeLinkedExport){
		List<String> evidenceNames = new ArrayList<>();
		Set<String> exportEvidenceName = getExportEvidenceName(exportPath);
		if(exportEvidenceName != null) {
			evidenceNames.addAll(exportEvidenceName);
		}
		if(includeLinkedExport){
			String linkedExport = googleVaultExportToLinkedExport.get(exportPath.toString());
			if(linkedExport != null){
				Set<String> linkedExportEvidenceName = getExportEvidenceName(Paths.get(linkedExport));
				if(linkedExportEvidenceName != null) {
					evidenceNames.addAll(linkedExportEvidenceName);
				}
			}
		}

		if(!evidenceNames.isEmpty()) {
			return "path-name:(\"" + String.join("\" OR \"", evidenceNames) + "\")";
		}

		return null;
	}

	/**
	 * Looks up by folder name, not full path, matching the key written by
	 * createVaultExportEvidenceContainer.
	 */
	private Set<String> getExportEvidenceName(Path exportPath){
		if(exportPath != null) {
			return googleVaultExportToEvidenceContainerName.get(exportPath.getFileName().toString());
		}
		return null;
	}

	/**
	 * Synchronized because parallel partitions call it. One empty file per name is shared by every
	 * placeholder of that name. If creation fails, the real file path is returned so the content
	 * is attached instead.
	 */
	private synchronized Path createOrGetPlaceholderPath(Path filePath){
		try {
			Path placeholderParentPath = filePath.getParent().resolveSibling(PLACEHOLDERS_DIR_NAME);
			if (!Files.isDirectory(placeholderParentPath)) {
				Files.createDirectories(placeholderParentPath);
			}
			Path placeholderPath = placeholderParentPath.resolve(filePath.getFileName());
			if(!Files.exists(placeholderPath)) {
				Files.createFile(placeholderPath);
			}
			return placeholderPath;
		} catch (IOException e){
			LOGGER.error("Error creating placeholder file for: " + filePath + ", reverting to adding linked file as child", e);
			return filePath;
		}
	}

	/**
	 * Polls every 10 seconds and waits as long as the case's "temp" folder exists and is not
	 * empty.
	 */
	private void waitForWorkerTempFolderToClear() throws InterruptedException, IOException {
		Path workerTempFolderPath = executionContext.nuixCase.getLocation().toPath().resolve("temp");
		long secondsToSleep = 10;
		while (Files.exists(workerTempFolderPath) && !FileUtils.isDirectoryEmpty(workerTempFolderPath)){
			LOGGER.info("Waiting " + secondsToSleep + " s for worker temp folder to clear");
			Thread.sleep(secondsToSleep * 1000);
		}
	}

	@Override
	public synchronized void updateState() {
		if(ingestionStartedEpoch > 0 && loadProcessingJob != null && loadProcessingJob.getItemsProcessed() == 0 && !isPaused) {
			//Timeout if no progress was made after specified timeout
			long elapsedMillis = DateTime.now(DateTimeZone.UTC).getMillis() - ingestionStartedEpoch;

			if (!noProgressWarningRaised && elapsedMillis > NO_PROGRESS_WARNING_MINUTES * 60 * 1000) {
				noProgressWarningRaised = true;
				addTransientWarning(iu.getFormattedString("AddEvidenceOperation.Warning.NoProgress", iu.getNumeralString("AddEvidenceOperation.Error.NoProgressFirstMinutes", NO_PROGRESS_WARNING_MINUTES)), false);
			}

			if (!noProgressErrorRaised && processingInitTimeoutMinutes > 0 && elapsedMillis > processingInitTimeoutMinutes * 1000 * 60) {
				noProgressErrorRaised = true;
				exception = new WorkflowExecutionAbortRequested(iu.getFormattedString("AddEvidenceOperation.Error.NoProgress", iu.getNumeralString("AddEvidenceOperation.Error.NoProgressFirstMinutes", processingInitTimeoutMinutes)));
				executionState = ExecutionState.ERROR;
				loadProcessingJob.abort();
			}
		}

		// Withdraws the no-progress warning once items flow, and re-arms it for a later job.
		if(noProgressWarningRaised && loadProcessingJob != null && loadProcessingJob.getItemsProcessed() > 0) {
			noProgressWarningRaised = false;
			addTransientWarning(iu.getFormattedString("AddEvidenceOperation.Warning.NoProgress", iu.getNumeralString("AddEvidenceOperation.Error.NoProgressFirstMinutes", NO_PROGRESS_WARNING_MINUTES)), true);
		}

		if(loadProcessingJob != null){
			//Check if we have gone into a paused state
			if(!isPaused && loadProcessingJob.hasPaused()){
				isPaused = true;
				addTransientWarning(getOperationName() + " temporarily halted due to insufficient free disk space.", false);
			}
			if(isPaused && !loadProcessingJob.hasPaused()){
				resumedFromPauseAt = DateTime.now(DateTimeZone.UTC);
				ingestionStartedEpoch = resumedFromPauseAt.getMillis();
				isPaused = false;
				addTransientWarning(getOperationName() + " temporarily halted due to insufficient free disk space.", true);
			}

			//End operation when finished, or signal that we are stopped it was called for
			if(executionState == ExecutionState.RUNNING || executionState == ExecutionState.PAUSING){
				// Completion path: for Vault exports this runs only for the first job. It then
				// lets the start thread finish, interrupting it and waiting up to 60 s, and either
				// starts the Vault phase or tracks completion.
				if(loadProcessingJob.hasFinished()){
					//If there are more jobs waiting, then don't mark as complete
					if(sourceScope == SourceScope.GOOGLE_VAULT_EXPORT && googleVaultLinkedExportsIngestionThread != null){
						return; //stop further execution if more jobs remain
					}

					handleLoadProcessingJobFinish();

					if(startTriggerThread != null) {
						if (startTriggerThread.isAlive()) {
							LOGGER.info("Interrupting startTriggerThread");
							startTriggerThread.interrupt();
						}

						try {
							LOGGER.info("Waiting 60s for startTriggerThread to complete");
							startTriggerThread.join(60000);
						} catch (InterruptedException e) {
							LOGGER.warn("Could not wait for startTriggerThread to finish", e);
						}
					}

					if(sourceScope == SourceScope.GOOGLE_VAULT_EXPORT){
						googleVaultLinkedExportsIngestionThread = new Thread(this::runGoogleVaultLinkedExportIngestion);
						googleVaultLinkedExportsIngestionThread.setName("Automate - Operation " + getOperationName() + " - Vault Linked Exports Ingestion");
						googleVaultLinkedExportsIngestionThread.start();
					} else {
						trackFinished();
					}
				}
			} else if (executionState == ExecutionState.STOPPING){
				// A stopping run is marked stopped only after the job reports finished.
				if(loadProcessingJob.hasFinished()) {
					trackStopped();
				}
			}
		}
	}

	private void getNextEvidenceName() throws ParameterException {
		getNextEvidenceName(false);
	}

	/**
	 * Builds a name unused in the case. A blank name uses the default name, and a trailing number
	 * is kept as the counter. Examples: "Evidence 1" in use becomes "Evidence 2"; "Mail" in use
	 * becomes "Mail 2"; with forceIncrement, an unused "Box 3" still becomes "Box 4".
	 */
	private void getNextEvidenceName(boolean forceIncrement)  {
		boolean increment = forceIncrement;
		if(evidenceName.trim().length() == 0) {
			effectiveEvidenceName = iu.getString("AddEvidenceOperation.DefaultEvidenceName");
		} else {
			effectiveEvidenceName = evidenceName.trim();
		}

		String evidenceNamePrefix = effectiveEvidenceName;
		boolean evidenceNameUnique = !NuixUtils.caseContainsEvidenceContainer(executionContext.nuixCase, effectiveEvidenceName);
		int evidenceNameCounter = 1;
		String[] splits = effectiveEvidenceName.split(" ");
		if(splits.length > 1) {
			String lastSplit = splits[splits.length-1];
			try {
				String tempEvidenceNamePrefix = effectiveEvidenceName.substring(0, effectiveEvidenceName.length() - lastSplit.length() - 1);
				evidenceNameCounter = Integer.parseInt(lastSplit);
				evidenceNamePrefix = tempEvidenceNamePrefix;
			} catch (Exception ex) {}
		}
		while(!evidenceNameUnique || increment) {
			if(increment) {
				LOGGER.warn("Evidence container name '" + effectiveEvidenceName + "' is unavailable");
			} else {
				LOGGER.warn("Evidence container name '" + effectiveEvidenceName + "' is not unique");
			}
			increment = false;
			evidenceNameCounter += 1;
			effectiveEvidenceName = evidenceNamePrefix + " " + evidenceNameCounter;
			evidenceNameUnique = !NuixUtils.caseContainsEvidenceContainer(executionContext.nuixCase, effectiveEvidenceName);
		}
	}

	/**
	 * Creates and saves a container for one Vault export folder. An Extracted folder is named
	 * after its original linked folder when that folder exists. The effective name, which may
	 * carry a retry counter, is recorded under the folder name so later searches can find its
	 * items.
	 */
	private boolean createVaultExportEvidenceContainer(Path exportPath, Map<String, String> customMetadataMap) {
		String exportFileName = exportPath.getFileName().toString();
		String exportName = exportFileName;
		if(exportName.endsWith(EXTRACTED_SUFFIX)){
			String originalExportFileName = exportName.substring(0, exportName.length() - EXTRACTED_SUFFIX.length());
			Path originalExportPath = exportPath.resolveSibling(originalExportFileName);
			if(Files.isDirectory(originalExportPath)){
				exportName = originalExportFileName;
			}
		}

		effectiveEvidenceName = exportName;
		if (!createEvidenceContainer()) {
			return false;
		}
		addExecutionLog(iu.getFormattedString("AddEvidenceOperation.Log.SubFolderEvidenceName", exportFileName, effectiveEvidenceName));

		//Keep track of evidence name to associate metadata
		Set<String> exportEvidenceContainerNames = googleVaultExportToEvidenceContainerName.computeIfAbsent(exportFileName, k -> new HashSet<>());
		exportEvidenceContainerNames.add(effectiveEvidenceName);

		try {
			evidenceContainer.addFile(exportPath);
			evidenceContainer.setTimeZone(timeZoneId);
			evidenceContainer.setCustomMetadata(customMetadataMap);
		} catch (FileNotFoundException e) {
			LOGGER.error("Evidence file does not exist", e);
			exception = new Exception(iu.getString("AddEvidenceOperation.Exception.EvidenceDoesNotExist"), e);
			executionState = ExecutionState.ERROR;
			return false;
		}

		try {
			evidenceContainer.save();
		} catch (IOException e) {
			LOGGER.error("Cannot save evidence", e);
			exception = new Exception(iu.getString("AddEvidenceOperation.Exception.CannotSaveEvidence"), e);
			executionState = ExecutionState.ERROR;
			return false;
		}

		return true;
	}

	/**
	 * Tries up to MAX_RETRIES names. Any exception, including from encoding or locale setup,
	 * renames through getNextEvidenceName(true) and retries. Profile, encoding, zip encoding and
	 * locale are applied to each successful container.
	 */
	private boolean createEvidenceContainer() {
		boolean evidenceContainerCreated = false;
		Exception lastException = null;
		for (int i = 0; i < MAX_RETRIES; i++) {
			try {
				evidenceContainer = processor.newEvidenceContainer(effectiveEvidenceName);
				if (metadataImportProfile != null && metadataImportProfile.trim().length() > 0) {
					evidenceContainer.setMetadataImportProfileName(metadataImportProfile);
				}
				if(zipEncoding != null && !zipEncoding.equals(sourceEncoding)){
					if(executionContext.nuixVersion.compareTo(new Version("8.6.0")) < 0){
						evidenceContainer.setEncoding(sourceEncoding);
						addWarning(iu.getFormattedString("AddEvidenceOperation.Warning.CannotSetZipEncoding", zipEncoding, "8.6"));
					} else {
						evidenceContainer.setEncoding(sourceEncoding, zipEncoding);
					}
				} else {
					evidenceContainer.setEncoding(sourceEncoding);
				}
				if(dataLocale != null){
					evidenceContainer.setLocale(dataLocale.toLanguageTag());
				}
			} catch (Exception e) {
				LOGGER.warn("Cannot use evidence container name " + effectiveEvidenceName, e);
				evidenceName = effectiveEvidenceName;
				getNextEvidenceName(true);
				lastException = e;
				continue;
			}
			evidenceContainerCreated = true;
			break;
		}

		if (!evidenceContainerCreated) {
			LOGGER.error("Cannot save evidence", lastException);
			exception = new Exception(iu.getString("AddEvidenceOperation.Exception.CannotSaveEvidence"));
			executionState = ExecutionState.ERROR;
		}

		return evidenceContainerCreated;
	}

	/**
	 * Each call replaces the shared processor. It registers itemProcessed as the item callback and
	 * enables audited size calculation.
	 */
	private boolean createProcessor() {
		try {
			SimpleCase simpleCase = NuixUtils.getSimpleCase(executionContext.nuixCase);
			processor = simpleCase.createProcessor();
			processor.whenItemProcessed(this::itemProcessed);
			processor.getProcessingSettings().put("calculateAuditedSize", true);
		} catch (Exception e) {
			LOGGER.error("Cannot create processor", e);
			exception = new Exception(iu.getString("AddEvidenceOperation.Exception.CannotAccessProcessor"), e);
			executionState = ExecutionState.ERROR;
			return false;
		}
		return true;
	}

	/**
	 * Applies configuration, processing profile and worker settings, using the remote broker
	 * address when one is set. It then starts the job, starts the stall clock, adds remote workers
	 * and blocks until the job completes. A start failure tries to stop the job and sets ERROR,
	 * and a stop request before starting returns false.
	 */
	private boolean startAndWaitForProcessingJob(){
		try {
			setConfigurationProfileSettings();
			Map<String, Object> overWritingParallelProcessingSettings = new HashMap<>();
			if (executionContext.jobBrokerIp != null) {
				addExecutionLog(iu.getFormattedString("General.Log.JobRemoteBroker", executionContext.jobBrokerIp + ":" + executionContext.jobBrokerPort));
				overWritingParallelProcessingSettings.put("workerBrokerAddress", executionContext.jobBrokerIp + ":" + executionContext.jobBrokerPort);
			}
			setProcessingProfileSettings(overWritingParallelProcessingSettings);
			setWorkerParallelSettings(overWritingParallelProcessingSettings);
			applyProcessingProfile();

			if (stopRequested) {
				trackStopped();
				return false;
			}

			printMemoryUsed("Memory used before start");
			// Must run before loadProcessingJob is replaced, so the previous job's bytes are added
			// to the running total.
			resetProcessingJobData();
			loadProcessingJob = processor.processAsync();
			ingestionStartedEpoch = DateTime.now(DateTimeZone.UTC).getMillis();

			String processingJobGuid = loadProcessingJob.getJobGuid().replace("-", "");
			LOGGER.info("Job Guid: " + processingJobGuid);

			NuixWorkerUtils.addRemoteWorkers(executionContext, this, loadProcessingJob, addedWorkerCount);
		} catch (Exception e) {
			LOGGER.error("Cannot start processing", e);
			try {
				if (loadProcessingJob != null) {
					LOGGER.info("Attempting to stop job");
					loadProcessingJob.stop();
				}
			} catch (Exception ex) {
				LOGGER.warn("Cannot stop job", ex);
			}
			exception = new Exception(iu.getString("AddEvidenceOperation.Exception.CannotStartProcessing"), e);
			executionState = ExecutionState.ERROR;
			return false;
		}

		NuixUtils.waitForProcessingJobToComplete(loadProcessingJob);
		return true;
	}

	/**
	 * Logs the finished job's results and folds its GUID into the utilization query. For example,
	 * two jobs g1 and g2 give batch-load-guid:(g1 OR g2). The loaded count comes from the case's
	 * batch load whose ID equals the job GUID.
	 */
	private void handleLoadProcessingJobFinish(){
		printMemoryUsed("Memory used after finish");
		long loadedItems = 0;
		for(BatchLoadDetails batchLoadDetails : executionContext.nuixCase.getBatchLoads()){
			if(batchLoadDetails.getBatchId().equals(loadProcessingJob.getJobGuid())){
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
		// Reports the larger of the callback count and the job's own count.
		addExecutionLog(iu.getFormattedString("AddEvidenceOperation.Log.TraversedCount", iu.getNumeralString("General.Count.Items", Math.max(seenItems.get(), loadProcessingJob.getItemsProcessed()))));
		addExecutionLog(iu.getFormattedString("AddEvidenceOperation.Log.TraversedSize", FormattingUtils.sizeToDisplaySize(loadProcessingJob.getBytesProcessed())));
		if(loadedItems > 0) {
			addExecutionLog(iu.getFormattedString("AddEvidenceOperation.Log.LoadedCount", iu.getNumeralString("General.Count.Items", loadedItems)));
		}

		batchLoadGuids.add(loadProcessingJob.getJobGuid());
		utilizationScopeQuery = "batch-load-guid:(" + String.join(" OR ", batchLoadGuids) + ")";
		addExecutionLog(iu.getFormattedString("AddEvidenceOperation.Log.BatchLoadGuid", loadProcessingJob.getJobGuid()));
	}

	/**
	 * Adds the previous job's bytes to the total and resets the per-job item count. For example, a
	 * first job of 5 GB followed by 2 GB in the second reports 7 GB in itemProcessed.
	 */
	private void resetProcessingJobData(){
		if(loadProcessingJob != null){
			totalEvidenceBytesProcessed.addAndGet(loadProcessingJob.getBytesProcessed());
			seenItems.set(0);
		}
	}

	/**
	 * Per-item callback registered in createProcessor. The reported volume includes bytes from
	 * earlier jobs in this run, and failures while reading job bytes are ignored.
	 */
	public void itemProcessed(ProcessedItem processedItem){
		seenItems.incrementAndGet();

		//Include bytes processed by previous processor instances within this job
		if(loadProcessingJob != null){
			try {
				trackVolumeProcessed(totalEvidenceBytesProcessed.get() + loadProcessingJob.getBytesProcessed());
			} catch (Exception ex){}
		}
		addOperationRunningLog(iu.getFormattedString("OperationStats.Processed", String.join("/", processedItem.getPath())));
		trackItemProcessedIrregular(processedItem.getMimeType(), processedItem.isCorrupted(), processedItem.isEncrypted(), processedItem.isDeleted());
	}

	private void printMemoryUsed(String message){
		long memoryUsed = Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory();
		LOGGER.info(message + ": " + FormattingUtils.sizeToDisplaySize(memoryUsed));
	}

	@Override
	public void resumeTriggered() {
		try {
			loadProcessingJob.resume();
			ingestionStartedEpoch = DateTime.now(DateTimeZone.UTC).getMillis();
		} catch (Exception e) {
			LOGGER.error("resumeTriggered() triggered",  e);
		}
	}

	@Override
	public void pauseTriggered() {
		try {
			loadProcessingJob.pause();
		} catch (Exception e) {
			LOGGER.error("resumeTriggered() triggered",  e);
		}
	}
	
	@Override
	protected void stopTriggered() {
		LOGGER.info("Stop triggered");
		Thread thread = new Thread(() -> {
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
				} catch (InterruptedException e) {
				}
			}
		});
		thread.setName("Automate - Operation " + getOperationName());
		thread.start();
	}
	
	@Override
	public String getPrintablePercentageComplete() {
		if(loadingHashes) {
			if(loadedHashesCount > 0){
				return iu.getNumeralString("AddEvidenceOperation.Progress.LoadedHashes", loadedHashesCount);
			}
			return iu.getString("AddEvidenceOperation.Progress.LoadingHashes");
		} else if(deduplicationSerializing) {
			return iu.getString("AddEvidenceOperation.Progress.SavingHashes");
		} else if(loadProcessingJob != null) {
			List<Object> statusComponents = new ArrayList<>();

			double percentageComplete = getNormalizedPercentageComplete();
			if(percentageComplete > 0) {
				statusComponents.add(FormattingUtils.getLocalizedPercentage(percentageComplete));
			}

			if(stageName.get() != null && !stageName.get().trim().isEmpty()) {
				statusComponents.add(stageName);
			}

			try {
				statusComponents.add(iu.getNumeralString("General.Count.Items", Math.max(seenItems.get(), loadProcessingJob.getItemsProcessed())));
			} catch (Exception e) {
			}

			try {
				if(loadProcessingJob.getBytesProcessed() > 0) {
					statusComponents.add(FormattingUtils.sizeToDisplaySize(loadProcessingJob.getBytesProcessed()));
				}
			} catch (Exception e) {
			}

			return iu.getFormattedString("General.Status.Components" + statusComponents.size(), statusComponents.toArray());
		}
		return "";
	}

	@Override
	protected double getPercentageComplete(){
		double result = 0;
		// Progress is computed only when both byte counts are positive, which avoids dividing by
		// a zero total.
		if(loadProcessingJob != null && loadProcessingJob.getBytesProcessed() > 0 && loadProcessingJob.getJobSizeTotalBytes() > 0) {
			double calculatedPercentageComplete = ((double) loadProcessingJob.getBytesProcessed() / loadProcessingJob.getJobSizeTotalBytes());
			//If calculated percentage complete is 1 and job has not finished then cap calculated percentage complete at 0.9999
			double maxValidPercentageComplete = 0.9999;
			if(loadProcessingJob.hasFinished()) {
				maxValidPercentageComplete = 1;
			}

			result = Math.min(calculatedPercentageComplete, maxValidPercentageComplete);
		}

		//Translate via stage index
		if(stageCount > 0){
			result = (stageId / stageCount) + (result * (1 / stageCount));
		}
		return result;
	}

	@Override
	public void setDatasetsMetadata(Map<String, DatasetMetadata> datasetsMetadata) {
		this.dataSetsMetadata = datasetsMetadata;
	}

	@Override
	public String getUtilizationScopeQuery() {
		return utilizationScopeQuery;
	}

	@Override
	public String getProcessingJobGuid() {
		if(this.loadProcessingJob != null) {
			return this.loadProcessingJob.getJobGuid();
		}
		return null;
	}

	@Override
	public Integer getWorkerMemory() {
		if (executionContext.workflowBrokerWorkersCount <= 0) {
			return null;
		} else if (workerMemory != null) {
			return workerMemory;
		}

		try {
			DummyParallelProcessingConfigurable configurable = new DummyParallelProcessingConfigurable();
			NuixWorkerUtils.setWorkerSettings(executionContext, this, configurable, false);
			workerMemory = Integer.parseInt(String.valueOf(configurable.getParallelProcessingSettings().get("workerMemory")));
		} catch (Exception e) {
			//Ignore if worker memory is not set in execution parameters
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
}
