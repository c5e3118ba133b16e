/*
 * Replaces items in an open Nuix case with files from a source folder by building a Nuix Processor
 * and running it as an asynchronous load job on a background thread. startTriggered resolves
 * parameters and worker overrides, then starts a thread that configures the processor, matches
 * files to items and launches the job. Each call to updateState checks that job for pause changes
 * and completion, then optionally tags the loaded items and marks the operation finished. Stop,
 * pause and resume all act on the same job field, and progress comes from stageId, stageCount,
 * processedItems and stageTotalItems, which the worker thread writes and the progress getters
 * read.
 */
package com.ralravia.automate.workflow.core.execution.operations;

import com.ralravia.automate.utils.exceptions.ParameterException;
import com.ralravia.automate.utils.general.AdaptiveThreadPoolExecutorFactory;
import com.ralravia.automate.utils.general.ExceptionUtils;
import com.ralravia.automate.utils.general.FormattingUtils;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.nuix.Version;
import com.ralravia.automate.utils.workflow.ExecutionState;
import com.ralravia.automate.workflow.core.execution.options.configuration.KeystoreFile;
import com.ralravia.automate.workflow.core.utils.general.ConfigurationParser;
import com.ralravia.automate.workflow.core.utils.nuix.ItemsUtils;
import com.ralravia.automate.workflow.core.utils.nuix.NuixUtils;
import com.ralravia.automate.workflow.core.utils.nuix.NuixWorkerUtils;
import com.ralravia.filetype.MimeType;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Stream;

import nuix.BatchLoadDetails;
import nuix.Item;
import nuix.LicenceException;
import nuix.LoadProcessingJob;
import nuix.ProcessedItem;
import nuix.Processor;
import nuix.SimpleCase;

import org.apache.commons.io.FilenameUtils;
import org.openimaj.util.parallel.Parallel;
import org.openimaj.util.parallel.partition.FixedSizeChunkPartitioner;
import org.openimaj.util.parallel.partition.Partitioner;

public class ReplaceItemsOperationImplementation extends ReplaceItemsOperation implements WorkerBasedOperation {
	/**
	 * The logger is taken for the parent class ReplaceItemsOperation, so log lines carry that
	 * class name rather than this one.
	 */
	private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(ReplaceItemsOperation.class);
	//Visible
	private transient String stageName; 
	/**
	 * Kept atomic because it is incremented both from concurrent matching partitions and from the
	 * processor's item callback; each counted stage assigns a fresh instance, so counts never
	 * carry over from one stage to the next.
	 */
	private transient AtomicLong processedItems;
	/**
	 * Denominator for the current stage's progress: the number of case items while matching, then
	 * the number of matched files while loading.
	 */
	private transient long stageTotalItems;
	/**
	 * Zero-based index of the running stage; progress is (stageId + fraction of stage done) /
	 * stageCount.
	 */
	private transient int stageId;
	/**
	 * Starts at 2 and becomes 3 when tagging is enabled, so each stage's share of the progress bar
	 * shrinks accordingly.
	 */
	private transient int stageCount;
	
	//NOT Visible
	private transient LoadProcessingJob loadProcessingJob;
    private transient int workersPendingCount;
    /**
     * Last paused state seen by updateState, so the disk-space warning is posted only when the
     * job's state changes, not on every call.
     */
    private transient boolean isPaused;	
    /**
     * Created empty when tagging is enabled, then replaced in updateState with the items of the
     * last batch load (plus their parents in keep-original mode).
     */
    private transient Set<Item> itemsToTag;  
    /**
     * Counter passed with the job to NuixWorkerUtils.addRemoteWorkers.
     */
    private transient AtomicInteger addedWorkerCount = new AtomicInteger(0);
	
	/**
	 * Treats an item's direct parent as its encrypted source; the tagging code in updateState also
	 * allows getParent to return null.
	 */
	Item getItemEncryptedSource(Item item) {
		return item.getParent();
	}
	
	/**
	 * Resolves parameters and worker overrides on the calling thread, then returns at once after
	 * starting the worker thread; the final state is set later by that thread or by updateState.
	 */
	@Override
	public void startTriggered() throws Exception {
		// Handle any parameters or tokens
		sourceFolder = executionContext.evalParameters(sourceFolder, this);
		executionContext.closeAllTabs();
		
	    // Alias for this, passed to evalParameters from inside the thread lambda.
	    final ReplaceItemsOperationImplementation currentOperation = this;
	    
		// Lists the active match criteria: MD5 alone gives "MD5" and "", both give "MD5" and
		// ";GUID", and GUID alone gives "" and ";GUID".
		addExecutionLog(iu.getFormattedString("ReplaceItemsOperation.Log.ReplaceItemsBy",matchItemsByMD5?"MD5":"",matchItemsByGUID?";GUID":""));
		if(keepOriginal){
			addExecutionLog(iu.getString("ReplaceItemsOperation.Log.KeepOriginalItems"));
		} else {
			addExecutionLog(iu.getString("ReplaceItemsOperation.Log.ReplaceOriginalItems"));
		}
		
	    // Check if custom worker count/memory parameters set 
	    // in order to override configuration settings
		try {
			// When the parameter does not resolve to an integer, parseInt throws and the empty
			// catch leaves both the configured count and the workflowParallelSettings flag
			// unchanged; the flag is set only after a successful parse.
			executionContext.workflowLocalWorkersCount = Integer.parseInt(executionContext.evalParameters("{local_worker_count}",this));
			executionContext.workflowParallelSettings = true;
			addExecutionLog(iu.getFormattedString("General.Log.SettingLocalWorkerCountFromParameter","{local_worker_count}",executionContext.workflowLocalWorkersCount));
		}catch (Exception e) {}
		
		try {
			// Same pattern as the local count: only a value that parses as an integer overrides
			// the broker worker count and turns on workflowParallelSettings.
			executionContext.workflowBrokerWorkersCount = Integer.parseInt(executionContext.evalParameters("{broker_worker_count}",this));
			executionContext.workflowParallelSettings = true;
			addExecutionLog(iu.getFormattedString("General.Log.SettingBrokerWorkerCountFromParameter","{broker_worker_count}",executionContext.workflowBrokerWorkersCount));
		}catch (Exception e) {}
		
		try {
			// Same pattern for local worker memory in MB; for example, a parameter value of 4096
			// sets workflowLocalWorkersMemoryMb to 4096.
			executionContext.workflowLocalWorkersMemoryMb = Integer.parseInt(executionContext.evalParameters("{local_worker_memory}",this));
			executionContext.workflowParallelSettings = true;
			addExecutionLog(iu.getFormattedString("General.Log.SettingLocalWorkerMemoryFromParameter","{local_worker_memory}",executionContext.workflowLocalWorkersMemoryMb));
		}catch (Exception e) {}

		// Broker is not taken from parameters
		executionContext.jobBrokerIp = null;
		
		// Inspect local workers temp folder setting for possible parameter usage
		executionContext.workflowLocalWorkersTempFolder = executionContext.evalParameters(executionContext.workflowLocalWorkersTempFolder,this);

		
		// Start on a separate thread, we will set the state once it completes
		startTriggerThread = new Thread(()->{
		
			// Any Throwable raised in the stages below reaches the final catch, which stores it in
			// exception and sets the ERROR state.
			try {
			//Stages
            this.stageCount = 2;
            // Without tagging there are two stages, scanning/matching and loading; with tagging
            // stageCount becomes 3, so loading runs from 1/3 to 2/3 of the bar.
            this.stageId = 0;
            if(tagMatchedItems){
            	this.stageCount++;
            	// Initialised here so the set exists from the start of the run; updateState later
            	// replaces it.
            	itemsToTag = new HashSet<Item>();
            }
            	
            // 1stStage (only if keep original) - Scanning files in source folder for import
            this.stageName = iu.getString("ReplaceItemsOperation.Stage.ScanningFilesForImport");
            // Matching counts case items against this counter; the loading stage replaces it with
            // a new one.
            this.processedItems = new AtomicLong(0L);
            addExecutionLog(iu.getFormattedString("ReplaceItemsOperation.Log.SourceFolder", sourceFolder));
            
            // 2ndStage - Loading items
            Processor processor;
            // If the processor cannot be created, the thread records the error and returns before
            // any job exists, so loadProcessingJob stays null.
            try {
            	// Create Processor object for operations on the current case
            	SimpleCase simpleCase = NuixUtils.getSimpleCase(executionContext.nuixCase);
            	processor = simpleCase.createProcessor();
            } catch (Exception e1) {
            	LOGGER.error("Cannot create processor",e1);
            	exception = new Exception(iu.getString("ReplaceItemsOperation.Exception.CannotAccessNuixProcessor"),e1);
            	executionState = ExecutionState.ERROR;
                return;
            }
            // Stays empty unless the configuration profile is enabled; it supplies the
            // disabledMimeTypes entry and is logged key by key further down.
            Map<String, Object> processingSettings = new HashMap<>();
			ConfigurationParser configurationParser = new ConfigurationParser();
            // Read processing settings from configuration profile when specified
			if(executionContext.evalParameters("{wfn_use_configuration_profile}",currentOperation).equalsIgnoreCase("true")){
            	processingSettings = configurationParser.getProperties(executionContext.nuixVersion);
            	processor.setParallelProcessingSettings(configurationParser.getParallelProcessingSettings());
            }
            
            //Handling worker-side-script file parameter
	    	String workerSideScriptParameterName = "{wfn_worker_side_script_file}";
	    	// A result equal to the token name counts as unset and leaves workerItemCallback as it
	    	// is; an empty result removes the callback; any other result is read as a script file
	    	// path, and the file's lines are joined with CRLF.
	    	String workerSideScript = executionContext.evalParameters(workerSideScriptParameterName,currentOperation);
	    	if (!workerSideScriptParameterName.equals(workerSideScript)) {
		    	if(workerSideScript.length()>0) {
	        			addExecutionLog(iu.getFormattedString("ReplaceItemsOperation.Log.WorkerSideScriptFile", workerSideScript));
	        			// If the file cannot be read, readAllLines throws an IOException that
	        			// reaches the outer catch and puts the operation in ERROR.
	        			processor.getProcessingSettings().put("workerItemCallback", 
        					String.join("\r\n", Files.readAllLines(Paths.get(workerSideScript)))
	        				);
	        	}else {
	        			processor.getProcessingSettings().remove("workerItemCallback");
	            }
	    	}

            // Keep collecting information about loaded items (includes files, embedded items, etc.)
            processingSettings.put("reportProcessingStatus", "physical_files");
            processingSettings.put("calculateAuditedSize", true);
            
            // ### Configure each mime type

            // Do not alter mime type processing settings based on configuration profile
            // if it is not enabled
            if(executionContext.evalParameters("{wfn_use_configuration_profile}",currentOperation).equalsIgnoreCase("true")) {
            	// Configure each disabled mime-type
            	Map<String, Map<String, Object>> mimeTypeSettings = configurationParser.getMimeTypeSettings();
            	try{
            		// The setting may hold a String[] or a single String, which is wrapped in a
            		// one-element array; any other type throws here and becomes a warning, not a
            		// failure.
            		if(processingSettings.keySet().contains("disabledMimeTypes")){
            			LOGGER.info("Setting disabled mime-types");
            			Object disabledMimeTypesSetting =  processingSettings.get("disabledMimeTypes");
            			String[] disabledMimeTypes;
            			if(disabledMimeTypesSetting instanceof String[]){
            				disabledMimeTypes = (String[]) disabledMimeTypesSetting;
            			}else{
            				disabledMimeTypes = new String[1];
            				disabledMimeTypes[0] = (String) disabledMimeTypesSetting;
            			}

            			for(String disabledMimeType : disabledMimeTypes){
            				// A "kind:" entry expands to every mime type of that kind; for
            				// example, "kind:abc" gives the kind ID "abc", and each mime type
            				// whose kind ID equals "abc" is disabled.
            				if(disabledMimeType.startsWith("kind:")){
            					String disabledKindId = disabledMimeType.replace("kind:", "");

            					// Disabling by kind needs Nuix 7.2.0 or later; older versions only
            					// get a warning and the entry is skipped.
            					if(executionContext.nuixVersion.compareTo(new Version("7.2.0")) < 0){
            						addWarning(iu.getFormattedString("ReplaceItemsOperation.Warning.CannotDisableKind", disabledKindId));
            					}else{
            						LOGGER.info("Parsing disabled kind ID " + disabledKindId);
            						for(MimeType mimeType : NuixUtils.getAllMimeTypes()){
            							if (mimeType.getKind().getId().equals(disabledKindId)){
                							if(LOGGER.isDebugEnabled()) LOGGER.debug("Handling child mime-type " + mimeType.toString());
                							// Remove followed by put replaces any profile settings
                							// for this type with a map holding only enabled=false,
                							// dropping the other keys.
                							mimeTypeSettings.remove(mimeType.toString());
            								Map<String, Object> disabledSetting = new HashMap<String, Object>();
            								disabledSetting.put("enabled", false);
            								mimeTypeSettings.put(mimeType.toString(), disabledSetting);
            							}
            						}
            					}
            				}else{
            					LOGGER.info("Parsing disabled mime-type " + disabledMimeType);
            					// Plain entries name a single mime type and are replaced the same
            					// way, with only enabled=false.
            					mimeTypeSettings.remove(disabledMimeType);
            					Map<String,Object> disabledSetting = new HashMap<String,Object>();
            					disabledSetting.put("enabled", false);
            					mimeTypeSettings.put(disabledMimeType, disabledSetting);
            				}
            			}
            		}
            	} catch(Exception e){
            		addWarning(iu.getFormattedString("ReplaceItemsOperation.Warning.ErrorHandlingDisabledMimeTypes", e.getLocalizedMessage()));
            		LOGGER.error("Error handling disabled mime-types",e);
            	}
            	// Each mime type is applied on its own, so a failure on one is logged as a warning
            	// and the loop moves on to the rest.
            	for(String mimeType : mimeTypeSettings.keySet()){
                    try {
                    	//Output existing settings for the current mime-type
                    	Map<?,?> currentProcessorSetting = processor.getMimeTypeProcessingSettings(mimeType);
                        if(LOGGER.isDebugEnabled()) LOGGER.debug("Current mime-type " + mimeType + " properties");
                    	if (currentProcessorSetting != null) {
                        	for (Object key : currentProcessorSetting.keySet()) {
                        		Object v = currentProcessorSetting.get(key);
                        		if(LOGGER.isDebugEnabled()) LOGGER.debug(" "+key + " "+key.getClass().toString() + " = " + v + " " + v.getClass().toString());
                        	}
                        }
                    	//Set mime-type databased on parsed configuration settings
                    	if(LOGGER.isDebugEnabled()) LOGGER.debug("Setting mime-type " + mimeType + " properties  to "+mimeTypeSettings.get(mimeType).toString()); 
                    	processor.setMimeTypeProcessingSettings(mimeType, mimeTypeSettings.get(mimeType));
                        currentProcessorSetting = processor.getMimeTypeProcessingSettings(mimeType);
                        //Output current settings for the current mime-type for debugging
                        if(LOGGER.isDebugEnabled()) LOGGER.debug("Updated mime-type " + mimeType +" properties");
                    	if (currentProcessorSetting != null) {
                        	for (Object key : currentProcessorSetting.keySet()) {
                        		Object v = currentProcessorSetting.get(key);
                        		if(LOGGER.isDebugEnabled()) LOGGER.debug(" "+key + " "+key.getClass().toString() + " = " + v + " " + v.getClass().toString());
                        	}
                        }
                    	if(LOGGER.isDebugEnabled()) LOGGER.debug(" ");
                    } catch (Exception e1) {
                       	LOGGER.warn("Cannot set mime-type " + mimeType + " properties.",e1);
                    }
                }
            }
            
            LOGGER.info("Applying processing settings");
            // This loop only logs each entry with its value and runtime type, showing "n/a" as the
            // type for null values.
            for(String key : processingSettings.keySet()) {
            	Object settingValue = processingSettings.get(key);
            	String settingType;
            	if(settingValue != null) {
            		settingType = settingValue.getClass().toString();
            	} else {
            		settingType = "n/a";
            	}
            	LOGGER.info("# Setting: "+ key + "\tValue: " + settingValue + "\tType: " + settingType);
            }
            
            String processingProfileParameterName="{wfn_processing_profile_name}";
            // The default profile name comes from {wfn_processing_profile_name}; it may be
            // replaced below by the explicit parameter.
            String processingProfileName = executionContext.evalParameters(processingProfileParameterName,currentOperation);
            
	    	// Replace profile name with the one explicitly asked for with {processing_profile_name}, when set
            try {
            	// evalParametersIfSet throws ParameterException when the parameter is not set, so
            	// the earlier name is kept and the log line is skipped.
            	processingProfileName = executionContext.evalParametersIfSet("{processing_profile_name}",this);
            	addExecutionLog(iu.getFormattedString("AddEvidence.Log.SettingProcessingProfile","{processing_profile_name}",processingProfileName));
            } catch(ParameterException e) {
            	// Parameter is not set, keep the profile name evaluated above
            } 
            
            //Handling processing profile parameter 
            if (!processingProfileParameterName.equals(processingProfileName)) {
            	try {
					processor.setProcessingProfile(processingProfileName);
		            addExecutionLog(iu.getFormattedString("ReplaceItemsOperation.Log.ProcessingProfile",processingProfileName));
				} catch (Exception e1) {
					LOGGER.error("Cannot set profile",e1);
					// Wrapped as IllegalStateException so the outer catch records the cause and
					// puts the operation in ERROR.
					throw new IllegalStateException(iu.getFormattedString("AddEvidenceOperation.Error.CannotUseProfile", processingProfileName, ExceptionUtils.getExceptionPrintableMessage(e1)));
				}
            	
            	//Remove additional digests from the profile's processing settings
                processor.getProcessingSettings().remove("additionalDigests");
            	
            	//Set image classification width and height to 299
            	//Notice that we update regardless of Nuix version
            	processor.getProcessingSettings().put("imageClassificationImageWidth",299);
            	processor.getProcessingSettings().put("imageClassificationImageHeight",299);
            	
            	//Ensure we replace the imageClassificationLabels from the processing profiles with an empty string
            	//Notice that we update regardless of Nuix version
            	processor.getProcessingSettings().put("imageClassificationLabels","");
            }
            
            NuixWorkerUtils.setWorkerSettings(executionContext, this, processor, true);
            
            long memoryUsed = Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory();
            LOGGER.info("Memory used before start: "+FormattingUtils.sizeToDisplaySize(memoryUsed));
            // Each item the job loads calls itemProcessed, which advances processedItems for the
            // loading stage.
            processor.whenItemProcessed(this::itemProcessed);

            // Checked before keystores are added and files are scanned, so a stop requested during
            // setup ends the thread before any job is created.
            if(stopRequested) { trackStopped(); return; }
            
            // Register keystore(s)
			if(executionContext.keystoreList != null) {
				// Each keystore gets its own parameter map; password and target are added only
				// when non-empty, and key passwords only when the list has entries.
				for(KeystoreFile kf : executionContext.keystoreList) {
					File keyFile = new File(kf.getKeystoreFilePath());
					Map<String,Object> keyParameters = new HashMap<String,Object>();

					if(kf.getKeystoreFilePassword() != null && !kf.getKeystoreFilePassword().equals("")) {
						keyParameters.put("filePassword", kf.getKeystoreFilePassword());
					}

					if(kf.getKeyPasswords().size() > 0) {
						keyParameters.put("keyPasswords", kf.getKeyPasswords());
					}
					
					if(kf.getTarget() != null && !kf.getTarget().equals("")) {
						keyParameters.put("target", kf.getTarget());
					}

					processor.addKeyStore(keyFile, keyParameters);
				}
			}
			
			// Add password(s) for consideration
			if(executionContext.passwords != null && executionContext.passwords.size() >0 ) {
				// Password lists need Nuix 7.2.0 or later; on older versions the passwords are
				// skipped with a warning.
				Version requiredNuixVersion = new Version("7.2.0");
				int requiredVersionSatisfied = executionContext.nuixVersion.compareTo(requiredNuixVersion);
				if(requiredVersionSatisfied < 0) {
					addWarning(iu.getString("ReplaceItemsOperation.Warning.CannotUsePasswordSettings"));
				} else {
					// The processor takes each password as a char array, so every string is
					// converted before the list is registered.
					List<char[]> passwordList = new ArrayList<char[]>();
					for(String password : executionContext.passwords) {
						passwordList.add(password.toCharArray());
					}
					LOGGER.info("Added "+passwordList.size()+" passwords");
					processor.addPasswordList("AutomateWorkflowPasswords", passwordList);
					Map<String,Object> passwordDiscoverySettings = new HashMap<String,Object>();
					// Word-list discovery points at the list registered just above; its name is
					// given under both the "word-list" and "wordList" keys.
					passwordDiscoverySettings.put("mode", "word-list");
					passwordDiscoverySettings.put("word-list", "AutomateWorkflowPasswords");
					passwordDiscoverySettings.put("wordList", "AutomateWorkflowPasswords");
					
					processor.setPasswordDiscoverySettings(passwordDiscoverySettings);
				}
			}

			// In keep-original mode this is filled from the matches; otherwise it is replaced by
			// the processor's own result.
			List<File> matchedFiles = new ArrayList<File>();
			// Keys are lower-cased base names, so "AB12.pdf" and "ab12.txt" both map to "ab12";
			// when two files share a key, the one walked last wins.
			Map<String,File> fileKeysToFiles = new HashMap<String,File>();
			
			if (keepOriginal) {
				
				// 1st Stage Start-------------------------------------
				// For "Keep Original" mode, items will need to have source file paths for selection based on matching criteria.
				// So we need to pre-scan the files to get the available source data.
				File sourceFolderFile = new File(sourceFolder);
				// A missing source folder throws an IOException, which the outer catch turns into
				// the ERROR state.
				if(sourceFolderFile.exists() == false){
					throw new IOException(iu.getFormattedString("ReplaceItemsOperation.Error.CannotAccessFolder",sourceFolder));
				}
				this.stageName = iu.getString("ReplaceItemsOperation.Stage.ScanningFiles");
		        // Files.walk descends into subfolders, and only regular files are kept;
		        // try-with-resources closes the walk stream.
		        try(Stream<Path> stream = Files.walk(Paths.get(sourceFolderFile.getPath()))) {
		        	stream.filter(path->Files.isRegularFile(path)).forEach(f->{
		        		String fileKey = FilenameUtils.getBaseName(f.toFile().getName()).toLowerCase();
		        		fileKeysToFiles.put(fileKey, f.toFile());
		        	});
		        }
				// 1st Stage End-------------------------------------
	        
	        // 2nd Stage Start-------------------------------------
				// For our second stage, we will now go through each item in the case and check if it matches source data,
				// if it does we will use more granular 'addChildItems' to associate that specific source data.
				this.stageName = iu.getString("ReplaceItemsOperation.Stage.MatchingFilesToItems");
				Set<Item> caseItems = executionContext.nuixCase.searchUnsorted("");
				
				// Every case item is examined, so this count is the matching stage's denominator.
				this.stageTotalItems = caseItems.size();
				
				//Match associate case items with files we found in first stage
				Map<Item,File> matches = new ConcurrentHashMap<Item,File>();
				// Partitions run concurrently on an adaptive thread pool, which is why matches
				// uses a ConcurrentHashMap and progress uses an atomic counter.
				Partitioner<Item> partitioner = new FixedSizeChunkPartitioner<Item>(caseItems, ItemsUtils.getPartitionerChunkSize(1000,this));
				
				Parallel.forEachPartitioned(partitioner, (partition)->{
					@SuppressWarnings({ "unchecked", "rawtypes" })
					Iterator<Item> iterator = ((Iterator)partition);
					while(iterator.hasNext()) {
						Item item = iterator.next();
						// The return only leaves this partition's lambda; other partitions see the
						// flag on their next item, and the check after the parallel loop ends the
						// thread.
						if(stopRequested){trackStopped(); return;}
						boolean itemMatched = false;
						// GUID is tried first; MD5 is consulted only when GUID matching is off or
						// found no file, so each item maps to at most one file.
						if(matchItemsByGUID){
							try{
								String guid = item.getGuid();
								// The GUID is looked up as-is against the lower-cased base names,
								// and exceptions are logged per item so one failure does not stop
								// the partition.
								File matchingFile = fileKeysToFiles.get(guid);
								if(matchingFile != null){
									matches.put(item, matchingFile);
									itemMatched = true;
								}
							} catch(Exception e){
								LOGGER.error("Cannot process item "+item.getGuid(),e);
							}
						}
						if(itemMatched == false && matchItemsByMD5){
							String md5 = item.getDigests().getMd5();
							// Items without an MD5 digest cannot match by hash and are only
							// counted.
							if(md5 != null){
								File matchingFile = fileKeysToFiles.get(md5);
								if(matchingFile != null){
									matches.put(item, matchingFile);
									itemMatched = true;
								}
							}
						}
            			// Incremented for every inspected item, matched or not, so matching
            			// progress reaches stageTotalItems.
            			this.processedItems.incrementAndGet();
					}
				}, AdaptiveThreadPoolExecutorFactory.newAdaptiveThreadPoolExecutor());
				if(stopRequested){trackStopped(); return;}
				
				//Replace each item that we found file-level matches for
				for(Item item : matches.keySet()){
					File matchedFile = matches.get(item);
					processor.addChildItems(item, Collections.singletonList(matchedFile));
					matchedFiles.add(matchedFile);
				}
	        	// 2nd Stage End-------------------------------------
	        	
			} else {
				// When using a non keep-original approach we can simply do a direct replace and let the processor work out the matches itself
				matchedFiles = processor.replaceItemsFromSourceData(sourceFolder);
			}
			// Loading progress is measured against the matched file count; for example, 40 matches
			// with 10 items processed gives a stage fraction of 0.25.
			stageTotalItems = matchedFiles.size();
			
			addExecutionLog(iu.getNumeralString("ReplaceItemsOperation.Log.MatchedCount", stageTotalItems));
			
			// If there are no items to process, then we are finished
			if (stageTotalItems == 0){				
				// With nothing matched, no job is started and the operation finishes here;
				// loadProcessingJob stays null, so updateState does nothing afterwards.
				addWarning(iu.getString("ReplaceItemsOperation.Warning.NoItemsMatched"));
				trackFinished();
			} else {
				// The matches are already associated with the processor
				// It's time to start actual processing
		        this.stageId++;   	  
		        // Advancing stageId before this point moves progress into the loading stage; with
		        // two stages the bar starts at 0.5.
		        this.stageName = iu.getString("ReplaceItemsOperation.Stage.LoadingReplacementItems");
		        // A new counter, so items counted during matching do not add to loading progress.
		        processedItems = new AtomicLong(0);

				// processAsync returns right away with the job; remote workers can only be added
				// once that job exists.
				loadProcessingJob = processor.processAsync();
				NuixWorkerUtils.addRemoteWorkers(executionContext, this, loadProcessingJob, addedWorkerCount);

				// Wait for the load processing job to finish
				NuixUtils.waitForProcessingJobToComplete(loadProcessingJob);

				// After waiting, only a stop is handled here; normal completion and tagging are
				// left to updateState.
				if(executionState == ExecutionState.STOPPING) {
					trackStopped();
				}
			}
            } catch (Throwable e1) {
            	// Catching Throwable keeps any error from ending the thread silently; it is stored
            	// for the framework to report.
            	LOGGER.error("Operation unchecked exception",e1);
            	exception = e1;
            	executionState = ExecutionState.ERROR;
            	return;
            }
            
            
		});
		
		// The named thread makes the operation easy to identify in thread dumps and logs.
		startTriggerThread.setName("Automate - Operation "+getOperationName());
        startTriggerThread.start();
	}
	@Override
	public void resumeTriggered() {
		try {
			// Before the job starts the field is null, so the exception from that call is only
			// logged and no resume takes place.
			loadProcessingJob.resume();
		} catch (Exception e) {
			LOGGER.error("resumeTriggered() triggered",e);
		}
	}

	@Override
	public void pauseTriggered() {
		try {
			// As with resume, a call made before the job exists is only logged.
			loadProcessingJob.pause();
		} catch (Exception e) {
			LOGGER.error("pauseTriggered() triggered",e);
		}
	}

	@Override
	protected void stopTriggered() {
		LOGGER.info("Stop triggered");
		
        // Stop runs on its own thread, sending stop to the job once per second for as long as the
        // state stays STOPPING.
        Thread stoppingThread = new Thread(()->{
        	while(executionState == ExecutionState.STOPPING) {
	        	try {
	        		// A null job means loading has not started, so the loop only waits until
	        		// another path changes the state.
	        		if(loadProcessingJob != null) {
	        			LOGGER.info("Sending stop command");
	        			loadProcessingJob.stop();	
	        		}
	        	} catch(LicenceException e) {
					// A licence failure during stop moves the state to ERROR, which also ends the
					// loop.
					exception = e;
					executionState = ExecutionState.ERROR;
				} catch (Exception e) {
					LOGGER.warn("Cannot stop job",e);
				}
	        	try {
	        		Thread.sleep(1000);
	        	} catch (InterruptedException e) {}
        	}
        });
        stoppingThread.start();
	}	

	/**
	 * Synchronized so overlapping calls cannot both detect completion and tag and finish twice.
	 */
	@Override
	public synchronized void updateState() {
		if (loadProcessingJob != null) {
			// Check if the paused state is different from current isPaused state, which would indicate this is something new we need to handle
			if(!isPaused && loadProcessingJob.hasPaused()){
				isPaused = true;
				addTransientWarning(this.getOperationName() + " temporarily halted due to insufficient free disk space.", false);
			}
	
			if(isPaused && !loadProcessingJob.hasPaused()){
				isPaused = false;
				addTransientWarning(this.getOperationName() + " temporarily halted due to insufficient free disk space.", true);
			}

			// Completion is handled only while RUNNING or PAUSING; in STOPPING a finished job
			// leads to trackStopped instead.
			if (executionState == ExecutionState.RUNNING || executionState == ExecutionState.PAUSING) {
				// Finish handling once the load job has completed, including optional tagging
				if (loadProcessingJob.hasFinished()) {
					try{
						long memoryUsed = Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory();
						LOGGER.info("Memory used after finish: "+FormattingUtils.sizeToDisplaySize(memoryUsed));
						
						//insert preload to make sure that if we get an error, the case will be reopened and then try to getBatchLoads();
						try {
							// This first call is a probe: if it fails, the case is reopened so the
							// batch-load read below runs against a fresh case.
							executionContext.nuixCase.getBatchLoads();
						}catch (Exception e) {
							LOGGER.error("Cannot get batchloads",e);
							NuixUtils.reopenCase(executionContext);
						}
						
						BatchLoadDetails lastBatchLoad = null;
						// Picks the batch load with the latest load time, with the first entry
						// seeding the comparison.
						for (BatchLoadDetails batchLoadDetails : executionContext.nuixCase.getBatchLoads()) {
							if(lastBatchLoad == null || batchLoadDetails.getLoaded().isAfter(lastBatchLoad.getLoaded())) {
								lastBatchLoad = batchLoadDetails;
							}
						}
						
						if (this.tagMatchedItems) {
				        	// Get items of the last batch load
							String batchQuery = executionContext.evalParameters("batch-load-guid:{last_batch_load_guid}", this);
							
							Set<Item> batchItems = executionContext.nuixCase.searchUnsorted(batchQuery);
							itemsToTag = new HashSet<Item>(batchItems);

							// When keeping the originals, also tag the parents of the loaded items
				            if(keepOriginal) {
					            Set<Item> parentItemsToTag = new HashSet<Item>();
					            for (Item item : itemsToTag) {
									Item parent = item.getParent();
									if(parent != null && !itemsToTag.contains(parent)) {
										parentItemsToTag.add(parent);	
									}
								}
					            itemsToTag.addAll(parentItemsToTag);
				            }
							
				            long itemsToTagCount = itemsToTag.size();
				        	// With nothing to tag, a log line is written and trackFinished is
				        	// called.
				        	if (itemsToTagCount == 0) {
				        		addExecutionLog(iu.getString("ReplaceItemsOperation.Log.NoItemsToTag"));
				        		trackFinished();
				        	};
				        	
							this.stageName = iu.getString("ReplaceItemsOperation.Stage.TaggingMatchedItems");
							String evaluatedTagName = executionContext.evalParameters(tagName,this);
			
							LOGGER.info("Tagging "+itemsToTag.size()+" items with "+evaluatedTagName);
	
							// The tag is created first and then applied to all collected items in
							// one bulk annotator call.
							executionContext.nuixCase.createTag(evaluatedTagName);
							executionContext.nuixUtilities.getBulkAnnotater().addTag(evaluatedTagName, itemsToTag);

				            addExecutionLog(iu.getNumeralString("ReplaceItemsOperation.Log.TagCount", itemsToTagCount));
				            addExecutionLog(iu.getFormattedString("ReplaceItemsOperation.Log.TagName", evaluatedTagName));			        
						}
			            
						// A garbage collection is requested so that the memory figure logged after
						// clean-up reflects freed objects.
						System.gc();
						memoryUsed = Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory();
						LOGGER.info("Memory used after clean-up: "+FormattingUtils.sizeToDisplaySize(memoryUsed));
						
						// Attempt to ensure actual start-trigger has completed
						if(startTriggerThread != null && startTriggerThread.isAlive()){
							LOGGER.info("Interrupting startTriggerThread");
							startTriggerThread.interrupt();
						}
						
						if(startTriggerThread != null){
							try{
								LOGGER.info("Waiting 60s for startTriggerThread to complete");
								startTriggerThread.join(60000);
							}
							catch(InterruptedException e){
								LOGGER.warn("Could not wait for startTriggerThread to finish",e);
							}
						}
						
						trackFinished();
						
					} catch(Exception e){
						// Any failure while finishing or tagging is stored and puts the operation
						// in ERROR instead of FINISHED.
						exception = e;
						executionState = ExecutionState.ERROR;
						return;
					}
				}
			} else if (executionState == ExecutionState.STOPPING) {
				// A stop becomes final only once the job reports it has finished.
				if(loadProcessingJob.hasFinished()) {
					trackStopped();
				}
			}
		}
	}

	@Override
	protected double getPercentageComplete() {
		double stageProgress = 0;
		// Example: stageCount 2, stageId 1, and 30 of 40 items processed gives (0.75 + 1) / 2 =
		// 0.875.
		if(processedItems != null) stageProgress = ((double)processedItems.get())/stageTotalItems;
		double percentageComplete = (stageProgress + stageId) / stageCount;
		// Capped at 0.9999 until FINISHED and raised to at least 0.0001 once started, so a running
		// operation never shows 0% or 100%.
		if(executionState != ExecutionState.FINISHED) percentageComplete = Math.min(percentageComplete, .9999);
		if(executionState != ExecutionState.NOT_STARTED) percentageComplete = Math.max(percentageComplete, .0001);
		return percentageComplete;
	}

	@Override
	public String getPrintablePercentageComplete() {	
    	String result = "";
    	double percentageComplete = getNormalizedPercentageComplete();
    	// A NaN percentage drops the number, leaving only the stage name and item count.
    	if (Double.isNaN(percentageComplete) == false) {
	        result = String.format("%.2f%%", percentageComplete*100);
    	}

        if(stageName != null && stageName.length() > 0){
        	if(result.length() > 0) result += " / ";
        	result += stageName;
        }
        
        // The item count appears only once at least one item has been counted in the current
        // stage.
        if(processedItems != null && processedItems.get() > 0){
        	if(result.length() > 0) result += " / ";
            result += iu.getNumeralString("ReplaceItemsOperation.Progress.ItemsProcessed", processedItems.get());
        }
        
		return result;
	}
	
	/**
	 * Called from the processor for each loaded item, possibly from several threads, which is why
	 * the counter is atomic.
	 */
	public void itemProcessed(ProcessedItem processedItem) {
		processedItems.incrementAndGet();
		// The item's path elements are joined with "/" for the running log.
		addOperationRunningLog(iu.getFormattedString("OperationStats.Processed", String.join("/", processedItem.getPath())));
		trackItemProcessedIrregular(processedItem.getMimeType(),processedItem.isCorrupted(),processedItem.isEncrypted(),processedItem.isDeleted());
    }
	
	@Override
	public String getProcessingJobGuid() {
		// Null until the load job has been started by processAsync.
		if(loadProcessingJob != null) return loadProcessingJob.getJobGuid();
		return null;
	}
}
