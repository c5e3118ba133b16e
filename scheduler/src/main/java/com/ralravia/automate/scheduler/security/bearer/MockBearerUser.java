/*
 * Bearer user whose id, name and identifier set are supplied directly instead of coming from a
 * main identifier. The superclass gets null, and getName and getIdentifiers are overridden to
 * return the stored values. Invalidation does nothing and refresh always succeeds.
 */
package com.ralravia.automate.scheduler.security.bearer;

import com.ralravia.automate.dropwizard.utils.security.bearer.BearerUser;
import com.ralravia.automate.utils.models.api.securitypolicy.Identifier;
import com.ralravia.automate.utils.security.policies.BuiltInPrincipalIdentifiers;

import java.util.Set;

/**
 * A mock bearer user with a fixed name and set of identifiers.
 */
public class MockBearerUser extends BearerUser {
	private final BuiltInPrincipalIdentifiers systemPrincipalIdentifier;
	private final Set<Identifier> identifiers;
	private final String name;

	public MockBearerUser(String id, String name, Set<Identifier> identifiers, BuiltInPrincipalIdentifiers systemPrincipalIdentifier) {
		super(null);
		this.setId(id);
		this.name = name;
		this.identifiers = identifiers;
		// A null principal falls back to SYSTEM_USER, so getSystemPrincipalIdentifier never
		// returns null; the three-argument constructor relies on this.
		if (systemPrincipalIdentifier == null) {
			this.systemPrincipalIdentifier = BuiltInPrincipalIdentifiers.SYSTEM_USER;
		} else {
			this.systemPrincipalIdentifier = systemPrincipalIdentifier;
		}
	}

	public MockBearerUser(String id, String name, Set<Identifier> identifiers) {
		this(id, name, identifiers, null);
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public Set<Identifier> getIdentifiers() {
		// Returns the caller's own set, so later changes made through that reference show up here.
		return identifiers;
	}

	@Override
	public void invalidate() {
	}

	@Override
	public boolean refresh() {
		return true;
	}

	public BuiltInPrincipalIdentifiers getSystemPrincipalIdentifier() {
		return systemPrincipalIdentifier;
	}
}
