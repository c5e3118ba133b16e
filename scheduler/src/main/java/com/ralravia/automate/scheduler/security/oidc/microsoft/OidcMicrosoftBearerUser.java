/*
 * Represents a bearer user signed in through Microsoft OIDC. Its identity comes from the user
 * principal name, and it also holds the directory user, that user's groups and the raw token
 * response. Setting the token response computes an absolute expiry time in UTC milliseconds, and
 * getExpiresInMillis measures the time left against that value. Refreshing is delegated to the
 * owning MicrosoftOidcUserServiceClient, which also supplies the service id and the enabled flag
 * used when identifiers are built.
 */
package com.ralravia.automate.scheduler.security.oidc.microsoft;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.ralravia.automate.dropwizard.utils.security.bearer.BearerUser;
import com.ralravia.automate.utils.models.api.securitypolicy.Identifier;
import com.ralravia.automate.utils.models.internal.user.UserServiceUser;
import com.ralravia.automate.utils.security.policies.IdentifierType;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class OidcMicrosoftBearerUser extends BearerUser implements UserServiceUser {

    private User user;
    private Set<Group> groups;
    private Map<String, Object> tokenResponse;
    private Long expiresOn;

    private final MicrosoftOidcUserServiceClient oidcUserServiceClient;

    /**
     * The principal identifier uses the user principal name as given. setUser also copies the
     * user's id into the principal id.
     */
    public OidcMicrosoftBearerUser(User user, Set<Group> groups, MicrosoftOidcUserServiceClient oidcUserServiceClient, Map<String, Object> tokenResponse) {
        super(new Identifier(IdentifierType.AZURE_USERNAME, user.getUserPrincipalName()));
        this.oidcUserServiceClient = oidcUserServiceClient;
        this.groups = groups;
        setUser(user);
        setTokenResponse(tokenResponse);
    }

    /**
     * This constructor takes its identifier from the "upn" claim and sets only the client and
     * token response. The user and groups stay unset until setUser and setGroups are called.
     */
    public OidcMicrosoftBearerUser(Map<String, String> jwtClaimInfo, MicrosoftOidcUserServiceClient oidcUserServiceClient, Map<String, Object> tokenResponse) {
        super(new Identifier(IdentifierType.AZURE_USERNAME, jwtClaimInfo.get("upn")));
        this.oidcUserServiceClient = oidcUserServiceClient;
        setTokenResponse(tokenResponse);
    }

    @Override
    public void invalidate() {

    }

    @Override
    public boolean refresh() {
        // The client performs the refresh and receives this user, so it can update the tokens and
        // the user in place.
        return oidcUserServiceClient.refresh(this);
    }

    @JsonIgnore
    public MicrosoftOidcUserServiceClient getClient() {
        return oidcUserServiceClient;
    }

    @Override
    public String getUserServiceId() {
        return oidcUserServiceClient.getOidcUserService().getId();
    }

    @Override
    public Set<Identifier> getIdentifiers() {

        // If user service is disabled, do not return identifiers
        if (!oidcUserServiceClient.getOidcUserService().getEnabled()) {
            // A disabled user service returns an empty set, so this user matches no
            // identifier-based rule even though it still exists.
            return new HashSet<>();
        }

        // A copy of the inherited identifiers is made, so adding entries here leaves the parent's
        // set untouched.
        Set<Identifier> identifiers = new HashSet<>(super.getIdentifiers());

        // The user principal name and the group ids are lowercased, so identifiers compare without
        // regard to case. The principal identifier from the constructor keeps its original case.
        identifiers.add(new Identifier(IdentifierType.AZURE_USERNAME, this.user.getUserPrincipalName().toLowerCase()));
        for (Group group : this.groups) {
            identifiers.add(new Identifier(IdentifierType.AZURE_GROUP_ID, group.getId().toLowerCase()));
        }

        return identifiers;
    }

    public String getAccessToken() {
        return (String) tokenResponse.get("access_token");
    }

    public String getRefreshToken() {
        return (String) tokenResponse.get("refresh_token");
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        // Set Principal Id to User's Id
        setId(user.getId());
        this.user = user;
    }

    public Set<Group> getGroups() {
        return groups;
    }

    public void setGroups(Set<Group> groups) {
        this.groups = groups;
    }

    public Map<String, Object> getTokenResponse() {
        return tokenResponse;
    }

    public void setTokenResponse(Map<String, Object> tokenResponse) {
        this.tokenResponse = tokenResponse;
        Integer expiresIn;
        // Some token endpoints send expires_in as a number and others as a string, so both forms
        // are accepted. A missing value stays null and clears the expiry.
        try {
            // Attempt to read as an int
            expiresIn = (Integer) tokenResponse.get("expires_in");
        } catch (ClassCastException e) {
            // Attempt to parse as a string
            expiresIn = Integer.parseInt((String) tokenResponse.get("expires_in"));
        }
        if (expiresIn != null) {
            // expires_in is in seconds. For example, 3600 gives now plus 3,600,000 ms.
            this.expiresOn = DateTime.now(DateTimeZone.UTC).getMillis() + (expiresIn * 1000);
        } else {
            this.expiresOn = null;
        }
    }

    public Long getExpiresInMillis() {
        if (this.expiresOn != null) {
            // The result is negative once the expiry has passed, and null when no expiry was
            // known.
            return this.expiresOn - DateTime.now(DateTimeZone.UTC).getMillis();
        } else {
            return null;
        }
    }
}
