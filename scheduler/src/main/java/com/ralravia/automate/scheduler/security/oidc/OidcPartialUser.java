package com.ralravia.automate.scheduler.security.oidc;

import com.ralravia.automate.dropwizard.utils.security.bearer.BearerUser;
import com.ralravia.automate.utils.models.internal.user.OidcLoginMode;

import java.util.Map;

/**
 * Partial users are ones which completed half of an OAuth 2.0 login exchange and need to complete the other half.
 * Combining that with a UI nonce indicates it's the same user in the same browser session trying to log in.
 *
 * Once the OAuth exchange is completed the partial user will be containing a bearerUser with the users credentials.
 */
public class OidcPartialUser {
    /**
     * The nonce and state start null and are filled in once the login request is built; they stay
     * mutable because they are set after construction.
     */
    private String oidcNonce;
    private String oidcState;
    /**
     * The session id and login mode are fixed at construction so a later callback cannot move the
     * exchange to another session or mode.
     */
    private final String sessionId;
    private final OidcLoginMode loginMode;
    private Map<String, Object> properties;
    private BearerUser bearerUser;

    /**
     * Creates a partial user for the given session id without associated login mode
     * @param sessionId The id of the session to associate the authentication with
     */
    public OidcPartialUser(final String sessionId) {
        // Leaves the login mode null, so callers reading getLoginMode must handle the no-mode
        // case.
        this(sessionId, null);
    }

    /**
     * Instantiates a partial user for a given session id and login mode
     * @param sessionId The id of the session to associate the authentication with
     * @param loginMode The login mode for this authentication exchange
     */
    public OidcPartialUser(final String sessionId, final OidcLoginMode loginMode) {
        this.sessionId = sessionId;
        this.loginMode = loginMode;
    }

    /**
     * Gets the nonce that was used to initiate the OIDC login request
     * @return The nonce value
     */
    public String getOidcNonce() {
        return oidcNonce;
    }

    /**
     * Sets the nonce that was used to initiate the OIDC login request
     * @param oidcNonce The nonce value
     */
    public void setOidcNonce(final String oidcNonce) {
        this.oidcNonce = oidcNonce;
    }

    /**
     * Gets the OIDC `state` value that was part of the request URL
     * @return The state value
     */
    public String getOidcState() {
        return oidcState;
    }

    /**
     * Sets the OIDC state value that was part of the request URL
     * @param oidcState The state value
     */
    public void setOidcState(final String oidcState) {
        this.oidcState = oidcState;
    }

    /**
     * Gets the session ID associated with the OIDC login request
     * @return The session ID value
     */
    public String getSessionId() {
        return sessionId;
    }

    /**
     * Gets the OIDC login mode for this exchange
     * @return The login mode
     */
    public OidcLoginMode getLoginMode() {
        return loginMode;
    }

    /**
     * Gets any properties associated with the OIDC login exchange
     * @return The properties
     */
    public Map<String, Object> getProperties() {
        // Returns the stored map itself, which is null until setProperties is called; changes made
        // through it alter this user's properties.
        return properties;
    }

    /**
     * Sets any properties associated with the OIDC login exchange
     * @param properties The properties
     */
    public void setProperties(Map<String, Object> properties) {
        this.properties = properties;
    }

    /**
     * Gets temporary user credentials that resulted from a successful OIDC login exchange
     * @return The bearer user
     */
    public BearerUser getBearerUser() {
        // Stays null until the authorization code has been exchanged, so a null value means the
        // login is still in progress.
        return bearerUser;
    }

    /**
     * Sets temporary user credentials that resulted from a successful OIDC login exchange
     */
    public void setBearerUser(BearerUser bearerUser) {
        this.bearerUser = bearerUser;
    }
}
