package com.ralravia.automate.utils.models.internal.user;

/**
 * Configures how OIDC login is used. Options include:
 * <ul>
 *   <li>{@link #THIRD_PARTY_SERVICE}: This OIDC user service is configured from a third party that is not one of {@link OidcUserServiceType}.</li>
 *   <li>{@link #E_DISCOVERY_MANAGER}: This OIDC user service is only meant to be used as an ED manager login method.</li>
 *   <li>{@link #VAULT_USER}: This OIDC user service is configured for users to log in and be represented by an internal Vault user profile.</li>
 * </ul>
 */
public enum OidcLoginMode {
  THIRD_PARTY_SERVICE,
  E_DISCOVERY_MANAGER,
  /**
   * Not listed in the enum documentation above.
   */
  E_DISCOVERY_DOWNLOADER,
  VAULT_USER
}
