/*
 * Lifecycle states of a queued email, with display text from the SchedulerText resources.
 */
package com.ralravia.automate.utils.models.api.smtp;

import com.ralravia.automate.utils.general.LocalizableEnumUtils;

public enum EmailState
{
    PENDING, SENT, ERROR, PURGED;

    public String toLocalizedString(){
        return LocalizableEnumUtils.getLocalizedString("SchedulerText", this);
    }
}
