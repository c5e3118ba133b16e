package com.ralravia.automate.workflow.core.execution.options.relativity.rsapi;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.google.gson.annotations.SerializedName;

/**
 * A document on the Relativity API, identified by its artifact ID and
 * its Relativity text identifier.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Document {
    //region Properties
    @SerializedName("Artifact ID")
    private long artifactId;

    /**
     * The names match the keys in the API's JSON, spaces included; unknown keys are skipped
     * through the Jackson annotation, while Gson ignores them by default.
     */
    @SerializedName("Relativity Text Identifier")
    private String relativityTextIdentifier;
    //endregion

    //region Getters & Setters
    public long getArtifactId() {
        // Reads 0 when the response gave no artifact ID, since the field is a primitive long.
        return artifactId;
    }

    public void setArtifactId(long artifactId) {
        this.artifactId = artifactId;
    }

    public String getRelativityTextIdentifier() {
        return relativityTextIdentifier;
    }

    public void setRelativityTextIdentifier(String relativityTextIdentifier) {
        this.relativityTextIdentifier = relativityTextIdentifier;
    }
    //endregion
}
