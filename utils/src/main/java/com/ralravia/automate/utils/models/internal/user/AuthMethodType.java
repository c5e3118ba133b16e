/*
 * Authentication method kinds, each overriding toString with a fixed camel-case label, so string
 * conversion of OIDC_GOOGLE yields OidcGoogle while name() still returns the constant name.
 */
package com.ralravia.automate.utils.models.internal.user;

public enum AuthMethodType {
  USERNAME_PASSWORD {
    @Override
    public String toString() {
      return "UsernamePassword";
    }
  },
  OIDC {
    @Override
    public String toString() {
      return "Oidc";
    }
  },
  OIDC_MICROSOFT {
    @Override
    public String toString() {
      return "OidcMicrosoft";
    }
  },
  OIDC_GOOGLE {
    @Override
    public String toString() {
      return "OidcGoogle";
    }
  },
  OIDC_RELATIVITY {
    @Override
    public String toString() {
      return "OidcRelativity";
    }
  }

}
