/*
 * Represents a user authenticated through a UMS service and turns its name, roles, groups and
 * group privileges into security identifiers. Session handling is delegated to the UMS utility
 * passed in: invalidate ends the user's session, and refresh asks it to validate this user.
 * Identifiers are rebuilt on each call, and none are given while the owning service is disabled.
 */
package com.ralravia.automate.scheduler.security.ums;

import com.ralravia.automate.dropwizard.utils.security.bearer.BearerUser;
import com.ralravia.automate.utils.models.api.securitypolicy.Identifier;
import com.ralravia.automate.utils.models.internal.user.UmsUserService;
import com.ralravia.automate.utils.models.internal.user.UserServiceUser;
import com.ralravia.automate.utils.security.policies.IdentifierType;

import java.util.HashSet;
import java.util.Set;

public class UmsBearerUser extends BearerUser implements UserServiceUser {

	private UmsUser umsUser;
	private final UmsUtil nuixUmsUtils;
	private final UmsUserService umsUserService;

	public UmsBearerUser(UmsUser umsUser, UmsUtil nuixUmsUtils, UmsUserService umsUserService) {
		// The UMS name serves both as the base identifier and as the user ID.
		super(new Identifier(IdentifierType.UMS_USERNAME, umsUser.getName()));
		setId(umsUser.getName());
		this.umsUser = umsUser;
		this.nuixUmsUtils = nuixUmsUtils;
		this.umsUserService = umsUserService;
	}

	@Override
	public Set<Identifier> getIdentifiers() {
		//Do not return identities if not enabled
		if(!umsUserService.getEnabled()) {
			// A disabled service yields an empty set, so none of the user's roles, groups or
			// privileges apply.
			return new HashSet<>();
		}
		Set<Identifier> identifiers = new HashSet<>(super.getIdentifiers());
		identifiers.add(new Identifier(IdentifierType.UMS_USERNAME, umsUser.getName()));
		// Roles add only their own names; privileges come only from groups.
		for (UmsRole umsRole : umsUser.getRoles()) {
			identifiers.add(new Identifier(IdentifierType.UMS_ROLE, umsRole.getName()));
		}
		for (UmsGroup umsGroup : umsUser.getGroups()) {
			identifiers.add(new Identifier(IdentifierType.UMS_GROUP, umsGroup.getName()));
			for (UmsPrivilege umsPrivilege : umsGroup.getPrivileges()) {
				identifiers.add(new Identifier(IdentifierType.UMS_PRIVILEGE, umsPrivilege.getName()));
			}
		}
		return identifiers;
	}

	public UmsUser getUmsUser() {
		return umsUser;
	}

	public void setUmsUser(UmsUser umsUser) {
		// Replaces the user, after which getIdentifiers is called and its result discarded.
		this.umsUser = umsUser;
		//Ensure Identifiers have been calculated
		getIdentifiers();
	}

	@Override
	public void invalidate() {
		nuixUmsUtils.invalidateUserSession(umsUser);
	}

	@Override
	public boolean refresh() {
		return nuixUmsUtils.validateUserSession(this);
	}

	@Override
	public String getUserServiceId() {
		// Returns null when no service was given.
		if (this.umsUserService != null) {
			return this.umsUserService.getId();
		}
		return null;
	}
}
