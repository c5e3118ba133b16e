/*
 * Lists the lifecycle states of a legal hold; each state resolves its display text through the
 * SchedulerText resources.
 */
package com.ralravia.automate.utils.models.api.legalhold;

import com.ralravia.automate.utils.general.LocalizableEnumUtils;

public enum LegalHoldState {
    DRAFT, ACTIVE, RELEASED, ARCHIVED, ERROR;

    public String getLocalizedString() {
        return LocalizableEnumUtils.getLocalizedString("SchedulerText", this);
    }
}
