package com.ralravia.automate.workflow.core.execution.options.relativity.restv1;

/**
 * The few details of a Relativity user needed to pick it out: full name, email and artifact id.
 */
public class RelativityBasicUser {
    /**
     * Every field may stay null, and nothing checks that a user was fully filled, so callers must
     * handle partial users.
     */
    private String fullName;
    private String email;
    private Long artifactId;

    public String getFullName() {
        return fullName;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public Long getArtifactId() {
        return artifactId;
    }

    public void setArtifactId(Long artifactId) {
        this.artifactId = artifactId;
    }
}
