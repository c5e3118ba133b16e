/*
 * Obtains a JWT for a third-party service through the OAuth client-credentials flow against the
 * OIDC user service linked to it, and fills the session's credential from that token. startSession
 * must run first, because it creates the REST client that getToken posts through.
 * createOidcClientCredential builds a fresh credential, while the two refreshToken overloads and
 * refreshInvalidToken rewrite the existing one in place. All of them go through getToken and then
 * setCredentialsPropertiesFromToken, which copies the token, its sub claim and its exp claim onto
 * the credential.
 */
package com.ralravia.automate.scheduler.security.thirdparty;

import com.ralravia.automate.scheduler.SchedulerApplication;
import com.ralravia.automate.scheduler.workers.OidcWellKnownConfigurationWorker;
import com.ralravia.automate.utils.general.DropwizardRestClientFactory;
import com.ralravia.automate.utils.general.ExceptionUtils;
import com.ralravia.automate.utils.general.JwtUtils;
import com.ralravia.automate.utils.general.TimeUtils;
import com.ralravia.automate.utils.logging.LogChannel;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.models.api.thirdparty.JwtTokenUserCredential;
import com.ralravia.automate.utils.models.api.thirdparty.ThirdPartyService;
import com.ralravia.automate.utils.models.api.thirdparty.UserCredential;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;
import java.util.Map;
import java.util.Set;

import javax.ws.rs.client.Entity;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedHashMap;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;

/**
 * Base Third-Party Service Session implementation for Oauth Client Credentials Flow with
 * third parties with User Credential of type {@link JwtTokenUserCredential}.
 * This session could be used as service session for third parties that work
 * with machine to machine, and OIDC user service configured as an OAuth application at
 * the service
 * @param <T1> Type of {@link ThirdPartyService} which the user-credentials map onto
 */
public abstract class OidcJwtTokenThirdPartyServiceSession<T1 extends ThirdPartyService>
		extends OidcThirdPartyServiceSession<T1, JwtTokenUserCredential>
{
	private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(OidcJwtTokenThirdPartyServiceSession.class);

	public OidcJwtTokenThirdPartyServiceSession(String userId, T1 service,
			JwtTokenUserCredential userCredential,
			SchedulerApplication schedulerApplication) {
		super(userId, service, userCredential, schedulerApplication);
		// Both constructors clear reattemptEnabled after the superclass constructor runs, so new
		// sessions and copies alike start with it off.
		reattemptEnabled = false;
	}

	/**
	 * Copy Constructor that copies what is needed from another instance.
	 *
	 * @param thirdPartySession OIDC JWT token third party service session as template of the new instance
	 */
	public OidcJwtTokenThirdPartyServiceSession(
			OidcThirdPartyServiceSession<T1, JwtTokenUserCredential> thirdPartySession) {
		super(thirdPartySession);
		reattemptEnabled = false;
	}

	/**
	 * Every failure here surfaces as an IllegalStateException. The configuration checks throw it
	 * directly, and anything thrown while calling the token endpoint is wrapped in one, including
	 * the IOException for a non-200 status.
	 */
	private String getToken()
	{
		if (userService == null)
		{
			throw new IllegalStateException("Authentication Service is not available");
		}
		if (!userService.getEnabled())
		{
			throw new IllegalStateException("Authentication Service is not enabled");
		}

		OidcWellKnownConfigurationWorker oidcServiceWorker = schedulerApplication.getUserServiceResource()
				.getOidcWellKnownConfigurationWorker(userService.getId());

		if (oidcServiceWorker == null)
		{
			throw new IllegalStateException("Authentication Service is not available");
		}

		Map<String, Object> wellKnownConfiguration = oidcServiceWorker.getWellKnownConfiguration();

		if (wellKnownConfiguration == null || wellKnownConfiguration.size() == 0)
		{
			throw new IllegalStateException("Authentication Service invalid well-known configuration");
		}

		Object tokenEndpointObject = oidcServiceWorker.getWellKnownConfiguration().get("token_endpoint");

		if (tokenEndpointObject == null)
		{
			throw new IllegalStateException("Authentication Service invalid token endpoint");
		}

		try
		{
			String tokenEndpoint = tokenEndpointObject.toString();
			// Client id and secret are joined as id:secret, UTF-8 encoded and then Base64 encoded
			// for HTTP Basic authentication; for example abc and xyz become YWJjOnh5eg==.
			String basicAuthCredentials =
					Base64.getEncoder().encodeToString((userService.getClientId() + ":" + userService.getClientSecret()).getBytes(StandardCharsets.UTF_8));

			MultivaluedMap<String, String> formData = new MultivaluedHashMap<>();
			formData.add("grant_type", "client_credentials");
			formData.add("scope", userService.getScope());

			Response response = client.target(tokenEndpoint)
					.request(MediaType.APPLICATION_JSON)
					.header(HttpHeaders.AUTHORIZATION, "Basic " + basicAuthCredentials)
					.post(Entity.form(formData));

			if (response.getStatus() != 200)
			{
				String error = response.readEntity(String.class);
				throw new IOException("Post Token Endpoint with Code HTTP/"
						+ response.getStatus() + " " + error);
			}

			Map<String, Object> responseMap = response.readEntity(Map.class);
			// The access_token field is preferred, and id_token is read only when the response
			// carries no access_token.
			Object token = responseMap.get("access_token");
			if (token == null)
			{
				token = responseMap.get("id_token");
			}

			return token.toString();
		}
		catch (Exception ex)
		{
			throw new IllegalStateException("Authentication Service error", ex);
		}
	}

	@Override
	public JwtTokenUserCredential createOidcClientCredential()
	{
		String token = getToken();
		JwtTokenUserCredential clientUserCredential = new JwtTokenUserCredential();
		setCredentialsPropertiesFromToken(clientUserCredential, token);
		return clientUserCredential;
	}

	private void setCredentialsPropertiesFromToken(UserCredential userCredential, String token)
	{
		userCredential.setToken(token);
		// Claims are read without checking the signature, so this step only extracts sub and exp.
		// The exp claim must be present and numeric, or the cast and unboxing below fail.
		Map<String, Object> claims = JwtUtils.getTokenClaimsNoVerify(token);
		Object sub = claims.get("sub");
		if (sub!=null)
		{
			userCredential.setUsername(sub.toString());
			LOGGER.info(this.getClass().getSimpleName().toString() + " token sub " + sub);
		}
		userCredential.setTokenExpiryDate(TimeUtils.getEpochWithNanos(((Number)claims.get("exp")).longValue()));
	}

	/**
	 * Refresh this service's Jwt Token from the OIDC associated service
	 * @param userCredential Service Jwt Token userCredential
	 * @throws IOException when the token cannot be refreshed
	 */
	@Override
	protected synchronized void refreshToken(UserCredential userCredential) throws IOException {
		String token = getToken();
		setCredentialsPropertiesFromToken(userCredential, token);
	}

	/**
	 * Refreshes only when the credential has no token or reports itself expired. A failure resets
	 * the session log and adds the error message to it instead of propagating, so this method
	 * returns normally even when the refresh fails. This includes the IllegalStateException that
	 * getToken throws.
	 */
	protected void refreshInvalidToken() throws IOException
	{
		if (userCredential.getToken()==null || ((JwtTokenUserCredential)userCredential).getExpired())
		{
			logger.reset();

			try
			{
				refreshToken(userCredential);
			}
			catch (Exception ex)
			{
				logger.addError(ExceptionUtils.getExceptionPrintableMessage(ex));
			}
		}
	}

	@Override
	protected void startSession(LogChannel logChannel, Set<String> whitelistedCertFingerprints)
			throws GeneralSecurityException {
		// The log channel is stored on the session, but no token is fetched here. The first token
		// comes from a later refresh or from createOidcClientCredential.
		this.logChannel = logChannel;
		client = DropwizardRestClientFactory.getClientWithWhitelistValidation(getClientName(),
				whitelistedCertFingerprints, schedulerApplication, schedulerApplication.getConfiguration());
	}

	@Override
	protected void closeSession() {
		// The null check lets a session be closed even if startSession never ran.
		if (client != null)
			client.close();
	}

	@Override
	protected void updateExpiryWarning(){
	}
}
