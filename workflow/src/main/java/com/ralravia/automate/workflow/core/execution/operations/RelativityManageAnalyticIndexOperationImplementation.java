/*
 * Runs the analytics index step on a background thread. The thread connects, resolves the
 * workspace and the target index, deals with a job that is already running according to
 * existingJobAction, submits the chosen action, and can then poll until the index's
 * full-population console entry is enabled again. Progress passes to callers through the transient
 * percentageComplete and stageName fields: the worker thread writes them, and
 * getPercentageComplete and getPrintablePercentageComplete read them. A Throwable on the thread is
 * stored in exception and sets the state to ERROR instead of escaping the thread.
 */
package com.ralravia.automate.workflow.core.execution.operations;

import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.workflow.ExecutionState;
import com.ralravia.automate.workflow.core.execution.exceptions.WorkflowExecutionStopRequested;
import com.ralravia.automate.workflow.core.execution.options.relativity.ExistingAnalyticJobAction;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.EligibleObject;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.RelativityAnalyticIndexConsoleStatus;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.RelativityAnalyticIndexStatus;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.RelativityFieldType;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.RelativityIndexType;
import com.ralravia.automate.workflow.core.utils.relativity.RelativityUtils;

import java.util.List;
import java.util.Map;

public class RelativityManageAnalyticIndexOperationImplementation extends RelativityManageAnalyticIndexOperation
{
	private static final LoggerWrapper LOGGER = LogManagerUtils
			.getLogger( RelativityManageAnalyticIndexOperation.class );

	/**
	 * A fraction from 0 to 1, written by the worker thread and returned as is by
	 * getPercentageComplete.
	 */
	private transient double percentageComplete;
	private transient String stageName;
	
	@Override
	protected void startTriggered() throws Exception
	{
		// startTriggered returns as soon as the thread starts; all REST calls and waits happen
		// inside this lambda.
		startTriggerThread = new Thread( () -> {
			try
			{
				// Configure connection details
				initializeRelativityClient(false);
				assertRelativityInstanceLicensed();				

				// Placeholders are resolved and written back into the field, so the logs and error
				// messages below show the resolved value.
				analyticIndexIdentifier = executionContext.evalParameters( analyticIndexIdentifier, this );
				// The workspace comes from the {relativity_workspace_id} parameter. A non-numeric
				// value makes parseLong throw, and the catch below records that as an error.
				Long workspaceArtifactId = Long
						.parseLong( executionContext.evalParameters( "{relativity_workspace_id}", this ) );

				EligibleObject eligibleIndex = null;
				stageName = iu.getString("RelativityManageAnalyticIndexOperation.Stage.GettingAnalyticIndex");
				percentageComplete = 0.10;
				// The indexes come back grouped by type, and only the list for the configured
				// indexType is searched.
				Map<RelativityIndexType, List<EligibleObject>> analyticIndexes = this.relativityRestClient.queryAnalyticIndexes(workspaceArtifactId);
				if(indexType == RelativityIndexType.CLASSIFICATION) {
					eligibleIndex = RelativityUtils.getInstance().filterEligibleObject(analyticIndexIdentifier, analyticIndexIdentifierType, analyticIndexes.get(RelativityIndexType.CLASSIFICATION), RelativityFieldType.ANALYTICS_INDEX);
				} else if (indexType == RelativityIndexType.CONCEPTUAL) {
					eligibleIndex = RelativityUtils.getInstance().filterEligibleObject(analyticIndexIdentifier, analyticIndexIdentifierType, analyticIndexes.get(RelativityIndexType.CONCEPTUAL), RelativityFieldType.ANALYTICS_INDEX);
				}

				// Also reached when indexType is neither CLASSIFICATION nor CONCEPTUAL, since
				// neither branch above assigns a match.
				if (eligibleIndex == null) {
					throw new Exception( iu.getFormattedString("RelativityManageAnalyticIndexOperation.Exception.MissingAnalyticIndex", indexType.toString(), String.valueOf(analyticIndexIdentifier)));
				}
				
				addExecutionLog( iu.getFormattedString("RelativityManageAnalyticIndexOperation.Log.AnalyticIndex",eligibleIndex.getName(), String.valueOf(eligibleIndex.getArtifactId())));
				addExecutionLog( iu.getFormattedString("RelativityManageAnalyticIndexOperation.Log.IndexType",indexType.toString()));
				addExecutionLog( iu.getFormattedString("RelativityManageAnalyticIndexOperation.Log.IndexAction",analyticIndexAction.toString()));
								
				// A status with a non-null current step is taken to mean that a job is already
				// running on this index.
				RelativityAnalyticIndexStatus indexStatusInfo = relativityRestClient.getAnalyticIndexJobStatus(workspaceArtifactId, eligibleIndex.getArtifactId(), indexType);
				
				// If status is not null  
				if(indexStatusInfo != null) {
					// If current step is something other than null, we have a job running
					if(indexStatusInfo.getCurrentStep() != null){

						// If we're told to stop, then wait for it; otherwise, skip and stop now.
						if(existingJobAction == ExistingAnalyticJobAction.SKIP) {
							addExecutionLog(iu.getString("RelativityManageAnalyticIndexOperation.Info.JobIsRunningSkipping"));
							// SKIP leaves the running job alone and finishes without submitting
							// anything.
							percentageComplete = 0.99;
							trackFinished();
							return;
						}else if(existingJobAction == ExistingAnalyticJobAction.STOP) {

							addExecutionLog(iu.getString("RelativityManageAnalyticIndexOperation.Info.JobIsRunningStopping"));
							relativityRestClient.cancelAnalyticJob(workspaceArtifactId, eligibleIndex.getArtifactId(), indexType);

							// Wait until the running job has actually stopped
							addExecutionLog(iu.getString("RelativityManageAnalyticIndexOperation.Info.WaitingForJobToStop"));
							stageName = iu.getString("RelativityManageAnalyticIndexOperation.Stage.Stopping");
							RelativityAnalyticIndexStatus cancelStatus = null;
							// Ends only when the populateIndexFull console entry reports enabled,
							// which is taken as the cancelled job having stopped, or when a stop
							// request throws.
							for(;;) {
								if(stopRequested)
								{ throw new WorkflowExecutionStopRequested(); }

								// Check index status info
								cancelStatus = relativityRestClient.getAnalyticIndexJobStatus(workspaceArtifactId, eligibleIndex.getArtifactId(), indexType);
								if (cancelStatus!= null) {

									// Look for full population batch job status
									boolean indexJobFinished = false;
									if (cancelStatus.getConsoleStatuses() != null) {
										for (RelativityAnalyticIndexConsoleStatus consoleStatus : cancelStatus.getConsoleStatuses() ) {									
											if(consoleStatus.getIdentifier().equals("populateIndexFull")) {
												indexJobFinished = consoleStatus.getEnabled();
												break;
											}
										}
									}

									// Has the full population job become available again?
									if(indexJobFinished) {
										// Waits a further five seconds after the entry becomes
										// enabled, before moving on to submit the new job.
										Thread.sleep(5000);
										break;
									}
								}	
								// Throttle REST API usage
								Thread.sleep(1000);
							}
						}
					}
					// Logs the document count only when the service reports a non-zero value.
					if (indexStatusInfo.getSearchableSetCount() != null && indexStatusInfo.getSearchableSetCount() != 0) {
						addExecutionLog(iu.getFormattedString("RelativityManageAnalyticIndexOperation.Log.DocumentsInScope", indexStatusInfo.getSearchableSetCount())); 
					}
				}
				
				// The job is submitted with the configured action whether or not a previous job
				// was stopped.
				stageName = iu.getString("RelativityManageAnalyticIndexOperation.Stage.PreparingIndex");
				percentageComplete = 0.20;

				// Submit the analytic index job
				relativityRestClient.submitAnalyticIndexJob(workspaceArtifactId, eligibleIndex.getArtifactId(), analyticIndexAction, indexType);

				if(waitForCompletion) {
					addExecutionLog( iu.getString("RelativityManageAnalyticIndexOperation.Log.WaitingForCompletion" ));

					// Latches true at the first status with a current step. Before that, polls are
					// ignored, so an entry that is already enabled before the new job begins is
					// not read as completion.
					boolean analyticsJobStarted = false;
					RelativityAnalyticIndexStatus status = null;
					for(;;) {
						if(stopRequested)
						{ throw new WorkflowExecutionStopRequested(); }

						status = relativityRestClient.getAnalyticIndexJobStatus(workspaceArtifactId, eligibleIndex.getArtifactId(), indexType);
						if(status != null) {
							// Beginning of analytics process when current step is initialized
							if(status.getCurrentStep() != null)	{
								analyticsJobStarted = true;
							}
								
							// Once current step not null, track status, else do nothing until step isn't null
							if(analyticsJobStarted)	{
								// Update stageName
								if (status.getSecondaryStatusText() != null) {
									// The stage shows the primary status text, with the secondary
									// text in parentheses when there is one.
									stageName = status.getStatusText() + " (" + status.getSecondaryStatusText() + ")";
								}
								else {
									stageName = status.getStatusText();
								}

								// Look for full population batch job status
								boolean indexJobFinished = false;
								if (status.getConsoleStatuses() != null) {
									for (RelativityAnalyticIndexConsoleStatus consoleStatus : status.getConsoleStatuses() ) {									
										if(consoleStatus.getIdentifier().equals("populateIndexFull")) {
											indexJobFinished = consoleStatus.getEnabled();
											break;
										}
									}
								}

								// If analytics indexing done
								if(indexJobFinished) {
									// Pause and log doc pop before exit
									Thread.sleep(10000);
									// Log doc pop
									if(status.getSearchableSetCount() != null) {
										// Runs after a ten-second pause, so the logged count comes
										// from the last status fetched before that pause.
										addExecutionLog(iu.getFormattedString( "RelativityManageAnalyticIndexOperation.Log.DocumentsIndexed", status.getSearchableSetCount()));
									}
									break;
								} else {
									// Maps step progress into the 20% to 95% band. For example,
									// step 3 of 4 gives 0.2 + 0.75 × 0.75 = 0.7625.
									percentageComplete = 0.2 + (( (double) status.getCurrentStep() / status.getTotalSteps()) * 0.75);
								}
							}
						}
						// Throttle REST API usage
						Thread.sleep(1000);
					}
				}

				// Report 99% rather than 100%, as processing may still continue after this operation finishes.
				percentageComplete = 0.99;
				// Reached for both paths, waiting or not, but not after a SKIP, which returns
				// earlier.
				trackFinished();

			}
			catch( Throwable e )
			{
				// A stop request thrown from either polling loop is also caught here and recorded
				// the same way.
				LOGGER.error( "Operation unchecked exception", e );
				exception = e;
				executionState = ExecutionState.ERROR;
			}

		} );

		// Naming the thread after the operation makes it identifiable in thread dumps and logs.
		startTriggerThread.setName( "Automate - Operation " + getOperationName() );
		startTriggerThread.start();
	}

	@Override
	protected double getPercentageComplete()
	{
		return percentageComplete;
	}

	@Override
	public String getPrintablePercentageComplete()
	{
		// Formats the normalized fraction to two decimals and appends the stage. For example, 0.2
		// gives "20.00% / " followed by the stage name; with NaN, only " / " and the stage remain.
		String result = "";
		double percentageComplete = -1;
		percentageComplete = this.getNormalizedPercentageComplete();

		if ( !Double.isNaN( percentageComplete ) )
		{
			result = String.format( "%.2f%%", percentageComplete * 100 );
		}

		if ( stageName != null && stageName.length() > 0 )
		{
			result += " / " + stageName;
		}

		return result;
	}
}
