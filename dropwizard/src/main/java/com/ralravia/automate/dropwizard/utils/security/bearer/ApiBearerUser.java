/*
 * Bearer principal for API access. Its name is a system-username identifier, either the given
 * username or the built-in API user's name. Authorization sees only the built-in API_USER
 * identifier. Refresh always succeeds and invalidation does nothing, so these principals never
 * expire through this class.
 */
package com.ralravia.automate.dropwizard.utils.security.bearer;

import com.ralravia.automate.utils.models.api.securitypolicy.Identifier;
import com.ralravia.automate.utils.security.policies.BuiltInPrincipalIdentifiers;
import com.ralravia.automate.utils.security.policies.IdentifierType;

import java.util.HashSet;
import java.util.Set;

public class ApiBearerUser extends BearerUser {

	public ApiBearerUser(String username) {
			super(new Identifier(IdentifierType.SYSTEM_USERNAME, username));
	}

	public ApiBearerUser() {
				super(new Identifier(IdentifierType.SYSTEM_USERNAME, BuiltInPrincipalIdentifiers.API_USER.name()));
	}

	@Override
	public Set<Identifier> getIdentifiers() {
		Set<Identifier> identifiers = new HashSet<>();
		// A new set is built on every call, so a caller that changes it does not affect later
		// calls.
		identifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInPrincipalIdentifiers.API_USER));
		return identifiers;
	}

	@Override
	public boolean refresh() {
			return true;
	}

	@Override
	public void invalidate() {
			return;
	}
}
