/*
 * Keeps one remote engine server in step with the scheduler and drives the engines it hosts. A
 * Timer calls run on each tick, and run hands pingServer to a watched daemon thread. pingServer
 * performs an authenticated handshake while the server is INITIALIZING or in ERROR. It then pushes
 * licence sources, the licence, execution profiles, network settings and the user data directory
 * whenever their versions differ from the last ones the server acknowledged. After a good ping it
 * starts eight background tasks: some drain the server's queues of events, utilization, logs and
 * workflow updates, and one reloads the engine list and moves each engine's job through bootstrap,
 * run, finish and sleep. Every remote call goes through one of two callApi overloads, and each
 * background task holds its own one-permit semaphore taken with tryAcquire, so a slow pass makes
 * later ticks skip rather than pile up.
 */
package com.ralravia.automate.scheduler.workers;

import com.ralravia.automate.dropwizard.utils.resources.VersionResources;
import com.ralravia.automate.scheduler.SchedulerApplication;
import com.ralravia.automate.scheduler.persistance.utilization.UtilizationDao;
import com.ralravia.automate.scheduler.resources.ClientResource;
import com.ralravia.automate.scheduler.resources.ServerResource;
import com.ralravia.automate.scheduler.security.bearer.SystemBearerUser;
import com.ralravia.automate.scheduler.utils.TagsUtil;
import com.ralravia.automate.utils.api.configuration.NetworkConfiguration;
import com.ralravia.automate.utils.api.internal.automatelicense.AutomateLicenceModel;
import com.ralravia.automate.utils.api.internal.configuration.VersionedModel;
import com.ralravia.automate.utils.api.response.ResponseStatus;
import com.ralravia.automate.utils.api.response.State;
import com.ralravia.automate.utils.api.response.TranslationResponseStatus;
import com.ralravia.automate.utils.exceptions.ServerException;
import com.ralravia.automate.utils.exceptions.VersionMismatchException;
import com.ralravia.automate.utils.general.DropwizardRestClientFactory;
import com.ralravia.automate.utils.general.FormattingUtils;
import com.ralravia.automate.utils.general.InternationalizationUtils;
import com.ralravia.automate.utils.general.OperationMimeTypeStats;
import com.ralravia.automate.utils.general.SerializationUtils;
import com.ralravia.automate.utils.general.TimestampedString;
import com.ralravia.automate.utils.general.UidUtils;
import com.ralravia.automate.utils.licence.ModuleType;
import com.ralravia.automate.utils.licence.services.EventInfo;
import com.ralravia.automate.utils.licence.services.LicenceSession;
import com.ralravia.automate.utils.licence.services.Type;
import com.ralravia.automate.utils.logging.CircularBufferLog;
import com.ralravia.automate.utils.logging.LogHandler;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.models.api.engine.EngineCommand;
import com.ralravia.automate.utils.models.api.engine.EngineStatus;
import com.ralravia.automate.utils.models.api.job.JobInfos;
import com.ralravia.automate.utils.models.api.job.JobOperationEvent;
import com.ralravia.automate.utils.models.api.job.JobOperationMimeTypeStats;
import com.ralravia.automate.utils.models.api.job.JobSoftErrors;
import com.ralravia.automate.utils.models.api.job.JobUpdate;
import com.ralravia.automate.utils.models.api.job.JobWarnings;
import com.ralravia.automate.utils.models.api.job.OperationStatus;
import com.ralravia.automate.utils.models.api.job.Parameter;
import com.ralravia.automate.utils.models.api.securitypolicy.SymmetricKey;
import com.ralravia.automate.utils.models.api.server.MaintenanceStatus;
import com.ralravia.automate.utils.models.api.server.Server;
import com.ralravia.automate.utils.models.api.server.ServerCommand;
import com.ralravia.automate.utils.models.api.server.ServerStatus;
import com.ralravia.automate.utils.models.api.userdatadir.FileInfo;
import com.ralravia.automate.utils.models.api.userdatadir.UserDataDir;
import com.ralravia.automate.utils.models.api.workflowlibrary.Workflow;
import com.ralravia.automate.utils.models.api.workflowlibrary.WorkflowDynamicUpdate;
import com.ralravia.automate.utils.models.internal.engine.EngineModel;
import com.ralravia.automate.utils.models.internal.engine.ServerId;
import com.ralravia.automate.utils.models.internal.event.EventType;
import com.ralravia.automate.utils.models.internal.executionprofile.ExecutionProfileModel;
import com.ralravia.automate.utils.models.internal.job.BootstrappableJob;
import com.ralravia.automate.utils.models.internal.job.JobDetailsModel;
import com.ralravia.automate.utils.models.internal.job.JobEvent;
import com.ralravia.automate.utils.models.internal.job.JobModel;
import com.ralravia.automate.utils.models.internal.logging.RunningLogEventsModel;
import com.ralravia.automate.utils.models.internal.logging.ServerLogEventsModel;
import com.ralravia.automate.utils.models.internal.logging.history.HistoryComponentType;
import com.ralravia.automate.utils.models.internal.nuixlicensesource.NuixLicenseSourceModel;
import com.ralravia.automate.utils.models.internal.resourcepool.ResourcePoolModel;
import com.ralravia.automate.utils.nuix.Version;
import com.ralravia.automate.utils.utilization.ActivityDetails;
import com.ralravia.automate.utils.utilization.ActivityType;
import com.ralravia.automate.utils.utilization.DataRepository;
import com.ralravia.automate.utils.utilization.DataSet;
import com.ralravia.automate.utils.utilization.Engine;
import com.ralravia.automate.utils.utilization.ExecutionProfile;
import com.ralravia.automate.utils.utilization.Job;
import com.ralravia.automate.utils.utilization.Library;
import com.ralravia.automate.utils.utilization.Matter;
import com.ralravia.automate.utils.utilization.MimeType;
import com.ralravia.automate.utils.utilization.MimeTypeVolume;
import com.ralravia.automate.utils.utilization.NuixCase;
import com.ralravia.automate.utils.utilization.NuixCaseStat;
import com.ralravia.automate.utils.utilization.Operation;
import com.ralravia.automate.utils.utilization.OperationSetting;
import com.ralravia.automate.utils.utilization.OperationUtilizationModel;
import com.ralravia.automate.utils.utilization.RelativityWorkspace;
import com.ralravia.automate.utils.utilization.ResourcePool;
import com.ralravia.automate.utils.utilization.Session;
import com.ralravia.automate.utils.utilization.Transfer;
import com.ralravia.automate.utils.utilization.TransferVolume;
import com.ralravia.automate.utils.utilization.User;
import com.ralravia.automate.utils.utilization.UtilizationRecords;
import com.ralravia.automate.utils.utilization.consumption.Consumption;
import com.ralravia.automate.utils.workflow.ExecutionState;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;

import javax.net.ssl.SSLHandshakeException;
import javax.ws.rs.ProcessingException;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.Invocation;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.GenericType;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.lang.NotImplementedException;
import org.jdbi.v3.core.statement.StatementException;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * Extends TimerTask so one instance can be scheduled on a java.util.Timer, and cancel() removes it
 * from that schedule. One instance holds the state for a single Server model. That state is shared
 * by the ping thread, the background threads the ping starts, the executor task that syncs the
 * user data directory, and outside callers of the public methods.
 */
public class ServerWorker extends TimerTask {
    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(ServerWorker.class);
    /**
     * Looks up user-facing error and event texts in the SchedulerText bundle. Keys such as
     * ServerWorker.CouldNotPing are formatted with the values passed after them, so changing a
     * key's placeholders means changing every call that formats it.
     */
    private InternationalizationUtils iu = InternationalizationUtils.getInstance("SchedulerText");
    /**
     * Application context that supplies configuration, DAOs, resources, authenticators, the
     * executor and the webhook and notification workers used throughout.
     */
    private SchedulerApplication schedulerApplication;
    /**
     * The Server record this worker manages. Its status, error, id, versions and online timestamp
     * are written on every ping, so other components reading the same object see the latest state
     * without any copy step.
     */
    private Server model;
    /**
     * Registry of all managed servers, used in pingServer to detect another server object that
     * already holds the id this server reports.
     */
    private ServerResource serverResource;
    /**
     * Client used for every JSON call. It validates the server certificate against the whitelisted
     * fingerprints of the model.
     */
    private Client client;
    /**
     * Second client, configured for chunked streaming and used only by the user data directory
     * upload.
     */
    private Client fileUploadClient;
    /**
     * Engines reported by the server, keyed by engine id. reloadEnginesFromServer swaps in a new
     * map instead of editing this one, and manageServerEnginesWork writes updated engines back
     * through entry.setValue.
     */
    private Map<String, EngineModel> engineModels;
    /**
     * Version strings the server returned for the last accepted push of each configuration.
     * pingServer compares them with the current local versions and resends when they differ or are
     * null.
     */
    private String submittedNuixLicenceLocationsVersion;
    private String submittedRampivaLicenceVersion;
    private String submittedExecutionProfileVersion;
    private String submittedUserDataDirVersion;
    private String submittedNetworkConfigurationVersion;

    /**
     * One single-permit semaphore per background task. Each task takes its permit with tryAcquire
     * and returns at once when it is held, so a pass that outlasts the timer period never runs
     * twice at the same time for this server.
     */
    private Semaphore pingServerSemaphore;
    private Semaphore manageServerProcessingEventsSemaphore;
    private Semaphore manageServerUtilizationSemaphore;
    private Semaphore manageServerEnginesWorkSemaphore;
    private Semaphore manageServerEventsSemaphore;
    private Semaphore manageExecutionLogsSemaphore;
    private Semaphore manageServerLogsSemaphore;
    private Semaphore managerServerWorkflowChangesSemaphore;
    private Semaphore manageExpiredCachedWorkflowDetailsSemaphore;

    /**
     * Keyed by job id. These are concurrent maps, touched from the parallel engine stream through
     * handleJobWarnings and clearJobWarnings.
     */
    private Map<String, Set<String>> jobSoftErrors;
    /**
     * Reported warnings and infos per job id, filled by handleJobWarnings and used to report only
     * what is new since the previous poll of the same job.
     */
    private Map<String, Set<String>> jobWarnings;
    private Map<String, Set<String>> jobInfos;
    /**
     * Last error and warning text per engine id that already raised a webhook. An entry suppresses
     * repeat events until the engine reaches a state other than ERROR, WARNING, INITIALIZING or
     * NOT_INITIALIZED.
     */
    private Map<String, String> previousEngineErrors;
    private Map<String, String> previousEngineWarnings;
    /**
     * Configuration keys built by getConfiguration on which an engine reported that its licence
     * does not support the operation. joinRemoteJob refuses to send a remote job whose key is
     * listed here, and nothing in this class removes entries.
     */
    private LinkedHashSet<String> unsuccessfullRemoteWorkerConfigurations;
    /**
     * Configuration key each engine was given on its last joinRemoteJob. It is used to spot a
     * worker-only engine whose job has moved to a different kind of operation, and its values may
     * be null.
     */
    private Map<String, String> engineRunningConfiguration;
    /**
     * Ids of server log batches seen on the previous manageServerLogs pass. The field stays null
     * until the first pass creates it.
     */
    private Set<String> lastSeenLogIds;
    /**
     * Ring buffer of 1000 timing entries written during pings and engine work, printed and emptied
     * by logServerTimingInfo.
     */
    private CircularBufferLog serverTimingLog;
    /**
     * Epoch millis of the last ping that left the server out of ERROR. It starts at 0, so before
     * any success the age computed in pingServer equals the whole current epoch value.
     */
    private long lastSuccessfulPingEpoch;
    /**
     * Held while a user data directory sync runs on the executor. pingServer takes it with
     * tryAcquire before submitting a sync, and the submitted task releases it in its finally
     * block.
     */
    private final Semaphore userDataDirSyncSemaphore;

    private static final boolean enableEicarTest = false;
    /**
     * String used to test file uploads with Anti-Virus software.
     */
    private static final String eicar = "X5O!P%@AP[4\\PZX54(P^)7CC)7}$EICAR-STANDARD-ANTIVIRUS-TEST-FILE!$H+H*";
    /**
     * Relative path that, when listed among the files to upload, makes uploadUserDataDirFile send
     * the constant test string as eicar.txt instead of reading a file from disk.
     */
    private static final String eicarTestPath = "DEBUG:EICAR";

    /**
     * Builds both REST clients with certificate whitelist validation against the server's
     * fingerprints, each under a random name. The constructor calls it, and calling it again
     * replaces both clients.
     */
    public void initializeClient() throws GeneralSecurityException {
        this.client = DropwizardRestClientFactory.getClientWithWhitelistValidation("ServerWorker-r" + UidUtils.getRandom(), model.getWhitelistedCertFingerprints(), schedulerApplication, schedulerApplication.getConfiguration());
        this.fileUploadClient = DropwizardRestClientFactory.getClientWithWhitelistValidation("ServerWorker-FileUpload" + UidUtils.getRandom(), model.getWhitelistedCertFingerprints(), schedulerApplication, schedulerApplication.getConfiguration());
        // Chunked transfer in 4096-byte chunks sends the upload body as it is read instead of
        // sizing it first with a Content-Length.
        fileUploadClient.property("jersey.config.client.chunkedEncodingSize", 4096);
        fileUploadClient.property("jersey.config.client.request.entity.processing", "CHUNKED");
    }

    /**
     * Creates the clients first, so a GeneralSecurityException from the whitelist setup aborts
     * construction before any other state is built.
     */
    public ServerWorker(SchedulerApplication schedulerApplication, ServerResource serverResource, Server model) throws GeneralSecurityException {
        this.schedulerApplication = schedulerApplication;
        this.serverResource = serverResource;
        this.model = model;
        initializeClient();
        // Starting in INITIALIZING makes the first pingServer run the handshake in
        // initializeServer before any other call to the server.
        model.setStatus(ServerStatus.INITIALIZING);
        model.setMaintenanceStatus(MaintenanceStatus.NONE);
        pingServerSemaphore = new Semaphore(1);
        manageServerProcessingEventsSemaphore = new Semaphore(1);
        manageServerUtilizationSemaphore = new Semaphore(1);
        manageServerEnginesWorkSemaphore = new Semaphore(1);
        manageServerEventsSemaphore = new Semaphore(1);
        manageExecutionLogsSemaphore = new Semaphore(1);
        manageServerLogsSemaphore = new Semaphore(1);
        managerServerWorkflowChangesSemaphore = new Semaphore(1);
        manageExpiredCachedWorkflowDetailsSemaphore = new Semaphore(1);
        // Concurrent maps, because the ping thread, the background threads and the parallel engine
        // stream read and write them at the same time.
        engineModels = new ConcurrentHashMap<>();
        previousEngineErrors = new ConcurrentHashMap<>();
        previousEngineWarnings = new ConcurrentHashMap<>();
        jobSoftErrors = new ConcurrentHashMap<>();
        jobWarnings = new ConcurrentHashMap<>();
        jobInfos = new ConcurrentHashMap<>();
        unsuccessfullRemoteWorkerConfigurations = new LinkedHashSet<>();
        // Plain HashMap, written by joinRemoteJob and read by reloadEnginesFromServer and the
        // engine stream.
        engineRunningConfiguration = new HashMap<>();
        // Holds up to 1000 entries, so only the latest timing lines survive between dumps.
        serverTimingLog = new CircularBufferLog(1000);
        userDataDirSyncSemaphore = new Semaphore(1);
    }

    /**
     * Sends a job to an engine for bootstrapping. A copy of the job is posted, so decrypting
     * session parameters and stamping the start date happen on the copy. Afterwards the engine
     * list is reloaded so the engine's new state is visible through getEngineModels.
     */
    public void bootstrapJob(String engineId, BootstrappableJob jobToBootstrap) throws ServerException {

        BootstrappableJob bootstrappableJob = new BootstrappableJob(jobToBootstrap);
        SymmetricKey symmetricKey = null;
        // Session parameters count as encrypted only when a key id is present. The key is
        // recovered from that id as a 256-bit AES key, and each protected or masked non-empty
        // value is decrypted in place on the copy.
        if (bootstrappableJob.getJobModel().getSessionParametersKeyId() != null) {
            symmetricKey = schedulerApplication.getAesEncryptor().decryptKey(bootstrappableJob.getJobModel().getSessionParametersKeyId(), 256);
            for (Parameter sessionParameter : bootstrappableJob.getJobModel().getSessionParameters()) {
                if (sessionParameter.isProtected() || sessionParameter.isMasked()) {
                    // Null and empty values are left as they are, since there is nothing to
                    // decrypt.
                    if (sessionParameter.getValue() != null && sessionParameter.getValue().length() > 0) {
                        String decryptedValue = schedulerApplication.getAesEncryptor().decrypt(sessionParameter.getName(), symmetricKey, sessionParameter.getValue());
                        // A value that cannot be decrypted keeps its encrypted text and the loop
                        // moves on, so one bad parameter does not stop the bootstrap.
                        if (decryptedValue == null) {
                            LOGGER.warn("Cannot decrypt parameter " + sessionParameter.getName());
                            continue;
                        }
                        sessionParameter.setValue(decryptedValue);
                    }
                }
            }
            // After the loop the copy no longer names a key, since its values were decrypted here.
            bootstrappableJob.getJobModel().setSessionParametersKeyId(null);
        }
        // The date is set only when missing, so a job that already started keeps its original
        // start time. The value is in UTC epoch millis.
        if (bootstrappableJob.getJobModel().getStartedDate() == null) {
            bootstrappableJob.getJobModel().setStartedDate(new DateTime(DateTimeZone.UTC).getMillis());
        }
        // The job API token is placed on the caller's job model, not on the copy, and is nulled
        // again once the POST returns.
        String jobApiBearerToken = schedulerApplication.getBearerAuthenticator().getJobApiBearerToken(jobToBootstrap.getJobModel());
        jobToBootstrap.getJobModel().setJobApiBearerToken(jobApiBearerToken);
        // A non-200 reply throws ServerException, which skips the token clearing and the reload
        // below.
        EngineModel remoteModel = callApi("/v1/server/engines/" + engineId + "/job", "POST", bootstrappableJob, new GenericType<EngineModel>() {
        });

        jobToBootstrap.getJobModel().setJobApiBearerToken(null); // clear out job token from memory

        reloadEnginesFromServer();
        LOGGER.info(model + " - Sent " + bootstrappableJob.getJobModel() + " to " + remoteModel);
    }

    /**
     * Probes the sync semaphore without blocking. If the permit can be taken, no sync holds it, so
     * the permit is handed back at once and false is returned. The answer can be out of date as
     * soon as it is returned.
     */
    public boolean isUserDataDirSyncActive() {
        if (userDataDirSyncSemaphore.tryAcquire()) {
            userDataDirSyncSemaphore.release();
            return false;
        }
        return true;
    }

    /**
     * Builds a key from the licence version of the engine's licence source and the name of the
     * running operation, passed through UidUtils.fromString. manageServerEnginesWork compares the
     * result with Objects.equals. The method returns null when the engine is unknown, has no
     * licence source, the source no longer exists, or no running operation is set.
     */
    private String getConfiguration(String engineId, JobDetailsModel jobDetailsModel) {
        EngineModel engine = engineModels.get(engineId);
        if (engine == null) {
            return null;
        }
        if (engine.getNuixLicenceSourceId() == null) {
            return null;
        }
        // The licence source is read from the application singleton, not from the
        // schedulerApplication field.
        NuixLicenseSourceModel nuixLicense = SchedulerApplication.getInstance().getNuixLicenceSourceResource().getNuixLicenceSource(engine.getNuixLicenceSourceId());
        if (nuixLicense == null) {
            return null;
        }
        // Both callers set the running operation from the job's operations before calling, so this
        // reads their choice.
        OperationStatus runningOperation = jobDetailsModel.getSettings().getRunningOperationStatus();
        if (runningOperation == null) {
            return null;
        }
        // Example: a licence version serialised to JSON, followed by '-' and the operation name
        // 'Load', forms the string passed to UidUtils.fromString.
        return UidUtils.fromString(SerializationUtils.toJson(nuixLicense.getVersion()) + "-" + runningOperation.getName()).toString();
    }

    /**
     * Sends a job's running worker-based operation to an engine, so the engine joins it as a
     * remote worker. The method returns without a call when the REMOTE_ENGINES module is not
     * licensed, when the running operation has no worker memory, or when its configuration already
     * failed on an engine of this server.
     */
    public void joinRemoteJob(String engineId, JobDetailsModel jobDetailsModel) throws ServerException {
        if (!schedulerApplication.getLicenceUtils().getModuleLicensed(ModuleType.REMOTE_ENGINES)) {
            return;
        }
        // Scans every operation and keeps the last one in RUNNING. When none is running, the
        // settings keep whatever running operation they held before.
        for (OperationStatus operationStatus : jobDetailsModel.getOperations()) {
            if (operationStatus.getExecutionState().equals(ExecutionState.RUNNING)) {
                jobDetailsModel.getSettings().setRunningOperationStatus(operationStatus);
            }
        }
        if (jobDetailsModel.getSettings().getRunningOperationStatus() == null ||
                jobDetailsModel.getSettings().getRunningOperationStatus().getWorkerMemory() == null) { //check if remote worker
            return;
        }
        // A fresh JobModel is built from the settings. When the job comes from the library and the
        // workflow still exists there, its operations XML is attached; otherwise the XML stays
        // unset.
        JobModel jobModel = new JobModel(jobDetailsModel.getSettings());
        BootstrappableJob bootstrappableJob = new BootstrappableJob();
        bootstrappableJob.setJobModel(jobModel);
        if (jobModel.getLibraryWorkflowId() != null) {
            Workflow workflow = schedulerApplication.getLibraryResource().getLibraryWorkflow(jobModel.getLibraryWorkflowId());
            if (workflow != null) {
                bootstrappableJob.setWorkflowXml(workflow.getOperationsXml());
            }
        }
        // A null configuration is never in the failed set, so it never blocks the call.
        String configuration = getConfiguration(engineId, jobDetailsModel);
        if (configuration != null) {
            if (unsuccessfullRemoteWorkerConfigurations.contains(configuration)) {
                return;
            }
        }
        LOGGER.info("Engine " + engineId + " asked to join remote " + jobDetailsModel.getSettings());
        // Recorded before the call, so a later licence error from this engine can be tied to the
        // configuration it was given. The entry stays even if the POST fails.
        engineRunningConfiguration.put(engineId, configuration);
        LOGGER.info("Remote run configuration " + configuration);
        // The reply is only logged. The engine list is reloaded afterwards so the new engine state
        // is visible.
        EngineModel remoteModel = callApi("/v1/server/engines/" + engineId + "/remoteJob", "POST", bootstrappableJob, new GenericType<EngineModel>() {
        });
        reloadEnginesFromServer();
        LOGGER.info(model + " - Sent  remote " + jobModel + " to " + remoteModel);
    }

    /**
     * Only changes the local maintenance state; no call to the server is made here.
     * EXIT_MAINTENANCE is rejected when not in maintenance, ENTER_MAINTENANCE is rejected when
     * already entering or under it, and any other command gets 'unexpectedCommand' with the
     * command name.
     */
    public ResponseStatus sendCommand(ServerCommand serverCommand) throws ServerException {
        switch (serverCommand.getCommand()) {
            case EXIT_MAINTENANCE:
                if (model.getMaintenanceStatus() == MaintenanceStatus.NONE) {
                    // Both ENTERING_MAINTENANCE and UNDER_MAINTENANCE can be exited; only NONE is
                    // refused.
                    return new TranslationResponseStatus("cannotExitServerNotInMaintenance");
                }
                model.setMaintenanceStatus(MaintenanceStatus.NONE);
                /* The idea of a resetSubmittedVersions is to be able to resubmit all license,
                 * userDataDir and possibly others so that any configuration that might have gone out of sync
                 * can be resubmitted so that they are in sync with Automate.
                 */
                this.resetSubmittedVersions();
                break;

            case ENTER_MAINTENANCE:
                if (model.getMaintenanceStatus() == MaintenanceStatus.ENTERING_MAINTENANCE) {
                    return new TranslationResponseStatus("cannotExitServerAlreadyEnteringMaintenance");
                }
                if (model.getMaintenanceStatus() == MaintenanceStatus.UNDER_MAINTENANCE) {
                    return new TranslationResponseStatus("cannotExitServerAlreadyUnderMaintenance");
                }
                // Moves to ENTERING_MAINTENANCE only. This class never sets UNDER_MAINTENANCE.
                model.setMaintenanceStatus(MaintenanceStatus.ENTERING_MAINTENANCE);
                break;

            default:
                return new TranslationResponseStatus("unexpectedCommand",
                        new HashMap<String, String>() {
                            {
                                put("commandModel", serverCommand.getCommand().name());
                            }
                        });
        }
        return new TranslationResponseStatus("commandSent");
    }

    /**
     * Nulls four of the submitted versions. A null makes the version check in pingServer fail, so
     * the next successful ping resends those configurations.
     */
    private void resetSubmittedVersions() {
        submittedNuixLicenceLocationsVersion = null;
        submittedRampivaLicenceVersion = null;
        submittedExecutionProfileVersion = null;
        submittedUserDataDirVersion = null;
    }

    /**
     * Returns the live Server object, not a copy, so changes made by the caller are seen by this
     * worker.
     */
    public Server getModel() {
        return model;
    }

    /**
     * Returns a view over the values of the current map. After reloadEnginesFromServer swaps maps,
     * a view taken earlier keeps showing the old engines.
     */
    public Collection<EngineModel> getEngineModels() {
        return engineModels.values();
    }


    /**
     * Method used to call a method with a request body in server endpoint
     *
     * @param location    API path below /api
     * @param method      HTTP method name
     * @param requestData to attach to Entity to call the server
     * @param entityType  type of the response
     * @return the response data returned by the server
     * @throws ServerException when the call fails or the server responds with an error
     */
    private <ResponseType, RequestType> ResponseType callApi(
            final String location,
            final String method,
            final RequestType requestData,
            final GenericType<ResponseType> entityType
    ) throws ServerException {
        // Builds the URL as the server url plus '/api' plus location, and authenticates with a
        // bearer token derived from the API secret for this server's id. Only POST and PUT are
        // accepted. Any other method throws NotImplementedException, which the generic catch below
        // turns into a cannotQueryModel ServerException.
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Server " + this.model + " " + method + " call to " + location);
        }
        Response response = null;
        try {
            WebTarget webTarget = client.target(model.getUrl() + "/api" + location);
            // A new token is fetched on every call, so a changed server id or secret takes effect
            // on the next request.
            String apiToken = schedulerApplication.getBearerAuthenticator().getTokenFromApiSecret(model.getId());
            Invocation.Builder invocationBuilder =
                    webTarget
                            .request(MediaType.APPLICATION_JSON)
                            .header("Authorization", "Bearer " + apiToken);

            switch (method) {
                case "POST":
                    response = invocationBuilder.post(Entity.json(requestData));
                    break;
                case "PUT":
                    response = invocationBuilder.put(Entity.json(requestData));
                    break;
                default:
                    throw new NotImplementedException("Method " + method + " not implemented in server API with body");
            }

            // Any status except exactly 200 counts as an error, including other 2xx codes. The
            // entity is buffered so it can be read twice: first as a ResponseStatus, then as plain
            // text when that fails or lacks a message or a non-zero code.
            if (response.getStatus() != Response.Status.OK.getStatusCode()) {
                response.bufferEntity();
                ResponseStatus responseStatus = new ResponseStatus();
                try {
                    responseStatus = response.readEntity(ResponseStatus.class);
                    // Example: a proxy error page parses with no message, so the IOException sends
                    // it to the fallback, which reports the page text with code 500.
                    if (responseStatus.getMessage() == null || responseStatus.getCode() == 0) {
                        throw new IOException("Response is not ResponseStatusModel");
                    }
                    // The redirect URL from the remote status is dropped before the status is
                    // thrown to local callers.
                    responseStatus.setRedirectUrl(null);
                } catch (Exception e) {
                    responseStatus.setMessage(response.readEntity(String.class));
                    responseStatus.setCode(500);
                }
                // The server description is encoded for the log, since it is server-supplied text
                // mixed into a log line.
                LOGGER.error(FormattingUtils.encodeForLog(model.toString())
                        + " /api" + location + " responded with HTTP/" + response.getStatus() + " "
                        + responseStatus.getTitle() + " " + responseStatus.getMessage());
                throw new ServerException(responseStatus);
            }

            // The body is read into the requested generic type before the finally block closes the
            // response.
            ResponseType responseData = response.readEntity(entityType);
            return responseData;
        } catch (ServerException e) {
            throw e;
        } catch (Exception e) {
            LOGGER.error("Cannot query " + model + ", " + e.getMessage());
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Cannot query server " + model, e);
            }
            // The wrapped error carries the server description and the exception's localized
            // message, so the user sees which server failed and why.
            throw new ServerException(new TranslationResponseStatus("cannotQueryModel",
                    new HashMap<String, String>() {
                        {
                            put("model", model.getDescription());
                            put("exception", e.getLocalizedMessage());
                        }
                    }));
        } finally {
            if (response != null) {
                response.close();
            }
        }
    }

    /**
     * PUTs a partial update to the settings of a job on a given engine and returns the server's
     * resulting JobModel. The local engine map is not reloaded here.
     */
    public JobModel updateEngineJobSettings(String engineId, String jobId, JobUpdate jobUpdate) throws ServerException {
        JobModel jobModel = callApi("/v1/server/engines/" + engineId + "/jobs/" + jobId + "/settings", "PUT", jobUpdate, new GenericType<JobModel>() {
        });
        return jobModel;
    }

    /**
     * Uses the same endpoint as the overload above but sends a whole JobModel instead of a
     * JobUpdate.
     */
    public JobModel updateEngineJobSettings(String engineId, String jobId, JobModel jobModelRequest) throws ServerException {
        JobModel jobModel = callApi("/v1/server/engines/" + engineId + "/jobs/" + jobId + "/settings", "PUT", jobModelRequest, new GenericType<JobModel>() {
        });
        return jobModel;
    }

    /**
     * Sends a command and then reloads all engines. The returned model is the server's direct
     * reply, while getEngineModels reflects the full refreshed list.
     */
    public EngineModel sendEngineCommand(String engineId, EngineCommand engineCommand) throws ServerException {
        EngineModel responseEngineModel = callApi("/v1/server/engines/" + engineId + "/command", "PUT", engineCommand, new GenericType<EngineModel>() {
        });
        reloadEnginesFromServer();
        return responseEngineModel;
    }

    /**
     * Same pattern as sendEngineCommand: PUT the engine model, then refresh the local engine map.
     */
    public EngineModel updateEngine(String engineId, EngineModel updateRequest) throws ServerException {
        EngineModel updateReponse = callApi("/v1/server/engines/" + engineId, "PUT", updateRequest, new GenericType<EngineModel>() {
        });
        reloadEnginesFromServer();
        return updateReponse;
    }

    /**
     * Adds an engine and refreshes the local map, so the new engine is visible to the engine work
     * on the next pass.
     */
    public EngineModel addEngine(EngineModel engine) throws ServerException {
        EngineModel addedEngine = callApi("/v1/server/engines", "POST", engine, new GenericType<EngineModel>() {});
        reloadEnginesFromServer();
        return addedEngine;
    }

    /**
     * Uses the no-body overload with DELETE and returns the reply body as a string.
     */
    public String deleteEngine(String engineId) throws ServerException {
        String response = callApi("/v1/server/engines/" + engineId, "DELETE", new GenericType<String>() {});
        reloadEnginesFromServer();
        return response;
    }

    /**
     * Streams a job file straight through. The Response is returned open and unread, so the caller
     * must close it. A non-200 status is only logged, and no ServerException is raised.
     */
    public Response getJobFile(String jobId, String fileName) {
        String location = "/v1/server/job/" + jobId + "/file/" + fileName;
        Invocation.Builder invocationBuilder = prepareRequest(location);
        Response response = invocationBuilder.get();
        if (response.getStatus() != 200) {
            LOGGER.error(model + " /api" + location + " responded with HTTP/" + response.getStatus());
        }
        return response;
    }

    /**
     * Shared by the no-body callApi and getJobFile, and fetches a fresh token on each call.
     */
    private Invocation.Builder prepareRequest(String location) {
        String apiToken = schedulerApplication.getBearerAuthenticator().getTokenFromApiSecret(model.getId());
        return client
                .target(model.getUrl() + "/api" + location)
                .request(MediaType.APPLICATION_JSON)
                .header("Authorization", "Bearer " + apiToken);
    }

    private <ResponseType, RequestType> ResponseType callApi(
            final String location,
            final String method,
            final GenericType<ResponseType> entityType
    ) throws ServerException {
        // Variant for GET and DELETE without a body. A 401 is reported as
        // couldNotAuthenticateToEngineServer without reading the body. Other non-200 codes are
        // parsed as in the overload with a body.
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Server " + this.model + " " + method + " call to " + location);
        }
        Response response = null;
        try {
            Invocation.Builder invocationBuilder = prepareRequest(location);
            switch (method) {
                case "GET":
                    response = invocationBuilder.get();
                    break;
                case "DELETE":
                    response = invocationBuilder.delete();
                    break;
                default:
                    throw new NotImplementedException("Method " + method + " not implemented in server API without body");
            }
            // The 401 check runs first, so authentication failures always get the same translated
            // message, whatever the server's body says.
            if (response.getStatus() == Response.Status.UNAUTHORIZED.getStatusCode()) {
                throw new ServerException(new TranslationResponseStatus("couldNotAuthenticateToEngineServer"));
            } else if (response.getStatus() != Response.Status.OK.getStatusCode()) {
                response.bufferEntity();
                ResponseStatus responseStatus = new ResponseStatus();
                try {
                    responseStatus = response.readEntity(ResponseStatus.class);
                    if (responseStatus.getMessage() == null || responseStatus.getCode() == 0) {
                        throw new IOException("Response is not ResponseStatus");
                    }
                    responseStatus.setRedirectUrl(null);
                } catch (Exception e) {
                    responseStatus.setMessage(response.readEntity(String.class));
                    responseStatus.setCode(500);
                }
                LOGGER.error(model + " /api" + location + " responded with HTTP/" + response.getStatus() + " " + responseStatus.getTitle() + " " + responseStatus.getMessage());
                throw new ServerException(responseStatus);
            }

            ResponseType responseData = response.readEntity(entityType);
            return responseData;
        } catch (ServerException e) {
            throw e;
        } catch (Exception e) {
            LOGGER.error("Cannot query " + model + ", " + e.getMessage());
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Cannot query server " + model, e);
            }
            throw new ServerException(new TranslationResponseStatus("cannotQueryModel",
                    new HashMap<String, String>() {
                        {
                            put("model", model.getDescription());
                            put("exception", e.getLocalizedMessage());
                        }
                    }));
        } finally {
            if (response != null) {
                response.close();
            }
        }
    }

    /**
     * PUTs an empty string body and returns the new id chosen by the server. pingServer uses it
     * when another managed server already holds this id.
     */
    private String renewId() throws ServerException {
        String payload = "";
        String updatedId = callApi("/v1/server/config/id", "PUT", payload, new GenericType<String>() {
        });
        return updatedId;
    }

    /**
     * With forceRefresh false, each version is fetched only while it is still null. A failure
     * fetching the product version propagates to the caller, while a failure fetching the Java
     * version is logged and leaves it unchanged.
     */
    private void getVersions(boolean forceRefresh) throws ServerException {
        if (forceRefresh || model.getVersion() == null) {
            String version = callApi("/v1/version/automate", "GET", new GenericType<String>() {
            });
            model.setVersion(version);
        }
        if (forceRefresh || model.getJavaVersion() == null) {
            String version = "";
            try {
                version = callApi("/v1/version/java", "GET", new GenericType<String>() {
                });
                model.setJavaVersion(version);
            } catch (Exception e) {
                LOGGER.warn("Cannot get server Java version", e);
            }
        }
    }

    /**
     * Compares major.minor of this scheduler build, read from the VersionResources package
     * manifest, with the server's. Example: scheduler 5.2.1 against server 5.3.0 compares '5.2'
     * with '5.3' and throws VersionMismatchException naming '5.2.x', while server 5.2.7 passes.
     */
    private void checkProductVersion(String productVersionString, String productName) throws VersionMismatchException {
        String automateVersionString = VersionResources.class.getPackage().getImplementationVersion();
        Version automateVersion = new Version(automateVersionString);
        String automateVersionMajorMinor = automateVersion.getMajor() + "." + automateVersion.getMinor();
        Version productVersion = new Version(productVersionString);
        String productVersionMajorMinor = productVersion.getMajor() + "." + productVersion.getMinor();
        // A scheduler whose major version is 0 skips the comparison and accepts any server
        // version.
        if (automateVersion.getMajor() != 0) {
            if (!automateVersionMajorMinor.equals(productVersionMajorMinor)) {
                throw new VersionMismatchException(
                        iu.getFormattedString("Product.Version.Error", productName, productVersionString, automateVersionMajorMinor + ".x"));
            }
        }
    }

    /**
     * Authenticates to the server, checks its version and sends the initial configuration.
     * Sets the server status to ERROR with an error message when this fails.
     *
     * @return true if the server was initialized successfully, false otherwise
     */
    private boolean initializeServer() {
        // Runs the handshake, checks the version and pushes the first configuration, in that
        // order. Every failure path sets ERROR, an error text and resetSubmittedVersions, so the
        // next ping starts over from the handshake.
        LOGGER.info("Initializing server " + model.toString());
        Response response = null;
        try {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Getting SSO authentication token");
            }
            // The handshake carries no Authorization header. The scheduler instance id is passed
            // as a query parameter, and the server answers with its id, a nonce and a key.
            WebTarget webTarget = client.target(model.getUrl() + "/api" + "/v1/server/config/id" + "?schedulerId=" + schedulerApplication.getInstanceId());
            Invocation.Builder invocationBuilder
                    = webTarget.request(MediaType.APPLICATION_JSON);

            response = invocationBuilder.get();
            LOGGER.info("Server returned HTTP/" + response.getStatus() +
                    " during pre-initialization handshake");
            // A non-200 reply clears the cached version so it is fetched again after recovery, and
            // the status code goes into the error text.
            if (response.getStatus() != 200) {
                String responseString = "";
                try {
                    responseString = response.readEntity(String.class);
                } catch (Exception e) {
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug("Cannot read server response", e);
                    }
                }
                LOGGER.error("Cannot authenticate to server: " + responseString);
                model.setVersion(null);
                model.setStatus(ServerStatus.ERROR);
                resetSubmittedVersions();
                model.setError(iu.getFormattedString("ServerWorker.CouldNotAuthenticate", response.getStatus()));
                return false;
            } else {
                // A reply body that does not map to ServerId throws here and ends in the generic
                // catch.
                ServerId serverId = response.readEntity(ServerId.class);
                // Nonces and ids shorter than 4 characters are rejected. The SecurityException
                // falls into the generic catch and becomes the server error.
                if (serverId.getNonce() == null || serverId.getNonce().length() < 4) { // ideally this value should be at least 8 characters long
                    throw new SecurityException(iu.getString("ServerWorker.CannotAuthenticateEngineServer.InvalidNonce"));
                }
                if (serverId.getId() == null || serverId.getId().length() < 4) { // ideally this value should be at least 8 characters long
                    throw new SecurityException(iu.getString("ServerWorker.CannotAuthenticateEngineServer.InvalidId"));
                }
                // The server must return the same key the scheduler computes from its own instance
                // id and the server's nonce through getTokenFromApiSecret.
                String expectedKey = schedulerApplication.getBearerAuthenticator().getTokenFromApiSecret(schedulerApplication.getInstanceId(), serverId.getNonce());
                if (!expectedKey.equals(serverId.getKey())) {
                    throw new SecurityException(iu.getString("ServerWorker.CannotAuthenticateEngineServer.EnsureCorrectApiSecret"));
                }
                // The first handshake adopts the server's id. Later handshakes must return the
                // same id, or the IllegalStateException marks the server in error; for example, a
                // stored id abcd1234 and a reply of efgh5678 fail.
                if (model.getId() == null) {
                    model.setId(serverId.getId());
                }
                if (!model.getId().equals(serverId.getId())) {
                    throw new IllegalStateException(iu.getFormattedString("ServerWorker.IllegalServerId", model.getId(), serverId.getId()));
                }
            }
            // Both versions are fetched again on each initialization, so an upgraded server is
            // checked against this scheduler.
            getVersions(true);
            try {
                checkProductVersion(model.getVersion(), "Server");
            } catch (VersionMismatchException e) {
                // A version mismatch is handled here rather than in the catches below, so its
                // message becomes the error text unchanged and the version is cleared for the next
                // attempt.
                model.setStatus(ServerStatus.ERROR);
                resetSubmittedVersions();
                model.setError(e.getMessage());
                model.setVersion(null);
                return false;
            }

            // Servers tagged with a cloud instance id have every engine deleted before licences
            // are sent.
            if (TagsUtil.hasTag(TagsUtil.CLOUD_INSTANCE_ID, this.model.getTags())) {
                LOGGER.info("Removing all Engines before sending license to Cloud server");
                try {
                    removeAllEngines();
                } catch (ServerException e) { // engines that cannot be deleted are skipped
                    // removeAllEngines stops at the first failing delete. A failure whose message
                    // contains cannotDeleteEngineItIn is logged and initialization continues,
                    // leaving the undeleted engines; any other error fails initialization.
                    if (e.getMessage() == null || !e.getMessage().contains("cannotDeleteEngineItIn")) {
                        throw e;
                    } else {
                        LOGGER.warn("Cannot delete engine", e);
                    }
                }
            }
            // The application licence is not sent here. Its submitted version is still null at
            // this point, so the first successful ping sends it.
            sendNuixLicenceSources();
            sendExecutionProfiles();
            sendNetworkConfiguration();
        } catch (ProcessingException e) {
            Exception certificateFingerprintException = null;
            // On a TLS handshake failure, a second client whose whitelist holds only the entry
            // 'Invalid' repeats the call. Its exception is kept and its message is appended to the
            // error shown for the server.
            if (e.getCause() != null && e.getCause() instanceof SSLHandshakeException) {
                Set<String> dummyFingerprints = new HashSet<String>();
                dummyFingerprints.add("Invalid");
                Response certificateResponse = null;
                try {
                    Client dummyClient = DropwizardRestClientFactory.getClientWithWhitelistValidation("ServerWorker-" + model.getId() + "-dummyFingerprint",
                            dummyFingerprints, schedulerApplication, schedulerApplication.getConfiguration());
                    WebTarget webTarget = dummyClient.target(model.getUrl() + "/api" + "/v1/server/config/id");
                    Invocation.Builder invocationBuilder
                            = webTarget.request(MediaType.APPLICATION_JSON);
                    certificateResponse = invocationBuilder.get();
                } catch (Exception ex) {
                    certificateFingerprintException = ex;
                } finally {
                    // Only the probe response is closed here; the main response is closed by the
                    // outer finally.
                    if (certificateResponse != null) {
                        certificateResponse.close();
                    }
                }
            }
            LOGGER.error("Could not initialize server, " + e.getMessage());
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Could not initialize server", e);
            }
            model.setStatus(ServerStatus.ERROR);
            resetSubmittedVersions();
            // A ProcessingException with no cause is reported as an incorrect protocol response.
            // With a cause, the message includes the probe client's exception when one was caught.
            if (e.getCause() != null) {
                if (certificateFingerprintException != null) {
                    model.setError(iu.getFormattedString("ServerWorker.CouldNotInitializeServerWithFingerprint", e.getLocalizedMessage(), certificateFingerprintException.getLocalizedMessage()));
                } else {
                    model.setError(iu.getFormattedString("ServerWorker.CouldNotInitializeServer", e.getLocalizedMessage()));
                }
            } else {
                model.setError(iu.getString("ServerWorker.CouldNotInitializeServer.IncorrectProtocolResponse"));
            }
            return false;
        } catch (ServerException e) {
            LOGGER.error("Could not initialize server, " + e.getMessage());
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Could not initialize server", e);
            }
            model.setStatus(ServerStatus.ERROR);
            resetSubmittedVersions();

            // The error text is taken from the entity of the ServerException's response.
            model.setError(iu.getFormattedString("ServerWorker.CouldNotInitializeServer", e.getResponse().getEntity().toString()));
            return false;
        } catch (Exception e) {
            LOGGER.error("Could not initialize server, " + e.getMessage());
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Could not initialize server", e);
            }
            model.setStatus(ServerStatus.ERROR);
            resetSubmittedVersions();

            model.setError(iu.getFormattedString("ServerWorker.CouldNotInitializeServer", e.getLocalizedMessage()));
            return false;
        } finally {
            if (response != null) {
                response.close();
            }
        }
        return true;
    }

    /**
     * Wraps the single application licence in a versioned set and posts it. The version string
     * returned by the server is stored as the submitted version, so pingServer resends only when
     * the local version moves on.
     */
    private void sendRampivaLicense() throws ServerException {
        LOGGER.info("Sending " + this.model + " Automate License " + schedulerApplication.getAutomateLicenceResource().getVersion());
        VersionedModel<AutomateLicenceModel> rampivaLicenseModels = new VersionedModel<>();
        Set<AutomateLicenceModel> sources = new HashSet<>();
        sources.add(schedulerApplication.getAutomateLicenceResource().getRampivaLicence());
        rampivaLicenseModels.setModels(sources);
        rampivaLicenseModels.setVersion(schedulerApplication.getAutomateLicenceResource().getVersion());
        submittedRampivaLicenceVersion = callApi("/v1/server/config/rampivaLicence", "POST", rampivaLicenseModels, new GenericType<String>() {
        });
    }


    /**
     * Mirrors the scheduler's user data directory onto the server in three steps: post the
     * directory path, delete server files missing locally, and upload files that are new or whose
     * created or modified times differ. Files are matched by relative path. When no directory is
     * configured, a null path is posted and nothing else happens.
     */
    private void syncUserDataDir() throws ServerException {
        LOGGER.info("Syncing " + this.model + " User Data Dir " + schedulerApplication.getUserDataDirResource().getVersion());
        long startMs = DateTime.now(DateTimeZone.UTC).getMillis();
        UserDataDir userDataDir = schedulerApplication.getUserDataDirResource().getUserDataDir();
        String userDataDirPath;
        if (userDataDir != null) {
            userDataDirPath = userDataDir.getPath();
        } else {
            userDataDirPath = null;
        }
        callApi("/v1/server/userDataDir/config", "POST", userDataDirPath, new GenericType<Object>() {
        });

        if (userDataDirPath != null) {
            // Both listings are maps from relative path to FileInfo, so every comparison below is
            // a key lookup.
            Map<String, FileInfo> serverUserDataDirFileInfos = callApi("/v1/server/userDataDir/files", "GET", new GenericType<Map<String, FileInfo>>() {
            });
            Map<String, FileInfo> schedulerUserDataDirFileInfos = this.schedulerApplication.getUserDataDirResource().getFileInfos();

            //check what to delete
            Set<String> serverPathsToDelete = new HashSet<>();
            // A server file is deleted only after two checks: its path is absent from the local
            // file list, and validateFileExists also reports it missing, so a stale list does not
            // remove a file that still exists.
            for (String serverRelativePath : serverUserDataDirFileInfos.keySet()) {
                if (!schedulerUserDataDirFileInfos.containsKey(serverRelativePath)) {
                    FileInfo serverFileInfo = serverUserDataDirFileInfos.get(serverRelativePath);
                    LOGGER.info("UserDataDir Server file " + serverFileInfo.getRelativePath() + ", createdTime: " + serverFileInfo.getCreatedTime() + ", lastModifiedTime: " + serverFileInfo.getLastModifiedTime());

                    // Second check that the file is really missing before deleting it on the server
                    boolean validationSchedulerFileExists = this.schedulerApplication.getUserDataDirResource().validateFileExists(serverFileInfo.getRelativePath());
                    LOGGER.info("UserDataDir Scheduler file not found, second check exists: " + validationSchedulerFileExists);

                    if (!validationSchedulerFileExists) {
                        serverPathsToDelete.add(serverRelativePath);
                    }
                }
            }
            // All deletions go in a single batchDelete call, which is skipped when the set is
            // empty.
            if (!serverPathsToDelete.isEmpty()) {
                callApi("/v1/server/userDataDir/files:batchDelete", "POST", serverPathsToDelete, new GenericType<Object>() {
                });
            }

            //check what to update
            List<String> pathsToUpdate = new ArrayList<>();
            if (userDataDir != null) {
                for (String relativePath : schedulerUserDataDirFileInfos.keySet()) {
                    FileInfo schedulerFileInfo = schedulerUserDataDirFileInfos.get(relativePath);

                    FileInfo serverFileInfo = serverUserDataDirFileInfos.get(relativePath);
                    // A file missing on the server, or one whose created or modified time differs,
                    // is scheduled for upload. Example: local modified time 1000 against server
                    // 999 means an upload.
                    if (serverFileInfo == null
                            || schedulerFileInfo.getCreatedTime() != serverFileInfo.getCreatedTime()
                            || schedulerFileInfo.getLastModifiedTime() != serverFileInfo.getLastModifiedTime()
                    ) {
                        LOGGER.info("UserDataDir Scheduler file " + schedulerFileInfo.getRelativePath() + ", createdTime: " + schedulerFileInfo.getCreatedTime() + ", lastModifiedTime: " + schedulerFileInfo.getLastModifiedTime());
                        if (serverFileInfo != null) {
                            LOGGER.info("UserDataDir Server file " + serverFileInfo.getRelativePath() + ", createdTime: " + serverFileInfo.getCreatedTime() + ", lastModifiedTime: " + serverFileInfo.getLastModifiedTime());
                        } else {
                            LOGGER.info("UserDataDir Server file not found");
                        }
                        pathsToUpdate.add(relativePath);
                    }
                }
                if (!pathsToUpdate.isEmpty()) {
                    for (String relativePath : pathsToUpdate) {
                        // Each upload is tried at most three times, since attempts++ < 3 passes
                        // for 0, 1 and 2. Only an IOException, such as an unreadable local file,
                        // triggers a retry. The IllegalStateException thrown for a non-200 reply
                        // escapes and ends the sync, and the executor task logs it.
                        int attempts = 0;
                        while (attempts++ < 3) {
                            try {
                                FileInfo schedulerFileInfo = schedulerUserDataDirFileInfos.get(relativePath);
                                uploadUserDataDirFile(relativePath, schedulerFileInfo);
                                break;
                            } catch (IOException e) {
                                LOGGER.error("Error uploading file: " + relativePath, e);
                            }
                        }
                    }
                }
            }
            // The duration is logged in whole seconds by integer division and in milliseconds, so
            // 2500 ms logs as 2 s (2500 ms).
            long endMs = DateTime.now(DateTimeZone.UTC).getMillis();
            long duration = endMs - startMs;

            LOGGER.info("Finished syncing " + this.model + " User Data Dir " + schedulerApplication.getUserDataDirResource().getVersion());
            LOGGER.info("Updated " + pathsToUpdate.size() + " and deleted " + serverPathsToDelete.size() + " files, duration: " + (duration / 1000) + " s (" + duration + " ms)");
        }
    }

    /**
     * Resolves the relative path against the configured directory and opens the file. The test
     * path goes to uploadEicarAvTest instead. The stream is closed by the try-with-resources in
     * the three-argument overload.
     */
    private FileInfo uploadUserDataDirFile(String relativePath, FileInfo fileInfo) throws IOException {
        if (relativePath.equals(eicarTestPath)) {
            return uploadEicarAvTest();
        }
        UserDataDir userDataDir = schedulerApplication.getUserDataDirResource().getUserDataDir();
        Path absPath = Paths.get(userDataDir.getPath(), relativePath);
        return uploadUserDataDirFile(relativePath, Files.newInputStream(absPath), fileInfo);

    }

    /**
     * Sends the constant test string as eicar.txt with an empty FileInfo, so its time parameters
     * are whatever a new FileInfo holds.
     */
    private FileInfo uploadEicarAvTest() throws IOException {
        return uploadUserDataDirFile("eicar.txt", new ByteArrayInputStream(eicar.getBytes(StandardCharsets.UTF_8)), new FileInfo());
    }

    /**
     * Posts the raw bytes as application/octet-stream through the chunked client, with path and
     * times in the query string. Only the relative path is URL-encoded, as UTF-8, because the
     * times are plain numbers.
     */
    private FileInfo uploadUserDataDirFile(String relativePath, InputStream in, FileInfo fileInfo) throws IOException {
        String apiToken = schedulerApplication.getBearerAuthenticator().getTokenFromApiSecret(model.getId());
        final String location = "/api" + "/v1/server/userDataDir/files"
                + "?relativePath=" + URLEncoder.encode(relativePath, StandardCharsets.UTF_8)
                + "&createdTime=" + fileInfo.getCreatedTime()
                + "&lastModifiedTime=" + fileInfo.getLastModifiedTime();
        try (BufferedInputStream bin = new BufferedInputStream(in)) {
            Response response = fileUploadClient
                    .target(model.getUrl() + location)
                    .request(MediaType.APPLICATION_JSON)
                    .header("Authorization", "Bearer " + apiToken)
                    .post(Entity.entity(bin, MediaType.APPLICATION_OCTET_STREAM_TYPE));
            // A non-200 reply throws IllegalStateException with the body text, and a success
            // returns the FileInfo the server recorded.
            if (response.getStatus() != 200) {
                response.bufferEntity();
                String errorMessage = response.readEntity(String.class);
                LOGGER.error(FormattingUtils.encodeForLog(model.toString())
                        + " " + location + " responded with HTTP/" + response.getStatus() + " " + errorMessage);
                throw new IllegalStateException(errorMessage);
            } else {
                return response.readEntity(FileInfo.class);
            }
        }
    }

    /**
     * Lists the server's engines, then deletes them one at a time. The first failed delete throws
     * and leaves the remaining engines in place. The local engine map is not reloaded here.
     */
    public void removeAllEngines() throws ServerException {
        LOGGER.info("Deleting all engines from " + this.model);
        List<EngineModel> engines = callApi("/v1/server/engines", "GET", new GenericType<List<EngineModel>>() {
        });
        for (EngineModel e : engines) {
            LOGGER.info("Deleting engine from " + e);
            callApi("/v1/server/engines/" + e.getId(), "DELETE", new GenericType<String>() {
            });
        }
    }

    /**
     * Sends every licence source known to the scheduler as one versioned set. The server's reply
     * becomes submittedNuixLicenceLocationsVersion.
     */
    private void sendNuixLicenceSources() throws ServerException {
        LOGGER.info("Sending " + this.model + " Engine License Sources " + schedulerApplication.getNuixLicenceSourceResource().getVersion());
        VersionedModel<NuixLicenseSourceModel> nuixLicenceSourcesModel = new VersionedModel<>();
        Set<NuixLicenseSourceModel> sources = new HashSet<>();
        sources.addAll(schedulerApplication.getNuixLicenceSourceResource().getNuixLicenceSources());
        nuixLicenceSourcesModel.setModels(sources);
        nuixLicenceSourcesModel.setVersion(schedulerApplication.getNuixLicenceSourceResource().getVersion());
        submittedNuixLicenceLocationsVersion = callApi("/v1/server/config/nuixLicenceSources", "POST", nuixLicenceSourcesModel, new GenericType<String>() {
        });
    }

    /**
     * Same versioned-set pattern for all execution profiles. The reply becomes
     * submittedExecutionProfileVersion.
     */
    private void sendExecutionProfiles() throws ServerException {
        LOGGER.info("Sending " + this.model + " Execution Profiles " + schedulerApplication.getExecutionProfileResource().getVersion());
        VersionedModel<ExecutionProfileModel> executionProfiles = new VersionedModel<>();
        Set<ExecutionProfileModel> sources = new HashSet<>();
        sources.addAll(schedulerApplication.getExecutionProfileResource().getExecutionProfiles());
        executionProfiles.setModels(sources);
        executionProfiles.setVersion(schedulerApplication.getExecutionProfileResource().getVersion());
        submittedExecutionProfileVersion = callApi("/v1/server/config/executionProfiles", "POST", executionProfiles, new GenericType<String>() {
        });
    }

    /**
     * Sends a single network configuration built from the JVM system properties, tagged with the
     * network configuration resource's version.
     */
    private void sendNetworkConfiguration() throws ServerException {
        LOGGER.info("Sending Automate Network Configuration " + schedulerApplication.getNetworkConfigurationResource().getVersion());
        VersionedModel<NetworkConfiguration> networkConfiguration = new VersionedModel<>();
        Set<NetworkConfiguration> sources = new HashSet<>();
        sources.add(NetworkConfiguration.fromSystemProperties());
        networkConfiguration.setModels(sources);
        networkConfiguration.setVersion(schedulerApplication.getNetworkConfigurationResource().getVersion());
        submittedNetworkConfigurationVersion = callApi("/v1/server/config/networkConfiguration", "POST", networkConfiguration, new GenericType<String>() {
        });
    }

    /**
     * Checks the licence, initializes the server when needed, pushes changed configuration and,
     * when the server ends the ping out of ERROR, starts the background tasks. Each call records
     * start and end lines in the timing log.
     */
    public void pingServer() {
        long startMillis = DateTime.now().getMillis();
        serverTimingLog.addLog(model + " Ping Start");

        // Only ping servers if the licence is active
        if (schedulerApplication.getAutomateLicenceResource() == null ||
                schedulerApplication.getAutomateLicenceResource().getRampivaLicence() == null ||
                schedulerApplication.getAutomateLicenceResource().getRampivaLicence().getStatus() == null ||
                schedulerApplication.getAutomateLicenceResource().getRampivaLicence().getStatus().getCode().equals(State.ERROR)) {
            return;
        }
        // cancel() removes this task from its Timer's future runs. The current ping still
        // continues below.
        if (model.getUrl() == null) {
            cancel();
        }
        // The error text before this ping is kept, so the ENGINE_SERVER_ERROR webhook fires only
        // when the text changes. Two pings failing with the same text raise one event.
        String previousError = "";
        if (model.getStatus() == ServerStatus.ERROR) {
            previousError = model.getError();
        }
        boolean initSuccessful = false;
        // The handshake is repeated on every ping while the server is in ERROR, so a server that
        // comes back recovers without a restart.
        if (model.getStatus() == ServerStatus.INITIALIZING || model.getStatus() == ServerStatus.ERROR) {
            initSuccessful = initializeServer();
        }
        // A server with no id has never completed a handshake, so it raises no webhook.
        if (model.getStatus() == ServerStatus.ERROR && model.getId() != null) {
            String currentError = model.getError();
            if (!currentError.equals(previousError)) {
                // The webhook payload is the server with permissions applied for the system user.
                com.ralravia.automate.utils.models.api.server.Server eventResults = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(new SystemBearerUser(), model);
                schedulerApplication.getWebhookWorker().triggerEvent(EventType.Type.ENGINE_SERVER_ERROR, eventResults);
            }
        }
        // INITIALIZED is set only at the end of this block when initSuccessful, so a server coming
        // out of ERROR stays in ERROR until every step below succeeds.
        if (model.getStatus() == ServerStatus.INITIALIZED || initSuccessful) {
            model.setOnlineLastSeen(DateTime.now(DateTimeZone.UTC).getMillis());
            // On successful initialization, we check if licences, execution profiles,
            // network configuration and user data dir have changed and update the server accordingly.
            try {

                // Fetches versions only while they are unknown, so a steady ping does not repeat
                // them.
                getVersions(false);
                // The ping sends the first scheduler configuration id and the centralized logging
                // flag. The server answers with the id it uses for itself.
                String executionId = callApi("/v1/server/config/ping" +
                                "?serverId=" + schedulerApplication.getSchedulerConfigurationDao().getIds().get(0) +
                                "&enableCentralizedLogging=" + schedulerApplication.getConfiguration().getEnableCentralizedLogging()
                        , "GET", new GenericType<String>() {
                        });


                // If another managed server object already holds the returned id, a new id is
                // requested, and a null new id puts this server in ERROR naming the other server.
                // Otherwise the returned id becomes this server's id.
                Server existingServer = serverResource.getServerWithId(executionId);
                if (existingServer != null && existingServer != model) {
                    LOGGER.warn(model + " has the same ID as " + existingServer + ". Renewing ID");
                    String newId = renewId();
                    if (newId != null) {
                        model.setId(newId);
                    } else {
                        model.setStatus(ServerStatus.ERROR);
                        model.setError(iu.getFormattedString("ServerWorker.IdExists", existingServer.getName()));
                        resetSubmittedVersions();
                    }
                } else {
                    model.setId(executionId);
                }

                // check if any of the server's engine needs a server update
                boolean serverHasNotInitalizedEngine = false;
                if (engineModels != null) {
                    for (EngineModel engineModel : engineModels.values()) {
                        if (engineModel.getStatus().equals(EngineStatus.NOT_INITIALIZED)) {
                            serverHasNotInitalizedEngine = true;
                            break;
                        }
                    }
                }

                // Each configuration is resent when its submitted version is null or differs from
                // the local one. Example: submitted '7' with local '8' triggers a send, and the
                // server's reply is stored as the new submitted version.
                if (serverHasNotInitalizedEngine || submittedNuixLicenceLocationsVersion == null || !schedulerApplication.getNuixLicenceSourceResource().getVersion().equals(submittedNuixLicenceLocationsVersion)) {
                    sendNuixLicenceSources();
                }
                if (serverHasNotInitalizedEngine || submittedRampivaLicenceVersion == null || !schedulerApplication.getAutomateLicenceResource().getVersion().equals(submittedRampivaLicenceVersion)) {
                    sendRampivaLicense();
                }
                if (serverHasNotInitalizedEngine || submittedExecutionProfileVersion == null || !schedulerApplication.getExecutionProfileResource().getVersion().equals(submittedExecutionProfileVersion)) {
                    sendExecutionProfiles();
                }
                // There is no null check here, but equals with a null argument returns false, so a
                // null submitted version also triggers a resend.
                if (serverHasNotInitalizedEngine || !schedulerApplication.getNetworkConfigurationResource().getVersion().equals(submittedNetworkConfigurationVersion)) {
                    sendNetworkConfiguration();
                }

                String schedulerUserDataDirVersion = schedulerApplication.getUserDataDirResource().getVersion();
                // The sync runs on the shared scheduled executor, so a long directory copy does
                // not hold up the ping. tryAcquire skips scheduling while a sync is running, and
                // the versions are compared again on the next ping.
                if ((serverHasNotInitalizedEngine || !schedulerUserDataDirVersion.equals(submittedUserDataDirVersion))
                        && userDataDirSyncSemaphore.tryAcquire()) {
                    schedulerApplication.getScheduledExecutorService().submit(() -> {
                        try {
                            syncUserDataDir();
                        } catch (Exception e) {
                            LOGGER.error("Error syncing userDataDir", e);
                        } finally {
                            // The version is recorded in finally, so it counts as submitted even
                            // when the sync threw. It is synced again only after the local version
                            // changes, an engine is NOT_INITIALIZED, or the versions are reset.
                            submittedUserDataDirVersion = schedulerUserDataDirVersion;
                            userDataDirSyncSemaphore.release();
                        }
                    });
                }

                // Only a ping that followed a successful handshake promotes the server and clears
                // its error. A server already INITIALIZED keeps its status.
                if (initSuccessful) {
                    model.setStatus(ServerStatus.INITIALIZED);
                    model.setError("");
                }
            } catch (ServerException e) {
                String message = e.getLocalizedMessage();
                LOGGER.error("Could not ping server, " + message);
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("Could not ping server", e);
                }
                model.setStatus(ServerStatus.ERROR);
                resetSubmittedVersions();

                model.setError(iu.getFormattedString("ServerWorker.CouldNotPing", message));
            }
        }
        // In ERROR, the engine list is emptied and no background work starts.
        if (model.getStatus() == ServerStatus.ERROR) {
            resetSubmittedVersions();
            if (engineModels != null) {
                engineModels.clear();
            }
            long age = DateTime.now(DateTimeZone.UTC).getMillis() - lastSuccessfulPingEpoch;
            // A server carrying the auto-register resource pool tag is deleted once the time since
            // the last good ping exceeds the server timeout. Example: a timeout of 300000 ms and a
            // last success 400000 ms ago remove it.
            if (age > schedulerApplication.getConfiguration().getServerTimeout()) {
                if (TagsUtil.hasTag(TagsUtil.AUTO_REGISTER_RESOURCE_POOL_ID, this.model.getTags())) {
                    LOGGER.warn("Self-registered server " + model.getId() + " disappeared, removing ...");
                    schedulerApplication.getServerResource().deleteManagedServerInternal(model.getId());
                }
            }
            return; // Should not contact engine Servers if not initialized.
        }
        // Stamped before the background threads start. A later ERROR ping measures its age from
        // here.
        lastSuccessfulPingEpoch = DateTime.now(DateTimeZone.UTC).getMillis();
        // && binds tighter than ||, so the threads start when the application is no longer
        // initializing, or when both the job resource and the schedule worker already exist.
        if (!schedulerApplication.getInitializing() || schedulerApplication.getJobResource() != null && schedulerApplication.getScheduleWorker() != null) {
            // Each task runs on a new thread and returns at once if its own semaphore is held, so
            // this ping never waits for them.
            new Thread(() -> manageServerProcessingEvents()).start();
            new Thread(() -> manageServerUtilization()).start();
            new Thread(() -> manageServerEnginesWork()).start();
            new Thread(() -> manageServerEvents()).start();
            new Thread(() -> manageExecutionLogs()).start();
            new Thread(() -> manageServerLogs()).start();
            new Thread(() -> managerServerWorkflowChanges()).start();
            new Thread(() -> manageExpiredCachedWorkflowDetails()).start();
        }
        serverTimingLog.addLog(model + " Ping End\t" + (DateTime.now().getMillis() - startMillis));
    }

    /**
     * Drains the server's session and consumption queues into the licence session. Each item is
     * tracked asynchronously and then deleted on the server under its id in standard Base64 of the
     * UTF-8 bytes. Nothing happens when no licence session exists.
     */
    private void manageServerEvents() {
        boolean lockAvailable = manageServerEventsSemaphore.tryAcquire();
        if (lockAvailable) {
            try {
                LicenceSession licenseSession = schedulerApplication.getAutomateLicenceResource().getLicenceSession();
                if (licenseSession != null) {

                    try {
                        List<EventInfo> eventInfos = callApi("/v1/server/session", "GET", new GenericType<List<EventInfo>>() {
                        });
                        // The whole event list goes to session utilization tracking before any
                        // single item is handled.
                        schedulerApplication.getSessionUtils().trackSessionUtilization(eventInfos);
                        // An exception on one item ends this loop. Items not yet deleted stay on
                        // the server and come back on the next pass, where they are tracked again.
                        for (EventInfo eventInfo :
                                eventInfos) {
                            if (eventInfo.getType().equals(Type.SESSION_START)) {
                                // Session start events gain the licence's diagnostic key id under
                                // 'keyId' before being tracked.
                                eventInfo.getProperties().put("keyId", schedulerApplication.getAutomateLicenceResource().getRampivaLicence().getDiagnosticKeyId());
                            }
                            licenseSession.tryTrackEventAsync(eventInfo);
                            String encodedId = new String(Base64.getEncoder().encode(eventInfo.getId().getBytes(StandardCharsets.UTF_8)));
                            callApi("/v1/server/session/" + encodedId, "DELETE", new GenericType<String>() {
                            });
                        }
                    } catch (Exception e) {
                        LOGGER.error(model + " Cannot handle engine rampivaSession", e);
                    }

                    // Consumption handling has its own try, so a failure in the session loop does
                    // not prevent it.
                    try {
                        List<Consumption> consumptions = callApi("/v1/server/consumption", "GET", new GenericType<List<Consumption>>() {
                        });
                        for (Consumption consumption :
                                consumptions) {
                            licenseSession.tryTrackConsumptionAsync(consumption);
                            String encodedId = new String(Base64.getEncoder().encode(consumption.getId().getBytes(StandardCharsets.UTF_8)));
                            callApi("/v1/server/consumption/" + encodedId, "DELETE", new GenericType<String>() {
                            });
                        }
                    } catch (Exception e) {
                        LOGGER.error(model + " Cannot handle engine rampivaSession", e);
                    }
                }
            } finally {
                manageServerEventsSemaphore.release();
            }
        }
    }

    /**
     * Writes the utilization records nested in an operation to the utilization DAO, one type at a
     * time. Clients and matters are written only when the scheduler does not already know them.
     * Data sets, transfers and transfer volumes are inserted with any StatementException ignored,
     * and other types are replaced. Jobs, operations and sessions that overlap an existing session
     * are skipped.
     */
    private void trackUtilizationRecordsDao(UtilizationRecords utilizationRecords) {
        UtilizationDao utilizationDao = schedulerApplication.getUtilizationDaoV2();
        ClientResource clientResource = schedulerApplication.getClientResource();

        Set<com.ralravia.automate.utils.utilization.Client> clients = utilizationRecords.getClients();
        if (clients != null) {
            for (com.ralravia.automate.utils.utilization.Client client : clients) {
                // A client known to the client resource is left as the scheduler holds it, so
                // remote records never overwrite local clients.
                if (clientResource.getClient(client.getClientId()) == null) {
                    utilizationDao.replaceClient(client);
                }
            }
        }

        Set<DataRepository> dataRepositories = utilizationRecords.getDataRepositories();
        if (dataRepositories != null) {
            for (DataRepository dataRepository : dataRepositories) {
                utilizationDao.replaceDataRepository(dataRepository);
            }
        }

        Set<DataSet> dataSets = utilizationRecords.getDataSets();
        if (dataSets != null) {
            for (DataSet dataSet : dataSets) {
                try {
                    utilizationDao.addDataSet(dataSet);
                } catch (StatementException e) {
                    // might be duplicate
                }
            }
        }

        Set<Transfer> transfers = utilizationRecords.getTransfers();
        if (transfers != null) {
            for (Transfer transfer : transfers) {
                try {
                    utilizationDao.addTransfer(transfer);
                } catch (StatementException e) {
                    // transfer might be duplicate
                }
            }
        }

        Set<TransferVolume> transferVolumes = utilizationRecords.getTransferVolumes();
        if (transferVolumes != null) {
            for (TransferVolume transferVolume : transferVolumes) {
                try {
                    // Insert failures for transfer volumes are ignored, like those for data sets
                    // and transfers.
                    utilizationDao.addTransferVolume(transferVolume);
                } catch (StatementException e) {
                }
            }
        }

        Set<Engine> engines = utilizationRecords.getEngines();
        if (engines != null) {
            for (Engine engine : engines) {
                utilizationDao.replaceEngine(engine);
            }
        }

        Set<ExecutionProfile> executionProfiles = utilizationRecords.getExecutionProfiles();
        if (executionProfiles != null) {
            for (ExecutionProfile executionProfile : executionProfiles) {
                utilizationDao.replaceExecutionProfile(executionProfile);
            }
        }

        // Overlapping sessions are looked up once. Their session ids filter operations and
        // sessions, and their job ids filter jobs.
        Set<Session> overlappingSessions = schedulerApplication.getUtilizationResource().getOverlappingSessionIds(utilizationRecords);
        Set<String> overlappingSessionIds = new HashSet<>();
        Set<String> overlappingJobIds = new HashSet<>();
        for (Session session : overlappingSessions) {
            overlappingSessionIds.add(session.getSessionId());
            overlappingJobIds.add(session.getJobId());
        }

        Set<Job> jobs = utilizationRecords.getJobs();
        if (jobs != null) {
            for (Job job : jobs) {
                if (overlappingJobIds.contains(job.getJobId())) {
                    LOGGER.info("Skipping " + job.getJobId() + " due to overlapping session");
                } else {
                    utilizationDao.replaceJob(job);
                    // Each stored job also records a finished JOB_SETUP activity for the
                    // submitting user, spanning one millisecond from the submission epoch and
                    // keyed by job id. Example: a submission at 5000 gives start 5000 and last
                    // 5001.
                    ActivityDetails jobSetupActivity = new ActivityDetails();
                    jobSetupActivity.setStartEpoch(job.getJobSubmissionEpoch());
                    jobSetupActivity.setLastEpoch(job.getJobSubmissionEpoch() + 1);
                    jobSetupActivity.setMatterId(job.getMatterId());
                    jobSetupActivity.setActivityType(ActivityType.JOB_SETUP);
                    jobSetupActivity.setUserId(job.getJobSubmittedByUserId());
                    jobSetupActivity.setActivityKey(job.getJobId());
                    schedulerApplication.getUserResource().trackFinishedActivity(jobSetupActivity, true);
                }

            }
        }

        Set<Library> libraries = utilizationRecords.getLibraries();
        if (libraries != null) {
            for (Library library : libraries) {
                utilizationDao.replaceLibrary(library);
            }
        }

        Set<Matter> matters = utilizationRecords.getMatters();
        if (matters != null) {
            for (Matter matter : matters) {
                // Matters follow the same rule as clients and are written only when the client
                // resource has no matter with that id.
                if (clientResource.getMatter(matter.getMatterId()) == null) {
                    utilizationDao.replaceMatter(matter);
                }
            }
        }

        Set<NuixCase> nuixCases = utilizationRecords.getNuixCases();
        if (nuixCases != null) {
            for (NuixCase nuixCase : nuixCases) {
                utilizationDao.replaceNuixCase(nuixCase);
            }
        }

        Set<RelativityWorkspace> relativityWorkspaces = utilizationRecords.getRelativityWorkspaces();
        if (relativityWorkspaces != null) {
            for (RelativityWorkspace relativityWorkspace : relativityWorkspaces) {
                utilizationDao.replaceRelativityWorkspace(relativityWorkspace);
            }
        }

        List<NuixCaseStat> nuixCaseStats = utilizationRecords.getNuixCaseStats();
        if (nuixCaseStats != null) {
            for (NuixCaseStat nuixCaseStat : nuixCaseStats) {
                utilizationDao.replaceNuixCaseStat(nuixCaseStat);
            }
        }

        Set<Operation> operations = utilizationRecords.getOperations();
        if (operations != null) {
            for (Operation operation : operations) {
                // The mime type volumes and settings of a skipped operation are skipped with it.
                if (overlappingSessionIds.contains(operation.getSessionId())) {
                    LOGGER.info("Skipping " + operation.getOperationId() + " due to overlapping session");
                } else {
                    utilizationDao.replaceOperation(operation);

                    List<MimeTypeVolume> mimeTypeVolumes = operation.getMimeTypeVolumes();
                    if (mimeTypeVolumes != null) {
                        for (MimeTypeVolume mimeTypeVolume : mimeTypeVolumes) {
                            utilizationDao.replaceMimeTypeVolume(mimeTypeVolume);
                        }
                    }

                    List<OperationSetting> operationSettings = operation.getOperationSettings();
                    if (operationSettings != null) {
                        for (OperationSetting operationSetting : operationSettings) {
                            utilizationDao.replaceOperationSettings(operationSetting);
                        }
                    }
                }
            }
        }

        Set<ResourcePool> resourcePools = utilizationRecords.getResourcePools();
        if (resourcePools != null) {
            for (ResourcePool resourcePool : resourcePools) {
                utilizationDao.replaceResourcePool(resourcePool);

            }
        }

        Set<com.ralravia.automate.utils.utilization.Server> servers = utilizationRecords.getServers();
        if (servers != null) {
            for (com.ralravia.automate.utils.utilization.Server server : servers) {
                utilizationDao.replaceServer(server);

            }
        }

        Set<Session> sessions = utilizationRecords.getSessions();
        if (sessions != null) {
            for (Session session : sessions) {
                if (overlappingSessionIds.contains(session.getSessionId())) {
                    LOGGER.info("Skipping " + session.getSessionId() + " due to overlapping session");
                } else {
                    // Sessions are stamped with this scheduler's licence id before being stored.
                    session.setLicenseId(schedulerApplication.getLicenceUtils().getLicenceInfo().getId());
                    utilizationDao.replaceSession(session);
                }

            }
        }

        Set<com.ralravia.automate.utils.utilization.Workflow> workflows = utilizationRecords.getWorkflows();
        if (workflows != null) {
            for (com.ralravia.automate.utils.utilization.Workflow workflow : workflows) {
                utilizationDao.replaceWorkflow(workflow);
            }
        }

        Set<User> users = utilizationRecords.getUsers();
        if (users != null) {
            for (User user : users) {
                utilizationDao.replaceUser(user);
            }
        }
    }

    /**
     * Pulls workflow dynamic updates and records each in the history tables. Each event is deleted
     * on the server before its history is written, so a failure while writing is only logged and
     * the event is not fetched again. A failing DELETE ends the loop.
     */
    private void managerServerWorkflowChanges() {
        boolean lockAvailable = managerServerWorkflowChangesSemaphore.tryAcquire();
        if (lockAvailable) {
            try {
                Map<String, WorkflowDynamicUpdate> events = callApi("/v1/server/workflowDynamicUpdate", "GET", new GenericType<Map<String, WorkflowDynamicUpdate>>() {
                });
                for (Map.Entry<String, WorkflowDynamicUpdate> entry : events.entrySet()) {
                    String eventId = entry.getKey();
                    WorkflowDynamicUpdate event = entry.getValue();

                    LOGGER.info(model + " Tracking workflowDynamicUpdate ID " + eventId);
                    callApi("/v1/server/workflowDynamicUpdate/" + eventId, "DELETE", new GenericType<String>() {
                    });
                    // If both the insert and the update of the component history fail, the outer
                    // catch skips the job history for that event. The remaining events still run.
                    try {
                        // add non-existing history records
                        try {
                            schedulerApplication.getLoggingResource().getActiveLoggingDao()
                                    .addComponentHistory(event.getWorkflowId(), event.getOriginalVersion(), HistoryComponentType.WORKFLOW_DYNAMIC_UPDATE, event.getWorkflowXml(), event.getUpdateDate());
                        } catch (Exception e) { // record exists, update it instead
                            schedulerApplication.getLoggingResource().getActiveLoggingDao()
                                    .updateComponentHistoryIfNewer(event.getWorkflowId(), event.getOriginalVersion(), HistoryComponentType.WORKFLOW_DYNAMIC_UPDATE, event.getWorkflowXml(), event.getUpdateDate());
                        }
                        try {
                            schedulerApplication.getLoggingResource().getActiveLoggingDao()
                                    .addJobHistory(event.getJobId(), event.getWorkflowId(), event.getOriginalVersion(), event.getUpdateDate());
                        } catch (Exception e) { // record exists, update it instead
                            schedulerApplication.getLoggingResource().getActiveLoggingDao()
                                    .updateJobHistory(event.getJobId(), event.getUpdateDate());
                        }
                    } catch (Exception e) {
                        LOGGER.error("Cannot handle history log", e);
                    }
                }
            } catch (Exception e) {
                LOGGER.error(model + " Cannot handle engine processing events", e);
            } finally {
                managerServerWorkflowChangesSemaphore.release();
            }
        }
    }

    /**
     * Each processing event is deleted on the server and then passed to the webhook worker with
     * its event type and operation status. If the DELETE fails, the loop stops before that event's
     * webhook fires.
     */
    private void manageServerProcessingEvents() {
        boolean lockAvailable = manageServerProcessingEventsSemaphore.tryAcquire();
        if (lockAvailable) {
            try {
                Map<String, JobOperationEvent> events = callApi("/v1/server/processingEvents", "GET", new GenericType<Map<String, JobOperationEvent>>() {
                });
                for (Map.Entry<String, JobOperationEvent> entry : events.entrySet()) {
                    String eventId = entry.getKey();
                    JobOperationEvent event = entry.getValue();
                    LOGGER.info(model + " Tracking processingEvent ID " + eventId);
                    callApi("/v1/server/processingEvents/" + eventId, "DELETE", new GenericType<String>() {
                    });

                    SchedulerApplication.getInstance().getWebhookWorker().triggerEvent(event.getEventType(), event.getOperationStatus());
                }
            } catch (Exception e) {
                LOGGER.error(model + " Cannot handle engine processing events", e);
            } finally {
                manageServerProcessingEventsSemaphore.release();
            }
        }
    }

    /**
     * Collects the operation utilization queued on the server. Each item is deleted on the server,
     * then its case, workspace, operation, mime type volumes, settings, nested records and mime
     * types are written to the DAO and gathered into one UtilizationRecords with a random id. The
     * batch goes to the licence session only when at least one item added data.
     */
    private void manageServerUtilization() {
        boolean lockAvailable = manageServerUtilizationSemaphore.tryAcquire();
        if (lockAvailable) {
            try {
                LicenceSession licenseSession = schedulerApplication.getAutomateLicenceResource().getLicenceSession();
                UtilizationDao utilizationDao = schedulerApplication.getUtilizationDaoV2();
                UtilizationRecords utilizationRecords = new UtilizationRecords();
                utilizationRecords.setId(UidUtils.getRandom());
                boolean hasUtilizationData = false;
                try {
                    List<OperationUtilizationModel> operationsUtilization = callApi("/v1/server/utilization", "GET", new GenericType<List<OperationUtilizationModel>>() {
                    });
                    for (OperationUtilizationModel operationUtilizationModel : operationsUtilization) {
                        LOGGER.info(model + " Tracking utilization ID " + operationUtilizationModel.getUtilizationId());
                        callApi("/v1/server/utilization/" + operationUtilizationModel.getUtilizationId(), "DELETE", new GenericType<String>() {
                        });
                        {
                            // Case and workspace are stored outside the try below, so they are
                            // kept even when the operation write fails as a duplicate.
                            NuixCase nuixCase = operationUtilizationModel.getNuixCase();
                            if (nuixCase != null) {
                                Set<NuixCase> nuixCases = utilizationRecords.getNuixCases();
                                if (nuixCases == null) {
                                    nuixCases = new HashSet<>();
                                    utilizationRecords.setNuixCases(nuixCases);
                                }
                                nuixCases.add(nuixCase);
                                hasUtilizationData = true;
                                utilizationDao.replaceNuixCase(nuixCase);
                            }
                        }
                        {
                            RelativityWorkspace relativityWorkspace = operationUtilizationModel.getRelativityWorkspace();
                            if (relativityWorkspace != null) {
                                Set<RelativityWorkspace> relativityWorkspaces = utilizationRecords.getRelativityWorkspaces();
                                if (relativityWorkspaces == null) {
                                    relativityWorkspaces = new HashSet<>();
                                    utilizationRecords.setRelativityWorkspaces(relativityWorkspaces);
                                }
                                relativityWorkspaces.add(relativityWorkspace);
                                hasUtilizationData = true;
                                utilizationDao.replaceRelativityWorkspace(relativityWorkspace);
                            }
                        }
                        // A StatementException on the operation write skips its volumes, settings,
                        // nested records and mime types, and leaves it out of the batch. Later
                        // items continue.
                        try {
                            Operation operation = operationUtilizationModel.getOperation();
                            utilizationDao.replaceOperation(operation);

                            if (operation.getMimeTypeVolumes() != null) {
                                for (MimeTypeVolume mimeTypeVolume : operation.getMimeTypeVolumes()) {
                                    utilizationDao.replaceMimeTypeVolume(mimeTypeVolume);
                                }
                            }

                            if (operation.getOperationSettings() != null) {
                                for (OperationSetting operationSetting : operation.getOperationSettings()) {
                                    utilizationDao.replaceOperationSettings(operationSetting);
                                }
                            }

                            // Records nested in the operation go through
                            // trackUtilizationRecordsDao, with its duplicate and overlap rules.
                            UtilizationRecords operationUtilizationRecords = operation.getUtilizationRecords();
                            if (operationUtilizationRecords != null) {
                                trackUtilizationRecordsDao(operationUtilizationRecords);
                            }

                            List<MimeType> mimeTypes = operationUtilizationModel.getMimeTypes();
                            if (mimeTypes != null) {
                                try {
                                    utilizationDao.addMimeTypes(mimeTypes);
                                } catch (StatementException e) {
                                    // mime types might be duplicate
                                }
                            }
                            Set<Operation> operations = utilizationRecords.getOperations();
                            if (operations == null) {
                                operations = new HashSet<>();
                                utilizationRecords.setOperations(operations);
                            }
                            operations.add(operation);
                            hasUtilizationData = true;
                        } catch (StatementException e) {
                            // operation might be duplicate
                            LOGGER.error("Cannot handle operation " + operationUtilizationModel.getOperation().getOperationId() + " utilization", e);
                        }
                    }
                } catch (Exception e) {
                    LOGGER.error(model + " Cannot handle engine utilization", e);
                }
                if (hasUtilizationData) {
                    licenseSession.tryTrackUtilizationRecordsAsync(utilizationRecords);
                }
            } finally {
                manageServerUtilizationSemaphore.release();
            }
        }
    }

    /**
     * Runs only with centralized logging enabled. Server log batches are added to the local
     * LogHandler and deleted on the server. A batch whose id was seen on the previous pass is not
     * added again, which covers a batch returned twice because its DELETE failed.
     */
    private void manageServerLogs() {
        if (!schedulerApplication.getConfiguration().getEnableCentralizedLogging()) {
            return;
        }
        boolean lockAvailable = manageServerLogsSemaphore.tryAcquire();
        if (lockAvailable) {
            try {
                LogHandler handler = LogHandler.getInstance();
                if (handler != null) {
                    if (lastSeenLogIds == null) {
                        lastSeenLogIds = new HashSet<>();
                    }
                    // The previous set is kept if the GET fails; once a list arrives, the set is
                    // rebuilt from this pass only. Example: pass one sees A and B and the DELETE
                    // of B fails; pass two gets B and C, adds only C, and keeps {B, C}.
                    Set<String> currentSeenIds = lastSeenLogIds;
                    try {
                        List<ServerLogEventsModel> serverLogEvents = callApi("/v1/server/logs", "GET", new GenericType<List<ServerLogEventsModel>>() {
                        });
                        if (serverLogEvents != null) {
                            currentSeenIds = new HashSet<>();
                            for (ServerLogEventsModel serverLogEvent : serverLogEvents) {
                                if (!lastSeenLogIds.contains(serverLogEvent.getId())) {
                                    handler.addLogEvents(serverLogEvent.getLogs());
                                }
                                currentSeenIds.add(serverLogEvent.getId());
                                callApi("/v1/server/logs/" + serverLogEvent.getId(), "DELETE", new GenericType<String>() {
                                });
                            }
                        }
                    } catch (Exception e) {
                        LOGGER.error(model + " cannot handle server logs", e);
                    }
                    // If a DELETE throws midway, the partly built set replaces the old one,
                    // holding the ids handled up to that point.
                    lastSeenLogIds = currentSeenIds;
                }
            } finally {
                manageServerLogsSemaphore.release();
            }
        }
    }

    /**
     * Stores each execution log batch in the jobs DAO before deleting it on the server, so a
     * storage failure ends the pass with the batch still queued for the next one. Batches are
     * deleted through the same /logs/{id} path as server logs.
     */
    private void manageExecutionLogs() {
        boolean lockAvailable = manageExecutionLogsSemaphore.tryAcquire();
        if (lockAvailable) {
            try {
                List<ServerLogEventsModel> serverExecutionLogEvents = callApi("/v1/server/logs/executionLogs", "GET", new GenericType<List<ServerLogEventsModel>>() {
                });
                if (serverExecutionLogEvents != null) {
                    for (ServerLogEventsModel serverExecutionLogEvent : serverExecutionLogEvents) {
                        schedulerApplication.getJobsDao().addRawJobExecutionLogs(serverExecutionLogEvent.getLogs());
                        callApi("/v1/server/logs/" + serverExecutionLogEvent.getId(), "DELETE", new GenericType<String>() {
                        });
                    }
                }
            } catch (Exception e) {
                LOGGER.error(model + " cannot handle execution logs", e);
            } finally {
                manageExecutionLogsSemaphore.release();
            }
        }
    }

    /**
     * Fetches per-operation mime type stats for one engine and saves them under the job id of the
     * first entry. The update runs first, and an insert follows when it touched zero rows. A null
     * or empty list saves nothing, and errors are only logged.
     */
    private void manageOperationMimeTypeStats(EngineModel engineModel) {
        try {
            List<OperationMimeTypeStats> operationMimeTypeStats = callApi("/v1/server/engines/" + engineModel.getId() + "/operationMimeTypeStats", "GET", new GenericType<List<OperationMimeTypeStats>>() {
            });
            JobOperationMimeTypeStats processingJobStats = new JobOperationMimeTypeStats();
            String jobId = null;
            if (operationMimeTypeStats != null && operationMimeTypeStats.size() > 0) {
                for (OperationMimeTypeStats operationMimeTypeStat : operationMimeTypeStats) {
                    jobId = operationMimeTypeStat.getJobId();
                    break;
                }

            }
            if (jobId != null) {
                processingJobStats.setJobId(jobId);
                processingJobStats.setMimeTypeStats(operationMimeTypeStats);
                if (schedulerApplication.getJobsDao().updateJobOperationsMimeTypeStats(processingJobStats) == 0) {
                    schedulerApplication.getJobsDao().addJobOperationsMimeTypeStats(processingJobStats);
                }
            }

        } catch (Exception e) {
            LOGGER.error(model + " - " + engineModel + " Cannot handle operation mime type stats", e);
        }
    }

    /**
     * Stores the engine's running log against its job only when both the job id and the logs are
     * present. Errors are only logged, so the caller's engine handling continues.
     */
    private void manageOperationRunningLog(EngineModel engineModel) {
        try {
            RunningLogEventsModel runningLog = callApi("/v1/server/engines/" + engineModel.getId() + "/runningLog", "GET", new GenericType<RunningLogEventsModel>() {
            });
            if (runningLog != null) {
                if (runningLog.getJobId() != null && runningLog.getRunningLogs() != null) {
                    schedulerApplication.getJobResource().setJobRunningLog(runningLog.getJobId(), runningLog);
                }
            }
        } catch (Exception e) {
            LOGGER.error(model + " - " + engineModel + " Cannot handle operation running log", e);
        }
    }

    /**
     * Once an initialized server has been online longer than the engine timeout, expired cached
     * workflow details for this server are removed. Example: online since 1000000, a timeout of
     * 60000 and now at 1030000 leave 30000 ms of warm-up, so nothing is removed yet.
     */
    private void manageExpiredCachedWorkflowDetails() {
        boolean lockAvailable = manageExpiredCachedWorkflowDetailsSemaphore.tryAcquire();
        if (lockAvailable) {
            try {
                if (model.getStatus() == ServerStatus.INITIALIZED && model.getOnlineSince() != null) {
                    long remainingWarmUpMs = model.getOnlineSince() + schedulerApplication.getConfiguration().getEngineTimeout() - new DateTime(DateTimeZone.UTC).getMillis();
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug("Server has " + remainingWarmUpMs + " remaining warm-up ms");
                    }
                    if (remainingWarmUpMs <= 0) {
                        schedulerApplication.getJobResource().removeExpiredEntriesForServers(model.getId());
                    }
                }
            } finally {
                manageExpiredCachedWorkflowDetailsSemaphore.release();
            }
        }
    }

    /**
     * Replaces the engine map with the server's current list, then raises webhooks for new engine
     * errors and licence warnings. Entries with a null engine or a null id are dropped. Any
     * failure is logged and the old map stays in place; no exception leaves this method.
     */
    public void reloadEnginesFromServer() throws ServerException {
        try {
            List<EngineModel> result = callApi("/v1/server/engines", "GET", new GenericType<List<EngineModel>>() {
            });
            ConcurrentHashMap<String, EngineModel> newEngineModels = new ConcurrentHashMap<>();
            for (EngineModel engineModel : result) {
                if (engineModel != null && engineModel.getId() != null) {
                    newEngineModels.put(engineModel.getId(), engineModel);
                }
            }

            // The field is swapped in one assignment. Threads already iterating the old map
            // continue over the old entries.
            engineModels = newEngineModels;
            for (EngineModel newEngine : newEngineModels.values()) {
                if (newEngine.getStatus().equals(EngineStatus.ERROR)) {
                    // An error containing the localized licence-not-supported text adds the
                    // engine's last joined configuration to the failed set, so joinRemoteJob will
                    // not send that configuration again.
                    if (newEngine.getError() != null &&
                            newEngine.getError().contains(iu.getString("RemoteEngine.Error.LicenseDoesNotSupportOperation"))) {
                        LOGGER.info(newEngine + " license " + newEngine.getNuixLicenceSourceId() + " cannot be used for remote workers on config " + engineRunningConfiguration.get(newEngine.getId()));
                        String runningConfiguration = engineRunningConfiguration.get(newEngine.getId());
                        if (runningConfiguration != null) {
                            unsuccessfullRemoteWorkerConfigurations.add(runningConfiguration);
                        }
                    }
                    // ENGINE_ERROR fires only when no earlier error is stored for the engine. The
                    // stored text is not compared, so a different error while still in ERROR
                    // raises nothing new.
                    String newErrorMessage = newEngine.getError();
                    String previousErrorMessage = previousEngineErrors.get(newEngine.getId());
                    if (previousErrorMessage == null && newErrorMessage != null) {
                        previousEngineErrors.put(newEngine.getId(), newErrorMessage);
                        com.ralravia.automate.utils.models.api.engine.Engine eventResult = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(new SystemBearerUser(), newEngine);
                        schedulerApplication.getWebhookWorker().triggerEvent(EventType.Type.ENGINE_ERROR, eventResult);
                    }
                } else if (newEngine.getStatus().equals(EngineStatus.WARNING)) {
                    // Warnings are read from getError too. Every first warning is stored, but only
                    // a message starting with the fixed text in nuixLicenceCannotBeAcquired raises
                    // ENGINE_LICENSE_ERROR.
                    String newWarningMessage = newEngine.getError();
                    String previousWarningMessage = previousEngineWarnings.get(newEngine.getId());
                    if (previousWarningMessage == null && newWarningMessage != null) {
                        previousEngineWarnings.put(newEngine.getId(), newWarningMessage);
                        String nuixLicenceCannotBeAcquired = "Nuix Engine license cannot be acquired";
                        if (newWarningMessage.trim().startsWith(nuixLicenceCannotBeAcquired)) {
                            com.ralravia.automate.utils.models.api.engine.Engine eventResult = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(new SystemBearerUser(), newEngine);
                            schedulerApplication.getWebhookWorker().triggerEvent(EventType.Type.ENGINE_LICENSE_ERROR, eventResult);
                        }
                    }
                } else if (!newEngine.getStatus().equals(EngineStatus.INITIALIZING) && !newEngine.getStatus().equals(EngineStatus.NOT_INITIALIZED)) {
                    previousEngineErrors.remove(newEngine.getId());
                    previousEngineWarnings.remove(newEngine.getId());
                }
            }
        } catch (Exception e) {
            LOGGER.warn("Cannot refresh Engines from server", e);
        }
    }

    /**
     * Reloads the engines, then handles each engine in parallel through a fixed sequence. The
     * sequence stops worker-only engines whose job no longer needs them, cancels stale bootstraps,
     * starts pending jobs, shuts down failed engines, collects running job details and collects
     * finished jobs. Each command's reply replaces engineModel, so later checks in the same pass
     * see the new status.
     */
    private void manageServerEnginesWork() {
        long startmillis = DateTime.now().getMillis();
        boolean lockAvailable = manageServerEnginesWorkSemaphore.tryAcquire();
        if (lockAvailable) {
            try {
                reloadEnginesFromServer();
                // parallelStream runs engines on the common fork-join pool. entry.setValue on a
                // ConcurrentHashMap entry writes through to the map, and each engine's body has
                // its own catch, so one failure does not stop the others.
                engineModels.entrySet().parallelStream().forEach((entry) -> {
                    try {
                        EngineModel engineModel = entry.getValue();
                        serverTimingLog.addLog(model + " " + engineModel + " Start\t" + (DateTime.now().getMillis() - startmillis));
                        if (engineModel != null) {

                            if (engineModel.getStatus() == EngineStatus.PENDING
                                    || engineModel.getStatus() == EngineStatus.INITIALIZING
                                    || engineModel.getStatus() == EngineStatus.RUNNING) {
                                // A worker-only engine is stopped for any of four reasons: the
                                // local job is gone, the job is not RUNNING, the job no longer
                                // uses workers, or its configuration key differs from the one the
                                // engine joined with.
                                if (engineModel.getWorkerAgentOnly() && engineModel.getRunningJobId() != null) {
                                    // worker-only engine attached to a job: stop it if the job no longer needs it
                                    boolean stopRunning = false;
                                    String runningJobId = engineModel.getRunningJobId();
                                    JobDetailsModel localJobDetailsModel = schedulerApplication.getJobResource().getJobDetailsModel(runningJobId);
                                    if (localJobDetailsModel == null) { // local job disappeared
                                        LOGGER.warn(engineModel + " running " + runningJobId + " disappeared " + engineModel);
                                        stopRunning = true;
                                    } else if (localJobDetailsModel.getSettings().getExecutionState() != ExecutionState.RUNNING) {
                                        LOGGER.info(engineModel + " running " + localJobDetailsModel + " changed state to " + localJobDetailsModel.getSettings().getExecutionState().name());
                                        stopRunning = true;
                                    } else if (!schedulerApplication.getJobResource().jobUsesWorkers(localJobDetailsModel)) {
                                        LOGGER.info(engineModel + " running " + localJobDetailsModel + " is not running a worker-based operation anymore");
                                        stopRunning = true;
                                    } else {

                                        // checking if it switched to a new configuration
                                        for (OperationStatus operationStatus : localJobDetailsModel.getOperations()) {
                                            if (operationStatus.getExecutionState().equals(ExecutionState.RUNNING)) {
                                                localJobDetailsModel.getSettings().setRunningOperationStatus(operationStatus);
                                            }
                                        }
                                        String newConfiguration = getConfiguration(engineModel.getId(), localJobDetailsModel);
                                        String runningConfiguration = engineRunningConfiguration.get(engineModel.getId());
                                        // Objects.equals treats two null keys as equal, so an
                                        // engine that joined without a key and still has none
                                        // keeps running.
                                        if (!Objects.equals(runningConfiguration, newConfiguration)) {
                                            LOGGER.info(engineModel + " running " + localJobDetailsModel + " changed to a new type of operation");
                                            stopRunning = true;
                                        }
                                    }

                                    if (stopRunning) {
                                        EngineCommand engineCommand = new EngineCommand();
                                        // Engines not yet running are shut down, and running ones
                                        // are put to sleep. A failed command keeps the old model,
                                        // which is still written back.
                                        if (engineModel.getStatus() == EngineStatus.PENDING || engineModel.getStatus() == EngineStatus.INITIALIZING) {
                                            engineCommand.setCommand(com.ralravia.automate.utils.models.api.engine.Command.SHUTDOWN);
                                            serverTimingLog.addLog(model + " " + engineModel + " Call shutdown\t" + (DateTime.now().getMillis() - startmillis));
                                            try {
                                                engineModel = callApi("/v1/server/engines/" + engineModel.getId() + "/command", "PUT", engineCommand, new GenericType<EngineModel>() {
                                                });
                                            } catch (ServerException e) {
                                                LOGGER.error("Cannot send " + model + " command " + engineCommand, e);
                                            }
                                            serverTimingLog.addLog(model + " " + engineModel + " Call done\t" + (DateTime.now().getMillis() - startmillis));
                                            entry.setValue(engineModel);
                                        } else if (engineModel.getStatus() == EngineStatus.RUNNING) {
                                            engineCommand.setCommand(com.ralravia.automate.utils.models.api.engine.Command.SLEEP);
                                            serverTimingLog.addLog(model + " " + engineModel + " Call sleep\t" + (DateTime.now().getMillis() - startmillis));
                                            try {
                                                engineModel = callApi("/v1/server/engines/" + engineModel.getId() + "/command", "PUT", engineCommand, new GenericType<EngineModel>() {
                                                });
                                            } catch (ServerException e) {
                                                LOGGER.error("Cannot send " + model + " command " + engineCommand, e);
                                            }
                                            serverTimingLog.addLog(model + " " + engineModel + " Call done\t" + (DateTime.now().getMillis() - startmillis));
                                            entry.setValue(engineModel);
                                        }
                                    }
                                }
                                // A non-worker engine that is still PENDING or INITIALIZING for a
                                // bootstrapping job is cancelled in several cases. These are when
                                // the job disappeared, left NOT_STARTED, PAUSED or PENDING, or
                                // moved to another engine, or when it lost its resource pool, the
                                // pool was deleted, the pool dropped this engine (non-cloud pools
                                // only) or the pool became inactive.
                                if (!engineModel.getWorkerAgentOnly() && engineModel.getBootstrappingJobId() != null
                                        && (engineModel.getStatus() == EngineStatus.PENDING
                                        || engineModel.getStatus() == EngineStatus.INITIALIZING)) {
                                    boolean cancelBootstrapping = false;
                                    String pendingJobId = engineModel.getBootstrappingJobId();
                                    JobDetailsModel localJobDetailsModel = schedulerApplication.getJobResource().getJobDetailsModel(pendingJobId);
                                    if (localJobDetailsModel == null) { // local job disappeared
                                        LOGGER.warn(pendingJobId + " disappeared before " + engineModel + " could initialize");
                                        cancelBootstrapping = true;
                                    } else if (!(localJobDetailsModel.getSettings().getExecutionState() == ExecutionState.NOT_STARTED
                                            || localJobDetailsModel.getSettings().getExecutionState() == ExecutionState.PAUSED
                                            || localJobDetailsModel.getSettings().getExecutionState() == ExecutionState.PENDING)) {
                                        LOGGER.warn(localJobDetailsModel + " changed state to " + localJobDetailsModel.getSettings().getExecutionState().name() + " before " + engineModel + " could initialize");
                                        cancelBootstrapping = true;
                                    } else if (!engineModel.getId().equals(localJobDetailsModel.getSettings().getEngineId())) { // engine was switched
                                        LOGGER.warn(localJobDetailsModel + " switched to different engine " + localJobDetailsModel.getSettings().getEngineId() + " before " + engineModel + " could initialize");
                                        cancelBootstrapping = true;
                                    } else {
                                        String currentResourcePoolId = localJobDetailsModel.getSettings().getResourcePoolId();
                                        if (currentResourcePoolId == null) { // job was unassigned from resource pool
                                            LOGGER.warn(localJobDetailsModel + " was unassigned from Resource Pool before " + engineModel + " could initialize");
                                            cancelBootstrapping = true;
                                        } else {
                                            ResourcePoolModel currentResourcePool = schedulerApplication.getResourcePoolResource().getResourcePool(currentResourcePoolId);
                                            if (currentResourcePool == null) { // resource pool was removed
                                                LOGGER.warn(localJobDetailsModel + " was Resource Pool " + currentResourcePoolId + " was deleted before " + engineModel + " could initialize");
                                                cancelBootstrapping = true;
                                            } else if (!currentResourcePool.isCloud() && !currentResourcePool.getEngineIds().contains(engineModel.getId())) { // resource pool does not have engine anymore
                                                LOGGER.warn(localJobDetailsModel + " Resource Pool " + currentResourcePool + " had engine removed before " + engineModel + " could initialize");
                                                cancelBootstrapping = true;
                                            } else if (!currentResourcePool.getActive()) { // resource pool has become inactive
                                                LOGGER.warn(localJobDetailsModel + " Resource Pool " + currentResourcePool + " was deactivated before " + engineModel + " could initialize");
                                                cancelBootstrapping = true;
                                            }
                                        }
                                    }

                                    if (cancelBootstrapping) {
                                        LOGGER.info("Rebootstrapping " + pendingJobId);
                                        // The job's bootstrap state is cleared before the engine
                                        // is shut down, as the rebootstrapping log line states.
                                        schedulerApplication.getJobResource().clearJobBootstrapState(pendingJobId);
                                        EngineCommand engineCommand = new EngineCommand();
                                        engineCommand.setCommand(com.ralravia.automate.utils.models.api.engine.Command.SHUTDOWN);
                                        LOGGER.info(model + " " + engineModel + ", initializing");
                                        serverTimingLog.addLog(model + " " + engineModel + " Call rebootstrapping\t" + (DateTime.now().getMillis() - startmillis));
                                        try {
                                            engineModel = callApi("/v1/server/engines/" + engineModel.getId() + "/command", "PUT", engineCommand, new GenericType<EngineModel>() {
                                            });
                                        } catch (ServerException e) {
                                            LOGGER.error("Cannot send " + engineCommand + " " + engineCommand, e);
                                        }
                                        serverTimingLog.addLog(model + " " + engineModel + " Call done\t" + (DateTime.now().getMillis() - startmillis));
                                        entry.setValue(engineModel);
                                    }

                                }
                                // A pending non-worker engine is told to run the bootstrapped job
                                // when the server holds job details for it; without details the
                                // engine is aborted. A failing call jumps to the single catch
                                // below and skips the rest of this branch.
                                if (!engineModel.getWorkerAgentOnly() && engineModel.getStatus() == EngineStatus.PENDING) {
                                    try {
                                        serverTimingLog.addLog(model + " " + engineModel + " Get Pending Job Details\t" + (DateTime.now().getMillis() - startmillis));
                                        JobDetailsModel jobDetailsModel = callApi("/v1/server/engines/" + engineModel.getId() + "/jobDetails", "GET", new GenericType<JobDetailsModel>() {
                                        });
                                        serverTimingLog.addLog(model + " " + engineModel + " Get Done\t" + (DateTime.now().getMillis() - startmillis));
                                        if (jobDetailsModel != null && jobDetailsModel.getSettings() != null) {

                                            EngineCommand engineCommand = new EngineCommand();
                                            engineCommand.setCommand(com.ralravia.automate.utils.models.api.engine.Command.RUN_BOOTSTRAPPED_JOB);
                                            LOGGER.info(model + " " + engineModel + ", running bootstrapped job");
                                            serverTimingLog.addLog(model + " " + engineModel + " Run Bootstrapped Job\t" + (DateTime.now().getMillis() - startmillis));
                                            engineModel = callApi("/v1/server/engines/" + engineModel.getId() + "/command", "PUT", engineCommand, new GenericType<EngineModel>() {
                                            });
                                            serverTimingLog.addLog(model + " " + engineModel + " Run Done\t" + (DateTime.now().getMillis() - startmillis));
                                            entry.setValue(engineModel);

                                            // The job is moved from pending to execution, given
                                            // this engine and server, then stored as a running
                                            // job.
                                            schedulerApplication.getJobResource().moveJobFromPendingToExecution(jobDetailsModel, "N/A");
                                            jobDetailsModel.getSettings().setEngineId(engineModel.getId());
                                            jobDetailsModel.getSettings().setServerId(engineModel.getServerId());
                                            schedulerApplication.getJobResource().putRunningJob(jobDetailsModel);
                                        } else {
                                            EngineCommand engineCommand = new EngineCommand();
                                            engineCommand.setCommand(com.ralravia.automate.utils.models.api.engine.Command.ABORT);
                                            LOGGER.info(model + " " + engineModel + ", aborting");
                                            serverTimingLog.addLog(model + " " + engineModel + " Abort\t" + (DateTime.now().getMillis() - startmillis));
                                            engineModel = callApi("/v1/server/engines/" + engineModel.getId() + "/command", "PUT", engineCommand, new GenericType<EngineModel>() {
                                            });
                                            serverTimingLog.addLog(model + " " + engineModel + " Abort Done\t" + (DateTime.now().getMillis() - startmillis));
                                            entry.setValue(engineModel);
                                        }
                                    } catch (ServerException e) {
                                        LOGGER.error("Cannot handle pending job", e);
                                    }
                                }
                            }

                            // An engine in ERROR or WARNING that still holds a running job is shut
                            // down. For non-worker engines, the job's bootstrap state is cleared
                            // first.
                            if (engineModel.getStatus() == EngineStatus.ERROR || engineModel.getStatus() == EngineStatus.WARNING) {
                                try {
                                    String runningJobId = engineModel.getRunningJobId();
                                    if (runningJobId != null) {
                                        if (!engineModel.getWorkerAgentOnly()) {
                                            LOGGER.info(engineModel + " cannot bootstrap job " + runningJobId);
                                            schedulerApplication.getJobResource().clearJobBootstrapState(runningJobId);
                                        }
                                        EngineCommand engineCommand = new EngineCommand();
                                        engineCommand.setCommand(com.ralravia.automate.utils.models.api.engine.Command.SHUTDOWN);
                                        LOGGER.info(model + " " + engineModel + ", shutting down");
                                        serverTimingLog.addLog(model + " " + engineModel + " Shutdown\t" + (DateTime.now().getMillis() - startmillis));
                                        engineModel = callApi("/v1/server/engines" + "/" + engineModel.getId() + "/command", "PUT", engineCommand, new GenericType<EngineModel>() {
                                        });
                                        serverTimingLog.addLog(model + " " + engineModel + " Shutdown Done\t" + (DateTime.now().getMillis() - startmillis));
                                        entry.setValue(engineModel);
                                    }
                                } catch (ServerException e) {
                                    serverTimingLog.addLog(model + " " + engineModel + " Cannot handle pending job\t" + (DateTime.now().getMillis() - startmillis));
                                    LOGGER.error("Cannot handle pending job", e);
                                }
                            }

                            // Runs for any RUNNING engine, including one whose command reply
                            // earlier in this pass reported RUNNING. Job details feed
                            // handleJobWarnings before the job is stored as running, then mime
                            // type stats and the running log are refreshed.
                            if (engineModel.getStatus() == EngineStatus.RUNNING) {
                                try {
                                    if (!engineModel.getWorkerAgentOnly()) {

                                        serverTimingLog.addLog(model + " " + engineModel + " Get Running Job Details\t" + (DateTime.now().getMillis() - startmillis));
                                        JobDetailsModel jobDetailsModel = callApi("/v1/server/engines/" + engineModel.getId() + "/jobDetails", "GET", new GenericType<JobDetailsModel>() {
                                        });
                                        serverTimingLog.addLog(model + " " + engineModel + " Get Done\t" + (DateTime.now().getMillis() - startmillis));
                                        if (jobDetailsModel != null) {
                                            handleJobWarnings(jobDetailsModel);
                                            jobDetailsModel.getSettings().setEngineId(engineModel.getId());
                                            jobDetailsModel.getSettings().setServerId(engineModel.getServerId());
                                            schedulerApplication.getJobResource().putRunningJob(jobDetailsModel);
                                        }
                                        manageOperationMimeTypeStats(engineModel);
                                        manageOperationRunningLog(engineModel);
                                    }
                                } catch (ServerException e) {
                                    LOGGER.error("Cannot handle running job", e);
                                }
                            }

                            // For a FINISHED engine, the final job details are collected and the
                            // engine is then put to sleep. Worker-only engines skip the details
                            // but still receive SLEEP.
                            if (engineModel.getStatus() == EngineStatus.FINISHED) {
                                LOGGER.info(model + " " + engineModel + " finished running job, getting details");
                                try {
                                    if (!engineModel.getWorkerAgentOnly()) {
                                        LOGGER.info(model + " " + engineModel + " getting finished job details");
                                        serverTimingLog.addLog(model + " " + engineModel + " Get Finished Job Details\t" + (DateTime.now().getMillis() - startmillis));
                                        JobDetailsModel workflowDetailsModel = callApi("/v1/server/engines/" + engineModel.getId() + "/jobDetails", "GET", new GenericType<JobDetailsModel>() {
                                        });

                                        serverTimingLog.addLog(model + " " + engineModel + " Get Done\t" + (DateTime.now().getMillis() - startmillis));
                                        if (workflowDetailsModel != null) {
                                            workflowDetailsModel.getSettings().setEngineId(engineModel.getId());
                                            workflowDetailsModel.getSettings().setServerId(engineModel.getServerId());
                                            // The state change time is stamped locally in UTC
                                            // before the job is stored.
                                            workflowDetailsModel.getSettings().setLastStateChangedDate(new DateTime(DateTimeZone.UTC).getMillis());

                                            manageOperationMimeTypeStats(engineModel);
                                            manageOperationRunningLog(engineModel);
                                            // A paused job goes back to staging with its recorded
                                            // warnings kept. Any other outcome clears them and the
                                            // job is stored as finished.
                                            if (workflowDetailsModel.getSettings().getExecutionState() == ExecutionState.PAUSED) {
                                                schedulerApplication.getJobResource().movePausedJobToStaging(workflowDetailsModel, "N/A");
                                            } else {
                                                clearJobWarnings(workflowDetailsModel);
                                                JobModel jobSettings = workflowDetailsModel.getSettings();
                                                // Error text wins over the reported state and is
                                                // checked first, so a STOPPING job with an error
                                                // ends as ERROR, not STOPPED. Only a clean FINISHED
                                                // job updates workflow weights.
                                                if (jobSettings.getError() != null && jobSettings.getError().length() > 0) {
                                                    jobSettings.setExecutionState(ExecutionState.ERROR);
                                                }
                                                if (jobSettings.getExecutionState() == ExecutionState.STOPPING) {
                                                    jobSettings.setExecutionState(ExecutionState.STOPPED);
                                                }
                                                if (jobSettings.getExecutionState() == ExecutionState.FINISHED) {
                                                    handledJobOperationsProgressWeight(workflowDetailsModel);
                                                }
                                                schedulerApplication.getJobResource().putFinishedJob(workflowDetailsModel, "N/A");
                                            }
                                        }
                                    }
                                    // SLEEP is sent even when details were missing, which returns
                                    // the engine to an idle state for the next job.
                                    EngineCommand engineCommand = new EngineCommand();
                                    engineCommand.setCommand(com.ralravia.automate.utils.models.api.engine.Command.SLEEP);
                                    LOGGER.info(model + " " + engineModel + ", switching to sleep mode");
                                    serverTimingLog.addLog(model + " " + engineModel + " Sending Sleep\t" + (DateTime.now().getMillis() - startmillis));
                                    engineModel = callApi("/v1/server/engines/" + engineModel.getId() + "/command", "PUT", engineCommand, new GenericType<EngineModel>() {
                                    });
                                    serverTimingLog.addLog(model + " " + engineModel + " Send Done\t" + (DateTime.now().getMillis() - startmillis));
                                    entry.setValue(engineModel);

                                } catch (ServerException e) {
                                    LOGGER.error("Cannot handle completed job", e);

                                }
                            }
                            serverTimingLog.addLog(model + " " + engineModel + " End\t" + (DateTime.now().getMillis() - startmillis));
                        }

                    } catch (Exception e) {
                        LOGGER.error("Cannot handle Engine work", e);
                        serverTimingLog.addLog(model + " Engine Error\t" + (DateTime.now().getMillis() - startmillis));
                    }
                });
            } catch (ServerException e) {
                LOGGER.error("Cannot handle server work", e);
                serverTimingLog.addLog(model + " Server Error\t" + (DateTime.now().getMillis() - startmillis));
            } finally {
                manageServerEnginesWorkSemaphore.release();
            }
        }
    }

    /**
     * Feeds a finished job's timings into its library workflow's operation weights when the
     * execution profile sets a last-run weight percentage. The percentage becomes a fraction, so
     * 25 becomes 0.25. Errors are only logged.
     */
    private void handledJobOperationsProgressWeight(JobDetailsModel jobDetailsModel) {
        try {
            ExecutionProfileModel executionProfileModel = schedulerApplication.getExecutionProfileResource().getExecutionProfile(jobDetailsModel.getSettings().getExecutionProfileId());
            if (executionProfileModel != null && executionProfileModel.getJobProgressSettings() != null) {
                Double updateWeight = executionProfileModel.getJobProgressSettings().getUpdateOperationsProgressWeightLastRunWeightPercentage();
                if (updateWeight != null) {
                    String workflowId = jobDetailsModel.getSettings().getLibraryWorkflowId();
                    com.ralravia.automate.utils.models.api.workflowlibrary.Workflow workflow = schedulerApplication.getLibraryResource().getLibraryWorkflow(workflowId);
                    if (workflow != null) {
                        // The comparison is strictly greater, so a workflow modified at the same
                        // millisecond as submission, or later, is skipped.
                        if (jobDetailsModel.getSettings().getSubmittedDate() != null
                                && jobDetailsModel.getSettings().getSubmittedDate() > workflow.getLastModified()){
                            this.updateWorkflowOperationsWeights(workflowId, jobDetailsModel, updateWeight / 100);
                        } else {
                            LOGGER.info("Skip updating operation weights because workflow " + workflowId + " was modified at " +
                                    workflow.getLastModified() + " after the job was submitted at " +
                                    jobDetailsModel.getSettings().getSubmittedDate());
                        }
                    } else {
                        LOGGER.info("Skip updating operation weights because workflow " + workflowId + " does not exist");
                    }
                } else {
                    LOGGER.info("Skip updating operation weights because execution profile " + executionProfileModel.getId() + " does not have option enabled");
                }
            }
        } catch (Exception e) {
            LOGGER.error("Cannot handle job operations progress weights update", e);
        }
    }


    /**
     * Updates the operation weights of a library workflow from the run times of a finished job.
     * Each weight is the operation's share of the total run time multiplied by the number of operations,
     * operations without start or finish date get a weight of 1.
     *
     * @param workflowId             library workflow to update
     * @param jobDetailsModel        finished job with the operation timings
     * @param executionProfileWeight weight of the last run, as a fraction
     * @throws IOException
     */
    private void updateWorkflowOperationsWeights(String workflowId, JobDetailsModel jobDetailsModel, double executionProfileWeight) throws IOException {
        // Example: operations of 10 s and 30 s plus one without dates give a total of 40000 ms
        // over three operations, so their weights are 10000/40000*3 = 0.75, 30000/40000*3 = 2.25
        // and 1. The list keeps the job's operation order.
        List<Double> normalizedWeights = new ArrayList<>();
        double avg = 1;
        double totalTimeMs = 0;
        for (OperationStatus operationStatus : jobDetailsModel.getOperations()) {
            if (operationStatus.getStartedDate() != null && operationStatus.getFinishedDate() != null) {
                totalTimeMs += (double) (operationStatus.getFinishedDate() - operationStatus.getStartedDate());
            }
        }
        // A zero total, as when no operation has both dates, returns before any division.
        if (totalTimeMs == 0) {
            LOGGER.info("Skip updating operation weights because total time is 0");
            return;
        }
        for (OperationStatus operationStatus : jobDetailsModel.getOperations()) {
            double operationWeight = avg;
            if (operationStatus.getFinishedDate() != null && operationStatus.getStartedDate() != null) {
                operationWeight = ((double) (operationStatus.getFinishedDate() - operationStatus.getStartedDate())) / totalTimeMs;
                // Multiplying by the operation count makes the timed weights average 1 when every
                // operation is timed, matching the default of 1 for untimed ones.
                operationWeight *= jobDetailsModel.getOperations().size();
                LOGGER.debug("Operation " + operationStatus.getName() + " run time: " + (operationStatus.getFinishedDate() - operationStatus.getStartedDate()) + " of total time: " + totalTimeMs + " total operations: " + jobDetailsModel.getOperations().size() + ", weight: " + operationWeight);
            } else {
                LOGGER.debug("Operation " + operationStatus.getName() + ", weight: " + operationWeight);
            }
            normalizedWeights.add(operationWeight);
        }
        schedulerApplication.getLibraryResource().updateWorkflowWeights(workflowId, normalizedWeights, executionProfileWeight);
    }


    /**
     * Compares a running job's warnings, soft errors and infos with those already reported for its
     * id, and raises notifications, job events and webhooks for what is new. Warnings are tracked
     * both ways: new ones are reported, and ones no longer present are reported as resolved and
     * forgotten. Soft errors and infos are only ever added.
     */
    private void handleJobWarnings(JobDetailsModel jobDetailsModel) {

        String jobId = jobDetailsModel.getSettings().getId();
        // Creates an empty record per job the first time the job is seen, so the first call
        // reports everything currently present.
        if (!jobWarnings.containsKey(jobId)) {
            jobWarnings.put(jobId, new HashSet<>());
        }
        if (!jobSoftErrors.containsKey(jobId)) {
            jobSoftErrors.put(jobId, new HashSet<>());
        }
        if (!jobInfos.containsKey(jobId)) {
            jobInfos.put(jobId, new HashSet<>());
        }
        Set<String> previousJobWarnings = jobWarnings.get(jobId);
        Set<String> previousJobSoftErrors = jobSoftErrors.get(jobId);
        Set<String> previousJobInfos = jobInfos.get(jobId);
        LinkedHashSet<String> currentJobWarnings = new LinkedHashSet<>();
        LinkedHashSet<String> currentJobSoftErrors = new LinkedHashSet<>();
        LinkedHashSet<String> currentJobInfos = new LinkedHashSet<>();
        List<String> additionalWarningsProperties = new ArrayList<>();
        List<String> additionalSoftErrorsProperties = new ArrayList<>();
        List<String> additionalInfoProperties = new ArrayList<>();
        List<String> resovledWarningsProperties = new ArrayList<>();

        // Current warnings are the job's own warnings plus each operation's warnings prefixed with
        // its name, such as 'Load - disk low'.
        for (String warning : jobDetailsModel.getSettings().getWarnings()) {
            currentJobWarnings.add(warning);
        }

        // Soft errors and infos already reported are filtered out here, and the checks below
        // filter them again.
        for (String softError : jobDetailsModel.getSettings().getSoftErrors()) {
            if (!previousJobSoftErrors.contains(softError)) {
                currentJobSoftErrors.add(softError);
            }
        }

        for (String info : jobDetailsModel.getSettings().getInfos()) {
            if (!previousJobInfos.contains(info)) {
                currentJobInfos.add(info);
            }
        }

        for (OperationStatus operationStatus : jobDetailsModel.getOperations()) {
            for (String warning : operationStatus.getWarnings()) {
                String warningMessage = operationStatus.getName() + " - " + warning;
                currentJobWarnings.add(warningMessage);
            }
            // An operation with soft errors contributes one entry built from its name and its
            // error text.
            if (operationStatus.hasSoftErrors()) {
                String softErrorMessage = operationStatus.getName() + " - " + operationStatus.getError();
                currentJobSoftErrors.add(softErrorMessage);
            }
        }

        // Only new warnings are collected for reporting, and they are added to the stored set at
        // the same time.
        for (String currentJobWarning : currentJobWarnings) {
            if (!previousJobWarnings.contains(currentJobWarning)) {
                additionalWarningsProperties.add(currentJobWarning);
                previousJobWarnings.add(currentJobWarning);
            }
        }

        for (String currentSoftError : currentJobSoftErrors) {
            if (!previousJobSoftErrors.contains(currentSoftError)) {
                additionalSoftErrorsProperties.add(currentSoftError);
                previousJobSoftErrors.add(currentSoftError);
            }
        }

        for (String currentJobInfo : currentJobInfos) {
            if (!previousJobInfos.contains(currentJobInfo)) {
                additionalInfoProperties.add(currentJobInfo);
                previousJobInfos.add(currentJobInfo);
            }
        }

        // Example: stored {A, B} and current {B, C} report C as new and A as resolved, leaving {B,
        // C} stored.
        Set<String> resovledWarnings = new LinkedHashSet<>();
        for (String previousJobWarning : previousJobWarnings) {
            if (!currentJobWarnings.contains(previousJobWarning)) {
                resovledWarningsProperties.add(previousJobWarning);
                resovledWarnings.add(previousJobWarning);
            }
        }
        previousJobWarnings.removeAll(resovledWarnings);

        // Each non-empty group triggers three things: a notification with the lines joined by
        // newlines under a localized label, a schedule worker job event, and a webhook carrying
        // the job with system-user permissions.
        if (additionalWarningsProperties.size() > 0) {
            LinkedHashMap<String, String> additionalProperties = new LinkedHashMap<>();
            additionalProperties.put(iu.getString("JobResource.ModificationLabel.Warning"), String.join("\n", additionalWarningsProperties));
            schedulerApplication.getNotificationsHandler().triggerNotificationEvent(jobDetailsModel, JobEvent.JOB_WARNING, null, additionalProperties);
            schedulerApplication.getScheduleWorker().triggerJobEvent(jobDetailsModel, JobEvent.JOB_WARNING);

            com.ralravia.automate.utils.models.api.job.Job processingJob = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(new SystemBearerUser(), jobDetailsModel.getSettings());
            JobWarnings processingJobWarnings = new JobWarnings();
            processingJobWarnings.setJob(processingJob);
            processingJobWarnings.setWarnings(additionalWarningsProperties);

            SchedulerApplication.getInstance().getWebhookWorker().triggerEvent(EventType.Type.JOB_WARNING, processingJobWarnings);
        }

        if (additionalSoftErrorsProperties.size() > 0) {
            LinkedHashMap<String, String> additionalProperties = new LinkedHashMap<>();
            additionalProperties.put(iu.getString("JobResource.ModificationLabel.SoftError"), String.join("\n", additionalSoftErrorsProperties));
            schedulerApplication.getNotificationsHandler().triggerNotificationEvent(jobDetailsModel, JobEvent.JOB_SOFT_ERROR, null, additionalProperties);
            schedulerApplication.getScheduleWorker().triggerJobEvent(jobDetailsModel, JobEvent.JOB_SOFT_ERROR);

            com.ralravia.automate.utils.models.api.job.Job processingJob = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(new SystemBearerUser(), jobDetailsModel.getSettings());
            JobSoftErrors processingJobSoftErrors = new JobSoftErrors();
            processingJobSoftErrors.setJob(processingJob);
            processingJobSoftErrors.setSoftErrors(additionalSoftErrorsProperties);

            SchedulerApplication.getInstance().getWebhookWorker().triggerEvent(EventType.Type.JOB_SOFT_ERROR, processingJobSoftErrors);
        }

        if (additionalInfoProperties.size() > 0) {
            LinkedHashMap<String, String> additionalProperties = new LinkedHashMap<>();
            additionalProperties.put(iu.getString("JobResource.ModificationLabel.Info"), String.join("\n", additionalInfoProperties));
            schedulerApplication.getNotificationsHandler().triggerNotificationEvent(jobDetailsModel, JobEvent.JOB_INFO, null, additionalProperties);
            schedulerApplication.getScheduleWorker().triggerJobEvent(jobDetailsModel, JobEvent.JOB_INFO);

            com.ralravia.automate.utils.models.api.job.Job processingJob = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(new SystemBearerUser(), jobDetailsModel.getSettings());
            JobInfos processingJobInfos = new JobInfos();
            processingJobInfos.setJob(processingJob);
            processingJobInfos.setInfos(additionalInfoProperties);

            SchedulerApplication.getInstance().getWebhookWorker().triggerEvent(EventType.Type.JOB_INFO, processingJobInfos);
        }
        // Resolved warnings get a notification and a job event but no webhook.
        if (resovledWarningsProperties.size() > 0) {
            LinkedHashMap<String, String> additionalProperties = new LinkedHashMap<>();
            additionalProperties.put(iu.getString("JobResource.ModificationLabel.WarningResolved"), String.join("\n", resovledWarningsProperties));
            schedulerApplication.getNotificationsHandler().triggerNotificationEvent(jobDetailsModel, JobEvent.JOB_WARNING_RESOLVED, null, additionalProperties);
            schedulerApplication.getScheduleWorker().triggerJobEvent(jobDetailsModel, JobEvent.JOB_WARNING_RESOLVED);
        }
    }

    /**
     * Forgets a job's reported warnings and soft errors, so if the same job id runs again they are
     * reported afresh. The infos recorded for the job stay.
     */
    private void clearJobWarnings(JobDetailsModel jobDetailsModel) {
        String jobId = jobDetailsModel.getSettings().getId();
        jobWarnings.remove(jobId);
        jobSoftErrors.remove(jobId);
    }

    /**
     * Timer entry point. The ping runs on a daemon thread so it does not keep the JVM alive, and
     * the timer thread waits at most the engine timeout, then interrupts and waits up to the
     * server timeout more. If the permit is still held by an earlier run, this tick is skipped
     * with a warning.
     */
    @Override
    public void run() {
        boolean lockAvailable = pingServerSemaphore.tryAcquire();
        if (lockAvailable) {
            try {
                Thread pingServerThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            pingServer();
                        } catch (Throwable t) {
                            LOGGER.error(model + " ping error", t);
                        }
                    }
                });
                pingServerThread.setDaemon(true);
                pingServerThread.setName("Server Worker - ping");
                pingServerThread.start();
                try {
                    // Example: an engine timeout of 60000 and a server timeout of 300000 let a
                    // single tick block the timer thread for up to 360000 ms.
                    pingServerThread.join(schedulerApplication.getConfiguration().getEngineTimeout());
                    if (pingServerThread.isAlive()) {
                        LOGGER.error(model + " ping did not complete");
                        LOGGER.warn(model + " stack trace:");
                        // The stuck thread's stack is logged before the interrupt, so the log
                        // shows where the ping was waiting.
                        for (StackTraceElement stackTraceElement : pingServerThread.getStackTrace()) {
                            LOGGER.warn("\t" + stackTraceElement.toString());
                        }
                        LOGGER.warn(model + " Interrupting");
                        pingServerThread.interrupt();
                        pingServerThread.join(schedulerApplication.getConfiguration().getServerTimeout());
                        if (pingServerThread.isAlive()) {
                            LOGGER.error(model + " ping thread did not interrupt");
                        }
                    }
                } catch (InterruptedException e) {
                    LOGGER.error(model + " cannot wait for ping thread to complete", e);
                }
            } finally {
                // The permit is released once the waits end, whether or not the ping thread has
                // stopped.
                pingServerSemaphore.release();
            }
        } else {
            LOGGER.warn(model + " ping lock not available");
        }
    }

    /**
     * Copies the buffer before clearing it, then logs each non-null entry with its millisecond
     * timestamp. A failed clear is logged, and the copy is still printed.
     */
    public void logServerTimingInfo() {
        LOGGER.info("--- Server timing info start");
        List<TimestampedString> logs = new ArrayList<>(serverTimingLog.getLog());
        try {
            serverTimingLog.clear();
        } catch (Exception e) {
            LOGGER.error("Cannot clear server timing info", e);
        }
        for (TimestampedString timestampedString : logs) {
            if (timestampedString != null) {
                LOGGER.info(FormattingUtils.dateTimeToInternationalDateTimeMillisString(new DateTime(timestampedString.getTimestamp())) + "\t" + timestampedString.getString());
            }
        }
        LOGGER.info("--- Server timing info end");
    }
}
