package com.ralravia.automate.workflow.core.execution.options.legalexport;

import com.ralravia.automate.utils.general.LocalizableEnumUtils;

/** Enum representing different base export mode options.
 *
 */
public enum ExportMode {
    /** Use this option to select a single production set for the export. */
    PRODUCTION_SET,
    /** Use this option to select items within a production set for the export. */
    PRODUCTION_SET_ITEMS,
    /** Use this option to select top level items and their descendants within a production set for the export. */
    PRODUCTION_SET_TOP_LEVEL_ITEMS_AND_DESCENDANTS,
    /** Use this option to select any production set for the export. */
    ANY_PRODUCTION_SET;

    /**
     * toString gives localized display text, not the constant name. Code that needs a stable
     * identifier, such as for storing or comparing options, should use name() instead.
     */
    @Override
    public String toString() {
        return LocalizableEnumUtils.getLocalizedString(this);
    }
}
