/*
 * Bulk actions on failed emails: resubmit or purge, with labels from SchedulerText.
 */
package com.ralravia.automate.utils.models.api.smtp;

import com.ralravia.automate.utils.general.LocalizableEnumUtils;

public enum SmtpServiceAction
{
    RESUBMIT_FAILED,
    PURGE_FAILED;

    public String toLocalizableString() {
        return LocalizableEnumUtils.getLocalizedString("SchedulerText", this);
    }
}
