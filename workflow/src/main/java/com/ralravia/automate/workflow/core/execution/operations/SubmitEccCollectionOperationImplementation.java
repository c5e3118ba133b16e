package com.ralravia.automate.workflow.core.execution.operations;

import com.ralravia.automate.utils.ecc.internal.EccCollectableSource;
import com.ralravia.automate.utils.ecc.internal.EccCollectableSources;
import com.ralravia.automate.utils.ecc.internal.EccCollectionStrategy;
import com.ralravia.automate.utils.ecc.internal.EccUtils;
import com.ralravia.automate.utils.ecc.responses.cases.Case;
import com.ralravia.automate.utils.ecc.responses.collections.CollectionByConfiguration;
import com.ralravia.automate.utils.ecc.responses.collections.CollectionByPath;
import com.ralravia.automate.utils.ecc.responses.collections.CollectionComputer;
import com.ralravia.automate.utils.ecc.responses.collections.CollectionJob;
import com.ralravia.automate.utils.ecc.responses.collections.CollectionResponse;
import com.ralravia.automate.utils.ecc.responses.collections.EccCollectionArguments;
import com.ralravia.automate.utils.ecc.responses.computers.Computer;
import com.ralravia.automate.utils.ecc.responses.configurations.Configuration;
import com.ralravia.automate.utils.ecc.responses.jobs.Job;
import com.ralravia.automate.utils.ecc.responses.tasks.Task;
import com.ralravia.automate.utils.general.SerializationUtils;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.workflow.ExecutionState;
import com.ralravia.automate.workflow.core.execution.exceptions.WorkflowExecutionStopRequested;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The work runs on a separate thread so the caller can poll progress and stage name while
 * collections are launched and monitored.
 */
public class SubmitEccCollectionOperationImplementation extends SubmitEccCollectionOperation {
	
	private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(SubmitEccCollectionOperation.class);

	/**
	 * Progress runs from 0.1 after setup up to 0.99 at the end; it is written on the worker thread
	 * and read by the polling methods.
	 */
	private transient double percentageComplete;
	private transient String stageName;

	private transient EccUtils eccUtils;

	@Override
	protected void startTriggered() throws Exception {
		
		startTriggerThread = new Thread(() ->{
			try {

				eccUtils = EccUtils.getInstance();
				initializeEccClient();
				
				stageName = iu.getString("SubmitEccCollectionOperation.Stage.PreparingForCollection");
				percentageComplete = 0.1;

				collectionName = executionContext.evalParameters(collectionName, this);
				addExecutionLog(iu.getFormattedString("SubmitEccCollectionOperation.Log.CollectionName", collectionName));

				if (overrideDestinationLocation){
					destinationLocation = executionContext.evalParameters(destinationLocation, this);
					addExecutionLog(iu.getFormattedString("SubmitEccCollectionOperation.Log.CollectionLocation", destinationLocation));
				} else {
					// With no override an empty destination is sent, so a value left over in the
					// field is never used.
					destinationLocation = "";
				}

				// Get case to submit collection to...
				int collectionCaseId = executionContext.evalIntParameter("{ecc_case_id}", this);
				String collectionCaseName = executionContext.evalParameters("{ecc_case_name}", this);

				// The case and configuration ids come from workflow variables set by earlier
				// operations, so parameter values are resolved at run time rather than from form
				// fields.
				Case collectionCase = eccRestClient.getCase(collectionCaseId);
				if (collectionCase == null) {
					throw new Exception(iu.getFormattedString("SubmitEccCollectionOperation.Error.CannotFindCase", collectionCaseName, String.valueOf(collectionCaseId)));
				}
				addExecutionLog(iu.getFormattedString("SubmitEccCollectionOperation.Log.CaseName", collectionCase.getName(), String.valueOf(collectionCaseId)));


				// Get configuration to use to collect with
				String collectionConfigurationName = executionContext.evalParameters("{ecc_configuration_name}", this);
				int collectionConfigurationId = executionContext.evalIntParameter("{ecc_configuration_id}", this);
				Configuration collectionConfiguration = eccRestClient.getConfigurationForId(collectionConfigurationId);
				if (collectionConfiguration == null) {
					throw new Exception(iu.getFormattedString("SubmitEccCollectionOperation.Error.CannotFindConfiguration", collectionConfigurationName, String.valueOf(collectionConfigurationId)));
				}
				addExecutionLog(iu.getFormattedString("SubmitEccCollectionOperation.Log.ConfigurationName", collectionConfiguration.getName(), String.valueOf(collectionConfigurationId)));
				List<String> taskNames = new ArrayList<>();
				for (Task task: collectionConfiguration.getTasks()) {
					taskNames.add(task.getTaskType().getDescription());
				}

				addExecutionLog(iu.getFormattedString("SubmitEccCollectionOperation.Log.ConfigurationType", "(" + String.join(", ", taskNames) + ")"));
				
				// Collect collection IDs and their corosponding job IDs
				int jobCount = 0;
				Map<Integer, Set<Integer>> collectionIdToJobIds = new HashMap<Integer,Set<Integer>>();

				// Gather the known computers and the collection sources from the variable
				Map<String, Computer> existingComputers = getComputerIdMap();
				List<EccCollectableSource> eccCollectableSources = new ArrayList<EccCollectableSource>();
				String collectionSourcesJson = executionContext.evalParameters("{wfn_ecc_collection_sources}", this);
				// If the variable is unset, evaluation returns the placeholder text unchanged,
				// which is treated as no sources rather than parsed as JSON.
				if (!collectionSourcesJson.equals("{wfn_ecc_collection_sources}")) {
					EccCollectableSources sources = SerializationUtils.fromJson(collectionSourcesJson, EccCollectableSources.class);
					eccCollectableSources = sources.getSources();
				}

				// With nothing to collect the operation ends with a warning instead of an error,
				// skipping the wait loop.
				if(eccCollectableSources == null || eccCollectableSources.size() == 0) {
					
					// No sources to collect from, warn and finish
					addWarning(iu.getString("SubmitEccCollectionOperation.Error.NoCollectionSources"));
					percentageComplete = 0.99;
					trackFinished();
					return;
				}
				
				// The counter starts at 1 and numbers each source in list order; it is not
				// advanced for sources whose computer is unknown, but is advanced after a failed
				// launch.
				int collectionCount = 1;
				for (EccCollectableSource source : eccCollectableSources) {

					if (stopRequested) {
						throw new WorkflowExecutionStopRequested();
					}

					String computerGuid = source.getComputerGuid();

					// Make sure machine exists
					if (!existingComputers.containsKey(computerGuid)) {
						addWarning(iu.getFormattedString("SubmitEccCollectionOperation.Warning.FailedToFindComputer", source.getName()));
						// An unknown computer skips that source and continues with the rest.
						continue;
					}

					// Construct launch collection request parameters
					EccCollectionArguments collectionArguments = new EccCollectionArguments(collectionCaseId, collectionConfigurationId, destinationLocation, source.getSourceCustomPaths());

					// Only IOException from a launch is downgraded to a warning; any other
					// exception ends the whole operation in the outer catch.
					try {
						CollectionResponse response;

						// If strategy is custom paths, we have to collect by path...
						if (source.getSourceStrategy() == EccCollectionStrategy.CUSTOM_PATH) {

							CollectionByPath arguments = collectionArguments.getCollectionByPathArgument();
							arguments.setName(getCollectionPart(collectionName, collectionCount, eccCollectableSources.size()));
							arguments.setComputerId(computerGuid);

							response = eccRestClient.launchCollection(arguments);

						} else {

							// Otherwise collect by configuration

							CollectionByConfiguration arguments = collectionArguments.getCollectionByConfigurationArgument();
							arguments.setName(getCollectionPart(collectionName, collectionCount, eccCollectableSources.size()));
							arguments.setComputerId(computerGuid);

							response = eccRestClient.launchCollection(arguments);
						}

						// Track the jobs created by this machine's collection
						int collectionId = response.getCollectionId();
						Set<Integer> jobIds = new HashSet<>();
						for (CollectionComputer computer : response.getComputers()) {
							for (CollectionJob collectionJob : computer.getJobs()) {
								jobCount++;
								jobIds.add(collectionJob.getId());
							}
						}

						// Keyed by collection id so polling can request all jobs at once; jobCount
						// stays the total used as the progress denominator.
						collectionIdToJobIds.put(collectionId, jobIds);

					} catch (IOException e) {
						addWarning(iu.getFormattedString("SubmitEccCollectionOperation.Warning.FailedToLaunchCollection", source.getName(), e.getMessage()));
					}
					
					collectionCount++;
				}

				// Well it seems at least 1 collection was submitted
				if (collectionIdToJobIds.keySet().size() > 0) {

					String jobCountTranslation = iu.getNumeralString("SubmitEccCollectionOperation.Log.JobCount", jobCount); 
					addExecutionLog(iu.getNumeralFormattedString("SubmitEccCollectionOperation.Log.CollectionCount", collectionIdToJobIds.keySet().size(), jobCountTranslation));
				
					if (waitForCollectionToFinish) {

						addExecutionLog(iu.getString("SubmitEccCollectionOperation.Log.WaitingForCollectionToFinish"));

						List<Job> jobs = null;
						Set<Integer> finishedJobIds = new HashSet<>();
						while (true) {

							if (stopRequested) {
								throw new WorkflowExecutionStopRequested();
							}

							// A null response skips this round and polls again after the sleep.
							jobs = eccRestClient.getJobsForCollections(collectionIdToJobIds.keySet());

							if(jobs != null){

								boolean allCollectionsFinished = true;

								// Tracks the actual progress of number of jobs finished,
								// Jobs that are currently collecting, or uploading
								// Will be each represented by a floating point number between 0 and 1
								// with a total max of number of jobs
								// So if 1 job is 50% done collecting, the number would be 0.5
								// if every job is 50% done, then it would be 0.5 * jobCount
								// 
								// Finished jobs are counted as a full 1.0. So jobs finished / total jobs == completed percentage
								double totalJobProgress = 0d;


								for(Job job : jobs){

									// Look at job, if current state is part of the finished states
									// it could mean it succeeded, or it could mean it faile
									// We just care for the collection part part so we just check if its finished
									// for the PercentageComplete property, then we determine if it was successful
									// below when its time to log results
									boolean isJobFinished = isJobInFinishedState(job);

									// Has the job been started yet?
									if(isJobInWaitingState(job)){

										allCollectionsFinished = false;
										// A job still waiting keeps the loop going and adds
										// nothing to progress.
										continue;
									}


									// The job is collecting files but is not finished yet:
									// add the ratio of bytes collected to bytes to collect
									// to the total job progress
									if(job.getBytesCollected() != null && jobCollectsFiles(job) && isJobFinished == false && job.getBytesToCollect() != 0){
										
										totalJobProgress += job.getBytesCollected() / (double) job.getBytesToCollect();
									}

									if(isJobFinished){
										finishedJobIds.add(job.getId());
										totalJobProgress += 1d;
									}
									
									// Once a job is found unfinished, the flag stays false
									if(allCollectionsFinished == true){
										allCollectionsFinished = isJobFinished;
									}
								}

								// How many jobs have finished
								stageName = iu.getFormattedString("SubmitEccCollectionOperation.Stage.RunningCollections", String.valueOf(finishedJobIds.size()), String.valueOf(jobCount));

								// Map job progress onto the range from 10% to 100%
								percentageComplete = 0.1 + totalJobProgress / jobCount * 0.9;

								// If all collections are done
								if(allCollectionsFinished){

									// Refresh job data before counting the results
									jobs = eccRestClient.getJobsForCollections(collectionIdToJobIds.keySet());
									int finishedJobCount = 0;
									int failedJobCount = 0;

									// Count how many succeeded and how many failed
									for(Job job : jobs){
										
										boolean jobFinishedSuccessfully = wasJobSuccessful(job);

										if(jobFinishedSuccessfully){
											finishedJobCount++;
										}
										else{
											failedJobCount++;
										}
									}

									// Only log if a minimum number of jobs have been finished
									if(finishedJobCount >= 1){
										addExecutionLog(iu.getNumeralString("SubmitEccCollectionOperation.Log.FinishedJobs", finishedJobCount));
									}

									// Only log failed job warning if a number are failed
									if(failedJobCount >= 1){
										addWarning(iu.getNumeralString("SubmitEccCollectionOperation.Log.FailedJobs", failedJobCount));
									}

									// Stop polling
									break;
								}
							}

							// Give ECC some time to refresh stats
							Thread.sleep(500);
						}
					}

				// We failed to submit a collection from any machine specified in the collection sources
				// Definitely warn user
				} else {	

					// collectionCount - 1 is the number of sources that reached a launch attempt;
					// sources skipped for unknown computers are not counted.
					addWarning(iu.getNumeralString("SubmitEccCollectionOperation.Log.FailedCollections", collectionCount - 1));
				}

				percentageComplete = 0.99;
				trackFinished();
			} catch (Throwable exc) {
				// Any failure, including a stop request, is stored on the operation and marks it
				// as errored instead of escaping the thread.
				LOGGER.error("Operation unchecked exception", exc);
				exception = exc;
				executionState = ExecutionState.ERROR;
			}
		});

		startTriggerThread.setName("Automate - Operation " + getOperationName());
		startTriggerThread.start();
	}
	
	@Override
	protected double getPercentageComplete() {
		return percentageComplete;
	}

	@Override
	public String getPrintablePercentageComplete() {
		String result = "";
		double percentageComplete = -1.0;

		percentageComplete = getNormalizedPercentageComplete();

		// A NaN value prints no percentage, leaving only the stage name if one is set.
		if (!Double.isNaN(percentageComplete)) {
			// A normalized 0.6625 prints as "66.25%".
			result = String.format("%.2f%%", percentageComplete * 100);
		}

		if (stageName != null && stageName.length() > 0) {
			result = result + " / " + stageName;
		}
		return result;
	}

}
