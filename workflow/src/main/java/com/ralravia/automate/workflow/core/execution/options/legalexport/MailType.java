package com.ralravia.automate.workflow.core.execution.options.legalexport;

import com.ralravia.automate.utils.general.LocalizableEnumUtils;

/** Enum representing different mail type options.
 *
 */
public enum MailType {
    /** Use this option to set the type of mail file to NATIVE. */
    NATIVE,
    /** Use this option to set the type of mail file to EML. */
    EML,
    /** Use this option to set the type of mail file to HTML. */
    HTML,
    /** Use this option to set the type of mail file to MIME HTML. */
    MIME_HTML,
    /** Use this option to set the type of mail file to MSG. */
    MSG,
    /** Use this option to set the type of mail file to DXL. */
    DXL,
    /** Use this option to set the type of mail file to MBOX. */
    MBOX,
    /** Use this option to set the type of mail file to PST. */
    PST,
    /** Use this option to set the type of mail file to NSF. */
    NSF;

    /**
     * Localized display text only. Use toNuixString() or name() for machine-readable values.
     */
    public String toString() {
        return LocalizableEnumUtils.getLocalizedString(this);
    }

    /**
     * This is the constant name in lower case, so MIME_HTML becomes "mime_html". Renaming a
     * constant changes the string passed on.
     */
    public String toNuixString() {
        return name().toLowerCase();
    }
}
