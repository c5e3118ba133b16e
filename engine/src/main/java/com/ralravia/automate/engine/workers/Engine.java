/*
 * Runs one bootstrapped workflow job inside an engine process for a server that drives it over
 * RMI. The constructor binds this object in the local registry and starts a keep-alive timer.
 * configure stores the job and licences, then initializeNuixEngine builds the Nuix engine, session
 * parameters, licence session and WorkflowExecution on a background thread. The shared EngineModel
 * in model is the status record each remote call returns, moving through INITIALIZING, PENDING,
 * RUNNING, FINISHED or ERROR. The workflow listener feeds operation events, utilization and logs
 * into the JobWorker, and the server drains them with the remove and get*Logs calls.
 */
package com.ralravia.automate.engine.workers;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.google.common.reflect.TypeToken;
import com.ralravia.automate.dropwizard.utils.resources.VersionResources;
import com.ralravia.automate.engine.EngineApplication;
import com.ralravia.automate.engine.EngineConfiguration;
import com.ralravia.automate.engine.nuix.EngineFactory;
import com.ralravia.automate.engine.nuix.NuixLicenseException;
import com.ralravia.automate.engine.utils.ExecutionProfileUtils;
import com.ralravia.automate.jar.utils.LibraryUtils;
import com.ralravia.automate.utils.api.internal.automatelicense.AutomateLicenceModel;
import com.ralravia.automate.utils.exceptions.ParameterException;
import com.ralravia.automate.utils.general.ExceptionUtils;
import com.ralravia.automate.utils.general.FileUtils;
import com.ralravia.automate.utils.general.InternationalizationUtils;
import com.ralravia.automate.utils.general.OperationMimeTypeStats;
import com.ralravia.automate.utils.general.SerializationUtils;
import com.ralravia.automate.utils.general.UidUtils;
import com.ralravia.automate.utils.licence.ModuleType;
import com.ralravia.automate.utils.licence.exceptions.LicenceValidationException;
import com.ralravia.automate.utils.licence.services.EventInfo;
import com.ralravia.automate.utils.licence.services.Product;
import com.ralravia.automate.utils.logging.LogHandler;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.models.api.dataset.DataRepository;
import com.ralravia.automate.utils.models.api.engine.EngineStatus;
import com.ralravia.automate.utils.models.api.filelibrary.FileLibraryFile;
import com.ralravia.automate.utils.models.api.job.JobOperationEvent;
import com.ralravia.automate.utils.models.api.job.OperationStatus;
import com.ralravia.automate.utils.models.api.job.Parameter;
import com.ralravia.automate.utils.models.api.nuixlicensesource.RelayType;
import com.ralravia.automate.utils.models.api.nuixlicensesource.SourceType;
import com.ralravia.automate.utils.models.api.thirdparty.ThirdPartyService;
import com.ralravia.automate.utils.models.api.workflowlibrary.WorkflowDynamicUpdate;
import com.ralravia.automate.utils.models.internal.engine.EngineModel;
import com.ralravia.automate.utils.models.internal.event.EventType;
import com.ralravia.automate.utils.models.internal.executionprofile.ExecutionProfileModel;
import com.ralravia.automate.utils.models.internal.job.BootstrappableJob;
import com.ralravia.automate.utils.models.internal.job.JobModel;
import com.ralravia.automate.utils.models.internal.job.RemoteWorkersSpecModel;
import com.ralravia.automate.utils.models.internal.logging.LogEventModel;
import com.ralravia.automate.utils.models.internal.logging.RunningLogEventsModel;
import com.ralravia.automate.utils.models.internal.nuixlicensesource.NuixLicenseSourceModel;
import com.ralravia.automate.utils.nuix.ProfileTypeNuix;
import com.ralravia.automate.utils.nuix.Version;
import com.ralravia.automate.utils.utilization.DiagnosticLevel;
import com.ralravia.automate.utils.utilization.MimeType;
import com.ralravia.automate.utils.utilization.MimeTypeVolume;
import com.ralravia.automate.utils.utilization.NuixCase;
import com.ralravia.automate.utils.utilization.OperationUtilizationModel;
import com.ralravia.automate.utils.utilization.RelativityWorkspace;
import com.ralravia.automate.utils.utilization.consumption.Consumption;
import com.ralravia.automate.utils.workers.EngineStub;
import com.ralravia.automate.utils.workflow.DatasetMetadata;
import com.ralravia.automate.utils.workflow.ExecutionMode;
import com.ralravia.automate.utils.workflow.ExecutionState;
import com.ralravia.automate.utils.workflow.LinkLog;
import com.ralravia.automate.utils.workflow.LogLevel;
import com.ralravia.automate.utils.workflow.ParameterSource;
import com.ralravia.automate.utils.workflow.Parameters;
import com.ralravia.automate.utils.workflow.PreDefinedStaticParameter;
import com.ralravia.automate.utils.workflow.SourceParameter;
import com.ralravia.automate.utils.workflow.SourceParameterSourceType;
import com.ralravia.automate.utils.workflow.StaticParameter;
import com.ralravia.automate.workflow.core.execution.operations.CloseCaseOperation;
import com.ralravia.automate.workflow.core.execution.operations.ConfigureParametersOperation;
import com.ralravia.automate.workflow.core.execution.operations.ConfigureRelativityConnectionOperationImplementation;
import com.ralravia.automate.workflow.core.execution.operations.DataRepositoryOperation;
import com.ralravia.automate.workflow.core.execution.operations.DatasetOperation;
import com.ralravia.automate.workflow.core.execution.operations.GeneratePrintedImagesOperation;
import com.ralravia.automate.workflow.core.execution.operations.OcrOperation;
import com.ralravia.automate.workflow.core.execution.operations.Operation;
import com.ralravia.automate.workflow.core.execution.operations.RelativitySetWorkspaceOperationImplementation;
import com.ralravia.automate.workflow.core.execution.operations.ScheduleEventOperation;
import com.ralravia.automate.workflow.core.execution.operations.ThirdPartyServiceOperation;
import com.ralravia.automate.workflow.core.execution.operations.UseCaseOperation;
import com.ralravia.automate.workflow.core.execution.operations.UseCaseOperationImplementation;
import com.ralravia.automate.workflow.core.execution.operations.WorkerBasedOperation;
import com.ralravia.automate.workflow.core.execution.options.switchlicence.LicenceSourceType;
import com.ralravia.automate.workflow.core.execution.workflow.UserCancelledException;
import com.ralravia.automate.workflow.core.execution.workflow.Workflow;
import com.ralravia.automate.workflow.core.execution.workflow.WorkflowExecution;
import com.ralravia.automate.workflow.core.execution.workflow.WorkflowExecutionEvent;
import com.ralravia.automate.workflow.core.execution.workflow.WorkflowExecutionListener;
import com.ralravia.automate.workflow.core.licence.NuixLicenceFactory;
import com.ralravia.automate.workflow.core.licence.UtilizationUtils;
import com.ralravia.automate.workflow.core.nuix.ExecutionContext;
import com.ralravia.automate.workflow.core.utils.general.OsUtils;
import com.ralravia.automate.workflow.core.utils.nuix.NuixCaseUtils;
import com.ralravia.script.impl.processor.DefaultWorkerBroker;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Type;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.rmi.AlreadyBoundException;
import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import nuix.HistoryEvent;
import nuix.ItemType;
import nuix.ItemTypeUtility;
import nuix.Licence;
import nuix.ProcessingJob;
import nuix.Utilities;
import nuix.WorkerAgent;
import nuix.WorkerAgentStatus;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class Engine implements com.ralravia.automate.workflow.core.execution.workflow.Engine, EngineStub, Closeable {
    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(Engine.class);

    private InternationalizationUtils iu = InternationalizationUtils.getInstance("SchedulerText");
    /**
     * Ceiling that getMaxWorkerCount substitutes when the acquired or target worker count is zero
     * or negative, so the smaller of the two real limits still wins.
     */
    private final int MAX_WORKER_COUNT = 1000;

    /**
     * Registry looked up on the configured local server port; the constructor binds this engine's
     * stub under the engine id and close unbinds that same name.
     */
    private transient Registry registry;
    private EngineApplication engineApplication;
    private EngineConfiguration configuration;
    private EngineModel model;
    private Timer keepAliveTimer;
    private TimerTask keepAliveTimerTask;
    /**
     * UTC epoch millis of the last call that ran updateKeepAlive; keepAliveCheck subtracts it from
     * the current time to get the age of the last ping.
     */
    private long lastKeepAlivePing;
    private NuixLicenseSourceModel nuixLicenceSource;
    /**
     * Single-thread executor, so engine-creation tasks submitted by createEngineFuture run one at
     * a time, each waiting for the previous one to finish.
     */
    private ExecutorService executor = Executors.newSingleThreadExecutor();
    private nuix.engine.Engine engine;
    private ExecutionProfileModel executionProfile;
    private List<SourceParameter> sourceParameters;
    private JobModel jobModel;
    private String username;
    /**
     * Holds the JobWorker built in configure; most remote calls read the running WorkflowExecution
     * and the job model through it.
     */
    private JobWorker currentJobWorker;
    private String message;
    /**
     * Case location and investigation time zone captured by switchLicence before it closes the
     * case, so the case can be reopened on the newly created engine.
     */
    private File lastNuixCaseLocation = null;
    private String lastNuixCaseTimeZone = null;
    /**
     * Set by joinWorkerBroker and stopped by closeNuixEngine; detectRemoteWorkerLogs polls its
     * status for processing jobs.
     */
    private WorkerAgent workerAgent = null;
    private boolean workerAgentOnly;
    private AutomateLicenceModel rampivaLicence;
    /**
     * Replaced whenever a new engine or licence is set up: the old session is closed before a new
     * one is created, and closeNuixEngine closes it and nulls the field.
     */
    private EngineLicenceSession licenceSession;
    private LogHandler logHandler;
    private NuixCase nuixCase;
    private RelativityWorkspace relativityWorkspace;
    /**
     * Created lazily by initializeWorkerBroker and set back to null by shutdownWorkerBroker, so
     * the next initialization starts a fresh broker.
     */
    private DefaultWorkerBroker workerBroker;
    private RemoteWorkersSpecModel remoteWorkersSpecModel;
    /**
     * GUIDs of remote processing jobs already handed to the log handler, so each one starts a
     * worker watch only once; configure resets it for each job.
     */
    private Set<String> seenRemoteJobs;

    /**
     * engineApplicationExecutionMode is the mode the engine really uses, while
     * workflowExecutionMode is the mode the workflow asked for; they differ only when a native
     * workflow is downgraded because its module is not licensed, and runJob logs both in that
     * case.
     */
    private ExecutionMode engineApplicationExecutionMode = ExecutionMode.AUTOMATE_NUIX;
    private ExecutionMode workflowExecutionMode = ExecutionMode.AUTOMATE_NUIX;
    private Map<String, DatasetMetadata> dataSetsMetadata;
    private Map<String, ThirdPartyService> thirdPartyServices;
    private Map<String, DataRepository> dataRepositories;
    private Map<String, FileLibraryFile> fileLibraryFiles;
    private String workflowXml;

    /**
     * Execution log events appended by the workflow listener and drained by getExecutionLogs; both
     * sides go through logsLock, because the listener and the remote call run on different
     * threads.
     */
    private List<LogEventModel> executionLogs;
    private final Object logsLock = new Object();

    /**
     * Registered by the constructor to run close at JVM exit; closeNuixEngine removes it once the
     * engine is closed, so close does not run twice.
     */
    private Thread shutdownHook = null;

    /**
     * Per-job AdditionalFiles folder created before the first operation; the listener deletes its
     * parent job folder when the workflow reaches FINISHED, STOPPED or ERROR.
     */
    private Path additionalFilesTempDirectory;
    /**
     * Set on the first abort and never cleared, so any later abort skips the graceful stop and
     * goes straight to aborting.
     */
    private boolean abortRequested = false;

    /**
     * Decides engineApplicationExecutionMode. It starts from the configured mode; when a job is
     * present, it parses the workflow XML into a throwaway WorkflowExecution to read the mode the
     * workflow wants. A native request falls back to Nuix mode when the native workflows module is
     * not licensed. If the result is Nuix mode but this engine supports only native mode, an
     * IllegalStateException aborts configure. An IOException while parsing leaves the configured
     * mode in place.
     */
    private void evaluateRequiredExecutionMode() {
        // Loads this job's licence info first, because the module check below reads whatever
        // licence info is currently set.
        EngineApplication.getInstance().getLicenceUtils().setLicenceInfo(rampivaLicence.getLicenceInfo());

        engineApplicationExecutionMode = this.engineApplication.getConfiguration().getExecutionMode();

        if (this.jobModel != null) {
            try {
                // The context has no case, utilities or version; it exists only so openWorkflow
                // can parse the XML and expose the workflow's execution mode.
                ExecutionContext executionContext = new ExecutionContext(null, null, null, null, null, false, new Parameters(), this);
                WorkflowExecution workflowExecution = new WorkflowExecution(executionContext);
                workflowExecution.openWorkflow(workflowXml);
                engineApplicationExecutionMode = workflowExecution.getWorkflow().getExecutionMode();
                workflowExecutionMode = engineApplicationExecutionMode;

                if (engineApplicationExecutionMode == ExecutionMode.AUTOMATE_NATIVE &&
                    !EngineApplication.getInstance().getLicenceUtils().getLicenceInfo().getModuleLicensed(ModuleType.AUTOMATE_NATIVE_WORKFLOWS)) {
                    LOGGER.info("Workflow can run in Automate Native mode but license edition does not allow it");
                    engineApplicationExecutionMode = ExecutionMode.AUTOMATE_NUIX;
                }

                // A workflow that ends up needing Nuix cannot run on an engine whose supported
                // mode is native only, so the failure surfaces to the caller of configure instead
                // of during initialization.
                if (engineApplicationExecutionMode == ExecutionMode.AUTOMATE_NUIX &&
                        model.getSupportedExecutionMode().equals(ExecutionMode.AUTOMATE_NATIVE)) {

                    throw new IllegalStateException(iu.getString("Engine.Error.JobRequiresNuix"));
                }

            } catch (IOException e) {
                // A parse failure is not fatal here: the engine keeps the configured mode, and the
                // same XML is opened again and reported during initializeNuixEngine.
                LOGGER.warn("Cannot evaluate execution mode", e);
            }
        }
    }

    /**
     * Copies everything the job needs from the bootstrappable job, resolves the execution mode,
     * records it on the model and then blocks in initializeNuixEngine for up to the configured
     * engine timeout. The licence must be stored before evaluateRequiredExecutionMode runs, since
     * that method reads it. The returned model is the same object later returned by ping and the
     * other calls, so its status reflects how far initialization got within the timeout.
     */
    @Override
    public EngineModel configure(EngineModel engineModel, BootstrappableJob bootstrappableJob, AutomateLicenceModel rampivaLicence, NuixLicenseSourceModel nuixLicenceSource, boolean workerAgentOnly) throws RemoteException {
        LOGGER.info("Received Configure Engine command");

        this.model = engineModel;
        updateKeepAlive();
        this.username = "Automate";

        this.workerAgentOnly = workerAgentOnly;
        engineModel.setWorkerAgentOnly(workerAgentOnly);
        this.executionProfile = bootstrappableJob.getExecutionProfile();
        this.sourceParameters = bootstrappableJob.getSourceParameters();
        this.jobModel = bootstrappableJob.getJobModel();
        this.dataSetsMetadata = bootstrappableJob.getDataSetsMetadata();
        // Third-party services arrive as JSON and are decoded through a TypeToken into a
        // name-keyed map; without JSON the field keeps its previous value, which is null on a
        // fresh engine.
        if (bootstrappableJob.getThirdPartyServicesJson() != null) {
            Type mapType = new TypeToken<Map<String, ThirdPartyService>>(){}.getType();
            this.thirdPartyServices = SerializationUtils.fromDbJson(bootstrappableJob.getThirdPartyServicesJson(), mapType);
        }
        this.dataRepositories = bootstrappableJob.getDataRepositories();
        this.fileLibraryFiles = bootstrappableJob.getFileLibraryFiles();
        this.workflowXml = bootstrappableJob.getWorkflowXml();
        this.rampivaLicence = rampivaLicence;
        if (jobModel != null) {
            // Clears any resource pool id left by an earlier pause before this engine runs the
            // job.
            jobModel.setLastResourcePoolId(null);
            engineModel.setRunningJobId(jobModel.getId());
            // The JobWorker is stamped with this engine's and server's ids so the events and
            // utilizations it collects can be attributed.
            this.currentJobWorker = new JobWorker(jobModel, executionProfile, this);
            this.currentJobWorker.getModel().setEngineId(engineModel.getId());
            this.currentJobWorker.getModel().setServerId(engineModel.getServerId());
        } else {
            // With no job, the engine only initializes to the INITIALIZED state and can be
            // configured again later.
            engineModel.setRunningJobId(null);
        }
        // Seen remote jobs, the log handler and the execution log buffer are reset on every
        // configure, so nothing carries over from a previous job.
        this.seenRemoteJobs = new HashSet<>();
        this.nuixLicenceSource = nuixLicenceSource;
        this.logHandler = LogHandler.getInstance();
        this.executionLogs = new ArrayList<>();

        // Must run after rampivaLicence, jobModel and workflowXml are stored and before
        // initializeNuixEngine, which branches on the mode it sets.
        evaluateRequiredExecutionMode();

        engineModel.setCurrentExecutionMode(engineApplicationExecutionMode);

        initializeNuixEngine();
        return engineModel;
    }

    /**
     * Copies only the scheduling-related settings from the server's model into the held model.
     * Status, running job and acquired workers stay untouched, and the licence source argument is
     * not applied. The same model instance is returned.
     */
    @Override
    public EngineModel updateEngine(EngineModel engineModel, NuixLicenseSourceModel nuixLicenseSource) throws RemoteException {
        LOGGER.info("Received UpdateEngine command");

        this.model.setName(engineModel.getName());
        this.model.setSupportedExecutionMode(engineModel.getSupportedExecutionMode());
        this.model.setTargetNuixWorkers(engineModel.getTargetNuixWorkers());
        this.model.setMinNuixWorkers(engineModel.getMinNuixWorkers());
        this.model.setNuixLicenceSourceId(engineModel.getNuixLicenceSourceId());
        this.model.setPriority(engineModel.getPriority());
        this.model.setExecutionProfileId(engineModel.getExecutionProfileId());
        return this.model;
    }

    public boolean getWorkerAgentOnly() {
        return this.workerAgentOnly;
    }

    /**
     * Returns when the current status equals any listed status, otherwise throws
     * IllegalStateException with the action and model in the message; with no statuses given, it
     * always throws.
     */
    private void assertEngineInAllowedState(String action, EngineStatus... allowedStatuses) throws RemoteException {
        for (EngineStatus allowedStatus : allowedStatuses) {
            if (model.getStatus().equals(allowedStatus)) {
                return;
            }
        }

        throw new IllegalStateException(iu.getFormattedString("Engine.IllegalAction", action, model));
    }

    private void updateKeepAlive() {
        this.lastKeepAlivePing = DateTime.now(DateTimeZone.UTC).getMillis();
    }

    /**
     * Each ping refreshes the keep-alive timestamp; a server that stops pinging for longer than
     * the configured keep-alive makes keepAliveCheck close the application.
     */
    @Override
    public EngineModel ping() throws RemoteException {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Server command: ping");
        }
        updateKeepAlive();
        // Tags log output with the job id once the model shows a running or bootstrapping job.
        updateLogHandlerJobId();
        return model;
    }

    private void updateLogHandlerJobId() {
        if ((model.getRunningJobId() != null || model.getBootstrappingJobId() != null) && logHandler != null) {
            logHandler.setJobId(jobModel.getId());
        }
    }

    /**
     * Resets every job- and engine-specific field the server displays, leaving status and error
     * for the caller to set.
     */
    private void clearModelRunningJob() {
        model.setRunningJobId(null);
        model.setBootstrappingJobId(null);
        model.setLogFile(null);
        model.setAcquiredWorkers(null);
        model.setNuixLicenceType(null);
        model.setNuixVersion(null);
        model.setJavaVersion(null);
        model.setCurrentExecutionMode(null);
    }

    /**
     * Polls once a second while the JobWorker still holds session events, giving up after 80 s;
     * for example, 3 pending events that are drained after 5 s end the wait after five sleeps. An
     * interrupt ends the wait early without the give-up warning.
     */
    private void waitForSessionEvents() {
        if (this.currentJobWorker != null) {
            long sleepStep = 1000;
            long maxSleep = 80000;
            long currentSleep = 0;
            while (this.currentJobWorker.getSessionEventCount() > 0 && currentSleep < maxSleep) {
                try {
                    Thread.sleep(sleepStep);
                    currentSleep += sleepStep;
                } catch (InterruptedException ignored) {
                    break;
                }
            }

            if (currentSleep >= maxSleep) {
                LOGGER.warn("Gave up waiting for " + this.currentJobWorker.getSessionEventCount() + " session events to be picked up");
            }
        }
    }

    /**
     * Only an INITIALIZED engine may go to standby. The licence session id is copied before
     * closeNuixEngine, because closing the engine also closes the session and nulls the field.
     * Pending session events are then waited for, and the application closes after a 100 ms delay
     * so this call can still return the model.
     */
    @Override
    public EngineModel standby() throws RemoteException {
        LOGGER.info("Received StandBy command");
        updateKeepAlive();

        assertEngineInAllowedState("Standby",
                EngineStatus.INITIALIZED);

        clearModelRunningJob();

        if (licenceSession != null) {
            model.setLicenseSessionId(licenceSession.getId());
        }

        model.setStatus(EngineStatus.STANDBY);
        model.setError("");

        // Closing the engine also stops the worker broker and worker agent before the process goes
        // away.
        closeNuixEngine();

        waitForSessionEvents();

        engineApplication.closeWithDelay(100L, "Received StandBy command");
        return model;
    }

    /**
     * Unlike standby, this runs in any state and leaves the model in ERROR. It records the licence
     * session id before closing the engine, waits for session events and closes the application
     * after 100 ms.
     */
    @Override
    public EngineModel shutdown() {
        LOGGER.info("Received Shutdown command");
        updateKeepAlive();

        if (licenceSession != null) {
            model.setLicenseSessionId(licenceSession.getId());
        }

        closeNuixEngine();
        clearModelRunningJob();

        model.setStatus(EngineStatus.ERROR);

        waitForSessionEvents();

        engineApplication.closeWithDelay(100L, "Received Shutdown command");
        return model;
    }

    /**
     * Returns at once; the abort runs on a named background thread in three phases. The first
     * abort asks for a graceful stop and waits up to the configured abort timeout in 100 ms steps.
     * It then aborts the workflow and waits up to 5000 ms. Finally it waits in 1 s steps until no
     * workflow events are active. At the end it logs an error, marks the job ERROR and the engine
     * FINISHED, so the next getRunningJobStatus poll reports completion.
     */
    @Override
    public EngineModel abort() {
        LOGGER.info("Received Abort command");
        // Captured before the thread starts, so the abort keeps acting on this execution even if
        // currentJobWorker's execution changes meanwhile.
        WorkflowExecution stopWorkflowExecution = currentJobWorker.getWorkflowExecution();

        Thread abortWorkThread = new Thread(() -> {

            if (!abortRequested) {
                try {
                    abortRequested = true;
                    LOGGER.info("Attempting to stop gracefully first");
                    stopWorkflowExecution.stopWorkflow();

                    // Example: a configured abort timeout of 3000 ms allows at most 30 sleeps of
                    // 100 ms while the workflow still reports running.
                    int timeoutIncrement = 100;
                    int timeout = 0;
                    while (timeout < configuration.getEngineAbortTimeout() && stopWorkflowExecution.isWorkflowRunning()) {
                        Thread.sleep(timeoutIncrement);
                        timeout += timeoutIncrement;
                    }
                } catch (Exception e) {
                    LOGGER.warn("Cannot stop gracefully", e);
                }
            } else {
                LOGGER.info("Received more than 1 abort requests, skipping attempt at graceful stop");
            }

            // The hard abort always runs, even after a successful graceful stop, with a fixed 5000
            // ms wait (50 steps of 100 ms).
            int timeoutIncrement = 100;
            int timeout;
            try {
                LOGGER.info("Attempting to abort");
                stopWorkflowExecution.abortWorkflow();

                timeout = 0;
                int abortTimeout = 5000;
                while (timeout < abortTimeout && stopWorkflowExecution.isWorkflowRunning()) {
                    Thread.sleep(timeoutIncrement);
                    timeout += timeoutIncrement;
                }
            } catch (Exception e) {
                LOGGER.warn("Error encountered while aborting", e);
            }

            // The loop rereads the execution from the JobWorker each time and exits when it is
            // null or has no active events.
            boolean waitingForActiveEvents = true;
            try {
                while (waitingForActiveEvents) {
                    if (currentJobWorker.getWorkflowExecution() == null) {
                        waitingForActiveEvents = false;
                        LOGGER.warn("Workflow execution is null");
                    } else if (currentJobWorker.getWorkflowExecution().getActiveEventsCount() > 0) {
                        LOGGER.info("Waiting for workflow events to finish ...");
                        Thread.sleep(1000);
                    } else {
                        LOGGER.warn("No workflow events to wait for.");
                        waitingForActiveEvents = false;
                    }
                }
            } catch (Exception e) {
                LOGGER.warn("Error encountered while waiting for events", e);
            }
            // These final steps run even when any phase above failed, since each phase catches its
            // own exceptions.
            stopWorkflowExecution.log(iu.getString("Engine.ExecutionAborted"), LogLevel.ERROR);
            currentJobWorker.getModel().setExecutionState(ExecutionState.ERROR);
            model.setStatus(EngineStatus.FINISHED);
        });
        abortWorkThread.setName("Automate Engine - Abort Job " + this.currentJobWorker.getModel().getId());
        abortWorkThread.start();

        return model;
    }

    /**
     * Passes the operation id to the workflow execution, which decides what skipping means; the
     * model is returned unchanged.
     */
    @Override
    public EngineModel skipOperation(int operationId) {
        LOGGER.info("Received Skip Operation command");
        WorkflowExecution workflowExecution = currentJobWorker.getWorkflowExecution();
        workflowExecution.skipOperation(operationId);
        return model;
    }

    /**
     * Requests a stop and shows the job as STOPPING; getRunningJobStatus later sees the
     * execution's own STOPPED state once the workflow halts.
     */
    @Override
    public EngineModel stop() {
        LOGGER.info("Received Stop command");
        WorkflowExecution stopWorkflowExecution = currentJobWorker.getWorkflowExecution();
        stopWorkflowExecution.stopWorkflow();
        currentJobWorker.getModel().setExecutionState(ExecutionState.STOPPING);
        return model;
    }

    /**
     * Requests a pause and shows PAUSING; getRunningJobStatus saves the workflow state once the
     * execution reports PAUSED.
     */
    @Override
    public EngineModel pauseJob() {
        WorkflowExecution pauseWorkflowExecution = currentJobWorker.getWorkflowExecution();
        pauseWorkflowExecution.pauseWorkflow();
        currentJobWorker.getModel().setExecutionState(ExecutionState.PAUSING);

        // Copies the current resource pool id into lastResourcePoolId; configure clears that field
        // when the engine is configured for a job again.
        String currentResourcePoolId = currentJobWorker.getModel().getResourcePoolId();
        currentJobWorker.getModel().setLastResourcePoolId(currentResourcePoolId);

        return model;
    }

    /**
     * Probes the broker's configured bind address and port by opening a ServerSocket and closing
     * it at once. An address or port already in use makes the constructor throw an IOException,
     * which initializeWorkerBroker counts as a failed attempt. A missing bind address, a missing
     * port or a port that is not an integer skips the probe. The bind address is resolved before
     * the port is checked, so an unresolvable address throws even when no port is set.
     */
    private void testAvailablePort(Map<String, Object> workerBrokerOptions) throws IOException {
        Object bindAddress = workerBrokerOptions.get("bindAddress");
        Object port = workerBrokerOptions.get("port");

        if (bindAddress == null) {
            LOGGER.info("Skip testing port availability because bindAddress is " + bindAddress);
            return;
        }

        // Resolving a bad host name throws UnknownHostException, an IOException, which ends this
        // attempt in the caller.
        InetAddress bindAddr = InetAddress.getByName(bindAddress.toString());

        if (port == null) {
            LOGGER.info("Skip testing port availability because port is " + port);
            return;
        }

        int portNum;
        try {
            portNum = Integer.parseInt(port.toString());
        } catch (NumberFormatException ex) {
            LOGGER.info("Skip testing port availability because port is " + port);
            return;
        }

        // have a port, so test its availability
        LOGGER.info("Testing port availability " + bindAddr + ":" + portNum);
        // finally closes the probe socket, so the port is free again for the broker's own bind.
        ServerSocket ss = null;
        try {
            // the default backlog (50) for the constructor Ok here
            ss = new ServerSocket(portNum, 50, bindAddr);
            LOGGER.info("Port is available");
        } finally {
            if (ss != null) {
                ss.close();
            }
        }
    }

    /**
     * Starts the local worker broker for jobs that may use remote workers and publishes its real
     * address in the job model. A job whose spec disables remote workers skips it, and an already
     * running broker is left as is. Start-up is retried up to the configured number of attempts;
     * for example, with 3 attempts, failures on attempts 0 and 1 only warn, and a failure on
     * attempt 2 appends to the model error and throws. With zero attempts the loop never runs and
     * no broker starts.
     */
    private void initializeWorkerBroker() throws IOException {
        if (jobModel == null) return;
        remoteWorkersSpecModel = jobModel.getRemoteWorkersSpec();
        // A null spec does not skip: only a spec that exists and says not to use remote workers
        // prevents the broker from starting.
        if (remoteWorkersSpecModel != null && !remoteWorkersSpecModel.getUseRemoteWorkers()) {
            LOGGER.info("Skipping starting of Worker Broker for " + model);
            return;
        }
        if (workerBroker == null) {
            workerBroker = new DefaultWorkerBroker();
        }
        if (!workerBroker.isRunning()) {
            for (int tryAttempt = 0; tryAttempt < engineApplication.getConfiguration().getWorkerBrokerInitAttempts(); tryAttempt++) {
                try {
                    Map<String, Object> workerBrokerOptions = engineApplication.getWorkerBrokerOptions();
                    LOGGER.info("Starting " + model + " Worker Broker " + SerializationUtils.toJson(workerBrokerOptions));
                    testAvailablePort(workerBrokerOptions);
                    workerBroker.start(workerBrokerOptions);
                    InetSocketAddress address = workerBroker.getAddress();
                    // The local variable shadows the field: the job model receives the broker's
                    // bound IP and port, while the field keeps the spec read on entry.
                    RemoteWorkersSpecModel remoteWorkersSpecModel = new RemoteWorkersSpecModel(
                            address.getAddress().getHostAddress(),
                            address.getPort()
                    );
                    // joinWorkerBroker on worker-agent-only engines connects to the address stored
                    // here through the job model.
                    if (jobModel != null) {
                        jobModel.setRemoteWorkersSpec(remoteWorkersSpecModel);
                    }
                    LOGGER.info("Started " + model + " Worker Broker on IP: " + remoteWorkersSpecModel.getWorkerBrokerIp() + ", port: " + remoteWorkersSpecModel.getWorkerBrokerPort());
                    break;
                } catch (IOException e) {
                    if (tryAttempt == engineApplication.getConfiguration().getWorkerBrokerInitAttempts() - 1) {
                        LOGGER.error("Cannot start Engine Worker Broker", e);
                        model.appendErrorLine("Cannot start Engine Worker Broker, " + ExceptionUtils.getExceptionPrintableMessage(e));
                        throw new IOException("Cannot start Engine Worker Broker", e);
                    } else {
                        LOGGER.warn("Cannot start Engine Worker Broker, " + e.getMessage());
                    }
                }

            }
        }
    }

    /**
     * Stops the broker only while it is running and then drops the reference; a broker that is not
     * running is kept.
     */
    private void shutdownWorkerBroker() {
        if (workerBroker != null && workerBroker.isRunning()) {
            try {
                workerBroker.stop();
            } catch (Exception e) {
                LOGGER.warn("Cannot stop Worker Broker", e);
            }
            workerBroker = null;
        }
    }

    /**
     * Builds everything the job needs on a named thread, and the caller waits for it up to the
     * configured engine timeout. The thread closes any previous engine, creates a new one in Nuix
     * mode and records versions and licence data. Without a job it ends INITIALIZED. Otherwise it
     * merges parameters, creates the execution context, licence session and WorkflowExecution,
     * opens the saved state or workflow XML and ends PENDING. A licence shortfall ends WARNING,
     * any other failure ERROR, and a timeout also sets ERROR and interrupts the thread.
     */
    private void initializeNuixEngine() {
        model.setStatus(EngineStatus.INITIALIZING);
        // Captures the outer instance for the anonymous Runnable, where this would refer to the
        // Runnable itself.
        Engine rampivaEngine = this;

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Releases any engine, broker and licence session left from an earlier
                    // initialization before acquiring a new licence.
                    closeNuixEngine();
                    if (engineApplicationExecutionMode == ExecutionMode.AUTOMATE_NUIX) {
                        // Falls back to a minimum of one worker when no model is set; otherwise
                        // the model's minimum is passed to createEngine, which rejects an engine
                        // with fewer workers.
                        int minWorkers = 1;
                        if (model != null) {
                            minWorkers = model.getMinNuixWorkers();
                        }
                        engine = createEngine(
                                username,
                                nuixLicenceSource.getFilter(),
                                nuixLicenceSource.getSourceType(),
                                nuixLicenceSource.getRelayType(),
                                model.getTargetNuixWorkers(),
                                minWorkers,
                                nuixLicenceSource.getServerName(),
                                nuixLicenceSource.getServerPort(),
                                nuixLicenceSource.getUsername(),
                                nuixLicenceSource.getPassword(),
                                nuixLicenceSource.getWhitelistedCertFingerprints());
                        model.setEngineVersion(engine.getVersion());
                        model.setAcquiredWorkers(engine.getLicence().getWorkers());
                        model.setNuixVersion(engine.getVersion());
                    }

                    // The Java vendor and runtime version are recorded in both modes; the Nuix
                    // version fields are filled only in Nuix mode.
                    model.setJavaVersion(System.getProperty("java.vendor") + " " + System.getProperty("java.runtime.version"));
                    model.setCurrentExecutionMode(engineApplicationExecutionMode);
                    model.setError(null);
                    // A failure to read the licence short name is kept in the model error but does
                    // not stop initialization.
                    if (engineApplicationExecutionMode == ExecutionMode.AUTOMATE_NUIX) {
                        try {
                            model.setNuixLicenceType(engine.getUtilities().getLicence().getShortName());
                        } catch (Exception e) {
                            LOGGER.warn("Cannot set license details", e);
                            model.setError(e.getLocalizedMessage());
                        }
                    }

                    LOGGER.info(model + " Initialized");

                    // Without a job, the engine is only prepared and waits as INITIALIZED; nothing
                    // below runs.
                    if (jobModel == null) {
                        model.setStatus(EngineStatus.INITIALIZED);
                        return;
                    }
                    // Warnings and soft errors are cleared so a resumed or reconfigured job starts
                    // without those left from an earlier run.
                    jobModel.getWarnings().clear();
                    jobModel.getSoftErrors().clear();

                    // Job submission parameters go in first, with their source marked as
                    // JOB_SUBMISSION.
                    Parameters sessionParameters = new Parameters();
                    for (Parameter parameterModel : jobModel.getSessionParameters()) {
                        LOGGER.info("Setting Job Submission parameter " + parameterModel.getName());
                        StaticParameter sessionParameter = new StaticParameter(parameterModel);
                        sessionParameter.setSource(ParameterSource.JOB_SUBMISSION);
                        sessionParameters.put(sessionParameter);
                    }

                    if (sourceParameters == null) {
                        sourceParameters = new ArrayList<>();
                    }

                    // The execution profile's workflow parameters are appended to the source list
                    // as EXECUTION_PROFILE entries, so they compete in the priority merge below.
                    Map<String, String> executionProfileWorkflowParameters = executionProfile.getWorkflowParameters();
                    if (executionProfileWorkflowParameters != null) {
                        for (String parameterName : executionProfileWorkflowParameters.keySet()) {
                            String parameterValue = executionProfileWorkflowParameters.get(parameterName);
                            sourceParameters.add(new SourceParameter(parameterName, parameterValue, SourceParameterSourceType.EXECUTION_PROFILE));
                        }
                    }

                    Set<String> parameterNames = new HashSet<>();
                    Map<String, SourceParameter> matterParameters = new HashMap<>();
                    Map<String, SourceParameter> clientParameters = new HashMap<>();
                    Map<String, SourceParameter> clientPoolParameters = new HashMap<>();
                    Map<String, SourceParameter> executionProfileParameters = new HashMap<>();

                    //Group parameters according to name and source
                    for (SourceParameter parameter : sourceParameters) {
                        // Each source type keeps one entry per name; a later entry with the same
                        // name and source overwrites an earlier one in its map. Source types
                        // outside these four cases are recorded by name only.
                        parameterNames.add(parameter.getName());
                        switch (parameter.getSourceType()) {
                            case MATTER:
                                matterParameters.put(parameter.getName(), parameter);
                                break;
                            case CLIENT:
                                clientParameters.put(parameter.getName(), parameter);
                                break;
                            case CLIENT_POOL:
                                clientPoolParameters.put(parameter.getName(), parameter);
                                break;
                            case EXECUTION_PROFILE:
                                executionProfileParameters.put(parameter.getName(), parameter);
                                break;
                        }
                    }

                    //Get parameter definition according to priority Matter > Client > Client Pool > Execution Profile
                    for (String parameterName : parameterNames) {
                        // Candidates are applied from lowest to highest priority, each later one
                        // replacing the current choice and adding a superseded message. Example: a
                        // name defined by CLIENT and MATTER first takes the client value, then the
                        // matter value replaces it with one message saying CLIENT was superseded
                        // by MATTER.
                        SourceParameter usableParameter = null;
                        List<String> messages = new ArrayList<>();

                        SourceParameter matterParameter = matterParameters.get(parameterName);
                        SourceParameter clientParameter = clientParameters.get(parameterName);
                        SourceParameter clientPoolParameter = clientPoolParameters.get(parameterName);
                        SourceParameter executionProfileParameter = executionProfileParameters.get(parameterName);

                        if (executionProfileParameter != null){
                            usableParameter = executionProfileParameter;
                        }
                        if (clientPoolParameter != null){
                            if (usableParameter != null){
                                messages.add(iu.getFormattedString(
                                        "Parameter.Superseded",
                                        usableParameter.getSourceType().toString(),
                                        parameterName,
                                        SourceParameterSourceType.CLIENT_POOL));
                            }
                            usableParameter = clientPoolParameter;
                        }
                        if(clientParameter != null){
                            if (usableParameter != null){
                                messages.add(iu.getFormattedString(
                                        "Parameter.Superseded",
                                        usableParameter.getSourceType().toString(),
                                        parameterName,
                                        SourceParameterSourceType.CLIENT));
                            }
                            usableParameter = clientParameter;
                        }
                        if (matterParameter != null){
                            if (usableParameter != null){
                                messages.add(iu.getFormattedString(
                                        "Parameter.Superseded",
                                        usableParameter.getSourceType().toString(),
                                        parameterName,
                                        SourceParameterSourceType.MATTER));
                            }
                            usableParameter = matterParameter;
                        }

                        // A name whose only entries have a source type outside the four handled
                        // cases has no candidate and is skipped.
                        if(usableParameter == null) continue;

                        // The superseded messages travel with the chosen parameter, so the
                        // workflow can report which sources were overridden.
                        usableParameter.setMessages(messages);
                        sessionParameters.put(usableParameter);
                    }

                    // Defaults fill gaps only: a default is skipped when a parameter of that name
                    // already exists with a non-empty value. Example: an existing parameter with
                    // an empty value is replaced by its default, while one with a value is kept.
                    List<Parameter> defaultParameters = jobModel.getDefaultParameters();
                    if (defaultParameters != null) {
                        for (Parameter defaultParameter : defaultParameters) {
                            LOGGER.info("Setting Default  " + defaultParameter.getName());
                            PreDefinedStaticParameter parameter = new PreDefinedStaticParameter(defaultParameter.getName(),
                                    defaultParameter.getValue(),
                                    defaultParameter.getDescription(),
                                    defaultParameter.getRegex());
                            parameter.setFriendlyName(defaultParameter.getFriendlyName());
                            parameter.setUserDisplayableValue(defaultParameter.getUserDisplayableValue());
                            parameter.setSource(defaultParameter.getSource());
                            com.ralravia.automate.utils.workflow.Parameter existingParameter
                                    = sessionParameters.get(parameter.getName());
                            if (existingParameter != null && !existingParameter.getValue().isEmpty()) {
                                continue;
                            }
                            sessionParameters.put(parameter);
                        }
                    }

                    // Only Nuix mode passes the engine's utilities and version into the context;
                    // native mode runs without them.
                    ExecutionContext executionContext;
                    if (engineApplicationExecutionMode == ExecutionMode.AUTOMATE_NUIX) {
                        executionContext = new ExecutionContext(null, null, null, engine.getUtilities(), model.getNuixVersion(), false, sessionParameters, rampivaEngine);
                    } else {
                        executionContext = new ExecutionContext(null, null, null, null , null, false, sessionParameters, rampivaEngine);
                    }
                    // The context gets the licence info and the engine server's user data and job
                    // files paths from configuration before the execution is built on it.
                    executionContext.licenceInfo = rampivaLicence.getLicenceInfo();
                    executionContext.userDataDirPath = configuration.getEngineServerUserDataDirPath();
                    executionContext.setJobFilesDirectory(configuration.getEngineServerJobFilesDirectory());
                    WorkflowExecution workflowExecution = new WorkflowExecution(executionContext);

                    // Any previous licence session is closed first so only one session tracks this
                    // engine at a time.
                    if (licenceSession != null) {
                        licenceSession.close();
                        licenceSession = null;
                    }

                    // In Nuix mode the session also carries the Nuix licence and version; in
                    // native mode both are null.
                    if (engineApplicationExecutionMode == ExecutionMode.AUTOMATE_NUIX) {
                        licenceSession = new EngineLicenceSession(currentJobWorker,
                                rampivaLicence.getLicenceInfo(),
                                executionContext.nuixUtilities.getLicence(),
                                Product.ENGINE,
                                VersionResources.getVersion(),
                                executionContext.nuixVersion.toString(),
                                null,
                                DiagnosticLevel.OPTIONAL);
                    } else {
                        licenceSession = new EngineLicenceSession(currentJobWorker,
                                rampivaLicence.getLicenceInfo(),
                                null,
                                Product.ENGINE,
                                VersionResources.getVersion(),
                                null,
                                null,
                                DiagnosticLevel.OPTIONAL);
                    }
                    // A NoSuchFieldError from this assignment is logged and initialization
                    // continues without the session on the context.
                    try {
                        executionContext.licenceSession = licenceSession;
                    } catch (NoSuchFieldError e) {
                        LOGGER.warn("Cannot set execution license session", e);
                    }
                    licenceSession.startSchedule();

                    // Non-agent engines start their own broker before the workflow opens;
                    // worker-agent-only engines join another engine's broker after PENDING
                    // instead.
                    if (engineApplicationExecutionMode == ExecutionMode.AUTOMATE_NUIX) {
                        if (!workerAgentOnly) {
                            initializeWorkerBroker();
                        }
                    }

                    // The listener must be attached before the workflow is opened, so it already
                    // receives events raised while opening.
                    currentJobWorker.setWorkflowExecution(workflowExecution);
                    initializeworkflowExecutionListener(workflowExecution);

                    // A saved state, stored by getRunningJobStatus when the job paused, takes
                    // precedence over the workflow XML; an unreadable saved state fails
                    // initialization with an ERROR status.
                    if (jobModel.getSavedState() != null) {
                        try {
                            workflowExecution.openWorkflowSavedSate(jobModel.getSavedState());
                        } catch (IOException e) {
                            throw new IllegalStateException(iu.getFormattedString("Engine.CannotReadJobSavedState",
                                    ExceptionUtils.getExceptionPrintableMessage(e)));
                        }
                    } else {
                        // Without saved state the workflow XML is required; a null or empty XML
                        // throws, which the catch below turns into ERROR.
                        if (workflowXml != null && workflowXml.length() > 0) {
                            LOGGER.info(model + " Parsing workflow XML");
                            try {
                                workflowExecution.openWorkflow(workflowXml);
                            } catch (Exception e) {
                                workflowExecution.log(iu.getFormattedString("Engine.CannotReadWorkflowXml",
                                                ExceptionUtils.getExceptionPrintableMessage(e)),
                                        LogLevel.ERROR);
                                // An unreadable workflow is logged to the execution and then
                                // rethrown, so the catch blocks below release resources and set
                                // the ERROR status.
                                throw e;
                            }
                        } else {
                            throw new IllegalStateException(iu.getString("Engine.MissingJobWorkflowXml"));
                        }
                    }

                    // PENDING tells the server the job is ready; runBootstrappedJob accepts only
                    // this status.
                    model.setStatus(EngineStatus.PENDING);

                    // For a non-agent engine the broker is usually already running from the
                    // earlier call, in which case that call skips its start loop.
                    if (engineApplicationExecutionMode == ExecutionMode.AUTOMATE_NUIX) {
                        if (workerAgentOnly) {
                            joinWorkerBroker();
                        } else {
                            initializeWorkerBroker();
                        }
                    }
                } catch (NuixLicenseException ex) {
                    // A licence problem, such as too few workers, ends in WARNING rather than
                    // ERROR, and the engine is closed again.
                    LOGGER.warn(model + " Cannot acquire Nuix License", ex);
                    closeNuixEngine();
                    model.setError(ExceptionUtils.getExceptionPrintableMessage(ex));
                    model.setStatus(EngineStatus.WARNING);
                } catch (Throwable e) {
                    // Errors that are not Exceptions are wrapped, so the model error always
                    // receives a printable exception message.
                    LOGGER.error(model + " Cannot initialize", e);
                    closeNuixEngine();
                    Exception ex;
                    if (e instanceof Exception) {
                        ex = (Exception) e;
                    } else {
                        ex = new Exception("Cannot initialize Engine", e);
                    }
                    model.setError(ExceptionUtils.getExceptionPrintableMessage(ex));
                    model.setStatus(EngineStatus.ERROR);
                }
            }
        });
        // The named thread makes the initialization visible in thread dumps while the caller waits
        // for it.
        thread.setName("Engine Worker - initialize Engine");
        thread.start();

        // The caller blocks until the thread ends or the configured engine timeout passes; an
        // unfinished thread has its error and ERROR status set here and is interrupted.
        try {
            LOGGER.info("Waiting " + configuration.getEngineTimeout() + " ms for engine to initialize");
            thread.join(configuration.getEngineTimeout());
            if (thread.isAlive()) {
                LOGGER.info(model + " Initialization did not complete during timeout of " + configuration.getEngineTimeout());
                model.setError(iu.getString("Engine.TimeoutExceeded"));
                model.setStatus(EngineStatus.ERROR);
                thread.interrupt();
            }
        } catch (InterruptedException e) {
            // An interrupt of the waiting caller is treated like a timeout.
            LOGGER.info(model + " Initialization did not complete during timeout of " + configuration.getEngineTimeout());
            model.setError(iu.getString("Engine.TimeoutExceeded"));
            model.setStatus(EngineStatus.ERROR);
            thread.interrupt();
        }
    }

    /**
     * Stops the worker broker first, then the engine if one exists, and always clears the engine
     * field so later calls see no engine.
     */
    public void closeNuixEngine() {
        shutdownWorkerBroker();
        if (this.engine != null) {
            closeNuixEngine(this.engine);
        }
        this.engine = null;
    }

    /**
     * All the steps run only when an engine is given, so with no engine the licence session and
     * shutdown hook are left as they are. In order: it stops the worker agent, clears the model's
     * engine fields, closes the engine, closes the licence session and removes the shutdown hook.
     * Each engine-related step catches its own exceptions so the later steps still run.
     */
    private void closeNuixEngine(nuix.engine.Engine engine) {
        LOGGER.info(model + " Shutting down Nuix engine");
        if (engine != null) {
            try {
                if (workerAgent != null && workerAgent.isRunning()) {
                    workerAgent.stop();
                }
            } catch (Exception e) {
                LOGGER.warn(model + " Cannot shut down Worker Agent", e);
            }
            // The model fields are cleared before close is called, so they are empty even when
            // close throws.
            try {
                model.setAcquiredWorkers(null);
                model.setNuixLicenceType(null);
                model.setNuixVersion(null);
                model.setJavaVersion(null);
                model.setCurrentExecutionMode(null);
                engine.close();
            } catch (Exception e) {
                LOGGER.error(model + " Cannot shut down Nuix engine", e);
            }
            if (licenceSession != null) {
                licenceSession.close();
                licenceSession = null;
            }
            // Once the engine is closed, the hook that would call close at JVM exit is no longer
            // needed; the hook nulls this field itself while running, since a running hook cannot
            // be removed.
            if (shutdownHook != null) {
                LOGGER.info("Removing shutdown hook to Engine::close");
                Runtime.getRuntime().removeShutdownHook(shutdownHook);
                shutdownHook = null;
            }
        }
    }

    /**
     * Polled by the server to read job progress and to turn the execution's end states into engine
     * statuses. It refreshes the keep-alive and takes the job model from the JobWorker. ERROR,
     * FINISHED or STOPPED become FINISHED on the engine only after all workflow events have
     * drained. A PAUSED job outside PENDING has its state and parameter values saved back into the
     * job model before FINISHED. The percentage complete is copied to the engine model on every
     * call.
     */
    public JobModel getRunningJobStatus() {
        updateKeepAlive();
        if (currentJobWorker == null) return null;
        // Replaces jobModel with the JobWorker's copy, so other methods reading jobModel see the
        // latest execution state.
        jobModel = currentJobWorker.getModel();
        ExecutionState currentExecutionState = jobModel.getExecutionState();

        // Active events are treated as finished when the execution is null or its active count is
        // zero or less.
        boolean waitingForActiveEvents = true;
        if (currentJobWorker.getWorkflowExecution() == null) {
            waitingForActiveEvents = false;
            LOGGER.warn("Workflow execution is null");
        } else if (currentJobWorker.getWorkflowExecution().getActiveEventsCount() <= 0) {
            waitingForActiveEvents = false;
        }

        if (currentExecutionState == ExecutionState.ERROR ||
                currentExecutionState == ExecutionState.FINISHED ||
                currentExecutionState == ExecutionState.STOPPED
                ) {
            LOGGER.info(model + " Detected completed job with state " + currentExecutionState);
            // While events remain, a STOPPED job is shown as STOPPING so the server does not treat
            // it as done yet.
            if (waitingForActiveEvents) {
                if (currentExecutionState == ExecutionState.STOPPED) {
                    jobModel.setExecutionState(ExecutionState.STOPPING);
                }
                LOGGER.info("Waiting for " + currentJobWorker.getWorkflowExecution().getActiveEventsCount() + " workflow event(s) to finish ...");
            } else {
                LOGGER.info("No workflow events to wait for.");
                // jobFinished is called only for FINISHED and only once no events remain; ERROR
                // and STOPPED go straight to the FINISHED engine status.
                if (currentExecutionState == ExecutionState.FINISHED) {
                    currentJobWorker.jobFinished();
                }
                model.setStatus(EngineStatus.FINISHED);
            }
        } else if (currentExecutionState == ExecutionState.PAUSED && model.getStatus() != EngineStatus.PENDING) {
            // A paused job is handled only once its events have drained; while the engine is
            // PENDING this branch does not run.
            LOGGER.info(model + " Detected paused job");
            if (waitingForActiveEvents) {
                LOGGER.info("Waiting for workflow events to finish ...");
            } else {
                // The saved state string is what initializeNuixEngine reopens with
                // openWorkflowSavedSate when the job is resumed.
                jobModel.setSavedState(currentJobWorker.getWorkflowExecution().saveState(false));
                Set<String> updatedParameterNames = new HashSet<>();
                Parameters parameters = currentJobWorker.getWorkflowExecution().getExecutionContext().getAllParameters();
                // Each submitted parameter takes its current execution value, using the protected
                // value for protected or masked parameters, and is written only when it is
                // non-null and differs from the stored value.
                for (Parameter parameter : jobModel.getSessionParameters()) {
                    com.ralravia.automate.utils.workflow.Parameter workflowExecutionParameter = parameters.get(parameter.getName());
                    try {
                        String parameterValue = workflowExecutionParameter.getValue();
                        if (parameter.isProtected() || parameter.isMasked()) {
                            parameterValue = workflowExecutionParameter.getProtectedValue();
                        }
                        if (parameterValue != null && !parameter.getValue().equals(parameterValue)) {
                            parameter.setValue(parameterValue);
                        }

                        updatedParameterNames.add(parameter.getName());
                    } catch (Exception e) {
                        LOGGER.error("Cannot update parameter " + parameter.getName(), e);
                    }
                }
                //Re-add additional parameters
                for (com.ralravia.automate.utils.workflow.Parameter workflowExecutionParameter : parameters.getParameters()) {
                    // Parameters created during the run are persisted too: only plain
                    // StaticParameters, not PreDefinedStaticParameters, that did not match a
                    // submitted parameter are added.
                    if (!updatedParameterNames.contains(workflowExecutionParameter.getName())) {
                        try {
                            if (workflowExecutionParameter instanceof StaticParameter &&
                                    !(workflowExecutionParameter instanceof PreDefinedStaticParameter)) {
                                // add it to the list of session parameters to be persisted in the job.
                                Parameter modifiedParameter = new Parameter(workflowExecutionParameter);
                                jobModel.getSessionParameters().add(modifiedParameter);
                            }
                        } catch (Exception e) {
                            LOGGER.error("Cannot add parameter " + workflowExecutionParameter.getName(), e);
                        }
                    }
                }
                model.setStatus(EngineStatus.FINISHED);
            }
        }
        model.setRunningJobPercentageComplete(jobModel.getPercentageComplete());
        return jobModel;
    }

    /**
     * Lets the server move a FINISHED engine back to INITIALIZED so it can take another job; other
     * statuses are left as they are.
     */
    @Override
    public EngineModel acknowledgeFinishedStatus() throws RemoteException {
        LOGGER.info("Received Acknowledged  Finish Status");
        updateKeepAlive();
        if (model.getStatus() == EngineStatus.FINISHED) {
            model.setStatus(EngineStatus.INITIALIZED);
        }
        return model;
    }

    /**
     * Counterpart for worker-agent-only engines, which stay RUNNING after joining a broker until
     * the server acknowledges the remote work is done.
     */
    @Override
    public EngineModel acknowledgeWorkerAgentJobDone() throws RemoteException {
        LOGGER.info("Received Acknowledged Worker Agent Done");
        updateKeepAlive();
        if (model.getStatus() == EngineStatus.RUNNING && model.getWorkerAgentOnly()) {
            model.setStatus(EngineStatus.INITIALIZED);
        }
        return model;
    }

    @Override
    public List<OperationStatus> getOperations() throws RemoteException {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Server command: getOperations");
        }
        updateKeepAlive();
        // Before a job worker exists the server gets an empty list rather than null.
        if (currentJobWorker != null)
            return currentJobWorker.getOperations();
        return new ArrayList<>();
    }

    @Override
    public List<OperationMimeTypeStats> getOperationMimeTypeStats() throws RemoteException {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Server command: getOperationMimeTypeStats");
        }
        updateKeepAlive();
        return currentJobWorker.getOperationMimeTypeStats();
    }

    @Override
    public RunningLogEventsModel getRunningLog() throws RemoteException {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Server command: getRunningLog");
        }
        updateKeepAlive();
        return currentJobWorker.getRunningLog();
    }

    /**
     * Starts the prepared job only when initialization left the engine PENDING; any other status
     * throws a RemoteException naming the model. The status is set to RUNNING inside runJob and
     * again after it returns.
     */
    @Override
    public EngineModel runBootstrappedJob() throws RemoteException {
        LOGGER.info("Received Run Bootstrapped Job command");
        updateKeepAlive();
        if (model.getStatus() == EngineStatus.PENDING) {
            runJob(jobModel);
            model.setStatus(EngineStatus.RUNNING);
        } else {
            throw new RemoteException(iu.getFormattedString("Engine.CannotRunBootstrappedJob", model));
        }
        return model;
    }

    /**
     * Only a licence whose short name is "ediscovery-production" is restricted: it may join
     * workers only while the running operation's name matches the OCR or printed-image operation,
     * taken from a new instance of each. Every other licence is allowed.
     */
    private boolean isLicenseAllowedOnOperation() {
        if (engine.getLicence().getShortName().equals("ediscovery-production")){
            LOGGER.info("License is eDiscovery Production");
            if (jobModel.getRunningOperationStatus() == null) {
                LOGGER.warn("Job does not have currently running operation");
            } else {
                if (jobModel.getRunningOperationStatus().getName().equals(new OcrOperation().getOperationName())
                        || jobModel.getRunningOperationStatus().getName().equals(new GeneratePrintedImagesOperation().getOperationName())) {
                    LOGGER.info("Operation is OCR, join workers");
                    return true;
                }
            }
            LOGGER.info("Operation is " + jobModel.getRunningOperationStatus().getName() + ", production workers are not allowed");
            return false;
        }
        return true;
    }

    /**
     * Connects this engine's worker agent to the broker address stored in the job model, after
     * checking the licence allows the running operation. Any agent already running is stopped
     * first and restarted with the broker address, the worker count from getMaxWorkerCount and the
     * operation's worker memory, 2000 when unset. A 30 s timer then picks up remote job logs. On
     * success the engine reports the job as running.
     */
    @Override
    public EngineModel joinWorkerBroker() throws RemoteException {
        LOGGER.info("Received Join Worker Broker command");
        if (!isLicenseAllowedOnOperation()){
            LOGGER.error(iu.getString("RemoteEngine.Error.LicenseDoesNotSupportOperation"));
            throw new LicenceValidationException(iu.getString("RemoteEngine.Error.LicenseDoesNotSupportOperation"));
        }

        workerAgent = engine.getUtilities().getWorkerAgent();
        if (workerAgent.isRunning()) {
            workerAgent.stop();
        }
        Map<String, Object> settings = new HashMap<>();
        // The broker IP and port are those written into the job model by the broker-owning
        // engine's initializeWorkerBroker.
        InetSocketAddress address = new InetSocketAddress(jobModel.getRemoteWorkersSpec().getWorkerBrokerIp(), jobModel.getRemoteWorkersSpec().getWorkerBrokerPort());
        settings.put("workerBrokerAddress", address);
        settings.put("workerCount", getMaxWorkerCount());
        // Worker memory comes from the running operation's status; 2000 is used when the operation
        // does not set it.
        Integer workerMemory = jobModel.getRunningOperationStatus().getWorkerMemory();
        if (workerMemory == null) {
            workerMemory = 2000;
        }
        settings.put("workerMemory", workerMemory);
        try {
            workerAgent.start(settings);
            LOGGER.info("Worker Agent is running: " + workerAgent.isRunning());
            LOGGER.info("Worker Agent getAddress:" + workerAgent.getStatus().getAddress());
            LOGGER.info("Worker Agent getWorkerAgentGuid:" + workerAgent.getStatus().getWorkerAgentGuid());
            LOGGER.info("Worker Agent getFreeExportWorkerCount:" + workerAgent.getStatus().getFreeExportWorkerCount());
            LOGGER.info("Worker Agent getFreeLoadWorkerCount:" + workerAgent.getStatus().getFreeLoadWorkerCount());
            LOGGER.info("Worker Agent getTotalExportWorkerCount:" + workerAgent.getStatus().getTotalExportWorkerCount());

            // schedule remote workers log monitoring
            final long interval = 30000;

            LOGGER.info("Starting remote workers log monitoring timer with recurrence of " + interval + " ms");
            TimerTask remoteWorkersLogHandlerTimerTask = new TimerTask() {
                @Override
                public void run() {
                    detectRemoteWorkerLogs();
                }
            };

            // A daemon timer, so it does not keep the JVM alive; the first check runs immediately
            // and then every 30 s.
            Timer remoteWorkersLogHandlerTimer = new Timer(true);
            remoteWorkersLogHandlerTimer.scheduleAtFixedRate(remoteWorkersLogHandlerTimerTask, 0, interval);
        } catch (IOException e) {
            LOGGER.error("Cannot join remote Worker Broker", e);
            throw new RemoteException(iu.getFormattedString("Engine.CannotRunBootstrappedJob", model));
        }

        model.setRunningJobId(jobModel.getId());
        model.setStatus(EngineStatus.RUNNING);
        return model;
    }

    /**
     * For each processing job reported by the worker agent, starts one log watch per job GUID,
     * using seenRemoteJobs to skip repeats. Failures while reading the job list are logged. A
     * RuntimeException from reading the status is swallowed only when its class is
     * nuix.LicenceException; any other is rethrown to the timer thread.
     */
    private void detectRemoteWorkerLogs() {
        if (logHandler != null && workerAgent != null) {
            try {
                WorkerAgentStatus status = workerAgent.getStatus();
                if (status != null) {
                    try {
                        List<ProcessingJob> processingJobs = status.getProcessingJobs();
                        if (processingJobs != null) {
                            for (ProcessingJob processingJob : processingJobs) {
                                String processingJobGuid = processingJob.getJobGuid();
                                if (processingJobGuid != null && !seenRemoteJobs.contains(processingJobGuid)) {
                                    seenRemoteJobs.add(processingJobGuid);
                                    logHandler.startWorkerWatch(processingJobGuid, model);
                                }
                            }
                        }
                    } catch (Throwable t) {
                        LOGGER.warn("Cannot get job logs", t);
                    }
                }
            } catch (RuntimeException e) {
                // The class is matched by name rather than by catch clause, so this code needs no
                // compile-time reference to that exception type.
                if (e.getClass().getName().equals("nuix.LicenceException")) {
                    // just print warning message
                    LOGGER.warn("Cannot get workers status because the Nuix license is invalid", e);
                } else {
                    // otherwise rethrow the runtime exception for further processing
                    throw e;
                }
            }
        }
    }

    /**
     * Starts the keep-alive timer first and then exports this object over RMI. The model is
     * created before binding, so a name already bound is unbound and shutdown is called safely.
     */
    public Engine(EngineApplication engineApplication) throws RemoteException {
        this.engineApplication = engineApplication;
        this.configuration = engineApplication.getConfiguration();


        // The keep-alive timer starts before the registry binding, so an engine the server never
        // pings still closes itself.
        schedulerKeepAliveTimer();

        LOGGER.info("Getting registry");
        this.registry = LocateRegistry.getRegistry(this.configuration.getServerLocalPort());

        LOGGER.info("Binding Engine " + this.configuration.getEngineId());
        // Port 0 lets RMI export the object on any free port; only the registry port is fixed by
        // configuration.
        EngineStub engineStub = (EngineStub) UnicastRemoteObject.exportObject(this, 0);

        // The model must exist before bind, because the AlreadyBoundException path calls shutdown,
        // which reads and updates it.
        model = new EngineModel();
        model.setStatus(EngineStatus.NOT_INITIALIZED);
        try {
            this.registry.bind(this.configuration.getEngineId(), engineStub);
        } catch (AlreadyBoundException e) {
            try {
                this.registry.unbind(this.configuration.getEngineId());
                LOGGER.warn("Another engine was previously bound");
                shutdown();
            } catch (NotBoundException | RemoteException ex) {
                LOGGER.warn("Cannot unbind previously bound engine");
                shutdown();
            }
        }

        // The hook nulls the field before calling close, so closeNuixEngine does not try to remove
        // a hook that is already running.
        shutdownHook = new Thread(() -> {
            try {
                shutdownHook = null; // a running hook cannot be removed (closeNuixEngine)
                close();
            } catch (Exception e1) {
                LOGGER.error("Error in shutdown hook", e1);
            }
        });
        Runtime.getRuntime().addShutdownHook(shutdownHook);
    }

    /**
     * Releases the engine, broker and licence session, cancels the keep-alive task and unbinds the
     * engine id from the RMI registry; an unbind failure is logged, not thrown.
     */
    @Override
    public void close() {
        LOGGER.info("Received Close command");
        closeNuixEngine();
        if (keepAliveTimerTask != null) {
            LOGGER.info("Cancelling keep-alive timer");
            keepAliveTimerTask.cancel();
        }
        try {
            LOGGER.info("Unbinding RMI");
            this.registry.unbind(this.configuration.getEngineId());
        } catch (NotBoundException | RemoteException e) {
            LOGGER.error("Cannot unbind registry", e);
        }
    }

    /**
     * Runs on the keep-alive timer. Pings older than 5000 ms log a warning with the time left;
     * pings older than the configured keep-alive make it update job status once and close the
     * application after 100 ms. Example: with a keep-alive of 20000 ms, an age of 12000 ms only
     * warns with 8000 ms left, and an age of 21000 ms closes.
     */
    void keepAliveCheck() {
        long lastPingAge = DateTime.now(DateTimeZone.UTC).getMillis() - lastKeepAlivePing;
        if (lastPingAge > 5000) {
            LOGGER.warn("Did not receive ping in the last " + lastPingAge + " ms. Left " + (configuration.getEngineKeepAlive() - lastPingAge) + " ms. Last ping response at " + new DateTime(lastKeepAlivePing).toString("HH:mm:ss"));
        }

        if (lastPingAge > configuration.getEngineKeepAlive()) {
            LOGGER.error("Did not receive ping in the last " + lastPingAge + " ms. Left " + (configuration.getEngineKeepAlive() - lastPingAge) + " ms. Last ping response at " + new DateTime(lastKeepAlivePing).toString("HH:mm:ss"));
            // Polling job status before closing lets a finished or paused job record its final
            // state in the models.
            getRunningJobStatus();
            engineApplication.closeWithDelay(100L, "Did not receive ping in the last " + lastPingAge + " ms.");
        }
    }

    /**
     * Resets the ping time first, so the first check, which runs immediately, measures from now
     * instead of from an old timestamp. Any earlier task is cancelled, then a daemon timer runs
     * keepAliveCheck at a fixed rate equal to the configured keep-alive period.
     */
    void schedulerKeepAliveTimer() {
        updateKeepAlive();
        LOGGER.info("Starting keepalive timer with recurrence of " + configuration.getEngineKeepAlive() + " ms");
        if (this.keepAliveTimerTask != null) {
            this.keepAliveTimerTask.cancel();
        }

        this.keepAliveTimerTask = new TimerTask() {
            @Override
            public void run() {
                keepAliveCheck();
            }
        };

        this.keepAliveTimer = new Timer(true);
        this.keepAliveTimer.scheduleAtFixedRate(this.keepAliveTimerTask, 0, configuration.getEngineKeepAlive());
    }


    /**
     * Creates a Nuix engine through EngineFactory for the given licence source and validates it
     * before returning. The user data base and native library path are passed as flags. NMS and
     * CLS sources use network or cloud licences, and every other source type uses a dongle. The
     * new engine is closed before any exception leaves this method: an IOException when licence
     * information cannot be read or the licence check fails, a NuixLicenseException when too few
     * workers were acquired.
     */
    private nuix.engine.Engine createEngine(String username,
                                String filter,
                                SourceType licenceSource,
                                RelayType relayType,
                                Integer workers,
                                Integer minWorkers,
                                String nmsName,
                                Integer nmsPort,
                                String licenceUsername,
                                String licencePassword,
                                Set<String> whitelistedCertificatesFingerprints
    ) throws IOException, NuixLicenseException {
        // The engine version is read from the configured engine path; the network and dongle paths
        // use it, the cloud path does not.
        Version nuixVersion = LibraryUtils.getNuixEngineVersion(configuration.getNuixEnginePath());

        Map<String, String> nuixFlags = new HashMap<>();

        String userDataBaseFlags = "";
        // An implicit user data base under the engine path is used only when the engine command
        // line does not already define -Dnuix.userDataBase, and its folder is created when
        // missing.
        if (this.configuration.getEngineCommandLine() == null || !this.configuration.getEngineCommandLine().contains("-Dnuix.userDataBase")) {
            // only use an implicit userDataBase when the command line does not define -Dnuix.userDataBase
            Path userDataBasePath = Paths.get(configuration.getNuixEnginePath(), "user-data");
            if (!Files.exists(userDataBasePath)) {
                LOGGER.info("Creating userDataBase folder " + userDataBasePath);
                Files.createDirectories(userDataBasePath);
            }
            LOGGER.info("Using implicit userDataBase: " + userDataBasePath);
            nuixFlags.put("nuix.userDataBase", userDataBasePath.toFile().getAbsolutePath());
        }
        // Native libraries are loaded from the bin folder on Windows and from lib elsewhere.
        if (OsUtils.getOsWindows()) {
            // nuix dll's
            nuixFlags.put("java.library.path", configuration.getNuixEnginePath() + "\\bin");
        } else {
            nuixFlags.put("java.library.path", configuration.getNuixEnginePath() + "/lib");
        }

        nuix.engine.Engine engine;
        if (licenceSource == SourceType.NMS) {
            engine = EngineFactory.getInstance(configuration).createEngineWithNetworkLicence(model.getName(),
                    nuixVersion,
                    relayType,
                    filter,
                    nmsName,
                    nmsPort,
                    username,
                    configuration.getNuixUserDataDirPaths(),
                    configuration.getLog4jConfigurationFile(),
                    licenceUsername,
                    licencePassword,
                    workers,
                    minWorkers,
                    configuration.getNuixEnginePath() + "/lib",
                    nuixFlags,
                    licenceSource,
                    whitelistedCertificatesFingerprints);
        } else if (licenceSource == SourceType.CLS) {
            engine = EngineFactory.getInstance(configuration).createEngineWithCloudLicence(model.getName(),
                    filter,
                    username,
                    configuration.getNuixUserDataDirPaths(),
                    configuration.getLog4jConfigurationFile(),
                    licenceUsername,
                    licencePassword,
                    workers,
                    minWorkers,
                    configuration.getNuixEnginePath() + "/lib",
                    nuixFlags);
        } else {
            engine = EngineFactory.getInstance(configuration).createEngineWithDongleLicence(model.getName(),
                    nuixVersion,
                    filter,
                    username,
                    configuration.getNuixUserDataDirPaths(),
                    configuration.getLog4jConfigurationFile(),
                    workers,
                    minWorkers,
                    configuration.getNuixEnginePath() + "/lib",
                    nuixFlags);
        }

        // Kept outside the try so the checks after the try can report a licence error together
        // with the system information gathered here.
        String licenceErrorMessage = null;
        String systemInformation = "";
        try {
            // validate SysIDs
            Licence nuixLicence = engine.getUtilities().getLicence();
            NuixLicenceFactory licenceFactory = NuixLicenceFactory.getInstance();
            licenceFactory.setNuixLicence(nuixLicence);

            // Failing to describe the system IDs is not fatal: the exception message becomes the
            // system information shown in a later licence error.
            try {
                systemInformation = iu.getFormattedString("Engine.SystemInformationId", SerializationUtils.toJson(licenceFactory.getSoftwareSysIds())) + "\n" +
                                    iu.getFormattedString("Engine.SystemInformationDetails", licenceFactory.getSoftwareDetails());
            } catch (Exception e) {
                systemInformation = e.getLocalizedMessage();
            }

            // Only a licence without credentials is checked against the software SysIDs; a
            // non-null result is a licence error message.
            if (rampivaLicence.getCredentials() == null) {
                // SysIDs are only validated when the licence has no credentials
                LOGGER.info("Validating SysID");
                licenceErrorMessage = licenceFactory.validateSysIds(
                        rampivaLicence.getLicenceInfo(),
                        licenceFactory.getSoftwareSysIds());
            }
        } catch (Exception e) {
            // Any failure to read licence data closes the new engine before the IOException is
            // thrown, so no engine is left holding a licence.
            LOGGER.error("Cannot get engine license information", e);
            try {
                closeNuixEngine(engine);
            } catch (Exception e2) {
                LOGGER.warn("Cannot close engine", e2);
            }
            throw new IOException(iu.getString("Engine.CannotGetEngineLicenceInfo"), e);
        }

        // A null worker count or fewer workers than the minimum fails. Example: a minimum of 4
        // with 2 acquired closes the engine and throws a NuixLicenseException, which
        // initializeNuixEngine maps to the WARNING status.
        if (engine.getLicence().getWorkers() == null || engine.getLicence().getWorkers() < minWorkers) {
            closeNuixEngine(engine);
            throw new NuixLicenseException(iu.getFormattedString("EngineFactory.RequestedAcquiredWorkers",
                    minWorkers,
                    engine.getLicence().getWorkers()));
        }
        // A SysID mismatch is reported with a contact-support line and the system information
        // gathered above.
        if (licenceErrorMessage != null) {
            try {
                closeNuixEngine(engine);
            } catch (Exception e2) {
                LOGGER.warn("Cannot close engine", e2);
            }
            throw new IOException(
                    iu.getFormattedString("Engine.AutomateLicenceError", licenceErrorMessage) + "\n" +
                            iu.getString("Engine.AutomateLicenceErrorContactSupport") + "\n\n" +
                            systemInformation);
        }
        return engine;
    }

    /**
     * Converts every item type known to the engine into a MimeType record with its name, localized
     * type, localized kind and preferred extension; the first operation's utilization carries this
     * list.
     */
    private synchronized List<MimeType> getAllMimeTypes(Utilities nuixUtilities) {
        List<MimeType> mimeTypeModels = new ArrayList<>();
        ItemTypeUtility itemTypeUtility = nuixUtilities.getItemTypeUtility();

        for (ItemType itemType : itemTypeUtility.getAllTypes()) {
            MimeType mimeTypeModel = new MimeType();
            mimeTypeModel.setMimeTypeId(itemType.getName());
            mimeTypeModel.setFileType(itemType.getLocalisedName());
            mimeTypeModel.setFileKind(itemType.getKind().getLocalisedName());
            mimeTypeModel.setFilePreferredExtension(itemType.getPreferredExtension());
            mimeTypeModels.add(mimeTypeModel);
        }
        return mimeTypeModels;
    }

    private void initializeworkflowExecutionListener(WorkflowExecution workflowExecution) {
        ExecutionContext executionContext = workflowExecution.getExecutionContext();
        // The listener links the execution to this engine: it sets up job parameters and profiles,
        // collects logs, injects job data into operations before they start, and reports events
        // and utilization to the JobWorker and licence session when operations end.
        workflowExecution.addWorkflowExecutionListener(new WorkflowExecutionListener() {
            @Override
            public void beforeWorkflowExecutionInitialized(WorkflowExecutionEvent workflowExecutionEvent) {
                // Marks the workflow saved, so only changes made during execution trigger a
                // dynamic workflow update after an operation.
                try {
                    workflowExecution.getWorkflow().setSaved();
                    executionContext.initializeJobParameters(jobModel, model, executionProfile);

                    // Any failure to build or apply the Nuix profile list is logged and does not
                    // stop the workflow; the outer catch covers failures in parameter
                    // initialization.
                    ExecutionProfileUtils executionProfileUtils = new ExecutionProfileUtils(executionProfile, fileLibraryFiles, "");
                    try {
                        Map<ProfileTypeNuix, Set<String>> nuixProfiles = executionProfileUtils.getNuixProfileList();
                        try {
                            workflowExecution.setNuixProfiles(nuixProfiles);
                        } catch (Exception e) {
                            LOGGER.error("Cannot set custom Nuix Profiles", e);
                        }
                    } catch (Throwable t) {
                        LOGGER.error("Unable to create list of Nuix profiles", t);
                    }
                } catch (Exception e) {
                    LOGGER.error("Cannot track job information", e);
                }
            }

            @Override
            public void workflowExecutionPrerequisiteError(WorkflowExecutionEvent workflowExecutionEvent, String title, String message, String detailedErrorMessage, Exception exc) {
                jobModel.setError(message);
            }

            // Each log line is buffered for getExecutionLogs as UTF-8 bytes with a UTC timestamp
            // and is also mirrored into the job model: INFO goes to infos, LINK is parsed as a
            // JSON LinkLog, and ERROR becomes the job error.
            @Override
            public void workflowExecutionLog(WorkflowExecutionEvent workflowExecutionEvent, String text, LogLevel logLevel) {
                String message = text;
                LogEventModel executionLogEvent = new LogEventModel(
                        jobModel.getId(),
                        logLevel.name(),
                        DateTime.now(DateTimeZone.UTC).getMillis(),
                        message.getBytes(StandardCharsets.UTF_8));

                // Appends under logsLock because getExecutionLogs swaps this list from the RMI
                // thread.
                synchronized (logsLock) {
                    executionLogs.add(executionLogEvent);
                }
                switch (logLevel) {
                    case INFO:
                        jobModel.getInfos().add(text);
                        break;
                    case LINK: {
                        try {
                            LinkLog linkLog = SerializationUtils.fromJson(text, LinkLog.class);
                            jobModel.getLinks().add(linkLog);
                        } catch (Exception e) {
                            LOGGER.error("Cannot deserialize link log", e);
                        }
                        break;
                    }
                    case ERROR:
                        jobModel.setError(text);
                        break;
                }
            }

            @Override
            public void workflowExecutionInitialized(WorkflowExecutionEvent workflowExecutionEvent) {

            }

            // On FINISHED, STOPPED or ERROR the whole job folder, the parent of AdditionalFiles,
            // is deleted so per-job temporary files do not accumulate.
            @Override
            public void workflowExecutionStateChanged(WorkflowExecutionEvent workflowExecutionEvent, ExecutionState executionState) {
                if (executionState == ExecutionState.FINISHED ||
                        executionState == ExecutionState.STOPPED ||
                        executionState == ExecutionState.ERROR) {
                    try {
                        if (additionalFilesTempDirectory != null && Files.exists(additionalFilesTempDirectory)) {
                            LOGGER.info("Deleting temporary Additional Files folder " + additionalFilesTempDirectory);
                            FileUtils.deleteRecursively(additionalFilesTempDirectory.getParent());
                        }
                    } catch (IOException e) {
                        LOGGER.error("Unable to delete additional files directory", e);
                    }
                }
            }

            // Starts a worker log watch for a worker-based operation's processing job, but only
            // while the log handler is watching the job, which beforeOperationStart enables.
            @Override
            public void workflowExecutionProgress(WorkflowExecutionEvent workflowExecutionEvent, int operationIndex) {
                if (logHandler == null || !logHandler.getWatchingJob()) return;

                Operation operation = workflowExecution.getWorkflow().getOperations().get(operationIndex);
                if (operation instanceof WorkerBasedOperation) {
                    String processingJobGuid = ((WorkerBasedOperation)operation).getProcessingJobGuid();
                    if (processingJobGuid != null) {
                        logHandler.startWorkerWatch(processingJobGuid, model);
                    }
                }
            }

            // Runs before every operation: the first operation also creates the execution
            // profile's additional files and file parameters, then each operation gets the job
            // data its type needs. Dataset, data repository and third-party operations get empty
            // maps instead of null when the job has none. Every operation gets the running log
            // size limit, and a JOB_OPERATION_STARTED event is queued for the server.
            @Override
            public void beforeOperationStart(WorkflowExecutionEvent workflowExecutionEvent, Operation operation) {
                // Files are created under the temp dir in a job-specific folder named from the
                // job's short id, so the state-change handler can delete them with the folder.
                if (operation.executionPosition == 1) {
                    ExecutionProfileUtils executionProfileUtils = new ExecutionProfileUtils(executionProfile, fileLibraryFiles, "");
                    try {
                        // put additional files inside /job-id/ folder so it can be deleted when job has finished
                        additionalFilesTempDirectory = Paths.get(
                                System.getProperty("java.io.tmpdir"),
                                "Automate",
                                "job-" + UidUtils.getShortId(jobModel.getId()),
                                "AdditionalFiles");
                        LOGGER.info("Creating temporary Additional Files folder " + additionalFilesTempDirectory);
                        executionProfileUtils.createAdditionalFiles(workflowExecution, additionalFilesTempDirectory);
                        executionProfileUtils.createFileParameters(workflowExecution, jobModel.getSessionParameters(), additionalFilesTempDirectory);
                    } catch (Exception e) {
                        LOGGER.error("Cannot create additional files", e);
                    }
                }

                if (operation instanceof ConfigureParametersOperation) {
                    ((ConfigureParametersOperation) operation).setLibraryFiles(fileLibraryFiles);
                }

                if (operation instanceof DatasetOperation) {
                    DatasetOperation dataSetOperation = (DatasetOperation) operation;
                    if (dataSetsMetadata != null && dataSetsMetadata.size() > 0) {
                        LOGGER.info("Populating Dataset metadata for " + dataSetsMetadata.size() + " dataset(s)");
                        dataSetOperation.setDatasetsMetadata(dataSetsMetadata);
                    } else {
                        dataSetOperation.setDatasetsMetadata(new HashMap<>());
                    }
                }

                if (operation instanceof DataRepositoryOperation) {
                    DataRepositoryOperation dataRepositoryOperation = (DataRepositoryOperation) operation;
                    if (dataRepositories != null) {
                        dataRepositoryOperation.setDataRepositories(dataRepositories);
                    } else {
                        dataRepositoryOperation.setDataRepositories(new HashMap<>());
                    }
                }

                if (operation instanceof ThirdPartyServiceOperation) {
                    ThirdPartyServiceOperation thirdPartyServiceOperation = (ThirdPartyServiceOperation) operation;
                    if (thirdPartyServices != null && !thirdPartyServices.isEmpty()) {
                        LOGGER.info("Populating " + thirdPartyServices.size() + " Third-Party Service(s) for operation: " + operation.getOperationName());
                        thirdPartyServiceOperation.setThirdPartyServices(thirdPartyServices);
                    } else {
                        thirdPartyServiceOperation.setThirdPartyServices(new HashMap<>());
                    }
                }

                if (operation instanceof ScheduleEventOperation && jobModel.getScheduleEvent() != null) {
                    LOGGER.info("Setting schedule_event for operation: " + operation.getOperationName());
                    ((ScheduleEventOperation) operation).setScheduleEvent(jobModel.getScheduleEvent());
                }

                // Job watching is enabled only around worker-based operations;
                // afterOperationFinish, or afterOperationError for hard errors, turns it off
                // again.
                if (operation instanceof WorkerBasedOperation && logHandler != null) {
                    logHandler.watchJob(); // enable job tracking
                }

                operation.setRunningLogMaxSize(configuration.getJobRunningLogMaxSize());

                JobOperationEvent processingJobOperationEvent = new JobOperationEvent();
                processingJobOperationEvent.setEventType(EventType.Type.JOB_OPERATION_STARTED);
                processingJobOperationEvent.setOperationStatus(currentJobWorker.operationToOperationStatus(operation, jobModel.getId()));

                currentJobWorker.addProcessingEvent(processingJobOperationEvent);
            }

            @Override
            public void afterOperationSkipped(WorkflowExecutionEvent workflowExecutionEvent, Operation operation) {

                JobOperationEvent processingJobOperationEvent = new JobOperationEvent();
                processingJobOperationEvent.setEventType(EventType.Type.JOB_OPERATION_SKIPPED);
                processingJobOperationEvent.setOperationStatus(currentJobWorker.operationToOperationStatus(operation, jobModel.getId()));

                currentJobWorker.addProcessingEvent(processingJobOperationEvent);
            }

            // Runs after every successful operation: creates case profiles after a use-case
            // operation, tracks session volumes and consumption, marks the operation finished and
            // queues JOB_OPERATION_ENDED. It then builds a utilization record that carries mime
            // types for the first operation and the current case or workspace ids. A modified
            // workflow is reported as a dynamic update before watching is turned off.
            @Override
            public void afterOperationFinish(WorkflowExecutionEvent workflowExecutionEvent, Operation operation, boolean isOperationLast) {
                if (operation instanceof UseCaseOperation) {
                    try {
                        String casePath = executionContext.nuixCase.getLocation().getAbsolutePath();
                        ExecutionProfileUtils executionProfileUtils = new ExecutionProfileUtils(executionProfile, fileLibraryFiles, casePath);
                        executionProfileUtils.createNuixProfiles(workflowExecution);
                    } catch (Exception e) {
                        LOGGER.error("Cannot create case profiles", e);
                    }
                }

                // Tracking failures are logged separately so one failure does not prevent the
                // operation from being marked finished.
                try {
                    UtilizationUtils.trackSessionVolumes(licenceSession, workflowExecution, workflowExecutionEvent, operation, isOperationLast);
                } catch (Exception e) {
                    LOGGER.error("Cannot track session volumes", e);
                }

                try {
                    UtilizationUtils.trackConsumption(licenceSession, operation);
                } catch (Exception e) {
                    LOGGER.error("Cannot track operation consumption", e);
                }
                currentJobWorker.operationFinished(operation);

                JobOperationEvent processingJobOperationEvent = new JobOperationEvent();
                processingJobOperationEvent.setEventType(EventType.Type.JOB_OPERATION_ENDED);
                processingJobOperationEvent.setOperationStatus(currentJobWorker.operationToOperationStatus(operation, jobModel.getId()));

                currentJobWorker.addProcessingEvent(processingJobOperationEvent);

                OperationUtilizationModel operationUtilizationModel = new OperationUtilizationModel();
                operationUtilizationModel.setUtilizationId(UidUtils.getRandom());
                if (operation.executionPosition == 1) {
                    Utilities nuixUtilities = workflowExecution.getExecutionContext().nuixUtilities;
                    if (nuixUtilities != null) {
                        List<MimeType> mimeTypes = getAllMimeTypes(workflowExecution.getExecutionContext().nuixUtilities);
                        operationUtilizationModel.setMimeTypes(mimeTypes);
                    }
                }

                // A new case record is built after a use-case operation, or the first time a case
                // appears in the context. The creation time comes from the use-case operation, or
                // else from the start date of the first history event sorted by ascending start
                // date.
                if (operation instanceof UseCaseOperationImplementation || (nuixCase == null && workflowExecution.getExecutionContext().nuixCase != null)) {
                    nuixCase = new NuixCase();
                    nuixCase.setNuixCaseName(workflowExecution.getExecutionContext().nuixCase.getName());
                    nuixCase.setNuixCaseId(workflowExecution.getExecutionContext().nuixCase.getGuid());
                    nuixCase.setNuixCaseLocation(workflowExecution.getExecutionContext().nuixCase.getLocation().getAbsolutePath());
                    nuixCase.setNuixCaseVersion(NuixCaseUtils.getNuixCaseVersion(workflowExecution.getExecutionContext().nuixCase.getLocation().getAbsolutePath()));
                    if (operation instanceof UseCaseOperationImplementation) {
                        UseCaseOperationImplementation useCaseOperation = (UseCaseOperationImplementation) operation;
                        nuixCase.setNuixCaseCreationEpoch(useCaseOperation.getCaseCreationEpoch());
                    } else {
                        Map<String, Object> historyOptions = new HashMap<>();
                        historyOptions.put("order", "start_date_ascending");
                        try {
                            Iterable<HistoryEvent> history = workflowExecution.getExecutionContext().nuixCase.getHistory(historyOptions);
                            HistoryEvent firstEvent = history.iterator().next();
                            nuixCase.setNuixCaseCreationEpoch(firstEvent.getStartDate().getMillis());
                        } catch (IOException e) {
                            LOGGER.warn("Cannot get Nuix case creation time", e);
                        }
                    }
                    // The case is tracked with the licence session asynchronously and attached to
                    // this operation's utilization record.
                    licenceSession.tryTrackNuixCaseAsync(nuixCase);
                    operationUtilizationModel.setNuixCase(nuixCase);
                }

                // The workspace id, name and service id are each read from workflow parameters; a
                // parameter that fails to evaluate is logged and leaves that field unset while the
                // rest are still tracked.
                if (operation instanceof RelativitySetWorkspaceOperationImplementation) {
                    relativityWorkspace = new RelativityWorkspace();
                    try {
                        relativityWorkspace.setRelativityWorkspaceArtifactId(executionContext.evalParameters("{relativity_workspace_id}", operation));
                    } catch (ParameterException e) {
                        LOGGER.error("Cannot evaluate Relativity Workspace ID");
                    }
                    try {
                        relativityWorkspace.setRelativityWorkspaceName(executionContext.evalParameters("{relativity_workspace_name}", operation));
                    } catch (ParameterException e) {
                        LOGGER.error("Cannot evaluate Relativity Workspace Name");
                    }
                    try {
                        String relativityServiceId = executionContext.evalParameters("{wfn_relativity_instance_id}", operation);
                        relativityWorkspace.setRelativityServiceId(relativityServiceId);
                        licenceSession.setRelativityServiceId(relativityServiceId);
                    } catch (ParameterException e) {
                        LOGGER.error("Cannot evaluate Relativity Service ID");
                    }
                    licenceSession.tryTrackRelativityWorkspaceAsync(relativityWorkspace);
                    operationUtilizationModel.setRelativityWorkspace(relativityWorkspace);
                }

                if (operation instanceof ConfigureRelativityConnectionOperationImplementation) {
                    try {
                        String relativityServiceId = executionContext.evalParameters("{wfn_relativity_instance_id}", operation);
                        licenceSession.setRelativityServiceId(relativityServiceId);
                        licenceSession.tryTrackEventAsync(licenceSession.getPingEvent());
                    } catch (ParameterException e) {
                        LOGGER.error("Cannot evaluate Relativity Service ID");
                    }
                }

                // Each mime type volume is tagged with the operation id, and the utilization is
                // linked to the current case and workspace, if any, before tracking.
                com.ralravia.automate.utils.utilization.Operation operationUtilization = operation.getOperationUtilization(licenceSession.getId());
                if (operationUtilization.getMimeTypeVolumes() != null) {
                    for (MimeTypeVolume mimeTypeVolume : operationUtilization.getMimeTypeVolumes()) {
                        mimeTypeVolume.setOperationId(operationUtilization.getOperationId());
                    }
                }
                if(nuixCase != null){
                    operationUtilization.setNuixCaseId(nuixCase.getNuixCaseId());
                }
                if(relativityWorkspace != null){
                    operationUtilization.setRelativityWorkspaceArtifactId(relativityWorkspace.getRelativityWorkspaceArtifactId());
                }

                licenceSession.tryTrackOperationUtilizationAsync(operationUtilization);
                operationUtilizationModel.setOperation(operationUtilization);

                currentJobWorker.addUtilization(operationUtilizationModel);

                // Closing the case clears it, so the next case that opens creates a fresh case
                // record.
                if (operation instanceof CloseCaseOperation) {
                    nuixCase = null;
                }

                // A workflow changed during execution is reported as a dynamic update. Its
                // original version is the first operation's start time, and its update date is the
                // last modified time, or that same start time when unset. Sensitive values are
                // cleared before serializing to XML, and setSaved ensures only later changes
                // produce the next update.
                Workflow workflow = workflowExecution.getWorkflow();
                if (workflow.getWorkflowModifiedSinceLastSave()) {
                    long executionVersion = workflow.getOperations().get(0).startDateTime.getMillis();
                    WorkflowDynamicUpdate workflowDynamicUpdate = new WorkflowDynamicUpdate();
                    workflowDynamicUpdate.setJobId(jobModel.getId());
                    // The dynamic workflow id is the job id with the suffix "_d", so job "abc"
                    // yields "abc_d".
                    workflowDynamicUpdate.setWorkflowId(jobModel.getId() + "_d");
                    Long lastModifiedEpoch = workflow.getLastModifiedEpoch();
                    if (lastModifiedEpoch == null) {
                        lastModifiedEpoch = workflow.getOperations().get(0).startDateTime.getMillis();
                    }
                    workflowDynamicUpdate.setUpdateDate(lastModifiedEpoch);
                    workflowDynamicUpdate.setOriginalVersion(executionVersion);
                    LOGGER.info("Detected workflow change, tracking Dynamic Workflow Update");
                    try {
                        workflow.clearSensitiveValues();
                        String workflowXml = workflow.toXml();
                        workflowDynamicUpdate.setWorkflowXml(workflowXml);
                        currentJobWorker.addWorkflowDynamicUpdate(workflowDynamicUpdate);
                    } catch (IOException e) {
                        LOGGER.error("Cannot serialize workflow", e);
                    }
                    workflow.setSaved();
                }

                if (operation instanceof WorkerBasedOperation && logHandler != null) {
                    logHandler.removeJobWatch(); // disable job tracking

                }
            }

            // Queues a SOFT_ERROR or ERROR event depending on the operation state and tracks its
            // utilization without mime type volumes, so partial counts are not recorded. A zero
            // end time is filled with the current UTC time before the record is queued. Watching
            // stops only for hard errors, since a soft-error operation may continue.
            @Override
            public void afterOperationError(WorkflowExecutionEvent workflowExecutionEvent, Operation operation) {
                JobOperationEvent processingJobOperationEvent = new JobOperationEvent();
                processingJobOperationEvent.setOperationStatus(currentJobWorker.operationToOperationStatus(operation, jobModel.getId()));
                if (operation.executionState == ExecutionState.SOFT_ERROR) {
                    processingJobOperationEvent.setEventType(EventType.Type.JOB_OPERATION_SOFT_ERROR);
                } else {
                    processingJobOperationEvent.setEventType(EventType.Type.JOB_OPERATION_ERROR);
                }
                currentJobWorker.addProcessingEvent(processingJobOperationEvent);

                // don't save partial MimeType utilization for operations with error
                com.ralravia.automate.utils.utilization.Operation operationUtilization = operation.getOperationUtilization(licenceSession.getId());
                operationUtilization.setMimeTypeVolumes(null);
                if(nuixCase != null){
                    operationUtilization.setNuixCaseId(nuixCase.getNuixCaseId());
                }
                licenceSession.tryTrackOperationUtilizationAsync(operationUtilization);

                OperationUtilizationModel operationUtilizationModel = new OperationUtilizationModel();
                operationUtilizationModel.setUtilizationId(UidUtils.getRandom());
                operationUtilizationModel.setOperation(operationUtilization);
                if (operationUtilization.getOperationEndEpoch() == 0) {
                    operationUtilization.setOperationEndEpoch(DateTime.now(DateTimeZone.UTC).getMillis());
                }
                currentJobWorker.addUtilization(operationUtilizationModel);

                if (operation.executionState == ExecutionState.ERROR && operation instanceof WorkerBasedOperation && logHandler != null) {
                    logHandler.removeJobWatch(); // disable job tracking
                }

                try {
                    UtilizationUtils.trackConsumption(licenceSession, operation);
                } catch (Exception e) {
                    LOGGER.error("Cannot track operation consumption", e);
                }
            }

            @Override
            public void onOperationWarning(WorkflowExecutionEvent workflowExecutionEvent, Operation operation, String warning) {
                JobOperationEvent processingJobOperationEvent = new JobOperationEvent();
                processingJobOperationEvent.setEventType(EventType.Type.JOB_OPERATION_WARNING);
                processingJobOperationEvent.setOperationStatus(currentJobWorker.operationToOperationStatus(operation, jobModel.getId()));

                currentJobWorker.addProcessingEvent(processingJobOperationEvent);
            }

            @Override
            public void onConfigurationPrompt(WorkflowExecutionEvent workflowExecutionEvent, Operation operation) throws UserCancelledException {

            }

            @Override
            public void onUseCasePrompt(WorkflowExecutionEvent workflowExecutionEvent, ExecutionContext executionContext, Operation operation) throws UserCancelledException {

            }
        });
    }

    /**
     * Logs the log file, the execution mode and, for a native workflow running in Nuix mode, the
     * requested mode, then starts the workflow through runWorkflow(true). A failure to start is
     * stored as the job error and written to the execution log at ERROR level, so it reaches the
     * server through the normal log path.
     */
    public void runJob(JobModel jobModel) {
        LOGGER.info(model + " Running job " + jobModel);
        model.setStatus(EngineStatus.RUNNING);
        jobModel.setBootstrap(false);

        WorkflowExecution workflowExecution = currentJobWorker.getWorkflowExecution();
        try {

            workflowExecution.log(iu.getFormattedString("Engine.LogFile", model.getLogFile()));
            workflowExecution.log(iu.getFormattedString("Engine.ExecutionMode", engineApplicationExecutionMode));
            if (ExecutionMode.AUTOMATE_NATIVE.equals(workflowExecutionMode) && ExecutionMode.AUTOMATE_NUIX.equals(engineApplicationExecutionMode)){
                workflowExecution.log(iu.getFormattedString("Engine.WorkflowExecutionMode", workflowExecutionMode));
            }

            workflowExecution.runWorkflow(true);
            currentJobWorker.getModel().setBootstrap(false);
        } catch (Exception e) {
            LOGGER.error("Cannot run job", e);
            jobModel.setError(iu.getFormattedString("Engine.CannotRunJob", ExceptionUtils.getExceptionPrintableMessage(e)));

            workflowExecution.log(
                    iu.getFormattedString("Engine.CannotRunJob", ExceptionUtils.getExceptionPrintableMessage(e)),
                    LogLevel.ERROR);
        }
    }

    /**
     * Submits a task to the single-thread executor that retries createEngine every second until it
     * returns an engine. Each failure updates the model error and message with a retry notice. An
     * interrupt, such as from cancel(true) after switchLicence times out, ends the loop with null.
     */
    public Future<nuix.engine.Engine> createEngineFuture(String username, String filter, SourceType licenceSource, RelayType relayType, int workers, int minWorkers, String nmsName, int nmsPort, String licenceUsername, String licencePassword, Set<String> whitelistedCertificatesFingerprints) {
        return executor.submit(() -> {
            while (true) {
                try {
                    Thread.sleep(1000);
                    nuix.engine.Engine engine = createEngine(username, filter, licenceSource, relayType, workers, minWorkers, nmsName, nmsPort, licenceUsername, licencePassword, whitelistedCertificatesFingerprints);
                    if (engine != null) {
                        model.setError("");
                        return engine;
                    }
                } catch (InterruptedException e) {
                    return null;
                } catch (Exception e) {
                    model.setError(iu.getFormattedString("Engine.Retrying", ExceptionUtils.getExceptionPrintableMessage(e)));
                    message = iu.getFormattedString("Engine.Retrying", ExceptionUtils.getExceptionPrintableMessage(e));
                    LOGGER.warn("Could not acquire licence, retrying", e);
                }
            }
        });
    }

    /**
     * Replaces the running engine with one using a different licence source or worker count while
     * a job runs. An open case is closed first, and its location and time zone are kept. The old
     * engine is then closed and a new one created through createEngineFuture, waiting up to the
     * timeout in seconds. On success the case is reopened, the context gets the new utilities and
     * a new licence session starts. On failure the message is set, the engine is closed, the
     * future is cancelled and null is returned.
     */
    @Override
    public Licence switchLicence(String filter, LicenceSourceType licenceSourceType, int workers, String nmsName, int nmsPort, String username, String password, int timeout) {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Server command: switchLicence");
        }
        // Switching to no workers needs the advanced scheduler module; without it the current
        // operation gets a warning and the request becomes the engine default licence with default
        // worker counts.
        if (workers == 0 || licenceSourceType == LicenceSourceType.NONE) {
            EngineApplication.getInstance().getLicenceUtils().setLicenceInfo(rampivaLicence.getLicenceInfo());
            if (!EngineApplication.getInstance().getLicenceUtils().getLicenceInfo().getModuleLicensed(ModuleType.SCHEDULER_ADVANCED)) {
                WorkflowExecution workflowExecution = currentJobWorker.getWorkflowExecution();
                Operation o = workflowExecution.getWorkflow().getOperations().get(workflowExecution.getWorkflowExecutionPosition());
                o.addWarning(iu.getString("Licence.Error.SwitchingToNoWorkers"));
                workers = -1;
                licenceSourceType = LicenceSourceType.ENGINE_DEFAULT;
            }
        }
        ExecutionContext executionContext = currentJobWorker.getWorkflowExecution().getExecutionContext();
        // A case is recorded for reopening only when an engine is present; with no case the last
        // location is cleared, so nothing is reopened.
        if (executionContext.nuixCase != null) {
            if (this.engine != null) {
                lastNuixCaseLocation = executionContext.nuixCase.getLocation();
                LOGGER.info("Closing previous case " + executionContext.nuixCase);
                lastNuixCaseTimeZone = executionContext.nuixCase.getInvestigationTimeZone();
                executionContext.nuixCase.close();
            }
        }else{
            lastNuixCaseLocation = null;
        }
        LOGGER.info("Closing previous engine " + this.engine);
        if (this.engine != null) {
        	closeNuixEngine();
        }
        model.setEngineVersion("");
        model.setAcquiredWorkers(0);
        // NONE only releases the licence: the engine stays closed and null is returned.
        if (licenceSourceType == LicenceSourceType.NONE) {
            return null;
        }
        // The requested count is also the minimum; -1 uses the model's target and minimum instead.
        // Example: a target of 8 and a minimum of 2 give workers 8, minWorkers 2.
        int minWorkers = workers;
        if (workers == -1) {
            workers = model.getTargetNuixWorkers();
            minWorkers = model.getMinNuixWorkers();
            LOGGER.info("Using default worker count " + workers);
        }
        SourceType nuixLicenceSourceType = null;
        RelayType relayType = null;
        switch (licenceSourceType) {
            case NMS:
                nuixLicenceSourceType = SourceType.NMS;
                break;
            case DONGLE:
                nuixLicenceSourceType = SourceType.DONGLE;
                break;
            case NONE:
                nuixLicenceSourceType = SourceType.NONE;
                break;
            // The engine default copies the configured source, relay, server and credentials; a
            // missing server port becomes 0.
            case ENGINE_DEFAULT:
                nuixLicenceSourceType = nuixLicenceSource.getSourceType();
                relayType = nuixLicenceSource.getRelayType();
                nmsName = nuixLicenceSource.getServerName();
                if (nuixLicenceSource.getServerPort() != null) {
                    nmsPort = nuixLicenceSource.getServerPort();
                } else {
                    nmsPort = 0;
                }
                username = nuixLicenceSource.getUsername();
                password = nuixLicenceSource.getPassword();
                break;
            case CLS:
                nuixLicenceSourceType = SourceType.CLS;
                break;
            default:
                LOGGER.error("Cannot switch to license type " + licenceSourceType);
                message = "Unsupported license type " + licenceSourceType;
                closeNuixEngine();
                return null;
        }


        LOGGER.info("Attempting to create new engine");
        message = iu.getString("Engine.SearchingForLicences");
        // The submitting user of the job becomes the username for the new engine.
        Future<nuix.engine.Engine> engineFuture = createEngineFuture(currentJobWorker.getModel().getSubmittedBy(), filter, nuixLicenceSourceType, relayType, workers, minWorkers, nmsName, nmsPort, username, password, nuixLicenceSource.getWhitelistedCertFingerprints());

        try {
            // Waits up to the timeout in seconds; a timeout, interrupt or creation failure falls
            // through to the cleanup that cancels the future, which stops the retry loop.
            nuix.engine.Engine engine = engineFuture.get(timeout, TimeUnit.SECONDS);
            LOGGER.info("Created new engine " + engine);
            this.engine = engine;
            model.setEngineVersion(engine.getVersion());
            model.setAcquiredWorkers(engine.getLicence().getWorkers());
            try {
            	model.setNuixLicenceType(engine.getUtilities().getLicence().getShortName());
            } catch (Exception e) {
                LOGGER.warn("Cannot set license details", e);
                model.setError(e.getLocalizedMessage());
            }
            model.setError(null);
            model.setStatus(EngineStatus.RUNNING);
            // The context must get the new utilities before the case is reopened and the licence
            // session is built, since both use them.
            executionContext.nuixUtilities = engine.getUtilities();

            if (lastNuixCaseLocation != null) {
                LOGGER.info("Reopening previous case");
                executionContext.nuixCase = engine.getUtilities().getCaseFactory().open(lastNuixCaseLocation);

                LOGGER.info("Setting previous timezone");
                executionContext.nuixCase.setInvestigationTimeZone(lastNuixCaseTimeZone);
            }
            if (licenceSession != null) {
                licenceSession.close();
                licenceSession = null;
            }
            licenceSession = new EngineLicenceSession(currentJobWorker,
                    rampivaLicence.getLicenceInfo(),
                    executionContext.nuixUtilities.getLicence(),
                    Product.ENGINE,
                    VersionResources.getVersion(),
                    executionContext.nuixVersion.toString(),
                    null,
                    DiagnosticLevel.OPTIONAL);
            try {
                executionContext.licenceSession = licenceSession;
            } catch (Throwable t) {
                LOGGER.warn("Cannot set execution license session", t);
            }
            licenceSession.startSchedule();

            return engine.getLicence();
        } catch (InterruptedException e) {
            LOGGER.error("Cannot create engine", e);
            message = ExceptionUtils.getExceptionPrintableMessage(e);
            closeNuixEngine();
        } catch (ExecutionException e) {
            LOGGER.error("Cannot create engine", e);
            message = ExceptionUtils.getExceptionPrintableMessage(e);
            closeNuixEngine();
        } catch (TimeoutException e) {
            LOGGER.error("Cannot create engine", e);
            message = ExceptionUtils.getExceptionPrintableMessage(e);
            closeNuixEngine();
        } catch (IOException e) {
            LOGGER.error("Cannot open case", e);
            message = ExceptionUtils.getExceptionPrintableMessage(e);
            closeNuixEngine();
        }

        // Reached only on failure; cancelling with interrupt ends the retry loop in
        // createEngineFuture.
        engineFuture.cancel(true);
        return null;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public void pause() {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Server command: pause");
        }
        pauseJob();
    }

    /**
     * Returns the smaller of the acquired and target worker counts, treating zero or negative
     * values as MAX_WORKER_COUNT. Example: 0 acquired and a target of 4 give min(1000, 4) = 4;
     * both zero give 1000.
     */
    @Override
    public int getMaxWorkerCount() {
        int acquiredWorkers = model.getAcquiredWorkers();
        LOGGER.info("Getting acquiredWorkers: " + acquiredWorkers);
        if (acquiredWorkers <= 0) {
            acquiredWorkers = MAX_WORKER_COUNT;
            LOGGER.info("Adjusting acquiredWorkers: " + acquiredWorkers);
        }
        int targetWorkers = model.getTargetNuixWorkers();
        LOGGER.info("Getting targetWorkers: " + targetWorkers);
        if (targetWorkers <= 0) {
            targetWorkers = MAX_WORKER_COUNT;
            LOGGER.info("Adjusting targetWorkers: " + targetWorkers);
        }
        int workerCount = Math.min(acquiredWorkers, targetWorkers);
        LOGGER.info("Setting workerCount: " + workerCount);
        return workerCount;
    }

    /**
     * Excluded from JSON serialization; returns the configured job's id, or null when the engine
     * has no job.
     */
    @JsonIgnore
    public String getJobId() {
        if (jobModel != null) {
            return jobModel.getId();
        }
        return null;
    }

    /**
     * The remove calls hand the server whatever the JobWorker has queued, or an empty list before
     * a job worker exists.
     */
    @Override
    public List<OperationUtilizationModel> removeUtilizations() {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Server command: removeUtilizations");
        }
        if (currentJobWorker != null)
            return currentJobWorker.removeUtilizations();
        return new ArrayList<>();
    }

    @Override
    public List<Consumption> removeConsumptions() {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Server command: removeConsumptions");
        }
        if (currentJobWorker != null)
            return currentJobWorker.removeConsumptions();
        return new ArrayList<>();
    }

    @Override
    public List<JobOperationEvent> removeProcessingEvents() {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Server command: removeProcessingEvents");
        }
        if (currentJobWorker != null)
            return currentJobWorker.removeProcessingEvents();
        return new ArrayList<>();
    }

    @Override
    public List<WorkflowDynamicUpdate> removeWorkflowDynamicUpdates() throws RemoteException {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Server command: removeWorkflowDynamicUpdates");
        }
        if (currentJobWorker != null) {
            return currentJobWorker.removeWorkflowDynamicUpdates();
        }
        return new ArrayList<>();
    }

    @Override
    public List<EventInfo> removeSessionEventInfos() {
        if (currentJobWorker != null) {
            return currentJobWorker.removeSessionEventInfos();
        }
        return new ArrayList<>();
    }

    @Override
    public JobModel updateJobModel(JobModel newJobModel) {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Server command: updateJobModel");
        }
        return currentJobWorker.updateJobModel(newJobModel);
    }

    /**
     * Returns and removes the log handler's component logs; before configure sets a handler, it
     * returns null rather than an empty list.
     */
    @Override
    public List<LogEventModel> getEngineLogs() throws RemoteException {
        if (logHandler != null) {
            return logHandler.removeComponentLogs();
        }
        return null;
    }

    /**
     * Swaps the buffer under logsLock so each log event is returned once and none added during the
     * copy is lost; a null buffer is replaced by an empty list that is returned.
     */
    @Override
    public List<LogEventModel> getExecutionLogs() throws RemoteException {
        if (this.executionLogs == null) {
            this.executionLogs = new ArrayList<>();
            return this.executionLogs;
        }

        List<LogEventModel> executionLogs;
        synchronized (logsLock) {
            executionLogs = new ArrayList<>(this.executionLogs);
            this.executionLogs = new ArrayList<>();
        }
        return executionLogs;
    }

    @Override
    public void updateEngineLogModel(boolean useCentralizedLogging) {
        if (logHandler != null) {
            logHandler.updateLogHandler(useCentralizedLogging);
        }
    }
}
