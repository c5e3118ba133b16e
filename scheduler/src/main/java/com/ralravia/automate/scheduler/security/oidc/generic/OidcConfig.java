package com.ralravia.automate.scheduler.security.oidc.generic;

/**
 * The generic OpenID Connect block of the Scheduler configuration; on start it becomes a read-only
 * authentication service.
 */
public class OidcConfig {
    private String displayName;
    private String description;
    /**
     * Location of the provider's well-known configuration, the source of its endpoints and issuer.
     */
    private String wellKnownConfigurationUri;
    /**
     * Space-separated scopes. offline_access asks for a refresh token; for Google it is turned
     * into access_type=offline.
     */
    private String scope;
    /**
     * Tokens or user info lacking this claim are rejected.
     */
    private String usernameClaim;
    /**
     * Path of claim names separated by whitespace or commas, such as "realm_access roles". Empty
     * turns group parsing off.
     */
    private String groupClaim;
    /**
     * Must appear in the token audience. It is sent with the secret as HTTP Basic to the token and
     * revocation endpoints.
     */
    private String clientId;
    private String clientSecret;
    /**
     * Boolean wrappers stay null when absent, which differs from false.
     */
    private Boolean enableAuthorizationCodeFlow;
    private Boolean enableJwtAccessToken;
    private Boolean defaultAuthenticationProvider;

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getWellKnownConfigurationUri() {
        return wellKnownConfigurationUri;
    }

    public void setWellKnownConfigurationUri(String wellKnownConfigurationUri) {
        this.wellKnownConfigurationUri = wellKnownConfigurationUri;
    }

    public String getScope() {
        return scope;
    }

    public void setScope(String scope) {
        this.scope = scope;
    }

    public String getUsernameClaim() {
        return usernameClaim;
    }

    public void setUsernameClaim(String usernameClaim) {
        this.usernameClaim = usernameClaim;
    }

    public String getGroupClaim() {
        return groupClaim;
    }

    public void setGroupClaim(String groupClaim) {
        this.groupClaim = groupClaim;
    }

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public String getClientSecret() {
        return clientSecret;
    }

    public void setClientSecret(String clientSecret) {
        this.clientSecret = clientSecret;
    }

    public Boolean getEnableAuthorizationCodeFlow() {
        return enableAuthorizationCodeFlow;
    }

    public void setEnableAuthorizationCodeFlow(Boolean enableAuthorizationCodeFlow) {
        this.enableAuthorizationCodeFlow = enableAuthorizationCodeFlow;
    }

    public Boolean getEnableJwtAccessToken() {
        return enableJwtAccessToken;
    }

    public void setEnableJwtAccessToken(Boolean enableJwtAccessToken) {
        this.enableJwtAccessToken = enableJwtAccessToken;
    }

    public Boolean getDefaultAuthenticationProvider() {
        return defaultAuthenticationProvider;
    }

    public void setDefaultAuthenticationProvider(Boolean defaultAuthenticationProvider) {
        this.defaultAuthenticationProvider = defaultAuthenticationProvider;
    }
}
