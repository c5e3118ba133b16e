package com.ralravia.automate.workflow.core.execution.options.relativity.rsapi;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Class used to represent a specific field of data on the Relativity
 * API. It includes a list of 'ApiField' and its related data.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Field {
    //region Properties
    @SerializedName("Artifact ID")
    private long artifactId;

    /**
     * Same JSON keys as Document, so a single response object can be read into either class.
     */
    @SerializedName("Relativity Text Identifier")
    private String relativityTextIdentifier;

    /**
     * A primitive long, so a missing "Length" key reads as 0 and cannot be told apart from a real
     * zero length.
     */
    @SerializedName("Length")
    private long length;

    /**
     * Nested field metadata sits under the "__Fields" key; if that key is absent the list stays
     * null, not empty, so callers must check before iterating.
     */
    @SerializedName("__Fields")
    private List<ApiField> apiFields;
    //endregion

    //region Getters & Setters
    public long getArtifactId() {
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

    public long getLength() {
        return length;
    }

    public void setLength(long length) {
        this.length = length;
    }

    public List<ApiField> getApiFields() {
        return apiFields;
    }

    public void setApiFields(List<ApiField> apiFields) {
        this.apiFields = apiFields;
    }
    //endregion
}
