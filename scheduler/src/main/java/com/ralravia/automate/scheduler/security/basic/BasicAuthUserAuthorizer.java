package com.ralravia.automate.scheduler.security.basic;

import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;

import io.dropwizard.auth.Authorizer;

/**
 * This class defines the authorization of basic-authentication users.
 */
public class BasicAuthUserAuthorizer implements Authorizer<BasicAuthUser>
{
	private final static LoggerWrapper LOGGER = LogManagerUtils.getLogger(BasicAuthUserAuthorizer.class);

	/**
	 * Returns false for every user and role, so any role-restricted resource always rejects
	 * basic-authentication users.
	 */
	@Override
	public boolean authorize(BasicAuthUser user, String role)
	{
		// No role is granted to basic-authentication users.
		return false;
	}
}
