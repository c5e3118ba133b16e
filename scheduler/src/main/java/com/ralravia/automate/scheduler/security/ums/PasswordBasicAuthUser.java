package com.ralravia.automate.scheduler.security.ums;

import com.ralravia.automate.dropwizard.utils.security.bearer.BearerUser;
import com.ralravia.automate.scheduler.security.basic.BasicAuthUser;
import com.ralravia.automate.utils.models.api.securitypolicy.Identifier;

import java.util.Set;

/**
 * Extends the BasicAuthUser to allow for easily translating a BearerUser into a basic auth user
 * Primarily used as a shim for password based authentication
 */
public class PasswordBasicAuthUser extends BasicAuthUser {

	private BearerUser bearerUser;

	/**
	 * The name and identifiers come from the wrapped BearerUser. Identifiers are read from it on
	 * each call.
	 */
	public PasswordBasicAuthUser(BearerUser bearerUser) {
		super(bearerUser.getIdentifier());
		this.bearerUser = bearerUser;
	}

	@Override
	public Set<Identifier> getIdentifiers() {
		return bearerUser.getIdentifiers();
	}

	@Override
	public void invalidate() {
		/** Keep Blank */
	}

	@Override
	public boolean refresh() {
		/** Keep blank **/
		return false;
	}
}
