/*
 * Built-in system principal whose main identifier has type SYSTEM_USERNAME, named by the caller or
 * after SYSTEM_USER by default. Whatever the name, getIdentifiers returns only the built-in
 * SYSTEM_USER identifier, in a new set on each call; the legal-hold subclass overrides it to add
 * its own entry. Invalidation does nothing and refresh always succeeds.
 */
package com.ralravia.automate.scheduler.security.bearer;

import com.ralravia.automate.dropwizard.utils.security.bearer.BearerUser;
import com.ralravia.automate.utils.models.api.securitypolicy.Identifier;
import com.ralravia.automate.utils.security.policies.BuiltInPrincipalIdentifiers;
import com.ralravia.automate.utils.security.policies.IdentifierType;

import java.util.HashSet;
import java.util.Set;

@SuppressWarnings("unused")
public class SystemBearerUser extends BearerUser {
	@Override
	public void invalidate() {
		//Do nothing
	}

	@Override
	public boolean refresh() {
		return true;
	}

	/**
	 * Creates a SystemBearerUser object.
	 *
	 * @param username the username as a String.
	 */
	public SystemBearerUser(String username) {
		super(new Identifier(IdentifierType.SYSTEM_USERNAME, username));
	}

	/**
	 * Creates a default SystemBearerUser object.
	 */
	public SystemBearerUser() {
		super(new Identifier(IdentifierType.SYSTEM_USERNAME, BuiltInPrincipalIdentifiers.SYSTEM_USER.toString()));
	}

	@Override
	public Set<Identifier> getIdentifiers() {
		Set<Identifier> identifiers = new HashSet<>();
		identifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInPrincipalIdentifiers.SYSTEM_USER));
		return identifiers;
	}
}
