/*
 * Holds the "ExtendedWorkspaceDataOptions" block of an archive request: whether to include
 * extended workspace data, and what to do when an application error occurs during export.
 */
package com.ralravia.automate.workflow.core.execution.options.relativity.restv1.arm.archive;

import com.google.gson.annotations.SerializedName;

public class ArmExtendedWorkspaceDataOptions {
    @SerializedName("IncludeExtendedWorkspaceData")
    private Boolean includeExtendedWorkspaceData;
    /**
     * Typed as ArmMissingApplicationBehaviour, so the JSON carries "SkipApplication" or "StopJob"
     * rather than the constant names; a null value leaves the choice out entirely under Gson's
     * default settings.
     */
    @SerializedName("ApplicationErrorExportBehavior")
    private ArmMissingApplicationBehaviour applicationErrorExportBehavior;

    public Boolean getIncludeExtendedWorkspaceData() {
        return includeExtendedWorkspaceData;
    }

    public void setIncludeExtendedWorkspaceData(Boolean includeExtendedWorkspaceData) {
        this.includeExtendedWorkspaceData = includeExtendedWorkspaceData;
    }

    public ArmMissingApplicationBehaviour getApplicationErrorExportBehavior() {
        return applicationErrorExportBehavior;
    }

    public void setApplicationErrorExportBehavior(ArmMissingApplicationBehaviour applicationErrorExportBehavior) {
        this.applicationErrorExportBehavior = applicationErrorExportBehavior;
    }
}
