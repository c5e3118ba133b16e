package com.ralravia.automate.utils.models.api.user;

/**
 * Login Link Scope
 */
public enum LoginLinkScope {
    /**
     * Constants are matched by name, so renaming one changes the values accepted and stored.
     */
    ALL,
    LEGAL_HOLD,
}
