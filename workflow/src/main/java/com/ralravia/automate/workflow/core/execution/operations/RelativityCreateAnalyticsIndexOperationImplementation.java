package com.ralravia.automate.workflow.core.execution.operations;

import com.ralravia.automate.utils.general.FileUtils;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.workflow.ExecutionState;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.AnalyticIndexRequest;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.AssociatedResourcePoolType;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.EligibleObject;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.RelativityFieldType;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.RelativityIndexType;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.RequestIdentifier;
import com.ralravia.automate.workflow.core.utils.relativity.RelativityUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Runtime half of the create analytics index operation: resolves the saved search, analytics
 * server and optional lists against the current workspace, then creates one index through the REST
 * client on a worker thread.
 */
public class RelativityCreateAnalyticsIndexOperationImplementation extends RelativityCreateAnalyticsIndexOperation {
	private final static LoggerWrapper LOGGER = LogManagerUtils.getLogger(RelativityCreateAnalyticsIndexOperation.class);
	/**
	 * Progress is only coarse: it is 0.25 while the request is being built and 0.99 once the index
	 * exists; trackFinished reports the end.
	 */
	private transient double percentageComplete;
	private transient String stageName;
	
	/**
	 * Initiates execution of this operation.  Generally, workflow execution runs sequentially
	 * one operation after another.  In order to prevent the tracking thread from freezing until
	 * the operation finishes, operations should launch separate threads to do their work
	 * and the primary execution thread should be free to watch over progress, handle
	 * interuptions and perform cleanup if needed
	 * @throws Exception Any exceptions resulting from operation processing.
	 */
	@Override
	protected void startTriggered() throws Exception {
		// Prepare the start trigger thread so it can be kicked off later
		startTriggerThread = new Thread(()->{
			// Any failure, including a missing saved search or analytics server, is caught below
			// and turned into the ERROR state instead of escaping the thread.
			try {
				initializeRelativityClient(false);
				// Verify Relativity has required licenses for this operation
				assertRelativityInstanceLicensed();

				// Parameters are evaluated in place, so the fields keep their resolved values
				// after this run.
				name = executionContext.evalParameters(name, this);
				savedSearchIdentifier = executionContext.evalParameters(savedSearchIdentifier, this);
				analyticsServerIdentifier = executionContext.evalParameters(analyticsServerIdentifier, this);
				// Throws NumberFormatException if no workspace id has been set, which ends up in
				// the ERROR state.
				Long workspaceArtifactId = Long.parseLong(executionContext.evalParameters("{relativity_workspace_id}", this));
				
				stageName = iu.getString("RelativityCreateAnalyticsIndexOperation.Stage.CreatingAnalyticIndex");
				
				percentageComplete = 0.25;
				AnalyticIndexRequest index = new AnalyticIndexRequest();
				index.setName(name);
				
				addExecutionLog(iu.getFormattedString("RelativityCreateAnalyticsIndexOperation.Log.Name",name));
				addExecutionLog(iu.getFormattedString("RelativityCreateAnalyticsIndexOperation.Log.IndexType",indexType.toString()));
				index.setOrder(order);
				index.setActive(true);
				
				// The searches list is fetched once and reused for the training set lookup further
				// down.
				List<EligibleObject> eligibleSearches = relativityRestClient.querySearchesForWorkspace(workspaceArtifactId);

				EligibleObject eligibleSearch = (RelativityUtils.getInstance().filterEligibleObject(savedSearchIdentifier, savedSearchIdentifierType, eligibleSearches, RelativityFieldType.SAVED_SEARCH));
				// A saved search that cannot be matched stops the operation before anything is
				// created.
				if (eligibleSearch == null) {
					throw new Exception(iu.getFormattedString("RelativityCreateAnalyticsIndexOperation.Exception.MissingSavedSearch", String.valueOf(savedSearchIdentifier)));
				}
				addExecutionLog(iu.getFormattedString("RelativityCreateAnalyticsIndexOperation.Log.SavedSearchIdentifier", eligibleSearch.getName() + ":" + String.valueOf(eligibleSearch.getArtifactId())));
				index.setSearchableSet(new RequestIdentifier(eligibleSearch.getArtifactId()));
				
				// Analytics servers are only looked up among those tied to the workspace's
				// resource pool, so a server outside that pool is reported as missing.
				EligibleObject resourcePool = relativityRestClient.getWorkspaceResourcePoolArtifactId(workspaceArtifactId);
				List<EligibleObject> eligibleAnalyticServers = relativityRestClient.queryAssociatedResourcePoolObject(resourcePool.getArtifactId(),AssociatedResourcePoolType.ANALYTICS_SERVERS);
				
				EligibleObject eligibleAnalyticsServer = RelativityUtils.getInstance().filterEligibleObject(
						analyticsServerIdentifier,
						analyticsServerIdentifierType,
						eligibleAnalyticServers,
						RelativityFieldType.ANALYTICS_SEVER);
				if (eligibleAnalyticsServer == null) {
					throw new Exception(iu.getFormattedString("RelativityCreateAnalyticsIndexOperation.Exception.MissingAnalyticsServer", String.valueOf(analyticsServerIdentifier)));
				}
				addExecutionLog(iu.getFormattedString("RelativityCreateAnalyticsIndexOperation.Log.AnalyticsServerIdentifier", eligibleAnalyticsServer.getName() + ":" + String.valueOf(eligibleAnalyticsServer.getArtifactId())));
				
				index.setAnalyticsServer(new RequestIdentifier(eligibleAnalyticsServer.getArtifactId()));
				
				if (useEmailRecipients) {
					// A null file name becomes an empty string before evaluation, so the file load
					// below is given an empty path.
					if (emailRecipientsFile == null) {
						emailRecipientsFile = "";
					}
					emailRecipientsFile = executionContext.evalParameters(emailRecipientsFile, this);
					
					List<Object[]> emailRecipients = FileUtils.loadVariableColumnTsv(new File(emailRecipientsFile));
					// The first row of the TSV is a header and is dropped; an empty file adds no
					// recipients.
					if (emailRecipients.size() > 0) {
						emailRecipients.remove(0);
					}
					addExecutionLog(iu.getFormattedString("RelativityCreateAnalyticsIndexOperation.Log.EmailRecipients", emailRecipientsFile));
					for (Object[] row : emailRecipients) {
						// Only the first column of each row is used, and each value gets parameter
						// substitution.
						String emailRecipient = row[0].toString();
						// Parameter substitution:
						emailRecipient = executionContext.evalParameters(emailRecipient, this);
						index.getEmailNotificationRecipients().add(emailRecipient);
					}
				}
				// Set the parameters if analytic index type is Conceptual
				if (indexType == RelativityIndexType.CONCEPTUAL) {
					if (useStopWords) {
						if (stopWordsFile == null) {
							stopWordsFile = "";
						}
						stopWordsFile = executionContext.evalParameters(stopWordsFile, this);
						
						List<Object[]> stopWords = FileUtils.loadVariableColumnTsv(new File(stopWordsFile));
						if (stopWords.size() > 0) {
							stopWords.remove(0);
						}
						addExecutionLog(iu.getFormattedString("RelativityCreateAnalyticsIndexOperation.Log.StopWords", stopWordsFile));
						List<String> words = new ArrayList<String>();
						for (Object[] row : stopWords) {
							String stopWord = row[0].toString();
							// Parameter substitution:
							stopWord = executionContext.evalParameters(stopWord, this);
							words.add(stopWord);
						}
						// Stop words are sent as one string with a carriage return between words,
						// for example "a\rthe\rof".
						index.setConceptStopWords(String.join("\r", words));
					}
					index.setContinueIndexStepsToCompletion(continueIndexStepsToCompletion);
					if (continueIndexStepsToCompletion) {
						addExecutionLog(iu.getString("RelativityCreateAnalyticsIndexOperation.Log.ContinueIndexStepsToCompletion"));
					}
					if (useDimensions) {
						index.setDimensions(dimensions);
						addExecutionLog(iu.getFormattedString("RelativityCreateAnalyticsIndexOperation.Log.Dimensions",String.valueOf(dimensions)));
					}
					index.setEnableEmailHeaderFilter(enableEmailHeaderFilter);
					if (enableEmailHeaderFilter) {
						addExecutionLog(iu.getString("RelativityCreateAnalyticsIndexOperation.Log.EnableEmailHeaderFilter"));
					}
					index.setOptimizeTrainingSet(optimizeTrainingSet);
					if (optimizeTrainingSet) {
						addExecutionLog(iu.getString("RelativityCreateAnalyticsIndexOperation.Log.OptimizeTrainingSet"));
					}
					index.setRemoveDocumentsThatErroredDuringPopulation(removeDocumentsThatErroredDuringPopulation);
					if (removeDocumentsThatErroredDuringPopulation) {
						addExecutionLog(iu.getString("RelativityCreateAnalyticsIndexOperation.Log.RemoveDocumentsThatErroredDuringPopulation"));
					}
					index.setRemoveEngSignaturesAndFooters(removeEnglishSignaturesAndFooters);
					if (removeEnglishSignaturesAndFooters) {
						addExecutionLog(iu.getString("RelativityCreateAnalyticsIndexOperation.Log.RemoveEnglishSignaturesAndFooters"));
					}
					// Filter names from the file are matched by exact, case sensitive name against
					// the workspace filters; names with no match are skipped without a warning.
					if (useRepeatedContentFilters) {
						if (repeatedContentFiltersFile == null) {
							repeatedContentFiltersFile = "";
						}
						repeatedContentFiltersFile = executionContext.evalParameters(repeatedContentFiltersFile, this);
						
						List<Object[]> repeatedContents = FileUtils.loadVariableColumnTsv(new File(repeatedContentFiltersFile));
						if (repeatedContents.size() > 0) {
							repeatedContents.remove(0);
						}
						addExecutionLog(iu.getFormattedString("RelativityCreateAnalyticsIndexOperation.Log.RepeatedContentFilters", repeatedContentFiltersFile));
						index.setRepeatedContentFilters(new ArrayList<RequestIdentifier>());
						List<EligibleObject> repeatedContentFilters = relativityRestClient.queryRepeatedFilters(workspaceArtifactId);
						
						for (Object[] row : repeatedContents) {
							String repeatedContentFilter = row[0].toString();
							// Parameter substitution:
							repeatedContentFilter = executionContext.evalParameters(repeatedContentFilter, this);
							// Match this filter to eligibles from Relativity
							for (EligibleObject filter : repeatedContentFilters) {
								// The break keeps a duplicate Relativity filter name from adding a
								// second identifier; a name listed twice in the file is still
								// added twice.
								if (filter.getName().equals(repeatedContentFilter)) {
									index.getRepeatedContentFilters().add(new RequestIdentifier(filter.getArtifactId()));
									break;
								}
							}
						}
					}
					if (useTrainingSet) {
						// The training set is resolved from the same saved search list as the
						// searchable set.
						trainingSavedSearchIdentifier = executionContext.evalParameters(trainingSavedSearchIdentifier, this);
						EligibleObject eligibleTrainingSearch = (RelativityUtils.getInstance().filterEligibleObject(trainingSavedSearchIdentifier, trainingSavedSearchIdentifierType, eligibleSearches, RelativityFieldType.SAVED_SEARCH));
						if (eligibleTrainingSearch == null) {
							throw new Exception(iu.getFormattedString("RelativityCreateAnalyticsIndexOperation.Exception.MissingSavedSearch", String.valueOf(trainingSavedSearchIdentifier)));
						}
						addExecutionLog(iu.getFormattedString("RelativityCreateAnalyticsIndexOperation.Log.TrainingSavedSearchIdentifier", eligibleTrainingSearch.getName() + ":" + String.valueOf(eligibleTrainingSearch.getArtifactId())));
						index.setTrainingSet(new RequestIdentifier(eligibleTrainingSearch.getArtifactId()));
					}
				}
				// Create the analytic index using Relativity Rest Client
				long artifactId = relativityRestClient.createAnalyticIndex(workspaceArtifactId, index, indexType);
				addExecutionLog(iu.getFormattedString("RelativityCreateAnalyticsIndexOperation.Log.CreatedIndex", name + ":" + String.valueOf(artifactId)));
				
				percentageComplete = 0.99;
				
				// We have completed our work, let system know we're done
				trackFinished();
			} catch (Throwable e) {
				LOGGER.error("Operation unchecked exception",e);
				exception = e;
				executionState = ExecutionState.ERROR;
			}
		});
		
		// The thread will identify itself
		startTriggerThread.setName("Automate - Operation " + getOperationName()); 
		
		// We start the thread here, this method returns to called after this starting
		// the thread
		startTriggerThread.start();
	}
	
	/**
	 * Used by system to calculate operation progress percentage.  When writing
	 * an operation, it is recommended that you track progress so that the overall
	 * workflow execution can show a progress percentage.  In order to do this it is
	 * recommended to keep a private field which tracks the percentage complete.  You
	 * should update this during proessing work as best you are able.
	 * @return The fraction of the work completed so far
	 */
	@Override
	protected double getPercentageComplete(){ return percentageComplete; }
	
	/**
	 * Used in grid to display progress information.  You can override the
	 * default implementation in order to provide more details here.  For example,
	 * maybe you want to show some specific count.  A common thing to do here is
	 * call the parent implementation and fetch the minimal progress percentage information,
	 * store that in the value "result" variable you see below, then append some additional
	 * info to the string.
	 * @return A string representing the operations progress, default implementation
	 * shows progress percentage if getPercentageComplete() returns a valid percentage (not -1)
	 */
	@Override
	public String getPrintablePercentageComplete(){
		// Output looks like "25.00% / <stage name>", and it is just the stage name when the
		// normalized value is NaN.
		String result = "";
		double percentageComplete = -1;
		percentageComplete = getNormalizedPercentageComplete();
		if(!Double.isNaN(percentageComplete)){
			result = String.format("%.2f%%", percentageComplete * 100);
		}
		if(stageName != null && stageName.length() > 0){
			result = result + " / " + stageName;
		}
		return result;
	}
}
