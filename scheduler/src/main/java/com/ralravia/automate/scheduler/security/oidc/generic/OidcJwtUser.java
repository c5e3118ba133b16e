/*
 * Represents a user whose JWT has already been checked and unpacked by the caller into a username,
 * groups and an expiry time. It keeps no provider token map and makes no calls to the provider.
 * Identifiers come from the stored username and groups, refresh always reports success without
 * changing anything, and expirationEpoch and jwtToken are plain fields changed through setters.
 */
package com.ralravia.automate.scheduler.security.oidc.generic;

import com.ralravia.automate.dropwizard.utils.security.bearer.BearerUser;
import com.ralravia.automate.utils.general.UidUtils;
import com.ralravia.automate.utils.models.api.securitypolicy.Identifier;
import com.ralravia.automate.utils.models.internal.user.OidcUserService;
import com.ralravia.automate.utils.models.internal.user.UserServiceUser;
import com.ralravia.automate.utils.security.policies.IdentifierType;

import java.util.HashSet;
import java.util.Set;

public class OidcJwtUser extends BearerUser implements UserServiceUser {
    OidcUserService oidcUserService;
    String username;
    Set<String> groups;
    long expirationEpoch;
    String jwtToken;

    public OidcJwtUser(String id, String username, Set<String> groups, OidcUserService oidcUserService, long expirationEpoch, String jwtToken) {
        super(new Identifier(IdentifierType.OIDC_USERNAME, username));
        this.oidcUserService = oidcUserService;
        this.username = username;
        this.groups = groups;
        this.expirationEpoch = expirationEpoch;
        this.jwtToken = jwtToken;
        // The session id is derived from the username, not from the token.
        setSessionId(UidUtils.fromString(username));
        setId(id);
    }

    @Override
    public void invalidate() {
    }

    @Override
    public boolean refresh() {
        return true;
    }


    @Override
    public Set<Identifier> getIdentifiers() {
        Set<Identifier> identifiers = new HashSet<>(super.getIdentifiers());
        // The username is added as stored, with no lowercasing.
        identifiers.add(new Identifier(IdentifierType.OIDC_USERNAME, this.username));
        // Group identifiers need both a configured group claim and a non-null group set. An empty
        // set adds nothing.
        if (oidcUserService.getGroupClaim() != null && groups != null) {
            for (String group : this.groups) {
                identifiers.add(new Identifier(IdentifierType.OIDC_GROUP, group));
            }

        }
        return identifiers;
    }

    @Override
    public String getUserServiceId() {
        return oidcUserService.getId();
    }

    public long getExpirationEpoch() {
        return expirationEpoch;
    }

    public void setExpirationEpoch(long expirationEpoch) {
        this.expirationEpoch = expirationEpoch;
    }

    public String getJwtToken() {
        return jwtToken;
    }

    public void setJwtToken(String jwtToken) {
        this.jwtToken = jwtToken;
    }
}
