package com.ralravia.automate.scheduler.security.thirdparty;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.ralravia.automate.scheduler.SchedulerApplication;
import com.ralravia.automate.scheduler.security.oidc.microsoft.MicrosoftOidcUserServiceClient;
import com.ralravia.automate.scheduler.security.oidc.microsoft.MicrosoftUserService;
import com.ralravia.automate.utils.general.DropwizardRestClientFactory;
import com.ralravia.automate.utils.licence.LicenceUtils;
import com.ralravia.automate.utils.licence.ModuleType;
import com.ralravia.automate.utils.licence.exceptions.LicenseException;
import com.ralravia.automate.utils.licence.services.LicenceInfo;
import com.ralravia.automate.utils.logging.LogChannel;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.models.api.thirdparty.ApiProxyRequest;
import com.ralravia.automate.utils.models.api.thirdparty.ImportedObjectsParseResult;
import com.ralravia.automate.utils.models.api.thirdparty.PurviewDownloadUserCredential;
import com.ralravia.automate.utils.models.api.thirdparty.PurviewService;
import com.ralravia.automate.utils.models.api.thirdparty.PurviewUserCredential;
import com.ralravia.automate.utils.models.api.thirdparty.ThirdPartyRestException;
import com.ralravia.automate.utils.models.api.user.UserAccount;
import com.ralravia.automate.utils.models.api.userservice.MicrosoftSharePointSite;
import com.ralravia.automate.utils.models.api.userservice.MicrosoftUnifiedGroup;
import com.ralravia.automate.utils.models.api.userservice.UserServiceObjectType;
import com.ralravia.automate.utils.models.internal.graphapi.Group;
import com.ralravia.automate.utils.models.internal.graphapi.ListValueResponse;
import com.ralravia.automate.utils.models.internal.graphapi.MicrosoftGraphObject;
import com.ralravia.automate.utils.models.internal.graphapi.Site;
import com.ralravia.automate.utils.models.internal.graphapi.Team;
import com.ralravia.automate.utils.models.internal.graphapi.User;
import com.ralravia.automate.utils.models.internal.purview.Custodian;
import com.ralravia.automate.utils.models.internal.purview.DataSource;
import com.ralravia.automate.utils.models.internal.purview.DataSourceType;
import com.ralravia.automate.utils.models.internal.purview.EDiscoveryApiRequest;
import com.ralravia.automate.utils.models.internal.purview.EDiscoveryCase;
import com.ralravia.automate.utils.models.internal.purview.EDiscoveryListValueResponse;
import com.ralravia.automate.utils.models.internal.purview.EDiscoveryReviewSet;
import com.ralravia.automate.utils.models.internal.purview.EDiscoveryReviewSetQuery;
import com.ralravia.automate.utils.models.internal.purview.EDiscoverySearch;
import com.ralravia.automate.utils.models.internal.purview.NonCustodialDataSource;
import com.ralravia.automate.utils.models.internal.purview.PurviewServiceObjectType;
import com.ralravia.automate.utils.models.internal.purview.operations.CaseOperation;
import com.ralravia.automate.utils.models.internal.purview.operations.ExportOperation;
import com.ralravia.automate.utils.models.internal.purview.operations.ReviewSetExportOperation;
import com.ralravia.automate.utils.models.internal.purview.operations.SearchExportOperation;
import com.ralravia.automate.utils.models.internal.user.UserService;
import com.ralravia.automate.utils.purview.PurviewUtils;
import com.ralravia.automate.workflow.core.execution.options.purview.CustodialDataSourceSubmission;
import com.ralravia.automate.workflow.core.execution.options.purview.DataLocationType;
import com.ralravia.automate.workflow.core.execution.options.purview.NonCustodialDataSourceSubmission;
import com.ralravia.automate.workflow.core.utils.general.ObjectMapperProvider;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.ws.rs.client.Entity;
import javax.ws.rs.core.GenericType;
import javax.ws.rs.core.Response;

/**
 * Service session for the Purview eDiscovery API, used for Purview collections
 */
public class PurviewServiceSession extends OidcThirdPartyServiceSession<PurviewService, PurviewUserCredential>
{
	private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(PurviewServiceSession.class);

	private final MicrosoftUserService userService;
	private final ObjectMapper objectMapper;

	/**
	 * @param userId The user ID for the current session
	 * @param purviewService The purview service configuration
	 * @param userCredential The user credential used for the session
	 * @param schedulerApplication The scheduler application instance
	 */
	public PurviewServiceSession(String userId, PurviewService purviewService, PurviewUserCredential userCredential, SchedulerApplication schedulerApplication)
	{
		super(userId, purviewService, userCredential, schedulerApplication);
		// Requests use the configured Purview Graph version unless a call names its own.
		this.version = schedulerApplication.getConfiguration().getPurviewGraphApiVersion();
		this.reattemptEnabled = true;
		objectMapper = new ObjectMapperProvider().getContext(null);

		// Get the user service from the service object instance
		UserService userService = schedulerApplication.getUserServiceResource().getUserService(purviewService.getAuthenticationServiceId());
		// Only a Microsoft user service is supported. Any other type leaves userService null, so
		// later lookups through it will throw.
		if (userService instanceof MicrosoftUserService)
		{
			this.userService = (MicrosoftUserService)userService;
		}
		else
		{
			this.userService = null;
			logger.addError(iu.getString("ThirdPartySession.Error.InvalidConfiguration"));
		}
	}

	/**
	 * Generates an object from the provided service object
	 * @param session The object to copy into this instance
	 */
	public PurviewServiceSession(PurviewServiceSession session)
	{
		super(session);
		this.userService = session.userService;
		this.version = session.version;
		this.reattemptEnabled = session.reattemptEnabled;
		this.objectMapper = session.objectMapper;
	}

	// region Proxy and Custom API
	@Override
	public Object proxy(ApiProxyRequest apiProxyRequest) throws IOException
	{
		// Check for non-static proxy endpoints and process or branch
		if (apiProxyRequest.getEndpoint().equals("/tenant"))
		{
			return userService.getTenant();
		}
		else if(apiProxyRequest.getEndpoint().equals("/purviewDownloadToken"))
		{
			return getPurviewDownloadToken();
		}
		else if (apiProxyRequest.getEndpoint().contains("?email="))
		{
			String[] pathSplit = apiProxyRequest.getEndpoint().split("\\?email=");
			String email = URLDecoder.decode(pathSplit[1], StandardCharsets.UTF_8);

			switch (pathSplit[0])
			{
				case "/upn":
					return getUserUpnFromEmail(email);
				case "/userSharePoint":
					return getUserPersonalSharePointSite(email);
				case "/groupSharePoint":
					return getGroupSharePointSite(email);
				case "/userAssociatedTeams":
					return getUserAssociatedTeams(email);
				case "/userJoinedTeams":
					return getUserJoinedTeams(email);
			}
		}
		else if(apiProxyRequest.getEndpoint().startsWith("email?upn="))
		{
			String[] pathSplit = apiProxyRequest.getEndpoint().split("\\?upn=");
			String upn = URLDecoder.decode(pathSplit[1], StandardCharsets.UTF_8);
			return getUserEmailFromUpn(upn);
		}
		else if(apiProxyRequest.getEndpoint().equals("/normalizeUserEmails"))
		{
			return normalizeUserEmails((Collection<String>)apiProxyRequest.getBody());
		}

		// No internal tooling found so run the proxy request
		Entity<Object> requestBody;
		if (apiProxyRequest.getBody() != null)
		{
			requestBody = Entity.json(apiProxyRequest.getBody());
		}
		else
		{
			// A null body is sent as an empty JSON object, so the request always has an entity.
			requestBody = Entity.json(new HashMap<>());
		}

		Object result;
		// When proxyResponse is set, the raw Response is returned unread and the caller must close
		// it. The email patching below is skipped in that case.
		if(apiProxyRequest.getProxyResponse())
		{
			return callApiResponse(apiProxyRequest.getEndpoint(),
				apiProxyRequest.getMethod(),
				apiProxyRequest.getExpectedStatus(),
				requestBody,
				apiProxyRequest.getApiVersion(),
				true);
		}
		else if(apiProxyRequest.getPageRequests())
		{
			result = callGenericPagedGetApi(apiProxyRequest.getEndpoint(), apiProxyRequest.getApiVersion(), true);
		}
		else
		{
			result = callApi(apiProxyRequest.getEndpoint(),
				apiProxyRequest.getMethod(),
				apiProxyRequest.getExpectedStatus(),
				requestBody,
				new GenericType<Object>()
				{},
				apiProxyRequest.getApiVersion());
		}

		// Alter user search result information to provide user emails
		if (apiProxyRequest.getEndpoint().endsWith("/custodians") || apiProxyRequest.getEndpoint().endsWith("/userSources"))
		{
			if (result instanceof Map)
			{
				Map<String, Object> resultMap = (Map)result;
				if (resultMap.containsKey("value"))
				{
					patchPurviewUserEmail((List<Map<String, Object>>)resultMap.get("value"));
				}
				else if (resultMap.containsKey("email"))
				{
					patchPurviewUserEmail(Collections.singletonList(resultMap));
				}
			}
			else if (result instanceof List)
			{
				patchPurviewUserEmail((List<Map<String, Object>>)result);
			}
		}

		return result;
	}
	// endregion

	// region Test Service API
	/**
	 * Gets the test service test case
	 * @return The test service test case
	 * @throws Exception An exception thrown when testing the service
	 */
	@Override
	protected String testService(Map<String, Object> values) throws Exception
	{
		return "Cases: " + getCases(true).size();
	}
	// endregion

	// region Get Objects API
	/**
	 * Gets objects which can be used by an automate instance
	 * @param serviceObjectType The type of object that is being fetched
	 * @param parameters Parameters that are required to fetch the object information
	 * @return A list of objects for the relevant service
	 * @throws IOException An IO Exception if the endpoint fails
	 */
	@Override
	public Object getObjects(String serviceObjectType, Map<String, Object> parameters) throws IOException
	{
		PurviewServiceObjectType objectType = PurviewServiceObjectType.valueOf(serviceObjectType);
		EDiscoveryApiRequest apiRequest = objectMapper.convertValue(parameters, EDiscoveryApiRequest.class);

		switch (objectType)
		{
			case CASES:
				return getCases(false);
			case SEARCHES:
				return getSearches(apiRequest.getCaseId(), false);
			case REVIEW_SETS:
				return getCaseReviewSets(apiRequest.getCaseId(), false);
			case REVIEW_SET_QUERIES:
				return getReviewSetQueries(apiRequest.getCaseId(), apiRequest.getReviewSetId(), false);
			case EXPORT_JOBS:
				return getExportOperations(apiRequest.getCaseId());
			case CUSTODIANS:
				return getCaseCustodians(apiRequest.getCaseId(), false);
			case CUSTODIAN_DATA_SOURCES:
				return getCaseCustodianDataSources(apiRequest.getCaseId(), apiRequest.getCustodianId(), false);
			case NON_CUSTODIAL_DATA_SOURCES:
				return getCaseNonCustodialDataSources(apiRequest.getCaseId(), false);
			case ALL_CUSTODIAL_DATA_SOURCES:
				Map<String, List<DataSource>> custodianDataSources = new HashMap<>();
				for (Custodian custodian: getCaseCustodians(apiRequest.getCaseId(), false))
				{
					List<DataSource> dataSources = getCaseCustodianDataSources(apiRequest.getCaseId(), custodian.getId(), false);
					custodianDataSources.put(custodian.getId(), dataSources);
				}
				return custodianDataSources;
			default:
				throw new IllegalArgumentException("Invalid object type: " + objectType);
		}
	}
	// endregion

	// region Parse Imported Objects API
	/**
	 * Parses objects from an imported CSV file
	 * @param serviceObjectType The type of service object that is being imported
	 * @param objectRows The CSV rows which have been used for the object
	 * @return A generic object representing the object from the provided rows
	 */
	@Override
	public ImportedObjectsParseResult<?> parseImportedObjects(String serviceObjectType, List<String[]> objectRows)
	{
		PurviewServiceObjectType objectType = PurviewServiceObjectType.valueOf(serviceObjectType);
		Set<String> userEmails = schedulerApplication.getUserServiceResource()
			.getUsers(userService.getId())
			.stream().map(UserAccount::getEmail)
			.collect(Collectors.toSet());
		Set<String> sharePointUrls = schedulerApplication.getUserServiceResource()
			.getUserServiceObjects(UserServiceObjectType.SHARE_POINT_SITE, userService.getId())
			.values().stream().map(obj -> ((MicrosoftSharePointSite)obj).getWebUrl())
			.collect(Collectors.toSet());
		Set<String> unifiedGroupEmails = schedulerApplication.getUserServiceResource()
			.getUserServiceObjects(UserServiceObjectType.UNIFIED_GROUP, userService.getId())
			.values().stream().map(obj -> ((MicrosoftUnifiedGroup)obj).getEmail())
			.collect(Collectors.toSet());

		switch (objectType)
		{
			case CUSTODIAN_DATA_SOURCES:
				ImportedObjectsParseResult<CustodialDataSourceSubmission> custodialDataSourcesParseResult = new ImportedObjectsParseResult<>();
				// Row 0 is taken as the CSV header and skipped. A row that fails to parse or check
				// is counted as invalid instead of stopping the import.
				for (int i = 1; i < objectRows.size(); i++)
				{
					try
					{
						Object[] row = objectRows.get(i);
						CustodialDataSourceSubmission dataSourceSubmission = CustodialDataSourceSubmission.build(row);

						// Do some simple validation for supported types against the local caches
						boolean invalid = !userEmails.contains(dataSourceSubmission.getCustodianEmail());
						if (!invalid && dataSourceSubmission.getType() != null)
						{
							switch (dataSourceSubmission.getType())
							{
								case USER:
									invalid = !userEmails.contains(dataSourceSubmission.getValue());
									break;
								case UNIFIED_GROUP:
									invalid = !unifiedGroupEmails.contains(dataSourceSubmission.getValue());
									break;
								case SITE:
									invalid = !sharePointUrls.contains(dataSourceSubmission.getValue());
									break;
							}
						}

						if (!invalid)
						{
							custodialDataSourcesParseResult.add(dataSourceSubmission);
						}
						else
						{
							custodialDataSourcesParseResult.incrementInvalidCount();
						}
					}
					catch (Exception e)
					{
						LOGGER.error("Error parsing custodial data source row " + i, e);
						custodialDataSourcesParseResult.incrementInvalidCount();
					}
				}
				return custodialDataSourcesParseResult;
			case NON_CUSTODIAL_DATA_SOURCES:
				ImportedObjectsParseResult<NonCustodialDataSourceSubmission> nonCustodialDataSourcesParseResult = new ImportedObjectsParseResult<>();
				for (int i = 1; i < objectRows.size(); i++)
				{
					try
					{
						Object[] row = objectRows.get(i);
						// Column 0 holds the location type and column 1 holds the value. A short
						// row throws and is counted as invalid.
						String value = (String)row[1];
						DataLocationType type = NonCustodialDataSourceSubmission.normalizeType((String)row[0]);

						NonCustodialDataSourceSubmission dataSourceSubmission = new NonCustodialDataSourceSubmission(type, value);

						// Do some simple validation for supported types against the local caches
						boolean invalid = true;
						if (dataSourceSubmission.getType() != null)
						{
							switch (dataSourceSubmission.getType())
							{
								case EXCHANGE_LOCATION:
									invalid = !userEmails.contains(dataSourceSubmission.getValue())
										&& !unifiedGroupEmails.contains(dataSourceSubmission.getValue());
									break;
								case SHAREPOINT_SITE:
									invalid = !sharePointUrls.contains(dataSourceSubmission.getValue());
									break;
							}
						}

						if (!invalid)
						{
							nonCustodialDataSourcesParseResult.add(dataSourceSubmission);
						}
						else
						{
							nonCustodialDataSourcesParseResult.incrementInvalidCount();
						}
					}
					catch (Exception e)
					{
						LOGGER.error("Error parsing non-custodial data source row " + i, e);
						nonCustodialDataSourcesParseResult.incrementInvalidCount();
					}
				}
				return nonCustodialDataSourcesParseResult;
			default:
				throw new IllegalArgumentException("Invalid object type: " + objectType);
		}
	}
	// endregion

	private String getPurviewDownloadToken() throws IOException
	{
		// Ensure the current user token is refreshed before attempting to request the purview one
		validateRequest();

		if (!getUsePurviewDownload())
		{
			throw new IllegalStateException(iu.getFormattedString("PurviewServiceSession.Error.PurviewDownloadDisabled"));
		}

		// Validate that the download user credential is setup
		PurviewDownloadUserCredential downloadUserCredential = userCredential.getDownloadUserCredential();
		if (downloadUserCredential == null || !downloadUserCredential.getSignedIn())
		{
			throw new IllegalStateException(iu.getFormattedString("PurviewServiceSession.Error.DownloadUserNotSignedIn"));
		}
		else
		{
			// Verify that the token is still valid
			if (downloadUserCredential.getToken() == null || downloadUserCredential.getExpired())
			{
				// Refresh the token
				refreshDownloadUserToken();
			}

			return downloadUserCredential.getToken();
		}
	}

	private String getUserPersonalSharePointSite(String email) throws IOException
	{
		String upn = getUserUpnFromEmail(email);
		if(upn != null)
		{
			String getUserUrl = "/users/" + upn + "?$select=" + URLEncoder.encode("id,mySite", StandardCharsets.UTF_8);
			Map<String, Object> userEntry = callGetApi(getUserUrl, new GenericType<Map<String, Object>>(){});
			return (String)userEntry.get("mySite");
		}
		return null;
	}

	private String getGroupSharePointSite(String email) throws IOException
	{
		String groupId = getGroupIdFromEmail(email);
		if (groupId != null)
		{
			return getGroupSharePointSiteFromId(groupId).getWebUrl();
		}
		return null;
	}

	private MicrosoftSharePointSite getGroupSharePointSiteFromId(String id) throws IOException
	{
		String getGroupSiteUrl = "/groups/" + id + "/sites/root?&$select=" + URLEncoder.encode("id,webUrl", StandardCharsets.UTF_8);
		return callGetApi(getGroupSiteUrl, new GenericType<MicrosoftSharePointSite>() {});
	}

	private List<Team> getUserAssociatedTeams(String email) throws ThirdPartyRestException
	{
		String upn = getUserUpnFromEmail(email);
		if(upn != null)
		{
			MicrosoftOidcUserServiceClient microsoftUserServiceClient = (MicrosoftOidcUserServiceClient) schedulerApplication
				.getUserServiceResource()
				.getUserServiceClient(userService.getId());

			return microsoftUserServiceClient.getUserAssociatedTeams(upn);
		}
		return null;
	}

	private List<Team> getUserJoinedTeams(String email) throws ThirdPartyRestException
	{
		String upn = getUserUpnFromEmail(email);
		if(upn != null)
		{
			MicrosoftOidcUserServiceClient microsoftUserServiceClient = (MicrosoftOidcUserServiceClient) schedulerApplication
				.getUserServiceResource()
				.getUserServiceClient(userService.getId());

			return microsoftUserServiceClient.getUserJoinedTeams(upn);
		}
		return null;
	}

	private void patchPurviewUserEmail(List<Map<String, Object>> purviewUsers)
	{
		// Replace the custodian properties with lookups from the user service
		for (Map<String, Object> user: purviewUsers)
		{
			// The UPN lookup runs first because Purview returns the UPN in the "email" field. The
			// UPN lookup then uses the email just restored. When either lookup misses, the field
			// keeps its earlier value.
			String email = getUserEmailFromUpn((String)user.get("email"));
			if (email != null)
			{
				user.put("email", email);
			}

			String upn = getUserUpnFromEmail((String)user.get("email"));
			if (upn != null)
			{
				user.put("upn", upn);
			}
		}
	}

	// region Cached Objects
	// region Cached UPNs
	private final Map<String, String> userEmailToUpnCache = new ConcurrentHashMap<>();
	private final Map<String, String> userUpnToEmailCache = new ConcurrentHashMap<>();
	private final Map<String, String> groupEmailToIdCache = new ConcurrentHashMap<>();
	private final Map<String, String> caseInsensitiveUserEmail = new ConcurrentHashMap<>();
	private String getUserUpnFromEmail(String email)
	{
		// The caches start empty and fill lazily from the user service's users on first use. Each
		// fill schedules a clear after 60 seconds, so later changes to users show up within about
		// a minute. A lookup also returns null when no user has a non-null value for both fields.
		if (userEmailToUpnCache.isEmpty())
		{
			populateCachedUserMap(userEmailToUpnCache, UserAccount::getEmail, UserAccount::getName);
		}

		return userEmailToUpnCache.get(email);
	}

	private String getUserEmailFromUpn(String upn)
	{
		if (userUpnToEmailCache.isEmpty())
		{
			populateCachedUserMap(userUpnToEmailCache, UserAccount::getName, UserAccount::getEmail);
		}

		return userUpnToEmailCache.get(upn);
	}

	private String getGroupIdFromEmail(String email)
	{
		if (groupEmailToIdCache.isEmpty())
		{
			// The empty check sits outside the lock. Two threads that both see an empty map can
			// each fill it and each schedule a clear. Only group entries with both an email and an
			// id are stored.
			synchronized (groupEmailToIdCache)
			{
				Map<String, MicrosoftUnifiedGroup> unifiedGroups = schedulerApplication
					.getUserServiceResource()
					.getUserServiceObjects(UserServiceObjectType.UNIFIED_GROUP, userService.getId());

				for (MicrosoftUnifiedGroup unifiedGroup: unifiedGroups.values())
				{
					if (unifiedGroup.getEmail() != null && unifiedGroup.getId() != null)
					{
						groupEmailToIdCache.put(unifiedGroup.getEmail(), unifiedGroup.getId());
					}
				}

				schedulerApplication.getScheduledExecutorService().schedule(groupEmailToIdCache::clear, 60, TimeUnit.SECONDS);
			}
		}

		return groupEmailToIdCache.get(email);
	}

	private Map<String, String> normalizeUserEmails(Collection<String> userEmails)
	{
		Map<String, String> normalizedUserEmails = new HashMap<>();

		// Altering casing will prevent us from using the cache usage
		if (caseInsensitiveUserEmail.isEmpty())
		{
			// Keys are lower-cased and trimmed, so lookups can match without regard to case. The
			// value keeps the email exactly as stored by the user service.
			populateCachedUserMap(caseInsensitiveUserEmail, u -> u.getEmail() != null ? u.getEmail().toLowerCase().trim() : null, UserAccount::getEmail);
		}

		for (String userEmail: userEmails)
		{
			String email = userEmail;
			if (userEmail.startsWith("."))
			{
				email = userEmail.substring(1);
			}

			email = email.toLowerCase().trim();
			if (caseInsensitiveUserEmail.containsKey(email))
			{
				String normalizedUserEmail = caseInsensitiveUserEmail.get(email);
				if (userEmail.startsWith("."))
				{
					normalizedUserEmail = "." + normalizedUserEmail;
				}

				normalizedUserEmails.put(userEmail, normalizedUserEmail);
			}
		}

		return normalizedUserEmails;
	}

	/**
	 * This method is synchronized on the session, so one fill runs at a time. Keys and values that
	 * are null are skipped, because ConcurrentHashMap rejects nulls. When two users share a key,
	 * the last one read wins.
	 */
	private synchronized void populateCachedUserMap(Map<String, String> cachedMap, Function<UserAccount, String> keyGetter, Function<UserAccount, String> valueGetter)
	{
		// Populate the user cache if the entry is not found
		for (UserAccount userAccount: schedulerApplication.getUserServiceResource().getUsers().values())
		{
			if (userService.getId().equals(userAccount.getUserServiceId()))
			{
				String key = keyGetter.apply(userAccount);
				String value = valueGetter.apply(userAccount);
				if (key != null && value != null)
				{
					cachedMap.put(key, value);
				}
			}
		}

		// Schedule cleanup of the cached entries
		schedulerApplication.getScheduledExecutorService().schedule(cachedMap::clear, 60, TimeUnit.SECONDS);
	}
	// endregion
	// endregion

	// region OAuth Session Overrides
	@Override
	public boolean refreshToken() throws IOException
	{
		// Refresh the main user token
		refreshToken(userCredential);
		// The refreshed credential is saved straight away so the new tokens outlive a restart. The
		// download token refresh after it saves again.
		schedulerApplication.getSchedulerConfigurationDao().updateThirdPartyUserCredential(userCredential);
		logger.addLog(iu.getFormattedString(getTranslationKey("Log.RefreshedAccessToken")));

		// Get the new token for downloads
		refreshDownloadUserToken();

		return true;
	}

	/**
	 * Only refreshes the download user credential
	 * @throws IOException An IO Exception when attempting to refresh the download user credential
	 */
	public void refreshDownloadUserToken() throws IOException
	{
		PurviewDownloadUserCredential downloadUserCredential = userCredential.getDownloadUserCredential();
		// Nothing is done when no download credential is set up or when Purview download is turned
		// off. Only a TRUE flag counts as enabled; null counts as off.
		if (downloadUserCredential != null && getUsePurviewDownload())
		{
			refreshToken(downloadUserCredential);
			schedulerApplication.getSchedulerConfigurationDao().updateThirdPartyUserCredential(userCredential);
			logger.addLog(iu.getFormattedString(getTranslationKey("Log.RefreshedDownloadAccessToken")));
		}
	}

	/**
	 * Whether purview download is enabled
	 * @return True if enabled
	 */
	public boolean getUsePurviewDownload() {
		return Boolean.TRUE.equals(service.getUsePurviewDownload());
	}

	@Override
	public void calculateStatus(boolean reset)
	{
		super.calculateStatus(reset);

		// Log a message if the download user is not signed in
		if (getUsePurviewDownload() && (userCredential.getDownloadUserCredential() == null || !userCredential.getDownloadUserCredential().getSignedIn()))
		{
			logger.addInfo(iu.getString("PurviewServiceSession.Error.DownloadUserNotSignedIn"));
		}
	}
	// endregion

	// region Basic Service Actions
	/**
	 * Starts a Purview session
	 * @param logChannel The log channel that is linked to this service
	 * @param whitelistedCertFingerprints A set of the currently whitelisted certificate fingerprints
	 * @throws GeneralSecurityException A general security exception when configuring the rest client
	 */
	@Override
	protected void startSession(LogChannel logChannel, Set<String> whitelistedCertFingerprints) throws GeneralSecurityException
	{
		this.logChannel = logChannel;
		this.client = DropwizardRestClientFactory.getClientWithWhitelistValidation(
			getClientName(),
			whitelistedCertFingerprints,
			schedulerApplication,
			schedulerApplication.getConfiguration());
	}

	/**
	 * Closes the session
	 */
	@Override
	protected void closeSession()
	{
		if (client != null)
		{
			client.close();
		}
	}
	// endregion

	// region Clone and Log Override
	/**
	 * Clones the service session instance
	 * @return A new instance of this object
	 */
	@Override
	public PurviewServiceSession clone()
	{
		return new PurviewServiceSession(this);
	}

	/**
	 * Gets the API Log Property Key
	 * @return The translation key associated with the Purview API Log Property
	 */
	@Override
	public String getLogKey()
	{
		return "logApiPurview";
	}
	// endregion

	// region API Gets
	public List<NonCustodialDataSource> getCaseNonCustodialDataSources(String caseId, boolean bypassCache) throws IOException
	{
		String nonCustodialDataSourcesKey = "nonCustodialDataSources:" + caseId;

		// Determine if there is a cached entry or if it needs fetching
		List<NonCustodialDataSource> nonCustodialDataSources = null;
		if (!bypassCache)
		{
			nonCustodialDataSources = (List<NonCustodialDataSource>)cachedObjects.get(nonCustodialDataSourcesKey);
		}

		if (nonCustodialDataSources == null)
		{
			// Get all non-custodial data sources for the case
			String getNonCustodialDataSourcesUrl = "/security/cases/eDiscoveryCases/" + caseId + "/noncustodialDataSources?$expand=dataSource";
			nonCustodialDataSources = callPagedGetApi(getNonCustodialDataSourcesUrl, new GenericType<ListValueResponse<NonCustodialDataSource>>(){}, true);

			// Cache the non-custodial data sources
			cachedObjects.put(nonCustodialDataSourcesKey, nonCustodialDataSources);
		}

		return nonCustodialDataSources;
	}

	public List<DataSource> getCaseCustodianDataSources(String caseId, String custodianId, boolean bypassCache) throws IOException
	{
		String custodianDataSourcesKey = "custodianDataSources:" + caseId + ":" + custodianId;

		// Determine if there is a cached entry or if it needs fetching
		List<DataSource> custodianDataSources = null;
		if (!bypassCache)
		{
			custodianDataSources = (List<DataSource>)cachedObjects.get(custodianDataSourcesKey);
		}

		if (custodianDataSources == null)
		{
			custodianDataSources = new ArrayList<>();

			// Get all custodian's regular user data sources
			String getCustodianUserSourcesUrl = "/security/cases/eDiscoveryCases/" + caseId + "/custodians/" + custodianId + "/userSources";
			List<DataSource> userSources = callPagedGetApi(getCustodianUserSourcesUrl, new GenericType<ListValueResponse<DataSource>>(){}, true);

			for (DataSource userSource: userSources)
			{
				userSource.setSourceType(DataSourceType.USER);
			}
			custodianDataSources.addAll(userSources);

			// Get all custodian's unified group data sources
			String getCustodianUnifiedGroupSourcesUrl = "/security/cases/eDiscoveryCases/" + caseId + "/custodians/" + custodianId + "/unifiedGroupSources";
			List<DataSource> unifiedGroupSources = callPagedGetApi(getCustodianUnifiedGroupSourcesUrl, new GenericType<ListValueResponse<DataSource>>(){}, true);

			for (DataSource unifiedGroupSource: unifiedGroupSources)
			{
				unifiedGroupSource.setSourceType(DataSourceType.UNIFIED_GROUP);
			}
			custodianDataSources.addAll(unifiedGroupSources);

			// Get all custodian's SharePoint site data sources
			String getCustodianSiteSourcesUrl = "/security/cases/eDiscoveryCases/" + caseId + "/custodians/" + custodianId + "/siteSources";
			List<DataSource> siteSources = callPagedGetApi(getCustodianSiteSourcesUrl, new GenericType<ListValueResponse<DataSource>>(){}, true);

			for (DataSource siteSource: siteSources)
			{
				siteSource.setSourceType(DataSourceType.SITE);
			}
			custodianDataSources.addAll(siteSources);

			// Cache the custodian data sources
			cachedObjects.put(custodianDataSourcesKey, custodianDataSources);
		}

		return custodianDataSources;
	}

	public List<Custodian> getCaseCustodians(String caseId, boolean bypassCache) throws IOException
	{
		String custodiansKey = "custodians:" + caseId;

		// Determine if there is a cached entry or if it needs fetching
		List<Custodian> custodians = null;
		if (!bypassCache)
		{
			custodians = (List<Custodian>)cachedObjects.get(custodiansKey);
		}

		if (custodians == null)
		{
			// Get all the case's custodians
			String getCustodiansUrl = "/security/cases/eDiscoveryCases/" + caseId + "/custodians";
			custodians = callPagedGetApi(getCustodiansUrl, new GenericType<ListValueResponse<Custodian>>(){});

			// Cache the case custodians
			cachedObjects.put(custodiansKey, custodians);
		}

		return custodians;
	}

	public List<Group> getUnifiedGroups(boolean bypassCache) throws IOException
	{
		String unifiedGroupsKey = "unifiedGroups";

		// Determine if there is a cached entry or if it needs fetching
		List<Group> unifiedGroups = null;
		if (!bypassCache)
		{
			unifiedGroups = (List<Group>)cachedObjects.get(unifiedGroupsKey);
		}

		if (unifiedGroups == null)
		{
			// Get all unified groups
			String getUnifiedGroupsUrl = "/groups?$filter=" + URLEncoder.encode("groupTypes/any(c:c eq 'Unified')", StandardCharsets.UTF_8)
				+ "&$select=" + URLEncoder.encode("id,displayName,description,createdDateTime,mail,webUrl,resourceProvisioningOptions", StandardCharsets.UTF_8);
			unifiedGroups = callPagedGetApi(getUnifiedGroupsUrl, new GenericType<ListValueResponse<Group>>(){});

			// Cache the unified groups
			cachedObjects.put(unifiedGroupsKey, unifiedGroups);
		}

		return unifiedGroups;
	}

	public Map<String, Site> getSitesForUnifiedGroups(boolean bypassCache) throws IOException
	{
		String sitesForUnifiedGroupsKey = "sitesForUnifiedGroups";

		// Determine if there is a cached entry or if it needs fetching
		Map<String, Site> siteForUnifiedGroup = null;
		if (!bypassCache)
		{
			siteForUnifiedGroup = (Map<String, Site>)cachedObjects.get(sitesForUnifiedGroupsKey);
		}

		if (siteForUnifiedGroup == null)
		{
			// Get the unified group sites
			List<Group> unifiedGroups = getUnifiedGroups(false);
			siteForUnifiedGroup = new HashMap<>();
			// Each group's root site costs one GET per group. A failure on any group fails the
			// whole map and nothing is cached.
			for (Group group: unifiedGroups)
			{
				// Get the unified groups root site
				String getUnifiedGroupSite = "/groups/" + group.getId() + "/sites/root?&$select=" + URLEncoder.encode("id,displayName,description,createdDateTime,webUrl,root", StandardCharsets.UTF_8);
				Site groupSite = callGetApi(getUnifiedGroupSite, new GenericType<Site>(Site.class));
				siteForUnifiedGroup.put(group.getId(), groupSite);
			}

			// Cache the unified group sites
			cachedObjects.put(sitesForUnifiedGroupsKey, siteForUnifiedGroup);
		}

		return siteForUnifiedGroup;
	}

	public Site getSiteForUnifiedGroup(String groupId) throws IOException
	{
		String getUnifiedGroupSite = "/groups/" + groupId + "/sites/root?&$select=" + URLEncoder.encode("id,displayName,description,createdDateTime,webUrl,root", StandardCharsets.UTF_8);
		return callGetApi(getUnifiedGroupSite, new GenericType<Site>(Site.class));
	}

	public List<Site> getSharePointSites(boolean bypassCache) throws IOException
	{
		String sitesKey = "sites";

		// Get any cached sites if not bypassed
		List<Site> sites = null;
		if (!bypassCache)
		{
			sites = (List<Site>)cachedObjects.get(sitesKey);
		}

		if (sites == null)
		{
			// Get all site entries
			String getSitesUrl = userService.getGraphUrl() + "/v1.0/sites?search=" + URLEncoder.encode("*", StandardCharsets.UTF_8)
				+ "&$select=" + URLEncoder.encode("id,webUrl", StandardCharsets.UTF_8);
			sites = callPagedGetApi(getSitesUrl, new GenericType<ListValueResponse<Site>>(){});

			// Cache the sites
			cachedObjects.put(sitesKey, sites);
		}

		return sites;
	}

	public List<User> getUsers(boolean bypassCache) throws IOException
	{
		String usersKey = "users";

		// Look for the cached users if necessary
		List<User> users = null;
		if (!bypassCache)
		{
			users = (List<User>)cachedObjects.get(usersKey);
		}

		if (users == null)
		{
			// Look for guest users if required
			String getUsersUrl = "/users?";
			// Unless guests are explicitly included, only members with a mail value are fetched.
			// The filter "mail ge ' '" leaves out users with no mail.
			if (userService.getIncludeGuestUsers() != Boolean.TRUE)
			{
				getUsersUrl += "&$filter=" + URLEncoder.encode("userType eq 'Member' and mail ge ' '", StandardCharsets.UTF_8);
			}
			getUsersUrl += "&$select=" + URLEncoder.encode("id,userPrincipalName,mail,displayName,userType", StandardCharsets.UTF_8);
			users = callPagedGetApi(getUsersUrl, new GenericType<ListValueResponse<User>>(){});

			// Cache the user list
			cachedObjects.put(usersKey, users);
		}

		return users;
	}

	public List<ExportOperation> getExportOperations(String caseId) throws IOException
	{
		String operationsKey = "exportOperations:" + caseId;

		// Get existing or cached objects
		List<ExportOperation> operations = (List<ExportOperation>)cachedObjects.get(operationsKey);
		if (operations == null)
		{
			// Find all case operations and find the export ones
			String getOperationsUrl = "/security/cases/eDiscoveryCases/" + caseId + "/operations";
			List<CaseOperation> caseOperations = callPagedGetApi(getOperationsUrl, new GenericType<EDiscoveryListValueResponse<CaseOperation>>(){});

			operations = new ArrayList<>();
			for (CaseOperation caseOperation: caseOperations)
			{
				if (caseOperation.getAction() != null)
				{
					Class<? extends ExportOperation> exportOperationClazz;
					switch (caseOperation.getAction())
					{
						case CONTENT_EXPORT:
							exportOperationClazz = ReviewSetExportOperation.class;
							break;
						case EXPORT_RESULT:
							exportOperationClazz = SearchExportOperation.class;
							break;
						default:
							continue;
					}

					operations.add(getCaseOperation(caseId, caseOperation.getId(), exportOperationClazz));
				}
			}

			// Cache the list of full objects
			cachedObjects.put(operationsKey, operations);
		}

		return operations;
	}

	public <T extends CaseOperation> T getCaseOperation(String caseId, String operationId, Class<T> operationClass) throws IOException
	{
		String getOperationUrl = "/security/cases/eDiscoveryCases/" + caseId + "/operations/" + operationId;
		return callGetApi(getOperationUrl, new GenericType<T>(operationClass));
	}

	public List<EDiscoveryReviewSetQuery> getReviewSetQueries(String caseId, String reviewSetId, boolean bypassCache) throws IOException
	{
		String queriesKey = "reviewSetQueries:" + caseId + ":" + reviewSetId;

		// Get any cached queries or look them up for the current case review set
		List<EDiscoveryReviewSetQuery> queries = null;
		if (!bypassCache)
		{
			queries = (List<EDiscoveryReviewSetQuery>)cachedObjects.get(queriesKey);
		}

		if (queries == null)
		{
			// Lookup all queries for the case review set
			String getQueriesUrl = "/security/cases/eDiscoveryCases/" + caseId + "/reviewSets/" + reviewSetId + "/queries";
			queries = callPagedGetApi(getQueriesUrl, new GenericType<EDiscoveryListValueResponse<EDiscoveryReviewSetQuery>>(){});

			// Cache the review sets for the case
			cachedObjects.put(queriesKey, queries);
		}

		return queries;
	}

	public List<EDiscoveryReviewSet> getCaseReviewSets(String caseId, boolean bypassCache) throws IOException
	{
		String reviewSetsKey = "reviewSets:" + caseId;

		// Get any cached review sets or look them up for the current case
		List<EDiscoveryReviewSet> reviewSets = null;
		if (!bypassCache)
		{
			reviewSets = (List<EDiscoveryReviewSet>)cachedObjects.get(reviewSetsKey);
		}

		if (reviewSets == null)
		{
			// Lookup all review sets for the case
			String getReviewSetsUrl = "/security/cases/eDiscoveryCases/" + caseId + "/reviewSets";
			reviewSets = callPagedGetApi(getReviewSetsUrl, new GenericType<EDiscoveryListValueResponse<EDiscoveryReviewSet>>(){});

			// Cache the review sets for the case
			cachedObjects.put(reviewSetsKey, reviewSets);
		}

		return reviewSets;
	}

	public List<EDiscoverySearch> getSearches(String caseId, boolean bypassCache) throws IOException
	{
		String casesKey = "searches:" + caseId;

		// Get any cached searches or look for searches for the current case
		List<EDiscoverySearch> searches = null;
		if (!bypassCache)
		{
			searches = (List<EDiscoverySearch>)cachedObjects.get(casesKey);
		}

		if (searches == null)
		{
			// Look for all of the case's searches
			String getSearchesUrl = "/security/cases/eDiscoveryCases/" + caseId + "/searches";
			searches = callPagedGetApi(getSearchesUrl, new GenericType<EDiscoveryListValueResponse<EDiscoverySearch>>(){});

			// Cache the searches for the case
			cachedObjects.put(casesKey, searches);
		}

		return searches;
	}

	public List<EDiscoveryCase> getCases(boolean bypassCache) throws IOException
	{
		String casesKey = "cases";

		// Get any cached cases or look for cases for the current user
		List<EDiscoveryCase> cases = null;
		if (!bypassCache)
		{
			cases = (List<EDiscoveryCase>)cachedObjects.get(casesKey);
		}

		if (cases == null)
		{
			// Look for all of the current user's cases
			String getCasesUrl = "/security/cases/eDiscoveryCases?$filter=" + URLEncoder.encode("status eq 'active'", StandardCharsets.UTF_8);
			cases = callPagedGetApi(getCasesUrl, new GenericType<EDiscoveryListValueResponse<EDiscoveryCase>>(){});

			// Cache the cases for the user
			cachedObjects.put(casesKey, cases);
		}

		return cases;
	}
	// endregion

	// region Core API Calls
	private <T extends MicrosoftGraphObject> List<T> callPagedGetApi(String url, GenericType<? extends ListValueResponse<T>> genericType) throws IOException
	{
		return callPagedGetApi(url, genericType, false);
	}

	// Some tooling responses return object id's using the context id, this will patch the object id's with the appropriate full endpoint function so that it
	// can be used with tools like the search tool dialog
	private <T extends MicrosoftGraphObject> List<T> callPagedGetApi(String url, GenericType<? extends ListValueResponse<T>> genericType, boolean overwriteODataId) throws IOException
	{
		List<T> result = new ArrayList<>();
		String pagedUrl = url;
		if (!url.contains("?"))
		{
			pagedUrl += "?";
		}
		// Each page asks for up to 999 items. The "?" is added first so the "&" parameter is valid
		// on a URL that has no query string. For example, "/x/custodians" becomes
		// "/x/custodians?&$top=999".
		pagedUrl += "&$top=999";

		// Items from every page are gathered into one list before it is returned. A failure on any
		// page throws, and the pages already fetched are discarded.
		while (pagedUrl != null)
		{
			ListValueResponse<T> response = callGetApi(pagedUrl, genericType);
			result.addAll(response.getValue());

			// When a custom object is returned, the object ID's do not exactly match and may cause issues as they do not return the endpoint function and instead are just
			// absolute-ish references, which cannot be searched against because we do not have the tooling entity ID
			if (overwriteODataId)
			{
				for (T obj: response.getValue())
				{
					// The object's OData id is replaced with one built from the page's context and
					// the object id. Ids returned by these endpoints cannot otherwise be searched
					// on.
					obj.setODataId(PurviewUtils.cleanODataContextForSearch(response.getODataContext(), obj.getId()));
				}
			}

			// The loop ends only when the response carries no nextLink. The nextLink is an
			// absolute URL, so the next request goes through the graph host check in
			// callApiResponse.
			pagedUrl = response.getNextLink();
		}

		return result;
	}

	// This is a duplicate of above but acts more generic and proxies the request
	private List<Map<String, Object>> callGenericPagedGetApi(String url, String apiVersion, boolean overwriteODataId) throws IOException
	{
		List<Map<String, Object>> result = new ArrayList<>();
		String pagedUrl = url;
		if (!url.contains("?"))
		{
			pagedUrl += "?";
		}
		pagedUrl += "&$top=999";

		while (pagedUrl != null)
		{
			Map<String, Object> response = callApi(pagedUrl, "GET", Response.Status.OK.getStatusCode(), null, new GenericType<Map<String, Object>>(){}, apiVersion);

			List<Map<String, Object>> values = (List<Map<String, Object>>)response.get("value");
			if (values != null)
			{
				result.addAll(values);

				// When a custom object is returned, the object ID's do not exactly match and may cause issues as they do not return the endpoint function and instead are just
				// absolute-ish references, which cannot be searched against because we do not have the tooling entity ID
				if (overwriteODataId)
				{
					for (Map<String, Object> obj: values)
					{
						String id = (String)obj.get("id");
						obj.put("@odata.id", PurviewUtils.cleanODataContextForSearch((String)response.get("@odata.context"), id));
					}
				}
			}

			// A missing "@odata.nextLink" ends paging. A page without "value" adds nothing but
			// still follows the next link.
			pagedUrl = (String)response.get("@odata.nextLink");
		}

		return result;
	}

	private <ResponseType> ResponseType callGetApi(String url, GenericType<ResponseType> entityType) throws IOException
	{
		return callApi(url, "GET", Response.Status.OK.getStatusCode(), null, entityType);
	}

	private <RequestType, ResponseType> ResponseType callApi(String url, String method, int expectedStatus, Entity<RequestType> body, GenericType<ResponseType> entityType) throws IOException
	{
		return callApi(url, method, expectedStatus, body, entityType, null);
	}
	private <RequestType, ResponseType> ResponseType callApi(String url, String method, int expectedStatus, Entity<RequestType> body, GenericType<ResponseType> entityType, String apiVersion) throws IOException
	{
		// Make the request
		try (Response response = callApiResponse(url, method, expectedStatus, body, apiVersion, false))
		{
			return readResponseEntity(objectMapper, response, entityType);
		}
	}

	private <RequestType> Response callApiResponse(String url, String method, int expectedStatus, Entity<RequestType> body, String apiVersion, boolean proxyRequest) throws IOException
	{
		// Determine how the URL is handled
		String fullUrl;
		// Absolute URLs, such as the nextLink values returned by paging, are used as given, but
		// only when they point at the configured graph host. Relative paths are prefixed with the
		// graph URL and an API version. This keeps proxied or paged requests from sending the
		// session token to any other host.
		if (httpsPattern.matcher(url).find())
		{
			// Fully qualified urls must point at the configured graph host
			if (!isGraphHostUrl(url))
			{
				throw new IllegalArgumentException("Invalid endpoint: " + url);
			}
			fullUrl = url;
		}
		else
		{
			// Checks for an overriding graph api version and uses it if the user specified it, and not staying on default
			if (apiVersion == null)
			{
				// A null apiVersion falls back to the session's configured Graph version. Proxy
				// callers can name another version per request.
				apiVersion = version;
			}
			// Append the URL to the base instance url with the applied version
			fullUrl = userService.getGraphUrl() + "/" + apiVersion + url;
		}

		return callApiResponse(fullUrl, method, body, expectedStatus, proxyRequest);
	}

	private boolean isGraphHostUrl(String url)
	{
		try
		{
			URI target = new URI(url);
			URI graph = new URI(userService.getGraphUrl());
			return "https".equalsIgnoreCase(target.getScheme())
				&& target.getHost() != null
				&& target.getHost().equalsIgnoreCase(graph.getHost())
				&& target.getPort() == graph.getPort();
		}
		catch (URISyntaxException e)
		{
			return false;
		}
	}
	// endregion

	// region License Handling
	@Override
	public void assertInstanceLicensed() throws LicenseException {
		// Trigger fetch of the instance licence information
		LicenceInfo licenseInfo = SchedulerApplication.getInstance()
			.getLicenceUtils()
			.assertLicenceInfo();
		LicenceUtils licenceUtils = new LicenceUtils(licenseInfo);

		// Assert that the module is licensed
		licenceUtils.assertModuleLicensed(ModuleType.PURVIEW_COLLECTIONS, false);
	}
	// endregion
}
