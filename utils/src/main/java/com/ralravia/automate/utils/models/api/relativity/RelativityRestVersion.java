/*
 * Lists three Relativity API generations, and toString yields a localized label, so use name() for
 * stable identifiers.
 */
package com.ralravia.automate.utils.models.api.relativity;

import com.ralravia.automate.utils.general.LocalizableEnumUtils;

public enum RelativityRestVersion {

    RSAPI,
    REST_V1,
    REST_SERVER_2021;

    @Override
    public String toString() {
        return LocalizableEnumUtils.getLocalizedString(this);
    }
}
