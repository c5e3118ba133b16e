/*
 * Platforms a UserAccount can come from, stored in its platform field.
 */
package com.ralravia.automate.utils.models.api.user;

/**
 * User Account Platform
 */
public enum UserAccountPlatform {
    UMS,
    LDAP,
    INTERNAL,
    AZURE_AD,
    MANUAL_UPLOAD,
    GOOGLE_WORKSPACE,
    MANAGED,
}
