/*
 * Maps the "JobType" JSON values Archive, Restore, DatabaseRestore and Move to constants; toString
 * gives localized display text, while Gson reads and writes the annotation names.
 */
package com.ralravia.automate.workflow.core.execution.options.relativity.restv1.arm;

import com.google.gson.annotations.SerializedName;
import com.ralravia.automate.utils.general.LocalizableEnumUtils;

/**
 * Enumeration of possible job types in ARM
 */
public enum ArmJobType {
    @SerializedName("Archive") ARCHIVE,
    @SerializedName("Restore") RESTORE,
    @SerializedName("DatabaseRestore") DATABASE_RESTORE,
    @SerializedName("Move") MOVE;

    public String toString(){
        return LocalizableEnumUtils.getLocalizedString(this);
    }
}
