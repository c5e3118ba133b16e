/*
 * Represents a user authenticated against an LDAP service, carrying its username and the
 * distinguished names of its groups as policy identifiers. The caller fills the group list after
 * construction, and identifiers are only reported while the owning LDAP service is enabled.
 */
package com.ralravia.automate.scheduler.security.ldap;

import com.ralravia.automate.dropwizard.utils.security.bearer.BearerUser;
import com.ralravia.automate.utils.models.api.securitypolicy.Identifier;
import com.ralravia.automate.utils.models.internal.user.LdapUserService;
import com.ralravia.automate.utils.models.internal.user.UserServiceUser;
import com.ralravia.automate.utils.security.policies.IdentifierType;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class LdapBearerUser extends BearerUser implements UserServiceUser {
    private final LdapUserService ldapUserService;
    private List<String> groupDns;

    public LdapBearerUser(String id, String userName, LdapUserService ldapUserService) {
        super(new Identifier(IdentifierType.LDAP_USERNAME, userName));
        this.ldapUserService = ldapUserService;
        setId(id);
    }

    @Override
    public Set<Identifier> getIdentifiers() {
        // When the service is disabled the user reports no identifiers at all, so no policy can
        // match it.
        if (! ldapUserService.getEnabled()) {
            return new HashSet<>();
        }

        Set<Identifier> identifiers = super.getIdentifiers();
        identifiers.add(new Identifier(IdentifierType.LDAP_USERNAME, getName()));
        // Group DNs stay null until setGroupDns is called; in that case only the username
        // identifier is added.
        if (groupDns != null) {
            for (String group : groupDns) {
                identifiers.add(new Identifier(IdentifierType.LDAP_GROUP_DN, group));
            }
        }
        return identifiers;
    }

    @Override
    public void invalidate() {
        return;
    }

    @Override
    public boolean refresh() {
        return true;
    }

    public List<String> getGroupDns() {
        return groupDns;
    }

    public void setGroupDns(List<String> groupDns) {
        this.groupDns = groupDns;
    }

    @Override
    public String getUserServiceId() {

        // Returns null rather than failing when no service was supplied.
        if (ldapUserService != null) {
            return ldapUserService.getId();
        }

        return null;
    }
}
