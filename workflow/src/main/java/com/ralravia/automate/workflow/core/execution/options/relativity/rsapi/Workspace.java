package com.ralravia.automate.workflow.core.execution.options.relativity.rsapi;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.google.gson.annotations.SerializedName;

/**
 * A workspace on the Relativity API, identified by its artifact ID and its Relativity text
 * identifier (the workspace name).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Workspace {
    //region Properties
    @SerializedName("Artifact ID")
    private long artifactId;

    /**
     * The JSON keys contain spaces, so these SerializedName values must match them exactly.
     */
    @SerializedName("Relativity Text Identifier")
    private String relativityTextIdentifier;
    //endregion

    //region Getters & Setters
    public long getArtifactId() {
        // This returns 0 when the key was missing, because the field is a primitive long.
        return artifactId;
    }

    public String getRelativityTextIdentifier() {
        return relativityTextIdentifier;
    }
    //endregion
}
