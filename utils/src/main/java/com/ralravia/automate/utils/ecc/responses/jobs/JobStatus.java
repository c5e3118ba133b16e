/*
 * Maps the status strings found in ECC job responses onto constants through Gson, and hands each
 * constant to a shared localisation helper for display text. Matching is exact, so "PickedUp" has
 * no space while "Awaiting Resource" has one. Gson turns an unlisted status string into null.
 * There are no Jackson annotations, so Jackson would use the constant names by default.
 */
package com.ralravia.automate.utils.ecc.responses.jobs;

import com.google.gson.annotations.SerializedName;
import com.ralravia.automate.utils.general.LocalizableEnumUtils;

public enum JobStatus {
    @SerializedName("Awaiting Resource") AWAITING_RESOURCE,
    @SerializedName("Cancelled") CANCELLED,
    @SerializedName("Cancelling") CANCELLING,
    @SerializedName("Failed") FAILED,
    @SerializedName("Finished") FINISHED,
    @SerializedName("Paused") PAUSED,
    @SerializedName("Pausing") PAUSING,
    @SerializedName("PickedUp") PICKED_UP,
    @SerializedName("Ready") READY,
    @SerializedName("Resumed") RESUMED,
    @SerializedName("Resuming") RESUMING,
    @SerializedName("Running") RUNNING,
    @SerializedName("Suspended") SUSPENDED,
    @SerializedName("Suspending") SUSPENDING,
    @SerializedName("Waiting") WAITING,
    @SerializedName("Installing Client") INSTALLING_CLIENT,
    @SerializedName("Uninstalling Client") UNINSTALLING_CLIENT,
    @SerializedName("Warning") WARNING,
    @SerializedName("Running with Warnings") RUNNING_WITH_WARNINGS,
    @SerializedName("Pending") PENDING;

    /**
     * Passes the bundle name "SchedulerText" and this constant to LocalizableEnumUtils, which
     * produces the text.
     */
    public String getLocalizedString(){
        return LocalizableEnumUtils.getLocalizedString("SchedulerText", this);
    }
}
