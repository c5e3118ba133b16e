package com.ralravia.automate.workflow.core.execution.options.legalexport;

import com.ralravia.automate.utils.general.LocalizableEnumUtils;

/** Enum representing different export scheme options.
 *
 */
public enum ExportScheme {
    /** Use this option to leave attachments on their parents during export. */
    LEAVE_ATTACHMENTS_ON_EMAILS,
    /** Use this option to separate attachments from their parents during export. */
    SEPARATE_ATTACHMENTS_FROM_EMAILS;

    /**
     * Display text is localized. Persisted or compared values should use name(), since this text
     * can vary with language.
     */
    @Override
    public String toString() {
        return LocalizableEnumUtils.getLocalizedString(this);
    }
}
