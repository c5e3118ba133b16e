/*
 * Kinds of user service; @JsonProperty on each constant makes Jackson read and write it by its
 * name.
 */
package com.ralravia.automate.utils.models.api.user;

import com.fasterxml.jackson.annotation.JsonProperty;

public enum UserServiceType {
    @JsonProperty UMS,
    @JsonProperty LDAP,
    @JsonProperty OIDC,
    @JsonProperty MANAGED,
    @JsonProperty INTERNAL,
    @JsonProperty MICROSOFT,
    @JsonProperty RELATIVITY_IMPERSONATION,
}
