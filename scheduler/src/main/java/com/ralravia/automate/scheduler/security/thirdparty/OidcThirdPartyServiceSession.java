package com.ralravia.automate.scheduler.security.thirdparty;

import com.ralravia.automate.scheduler.SchedulerApplication;
import com.ralravia.automate.scheduler.security.oidc.OidcUserServiceClient;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.models.api.thirdparty.ThirdPartyService;
import com.ralravia.automate.utils.models.api.thirdparty.ThirdPartyUserCredential;
import com.ralravia.automate.utils.models.api.thirdparty.UserCredential;
import com.ralravia.automate.utils.models.internal.user.OidcUserService;
import com.ralravia.automate.utils.models.internal.user.UserService;
import com.ralravia.automate.utils.responsecache.CacheKey;
import com.ralravia.automate.utils.responsecache.ResponseCache;

import java.io.IOException;
import java.util.Map;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * Base Third-Party Service Session implementation for Oauth Client Credentials Flow with
 * third parties with Oauth Access Tokens, and OIDC user service configured as an OAuth application at
 * the service.
 *
 * This session could be used as service session for third parties that work
 * with machine to machine, or as a service on behalf of an authenticated user.
 *
 * @param <T1> Type of {@link ThirdPartyService} which the user-credentials map onto
 */
public abstract class OidcThirdPartyServiceSession<T1 extends ThirdPartyService, T2 extends ThirdPartyUserCredential>
		extends ThirdPartyServiceSession<T1, T2>
{
	private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(OidcThirdPartyServiceSession.class);
	protected OidcUserService userService;

	public OidcThirdPartyServiceSession(String userId, T1 service, T2 userCredential,
				SchedulerApplication schedulerApplication)
	{
		super(userId, service, userCredential, schedulerApplication);
		// The user service is resolved only for OIDC authenticated services; otherwise it stays
		// null.
		if (service.usingOidcAuthenticationMethod())
		{
			UserService userService = schedulerApplication.getUserServiceResource()
					.getUserService(service.getAuthenticationServiceId());
			if (userService instanceof OidcUserService)
			{
				this.userService = (OidcUserService)userService;
			}
			else
			{
				this.userService = null;
				// A missing or non-OIDC user service leaves the session constructed but records a
				// configuration error, and later OIDC calls fail on the null service.
				logger.addError(iu.getString("ThirdPartySession.Error.InvalidConfiguration"));
			}
		}
	}

	/**
	 * Copy Constructor that copies what is needed from another instance.
	 *
	 * @param thirdPartySession OIDC third party service session as template of the new instance
	 */
	public OidcThirdPartyServiceSession(
			OidcThirdPartyServiceSession<T1, T2> thirdPartySession)
	{
		super(thirdPartySession);
		// The user service reference is shared rather than copied, so both sessions see the same
		// configuration object.
		userService = thirdPartySession.userService;
	}

	/**
	 * Create a service user credential on behalf of the existing service, for without
	 * the need to interactive user input. Abstract classes using OIDC could overload
	 * this implementation to create the userCredential from the OIDC User Service.
	 * @return User credential of the new user to replace {@link #userCredential}
	 */
	public ThirdPartyUserCredential createOidcClientCredential()
	{
		// Null means this session cannot create a client credential on its own; subclasses
		// override it.
		return null;
	}

	/**
	 * Refresh the service Oauth Token from the OIDC associated service
	 * @return true when token refreshed, otherwise exception is thrown
	 * @throws IOException when the token cannot be refreshed
	 */
	@Override
	public boolean refreshToken() throws IOException
	{
		refreshToken(userCredential);
		// The refreshed credential is persisted straight away so a restart does not reuse the old
		// token.
		schedulerApplication.getSchedulerConfigurationDao().updateThirdPartyUserCredential(userCredential);
		logger.addLog(iu.getFormattedString(getTranslationKey("Log.RefreshedAccessToken")));
		return true;
	}

	protected synchronized void refreshToken(UserCredential userCredential) throws IOException
	{
		// Without a refresh token the flow cannot proceed, so the user must sign in again.
		if (userCredential.getRefreshToken() == null)
		{
			String errorMessage = iu.getFormattedString(getTranslationKey("Error.CannotRefreshMissingRefreshToken"));
			throw new IOException(errorMessage);
		}

		// The cast assumes the authentication service of this third party is OIDC, which the
		// constructor checks only by logging an error.
		OidcUserServiceClient oidcUserServiceClient =
				(OidcUserServiceClient) schedulerApplication.getUserServiceResource()
				.getUserServiceClient(service.getAuthenticationServiceId());

		Map<String, Object> refreshedTokenResponse = oidcUserServiceClient.refreshToken(userCredential.getRefreshToken());
		LOGGER.info("Refreshed token for userCredential signed in as: " + userCredential.getUsername());

		userCredential.setOidcTokenResponse(refreshedTokenResponse);
		userCredential.setTokenLastRefreshDate(DateTime.now(DateTimeZone.UTC).getMillis());

		// Both the single service entry and the list are cleared so cached responses do not show
		// the old expiry.
		ResponseCache.getInstance().resetKeyId(CacheKey.THIRD_PARTY_SERVICE, service.getId());
		ResponseCache.getInstance().resetKeyId(CacheKey.THIRD_PARTY_SERVICES);
	}
}
