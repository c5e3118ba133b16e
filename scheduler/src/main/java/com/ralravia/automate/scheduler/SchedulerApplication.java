/*
 * Boots a Dropwizard web service whose behaviour depends on the configured role: scheduler,
 * OpenAPI export, OData server or proxy. initialize adds the static asset bundle and a web bundle
 * that rewrites the content security policy. run then builds the session helpers, authentication
 * filters, DAOs and REST resources in a fixed order, and registers most endpoints only when their
 * feature group is not disabled. Helpers and resources receive this object and reach each other
 * through its getters, so a getter returns null for anything the active role never built.
 * Lifecycle listeners set the loopback URL and certificate fingerprint once connectors exist, and
 * on stop send a shutdown event and close the licence session.
 */
package com.ralravia.automate.scheduler;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.spi.ILoggingEvent;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.ralravia.automate.dropwizard.utils.filter.AccessLogDataProcessor;
import com.ralravia.automate.dropwizard.utils.filter.RestApiUsageBatch;
import com.ralravia.automate.dropwizard.utils.filter.RestApiUsageServletFilter;
import com.ralravia.automate.dropwizard.utils.filter.UriListener;
import com.ralravia.automate.dropwizard.utils.resources.ErrorResource;
import com.ralravia.automate.dropwizard.utils.resources.HealthResource;
import com.ralravia.automate.dropwizard.utils.resources.ServicesResource;
import com.ralravia.automate.dropwizard.utils.resources.VersionResources;
import com.ralravia.automate.dropwizard.utils.security.bearer.BearerUser;
import com.ralravia.automate.scheduler.persistance.DaoManager;
import com.ralravia.automate.scheduler.persistance.application.ApplicationDao;
import com.ralravia.automate.scheduler.persistance.application.OfflineUtilizationPersistance;
import com.ralravia.automate.scheduler.persistance.logging.LoggingDao;
import com.ralravia.automate.scheduler.persistance.logging.LoggingDataSourceDetails;
import com.ralravia.automate.scheduler.persistance.utilization.UtilizationDao;
import com.ralravia.automate.scheduler.resources.ApiKeyResource;
import com.ralravia.automate.scheduler.resources.AuthMethodsResource;
import com.ralravia.automate.scheduler.resources.AutomateLicenseResource;
import com.ralravia.automate.scheduler.resources.ClientPoolResource;
import com.ralravia.automate.scheduler.resources.ClientResource;
import com.ralravia.automate.scheduler.resources.CommandResource;
import com.ralravia.automate.scheduler.resources.ConfigurationResource;
import com.ralravia.automate.scheduler.resources.DataRepositoryResource;
import com.ralravia.automate.scheduler.resources.DatasetResource;
import com.ralravia.automate.scheduler.resources.EnginesResource;
import com.ralravia.automate.scheduler.resources.ExecutionProfileResource;
import com.ralravia.automate.scheduler.resources.FileLibraryResource;
import com.ralravia.automate.scheduler.resources.IncomingWebhookResource;
import com.ralravia.automate.scheduler.resources.JobResource;
import com.ralravia.automate.scheduler.resources.LegalHoldResource;
import com.ralravia.automate.scheduler.resources.LibraryResource;
import com.ralravia.automate.scheduler.resources.LockResource;
import com.ralravia.automate.scheduler.resources.LogsResource;
import com.ralravia.automate.scheduler.resources.MediaResources;
import com.ralravia.automate.scheduler.resources.NetworkConfigurationResource;
import com.ralravia.automate.scheduler.resources.NoticeResource;
import com.ralravia.automate.scheduler.resources.NoticeTemplateResource;
import com.ralravia.automate.scheduler.resources.NotificationRuleResource;
import com.ralravia.automate.scheduler.resources.NuixLicenceSourceResource;
import com.ralravia.automate.scheduler.resources.ODataV4UtilizationResource;
import com.ralravia.automate.scheduler.resources.OutgoingWebhookResource;
import com.ralravia.automate.scheduler.resources.PlatformResource;
import com.ralravia.automate.scheduler.resources.ProxyResource;
import com.ralravia.automate.scheduler.resources.ResourcePoolResource;
import com.ralravia.automate.scheduler.resources.ScheduleResource;
import com.ralravia.automate.scheduler.resources.SecurityResource;
import com.ralravia.automate.scheduler.resources.ServerResource;
import com.ralravia.automate.scheduler.resources.SettingsResource;
import com.ralravia.automate.scheduler.resources.SoftWebhookResource;
import com.ralravia.automate.scheduler.resources.StatusResource;
import com.ralravia.automate.scheduler.resources.ThirdPartyServiceResource;
import com.ralravia.automate.scheduler.resources.UserCommentResource;
import com.ralravia.automate.scheduler.resources.UserDataDirResource;
import com.ralravia.automate.scheduler.resources.UserResource;
import com.ralravia.automate.scheduler.resources.UserServiceResource;
import com.ralravia.automate.scheduler.resources.UserSettingsResource;
import com.ralravia.automate.scheduler.resources.UtilResource;
import com.ralravia.automate.scheduler.resources.UtilizationResource;
import com.ralravia.automate.scheduler.security.AuthType;
import com.ralravia.automate.scheduler.security.basic.BasicAuthUser;
import com.ralravia.automate.scheduler.security.basic.BasicAuthUserAuthorizer;
import com.ralravia.automate.scheduler.security.bearer.BearerAuthenticator;
import com.ralravia.automate.scheduler.security.oidc.microsoft.MicrosoftOidcUserServiceClient;
import com.ralravia.automate.scheduler.security.oidc.microsoft.MicrosoftUserService;
import com.ralravia.automate.scheduler.security.ums.PasswordBasicAuthenticator;
import com.ralravia.automate.scheduler.transport.ConciseResponseFilter;
import com.ralravia.automate.scheduler.utils.AesEncryptor;
import com.ralravia.automate.scheduler.utils.AllowAllUtilizationSecurityPolicyUtil;
import com.ralravia.automate.scheduler.utils.AuthenticationUtil;
import com.ralravia.automate.scheduler.utils.AzureEnv;
import com.ralravia.automate.scheduler.utils.AzureEnvironmentUtils;
import com.ralravia.automate.scheduler.utils.LegalHoldUtils;
import com.ralravia.automate.scheduler.utils.NmsUtils;
import com.ralravia.automate.scheduler.utils.NoticeUtils;
import com.ralravia.automate.scheduler.utils.NotificationsHandler;
import com.ralravia.automate.scheduler.utils.OpenApiUtil;
import com.ralravia.automate.scheduler.utils.SecurityPolicyUtil;
import com.ralravia.automate.scheduler.utils.SessionUtils;
import com.ralravia.automate.scheduler.utils.benchmark.JdbiTimingCollector;
import com.ralravia.automate.scheduler.workers.MemgraphWorker;
import com.ralravia.automate.scheduler.workers.ScheduleWorker;
import com.ralravia.automate.scheduler.workers.WebhookWorker;
import com.ralravia.automate.utils.api.OpenApiHelper;
import com.ralravia.automate.utils.api.health.HealthInfo;
import com.ralravia.automate.utils.api.internal.automatelicense.AutomateLicenceModel;
import com.ralravia.automate.utils.api.internal.configuration.ApiTrackingConfiguration;
import com.ralravia.automate.utils.api.internal.configuration.CacheConfiguration;
import com.ralravia.automate.utils.exceptions.AuthenticationResponseException;
import com.ralravia.automate.utils.general.CertificateFingerprintException;
import com.ralravia.automate.utils.general.DropwizardRestClientFactory;
import com.ralravia.automate.utils.general.ExceptionUtils;
import com.ralravia.automate.utils.general.NameResolver;
import com.ralravia.automate.utils.general.NetworkUtils;
import com.ralravia.automate.utils.general.SchedulerComponent;
import com.ralravia.automate.utils.general.SystemResourcesUtils;
import com.ralravia.automate.utils.general.ThreadPoolUtils;
import com.ralravia.automate.utils.general.UidUtils;
import com.ralravia.automate.utils.general.WsRsRestClientFactory;
import com.ralravia.automate.utils.licence.LicenceUtils;
import com.ralravia.automate.utils.licence.ModuleType;
import com.ralravia.automate.utils.licence.exceptions.LicenseException;
import com.ralravia.automate.utils.logging.CentralizedLogInterceptor;
import com.ralravia.automate.utils.logging.LogHandler;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.models.api.audit.AuditEvent;
import com.ralravia.automate.utils.models.api.securitypolicy.SecurityPolicy;
import com.ralravia.automate.utils.models.api.service.ServiceInfo;
import com.ralravia.automate.utils.models.api.workflowlibrary.AddWorkflowLibrariesResponse;
import com.ralravia.automate.utils.models.internal.event.EventType;
import com.ralravia.automate.utils.models.internal.executionprofile.ExecutionProfileModel;
import com.ralravia.automate.utils.models.internal.nuixlicensesource.NuixLicenseSourceModel;
import com.ralravia.automate.utils.models.internal.template.AutomateApplication;
import com.ralravia.automate.utils.responsecache.ResponseCache;
import com.ralravia.automate.utils.security.Encryptor;
import com.ralravia.automate.utils.security.SecurityUtils;
import com.ralravia.automate.utils.utilization.AutomateModule;
import com.ralravia.automate.utils.utilization.UtilizationRecords;
import com.ralravia.automate.utils.utilization.consumption.Consumption;
import com.ralravia.automate.utils.utilization.consumption.ConsumptionEvent;
import com.ralravia.automate.utils.utilization.consumption.ConsumptionPlatformType;
import com.ralravia.automate.utils.utilization.consumption.ConsumptionSubType;
import com.ralravia.automate.utils.utilization.consumption.ConsumptionType;
import com.ralravia.automate.utils.utilization.consumption.ResourceSubType;
import com.ralravia.automate.utils.utilization.consumption.ResourceType;
import com.ralravia.automate.utils.utilization.consumption.UnitType;

import io.dropwizard.Application;
import io.dropwizard.assets.AssetsBundle;
import io.dropwizard.auth.AuthFilter;
import io.dropwizard.auth.PolymorphicAuthDynamicFeature;
import io.dropwizard.auth.PolymorphicAuthValueFactoryProvider;
import io.dropwizard.auth.UnauthorizedHandler;
import io.dropwizard.auth.basic.BasicCredentialAuthFilter;
import io.dropwizard.auth.oauth.OAuthCredentialAuthFilter;
import io.dropwizard.logging.LoggingUtil;
import io.dropwizard.setup.Bootstrap;
import io.dropwizard.setup.Environment;
import io.dropwizard.web.WebBundle;
import io.dropwizard.web.conf.WebConfiguration;
import io.swagger.v3.jaxrs2.integration.resources.OpenApiResource;
import io.swagger.v3.oas.integration.SwaggerConfiguration;
import io.swagger.v3.oas.models.OpenAPI;
import io.swagger.v3.oas.models.info.Contact;
import io.swagger.v3.oas.models.info.Info;
import io.swagger.v3.oas.models.info.License;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.servlet.DispatcherType;
import javax.servlet.FilterRegistration;
import javax.ws.rs.client.Client;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.conscrypt.OpenSSLProvider;
import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ErrorPageErrorHandler;
import org.eclipse.jetty.servlets.CrossOriginFilter;
import org.eclipse.jetty.util.component.AbstractLifeCycle;
import org.eclipse.jetty.util.component.LifeCycle;
import org.glassfish.jersey.logging.LoggingFeature;
import org.glassfish.jersey.server.filter.RolesAllowedDynamicFeature;
import org.jdbi.v3.core.statement.StatementException;
import org.jetbrains.annotations.Nullable;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * Serves as the shared hub for the running service: besides being the Dropwizard entry point, it
 * holds every resource, worker, DAO manager and helper created during run so that other components
 * can look them up through the static instance.
 */
public class SchedulerApplication extends Application<SchedulerConfiguration> implements AutomateApplication {
	private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(SchedulerApplication.class);
	
	/**
	 * Set by the constructor, so it refers to the most recently constructed application and is
	 * null before main runs.
	 */
	private static SchedulerApplication instance;

	private SchedulerConfiguration configuration;
	private BearerAuthenticator bearerAuthenticator;
	private EnginesResource schedulerEnginesResource;
	private UserSettingsResource userSettingsResource;
	private SettingsResource settingsResource;
	private JobResource jobResource;
	private UserServiceResource userServiceResource;
	private UserResource userResource;
	private ServerResource serverResource;
	private NuixLicenceSourceResource nuixLicenceSourceResource;
	private AutomateLicenseResource automateLicenseResource;
	private NetworkConfigurationResource networkConfigurationResource;
	private UserDataDirResource userDataDirResource;
	private ResourcePoolResource resourcePoolResource;
	private ExecutionProfileResource executionProfileResource;
	private NotificationRuleResource notificationRuleResource;
	private ScheduleResource scheduleResource;
	private FileLibraryResource fileLibraryResource;
	private ClientPoolResource clientPoolResource;
	private DataRepositoryResource dataRepositoryResource;
	private MediaResources mediaResources;
	private PlatformResource platformResource;
	private LibraryResource libraryResource;
	private ClientResource clientResource;
	private SecurityResource securityResource;
	private DatasetResource datasetResource;
	private LogsResource logsResource;
	private UtilizationResource utilizationResource;
	private LegalHoldResource legalHoldResource;
	private NoticeTemplateResource noticeTemplateResource;
	private NoticeResource noticeResource;
	private UserCommentResource userCommentResource;
	private ThirdPartyServiceResource thirdPartyServiceResource;
	private CommandResource commandResource;
	private UtilResource utilResource;
	private StatusResource statusResource;
	private ApiKeyResource apiKeyResource;
	private LockResource lockResource;
	private OutgoingWebhookResource webhookResource;
	private AuthMethodsResource authMethodsResource;
	private SecurityPolicyUtil securityPolicyUtil;
	/**
	 * Persisted identifier of this installation, read from or written to the application DAO; it
	 * becomes the log handler's component id and the key input of the id-based encryptor.
	 */
	private String instanceId;
	private Map<String, NuixLicenseSourceModel> serverNuixLicenceSources;
	private AutomateLicenceModel serverRampivaLicence;
	private Map<String, ExecutionProfileModel> serverExecutionProfiles;
	private Encryptor encryptor;
	private Environment environment;
	/**
	 * Set by close just before the server is stopped; a later call to close returns at once.
	 */
	private boolean closing;
	private NotificationsHandler notificationsHandler;
	private NmsUtils nmsUtils;
	private NoticeUtils noticeUtils;
	private LegalHoldUtils legalHoldUtils;
	private ScheduledThreadPoolExecutor scheduledExecutorService;
	private AesEncryptor aesEncryptor;
	private ScheduleWorker scheduleWorker;
	private WebhookWorker webhookWorker;
	private MemgraphWorker memgraphWorker;
	private LicenceUtils licenceUtils;
	private CentralizedLogInterceptor<ILoggingEvent> centralizedLoggingAppender;
	private LogHandler logHandler;
	private PasswordBasicAuthenticator passwordBasicAuthenticator;
	private AuthenticationUtil authenticationUtil;
	private SessionUtils sessionUtils;
	/**
	 * True from the start of run until its last step; because a startup failure exits the process,
	 * it is only reset on a successful run.
	 */
	private boolean initializing;
	/**
	 * Maps a credential display name to its auth type in insertion order; only the scheduler and
	 * OpenAPI export roles create it, so it stays null for the other roles.
	 */
	private Map<String, AuthType> authScopeTypes;
	/**
	 * Fresh random id for each process start, carried in the service started and stopped webhook
	 * events.
	 */
	private String runId;
	private String runNonce;
	private ProxyResource proxyResource;
	private JdbiTimingCollector timingCollector;
	/**
	 * Used only to pick a worker broker port within the configured range.
	 */
	private Random random = new Random();
	private DaoManager daoManager;
	private IncomingWebhookResource incomingWebhookResource;
	private NameResolver nameResolver;
	/**
	 * True only in the OData server role, where utilization data is served without a dashboard
	 * licence check.
	 */
	private boolean ignoreLicense;
	/**
	 * Day of year (1 to 366) of the last header written; 0 means none yet, because no real day of
	 * year is 0.
	 */
	private int lastDayHeaderLogged;
	/**
	 * Flipped by the server lifecycle listener after the loopback settings are resolved, so it
	 * signals that Jetty connectors are up.
	 */
	private boolean applicationStarted;

	/**
	 * Publishes this object through getInstance, which lets components created later reach the
	 * application without being passed it.
	 */
	public SchedulerApplication() {
		instance = this;
	}

	public static SchedulerApplication getInstance() {
		return instance;
	}

	public SchedulerConfiguration getConfiguration() {
		return configuration;
	}

	private void setConfiguration(SchedulerConfiguration schedulerConfiguration) {
		this.configuration = schedulerConfiguration;
	}

	/**
	 * Passing true clears the remembered day, which guarantees the header is written again even if
	 * it was already logged today.
	 */
	private void logHeader(boolean force) {
		if (force) { lastDayHeaderLogged = 0; }
		logHeader();
	}

	/**
	 * Writes the environment header at most once per calendar day: the minute timer calls this
	 * repeatedly, and only a change in day of year passes the check, so the header reappears
	 * shortly after each midnight.
	 */
	private void logHeader() {
		int currentDay = DateTime.now().getDayOfYear();
		if (currentDay != lastDayHeaderLogged) {
			lastDayHeaderLogged = currentDay;
			LOGGER.info("################### " + this.getClass().getSimpleName() + " ###################");
			LOGGER.info("DateTime UTC: " + DateTime.now(DateTimeZone.UTC));
			LOGGER.info("Automate Version: " + VersionResources.getVersion());
			LOGGER.info("JVM Version: " + System.getProperty("java.vendor") + " / " + System.getProperty("java.runtime.version")  + " / " + System.getProperty("java.vm.name"));
			LOGGER.info("JVM Path: " + System.getProperty("java.home"));
			LOGGER.info("OS: " + System.getProperty("os.name") + " / " + System.getProperty("os.arch") + " / " + System.getProperty("os.version"));
			LOGGER.info("PATH: " + System.getenv("PATH"));
			if (configuration.getEngineCommandLine() != null) {
				LOGGER.info("Command-line: " + configuration.getEngineCommandLine());
			}
			LOGGER.info("Role: " + configuration.getRole());
			// Name resolution can fail or time out; catching it here keeps an exception from
			// escaping the timer task, which would end the java.util.Timer thread and stop all
			// later headers.
			try {
				LOGGER.info("IP addresses: " + String.join(",", this.nameResolver.getLocalIpAddresses()));
			} catch (Exception e) {
				LOGGER.info("IP addresses: Unknown");
			}
		}
	}

	public void setServerNuixLicenceSources(Map<String, NuixLicenseSourceModel> serverNuixLicenceSources) {
		this.serverNuixLicenceSources = serverNuixLicenceSources;
	}
	
	public void setServerRampivaLicence(AutomateLicenceModel serverRampivaLicence) {
		this.serverRampivaLicence = serverRampivaLicence;
	}

	public AutomateLicenceModel getServerRampivaLicence() {
		return this.serverRampivaLicence;
	}

	public Map<String, NuixLicenseSourceModel> getServerNuixLicenceSources() {
		return serverNuixLicenceSources;
	}

	public void setServerExecutionProfiles(Map<String, ExecutionProfileModel> serverExecutionProfiles) {
		this.serverExecutionProfiles = serverExecutionProfiles;
	}

	/**
	 * Creates an empty map on first use, so callers never receive null; the map returned is the
	 * live field and changes made through it are kept.
	 */
	public Map<String, ExecutionProfileModel> getServerExecutionProfiles() {
		if (serverExecutionProfiles == null) {
			serverExecutionProfiles = new HashMap<String, ExecutionProfileModel>();
		}
		return serverExecutionProfiles;
	}

	/**
	 * Dropwizard's run parses the command line, for example a server command and a config file,
	 * loads the configuration, then calls initialize followed by run.
	 */
	public static void main(String[] args) throws Exception {
		new SchedulerApplication().run(args);
	}

	public EnginesResource getSchedulerEnginesResource() {
		return schedulerEnginesResource;
	}

	public JobResource getJobResource() {
		return jobResource;
	}

	public ServerResource getServerResource() {
		return serverResource;
	}

	public NuixLicenceSourceResource getNuixLicenceSourceResource() {
		return nuixLicenceSourceResource;
	}

	public AutomateLicenseResource getAutomateLicenceResource() {
		return automateLicenseResource;
	}

	public NetworkConfigurationResource getNetworkConfigurationResource() {
		return networkConfigurationResource;
	}
	
	public void setNetworkConfigurationResource(NetworkConfigurationResource networkConfigurationResource) {
		this.networkConfigurationResource = networkConfigurationResource;
	}

	public UserDataDirResource getUserDataDirResource() {
		return userDataDirResource;
	}

	public UserSettingsResource getUserSettingsResource() {
		return userSettingsResource;
	}

	public SettingsResource getSettingsResource() {
		return settingsResource;
	}

	public ResourcePoolResource getResourcePoolResource() {
		return resourcePoolResource;
	}

	public ExecutionProfileResource getExecutionProfileResource() {
		return executionProfileResource;
	}
	
	public NotificationRuleResource getNotificationRuleResource() {
		return notificationRuleResource;
	}

	public DataRepositoryResource getDataRepositoryResource() {
		return dataRepositoryResource;
	}

	public DatasetResource getDatasetResource() {
		return datasetResource;
	}

	public ApiKeyResource getApiKeyResource() {
		return apiKeyResource;
	}

	public OutgoingWebhookResource getWebhookResource() {
		return webhookResource;
	}

	public ScheduleResource getScheduleResource() {
		return scheduleResource;
	}

	public FileLibraryResource getFileLibraryResource() {
		return fileLibraryResource;
	}

	public ClientPoolResource getClientPoolResource() {
		return clientPoolResource;
	}

	public LogsResource getLoggingResource() {
		return logsResource;
	}
	
	public LegalHoldResource getLegalHoldResource() {
		return legalHoldResource;
	}

	public NoticeTemplateResource getNoticeTemplateResource() {
		return noticeTemplateResource;
	}

	public NoticeResource getNoticeResource() {
		return noticeResource;
	}
	
	public UserCommentResource getUserCommentResource() {
		return userCommentResource;
	}
	
	public ThirdPartyServiceResource getThirdPartyServiceResource() {
		return thirdPartyServiceResource;
	}

	@Override
	public String getName() {
		return "Automate Scheduler";
	}

	@Override
	public void initialize(Bootstrap<SchedulerConfiguration> bootstrap) {

		// Hash source expressions added to the style-src directive when that directive does not
		// already allow 'unsafe-inline'.
		final String[] styleSrcHashes = new String[] {
			"'sha256-Pt+3ApmjQaR1IA87F/r0Px4hIo3skUP3AMdXS+P1bTA='",
			"'sha256-47DEQpj8HBSa+/TImW+5JCeuQeRkm5NMpJWZG3hSuFU='",
			"'sha256-MeMkKJZSwNF64PwFnuEMs4RAXIGwpopUzI/ZnTwhps4='",
			"'sha256-hfTWg+rbklz2fpbmjBDtNnVqr5nZakk0hqhjPjtMfQ8='",
		};

		// Hash source expression added to the script-src directive under the same rule as the
		// style hashes.
		final String[] scriptSrcHashes = new String[] {
			"'sha256-Hp0z55+phJdz6m5gPxlWMuxtWai/ai8CFplEm3B29cU='",
		};

		// Resource used to host static resources
		bootstrap.addBundle(new AssetsBundle("/assets", "/", "index.html"));
		// The anonymous bundle hands Dropwizard a web configuration whose CSP header policy has
		// been edited in place, so the policy sent to browsers is the configured one plus the
		// changes below.
		bootstrap.addBundle(new WebBundle<SchedulerConfiguration>() {
			@Override
			public WebConfiguration getWebConfiguration(SchedulerConfiguration configuration) {
				WebConfiguration wc = configuration.getWebConfiguration();
				if (wc != null && wc.getCspHeaderFactory() != null) {
					String csp = wc.getCspHeaderFactory().getPolicy();
					// Directives are separated by semicolons and named by their first token; for
					// example "default-src 'self'; style-src 'self'" yields style-src at index 1
					// once the leading space is trimmed; if a directive repeats, the last one
					// found wins.
					String[] fields = csp.split(";");
					int styleFieldIndex = -1;
					int scriptFieldIndex = -1;
					for (int i = 0; i < fields.length; i++) {
						String fieldName = fields[i].trim().split(" ")[0];
						if (fieldName.trim().equalsIgnoreCase("style-src")) {
							styleFieldIndex = i;
						} else if (fieldName.trim().equalsIgnoreCase("script-src")) {
							scriptFieldIndex = i;
						}
					}

					if (styleFieldIndex >= 0) {
						String styleSrcField = fields[styleFieldIndex];
						// Without 'unsafe-inline' the hashes are appended to the untouched
						// directive text, so " style-src 'self'" becomes " style-src 'self' "
						// followed by the four style hashes joined by spaces.
						if (!styleSrcField.contains("'unsafe-inline'")) {
							fields[styleFieldIndex] = fields[styleFieldIndex] + " " + String.join(" ", styleSrcHashes);
						} else {
							// Records on the configuration that 'unsafe-inline' is in effect, then
							// rebuilds the directive without any hash or nonce tokens.
							configuration.setUsesUnsafeInline(true);

							// Drop hashes and nonces, which would make browsers ignore 'unsafe-inline'
							List<String> filteredStyleSrc = new ArrayList<>();
							// Splitting the untrimmed field keeps a leading empty token, so "
							// style-src 'self' 'unsafe-inline' 'sha256-x'" rejoins as " style-src
							// 'self' 'unsafe-inline'", with its original leading space kept.
							for (String src : styleSrcField.split(" ")) {
								if (!src.startsWith("'sha256-") && !src.startsWith("'nonce-")) {
									filteredStyleSrc.add(src);
								}
							}
							fields[styleFieldIndex] = String.join(" ", filteredStyleSrc);
						}
					}

					if (scriptFieldIndex >= 0) {
						String scriptSrcField = fields[scriptFieldIndex];
						// Same rule as for styles: append the script hash when inline scripts are
						// not allowed wholesale, otherwise strip hashes and nonces and record
						// 'unsafe-inline'.
						if (!scriptSrcField.contains("'unsafe-inline'")) {
							fields[scriptFieldIndex] = fields[scriptFieldIndex] + " " + String.join(" ", scriptSrcHashes);
						} else {
							configuration.setUsesUnsafeInline(true);

							// Drop hashes and nonces, which would make browsers ignore 'unsafe-inline'
							List<String> filteredScriptSrc = new ArrayList<>();
							for (String src : scriptSrcField.split(" ")) {
								if (!src.startsWith("'sha256-") && !src.startsWith("'nonce-")) {
									filteredScriptSrc.add(src);
								}
							}
							fields[scriptFieldIndex] = String.join(" ", filteredScriptSrc);
						}
					}

					// Rejoining with semicolons keeps the original spacing of untouched
					// directives; the result is written back into the configured header factory,
					// which is what Dropwizard uses to emit the header.
					csp = String.join(";", fields);
					wc.getCspHeaderFactory().setPolicy(csp);
					return wc;
				}
				// With no web configuration or no CSP factory there is nothing to rewrite, and the
				// value is passed through unchanged, null included.
				return wc;
			}
		});
		// The bootstrap mapper is the one Dropwizard uses for the configuration file and JSON
		// bodies, so unknown properties are ignored instead of failing deserialization.
		bootstrap.getObjectMapper().disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
	}

	public BearerAuthenticator getBearerAuthenticator() {
		return bearerAuthenticator;
	}
	
	public PasswordBasicAuthenticator getPasswordBasicAuthenticator() {
		return passwordBasicAuthenticator;
	}

	/**
	 * Every DAO delegate below goes through daoManager, which only the scheduler, OpenAPI export
	 * and OData roles create; in the proxy role these calls have no manager to use.
	 */
	public ApplicationDao getJobsArchiveDao() {
		return daoManager.getJobsArchiveDao();
	}

	/**
	 * Returns the real utilization DAO with no licence check, unlike getUtilizationDaoV2.
	 */
	public UtilizationDao forceGetUtilizationDaoV2() {
		return daoManager.getUtilizationDao();
	}

	/**
	 * Uses the role-wide flag, so in the OData role the licence check is skipped and elsewhere it
	 * is applied.
	 */
	public UtilizationDao getUtilizationDaoV2() {
		return getUtilizationDaoV2(ignoreLicense);
	}

	/**
	 * Any exception from the dashboard licence check, including an unlicensed module, yields the
	 * dummy DAO, so callers always get a usable DAO and simply see no real utilization data when
	 * unlicensed.
	 */
	public UtilizationDao getUtilizationDaoV2(boolean ignoreLicense) {
		if(ignoreLicense) {
			return daoManager.getUtilizationDao();
		} else {
			try {
				this.getLicenceUtils().assertModuleLicensed(ModuleType.DASHBOARD);
				return daoManager.getUtilizationDao();
			} catch (Exception e) {
				return daoManager.getDummyUtilizationDao();
			}
		}
	}

	public LogsResource getLogsResource() {
		return logsResource;
	}

	public String getJavaVersion() {
		return System.getProperty("java.vendor") + " " + System.getProperty("java.runtime.version");
	}

	public SecurityPolicyUtil getSecurityPolicyUtil() {
		return securityPolicyUtil;
	}

	public LoggingDao getLoggingDao() {
		return daoManager.getLoggingDao();
	}

	/**
	 * Loads the installation id or creates it once. It needs daoManager with application DAOs
	 * initialized and logHandler already configured, because the id is pushed to the log handler
	 * at the end.
	 */
	private void initializeInstanceId() {
		// Idempotent: run and the lazy encryptor setup may both reach this method, and only the
		// first call does any work.
		if (this.instanceId != null) {
			LOGGER.info("Skipping initializing instanceID because it's already initialized");
			return;
		}

		LOGGER.info("Initializing instanceID");
		// With no stored id a new random one is generated; when several are stored, the first
		// returned by the DAO is used.
		if (daoManager.getApplicationDao().getIds().size() == 0) {
			LOGGER.info("No instanceID found in the database, creating new random ID");
			instanceId = UidUtils.getRandom();
			try {
				daoManager.getApplicationDao().addId(instanceId);
			} catch (StatementException e) {
				LOGGER.error("Could not persist instanceID", e);
			}
		} else {
			LOGGER.info("Read instanceID from database");
			instanceId = daoManager.getApplicationDao().getIds().get(0);
		}

		logHandler.setComponentId(instanceId);
	}

	/**
	 * Seeds five policies (default, job viewer, job submitter, administrator, security
	 * administrator) only when the store holds no policies at all; a store with even one existing
	 * policy receives none of them.
	 */
	private void createDefaultPolicies() {
		if (securityPolicyUtil.getPolicies().size() == 0 ) {
			LOGGER.info("Creating default policies");
			SecurityPolicy securityPolicy = securityPolicyUtil.createDefaultPolicy();
			// Audit log
			this.getAuditLogDao().addAuditEvent(new AuditEvent(UidUtils.getRandom(), securityPolicy.getId(), DateTime.now(DateTimeZone.UTC).getMillis(), "N/A", EventType.Type.SECURITY_POLICY_ADDED, securityPolicyUtil.policyToString(securityPolicy), "N/A"));

			SecurityPolicy jobViewerPolicy = securityPolicyUtil.createProcessingJobViewerPolicy();
			// Audit log
			this.getAuditLogDao().addAuditEvent(new AuditEvent(UidUtils.getRandom(), jobViewerPolicy.getId(), DateTime.now(DateTimeZone.UTC).getMillis(), "N/A", EventType.Type.SECURITY_POLICY_ADDED, securityPolicyUtil.policyToString(jobViewerPolicy), "N/A"));

			SecurityPolicy jobSubmitterPolicy = securityPolicyUtil.createProcessingJobSubmitterPolicy();
			// Audit log
			this.getAuditLogDao().addAuditEvent(new AuditEvent(UidUtils.getRandom(), jobSubmitterPolicy.getId(), DateTime.now(DateTimeZone.UTC).getMillis(), "N/A", EventType.Type.SECURITY_POLICY_ADDED, securityPolicyUtil.policyToString(jobSubmitterPolicy), "N/A"));

			SecurityPolicy administratorPolicy = securityPolicyUtil.createAdministratorPolicy();
			// Audit log
			this.getAuditLogDao().addAuditEvent(new AuditEvent(UidUtils.getRandom(), administratorPolicy.getId(), DateTime.now(DateTimeZone.UTC).getMillis(), "N/A", EventType.Type.SECURITY_POLICY_ADDED, securityPolicyUtil.policyToString(administratorPolicy), "N/A"));

			SecurityPolicy securityAdministratorPolicy = securityPolicyUtil.createSecurityAdministratorPolicy();
			// Audit log
			this.getAuditLogDao().addAuditEvent(new AuditEvent(UidUtils.getRandom(), securityAdministratorPolicy.getId(), DateTime.now(DateTimeZone.UTC).getMillis(), "N/A", EventType.Type.SECURITY_POLICY_ADDED, securityPolicyUtil.policyToString(securityAdministratorPolicy), "N/A"));
		}

	}

	@Override
	public void run(SchedulerConfiguration configuration,
					Environment environment) throws InterruptedException {
		NetworkUtils.startDebugShutdownSocket();
		this.initializing = true;
		this.environment = environment;
		this.configuration = configuration;
		// Must precede every other configuration read, because values from the environment
		// override what the file supplied.
		this.configuration.initializeFromEnv();

		// Created before the first header is written, because the header lists local IP addresses
		// through this resolver.
		nameResolver = new NameResolver(configuration.getNameResolutionTimeout());

		// Runs once Jetty has started and its connectors exist, which is the earliest point the
		// real bound host and port can be read.
		environment.lifecycle().addServerLifecycleListener( server -> {
			String httpUri = null;
			String httpsUri = null;

			for(Connector connector: server.getConnectors()) {
				if( connector instanceof ServerConnector ) {

					ServerConnector serverConnector = (ServerConnector) connector;

					String url = "http";

					if(serverConnector.getDefaultProtocol().equalsIgnoreCase("ssl")) {
						url = url + "s";
					}

					url = url + "://" + serverConnector.getHost() + ":" + serverConnector.getPort();

					URI uri = URI.create(url);

					String scheme = uri.getScheme();

					switch (scheme) {
						case "http":
							httpUri = uri.toString();
							break;
						case "https":
							httpsUri = uri.toString();
							break;
					}
				}
			}

			// Fills the loopback URL only when it is unset or blank. HTTP is assigned after HTTPS,
			// so plain HTTP wins when both kinds of connector exist.
			if(configuration.getLoopbackUrl() == null || configuration.getLoopbackUrl().trim().isEmpty()) {
				String normalizedUri = null;

				if (httpsUri != null) {
					normalizedUri = httpsUri;
				}

				if (httpUri != null) {
					normalizedUri = httpUri;
				}

				if (normalizedUri != null) {
					normalizedUri = normalizedUri.replace("0.0.0.0", "127.0.0.1");
					configuration.setLoopbackUrl(normalizedUri);
				}
			}

			// Learns the server's own certificate fingerprint when none is configured and an HTTPS
			// connector exists: a client that accepts only a placeholder fingerprint is expected
			// to reject the handshake, and the rejection carries the real one.
			if( (configuration.getLoopbackFingerprint() == null || configuration.getLoopbackFingerprint().trim().isEmpty()) && httpsUri != null ) {
				String fingerprint = null;

				String normalizedUri = httpsUri.replace("0.0.0.0", "127.0.0.1");
				final Set<String> fingerprints = new HashSet<>();
				fingerprints.add("dummy-fingerprint");

				try {
					final Client client = WsRsRestClientFactory.getClientWithWhitelistValidation("scheduler-loopback-configure", fingerprints, false);
					client.target(normalizedUri).request().get();
				} catch (Exception e) {
					LOGGER.info("Cannot connect to loopback URI with dummy fingerprint" + ExceptionUtils.getExceptionPrintableMessage(e, false));
					// The fingerprint exception is looked for exactly two causes below the caught
					// exception; if the chain is shaped differently, the fingerprint stays null.
					Throwable cause = e.getCause();
					if (cause != null) {
						cause = cause.getCause();
					}

					if (cause instanceof CertificateFingerprintException) {
						fingerprint = ((CertificateFingerprintException) cause).getFingerprint();
					}
				}

				// Written even when discovery failed, so a blank configured fingerprint ends up
				// null.
				configuration.setLoopbackFingerprint( fingerprint );
			}

			LOGGER.info("Loopback URL: " + configuration.getLoopbackUrl());
			LOGGER.info("Loopback Fingerprint: " + configuration.getLoopbackFingerprint());

			//Must be done as fingerprint needed to be set before doing the calls
			if(executionProfileResource != null) {
				executionProfileResource.updateExecutionProfilesCertificateFingerprints();
			}
			// Set last, after the loopback settings and the profile fingerprint update, so
			// anything checking getApplicationStarted sees those values in place.
			applicationStarted = true;
		});

		// With auto-discovery off, Jersey activates only the features and providers registered
		// explicitly below.
		environment.jersey().property("jersey.config.disableAutoDiscovery", Boolean.TRUE);

		LOGGER.info("\n\n");
		LOGGER.info("######################### INIT #########################");
		logHeader();
		// The daemon timer does not keep the JVM alive. Its first run is immediate but prints
		// nothing, because the header was just written for today; after that it checks every
		// 60,000 ms.
		Timer timer = new Timer(true);
		TimerTask timerTask = new TimerTask() {
			@Override
			public void run() {
				logHeader();
			}
		};
		timer.schedule(timerTask, 0, 1000*60);

		this.runId = UidUtils.getRandom();
		// A fresh secure random secret per process, exposed through getRunNonce.
		this.runNonce = SecurityUtils.getSecureRandomSecret();

		// Default 404 error handler
		ErrorPageErrorHandler errorPageErrorHandler = new ErrorPageErrorHandler();
		errorPageErrorHandler.addErrorPage(404, "/api/error/404");
		environment.getApplicationContext().setErrorHandler(errorPageErrorHandler);

		try {

			// The cache settings are copied from the configuration and applied to the global
			// response cache a few steps later for every role.
			CacheConfiguration cacheConfiguration = new CacheConfiguration();
			cacheConfiguration.setGlobalResponseCacheMaxValidity(configuration.getGlobalResponseCacheMaxValidity());
			cacheConfiguration.setResponseCacheMaxValidity(configuration.getResponseCacheMaxValidity());
			cacheConfiguration.setDisableResponseCache(configuration.getDisableResponseCache());

			// Only the scheduler and OpenAPI export roles install the security provider and create
			// the auth scope map; the other roles keep the default provider and a null map.
			if( configuration.getRole().equals(SchedulerComponent.SCHEDULER) || configuration.getRole().equals(SchedulerComponent.OPENAPI_EXPORT) ) {

				String jvmName = System.getProperty("java.vm.name");
				String arch = System.getProperty("os.arch");

				if (jvmName != null && jvmName.contains("OpenJDK") && arch != null && arch.equals("amd64")) {
					LOGGER.info("Using OpenSSLProvider " + OpenSSLProvider.class.toString());
					// Inserting at position 1 gives the Conscrypt provider top priority for JCA
					// lookups; this happens only on an OpenJDK JVM on amd64.
					java.security.Security.insertProviderAt(new OpenSSLProvider(), 1);
				} else {
					LOGGER.info("Using default security provider");
				}

				this.authScopeTypes = new LinkedHashMap<>();
				if(configuration.getInternalCredentials() != null) {
					// The internal credentials, when configured, are the only entry placed in the
					// map here, keyed by their display name.
					this.authScopeTypes.put(configuration.getInternalCredentials().getDisplayName(), AuthType.INTERNAL);
				}
			}

			ResponseCache.initialize(cacheConfiguration);
			// The AES encryptor, session helper and shared scheduler pool are built for every
			// role, before any resource that might use them.
			aesEncryptor = new AesEncryptor(this);
			sessionUtils = new SessionUtils(this);
			// One shared scheduled pool, sized to the number of available processors, is exposed
			// to other components through getScheduledExecutorService.
			scheduledExecutorService = ThreadPoolUtils.createScheduledThreadPoolExecutor("Common", ThreadPoolUtils.RUNTIME_AVAILABLE_PROCESSORS);

			// On shutdown the stopped event goes out first and the licence session is closed
			// second; each is guarded separately so a failing event does not prevent closing the
			// session, and null checks cover roles that never created them.
			environment.lifecycle().addLifeCycleListener(new AbstractLifeCycle.AbstractLifeCycleListener() {
				@Override
				public void lifeCycleStopping(LifeCycle event) {
					try {
						if(webhookWorker != null) {
							webhookWorker.triggerEvent(EventType.Type.SERVICE_SCHEDULER_STOPPED, new ServiceInfo(runId));
						}
					} catch( Throwable t ) {
						LOGGER.error("Cannot trigger event");
					}

					if(automateLicenseResource != null) {
						try {
							automateLicenseResource.close();
						} catch( Throwable t ) {
							LOGGER.error("Cannot close Automate session");
						}
					}
				}
			});

			// The interceptor is named, given the logback context and started before it is
			// attached to the ROOT logger, so from then on every logged event also reaches it.
			if(configuration.getEnableCentralizedLogging()) {
				LoggerContext context = LoggingUtil.getLoggerContext();
				Logger logger = context.getLogger("ROOT");
				centralizedLoggingAppender = new  CentralizedLogInterceptor<>();
				centralizedLoggingAppender.setName("centralized-logging");
				centralizedLoggingAppender.setContext(context);
				centralizedLoggingAppender.start();
				logger.addAppender(centralizedLoggingAppender);
			}

			// A buffer of 0 stops Jersey from buffering response entities to compute
			// Content-Length, so responses are streamed.
			environment.jersey().property("jersey.config.server.contentLength.buffer", 0);

			environment.lifecycle().addLifeCycleListener(new AbstractLifeCycle.AbstractLifeCycleListener() {
				@Override
				public void lifeCycleStopping(LifeCycle event) {
					// Centralized logging cleanup runs through LogsResource, which exists only in
					// the scheduler and OpenAPI roles, hence the null check.
					if(configuration.getEnableCentralizedLogging() && logsResource != null) {
						try {
							logsResource.cleanup();
						} catch( Exception e ) {
							LOGGER.error("Failed to stop centralized logger");
						}
					}
				}
			});

			// The log handler singleton is configured here because initializeInstanceId, called
			// further down, sets the component id on it.
			logHandler = LogHandler.getInstance();
			logHandler.configureInstance(this, configuration);
			logHandler.updateLogHandlerComponent();

			// The setting is only reported; nothing else in this method reads it.
			if(configuration.getRestartAfterFinishedJob()) {
				LOGGER.warn("Using deprecated setting restartAfterFinishedJob. This setting will be ignored because engine contexts are refreshed when the job is started.");
			}

			// CORS is enabled only when allowed origins are configured; headers and methods stay
			// at the filter defaults unless also set.
			if(configuration.getCorsAllowedOrigins() != null) {
				LOGGER.info("Setting CORS configuration");

				final FilterRegistration.Dynamic cors = environment.servlets().addFilter("CORS", CrossOriginFilter.class);

				// Configure CORS parameters
				cors.setInitParameter("allowedOrigins", configuration.getCorsAllowedOrigins());

				if(configuration.getCorsAllowedHeaders() != null) {
					cors.setInitParameter("allowedHeaders", configuration.getCorsAllowedHeaders());
				}

				if(configuration.getCorsAllowedMethods() != null) {
					cors.setInitParameter("allowedMethods", configuration.getCorsAllowedMethods());
				}

				// Add URL mapping
				cors.addMappingForUrlPatterns(EnumSet.allOf(DispatcherType.class), true, "/*");
				// With chainPreflight false, Jetty's filter answers preflight OPTIONS requests
				// itself instead of passing them on to the resources.
				cors.setInitParameter("chainPreflight", Boolean.FALSE.toString());
			}

			environment.servlets().addFilter("ConciseResponse", ConciseResponseFilter.class).addMappingForUrlPatterns(EnumSet.allOf(DispatcherType.class), true, "/api/*");

			if(configuration.getDebugSqlLogsPath() != null) {
				this.timingCollector = null;
			} else {
				this.timingCollector = null;
			}

			environment.lifecycle().addLifeCycleListener(new AbstractLifeCycle.AbstractLifeCycleListener() {
				@Override
				public void lifeCycleStopping(LifeCycle event) {
					if(configuration.getDebugSqlLogsPath() != null && timingCollector != null) {
						timingCollector.cleanup();
					}
				}
			});

			// Records memory use under the label "Init" before the heavier helpers and resources
			// are built.
			SystemResourcesUtils.getInstance().checkMemoryUsage("Init");
			noticeUtils = new NoticeUtils(this);
			legalHoldUtils = new LegalHoldUtils(this);
			nmsUtils = new NmsUtils(this);
			notificationsHandler = new NotificationsHandler(this);

			// Both authenticators are created for every role; the proxy role later replaces the
			// bearer one with a fresh instance.
			passwordBasicAuthenticator = new PasswordBasicAuthenticator(this, configuration);

			bearerAuthenticator = new BearerAuthenticator(this, configuration);

			// Builds 401 responses for both auth filters. When an OIDC user service is enabled, a
			// WWW-Authenticate bearer challenge pointing at its authorization endpoint is added;
			// otherwise the 401 carries no challenge header.
			UnauthorizedHandler unauthorizedHandler = new UnauthorizedHandler() {
				@Nullable
				@Override
				public Response buildResponse(String prefix, String realm) {

					String authHeader = null;

					// This runs per rejected request, so the enabled clients are read at that time
					// rather than at startup, and the first one in the collection's iteration
					// order supplies the challenge.
					Collection<MicrosoftOidcUserServiceClient> enabledMicrosoftOidcClients = userServiceResource.getEnabledMicrosoftOidcClients();

					if(enabledMicrosoftOidcClients.size() > 0) {
						MicrosoftOidcUserServiceClient firstMicrosoftOidcClient = enabledMicrosoftOidcClients.iterator().next();
						// Double quotes are stripped from the client id and tenant because both
						// are embedded inside quoted header parameters.
						String clientId = firstMicrosoftOidcClient.getOidcUserService().getClientId().replace("\"","");
						MicrosoftUserService firstMicrosoftUserService = (MicrosoftUserService) firstMicrosoftOidcClient.getOidcUserService();
						String tenantId = firstMicrosoftUserService.getTenant().replace("\"","");
						AzureEnv azureEnv = AzureEnvironmentUtils.resolveEnvironmentFromName(firstMicrosoftUserService.getEnvironment());

						// For tenant t1 the header reads: Bearer realm="t1",
						// error="invalid_token", error_description=...,
						// authorization_uri="<authority>/t1/oauth2/v2.0/authorize",
						// client_id="...".
						authHeader =  "Bearer realm=\"" + tenantId + "\", "
								+ "error=\"invalid_token\", "
								+ "error_description=\"Access Token missing or malformed.\", "
								+ "authorization_uri=\"" + azureEnv.getAuthorityUrl() + "/" + tenantId + "/oauth2/v2.0/authorize\", "
								+ "client_id=\"" + clientId + "\"";
					}

					// Both outcomes return status 401 with an empty JSON body; only the presence
					// of the challenge header differs.
					if (authHeader != null)
					{
						return Response.status(Response.Status.UNAUTHORIZED)
								.type(MediaType.APPLICATION_JSON_TYPE)
								.entity("")
								.header("WWW-Authenticate", authHeader)
								.build();
					}

					return Response.status(Response.Status.UNAUTHORIZED)
							.type(MediaType.APPLICATION_JSON_TYPE)
							.entity("")
							.build();
				}

				@Override
				public RuntimeException buildException(String prefix, String realm) {
					return UnauthorizedHandler.super.buildException(prefix, realm);
				}
			};

			// Authentication using basic credentials
			AuthFilter basicCredentialAuthFilter =
					new BasicCredentialAuthFilter.Builder()
							.setAuthenticator(passwordBasicAuthenticator)
							.setAuthorizer(new BasicAuthUserAuthorizer())
							.setPrefix("Basic")
							.setUnauthorizedHandler(unauthorizedHandler)
							.buildAuthFilter();

			// Authentication using the bearer token
			AuthFilter oauthCredentialAuthFilter = new OAuthCredentialAuthFilter.Builder()
					.setAuthenticator(bearerAuthenticator)
					.setPrefix("Bearer")
					.setUnauthorizedHandler(unauthorizedHandler)
					.buildAuthFilter();

			// The principal type declared on a resource's @Auth parameter selects the filter:
			// BasicAuthUser goes through the basic filter and BearerUser through the bearer
			// filter.
			final PolymorphicAuthDynamicFeature feature =
					new PolymorphicAuthDynamicFeature(ImmutableMap.of(
							BasicAuthUser.class, basicCredentialAuthFilter,
							BearerUser.class, oauthCredentialAuthFilter));

			// Makes both principal types injectable into resource methods; a type missing from
			// this set could not be resolved as an @Auth parameter.
			final PolymorphicAuthValueFactoryProvider.Binder binder =
					new PolymorphicAuthValueFactoryProvider.Binder(
							ImmutableSet.of(BasicAuthUser.class, BearerUser.class));

			environment.jersey().register(feature);
			environment.jersey().register(binder);

			// Enforces @RolesAllowed, @PermitAll and @DenyAll on resources using the roles of the
			// authenticated principal.
			environment.jersey().register(RolesAllowedDynamicFeature.class);

			if(configuration.getDebugLogRequestResponse()) {
				LOGGER.info("Enabling verbose request/response logging");
				// Logs full request and response payloads of any media type at INFO to the
				// "inbound" JUL logger, cutting each entity at 80 * 1024 = 81,920 bytes.
				environment.jersey().register(new LoggingFeature(java.util.logging.Logger.getLogger("inbound"), Level.INFO, LoggingFeature.Verbosity.PAYLOAD_ANY, 80 * 1024));
			}

			// Created after the authenticators, because the API usage filter registered at the end
			// of run resolves users from headers through it.
			authenticationUtil = new AuthenticationUtil(this);

			this.licenceUtils = new LicenceUtils();

			// Defaults the user data directory to a sibling of the engine path, for example
			// "/opt/engine" gives "/opt/engine/user-data".
			if(this.configuration.getNuixUserDataDir() == null) {
				this.configuration.setNuixUserDataDir(this.configuration.getNuixEnginePath() + "/user-data");
			}

			environment.jersey().setUrlPattern("/api/*");
			environment.jersey().register(new ErrorResource());

			// Settings and the DAO manager come first because the instance id, the policies and
			// nearly every resource read through them.
			if( configuration.getRole().equals(SchedulerComponent.SCHEDULER) || configuration.getRole().equals(SchedulerComponent.OPENAPI_EXPORT) ) {
				settingsResource = new SettingsResource(this);

				daoManager = new DaoManager(this);
				daoManager.initializeApplicationDaos();

				// Fixes the instance id before anything can ask for the encryptor, whose id-based
				// variant is keyed on it.
				initializeInstanceId();

				// The resource is built in every case but exposed only when business endpoints are
				// enabled; the same build-then-register pattern repeats below, gated by business,
				// premium or corporate switches.
				if (!configuration.getDisableBusinessEndpoints()) {
					environment.jersey().register(settingsResource);
				}
			}

			// A configured description replaces the whole built-in Markdown text, not just part of
			// it.
			String openApiDescription = configuration.getOpenApiDescription();
			if (openApiDescription == null) {
				openApiDescription = "## Introduction\n"
						+ "The Automate API can be used to configure settings, resources such as libraries and clients, as well as to initiate legal holds, queue jobs, queue collections and monitor their progress.\n"
						+ "\n"
						+ "## Authentication\n"
						+ "The Automate API uses the Bearer token authentication mechanism. The Bearer token can be obtained either by authenticating with an allowed method to the corresponding to the **/v1/users** endpoint, or by creating an API key in the application and using the API key ID and secret for the token value. The Bearer token must be submitted in all subsequent API calls in the **Authorization** header, for example\n"
						+ "\n"
						+ "    Authorization: Bearer <API_KEY_ID>:<API_KEY_SECRET>\n"
						+ "     \n"
						+ "## Error Codes\n"
						+ "The API returns the following error codes:\n"
						+ "\n"
						+ " - HTTP/400 - The data supplied is invalid \n"
						+ " - HTTP/401 - The user is not authenticated (see *Authentication* section)\n"
						+ " - HTTP/403 - The user does not have the required privileges to perform this action\n"
						+ " - HTTP/500 - The server encountered an error executing the request.\n"
						+ "\n"
						+ "## Considerations\n"
						+ "It's recommended to use the List methods to get a list of objects of a certain type instead of the Get methods, unless the full information of the objects is neededWhen updating objects, only the attributes which are updated have to be submitted.\n";
			}

			// The OpenAPI model carries title, version, description, licence and contact info,
			// plus shared custom components added by the helper.
			OpenAPI oas = new OpenAPI();

			License rampivaOpenApiLicense = new License();
			rampivaOpenApiLicense.setName("Agreements and Terms");
			rampivaOpenApiLicense.setUrl("https://vendor.example/legal");

			Info info = new Info()
					.title("Automate API documentation")
					.version(VersionResources.getVersion())
					.description(openApiDescription)
					.license(rampivaOpenApiLicense)
					.contact(new Contact().url("https://vendor.example"));

			oas.info(info);
			OpenApiHelper.addCustomComponents(oas);

			// The relative server URL "../api" resolves against wherever the document is fetched
			// from, so the docs target the same host and prefix.
			io.swagger.v3.oas.models.servers.Server server = new io.swagger.v3.oas.models.servers.Server().url("../api");
			oas.addServersItem(server);

			// Scanning is limited to the scheduler resources package, and the result is pretty
			// printed.
			SwaggerConfiguration oasConfig = new SwaggerConfiguration()
					.readAllResources(false)
					.openAPI(oas)
					.prettyPrint(true)
					.resourcePackages(Stream.of("com.ralravia.automate.scheduler.resources").collect(Collectors.toSet()));

			// Builds the scheduler's resources in dependency order: policies and logging and
			// utilization DAOs first, then users, webhooks and security, then the data model
			// resources, and the job resource near the end.
			if( configuration.getRole().equals(SchedulerComponent.SCHEDULER) ||  configuration.getRole().equals(SchedulerComponent.OPENAPI_EXPORT)) {
				commandResource = new CommandResource(this);
				if (!configuration.getDisableBusinessEndpoints()) {
					environment.jersey().register(commandResource);
				}

				utilResource = new UtilResource(this);
				if (!configuration.getDisableBusinessEndpoints()) {
					environment.jersey().register(utilResource);
				}

				statusResource = new StatusResource(this);
				if (!configuration.getDisableBusinessEndpoints()) {
					environment.jersey().register(statusResource);
				}

				// The policy util must exist before createDefaultPolicies, which also writes audit
				// events through the application DAOs initialized earlier.
				securityPolicyUtil = new SecurityPolicyUtil(daoManager.getSecurityDao(), this);
				createDefaultPolicies();
				// The logging store is initialized here, and the data source details it returns
				// are handed to LogsResource much later.
				LoggingDataSourceDetails managedLoggingStore = this.daoManager.initializeLoggingDao(configuration.getEffectiveLoggingStore(),"loggingStore", true);
				this.daoManager.initializeUtilizationDaos();

				networkConfigurationResource = new NetworkConfigurationResource(this);
				// Network configuration and users are registered unconditionally; the feature
				// switches do not hide them.
				environment.jersey().register(networkConfigurationResource);
				automateLicenseResource = new AutomateLicenseResource(this);
				userDataDirResource = new UserDataDirResource(this);

				if (!configuration.getDisableBusinessEndpoints()) {
					environment.jersey().register(userDataDirResource);
				}

				userResource = new UserResource(this, configuration);
				environment.jersey().register(userResource);

				// A failure to load offline utilization is logged and startup continues without
				// it.
				try {
					OfflineUtilizationPersistance offlineUtilizationPersistance = new OfflineUtilizationPersistance(this);
					offlineUtilizationPersistance.loadOfflineUtilization();
				} catch (Exception e) {
					LOGGER.error("Cannot load offline utilization data", e);
				}

				noticeTemplateResource = new NoticeTemplateResource(this);
				// Default notice templates are seeded only when the template store was created
				// during this start.
				if(daoManager.getInitNoticeTemplatesPersistenceCreated()) {
					noticeTemplateResource.initializeDefaults();
				}

				webhookResource = new OutgoingWebhookResource(this);
				// Webhooks are loaded from the store before the worker exists, so the startup
				// events below can reach stored subscriptions.
				webhookResource.initializeFromStore();

				if(!configuration.getDisablePremiumEndpoints()) {
					environment.jersey().register(webhookResource);
				}

				environment.jersey().register(new SoftWebhookResource(this));

				webhookWorker = new WebhookWorker( this );

				// The audit log started event fires only when the audit store was created during
				// this start; the scheduler started event fires every time, carrying this run's
				// id.
				if(daoManager.getInitAuditLogPersistenceCreated()) {
					webhookWorker.triggerEvent(EventType.Type.SERVICE_AUDIT_LOG_STARTED, new ServiceInfo(runId));
				}

				webhookWorker.triggerEvent(EventType.Type.SERVICE_SCHEDULER_STARTED, new ServiceInfo(runId));

				this.userServiceResource = new UserServiceResource(this);
				if(!configuration.getDisableBusinessEndpoints()) {
					environment.jersey().register(userServiceResource);
				}

				// User services from the configuration load first, then stored users, then stored
				// services.
				userServiceResource.initializeUserServicesFromConfiguration();
				userServiceResource.initializeUsersFromStore();
				userServiceResource.initializeUserServicesFromStore();

				this.securityResource = new SecurityResource(this);
				if(!configuration.getDisableBusinessEndpoints()) {
					environment.jersey().register(securityResource);
				}

				// The one-time move of user services out of the configuration runs only while the
				// settings still report it has not been done.
				if(!settingsResource.getOidcMigrated()) {
					userServiceResource.migrateUserServicesFromConfiguration();
				}

				noticeTemplateResource.initializeNoticeTemplatesFromStore();
				if(!configuration.getDisableCorporateEndpoints()) {
					environment.jersey().register(noticeTemplateResource);
				}

				legalHoldResource = new LegalHoldResource(this);
				legalHoldResource.initializeLegalHoldsFromStore();
				if(!configuration.getDisableCorporateEndpoints()) {
					environment.jersey().register(legalHoldResource);
				}

				utilizationResource = new UtilizationResource(this);
				if(!configuration.getDisableBusinessEndpoints()) {
					environment.jersey().register(utilizationResource);
				}

				// Utilization records and exclusions are loaded after the utilization resource
				// exists; failures are logged and do not stop startup.
				try {
					OfflineUtilizationPersistance offlineUtilizationPersistance = new OfflineUtilizationPersistance(this);
					offlineUtilizationPersistance.loadUtilizationRecords();
					offlineUtilizationPersistance.handleUtilizationExclusions();
				} catch (Exception e) {
					LOGGER.error("Cannot load utilization records file", e);
				}

				this.notificationRuleResource = new NotificationRuleResource(this);
				// Deprecated email rules are migrated before rules are loaded from the store, so
				// the loaded set is already in the current format.
				this.notificationRuleResource.migrateDeprecatedEmailNotificationRules();
				notificationRuleResource.initializeNotificationRulesFromStore();

				if(!configuration.getDisableBusinessEndpoints()) {
					environment.jersey().register(notificationRuleResource);
				}

				thirdPartyServiceResource = new ThirdPartyServiceResource(this);
				environment.jersey().register(thirdPartyServiceResource);

				userSettingsResource = new UserSettingsResource(this);
				userSettingsResource.initializeJobQueueSortSettings();
				if(!configuration.getDisableBusinessEndpoints()) {
					environment.jersey().register(userSettingsResource);
				}

				this.nuixLicenceSourceResource = new NuixLicenceSourceResource(this);
				if(!configuration.getDisableBusinessEndpoints()) {
					environment.jersey().register(nuixLicenceSourceResource);
				}

				// The licence resource was built earlier, because API usage tracking and the stop
				// listener rely on it, but it is registered only at this point.
				if(!configuration.getDisableBusinessEndpoints()) {
					environment.jersey().register(automateLicenseResource);
				}

				schedulerEnginesResource = new EnginesResource(this, configuration);
				if(!configuration.getDisableBusinessEndpoints()) {
					environment.jersey().register(schedulerEnginesResource);
				}

				// Stored file libraries load first; a default one is added only when the store was
				// created during this start.
				fileLibraryResource = new FileLibraryResource(this);
				fileLibraryResource.initializeFileLibrariesFromStore();
				if(daoManager.getInitFileLibraryPersistenceCreated()) {
					fileLibraryResource.createDefaultFileLibrary();
				}
				environment.jersey().register(fileLibraryResource);

				executionProfileResource = new ExecutionProfileResource(this);
				// A default execution profile is created only on a freshly created store; the
				// server listener later refreshes profile certificate fingerprints once the
				// loopback fingerprint is known.
				if(daoManager.getInitExecutionProfilePersistenceCreated()) {
					executionProfileResource.createDefaultExecutionProfile();
				}
				if(!configuration.getDisableBusinessEndpoints()) {
					environment.jersey().register(executionProfileResource);
				}

				scheduleResource = new ScheduleResource(this);
				scheduleResource.initializeSchedulesFromStore();
				if(!configuration.getDisablePremiumEndpoints()) {
					environment.jersey().register(scheduleResource);
				}

				incomingWebhookResource = new IncomingWebhookResource(this);
				if(!configuration.getDisablePremiumEndpoints()) {
					environment.jersey().register(incomingWebhookResource);
				}

				clientPoolResource = new ClientPoolResource(this);
				clientPoolResource.initializeClientPoolsFromStore();
				if(!configuration.getDisableBusinessEndpoints()) {
					environment.jersey().register(clientPoolResource);
				}

				mediaResources = new MediaResources(this,configuration);
				if(!configuration.getDisableBusinessEndpoints()) {
					environment.jersey().register(mediaResources);
				}

				platformResource = new PlatformResource(this,configuration);
				if(!configuration.getDisableBusinessEndpoints()) {
					environment.jersey().register(platformResource);
				}

				libraryResource = new LibraryResource(this);
				// Stored workflows are migrated before anything else, and the initial workflow
				// libraries are loaded only into a freshly created library store; an I/O failure
				// is logged and startup continues.
				libraryResource.migrateWorkflows();
				if(daoManager.getInitLibraryPersistanceCreated()) {
					try {
						AddWorkflowLibrariesResponse result = libraryResource.loadLibrariesInternal(configuration.getEffectiveInitWorkflowLibraries());
						LOGGER.info(result.toString());
					} catch (IOException e) {
						LOGGER.error("Cannot load libraries", e);
					}
				}

				if(!configuration.getDisableBusinessEndpoints()) {
					environment.jersey().register(libraryResource);
				}

				clientResource = new ClientResource(this);
				if(!configuration.getDisableBusinessEndpoints()) {
					environment.jersey().register(clientResource);
				}

				serverResource = new ServerResource(this);
				serverResource.initializeServersFromStore();
				if(!configuration.getDisableBusinessEndpoints()) {
					environment.jersey().register(serverResource);
				}

				resourcePoolResource = new ResourcePoolResource(this);

				if(!configuration.getDisableBusinessEndpoints()) {
					environment.jersey().register(resourcePoolResource);
				}

				dataRepositoryResource = new DataRepositoryResource(this);
				dataRepositoryResource.initializeDataRepositoriesFromStore();
				if(!configuration.getDisablePremiumEndpoints()) {
					environment.jersey().register(dataRepositoryResource);
				}

				datasetResource = new DatasetResource(this);
				datasetResource.initializeDatasetsFromStore();
				if(!configuration.getDisablePremiumEndpoints()) {
					environment.jersey().register(datasetResource);
				}

				// Health checking of data repositories starts only after both repositories and
				// datasets are loaded.
				dataRepositoryResource.initializeDataRepositoryHealthCheck();

				this.memgraphWorker = new MemgraphWorker();

				noticeResource = new NoticeResource(this);
				noticeResource.initializeNoticesFromStore();
				noticeResource.initializeNoticeRespondedCheckPolling();
				if(!configuration.getDisableCorporateEndpoints()) {
					environment.jersey().register(noticeResource);
				}

				userCommentResource = new UserCommentResource(this);
				environment.jersey().register(userCommentResource);

				logsResource = new LogsResource(this, managedLoggingStore);
				if(!configuration.getDisableBusinessEndpoints()) {
					environment.jersey().register(logsResource);
				}

				apiKeyResource = new ApiKeyResource(this);
				apiKeyResource.initializeFromStore();
				if(!configuration.getDisablePremiumEndpoints()) {
					environment.jersey().register(apiKeyResource);
				}

				lockResource = new LockResource(this);
				lockResource.initializeFromStore();
				if(!configuration.getDisablePremiumEndpoints()) {
					environment.jersey().register(lockResource);
				}

				// The job resource is built after servers, pools, profiles, libraries and the
				// other resources it may reach through the application's getters.
				jobResource = new JobResource(this);

				if(!configuration.getDisableBusinessEndpoints()) {
					environment.jersey().register(jobResource);
				}

				// The OData utilization endpoint needs both business endpoints enabled and the
				// utilization endpoint switch on.
				if(!configuration.getDisableBusinessEndpoints() && configuration.getEnableUtilizationEndpoint()) {
					environment.jersey().register(new ODataV4UtilizationResource(this));
				}

				// The OpenAPI document endpoint is registered in both roles regardless of the
				// feature switches.
				environment.jersey().register(new OpenApiResource().openApiConfiguration(oasConfig));

				// Configured pool and profile ids overwrite the stored defaults on every start.
				if (configuration.getResourcePool() != null)
				{
					userSettingsResource.updateDefaultSettingInternal("defaultValues", "resourcePoolId", configuration.getResourcePool().getId());
				}

				if (configuration.getExecutionProfile() != null)
				{
					userSettingsResource.updateDefaultSettingInternal("defaultValues", "executionProfileId", configuration.getExecutionProfile().getId());
				}

				// The schedule worker is created after the schedules are loaded from the store.
				scheduleWorker = new ScheduleWorker(this);

				try {
					// A failure here is logged without its stack trace and does not stop startup.
					userServiceResource.setGoogleVaultServiceMissingWarningsToUserServices();
				} catch (Exception e) {
					LOGGER.error("Error handling Google Vault service init");
				}
			}

			// Registers service, auth method, version and configuration endpoints in the same
			// roles, each gated only by the business switch.
			if( configuration.getRole().equals(SchedulerComponent.SCHEDULER) || configuration.getRole().equals(SchedulerComponent.OPENAPI_EXPORT) ) {
				if(!configuration.getDisableBusinessEndpoints()) {
					environment.jersey().register(new ServicesResource(this,configuration));
				}

				authMethodsResource = new AuthMethodsResource(this, configuration);

				if(!configuration.getDisableBusinessEndpoints()) {
					environment.jersey().register(authMethodsResource);
				}

				if(!configuration.getDisableBusinessEndpoints()) {
					environment.jersey().register(new VersionResources(this,configuration));
				}

				if(!configuration.getDisableBusinessEndpoints()) {
					environment.jersey().register(new ConfigurationResource(this,configuration));
				}
			}

			// The OData role builds only what utilization queries need: settings, DAOs, status,
			// users, user services and auth methods. It never initializes the instance id, so the
			// encryptor creates it lazily on first use.
			if( configuration.getRole().equals(SchedulerComponent.ODATA_SERVER)) {

				settingsResource = new SettingsResource(this);

				daoManager = new DaoManager(this);
				daoManager.initializeApplicationDaos();
				// With ignoreLicense set, getUtilizationDaoV2 returns the real DAO without a
				// dashboard licence check.
				this.ignoreLicense = true;

				statusResource = new StatusResource(this);
				environment.jersey().register(statusResource);

				daoManager.initializeUtilizationDaos();
				// Replaces the store-backed policy util with one that allows all utilization
				// access in this role.
				securityPolicyUtil = new AllowAllUtilizationSecurityPolicyUtil(this);

				userResource = new UserResource(this, configuration);
				environment.jersey().register(userResource);

				environment.jersey().register(new ODataV4UtilizationResource(this));

				userServiceResource = new UserServiceResource(this);
				environment.jersey().register(userServiceResource);

				authMethodsResource = new AuthMethodsResource(this,configuration);
				if (!configuration.getDisableBusinessEndpoints()) {
					environment.jersey().register(authMethodsResource);
				}
			}

			if( configuration.getRole().equals(SchedulerComponent.PROXY)) {
				// The proxy role replaces the earlier bearer authenticator with a new instance and
				// creates neither DAOs nor settings.
				bearerAuthenticator = new BearerAuthenticator(this, configuration);

				proxyResource = new ProxyResource(this);

				environment.jersey().register(proxyResource);
			}

			SchedulerApplication application = this;

			// The export runs on its own thread so run can return and the server can start; after
			// exporting, it schedules a delayed close and calls System.exit(1).
			if( configuration.getRole().equals(SchedulerComponent.OPENAPI_EXPORT) ) {
				Thread thread = new Thread(() -> {
					OpenApiUtil openApiUtil = new OpenApiUtil();
					openApiUtil.exportOpenApi();
					application.closeWithDelay(100, "Finished OpenAPI export");
					System.exit(1);
				});
				thread.start();
			}

			// The factory holds this latch until Jetty reports the lifecycle started; a count of 1
			// means a single countDown releases it, and the factory's reference is then cleared.
			final CountDownLatch clientBuilderCountDownLatch = new CountDownLatch(1);
			DropwizardRestClientFactory.setClientBuilderCountDownLatch(clientBuilderCountDownLatch);
			environment.lifecycle().addLifeCycleListener(new LifeCycle.Listener() {
				@Override
				public void lifeCycleStarted(LifeCycle event) {
					clientBuilderCountDownLatch.countDown();
					DropwizardRestClientFactory.setClientBuilderCountDownLatch(null);
				}
			});

			// The health endpoint is registered only in the scheduler role, not in OpenAPI export.
			if ( configuration.getRole().equals(SchedulerComponent.SCHEDULER) ) {
				environment.jersey().register(new HealthResource(this, configuration));
			}
		} catch (Exception e) {
			// Any startup failure is written to both the logger and stderr, a close is scheduled
			// after 1,000 ms, and the process exits with status 1.
			LOGGER.error("Unexpected error", e);
			System.err.println("Unexpected error, " + ExceptionUtils.getStackTrace(e));
			closeWithDelay(1000);
			System.exit(1);
		}

		// Defaults the tracking settings so that getBatchSize and getMaxBatchTimeMillis below
		// always have an object to read.
		if(configuration.getApiTracking() == null) {
			configuration.setApiTracking(new ApiTrackingConfiguration());
		}
		environment.jersey().register(UriListener.getInstance());
		// Calls are tracked through the licence resource, which only these roles create; the proxy
		// passes each call on to the Scheduler, which tracks it there.
		if( configuration.getRole().equals(SchedulerComponent.SCHEDULER) || configuration.getRole().equals(SchedulerComponent.OPENAPI_EXPORT) ) {
			registerAPIUsageTracking(environment, configuration.getApiTracking().getBatchSize(), configuration.getApiTracking().getMaxBatchTimeMillis());
		}
		this.initializing = false;
	}

	/**
	 * Counts REST calls per key in batches and, for each finished batch, sends one consumption
	 * made of one event per key to the licence session.
	 */
	private void registerAPIUsageTracking(Environment environment, int batchSize, long maxBatchTimeMillis) {
		LOGGER.info("Registering apiUsageServletFilter...");
		Consumer<RestApiUsageBatch> apiUtilizationConsumer = batch -> {

			UtilizationRecords utilizationRecords = new UtilizationRecords();
			utilizationRecords.setId(UidUtils.getRandom());

			// Each map entry becomes one event whose units are the call count for that key,
			// covering the time from batch start until the moment of conversion.
			List<ConsumptionEvent> restApiUsage = batch.getApiMethodCountMap().entrySet().stream().map(entry -> {

				ConsumptionEvent consumptionEvent = new ConsumptionEvent();
				consumptionEvent.setConsumptionEventId(UUID.randomUUID().toString());
				// With no licence session the licence id is recorded as an empty string instead of
				// failing.
				consumptionEvent.setLicenseId(
						Optional.ofNullable(automateLicenseResource.getLicenceSession())
								.map(licenceSession -> licenceSession.getLicenceInfo().getId())
								.orElse("")
				);
				consumptionEvent.setConsumptionStartEpoch(batch.getBatchStartedEpoch());
				consumptionEvent.setConsumptionEndEpoch(new Date().getTime());
				consumptionEvent.setPlatformType(ConsumptionPlatformType.NUIX_AUTOMATE);
				consumptionEvent.setPlatformId(AutomateModule.AUTOMATE_SCHEDULER_SERVICE.getValue());
				consumptionEvent.setConsumptionType(ConsumptionType.REST_API);
				consumptionEvent.setUnitType(UnitType.CALLS);
				consumptionEvent.setUnits(entry.getValue().get());
				String key = entry.getKey();
				String origin = "";
				String method = "";
				String requestUri = "";
				// Keys are either "origin:METHOD uri" or "METHOD uri"
				if (key.contains(":")) {
					String[] originAndMethodSpaceRequestUri = key.split(":");
					origin = originAndMethodSpaceRequestUri[0];
					String[] methodAndRequestUri = originAndMethodSpaceRequestUri[1].split(" ");
					method = methodAndRequestUri[0];
					requestUri = methodAndRequestUri[1];
				} else {
					String[] methodAndRequestUri = entry.getKey().split(" ");
					method = methodAndRequestUri[0];
					requestUri = methodAndRequestUri[1];
				}
				// A non-empty origin marks the call as internal access; no origin marks it as
				// external.
				if (!origin.isEmpty()) {
					consumptionEvent.setConsumptionSubType(ConsumptionSubType.AUTOMATE_INTERNAL_ACCESS);
				} else {
					consumptionEvent.setConsumptionSubType(ConsumptionSubType.EXTERNAL_ACCESS);
				}
				consumptionEvent.setResourceType(ResourceType.REST_ENDPOINT);
				consumptionEvent.setResourceId(requestUri);
				consumptionEvent.setResourceSubType(ResourceSubType.HTTP_METHOD);
				consumptionEvent.setResourceSubId(method);
				return consumptionEvent;
			}).collect(Collectors.toList());

			Consumption restApiConsumption = new Consumption(restApiUsage);
			automateLicenseResource.getLicenceSession().tryTrackConsumption(restApiConsumption, true, false);

		};

		// The processor flushes a batch either when it reaches the configured size or when the
		// maximum batch time elapses.
		AccessLogDataProcessor accessLogDataProcessor = new AccessLogDataProcessor(batchSize, maxBatchTimeMillis, apiUtilizationConsumer);

		// A request is counted only when its auth header resolves to a user; an authentication
		// failure or a null user means the request is not counted.
		RestApiUsageServletFilter restApiUsageServletFilter = new RestApiUsageServletFilter(accessLogDataProcessor, s -> {
			try {
				return authenticationUtil.getUserFromHeader(s) != null;
			} catch (AuthenticationResponseException e) {
				return false;
			}
		});

		// Mapped for REQUEST dispatch only, so internal forwards such as the 404 error page are
		// not counted a second time.
		environment.servlets().addFilter("apiUsageServletFilter", restApiUsageServletFilter).addMappingForUrlPatterns(EnumSet.of(DispatcherType.REQUEST),true,"/*");
	}

	public ApplicationDao getAuditLogDao() {
		return daoManager.getAuditDao();
	}

	public ApplicationDao getClientMatterDao() {
		return daoManager.getClientMatterDao();
	}

	public ApplicationDao getJobsDao() {
		return daoManager.getJobsDao();
	}

	public ApplicationDao getWorkflowLibraryDao() {
		return daoManager.getLibraryDao();
	}
	public ApplicationDao getSecurityDao() {
		return daoManager.getSecurityDao();
	}

	public ApplicationDao getUserSettingsDao() {
		return daoManager.getUserSettingsDao();
	}

	public ApplicationDao getSchedulerConfigurationDao() {
		return daoManager.getApplicationDao();
	}

	public ApplicationDao getUsersDao() {
		return daoManager.getUsersDao();
	}

	public String getInstanceId() {
		return instanceId;
	}

	public void setInstanceId(String instanceId) {
		this.instanceId = instanceId;
	}

	public UserResource getUserResource() {
		return userResource;
	}

	/**
	 * Synchronized so that concurrent first callers build the encryptor only once; the first call
	 * fixes which kind is used for the rest of the process.
	 */
	public synchronized Encryptor getEncryptor() {
		if (encryptor == null) {
			initializeEncryptor();
		}
		return encryptor;
	}

	public void closeWithDelay(long delay) {
		closeWithDelay(delay, null);
	}

	/**
	 * Returns immediately; a named thread waits, calls close, and always exits with status 0 in
	 * its finally block, even when close fails.
	 */
	public void closeWithDelay(long delay, String reason) {
		LOGGER.info("Preparing to close application" + (reason != null ? ", reason: " + reason : ""));

		Thread thread = new Thread(() -> {
			LOGGER.info("Cleaning up");
			try {
				if (delay > 0) {
					LOGGER.info("Waiting "+delay + " ms before stopping ...");
					Thread.sleep(delay);
					LOGGER.info("Finished waiting");
				}
				LOGGER.info("Closing application");
				close();
			} catch (Exception e) {
				LOGGER.error("Cannot close application", e);
			}
			finally {
				System.exit(0);
			}
		});
		thread.setName("Automate Engine Server - Close Thread");
		thread.start();
	}


	/**
	 * Releases user utilization and the licence session, then stops Jetty and exits.
	 */
	private void close() throws Exception {
		if(closing) {
			return;
		}

		// Creating, throwing and catching the exception lets it be logged with a stack trace of
		// the path that reached close.
		try {
			throw new LicenseException("Closing Scheduler");
		} catch (LicenseException e) {
			LOGGER.info("Closing session", e);
		}

		// A failure in utilization shutdown is logged as a warning and the licence session is
		// still closed.
		if(userResource != null) {
			try {
				userResource.handleUtilizationShutdown();
			} catch (Exception e) {
				LOGGER.warn("Cannot handle user utilization shutdown", e);
			}
		}

		if (automateLicenseResource != null) {
			// An exception here propagates to the caller, and the server stop below is skipped;
			// closeWithDelay logs it and exits anyway.
			automateLicenseResource.close();
		}

		// Set before the server is stopped, so any later call to close returns at once.
		closing = true;
		environment.getApplicationContext().getServer().stop();
		System.exit(0);
	}

	public CentralizedLogInterceptor<ILoggingEvent> getCentralizedLoggingAppender() {
		return centralizedLoggingAppender;
	}

	/**
	 * The appender exists only when centralized logging is enabled; otherwise these start and stop
	 * calls have no appender to act on.
	 */
	public void startCentralizedLoggingAdapter() {
		getCentralizedLoggingAppender().start();
	}

	public void stopCentralizedLoggingAdapter() {
		getCentralizedLoggingAppender().stop();
	}

	/**
	 * A lookup through the audit DAO serves as the database probe; only whether it throws matters,
	 * not the value it returns.
	 */
	public HealthInfo getHealthInfo() {
		try {
			this.getAuditLogDao().getId("");
		} catch (Exception e) {
			LOGGER.error("Health check error", e);
			return new HealthInfo("DB error", Response.Status.INTERNAL_SERVER_ERROR);
		}

		return new HealthInfo("OK", Response.Status.OK);
	}

	public UserServiceResource getUserServiceResource() {
		return userServiceResource;
	}

	public MediaResources getMediaResources() {
		return mediaResources;
	}

	public LibraryResource getLibraryResource() {
		return libraryResource;
	}

	public ClientResource getClientResource() {
		return clientResource;
	}

	public SecurityResource getSecurityResource() {
		return securityResource;
	}

	public NotificationsHandler getNotificationsHandler() {
		return notificationsHandler;
	}

	public void setNotificationsHandler(NotificationsHandler notificationsHandler) {
		this.notificationsHandler = notificationsHandler;
	}

	public NmsUtils getNmsUtils() {
		return nmsUtils;
	}

	public ScheduleWorker getScheduleWorker() {
		return scheduleWorker;
	}

	public WebhookWorker getWebhookWorker() {
		return webhookWorker;
	}

	public ScheduledExecutorService getScheduledExecutorService() {
		return scheduledExecutorService;
	}

	public AesEncryptor getAesEncryptor() {
		return aesEncryptor;
	}

	public void setAesEncryptor(AesEncryptor aesEncryptor) {
		this.aesEncryptor = aesEncryptor;
	}

	/**
	 * Builds the bind options for a worker broker: a bind address when one is configured, and a
	 * random port within the configured range when a start port is set.
	 */
	public synchronized Map<String, Object> getWorkerBrokerOptions()
	{
		Map<String, Object> options = new HashMap<>();

		if (configuration.getWorkerBrokerIP() != null && configuration.getWorkerBrokerIP().length() > 0)
		{
			options.put("bindAddress", configuration.getWorkerBrokerIP());
		}

		Integer startPort = configuration.getWorkerBrokerStartPort();
		if (startPort != null)
		{
			Integer endPort = configuration.getWorkerBrokerEndPort();
			// A missing end port, or one below the start, widens the range up to 65535.
			if (endPort == null || endPort < startPort)
			{
				LOGGER.warn("Resetting workerBrokerEndPort from " + endPort + " to " + 65535);
				endPort = 65535;
			}
			int portRange = endPort - startPort;
			// The range is inclusive: start 5000 and end 5010 give portRange 10, nextInt(11)
			// returns 0 to 10, and the port lands between 5000 and 5010.
			int port = startPort + random.nextInt(portRange + 1);
			options.put("port", port);
		}

		return options;
	}

	public LicenceUtils getLicenceUtils() {
		return licenceUtils;
	}

	public AuthenticationUtil getAuthenticationUtil() {
		return authenticationUtil;
	}

	public SessionUtils getSessionUtils() {
		return sessionUtils;
	}

	public boolean getInitializing() {
		return this.initializing;
	}

	public Environment getEnvironment() {
		return environment;
	}

	public LegalHoldUtils getLegalHoldUtils() {
		return legalHoldUtils;
	}

	public NoticeUtils getNoticeUtils() {
		return noticeUtils;
	}

	public Map<String, AuthType> getAuthScopeTypes() {
		return authScopeTypes;
	}

	public String getRunId() {
		return runId;
	}

	public void setRunId(String runId) {
		this.runId = runId;
	}

	public ProxyResource getProxyResource() {
		return proxyResource;
	}

	public void setProxyResource(ProxyResource proxyResource) {
		this.proxyResource = proxyResource;
	}

	public StatusResource getStatusResource() {
		return statusResource;
	}

	public UtilResource getUtilResource() {
		return utilResource;
	}

	public AuthMethodsResource getAuthMethodsResource() {
		return authMethodsResource;
	}

	/**
	 * Chooses the encryptor kind once: Windows DPAPI when it is enabled and the OS is Windows,
	 * otherwise the id-based encryptor keyed on the instance id.
	 */
	private void initializeEncryptor(){
		LOGGER.info("Initializing application encryptor");

		if (this.getConfiguration().getEnableWinDpapi() && SchedulerConfiguration.getOsWindows()) {
			Encryptor.initializeWinDpapiEncryptor();
			this.encryptor= Encryptor.getUserInstance();
		}
		else {
			// The OData role never sets the instance id during run, so it is loaded or created
			// here; this needs daoManager and logHandler to be ready.
			if (instanceId == null) {
				initializeInstanceId();
			}
			Encryptor.initializeIdEncryptor(instanceId);
			this.encryptor= Encryptor.getUserInstance();
		}
	}

	public JdbiTimingCollector getTimingCollector() {
		return timingCollector;
	}

	public UtilizationResource getUtilizationResource() {
		return utilizationResource;
	}

	public String getRunNonce() {
		return runNonce;
	}

	public boolean getApplicationStarted() {
		return this.applicationStarted;
	}

	public NameResolver getNameResolver() {
		return nameResolver;
	}

	public MemgraphWorker getMemgraphWorker() {
		return memgraphWorker;
	}

	public DaoManager getDaoManager() {
		return daoManager;
	}
}
