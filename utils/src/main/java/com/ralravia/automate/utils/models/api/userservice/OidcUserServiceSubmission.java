/*
 * Adds OpenID Connect client settings to the common service submission. These are the client
 * credentials, the well-known configuration URI and the requested scope. They also include the
 * claims that supply user names and groups, and a set of accepted certificate fingerprints. The
 * fields are plain stored data, and nothing here validates them.
 */
package com.ralravia.automate.utils.models.api.userservice;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Set;

public class OidcUserServiceSubmission extends UserServiceSubmission {
    /**
     * Each String field starts null and is kept exactly as set; this class neither trims nor
     * checks any of them.
     */
    @Schema(description = "OIDC Client ID", example = "11111111-1111-1111-1111-111111111111")
    private String clientId;

    @Schema(description = "OIDC Client Secret", example = "SecretPass1234")
    private String clientSecret;

    @Schema(description = "OIDC Well known configuration URI", example = "http://example.com/example/.well-known/openid-configuration")
    private String wellKnownConfiguration;

    /**
     * As the schema example shows, several scopes go into one space-separated string rather than a
     * list.
     */
    @Schema(description = "OIDC Scope", example = "name profile email")
    private String scope;

    @Schema(description = "OIDC Username Claim", example = "email")
    private String usernameClaim;

    @Schema(description = "OIDC Group Claim", example = "email")
    private String groupClaim;

    /**
     * A Set, so a fingerprint listed twice is held once. It has no initializer and stays null
     * until set.
     */
    @Schema(description = "Whitelisted Certificates Fingerprints (SHA-512)", example = "[\"e62dd01ca608c10402d07714cfd626bfc6b1001e5a16ca039d1050a71f73ee24\",\"d5129635a050f63dd607ffa9271eefaab597c0975809765dad253973fc554d25\"]")
    private Set<String> whitelistedCertFingerprints;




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

    public String getWellKnownConfiguration() {
        return wellKnownConfiguration;
    }

    public void setWellKnownConfiguration(String wellKnownConfiguration) {
        this.wellKnownConfiguration = wellKnownConfiguration;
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

    public Set<String> getWhitelistedCertFingerprints() {
        return whitelistedCertFingerprints;
    }

    /**
     * Stores the caller's set itself rather than a copy, so later changes to that set show through
     * the getter.
     */
    public void setWhitelistedCertFingerprints(Set<String> whitelistedCertFingerprints) {
        this.whitelistedCertFingerprints = whitelistedCertFingerprints;
    }
}
