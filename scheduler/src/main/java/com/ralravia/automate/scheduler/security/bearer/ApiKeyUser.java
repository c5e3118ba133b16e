package com.ralravia.automate.scheduler.security.bearer;

import com.ralravia.automate.dropwizard.utils.security.bearer.BearerUser;
import com.ralravia.automate.utils.models.api.securitypolicy.Identifier;

/**
 * The {@link ApiKeyUser} class defines a principal authenticated by an API key.
 */
public class ApiKeyUser extends BearerUser
{
	public ApiKeyUser(Identifier identifier)
	{
		super(identifier);
	}

	/**
	 * No-op: this class adds no state of its own to clear.
	 */
	@Override
	public void invalidate()
	{

	}

	/**
	 * Always reports that no refresh happened.
	 */
	@Override
	public boolean refresh()
	{
		return false;
	}
}
