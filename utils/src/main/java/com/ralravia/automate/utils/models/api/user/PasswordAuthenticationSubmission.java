package com.ralravia.automate.utils.models.api.user;

import io.swagger.v3.oas.annotations.media.Schema;

import java.io.Serializable;

/**
 * Sign-in request with a username and password; scope names the authentication service to use.
 */
public class PasswordAuthenticationSubmission implements Serializable {
    @Schema(description = "Username", example = "jsmith@example.com")
    private String username;
    /**
     * No example value is documented for the password.
     */
    @Schema(description = "Password")
    private String password;
    @Schema(description = "Authentication Service", example = "Example LDAP")
    private String scope;

    /**
     * The no-argument constructor and setters let the request be filled in field by field, as
     * deserialization does.
     */
    public PasswordAuthenticationSubmission() {
    }

    /**
     * Leaves scope null. Set it with setScope when a specific authentication service is meant.
     */
    public PasswordAuthenticationSubmission(String username, String password) {
        this.username = username;
        this.password = password;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getScope() {
        return scope;
    }

    public void setScope(String scope) {
        this.scope = scope;
    }
}
