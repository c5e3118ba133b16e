/*
 * Holds one object returned as JSON: its artifact ID and the list of RelativityFieldValue entries
 * that Gson reads from the "FieldValues" key.
 */
package com.ralravia.automate.workflow.core.execution.options.relativity.restv1;

import com.google.gson.annotations.SerializedName;

import java.util.List;

@SuppressWarnings("unused")
public class RelativityObject {
    /**
     * This is a primitive long, so a missing "ArtifactID" key leaves 0 rather than null; the field
     * is public and also reachable through the accessors.
     */
    @SerializedName("ArtifactID")
    public long artifactID;
    @SerializedName("FieldValues")
    public List<RelativityFieldValue> fieldValues;

    public long getArtifactID() {
        return artifactID;
    }

    public void setArtifactID(long artifactID) {
        this.artifactID = artifactID;
    }

    public List<RelativityFieldValue> getFieldValues() {
        return fieldValues;
    }

    public void setFieldValues(List<RelativityFieldValue> fieldValues) {
        this.fieldValues = fieldValues;
    }
}
