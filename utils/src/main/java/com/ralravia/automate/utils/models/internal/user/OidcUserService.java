/*
 * Extends the user service with OIDC settings: client ID and secret, discovery URL, scope, claim
 * names, certificate fingerprints and several feature flags. getAuthMethodType picks the method
 * kind by matching text in the discovery URL. isSameScope adds client and endpoint checks to the
 * parent's check. normalize runs the parent's normalization and then setDefaults, which fills null
 * flags. User-triggered authentication also needs the authorization code flow to be on.
 */
package com.ralravia.automate.utils.models.internal.user;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;

import java.util.Set;

public class OidcUserService extends UserService {
  private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(OidcUserService.class);

  private String clientId;

  private String clientSecret;

  private String wellKnownConfiguration;

  private String scope;

  private String usernameClaim;

  private String groupClaim;

  private OidcUserServiceType oidcUserServiceType;

  private Set<String> whitelistedCertFingerprints;

  private Boolean enableAuthorizationCodeFlow;

  private Boolean enableJwtAccessToken;

  private Boolean defaultAuthenticationProvider;

  private Boolean linkProfilesWithSyncedUsers;

  @Override
  public AuthMethodType getAuthMethodType() {
    // The match uses the lower-cased value, so case doesn't matter, and the Google test runs
    // first, so a value holding both markers gives OIDC_GOOGLE; null or unmatched values give
    // OIDC.
    String wellKnownConfig;
    if (wellKnownConfiguration != null) {
      wellKnownConfig = wellKnownConfiguration.toLowerCase();
      if (wellKnownConfig.contains("accounts.google")) {
        return AuthMethodType.OIDC_GOOGLE;
      }
      if (wellKnownConfig.contains("/relativity/identity/")) {
        return AuthMethodType.OIDC_RELATIVITY;
      }
    }
    return AuthMethodType.OIDC;
  }

  @Override
  @JsonIgnore
  public boolean isSameScope(UserService userService) {
    if (!super.isSameScope(userService)) {
      return false;
    }

    if (!(userService instanceof OidcUserService)) {
      return false;
    }

    OidcUserService oidcUserService = (OidcUserService) userService;

    // A candidate that carries a client secret never matches.
    if (oidcUserService.getClientSecret() != null) {
      return false;
    }

    // Each check applies only when this side's field is set, so a null clientId, scope or
    // discovery URL here accepts any value; no other OIDC fields are compared.
    if (this.clientId != null && !this.clientId.equals(oidcUserService.getClientId())) {
      return false;
    }

    if (this.scope != null && !this.scope.equals(oidcUserService.getScope())) {
      return false;
    }

    if (this.wellKnownConfiguration != null && !this.wellKnownConfiguration.equals(oidcUserService.getWellKnownConfiguration())) {
      return false;
    }

    return true;
  }

  @Override
  public void update(UserService userServiceUpdate) {
    super.update(userServiceUpdate);
  }

  @Override
  public void setEnableAuthentication(Boolean enableAuthentication) {
    // Uses the parent's internal setter instead of the inherited public setter.
    internalSetEnableAuthentication(enableAuthentication);
  }

  @Override
  public void normalize() {
    super.normalize();

    // Runs after the parent's normalization; setDefaults in turn calls the parent's setDefaults
    // before filling this class's flags.
    setDefaults();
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

  public OidcUserServiceType getOidcUserServiceType() {
    return oidcUserServiceType;
  }

  public void setOidcUserServiceType(OidcUserServiceType oidcUserServiceType) {
    this.oidcUserServiceType = oidcUserServiceType;
  }

  public Set<String> getWhitelistedCertFingerprints() {
    return whitelistedCertFingerprints;
  }

  public void setWhitelistedCertFingerprints(Set<String> whitelistedCertFingerprints) {
    this.whitelistedCertFingerprints = whitelistedCertFingerprints;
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

  public Boolean getLinkProfilesWithSyncedUsers() {
    return linkProfilesWithSyncedUsers;
  }

  public void setLinkProfilesWithSyncedUsers(Boolean linkProfilesWithSyncedUsers) {
    this.linkProfilesWithSyncedUsers = linkProfilesWithSyncedUsers;
  }

  public Boolean getDefaultAuthenticationProvider() {
    return defaultAuthenticationProvider;
  }

  public void setDefaultAuthenticationProvider(Boolean defaultAuthenticationProvider) {
    this.defaultAuthenticationProvider = defaultAuthenticationProvider;
  }

  @Override
  public void setDefaults() {
    // Only null flags are filled: the code flow and JWT access tokens default to on, profile
    // linking and default provider default to off; an explicit false is kept.
    super.setDefaults();

    if (this.enableAuthorizationCodeFlow == null) {
      this.enableAuthorizationCodeFlow = true;
    }

    if (this.enableJwtAccessToken == null) {
      this.enableJwtAccessToken = true;
    }

    if (this.linkProfilesWithSyncedUsers == null) {
      this.linkProfilesWithSyncedUsers = false;
    }

    if (this.defaultAuthenticationProvider == null) {
      this.defaultAuthenticationProvider = false;
    }
  }

  /**
   * Returns whether user-triggered authentication is enabled; this also requires the authorization code flow.
   *
   * @return Whether user-triggered authentication is enabled
   */
  @Override
  public boolean getEnabledForUserTriggerdAuth() {
    // Before defaults are applied, a null code flow flag counts as off, so a parent result of true
    // with a null flag still gives false.
    return super.getEnabledForUserTriggerdAuth() && Boolean.TRUE.equals(this.enableAuthorizationCodeFlow);
  }
}
