/*
 * Wraps an impersonated Relativity user as a bearer user whose principal is the user's email
 * address. Its identifiers add the email, the artifact id, and each group's name and id when
 * groups are present.
 */
package com.ralravia.automate.scheduler.security.relativity;

import com.ralravia.automate.dropwizard.utils.security.bearer.BearerUser;
import com.ralravia.automate.utils.models.api.securitypolicy.Identifier;
import com.ralravia.automate.utils.security.policies.IdentifierType;

import java.util.HashSet;
import java.util.Set;

public class RelativityImpersonatedBearerUser extends BearerUser {

    private RelativityImpersonatedUser relativityImpersonatedUser;

    public RelativityImpersonatedBearerUser(RelativityImpersonatedUser relativityImpersonatedUser) {
        super(new Identifier(IdentifierType.RELATIVITY_USER_EMAIL, relativityImpersonatedUser.getUserEmail()));
        this.relativityImpersonatedUser = relativityImpersonatedUser;
        // The principal id is the email, the same value used for the identifier passed to the
        // constructor.
        this.setId(relativityImpersonatedUser.getUserEmail());
    }

    @Override
    public void invalidate() {

    }

    @Override
    public boolean refresh() {
        // There is no token to renew here, so refresh always reports success.
        return true;
    }

    @Override
    public Set<Identifier> getIdentifiers() {

        Set<Identifier> identifiers = new HashSet<>(super.getIdentifiers());

        identifiers.add(new Identifier(IdentifierType.RELATIVITY_USER_EMAIL, this.relativityImpersonatedUser.getUserEmail()));
        identifiers.add(new Identifier(IdentifierType.RELATIVITY_USER_ARTIFACT_ID, this.relativityImpersonatedUser.getUserId()));
        // A null group list is skipped, so users without group data still get their email and
        // artifact id identifiers.
        if (this.relativityImpersonatedUser.getUserGroups() != null) {
            for (RelativityObject relativityGroup : this.relativityImpersonatedUser.getUserGroups()) {
                identifiers.add(new Identifier(IdentifierType.RELATIVITY_GROUP_NAME, relativityGroup.getName()));
                identifiers.add(new Identifier(IdentifierType.RELATIVITY_GROUP_ID, relativityGroup.getId()));
            }
        }

        return identifiers;
    }

}
