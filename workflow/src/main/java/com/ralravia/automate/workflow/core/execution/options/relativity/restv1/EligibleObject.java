package com.ralravia.automate.workflow.core.execution.options.relativity.restv1;

/**
 * A Relativity object offered for selection, described by its name and artifact id.
 */
public class EligibleObject {
    protected String name;
    /**
     * This is a boxed Long so an unset id stays null instead of reading as zero.
     */
    protected Long artifactId;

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
}
