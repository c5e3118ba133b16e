/*
 * Enum of two ECC source kinds whose toString returns a localized string from
 * LocalizableEnumUtils.
 */
package com.ralravia.automate.utils.ecc.internal;

import com.ralravia.automate.utils.general.LocalizableEnumUtils;

public enum EccSourceType {
    COMPUTER, USER;

    @Override
    public String toString() {
        return LocalizableEnumUtils.getLocalizedString(this);
    }
}
