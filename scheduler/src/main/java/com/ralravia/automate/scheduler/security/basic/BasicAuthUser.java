package com.ralravia.automate.scheduler.security.basic;

import com.ralravia.automate.dropwizard.utils.security.bearer.BearerUser;
import com.ralravia.automate.utils.models.api.securitypolicy.Identifier;
import com.ralravia.automate.utils.security.policies.IdentifierType;

/**
 * This class defines a basic principal for application {@code users} with a {@code username} identifier.
 */
public abstract class BasicAuthUser extends BearerUser
{
	/**
	 * A plain user name is always wrapped as a UMS_USERNAME identifier; other identifier types
	 * need the other constructor.
	 */
	public BasicAuthUser(String userName)
	{
		super(new Identifier(IdentifierType.UMS_USERNAME, userName));
	}

	public BasicAuthUser(Identifier identifier)
	{
		super(identifier);
	}
}
