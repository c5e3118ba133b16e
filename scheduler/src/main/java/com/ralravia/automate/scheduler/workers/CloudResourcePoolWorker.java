package com.ralravia.automate.scheduler.workers;

import com.ralravia.automate.dropwizard.utils.security.bearer.BearerUser;
import com.ralravia.automate.scheduler.SchedulerApplication;
import com.ralravia.automate.scheduler.resources.ResourcePoolResource;
import com.ralravia.automate.scheduler.security.bearer.SystemBearerUser;
import com.ralravia.automate.scheduler.utils.TagsUtil;
import com.ralravia.automate.utils.api.response.TranslationResponseStatus;
import com.ralravia.automate.utils.exceptions.ServerException;
import com.ralravia.automate.utils.general.ExceptionUtils;
import com.ralravia.automate.utils.general.InternationalizationUtils;
import com.ralravia.automate.utils.general.LocalizedEnum;
import com.ralravia.automate.utils.licence.ModuleType;
import com.ralravia.automate.utils.licence.exceptions.LicenceValidationException;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.models.api.engine.EngineRole;
import com.ralravia.automate.utils.models.api.engine.EngineStatus;
import com.ralravia.automate.utils.models.api.resourcepool.InstanceIdleAction;
import com.ralravia.automate.utils.models.api.server.Server;
import com.ralravia.automate.utils.models.api.server.ServerStatus;
import com.ralravia.automate.utils.models.internal.engine.EngineModel;
import com.ralravia.automate.utils.models.internal.job.BootstrappableJob;
import com.ralravia.automate.utils.models.internal.job.JobDetailsModel;
import com.ralravia.automate.utils.models.internal.job.JobModel;
import com.ralravia.automate.utils.models.internal.job.RemoteWorkersSpecModel;
import com.ralravia.automate.utils.models.internal.resourcepool.CloudInstanceState;
import com.ralravia.automate.utils.models.internal.resourcepool.ResourcePoolModel;
import com.ralravia.automate.utils.workflow.ExecutionMode;
import com.ralravia.automate.utils.workflow.ExecutionState;

import java.security.GeneralSecurityException;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.ws.rs.core.Response;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * Abstract base for one cloud provider; manageWork, an override of the parent's method, performs
 * one full pass. Subclasses report instance ids from four sources, query states and DNS names, and
 * launch, start, stop or terminate instances, while pairing jobs with instances, registering
 * servers and engines, and applying idle actions all happen here. The pairing maps and launched-id
 * sets are plain HashMaps and HashSets read and changed by manageWork, handleRemoteEngines and
 * onBeforeDelete.
 */
public abstract class CloudResourcePoolWorker extends ResourcePoolWorker {
    // main instance is the instance which takes and runs jobs
    // remote Instance is aiding with job execution
    private final static LoggerWrapper LOGGER = LogManagerUtils.getLogger(CloudResourcePoolWorker.class);
    /**
     * Formats every message added to the pool log; keys are looked up in the SchedulerText bundle
     * and filled with the given arguments.
     */
    private InternationalizationUtils iu = InternationalizationUtils.getInstance("SchedulerText");

    /**
     * Job ID to Instance ID
     */
    private Map<String, String> jobsToMainInstances = new HashMap<>();

    /**
     * Instance ID to Job ID
     */
    private Map<String, String> mainInstancesToJobs = new HashMap<>();

    /**
     * All known 'main' launched instances
     */
    private Set<String> mainLaunchedInstanceIds;
    /**
     * All known 'remote' launched instances
     */
    private Set<String> remoteLaunchedInstanceIds = new HashSet<>();

    private boolean isLicensed;

    /**
     * Provider-specific label placed before instance ids in log lines and pool messages, such as
     * the InstanceNotFound and PoolManagingActive messages.
     */
    public abstract String instanceName();

    /**
     * Instance id to the UTC epoch milliseconds of the first addServer attempt for that instance.
     * addServer uses it to keep early registration errors out of the pool log while an instance is
     * still coming up, and removeServer drops the entry so a later re-add starts a fresh window.
     * Created empty in the constructor.
     */
    private Map<String, Long> serversFirstAddEngineDate;
    
    // Main instances have the role Engine
    private Set<String> mainInstanceIds;

    /**
     * Vetoes deleting the pool while work is tied to it: first if any job is still paired with a
     * main instance (the message lists the paired instance ids, the values of
     * jobsToMainInstances), then if an unpaired job is waiting. Because getUnassignedPendingJob
     * returns null for an inactive pool, only pairings can block deleting an inactive one. Only
     * when both checks pass is the timer cancelled; an exception from cancel is ignored so
     * deletion still proceeds.
     */
    @Override
    public void onBeforeDelete() throws IllegalStateException {
        if (jobsToMainInstances.size() > 0) {
            throw new IllegalStateException(iu.getFormattedString("CloudResourcePoolWorker.PoolManagingActive", instanceName(), String.join(", ", jobsToMainInstances.values())));
        }
        JobModel pendingJob = getUnassignedPendingJob();
        if (pendingJob != null) {
            throw new IllegalStateException(iu.getFormattedString("CloudResourcePoolWorker.PoolPendingHandlingJob", pendingJob.getName()));
        }
        try {
            timer.cancel();
        } catch (Exception e) {

        }
    }

    protected String previousCredentials;

    /**
     * Runs at the start of every pass, so the licence is checked each time. The flag is reset
     * first and nothing in this class sets it back to true, so manageWork stops early unless the
     * licensed initialization sets it. A failed licence check resets the pool status, stores the
     * licence message as its error, and builds no client.
     */
    private void initializeCloudClient() {
        cloudClientInitialized = false;
        boolean isLicensed = false;
        try{
            schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.CLOUD_RESOURCE_POOLS);
            isLicensed = true;
        }catch(LicenceValidationException e){
            model.getStatus().reset();
            model.getStatus().setError(e.getMessage());
        }

        if (isLicensed){
            initializeLicensedCloudClient();
            // The timeout is re-read from configuration on each pass that passes the licence
            // check, as it is once in the constructor.
            timeout = schedulerApplication.getConfiguration().getCloudResourcePoolTimeout();
        }
    }

    /**
     * Builds the provider client once licensing is confirmed; called on every licensed pass and
     * must leave cloudClientInitialized true for the pass to continue, since manageWork and
     * handleRemoteEngines both return early while it is false.
     */
    protected abstract void initializeLicensedCloudClient();

    /**
     * First of the four id sources unioned per role at the start of each pass, together with the
     * launched-id set, getLaunchedInstanceIdsByTag and getInstancesWithTags; an id reported by
     * several sources is handled once because they are merged into a set.
     */
    protected abstract Set<String> getModelInstanceIds(EngineRole role);

    /**
     * mainLaunchedInstanceIds starts as null, which manageWork takes as the signal to restore
     * persisted pairs on its first initialized pass. The pool log is cleared, then the worker is
     * put on the inherited timer with no initial delay and a period of the configured cloud ping
     * interval.
     */
    public CloudResourcePoolWorker(SchedulerApplication schedulerApplication, ResourcePoolResource resourcePoolResource, ResourcePoolModel model) {
        super(schedulerApplication, resourcePoolResource, model);
        mainLaunchedInstanceIds = null;
        serversFirstAddEngineDate = new HashMap<>();
        model.clearLog();

        timer.schedule(this, 0, schedulerApplication.getConfiguration().getCloudPingInterval());
        timeout = schedulerApplication.getConfiguration().getCloudResourcePoolTimeout();
    }

    /**
     * Stores only the instance-to-job map under the pool's id in the CloudResourcePoolInstances
     * settings category; the first pass of manageWork rebuilds both directions from it. Called
     * after each pairing change so a restarted scheduler finds the latest pairs.
     */
    private void persistMainInstancesToJobs() {
        schedulerApplication.getSettingsResource().putCategorySetting("CloudResourcePoolInstances", model.getId(), mainInstancesToJobs);
    }

    /**
     * Name shared by a server and its engine: the pool type's string form, a hyphen, then the
     * instance id, so type T and instance i7 give T-i7.
     */
    private String getResourceName(String instanceId) {
        return model.getType().toString() + "-" + instanceId;
    }

    /**
     * Finds the registered server for an instance by a linear scan of all server workers, matching
     * both the instance-id tag and this pool's provider tag, so an equal id under another provider
     * is not matched. Returns the first match, or null when none exists; the pool-id tag is not
     * checked here.
     */
    private ServerWorker getServerWorker(String instanceId) {
        for (ServerWorker serverWorker : schedulerApplication.getServerResource().getServerWorkers().values()) {
            if (TagsUtil.hasTagValue(TagsUtil.CLOUD_INSTANCE_ID, instanceId, serverWorker.getModel().getTags()) &&
                    TagsUtil.hasTagValue(TagsUtil.CLOUD_PROVIDER, model.getType().name(), serverWorker.getModel().getTags())) {
                return serverWorker;
            }
        }
        return null;
    }

    /**
     * Launches one main instance for the job and returns its id, or null on failure; manageWork
     * pairs the returned id with the job and adds it to the launched set.
     */
    protected abstract String launchMainInstanceFromTemplate(JobModel job);

    /**
     * Asks the provider for up to instancesRequired remote instances for the job;
     * handleRemoteEngines tracks every returned id and accepts a null result.
     */
    protected abstract Set<String> launchRemoteInstancesFromTemplate(JobModel job, int instancesRequired);

    /**
     * A null result means the instance has no public address yet; addServer then logs and returns
     * null, and the caller tries again on a later pass.
     */
    protected abstract String getInstancePublicDnsName(String instanceId);

    /**
     * Registers the instance as a server reachable over HTTPS at its public DNS name, tagged so
     * getServerWorker and the orphan sweeps can find it, then returns whatever getServerWorker
     * finds afterwards. The result is null when there is no DNS name or when registration did not
     * take; registration errors arrive in the response entity and are logged, not thrown.
     */
    private ServerWorker addServer(String instanceId, EngineRole role) throws GeneralSecurityException {
        Server server = new Server();
        server.setName(getResourceName(instanceId));
        String serverPublicDnsName = getInstancePublicDnsName(instanceId);
        if (serverPublicDnsName == null) {
            model.addLog(iu.getFormattedString("CloudResourcePoolWorker.ServerDoesNotHavePublicIP", server));
            return null;
        }
        server.setUrl("https://" + serverPublicDnsName);
        // Certificate fingerprints accepted for this server come from the pool's cloud settings;
        // an error whose text contains fingerprint is always written to the pool log below.
        server.setWhitelistedCertFingerprints(model.getCloudSettings().getWhitelistedCertFingerprints());
        Map<String, String> tags = new HashMap<>();
        tags.put(TagsUtil.CLOUD_INSTANCE_ID, instanceId);
        tags.put(TagsUtil.CLOUD_PROVIDER, model.getType().name());
        tags.put(TagsUtil.RESOURCE_POOL_ID, model.getId());
        tags.put(TagsUtil.ENGINE_ROLE, role.name());
        server.setTags(tags);

        // Registration is done as the system bearer user, not as a request user.
        BearerUser user = new SystemBearerUser();
        LOGGER.info(this.model + " - Adding " + server);

        // Read before the put, so the local stays null on the first attempt and holds the original
        // time on every retry; the map entry is never overwritten, only cleared by removeServer.
        Long serverFirstAddEngineDate = this.serversFirstAddEngineDate.get(instanceId);
        if (serverFirstAddEngineDate == null){
            this.serversFirstAddEngineDate.put(instanceId, DateTime.now(DateTimeZone.UTC).getMillis());
        }
        // Errors within MASK_SERVER_ERRORS_TIME of the first attempt are not logged to the pool
        if (serverFirstAddEngineDate == null
                || DateTime.now(DateTimeZone.UTC).getMillis() - serverFirstAddEngineDate > MASK_SERVER_ERRORS_TIME){
            this.model.addLog(iu.getFormattedString("CloudResourcePoolWorker.InitializingServer", server));
        }

        Response response = schedulerApplication.getServerResource().addServer(user, server, false, true);
        
        // An error comes back as a TranslationResponseStatus entity; its key and each value pair
        // are flattened into one text, so key K with values a=1 gives "K, a: 1".
        if (response.getEntity() instanceof TranslationResponseStatus){
            TranslationResponseStatus statusModel = (TranslationResponseStatus) response.getEntity();
            StringBuilder errorMessage = new StringBuilder(statusModel.getKey());
            for (String key : statusModel.getValues().keySet()){
                errorMessage.append(", ").append(key).append(": ").append(statusModel.getValues().get(key));
            }
            // && binds tighter than ||, so fingerprint errors are always logged, while other
            // errors reach the pool log only on a retry more than MASK_SERVER_ERRORS_TIME after
            // the first attempt. With the 300000 ms window: the first attempt at t=0 logs
            // InitializingServer but hides the error, a retry at t=120000 logs neither, and a
            // retry at t=360000 logs both.
            if (errorMessage.toString().contains("fingerprint") || serverFirstAddEngineDate != null
                    && DateTime.now(DateTimeZone.UTC).getMillis() - serverFirstAddEngineDate > MASK_SERVER_ERRORS_TIME){
                this.model.addLog(errorMessage.toString());
            }
            LOGGER.info(this.model + " - Error adding server, " + errorMessage);
        }


        LOGGER.info("Server " + server.getName() + " status: " + response.getEntity().toString());

        // Looked up again by tags rather than taken from the response, so the caller gets null
        // whenever the server did not end up registered.
        return getServerWorker(instanceId);
    }

    /**
     * Asks the engine resource for all engines on the server and returns the first that carries
     * this instance's id and provider tags, or null when there is none or the lookup itself
     * returns null.
     */
    private EngineModel getEngineModel(ServerWorker serverWorker, String instanceId) {
        String serverId = serverWorker.getModel().getId();
        Collection<EngineModel> engines = schedulerApplication.getSchedulerEnginesResource().getEnginesFromServerId(serverId);
        if (engines != null) {
            for (EngineModel engineModel : engines) {
                if (TagsUtil.hasTagValue(TagsUtil.CLOUD_INSTANCE_ID, instanceId, engineModel.getTags()) &&
                        TagsUtil.hasTagValue(TagsUtil.CLOUD_PROVIDER, model.getType().name(), engineModel.getTags())) {
                    return engineModel;
                }
            }
        }
        return null;
    }

    /**
     * Creates an engine on the server, named and tagged like the server, with worker counts and
     * licence source taken from the main or remote settings according to role. The result is
     * re-read through getEngineModel, so it is null if the engine was not registered, and callers
     * then skip job submission or joining for this pass.
     */
    private EngineModel addEngine(ServerWorker serverWorker, String instanceId, EngineRole role) {
        EngineModel engineModel = new EngineModel();
        engineModel.setName(getResourceName(instanceId));
        engineModel.setServerId(serverWorker.getModel().getId());
        engineModel.setSupportedExecutionMode(ExecutionMode.AUTOMATE_NUIX);

        switch (role) {
            case MAIN:
                engineModel.setTargetNuixWorkers(model.getCloudSettings().getTargetNuixWorkers());
                engineModel.setMinNuixWorkers(model.getCloudSettings().getMinNuixWorkers());
                engineModel.setNuixLicenceSourceId(model.getCloudSettings().getNuixLicenceSourceId());
                break;
            case REMOTE:
                engineModel.setTargetNuixWorkers(model.getCloudSettings().getRemoteTargetNuixWorkers());
                engineModel.setMinNuixWorkers(model.getCloudSettings().getRemoteMinNuixWorkers());
                engineModel.setNuixLicenceSourceId(model.getCloudSettings().getRemoteNuixLicenceSourceId());
                break;
        }

        // Same four tags as the server; getEngineModel matches on the instance id and provider
        // among them.
        Map<String, String> tags = new HashMap<>();
        tags.put(TagsUtil.CLOUD_INSTANCE_ID, instanceId);
        tags.put(TagsUtil.CLOUD_PROVIDER, model.getType().name());
        tags.put(TagsUtil.RESOURCE_POOL_ID, model.getId());
        tags.put(TagsUtil.ENGINE_ROLE, role.name());
        engineModel.setTags(tags);

        BearerUser user = new SystemBearerUser();
        schedulerApplication.getSchedulerEnginesResource().schedulerAddEngine(user, engineModel);
        return getEngineModel(serverWorker, instanceId);
    }

    /**
     * Returns a state per known id; callers treat an id missing from the map as not found (logged
     * and skipped) or, during restore, as gone.
     */
    protected abstract Map<String, CloudInstanceState> getInstanceStates(Set<String> instanceIds);

    /**
     * Receives the job the main instance was just paired with, or for a remote instance the
     * running job that lacks workers.
     */
    protected abstract void startInstance(String instanceId, EngineRole role, JobModel job);

    /**
     * Deletes the registered server for an instance if there is one, and always clears the
     * first-add timestamp, so a server added again later starts a new error-masking window. Every
     * stop and terminate in this class is preceded by a call here.
     */
    private void removeServer(String instanceId){
        BearerUser user = new SystemBearerUser();
        ServerWorker serverWorker = getServerWorker(instanceId);
        if (serverWorker != null) {
            LOGGER.info("Removing server " + serverWorker.getModel().getName());
            model.addLog(iu.getFormattedString("CloudResourcePoolWorker.RemovingServer", serverWorker.getModel().getName()));
            schedulerApplication.getServerResource().deleteServer(user, serverWorker.getModel().getId());
        }
        this.serversFirstAddEngineDate.remove(instanceId);
    }

    protected abstract void stopInstance(String instanceId, EngineRole role);

    /**
     * Every caller that terminates also drops the id from the matching launched-id set, so that
     * source no longer reports it.
     */
    protected abstract void terminateInstance(String instanceId, EngineRole role);

    /**
     * Sends a job to a main instance's engine only when the engine reports STANDBY; otherwise it
     * just warns, and because the job stays PENDING and paired, the next pass tries again. On a
     * ServerException the job's bootstrap state is cleared and its names re-resolved, again
     * leaving the pairing in place for a retry. A successful bootstrap sets ranJob, which
     * handleRemoteEngines reads when deciding whether idle remote instances may be stopped.
     */
    private void submitJobToEngine(ServerWorker serverWorker, JobModel jobModel, EngineModel engineModel) {
        LOGGER.info(this.model + " - Preparing to send " + jobModel + " to " + engineModel);
        if (engineModel.getStatus() == EngineStatus.STANDBY) {
            model.addLog(iu.getFormattedString("CloudResourcePoolWorker.SendingJob", jobModel.getName(), engineModel.getName()));
            LOGGER.info(this.model + " - Bootstraping  " + jobModel + " to " + engineModel);
            try {
                // The state-change date and engine id are set on the job before
                // getBootstrappableJob, so the package sent to the engine carries them.
                jobModel.setLastStateChangedDate(new DateTime(DateTimeZone.UTC).getMillis());
                jobModel.setEngineId(engineModel.getId());
                resolveObjectNames(serverWorker, jobModel, engineModel);
                BootstrappableJob bootstrappableJob = schedulerApplication.getJobResource().getBootstrappableJob(jobModel);
                // When remote workers are not in use, an empty spec replaces any remote-worker
                // settings on the job being bootstrapped.
                if (getUsingRemoteWorkers() == false){
                    bootstrappableJob.getJobModel().setRemoteWorkersSpec(new RemoteWorkersSpecModel());
                }
                serverWorker.bootstrapJob(engineModel.getId(), bootstrappableJob);
                ranJob = true;
            } catch (ServerException e) {
                LOGGER.error(this.model + " Cannot send " + jobModel + " to " + engineModel, e);
                schedulerApplication.getJobResource().clearJobBootstrapState(jobModel.getId());
                schedulerApplication.getJobResource().resolveJobNames(jobModel);
            }
        } else {
            LOGGER.warn(this.model + " Cannot send " + jobModel + " to " + engineModel + " did not initialize in time");
        }
    }

    /**
     * @return unassigned non completed job
     */
    private JobModel getUnassignedPendingJob() {
        // Returns null when the pool is not active, when no not-started job exists for the pool,
        // when the lookup throws, or when the job found is already paired in jobsToMainInstances;
        // every exception is logged rather than thrown. The pairing check keeps one job from being
        // handed to a second instance in the same pass.
        JobModel pendingJob = null;
        try {
            if (model.getActive() != null && model.getActive()) {
                BootstrappableJob bootstrappableJob = null;
                try {
                    bootstrappableJob = schedulerApplication.getJobResource().getNotStartedJobForResourcePool(model.getId(), false);
                } catch (Exception e) {
                    LOGGER.error("Cannot get bootstrappable Job", e);
                }
                if (bootstrappableJob != null) {
                    pendingJob = bootstrappableJob.getJobModel();
                    if (pendingJob != null){
                        if (jobsToMainInstances.containsKey(pendingJob.getId())) {
                            pendingJob = null;
                        }
                    }
                }
            }
        } catch (Exception e){
            LOGGER.warn("Cannot get unassigned job", e);
        }
        return pendingJob;
    }

    protected abstract Set<String> getLaunchedInstanceIdsByTag(EngineRole role);

    /**
     * @return All instances with the correct tag belonging to some pool. Does not guarantee all instances are not terminated
     */
    protected abstract Set<String> getInstancesWithTags(EngineRole role);

    /**
     * Reset to false at the start of every initializeCloudClient call; both manageWork and
     * handleRemoteEngines return early while it is false.
     */
    protected boolean cloudClientInitialized;

    protected long lastAttemptTime;
    protected long currentDelay;
    protected static long MAX_DELAY = 60 * 60 * 1000;
    /**
     * Five minutes in milliseconds (5 * 60 * 1000 = 300000): the window after a server's first add
     * attempt during which non-fingerprint add errors and repeated InitializingServer messages
     * stay out of the pool log.
     */
    protected static long MASK_SERVER_ERRORS_TIME = 5 * 60 * 1000;

    @Override
    protected void manageWork() {
        // An inactive pool skips the whole pass, licence check included.
        if (!this.model.getActive()) return;

        try {
            initializeCloudClient();
            if (!cloudClientInitialized) return;

            // Runs once per worker, on the first pass with an initialized client; the null set
            // marks that restoring has not happened yet. Each persisted pair is checked against
            // live instance states: pairs whose instance is terminated or has no state are
            // dropped, the rest go back into both maps and get their server checked or
            // re-registered. The pruned map is then written back to the settings store.
            if (mainLaunchedInstanceIds == null){
                mainLaunchedInstanceIds = new HashSet<>();
                // Populate previous instances
                Map<String, String> storedMainInstancesToJobs = schedulerApplication.getSettingsResource().getCategorySetting("CloudResourcePoolInstances", this.model.getId(), Map.class);
                if (storedMainInstancesToJobs != null) {
                    Set<String> dissapearedInstances = new HashSet<>();
                    Map<String, CloudInstanceState> mainLaunchedInstanceStates = getInstanceStates(storedMainInstancesToJobs.keySet());
                    for (Map.Entry<String, String> entry : storedMainInstancesToJobs.entrySet()) {
                        String instanceId = entry.getKey();
                        boolean pairActive = true;
                        CloudInstanceState instanceState = mainLaunchedInstanceStates.get(instanceId);
                        if (instanceState != null){
                            if (instanceState.equals(CloudInstanceState.TERMINATED)){
                                pairActive = false;
                            }
                        }else{
                            pairActive = false;
                        }
                        if (!pairActive){
                            LOGGER.info("Instance " + instanceId + " previously tracked could not be found");
                            dissapearedInstances.add(instanceId);
                            continue;
                        }

                        // Both maps are filled from the same stored pair so they stay inverses of
                        // each other.
                        mainInstancesToJobs.put(entry.getKey(), entry.getValue());
                        jobsToMainInstances.put(entry.getValue(), entry.getKey());
                        ServerWorker serverWorker = getServerWorker(instanceId);
                        // A server that is not INITIALIZED and whose URL differs from https plus
                        // the instance's current DNS name is deleted so it can be registered again
                        // at the current address; the same check is repeated for running instances
                        // in both passes below.
                        if (serverWorker != null && serverWorker.getModel().getStatus() != ServerStatus.INITIALIZED) {
                            String instanceUrl = "https://" + getInstancePublicDnsName(instanceId);
                            if (!serverWorker.getModel().getUrl().equals(instanceUrl)) {
                                LOGGER.info(instanceName() + " " + instanceId + " had associated server with incorrect URL");
                                model.addLog(iu.getFormattedString("CloudResourcePoolWorker.ServerChangedUrl", serverWorker.getModel().getName()));
                                removeServer(instanceId);
                                serverWorker = null;
                            }
                        }
                        // A freshly added server has all its existing engines deleted, so the
                        // engine for a job is created anew when the running instance is handled in
                        // the main loop.
                        if (serverWorker == null){
                            try {
                                serverWorker = addServer(instanceId, EngineRole.MAIN);
                            } catch (GeneralSecurityException e) {
                                LOGGER.warn("Cannot add server");
                            }
                            if (serverWorker != null){
                                for (EngineModel engineModel : serverWorker.getEngineModels()) {
                                    try {
                                        serverWorker.deleteEngine(engineModel.getId());
                                    } catch (Exception e) {
                                        LOGGER.error("Cannot remove engine", e);
                                    }
                                }
                            }
                        }
                    }
                    // Removal happens after the loop because the map is being iterated above.
                    for(String dissapearedInstance : dissapearedInstances){
                        storedMainInstancesToJobs.remove(dissapearedInstance);
                    }
                    schedulerApplication.getSettingsResource().putCategorySetting("CloudResourcePoolInstances", this.model.getId(), storedMainInstancesToJobs);
                }
            }

            // seenInstanceIds collects every main instance with a non-terminated state this pass,
            // plus any launched now; the untracking and orphan-server steps depend on it.
            // mainInstanceIds is rebuilt from the four sources on every pass and is read by
            // handleRemoteEngines to keep main instances out of remote handling.
            Set<String> seenInstanceIds = new HashSet<>();
            mainInstanceIds = new HashSet<>();

            mainInstanceIds.addAll(getModelInstanceIds(EngineRole.MAIN));
            mainInstanceIds.addAll(mainLaunchedInstanceIds);
            mainInstanceIds.addAll(getLaunchedInstanceIdsByTag(EngineRole.MAIN));
            mainInstanceIds.addAll(getInstancesWithTags(EngineRole.MAIN));

            int runningOrPendingCount = 0;
            // One state query covers every candidate, and both loops below work from this
            // snapshot.
            Map<String, CloudInstanceState> instanceStates = getInstanceStates(mainInstanceIds);

            // Release jobs assigned to terminated instances
            for (String instanceId : mainInstanceIds) {
                // This loop runs before assignment, so a terminated instance's job is unpaired,
                // and a PENDING one set back to NOT_STARTED, before getUnassignedPendingJob is
                // asked for work in the next loop.
                CloudInstanceState state = instanceStates.get(instanceId);
                if (state != null && state.equals(CloudInstanceState.TERMINATED)) {
                    String previouslyAssignedJobId = mainInstancesToJobs.get(instanceId);
                    if (previouslyAssignedJobId != null) {
                        JobDetailsModel jobModel = schedulerApplication.getJobResource().getJobDetailsModel(previouslyAssignedJobId);
                        if (jobModel != null && jobModel.getSettings().getExecutionState() == ExecutionState.PENDING) {
                            // switch to not started since the instance died without completing the job
                            jobModel.getSettings().setExecutionState(ExecutionState.NOT_STARTED);
                        }
                        jobsToMainInstances.remove(previouslyAssignedJobId);
                        mainInstancesToJobs.remove(instanceId);
                        persistMainInstancesToJobs();
                    }
                }
            }

            // Handles each main instance by state. The pending job is fetched anew per instance
            // because an earlier iteration may have paired it, in which case
            // getUnassignedPendingJob now returns null. A failure for one instance is logged to
            // the pool and does not stop the others. RUNNING and PENDING instances count toward
            // the launch limit; STOPPED ones do not.
            for (String instanceId : mainInstanceIds) {
                JobModel pendingJob = getUnassignedPendingJob();
                try {
                    CloudInstanceState state = instanceStates.get(instanceId);
                    if (state == null) {
                        LOGGER.error(instanceName() + " " + instanceId + " was not found");
                        model.addLog(iu.getFormattedString("CloudResourcePoolWorker.InstanceNotFound", instanceName(), instanceId));
                        continue;
                    } else if (!state.equals(CloudInstanceState.TERMINATED)) {
                        seenInstanceIds.add(instanceId);
                    }

                    if (state.equals(CloudInstanceState.RUNNING)) {
                        runningOrPendingCount++;

                        // A running instance with a pairing is first checked for a job that
                        // vanished or moved to another pool, either of which unpairs it; otherwise
                        // the job's state decides whether to free the instance or push the job to
                        // it.
                        String jobId = mainInstancesToJobs.get(instanceId);
                        if (jobId != null) {
                            JobDetailsModel jobDetails = schedulerApplication.getJobResource().getJobDetailsModel(jobId);
                            if (jobDetails == null) {
                                LOGGER.info("Job " + jobId + " was removed from the queue before it could start");
                                model.addLog(iu.getFormattedString("CloudResourcePoolWorker.JobRemovedBeforeCouldStart", jobId));
                                jobsToMainInstances.remove(jobId);
                                mainInstancesToJobs.remove(instanceId);
                                persistMainInstancesToJobs();
                                jobId = null;
                            }
                            else if (!model.getId().equals(jobDetails.getSettings().getResourcePoolId())) {
                                LOGGER.info("Job " + jobDetails.getSettings().getName() + " was switched to a different resource pool");
                                model.addLog(iu.getFormattedString("CloudResourcePoolWorker.JobSwitchedToDifferentPool", jobDetails.getSettings().getName()));
                                jobsToMainInstances.remove(jobId);
                                mainInstancesToJobs.remove(instanceId);
                                persistMainInstancesToJobs();
                                jobId = null;
                            }
                            else {
                                // A job in a final state frees the instance. jobId stays non-null,
                                // so the idle branch below is skipped and the instance is only
                                // offered new work on the next pass, unless forced idle handling
                                // stops or terminates it right here.
                                if (jobDetails.getSettings().getExecutionState() == ExecutionState.ERROR ||
                                        jobDetails.getSettings().getExecutionState() == ExecutionState.STOPPED ||
                                        jobDetails.getSettings().getExecutionState() == ExecutionState.FINISHED ||
                                        jobDetails.getSettings().getExecutionState() == ExecutionState.CANCELLED) {
                                    LOGGER.info(instanceName() + " " + instanceId + " is running but job " + jobId + " completed");
                                    model.addLog(iu.getFormattedString("CloudResourcePoolWorker.JobAssignedToInstanceEnded", jobDetails.getSettings().getName(), instanceId, new LocalizedEnum(jobDetails.getSettings().getExecutionState()).toString()));
                                    mainInstancesToJobs.remove(instanceId);
                                    jobsToMainInstances.remove(jobId);
                                    persistMainInstancesToJobs();
                                    // With forced idle between jobs, the configured action runs at
                                    // once instead of waiting for a pass with no work; values
                                    // other than STOP and TERMINATE leave the instance running.
                                    if (model.getCloudSettings().getForceIdleActionBetweenJobs() != null && model.getCloudSettings().getForceIdleActionBetweenJobs()) {
                                        if (model.getCloudSettings().getInstanceIdleAction() == InstanceIdleAction.STOP) {
                                            removeServer(instanceId);
                                            stopInstance(instanceId, EngineRole.MAIN);
                                        } else if (model.getCloudSettings().getInstanceIdleAction() == InstanceIdleAction.TERMINATE) {
                                            mainLaunchedInstanceIds.remove(instanceId);
                                            removeServer(instanceId);
                                            terminateInstance(instanceId, EngineRole.MAIN);
                                        }
                                    }
                                } else if (jobDetails.getSettings().getExecutionState() == ExecutionState.NOT_STARTED || jobDetails.getSettings().getExecutionState() == ExecutionState.PENDING) {
                                    // Marked PENDING while the instance is prepared, so the
                                    // disappearance check below can return it to NOT_STARTED if
                                    // the instance goes away.
                                    jobDetails.getSettings().setExecutionState(ExecutionState.PENDING);

                                    ServerWorker serverWorker = getServerWorker(instanceId);
                                    if (serverWorker != null && serverWorker.getModel().getStatus() != ServerStatus.INITIALIZED) {
                                        String instanceUrl = "https://" + getInstancePublicDnsName(instanceId);
                                        if (!serverWorker.getModel().getUrl().equals(instanceUrl)) {
                                            LOGGER.info(instanceName() + " " + instanceId + " had associated server with incorrect URL");
                                            model.addLog(iu.getFormattedString("CloudResourcePoolWorker.ServerChangedUrl", serverWorker.getModel().getName()));
                                            removeServer(instanceId);
                                            serverWorker = null;
                                        }
                                    }
                                    // A newly added server has its old engines deleted after they
                                    // are re-read from the server.
                                    if (serverWorker == null) {
                                         serverWorker = addServer(instanceId, EngineRole.MAIN);
                                        if (serverWorker != null) {
                                            LOGGER.info("Server " + instanceId + " was added. Removing old engines.");
                                            deleteServerEngines(serverWorker);
                                        }
                                    }
                                    // Nothing is set up while the server's user data directory
                                    // sync is active; the job stays PENDING and paired, and the
                                    // next pass tries again.
                                    if (serverWorker != null && !serverWorker.isUserDataDirSyncActive()) {
                                        EngineModel engineModel = getEngineModel(serverWorker, instanceId);
                                        // Without a matching engine, every engine on the server is
                                        // deleted before adding one, so the server ends up with
                                        // just this instance's engine.
                                        if (engineModel == null) {
                                            LOGGER.info("Preparing to add engine to server " + instanceId + ". Removing old engines.");
                                            deleteServerEngines(serverWorker);
                                            engineModel = addEngine(serverWorker, instanceId, EngineRole.MAIN);
                                        }
                                        else{
                                            // An existing engine is updated to the current main
                                            // settings and the server's engine list reloaded; a
                                            // ServerException from either is ignored and
                                            // submission still goes ahead with the engine model
                                            // already read.
                                            EngineModel updatedEngineModel = new EngineModel(engineModel);
                                            updatedEngineModel.setTargetNuixWorkers(model.getCloudSettings().getTargetNuixWorkers());
                                            updatedEngineModel.setMinNuixWorkers(model.getCloudSettings().getMinNuixWorkers());
                                            updatedEngineModel.setNuixLicenceSourceId(model.getCloudSettings().getNuixLicenceSourceId());
                                            updatedEngineModel.setSupportedExecutionMode(ExecutionMode.AUTOMATE_NUIX);
                                            try {
                                                serverWorker.updateEngine(engineModel.getId(), updatedEngineModel);
                                                serverWorker.reloadEnginesFromServer();
                                            } catch (ServerException e) {

                                            }
                                        }
                                        // addEngine can return null; submission then waits for a
                                        // later pass.
                                        if (engineModel != null) {
                                            submitJobToEngine(serverWorker, jobDetails.getSettings(), engineModel);
                                        }
                                    }
                                }
                            }
                        }
                        // jobId is null both for an instance that had no pairing and for one just
                        // unpaired above because its job vanished or moved to another pool.
                        if (jobId == null) {
                            if (LOGGER.isDebugEnabled()) {
                                LOGGER.debug("Instance " + instanceId + " is running and no jobs are assigned to it");
                            }
                            // Only the pairing is recorded here; the job is sent on a later pass,
                            // when the RUNNING branch finds it NOT_STARTED or PENDING.
                            if (pendingJob != null) {
                                // Assign it
                                LOGGER.info("Assigning pending job " + pendingJob.getName() + " to running " + instanceName() + " " + instanceId);
                                model.addLog(iu.getFormattedString("CloudResourcePoolWorker.AssigningPendingJobToRunning", pendingJob.getName(), instanceName(), instanceId));
                                jobsToMainInstances.put(pendingJob.getId(), instanceId);
                                mainInstancesToJobs.put(instanceId, pendingJob.getId());
                                persistMainInstancesToJobs();
                            } else {
                                // With no work, the pool's idle action applies at once; TERMINATE
                                // also drops the id from the launched set, and other values leave
                                // the instance running.
                                if (model.getCloudSettings().getInstanceIdleAction() == InstanceIdleAction.STOP) {
                                    removeServer(instanceId);
                                    stopInstance(instanceId, EngineRole.MAIN);
                                } else if (model.getCloudSettings().getInstanceIdleAction() == InstanceIdleAction.TERMINATE) {
                                    mainLaunchedInstanceIds.remove(instanceId);
                                    removeServer(instanceId);
                                    terminateInstance(instanceId, EngineRole.MAIN);
                                }
                            }
                        }
                    } else if (state.equals(CloudInstanceState.STOPPED)) {
                        // A stopped instance is only woken for a pending job. Any earlier job it
                        // held is unpaired and, if still PENDING, set back to NOT_STARTED before
                        // the new job is paired and the instance started; the old instance-to-job
                        // entry is overwritten by the put below.
                        if (pendingJob != null) {
                            // Assign it and start up the instance
                            String previousJobId = mainInstancesToJobs.get(instanceId);
                            if (previousJobId != null) {
                                jobsToMainInstances.remove(previousJobId);
                                JobDetailsModel previousJob = schedulerApplication.getJobResource().getJobDetailsModel(previousJobId);
                                if (previousJob != null && previousJob.getSettings().getExecutionState() == ExecutionState.PENDING) {
                                    previousJob.getSettings().setExecutionState(ExecutionState.NOT_STARTED);
                                }
                            }
                            LOGGER.info("Assigning pending job " + pendingJob + " to stopped " + instanceName() + " " + instanceId);
                            model.addLog(iu.getFormattedString("CloudResourcePoolWorker.AssigningPendingJobToStopped", pendingJob.getName(), instanceName(), instanceId));
                            jobsToMainInstances.put(pendingJob.getId(), instanceId);
                            mainInstancesToJobs.put(instanceId, pendingJob.getId());
                            persistMainInstancesToJobs();
                            startInstance(instanceId, EngineRole.MAIN, pendingJob);
                        }
                    } else if (state.equals(CloudInstanceState.PENDING)) {
                        // Booting instances count toward the launch limit but are otherwise left
                        // alone.
                        runningOrPendingCount++;
                    }
                } catch (Exception e) {
                    LOGGER.error("Cannot handle " + instanceName() + " " + instanceId, e);
                    model.addLog(iu.getFormattedString("CloudResourcePoolWorker.CannotHandleInstance", instanceName(), instanceId, ExceptionUtils.getExceptionPrintableMessage(e)));
                }
            }

            // After every existing instance had its chance, a job still unpaired may get a new
            // instance; at most one is launched per pass. A null maximum means no limit. With a
            // maximum of 3 and runningOrPendingCount 3, 3 > 3 fails and nothing is launched; with
            // a count of 2, one instance is launched.
            JobModel pendingJob = getUnassignedPendingJob();
            if (pendingJob != null) {
                // launch instances
                boolean launchAwsInstance = model.getCloudSettings().getAwsSettings() != null && model.getCloudSettings().getAwsSettings().getLaunchTemplateId() != null &&
                        (model.getCloudSettings().getAwsSettings().getMaxConcurrentInstances() == null || model.getCloudSettings().getAwsSettings().getMaxConcurrentInstances() > runningOrPendingCount);
                boolean launchAzureInstance = model.getCloudSettings().getAzureSettings() != null && model.getCloudSettings().getAzureSettings().getCustomVmImageId() != null &&
                        (model.getCloudSettings().getAzureSettings().getMaxConcurrentInstances() == null || model.getCloudSettings().getAzureSettings().getMaxConcurrentInstances() > runningOrPendingCount);
                if (launchAwsInstance || launchAzureInstance) {
                    String launchedInstanceId = launchMainInstanceFromTemplate(pendingJob);
                    // A null id means the launch failed; the job stays unpaired and is offered
                    // again on the next pass.
                    if (launchedInstanceId != null) {
                        runningOrPendingCount++;
                        mainLaunchedInstanceIds.add(launchedInstanceId);
                        // The new id is marked seen so the untracking loop below does not unpair
                        // the job it was just given.
                        seenInstanceIds.add(launchedInstanceId);
                        jobsToMainInstances.put(pendingJob.getId(), launchedInstanceId);
                        mainInstancesToJobs.put(launchedInstanceId, pendingJob.getId());
                        persistMainInstancesToJobs();
                        // Only a NOT_STARTED job is moved to PENDING; other states are kept.
                        if (pendingJob.getExecutionState() == ExecutionState.NOT_STARTED) {
                            pendingJob.setExecutionState(ExecutionState.PENDING);
                        }
                    }
                }
            }
            // If a job that has not started yet has its instance not seen as non-terminated this
            // pass, the pairing is dropped and a PENDING job goes back to NOT_STARTED, so a later
            // pass can reassign it.
            for (Map.Entry<String, String> assignment : new HashMap<>(jobsToMainInstances).entrySet()) {
                // The loop walks a copy of jobsToMainInstances because matching entries are
                // removed from it during the walk.
                String assignedInstanceId = assignment.getValue();
                JobDetailsModel assignedJob = schedulerApplication.getJobResource().getJobDetailsModel(assignment.getKey());
                if (assignedJob != null && !seenInstanceIds.contains(assignedInstanceId) && (assignedJob.getSettings().getExecutionState() == ExecutionState.NOT_STARTED
                        || assignedJob.getSettings().getExecutionState() == ExecutionState.PENDING)) {
                    LOGGER.info("Job " + assignedJob.getSettings().getName() + " assigned " + instanceName() + " " + assignedInstanceId + " disappeared, untracking.");
                    model.addLog(iu.getFormattedString("CloudResourcePoolWorker.JobAssignedDisappeared", assignedJob.getSettings().getName(), instanceName(), assignedInstanceId));
                    jobsToMainInstances.remove(assignment.getKey());
                    assignedJob.getSettings().setExecutionState(ExecutionState.NOT_STARTED);
                    mainInstancesToJobs.remove(assignedInstanceId);
                    persistMainInstancesToJobs();
                }
            }

            // Any main-role server tagged with this pool whose instance id was not seen as
            // non-terminated this pass is deleted through removeServer, which finds it again by
            // instance id and provider tags. Servers without an instance-id tag are left alone.
            for (ServerWorker serverWorker : schedulerApplication.getServerResource().getServerWorkers().values()) {
                if (TagsUtil.hasTagValue(TagsUtil.RESOURCE_POOL_ID, model.getId(), serverWorker.getModel().getTags())
                        && TagsUtil.hasTagValue(TagsUtil.ENGINE_ROLE, EngineRole.MAIN.name(), serverWorker.getModel().getTags())) {
                    String originatingInstanceId = serverWorker.getModel().getTags().get(TagsUtil.CLOUD_INSTANCE_ID);
                    if (originatingInstanceId != null && !seenInstanceIds.contains(originatingInstanceId)) {
                        LOGGER.info("Detected orphaned server " + serverWorker.getModel().getName());
                        model.addLog(iu.getFormattedString("CloudResourcePoolWorker.DetectedOrphanedServer", serverWorker.getModel().getName()));
                        removeServer(originatingInstanceId);
                    }
                }
            }


            // Must come after the main pass, since it reads the mainInstanceIds built above to
            // exclude main instances from remote handling.
            handleRemoteEngines();
        } catch (Throwable e) {
            LOGGER.error("Cannot manage work", e);
            model.addLog(ExceptionUtils.getExceptionPrintableMessage(e, true));
        }
    }
    /**
     * Reloads the server's engine list first so deletion works from the server's current engines;
     * each deletion failure is logged and the rest continue, while a failed reload skips deletion
     * entirely.
     */
    private void deleteServerEngines(ServerWorker serverWorker) {
        try{
            serverWorker.reloadEnginesFromServer();
            for (EngineModel engineModel : serverWorker.getEngineModels()) {
                try {
                    serverWorker.deleteEngine(engineModel.getId());
                } catch (Exception e) {
                    LOGGER.error("Cannot remove engine", e);
                }
            }
        } catch (ServerException e) {
            LOGGER.error("Cannot get server engines", e);
        }
    }

    /**
     * Handles remote instances, which do not take jobs themselves but join a running job that
     * still lacks workers. It gathers candidate ids the same way as the main pass and removes any
     * that are also main instances, then either brings instances up to serve the first job needing
     * workers or applies the remote idle action when no job needs them. Finally it launches up to
     * the configured maximum and removes orphaned remote servers.
     */
    private void handleRemoteEngines() {
        if (!cloudClientInitialized) return;
        
        Set<String> seenInstanceIds = new HashSet<>();
        Set<String> instanceIds = new HashSet<>();
        instanceIds.addAll(getModelInstanceIds(EngineRole.REMOTE));
        instanceIds.addAll(remoteLaunchedInstanceIds);
        instanceIds.addAll(getLaunchedInstanceIdsByTag(EngineRole.REMOTE));
        instanceIds.addAll(getInstancesWithTags(EngineRole.REMOTE));
        
        for (String instanceId : instanceIds){
            // Overlapping ids are only logged here; removeAll below drops them.
            if (mainInstanceIds.contains(instanceId)){
                LOGGER.debug("Ignoring Remote Worker instance " + instanceId + " because it also has the role Engine");
            }
        }
        // non - main instances 
        instanceIds.removeAll(mainInstanceIds);
      
        Map<String, CloudInstanceState> instanceStates = getInstanceStates(instanceIds);

        int runningOrPendingCount = 0;

        // Only the first running job reporting unfulfilled workers is served each pass, and only
        // when the pool has remote engines enabled; a null value sends every instance to the idle
        // branch.
        JobDetailsModel jobRequireRemoteEngines = null;
        if (model.getCloudSettings().getUseRemoteEngines()) {
            for (JobDetailsModel runningJob : getRunningJobs()) {
                if (schedulerApplication.getJobResource().jobHasUnfulfilledWorkers(runningJob)) {
                    jobRequireRemoteEngines = runningJob;
                    break;
                }
            }
        }

        // Decides whether idle remote instances may be stopped or terminated this pass. With the
        // no-idle-before-first-job setting and no job yet sent by this worker (ranJob false), they
        // are kept. Otherwise, with the no-idle-during-job setting, any backlog or running job for
        // the pool keeps them; backlog 0 and running 1 still blocks the idle action. Both counts
        // are only fetched in that branch.
        boolean remoteInstancesEligibleForIdleAction = true;
        long backlogJobsCount = -1;
        long runningJobsCount = -1;
        if (model.getCloudSettings().getRemoteNoIdleBeforeFirstJob() && !ranJob){
            remoteInstancesEligibleForIdleAction = false;
        } else if (model.getCloudSettings().getRemoteNoIdleDuringJob()){
            // block remote instances from destroying themselves in view of pending jobs
            backlogJobsCount = schedulerApplication.getJobResource().getBacklogJobsForResourcePoolCount(model.getId());
            runningJobsCount = schedulerApplication.getJobResource().getRunningJobsForResourcePoolCount(model.getId());
            if (backlogJobsCount > 0){
                remoteInstancesEligibleForIdleAction = false;
            } else if (runningJobsCount > 0){
                remoteInstancesEligibleForIdleAction = false;
            }
        }

        // A failure for one instance is logged to the pool and the loop continues.
        for (String instanceId : instanceIds) {
            try {
                CloudInstanceState state = instanceStates.get(instanceId);
                if (state == null) {
                    LOGGER.error(instanceName() + " " + instanceId + " was not found");
                    model.addLog(iu.getFormattedString("CloudResourcePoolWorker.InstanceNotFound", instanceName(), instanceId));
                    continue;
                } else if (!state.equals(CloudInstanceState.TERMINATED)){
                    seenInstanceIds.add(instanceId);
                }

                if (jobRequireRemoteEngines != null) {
                    // For a job needing workers, RUNNING, STOPPED and PENDING instances all count
                    // toward the maximum, since a stopped one is started within this pass.
                    if (state.equals(CloudInstanceState.RUNNING)) {
                        runningOrPendingCount++;

                        ServerWorker serverWorker = getServerWorker(instanceId);
                        if (serverWorker != null && serverWorker.getModel().getStatus() != ServerStatus.INITIALIZED) {
                            String instanceUrl = "https://" + getInstancePublicDnsName(instanceId);
                            if (!serverWorker.getModel().getUrl().equals(instanceUrl)) {
                                LOGGER.info(instanceName() + " " + instanceId + " had associated server with incorrect URL");
                                model.addLog(iu.getFormattedString("CloudResourcePoolWorker.ServerChangedUrl", serverWorker.getModel().getName()));
                                removeServer(instanceId);
                                serverWorker = null;
                            }
                        }
                        // A newly added remote server has its existing engines deleted from its
                        // cached list, without the reload that deleteServerEngines does.
                        if (serverWorker == null) {
                            LOGGER.info(instanceName() + " " + instanceId + " adding remote server");
                            serverWorker = addServer(instanceId, EngineRole.REMOTE);
                            if (serverWorker != null) {
                                for (EngineModel engineModel : serverWorker.getEngineModels()) {
                                    try {
                                        LOGGER.info(instanceName() + " " + instanceId + " removing server engine");
                                        serverWorker.deleteEngine(engineModel.getId());
                                    } catch (Exception e) {
                                        LOGGER.error("Cannot remove engine", e);
                                    }
                                }
                            }
                        }
                        if (serverWorker != null) {
                            EngineModel engineModel = getEngineModel(serverWorker, instanceId);
                            // With no matching engine, all engines are cleared after a reload and
                            // a remote-role engine is added. An existing engine that is not
                            // RUNNING gets the current remote settings pushed, and a
                            // ServerException from that update is ignored.
                            if (engineModel == null) {
                                LOGGER.info(instanceName() + " " + instanceId + " adding server remote engine");
                                LOGGER.info("Preparing to add remote engine to server " + instanceId + ". Removing old engines.");
                                deleteServerEngines(serverWorker);
                                engineModel = addEngine(serverWorker, instanceId, EngineRole.REMOTE);
                            } else if (!engineModel.getStatus().equals(EngineStatus.RUNNING)){
                                LOGGER.info(instanceName() + " " + instanceId + " updating remote engine settings");
                                // Update the settings
                                EngineModel updatedEngineModel = new EngineModel(engineModel);
                                updatedEngineModel.setTargetNuixWorkers(model.getCloudSettings().getRemoteTargetNuixWorkers());
                                updatedEngineModel.setMinNuixWorkers(model.getCloudSettings().getRemoteMinNuixWorkers());
                                updatedEngineModel.setNuixLicenceSourceId(model.getCloudSettings().getRemoteNuixLicenceSourceId());
                                updatedEngineModel.setSupportedExecutionMode(ExecutionMode.AUTOMATE_NUIX);
                                try {
                                    serverWorker.updateEngine(engineModel.getId(), updatedEngineModel);
                                } catch (ServerException e) {

                                }
                            }
                            // Only a STANDBY engine is asked to join the job; an engine that is
                            // just added or busy waits for a later pass. The worker-agent-only
                            // flag is set on the local engine model before the join request, and a
                            // join failure is only logged at info level.
                            if (engineModel != null && engineModel.getStatus() == EngineStatus.STANDBY) {
                                try {
                                    engineModel.setWorkerAgentOnly(true);
                                    serverWorker.joinRemoteJob(engineModel.getId(), jobRequireRemoteEngines);
                                    model.addLog(iu.getFormattedString("CloudResourcePool.AssigningRemoteEngineToJob", engineModel.getName(), jobRequireRemoteEngines.getSettings().getName()));
                                    LOGGER.info(engineModel + " asked to join remote " + jobRequireRemoteEngines.getSettings());
                                } catch (Exception e) {
                                    LOGGER.info(engineModel + " cannot join remote " + jobRequireRemoteEngines.getSettings());
                                }
                            }
                        }
                    } else if (state.equals(CloudInstanceState.STOPPED)) {
                        runningOrPendingCount++;
                        LOGGER.info(instanceName() + " " + instanceId + " starting remote server");
                        // A stopped remote instance is started for the job at once; its server and
                        // engine are set up on a later pass once it reports RUNNING.
                        startInstance(instanceId, EngineRole.REMOTE, jobRequireRemoteEngines.getSettings());
                    } else if (state.equals(CloudInstanceState.PENDING)) {
                        runningOrPendingCount++;
                    }
                }
                else{
                    // With no job needing workers, a running instance gets the remote idle action
                    // when eligible: STOP or TERMINATE, while other values leave it running.
                    if (state.equals(CloudInstanceState.RUNNING)){
                        if (remoteInstancesEligibleForIdleAction) {
                            if (model.getCloudSettings().getRemoteInstanceIdleAction() == InstanceIdleAction.STOP) {
                                removeServer(instanceId);
                                stopInstance(instanceId, EngineRole.REMOTE);
                            } else if (model.getCloudSettings().getRemoteInstanceIdleAction() == InstanceIdleAction.TERMINATE) {
                                removeServer(instanceId);
                                remoteLaunchedInstanceIds.remove(instanceId);
                                terminateInstance(instanceId, EngineRole.REMOTE);
                            }
                        }
                    }
                    // A stopped instance is only acted on when the action is TERMINATE; under STOP
                    // there is nothing further to do.
                    if (state.equals(CloudInstanceState.STOPPED) && remoteInstancesEligibleForIdleAction &&
                            model.getCloudSettings().getRemoteInstanceIdleAction() == InstanceIdleAction.TERMINATE) {
                            removeServer(instanceId);
                            remoteLaunchedInstanceIds.remove(instanceId);
                            terminateInstance(instanceId, EngineRole.REMOTE);
                    }
                }
            } catch (Exception e) {
                LOGGER.error("Cannot handle " + instanceName() + " " + instanceId, e);
                model.addLog(iu.getFormattedString("CloudResourcePoolWorker.CannotHandleInstance", instanceName(), instanceId, ExceptionUtils.getExceptionPrintableMessage(e)));
            }
        }
        // Unlike the main pass, launching needs an explicit maximum: a null maximum disables it.
        // When both providers qualify, the AWS maximum is used. The whole shortfall is launched at
        // once: with a maximum of 4 and 3 instances counted, instancesRequired is 1; with 4 or
        // more counted, nothing is launched.
        if (jobRequireRemoteEngines != null) {
            // launch instances
            boolean launchAwsInstance = model.getCloudSettings().getRemoteAwsSettings() != null && model.getCloudSettings().getRemoteAwsSettings().getLaunchTemplateId() != null &&
                    model.getCloudSettings().getRemoteAwsSettings().getMaxConcurrentInstances() != null;
            boolean launchAzureInstance = model.getCloudSettings().getRemoteAzureSettings() != null && model.getCloudSettings().getRemoteAzureSettings().getCustomVmImageId() != null &&
                    model.getCloudSettings().getRemoteAzureSettings().getMaxConcurrentInstances() != null;
            if (launchAwsInstance || launchAzureInstance) {
                Integer maxConcurrentInstances = launchAwsInstance
                        ? model.getCloudSettings().getRemoteAwsSettings().getMaxConcurrentInstances()
                        : model.getCloudSettings().getRemoteAzureSettings().getMaxConcurrentInstances();
                int instancesRequired = maxConcurrentInstances - runningOrPendingCount;
                if (instancesRequired > 0) {
                    Set<String> launchedInstanceIds = launchRemoteInstancesFromTemplate(jobRequireRemoteEngines.getSettings(), instancesRequired);
                    // Every returned id is tracked and marked seen so its server is not removed as
                    // an orphan below.
                    if (launchedInstanceIds != null) {
                        for (String launchedInstanceId : launchedInstanceIds) {
                            runningOrPendingCount++;
                            remoteLaunchedInstanceIds.add(launchedInstanceId);
                            seenInstanceIds.add(launchedInstanceId);
                        }
                    }
                }
            }
        }
        // Same orphan sweep as the main pass, limited to servers tagged with this pool and the
        // REMOTE role.
        for (ServerWorker serverWorker : schedulerApplication.getServerResource().getServerWorkers().values()){
            if (TagsUtil.hasTagValue(TagsUtil.RESOURCE_POOL_ID, model.getId(), serverWorker.getModel().getTags())
                    && TagsUtil.hasTagValue(TagsUtil.ENGINE_ROLE, EngineRole.REMOTE.name(), serverWorker.getModel().getTags())){
                String originatingInstanceId = serverWorker.getModel().getTags().get(TagsUtil.CLOUD_INSTANCE_ID);
                if (originatingInstanceId != null && !seenInstanceIds.contains(originatingInstanceId)){
                    LOGGER.info("Detected orphaned server " + serverWorker.getModel().getName());
                    model.addLog(iu.getFormattedString("CloudResourcePoolWorker.DetectedOrphanedServer", serverWorker.getModel().getName()));
                    removeServer(originatingInstanceId);
                }
            }
        }
    }
}
