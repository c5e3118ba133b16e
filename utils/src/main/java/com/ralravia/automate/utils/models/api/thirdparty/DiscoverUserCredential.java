/*
 * Credential subclass whose second constructor stores the given token through setToken.
 */
package com.ralravia.automate.utils.models.api.thirdparty;

public class DiscoverUserCredential extends ThirdPartyUserCredential {
    public DiscoverUserCredential() {
    }

    public DiscoverUserCredential(String token) {
        setToken(token);
    }
}
