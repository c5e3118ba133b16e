package com.ralravia.automate.utils.models.internal.veritone;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;
import com.google.gson.annotations.SerializedName;

/**
 * Status of a Veritone job or task, written and read as its lowercase wire value. A job is running
 * until it is complete, failed, cancelled or aborted.
 */
public enum JobStatus {
    @SerializedName("pending") PENDING("pending"),
    @SerializedName("queued") QUEUED("queued"),
    @SerializedName("accepted") ACCEPTED("accepted"),
    @SerializedName("running") RUNNING("running"),
    @SerializedName("standby_pending") STANDBY_PENDING("standby_pending"),
    @SerializedName("waiting") WAITING("waiting"),
    @SerializedName("resuming") RESUMING("resuming"),
    @SerializedName("paused") PAUSED("paused"),
    @SerializedName("complete") COMPLETE("complete"),
    @SerializedName("failed") FAILED("failed"),
    @SerializedName("cancelled") CANCELLED("cancelled"),
    @SerializedName("aborted") ABORTED("aborted");

    private final String value;

    JobStatus(String value) {
        this.value = value;
    }

    /**
     * Matches the wire value exactly; unknown or null input returns null.
     */
    @JsonCreator
    public static JobStatus forValue(String value) {
        for (JobStatus jobStatus : values()) {
            // equals is called on the constant's side, so null input returns null. Matching is
            // case-sensitive, so "Complete" also gives null.
            if (jobStatus.value.equals(value)) {
                return jobStatus;
            }
        }
        return null;
    }

    /**
     * @return false once the job has ended, whether it completed or not
     */
    public boolean isRunning() {
        // Any status not listed here counts as running. A new end state has to be added to this
        // list, or jobs in it never stop running.
        switch (this) {
            case COMPLETE:
            case FAILED:
            case CANCELLED:
            case ABORTED:
                return false;
            default:
                return true;
        }
    }

    /**
     * Returns the wire value, such as "complete", not the constant name.
     */
    @JsonValue
    @Override
    public String toString() {
        // Jackson writes this value through @JsonValue and Gson through SerializedName, so both
        // emit the same lowercase text.
        return value;
    }
}
