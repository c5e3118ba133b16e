/*
 * Holds three optional yes/no switches for how files are handled in a restore. Gson maps each
 * field to and from the PascalCase JSON key named in its annotation. Each field is a boxed
 * Boolean, so null means not set, and with Gson's default settings a null field is left out of the
 * written JSON.
 */
package com.ralravia.automate.workflow.core.execution.options.relativity.restv1.arm.restore;

import com.google.gson.annotations.SerializedName;

public class ArmAdvancedFileOptions {
    /**
     * Renaming a Java field is harmless, but changing an annotation value changes the JSON key.
     */
    @SerializedName("ReferenceFilesAsArchiveLinks")
    private Boolean referenceFilesAsArchiveLinks;
    @SerializedName("UpdateRepositoryFilePaths")
    private Boolean updateRepositoryFilePaths;
    @SerializedName("UpdateLinkedFilePaths")
    private Boolean updateLinkedFilePaths;

    public Boolean getReferenceFilesAsArchiveLinks() {
        return referenceFilesAsArchiveLinks;
    }

    public void setReferenceFilesAsArchiveLinks(Boolean referenceFilesAsArchiveLinks) {
        this.referenceFilesAsArchiveLinks = referenceFilesAsArchiveLinks;
    }


    public Boolean getUpdateRepositoryFilePaths() {
        return updateRepositoryFilePaths;
    }

    public void setUpdateRepositoryFilePaths(Boolean updateRepositoryFilePaths) {
        this.updateRepositoryFilePaths = updateRepositoryFilePaths;
    }


    public Boolean getUpdateLinkedFilePaths() {
        return updateLinkedFilePaths;
    }

    public void setUpdateLinkedFilePaths(Boolean updateLinkedFilePaths) {
        this.updateLinkedFilePaths = updateLinkedFilePaths;
    }
}
