package com.ralravia.automate.workflow.core.execution.options.relativity.restv1;

import java.util.Objects;

/**
 * A group of a workspace or item, with whether it is enabled there. Two groups are equal when
 * they have the same name and artifact id.
 */
public class WorkspaceGroup {
    private String name;
    private Long artifactId;
    /**
     * This field is not part of equals or hashCode, so a set holds one entry per group whatever
     * its enabled state.
     */
    private boolean enabled;

    /**
     * The no-arg constructor leaves name and id null and enabled false.
     */
    public WorkspaceGroup() {
    }

    public WorkspaceGroup(String name, Long artifactId) {
        this.name = name;
        this.artifactId = artifactId;
    }

    public WorkspaceGroup(String name, Long artifactId, boolean enabled) {
        this.name = name;
        this.artifactId = artifactId;
        this.enabled = enabled;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Long getArtifactId() {
        return artifactId;
    }

    public void setArtifactId(Long artifactId) {
        this.artifactId = artifactId;
    }

    public boolean getEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof WorkspaceGroup)) {
            return false;
        }
        WorkspaceGroup other = (WorkspaceGroup) o;
        return Objects.equals(name, other.name) && Objects.equals(artifactId, other.artifactId);
    }

    @Override
    public int hashCode() {
        // This hashes the same two fields as equals, so groups work as hash keys. A null name or
        // id is allowed.
        return Objects.hash(name, artifactId);
    }
}
