package com.ralravia.automate.workflow.core.execution.options.relativity.restv1.objectmanager;

import com.google.gson.annotations.SerializedName;

/**
 * The object type a query asks for, named by artifact type id, name or guid; unset identifiers
 * stay null.
 */
public class QueryObjectType {
    /**
     * Default Gson omits null fields, so only the identifiers that were set appear in the request.
     */
    @SerializedName("ArtifactTypeID")
    private Long artifactTypeId;
    @SerializedName("Name")
    private String name;
    @SerializedName("Guid")
    private String guid;

    public void setArtifactTypeId(Long artifactTypeId) {
        this.artifactTypeId = artifactTypeId;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }
}
