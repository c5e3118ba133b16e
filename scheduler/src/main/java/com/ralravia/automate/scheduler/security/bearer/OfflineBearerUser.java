/*
 * Adapts an OfflineUser, taking its main identifier and id at construction and delegating
 * getIdentifiers to it. Invalidation does nothing and refresh always returns true.
 */
package com.ralravia.automate.scheduler.security.bearer;

import com.ralravia.automate.dropwizard.utils.security.bearer.BearerUser;
import com.ralravia.automate.utils.models.api.securitypolicy.Identifier;

import java.util.Set;

public class OfflineBearerUser extends BearerUser {
	private OfflineUser offlineUser;

	public OfflineBearerUser(OfflineUser offlineUser) {
		super(offlineUser.getMainIdentifier());
		this.setId(offlineUser.getId());
		this.offlineUser = offlineUser;
	}

	@Override
	public Set<Identifier> getIdentifiers() {
		return offlineUser.getIdentifiers();
	}

	@Override
	public void invalidate() {
		//Do nothing
	}

	@Override
	public boolean refresh() {
		return true;
	}
}
