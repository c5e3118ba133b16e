package com.ralravia.automate.workflow.core.execution.script;

import com.ralravia.automate.utils.models.api.thirdparty.ThirdPartyAuthenticationMethod;
import com.ralravia.automate.utils.models.api.thirdparty.ThirdPartyService;

/**
 * The connection details a script's REST client is created from.
 */
public class RestApplicationConfiguration
{
	private String baseUrl;
	/**
	 * The fingerprint, username and secret are plain strings stored as given. Nothing here checks
	 * them or requires them to be set.
	 */
	private String fingerprint;
	private String username;
	private String secret;
	/**
	 * The authentication method and the service are not checked against each other here.
	 */
	private ThirdPartyAuthenticationMethod authenticationMethod;
	private ThirdPartyService thirdPartyService;

	public String getBaseUrl()
	{
		return baseUrl;
	}

	public void setBaseUrl(final String baseUrl)
	{
		this.baseUrl = baseUrl;
	}

	public String getFingerprint()
	{
		return fingerprint;
	}

	public void setFingerprint(final String fingerprint)
	{
		this.fingerprint = fingerprint;
	}

	public String getUsername()
	{
		return username;
	}

	public void setUsername(final String username)
	{
		this.username = username;
	}

	public String getSecret()
	{
		return secret;
	}

	public void setSecret(final String secret)
	{
		this.secret = secret;
	}

	public ThirdPartyAuthenticationMethod getAuthenticationMethod()
	{
		return authenticationMethod;
	}

	public void setAuthenticationMethod(final ThirdPartyAuthenticationMethod authenticationMethod)
	{
		this.authenticationMethod = authenticationMethod;
	}

	public ThirdPartyService getThirdPartyService()
	{
		return thirdPartyService;
	}

	public void setThirdPartyService(final ThirdPartyService thirdPartyService)
	{
		this.thirdPartyService = thirdPartyService;
	}
}
