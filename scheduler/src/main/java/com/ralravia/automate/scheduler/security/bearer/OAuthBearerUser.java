package com.ralravia.automate.scheduler.security.bearer;

import com.ralravia.automate.dropwizard.utils.security.bearer.BearerUser;
import com.ralravia.automate.utils.models.api.securitypolicy.Identifier;
import com.ralravia.automate.utils.security.policies.IdentifierType;

import java.util.Set;

/**
 * A Bearer User identified by an Azure username.
 */
public class OAuthBearerUser extends BearerUser {
	@Override
	public void invalidate() {
	}

	@Override
	public boolean refresh() {
		return true;
	}

	/**
	 * Creates an OAuthBearerUser object.
	 *
	 * @param userName the user's username.
	 */
	public OAuthBearerUser(String userName) {
		// The main identifier is the Azure username.
		super(new Identifier(IdentifierType.AZURE_USERNAME, userName));
	}

	@Override
	public Set<Identifier> getIdentifiers() {
		// Adds the Azure username to whatever set the base class returns.
		Set<Identifier> identifiers = super.getIdentifiers();
		identifiers.add(new Identifier(IdentifierType.AZURE_USERNAME, getName()));
		return identifiers;
	}
}
