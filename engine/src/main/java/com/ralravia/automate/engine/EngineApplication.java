/*
 * Boots the engine process as a Dropwizard application and keeps the process-wide state that other
 * engine code reaches through the static instance. The constructor publishes the instance,
 * initialize registers the engine command and relaxes JSON parsing, and run stores the
 * configuration and environment, starts a minute-by-minute header log, wires centralized logging,
 * loads the engine jars and picks the engine version. Any failure in that sequence schedules a
 * delayed exit before rethrowing. Shutdown goes through closeWithDelay, which closes the engine on
 * a separate thread and then ends the JVM.
 */
package com.ralravia.automate.engine;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.spi.ILoggingEvent;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.jacob.com.LibraryLoader;
import com.ralravia.automate.dropwizard.utils.resources.VersionResources;
import com.ralravia.automate.engine.commands.EngineCommand;
import com.ralravia.automate.engine.workers.Engine;
import com.ralravia.automate.jar.utils.LibraryUtils;
import com.ralravia.automate.utils.api.configuration.NetworkConfiguration;
import com.ralravia.automate.utils.api.health.HealthInfo;
import com.ralravia.automate.utils.general.CommandLineUtils;
import com.ralravia.automate.utils.general.NameResolver;
import com.ralravia.automate.utils.general.SystemResourcesUtils;
import com.ralravia.automate.utils.general.UidUtils;
import com.ralravia.automate.utils.licence.LicenceUtils;
import com.ralravia.automate.utils.logging.CentralizedLogInterceptor;
import com.ralravia.automate.utils.logging.LogHandler;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.models.internal.template.AutomateApplication;
import com.ralravia.automate.workflow.core.utils.general.OsUtils;

import io.dropwizard.Application;
import io.dropwizard.logging.LoggingUtil;
import io.dropwizard.setup.Bootstrap;
import io.dropwizard.setup.Environment;

import java.io.File;
import java.io.IOException;
import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import javax.ws.rs.core.Response;

import org.apache.commons.lang.StringUtils;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class EngineApplication extends Application<EngineConfiguration> implements AutomateApplication
{

	private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(EngineApplication.class);
	/**
	 * Holds the most recently constructed application, so getInstance returns null until the
	 * constructor has run once.
	 */
	private static EngineApplication instance;
	private Engine engine;

	private EngineConfiguration configuration;
	private Environment environment;
	private CentralizedLogInterceptor<ILoggingEvent> centralizedLoggingAppender;
	private LogHandler logHandler;
	private LicenceUtils licenceUtils;
    private String runId;
    private String instanceId;
    private String nuixVersion;
    /**
     * True from the start of run until every init step succeeds; if init throws it stays true
     * while the delayed close runs.
     */
    private boolean initializing;
	private boolean closing;
	/**
	 * Day of year (1 to 366) of the last header written; 0 can never match a real day, so it
	 * forces the next header.
	 */
	private int lastDayHeaderLogged;
	/**
	 * Shared by getWorkerBrokerOptions, which is synchronized so concurrent callers do not draw
	 * from it at once.
	 */
	private Random random = new Random();
	public EngineApplication()
	{
		instance = this;
	}

	public static EngineApplication getInstance()
	{
		return instance;
	}

	public EngineConfiguration getConfiguration()
	{
		return configuration;
	}

	public void setConfiguration(EngineConfiguration configuration)
	{
		this.configuration = configuration;
	}

	public LicenceUtils getLicenceUtils()
	{
	    return licenceUtils;
    }

    public String getNuixVersion()
    {
        return nuixVersion;
    }

    public void setNuixVersion(String nuixVersion)
    {
        this.nuixVersion = nuixVersion;
    }

	public Environment getEnvironment()
	{
		return environment;
	}

	/**
	 * Resetting the remembered day to 0 makes logHeader write even when a header was already
	 * written today.
	 */
	private void logHeader(boolean force)
	{
		if(force)
		{
			lastDayHeaderLogged = 0;
		}
		logHeader();
    }

    /**
     * Writes the header at most once per calendar day, comparing day of year, so the one-minute
     * timer produces output only after midnight rolls over. Reads the configuration, so it must
     * not run before run has stored it. A failing local address lookup is logged as unknown rather
     * than breaking the header.
     */
    private void logHeader()
    {
		int currentDay = DateTime.now().getDayOfYear();
		if(currentDay != lastDayHeaderLogged)
		{
			lastDayHeaderLogged = currentDay;
			LOGGER.info("################### " + getClass().getSimpleName() + " ###################");
			LOGGER.info("DateTime UTC: "+DateTime.now(DateTimeZone.UTC));
			LOGGER.info("Automate Version: "+VersionResources.getVersion());
			LOGGER.info("JVM Version: "+System.getProperty("java.vendor")+" / "+System.getProperty("java.runtime.version")+" / "+System.getProperty("java.vm.name"));
			LOGGER.info("JVM Path: "+System.getProperty("java.home"));
			LOGGER.info("OS: "+System.getProperty("os.name")+" / "+System.getProperty("os.arch")+" / "+System.getProperty("os.version"));
			LOGGER.info("PATH: "+System.getenv("PATH"));
			if(configuration.getEngineCommandLine() != null)
			{
				LOGGER.info("Command-line: "+configuration.getEngineCommandLine());
			}
			LOGGER.info("Role: "+configuration.getRole());
			try
			{
				NameResolver nameResolver = new NameResolver(configuration.getNameResolutionTimeout());
				LOGGER.info("IP addresses: "+String.join(",", nameResolver.getLocalIpAddresses()));
			}
			catch(Exception e)
			{
				LOGGER.info("IP addresses: Unknown");
			}
			LOGGER.info(NetworkConfiguration.fromSystemProperties().proxySettingsToString());
		}
    }

	/**
	 * Dropwizard calls this before run; the base call stays first so later additions are not
	 * overwritten by default bootstrap setup.
	 */
	@Override
    public void initialize(Bootstrap<EngineConfiguration> bootstrap)
    {
		// Keep this first
		super.initialize(bootstrap);

		// Registers the engine command with the Dropwizard command-line parser, passing this
		// application so the command can reach it.
		bootstrap.addCommand(new EngineCommand<>(this));
		
		// Any non-defined property in JSON file will not cause an abort in Dropwizard
		bootstrap.getObjectMapper().disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
    }

	/**
	 * Builds the engine only when called; until then engine is null and close skips closing it.
	 */
	public void configureEngine() throws RemoteException
	{
		engine = new Engine(this);
	}

	/**
	 * Validates an engine folder and returns its single version. Trailing backslashes, slashes and
	 * spaces are stripped first, so "C:\Engine\ " becomes "C:\Engine". The folder fails if it
	 * holds a workstation build, no engine version, or more than one. Every Throwable, including
	 * these checks' own IOExceptions, is logged and rethrown as one IOException naming the folder.
	 */
	public static String loadNuixLibraries(String nuixEnginePath) throws IOException
	{
		try
		{
			nuixEnginePath = StringUtils.stripEnd(nuixEnginePath, "\\ /");
			LOGGER.info("Loading Engine from "+nuixEnginePath);
			LibraryUtils nuixEngineLibraryUtils = new LibraryUtils(nuixEnginePath+"/lib", null, false, false);
			File nonFipsLibraries = new File(nuixEnginePath+"/lib/non-fips");
			// The non-fips folder is optional and added only when it exists; its returned helper
			// is not kept.
			if (nonFipsLibraries.exists()) 
			{			
				new LibraryUtils(nuixEnginePath+"/lib/non-fips", null, false, false);
			}
			String nuixWorkstationVersion = nuixEngineLibraryUtils.getNuixWorkstationVersion();
			if(nuixWorkstationVersion != null)
			{
				throw new IOException("Expected Engine but detected Nuix Workstation at "+nuixEnginePath);
			}
			
			Set<String> engineVersions = nuixEngineLibraryUtils.getNuixEngineVersions();
			if(engineVersions.size() == 0)
			{
				throw new IOException("Cannot find Engine at "+nuixEnginePath);
			} else if(engineVersions.size() > 1)
			{
				throw new IOException("Detected multiple Engine versions at "+nuixEnginePath+": "+String.join(", ", engineVersions));
			}
			
			// On Windows the Jacob native library is loaded from the engine's bin folder, and the
			// system property has to be set before loadJacobLibrary reads it.
			if(OsUtils.getOsWindows())
			{
				LOGGER.info("Loading Jacob library");
				File engineLibFile = new File(nuixEnginePath);
				System.setProperty("jacob.dll.path", engineLibFile.getAbsolutePath() + "\\bin\\jacob.dll");
				LibraryLoader.loadJacobLibrary();
			}
			// Exactly one version remains after the size checks, so the first iterator element is
			// that version.
			return engineVersions.iterator().next();
		}
		catch(Throwable t)
		{
			LOGGER.error("Cannot load Engine libraries", t);
			throw new IOException("Engine folder "+nuixEnginePath+" is invalid", t);
		}
	}
	
	/**
	 * Adds a native-dependencies jar located under a scheduler folder beside the running jar to
	 * the classpath, turning any failure into an IOException.
	 */
	private void loadNativeDependencies() throws IOException
	{
		try
		{
			File nativeLibFile = new File(CommandLineUtils.getJarFile().getParentFile().getAbsolutePath()+"/scheduler/rampiva-automate-native-dependencies.jar");
			LOGGER.info("Loading Native library "+nativeLibFile.getAbsolutePath());
			LibraryUtils libraryUtils = new LibraryUtils();
			libraryUtils.addJarToClasspath(nativeLibFile);
		}
		catch(Throwable t)
		{
			LOGGER.error("Cannot load library", t);
			throw new IOException("Cannot load library", t);
		}
	}

	/**
	 * Adds the workflow dependency jar found in a dpb folder beside the running jar; run loads it
	 * only on Java versions above 8.
	 */
	private void loadWorkflowDependenciesB() throws IOException
	{
		try
		{
			File nativeLibFile = new File(CommandLineUtils.getJarFile().getParentFile().getAbsolutePath()+"/dpb/workflow-dependencies-b.jar");
			LOGGER.info("Loading Workflow Dependency B library "+nativeLibFile.getAbsolutePath());
			LibraryUtils libraryUtils = new LibraryUtils();
			libraryUtils.addJarToClasspath(nativeLibFile);
		}
		catch(Throwable t)
		{
			LOGGER.error("Cannot load library", t);
			throw new IOException("Cannot load library", t);
		}
	}
		
	@Override
	public void run(EngineConfiguration configuration, Environment environment) throws Exception 
	{
		initializing = true;
		this.environment = environment;
		this.configuration = configuration;

		LOGGER.info("\n\n");
		LOGGER.info("######################### INIT #########################");
		logHeader();

		// Log basic instance information every minute for easy identification
		Timer timer = new Timer(true);
		// Daemon timer, so it does not keep the JVM alive; the first run at delay 0 writes nothing
		// because the header for today was just logged.
		timer.schedule(new TimerTask() 
		{
			@Override
			public void run() 
			{
				logHeader();
			}
		}, 0, 60_000);

		runId = UidUtils.getRandom();
		try
		{
			LoggerContext context = LoggingUtil.getLoggerContext();
			Logger logger = context.getLogger(Logger.ROOT_LOGGER_NAME);
			// The appender is always created and started, but it is attached to the root logger
			// only when centralized logging is enabled.
			centralizedLoggingAppender = new CentralizedLogInterceptor<>();
			centralizedLoggingAppender.setName("centralized-logging");
			centralizedLoggingAppender.setContext(context);
			centralizedLoggingAppender.start();
			if(configuration.getEnableCentralizedLogging())
			{
				logger.addAppender(centralizedLoggingAppender);
			}
			logHandler = LogHandler.getInstance();
			logHandler.configureInstance(this, configuration);
			logHandler.updateLogHandlerComponent();

			// Engine libraries load after logging is configured, so load failures reach the
			// configured handlers.
			nuixVersion = EngineApplication.loadNuixLibraries(configuration.getNuixEnginePath());
			if(getJavaVersionMajor() > 8)
			{
				loadWorkflowDependenciesB();
			}
			SystemResourcesUtils.getInstance().checkMemoryUsage("Init");
			licenceUtils = new LicenceUtils();
			// Forced so the header is written again once init has finished, even on the same day.
			logHeader(true);
		}
		catch(Exception e)
		{
			// Gives the process 10 seconds to flush logs before exiting, while the exception still
			// propagates to Dropwizard.
			closeWithDelay(10_000, "Init exception "+e.getMessage());
			throw e;
		}
		initializing = false;
	}

	public String getName()
	{
		return "Engine Application";
	}

	public String getRunId() 
	{
		return runId;
	}

	public String getJavaVersion()
	{
		return System.getProperty("java.vendor")+" "+System.getProperty("java.runtime.version");
	}

	/**
	 * Handles both version schemes: "1.8.0_292" starts with 1, so the second element gives 8,
	 * while "11.0.2" gives 11 directly. A version with no dot, such as "17", yields a single
	 * element and is returned as is.
	 */
	public int getJavaVersionMajor()
	{
		int version;
		String[] versionElements = System.getProperty("java.version").split("\\.");
		int discard = Integer.parseInt(versionElements[0]);
		if (discard == 1)
		{
			version = Integer.parseInt(versionElements[1]);
		}
		else
		{
			version = discard;
		}
		return version;
	}
	
	public CentralizedLogInterceptor<ILoggingEvent> getCentralizedLoggingAppender()
	{
		return centralizedLoggingAppender;
	}

	/**
	 * Restarts the appender created in run, so it must only be called after run has set it.
	 */
	public void startCentralizedLoggingAdapter()
	{
		getCentralizedLoggingAppender().start();
	}

	public void stopCentralizedLoggingAdapter()
	{
		getCentralizedLoggingAppender().stop();
	}

	public HealthInfo getHealthInfo()
	{
		return new HealthInfo("OK", Response.Status.OK);
	}

	public boolean getInitializing() 
	{
		return initializing;
	}

	public String getInstanceId() 
	{
		return instanceId;
	}

	public void setInstanceId(String id) 
	{
		instanceId = id;
	}

	/**
	 * Returns the broker settings: a bind address only when a non-empty IP is configured, and a
	 * random port only when a start port is set. A missing end port, or one below the start, is
	 * reset to 65535. With start 5000 and end 5010 the range is 10, nextInt(11) yields 0 to 10,
	 * and the port falls in 5000 to 5010 inclusive.
	 */
	public synchronized Map<String, Object> getWorkerBrokerOptions()
	{
		Map<String, Object> options = new HashMap<>();
		if(configuration.getWorkerBrokerIP() != null && configuration.getWorkerBrokerIP().length() > 0)
		{
			options.put("bindAddress", configuration.getWorkerBrokerIP());
		}
		Integer startPort = configuration.getWorkerBrokerStartPort();
		if(startPort != null)
		{
			Integer endPort = configuration.getWorkerBrokerEndPort();
			if(endPort == null || endPort < startPort)
			{
				LOGGER.warn("Resetting workerBrokerEndPort from "+endPort+" to "+65535);
				endPort = 65535;
			}
			int portRange = endPort - startPort;
			int port = startPort + random.nextInt(portRange + 1);
			options.put("port", port);
		}
		return options;
	}
	
	/**
	 * Returns at once and does the shutdown on a named thread; a delay of 0 or less skips the
	 * wait. The finally block exits the JVM even if close throws.
	 */
	public void closeWithDelay(long delay, String reason)
	{
		LOGGER.info("Preparing to close application");
		Thread closingThread = new Thread(() ->
		{
			LOGGER.info("Cleaning up");
			try
			{
				if(delay > 0)
				{
					LOGGER.info("Waiting "+delay+" ms before stopping ...");
					Thread.sleep(delay);
					LOGGER.info("Finished waiting");
				}
				LOGGER.info("Closing application");
				close();
			}
			catch(Exception e)
			{
				LOGGER.error("Cannot close application", e);
			}
			finally
			{
				System.exit(0);
			}
		});
		closingThread.setName("Automate Engine - Close Thread");
		closingThread.start();
	}

	/**
	 * The closing flag lets only the first call close the engine; a failing engine close is logged
	 * and the exit still follows.
	 */
	private void close() throws Exception
	{
		if(!closing)
		{
			closing = true;
			if(engine != null)
			{
				try 
				{
					engine.close();
				} 
				catch (Exception e) 
				{
					LOGGER.error("Cannot close Engine", e);
				}
			}
			System.exit(0);
		}
	}
	
	public static void main(String[] args) throws Exception 
	{
		new EngineApplication().run(args);
	}

}
