/*
 * Runs the chosen dtSearch index action on a background thread against the current workspace. The
 * thread checks the REST version, connects, resolves the workspace ID and index identifier from
 * workflow parameters, finds the dtSearch index and starts the action. When waitForCompletion is
 * set, it then polls build progress once a second until the job reports completion or a stop is
 * requested. Progress and stage text live in two transient fields that the progress getters read
 * while the thread runs. Any exception ends in the ERROR state, with the exception stored.
 */
package com.ralravia.automate.workflow.core.execution.operations;

import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.models.api.relativity.RelativityRestVersion;
import com.ralravia.automate.utils.workflow.ExecutionState;
import com.ralravia.automate.utils.workflow.RelativityIdentifierType;
import com.ralravia.automate.workflow.core.execution.exceptions.WorkflowExecutionStopRequested;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.EligibleObject;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.IndexBuildProgress;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.RelativityDtSearchIndexAction;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.RelativityFieldType;
import com.ralravia.automate.workflow.core.utils.relativity.RelativityUtils;

import java.io.IOException;
import java.util.List;

public class RelativityDtSearchOperationImplementation extends RelativityDtSearchOperation {

    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(RelativityDtSearchOperation.class);
    private transient double percentageComplete;
    private transient String stageName;

    public RelativityDtSearchOperationImplementation() {
        requiresCase = false;
        searchProviderIdentifier = "";
        searchProviderIdentifierType = RelativityIdentifierType.NAME;
        relativityDtSearchAction = RelativityDtSearchIndexAction.FULL;
        waitForCompletion = false;
    }


    @Override
    protected void startTriggered() throws Exception {
        startTriggerThread = new Thread(() -> {
            try {
                // The version name comes from the {wfn_relativity_rest_version} parameter. Text
                // that names no enum constant makes valueOf throw, and the catch below turns that
                // into the ERROR state. RSAPI is refused before any client is created.
                RelativityRestVersion relativityRestVersion = RelativityRestVersion.valueOf(executionContext.evalParameters("{wfn_relativity_rest_version}", this));
                if (relativityRestVersion == RelativityRestVersion.RSAPI) {
                    throw new IOException(iu.getString("RelativityScriptOperation.Exception.CannotRunScriptRSAPI"));
                }

                initializeRelativityClient(relativityRestVersion);

                assertRelativityInstanceLicensed();

                // Text that is not a whole number makes parseLong throw, which fails the operation
                // before any index is queried.
                Long relativityWorkspaceId = Long.parseLong(executionContext.evalParameters("{relativity_workspace_id}", this));
                searchProviderIdentifier = executionContext.evalParameters(searchProviderIdentifier, this);

                stageName = iu.getString("RelativityDtSearchOperation.Stage.GettingSearchProvider");
                long relativitySearchProviderArtifactId = -1;

                // First query for dtSearch indexes (not analytics indexes)
                List<EligibleObject> eligibleSearchProviders = relativityRestClient.getDtSearchIndexes(relativityWorkspaceId, true);
                // Picks the entry matching the identifier and identifier type from the first
                // query's results; null means no match.
                EligibleObject eligibleSearchProvider = RelativityUtils.getInstance().filterEligibleObject(searchProviderIdentifier, searchProviderIdentifierType, eligibleSearchProviders, RelativityFieldType.DT_INDEX);

                if (eligibleSearchProvider == null) {
                    // We did not find dtSearch provider, maybe the identifier references analytics search provider, so we need to query for it and log informative error message to the user
                    List<EligibleObject> eligibleSearchProvidersTemp = relativityRestClient.getDtSearchIndexes(relativityWorkspaceId, false);
                    // This second match only chooses the error message: a hit raises
                    // NotDtSearchProvider, otherwise MissingSearchProvider. Either way, the run
                    // stops here.
                    EligibleObject eligibleSearchProviderTemp = RelativityUtils.getInstance().filterEligibleObject(searchProviderIdentifier, searchProviderIdentifierType, eligibleSearchProvidersTemp, RelativityFieldType.DT_INDEX);

                    if (eligibleSearchProviderTemp != null) {
                        throw new Exception(iu.getFormattedString("RelativityDtSearchOperation.Exception.NotDtSearchProvider", searchProviderIdentifier));
                    } else {
                        throw new Exception(iu.getFormattedString("RelativityDtSearchOperation.Exception.MissingSearchProvider", searchProviderIdentifier));
                    }
                }
                // we have successfully found dtSearch provider
                addExecutionLog(iu.getFormattedString("RelativityDtSearchOperation.Log.SearchProvider", eligibleSearchProvider.getName()));
                relativitySearchProviderArtifactId = eligibleSearchProvider.getArtifactId();

                percentageComplete = 0.10;
                addExecutionLog(iu.getFormattedString("RelativityDtSearchOperation.Log.RunningAction", relativityDtSearchAction.toString()));
                // Only the stage label depends on the action. Any action other than ACTIVATE,
                // COMPRESS or DEACTIVATE, including the FULL default, shows the building stage.
                switch (relativityDtSearchAction) {
                    case ACTIVATE:
                        stageName = iu.getString("RelativityDtSearchOperation.Stage.Activating");
                        break;
                    case COMPRESS:
                        stageName = iu.getString("RelativityDtSearchOperation.Stage.Compressing");
                        break;
                    case DEACTIVATE:
                        stageName = iu.getString("RelativityDtSearchOperation.Stage.Deactivating");
                        break;
                    default:
                        stageName = iu.getString("RelativityDtSearchOperation.Stage.Building");
                        break;
                }

                percentageComplete = 0.33;
                // Starts the action on the index by artifact ID. Without waitForCompletion, the
                // operation finishes right after this call returns.
                relativityRestClient.runDtSearchIndexAction(relativityWorkspaceId, relativitySearchProviderArtifactId, relativityDtSearchAction);

                percentageComplete = 0.45;
                // Now look if we need to wait for completion of the action before going to another operation using polling approach
                if (waitForCompletion) {
                    addExecutionLog(iu.getFormattedString("RelativityDtSearchOperation.Log.WaitingForActionToFinish", relativityDtSearchAction));
                    IndexBuildProgress progress = null;
                    // Loops until the job stage reads -999. Checking stopRequested at the top of
                    // each pass lets a stop request leave the wait through
                    // WorkflowExecutionStopRequested.
                    while (true) {

                        if (this.stopRequested) {
                            throw new WorkflowExecutionStopRequested();
                        }

                        progress = relativityRestClient.getIndexBuildProgress(relativityWorkspaceId, relativitySearchProviderArtifactId);

                        // If progress is null, or its stage or status field is null, that part of
                        // the update is skipped and the loop polls again after the pause.
                        if (progress != null) {
                            if (progress.getJobStage() != null) {
                                // A job stage of -999 means the action has finished
                                if (progress.getJobStage() == -999) {
                                    if (progress.getTotalIndexed() != null) {
                                        addExecutionLog(iu.getFormattedString("RelativityDtSearchOperation.Log.TotalIndexed", progress.getTotalIndexed()));
                                    }
                                    if (progress.getTotalErrored() != null) {
                                        addExecutionLog(iu.getFormattedString("RelativityDtSearchOperation.Log.TotalErrored", progress.getTotalErrored()));
                                    }
                                    break;
                                } else {
                                    // Each job stage adds 0.125 to the 0.45 base: stage 0 gives
                                    // 0.45, stage 2 gives 0.70 and stage 4 gives 0.95.
                                    percentageComplete = 0.45 + progress.getJobStage() * 0.125;
                                }
                            }

                            if (progress.getJobStatus() != null) {
                                // Replaces the stage label with the job status reported by the
                                // client whenever it differs, so the printable progress shows that
                                // status during the wait.
                                if (!progress.getJobStatus().equals(stageName)) {
                                    stageName = progress.getJobStatus();
                                }
                            }
                        }

                        // One-second pause between polls. An interrupt during the sleep throws
                        // InterruptedException, which the catch records as the operation's error.
                        Thread.sleep(1000);
                    }
                }

                percentageComplete = 0.99;
                addExecutionLog(iu.getFormattedString("RelativityDtSearchOperation.Log.FinishedCommand", relativityDtSearchAction));
                trackFinished();

            } catch (Exception e) {
                LOGGER.error("Operation unchecked exception", e);
                this.exception = e;
                this.executionState = ExecutionState.ERROR;
            }
        });

        startTriggerThread.setName("Automate - Operation " + this.getOperationName());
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
        if (!Double.isNaN(percentageComplete)) {
            result = String.format("%.2f%%", percentageComplete * 100.0d);
        }
        if (stageName != null && stageName.length() > 0) {
            result = result + " / " + stageName;
        }
        return result;
    }
}
