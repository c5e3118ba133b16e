package com.ralravia.automate.workflow.core.utils.digestlist;

import com.ralravia.automate.utils.general.LocalizableEnumUtils;

/**
 * Nuix digest list locations. DigestHelper registers CASE only with a case, and LOCAL_COMPUTER
 * only on Windows.
 */
public enum DigestLocation {
    /**
     * The case currently in use
     */
    CASE,
    /**
     * The current user's directory
     */
    USER,
    /**
     * The local machine's directory
     */
    LOCAL_COMPUTER;

    @Override
    public String toString() {
        // Display text comes from localization, so do not use toString as an identifier.
        return LocalizableEnumUtils.getLocalizedString(this);
    }
}
