/*
 * Runs and supervises one engine as a separate Java process and relays its data to server
 * resources. A start goes through runEngineJavaApp: it checks licences, writes a YAML config and a
 * JVM command line, then either launches the JVM directly or, on Windows with an engine account,
 * installs and starts a service wrapper. It then waits for the engine's stub to appear in the
 * registry under the engine id and configures it. On each timer tick, run() rechecks what needs a
 * restart, polls the engine through handler threads guarded by one-permit semaphores, sends
 * initialized engines to standby and restarts engines in an error state. The model, engineStub,
 * jvmProcess, bootstrappableJob and the shutdown and initializing flags are shared across these
 * threads.
 */
package com.ralravia.automate.server.workers;

import com.ralravia.automate.server.ServerApplication;
import com.ralravia.automate.server.ServerConfiguration;
import com.ralravia.automate.server.resources.ConsumptionResource;
import com.ralravia.automate.server.resources.LogsResource;
import com.ralravia.automate.server.resources.ProcessingEventsResource;
import com.ralravia.automate.server.resources.SessionResource;
import com.ralravia.automate.server.resources.UtilizationResource;
import com.ralravia.automate.server.resources.WorkflowDynamicUpdatesResource;
import com.ralravia.automate.utils.api.configuration.NetworkConfiguration;
import com.ralravia.automate.utils.api.internal.automatelicense.AutomateLicenceModel;
import com.ralravia.automate.utils.general.CommandLineUtils;
import com.ralravia.automate.utils.general.ExceptionUtils;
import com.ralravia.automate.utils.general.FormattingUtils;
import com.ralravia.automate.utils.general.InternationalizationUtils;
import com.ralravia.automate.utils.general.JavaUtils;
import com.ralravia.automate.utils.general.OperationMimeTypeStats;
import com.ralravia.automate.utils.general.SystemUtils;
import com.ralravia.automate.utils.general.UidUtils;
import com.ralravia.automate.utils.licence.ModuleType;
import com.ralravia.automate.utils.licence.services.EventInfo;
import com.ralravia.automate.utils.licence.services.Type;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.models.api.engine.EngineStatus;
import com.ralravia.automate.utils.models.api.job.JobOperationEvent;
import com.ralravia.automate.utils.models.api.job.OperationStatus;
import com.ralravia.automate.utils.models.api.job.Parameter;
import com.ralravia.automate.utils.models.api.nuixlicensesource.SourceType;
import com.ralravia.automate.utils.models.api.workflowlibrary.WorkflowDynamicUpdate;
import com.ralravia.automate.utils.models.internal.engine.EngineModel;
import com.ralravia.automate.utils.models.internal.executionprofile.ExecutionProfileModel;
import com.ralravia.automate.utils.models.internal.job.BootstrappableJob;
import com.ralravia.automate.utils.models.internal.job.JobModel;
import com.ralravia.automate.utils.models.internal.logging.LogEventModel;
import com.ralravia.automate.utils.models.internal.logging.RunningLogEventsModel;
import com.ralravia.automate.utils.models.internal.nuixlicensesource.NuixLicenseSourceModel;
import com.ralravia.automate.utils.nuix.Version;
import com.ralravia.automate.utils.utilization.OperationUtilizationModel;
import com.ralravia.automate.utils.utilization.consumption.Consumption;
import com.ralravia.automate.utils.workers.EngineStub;
import com.ralravia.automate.utils.workflow.ExecutionMode;
import com.ralravia.automate.utils.workflow.ExecutionState;
import com.ralravia.automate.utils.workflow.ParameterType;
import com.ralravia.automate.workflow.core.nuix.ExecutionContext;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimerTask;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * The worker pings an Engine, acquires data from it and redirects to the Server
 * pushes updates from the Server to the Engine
 */
public class EngineWorker extends TimerTask implements Closeable {
    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(EngineWorker.class);
    /**
     * Resolves the user-facing messages written into the model's error text and into thrown
     * exceptions, looked up by key from the "SchedulerText" bundle.
     */
    private InternationalizationUtils iu = InternationalizationUtils.getInstance("SchedulerText");
    
    private ServerApplication serverApplication;
    private ServerConfiguration configuration;
    /**
     * Replaced whole by the copy returned from many stub calls (ping, configure, standby, abort
     * and others), so a reference obtained earlier from getModel can stop tracking this engine's
     * state.
     */
    private EngineModel model;
    /**
     * Licence source resolved at the last start; enforceExecutionPrerequisites compares its
     * version with the server's current one to decide whether a standby engine must restart.
     */
    private NuixLicenseSourceModel runTimeNuixLicenceSource;
    /**
     * Execution profile captured the first time the engine is seen in standby; later ticks compare
     * the server's profile with it to detect changes.
     */
    private ExecutionProfileModel initializationExecutionProfile;
    /**
     * Set when a start fails its licence checks; the next start that passes them still fails once
     * with a generic licence error and clears the flag, so a real launch happens only on the
     * attempt after that.
     */
    private boolean licenseSourceError;
    
    /**
     * Set only when the JVM is launched directly; the Windows service path starts the engine
     * through a wrapper and leaves this field as it was, which is why shutdown also kills by
     * command-line signature.
     */
    private Process jvmProcess;

    /**
     * Remote handle looked up in the server's registry under the model id; null means there is no
     * connected engine, and every polling handler checks it before calling out.
     */
    private EngineStub engineStub;

    /**
     * True while a deliberate shutdown is in progress; it stops getEngineStub's retry loop early
     * and makes ping failures and start waits report an aborted bootstrap.
     */
    private boolean isShuttingDown;
    /**
     * While true, ping failures are ignored instead of marking the engine as failed; it is cleared
     * only when a start thread finishes without an error or warning status.
     */
    private boolean isInitializing;
    private Thread readStandardErrorThread;
    private Thread readStandardOutputThread;
    
    private BootstrappableJob bootstrappableJob;
    /**
     * UTC milliseconds of the last successful ping, compared by keepAliveCheck; it stays 0 until
     * the first ping succeeds.
     */
    private long lastKeepAlivePing;
    
    /**
     * Background thread that performs a start; while it is alive, runEngineJavaApp and
     * initializeEngineJob return at once, so at most one start runs at a time.
     */
    private Thread startEngineJavaAppThread;
    
    private String logLocation;
    private String shortEngineName;
    /**
     * Folder of the engine's YAML, log and service wrapper files; with serviceBaseName it must be
     * set before any service command can run.
     */
    private String logFolder;
    private String serviceBaseName;
    private boolean serviceStarted;
    /**
     * Serializes the wrapper commands (stop, uninstall, deleteLogs), which share the same copied
     * executable and files.
     */
    private final Object serviceCommandLock = new Object();
    
    /**
     * Execution mode seen on the previous tick; a difference from the model's current mode
     * triggers a restart of a standby engine.
     */
    private ExecutionMode executionMode;
    
    /**
     * Operation list cached from the engine by handleOperations or getFreshOperations; it is null
     * until the first successful fetch.
     */
    private List<OperationStatus> operations;

// ==== SEMAPHORES DEFINITION START
    private Semaphore handleEnginePingSemaphore;
    /**
     * Each semaphore has one permit, so a handler never overlaps with itself: the periodic tick
     * skips a handler whose previous run still holds the permit, and the final sync waits for it.
     */
    private Semaphore handleEngineSettingsSemaphore;
    private Semaphore handleExecutionLogsSemaphore;
    private Semaphore handleOperationsSemaphore;
    private Semaphore handleJobStatusSemaphore;
    private Semaphore handleJobUtilizationSemaphore;
    private Semaphore handleConsumptionSessionEventsSemaphore;
    private Semaphore handleJobProcessingEventsSemaphore;
    private Semaphore handleWorkflowDynamicUpdatesSemaphore;
    private Semaphore handleEngineLogsSemaphore;

// ==== SEMAPHORES DEFINITION END


// ==== HANDLE ENGINE CHRONOMETERS START
    private long maxEnginePingDuration;
    /**
     * Largest duration seen per handler since the last reset; a handler logs its duration only
     * when it exceeds this value and then raises it.
     */
    private long maxEngineSettingsDuration;
    private long maxExecutionLogsDuration;
    private long maxOperationsDuration;
    private long maxJobStatusDuration;
    private long maxJobUtilizationDuration;
    private long maxSessionEventsDuration;
    private long maxJobProcessingEventsDuration;
    private long maxWorkflowDynamicUpdatesDuration;
    private long maxEngineLogsDuration;

// ==== HANDLE ENGINE CHRONOMETERS END

    
    public EngineWorker(ServerApplication serverApplication, EngineModel model) {
        this.serverApplication = serverApplication;
        this.configuration = serverApplication.getConfiguration();
        this.model = model;
        // The worker starts from NOT_INITIALIZED so that the first run() goes straight into
        // initializeEngineJob and starts the engine.
        this.model.setStatus(EngineStatus.NOT_INITIALIZED);
        configuration.getLoggingFactory();
        isShuttingDown = false;
        // Ping failures are ignored until a first start completes, because no engine is expected
        // to answer yet.
        isInitializing = true;

        // The handler semaphores must exist before run() or acknowledgeFinishedStatus touches
        // them.
        initSemaphores();
        
    }
    
    public EngineModel getModel() {
        return model;
    }

    /**
     * Get operations cached during the last periodic update
     *
     * @return operations
     */
    public List<OperationStatus> getOperations() {
        return operations;
    }
    
    /**
     * Refreshes the cache from the engine when a stub is held and it returns a non-null list; on a
     * null result, a missing stub or any exception it logs the failure and returns the previous
     * cache, which may itself be null.
     */
    public List<OperationStatus> getFreshOperations() {
        try {
            if (engineStub != null) {
                List<OperationStatus> freshOperations = engineStub.getOperations();
                if (freshOperations != null) {
                    operations = freshOperations;
                }
            }
        } catch (Exception e) {
            LOGGER.warn(model + " Cannot get fresh operations, using cached: " + e.getMessage());
        }
        return operations;
    }

    /**
     * Makes a single registry lookup with no waiting; the start thread uses it to find an engine
     * left bound from an earlier run so that it can be shut down.
     */
    private EngineStub getEngineStub() throws InterruptedException {
        return getEngineStub(0);
    }
    
    /**
     * Makes up to retries + 1 lookups and stops early once shutdown is requested. Between attempts
     * it sleeps 1000 ms while the launched JVM is alive and 100 ms otherwise; for example, retries
     * = 60 with a live process waits about a minute. A successful lookup is also stored in
     * engineStub, and null is returned when every attempt fails.
     */
    private EngineStub getEngineStub(int retries) throws InterruptedException {
        for (int i = 0; i < retries+1 && !isShuttingDown; i++) {
            if (i>0) {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("Wait for JVM process to either close or initialize, " + i);
                }
                if (jvmProcess != null && jvmProcess.isAlive()) {
                    Thread.sleep(1000);
                } else {
                    Thread.sleep(100);
                }
            }
            try {
                engineStub = (EngineStub)serverApplication
                        .getServerWorker()
                        .getRegistry()
                        .lookup(model.getId());
                return engineStub;
            } catch (RemoteException | NotBoundException | NullPointerException e) {
                if (i > 0 && LOGGER.isDebugEnabled()) {
                    LOGGER.debug("Cannot get Engine, " + ExceptionUtils.getExceptionPrintableMessage(e));
                }
            }
        }
        return null;
    }

    /**
     * Copies each line of the child's standard output to the info log until end of stream, which
     * comes when the process closes it.
     */
    private void readOutputStream(BufferedReader reader) throws IOException {
        String line;
        while ((line = reader.readLine()) != null) {
            LOGGER.info(line);
        }
    }

// ==== RESET MAX ENGINE CHRONOMETERS START    
    private void resetMaxDurations() {
        // The 100 ms starting value means a handler logs its duration only when a call takes
        // longer than that after each start.
        maxEnginePingDuration = 100; 
        maxEngineSettingsDuration = 100; 
        maxExecutionLogsDuration = 100; 
        maxOperationsDuration = 100;
        maxJobStatusDuration = 100;
        maxJobUtilizationDuration = 100;
        maxSessionEventsDuration = 100;
        maxJobProcessingEventsDuration = 100;
        maxWorkflowDynamicUpdatesDuration = 100;
        maxEngineLogsDuration = 100;
    }
// ==== RESET MAX ENGINE CHRONOMETERS END 

    
    private void readErrorStream(BufferedReader reader) throws IOException {
         // Sorts the child's stderr lines: known startup noise (logging framework notices,
         // PowerShell CLIXML output, reflective-access notices, lines starting with "WARNING:") is
         // only logged as a warning. Every other line is logged as an error and appended to the
         // model's error text, so it reaches the user.
         String line;

        while ((line = reader.readLine()) != null) {
            boolean maskMessage = false;
            if (line.startsWith("ERROR StatusLogger No Log4j")) {
                maskMessage = true;
            }
            if (line.startsWith("#< CLIXML")) {
                maskMessage = true;
            }
            if (line.startsWith("<Objs Version")) {
                maskMessage = true;
            }
            if (line.toLowerCase().contains("illegal reflective access")) {
                maskMessage = true;
            }
            if (line.contains("Please consider reporting")) {
                maskMessage = true;
            }
            if (line.toLowerCase().contains("illegal reflective access")) {
                maskMessage = true;
            }
            if (line.toLowerCase().contains("illegal access operations")) {
                maskMessage = true;
            }
            if (line.contains("SLF4J: ")) {
                maskMessage = true;
            }
            if (line.startsWith("WARNING:")) {
                maskMessage = true;
            }
             

            // masked lines are only logged as warnings, the rest are reported as engine errors
            if (maskMessage) {
                LOGGER.warn(line);
            } else {
                LOGGER.error(line);
                // Drops a leading "Error: " so that, for example, "Error: Could not find main
                // class" is stored as "Could not find main class".
                model.appendErrorLine(line.replaceFirst("^Error: ", ""));
            }
        }
    }

    /**
     * Starts the engine with no job, for configuration or standby. The server profile with the
     * model's execution profile id is attached when it resolves; without a profile the start uses
     * the configured init log folder and the default engine and Java locations.
     */
    private void initializeEngine() {
        BootstrappableJob emptyBootstrappableJob = new BootstrappableJob();
        if (model != null && model.getExecutionProfileId() != null) {
            ExecutionProfileModel executionProfileModel = serverApplication.getServerExecutionProfiles().get(model.getExecutionProfileId());
            if (executionProfileModel != null) {
                emptyBootstrappableJob.setExecutionProfile(executionProfileModel);
            }
        }
        runEngineJavaApp(emptyBootstrappableJob, serverApplication.getServerRampivaLicence(), false);
    }

    /**
     * Set the currently working job
     * This method will spawn a Java process and bootstrap it
     * @param bootstrappableJob the job information
     * @return updated engine model
     */
    public synchronized EngineModel bootstrapJob(BootstrappableJob bootstrappableJob) {
        this.bootstrappableJob = bootstrappableJob;
        getModel().setWorkerAgentOnly(false);
        runEngineJavaApp(bootstrappableJob, serverApplication.getServerRampivaLicence(), false);
        return model;
    }

    /**
     * Same as bootstrapJob but marks the engine as a worker agent only; runEngineJavaApp then
     * leaves the bootstrapping job id unset, and handleJobStatus never syncs job progress back
     * from it.
     */
    public synchronized EngineModel joinRemoteJob(BootstrappableJob bootstrappableJob) {
        this.bootstrappableJob = bootstrappableJob;
        getModel().setWorkerAgentOnly(true);
        runEngineJavaApp(bootstrappableJob, serverApplication.getServerRampivaLicence(), true);
        return model;
    }

    /**
     * Windows only: terminates every process whose command line contains the signature and waits
     * up to the engine shutdown timeout for the terminate command itself. sendServiceCommand uses
     * it with the service base name when the wrapper executable cannot be overwritten.
     */
    private void killServiceHandler(String signature) {
        if (ServerConfiguration.getOsWindows()) {
            String killCommand = "wmic Path win32_process Where \"CommandLine Like '%" + signature + "%'\" Call Terminate";
            LOGGER.info("Attempting to kill service handler: " + killCommand);
            try {
                Runtime.getRuntime()
                    .exec(killCommand)
                    .waitFor(configuration.getEngineShutdownTimeout(), TimeUnit.MILLISECONDS);
            } catch (InterruptedException | IOException e) {
                LOGGER.warn("Cannot run Windows kill command", e);
            }
        }
        
    }
    
    /**
     * Kills any process carrying this engine's -Dkill.signature argument, which the start adds to
     * every command line. This reaches JVMs started through the service wrapper or left from
     * earlier runs that jvmProcess does not hold. On Windows it then quietly stops and uninstalls
     * the service as well.
     */
    private void killJavaProcess() {
        String killCommand;
        if (ServerConfiguration.getOsWindows()) {
            killCommand = "wmic Path win32_process Where \"CommandLine Like '%-Dkill.signature=k177" + model.getId() + "%'\" Call Terminate";
        } else {
            killCommand = "pkill -f Dkill.signature=k177" + model.getId();
        }
        LOGGER.info("Attempting to kill previously running process: " + killCommand);
        try {
            Runtime.getRuntime()
                .exec(killCommand)
                .waitFor(configuration.getEngineShutdownTimeout(), TimeUnit.MILLISECONDS);
        } catch (InterruptedException | IOException e) {
            LOGGER.warn("Cannot run kill command", e);
        }
        if (ServerConfiguration.getOsWindows()) {
            stopService(false);
            uninstallService(false);
        }
    }

    private void readStandardErrorAsync(Process process) {
        // Each call starts a new reader thread and overwrites the field. The thread ends when the
        // process closes its stderr and closes the reader then.
        readStandardErrorThread = new Thread(() -> {
            try (BufferedReader errorReader = new BufferedReader(new InputStreamReader(process.getErrorStream()))) {
                LOGGER.info("Starting stderr redirect");
                readErrorStream(errorReader);
            } catch (IOException e) {
                LOGGER.error("Cannot read standard error stream", e);
            }
        });
        // shortEngineName is set during a start; when no start has set it yet, the thread name
        // contains "null".
        readStandardErrorThread.setName(shortEngineName+ " stderr");
        readStandardErrorThread.start();
    }

    /**
     * Used only for the service wrapper processes; a directly launched JVM has its stdout
     * discarded, so it gets only the stderr reader.
     */
    private void readStandardOutputAsync(Process process) {
        readStandardOutputThread = new Thread(() -> {
            try (BufferedReader inputReader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                LOGGER.info("Starting stdout redirect");
                readOutputStream(inputReader);
            } catch (IOException e) {
                LOGGER.error("Cannot read standard output stream", e);
            }
        });
        readStandardOutputThread.setName(shortEngineName + " stdout");
        readStandardOutputThread.start();
    }

    private void stopService(boolean logErrors) {
        sendServiceCommand("stop", logErrors);
    }
    
    private void uninstallService(boolean logErrors) {
        sendServiceCommand("uninstall", logErrors);
        // Cleared no matter how the uninstall command ended, since the command's result is only
        // logged.
        serviceStarted = false;
    }
    
    private void deleteServiceLogs(boolean logErrors) {
        sendServiceCommand("deleteLogs", logErrors);
    }
    
    /**
     *
     * @param command stop, uninstall or deleteLogs
     * @param logErrors whether to log warnings and the executed command
     */
    private void sendServiceCommand(String command, boolean logErrors) {
        // All three commands need logFolder and serviceBaseName, which runEngineJavaApp sets
        // during a start, and quietly do nothing without them. deleteLogs removes the wrapper's
        // files by suffix, the copied .exe and .xml included. Every other command first refreshes
        // the wrapper copy, then runs "<wrapper> <command>" and waits up to 30 s.
        synchronized (serviceCommandLock) {
            if (logFolder == null) {
                if (logErrors) {
                    LOGGER.warn("Skipping service cleanup because logFolder is not defined");
                }
                return;
            }
            if (serviceBaseName == null) {
                if (logErrors) {
                    LOGGER.warn("Skipping service cleanup because serviceBaseName is not defined");
                }
                return;
            }
            if (command.equals("deleteLogs")) {
                // The wrapper's logs, its XML configuration and the copied executable all share
                // serviceBaseName, so these suffixes clear everything startJavaProcess created for
                // this engine.
                String [] logFileSuffixes = {".err.log", ".out.log", ".wrapper.log", ".xml", ".exe"};
                for (String suffix : logFileSuffixes) {
                    File deleteFile = new File(logFolder + "/" + serviceBaseName + suffix);
                    if (deleteFile.exists()) {
                        if (!deleteFile.delete()) {
                            LOGGER.warn(model + " cannot delete " + deleteFile.getAbsolutePath());
                        }
                    }
                }
                return;
            }
            File sourceServiceWrapperFile = new File(System.getenv("ProgramFiles") + "\\Nuix\\Automate\\EngineServer\\Automate Engine Server.exe");
            File destinationServiceWrapperFile = new File(logFolder + "/" + serviceBaseName + ".exe");
            try {
                copyFileIfNotDifferent(Paths.get(sourceServiceWrapperFile.getAbsolutePath()), Paths.get(destinationServiceWrapperFile.getAbsolutePath()));
            } catch (IOException e) {
                // A failed copy usually means the existing wrapper executable is still running and
                // locked, so any process with the service name in its command line is killed; the
                // command is still attempted with whatever copy is in place.
                killServiceHandler(serviceBaseName);
                if (logErrors) {
                    LOGGER.warn(model + " Cannot copy handler to " + destinationServiceWrapperFile.getAbsolutePath() + ", " + ExceptionUtils.getExceptionPrintableMessage(e));
                }
            }

            List<String> commandLine = new ArrayList<>();
            commandLine.add(destinationServiceWrapperFile.getAbsolutePath());
            commandLine.add(command);

            if (logErrors) {
                LOGGER.info(model + " " + String.join(" ", commandLine));
            }
            ProcessBuilder builder = new ProcessBuilder(commandLine);

            try {
                Process serviceHandlerProcess = builder.start();

                try {
                    serviceHandlerProcess.waitFor(30, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    LOGGER.error(model + " Cannot wait for process to finish", e);
                }

                if (serviceHandlerProcess.exitValue() != 0) {
                    if (logErrors) {
                        LOGGER.warn(model + " Stop service exited with code: " + serviceHandlerProcess.exitValue());
                    }
                } else {
                    LOGGER.info(model + " Stopped service");
                }
            } catch (IOException e) {
                if (logErrors) {
                    LOGGER.warn(model + " Cannot stop service", e);
                }
            }
        }
    }
    
    /**
     * Keeps the destination byte-identical to the source: an identical file is left alone, a
     * differing one is deleted and rewritten, and a missing one is created. Both files are read
     * fully into memory, and read or delete errors propagate as IOException.
     */
    private void copyFileIfNotDifferent(Path sourcePath, Path destinationPath) throws IOException {
        // Read the original file bytes
        byte[] originalBytes = Files.readAllBytes(sourcePath);
        // Check if the destination file exists
        if (Files.exists(destinationPath)) {
            // Read the data of the existing file
            byte[] existingBytes = Files.readAllBytes(destinationPath);
            // Compare the data of the two files
            if (!Arrays.equals(originalBytes, existingBytes)) {
                LOGGER.warn("Existing wrapper "+destinationPath+" is different than expected, deleting");
                // Delete the file if the data is different
                Files.delete(destinationPath);
            } else {
                return;
            }
        }
        LOGGER.warn("Creating wrapper "+destinationPath);
        Files.write(destinationPath, originalBytes);
    }

    /**
     * With a non-empty engine account on Windows, the JVM runs as a Windows service under that
     * account: the wrapper is copied, an XML config is written, then the service is installed,
     * started and uninstalled. A non-empty account on any other OS is rejected. Without an
     * account, the JVM is launched directly with an extended PATH.
     */
    private void startJavaProcess(ExecutionProfileModel executionProfileModel, List<String> commandLine) throws IOException, InterruptedException {
        if (executionProfileModel != null && 
            executionProfileModel.getEngineAccountUsername() != null && 
            executionProfileModel.getEngineAccountUsername().length() != 0) {
            if (ServerConfiguration.getOsWindows()) {
                String engineFolder = getEngineFolder(executionProfileModel);
                
                // Locks the worker itself, so another thread cannot change shared fields or run a
                // synchronized worker method while the service is being set up.
                synchronized (this) {
                    File sourceServiceWrapperFile = new File(System.getenv("ProgramFiles") + "\\Nuix\\Automate\\EngineServer\\Automate Engine Server.exe");
                    File destinationServiceWrapperFile = new File(logFolder + "/" + serviceBaseName + ".exe");
                    try {
                        copyFileIfNotDifferent(Paths.get(sourceServiceWrapperFile.getAbsolutePath()), Paths.get(destinationServiceWrapperFile.getAbsolutePath()));
                    } catch (IOException e) {
                        throw new IOException(iu.getFormattedString("EngineModel.Init.CannotPrepareService",logFolder) + "\n\n" +ExceptionUtils.getExceptionPrintableMessage(e));
                    }

                    File serviceConfigurationFile = new File(logFolder + "/" + serviceBaseName + ".xml");
                    StringBuilder serviceArguments = new StringBuilder();
                    // commandLine.get(0) is the Java executable and goes into the executable
                    // element; only the remaining arguments become the service's argument string.
                    for (String argument : commandLine.subList(1,commandLine.size())) {
                        if (serviceArguments.length() > 0) {
                            serviceArguments.append(" ");
                        }
                        // An argument with a space and no quotes is wrapped in quotes, so
                        // C:\Program Files\x becomes "C:\Program Files\x"; an argument that
                        // already contains a quote is passed unchanged.
                        if (argument.contains(" ") && !argument.contains("\"")) {
                            serviceArguments.append("\"");
                            serviceArguments.append(argument);
                            serviceArguments.append("\"");                            
                        } else {
                            serviceArguments.append(argument);
                        }
                    }
                    String bootstrappedJobId = "";
                    if (bootstrappableJob != null &&
                        bootstrappableJob.getJobModel() != null) {
                        bootstrappedJobId = " for job ID " + bootstrappableJob.getJobModel().getId();
                    }
                    
                    // The wrapper reads this XML: the id and name are built from the engine id and
                    // name, start mode is manual, the working directory is the log folder, PATH
                    // gets the engine's bin folder appended, and log mode reset lets the wrapper
                    // restart its logs. Name, description and arguments go through encodeForXml.
                    String serviceConfiguration = "<service>\n" +
                                                  "  <id>engine." + model.getId()+ "</id>\n" +
                                                  "  <name>Automate Engine " + FormattingUtils.encodeForXml(model.getName())+ "</name>\n" + 
                                                  "  <description>This service runs the Automate Engine " + FormattingUtils.encodeForXml(model.getName()) + " with ID " + model.getId()+ bootstrappedJobId + ".</description>\n" + 
                                                  "  <startmode>Manual</startmode>\n" + 
                                                  "  <executable>" + commandLine.get(0) + "</executable>\n" +
                                                  "  <workingdirectory>" + logFolder + "</workingdirectory>\n" +
                                                  "  <env name=\"PATH\" value=\"" + System.getenv("PATH") + ";" + engineFolder + "\\bin\"/>\n" +
                                                  "  <arguments>" + FormattingUtils.encodeForXml(serviceArguments.toString()) + "</arguments>\n" +
                                                  "  <log mode=\"reset\"></log>\n" +
                                                  "</service>";
                    try {
                        FileUtils.writeStringToFile(serviceConfigurationFile, serviceConfiguration, "UTF-8");
                    } catch (IOException e) {
                        throw new IOException(iu.getFormattedString("EngineModel.CannotPrepareService", logFolder) + "\n\n" +ExceptionUtils.getExceptionPrintableMessage(e));
                    }
                    
                    // STEP 1: INSTALL SERVICE
                    List<String> runAsCommandLine = new ArrayList<>();
                    runAsCommandLine.add(destinationServiceWrapperFile.getAbsolutePath());
                    runAsCommandLine.add("install");
                    runAsCommandLine.add("/p");
                    
                    LOGGER.info(model + " Registering service " + String.join(" ", runAsCommandLine));
                    ProcessBuilder builder = new ProcessBuilder(runAsCommandLine);

                    Process serviceHandlerProcess = builder.start();
                    readStandardErrorAsync(serviceHandlerProcess);
                    readStandardOutputAsync(serviceHandlerProcess);
                    
                    OutputStream stdIn = serviceHandlerProcess.getOutputStream();
                    stdIn.write(executionProfileModel.getEngineAccountUsername().getBytes(StandardCharsets.UTF_8));
                    stdIn.write("\n".getBytes(StandardCharsets.UTF_8));
                    stdIn.flush();
                    
                    // The username has already been sent; without a stored password the
                    // half-finished install is killed and the user is asked to re-enter it in the
                    // execution profile.
                    if (executionProfileModel.getEngineAccountPassword() == null) {
                        IOUtils.closeQuietly(stdIn);
                        serviceHandlerProcess.destroyForcibly();
                        throw new IOException(iu.getFormattedString("ExecutionProfile.ReenterPassword"));
                    }
                    stdIn.write(executionProfileModel.getEngineAccountPassword().getBytes(StandardCharsets.UTF_8));
                    stdIn.write("\n".getBytes(StandardCharsets.UTF_8));
                    // answer no to the follow-up prompt
                    stdIn.write("n".getBytes(StandardCharsets.UTF_8));
                    stdIn.write("\n".getBytes(StandardCharsets.UTF_8));
                    stdIn.flush();
        
                    try {
                        serviceHandlerProcess.waitFor(30, TimeUnit.SECONDS);
                    } catch (InterruptedException e) {
                        LOGGER.error("Cannot wait for process to finish", e);
                        throw e;
                    }

                    // A non-zero exit after up to 30 s of waiting counts as a failed install; a
                    // quiet uninstall removes any partial registration before the error carries
                    // the exit code.
                    if (serviceHandlerProcess.exitValue() != 0) {
                        // try to remove installation
                        try {
                            uninstallService(false);
                        } catch (Exception e) {
                            if (LOGGER.isDebugEnabled()) {
                                LOGGER.debug("Cannot de-register service", e);
                            }
                        }
                        
                        LOGGER.error(model + " Install service exit code " + serviceHandlerProcess.exitValue());
                        throw new IOException(iu.getFormattedString("EngineModel.Init.CannotRegisterService", serviceHandlerProcess.exitValue()));
                    }

                    // STEP 2: START SERVICE
                    runAsCommandLine = new ArrayList<>();
                    runAsCommandLine.add(destinationServiceWrapperFile.getAbsolutePath());
                    runAsCommandLine.add("start");
                    
                    LOGGER.info(model + " Starting service " + String.join(" ", runAsCommandLine));
                    builder = new ProcessBuilder(runAsCommandLine);
                    serviceHandlerProcess = builder.start();
                    // Set before the start result is checked, so a failed start still counts as
                    // started.
                    serviceStarted = true;
                    
                    readStandardErrorAsync(serviceHandlerProcess);
                    readStandardOutputAsync(serviceHandlerProcess);

                    try {
                        serviceHandlerProcess.waitFor(30, TimeUnit.SECONDS);
                    } catch (InterruptedException e) {
                        LOGGER.error("Cannot wait for process to finish", e);
                        throw e;
                    }

                    if (serviceHandlerProcess.exitValue() != 0) {
                        throw new IOException(iu.getFormattedString("EngineModel.Init.CannotStartService", executionProfileModel.getEngineAccountUsername()));
                    }

                    // STEP 3: QUEUE DELETING SERVICE
                    runAsCommandLine = new ArrayList<>();
                    runAsCommandLine.add(destinationServiceWrapperFile.getAbsolutePath());
                    runAsCommandLine.add("uninstall");
                    LOGGER.info(model + " Queueing Uninstall service " + String.join(" ", runAsCommandLine));
                    builder = new ProcessBuilder(runAsCommandLine);
                    serviceHandlerProcess = builder.start();
                    
                    // wait for servicehandler to finish
                    try {
                        serviceHandlerProcess.waitFor(30, TimeUnit.SECONDS);
                    } catch (InterruptedException e) {
                        LOGGER.error("Cannot wait for process to finish", e);
                    }                    
                }
            } else {
                throw new IOException(iu.getString("Engine.CannotRunUnderUserInNonWindows"));
            }
        } else {
            // Direct launch: PATH is extended with the engine's bin folders and the chosen Java
            // folder so that native libraries and the JVM resolve, stdout is discarded and stderr
            // is read into the logs and the model error.
            ProcessBuilder builder = new ProcessBuilder(commandLine);

            String engineFolder = getEngineFolder(executionProfileModel);
            Path javaBinPath = Paths.get(commandLine.get(0));
            // getJavaExecutable always returns a path inside a folder, so a parent exists and its
            // folder can be added to PATH.
            String javaBinFolder = javaBinPath.getParent().toAbsolutePath().toString();

            if (ServerConfiguration.getOsWindows()) {
                // Both spellings of the variable name are set, with Windows ';' separators and the
                // amd64 and x86 subfolders of bin added.
                builder.environment().put("Path", System.getenv("PATH") + ";" + engineFolder + "\\bin;" + engineFolder + "\\bin\\amd64;" + engineFolder + "\\bin\\x86;" + javaBinFolder);
                builder.environment().put("PATH", System.getenv("PATH") + ";" + engineFolder + "\\bin;" + engineFolder + "\\bin\\amd64;" + engineFolder + "\\bin\\x86;" + javaBinFolder);
            } else {
                builder.environment().put("PATH", System.getenv("PATH") + ":" + engineFolder + "/bin:" + engineFolder + "/lib:" + javaBinFolder);
            }
            builder.redirectOutput(CommandLineUtils.NULL_FILE);

            LOGGER.info("Starting " + model + ": " + String.join(" ", commandLine));
            jvmProcess = builder.start();

            readStandardErrorAsync(jvmProcess);
        }
    }
    
    /**
     * A non-empty engine folder from the profile wins and is logged; otherwise the engine path
     * from the server configuration is used. A null profile always falls back to the
     * configuration.
     */
    private String getEngineFolder(ExecutionProfileModel executionProfileModel) {
        if (executionProfileModel != null && 
            executionProfileModel.getNuixEngineFolder() != null && 
            executionProfileModel.getNuixEngineFolder().length() > 0) {
            LOGGER.info("Using explicit Nuix Engine Folder: " + executionProfileModel.getNuixEngineFolder());
            return executionProfileModel.getNuixEngineFolder();
        }
        return configuration.getNuixEnginePath();
    }

    /**
     * Chooses the engine's Java in order. (1) A profile Java folder: it must exist, and the first
     * existing candidate wins, else an error is thrown. (2) Candidates under the engine's jre/bin
     * that JavaUtils can read a version from. (3) On Windows, engines older than 9.4.0 use the
     * bundled JRE 11. (4) The java under this server's java.home.
     */
    private String getJavaExecutable(ExecutionProfileModel executionProfileModel) throws IOException {
        String[] javaExecutableRelativePaths = {"bin\\java.exe", "bin/java", "java.exe", "java"};

        if (executionProfileModel != null &&
            executionProfileModel.getJavaFolder() != null &&
            executionProfileModel.getJavaFolder().length() > 0) {
            LOGGER.info("Using explicit Java Folder: " + executionProfileModel.getJavaFolder());
            
            
            Path javaFolderPath = Paths.get(executionProfileModel.getJavaFolder());
            if (javaFolderPath.toFile().exists() == false) {
                throw new IOException(iu.getFormattedString("EngineFactory.JavaFolderDoesNotExist",javaFolderPath.toString()));
            }
            // For a folder C:\jdk the tries run C:\jdk\bin\java.exe, C:\jdk\bin\java,
            // C:\jdk\java.exe and C:\jdk\java, covering both Windows and Unix layouts.
            for (String javaExecutableRelativePath : javaExecutableRelativePaths) {
                Path javaExecutablePath = javaFolderPath.resolve(javaExecutableRelativePath);
                if (javaExecutablePath.toFile().exists()) {
                    LOGGER.info("Using explicit Java executable: " + javaExecutablePath.toString());
                    return javaExecutablePath.toString();
                }
            }
            throw new IOException(iu.getFormattedString("EngineFactory.JavaFolderInvalid",javaFolderPath.toString()));
        }

        Path engineJavaFolderPath = Paths.get(getEngineFolder(executionProfileModel),"jre","bin");
        for (String javaExecutableRelativePath : javaExecutableRelativePaths) {
            Path javaExecutablePath = engineJavaFolderPath.resolve(javaExecutableRelativePath);
            if (javaExecutablePath.toFile().exists()) {

                // An engine JRE that exists but cannot report its version is logged and skipped,
                // and the next candidate is tried.
                try {
                    JavaUtils.getVersion(javaExecutablePath.toString());
                    LOGGER.info("Using Engine Java executable: " + javaExecutablePath.toString());
                    return javaExecutablePath.toString();
                } catch (Exception e) {
                    LOGGER.info("Cannot use Engine java " + javaExecutablePath +", " + e.getMessage());
                } 

                
            }
        }
        
        if (ServerConfiguration.getOsWindows()) {
            Version suppliedJreNuixVersion = new Version("9.4.0");
            String nuixEngineVersionStr = getNuixEngineVersion(getEngineFolder(executionProfileModel));
            Version nuixEngineVersion = new Version(nuixEngineVersionStr);
            // Engines older than 9.4.0 use the bundled JRE 11 on Windows
            if (nuixEngineVersion.compareTo(suppliedJreNuixVersion) < 0) {
                String rampivaDefaultJre = SystemUtils.getProgramFilesDir() + "\\Nuix\\Automate\\java\\jre11\\bin\\java.exe";
                LOGGER.info("Using Automate Default JRE11 Java executable: " + rampivaDefaultJre);
                return rampivaDefaultJre;
            }
        }

        // Falls back to the JVM running this server.
        String platformJava = System.getProperty("java.home") + "/bin/java";
        LOGGER.info("Using Platform Java executable: " + platformJava);
        return platformJava;
    }
    
    /**
     * Reads the engine version from the API jar's file name in lib. Splitting on hyphens puts the
     * version in the fourth piece: a name with the prefix followed by 9.10.2.jar gives 9.10.2. The
     * last matching file in listing order wins, and null is returned when lib is missing or has no
     * match.
     */
    private String getNuixEngineVersion(String engineFolder) {
        String nuixEngineVersion = null;
        Path engineFolderPath = Paths.get(engineFolder, "lib");
        if (engineFolderPath.toFile().exists()) {
            File[] files = engineFolderPath.toFile().listFiles();
            if (files != null) {
                for (File jarFile : files) {
                    if (jarFile.getName().startsWith("nuix-engine-api-")) {
                        String [] nameSplit = jarFile.getName().split("-");
                        nuixEngineVersion = nameSplit[3].replace(".jar", "").trim();
                    }
                }
            }
        }
        return nuixEngineVersion;
    }
    
    /**
     * Start entry point shared by plain initialization, job bootstrap and worker-agent joins. The
     * synchronous part runs the guards, the licence checks and the state check, then sets
     * INITIALIZING. A background thread does the slow work: it shuts down any old engine, writes
     * the config, launches, waits for the stub and configures it. Callers get control back before
     * the engine is up.
     */
    private synchronized void runEngineJavaApp(BootstrappableJob tempBootstrappableJob, AutomateLicenceModel rampivaLicence, boolean remoteEngine) {
        // The start thread works on this parameter, not on the bootstrappableJob field;
        // initializeEngine's empty job therefore never replaces a job stored by bootstrapJob.
        BootstrappableJob bootstrappableJob = tempBootstrappableJob;
    
        if (startEngineJavaAppThread != null && startEngineJavaAppThread.isAlive()) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Another attempt to start the Nuix Engine is in progress");
            }
            return;
        }
        // Without a licence nothing happens and the status is left unchanged, so run() keeps
        // retrying on later ticks.
        if (rampivaLicence == null || rampivaLicence.getLicenceInfo() == null) {
            return;
        }

// ==== HANDLE ENGINE TIMERS START ====
        resetMaxDurations();
// ==== HANDLE ENGINE TIMERS END ====        
        
        logLocation = null;
        isInitializing = true;
        isShuttingDown = false;
        String errorMessage = null;
        
        // always set up the workerAgentOnly property
        model.setWorkerAgentOnly(remoteEngine);
        
        // Only a real job started locally is recorded as bootstrapping; ping failures then go
        // through keepAliveCheck rather than failing at once.
        if (bootstrappableJob.getJobModel() != null &&
            !remoteEngine) {
            model.setBootstrappingJobId(bootstrappableJob.getJobModel().getId());
        } else {
            model.setBootstrappingJobId(null);
        }
        ServerApplication.getInstance().getLicenceUtils().setLicenceInfo(rampivaLicence.getLicenceInfo());
        
        try {
            if (model.getSupportedExecutionMode().equals(ExecutionMode.AUTOMATE_NATIVE)) {
                ServerApplication.getInstance().getLicenceUtils().assertModuleLicensed(ModuleType.AUTOMATE_NATIVE_WORKFLOWS, false);
            } else {
                ServerApplication.getInstance().getLicenceUtils().assertModuleLicensed(ModuleType.WORKFLOW_ENGINE, false);
                
                // The licence sources are not loaded yet, so the engine returns to NOT_INITIALIZED
                // and the next run() tries again without reporting an error.
                if (serverApplication.getServerNuixLicenceSources() == null) {
                    LOGGER.warn("Delaying Engine init because the license information is not yet available");
                    model.setStatus(EngineStatus.NOT_INITIALIZED);
                    return;
                }
                runTimeNuixLicenceSource = serverApplication.getServerNuixLicenceSources().get(model.getNuixLicenceSourceId());
                if (runTimeNuixLicenceSource == null) {
                    errorMessage = iu.getFormattedString("EngineModel.NuixLicenceSourceCannotBeResolved", model.getNuixLicenceSourceId());
                } else {
                    // NMS and CLS sources require a password
                    if (runTimeNuixLicenceSource.getSourceType().equals(SourceType.NMS) ||
                        runTimeNuixLicenceSource.getSourceType().equals(SourceType.CLS)) {
                        if (runTimeNuixLicenceSource.getPassword() == null ||
                            runTimeNuixLicenceSource.getPassword().length() == 0) {
                            errorMessage = iu.getString("EngineFactory.NuixLicenceSourcePasswordInvalid");
                        }
                    }
                }
            }
        } catch (Exception e) {
            errorMessage = e.getMessage();
        }
        
        // Any licence or source problem ends the start with ERROR; run() then retries after the
        // error delay and passes through the one-time generic licence error described at
        // licenseSourceError.
        if (errorMessage != null) {
            model.setError(errorMessage);
            model.setStatus(EngineStatus.ERROR);
            licenseSourceError = true;
            return;
        } else if (licenseSourceError) {
            model.setError(iu.getString("Engine.Error.LicenseSourceError"));
            model.setStatus(EngineStatus.ERROR);
            licenseSourceError = false;
            return;
        }
        
        LOGGER.info(model + " Initializing");
        EngineStatus engineStatus = model.getStatus();
        // A start is only allowed from NOT_INITIALIZED, ERROR, WARNING or STANDBY; from RUNNING,
        // for example, an IllegalStateException goes back to the caller.
        if (engineStatus != EngineStatus.NOT_INITIALIZED &&
            engineStatus != EngineStatus.ERROR &&
            engineStatus != EngineStatus.WARNING &&
            engineStatus != EngineStatus.STANDBY) {
            throw new IllegalStateException(iu.getFormattedString("EngineModel.CannotInitializeEngineState", engineStatus));
        }
        model.setStatus(EngineStatus.INITIALIZING);

        startEngineJavaAppThread = new Thread(() -> {

            try {
                // Looks up an engine still bound from earlier so that the shutdown below can ask
                // it to exit before a new one takes its place.
                engineStub = getEngineStub();
            } catch (InterruptedException e1) {
                Thread.currentThread().interrupt();                
            }
            
            try {
                // shutdown(false) keeps the job, stops the old engine, kills any process with this
                // engine's signature and unbinds the registry name.
                shutdown();
            } catch (Throwable t) {
                LOGGER.error("Cannot shutdown engine", t);
            }

            // A JVM that survives the shutdown blocks the new launch; the thread returns without
            // starting anything.
            if (jvmProcess != null && jvmProcess.isAlive()) {
                LOGGER.warn("Cannot start new Java process because one is already running");
                return;
            }
            // Reset so that the stub wait later in this thread is not cut short by a flag set
            // earlier.
            isShuttingDown = false;
            
            try {
                // The config starts from the bundled engine.yml template; each {placeholder} below
                // is replaced by plain string substitution.
                InputStream stream = getClass().getResourceAsStream("/templates/engine.yml");
                String engineTemplate = IOUtils.toString(stream, Charset.forName("UTF-8"));
                IOUtils.closeQuietly(stream);
                engineTemplate = engineTemplate.replace("{engine_id}", model.getId());
                engineTemplate = engineTemplate.replace("{server_local_port}", ""+configuration.getServerLocalPort());
                
                // Handle dynamic variables in per job running mode
                if (bootstrappableJob.getExecutionProfile() != null) {
                    Map<String,String> parameterNameValueMap = new HashMap<>();
                    if (bootstrappableJob.getExecutionProfile().getWorkflowParameters() != null && 
                        bootstrappableJob.getExecutionProfile().getWorkflowParameters().size() > 0) {
                        parameterNameValueMap.putAll(bootstrappableJob.getExecutionProfile().getWorkflowParameters());
                    }
                    if (bootstrappableJob.getJobModel() != null && 
                        bootstrappableJob.getJobModel().getSessionParameters() != null) {
                        for (Parameter param : bootstrappableJob.getJobModel().getSessionParameters()) {
                            if (param.getParameterType() != ParameterType.TEXT_PROTECTED) {
                                parameterNameValueMap.put(param.getName(), param.getValue());
                            }
                        }
                    }
                    // Replace the known parameter values
                    for (Map.Entry<String,String> entry : parameterNameValueMap.entrySet()) {
                        if (bootstrappableJob.getExecutionProfile().getEngineLogFolder().contains(entry.getKey())) {
                            String updatedValue = bootstrappableJob.getExecutionProfile().getEngineLogFolder().replace(entry.getKey(), entry.getValue());
                            bootstrappableJob.getExecutionProfile().setEngineLogFolder(updatedValue);
                        }
                        if (bootstrappableJob.getExecutionProfile().getEngineCommandLineParameters().contains(entry.getKey())) {
                            String updatedValue = bootstrappableJob.getExecutionProfile().getEngineCommandLineParameters().replace(entry.getKey(), entry.getValue());
                            bootstrappableJob.getExecutionProfile().setEngineCommandLineParameters(updatedValue);
                        }
                        if (bootstrappableJob.getExecutionProfile().getNuixEngineFolder().contains(entry.getKey())) {
                            String updatedValue = bootstrappableJob.getExecutionProfile().getNuixEngineFolder().replace(entry.getKey(), entry.getValue());
                            bootstrappableJob.getExecutionProfile().setNuixEngineFolder(updatedValue);
                        }
                    }

                    ExecutionContext executionContext =  new ExecutionContext(null, null, null, null, null, false, null);
                    executionContext.getAllParameters();
                    executionContext.initializeJobParameters(bootstrappableJob.getJobModel(), model, bootstrappableJob.getExecutionProfile());
                    String updatedValue = bootstrappableJob.getExecutionProfile().getEngineLogFolder();
                    updatedValue = executionContext.evalParameters(updatedValue, null);
                    bootstrappableJob.getExecutionProfile().setEngineLogFolder(updatedValue);
                    updatedValue = bootstrappableJob.getExecutionProfile().getEngineCommandLineParameters();
                    updatedValue = executionContext.evalParameters(updatedValue, null);
                    bootstrappableJob.getExecutionProfile().setEngineCommandLineParameters(updatedValue);
                    updatedValue = bootstrappableJob.getExecutionProfile().getNuixEngineFolder();
                    updatedValue = executionContext.evalParameters(updatedValue, null);
                    bootstrappableJob.getExecutionProfile().setNuixEngineFolder(updatedValue);
                }
                
                String engineFolder = getEngineFolder(bootstrappableJob.getExecutionProfile());
                engineTemplate = engineTemplate.replace("{nuix_engine_path}", engineFolder);
                Path engineFolderPath = Paths.get(engineFolder);
                // A missing engine folder or lib subfolder fails the start with a message naming
                // the folder, before any file is written.
                if (Files.exists(engineFolderPath) == false) {
                    throw new IOException(iu.getFormattedString("Engine.Error.MissingNuixEngineFolder",engineFolderPath.toAbsolutePath().toString()));
                }
                Path engineFolderLibPath = engineFolderPath.resolve("lib");
                if (Files.exists(engineFolderLibPath) == false) {
                    throw new IOException(iu.getFormattedString("Engine.Error.MissingNuixEngineBinaries",engineFolderPath.toAbsolutePath().toString()));
                }
                
                engineTemplate = engineTemplate.replace("{enable_centralized_logging}", Boolean.toString(configuration.getEnableCentralizedLogging()));
                engineTemplate = engineTemplate.replace("{log4j_configuration_file}", configuration.getLog4jConfigurationFile());
                engineTemplate = engineTemplate.replace("{running_log_max_size}", ""+configuration.getJobRunningLogMaxSize());
                engineTemplate = engineTemplate.replace("{engine_abort_timeout}", ""+configuration.getEngineAbortTimeout());
                // The trailing newline lets the optional broker keys below be appended as YAML
                // lines; each is added only when configured (non-empty IP, ports greater than 0).
                engineTemplate = engineTemplate + "\n";

                // Worker broker configuration parameters
                if (configuration.getWorkerBrokerIP() != null && 
                                        configuration.getWorkerBrokerIP().length() > 0) {
                    engineTemplate = engineTemplate + "workerBrokerIP: " + configuration.getWorkerBrokerIP() + "\n";
                }
                if (configuration.getWorkerBrokerStartPort() != null && 
                    configuration.getWorkerBrokerStartPort() > 0) {
                    engineTemplate = engineTemplate + "workerBrokerStartPort: " + configuration.getWorkerBrokerStartPort() + "\n";
                }
                if (configuration.getWorkerBrokerEndPort() != null && 
                    configuration.getWorkerBrokerEndPort() > 0) {
                    engineTemplate = engineTemplate + "workerBrokerEndPort: " + configuration.getWorkerBrokerEndPort() + "\n";
                }
                
                // Init log files
                String logBaseName = "engine.";
                // Log files are named engine.<short engine id>-job.<short job id> for a job with a
                // log folder, or engine.<short engine id>-init otherwise. When the short job id
                // cannot be derived, the full job id is used in the name.
                shortEngineName = UidUtils.getShortId(model.getId());
                
                logBaseName += shortEngineName;

                boolean logIsInit = false;
                if (bootstrappableJob.getJobModel() != null &&
                    bootstrappableJob.getExecutionProfile() != null &&
                    bootstrappableJob.getExecutionProfile().getEngineLogFolder() != null) {
                    logBaseName += "-job.";
                    try {
                        logBaseName += UidUtils.getShortId(bootstrappableJob.getJobModel().getId());
                        engineTemplate = engineTemplate.replace("{job_id}", bootstrappableJob.getJobModel().getId());
                    } catch (Exception e1) {
                        logBaseName += bootstrappableJob.getJobModel().getId();
                    }
                } else {
                    logBaseName += "-init";
                    engineTemplate = engineTemplate.replace("{job_id}", "~");
                    logIsInit = true;
                }
                // this base will be used for the engine yml file
                engineTemplate = engineTemplate.replace("{log_base_name}", logBaseName);

                String logLayout = "";
                // Setting AUTOMATE_ENGINE_LOG_LAYOUT_JSON to true switches the engine's log
                // appender to a JSON layout; any other value or no value leaves the placeholder
                // empty.
                String enableJsonLogLayout = System.getenv("AUTOMATE_ENGINE_LOG_LAYOUT_JSON");
                if (Boolean.parseBoolean(enableJsonLogLayout)){
                    // Enable json logging layout
                    logLayout = "      layout:\n" +
                            "        type: json\n" +
                            "        timestampFormat: \"yyyy-MM-dd'T'HH:mm:ss.SSSZ\"\n" +
                            "        prettyPrint: false\n" +
                            "        appendLineSeparator: true\n" +
                            "        includes: [timestamp, threadName, level, loggerName, message, mdc, exception]\n" +
                            "        customFieldNames:\n" +
                            "          timestamp: \"@timestamp\"\n" +
                            "        additionalFields:\n" +
                            "          service-name: \"engine\"\n" +
                            "        includesMdcKeys: [userId]\n" +
                            "        flattenMdc: true\n" +
                            "        exception:\n" +
                            "          rootFirst: true\n" +
                            "          depth: full\n" +
                            "          evaluators: [org.apache]\n";
                }
                engineTemplate = engineTemplate.replace("{log_layout}", logLayout);

                // Any start with a profile takes the profile's (already substituted) log folder;
                // only profile-less starts use the configured init log folder.
                if (bootstrappableJob.getExecutionProfile() != null) {
                    logFolder = bootstrappableJob.getExecutionProfile().getEngineLogFolder();
                } else  {
                    logFolder = configuration.getEngineInitLogFolder();
                }
                engineTemplate = engineTemplate.replace("{log_location}", logFolder);

                File engineConfigFile = new File(logFolder + "/" + logBaseName + ".yml");
                // Anything that exists at the config path but is not a regular file is deleted so
                // that the YAML can be written there.
                if (engineConfigFile.exists()) {
                    if (engineConfigFile.isFile() == false) {
                        engineConfigFile.delete();
                    }
                }
                File parentFile = engineConfigFile.getParentFile();
                if (parentFile.exists() == false) {
                    LOGGER.info("Engine log folder " + parentFile + " does not exist, creating ...");
                    parentFile.mkdirs();
                }

                File logFile = new File(logFolder + "/" + logBaseName + ".log");
                logLocation = logFile.getAbsolutePath();
                
                // Only the init log is removed before each start, so it holds just the latest
                // initialization; job logs are kept.
                if (logIsInit) {
                    try {
                        com.ralravia.automate.utils.general.FileUtils.deleteRecursively(Paths.get(logLocation));
                    } catch (IOException e1) {
                        LOGGER.warn("Cannot delete previous log file " + logFile.toString(), e1);
                    }
                }

                // Writing the YAML here shows early whether the log folder is writable; it is
                // written again below once the command line and the data directories are known.
                try {
                    FileUtils.writeStringToFile(engineConfigFile, engineTemplate, "UTF-8");
                } catch (IOException e1) {
                    throw new IOException(iu.getFormattedString("EngineModel.InvalidLogFolder",logFolder) + "\n\n" +ExceptionUtils.getExceptionPrintableMessage(e1));
                }

                // Argument order matters: Java options must come before -cp and the main class.
                // The order is executable, per-architecture extras, agents, system properties,
                // profile arguments, proxy settings, version-specific flags, environment options,
                // then classpath, main class, "engine" and the YAML path.
                List<String> commandLine = new ArrayList<>();
                
                String javaExecutable = getJavaExecutable(bootstrappableJob.getExecutionProfile());
                commandLine.add(javaExecutable);

                // Extra arguments per architecture from configuration
                Map<String, String> engineArchAdditionalJavaParameters = configuration.getEngineArchAdditionalJavaParameters();
                if (engineArchAdditionalJavaParameters != null) {
                    // The key is the os.arch of this server's JVM, and the whole configured string
                    // is added as a single argument.
                    String engineAdditionalJavaParameters = engineArchAdditionalJavaParameters.get(System.getProperty("os.arch"));
                    if (engineAdditionalJavaParameters != null) {
                        commandLine.add(engineAdditionalJavaParameters);
                    } 
                }

                // add the coverage agent only if the jacoco system property is set
                String jacocoEnginePathPrefix = System.getProperty("jacocoEnginePathPrefix");
                if (jacocoEnginePathPrefix != null && jacocoEnginePathPrefix.length() > 0)
                    commandLine.add("-javaagent:C:/Software/jacoco-0.8.8/lib/jacocoagent.jar=destfile="+jacocoEnginePathPrefix+model.getId()+".exec,includes=com.ralravia.automate.*");

                // On Windows, the agent, classpath and config path arguments are wrapped in double
                // quotes to survive paths with spaces.
                String pathQuotes;
                if (ServerConfiguration.getOsWindows()) {
                    pathQuotes = "\"";
                } else {
                    pathQuotes = "";
                }
                commandLine.add(pathQuotes + "-javaagent:"+ CommandLineUtils.getJarFile().getParentFile().getAbsolutePath() +"/jar-utils.jar"+pathQuotes);
                // used to find and kill the process later
                commandLine.add("-Dkill.signature=k177" + model.getId());
                commandLine.add("-Drampiva.engineId=" + model.getId());
                if (bootstrappableJob.getExecutionProfile() != null &&
                    bootstrappableJob.getExecutionProfile().getEngineCommandLineParameters() != null) {
                    String[] executionProfileArguments = FormattingUtils.translateCommandline(bootstrappableJob.getExecutionProfile().getEngineCommandLineParameters());
                    commandLine.addAll(Arrays.asList(executionProfileArguments));
                }
                NetworkConfiguration networkConfiguration = serverApplication.getServerNetworkConfiguration();
                if (networkConfiguration != null && networkConfiguration.isProxyConfigured()) {
                    String [] networkConfigCommandline = FormattingUtils.translateCommandline(networkConfiguration.toCommandLine());
                    commandLine.addAll(Arrays.asList(networkConfigCommandline));
                }

                // The flags depend on the Java version JavaUtils reports for the chosen
                // executable: 11 and above get -XX:-UseBASE64Intrinsics, 9 to 11 get three module
                // opens and exports, and above 11 get the longer list. Version 8 gets none of
                // these, only the crash-dump flag when minidumps are disabled.
                int javaVersion = JavaUtils.getVersion(javaExecutable);
                if (configuration.getEnableEngineJavaMinidumps() == false) {
                    commandLine.add(JavaUtils.getDisableCrashDumpString(javaVersion));
                }
                if (javaVersion >= 11) {
                    commandLine.add("-XX:-UseBASE64Intrinsics");
                }

                if (javaVersion > 8 && javaVersion <= 11) {
                    commandLine.add("--add-opens");
                    commandLine.add("jdk.management/com.sun.management.internal=ALL-UNNAMED");

                    commandLine.add("--add-opens");
                    commandLine.add("java.base/jdk.internal.loader=ALL-UNNAMED");

                    commandLine.add("--add-exports");
                    commandLine.add("java.base/jdk.internal.loader=ALL-UNNAMED");
                }

                if (javaVersion > 11) {
                    List<String> jvmArgs = Arrays.asList(
                            "--add-opens","java.base/java.io=ALL-UNNAMED",
                            "--add-opens","java.base/java.lang=ALL-UNNAMED",
                            "--add-opens","java.base/java.time=ALL-UNNAMED",
                            "--add-opens","java.base/java.util=ALL-UNNAMED",
                            "--add-opens","java.base/java.util.concurrent.atomic=ALL-UNNAMED",
                            "--add-opens","java.base/java.util.regex=ALL-UNNAMED", 
                            "--add-opens","java.base/sun.net.dns=ALL-UNNAMED",
                            "--add-opens","java.base/sun.net.www.protocol.http=ALL-UNNAMED",
                            "--add-opens","java.base/sun.nio.fs=ALL-UNNAMED",
                            "--add-opens","java.base/sun.nio.ch=ALL-UNNAMED",
                            "--add-opens","java.base/sun.reflect.generics.reflectiveObjects=ALL-UNNAMED",                        
                            "--add-opens","java.desktop/javax.swing=ALL-UNNAMED",
                            "--add-opens","java.desktop/com.sun.java.swing=ALL-UNNAMED",
                            "--add-opens","java.desktop/com.sun.java.swing.plaf.windows=ALL-UNNAMED",
                            
                            "--add-exports","java.base/jdk.internal.loader=ALL-UNNAMED",
                            "--add-exports","java.desktop/com.apple.laf=ALL-UNNAMED",
                            "--add-exports","java.desktop/com.sun.imageio=ALL-UNNAMED",
                            "--add-exports","java.desktop/com.sun.imageio.plugins.gif=ALL-UNNAMED",
                            "--add-exports","java.desktop/com.sun.imageio.plugins.jpeg=ALL-UNNAMED",
                            "--add-exports","java.desktop/sun.awt=ALL-UNNAMED",
                            "--add-exports","java.desktop/sun.awt.image=ALL-UNNAMED",
                            "--add-exports","java.desktop/sun.font=ALL-UNNAMED",
                            "--add-exports","java.xml/com.sun.xml.internal.stream=ALL-UNNAMED"
                    );
                    commandLine.addAll(jvmArgs);

                    // Disable Graal polyglot scripting
                    commandLine.add("-Dscript.polyglot.useGraal=false");

                    // Use the engine's jul.properties for Java logging
                    commandLine.add("-Djava.util.logging.config.file="+Paths.get(engineFolder, "config", "jul.properties").toAbsolutePath());
                }

                // Extra Java options from the environment
                String rampivaJavaOptions = System.getenv("AUTOMATE_JAVA_OPTIONS");
                if (rampivaJavaOptions != null) {
                    String[] executionProfileArguments = FormattingUtils.translateCommandline(rampivaJavaOptions);
                    commandLine.addAll(Arrays.asList(executionProfileArguments));
                }

                // The browser framework path is passed only when the engine ships the
                // JxBrowserChromium.framework folder under bin.
                Path chromiumPath = Paths.get(engineFolder, "bin", "JxBrowserChromium.framework");
                if (Files.exists(chromiumPath)) {
                    LOGGER.info("Setting Chromium path "+chromiumPath);
                    commandLine.add("-Dnuix.chromium.dir="+chromiumPath.toAbsolutePath() + "");
                } else {
                    LOGGER.info("Chromium not found at "+chromiumPath);
                }

                commandLine.add("-cp");
                commandLine.add(pathQuotes + CommandLineUtils.getJarFile().getParentFile().getAbsolutePath() + "/*" + pathQuotes);

                commandLine.add("com.ralravia.automate.engine.EngineApplication");
                commandLine.add("engine");
                commandLine.add(pathQuotes + engineConfigFile.getAbsolutePath() + pathQuotes);

                // serviceBaseName is set here, with logFolder already set, so that the stop and
                // uninstall below and later service commands target this engine's wrapper files.
                serviceBaseName = "engine." + shortEngineName + "-service";
                // force uninstall previous executions
                if (ServerConfiguration.getOsWindows()) {
                    stopService(false);
                    uninstallService(false);
                }

                // Each optional directory becomes a full YAML key line, or the placeholder is
                // removed when the resource gives no path.
                Path engineServerUserDataDirPath = ServerApplication.getInstance().getUserDataDirResource().getUserDataDirPath();
                if (engineServerUserDataDirPath != null) {
                    engineTemplate = engineTemplate.replace("{engineServerUserDataDirPath}", "engineServerUserDataDirPath: " + engineServerUserDataDirPath.toAbsolutePath());
                } else {
                    engineTemplate = engineTemplate.replace("{engineServerUserDataDirPath}", "");
                }

                Path engineServerJobFilesDirectory = ServerApplication.getInstance().getJobFileResource().getJobFilesDirectory();
                if (engineServerJobFilesDirectory != null) {
                    engineTemplate = engineTemplate.replace("{engineServerJobFilesDirectory}", "engineServerJobFilesDirectory: " + engineServerJobFilesDirectory.toAbsolutePath());
                } else {
                    engineTemplate = engineTemplate.replace("{engineServerJobFilesDirectory}", "");
                }

                // The command line is written as a YAML folded block; embedded newlines are
                // replaced by spaces so that it stays one logical line.
                engineTemplate = engineTemplate.replace("{engine_command_line}", ">\n    "+String.join(" ", commandLine).replace("\n", " "));
                engineTemplate = engineTemplate.replace("{execution_mode}", model.getSupportedExecutionMode().name());

                try {
                    FileUtils.writeStringToFile(engineConfigFile, engineTemplate, "UTF-8");
                } catch (IOException e1) {
                    throw new IOException(iu.getFormattedString("EngineModel.InvalidLogFolder",logFolder) + "\n\n" +ExceptionUtils.getExceptionPrintableMessage(e1));
                }

                startJavaProcess(bootstrappableJob.getExecutionProfile(), commandLine);

                // The init timeout is used as a retry count, so it allows that many + 1 registry
                // lookups spaced about a second apart while the JVM is alive.
                int attempts = serverApplication.getConfiguration().getEngineInitTimeout();
                LOGGER.info("Checking if " + model + " started (" + attempts + " attempts)");
                engineStub = getEngineStub(attempts);
                
                if (isShuttingDown) {
                    throw new IllegalStateException(iu.getString("EngineModel.BootstrappingAborted"));
                }
                // An engine that never registers goes back to NOT_INITIALIZED before the catch
                // below sets ERROR and cleans up.
                if (engineStub == null) {
                    model.setStatus(EngineStatus.NOT_INITIALIZED);
                    throw new IOException(iu.getString("EngineModel.NonResponsive"));
                }

                try {
                    LOGGER.info("Configuring " + model + " " + bootstrappableJob.getJobModel() + " remote="+remoteEngine);
                    model.setLogFile(logLocation);

                    // Sends the job, server licence and licence source to the engine; a non-null
                    // reply replaces the local model.
                    EngineModel remoteModel = engineStub.configure(model, bootstrappableJob, rampivaLicence, runTimeNuixLicenceSource, remoteEngine);
                    if (remoteModel != null) {
                        model = remoteModel;
                    }

                    model.resetJobInitFailureCount();
                    
                } catch (RemoteException | NullPointerException e1) {
                    if (isShuttingDown) {
                        throw new IllegalStateException(iu.getString("EngineModel.BootstrappingAborted"));
                    }
                    LOGGER.error("Cannot ping " + model, e1);
                    throw new IOException(iu.getString("EngineModel.NonResponsive"));
                }
            } catch (Throwable e1) {
                if (model.getError() != null && model.getError().length() > 0) {
                    model.setError(ExceptionUtils.getExceptionPrintableMessage(e1) + "\n\n" + model.getError());
                } else {
                    model.setError(ExceptionUtils.getExceptionPrintableMessage(e1));
                }
                model.setStatus(EngineStatus.ERROR);
                String currentJobId = null;
                if (bootstrappableJob != null && 
                    bootstrappableJob.getJobModel() != null) {
                    currentJobId = bootstrappableJob.getJobModel().getId();
                }
                if (currentJobId != null) {
                    model.incrementJobInitFailureCount(currentJobId);
                }
                LOGGER.error("Cannot start " + model, e1);
                try {
                    serverApplication.getServerWorker().getRegistry().unbind(model.getId());
                    engineStub = null;
                    LOGGER.info("Unbound previous engine");
                } catch (RemoteException e) {
                    LOGGER.warn("Cannot unbind previous engine", e);
                } catch (NotBoundException e) {
                    // nothing was bound
                } catch (NullPointerException ex) {
                    LOGGER.warn("Cannot unbind previous engine", ex);
                }
                try {
                    if (jvmProcess != null) {
                        LOGGER.info("Destroying Engine " + model.getId() + " process");
                        jvmProcess.destroyForcibly();
                    }
                } catch (Exception ex) {
                    LOGGER.warn("Cannot destroy Engine " + model.getId() + " process", ex);
                }
                if (ServerConfiguration.getOsWindows()) {
                    try {
                        stopService(true);
                    } catch (Exception ex) {
                        LOGGER.warn("Cannot clean up Engine " + model.getId() + " service", ex);
                    }
                }
            }
            // After a failed start the engine is shut down and this thread sleeps the retry delay
            // one second at a time, updating the error text every 10 s. For 30000 ms it shows 30,
            // 20 and 10 seconds left. Because this thread is alive meanwhile, run() cannot start
            // another attempt.
            if (model.getStatus() == EngineStatus.ERROR || model.getStatus() == EngineStatus.WARNING) {
                LOGGER.info("Detected engine error status, waiting " + serverApplication.getConfiguration().getEngineInitRetryDelay());
                shutdown();

                String originalErrorMessage = model.getError();
                if (originalErrorMessage == null) {
                    originalErrorMessage = "";
                }

                boolean skipRetryDelay = false;
                // Skip the retry delay when the license does not support the operation
                if (remoteEngine && originalErrorMessage != null && originalErrorMessage.contains(iu.getString("RemoteEngine.Error.LicenseDoesNotSupportOperation"))) {
                    skipRetryDelay = true;
                }
                if (skipRetryDelay == false) {
                    for (int i = 0; i < serverApplication.getConfiguration().getEngineInitRetryDelay() / 1000; i++) {
                        int secondsRemaining = (int) serverApplication.getConfiguration().getEngineInitRetryDelay() / 1000 - i;
                        if (i % 10 == 0) {
                            model.setError(originalErrorMessage + "\n\n" + iu.getNumeralString("EngineFactory.Retrying", secondsRemaining));
                            LOGGER.info(iu.getNumeralString("EngineFactory.Retrying", secondsRemaining));
                        }
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e1) {
                            Thread.currentThread().interrupt();
                            break;
                        }
                    }
                }
                // Clears the error after the wait; the status stays ERROR or WARNING, so the next
                // run() starts again.
                model.setError(null);
            } else {
                // Only a start that ends without ERROR or WARNING turns ping failures back into
                // real errors.
                isInitializing = false;
            }
        });
        // Readable name to help identifying timed out threads
        startEngineJavaAppThread.setName("Start " + model.getId() + "");
        startEngineJavaAppThread.start();
    }
    
    
    /**
     * Pushes the current engine model and Nuix licence source to the running engine
     */
    public synchronized void updateEngine() {
        if (engineStub != null) {
            NuixLicenseSourceModel licenceSource = null;
            if (model.getSupportedExecutionMode().equals(ExecutionMode.AUTOMATE_NUIX) &&
                serverApplication.getServerNuixLicenceSources() != null) {
                licenceSource = serverApplication.getServerNuixLicenceSources().get(model.getNuixLicenceSourceId());
            }
            EngineModel remoteEngineModel = null;
            try {
                model.setLogFile(logLocation);
                remoteEngineModel = engineStub.updateEngine(model, licenceSource);
            } catch (RemoteException | NullPointerException e) {
                LOGGER.error("Cannot update engine", e);
            }
            if (remoteEngineModel != null) {
                model = remoteEngineModel;
            }
        }
    }

// ==== SEMAPHORES IMPLEMENTATION START
    private void initSemaphores() {
        handleEnginePingSemaphore = new Semaphore(1);
        handleEngineSettingsSemaphore = new Semaphore(1);
        handleExecutionLogsSemaphore = new Semaphore(1);
        handleOperationsSemaphore = new Semaphore(1);
        handleJobStatusSemaphore = new Semaphore(1);
        handleJobUtilizationSemaphore = new Semaphore(1);
        handleConsumptionSessionEventsSemaphore = new Semaphore(1);
        handleJobProcessingEventsSemaphore = new Semaphore(1);
        handleWorkflowDynamicUpdatesSemaphore = new Semaphore(1);
        handleEngineLogsSemaphore = new Semaphore(1);

    }


     /**
      * Final synchronous sync of every handler. Each blocking acquire waits for any handler thread
      * started by the periodic tick to finish, then the handler runs once more on the caller's
      * thread. Every step logs milliseconds since the start, and a failing handler is logged
      * without stopping the rest.
      */
     private void finalHandleEngineWork() throws InterruptedException {
        long logStartMillis = DateTime.now().getMillis();

        LOGGER.info(model + " timestamp "+(DateTime.now().getMillis() - logStartMillis)+" Start");
        
        LOGGER.info(model + " timestamp "+(DateTime.now().getMillis() - logStartMillis)+" enginePing acquire");
        handleEnginePingSemaphore.acquire();
        LOGGER.info(model + " timestamp "+(DateTime.now().getMillis() - logStartMillis)+" enginePing acquired");
        try {
            handleEnginePing();
            LOGGER.info(model + " timestamp "+(DateTime.now().getMillis() - logStartMillis)+" enginePing finished");
        } catch (Exception e) {
            LOGGER.error(model + " handleEnginePing", e);
        } finally {
            handleEnginePingSemaphore.release();
        }
        
        

        LOGGER.info(model + " timestamp "+(DateTime.now().getMillis() - logStartMillis)+" engineSettings acquire");
        handleEngineSettingsSemaphore.acquire();
        LOGGER.info(model + " timestamp "+(DateTime.now().getMillis() - logStartMillis)+" engineSettings acquired");
        try {
            handleEngineSettings();
            LOGGER.info(model + " timestamp "+(DateTime.now().getMillis() - logStartMillis)+" engineSettings finished");
        } catch (Exception e) {
            LOGGER.error(model + " handleEngineSettings", e);
        } finally {
            handleEngineSettingsSemaphore.release();
        }
        
        
        LOGGER.info(model + " timestamp "+(DateTime.now().getMillis() - logStartMillis)+" executionLog acquire"); 
        handleExecutionLogsSemaphore.acquire();
        LOGGER.info(model + " timestamp "+(DateTime.now().getMillis() - logStartMillis)+" executionLog acquired");
        try {
            handleExecutionLogs();
            LOGGER.info(model + " timestamp "+(DateTime.now().getMillis() - logStartMillis)+" executionLog finished");
        } catch (Exception e) {
            LOGGER.error(model + " handleExecutionLogs", e);
        } finally {
            handleExecutionLogsSemaphore.release();
        }
        
        
        LOGGER.info(model + " timestamp "+(DateTime.now().getMillis() - logStartMillis)+" operations acquire");
        handleOperationsSemaphore.acquire();
        LOGGER.info(model + " timestamp "+(DateTime.now().getMillis() - logStartMillis)+" operations acquired");
        try {
            handleOperations();
            LOGGER.info(model + " timestamp "+(DateTime.now().getMillis() - logStartMillis)+" operations finished");
        } catch (Exception e) {
            LOGGER.error(model + " handleOperations", e);
        } finally {
            handleOperationsSemaphore.release();
        }
        
        
        LOGGER.info(model + " timestamp "+(DateTime.now().getMillis() - logStartMillis)+" jobStatus acquire");
        handleJobStatusSemaphore.acquire();
        LOGGER.info(model + " timestamp "+(DateTime.now().getMillis() - logStartMillis)+" jobStatus acquired");
        try {
            handleJobStatus();
            LOGGER.info(model + " timestamp "+(DateTime.now().getMillis() - logStartMillis)+" jobStatus finished");
        } catch (Exception e) {
            LOGGER.error(model + " handleJobStatus", e);
        } finally {
            handleJobStatusSemaphore.release();
        } 

        
        LOGGER.info(model + " timestamp "+(DateTime.now().getMillis() - logStartMillis)+" jobUtilization acquire");
        handleJobUtilizationSemaphore.acquire();
        LOGGER.info(model + " timestamp "+(DateTime.now().getMillis() - logStartMillis)+" jobUtilization acquired");
        try {
            handleJobUtilization();
            LOGGER.info(model + " timestamp "+(DateTime.now().getMillis() - logStartMillis)+" jobUtilization finished");
        } catch (Exception e) {
            LOGGER.error(model + " handleJobUtilization", e);
        } finally {
            handleJobUtilizationSemaphore.release();
        }
        
        
        LOGGER.info(model + " timestamp "+(DateTime.now().getMillis() - logStartMillis)+" sessionEvents acquire");
        handleConsumptionSessionEventsSemaphore.acquire();
        LOGGER.info(model + " timestamp "+(DateTime.now().getMillis() - logStartMillis)+" sessionEvents acquired");
        try {
            handleSessionEvents();
            handleConsumption();
            LOGGER.info(model + " timestamp "+(DateTime.now().getMillis() - logStartMillis)+" sessionEvents finished");
        } catch (Exception e) {
            LOGGER.error(model + " handleSessionEvents", e);
        } finally {
            handleConsumptionSessionEventsSemaphore.release();
        }
        
        
        LOGGER.info(model + " timestamp "+(DateTime.now().getMillis() - logStartMillis)+" jobProcessingEvents acquire");
        handleJobProcessingEventsSemaphore.acquire();
        LOGGER.info(model + " timestamp "+(DateTime.now().getMillis() - logStartMillis)+" jobProcessingEvents acquired");
        try {
            handleJobProcessingEvents();
            LOGGER.info(model + " timestamp "+(DateTime.now().getMillis() - logStartMillis)+" jobProcessingEvents finished");
        } catch (Exception e) {
            LOGGER.error(model + " handleJobProcessingEvents", e);
        } finally {
            handleJobProcessingEventsSemaphore.release();
        }
         
        
        LOGGER.info(model + " timestamp "+(DateTime.now().getMillis() - logStartMillis)+" workflowDynamicUpdates acquire");
        handleWorkflowDynamicUpdatesSemaphore.acquire();
        LOGGER.info(model + " timestamp "+(DateTime.now().getMillis() - logStartMillis)+" workflowDynamicUpdates acquired");
        try {
            handleWorkflowDynamicUpdates();
            LOGGER.info(model + " timestamp "+(DateTime.now().getMillis() - logStartMillis)+" workflowDynamicUpdates finished");
        } catch (Exception e) {
            LOGGER.error(model + " handleWorkflowDynamicUpdates", e);
         } finally {
             handleWorkflowDynamicUpdatesSemaphore.release();
         }
         
        LOGGER.info(model + " timestamp "+(DateTime.now().getMillis() - logStartMillis)+" engineLog acquire");
        handleEngineLogsSemaphore.acquire();
        LOGGER.info(model + " timestamp "+(DateTime.now().getMillis() - logStartMillis)+" engineLog acquired");
        try {
            handleEngineLogs();
            LOGGER.info(model + " timestamp "+(DateTime.now().getMillis() - logStartMillis)+" engineLog finished");
        } catch (Exception e) {
            LOGGER.error(model + " handleEngineLogs", e);
        } finally {
            handleEngineLogsSemaphore.release();
        }

        LOGGER.info(model + " timestamp "+(DateTime.now().getMillis() - logStartMillis)+" Finished");

    }

    /**
     * Starts one thread per handler and runs nothing on the timer thread. tryAcquire skips a
     * handler whose previous thread still holds its permit, so a slow engine call means skipped
     * ticks rather than piled-up threads. Each thread releases its permit in finally, even when
     * its handler throws.
     */
    private void handleEngineWork() {
// ==== START ENGINE HANDLERS ====
        boolean lockAvailable;

        lockAvailable = handleEnginePingSemaphore.tryAcquire();
        if (lockAvailable) {
            // Create and start a new thread
            new Thread(() -> {
                try {
                    // Execute the method
                    handleEnginePing();
                } catch (Exception e) {
                    LOGGER.error(model + " handleEnginePing", e);
                } finally {
                    handleEnginePingSemaphore.release();
                }
            }).start();
        }

        lockAvailable = handleEngineSettingsSemaphore.tryAcquire();
        if (lockAvailable) {
            // Create and start a new thread
            new Thread(() -> {
                try {
                    // Execute the method
                    handleEngineSettings();
                } catch (Exception e) {
                    LOGGER.error(model + " handleEngineSettings", e);
                } finally {
                    handleEngineSettingsSemaphore.release();
                }
            }).start();
        }
        
        lockAvailable = handleExecutionLogsSemaphore.tryAcquire();
        if (lockAvailable) {
            // Create and start a new thread
            new Thread(() -> {
                try {
                    // Execute the method
                    handleExecutionLogs();
                } catch (Exception e) {
                    LOGGER.error(model + " handleExecutionLogs", e);
                } finally {
                    handleExecutionLogsSemaphore.release();
                }
            }).start();
        }

        lockAvailable = handleOperationsSemaphore.tryAcquire();
        if (lockAvailable) {
            // Create and start a new thread
            new Thread(() -> {
                try {
                    // Execute the method
                    handleOperations();
                } catch (Exception e) {
                    LOGGER.error(model + " handleOperations", e);
                } finally {
                    handleOperationsSemaphore.release();
                }
            }).start();
        }
            
        lockAvailable = handleJobStatusSemaphore.tryAcquire();
        if (lockAvailable) {
            // Create and start a new thread
            new Thread(() -> {
                try {
                    // Execute the method
                    handleJobStatus();
                } catch (Exception e) {
                    LOGGER.error(model + " handleJobStatus", e);
                } finally {
                    handleJobStatusSemaphore.release();
                }
            }).start();
        }

        lockAvailable = handleJobUtilizationSemaphore.tryAcquire();
        if (lockAvailable) {
            // Create and start a new thread
            new Thread(() -> {
                try {
                    // Execute the method
                    handleJobUtilization();
                } catch (Exception e) {
                    LOGGER.error(model + " handleJobUtilization", e);
                } finally {
                    handleJobUtilizationSemaphore.release();
                }
            }).start();
        }
        
        lockAvailable = handleConsumptionSessionEventsSemaphore.tryAcquire();
        if (lockAvailable) {
            // Create and start a new thread
            new Thread(() -> {
                try {
                    // Execute the method
                    handleSessionEvents();
                    handleConsumption();
                } catch (Exception e) {
                    LOGGER.error(model + " handleSessionEvents", e);
                } finally {
                    handleConsumptionSessionEventsSemaphore.release();
                }
            }).start();
        }

        lockAvailable = handleJobProcessingEventsSemaphore.tryAcquire();
        if (lockAvailable) {
                // Create and start a new thread
            new Thread(() -> {
                try {
                    // Execute the method
                    handleJobProcessingEvents();
                } catch (Exception e) {
                    LOGGER.error(model + " handleJobProcessingEvents", e);
                } finally {
                    handleJobProcessingEventsSemaphore.release();
                }
            }).start();
        }
            
        lockAvailable = handleWorkflowDynamicUpdatesSemaphore.tryAcquire();
        if (lockAvailable) {
                // Create and start a new thread
            new Thread(() -> {
                try {
                    // Execute the method
                    handleWorkflowDynamicUpdates();
                } catch (Exception e) {
                    LOGGER.error(model + " handleWorkflowDynamicUpdates", e);
                } finally {
                    handleWorkflowDynamicUpdatesSemaphore.release();
                }
            }).start();
        }
        
        lockAvailable = handleEngineLogsSemaphore.tryAcquire();
        if (lockAvailable) {
                // Create and start a new thread
            new Thread(() -> {
                try {
                    // Execute the method
                    handleEngineLogs();
                } catch (Exception e) {
                    LOGGER.error(model + " handleEngineLogs", e);
                } finally {
                    handleEngineLogsSemaphore.release();
                }
            }).start();
        }
        
// ==== END  ENGINE HANDLERS ====        
    }

    private void handleOperations() throws RemoteException {
        if (engineStub != null) {
            long logStartMillis = DateTime.now().getMillis();
            operations = engineStub.getOperations();
            long duration = DateTime.now().getMillis() - logStartMillis;
            // A duration is logged only when it beats the largest of its handler since the last
            // reset. resetMaxDurations sets the start at 100 ms.
            if (duration > maxOperationsDuration) {
                maxOperationsDuration = duration;
                LOGGER.info(model + " handleOperations duration " + duration + " ms");
            }
        }
    }

    /**
     * A successful ping replaces the local model and stamps lastKeepAlivePing. On a failed ping:
     * during shutdown the engine is marked as aborted; during initialization nothing changes; with
     * a bootstrapping job the grace period of keepAliveCheck decides; otherwise the engine is
     * marked nonresponsive at once.
     */
    private void handleEnginePing() {
        if (engineStub != null) {
            long logStartMillis = DateTime.now().getMillis();

            try {
                EngineModel remoteEngineModel = engineStub.ping();
                if (remoteEngineModel != null) {
                    if (model != null && model.getStatus() != null && remoteEngineModel.getStatus() != null && !model.getStatus().equals(remoteEngineModel.getStatus())) {
                        LOGGER.info(model + " status changed  to " + remoteEngineModel.getStatus());
                    }
                    model = remoteEngineModel;
                    lastKeepAlivePing = DateTime.now(DateTimeZone.UTC).getMillis();
                }
            } catch (RemoteException | NullPointerException e) {
                if (isShuttingDown) {
                    model.setError(iu.getString("EngineModel.BootstrappingAborted"));
                    model.setStatus(EngineStatus.ERROR);
                } else if (!isInitializing) {
                    if (model.getBootstrappingJobId() != null) {
                        model.setError(iu.getString("EngineModel.NonResponsive"));
                        keepAliveCheck();
                        return;
                    }
                    model.setError(iu.getString("EngineModel.NonResponsive"));
                    model.setStatus(EngineStatus.ERROR);
                }
            }

            long duration = DateTime.now().getMillis() - logStartMillis;
            if (duration > maxEnginePingDuration) {
                maxEnginePingDuration = duration;
                LOGGER.info(model + " handleEnginePing duration " + duration + " ms");
            }
        }
    }
    
    /**
     * Skipped for worker-agent engines. The job model is pulled back from the engine while the
     * engine is RUNNING, or while the local job is STOPPING, DISCONNECTED or PAUSING, so that
     * those transitions reach the server even after the engine stops reporting RUNNING.
     */
    public void handleJobStatus() throws RemoteException {
        if (engineStub != null) {
            long logStartMillis = DateTime.now().getMillis();
            if (!model.getWorkerAgentOnly()) {
                // Always sync job progress back ...
                if (model.getStatus() == EngineStatus.RUNNING ||
                    (engineStub != null &&
                     bootstrappableJob != null &&
                     bootstrappableJob.getJobModel() != null &&
                     bootstrappableJob.getJobModel().getExecutionState() != null &&
                     (bootstrappableJob.getJobModel().getExecutionState().equals(ExecutionState.STOPPING) ||
                      bootstrappableJob.getJobModel().getExecutionState().equals(ExecutionState.DISCONNECTED) ||
                      // sync paused job after pause is forced
                      bootstrappableJob.getJobModel().getExecutionState().equals(ExecutionState.PAUSING))
                    )) {
                    JobModel updatedJobModel = engineStub.getRunningJobStatus();
                    if (updatedJobModel != null) {
                        bootstrappableJob.setJobModel(updatedJobModel);
                    }
                }
            }
            
            long duration = DateTime.now().getMillis() - logStartMillis;
            if (duration > maxJobStatusDuration) {
                maxJobStatusDuration = duration;
                LOGGER.info(model + " handleJobStatus duration " + duration + " ms");
            }

        }
        
    }
    
    /**
     * Forwards each event returned by removeSessionEventInfos to the server's session resource.
     * The duration check runs even when there is no stub or no session resource.
     */
    public void handleSessionEvents() throws RemoteException {
        long logStartMillis = DateTime.now().getMillis();
        SessionResource serverSessionResource = serverApplication.getSessionResource();
        
        if (serverSessionResource != null && engineStub != null) {
            List<EventInfo> sessionEvents = engineStub.removeSessionEventInfos();
            if (sessionEvents != null) {
                for (EventInfo eventInfo : sessionEvents) {
                    serverSessionResource.addEvent(eventInfo);
                }
            }
        }
        
        long duration = DateTime.now().getMillis() - logStartMillis;
        if (duration > maxSessionEventsDuration) {
            maxSessionEventsDuration = duration;
            LOGGER.info(model + " handleSessionEvents duration " + duration + " ms");
        }
    }

    /**
     * Forwards each utilization record returned by the engine to the server's utilization
     * resource; a null list forwards nothing.
     */
    private void handleJobUtilization() throws RemoteException {
        if (engineStub != null) {
            long logStartMillis = DateTime.now().getMillis();
            List<OperationUtilizationModel> utilizations = engineStub.removeUtilizations();
            if (utilizations != null) {
                UtilizationResource serverUtilizationResource = serverApplication.getServerUtilizationResource();
                for (OperationUtilizationModel utilization : utilizations) {
                    serverUtilizationResource.addUtilization(utilization);
                }
            }
            
            long duration = DateTime.now().getMillis() - logStartMillis;
            if (duration > maxJobUtilizationDuration) {
                maxJobUtilizationDuration = duration;
                LOGGER.info(model + " handleJobUtilization duration " + duration + " ms");
            }
        }
    }

    /**
     * Forwards each consumption record returned by the engine to the server's consumption
     * resource; it is paired with handleSessionEvents in the polling and shutdown paths.
     */
    private void handleConsumption() throws RemoteException {
        if (engineStub != null) {
            long logStartMillis = DateTime.now().getMillis();

            List<Consumption> consumptions = engineStub.removeConsumptions();
            if (consumptions != null) {
                ConsumptionResource serverConsumptionResource = serverApplication.getConsumptionResource();
                for (Consumption consumption : consumptions) {
                    serverConsumptionResource.addConsumption(consumption);
                }
            }

            long duration = DateTime.now().getMillis() - logStartMillis;
            if (duration > maxEnginePingDuration) {
                maxEnginePingDuration = duration;
                LOGGER.info(model + " handleConsumption duration " + duration + " ms");
            }
        }
    }

    private void handleJobProcessingEvents() throws RemoteException {
        if (engineStub != null) {
            long logStartMillis = DateTime.now().getMillis();

            List<JobOperationEvent> events = engineStub.removeProcessingEvents();
            if (events != null) {
                ProcessingEventsResource processingEventsResource = serverApplication.getProcessingEventsResource();
                for (JobOperationEvent event : events) {
                    processingEventsResource.addProcessingEvent(event);
                }
            }

            long duration = DateTime.now().getMillis() - logStartMillis;
            if (duration > maxJobProcessingEventsDuration) {
                maxJobProcessingEventsDuration = duration;
                LOGGER.info(model + " handleJobProcessingEvents duration " + duration + " ms");
            }
        }
    }
    
    /**
     * Only a non-empty list is forwarded, so the "detected workflow change" message is logged just
     * when there are updates.
     */
    private void handleWorkflowDynamicUpdates() throws RemoteException {
        if (engineStub != null) {
            long logStartMillis = DateTime.now().getMillis();
            
            List<WorkflowDynamicUpdate> events = engineStub.removeWorkflowDynamicUpdates();
            if (events != null && events.size() > 0) {
                LOGGER.info("Detected workflow change, tracking Dynamic Workflow Update");
                WorkflowDynamicUpdatesResource workflowDynamicUpdatesResource = serverApplication.getWorkflowDynamicUpdatesResource();
                for (WorkflowDynamicUpdate event : events) {
                    workflowDynamicUpdatesResource.addWorkflowDynamicUpdate(event);
                }
            }

            long duration = DateTime.now().getMillis() - logStartMillis;
            if (duration > maxWorkflowDynamicUpdatesDuration) {
                maxWorkflowDynamicUpdatesDuration = duration;
                LOGGER.info(model + " handleWorkflowDynamicUpdates duration " + duration + " ms");
            }
        }
    }
    
    private void handleEngineLogs() throws RemoteException {
        // With centralized logging off, engine logs are not fetched at all, and this handler skips
        // even its timing.
        if (!configuration.getEnableCentralizedLogging()) {
            return;
        }
        if (engineStub != null) {
            long logStartMillis = DateTime.now().getMillis();
            
            List<LogEventModel> logs = engineStub.getEngineLogs();
            if (logs != null && logs.size() > 0) {
                LogsResource serverLogsResource = serverApplication.getServerLogsResource();
                serverLogsResource.addLogs(logs);
            }
            
            long duration = DateTime.now().getMillis() - logStartMillis;
            if (duration > maxEngineLogsDuration) {
                maxEngineLogsDuration = duration;
                LOGGER.info(model + " handleEngineLogs duration " + duration + " ms");
            }
        }
    }

    private void handleExecutionLogs() throws RemoteException {
        if (engineStub != null) {
            long logStartMillis = DateTime.now().getMillis();
            
            List<LogEventModel> logs = engineStub.getExecutionLogs();
            if (logs != null && logs.size() > 0) {
                LogsResource serverLogsResource = serverApplication.getServerLogsResource();
                serverLogsResource.addExecutionLogs(logs);
            }

            long duration = DateTime.now().getMillis() - logStartMillis;
            if (duration > maxExecutionLogsDuration) {
                maxExecutionLogsDuration = duration;
                LOGGER.info(model + " handleExecutionLogs duration " + duration + " ms");
            }
        }
    }
    
    private void handleEngineSettings() throws RemoteException {
        if (engineStub != null) {
            long logStartMillis = DateTime.now().getMillis();

            boolean useCentralizedLogging = serverApplication.getConfiguration().getEnableCentralizedLogging();
            // Sends the current centralized-logging setting on every tick, so a change in the
            // server configuration reaches a running engine within one cycle.
            engineStub.updateEngineLogModel(useCentralizedLogging);
            
            long duration = DateTime.now().getMillis() - logStartMillis;
            if (duration > maxEngineSettingsDuration) {
                maxEngineSettingsDuration = duration;
                LOGGER.info(model + " handleEngineSettings duration " + duration + " ms");
            }
        }
    }
    
// ==== SEMAPHORES IMPLEMENTATION END    

    private void initializeEngineJob() throws InterruptedException {
        // Spaces retries after an error: with an error delay of 60000 ms and an error 20000 ms
        // ago, it sleeps 40000 ms. It runs inside the synchronized run(), so the worker's lock is
        // held during the sleep.
        if (model.getStatus() == EngineStatus.ERROR || model.getStatus() == EngineStatus.WARNING) {
            long timeSinceLastError = DateTime.now(DateTimeZone.UTC).getMillis() - model.getErrorTime();
            long sleepDuration = serverApplication.getConfiguration().getEngineErrorDelay() - timeSinceLastError;
            if (sleepDuration > 0) {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("Last error occurred " + timeSinceLastError + " ms ago, sleeping " + sleepDuration + " ms");
                }
                Thread.sleep(sleepDuration);
            }
        }
        
        if (startEngineJavaAppThread != null && startEngineJavaAppThread.isAlive()) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Another attempt to start the Nuix Engine is in progress");
            }
            return;
        }

        // With no job, the engine is just initialized for configuration or standby.
        if (this.bootstrappableJob == null || this.bootstrappableJob.getJobModel() == null) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Initializing " + this.model + " for configuration update");
            }
            initializeEngine();
            return;
        }

        ExecutionProfileModel executionProfileModel = null;
        String executionProfileId = bootstrappableJob.getJobModel().getExecutionProfileId();

        // A job without a profile id cannot run, so it is dropped. An unknown profile id leaves
        // the job in place and marks the engine as failed, so the next run() after the error delay
        // checks again.
        if (executionProfileId == null) {
            this.model.setError(iu.getString("EngineModel.JobNoExecutionProfile"));
            this.model.setStatus(EngineStatus.ERROR);
            bootstrappableJob = null;
            return;
        } else {
            executionProfileModel = serverApplication.getServerExecutionProfiles().get(executionProfileId);
            if (executionProfileModel == null) {
                this.model.setError(iu.getFormattedString("EngineModel.InvalidExecutionProfile", executionProfileId));
                this.model.setStatus(EngineStatus.ERROR);
                return;
            }
        }
        
        // A job started locally gets its profile attached and is bootstrapped. A worker-agent
        // engine keeps its job but restarts through initializeEngine with its own profile, as the
        // existing comment says.
        if (this.model.getWorkerAgentOnly() == false) {
            LOGGER.info("Initializing " + this.model + " for " + bootstrappableJob.getJobModel());
            bootstrappableJob.setExecutionProfile(executionProfileModel);
            bootstrapJob(bootstrappableJob);
        } else {
            // worker-agent-only engines just start and register the Java app
            LOGGER.info("Initializing " + this.model);
            initializeEngine();
        }
    }
    
    /**
     * Moves a STANDBY engine back to NOT_INITIALIZED when its mode, profile or licence source
     * changed, so run() restarts it in the same tick. On the first standby with a profile, the
     * profile is captured and one restart is forced, and later standbys restart only when the id
     * or last-updated date differ.
     */
    private void enforceExecutionPrerequisites() {
        

        if (executionMode == null ||
            !executionMode.equals(model.getSupportedExecutionMode())) {
            executionMode = model.getSupportedExecutionMode();
            // we need to re-initialize if the user decides to execute jobs differently
            if (model.getStatus().equals(EngineStatus.STANDBY)) {
                model.setStatus(EngineStatus.NOT_INITIALIZED);
            }
        }

        // verify Execution Profile, modification date can be used
        if (model.getExecutionProfileId() != null && !model.getExecutionProfileId().trim().equals("")) { 
            if (model.getStatus().equals(EngineStatus.STANDBY)) {
                ExecutionProfileModel currentExecutionProfile = serverApplication.getServerExecutionProfiles().get(model.getExecutionProfileId());
                if (currentExecutionProfile != null) {
                    if (initializationExecutionProfile == null) {
                        // first time the Engine goes in standby, keep the values for the next comparison
                        initializationExecutionProfile = currentExecutionProfile;
                        model.setStatus(EngineStatus.NOT_INITIALIZED);
                    } else {
                        if (!initializationExecutionProfile.getId().equals(currentExecutionProfile.getId()) ||
                            initializationExecutionProfile.getStatus().getLastUpdatedDate() != currentExecutionProfile.getStatus().getLastUpdatedDate())  {
                            // profile changed, re-initialize
                            initializationExecutionProfile = currentExecutionProfile;
                            model.setStatus(EngineStatus.NOT_INITIALIZED);
                        }
                    }
                } else if (initializationExecutionProfile != null) {
                    model.setStatus(EngineStatus.NOT_INITIALIZED);
                } 
            }
        } else if (initializationExecutionProfile != null) {
            model.setStatus(EngineStatus.NOT_INITIALIZED);
            initializationExecutionProfile = null;
        }

        // re-initialize when the Nuix licence source version changed
        if (model.getSupportedExecutionMode().equals(ExecutionMode.AUTOMATE_NUIX)) {
            if (model.getStatus().equals(EngineStatus.STANDBY)) {
                NuixLicenseSourceModel currentNuixLicenceSource = null;
                NuixLicenseSourceModel licenceSource = null;
                if (serverApplication.getServerNuixLicenceSources() != null) {
                    currentNuixLicenceSource = serverApplication.getServerNuixLicenceSources().get(model.getNuixLicenceSourceId());
                }
                if (currentNuixLicenceSource != null && runTimeNuixLicenceSource != null) {
                    if (currentNuixLicenceSource.getVersion().equals(runTimeNuixLicenceSource.getVersion()) == false) {
                        model.setStatus(EngineStatus.NOT_INITIALIZED);
                    }
                } else {
                    model.setStatus(EngineStatus.NOT_INITIALIZED);
                }
            }
        }
    }
    
    /**
     * Reports the end of the engine's licence session once: a SESSION_END event with the current
     * UTC time and the session id is forwarded to the server, then the id is cleared so later
     * calls do nothing.
     */
    private void handleEngineStandbyShutdownSessionEvent() {
        if (model.getLicenseSessionId() != null) {
            EventInfo engineSessionEndEventInfo = new EventInfo();
            engineSessionEndEventInfo.setDate(DateTime.now(DateTimeZone.UTC).getMillis());
            engineSessionEndEventInfo.setType(Type.SESSION_END);
            engineSessionEndEventInfo.setSessionId(model.getLicenseSessionId());
            
            SessionResource serverSessionResource = serverApplication.getSessionResource();
            if (serverSessionResource != null) {
                serverSessionResource.addEvent(engineSessionEndEventInfo);
            }
            
            model.setLicenseSessionId(null);
        }
    }
    
    /**
     * One timer tick, with a fixed order. Restart prerequisites are checked first, so status
     * changes act in the same tick. Handler threads are started without waiting. An INITIALIZED
     * engine is sent to standby, its job and stub are dropped and its licence session is ended.
     * Any error, warning or uninitialized status then triggers a new start. Every Throwable is
     * caught, because an exception escaping a TimerTask would end the timer's thread.
     */
    @Override
    public synchronized void run() {
        try {
            enforceExecutionPrerequisites();
            
            handleEngineWork();

            if (model.getStatus() == EngineStatus.INITIALIZED) {
                LOGGER.info("Asking " + model + " to stand by");
                bootstrappableJob = null;
                if (engineStub != null) {
                    model = engineStub.standby();
                    handleEngineStandbyShutdownSessionEvent();
                } else {
                    model.setStatus(EngineStatus.STANDBY);
                }
                // Without a stub, later ticks' handlers do nothing until a new start looks one up.
                engineStub = null;
            }

            if (model.getStatus() == EngineStatus.ERROR ||
                model.getStatus() == EngineStatus.WARNING ||
                model.getStatus() == EngineStatus.NOT_INITIALIZED) {
                initializeEngineJob();

            }
        } catch (Throwable t) {
            LOGGER.warn("EngineWorker " + model + " error", t);
        }
    }

    /**
     * Final teardown: shutdown(true) drops the job and marks the worker as shutting down, and
     * cancel() removes this task from its timer.
     */
    @Override
    public synchronized void close () {
        LOGGER.info("Closing " + model);
        shutdown(true);
        cancel();
    }
    
    public JobModel getJobModel() {
        if (bootstrappableJob == null) {
            return null;
        } 
        return bootstrappableJob.getJobModel();
    }

    public void pingEngine() throws RemoteException {
        if (engineStub != null) {
            engineStub.ping();
        }
    }
    
    /**
     * A missing stub surfaces as a RemoteException with the nonresponsive message instead of a
     * NullPointerException.
     */
    public void runBootstrappedJob() throws RemoteException {
        try {
            EngineModel remoteModel = engineStub.runBootstrappedJob();
            if (remoteModel != null) {
                model = remoteModel;
            }
        } catch (NullPointerException e) {
            throw new RemoteException(iu.getString("EngineModel.NonResponsive"));
        }
    }

    /**
     * Returns null when the engine cannot be reached or no stub is held; the error is logged.
     */
    public synchronized RunningLogEventsModel getRunningLog() {
        try {
            RunningLogEventsModel runningLog = engineStub.getRunningLog();
            return runningLog;
        } catch (RemoteException | NullPointerException e) {
            LOGGER.error("Cannot get job running log, " + ExceptionUtils.getExceptionPrintableMessage(e));
            return null;
        }
    }
    
    public synchronized List<OperationMimeTypeStats> getOperationMimeTypeStats() {
        try {
            List<OperationMimeTypeStats> operationStats = engineStub.getOperationMimeTypeStats();
            return operationStats;
        } catch (RemoteException | NullPointerException e) {
            LOGGER.error("Cannot get job operations mime type stats, " + ExceptionUtils.getExceptionPrintableMessage(e));
            return null;
        }
    }

    /**
     * Runs every handler once more first, so the server has all logs, events and consumption
     * before the engine resets its finished state. On Windows the service is uninstalled and its
     * wrapper files deleted. An interrupt or a missing stub comes back as a RemoteException with
     * the nonresponsive message.
     */
    public synchronized void acknowledgeFinishedStatus() throws RemoteException {
        synchronized (this) {
            try {
                finalHandleEngineWork();

                EngineModel remoteModel = engineStub.acknowledgeFinishedStatus();
                if (remoteModel != null) {
                    model = remoteModel;
                }
            } catch (NullPointerException | InterruptedException  e) {
                LOGGER.error("Error acknowledgeFinishedStatus", e);
                Thread.currentThread().interrupt();
                throw new RemoteException(iu.getString("EngineModel.NonResponsive"));
            }
            
            if (ServerConfiguration.getOsWindows()) {
                uninstallService(true);
                deleteServiceLogs(true);
            }
        }
    }

    /**
     * Drains only session events and consumption before the worker agent acknowledges completion,
     * then removes the Windows service and its files like acknowledgeFinishedStatus.
     */
    public synchronized void acknowledgeWorkerAgentJobDone () throws RemoteException {
        synchronized (this) {
            try {
                handleSessionEvents();
                handleConsumption();
                EngineModel remoteModel = engineStub.acknowledgeWorkerAgentJobDone();
                if (remoteModel != null) {
                    model = remoteModel;
                }
            } catch (NullPointerException e) {
                throw new RemoteException(iu.getString("EngineModel.NonResponsive"));
            }

            if (ServerConfiguration.getOsWindows()) {
                uninstallService(true);
                deleteServiceLogs(true);
            }
        }
    }
    
    public synchronized void shutdown() {
        shutdown(false);
    }
    
    /**
     * With untrackRunningJob the job is forgotten and isShuttingDown is set, which also aborts a
     * start waiting in getEngineStub. The steps run in order: ask the engine to shut down, end its
     * licence session, drain its events, wait up to the shutdown timeout, force-kill the JVM, kill
     * by signature, and unbind the registry name.
     */
    public synchronized void shutdown (boolean untrackRunningJob) {
        if (untrackRunningJob) {
            bootstrappableJob = null;
            model.setRunningJobId(null);
            model.setRunningJobId(null);
            model.setBootstrappingJobId(null);
            isShuttingDown = true;
        }
        logLocation = null;
        if (engineStub != null) {
            try {
                LOGGER.info("Shutting down " + model);
                engineStub.shutdown();
                
                // These calls need the stub, so they run after the remote shutdown but before
                // engineStub is cleared; if the remote shutdown throws, they are skipped.
                handleEngineStandbyShutdownSessionEvent();
                handleSessionEvents();
                handleConsumption();
                
                engineStub = null;
            } catch (Exception e) {
                LOGGER.warn("Cannot ask " + model + " to shutdown", e);
            }
        }
        try {
            if (jvmProcess != null && jvmProcess.isAlive()) {
                try {
                    LOGGER.info("Waiting for process to shutdown");
                    jvmProcess.waitFor(configuration.getEngineShutdownTimeout(), TimeUnit.MILLISECONDS);
                } catch (InterruptedException e) {
                    LOGGER.warn("Cannot wait for " + model + " to shutdown");
                    Thread.currentThread().interrupt();
                }
            }
            if (jvmProcess != null && jvmProcess.isAlive()) {
                LOGGER.warn("JVM " + model + " was alive, destroying");
                jvmProcess.destroyForcibly();
            } else {
                LOGGER.info("JVM " + model + " not running");
            }
            // Runs even when jvmProcess is gone, to catch service-launched or leftover JVMs that
            // carry this engine's signature.
            killJavaProcess();
        } catch (Exception e) {
            LOGGER.warn("Cannot stop " + model + " Java process", e);
        }
        try {
            LOGGER.info("Attempting to unbind previous engine");
            serverApplication.getServerWorker().getRegistry().unbind(model.getId());
            engineStub = null;
        } catch (Exception ex) {
            LOGGER.warn("Cannot unbind previous engine, " + ex.getMessage());
        }

    }

    /**
     * Call the remote abort method and handle connection exceptions
     *
     * @throws RemoteException  fatal connection exceptions
     */
    public synchronized void abort() throws RemoteException {
        EngineModel remoteModel = null;
        try {
            remoteModel = engineStub.abort();
            
            handleSessionEvents();
            handleConsumption();
        } catch (RemoteException | NullPointerException e) {
            model.setError(iu.getString("EngineModel.NonResponsive"));
            model.setStatus(EngineStatus.ERROR);
            LOGGER.warn("Asked to abort " + model + ". Because it is in an Error state, cancelling entirely");
            shutdown(true);
            isShuttingDown = false;
            engineStub = null;
            model.setStatus(EngineStatus.NOT_INITIALIZED);
        }
        if (remoteModel != null) {
            model = remoteModel;
        }

    }
    
    /**
     * Call the remote skipOperation method and handle connection exceptions
     * @param operationId skip a non processing operation by operation id
     *
     * @throws RemoteException  fatal connection exceptions
     */
    public synchronized void skipOperation(int operationId) throws RemoteException {
        EngineModel remoteModel = null;
        try {
            remoteModel = engineStub.skipOperation(operationId);
        } catch (RemoteException | NullPointerException e) {
            model.setError(iu.getString("EngineModel.NonResponsive"));
            model.setStatus(EngineStatus.ERROR);
            LOGGER.warn("Asked to skip operation for " + model + ". Because it is in an Error state, cancelling entirely");
            shutdown(true);
            isShuttingDown = false;
            engineStub = null;
            model.setStatus(EngineStatus.NOT_INITIALIZED);
        }
        if (remoteModel != null) {
            model = remoteModel;
        }
    }
    
    /**
     * Stops execution and keeps the results collected so far
     * 
     * @throws RemoteException when the engine is not responsive
     */
    public synchronized void stop() throws RemoteException {
        EngineModel remoteModel = null;
        try {
            remoteModel = engineStub.stop();
            handleSessionEvents();
            handleConsumption();
        } catch (RemoteException | NullPointerException e) {
            model.setError(iu.getString("EngineModel.NonResponsive"));
            model.setStatus(EngineStatus.ERROR);
            throw new RemoteException(iu.getString("EngineModel.NonResponsive"));
        }
        if (remoteModel != null) {
            model = remoteModel;
        }
    }

    /**
     * Call the remote pause method and handle connection exceptions
     *
     * @throws RemoteException  fatal connection exceptions
     */
    public synchronized void pause() throws RemoteException {
        EngineModel remoteModel = null;
        try {
            remoteModel = engineStub.pauseJob();
            handleSessionEvents();
            handleConsumption();
            handleConsumption();
            // clear the resource pool association of the paused job
            if (bootstrappableJob != null && 
                bootstrappableJob.getJobModel() != null) {
                bootstrappableJob.getJobModel().setResourcePoolId("");
            }
        } catch (RemoteException | NullPointerException e) {
            model.setError(iu.getString("EngineModel.NonResponsive"));
            model.setStatus(EngineStatus.ERROR);
            throw new RemoteException(iu.getString("EngineModel.NonResponsive"));
        }
        if (remoteModel != null) {
            model = remoteModel;
        }
    }
    
    /**
     * Grace period for pings during a job: after 5000 ms without a successful ping a warning is
     * logged. Past the configured keep-alive the job is dropped and the engine marked failed. With
     * a keep-alive of 30000 ms, a 12000 ms gap logs "Left 18000 ms" and a 31000 ms gap fails the
     * engine. If no ping ever succeeded, the gap is the whole current epoch time, so it fails at
     * once.
     */
    synchronized void keepAliveCheck() {
        long lastPingAge = DateTime.now(DateTimeZone.UTC).getMillis() - lastKeepAlivePing;
        if (lastPingAge > 5000) {
            LOGGER.warn(model + " did not receive ping response in the last " + lastPingAge + " ms. Left " + (configuration.getEngineKeepAlive() - lastPingAge) + " ms. Last ping response at " + new DateTime(lastKeepAlivePing).toString("HH:mm:ss"));
        }
        if (lastPingAge > configuration.getEngineKeepAlive()) {
            LOGGER.error(model + " did not receive ping response in the last " + lastPingAge + " ms. Left " + (configuration.getEngineKeepAlive() - lastPingAge) + " ms. Last ping response at " + new DateTime(lastKeepAlivePing).toString("HH:mm:ss"));
            bootstrappableJob = null;
            model.setError(iu.getString("EngineModel.NonResponsive"));
            model.setStatus(EngineStatus.ERROR);
        }
    }

    /**
     * The local job model is replaced before the remote call, so it keeps the new model even when
     * the engine cannot be reached; a missing stub surfaces as a RemoteException.
     */
    public JobModel updateJobModel(JobModel newJobModel) throws RemoteException {
        // keep a local copy as well
        try {
            if (bootstrappableJob != null) {
                bootstrappableJob.setJobModel(newJobModel);
            }
            JobModel updatedJobModel = engineStub.updateJobModel(newJobModel);
            return updatedJobModel;
        } catch (NullPointerException e) {
            throw new RemoteException(iu.getString("EngineModel.NonResponsive"));
        }
    }
}
