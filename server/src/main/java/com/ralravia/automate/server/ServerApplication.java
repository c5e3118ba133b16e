/*
 * Boots the Dropwizard server process. initialize adds static assets, a web bundle that extends
 * the CSP style-src directive with fixed hashes, and lenient JSON reading. run then wires logging,
 * CORS, bearer-token auth, the configuration database, a persisted instance id, the REST resources
 * and API-usage tracking. The single instance keeps the resources, workers, DAO and licence and
 * profile maps, and other components reach them through its getters. The instance id is resolved
 * before tables are migrated and workers are built, because engine rows and the log handler are
 * stamped with it. Shutdown goes through closeWithDelay, which closes engine workers on its own
 * thread before stopping Jetty and exiting.
 */
package com.ralravia.automate.server;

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
import com.ralravia.automate.server.persistance.ConfigurationDao;
import com.ralravia.automate.server.resources.ConfigResource;
import com.ralravia.automate.server.resources.ConsumptionResource;
import com.ralravia.automate.server.resources.EnginesResource;
import com.ralravia.automate.server.resources.JobFileResource;
import com.ralravia.automate.server.resources.LogsResource;
import com.ralravia.automate.server.resources.OperationMimeTypeStatsResource;
import com.ralravia.automate.server.resources.ProcessingEventsResource;
import com.ralravia.automate.server.resources.SessionResource;
import com.ralravia.automate.server.resources.UserDataDirResource;
import com.ralravia.automate.server.resources.UtilizationResource;
import com.ralravia.automate.server.resources.WorkflowDynamicUpdatesResource;
import com.ralravia.automate.server.security.bearer.BearerAuthenticator;
import com.ralravia.automate.server.workers.EngineWorker;
import com.ralravia.automate.server.workers.RegistrationWorker;
import com.ralravia.automate.server.workers.ServerWorker;
import com.ralravia.automate.utils.api.configuration.NetworkConfiguration;
import com.ralravia.automate.utils.api.health.HealthInfo;
import com.ralravia.automate.utils.api.internal.automatelicense.AutomateLicenceModel;
import com.ralravia.automate.utils.api.internal.configuration.ApiTrackingConfiguration;
import com.ralravia.automate.utils.api.internal.configuration.CacheConfiguration;
import com.ralravia.automate.utils.general.NameResolver;
import com.ralravia.automate.utils.general.NetworkUtils;
import com.ralravia.automate.utils.general.SystemResourcesUtils;
import com.ralravia.automate.utils.general.UidUtils;
import com.ralravia.automate.utils.licence.LicenceUtils;
import com.ralravia.automate.utils.licence.services.LicenceInfo;
import com.ralravia.automate.utils.logging.CentralizedLogInterceptor;
import com.ralravia.automate.utils.logging.LogHandler;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.models.internal.engine.EngineModel;
import com.ralravia.automate.utils.models.internal.executionprofile.ExecutionProfileModel;
import com.ralravia.automate.utils.models.internal.nuixlicensesource.NuixLicenseSourceModel;
import com.ralravia.automate.utils.models.internal.template.AutomateApplication;
import com.ralravia.automate.utils.responsecache.ResponseCache;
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

import io.dropwizard.assets.AssetsBundle;
import io.dropwizard.auth.AuthFilter;
import io.dropwizard.auth.AuthValueFactoryProvider;
import io.dropwizard.auth.AuthenticationException;
import io.dropwizard.auth.PolymorphicAuthDynamicFeature;
import io.dropwizard.auth.PolymorphicAuthValueFactoryProvider;
import io.dropwizard.auth.UnauthorizedHandler;
import io.dropwizard.auth.oauth.OAuthCredentialAuthFilter;
import io.dropwizard.Application;
import io.dropwizard.setup.Bootstrap;
import io.dropwizard.setup.Environment;
import io.dropwizard.db.DataSourceFactory;
import io.dropwizard.jdbi3.JdbiFactory;
import io.dropwizard.logging.LoggingUtil;
import io.dropwizard.web.WebBundle;
import io.dropwizard.web.conf.WebConfiguration;

import javax.servlet.DispatcherType;
import javax.servlet.FilterRegistration;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import java.rmi.AlreadyBoundException;
import java.rmi.RemoteException;
import java.util.Collection;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.stream.Collectors;

import org.eclipse.jetty.servlet.ErrorPageErrorHandler;
import org.eclipse.jetty.servlets.CrossOriginFilter;
import org.glassfish.jersey.logging.LoggingFeature;
import org.glassfish.jersey.server.filter.RolesAllowedDynamicFeature;
import org.jdbi.v3.core.Jdbi;
import org.jdbi.v3.core.statement.StatementException;
import org.jetbrains.annotations.Nullable;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class ServerApplication  extends Application<ServerConfiguration>
implements AutomateApplication {
    /**
     * Static logger shared by the startup, header, shutdown and usage-tracking code in this class.
     */
    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(ServerApplication.class);
    /**
     * Set by run before anything reads it, and replaceable through setConfiguration. logHeader and
     * getHealthInfo dereference it, so they must not run before run has stored it.
     */
    private ServerConfiguration configuration;
    /**
     * Process-wide handle assigned in the constructor. If more than one instance is constructed,
     * the last one wins. getInstance returns null until the constructor has run.
     */
    private static ServerApplication instance;
    
    private Environment environment;
    private ConfigurationDao engineServerConfigurationDao;
    
    private  BearerAuthenticator bearerAuthenticator;
    
    private ConfigResource configResource;
    private EnginesResource serverEnginesResource;
    
    private LogsResource serverLogsResource;
    private UserDataDirResource userDataDirResource;
    private JobFileResource jobFileResource;
    private OperationMimeTypeStatsResource operationMimeTypeStatsResource;
    private ProcessingEventsResource processingEventsResource;
    private SessionResource sessionResource;
    private ConsumptionResource consumptionResource;
    private UtilizationResource serverUtilizationResource;
    private WorkflowDynamicUpdatesResource workflowDynamicUpdatesResource;
    
    private ServerWorker serverWorker;
    private RegistrationWorker registrationWorker;
    private Map<String, NuixLicenseSourceModel> serverNuixLicenceSources;
    private Map<String, ExecutionProfileModel> serverExecutionProfiles;
    private AutomateLicenceModel serverRampivaLicence;
    
    /**
     * Read once from system properties at construction and never reassigned, so it does not follow
     * configuration changes made in run.
     */
    private final NetworkConfiguration serverNetworkConfiguration;

    /**
     * Always created and started in run, but attached to the root logger only when centralized
     * logging is enabled. Starting or stopping it does not attach or detach it.
     */
    private CentralizedLogInterceptor<ILoggingEvent>centralizedLoggingAppender;
    private LogHandler logHandler;
    private LicenceUtils licenceUtils;
    
    /**
     * Fresh random id generated on every start. Unlike instanceId, it is never stored, so it tells
     * apart restarts of the same server.
     */
    private String runId;
    /**
     * Persistent identity of this server. run resolves it from configuration, the stores or a new
     * random value, and writes it to engine rows and the log handler component id.
     */
    private String instanceId;
    private String nuixVersion;
    
    /**
     * True from the start of run until its end. If startup fails, the catch block exits the JVM,
     * so the flag is never cleared on that path.
     */
    private boolean initializing;
    /**
     * Re-entry guard for close, so a second call does not stop the server twice.
     */
    private boolean closing;
    
    /**
     * Day-of-year (1 to 366) of the last printed header. Its initial value and the forced reset
     * value are 0, which never equals a real day, so the next check always prints.
     */
    private int lastDayHeaderLogged;
    
    public ServerApplication() {
        instance = this;
        serverNetworkConfiguration = NetworkConfiguration.fromSystemProperties();
    }

    public static ServerApplication getInstance() {
        return instance;
    }
    
    public ServerConfiguration getConfiguration() {
        return configuration;
    }

    public void setConfiguration(ServerConfiguration serverConfiguration) {
        this.configuration = serverConfiguration;
    }

    public Environment getEnvironment() {
        return environment;
    }

    /**
     * Forces a header by resetting the remembered day to 0 before delegating to the day check.
     */
    private void logHeader(boolean force) {
        if (force) {
            lastDayHeaderLogged = 0;
        }
        logHeader();
    }
    
    /**
     * Prints the environment banner at most once per calendar day. Startup calls it directly and a
     * timer calls it every minute. Example: the startup print on day 45 stores 45, every tick on
     * day 45 does nothing, and the first tick on day 46 prints again and stores 46. The day is
     * taken in the default time zone, while the printed timestamp is in UTC.
     */
    private void logHeader() {       
        int currentDay = DateTime.now().getDayOfYear();
        if ( currentDay != lastDayHeaderLogged ) {
            lastDayHeaderLogged = currentDay;
            LOGGER.info("################### " + this.getClass().getSimpleName() + " ###################");
            LOGGER.info("DateTime UTC: " + DateTime.now(DateTimeZone.UTC));
            LOGGER.info("Automate Version: " + VersionResources.getVersion());
            LOGGER.info("JVM Version: " 
                    + System.getProperty("java.vendor") + " / "
                    + System.getProperty("java.runtime.version") + " / "
                    + System.getProperty("java.vm.name"));
            LOGGER.info("JVM Path: " + System.getProperty("java.home"));
            LOGGER.info("OS: " + System.getProperty("os.name") + " / "
                    + System.getProperty("os.arch") + " / "
                            + System.getProperty("os.version"));
            LOGGER.info("PATH: " + System.getenv("PATH"));
            // Needs configuration to be set. run assigns it before its first call to this method.
            LOGGER.info("Role: " + configuration.getRole());

            // Resolving local addresses uses the configured timeout. Any failure only logs
            // "Unknown", so the banner never aborts startup or the timer thread.
            try {
                NameResolver nameResolver = new NameResolver(configuration.getNameResolutionTimeout());
                LOGGER.info("IP addresses: " + String.join(",",nameResolver.getLocalIpAddresses()));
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
        return serverRampivaLicence;
    }

    public NetworkConfiguration getServerNetworkConfiguration() {
        return serverNetworkConfiguration;
    }


    public Map<String, NuixLicenseSourceModel> getServerNuixLicenceSources() {
        return serverNuixLicenceSources;
    }

    public void setServerExecutionProfiles(Map<String, ExecutionProfileModel> serverExecutionProfiles) {
        this.serverExecutionProfiles = serverExecutionProfiles;
    }

    /**
     * Lazily creates an empty map, so callers never get null. If the setter stores null, the next
     * call replaces it with a new empty map.
     */
    public Map<String, ExecutionProfileModel> getServerExecutionProfiles() {
        if (serverExecutionProfiles == null) {
            serverExecutionProfiles = new HashMap<>();
        }
        return serverExecutionProfiles;
    }
    
     public LicenceUtils getLicenceUtils() {
        return licenceUtils;
    }


    /**
     * Dropwizard's run(args) parses the command line, loads the configuration and then calls
     * initialize and run(configuration, environment) below.
     */
    public static void main(String[] args) throws Exception {
    	new ServerApplication().run(args);
    }

    public ConfigResource getConfigResource() {
        return configResource;
    }
    
    public ServerWorker getServerWorker() {
        return serverWorker;
    }

    public RegistrationWorker getRegistrationWorker() {
        return registrationWorker;
    }

    public EnginesResource getServerEnginesResource() {
        return serverEnginesResource;
    }

    public LogsResource getServerLogsResource() {
        return serverLogsResource;
    }

               
    public UserDataDirResource getUserDataDirResource() {
        return userDataDirResource;
    }
    
    public JobFileResource getJobFileResource() {
        return jobFileResource;
    }
   
    public OperationMimeTypeStatsResource getOperationMimeTypeStatsResource() {
        return operationMimeTypeStatsResource;
    }

    public ProcessingEventsResource getProcessingEventsResource() {
        return processingEventsResource;
    }

    public SessionResource getSessionResource() {
        return sessionResource;
    }
    
    public ConsumptionResource getConsumptionResource() {
        return consumptionResource;
    }
    
    public UtilizationResource getServerUtilizationResource() {
        return serverUtilizationResource;
    }


    public WorkflowDynamicUpdatesResource getWorkflowDynamicUpdatesResource() {
        return workflowDynamicUpdatesResource;
    }
    
    @Override
    public String getName() {
        return "Automate Server";
    }

    @Override
    public void initialize(final Bootstrap<ServerConfiguration> bootstrap) {
        // Fixed CSP source hashes that are appended to the style-src directive of the configured
        // policy. Their values are used as given.
        final String[] styleSrcHashes = { 
            "'sha256-Pt+3ApmjQaR1IA87F/r0Px4hIo3skUP3AMdXS+P1bTA='" 
            , "'sha256-47DEQpj8HBSa+/TImW+5JCeuQeRkm5NMpJWZG3hSuFU='" 
            , "'sha256-MBVp6JYxbC/wICelYC6eULCRpgi9kGezXXSaq/TS2+I='"
        };
        bootstrap.addBundle(new AssetsBundle("/assets", "/", "index.html"));
        bootstrap.addBundle(new WebBundle<ServerConfiguration>() {
            // Returns the configuration unchanged when there is no web configuration or CSP
            // factory. Otherwise it splits the policy on ';', finds the first directive named
            // style-src (case-insensitive), appends the hashes to it, rejoins the policy and
            // writes it back into the factory. Example: "default-src 'self'; style-src 'self'"
            // becomes "default-src 'self'; style-src 'self' <hashes>". A policy without style-src
            // is rejoined unchanged.
            public WebConfiguration getWebConfiguration(ServerConfiguration configuration) {
                WebConfiguration webConfiguration = configuration.getWebConfiguration();
                if (webConfiguration == null || webConfiguration.getCspHeaderFactory()==null) {
                   return webConfiguration; 
                }
                String csp = webConfiguration.getCspHeaderFactory().getPolicy();
                String[] fields = csp.split(";");
                int styleFieldIndex = -1;
                for (int i = 0; i < fields.length; i++) {
                    // Trims the space that follows each ';' before taking the first token as the
                    // directive name.
                    String fieldName = fields[i].trim().split(" ")[0];
                    if (fieldName.trim().equalsIgnoreCase("style-src")) {
                        styleFieldIndex = i;
                        break;
                    }
                }
                if (styleFieldIndex >= 0) {
                  fields[styleFieldIndex]= fields[styleFieldIndex] + " " + String.join(" ",styleSrcHashes);
                }
                csp = String.join(";",fields);
                webConfiguration.getCspHeaderFactory().setPolicy(csp);
                return webConfiguration;
            }
        });
        // JSON bodies with fields the models do not declare are accepted, and those fields are
        // ignored instead of causing an error.
        bootstrap.getObjectMapper().disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
    }
 
    public  BearerAuthenticator getBearerAuthenticator() {
        return bearerAuthenticator;
    }

    public String getRunId() {
        return runId;
    }

    
    public String getJavaVersion() {
        return  System.getProperty("java.vendor") + " " + System.getProperty("java.runtime.version");
    }

    /**
     * Copies every engine in the init store into the application store, restamped with this
     * instance id. A failing engine, such as one that is already present, is logged and skipped so
     * that the rest still get copied. Afterwards it makes sure the services table exists and
     * registers the instance id in it.
     */
    private void applyConfigurationInit(ConfigurationDao applicationInitDao,
    ConfigurationDao applicationDao) {
        LOGGER.info("Applying engines init");
        List<EngineModel> enginesInit = applicationInitDao.getEngines();
        if (enginesInit.size() > 0 ) {
            LOGGER.info("Read " + enginesInit.size() + " records");      
            for (EngineModel engineInit : enginesInit) {
                engineInit.setServerId(instanceId);
                try {
                    applicationDao.addEngine(engineInit);
                } catch (Exception e) {
                    LOGGER.warn("Cannot add init Engine " + engineInit.getId(), e);
                }
            }
        }
        // getIds is used as an existence probe: a StatementException is taken to mean the services
        // table is missing, so it is created.
        try {
            engineServerConfigurationDao.getIds();
        } catch (StatementException e) {
            LOGGER.info("Creating new Configuration Store - Services ");
            engineServerConfigurationDao.createServicesTable();
        }
        try {
            engineServerConfigurationDao.addId(instanceId);
        } catch (StatementException e) {
            //When using separated store this id could already exist
        }
    }

    /**
     * Applies five engine-table schema steps in order. Each step runs on its own, and a
     * StatementException is read as "already applied", so calling this on every start is
     * repeatable and a table already at step 3 still gets steps 4 and 5.
     */
    private void updateConfigurationTables(ConfigurationDao engineServerConfigurationDao, boolean resetEnginesServerId) {
            try {
                engineServerConfigurationDao.updateEnginesTable1();
                LOGGER.info("Updated Engines table schema 1");
            } catch (StatementException e) {
                // Do nothing - already updated
            }
            try {
                engineServerConfigurationDao.updateEnginesTable2();
                LOGGER.info("Updated Engines table schema 2");
            } catch (StatementException e) {
                // Do nothing - already updated
            }
            try {
                engineServerConfigurationDao.updateEnginesTable3();
                LOGGER.info("Updated Engines table schema 3");
            } catch (StatementException e) {
                // Do nothing - already updated
            }
            try {
                engineServerConfigurationDao.updateEnginesTable4();
                LOGGER.info("Updated Engines table schema 4");
            } catch (StatementException e) {
                // Do nothing - already updated
            }
            // Server ids are rewritten only when step 5 succeeds in this call, meaning the column
            // was just added. Existing engine rows are then assigned the current instance id. A
            // table that already has the column keeps its values.
            try {
                engineServerConfigurationDao.updateEnginesTable5();
                if ( resetEnginesServerId ) {
                    engineServerConfigurationDao.updateEnginesTable5SetServerId(instanceId);
                }
                LOGGER.info("Updated Engines table schema 5");
            } catch (StatementException e) {
                // Do nothing - already updated
            }
    }
        
    @Override
    public void run(final ServerConfiguration configuration,
                    final Environment environment) 
            throws Exception {
        NetworkUtils.startDebugShutdownSocket();
        initializing = true;
        this.environment = environment;
        this.configuration = configuration; 
        LOGGER.info("\n\n");
        LOGGER.info("######################### INIT #########################");
        logHeader();
        // Daemon timer, so it does not keep the JVM alive. It first fires immediately, then every
        // 60000 ms (one minute), and logHeader's day check limits output to one banner per day.
        Timer timer = new Timer(true);
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                logHeader();
            }
        }, 0, 60000);
        // runId is generated after the banner, so the banner does not show it.
        this.runId=UidUtils.getRandom();
        ErrorPageErrorHandler errorPageErrorHandler = new ErrorPageErrorHandler();
        errorPageErrorHandler.addErrorPage(404, "/api/error/404");
        environment.getApplicationContext().setErrorHandler(errorPageErrorHandler);
       
        try {
            // The global response cache is configured from the server settings before any resource
            // that might use it is built.
            CacheConfiguration cacheConfiguration = new  CacheConfiguration(); 
            cacheConfiguration.setGlobalResponseCacheMaxValidity(configuration.getGlobalResponseCacheMaxValidity());
            cacheConfiguration.setResponseCacheMaxValidity(configuration.getResponseCacheMaxValidity());
            cacheConfiguration.setDisableResponseCache(configuration.getDisableResponseCache());
            ResponseCache.initialize(cacheConfiguration);
            // Setting Jersey's outbound content-length buffer to 0 turns off buffering of response
            // entities to compute a Content-Length header.
            environment.jersey().property("jersey.config.server.contentLength.buffer", 0);
            LoggerContext context = LoggingUtil.getLoggerContext();
            Logger logger = context.getLogger(Logger.ROOT_LOGGER_NAME);
            this.centralizedLoggingAppender = new CentralizedLogInterceptor<ILoggingEvent>();
            centralizedLoggingAppender.setName("centralized-logging");
            centralizedLoggingAppender.setContext(context);        
            this.centralizedLoggingAppender.start();
            if (configuration.getEnableCentralizedLogging()) {
                logger.addAppender(this.centralizedLoggingAppender);
            } 
            // The log handler gets the application and configuration now, but its component id is
            // only set once the instance id has been resolved further down.
            this.logHandler = LogHandler.getInstance();
            logHandler.configureInstance(this,configuration);
            logHandler.updateLogHandlerComponent();
            // CORS is installed only when allowed origins are configured. Headers and methods keep
            // the filter's defaults unless they are set as well.
            if( configuration.getCorsAllowedOrigins() != null ) {
                LOGGER.info("Setting CORS configuration");
                final FilterRegistration.Dynamic cors =
                        environment.servlets().addFilter("CORS", CrossOriginFilter.class);
                cors.setInitParameter(CrossOriginFilter.ALLOWED_ORIGINS_PARAM, configuration.getCorsAllowedOrigins());
                if( configuration.getCorsAllowedHeaders() != null ) {
                    cors.setInitParameter(CrossOriginFilter.ALLOWED_HEADERS_PARAM, configuration.getCorsAllowedHeaders());
                }
                if( configuration.getCorsAllowedMethods() != null ) {
                    cors.setInitParameter(CrossOriginFilter.ALLOWED_METHODS_PARAM, configuration.getCorsAllowedMethods());
                }
                // Mapped for every dispatcher type and every path, and added after any filters
                // already declared.
                cors.addMappingForUrlPatterns(EnumSet.allOf(DispatcherType.class), true, "/*");
                // With chainPreflight off, Jetty's CrossOriginFilter answers OPTIONS preflight
                // requests itself instead of passing them on to Jersey.
                cors.setInitParameter("chainPreflight", Boolean.FALSE.toString());
            }
           
            SystemResourcesUtils.getInstance().checkMemoryUsage("Init");
            bearerAuthenticator = new BearerAuthenticator(this,configuration);
            // Replaces the default unauthorized response with a bare 401 carrying a JSON content
            // type and an empty body.
            UnauthorizedHandler unauthorizedHandler = new UnauthorizedHandler() {
                @Nullable
                @Override
                public Response buildResponse(String prefix, String realm) {
                  return Response.status(Response.Status.UNAUTHORIZED)
                      .type(MediaType.APPLICATION_JSON_TYPE)
                      .entity("")
                      .build();
                }
              };
            // Reads "Authorization: Bearer <token>" and hands the token to the
            // BearerAuthenticator. A missing or rejected token goes to the handler above.
            AuthFilter oauthCredentialAuthFilter = new OAuthCredentialAuthFilter.Builder<BearerUser>()
                    .setAuthenticator(bearerAuthenticator)
                    .setPrefix("Bearer")
                    .setUnauthorizedHandler(unauthorizedHandler)
                    .buildAuthFilter();
            // Ties the BearerUser principal type to the OAuth filter. The binder lets resources
            // inject BearerUser through @Auth, and RolesAllowedDynamicFeature enforces
            // @RolesAllowed on resource methods.
            final PolymorphicAuthDynamicFeature feature = new PolymorphicAuthDynamicFeature<>(ImmutableMap.of
                    (BearerUser.class, oauthCredentialAuthFilter));
            final PolymorphicAuthValueFactoryProvider.Binder binder = new PolymorphicAuthValueFactoryProvider.Binder(ImmutableSet.of
            (BearerUser.class));
            environment.jersey().register(feature);
            environment.jersey().register(binder);
            environment.jersey().register(RolesAllowedDynamicFeature.class);
            if (configuration.getDebugLogRequestResponse()) {
                LOGGER.info("Enabling verbose request/response logging");
                // Logs requests and responses with entity bodies of any type, capped at 80 * 1024
                // = 81920 bytes per entity.
                environment.jersey().register(
               new LoggingFeature(java.util.logging.Logger.getLogger("inbound"), Level.INFO, LoggingFeature.Verbosity.PAYLOAD_ANY, 80 * 1024)
                );
            }
            licenceUtils = new LicenceUtils();
            environment.jersey().setUrlPattern("/api/*");            
            environment.jersey().register(new ErrorResource());
            // Environment overrides and the application store setup must run before the two stores
            // are read just below.
            configuration.initializeFromEnv();
            configuration.initApplicationStore();
            // The two stores are compared by reference. When they are the same object, one
            // database serves both roles and no separate init DAO is built, so initDao stays null.
            DataSourceFactory initStore = configuration.getEngineServerConfigurationStore();
            DataSourceFactory applicationStore = configuration.getApplicationStore();
            final JdbiFactory factory = new JdbiFactory();   
            ConfigurationDao initDao = null;
            LOGGER.info("Initializing Application store " + applicationStore.getUrl());
            Jdbi jdbiConfiguration = factory.build(environment, applicationStore, "configurationStore");
            // Every DAO call opens its own handle. checkConnection makes an unreachable database
            // fail here, which lands in the outer catch and exits the process.
            engineServerConfigurationDao = jdbiConfiguration.onDemand(ConfigurationDao.class);
            engineServerConfigurationDao.checkConnection();
            if ( initStore != applicationStore ) {
                LOGGER.info("Initializing Application Init store " + initStore.getUrl());
                Jdbi jdbiInit = factory.build(environment, initStore, "configurationInitStore");
                initDao = jdbiInit.onDemand(ConfigurationDao.class);
                initDao.checkConnection();
            } 
            // Instance id sources, in priority order: configuration, the first id in the
            // application services table, the init store's ids, the init store's legacy ids, the
            // application store's legacy ids (copied forward), and finally a new random id. An
            // empty list or a missing table throws, the error is ignored, and the next source is
            // tried.
            if ( configuration.getServerInstanceId() != null ) {
                instanceId = configuration.getServerInstanceId();
                LOGGER.info("Using Server Instance ID " + instanceId + " from configuration");
            }
            if ( instanceId == null ) {
                // Try to get ServerId from  engineServerConfigurationDao
                try {
                    instanceId = engineServerConfigurationDao.getIds().get(0);
                    LOGGER.info("Using Server Instance ID " + instanceId + " from application database");
                } catch ( Exception e ) {
                    // Ignored - could be not initialized
                }
            }
            if ( instanceId == null && initDao != null ) {
                // Trying to retrieve Server Id from init DAO
                try {
                    instanceId = initDao.getIds().get(0);
                    LOGGER.info("Using Server Instance ID " + instanceId + " from init application database");
                } catch ( Exception e ) {
                    // Ignored - could be not initialized
                }
            }
            if ( instanceId == null && initDao != null ) {
                // Trying to retrieve from legacy init
                try {
                    instanceId = initDao.getLegacyIds().get(0);
                    LOGGER.info("Using Server Instance ID " + instanceId + " from legacy init application database");
                } catch ( Exception e ) {
                    // Ignored - could be not initialized
                }
            }
            // In the single-store case, this makes sure the services table exists before the
            // legacy migration and random-id steps below write to it.
            if ( instanceId == null && initStore == applicationStore ) {
                try {
                    engineServerConfigurationDao.getIds();
                } catch ( StatementException e ) { 
                    LOGGER.info("Creating new Configuration Store - Services ");
                    engineServerConfigurationDao.createServicesTable();
                }
                try {
                    engineServerConfigurationDao.addId(instanceId);
                } catch (StatementException e) {
                    //When using separated store this id could already exist
                }
            }
            // A legacy id found in the application store is copied into the services table, so
            // later starts find it through getIds. A failed insert is ignored.
            if ( instanceId == null ) {
                // Migration from legacy
                try {
                    instanceId = engineServerConfigurationDao.getLegacyIds().get(0);
                    LOGGER.info("Migrating Server Instance ID " + instanceId + " from legacy application database");
                    try {
                        engineServerConfigurationDao.addId(instanceId);
                    } catch (StatementException e) {
                        //When using separated store this id could already exist
                    }
                } catch ( Exception e ) {
                    // Ignored - could be not initialized
                }
            }
            // A new id is persisted here only when one store is shared. With separate stores it is
            // written by applyConfigurationInit when the engines table is created.
            if ( instanceId == null ) {
                instanceId = UidUtils.getRandom();
                LOGGER.info("Initialized new Server Instance ID " + instanceId );
                if ( initStore == applicationStore ) {
                    try {
                        engineServerConfigurationDao.addId(instanceId);
                    } catch (StatementException e) {
                        //When using separated store this id could already exist
                    }
                }
            }
            // getEngineIds checks whether the engines table exists. If it does, the schema steps
            // run, and engine server ids are reset only in the single-store case. If it does not,
            // the table is created with the MSSQL statement, falling back to the SQLite one on any
            // error.
            try {
                engineServerConfigurationDao.getEngineIds();
                boolean resetEnginesServerIds = initStore == applicationStore;
                updateConfigurationTables(engineServerConfigurationDao, resetEnginesServerIds);
            } catch ( StatementException e ) { 
                LOGGER.info("Creating new Configuration Store - Engines ");
                try {
                    engineServerConfigurationDao.createEnginesTableMssql();
                } catch ( Exception ex ) {
                    engineServerConfigurationDao.createEnginesTableSqlite();
                }
                // With separate stores, the init store is upgraded to the current schema before
                // its engines are copied, so the copied rows match the new table.
                if ( initStore != applicationStore ) {
                    updateConfigurationTables(initDao, false);
                    applyConfigurationInit(initDao, engineServerConfigurationDao);
                }
            }
            // The log handler is tagged only now, because the instance id is final from this point
            // on.
            logHandler.setComponentId(instanceId);
            try {
               // Building the ServerWorker can fail with RemoteException or AlreadyBoundException.
               // The error is logged and rethrown, so the outer catch shuts the process down.
               serverWorker = new ServerWorker(this);
            } catch ( RemoteException | AlreadyBoundException e ) {
                LOGGER.error("Cannot initialize Server", e);
                throw e;
            }
            
            configResource = new  ConfigResource(this);
            environment.jersey().register(configResource);
            // Engines are loaded from the store before the resource is registered, so the first
            // requests already see them.
            serverEnginesResource = new EnginesResource(this, configuration);
            serverEnginesResource.addEnginesFromStore();
            environment.jersey().register(serverEnginesResource);
            serverUtilizationResource = new UtilizationResource(this);
            environment.jersey().register(serverUtilizationResource);
            processingEventsResource = new ProcessingEventsResource(this);
            environment.jersey().register(processingEventsResource);
            
            workflowDynamicUpdatesResource = new WorkflowDynamicUpdatesResource(this);
            environment.jersey().register(workflowDynamicUpdatesResource);

            operationMimeTypeStatsResource = new OperationMimeTypeStatsResource(this);
            environment.jersey().register(operationMimeTypeStatsResource);          
            serverLogsResource = new LogsResource(this);
            environment.jersey().register(serverLogsResource);  
            userDataDirResource = new  UserDataDirResource();
            environment.jersey().register(userDataDirResource);           
            jobFileResource =  new JobFileResource(configuration.getJobFilesDirectory());
            environment.jersey().register(jobFileResource);
            sessionResource = new  SessionResource(this);
	        environment.jersey().register(sessionResource);
	        consumptionResource = new ConsumptionResource(this);
	        environment.jersey().register(consumptionResource);
	        environment.jersey().register(new AuthValueFactoryProvider.Binder( BearerUser.class));
	        // ServicesResource and VersionResources are left out when business endpoints are
	        // disabled. HealthResource is registered in every case.
	        if (!configuration.getDisableBusinessEndpoints()) {
                environment.jersey().register(new ServicesResource(this, configuration));
            }
            if (!configuration.getDisableBusinessEndpoints()) {
                environment.jersey().register(new VersionResources(this, configuration));
            }
	        environment.jersey().register(new HealthResource(this, configuration));
            registrationWorker = new RegistrationWorker(this);
            // Fills in default API-tracking settings, so the batch size and maximum batch time
            // read below are always available.
            if (configuration.getApiTracking() == null) {
                configuration.setApiTracking(new ApiTrackingConfiguration());
            }
            environment.jersey().register(UriListener.getInstance());
            registerRestApiUsageTracking(environment, configuration.getApiTracking().getBatchSize(),
                    configuration.getApiTracking().getMaxBatchTimeMillis());
        } catch ( Exception e ) {
            LOGGER.error("Unexpected error", e);
            closeWithDelay(1000);
            System.exit(1);
        }        
        // Reached only when startup succeeded, which marks the server as ready for getInitializing
        // callers.
        initializing = false;

    }

    public ConfigurationDao getEngineServerConfigurationDao() {
        return engineServerConfigurationDao;
    }

    public  CentralizedLogInterceptor<ILoggingEvent> getCentralizedLoggingAppender() {
        return centralizedLoggingAppender;
    }    
    
    /**
     * Starts and stops the appender's own processing. Whether it is attached to the root logger
     * stays as run decided.
     */
    public void startCentralizedLoggingAdapter() {
        getCentralizedLoggingAppender().start();
    }
    
    public void stopCentralizedLoggingAdapter() {
        getCentralizedLoggingAppender().stop();     
    }

    /**
     * Reports "DB error" with status 500 if any call on the services table fails. If a scheduler
     * URL is configured, the last ping must be no older than registrationPingInterval ms. Example:
     * with an interval of 60000, a ping 90000 ms ago gives "Scheduler registration timeout" with
     * status 500, and a ping 30000 ms ago gives OK. When no ping has been received yet, the result
     * is always the timeout.
     */
    public HealthInfo getHealthInfo() {
        try {
            engineServerConfigurationDao.getIds();
        } catch (Exception e) {
            LOGGER.error("Health check error", e);
            return new HealthInfo("DB error", Response.Status.INTERNAL_SERVER_ERROR);
        }
        if (configuration.getAutoRegistrationSchedulerUrl() != null) {
            DateTime lastPingDate = getConfigResource().getLastPingDateTime();
            // The age of 0 for a missing ping is only a placeholder. The null check on the next
            // line decides that case.
            long age = lastPingDate == null ? 0 : DateTime.now(DateTimeZone.UTC).getMillis() - lastPingDate.getMillis();
            if (lastPingDate == null || age > getConfiguration().getRegistrationPingInterval()) {
                return new HealthInfo("Scheduler registration timeout", Response.Status.INTERNAL_SERVER_ERROR);
            }
        }
        return new HealthInfo("OK", Response.Status.OK);
    }

    public boolean getInitializing() {
        return initializing;
    }

    public String getInstanceId() {
        return instanceId;
    }

    public void setInstanceId(String instanceId) {
        this.instanceId = instanceId;
    }
    
    /**
     * Replaces the services-table row: it deletes the old id, switches the field, then inserts the
     * new id and ignores a StatementException on insert. Engine rows and the log handler's
     * component id are not changed here.
     */
    public void updateInstanceId(String instanceId) {
        engineServerConfigurationDao.deleteId(this.instanceId);
        this.instanceId = instanceId;
        try {
            engineServerConfigurationDao.addId(this.instanceId);
        } catch (StatementException e) {
            //Ignoring not relevant exception
        }
    }

    /**
     * Returns at once. A named thread marks engines as closing, closes each engine worker
     * (failures are logged per worker), waits delay ms if delay is positive, calls close, and
     * always exits with status 0 in its finally block.
     */
    public void closeWithDelay(long delay) {
        LOGGER.info("Preparing to close application");
        Thread closingThread =  new Thread(()->{
            LOGGER.info("Cleaning up");
            if (serverEnginesResource!=null) {
                try {
                    serverEnginesResource.setClosing();
                } catch (Exception e) {
                    LOGGER.error("Cannot set closing",e);
                }
            }
            if (serverEnginesResource!=null) {
                for (EngineWorker engineWorker : serverEnginesResource.getEngineWorkers().values()) {
                    try {
                        if (engineWorker!=null) {
                                engineWorker.close();
                        }
                    } catch (Exception e) {
                        LOGGER.error("Cannot close Engine Worker",e);
                    }
                }            
            }        
            try {
                if (delay > 0) {
                    LOGGER.info("Waiting " +  delay + " ms before stopping ...");
                    Thread.sleep(delay);
                    LOGGER.info("Finished waiting");
                }
                LOGGER.info("Closing application");
                close();
            } catch (Exception e) {
                LOGGER.error("Cannot close application",e);                
            } finally {
                System.exit(0);
            }
        });        
        closingThread.setName("Automate Engine Server - Close Thread");
        closingThread.start();
    }

    /**
     * Runs only once because of the closing flag. It closes each engine worker and logs failures
     * one by one. The finally block stops the Jetty server and exits with 0 even if collecting the
     * workers throws, for example when the engines resource was never created.
     */
    private void close() throws Exception {
        if (!closing) {
            closing = true;
            try {
                Collection<EngineWorker> engineWorkers = getServerEnginesResource().getEngineWorkers().values();
                for (EngineWorker  engineWorker : engineWorkers) {
                    try {
                        if (engineWorker!=null) {
                           engineWorker.close();
                        }
                    } catch (Exception e) {
                        LOGGER.warn("Cannot close Engine worker", e);
                    }
                }
            } finally {
                environment.getApplicationContext().getServer().stop();
                System.exit(0);
            }
        }
    }

    /**
     * Installs a servlet filter that counts API calls per key and passes them to a processor. The
     * processor emits a batch when batchSize is reached or maxBatchTimeMillis passes. Each batch
     * becomes one Consumption holding one REST_API event per key, with the call count as its
     * units.
     */
    private void registerRestApiUsageTracking(Environment environment, int batchSize, long maxBatchTimeMillis) {
        LOGGER.info("Registering apiUsageServletFilter...");
        Consumer<RestApiUsageBatch> restApiUtilizationConsumer = (batch) -> {
            UtilizationRecords utilizationRecords = new UtilizationRecords();
            utilizationRecords.setId(UidUtils.getRandom());
            List<ConsumptionEvent> serverRestApiUsage = batch.getApiMethodCountMap().entrySet()
                    .stream().map((entry) -> {
                        ConsumptionEvent consumptionEvent = new ConsumptionEvent();
                        consumptionEvent.setConsumptionEventId(UUID.randomUUID().toString());
                        // An absent licence info gives an empty licence id instead of failing the
                        // batch.
                        consumptionEvent.setLicenseId(Optional.ofNullable(serverRampivaLicence.getLicenceInfo()).map(LicenceInfo::getId).orElse(""));
                        // The period runs from the batch's start to the moment the batch is
                        // converted. Every event in a batch shares the start time but takes its
                        // own end time.
                        consumptionEvent.setConsumptionStartEpoch(batch.getBatchStartedEpoch());
                        consumptionEvent.setConsumptionEndEpoch(new Date().getTime());
                        consumptionEvent.setPlatformType(ConsumptionPlatformType.NUIX_AUTOMATE);
                        consumptionEvent.setPlatformId(AutomateModule.AUTOMATE_SERVER_SERVICE.getValue());
                        consumptionEvent.setConsumptionType(ConsumptionType.REST_API);
                        consumptionEvent.setUnitType(UnitType.CALLS);
                        consumptionEvent.setUnits(entry.getValue().get());
                        String method = "";
                        String requestUri = "";
                        String origin = "";
                        String key = entry.getKey();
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
                        // A non-empty origin marks the call as internal access between application
                        // components. Calls without an origin are counted as external access.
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
            getConsumptionResource().addConsumption(new Consumption(serverRestApiUsage));
        };
        AccessLogDataProcessor accessLogDataProcessor = new AccessLogDataProcessor(batchSize, maxBatchTimeMillis, restApiUtilizationConsumer);
        // The predicate tells the filter whether a request carries a valid bearer token. It strips
        // a leading "Bearer " before authenticating and treats an AuthenticationException as
        // false.
        RestApiUsageServletFilter restApiUsageServletFilter = new RestApiUsageServletFilter(accessLogDataProcessor, (s) -> {
            try {
                return bearerAuthenticator.authenticate(s.getHeader("Authorization").replaceFirst("^Bearer ", "")).isPresent();
            } catch (AuthenticationException e) {
                return false;
            }
        });
        // Mapped only for REQUEST dispatches on every path, so forwards and error dispatches such
        // as the 404 page are not counted again.
        environment.servlets()
                .addFilter("restApiUsageServletFilter", restApiUsageServletFilter)
                .addMappingForUrlPatterns(
                        EnumSet.of(DispatcherType.REQUEST),
                        true,
                        "/*"
                );
    }

}
