/*
 * Holds the "FileOptions" block of an archive request: two include flags, one for repository files
 * and one for linked files, and the behaviour when a file is missing.
 */
package com.ralravia.automate.workflow.core.execution.options.relativity.restv1.arm.archive;

import com.google.gson.annotations.SerializedName;

public class ArmFileOptions {
    @SerializedName("IncludeRepositoryFiles")
    private Boolean includeRepositoryFiles;
    @SerializedName("IncludeLinkedFiles")
    private Boolean includeLinkedFiles;
    /**
     * Shares ArmMissingFileBehaviour with the processing options, so both blocks send the same
     * "SkipFile" or "StopJob" values; the two settings are still independent fields and can
     * differ.
     */
    @SerializedName("MissingFileBehavior")
    private ArmMissingFileBehaviour missingFileBehavior;

    public Boolean getIncludeRepositoryFiles() {
        return includeRepositoryFiles;
    }

    public void setIncludeRepositoryFiles(Boolean includeRepositoryFiles) {
        this.includeRepositoryFiles = includeRepositoryFiles;
    }

    public Boolean getIncludeLinkedFiles() {
        return includeLinkedFiles;
    }

    public void setIncludeLinkedFiles(Boolean includeLinkedFiles) {
        this.includeLinkedFiles = includeLinkedFiles;
    }

    public ArmMissingFileBehaviour getMissingFileBehavior() {
        return missingFileBehavior;
    }

    public void setMissingFileBehavior(ArmMissingFileBehaviour missingFileBehavior) {
        this.missingFileBehavior = missingFileBehavior;
    }
}
