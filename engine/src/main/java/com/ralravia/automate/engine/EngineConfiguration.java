/*
 * Holds the engine's Dropwizard configuration, which Jackson fills from the configuration file,
 * with defaults for every setting the file leaves out. Unknown keys are ignored at the class
 * level, matching the object-mapper setting made in the application's initialize. Besides plain
 * settings for timeouts, logging, broker ports and paths, it derives an ordered list of user data
 * directories from the server directory, the operating system and the engine path. The role is
 * fixed to the engine whatever the file says.
 */
package com.ralravia.automate.engine;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.ralravia.automate.utils.general.SchedulerComponent;
import com.ralravia.automate.utils.general.SystemUtils;
import com.ralravia.automate.utils.models.internal.template.AutomateConfiguration;
import com.ralravia.automate.utils.workflow.ExecutionMode;
import com.ralravia.automate.workflow.core.utils.general.OsUtils;

import io.dropwizard.Configuration;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

@JsonIgnoreProperties(ignoreUnknown=true)
public class EngineConfiguration extends Configuration implements AutomateConfiguration
{

	private static final Logger LOGGER = LogManager.getLogger(EngineConfiguration.class);

	private String engineId = null;
	private String jobId = null;
	/**
	 * Timeouts here are in milliseconds: 5 * 60_000 is 300,000 ms, or five minutes.
	 */
	private long engineTimeout = 5 * 60_000;
	/**
	 * 60 * 60_000 is 3,600,000 ms, one hour.
	 */
	private long engineKeepAlive = 60 * 60_000;
	private long engineAbortTimeout = 5_000;
	/**
	 * 0 is the default when the file sets no server port.
	 */
	private int serverLocalPort = 0;
	private ExecutionMode executionMode = ExecutionMode.AUTOMATE_NUIX;
	/**
	 * Defaults to an engine folder under the Windows program files directory; other systems need
	 * the path set explicitly.
	 */
	private String nuixEnginePath = SystemUtils.getProgramFilesDir() + "\\Nuix\\Nuix Engine";
	/**
	 * When set, the application includes it in its daily header log.
	 */
	private String engineCommandLine = null;
	/**
	 * Decides whether the application attaches its centralized appender to the root logger.
	 */
	private boolean enableCentralizedLogging = true;
	private int centralizedLoggingRetention = 30;
	/**
	 * 1,000,000,000, with an underscore placed after the first three zeros.
	 */
	private long centralizedLoggingMaxSize = 1000_000_000;
	private int centralizedLoggingMaxActiveLines = 10_000;
	private String log4jConfigurationFile = "C:\\ProgramData\\Nuix\\Automate\\EngineServer\\config\\log4j.properties";
	/**
	 * Passed to the name resolver that looks up local IP addresses for the header log.
	 */
	private long nameResolutionTimeout = 500;
	private boolean deleteCachedClsCredentials = true;
	private boolean deleteCookiesWhenInitializingEngine = false;
	/**
	 * Broker IP and ports stay null unless configured; null disables the matching option in the
	 * application's broker options.
	 */
	private String workerBrokerIP = null;
	private Integer workerBrokerStartPort = null;
	private Integer workerBrokerEndPort = null;
	private int workerBrokerInitAttempts = 100;
	private int jobRunningLogMaxSize = 20;
	private long apiClientConnectionTimeout = 5_000;
	private long apiClientReadTimeout = 45_000;
	private String engineServerUserDataDirPath;
	private String engineServerJobFilesDirectory;

	public boolean getDeleteCookiesWhenInitializingEngine() 
	{
		return deleteCookiesWhenInitializingEngine;
	}

	public void setDeleteCookiesWhenInitializingEngine(boolean deleteCookiesWhenInitializingEngine) 
	{
		this.deleteCookiesWhenInitializingEngine = deleteCookiesWhenInitializingEngine;
	}
	
	public long getNameResolutionTimeout() 
	{
		return nameResolutionTimeout;
	}

	public void setNameResolutionTimeout(long nameResolutionTimeout) 
	{
		this.nameResolutionTimeout = nameResolutionTimeout;
	}

	public int getServerLocalPort() 
	{
		return serverLocalPort;
	}

	public void setServerLocalPort(int serverLocalPort) 
	{
		this.serverLocalPort = serverLocalPort;
	}

	public long getEngineTimeout() 
	{
		return engineTimeout;
	}

	public void setEngineTimeout(long timeout) 
	{
		this.engineTimeout = timeout;
	}

	public boolean shouldDeleteCachedClsCredentials() 
	{
		return deleteCachedClsCredentials;
	}

	public void setDeleteCachedClsCredentials(boolean deleteCachedClsCredentials) 
	{
		this.deleteCachedClsCredentials = deleteCachedClsCredentials;
	}

	/**
	 * Joins the directory list with the platform's path-list separator, ';' on Windows and ':'
	 * elsewhere. The annotation exposes this derived value as a JSON property, and each call logs
	 * every entry again.
	 */
	@JsonProperty
	public String getNuixUserDataDir()
	{
		List<String> userDataDirPaths = getNuixUserDataDirPaths().stream().map(Path::toString).collect(Collectors.toList());
		if (OsUtils.getOsWindows())
			return String.join(";", userDataDirPaths);

		return String.join(":", userDataDirPaths);
	}

	/**
	 * Builds the list in priority order: the server's user data directory if set, then APPDATA and
	 * PROGRAMDATA entries on Windows or a hidden folder in the home directory elsewhere, and
	 * finally a user-data folder inside the engine path. On Windows with no server directory this
	 * gives three entries.
	 */
	public List<Path> getNuixUserDataDirPaths()
	{
		List<Path> userDataDirPaths = new ArrayList<>();
		if (engineServerUserDataDirPath != null)
		{
			LOGGER.info("Setting userDataDir from Server userDataDir: " + engineServerUserDataDirPath);
			userDataDirPaths.add(Paths.get(engineServerUserDataDirPath));
		}

		if(OsUtils.getOsWindows())
		{
			LOGGER.info("Setting userDataDir APPDATA: " + Paths.get(System.getenv("APPDATA"), "Nuix"));
			userDataDirPaths.add(Paths.get(System.getenv("APPDATA"), "Nuix"));
			LOGGER.info("Setting userDataDir PROGRAMDATA: " + Paths.get(System.getenv("PROGRAMDATA"), "Nuix"));
			userDataDirPaths.add(Paths.get(System.getenv("PROGRAMDATA"), "Nuix"));
		} else
		{
			LOGGER.info("Setting userDataDir user.home: " + Paths.get(System.getProperty("user.home") + "/.nuix"));
			userDataDirPaths.add(Paths.get(System.getProperty("user.home") + "/.nuix"));
		}
		LOGGER.info("Setting userDataDir Engine: " + Paths.get(getNuixEnginePath() + "/user-data"));
		userDataDirPaths.add(Paths.get(getNuixEnginePath() + "/user-data"));
		return userDataDirPaths;
	}

    /**
     * Always returns ENGINE, and the setter below discards any value, so a role in the
     * configuration file has no effect.
     */
    public SchedulerComponent getRole() 
    {
        return SchedulerComponent.ENGINE;
    }

    public String getEngineId() 
    {
        return engineId;
    }

    public String getJobId() 
    {
        return jobId;
    }

    public boolean getEnableCentralizedLogging() 
    {
        return enableCentralizedLogging;
    }

    public int getCentralizedLoggingRetention() 
    {
        return centralizedLoggingRetention;
    }

    public long getCentralizedLoggingMaxSize() 
    {
        return centralizedLoggingMaxSize;
    }

    public int getCentralizedLoggingMaxActiveLines() 
    {
        return centralizedLoggingMaxActiveLines;
    }

	public void setEnableCentralizedLogging(boolean enable) 
	{
		enableCentralizedLogging = enable;
	}

	public void setRole(SchedulerComponent role) 
	{
	}

	public void setEngineId(String engineId) 
	{
		this.engineId = engineId;
	}

	public void setJobId(String jobId) 
	{
		this.jobId = jobId;
	}

	public void setCentralizedLoggingRetention(int centralizedLoggingRetention) 
	{
		this.centralizedLoggingRetention = centralizedLoggingRetention;
	}

	public void setCentralizedLoggingMaxSize(long centralizedLoggingMaxSize) 
	{
		this.centralizedLoggingMaxSize = centralizedLoggingMaxSize;
	}

	public void setCentralizedLoggingMaxActiveLines(int centralizedLoggingMaxActiveLines) 
	{
		this.centralizedLoggingMaxActiveLines = centralizedLoggingMaxActiveLines;
	}

	public String getLog4jConfigurationFile() 
    {
		return log4jConfigurationFile;
	}

	public void setLog4jConfigurationFile(String log4jConfigurationFile) 
	{
		this.log4jConfigurationFile = log4jConfigurationFile;
	}

	public String getWorkerBrokerIP() 
	{
		return workerBrokerIP;
	}

	public void setWorkerBrokerIP(String workerBrokerIP) 
	{
		this.workerBrokerIP = workerBrokerIP;
	}

	public Integer getWorkerBrokerStartPort() 
	{
		return workerBrokerStartPort;
	}

	public void setWorkerBrokerStartPort(Integer workerBrokerStartPort) 
	{
		this.workerBrokerStartPort = workerBrokerStartPort;
	}

	public Integer getWorkerBrokerEndPort() 
	{
		return workerBrokerEndPort;
	}

	public void setWorkerBrokerEndPort(Integer workerBrokerEndPort) 
	{
		this.workerBrokerEndPort = workerBrokerEndPort;
	}

	public int getWorkerBrokerInitAttempts()
	{
		return workerBrokerInitAttempts;
	}

	public void setWorkerBrokerInitAttempts(int workerBrokerInitAttempts)
	{
		this.workerBrokerInitAttempts = workerBrokerInitAttempts;
	}

	public int getJobRunningLogMaxSize() 
	{
		return jobRunningLogMaxSize;
	}

	public void setJobRunningLogMaxSize(int jobRunningLogMaxSize) 
	{
		this.jobRunningLogMaxSize = jobRunningLogMaxSize;
	}

	public String getNuixEnginePath() 
	{
		return nuixEnginePath;
	}

	public void setNuixEnginePath(String path) 
	{
		this.nuixEnginePath = path;
	}

	public String getEngineCommandLine() 
	{
		return engineCommandLine;
	}

	public void setEngineCommandLine(String cmd) 
	{
		this.engineCommandLine = cmd;
	}

	public long getEngineKeepAlive() 
	{
		return engineKeepAlive;
	}

	public void setEngineKeepAlive(long keepAlive) 
	{
		this.engineKeepAlive = keepAlive;
	}

	public long getEngineAbortTimeout() 
	{
		return engineAbortTimeout;
	}

	public void setEngineAbortTimeout(long abortTimeout) 
	{
		this.engineAbortTimeout = abortTimeout;
	}

	public long getApiClientConnectionTimeout()
	{
		return apiClientConnectionTimeout;
	}

	public void setApiClientConnectionTimeout(long connectionTimeout)
	{
		this.apiClientConnectionTimeout = connectionTimeout;
	}

	public long getApiClientReadTimeout()
	{
		return apiClientReadTimeout;
	}

	public void setApiClientReadTimeout(long readTimeout)
	{
		this.apiClientReadTimeout = readTimeout;
	}
	
	public ExecutionMode getExecutionMode() 
	{
		return executionMode;
	}

	public void setExecutionMode(ExecutionMode executionMode) 
	{
		this.executionMode = executionMode;
	}
	
	/**
	 * On Windows it returns a fixed root plus the product name unchanged; elsewhere the name is
	 * lowercased with spaces turned into hyphens and "engineserver" turned into "engine-server".
	 * For example "EngineServer" becomes "engineserver" and then "engine-server", and "Engine
	 * Server" reaches the same result through the space replacement.
	 */
	private String getInstallationPath(String product)
    {
        if(OsUtils.getOsWindows())
        {
            return "C:/ProgramData/Nuix/Automate/"+product;
        }
        return "/etc/nuix/automate/"+product.toLowerCase().replace(" ", "-").replace("engineserver", "engine-server");
    }

	/**
	 * No default, so this stays null unless set, and then getNuixUserDataDirPaths leaves it out of
	 * the list.
	 */
	public String getEngineServerUserDataDirPath()
	{
		return engineServerUserDataDirPath;
	}

	public void setEngineServerUserDataDirPath(String engineServerUserDataDirPath)
	{
		this.engineServerUserDataDirPath = engineServerUserDataDirPath;
	}

	public String getEngineServerJobFilesDirectory()
	{
		return engineServerJobFilesDirectory;
	}

	public void setEngineServerJobFilesDirectory(String engineServerJobFilesDirectory)
	{
		this.engineServerJobFilesDirectory = engineServerJobFilesDirectory;
	}
}
