/*
 * Kinds of object that create an email, set by the SmtpEmail constructors; labels come from
 * SchedulerText.
 */
package com.ralravia.automate.utils.models.api.smtp;

import com.ralravia.automate.utils.general.LocalizableEnumUtils;

public enum InitiatorType
{
    LEGAL_HOLD,
    NOTIFICATION_RULE;

    public String toLocalizedString(){
        return LocalizableEnumUtils.getLocalizedString("SchedulerText", this);
    }
}
