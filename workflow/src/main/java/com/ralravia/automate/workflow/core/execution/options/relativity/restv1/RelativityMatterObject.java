package com.ralravia.automate.workflow.core.execution.options.relativity.restv1;

/**
 * A Relativity matter: its artifact id, name, number and the artifact id of its client.
 */
public class RelativityMatterObject {
    /**
     * The ids are boxed Longs, so an unset id is null rather than 0.
     */
    private Long artifactId;
    private String name;
    private String number;
    private Long clientArtifactId;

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

    /**
     * When matching a matter to its client, compare this with the client's artifactId, not its
     * number.
     */
    public Long getClientArtifactId() {
        return clientArtifactId;
    }

    public void setClientArtifactId(Long clientArtifactId) {
        this.clientArtifactId = clientArtifactId;
    }
}
