/*
 * Holds shared runtime behaviour for Veritone translate operations. It builds a REST client from
 * workflow parameters, runs the operation body on its own thread, and pauses, resumes and stops
 * the processing job. It also computes progress from stage counters. initialize must run before
 * veritoneRestClient is used, since nothing else here assigns it. setThirdPartyServices picks the
 * Veritone service by the same {veritone_service_id} parameter the client uses and indexes its
 * translation engines by key. Errors on the worker thread are stored in exception and
 * executionState rather than thrown to the caller.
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
import com.ralravia.automate.utils.models.internal.veritone.VeritoneTranslationEngine;
import com.ralravia.automate.utils.utilization.OperationType;
import com.ralravia.automate.utils.utilization.consumption.ConsumptionSubType;
import com.ralravia.automate.utils.workflow.ExecutionState;
import com.ralravia.automate.workflow.core.execution.workflow.Feature;
import com.ralravia.automate.workflow.core.execution.workflow.WorkflowExecution;
import com.ralravia.automate.workflow.core.utils.general.OperationRunnable;
import com.ralravia.automate.workflow.core.utils.veritone.VeritoneOperationException;
import com.ralravia.automate.workflow.core.utils.veritone.VeritoneRestClient;

import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import nuix.LicenceException;

public abstract class VeritoneTranslateOperation extends ProcessorMimeTypeVolumesUtilizationOperation
        implements RemoteWorkerBasedOperation, ThirdPartyServiceOperation {
    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(VeritoneOperation.class);

    protected static final String DEFAULT_SEPARATOR = "\n---\n";
    protected static final String VERITONE_PREFIX = "Veritone";
    protected static final String VERITONE_ERROR_METADATA = "System|Error";
    protected static final String VERITONE_WARNING_METADATA = "System|Warning";

    /**
     * These fields are runtime state marked transient, so Java serialization of the operation
     * leaves them out; they are filled by initialize, setThirdPartyServices and the running
     * operation.
     */
    protected transient VeritoneRestClient veritoneRestClient;
    protected transient VeritoneService veritoneService;
    protected transient Map<String, VeritoneTranslationEngine> translationEngineMap;
    protected transient String jobId;
    protected transient Path jobFilesDirectory;
    protected transient String stageName;
    protected transient double stageId;
    protected transient double stageCount;
    protected transient long stageItems;
    protected transient AtomicLong processedItems;
    protected transient double percentageComplete;
    /**
     * Read from system properties when the object is built, falling back to 10 and 4 when the
     * property is absent.
     */
    protected transient int operationPollingDelay =
            SystemUtils.getIntegerProperty("automate.veritone.operationPollingDelay", 10);
    protected transient int parallelThreads =
            SystemUtils.getIntegerProperty("automate.veritone.parallelThreads", 4);
    protected transient String utilizationScopeQuery;

    /**
     * Only builds the REST client, which stays null until this runs.
     */
    protected void initialize() throws ParameterException, GeneralSecurityException {
        initializeVeritoneRestClient();
    }

    protected void initializeVeritoneRestClient() throws ParameterException, GeneralSecurityException {
        String veritoneServiceId = executionContext.evalParametersIfSet("{veritone_service_id}", this);
        // The scheduler URL and bearer token are trimmed, so leading or trailing whitespace in the
        // parameter values is not passed to the client.
        String schedulerUrl = executionContext.evalParametersIfSet("{scheduler_url}", this).trim();
        String bearerToken = executionContext.evalProtectedParameter("{job_bearer_token_protected}").trim();
        Set<String> whitelistedCertFingerprints = new HashSet<>();
        try {
            // The fingerprint list is parsed from JSON and cast to a collection of strings. Any
            // exception while evaluating or parsing is logged, and the set is simply built without
            // these entries.
            whitelistedCertFingerprints.addAll((Collection<? extends String>) SerializationUtils.fromJson(
                    executionContext.evalParameters("{veritone_whitelisted_cert_fingerprints}", this)));
        } catch (Exception e) {
            LOGGER.error("Error adding {veritone_whitelisted_cert_fingerprints}", e);
        }
        try {
            // If this throws ParameterException, no scheduler fingerprint is added and the client
            // is built with whatever the set already holds.
            whitelistedCertFingerprints.add(
                    executionContext.evalParametersIfSet("{scheduler_cert_fingerprint}", this).trim());
        } catch (ParameterException e) {
            LOGGER.info("Not using custom Scheduler cert fingerprint", e);
        }
        veritoneRestClient = new VeritoneRestClient(veritoneServiceId, schedulerUrl, bearerToken,
                whitelistedCertFingerprints);
        // Gives the client a back reference to this operation.
        veritoneRestClient.setOperation(this);
    }

    @Override
    protected void runStartTriggeredThread(OperationRunnable operationRunnable) {
        // trackFinished runs only if the runnable returns normally. Veritone and third-party REST
        // errors, and any other Throwable including Errors, are logged and stored with state
        // ERROR, so the failure is seen through fields rather than an exception.
        startTriggerThread = new Thread(() -> {
            try {
                operationRunnable.run();
                trackFinished();
            } catch (VeritoneOperationException | ThirdPartyRestException e) {
                LOGGER.error("Error during " + getOperationName(), e);
                exception = e;
                executionState = ExecutionState.ERROR;
            } catch (Throwable e) {
                // Unchecked exception
                LOGGER.error("Operation unchecked exception", e);
                exception = e;
                executionState = ExecutionState.ERROR;
            }
        });
        startTriggerThread.setName("Automate - Operation " + getOperationName());
        startTriggerThread.start();
    }

    @Override
    public String getOperationName() {
        // Example: a class named VeritoneTranslateItemsOperationImplementation becomes
        // VeritoneTranslateItemsOperation and is looked up as
        // "VeritoneTranslateItemsOperation.Property.Name".
        String className = this.getClass().getSimpleName().replace("Implementation", "");
        return iu.getString(className + ".Property.Name");
    }

    @Override
    public Set<Feature> getRequiredFeatures() {
        return new HashSet<>();
    }

    @Override
    public void resumeTriggered() {
        try {
            // Failures here, including a null loadProcessingJob, are logged and swallowed;
            // pauseTriggered below does the same.
            loadProcessingJob.resume();
        } catch (Exception e) {
            LOGGER.error("resumeTriggered() triggered", e);
        }
    }

    @Override
    public void pauseTriggered() {
        try {
            loadProcessingJob.pause();
        } catch (Exception e) {
            LOGGER.error("pauseTriggered() triggered", e);
        }
    }

    @Override
    protected void stopTriggered() {
        LOGGER.info("Stop triggered");
        // Repeats the stop command once a second for as long as executionState stays STOPPING, so
        // a failed stop is retried. A LicenceException sets ERROR, which ends the loop, while
        // other failures are only logged. With no processing job, the thread just waits for the
        // state to change, and interrupts are ignored.
        Thread thread = new Thread(() -> {
            while (executionState == ExecutionState.STOPPING) {
                try {
                    if (loadProcessingJob != null) {
                        LOGGER.info("Sending stop command");
                        loadProcessingJob.stop();
                    }
                } catch (LicenceException e) {
                    exception = e;
                    executionState = ExecutionState.ERROR;
                } catch (Exception e) {
                    LOGGER.warn("Cannot stop job", e);
                }

                try {
                    Thread.sleep(1000);
                } catch (InterruptedException ignored) {
                }
            }
        });
        thread.setName("Automate - Operation " + getOperationName());
        thread.start();
    }

    /**
     * Stage progress is processedItems divided by stageItems, counted only from startingStageId
     * onward and scaled by stageMultiplier, then added to stageId and divided by stageCount.
     * Example: stageId 1, stageCount 3, 50 of 200 items and multiplier 1 give (0.25 + 1) / 3 ≈
     * 0.4167.
     */
    protected double getProcessedItemsPercentageComplete(double startingStageId, double stageMultiplier) {
        double stageProgress = 0.0;
        if (stageId >= startingStageId &&
            processedItems != null && stageItems > 0) {
            stageProgress = (double) processedItems.get() / stageItems;
        }
        stageProgress *= stageMultiplier;

        double percentageComplete = 0.0;
        if (stageCount > 0) {
            percentageComplete = (stageProgress + stageId) / stageCount;
        }
        // Caps the result at 0.9999 until FINISHED, so progress never shows complete early. Once
        // the operation has started, it floors the result at 0.0001 so it never shows zero. In
        // NOT_STARTED with no stages, the result is 0.
        if (executionState != ExecutionState.FINISHED) {
            percentageComplete = Math.min(percentageComplete, 0.9999);
        }
        if (executionState != ExecutionState.NOT_STARTED) {
            percentageComplete = Math.max(percentageComplete, 0.0001);
        }
        return percentageComplete;
    }

    @Override
    public void setThirdPartyServices(Map<String, ThirdPartyService> thirdPartyServices) {
        try {
            // If this evaluation fails, only the error is logged, and veritoneService and
            // translationEngineMap keep their previous values.
            String veritoneServiceId = executionContext.evalParametersIfSet("{veritone_service_id}", this);
            veritoneService = (VeritoneService) thirdPartyServices.get(veritoneServiceId);

            translationEngineMap = new HashMap<>();
            // Engines sharing a key overwrite each other, so the last one in the list wins; a null
            // engine list leaves the map empty.
            if (veritoneService.getTranslationEngines() != null) {
                for (VeritoneTranslationEngine engine : veritoneService.getTranslationEngines()) {
                    translationEngineMap.put(engine.getKey(), engine);
                }
            }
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
        return OperationType.TRANSLATE;
    }

    @Override
    protected ConsumptionSubType getConsumptionSubType() {
        return ConsumptionSubType.VERITONE;
    }

    @Override
    public long getVolume(WorkflowExecution workflowExecution) {
        // Reports a fixed volume of 0 whatever the execution.
        return 0;
    }

    @Override
    public String getUtilizationScopeQuery() {
        return utilizationScopeQuery;
    }

    @Override
    public String getProcessingJobGuid() {
        // Null until a processing job exists.
        if (loadProcessingJob != null) {
            return loadProcessingJob.getJobGuid();
        }
        return null;
    }

    @Override
    public Integer getAddedWorkerCount() {
        return null;
    }
}
