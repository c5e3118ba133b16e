/*
 * Lists the ways a third-party service can authenticate, and reports whether a method needs
 * sign-in: every method except OIDC_CLIENT_CREDENTIALS and NONE does.
 */
package com.ralravia.automate.utils.models.api.thirdparty;

public enum ThirdPartyAuthenticationMethod
{
    OIDC_AUTHORIZATION_CODE,
    OIDC_CLIENT_CREDENTIALS,
    USERNAME_PASSWORD,
    API_KEY,
    BEARER_TOKEN,
    CUSTOM_HEADER,
    SECRET_PROPERTIES,
    NONE;

    public boolean getSignInRequired()
    {
        return equals( USERNAME_PASSWORD ) ||
                equals( OIDC_AUTHORIZATION_CODE ) ||
                equals( API_KEY ) ||
                equals( BEARER_TOKEN ) ||
                equals( CUSTOM_HEADER ) ||
                equals( SECRET_PROPERTIES );
    }
}
