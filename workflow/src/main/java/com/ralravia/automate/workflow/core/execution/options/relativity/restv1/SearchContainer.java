package com.ralravia.automate.workflow.core.execution.options.relativity.restv1;

/**
 * A saved search folder: its artifact id, name and the artifact id of its parent folder. The
 * root folder has no name and no parent.
 */
public class SearchContainer {
    private Long artifactId;
    private String name;
    /**
     * This is null for the root folder. Following parent ids upward from any folder ends there.
     */
    private Long parentArtifactId;

    /**
     * All three values are fixed at construction, because the class has no setters.
     */
    public SearchContainer(Long artifactId, String name, Long parentArtifactId) {
        this.artifactId = artifactId;
        this.name = name;
        this.parentArtifactId = parentArtifactId;
    }

    public Long getArtifactId() {
        return artifactId;
    }

    public String getName() {
        return name;
    }

    public Long getParentArtifactId() {
        return parentArtifactId;
    }
}
