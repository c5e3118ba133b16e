/*
 * Scans a case, or each child of a compound case, on a background thread and fills
 * utilizationRecords with per-metric item counts and sizes, plus jobs, sessions and operations
 * rebuilt from the case history. startTriggered first looks for a saved VersionedCaseStatistics
 * JSON under the case's Stores/Statistics folder. To be reused, that file must have equal scan
 * options and the same major.minor product version, and it must be newer than the previous opening
 * of the case; when reused, only its scan time is refreshed. Otherwise each enabled stage runs in
 * turn and counts items with case searches in parallel chunks. The history stage then runs
 * processCase, parseHistory, loadHistoryEvents and handleCompletedSession, which share
 * caseUtilizationModel, caseLastModifiedMillis, client and resourcePool. The stage fields feed
 * getPercentageComplete while the thread runs, and a full scan ends by writing a new timestamped
 * JSON file.
 */
package com.ralravia.automate.workflow.core.execution.operations;

import com.google.gson.Gson;
import com.ralravia.automate.utils.exceptions.ParameterException;
import com.ralravia.automate.utils.general.AdaptiveThreadPoolExecutorFactory;
import com.ralravia.automate.utils.general.ExceptionUtils;
import com.ralravia.automate.utils.general.FormattingUtils;
import com.ralravia.automate.utils.general.SerializationUtils;
import com.ralravia.automate.utils.general.UidUtils;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.nuix.Version;
import com.ralravia.automate.utils.utilization.Client;
import com.ralravia.automate.utils.utilization.Engine;
import com.ralravia.automate.utils.utilization.Job;
import com.ralravia.automate.utils.utilization.Matter;
import com.ralravia.automate.utils.utilization.MimeTypeVolume;
import com.ralravia.automate.utils.utilization.NuixCase;
import com.ralravia.automate.utils.utilization.NuixCaseStat;
import com.ralravia.automate.utils.utilization.ResourcePool;
import com.ralravia.automate.utils.utilization.Server;
import com.ralravia.automate.utils.utilization.Session;
import com.ralravia.automate.utils.utilization.User;
import com.ralravia.automate.utils.utilization.VersionedUtilizationRecords;
import com.ralravia.automate.utils.workflow.ExecutionState;
import com.ralravia.automate.workflow.core.execution.exceptions.WorkflowExecutionStopRequested;
import com.ralravia.automate.workflow.core.licence.NuixLicenceFactory;
import com.ralravia.automate.workflow.core.utils.general.OsUtils;
import com.ralravia.automate.workflow.core.utils.nuix.NuixCaseUtils;
import com.ralravia.automate.workflow.core.utils.nuix.NuixUtils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Stream;

import nuix.Case;
import nuix.CaseNotesStore;
import nuix.CaseStatistics;
import nuix.CompoundCase;
import nuix.DateRange;
import nuix.HistoryEvent;
import nuix.Item;
import nuix.ItemSet;
import nuix.ProductionSet;
import nuix.Utilities;

import org.apache.commons.io.FileUtils;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.openimaj.util.parallel.Parallel;
import org.openimaj.util.parallel.partition.FixedSizeChunkPartitioner;
import org.openimaj.util.parallel.partition.GrowingChunkPartitioner;
import org.openimaj.util.parallel.partition.Partitioner;

public class ScanCaseStatisticsOperationImplementation extends ScanCaseStatisticsOperation {
	private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(ScanCaseStatisticsOperation.class);
	
	/**
	 * Label shown after the percentage by getPrintablePercentageComplete; each stage, the history
	 * listing and setScanEventType overwrite it as work moves on.
	 */
	private transient String stageName;
	/**
	 * Entries finished in the current stage; an AtomicLong because the parallel partition workers
	 * increment it at the same time, and reset to zero when each stage begins.
	 */
	private transient AtomicLong processedItems;
	/**
	 * Denominator for progress within a stage: each stage starts it at 1 and adds the entry count
	 * of every case it reaches, so over a compound case it keeps growing as children are scanned.
	 */
	private transient long stageTotalItems;
	/**
	 * Number of stages already completed; getPercentageComplete adds it to the fraction of the
	 * current stage.
	 */
	private transient int stageId;
	/**
	 * Count of enabled scan flags, set in the worker thread before any stage starts so it matches
	 * the number of stageId increments.
	 */
	private transient int stageCount;
    /**
     * Latest end time in milliseconds of the modifying history events seen so far;
     * loadHistoryEvents raises it, and processCase resets it per case and merges it back.
     */
    private transient long caseLastModifiedMillis;
	/**
	 * NuixCase record of the case whose history is being parsed; handleCompletedSession stamps its
	 * id on each operation, so processCase must set it before parseHistory runs.
	 */
	private transient NuixCase caseUtilizationModel;
	/**
	 * Synchronized list because the parallel workers of every stage add to it concurrently; it is
	 * attached to utilizationRecords before the worker thread starts.
	 */
	private transient List<NuixCaseStat> nuixCaseStats;
    /**
     * Created in the history stage and read by handleCompletedSession for each job's pool id, so
     * sessions can only be handled after it is set.
     */
    private transient ResourcePool resourcePool;
    /**
     * Set in the history stage before processCase runs, because processCase reads its id for every
     * Matter it creates.
     */
    private transient Client client;
    /**
     * Optional parameter value passed to NuixUtils.getDigestSize; it stays null when the parameter
     * is not set.
     */
    private transient String customDigestSizeMetadataFieldName;
    
    /**
     * Builds the set that identifies how a saved result was produced;
     * readExistingUtilizationRecords requires it to equal the stored set, so toggling any flag or
     * changing maxScanDuration makes older files unusable.
     */
    private Set<String> getScanOptions() {
    	Set<String> options = new HashSet<>();
    	
    	if (scanEvidenceContainers) {
    	    options.add("scanEvidenceContainers");
    	}
    	
    	if (scanCustodians) {
    	    options.add("scanCustodians");
    	}
    	
    	if (scanLanguages) {
    	    options.add("scanLanguages");
    	}
    	
    	if (scanTags) {
    	    options.add("scanTags");
    	}
    	
    	if (scanDateRanges) {
    	    options.add("scanDateRanges");
    	}
    	
    	if (scanItemSets) {
    	    options.add("scanItemSets");
    	}
    	
    	if (scanProductionSets) {
    	    options.add("scanProductionSets");
    	}
    	
    	if (scanExclusions) {
    	    options.add("scanExclusions");
    	}
    	
    	if (scanHistory) {
    	    options.add("scanHistory");
    	}

    	// The duration is part of the key because it bounds how much history loadHistoryEvents
    	// reads; e.g. a value of 600 adds the entry maxScanDuration=600.
    	options.add("maxScanDuration="+maxScanDuration);
    	
		return options;
	}
    
    /**
     * Returns the newest reusable saved result, or null if the Statistics folder is missing or no
     * file qualifies, and stores that file's path in mostRecentUtilizationPath so the caller can
     * rewrite it in place.
     */
    private VersionedUtilizationRecords readExistingUtilizationRecords(AtomicReference<Path> mostRecentUtilizationPath) throws ParameterException, IOException {
		String statsFolder = executionContext.evalParameters("{case_folder}/Stores/Statistics", this);
		Path statsPath = Paths.get(statsFolder);
		if(!Files.exists(statsPath)) {
			return null;
		}
		
		Set<String> scanOptions = getScanOptions();
		
		// Single-element array so the forEach lambda can replace the best record found so far.
		VersionedUtilizationRecords[] mostRecentValidVersion = {null};
		// A depth of 1 limits the search to regular files directly inside the Statistics folder.
		try(Stream<Path> paths = Files.find(statsPath, 1, (path, attributes) -> attributes.isRegularFile())) {
			paths.forEach(path -> {
				try {
					String fileName = path.getFileName().toString();
					// Only files following the name pattern written at the end of startTriggered
					// are read; other files are ignored without logging.
					if(fileName.startsWith("VersionedCaseStatistics_") && fileName.endsWith(".json")) {
						LOGGER.info("Testing " + path);
						List<String> fileLines = Files.readAllLines(path);
						// Lines are joined without separators before parsing, since JSON does not
						// depend on line breaks.
						String fileContents = String.join("", fileLines);
						VersionedUtilizationRecords versionedUtilizationRecords = SerializationUtils.fromJson(fileContents, VersionedUtilizationRecords.class);
						// A record saved with warnings came from a scan that hit problems, and it
						// is never reused.
						if(versionedUtilizationRecords.getWarnings() != null && versionedUtilizationRecords.getWarnings().size() > 0) {
							LOGGER.info("Skipping previous utilization " + path + " because it has warnings");
							return;
						}
						Set<String> previousScanOptions = versionedUtilizationRecords.getScanOptions();
						// This loop and the next one together require the stored and current
						// option sets to be equal: each rejects options that appear on only one
						// side.
						for(String scanOption : scanOptions) {
							if(!previousScanOptions.contains(scanOption)) {
								LOGGER.info("Skipping previous utilization " + path + " because it did not use the scan option: " + scanOption);
								return;
							}
						}
						for(String previousScanOption : previousScanOptions) {
							if(!scanOptions.contains(previousScanOption)) {
								LOGGER.info("Skipping previous utilization " + path + " because it used an old scan option: " + previousScanOption);
								return;
							}
						}

						Version currentVersion = new Version(executionContext.licenceSession.getProductVersion());
						Version previousVersion = new Version(versionedUtilizationRecords.getProducerVersion());
						// Only major and minor are compared, so a record from x.y.1 is accepted by
						// x.y.5 but rejected by x.(y+1).0.
						if(currentVersion.getMajor() != previousVersion.getMajor() || currentVersion.getMinor() != previousVersion.getMinor()) {
							LOGGER.info("Skipping previous utilization " + path + " because it used produced with an old version: " + versionedUtilizationRecords.getProducerVersion() + ", instead of " + executionContext.licenceSession.getProductVersion());
							return;
						}
						// The first qualifying file wins until a later one has a strictly greater
						// scan time, so on ties the file the directory listing returned first is
						// kept.
						if(mostRecentValidVersion[0] == null) {
							LOGGER.info("Detected recent utilization from " + new DateTime(versionedUtilizationRecords.getScanTime()));
							mostRecentValidVersion[0]=versionedUtilizationRecords;
							mostRecentUtilizationPath.set(path);
						} else if(mostRecentValidVersion[0].getScanTime() < versionedUtilizationRecords.getScanTime()) {
							LOGGER.info("Detected more recent utilization from " + new DateTime(versionedUtilizationRecords.getScanTime()));
							mostRecentValidVersion[0]=versionedUtilizationRecords;
							mostRecentUtilizationPath.set(path);
						} else {
							LOGGER.info("Skipping older utilization from " + new DateTime(versionedUtilizationRecords.getScanTime()));
						}
					}
				} catch (Exception e) {
					// Any failure on one file, such as a parse error, only skips that file; the
					// other files are still examined.
					LOGGER.warn("Cannot parse previous utilization" + path + ", "+ExceptionUtils.getExceptionPrintableMessage(e));
				}
			});
		} 
		
		if(mostRecentValidVersion[0] != null) {
			LOGGER.info("Most recent utilization " + new DateTime(mostRecentValidVersion[0].getScanTime()));
		}

    	return mostRecentValidVersion[0];
	}
    
    /**
     * Returns the modifying-event time collected by loadHistoryEvents instead of querying history
     * again, so it only has meaning after a case's events are loaded.
     */
    private long getLatestModifyingEvent() {
    	return caseLastModifiedMillis;
    }
    
    /**
     * Newest openSession start time after passing over the most recent one, which startTriggered
     * logs as the opening other than this time.
     */
    private long getLatestOpenCaseEvent() {
    	return getLatestEventOfType(new String[] {"openSession"},1);
    }
    
    /**
     * Queries history newest first for each type, skips skipEvents events and keeps the largest
     * start time across types; 0 means no event was found.
     */
    private long getLatestEventOfType(String[] types, int skipEvents) {
    	List<String> eventTypes = Arrays.asList(types);
    	long latestEventMillis = 0;
    	for(String eventType : eventTypes) {
    		Map<String,Object> historyOptions = new HashMap<String,Object>();
    		historyOptions.put("order","start_date_descending");
    		historyOptions.put("type",eventType);
    		try {
    			Iterable<HistoryEvent> history = executionContext.nuixCase.getHistory(historyOptions);
    			Iterator<HistoryEvent> iterator = history.iterator();
    			// On an empty history next throws, and the catch below turns that into a warning,
    			// so the type contributes nothing.
    			HistoryEvent firstEvent = iterator.next();
    			// With skipEvents 1 and openings at 10:00 and 09:00, the 10:00 event is passed
    			// over and 09:00 is returned.
    			for(int i = 0; i < skipEvents; i++) {
    				LOGGER.info("Skipping event "+i);
    				if(firstEvent != null) {
    					firstEvent = iterator.next();
    				}
    			}
    			if(firstEvent != null) {
    				long eventTime = firstEvent.getStartDate().getMillis();
    				LOGGER.info("Discovered event " + eventType + " at " + new DateTime(eventTime));
    				latestEventMillis = Math.max(latestEventMillis,eventTime);
    			}
    		} catch(Exception exc) {
    			LOGGER.warn("Cannot get first event of type " + eventType + ", "+ ExceptionUtils.getExceptionPrintableMessage(exc));
    		}
    	}
    	return latestEventMillis;
    }

    /**
     * Prepares shared state and runs the whole scan on a separate thread so the call returns at
     * once; results, state and errors reach the caller through fields that it reads later.
     */
    @Override
	public void startTriggered() throws Exception {
    	
    	executionContext.closeAllTabs();
    	// The list is created before the thread so every stage adds into the same list that
    	// utilizationRecords holds.
    	nuixCaseStats = Collections.synchronizedList(new ArrayList<>());
    	utilizationRecords.setNuixCaseStats(nuixCaseStats);
    	
    	processedItems = new AtomicLong(0);
    	
    	startTriggerThread = new Thread(() -> {
			try {
				
				// stageCount must equal the number of stage blocks below that increment stageId,
				// so each flag here mirrors one of those blocks.
				stageCount = 0;
				if(scanEvidenceContainers) stageCount++;
				if(scanCustodians) stageCount++;
				if(scanLanguages) stageCount++;
				if(scanTags) stageCount++;
				if(scanDateRanges) stageCount++;
				if(scanItemSets) stageCount++;
				if(scanProductionSets) stageCount++;
				if(scanExclusions) stageCount++;
				if(scanHistory) stageCount++;
				
				stageId = 0;
				
				boolean usePreviousScanResults = false;
				// When forceScanUpToDateCases is set the cache lookup is skipped and a full scan
				// always runs.
				if(!forceScanUpToDateCases) {
					AtomicReference<Path> mostRecentUtilizationPath = new AtomicReference<>();
					VersionedUtilizationRecords existingRecords = null;
					try {
						existingRecords = readExistingUtilizationRecords(mostRecentUtilizationPath);
					} catch (IOException | ParameterException e) {
						LOGGER.warn("Cannot read existing utilization records", e);
					}
					
					if(existingRecords != null) {
						long lastOpenEventMs = getLatestOpenCaseEvent();
						LOGGER.info("Last utilization records: " + new DateTime(existingRecords.getScanTime()));
						LOGGER.info("Case last opened (except this time): " + new DateTime(lastOpenEventMs));
						// Cached results are stale when the case was opened, before this run,
						// after they were saved; e.g. saved at 08:00 and opened at 09:00 means a
						// rescan.
						if(existingRecords.getScanTime() < lastOpenEventMs) {
							LOGGER.info("Previous scan results are stale");
						} else {
							LOGGER.info("Using previous scan results");
							// The cached records replace the object prepared before the thread
							// started; no stage runs and no new file is written.
							utilizationRecords = existingRecords.getUtilizationRecords();
							addExecutionLog(iu.getFormattedString("ScanCaseStatistics.Log.UsingCachedStats", FormattingUtils.dateTimeToLocalString(new DateTime(existingRecords.getScanTime()))));
							usePreviousScanResults = true;
							
							LOGGER.info("Updating previous scan date");
							if(mostRecentUtilizationPath.get() != null) {
								// Refreshing the stored scan time to now keeps the file valid for
								// later runs until the case is opened again.
								existingRecords.setScanTime(new DateTime(DateTimeZone.UTC).getMillis());
								try {
									Files.write(mostRecentUtilizationPath.get(), SerializationUtils.toJson(existingRecords).getBytes(StandardCharsets.UTF_8));
								} catch (IOException e) {
									LOGGER.warn("Cannot update previous scan date");
								}
							}
						}
					}
				}

				if(!usePreviousScanResults) {
					try {
						// A missing parameter leaves the name null; the empty catch lets the scan
						// continue without it.
						customDigestSizeMetadataFieldName = executionContext.evalParametersIfSet("{custom_digest_size_metadata_field_name}", this);
					} catch (ParameterException e) {}
					List<Case> cases = new ArrayList<>();
					// A compound case is scanned through its children, so every stat below carries
					// a child case GUID.
					if(executionContext.nuixCase instanceof CompoundCase) {
						cases.addAll(((CompoundCase)executionContext.nuixCase).getChildCases());
					} else {
						cases.add(executionContext.nuixCase);
					}
					
					//Scanning evidence containers
					if(scanEvidenceContainers) {
						// Each stage follows the same pattern: set its label, reset progress to 0
						// of 1, add each case's entry count to the total, then count items per
						// entry in parallel.
						this.stageName = iu.getString("ScanCaseStatistics.Stage.ScanEvidenceContainers");
						stageTotalItems = 1;
						processedItems.set(0);

						for(Case nuixCase : cases) {
							try {
								CaseStatistics caseStatistics = nuixCase.getStatistics();
								String nuixCaseId = nuixCase.getGuid();
								
								List<Item> rootItems = new ArrayList<>();
								rootItems.addAll(nuixCase.getRootItems());
								stageTotalItems += rootItems.size();
								// Root items are split into fixed chunks of 100000, so a case with
								// fewer roots is processed as a single chunk.
								Partitioner<Item> partitioner = new FixedSizeChunkPartitioner<>(rootItems,100000);
								Parallel.forEachPartitioned(partitioner,(iterator) -> {
									// The stop flag is checked per chunk and per entry; the
									// exception is caught outside the parallel call and ends the
									// whole operation, not only this case.
									if(stopRequested) {
										throw new WorkflowExecutionStopRequested();
									}
									while(iterator.hasNext()) {
										if(stopRequested) {
											throw new WorkflowExecutionStopRequested();
										}
										try {
											Item rootItem = iterator.next();
						
											
											NuixCaseStat nuixCaseStat = new NuixCaseStat();
											nuixCaseStat.setNuixCaseId(nuixCaseId);
											nuixCaseStat.setMetricType("Evidence Container");
											nuixCaseStat.setMetricValue(rootItem.getName());
											
											// path-guid selects every item under this root, so the
											// figures cover the whole evidence container.
											String query = "path-guid:" + rootItem.getGuid();

											// Five figures come from the same base query: total
											// count, audited count and size, and physical-file
											// count and size.
											nuixCaseStat.setItemsCount(nuixCase.count(query));
											nuixCaseStat.setAuditedCount(nuixCase.count(query + " AND flag:audited"));
											
											nuixCaseStat.setPhysicalCount(nuixCase.count(query + " AND flag:physical_file"));
											nuixCaseStat.setAuditedSize(caseStatistics.getAuditSize(query + " AND flag:audited"));
											nuixCaseStat.setPhysicalSize(caseStatistics.getFileSize(query + " AND flag:physical_file"));
											
											// Digest size adds one more call per entry and is only
											// computed when computeDigestSize is set.
											if(computeDigestSize) {
												nuixCaseStat.setDigestSize(NuixUtils.getDigestSize(nuixCase, query, customDigestSizeMetadataFieldName));
											}
						
											nuixCaseStats.add(nuixCaseStat);
										} catch (IOException e) {
											// A failed entry becomes a warning and is still
											// counted as processed; any warning also prevents the
											// saved result from being reused later.
											LOGGER.error("Cannot compute Evidence Containers", e);
											addWarning("Cannot scan Evidence Containers, " + FormattingUtils.getExceptionPrintableMessage(e));
										}
										
										processedItems.incrementAndGet();
									}
								}, AdaptiveThreadPoolExecutorFactory.newAdaptiveThreadPoolExecutor());
							} catch (WorkflowExecutionStopRequested e) {
								trackStopped();
								return;
							} catch (IOException e) {
								// An IOException while reading this case's statistics or root
								// items becomes a warning, and the loop moves on to the next case.
								LOGGER.error("Cannot scan evidence containers", e);
								addWarning("Cannot scan Evidence Containers, " + FormattingUtils.getExceptionPrintableMessage(e));
							}
						}
			
						// stageId advances once per stage, after all cases, so progress moves to
						// the next whole stage here.
						stageId++;
					}
					
					
					//Scanning custodians
					if(scanCustodians) {
						this.stageName = iu.getString("ScanCaseStatistics.Stage.ScanCustodians");
						stageTotalItems = 1;
						processedItems.set(0);
			
						for(Case nuixCase : cases) {
							try {
								CaseStatistics caseStatistics = nuixCase.getStatistics();
								String nuixCaseId = nuixCase.getGuid();
								
								// Copying into a HashSet removes repeated custodian names before
								// counting.
								Set<String> custodians = new HashSet<>();
								custodians.addAll(nuixCase.getAllCustodians());
								stageTotalItems += custodians.size();
								// Chunk sizes are left to GrowingChunkPartitioner here, unlike the
								// fixed 100000 used for root items.
								Partitioner<String> partitioner = (Partitioner<String>) new GrowingChunkPartitioner<>(custodians);
								Parallel.forEachPartitioned(partitioner,(iterator) -> {
									if(stopRequested) {
										throw new WorkflowExecutionStopRequested();
									}
									while(iterator.hasNext()) {
										if(stopRequested) {
											throw new WorkflowExecutionStopRequested();
										}
										try {
											String custodian = iterator.next();
											
											NuixCaseStat nuixCaseStat = new NuixCaseStat();
											nuixCaseStat.setNuixCaseId(nuixCaseId);
											nuixCaseStat.setMetricType("Custodian");
											nuixCaseStat.setMetricValue(custodian);
											
											// Embedded double quotes are escaped, so a name such
											// as a"b becomes the phrase query custodian:"a\"b".
											String query = "custodian:\""+custodian.replace("\"", "\\\"")+"\"";
											nuixCaseStat.setItemsCount(nuixCase.count(query));				
											nuixCaseStat.setAuditedCount(nuixCase.count(query + " AND flag:audited"));
											
											nuixCaseStat.setPhysicalCount(nuixCase.count(query + " AND flag:physical_file"));
											nuixCaseStat.setAuditedSize(caseStatistics.getAuditSize(query + " AND flag:audited"));
											nuixCaseStat.setPhysicalSize(caseStatistics.getFileSize(query + " AND flag:physical_file"));
											
											if(computeDigestSize) {
												nuixCaseStat.setDigestSize(NuixUtils.getDigestSize(nuixCase, query, customDigestSizeMetadataFieldName));
											}
						
											nuixCaseStats.add(nuixCaseStat);
										} catch (IOException e) {
											LOGGER.error("Cannot scan Custodians", e);
											addWarning("Cannot scan Custodians, " + FormattingUtils.getExceptionPrintableMessage(e));
										}
										processedItems.incrementAndGet();
									}
								}, AdaptiveThreadPoolExecutorFactory.newAdaptiveThreadPoolExecutor());
							} catch (WorkflowExecutionStopRequested e) {
								trackStopped();
								return;
							}			
						}
			
						stageId++;
					}
					
					
					//Scanning languages
					if(scanLanguages) {
						this.stageName = iu.getString("ScanCaseStatistics.Stage.ScanLanguages");
						stageTotalItems = 1;
						processedItems.set(0);
			
						for(Case nuixCase : cases) {
							try {
								CaseStatistics caseStatistics = nuixCase.getStatistics();
								String nuixCaseId = nuixCase.getGuid();
								
								Set<String> languages = new HashSet<>();
								languages.addAll(nuixCase.getLanguages());
								stageTotalItems += languages.size();
								Partitioner<String> partitioner = (Partitioner<String>) new GrowingChunkPartitioner<>(languages);
								Parallel.forEachPartitioned(partitioner,(iterator) -> {
									if(stopRequested) {
										throw new WorkflowExecutionStopRequested();
									}
									while(iterator.hasNext()) {
										if(stopRequested) {
											throw new WorkflowExecutionStopRequested();
										}
							
										try {
											String language = iterator.next();
											
											NuixCaseStat nuixCaseStat = new NuixCaseStat();
											nuixCaseStat.setNuixCaseId(nuixCaseId);
											nuixCaseStat.setMetricType("Language");
											nuixCaseStat.setMetricValue(language);
											
											String query = "lang:\""+language+"\"";
											nuixCaseStat.setItemsCount(nuixCase.count(query));				
											nuixCaseStat.setAuditedCount(nuixCase.count(query + " AND flag:audited"));
											
											nuixCaseStat.setPhysicalCount(nuixCase.count(query + " AND flag:physical_file"));
											nuixCaseStat.setAuditedSize(caseStatistics.getAuditSize(query + " AND flag:audited"));
											nuixCaseStat.setPhysicalSize(caseStatistics.getFileSize(query + " AND flag:physical_file"));
											
											if(computeDigestSize) {
												nuixCaseStat.setDigestSize(NuixUtils.getDigestSize(nuixCase, query, customDigestSizeMetadataFieldName));
											}
							
											nuixCaseStats.add(nuixCaseStat);
										} catch (IOException e) {
											LOGGER.error("Cannot scan Languages", e);
											addWarning("Cannot scan Languages, " + FormattingUtils.getExceptionPrintableMessage(e));
										}
										processedItems.incrementAndGet();
									}
								}, AdaptiveThreadPoolExecutorFactory.newAdaptiveThreadPoolExecutor());
							} catch (WorkflowExecutionStopRequested e) {
								trackStopped();
								return;
							}
						}
			
						stageId++;
					}
					
					
					//Scanning tags
					if(scanTags) {
						this.stageName = iu.getString("ScanCaseStatistics.Stage.ScanTags");
						stageTotalItems = 1;
						processedItems.set(0);
			
						for(Case nuixCase : cases) {
							try {
								CaseStatistics caseStatistics = nuixCase.getStatistics();
								String nuixCaseId = nuixCase.getGuid();
								
								Set<String> tags = new HashSet<>();
								tags.addAll(nuixCase.getAllTags());
								stageTotalItems += tags.size();
								Partitioner<String> partitioner = (Partitioner<String>) new GrowingChunkPartitioner<>(tags);
								Parallel.forEachPartitioned(partitioner,(iterator) -> {
									if(stopRequested) {
										throw new WorkflowExecutionStopRequested();
									}
									while(iterator.hasNext()) {
										if(stopRequested) {
											throw new WorkflowExecutionStopRequested();
										}
										try {
											String tag = iterator.next();
							
											NuixCaseStat nuixCaseStat = new NuixCaseStat();
											nuixCaseStat.setNuixCaseId(nuixCaseId);
											nuixCaseStat.setMetricType("Tag");
											nuixCaseStat.setMetricValue(tag);
											
											// Tag names get the same quote escaping as custodian
											// names.
											String query = "tag:\""+tag.replace("\"", "\\\"")+"\"";
											nuixCaseStat.setItemsCount(nuixCase.count(query));				
											nuixCaseStat.setAuditedCount(nuixCase.count(query + " AND flag:audited"));
											
											nuixCaseStat.setPhysicalCount(nuixCase.count(query + " AND flag:physical_file"));
											nuixCaseStat.setAuditedSize(caseStatistics.getAuditSize(query + " AND flag:audited"));
											nuixCaseStat.setPhysicalSize(caseStatistics.getFileSize(query + " AND flag:physical_file"));
											
											if(computeDigestSize) {
												nuixCaseStat.setDigestSize(NuixUtils.getDigestSize(nuixCase, query, customDigestSizeMetadataFieldName));
											}
							
											nuixCaseStats.add(nuixCaseStat);
										} catch (IOException e) {
											LOGGER.error("Cannot scan Tags", e);
											addWarning("Cannot scan Tags, " + FormattingUtils.getExceptionPrintableMessage(e));
										}
										processedItems.incrementAndGet();
									}
								}, AdaptiveThreadPoolExecutorFactory.newAdaptiveThreadPoolExecutor());
							} catch (WorkflowExecutionStopRequested e) {
								trackStopped();
								return;
							}
						}
			
						stageId++;
					}
					
					
					//Scanning daterange
					if(scanDateRanges) {
						this.stageName = iu.getString("ScanCaseStatistics.Stage.ScanDateRanges");
						stageTotalItems = 1;
						processedItems.set(0);
			
						for(Case nuixCase : cases) {
							try {
								CaseStatistics caseStatistics = nuixCase.getStatistics();
								String nuixCaseId = nuixCase.getGuid();
								
								DateRange dateRange = caseStatistics.getCaseDateRange();
								
								// Months are numbered as year*12 + month - 1, so year 2000, month
								// 3 gives 24002; currentMonth is today's index in UTC.
								long currentMonth = DateTime.now(DateTimeZone.UTC).getYear()*12 + DateTime.now(DateTimeZone.UTC).getMonthOfYear() - 1;
								// startMonth and lastMonth default to the current month, so if the
								// case range cannot be read the stage scans only that month.
								long startMonth = DateTime.now(DateTimeZone.UTC).getYear()*12 + DateTime.now(DateTimeZone.UTC).getMonthOfYear() - 1;
								long lastMonth = startMonth;
								try {
									startMonth = dateRange.getEarliest().getYear()*12 + dateRange.getEarliest().getMonthValue() - 1;
									lastMonth = dateRange.getLatest().getYear()*12 + dateRange.getLatest().getMonthValue() - 1;
									
									// Latest dates more than 120 months past now are capped, so an
									// item date far in the future cannot create thousands of month
									// entries.
									if(lastMonth > (currentMonth + 120)) {
										LOGGER.warn("Invalid latest date " + dateRange.getLatest() + ". Setting to 10 years in the future");
										lastMonth = (currentMonth + 120);
									}
									
								} catch (Exception e) {
									LOGGER.warn("Cannot get case daterange", e);
								}
			
								// Every month from first to last is listed, including empty ones;
								// months without items count toward progress but produce no stat.
								List<Long> months = new ArrayList<Long>();
								for(long month = startMonth; month <= lastMonth; month++) {
									months.add(month);
								}
			
								stageTotalItems += months.size();
								Partitioner<Long> partitioner = (Partitioner<Long>) new GrowingChunkPartitioner<>(months);
								Parallel.forEachPartitioned(partitioner,(iterator) -> {
									if(stopRequested) {
										throw new WorkflowExecutionStopRequested();
									}
									while(iterator.hasNext()) {
										if(stopRequested) {
											throw new WorkflowExecutionStopRequested();
										}
										try {
											Long month = iterator.next();
											
											NuixCaseStat nuixCaseStat = new NuixCaseStat();
											nuixCaseStat.setNuixCaseId(nuixCaseId);
											nuixCaseStat.setMetricType("Month");
											
											// Reverses the index: 24002 / 12 gives year 2000 and
											// 24002 % 12 + 1 gives month 3.
											int year = (int)(month / 12);
											int monthOfYear = (int)(month % 12 + 1);
											String paddedMonthOfYear = String.format("%02d", monthOfYear);
											String printableMonth = "" + year + "-" + paddedMonthOfYear;
											nuixCaseStat.setMetricValue(printableMonth);
											
											// 28 is the fallback; if building the 1st at 00:00:01
											// throws, the 2nd of the month is tried before 28 is
											// kept.
											int lastDayOfMonth = 28;
											try {
												lastDayOfMonth = new DateTime(year,monthOfYear,1,0,0,1).dayOfMonth().withMaximumValue().getDayOfMonth();
											} catch (Exception e) {
												try {
													lastDayOfMonth = new DateTime(year,monthOfYear,2,0,0,1).dayOfMonth().withMaximumValue().getDayOfMonth();
												} catch (Exception e2) {
													LOGGER.error("Cannot get last month date");
												}
											}
											
											// For year 2000, month 2 this builds
											// item-date:[20000201 TO 20000229], covering the whole
											// month.
											String query = "item-date:[" + year + paddedMonthOfYear + "01 TO " + year + paddedMonthOfYear + lastDayOfMonth + "]";
											nuixCaseStat.setItemsCount(nuixCase.count(query));
											// Only months that contain items get the extra queries
											// and a stat entry.
											if(nuixCaseStat.getItemsCount() > 0) {
												nuixCaseStat.setAuditedCount(nuixCase.count(query + " AND flag:audited"));
												
												nuixCaseStat.setPhysicalCount(nuixCase.count(query + " AND flag:physical_file"));
												nuixCaseStat.setAuditedSize(caseStatistics.getAuditSize(query + " AND flag:audited"));
												nuixCaseStat.setPhysicalSize(caseStatistics.getFileSize(query + " AND flag:physical_file"));
												
												if(computeDigestSize) {
													nuixCaseStat.setDigestSize(NuixUtils.getDigestSize(nuixCase, query, customDigestSizeMetadataFieldName));
												}
							
												nuixCaseStats.add(nuixCaseStat);
											}
										} catch (IOException e) {
											LOGGER.error("Cannot scan Date Ranges", e);
											addWarning("Cannot scan Date Ranges, " + FormattingUtils.getExceptionPrintableMessage(e));
										}
										processedItems.incrementAndGet();
									}
								}, AdaptiveThreadPoolExecutorFactory.newAdaptiveThreadPoolExecutor());
							} catch (WorkflowExecutionStopRequested e) {
								trackStopped();
								return;
							}
						}
			
						stageId++;
					}
					
					
					//Scanning itemsets
					if(scanItemSets) {
						this.stageName = iu.getString("ScanCaseStatistics.Stage.ScanItemSets");
						stageTotalItems = 1;
						processedItems.set(0);
			
						for(Case nuixCase : cases) {
							try {
								CaseStatistics caseStatistics = nuixCase.getStatistics();
								String nuixCaseId = nuixCase.getGuid();
								
								Set<ItemSet> itemSets = new HashSet<>();
								itemSets.addAll(nuixCase.getAllItemSets());
								stageTotalItems += itemSets.size();
								Partitioner<ItemSet> partitioner = (Partitioner<ItemSet>) new GrowingChunkPartitioner<>(itemSets);
								Parallel.forEachPartitioned(partitioner,(iterator) -> {
									if(stopRequested) {
										throw new WorkflowExecutionStopRequested();
									}
									while(iterator.hasNext()) {
										if(stopRequested) {
											throw new WorkflowExecutionStopRequested();
										}
										try {
											ItemSet itemSet = iterator.next();
											
											NuixCaseStat nuixCaseStat = new NuixCaseStat();
											nuixCaseStat.setNuixCaseId(nuixCaseId);
											nuixCaseStat.setMetricType("Item Set");
											nuixCaseStat.setMetricValue(itemSet.getName());
											
											// Each item set yields three stats, from the item-set,
											// item-set-originals and item-set-duplicates queries
											// on its GUID, all labelled with the set's name.
											String query = "item-set:" + itemSet.getGuid();
											nuixCaseStat.setItemsCount(nuixCase.count(query));
											nuixCaseStat.setAuditedCount(nuixCase.count(query + " AND flag:audited"));
											
											nuixCaseStat.setPhysicalCount(nuixCase.count(query + " AND flag:physical_file"));
											nuixCaseStat.setAuditedSize(caseStatistics.getAuditSize(query + " AND flag:audited"));
											nuixCaseStat.setPhysicalSize(caseStatistics.getFileSize(query + " AND flag:physical_file"));
											
											if(computeDigestSize) {
												nuixCaseStat.setDigestSize(NuixUtils.getDigestSize(nuixCase, query, customDigestSizeMetadataFieldName));
											}
							
											nuixCaseStats.add(nuixCaseStat);
											
											nuixCaseStat = new NuixCaseStat();
											nuixCaseStat.setNuixCaseId(nuixCaseId);
											nuixCaseStat.setMetricType("Item Set Originals");
											nuixCaseStat.setMetricValue(itemSet.getName());
											
											query = "item-set-originals:" + itemSet.getGuid();
											nuixCaseStat.setItemsCount(nuixCase.count(query));
											nuixCaseStat.setAuditedCount(nuixCase.count(query + " AND flag:audited"));
											
											nuixCaseStat.setPhysicalCount(nuixCase.count(query + " AND flag:physical_file"));
											nuixCaseStat.setAuditedSize(caseStatistics.getAuditSize(query + " AND flag:audited"));
											nuixCaseStat.setPhysicalSize(caseStatistics.getFileSize(query + " AND flag:physical_file"));
											
											if(computeDigestSize) {
												nuixCaseStat.setDigestSize(NuixUtils.getDigestSize(nuixCase, query, customDigestSizeMetadataFieldName));
											}
							
											nuixCaseStats.add(nuixCaseStat);
											
											nuixCaseStat = new NuixCaseStat();
											nuixCaseStat.setNuixCaseId(nuixCaseId);
											nuixCaseStat.setMetricType("Item Set Duplicates");
											nuixCaseStat.setMetricValue(itemSet.getName());
											
											query = "item-set-duplicates:" + itemSet.getGuid();
											nuixCaseStat.setItemsCount(nuixCase.count(query));
											nuixCaseStat.setAuditedCount(nuixCase.count(query + " AND flag:audited"));
											
											nuixCaseStat.setPhysicalCount(nuixCase.count(query + " AND flag:physical_file"));
											nuixCaseStat.setAuditedSize(caseStatistics.getAuditSize(query + " AND flag:audited"));
											nuixCaseStat.setPhysicalSize(caseStatistics.getFileSize(query + " AND flag:physical_file"));
											
											if(computeDigestSize) {
												nuixCaseStat.setDigestSize(NuixUtils.getDigestSize(nuixCase, query, customDigestSizeMetadataFieldName));
											}
							
											nuixCaseStats.add(nuixCaseStat);
										} catch (IOException e) {
											LOGGER.error("Cannot scan Item Sets", e);
											addWarning("Cannot scan Item Sets, " + FormattingUtils.getExceptionPrintableMessage(e));
										}
										processedItems.incrementAndGet();
									}
								}, AdaptiveThreadPoolExecutorFactory.newAdaptiveThreadPoolExecutor());
							} catch (WorkflowExecutionStopRequested e) {
								trackStopped();
								return;
							}
						}
			
						stageId++;
					}
					
					
					//Scanning production sets
					if(scanProductionSets) {
						this.stageName = iu.getString("ScanCaseStatistics.Stage.ScanProductionSets");
						stageTotalItems = 1;
						processedItems.set(0);
			
						for(Case nuixCase : cases) {
							try {
								CaseStatistics caseStatistics = nuixCase.getStatistics();
								String nuixCaseId = nuixCase.getGuid();
								
								List<ProductionSet> productionSets = new ArrayList<>();
								productionSets.addAll(nuixCase.getProductionSets());
								stageTotalItems += productionSets.size();
								Partitioner<ProductionSet> partitioner = (Partitioner<ProductionSet>) new GrowingChunkPartitioner<>(productionSets);
								Parallel.forEachPartitioned(partitioner,(iterator) -> {
									if(stopRequested) {
										throw new WorkflowExecutionStopRequested();
									}
									while(iterator.hasNext()) {
										if(stopRequested) {
											throw new WorkflowExecutionStopRequested();
										}
										try {
											ProductionSet productionSet = iterator.next();
											
											NuixCaseStat nuixCaseStat = new NuixCaseStat();
											nuixCaseStat.setNuixCaseId(nuixCaseId);
											nuixCaseStat.setMetricType("Production Set");
											nuixCaseStat.setMetricValue(productionSet.getName());
											
											String query = "production-set-guid:" + productionSet.getGuid();
											nuixCaseStat.setItemsCount(nuixCase.count(query));
											nuixCaseStat.setAuditedCount(nuixCase.count(query + " AND flag:audited"));
											
											nuixCaseStat.setPhysicalCount(nuixCase.count(query + " AND flag:physical_file"));
											nuixCaseStat.setAuditedSize(caseStatistics.getAuditSize(query + " AND flag:audited"));
											nuixCaseStat.setPhysicalSize(caseStatistics.getFileSize(query + " AND flag:physical_file"));
											
											if(computeDigestSize) {
												nuixCaseStat.setDigestSize(NuixUtils.getDigestSize(nuixCase, query, customDigestSizeMetadataFieldName));
											}
							
											nuixCaseStats.add(nuixCaseStat);
										} catch (IOException e) {
											LOGGER.error("Cannot scan Production Sets", e);
											addWarning("Cannot scan Production Sets, " + FormattingUtils.getExceptionPrintableMessage(e));
										}
										processedItems.incrementAndGet();
									}
								}, AdaptiveThreadPoolExecutorFactory.newAdaptiveThreadPoolExecutor());
							} catch (WorkflowExecutionStopRequested e) {
								trackStopped();
								return;
							}
						}
			
						stageId++;
					}
					
					
					//Scanning exclusions
					if(scanExclusions) {
						this.stageName = iu.getString("ScanCaseStatistics.Stage.ScanExclusions");
						stageTotalItems = 1;
						processedItems.set(0);
			
						for(Case nuixCase : cases) {
							try {
								CaseStatistics caseStatistics = nuixCase.getStatistics();
								String nuixCaseId = nuixCase.getGuid();
								
								Set<String> exclusions = new HashSet<>();
								exclusions.addAll(nuixCase.getAllExclusions());
								stageTotalItems += exclusions.size();
								Partitioner<String> partitioner = (Partitioner<String>) new GrowingChunkPartitioner<>(exclusions);
								Parallel.forEachPartitioned(partitioner,(iterator) -> {
									if(stopRequested) {
										throw new WorkflowExecutionStopRequested();
									}
									while(iterator.hasNext()) {
										if(stopRequested) {
											throw new WorkflowExecutionStopRequested();
										}
										try {
											String exclusion = iterator.next();
											
											NuixCaseStat nuixCaseStat = new NuixCaseStat();
											nuixCaseStat.setNuixCaseId(nuixCaseId);
											nuixCaseStat.setMetricType("Exclusion");
											nuixCaseStat.setMetricValue(exclusion);
											
											// Exclusion names get the same quote escaping as
											// custodians and tags.
											String query = "exclusion:\""+exclusion.replace("\"", "\\\"")+"\"";
											nuixCaseStat.setItemsCount(nuixCase.count(query));				
											nuixCaseStat.setAuditedCount(nuixCase.count(query + " AND flag:audited"));
											
											nuixCaseStat.setPhysicalCount(nuixCase.count(query + " AND flag:physical_file"));
											nuixCaseStat.setAuditedSize(caseStatistics.getAuditSize(query + " AND flag:audited"));
											nuixCaseStat.setPhysicalSize(caseStatistics.getFileSize(query + " AND flag:physical_file"));
											
											if(computeDigestSize) {
												nuixCaseStat.setDigestSize(NuixUtils.getDigestSize(nuixCase, query, customDigestSizeMetadataFieldName));
											}
							
											nuixCaseStats.add(nuixCaseStat);
										} catch (IOException e) {
											LOGGER.error("Cannot scan Exclusions", e);
											addWarning("Cannot scan Exclusions, " + FormattingUtils.getExceptionPrintableMessage(e));
										}
										processedItems.incrementAndGet();
									}
								}, AdaptiveThreadPoolExecutorFactory.newAdaptiveThreadPoolExecutor());
							} catch (WorkflowExecutionStopRequested e) {
								trackStopped();
								return;
							}
						}
			
						stageId++;
					}
					
					
					//Scanning history
					if(scanHistory) {
						// This stage runs no item searches; it rebuilds pools, clients, matters,
						// cases, users, jobs, servers, engines, sessions and operations from case
						// notes and history.
						this.stageName = iu.getString("ScanCaseStatistics.Stage.ScanHistory");
						stageTotalItems = 1;
						processedItems.set(0);

						try {
							resourcePool = new ResourcePool();
							
							// Both the name note and the id note must be present to be used;
							// otherwise the pool is named after this computer and its id is
							// derived from that name.
							CaseNotesStore notesStore = executionContext.nuixCase.getCaseNotesStore();
							String resourcePoolName = notesStore.getNoteAsString("automate_resource_pool_name");
							String resourcePoolId = notesStore.getNoteAsString("automate_resource_pool_id");
							if(resourcePoolName != null && resourcePoolId != null) {
								resourcePool.setResourcePoolName(resourcePoolName);
							} else {
								resourcePool.setResourcePoolName(OsUtils.getComputerName());
								resourcePoolId = UidUtils.fromString(resourcePool.getResourcePoolName(), "resourcePool").toString();
							}
							resourcePool.setResourcePoolId(resourcePoolId);
							
							utilizationRecords.getResourcePools().add(resourcePool);
							
							client = new Client();
							String clientName = notesStore.getNoteAsString("automate_client_name");
							String clientId = notesStore.getNoteAsString("automate_client_id");
							// When either note is missing, the client takes the top-level case's
							// name and an id derived from its GUID.
							if(clientName != null && clientId != null) {
								client.setClientId(clientId);
								client.setClientName(clientName);
							} else {
								client.setClientId(UidUtils.fromString(executionContext.nuixCase.getGuid(), "client").toString());
								client.setClientName(executionContext.nuixCase.getName());
							}
							utilizationRecords.getClients().add(client);
														
							// For a compound case the parent gets its own NuixCase entry, and its
							// last modified time is set after all child cases have been processed,
							// because caseLastModifiedMillis then holds the latest time across them.
							if(executionContext.nuixCase instanceof CompoundCase) {//Main case
								Case c = executionContext.nuixCase;
								caseUtilizationModel = new NuixCase();
								caseUtilizationModel.setNuixCaseId(c.getGuid());
								caseUtilizationModel.setNuixCaseName(c.getName());
								caseUtilizationModel.setNuixCaseLocation(c.getLocation().getAbsolutePath());
								caseUtilizationModel.setNuixCaseVersion(NuixCaseUtils.getNuixCaseVersion(c.getLocation().getAbsolutePath()));
								caseUtilizationModel.setNuixCaseCreationEpoch(NuixCaseUtils.getNuixCaseCreationTime(c.getLocation().getAbsolutePath()));
								
								utilizationRecords.getNuixCases().add(caseUtilizationModel);
								
								NuixCase compoundCaseModel = caseUtilizationModel;
								for(Case childCase : ((CompoundCase)executionContext.nuixCase).getChildCases()) {
									processCase(childCase);
								}
								compoundCaseModel.setNuixCaseLastModifiedEpoch(getLatestModifyingEvent());
							} else {//Regular case
								processCase(executionContext.nuixCase);
							}
							
							LOGGER.info("Populating next event time");
							// Session end times by id let an operation whose successor lies in
							// another session end at its own session's end.
							Map<String,Long> sessionEndTimes = new HashMap<>();
							for(Session session : utilizationRecords.getSessions()) {
								sessionEndTimes.put(session.getSessionId(), session.getSessionEndEpoch());
							}
							
							com.ralravia.automate.utils.utilization.Operation previousOperation = null;
							// Operations are visited in the order handleCompletedSession appended
							// them, and each one's next event is set once its successor is known.
							for(com.ralravia.automate.utils.utilization.Operation operation : utilizationRecords.getOperations()) {				
								if(previousOperation!=null) {
									// e.g. operations A then B in one session: A's next event
									// becomes B's start; if B is in another session, A's next
									// event becomes the end of A's session.
									if(previousOperation.getSessionId().equals(operation.getSessionId())) {//If we are in same session, look at next operation start time
										previousOperation.setOperationNextEventEpoch(operation.getOperationStartEpoch());
									} else {//if we are not in same session, look at the end time of the session
										Long jobEndTime = sessionEndTimes.get(previousOperation.getSessionId());
										if(jobEndTime == null) {
											LOGGER.warn("Cannot get job end time for session " + previousOperation.getSessionId());
											// Without a recorded session end, one millisecond past
											// the operation's end is used.
											previousOperation.setOperationNextEventEpoch(previousOperation.getOperationEndEpoch() + 1);	
										} else {
											previousOperation.setOperationNextEventEpoch(sessionEndTimes.get(previousOperation.getSessionId()));
										}
									}
								}
								previousOperation = operation;
							}

							// The loop above never sets the last operation, so a zero takes the
							// operation end, and the max then keeps every next-event time at or
							// after its operation's end.
							for(com.ralravia.automate.utils.utilization.Operation operation : utilizationRecords.getOperations()) {
								if(operation.getOperationNextEventEpoch()==0) {
									operation.setOperationNextEventEpoch(operation.getOperationEndEpoch());
								}
								
								operation.setOperationNextEventEpoch(Math.max(operation.getOperationNextEventEpoch(), operation.getOperationEndEpoch()));									
							}
						} catch (WorkflowExecutionStopRequested e) {
							trackStopped();
							return;
						}
						
						stageId++;
					}
					
					//Saving scan results
					
					try {
						// {date_time} gives each save its own file, so older results remain in the
						// folder and readExistingUtilizationRecords picks the newest qualifying
						// one.
						String jsonLocation = executionContext.evalParameters("{case_folder}/Stores/Statistics/VersionedCaseStatistics_{date_time}.json", this);
						File jsonFile = new File(jsonLocation);
						File reportDirectory = jsonFile.getParentFile();
						if(!reportDirectory.exists()) {
							reportDirectory.mkdirs();
						}
						
						VersionedUtilizationRecords versionedUtilizationRecords = new VersionedUtilizationRecords();
						LinkedHashSet<String> warningMessages = getWarningMessages();
						// Warnings from this run are stored with the result, which makes
						// readExistingUtilizationRecords skip this file later.
						if(warningMessages != null && warningMessages.size() > 0) {
							versionedUtilizationRecords.setWarnings(new ArrayList<>(warningMessages));
						}
						versionedUtilizationRecords.setScanTime(DateTime.now(DateTimeZone.UTC).getMillis());
						versionedUtilizationRecords.setUtilizationRecords(utilizationRecords);
						versionedUtilizationRecords.setProducerProduct(""+executionContext.licenceSession.getProduct());
						versionedUtilizationRecords.setProducerVersion(executionContext.licenceSession.getProductVersion());
						// The saved options come from getScanOptions, so the next run's equality
						// check passes when the settings are unchanged.
						versionedUtilizationRecords.setScanOptions(getScanOptions());
						FileUtils.writeStringToFile(jsonFile, new Gson().toJson(versionedUtilizationRecords), StandardCharsets.UTF_8);
					} catch (Exception t) {
						// A failed save is only logged; the operation still finishes.
						LOGGER.error("Cannot write Nuix Case Stats", t);
					}
				}
				
				// Reached after a full scan or a cache hit; the stop paths return earlier and skip
				// it.
				trackFinished();
			} catch (Throwable e) {
				// Any throwable escaping the steps above is stored and the state set to ERROR, so
				// the failure is reported rather than ending the thread silently.
				LOGGER.error("Operation unchecked exception", e);
				exception = e;
				executionState = ExecutionState.ERROR;
			}
		});
		
		startTriggerThread.setName("Automate - Operation " + getOperationName());
		startTriggerThread.start();
	}
    
    /**
     * Adds a Matter and a NuixCase record for one case, then parses its history; it needs client
     * already set and leaves caseUtilizationModel pointing at this case for
     * handleCompletedSession.
     */
    private void processCase(Case c) throws IOException {
    	Matter matter = new Matter();
    	matter.setClientId(client.getClientId());
    	
    	// Matter notes come from the top-level case even when c is a child, so with notes present
    	// all children share one matter; without them each child gets a matter from its own GUID
    	// and name.
    	CaseNotesStore notesStore = executionContext.nuixCase.getCaseNotesStore();
    	String matterName = notesStore.getNoteAsString("automate_matter_name");
    	String matterId = notesStore.getNoteAsString("automate_matter_id");
    	if(matterName != null && matterId != null) {
    		matter.setMatterId(matterId);
    		matter.setMatterName(matterName);
    	} else {
			matter.setMatterId(UidUtils.fromString(c.getGuid(), "matter").toString());
			matter.setMatterName(c.getName());
    	}
		utilizationRecords.getMatters().add(matter);
    	
    	caseUtilizationModel = new NuixCase();
		caseUtilizationModel.setNuixCaseId(c.getGuid());
		caseUtilizationModel.setNuixCaseName(c.getName());
		caseUtilizationModel.setNuixCaseLocation(c.getLocation().getAbsolutePath());
		caseUtilizationModel.setNuixCaseVersion(NuixCaseUtils.getNuixCaseVersion(c.getLocation().getAbsolutePath()));
		caseUtilizationModel.setNuixCaseCreationEpoch(NuixCaseUtils.getNuixCaseCreationTime(c.getLocation().getAbsolutePath()));
		
		utilizationRecords.getNuixCases().add(caseUtilizationModel);
		
		long previousLastModifiedMillis = caseLastModifiedMillis;
		caseLastModifiedMillis = 0;
		parseHistory(c, matter.getMatterId(), executionContext.nuixUtilities);
		// caseLastModifiedMillis is reset for each case and merged back afterwards, so each child
		// receives its own latest modifying time.
		caseUtilizationModel.setNuixCaseLastModifiedEpoch(getLatestModifyingEvent());
		// e.g. an earlier maximum of 500 and this case's events peaking at 300: this case records
		// 300 and the field returns to 500.
		caseLastModifiedMillis = Math.max(caseLastModifiedMillis, previousLastModifiedMillis);
    }
    
	/**
	 * Replaces the progress label with a localized message for the given event type; it is public,
	 * so holders of this operation can update the label.
	 */
	public void setScanEventType(String s) {
		this.stageName = iu.getFormattedString("ScanCaseStatistics.Log.ProcessingEvents", s);
	}
	
	/**
	 * Walks the case history in start order, groups events into sessions with SessionStats and
	 * passes each finished session to handleCompletedSession, using the event count as progress.
	 */
	private void parseHistory(Case nuixCase, String matterId, Utilities nuixUtilities) throws IOException {
		long processedEvents = 0;
		
		List<HistoryEvent> events = loadHistoryEvents(nuixCase);
		
		try {
			// The custom digest size field name is read again here, before any events are handled;
			// the scan stages read it when the scan starts.
			customDigestSizeMetadataFieldName = executionContext.evalParametersIfSet("{custom_digest_size_metadata_field_name}", this);
			// The resolved name, possibly null, is written to the execution log.
			addExecutionLog(iu.getFormattedString("ProcessingReportOperation.Log.InferCustomDigestSizeMetadataFieldName", customDigestSizeMetadataFieldName));
		} catch (ParameterException e) {}

	    LOGGER.info("Parsing history");

		SessionStats sessionStats = null;
		try {
			for(HistoryEvent event : events) {
				if(stopRequested) {
					break;
				}
				
				try {
					processedEvents++;
					// processedItems becomes the number of events handled, measured against the
					// total that loadHistoryEvents left in stageTotalItems.
					processedItems.set(processedEvents);
					
					if(sessionStats == null) {
						// A SessionStats is created lazily on the first event and again after each
						// session ends.
						sessionStats = new SessionStats(nuixCase, nuixUtilities, matterId, this);
					}
					
					sessionStats.processEvent(event);
					
					// Sessions flagged as current are never recorded.
					if(sessionStats.sessionEnded() && !sessionStats.isCurrentSession()) {
						handleCompletedSession(sessionStats);
					}
					
					// After an unexpected end the same event is replayed into a fresh
					// SessionStats, so it opens the next session instead of being dropped.
					if(sessionStats.getSessionEndedUnexpectedly()) {
						sessionStats = new SessionStats(nuixCase, nuixUtilities, matterId, this);
						sessionStats.processEvent(event);
					}
					
					// Clearing it lets the next event open a new session.
					if(sessionStats.sessionEnded()) {
						sessionStats = null;
					}
				} catch (Exception e) {
					LOGGER.error("Cannot process event", e);
					// A failure is logged here and again by the outer catch, then rethrown, so one
					// bad event ends parseHistory.
					throw e;
				}
			}
		} catch (Exception e) {
			LOGGER.error("Cannot process events", e);
			throw e;
		}
		
		// A stop seen during the loop becomes the exception that the history stage catches to mark
		// the operation stopped.
		if(stopRequested) {
			throw new WorkflowExecutionStopRequested();
		}
		
		// A session still open when the events run out is ended explicitly and recorded, unless it
		// is the current one.
		if(sessionStats != null) {
			if(!sessionStats.isCurrentSession()) {
				sessionStats.endSession();
			    handleCompletedSession(sessionStats);
			}
		}
	}
	
	/**
	 * Lists history events of eight types newest first, each type under its own budget of
	 * maxScanDuration seconds, then sorts them all by start date ascending; it also raises
	 * caseLastModifiedMillis as a side effect.
	 */
	private List<HistoryEvent> loadHistoryEvents(Case nuixCase) throws IOException{
		List<HistoryEvent> events = new ArrayList<>();
		
		List<String> eventTypes = new ArrayList<String>();
		eventTypes.add("loadData");
		eventTypes.add("openSession");
		eventTypes.add("closeSession");
		eventTypes.add("export");
		eventTypes.add("delete");
		eventTypes.add("script");
		eventTypes.add("printPreview");
		eventTypes.add("search");
		
		// Events whose type string is in this set raise caseLastModifiedMillis to their end time.
		Set<String> modifyingEventTypes = new HashSet<>();
		modifyingEventTypes.add("loadData");
		modifyingEventTypes.add("import");
		modifyingEventTypes.add("annotation");
		modifyingEventTypes.add("delete");
		modifyingEventTypes.add("script");
		modifyingEventTypes.add("printPreview");
		
		for(String eventType : eventTypes) {
			if(stopRequested) { break; }
			// startTime is reset for each type, so the time budget applies per type and not to the
			// listing as a whole.
			long startTime = DateTime.now().getMillis();
			LOGGER.info("Scanning events of type " + eventType);
			stageName = iu.getFormattedString("ScanCaseStatistics.Log.Listing",eventType);
			// stageTotalItems follows the running size of the list, so the percentage reflects the
			// events found so far.
			stageTotalItems = events.size();
			long eventCount = 0;
			Map<String,Object> properties = new HashMap<String,Object>();
			properties.put("order","start_date_descending");
			properties.put("type",eventType);
			Iterable<HistoryEvent> historyEvents = nuixCase.getHistory(properties);
			Iterator<HistoryEvent> iterator = historyEvents.iterator();
			while(iterator.hasNext()) {
				stageName = iu.getNumeralFormattedString("ScanCaseStatistics.Log.Discovering",eventCount,eventType);
				long currentTime = DateTime.now().getMillis();
				eventCount++;
				if(stopRequested) {
					break;
				}
				
				HistoryEvent event = iterator.next();
				stageTotalItems = events.size();
				
				// Elapsed time is cut to whole seconds; e.g. maxScanDuration 60 and 61.5 s elapsed
				// gives -1 remaining, so this event is kept and the listing of this type stops.
				long elapsedTime = currentTime-startTime;
				long elapsedSeconds = elapsedTime/1000;
				long remainingSeconds = maxScanDuration - elapsedSeconds;
				
				events.add(event);
				if(modifyingEventTypes.contains(event.getTypeString())) {
					caseLastModifiedMillis = Math.max(caseLastModifiedMillis, event.getEndDate().getMillis());
				}
				// Since history arrives newest first, cutting off keeps the most recent events of
				// the type and drops older ones; the warning records the type and count and also
				// blocks later reuse of the saved result.
				if(remainingSeconds <= 0) {
					addWarning(iu.getFormattedString("ScanCaseStatistics.Log.SkippedEvents", eventType, eventCount));
					break;
				}
			}
			LOGGER.info("Detected events of type " + eventType + ": " + eventCount);
		}

		// On stop the list is returned unsorted; parseHistory's loop sees the stop flag and exits
		// before using it.
		if(stopRequested) {
			return events;
		}

		// Sorting merges the per-type lists into one timeline, so events reach SessionStats in
		// time order across types.
		events.sort(Comparator.comparing(HistoryEvent::getStartDate));

		return events;
	}

	public String getCustomDigestSizeMetadataFieldName() {
		return customDigestSizeMetadataFieldName;
	}
	
	/**
	 * Turns one finished session into User, Job, Server, Engine and Session records plus its
	 * operations, after dropping certain product sessions and sessions without a positive span.
	 */
	private void handleCompletedSession(SessionStats sessionStats) {
		
		// Sessions whose product name is the engine literal are dropped unless
		// includeAutomateEngineSessions is set, and the baseline literal is always dropped; the
		// name is cleared in both branches.
		if(!includeAutomateEngineSessions && "Automate Engine".equals(sessionStats.getRampivaSessionProductName())) {
			LOGGER.info("Skipping Automate Engine session");
			sessionStats.setRampivaSessionProductName(null);
			return;
		}
		
		if("Automate Baseline".equals(sessionStats.getRampivaSessionProductName())) {
			LOGGER.info("Skipping Rampiva Baseline session");
			sessionStats.setRampivaSessionProductName(null);
			return;
		}
		
		if(sessionStats.getSessionEndedUnexpectedly()) {
			LOGGER.info("Detected unexpected end");
		}
		
		// Sessions missing a start or an end, or whose start equals their end, produce no records.
		if(sessionStats.getSessionStartDate() == null) {
			return;
		}
		if(sessionStats.getSessionEndDate() == null) {
			return;
		}
		if(sessionStats.getSessionStartDate().getMillis()==sessionStats.getSessionEndDate().getMillis()) {
			return;
		}

		long sessionDuration = sessionStats.getSessionEndDate().getMillis() - sessionStats.getSessionStartDate().getMillis(); 
		
		if(sessionDuration < 5000) {
			LOGGER.info("Skipping session due to short duration: " + sessionDuration + " ms");
		}
		
		LOGGER.info("Session duration: " + sessionDuration + " ms");

		User user = new User();
		// The user's time zone is this machine's default, not a value taken from the history.
		user.setUserTimeZone(TimeZone.getDefault().getID());
		user.setUserName(sessionStats.getUser());
		user.setUserId(User.getIdFromName(user.getUserName(), "user"));
		
		utilizationRecords.getUsers().add(user);
		
		Job job = new Job();
		// The job id is derived from the session id, so each recorded session yields one job.
		job.setJobId(UidUtils.fromString(sessionStats.getId(), "job").toString());
		job.setJobStartEpoch(sessionStats.getSessionStartDate().getMillis());
		job.setJobEndEpoch(sessionStats.getSessionEndDate().getMillis());
		job.setResourcePoolId(resourcePool.getResourcePoolId());
		job.setJobSubmittedByUserId(user.getUserId());
		// Every recorded session becomes a finished job at 100% with no warnings or errors.
		job.setJobPercentageComplete(100.0);
		job.setJobExecutionState(ExecutionState.FINISHED);
		
		job.setJobHasWarnings(false);
		job.setJobHasSoftErrors(false);
		job.setJobHasErrors(false);
		
		// Sessions for which getIsRampivaSession is true keep their product name and become
		// automated jobs; all others are marked as manual jobs under the Nuix name.
		if(sessionStats.getIsRampivaSession()) {
			sessionStats.getSession().setProductName(sessionStats.getRampivaSessionProductName());
			job.setJobName("Automated Job");
		} else {
			sessionStats.getSession().setProductName("Nuix");
			job.setJobName("Manual Job");
		}
		// The name is cleared after use, as in the skip branches above.
		sessionStats.setRampivaSessionProductName(null);
		
    	Server serverUtilizationModel = new Server();
    	String serverName = sessionStats.getServerName();
    	// Server and engine ids are derived from the server name, so sessions on the same server
    	// share the same ids.
    	String serverId = UidUtils.fromString(serverName, "server").toString();
    	serverUtilizationModel.setServerId(serverId);
    	serverUtilizationModel.setServerName(serverName );
    	utilizationRecords.getServers().add(serverUtilizationModel);
		
		Engine engine = new Engine();
		String engineName = "Engine " + sessionStats.getServerName();
		// The engine refers to the Server record through the server id derived above from the
		// bare server name.
		String engineId = UidUtils.fromString(engineName, "engine").toString();
		engine.setServerId(serverId);
		engine.setEngineId(engineId);
		engine.setEngineName(engineName);
		job.setEngineId(engineId);
		utilizationRecords.getEngines().add(engine);
		
		job.setJobSubmissionEpoch(sessionStats.getSessionStartDate().getMillis());
		job.setMatterId(sessionStats.getMatterId());
		
		utilizationRecords.getJobs().add(job);

		Session session = sessionStats.getSession();
		session.setSessionId(sessionStats.getId());
		session.setJobId(job.getJobId());
		session.setSessionStartEpoch(sessionStats.getSessionStartDate().getMillis());
		session.setSessionEndEpoch(sessionStats.getSessionEndDate().getMillis());
		session.setRemote(false);
		session.setNuixLicenseType("Unknown");
		session.setNuixVersion(sessionStats.getNuixVersion());
		
		try {
			// A failure reading the deployed licence leaves the licence id unset; the session is
			// still added.
			session.setLicenseId(NuixLicenceFactory.getInstance().getDeployedLicenceInfo().getId());
		} catch (IOException e) {
			LOGGER.error("Unexpected error",e);
		}
		
		utilizationRecords.getSessions().add(session);
		
		for(com.ralravia.automate.utils.utilization.Operation operation : sessionStats.getOperations()) {
			// Operations are tied to caseUtilizationModel, the case that processCase set before
			// parsing its history.
			operation.setNuixCaseId(caseUtilizationModel.getNuixCaseId());
			operation.setSessionId(sessionStats.getId());
			utilizationRecords.getOperations().add(operation);
			
			//Summing audited size
			if(operation.getMimeTypeVolumes() != null) {
				// Audited sizes across the operation's MIME types are summed and credited to one
				// session volume: LOAD to loaded, OCR to OCR, and the three export types to
				// exported; e.g. 100 and 250 on a LOAD add 350 to volumeLoaded.
				long auditedSize = 0;
				for(MimeTypeVolume mimeTypeVolume : operation.getMimeTypeVolumes()) {
					auditedSize += mimeTypeVolume.getAuditedSize();
				}
	
				switch(operation.getOperationType()) {
					case LOAD:
						session.setVolumeLoaded(session.getVolumeLoaded() + auditedSize);
						break;
					case OCR:
						session.setVolumeOcred(session.getVolumeOcred() + auditedSize);
						break;
					case LEGAL_EXPORT:
						session.setVolumeExported(session.getVolumeExported() + auditedSize);
						break;
					case OTHER_EXPORT:
						session.setVolumeExported(session.getVolumeExported() + auditedSize);
						break;
					case NATIVE_EXPORT:
						session.setVolumeExported(session.getVolumeExported() + auditedSize);
						break;
					default:
						break;
				}
			}
		}
	}
	
	/**
	 * Overall fraction = (stage progress + completed stages) / stageCount; e.g. 3 stages, stageId
	 * 1 and 5 of 11 processed give (0.4545 + 1) / 3, about 0.485.
	 */
	@Override
	protected double getPercentageComplete(){
		double stageProgress = 0.0;
		if(processedItems != null && stageTotalItems > 0) {
			stageProgress = (double)processedItems.get() / (double)stageTotalItems;
		}
		double percentageComplete = (stageProgress + stageId) / (double)stageCount;
		
		// Capped at 0.9999 until FINISHED and held at 0.0001 or more once started, so a running
		// operation never reads as done or untouched.
		if(executionState != ExecutionState.FINISHED) {
			percentageComplete = Math.min(percentageComplete,0.9999);
		}
		if(executionState != ExecutionState.NOT_STARTED) {
			percentageComplete = Math.max(percentageComplete,0.0001);
		}
		return percentageComplete;
	}
	
	/**
	 * Joins the normalized percentage, with two decimals, and the stage label with a slash, e.g.
	 * 48.48% followed by the label; a NaN percentage or an empty label leaves that part out.
	 */
	@Override
	public String getPrintablePercentageComplete() {
		String result = "";
		double percentageComplete = getNormalizedPercentageComplete();
		if(!Double.isNaN(percentageComplete)) {
			result = String.format("%.2f%%",percentageComplete*100.0);
		}
		if(stageName != null && stageName.length() > 0) {
			if(result.length() > 0) {
				result = result + " / ";
			}
			result = result + stageName;
		}
		return result;
	}
}
