package com.ralravia.automate.utils.models.api.thirdparty;

import com.ralravia.automate.utils.general.LocalizableEnumUtils;

/**
 * Actions that can be applied to a stored user credential.
 */
public enum UserCredentialAction{
    RESET,
    TEST,
    REFRESH;

    /**
     * Gets a localized string representation of the enum
     * @return A localized string representation of the enum
     */
    public String toLocalizableString(){
        // Uses the same SchedulerText resource bundle as the credential classes.
        return LocalizableEnumUtils.getLocalizedString("SchedulerText", this);
    }
}
