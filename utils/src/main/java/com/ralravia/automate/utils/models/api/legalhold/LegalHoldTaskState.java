/*
 * Lists the states of a legal hold's background work; each state resolves its display text through
 * the SchedulerText resources.
 */
package com.ralravia.automate.utils.models.api.legalhold;

import com.ralravia.automate.utils.general.LocalizableEnumUtils;

public enum LegalHoldTaskState {
    DONE, PENDING, ERROR, ISSUING_HOLDS, RELEASING_HOLDS, UPDATING_PARTICIPATIONS, UPDATING_EVENTS, DISABLING_NOTICES, DELETING;

    public String getLocalizedString() {
        return LocalizableEnumUtils.getLocalizedString("SchedulerText", this);
    }
}
