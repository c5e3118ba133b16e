/*
 * Abstract base for Veritone transcription operations that also take part in query-based
 * utilization and remote-worker handling. It carries the same client setup, service lookup and
 * stage-based progress fields as VeritoneOperation: initializeVeritoneRestClient reads execution
 * parameters, and setThirdPartyServices picks the service by the same id. Its thread wrapper also
 * calls trackStopped when a stop was requested. Utilization is reported as AI/TRANSCRIBE with zero
 * volume, and getAddedWorkerCount returns null.
 */
package com.ralravia.automate.workflow.core.execution.operations;

import com.ralravia.automate.utils.exceptions.ParameterException;
import com.ralravia.automate.utils.general.SerializationUtils;
import com.ralravia.automate.utils.general.SystemUtils;
import com.ralravia.automate.utils.licence.services.metrics.Activity;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.models.api.thirdparty.ThirdPartyRestException;
import com.ralravia.automate.utils.models.api.thirdparty.ThirdPartyService;
import com.ralravia.automate.utils.models.api.thirdparty.VeritoneService;
import com.ralravia.automate.utils.utilization.OperationType;
import com.ralravia.automate.utils.workflow.ExecutionState;
import com.ralravia.automate.workflow.core.execution.workflow.Feature;
import com.ralravia.automate.workflow.core.execution.workflow.WorkflowExecution;
import com.ralravia.automate.workflow.core.utils.general.OperationRunnable;
import com.ralravia.automate.workflow.core.utils.veritone.VeritoneOperationException;
import com.ralravia.automate.workflow.core.utils.veritone.VeritoneRestClient;

import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Abstract base for Veritone transcription operations.
 */
public abstract class VeritoneTranscribeOperation extends NuixQueryMimeTypeVolumesUtilizationOperation implements RemoteWorkerBasedOperation, ThirdPartyServiceOperation {

    /**
     * The logger is keyed on VeritoneOperation, so messages from this class appear under that
     * logger name.
     */
    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(VeritoneOperation.class);

    /**
     * Unlike the plain "---" separator in VeritoneOperation, this one is wrapped in line breaks,
     * so the marker stands on its own line between texts.
     */
    protected static final String DEFAULT_SEPARATOR = "\n---\n";
    protected static final String VERITONE_PREFIX = "Veritone";
    protected static final String VERITONE_ERROR_METADATA = "System|Error";
    protected static final String VERITONE_WARNING_METADATA = "System|Warning";

    protected transient VeritoneRestClient veritoneRestClient;
    protected transient VeritoneService veritoneService;
    protected transient String jobId;

    protected transient Path jobFilesDirectory;
    protected transient String stageName;
    protected transient double stageId;
    protected transient double stageCount;

    protected transient long stageItems;

    /**
     * AtomicLong so parallel workers can count processed items while the progress calculation
     * reads the total.
     */
    protected transient AtomicLong processedItems;
    protected transient double percentageComplete;

    /**
     * Poll delay and thread count come from the same system properties as VeritoneOperation,
     * falling back to 10 and 4.
     */
    protected transient int operationPollingDelay = SystemUtils.getIntegerProperty("automate.veritone.operationPollingDelay", 10);
    protected transient int parallelThreads = SystemUtils.getIntegerProperty("automate.veritone.parallelThreads", 4);

    protected void initialize() throws ParameterException, GeneralSecurityException {
        initializeVeritoneRestClient();
    }

    /**
     * Builds the client from the service id, trimmed scheduler URL and trimmed protected bearer
     * token. Fingerprints come from the JSON built-in first and then from the optional scheduler
     * fingerprint; a failure in either step is logged and only leaves that source out.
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
            // Any failure, whether the built-in is missing or the JSON is malformed, is caught, so
            // the client can still be built with fewer fingerprints.
            LOGGER.error("Error adding {veritone_whitelisted_cert_fingerprints}", e);
        }

        try {
            // Then add the custom scheduler cert fingerprint, if it's been added
            whitelistedCertFingerprints.add(executionContext.evalParametersIfSet("{scheduler_cert_fingerprint}", this).trim());
        } catch (ParameterException e) {
            // Not having a custom scheduler fingerprint is expected, so this is logged at info
            // level and setup continues.
            LOGGER.info("Not using custom Scheduler cert fingerprint", e);
        }

        this.veritoneRestClient = new VeritoneRestClient(veritoneServiceId, schedulerUrl, bearerToken, whitelistedCertFingerprints);
        this.veritoneRestClient.setOperation(this);
    }

    @Override
    protected void runStartTriggeredThread(OperationRunnable operationRunnable) {
        // The runnable runs on its own thread; recognised Veritone and REST errors and any other
        // Throwable both end as the stored exception plus ERROR state.
        startTriggerThread = new Thread(() -> {
            try {
                operationRunnable.run();
                trackFinished();
            } catch (VeritoneOperationException | ThirdPartyRestException e) {
                LOGGER.error("Error during " + getOperationName(), e);
                exception = e;
                executionState = ExecutionState.ERROR;
            } catch (Throwable e) {
                LOGGER.error("Operation unchecked exception", e);
                exception = e;
                executionState = ExecutionState.ERROR;
            } finally {
                if (stopRequested) {
                    trackStopped();
                }
            }
        });

        startTriggerThread.setName("Automate - Operation " + getOperationName());
        startTriggerThread.start();
    }

    @Override
    public String getOperationName() {
        // Strips "Implementation" from the runtime class name so an implementation subclass
        // resolves the message key of the class it implements.
        String className = this.getClass().getSimpleName().replace("Implementation", "");
        return iu.getString(className + ".Property.Name");
    }

    @Override
    public Set<Feature> getRequiredFeatures() {
        return new HashSet<>();
    }

    /**
     * Adds fractional progress through the current stage to the whole stages done, then divides by
     * the stage count. Example: stageId 2, stageCount 4, startingStageId 2, 30 of 120 items,
     * multiplier 1 gives 0.25, so (0.25 + 2) / 4 = 0.5625. While stageId is below startingStageId,
     * only whole stages count. The result stays below 0.9999 until FINISHED and above 0.0001 once
     * started.
     */
    protected double getProcessedItemsPercentageComplete(double startingStageId, double stageMultiplier) {
        double stageProgress = 0;

        if (stageId >= startingStageId && processedItems != null && stageItems > 0) {
            stageProgress = (double) processedItems.get() / stageItems;
        }
        stageProgress *= stageMultiplier;

        // If we haven't yet assigned stage count (operation setup) default to 0
        double percentageComplete = 0;
        // With stageCount still 0 during setup, the division is skipped and the result starts from
        // 0.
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
    public void setThirdPartyServices(Map<String, ThirdPartyService> thirdPartyServices) {
        try {
            // The service id is evaluated the same way as during client setup; on a
            // ParameterException the error is logged and veritoneService is left unchanged.
            String veritoneServiceId = executionContext.evalParametersIfSet("{veritone_service_id}", this);
            this.veritoneService = (VeritoneService) thirdPartyServices.get(veritoneServiceId);
        } catch (ParameterException e) {
            LOGGER.error("Could not evaluate veritoneServiceId from {veritone_service_id}", e);
        }
    }

    @Override
    public Activity getActivity() {
        return Activity.AI;
    }

    @Override
    public OperationType getOperationType() {
        return OperationType.TRANSCRIBE;
    }

    @Override
    public long getVolume(WorkflowExecution workflowExecution) {
        // No direct file volume impact
        return 0;
    }

    @Override
    public String getUtilizationScopeQuery() {
        // No direct file volume impact
        return null;
    }

    @Override
    public Integer getAddedWorkerCount() {
        return null;
    }
}
