/*
 * Names each kind of user-service object; each constant renders its display name through the
 * shared localization helper.
 */
package com.ralravia.automate.utils.models.api.userservice;

import com.ralravia.automate.utils.general.LocalizableEnumUtils;

public enum UserServiceObjectType {
    USER_ACCOUNT,
    SHARE_POINT_SITE,
    UNIFIED_GROUP,
    COMPUTER,
    GOOGLE_GROUP,
    GOOGLE_ORG_UNIT,
    GOOGLE_SHARED_DRIVE,
    GOOGLE_SITE,
    GOOGLE_CHAT_SPACE;

    public String toLocalizedString() {
        return LocalizableEnumUtils.getLocalizedString(this);
    }
}
