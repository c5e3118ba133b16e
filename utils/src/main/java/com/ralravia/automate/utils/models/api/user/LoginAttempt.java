package com.ralravia.automate.utils.models.api.user;

import io.swagger.v3.oas.annotations.media.Schema;

/**
 * Login event body: how the user signed in, as whom, and the session it gave.
 */
public class LoginAttempt {

    /**
     * Values are stored as given, nulls included. There are no setters, so the body is fixed once
     * built.
     */
    public LoginAttempt(String authenticationType, String authenticationProvider, String username, String sessionId) {
        this.authenticationType = authenticationType;
        this.authenticationProvider = authenticationProvider;
        this.username = username;
        this.sessionId = sessionId;
    }

    @Schema(description = "Authentication Type", example = "OIDC")
    private String authenticationType;

    /**
     * Names the service used for the given type, e.g. Microsoft365 for an OIDC sign-in.
     */
    @Schema(description = "Authentication Provider", example = "Microsoft365")
    private String authenticationProvider;

    @Schema(description = "Username", example = "jsmith@example.com")
    private String username;

    @Schema(description = "Session ID", example = "bf46c49d-986a-442c-ae5d-b3bf4dd8582e")
    private String sessionId;

    public String getAuthenticationType() {
        return authenticationType;
    }

    public String getAuthenticationProvider() {
        return authenticationProvider;
    }

    public String getUsername() {
        return username;
    }

    public String getSessionId() {
        return sessionId;
    }
}
