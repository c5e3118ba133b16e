package com.ralravia.automate.workflow.core.utils.digestlist;

import com.ralravia.automate.utils.general.LocalizableEnumUtils;

/**
 * Set operations for DigestHelper.manageDigestLists, applied as list A operated on by list B.
 */
public enum DigestOperation {
    /**
     * Adds two digest lists
     */
    ADD,
    /**
     * Subtracts two digest lists
     */
    SUBTRACT,
    /**
     * Perform an intersection between two digest lists
     */
    INTERSECT;

    @Override
    public String toString() {
        // Display text is localized, so do not parse or compare toString values.
        return LocalizableEnumUtils.getLocalizedString(this);
    }
}
