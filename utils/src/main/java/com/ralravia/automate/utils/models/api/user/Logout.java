package com.ralravia.automate.utils.models.api.user;

import io.swagger.v3.oas.annotations.media.Schema;

/**
 * Logout event body: the user and the session that ended.
 */
public class Logout {

    /**
     * Values are stored as given. With no setters the body cannot change after construction.
     */
    public Logout(String username, String sessionId) {
        this.username = username;
        this.sessionId = sessionId;
    }

    @Schema(description = "Username", example = "jsmith@example.com")
    private String username;

    @Schema(description = "Session ID", example = "bf46c49d-986a-442c-ae5d-b3bf4dd8582e")
    private String sessionId;

    public String getUsername() {
        return username;
    }

    public String getSessionId() {
        return sessionId;
    }
}
