/*
 * Two authentication scopes, SERVICE and USER, each giving a localized label looked up under the
 * SchedulerText bundle name.
 */
package com.ralravia.automate.utils.models.api.thirdparty;

import com.ralravia.automate.utils.general.LocalizableEnumUtils;

public enum ThirdPartyAuthenticationScope
{
    SERVICE,
    USER;

    public String toLocalizedString()
    {
        return LocalizableEnumUtils.getLocalizedString( "SchedulerText", this );
    }
}
