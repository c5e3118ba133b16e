/*
 * Lists matter states, each of which yields a localized label through LocalizableEnumUtils.
 */
package com.ralravia.automate.utils.models.internal.vault;

import com.ralravia.automate.utils.general.LocalizableEnumUtils;

public enum MatterState
{
    STATE_UNSPECIFIED, OPEN, CLOSED, DELETED;

    public String toLocalizedString()
    {
        return LocalizableEnumUtils.getLocalizedString(this);
    }
}
