/*
 * Lists the two collection strategies, predefined or custom path; toString returns localized text
 * instead of the constant name.
 */
package com.ralravia.automate.utils.ecc.internal;

import com.ralravia.automate.utils.general.LocalizableEnumUtils;

public enum EccCollectionStrategy {
    PREDEFINED,
    CUSTOM_PATH;

    @Override
    public String toString(){
        return LocalizableEnumUtils.getLocalizedString(this);
    }
}
