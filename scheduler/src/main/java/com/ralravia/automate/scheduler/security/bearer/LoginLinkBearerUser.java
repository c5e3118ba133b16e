/*
 * Wraps a UserAccount as a bearer user whose main identifier has type LOGIN_LINK_USERNAME and the
 * account's name, with the id copied from the account. Invalidation does nothing and refresh
 * always returns true.
 */
package com.ralravia.automate.scheduler.security.bearer;

import com.ralravia.automate.dropwizard.utils.security.bearer.BearerUser;
import com.ralravia.automate.utils.models.api.securitypolicy.Identifier;
import com.ralravia.automate.utils.models.api.user.UserAccount;
import com.ralravia.automate.utils.security.policies.IdentifierType;

import java.util.Set;

public class LoginLinkBearerUser extends BearerUser {
	public LoginLinkBearerUser(UserAccount userAccount) {
		super(new Identifier(IdentifierType.LOGIN_LINK_USERNAME, userAccount.getName()));
		this.setId(userAccount.getId());
	}

	@Override
	public Set<Identifier> getIdentifiers() {
		return super.getIdentifiers();
	}

	@Override
	public void invalidate() {
	}

	@Override
	public boolean refresh() {
		return true;
	}
}
