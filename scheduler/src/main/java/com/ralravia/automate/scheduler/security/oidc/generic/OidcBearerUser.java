/*
 * Represents a user signed in with an OIDC bearer token. It keeps the provider's raw token
 * response and its user-info claims. Each time a token map is set, the lifetime in milliseconds
 * and the refresh token are read out of it, and refresh hands this object to the
 * OidcUserServiceClient. Identifiers for security policies are built on request from the claims
 * that the OidcUserService configuration names. Group identifiers are added only when the client
 * is a GenericOidcUserServiceClient.
 */
package com.ralravia.automate.scheduler.security.oidc.generic;

import com.ralravia.automate.dropwizard.utils.security.bearer.BearerUser;
import com.ralravia.automate.scheduler.security.oidc.OidcUserServiceClient;
import com.ralravia.automate.utils.models.api.securitypolicy.Identifier;
import com.ralravia.automate.utils.models.internal.user.OidcUserService;
import com.ralravia.automate.utils.models.internal.user.UserServiceUser;
import com.ralravia.automate.utils.security.policies.IdentifierType;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class OidcBearerUser extends BearerUser implements UserServiceUser {

    Map<String, Object> tokenInfo;
    Map<String, Object> userInfo;
    private String refreshToken;
    private Long expiresIn;
    OidcUserService oidcUserService;
    OidcUserServiceClient oidcUserServiceClient;

    public OidcBearerUser(String id,
                          String username,
                          Map<String, Object> userInfo,
                          OidcUserServiceClient oidcUserServiceClient,
                          OidcUserService oidcUserService,
                          Map<String, Object> tokenInfo) {
        // The username given here seeds the base identifier set. getIdentifiers later adds a
        // lowercased username taken from userInfo, so both can appear when their casing differs.
        super(new Identifier(IdentifierType.OIDC_USERNAME, username));
        this.oidcUserService = oidcUserService;
        this.oidcUserServiceClient = oidcUserServiceClient;
        this.userInfo = userInfo;
        // Goes through setTokenInfo rather than a plain assignment, so that expiresIn and
        // refreshToken are derived at construction. tokenInfo must not be null, or containsKey
        // throws.
        setTokenInfo(tokenInfo);
        setId(id);
    }

    @Override
    public void invalidate() {
    }

    @Override
    public boolean refresh() {
        return oidcUserServiceClient.refresh(this);
    }

    public String getAccessToken() {
        return (String) tokenInfo.get("access_token");
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public void setUserInfo(Map<String, Object> userInfo) {
        this.userInfo = userInfo;
    }

    public void setTokenInfo(Map<String, Object> tokenInfo) {
        this.tokenInfo = tokenInfo;
        // expires_in may be a JSON number or a string, and either way it is treated as seconds.
        // For example, "3600" becomes 3600000 ms. A non-numeric string throws
        // NumberFormatException. A missing key leaves the earlier value in place.
        if (tokenInfo.containsKey("expires_in")) {
            Object tokenExpiresIn = tokenInfo.get("expires_in");
            if (tokenExpiresIn instanceof Number) {
                this.expiresIn = ((Number) tokenExpiresIn).longValue();
            } else {
                this.expiresIn = Long.parseLong((String) tokenExpiresIn);
            }
            this.expiresIn = this.expiresIn * 1000L;
        }
        // A token response without refresh_token keeps the refresh token already held, so a later
        // refresh can still use it.
        if (tokenInfo.containsKey("refresh_token")) {
            this.refreshToken = (String) tokenInfo.get("refresh_token");
        }
    }


    @Override
    public Set<Identifier> getIdentifiers() {
        // When the user service is disabled, an empty set is returned, without even the base
        // identifier.
        if (!oidcUserServiceClient.getOidcUserService().getEnabled()) {
            return new HashSet<>();
        }
        Set<Identifier> identifiers = new HashSet<>(super.getIdentifiers());
        // Reads the configured username claim from userInfo and lowercases it. If the claim is
        // absent, get returns null and toString throws NullPointerException.
        identifiers.add(new Identifier(IdentifierType.OIDC_USERNAME,
                this.userInfo.get(this.oidcUserService.getUsernameClaim()).toString().toLowerCase()));
        // Groups are taken from userInfo only through the generic client's claim parser, and only
        // when a group claim is configured.
        if (oidcUserService.getGroupClaim() != null && oidcUserServiceClient instanceof GenericOidcUserServiceClient) {
            GenericOidcUserServiceClient genericOidcUserServiceClient = (GenericOidcUserServiceClient) oidcUserServiceClient;
            Set<String> groups = genericOidcUserServiceClient.getGroupsFromClaim(oidcUserService.getGroupClaim(), userInfo);
            for (String groupName : groups) {
                identifiers.add(new Identifier(IdentifierType.OIDC_GROUP, groupName));
            }
        }
        return identifiers;
    }

    public String getIdToken() {
        // Needs an id_token entry. If it is missing, toString throws NullPointerException.
        return tokenInfo.get("id_token").toString();
    }

    public Map<String, Object> getTokenInfo() {
        return this.tokenInfo;
    }

    @Override
    public String getUserServiceId() {
        return oidcUserService.getId();
    }

    public Long getExpiresIn() {
        return expiresIn;
    }
}
