/*
 * Carries one artifact ID that Gson writes under the key ArtifactID, so new
 * RequestIdentifier(1017L) gives {"ArtifactID":1017}; the no-arg constructor leaves the ID null.
 */
package com.ralravia.automate.workflow.core.execution.options.relativity.restv1;

import com.google.gson.annotations.SerializedName;

public class RequestIdentifier {
    @SerializedName("ArtifactID")
    private Long artifactId;

    public RequestIdentifier(Long artifactId) {
        this.artifactId = artifactId;
    }

    public RequestIdentifier() {
    }

    public Long getArtifactId() {
        return artifactId;
    }

    public void setArtifactId(Long artifactId) {
        this.artifactId = artifactId;
    }
}
