/*
 * Job priority levels written to "JobPriority" as "Low", "Medium" or "High"; toString returns
 * localized display text instead.
 */
package com.ralravia.automate.workflow.core.execution.options.relativity.restv1.arm.archive;

import com.google.gson.annotations.SerializedName;
import com.ralravia.automate.utils.general.LocalizableEnumUtils;

public enum ArmPriority {
    @SerializedName("Low") LOW,
    @SerializedName("Medium") MEDIUM,
    @SerializedName("High") HIGH;

    public String toString(){
        return LocalizableEnumUtils.getLocalizedString(this);
    }
}
