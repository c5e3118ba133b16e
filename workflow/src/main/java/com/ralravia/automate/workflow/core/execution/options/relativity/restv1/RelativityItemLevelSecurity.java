package com.ralravia.automate.workflow.core.execution.options.relativity.restv1;

import com.google.gson.annotations.SerializedName;

/**
 * Gson holder for the item-level security setting of an artifact; it is read, changed and sent
 * back whole, so every field the server returns is kept.
 */
public class RelativityItemLevelSecurity {
    /**
     * artifactID and lastModified have no accessors but are still serialized, so a
     * read-modify-write keeps them.
     */
    @SerializedName("ArtifactID")
    private Long artifactID;
    @SerializedName("Enabled")
    private boolean enabled;
    @SerializedName("LastModified")
    private String lastModified;

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
