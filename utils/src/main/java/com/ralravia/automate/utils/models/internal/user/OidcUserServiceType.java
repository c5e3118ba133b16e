package com.ralravia.automate.utils.models.internal.user;

/**
 * OIDC types supported by Vault.
 */
public enum OidcUserServiceType {
  /**
   * A generic OIDC user service.
   */
  GENERIC,
  /**
   * Represents Microsoft OAuth v1.
   */
  MICROSOFT,
  /**
   * Represents Microsoft OAuth v2.
   */
  MICROSOFT_V2
}
