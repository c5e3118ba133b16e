/*
 * Holds the "ProcessingOptions" block of an archive request: whether to include processing data,
 * whether to include its files, and how to treat missing processing files.
 */
package com.ralravia.automate.workflow.core.execution.options.relativity.restv1.arm.archive;

import com.google.gson.annotations.SerializedName;

public class ArmProcessingOptions {
    @SerializedName("IncludeProcessing")
    private Boolean includeProcessing;
    /**
     * Nothing here makes this flag depend on includeProcessing; both are sent exactly as set, so
     * keeping them consistent is up to the caller.
     */
    @SerializedName("IncludeProcessingFiles")
    private Boolean includeProcessingFiles;
    /**
     * Serialized under "ProcessingMissingFileBehavior", a key separate from the file options'
     * "MissingFileBehavior".
     */
    @SerializedName("ProcessingMissingFileBehavior")
    private ArmMissingFileBehaviour processingMissingFileBehavior;

    public Boolean getIncludeProcessing() {
        return includeProcessing;
    }

    public void setIncludeProcessing(Boolean includeProcessing) {
        this.includeProcessing = includeProcessing;
    }

    public Boolean getIncludeProcessingFiles() {
        return includeProcessingFiles;
    }

    public void setIncludeProcessingFiles(Boolean includeProcessingFiles) {
        this.includeProcessingFiles = includeProcessingFiles;
    }

    public ArmMissingFileBehaviour getProcessingMissingFileBehavior() {
        return processingMissingFileBehavior;
    }

    public void setProcessingMissingFileBehavior(ArmMissingFileBehaviour processingMissingFileBehavior) {
        this.processingMissingFileBehavior = processingMissingFileBehavior;
    }
}
