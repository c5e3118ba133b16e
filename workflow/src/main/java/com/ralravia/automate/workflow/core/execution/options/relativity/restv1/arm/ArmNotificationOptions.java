/*
 * Carries the two notification flags sent under "NotificationOptions" in an archive request.
 */
package com.ralravia.automate.workflow.core.execution.options.relativity.restv1.arm;

import com.google.gson.annotations.SerializedName;

public class ArmNotificationOptions {
    /**
     * A Boolean rather than a boolean allows three values: true, false or null, and with Gson's
     * default settings null leaves the key out of the JSON.
     */
    @SerializedName("NotifyJobCreator")
    private Boolean notifyJobCreator;
    @SerializedName("NotifyJobExecutor")
    private Boolean notifyJobExecutor;

    public Boolean getNotifyJobCreator() {
        return notifyJobCreator;
    }
    public void setNotifyJobCreator(Boolean notifyJobCreator) {
        this.notifyJobCreator = notifyJobCreator;
    }
    public Boolean getNotifyJobExecutor() {
        return notifyJobExecutor;
    }
    public void setNotifyJobExecutor(Boolean notifyJobExecutor) {
        this.notifyJobExecutor = notifyJobExecutor;
    }
}
