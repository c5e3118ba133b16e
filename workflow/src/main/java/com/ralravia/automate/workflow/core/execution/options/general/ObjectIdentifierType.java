package com.ralravia.automate.workflow.core.execution.options.general;

import com.ralravia.automate.utils.general.LocalizableEnumUtils;

/**
 * The different ways evidence or products can be identified in a Workflow recipe
 */
public enum ObjectIdentifierType {
        /**
         * Identifies the object by it's GUID
         */
        ID,
        /**
         * Identifies the object by it's name
         */
        NAME,
        /**
         * Identifies the object using a RegEx expression which is checked against it's name
         */
        NAME_REGEX;

    /**
     * Get a localized string.
     *
     * @return The localized string value of the enum
     * @see LocalizableEnumUtils
     */
    public String toLocalizedString() {
        return LocalizableEnumUtils.getLocalizedString(this);
    }
}
