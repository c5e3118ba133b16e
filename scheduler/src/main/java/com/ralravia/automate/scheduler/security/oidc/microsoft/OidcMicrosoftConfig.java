package com.ralravia.automate.scheduler.security.oidc.microsoft;

/**
 * The deprecated Microsoft OpenID Connect block of the Scheduler configuration; it is migrated once
 * into a Microsoft authentication service.
 */
public class OidcMicrosoftConfig {
    /**
     * All three fields start null and stay null until their setters run. Nothing checks that
     * tenant, client id and secret are set together.
     */
    private String tenant;
    private String clientId;
    private String clientSecret;

    public String getTenant() {
        return tenant;
    }

    public void setTenant(String tenant) {
        this.tenant = tenant;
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
}
