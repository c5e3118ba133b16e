package com.ralravia.automate.utils.models.api.user;

import io.swagger.v3.oas.annotations.media.Schema;

/**
 * Failed login event body: how the user tried to sign in, as whom, the session concerned and the
 * error message.
 */
public class LoginFailure {

    /**
     * Values are stored as given, nulls included. There are no setters, so the body is fixed once
     * built.
     */
    public LoginFailure(String authenticationType, String authenticationProvider, String username, String sessionId, String message) {
        this.authenticationType = authenticationType;
        this.authenticationProvider = authenticationProvider;
        this.username = username;
        this.sessionId = sessionId;
        this.message = message;
    }

    @Schema(description = "Authentication Type", example = "OIDC")
    private String authenticationType;

    @Schema(description = "Authentication Provider", example = "Microsoft365")
    private String authenticationProvider;

    /**
     * The example "N/A" shows this may hold a placeholder rather than a real username.
     */
    @Schema(description = "Username", example = "N/A")
    private String username;

    @Schema(description = "Session ID", example = "bf46c49d-986a-442c-ae5d-b3bf4dd8582e")
    private String sessionId;

    /**
     * Holds the error text, apart from the type and provider fields.
     */
    @Schema(description = "Error Message", example = "Invalid state")
    private String message;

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

    public String getMessage() {
        return message;
    }
}
