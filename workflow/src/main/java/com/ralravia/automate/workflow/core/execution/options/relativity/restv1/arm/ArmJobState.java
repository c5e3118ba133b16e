/*
 * Lists the job states a status response can report, each tied by Gson's SerializedName to its
 * exact JSON spelling, so a "JobState" value becomes one of these constants.
 */
package com.ralravia.automate.workflow.core.execution.options.relativity.restv1.arm;

import com.google.gson.annotations.SerializedName;
import com.ralravia.automate.utils.general.LocalizableEnumUtils;

/**
 * Enumeration of possible job states in ARM
 */
public enum ArmJobState {
    /**
     * Gson matches and writes the annotation value, not the constant name or toString; a JSON
     * string matching none of these leaves the field null instead of failing.
     */
    @SerializedName("ExecutionRequested") EXECUTION_REQUESTED,
    @SerializedName("Pending") PENDING,
    @SerializedName("Processing") PROCESSING,
    @SerializedName("ProcessingWithErrors") PROCESSING_WITH_ERRORS,
    @SerializedName("Errored") ERRORED,
    @SerializedName("Complete") COMPLETE,
    @SerializedName("CancellationRequested") CANCELLATION_REQUESTED,
    @SerializedName("CancellationPending") CANCELLATION_PENDING,
    @SerializedName("CancellationProcessing") CANCELLATION_PROCESSING,
    @SerializedName("CancellationProcessingWithErrors") CANCELLATION_PROCESSING_WITH_ERRORS,
    @SerializedName("CancellationErrored") CANCELLATION_ERRORED,
    @SerializedName("CancellationComplete") CANCELLATION_COMPLETE,
    @SerializedName("Paused") PAUSED,
    @SerializedName("NotStarted") NOT_STARTED,
    @SerializedName("PauseRequested") PAUSE_REQUESTED,
    @SerializedName("RecoveryRequested") RECOVERY_REQUESTED,
    @SerializedName("CancellationRecoveryRequested") CANCELLATION_RECOVERY_REQUESTED,
    @SerializedName("Scheduled") SCHEDULED,
    @SerializedName("CleaningUp") CLEANING_UP;

    /**
     * Display text comes from LocalizableEnumUtils rather than the constant name; JSON mapping is
     * unaffected because Gson uses the annotation values.
     */
    public String toString(){
        return LocalizableEnumUtils.getLocalizedString(this);
    }
}
