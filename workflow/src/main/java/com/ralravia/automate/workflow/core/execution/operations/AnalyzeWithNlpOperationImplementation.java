/*
 * Runs NLP enrichment on a background thread for the case items that match the scope query, and
 * can also persist the enrichment into a graph database. startTriggered finds the items and builds
 * a settings map. When graph output is on, it waits for a graph lock and creates a playbook and a
 * persistence target, then submits the job and polls its status every second. Each poll copies the
 * job's counts and state into fields that the progress, logging and watchdog methods read.
 * updateState runs separately and sets stopRequested when the job shows no progress; the polling
 * loop then cancels the job. A finally block releases the lock and removes the graph objects.
 */
package com.ralravia.automate.workflow.core.execution.operations;

import com.ralravia.automate.utils.exceptions.ParameterException;
import com.ralravia.automate.utils.general.ExceptionUtils;
import com.ralravia.automate.utils.general.FileUtils;
import com.ralravia.automate.utils.general.FormattingUtils;
import com.ralravia.automate.utils.general.SerializationUtils;
import com.ralravia.automate.utils.general.UidUtils;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.utilization.consumption.Consumption;
import com.ralravia.automate.utils.utilization.consumption.ConsumptionEvent;
import com.ralravia.automate.utils.utilization.consumption.ConsumptionPlatformType;
import com.ralravia.automate.utils.utilization.consumption.ConsumptionType;
import com.ralravia.automate.utils.utilization.consumption.UnitType;
import com.ralravia.automate.utils.workflow.ExecutionState;
import com.ralravia.automate.workflow.core.execution.exceptions.WorkflowExecutionAbortRequested;
import com.ralravia.automate.workflow.core.utils.memgraph.DummyGraphUtils;
import com.ralravia.automate.workflow.core.utils.memgraph.GraphUtils;
import com.ralravia.automate.workflow.core.utils.memgraph.MemgraphUtils;
import com.ralravia.automate.workflow.core.utils.nlp.NlpUtils;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import nuix.Item;
import nuix.NlpAnalyser;
import nuix.NlpJob;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class AnalyzeWithNlpOperationImplementation extends AnalyzeWithNlpOperation  
{
	private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(AnalyzeWithNlpOperationImplementation.class);
	
	private transient long itemsInScope; 							//number of items to process
	private transient String stageName; 							//stage name of analyze
	private final transient long NO_PROGRESS_ERROR_SECONDS = 15L;  //seconds waiting before it report as error
	private transient long nlpJobStartEpoch;						//start time of job
	/**
	 * Written by the worker thread and read by updateState. It stays null until a status map
	 * contains a "state" key.
	 */
	private transient String nlpJobStatus;
	/**
	 * The six counters are overwritten on every poll with the job's latest totals, not added to.
	 */
	private transient long uploadCount;
	private transient long uploadFailed;
	private transient long enrichedCount;
	private transient long enrichmentErrors;
	private transient long downloadCount;
	private transient long downloadFailed;
	/**
	 * Audited byte size of the scope, reported by getOperationConsumption. It stays 0 if the run
	 * ends before that size is read.
	 */
	private transient long itemsVolume;
	
	/**
	 * Created only when sendEnrichmentToGraph is set, so closeNlpMemgraph checks it for null.
	 */
	private transient NlpUtils nlpUtils;
	/**
	 * Stays null until a playbook name is built, so cleanup does not try to delete a playbook that
	 * was never named.
	 */
	private transient String playbookName;

	/**
	 * A missing key or a non-numeric value gives 0. For example, an Integer 5 gives 5, but the
	 * String "5" gives 0.
	 */
	private long getLongFromStatus(String name, Map<String, Object> status) {
		Object value = status.get(name);
		if (value == null) {
			return 0;
		}
		if (value instanceof Number) {
			return ((Number) value).longValue();
		}
		return 0;
	}
	
	/**
	 * Absent keys reset their counter to 0, so a status map without counts wipes the earlier
	 * values.
	 */
	private void parseStatusCounts(Map<String, Object> status) {
		// uploadCount, uploadFailed, enrichedCount, enrichmentErrors, downloadCount, downloadFailed
		uploadCount = getLongFromStatus("uploadCount", status);
		uploadFailed = getLongFromStatus("uploadFailed", status);
		enrichedCount = getLongFromStatus("enrichedCount", status);
		enrichmentErrors = getLongFromStatus("enrichmentErrors", status);
		downloadCount = getLongFromStatus("downloadCount", status);
		downloadFailed = getLongFromStatus("downloadFailed", status);
	}

	/**
	 * Returns as soon as the worker thread starts. The result is reported only through the
	 * exception and executionState fields that the thread sets.
	 */
	@Override
	public void startTriggered() throws Exception 
	{
		// Evaluate operation specific parameters if any
		scope = executionContext.evalParameters(scope, this);

		startTriggerThread = new Thread(() ->{
			try {
				//----------------------------------------------
				// Set up initial settings for progress tracking
				//----------------------------------------------
				// search for items in scope
				stageName = iu.getString("AnalyseWithNlpOperation.Stage.SearchingForItems");
				addExecutionLog(iu.getString("AnalyseWithNlpOperation.Stage.SearchingForItems"));
				addExecutionLog(iu.getFormattedString("AnalyseWithNlpOperation.Log.ScopeQuery", scope));
				// items to process
				Set<Item> scopeItems = executionContext.nuixCase.searchUnsorted(scope);
				// Used as the denominator in getPercentageComplete.
				itemsInScope = scopeItems.size(); 
				addExecutionLog(iu.getNumeralString("AnalyseWithNlpOperation.Log.ScopeCount", scopeItems.size()));
			
				// add unique settings for Nuix NLP
				if (itemsInScope > 0) {
					String nlpCredential = executionContext.evalProtectedParameter("{wfn_nlp_api_token_protected}");
					Map<String,Object> nlpJobSettings = new HashMap<String,Object>();
					// add additional settings if set
					if (updateDuplicates) {
						addExecutionLog(iu.getString("AnalyseWithNlpOperation.Log.UpdateDuplicates"));
					}
					// The boolean options are always put in the settings, even when false. Only
					// the log line depends on the value.
					nlpJobSettings.put("updateDuplicates", updateDuplicates);
					nlpJobSettings.put("nlpCredential",nlpCredential);
					addExecutionLog(iu.getFormattedString("AnalyseWithNlpOperation.Log.DictionaryProximityThreshold",String.valueOf(dictionaryProximityThreshold)));
					nlpJobSettings.put("dictionaryProximityThreshold",dictionaryProximityThreshold);
					addExecutionLog(iu.getFormattedString("AnalyseWithNlpOperation.Log.SkillsetProximityThreshold",String.valueOf(skillsetProximityThreshold)));
					nlpJobSettings.put("skillsetProximityThreshold",skillsetProximityThreshold);
					if (sendAdditionalMetadata) {
						addExecutionLog(iu.getString("AnalyseWithNlpOperation.Log.SendAdditionalMetadata"));
					}
					nlpJobSettings.put("sendAdditionalMetadata",sendAdditionalMetadata);
					if (includeNamedEntities) {
						addExecutionLog(iu.getString("AnalyseWithNlpOperation.Log.IncludeNamedEntities"));
					}
					nlpJobSettings.put("includeNamedEntities",includeNamedEntities);
					// languageCode is sent only when useLanguageCode is set. Otherwise the key is
					// absent from the settings.
					if (useLanguageCode) {
						nlpJobSettings.put("languageCode",languageCode);
						addExecutionLog(iu.getFormattedString("AnalyseWithNlpOperation.Log.LanguageCode",languageCode));
					}

					// Enrich the data
					GraphUtils memgraphUtils = new DummyGraphUtils();
					try {
						// send Memgraph parameters
						if (sendEnrichmentToGraph) {
							nlpUtils = new NlpUtils(executionContext, this);
							memgraphUtils = new MemgraphUtils(executionContext, this);
		
							// get Memgraph lock
							stageName = iu.getString("Operation.Stage.Synchronizing");
							// getLock returns -1 on error, 0 when the lock is held, and otherwise
							// the number of jobs queued ahead.
							Integer memgraphJobsInFront = memgraphUtils.getLock();
							if (memgraphJobsInFront.equals(-1)) { // -1 is error message
								addExecutionLog(iu.getString("GraphPromoteOperation.Log.WaitingOnJobs"));
							} else if (!memgraphJobsInFront.equals(0)) { // more than 0 is number of jobs are in front of this job
								addExecutionLog(iu.getNumeralFormattedString("GraphPromoteOperation.Log.WaitingOnJobs", memgraphJobsInFront));
							}
		
							// wait for Memgraph lock
							while (!memgraphJobsInFront.equals(0)) {  // wait until there is no more waiting or possible error
								if (stopRequested) {
									trackStopped();
									return;
								}
								Thread.sleep(5000); // wait 5 seconds while no lock is obtained
								memgraphJobsInFront = memgraphUtils.getLock();
							}
		
							// get Memgraph playbook
							String playbookFile = executionContext.evalParameters("{wfn_memgraph_playbook_file}", this);
							String playbookContents = FileUtils.readFileWithAutodetectEncoding(new File(playbookFile));
							String fileName = FileUtils.getFileNameWithoutExtension(Paths.get(playbookFile).getFileName().toString());
							// The UTC timestamp in the name separates playbooks that come from the
							// same file.
							playbookName = "Automate " + fileName + " " + FormattingUtils.dateTimeToInternationalDateTimeString(DateTime.now(DateTimeZone.UTC));
		
							// Create Memgraph playbook
							nlpUtils.createPlaybook(playbookName, playbookContents);
		
							// create Memgraph persistence parameters
							String memgraphUrl = executionContext.evalParameters("{wfn_memgraph_url}", this);
							URI uri = new URI(memgraphUrl);
							String memgraphHostname = uri.getHost();
							// java.net.URI returns -1 when the URL has no explicit port.
							int memgraphPort = uri.getPort();
		
							String memgraphUsername = "";
							String memgraphPassword = "";
		
							// Credentials are optional. A ParameterException leaves both values as
							// empty strings.
							try {
								memgraphUsername = executionContext.evalParametersIfSet("{wfn_memgraph_username}", this);
								memgraphPassword = executionContext.evalParametersIfSet("{wfn_memgraph_password}", this);
							} catch (ParameterException e) {
								// on purpose
							}
		
							// remove previous NLP Graph persistance (best effort)
							try {
								// An earlier persistence is cleared before a new one is created. A
								// failure here is only logged.
								nlpUtils.deleteMemgraphPersistance();
							} catch (Exception e) {
								LOGGER.info("Cannot delete previous NLP Memgraph persistance",  e);
							}
		
							String graphId = nlpUtils.createMemgraphPersistance("Automate " + FormattingUtils.dateTimeToInternationalDateTimeString(DateTime.now(DateTimeZone.UTC)), memgraphHostname, memgraphPort, memgraphUsername, memgraphPassword, playbookName);
							nlpJobSettings.put("graphId", graphId);
						}
						// save volume for consumption reporting
						itemsVolume = executionContext.nuixCase.getStatistics().getAuditSize(scope);

						// submit job to NLP
						NlpAnalyser nlpAnalyzer = executionContext.nuixUtilities.getNlpAnalyser();
						NlpJob nlpJob = nlpAnalyzer.createJob(scopeItems, nlpJobSettings);
						// A null job means the analyser cannot run this job, and the exception is
						// reported by the outer catch.
						if (nlpJob == null) {
							throw new UnsupportedOperationException(iu.getString("AnalyseWithNlpOperation.Error.NlpAnalyzerNotSupported"));
						} else {
							// Setting this start time turns on the no-progress check in
							// updateState.
							nlpJobStartEpoch = DateTime.now(DateTimeZone.UTC).getMillis();
							addExecutionLog(iu.getFormattedString("AnalyseWithNlpOperation.Log.WaitForAnalysis"));
							while (true) {  // main loop
								// stopRequested may be set from outside or by updateState when the
								// job shows no progress.
								if (stopRequested) {
									if (nlpJob != null) {
										try {
											nlpJob.cancel();
										} catch (Exception e) {
											LOGGER.error("Cannot stop job", e);
										}
									}
									trackStopped();
									return;
								}
								Map<String, Object> jobStatus = nlpJob.getStatus();
								if (jobStatus != null) {
									// look for fast job status change
									parseStatusCounts(jobStatus);
									Object jobStatusResponse = jobStatus.get("state");
									if (jobStatusResponse != null) {
										nlpJobStatus = jobStatusResponse.toString();
										// The state is turned into a stage name for display, and
										// the checks below compare it ignoring case.
										stageName = FormattingUtils.constantToCamelCaseFirstUpper(nlpJobStatus);
										if (stageName.equalsIgnoreCase("error")) {
											if (jobStatus.containsKey("error")) {
												// translate certificate error better
												String errorMessage = jobStatus.get("error").toString();
												// Messages about a certificate trust failure are
												// replaced with a localized message that points at
												// this JVM's java.home.
												if (errorMessage.contains("X509Trust")) {
													LOGGER.error("Cannot connect to NLP, " + errorMessage);
													errorMessage = iu.getFormattedString("AnalyseWithNlpOperation.Error.CertificateNotTrusted", System.getProperty("java.home"));
												}
												exception = new IllegalStateException(errorMessage);
											} else {
												exception = new IllegalStateException(SerializationUtils.toJson(jobStatus));
											}
											// This return, like the completion return, still runs
											// the finally cleanup.
											executionState = ExecutionState.ERROR;
											return;
										} else if (stageName.equalsIgnoreCase("completed")) {
											handleErrors();
											trackFinished();
											return;
										}
									}
								}
								// The loop leaves only by return or by an exception. Status is
								// requested once per second.
								Thread.sleep(1000);  // Pause for a second so we don't spin our wheels too much
							}
						}
					} finally {
						// remove Memgraph persistence (best efforts)
						memgraphUtils.releaseLock();
						// Runs after the lock is released, whether the job completed, failed or
						// was stopped.
						closeNlpMemgraph();
					}
				} 
				// Reached only when no items matched the scope, because every exit from the job
				// branch returns or throws.
				handleErrors();
				trackFinished();
				return;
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
	 * Does nothing unless graph output was requested and nlpUtils exists. Each deletion is
	 * attempted on its own, and an IOException turns into a warning, not an error.
	 */
	private void closeNlpMemgraph() {
		if (nlpUtils != null && sendEnrichmentToGraph) {
			// remove Memgraph persistence (best efforts)
			try {
				nlpUtils.deleteMemgraphPersistance();
			} catch (IOException e) {
				LOGGER.error("Cannot delete NLP Memgraph persistance", e);
				addWarning(iu.getFormattedString("AnalyseWithNlpOperation.Log.CannotCleanUpGraph", ExceptionUtils.getExceptionPrintableMessage(e)));
			}
            if (playbookName != null) {
				try {
					nlpUtils.deletePlaybook(playbookName);
				} catch (IOException e) {
					LOGGER.error("Cannot delete NLP Playbook", e);
					addWarning(iu.getFormattedString("AnalyseWithNlpOperation.Log.CannotCleanUpGraph", ExceptionUtils.getExceptionPrintableMessage(e)));
				}
			}
		}
	}

	/**
	 * Logs the upload, enrichment and download totals from the last poll. Each non-zero failure
	 * counter adds a warning.
	 */
	private void handleErrors() {
		// Warnings and errors
		addExecutionLog(iu.getFormattedString("AnalyseWithNlpOperation.Log.UploadedCount",iu.getNumeralString("General.Count.Items",uploadCount)));
		if (uploadFailed > 0) {
			addWarning(iu.getNumeralString("AnalyseWithNlpOperation.Warning.UploadError",uploadFailed));
		}
		addExecutionLog(iu.getFormattedString("AnalyseWithNlpOperation.Log.EnrichedCount",iu.getNumeralString("General.Count.Items",enrichedCount)));
		if (enrichmentErrors > 0) {
			addWarning(iu.getNumeralString("AnalyseWithNlpOperation.Warning.EnrichmentError",enrichmentErrors));
		}
		addExecutionLog(iu.getFormattedString("AnalyseWithNlpOperation.Log.DownloadedCount",iu.getNumeralString("General.Count.Items",downloadCount)));
		if (downloadFailed > 0) {
			addWarning(iu.getNumeralString("AnalyseWithNlpOperation.Warning.DownloadError",downloadFailed));
		}
	}		

	/**
	 * Synchronized because it runs apart from the worker thread. It only acts after the job has
	 * been submitted.
	 */
	@Override
	synchronized public void updateState() {
		if (nlpJobStartEpoch > 0) {
			long elapsedMillis = DateTime.now(DateTimeZone.UTC).getMillis() - nlpJobStartEpoch;
			// Whole minutes elapsed. For example, 20,000 ms gives 0 minutes and already exceeds
			// the 15,000 ms limit.
			long minutes = (elapsedMillis/1000)/60;
			// if no status or unknown status after 15 seconds, then declare error
			if ((nlpJobStatus == null || nlpJobStatus.equalsIgnoreCase("Unknown")) && elapsedMillis > (NO_PROGRESS_ERROR_SECONDS*1000)) {
				exception = new WorkflowExecutionAbortRequested(iu.getFormattedString("AnalyseWithNlpOperation.Error.NoProgress",
						iu.getNumeralString("AnalyseWithNlpOperation.Error.NoProgressFirstMinutes", minutes)));
				executionState = ExecutionState.ERROR;
				stopRequested = true;
			}
		}
	}

	/**
	 * Each item counts three times: upload, enrichment and download. The result is clamped to
	 * 0.0001–0.9999, so the value is never shown as 0 or 1.
	 */
	@Override
	protected double getPercentageComplete() {
		if (itemsInScope == 0) {
			return 0.0001;
		} else {
			// For example, with 100 items, 100 uploaded, 50 enriched and 0 downloaded, the result
			// is 150/300 = 0.5.
			double result = (uploadCount+enrichedCount+downloadCount) / ((double)itemsInScope*3);
			return Math.max(0.0001, Math.min(result, 0.9999));
		}
	}

	@Override
	public String getPrintablePercentageComplete() {
		String result = "";
		double percentageComplete = 0 - 1;
		
		// The starting value of -1 is always replaced here. A NaN result leaves the percentage out
		// of the text.
		percentageComplete = getNormalizedPercentageComplete();
		if(!Double.isNaN(percentageComplete)) {
			result = String.format("%.2f%%", percentageComplete * 100);
		}
		// Parts are joined with " / ": the percentage, then the downloaded count when above 0,
		// then the stage name followed by "...".
		if (downloadCount > 0) {
			if (result.length() > 0) { result += " / ";	}
			result += iu.getNumeralString("General.Count.Items", downloadCount);
		}
		if(stageName != null && stageName.length() > 0) {
			if(result.length() > 0) { result += " / "; }
			String formattedStageName = FormattingUtils.constantUppercaseToUserPrintable(stageName + "...");
			result += formattedStageName;
		}
		return result;
	}

	/**
	 * Builds one event measured in audited bytes of the scope, with a new random event id.
	 */
	@Override
	public Consumption getOperationConsumption() {
		Consumption consumption = new Consumption();
		// event
		ConsumptionEvent consumptionEvent = new ConsumptionEvent();
		consumptionEvent.setConsumptionEventId(UidUtils.getRandom());
		consumptionEvent.setLicenseId(executionContext.licenceSession.getLicenceInfo().getId());
		consumptionEvent.setConsumptionStartEpoch(startDateTime.getMillis());
		if (finishedDateTime != null) {
			consumptionEvent.setConsumptionEndEpoch(finishedDateTime.getMillis());
		} else {
			// When the operation has not finished, the end time equals the start time.
			consumptionEvent.setConsumptionEndEpoch(startDateTime.getMillis());
		}
		consumptionEvent.setPlatformType(ConsumptionPlatformType.NUIX_NLP);
		try {
			// If the NLP URL parameter cannot be evaluated, the platform id is left unset and the
			// event is still returned.
			String nlpHostname = executionContext.evalParameters("{wfn_nlp_url}", this);
			consumptionEvent.setPlatformId(nlpHostname);
		} catch (ParameterException e) {
			LOGGER.error("Cannot evaluate NLP hostname",  e);
		}
		consumptionEvent.setConsumptionType(ConsumptionType.DATA_LOADED);
		consumptionEvent.setUnitType(UnitType.AUDITED_BYTES);
		consumptionEvent.setUnits(itemsVolume);
		if (executionContext.getEngine() != null) {
			consumptionEvent.setJobId(executionContext.getEngine().getJobId());
		}
		consumption.add(consumptionEvent);
		return consumption;
	}

}
