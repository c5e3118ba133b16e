/*
 * Holds a session ID together with a case ID and a workspace artifact ID, all plain strings set
 * through a no-argument constructor and setters.
 */
package com.ralravia.automate.scheduler.persistance.utilization;

/**
 * Represents a Session Case object
 */
public class SessionCase {

    // Attributes
    private String sessionId;
    private String nuixCaseId;
    // Client Identification
    // Relativity
    private String relativityWorkspaceArtifactId;

    /**
     * Every field stays null until its setter is called.
     */
    public SessionCase() {
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getNuixCaseId() {
        return nuixCaseId;
    }

    public void setNuixCaseId(String nuixCaseId) {
        this.nuixCaseId = nuixCaseId;
    }

    // Client Identification
    // Relativity
    public String getRelativityWorkspaceArtifactId() {
        return relativityWorkspaceArtifactId;
    }

    public void setRelativityWorkspaceArtifactId(String relativityWorkspaceArtifactId) {
        this.relativityWorkspaceArtifactId = relativityWorkspaceArtifactId;
    }
}
