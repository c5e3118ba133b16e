/*
 * Runs a Relativity production set on a background thread and reports its progress. startTriggered
 * fills the set of finishing statuses and then starts a worker. The worker resolves the workspace
 * id, finds the one production set matching the configured identifier, refuses to go on if its job
 * is already running, and sends the configured stage or run action. When waitForCompletion is set,
 * the worker polls the production's progress once a second until a finishing status arrives or a
 * stop is requested. The worker writes percentageComplete and stageName for the progress getters,
 * and any failure is stored as the operation's exception with ERROR state.
 */
package com.ralravia.automate.workflow.core.execution.operations;

import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.workflow.ExecutionState;
import com.ralravia.automate.workflow.core.execution.exceptions.WorkflowExecutionStopRequested;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.EligibleObject;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.RelativityFieldType;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.productions.RelativityProductionSetProgress;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.productions.RelativityProductionSetStatus;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.productions.RunProductionSetActionType;
import com.ralravia.automate.workflow.core.utils.relativity.RelativityUtils;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Implementation of the operation that allows users to run a production set by
 * name or by ID.
 */
public class RelativityRunProductionSetOperationImplementation extends RelativityRunProductionSetOperation {
    /**
     * The logger is keyed to the parent operation class rather than to this implementation class.
     */
    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(RelativityRunProductionSetOperation.class);

    /**
     * Transient, so progress and stage text are left out of Java serialization of the operation;
     * both are written by the worker thread and read for display.
     */
    private transient double percentageComplete;
    private transient String stageName;
    /**
     * Filled in startTriggered; because it is a set, repeated calls add no duplicates.
     */
    private transient Set<String> finishedJobStates = new HashSet<>();
    @Override
    protected void startTriggered()  throws Exception {
        // Production statuses that end the wait for completion
        finishedJobStates.add("Staging Error");
        finishedJobStates.add("Produced");
        finishedJobStates.add("Error");
        finishedJobStates.add("Produced With Errors");
        finishedJobStates.add("Error Starting Production");

        // All remote calls happen on this worker so startTriggered returns at once; the thread is
        // kept in startTriggerThread.
        startTriggerThread = new Thread(() -> {
            try {

                initializeRelativityClient(false);
                assertRelativityInstanceLicensed();

                // The workspace id comes from the {relativity_workspace_id} parameter; a value
                // that isn't a whole number makes parseLong throw, which the catch below turns
                // into ERROR state.
                Long workspaceArtifactId = Long.parseLong(executionContext.evalParameters("{relativity_workspace_id}", this));

                // This is a set guess at where we are before getting started
                this.stageName = iu.getString("RelativityRunProductionSetOperation.Stage.GettingProductionSet");
                this.percentageComplete = 0.1;

                List<EligibleObject> eligibleProductionSets = 
                        relativityRestClient.queryProductionSets(workspaceArtifactId, productionSetIdentifierType, productionSetIdentifier);

                // If there are no matches, a null return is expected here
                EligibleObject eligibleProductionSet = RelativityUtils.getInstance().filterAllEligibleObject(
                                        productionSetIdentifier, productionSetIdentifierType, eligibleProductionSets, RelativityFieldType.PRODUCTION_SET);

                // Handle no match: nothing matching the name or artifact id was found
                if(eligibleProductionSet == null) {
                    // String.valueOf prints "null" instead of failing when the identifier is null.
                    throw new Exception(iu.getFormattedString("RelativityRunProductionSetOperation.Exception.MissingProductionSet",String.valueOf(productionSetIdentifier)));
                }

                Long productionSetArtifactId = eligibleProductionSet.getArtifactId();

                this.addExecutionLog(iu.getFormattedString("RelativityRunProductionSetOperation.Info.ProductionIdentifier", eligibleProductionSet.getName(), String.valueOf(eligibleProductionSet.getArtifactId())));
                this.addExecutionLog(iu.getFormattedString("RelativityRunProductionSetOperation.Info.RunAction", runProductionSetActionType.toString()));
                // Verify that the job isn't already running
                RelativityProductionSetStatus status = relativityRestClient.getProductionSetStatus(workspaceArtifactId, productionSetArtifactId);
                // A set whose job is already running is refused before any action is sent.
                if (status.getJobStatus().equals("Running")) {
                    throw new Exception(iu.getFormattedString("RelativityRunProductionSetOperation.Exception.ExistingProductionJob", eligibleProductionSet.getName()));
                }

                // 0.25 is the base from which the polling loop's formula scales the remaining
                // 0.75.
                this.percentageComplete = 0.25;
                // Both staging actions show the staging stage name; any other action shows the
                // running name.
                if (runProductionSetActionType == RunProductionSetActionType.STAGE || runProductionSetActionType == RunProductionSetActionType.STAGE_AND_RUN) {
                    this.stageName = iu.getString("RelativityRunProductionSetOperation.Stage.StagingProduction");
                } else {
                    this.stageName = iu.getString("RelativityRunProductionSetOperation.Stage.RunningProductionSet");
                }
                // The action is sent once; a false result stops the operation with an exception
                // instead of polling a job that never began.
                boolean didJobStart = relativityRestClient.runProductionJobAction(workspaceArtifactId, productionSetArtifactId, runProductionSetActionType);
                if (!didJobStart) {
                    throw new Exception("The production set job did not start: " + eligibleProductionSet.getName());
                }
                // Initial progress query after starting the job
                RelativityProductionSetProgress progress = relativityRestClient.getProductionSetProgress(workspaceArtifactId, productionSetArtifactId);

                // If wait for completion is set then we need to keep polling Relativity
                // until the job comes back as done - or something bad happens
                if (didJobStart && waitForCompletion) {
                    this.addExecutionLog(iu.getString("RelativityRunProductionSetOperation.Info.WaitForCompletion"));
                    int iter = 0;
                    while(true) {

                        // Checked at the top of every pass, including passes retried after a null
                        // progress, so a stop request ends the wait within about a second; the
                        // thrown stop request is caught below like any other failure.
                        if(stopRequested) {
                            throw new WorkflowExecutionStopRequested();
                        }

                        progress = relativityRestClient.getProductionSetProgress(workspaceArtifactId, productionSetArtifactId);
                        // A null response is treated as passing: the loop waits a second and polls
                        // again, with no limit on retries.
                        if (progress == null) {
                            Thread.sleep(1000); // if we couldn't get a response then wait and continue
                            continue;
                        }
                        // Images with errors count as processed alongside branded ones, so a
                        // failed image still moves progress forward.
                        int totalImagesBranded = progress.getImagesBranded() + progress.getImagesWithErrors();

                        // Totals are only reported on the first iteration
                        if (iter == 0) {
                            // Zero totals are skipped, so a production that reports none logs no
                            // total line.
                            if (progress.getTotalImages() != 0) {
                                this.addExecutionLog(iu.getFormattedString("RelativityRunProductionSetOperation.Info.TotalImages", String.valueOf(progress.getTotalImages())));
                            }
                            if (progress.getTotalDocuments() != 0) {
                                this.addExecutionLog(iu.getFormattedString("RelativityRunProductionSetOperation.Info.TotalDocuments", String.valueOf(progress.getTotalDocuments())));
                            }
                            // Any non-zero value would do, because iter is only ever compared with
                            // 0.
                            iter = 2; // ensures the totals are not reported again
                        }

                        // Show branded images out of the total once the total is known
                        if (progress.getTotalImages() > 0) {
                            this.stageName = iu.getFormattedString("RelativityRunProductionSetOperation.Stage.RunningProductionSetDetailed", totalImagesBranded, progress.getTotalImages());
                        }

                        // Example: 40 branded plus 10 errored images against 200 total documents
                        // gives 0.25 + 50 / 200 * 0.75 = 0.4375.
                        this.percentageComplete = 0.25 + (double) totalImagesBranded / (double) progress.getTotalDocuments()
                                * 0.75;

                        // Statuses outside finishedJobStates, such as "Running", fall through to
                        // the one-second sleep and another poll.
                        if(finishedJobStates.contains(progress.getStatus())) {
                            if (progress.getStatus() == null || progress.getStatus().trim().equals("")) {
                                // No status to report
                            } else { // status isn't null or blank
                                // Four of the five finishing statuses contain "Error", so only
                                // "Produced" reaches the summary logging below; the other four end
                                // the operation with an exception.
                                if (progress.getStatus().contains("Error") || progress.getStatus().contains("error")) {
                                    // Fetch the last run error to report the failure
                                    status = relativityRestClient.getProductionSetStatus(workspaceArtifactId, productionSetArtifactId);
                                    if (status.getLastRunError() == null || status.getLastRunError().trim().equals("")) {
                                        throw new Exception(iu.getFormattedString("RelativityRunProductionSetOperation.Exception.ProductionFailed", progress.getStatus()));
                                    }
                                    // The server's own last-run error text, when present, is used
                                    // in place of the generic failure message.
                                    throw new Exception(status.getLastRunError());
                                } else {
                                    this.addExecutionLog(iu.getFormattedString("RelativityRunProductionSetOperation.Info.ProductionFinishedWithStatus", progress.getStatus())); 
                                }
                            }
                            
                            // Each summary value below is logged only when it is present and
                            // either non-blank or non-zero.
                            if (!(progress.getBeginBates() == null) && !(progress.getBeginBates().trim().equals(""))) {
                                addExecutionLog(iu.getFormattedString("RelativityRunProductionSetOperation.Info.BeginBates",  progress.getBeginBates()));
                            } 

                            if (!(progress.getEndBates() == null) && !(progress.getEndBates().trim().equals(""))) {
                                addExecutionLog(iu.getFormattedString("RelativityRunProductionSetOperation.Info.EndBates", progress.getEndBates()));
                            }

                            if (progress.getDocumentsWithImages() != null && progress.getDocumentsWithImages() != 0) {
                                this.addExecutionLog(iu.getFormattedString("RelativityRunProductionSetOperation.Info.DocsWithImages", String.valueOf(progress.getDocumentsWithImages())));
                            }

                            if (progress.getDocumentsWithNatives() != null && progress.getDocumentsWithNatives() != 0) {
                                this.addExecutionLog(iu.getFormattedString("RelativityRunProductionSetOperation.Info.DocsWithNatives" , String.valueOf(progress.getDocumentsWithNatives())));
                            }

                            if (progress.getDocumentsWithPlaceHolders() != null && progress.getDocumentsWithPlaceHolders() != 0) {
                                this.addExecutionLog(iu.getFormattedString("RelativityRunProductionSetOperation.Info.DocsWithPlaceholders" ,String.valueOf(progress.getDocumentsWithPlaceHolders())));
                            }

                            if (progress.getDocumentsWithRedactions() != null && progress.getDocumentsWithRedactions() != 0) {
                                this.addExecutionLog(iu.getFormattedString("RelativityRunProductionSetOperation.Info.DocsWithRedactions", String.valueOf(progress.getDocumentsWithRedactions())));
                            }

                            if (progress.getImageSizeInGb() != null &&  progress.getImageSizeInGb() != 0) {
                                // Rounded to two decimal places, so 3.14159 is logged as 3.14.
                                String size = String.format("%.2f", progress.getImageSizeInGb());
                                this.addExecutionLog(iu.getFormattedString("RelativityRunProductionSetOperation.Info.TotalImageSizeGB", size));
                            }

                            if (progress.getProductionRunDate() != null && !(progress.getProductionRunDate().trim().equals(""))) {
                                this.addExecutionLog(iu.getFormattedString("RelativityRunProductionSetOperation.Info.RunDate" ,progress.getProductionRunDate()));
                            }
                            
                            // Leaves the polling loop once the finishing status has been reported.
                            break;
                        }
                        Thread.sleep(1000);
                    }
                } 
                // Without waiting, progress jumps from 0.25 to this value as soon as the job
                // starts.
                this.percentageComplete = 0.99;
                this.trackFinished();
            } 
            catch (Throwable e) {
                RelativityRunProductionSetOperationImplementation.LOGGER.error("Operation unchecked exception", e);
                this.exception = e;
                this.executionState = ExecutionState.ERROR;
            }
            
        });

        // Naming the thread after the operation makes it easy to pick out in thread dumps and
        // logs.
        startTriggerThread.setName("Automate - Operation " + getOperationName());
        startTriggerThread.start();
    }

    @Override
    protected double getPercentageComplete() {
        // Returns the fraction last written by the worker thread, for example 0.25 just before the
        // job action is sent.
        return this.percentageComplete;
    }

    @Override
    public String getPrintablePercentageComplete() {
        String result = "";
        double percentageComplete = -1;

        // A NaN result leaves the percentage out; otherwise a value of 0.4375 prints as "43.75%".
        percentageComplete = getNormalizedPercentageComplete();

        if (!Double.isNaN(percentageComplete)) {
            result = String.format("%.2f%%", percentageComplete * 100.0);
        }

        // The stage name follows " / ", so with a NaN percentage the text begins with the
        // separator.
        if (stageName != null && stageName.length() > 0) {
            result = result + " / " + stageName;
        }

        return result;
    }

}
