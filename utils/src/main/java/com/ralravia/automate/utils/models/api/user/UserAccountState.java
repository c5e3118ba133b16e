/*
 * Lifecycle states a UserAccount can be in: active, inactive or deleted.
 */
package com.ralravia.automate.utils.models.api.user;

public enum UserAccountState {
    ACTIVE,
    INACTIVE,
    DELETED,
}
