/*
 * Shared base for Veritone operations: holds the REST client, selected service, job identifiers
 * and progress counters that subclasses fill in while they run. initializeVeritoneRestClient
 * builds the client from execution parameters, and runStartTriggeredThread runs a subclass's work
 * on a named thread, recording either finished or error state. Subclasses advance stageId,
 * stageCount, stageItems and processedItems. getProcessedItemsPercentageComplete turns them into a
 * bounded fraction, and getPrintablePercentageComplete formats that fraction with the current
 * stage name. setThirdPartyServices resolves the service from the same {veritone_service_id}
 * parameter the client uses.
 */
package com.ralravia.automate.workflow.core.execution.operations;

import com.ralravia.automate.utils.exceptions.ParameterException;
import com.ralravia.automate.utils.general.SerializationUtils;
import com.ralravia.automate.utils.general.SystemUtils;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.models.api.thirdparty.ThirdPartyRestException;
import com.ralravia.automate.utils.models.api.thirdparty.ThirdPartyService;
import com.ralravia.automate.utils.models.api.thirdparty.VeritoneService;
import com.ralravia.automate.utils.workflow.ExecutionState;
import com.ralravia.automate.workflow.core.execution.options.veritone.ItemVeritoneJob;
import com.ralravia.automate.workflow.core.execution.workflow.Feature;
import com.ralravia.automate.workflow.core.utils.general.OperationRunnable;
import com.ralravia.automate.workflow.core.utils.veritone.VeritoneOperationException;
import com.ralravia.automate.workflow.core.utils.veritone.VeritoneRestClient;

import java.io.IOException;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

public abstract class VeritoneOperation extends Operation implements ThirdPartyServiceOperation {

    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(VeritoneOperation.class);

    /**
     * Plain separator without line breaks.
     */
    protected static final String DEFAULT_SEPARATOR = "---";
    protected static final String VERITONE_PREFIX = "Veritone";
    protected static final String VERITONE_ERROR_METADATA = "System|Error";
    protected static final String VERITONE_WARNING_METADATA = "System|Warning";

    protected transient VeritoneRestClient veritoneRestClient;
    protected transient VeritoneService veritoneService;
    protected transient String fileDownloadToken;
    protected transient String jobId;

    /**
     * Stage fields are doubles so they can be combined with fractional progress in
     * getProcessedItemsPercentageComplete without casts.
     */
    protected transient Path jobFilesDirectory;
    protected transient String stageName;
    protected transient double stageId;
    protected transient double stageCount;

    protected transient long stageItems;

    /**
     * AtomicLong lets several worker threads increment the processed count at once while progress
     * is read from another thread.
     */
    protected transient AtomicLong processedItems;
    protected transient double percentageComplete;

    /**
     * Delay between polls, read from a system property with 10 as the fallback.
     */
    protected transient int operationPollingDelay = SystemUtils.getIntegerProperty("automate.veritone.operationPollingDelay", 10);
    /**
     * Worker thread count, read from a system property with 4 as the fallback.
     */
    protected transient int parallelThreads = SystemUtils.getIntegerProperty("automate.veritone.parallelThreads", 4);

    protected void initialize() throws ParameterException, GeneralSecurityException {
        initializeVeritoneRestClient();
    }

    /**
     * The service id and scheduler URL come from normal parameters and the bearer token from a
     * protected parameter; the URL and token are trimmed so stray whitespace does not reach the
     * request. Fingerprints are gathered in two independent steps, and a failure in either only
     * shrinks the set, so the client is still built with whatever was collected.
     */
    protected void initializeVeritoneRestClient() throws ParameterException, GeneralSecurityException {
        String veritoneServiceId = executionContext.evalParametersIfSet("{veritone_service_id}", this);
        String schedulerUrl = executionContext.evalParametersIfSet("{scheduler_url}", this).trim();
        String bearerToken = executionContext.evalProtectedParameter("{job_bearer_token_protected}").trim();

        Set<String> whitelistedCertFingerprints = new HashSet<>();

        try {
            // First try adding the cert fingerprints from a manually constructed built-in parameter
            whitelistedCertFingerprints.addAll(SerializationUtils.fromJson(executionContext.evalParameters("{veritone_whitelisted_cert_fingerprints}", this)));
        } catch (Exception e) {
            // Any failure to evaluate or parse the JSON, such as the built-in never having been
            // registered, is logged and skipped rather than aborting client setup.
            LOGGER.error("Error adding {veritone_whitelisted_cert_fingerprints}", e);
        }

        try {
            // Then add the custom scheduler cert fingerprint, if it's been added
            whitelistedCertFingerprints.add(executionContext.evalParametersIfSet("{scheduler_cert_fingerprint}", this).trim());
        } catch (ParameterException e) {
            // A ParameterException here means the custom fingerprint parameter is not set, which
            // is normal, so it is logged at info level only.
            LOGGER.info("Not using custom Scheduler cert fingerprint", e);
        }

        this.veritoneRestClient = new VeritoneRestClient(veritoneServiceId, schedulerUrl, bearerToken, whitelistedCertFingerprints);
        // Gives the client a back-reference to this operation.
        this.veritoneRestClient.setOperation(this);
    }

    @Override
    protected void runStartTriggeredThread(OperationRunnable operationRunnable) {
        // Every Throwable is caught inside the thread so a failure is recorded on the operation as
        // exception plus ERROR state instead of ending the thread unnoticed.
        startTriggerThread = new Thread(() -> {
            try {
                operationRunnable.run();
                // Reached only when the runnable returns normally.
                trackFinished();
            } catch (VeritoneOperationException | ThirdPartyRestException e) {
                LOGGER.error("Error during " + getOperationName(), e);
                exception = e;
                executionState = ExecutionState.ERROR;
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
     * Cancels only when a job id has been assigned and the status is either unknown (null) or
     * still running. An IOException from the cancel call is logged and swallowed, so cleanup
     * continues.
     */
    protected void cancelVeritoneJobIfRunning(ItemVeritoneJob veritoneJob) {
        if (veritoneJob.getJobId() != null) {
            if (veritoneJob.getJobStatus() == null || veritoneJob.getJobStatus().isRunning()) {
                try {
                    LOGGER.info("Cancelling veritone job " + veritoneJob.getJobId());
                    veritoneRestClient.cancelJob(veritoneJob.getJobId());
                } catch (IOException e) {
                    LOGGER.error("Error cancelling veritone job " + veritoneJob.getJobId());
                }
            }
        }
    }

    @Override
    public String getOperationName() {
        // Derives the message key from the runtime class, so an implementation class shares its
        // declaring class's key: a class named VeritoneFooImplementation looks up
        // "VeritoneFoo.Property.Name".
        String className = this.getClass().getSimpleName().replace("Implementation", "");
        return iu.getString(className + ".Property.Name");
    }

    @Override
    public Set<Feature> getRequiredFeatures() {
        return new HashSet<>();
    }

    /**
     * Fraction = (stageProgress + stageId) / stageCount, where stageProgress counts only once
     * stageId reaches startingStageId and items exist. Example: stageId 1, stageCount 3,
     * startingStageId 1, 50 of 200 items, multiplier 1 gives 0.25, then (0.25 + 1) / 3 ≈ 0.4167.
     * Before stageCount is set the result is 0, then clamped as below.
     */
    protected double getProcessedItemsPercentageComplete(double startingStageId, double stageMultiplier) {
        double stageProgress = 0;

        if (stageId >= startingStageId && processedItems != null && stageItems > 0) {
            stageProgress = (double) processedItems.get() / stageItems;
        }
        stageProgress *= stageMultiplier;

        // If we haven't yet assigned stage count (operation setup) default to 0
        double percentageComplete = 0;
        if (stageCount > 0) {
            percentageComplete = (stageProgress + stageId) / stageCount;
        }

        // The system will not apply percentageComplete > 99.99 if the operation is not yet finished
        // this ensures that blocks never display perfectly rounded up to 100.00%
        if (executionState != ExecutionState.FINISHED) {
            percentageComplete = Math.min(percentageComplete, 0.9999);
        }

        // the system will not run percentageComplete < 0.0001 unless the operation state is NOT_STARTED
        // this ensures that blocks never display perfectly rounded down to 0.00% if they have started
        if (executionState != ExecutionState.NOT_STARTED) {
            percentageComplete = Math.max(percentageComplete, 0.0001);
        }

        return percentageComplete;
    }

    @Override
    protected double getPercentageComplete() {
        // Returns the field as subclasses last set it.
        return percentageComplete;
    }

    @Override
    public String getPrintablePercentageComplete() {
        String result = "";

        double percentageComplete = getNormalizedPercentageComplete();
        // A NaN fraction yields no number, leaving only the stage part, or an empty string if
        // there is no stage name. A fraction of 0.4167 with stage "Upload" prints "41.67% /
        // Upload".
        if (!Double.isNaN(percentageComplete)) {
            result = String.format("%.2f%%", percentageComplete * 100);
        }

        // Append an addition string describing the current stage, if we
        // have one
        if (stageName != null && !stageName.isEmpty()) {
            result = result + " / " + stageName;
        }

        return result;
    }

    @Override
    public void setThirdPartyServices(Map<String, ThirdPartyService> thirdPartyServices) {
        // If the id parameter cannot be evaluated, the error is logged and veritoneService keeps
        // its previous value, possibly null.
        try {
            String veritoneServiceId = executionContext.evalParametersIfSet("{veritone_service_id}", this);
            this.veritoneService = (VeritoneService) thirdPartyServices.get(veritoneServiceId);
        } catch (ParameterException e) {
            LOGGER.error("Could not evaluate veritoneServiceId from {veritone_service_id}", e);
        }
    }
}
