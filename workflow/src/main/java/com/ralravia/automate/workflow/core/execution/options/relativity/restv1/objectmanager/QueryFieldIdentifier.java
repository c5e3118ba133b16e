package com.ralravia.automate.workflow.core.execution.options.relativity.restv1.objectmanager;

import com.google.gson.annotations.SerializedName;

/**
 * One field a query returns, named by name, artifact id or guid; unset identifiers stay null.
 */
public class QueryFieldIdentifier {
    /**
     * There are no getters; the object only exists to be written as JSON. Default Gson leaves out
     * null fields.
     */
    @SerializedName("Name")
    private String name;
    @SerializedName("ArtifactID")
    private Long artifactId;
    @SerializedName("Guid")
    private String guid;

    public void setName(String name) {
        this.name = name;
    }

    public void setArtifactId(Long artifactId) {
        this.artifactId = artifactId;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }
}
