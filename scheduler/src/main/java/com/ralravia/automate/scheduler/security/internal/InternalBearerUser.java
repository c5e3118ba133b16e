/*
 * Represents a user signed in with internal credentials as a bearer principal, exposing its
 * internal username plus a built-in internal-user identifier for policy checks; invalidate does
 * nothing and refresh always reports success.
 */
package com.ralravia.automate.scheduler.security.internal;

import com.ralravia.automate.dropwizard.utils.security.bearer.BearerUser;
import com.ralravia.automate.utils.models.api.securitypolicy.Identifier;
import com.ralravia.automate.utils.security.policies.BuiltInPrincipalIdentifiers;
import com.ralravia.automate.utils.security.policies.IdentifierType;

import java.util.Set;

public class InternalBearerUser extends BearerUser {

    public InternalBearerUser(String userName, String id) {
        super(new Identifier(IdentifierType.INTERNAL_USERNAME, userName));
        setId(id);
    }

    @Override
    public Set<Identifier> getIdentifiers() {
        // Adds the username and the fixed built-in internal-user marker on top of whatever
        // identifiers the superclass reports.
        Set<Identifier> identifiers = super.getIdentifiers();
        identifiers.add(new Identifier(IdentifierType.INTERNAL_USERNAME, getName()));
        identifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInPrincipalIdentifiers.INTERNAL_USER));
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
}
