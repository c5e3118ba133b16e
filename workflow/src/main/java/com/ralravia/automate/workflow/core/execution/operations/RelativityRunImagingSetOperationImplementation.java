/*
 * Runs a Relativity imaging set on a background thread. It resolves the workspace and the imaging
 * set, then stops or leaves any job already running on that set, and submits a new run when no job
 * is left running. It can then poll the set's status once a second until the job ends. The worker
 * thread writes percentageComplete and stageName at each stage, and the two progress methods read
 * them: 0.1 during lookup, 0.25 at submission, then 0.25 plus three quarters of the document
 * progress. Any failure, including a stop request, is caught at the end of the thread and becomes
 * the ERROR state rather than escaping startTriggered.
 */
package com.ralravia.automate.workflow.core.execution.operations;

import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.workflow.ExecutionState;
import com.ralravia.automate.workflow.core.execution.exceptions.WorkflowExecutionStopRequested;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.EligibleObject;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.ExistingImagingJobAction;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.ImagingJobStopResult;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.ImagingSetStatus;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.RelativityFieldType;
import com.ralravia.automate.workflow.core.utils.relativity.RelativityUtils;

import java.util.List;

public class RelativityRunImagingSetOperationImplementation extends RelativityRunImagingSetOperation {
    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(RelativityRunImagingSetOperation.class);

    /**
     * Progress fraction, from 0.1 up to 1.0 while waiting. Only the worker thread writes it, and
     * getPercentageComplete reads it; transient keeps it out of Java serialization of the
     * operation.
     */
    private transient double percentageComplete;
    /**
     * Localized label of the current stage, appended to the printable progress; it stays null
     * until the worker thread sets it.
     */
    private transient String stageName;

    @Override
    protected void startTriggered() throws Exception {
        // startTriggered returns as soon as this thread is started. The whole operation, including
        // its errors, lives in this lambda, and it ends either with trackFinished or with the
        // ERROR state set in the catch block.
        startTriggerThread = new Thread(()->{
            try {
                initializeRelativityClient(false);
                assertRelativityInstanceLicensed();

                // The field is overwritten with the evaluated identifier, so the query, the filter
                // and the missing-set message all see the resolved text instead of the raw
                // parameter expression.
                imagingSetIdentifier = executionContext.evalParameters(imagingSetIdentifier, this);

                // The workspace comes from the {relativity_workspace_id} parameter. A non-numeric
                // value throws NumberFormatException here, which the catch block turns into the
                // ERROR state.
                Long workspaceArtifactId = Long.parseLong(executionContext.evalParameters("{relativity_workspace_id}", this));

                stageName = iu.getString("RelativityRunImagingSetOperation.Stage.GettingImagingSet");
                percentageComplete = 0.1;
                List<EligibleObject> eligibleImagingSets = relativityRestClient.queryImagingSets(
                        workspaceArtifactId,
                        imagingSetIdentifierType,
                        imagingSetIdentifier
                );

                // The query result is narrowed to a single imaging set by the filter; a null
                // result stops the operation with the missing-set exception below.
                EligibleObject eligibleImagingSet = RelativityUtils.getInstance().filterAllEligibleObject(
                        imagingSetIdentifier,
                        imagingSetIdentifierType,
                        eligibleImagingSets,
                        RelativityFieldType.IMAGING_SET
                );

                if (eligibleImagingSet == null) { throw new Exception(iu.getFormattedString("RelativityRunImagingSetOperation.Exception.MissingImagingSet", String.valueOf(imagingSetIdentifier))); }
                addExecutionLog(iu.getFormattedString("RelativityRunImagingSetOperation.Info.ImagingSet", eligibleImagingSet.getName()+":"+eligibleImagingSet.getArtifactId()));
                Long imagingSetArtifactId = eligibleImagingSet.getArtifactId();

                addExecutionLog(iu.getFormattedString("RelativityRunImagingSetOperation.Info.ExistingImagingJobAction", existingImagingJobAction.toString()));
                // A null status is treated as no job. A set whose job exists, or whose status
                // reads "Submitting", counts as running, so a run that is still being queued is
                // not started a second time.
                ImagingSetStatus currentImagingSetStatus = relativityRestClient.getImagingSetStatus(workspaceArtifactId, imagingSetArtifactId);
                boolean jobIsRunning = false;
                if(currentImagingSetStatus != null && (currentImagingSetStatus.getJobExists() || currentImagingSetStatus.getStatus().equals("Submitting"))){
                    jobIsRunning = true;
                    // Only STOP replaces the existing job. Any other action leaves jobIsRunning
                    // true, so no new run is submitted, yet the wait loop below still polls and
                    // reports the job that was already running.
                    if(existingImagingJobAction == ExistingImagingJobAction.STOP){
                        // Stop current job...
                        addExecutionLog(iu.getString("RelativityRunImagingSetOperation.Info.JobIsRunningStopping"));
                        ImagingJobStopResult imagingJobStopResult = relativityRestClient.stopImagingJob(workspaceArtifactId, currentImagingSetStatus.getJobArtifactId());
                        // A failed stop aborts the operation, using the server's error text when
                        // it is non-blank and otherwise a generic stop error.
                        if(imagingJobStopResult.getSuccess()){
                            addExecutionLog(iu.getString("RelativityRunImagingSetOperation.Info.StoppedImagingJob"));
                            jobIsRunning = false;
                        } else {
                            if(imagingJobStopResult.getErrorMessage() != null && !imagingJobStopResult.getErrorMessage().trim().equals("")) {
                                throw new Exception(iu.getFormattedString("RelativityRunImagingSetOperation.Exception.ErrorStopping", imagingJobStopResult.getErrorMessage()));
                            }else {
                                throw new Exception(iu.getString("RelativityRunImagingSetOperation.Exception.UnexpectedErrorStopping"));
                            }
                        }
                    } else {
                        addExecutionLog(iu.getString("RelativityRunImagingSetOperation.Info.JobIsRunningSkipping"));
                    }
                }

                if(!jobIsRunning){
                    stageName = iu.getString("RelativityRunImagingSetOperation.Stage.RunningImagingSet");
                    percentageComplete = 0.25;
                    if(qcEnabled){
                        addExecutionLog(iu.getString("RelativityRunImagingSetOperation.Info.QcEnabled"));
                    }
                    // The QC flag is passed through to the run request. The returned job id is
                    // only logged, because later polling is keyed by the workspace and imaging set
                    // ids.
                    Long imagingSetJobId = relativityRestClient.runImagingSet(
                            workspaceArtifactId, imagingSetArtifactId, qcEnabled
                    );
                    addExecutionLog(iu.getFormattedString("RelativityRunImagingSetOperation.Info.ImagingSetJobId", String.valueOf(imagingSetJobId)));
                }

                ImagingSetStatus status = null;
                if(waitForCompletion){
                    addExecutionLog(iu.getString("RelativityRunImagingSetOperation.Info.WaitForCompletion"));
                    int iter = 0;
                    // Each pass checks stopRequested first, then polls once and sleeps a second. A
                    // null status or a missing document total simply waits for the next pass, so
                    // the loop ends only on a finished job, a stop request or an exception.
                    while(true){
                        if (stopRequested) {
                            throw new WorkflowExecutionStopRequested();
                        }

                        status = relativityRestClient.getImagingSetStatus(
                                workspaceArtifactId, imagingSetArtifactId
                        );

                        if(status != null) {
                            // Imaging sets are reported to have no documents total
                            // while they are submitting, so wait until that property
                            // is available
                            if(status.getNumberOfDocuments() == null){
                                Thread.sleep(1_000);
                                continue;
                            }

                            // iter advances only on passes where the job is still running with a
                            // known total, so the document count is logged on the first poll that
                            // has a total.
                            if(iter == 0) {
                                addExecutionLog(iu.getFormattedString("RelativityRunImagingSetOperation.Info.DocumentsCount", status.getNumberOfDocuments()));
                            }

                            // If we find that the imaging job is no longer running, we are done....
                            if (!status.getJobExists()) {
                                addExecutionLog(iu.getFormattedString("RelativityRunImagingSetOperation.Info.CompletedWithState", status.getJobStatus()));
                                // Skipped documents are only logged, while errored documents raise
                                // a workflow warning.
                                if(status.getNumberOfDocumentsSkipped() > 0){
                                    addExecutionLog(iu.getFormattedString("RelativityRunImagingSetOperation.Info.SkippedDocumentsCount", status.getNumberOfDocumentsSkipped()));
                                }
                                if(status.getNumberOfDocumentsErrored() > 0){
                                    addWarning(iu.getNumeralString("RelativityRunImagingSetOperation.Warning.ErrorDocumentsCount", status.getNumberOfDocumentsErrored()));
                                }
                                break;
                            } else {
                                // Waiting documents are counted into the processed total along
                                // with completed, skipped and errored ones.
                                int totalDocumentsProcessed = status.getNumberOfDocumentsCompleted() +
                                        status.getNumberOfDocumentsSkipped() +
                                        status.getNumberOfDocumentsErrored() +
                                        status.getNumberOfDocumentsWaiting();

                                // Example: 300 processed of 1,200 documents gives 0.25 × 0.75 =
                                // 0.1875, so percentageComplete becomes 0.4375; a full count
                                // reaches 1.0.
                                double documentsPercentage = (double)totalDocumentsProcessed / status.getNumberOfDocuments() * 0.75;
                                stageName = iu.getFormattedString("RelativityRunImagingSetOperation.Stage.RunningImagingSetCount",
                                        totalDocumentsProcessed,
                                        status.getNumberOfDocuments()
                                );
                                percentageComplete = 0.25 + documentsPercentage;

                                iter++;
                            }
                        }

                        Thread.sleep(1_000);
                    }
                }else{
                    // Without waiting, the status is read once, only to log the document count,
                    // which can still be null if the set is submitting.
                    status = relativityRestClient.getImagingSetStatus(
                            workspaceArtifactId, imagingSetArtifactId
                    );

                    if(status != null) {
                        addExecutionLog(iu.getFormattedString("RelativityRunImagingSetOperation.Info.DocumentsCount", status.getNumberOfDocuments()));
                    }
                }

                // Reached only when nothing was thrown; percentageComplete keeps its last value.
                trackFinished();
            } catch (Throwable e) {
                LOGGER.error("Operation unchecked exception", e);
                exception = e;
                executionState = ExecutionState.ERROR;
            }
        });
        startTriggerThread.setName("Automate - Operation "+this.getOperationName());
        startTriggerThread.start();
    }

    @Override
    protected double getPercentageComplete() {
        return percentageComplete;
    }

    @Override
    public String getPrintablePercentageComplete() {
        // Builds "<percent>% / <stage>". A normalized value of 0.4375 prints as "43.75%", a NaN
        // value drops the number part, and a null or empty stage drops the suffix, so the result
        // can be an empty string.
        String result = "";
        double percentageComplete = -1.0;
        percentageComplete = getNormalizedPercentageComplete();
        if(Double.isNaN(percentageComplete) == false) {
            result = String.format("%.2f%%", percentageComplete * 100.0);
        }
        if(stageName != null && stageName.length() > 0) {
            result = result + " / " + stageName;
        }
        return result;
    }
}
