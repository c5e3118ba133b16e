package com.ralravia.automate.workflow.core.execution.options.relativity;

import com.google.gson.annotations.SerializedName;

/**
 * Gson holder for a workspace folder returned by the folder manager: its artifact ID and name.
 */
public class Folder {
    /**
     * Gson maps the server's PascalCase JSON keys to these fields through the annotations.
     */
    @SerializedName("ArtifactID")
    private Long artifactId;
    @SerializedName("Name")
    private String name;

    public Long getArtifactId() {
        return artifactId;
    }

    public String getName() {
        return name;
    }
}
