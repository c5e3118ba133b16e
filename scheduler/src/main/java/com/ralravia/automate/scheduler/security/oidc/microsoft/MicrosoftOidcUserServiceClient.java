/*
 * Signs users in to the scheduler through Microsoft's OpenID Connect login and reads directory
 * data from the Graph API. A login starts in getOAuthAuthorizeUrl, which registers an
 * OidcPartialUser under the OAuth state and, for V2, a PKCE code verifier.
 * processOidcOAuthResponse then passes the returned code to trackAuthenticationCode, which
 * exchanges it for tokens, loads the Graph user and groups, and builds an OidcMicrosoftBearerUser.
 * refresh later renews that user's tokens and data. Separately, app-only client-credentials tokens
 * from authenticateAsApplication page through users, unified groups, SharePoint sites and teams,
 * while the service's MicrosoftOAuthVersion picks the V1 or V2 token flow.
 */
package com.ralravia.automate.scheduler.security.oidc.microsoft;

import com.auth0.jwk.Jwk;
import com.auth0.jwk.JwkException;
import com.auth0.jwt.JWT;
import com.auth0.jwt.algorithms.Algorithm;
import com.auth0.jwt.exceptions.JWTVerificationException;
import com.auth0.jwt.interfaces.DecodedJWT;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.ralravia.automate.dropwizard.utils.security.bearer.BearerUser;
import com.ralravia.automate.scheduler.SchedulerApplication;
import com.ralravia.automate.scheduler.security.bearer.OAuthBearerUser;
import com.ralravia.automate.scheduler.security.oidc.OidcPartialUser;
import com.ralravia.automate.scheduler.security.oidc.OidcUserServiceClient;
import com.ralravia.automate.utils.general.DropwizardRestClientFactory;
import com.ralravia.automate.utils.general.ExceptionUtils;
import com.ralravia.automate.utils.general.InternationalizationUtils;
import com.ralravia.automate.utils.general.ResourceUtils;
import com.ralravia.automate.utils.general.UidUtils;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.models.api.audit.AuditEvent;
import com.ralravia.automate.utils.models.api.thirdparty.ThirdPartyRestException;
import com.ralravia.automate.utils.models.api.user.LoginAttempt;
import com.ralravia.automate.utils.models.api.user.LoginFailure;
import com.ralravia.automate.utils.models.api.user.UserAccount;
import com.ralravia.automate.utils.models.api.user.UserAccountPlatform;
import com.ralravia.automate.utils.models.api.user.UserAccountState;
import com.ralravia.automate.utils.models.api.userservice.MicrosoftSharePointSite;
import com.ralravia.automate.utils.models.api.userservice.MicrosoftUnifiedGroup;
import com.ralravia.automate.utils.models.api.userservice.UserServiceObjectType;
import com.ralravia.automate.utils.models.internal.event.EventType;
import com.ralravia.automate.utils.models.internal.graphapi.Team;
import com.ralravia.automate.utils.models.internal.user.MicrosoftOAuthVersion;
import com.ralravia.automate.utils.models.internal.user.OidcLoginMode;
import com.ralravia.automate.utils.models.internal.user.OidcUserService;
import com.ralravia.automate.utils.models.internal.user.UserService;
import com.ralravia.automate.utils.security.SecurityUtils;
import com.ralravia.automate.utils.security.policies.BuiltInPrincipalIdentifiers;

import io.dropwizard.auth.AuthenticationException;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.Invocation;
import javax.ws.rs.core.Form;
import javax.ws.rs.core.GenericType;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedHashMap;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.apache.commons.io.IOUtils;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Microsoft-specific OidcUserServiceClient; stateToPartialUser, stateToError, client and random
 * used below are not declared here and come from the superclass.
 */
public class MicrosoftOidcUserServiceClient extends OidcUserServiceClient
{
	private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(MicrosoftOidcUserServiceClient.class);

	private final InternationalizationUtils iu = InternationalizationUtils.getInstance("SchedulerText");
	/**
	 * Maps an OAuth state to the PKCE code verifier created for V2 in getOAuthAuthorizeUrl;
	 * trackAuthenticationCode removes the entry, so each verifier is read at most once. The
	 * synchronized wrapper lets concurrent authorize and callback requests share the map.
	 */
	private final Map<String, String> stateToCodeVerifier;
	/**
	 * Name of the token claim that getUserFromToken reads as the username.
	 */
	private final String oDataUsernameClain = "upn";
	/**
	 * Same object as the service handed to the superclass, kept with its Microsoft type for URLs,
	 * tenant, credentials and OAuth version; update replaces it.
	 */
	private MicrosoftUserService microsoftUserService;
	
	public MicrosoftOidcUserServiceClient(SchedulerApplication schedulerApplication, OidcUserService oidcUserService)
			throws GeneralSecurityException {
		super(schedulerApplication, oidcUserService);
		this.stateToCodeVerifier = Collections.synchronizedMap(new HashMap<String, String>());
		// The cast throws ClassCastException when the service is not a MicrosoftUserService.
		this.microsoftUserService = (MicrosoftUserService)oidcUserService;
	}

	/**
	 * Reports failure as false instead of throwing: when the service is disabled, when the user is
	 * not a Microsoft OIDC bearer user, or when the token or Graph calls fail.
	 */
	@Override
	public boolean refresh(BearerUser bearerUser)
	{
		try
		{
			checkEnabled();
		}
		catch (JwkException e)
		{
			return false;
		}
		
		if(!(bearerUser instanceof OidcMicrosoftBearerUser))
		{
			return false;
		}
		
		OidcMicrosoftBearerUser microsoftBearerUser = (OidcMicrosoftBearerUser)bearerUser;
		
		Long expiresInMillis = microsoftBearerUser.getExpiresInMillis();
		// The token is renewed only when its remaining lifetime is known and at most the
		// configured minimum shelf life, both in milliseconds. For example, with a shelf life of
		// 300000, a token with 120000 left is refreshed and one with 600000 left is reused. The
		// user and groups are reloaded in both cases.
		if(expiresInMillis != null && expiresInMillis <= schedulerApplication.getConfiguration().getOidcMinShelfLife())
		{
			LOGGER.info("Refreshing OIDC token " + bearerUser.getName());
			
			try
			{
				Map<String, Object> refreshTokenResponse = refreshToken(microsoftBearerUser.getRefreshToken());
				// Storing the new token response on the bearer user makes the Graph calls below
				// use the renewed access token.
				microsoftBearerUser.setTokenResponse(refreshTokenResponse);
			}
			catch (IOException | IllegalStateException e)
			{
				LOGGER.error("Cannot refresh token", e);
				return false;
			}
		}
		
		LOGGER.info("Refreshing OIDC user " + bearerUser.getName());
		
		try
		{
			// Both lookups run before either setter, so if one fails the bearer user keeps its
			// previous user and groups.
			User user = getMicrosoftUser(microsoftBearerUser.getAccessToken());
			Set<Group> groups = getUserGroups(microsoftBearerUser.getAccessToken());
			
			microsoftBearerUser.setUser(user);
			microsoftBearerUser.setGroups(groups);
			
			return true;
		}
		catch (Exception e)
		{
			LOGGER.error("Cannot refresh user information", e);
		}
		
		return false;
	}
	
	@Override
	public Map<String, Object> refreshToken(String refreshToken) throws IOException
	{
		
		// V1 goes to the Basic-auth request; any other version, V2 included, uses the form-based
		// token request.
		if(microsoftUserService.getoAuthVersion() == MicrosoftOAuthVersion.V1)
		{
			return getRefreshTokenResponseV1(refreshToken);
		}
		
		return getRefreshTokenResponse(refreshToken);
	}
	
	private Set<Group> getUserGroups(String accessToken) throws Exception 
	{
		checkEnabled();
		
		Set<Group> groups = new HashSet<>();
		String groupsUrl = microsoftUserService.getGraphUrl() + "/v1.0/me/memberOf";
		while(groupsUrl != null)
		{
			URL url = new URL(groupsUrl);
			HttpURLConnection conn = (HttpURLConnection)(url.openConnection());
			conn.setRequestMethod("GET");
			conn.setRequestProperty("Authorization", "Bearer " + accessToken);
			conn.setRequestProperty("Accept","application/json");
		
			// Calling getResponseCode sends the request before the body is read.
			conn.getResponseCode();
		
			//Handle response, can be JSON payload, even on an error response
			String goodRespStr = HttpClientHelper.getResponseStringFromConn(conn, true);
		
			int responseCode = conn.getResponseCode();
		
			JSONObject response = HttpClientHelper.processGoodRespStr(responseCode, goodRespStr);
			JSONArray jsonGroups = JSONHelper.fetchDirectoryObjectJSONArray(response);
			for(int i = 0; i < jsonGroups.length(); i++)
			{
				JSONObject thisGroupJSONObject = jsonGroups.optJSONObject(i);
				Group group = new Group();
				JSONHelper.convertJSONObjectToDirectoryObject(thisGroupJSONObject, group);
				groups.add(group);
			}
			
			// A missing nextLink gives null and ends the loop.
			groupsUrl = JSONHelper.fetchDirectoryObjectJSONObject(response).optString("@odata.nextLink", null);
		}
		
		return groups;
	}
	
	/**
	 * Loads /me for the token's owner. It rejects a principal name that matches a built-in
	 * principal identifier, by enum constant name or through fromString, with an
	 * AuthenticationException.
	 */
	private User getMicrosoftUser(String accessToken) throws Exception
	{
		checkEnabled();
		
		URL url = new URL(microsoftUserService.getGraphUrl() + "/v1.0/me");
		HttpURLConnection conn = (HttpURLConnection)(url.openConnection());
		conn.setRequestMethod("GET");
		conn.setRequestProperty("Authorization", "Bearer " + accessToken);
		conn.setRequestProperty("Accept","application/json");
		
		conn.getResponseCode();
		
		//Handle response, can be JSON payload, even on an error response
		String goodRespStr = HttpClientHelper.getResponseStringFromConn(conn, true);
		
		int responseCode = conn.getResponseCode();
		
		JSONObject response = HttpClientHelper.processGoodRespStr(responseCode, goodRespStr);
		
		User user = new User();
		JSONHelper.convertJSONObjectToDirectoryObject(JSONHelper.fetchDirectoryObjectJSONObject(response), user);
		
		// With the force-mail option set, a non-empty mail replaces the user principal name; a
		// null or empty mail keeps the principal name.
		if(schedulerApplication.getConfiguration().getForceMicrosoftOidcUsernameFromMail())
		{
			//Use the mail as username when the user has one
			String microsoftUserMail = user.getMail();
			if(microsoftUserMail != null && microsoftUserMail.length() > 0)
				user.setUserPrincipalName(microsoftUserMail);
		}
		
		try {
			// valueOf throws IllegalArgumentException for names that are not a constant. That
			// exception is swallowed, so this check rejects only exact constant names.
			if(BuiltInPrincipalIdentifiers.valueOf(user.getUserPrincipalName())!=null){
				throw new AuthenticationException(iu.getString("OidcMicrosoftUtil.InvalidUsername"));
			}
		} catch (IllegalArgumentException e) {
			//nothing to do here
		}
		
		// Second check, rejecting any name that fromString maps to an identifier.
		if(BuiltInPrincipalIdentifiers.fromString(user.getUserPrincipalName()) !=null) {
			throw new AuthenticationException(iu.getString("OidcMicrosoftUtil.InvalidUsername"));
		}
		
		return user;
	}
	
	private String authenticateAsApplication(MicrosoftUserService microsoftUserService)
	{
		String tokenEndpoint = microsoftUserService.getAuthorityUrl() + URLEncoder.encode(microsoftUserService.getTenant(), StandardCharsets.UTF_8) + "/oauth2/v2.0/token";
		Form form = new Form();
		form.param("scope", microsoftUserService.getGraphUrl()+"/.default");
		form.param("grant_type", "client_credentials");
		form.param("client_id", microsoftUserService.getClientId());
		form.param("client_secret", microsoftUserService.getClientSecret());
		
		Response response = this.client.target(tokenEndpoint)
				.request(MediaType.APPLICATION_JSON)
				.post(Entity.form(form));
		// Any status other than 200 throws IllegalStateException carrying the status and response
		// body.
		if (response.getStatus() != 200)
		{
			String error = response.readEntity(String.class);
			throw new IllegalStateException(
					"Failed to authenticate as client with Code HTTP/" + response.getStatus() + " " + error);
		}
		Map<String, Object> tokenResponse = response.readEntity(new GenericType<Map<String, Object>>()
		{
		});
		// Returns null when the response has no access_token.
		return (String) tokenResponse.get("access_token");
	}
	
	/**
	 * Pages through all groups whose groupTypes include Unified, using app-only access and
	 * selecting only id, displayName and mail. Each group is tagged with this service's id. Any
	 * failure is logged and rethrown as a localized IOException.
	 */
	public List<MicrosoftUnifiedGroup> getUnifiedGroups(MicrosoftUserService microsoftUserService) throws IOException
	{
		LOGGER.info("Getting Unified Groups for: " + microsoftUserService.getName());
		List<MicrosoftUnifiedGroup> groups = new ArrayList<>();
		
		String accessToken = authenticateAsApplication(microsoftUserService);
		
		// Only the filter and select values are URL-encoded; the $filter and $select names stay
		// literal, as Graph expects.
		String getUnifiedGroupsUrl = microsoftUserService.getGraphUrl() +
				"/v1.0/groups?$filter=" +
					URLEncoder.encode("groupTypes/any(c:c eq 'Unified')", StandardCharsets.UTF_8) +
				"&$select=" +
					URLEncoder.encode("id,displayName,mail", StandardCharsets.UTF_8);
		
		try
		{
			while(getUnifiedGroupsUrl != null)
			{
				// Progress message shows how many groups were collected before this page; it is
				// cleared after paging succeeds.
				microsoftUserService.setUpdateMessage(iu.getFormattedString("UserServiceWorker.SyncGroups", groups.size()));
				
				Response response = this.client.target(getUnifiedGroupsUrl)
					.request(MediaType.APPLICATION_JSON)
					.header("Authorization", "Bearer " + accessToken)
					.get();
			
				ListValueResponse<Map<String, Object>> responseObject = response.readEntity(new GenericType<ListValueResponse<Map<String, Object>>>() {	});
				
				for(Map<String, Object> groupEntry: responseObject.getValue())
				{
					MicrosoftUnifiedGroup group = new MicrosoftUnifiedGroup(groupEntry);
					group.setUserServiceId(microsoftUserService.getId());
					groups.add(group);
				}
				
				// A null nextLink ends paging.
				getUnifiedGroupsUrl = responseObject.getNextLink();
			}			
		}
		catch(Exception e)
		{
			LOGGER.error("Error getting unified groups", e);
			throw new IOException(iu.getString("OidcMicrosoftUtil.CannotReadUnifiedGroups"));
		}
		
		microsoftUserService.setUpdateMessage(null);
		
		boolean mockOptionsEnabled = schedulerApplication.getConfiguration().getMockOptionsEnabled();
		// With mock options on, synthetic groups are appended after the real ones, which keeps the
		// real groups first in the list.
		if(mockOptionsEnabled)
			groups.addAll(buildMockUnifiedGroups(microsoftUserService.getId(),
					schedulerApplication.getConfiguration().getMockOptionsCount()));

		return groups;
	}
	
	public List<Team> getUserAssociatedTeams(String upn) throws ThirdPartyRestException 
	{
		// Teams the user is associated with through teamwork, which are read the same way as
		// joined teams.
		String associatedTeamsUrl = microsoftUserService.getGraphUrl()  + "/v1.0/users/" + upn + "/teamwork/associatedTeams";
		return queryAndPopulateTeamGroupSettings(associatedTeamsUrl);
	}
	
	public List<Team> getUserJoinedTeams(String upn) throws ThirdPartyRestException 
	{
		String joinedTeamsUrl = microsoftUserService.getGraphUrl()  + "/v1.0/users/" + upn + "/joinedTeams";
		return queryAndPopulateTeamGroupSettings(joinedTeamsUrl);
	}

	/**
	 * Fetches teams with an app-only token in a single request. Any status of 400 or above throws
	 * ThirdPartyRestException with the status and body. Each team whose id is found among the
	 * stored unified groups of this service gets that group's email as its mail; other teams keep
	 * what Graph returned.
	 */
	private List<Team> queryAndPopulateTeamGroupSettings(String url) throws ThirdPartyRestException {
		String accessToken = authenticateAsApplication(microsoftUserService);
		
		Response response = this.client.target(url)
			.request(MediaType.APPLICATION_JSON)
			.header("Authorization", "Bearer " + accessToken)
			.get();
	
		if (response.getStatus() >= 400)
		{
			String stringResponse = response.readEntity(String.class);
			String errorMessage = "GET " + url + " HTTP/" + response.getStatus() + " " + stringResponse;
			throw new ThirdPartyRestException(errorMessage, response.getStatus(), stringResponse);
		}
		
		com.ralravia.automate.utils.models.internal.graphapi.ListValueResponse<Team> teams = response.readEntity(new GenericType<com.ralravia.automate.utils.models.internal.graphapi.ListValueResponse<Team>>() {	});
		
		// Stored unified groups of this service, looked up below by the team id.
		Map<String, MicrosoftUnifiedGroup> userServiceUnifiedGroups = schedulerApplication.getUserServiceResource().getUserServiceObjects(UserServiceObjectType.UNIFIED_GROUP, microsoftUserService.getId());

		for(Team team: teams.getValue())
		{
			// Populate the mail field from the corresponding unified group
			MicrosoftUnifiedGroup teamGroup = userServiceUnifiedGroups.get(team.getId());
			if(teamGroup != null) {
				team.setMail(teamGroup.getEmail());
			}
		}
		
		return teams.getValue();	}

	/**
	 * Collects sites in two passes. The first reads the root listing, or getAllSites when
	 * requested. The second reads the direct subsites of every site found in the first pass.
	 * Failures become a localized IOException, and an empty result is also an IOException.
	 */
	public List<MicrosoftSharePointSite> getSharePointSites(MicrosoftUserService microsoftUserService, boolean getAllSites) throws IOException
	{
		LOGGER.info("Getting SharePoint Sites for: " + microsoftUserService.getName());

		List<MicrosoftSharePointSite> sites = new ArrayList<>();
		
		String accessToken = authenticateAsApplication(microsoftUserService);
	
		// Shared paging routine: appends every site on each page to sites and follows nextLink. It
		// reuses the token and progress message of the enclosing call.
		Consumer<String> pagedGetSharePointSites = sitesUrl -> 
		{
			while(sitesUrl != null) {
				
				microsoftUserService.setUpdateMessage(iu.getFormattedString("UserServiceWorker.SyncSites", sites.size()));
	
				Response response = this.client.target(sitesUrl)
					.request(MediaType.APPLICATION_JSON)
					.header("Authorization", "Bearer " + accessToken)
					.get();
				
				ListValueResponse<Map<String, Object>> responseObject = response.readEntity(new GenericType<ListValueResponse<Map<String, Object>>>() {	});
				
				for(Map<String, Object> siteEntry: responseObject.getValue())
				{
					MicrosoftSharePointSite site = new MicrosoftSharePointSite(siteEntry);
					site.setUserServiceId(microsoftUserService.getId());
					sites.add(site);
				}
	
				sitesUrl = responseObject.getNextLink();
			}
		};
		
		try
		{
			String getSitesUrl = microsoftUserService.getGraphUrl() + "/v1.0/sites";
			if(getAllSites) {
				getSitesUrl += "/getAllSites";
			}
			// $top=999 asks for up to 999 sites per page, which cuts the number of round trips.
			getSitesUrl += "?$top=999&$select=" + URLEncoder.encode("id,webUrl", StandardCharsets.UTF_8);
			
			pagedGetSharePointSites.accept(getSitesUrl);
			
			// iterate on subsites of all found sites
			List<MicrosoftSharePointSite> sitesSnapshot = new ArrayList<>(sites);
			for(MicrosoftSharePointSite site : sitesSnapshot) {
				String getSubSitesUrl = microsoftUserService.getGraphUrl() + "/v1.0/sites/" + site.getId() + "/sites";
				pagedGetSharePointSites.accept(getSubSitesUrl);
			}
		}
		catch(Exception e)
		{
			LOGGER.error("Error getting sharePoint sites", e);
			throw new IOException(iu.getString("OidcMicrosoftUtil.CannotReadSites"));
		}
		
		// The emptiness check runs before mock sites are added, so mock data cannot hide an empty
		// result.
		if(sites.isEmpty()) {
			throw new IOException(iu.getString("OidcMicrosoftUtil.EmptyListOfSites"));
		}

		boolean mockOptionsEnabled = schedulerApplication.getConfiguration().getMockOptionsEnabled();
		if(mockOptionsEnabled) {
			sites.addAll(buildMockSharePointSites(microsoftUserService.getId(), schedulerApplication.getConfiguration().getMockOptionsCount()));
		}

		// The progress message is cleared only on the path that reaches here; exceptions leave
		// early.
		microsoftUserService.setUpdateMessage(null);
		return sites;
	}

	/**
	 * Returns the user's profile photo bytes through an app-only token. It returns null when the
	 * service is disabled, when the status is not 200, or when any step throws; those exceptions
	 * are logged only at debug level.
	 */
	public byte[] getMicrosoftUserImage(String username){
		if(getOidcUserService().getEnabled()) {
			try
			{
				String accessToken = authenticateAsApplication(microsoftUserService);

				URL url = new URL(microsoftUserService.getGraphUrl() + "/v1.0/users/"
						+ URLEncoder.encode(username, StandardCharsets.UTF_8) + "/photo/$value");

				HttpURLConnection conn = (HttpURLConnection) (url.openConnection());
				conn.setRequestMethod("GET");
				conn.setRequestProperty("Authorization", "Bearer " + accessToken);

				int httpResponseCode = conn.getResponseCode();
				LOGGER.info("Attempting to get image from URL " + url + ", Response code: " + httpResponseCode);
				if (httpResponseCode != 200) {
					return null;
				}

				return IOUtils.toByteArray(conn.getInputStream());
			} catch (Exception ex) {
				if (LOGGER.isDebugEnabled()) {
					LOGGER.debug("Cannot get user image", ex);
				}
				LOGGER.debug("Cannot get user image, " + ExceptionUtils.getExceptionPrintableMessage(ex, true));
			}
		}

		return null;
	}

	private static class ListValueResponse<T>
	{
		private List<T> value;
		
		@JsonProperty("@odata.nextLink")
		private String nextLink;	

		public List<T> getValue() {
			// An empty list instead of null lets the paging loops iterate a page without a value
			// field without a null check.
			if(value == null) {
				return new ArrayList<>();
			}
			
			return value;
		}

		public void setValue(List<T> value) {
			this.value = value;
		}

		public String getNextLink() {
			return nextLink;
		}
		public void setNextLink(String nextLink) {
			this.nextLink = nextLink;
		}
	}
	
	/**
	 * Reads directory users into UserAccount objects through an app-only token. inactive switches
	 * to the deleted-items listing, and firstPageOnly stops after one request. Any failure becomes
	 * an IOException, as does an empty list of active users; an empty list of deleted users is
	 * returned as is.
	 */
	@Override
	public List<UserAccount> getUserAccounts(UserService userService, boolean firstPageOnly, boolean inactive) throws Exception {
		LOGGER.info("Getting AD users");
		
		List<UserAccount> userAccounts = new ArrayList<>();
		MicrosoftUserService microsoftUserService = (MicrosoftUserService)userService;

		String accessToken = authenticateAsApplication(microsoftUserService);
		
		String listUsersUrl;
		if(inactive) {
			listUsersUrl = microsoftUserService.getGraphUrl() + "/v1.0/directory/deletedItems/microsoft.graph.user?$top=999";
		}
		else {
			listUsersUrl = microsoftUserService.getGraphUrl() + "/v1.0/users?$top=999";
			// do not import AD users without an email address OR guest accounts
			if(microsoftUserService.getIncludeGuestUsers() != Boolean.TRUE) {
				listUsersUrl += "&$filter=" +
					URLEncoder.encode("userType eq 'Member' and mail ge ' '", StandardCharsets.UTF_8);
			}
		}
		// Both URLs already carry $top, so $select is appended with a leading &.
		listUsersUrl += "&$select=" +
				URLEncoder.encode("id,userPrincipalName,mail,displayName,userType", StandardCharsets.UTF_8);
		
		try
		{
			// do-while makes one request even with firstPageOnly; the null check at the top ends
			// the loop once a page has no nextLink.
			do
			{
				if(listUsersUrl == null)
					break;
				
				userService.setUpdateMessage(iu.getFormattedString("UserServiceWorker.SyncUsers", userAccounts.size()));
				
				Response response = this.client.target(listUsersUrl)
					.request(MediaType.APPLICATION_JSON)
					.header("Authorization", "Bearer " + accessToken)
					.get();
			
				ListValueResponse<Map<String, Object>> responseObject = response.readEntity(new GenericType<ListValueResponse<Map<String, Object>>>() {	});
				
				for(Map<String, Object> userEntry: responseObject.getValue())
				{
					UserAccount userAccount = new UserAccount();
					userAccount.setUserServiceId(userService.getId());
					userAccount.setUserAccountState(UserAccountState.ACTIVE);
					userAccount.setPlatform(UserAccountPlatform.AZURE_AD);

					userAccount.setId((String)userEntry.get("id"));
					userAccount.setName((String)userEntry.get("userPrincipalName"));
					
					// Email is set only when mail is present, so the account's existing default is
					// kept otherwise.
					if(userEntry.get("mail") != null)
						userAccount.setEmail((String)userEntry.get("mail"));
					
					Map<String, Object> attributes = new HashMap<>();
					attributes.put("displayName", userEntry.get("displayName"));
					attributes.put("userType", userEntry.get("userType"));
					userAccount.setAttributes(attributes);
					
					if(inactive) {
						// a deleted user's name may start with its id in hex representation,
						// strip that prefix to keep the username without its id
						String flatId = userAccount.getId().replace("-", "");
						
						if(userAccount.getName().startsWith(flatId)) {
							userAccount.setName(userAccount.getName().substring(flatId.length()));
						}
					}
					
					userAccounts.add(userAccount);
				}

				listUsersUrl = responseObject.getNextLink();
			}
			while(!firstPageOnly);
		}
		catch(Exception e)
		{
			LOGGER.error("Error getting azureAD users", e);
			throw new IOException(iu.getString("OidcMicrosoftUtil.CannotReadUsers"));
		}

		userService.setUpdateMessage(null);
		
		// Only the active listing treats an empty result as an error.
		if(!inactive && userAccounts.isEmpty()) {
			throw new IOException(iu.getString("OidcMicrosoftUtil.EmptyListOfUsers"));
		}
		
		boolean mockOptionsEnabled = schedulerApplication.getConfiguration().getMockOptionsEnabled();
		if(mockOptionsEnabled) {
			// Mock accounts are appended after the emptiness check, so they never satisfy it.
			userAccounts.addAll(buildMockUserAccounts(userService.getId(), UserAccountPlatform.AZURE_AD, 
					schedulerApplication.getConfiguration().getMockOptionsCount(),
					schedulerApplication.getConfiguration().getMockOptionsChangingValues()));
		}

		return userAccounts;
	}

	public List<MicrosoftSharePointSite> buildMockSharePointSites(String userServiceId, int count) {
		List<MicrosoftSharePointSite> mockSharePointSites = new ArrayList<>();
		
		for(int i = 0; i < count; i++) {
			MicrosoftSharePointSite sharePointSite = new MicrosoftSharePointSite();
			sharePointSite.setUserServiceId(userServiceId);
			
			String webUrl = "https://mock_site.example.com/sites/" + i + "/";
			if(schedulerApplication.getConfiguration().getMockOptionsChangingValues()) {
				webUrl += random.nextInt(5);
			}
			sharePointSite.setId(UidUtils.fromString(webUrl));
			sharePointSite.setWebUrl(webUrl);
			mockSharePointSites.add(sharePointSite);
		}
		return mockSharePointSites;
	}
	
	private List<MicrosoftUnifiedGroup> buildMockUnifiedGroups(String userServiceId, int count) {

		List<MicrosoftUnifiedGroup> mockUnifiedGroups = new ArrayList<>();
		
		for(int i = 0; i < count; i++) {
			MicrosoftUnifiedGroup unifiedGroup = new MicrosoftUnifiedGroup();
			unifiedGroup.setUserServiceId(userServiceId);
			
			String email = "mock.group." + i + "@example.com";
			if(schedulerApplication.getConfiguration().getMockOptionsChangingValues()) {
				email += random.nextInt(5);
			}
			unifiedGroup.setId(UidUtils.fromString(email));
			unifiedGroup.setEmail(email);

			mockUnifiedGroups.add(unifiedGroup);
		}
		return mockUnifiedGroups;
	}
	
	/**
	 * V2 refresh: sends a refresh_token grant through getTokenResponse, which adds the client
	 * credentials. A disabled service surfaces as an IOException wrapping the JwkException.
	 */
	public Map<String, Object> getRefreshTokenResponse(String refreshToken) throws IOException
	{
		try
		{
			checkEnabled();
		}
		catch (JwkException e)
		{
			throw new IOException(e);
		}
		
		Form form = new Form();
		form.param("refresh_token", refreshToken);
		form.param("grant_type", "refresh_token");
		return getTokenResponse(form);
	}
	
	/**
	 * V2 authorization-code exchange. codeVerifier must be the PKCE verifier whose hash went into
	 * the authorize URL, or the token endpoint rejects the code. Directory.AccessAsUser.All and
	 * offline_access are requested.
	 */
	public Map<String, Object> getAuthCodeTokenResponse(String code, String codeVerifier, String redirectUrl) throws IOException
	{
		try
		{
			checkEnabled();
		}
		catch (JwkException e)
		{
			throw new IOException(e);
		}

		Form form = new Form();
		form.param("redirect_uri", redirectUrl);
		form.param("grant_type", "authorization_code");
		form.param("scope", "Directory.AccessAsUser.All offline_access");
		form.param("code", code);
		form.param("code_verifier", codeVerifier);
		return getTokenResponse(form);
	}

	/**
	 * Posts the form to the token_endpoint from the well-known configuration, adding client id and
	 * secret as form fields. The REST client is obtained from the factory under a name holding the
	 * current time in milliseconds. Non-200 throws IllegalStateException with status and body.
	 * try-with-resources closes the response on every path.
	 */
	private Map<String, Object> getTokenResponse(Form form) throws IOException {
		try
		{
			checkEnabled();
		}
		catch (JwkException e)
		{
			throw new IOException(e);
		}
		
		Client client = DropwizardRestClientFactory.getClient("MicrosoftOidcUtil-" + DateTime.now().getMillis(),
				schedulerApplication,
				schedulerApplication.getConfiguration());
		
		String tokenEndpoint = (String) getWellKnownConfiguration().get("token_endpoint");
		form.param("client_id", microsoftUserService.getClientId());
		form.param("client_secret", microsoftUserService.getClientSecret());

		try(Response response = client.target(tokenEndpoint)
				.request(MediaType.APPLICATION_JSON)
				.post(Entity.form(form)))
		{
			if (response.getStatus() != 200)
			{
				String error = response.readEntity(String.class);
				throw new IllegalStateException(
						"Post Token Endpoint with Code HTTP/" + response.getStatus() + " " + error);
			}

			return response.readEntity(new GenericType<Map<String, Object>>() {	});
		}
	}

	/**
	 * V1 code exchange: client id and secret travel in the Basic Authorization header from
	 * prepareClientRequestV1 instead of the form, and the response body is read as a raw Map.
	 */
	public Map<String, Object> getTokenResponseV1(String redirectUrl, String code) throws IOException {

		MultivaluedMap<String, String> formData = new MultivaluedHashMap<>();
		formData.add("grant_type", "authorization_code");
		formData.add("redirect_uri", redirectUrl);
		formData.add("code", code);

		String tokenEndpoint = (String) getWellKnownConfiguration().get("token_endpoint");

		try(Response response = prepareClientRequestV1(tokenEndpoint).post(Entity.form(formData))) {
			if (response.getStatus() != 200)
			{
				String error = response.readEntity(String.class);
				throw new IllegalStateException(
						"Post Token Endpoint with Code HTTP/" + response.getStatus() + " " + error);
			}
			return response.readEntity(Map.class);
		}
	}

	/**
	 * V1 refresh grant with Basic client authentication. Failures, including a disabled service,
	 * surface as IllegalStateException rather than IOException.
	 */
	public Map<String, Object> getRefreshTokenResponseV1(String refreshToken) {

		MultivaluedMap<String, String> formData = new MultivaluedHashMap<>();
		formData.add("refresh_token", refreshToken);
		formData.add("grant_type", "refresh_token");

		String tokenEndpoint = (String) getWellKnownConfiguration().get("token_endpoint");

		try(Response response = prepareClientRequestV1(tokenEndpoint).post(Entity.form(formData))) {
			if (response.getStatus() != 200)
			{
				String error = response.readEntity(String.class);
				throw new IllegalStateException(
						"Post Refresh Token Endpoint with Code HTTP/" + response.getStatus() + " " + error);
			}
			return response.readEntity(Map.class);
		}
	}

	/**
	 * Targets url with a Basic header made of clientId:clientSecret, UTF-8 encoded and then Base64
	 * encoded. A disabled service throws IllegalStateException here.
	 */
	private Invocation.Builder prepareClientRequestV1(String url){
		try
		{
			checkEnabled();
		}
		catch (JwkException e)
		{
			throw new IllegalStateException(e);
		}

		String auth = microsoftUserService.getClientId() + ":" + microsoftUserService.getClientSecret();

		String basicToken = Base64.getEncoder().encodeToString(auth.getBytes(StandardCharsets.UTF_8));

		return client.target(url)
				.request(MediaType.APPLICATION_JSON)
				.header("Authorization", "Basic " + basicToken);
	}

	@Override
	public void revokeToken(String token)
	{
		// Tokens are not revoked
	}
	
	/**
	 * Validates the V1 id_token. It looks up the signing key by the token's key id, checks the
	 * RS256 signature, and rejects an expired token. The nonce claim must also equal the nonce
	 * stored on the partial user when the authorize URL was built. The decoded token is returned
	 * so callers can read its claims.
	 */
	public DecodedJWT verifyTokenV1(Map<String, Object> jsonResponse, OidcPartialUser partialUser) throws Exception {

		checkEnabled();

		String idToken = (String) jsonResponse.get("id_token");
		DecodedJWT jwt = JWT.decode(idToken);

		Jwk jwk = getJwkProvider().get(jwt.getKeyId());
		Algorithm algorithm = Algorithm.RSA256((RSAPublicKey) jwk.getPublicKey(), null);
		algorithm.verify(jwt);

		if (jwt.getExpiresAt().before(new Date()))
		{
			throw new JwkException("Token expired");
		}

		String tokenNonce = jwt.getClaim("nonce").asString();
		if (!partialUser.getOidcNonce().equals(tokenNonce))
		{
			throw new JwkException("Invalid token nonce " + tokenNonce);
		}
		return jwt;
	}
	
	/**
	 * Turns a bearer access token into an OAuthBearerUser named by the claim held in
	 * oDataUsernameClain.
	 */
	public OAuthBearerUser getUserFromToken(String token) throws JwkException, JWTVerificationException
	{
		checkEnabled();
		
		// Verify the JWT signature, expiry and audience, then read the username claim
		DecodedJWT jwt = JWT.decode(token);

		try
		{
			Jwk jwk = getJwkProvider().get(jwt.getKeyId());
			Algorithm algorithm = Algorithm.RSA256((RSAPublicKey)jwk.getPublicKey(), null);
			algorithm.verify(jwt);
			
			if(jwt.getExpiresAt().before(new Date()))
				throw new JwkException("Token expired");

			List<String> audience = jwt.getAudience();
			String clientId = microsoftUserService.getClientId();
			if(audience == null || !(audience.contains(clientId) || audience.contains("api://" + clientId)))
				throw new JwkException("Invalid token audience");

			String userName = jwt.getClaim(this.oDataUsernameClain).asString();
			
			OAuthBearerUser user = new OAuthBearerUser(userName);
			return user;
		}
		catch(JwkException | JWTVerificationException e)
		{
			throw e;
		}
		catch(Exception e)
		{
			throw new JwkException("Cannot get user from token", e);
		}
	}

	/**
	 * Exchanges the authorization code for tokens and builds the bearer user. The verifier for the
	 * state is removed first on both versions, so none outlives its callback. V1 verifies the
	 * id_token, and in eDiscovery downloader mode returns a bearer user built only from its
	 * claims, without Graph lookups. Otherwise the access token loads the Graph user and groups.
	 */
	@Override
	public BearerUser trackAuthenticationCode(String redirectUrl, String code, OidcPartialUser oidcPartialUser) throws Exception {

		checkEnabled();

		final String codeVerifier = stateToCodeVerifier.remove(oidcPartialUser.getOidcState());
		//use v1 or v2 API to get bearer token
		Map<String, Object> tokenResponse;
		if(microsoftUserService.getoAuthVersion() == MicrosoftOAuthVersion.V1) {
			tokenResponse = getTokenResponseV1(redirectUrl, code);
			DecodedJWT jwt = verifyTokenV1(tokenResponse, oidcPartialUser);
			if(oidcPartialUser.getLoginMode() == OidcLoginMode.E_DISCOVERY_DOWNLOADER) {
				Map<String, String> userInfo = new HashMap<>();
				// These id_token claims are copied as strings into the user info map for the
				// downloader bearer user.
				for (String claim : new String[]{"upn", "name", "unique_name", "oid", "tid", "nonce", "sub"}) {
					userInfo.put(claim, jwt.getClaim(claim).asString());
				}

				OidcMicrosoftBearerUser bearerUser = new OidcMicrosoftBearerUser(userInfo, this, tokenResponse);
				bearerUser.setSessionId(oidcPartialUser.getSessionId());
				return bearerUser;
			}
		} else {
			tokenResponse = getAuthCodeTokenResponse(code, codeVerifier, redirectUrl);
		}

		String accessToken = (String)tokenResponse.get("access_token");
		
		User user = getMicrosoftUser(accessToken);	
		// Errors from loading the user propagate unchanged; failures reading groups become a
		// localized IOException.
		try
		{
			Set<Group> groups = getUserGroups(accessToken);
			OidcMicrosoftBearerUser bearerUser = new OidcMicrosoftBearerUser(user, groups, this, tokenResponse);
			bearerUser.setSessionId(oidcPartialUser.getSessionId());
			return bearerUser;
		}
		catch (Exception e)
		{
			LOGGER.error("Cannot get user groups", e);
			throw new IOException(iu.getString("OidcMicrosoftUtil.CannotReadGroups"));
		}
	}
	
	/**
	 * Handles the authorization response. It finds the partial user by state and then either
	 * attaches a bearer user to it or stores an exception under the same state in stateToError. A
	 * success writes a login audit event and fires a webhook. A failure writes a failed-login
	 * audit event and webhook with N/A as the user.
	 */
	@Override
	public void processOidcOAuthResponse(HttpServletRequest request, UriInfo uriInfo,
			String access_token, String state, String code, String session_state, String error,
			String error_description)
	{
		try
		{
			checkEnabled();
		}
		catch (JwkException e)
		{
			// A disabled service is stored as the state's error without touching the partial user.
			final Exception ex = new AuthenticationException(e);
			stateToError.put(state, ex);
			return;
		}
		
		final OidcPartialUser partialUser = stateToPartialUser.get(state);
		if (error == null)
		{
			try
			{
				final BearerUser bearerUser = trackAuthenticationCode(
						ResourceUtils.getBaseUri(request, uriInfo) + "v1/users/oidcResponse", code, partialUser);
				if (bearerUser != null)
				{
					partialUser.setBearerUser(bearerUser);
					// Clearing state and nonce marks the partial user as finished, and removing
					// the stored error drops any earlier failure for this state.
					partialUser.setOidcState(null);
					partialUser.setOidcNonce(null);
					stateToError.remove(state);
					schedulerApplication.getAuditLogDao()
							.addAuditEvent(
									new AuditEvent(UidUtils.getRandom(), bearerUser.getSessionId(),
											DateTime.now(DateTimeZone.UTC).getMillis(), bearerUser.getName(),
											EventType.Type.AUTH_LOGIN_SUCCESSFUL, "",
											ResourceUtils.getRemoteIpAddresses(request)));
					LOGGER.info("User " + bearerUser.getName() + ", session " + bearerUser.getSessionId() + ", logged in");

					schedulerApplication.getWebhookWorker().triggerEvent(EventType.Type.AUTH_LOGIN_SUCCESSFUL,
							new LoginAttempt("OIDC", "Microsoft365", bearerUser.getName(), bearerUser.getSessionId()), bearerUser.getName());
				}
			}
			catch (Exception e)
			{
				LOGGER.error("Cannot authenticate user against Azure AD", e);
				stateToError.put(state, e);

				final String affectedId = partialUser.getSessionId();
				schedulerApplication.getAuditLogDao()
						.addAuditEvent(new AuditEvent(UidUtils.getRandom(), affectedId,
								DateTime.now(DateTimeZone.UTC).getMillis(),
								"N/A", EventType.Type.AUTH_LOGIN_FAILED,
								e.getLocalizedMessage(), ResourceUtils.getRemoteIpAddresses(request)));

				schedulerApplication.getWebhookWorker().triggerEvent(EventType.Type.AUTH_LOGIN_FAILED, new LoginFailure("OIDC", "Microsoft365", "N/A", affectedId, e.getLocalizedMessage()), "N/A");
			}
		}
		else
		{
			// Errors reported by the identity provider are stored with their description, and no
			// audit event or webhook is produced for them.
			Exception e = new AuthenticationException(error + "\n" + error_description);
			stateToError.put(state, e);
		}
	}
	
	/**
	 * Registers a partial user under state, then builds the authorize URL for the configured OAuth
	 * version with form_post response mode. Manager mode adds one extra scope; downloader mode
	 * replaces the scope, and in V1 the resource, with fixed values. Any other version throws
	 * IllegalArgumentException after the partial user is already registered.
	 */
	@Override
	public String getOAuthAuthorizeUrl(String redirectUrl, String state, String sessionId, OidcLoginMode loginMode) throws NoSuchAlgorithmException
	{
		//check if we want to request a scope on top of the default scope access
		String extraScope = null;
		if (loginMode == OidcLoginMode.E_DISCOVERY_MANAGER)
		{
			extraScope = "eDiscovery.ReadWrite.All";
		}

		OidcPartialUser oidcPartialUser = new OidcPartialUser(sessionId, loginMode);
		oidcPartialUser.setOidcState(state);
		stateToPartialUser.put(state, oidcPartialUser);

		//use v1 or v2 API
		if(microsoftUserService.getoAuthVersion() == MicrosoftOAuthVersion.V1) {
			// V1 uses a random nonce, stored on the partial user and later compared in
			// verifyTokenV1.
			String nonce = SecurityUtils.getSecureRandomSecret();
			oidcPartialUser.setOidcNonce(nonce);
			String graphUrl = microsoftUserService.getGraphUrl();
			//default scope for graph API access
			String resource = graphUrl;
			// Example: with graph URL G the scope is openid G/user.read offline_access, with
			// eDiscovery.ReadWrite.All appended in manager mode.
			String scope = "openid " + graphUrl + "/user.read offline_access";
			if (extraScope != null)
			{
				scope += " " + extraScope;
			}
			if (loginMode == OidcLoginMode.E_DISCOVERY_DOWNLOADER)
			{
				resource = "b26e684c-5068-4120-a679-64a5d2c909d9";
				scope = "openid eDiscovery.Download.Read offline_access";
			}
			return getWellKnownConfiguration().get("authorization_endpoint")
					+ "?client_id=" + URLEncoder.encode(microsoftUserService.getClientId(), StandardCharsets.UTF_8)
					+ "&response_type=code&response_mode=form_post&redirect_uri=" + URLEncoder.encode(redirectUrl, StandardCharsets.UTF_8)
					+ "&scope=" + URLEncoder.encode(scope, StandardCharsets.UTF_8)
					+ "&state=" +URLEncoder.encode(state, StandardCharsets.UTF_8)
					+ "&nonce=" + URLEncoder.encode(nonce, StandardCharsets.UTF_8)
					+ "&resource=" + URLEncoder.encode(resource, StandardCharsets.UTF_8);
		}
		else if(microsoftUserService.getoAuthVersion() == MicrosoftOAuthVersion.V2) {
			// PKCE S256: a 43-character verifier is kept by state, and the URL carries its SHA-256
			// digest in unpadded base64url. A 32-byte digest encodes to 43 characters.
			String codeVerifier = SecurityUtils.getRandomAlphaNumericString(43);
			String codeChallenge = Base64.getUrlEncoder().withoutPadding().encodeToString(SecurityUtils.computeSha256(codeVerifier));
			stateToCodeVerifier.put(state, codeVerifier);

			//default scope for graph API access
			String graphUrl = microsoftUserService.getGraphUrl();
			String scope = "openid " + graphUrl + "/user.read offline_access";
			if (extraScope != null)
			{
				scope += " " + extraScope;
			}
			if (loginMode == OidcLoginMode.E_DISCOVERY_DOWNLOADER)
			{
				// Downloader mode replaces the whole scope, dropping any extra scope set above.
				scope = "openid b26e684c-5068-4120-a679-64a5d2c909d9/.default offline_access";
			}
			return getWellKnownConfiguration().get("authorization_endpoint")
					+ "?client_id=" + URLEncoder.encode(microsoftUserService.getClientId(), StandardCharsets.UTF_8)
					+ "&response_type=code&response_mode=form_post&redirect_uri=" + URLEncoder.encode(redirectUrl, StandardCharsets.UTF_8)
					+ "&scope=" + URLEncoder.encode(scope, StandardCharsets.UTF_8)
					+ "&state=" +URLEncoder.encode(state, StandardCharsets.UTF_8)
					+ "&code_challenge=" + codeChallenge
					+ "&code_challenge_method=S256";
		}

		throw new IllegalArgumentException("Microsoft OAuth version "+microsoftUserService.getoAuthVersion()+" not supported");
	}

	@Override
	public boolean valid() {
		return true;
	}
	
	/**
	 * Calls the superclass first, then refreshes the typed reference so later calls use the new
	 * service's URLs, version and credentials. The cast fails for a service that is not a
	 * MicrosoftUserService.
	 */
	@Override
	public void update(UserService userService)
	{
		super.update(userService);
		this.microsoftUserService = (MicrosoftUserService) userService;
	}

}
