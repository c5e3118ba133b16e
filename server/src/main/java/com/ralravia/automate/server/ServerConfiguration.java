/*
 * Holds the engine server's settings. Dropwizard's Jackson-based loader fills them from the
 * configuration file through the setters and the annotated fields, and ignores unknown keys. After
 * loading, initializeFromEnv lets environment variables override them. Three targeted passes cover
 * the application store, the API secret and server id, and self-registration. A final reflective
 * pass then maps each declared field to an AUTOMATE_-prefixed variable. The two data stores are
 * resolved lazily: getEngineServerConfigurationStore builds a local SQLite store on first use, and
 * initApplicationStore reuses that store when no application store has been set by then.
 */
package com.ralravia.automate.server;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.ralravia.automate.utils.api.internal.configuration.ApiTrackingConfiguration;
import com.ralravia.automate.utils.general.FormattingUtils;
import com.ralravia.automate.utils.general.SchedulerComponent;
import com.ralravia.automate.utils.general.SerializationUtils;
import com.ralravia.automate.utils.general.UidUtils;
import com.ralravia.automate.utils.models.api.engine.EngineRole;
import com.ralravia.automate.utils.models.internal.template.AutomateConfiguration;

import io.dropwizard.Configuration;
import io.dropwizard.db.DataSourceFactory;
import io.dropwizard.web.conf.WebConfiguration;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * Unknown keys in the configuration file are skipped instead of failing deserialization, so the
 * file may carry settings this class doesn't declare.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ServerConfiguration extends Configuration implements AutomateConfiguration {
	private final static Logger LOGGER = LogManager.getLogger(ServerConfiguration.class);

	/**
	 * The role is fixed: getRole always returns ENGINE_SERVER and setRole discards its argument,
	 * so a role key in the configuration has no effect on it.
	 */
	@Override
	public SchedulerComponent getRole() {
		return SchedulerComponent.ENGINE_SERVER;
	}

	public void setRole(SchedulerComponent role) {
	}

	/**
	 * Returns null whatever the engineId field holds; getJobId below behaves the same way for
	 * jobId.
	 */
	@Override
	public String getEngineId() {
		return null;
	}

	@Override
	public String getJobId() {
		return null;
	}

	// API Parameters
	private String apiSecret = null;
	private boolean debugLogRequestResponse = false;
	private String engineId = null;
	private String jobId = null;

	/**
	 * Has no setter; initializeAccessKeyEnv fills it from AUTOMATE_SERVER_ID, and the reflective
	 * environment pass can also set it.
	 */
	private String serverInstanceId = null;

	private boolean enableCentralizedLogging = true;
	private int centralizedLoggingRetention = 30;
	private long centralizedLoggingMaxSize = 1000000000;
	private int centralizedLoggingMaxActiveLines = 10000;

	// Server local name parameters
	private String jobFilesDirectory = "C:\\Temp\\EngineServer\\Files";
	private int serverLocalPort = 0;
	private String serverLocalName = "SFN-Server";
	private long nameResolutionTimeout = 500;

	// Cors Allowed Parameters
	private String corsAllowedOrigins = null;
	private String corsAllowedHeaders = null;
	private String corsAllowedMethods = null;

	// Endpoint Cache Parameters
	private boolean disableResponseCache = false;
	/**
	 * Kept in milliseconds: five minutes gives 300000 here, and sixty minutes gives 3600000 for
	 * the global validity below.
	 */
	private long responseCacheMaxValidity = Duration.ofMinutes(5).toMillis();
	private long globalResponseCacheMaxValidity = Duration.ofMinutes(60).toMillis();

	// Nuix Licence
	private long nuixLicenseSourceTimeout = 30000;

	// Scheduler registration parameters
	private long schedulerTombstoneDuration = 60000;

	private boolean enableEngineJavaMinidumps = false;

	// API CLient parameters
	private long apiClientConnectionTimeout = 5000;
	private long apiClientReadTimeout = 45000;

	// Engine Parameters
	private String nuixEnginePath = null;
	private long enginePingInterval = 1000;
	private long engineErrorDelay = 1000;
	private long engineInitKeepAlive = 5000;
	private long engineKeepAlive = 3600000;
	private long engineTimeout = 300000;
	private long engineShutdownTimeout = 10000;
	private long engineInitRetryDelay = 30000;
	private int engineInitTimeout = 120;
	private long engineAbortTimeout = 5000;
	private String engineInitLogFolder = "C:\\Temp\\logs";

	private String log4jConfigurationFile = "C:\\ProgramData\\Nuix\\Automate\\EngineServer\\config\\log4j.properties";

	// Worker - Scheduler parameters
	private String workerBrokerIP = null;
	/**
	 * Boxed Integers, so an unset broker port range stays null rather than becoming 0.
	 */
	private Integer workerBrokerStartPort = null;
	private Integer workerBrokerEndPort = null;
	private int workerBrokerInitAttempts = 100;

	private int jobRunningLogMaxSize = 20;

	private boolean disableBusinessEndpoints = false;

	// Self registration parameters
	private String autoRegistrationServerName;
	/**
	 * These self-registration fields have no initial values and stay null until set from
	 * configuration or by initializeSelfRegistrationEnv; only the two intervals below have
	 * defaults.
	 */
	private String autoRegistrationServerUrl;
	private String autoRegistrationSchedulerUrl;
	private String registrationSchedulerWhitelistedCertificateFingerprint;
	private String autoRegistrationSchedulerResourcePoolId;
	private String autoRegistrationSchedulerResourcePoolAccessKey;
	private Set<EngineRole> autoRegistrationRoles;
	private long registrationPingInterval = 5000;
	private long registrationBootstrapDelay = 1000;
	

	// Key is dependent system architecture
	private Map<String, String> engineArchAdditionalJavaParameters;
	/**
	 * All field initializers run before this body, including those written below the constructor.
	 * The architecture map has no initializer, so it is always null here and the two ARM defaults
	 * are always installed. A map passed to setEngineArchAdditionalJavaParameters replaces the
	 * whole map, so a configured map without these keys drops them.
	 */
	public ServerConfiguration() {
		if (engineArchAdditionalJavaParameters == null) {
			engineArchAdditionalJavaParameters = new HashMap<>();

			// arm64 and aarch64 are the same architecture, but different names
			engineArchAdditionalJavaParameters.put("arm64", "-Dnuix.pdf.pdfToTextLibrary=itext");
			engineArchAdditionalJavaParameters.put("aarch64", "-Dnuix.pdf.pdfToTextLibrary=itext");
		}
	}

	// Custom jsonProperties
	private WebConfiguration webConfiguration = new WebConfiguration();
	@JsonProperty
	private DataSourceFactory engineServerConfigurationStore;
	@JsonProperty
	private DataSourceFactory applicationStore;
	private ApiTrackingConfiguration apiTracking;

	/**
	 * Starts as a fresh WebConfiguration, so this returns null only if null is passed to the
	 * setter.
	 */
	public WebConfiguration getWebConfiguration() {
		return webConfiguration;
	}

	public void setWebConfiguration(WebConfiguration webConfiguration) {
		this.webConfiguration = webConfiguration;
	}

	/**
	 * Replaces applicationStore with a new factory only when three things hold:
	 * AUTOMATE_STORE_APPLICATION_ENABLED is present, it parses true (case-insensitively), and a
	 * driver class is given. If the flag is false or absent, or no driver class is given, the
	 * configured store is left as it was, not cleared.
	 */
	private void initializeStoresEnv() {
		String enabledStore = System.getenv("AUTOMATE_STORE_APPLICATION_ENABLED");

		if (enabledStore != null) {
			LOGGER.info("Overwriting Application Store from ENV");
			boolean enabled = Boolean.parseBoolean(enabledStore);
			if (enabled) {
				String driverClass = System.getenv("AUTOMATE_STORE_APPLICATION_DRIVER_CLASS");

				if (driverClass != null) {
					applicationStore = new DataSourceFactory();
					// The URL is applied even when its variable is missing, which leaves the new
					// factory with a null URL.
					String url = System.getenv("AUTOMATE_STORE_APPLICATION_URL");
					LOGGER.info("Overwriting Application Store configuration from ENV to " + url);

					applicationStore.setDriverClass(driverClass);
					applicationStore.setUrl(url);

					String username = System.getenv("AUTOMATE_STORE_APPLICATION_USERNAME");
					if (username != null) {
						applicationStore.setUser(username);
					}

					String password = System.getenv("AUTOMATE_STORE_APPLICATION_PASSWORD");
					if (password != null) {
						applicationStore.setPassword(password);
					}

					String charset = System.getenv("AUTOMATE_STORE_APPLICATION_CHARSET");
					if (charset != null) {
						applicationStore.getProperties().put("charset", charset);
					}

					// One value sets both the minimum and the initial pool size, so "5" makes the
					// pool start at 5 and never shrink below it. A non-numeric value throws
					// NumberFormatException out through initializeFromEnv, since nothing on that
					// path catches it.
					String minConnections = System.getenv("AUTOMATE_STORE_APPLICATION_SERVER_MIN_CONNECTIONS");
					if (minConnections != null) {
						LOGGER.info("Overwriting Application Store Server min connections " + minConnections);
						applicationStore.setMinSize(Integer.parseInt(minConnections));
						applicationStore.setInitialSize(Integer.parseInt(minConnections));
					}

					String maxConnections = System.getenv("AUTOMATE_STORE_APPLICATION_SERVER_MAX_CONNECTIONS");
					if (maxConnections != null) {
						LOGGER.info("Overwriting Application Store Server max connections " + maxConnections);
						applicationStore.setMaxSize(Integer.parseInt(maxConnections));
					}
				}
			}
		}
	}

	/**
	 * Each variable overrides only when present; an absent one keeps whatever apiSecret or
	 * serverInstanceId was configured.
	 */
	private void initializeAccessKeyEnv() {
		String apiSecretEnv = System.getenv("AUTOMATE_API_KEY");
		if (apiSecretEnv != null) {
			LOGGER.info("Overwriting API Secret env");
			this.apiSecret = apiSecretEnv;
		}

		String engineServerIdEnv = System.getenv("AUTOMATE_SERVER_ID");
		if (engineServerIdEnv != null) {
			LOGGER.info("Overwriting Engine Server ID env");
			this.serverInstanceId = engineServerIdEnv;
		}

	}

	/**
	 * Runs the three targeted passes first and the reflective pass last. As a result, any
	 * per-field AUTOMATE_ variable the last pass finds wins over a value the earlier passes set
	 * for the same field.
	 */
	public void initializeFromEnv() {
		initializeStoresEnv();
		initializeAccessKeyEnv();
		initializeSelfRegistrationEnv();
		initializeGenericEnv();
	}

	/**
	 * When AUTOMATE_REGISTRATION_ENABLED is present and true, every self-registration field except
	 * the certificate fingerprint is overwritten. A missing server name, URL or access key
	 * variable therefore becomes null even if the configuration file set it. With the flag false
	 * or absent, nothing changes.
	 */
	private void initializeSelfRegistrationEnv() {
		String enableRegistration = System.getenv("AUTOMATE_REGISTRATION_ENABLED");

		if (enableRegistration != null) {
			LOGGER.info("Overwriting Registration from ENV");
			boolean enabled = Boolean.parseBoolean(enableRegistration);
			if (enabled) {
				this.autoRegistrationServerName = System.getenv("AUTOMATE_REGISTRATION_SERVER_NAME");
				LOGGER.info("Setting Registration Server Name from ENV: " + this.autoRegistrationServerName);

				this.autoRegistrationServerUrl = System.getenv("AUTOMATE_REGISTRATION_SERVER_URL");
				LOGGER.info("Setting Registration Server URL from ENV: " + this.autoRegistrationServerUrl);

				this.autoRegistrationSchedulerUrl = System.getenv("AUTOMATE_REGISTRATION_SCHEDULER_URL");
				LOGGER.info("Setting Registration Scheduler URL from ENV: " + this.autoRegistrationSchedulerUrl);

				this.autoRegistrationSchedulerResourcePoolId = System.getenv("AUTOMATE_REGISTRATION_RESOURCE_POOL_ID");

				if (this.autoRegistrationSchedulerResourcePoolId != null) {
					LOGGER.info("Setting Registration Resource Pool ID from ENV: " + this.autoRegistrationSchedulerResourcePoolId);
				}
				else
				{
					// Without its variable, the pool id falls back to this fixed built-in id
					// rather than null.
					this.autoRegistrationSchedulerResourcePoolId = "1000b196-09b3-4c2a-8b85-38863cf04aec";
				}

				this.autoRegistrationSchedulerResourcePoolAccessKey = System.getenv("AUTOMATE_REGISTRATION_RESOURCE_POOL_ACCESS_KEY");
				// Only the fact of the override is logged, never the key value.
				LOGGER.info("Setting Registration Resource Pool Access Key from ENV");

				// The role set is rebuilt from scratch, discarding any configured roles. Each flag
				// adds its role only when it parses true, so values such as "yes" or "1" add
				// nothing.
				this.autoRegistrationRoles = new HashSet<>();

				String roleMain = System.getenv("AUTOMATE_REGISTRATION_ROLE_MAIN");
				if (roleMain != null && Boolean.parseBoolean(roleMain)) {
					this.autoRegistrationRoles.add(EngineRole.MAIN);
				}
				String roleRemote = System.getenv("AUTOMATE_REGISTRATION_ROLE_REMOTE");
				if (roleRemote != null && Boolean.parseBoolean(roleRemote)) {
					this.autoRegistrationRoles.add(EngineRole.REMOTE);
				}

				// When neither flag is true, for example both are absent, the set gets both MAIN
				// and REMOTE, so it is never empty after this pass.
				if (this.autoRegistrationRoles.size() == 0) {
					LOGGER.warn("No Engine role specified, defaulting to Main + Remote role");
					this.autoRegistrationRoles.add(EngineRole.MAIN);
					this.autoRegistrationRoles.add(EngineRole.REMOTE);
				}
			}
		}
	}

	/**
	 * Walks the fields declared on the runtime class and checks a variable for each one. The
	 * variable name is AUTOMATE_ plus the upper-cased result of
	 * FormattingUtils.camelCaseToSnakeCase on the field name. When that variable exists, its value
	 * is assigned to the field.
	 */
	private void initializeGenericEnv() {
		for (Field field : this.getClass().getDeclaredFields()) {
			String fieldName = field.getName();
			String envCandidate = "AUTOMATE_" + FormattingUtils.camelCaseToSnakeCase(fieldName).toUpperCase();

			LOGGER.debug("Testing setting " + fieldName + " for ENV variable " + envCandidate);

			String envValue = System.getenv(envCandidate);

			if (envValue != null) {
				try {
					Object fieldValue = null;
					// Strings take the raw text. Every other type is parsed as JSON, including
					// primitives, sets, maps and the store factories. So a long field needs 45000,
					// a boolean needs true, and a role set needs a JSON array such as ["MAIN"].
					if (field.getType().equals(String.class)) {
						fieldValue = envValue;
					} else {
						fieldValue = SerializationUtils.fromJson(envValue, field.getType());
					}

					// A failed parse or assignment is logged, and that field keeps its previous
					// value; an example is the static final LOGGER field, which Field.set refuses.
					// The loop then continues with the next field, so one bad variable doesn't
					// stop the others.
					field.set(this, fieldValue);
					LOGGER.info("Set " + fieldName + " of type " + field.getType() + " from ENV variable " + envCandidate);

				} catch (Exception e) {
					LOGGER.error("Error setting " + fieldName + " of type " + field.getType() + " from ENV variable "
						+ envCandidate, e);
				}
			}
		}
	}

	/**
	 * A value of "changeme" is replaced on the first call with a random value from
	 * UidUtils.getRandom, which is stored. Later calls return that same random value, so no client
	 * sending "changeme" can match it. apiSecret must be non-null when this runs, since equals is
	 * called on it.
	 */
	public String getApiSecret() {
		if (apiSecret.equals("changeme")) {
			LOGGER.error("Default apiSecret detected, API authentication is disabled");
			apiSecret = UidUtils.getRandom();
		}
		return apiSecret;
	}

	public void setApiSecret(String apiSecret) {
		this.apiSecret = apiSecret;
	}

	/**
	 * Fills applicationStore only when it is still null, by reusing the engine-server
	 * configuration store. Both fields then refer to the same factory object, so a change made
	 * through one shows in the other.
	 */
	public void initApplicationStore() {
		if (applicationStore == null) {
			applicationStore = getEngineServerConfigurationStore();
		}
	}

	/**
	 * Built lazily on the first call when no store was configured. It makes sure the stores
	 * directory exists (the result of mkdirs is not checked) and points a SQLite factory at
	 * configuration.db inside it. Later calls return the cached factory.
	 */
	public DataSourceFactory getEngineServerConfigurationStore() {
		if (engineServerConfigurationStore == null) {
			// On non-Windows systems, "EngineServer" is lowercased to engineserver and rewritten
			// to engine-server, so the database ends up under an engine-server/stores directory.
			File f = new File(getInstallationPath("EngineServer") + "/" + "stores");
			if (!f.exists()) {
				f.mkdirs();
			}

			engineServerConfigurationStore = new DataSourceFactory();
			engineServerConfigurationStore.setDriverClass("org.sqlite.JDBC");
			engineServerConfigurationStore
				.setUrl("jdbc:sqlite:" + getInstallationPath("EngineServer") + "/stores/configuration.db");
			engineServerConfigurationStore.setUser("engine-server");
		}
		return engineServerConfigurationStore;
	}

	/**
	 * Returns null until initApplicationStore, the configuration file or an environment pass has
	 * set the store.
	 */
	public DataSourceFactory getApplicationStore() {
		return applicationStore;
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

	public long getCentralizedLoggingMaxSize() {
		return centralizedLoggingMaxSize;
	}

	public void setCentralizedLoggingMaxSize(long centralizedLoggingMaxSize) {
		this.centralizedLoggingMaxSize = centralizedLoggingMaxSize;
	}

	public int getCentralizedLoggingMaxActiveLines() {
		return centralizedLoggingMaxActiveLines;
	}

	public void setCentralizedLoggingMaxActiveLines(int centralizedLoggingMaxActiveLines) {
		this.centralizedLoggingMaxActiveLines = centralizedLoggingMaxActiveLines;
	}

	public int getServerLocalPort() {
		return serverLocalPort;
	}

	public void setServerLocalPort(int serverLocalPort) {
		this.serverLocalPort = serverLocalPort;
	}

	public String getServerLocalName() {
		return serverLocalName;
	}

	public void setServerLocalName(String serverLocalName) {
		this.serverLocalName = serverLocalName;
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

	public long getNameResolutionTimeout() {
		return nameResolutionTimeout;
	}

	public void setNameResolutionTimeout(long nameResolutionTimeout) {
		this.nameResolutionTimeout = nameResolutionTimeout;
	}

	public boolean getDebugLogRequestResponse() {
		return debugLogRequestResponse;
	}

	public void setDebugLogRequestResponse(boolean debugLogRequestResponse) {
		this.debugLogRequestResponse = debugLogRequestResponse;
	}

	public boolean getDisableBusinessEndpoints() {
		return disableBusinessEndpoints;
	}

	public void setDisableBusinessEndpoints(boolean disableBusinessEndpoints) {
		this.disableBusinessEndpoints = disableBusinessEndpoints;
	}

	public long getSchedulerTombstoneDuration() {
		return schedulerTombstoneDuration;
	}

	public void setSchedulerTombstoneDuration(long schedulerTombstoneDuration) {
		this.schedulerTombstoneDuration = schedulerTombstoneDuration;
	}

	public long getEnginePingInterval() {
		return enginePingInterval;
	}

	public void setEnginePingInterval(long enginePingInterval) {
		this.enginePingInterval = enginePingInterval;
	}

	public long getEngineErrorDelay() {
		return engineErrorDelay;
	}

	public void setEngineErrorDelay(long engineErrorDelay) {
		this.engineErrorDelay = engineErrorDelay;
	}

	public long getEngineInitKeepAlive() {
		return engineInitKeepAlive;
	}

	public void setEngineInitKeepAlive(long engineInitKeepAlive) {
		this.engineInitKeepAlive = engineInitKeepAlive;
	}

	public long getEngineKeepAlive() {
		return engineKeepAlive;
	}

	public void setEngineKeepAlive(long engineKeepAlive) {
		this.engineKeepAlive = engineKeepAlive;
	}

	public long getEngineTimeout() {
		return engineTimeout;
	}

	public void setEngineTimeout(long engineTimeout) {
		this.engineTimeout = engineTimeout;
	}

	public long getEngineShutdownTimeout() {
		return engineShutdownTimeout;
	}

	public void setEngineShutdownTimeout(long engineShutdownTimeout) {
		this.engineShutdownTimeout = engineShutdownTimeout;
	}

	public long getEngineInitRetryDelay() {
		return engineInitRetryDelay;
	}

	public void setEngineInitRetryDelay(long engineInitRetryDelay) {
		this.engineInitRetryDelay = engineInitRetryDelay;
	}

	public long getEngineAbortTimeout() {
		return engineAbortTimeout;
	}

	public void setEngineAbortTimeout(long engineAbortTimeout) {
		this.engineAbortTimeout = engineAbortTimeout;
	}

	public String getNuixEnginePath() {
		return nuixEnginePath;
	}

	public void setNuixEnginePath(String nuixEnginePath) {
		this.nuixEnginePath = nuixEnginePath;
	}

	public int getEngineInitTimeout() {
		return engineInitTimeout;
	}

	public void setEngineInitTimeout(int engineInitTimeout) {
		this.engineInitTimeout = engineInitTimeout;
	}

	public String getLog4jConfigurationFile() {
		return log4jConfigurationFile;
	}

	public void setLog4jConfigurationFile(String log4jConfigurationFile) {
		this.log4jConfigurationFile = log4jConfigurationFile;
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

	public int getJobRunningLogMaxSize() {
		return jobRunningLogMaxSize;
	}

	public void setJobRunningLogMaxSize(int jobRunningLogMaxSize) {
		this.jobRunningLogMaxSize = jobRunningLogMaxSize;
	}

	public String getEngineInitLogFolder() {
		return engineInitLogFolder;
	}

	public void setEngineInitLogFolder(String engineInitLogFolder) {
		this.engineInitLogFolder = engineInitLogFolder;
	}

	public String getJobFilesDirectory() {
		return jobFilesDirectory;
	}

	public void setJobFilesDirectory(String jobFilesDirectory) {
		this.jobFilesDirectory = jobFilesDirectory;
	}

	public long getNuixLicenseSourceTimeout() {
		return nuixLicenseSourceTimeout;
	}

	public void setNuixLicenseSourceTimeout(long nuixLicenseSourceTimeout) {
		this.nuixLicenseSourceTimeout = nuixLicenseSourceTimeout;
	}

	public boolean getEnableEngineJavaMinidumps() {
		return enableEngineJavaMinidumps;
	}

	public void setEnableEngineJavaMinidumps(boolean enableEngineJavaMinidumps) {
		this.enableEngineJavaMinidumps = enableEngineJavaMinidumps;
	}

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

	/**
	 * On Windows, the product name is appended to a fixed ProgramData path unchanged. Elsewhere it
	 * is lowercased, spaces become hyphens, and engineserver becomes engine-server.
	 */
	private String getInstallationPath(String product) {
		if (getOsWindows()) {
			return "C:/ProgramData/Nuix/Automate/" + product;
		} else {
			return "/etc/nuix/automate/" + product.toLowerCase().replace(" ", "-").replace("engineserver",
				"engine-server");
		}
	}

	/**
	 * Reads the os.name system property on every call; any value containing "Windows" counts as
	 * Windows.
	 */
	public static boolean getOsWindows() {
		return System.getProperty("os.name").contains("Windows");
	}

	public String getServerInstanceId() {
		return this.serverInstanceId;
	}

	public long getRegistrationPingInterval() {
		return registrationPingInterval;
	}

	public void setRegistrationPingInterval(long registrationPingInterval) {
		this.registrationPingInterval = registrationPingInterval;
	}

	public String getAutoRegistrationServerName() {
		return autoRegistrationServerName;
	}

	public void setAutoRegistrationServerName(String autoRegistrationServerName) {
		this.autoRegistrationServerName = autoRegistrationServerName;
	}

	public String getAutoRegistrationServerUrl() {
		return autoRegistrationServerUrl;
	}

	public void setAutoRegistrationServerUrl(String autoRegistrationServerUrl) {
		this.autoRegistrationServerUrl = autoRegistrationServerUrl;
	}

	public String getAutoRegistrationSchedulerUrl() {
		return autoRegistrationSchedulerUrl;
	}

	public void setAutoRegistrationSchedulerUrl(String autoRegistrationSchedulerUrl) {
		this.autoRegistrationSchedulerUrl = autoRegistrationSchedulerUrl;
	}

	public String getAutoRegistrationSchedulerResourcePoolId() {
		return autoRegistrationSchedulerResourcePoolId;
	}

	public void setAutoRegistrationSchedulerResourcePoolId(String autoRegistrationSchedulerResourcePoolId) {
		this.autoRegistrationSchedulerResourcePoolId = autoRegistrationSchedulerResourcePoolId;
	}

	public String getAutoRegistrationSchedulerResourcePoolAccessKey() {
		return autoRegistrationSchedulerResourcePoolAccessKey;
	}

	public void setAutoRegistrationSchedulerResourcePoolAccessKey(String autoRegistrationSchedulerResourcePoolAccessKey) {
		this.autoRegistrationSchedulerResourcePoolAccessKey = autoRegistrationSchedulerResourcePoolAccessKey;
	}

	public String getRegistrationSchedulerWhitelistedCertificateFingerprint() {
		return registrationSchedulerWhitelistedCertificateFingerprint;
	}

	public void setRegistrationSchedulerWhitelistedCertificateFingerprint(String registrationSchedulerWhitelistedCertificateFingerprint) {
		this.registrationSchedulerWhitelistedCertificateFingerprint = registrationSchedulerWhitelistedCertificateFingerprint;
	}

	public long getRegistrationBootstrapDelay() {
		return registrationBootstrapDelay;
	}

	public void setRegistrationBootstrapDelay(long registrationBootstrapDelay) {
		this.registrationBootstrapDelay = registrationBootstrapDelay;
	}

	/**
	 * Null unless set from configuration or by initializeSelfRegistrationEnv; when registration is
	 * enabled through the environment, that pass leaves at least one role in it.
	 */
	public Set<EngineRole> getAutoRegistrationRoles() {
		return autoRegistrationRoles;
	}

	public void setAutoRegistrationRoles(Set<EngineRole> autoRegistrationRoles) {
		this.autoRegistrationRoles = autoRegistrationRoles;
	}

	/**
	 * Returns the live field rather than a copy, so a caller that changes the map changes this
	 * configuration.
	 */
	public Map<String, String> getEngineArchAdditionalJavaParameters() {
		return engineArchAdditionalJavaParameters;
	}

	public void setEngineArchAdditionalJavaParameters(Map<String, String> engineArchAdditionalJavaParameters) {
		this.engineArchAdditionalJavaParameters = engineArchAdditionalJavaParameters;
	}

	public void setApiTracking(ApiTrackingConfiguration apiTrackingConfiguration) {
		this.apiTracking = apiTrackingConfiguration;
	}

	public ApiTrackingConfiguration getApiTracking() {
		return apiTracking;
	}

}
