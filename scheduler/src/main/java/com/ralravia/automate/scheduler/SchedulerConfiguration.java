/*
 * Holds every setting a node reads at run time. Dropwizard and Jackson bind the values from the
 * configuration file, and initializeFromEnv can then overlay them from environment variables. That
 * call runs dedicated handlers first, which build or clear whole objects such as the application
 * store, internal credentials, OIDC and security-policy settings, license sources, a resource pool
 * and an execution profile. It finishes with a reflective pass that maps AUTOMATE_-prefixed
 * variables onto declared fields, so that pass has the last word for any field it matches. For
 * most stores, the getEffective store methods return a configured factory if there is one, fall
 * back to the shared application store when the store's SQLite file is missing, and otherwise
 * build and cache a SQLite factory for that file. Because those lookups and initApplicationStore
 * write back into shared fields, including usersStore, the result of one lookup can depend on
 * which lookups ran before it.
 */
package com.ralravia.automate.scheduler;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.gson.reflect.TypeToken;
import com.ralravia.automate.scheduler.security.internal.Credential;
import com.ralravia.automate.scheduler.security.internal.InternalCredentialsConfiguration;
import com.ralravia.automate.scheduler.security.ldap.LdapConfiguration;
import com.ralravia.automate.scheduler.security.oidc.generic.OidcConfig;
import com.ralravia.automate.scheduler.security.oidc.microsoft.OidcMicrosoftConfig;
import com.ralravia.automate.scheduler.security.ums.UmsConfiguration;
import com.ralravia.automate.scheduler.utils.AzureEnvironmentUtils;
import com.ralravia.automate.scheduler.utils.proxy.ProxyConfiguration;
import com.ralravia.automate.utils.api.automatelicense.Credentials;
import com.ralravia.automate.utils.api.internal.configuration.ApiTrackingConfiguration;
import com.ralravia.automate.utils.api.internal.configuration.BrandingConfiguration;
import com.ralravia.automate.utils.api.internal.permission.Permission;
import com.ralravia.automate.utils.general.FormattingUtils;
import com.ralravia.automate.utils.general.SchedulerComponent;
import com.ralravia.automate.utils.general.SerializationUtils;
import com.ralravia.automate.utils.general.UidUtils;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.models.api.dataset.DatasetPathFormat;
import com.ralravia.automate.utils.models.api.executionprofile.JobProgressSettings;
import com.ralravia.automate.utils.models.api.executionprofile.JobTimeoutSettings;
import com.ralravia.automate.utils.models.api.nuixlicensesource.SourceType;
import com.ralravia.automate.utils.models.api.securitypolicy.Identifier;
import com.ralravia.automate.utils.models.api.securitypolicy.SecurityPolicy;
import com.ralravia.automate.utils.models.api.thirdparty.DerbyControlService;
import com.ralravia.automate.utils.models.api.thirdparty.ThirdPartyAuthenticationMethod;
import com.ralravia.automate.utils.models.api.thirdparty.ThirdPartyAuthenticationScope;
import com.ralravia.automate.utils.models.internal.executionprofile.ExecutionProfileModel;
import com.ralravia.automate.utils.models.internal.nuixlicensesource.NuixLicenseSourceModel;
import com.ralravia.automate.utils.models.internal.resourcepool.AutoRegistrationSettings;
import com.ralravia.automate.utils.models.internal.resourcepool.ResourcePoolModel;
import com.ralravia.automate.utils.models.internal.template.AutomateConfiguration;
import com.ralravia.automate.utils.security.policies.IdentifierType;
import com.ralravia.automate.utils.utilization.DiagnosticLevel;
import com.ralravia.automate.utils.workflow.ExecutionMode;
import com.ralravia.automate.workflow.core.utils.general.OsUtils;

import io.dropwizard.Configuration;
import io.dropwizard.db.DataSourceFactory;
import io.dropwizard.web.conf.WebConfiguration;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Type;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Jackson drops configuration keys that match no property instead of failing, so a misspelled key
 * is ignored without notice and its field keeps the default written below. Extending Dropwizard's
 * Configuration adds the framework's own server, logging and metrics sections alongside these
 * settings.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SchedulerConfiguration
    extends Configuration
    implements AutomateConfiguration {
    /**
     * Static, but getDeclaredFields still returns it, so initializeGenericEnv looks for a matching
     * variable for it like any other field. Field.set can't write a static final field, so such an
     * attempt ends in that method's logged error branch.
     */
    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(SchedulerConfiguration.class);

    /**
     * Defaults leave mock options off and not changing, with a count of 50; this class only stores
     * the three values for other code to read.
     */
    private boolean mockOptionsEnabled = false;
    private boolean mockOptionsChangingValues = false;
    private int mockOptionsCount = 50;

    private boolean debugLogRequestResponse = false;

    /**
     * Null unless configured. The getters for this field and for minEngineServerVersion return the
     * raw value, so callers receive null when no minimum is set.
     */
    private String minWorkflowVersion = null;

    private String minEngineServerVersion = null;

    /**
     * A final int initialised with a constant is a compile-time constant, so
     * getRefreshThirdPartyUserCredentialEveryNDays is compiled to return 7. No configuration key,
     * setter or reflective write can change what callers of that getter see.
     */
    private final int refreshThirdPartyUserCredentialEveryNDays = 7;

    /**
     * Both start null and have plain accessors, so code that reads branding or API tracking must
     * handle a file that gives no such section.
     */
    private BrandingConfiguration branding;

    private ApiTrackingConfiguration apiTracking;

    /**
     * A fixed Windows-style default that is returned unchanged on every OS; unlike
     * getInstallationPath, nothing here picks the value by operating system.
     */
    private String engineInitLogFolder = "C:\\Temp\\logs";

    /**
     * Null unless configured; stored and returned as one string, with no splitting or parsing in
     * this class.
     */
    private String engineCommandLine;

    /** Set true to allow use of 'unsafe-inline' on script sources. */
    private boolean usesUnsafeInline = false;

    /**
     * If true, AWS instance validation will be connected using an execution instance's public DNS identity
     */
    private boolean awsInstanceConnectUsingPublicDns = true;

    /**
     * If true, AWS instance validation will be connected using an execution instance's public IP address
     */
    private boolean awsInstanceConnectUsingPublicIp = true;

    /**
     * If true, AWS instance validation will be connected using an execution instance's private DNS identity
     */
    private boolean awsInstanceConnectUsingPrivateDns = true;

    /**
     * If true, AWS instance validation will be connected using an execution instance's private IP address
     */
    private boolean awsInstanceConnectUsingPrivateIp = true;

    /**
     * URL of the EC2 service that AWS resource pools command (such as http://127.0.0.1:5890 for the
     * stand-in of stubs/aws); when null, the service of the pool's region
     */
    private String awsEndpoint;

    /**
     * URL of the Azure sign-in and Resource Manager services that Azure resource pools use (such as
     * https://127.0.0.1:5891 for the stand-in of stubs/azure); when null, those of the pool's environment
     */
    private String azureEndpoint;

    /**
     * If true, Azure VM instance validation will be connected using an execution instance's public IP address
     */
    private boolean azureVmConnectUsingPublicIp = true;

    /**
     * If true, Azure VM instance validation will be connected using an execution instance's private IP address
     */
    private boolean azureVmConnectUsingPrivateIp = true;

    /**
     * This URL should represent a loopback interface and port
     */
    private String loopbackUrl;

    /**
     * Self-signed certificate fingerprint for comparison with the certificate obtained from
     * the loopback URL endpoint. Use this if using self-signed certificates for the loopback URL
     * interface, to assure the certificate on the endpoint hasn't changed since you recorded
     * the identity when you created your self-signed certificate.
     */
    private String loopbackFingerprint;

    /**
     * Interval for job scheduling loop detection in the scheduler background worker.
     */
    private long jobSchedulingLoopDetection = 10;

    /** Time to check if a callback hostname corresponds to the server's interfaces */
    private long nameResolutionTimeout = 500L;

    /** Maximum time to wait for establishing connection to server */
    private long apiClientConnectionTimeout = 5 * 1000L;

    /** Maximum time to wait while reading data from server */
    private long  apiClientReadTimeout = 45 * 1000L;

    /**
     * When running as an engine will ping the engine server every this ms (overwritten by server)
     */
    private long  enginePingInterval = 1 * 1000L;

    /**
     * When running as an engine will wait this ms before retrying after an error
     */
    private long  engineErrorDelay = 1 * 1000L;

    /**
     * Engines in error whose job failed to start this many times in a row are shut down
     */
    private int engineErrorJobInitAbortThreshold = 3;

    /**
     * Until an engine has had its initialization data delivered, ping the scheduler every this ms
     */
    private long  engineInitKeepAlive = 5 * 1000L;

    /**
     * This determines how often a worker will ping NAC to stay allocated (overwritten by server)
     */
    private long  engineKeepAlive = 60 * 60 * 1000L;

    /**
     * How long NAC will keep the job running until it declares the engine disconnected (overwritten by server)
     */
    private long  engineTimeout = 5 * 60 * 1000L;

    /** If the engine is not responding, how long to wait before killing it in milliseconds */
    private long engineShutdownTimeout = 10 * 1000L;

    /** After init command, time to wait before retrying */
    private long engineInitRetryDelay = 30 * 1000L;

    /**
     * When running as a server will ping the scheduler every this ms (overwritten by scheduler)
     */
    private long  serverPingInterval = 1 * 1000L;

    /**
     * When running as a server will wait this ms before considering a worker as disconnected
     */
    private long  serverTimeout = 30 * 1000L;

    /**
     * When running as an integrated proxy will ping the engine server every this ms (overwritten by scheduler)
     */
    private long  proxyPingInterval = 5 * 1000L;

    /**
     * When running as a cloud resource pool will ping every this ms
     */
    private long  cloudPingInterval = 10 * 1000L;

    /**
     * When a cloud resource pool first starts it will wait this long before it deallocates all connected machines
     */
    private long  cloudInitialErrorDelay = 10 * 1000L;

    /**
     * When running as NAC will poll the database for new data every this ms
     */
    private long updateDatabaseInterval = 60 * 1000L;

    /**
     * How long after losing communication to a connected client before giving up?
     */
    private long jobDisconnectedTimeout = 60 * 1000L;

    /** How often the job worker will check for new jobs while running as a scheduler node */
    private long jobWorkerInterval = 1 * 1000L;

    /** How long we wait for a response from nuix-license-source */
    private long nuixLicenseSourceTimeout = 30 * 1000L;

    /** How often to ping the Nuix license source in milliseconds */
    private long nuixLicensePingInterval = 30 * 1000L;

    /** How often to ping the Automate license in milliseconds */
    private long automateLicensePingInterval = 5 * 60 * 1000L;
    /** How long to wait for the Automate license in milliseconds */
    private long automateLicenseTimeout = 30 * 1000L;

    /**
     * Delay before the resource pool starts checking its workers
     */
    private long resourcePoolBootstrapDelay = 5 * 1000L;

    /**
     * How often to check if the worker pool needs to scale up or down
     */
    private long resourcePoolInterval = 1 * 1000L;

    /**
     * How long a resource pool worker needs to be in an error state before being terminated.
     */
    private long resourcePoolTimeout = 60 * 1000L;

    /**
     * How long a cloud resource pool worker needs to be in an error state before being deallocated
     */
    private long cloudResourcePoolTimeout = 5 * 60 * 1000L;

    /**
     * If an access token will expire more than the minimum shelf life, then
     * the access token is reused.
     */
    private long oidcMinShelfLife = 60 * 1000L;

    /** Set the schedulerTombstone duration in milliseconds */
    private long schedulerTombstoneDuration = 60 * 1000L;

    /** Set the cache keepAlive duration for user images in milliseconds */
    private long userImageCacheKeepAlive = 24 * 60 * 60 * 1000L;

    /** Set the cache keepAlive duration for file icons in milliseconds */
    private long fileIconCacheKeepAlive = 24 * 60 * 60 * 1000L;

    /** Set the cache keepAlive duration for branding values in milliseconds */
    private long brandingCacheKeepAlive = 24 * 60 * 60 * 1000L;

    /** Set the minimum life remaining on the API client. If under this, we won't use the client to talk to ourselves. */
    private long apiClientMinLife = 60 * 1000L;

    /**
     * Maximum time to wait on the test scripts for allowedParameterValue script-backed type.
     */
    private long allowedParameterValuesScriptTimeout = 60 * 1000L;

    /**
     * When initializing an engine, delete cookies
     */
    private boolean deleteCookiesWhenInitializingEngine = false;

    /**
     * Enable Windows DPAPI for protecting the master secret.
     */
    private boolean enableWinDpapi = true;

    /**
     * Run this node as a scheduler.
     */
    private boolean runScheduler = false;

    /**
     * Allows the server to connect to other servers instead of just local engines.
     */
    private boolean runServer = false;

    /**
     * If enabled, this scheduler node will try to work on engines.
     */
    private boolean runEngine = false;

    /**
     * Runtime role of this node.
     * If not set, it is derived in order: 'runScheduler' > 'runServer' > 'runEngine'
     */
    private SchedulerComponent role;

    /**
     * How many completed jobs should we retain in the jobs store.
     */
    private int archiveJobsPastCount = 100;

    /**
     * How long to retain completed jobs in the jobs store in seconds.
     */
    private long archiveJobsPastDuration = 14 * 24 * 60 * 60L;

    /** Allow simultaneous job workflows to work on the same case. */
    private boolean allowSimultaneousWorkflowsInSameCase = false;

    /** Indicates whether the app is running in debug mode. */
    private boolean enableUserInterfaceDebugMode = false;

    /** Removes a user from logged in status after this many seconds without activity. */
    private long userSessionTimeout = 900L;

    /** Refresh the authService every this many seconds to refresh its group membership. */
    private long authServiceRefreshInterval = 60L;

    /**
     * How long to wait before starting a user service
     */
    private long userServiceWorkerBootDelay = 6L;

    /**
     * Set true to disable the authToken expiration cookie property and rely on the max-age property to ensure expiration.
     */
    private boolean disableAuthTokenExpiration = false;

    /**
     * Expire the authTokens this many seconds in the future if disableAuthTokenExpiration is true.
     */
    private long authTokenTtl = 600L;

    /**
     * When Scheduler is acting as authentication service and token is removed from memory
     *   ensure its remembered for this many seconds for conflict resolution with replicas.
     */
    private long expiredAuthTokenTombstone = 900L;

    /**
     * How long in ms after expiration to for a token to become gone.
     */
    private long expiredAuthTokenGracePeriod = 5000L;

    /**
     * Set true to allow proxies to access authentication to downgrade to web worker if proxy doesn't support authentication token refresh.
     */
    private boolean downgradeWebWorkerToken = false;

    /**
     * Enforce single user session.
     *
     * If this configuration is enabled, refreshing user token, from an already signed in user,
     * will invalidate previous user token. In other words,
     * only refreshing user token in the same browser session will remain active
     * (or sign out from one session then sign in to the other).
     */
    private boolean enforceSingleUserSession = false;

    /** How long in seconds to wait for the user to complete the initial oidc auth process.  */
    private int oidcAuthInitTimeout = 300;

    /** How long in seconds to wait for the user to complete oidc auth. */
    private int oidcAuthCompletionTimeout = 120;

    /** Allows you to configure which hash algorithm(s) are computed for file uploads; defaults to MD5. */
    private String uploadHashAlgorithms = "MD5";

    /**
     * Allow the same workflow to be rescheduled immediately after a job finishes.
     */
    private boolean restartAfterFinishedJob = false;

    /**
     * Token for API authentication when specifying X-API-KEY header
     */
    private String apiSecret = null;

    /**
     * Nuix engine path on the file system.
     */
    private String nuixEnginePath = null;

    /**
     * Additional user data folder path on the file system.
     */
    private String nuixUserDataDir = null;

    /**
     * Interval for scanning the user data directories.
     */
    private long userDataDirScanInterval = 0;

    /**
     * Nuix flags.
     */
    private String nuixFlags = null;

    /**
     * Optional path to a log4j.properties file to enable engine diagnostics.
     */
    private String log4jConfigurationFile = "C:\\ProgramData\\Nuix\\Automate\\EngineServer\\config\\log4j.properties";

    /**
     * Allow utilization data logging.
     */
    private boolean trackUtilization = true;

    private boolean utilizationErrorsSoftFail = false;

    /**
     * The three CORS settings stay null unless configured and are handed out as raw strings, so
     * any splitting into lists of origins, headers or methods happens in the code that reads them.
     */
    private String corsAllowedOrigins = null;

    private String corsAllowedHeaders = null;

    private String corsAllowedMethods = null;

    /**
     * Null unless set by configuration, by the setter or by the reflective env pass; this class
     * assigns it no default.
     */
    private String engineId = null;

    private String workerBrokerIP = null;
    /**
     * The port bounds are boxed Integers, so "not configured" (null) stays distinct from any real
     * port number. The broker IP and both bounds default to null, while the attempt count below
     * defaults to 100.
     */
    private Integer workerBrokerStartPort = null, workerBrokerEndPort = null;

    /** How many attempts to find an available port for the worker broker. */
    private int workerBrokerInitAttempts = 100;

    private boolean enableEngineJavaMinidumps = false;

    /** Maximum library file size in bytes. */
    private long libraryFileMaxSize = 10 * 1000 * 1000;

    /** Whether to delete cached CLS credentials */
    private boolean deleteCachedClsCredentials = true;

    /**
     * Has a getter but no setter here; the reflective env pass can still fill it, because that
     * pass writes the field directly.
     */
    private String utilizationExportOnStartUpFolderPath;

    /**
     * Null by default; set through setJobId or the reflective env pass.
     */
    private String jobId = null;

    /** Number of threads to request from the pool reserved for legal hold worker */
    private int legalHoldWorkerThreadCount = 4;

    /** When user service requests which users within the system should a legal hold return
     *
     * 'false' denotes users which are assigned to an active legal hold entry
     * 'true' denotes users which are assigned to an active or released legal hold entry
     */
    private boolean returnUsersFromRelatedLegalHolds = false;

    /**
     * Duration in seconds to remember cached user service objects.
     */
    private long userServiceObjectsCacheLifeTimeSeconds = 240;

    /**
     * Microsoft Purview API version.
     * Holds version of Microsoft Graph API and part of Microsoft Purview tenant portal base URI.
     * Example - v1.0
     */
    private String purviewGraphApiVersion = "v1.0";

    /**
     * Base URL that stands in for the Microsoft Graph and sign-in hosts of every Azure cloud.
     * Null keeps the hosts of the cloud. Example - https://127.0.0.1:8443
     */
    private String microsoftCloudUrl;

    /**
     * Base URL that stands in for the Google API hosts (Vault, Directory, Chat, Drive).
     * Null keeps the Google hosts. Example - http://127.0.0.1:8090
     */
    private String googleCloudUrl;

    /**
     * Time in milliseconds to initialize third party services.
     */
    private long thirdPartyServiceInitializeTimeoutMs = 30000;


    /**
     * Duration in seconds to remember third party service user credentials.
     */
    private long thirdPartyServiceUserCredentialCacheLifeTimeSeconds = 90;

    /** Number of days before displaying a warning that a purview client secret will expire. */
    private int purviewServiceUserCredentialExpireWarningThreshold = 45;

    /** Number of days before displaying a warning that a vault service user credential will expire. */
    private int vaultServiceUserCredentialExpireWarningThreshold = 45;

    /** Number of days before displaying a warning that a relativity service user credential will expire. */
    private int relativityServiceUserCredentialExpireWarningThreshold = 720;

    /** Number of days before displaying a warning that a discover service user credential will expire. */
    private int discoverServiceUserCredentialExpireWarningThreshold = 720;

    /** Number of days before displaying a warning that a elasticsearch service user credential will expire. */
    private int elasticsearchServiceUserCredentialExpireWarningThreshold = 720;

    /** Number of days before displaying a warning that a ecc service user credential will expire. */
    private int eccServiceUserCredentialExpireWarningThreshold = 720;

    /** Number of days before displaying a warning that a nlp service user credential will expire. */
    private int nlpUserCredentialExpireWarningThreshold = 720;

    /** Number of times the VaultService will retry an API request before timing out. */
    private int vaultServiceApiRequestMaxAttempts = 3;

    /** Collect up-to-date engine server logs for reporting back to UI and allow offline exports. */
    private boolean enableCentralizedLogging = true;

    /** Retain how many days of centralized logging. */
    private int centralizedLoggingRetention = 30;

    /** Also trigger a purge if the active database gets larger than this when logging. */
    private long centralizedLoggingMaxSize = 100 * 1000 * 1000;

    /** Check how big the centralized logging store is every this many log lines. */
    private int centralizedLoggingSizeCheckInterval = 30;

    /** When querying logging, stop if we exceed this many active lines. */
    private int centralizedLoggingMaxActiveLines = 10 * 1000;

    /**
     * Off by default. It pairs with centralizedLoggingDownloadTimeout, whose default is 3 * 60 *
     * 1000 = 180000 ms, and this class only stores the two values.
     */
    private boolean enableCentralizedLoggingDownloadTimeout = false;

    /** For centralized logging user export, kill it if it takes more than this many ms. */
    private long centralizedLoggingDownloadTimeout = 3 * 60 * 1000;

    /** Enable rolling of logging databases */
    private boolean enableRollingLoggingDatabases = false;

    /** How many logging databases to keep in rolling database mode */
    private int maxRollingLoggingDatabases = 5;

    /** For the utilization collection worker... how long to wait before timing out */
    private long collectionWorkerTimeout = 60 * 1000;

    /** When generating utilization report data tables, these will exclude all automated jobs with an OFFLINE utilization profile */
    private boolean excludeAutomatedOfflineUtilizationData = true;

    /**
     * False by default. The validity windows below default to 5 * 60 * 1000 = 300000 ms for normal
     * responses and 60 * 60 * 1000 = 3600000 ms for global ones.
     */
    private boolean disableResponseCache = false;

    /** How long a normal response can be cached. */
    private long responseCacheMaxValidity = 5 * 60 * 1000L;

    /** How long a global response can be cached. */
    private long globalResponseCacheMaxValidity = 1 * 60 * 60 * 1000L;

    /** How long data repository api objects should be cached. */
    private long dataRepositoryResponseCacheMaxValidity = 60 * 1000L;

    /** How often to poll the disk for free space. */
    private long dataRepositoryUsableSpaceInterval = 60 * 1000L;

    /** Expire an idle upload after this many ms. */
    private long expireIdleUploadAfter = 60 * 60 * 1000L;

    /** How often to wake up and clean up TUS file uploads. */
    private long datasetTusFileUploadCleanupInterval = 10 * 60 * 1000L;

    /** How often to wake up and expire datasets. */
    private long datasetAutoExpireInterval = 60 * 1000L;

    /**
     * Upload defaults turn the separate write thread on and the null writer off, with a buffer of
     * 8192 bytes; all three are plain stored values.
     */
    private boolean uploadWithSeparateWriteThread = true;
    private boolean uploadWithNullWriter = false;
    /** Buffered Write stream size in bytes */
    private Integer uploadBufferMaxSize = 8192;

    /** If true, the branding css will be inlined in every user notice. */
    private boolean inlineUserNoticeCss = true;

    /**
     * The default is 60 * 60 * 1000 = 3600000, evaluated in long arithmetic because of the L
     * suffix on the last factor.
     */
    private long noticeReminderEscalationPollInterval = 60 * 60 * 1000L;

    /** How quickly should we retry sending emails that may have failed the first several attempts. */
    private final int smtpServiceEmailRetryInterval = 12;

    /** How many times should we attempt to send (normal/reminder/escalation) emails before giving up. */
    private final int smtpServiceEmailMaxAttempts = 12;

    /** How many threads should the SmtpService allocate to send emails. */
    private final int smtpServiceMaxThreadCount = 8;

    /** How many workflow files to keep in memory */
    private int workflowCacheSize = 512;

    /** How many seconds to keep a workflow file in memory after its last request */
    private int workflowCacheLifetimeSeconds = 30;

    /** Enable cleanup of archived jobs */
    private boolean archivedJobCleanupEnabled = false;

    /** How frequently to run the archived job cleanup */
    private int archivedJobCleanupInterval = 24;

    /** How long to keep archived job data */
    private long archivedJobRetentionDays = 548L;

    /** Log every batch moved when migrating job components to the jobs archive */
    private boolean archiveMigrationVerboseLogging = false;

    /** How many execution log rows to move to the jobs archive at a time */
    private int archiveMigrationBatchSize = 1000;

    /** Optional configuration to preload internal credentials */
    private InternalCredentialsConfiguration internalCredentials;

    /** Various proxy configuration settings */
    private ProxyConfiguration proxy;

    /**
     * Disable user icons
     */
    private boolean disableUserIcons = false;

    /**
     * Sort the returned values for allowedParameter.
     */
    private boolean sortAllowedParametersValues = false;

    /**
     * Attempt to synchronize active jobs, which point to local workflow backing files, to all matters.
     */
    private boolean synchronizeJobsOnAllMatters = false;

    /**
     * After connection to the engine API is established, how long to wait before considering
     * it to be unreachable.
     */
    private int engineInitTimeout = 120;

    /** Maximum amount of webhook event results to keep in history */
    private int maxWebhookEventsHistoryCount = 20;

    /** Initial delay on webhook service failure */
    private long webhookInitialDelayOnFailure = 1000L;

    /** Webhook are disabled after this many failed callbacks */
    private int disableWebhookAfterFailedCallbacks = 16;

    /**
     * Both flags default to false and are plain stored values with matching accessors.
     */
    private boolean pingNuixLicenseIfValid = false;
    private boolean pingNuixLicenseIfError = false;

    /** Path for debug SQL logs */
    private String debugSqlLogsPath = null;

    /** Flush the sql logs every this many ms */
    private long debugSqlLogsFlushTime = 5 * 60 * 1000;

    /** Flush the sql logs when they reach this many lines */
    private long debugSqlLogsFlushLines = 100 * 1000;

    /** Indicates the maximum size of the circular buffer to hold live job output. */
    private int jobRunningLogMaxSize = 20;

    /**
     * The default interval is 30 * 1000 = 30000, with a limit of 8 attempts; this class only
     * stores the two values.
     */
    private long azureVmDeleteAttemptsInterval = 30 * 1000;
    private int azureVmMaxDeleteAttempts = 8;

    /**
     * Null means the built-in lists are used: getAzureVmSizes and getAzureLocations then return
     * the AzureEnvironmentUtils values on every call, without storing them here.
     */
    private String[] azureVmSizes = null;
    private String[] azureLocations = null;

    /**
     * The three endpoint-family switches default to false and are plain stored flags.
     */
    private boolean disableBusinessEndpoints = false;

    private boolean disablePremiumEndpoints = false;

    private boolean disableCorporateEndpoints = false;

    /**
     * Addendum to the description of the OpenApi document.
     */
    private String openApiDescription = null;

    /**
     * Suffix for the OpenApi file.
     */
    private String openApiFileSuffix = null;

    /** What naming pattern to use when naming newly created datasets */
    private DatasetPathFormat datasetPathFormat = DatasetPathFormat.IDS_8CHAR;

    /** This is the path where SQLite stores will be found or ones that will be created on startup. */
    private String sqliteStoresPath;

    /** Enable utilization reporting functionality */
    private boolean enableUtilizationEndpoint = true;

    /** Max number of schedule runs that will be shown on the schedule detail page. */
    private int maxScheduleRunsDisplay = 20;

    /** Disable a schedule for this many ms when there's a system problem starting it. */
    private long scheduleSystemErrorBackoff = 60 * 60 * 1000L;

    /** Redirect Logging store to the application store. */
    private boolean loggingRedirectToApplicationStore = false;

    /** Redirect Utilization store to the application store. */
    private boolean utilizationRedirectToApplicationStore = false;

    /** Whether the application dao is the default store. */
    private boolean applicationDaoIsDefault = true;

    /**
     * 5 * 1000 is evaluated as an int and widened, so the long holds 5000.
     */
    private long regexTimeout = 5 * 1000;

    /** Main application store */
    @JsonProperty
    private DataSourceFactory applicationStore;
    /** Users store */
    @JsonProperty
    private DataSourceFactory usersStore;


    /**
     * Null unless configured. The getter returns the array itself, so callers must handle null,
     * and any change a caller makes to the array is seen by later callers.
     */
    private String[] allowedAuthenticationServices = null;

    /**
     * The default 60 * 1000 = 60000 is computed in int arithmetic and widened to long.
     */
    private long ephemeralApiKeysValidity = 60 * 1000;

    /**
     * The first three objects come from the configuration file or from their env handlers. A
     * handler whose ENABLED variable is present but not true (case ignored) clears its object to
     * null.
     */
    private SecurityPolicy securityPolicy;
    private Credentials automateLicenseCredentials;
    private NuixLicenseSourceModel nuixClsLicenseSource;
    /**
     * Null unless configured; getEffectiveInitWorkflowLibraries substitutes a workflows folder
     * under the installation path.
     */
    private String initWorkflowLibraries;

    /**
     * Fixed identifiers stamped on the objects built from env variables, so those objects keep the
     * same ID across restarts. The resource-pool handler also puts the license-source and
     * execution-profile IDs into its auto-registration settings, which links the pool to the
     * objects the other handlers build.
     */
    public final static String DEFAULT_NUIX_LICENSE_ID         = "1000b202-0001-45ef-9ba7-24ad5deb779d";
    public final static String DEFAULT_EXECUTION_PROFILE_ID         = "1000947c-0001-4825-8f3f-f1a071e1dcf8";
    public final static String DEFAULT_SECURITY_POLICY_ID   = "100008a0-0001-49bc-a049-9ff82cf68d63";
    public final static String DEFAULT_OIDC_SERVICE_ID             = "10009291-ab9b-4a4d-a6c7-356658be58c0";
    public final static String DEFAULT_RESOURCE_POOL_ID             = "1000b196-09b3-4c2a-8b85-38863cf04aec";
    /** Default percentage of job execution progress that update operations count for */
    public final static double DEFAULT_UPDATE_OPERATIONS_PROGRESS_WEIGHT_LAST_RUN_WEIGHT_PERCENTAGE = 33;

    /**
     * Built by initializeResourcePoolEnv and initializeExecutionProfileEnv, or bound from
     * configuration; null when neither supplies one.
     */
    private ResourcePoolModel resourcePool;
    private ExecutionProfileModel executionProfile;

    /**
     * Order matters. The dedicated handlers each read their own variables and may replace or clear
     * a whole object. initializeGenericEnv runs last, so a variable named after a field overrides
     * what an earlier handler set for that field. A NumberFormatException or
     * IllegalArgumentException thrown inside a dedicated handler is not caught here, so it stops
     * the handlers that follow. Nothing in this class calls the method; the caller decides when
     * the overlay happens.
     */
    public void initializeFromEnv(){
        initializeStoresEnv();
        initializeApiKeyEnv();
        inializeInternalAuthEnv();
        initializeOidcAuthEnv();
        initializeDerbyControlEnv();
        initializeSecurityPolicyEnv();
        initializeCentralizedLoggingEnv();
        initializeAutomateLicenseEnv();
        initializeNuixLicenseEnv();
        initializeResourcePoolEnv();
        initializeExecutionProfileEnv();
        initializeGenericEnv();
    }

    /**
     * Maps every declared field to an environment variable named "AUTOMATE_" plus the field name
     * converted to snake case and upper-cased. A field whose variable is unset is left alone. A
     * set variable replaces the whole value, including nested objects such as the
     * DataSourceFactory stores.
     */
    private void initializeGenericEnv(){
        // this.getClass() is the runtime class, so only fields declared directly in it are
        // scanned; fields inherited from Dropwizard's Configuration are never matched.
        for(Field field: this.getClass().getDeclaredFields()){
            String fieldName = field.getName();
            String envCandidate = "AUTOMATE_" + FormattingUtils.camelCaseToSnakeCase(fieldName).toUpperCase();
            // Logged at debug for every field, whether or not the variable exists, which shows the
            // exact name each field is matched against.
            LOGGER.debug("Testing setting " + fieldName + " for ENV variable " + envCandidate);
            String envValue = System.getenv(envCandidate);
            if(envValue != null){
                try {
                    Object fieldValue = null;
                    // Strings are taken verbatim. Every other type, primitives included, is parsed
                    // as JSON for the field's declared class, so booleans and numbers are written
                    // as JSON literals and objects, maps and arrays as JSON text.
                    if(field.getType().equals(String.class)){
                        fieldValue = envValue;
                    } else {
                        // deserialize collection or composite types from JSON
                        fieldValue = SerializationUtils.fromJson(envValue,field.getType());
                    }
                    // Field.set refuses final fields with IllegalAccessException and rejects a
                    // null for a primitive field with IllegalArgumentException; both end up in the
                    // catch below.
                    field.set(this,fieldValue);
                    LOGGER.info("Set " + fieldName + " of type " + field.getType() + " from ENV variable " + envCandidate);
                } catch(Exception e){
                    // Any parse or set failure is logged and the field keeps its previous value;
                    // the loop goes on with the remaining fields.
                    LOGGER.error("Error setting " + fieldName + " of type " + field.getType() + " from ENV variable " + envCandidate, e);
                }
            }
        }
    }

    /**
     * Reads the application-store variables and the two redirect flags. The store part only acts
     * when AUTOMATE_STORE_APPLICATION_ENABLED is present and parses as true. Unlike the other
     * handlers, a false value does not clear a store already configured in the file.
     */
    private void initializeStoresEnv(){
        String enabledStore = System.getenv("AUTOMATE_STORE_APPLICATION_ENABLED");
        if(enabledStore != null){
            LOGGER.info("Overwriting Application Store from ENV");
            boolean enabled = Boolean.parseBoolean(enabledStore);
            if(enabled){
                String driverClass = System.getenv("AUTOMATE_STORE_APPLICATION_DRIVER_CLASS");
                // A fresh factory replaces any store from the configuration file, so pool or
                // connection settings not given again through variables fall back to
                // DataSourceFactory defaults. The driver class and URL are set even when their
                // variables are missing, in which case they are null.
                applicationStore = new DataSourceFactory();
                String url = System.getenv("AUTOMATE_STORE_APPLICATION_URL");
                LOGGER.info("Setting Application Store URL to " + url);
                applicationStore.setDriverClass(driverClass);
                applicationStore.setUrl(url);
                String username = System.getenv("AUTOMATE_STORE_APPLICATION_USERNAME");
                // User and password are only applied when their variables are present; otherwise
                // the factory defaults stay.
                if(username!= null){
                    applicationStore.setUser(username);
                }
                String password = System.getenv("AUTOMATE_STORE_APPLICATION_PASSWORD");
                if(password!= null){
                    applicationStore.setPassword(password);
                }
                String charset = System.getenv("AUTOMATE_STORE_APPLICATION_CHARSET");
                if(charset != null){
                    // The charset goes into the connection properties map of the factory, not into
                    // the URL.
                    applicationStore.getProperties().put("charset", charset);
                }
                String minConnections =  System.getenv("AUTOMATE_STORE_APPLICATION_SCHEDULER_MIN_CONNECTIONS");
                if(minConnections != null){
                    // One value sets both the minimum and the initial pool size, so the pool opens
                    // at its floor; for example, 4 gives min 4 and initial 4. A non-numeric value
                    // throws NumberFormatException, which is not caught and ends
                    // initializeFromEnv.
                    applicationStore.setMinSize(Integer.parseInt(minConnections));
                    applicationStore.setInitialSize(Integer.parseInt(minConnections));
                }
                String maxConnections =  System.getenv("AUTOMATE_STORE_APPLICATION_SCHEDULER_MAX_CONNECTIONS");
                if(maxConnections != null){
                    // Same parsing rule as the minimum; nothing here checks that the maximum is at
                    // least the minimum.
                    applicationStore.setMaxSize(Integer.parseInt(maxConnections));
                }
            }
        }

        // The redirect flags are read whether or not the application store was enabled above.
        // Boolean.parseBoolean turns any value other than true, in any case, into false. The flags
        // decide whether getEffectiveLoggingStore and getEffectiveUtilizationStore return the
        // application store.
        String loggingRedirectToApplicationStoreEnv = System.getenv("AUTOMATE_STORE_LOGGING_REDIRECT_TO_APPLICATION");
        if (loggingRedirectToApplicationStoreEnv != null) {
            LOGGER.info("Overwriting Logging Store redirect to Application Store from ENV");
            loggingRedirectToApplicationStore = Boolean.parseBoolean(loggingRedirectToApplicationStoreEnv);
        }

        String utilizationRedirectToApplicationStoreEnv = System.getenv("AUTOMATE_STORE_UTILIZATION_REDIRECT_TO_APPLICATION");
        if (utilizationRedirectToApplicationStoreEnv != null) {
            LOGGER.info("Overwriting Utilization Store redirect to Application Store from ENV");
            utilizationRedirectToApplicationStore = Boolean.parseBoolean(utilizationRedirectToApplicationStoreEnv);
        }
    }

    /**
     * Replaces apiSecret when AUTOMATE_API_KEY is set. The reflective pass can still overwrite it
     * later through the field's own variable, and getApiSecret still swaps the value changeme for
     * a random one.
     */
    private void initializeApiKeyEnv(){
        String apiSecretEnv = System.getenv("AUTOMATE_API_KEY");
        if(apiSecretEnv != null){
            LOGGER.info("Overwriting API Secret from ENV");
            apiSecret = apiSecretEnv;
        }
    }

    /**
     * Builds or extends the internal credentials from variables. A present variable that is not
     * true drops the whole internalCredentials object, including credentials from the file. A true
     * value without a username variable leaves the existing configuration as it is.
     */
    private void inializeInternalAuthEnv(){
        String enableInternalAuth = System.getenv("AUTOMATE_AUTH_INTERNAL_ENABLED");
        if(enableInternalAuth != null){
            LOGGER.info("Overwriting Internal Auth from ENV");
            boolean enabled = Boolean.parseBoolean(enableInternalAuth);
            if(!enabled){
                internalCredentials = null;
            } else {
                String username = System.getenv("AUTOMATE_AUTH_INTERNAL_USERNAME");
                if(username != null){
                    LOGGER.info("Setting Internal Auth username from ENV");
                    // Reuses an internal-credentials section from the file when there is one, so
                    // its other credentials are kept; the display name and the localhost
                    // restriction are then overwritten for the whole section.
                    if(internalCredentials == null){
                        internalCredentials = new InternalCredentialsConfiguration();
                    }
                    internalCredentials.setDisplayName("Internal");
                    if(internalCredentials.getCredentials() == null){
                        internalCredentials.setCredentials(new ArrayList<Credential>());
                    }
                    internalCredentials.setRestrictToLocalhost(false);
                    Credential credential = new Credential();
                    // The new credential is appended before its fields are filled; since the list
                    // holds the same object, the setters below still reach it. Each call of
                    // initializeFromEnv with these variables set appends one more credential.
                    internalCredentials.getCredentials().add(credential);
                    credential.setUsername(username);
                    String email = System.getenv("AUTOMATE_AUTH_INTERNAL_EMAIL");
                    // Without an email variable the username is also used as the email address.
                    if(email != null){
                        credential.setEmail(email);
                    } else {
                        credential.setEmail(username);
                    }
                    String password = System.getenv("AUTOMATE_AUTH_INTERNAL_PASSWORD");
                    // A plain password wins. Otherwise the credential is given by salt, iteration
                    // count and hash. In that branch AUTOMATE_AUTH_INTERNAL_ITERATIONS must hold
                    // an integer: Integer.parseInt throws on a missing or non-numeric value, and
                    // the exception ends initializeFromEnv.
                    if(password != null){
                        credential.setPassword(password);
                    } else {
                        LOGGER.info("Adding Internal credential salt from ENV");
                        String salt = System.getenv("AUTOMATE_AUTH_INTERNAL_SALT");
                        String iterations = System.getenv("AUTOMATE_AUTH_INTERNAL_ITERATIONS");
                        String hash = System.getenv("AUTOMATE_AUTH_INTERNAL_HASH");
                        credential.setSalt(salt);
                        credential.setIterations(Integer.parseInt(iterations));
                        credential.setHash(hash);
                    }
                }
            }
        }
    }

    /**
     * Builds one enabled, read-only policy with the fixed DEFAULT_SECURITY_POLICY_ID from
     * variables, replacing any policy from the file; a present variable that is not true clears
     * the policy instead. Name and description are passed on as null when their variables are
     * unset.
     */
    private void initializeSecurityPolicyEnv(){
        String enableSecurityPolicy = System.getenv("AUTOMATE_SECURITY_POLICY_ENABLED");
        if(enableSecurityPolicy != null){
            LOGGER.info("Overwriting Security Policy from ENV");
            boolean enabled = Boolean.parseBoolean(enableSecurityPolicy);
            if(!enabled){
                securityPolicy = null;
            } else {
                securityPolicy = new SecurityPolicy();
                securityPolicy.setEnabled(true);
                securityPolicy.setReadOnly(true);
                securityPolicy.setId(DEFAULT_SECURITY_POLICY_ID);
                securityPolicy.setName(System.getenv("AUTOMATE_SECURITY_POLICY_NAME"));
                securityPolicy.setDescription(System.getenv("AUTOMATE_SECURITY_POLICY_DESCRIPTION"));

                // A TypeToken keeps the generic element type at run time, so the JSON array is
                // read as Permission objects into a HashSet, where duplicates collapse into one
                // entry.
                Type permissionsType = new TypeToken<HashSet<Permission>>() {}.getType();
                Set<Permission> permissions = SerializationUtils.fromJson(System.getenv("AUTOMATE_SECURITY_POLICY_PERMISSIONS"),permissionsType);
                securityPolicy.setPermissions(permissions);

                Type identifierSetType = new TypeToken<HashSet<Identifier>>() {}.getType();
                Set<Identifier> principals = SerializationUtils.fromJson(System.getenv("AUTOMATE_SECURITY_POLICY_PRINCIPALS"),identifierSetType);
                securityPolicy.setPrincipals(principals);

                // The scope is the union of explicit identifiers and built-in names. It starts
                // empty so that neither variable is required; if both are missing, the policy gets
                // an empty scope rather than null.
                Set<Identifier> effectiveScope = new HashSet<Identifier>();

                Set<Identifier> scope = SerializationUtils.fromJson(System.getenv("AUTOMATE_SECURITY_POLICY_SCOPE"),identifierSetType);
                if(scope != null){
                    effectiveScope.addAll(scope);
                }

                // The built-in names are read with the raw Set class, and each element is treated
                // as a String in the loop. A JSON array of two names, for example, adds two
                // BUILTIN identifiers.
                Set<String> scopesBuiltInNames = SerializationUtils.fromJson(System.getenv("AUTOMATE_SECURITY_POLICY_SCOPE_BUILTIN"),Set.class);
                if(scopesBuiltInNames != null){
                    for(String scopesBuiltInName: scopesBuiltInNames){
                        effectiveScope.add(new Identifier(IdentifierType.BUILTIN, scopesBuiltInName));
                    }
                }

                securityPolicy.setScope(effectiveScope);
            }
        }
    }

    /**
     * Builds the generic OIDC configuration from variables, replacing one from the file, or clears
     * it when the variable is not true. Variables left unset are passed on as null, except the two
     * flow switches handled below.
     */
    private void initializeOidcAuthEnv(){
        String enableOidcAuth = System.getenv("AUTOMATE_AUTH_OIDC_ENABLED");
        if(enableOidcAuth != null){
            LOGGER.info("Overwriting OIDC Auth from ENV");
            boolean enabled = Boolean.parseBoolean(enableOidcAuth);
            if(!enabled){
                oidc = null;
            } else {
                oidc = new OidcConfig();
                oidc.setDisplayName(System.getenv("AUTOMATE_AUTH_OIDC_NAME"));
                oidc.setDescription(System.getenv("AUTOMATE_AUTH_OIDC_DESCRIPTION"));

                oidc.setWellKnownConfigurationUri(System.getenv("AUTOMATE_AUTH_OIDC_WELL_KNOWN_CONFIG_URI"));
                oidc.setScope(System.getenv("AUTOMATE_AUTH_OIDC_SCOPE"));
                oidc.setUsernameClaim(System.getenv("AUTOMATE_AUTH_OIDC_USERNAME_CLAIM"));
                oidc.setGroupClaim(System.getenv("AUTOMATE_AUTH_OIDC_GROUP_CLAIM"));

                oidc.setClientId(System.getenv("AUTOMATE_AUTH_OIDC_CLIENT_ID"));
                oidc.setClientSecret(System.getenv("AUTOMATE_AUTH_OIDC_CLIENT_SECRET"));


                // When the variable is missing, the authorization-code flow defaults to enabled;
                // when it is present, only true (any case) enables it.
                String authCodeFlowEnv = System.getenv("AUTOMATE_AUTH_OIDC_AUTH_CODE_FLOW");
                if(authCodeFlowEnv != null){
                    oidc.setEnableAuthorizationCodeFlow(Boolean.parseBoolean(authCodeFlowEnv));
                } else {
                    oidc.setEnableAuthorizationCodeFlow(true);
                }

                // Same rule for JWT access tokens: on when the variable is unset, otherwise
                // Boolean.parseBoolean decides.
                String jwtAccessToken = System.getenv("AUTOMATE_AUTH_OIDC_JWT_ACCESS_TOKEN");
                if(jwtAccessToken != null){
                    oidc.setEnableJwtAccessToken(Boolean.parseBoolean(jwtAccessToken));
                } else {
                    oidc.setEnableJwtAccessToken(true);
                }
            }
        }
    }

    /**
     * Builds the DerbyControlService entry from variables, or clears it when the variable is not
     * true. The entry is fixed to service scope with OIDC client-credentials authentication,
     * enabled, available by default and tied to DEFAULT_OIDC_SERVICE_ID. Only name, description
     * and URL come from the environment.
     */
    private void initializeDerbyControlEnv(){
        String enableDerbyControlService = System.getenv("AUTOMATE_DERBY_CONTROL_SERVICE_ENABLED");
        if(enableDerbyControlService != null){
            LOGGER.info("Overwriting Derby Control Service from ENV");
            boolean enabled = Boolean.parseBoolean(enableDerbyControlService);
            if(!enabled){
                derbyControlServiceConfiguration = null;
            } else {
                derbyControlServiceConfiguration = new DerbyControlService();
                derbyControlServiceConfiguration.setAuthenticationScope(ThirdPartyAuthenticationScope.SERVICE);
                derbyControlServiceConfiguration.setAuthenticationMethod(ThirdPartyAuthenticationMethod.OIDC_CLIENT_CREDENTIALS);

                derbyControlServiceConfiguration.setName(System.getenv("AUTOMATE_DERBY_CONTROL_SERVICE_NAME"));
                derbyControlServiceConfiguration.setDescription(System.getenv("AUTOMATE_DERBY_CONTROL_SERVICE_DESCRIPTION"));
                derbyControlServiceConfiguration.setUrl(System.getenv("AUTOMATE_DERBY_CONTROL_SERVICE_URL"));

                derbyControlServiceConfiguration.setEnabled(true);
                derbyControlServiceConfiguration.setAvailableByDefault(true);
                derbyControlServiceConfiguration.setAuthenticationServiceId(DEFAULT_OIDC_SERVICE_ID);
            }
        }
    }

    /**
     * Only the on/off switch is read here; retention, size and the other centralized logging
     * limits keep their file or default values unless the reflective pass sets them.
     */
    private void initializeCentralizedLoggingEnv(){
        String enableCentralizedLoggingEnv = System.getenv("AUTOMATE_CENTRALIZED_LOGGING_ENABLED");
        if(enableCentralizedLoggingEnv != null){
            LOGGER.info("Overwriting Centralized Logging from ENV");
            enableCentralizedLogging = Boolean.parseBoolean(enableCentralizedLoggingEnv);
            LOGGER.info("Setting Centralized Logging enabled: " + enableCentralizedLogging );
        }
    }

    /**
     * Replaces or clears the license credentials. The diagnostic level must be the exact name of a
     * DiagnosticLevel constant, or valueOf throws IllegalArgumentException, which ends
     * initializeFromEnv; when the variable is unset the level is ENHANCED.
     */
    private void initializeAutomateLicenseEnv(){
        String enabledAutomateLicense = System.getenv("AUTOMATE_LICENSE_ENABLED");
        if(enabledAutomateLicense != null){
            LOGGER.info("Overwriting Automate License from ENV");
            boolean enabled = Boolean.parseBoolean(enabledAutomateLicense);
            if(!enabled){
                automateLicenseCredentials = null;
            } else {
                automateLicenseCredentials = new Credentials();
                automateLicenseCredentials.setLicenseId(System.getenv("AUTOMATE_LICENSE_ID"));
                automateLicenseCredentials.setLicenseKey(System.getenv("AUTOMATE_LICENSE_KEY"));
                String diagnosticLevelString = System.getenv("AUTOMATE_LICENSE_DIAGNOSTIC_LEVEL");
                DiagnosticLevel diagnosticLevel;
                if(diagnosticLevelString != null){
                    diagnosticLevel = DiagnosticLevel.valueOf(diagnosticLevelString);
                } else {
                    diagnosticLevel = DiagnosticLevel.ENHANCED;
                }
                automateLicenseCredentials.setDiagnosticLevel(diagnosticLevel);
            }
        }
    }

    /**
     * Builds a read-only license source of type CLS with the fixed DEFAULT_NUIX_LICENSE_ID, or
     * clears it when the variable is not true. That is the same ID the resource-pool handler puts
     * in its auto-registration settings.
     */
    private void initializeNuixLicenseEnv(){
        String enableNuixLicense = System.getenv("AUTOMATE_NUIX_CLS_LICENSE_ENABLED");
        if(enableNuixLicense != null){
            LOGGER.info("Overwriting Engine License from ENV");
            boolean enabled = Boolean.parseBoolean(enableNuixLicense);
            if(!enabled){
                nuixClsLicenseSource = null;
            } else {
                nuixClsLicenseSource = new NuixLicenseSourceModel();
                nuixClsLicenseSource.setId(DEFAULT_NUIX_LICENSE_ID);

                nuixClsLicenseSource.setName(System.getenv("AUTOMATE_NUIX_CLS_LICENSE_NAME"));
                nuixClsLicenseSource.setPassword(System.getenv("AUTOMATE_NUIX_CLS_LICENSE_DESCRIPTION"));
                nuixClsLicenseSource.setUsername(System.getenv("AUTOMATE_NUIX_CLS_LICENSE_USERNAME"));
                nuixClsLicenseSource.setPassword(System.getenv("AUTOMATE_NUIX_CLS_LICENSE_PASSWORD"));
                nuixClsLicenseSource.setFilter(System.getenv("AUTOMATE_NUIX_CLS_LICENSE_FILTER"));

                nuixClsLicenseSource.setReadOnly(true);
                nuixClsLicenseSource.setSourceType(SourceType.CLS);
            }
        }
    }

    /**
     * Builds one active, read-only local resource pool with DEFAULT_RESOURCE_POOL_ID from
     * variables, or clears it when the variable is not true.
     */
    private void initializeResourcePoolEnv(){
        String enableResourcePool = System.getenv("AUTOMATE_RESOURCE_POOL_ENABLED");
        if(enableResourcePool != null){
            LOGGER.info("Overwriting Resource Pool from ENV");
            boolean enabled = Boolean.parseBoolean(enableResourcePool);
            if(!enabled){
                resourcePool = null;
            } else {
                resourcePool = new ResourcePoolModel();
                resourcePool.setName(System.getenv("AUTOMATE_RESOURCE_POOL_NAME"));
                resourcePool.setDescription(System.getenv("AUTOMATE_RESOURCE_POOL_DESCRIPTION"));
                resourcePool.setId(DEFAULT_RESOURCE_POOL_ID);
                resourcePool.setActive(true);
                resourcePool.setReadOnly(true);
                // Fully qualified because the imported Type in this class is
                // java.lang.reflect.Type.
                resourcePool.setType(com.ralravia.automate.utils.models.api.resourcepool.Type.LOCAL);

                // Auto-registration is only switched when its variable is present. Otherwise the
                // pool keeps the default ResourcePoolModel gives it, and the block below follows
                // that value.
                String enableAutoRegistration = System.getenv("AUTOMATE_RESOURCE_POOL_AUTO_REGISTRATION_ENABLED");
                if(enableAutoRegistration != null){
                    resourcePool.setAutoRegistrationEnabled(Boolean.parseBoolean(enableAutoRegistration));
                }

                if(resourcePool.getAutoRegistrationEnabled()){
                    AutoRegistrationSettings autoRegistrationSettings = new AutoRegistrationSettings();
                    resourcePool.setAutoRegistrationSettings(autoRegistrationSettings);

                    // The settings name the fixed license-source and execution-profile IDs, the
                    // same IDs initializeNuixLicenseEnv and initializeExecutionProfileEnv give the
                    // objects they build.
                    autoRegistrationSettings.setNuixLicenceSourceId(DEFAULT_NUIX_LICENSE_ID);
                    autoRegistrationSettings.setExecutionProfileId(DEFAULT_EXECUTION_PROFILE_ID);
                    // The fallbacks handed to FormattingUtils.parseInt are 2 target workers and 1
                    // minimum worker.
                    autoRegistrationSettings.setTargetNuixWorkers(FormattingUtils.parseInt(System.getenv("AUTOMATE_RESOURCE_POOL_AUTO_REGISTRATION_TARGET_WORKERS"),2));
                    autoRegistrationSettings.setMinNuixWorkers(FormattingUtils.parseInt(System.getenv("AUTOMATE_RESOURCE_POOL_AUTO_REGISTRATION_MIN_WORKERS"),1));
                    // The execution mode defaults to AUTOMATE_NUIX. A given value must match a
                    // constant name exactly, or valueOf throws IllegalArgumentException, which
                    // ends initializeFromEnv.
                    ExecutionMode executionMode = ExecutionMode.AUTOMATE_NUIX;
                    String executionModeEnv = System.getenv("AUTOMATE_RESOURCE_POOL_AUTO_REGISTRATION_EXECUTION_MODE");
                    if(executionModeEnv != null){
                        executionMode = ExecutionMode.valueOf(executionModeEnv);
                    }
                    autoRegistrationSettings.setSupportedExecutionMode(executionMode);
                    autoRegistrationSettings.setAccessKey(System.getenv("AUTOMATE_RESOURCE_POOL_AUTO_REGISTRATION_ACCESS_KEY"));
                    // The access key is null when its variable is unset; strictIp is only changed
                    // when its variable is present.
                    String strictIp = System.getenv("AUTOMATE_RESOURCE_POOL_AUTO_REGISTRATION_STRICT_IP");
                    if(strictIp != null){
                        autoRegistrationSettings.setStrictIp(Boolean.parseBoolean(strictIp));
                    }
                }
            }
        }
    }

    /**
     * AUTOMATE_EXECUTION_PROFILE_ENABLED
     * AUTOMATE_EXECUTION_PROFILE_NAME
     * AUTOMATE_EXECUTION_PROFILE_DESCRIPTION
     * AUTOMATE_EXECUTION_PROFILE_ENGINE_COMMAND_LINE_PARAMS
     * AUTOMATE_EXECUTION_PROFILE_ENGINE_LOG_FOLDER
     * AUTOMATE_EXECUTION_PROFILE_NUIX_ENGINE_FOLDER
     * AUTOMATE_EXECUTION_PROFILE_JAVA_FOLDER
     * AUTOMATE_EXECUTION_PROFILE_PARAMETERS
     * AUTOMATE_EXECUTION_JOB_PROGRESS_UPDATE_OPERATIONS_WEIGHT
     * AUTOMATE_EXECUTION_JOB_PROGRESS_MIN_PERCENTAGE
     * AUTOMATE_EXECUTION_JOB_PROGRESS_TIMEOUT_HOURS
     * AUTOMATE_EXECUTION_OPERATION_PROGRESS_MIN_PERCENTAGE
     * AUTOMATE_EXECUTION_OPERATION_PROGRESS_TIMEOUT_HOURS
     * AUTOMATE_EXECUTION_SKIP_OPERATION_PROGRESS_MIN_PERCENTAGE
     * AUTOMATE_EXECUTION_SKIP_OPERATION_PROGRESS_TIMEOUT_HOURS
     */
    private void initializeExecutionProfileEnv(){
        // A present variable that is not true clears the profile. Otherwise a read-only profile
        // with DEFAULT_EXECUTION_PROFILE_ID replaces any profile from the file.
        String enableExecutionProfile = System.getenv("AUTOMATE_EXECUTION_PROFILE_ENABLED");
        if(enableExecutionProfile != null){
            LOGGER.info("Overwriting Execution Profile from ENV");
            boolean enabled = Boolean.parseBoolean(enableExecutionProfile);
            if(!enabled) {
                executionProfile = null;
            } else {
                executionProfile = new ExecutionProfileModel();
                executionProfile.setName(System.getenv("AUTOMATE_EXECUTION_PROFILE_NAME"));
                executionProfile.setDescription(System.getenv("AUTOMATE_EXECUTION_PROFILE_DESCRIPTION"));
                executionProfile.setId(DEFAULT_EXECUTION_PROFILE_ID);
                executionProfile.setReadOnly(true);
                executionProfile.setEngineCommandLineParameters(System.getenv("AUTOMATE_EXECUTION_PROFILE_ENGINE_COMMAND_LINE_PARAMS"));
                // Each of the four settings falls back to a Linux-style default when its variable
                // is missing. The command line gets a -Xmx16g heap with a log directory and
                // language options. The log folder and the engine folder get fixed paths, and the
                // Java folder gets an empty string rather than null.
                if(executionProfile.getEngineCommandLineParameters() == null){
                    executionProfile.setEngineCommandLineParameters("-Xmx16g -Dnuix.logdir=/var/log/nuix/automate -Duser.language=en -Duser.country=US");
                }
                executionProfile.setEngineLogFolder(System.getenv("AUTOMATE_EXECUTION_PROFILE_ENGINE_LOG_FOLDER"));
                if(executionProfile.getEngineLogFolder() == null){
                    executionProfile.setEngineLogFolder("/var/log/nuix/automate");
                }
                executionProfile.setNuixEngineFolder(System.getenv("AUTOMATE_EXECUTION_PROFILE_NUIX_ENGINE_FOLDER"));
                if(executionProfile.getNuixEngineFolder() == null){
                    executionProfile.setNuixEngineFolder("/opt/nuix/engine");
                }
                executionProfile.setJavaFolder(System.getenv("AUTOMATE_EXECUTION_PROFILE_JAVA_FOLDER"));
                if(executionProfile.getJavaFolder() == null){
                    executionProfile.setJavaFolder("");
                }
                // Without the variable the profile gets an empty map, never null; with it, the
                // JSON object is read into a LinkedHashMap.
                LinkedHashMap<String,String> parameters = new LinkedHashMap<String,String>();
                String parametersString = System.getenv("AUTOMATE_EXECUTION_PROFILE_PARAMETERS");
                if(parametersString != null){
                    parameters = SerializationUtils.fromJson(parametersString,LinkedHashMap.class);
                }
                executionProfile.setWorkflowParameters(parameters);
                final JobProgressSettings jobProgressSettings = new JobProgressSettings();
                // The 33.0 fallback equals
                // DEFAULT_UPDATE_OPERATIONS_PROGRESS_WEIGHT_LAST_RUN_WEIGHT_PERCENTAGE, written
                // here as a literal, so changing the constant does not change this value.
                jobProgressSettings.setUpdateOperationsProgressWeightLastRunWeightPercentage(FormattingUtils
                    .parseDouble(System.getenv("AUTOMATE_EXECUTION_JOB_PROGRESS_UPDATE_OPERATIONS_WEIGHT"),33.0));
                executionProfile.setJobProgressSettings(jobProgressSettings);
                JobTimeoutSettings jobTimeoutSettings = new JobTimeoutSettings();
                // The timeout fallbacks are a 1 percent minimum progress for the job, an operation
                // and a skipped operation, with windows of 48, 24 and 12 hours respectively; each
                // is the default handed to FormattingUtils.parseDouble.
                jobTimeoutSettings.setJobProgressMinPercentage(
                    FormattingUtils.parseDouble(System.getenv("AUTOMATE_EXECUTION_JOB_PROGRESS_MIN_PERCENTAGE"),1));
                jobTimeoutSettings.setJobProgressTimeoutHours(
                    FormattingUtils.parseDouble(System.getenv("AUTOMATE_EXECUTION_JOB_PROGRESS_TIMEOUT_HOURS"),48));
                jobTimeoutSettings.setOperationProgressMinPercentage(
                    FormattingUtils.parseDouble(System.getenv("AUTOMATE_EXECUTION_OPERATION_PROGRESS_MIN_PERCENTAGE"),1));
                jobTimeoutSettings.setOperationProgressTimeoutHours(
                    FormattingUtils.parseDouble(System.getenv("AUTOMATE_EXECUTION_OPERATION_PROGRESS_TIMEOUT_HOURS"),24));
                jobTimeoutSettings.setSkipOperationProgressMinPercentage(
                    FormattingUtils.parseDouble(System.getenv("AUTOMATE_EXECUTION_SKIP_OPERATION_PROGRESS_MIN_PERCENTAGE"),1));
                jobTimeoutSettings.setSkipOperationProgressTimeoutHours(FormattingUtils
                    .parseDouble(System.getenv("AUTOMATE_EXECUTION_SKIP_OPERATION_PROGRESS_TIMEOUT_HOURS"),12));
                executionProfile.setJobTimeoutSettings(jobTimeoutSettings);
                // Profiles and additional files start as empty maps rather than null.
                Map<String, String> nuixProfiles = new HashMap<>();
                executionProfile.setNuixProfiles(nuixProfiles);
                Map<String, String> additionalFiles = new HashMap<>();
                executionProfile.setAdditionalFiles(additionalFiles);
            }
        }
    }


    /**
     * The default is 60 * 1000 = 60000 ms.
     */
    public long getApiClientMinLife() {
        return apiClientMinLife;
    }

    public void setApiClientMinLife(long apiClientMinLife) {
        this.apiClientMinLife = apiClientMinLife;
    }

    public WebConfiguration getWebConfiguration() {
        return webConfiguration;
    }

    public void setWebConfiguration(WebConfiguration webConfiguration) {
        this.webConfiguration = webConfiguration;
    }

    /**
     * Declared after its accessors, but like every field initializer it runs before the
     * constructor body. The getter therefore returns a WebConfiguration object unless
     * setWebConfiguration replaced it, possibly with null.
     */
    private WebConfiguration webConfiguration = new WebConfiguration();

    // Shared Configuration

    /** Nuix User Management Server URL */
    @Deprecated
    private String nuixUserManagementServer = null;

    /**
     * Null unless configured; getUms builds it from the deprecated nuixUserManagementServer URL
     * when that URL is set.
     */
    private UmsConfiguration ums;
    /** Audit trail storage */
    @JsonProperty
    private DataSourceFactory auditStore;
    /** Initial application data store */
    @JsonProperty
    private DataSourceFactory applicationInitStore;
    /** Library storage */
    @JsonProperty
    private DataSourceFactory libraryStore;
    /** Client and matter storage */
    @JsonProperty
    private DataSourceFactory clientMatterStore;
    /** User to role assignment and security policies for authorization */
    @JsonProperty
    private DataSourceFactory securityStore;
    /** Job orchestration persistence */
    @JsonProperty
    private DataSourceFactory jobsStore;
    /** User settings storage */
    @JsonProperty
    private DataSourceFactory userSettingsStore;
    /** Reduced job object persist for archiving compliment to jobsStore*/
    @JsonProperty
    private DataSourceFactory jobsArchiveStore;
    /** Utilization persistence */
    @JsonProperty
    private DataSourceFactory utilizationStore;
    /** Notice storage */
    @JsonProperty
    private DataSourceFactory noticeStore;
    /** Data storage for legal holds and user, status and responses */
    @JsonProperty
    private DataSourceFactory legalHoldStore;
    /** Centralized logging storage */
    @JsonProperty
    private DataSourceFactory loggingStore;
    /**
     * Resolved by getEffectiveSchedulerConfigurationStore, which can also hand this factory to
     * usersStore.
     */
    @JsonProperty
    private DataSourceFactory schedulerConfigurationStore;

    /** LDAP and OIDC authentication configuration */
    private LdapConfiguration ldap;
    /**
     * Both OIDC sections are null unless configured; initializeOidcAuthEnv can replace or clear
     * oidc, and initializeDerbyControlEnv does the same for derbyControlServiceConfiguration.
     */
    private OidcMicrosoftConfig oidcMicrosoft;
    private OidcConfig oidc;

    private DerbyControlService derbyControlServiceConfiguration;

    /** Force the Microsoft OIDC username to be taken from the mail attribute */
    private boolean forceMicrosoftOidcUsernameFromMail = false;

    /** Default settings for users */
    private Map<String, Map<String, Object>> defaultUserSettings;

    public long getNameResolutionTimeout() {
        return nameResolutionTimeout;
    }

    public void setNameResolutionTimeout(long nameResolutionTimeout) {
        this.nameResolutionTimeout = nameResolutionTimeout;
    }

    public String getCorsAllowedOrigins() {
        return corsAllowedOrigins;
    }

    public void setCorsAllowedOrigins(String corsAllowedOrigins) {
        this.corsAllowedOrigins = corsAllowedOrigins;
    }

    public String getCorsAllowedHeaders() {
        return corsAllowedHeaders;
    }

    public void setCorsAllowedHeaders(String corsAllowedHeaders) {
        this.corsAllowedHeaders = corsAllowedHeaders;
    }

    public String getCorsAllowedMethods() {
        return corsAllowedMethods;
    }

    public void setCorsAllowedMethods(String corsAllowedMethods) {
        this.corsAllowedMethods = corsAllowedMethods;
    }

    public boolean getTrackUtilization() {
        return trackUtilization;
    }

    public void setTrackUtilization(boolean trackUtilization) {
        this.trackUtilization = trackUtilization;
    }
    /**
     * The run flags only have private setters, so outside code can't switch them through this
     * class; getRole reads them to derive a role when none is set.
     */
    private void setRunServer(boolean runServer) {
        this.runServer = runServer;
    }

    private void setRunScheduler(boolean runScheduler) {
        this.runScheduler = runScheduler;
    }

    public int getArchiveJobsPastCount() {
        return archiveJobsPastCount;
    }

    public void setArchiveJobsPastCount(int archiveJobsPastCount) {
        this.archiveJobsPastCount = archiveJobsPastCount;
    }

    /**
     * In seconds per its field comment: the default 14 * 24 * 60 * 60 = 1209600 is fourteen days.
     */
    public long getArchiveJobsPastDuration() {
        return archiveJobsPastDuration;
    }

    public void setArchiveJobsPastDuration(long archiveJobsPastDuration) {
        this.archiveJobsPastDuration = archiveJobsPastDuration;
    }

    public boolean getAllowSimultaneousWorkflowsInSameCase() {
        return allowSimultaneousWorkflowsInSameCase;
    }

    public void setAllowSimultaneousWorkflowsInSameCase(boolean allowSimultaneousWorkflowsInSameCase) {
        this.allowSimultaneousWorkflowsInSameCase = allowSimultaneousWorkflowsInSameCase;
    }

    public boolean getEnableUserInterfaceDebugMode() {
        return enableUserInterfaceDebugMode;
    }

    /**
     * The default is a fixed Windows path on every OS; the getter does not adapt it.
     */
    public String getLog4jConfigurationFile() {
        return log4jConfigurationFile;
    }

    public void setLog4jConfigurationFile(String log4jConfigurationFile) {
        this.log4jConfigurationFile = log4jConfigurationFile;
    }

    public boolean getDeleteCookiesWhenInitializingEngine() {
        return deleteCookiesWhenInitializingEngine;
    }

    public void setDeleteCookiesWhenInitializingEngine(boolean deleteCookiesWhenInitializingEngine) {
        this.deleteCookiesWhenInitializingEngine = deleteCookiesWhenInitializingEngine;
    }

    @JsonProperty
    public void setNuixUserDataDir(String nuixUserDataDir) {
        this.nuixUserDataDir = nuixUserDataDir;
    }

    /**
     * Does not return the stored field. It joins the whole candidate list from
     * getNuixUserDataDirPaths with the platform path separator. On Linux, with nuixUserDataDir set
     * to data, a home of /home/u and nuixEnginePath /opt/e, the result is the absolute form of
     * data, then /home/u/.nuix, then /opt/e/user-data, joined by ':'.
     */
    @JsonProperty
    public String getNuixUserDataDir() {
        List<String> userDataDirPaths = getNuixUserDataDirPaths()
                .stream()
                .map(x -> x.toString())
                .collect(Collectors.toList());
        if (OsUtils.getOsWindows()) {
            return String.join(";", userDataDirPaths);
        } else {
            return String.join(":", userDataDirPaths);
        }
    }

    /**
     * Builds a fresh list on each call, in a fixed order: the configured directory made absolute
     * against the working directory, then the OS user-data folders, then user-data under the
     * engine path. Callers that search the list in order therefore meet the configured folder
     * first.
     */
    public List<Path> getNuixUserDataDirPaths() {
        List<Path> userDataDirPaths = new ArrayList<>();
        if (nuixUserDataDir != null) {
            userDataDirPaths.add(Paths.get(nuixUserDataDir).toAbsolutePath());
        }

        if (OsUtils.getOsWindows()) {
            // On Windows both APPDATA and PROGRAMDATA must be set, because Paths.get throws
            // NullPointerException for a null first element.
            userDataDirPaths.add(Paths.get(System.getenv("APPDATA"), "Nuix"));
            userDataDirPaths.add(Paths.get(System.getenv("PROGRAMDATA"), "Nuix"));
        } else {
            userDataDirPaths.add(Paths.get(System.getProperty("user.home") + "/.nuix"));
        }

        // The engine path is joined by string concatenation, so a null nuixEnginePath yields the
        // relative path null/user-data.
        userDataDirPaths.add(Paths.get(getNuixEnginePath() + "/user-data"));

        return userDataDirPaths;
    }

    @JsonProperty
    public String getNuixEnginePath() {
        return nuixEnginePath;
    }

    @JsonProperty
    public void setNuixEnginePath(String nuixEnginePath) {
        this.nuixEnginePath = nuixEnginePath;
    }

    @JsonProperty
    public String getNuixFlags() {
        return nuixFlags;
    }

    @JsonProperty
    public void setNuixFlags(String nuixFlags) {
        this.nuixFlags = nuixFlags;
    }

    @JsonProperty
    @Deprecated
    public String getNuixUserManagementServer() {
        return nuixUserManagementServer;
    }

    @JsonProperty
    public void setNuixUserManagementServer(String nuixUserManagementServer) {
        this.nuixUserManagementServer = nuixUserManagementServer;
    }

    /**
     * getAuthRefresh, setAuthRefresh and getAuthServiceRefreshInterval all read or write the same
     * authServiceRefreshInterval field.
     */
    public long getAuthRefresh() {
        return authServiceRefreshInterval;
    }

    /**
     * Units differ between neighbours: authTokenTtl (600 = ten minutes) and the tombstone (900 =
     * fifteen minutes) are in seconds per their field comments, while the grace period of 5000 is
     * in ms.
     */
    public long getAuthTokenTtl() {
        return authTokenTtl;
    }

    public void setAuthTokenTtl(long authTokenTtl) {
        this.authTokenTtl = authTokenTtl;
    }

    public long getExpiredAuthTokenTombstone() {
        return expiredAuthTokenTombstone;
    }

    public void setExpiredAuthTokenTombstone(long expiredAuthTokenTombstone) {
        this.expiredAuthTokenTombstone = expiredAuthTokenTombstone;
    }

    public long getExpiredAuthTokenGracePeriod() {
        return expiredAuthTokenGracePeriod;
    }

    public void setExpiredAuthTokenGracePeriod(long expiredAuthTokenGracePeriod) {
        this.expiredAuthTokenGracePeriod = expiredAuthTokenGracePeriod;
    }

    public boolean getDowngradeWebWorkerToken() {
        return downgradeWebWorkerToken;
    }

    public void setDowngradeWebWorkerToken(boolean downgradeWebWorkerToken) {
        this.downgradeWebWorkerToken = downgradeWebWorkerToken;
    }

    public boolean isEnforceSingleUserSession() {
        return enforceSingleUserSession;
    }

    public void setEnforceSingleUserSession(boolean enforceSingleUserSession) {
        this.enforceSingleUserSession = enforceSingleUserSession;
    }

    public boolean getDisableAuthTokenExpiration() {
        return disableAuthTokenExpiration;
    }

    public void setDisableAuthTokenExpiration(boolean disableAuthTokenExpiration) {
        this.disableAuthTokenExpiration = disableAuthTokenExpiration;
    }

    /**
     * The default of 900 seconds is fifteen minutes without activity.
     */
    public long getUserSessionTimeout() {
        return userSessionTimeout;
    }

    public void setAuthRefresh(long authRefresh) {
        this.authServiceRefreshInterval = authRefresh;
    }

    public void setUserSessionTimeout(long userSessionTimeout) {
        this.userSessionTimeout = userSessionTimeout;
    }

    /**
     * On Windows the product name is kept as given, under a fixed ProgramData folder. Elsewhere
     * the name is lower-cased, spaces become hyphens and engineserver becomes engine-server, so
     * EngineServer maps to engine-server and Scheduler to scheduler under a fixed /etc folder.
     */
    private String getInstallationPath(String product) {
        if (getOsWindows()) {
            return "C:/ProgramData/Nuix/Automate/" + product;
        }
        return "/etc/nuix/automate/" + product.toLowerCase()
                .replace(" ", "-")
                .replace("engineserver", "engine-server");
    }

    /**
     * A non-empty sqliteStoresPath overrides everything, including the product argument. Otherwise
     * stores live in a stores folder under the installation path, for example scheduler/stores on
     * Linux.
     */
    private String getStoresPath(String product) {
        if (sqliteStoresPath != null && sqliteStoresPath.length() > 0) {
            return sqliteStoresPath;
        }
        return getInstallationPath(product) + "/stores";
    }

    /**
     * Only offers an initial application store when applicationInit.db already exists; otherwise
     * it returns null, even if applicationInitStore was configured. The first call that finds the
     * file builds a single-connection SQLite factory and caches it in the field, so later calls
     * return that same object.
     */
    public DataSourceFactory getEffectiveApplicationInitStore() {
        Path filePath = Paths.get(getStoresPath("Scheduler"), "applicationInit.db");
        if (Files.exists(filePath)) {
            if (applicationInitStore == null) {
                applicationInitStore = new DataSourceFactory();
                applicationInitStore.setDriverClass("org.sqlite.JDBC");
                applicationInitStore.setUrl("jdbc:sqlite:" + filePath);
                applicationInitStore.setUser("automate-scheduler");
                applicationInitStore.asSingleConnectionPool();
            }
            return applicationInitStore;
        }
        return null;
    }

    /**
     * Unlike most store getters, this never checks the file or falls back to the application
     * store: if usersStore is still null, it is fixed to users.db and cached. initApplicationStore
     * and getEffectiveSchedulerConfigurationStore only alias usersStore while it is null, so
     * calling this method first prevents that aliasing.
     */
    public DataSourceFactory getEffectiveUsersStore() {
        Path filePath = Paths.get(getStoresPath("Scheduler"), "users.db");
        if (usersStore == null) {
            usersStore = new DataSourceFactory();
            usersStore.setDriverClass("org.sqlite.JDBC");
            usersStore.setUrl("jdbc:sqlite:" + filePath);
            usersStore.setUser("automate-scheduler");
        }
        return usersStore;
    }

    /**
     * Resolution shared by most store getters. A configured auditStore wins. If audit.db is
     * missing and no store is configured, the method returns the application store, which
     * initApplicationStore leaves non-null in both of its branches. If the file exists and no
     * store is configured, a SQLite factory is built and cached here. The fallback result is not
     * cached in auditStore, so a later call checks the file again.
     */
    public DataSourceFactory getEffectiveAuditStore() {
        Path filePath = Paths.get(getStoresPath("Scheduler"), "audit.db");
        if (!Files.exists(filePath) && auditStore == null) {
            initApplicationStore();
            if (applicationStore != null) {
                return applicationStore;
            }
        }
        if (auditStore == null) {
            auditStore = new DataSourceFactory();
            auditStore.setDriverClass("org.sqlite.JDBC");
            auditStore.setUrl("jdbc:sqlite:" + filePath);
            auditStore.setUser("automate-scheduler");
        }
        return auditStore;
    }

    /**
     * Same resolution as getEffectiveAuditStore, keyed on library.db.
     */
    public DataSourceFactory getEffectiveLibraryStore() {
        Path filePath = Paths.get(getStoresPath("Scheduler"), "library.db");
        if (!Files.exists(filePath) && libraryStore == null) {
            initApplicationStore();
            if (applicationStore != null) {
                return applicationStore;
            }
        }
        if (libraryStore == null) {
            libraryStore = new DataSourceFactory();
            libraryStore.setDriverClass("org.sqlite.JDBC");
            libraryStore.setUrl("jdbc:sqlite:" + filePath);
            libraryStore.setUser("automate-scheduler");
        }
        return libraryStore;
    }

    /**
     * Same resolution, keyed on clientMatter.db; with no file and no configured store, client and
     * matter data share the application store.
     */
    public DataSourceFactory getEffectiveClientMatterStore() {
        Path filePath = Paths.get(getStoresPath("Scheduler"), "clientMatter.db");
        if (!Files.exists(filePath) && clientMatterStore == null) {
            initApplicationStore();
            if (applicationStore != null) {
                return applicationStore;
            }
        }
        if (clientMatterStore == null) {
            clientMatterStore = new DataSourceFactory();
            clientMatterStore.setDriverClass("org.sqlite.JDBC");
            clientMatterStore.setUrl("jdbc:sqlite:" + filePath);
            clientMatterStore.setUser("automate-scheduler");
        }
        return clientMatterStore;
    }

    /**
     * Same resolution, keyed on security.db.
     */
    public DataSourceFactory getEffectiveSecurityStore() {
        Path filePath = Paths.get(getStoresPath("Scheduler"), "security.db");
        if (!Files.exists(filePath) && securityStore == null) {
            initApplicationStore();
            if (applicationStore != null) {
                return applicationStore;
            }
        }
        if (securityStore == null) {
            securityStore = new DataSourceFactory();
            securityStore.setDriverClass("org.sqlite.JDBC");
            securityStore.setUrl("jdbc:sqlite:" + filePath);
            securityStore.setUser("automate-scheduler");
        }
        return securityStore;
    }

    /**
     * Same resolution, keyed on jobs.db.
     */
    public DataSourceFactory getEffectiveJobsStore() {
        Path filePath = Paths.get(getStoresPath("Scheduler"), "jobs.db");
        if (!Files.exists(filePath) && jobsStore == null) {
            initApplicationStore();
            if (applicationStore != null) {
                return applicationStore;
            }
        }
        if (jobsStore == null) {
            jobsStore = new DataSourceFactory();
            jobsStore.setDriverClass("org.sqlite.JDBC");
            jobsStore.setUrl("jdbc:sqlite:" + filePath);
            jobsStore.setUser("automate-scheduler");
        }
        return jobsStore;
    }

    /**
     * Same resolution, keyed on userSettings.db.
     */
    public DataSourceFactory getEffectiveUserSettingsStore() {
        Path filePath = Paths.get(getStoresPath("Scheduler"), "userSettings.db");
        if (!Files.exists(filePath) && userSettingsStore == null) {
            initApplicationStore();
            if (applicationStore != null) {
                return applicationStore;
            }
        }
        if (userSettingsStore == null) {
            userSettingsStore = new DataSourceFactory();
            userSettingsStore.setDriverClass("org.sqlite.JDBC");
            userSettingsStore.setUrl("jdbc:sqlite:" + filePath);
            userSettingsStore.setUser("automate-scheduler");
        }
        return userSettingsStore;
    }

    /**
     * Same resolution, keyed on jobsArchive.db. Without that file and the jobs file, the archive
     * and getEffectiveJobsStore can both return the same application store.
     */
    public DataSourceFactory getEffectiveJobsArchiveStore() {
        Path filePath = Paths.get(getStoresPath("Scheduler"), "jobsArchive.db");
        if (!Files.exists(filePath) && jobsArchiveStore == null) {
            initApplicationStore();
            if (applicationStore != null) {
                return applicationStore;
            }
        }
        if (jobsArchiveStore == null) {
            jobsArchiveStore = new DataSourceFactory();
            jobsArchiveStore.setDriverClass("org.sqlite.JDBC");
            jobsArchiveStore.setUrl("jdbc:sqlite:" + filePath);
            jobsArchiveStore.setUser("automate-scheduler");
        }
        return jobsArchiveStore;
    }

    /**
     * Utilization and logging are the exceptions. They ignore whether their file exists and only
     * use the application store when one is already set and the matching redirect flag is true.
     * Otherwise a SQLite factory for utilization.db is built once and cached; its path is joined
     * with '/', not with Paths.get.
     */
    public DataSourceFactory getEffectiveUtilizationStore() {
        if (applicationStore != null && utilizationRedirectToApplicationStore) {
            return applicationStore;
        }
        if (utilizationStore == null) {
            utilizationStore = new DataSourceFactory();
            utilizationStore.setDriverClass("org.sqlite.JDBC");
            utilizationStore.setUrl("jdbc:sqlite:" + getStoresPath("Scheduler") + "/utilization.db");
            utilizationStore.setUser("automate-scheduler");
        }
        return utilizationStore;
    }

    /**
     * Same resolution as getEffectiveAuditStore, keyed on notice.db.
     */
    public DataSourceFactory getEffectiveNoticeStore() {
        Path filePath = Paths.get(getStoresPath("Scheduler"), "notice.db");
        if (!Files.exists(filePath) && noticeStore == null) {
            initApplicationStore();
            if (applicationStore != null) {
                return applicationStore;
            }
        }
        if (noticeStore == null) {
            noticeStore = new DataSourceFactory();
            noticeStore.setDriverClass("org.sqlite.JDBC");
            noticeStore.setUrl("jdbc:sqlite:" + filePath);
            noticeStore.setUser("automate-scheduler");
        }
        return noticeStore;
    }

    /**
     * Same resolution, keyed on legalHold.db.
     */
    public DataSourceFactory getEffectiveLegalHoldStore() {
        Path filePath = Paths.get(getStoresPath("Scheduler"), "legalHold.db");
        if (!Files.exists(filePath) && legalHoldStore == null) {
            initApplicationStore();
            if (applicationStore != null) {
                return applicationStore;
            }
        }
        if (legalHoldStore == null) {
            legalHoldStore = new DataSourceFactory();
            legalHoldStore.setDriverClass("org.sqlite.JDBC");
            legalHoldStore.setUrl("jdbc:sqlite:" + filePath);
            legalHoldStore.setUser("automate-scheduler");
        }
        return legalHoldStore;
    }

    /**
     * Same rule as getEffectiveUtilizationStore, using loggingRedirectToApplicationStore. The
     * SQLite fallback for logging.db is made a single-connection pool, unlike the per-store
     * factories built by the other fallback getters.
     */
    public DataSourceFactory getEffectiveLoggingStore() {
        if (applicationStore != null && loggingRedirectToApplicationStore) {
            return applicationStore;
        }
        if (loggingStore == null) {
            loggingStore = new DataSourceFactory();
            loggingStore.setDriverClass("org.sqlite.JDBC");
            loggingStore.setUrl("jdbc:sqlite:" + getStoresPath("Scheduler") + "/logging.db");
            loggingStore.setUser("automate-scheduler");
            loggingStore.asSingleConnectionPool();
        }
        return loggingStore;
    }

    /**
     * Makes sure a shared application store exists. When none is set, it creates the stores folder
     * if it is missing and points a new factory at application.db. When one is already set, it
     * only adopts it as the users store if usersStore is still null. So the call that creates the
     * application store leaves usersStore alone, and the next call that reaches here aliases it.
     */
    private void initApplicationStore() {
        if (applicationStore == null) {
            File f = new File("" + getStoresPath("Scheduler"));
            if (!f.exists()) {
                f.mkdirs();
            }
            applicationStore = new DataSourceFactory();
            applicationStore.setDriverClass("org.sqlite.JDBC");
            applicationStore.setUrl("jdbc:sqlite:" + getStoresPath("Scheduler") + "/application.db");
            applicationStore.setUser("automate-scheduler");
        } else {
            if (usersStore == null) {
                usersStore = applicationStore;
            }
        }
    }

    /**
     * Starts like the other store getters, but on the path that builds a factory for
     * configuration.db it first creates the stores folder. When the field is already set, whether
     * configured or built by an earlier call, that store becomes usersStore if none is set yet.
     */
    public DataSourceFactory getEffectiveSchedulerConfigurationStore() {
        Path filePath = Paths.get(getStoresPath("Scheduler"), "configuration.db");
        if (!Files.exists(filePath) && schedulerConfigurationStore == null) {
            initApplicationStore();
            if (applicationStore != null) {
                return applicationStore;
            }
        }
        if (schedulerConfigurationStore == null) {
            File f = new File("" + getStoresPath("Scheduler"));
            if (!f.exists()) {
                f.mkdirs();
            }
            schedulerConfigurationStore = new DataSourceFactory();
            schedulerConfigurationStore.setDriverClass("org.sqlite.JDBC");
            schedulerConfigurationStore.setUrl("jdbc:sqlite:" + filePath);
            schedulerConfigurationStore.setUser("automate-scheduler");
        } else {
            if (usersStore == null) {
                usersStore = schedulerConfigurationStore;
            }
        }
        return schedulerConfigurationStore;
    }

    public LdapConfiguration getLdap() {
        return ldap;
    }

    public void setLdap(LdapConfiguration ldap) {
        this.ldap = ldap;
    }

    public OidcConfig getOidc() {
        return oidc;
    }

    public OidcMicrosoftConfig getOidcMicrosoft() {
        return oidcMicrosoft;
    }

    public void setOidcMicrosoft(OidcMicrosoftConfig oidcMicrosoft) {
        this.oidcMicrosoft = oidcMicrosoft;
    }

    /**
     * A missing secret or the literal "changeme" is swapped for a random value once, and stored. Later calls return
     * that same value, so no client can authenticate with the placeholder key.
     */
    public String getApiSecret() {
        // The comparison with changeme is case-sensitive, so a value such as ChangeMe is kept and
        // used as the key. The error is logged only on the call that makes the replacement.
        if (apiSecret == null || apiSecret.equals("changeme")) {
            LOGGER.error("Default apiSecret detected, API authentication is disabled");
            apiSecret = UidUtils.getRandom();
        }
        return apiSecret;
    }

    public void setApiSecret(String apiSecret) {
        this.apiSecret = apiSecret;
    }

    public boolean getEnableWinDpapi() {
        return enableWinDpapi;
    }

    public void setEnableWinDpapi(boolean enableWinDpapi) {
        this.enableWinDpapi = enableWinDpapi;
    }

    /**
     * Checks the os.name system property for the substring Windows. getInstallationPath uses this
     * check, while the user-data methods use OsUtils.getOsWindows.
     */
    public static boolean getOsWindows() {
        return System.getProperty("os.name").contains("Windows");
    }

    public boolean getRestartAfterFinishedJob() {
        return restartAfterFinishedJob;
    }

    public void setRestartAfterFinishedJob(boolean restartAfterFinishedJob) {
        this.restartAfterFinishedJob = restartAfterFinishedJob;
    }

    /**
     * The empty map is stored before it is returned, so callers can add entries and later calls
     * see them.
     */
    public Map<String, Map<String, Object>> getDefaultUserSettings() {
        if (defaultUserSettings == null) {
            defaultUserSettings = new HashMap<String, Map<String, Object>>();
        }

        return defaultUserSettings;
    }

    public void setDefaultUserSettings(Map<String, Map<String, Object>> defaultUserSettings) {
        this.defaultUserSettings = defaultUserSettings;
    }

    /**
     * Defaults are 5 * 60 * 1000 = 300000 ms for the engine timeout and 60 * 60 * 1000 = 3600000
     * ms for the keep-alive below.
     */
    public long getEngineTimeout() {
        return engineTimeout;
    }

    public void setEngineTimeout(long engineTimeout) {
        this.engineTimeout = engineTimeout;
    }

    public long getEngineKeepAlive() {
        return engineKeepAlive;
    }

    public void setEngineKeepAlive(long engineKeepAlive) {
        this.engineKeepAlive = engineKeepAlive;
    }

    /**
     * With defaults of 30000 ms for the timeout and 1000 ms for the ping interval, a worker is
     * considered disconnected after about thirty missed pings.
     */
    public long getServerTimeout() {
        return serverTimeout;
    }

    public void setServerTimeout(long serverTimeout) {
        this.serverTimeout = serverTimeout;
    }

    public long getServerPingInterval() {
        return serverPingInterval;
    }

    public void setServerPingInterval(long serverPingInterval) {
        this.serverPingInterval = serverPingInterval;
    }

    public long getJobDisconnectedTimeout() {
        return jobDisconnectedTimeout;
    }

    public void setJobDisconnectedTimeout(long jobDisconnectedTimeout) {
        this.jobDisconnectedTimeout = jobDisconnectedTimeout;
    }

    public long getUpdateDatabaseInterval() {
        return updateDatabaseInterval;
    }

    public void setUpdateDatabaseInterval(long updateDatabaseInterval) {
        this.updateDatabaseInterval = updateDatabaseInterval;
    }

    /**
     * The default is 60 * 1000 = 60000 ms.
     */
    public long getOidcMinShelfLife() {
        return oidcMinShelfLife;
    }

    public void setOidcMinShelfLife(long oidcMinShelfLife) {
        this.oidcMinShelfLife = oidcMinShelfLife;
    }

    public long getResourcePoolTimeout() {
        return resourcePoolTimeout;
    }

    public void setResourcePoolTimeout(long resourcePoolTimeout) {
        this.resourcePoolTimeout = resourcePoolTimeout;
    }

    public long getCloudInitialErrorDelay() {
        return cloudInitialErrorDelay;
    }

    public void setCloudInitialErrorDelay(long cloudInitialErrorDelay) {
        this.cloudInitialErrorDelay = cloudInitialErrorDelay;
    }

    public boolean getUsesUnsafeInline() {
        return usesUnsafeInline;
    }

    public void setUsesUnsafeInline(boolean usesUnsafeInline) {
        this.usesUnsafeInline = usesUnsafeInline;
    }

    /**
     * Defaults are 5000 ms to connect and 45000 ms to read.
     */
    public long getApiClientConnectionTimeout() {
        return apiClientConnectionTimeout;
    }

    public void setApiClientConnectionTimeout(long apiClientConnectionTimeout) {
        this.apiClientConnectionTimeout = apiClientConnectionTimeout;
    }

    public long getApiClientReadTimeout() {
        return apiClientReadTimeout;
    }

    public void setApiClientReadTimeout(long apiClientReadTimeout) {
        this.apiClientReadTimeout = apiClientReadTimeout;
    }

    public long getEngineInitKeepAlive() {
        return engineInitKeepAlive;
    }

    public void setEngineInitKeepAlive(long engineInitKeepAlive) {
        this.engineInitKeepAlive = engineInitKeepAlive;
    }

    public long getNuixLicenseSourceTimeout() {
        return nuixLicenseSourceTimeout;
    }

    public void setNuixLicenseSourceTimeout(long nuixLicenseSourceTimeout) {
        this.nuixLicenseSourceTimeout = nuixLicenseSourceTimeout;
    }

    public long getSchedulerTombstoneDuration() {
        return schedulerTombstoneDuration;
    }

    public void setSchedulerTombstoneDuration(long schedulerTombstoneDuration) {
        this.schedulerTombstoneDuration = schedulerTombstoneDuration;
    }

    public long getCloudPingInterval() {
        return cloudPingInterval;
    }

    public void setCloudPingInterval(long cloudPingInterval) {
        this.cloudPingInterval = cloudPingInterval;
    }

    public long getEnginePingInterval() {
        return enginePingInterval;
    }

    public void setEnginePingInterval(long enginePingInterval) {
        this.enginePingInterval = enginePingInterval;
    }

    public long getResourcePoolBootstrapDelay() {
        return resourcePoolBootstrapDelay;
    }

    public void setResourcePoolBootstrapDelay(long resourcePoolBootstrapDelay) {
        this.resourcePoolBootstrapDelay = resourcePoolBootstrapDelay;
    }

    public long getResourcePoolInterval() {
        return resourcePoolInterval;
    }

    public void setResourcePoolInterval(long resourcePoolInterval) {
        this.resourcePoolInterval = resourcePoolInterval;
    }

    public long getJobWorkerInterval() {
        return jobWorkerInterval;
    }

    public void setJobWorkerInterval(long jobWorkerInterval) {
        this.jobWorkerInterval = jobWorkerInterval;
    }

    public boolean getAzureVmConnectUsingPublicIp() {
        return azureVmConnectUsingPublicIp;
    }

    public void setAzureVmConnectUsingPublicIp(boolean azureVmConnectUsingPublicIp) {
        this.azureVmConnectUsingPublicIp = azureVmConnectUsingPublicIp;
    }

    public boolean getAzureVmConnectUsingPrivateIp() {
        return azureVmConnectUsingPrivateIp;
    }

    public void setAzureVmConnectUsingPrivateIp(boolean azureVmConnectUsingPrivateIp) {
        this.azureVmConnectUsingPrivateIp = azureVmConnectUsingPrivateIp;
    }

    /**
     * The default 24 * 60 * 60 * 1000 = 86400000 ms is one day; the file-icon and branding caches
     * use the same value.
     */
    public long getUserImageCacheKeepAlive() {
        return userImageCacheKeepAlive;
    }

    public void setUserImageCacheKeepAlive(long userImageCacheKeepAlive) {
        this.userImageCacheKeepAlive = userImageCacheKeepAlive;
    }

    public long getFileIconCacheKeepAlive() {
        return fileIconCacheKeepAlive;
    }

    public void setFileIconCacheKeepAlive(long fileIconCacheKeepAlive) {
        this.fileIconCacheKeepAlive = fileIconCacheKeepAlive;
    }

    public String getLoopbackUrl() {
        return loopbackUrl;
    }

    public void setLoopbackUrl(String loopbackUrl) {
        this.loopbackUrl = loopbackUrl;
    }

    public String getLoopbackFingerprint() {
        return loopbackFingerprint;
    }

    public void setLoopbackFingerprint(String loopbackFingerprint) {
        this.loopbackFingerprint = loopbackFingerprint;
    }

    public String getEngineId() {
        return engineId;
    }

    public void setEngineId(String engineId) {
        this.engineId = engineId;
    }

    /**
     * Private and deprecated; getRole reads runEngine directly instead.
     */
    @Deprecated
    private boolean getRunEngine() {
        return runEngine;
    }

    private void setRunEngine(boolean runEngine) {
        this.runEngine = runEngine;
    }

    public long getEngineErrorDelay() {
        return engineErrorDelay;
    }

    public void setEngineErrorDelay(long engineErrorDelay) {
        this.engineErrorDelay = engineErrorDelay;
    }

    public int getEngineErrorJobInitAbortThreshold() {
        return engineErrorJobInitAbortThreshold;
    }

    public void setEngineErrorJobInitAbortThreshold(int engineErrorJobInitAbortThreshold) {
        this.engineErrorJobInitAbortThreshold = engineErrorJobInitAbortThreshold;
    }

    public long getEngineShutdownTimeout() {
        return engineShutdownTimeout;
    }

    public void setEngineShutdownTimeout(long engineShutdownTimeout) {
        this.engineShutdownTimeout = engineShutdownTimeout;
    }

    public String getEngineInitLogFolder() {
        return engineInitLogFolder;
    }

    public String getUtilizationExportOnStartUpFolderPath() {
        return utilizationExportOnStartUpFolderPath;
    }

    public void setEngineInitLogFolder(String engineInitLogFolder) {
        this.engineInitLogFolder = engineInitLogFolder;
    }

    public String getMinWorkflowVersion() {
        return minWorkflowVersion;
    }

    public void setMinWorkflowVersion(String minWorkflowVersion) {
        this.minWorkflowVersion = minWorkflowVersion;
    }

    public boolean getDebugLogRequestResponse() {
        return debugLogRequestResponse;
    }

    public void setDebugLogRequestResponse(boolean debugLogRequestResponse) {
        this.debugLogRequestResponse = debugLogRequestResponse;
    }

    public void setOidc(OidcConfig oidc) {
        this.oidc = oidc;
    }

    public long getJobSchedulingLoopDetection() {
        return jobSchedulingLoopDetection;
    }

    public void setJobSchedulingLoopDetection(long jobSchedulingLoopDetection) {
        this.jobSchedulingLoopDetection = jobSchedulingLoopDetection;
    }

    public long getAllowedParameterValuesScriptTimeout() {
        return allowedParameterValuesScriptTimeout;
    }

    public void setAllowedParameterValuesScriptTimeout(long allowedParameterValuesScriptTimeout) {
        this.allowedParameterValuesScriptTimeout = allowedParameterValuesScriptTimeout;
    }

    public String getWorkerBrokerIP() {
        return workerBrokerIP;
    }

    public void setWorkerBrokerIP(String workerBrokerIP) {
        this.workerBrokerIP = workerBrokerIP;
    }

    public Integer getWorkerBrokerStartPort() {
        return workerBrokerStartPort;
    }

    public void setWorkerBrokerStartPort(Integer workerBrokerStartPort) {
        this.workerBrokerStartPort = workerBrokerStartPort;
    }

    public Integer getWorkerBrokerEndPort() {
        return workerBrokerEndPort;
    }

    public void setWorkerBrokerEndPort(Integer workerBrokerEndPort) {
        this.workerBrokerEndPort = workerBrokerEndPort;
    }

    public int getWorkerBrokerInitAttempts() {
        return workerBrokerInitAttempts;
    }

    public void setWorkerBrokerInitAttempts(int workerBrokerInitAttempts) {
        this.workerBrokerInitAttempts = workerBrokerInitAttempts;
    }

    public BrandingConfiguration getBranding() {
        return branding;
    }

    public void setBranding(BrandingConfiguration branding) {
        this.branding = branding;
    }

    public ApiTrackingConfiguration getApiTracking() {
        return apiTracking;
    }

    public void setApiTracking(ApiTrackingConfiguration apiTracking) {
        this.apiTracking = apiTracking;
    }

    /**
     * The default is 5 * 60 * 1000 = 300000 ms, five times the 60000 ms of resourcePoolTimeout.
     */
    public long getCloudResourcePoolTimeout() {
        return cloudResourcePoolTimeout;
    }

    public void setCloudResourcePoolTimeout(long cloudResourcePoolTimeout) {
        this.cloudResourcePoolTimeout = cloudResourcePoolTimeout;
    }

    public boolean getEnableEngineJavaMinidumps() {
        return enableEngineJavaMinidumps;
    }

    public void setEnableEngineJavaMinidumps(boolean enableEngineJavaMinidumps) {
        this.enableEngineJavaMinidumps = enableEngineJavaMinidumps;
    }

    public long getNuixLicensePingInterval() {
        return nuixLicensePingInterval;
    }

    public void setNuixLicensePingInterval(long nuixLicensePingInterval) {
        this.nuixLicensePingInterval = nuixLicensePingInterval;
    }

    /**
     * The default 10 * 1000 * 1000 is computed in int arithmetic, giving 10000000 bytes (decimal
     * megabytes).
     */
    public long getLibraryFileMaxSize() {
        return libraryFileMaxSize;
    }

    public void setLibraryFileMaxSize(long libraryFileMaxSize) {
        this.libraryFileMaxSize = libraryFileMaxSize;
    }

    public long getAutomateLicensePingInterval() {
        return automateLicensePingInterval;
    }

    public void setAutomateLicensePingInterval(long automateLicensePingInterval) {
        this.automateLicensePingInterval = automateLicensePingInterval;
    }

    public long getAutomateLicenseTimeout() {
        return automateLicenseTimeout;
    }

    public void setAutomateLicenseTimeout(long automateLicenseTimeout) {
        this.automateLicenseTimeout = automateLicenseTimeout;
    }

    public boolean shouldDeleteCachedClsCredentials() {
        return deleteCachedClsCredentials;
    }

    public void setDeleteCachedClsCredentials(boolean deleteCachedClsCredentials) {
        this.deleteCachedClsCredentials = deleteCachedClsCredentials;
    }

    public String getUploadHashAlgorithms() {
        return uploadHashAlgorithms;
    }

    public void setUploadHashAlgorithms(String uploadHashAlgorithms) {
        this.uploadHashAlgorithms = uploadHashAlgorithms;
    }

    public String getJobId() {
        return jobId;
    }

    public void setJobId(String jobId) {
        this.jobId = jobId;
    }

    public boolean getEnableCentralizedLogging() {
        return enableCentralizedLogging;
    }

    public void setEnableCentralizedLogging(boolean enableCentralizedLogging) {
        this.enableCentralizedLogging = enableCentralizedLogging;
    }

    public int getCentralizedLoggingRetention() {
        return centralizedLoggingRetention;
    }

    public void setCentralizedLoggingRetention(int centralizedLoggingRetention) {
        this.centralizedLoggingRetention = centralizedLoggingRetention;
    }

    /**
     * The default 100 * 1000 * 1000 is 100000000 bytes.
     */
    public long getCentralizedLoggingMaxSize() {
        return centralizedLoggingMaxSize;
    }

    public void setCentralizedLoggingMaxSize(long centralizedLoggingMaxSize) {
        this.centralizedLoggingMaxSize = centralizedLoggingMaxSize;
    }

    /**
     * The default 60 * 1000 = 60000 is computed in int arithmetic and widened to long.
     */
    public long getCollectionWorkerTimeout() {
        return collectionWorkerTimeout;
    }

    public void setCollectionWorkerTimeout(long collectionWorkerTimeout) {
        this.collectionWorkerTimeout = collectionWorkerTimeout;
    }

    public boolean getExcludeAutomatedOfflineUtilizationData() {
        return excludeAutomatedOfflineUtilizationData;
    }

    public InternalCredentialsConfiguration getInternalCredentials() {
        return internalCredentials;
    }

    public void setInternalCredentials(InternalCredentialsConfiguration internalCredentials) {
        this.internalCredentials = internalCredentials;
    }

    /**
     * Builds the UMS section from the deprecated server URL only when no ums section is set. The
     * result is cached, so once ums exists a later change to nuixUserManagementServer has no
     * effect.
     */
    public UmsConfiguration getUms() {
        if (ums == null && nuixUserManagementServer != null) {
            ums = new UmsConfiguration();
            ums.setUrl(nuixUserManagementServer);
        }
        return ums;
    }

    public void setUms(UmsConfiguration ums) {
        this.ums = ums;
    }

    public boolean getDisableResponseCache() {
        return disableResponseCache;
    }

    public void setDisableResponseCache(boolean disableResponseCache) {
        this.disableResponseCache = disableResponseCache;
    }

    public long getResponseCacheMaxValidity() {
        return responseCacheMaxValidity;
    }

    public void setResponseCacheMaxValidity(long responseCacheMaxValidity) {
        this.responseCacheMaxValidity = responseCacheMaxValidity;
    }

    public long getGlobalResponseCacheMaxValidity() {
        return globalResponseCacheMaxValidity;
    }

    public void setGlobalResponseCacheMaxValidity(long globalResponseCacheMaxValidity) {
        this.globalResponseCacheMaxValidity = globalResponseCacheMaxValidity;
    }

    public long getDataRepositoryResponseCacheMaxValidity() {
        return dataRepositoryResponseCacheMaxValidity;
    }

    public void setDataRepositoryResponseCacheMaxValidity(long dataRepositoryResponseCacheMaxValidity) {
        this.dataRepositoryResponseCacheMaxValidity = dataRepositoryResponseCacheMaxValidity;
    }

    public long getDataRepositoryUsableSpaceInterval() {
        return dataRepositoryUsableSpaceInterval;
    }

    public void setDataRepositoryUsableSpaceInterval(long dataRepositoryUsableSpaceInterval) {
        this.dataRepositoryUsableSpaceInterval = dataRepositoryUsableSpaceInterval;
    }

    /**
     * Defaults are 3600000 ms for an idle upload and 10 * 60 * 1000 = 600000 ms between TUS
     * cleanups.
     */
    public long getExpireIdleUploadAfter() {
        return expireIdleUploadAfter;
    }

    public void setExpireIdleUploadAfter(long expireIdleUploadAfter) {
        this.expireIdleUploadAfter = expireIdleUploadAfter;
    }

    public long getDatasetTusFileUploadCleanupInterval() {
        return datasetTusFileUploadCleanupInterval;
    }

    public void setDatasetTusFileUploadCleanupInterval(long datasetTusFileUploadCleanupInterval) {
        this.datasetTusFileUploadCleanupInterval = datasetTusFileUploadCleanupInterval;
    }

    public long getDatasetAutoExpireInterval() {
        return datasetAutoExpireInterval;
    }

    public void setDatasetAutoExpireInterval(long datasetAutoExpireInterval) {
        this.datasetAutoExpireInterval = datasetAutoExpireInterval;
    }

    public Integer getUploadBufferMaxSize() {
        return uploadBufferMaxSize;
    }

    public void setUploadBufferMaxSize(Integer uploadBufferMaxSize) {
        this.uploadBufferMaxSize = uploadBufferMaxSize;
    }

    public boolean getUploadWithNullWriter() {
        return uploadWithNullWriter;
    }

    public void setUploadWithNullWriter(boolean uploadWithNullWriter) {
        this.uploadWithNullWriter = uploadWithNullWriter;
    }

    public boolean getUploadWithSeparateWriteThread() {
        return uploadWithSeparateWriteThread;
    }

    public void setUploadWithSeparateWriteThread(boolean uploadWithSeparateWriteThread) {
        this.uploadWithSeparateWriteThread = uploadWithSeparateWriteThread;
    }

    public long getNoticeReminderEscalationPollInterval() {
        return noticeReminderEscalationPollInterval;
    }

    public void setNoticeReminderEscalationPollInterval(long noticeReminderEscalationPollInterval) {
        this.noticeReminderEscalationPollInterval = noticeReminderEscalationPollInterval;
    }

    public long getBrandingCacheKeepAlive() {
        return brandingCacheKeepAlive;
    }

    public void setBrandingCacheKeepAlive(long brandingCacheKeepAlive) {
        this.brandingCacheKeepAlive = brandingCacheKeepAlive;
    }

    /**
     * An explicit role wins. Without one, the first true flag in the order runScheduler,
     * runServer, runEngine decides, so runServer and runEngine both true give ENGINE_SERVER; with
     * no flag set it returns null. The derived role is not stored, so flag changes are seen on the
     * next call.
     */
    public SchedulerComponent getRole() {
        if (role == null) {
            if (runScheduler) {
                return SchedulerComponent.SCHEDULER;
            }
            if (runServer) {
                return SchedulerComponent.ENGINE_SERVER;
            }
            if (runEngine) {
                return SchedulerComponent.ENGINE;
            }
        }
        return role;
    }

    public void setRole(SchedulerComponent role) {
        this.role = role;
    }

    public ProxyConfiguration getProxy() {
        return proxy;
    }

    public void setProxy(ProxyConfiguration proxy) {
        this.proxy = proxy;
    }

    public long getProxyPingInterval() {
        return proxyPingInterval;
    }

    public void setProxyPingInterval(long proxyPingInterval) {
        this.proxyPingInterval = proxyPingInterval;
    }

    public boolean getDisableUserIcons() {
        return disableUserIcons;
    }

    public void setDisableUserIcons(boolean disableUserIcons) {
        this.disableUserIcons = disableUserIcons;
    }

    public boolean getSortAllowedParametersValues() {
        return sortAllowedParametersValues;
    }

    public void setSortAllowedParametersValues(boolean sortAllowedParametersValues) {
        this.sortAllowedParametersValues = sortAllowedParametersValues;
    }

    public boolean getSynchronizeJobsOnAllMatters() {
        return synchronizeJobsOnAllMatters;
    }

    public void setSynchronizeJobsOnAllMatters(boolean synchronizeJobsOnAllMatters) {
        this.synchronizeJobsOnAllMatters = synchronizeJobsOnAllMatters;
    }

    public long getEngineInitRetryDelay() {
        return engineInitRetryDelay;
    }

    public void setEngineInitRetryDelay(long engineInitRetryDelay) {
        this.engineInitRetryDelay = engineInitRetryDelay;
    }

    public int getMaxWebhookEventsHistoryCount() {
        return maxWebhookEventsHistoryCount;
    }

    public void setMaxWebhookEventsHistoryCount(int maxWebhookEventsHistoryCount) {
        this.maxWebhookEventsHistoryCount = maxWebhookEventsHistoryCount;
    }

    /**
     * Defaults are 1000 ms for the first delay and 16 failed callbacks.
     */
    public long getWebhookInitialDelayOnFailure() {
        return webhookInitialDelayOnFailure;
    }

    public void setWebhookInitialDelayOnFailure(long webhookInitialDelayOnFailure) {
        this.webhookInitialDelayOnFailure = webhookInitialDelayOnFailure;
    }

    public int getDisableWebhookAfterFailedCallbacks() {
        return disableWebhookAfterFailedCallbacks;
    }

    public void setDisableWebhookAfterFailedCallbacks(int disableWebhookAfterFailedCallbacks) {
        this.disableWebhookAfterFailedCallbacks = disableWebhookAfterFailedCallbacks;
    }

    public boolean getAwsInstanceConnectUsingPublicDns() {
        return awsInstanceConnectUsingPublicDns;
    }

    public void setAwsInstanceConnectUsingPublicDns(boolean awsInstanceConnectUsingPublicDns) {
        this.awsInstanceConnectUsingPublicDns = awsInstanceConnectUsingPublicDns;
    }

    public boolean getAwsInstanceConnectUsingPublicIp() {
        return awsInstanceConnectUsingPublicIp;
    }

    public void setAwsInstanceConnectUsingPublicIp(boolean awsInstanceConnectUsingPublicIp) {
        this.awsInstanceConnectUsingPublicIp = awsInstanceConnectUsingPublicIp;
    }

    public boolean getAwsInstanceConnectUsingPrivateDns() {
        return awsInstanceConnectUsingPrivateDns;
    }

    public void setAwsInstanceConnectUsingPrivateDns(boolean awsInstanceConnectUsingPrivateDns) {
        this.awsInstanceConnectUsingPrivateDns = awsInstanceConnectUsingPrivateDns;
    }

    public boolean getAwsInstanceConnectUsingPrivateIp() {
        return awsInstanceConnectUsingPrivateIp;
    }

    public void setAwsInstanceConnectUsingPrivateIp(boolean awsInstanceConnectUsingPrivateIp) {
        this.awsInstanceConnectUsingPrivateIp = awsInstanceConnectUsingPrivateIp;
    }

    public String getAwsEndpoint() {
        return awsEndpoint;
    }

    public void setAwsEndpoint(String awsEndpoint) {
        this.awsEndpoint = awsEndpoint;
    }

    public String getAzureEndpoint() {
        return azureEndpoint;
    }

    public void setAzureEndpoint(String azureEndpoint) {
        this.azureEndpoint = azureEndpoint;
    }

    public boolean getMockOptionsEnabled() {
        return mockOptionsEnabled;
    }

    public boolean getMockOptionsChangingValues() {
        return mockOptionsChangingValues;
    }

    public void setMockOptionsChangingValues(boolean mockOptionsChangingValues) {
        this.mockOptionsChangingValues = mockOptionsChangingValues;
    }

    public void setMockOptionsEnabled(boolean mockOptionsEnabled) {
        this.mockOptionsEnabled = mockOptionsEnabled;
    }

    public String getMinEngineServerVersion() {
        return minEngineServerVersion;
    }

    public void setMinEngineServerVersion(String minEngineServerVersion) {
        this.minEngineServerVersion = minEngineServerVersion;
    }

    /**
     * Falls back to AzureEnvironmentUtils on each call while no list is configured; a configured
     * array is returned itself, so changes to it are shared with later callers.
     */
    public String[] getAzureLocations() {
        if (azureLocations == null) {
            return AzureEnvironmentUtils.getAzureLocations();
        }
        return azureLocations;
    }

    public void setAzureLocations(String[] azureLocations) {
        this.azureLocations = azureLocations;
    }

    /**
     * Same fallback as getAzureLocations, for VM sizes.
     */
    public String[] getAzureVmSizes() {
        if (azureVmSizes == null) {
            return AzureEnvironmentUtils.getAzureVmSizes();
        }
        return azureVmSizes;
    }

    public void setAzureVmSizes(String[] azureVmSizes) {
        this.azureVmSizes = azureVmSizes;
    }

    public int getAzureVmMaxDeleteAttempts() {
        return azureVmMaxDeleteAttempts;
    }

    public void setAzureVmMaxDeleteAttempts(int azureVmMaxDeleteAttempts) {
        this.azureVmMaxDeleteAttempts = azureVmMaxDeleteAttempts;
    }

    public long getAzureVmDeleteAttemptsInterval() {
        return azureVmDeleteAttemptsInterval;
    }

    public void setAzureVmDeleteAttemptsInterval(long azureVmDeleteAttemptsInterval) {
        this.azureVmDeleteAttemptsInterval = azureVmDeleteAttemptsInterval;
    }

    public boolean getPingNuixLicenseIfValid() {
        return pingNuixLicenseIfValid;
    }

    public void setPingNuixLicenseIfValid(boolean pingNuixLicenseIfValid) {
        this.pingNuixLicenseIfValid = pingNuixLicenseIfValid;
    }

    public boolean getPingNuixLicenseIfError() {
        return pingNuixLicenseIfError;
    }

    public void setPingNuixLicenseIfError(boolean pingNuixLicenseIfError) {
        this.pingNuixLicenseIfError = pingNuixLicenseIfError;
    }

    public boolean getDisableBusinessEndpoints() {
        return disableBusinessEndpoints;
    }

    public void setDisableBusinessEndpoints(boolean disableBusinessEndpoints) {
        this.disableBusinessEndpoints = disableBusinessEndpoints;
    }

    public boolean getDisableCorporateEndpoints() {
        return disableCorporateEndpoints;
    }

    public void setDisableCorporateEndpoints(boolean disableCorporateEndpoints) {
        this.disableCorporateEndpoints = disableCorporateEndpoints;
    }

    public boolean getDisablePremiumEndpoints() {
        return disablePremiumEndpoints;
    }

    public void setDisablePremiumEndpoints(boolean disablePremiumEndpoints) {
        this.disablePremiumEndpoints = disablePremiumEndpoints;
    }

    public int getLegalHoldWorkerThreadCount() {
        return legalHoldWorkerThreadCount;
    }

    public void setLegalHoldWorkerThreadCount(int legalHoldWorkerThreadCount) {
        this.legalHoldWorkerThreadCount = legalHoldWorkerThreadCount;
    }

    public String getPurviewGraphApiVersion() {
        return purviewGraphApiVersion;
    }

    public void setPurviewGraphApiVersion(String purviewGraphApiVersion) {
        this.purviewGraphApiVersion = purviewGraphApiVersion;
    }

    public String getMicrosoftCloudUrl() {
        return microsoftCloudUrl;
    }

    public void setMicrosoftCloudUrl(String microsoftCloudUrl) {
        this.microsoftCloudUrl = microsoftCloudUrl;
    }

    public String getGoogleCloudUrl() {
        return googleCloudUrl;
    }

    public void setGoogleCloudUrl(String googleCloudUrl) {
        this.googleCloudUrl = googleCloudUrl;
    }

    public int getPurviewServiceUserCredentialExpireWarningThreshold() {
        return purviewServiceUserCredentialExpireWarningThreshold;
    }

    public void setPurviewServiceUserCredentialExpireWarningThreshold(
            int purviewServiceUserCredentialExpireWarningThreshold) {
        this.purviewServiceUserCredentialExpireWarningThreshold = purviewServiceUserCredentialExpireWarningThreshold;
    }

    public int getVaultServiceUserCredentialExpireWarningThreshold() {
        return vaultServiceUserCredentialExpireWarningThreshold;
    }

    public void setVaultServiceUserCredentialExpireWarningThreshold(
            int vaultServiceUserCredentialExpireWarningThreshold) {
        this.vaultServiceUserCredentialExpireWarningThreshold = vaultServiceUserCredentialExpireWarningThreshold;
    }

    public int getVaultServiceApiRequestMaxAttempts() {
        return vaultServiceApiRequestMaxAttempts;
    }

    public void setVaultServiceApiRequestMaxAttempts(int vaultServiceApiRequestMaxAttempts) {
        this.vaultServiceApiRequestMaxAttempts = vaultServiceApiRequestMaxAttempts;
    }

    public int getRelativityServiceUserCredentialExpireWarningThreshold() {
        return relativityServiceUserCredentialExpireWarningThreshold;
    }

    public void setRelativityServiceUserCredentialExpireWarningThreshold(
            int relativityServiceUserCredentialExpireWarningThreshold) {
        this.relativityServiceUserCredentialExpireWarningThreshold = relativityServiceUserCredentialExpireWarningThreshold;
    }

    public int getDiscoverServiceUserCredentialExpireWarningThreshold() {
        return discoverServiceUserCredentialExpireWarningThreshold;
    }

    public void setDiscoverServiceUserCredentialExpireWarningThreshold(
            int discoverServiceUserCredentialExpireWarningThreshold) {
        this.discoverServiceUserCredentialExpireWarningThreshold = discoverServiceUserCredentialExpireWarningThreshold;
    }

    public int getElasticsearchServiceUserCredentialExpireWarningThreshold() {
        return elasticsearchServiceUserCredentialExpireWarningThreshold;
    }

    public void setElasticsearchServiceUserCredentialExpireWarningThreshold(
            int elasticsearchServiceUserCredentialExpireWarningThreshold) {
        this.elasticsearchServiceUserCredentialExpireWarningThreshold = elasticsearchServiceUserCredentialExpireWarningThreshold;
    }

    public int getEccServiceUserCredentialExpireWarningThreshold() {
        return eccServiceUserCredentialExpireWarningThreshold;
    }

    public void setEccServiceUserCredentialExpireWarningThreshold(int eccServiceUserCredentialExpireWarningThreshold) {
        this.eccServiceUserCredentialExpireWarningThreshold = eccServiceUserCredentialExpireWarningThreshold;
    }

    public int getNlpUserCredentialExpireWarningThreshold() {
        return nlpUserCredentialExpireWarningThreshold;
    }

    public void setNlpUserCredentialExpireWarningThreshold(int nlpUserCredentialExpireWarningThreshold) {
        this.nlpUserCredentialExpireWarningThreshold = nlpUserCredentialExpireWarningThreshold;
    }

    public long getThirdPartyServiceUserCredentialCacheLifeTimeSeconds() {
        return thirdPartyServiceUserCredentialCacheLifeTimeSeconds;
    }

    public long getUserServiceObjectsCacheLifeTimeSeconds() {
        return userServiceObjectsCacheLifeTimeSeconds;
    }

    public void setUserServiceObjectsCacheLifeTimeSeconds(long userServiceObjectsCacheLifeTimeSeconds) {
        this.userServiceObjectsCacheLifeTimeSeconds = userServiceObjectsCacheLifeTimeSeconds;
    }

    public String getOpenApiDescription() {
        return openApiDescription;
    }

    public void setOpenApiDescription(String openApiDescription) {
        this.openApiDescription = openApiDescription;
    }

    public String getOpenApiFileSuffix() {
        return openApiFileSuffix;
    }

    public void setOpenApiFileSuffix(String openApiFileSuffix) {
        this.openApiFileSuffix = openApiFileSuffix;
    }

    public String getEngineCommandLine() {
        return engineCommandLine;
    }

    public void setEngineCommandLine(String engineCommandLine) {
        this.engineCommandLine = engineCommandLine;
    }

    public int getEngineInitTimeout() {
        return engineInitTimeout;
    }

    public void setEngineInitTimeout(int engineInitTimeout) {
        this.engineInitTimeout = engineInitTimeout;
    }

    public DatasetPathFormat getDatasetPathFormat() {
        return datasetPathFormat;
    }

    public void setDatasetPathFormat(DatasetPathFormat datasetPathFormat) {
        this.datasetPathFormat = datasetPathFormat;
    }

    public String getSqliteStoresPath() {
        return sqliteStoresPath;
    }

    public void setSqliteStoresPath(String sqliteStoresPath) {
        this.sqliteStoresPath = sqliteStoresPath;
    }

    public String getDebugSqlLogsPath() {
        return debugSqlLogsPath;
    }

    public void setDebugSqlLogsPath(String debugSqlLogsPath) {
        this.debugSqlLogsPath = debugSqlLogsPath;
    }

    /**
     * Defaults are 5 * 60 * 1000 = 300000 ms between flushes and 100 * 1000 = 100000 lines.
     */
    public long getDebugSqlLogsFlushTime() {
        return debugSqlLogsFlushTime;
    }

    public void setDebugSqlLogsFlushTime(long debugSqlLogsFlushTime) {
        this.debugSqlLogsFlushTime = debugSqlLogsFlushTime;
    }

    public long getDebugSqlLogsFlushLines() {
        return debugSqlLogsFlushLines;
    }

    public void setDebugSqlLogsFlushLines(long debugSqlLogsFlushLines) {
        this.debugSqlLogsFlushLines = debugSqlLogsFlushLines;
    }

    public int getJobRunningLogMaxSize() {
        return jobRunningLogMaxSize;
    }

    public void setJobRunningLogMaxSize(int jobRunningLogMaxSize) {
        this.jobRunningLogMaxSize = jobRunningLogMaxSize;
    }

    public boolean getInlineUserNoticeCss() {
        return inlineUserNoticeCss;
    }

    public void setInlineUserNoticeCss(boolean inlineUserNoticeCss) {
        this.inlineUserNoticeCss = inlineUserNoticeCss;
    }

    public int getCentralizedLoggingMaxActiveLines() {
        return centralizedLoggingMaxActiveLines;
    }

    public void setCentralizedLoggingMaxActiveLines(int centralizedLoggingMaxActiveLines) {
        this.centralizedLoggingMaxActiveLines = centralizedLoggingMaxActiveLines;
    }

    public boolean isEnableRollingLoggingDatabases() {
        return enableRollingLoggingDatabases;
    }

    public void setEnableRollingLoggingDatabases(boolean enableRollingLoggingDatabases) {
        this.enableRollingLoggingDatabases = enableRollingLoggingDatabases;
    }

    public int getCentralizedLoggingSizeCheckInterval() {
        return centralizedLoggingSizeCheckInterval;
    }

    public void setCentralizedLoggingSizeCheckInterval(int centralizedLoggingSizeCheckInterval) {
        this.centralizedLoggingSizeCheckInterval = centralizedLoggingSizeCheckInterval;
    }

    public boolean getEnableUtilizationEndpoint() {
        return enableUtilizationEndpoint;
    }

    public void setEnableUtilizationEndpoint(boolean enableUtilizationEndpoint) {
        this.enableUtilizationEndpoint = enableUtilizationEndpoint;
    }

    public int getMaxScheduleRunsDisplay() {
        return maxScheduleRunsDisplay;
    }

    public void setMaxScheduleRunsDisplay(int maxScheduleRunsDisplay) {
        this.maxScheduleRunsDisplay = maxScheduleRunsDisplay;
    }

    /**
     * The default 60 * 60 * 1000 = 3600000 ms is one hour.
     */
    public long getScheduleSystemErrorBackoff() {
        return scheduleSystemErrorBackoff;
    }

    public void setScheduleSystemErrorBackoff(long scheduleSystemErrorBackoff) {
        this.scheduleSystemErrorBackoff = scheduleSystemErrorBackoff;
    }

    /**
     * These two have getters only in this class; the reflective env pass can still write them.
     * Defaults are 512 workflow files and 30 seconds.
     */
    public int getWorkflowCacheSize() {
        return workflowCacheSize;
    }

    public int getWorkflowCacheLifetimeSeconds() {
        return workflowCacheLifetimeSeconds;
    }

    /**
     * The raw store getters return only the configured or cached field and never build a default.
     * Until the matching getEffective method runs, they return null for any store the file did not
     * configure.
     */
    public DataSourceFactory getAuditStore() {
        return auditStore;
    }

    public DataSourceFactory getLibraryStore() {
        return libraryStore;
    }

    public DataSourceFactory getClientMatterStore() {
        return clientMatterStore;
    }

    public DataSourceFactory getSecurityStore() {
        return securityStore;
    }

    public DataSourceFactory getJobsStore() {
        return jobsStore;
    }

    public DataSourceFactory getUserSettingsStore() {
        return userSettingsStore;
    }

    public DataSourceFactory getJobsArchiveStore() {
        return jobsArchiveStore;
    }

    public DataSourceFactory getUtilizationStore() {
        return utilizationStore;
    }

    public DataSourceFactory getNoticeStore() {
        return noticeStore;
    }

    public DataSourceFactory getLegalHoldStore() {
        return legalHoldStore;
    }

    public DataSourceFactory getLoggingStore() {
        return loggingStore;
    }

    public DataSourceFactory getSchedulerConfigurationStore() {
        return schedulerConfigurationStore;
    }

    public DataSourceFactory getApplicationStore() {
        return applicationStore;
    }

    public String[] getAllowedAuthenticationServices() {
        return allowedAuthenticationServices;
    }

    public void setAllowedAuthenticationServices(String[] allowedAuthenticationServices) {
        this.allowedAuthenticationServices = allowedAuthenticationServices;
    }

    public long getEphemeralApiKeysValidity() {
        return ephemeralApiKeysValidity;
    }

    public void setEphemeralApiKeysValidity(long ephemeralApiKeysValidity) {
        this.ephemeralApiKeysValidity = ephemeralApiKeysValidity;
    }

    public int getOidcAuthCompletionTimeout() {
        return oidcAuthCompletionTimeout;
    }

    public void setOidcAuthCompletionTimeout(int oidcAuthCompletionTimeout) {
        this.oidcAuthCompletionTimeout = oidcAuthCompletionTimeout;
    }

    public int getOidcAuthInitTimeout() {
        return oidcAuthInitTimeout;
    }

    public void setOidcAuthInitTimeout(int oidcAuthInitTimeout) {
        this.oidcAuthInitTimeout = oidcAuthInitTimeout;
    }

    public boolean getForceMicrosoftOidcUsernameFromMail() {
        return forceMicrosoftOidcUsernameFromMail;
    }

    public void setForceMicrosoftOidcUsernameFromMail(boolean forceMicrosoftOidcUsernameFromMail) {
        this.forceMicrosoftOidcUsernameFromMail = forceMicrosoftOidcUsernameFromMail;
    }

    public SecurityPolicy getSecurityPolicy() {
        return securityPolicy;
    }

    public void setSecurityPolicy(SecurityPolicy securityPolicy) {
        this.securityPolicy = securityPolicy;
    }

    public Credentials getAutomateLicenseCredentials() {
        return automateLicenseCredentials;
    }

    public void setAutomateLicenseCredentials(Credentials automateLicenseCredentials) {
        this.automateLicenseCredentials = automateLicenseCredentials;
    }

    public NuixLicenseSourceModel getNuixClsLicenseSource() {
        return nuixClsLicenseSource;
    }

    public void setNuixClsLicenseSource(NuixLicenseSourceModel nuixClsLicenseSource) {
        this.nuixClsLicenseSource = nuixClsLicenseSource;
    }

    public ResourcePoolModel getResourcePool() {
        return resourcePool;
    }

    public void setResourcePool(ResourcePoolModel resourcePool) {
        this.resourcePool = resourcePool;
    }

    public ExecutionProfileModel getExecutionProfile() {
        return executionProfile;
    }

    public void setExecutionProfile(ExecutionProfileModel executionProfile) {
        this.executionProfile = executionProfile;
    }

    public boolean getUtilizationErrorsSoftFail() {
        return utilizationErrorsSoftFail;
    }

    public void setUtilizationErrorsSoftFail(boolean utilizationErrorsSoftFail) {
        this.utilizationErrorsSoftFail = utilizationErrorsSoftFail;
    }

    public long getUserServiceWorkerBootDelay() {
        return userServiceWorkerBootDelay;
    }

    public void setUserServiceWorkerBootDelay(long userServiceWorkerBootDelay) {
        this.userServiceWorkerBootDelay = userServiceWorkerBootDelay;
    }

    public int getMockOptionsCount() {
        return mockOptionsCount;
    }

    public void setMockOptionsCount(int mockOptionsCount) {
        this.mockOptionsCount = mockOptionsCount;
    }

    public boolean getReturnUsersFromRelatedLegalHolds() {
        return returnUsersFromRelatedLegalHolds;
    }

    public void setReturnUsersFromRelatedLegalHolds(boolean returnUsersFromRelatedLegalHolds) {
        this.returnUsersFromRelatedLegalHolds = returnUsersFromRelatedLegalHolds;
    }

    public DerbyControlService getDerbyControlServiceConfiguration() {
        return derbyControlServiceConfiguration;
    }

    public void setDerbyControlServiceConfiguration(DerbyControlService derbyControlServiceConfiguration) {
        this.derbyControlServiceConfiguration = derbyControlServiceConfiguration;
    }

    public long getRegexTimeout() {
        return regexTimeout;
    }

    public void setRegexTimeout(long regexTimeout) {
        this.regexTimeout = regexTimeout;
    }

    public String getInitWorkflowLibraries() {
        return initWorkflowLibraries;
    }

    public void setInitWorkflowLibraries(String initWorkflowLibraries) {
        this.initWorkflowLibraries = initWorkflowLibraries;
    }

    /**
     * The configured value comes first. Otherwise the method returns a workflows folder under the
     * installation path, which sqliteStoresPath does not affect.
     */
    public String getEffectiveInitWorkflowLibraries() {
        if (initWorkflowLibraries != null) {
            return initWorkflowLibraries;
        }
        return getInstallationPath("Scheduler") + "/workflows";
    }

    public long getUserDataDirScanInterval() {
        return userDataDirScanInterval;
    }

    public void setUserDataDirScanInterval(long userDataDirScanInterval) {
        this.userDataDirScanInterval = userDataDirScanInterval;
    }

    public long getCentralizedLoggingDownloadTimeout() {
        return centralizedLoggingDownloadTimeout;
    }

    public void setCentralizedLoggingDownloadTimeout(long centralizedLoggingDownloadTimeout) {
        this.centralizedLoggingDownloadTimeout = centralizedLoggingDownloadTimeout;
    }

    public boolean isEnableCentralizedLoggingDownloadTimeout() {
        return enableCentralizedLoggingDownloadTimeout;
    }

    public void setEnableCentralizedLoggingDownloadTimeout(boolean enableCentralizedLoggingDownloadTimeout) {
        this.enableCentralizedLoggingDownloadTimeout = enableCentralizedLoggingDownloadTimeout;
    }

    public long getThirdPartyServiceInitializeTimeoutMs() {
        return thirdPartyServiceInitializeTimeoutMs;
    }

    public void setThirdPartyServiceInitializeTimeoutMs(long thirdPartyServiceInitializeTimeoutMs) {
        this.thirdPartyServiceInitializeTimeoutMs = thirdPartyServiceInitializeTimeoutMs;
    }

    public boolean isArchiveMigrationVerboseLogging() {
        return archiveMigrationVerboseLogging;
    }

    public void setArchiveMigrationVerboseLogging(boolean archiveMigrationVerboseLogging) {
        this.archiveMigrationVerboseLogging = archiveMigrationVerboseLogging;
    }

    public int getArchiveMigrationBatchSize() {
        return archiveMigrationBatchSize;
    }

    public void setArchiveMigrationBatchSize(int archiveMigrationBatchSize) {
        this.archiveMigrationBatchSize = archiveMigrationBatchSize;
    }

    public boolean isArchivedJobCleanupEnabled() {
        return archivedJobCleanupEnabled;
    }

    public void setArchivedJobCleanupEnabled(boolean archivedJobCleanupEnabled) {
        this.archivedJobCleanupEnabled = archivedJobCleanupEnabled;
    }

    public int getArchivedJobCleanupInterval() {
        return archivedJobCleanupInterval;
    }

    public void setArchivedJobCleanupInterval(int archivedJobCleanupInterval) {
        this.archivedJobCleanupInterval = archivedJobCleanupInterval;
    }

    /**
     * The default of 548 days is about one and a half years.
     */
    public long getArchivedJobRetentionDays() {
        return archivedJobRetentionDays;
    }

    /**
     * Takes an int, which is widened into the long field.
     */
    public void setArchivedJobRetentionDays(int archivedJobRetentionDays) {
        this.archivedJobRetentionDays = archivedJobRetentionDays;
    }

    public int getRefreshThirdPartyUserCredentialEveryNDays() {
        return refreshThirdPartyUserCredentialEveryNDays;
    }

    /**
     * Return the raw run flags; getRole is where an explicit role takes precedence over them.
     */
    public boolean isRunScheduler() {
        return runScheduler;
    }

    public boolean isRunServer() {
        return runServer;
    }

    public long getAuthServiceRefreshInterval() {
        return authServiceRefreshInterval;
    }

    /**
     * Reads the same field as shouldDeleteCachedClsCredentials.
     */
    public boolean isDeleteCachedClsCredentials() {
        return deleteCachedClsCredentials;
    }

    public int getMaxRollingLoggingDatabases() {
        return maxRollingLoggingDatabases;
    }

    /**
     * The three SMTP fields are final ints initialised with constants, so these getters are
     * compiled to return 12, 12 and 8 whatever is configured.
     */
    public int getSmtpServiceEmailRetryInterval() {
        return smtpServiceEmailRetryInterval;
    }

    public int getSmtpServiceEmailMaxAttempts() {
        return smtpServiceEmailMaxAttempts;
    }

    public int getSmtpServiceMaxThreadCount() {
        return smtpServiceMaxThreadCount;
    }

    public boolean isLoggingRedirectToApplicationStore() {
        return loggingRedirectToApplicationStore;
    }

    public boolean isUtilizationRedirectToApplicationStore() {
        return utilizationRedirectToApplicationStore;
    }

    public boolean isApplicationDaoIsDefault() {
        return applicationDaoIsDefault;
    }

    /**
     * May hold a factory for users.db, the application store or the configuration store, depending
     * on which store lookups ran first; null until one of them sets it or the file configures it.
     */
    public DataSourceFactory getUsersStore() {
        return usersStore;
    }

    /**
     * Null until it is configured, or until getEffectiveApplicationInitStore finds
     * applicationInit.db and builds it.
     */
    public DataSourceFactory getApplicationInitStore() {
        return applicationInitStore;
    }
}
