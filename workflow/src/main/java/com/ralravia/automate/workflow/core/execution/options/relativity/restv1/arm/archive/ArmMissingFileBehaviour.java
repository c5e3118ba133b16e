/*
 * Choices for missing-file handling, which Gson sends as "SkipFile" or "StopJob"; toString
 * supplies localized display text only.
 */
package com.ralravia.automate.workflow.core.execution.options.relativity.restv1.arm.archive;

import com.google.gson.annotations.SerializedName;
import com.ralravia.automate.utils.general.LocalizableEnumUtils;

public enum ArmMissingFileBehaviour {
    @SerializedName("SkipFile") SKIP_FILE,
    @SerializedName("StopJob") STOP_JOB;

    public String toString(){
        return LocalizableEnumUtils.getLocalizedString(this);
    }
}
