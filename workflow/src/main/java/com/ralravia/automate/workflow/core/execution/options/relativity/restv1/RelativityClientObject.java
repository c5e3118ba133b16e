package com.ralravia.automate.workflow.core.execution.options.relativity.restv1;

/**
 * A Relativity client: its artifact id, name and number.
 */
public class RelativityClientObject {
    private Long artifactId;
    private String name;
    /**
     * The number is a String, so leading zeros or letters in the client number are kept as given.
     */
    private String number;

    public Long getArtifactId() {
        return artifactId;
    }

    public void setArtifactId(Long artifactId) {
        this.artifactId = artifactId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }
}
