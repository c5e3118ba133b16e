/*
 * Carries out the dataset build on a background thread. It resolves the Brainspace connection
 * parameters and the dataset id, then optionally polls once a second until any earlier build
 * reaches an end state. It can then submit a new build and optionally poll until that build
 * completes. Progress is stored in percentageComplete in bands: 0.1 to 0.5 during the first wait,
 * 0.5 after it, 0.6 at submission and 0.6 to 1.0 during the final wait. The worker thread writes
 * percentageComplete and stageName, and the status getters read them; a stop request ends either
 * wait through trackStopped, and any error ends the run in ERROR.
 */
package com.ralravia.automate.workflow.core.execution.operations;

import com.google.common.base.CaseFormat;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.workflow.ExecutionState;
import com.ralravia.automate.workflow.core.utils.brainspace.BrainspaceRestClient;

import java.io.IOException;

public class BrainspaceManageBuildOperationImplementation extends BrainspaceManageBuildOperation {

    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(BrainspaceManageBuildOperation.class);

    /**
     * Text shown after the percentage; null or empty shows no stage.
     */
    private transient String stageName;
    /**
     * Fraction from 0 to 1 that getPercentageComplete returns.
     */
    private transient double percentageComplete;

    public BrainspaceManageBuildOperationImplementation() {
    }

    @Override
    public void startTriggered() throws Exception {

        // All work runs on startTriggerThread, so startTriggered returns as soon as the thread
        // starts.
        startTriggerThread = new Thread(() -> {
            try {
                // Cleared so that no stage text shows until a step sets one.
                this.stageName = "";

                String apiUrl = this.executionContext.evalParameters("{wfn_brainspace_api_url}", this);
                String apiKey = this.executionContext.evalProtectedParameter("{wfn_brainspace_api_key_protected}");
                String certificateFingerprint = this.executionContext.evalParameters("{wfn_brainspace_api_certificate_fingerprint}", this);
                // Evaluated once; every REST call below uses this id.
                Integer datasetId = this.executionContext.evalIntParameter("{brainspace_dataset_id}", this);

                BrainspaceRestClient brainspaceRestClient = new BrainspaceRestClient(apiUrl, apiKey, certificateFingerprint);

                // Wait for previous build.
                this.percentageComplete = 0.1;
                if(waitForPreviousBuild) {
                    // Timeout in milliseconds: the default of 60 minutes gives 3,600,000.
                    long duration = waitForPreviousBuildTimeout * 60 * 1000;
                    long startTime = System.currentTimeMillis();
                    String state = "UNKNOWN";
                    // CaseFormat turns UNKNOWN into Unknown, and INGESTION_COMPLETED into
                    // IngestionCompleted, for display.
                    String printableState = CaseFormat.UPPER_UNDERSCORE.to(CaseFormat.UPPER_CAMEL, state);
                    long timeoutTime = startTime + duration;

                    // This first read is outside the retrying try, so an IOException here fails
                    // the operation instead of being retried.
                    state = brainspaceRestClient.getDatasetBuildState(datasetId);
                    // These six states mean nothing is running and the wait is skipped; any other
                    // state enters the polling loop.
                    if (state.equals("COMPLETED") || state.equals("CREATED") ||
                            state.equals("FAILED") || state.equals("INGESTION_COMPLETED") ||
                            state.equals("INGESTION_FAILED") || state.equals("BUILD_CANCELED")) {
                        addExecutionLog(iu.getString("BuildBrainspaceDatasetOperation.Log.NoPreviousBuildRunning"));
                    } else {
                        addExecutionLog(iu.getString("BuildBrainspaceDatasetOperation.Log.WaitingForPreviousBuildToComplete"));
                        this.stageName = iu.getFormattedString("BuildBrainspaceDatasetOperation.Log.WaitingForPreviousBuildToCompleteStatus", printableState);

                        while (true) {
                            // Checked once per poll, so a stop takes effect within about a second
                            // plus the time of the REST call.
                            if (this.stopRequested) {
                                this.trackStopped();
                                return;
                            }

                            try {
                                state = brainspaceRestClient.getDatasetBuildState(datasetId);
                                LOGGER.info("Dataset state: " + state);

                                // The build is complete, we can build now so break out of the loop
                                if (state.equals("COMPLETED") || state.equals("CREATED") || state.equals("INGESTION_COMPLETED")) {
                                    break;
                                } else if (state.equalsIgnoreCase("FAILED") || state.equalsIgnoreCase("BUILD_CANCELED") || state.equalsIgnoreCase("INGESTION_FAILED")) {
                                    addWarning(iu.getFormattedString("BuildBrainspaceDatasetOperation.Log.PreviousBuildNotComplete", printableState));
                                    break;
                                }
                            } catch (IOException ex) {
                                // There may be (intermittent?) web errors.  We can't interpret them, so we will just let the process retry until the timeout is hit.
                                LOGGER.warn("Brainspace API error", ex);
                            }

                            printableState = CaseFormat.UPPER_UNDERSCORE.to(CaseFormat.UPPER_CAMEL, state);
                            this.stageName = iu.getFormattedString("BuildBrainspaceDatasetOperation.Log.WaitingForPreviousBuildToCompleteStatus", printableState);

                            // Maps the elapsed share of the timeout into the 0.1 to 0.5 band:
                            // after 30 of 60 minutes this gives 0.1 + 0.5 × 0.4 = 0.3.
                            double waitPercentageComplete = Math.max(0, (double)(System.currentTimeMillis() - startTime) / (double)duration);
                            this.percentageComplete = 0.1 + waitPercentageComplete * 0.4;

                            // The timeout is thrown outside the inner try, so it is not swallowed
                            // as a web error and ends the run in ERROR.
                            if (System.currentTimeMillis() >= timeoutTime) {
                                throw new IOException(iu.getFormattedString("BuildBrainspaceDatasetOperation.Log.PreviousBuildNotComplete", printableState));
                            }

                            // One-second poll interval; an interrupt ends the run through the
                            // outer catch.
                            Thread.sleep(1000);
                        }
                    }
                }

                // Reached only when the previous wait ended with the build in one of the end
                // states, or when it was skipped.
                this.percentageComplete = 0.5;
                // Start build
                if(buildDataset) {
                    this.stageName = iu.getString("UseBrainspaceDataset.Stage.SubmittingDataset");
                    addExecutionLog(iu.getString("UseBrainspaceDataset.Stage.SubmittingDataset"));
                    // Submission errors are not retried and go straight to the outer catch.
                    brainspaceRestClient.submitDataset(datasetId);
                }

                this.percentageComplete = 0.6;
                // Wait for build to complete
                if(waitForBuildToComplete) {
                    long duration = waitForBuildToCompleteTimeout * 60 * 1000;
                    long startTime = System.currentTimeMillis();
                    String state = "UNKNOWN";
                    String printableState = CaseFormat.UPPER_UNDERSCORE.to(CaseFormat.UPPER_CAMEL, state);
                    long timeoutTime = startTime + duration;

                    // Set before the first poll, so the display shows Unknown until a state
                    // arrives.
                    this.stageName = iu.getFormattedString("BuildBrainspaceDatasetOperation.Log.WaitingForBuildToCompleteStatus", printableState);

                    addExecutionLog(iu.getString("BuildBrainspaceDatasetOperation.Log.WaitingForBuildToComplete"));

                    while (true) {
                        if (this.stopRequested) {
                            this.trackStopped();
                            return;
                        }

                        try {
                            state = brainspaceRestClient.getDatasetBuildState(datasetId);
                            LOGGER.info("Dataset state: " + state);

                            // The build is complete, so break out of the loop
                            if (state.equalsIgnoreCase("COMPLETED")) {
                                break;
                            } else if (state.equalsIgnoreCase("FAILED") || state.equalsIgnoreCase("BUILD_CANCELED")) {
                                throw new IllegalStateException(iu.getFormattedString("BuildBrainspaceDatasetOperation.Log.BuildNotComplete", printableState));
                            }
                        } catch (IOException ex) {
                            // There may be (intermittent?) web errors.  We can't interpret them, so we will just let the process retry until the timeout is hit.
                            LOGGER.warn("Brainspace API error", ex);
                        }

                        printableState = CaseFormat.UPPER_UNDERSCORE.to(CaseFormat.UPPER_CAMEL, state);
                        this.stageName = iu.getFormattedString("BuildBrainspaceDatasetOperation.Log.WaitingForBuildToCompleteStatus", printableState);

                        double waitPercentageComplete = Math.max(0, (double)(System.currentTimeMillis() - startTime) / (double)duration);
                        // Maps elapsed time into the 0.6 to 1.0 band: after 30 of 60 minutes this
                        // gives 0.6 + 0.5 × 0.4 = 0.8.
                        this.percentageComplete = 0.6 + waitPercentageComplete * 0.4;

                        if (System.currentTimeMillis() >= timeoutTime) {
                            throw new IOException(iu.getFormattedString("BuildBrainspaceDatasetOperation.Log.BuildNotComplete", printableState));
                        }

                        Thread.sleep(1000);
                    }
                }

                // Reached only when every enabled step has succeeded without a stop request.
                this.trackFinished();

            } catch (Throwable e) {
                // Timeouts, REST errors and interrupts all land here, which stores the exception
                // and sets ERROR without calling trackFinished.
                LOGGER.error("Operation unchecked exception", e);
                this.exception = e;
                this.executionState = ExecutionState.ERROR;
            }
        });

        // The thread name carries the operation's display name so it can be told apart in thread
        // dumps and logs.
        startTriggerThread.setName("Automate - Operation " + this.getOperationName());
        startTriggerThread.start();
    }

    @Override
    protected double getPercentageComplete() {
        return this.percentageComplete;
    }

    @Override
    public String getPrintablePercentageComplete() {
        String result = "";

        double percentageComplete = -1;
        percentageComplete = getNormalizedPercentageComplete();

        // A fraction of 0.8 gives "80.00%", followed by " / " and the stage when one is set; NaN
        // leaves only the stage part.
        if(!Double.isNaN(percentageComplete)) {
            result = String.format("%.2f%%", percentageComplete * 100);
        }

        if(this.stageName != null && this.stageName.length() > 0) {
            result += " / " + stageName;
        }

        return result;
    }
}
