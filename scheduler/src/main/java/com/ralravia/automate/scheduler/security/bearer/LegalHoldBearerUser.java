/*
 * Built-in system principal for legal hold, named from the SYSTEM_LEGAL_HOLD identifier. A fresh
 * identifier set on each call carries both the system-user and legal-hold built-in entries, so it
 * is identified as both. Invalidation does nothing and refresh always succeeds.
 */
package com.ralravia.automate.scheduler.security.bearer;

import com.ralravia.automate.utils.models.api.securitypolicy.Identifier;
import com.ralravia.automate.utils.security.policies.BuiltInPrincipalIdentifiers;
import com.ralravia.automate.utils.security.policies.IdentifierType;

import java.util.HashSet;
import java.util.Set;

@SuppressWarnings("unused")
public class LegalHoldBearerUser extends SystemBearerUser {
	@Override
	public void invalidate() {
	}

	@Override
	public boolean refresh() {
		return true;
	}

	/**
	 * Creates a LegalHoldBearerUser object.
	 */
	public LegalHoldBearerUser() {
		super(BuiltInPrincipalIdentifiers.SYSTEM_LEGAL_HOLD.toString());
	}

	@Override
	public Set<Identifier> getIdentifiers() {
		Set<Identifier> identifiers = new HashSet<>();
		identifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInPrincipalIdentifiers.SYSTEM_USER));
		identifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInPrincipalIdentifiers.SYSTEM_LEGAL_HOLD));
		return identifiers;
	}
}
