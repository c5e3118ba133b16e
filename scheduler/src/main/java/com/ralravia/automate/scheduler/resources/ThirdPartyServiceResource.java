/*
 * Keeps third-party service definitions and the sessions each user holds with them, and exposes
 * both as REST endpoints for listing, changing, testing and using services. Services are loaded
 * into an in-memory map when the class is built, after old tables are migrated. Each later change
 * is written through the DAO, mirrored in that map, sent as a webhook event and followed by a
 * reset of the response cache keys. Sessions and user credentials sit in two expiring caches whose
 * keys are derived from the service and the user. getThirdPartyServiceSession builds them on
 * demand from stored or default credentials and can start background test and initialize threads.
 * Scheduled tasks sweep the caches, refresh stored tokens, and resubmit pending or failed SMTP
 * emails through SMTP service sessions.
 */
package com.ralravia.automate.scheduler.resources;

import au.com.bytecode.opencsv.CSVWriter;

import com.google.common.base.CaseFormat;
import com.ralravia.automate.dropwizard.utils.models.UserServiceClient;
import com.ralravia.automate.dropwizard.utils.security.bearer.BearerUser;
import com.ralravia.automate.scheduler.SchedulerApplication;
import com.ralravia.automate.scheduler.security.bearer.SystemBearerUser;
import com.ralravia.automate.scheduler.security.oidc.OidcUserServiceClient;
import com.ralravia.automate.scheduler.security.oidc.generic.OidcBearerUser;
import com.ralravia.automate.scheduler.security.oidc.google.GoogleOidcUserServiceClient;
import com.ralravia.automate.scheduler.security.oidc.microsoft.MicrosoftUserService;
import com.ralravia.automate.scheduler.security.oidc.microsoft.OidcMicrosoftBearerUser;
import com.ralravia.automate.scheduler.security.thirdparty.DerbyControlServiceSession;
import com.ralravia.automate.scheduler.security.thirdparty.DiscoverServiceSession;
import com.ralravia.automate.scheduler.security.thirdparty.EccServiceSession;
import com.ralravia.automate.scheduler.security.thirdparty.ElasticsearchServiceSession;
import com.ralravia.automate.scheduler.security.thirdparty.GenAiServiceSession;
import com.ralravia.automate.scheduler.security.thirdparty.GraphServiceSession;
import com.ralravia.automate.scheduler.security.thirdparty.InvestigateServiceSession;
import com.ralravia.automate.scheduler.security.thirdparty.LinkServiceSession;
import com.ralravia.automate.scheduler.security.thirdparty.NlpServiceSession;
import com.ralravia.automate.scheduler.security.thirdparty.OidcThirdPartyServiceSession;
import com.ralravia.automate.scheduler.security.thirdparty.PurviewServiceSession;
import com.ralravia.automate.scheduler.security.thirdparty.RelativityServiceSession;
import com.ralravia.automate.scheduler.security.thirdparty.SemanticServiceSession;
import com.ralravia.automate.scheduler.security.thirdparty.SmtpServiceSession;
import com.ralravia.automate.scheduler.security.thirdparty.ThirdPartyServiceSession;
import com.ralravia.automate.scheduler.security.thirdparty.VaultServiceSession;
import com.ralravia.automate.scheduler.security.thirdparty.VeritoneServiceSession;
import com.ralravia.automate.utils.api.internal.permission.Permission;
import com.ralravia.automate.utils.api.response.ResponseStatus;
import com.ralravia.automate.utils.api.response.TranslationResponseStatus;
import com.ralravia.automate.utils.exceptions.ResponseException;
import com.ralravia.automate.utils.general.ExceptionUtils;
import com.ralravia.automate.utils.general.FormattingUtils;
import com.ralravia.automate.utils.general.InternationalizationUtils;
import com.ralravia.automate.utils.general.ResourceUtils;
import com.ralravia.automate.utils.general.ResponseUtils;
import com.ralravia.automate.utils.general.SerializationUtils;
import com.ralravia.automate.utils.general.SortingUtils;
import com.ralravia.automate.utils.general.UidUtils;
import com.ralravia.automate.utils.licence.ModuleType;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.models.api.job.Parameter;
import com.ralravia.automate.utils.models.api.legalhold.LegalHold;
import com.ralravia.automate.utils.models.api.legalhold.LegalHoldState;
import com.ralravia.automate.utils.models.api.securitypolicy.Identifier;
import com.ralravia.automate.utils.models.api.smtp.EmailState;
import com.ralravia.automate.utils.models.api.smtp.SmtpEmail;
import com.ralravia.automate.utils.models.api.thirdparty.ActionRequest;
import com.ralravia.automate.utils.models.api.thirdparty.ApiProxyRequest;
import com.ralravia.automate.utils.models.api.thirdparty.DerbyControlService;
import com.ralravia.automate.utils.models.api.thirdparty.DiscoverService;
import com.ralravia.automate.utils.models.api.thirdparty.DiscoverUserCredential;
import com.ralravia.automate.utils.models.api.thirdparty.EccService;
import com.ralravia.automate.utils.models.api.thirdparty.EccUserCredential;
import com.ralravia.automate.utils.models.api.thirdparty.ElasticsearchService;
import com.ralravia.automate.utils.models.api.thirdparty.ElasticsearchUserCredential;
import com.ralravia.automate.utils.models.api.thirdparty.GenAiService;
import com.ralravia.automate.utils.models.api.thirdparty.GenAiUserCredential;
import com.ralravia.automate.utils.models.api.thirdparty.GraphService;
import com.ralravia.automate.utils.models.api.thirdparty.GraphUserCredential;
import com.ralravia.automate.utils.models.api.thirdparty.ImportedObjectsParseResult;
import com.ralravia.automate.utils.models.api.thirdparty.InvestigateService;
import com.ralravia.automate.utils.models.api.thirdparty.JwtTokenUserCredential;
import com.ralravia.automate.utils.models.api.thirdparty.LinkService;
import com.ralravia.automate.utils.models.api.thirdparty.NlpService;
import com.ralravia.automate.utils.models.api.thirdparty.NlpUserCredential;
import com.ralravia.automate.utils.models.api.thirdparty.PurviewDownloadUserCredential;
import com.ralravia.automate.utils.models.api.thirdparty.PurviewService;
import com.ralravia.automate.utils.models.api.thirdparty.PurviewUserCredential;
import com.ralravia.automate.utils.models.api.thirdparty.RelativityService;
import com.ralravia.automate.utils.models.api.thirdparty.RelativityUserCredential;
import com.ralravia.automate.utils.models.api.thirdparty.SemanticService;
import com.ralravia.automate.utils.models.api.thirdparty.SmtpService;
import com.ralravia.automate.utils.models.api.thirdparty.SmtpUserCredential;
import com.ralravia.automate.utils.models.api.thirdparty.ThirdPartyAuthenticationMethod;
import com.ralravia.automate.utils.models.api.thirdparty.ThirdPartyAuthenticationScope;
import com.ralravia.automate.utils.models.api.thirdparty.ThirdPartyDetails;
import com.ralravia.automate.utils.models.api.thirdparty.ThirdPartyRestException;
import com.ralravia.automate.utils.models.api.thirdparty.ThirdPartyService;
import com.ralravia.automate.utils.models.api.thirdparty.ThirdPartyUserCredential;
import com.ralravia.automate.utils.models.api.thirdparty.UserCredentialAction;
import com.ralravia.automate.utils.models.api.thirdparty.VaultService;
import com.ralravia.automate.utils.models.api.thirdparty.VaultUserCredential;
import com.ralravia.automate.utils.models.api.thirdparty.VeritoneService;
import com.ralravia.automate.utils.models.api.thirdparty.VeritoneUserCredential;
import com.ralravia.automate.utils.models.api.user.UserServiceType;
import com.ralravia.automate.utils.models.internal.cache.CachedObject;
import com.ralravia.automate.utils.models.internal.cache.CachedObjectMap;
import com.ralravia.automate.utils.models.internal.ecc.EccProfileModel;
import com.ralravia.automate.utils.models.internal.event.EventType;
import com.ralravia.automate.utils.models.internal.job.JobDetailsModel;
import com.ralravia.automate.utils.models.internal.job.JobModel;
import com.ralravia.automate.utils.models.internal.smtp.SmtpServerModel;
import com.ralravia.automate.utils.models.internal.user.OidcUserService;
import com.ralravia.automate.utils.models.internal.user.UserService;
import com.ralravia.automate.utils.responsecache.CacheException;
import com.ralravia.automate.utils.responsecache.CacheKey;
import com.ralravia.automate.utils.responsecache.ResponseCache;
import com.ralravia.automate.utils.security.policies.BuiltInScopeIdentifiers;
import com.ralravia.automate.utils.security.policies.IdentifierType;
import com.ralravia.automate.utils.workflow.ParameterType;

import io.dropwizard.auth.Auth;
import io.dropwizard.auth.AuthenticationException;
import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.security.SecurityRequirement;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.StreamingOutput;
import javax.ws.rs.core.UriBuilder;
import javax.ws.rs.core.UriInfo;

import org.jdbi.v3.core.statement.StatementException;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * Every endpoint here reads and writes JSON by default; the CSV export overrides both media types
 * so it can take a form post and return a binary download.
 */
@Path("/v1/scheduler/resources/thirdPartyService")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class ThirdPartyServiceResource
{
	private final static LoggerWrapper LOGGER = LogManagerUtils.getLogger(ThirdPartyServiceResource.class);
	/**
	 * Text bundle for log lines, error messages and session log entries; many keys are first
	 * passed through the service's or session's getTranslationKey before lookup.
	 */
	private final static InternationalizationUtils iu = InternationalizationUtils.getInstance("SchedulerText");

	private final SchedulerApplication schedulerApplication;
	/**
	 * Registry of every known service keyed by its id, read by request threads and scheduled tasks
	 * alike; the concurrent map lets those readers iterate while other threads add or remove
	 * entries. The values are the live objects that updates modify in place.
	 */
	private final Map<String, ThirdPartyService> thirdPartyServices;
	/**
	 * Open sessions keyed by ThirdPartyServiceSession.getId(service, userId); entries expire after
	 * the configured credential cache lifetime, and the sweeper or a service-wide clear closes
	 * them as it removes them.
	 */
	private final CachedObjectMap<ThirdPartyServiceSession<?, ?>> sessionCache;
	/**
	 * Credentials keyed by ThirdPartyUserCredential.getId(service, userId), kept beside the
	 * session cache so a session rebuilt after expiry can reuse a credential without reading the
	 * DAO again.
	 */
	private final CachedObjectMap<ThirdPartyUserCredential> userCredentialCache;

	/**
	 * Relies on the application's configuration, DAO, scheduled executor and user service resource
	 * being ready, because construction migrates stored data and schedules background tasks.
	 */
	public ThirdPartyServiceResource(SchedulerApplication schedulerApplication)
	{
		this.schedulerApplication = schedulerApplication;
		this.thirdPartyServices = new ConcurrentHashMap<>();

		// The lifetime is configured in seconds while both caches are given milliseconds, so a
		// value of 3,600 becomes 3,600,000.
		long cacheLifeTimeSeconds = schedulerApplication.getConfiguration()
														.getThirdPartyServiceUserCredentialCacheLifeTimeSeconds();

		this.sessionCache = new CachedObjectMap<>(cacheLifeTimeSeconds * 1_000, 1024);
		this.userCredentialCache = new CachedObjectMap<>(cacheLifeTimeSeconds * 1_000, 1024);
		// The sweeper first runs once one cache lifetime has passed and then 120 seconds after
		// each previous run ends, since the delay unit is seconds.
		schedulerApplication.getScheduledExecutorService()
							.scheduleWithFixedDelay(this::clearExpiredThirdPartyServiceSessions,
													cacheLifeTimeSeconds,
													120,
													TimeUnit.SECONDS);

		// Order matters: old tables are copied into the third-party tables before the store is
		// read, so migrated services appear in the map; the configured Derby control service is
		// added after the stored ones so its derived id is checked against them; the Microsoft
		// migration calls addThirdPartyService, which compares names against the loaded map; the
		// email and refresh tasks start last because they look services up.
		migrateOldRelativityServices();
		migrateOldEccProfiles();
		migrateSmtpServers();
		initializeThirdPartyServicesFromStore();
		initializeThirdPartyServicesFromConfiguration();
		migrateMicrosoftUserServices();
		initializeSmtpServiceEmailReattemptTask();
		initializeUserCredentialRefreshWorker();
	}

	/**
	 * Submits each email in turn; a missing session does not stop the loop because submitEmail
	 * records that email as failed and returns a completed future instead of throwing.
	 */
	public void submitEmails(Collection<SmtpEmail> smtpEmails)
	{
		smtpEmails.forEach(this::submitEmail);
	}

	/**
	 * Stamps the target server id onto the email before routing, because the single-argument
	 * overload picks the session from the email itself.
	 */
	public Future<SmtpEmail> submitEmail(String smtpServiceId, SmtpEmail smtpEmail)
	{
		smtpEmail.setSmtpServerId(smtpServiceId);
		return submitEmail(smtpEmail);
	}

	/**
	 * Routes an email to the SMTP session of its server. Emails without a submitting user are sent
	 * under the shared system user id, the same user id the SMTP migration gives to server-level
	 * credentials. The session is requested with initializeSession set, so the first call for a
	 * user may wait up to the configured initialize timeout.
	 */
	public Future<SmtpEmail> submitEmail(SmtpEmail smtpEmail)
	{
		String userId;
		if (smtpEmail.getSubmittedUserId() != null)
		{
			userId = smtpEmail.getSubmittedUserId();
		}
		else
		{
			userId = SmtpServiceSession.SYSTEM_USER_ID;
		}

		// The cast assumes the server id names an SmtpService; an id of another service type
		// yields another session class and the cast throws ClassCastException, which is not caught
		// here.
		SmtpServiceSession smtpServiceSession = (SmtpServiceSession) getThirdPartyServiceSessionOrNull(smtpEmail.getSmtpServerId(),
																									   userId,
																									   true);
		if (smtpServiceSession != null)
		{
			return smtpServiceSession.submitEmail(smtpEmail);
		}
		else
		{
			// With no session the email cannot be sent now, so it is marked ERROR and persisted;
			// the periodic reattempt task reads ERROR emails per server and can resubmit it later.
			String errorMessage = iu.getFormattedString("SmtpServiceSession.Error.CouldNotSubmitSmtpEmailDidNotFindSmtpServiceSession",
														smtpEmail.getSmtpServerId(),
														userId);
			LOGGER.error(errorMessage);

			smtpEmail.getStatus().setError(errorMessage);
			smtpEmail.setState(EmailState.ERROR);

			// An update touching zero rows means the email was never stored, so it is inserted
			// instead; the returned future is already complete and holds the failed email.
			if (schedulerApplication.getSchedulerConfigurationDao().updateSmtpEmail(smtpEmail) == 0)
			{
				schedulerApplication.getSchedulerConfigurationDao().addSmtpEmail(smtpEmail);
			}

			return CompletableFuture.completedFuture(smtpEmail);
		}
	}

	/**
	 * Null-returning wrapper: an unknown or null service id gives null before any cache or
	 * credential work, and an IOException from building the session is logged and turned into
	 * null. Other runtime exceptions still reach the caller.
	 */
	public ThirdPartyServiceSession<?, ?> getThirdPartyServiceSessionOrNull(String thirdPartyServiceId,
																			String userId,
																			boolean initializeSession)
	{
		try
		{
			ThirdPartyService thirdPartyService = getThirdPartyService(thirdPartyServiceId);
			if (thirdPartyService == null)
			{
				return null;
			}

			return getThirdPartyServiceSession(thirdPartyServiceId, userId, initializeSession);
		}
		catch (IOException e)
		{
			LOGGER.error("Error getting third-party service session", e);
			return null;
		}
	}

	/**
	 * Looks up or builds a session without waiting for initialization; listing and update paths
	 * use it so they do not block on the remote service.
	 */
	public ThirdPartyServiceSession<?, ?> getThirdPartyServiceSession(String thirdPartyServiceId,
																	  String userId) throws IOException
	{
		return getThirdPartyServiceSession(thirdPartyServiceId, userId, false);
	}

	/**
	 * Returns the cached session for this service and user, or builds one. On a miss the
	 * credential comes from the credential cache, then the DAO, then the service's default
	 * credential. With initializeSession true an initialize thread also runs, and the caller joins
	 * each thread for at most the configured timeout; threads still running after the wait keep
	 * going. The method is synchronized, so two requests cannot both create a session for the same
	 * pair, and every lookup on this resource runs one at a time.
	 */
	public synchronized ThirdPartyServiceSession<?, ?> getThirdPartyServiceSession(String thirdPartyServiceId,
																				   String userId,
																				   boolean initializeSession) throws
		IOException
	{
		// The service is not null-checked here; callers that may pass an unknown id go through
		// getThirdPartyServiceSessionOrNull or getResponseThirdPartyService first.
		ThirdPartyService thirdPartyService = getThirdPartyService(thirdPartyServiceId);

		String userCredentialId = ThirdPartyUserCredential.getId(thirdPartyService, userId);
		String sessionId = ThirdPartyServiceSession.getId(thirdPartyService, userId);

		ThirdPartyServiceSession<?, ?> session = sessionCache.get(sessionId, true);
		if (session == null)
		{
			ThirdPartyUserCredential userCredential = userCredentialCache.get(userCredentialId, true);
			if (userCredential == null)
			{
				try
				{
					// Any failure reading the stored credential, such as a body that no longer
					// parses, is logged and treated as no stored credential, so the user falls
					// back to the default credential instead of getting an error.
					userCredential = schedulerApplication.getSchedulerConfigurationDao()
														 .getThirdPartyUserCredential(userCredentialId);
				}
				catch (Exception e)
				{
					LOGGER.warn("Cannot parse third-party credential", e);
				}

				if (userCredential == null)
				{
					// The default credential gets the derived id so it is cached, and later
					// persisted, under the same key that lookups use.
					userCredential = thirdPartyService.initializeDefaultUserCredential();
					userCredential.setId(userCredentialId);
				}

				userCredentialCache.put(userCredentialId, userCredential);
			}

			session = createSession(userId, thirdPartyService, userCredential);
			sessionCache.put(sessionId, session);

			// Only enabled services with a signed-in credential are tested; a failed test is
			// logged on the test thread and the session is still returned.
			if (thirdPartyService.getEnabled() && session.getSignedIn())
			{
				ThirdPartyServiceSession<?, ?> sessionToTest = session;

				Thread testSessionThread = new Thread(() ->
													  {
														  try
														  {
															  testSession(sessionToTest);
														  }
														  catch (ResponseException e)
														  {
															  LOGGER.warn(
																  "Cannot test newly created third-party session",
																  e);
														  }
													  });
				// Naming the thread after the user and service makes a stuck test identifiable in
				// thread dumps.
				testSessionThread.setName("Test user " + userId + " third-party session, service " +
										  thirdPartyServiceId);
				testSessionThread.start();

				// Without initializeSession the test finishes in the background; with it the
				// caller waits up to the configured milliseconds, and an interrupt only ends that
				// wait early.
				if (initializeSession)
				{
					try
					{
						testSessionThread.join(SchedulerApplication.getInstance().getConfiguration()
																  .getThirdPartyServiceInitializeTimeoutMs());
					}
					catch (InterruptedException e)
					{
						LOGGER.error("Sleep interrupted", e);
					}
				}
			}
		}
		else
		{
			// A cache hit on the session also renews the matching credential's expiry, so the
			// sweeper does not drop a credential whose session is still in use.
			userCredentialCache.resetExpiry(userCredentialId);
		}

		// Initialization runs for cached and new sessions alike whenever the caller asks for it.
		// Its thread resets the service's response cache keys and recomputes status even when
		// initialize throws, so clients see the failure state.
		if (initializeSession)
		{
			ThirdPartyServiceSession<?, ?> sessionToInitialize = session;

			Thread initializeSessionThread = new Thread(() ->
														{
															try
															{
																sessionToInitialize.initialize();
															}
															catch (IOException e)
															{
																LOGGER.error("Cannot initialize session", e);
															}

															resetCache(thirdPartyServiceId);
															sessionToInitialize.calculateStatus(false);
															sessionToInitialize.calculateAuthStatus();
														});
			initializeSessionThread.start();

			if (initializeSession)
			{
				try
				{
					initializeSessionThread.join(SchedulerApplication.getInstance().getConfiguration()
																	 .getThirdPartyServiceInitializeTimeoutMs());
				}
				catch (InterruptedException e)
				{
					LOGGER.error("Sleep interrupted", e);
				}
			}
		}

		// Status is recomputed on every return, so even a cached session reports its current
		// sign-in and authorization state; an initialize thread that is still running replaces
		// these values when it finishes.
		session.calculateStatus(false);
		session.calculateAuthStatus();
		return session;
	}

	/**
	 * Signs a user into a service with the given credential. The credential is bound to the
	 * service and its scope, placed in the session and in both caches, then tested. Only a
	 * credential that passes the test is persisted: a new row sends an ADDED webhook event and an
	 * updated row sends MODIFIED. A failed test signs the session out and rethrows, leaving the
	 * stored credential as it was.
	 */
	public synchronized void addUserCredential(ThirdPartyService thirdPartyService,
											   ThirdPartyUserCredential userCredential,
											   BearerUser schedulerUser) throws ResponseException
	{
		userCredential.setThirdPartyServiceId(thirdPartyService.getId());
		userCredential.setAuthenticationScope(thirdPartyService.getAuthenticationScope());

		String sessionId = ThirdPartyServiceSession.getId(thirdPartyService, schedulerUser.getId());

		// An existing session keeps its logs and state and only swaps the credential; otherwise a
		// session is built straight from the supplied credential.
		ThirdPartyServiceSession<?, ?> session = sessionCache.get(sessionId, true);
		if (session != null)
		{
			session.setUserCredential(userCredential);
		}
		else
		{
			session = createSession(schedulerUser.getId(), thirdPartyService, userCredential);
		}

		// At service scope every cached session and credential of the service is closed and
		// dropped, so other users rebuild theirs from the stored credential on their next lookup.
		// This must run before the puts below, or it would also remove the entries just added.
		if (thirdPartyService.getAuthenticationScope() ==
			ThirdPartyAuthenticationScope.SERVICE)
		{
			clearThirdPartyServiceSessionCache(thirdPartyService.getId());
		}

		sessionCache.put(sessionId, session);
		userCredentialCache.put(userCredential.getId(), userCredential);

		session.getLogger().addLog(iu.getFormattedString(thirdPartyService.getTranslationKey("Log.SigningInAs"),
														 userCredential.getUsername(),
														 thirdPartyService.getAuthenticationScope()
																		  .toLocalizedString()));
		try
		{
			testSession(session);
		}
		catch (Exception e)
		{
			// The status message is read before signOut and set again as a warning afterwards, so
			// a licence problem found during the test stays visible on the signed-out session.
			String licensesWarningMessage = null;
			if (session.getLicenseException() != null)
			{
				licensesWarningMessage = session.getStatus().getMessage();
			}

			session.signOut();
			if (licensesWarningMessage != null)
			{
				session.getStatus().setWarningMessage(licensesWarningMessage);
			}

			throw e;
		}
		session.getLogger().addLog(iu.getFormattedString(thirdPartyService.getTranslationKey("Log.SignedInAs"),
														 userCredential.getUsername(),
														 thirdPartyService.getAuthenticationScope()
																		  .toLocalizedString()));

		LOGGER.info(schedulerUser.getName() +
					" signed into userCredential with user: " +
					session.getUserCredential().getUsername());

		// The webhook payload is the credential with the acting user's permissions attached,
		// computed before the save.
		ThirdPartyUserCredential eventResult = schedulerApplication.getSecurityPolicyUtil()
																   .setUserPermissions(schedulerUser, userCredential);

		// Update-then-insert: zero rows updated means the credential did not exist yet, and that
		// same result picks ADDED over MODIFIED for the event.
		if (schedulerApplication.getSchedulerConfigurationDao().updateThirdPartyUserCredential(userCredential) == 0)
		{
			schedulerApplication.getSchedulerConfigurationDao().addThirdPartyUserCredential(userCredential);
			schedulerApplication.getWebhookWorker()
								.triggerEvent(EventType.Type.THIRD_PARTY_USER_CREDENTIALS_ADDED,
											  eventResult,
											  schedulerUser.getName());
		}
		else
		{
			schedulerApplication.getWebhookWorker()
								.triggerEvent(EventType.Type.THIRD_PARTY_USER_CREDENTIALS_MODIFIED,
											  eventResult,
											  schedulerUser.getName());
		}

		resetCache(userCredential.getThirdPartyServiceId());
	}

	/**
	 * Applies changes that a session reports for its service; a null update means nothing changed
	 * and nothing is written. The map holds the same object, so updating it in place also changes
	 * what other requests see.
	 */
	private void updateThirdPartyServiceInternal(ThirdPartyService originalThirdPartyService,
												 ThirdPartyService updatedThirdPartyService)
	{
		if (updatedThirdPartyService != null)
		{
			LOGGER.info("Updating third-party service " + updatedThirdPartyService.getName());
			originalThirdPartyService.update(updatedThirdPartyService);
			schedulerApplication.getSchedulerConfigurationDao().updateThirdPartyService(originalThirdPartyService);

			resetCache(originalThirdPartyService.getId());
		}
	}

	/**
	 * Flags every stored credential of the service as stale in the DAO, then drops the cached
	 * sessions and credentials so the next lookup reads them from the store again; a successful
	 * testSession clears the flag.
	 */
	public void setUserCredentialsStale(String thirdPartyServiceId)
	{
		schedulerApplication.getSchedulerConfigurationDao()
							.updateThirdPartyUserCredentialStale(thirdPartyServiceId, true);
		clearThirdPartyServiceSessionCache(thirdPartyServiceId);
	}

	/**
	 * Lists services whose OIDC authentication comes from the given user service: the service must
	 * use an OIDC method, its OIDC method type must equal the user service's, and its
	 * authentication service id must equal the user service id.
	 */
	public List<ThirdPartyService> getThirdPartyServicesUsingOidcAuthenticationService(UserService userService)
	{
		return thirdPartyServices.values()
								 .stream()
								 .filter(thirdPartyService ->
											 thirdPartyService.usingOidcAuthenticationMethod() &&
											 thirdPartyService.getOidcAuthMethodType() ==
											 userService.getAuthMethodType() &&
											 userService.getId().equals(thirdPartyService.getAuthenticationServiceId()))
								 .collect(Collectors.toList());
	}

	/**
	 * Like getThirdPartyService, but a missing service becomes a 404 ResponseException carrying
	 * the id, for endpoints that return the exception's response.
	 */
	public ThirdPartyService getResponseThirdPartyService(String id) throws ResponseException
	{
		ThirdPartyService thirdPartyService = getThirdPartyService(id);
		if (thirdPartyService == null)
		{
			throw new ResponseException(ExceptionUtils.toResponse("thirdPartyServiceCannotFind",
																  new HashMap<String, String>()
																  {
																	  {
																		  put("id", id);
																	  }
																  },
																  Response.Status.NOT_FOUND));
		}

		return thirdPartyService;
	}

	public ThirdPartyService getThirdPartyService(String id)
	{
		// ConcurrentHashMap.get throws NullPointerException for a null key, so a null id is
		// answered with null before the lookup.
		if (id != null)
		{
			return thirdPartyServices.get(id);
		}

		return null;
	}

	/**
	 * Returns the live values view of the registry, not a snapshot, so it reflects later adds and
	 * removes.
	 */
	public Collection<ThirdPartyService> getThirdPartyServices()
	{
		return thirdPartyServices.values();
	}

	/**
	 * Boolean.TRUE.equals treats a null flag as false, so a service is listed only when both flags
	 * are explicitly true.
	 */
	public List<String> getAvailableByDefaultThirdPartyServiceIds()
	{
		List<String> thirdPartyServiceIds = new ArrayList<>();
		for (ThirdPartyService thirdPartyService : this.thirdPartyServices.values())
		{
			if (Boolean.TRUE.equals(thirdPartyService.getEnabled()) &&
				Boolean.TRUE.equals(thirdPartyService.getAvailableByDefault()))
			{
				thirdPartyServiceIds.add(thirdPartyService.getId());
			}
		}

		return thirdPartyServiceIds;
	}

	/**
	 * The configured Derby control service is marked read-only and given an id derived from its
	 * type; it is not written to the DAO, so it exists only in memory for this run.
	 */
	public void initializeThirdPartyServicesFromConfiguration()
	{
		LOGGER.info("Initializing Third-Party Services from configuration");

		DerbyControlService derbyControlServiceConfiguration = schedulerApplication.getConfiguration()
																				   .getDerbyControlServiceConfiguration();
		if (derbyControlServiceConfiguration != null)
		{
			derbyControlServiceConfiguration.setReadOnly(true);
			derbyControlServiceConfiguration.setId(getServiceIdForType(derbyControlServiceConfiguration));
			this.thirdPartyServices.put(derbyControlServiceConfiguration.getId(), derbyControlServiceConfiguration);
		}
	}

	/**
	 * Loads every stored service into the registry. Null entries from the DAO are skipped; each
	 * service is normalized, a missing scope defaults to USER, and enabled OIDC services get
	 * synchronization switched on for their authentication service.
	 */
	public void initializeThirdPartyServicesFromStore()
	{
		LOGGER.info("Initializing Third-Party Services from store");

		List<ThirdPartyService> thirdPartyServices = schedulerApplication.getSchedulerConfigurationDao()
																		 .getThirdPartyServices();

		for (ThirdPartyService thirdPartyService : thirdPartyServices)
		{
			if (thirdPartyService != null)
			{
				thirdPartyService.normalize();

				this.thirdPartyServices.put(thirdPartyService.getId(), thirdPartyService);

				// The scope is set after the put and still takes effect because the map holds the
				// same object; the default is not written back to the DAO here.
				if (thirdPartyService.getAuthenticationScope() == null)
				{
					thirdPartyService.setAuthenticationScope(ThirdPartyAuthenticationScope.USER);
				}

				enableUserServiceSynchronization(thirdPartyService);
			}
		}
	}

	/**
	 * Creates a credential from the OIDC token of a signed-in user and saves it through
	 * addUserCredential, so it is tested before it is stored. The credential takes its username
	 * from the OIDC user but its owner id from createdByUser. Only Microsoft and generic OIDC
	 * bearer users carry a token; any other type throws IllegalArgumentException before anything
	 * is saved.
	 */
	public void createAndSaveOidcThirdPartyUserCredential(ThirdPartyService thirdPartyService,
														  BearerUser userCredentialUser,
														  BearerUser createdByUser) throws ResponseException
	{
		ThirdPartyUserCredential userCredential = thirdPartyService.initializeDefaultUserCredential();

		Map<String, Object> tokenResponse = getTokenResponse(userCredentialUser);
		if (tokenResponse == null)
		{
			throw new IllegalArgumentException("BearerUser type not supported, " +
											   userCredentialUser.getClass().getSimpleName() +
											   " for " + thirdPartyService.getClass().getSimpleName());
		}

		boolean triggerUserServiceObjectSynchronization = false;

		// Whether the Google client had no session yet is read before addUserCredential, because
		// adding the credential creates that first session and would hide the condition.
		UserServiceClient userServiceClient = schedulerApplication.getUserServiceResource()
																  .getUserServiceClient(thirdPartyService.getAuthenticationServiceId());
		if (userServiceClient instanceof GoogleOidcUserServiceClient &&
			((GoogleOidcUserServiceClient) userServiceClient).getFirstThirdPartyServiceSession() == null)
		{
			triggerUserServiceObjectSynchronization = true;
		}

		userCredential.setOidcTokenResponse(tokenResponse);
		userCredential.setUsername(userCredentialUser.getName());
		userCredential.setUserId(createdByUser.getId());

		addUserCredential(thirdPartyService, userCredential, createdByUser);

		//Google synchronization is only triggered when the user service had no Third-Party Service session yet
		if (triggerUserServiceObjectSynchronization)
		{
			// The synchronization is scheduled five seconds later on the shared executor, so it
			// starts after the credential has been saved and this call has returned.
			schedulerApplication.getScheduledExecutorService().schedule(() ->
																		{
																			schedulerApplication.getUserServiceResource()
																								.triggerGoogleOidcSynchronization(
																									thirdPartyService.getAuthenticationServiceId());
																		},
																		5,
																		TimeUnit.SECONDS);
		}
	}

	/**
	 * Attaches a Purview download credential, built from a Microsoft OIDC user's token response,
	 * to the user's cached Purview credential and persists it. The Purview credential must already
	 * be in the cache and the bearer user must be an OidcMicrosoftBearerUser; otherwise the cast
	 * or the null credential throws. The session is then fetched to recompute its status and to
	 * log the download sign-in.
	 */
	public void savePurviewDownloadUserCredential(ThirdPartyService thirdPartyService,
												  BearerUser userCredentialUser,
												  BearerUser createdByUser) throws IOException
	{
		String userCredentialId = ThirdPartyUserCredential.getId(thirdPartyService, createdByUser.getId());
		PurviewUserCredential userCredential = (PurviewUserCredential) userCredentialCache.get(userCredentialId);

		PurviewDownloadUserCredential downloadUserCredential = new PurviewDownloadUserCredential();
		downloadUserCredential.setOidcTokenResponse(((OidcMicrosoftBearerUser) userCredentialUser).getTokenResponse());
		downloadUserCredential.setUsername(userCredentialUser.getName());

		userCredential.setDownloadUserCredential(downloadUserCredential);
		schedulerApplication.getSchedulerConfigurationDao().updateThirdPartyUserCredential(userCredential);

		ThirdPartyServiceSession<?, ?> session =
			getThirdPartyServiceSession(thirdPartyService.getId(), createdByUser.getId());
		session.calculateStatus();

		session.getLogger().addLog(iu.getFormattedString(thirdPartyService.getTranslationKey("Log.SignedInAsDownload"),
														 downloadUserCredential.getUsername(),
														 thirdPartyService.getAuthenticationScope()
																		  .toLocalizedString()));

		LOGGER.info(createdByUser.getName() +
					" signed into Purview downloadUserCredential with user: " +
					downloadUserCredential.getUsername());

		resetCache(thirdPartyService.getId());
	}

	/**
	 * Default check used when saving a credential, so service-scoped services also require MODIFY.
	 */
	public void verifyUserCredentialAddPermissions(BearerUser user, ThirdPartyService thirdPartyService) throws
		ResponseException
	{
		verifyUserCredentialAddPermissions(user, thirdPartyService, false);
	}

	/**
	 * Parses imported rows into service objects of the given type. The caller needs VIEW on the
	 * service and, when the service authenticates through a user service, VIEW on that user
	 * service too; a configured id with no matching user service gives 404. The session is
	 * initialized before parsing, and an IOException from building it reaches the framework
	 * unmapped.
	 */
	@POST
	@Path("/{thirdPartyServiceId}/parseImportedObjects")
	@Operation(
			operationId = "ParseImportedObjects",
			tags = {"Resources"},
			summary = "Parse Imported Third Party Objects",
			responses =
			@ApiResponse(
					description = "The parsed third party objects",
					content = @Content(schema = @Schema(implementation = ImportedObjectsParseResult.class))
			)
	)
	@SecurityRequirement(name = "Bearer_Token")
	public Response parseImportedObjects(@io.swagger.v3.oas.annotations.Parameter(hidden = true) @Auth BearerUser user,
										 @PathParam("thirdPartyServiceId") String thirdPartyServiceId,
										 @QueryParam("objectType") String serviceObjectType,
										 @io.swagger.v3.oas.annotations.Parameter(description = "The list of imported objects") List<String[]> objectRows) throws
		IOException
	{
		assertThirdPartyServiceIdLicensed(thirdPartyServiceId);
		try
		{
			ThirdPartyService thirdPartyService = getResponseThirdPartyService(thirdPartyServiceId);
			Set<Permission> thirdPartyServicePermissions =
				schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, thirdPartyService)
									.getUserPermissions();
			if (!(thirdPartyServicePermissions.contains(Permission.VIEW)))
			{
				throw new ResponseException(ExceptionUtils.buildForbiddenResponse(user.toString(), thirdPartyService));
			}

			String userServiceId = thirdPartyService.getAuthenticationServiceId();
			// A blank or whitespace-only id counts as no authentication service, so the second
			// permission check is skipped.
			if (userServiceId != null && !userServiceId.trim().isEmpty())
			{
				UserService userService = schedulerApplication.getUserServiceResource().getUserService(userServiceId);
				if (userService == null)
				{
					throw new ResponseException(ExceptionUtils.toResponse("cannotFindAuthenticationService",
																		  new HashMap<String, String>()
																		  {
																			  {
																				  put("userServiceId", thirdPartyService.getAuthenticationServiceId());
																			  }
																		  },
																		  Response.Status.NOT_FOUND));
				}

				Set<Permission> userServicePermissions = schedulerApplication.getSecurityPolicyUtil()
																			.setUserPermissions(user, userService)
																			.getUserPermissions();
				if (!userServicePermissions.contains(Permission.VIEW))
				{
					throw new ResponseException(ExceptionUtils.buildForbiddenResponse(user.toString(), userService));
				}
			}

			ThirdPartyServiceSession<?, ?> session = getThirdPartyServiceSession(thirdPartyService.getId(),
																				 user.getId(),
																				 true);

			LOGGER.info("Parsing " +
						serviceObjectType +
						" imported objects for " +
						thirdPartyService.getName());

			ImportedObjectsParseResult<?> parseResult = session.parseImportedObjects(serviceObjectType, objectRows);

			return Response.status(Response.Status.OK)
						   .type(MediaType.APPLICATION_JSON_TYPE)
						   .entity(parseResult)
						   .build();
		}
		catch (ResponseException e)
		{
			return e.getResponse();
		}
	}

	/**
	 * Fetches objects of the requested type from the remote API through the user's session,
	 * passing the request body as parameters. SUBMIT_JOB on the service is required, and any
	 * failure other than a ResponseException is logged and mapped to
	 * thirdPartyGetServiceObjectsError.
	 */
	@POST
	@Path("/{thirdPartyServiceId}/serviceObjects")
	@Operation(
			operationId = "ThirdPartyServiceObjects",
			tags = {"Resources"},
			summary = "Service Objects ",
			description = "Get objects used in the Third Party Service",
			responses =
			@ApiResponse(description = "The list of objects from the third party API",
						 content = @Content(array = @ArraySchema(schema = @Schema(implementation = List.class))))
	)
	@SecurityRequirement(name = "Bearer_Token")
	public Response getThirdPartyServiceObjects(@io.swagger.v3.oas.annotations.Parameter(hidden = true) @Auth BearerUser user,
												@io.swagger.v3.oas.annotations.Parameter(hidden = true) @Context HttpServletRequest request,
												@PathParam("thirdPartyServiceId") String thirdPartyServiceId,
												@QueryParam("objectType") String serviceObjectType,
												@io.swagger.v3.oas.annotations.Parameter(description = "The API request parameters") Map<String, Object> parameters)
	{
		assertThirdPartyServiceIdLicensed(thirdPartyServiceId);

		try
		{
			ThirdPartyService thirdPartyService = getResponseThirdPartyService(thirdPartyServiceId);

			Set<Permission> serviceUserPermissions = schedulerApplication.getSecurityPolicyUtil()
																		 .setUserPermissions(user, thirdPartyService)
																		 .getUserPermissions();
			if (!serviceUserPermissions.contains(Permission.SUBMIT_JOB))
			{
				return ExceptionUtils.buildForbiddenResponse();
			}

			ThirdPartyServiceSession<?, ?> session = getThirdPartyServiceSession(thirdPartyService.getId(),
																				 user.getId(),
																				 true);

			LOGGER.info("Requesting API resource " +
						serviceObjectType +
						", with user: " +
						session.getUserCredential().getUsername());

			Object serviceObjects = session.getObjects(serviceObjectType, parameters);

			return Response.status(Response.Status.OK)
						   .type(MediaType.APPLICATION_JSON_TYPE)
						   .entity(serviceObjects)
						   .build();
		}
		catch (ResponseException e)
		{
			return e.getResponse();
		}
		catch (Exception e)
		{
			LOGGER.error("Error getting third-party service objects", e);
			return ExceptionUtils.toResponse("thirdPartyGetServiceObjectsError", e);
		}
	}

	/**
	 * Forwards an arbitrary request to the remote API using the user's session. It needs
	 * SUBMIT_JOB, an enabled service and a licensed instance. A session result that is already a
	 * Response is returned as is; any other result is wrapped as JSON with status 200.
	 */
	@POST
	@Path("/{thirdPartyServiceId}/apiProxy")
	@Operation(
			operationId = "ThirdPartyServiceApiProxy",
			tags = {"Resources"},
			summary = "Third-Party API Proxy",
			description = "Make a proxy call to the Third-Party Service API",
			responses =
			@ApiResponse(description = "The response from the Third-Party Service API",
						 content = @Content(array = @ArraySchema(schema = @Schema(implementation = Map.class))))
	)
	@SecurityRequirement(name = "Bearer_Token")
	public Response proxyApiRequest(@io.swagger.v3.oas.annotations.Parameter(hidden = true) @Auth BearerUser user,
									@io.swagger.v3.oas.annotations.Parameter(hidden = true) @Context HttpServletRequest request,
									@PathParam("thirdPartyServiceId") String thirdPartyServiceId,
									@io.swagger.v3.oas.annotations.Parameter(description = "The API proxy request") ApiProxyRequest apiProxyRequest)
	{
		assertThirdPartyServiceIdLicensed(thirdPartyServiceId);

		try
		{
			ThirdPartyService thirdPartyService = getResponseThirdPartyService(thirdPartyServiceId);

			Set<Permission> serviceUserPermissions = schedulerApplication.getSecurityPolicyUtil()
																		 .setUserPermissions(user, thirdPartyService)
																		 .getUserPermissions();
			if (!serviceUserPermissions.contains(Permission.SUBMIT_JOB))
			{
				return ExceptionUtils.buildForbiddenResponse();
			}

			// A disabled service throws IllegalStateException, which the generic catch below turns
			// into a thirdPartyApiRequestError response.
			if (!thirdPartyService.getEnabled())
			{
				throw new IllegalStateException("Service is not enabled");
			}

			LOGGER.info("Proxying " +
						thirdPartyService.getPrintableServiceType() +
						" API " +
						apiProxyRequest.getMethod() +
						" " + apiProxyRequest.getEndpoint());

			ThirdPartyServiceSession<?, ?> session = getThirdPartyServiceSession(thirdPartyService.getId(),
																				 user.getId(),
																				 true);
			session.assertInstanceLicensed();

			Object apiResult = session.proxy(apiProxyRequest);
			if (apiResult instanceof Response)
			{
				return (Response) apiResult;
			}

			return Response.status(Response.Status.OK)
						   .type(MediaType.APPLICATION_JSON_TYPE)
						   .entity(apiResult)
						   .build();
		}
		catch (ResponseException e)
		{
			return e.getResponse();
		}
		catch (ThirdPartyRestException e)
		{
			LOGGER.error("Error during API request", e);

			TranslationResponseStatus translationResponse = new TranslationResponseStatus("thirdPartyApiRequestError");
			translationResponse.setCode(e.getStatus());
			translationResponse.setValues(new HashMap<>());

			translationResponse.getValues().put("exception", ExceptionUtils.getExceptionPrintableMessage(e, true));
			translationResponse.getValues().put("response", e.getResponse());

			return Response.status(Response.Status.BAD_REQUEST)
						   .type(MediaType.APPLICATION_JSON_TYPE)
						   .entity(translationResponse)
						   .build();
		}
		catch (Exception e)
		{
			LOGGER.error("Error during API request", e);
			return ExceptionUtils.toResponse("thirdPartyApiRequestError", e);
		}
	}

	/**
	 * Runs a service-specific action through the user's session and requires MODIFY; the result is
	 * serialized to JSON explicitly. The finally block resets the service's cache keys on success
	 * and on failure, so listings are rebuilt either way.
	 */
	@POST
	@Path("/{thirdPartyServiceId}/action")
	@Operation(
			operationId = "SendThirdPartyServiceActionRequest",
			tags = {"Resources"},
			summary = "Send Third-Party Action Request",
			responses =
			@ApiResponse(responseCode = "401",
						 description = "Incorrect user credentials, or user is not authorized to use this Third-Party Service")
	)
	@SecurityRequirement(name = "Bearer_Token")
	public Response handleActionRequest(@io.swagger.v3.oas.annotations.Parameter(hidden = true) @Auth BearerUser user,
										@PathParam("thirdPartyServiceId")
										@io.swagger.v3.oas.annotations.Parameter(description = "The ID of the Third-Party Service") String thirdPartyServiceId,
										@io.swagger.v3.oas.annotations.Parameter(description = "The action") ActionRequest<String> actionRequest)
	{
		assertThirdPartyServiceIdLicensed(thirdPartyServiceId);

		try
		{
			ThirdPartyService thirdPartyService = getResponseThirdPartyService(thirdPartyServiceId);

			Set<Permission> thirdPartyServicePermissions =
				schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, thirdPartyService)
									.getUserPermissions();
			if (!thirdPartyServicePermissions.contains(Permission.MODIFY))
			{
				throw new ResponseException(ExceptionUtils.buildForbiddenResponse(user.toString(), thirdPartyService));
			}

			ThirdPartyServiceSession<?, ?> session = getThirdPartyServiceSession(thirdPartyService.getId(),
																				 user.getId(),
																				 true);

			LOGGER.info("Handling action " + actionRequest.getAction() + " for " + thirdPartyService.getName());

			Object result = session.handleAction(actionRequest);

			return Response.status(Response.Status.OK)
						   .entity(SerializationUtils.toJson(result))
						   .type(MediaType.APPLICATION_JSON_TYPE)
						   .build();
		}
		catch (ResponseException e)
		{
			return e.getResponse();
		}
		catch (Exception e)
		{
			LOGGER.error("Error during third-party action request, " + actionRequest.getAction(), e);
			return ExceptionUtils.toResponse("thirdPartyServiceGenericError", e);
		}
		finally
		{
			resetCache(thirdPartyServiceId);
		}
	}

	@POST
	@Path("/{thirdPartyServiceId}/exportCsv")
	@Operation(
			operationId = "ExportThirdPartyServiceCsv",
			tags = {"Resources"},
			summary = "Export Third-Party Service CSV ",
			responses =
			@ApiResponse(responseCode = "401",
						 description = "Incorrect user credentials, or user is not authorized to use this Third-Party Service")
	)
	@SecurityRequirement(name = "Bearer_Token")
	@Produces(MediaType.APPLICATION_OCTET_STREAM)
	@Consumes(MediaType.APPLICATION_FORM_URLENCODED)
	public Response exportThirdPartyCsv(@io.swagger.v3.oas.annotations.Parameter(hidden = true) @Context HttpServletRequest req,
										@FormParam("token") String token,
										@PathParam("thirdPartyServiceId")
										@io.swagger.v3.oas.annotations.Parameter(description = "The ID of the Third-Party Service") String thirdPartyServiceId,
										@FormParam("optionsJson") String optionsJson) throws AuthenticationException
	{
		Optional<BearerUser> userOptional = schedulerApplication.getBearerAuthenticator()
																.authenticateWithUiToken(token, req);
		if (userOptional.isEmpty())
		{
			return ExceptionUtils.buildForbiddenResponse("Unauthenticated", thirdPartyServiceId);
		}

		BearerUser user = userOptional.get();
		assertThirdPartyServiceIdLicensed(thirdPartyServiceId);

		try
		{
			ThirdPartyService thirdPartyService = getResponseThirdPartyService(thirdPartyServiceId);

			Set<Permission> thirdPartyServicePermissions =
				schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, thirdPartyService)
									.getUserPermissions();
			if (!thirdPartyServicePermissions.contains(Permission.VIEW_SENSITIVE))
			{
				throw new ResponseException(ExceptionUtils.buildForbiddenResponse(user.toString(), thirdPartyService));
			}

			ThirdPartyServiceSession<?, ?> session = getThirdPartyServiceSession(thirdPartyService.getId(),
																				 user.getId(),
																				 true);

			LOGGER.info("Exporting third-party service CSV for " + thirdPartyService.getName());

			// The whole CSV is written into a StringWriter first and only then sent as UTF-8
			// bytes, so the full export is held in memory. The lambda runs when the response body
			// is written, after this method has returned, so errors there are only logged and
			// cannot change the response status.
			StreamingOutput streamingOutput = outputStream ->
			{
				try (Writer writer = new StringWriter();
					 CSVWriter csvWriter = new CSVWriter(writer);
					 BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(outputStream))
				{
					session.exportAsCsv(csvWriter, optionsJson);
					bufferedOutputStream.write(writer.toString().getBytes(StandardCharsets.UTF_8));
				}
				catch (Exception e)
				{
					LOGGER.error("Error during third-party service CSV export for " + thirdPartyService.getName(), e);
				}
			};

			// The file name is the service name, a dash, an eight-character short form of the id,
			// a space, and the current UTC time as yyyyMMdd-HHmmss; it is sanitized before .csv is
			// appended.
			DateTimeFormatter fileDateTimeFormatter = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss")
																	   .withZone(ZoneId.of("UTC"));
			String fileName =
				thirdPartyService.getName() + "-" + FormattingUtils.getShortId(thirdPartyService.getId(), 8) + " " +
				fileDateTimeFormatter.format(Instant.ofEpochMilli(DateTime.now(DateTimeZone.UTC).getMillis()));
			String sanitizedFileName = FormattingUtils.sanitizeFilename(fileName);

			return ResponseUtils.buildStreamingOutputResponse(streamingOutput, sanitizedFileName + ".csv");
		}
		catch (ResponseException e)
		{
			return e.getResponse();
		}
		catch (Exception e)
		{
			LOGGER.error("Error during third-party service CSV export", e);
			return ExceptionUtils.toResponse("thirdPartyServiceGenericError", e);
		}
	}

	/**
	 * Saves a credential posted as raw JSON for the caller. The JSON is deserialized before the
	 * try block, so a body that fails to parse is not turned into a ResponseException response
	 * here. The credential's owner is set to the caller whatever user id was posted.
	 */
	@POST
	@Path("/{thirdPartyServiceId}/userCredential")
	@Operation(
			operationId = "SaveThirdPartyUserCredential",
			tags = {"Resources"},
			summary = "Save Third-Party User Credential",
			description = "Save User Credential for Third-Party Service",
			responses =
			@ApiResponse(responseCode = "401",
						 description = "Incorrect user credential, or user is not authorized to use this Third-Party Service")
	)
	@SecurityRequirement(name = "Bearer_Token")
	public Response saveThirdPartyUserCredential(@io.swagger.v3.oas.annotations.Parameter(hidden = true) @Auth BearerUser user,
												 @PathParam("thirdPartyServiceId")
												 @io.swagger.v3.oas.annotations.Parameter(description = "The ID of the ThirdPartyService") String thirdPartyServiceId,
												 @io.swagger.v3.oas.annotations.Parameter(description = "The user credential", schema = @Schema(implementation = ThirdPartyUserCredential.class)) String userCredentialString)
	{
		assertThirdPartyServiceIdLicensed(thirdPartyServiceId);

		ThirdPartyUserCredential userCredential = SerializationUtils.fromJson(userCredentialString,
																			  ThirdPartyUserCredential.class);

		try
		{
			ThirdPartyService thirdPartyService = getResponseThirdPartyService(thirdPartyServiceId);

			verifyUserCredentialAddPermissions(user, thirdPartyService);

			schedulerApplication.getUserSettingsResource().getUser().set(user);

			userCredential.setUserId(user.getId());

			addUserCredential(thirdPartyService, userCredential, user);

			return Response.status(Response.Status.OK)
						   .type(MediaType.APPLICATION_JSON_TYPE)
						   .build();
		}
		catch (ResponseException e)
		{
			return e.getResponse();
		}
	}

	/**
	 * Runs RESET, TEST or REFRESH on the caller's credential. Permission is checked with
	 * ignoreModify, so users may act on a service-scoped credential without MODIFY. The session is
	 * initialized before the switch, and the response is the session with the caller's permissions
	 * attached.
	 */
	@POST
	@Path("/{thirdPartyServiceId}/userCredential/command")
	@Operation(
			operationId = "SendThirdPartyUserCredentialCommand",
			tags = {"Resources"},
			summary = "Send Third-Party User Credential Command",
			description = "Send a command for a third-party user credential",
			responses =
			@ApiResponse(responseCode = "401",
						 description = "Incorrect user credentials, or user is not authorized to use this Third-Party Service")
	)
	@SecurityRequirement(name = "Bearer_Token")
	public Response sendThirdPartyUserCredentialCommand(@io.swagger.v3.oas.annotations.Parameter(hidden = true) @Auth BearerUser user,
														@PathParam("thirdPartyServiceId")
														@io.swagger.v3.oas.annotations.Parameter(description = "The ID of the Third-Party Service") String thirdPartyServiceId,
														@io.swagger.v3.oas.annotations.Parameter(description = "The command") ActionRequest<UserCredentialAction> actionRequest)
	{
		assertThirdPartyServiceIdLicensed(thirdPartyServiceId);

		UserCredentialAction action = actionRequest.getAction();
		ThirdPartyServiceSession<?, ?> session = null;
		try
		{
			ThirdPartyService thirdPartyService = getResponseThirdPartyService(thirdPartyServiceId);
			verifyUserCredentialAddPermissions(user, thirdPartyService, true);

			session = getThirdPartyServiceSession(thirdPartyService.getId(), user.getId(), true);

			switch (action)
			{
				// RESET clears the session log, forces initialization and retests, so afterwards
				// the log holds only the new attempt.
				case RESET:
					session.getLog().clear();
					session.initialize(true);
					testSession(session);
					break;
				case TEST:
					// A map body is passed to the test with the caller's name added as
					// submittedBy; any other body runs the plain test.
					if (actionRequest.getBody() instanceof Map)
					{
						Map<String, Object> values = (Map<String, Object>) actionRequest.getBody();
						values.put("submittedBy", user.getName());
						testSession(session, values);
					}
					else
					{
						testSession(session);
					}
					break;
				// A refresh that returns false gives a 400 with the service's FailedToRefresh key;
				// on success the session is retested and control falls into the default case,
				// which only breaks.
				case REFRESH:
					if (!session.refreshToken())
					{
						return ExceptionUtils.toResponse(thirdPartyService.getUiTranslationKey("FailedToRefresh"),
														 Response.Status.BAD_REQUEST);
					}

					testSession(session);
				default:
					break;
			}

			ThirdPartyDetails result = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, session);
			return Response.status(Response.Status.OK)
						   .entity(SerializationUtils.toJson(result))
						   .type(MediaType.APPLICATION_JSON_TYPE)
						   .build();
		}
		catch (ResponseException e)
		{
			return e.getResponse();
		}
		catch (Exception e)
		{
			LOGGER.error("Error running third-party user credential action: " + action, e);

			// Once a session exists, the failure is written to its log and the error key names the
			// action, for example thirdPartyServiceSessionErrorREFRESH; when the session could not
			// be obtained, the generic key is used.
			String errorKey;
			if (session != null)
			{
				session.getLogger().addError(iu.getFormattedString("ThirdPartySession.Error.Command",
																   action.toLocalizableString().toLowerCase(),
																   ExceptionUtils.getExceptionPrintableMessage(e)));

				errorKey = "thirdPartyServiceSessionError" + action.name();
			}
			else
			{
				errorKey = "thirdPartyServiceGenericError";
			}

			return ExceptionUtils.toResponse(errorKey,
											 e,
											 Response.Status.BAD_REQUEST);
		}
		finally
		{
			resetCache(thirdPartyServiceId);
		}
	}

	/**
	 * Signs the caller out of a credential and deletes it. The scope path segment is lower camel
	 * case and is converted to an enum name, so service becomes SERVICE; a value matching no
	 * constant makes valueOf throw IllegalArgumentException, which this method does not catch.
	 * Deleting a service-scoped credential needs MODIFY; the user-scoped case has no permission
	 * check here.
	 */
	@DELETE
	@Path("/{thirdPartyServiceId}/userCredential/{scope}")
	@Operation(
			operationId = "DeleteThirdPartyUserCredential",
			tags = {"Resources"},
			summary = "Delete Third-Party User Credential",
			description = "Delete User Credential for Third-Party Service"
	)
	@SecurityRequirement(name = "Bearer_Token")
	public Response deleteThirdPartyUserCredential(@io.swagger.v3.oas.annotations.Parameter(hidden = true) @Auth BearerUser user,
												   @PathParam("thirdPartyServiceId")
												   @io.swagger.v3.oas.annotations.Parameter(description = "The ID of the ThirdPartyService") String thirdPartyServiceId,
												   @PathParam("scope")
												   @io.swagger.v3.oas.annotations.Parameter(description = "The scope of the user credential") String scope,
												   @io.swagger.v3.oas.annotations.Parameter(hidden = true) @Context HttpServletRequest req,
												   @Context UriInfo uriInfo)
	{
		assertThirdPartyServiceIdLicensed(thirdPartyServiceId);

		try
		{
			scope = CaseFormat.LOWER_CAMEL.to(CaseFormat.UPPER_UNDERSCORE, scope);
			ThirdPartyAuthenticationScope authenticationScope = ThirdPartyAuthenticationScope.valueOf(scope);

			ThirdPartyService thirdPartyService = getResponseThirdPartyService(thirdPartyServiceId);

			Set<Permission> serviceUserPermissions = schedulerApplication.getSecurityPolicyUtil()
																		 .setUserPermissions(user, thirdPartyService)
																		 .getUserPermissions();
			if (authenticationScope == ThirdPartyAuthenticationScope.SERVICE &&
				!serviceUserPermissions.contains(Permission.MODIFY))
			{
				return ExceptionUtils.buildForbiddenResponse(user.toString(), thirdPartyService);
			}

			String sessionId = ThirdPartyServiceSession.getId(thirdPartyService, user.getId());

			// The session is read from the cache before the service-wide clear below, so it can
			// still be signed out and logged after that clear has closed it and removed it from
			// the cache; it is then put back in its signed-out state.
			ThirdPartyServiceSession<?, ?> session = sessionCache.get(sessionId);

			if (thirdPartyService.getAuthenticationScope() ==
				ThirdPartyAuthenticationScope.SERVICE)
			{
				clearThirdPartyServiceSessionCache(thirdPartyService.getId());
			}

			if (session != null)
			{
				String userCredentialUsername = session.getUserCredential().getUsername();

				session.signOut();

				session.getLogger().addLog(iu.getFormattedString(session.getTranslationKey("Log.SignedOut"),
																 userCredentialUsername));
				sessionCache.put(sessionId, session);

				LOGGER.info(user.getName() + " signed out of userCredential user: " + userCredentialUsername);
			}

			// The credential id is derived from the scope named in the path, not the service's
			// current scope, so the request decides which stored row is deleted.
			String userCredentialId = ThirdPartyUserCredential.getId(thirdPartyServiceId,
																	 user.getId(),
																	 authenticationScope);
			schedulerApplication.getSchedulerConfigurationDao().deleteThirdPartyUserCredential(userCredentialId);

			ThirdPartyUserCredential eventResult = null;

			String responseKey;
			if (session != null)
			{
				responseKey = session.getUiTranslationKey("SignedOut");
				eventResult = schedulerApplication.getSecurityPolicyUtil()
												  .setUserPermissions(user, session.getUserCredential());
			}
			else
			{
				responseKey = "thirdPartySessionSignedOut";
			}

			// The event payload is an empty string when no cached session existed, because then no
			// credential object is at hand.
			schedulerApplication.getWebhookWorker()
								.triggerEvent(EventType.Type.THIRD_PARTY_USER_CREDENTIALS_DELETED,
											  eventResult == null ? "" : eventResult,
											  user.getName());

			resetCache(thirdPartyServiceId);

			TranslationResponseStatus statusModel = new TranslationResponseStatus(responseKey, new HashMap<>());
			statusModel.getValues().put("scope", authenticationScope.toLocalizedString());

			// For authorization-code OIDC services the response also carries the identity
			// provider's sign-out URL. The return address is the base URI with /api/ replaced by
			// /#oidcUserSignOut, so a base ending in /api/ becomes one ending in
			// /#oidcUserSignOut.
			if (thirdPartyService.getAuthenticationMethod() ==
				ThirdPartyAuthenticationMethod.OIDC_AUTHORIZATION_CODE)
			{
				String baseUri = ResourceUtils.getBaseUri(req, uriInfo);
				URI redirectUri = UriBuilder.fromUri(baseUri.replace("/api/", "/#oidcUserSignOut"))
											.build();

				// The cast requires the authentication service's client to be an
				// OidcUserServiceClient; any other client type throws ClassCastException.
				OidcUserServiceClient oidcUserServiceClient = (OidcUserServiceClient) schedulerApplication.getUserServiceResource()
																										  .getUserServiceClient(
																											  thirdPartyService.getAuthenticationServiceId());
				statusModel.setRedirectUrl(oidcUserServiceClient.getOAuthSignOutUrl(redirectUri.toString(), null));
			}

			return Response.status(Response.Status.OK)
						   .type(MediaType.APPLICATION_JSON_TYPE)
						   .entity(statusModel)
						   .build();
		}
		catch (ResponseException e)
		{
			return e.getResponse();
		}
	}

	/**
	 * Concise listing of the enabled services the caller may view. A cached body is returned when
	 * ResponseCache holds one for the current last-modified stamp and session; a CacheException
	 * signals a miss and the list is rebuilt. The ETag joins the stamp and the short session id,
	 * for example 42-abc, so each session gets its own entry.
	 */
	@GET
	@Path("/list")
	@Operation(
			operationId = "ListThirdPartyServices",
			tags = {"Resources", "Job Submission"},
			summary = "List Third-Party Services",
			description = "List active Third-Party Services",
			responses =
			@ApiResponse(description = "The list of Third-Party Services",
						 content = @Content(array = @ArraySchema(schema = @Schema(implementation = ThirdPartyDetails.class))))
	)
	@SecurityRequirement(name = "Bearer_Token")
	public Response ListThirdPartyServices(@io.swagger.v3.oas.annotations.Parameter(hidden = true) @Auth BearerUser user,
										   @io.swagger.v3.oas.annotations.Parameter(hidden = true) @Context HttpServletRequest request)
	{
		schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER_STANDARD);
		long lastModified = ResponseCache.getInstance().getLastModified(CacheKey.THIRD_PARTY_SERVICES);

		try
		{
			return ResponseCache.getInstance().getResponse(lastModified, request, user.getShortSessionId());
		}
		catch (CacheException e)
		{
			List<ThirdPartyService> allowedThirdPartyServices = new ArrayList<>();
			for (ThirdPartyService thirdPartyService : this.thirdPartyServices.values())
			{
				// A null enabled flag counts as disabled here.
				if (thirdPartyService.getEnabled() != null && thirdPartyService.getEnabled())
				{
					try
					{
						// A licence failure is swallowed by the outer catch of Throwable, so
						// unlicensed service types are simply left out; session errors are logged
						// by the inner catch and that service is left out too.
						assertThirdPartyServiceLicensed(thirdPartyService);
						try
						{
							// The two-argument lookup does not initialize, so building the list
							// never waits on remote services, but it does create and cache
							// sessions for services the caller has not used yet.
							ThirdPartyServiceSession<?, ?> session =
								getThirdPartyServiceSession(thirdPartyService.getId(), user.getId());

							ThirdPartyDetails result = schedulerApplication.getSecurityPolicyUtil()
																		   .setUserPermissions(user,
																							   session);
							if (result.getUserPermissions().contains(Permission.VIEW))
							{
								ThirdPartyService conciseThirdPartyService = result.getService();
								allowedThirdPartyServices.add(conciseThirdPartyService);
							}
						}
						catch (Exception sessionException)
						{
							LOGGER.error("Cannot handle " + thirdPartyService, sessionException);
						}
					}
					catch (Throwable ignored)
					{
					}
				}
			}


			return Response.status(Response.Status.OK)
						   .header("ETag", lastModified + "-" + user.getShortSessionId())
						   .type(MediaType.APPLICATION_JSON_TYPE)
						   .entity(SerializationUtils.toJson(ResponseUtils.getConciseList(allowedThirdPartyServices, Integer.MAX_VALUE)))
						   .build();
		}
	}

	/**
	 * Full details of every licensed service the caller may view, disabled ones included, sorted
	 * by service name. It shares the cache key and ETag scheme of ListThirdPartyServices.
	 */
	@GET
	@Operation(
			operationId = "GetThirdPartyServices",
			tags = {"Resources"},
			summary = "Get Third-Party Services",
			description = "Get full information of all Third-Party Services. Only use this method if the information " +
						  "returned by ListThirdPartyServices is not sufficient",
			responses =
			@ApiResponse(description = "The list of Third-Party Services",
						 content = @Content(array = @ArraySchema(schema = @Schema(implementation = ThirdPartyDetails.class))))
	)
	@SecurityRequirement(name = "Bearer_Token")
	public Response getThirdPartyServices(@io.swagger.v3.oas.annotations.Parameter(hidden = true) @Auth BearerUser user,
										  @io.swagger.v3.oas.annotations.Parameter(hidden = true) @Context HttpServletRequest request)
	{
		schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER_STANDARD);
		long lastModified = ResponseCache.getInstance().getLastModified(CacheKey.THIRD_PARTY_SERVICES);
		try
		{
			return ResponseCache.getInstance().getResponse(lastModified, request, user.getShortSessionId());
		}
		catch (CacheException e)
		{
			List<ThirdPartyDetails> allowedThirdPartyDetails = new ArrayList<>();
			for (ThirdPartyService thirdPartyService : this.thirdPartyServices.values())
			{
				try
				{
					assertThirdPartyServiceLicensed(thirdPartyService);
					try
					{
						ThirdPartyServiceSession<?, ?> session =
							getThirdPartyServiceSession(thirdPartyService.getId(), user.getId());

						ThirdPartyDetails result =
							schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, session);
						if (result.getUserPermissions().contains(Permission.VIEW))
						{
							allowedThirdPartyDetails.add(result);
						}
					}
					catch (Exception sessionException)
					{
						LOGGER.error("Cannot handle " + thirdPartyService, sessionException);
					}
				}
				catch (Throwable ignored)
				{
				}
			}

			SortingUtils.sortList(allowedThirdPartyDetails, details -> details.getService().getName());

			return Response.status(Response.Status.OK)
						   .header("ETag", lastModified + "-" + user.getShortSessionId())
						   .type(MediaType.APPLICATION_JSON_TYPE)
						   .entity(SerializationUtils.toJson(allowedThirdPartyDetails))
						   .build();
		}
	}

	/**
	 * Creates a service from raw JSON. The caller must be the internal system user or hold MODIFY
	 * on the built-in resources scope or the all-third-party-services scope. Names must be unique
	 * within one service class: two SMTP services cannot share a name, but an SMTP and an ECC
	 * service can. The service is stored, put into the registry and given its first session, and
	 * the response is the caller's view of that session.
	 */
	@POST
	@Consumes(MediaType.APPLICATION_JSON)
	@Operation(
			operationId = "AddThirdPartyService",
			tags = {"Resources"},
			summary = "Add Third-Party Service",
			description = "Add a new Third-Party Service",
			responses =
			{
				@ApiResponse(description = "The Third-Party Service that was added",
							 content = @Content(schema = @Schema(implementation = ThirdPartyDetails.class))),
				@ApiResponse(responseCode = "400", description = "A Third-Party Service with the same name already exists")
			}
	)
	@SecurityRequirement(name = "Bearer_Token")
	public Response addThirdPartyService(@io.swagger.v3.oas.annotations.Parameter(hidden = true) @Auth BearerUser user,
										 @io.swagger.v3.oas.annotations.Parameter(description = "The Third-Party Service to add", schema = @Schema(implementation = ThirdPartyService.class)) String thirdPartyServiceString) throws
		IOException
	{
		// The JSON is patched before deserialization so that an old type name still maps to a
		// known service class.
		thirdPartyServiceString = patchThirdPartyServiceJson(thirdPartyServiceString);

		ThirdPartyService thirdPartyService = SerializationUtils.fromJson(thirdPartyServiceString,
																		  ThirdPartyService.class);

		thirdPartyService.normalize();
		assertThirdPartyServiceLicensed(thirdPartyService);

		Set<Identifier> resourceIdentifiers = new HashSet<>();
		resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.RESOURCES));
		resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.ALL_THIRD_PARTY_SERVICES));

		// SystemBearerUser skips the policy check; migrateMicrosoftUserServices adds its Purview
		// services as that user during construction.
		if (!(user instanceof SystemBearerUser) && !(schedulerApplication.getSecurityPolicyUtil().isAnyAllowed(user.getIdentifiers(),
																											   resourceIdentifiers,
																											   Permission.MODIFY)))
		{
			return ExceptionUtils.buildForbiddenResponse(user.toString(), thirdPartyService);
		}

		try
		{
			FormattingUtils.trimAllStrings(thirdPartyService);
			// Validation and the duplicate-name check share one try, so a ResponseException from
			// either becomes the response.
			thirdPartyService.isValid(false);

			for (ThirdPartyService existingService : thirdPartyServices.values())
			{
				if (existingService.getClass().equals(thirdPartyService.getClass()))
				{
					if (existingService.getName()
									   .equals(thirdPartyService.getName()))
					{
						return ExceptionUtils.toResponse(thirdPartyService.getUiTranslationKey("NameExists"),
														 Response.Status.BAD_REQUEST);
					}
				}
			}
		}
		catch (ResponseException e)
		{
			return e.getResponse();
		}

		// The id is assigned only after validation and the duplicate check, replacing any id in
		// the posted JSON.
		thirdPartyService.setId(getServiceIdForType(thirdPartyService));

		if (thirdPartyService.getAuthenticationScope() == null)
		{
			thirdPartyService.setAuthenticationScope(ThirdPartyAuthenticationScope.USER);
		}

		// The DAO insert comes before the map put, so a failing insert leaves the registry
		// unchanged.
		schedulerApplication.getSchedulerConfigurationDao().addThirdPartyService(thirdPartyService);
		this.thirdPartyServices.put(thirdPartyService.getId(), thirdPartyService);

		ThirdPartyServiceSession<?, ?> session = initAddedThirdPartyService(thirdPartyService, user);

		ThirdPartyService eventResult = schedulerApplication.getSecurityPolicyUtil()
															.setUserPermissions(user, thirdPartyService);
		schedulerApplication.getWebhookWorker()
							.triggerEvent(EventType.Type.THIRD_PARTY_SERVICE_ADDED, eventResult, user.getName());

		// Only the list key is reset, which makes both list endpoints rebuild their bodies.
		ResponseCache.getInstance().resetKeyId(CacheKey.THIRD_PARTY_SERVICES);

		ThirdPartyDetails result = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, session);

		// For a disabled service the status in the response is reset, so it does not show status
		// from the session built above.
		if (!eventResult.getEnabled())
		{
			result.getStatus().reset();
			result.getStatus().reset();
		}

		return Response.status(Response.Status.OK)
					   .type(MediaType.APPLICATION_JSON_TYPE)
					   .entity(SerializationUtils.toJson(result))
					   .build();
	}

	/**
	 * Updates a service in place. The posted service is validated and checked for a name clash
	 * within the same class, OIDC client-credential services are forced to service scope, and the
	 * stored object takes the changes. For an enabled service, changed credential-sensitive fields
	 * mark credentials stale, client-credential services sign in again, and other signed-in
	 * sessions are reinitialized and retested, with test errors only logged. The response is the
	 * caller's session view after the update.
	 */
	@PUT
	@Path("/{thirdPartyServiceId}")
	@Operation(
			operationId = "UpdateThirdPartyService",
			tags = {"Resources"},
			summary = "Update Third-Party Service",
			description = "Update the Third-Party Service with the specified ID",
			responses = {
					@ApiResponse(description = "The updated Third-Party Service",
								 content = @Content(schema = @Schema(implementation = ThirdPartyDetails.class))),
					@ApiResponse(responseCode = "404",
								 description = "Cannot find Third-Party Service with the specified ID")
			}
	)
	@SecurityRequirement(name = "Bearer_Token")
	public Response updateThirdPartyService(@io.swagger.v3.oas.annotations.Parameter(hidden = true) @Auth BearerUser user,
											@io.swagger.v3.oas.annotations.Parameter(description = "The ID of the Third-Party Service to update")
											@PathParam("thirdPartyServiceId") String thirdPartyServiceId,
											@io.swagger.v3.oas.annotations.Parameter(description = "The information to update the Third-Party Service with", schema = @Schema(implementation = ThirdPartyService.class)) String thirdPartyServiceString) throws
		IOException
	{
		// The licence check uses the stored service's type; an unknown id falls through to the
		// general third-party licence check before the 404 below.
		assertThirdPartyServiceIdLicensed(thirdPartyServiceId);

		ThirdPartyService thirdPartyService = SerializationUtils.fromJson(thirdPartyServiceString,
																		  ThirdPartyService.class);

		try
		{
			ThirdPartyService originalThirdPartyService = getResponseThirdPartyService(thirdPartyServiceId);

			Set<Permission> thirdPartyServicePermissions =
				schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, originalThirdPartyService)
									.getUserPermissions();
			if (!thirdPartyServicePermissions.contains(Permission.MODIFY))
			{
				return ExceptionUtils.buildForbiddenResponse(user.toString(), thirdPartyService);
			}

			FormattingUtils.trimAllStrings(thirdPartyService);
			thirdPartyService.isValid(true);

			// When getTrimmedText yields null the clash check is skipped; the loop ignores the
			// service being updated and services of other classes.
			String name = FormattingUtils.getTrimmedText(thirdPartyService.getName());
			if (name != null)
			{
				for (ThirdPartyService existingService : thirdPartyServices.values())
				{
					if (existingService.getId().equals(thirdPartyServiceId))
					{
						continue;
					}

					if (!existingService.getClass().equals(thirdPartyService.getClass()))
					{
						continue;
					}

					if (existingService.getName()
									   .equals(thirdPartyService.getName()))
					{
						return ExceptionUtils.toResponse(thirdPartyService.getUiTranslationKey("NameExists"),
														 Response.Status.BAD_REQUEST);
					}
				}
			}

			// Client-credential sign-in always runs at service scope here, so a requested USER
			// scope is overridden and the override is noted in the session log.
			if (thirdPartyService.getAuthenticationMethod() ==
				ThirdPartyAuthenticationMethod.OIDC_CLIENT_CREDENTIALS)
			{
				if (ThirdPartyAuthenticationScope.USER.equals(thirdPartyService.getAuthenticationScope()))
				{
					try
					{
						ThirdPartyServiceSession<?, ?> session =
							getThirdPartyServiceSession(originalThirdPartyService.getId(), user.getId());
						session.getLogger()
							   .addLog(
								   iu.getFormattedString("ThirdPartyService.Log.OverwritingAuthScope",
														 ThirdPartyAuthenticationScope.SERVICE.toLocalizedString()));
					}
					catch (IOException e)
					{
						LOGGER.error("Cannot retrieve session", e);
					}

				}

				thirdPartyService.setAuthenticationScope(ThirdPartyAuthenticationScope.SERVICE);
			}

			// The boolean from updateUserCredentialSensitiveFields decides below whether stored
			// credentials are marked stale.
			originalThirdPartyService.update(thirdPartyService);
			boolean userCredentialsStale =
				originalThirdPartyService.updateUserCredentialSensitiveFields(thirdPartyService);

			originalThirdPartyService.normalize();

			schedulerApplication.getSchedulerConfigurationDao().updateThirdPartyService(originalThirdPartyService);

			// Disabled services skip stale marking and sign-in; their session is fetched below
			// only to build the response.
			if (originalThirdPartyService.getEnabled())
			{
				if (userCredentialsStale)
				{
					setUserCredentialsStale(thirdPartyServiceId);
				}

				if (originalThirdPartyService.getAuthenticationMethod() ==
					ThirdPartyAuthenticationMethod.OIDC_CLIENT_CREDENTIALS)
				{
					signInWithOidcClientCredentials(user, originalThirdPartyService);
				}
				else
				{
					try
					{
						ThirdPartyServiceSession<?, ?> session =
							getThirdPartyServiceSession(originalThirdPartyService.getId(),
														user.getId());

						// Only a signed-in session whose credentials were not just marked stale is
						// reinitialized and retested; marking credentials stale has already
						// cleared the cached sessions.
						if (!userCredentialsStale && originalThirdPartyService.getEnabled() && session.getSignedIn())
						{
							session.initialize(true);
							testSession(session);
						}
					}
					catch (Exception e)
					{
						LOGGER.error("Error testing third-party user credential after update", e);
					}
				}
			}

			// Fetched again after the branches above, because stale marking or client-credential
			// sign-in may have replaced the cached session.
			ThirdPartyServiceSession<?, ?> session =
				getThirdPartyServiceSession(originalThirdPartyService.getId(), user.getId());

			enableUserServiceSynchronization(originalThirdPartyService);

			ThirdPartyService eventResult = schedulerApplication.getSecurityPolicyUtil()
																.setUserPermissions(user, originalThirdPartyService);
			schedulerApplication.getWebhookWorker()
								.triggerEvent(EventType.Type.THIRD_PARTY_SERVICE_MODIFIED, eventResult, user.getName());

			resetCache(thirdPartyServiceId);

			ThirdPartyDetails result = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, session);

			if (!eventResult.getEnabled())
			{
				result.getStatus().reset();
			}

			return Response.status(Response.Status.OK)
						   .type(MediaType.APPLICATION_JSON_TYPE)
						   .entity(SerializationUtils.toJson(result))
						   .build();
		}
		catch (ResponseException e)
		{
			return e.getResponse();
		}
	}

	/**
	 * Deletes a service only when no unfinished job and no draft or active legal hold refers to
	 * it; each check throws a ResponseException listing the names, which becomes the response.
	 */
	@DELETE
	@Path("/{thirdPartyServiceId}")
	@Operation(
			operationId = "DeleteThirdPartyService",
			tags = {"Resources"},
			summary = "Delete Third-Party Service",
			description = "Delete the Third-Party Service with the specified ID",
			responses = {
					@ApiResponse(description = "The deletion status",
								 content = @Content(schema = @Schema(implementation = ResponseStatus.class))),
					@ApiResponse(responseCode = "404",
								 description = "Cannot find Third-Party Service with the specified ID")
			}
	)
	@SecurityRequirement(name = "Bearer_Token")
	public Response deleteThirdPartyService(@io.swagger.v3.oas.annotations.Parameter(hidden = true) @Auth BearerUser user,
											@PathParam("thirdPartyServiceId") String thirdPartyServiceId)
	{
		assertThirdPartyServiceIdLicensed(thirdPartyServiceId);

		try
		{
			ThirdPartyService thirdPartyService = getResponseThirdPartyService(thirdPartyServiceId);
			Set<Permission> thirdPartyServicePermissions =
				schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, thirdPartyService)
									.getUserPermissions();
			if (!thirdPartyServicePermissions.contains(Permission.MODIFY))
			{
				return ExceptionUtils.buildForbiddenResponse(user.toString(), thirdPartyService);
			}

			verifyNotUsedInJobs(user, thirdPartyService);
			verifyNotUsedInLegalHolds(user, thirdPartyService);

			// Credentials are deleted before the service row, then the registry entry and the
			// cached sessions go; the event carries the service object as it was before removal.
			schedulerApplication.getSchedulerConfigurationDao().deleteThirdPartyUserCredentials(thirdPartyServiceId);
			schedulerApplication.getSchedulerConfigurationDao().deleteThirdPartyService(thirdPartyServiceId);
			this.thirdPartyServices.remove(thirdPartyServiceId);
			clearThirdPartyServiceSessionCache(thirdPartyServiceId);

			ThirdPartyService eventResult = schedulerApplication.getSecurityPolicyUtil()
																.setUserPermissions(user, thirdPartyService);
			schedulerApplication.getWebhookWorker()
								.triggerEvent(EventType.Type.THIRD_PARTY_SERVICE_DELETED, eventResult, user.getName());

			resetCache(thirdPartyServiceId);

			return Response.status(Response.Status.OK)
						   .type(MediaType.APPLICATION_JSON_TYPE)
						   .build();
		}
		catch (ResponseException e)
		{
			return e.getResponse();
		}
	}

	private void testSession(ThirdPartyServiceSession<?, ?> session) throws ResponseException
	{
		testSession(session, null);
	}

	/**
	 * Runs the session's remote test and records the outcome. A session that is not signed in
	 * gives a 400 thirdPartyServiceSessionErrorTEST. A ResponseException from the test passes
	 * through unchanged; any other failure is logged to the server log and the session log and
	 * wrapped in the same 400. The service's response cache keys are reset in every case.
	 */
	private void testSession(ThirdPartyServiceSession<?, ?> session, Map<String, Object> values) throws
		ResponseException
	{
		// Link sessions are never tested
		if (session instanceof LinkServiceSession)
		{
			return;
		}

		try
		{
			if (!session.getSignedIn())
			{
				throw new ResponseException(ExceptionUtils.toResponse("thirdPartyServiceSessionErrorTEST",
																	  new IllegalStateException(iu.getString("ThirdPartySession.Error.NotSignedIn")),
																	  Response.Status.BAD_REQUEST));
			}

			long startMillis = DateTime.now(DateTimeZone.UTC).getMillis();
			String testResponse = session.test(values);
			// Duration in seconds, logged with two decimals: a test of 1,234 ms logs 1.23.
			double durationSeconds = (DateTime.now(DateTimeZone.UTC).getMillis() - startMillis) / 1_000.0;

			session.getLogger().addLog(iu.getFormattedString(session.getTranslationKey("Log.TestSuccess"),
															 String.format("%.2f", durationSeconds)));

			if (testResponse != null && !testResponse.isEmpty())
			{
				session.getLogger().addLog(testResponse);
			}

			// A successful test clears the stale flag and writes the credential back, so the
			// stored row no longer shows it as stale.
			if (session.getStale())
			{
				session.setStale(false);
				schedulerApplication.getSchedulerConfigurationDao()
									.updateThirdPartyUserCredential(session.getUserCredential());
			}

			session.calculateStatus();
			session.calculateAuthStatus();

			// Service changes reported by the session are written on a separate thread, so the
			// caller does not wait for the DAO write; synchronizing on the service object keeps
			// two such threads from applying updates to the same service at once.
			Thread updateThread = new Thread(() ->
											 {
												 synchronized (session.getService())
												 {
													 updateThirdPartyServiceInternal(session.getService(),
																					 session.getUpdatedThirdPartyService());
												 }
											 });
			updateThread.start();
		}
		catch (ResponseException e)
		{
			throw e;
		}
		catch (Exception e)
		{
			LOGGER.error("Error testing third-party service user credential", e);

			session.getLogger().addError(iu.getFormattedString("ThirdPartySession.Error.Test",
															   ExceptionUtils.getExceptionPrintableMessage(e)));
			throw new ResponseException(ExceptionUtils.toResponse("thirdPartyServiceSessionErrorTEST",
																  e,
																  Response.Status.BAD_REQUEST));
		}
		finally
		{
			resetCache(session.getServiceId());
		}
	}

	/**
	 * Resets both the single-service key and the list key, so this service's entry and both list
	 * endpoints rebuild their cached bodies.
	 */
	public void resetCache(String serviceId)
	{
		ResponseCache.getInstance().resetKeyId(CacheKey.THIRD_PARTY_SERVICE, serviceId);
		ResponseCache.getInstance().resetKeyId(CacheKey.THIRD_PARTY_SERVICES);
	}

	/**
	 * Adding or acting on a credential needs VIEW plus either SUBMIT_JOB or STAGE_JOB. For a
	 * service-scoped service MODIFY is also needed, unless ignoreModify is set.
	 */
	private void verifyUserCredentialAddPermissions(BearerUser user,
													ThirdPartyService thirdPartyService,
													boolean ignoreModify) throws ResponseException
	{
		Set<Permission> serviceUserPermissions = schedulerApplication.getSecurityPolicyUtil()
																	 .setUserPermissions(user, thirdPartyService)
																	 .getUserPermissions();

		if (!serviceUserPermissions.contains(Permission.VIEW) ||
			(!serviceUserPermissions.contains(Permission.SUBMIT_JOB) &&
			 !serviceUserPermissions.contains(Permission.STAGE_JOB)))
		{
			throw new ResponseException(ExceptionUtils.buildForbiddenResponse(user.toString(), thirdPartyService));
		}

		if (!ignoreModify)
		{
			if (thirdPartyService.getAuthenticationScope() ==
				ThirdPartyAuthenticationScope.SERVICE &&
				!serviceUserPermissions.contains(Permission.MODIFY))
			{
				throw new ResponseException(ExceptionUtils.buildForbiddenResponse(user.toString(), thirdPartyService));
			}
		}
	}

	/**
	 * Only OIDC sessions can create a client-credential credential; other session types are left
	 * alone. The session's status is reset and initialization is forced before the credential is
	 * created and saved through addUserCredential. Any failure, including a failed test inside
	 * addUserCredential, is stored as the session's status error and logged instead of thrown, so
	 * the add and update endpoints still return.
	 */
	private void signInWithOidcClientCredentials(BearerUser user, ThirdPartyService thirdPartyService) throws
		IOException
	{
		ThirdPartyServiceSession<?, ?> session =
			getThirdPartyServiceSession(thirdPartyService.getId(), user.getId());
		if (session instanceof OidcThirdPartyServiceSession)
		{
			try
			{
				session.getStatus().reset();

				OidcThirdPartyServiceSession<?, ?> oidcSession = (OidcThirdPartyServiceSession<?, ?>) session;
				oidcSession.initialize(true);

				ThirdPartyUserCredential userCredential = oidcSession.createOidcClientCredential();
				if (userCredential != null)
				{
					userCredential.setUserId(user.getId());
					addUserCredential(thirdPartyService, userCredential, user);
				}
			}
			catch (Exception e)
			{
				session.getStatus().setError(ExceptionUtils.getExceptionPrintableMessage(e));
				LOGGER.error("Error signing with oidc client credential", e);
			}
		}
	}

	/**
	 * Switches on user and object synchronization for the OIDC authentication service of an
	 * enabled service, through an update made as the system user. Nothing happens when the service
	 * is disabled or not OIDC, when the user service cannot be found, or when both flags are
	 * already on; one flag on and the other off still triggers the update. Failures are only
	 * logged, so loading or adding the service goes on.
	 */
	private void enableUserServiceSynchronization(ThirdPartyService thirdPartyService)
	{
		if (Boolean.TRUE.equals(thirdPartyService.getEnabled()) && thirdPartyService.usingOidcAuthenticationMethod())
		{
			UserService userService = schedulerApplication.getUserServiceResource()
														  .getUserService(thirdPartyService.getAuthenticationServiceId());
			if (userService == null)
			{
				return;
			}

			if (Boolean.TRUE.equals(userService.getSynchronizeUsers()) &&
				Boolean.TRUE.equals(userService.getSynchronizeObjects()))
			{
				return;
			}

			try
			{
				switch (thirdPartyService.getOidcAuthMethodType())
				{
					case OIDC_MICROSOFT:
						MicrosoftUserService microsoftUserServiceUpdate = new MicrosoftUserService();
						microsoftUserServiceUpdate.setId(thirdPartyService.getAuthenticationServiceId());
						microsoftUserServiceUpdate.setSynchronizeUsers(true);
						microsoftUserServiceUpdate.setSynchronizeObjects(true);

						// The returned Response is closed at once and its status is not checked.
						schedulerApplication.getUserServiceResource()
											.updateMicrosoftUserService(new SystemBearerUser(),
																		true,
																		microsoftUserServiceUpdate)
											.close();
						break;
					case OIDC_GOOGLE:
						OidcUserService oidcUserServiceUpdate = new OidcUserService();
						oidcUserServiceUpdate.setId(thirdPartyService.getAuthenticationServiceId());
						oidcUserServiceUpdate.setSynchronizeUsers(true);
						oidcUserServiceUpdate.setSynchronizeObjects(true);
						oidcUserServiceUpdate.setLinkProfilesWithSyncedUsers(true);

						// A missing search delay or one under 5 is replaced by 30 before the
						// update is sent.
						if (oidcUserServiceUpdate.getSearchDelay() == null ||
							oidcUserServiceUpdate.getSearchDelay() < 5)
						{
							oidcUserServiceUpdate.setSearchDelay(30);
						}

						schedulerApplication.getUserServiceResource()
											.updateOidcUserService(new SystemBearerUser(),
																   true,
																   oidcUserServiceUpdate)
											.close();
						break;
					default:
						break;
				}
			}
			catch (Exception e)
			{
				LOGGER.error("Failed to auto-enable user and object synchronization for " +
							 thirdPartyService.getName() + " (" + thirdPartyService.getId() + ")" +
							 " userService: " + thirdPartyService.getAuthenticationServiceId(), e);
			}
		}

	}

	/**
	 * Derives the id from the service class's simple name through UidUtils.fromString and replaces
	 * its first four characters with 1000, so a derived abcd5678 becomes 10005678. When that id is
	 * already in the registry, a random id is used instead.
	 */
	private String getServiceIdForType(ThirdPartyService thirdPartyService)
	{
		String serviceId = UidUtils.fromString(thirdPartyService.getClass().getSimpleName());

		serviceId = "1000" + serviceId.substring(4);
		if (thirdPartyServices.containsKey(serviceId))
		{
			serviceId = UidUtils.getRandom();
		}

		return serviceId;
	}

	/**
	 * Builds the first session for a newly added service before any scope change, then applies the
	 * same client-credential rule as the update endpoint: a USER scope is replaced by SERVICE, the
	 * override is logged in the session, and the session signs in. Synchronization is enabled
	 * last, and the session built at the start is returned.
	 */
	private ThirdPartyServiceSession<?, ?> initAddedThirdPartyService(ThirdPartyService thirdPartyService,
																	  BearerUser user) throws IOException
	{
		ThirdPartyServiceSession<?, ?> session = getThirdPartyServiceSession(thirdPartyService.getId(), user.getId());

		if (thirdPartyService.getAuthenticationMethod() ==
			ThirdPartyAuthenticationMethod.OIDC_CLIENT_CREDENTIALS)
		{
			if (ThirdPartyAuthenticationScope.USER.equals(thirdPartyService.getAuthenticationScope()))
			{
				session.getLogger()
					   .addLog(iu.getFormattedString("ThirdPartyService.Log.OverwritingAuthScope",
													 ThirdPartyAuthenticationScope.SERVICE.toLocalizedString()));
			}

			thirdPartyService.setAuthenticationScope(ThirdPartyAuthenticationScope.SERVICE);
		}

		if (thirdPartyService.getAuthenticationMethod() ==
			ThirdPartyAuthenticationMethod.OIDC_CLIENT_CREDENTIALS)
		{
			signInWithOidcClientCredentials(user, thirdPartyService);
		}

		enableUserServiceSynchronization(thirdPartyService);

		return session;
	}

	/**
	 * Throws when unfinished jobs use the service; one name selects the singular key and two or
	 * more select the plural, with names joined by a comma and a space.
	 */
	private void verifyNotUsedInJobs(BearerUser user, ThirdPartyService thirdPartyService) throws ResponseException
	{
		Set<String> jobNames = getNamesOfJobsUsingThirdPartyService(user, thirdPartyService);
		if (jobNames.isEmpty())
		{
			return;
		}

		String errorKey;
		if (jobNames.size() == 1)
		{
			errorKey = "ErrorDeletingUsedByJob";
		}
		else
		{
			errorKey = "ErrorDeletingUsedByJobs";
		}

		Map<String, String> properties = new HashMap<>();
		properties.put("jobNames", String.join(", ", jobNames));

		throw new ResponseException(ExceptionUtils.toResponse(thirdPartyService.getUiTranslationKey(errorKey),
															  properties));
	}

	private void verifyNotUsedInLegalHolds(BearerUser user, ThirdPartyService thirdPartyService) throws ResponseException
	{
		Set<String> legalHoldNames = getNamesOfLegalHoldsUsingThirdPartyService(user, thirdPartyService);
		if (legalHoldNames.isEmpty())
		{
			return;
		}

		String errorKey;
		if (legalHoldNames.size() == 1)
		{
			errorKey = "ErrorDeletingUsedByLegalHold";
		}
		else
		{
			errorKey = "ErrorDeletingUsedByLegalHolds";
		}

		Map<String, String> properties = new HashMap<>();
		properties.put("names", String.join(", ", legalHoldNames));

		throw new ResponseException(ExceptionUtils.toResponse(thirdPartyService.getUiTranslationKey(errorKey),
															  properties));
	}

	/**
	 * Scans unfinished jobs for a session parameter of the service's parameter type. Only the
	 * first displayable parameter of that type is compared with the service id. Jobs the user
	 * cannot view, or all jobs when the user is null, are listed under one translated placeholder.
	 * The TreeSet sorts the names and keeps one placeholder, so three hidden jobs give a single
	 * entry, which the caller reports with the singular key.
	 */
	private Set<String> getNamesOfJobsUsingThirdPartyService(BearerUser user, ThirdPartyService thirdPartyService)
	{
		Set<String> jobNames = new TreeSet<>();

		ParameterType parameterType = thirdPartyService.getParameterType();
		// Services without a parameter type are not checked against jobs and give an empty set.
		if (parameterType != null)
		{
			for (JobDetailsModel job : schedulerApplication.getJobResource().getNonFinishedJobs())
			{
				boolean containsServiceParameter = false;

				for (Parameter sessionParameter : job.getSettings().getSessionParameters())
				{
					if (sessionParameter.getDisplayCondition().getDisplayable() &&
						sessionParameter.getParameterType().equals(parameterType))
					{
						containsServiceParameter = thirdPartyService.getId().equals(sessionParameter.getValue());
						break;
					}
				}

				if (containsServiceParameter)
				{
					if (user == null)
					{
						jobNames.add(iu.getString("Job.Name.Other"));
					}
					else
					{
						JobModel jobModel = schedulerApplication.getSecurityPolicyUtil()
																.setUserPermissionsInternal(user, job.getSettings());
						if (jobModel.getUserPermissions().contains(Permission.VIEW))
						{
							jobNames.add(jobModel.getName());
						}
						else
						{
							jobNames.add(iu.getString("Job.Name.Other"));
						}
					}
				}
			}
		}

		return jobNames;
	}

	/**
	 * Only legal holds in DRAFT or ACTIVE state whose SMTP server id equals this service's id
	 * count; as in the job check, names the user cannot view collapse into one placeholder.
	 */
	private Set<String> getNamesOfLegalHoldsUsingThirdPartyService(BearerUser user, ThirdPartyService thirdPartyService)
	{
		Set<String> legalHoldNames = new TreeSet<>();

		for (LegalHold legalHold : schedulerApplication.getLegalHoldResource().getLegalHolds())
		{
			if (legalHold.getSmtpServerId() != null &&
				legalHold.getSmtpServerId().equals(thirdPartyService.getId()) &&
				(legalHold.getState() == LegalHoldState.DRAFT || legalHold.getState() == LegalHoldState.ACTIVE))
			{
				String legalHoldName = null;

				if (user != null)
				{
					Set<Permission> legalHoldPermissions = schedulerApplication.getSecurityPolicyUtil()
																			   .setUserPermissions(user, legalHold)
																			   .getUserPermissions();
					if (legalHoldPermissions.contains(Permission.VIEW))
					{
						legalHoldName = legalHold.getName();
					}
				}

				if (legalHoldName == null)
				{
					legalHoldName = iu.getString("LegalHold.Name.Other");
				}

				legalHoldNames.add(legalHoldName);
			}
		}

		return legalHoldNames;
	}

	/**
	 * The Microsoft type is tested first; a user of any other type, or a null user, gives null,
	 * which the caller turns into IllegalArgumentException.
	 */
	private Map<String, Object> getTokenResponse(BearerUser userCredentialUser)
	{
		Map<String, Object> tokenResponse = null;
		if (userCredentialUser instanceof OidcMicrosoftBearerUser)
		{
			tokenResponse = ((OidcMicrosoftBearerUser) userCredentialUser).getTokenResponse();
		}
		else if (userCredentialUser instanceof OidcBearerUser)
		{
			tokenResponse = ((OidcBearerUser) userCredentialUser).getTokenInfo();
		}

		return tokenResponse;
	}

	private void assertThirdPartyServiceIdLicensed(String thirdPartyServiceId)
	{
		ThirdPartyService thirdPartyService = getThirdPartyService(thirdPartyServiceId);
		assertThirdPartyServiceLicensed(thirdPartyService);
	}

	/**
	 * Picks the licence module from the service type. Investigate, Derby control, Semantic,
	 * Discover and Elasticsearch services each need their own module and return before the general
	 * check, so they do not also need THIRD_PARTY_SERVICES. Every other type, and a null service,
	 * needs THIRD_PARTY_SERVICES.
	 */
	private void assertThirdPartyServiceLicensed(ThirdPartyService thirdPartyService)
	{
		if (thirdPartyService != null)
		{
			if (thirdPartyService instanceof InvestigateService)
			{
				schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.INVESTIGATE);
				return;
			}

			if (thirdPartyService instanceof DerbyControlService)
			{
				schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.NEO_MANAGEMENT);
				return;
			}

			if (thirdPartyService instanceof SemanticService)
			{
				schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SEMANTIC);
				return;
			}

			if (thirdPartyService instanceof DiscoverService)
			{
				schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.DISCOVER_REVIEW);
				return;
			}

			if (thirdPartyService instanceof ElasticsearchService)
			{
				schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.ELASTICSEARCH);
				return;
			}
		}

		schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.THIRD_PARTY_SERVICES);
	}

	/**
	 * Timed sweep: expired credentials are dropped, expired sessions are closed and dropped, and
	 * live sessions only clear their own expired cache data. Removing through the values view
	 * removes the entries from the underlying map.
	 */
	private void clearExpiredThirdPartyServiceSessions()
	{
		userCredentialCache.getUnderlyingMap().values().removeIf(CachedObject::isExpired);

		sessionCache.getUnderlyingMap()
					.values()
					.removeIf(cache ->
							  {
								  if (cache.isExpired())
								  {
									  cache.getObject().close();
									  return true;
								  }
								  else
								  {
									  cache.getObject().clearExpiredCache();
								  }

								  return false;
							  });
	}

	/**
	 * Same sweep keyed by service id: every credential and session of the service is dropped, and
	 * each such session closed, whether expired or not, while sessions of other services get the
	 * same expired-data cleanup as the timed sweep.
	 */
	private void clearThirdPartyServiceSessionCache(String thirdPartyServiceId)
	{
		userCredentialCache.getUnderlyingMap()
						   .values()
						   .removeIf(cache -> cache.getObject().getThirdPartyServiceId().equals(thirdPartyServiceId));

		sessionCache.getUnderlyingMap()
					.values()
					.removeIf(cache ->
							  {
								  if (cache.getObject().getServiceId().equals(thirdPartyServiceId))
								  {
									  cache.getObject().close();
									  return true;
								  }
								  else
								  {
									  cache.getObject().clearExpiredCache();
								  }

								  return false;
							  });
	}

	/**
	 * Runs hourly from startup and refreshes stored credentials that hold a refresh token and are
	 * due. A credential with no last refresh date is always due; otherwise it is due once the
	 * whole days since its last refresh reach the configured count. The refresh works by
	 * requesting an initialized session for the credential's owner, which can wait up to the
	 * initialize timeout for each credential.
	 */
	private void initializeUserCredentialRefreshWorker()
	{
		schedulerApplication.getScheduledExecutorService().scheduleWithFixedDelay(() ->
																				  {
																					  List<ThirdPartyUserCredential> userCredentials =
																						  schedulerApplication.getSchedulerConfigurationDao()
																											  .getThirdPartyUserCredentials();

																					  for (ThirdPartyUserCredential userCredential : userCredentials)
																					  {
																						  // Credentials without a refresh token are skipped by
																						  // this worker.
																						  if (userCredential.getRefreshToken() != null)
																						  {
																							  boolean refresh = false;
																							  if (userCredential.getTokenLastRefreshDate() != null)
																							  {
																								  long millisSinceLastRefresh =
																									  DateTime.now(
																										  DateTimeZone.UTC)
																											  .getMillis() -
																									  userCredential.getTokenLastRefreshDate();

																								  // Whole days by integer division by 86,400,000 ms: 8
																								  // days and 20 hours gives 8, which is due under a
																								  // setting of 7.
																								  long daysSinceLastRefresh =
																									  millisSinceLastRefresh /
																									  (86_400 * 1_000L);

																								  if (daysSinceLastRefresh >=
																									  schedulerApplication
																										  .getConfiguration()
																										  .getRefreshThirdPartyUserCredentialEveryNDays())
																								  {
																									  refresh = true;
																								  }
																							  }
																							  else
																							  {
																								  refresh = true;
																							  }

																							  if (refresh)
																							  {
																								  try
																								  {
																									  getThirdPartyServiceSession(
																										  userCredential.getThirdPartyServiceId(),
																										  userCredential.getUserId(),
																										  true);
																								  }
																								  catch (IOException e)
																								  {
																									  LOGGER.error(
																										  "Error refreshing third-party service session for userCredential " +
																										  userCredential.getId(),
																										  e);
																								  }
																							  }
																						  }
																					  }

																				  },
																				  0,
																				  1,
																				  TimeUnit.HOURS);
	}

	/**
	 * Runs once at startup to resubmit PENDING emails, then every 60 seconds checks each SMTP
	 * service and resubmits its ERROR emails once its retry interval has passed.
	 */
	private void initializeSmtpServiceEmailReattemptTask()
	{
		schedulerApplication.getScheduledExecutorService().submit(() ->
																  {
																	  //Make sure old PENDING email get submitted to the current email queue
																	  List<SmtpEmail> pendingEmails =
																		  schedulerApplication.getSchedulerConfigurationDao()
																							  .getSmtpEmails(EmailState.PENDING);

																	  if (!pendingEmails.isEmpty())
																	  {
																		  LOGGER.info("Adding " +
																					  pendingEmails.size() +
																					  " PENDING SmtpEmails to email queue");

																		  submitEmails(pendingEmails);
																	  }
																  });

		schedulerApplication.getScheduledExecutorService()
							.scheduleWithFixedDelay(() ->
													{
														for (ThirdPartyService thirdPartyService : thirdPartyServices.values())
														{
															if (thirdPartyService instanceof SmtpService)
															{
																SmtpService smtpService = (SmtpService) thirdPartyService;

																Integer retryInterval = smtpService.getEmailRetryInterval();
																// A null or zero interval on the service falls back
																// to the configured default; the interval counts
																// hours, so 2 becomes 7,200 seconds below.
																if (retryInterval == null || retryInterval == 0)
																{
																	retryInterval = schedulerApplication.getConfiguration()
																										.getSmtpServiceEmailRetryInterval();
																}

																long retryIntervalSeconds = retryInterval * 60L * 60L;
																long currentSeconds =
																	DateTime.now(DateTimeZone.UTC).getMillis() / 1_000L;

																// With 7,200 seconds and a last reattempt at 10,000,
																// a check at 17,300 sees 7,300 seconds and
																// reattempts, while a check at 17,100 waits. The
																// timestamp moves only when failed emails exist, and
																// it is set on the service object without a DAO
																// write here.
																long secondsSinceLastReattempt =
																	currentSeconds - smtpService.getLastReattemptSeconds();

																if (secondsSinceLastReattempt > retryIntervalSeconds)
																{
																	List<SmtpEmail> failedEmails = schedulerApplication.getSchedulerConfigurationDao()
																													   .getSmtpEmails(
																														   null,
																														   smtpService.getId(),
																														   EmailState.ERROR);

																	if (!failedEmails.isEmpty())
																	{
																		LOGGER.info("Reattempting " +
																					failedEmails.size() +
																					" ERROR emails for smtpService " +
																					smtpService.getName() + " (" +
																					smtpService.getId() + ")");

																		LOGGER.info(
																			"Seconds since last reattempt: " +
																			secondsSinceLastReattempt);

																		smtpService.setLastReattemptSeconds(currentSeconds);

																		submitEmails(failedEmails);
																	}
																}
															}
														}
													},
													0,
													60,
													TimeUnit.SECONDS);
	}

	/**
	 * Copies rows from the old SMTP servers table into SMTP services that keep their old ids, at
	 * service scope and not available by default. Servers with authentication get a
	 * username-password credential owned by the SMTP system user, stored before the service row.
	 * The old table is dropped only when every insert succeeded.
	 */
	private void migrateSmtpServers()
	{
		try
		{
			// The probe throws StatementException when the old table is missing, which skips the
			// migration. The table is dropped once every server has migrated, so it runs until then.
			schedulerApplication.getSchedulerConfigurationDao().testSmtpServersTable("");

			LOGGER.info("Migrating SMTP Servers to Third-Party SMTP Services");

			boolean migrated = true;
			List<SmtpServerModel> smtpServers = schedulerApplication.getSchedulerConfigurationDao().getSmtpServers();
			for (SmtpServerModel smtpServer : smtpServers)
			{
				try
				{
					SmtpService smtpService = new SmtpService();
					smtpService.setId(smtpServer.getId());
					smtpService.setName(smtpServer.getName());
					smtpService.setDescription(smtpServer.getDescription());
					smtpService.setEnabled(true);
					smtpService.setHost(smtpServer.getHost());
					smtpService.setPort(smtpServer.getPort());
					smtpService.setFrom(smtpServer.getFrom());
					smtpService.setTls(smtpServer.getTls());
					smtpService.setAvailableByDefault(false);
					smtpService.setAuthenticationScope(ThirdPartyAuthenticationScope.SERVICE);

					if (Boolean.TRUE.equals(smtpServer.getAuthentication()))
					{
						smtpService.setAuthenticationMethod(ThirdPartyAuthenticationMethod.USERNAME_PASSWORD);

						SmtpUserCredential userCredential = new SmtpUserCredential();
						userCredential.setThirdPartyServiceId(smtpService.getId());
						userCredential.setUserId(SmtpServiceSession.SYSTEM_USER_ID);
						userCredential.setAuthenticationScope(ThirdPartyAuthenticationScope.SERVICE);

						userCredential.setUsername(smtpServer.getUsername());
						userCredential.setPassword(smtpServer.getPassword());

						schedulerApplication.getSchedulerConfigurationDao().addThirdPartyUserCredential(userCredential);
					}
					else
					{
						smtpService.setAuthenticationMethod(ThirdPartyAuthenticationMethod.NONE);
					}

					schedulerApplication.getSchedulerConfigurationDao().addThirdPartyService(smtpService);
				}
				catch (StatementException ex)
				{
					//Could not add Third-Party Service, so the old table is kept
					migrated = false;
				}
			}

			if (migrated)
			{
				schedulerApplication.getSchedulerConfigurationDao().dropSmtpServersTable();
			}
		}
		catch (StatementException ex)
		{
			//No SMTP servers table
		}
	}

	/**
	 * Copies old ECC profiles into ECC services with username-password credentials at service
	 * scope, keeping the profile ids, then drops the profile table. A StatementException from an
	 * insert lands in the same catch as a missing table, so it ends the loop and the drop is
	 * skipped.
	 */
	private void migrateOldEccProfiles()
	{
		try
		{
			schedulerApplication.getSchedulerConfigurationDao().testEccProfileTable("");

			LOGGER.info("Migrating old ECC Profiles to new Third-Party services");
			List<EccProfileModel> eccProfiles = schedulerApplication.getSchedulerConfigurationDao().getEccProfiles();
			for (EccProfileModel eccProfile : eccProfiles)
			{
				EccService thirdPartyService = new EccService();

				thirdPartyService.setId(eccProfile.getId());
				thirdPartyService.setName(eccProfile.getName());
				thirdPartyService.setDescription(eccProfile.getDescription());

				thirdPartyService.setAuthenticationScope(ThirdPartyAuthenticationScope.SERVICE);
				thirdPartyService.setAuthenticationMethod(ThirdPartyAuthenticationMethod.USERNAME_PASSWORD);
				thirdPartyService.setEnabled(true);
				thirdPartyService.setAvailableByDefault(false);

				thirdPartyService.setUrl(eccProfile.getServerUrl());

				schedulerApplication.getSchedulerConfigurationDao().addThirdPartyService(thirdPartyService);

				EccUserCredential userCredential = new EccUserCredential();
				userCredential.setThirdPartyServiceId(thirdPartyService.getId());
				userCredential.setAuthenticationScope(ThirdPartyAuthenticationScope.SERVICE);

				userCredential.setUsername(eccProfile.getUsername());
				userCredential.setPassword(eccProfile.getPassword());

				schedulerApplication.getSchedulerConfigurationDao().addThirdPartyUserCredential(userCredential);
			}

			schedulerApplication.getSchedulerConfigurationDao().dropEccProfilesTable();
		}
		catch (StatementException ex)
		{
			//No ECC profile table
		}

		// The old collection and collection template tables are dropped without any migration
		// whenever the probe finds them.
		try
		{
			schedulerApplication.getSchedulerConfigurationDao().testCollectionTable("");
			schedulerApplication.getSchedulerConfigurationDao().dropCollectionsTable();
		}
		catch (StatementException ex)
		{
			//No ECC collection table
		}

		try
		{
			schedulerApplication.getSchedulerConfigurationDao().testCollectionTemplateTable("");
			schedulerApplication.getSchedulerConfigurationDao().dropCollectionTemplatesTable();
		}
		catch (StatementException ex)
		{
			//No ECC collection template table
		}
	}

	/**
	 * Copies old Relativity services and then their credentials into the generic tables, dropping
	 * each old table after its copy; each part is skipped when its probe finds no table.
	 */
	private void migrateOldRelativityServices()
	{
		try
		{
			schedulerApplication.getSchedulerConfigurationDao().testRelativityServicesTable("");

			LOGGER.info("Migrating old Relativity services to new Third-Party services");
			List<ThirdPartyService> relativityServices = schedulerApplication.getSchedulerConfigurationDao()
																			 .getRelativityServices();
			for (ThirdPartyService relativityService : relativityServices)
			{
				schedulerApplication.getSchedulerConfigurationDao().addThirdPartyService(relativityService);
			}

			schedulerApplication.getSchedulerConfigurationDao().dropRelativityServiceTable();
		}
		catch (StatementException ex)
		{
			//No relativity service table
		}

		try
		{
			schedulerApplication.getSchedulerConfigurationDao().testRelativityServiceUserCredentialsTable("");

			LOGGER.info("Migrating old Relativity services user credentials to new Third-Party services");

			// Runs a schema update on the old credential table before reading it; any error from
			// it is ignored and the read goes ahead.
			try
			{
				schedulerApplication.getSchedulerConfigurationDao()
									.updateRelativityServiceUserCredentialsTable_72_1a();
			}
			catch (Exception ignore)
			{
			}

			List<ThirdPartyUserCredential> relativityUserCredentials =
				schedulerApplication.getSchedulerConfigurationDao().getRelativityServiceUserCredentials();
			for (ThirdPartyUserCredential relativityUserCredential : relativityUserCredentials)
			{
				schedulerApplication.getSchedulerConfigurationDao()
									.addThirdPartyUserCredential(relativityUserCredential);
			}

			schedulerApplication.getSchedulerConfigurationDao().dropRelativityServiceUserCredentialsTable();
		}
		catch (StatementException ex)
		{
			//No relativity service user credentials
		}
	}

	/**
	 * Moves the collection settings of Microsoft user services into Purview services. For each
	 * Microsoft user service with collections enabled, a Purview service is added as the system
	 * user and, when the user service holds a refresh token, a Purview credential with that token
	 * is added. The finally block clears the collections flag and the refresh token and saves the
	 * user service even after a failure, so the migration is not attempted again on the next
	 * start.
	 */
	private void migrateMicrosoftUserServices()
	{
		for (UserService userService : schedulerApplication.getUserServiceResource().getUserServices())
		{
			if (userService.getUserServiceType() == UserServiceType.MICROSOFT &&
				Boolean.TRUE.equals(userService.getEnableCollections()))
			{
				MicrosoftUserService microsoftUserService = (MicrosoftUserService) userService;

				//Force initialize the existing microsoft services
				schedulerApplication.getUserServiceResource()
									.getOidcWellKnownConfigurationWorker(microsoftUserService.getId())
									.pingWellKnownConfiguration(schedulerApplication.getUserServiceResource()
																					.getOidcUserServiceClient(
																						microsoftUserService.getId()));

				try
				{
					PurviewService purviewService = getMigratedPurviewService(microsoftUserService);

					// Going through addThirdPartyService reuses its validation, id assignment,
					// storage and session setup; the response body is the serialized details, so
					// it is parsed back to get the service with its assigned id.
					try (Response response = addThirdPartyService(new SystemBearerUser(),
																  SerializationUtils.toJson(purviewService)))
					{
						if (response.getStatus() != Response.Status.OK.getStatusCode())
						{
							String error = ResourceUtils.getResponseErrorMessage(response);
							throw new IllegalStateException("Error creating migrated Purview Service, " + error);
						}

						ThirdPartyDetails details = SerializationUtils.fromJson((String) response.getEntity(),
																				ThirdPartyDetails.class);
						purviewService = (PurviewService) details.getService();
					}

					if (microsoftUserService.getRefreshToken() != null &&
						!microsoftUserService.getRefreshToken().isEmpty())
					{
						PurviewUserCredential userCredential = new PurviewUserCredential();

						userCredential.setUsername(microsoftUserService.getEDiscoveryManager());
						userCredential.setRefreshToken(microsoftUserService.getRefreshToken());

						// addUserCredential tests the credential before saving it; a failed test
						// throws, is logged below, and leaves the new service without a stored
						// credential.
						addUserCredential(purviewService, userCredential, new SystemBearerUser());
					}
				}
				catch (Exception e)
				{
					LOGGER.error("Error migrating Microsoft Authentication Service to Purview Service: " +
								 microsoftUserService.getName(), e);
				}
				finally
				{
					microsoftUserService.setEnableCollections(null);
					microsoftUserService.setRefreshToken(null);

					schedulerApplication.getSchedulerConfigurationDao().updateUserService(microsoftUserService);
				}
			}
		}
	}

	/**
	 * The new Purview service copies name, description and enabled state, authenticates through
	 * the Microsoft user service with authorization-code OIDC at service scope, and is not
	 * available by default.
	 */
	private PurviewService getMigratedPurviewService(MicrosoftUserService microsoftUserService)
	{
		PurviewService purviewService = new PurviewService();
		purviewService.setName(microsoftUserService.getName());
		purviewService.setDescription(microsoftUserService.getDescription());
		purviewService.setEnabled(microsoftUserService.getEnabled());
		purviewService.setAvailableByDefault(false);
		purviewService.setAuthenticationServiceId(microsoftUserService.getId());

		purviewService.setAuthenticationMethod(ThirdPartyAuthenticationMethod.OIDC_AUTHORIZATION_CODE);
		purviewService.setAuthenticationScope(ThirdPartyAuthenticationScope.SERVICE);

		return purviewService;
	}

	/**
	 * Builds the session class that matches the service type. The credential is cast to the type
	 * that session expects, so a credential of another type throws ClassCastException; Link and
	 * Semantic sessions accept any credential. Unlisted service types throw
	 * IllegalArgumentException. Only some types read an expiry warning threshold from
	 * configuration; the rest keep 0.
	 */
	private ThirdPartyServiceSession<?, ?> createSession(String userId,
														 ThirdPartyService thirdPartyService,
														 ThirdPartyUserCredential userCredential)
	{
		int expireWarningThresholdHours = 0;

		ThirdPartyServiceSession<?, ?> session;
		if (thirdPartyService instanceof PurviewService)
		{
			session = new PurviewServiceSession(userId,
												(PurviewService) thirdPartyService,
												(PurviewUserCredential) userCredential,
												schedulerApplication);
			expireWarningThresholdHours =
				schedulerApplication.getConfiguration().getPurviewServiceUserCredentialExpireWarningThreshold();
		}
		else if (thirdPartyService instanceof RelativityService)
		{
			session = new RelativityServiceSession(userId,
												   (RelativityService) thirdPartyService,
												   (RelativityUserCredential) userCredential,
												   schedulerApplication);
			expireWarningThresholdHours =
				schedulerApplication.getConfiguration().getRelativityServiceUserCredentialExpireWarningThreshold();
		}
		else if (thirdPartyService instanceof DiscoverService)
		{
			session = new DiscoverServiceSession(userId,
												 (DiscoverService) thirdPartyService,
												 (DiscoverUserCredential) userCredential,
												 schedulerApplication);
			expireWarningThresholdHours =
				schedulerApplication.getConfiguration().getDiscoverServiceUserCredentialExpireWarningThreshold();
		}
		else if (thirdPartyService instanceof ElasticsearchService)
		{
			session = new ElasticsearchServiceSession(userId,
													  (ElasticsearchService) thirdPartyService,
													  (ElasticsearchUserCredential) userCredential,
													  schedulerApplication);
			expireWarningThresholdHours =
				schedulerApplication.getConfiguration().getElasticsearchServiceUserCredentialExpireWarningThreshold();
		}
		else if (thirdPartyService instanceof NlpService)
		{
			session = new NlpServiceSession(userId,
											(NlpService) thirdPartyService,
											(NlpUserCredential) userCredential,
											schedulerApplication);
			expireWarningThresholdHours =
				schedulerApplication.getConfiguration().getNlpUserCredentialExpireWarningThreshold();
		}
		else if (thirdPartyService instanceof EccService)
		{
			session = new EccServiceSession(userId,
											(EccService) thirdPartyService,
											(EccUserCredential) userCredential,
											schedulerApplication);
			expireWarningThresholdHours =
				schedulerApplication.getConfiguration().getEccServiceUserCredentialExpireWarningThreshold();
		}
		else if (thirdPartyService instanceof VaultService)
		{
			session = new VaultServiceSession(userId,
											  (VaultService) thirdPartyService,
											  (VaultUserCredential) userCredential,
											  schedulerApplication);
			expireWarningThresholdHours =
				schedulerApplication.getConfiguration().getVaultServiceUserCredentialExpireWarningThreshold();
		}
		else if (thirdPartyService instanceof VeritoneService)
		{
			session = new VeritoneServiceSession(userId,
												 (VeritoneService) thirdPartyService,
												 (VeritoneUserCredential) userCredential,
												 schedulerApplication);
		}
		else if (thirdPartyService instanceof DerbyControlService)
		{
			session = new DerbyControlServiceSession(userId,
													 (DerbyControlService) thirdPartyService,
													 (JwtTokenUserCredential) userCredential,
													 schedulerApplication);
		}
		else if (thirdPartyService instanceof GraphService)
		{
			session = new GraphServiceSession(userId,
											  (GraphService) thirdPartyService,
											  (GraphUserCredential) userCredential,
											  schedulerApplication);
		}
		else if (thirdPartyService instanceof GenAiService)
		{
			session = new GenAiServiceSession(userId,
											  (GenAiService) thirdPartyService,
											  (GenAiUserCredential) userCredential,
											  schedulerApplication);
		}
		else if (thirdPartyService instanceof InvestigateService)
		{
			session = new InvestigateServiceSession(userId,
													(InvestigateService) thirdPartyService,
													(JwtTokenUserCredential) userCredential,
													schedulerApplication);
		}
		else if (thirdPartyService instanceof SmtpService)
		{
			session = new SmtpServiceSession(userId,
											 (SmtpService) thirdPartyService,
											 (SmtpUserCredential) userCredential,
											 schedulerApplication);
		}
		else if (thirdPartyService instanceof LinkService)
		{
			session = new LinkServiceSession(userId,
											 (LinkService) thirdPartyService,
											 userCredential,
											 schedulerApplication);
		}
		else if (thirdPartyService instanceof SemanticService)
		{
			session = new SemanticServiceSession(userId,
												 (SemanticService) thirdPartyService,
												 userCredential,
												 schedulerApplication);
		}
		else
		{
			throw new IllegalArgumentException("Third-Party session not supported for type " +
											   thirdPartyService.getClass().getSimpleName());
		}

		// The configured threshold is multiplied by 60 and by 1,000 before being set: a threshold
		// of 24 gives 1,440,000, and 0 gives 0.
		session.setExpireWarningThreshold(expireWarningThresholdHours * 60L * 1_000);
		return session;
	}

	/**
	 * The replacement is a plain text replace over the whole JSON, so any quoted string equal to
	 * the old type name is rewritten, not only the type field.
	 */
	private String patchThirdPartyServiceJson(String json)
	{
		//Services stored with the old Memgraph type name are read as GraphService
		json = json.replace("\"MemgraphGraphService\"", "\"GraphService\"");
		return json;
	}
}
