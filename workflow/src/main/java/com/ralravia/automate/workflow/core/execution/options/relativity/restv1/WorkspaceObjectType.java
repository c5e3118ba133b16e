package com.ralravia.automate.workflow.core.execution.options.relativity.restv1;

/**
 * An object type of a workspace: its name, artifact type id and artifact id.
 */
public class WorkspaceObjectType {
    private String name;
    /**
     * The type id and the artifact id are separate values. All three fields stay null until set.
     */
    private Long artifactTypeId;
    private Long artifactId;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Long getArtifactTypeId() {
        return artifactTypeId;
    }

    public void setArtifactTypeId(Long artifactTypeId) {
        this.artifactTypeId = artifactTypeId;
    }

    public Long getArtifactId() {
        return artifactId;
    }

    public void setArtifactId(Long artifactId) {
        this.artifactId = artifactId;
    }
}
