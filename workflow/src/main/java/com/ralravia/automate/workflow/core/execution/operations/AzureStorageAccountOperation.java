/*
 * Base for operations that work with an Azure storage account. It builds a REST client from
 * workflow parameters and runs the subclass's work on a background thread. It reports progress
 * from a stage name and a fraction that subclasses update while they run. Prerequisite checks look
 * at the operations from the start of the workflow up to and including this one.
 */
package com.ralravia.automate.workflow.core.execution.operations;

import com.ralravia.automate.utils.exceptions.ParameterException;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.workflow.ExecutionState;
import com.ralravia.automate.workflow.core.execution.workflow.Feature;
import com.ralravia.automate.workflow.core.utils.azure.AzureStorageAccountOperationException;
import com.ralravia.automate.workflow.core.utils.azure.AzureStorageAccountRestClient;
import com.ralravia.automate.workflow.core.utils.general.OperationRunnable;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

public abstract class AzureStorageAccountOperation extends Operation {

    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(AzureStorageAccountOperation.class);

    /**
     * Stays null until initializeRestClient runs; transient, like the other fields here, so it is
     * left out of the serialized form.
     */
    protected transient AzureStorageAccountRestClient storageAccountRestClient;

    protected transient String stageName;
    protected transient double percentageComplete;

    protected transient String storageAccountUrl;
    protected transient String storageAccountName;

    public AzureStorageAccountOperation() {
        this.requiresCase = false;
    }

    /**
     * Builds the client last, so a failed parameter evaluation leaves any previous client and
     * fields partly updated but never creates a client from incomplete values.
     */
    protected void initializeRestClient() throws ParameterException, GeneralSecurityException, UnsupportedEncodingException {
        this.storageAccountUrl = this.executionContext.evalParameters("{azure_storage_account_url}", this);
        this.storageAccountName = this.executionContext.evalParameters("{azure_storage_account_name}", this);
        String storageAccountKey = this.executionContext.evalProtectedParameter("{azure_storage_account_key_protected}");
        this.storageAccountRestClient = new AzureStorageAccountRestClient(storageAccountUrl, storageAccountName, storageAccountKey);
    }

    @Override
    protected void runStartTriggeredThread(OperationRunnable operationRunnable) {
        // trackFinished is reached only when the runnable returns normally; any throwable instead
        // stores the exception and sets ERROR, so a failed run is never also marked finished.
        startTriggerThread = new Thread(() -> {
            try {
                operationRunnable.run();
                this.trackFinished();
            } catch (AzureStorageAccountOperationException e) {
                LOGGER.error("Error during " + this.getOperationName(), e);
                this.exception = e;
                this.executionState = ExecutionState.ERROR;
            } catch (Throwable e) {
                LOGGER.error("Operation unchecked exception", e);
                this.exception = e;
                this.executionState = ExecutionState.ERROR;
            }
        });

        startTriggerThread.setName("Automate - Operation " + this.getOperationName());
        startTriggerThread.start();
    }

    @Override
    protected List<String> getMissingRequiredOperations(Class<?>... requiredOperations) {
        // Copied into an ArrayList because the list from Arrays.asList cannot shrink and removeIf
        // must drop matches.
        List<Class<?>> requiredClasses = new ArrayList<>(Arrays.asList(requiredOperations));

        for (Operation operation : this.executionContext.workflowExecution.getWorkflow().getOperations()) {
            // A class counts as present when an enabled operation is that class or a subclass, and
            // this operation is tested before the loop stops. Example: required {A, B} with
            // workflow [A disabled, B, this] leaves only A missing.
            requiredClasses.removeIf(clazz -> clazz.isAssignableFrom(operation.getClass()) && !operation.disabled);
            if (operation == this || requiredClasses.isEmpty()) {
                break;
            }
        }

        // Each class still missing becomes a localized message whose key ends with that class's
        // simple name.
        return requiredClasses.stream().map(clazz -> iu.getString("AzureStorageAccountOperation.Prerequisites.Missing" + clazz.getSimpleName())).collect(Collectors.toList());
    }

    @Override
    public Set<Feature> getRequiredFeatures() {
        return new HashSet<>();
    }

    @Override
    public String getPrintablePercentageComplete() {
        String result = "";

        double percentageComplete = getNormalizedPercentageComplete();

        // NaN means no progress is known; otherwise a fraction of 0.4567 prints as 45.67%.
        if(!Double.isNaN(percentageComplete)) {
            result = String.format("%.2f%%", percentageComplete * 100);
        }

        // With both parts the result reads like "45.67% / stage"; with only a stage it begins with
        // " / ".
        if(stageName != null && !stageName.isEmpty()) {
            result += " / " + stageName;
        }

        return result;
    }

    @Override
    protected double getPercentageComplete() {
        return this.percentageComplete;
    }
}
