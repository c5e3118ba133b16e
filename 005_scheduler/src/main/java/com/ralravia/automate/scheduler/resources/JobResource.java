package com.ralravia.automate.scheduler.resources;
import com.ralravia.automate.scheduler.SchedulerApplication;
import com.ralravia.automate.utils.general.InternationalizationUtils;
import com.ralravia.automate.utils.general.UidUtils;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.models.api.job.JobFilter;
import com.ralravia.automate.utils.models.api.job.Parameter;
import com.ralravia.automate.utils.models.api.workflowlibrary.WorkflowLibrary;
import com.ralravia.automate.utils.models.internal.engine.EngineModel;
import com.ralravia.automate.utils.models.internal.executionprofile.ExecutionProfileModel;
import com.ralravia.automate.utils.models.internal.job.JobDetailsCacheModel;
import com.ralravia.automate.utils.models.internal.job.JobDetailsModel;
import com.ralravia.automate.utils.models.internal.logging.RunningLogEventsModel;
import com.ralravia.automate.utils.models.internal.resourcepool.ResourcePoolModel;
import com.ralravia.automate.utils.utilization.ActivityDetails;
import com.ralravia.automate.utils.utilization.ActivityType;
import com.ralravia.automate.utils.utilization.Client;
import com.ralravia.automate.utils.utilization.Engine;
import com.ralravia.automate.utils.utilization.ExecutionProfile;
import com.ralravia.automate.utils.utilization.Job;
import com.ralravia.automate.utils.utilization.JobStart;
import com.ralravia.automate.utils.utilization.Library;
import com.ralravia.automate.utils.utilization.Matter;
import com.ralravia.automate.utils.utilization.Priority;
import com.ralravia.automate.utils.utilization.ResourcePool;
import com.ralravia.automate.utils.utilization.Server;
import com.ralravia.automate.utils.utilization.User;
import com.ralravia.automate.utils.utilization.Workflow;
import com.ralravia.automate.utils.workflow.ExecutionState;
import com.ralravia.automate.utils.workflow.ParameterType;
import com.ralravia.automate.utils.workflow.StaticParameter;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import javax.ws.rs.Consumes;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * Manages Jobs, including both jobs that are waiting and have finished.
 */
@Path("/v1/scheduler/jobs")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class JobResource {
    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(JobResource.class);
    private final InternationalizationUtils iu = InternationalizationUtils.getInstance("SchedulerText");

    public static final String JOB_QUEUE_SORT_SETTINGS_CATEGORY_NAME = "JOB_QUEUE_SORT";
    
    private final SchedulerApplication schedulerApplication;
    
    private final Map<String,JobDetailsModel> backlogJobsDetails;
    private final Map<String,JobDetailsModel> finishedJobsDetails;
    private final Map<String,JobDetailsCacheModel> runningJobsCachedDetails;
    private final Map<String,Long> lastJobDaoUpdatesMs;
    private final Map<String,JobFilter> sessionsFilter;
    private final Map<String,RunningLogEventsModel> jobRunningLogs;
    
    public long getBacklogJobsForResourcePoolCount(String resourcePoolId) {
        long count = 0;
        for (JobDetailsModel jobDetailsModel : backlogJobsDetails.values()) {
            String jobResourcePoolId = jobDetailsModel.getSettings().getResourcePoolId();
            // Unlike the running-jobs count, a null resourcePoolId here just yields 0, and jobs
            // with no pool are skipped.
            if (jobResourcePoolId != null && jobResourcePoolId.equals(resourcePoolId)) {
                count++;
            }
        }
        return count;
    }

    public long getRunningJobsForResourcePoolCount(String resourcePoolId) {
        long count = 0;
        for (JobDetailsCacheModel jobDetailsCacheModel : runningJobsCachedDetails.values()) {
            String jobResourcePoolId = jobDetailsCacheModel.getJobDetailsModel().getSettings().getResourcePoolId();
            // The call is made on the argument, so a null resourcePoolId throws, while running
            // jobs with no pool never match.
            if (resourcePoolId.equals(jobResourcePoolId)) {
                count++;
            }
        }
        return count;
    }

    public long getBacklogJobsFromSchedule(String scheduleId) {
        long count = 0;
        for (JobDetailsModel jobDetailsModel : backlogJobsDetails.values()) {
            if (jobDetailsModel.getSettings().getScheduleId() != null &&
                    jobDetailsModel.getSettings().getScheduleId().equals(scheduleId)) {
                count++;
            }
        }
        return count;
    }

    public long getStagingJobsFromSchedule(String scheduleId) {
        long count = 0;
        for (JobDetailsModel jobDetailsModel : backlogJobsDetails.values()) {
            if (jobDetailsModel.getSettings().getScheduleId() != null &&
                    jobDetailsModel.getSettings().getScheduleId().equals(scheduleId) &&
                    jobDetailsModel.getSettings().getInStaging()) {
                count++;
            }
        }
        return count;
    }

    public long getRunningJobsFromSchedule(String scheduleId) {
        long count = 0;
        for (JobDetailsCacheModel jobDetailsCacheModel : runningJobsCachedDetails.values()) {
            if (jobDetailsCacheModel.getJobDetailsModel().getSettings().getScheduleId() != null &&
                    jobDetailsCacheModel.getJobDetailsModel().getSettings().getScheduleId().equals(scheduleId)) {
                count++;
            }
        }
        return count;
    }

    
    public void removeUnrespossiveJob(String jobId){
        JobDetailsCacheModel jobDetailsCacheModel = runningJobsCachedDetails.get(jobId);
        
        // Only a cached running job in the DISCONNECTED state is handled. An unknown id or any
        // other state leaves the job untouched.
        if (jobDetailsCacheModel != null && jobDetailsCacheModel.getJobDetailsModel().getSettings().getExecutionState() == ExecutionState.DISCONNECTED) {
            handleJobEngineStoppedResponding(jobDetailsCacheModel.getJobDetailsModel());               
        }
    }
    
    /**
     * Removes old jobs in cache from being monitored if they have not received updates
     * within engineTimeout time.
     */
    public void removeExpiredEntriesForServers(String serverId) {
        // Handling is deferred until after the scan so that runningJobsCachedDetails is not
        // changed while its key set is being iterated. A set is used so the same job model is
        // handled only once.
        Set<JobDetailsModel> expiredJobsDetailsModels = new HashSet<>();
        for (String id : runningJobsCachedDetails.keySet()) {
            JobDetailsCacheModel jobDetailsCacheModel = runningJobsCachedDetails.get(id);
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Testing previously running " + jobDetailsCacheModel.getJobDetailsModel().getSettings());
            }
            //if job was in server we need to check if it has timeout
            String jobServerId = jobDetailsCacheModel.getJobDetailsModel().getSettings().getServerId();
            // Only jobs assigned to the given server are checked. Jobs with no server id never
            // match, and a null serverId argument throws.
            if (serverId.equals(jobServerId)) {
                // The remaining time is counted from the cache entry's creation date, not from the
                // job's start. For example, a creation time of 1000 ms, an engine timeout of 60000
                // ms and a current time of 62000 ms give -1000 ms, so the job is expired.
                long remainingMs = jobDetailsCacheModel.getCreationDate() + schedulerApplication.getConfiguration().getEngineTimeout()
                        - new DateTime(DateTimeZone.UTC).getMillis();
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("Entry matches server and has " + remainingMs + " remaining ms");
                }
                // Zero counts as expired, so a job exactly at its timeout is flagged.
                if (remainingMs <= 0) {
                    LOGGER.info("Flagging " + jobDetailsCacheModel.getJobDetailsModel().getSettings()
                            + " for removal from cache with remaining " + remainingMs + " ms");
                    expiredJobsDetailsModels.add(jobDetailsCacheModel.getJobDetailsModel());
                }
            }
        }
        for (JobDetailsModel jobDetailsModel : expiredJobsDetailsModels) {
            //if date has passed at least an engineTimeout time, then the engine needs to be terminated
            handleJobEngineStoppedResponding(jobDetailsModel);
        }
    }
   
    /**
     * Builds the utilization record for a job. When isJobStarting is false, only the Job part is
     * filled in, although the lookups and the job setup activity tracking still run.
     */
    private JobStart getProcessingJobDetails(JobDetailsModel jobDetailsModel, boolean isJobStarting) {
        Client client = new Client();
        Matter matter = new Matter();
        Workflow workflow = new Workflow();
        Library library = new Library();
        Job job = new Job();
        //lets prepare model
        job.setJobId(jobDetailsModel.getSettings().getId());
        job.setJobName(jobDetailsModel.getSettings().getName());
        // The staging user and date take precedence over the submitting user and date, so a staged
        // job is attributed to whoever staged it.
        if (jobDetailsModel.getSettings().getStagedBy() != null) {
            job.setJobSubmittedByUserId(User.getIdFromName(jobDetailsModel.getSettings().getStagedBy(), schedulerApplication.getSettingsResource().getDiagnosticKey().getSecret()));
        } else {
            job.setJobSubmittedByUserId(User.getIdFromName(jobDetailsModel.getSettings().getSubmittedBy(), schedulerApplication.getSettingsResource().getDiagnosticKey().getSecret()));
        }
        job.setJobModifiedByUserId(User.getIdFromName(jobDetailsModel.getSettings().getModifiedBy(), schedulerApplication.getSettingsResource().getDiagnosticKey().getSecret()));
        if (jobDetailsModel.getSettings().getStagedDate() != null) {
            job.setJobSubmissionEpoch(jobDetailsModel.getSettings().getStagedDate());
        } else {
            job.setJobSubmissionEpoch(jobDetailsModel.getSettings().getSubmittedDate());
        }
        job.setJobStartEpoch(jobDetailsModel.getSettings().getStartedDate());
        job.setJobEndEpoch(jobDetailsModel.getSettings().getFinishedDate());
        job.setJobExecutionState(jobDetailsModel.getSettings().getExecutionState());
        job.setExcludeMetrics(jobDetailsModel.getSettings().getExcludeUtilization());
        job.setJobPercentageComplete(jobDetailsModel.getSettings().getPercentageComplete());
        job.setMatterId(jobDetailsModel.getSettings().getMatterId());
        job.setJobHasWarnings(jobDetailsModel.getSettings().getHasWarnings());
        job.setJobHasSoftErrors(jobDetailsModel.getSettings().getHasSoftErrors());
        // An error counts only when the error text is non-empty; an empty string is treated as no
        // error.
        job.setJobHasErrors(jobDetailsModel.getSettings().getError() != null && jobDetailsModel.getSettings().getError().length() > 0);
        String matterId = jobDetailsModel.getSettings().getMatterId();
        com.ralravia.automate.utils.models.api.client.Matter matterModel = null;
        com.ralravia.automate.utils.models.api.client.Client clientModel = null;
        if (matterId != null) {
            matterModel = schedulerApplication.getClientResource().getMatter(matterId);
            if (matterModel != null) {
                clientModel = schedulerApplication.getClientResource().getClient(matterModel.getClientId());
            }
        }
        if (matterModel != null && clientModel != null) {
            matter.setMatterId(matterId);
            matter.setMatterIsActive(matterModel.getEnabled());
            matter.setMatterName(matterModel.getName());
            matter.setClientId(clientModel.getId());
            client.setClientId(clientModel.getId());
            client.setClientIsActive(clientModel.getEnabled());
            client.setClientName(clientModel.getName());
        } else {
            client.setClientName("_Undefined");
            client.setClientId(UidUtils.fromString("_Undefined", "client"));
            client.setClientIsActive(true);
            matter.setMatterName("_Undefined");
            matter.setMatterId(UidUtils.fromString("_Undefined", "matter"));
            matter.setMatterIsActive(true);
            matter.setClientId(client.getClientId());
        }
        //job setup activity
        ActivityDetails jobSetupActivity = new ActivityDetails();
        // The setup activity covers a one millisecond span starting at submission. For example, a
        // submission at 5000 gives the span 5000 to 5001.
        jobSetupActivity.setStartEpoch(job.getJobSubmissionEpoch());
        jobSetupActivity.setLastEpoch(job.getJobSubmissionEpoch() + 1);
        jobSetupActivity.setMatterId(matter.getMatterId());
        jobSetupActivity.setActivityType(ActivityType.JOB_SETUP);
        jobSetupActivity.setUserId(job.getJobSubmittedByUserId());
        jobSetupActivity.setActivityKey(job.getJobId());
        // This is recorded every time the method runs, whether or not the job is starting.
        schedulerApplication.getUserResource().trackFinishedActivity(jobSetupActivity);
        String libraryWorkflowId = jobDetailsModel.getSettings().getLibraryWorkflowId();
        com.ralravia.automate.utils.models.api.workflowlibrary.Workflow libraryWorkflowModel = null;
        WorkflowLibrary workflowLibrary = null;
        if (libraryWorkflowId != null) {
            libraryWorkflowModel = schedulerApplication.getLibraryResource().getLibraryWorkflow(libraryWorkflowId);
            if (libraryWorkflowModel != null) {
                workflowLibrary = schedulerApplication.getLibraryResource().getWorkflowLibrary(libraryWorkflowModel.getLibraryId());
            }
        }
        // Workflow and library details are set only when both the workflow and its library
        // resolve; otherwise the workflow and library objects stay empty and the job has no
        // workflow id.
        if (libraryWorkflowModel != null && workflowLibrary != null) {
            job.setWorkflowId(libraryWorkflowId);
            workflow.setWorkflowId(libraryWorkflowId);
            workflow.setWorkflowName(libraryWorkflowModel.getName());
            workflow.setLibraryId(libraryWorkflowModel.getLibraryId());
            library.setLibraryId(workflowLibrary.getId());
            library.setLibraryName(workflowLibrary.getName());
        }
        Server server = null;
        if (jobDetailsModel.getSettings().getServerId() != null) {
            com.ralravia.automate.utils.models.api.server.Server serverModel = schedulerApplication.getServerResource().getServerWithId(jobDetailsModel.getSettings().getServerId());
            if (serverModel != null) {
                server = new Server();
                server.setServerId(serverModel.getId());
                server.setServerName(serverModel.getName());
            }
        }
        job.setEngineId(jobDetailsModel.getSettings().getEngineId());
        Engine engine = null;
        if (jobDetailsModel.getSettings().getEngineId() != null) {
            EngineModel engineModel = schedulerApplication.getSchedulerEnginesResource().getEngineFromId(jobDetailsModel.getSettings().getEngineId());
            if (engineModel != null) {
                engine = new Engine();
                engine.setEngineId(engineModel.getId());
                engine.setEngineName(engineModel.getName());
                engine.setServerId(engineModel.getServerId());
            }
        }
        job.setResourcePoolId(jobDetailsModel.getSettings().getResourcePoolId());
        ResourcePool resourcePool = null;
        if (jobDetailsModel.getSettings().getResourcePoolId() != null) {
            ResourcePoolModel resourcePoolModel = schedulerApplication.getResourcePoolResource().getResourcePool(jobDetailsModel.getSettings().getResourcePoolId());
            if (resourcePoolModel != null) {
                resourcePool = new ResourcePool();
                resourcePool.setResourcePoolName(resourcePoolModel.getName());
                resourcePool.setResourcePoolId(resourcePoolModel.getId());
            }
        }
        job.setExecutionProfileId(jobDetailsModel.getSettings().getExecutionProfileId());
        ExecutionProfile executionProfile = null;
        if (jobDetailsModel.getSettings().getExecutionProfileId() != null) {
            ExecutionProfileModel executionProfileModel = schedulerApplication.getExecutionProfileResource().getExecutionProfile(jobDetailsModel.getSettings().getExecutionProfileId());
            if (executionProfileModel != null) {
                executionProfile = new ExecutionProfile();
                executionProfile.setExecutionProfileName(executionProfileModel.getName());
                executionProfile.setExecutionProfileId(executionProfileModel.getId());
            }
        }
        Map<String, String> jobParameters = new HashMap<>();
        for (Parameter parameterModel : jobDetailsModel.getSettings().getSessionParameters()) {
            // A value is masked when the parameter type is protected or masked, or when the name
            // alone gives it a masked or protected effective type. The empty value passed to
            // StaticParameter means only the name decides that last check.
            if (parameterModel.getParameterType().equals(ParameterType.TEXT_PROTECTED)
                    || parameterModel.getParameterType().equals(ParameterType.TEXT_MASKED)
                    || new StaticParameter(parameterModel.getName(), "").isEffectiveTypeMaskedOrProtected()) {
                jobParameters.put(parameterModel.getName(), com.ralravia.automate.utils.workflow.Parameter.MASKED_VALUE);
            } else {
                jobParameters.put(parameterModel.getName(), parameterModel.getValue());
            }
        }
        job.setJobParameters(jobParameters);
        // The job's priority is converted through its integer form into the utilization Priority.
        job.setJobPriority(Priority.fromInteger(jobDetailsModel.getSettings().getPriority().getInt()));
        JobStart jobStart = new JobStart();
        jobStart.setJob(job);
        if (isJobStarting) {
            jobStart.setClient(client);
            jobStart.setEngine(engine);
            jobStart.setExecutionProfile(executionProfile);
            jobStart.setLibrary(library);
            jobStart.setMatter(matter);
            jobStart.setResourcePool(resourcePool);
            jobStart.setServer(server);
            jobStart.setWorkflow(workflow);
        }
        return jobStart;
    }
    
    /**
     * Writes the utilization entities for a job. Parent records such as the client and server are
     * replaced before the job that refers to them, and absent parts are skipped.
     */
    private void localUtilizationUpdateJob(JobStart jobStart) {
        try {
            Client client = jobStart.getClient();
            if (client != null) {
                schedulerApplication.getUtilizationDaoV2().replaceClient(client);
            }
            Matter matter = jobStart.getMatter();
            if (matter != null) {
                schedulerApplication.getUtilizationDaoV2().replaceMatter(matter);
            }
            Library library = jobStart.getLibrary();
            if (library != null) {
                schedulerApplication.getUtilizationDaoV2().replaceLibrary(library);
            }
            Workflow workflow = jobStart.getWorkflow();
            if (workflow != null) {
                schedulerApplication.getUtilizationDaoV2().replaceWorkflow(workflow);
            }
            Server server = jobStart.getServer();
            if (server != null) {
                schedulerApplication.getUtilizationDaoV2().replaceServer(server);
            }
            Engine engine = jobStart.getEngine();
            if (engine != null) {
                schedulerApplication.getUtilizationDaoV2().replaceEngine(engine);
            }
            ResourcePool resourcePool = jobStart.getResourcePool();
            if (resourcePool != null) {
                schedulerApplication.getUtilizationDaoV2().replaceResourcePool(resourcePool);
            }
            ExecutionProfile executionProfile = jobStart.getExecutionProfile();
            if (executionProfile != null) {
                schedulerApplication.getUtilizationDaoV2().replaceExecutionProfile(executionProfile);
            }
            Job job = jobStart.getJob();
            if (job != null) {
                schedulerApplication.getUtilizationDaoV2().replaceJob(job);
                // Parameters are read back from the job object, not from the map built when the
                // record was made.
                List<com.ralravia.automate.utils.utilization.Parameter> parameters = jobStart.getJob().getParameters();
                if (parameters != null) {
                    schedulerApplication.getUtilizationDaoV2().replaceParameters(parameters);
                }
            }
        } catch (Exception e) {
            LOGGER.error("Cannot update utilization data", e);
            // Failures are always logged. They are rethrown unless utilization errors are
            // configured to fail softly, in which case the caller continues.
            if (!schedulerApplication.getConfiguration().getUtilizationErrorsSoftFail()) {
                throw e;
            }
        }
    }
    
}
