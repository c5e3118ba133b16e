/*
 * Runs a Relativity OCR set on a background thread. It resolves the workspace and the OCR set,
 * stops or leaves any job already active on that set, and submits a new run when none is left
 * active. It can then poll the job status once a second until the job is no longer active.
 * Progress combines documents and images: the worker thread writes percentageComplete and
 * stageName, going from 0.1 during lookup to 0.25 at submission, then 0.25 plus three quarters of
 * the processed share, and 0.99 before finishing. Any failure, including a stop request, ends the
 * thread in the ERROR state.
 */
package com.ralravia.automate.workflow.core.execution.operations;

import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.workflow.ExecutionState;
import com.ralravia.automate.workflow.core.execution.exceptions.WorkflowExecutionStopRequested;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.EligibleObject;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.ExistingOcrSetJobAction;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.OcrSetJobResult;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.OcrSetJobStatus;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.OcrSetStopJobResult;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.RelativityFieldType;
import com.ralravia.automate.workflow.core.utils.relativity.RelativityUtils;

import java.util.List;

public class RelativityRunOcrSetOperationImplementation extends RelativityRunOcrSetOperation {

    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(RelativityRunOcrSetOperation.class);

    /**
     * Progress fraction, written by the worker thread and read by getPercentageComplete; transient
     * excludes it from Java serialization.
     */
    private transient double percentageComplete;
    /**
     * Localized label of the current stage, which carries the document and image counts while
     * waiting; it stays null until the thread sets it.
     */
    private transient String stageName;

    @Override
    protected void startTriggered() throws Exception {
        // startTriggered returns right after starting this thread. Lookup, run, waiting and error
        // handling all happen inside it, ending in trackFinished or in the ERROR state.
        startTriggerThread = new Thread(()->{
            try {
                initializeRelativityClient(false);
                assertRelativityInstanceLicensed();

                // The field is replaced by its evaluated value, so the query, the filter and the
                // missing-set message all use the resolved identifier.
                ocrSetIdentifier = executionContext.evalParameters(ocrSetIdentifier, this);

                // The workspace id is read from the {relativity_workspace_id} parameter. A
                // non-numeric value throws here and ends in the ERROR state.
                Long workspaceArtifactId = Long.parseLong(executionContext.evalParameters("{relativity_workspace_id}", this));

                stageName = iu.getString("RelativityRunOcrSetOperation.Stage.GettingOcrSet");
                percentageComplete = 0.1;
                List<EligibleObject> eligibleOcrSets = relativityRestClient.getOcrSets(
                        workspaceArtifactId,
                        ocrSetIdentifierType,
                        ocrSetIdentifier
                );

                // The filter narrows the query result to one OCR set, and a null result aborts
                // with the missing-set exception.
                EligibleObject eligibleOcrSet = RelativityUtils.getInstance().filterAllEligibleObject(
                        ocrSetIdentifier,
                        ocrSetIdentifierType,
                        eligibleOcrSets,
                        RelativityFieldType.OCR_SET
                );

                if (eligibleOcrSet == null) { throw new Exception(iu.getFormattedString("RelativityRunOcrSetOperation.Exception.MissingOcrSet", String.valueOf(ocrSetIdentifier))); }
                // The name and the artifact id go to the message as two separate arguments.
                addExecutionLog(iu.getFormattedString("RelativityRunOcrSetOperation.Info.OcrSet", eligibleOcrSet.getName(), String.valueOf(eligibleOcrSet.getArtifactId())));
                Long ocrSetArtifactId = eligibleOcrSet.getArtifactId();

                addExecutionLog(iu.getFormattedString("RelativityRunOcrSetOperation.Info.ExistingOcrSetJobAction", existingOcrSetJobAction.toString()));
                // A null status counts as no job; only an active job brings the existing-job
                // action into play.
                OcrSetJobStatus currentOcrJobStatus = relativityRestClient.getOcrSetJobStatus(workspaceArtifactId, ocrSetArtifactId);
                boolean jobIsRunning = false;
                if(currentOcrJobStatus != null && currentOcrJobStatus.isActive()){
                    jobIsRunning = true;
                    // Only STOP replaces the active job. Otherwise jobIsRunning stays true, no new
                    // run is submitted, and the wait loop still follows the job that was already
                    // active.
                    if(existingOcrSetJobAction == ExistingOcrSetJobAction.STOP){
                        // Stop current job...
                        addExecutionLog(iu.getString("RelativityRunOcrSetOperation.Info.JobIsRunningStopping"));
                        // The stop request is addressed by the OCR set's artifact id, not by a job
                        // id.
                        OcrSetStopJobResult stopJobResult = relativityRestClient.stopOcrSetJob(workspaceArtifactId, ocrSetArtifactId);
                        // A failed stop aborts the operation, using the server's message when it
                        // is non-blank and otherwise a generic stop error.
                        if(stopJobResult.isSuccess()){
                            addExecutionLog(iu.getString("RelativityRunOcrSetOperation.Info.StoppedOcrSetJob"));
                            jobIsRunning = false;
                        } else {
                            if(stopJobResult.getMessage() != null && !stopJobResult.getMessage().trim().equals("")) {
                                throw new Exception(iu.getFormattedString("RelativityRunOcrSetOperation.Exception.ErrorStopping", stopJobResult.getMessage()));
                            }else {
                                throw new Exception(iu.getString("RelativityRunOcrSetOperation.Exception.UnexpectedErrorStopping"));
                            }
                        }
                    } else {
                        addExecutionLog(iu.getString("RelativityRunOcrSetOperation.Info.JobIsRunningSkipping"));
                    }
                }

                if(!jobIsRunning){
                    stageName = iu.getString("RelativityRunOcrSetOperation.Stage.RunningOcrSet");
                    percentageComplete = 0.25;
                    // The returned job id is only logged; polling below is keyed by the workspace
                    // and OCR set ids.
                    OcrSetJobResult ocrSetJobResult = relativityRestClient.runOcrSet(
                            workspaceArtifactId, ocrSetArtifactId
                    );
                    addExecutionLog(iu.getFormattedString("RelativityRunOcrSetOperation.Info.OcrSetJobId", String.valueOf(ocrSetJobResult.getJobId())));
                }

                OcrSetJobStatus status = null;
                if(waitForCompletion){
                    addExecutionLog(iu.getString("RelativityRunOcrSetOperation.Info.WaitForCompletion"));
                    int iter = 0;
                    // Each pass checks stopRequested, polls once and sleeps a second. A null
                    // status just waits for the next pass, so only an inactive job, a stop request
                    // or an exception ends the loop.
                    while(true){
                        if (stopRequested) {
                            throw new WorkflowExecutionStopRequested();
                        }
                        status = relativityRestClient.getOcrSetJobStatus(
                                workspaceArtifactId, ocrSetArtifactId
                        );

                        if (status!= null) {

                            // A 'Pending' or 'Waiting' state does not yet tell whether the job is
                            // queued or active, so keep polling until the state changes
                            if(status.getStatus().equalsIgnoreCase("pending") ||
                                    status.getStatus().equalsIgnoreCase("waiting")) {
                                // These passes do not advance iter, so the counts are logged on
                                // the first poll past these states.
                                Thread.sleep(1_000);
                                continue;
                            }

                            // iter rises only while the job is active, so the document and image
                            // totals are logged once.
                            if (iter == 0) {
                                addExecutionLog(iu.getFormattedString("RelativityRunOcrSetOperation.Info.DocumentsCount", status.getTotalDocumentCount()));
                                addExecutionLog(iu.getFormattedString("RelativityRunOcrSetOperation.Info.ImagesCount", status.getTotalImageCount()));
                            }

                            // If we find that the OCR job is no longer running, we are done....
                            if (!status.isActive()) {
                                addExecutionLog(iu.getFormattedString("RelativityRunOcrSetOperation.Info.CompletedWithState", status.getStatus()));
                                addExecutionLog(iu.getFormattedString("RelativityRunOcrSetOperation.Info.DocumentsProcessedCount", status.getDocumentsImportedCount()));
                                addExecutionLog(iu.getFormattedString("RelativityRunOcrSetOperation.Info.ImagesProcessedCount", status.getImagesRecognizedCount()));
                                // Errored documents and errored images each raise their own
                                // workflow warning, and only when their count is above zero.
                                if(status.getDocumentsWithImportErrorCount() > 0){
                                    addWarning(iu.getNumeralString("RelativityRunOcrSetOperation.Warning.ErrorDocumentsCount", status.getDocumentsWithImportErrorCount()));
                                }
                                if(status.getImagesWithErrorCount() > 0){
                                    addWarning(iu.getNumeralString("RelativityRunOcrSetOperation.Warning.ErrorImagesCount", status.getImagesWithErrorCount()));
                                }
                                break;
                            } else {
                                // Items that ended in error count as processed, alongside imported
                                // documents and recognized images.
                                int totalDocumentsProcessed = status.getDocumentsImportedCount() + status.getDocumentsWithImportErrorCount();
                                int totalImagesProcessed = status.getImagesRecognizedCount() + status.getImagesWithErrorCount();
                                int totalProcessed = totalDocumentsProcessed + totalImagesProcessed;
                                int totalItems = status.getTotalDocumentCount() + status.getTotalImageCount();
                                // Example: 40 imported documents and 160 recognized images, out of
                                // 100 documents and 400 images, give 200 / 500 = 0.4. That times
                                // 0.75 is 0.3, so percentageComplete becomes 0.55.
                                double totalPercentage = ((double) totalProcessed / totalItems) * 0.75;
                                stageName = iu.getFormattedString("RelativityRunOcrSetOperation.Stage.RunningOcrSetCount",
                                        totalDocumentsProcessed,
                                        status.getTotalDocumentCount(),
                                        totalImagesProcessed,
                                        status.getTotalImageCount()
                                );
                                percentageComplete = 0.25 + totalPercentage;

                                iter++;
                            }
                        }
                        Thread.sleep(1_000);
                    }
                }else{
                    // Without waiting, the status is read once, only to log the totals.
                    status = relativityRestClient.getOcrSetJobStatus(
                            workspaceArtifactId, ocrSetArtifactId
                    );

                    if (status != null) {
                        addExecutionLog(iu.getFormattedString("RelativityRunOcrSetOperation.Info.DocumentsCount", status.getTotalDocumentCount()));
                        addExecutionLog(iu.getFormattedString("RelativityRunOcrSetOperation.Info.ImagesCount", status.getTotalImageCount()));
                    }
                }

                // Set on every successful path, including a skipped run or one not awaited, so
                // percentageComplete ends at 0.99 before trackFinished.
                percentageComplete = 0.99;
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
        // Builds "<percent>% / <stage>". A normalized 0.55 prints as "55.00%", NaN drops the
        // number, and a null or empty stage drops the suffix.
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
