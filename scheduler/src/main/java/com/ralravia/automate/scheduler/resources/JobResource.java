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
import com.ralravia.automate.scheduler.workers.ArchivedJobWorker;
import com.ralravia.automate.scheduler.workers.JobWorker;
import com.ralravia.automate.utils.models.api.job.JobExecutionLog;
import com.ralravia.automate.utils.models.api.job.JobOperationMimeTypeStats;
import com.ralravia.automate.utils.models.internal.job.BootstrappableJob;
import com.ralravia.automate.utils.models.internal.job.JobModel;
import com.ralravia.automate.utils.models.internal.job.JobState;
import com.ralravia.automate.utils.utilization.UtilizationRecords;
import com.ralravia.automate.utils.workflow.ExecutionMode;
import com.ralravia.automate.utils.workflow.LogLevel;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Timer;
import java.util.concurrent.ConcurrentHashMap;
import com.ralravia.automate.scheduler.security.thirdparty.ThirdPartyServiceSession;
import com.ralravia.automate.scheduler.utils.DatasetUtils;
import com.ralravia.automate.utils.general.FileTraversalException;
import com.ralravia.automate.utils.general.SerializationUtils;
import com.ralravia.automate.utils.models.api.client.ClientPool;
import com.ralravia.automate.utils.models.api.dataset.DataRepository;
import com.ralravia.automate.utils.models.api.dataset.Dataset;
import com.ralravia.automate.utils.models.api.dataset.DatasetType;
import com.ralravia.automate.utils.models.api.dataset.FileInfo;
import com.ralravia.automate.utils.models.api.filelibrary.FileLibraryFile;
import com.ralravia.automate.utils.models.api.job.JobRequiredProfile;
import com.ralravia.automate.utils.models.api.thirdparty.ThirdPartyService;
import com.ralravia.automate.utils.models.internal.logging.history.HistoryComponentType;
import com.ralravia.automate.utils.workflow.DatasetMetadata;
import com.ralravia.automate.utils.workflow.MetadataAssignMode;
import com.ralravia.automate.utils.workflow.ParameterSource;
import com.ralravia.automate.utils.workflow.SourceParameter;
import com.ralravia.automate.utils.workflow.SourceParameterSourceType;
import java.io.IOException;
import java.util.Comparator;
import java.util.TreeSet;
import com.ralravia.automate.scheduler.security.bearer.SystemBearerUser;
import com.ralravia.automate.scheduler.utils.WorkflowSerializationUtils;
import com.ralravia.automate.utils.general.LocalizedEnum;
import com.ralravia.automate.utils.models.api.audit.AuditEvent;
import com.ralravia.automate.utils.models.api.dataset.DatasetState;
import com.ralravia.automate.utils.models.api.job.JobErrors;
import com.ralravia.automate.utils.models.api.job.OperationStatus;
import com.ralravia.automate.utils.models.internal.event.EventType;
import com.ralravia.automate.utils.models.internal.job.JobEvent;
import com.ralravia.automate.utils.responsecache.CacheKey;
import com.ralravia.automate.utils.responsecache.ResponseCache;
import com.ralravia.automate.workflow.core.execution.operations.ConfigureParametersOperation;
import com.ralravia.automate.workflow.core.execution.operations.Operation;
import com.ralravia.automate.dropwizard.utils.security.bearer.BearerUser;
import com.ralravia.automate.scheduler.security.bearer.OfflineBearerUser;
import com.ralravia.automate.scheduler.security.bearer.OfflineUser;
import com.ralravia.automate.scheduler.workers.ServerWorker;
import com.ralravia.automate.utils.api.internal.permission.Permission;
import com.ralravia.automate.utils.models.api.job.Command;
import com.ralravia.automate.utils.models.api.job.JobCommand;
import com.ralravia.automate.utils.models.internal.job.JobQueueSortSettings;
import java.util.Collections;
import javax.ws.rs.core.Response;
import com.ralravia.automate.utils.general.ResponseUtils;
import com.ralravia.automate.utils.licence.ModuleType;
import com.ralravia.automate.utils.models.api.comment.UserComment;
import com.ralravia.automate.utils.models.api.general.ConciseObject;
import com.ralravia.automate.utils.models.api.schedule.Schedule;
import com.ralravia.automate.utils.responsecache.CacheException;
import com.ralravia.automate.workflow.core.execution.workflow.ImmutableWorkflow;
import io.dropwizard.auth.Auth;
import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.security.SecurityRequirement;
import java.util.TreeMap;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.GET;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import com.ralravia.automate.utils.exceptions.ResponseException;
import com.ralravia.automate.utils.general.ExceptionUtils;
import com.ralravia.automate.utils.general.ResourceUtils;
import com.ralravia.automate.utils.models.api.job.JobSubmission;
import com.ralravia.automate.utils.models.api.legalhold.LegalHold;
import com.ralravia.automate.utils.models.api.securitypolicy.Identifier;
import com.ralravia.automate.utils.models.api.securitypolicy.SymmetricKey;
import com.ralravia.automate.utils.security.policies.BuiltInScopeIdentifiers;
import com.ralravia.automate.utils.security.policies.IdentifierType;
import com.ralravia.automate.utils.workflow.DisplayCondition;
import com.ralravia.automate.utils.workflow.RelativityCondition;
import com.ralravia.automate.workflow.core.nuix.ExecutionContext;
import com.ralravia.automate.workflow.core.utils.general.DisplayConditionUtils;
import javax.ws.rs.POST;
import javax.ws.rs.core.UriInfo;
import com.ralravia.automate.scheduler.utils.allowedvalues.AllowedValueUtils;
import com.ralravia.automate.utils.exceptions.ParameterException;
import com.ralravia.automate.utils.general.FileUtils;
import com.ralravia.automate.utils.models.api.job.AllowedValueItem;
import com.ralravia.automate.utils.models.api.thirdparty.ThirdPartyAuthenticationMethod;
import com.ralravia.automate.utils.workflow.Parameters;
import java.util.LinkedHashMap;
import com.ralravia.automate.utils.general.FormattingUtils;
import com.ralravia.automate.workflow.core.execution.workflow.WorkflowRenderer;
import com.ralravia.automate.utils.models.api.job.JobArchiveFilter;
import com.ralravia.automate.utils.security.policies.ApplicationFeatures;
import com.ralravia.automate.utils.models.api.job.JobDetails;
import com.ralravia.automate.utils.security.SecurityUtils;
import com.ralravia.automate.utils.workflow.PrintableOption;
import javax.ws.rs.PathParam;
import com.ralravia.automate.utils.models.internal.job.JobWorkflowModel;
import com.ralravia.automate.utils.exceptions.ServerException;
import com.ralravia.automate.utils.models.api.job.JobUpdate;
import com.ralravia.automate.utils.models.internal.event.EventType.Type;
import javax.ws.rs.PUT;
import javax.ws.rs.core.Response.Status;
import com.ralravia.automate.utils.models.api.job.ParameterUpdate;
import com.ralravia.automate.utils.models.api.job.ParameterUpdateSubmission;
import com.ralravia.automate.utils.models.api.securitypolicy.SecurityPolicy;
import com.ralravia.automate.workflow.core.execution.workflow.WorkflowExecution;
import java.util.Collection;
import com.ralravia.automate.utils.ecc.internal.EccUtils;
import com.ralravia.automate.utils.general.LocalizableEnumUtils;
import com.ralravia.automate.utils.models.internal.job.JobQueueState;
import com.ralravia.automate.workflow.core.utils.relativity.RelativityUtils;
import com.ralravia.automate.utils.api.response.ResponseStatus;
import com.ralravia.automate.utils.api.response.TranslationResponseStatus;
import com.ralravia.automate.utils.models.api.engine.EngineCommand;
import com.ralravia.automate.utils.models.api.job.JobId;
import com.ralravia.automate.utils.models.api.job.JobOperationId;
import com.ralravia.automate.scheduler.persistance.application.ApplicationDao;
import com.ralravia.automate.utils.general.MimeTypeStat;
import com.ralravia.automate.utils.general.OperationMimeTypeStats;
import com.ralravia.automate.utils.models.api.job.JobExecutionLogUpdate;
import com.ralravia.automate.utils.models.api.job.JobInfos;
import com.ralravia.automate.utils.models.api.job.JobSoftErrors;
import com.ralravia.automate.utils.models.api.job.JobWarnings;
import com.ralravia.automate.utils.models.api.job.JobsCommand;
import com.ralravia.automate.utils.models.api.job.MimeTypeStatsTable;
import java.util.LinkedHashSet;
import com.ralravia.automate.utils.general.CollectionUtils;
import com.ralravia.automate.utils.models.api.filelibrary.LibraryNuixFileType;
import com.ralravia.automate.utils.models.api.thirdparty.ThirdPartyDetails;
import com.ralravia.automate.utils.models.internal.job.JobFilePayload;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;

/**
 * Manages Jobs, including both jobs that are waiting and have finished.
 */
@Path("/v1/scheduler/jobs")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class JobResource {
	private final static LoggerWrapper LOGGER = LogManagerUtils.getLogger( JobResource.class );

	private final InternationalizationUtils iu = InternationalizationUtils.getInstance( "SchedulerText" );

    public static final String JOB_QUEUE_SORT_SETTINGS_CATEGORY_NAME = "JOB_QUEUE_SORT";
    
    private final SchedulerApplication schedulerApplication;

	/**
	 * Holds jobs in the backlog. They're waiting to be processed and assigned to an engine.
	 */
	private final Map<String, JobDetailsModel> backlogJobsDetails;

	/**
	 * Holds jobs that have some processed identified as having been completed. They may be in an error or cancelled or successful state.
	 */
	private final Map<String, JobDetailsModel> finishedJobsDetails;

	/**
	 * Holds the last cached details of running jobs.
	 */
	private final Map<String, JobDetailsCacheModel> runningJobsCachedDetails;

	/**
	 * Holds timestamp of jobs last DAO update.
	 */
	private final Map<String, Long> lastJobDaoUpdatesMs;

	/**
	 * Holds the job filter of each session.
	 */
	private final Map<String, JobFilter> sessionsFilter;

	/**
	 * Holds last logs of the jobs.
	 */
	private final Map<String, RunningLogEventsModel> jobRunningLogs;
    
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

	/**
	 * Track the utilization records of a started job with the licence session.
	 *
	 * @param jobStart aggregated job that started
	 */
	private void licenseServerUtilizationUpdateJob(final JobStart jobStart) {
		Client client;
		Library library;
		Matter matter;
		Server server;
		Engine engine;
		Workflow workflow;
		ExecutionProfile executionProfile;
		ResourcePool resourcePool;
		Job job;

		boolean hasUtilizationData;

		UtilizationRecords utilizationRecords;

		utilizationRecords = new UtilizationRecords();
		utilizationRecords.setId(UidUtils.getRandom());

		hasUtilizationData = false;

		client = jobStart.getClient();
		if (client != null) {
			final Set<Client> clients = new HashSet<>();
			utilizationRecords.setClients(clients);
			clients.add(client);
			hasUtilizationData = true;
		}

		matter = jobStart.getMatter();
		if (matter != null) {
			final Set<Matter> matters = new HashSet<>();
			utilizationRecords.setMatters(matters);
			matters.add(matter);
			hasUtilizationData = true;
		}

		library = jobStart.getLibrary();
		if (library != null) {
			final Set<Library> libraries = new HashSet<>();
			utilizationRecords.setLibraries(libraries);
			libraries.add(library);
			hasUtilizationData = true;
		}

		workflow = jobStart.getWorkflow();
		if (workflow != null) {
			final Set<Workflow> workflows= new HashSet<>();
			utilizationRecords.setWorkflows(workflows);
			workflows.add(workflow);
			hasUtilizationData = true;
		}

		server = jobStart.getServer();
		if (server != null) {
			final Set<Server> servers = new HashSet<>();
			utilizationRecords.setServers(servers);
			servers.add(server);
			hasUtilizationData = true;
		}

		engine = jobStart.getEngine();
		if (engine != null) {
			final Set<Engine> engines = new HashSet<>();
			utilizationRecords.setEngines(engines);
			engines.add(engine);
			hasUtilizationData = true;
		}

		resourcePool = jobStart.getResourcePool();
		if (resourcePool != null) {
			final Set<ResourcePool> resourcePools = new HashSet<>();
			utilizationRecords.setResourcePools(resourcePools);
			resourcePools.add(resourcePool);
			hasUtilizationData = true;
		}

		executionProfile = jobStart.getExecutionProfile();
		if (executionProfile != null) {
			final Set<ExecutionProfile> executionProfiles = new HashSet<>();
			utilizationRecords.setExecutionProfiles(executionProfiles);
			executionProfiles.add(executionProfile);
			hasUtilizationData = true;
		}

		if (hasUtilizationData) {
			schedulerApplication.getAutomateLicenceResource().getLicenceSession().tryTrackUtilizationRecordsAsync(utilizationRecords);
		}

		// The job itself is tracked in a separate record keyed by the job id
		job = jobStart.getJob();
		if (job != null) {
			utilizationRecords = new UtilizationRecords();
			utilizationRecords.setId(UidUtils.getRandom());
			// The job record takes the job id as its id, replacing the random id set on the line
			// above, so repeated starts of one job share a record id.
			utilizationRecords.setId(job.getJobId());

			final Set<Job> jobs = new HashSet<>();
			utilizationRecords.setJobs(jobs);
			jobs.add(job);
			schedulerApplication.getAutomateLicenceResource().getLicenceSession().tryTrackUtilizationRecordsAsync(utilizationRecords);
		}
	}

	private void utilizationUpdateJob(final JobDetailsModel jobDetailsModel, final boolean isJobStarting, final boolean firstOccurence) {
		JobStart jobStart = getProcessingJobDetails(jobDetailsModel, isJobStarting);
		// On any occurrence after the first, job parameters are emptied so they are only reported
		// once per job.
		if (!firstOccurence && jobStart.getJob() != null) {
			jobStart.getJob().setJobParameters(new HashMap<>());
		}
		localUtilizationUpdateJob(jobStart);
		licenseServerUtilizationUpdateJob(jobStart);
	}

	private void handleJobEngineStoppedResponding(final JobDetailsModel jobDetailsModel) {
		jobDetailsModel.getSettings().setExecutionState(ExecutionState.ERROR);
		final String error = iu.getString("JobResource.EngineStoppedResponding");
		String jobError = jobDetailsModel.getSettings().getError();
		// A null error is treated as empty so the new message can be appended; an existing error
		// gets ", " before the added text.
		if (jobError == null) {
			jobError = "";
		}
		if (jobError.length() > 0) {
			jobError += ", ";
		}
		jobError += error;
		jobDetailsModel.getSettings().setError(jobError);
		// A newline entry is written before the error entry so the error starts on its own line in
		// the execution log.
		schedulerApplication.getJobsDao().addExecutionLog(jobDetailsModel.getSettings().getId(), LogLevel.EXECUTION.name(), DateTime.now(DateTimeZone.UTC).getMillis(), "\n".getBytes(StandardCharsets.UTF_8));
		schedulerApplication.getJobsDao().addExecutionLog(jobDetailsModel.getSettings().getId(), LogLevel.ERROR.name(), DateTime.now(DateTimeZone.UTC).getMillis(), error.getBytes(StandardCharsets.UTF_8));
		putFinishedJob(jobDetailsModel, "N/A");
	}

	public void removeJobFilterForSession(final String sessionId) {
		if (sessionId != null) {
			sessionsFilter.remove(sessionId);
		}
	}

	public JobResource(final SchedulerApplication schedulerApplication) {
		this.schedulerApplication = schedulerApplication;
		backlogJobsDetails = new ConcurrentHashMap<>();
		finishedJobsDetails = new ConcurrentHashMap<>();
		runningJobsCachedDetails = new ConcurrentHashMap<>();
		lastJobDaoUpdatesMs = new ConcurrentHashMap<>();
		jobRunningLogs = new ConcurrentHashMap<>();
		// Unlike the other maps this is a plain HashMap and is not safe for concurrent access.
		sessionsFilter = new HashMap<>();

		// Stored jobs are loaded in the order finished, running, backlog, because each later pass
		// drops entries already claimed by an earlier one.
		List<JobDetailsModel> storedJobsDetails = schedulerApplication.getJobsDao().getJobDetails(JobState.FINISHED);
		for (JobDetailsModel jobDetailsModel : storedJobsDetails) {
			boolean jobModified;
			try {
				schedulerApplication.getLibraryResource().getLibraryWorkflow(jobDetailsModel.getSettings().getLibraryWorkflowId());
				// Looking up the library workflow first means a job whose workflow cannot be
				// resolved is skipped and not loaded into memory.
				jobModified = jobDetailsModel.getSettings().clearSensitiveValues();
			} catch (Exception e) {
				LOGGER.warn("Cannot handle previous job "  + jobDetailsModel, e);
				continue;
			}

			// If sensitive values were cleared from the job, save it again
			if (jobModified) {
				schedulerApplication.getJobsDao().updateJobDetails(jobDetailsModel, JobState.FINISHED);
				LOGGER.info("Removed " + jobDetailsModel.getSettings() + " saved state");
			}

			try {
				finishedJobsDetails.put(jobDetailsModel.getSettings().getId(), jobDetailsModel);
			} catch (Exception e) {
				LOGGER.warn("Cannot handle previous jobs "  + jobDetailsModel, e);
			}
		}

		storedJobsDetails = schedulerApplication.getJobsDao().getJobDetails(JobState.RUNNING);
		for (JobDetailsModel jobDetailsModel : storedJobsDetails) {
			try {
				// A job stored as both finished and running keeps only the finished entry; the
				// stale running row is deleted.
				if (finishedJobsDetails.containsKey(jobDetailsModel.getSettings().getId())) {
					schedulerApplication.getJobsDao().removeJobDetails(jobDetailsModel.getSettings().getId(), JobState.RUNNING);
				} else {
					// Running jobs restored at start get the current time as their cache
					// timestamp.
					runningJobsCachedDetails.put(jobDetailsModel.getSettings().getId(), new JobDetailsCacheModel(new DateTime(DateTimeZone.UTC).getMillis(), jobDetailsModel));
				}
			} catch (Exception e) {
				LOGGER.warn("Cannot handle previous jobs "  + jobDetailsModel, e);
			}
		}

		storedJobsDetails = schedulerApplication.getJobsDao().getJobDetails(JobState.BACKLOG);
		for (JobDetailsModel jobDetailsModel : storedJobsDetails) {
			try {
				// A backlog row is deleted when the job is already known as finished or running.
				if (finishedJobsDetails.containsKey(jobDetailsModel.getSettings().getId()) || runningJobsCachedDetails.containsKey(jobDetailsModel.getSettings().getId())) {
					schedulerApplication.getJobsDao().removeJobDetails(jobDetailsModel.getSettings().getId(), JobState.BACKLOG);
				} else {
					// A cancelled backlog job is treated as finished, not queued again.
					if (jobDetailsModel.getSettings() != null && jobDetailsModel.getSettings().getExecutionState().equals(ExecutionState.CANCELLED)) {
						finishedJobsDetails.put(jobDetailsModel.getSettings().getId(), jobDetailsModel);
					} else {
						backlogJobsDetails.put(jobDetailsModel.getSettings().getId(), jobDetailsModel);
					}
				}
			} catch (Exception e) {
				LOGGER.warn("Cannot handle previous jobs "  + jobDetailsModel, e);
			}
		}

		/*
		 * If the DAO we have is not the Archive DAO then migrate some completed job components to the archive.
		 */
		migrateJobComponentsToArchive();

		final JobWorker jobWorker = new JobWorker(schedulerApplication, this);
		// Daemon timers do not keep the JVM alive on shutdown; the first run is immediate (delay
		// 0).
		final Timer timer = new Timer(true);
		// Run the job worker at the configured interval
		timer.schedule(jobWorker, 0, schedulerApplication.getConfiguration().getJobWorkerInterval());

		if (schedulerApplication.getConfiguration().isArchivedJobCleanupEnabled()) {
			LOGGER.info("Starting Archived Job Worker");
			final ArchivedJobWorker archivedJobWorker = new ArchivedJobWorker(schedulerApplication);
			final Timer archivedJobTime = new Timer(true);
			archivedJobTime.schedule(archivedJobWorker, 0, schedulerApplication.getConfiguration().getArchivedJobCleanupInterval());
		}
	}

	private void migrateJobComponentsToArchive() {
		// Reference comparison: when both getters return the same DAO there is nowhere to migrate
		// to, so nothing runs.
		if (schedulerApplication.getJobsDao() != schedulerApplication.getJobsArchiveDao()) {
			List<String> jobIds = schedulerApplication.getJobsDao().getJobExecutionLogJobIds();
			LOGGER.info("Detected "+jobIds.size()+" non-archived job(s) with Execution Logs");
			for (String jobId : jobIds) {
				// Jobs still held in the backlog, finished or running maps keep their logs in the
				// main DAO; only jobs absent from all three are moved.
				boolean jobIsActive = backlogJobsDetails.containsKey(jobId);
				if (finishedJobsDetails.containsKey(jobId)) jobIsActive = true;
				if (runningJobsCachedDetails.containsKey(jobId)) jobIsActive = true;
				if (!jobIsActive) migrateJobExecutionLogToArchive(jobId);
			}

			jobIds = schedulerApplication.getJobsDao().getOperationMimeTypeStatsJobId();
			LOGGER.info("Detected "+jobIds.size()+" job(s) with Execution Logs");
			for (String jobId : jobIds) {
				boolean jobIsActive = backlogJobsDetails.containsKey(jobId);
				if (finishedJobsDetails.containsKey(jobId)) jobIsActive = true;
				if (runningJobsCachedDetails.containsKey(jobId)) jobIsActive = true;
				if (!jobIsActive) migrateJobOperationMimeStats(jobId);
			}
		}
	}

	private void migrateJobExecutionLogToArchive(final String jobId) {
		if (schedulerApplication.getJobsDao() != schedulerApplication.getJobsArchiveDao()) {
			try {
				LOGGER.info("Moving Execution Logs for job " + jobId + " to archive");
				final List<JobExecutionLog> executionLog = schedulerApplication.getJobsDao().getJobExecutionLog(jobId);
				// Logs are copied into the archive before they are deleted from the main DAO.
				final int[] results = schedulerApplication.getJobsArchiveDao().addJobExecutionLogs(executionLog, jobId);
				schedulerApplication.getJobsDao().deleteJobLogsForJobId(jobId);
				final long movedLogsCount = schedulerApplication.getJobsArchiveDao().getJobExecutionLogCount(jobId);
				// A zero count after the delete means the archive copy did not land, so the
				// in-memory list is written again; the main DAO copy is already gone at this
				// point.
				if (movedLogsCount == 0) {
					LOGGER.warn("Execution Logs not found in archive after moving, re-inserting");
					schedulerApplication.getJobsArchiveDao().addJobExecutionLogs(executionLog, jobId);
				}
				LOGGER.info("Moved " + results.length + " log lines");
			} catch (Exception e) {
				LOGGER.error("Cannot move execution logs", e);
			}
		}
	}

	private void migrateJobOperationMimeStats(final String jobId) {
		if (schedulerApplication.getJobsDao() != schedulerApplication.getJobsArchiveDao()) {
			try {
				LOGGER.info("Moving Operation Mime Stats job " + jobId + " to archive");
				final JobOperationMimeTypeStats operationMimeStats = schedulerApplication.getJobsDao().getJobOperationMimeTypeStats(jobId);

				if (operationMimeStats != null) {
					// Stats are added to the archive first and deleted from the main DAO second,
					// mirroring the execution log move.
					schedulerApplication.getJobsArchiveDao().addJobOperationsMimeTypeStats(operationMimeStats);
					schedulerApplication.getJobsDao().deleteJobOperationsMimeTypeStats(jobId);
					LOGGER.info("Moved " + operationMimeStats.getMimeTypeStats().size() + " operation Mime Stats");
					final JobOperationMimeTypeStats movedOperationMimeStats = schedulerApplication.getJobsArchiveDao().getJobOperationMimeTypeStats(jobId);
					// A null read-back after the delete triggers one re-insert from the copy held
					// in memory.
					if (movedOperationMimeStats == null) {
						LOGGER.warn("Mime Stats not found in archive after moving, re-inserting");
						schedulerApplication.getJobsArchiveDao().addJobOperationsMimeTypeStats(operationMimeStats);
					}
				} else {
					LOGGER.info("Job does not Mime Stats");
				}
			} catch (Exception e) {
				LOGGER.error("Cannot move Mime Stats", e);
			}
		}
	}

	public void clearJobBootstrapState(final String jobId) {
		// Locks on this instance so the check and reset of bootstrap state cannot interleave with
		// other synchronized work on the same resource.
		synchronized (this) {
			final JobDetailsModel candidate = backlogJobsDetails.get(jobId);
			if (candidate == null) {
				LOGGER.error("Cannot clear job " + jobId + " bootstrap state because job does not exist anymore");
			} else if (candidate.getSettings().getBootstrap() != true) {
				LOGGER.error("Cannot clear job " + jobId + " bootstrap state because job is not in bootstraping state");
			} else {
				// Clears the engine and server assignment and both locks so the job returns to an
				// unassigned backlog state and can be picked again.
				candidate.getSettings().setBootstrap(false);
				candidate.getSettings().setEngineId(null);
				candidate.getSettings().setEngineName(null);
				candidate.getSettings().setServerId(null);
				candidate.getSettings().setServerName(null);
				candidate.getSettings().setParameterLock(false);
				candidate.getSettings().setMatterLock(false);
				schedulerApplication.getJobsDao().updateJobDetails(candidate, JobState.BACKLOG);
			}
		}
	}

	// A backlog job counts as initializing once it has a non-empty engine id, so it is grouped
	// with running jobs for lock checks.
	private List<JobModel> getRunningOrInitializingJobs() {
		List<JobModel> runningOrInitializingJobs = new ArrayList<>();
		for (JobDetailsCacheModel jobDetailsCacheModel : runningJobsCachedDetails.values()) {
			runningOrInitializingJobs.add(jobDetailsCacheModel.getJobDetailsModel().getSettings());
		}
		for (JobDetailsModel jobDetailsModel : backlogJobsDetails.values()) {
			if (jobDetailsModel.getSettings().getEngineId() != null && jobDetailsModel.getSettings().getEngineId().length() > 0) {
				runningOrInitializingJobs.add(jobDetailsModel.getSettings());
			}
		}
		return runningOrInitializingJobs;
	}

	private Set<String> getActiveParameterLocks(final List<JobModel> runningOrInitializingJobs) {
		Set<String> activeLocks = new HashSet<>();
		for (JobModel runningOrInitializingJob : runningOrInitializingJobs) {
			for (Parameter parameterModel : runningOrInitializingJob.getSessionParameters()) {
				// Only locked parameters with a non-empty value take part; the lock key is
				// "name:value", so for example a parameter "case" with value "A1" gives "case:A1".
				if (parameterModel.isLock() && parameterModel.getValue() != null && parameterModel.getValue().length() > 0) {
					activeLocks.add(parameterModel.getName() + ":" + parameterModel.getValue());
				}
			}
		}
		return activeLocks;
	}

	public void setJobRunningLog(final String jobId, final RunningLogEventsModel runningLog) {
		jobRunningLogs.put(jobId, runningLog);
	}

	private Set<String> getSynchronizedMatterIds(final List<JobModel> runningOrInitializingJobs) {
		Set<String> activeSynchronizedMatterIds = new HashSet<>();
		for (JobModel runningOrInitializingJob : runningOrInitializingJobs) {
			final String runningMatterId = runningOrInitializingJob.getMatterId();
			final com.ralravia.automate.utils.models.api.client.Matter runningMatter = schedulerApplication.getClientResource().getMatter(runningMatterId);
			// A matter is synchronized if its own flag is true or the configuration turns on
			// synchronization for all matters; a null matter flag counts as false.
			if (runningMatter != null && ((runningMatter.getSynchronizeJobs() != null && runningMatter.getSynchronizeJobs()) || schedulerApplication.getConfiguration().getSynchronizeJobsOnAllMatters())) {
				activeSynchronizedMatterIds.add(runningMatterId);
			}
		}
		return activeSynchronizedMatterIds;
	}

	public BootstrappableJob getNotStartedJobForResourcePool(final String resourcePoolId, final boolean markAsBootstrapped) {
		// The two-argument form allows every ExecutionMode.
		Set<ExecutionMode> executionModes = new HashSet<>();
		executionModes.addAll(Arrays.asList(ExecutionMode.values()));
		return getNotStartedJobForResourcePool(resourcePoolId, markAsBootstrapped, executionModes);
	}

    /**
     * Picks the eligible backlog job with the highest priority for the given resource pool. The
     * whole selection runs under the instance lock, so two engines calling at once cannot both see
     * the same job as free and take it.
     */
    public BootstrappableJob getNotStartedJobForResourcePool(String resourcePoolId, boolean markAsBootstrapped, Set<ExecutionMode> executionModes) {
        JobModel candidate = null;

        synchronized (this) {
            List<JobModel> runningOrInitializedJobs = getRunningOrInitializingJobs();
            Set<String> activeLocks = getActiveParameterLocks(runningOrInitializedJobs);
            Set<String> activeSynchronizedMatterIds = getSynchronizedMatterIds(runningOrInitializedJobs);

            List<JobDetailsModel> backLogList = new ArrayList<>();
            backLogList.addAll(backlogJobsDetails.values());
            // Oldest resubmitted date comes first. The priority check below only replaces the
            // candidate on a strictly higher priority, so among equal priorities the earliest
            // resubmitted job wins.
            backLogList.sort(Comparator.comparing(o -> o.getSettings().getResubmittedDate()));
            for (JobDetailsModel jobDetailsModel : backLogList) {
                try {
                    if (jobDetailsModel.getSettings().getInStaging()) {
                        continue;
                    }

                    String jobResourcePoolId = jobDetailsModel.getSettings().getResourcePoolId();
                    if ((jobDetailsModel.getSettings() != null && (jobDetailsModel.getSettings().getExecutionState() == ExecutionState.NOT_STARTED || jobDetailsModel.getSettings().getExecutionState() == ExecutionState.PAUSED)) && resourcePoolId.equals(jobResourcePoolId)) {
                        // A job already bootstrapped is never picked again. If its engine still
                        // holds it, it is skipped. Otherwise its bootstrap state is cleared and it
                        // is still skipped this round, so it only becomes eligible on a later
                        // call.
                        if (jobDetailsModel.getSettings().getBootstrap()) {
                            EngineModel engine = null;
                            String engineId = jobDetailsModel.getSettings().getEngineId();
                            if (engineId != null) {
                                engine = schedulerApplication.getSchedulerEnginesResource().getEngineFromId(engineId);
                            }

                            if (engine != null && jobDetailsModel.getSettings().getId().equals(engine.getBootstrappingJobId())) {
                                continue;
                            } else {
                                // The engine the job was bootstrapped to is gone or no longer holds it,
                                // so clear that bootstrap state
                                LOGGER.warn(jobDetailsModel + " was bootstrapped to " + engineId + " and this engine does not exist anymore");
                                clearJobBootstrapState(jobDetailsModel.getSettings().getId());
                                continue;
                            }
                        }

                        String conflictingLock = null;
                        for (Parameter parameterModel : jobDetailsModel.getSettings().getSessionParameters()) {
                            // Only lock parameters with a non-empty value take part. A null or
                            // empty value never conflicts.
                            if (!parameterModel.isLock() || parameterModel.getValue() == null || !(parameterModel.getValue().length() > 0)) {
                                continue;
                            }
                            // The lock key joins name and value, so "custodian" with value "A"
                            // gives "custodian:A". It clashes only with a running or initializing
                            // job that holds the same pair.
                            String lockName = parameterModel.getName() + ":" + parameterModel.getValue();
                            if (activeLocks.contains(lockName)) {
                                conflictingLock = lockName;
                                break;
                            }
                        }

                        ExecutionProfileModel executionProfileModel = null;
                        String executionProfileId = jobDetailsModel.getSettings().getExecutionProfileId();
                        String executionProfileMissingRequiredProfile = null;
                        if (executionProfileId != null) {
                            executionProfileModel = schedulerApplication.getExecutionProfileResource().getExecutionProfile(executionProfileId);

                            // An unknown profile id leaves the model null, which rules the job out
                            // in the check below.
                            if (executionProfileModel == null) {
                                executionProfileId = null;
                            } else {
                                List<JobRequiredProfile> requiredProfiles = jobDetailsModel.getSettings().getRequiredProfiles();
                                // Required profiles are refreshed against the execution profile
                                // before they are checked. Any one marked missing disqualifies the
                                // job, and the name of the last one found is kept.
                                updateRequiredProfiles(requiredProfiles, executionProfileId);
                                if (requiredProfiles != null) {
                                    for (JobRequiredProfile requiredProfile : requiredProfiles) {
                                        if (requiredProfile.getMissing()) {
                                            executionProfileMissingRequiredProfile = requiredProfile.getProfileType().name() + ":" + requiredProfile.getName();
                                        }
                                    }
                                }
                            }
                        } else if (LOGGER.isDebugEnabled()) {
                            LOGGER.debug("Cannot run job because it does not have an executionProfile");
                        }

                        String conflictingSynchronizedMatterName = null;
                        String matterId = jobDetailsModel.getSettings().getMatterId();
                        com.ralravia.automate.utils.models.api.client.Matter matter = schedulerApplication.getClientResource().getMatter(matterId);
                        // Matter synchronization applies when the matter sets it or when the
                        // configuration turns it on for all matters. In that case only one job per
                        // matter can be running or initializing at a time.
                        if (matter != null
                                && ((matter.getSynchronizeJobs() != null && matter.getSynchronizeJobs()) || schedulerApplication.getConfiguration().getSynchronizeJobsOnAllMatters())) {
                            if (activeSynchronizedMatterIds.contains(matter.getId())) {
                                conflictingSynchronizedMatterName = matter.getName();
                            }
                        }

                        // All conditions must hold: no matter conflict, no missing profile, no
                        // lock conflict, and an existing profile. The priority must also be
                        // strictly greater than the current candidate's.
                        if (conflictingSynchronizedMatterName == null && executionProfileMissingRequiredProfile == null && conflictingLock == null && executionProfileModel != null && (candidate == null || candidate.getPriority().compareTo(jobDetailsModel.getSettings().getPriority()) < 0)) {
                            ExecutionMode jobExecutionMode = null;
                            String workflowId = jobDetailsModel.getSettings().getLibraryWorkflowId();
                            com.ralravia.automate.utils.models.api.workflowlibrary.Workflow workflow = schedulerApplication.getLibraryResource().getLibraryWorkflow(workflowId);
                            jobExecutionMode = workflow.getExecutionMode();
                            // A workflow without an execution mode is treated as AUTOMATE_NUIX.
                            if (jobExecutionMode == null) {
                                jobExecutionMode = ExecutionMode.AUTOMATE_NUIX;
                                LOGGER.info("Cannot determine job " + jobDetailsModel + " execution mode, defaulting to " + jobExecutionMode);
                            }

                            // Only AUTOMATE_NUIX jobs are filtered by the modes the caller
                            // accepts. Jobs in any other mode are not checked against the set
                            // here.
                            if (jobExecutionMode.equals(ExecutionMode.AUTOMATE_NUIX) && !executionModes.contains(ExecutionMode.AUTOMATE_NUIX)) {
                                continue;
                            }

                            candidate = jobDetailsModel.getSettings();
                        }

                    }
                } catch (Exception e) {
                    JobModel jobSettings = jobDetailsModel.getSettings();
                    String id = "[unknown]";
                    if (jobSettings != null) {
                        id = jobSettings.getId();
                    }
                    LOGGER.warn("Cannot handle job " + id, e);
                }
            }

            // The bootstrap flag is set before the lock is released. The next caller then finds
            // the job bootstrapped and skips it, so one job is never handed to two engines.
            if (candidate != null && markAsBootstrapped) {
                candidate.setBootstrap(true);
            }
        }

        // Building the job happens outside the lock because it reads datasets, files and history,
        // and only reads the chosen candidate.
        return getBootstrappableJob(candidate);
    }

    /**
     * Builds the payload sent to the engine: workflow XML, profile, datasets, repositories,
     * third-party services, file library files and source parameters. It returns null for a null
     * job. It also sets the job's execution mode and writes history entries.
     */
    public BootstrappableJob getBootstrappableJob(JobModel jobModel) {
        if (jobModel == null) {
            return null;
        }

        ExecutionProfileModel executionProfileModel = null;
        String executionProfileId = jobModel.getExecutionProfileId();
        if (executionProfileId != null) {
            executionProfileModel = schedulerApplication.getExecutionProfileResource().getExecutionProfile(executionProfileId);
        }

        ExecutionMode jobExecutionMode = null;
        String workflowId = jobModel.getLibraryWorkflowId();
        com.ralravia.automate.utils.models.api.workflowlibrary.Workflow workflow = schedulerApplication.getLibraryResource().getLibraryWorkflow(workflowId);
        jobExecutionMode = workflow.getExecutionMode();
        if (jobExecutionMode == null) {
            jobExecutionMode = ExecutionMode.AUTOMATE_NUIX;
            LOGGER.info("Cannot determine job " + jobModel + " execution mode, defaulting to " + jobExecutionMode);
        }

        BootstrappableJob bootstrappableJob = new BootstrappableJob(jobModel, workflow.getOperationsXml(), executionProfileModel);

        jobModel.setExecutionMode(jobExecutionMode);

        // One timestamp is shared by every history entry written for this bootstrap.
        long currentTimeMillis = DateTime.now(DateTimeZone.UTC).getMillis();

        try {
            try {
                // An add that fails is taken to mean the entry already exists, so the entry is
                // updated instead. A failure in both is logged and bootstrapping continues.
                schedulerApplication.getLoggingResource().getActiveLoggingDao().addComponentHistory(workflowId, workflow.getLastModified(), HistoryComponentType.WORKFLOW,
                        workflow.getOperationsXml(), currentTimeMillis);
            } catch (Exception updateEx) {
                schedulerApplication.getLoggingResource().getActiveLoggingDao().updateComponentHistory(workflowId,
                        workflow.getLastModified(), HistoryComponentType.WORKFLOW, currentTimeMillis);
            }

            try {
                schedulerApplication.getLoggingResource().getActiveLoggingDao().addJobHistory(jobModel.getId(), workflowId,
                        workflow.getLastModified(), currentTimeMillis);
            } catch (Exception updateEx) {
                schedulerApplication.getLoggingResource().getActiveLoggingDao().updateJobHistory(jobModel.getId(), currentTimeMillis);
            }
        } catch (Exception e) {
            LOGGER.error("Cannot handle history log",e);
        }

        bootstrappableJob.setDataSetsMetadata(new HashMap<>());
        bootstrappableJob.setDataRepositories(new HashMap<>());
        Map<String, ThirdPartyService> thirdPartyServices = new HashMap<>();

        for (Parameter sessionParameter : jobModel.getSessionParameters()) {
            // Parameters whose display condition is not displayable contribute nothing.
            if (!sessionParameter.getDisplayCondition().getDisplayable()){
                continue;
            }

            String value = sessionParameter.getValue();
            if (sessionParameter.isDataSet()) {
                Dataset dataset = schedulerApplication.getDatasetResource().getDataset(value);
                // A dataset is accepted only if it exists and belongs to the job's matter. It must
                // also be finalized or hidden.
                if (dataset == null || !dataset.getMatterId().equals(jobModel.getMatterId()) || (!dataset.isFinalized() && !dataset.isHidden())) {
                    LOGGER.info("Skipping invalid dataset, null or mismatching matter or not finalized or hidden, " + value);
                    continue;
                }

                DatasetMetadata datasetMetadata = buildDatasetMetadata(dataset);
                // Datasets and repositories are keyed by id, so the same id in two parameters
                // gives one entry.
                bootstrappableJob.getDataSetsMetadata().put(dataset.getId(), datasetMetadata);
                continue;
            }

            if (sessionParameter.isAzureStorageAccount()) {
                DataRepository dataRepository = schedulerApplication.getDataRepositoryResource().getDataRepository(value);
                if (dataRepository == null || dataRepository.getType() != DatasetType.AZURE_STORAGE_ACCOUNT) {
                    LOGGER.info("Skipping invalid dataRepository, null or not AzureStorageAccount type, " + value);
                    continue;
                }

                bootstrappableJob.getDataRepositories().put(dataRepository.getId(), dataRepository);
                continue;
            }

            if (sessionParameter.isThirdPartyServiceParameter()){
                try {
                    ThirdPartyServiceSession<?, ?> thirdPartyServiceSession = schedulerApplication.getThirdPartyServiceResource().getThirdPartyServiceSession(value, jobModel.getSubmitterUserId());
                    // Credentials and fingerprints are set on the clone returned here, not on the
                    // session's service object.
                    ThirdPartyService thirdPartyService = thirdPartyServiceSession.getService().clone();

                    thirdPartyService.setUserCredential(thirdPartyServiceSession.getUserCredential());
                    thirdPartyService.setWhitelistedCertFingerprints(thirdPartyServiceSession.getWhitelistedCertFingerprints());

                    thirdPartyServices.put(thirdPartyService.getId(), thirdPartyService);
                } catch (IOException ignored) {
                }
            }
        }

        List<Parameter> defaultParameters = bootstrappableJob.getJobModel().getDefaultParameters();
        // Services available by default are added for every job. One that is also selected through
        // a parameter overwrites the map entry under the same id. Only services with a default
        // parameter name are included.
        for (String thirdPartyServiceId : schedulerApplication.getThirdPartyServiceResource().getAvailableByDefaultThirdPartyServiceIds()) {
            try {
                ThirdPartyServiceSession<?, ?> thirdPartyServiceSession = schedulerApplication.getThirdPartyServiceResource().getThirdPartyServiceSession(thirdPartyServiceId, jobModel.getSubmitterUserId());
                ThirdPartyService thirdPartyService = thirdPartyServiceSession.getService().clone();

                // Only services with a default parameter name are passed on as default parameters
                if (thirdPartyService.getDefaultParameterName() != null){ 
                    thirdPartyService.setUserCredential(thirdPartyServiceSession.getUserCredential());
                    thirdPartyServices.put(thirdPartyService.getId(), thirdPartyService);

                    Parameter parameter = new Parameter(thirdPartyService.getDefaultParameterName(), thirdPartyService.getId());
                    parameter.setSource(ParameterSource.DEFAULT_THIRD_PARTY_SERVICE);
                    parameter.setUserDisplayableValue(thirdPartyService.getName());
                    parameter.setFriendlyName(thirdPartyService.getPrintableServiceType());
                    // The parameter is appended to the job model's own default parameter list.
                    defaultParameters.add(parameter);
                }
            } catch (IOException ignored) {
            }
        }

        bootstrappableJob.setThirdPartyServicesJson(SerializationUtils.toJson(thirdPartyServices));

        Map<String, FileLibraryFile> fileLibraryFiles = new HashMap<>();
        // A file id that no longer resolves is logged and left out, and the job still starts.
        for (String id : getJobFileLibraryFiles(jobModel, bootstrappableJob.getWorkflowXml())) {
            FileLibraryFile file = schedulerApplication.getFileLibraryResource().resolveFileId(id);
            if (file == null) {
                LOGGER.error("File library file with ID: " + id + " does not exist, skipped adding to job");
                continue;
            }

            try {
                try {
                    schedulerApplication.getLoggingResource().getActiveLoggingDao().addComponentHistory(file.getId(), file.getLastStateChangedDate(), HistoryComponentType.FILE,
                            SerializationUtils.toJson(file), currentTimeMillis);
                } catch (Exception updateEx) {
                    // This update uses a fresh timestamp rather than the shared one.
                    schedulerApplication.getLoggingResource().getActiveLoggingDao().updateComponentHistory(file.getId(),
                            file.getLastStateChangedDate(), HistoryComponentType.FILE, DateTime.now(DateTimeZone.UTC).getMillis());
                }

                try {
                    schedulerApplication.getLoggingResource().getActiveLoggingDao().addJobHistory(jobModel.getId(), file.getId(),
                            file.getLastStateChangedDate(), currentTimeMillis);
                } catch (Exception updateEx) {
                    schedulerApplication.getLoggingResource().getActiveLoggingDao().updateJobHistory(jobModel.getId(), currentTimeMillis);
                }
            } catch (Exception e) {
                LOGGER.error("Cannot handle history log",e);
            }

            fileLibraryFiles.put(id, file);
        }

        List<SourceParameter> sourceParameters = new ArrayList<>();
        // Source parameters are collected only when the job has a client. They are added in order:
        // matter, then client, then each client pool. Duplicate keys are all kept.
        if (jobModel.getClientId() != null) {
            com.ralravia.automate.utils.models.api.client.Matter matter = schedulerApplication.getClientResource().getMatter(jobModel.getMatterId());
            if (matter != null && matter.getWorkflowParameters() != null) {
                for (Map.Entry<String, String> entry : matter.getWorkflowParameters().entrySet()) {
                    sourceParameters.add(new SourceParameter(entry.getKey(), entry.getValue(), SourceParameterSourceType.MATTER));
                }
            }

            com.ralravia.automate.utils.models.api.client.Client client = schedulerApplication.getClientResource().getClient(jobModel.getClientId());
            if (client != null && client.getWorkflowParameters() != null) {
                for (Map.Entry<String, String> entry : client.getWorkflowParameters().entrySet()) {
                    sourceParameters.add(new SourceParameter(entry.getKey(), entry.getValue(), SourceParameterSourceType.CLIENT));
                }
            }

            List<ClientPool> clientPools = schedulerApplication.getClientPoolResource().getClientPoolsContainingClientId(jobModel.getClientId());
            if (clientPools != null) {
                for (ClientPool clientPool : clientPools) {
                    if (clientPool.getWorkflowParameters() != null) {
                        for (Map.Entry<String, String> entry : clientPool.getWorkflowParameters().entrySet()) {
                            sourceParameters.add(new SourceParameter(entry.getKey(), entry.getValue(), SourceParameterSourceType.CLIENT_POOL));
                        }
                    }
                }
            }
        }

        bootstrappableJob.setSourceParameters(sourceParameters);
        bootstrappableJob.setFileLibraryFiles(fileLibraryFiles);
        return bootstrappableJob;
    }

    /**
     * Collects the name, base path, custodian, per-file metadata and hashes of a dataset for the
     * engine.
     */
    private DatasetMetadata buildDatasetMetadata(Dataset dataset) {
        DatasetMetadata dataSetMetadata = new DatasetMetadata();

        dataSetMetadata.setName(dataset.getName());

        try {
            java.nio.file.Path datasetFinalPath = DatasetUtils.getDatasetUtils(schedulerApplication).getDatasetFinalPath(dataset);
            dataSetMetadata.setBasePath(datasetFinalPath.toString());
        } catch (FileTraversalException e) {
            LOGGER.error("Unexpected error", e);
        }

        List<String> headers = dataset.getFileMetadataHeaders();
        if (headers == null) {
            // Null headers become an empty list.
            headers = new ArrayList<>();
        }

        dataSetMetadata.setMetadataFieldNames(headers);
        String datasetCustodian = dataset.getDatasetCustodian();
        dataSetMetadata.setDatasetCustodian(datasetCustodian);
        List<FileInfo> datasetFileInfos = schedulerApplication.getClientMatterDao().getDatasetFileInfos(dataset.getId());
        // ECC datasets apply metadata to each file only. Other types also pass it down to
        // descendants.
        if (dataset.getType() == DatasetType.ECC) {
            dataSetMetadata.setMetadataAssignMode(MetadataAssignMode.SELF);
        } else {
            dataSetMetadata.setMetadataAssignMode(MetadataAssignMode.SELF_AND_DESCENDANTS);
        }

        Map<String, List<String>> filesMetadata = new HashMap<>();
        Map<String, Map<String, String>> filesHashes = new HashMap<>();
        for (FileInfo fileInfo : datasetFileInfos) {
            String relativePath = fileInfo.getRelativePath();
            // Metadata is kept for every ECC file, or for root files only (those with a null root
            // file id) in other types. Null or empty metadata is skipped.
            if ((dataset.getType() == DatasetType.ECC || fileInfo.getRootFileId() == null) && fileInfo.getMetadata() != null && !fileInfo.getMetadata().isEmpty()) {
                filesMetadata.put(relativePath, fileInfo.getMetadata());
            }

            // Hashes are recorded for files only, never for directories.
            if (!fileInfo.getDirectory()) {
                filesHashes.put(relativePath, fileInfo.getHashes());
            }
        }

        dataSetMetadata.setFilesMetadata(filesMetadata);
        dataSetMetadata.setFilesHashes(filesHashes);
        return dataSetMetadata;
    }

    private Set<String> getJobDataSetIds(JobModel candidate) {
        // A TreeSet gives sorted, distinct ids. It applies the same displayable and dataset filter
        // as the bootstrap loop.
        Set<String> dataSetIds = new TreeSet<>();
        List<Parameter> sessionParameters = candidate.getSessionParameters();
        for (Parameter sessionParameter : sessionParameters) {
            if (sessionParameter.getDisplayCondition().getDisplayable() && sessionParameter.isDataSet()) {
                String datasetId = sessionParameter.getValue();
                dataSetIds.add(datasetId);
            }
        }
        return dataSetIds;
    }

    /**
     * Collects the values of session parameters marked as legal hold; the TreeSet drops duplicates
     * and keeps ids sorted.
     */
    private Set<String> getJobLegalHoldIds(JobModel candidate) {
        Set<String> legalHoldIds = new TreeSet<>();

        // Process dynamic parameters
        for (Parameter sessionParameter : candidate.getSessionParameters()) {
            if (sessionParameter.isLegalHold()) {
                String legalHoldId = sessionParameter.getValue();
                legalHoldIds.add(legalHoldId);
            }
        }
        return legalHoldIds;
    }

    /**
     * Gathers library file ids from the execution profile (profile keys and additional-file
     * values), static LIBRARY_FILE parameters in the workflow, and file-type session parameters,
     * deduplicated and sorted.
     */
    private Set<String> getJobFileLibraryFiles(JobModel candidate, String workflowXml) {
        Set<String> fileLibraryIds = new TreeSet<>();

        // Process execution profile parameters
        if (candidate.getExecutionProfileId() != null) {
            ExecutionProfileModel executionProfile = schedulerApplication.getExecutionProfileResource().getExecutionProfile(candidate.getExecutionProfileId());
            if (executionProfile != null) {
                if (executionProfile.getNuixProfiles() != null && executionProfile.getNuixProfiles().size() > 0) {
                    fileLibraryIds.addAll(executionProfile.getNuixProfiles().keySet());
                }
                if (executionProfile.getAdditionalFiles() != null && executionProfile.getAdditionalFiles().size() > 0) {
                    fileLibraryIds.addAll(executionProfile.getAdditionalFiles().values());
                }
            }
        }

        // Process static parameters
        try {
            WorkflowSerializationUtils.getInstance().fromWorkflowCache(workflowXml).useReadOnlyOperations(operations -> {
                for (Operation operation : operations) {
                    if (operation instanceof ConfigureParametersOperation) {
                        for (StaticParameter parameter : ((ConfigureParametersOperation) operation).staticParameters) {
                            if (ParameterType.LIBRARY_FILE.equals(parameter.getParameterType())) {
                                fileLibraryIds.add(parameter.getValue());
                            }
                        }
                    }
                }
            });
        } catch (Exception e) {
            LOGGER.error("Unexpected error while parsing static parameters", e);
        }

        // Process dynamic parameters
        List<Parameter> sessionParameters = candidate.getSessionParameters();
        for (Parameter sessionParameter : sessionParameters) {
            if (sessionParameter.isFile()) {
                String libraryFileId = sessionParameter.getValue();
                fileLibraryIds.add(libraryFileId);
            }
        }
        return fileLibraryIds;
    }

    public void moveJobFromPendingToExecution(JobDetailsModel jobDetailsModel, String remoteAddress) {
        // Backlog, running and finished maps are changed together under the instance lock; other
        // methods touching these maps rely on the same monitor to see a consistent state.
        synchronized (this) {
            String id = jobDetailsModel.getSettings().getId();

            // Write audit event
            JobDetailsModel backlogJobDetails = backlogJobsDetails.get(id);
            // Audit and webhook events are only emitted for jobs found in the backlog; a job
            // passed in that was never queued still moves to running, but silently.
            if (backlogJobDetails != null) {
                // A non-null saved state marks a job that was paused earlier, so its start is
                // reported as a resume rather than a fresh start.
                if (backlogJobDetails.getSettings().getSavedState() != null) {
                    schedulerApplication.getAuditLogDao().addAuditEvent(
                            new AuditEvent(
                                    UidUtils.getRandom(),
                                    jobDetailsModel.getSettings().getId(),
                                    new DateTime(DateTimeZone.UTC).getMillis(),
                                    "N/A",
                                    EventType.Type.JOB_RESUMED,
                                    "",
                                    remoteAddress));
                    com.ralravia.automate.utils.models.api.job.Job eventResult = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(new SystemBearerUser(), jobDetailsModel.getSettings());
                    SchedulerApplication.getInstance().getWebhookWorker().triggerEvent(EventType.Type.JOB_RESUMED, eventResult);
                } else {
                    schedulerApplication.getAuditLogDao().addAuditEvent(
                            new AuditEvent(
                                    UidUtils.getRandom(),
                                    jobDetailsModel.getSettings().getId(),
                                    new DateTime(DateTimeZone.UTC).getMillis(),
                                    "N/A",
                                    EventType.Type.JOB_STARTED,
                                    "",
                                    remoteAddress));
                    com.ralravia.automate.utils.models.api.job.Job eventResult = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(new SystemBearerUser(), jobDetailsModel.getSettings());
                    SchedulerApplication.getInstance().getWebhookWorker().triggerEvent(EventType.Type.JOB_STARTED, eventResult);
                }
            }

            // Move to running state
            runningJobsCachedDetails.put(jobDetailsModel.getSettings().getId(), new JobDetailsCacheModel(new DateTime(DateTimeZone.UTC).getMillis(), jobDetailsModel));
            // Upsert pattern used throughout: an update that touches zero rows means the job has
            // no row in this state yet, so it is inserted instead.
            if (schedulerApplication.getJobsDao().updateJobDetails(jobDetailsModel, JobState.RUNNING) == 0) {
                schedulerApplication.getJobsDao().addJobDetails(jobDetailsModel, JobState.RUNNING);
            }
            // The running cache and database row are written before the backlog entry is removed,
            // so within this synchronized block the job is never absent from both collections.
            utilizationUpdateJob(jobDetailsModel, true, false);
            backlogJobsDetails.remove(id);
        }

        // Fire notification event
        schedulerApplication.getNotificationsHandler().triggerNotificationEvent(jobDetailsModel, JobEvent.JOB_STARTED);
        schedulerApplication.getScheduleWorker().triggerJobEvent(jobDetailsModel, JobEvent.JOB_STARTED);
    }

    public void movePausedJobToStaging(JobDetailsModel jobDetailsModel, String remoteAddress) {
        synchronized (this) {
            String id = jobDetailsModel.getSettings().getId();

            // Write audit event
            jobDetailsModel.getSettings().setResubmittedDate(DateTime.now(DateTimeZone.UTC).getMillis());
            schedulerApplication.getAuditLogDao().addAuditEvent(
                    new AuditEvent(
                            UidUtils.getRandom(),
                            id,
                            new DateTime(DateTimeZone.UTC).getMillis(),
                            "N/A",
                            EventType.Type.JOB_PAUSED,
                            "",
                            remoteAddress));

            // Clear engine id and name copies, indicate this is in staging, and clear out current running state
            jobDetailsModel.getSettings().setEngineId(null);
            jobDetailsModel.getSettings().setEngineName(null);
            jobDetailsModel.getSettings().setInStaging(true);
            jobDetailsModel.getSettings().setAutoSubmitOnDate(null);
            runningJobsCachedDetails.remove(jobDetailsModel.getSettings().getId());

            // Move and replace existing job in database
            schedulerApplication.getJobsDao().removeJobDetails(id, JobState.RUNNING);
            backlogJobsDetails.put(id, jobDetailsModel);
            if (schedulerApplication.getJobsDao().updateJobDetails(jobDetailsModel, JobState.BACKLOG) == 0) {
                schedulerApplication.getJobsDao().addJobDetails(jobDetailsModel, JobState.BACKLOG);
            }
            utilizationUpdateJob(jobDetailsModel, false, false);
            schedulerApplication.getNotificationsHandler().triggerNotificationEvent(jobDetailsModel, JobEvent.JOB_PAUSED, null, null);
            schedulerApplication.getScheduleWorker().triggerJobEvent(jobDetailsModel, JobEvent.JOB_PAUSED);
            com.ralravia.automate.utils.models.api.job.Job eventResult = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(new SystemBearerUser(), jobDetailsModel.getSettings());
            SchedulerApplication.getInstance().getWebhookWorker().triggerEvent(EventType.Type.JOB_PAUSED, eventResult);
        }
    }

    public JobDetailsModel takeJobForStopping(String id) {
        synchronized (this) {
            // Returns null when the id is not in the backlog; the BACKLOG row removal is still
            // issued in that case.
            JobDetailsModel jobDetailsModel = backlogJobsDetails.remove(id);

            // Remove job from database
            schedulerApplication.getJobsDao().removeJobDetails(id, JobState.BACKLOG);
            return jobDetailsModel;
        }
    }

    public void putRunningJob(JobDetailsModel jobDetailsModel) {
        runningJobsCachedDetails.put(jobDetailsModel.getSettings().getId(), new JobDetailsCacheModel(new DateTime(DateTimeZone.UTC).getMillis(), jobDetailsModel));

        // Update database if not set to updated within the provided limit
        Long lastJobDaoUpdateMs = lastJobDaoUpdatesMs.get(jobDetailsModel.getSettings().getId());
        // The database write is throttled per job: with an interval of 5000 ms, progress updates
        // arriving every second reach the DAO about once every five seconds, while the in-memory
        // running cache is refreshed on every call. A job with no recorded timestamp is always
        // written on its first call.
        if (lastJobDaoUpdateMs == null || DateTime.now(DateTimeZone.UTC).getMillis() - lastJobDaoUpdateMs > schedulerApplication.getConfiguration().getUpdateDatabaseInterval()) {
            // The timestamp is recorded before the DAO write, so a failing write still suppresses
            // retries until the interval has passed again.
            lastJobDaoUpdatesMs.put(jobDetailsModel.getSettings().getId(), DateTime.now(DateTimeZone.UTC).getMillis());
            if (schedulerApplication.getJobsDao().updateJobDetails(jobDetailsModel, JobState.RUNNING) == 0) {
                schedulerApplication.getJobsDao().addJobDetails(jobDetailsModel, JobState.RUNNING);
            }
            utilizationUpdateJob(jobDetailsModel, false, false);
        }
    }

    /**
     * Moves a job from running to finished: audits and webhooks, worker agent capture, state
     * persistence, dataset auto-archiving, then notifications.
     */
    public void putFinishedJob(JobDetailsModel jobDetailsModel, String remoteAddress) {
        LOGGER.info("Tracking finished " + jobDetailsModel.getSettings());
        JobEvent notificationTrigger = null;
        // Write audit event
        jobDetailsModel.getSettings().setFinishedDate(new DateTime(DateTimeZone.UTC).getMillis());
        // Only jobs still present in the running cache produce the end audit and webhooks, so a
        // second call for the same job after the cache entry is removed does not duplicate them.
        JobDetailsCacheModel runningJobDetailsCache = runningJobsCachedDetails.get(jobDetailsModel.getSettings().getId());
        if (runningJobDetailsCache != null) {
            schedulerApplication.getAuditLogDao().addAuditEvent(
                    new AuditEvent(
                            UidUtils.getRandom(),
                            jobDetailsModel.getSettings().getId(),
                            new DateTime(DateTimeZone.UTC).getMillis(),
                            "N/A",
                            EventType.Type.JOB_ENDED,
                            iu.getFormattedString("JobResource.Status", new LocalizedEnum(jobDetailsModel.getSettings().getExecutionState()).toString()),
                            remoteAddress));

            com.ralravia.automate.utils.models.api.job.Job processingJob = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(new SystemBearerUser(), jobDetailsModel.getSettings());
            // A job-level error is required before a JOB_ERROR webhook is sent; operation errors
            // alone do not trigger it, but when it is sent they are appended as "name - error".
            if (processingJob.getError() != null && processingJob.getError().length() > 0) {
                List<String> errors = new ArrayList<>();
                if (processingJob.getError() != null && processingJob.getError().length() > 0) {
                    errors.add(processingJob.getError());
                }
                if (jobDetailsModel.getOperations() != null) {
                    for (OperationStatus operationStatus : jobDetailsModel.getOperations()) {
                        String error = operationStatus.getError();
                        if (error != null && error.length() > 0) {
                            errors.add(operationStatus.getName() + " - " + error);
                        }
                    }
                }

                JobErrors processingJobErrors = new JobErrors();
                processingJobErrors.setJob(processingJob);
                processingJobErrors.setErrors(errors);
                SchedulerApplication.getInstance().getWebhookWorker().triggerEvent(EventType.Type.JOB_ERROR, processingJobErrors);
            }

            SchedulerApplication.getInstance().getWebhookWorker().triggerEvent(EventType.Type.JOB_ENDED, processingJob);
        }

        // check if any worker agents were assigned to the ended job
        Set<EngineModel> engines = schedulerApplication.getSchedulerEnginesResource().getEngines();
        List<EngineModel> workerAgents = new ArrayList<>();
        List<String> workerAgentIds = new ArrayList<>();
        for (EngineModel engineModel : engines) {
            // Only engines flagged as worker-agent-only and currently reporting this job's id are
            // collected.
            if (engineModel.getWorkerAgentOnly()) {
                if (engineModel.getRunningJobId() != null) {
                    if (engineModel.getRunningJobId().equals(jobDetailsModel.getSettings().getId())) {
                        workerAgents.add(engineModel);
                    }
                }
            }
        }
        // Worker agents are sorted by name so the stored id list has a stable order between runs.
        workerAgents.sort(Comparator.comparing(EngineModel::getName));
        for (EngineModel workerAgent : workerAgents) {
            workerAgentIds.add(workerAgent.getId());
        }
        jobDetailsModel.getSettings().setWorkerAgentIds(workerAgentIds);

        schedulerApplication.getLibraryResource().getLibraryWorkflow(jobDetailsModel.getSettings().getLibraryWorkflowId());

        finishedJobsDetails.put(jobDetailsModel.getSettings().getId(), jobDetailsModel);
        schedulerApplication.getJobsDao().removeJobDetails(jobDetailsModel.getSettings().getId(), JobState.RUNNING);
        runningJobsCachedDetails.remove(jobDetailsModel.getSettings().getId());

        // A disconnected job is recorded as an error; this must happen before the FINISHED upsert
        // so the persisted state is ERROR.
        if (jobDetailsModel.getSettings().getExecutionState().equals(ExecutionState.DISCONNECTED)) {
            jobDetailsModel.getSettings().setExecutionState(ExecutionState.ERROR);
            notificationTrigger = JobEvent.JOB_ERROR;
        }

        if (schedulerApplication.getJobsDao().updateJobDetails(jobDetailsModel, JobState.FINISHED) == 0) {
            schedulerApplication.getJobsDao().addJobDetails(jobDetailsModel, JobState.FINISHED);
        }

        // Clear running log for finished jobs
        setJobRunningLog(jobDetailsModel.getSettings().getId(), new RunningLogEventsModel());

        for (String datasetId : getJobDataSetIds(jobDetailsModel.getSettings())) {
            Dataset dataset = schedulerApplication.getDatasetResource().getDataset(datasetId);
            if (dataset != null) {
                DataRepository dataRepository = schedulerApplication.getDataRepositoryResource().getDataRepository(dataset.getDataRepositoryId());
                if (dataRepository != null) {
                    JobModel jobModel = jobDetailsModel.getSettings();
                    boolean shouldArchive = false;
                    // Archive rules are chosen by severity: error first, then soft error, then
                    // warning, then clean finish; only FINISHED and ERROR states can archive a
                    // dataset.
                    switch (jobModel.getExecutionState()) {
                        case FINISHED:
                            boolean hasWarnings = Boolean.TRUE.equals(jobModel.getHasWarnings());
                            // Reference comparison with Boolean.TRUE matches only the canonical
                            // boxed instance; equals would also match other true instances.
                            boolean hasSoftErrors = jobModel.getHasSoftErrors() == Boolean.TRUE;
                            boolean hasErrors = jobModel.hasError();

                            if (hasErrors) {
                                shouldArchive = Boolean.TRUE.equals(dataRepository.getDatasetAutoArchiveJobError());
                            } else if (hasSoftErrors) {
                                shouldArchive = Boolean.TRUE.equals(dataRepository.getDatasetAutoArchiveJobSoftError());
                            } else if (hasWarnings) {
                                shouldArchive = Boolean.TRUE.equals(dataRepository.getDatasetAutoArchiveJobWarning());
                            } else {
                                shouldArchive = Boolean.TRUE.equals(dataRepository.getDatasetAutoArchive());
                            }
                            break;

                        case ERROR:
                            shouldArchive = Boolean.TRUE.equals(dataRepository.getDatasetAutoArchiveJobError());
                            break;

                        default:
                            shouldArchive = false;
                            break;

                    }

                    if (shouldArchive) {
                        dataset.setState(DatasetState.ARCHIVED);
                        long lastModifiedDate = DateTime.now(DateTimeZone.UTC).getMillis();
                        dataset.setArchivedDate(lastModifiedDate);
                        dataset.setLastModifiedDate(lastModifiedDate);
                        schedulerApplication.getSchedulerConfigurationDao().updateDataset(dataset);

                        // Write audit event
                        schedulerApplication.getAuditLogDao().addAuditEvent(
                                new AuditEvent(
                                        UidUtils.getRandom(),
                                        dataset.getId(),
                                        new DateTime(DateTimeZone.UTC).getMillis(),
                                        "N/A",
                                        EventType.Type.DATA_SET_ARCHIVED,
                                        iu.getFormattedString("DatasetResource.AuditLog.DataSet.Name", dataset.getName()),
                                        remoteAddress));
                        schedulerApplication.getWebhookWorker().triggerEvent(EventType.Type.DATA_SET_ARCHIVED, dataset);
                    }
                }
                // The matter's dataset listing cache is reset for every dataset that exists,
                // whether or not it was archived.
                ResponseCache.getInstance().resetKeyId(CacheKey.MATTER_DATASETS, dataset.getMatterId());
            }
        }

        // Later states override the DISCONNECTED trigger set earlier; since that state was
        // rewritten to ERROR, this chain yields JOB_ERROR again.
        if (jobDetailsModel.getSettings().getExecutionState().equals(ExecutionState.FINISHED)) {
            if (jobDetailsModel.getSettings().hasError()) {
                notificationTrigger = JobEvent.JOB_ERROR;
            } else {
                if (jobDetailsModel.getSettings().getHasSoftErrors() == Boolean.TRUE) {
                    notificationTrigger = JobEvent.JOB_FINISHED_WITH_SOFT_ERRORS;
                } else if (jobDetailsModel.getSettings().getHasWarnings() == Boolean.TRUE) {
                    notificationTrigger = JobEvent.JOB_FINISHED_WITH_WARNINGS;
                } else {
                    notificationTrigger = JobEvent.JOB_FINISHED_SUCCESSFULLY;
                }
            }
        } else if (jobDetailsModel.getSettings().getExecutionState().equals(ExecutionState.STOPPED)) {
            notificationTrigger = JobEvent.JOB_STOPPED;
        } else if (jobDetailsModel.getSettings().getExecutionState().equals(ExecutionState.CANCELLED)) {
            notificationTrigger = JobEvent.JOB_CANCELED;
        } else if (jobDetailsModel.getSettings().getExecutionState().equals(ExecutionState.ERROR)) {
            notificationTrigger = JobEvent.JOB_ERROR;
        }

        utilizationUpdateJob(jobDetailsModel, false, false);
        if (jobDetailsModel.getSettings().getScheduleId() != null) {
            schedulerApplication.getScheduleResource().updateRunState(jobDetailsModel.getSettings());
        }

        // Finished jobs are archived as part of every completion, so the finished map and table
        // are trimmed here rather than by a separate task.
        archiveFinishedJobs("N/A");

        // Fire notification event
        if (notificationTrigger != null) {
            schedulerApplication.getNotificationsHandler().triggerNotificationEvent(jobDetailsModel, notificationTrigger);
            schedulerApplication.getScheduleWorker().triggerJobEvent(jobDetailsModel, notificationTrigger);
        }
    }

    private void archiveJob(String jobId) {
        // The finished-job entry is removed from memory and all of its job table rows are deleted
        // before the archive upsert; the execution log and MIME statistics are migrated afterwards
        // using the same id.
        JobDetailsModel lastFinishedJobDetails = finishedJobsDetails.remove(jobId);
        schedulerApplication.getJobsDao().removeJobDetails(jobId);
        if (schedulerApplication.getJobsArchiveDao().updateJobDetails(lastFinishedJobDetails, JobState.ARCHIVED) == 0) {
            schedulerApplication.getJobsArchiveDao().addJobDetails(lastFinishedJobDetails, JobState.ARCHIVED);
        }
        migrateJobExecutionLogToArchive(jobId);
        migrateJobOperationMimeStats(jobId);
    }
	
	// ***
	// *** Schedule Timer Hooks
	// ***
	
	public void submitStagingJobsWithAutoSubmit()
	{
		synchronized(this)
		{
			// Check for staging jobs that might need to be auto submitted
			for (JobDetailsModel jobDetailsModel : backlogJobsDetails.values())
			{
				// Only jobs still in staging are considered; a job with the CannotSubmit warning
				// is skipped until that warning is cleared, even after its auto-submit time.
				if (jobDetailsModel.getSettings().getInStaging())
				{
					// Get current time in milliseconds
					long millis = new DateTime(DateTimeZone.UTC).getMillis();
					// Check if we have reached the auto submission date
					if (jobDetailsModel.getSettings().getAutoSubmitOnDate() != null && jobDetailsModel.getSettings().getAutoSubmitOnDate() <= millis &&
						(jobDetailsModel.getSettings().getWarnings() == null || !jobDetailsModel.getSettings().getWarnings().contains(iu.getString("JobResource.Warnings.CannotSubmit"))))
					{
						// Auto submit the job by moving it to the backlog with the user who staged the job
						LOGGER.info("Auto-submitting " + jobDetailsModel);
						String jobStaggedByUserId = jobDetailsModel.getSettings().getStagedUserId();

						// With no staging user id, or a user the security DAO can no longer
						// resolve, the job stays in staging and is checked again on the next run.
						if(jobStaggedByUserId != null)
						{
							OfflineUser offlineUser = schedulerApplication.getSecurityDao().getOfflineUser(jobStaggedByUserId);

							if(offlineUser != null)
							{
								OfflineBearerUser user = new OfflineBearerUser(offlineUser);
								Response mobJobToBacklogResponse = sendProcessingJobCommand(user, null, null, jobDetailsModel.getSettings().getId(),
									new JobCommand(Command.MOVE_TO_BACKLOG));
								// A non-200 response throws out of the loop, so any staged jobs
								// after this one are not auto-submitted in this run.
								if (mobJobToBacklogResponse.getStatus() != 200)
								{
									throw new IllegalStateException(mobJobToBacklogResponse.getStatusInfo().getReasonPhrase());
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Archives finished jobs first by count and then by age, writing an audit event and firing a
	 * JOB_ARCHIVED webhook for each one. The remote address is only recorded in the audit events.
	 */
	public void archiveFinishedJobs(String remoteAddress)
	{
		// Locks on the archive DAO rather than on this resource, so archiving is serialized with
		// other users of that DAO but not with the staging auto-submit hook, which locks on this.
		synchronized(schedulerApplication.getJobsArchiveDao())
		{
			// If the finished list is greater than the archive max, move jobs until there are that many in the finished list.
			List<JobDetailsModel> finishedList = new ArrayList<>();
			finishedList.addAll(finishedJobsDetails.values());
			// Sorts newest first by last state change, so the oldest finished job is at the end of
			// the list; both loops below archive from the end and remove that entry, which keeps
			// finishedList aligned with the jobs still in finishedJobsDetails.
			finishedList.sort(Comparator.comparing(o1 -> -1 * o1.getSettings().getLastStateChangedDate()));

			int maxFinishedJobs = schedulerApplication.getConfiguration().getArchiveJobsPastCount();
			// A negative limit turns off count-based archiving; zero archives every finished job.
			if (maxFinishedJobs >= 0 && finishedJobsDetails.size() > maxFinishedJobs)
			{
				// Relies on archiveJob shrinking finishedJobsDetails by one on each pass, so the
				// loop ends when exactly maxFinishedJobs remain, e.g. 12 finished with a limit of
				// 10 archives the two oldest.
				while (finishedJobsDetails.size() > maxFinishedJobs)
				{
					JobDetailsModel lastFinishedJobDetails = finishedList.get(finishedList.size() - 1);
					DateTime lastChangedDateTime = new DateTime(lastFinishedJobDetails.getSettings().getLastStateChangedDate());
					LOGGER.info("Archiving #" + finishedList.size() + " " + lastFinishedJobDetails.getSettings() +
						" with last changed on " + lastChangedDateTime);
					// Add audit event
					schedulerApplication.getAuditLogDao().addAuditEvent(new AuditEvent(UidUtils.getRandom(), lastFinishedJobDetails.getSettings().getId(),
						new DateTime(DateTimeZone.UTC).getMillis(), "N/A", EventType.Type.JOB_ARCHIVED, "", remoteAddress));
					// Archive the job
					archiveJob(lastFinishedJobDetails.getSettings().getId());
					finishedList.remove(finishedList.size() - 1);
					com.ralravia.automate.utils.models.api.job.Job eventResult = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(new SystemBearerUser(),
							lastFinishedJobDetails.getSettings());
					schedulerApplication.getWebhookWorker().triggerEvent(EventType.Type.JOB_ARCHIVED, eventResult);
				}
			}
			
			// If the finished list has jobs that are older than the archive max age, move them to the job archive.
			long maxJobAge = schedulerApplication.getConfiguration().getArchiveJobsPastDuration();
			// A negative age turns off age-based archiving. This pass runs after the count pass,
			// so it only sees jobs that survived the count limit.
			if (maxJobAge >= 0)
			{
				// Stops at the first job younger than the age limit; because the list is sorted
				// newest first, every job left before it is younger too. The loop condition relies
				// on archiveJob removing the job from finishedJobsDetails, otherwise an empty
				// finishedList would throw on the get below.
				while (finishedJobsDetails.size() > 0)
				{
					JobDetailsModel lastFinishedJobDetails = finishedList.get(finishedList.size() - 1);
					long lastChangeMillis = new DateTime(lastFinishedJobDetails.getSettings().getLastStateChangedDate()).getMillis();
					long elapsedMillis = DateTime.now(DateTimeZone.UTC).getMillis() - lastChangeMillis;
					// Elapsed time is in milliseconds and the limit is compared in seconds, e.g.
					// 90,500 ms elapsed against a limit of 90 gives 90, which is not below 90, so
					// the job is archived.
					if (elapsedMillis / 1000 < maxJobAge)
					{
						break;
					}
					LOGGER.info("Archiving #" + finishedList.size() + " " + lastFinishedJobDetails.getSettings() +
						" with age " + elapsedMillis + " ms");
					// Add audit event
					schedulerApplication.getAuditLogDao().addAuditEvent(new AuditEvent(UidUtils.getRandom(), lastFinishedJobDetails.getSettings().getId(),
						new DateTime(DateTimeZone.UTC).getMillis(), "N/A", EventType.Type.JOB_ARCHIVED, "", remoteAddress));
					archiveJob(lastFinishedJobDetails.getSettings().getId());
					finishedList.remove(finishedList.size() - 1);
					com.ralravia.automate.utils.models.api.job.Job eventResult = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(new SystemBearerUser(),
							lastFinishedJobDetails.getSettings());
					schedulerApplication.getWebhookWorker().triggerEvent(EventType.Type.JOB_ARCHIVED, eventResult);
				}
			}
		}
	}

	// ***
	// *** User Interface Endpoints
	// ***
	
	private void sortList(List<JobDetailsModel> list, JobQueueSortSettings sortSettings)
	{
		if (list == null || sortSettings == null || sortSettings.getSortField() == null)
		{
			return;
		}

		switch (sortSettings.getSortField())
		{
			case SUBMISSION_DATE:
				list.sort(Comparator.comparing(o -> o.getSettings().getResubmittedDate()));
				break;
			case PRIORITY_SUBMISSION_DATE:
				// Higher priority comes first; jobs with equal priority are ordered by earliest
				// resubmission date.
				list.sort((o1, o2) -> {
					int priorityComparison = ((Integer) o2.getSettings().getPriority().getInt())
							.compareTo(o1.getSettings().getPriority().getInt());
					if (priorityComparison == 0)
						return o1.getSettings().getResubmittedDate().compareTo(o2.getSettings().getResubmittedDate());
					return priorityComparison;
				});
				break;
			case CHANGED_DATE:
				list.sort(Comparator.comparing(o -> o.getSettings().getLastStateChangedDate()));
				break;
			case PRIORITY_CHANGED_DATE:
				list.sort((o1, o2) -> {
					int priorityComparison = ((Integer) o2.getSettings().getPriority().getInt())
							.compareTo(o1.getSettings().getPriority().getInt());
					if (priorityComparison == 0)
						return o1.getSettings().getLastStateChangedDate().compareTo(o2.getSettings().getLastStateChangedDate());
					return priorityComparison;
				});
				break;
		}

		// Reversal is applied after the field sort, so for the priority orders it also puts the
		// lowest priority first.
		if (JobQueueSortSettings.Order.REVERSED.equals(sortSettings.getSortOrder()))
		{
			Collections.reverse(list);
		}
	}


	/**
	 * Builds the job list shown to one user: backlog jobs, then running jobs, then finished jobs,
	 * each sorted by that user's setting for its queue and filtered to jobs the user has VIEW
	 * permission on.
	 */
	public List<com.ralravia.automate.utils.models.api.job.Job> getJobsVisibleBy(BearerUser user)
	{
		// These will store all the jobs and their models
		List<com.ralravia.automate.utils.models.api.job.Job> results = new ArrayList<>();

		// Append backlog jobs
		List<JobDetailsModel> backLogList = new ArrayList<>();
		backLogList.addAll(backlogJobsDetails.values());
		JobQueueSortSettings sortSettings = schedulerApplication.getUserSettingsResource().getUserCategorySetting(
				user.getName(), "JOB_QUEUE_SORT", JobQueueSortSettings.Queue.BACKLOG.name(),
				JobQueueSortSettings.class);
		sortList(backLogList, sortSettings);

		List<JobModel> runningOrInitializedJobs = getRunningOrInitializingJobs();
		// Locks and synchronized matters are collected once from the running and initializing
		// jobs, and each backlog job is then checked against them.
		Set<String> activeLocks = getActiveParameterLocks(runningOrInitializedJobs);
		Set<String> activeSynchronizedMatterIds = getSynchronizedMatterIds(runningOrInitializedJobs);
		for (JobDetailsModel jobDetailsModel : backLogList)
		{
			JobModel jobModel = jobDetailsModel.getSettings();
			resolveJobNames(jobModel);
			jobModel = new JobModel(jobDetailsModel.getSettings(), true, false);
			com.ralravia.automate.utils.models.api.job.Job result = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, jobModel);

			if (result.getUserPermissions().contains(Permission.VIEW))
			{
				// Lock flags are only worked out for backlog jobs not yet tied to an engine.
				if(jobDetailsModel.getSettings().getEngineId() == null || jobDetailsModel.getSettings().getEngineId().length() == 0)
				{
					for (Parameter parameterModel : jobDetailsModel.getSettings().getSessionParameters())
					{
						if (parameterModel.isLock())
						{
							if (parameterModel.getValue() != null && parameterModel.getValue().length() > 0)
							{
								// A lock is keyed by parameter name and value, e.g. name "X" with
								// value "7" gives "X:7". Empty values never block.
								String lockName = parameterModel.getName() + ":" + parameterModel.getValue();
								if (activeLocks.contains(lockName))
								{
									result.setParameterLock(true);
									break;
								}
							}
						}
					}

					String matterId = jobDetailsModel.getSettings().getMatterId();
					com.ralravia.automate.utils.models.api.client.Matter matter = schedulerApplication.getClientResource().getMatter(matterId);
					// A matter is synchronized if its own flag is set or the configuration
					// synchronizes all matters; a null matter never sets the matter lock.
					if (matter != null && ((matter.getSynchronizeJobs() != null && matter.getSynchronizeJobs()) ||
							schedulerApplication.getConfiguration().getSynchronizeJobsOnAllMatters()))
					{
						if (activeSynchronizedMatterIds.contains(matter.getId()))
						{
							result.setMatterLock(true);
						}
					}
				}

				if(result.getEngineId() != null)
				{
					EngineModel jobEngine = schedulerApplication.getSchedulerEnginesResource().getEngineFromId(result.getEngineId());
					result.setEngineHasWarnings(
					jobEngine != null &&
						jobEngine.getError() != null &&
						jobEngine.getError().length() > 0);
				}

				List<JobRequiredProfile> missingRequiredProfiles = getMissingRequiredProfiles(jobModel.getLibraryWorkflowId(), result.getExecutionProfileId());
				if(missingRequiredProfiles != null)
				{
					for (JobRequiredProfile profile : missingRequiredProfiles)
					{
						if(profile.getMissing())
						{
							result.setMissingRequiredProfiles(true);
							break;
						}
					}
				}

				resolveJobNames(result);

				results.add(result);
			}
		}

		// Append running jobs
		List<JobDetailsModel> cacheList = new ArrayList<>();
		for (String id : runningJobsCachedDetails.keySet())
		{
			JobDetailsCacheModel jobDetailsCacheModel = runningJobsCachedDetails.get(id);
			cacheList.add(jobDetailsCacheModel.getJobDetailsModel());

			// Check timeout
			long remainingMs = jobDetailsCacheModel.getCreationDate() + schedulerApplication.getConfiguration().getJobDisconnectedTimeout() -
					new DateTime(DateTimeZone.UTC).getMillis();
			boolean isStale = remainingMs <= 0;

			// Update the disconnected status
			if (isStale)
			{
				// Logs only on the transition into DISCONNECTED, so repeated calls do not log the
				// same disconnect again.
				if (jobDetailsCacheModel.getJobDetailsModel().getSettings().getExecutionState() != ExecutionState.DISCONNECTED)
				{
					String engineId = jobDetailsCacheModel.getJobDetailsModel().getSettings().getEngineId();
					LOGGER.error(jobDetailsCacheModel.getJobDetailsModel().getSettings().toString() +
						" on engine " + engineId +
						" got disconnected. Last status received at " + jobDetailsCacheModel.getCreationDate() +
						". Current time is " + new DateTime(DateTimeZone.UTC).getMillis() + ". ");

					String jobServerId = jobDetailsCacheModel.getJobDetailsModel().getSettings().getServerId();
					ServerWorker serverWorker = schedulerApplication.getServerResource().getServerWorkers().get(jobServerId);
					if (serverWorker != null)
					{
						serverWorker.logServerTimingInfo();
					}
				}
				jobDetailsCacheModel.getJobDetailsModel().getSettings().setExecutionState(ExecutionState.DISCONNECTED);
			}
			else
			{
				if (jobDetailsCacheModel.getJobDetailsModel().getSettings().getExecutionState() == ExecutionState.DISCONNECTED)
				{
					String engineId = jobDetailsCacheModel.getJobDetailsModel().getSettings().getEngineId();
					LOGGER.warn(jobDetailsCacheModel.getJobDetailsModel().getSettings().toString() +
						" on engine " + engineId +
						" reconnected.");
				}
				// A fresh status puts the job back to RUNNING unless it is pausing, stopping,
				// paused or stopped, so a reconnect does not undo a user's pause or stop.
				if (!jobDetailsCacheModel.getJobDetailsModel().getSettings().getExecutionState().equals(ExecutionState.PAUSING) &&
					!jobDetailsCacheModel.getJobDetailsModel().getSettings().getExecutionState().equals(ExecutionState.STOPPING) &&
					!jobDetailsCacheModel.getJobDetailsModel().getSettings().getExecutionState().equals(ExecutionState.PAUSED) &&
					!jobDetailsCacheModel.getJobDetailsModel().getSettings().getExecutionState().equals(ExecutionState.STOPPED))
				{
					jobDetailsCacheModel.getJobDetailsModel().getSettings().setExecutionState(ExecutionState.RUNNING);
				}
			}
		}
		sortSettings = schedulerApplication.getUserSettingsResource().getUserCategorySetting(
				user.getName(), "JOB_QUEUE_SORT", JobQueueSortSettings.Queue.RUNNING.name(),
				JobQueueSortSettings.class);
		sortList(cacheList, sortSettings);

		Set<EngineModel> engines = schedulerApplication.getSchedulerEnginesResource().getEngines();
		for (JobDetailsModel jobDetailsModel : cacheList)
		{
			// Confidential fields are kept for the submitter, the stager, or a user with
			// VIEW_SENSITIVE; for anyone else the copied model hides them.
			boolean userIsOwnerOrIgnoreConfidential = jobDetailsModel.getSettings().getSubmittedBy() != null
					&& jobDetailsModel.getSettings().getSubmittedBy().equals(user.getName());
			if (jobDetailsModel.getSettings().getStagedBy() != null
					&& jobDetailsModel.getSettings().getStagedBy().equals(user.getName()))
				userIsOwnerOrIgnoreConfidential = true;
			JobModel jobModel = jobDetailsModel.getSettings();
			com.ralravia.automate.utils.models.api.job.Job result = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user,
					jobModel);

			if (result.getUserPermissions().contains(Permission.VIEW_SENSITIVE))
				userIsOwnerOrIgnoreConfidential = true;

			jobModel = new JobModel(jobDetailsModel.getSettings(), true, !userIsOwnerOrIgnoreConfidential);

			List<String> workerAgentIds = new ArrayList<>();
			List<EngineModel> workerAgents = new ArrayList<>();
			for (EngineModel engineModel : engines)
			{
				if (engineModel.getWorkerAgentOnly() &&
					engineModel.getRunningJobId() != null &&
					engineModel.getRunningJobId().equals(jobModel.getId()))
					workerAgents.add(engineModel);
			}
			// Worker agents are sorted by name so the id list comes out in a stable order.
			workerAgents.sort(Comparator.comparing(EngineModel::getName));
			for (EngineModel workerAgent : workerAgents)
				workerAgentIds.add(workerAgent.getId());
			jobModel.setWorkerAgentIds(workerAgentIds);

			// Permissions are computed again on the copied model, which is the one returned to the
			// user.
			result = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, jobModel);
			if (result.getUserPermissions().contains(Permission.VIEW))
			{
				resolveJobNames(result);
				results.add(result);
			}
		}

		// Append finished jobs
		List<JobDetailsModel> finishedList = new ArrayList<>();
		finishedList.addAll(finishedJobsDetails.values());
		sortSettings = schedulerApplication.getUserSettingsResource().getUserCategorySetting(
				user.getName(), "JOB_QUEUE_SORT", JobQueueSortSettings.Queue.FINISHED.name(),
				JobQueueSortSettings.class);
		sortList(finishedList, sortSettings);

		for (JobDetailsModel jobDetailsModel : finishedList)
		{
			// A finished job cannot still be stopping or disconnected, so both states are shown as
			// ERROR. This writes to the stored model, not only to the returned copy.
			if (jobDetailsModel.getSettings().getExecutionState().equals(ExecutionState.STOPPING))
				jobDetailsModel.getSettings().setExecutionState(ExecutionState.ERROR);
			if (jobDetailsModel.getSettings().getExecutionState().equals(ExecutionState.DISCONNECTED))
				jobDetailsModel.getSettings().setExecutionState(ExecutionState.ERROR);
			
			boolean userIsOwnerOrIgnoreConfidential = jobDetailsModel.getSettings().getSubmittedBy() != null
					&& jobDetailsModel.getSettings().getSubmittedBy().equals(user.getName());
			if (jobDetailsModel.getSettings().getStagedBy() != null
					&& jobDetailsModel.getSettings().getStagedBy().equals(user.getName()))
				userIsOwnerOrIgnoreConfidential = true;
			JobModel jobModel = jobDetailsModel.getSettings();
			com.ralravia.automate.utils.models.api.job.Job result = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user,
					jobModel);
			if (result.getUserPermissions().contains(Permission.VIEW_SENSITIVE))
				userIsOwnerOrIgnoreConfidential = true;
			jobModel = new JobModel(jobDetailsModel.getSettings(), true, !userIsOwnerOrIgnoreConfidential);
			
			result = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, jobModel);
			if (result.getUserPermissions().contains(Permission.VIEW))
			{
				resolveJobNames(result);
				results.add(result);
			}
		}

		for (com.ralravia.automate.utils.models.api.job.Job jobModel : results)
		{
			// References to execution profiles or resource pools that no longer exist are cleared
			// on the returned jobs only.
			if(jobModel.getExecutionProfileId() != null &&
					schedulerApplication.getExecutionProfileResource().getExecutionProfile(jobModel.getExecutionProfileId()) == null)
			{
				jobModel.setExecutionProfileId(null);
			}

			if(jobModel.getResourcePoolId() != null &&
					schedulerApplication.getResourcePoolResource().getResourcePool(jobModel.getResourcePoolId()) == null)
			{
				jobModel.setResourcePoolId(null);
			}
			resolveJobUserComments(user, jobModel);
		}
		return results;
	}

    @io.swagger.v3.oas.annotations.Operation(tags = {"Jobs",
            "Job Submission"},
                                             operationId = "ListJobs",
                                             summary = "List Jobs",
                                             description = "List all non-archived jobs",
                                             responses = {
                                                     @ApiResponse(description = "The list of jobs",
                                                                  content = @Content(
                                                                                     array = @ArraySchema(schema = @Schema(implementation = ConciseObject.class)))) })
    @io.swagger.v3.oas.annotations.security.SecurityRequirement(name = "Bearer_Token")

    @GET
    @Path("/list")
    @Produces(MediaType.APPLICATION_JSON)
    public Response listJobs(
                             @io.swagger.v3.oas.annotations.Parameter(hidden = true) @Auth BearerUser user,
                             @io.swagger.v3.oas.annotations.Parameter(hidden = true) @javax.ws.rs.core.Context HttpServletRequest request,
                             @io.swagger.v3.oas.annotations.Parameter(description = "The max number of items to return") @QueryParam("maxCount") Integer maxCount
                             )
    {
        // The licence check runs before any job data is read, and it applies to both list
        // endpoints.
        schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER_STANDARD);
        // maxCount is passed through as is, and it may be null when the query parameter is absent.
        List<ConciseObject> response = ResponseUtils.getConciseList(getJobsVisibleBy(user), maxCount);

        // The hash is computed over the exact entity being returned, so the ETag changes whenever
        // any visible job changes.
        String lastHash = ResponseCache.getInstance().hashObject(response);
        try
        {
            // When the cache reports a response for this hash and request, that response is
            // returned as is. Otherwise a CacheException falls through to a full 200 response
            // carrying the ETag.
            return ResponseCache.getInstance().getResponse(lastHash, request);
        }
        catch (CacheException e)
        {
            return Response.status(Response.Status.OK)
                           .header("ETag", lastHash)
                           .type(MediaType.APPLICATION_JSON_TYPE)
                           .entity(response)
                           .build();
        }

    }

    @io.swagger.v3.oas.annotations.Operation(tags = "Jobs",
                                             operationId = "GetJobs",
                                             summary = "Get Jobs",
                                             description = "Get full information of all non-archived jobs. This"
                                                           + " method returns a large amount of data. Instead, "
                                                           + "use ListJobs to get a list of job IDs and GetJob "
                                                           + "to get full information for a specific job",
                                             responses = {
                                                     @ApiResponse(description = "The list of jobs",
                                                                  content = @Content(
                                                                                     array = @ArraySchema(schema = @Schema(implementation = com.ralravia.automate.utils.models.api.job.Job.class)))) })
    @io.swagger.v3.oas.annotations.security.SecurityRequirement(name = "Bearer_Token")

    @GET
    @Produces({MediaType.APPLICATION_JSON})
    public Response getProcessingJobs(@io.swagger.v3.oas.annotations.Parameter(hidden = true) @Auth BearerUser user,
                                      @io.swagger.v3.oas.annotations.Parameter(hidden = true) @javax.ws.rs.core.Context HttpServletRequest request
                                      )
    {
        schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER_STANDARD);
        // Every visible job is returned with no count limit, unlike the /list endpoint.
        List<com.ralravia.automate.utils.models.api.job.Job> response = getJobsVisibleBy(user);

        String lastHash = ResponseCache.getInstance().hashObject(response);
        try
        {
            return ResponseCache.getInstance().getResponse(lastHash, request);
        }
        catch (CacheException e)
        {
            return Response.status(Response.Status.OK)
                           .header("ETag", lastHash)
                           .type(MediaType.APPLICATION_JSON_TYPE)
                           .entity(response)
                           .build();
        }
    }

    private void resolveJobUserComments(BearerUser user, com.ralravia.automate.utils.models.api.job.Job jobModel)
    {
        // The latest comment is attached only for full view. A user whose permissions include
        // VIEW_LIMITED gets no comment, even when VIEW is also present.
        if(jobModel.getUserPermissions().contains(Permission.VIEW) && !jobModel.getUserPermissions().contains(Permission.VIEW_LIMITED))
        {
            UserComment latestUserComment = schedulerApplication.getUserCommentResource().getLatestUserCommentForObject(jobModel.getId());
            if (latestUserComment != null)
            {
                // The comment takes on the job's permission set for this user. The viewer ids are
                // then cleared so they are not returned to the caller.
                latestUserComment = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, latestUserComment, jobModel.getUserPermissions());
                latestUserComment.setViewedByUserIds(null);
                jobModel.setLastUserComment(latestUserComment);
            }
        }
    }

    private void resolveJobNames(com.ralravia.automate.utils.models.api.job.Job jobModel)
    {
        // Unlike the JobModel overload, a null matter id leaves any existing matter and client
        // names and references as they were.
        if (jobModel.getMatterId() != null)
        {
            com.ralravia.automate.utils.models.api.client.Matter matter = schedulerApplication.getClientResource().getMatter(jobModel.getMatterId());
            com.ralravia.automate.utils.models.api.client.Client client = null;

            if (matter != null)
            {
                jobModel.setMatterName(matter.getName());
                jobModel.setMatterReference(matter.getReference());
                // The client is looked up only through a matter that resolved. An unknown matter
                // therefore also clears the client fields.
                client = schedulerApplication.getClientResource().getClient(matter.getClientId());
            }
            else
            {
                jobModel.setMatterName(null);
                jobModel.setMatterReference(null);
            }

            if (client != null)
            {
                jobModel.setClientName(client.getName());
                jobModel.setClientReference(client.getReference());
            }
            else
            {
                jobModel.setClientName(null);
                jobModel.setClientReference(null);
            }
        }

        // For each id below, a null id or an id that no longer resolves clears the matching name,
        // so names never go stale.
        if (jobModel.getLibraryWorkflowId() != null)
        {
            com.ralravia.automate.utils.models.api.workflowlibrary.Workflow workflowModel = schedulerApplication.getLibraryResource().getLibraryWorkflow(jobModel.getLibraryWorkflowId());
            WorkflowLibrary workflowLibrary = null;

            if (workflowModel != null)
            {
                jobModel.setLibraryWorkflowName(workflowModel.getName());
                workflowLibrary = schedulerApplication.getLibraryResource().getWorkflowLibrary(workflowModel.getLibraryId());
            }
            else
            {
                jobModel.setLibraryWorkflowName(null);
            }

            if (workflowLibrary != null)
            {
                jobModel.setLibraryName(workflowLibrary.getName());
            }
            else
            {
                jobModel.setLibraryName(null);
            }
        }
        else
        {
            jobModel.setLibraryWorkflowName(null);
            jobModel.setLibraryName(null);
        }

        if (jobModel.getResourcePoolId() != null)
        {
            ResourcePoolModel resourcePool = schedulerApplication.getResourcePoolResource().getResourcePool(jobModel.getResourcePoolId());
            if (resourcePool != null)
            {
                jobModel.setResourcePoolName(resourcePool.getName());
            }
            else
            {
                jobModel.setResourcePoolName(null);
            }
        }
        else
        {
            jobModel.setResourcePoolName(null);
        }

        if (jobModel.getExecutionProfileId() != null)
        {
            ExecutionProfileModel executionProfile = schedulerApplication.getExecutionProfileResource().getExecutionProfile(jobModel.getExecutionProfileId());
            if (executionProfile != null)
            {
                jobModel.setExecutionProfileName(executionProfile.getName());
            }
            else
            {
                jobModel.setExecutionProfileName(null);
            }
        }
        else
        {
            jobModel.setExecutionProfileName(null);
        }

        if (jobModel.getServerId() != null)
        {
            com.ralravia.automate.utils.models.api.server.Server server = schedulerApplication.getServerResource().getServerWithId(jobModel.getServerId());
            if (server != null)
            {
                jobModel.setServerName(server.getName());
            }
            else
            {
                jobModel.setServerName(null);
            }
        }
        else
        {
            jobModel.setServerName(null);
        }

        if (jobModel.getEngineId() != null)
        {
            EngineModel engineModel = schedulerApplication.getSchedulerEnginesResource().getEngineFromId(jobModel.getEngineId());
            if (engineModel != null)
            {
                jobModel.setEngineName(engineModel.getName());
            }
            else
            {
                jobModel.setEngineName(null);
            }
        }
        else
        {
            jobModel.setEngineName(null);
        }

        if (jobModel.getScheduleId() != null)
        {
            Schedule schedule = schedulerApplication.getScheduleResource().getSchedule(jobModel.getScheduleId());
            if (schedule != null)
            {
                jobModel.setScheduleName(schedule.getName());
            }
            else
            {
                jobModel.setScheduleName(null);
            }
        }
        else
        {
            jobModel.setScheduleName(null);
        }
    }

    /**
     * This clears only the name fields. The matter and client references are left set.
     */
    public void resetJobNames(com.ralravia.automate.utils.models.api.job.Job job)
    {
        job.setMatterName(null);
        job.setClientName(null);
        job.setLibraryName(null);
        job.setLibraryWorkflowName(null);
        job.setEngineName(null);
        job.setScheduleName(null);

        job.setServerName(null);
        job.setExecutionProfileName(null);
        job.setResourcePoolName(null);
    }

    /**
     * Unlike the private overload, this one leaves library, workflow and schedule names untouched.
     */
    public void resolveJobNames(JobModel jobModel)
    {
        if (jobModel.getMatterId() != null)
        {
            com.ralravia.automate.utils.models.api.client.Matter matter = schedulerApplication.getClientResource().getMatter(jobModel.getMatterId());
            com.ralravia.automate.utils.models.api.client.Client client = null;

            if (matter != null)
            {
                jobModel.setMatterName(matter.getName());
                jobModel.setMatterReference(matter.getReference());
                client = schedulerApplication.getClientResource().getClient(matter.getClientId());
            }
            else
            {
                jobModel.setMatterName(null);
                jobModel.setMatterReference(null);
            }

            if (client != null)
            {
                jobModel.setClientName(client.getName());
                jobModel.setClientReference(client.getReference());
            }
            else
            {
                jobModel.setClientName(null);
                jobModel.setClientReference(null);
            }
        }
        else
        {
            jobModel.setMatterName(null);
            jobModel.setMatterReference(null);
            jobModel.setClientName(null);
            jobModel.setClientReference(null);
        }

        if (jobModel.getResourcePoolId() != null)
        {
            ResourcePoolModel resourcePool = schedulerApplication.getResourcePoolResource().getResourcePool(jobModel.getResourcePoolId());
            if (resourcePool != null)
            {
                jobModel.setResourcePoolName(resourcePool.getName());
            }
            else
            {
                jobModel.setResourcePoolName(null);
            }
        }
        else
        {
            jobModel.setResourcePoolName(null);
        }

        if (jobModel.getExecutionProfileId() != null)
        {
            ExecutionProfileModel executionProfile = schedulerApplication.getExecutionProfileResource().getExecutionProfile(
                    jobModel.getExecutionProfileId());
            if (executionProfile != null)
            {
                jobModel.setExecutionProfileName(executionProfile.getName());
            }
            else
            {
                jobModel.setExecutionProfileName(null);
            }
        }
        else
        {
            jobModel.setExecutionProfileName(null);
        }

        // Here a server or engine id that does not resolve leaves the previous name in place. Only
        // a null id clears it.
        if (jobModel.getServerId() != null)
        {
            com.ralravia.automate.utils.models.api.server.Server server = schedulerApplication.getServerResource().getServerWithId(jobModel.getServerId());
            if (server != null)
            {
                jobModel.setServerName(server.getName());
            }
        }
        else
        {
            jobModel.setServerName(null);
        }

        if (jobModel.getEngineId() != null)
        {
            EngineModel engineModel = schedulerApplication.getSchedulerEnginesResource().getEngineFromId(jobModel.getEngineId());
            if (engineModel != null)
            {
                jobModel.setEngineName(engineModel.getName());
            }
        }
        else
        {
            jobModel.setEngineName(null);
        }
    }

    /**
     * Normalize the job parameters, so that they will be displayed in the
     * same order as those passed to the executor.
     * First all the recognized workflow parameters will show in the order they were submitted,
     * followed by a separator
     * Then will show all the paramaters for each first level operation, in the order they will be executed
     * At the end will show all the other paramaters in alphabetical order
     * @param jobModel JobModel
     * @param workflow Workflow
     */
    private void normalizeJobParameters(JobModel jobModel,
                                        com.ralravia.automate.utils.models.api.workflowlibrary.Workflow workflow)
    {
        // The TreeMap is keyed by name, so with duplicate names only the last submitted parameter
        // gets its type copied from the workflow. Both copies still go through the ordering loop
        // below.
        Map<String, Parameter> submittedJobParameters = new TreeMap<>();
        for (Parameter submittedJobParameter : jobModel.getSessionParameters())
        {
            submittedJobParameters.put(submittedJobParameter.getName(), submittedJobParameter);
        }

        Set<String> workflowParameterNames = new HashSet<>();
        for (Parameter workflowParameter : workflow.getSessionParameters())
        {
            workflowParameterNames.add(workflowParameter.getName());
            Parameter submittedJobParameter = submittedJobParameters.get(workflowParameter.getName());
            if (submittedJobParameter != null)
            {
                // The submitted parameter's type is overwritten with the workflow's type, and this
                // change is kept on the job even when the list is not reordered.
                submittedJobParameter.setParameterType(workflowParameter.getParameterType());
            }
        }

        List<Parameter> workflowParameters = new ArrayList<>();
        List<Parameter> additionalParameters = new ArrayList<>();
        boolean additionalParametersContainSeparator = false;
        for (Parameter submittedParameter : jobModel.getSessionParameters())
        {
            // Workflow parameters keep the order in which they were submitted, not the workflow's
            // order.
            if (workflowParameterNames.contains(submittedParameter.getName()))
            {
                workflowParameters.add(submittedParameter);
                continue;
            }

            if (ParameterType.SEPARATOR.equals(submittedParameter.getParameterType()))
            {
                additionalParametersContainSeparator = true;
            }
            additionalParameters.add(submittedParameter);
        }

        // Normalization only happens when at least one submitted parameter is not a workflow
        // parameter and none of those extras is already a separator. A separator among them means
        // the list has been normalized before, so it is left untouched and running twice is a
        // no-op.
        if (!additionalParametersContainSeparator && additionalParameters.size() > 0) // No separator among the additional parameters
        {
            List<Parameter> normalizedParameters = new ArrayList<>();
            normalizedParameters.addAll(workflowParameters);

            // The separator is built here and is never one of the submitted parameters. Its name
            // in braces matches the pattern of the other generated parameter names.
            Parameter separatorParameter = new Parameter("{additional_parameters_separator}",
                                                         iu.getString("JobSubmission.AdditionalParametersSeparator"));
            separatorParameter.setParameterType(ParameterType.SEPARATOR);
            separatorParameter.setFriendlyName(iu.getString("JobSubmission.AdditionalParametersSeparator"));
            normalizedParameters.add(separatorParameter);

            // This sort comes before the operation pass, so the parameters grouped under each
            // operation keep name order as well. A null name would throw here.
            additionalParameters.sort(Comparator.comparing(Parameter::getName)); // Sort the additional parameters

            try
            {
                ImmutableWorkflow immutableWorkflow = WorkflowSerializationUtils.getInstance()
                                                                                 .fromWorkflowCache(workflow.getOperationsXml());
                immutableWorkflow.useReadOnlyOperations(operations -> {
                    for (Operation o1 : operations)
                    {
                        boolean operationDisabled = false;

                        List<Parameter> operationParameters = new ArrayList<>();
                        String operationAlias = o1.getOperationAlias().name().toLowerCase();
                        String operationDisabledParameterName = "{" + operationAlias + "_disabled}";

                        for (Parameter additionalParameter : additionalParameters)
                        {
                            // This is a prefix match on the brace plus the alias, so an alias that
                            // is a prefix of another alias also claims that operation's parameters
                            // if it is visited first. The "_disabled" flag itself matches here
                            // too.
                            if (additionalParameter.getName().startsWith("{" + operationAlias))
                            {
                                operationParameters.add(additionalParameter);
                            }

                            if (additionalParameter.getName().equals(operationDisabledParameterName))
                            {
                                // If the flag appears more than once, the last occurrence in name
                                // order wins. Any value other than a case-insensitive "true"
                                // counts as enabled.
                                operationDisabled = Boolean.parseBoolean(additionalParameter.getValue());
                            }
                        }

                        // Parameters claimed by this operation are removed so a later operation
                        // with a longer alias sharing this prefix cannot claim them again.
                        // Whatever is left after the loop lands in the alphabetical tail.
                        additionalParameters.removeAll(operationParameters);

                        // A disabled operation contributes only a synthetic "true" flag parameter
                        // and drops its other parameters from the output. They were already
                        // removed from the additional list above, so they do not reappear in the
                        // tail either.
                        if (operationDisabled)
                        {
                            Parameter operationDisabledParameter = new Parameter(operationDisabledParameterName,
                                                                                 String.valueOf(true));
                            operationDisabledParameter.setParameterType(ParameterType.TEXT);
                            operationDisabledParameter.setFriendlyName(iu.getFormattedString(
                                    "Operation.Disable",
                                    o1.getOperationName()));
                            normalizedParameters.add(operationDisabledParameter);
                        }
                        else
                        {
                            if (operationParameters.size() > 0)
                            {
                                normalizedParameters.addAll(operationParameters);
                            }
                        }
                    }

                });
            }
            catch (Exception e)
            {
                LOGGER.error("Cannot parse workflow operations", e);
            }

            // The additional parameters still here matched no operation alias, and they follow in
            // name order.
            normalizedParameters.addAll(additionalParameters);

            // The session parameter list is replaced only in this branch, and every parameter kept
            // appears exactly once.
            jobModel.setSessionParameters(normalizedParameters);
        }
    }

	/**
	 * Add a new job to the queue.
	 * @param	user			the logged user
	 * @param 	jobModel		the job to add
	 * @return 	Response		the {@link Job} that was added or the error
	 */
	@io.swagger.v3.oas.annotations.Operation(
		tags = {"Jobs", "Job Submission"},
		operationId = "AddJob",
		summary = "Add Job",
		description = "Add a new job. If an execution profile or resource pool are not specified, default settings will be used." ,
		responses = {
			@ApiResponse(
				description = "The Job that was created",
				content = @Content(schema = @Schema(implementation = com.ralravia.automate.utils.models.api.job.Job.class))
			),
			@ApiResponse(
				responseCode = "400",
				description = "The specified workflow and/or library is not enabled"
			),
			@ApiResponse(
				responseCode = "403",
				description = "Priority HIGHEST can only be used by users who can modify the Resource Pool"
			)
		}
	)
	@SecurityRequirement(name = "Bearer_Token")
	@POST
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public Response addProcessingJob(
		@Auth @io.swagger.v3.oas.annotations.Parameter(hidden = true) BearerUser user,
		@Context @io.swagger.v3.oas.annotations.Parameter(hidden = true) HttpServletRequest request,
		@Context @io.swagger.v3.oas.annotations.Parameter(hidden = true) UriInfo uriInfo,
		@io.swagger.v3.oas.annotations.Parameter(description = "The job to create", schema = @Schema(implementation = JobSubmission.class)) JobModel jobModel) {
		schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER_STANDARD);
		LOGGER.info("Received request to add " + jobModel);
		// Starts true so that any path that leaves the first block without reaching the permission
		// checks still stages the job. Each later permission check reassigns this flag rather than
		// combining with it, so the last check that runs decides the value.
		boolean forceStagingJob = true;
		try{
			String jobId = UidUtils.getRandom();
			// Fill in defaults for priority, resource pool and execution profile
			if(jobModel.getPriority() == null){
				jobModel.setPriority(com.ralravia.automate.utils.models.api.job.Priority.MEDIUM);
			}
			if(jobModel.getResourcePoolId() == null){
				jobModel.setResourcePoolId(schedulerApplication.getResourcePoolResource().getDefaultResourcePoolId(user));
			}
			if(jobModel.getExecutionProfileId() == null){
				jobModel.setExecutionProfileId(schedulerApplication.getExecutionProfileResource().getDefaultExecutionProfileId(user));
			}
			schedulerApplication.getUserSettingsResource().getUserCategorySetting(
				user.getName(),
				"JOB_QUEUE_SORT",
				JobQueueSortSettings.Queue.BACKLOG.name(),
				JobQueueSortSettings.class);
			// Whitespace-only pool ids are treated as absent. This runs after defaulting, so a
			// blank submitted id ends up null rather than replaced by the default.
			if(jobModel.getResourcePoolId() != null){
				if(jobModel.getResourcePoolId().trim().length() == 0){
					jobModel.setResourcePoolId(null);
				}
			}
			
			// A pool id that no longer resolves, including a stale default, is cleared instead of
			// failing the request. The later not-found check therefore only triggers when the pool
			// disappears in between.
			if(jobModel.getResourcePoolId() != null){
				ResourcePoolModel resourcePool = schedulerApplication.getResourcePoolResource().getResourcePool(jobModel.getResourcePoolId());
				if(resourcePool == null){
					// default resource pool may not exist anymore (for example it was deleted)
					jobModel.setResourcePoolId(null);
				}
			}
			
			// Use the library of the returned library workflow so the job and workflow's libraries are in sync.
			if(jobModel.getLibraryWorkflowId()!= null){
				com.ralravia.automate.utils.models.api.workflowlibrary.Workflow workflow = schedulerApplication.getLibraryResource().getLibraryWorkflow(jobModel.getLibraryWorkflowId());
				if(workflow == null){
					final String workflowId = jobModel.getLibraryWorkflowId();
					jobModel.setLibraryWorkflowId(null);
					jobModel.setLibraryId(null);
					// The error map is an anonymous HashMap subclass. Captured variables must be
					// effectively final, which is why the id is copied into a final local before
					// the field is cleared.
					return ExceptionUtils.toResponse("cannotFindWorkflow", new HashMap<String, String>() {{
						put("workflowId", workflowId);
					}}, Response.Status.NOT_FOUND);
				}
				jobModel.setLibraryId(workflow.getLibraryId());
				normalizeJobParameters(jobModel, workflow);
			} else{
				jobModel.setLibraryId(null);
			}
			
			// Submitted parameters are keyed by name. If a name appears twice, the later one wins
			// here, but both stay in the session parameter list.
			Map<String, Parameter> submittedJobParameters = new TreeMap<String, Parameter>();
			for(Parameter submittedJobParameter: jobModel.getSessionParameters()){
				submittedJobParameters.put(submittedJobParameter.getName(), submittedJobParameter);
			}
			
			if(jobModel.getMatterId() != null){
				com.ralravia.automate.utils.models.api.client.Matter matter = schedulerApplication.getClientResource().getMatter(jobModel.getMatterId());
				if(matter == null){
					final String matterId = jobModel.getMatterId();
					jobModel.setClientId(null);
					jobModel.setMatterId(null);
					return ExceptionUtils.toResponse("cannotFindMatter", new HashMap<String, String>() {{
						put("matterId", matterId);
					}}, Response.Status.NOT_FOUND);
				}
				jobModel.setClientId(matter.getClientId());

				Response errorResponse = schedulerApplication.getClientPoolResource()
						.verifyJobNoClientPoolParameterConflicts(user, jobModel.getClientId());
				if(errorResponse != null){
					return errorResponse;
				}

				// Verify DataSets / LegalHolds
				for (String datasetId : getJobDataSetIds(jobModel)) {
					Dataset dataset = schedulerApplication.getDatasetResource().getDataset(datasetId);
					if(dataset == null){
						return ExceptionUtils.toResponse("cannotFindDataset", new HashMap<String, String>() {{
							put("datasetId", datasetId);
						}}, Response.Status.NOT_FOUND);
					}
					// Every dataset and legal hold referenced by the job must belong to the job's
					// matter. Datasets must also be finalized.
					if(!dataset.getMatterId().equals(jobModel.getMatterId())){
						return ExceptionUtils.toResponse("datasetDoesNotBelongToMatter", Response.Status.BAD_REQUEST);
					}
					if(!dataset.isFinalized()){
						return ExceptionUtils.toResponse("datasetIsNotFinalized", Response.Status.BAD_REQUEST);
					}
				}
				for (String legalHoldId : getJobLegalHoldIds(jobModel)) {
					LegalHold legalHold = schedulerApplication.getLegalHoldResource().getLegalHold(legalHoldId);
					if(legalHold == null){
						return ExceptionUtils.toResponse("cannotFindLegalHold", new HashMap<String, String>() {{
							put("legalHoldId", legalHoldId);
						}}, Response.Status.NOT_FOUND);
					}
					if(!legalHold.getMatterId().equals(jobModel.getMatterId())){
						return ExceptionUtils.toResponse("legalHoldDoesNotBelongToMatter", Response.Status.BAD_REQUEST);
					}
				}
			}else{
				jobModel.setClientId(null);
			}
			
			// Staged jobs skip the client / matter / library / workflow check.
			if(!jobModel.getInStaging()){
				Response errorResponse = getClientMatterLibraryWorkflowError(jobModel);
				if(errorResponse != null){
					return errorResponse;
				}
			}
			// Server-side state fields are always reset, so values sent by the client are never
			// kept. Each submission gets a fresh random id.
			jobModel.setId(jobId);
			jobModel.setExecutionState(ExecutionState.NOT_STARTED);
			jobModel.setError(null);
			jobModel.setWarnings(new ArrayList<>());
			jobModel.setSoftErrors(new ArrayList<>());
			jobModel.setPercentageComplete(0.0);
			jobModel.setLastStateChangedDate(new DateTime(DateTimeZone.UTC).getMillis());
			com.ralravia.automate.utils.models.api.job.Job result = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, jobModel);
		
			Set<Permission> jobPermissions = result.getUserPermissions();
			boolean jobHasSubmitJob = jobPermissions.contains(Permission.SUBMIT_JOB);
			boolean jobHasStageJob = jobPermissions.contains(Permission.STAGE_JOB);
			// A job whose policy lacks SUBMIT_JOB can only be staged. STAGE_JOB alone is enough to
			// pass the check below.
			forceStagingJob = !jobHasSubmitJob;

			// System users skip this check. Other users need SUBMIT_JOB or STAGE_JOB on the job.
			if(user instanceof SystemBearerUser == false && !jobHasSubmitJob && !jobHasStageJob){
				ExceptionUtils.logUserDoesNotHavePermissions(user.toString(), result);
				return ExceptionUtils.toResponse("userDoesNotHavePermissions", (HashMap<String, String>) null, Response.Status.FORBIDDEN);
			}
					
			if(jobModel.getExecutionProfileId() != null && !jobModel.getExecutionProfileId().equals("")){
				ExecutionProfileModel jobExecutionProfile = schedulerApplication.getExecutionProfileResource().getExecutionProfile(jobModel.getExecutionProfileId());
				if(jobExecutionProfile == null){
					return ExceptionUtils.toResponse("executionProfileNotFound", new HashMap<String, String>() {{
						put("executionProfileId", jobModel.getExecutionProfileId());
					}}, Response.Status.NOT_FOUND);
				}

				if(user instanceof SystemBearerUser == false){
					Set<Identifier> resourceIdentifiers = new HashSet<Identifier>();
					resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.RESOURCES));
					resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.ALL_EXECUTION_PROFILES));
					resourceIdentifiers.add(new Identifier(IdentifierType.EXECUTION_PROFILE_ID, jobModel.getExecutionProfileId()));
					
					Set<Permission> executionProfilePermissions = schedulerApplication.getSecurityPolicyUtil().getPermissions( user.getIdentifiers(), resourceIdentifiers);
					forceStagingJob = shouldForceStaging("ExecutionProfile", user, jobPermissions, executionProfilePermissions);
				}
				
				Set<String> executionProfileRequiredParameters = schedulerApplication.getExecutionProfileResource().getExecutionProfileRequiredParameters(jobExecutionProfile.getId());
				if(executionProfileRequiredParameters.size() > 0){
					Set<String> missingJobExecutionProfileParameters = new HashSet<String>();
					for(String parameterName: executionProfileRequiredParameters){
						// Built-in job parameters count as present even when not submitted. A
						// required parameter that was submitted as protected is rejected, because
						// the execution profile cannot use it.
						if(submittedJobParameters.containsKey(parameterName) == false && ExecutionContext.jobBuiltInParameters.contains(parameterName) == false){
							missingJobExecutionProfileParameters.add(parameterName);
						} else if(submittedJobParameters.get(parameterName) != null && submittedJobParameters.get(parameterName).isProtected()){
							return ExceptionUtils.toResponse("executionProfileInvalidRequiredParameter", new HashMap<String, String>() {{
								put("parameterName", parameterName);
							}}, Response.Status.BAD_REQUEST);
						}
					}
					if(missingJobExecutionProfileParameters.size() > 0){
						return ExceptionUtils.toResponse("executionProfileWorkflowMissingRequiredParameters", new HashMap<String, String>() {{
							put("missingParameters", String.join(", ", missingJobExecutionProfileParameters));
						}}, Response.Status.BAD_REQUEST);
					}
				}

				// If the execution profile has no Scheduler URL, build one from the submitter's request / uri info if available and save it.
				if((jobExecutionProfile.getSchedulerUrl() == null || jobExecutionProfile.getSchedulerUrl().length() == 0) && request != null && uriInfo != null){
					jobExecutionProfile.setSchedulerUrl(ResourceUtils.getSchedulerUrl(request, uriInfo, true));
					schedulerApplication.getExecutionProfileResource().updateExecutionProfileInternal(jobExecutionProfile);
				}
			}
			
			if(jobModel.getResourcePoolId() != null && !jobModel.getResourcePoolId().equals("")){
				if(schedulerApplication.getResourcePoolResource().getResourcePool(jobModel.getResourcePoolId()) == null){
					return ExceptionUtils.toResponse("resourcePoolNotFound", new HashMap<String, String>() {{
						put("resourcePoolId", jobModel.getResourcePoolId());
					}}, Response.Status.NOT_FOUND);
				}

				// Verifying resource pool ownership and permissions
				if(user instanceof SystemBearerUser == false){
					Set<Identifier> resourceIdentifiers = new HashSet<Identifier>();
					resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.RESOURCES));
					resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.ALL_RESOURCE_POOLS));
					resourceIdentifiers.add(new Identifier(IdentifierType.RESOURCE_POOL_ID, jobModel.getResourcePoolId()));
					
					Set<Permission> resourcePoolPermissions = schedulerApplication.getSecurityPolicyUtil().getPermissions( user.getIdentifiers(), resourceIdentifiers);
					forceStagingJob = shouldForceStaging("ResourcePool", user, jobPermissions, resourcePoolPermissions);

					// HIGHEST priority needs MODIFY on the resource pool. System users skip this
					// check.
					if(jobModel.getPriority() == com.ralravia.automate.utils.models.api.job.Priority.HIGHEST
							&& !resourcePoolPermissions.contains(Permission.MODIFY)){
						return ExceptionUtils.toResponse("priorityHighestPermission", Response.Status.FORBIDDEN);
					}
				}
			}

			// Workflow parameters the client did not send are added with only a name and the
			// library value. Their metadata is filled in by the next loop.
			List<Parameter> defaultSessionParameters = schedulerApplication.getLibraryResource().getLibraryWorkflowParameters(jobModel.getLibraryWorkflowId());
			Map<String, Parameter> defaultSessionParametersMap = new HashMap<String, Parameter>();

			for(Parameter defaultSessionParameter: defaultSessionParameters){
				Parameter submittedJobParameter = submittedJobParameters.get(defaultSessionParameter.getName());
				if(submittedJobParameter == null){
					// add missing parameter from workflow to be validated
					submittedJobParameter = new Parameter();
					submittedJobParameter.setValue(defaultSessionParameter.getValue());
					submittedJobParameter.setName(defaultSessionParameter.getName());
					jobModel.getSessionParameters().add(submittedJobParameter);
				}
				defaultSessionParametersMap.put(defaultSessionParameter.getName(), defaultSessionParameter);
			}

			SymmetricKey symmetricKey = null;
			if(jobModel.getSessionParametersKeyId() != null){
				// The key id names an encrypted 256-bit key. Submitted protected and masked values
				// are checked against this key further down.
				symmetricKey = schedulerApplication.getAesEncryptor().decryptKey(jobModel.getSessionParametersKeyId(), 256);
			}

			for(Parameter sessionParameter: jobModel.getSessionParameters()){
				Parameter defaultSessionParameter = defaultSessionParametersMap.get(sessionParameter.getName());
				
				// Type, validation rules and conditions always come from the library definition,
				// overriding whatever the client sent. The conditions are cloned, so later display
				// updates do not change the library's copy.
				if(defaultSessionParameter != null){
					sessionParameter.setDescription(defaultSessionParameter.getDescription());
					sessionParameter.setFriendlyName(defaultSessionParameter.getFriendlyName());
					sessionParameter.setParameterType(defaultSessionParameter.getParameterType());
					sessionParameter.setRegex(defaultSessionParameter.getRegex());
					sessionParameter.setAllowedValuesMatchBy(defaultSessionParameter.getAllowedValuesMatchBy());
					sessionParameter.setAllowedValues(defaultSessionParameter.getAllowedValues());
					sessionParameter.setMin(defaultSessionParameter.getMin());
					sessionParameter.setMax(defaultSessionParameter.getMax());

					DisplayCondition defaultDisplayCondition = defaultSessionParameter.getDisplayCondition();
					sessionParameter.setDisplayCondition(defaultDisplayCondition.clone());
					RelativityCondition defaultRelativityCondition = defaultSessionParameter.getRelativityCondition();
					sessionParameter.setRelativityCondition(defaultRelativityCondition.clone());
				}

				// A protected or masked parameter with no submitted value takes the library value,
				// decrypted with the general encryptor. If decryption throws, the error is logged
				// and the stored value is used as it is. The continue skips the symmetric key
				// check, because there is no submitted ciphertext to test.
				if(sessionParameter.isProtected() || sessionParameter.isMasked()){
					if(sessionParameter.getValue() == null){
						if(defaultSessionParameter != null){
							String parameterValue = defaultSessionParameter.getValue();
							try {
								parameterValue = schedulerApplication.getEncryptor().decrypt(parameterValue);
							} catch (IOException e) {
								LOGGER.error("Cannot decrypt parameter " + sessionParameter.getName() + " library value", e);
							}
							sessionParameter.setValue(parameterValue);
						}
						continue;
					}
					
					// The decrypted value is only used to prove that the submitted value decrypts
					// with this key. The parameter keeps its encrypted value. A null result fails
					// the request, naming the parameter.
					if(symmetricKey != null){
						String decryptedValue = schedulerApplication.getAesEncryptor().decrypt(sessionParameter.getName(), symmetricKey, sessionParameter.getValue());
						
						if(decryptedValue == null){
							return ExceptionUtils.toResponse("parameterCryptoError", new HashMap<String, String>() {{
								put("parameterName", sessionParameter.getName());
							}});
						}
					}
				}
			}

			// Parameters with no entry in the returned map are dropped as well as those marked not
			// displayable. Only parameters shown under the current values reach the stored job.
			Map<String, DisplayCondition> updatedDisplayConditions = DisplayConditionUtils.getInstance()
			.updateDisplayableParameters(jobModel.getSessionParameters(), schedulerApplication.getConfiguration().getRegexTimeout());
			List<Parameter> filteredSessionParameters = new ArrayList<>();
			// Hidden parameters are dropped
			for(Parameter sessionParameter: jobModel.getSessionParameters()){
				DisplayCondition displayConditionUpdate = updatedDisplayConditions.get(sessionParameter.getName());
				if(displayConditionUpdate != null && displayConditionUpdate.getDisplayable()){
					sessionParameter.setDisplayCondition(displayConditionUpdate);
					filteredSessionParameters.add(sessionParameter);
				}
			}
			jobModel.setSessionParameters(filteredSessionParameters);

			Map<String, Map<String, String>> parameterAllowedValuesToDisplayName = buildParametersAllowedValueToDisplayName(user, jobModel.getMatterId(),
					jobModel.getLibraryWorkflowId(), jobModel.getSessionParameters());
			for(Parameter parameter: jobModel.getSessionParameters()){
				Map<String, String> allowedValuesToDisplayName = parameterAllowedValuesToDisplayName.get(parameter.getName());
				if(allowedValuesToDisplayName != null){
					// The display name is null when the value is not among the allowed values.
					String displayName = allowedValuesToDisplayName.get(parameter.getValue());
					parameter.setUserDisplayableValue(displayName);
				} else{
					parameter.setUserDisplayableValue(null);
				}

				// Dataset and legal hold parameters show the referenced object's name. An unknown
				// id gives a null display value.
				if(parameter.getParameterType().equals(ParameterType.DATA_SET)){
					Dataset dataset = schedulerApplication.getDatasetResource().getDataset(parameter.getValue());
					if(dataset != null){
						parameter.setUserDisplayableValue(dataset.getName());
					}else{
						parameter.setUserDisplayableValue(null);
					}
				}else if(parameter.getParameterType().equals(ParameterType.LEGAL_HOLD)){
					LegalHold legalHold = schedulerApplication.getLegalHoldResource().getLegalHold(parameter.getValue());
					if(legalHold != null){
						parameter.setUserDisplayableValue(legalHold.getName());
					}else{
						parameter.setUserDisplayableValue(null);
					}
				}
			}

			// Handle access to data repository and third-party service parameters
			for(Parameter parameter: jobModel.getSessionParameters()){
				// The permission checks below only consider displayable parameters.
				if(!parameter.getDisplayCondition().getDisplayable()) {
					continue;
				}
				switch(parameter.getParameterType()){
					case SERVER_FILE:
					case SERVER_FOLDER:{
						// Verifying data repository ownership and permissions.
						String dataRepositoryId = parameter.getDataRepositoryId();
						DataRepository dataRepository = schedulerApplication.getDataRepositoryResource().getDataRepository(dataRepositoryId);
						// Server file and folder parameters must point to an in-place data
						// repository. Any other type is reported as not found.
						if(dataRepository == null || DatasetType.IN_PLACE != dataRepository.getType()){
							return ExceptionUtils.toResponse("cannotFindDataRepository", new HashMap<String, String>() {{
								put("id", dataRepositoryId);
							}}, Response.Status.NOT_FOUND);
						}
					
						// System users can use any data repository.
						if(user instanceof SystemBearerUser == false){
							Set<Permission> dataRepositoryPermissions = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, dataRepository).getUserPermissions();
							// Lacking permissions on the repository can force staging rather than
							// reject the job. The same applies to every resource checked in this
							// loop.
							forceStagingJob = shouldForceStaging("DataRepository", user, jobPermissions, dataRepositoryPermissions);
						}
					} break;
					case AZURE_STORAGE_ACCOUNT:{
						// Verifying data repository ownership and permissions.
						String dataRepositoryId = parameter.getValue();
						DataRepository dataRepository = schedulerApplication.getDataRepositoryResource().getDataRepository(dataRepositoryId);
						if(dataRepository == null){
							return ExceptionUtils.toResponse("cannotFindDataRepository", new HashMap<String, String>() {{
								put("id", dataRepositoryId);
							}}, Response.Status.NOT_FOUND);
						}
					
						// System users can use any data repository.
						if(user instanceof SystemBearerUser == false){
							Set<Permission> dataRepositoryPermissions = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, dataRepository).getUserPermissions();
							forceStagingJob = shouldForceStaging("DataRepository", user, jobPermissions, dataRepositoryPermissions);
						}
					} break;
					case PURVIEW_SERVICE:
					case VAULT_SERVICE:
					case VERITONE_SERVICE:
					case SMTP_SERVICE:
					case RELATIVITY_SERVICE:
					case DISCOVER_SERVICE:
					case ECC_SERVICE:
					case GEN_AI_SERVICE:
					case ELASTICSEARCH_SERVICE:
					case SEMANTIC_SERVICE:{
						// Verifying resource ownership and permissions
						String thirdPartyServiceId = parameter.getValue();
						// Third-party service parameters hold the service id as their value. The
						// resource name used in the logs is the service's runtime class name.
						ThirdPartyService thirdPartyService = schedulerApplication.getThirdPartyServiceResource().getResponseThirdPartyService(thirdPartyServiceId);
						if(user instanceof SystemBearerUser == false){
							Set<Permission> thirdPartyServicePermissions = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, thirdPartyService).getUserPermissions();
							forceStagingJob = shouldForceStaging(thirdPartyService.getClass().getSimpleName(), user, jobPermissions, thirdPartyServicePermissions);
						}
					} break;
					default: break;
				}
			}
		} catch(ResponseException e){
			// Responses raised as ResponseException by the calls above are returned unchanged. Any
			// other exception becomes a generic cannotAdd error that includes the job model.
			return e.getResponse();
		} catch(Exception e){
			return ExceptionUtils.toResponse("cannotAdd", new HashMap<String, String>() {{			
			put("jobModel", jobModel + "");
			}}, e);
		}
		
		try{
			// Notes are trimmed before storing. Null notes stay null.
			if(jobModel.getNotes() != null){
				jobModel.setNotes(jobModel.getNotes().trim());
			}
			// System users are never forced into staging. Their inStaging flag is taken from the
			// request as it is.
			if(user instanceof SystemBearerUser == false && forceStagingJob){
				jobModel.setInStaging(true);
			}
			
			if(jobModel.getInStaging()){
				jobModel.setStagedBy(user.getName());
				// A system user may pass the staging user id through from the service request. Any
				// other caller is always recorded as themselves.
				if((user instanceof SystemBearerUser == false) || jobModel.getStagedUserId() == null){
					jobModel.setStagedUserId(user.getId());
				}
				jobModel.setStagedDate(new DateTime(DateTimeZone.UTC).getMillis());

				// A staged job carries no submission data. The fields are cleared so a later
				// submit sets them fresh.
				jobModel.setSubmittedBy(null);
				jobModel.setSubmittedDate(null);

				// Reset job submitter user id.
				jobModel.setSubmitterUserId(null);
				// Reset original submitted date
				jobModel.setOriginalSubmittedDate(null);
			} else{
				jobModel.setStagedBy(null);
				jobModel.setStagedUserId(null);
				jobModel.setStagedDate(null);

				jobModel.setSubmittedBy(user.getName());
				// Assign job submitter user id unless its a system user and we have job submitter user id from the service request.
				if((user instanceof SystemBearerUser == false) || jobModel.getSubmitterUserId() == null){
					jobModel.setSubmitterUserId(user.getId());
				}

				jobModel.setSubmittedDate(new DateTime(DateTimeZone.UTC).getMillis());
				// Assign original submitted date
				jobModel.setOriginalSubmittedDate(jobModel.getSubmittedDate());
			}
			// The job is only stored here, after every validation has passed. Any error response
			// before this point leaves nothing persisted.
			Response response = putNotStartedJob(jobModel, user, ResourceUtils.getRemoteIpAddresses(request));
			// If storing the job fails, datasets named by the job's parameters are hidden when
			// their repository has dataset auto-hide enabled.
			if(response.getStatus() >= 400){
				// On failure, hide datasets whose data repository has dataset auto-hide enabled
				for(Parameter parameter: jobModel.getSessionParameters()){
					if(!parameter.getDisplayCondition().getDisplayable()) {
						continue;
					}
					switch(parameter.getParameterType()){
						case DATA_SET:{
							String datasetId = parameter.getValue();
							Dataset dataset = schedulerApplication.getDatasetResource().getDataset(datasetId);
							// The dataset id is expected to resolve here, since dataset parameters
							// were validated above.
							DataRepository dataRepository = schedulerApplication.getDataRepositoryResource().getDataRepository(dataset.getDataRepositoryId());
							if(dataRepository != null && Boolean.TRUE.equals(dataRepository.getDatasetAutoHide())){
								dataset.setState(DatasetState.HIDDEN);
								dataset.setLastModifiedDate(DateTime.now(DateTimeZone.UTC).getMillis());
								// Each hidden dataset is saved, audited, sent to webhooks, and its
								// matter's cached dataset list is invalidated, so listings stop
								// showing it.
								schedulerApplication.getSchedulerConfigurationDao().updateDataset(dataset);
								
								// Add Audit Event for auto-hiding datasets.
								schedulerApplication.getAuditLogDao().addAuditEvent(new AuditEvent(UidUtils.getRandom(),
										dataset.getId(), 
										new DateTime(DateTimeZone.UTC).getMillis(), 
										"N/A",
										EventType.Type.DATA_SET_HIDDEN, 
										iu.getFormattedString("DatasetResource.AuditLog.DataSet.Name", dataset.getName()),
										ResourceUtils.getRemoteIpAddresses(request)));
								
								schedulerApplication.getWebhookWorker().triggerEvent(EventType.Type.DATA_SET_HIDDEN, dataset);
								ResponseCache.getInstance().resetKeyId(CacheKey.MATTER_DATASETS, dataset.getMatterId());
							}
						} break;
						default: break;
					}
				}
			}
			return response;
		} catch(Exception e){
			return ExceptionUtils.toResponse("cannotAdd", new HashMap<String, String>() {{			
			put("jobModel", jobModel + "");
			}}, e);
		}
	}

	private boolean shouldForceStaging(String type, BearerUser user, Set<Permission> jobPermissions, Set<Permission> objectPermissions) throws ResponseException {
		// Returns true when the job must be staged because the user may stage it but not submit
		// it.
		boolean forceStagingJob = false;

		// The user needs at least one of the two view permissions on the object.
		if (!objectPermissions.contains(Permission.VIEW) && !objectPermissions.contains(Permission.VIEW_LIMITED)) {
			ExceptionUtils.logUserDoesNotHavePermissions(user.toString(), objectPermissions);
			throw new ResponseException(ExceptionUtils.buildForbiddenResponse());
		}

		boolean jobHasSubmitJob = jobPermissions.contains(Permission.SUBMIT_JOB);
		boolean jobHasStageJob = jobPermissions.contains(Permission.STAGE_JOB);

		// A permission counts only when both the job and the user's object permissions include it.
		boolean matchesSubmitJob = jobHasSubmitJob && objectPermissions.contains(Permission.SUBMIT_JOB);
		boolean matchesStageJob = jobHasStageJob && objectPermissions.contains(Permission.STAGE_JOB);

		// If the user's permissions don't match submit job, the job has to be staged
		if (!matchesSubmitJob) {
			// User does not have submit job permissions on the object, so forcing staging is an option...
			forceStagingJob = true;

			// Staging can only be forced if the user's permissions also match stage job.
			if (!matchesStageJob) {
				ExceptionUtils.logUserDoesNotHavePermissions(user.toString(), objectPermissions);

				// Determine an appropriate error message
				String errorResponseKey = "userDoesNotHave" + (jobHasStageJob ? "AddJob" : "StageJob") + "Permissions" + type;
				// The key is built from the job's permissions plus the type suffix; a job that has
				// STAGE_JOB uses the "AddJob" key.
				throw new ResponseException(ExceptionUtils.toResponse(errorResponseKey, Response.Status.BAD_REQUEST));
			}
		}

		return forceStagingJob;
	}

	/**
	 * Validates workflow session parameter values for a job, using the stage job scope for staged jobs and the submit
	 * job scope otherwise.
	 *
	 * @param user the user that triggered the job
	 * @param jobModel the job model containing session parameter values
	 * @throws ParameterException if the parameter values are invalid
	 */
	public void validateWorkflowSessionParameters(BearerUser user, JobModel jobModel) throws ParameterException
	{
		// Staged jobs take allowed values from the stage-job scope, and all other jobs from the
		// submit-job scope.
		Permission allowedValuesScopePermission;
		if (jobModel.getInStaging()) {
			allowedValuesScopePermission = Permission.STAGE_JOB;
		} else {
			allowedValuesScopePermission = Permission.SUBMIT_JOB;
		}
		validateWorkflowSessionParameters(user, jobModel, allowedValuesScopePermission);
	}

	/**
	 * Validates workflow session parameter values for a job.
	 *
	 * @param user the user that triggered the job
	 * @param originalJobModel the job model containing session parameter values
	 * @param allowedValuesScopePermission the allowed values scope permission under which to get parameter allowed values
	 * @throws ParameterException if the parameter values are invalid
	 */
	public void validateWorkflowSessionParameters(BearerUser user, JobModel originalJobModel, Permission allowedValuesScopePermission) throws ParameterException
	{
		// Get session parameters
		List<Parameter> sessionParameterModels = originalJobModel.getSessionParameters();
		validateWorkflowSessionParameters(user, originalJobModel, sessionParameterModels, allowedValuesScopePermission);

		// Update session parameters
		originalJobModel.setSessionParameters(sessionParameterModels);
	}

	private void validateWorkflowSessionParameters(BearerUser user, JobModel originalJobModel, List<Parameter> sessionParameterModels, Permission allowedValuesScopePermission) throws ParameterException
	{
		// Keeps the parameter names in insertion order, job session parameters first.
		LinkedHashMap<String, String> parameterNameValueMap = new LinkedHashMap<>();

		for (Parameter parameterModel : sessionParameterModels) {
			// Sensitive values are masked before being passed to the allowed-values lookup, so
			// their real values never reach it.
			String parameterValue = parameterModel.isSensitive() ? com.ralravia.automate.utils.workflow.Parameter.MASKED_VALUE : parameterModel.getValue();
			parameterNameValueMap.put(parameterModel.getName(), parameterValue);
		}

		// Ensure that the missing session parameters from the job are set based on the workflow session parameters.
		List<Parameter> configurationParameterModels = schedulerApplication.getLibraryResource().getLibraryWorkflow(originalJobModel.getLibraryWorkflowId()).getSessionParameters();

		for (Parameter configurationParameterModel : configurationParameterModels) {
			// A job value wins over the workflow default; the workflow value is only used for
			// names the job does not supply.
			if (!parameterNameValueMap.containsKey(configurationParameterModel.getName())) {
				parameterNameValueMap.put(configurationParameterModel.getName(), configurationParameterModel.getValue());
			}
		}

		Map<String, List<AllowedValueItem>> allowedParameterValueItems = AllowedValueUtils.getInstance(schedulerApplication).getAllowedSessionParameterValueItems(
				user,
				originalJobModel.getMatterId(),
				originalJobModel.getLibraryWorkflowId(),
				configurationParameterModels,
				parameterNameValueMap,
				allowedValuesScopePermission,
				true);

		// === Validate session parameters and ensure allowed values contain parameter ===
		Map<String, Parameter> sessionParameterModelsMap = new HashMap<>();
		Parameters sessionParameters = new Parameters();
		for (Parameter sessionParameterModel : sessionParameterModels) {
			// Duplicate names keep the last model, and validation then sees only that one.
			sessionParameterModelsMap.put(sessionParameterModel.getName(), sessionParameterModel);
			sessionParameters.put(new StaticParameter(sessionParameterModel));
		}

		StringBuilder errorMessages = new StringBuilder();
		for (Parameter configurationParameterModel : configurationParameterModels) {
			Parameter sessionParameterModel = sessionParameterModelsMap.get(configurationParameterModel.getName());

			// Skip parameters without a session value and separators.
			if (sessionParameterModel == null || sessionParameterModel.getParameterType() == ParameterType.SEPARATOR) {
				continue;
			}

			// Copy validation-related fields from the workflow parameter.
			com.ralravia.automate.utils.workflow.Parameter configurationParameter = new StaticParameter(configurationParameterModel);

			// The display condition comes from the job's parameter, so whether a value is
			// displayable depends on this job's values rather than the workflow defaults.
			configurationParameter.setDisplayCondition(sessionParameterModel.getDisplayCondition());

			// These fields are overwritten from the workflow, so a job cannot loosen its own
			// regex, allowed values, repositories or extensions.
			sessionParameterModel.setDescription(configurationParameterModel.getDescription());
			sessionParameterModel.setRegex(configurationParameterModel.getRegex());
			sessionParameterModel.setAllowedValuesMatchBy(configurationParameterModel.getAllowedValuesMatchBy());
			sessionParameterModel.setAllowedValues(configurationParameterModel.getAllowedValues());
			sessionParameterModel.setAllowedDataRepositoryIds(configurationParameter.getAllowedDataRepositoryIds());
			sessionParameterModel.setAllowedFileExtensions(configurationParameter.getAllowedFileExtensions());

			// The key is decrypted once per checked parameter; it stays null when the job has no
			// key id, and sensitive values are then validated as stored.
			SymmetricKey symmetricKey = null;
			if (originalJobModel.getSessionParametersKeyId() != null) {
				symmetricKey = schedulerApplication.getAesEncryptor().decryptKey(originalJobModel.getSessionParametersKeyId(), 256);
			}

			// Parameters that are hidden by their display condition are skipped entirely,
			// including the repository, extension and allowed-value checks.
			if (sessionParameterModel.getDisplayCondition().getDisplayable()) {
				try {
					// Get the value for comparison.
					String parameterValue = sessionParameterModel.getValue();

					// Dataset parameters that follow the triggering dataset are not validated here.
					if (sessionParameterModel.isDataSet() && "SAME_AS_TRIGGERING_DATASET".equals(parameterValue)) {
						// Inside the try, this continue skips every remaining check for the
						// parameter, including regex and allowed values.
						continue;
					}

					// Server file and folder values must lie within an allowed data repository.
					if (sessionParameterModel.isServerFile() || sessionParameterModel.isServerFolder()) {
						// A value made only of whitespace counts as missing.
						if (parameterValue == null || parameterValue.trim().length() == 0) {
							throw new IllegalArgumentException(iu.getString("JobResource.ParameterValueMissing"));
						}

						if (sessionParameterModel.isServerFile()) {
							Set<String> allowedFileExtensions = sessionParameterModel.getAllowedFileExtensions();

							if (allowedFileExtensions != null && allowedFileExtensions.size() > 0) {
								String fileExtension = FileUtils.getFileExtension(parameterValue);
								if (!allowedFileExtensions.contains(fileExtension)) {
									throw new IllegalArgumentException(iu.getString("JobResource.ParameterValueFileExtensionNotAllowed"));
								}
							}
						}

						String dataRepositoryId = sessionParameterModel.getDataRepositoryId();
						Set<String> allowedDataRepositoryIds = sessionParameterModel.getAllowedDataRepositoryIds();

						// An empty or null allowed set places no restriction on the repository,
						// and the same applies to file extensions above.
						if (allowedDataRepositoryIds != null && allowedDataRepositoryIds.size() > 0) {
							if (!allowedDataRepositoryIds.contains(dataRepositoryId)) {
								throw new IllegalArgumentException(iu.getString("JobResource.ParameterDataRepositoryNotAllowed"));
							}
						}

						// If the above checks were successful, then we try to obtain the data repository.
						DataRepository dataRepository = schedulerApplication.getDataRepositoryResource().getDataRepository(dataRepositoryId);

						// Even with no allowed-repository restriction, the repository must exist
						// and contain the path.
						if (dataRepository == null) {
							throw new IllegalArgumentException(iu.getString("JobResource.ParameterDataRepositoryNotFound"));
						} else {
							// Ensure the value belongs to the data repository
							if (!dataRepository.containsPath(parameterValue)) {
								throw new IllegalArgumentException(iu.getString("JobResource.ParameterValueDoesntBelongToDataRepository"));
							}
						}
					}

					// Handle sensitive parameters.
					if (sessionParameterModel.isSensitive() && symmetricKey != null) {
						// Only the value passed to the regex check is decrypted; the multi-value
						// and single-value allowed-value checks below still compare the stored
						// value.
						parameterValue = schedulerApplication.getAesEncryptor().decrypt(sessionParameterModel.getName(), symmetricKey, sessionParameterModel.getValue());
					}

					// Validate in accordance with the configuration model
					configurationParameter.checkIfValueIsValid(parameterValue, schedulerApplication.getConfiguration().getRegexTimeout());

					// Ensures it is valid with the allowed values if it has any (namely drop down options)
					List<AllowedValueItem> allowedValueItems = allowedParameterValueItems.get(sessionParameterModel.getName());
					// A parameter with no entry in the allowed-values map skips this check, and
					// any value is accepted.
					if (allowedValueItems != null) {

						if (sessionParameterModel.getMultiValue()) {

							String[] multiValues = null;
							try {
								// Derive the array of expected values from the serialized JSON in the parameter value.
								multiValues = SerializationUtils.fromJson(sessionParameterModel.getValue(), String[].class);
							} catch (Exception e) {
								// A malformed JSON value is only logged; the null result is then
								// rejected below as an invalid value.
								LOGGER.error("Unable to deserialize multi-select value", e);
							}

							// A multi-value parameter needs at least one value.
							if (multiValues == null || multiValues.length == 0) {
								throw new IllegalArgumentException(iu.getString("JobResource.InvalidParameterValue"));
							}

							// Each value must be one of the allowed values.
							for (String multiValue : multiValues) {
								// For example, a value of ["a","b"] passes only if both "a" and
								// "b" appear among the allowed items.
								if (allowedValueItems.stream().noneMatch(item -> item.getValue().equals(multiValue))) {
									throw new IllegalArgumentException(iu.getString("JobResource.InvalidParameterValue"));
								}
							}
						} else {
							// Ensures that the user has access to the third party by checking if they are signed in.
							if (sessionParameterModel.isThirdPartyServiceParameter() && sessionParameterModel.getValue() != null) {
								ThirdPartyServiceSession session = schedulerApplication.getThirdPartyServiceResource().getThirdPartyServiceSessionOrNull(sessionParameterModel.getValue(), user.getId(), true);

								// Services with no authentication method, or with NONE, never
								// require sign-in.
								if (session != null && !session.getSignedIn() && session.getService().getAuthenticationMethod() != null &&
										session.getService().getAuthenticationMethod() != ThirdPartyAuthenticationMethod.NONE) {
									throw new IllegalArgumentException(iu.getFormattedString("JobResource.ThirdPartyNotSignedIn", session.getService().getPrintableServiceType()));
								}
							}

							// Check if the parameter value is valid.
							if (allowedValueItems.stream().noneMatch(item -> item.getValue().equals(sessionParameterModel.getValue()))) {
								throw new IllegalArgumentException(iu.getString("JobResource.InvalidParameterValue"));
							}
						}
					}
				} catch (IllegalArgumentException e) {
					LOGGER.error("Invalid parameter " + sessionParameterModel.getFriendlyNameAndName(), e);

					// All invalid parameters are collected and reported together, one per line,
					// instead of stopping at the first failure.
					if (errorMessages.length() > 0) {
						errorMessages.append("\n");
					}

					errorMessages.append(
							iu.getFormattedString(
									"JobResource.IllegalConfigurationParameter",
									configurationParameterModel.getFriendlyNameAndName(),
									e.getLocalizedMessage()));
				}

			}
		}

		// Thrown only after every parameter has been checked, so the caller sees the full list of
		// problems in one exception.
		if (errorMessages.length() > 0) {
			throw new ParameterException(errorMessages.toString());
		}
	}

	/**
	 * Builds the job's details, records an audit entry describing the submission and stores the
	 * job in the backlog, both in the database and in memory. Staged jobs skip session parameter
	 * validation and are audited as added to staging rather than submitted.
	 */
	public Response putNotStartedJob(JobModel jobModel, BearerUser user, String remoteAddress) {
		
		jobModel.setDefaults();
		
		// A validation failure or an unknown library workflow turns into an "invalidParameters"
		// response before anything is stored or audited.
		try {
			if(!jobModel.getInStaging()) {
				validateWorkflowSessionParameters(user, jobModel);
			}
			
			if(jobModel.getName() == null){
				com.ralravia.automate.utils.models.api.workflowlibrary.Workflow workflow = schedulerApplication.getLibraryResource()
						.getLibraryWorkflow(jobModel.getLibraryWorkflowId());
				jobModel.setName(workflow.getName());
			}
		} catch (Exception e) {
			return ExceptionUtils.toResponse("invalidParameters", new HashMap<String, String>() {
				{
					put("exception", e.getLocalizedMessage());
				}
			});
		}

		final JobDetailsModel jobDetailsModel = new JobDetailsModel();

		jobDetailsModel.setSettings(jobModel);

		// Failure to build operation statuses is only logged; the job is still queued, just
		// without an operations list.
		try {
			com.ralravia.automate.utils.models.api.workflowlibrary.Workflow template = schedulerApplication.getLibraryResource().getLibraryWorkflow(jobModel.getLibraryWorkflowId());
			String workflowXml = template.getOperationsXml();
			List<OperationStatus> operationStatuses = new ArrayList<>();
			ImmutableWorkflow immutableWorkflow = WorkflowSerializationUtils.getInstance()
					.fromWorkflowCache(workflowXml);
			// Every operation starts as NOT_STARTED at 0% with no warnings, so the job shows its
			// full operation list before it runs.
			immutableWorkflow.useReadOnlyOperations(operations -> {
				for (Operation o : operations) {
					OperationStatus status = new OperationStatus();
					status.setJobId(jobDetailsModel.getSettings().getId());
					status.setExecutionState(ExecutionState.NOT_STARTED);
					status.setName(o.getOperationName());
					status.setOperationAlias(o.getOperationAlias());
					status.setNotes(o.notes);
					status.setUsesWorkers(o.getUsesWorkers());
					status.setExecutionPosition(o.executionPosition);
					status.setWorkflowPosition(o.workflowPosition);
					status.setWarnings(new ArrayList<>());
					status.setPercentageComplete(0.0);
					status.setProgressText("");
					status.setOptions(WorkflowRenderer.getOperationPrintableOptions(o, false, true));
					status.setSkippable(o.skippable);
					operationStatuses.add(status);
				}
			});

			jobDetailsModel.setOperations(operationStatuses);
		} catch (Exception e) {
			LOGGER.error("Unable to generate operation statuses", e);
		}

		// Each section of the audit text is written on its own line; a newline is added only when
		// something is already present, so the text never begins with a blank line.
		StringBuilder submissionDetails = new StringBuilder();
		if(jobModel.getOriginalJobId() != null && jobModel.getOriginalJobId().length() > 0){
			submissionDetails.append(iu.getFormattedString("JobResource.SubmissionDetails.OriginalJob",jobModel.getOriginalJobId()));
		}
		if (jobModel.getScheduleId() != null && jobModel.getScheduleId().length() > 0) {
			if(submissionDetails.length() > 0){
				submissionDetails.append("\n");
			}

			// An unknown schedule id adds nothing to the audit text, while an unknown resource
			// pool or execution profile below still adds a line with a null name.
			Schedule schedule = schedulerApplication.getScheduleResource().getSchedule(jobModel.getScheduleId());
			if(schedule != null) {
				submissionDetails.append(iu.getFormattedString("JobResource.SubmissionDetails.Schedule", schedule.getName()));
			}
		}
		

		if (jobModel.getLibraryWorkflowId() != null && jobModel.getLibraryWorkflowId().length() > 0) {
			com.ralravia.automate.utils.models.api.workflowlibrary.Workflow libraryWorkflow = schedulerApplication.getLibraryResource()
					.getLibraryWorkflow(jobModel.getLibraryWorkflowId());

			WorkflowLibrary workflowLibrary = schedulerApplication.getLibraryResource()
					.getWorkflowLibrary(libraryWorkflow.getLibraryId());

			if(submissionDetails.length() > 0){
				submissionDetails.append("\n");
			}
						
			submissionDetails.append(iu.getFormattedString("JobResource.SubmissionDetails.Template", libraryWorkflow.getName()));
			submissionDetails.append(" (");
			submissionDetails.append(workflowLibrary.getName());
			submissionDetails.append(")");

			// Required profiles are recorded only when the job names a library workflow.
			jobDetailsModel.getSettings().setRequiredProfiles(getMissingRequiredProfiles(
					jobDetailsModel.getSettings().getLibraryWorkflowId(), jobModel.getExecutionProfileId()));
		}

		if (jobModel.getResourcePoolId() != null && jobModel.getResourcePoolId().length() > 0) {
			if(submissionDetails.length() > 0){
				submissionDetails.append("\n");
			}

			String resourcePoolName = null;
			ResourcePoolModel resourcePool = schedulerApplication.getResourcePoolResource()
					.getResourcePool(jobModel.getResourcePoolId());
			if (resourcePool != null) {
				resourcePoolName = resourcePool.getName();
			}
			
			submissionDetails.append(iu.getFormattedString("JobResource.SubmissionDetails.ResourcePool", resourcePoolName));
		}

		if (jobModel.getExecutionProfileId() != null && jobModel.getExecutionProfileId().length() > 0) {
			if(submissionDetails.length() > 0){
				submissionDetails.append("\n");
			}

			String excecutionProfileName = null;
			ExecutionProfileModel executionProfileModel = schedulerApplication.getExecutionProfileResource()
					.getExecutionProfile(jobModel.getExecutionProfileId());
			if (executionProfileModel != null) {
				excecutionProfileName = executionProfileModel.getName();
			}
			
			submissionDetails.append(iu.getFormattedString("JobResource.SubmissionDetails.ExecutionProfile", excecutionProfileName));
		}

		// Medium priority is treated as the default and left out of the audit text.
		if (jobModel.getPriority() != null
				&& !jobModel.getPriority().equals(com.ralravia.automate.utils.models.api.job.Priority.MEDIUM)) {
			if(submissionDetails.length() > 0){
				submissionDetails.append("\n");
			}
			
			submissionDetails.append(iu.getFormattedString("JobResource.SubmissionDetails.Priority", jobModel.getPriority()));
		}
		
		if (jobModel.getNotes() != null && jobModel.getNotes().length() > 0) {
			if(submissionDetails.length() > 0){
				submissionDetails.append("\n");
			}
			
			submissionDetails.append(iu.getFormattedString("JobResource.SubmissionDetails.Notes", jobModel.getNotes()));
		}

		if (jobModel.getSessionParameters() != null) {
			for (Parameter parameterModel : jobModel.getSessionParameters()) {
				if(submissionDetails.length() > 0){
					submissionDetails.append("\n");
				}
				submissionDetails.append(iu.getFormattedString("JobResource.SubmissionDetails.Parameter", parameterModel.getFriendlyNameAndName()));
				submissionDetails.append(": ");
				
				// Protected or masked values are never written into the audit text; the masked
				// placeholder is written in their place.
				if (parameterModel.isProtected() || parameterModel.isMasked()) {
					submissionDetails.append(com.ralravia.automate.utils.workflow.Parameter.MASKED_VALUE);
				} else {
					// A file-contents value is expected as "name:data"; the size shown is the
					// character length of the data part. For example "a.txt:QUJD" shows a.txt with
					// a size of 4. Any other number of ':' parts logs an error and shows "unknown"
					// with size 0.
					if (ParameterType.FILE_CONTENTS.equals(parameterModel.getParameterType())) {
						long dataSize = 0;
						String filename = "unknown";

						String[] fileDataSplit = parameterModel.getValue().split(":");

						if (fileDataSplit.length == 2) {
							filename = fileDataSplit[0];
							dataSize = fileDataSplit[1].length();
						} else {
							LOGGER.error("Unexpected parameter " + parameterModel.getName() + " value format");
						}

						submissionDetails.append(filename + " (" + FormattingUtils.sizeToDisplaySize(dataSize)+ ")");
					} else {
						if (parameterModel.getUserDisplayableValue() != null) {
							submissionDetails.append(parameterModel.getUserDisplayableValue()).append(" (")
									.append(parameterModel.getValue()).append(")");
						} else {
							submissionDetails.append(parameterModel.getValue());
						}
					}
				}
			}
		}
		
		if(jobModel.getAutoSubmitOnDate() != null) {
			if(submissionDetails.length() > 0){
				submissionDetails.append("\n");
			}
			
			submissionDetails.append(iu.getFormattedString("JobResource.SubmissionDetails.AutoSubmitOn", 
					FormattingUtils.dateTimeToLocalString(new DateTime(jobModel.getAutoSubmitOnDate()))));
		}
		
		EventType.Type eventType;
		
		// A staged job's text gets a trailing newline here even though nothing is appended after
		// it.
		if(jobModel.getInStaging()) {
			if(submissionDetails.length() > 0){
				submissionDetails.append("\n");
			}
			eventType = EventType.Type.JOB_ADDED_TO_STAGING;
			LOGGER.info("Adding " + jobModel + " to staging");
		} else {
			eventType = EventType.Type.JOB_SUBMITTED;
			LOGGER.info("Adding " + jobModel + " to backlog");
		}
		
		schedulerApplication.getAuditLogDao().addAuditEvent(new AuditEvent(UidUtils.getRandom(),
				jobDetailsModel.getSettings().getId(), new DateTime(DateTimeZone.UTC).getMillis(), user.getName(),
				eventType, submissionDetails.toString(), remoteAddress));

		// A job put back into the backlog must not also count as running, so both the in-memory
		// running cache entry and the stored RUNNING row are dropped before the BACKLOG row is
		// written.
		runningJobsCachedDetails.remove(jobDetailsModel.getSettings().getId());
		
		schedulerApplication.getJobsDao().removeJobDetails(jobModel.getId(), JobState.RUNNING);

		// The update-then-insert pair makes this an upsert: a resubmitted job that already has a
		// backlog row is overwritten, and only when no row changed (zero) is a new one added.
		if (schedulerApplication.getJobsDao().updateJobDetails(jobDetailsModel, JobState.BACKLOG) == 0) {
			schedulerApplication.getJobsDao().addJobDetails(jobDetailsModel, JobState.BACKLOG);
		}

		utilizationUpdateJob(jobDetailsModel, false, true);

		backlogJobsDetails.put(jobModel.getId(), jobDetailsModel);

		// The returned job and the webhook payload each come from their own setUserPermissions
		// call on the same model.
		com.ralravia.automate.utils.models.api.job.Job result = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, jobModel);

		resolveJobNames(result);
		
		// Notifications and schedule triggers fire only after the backlog maps and rows are
		// updated, so listeners see the job already queued.
		schedulerApplication.getNotificationsHandler().triggerNotificationEvent(jobDetailsModel, JobEvent.JOB_QUEUED);
		schedulerApplication.getScheduleWorker().triggerJobEvent(jobDetailsModel, JobEvent.JOB_QUEUED);

		com.ralravia.automate.utils.models.api.job.Job eventResult = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, jobModel);
		schedulerApplication.getWebhookWorker().triggerEvent(eventType, eventResult, user.getName());
		
		return Response.status(Response.Status.OK).type(MediaType.APPLICATION_JSON_TYPE).entity(result).build();
	}

	/**
	 * Non-finished means the in-memory backlog plus running jobs; the result is a new list, so
	 * callers may change it without touching either map.
	 */
	public List<JobDetailsModel> getNonFinishedJobs() {
		List<JobDetailsModel> nonFinishedJobs = new ArrayList<>(backlogJobsDetails.values());

		for (JobDetailsCacheModel jobDetailsCacheModel : runningJobsCachedDetails.values()) {
			nonFinishedJobs.add(jobDetailsCacheModel.getJobDetailsModel());
		}

		return nonFinishedJobs;
	}

	/**
	 * Matches a job when any session parameter marked as a data set has exactly this value; each
	 * job is added at most once.
	 */
	public List<JobDetailsModel> getNonFinishedJobsUsingDataSet(String dataSetId) {
		List<JobDetailsModel> jobs = new ArrayList<>();

		for (JobDetailsModel job : getNonFinishedJobs()) {
			for (Parameter sessionParameter : job.getSettings().getSessionParameters()) {
				if (sessionParameter.isDataSet() && dataSetId.equals(sessionParameter.getValue())) {
					jobs.add(job);
					break;
				}
			}
		}

		return jobs;
	}

	/**
	 * Same match as for data sets, but on legal hold parameters.
	 */
	public List<JobDetailsModel> getNonFinishedJobsUsingLegalHold(String legalHoldId) {
		List<JobDetailsModel> jobs = new ArrayList<>();

		for (JobDetailsModel job : getNonFinishedJobs()) {
			for (Parameter sessionParameter : job.getSettings().getSessionParameters()) {
				if (sessionParameter.isLegalHold() && legalHoldId.equals(sessionParameter.getValue())) {
					jobs.add(job);
					break;
				}
			}
		}

		return jobs;
	}
	
	/**
	 * Staged jobs and entries without settings are left out even when their workflow id matches.
	 */
	public List<JobDetailsModel> getBacklogJobsUsingWorkflow(String workflowId) {
		List<JobDetailsModel> jobs = new ArrayList<>();

		for (JobDetailsModel jobDetailsModel : backlogJobsDetails.values()) {
			JobModel model = jobDetailsModel.getSettings();
			if (model != null && workflowId.equals(model.getLibraryWorkflowId()) && !model.getInStaging()) {
				jobs.add(jobDetailsModel);
			}
		}

		return jobs;
	}

	public List<JobDetailsModel> getNonFinishedJobsUsingMatter(String matterId) {
		List<JobDetailsModel> jobs = new ArrayList<>();

		List<JobDetailsModel> nonFinishedJobs = new ArrayList<>(backlogJobsDetails.values());

		for (JobDetailsCacheModel jobDetailsCacheModel : runningJobsCachedDetails.values()) {
			nonFinishedJobs.add(jobDetailsCacheModel.getJobDetailsModel());
		}

		for (JobDetailsModel job : nonFinishedJobs) {
			if (matterId.equals(job.getSettings().getMatterId())) {
				jobs.add(job);
			}
		}

		return jobs;
	}

	/**
	 * A null or empty filter set matches every value.
	 */
	private<T> boolean matchesFilter(Set<T> filterSet,T value) {
		return filterSet == null || filterSet.size() == 0 || filterSet.contains(value);
	}
	
	@io.swagger.v3.oas.annotations.Operation(
			tags = { 
					"Jobs" 
			},
			operationId = "SetJobsDisplayFilter",
			summary = "Set Display Filter",
			description = "Sets the filter to use when searching for jobs, for example jobs in a specific state or submitted by a specific user",
			responses = @ApiResponse(
					description = "The filter",
					content = @Content(array = @ArraySchema(schema = @Schema(implementation = JobFilter.class)))))
	@SecurityRequirement(name = "Bearer_Token")
	@POST
	@Path("/filter")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public Response setProcessingJobsDisplayFilter(
			@io.swagger.v3.oas.annotations.Parameter(hidden = true) @Auth BearerUser user,
			@io.swagger.v3.oas.annotations.Parameter(hidden = true) @Context HttpServletRequest request,
			@io.swagger.v3.oas.annotations.Parameter(description = "The filter") JobFilter filter) {
		// Filters are kept per session, so two sessions of the same user hold separate filters.
		schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER_STANDARD);

		sessionsFilter.put(user.getSessionId(), filter);
		// Resetting the cache key makes the next GET rebuild its response instead of returning the
		// previous filter.
		ResponseCache.getInstance().resetKeyId(CacheKey.JOBS_LIST_FILTER, user.getSessionId());

		return Response.status(Response.Status.OK).type(MediaType.APPLICATION_JSON_TYPE).entity(filter).build();
	}
	
	@io.swagger.v3.oas.annotations.Operation(
			tags = { 
					"Jobs" 
			},
			operationId = "GetJobDisplayFilter",
			summary = "Get Display Filter",
			description = "Get the current filter",
			responses = @ApiResponse(
					description = "The filter",
					content = @Content(array = @ArraySchema(schema = @Schema(implementation = JobFilter.class)))))
	@SecurityRequirement(name = "Bearer_Token")
	@GET
	@Path("/filter")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public Response getProcessingJobDisplayFilter(
			@io.swagger.v3.oas.annotations.Parameter(hidden = true) @Auth BearerUser user,
			@io.swagger.v3.oas.annotations.Parameter(hidden = true) @Context HttpServletRequest request) {
		schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER_STANDARD);

		long lastModified = ResponseCache.getInstance().getLastModified(CacheKey.JOBS_LIST_FILTER,
				user.getSessionId());

		// A cached response is returned when the cache can serve one; a CacheException falls
		// through to building the response from the session's filter.
		try {
			return ResponseCache.getInstance().getResponse(lastModified, request, user.getSessionId());
		} catch (CacheException e) {
			JobFilter filter = sessionsFilter.get(user.getSessionId());
			// A session with no filter yet gets an empty one, which is stored so later calls
			// return the same object.
			if (filter == null) {
				filter = new JobFilter();
				sessionsFilter.put(user.getSessionId(), filter);
			}

			// The ETag pairs the cache modification time with the short session id, so it differs
			// between sessions.
			return Response.status(Response.Status.OK).header("ETag", lastModified + "-" + user.getShortSessionId())
					.type(MediaType.APPLICATION_JSON_TYPE).entity(filter).build();
		}
	}

	@io.swagger.v3.oas.annotations.Operation(
		tags="Jobs",
	    operationId = "GetJobsWithFilter",
		summary = "Get Jobs with Filter",
		description = "List the jobs that match all of the conditions in the previously set filter, for example jobs in a specific state or submitted by a specific user",
		responses = {
		@ApiResponse(
			description = "The jobs that match the filter",
		    content = @Content(array = @ArraySchema(schema = @Schema(implementation = com.ralravia.automate.utils.models.api.job.Job.class)))
		    )
		})
	@SecurityRequirement(name="Bearer_Token")
	@GET
	@Path("/filterResults")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public Response getProcessingJobsWithFilter(
			@io.swagger.v3.oas.annotations.Parameter(hidden=true) @Auth BearerUser user,
			@io.swagger.v3.oas.annotations.Parameter(hidden=true) @Context HttpServletRequest request) {
		schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER_STANDARD);

		if(LOGGER.isDebugEnabled()){
			LOGGER.debug("Received request to list jobs with filter");
		}

		List<com.ralravia.automate.utils.models.api.job.Job> jobsList = new ArrayList<com.ralravia.automate.utils.models.api.job.Job>();
		// The filter is stored per session id. A session with no stored filter gets every job
		// visible to the user, with no limit.
		JobFilter filter = sessionsFilter.get(user.getSessionId());
		int count = 0;
		// A job is kept only if every condition passes. The later checks keep running after a
		// failure, but they can only clear the flag, never set it again.
		for(com.ralravia.automate.utils.models.api.job.Job jobModel : getJobsVisibleBy(user)){
			boolean matchesFilter = true;
			if(filter != null){
				// A job is included only if it matches every condition of the filter.
				if(!matchesFilter(filter.getClientIds(), jobModel.getClientId())){
					matchesFilter = false;
				}
				if(!matchesFilter(filter.getMatterIds(), jobModel.getMatterId())){
					matchesFilter = false;
				}
				if(!matchesFilter(filter.getEngineIds(), jobModel.getEngineId())){
					matchesFilter = false;
				}
				if(!matchesFilter(filter.getResourcePoolIds(), jobModel.getResourcePoolId())){
					// A job with a null resource pool is compared again as "", so a filter that
					// lists "" also selects jobs that have no pool.
					if(!(jobModel.getResourcePoolId() == null ? matchesFilter(filter.getResourcePoolIds(),"") : false)){
						matchesFilter = false;
					}
				}
				if(!matchesFilter(filter.getJobIds(), jobModel.getId())){
					matchesFilter = false;
				}
				if(!matchesFilter(filter.getPriorities(), jobModel.getPriority())){
					matchesFilter = false;
				}
				if(!matchesFilter(filter.getExecutionStates(), jobModel.getExecutionState())){
					matchesFilter = false;
				}
				if(!matchesFilter(filter.getSubmitters(), jobModel.getSubmittedBy())){
					matchesFilter = false;
				}
				// Both date bounds are inclusive. A job with no date is excluded whenever that
				// bound is set.
				if(filter.getSubmittedDateOnOrAfter() != null){
					if(jobModel.getSubmittedDate() == null){
						matchesFilter = false;
					} else{
						if(filter.getSubmittedDateOnOrAfter().getMillis() > jobModel.getSubmittedDate()){
							matchesFilter = false;
						}
					}
				}
				if(filter.getSubmittedDateOnOrBefore() != null){
					if(jobModel.getSubmittedDate() == null){
						matchesFilter = false;
					} else{
						if(filter.getSubmittedDateOnOrBefore().getMillis() < jobModel.getSubmittedDate()){
							matchesFilter = false;
						}
					}
				}
				if(filter.getLastStateChangedDateOnOrAfter() != null){
					if(jobModel.getLastStateChangedDate() == null){
						matchesFilter = false;
					} else{
						if(filter.getLastStateChangedDateOnOrAfter().getMillis() > jobModel.getLastStateChangedDate()){
							matchesFilter = false;
						}
					}
				}
				if(filter.getLastStateChangedDateOnOrBefore() != null){
					if(jobModel.getLastStateChangedDate() == null){
						matchesFilter = false;
					} else{
						if(filter.getLastStateChangedDateOnOrBefore().getMillis() < jobModel.getLastStateChangedDate()){
							matchesFilter = false;
						}
					}
				}
			}
			if(matchesFilter){
				count++;
				jobsList.add(jobModel);
			}
			// The limit counts only matching jobs and is checked after each job, so the loop stops
			// as soon as the list holds maxCount entries.
			if(filter!=null && filter.getMaxCount()!=null && count >= filter.getMaxCount()){
				break;
			}
		}

		// The hash of the filtered list serves as the ETag. The response cache may answer from the
		// request and the hash. If it throws, the full list is returned with that ETag.
		String lastHash= ResponseCache.getInstance().hashObject(jobsList);
		try{
			return ResponseCache.getInstance().getResponse(lastHash, request);
		}catch (CacheException e){
			return Response
					.status(Response.Status.OK)
					.header("ETag", lastHash)
					.type(MediaType.APPLICATION_JSON_TYPE)
					.entity(jobsList)
					.build();
		}
	}

	@SecurityRequirement(name="Bearer_Token")
	@GET
	@Path("/archivedUsers")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public Set<String> listArchiveUsers(
			@io.swagger.v3.oas.annotations.Parameter(hidden=true) @Auth BearerUser user
	) {
		schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER_STANDARD);
		if(LOGGER.isDebugEnabled()){
			LOGGER.debug("Received request to list archive job users");
		}
		Set<String> userNamesSet= new HashSet<String>();
		if (user.getName() != null) {
			userNamesSet.add(user.getName());
		}
		// Users who may see resources or all clients also get every submitter name from the
		// archive. Other users see only their own name, and null names are skipped.
		if( schedulerApplication.getSecurityPolicyUtil().isUserAllowedResources(user)  ||
				schedulerApplication.getSecurityPolicyUtil().isUserAllowedAllClients(user)) {
			List<String> submittedByUsers= schedulerApplication.getJobsArchiveDao().getAllSubmittedBy();
			for (String submittedBy : submittedByUsers) {
				if (submittedBy != null) {
					userNamesSet.add(submittedBy);
				}
			}
		}
		return userNamesSet;
	}

	@io.swagger.v3.oas.annotations.Operation(
		tags = "Jobs",
		operationId = "ListArchivedJobs",
		summary = "List Archived Jobs with Filter.",
		description = "List the archived jobs that match all of the conditions in the specified filter",
		responses = {
		@ApiResponse(
			description = "The list of jobs that match the filter",
			content = @Content(array = @ArraySchema (schema = @Schema(implementation = ConciseObject.class)))
		)
		})
	@SecurityRequirement(name="Bearer_Token")
	@POST
	@Path("/filterArchiveList")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public Response listArchivedProcessingJobs(
			@io.swagger.v3.oas.annotations.Parameter(hidden=true) @Auth BearerUser user,
			@io.swagger.v3.oas.annotations.Parameter(description = "The filter") JobArchiveFilter filter) {
		schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER_STANDARD);

		if(LOGGER.isDebugEnabled()){
			LOGGER.debug("Received request to list jobs with filter");
		}

		// The same archive query backs both endpoints. This one trims each job to a concise form
		// and applies maxCount again.
		List<com.ralravia.automate.utils.models.api.job.Job> jobsList= getArchivedJobList(user, filter);
		Integer maxCount = null;
		if (filter != null) {
			maxCount = filter.getMaxCount();
		}
		return Response
				.status(Response.Status.OK)
				.type(MediaType.APPLICATION_JSON_TYPE)
				.entity(ResponseUtils.getConciseList(jobsList, maxCount))
				.build();
	}

	@io.swagger.v3.oas.annotations.Operation(
			tags = "Jobs",
			operationId = "GetArchivedJobs",
			summary = "Get Archived Jobs with Filter.",
			description = "Get the archived jobs that match all of the conditions in the specified filter. Use ListArchivedJobs unless full information is required",
			responses = {
			@ApiResponse(
				description = "The jobs that match the filter",
				content = @Content(array = @ArraySchema (schema = @Schema(implementation = com.ralravia.automate.utils.models.api.job.Job.class)))
			)
			})
	@SecurityRequirement(name="Bearer_Token")
	@POST
	@Path("/filterArchive")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public Response getArchivedProcessingJobs(
			@io.swagger.v3.oas.annotations.Parameter(hidden=true) @Auth BearerUser user,
			@io.swagger.v3.oas.annotations.Parameter(description = "The filter") JobArchiveFilter filter) {
		schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER_STANDARD);

		if(LOGGER.isDebugEnabled()){
			LOGGER.debug("Received request to list jobs with filter");
		}

		List<com.ralravia.automate.utils.models.api.job.Job> jobslist= getArchivedJobList(user, filter);
		return Response.status(Response.Status.OK).type(MediaType.APPLICATION_JSON_TYPE).entity(jobslist).build();
	}

	/**
	 * Helper method which gets a list of archived jobs for the specified user and archive job filter.
	 * @return the archived jobs the user is allowed to view
	 */
	private List<com.ralravia.automate.utils.models.api.job.Job> getArchivedJobList(BearerUser user, JobArchiveFilter filter){
		// The default limit of 50 applies only when no filter is sent. A filter sent without
		// maxCount passes null through to the query.
		if(filter==null) {
			filter= new JobArchiveFilter();
			filter.setMaxCount(50);
		}
		// The search needs an upper time bound to work from; default to now.
		if (filter.getLastStateChangedDateOnOrBefore() == 0) {
			filter.setLastStateChangedDateOnOrBefore( new DateTime(DateTimeZone.UTC).getMillis());
		}
		List<com.ralravia.automate.utils.models.api.job.Job> jobsList=new ArrayList<com.ralravia.automate.utils.models.api.job.Job>();
		Set<String> submitters= new HashSet<String>();
		// If entered submitters, add them to set. Otherwise add the empty list sentinel
		if(filter.getSubmitters()!=null && filter.getSubmitters().size()>0){
			submitters.addAll(filter.getSubmitters());
		}
		else {
			// An empty or null submitter list becomes a single marker value, so the set passed to
			// the archive query is never empty. Client ids and matter ids below follow the same
			// rule.
			submitters.add("__EMPTY_LIST_SENTINEL__");
		}
		// If entered clientIds, add them to set. Otherwise add the empty list sentinel
		Set<String> clientIds= new HashSet<String>();
		if(filter.getClientIds()!=null && filter.getClientIds().size()>0){
			clientIds.addAll(filter.getClientIds());
		}
		else {
			clientIds.add("__EMPTY_LIST_SENTINEL__");
		}
		// If entered matterIds, add them to set. Otherwise add the empty list sentinel
		Set<String> matterIds= new HashSet<String>();
		if(filter.getMatterIds()!=null && filter.getMatterIds().size()>0){
			matterIds.addAll(filter.getMatterIds());
		}
		else {
			matterIds.add("__EMPTY_LIST_SENTINEL__");
		}
		List<JobDetailsModel> jobDetailsModels =
				schedulerApplication.getJobsArchiveDao().getJobDetails(JobState.ARCHIVED, filter.getLastStateChangedDateOnOrBefore(), filter.getLastStateChangedDateOnOrAfter(), filter.getMaxCount(), submitters, clientIds, matterIds);
		for(JobDetailsModel jobDetailsModel: jobDetailsModels) {
			JobModel jobModel= jobDetailsModel.getSettings();
			com.ralravia.automate.utils.models.api.job.Job result = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, jobModel);
			// Jobs without VIEW permission are dropped after the query, so the result can hold
			// fewer entries than maxCount. Names and user comments are resolved only for the jobs
			// that are kept.
			if(result.getUserPermissions().contains(Permission.VIEW)) {
				resolveJobNames(result);
				resolveJobUserComments(user, result);
				jobsList.add(result);
			}
		}
		return jobsList;
	}

	@SecurityRequirement(name="Bearer_Token")
	@POST
	@Path("/archiveExists")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public boolean getArchiveExists(
			@io.swagger.v3.oas.annotations.Parameter(hidden=true) @Auth BearerUser user) {
		schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER_STANDARD);
		Set<ApplicationFeatures> userFeatures = schedulerApplication.getUserResource().getUserFeatures(user);
		// A user without VIEW_JOBS gets false even when archived jobs exist, so the archive count
		// is not revealed.
		if(!userFeatures.contains(ApplicationFeatures.VIEW_JOBS)) {
			return false;
		}
		Integer jobsCount = schedulerApplication.getJobsArchiveDao().getJobsCount();
		return jobsCount > 0;
	}

	/**
	 * Gives up to three archive retries for jobs that are not yet visible in the archive.
	 */
	public JobDetailsModel getJobDetailsModel(String id){
		return getJobDetailsModel(id, 3);
	}
	
	/**
	 * Reads only the running jobs cache and does not apply the staleness check or change the
	 * state.
	 */
	public JobDetailsModel getRunningJobModel(String id){
		JobDetailsCacheModel jobDetailsCacheModel = runningJobsCachedDetails.get(id);
		if (jobDetailsCacheModel != null) {
			return jobDetailsCacheModel.getJobDetailsModel();
		}

		return null;
	}
	
	/**
	 * Lookup order is backlog, finished, running cache, then archive. A hit in the running cache
	 * may change that job's execution state as a side effect. A null id returns null at once.
	 */
	public JobDetailsModel getJobDetailsModel(String id, int retry) {
		if (id == null) {
			return null;
		}
		JobDetailsModel jobDetailsModel = backlogJobsDetails.get(id);
		if (jobDetailsModel != null) {
			return jobDetailsModel;
		} else {
			// search in finishedJobsDetails, otherwise in the running jobs cache and then the archive
			jobDetailsModel = finishedJobsDetails.get(id);
			if (jobDetailsModel != null) {
				return jobDetailsModel;
			}
			else{
				// look for the model in the running jobs cache
				JobDetailsCacheModel jobDetailsCacheModel = runningJobsCachedDetails.get(id);
				if (jobDetailsCacheModel != null) {
					jobDetailsModel = jobDetailsCacheModel.getJobDetailsModel();
					// A cached running job is stale once its creation date plus the disconnect
					// timeout is at or before now. For example, a creation date of 10,000 ms, a
					// timeout of 30,000 ms and a current time of 40,000 ms give 0, so the job is
					// stale; at 39,999 ms it is not.
					boolean isStale= jobDetailsCacheModel.getCreationDate() + schedulerApplication.getConfiguration().getJobDisconnectedTimeout() - new DateTime(DateTimeZone.UTC).getMillis() <= 0;
					if(isStale) {
						// No status received within the disconnect timeout: mark the job as DISCONNECTED.
						if (jobDetailsCacheModel.getJobDetailsModel().getSettings().getExecutionState() != ExecutionState.DISCONNECTED) {
							String engineId = jobDetailsCacheModel.getJobDetailsModel().getSettings().getEngineId();
							LOGGER.error(jobDetailsCacheModel.getJobDetailsModel().getSettings().toString() + " on engine " + engineId + " got disconnected. Last status received at " + jobDetailsCacheModel.getCreationDate() + ". Current time is " + new DateTime(DateTimeZone.UTC).getMillis() + ". ");
							String jobServerId= jobDetailsCacheModel.getJobDetailsModel().getSettings().getServerId();
							ServerWorker serverWorker= schedulerApplication.getServerResource().getServerWorkers().get(jobServerId);
							if (serverWorker != null) {
								serverWorker.logServerTimingInfo();
							}
						}
						// The state is set on every lookup of a stale job, but the error and the
						// server timing info are logged only on the first change to DISCONNECTED,
						// so repeated lookups do not flood the log.
						jobDetailsCacheModel.getJobDetailsModel().getSettings().setExecutionState(ExecutionState.DISCONNECTED);
					}
					else {
						// Check to see if engine reconnected.
						if(jobDetailsCacheModel.getJobDetailsModel().getSettings().getExecutionState() == ExecutionState.DISCONNECTED) {
							String engineId = jobDetailsCacheModel.getJobDetailsModel().getSettings().getEngineId();
							LOGGER.warn(jobDetailsCacheModel.getJobDetailsModel().getSettings().toString() + " on engine " + engineId + " reconnected.");
						}
						// Keep PAUSING, STOPPING, PAUSED and STOPPED states; any other state goes back to RUNNING.
						if(!(jobDetailsCacheModel.getJobDetailsModel().getSettings().getExecutionState().equals(ExecutionState.PAUSING) || 
								jobDetailsCacheModel.getJobDetailsModel().getSettings().getExecutionState().equals(ExecutionState.STOPPING) ||
								jobDetailsCacheModel.getJobDetailsModel().getSettings().getExecutionState().equals(ExecutionState.PAUSED) ||
								jobDetailsCacheModel.getJobDetailsModel().getSettings().getExecutionState().equals(ExecutionState.STOPPED))) {
							jobDetailsCacheModel.getJobDetailsModel().getSettings().setExecutionState(ExecutionState.RUNNING);
						}
					}
					// Return the model.
					return jobDetailsModel;
				} else{
					// the model is not either in backlog, finished, or in running. So it is safe to check on archive.
					jobDetailsModel = schedulerApplication.getJobsArchiveDao().getJobDetails(id);
					// The archive is tried again after a 100 ms pause, up to retry more times,
					// through recursion. The one-argument overload passes 3, which gives at most
					// four archive lookups and about 300 ms of sleeping.
					if (jobDetailsModel == null && retry > 0) {
						LOGGER.warn("Cannot get job with ID " + FormattingUtils.encodeForLog(id) + ". Retrying " + "(" + retry + " left)");
						try {
							Thread.sleep(100L);
						} catch (InterruptedException e) {
							LOGGER.info("Cannot retry");
						}
						return getJobDetailsModel(id, retry - 1);
					} else if (jobDetailsModel == null) {
						if(LOGGER.isDebugEnabled()){
							LOGGER.debug("Cannot get job with ID " + FormattingUtils.encodeForLog(id) + ". Giving up.");
						}
						return null;
					} else {

						return jobDetailsModel;
					}
				}
			}
		}
	}

    @io.swagger.v3.oas.annotations.Operation(
            tags = {"Jobs", "Job Submission"},
            operationId = "GetJobDetails",
            summary = "Get Job Details",
            description = "Get the full details of the job with the specified ID. " +
            		"This method returns a large amount of data. Instead, use GetJob to get the settings of the job",
            responses = {
                    @ApiResponse(
                            description = "The job details",
                            content = @Content(schema = @Schema(implementation = JobDetails.class))
                    ),
                    @ApiResponse(
                    		responseCode = "404",
                            description = "Job with the specified ID does not exist"
                    )
            }
    )
    @SecurityRequirement(name = "Bearer_Token")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @GET
    @Path("/{id}/details")
    public Response getProcessingJobDetails(
    		@io.swagger.v3.oas.annotations.Parameter(hidden = true) @Auth BearerUser user,
    		@io.swagger.v3.oas.annotations.Parameter(hidden = true) @Context HttpServletRequest request,
            @io.swagger.v3.oas.annotations.Parameter(
                    description = "The ID of the job for which to get the details"
            )
            @PathParam("id") String jobId
    )
    {
    	// The licence check runs before any lookup, so an unlicensed server refuses the request
    	// without revealing whether the job exists.
    	schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER_STANDARD);
    	
		if (LOGGER.isDebugEnabled())
    	{
    		LOGGER.debug("Received request to get details for job id " + jobId);
    	}
		
		// A null model means the job ID is unknown, and the caller gets a 404 carrying the
		// requested ID.
		JobDetailsModel jobDetails = getJobDetailsModel(jobId);
        if (jobDetails == null)
        {
        	return ExceptionUtils.toResponse("cannotFindJobIdNotExists", new HashMap<String, String>(){{
        		put("jobId", jobId);    					
			}}, Response.Status.NOT_FOUND);
        }
        
        JobModel jobModel = jobDetails.getSettings();
        resolveJobNames(jobModel);
        // The rest of the method reads and changes the returned API job, not jobModel. The
        // permissions set here decide every later branch: VIEW to see the job at all, VIEW_LIMITED
        // to skip enrichment, VIEW_SENSITIVE for audit events.
        com.ralravia.automate.utils.models.api.job.Job result = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, jobModel);
        // Without VIEW the answer is 403 and no job data is sent, not even the name.
        if (!result.getUserPermissions().contains(Permission.VIEW))
    	{
    		ExceptionUtils.logUserDoesNotHavePermissions(user.toString(), result);
    		return ExceptionUtils.toResponse("userDoesNotHavePermissions", (HashMap<String, String>)null, Response.Status.FORBIDDEN);
    	}

    	JobDetails processingJobDetails = new JobDetails(jobDetails, true);
        processingJobDetails.setSettings(result);

        // Holding VIEW_LIMITED turns off all enrichment below: engine warnings, stale-reference
        // cleanup, lock flags, worker agents and audit events.
        if (!result.getUserPermissions().contains(Permission.VIEW_LIMITED))
        {
	        if (result.getEngineId() != null)
	        {
	        	EngineModel jobEngine = schedulerApplication.getSchedulerEnginesResource().getEngineFromId(result.getEngineId());
	        	// Only an error text that is non-null and non-empty counts as a warning. An engine
	        	// ID that no longer matches an engine gives false, not an error.
	        	result.setEngineHasWarnings(jobEngine != null && jobEngine.getError() != null && jobEngine.getError().length() > 0);
	        }
	        
	        if (result.getExecutionProfileId() != null)
	        {
	        	// A reference to an execution profile that no longer exists is cleared, so the
	        	// client never sees a dangling ID.
	        	if (schedulerApplication.getExecutionProfileResource().getExecutionProfile(result.getExecutionProfileId()) == null)
	        	{
	        		result.setExecutionProfileId(null);
	        	}
	        }
	        
	        if (result.getResourcePoolId() != null)
	        {
	        	// A resource pool reference that no longer resolves is cleared in the same way.
	        	if (schedulerApplication.getResourcePoolResource().getResourcePool(result.getResourcePoolId()) == null)
	        	{
	        		result.setResourcePoolId(null);
	        	}
	        }
	        
	        
	        // These running or initializing jobs are what the parameter and matter lock flags
	        // below are measured against.
	        List<JobModel> runningOrInitializedJobs = getRunningOrInitializingJobs();
	        Set<String> activeLocks = getActiveParameterLocks(runningOrInitializedJobs);
	        Set<String> activeSynchronizedMatterIds = getSynchronizedMatterIds(runningOrInitializedJobs);
	        
	        // If we have engine Id, then we're processing with specific engine and therefore the below locks don't apply
	    	if (processingJobDetails.getSettings().getEngineId() == null || processingJobDetails.getSettings().getEngineId().length() == 0)
	        {
	        	// Determine whether any locking session parameter on the job is currently locked
	        	if (processingJobDetails.getSettings().getSessionParameters() != null)
				{
					for (Parameter parameterModel : processingJobDetails.getSettings().getSessionParameters())
					{
						// Only locking parameters with a non-empty value take part. The lock key
						// is "name:value", so a parameter "Custodian" with value "Smith" is
						// checked as "Custodian:Smith".
						if (parameterModel.isLock() && parameterModel.getValue() != null && parameterModel.getValue().length() > 0)
						{
							String lockName = parameterModel.getName() + ":" + parameterModel.getValue();
							if (activeLocks.contains(lockName))
							{
								result.setParameterLock(true);
								// One matching lock is enough to flag the job, so the loop stops
								// at the first hit.
								break;
							}
						}
					}
				}
	        	
	        	String matterId = processingJobDetails.getSettings().getMatterId();
	        	com.ralravia.automate.utils.models.api.client.Matter matter = schedulerApplication.getClientResource().getMatter(matterId);
	        	// A matter is synchronized if its own flag is true or if the configuration
	        	// synchronizes all matters. A null matter flag counts as false unless the global
	        	// setting is on.
	        	if (matter != null && ((matter.getSynchronizeJobs() != null && matter.getSynchronizeJobs()) || schedulerApplication.getConfiguration().getSynchronizeJobsOnAllMatters()))
	        	{
	        		if (activeSynchronizedMatterIds.contains(matter.getId()))
	        		{
	        			result.setMatterLock(true);
	        		}
	        	}
	        }
	        
	        // Worker agent IDs are filled in only while the job is running.
	        if (processingJobDetails.getSettings().getExecutionState().equals(ExecutionState.RUNNING))
	        {
	        	Set<EngineModel> engines = schedulerApplication.getSchedulerEnginesResource().getEngines();
	        	List<String> workerAgentIds = new ArrayList<>();
	        	List<EngineModel> workerAgents = new ArrayList<>();
	        	for (EngineModel engineModel : engines)
				{
					// Only engines that are worker agents and report this job's ID as their
					// running job are listed.
					if (engineModel.getWorkerAgentOnly() && engineModel.getRunningJobId() != null && engineModel.getRunningJobId().equals(jobModel.getId()))
					{
						workerAgents.add(engineModel);
					}
				}
	        	// The agents are sorted by name so the list order is stable between calls, which
	        	// keeps the response hash and its ETag stable.
	        	workerAgents.sort(Comparator.comparing(EngineModel::getName));
	        	for (EngineModel workerAgent : workerAgents)
	        	{
	        		workerAgentIds.add(workerAgent.getId());
	        	}
	        	
	        	processingJobDetails.getSettings().setWorkerAgentIds(workerAgentIds);
	        }

	        // Audit events
	        processingJobDetails.getAuditLog().clear();
	        // The audit log is always emptied first. Only users with VIEW_SENSITIVE get it
	        // refilled, so everyone else receives an empty list.
	        if (result.getUserPermissions().contains(Permission.VIEW_SENSITIVE))
	        {
	        	// First get audit events for any displayable session parameters on job which according to system governance we can display
		        for (Parameter sessionParameter : jobDetails.getSettings().getSessionParameters())
		        {
		        	// Audit events are pulled only for parameters that governance marks
		        	// displayable and that are data sets, third-party service parameters or legal
		        	// holds. The events are looked up by the parameter's value.
		        	if (sessionParameter.getDisplayCondition().getDisplayable() && (sessionParameter.isDataSet() || sessionParameter.isThirdPartyServiceParameter() || sessionParameter.isLegalHold()))
		        	{
		        		processingJobDetails.getAuditLog().addAll(schedulerApplication.getAuditLogDao().getAuditEvents(sessionParameter.getValue()));
		        	}
		        }
				
		        // Then the job's own audit events, all sorted by date
		        processingJobDetails.getAuditLog().addAll(schedulerApplication.getAuditLogDao().getAuditEvents(jobId));
				// Parameter events and the job's own events are merged and then sorted by date
				// into one timeline.
				processingJobDetails.getAuditLog().sort(Comparator.comparing(AuditEvent::getDate));
	        }
        }
        
        // Operation contents are shown only if the library workflow exists and the user has
        // VIEW_SENSITIVE on it. A missing workflow is treated as no permission.
        com.ralravia.automate.utils.models.api.workflowlibrary.Workflow workflow = schedulerApplication.getLibraryResource().getLibraryWorkflow(jobModel.getLibraryWorkflowId());
        if (workflow != null)
        {
        	workflow = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, workflow);
        }
        if (workflow == null || !workflow.getUserPermissions().contains(Permission.VIEW_SENSITIVE))
        {
        	// If user does not have permission to view workflows' contents
        	// Then obscure operation details, including replacing error/warning messages with hashed codes and clearing options
        	// These contain hidden parameters and data paths
        	for (OperationStatus status : processingJobDetails.getOperations())
        	{
        		// Users with VIEW_LIMITED still see that an error or warning happened, but as a
        		// code instead of the text.
        		if (result.getUserPermissions().contains(Permission.VIEW_LIMITED))
        		{
        			// Substitute hashed codes for error and warning messages
            		if (status.getError() != null && status.getError().length() > 0)
            		{
            			// The code is a short SHA-256 of a fixed prefix plus the message.
            			// Identical messages always give identical codes, so occurrences can be
            			// matched up without the text being revealed.
            			status.setError(FormattingUtils.constantToCamelCaseFirstUpper("ERROR") + " Code " + SecurityUtils.computeShortSha256Hex("Status message" + status.getError()));
            		}
            		
            		// A null warnings list is left null. A present list is replaced one-for-one by
            		// coded entries.
            		ArrayList<String> warnings = new ArrayList<>();
            		if (status.getWarnings() != null)
            		{
	            		for (String message : status.getWarnings())
	            		{
	            			warnings.add(FormattingUtils.constantToCamelCaseFirstUpper("WARNING") + " Code " + SecurityUtils.computeShortSha256Hex("Status message" + message));
	            		}
	            		status.setWarnings(warnings);
            		}
        		}
        		
        		// Options may contain hidden parameters and data paths
        		status.setOptions(null);
        	}
        }
        else
        {
	        try
	        {
	        	// The options are keyed by operation position in the workflow. Status i receives
	        	// the options of operation i, and a status with no matching position gets null.
	        	Map<Integer, List<PrintableOption>> executionPositionPrintableOptionMap = new HashMap<>();
				ImmutableWorkflow immutableWorkflow = WorkflowSerializationUtils.getInstance().fromWorkflowCache(workflow.getOperationsXml());
				immutableWorkflow.useReadOnlyOperations(operations ->
				{
			        for (int operationIndex = 0; operationIndex < operations.size(); operationIndex++)
				    {
			        	// Each operation is rendered into printable options, so the client
			        	// receives readable option lists instead of the raw operation XML.
			        	List<PrintableOption> operationPrintableOptions = WorkflowRenderer.getOperationPrintableOptions(operations.get(operationIndex), false, true);
			        	executionPositionPrintableOptionMap.put(operationIndex, operationPrintableOptions);
			        }
				});
		        
		        for (int i = 0; i < processingJobDetails.getOperations().size(); i++)
		        {
		        	OperationStatus status = processingJobDetails.getOperations().get(i);
		        	status.setOptions(executionPositionPrintableOptionMap.get(i));
		        }
			}
	        catch (Exception e)
	        {
	        	// If the workflow XML can't be read, the failure is only logged. The statuses keep
	        	// whatever options they already had, and the request still succeeds.
	        	LOGGER.error("Cannot read workflow from XML to generate printable options, " + ExceptionUtils.getExceptionPrintableMessage(e));
	        }
        }
        
        resolveJobNames(processingJobDetails.getSettings());
        resolveJobUserComments(user, processingJobDetails.getSettings());
        
        // The hash is taken after all masking and enrichment, so the ETag reflects exactly the
        // content this user may see. Users with different permissions therefore get different
        // tags.
        String lastHash = ResponseCache.getInstance().hashObject(processingJobDetails);
		try
		{
			// When the hash matches what the request already holds, the cache builds the response.
			// A CacheException means there is no match and the full body must be sent.
			return ResponseCache.getInstance().getResponse(lastHash, request);
		}
		catch (CacheException e)
		{
			// The response wasn't in the cache, return the full response with its ETag
			return Response.status(Response.Status.OK).header("ETag", lastHash).type(MediaType.APPLICATION_JSON_TYPE).entity(processingJobDetails).build();
		}
    }
	
    @io.swagger.v3.oas.annotations.Operation(
            tags = {"Jobs"},
            operationId = "GetJobSettings",
            summary = "Get Job Settings",
            description = "Get the settings of the job with the specified ID",
            responses = {
                    @ApiResponse(
                            description = "The job settings",
                            content = @Content(schema = @Schema(implementation = JobDetails.class))
                    ),
                    @ApiResponse(
                    		responseCode = "404",
                            description = "Job with the specified ID does not exist"
                    )
            }
    )
    @SecurityRequirement(name = "Bearer_Token")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @GET
    @Path("/{id}/settings")
    public Response getProcessingJobSettings(
    		@io.swagger.v3.oas.annotations.Parameter(hidden = true) @Auth BearerUser user,
    		@io.swagger.v3.oas.annotations.Parameter(hidden = true) @Context HttpServletRequest request,
            @io.swagger.v3.oas.annotations.Parameter(
                    description = "The ID of the job for which to get the settings"
            )
            @PathParam("id") String jobId
    )
    {
    	schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER_STANDARD);
    	
    	if (LOGGER.isDebugEnabled())
    	{
    		LOGGER.debug("Received request to get settings for job id " + jobId);
    	}
    	
    	JobDetailsModel jobDetails = getJobDetailsModel(jobId);
        if (jobDetails == null)
        {
        	return ExceptionUtils.toResponse("cannotFindJobIdNotExists", new HashMap<String, String>(){{
        		put("jobId", jobId);    					
			}}, Response.Status.NOT_FOUND);
        }
        
        JobModel jobModel = jobDetails.getSettings();
        resolveJobNames(jobModel);
        // This endpoint does the same permission check and enrichment as the details endpoint, but
        // returns only the job settings, with no operations or audit log.
        com.ralravia.automate.utils.models.api.job.Job result = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, jobModel);
        if (!result.getUserPermissions().contains(Permission.VIEW))
    	{
    		ExceptionUtils.logUserDoesNotHavePermissions(user.toString(), result);
    		return ExceptionUtils.toResponse("userDoesNotHavePermissions", (HashMap<String, String>)null, Response.Status.FORBIDDEN);
    	}

        // As with details, users holding VIEW_LIMITED get the settings without lock, engine or
        // worker enrichment.
        if (!result.getUserPermissions().contains(Permission.VIEW_LIMITED))
        {
	        if (result.getEngineId() != null)
	        {
	        	EngineModel jobEngine = schedulerApplication.getSchedulerEnginesResource().getEngineFromId(result.getEngineId());
	        	result.setEngineHasWarnings(jobEngine != null && jobEngine.getError() != null && jobEngine.getError().length() > 0);
	        }
	        
	        if (result.getExecutionProfileId() != null)
	        {
	        	if (schedulerApplication.getExecutionProfileResource().getExecutionProfile(result.getExecutionProfileId()) == null)
	        	{
	        		result.setExecutionProfileId(null);
	        	}
	        }
	        
	        if (result.getResourcePoolId() != null)
	        {
	        	if (schedulerApplication.getResourcePoolResource().getResourcePool(result.getResourcePoolId()) == null)
	        	{
	        		result.setResourcePoolId(null);
	        	}
	        }
	        
	        List<JobModel> runningOrInitializedJobs = getRunningOrInitializingJobs();
	        Set<String> activeLocks = getActiveParameterLocks(runningOrInitializedJobs);
	        Set<String> activeSynchronizedMatterIds = getSynchronizedMatterIds(runningOrInitializedJobs);	        
	        // If we have engine Id, then we're processing with specific engine and therefore the below locks don't apply
	    	if (result.getEngineId() == null || result.getEngineId().length() == 0)
	        {
	        	// Determine whether any locking session parameter on the job is currently locked
	        	if (result.getSessionParameters() != null)
				{
					for (Parameter parameterModel : result.getSessionParameters())
					{
						if (parameterModel.isLock() && parameterModel.getValue() != null && parameterModel.getValue().length() > 0)
						{
							// The lock key follows the same "name:value" rule as in the details
							// endpoint, so both endpoints report the same lock state.
							String lockName = parameterModel.getName() + ":" + parameterModel.getValue();
							if (activeLocks.contains(lockName))
							{
								result.setParameterLock(true);
								break;
							}
						}
					}
				}
	        	
	        	String matterId = result.getMatterId();
	        	com.ralravia.automate.utils.models.api.client.Matter matter = schedulerApplication.getClientResource().getMatter(matterId);
	        	if (matter != null && ((matter.getSynchronizeJobs() != null && matter.getSynchronizeJobs()) || schedulerApplication.getConfiguration().getSynchronizeJobsOnAllMatters()))
	        	{
	        		if (activeSynchronizedMatterIds.contains(matter.getId()))
	        		{
	        			result.setMatterLock(true);
	        		}
	        	}
	        }
	        
	        // Worker agent IDs are again sorted by engine name, which keeps this response's hash
	        // stable while the job runs.
	        if (result.getExecutionState().equals(ExecutionState.RUNNING))
	        {
	        	Set<EngineModel> engines = schedulerApplication.getSchedulerEnginesResource().getEngines();
	        	List<String> workerAgentIds = new ArrayList<>();
	        	List<EngineModel> workerAgents = new ArrayList<>();
	        	for (EngineModel engineModel : engines)
				{
					if (engineModel.getWorkerAgentOnly() && engineModel.getRunningJobId() != null && engineModel.getRunningJobId().equals(jobModel.getId()))
					{
						workerAgents.add(engineModel);
					}
				}
	        	workerAgents.sort(Comparator.comparing(EngineModel::getName));
	        	for (EngineModel workerAgent : workerAgents)
	        	{
	        		workerAgentIds.add(workerAgent.getId());
	        	}
	        	result.setWorkerAgentIds(workerAgentIds);
	        }
        }
        
        resolveJobNames(result);
        resolveJobUserComments(user, result);
        
        // The hash covers the final settings object, so any change to names, comments or flags
        // produces a new ETag.
        String lastHash = ResponseCache.getInstance().hashObject(result);
		try
		{
			return ResponseCache.getInstance().getResponse(lastHash, request);
		}
		catch (CacheException e)
		{
			// The response wasn't in the cache, return the full response with its ETag
			return Response.status(Response.Status.OK).header("ETag", lastHash).type(MediaType.APPLICATION_JSON_TYPE).entity(result).build();
		}
    }
	
    @io.swagger.v3.oas.annotations.Operation(
            tags = {"Jobs","Job Submission"},
            operationId = "GetJob",
            summary = "Get Job",
            description = "Get the settings of the job with the specified ID. If the full job details are required, use GetJobDetails",
            responses = {
                    @ApiResponse(
                            description = "The job settings",
                            content = @Content(schema = @Schema(implementation = JobDetails.class))
                    ),
                    @ApiResponse(
                    		responseCode = "404",
                            description = "Job with the specified ID does not exist"
                    )
            }
    )
    @SecurityRequirement(name = "Bearer_Token")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @GET
    @Path("/{id}")
    public Response getProcessingJobMinimalSettings(
    		@io.swagger.v3.oas.annotations.Parameter(hidden = true) @Auth BearerUser user,
    		@io.swagger.v3.oas.annotations.Parameter(hidden = true) @Context HttpServletRequest request,
            @io.swagger.v3.oas.annotations.Parameter(
                    description = "The ID of the job for which to get minimal settings"
            )
            @PathParam("id") String jobId
    )
    {
    	schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER_STANDARD);
    	
    	if (LOGGER.isDebugEnabled())
    	{
    		LOGGER.debug("Received request to get minimal settings for job id " + jobId);
    	}
    	
    	JobDetailsModel jobDetails = getJobDetailsModel(jobId);
        if (jobDetails == null)
        {
        	return ExceptionUtils.toResponse("cannotFindJobIdNotExists", new HashMap<String, String>(){{
        		put("jobId", jobId);    					
			}}, Response.Status.NOT_FOUND);
        }
        
        JobModel jobModel = jobDetails.getSettings();
        // The minimal variant skips enrichment and name resolution, and only applies the
        // permission check before reset names are returned.
        com.ralravia.automate.utils.models.api.job.Job result = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, jobModel);
        if (!result.getUserPermissions().contains(Permission.VIEW))
    	{
    		ExceptionUtils.logUserDoesNotHavePermissions(user.toString(), result);
    		return ExceptionUtils.toResponse("userDoesNotHavePermissions", (HashMap<String, String>)null, Response.Status.FORBIDDEN);
    	}
        
        // Job names are reset here instead of resolved, which keeps this response light.
        resetJobNames(result);
        
        String lastHash = ResponseCache.getInstance().hashObject(result);
		try
		{
			return ResponseCache.getInstance().getResponse(lastHash, request);
		}
		catch (CacheException e)
		{
			// The response wasn't in the cache, return the full response with its ETag
			return Response.status(Response.Status.OK).header("ETag", lastHash).type(MediaType.APPLICATION_JSON_TYPE).entity(result).build();
		}
    }

	/**
	 * Reports whether the job is currently using remote workers.
	 */
	public boolean jobUsesWorkers(JobDetailsModel jobDetailsModel)
	{
		// Remote workers count only when a spec exists, its flag is on and a broker IP is set.
		// Otherwise the answer is false without looking at any operation.
		if (jobDetailsModel.getSettings().getRemoteWorkersSpec() != null &&
				jobDetailsModel.getSettings().getRemoteWorkersSpec().getUseRemoteWorkers() &&
				jobDetailsModel.getSettings().getRemoteWorkersSpec().getWorkerBrokerIp() != null)
		{
			for (OperationStatus operationStatus : jobDetailsModel.getOperations())
			{
				// The first running operation decides the answer. If no operation is running, the
				// result is false.
				if (operationStatus.getExecutionState().equals(ExecutionState.RUNNING))
				{
					return operationStatus.getUsesWorkers();
				}
			}
			return false;
		}
		else
		{
			return false;
		}
	}

    /**
     * Workers count as unfulfilled only when remote workers are enabled and a broker IP is set;
     * otherwise this is false even if an operation is short of workers.
     */
    public boolean jobHasUnfulfilledWorkers(JobDetailsModel jobDetailsModel) {
        if (jobDetailsModel.getSettings().getRemoteWorkersSpec() != null
                && jobDetailsModel.getSettings().getRemoteWorkersSpec().getUseRemoteWorkers()
                && jobDetailsModel.getSettings().getRemoteWorkersSpec().getWorkerBrokerIp() != null) {
            return getUnfulfilledWorkerSize(jobDetailsModel) > 0;
        }
        return false;
    }

    /**
     * Only the first operation that is RUNNING, uses workers and has both counts set is
     * considered; later matches are ignored. Example: maximum 8 and added 3 gives 5. The result
     * can be negative if more workers were added than the maximum.
     */
    public int getUnfulfilledWorkerSize(JobDetailsModel jobDetailsModel) {
        for (OperationStatus operationStatus: jobDetailsModel.getOperations()) {
            // getExecutionState and getUsesWorkers are dereferenced and unboxed directly, so each
            // operation must have both set.
            if (operationStatus.getExecutionState().equals(ExecutionState.RUNNING) &&
                    operationStatus.getUsesWorkers() &&
                    operationStatus.getAddedWorkerCount() != null &&
                    operationStatus.getMaximumWorkerCount() != null) {
                return operationStatus.getMaximumWorkerCount() - operationStatus.getAddedWorkerCount();
            }
        }
        return 0;
    }

    /**
     * Uses the same selection rule as getUnfulfilledWorkerSize, so both report on the same
     * operation; returns 0 when no operation qualifies.
     */
    public int getJobMaxWorkerCount(JobDetailsModel jobDetailsModel) {
        for (OperationStatus operationStatus: jobDetailsModel.getOperations()) {
            if (operationStatus.getExecutionState().equals(ExecutionState.RUNNING) &&
                    operationStatus.getUsesWorkers() &&
                    operationStatus.getAddedWorkerCount() != null &&
                    operationStatus.getMaximumWorkerCount() != null) {
                return operationStatus.getMaximumWorkerCount();
            }
        }
        return 0;
    }

    @io.swagger.v3.oas.annotations.Operation(tags = "Jobs",
            operationId = "GetJobRequiredParameters",
            summary = "Get Job Required Parameters",
            description = "Get the parameters which are required by the workflow of the job with the specified ID",
            responses = {
                    @ApiResponse(description = "The job parameters",
                            content = @Content(array = @ArraySchema(schema = @Schema(implementation = Parameter.class)))),
                    @ApiResponse(responseCode = "404", description = "Job with the specified ID does not exist"),
            }
    )
    @SecurityRequirement(name = "Bearer_Token")
    @Produces("application/json")
    @Consumes("application/json")
    @Path("/{id}/requiredSessionParameters")
    @GET
    public Response getProcessingJobRequiredParameters(
            @io.swagger.v3.oas.annotations.Parameter(hidden = true) @Auth BearerUser user,
            @io.swagger.v3.oas.annotations.Parameter(hidden = true) @Context HttpServletRequest request,
            @io.swagger.v3.oas.annotations.Parameter(description = "The ID of the job for which to get the required parameters") @PathParam("id") String jobId) {
        // The licence check runs before the job lookup, so an unlicensed call fails before
        // revealing whether the job exists.
        schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER_STANDARD);
        LOGGER.info("Received request to get required session parameters for job id "+jobId);
        //get the job
        JobDetailsModel jobDetailsModel = getJobDetailsModel(jobId);
        // A missing job yields 404 with the requested ID echoed back.
        if (jobDetailsModel == null)
            return ExceptionUtils.toResponse("cannotFindJobIdNotExists", new HashMap<String, String>() {{put("jobId", jobId);}}, Response.Status.NOT_FOUND);
        //User must have view permissions for job
        JobModel jobModel = jobDetailsModel.getSettings();
        JobModel result = schedulerApplication.getSecurityPolicyUtil().setUserPermissionsInternal(user, jobModel);
        // Without VIEW the request ends with 403 before any parameter data is read.
        if (!result.getUserPermissions().contains(Permission.VIEW)) {
            ExceptionUtils.logUserDoesNotHavePermissions(user.toString(), result);
            return ExceptionUtils.toResponse("userDoesNotHavePermissions", (HashMap<String, String>)null, Response.Status.FORBIDDEN);
        }
        //User must own the job or have view_sensitive to see confidential values
        boolean userIsOwnerOrIgnoreConfidential = jobDetailsModel.getSettings().getSubmittedBy() != null &&
                jobDetailsModel.getSettings().getSubmittedBy().equals(user.getName());
        //Let the user receive all parameters if they staged the job
        if (jobDetailsModel.getSettings().getStagedBy() != null && jobDetailsModel.getSettings().getStagedBy().equals(user.getName()))
            userIsOwnerOrIgnoreConfidential = true;
        // Permissions are recomputed from the same job settings, so VIEW_SENSITIVE is checked on a
        // fresh result.
        result = schedulerApplication.getSecurityPolicyUtil().setUserPermissionsInternal(user, jobModel);
        if (result.getUserPermissions().contains(Permission.VIEW_SENSITIVE)) userIsOwnerOrIgnoreConfidential = true;

        //Copy the job details, hiding confidential values unless the user may see them
        jobDetailsModel = new JobDetailsModel(jobDetailsModel, true, !userIsOwnerOrIgnoreConfidential);
        // Permissions are set on the copied settings so the workflow ID is read from the copy, not
        // the original.
        result = schedulerApplication.getSecurityPolicyUtil().setUserPermissionsInternal(user, jobDetailsModel.getSettings());
        JobWorkflowModel jobWorkflowModel = new JobWorkflowModel(result.getLibraryWorkflowId(), null);
        // Delegates to the overload that resolves parameters from the workflow; the session ID
        // argument is null here.
        return getProcessingJobRequiredParameters(user, request, jobWorkflowModel);
    }

    @io.swagger.v3.oas.annotations.Operation (
            tags = { "Jobs" },
            operationId = "UpdateJob",
            summary = "Update Job",
            description = "Update the settings of the job with the specified ID",
            responses = {
                    @ApiResponse (
                            description = "The job that was updated",
                            content = @Content (
                                    schema = @Schema (
                                            implementation = com.ralravia.automate.utils.models.api.job.Job.class
                                    )
                            )
                    ),
                    @ApiResponse (
                            responseCode = "400",
                            description = "Job with the specified ID does not exist, or is in a state where settings cannot be changed"
                    )
            }
    )
    @SecurityRequirement (name = "Bearer_Token")
    @Consumes ({ MediaType.APPLICATION_JSON })
    @Produces ({ MediaType.APPLICATION_JSON })
    @Path ("/{id}/settings")
    @PUT
    public Response updateProcessingJob(
            @io.swagger.v3.oas.annotations.Parameter (hidden = true)
            @Auth
                    BearerUser user,
            @io.swagger.v3.oas.annotations.Parameter (hidden = true)
            @Context
                    HttpServletRequest request,
            @io.swagger.v3.oas.annotations.Parameter (
                    description = "The ID of the job to update"
            )
            @PathParam ("id")
                    String jobId,
            @io.swagger.v3.oas.annotations.Parameter (
                    description = "The information to update the job with"
            )
                    JobUpdate processingJobUpdate
    )
    {
        // The licence check runs before the job is looked up, so an unlicensed scheduler fails
        // before anything is read.
        schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER_STANDARD);

        LOGGER.info("Received request to update settings for job id " + jobId);

        JobModel currentJobModel = null;
        JobState jobState = null;

        JobDetailsModel jobDetailsModel = backlogJobsDetails.get(jobId);
        if (jobDetailsModel != null)
        {
            currentJobModel = jobDetailsModel.getSettings();
            jobState = JobState.BACKLOG;
        }
        // Jobs are looked up in backlog, then finished, then running, and each later match
        // overwrites the earlier one. A job id present in more than one map is therefore treated
        // as running before finished, and finished before backlog.
        if (finishedJobsDetails.get(jobId) != null)
        {
            jobDetailsModel = finishedJobsDetails.get(jobId);
            currentJobModel = jobDetailsModel.getSettings();
            jobState = JobState.FINISHED;
        }
        // The running cache is not keyed by job id, so every entry is scanned and its settings id
        // compared. The cost grows with the number of running jobs, and an entry whose settings or
        // id is null would throw here.
        for (JobDetailsCacheModel jobDetailsCacheModel : runningJobsCachedDetails.values())
        {
            if (jobDetailsCacheModel.getJobDetailsModel().getSettings().getId().equals(jobId))
            {
                jobDetailsModel = jobDetailsCacheModel.getJobDetailsModel();
                currentJobModel = jobDetailsModel.getSettings();
                jobState = JobState.RUNNING;
            }
        }

        if (currentJobModel == null)
        {
            return ExceptionUtils.toResponse("cannotFindJobIdNotExists", new HashMap<String, String>() {{
                put("jobId", jobId);
            }}, Response.Status.NOT_FOUND);
        }

        // Get the user's current permissions on the job
        JobModel permissionsTestModel = schedulerApplication.getSecurityPolicyUtil().setUserPermissionsInternal(user, currentJobModel);
        Set<Permission> jobPermissions = permissionsTestModel.getUserPermissions();
        boolean jobHasSubmitJob = jobPermissions.contains(Permission.SUBMIT_JOB);
        boolean jobHasStageJob = jobPermissions.contains(Permission.STAGE_JOB);
        // Two separate gates apply. The user needs MODIFY or MODIFY_CHILDREN on the job, and also
        // SUBMIT_JOB or STAGE_JOB. Failing either one is logged and answered with 403.
        if (!jobPermissions.contains(Permission.MODIFY) && !jobPermissions.contains(Permission.MODIFY_CHILDREN))
        {
            ExceptionUtils.logUserDoesNotHavePermissions(user.toString(), permissionsTestModel);
            return ExceptionUtils.toResponse("userDoesNotHavePermissions", Status.FORBIDDEN);
        }
        else if (!jobHasSubmitJob && !jobHasStageJob)
        {
            ExceptionUtils.logUserDoesNotHavePermissions(user.toString(), permissionsTestModel);
            return ExceptionUtils.toResponse("userDoesNotHavePermissions", Status.FORBIDDEN);
        }

        // A confidential job may only be changed by its submitter, by whoever staged it, or by a
        // holder of VIEW_SENSITIVE. Names are compared exactly as stored.
        if (currentJobModel.confidentialitySet())
        {
            boolean userIsOwnerOrIgnoreConfidential = jobDetailsModel.getSettings().getSubmittedBy() != null && jobDetailsModel.getSettings().getSubmittedBy().equals(user.getName());
            if (jobDetailsModel.getSettings().getStagedBy() != null && jobDetailsModel.getSettings().getStagedBy().equals(user.getName()))
            {
                userIsOwnerOrIgnoreConfidential = true;
            }
            if (jobPermissions.contains(Permission.VIEW_SENSITIVE))
            {
                userIsOwnerOrIgnoreConfidential = true;
            }
            if (!userIsOwnerOrIgnoreConfidential)
            {
                return ExceptionUtils.toResponse("cannotManageConfidentialJobPermission", Status.FORBIDDEN);
            }
        }

        // If the job is assigned to a cloud resource pool, no updates to resource pool ID are allowed
        String originalResourcePoolId = currentJobModel.getResourcePoolId();
        String newResourcePoolId = processingJobUpdate.getResourcePoolId();
        // This check runs only when both ids are present and differ. An empty new id differs from
        // any pool id, so unassigning a job from a cloud pool is refused as well. An original pool
        // that can no longer be found does not block the change.
        if (newResourcePoolId != null && originalResourcePoolId != null && !newResourcePoolId.equals(originalResourcePoolId))
        {
            ResourcePoolModel originalResourcePool = schedulerApplication.getResourcePoolResource().getResourcePool(originalResourcePoolId);
            if (originalResourcePool != null && originalResourcePool.isCloud())
            {
                return ExceptionUtils.toResponse("cannotReassignJobAssignedToCloudResourcePool", Status.BAD_REQUEST);
            }
        }

        String originalExecutionProfileId = currentJobModel.getExecutionProfileId();
        // The execution profile is captured before any change is made. Modification notifications
        // are then raised with the profile the job had when the request arrived.
        Set<String> originalExecutionProfileIds = new HashSet<>();
        if (originalExecutionProfileId != null)
        {
            originalExecutionProfileIds.add(originalExecutionProfileId);
        }

        // Insertion order is kept so notification properties are listed in the order the changes
        // were applied.
        LinkedHashMap<String, String> notificationProperties = new LinkedHashMap<>();

        // Finished jobs cannot be updated
        if (jobState == JobState.FINISHED)
        {
            return ExceptionUtils.toResponse("cannotChangePropertiesFinishedJob", Response.Status.BAD_REQUEST);
        }
        else if (jobState == JobState.RUNNING)
        {
            // For a running job, only the resource pool and priority are described in the audit
            // text. A priority of MEDIUM is never recorded, even when it is a change.
            StringBuilder modificationDetails = new StringBuilder();
            if (processingJobUpdate.getResourcePoolId() != null)
            {
                // An empty pool id means unassign. A non-empty id with no matching pool is
                // recorded with a null name.
                if (processingJobUpdate.getResourcePoolId().length() > 0)
                {
                    String resourcePoolName = null;
                    ResourcePoolModel resourcePool = schedulerApplication.getResourcePoolResource().getResourcePool(processingJobUpdate.getResourcePoolId());
                    if (resourcePool != null)
                    {
                        resourcePoolName = resourcePool.getName();
                    }
                    modificationDetails.append(iu.getFormattedString("JobResource.ModificationDetails.ResourcePool", resourcePoolName));
                    notificationProperties.put(iu.getString("JobResource.ModificationLabel.ResourcePool"), resourcePoolName);
                }
                else
                {
                    modificationDetails.append(iu.getFormattedString("JobResource.ModificationDetails.ResourcePool", iu.getString("JobResource.SubmissionDetails.Unassigned")));
                    notificationProperties.put(iu.getString("JobResource.ModificationLabel.ResourcePool"), iu.getString("JobResource.ModificationLabel.UnassignedResourcePool"));
                }
            }
            if (processingJobUpdate.getPriority() != null && !processingJobUpdate.getPriority().equals(com.ralravia.automate.utils.models.api.job.Priority.MEDIUM))
            {
                if (modificationDetails.length() > 0)
                {
                    modificationDetails.append("\n");
                }
                modificationDetails.append(iu.getFormattedString("JobResource.ModificationDetails.Priority", processingJobUpdate.getPriority()));
                notificationProperties.put(iu.getString("JobResource.ModificationLabel.Priority"), new LocalizedEnum("SchedulerText", processingJobUpdate.getPriority()).toString());
            }
            // The audit entry, notifications, schedule event and webhook fire only when something
            // was described. They also fire before the engine is asked to apply the update below.
            if (modificationDetails.length() > 0)
            {
                schedulerApplication.getAuditLogDao().addAuditEvent(new AuditEvent(UidUtils.getRandom(), jobDetailsModel.getSettings().getId(), new DateTime(DateTimeZone.UTC).getMillis(), user.getName(), Type.JOB_MODIFIED, modificationDetails.toString(), ResourceUtils.getRemoteIpAddresses(request)));
                notificationProperties.put(iu.getString("JobResource.ModificationLabel.ModifiedBy"), user.getName());
                schedulerApplication.getNotificationsHandler().triggerNotificationEvent(jobDetailsModel, JobEvent.JOB_MODIFIED, originalExecutionProfileIds, notificationProperties);
                schedulerApplication.getScheduleWorker().triggerJobEvent(jobDetailsModel, JobEvent.JOB_MODIFIED);
                com.ralravia.automate.utils.models.api.job.Job eventResult = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, jobDetailsModel.getSettings());
                schedulerApplication.getWebhookWorker().triggerEvent(Type.JOB_MODIFIED, eventResult, user.getName());
            }

            Map<String, ServerWorker> serverWorkers = schedulerApplication.getServerResource().getServerWorkers();
            // A running job is routed to the worker of the server stored on the job itself.
            ServerWorker serverWorker = serverWorkers.get(currentJobModel.getServerId());
            if (serverWorker == null)
            {
                return ExceptionUtils.toResponse("cannotGetServerWorker", (HashMap<String,String>)null);
            }

            try
            {
                // The raw update request is forwarded to the engine, and the model the engine
                // returns replaces the cached settings.
                JobModel jobModel = serverWorker.updateEngineJobSettings(currentJobModel.getEngineId(), jobId, processingJobUpdate);
                jobDetailsModel.setSettings(jobModel);

                // A result of 0 means no row was updated, so the details are inserted instead.
                // This makes the write behave as an upsert.
                if (schedulerApplication.getJobsDao().updateJobDetails(jobDetailsModel, JobState.BACKLOG) == 0)
                {
                    schedulerApplication.getJobsDao().addJobDetails(jobDetailsModel, JobState.BACKLOG);
                }
            }
            catch (ServerException e)
            {
                return ExceptionUtils.toResponse("exception", new HashMap<String, String>() {{
                    put("exception", e.getLocalizedMessage());
                }});
            }

            // The response is rebuilt from the stored details rather than from the request.
            return getProcessingJobDetails(user, request, currentJobModel.getId());
        }
        else
        {
            StringBuilder submissionDetails = new StringBuilder();
            // Without SUBMIT_JOB the job starts out forced into staging. The pool and profile
            // checks below may overwrite this value.
            boolean forceStagingJob = !jobHasSubmitJob;

            try
            {
                // A null pool id leaves the pool as it is, and so does an id equal to the current
                // one.
                if (processingJobUpdate.getResourcePoolId() != null && !processingJobUpdate.getResourcePoolId().equals(currentJobModel.getResourcePoolId()))
                {
                    // An empty value unassigns the resource pool
                    if (processingJobUpdate.getResourcePoolId().trim().isEmpty() )
                    {
                        currentJobModel.setResourcePoolId(null);
                        submissionDetails.append(iu.getFormattedString("JobResource.SubmissionDetails.ResourcePool", iu.getString("JobResource.SubmissionDetails.Unassigned")));
                        notificationProperties.put(iu.getString("JobResource.ModificationLabel.ResourcePool"), iu.getString("JobResource.ModificationLabel.UnassignedResourcePool"));
                    }
                    else // The user wants to assign a different resource pool
                    {
                        ResourcePoolModel resourcePool = schedulerApplication.getResourcePoolResource().getResourcePool(processingJobUpdate.getResourcePoolId());
                        if (resourcePool == null)
                        {
                            // An id with no matching pool is cleared from the request and recorded
                            // as unassigned.
                            processingJobUpdate.setResourcePoolId(null);
                            submissionDetails.append(iu.getFormattedString("JobResource.ModificationDetails.ResourcePool", iu.getString("JobResource.SubmissionDetails.Unassigned")));
                            notificationProperties.put(iu.getString("JobResource.ModificationLabel.ResourcePool"), iu.getString("JobResource.ModificationLabel.UnassignedResourcePool"));
                        }
                        else
                        {
                            // Check permissions for the resource pool that the user wants to assign as well as the highest priority permission if the user has assigned highest priority
                            Set<Identifier> resourceIdentifiers = new HashSet<>();
                            resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.RESOURCES));
                            resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.ALL_RESOURCE_POOLS));
                            resourceIdentifiers.add(new Identifier(IdentifierType.RESOURCE_POOL_ID, processingJobUpdate.getResourcePoolId()));
                            Set<Permission> resourcePoolPermissions = schedulerApplication.getSecurityPolicyUtil().getPermissions(user.getIdentifiers(), resourceIdentifiers);

                            // The staging decision is replaced by the one computed from the
                            // permissions on the new pool.
                            forceStagingJob = shouldForceStaging("ResourcePool", user, jobPermissions, resourcePoolPermissions);

                            // The priority the job will have after this update decides the check
                            // below. HIGHEST needs MODIFY or MODIFY_CHILDREN on the target pool.
                            com.ralravia.automate.utils.models.api.job.Priority updatedPriority = currentJobModel.getPriority();
                            if (processingJobUpdate.getPriority() != null && !processingJobUpdate.getPriority().equals(currentJobModel.getPriority()))
                            {
                                updatedPriority = processingJobUpdate.getPriority();
                            }
                            if (updatedPriority == com.ralravia.automate.utils.models.api.job.Priority.HIGHEST)
                            {
                                if (!resourcePoolPermissions.contains(Permission.MODIFY) && !resourcePoolPermissions.contains(Permission.MODIFY_CHILDREN))
                                {
                                    return ExceptionUtils.toResponse("priorityHighestPermission", Status.FORBIDDEN);
                                }
                            }

                            currentJobModel.setResourcePoolId(processingJobUpdate.getResourcePoolId());
                            String resourcePoolName = resourcePool.getName();
                            submissionDetails.append(iu.getFormattedString("JobResource.SubmissionDetails.ResourcePool", resourcePoolName));
                            notificationProperties.put(iu.getString("JobResource.ModificationLabel.ResourcePool"), resourcePoolName);
                        }
                    }

                    // Any change of pool moves a PENDING job back to NOT_STARTED.
                    if (currentJobModel.getExecutionState() == ExecutionState.PENDING)
                    {
                        currentJobModel.setExecutionState(ExecutionState.NOT_STARTED);
                    }
                }
                else if (permissionsTestModel.getResourcePoolId() != null)
                {
                    Set<Identifier> resourceIdentifiers = new HashSet<>();
                    resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.RESOURCES));
                    resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.ALL_RESOURCE_POOLS));
                    resourceIdentifiers.add(new Identifier(IdentifierType.RESOURCE_POOL_ID, permissionsTestModel.getResourcePoolId()));
                    Set<Permission> resourcePoolPermissions = schedulerApplication.getSecurityPolicyUtil().getPermissions(user.getIdentifiers(), resourceIdentifiers);

                    forceStagingJob = shouldForceStaging("ResourcePool", user, jobPermissions, resourcePoolPermissions);
                }

                // The execution profile follows the same rules as the pool. A null id leaves it
                // unchanged, blank unassigns it, and an unknown id is cleared and recorded as
                // unassigned.
                if (processingJobUpdate.getExecutionProfileId() != null && !processingJobUpdate.getExecutionProfileId().equals(currentJobModel.getExecutionProfileId()))
                {
                    // A newline separates entries, so the audit text holds one change per line.
                    if (submissionDetails.length() > 0)
                    {
                        submissionDetails.append("\n");
                    }

                    if (processingJobUpdate.getExecutionProfileId().trim().isEmpty())
                    {
                        currentJobModel.setExecutionProfileId(null);
                        submissionDetails.append(iu.getFormattedString("JobResource.SubmissionDetails.ExecutionProfile", iu.getString("JobResource.SubmissionDetails.Unassigned")));
                        notificationProperties.put(iu.getString("JobResource.ModificationLabel.ExecutionProfile"), iu.getString("JobResource.ModificationLabel.ExecutionProfileUnassigned"));
                    }
                    else
                    {
                        ExecutionProfileModel executionProfile = schedulerApplication.getExecutionProfileResource().getExecutionProfile(processingJobUpdate.getExecutionProfileId());
                        if (executionProfile == null)
                        {
                            processingJobUpdate.setExecutionProfileId(null);
                            submissionDetails.append(iu.getFormattedString("JobResource.SubmissionDetails.ExecutionProfile", iu.getString("JobResource.SubmissionDetails.Unassigned")));
                            notificationProperties.put(iu.getString("JobResource.ModificationLabel.ExecutionProfile"), iu.getString("JobResource.ModificationLabel.ExecutionProfileUnassigned"));
                        }
                        else
                        {
                            // Check permissions for the execution profile that the user wants to assign
                            Set<Identifier> resourceIdentifiers = new HashSet<>();
                            resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.RESOURCES));
                            resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.ALL_EXECUTION_PROFILES));
                            resourceIdentifiers.add(new Identifier(IdentifierType.EXECUTION_PROFILE_ID, processingJobUpdate.getExecutionProfileId()));
                            Set<Permission> executionProfilePermissions = schedulerApplication.getSecurityPolicyUtil().getPermissions(user.getIdentifiers(), resourceIdentifiers);

                            forceStagingJob = shouldForceStaging("ExecutionProfile", user, jobPermissions, executionProfilePermissions);

                            // Check that any required parameters for the execution profile are set on the job
                            Map<String, Parameter> jobParameters = new HashMap<>();
                            // If two session parameters share a name, the later one wins.
                            for (Parameter parameter : currentJobModel.getSessionParameters())
                            {
                                jobParameters.put(parameter.getName(), parameter);
                            }

                            Set<String> executionProfileRequiredParameters = schedulerApplication.getExecutionProfileResource().getExecutionProfileRequiredParameters(executionProfile.getId());
                            if (!executionProfileRequiredParameters.isEmpty())
                            {
                                Set<String> missingJobExecutionProfileParameters = new HashSet<>();
                                for (String parameterName : executionProfileRequiredParameters)
                                {
                                    // A required parameter is satisfied by a job parameter or by a
                                    // built-in parameter. A protected job parameter is rejected at
                                    // once, before any missing parameters are reported.
                                    if (!jobParameters.containsKey(parameterName) && !ExecutionContext.jobBuiltInParameters.contains(parameterName))
                                    {
                                        missingJobExecutionProfileParameters.add(parameterName);
                                    }
                                    else if (jobParameters.get(parameterName) != null && jobParameters.get(parameterName).isProtected())
                                    {
                                        return ExceptionUtils.toResponse("executionProfileInvalidRequiredParameter", new HashMap<String, String>() {
                                            {
                                                put("parameterName", parameterName);
                                            }
                                        }, Response.Status.BAD_REQUEST);
                                    }
                                }

                                if (!missingJobExecutionProfileParameters.isEmpty())
                                {
                                    return ExceptionUtils.toResponse("executionProfileWorkflowMissingRequiredParameters", new HashMap<String, String>() {
                                        {
                                            // Missing names are joined with a comma and a space.
                                            // For example, the set {a, b} becomes "a, b", in no
                                            // fixed order.
                                            put("missingParameters", String.join(", ", missingJobExecutionProfileParameters));
                                        }
                                    }, Response.Status.BAD_REQUEST);
                                }
                            }

                            currentJobModel.setExecutionProfileId(processingJobUpdate.getExecutionProfileId());
                            String executionProfileName = executionProfile.getName();
                            submissionDetails.append(iu.getFormattedString("JobResource.SubmissionDetails.ExecutionProfile", executionProfileName));
                            notificationProperties.put(iu.getString("JobResource.ModificationLabel.ExecutionProfile"), executionProfileName);
                        }
                    }
                }
                else if (permissionsTestModel.getExecutionProfileId() != null)
                {
                    Set<Identifier> resourceIdentifiers = new HashSet<>();
                    resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.RESOURCES));
                    resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.ALL_EXECUTION_PROFILES));
                    resourceIdentifiers.add(new Identifier(IdentifierType.EXECUTION_PROFILE_ID, permissionsTestModel.getExecutionProfileId()));
                    Set<Permission> executionProfilePermissions = schedulerApplication.getSecurityPolicyUtil().getPermissions(user.getIdentifiers(), resourceIdentifiers);

                    shouldForceStaging("ExecutionProfile", user, jobPermissions, executionProfilePermissions);
                }

                // Re-evaluate the user's permissions with the requested priority
                permissionsTestModel.setPriority(processingJobUpdate.getPriority());
                permissionsTestModel = schedulerApplication.getSecurityPolicyUtil().setUserPermissionsInternal(user, permissionsTestModel);

                // Without the submit job permission the job is staged; either submit or stage permission is required
                jobPermissions = permissionsTestModel.getUserPermissions();
                jobHasSubmitJob = jobPermissions.contains(Permission.SUBMIT_JOB);
                jobHasStageJob = jobPermissions.contains(Permission.STAGE_JOB);
                if (!jobHasSubmitJob)
                {
                    forceStagingJob = true;
                }

                if (!jobHasSubmitJob && !jobHasStageJob)
                {
                    ExceptionUtils.logUserDoesNotHavePermissions(user.toString(), permissionsTestModel);
                    return ExceptionUtils.toResponse("userDoesNotHavePermissions", Status.FORBIDDEN);
                }

                // If the job is assigned to a resource pool, the user can only assign the highest priority if they have modify permission on it
                com.ralravia.automate.utils.models.api.job.Priority updatedPriority = currentJobModel.getPriority();
                if (processingJobUpdate.getPriority() != null && !processingJobUpdate.getPriority().equals(currentJobModel.getPriority()))
                {
                    updatedPriority = processingJobUpdate.getPriority();
                }
                if (currentJobModel.getResourcePoolId() != null)
                {
                    Set<Identifier> resourceIdentifiers = new HashSet<>();
                    resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.RESOURCES));
                    resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.ALL_RESOURCE_POOLS));
                    resourceIdentifiers.add(new Identifier(IdentifierType.RESOURCE_POOL_ID, currentJobModel.getResourcePoolId()));
                    Set<Permission> resourcePoolPermissions = schedulerApplication.getSecurityPolicyUtil().getPermissions(user.getIdentifiers(), resourceIdentifiers);

                    shouldForceStaging("ResourcePool", user, jobPermissions, resourcePoolPermissions);

                    if (updatedPriority == com.ralravia.automate.utils.models.api.job.Priority.HIGHEST)
                    {
                        if (!resourcePoolPermissions.contains(Permission.MODIFY) && !resourcePoolPermissions.contains(Permission.MODIFY_CHILDREN))
                        {
                            return ExceptionUtils.toResponse("priorityHighestPermission", Status.FORBIDDEN);
                        }
                    }
                }
            }
            catch (ResponseException e)
            {
                return e.getResponse();
            }

            // The priority is applied only after every permission check has passed. A rejected
            // request therefore never stores the new priority.
            if (processingJobUpdate.getPriority() != null && !processingJobUpdate.getPriority().equals(currentJobModel.getPriority()))
            {
                currentJobModel.setPriority(processingJobUpdate.getPriority());
                if (submissionDetails.length() > 0)
                {
                    submissionDetails.append("\n");
                }
                submissionDetails.append(iu.getFormattedString("JobResource.SubmissionDetails.Priority", processingJobUpdate.getPriority()));
                notificationProperties.put(iu.getString("JobResource.ModificationLabel.Priority"), new LocalizedEnum("SchedulerText", processingJobUpdate.getPriority()).toString());
            }


            // If staging is forced and the job is not yet staged, stage the job
            if (forceStagingJob && !currentJobModel.getInStaging())
            {
                currentJobModel.setInStaging(true);
                if (submissionDetails.length() > 0)
                {
                    submissionDetails.append("\n");
                }
                submissionDetails.append(iu.getFormattedString("JobResource.SubmissionDetails.InStaging", Boolean.TRUE.toString()));
                notificationProperties.put(iu.getString("JobResource.ModificationLabel.InStaging"), Boolean.TRUE.toString());
            }

            if (processingJobUpdate.getNotes() != null)
            {
                if (submissionDetails.length() > 0)
                {
                    submissionDetails.append("\n");
                }
                // Blank notes clear the field. Otherwise the notes are stored trimmed, for example
                // "  x " becomes "x".
                if (processingJobUpdate.getNotes().trim().length() == 0)
                {
                    currentJobModel.setNotes(null);
                    submissionDetails.append(iu.getFormattedString("JobResource.SubmissionDetails.Notes", iu.getString("JobResource.SubmissionDetails.N/A")));
                    notificationProperties.put(iu.getString("JobResource.ModificationLabel.Notes"), iu.getString("JobResource.ModificationLabelNoNotes"));
                }
                else
                {
                    currentJobModel.setNotes(processingJobUpdate.getNotes().trim());
                    submissionDetails.append(iu.getFormattedString("JobResource.SubmissionDetails.Notes", processingJobUpdate.getNotes().trim()));
                    notificationProperties.put(iu.getString("JobResource.ModificationLabel.Notes"), processingJobUpdate.getNotes().trim());
                }
            }

            Map<String, ServerWorker> serverWorkers = schedulerApplication.getServerResource().getServerWorkers();
            EngineModel engineModel = schedulerApplication.getSchedulerEnginesResource().getEngineFromId(currentJobModel.getEngineId());
            // The engine's server is looked up from the engine id. If the engine or its worker is
            // missing, the push to the engine is skipped. A ServerException is only logged, and
            // the update goes on.
            if (engineModel != null)
            {
                ServerWorker serverWorker = serverWorkers.get(engineModel.getServerId());
                if (serverWorker != null)
                {
                    try
                    {
                        JobModel jobModel = serverWorker.updateEngineJobSettings(currentJobModel.getEngineId(), jobId, currentJobModel);
                        jobDetailsModel.setSettings(jobModel);

                        if (schedulerApplication.getJobsDao().updateJobDetails(jobDetailsModel, JobState.BACKLOG) == 0)
                        {
                            schedulerApplication.getJobsDao().addJobDetails(jobDetailsModel, JobState.BACKLOG);
                        }
                    }
                    catch (ServerException e)
                    {
                        LOGGER.warn("Cannot update pending job", e);
                    }
                }
            }

            if (submissionDetails.length() > 0)
            {
                schedulerApplication.getAuditLogDao().addAuditEvent(new AuditEvent(UidUtils.getRandom(), jobDetailsModel.getSettings().getId(), new DateTime(DateTimeZone.UTC).getMillis(), user.getName(), Type.JOB_MODIFIED, submissionDetails.toString(), ResourceUtils.getRemoteIpAddresses(request)));
                notificationProperties.put(iu.getString("JobResource.ModificationLabel.ModifiedBy"), user.getName());
                schedulerApplication.getNotificationsHandler().triggerNotificationEvent(jobDetailsModel, JobEvent.JOB_MODIFIED, originalExecutionProfileIds, notificationProperties);
                schedulerApplication.getScheduleWorker().triggerJobEvent(jobDetailsModel, JobEvent.JOB_MODIFIED);
                com.ralravia.automate.utils.models.api.job.Job eventResult = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, jobDetailsModel.getSettings());
                schedulerApplication.getWebhookWorker().triggerEvent(com.ralravia.automate.utils.models.internal.event.EventType.Type.JOB_MODIFIED, eventResult, user.getName());
            }

            // The details are written again whether or not the engine push succeeded, so the
            // scheduler's stored copy always reflects this request.
            if (schedulerApplication.getJobsDao().updateJobDetails(jobDetailsModel, JobState.BACKLOG) == 0)
            {
                schedulerApplication.getJobsDao().addJobDetails(jobDetailsModel, JobState.BACKLOG);
            }

            currentJobModel.setModifiedBy(user.getName());
            utilizationUpdateJob(jobDetailsModel, false, false);
            return getProcessingJobDetails(user, request, currentJobModel.getId());
        }
    }
	
	@SecurityRequirement(name = "Bearer_Token")
	@Path("/workflowOperations")
	@POST
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public Response getJobWorkflowOperations(@io.swagger.v3.oas.annotations.Parameter(hidden=true) @Auth BearerUser user,
			@io.swagger.v3.oas.annotations.Parameter(description = "The job for which to get the operations") JobModel jobModel) {
		
		schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER_STANDARD);

		Set<Identifier> resourceIdentifiers = new HashSet<>();
		resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.ALL_LIBRARIES));

		boolean userIsAllowed = schedulerApplication.getSecurityPolicyUtil().isAnyAllowed(user.getIdentifiers(),
				resourceIdentifiers, Permission.SUBMIT_JOB, Permission.STAGE_JOB);

		userIsAllowed = userIsAllowed || doesUserHavePermissionOnAnyLibrary(user, Permission.SUBMIT_JOB);
		userIsAllowed = userIsAllowed || doesUserHavePermissionOnAnyWorkflow(user, Permission.SUBMIT_JOB);
		userIsAllowed = userIsAllowed || doesUserHavePermissionOnAnyLibrary(user, Permission.STAGE_JOB);
		userIsAllowed = userIsAllowed || doesUserHavePermissionOnAnyWorkflow(user, Permission.STAGE_JOB);
		userIsAllowed = userIsAllowed || doesUserHavePermissionOnAnyLibrary(user, Permission.MODIFY);
		userIsAllowed = userIsAllowed || doesUserHavePermissionOnAnyLibrary(user, Permission.MODIFY_CHILDREN);
		userIsAllowed = userIsAllowed || doesUserHavePermissionOnAnyWorkflow(user, Permission.MODIFY);
		
		if (!userIsAllowed) {
			ExceptionUtils.logUserDoesNotHavePermissions(user.toString(), jobModel);
			return ExceptionUtils.toResponse("userDoesNotHavePermissions", (HashMap<String, String>) null,
					Response.Status.FORBIDDEN);
		}
		
		LOGGER.info("Parsing workflow XML");
		List<com.ralravia.automate.utils.models.api.job.Operation> operations = new ArrayList<>();
		try {
			
			com.ralravia.automate.utils.models.api.workflowlibrary.Workflow result = schedulerApplication.getLibraryResource().getLibraryWorkflow(jobModel.getLibraryWorkflowId());
			if (result != null) {
				result = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, result);
			}
			boolean canViewSensitive = (result != null) && (result.getUserPermissions() != null)
					&& result.getUserPermissions().contains(Permission.VIEW_SENSITIVE);
			
			String workflowXml = schedulerApplication.getLibraryResource().getLibraryWorkflow(jobModel.getLibraryWorkflowId()).getOperationsXml();
			ImmutableWorkflow immutableWorkflow = WorkflowSerializationUtils.getInstance().fromWorkflowCache(workflowXml);
			immutableWorkflow.useReadOnlyOperations(_operations -> 
			{
				for (Operation o : _operations) {
					com.ralravia.automate.utils.models.api.job.Operation operation = new com.ralravia.automate.utils.models.api.job.Operation();
					operation.setNotes(o.notes);
					operation.setOperationAlias(o.getOperationAlias());
					operation.setName(o.getOperationName());
					operation.setDisabled(o.disabled);
					operation.setSoftFail(o.softFail);
					operation.setSuppressWarnings(o.suppressWarnings);
					operation.setEnableFieldOverwrite(o.enableFieldOverwrite);
					operation.setOptions(null);
					if (canViewSensitive) {
						operation.setOptions(WorkflowRenderer.getOperationPrintableOptions(o, false, true));
					}
					operation.setUsesWorkers(o.getUsesWorkers());
					operation.setSkippable(o.skippable);
					operations.add(operation);
				}
				
			});
		} catch (Exception e) {
			LOGGER.error("Cannot read workflow from XML, " + ExceptionUtils.getExceptionPrintableMessage(e));
			return ExceptionUtils.toResponse("cannotParseXMLDataWorkflow", (HashMap<String, String>) null);
		}

		return Response.status(Response.Status.OK).type(MediaType.APPLICATION_JSON_TYPE).entity(operations).build();
	}
	
	boolean doesUserHavePermissionOnAnyLibrary(BearerUser user, Permission permission) {
		Set<Identifier> principalIdentifiers = user.getIdentifiers();
		for (SecurityPolicy securityPolicy : schedulerApplication.getSecurityPolicyUtil().getPolicies()) {
			if (!securityPolicy.getEnabled()) {
				continue;
			}
			boolean identityInScope = false;
			for (Identifier principalIdentity : principalIdentifiers) {
				if (securityPolicy.getPrincipals().contains(principalIdentity)) {
					identityInScope = true;
					break;
				}
			}
			if (identityInScope) {
				identityInScope = false;
				for (Identifier scopeIdentifier : securityPolicy.getScope()) {
					if (scopeIdentifier.getIdentifierType() == IdentifierType.LIBRARY_ID) {
						identityInScope = true;
						break;
					}
					if ((scopeIdentifier.getIdentifierType() == IdentifierType.BUILTIN)
							&& (scopeIdentifier.getIdentifierName().equals(BuiltInScopeIdentifiers.ALL_LIBRARIES.name()))) {
						identityInScope = true;
						break;
					}
				}
				if (identityInScope) {
					if (securityPolicy.getPermissions().contains(permission)) {
						return true;
					}
				}
			}
		}
		return false;
	}
	
	boolean doesUserHavePermissionOnAnyWorkflow(BearerUser user, Permission permission) {
		Set<Identifier> principalIdentifiers = user.getIdentifiers();
		for (SecurityPolicy securityPolicy : schedulerApplication.getSecurityPolicyUtil().getPolicies()) {
			if (!securityPolicy.getEnabled()) {
				continue;
			}
			boolean identityInScope = false;
			for (Identifier principalIdentity : principalIdentifiers) {
				if (securityPolicy.getPrincipals().contains(principalIdentity)) {
					identityInScope = true;
					break;
				}
			}
			if (identityInScope) {
				identityInScope = false;
				for (Identifier scopeIdentifier : securityPolicy.getScope()) {
					if (scopeIdentifier.getIdentifierType() == IdentifierType.WORKFLOW_ID) {
						identityInScope = true;
						break;
					}
				}
				if (identityInScope) {
					if (securityPolicy.getPermissions().contains(permission)) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Gets the configuration parameters of a processing job workflow
	 */
	@SecurityRequirement(name = "Bearer_Token")
	@Path("/requiredSessionParameters")
	@POST
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public Response getProcessingJobRequiredParameters(@io.swagger.v3.oas.annotations.Parameter(hidden=true) @Auth BearerUser user,
                                                       @io.swagger.v3.oas.annotations.Parameter(hidden = true) @Context HttpServletRequest request,
                                                                                  @io.swagger.v3.oas.annotations.Parameter(description = "The job for which to get the required parameters") JobWorkflowModel jobWorkflowModel) {
		
		schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER_STANDARD);

		if (LOGGER.isDebugEnabled()) {			
			LOGGER.debug("Received request to get configuration parameters for " + jobWorkflowModel);
		}
		
		Set<Identifier> resourceIdentifiers = new HashSet<>();
		resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.ALL_LIBRARIES));

		boolean userIsAllowed = schedulerApplication.getSecurityPolicyUtil().isAnyAllowed(user.getIdentifiers(),
				resourceIdentifiers, Permission.SUBMIT_JOB, Permission.STAGE_JOB);

		userIsAllowed = userIsAllowed || doesUserHavePermissionOnAnyLibrary(user, Permission.SUBMIT_JOB);
		userIsAllowed = userIsAllowed || doesUserHavePermissionOnAnyWorkflow(user, Permission.SUBMIT_JOB);
		userIsAllowed = userIsAllowed || doesUserHavePermissionOnAnyLibrary(user, Permission.STAGE_JOB);
		userIsAllowed = userIsAllowed || doesUserHavePermissionOnAnyWorkflow(user, Permission.STAGE_JOB);
		userIsAllowed = userIsAllowed || doesUserHavePermissionOnAnyLibrary(user, Permission.MODIFY);
		userIsAllowed = userIsAllowed || doesUserHavePermissionOnAnyLibrary(user, Permission.MODIFY_CHILDREN);
		userIsAllowed = userIsAllowed || doesUserHavePermissionOnAnyWorkflow(user, Permission.MODIFY);
		
		if (!userIsAllowed) {
			ExceptionUtils.logUserDoesNotHavePermissions(user.toString(), jobWorkflowModel);
			return ExceptionUtils.toResponse("userDoesNotHavePermissions", (HashMap<String, String>) null,
					Response.Status.FORBIDDEN);
		}
		
		LOGGER.info("Parsing workflow XML");
		String workflowXml = jobWorkflowModel.getWorkflowXml();
		try {
			if (workflowXml == null) {
				com.ralravia.automate.utils.models.api.workflowlibrary.Workflow workflow = schedulerApplication.getLibraryResource().getLibraryWorkflow(jobWorkflowModel.getLibraryWorkflowId());
				if (workflow != null) {
					workflowXml = workflow.getOperationsXml();
				}
			}
		} catch (Exception e) {
			LOGGER.error(iu.getFormattedString("JobResource.CannotReadWorkflowFromXml",
	                ExceptionUtils.getExceptionPrintableMessage(e)));
			return ExceptionUtils.toResponse("cannotParseXMLDataWorkflow", (HashMap<String, String>) null);
		}

		WorkflowExecution workflowExecution = new WorkflowExecution();
 		try {
			workflowExecution.openWorkflow(workflowXml);
		} catch (Exception e) {
			return ExceptionUtils.toResponse("workflowNotValid", new HashMap<String, String>(), e, Response.Status.BAD_REQUEST);
		}
		
		com.ralravia.automate.workflow.core.execution.workflow.Workflow workflow = workflowExecution.getWorkflow();
		
		try {

			List<Parameter> configurationParameters = workflow.getUserParameters();
			for (Parameter parameterModel : configurationParameters) {
				if (parameterModel.isProtected() || parameterModel.isMasked()) {
					if ((parameterModel.getValue() != null) && (parameterModel.getValue().length() > 0)) {
						parameterModel.setValue(null);
					}
				}
				if (parameterModel.getParameterType() == ParameterType.SCRIPTED) {
					parameterModel.setScriptCode("");
				}
			}

	        // Apply conditional display to parameters
	        Map<String, DisplayCondition> displayConditionUpdates = DisplayConditionUtils.getInstance()
	                .updateDisplayableParameters(configurationParameters, schedulerApplication.getConfiguration().getRegexTimeout());
	        
            for(Parameter parameter : configurationParameters){
                DisplayCondition updatedCondition = displayConditionUpdates.get(parameter.getName());
                parameter.setDisplayCondition(updatedCondition);
            }
			
			String lastHash = ResponseCache.getInstance().hashObject(configurationParameters);

			try {
				return ResponseCache.getInstance().getResponse(lastHash, request);
			} catch (CacheException e) {
				return Response
					.status(Response.Status.OK)
					.header("ETag", lastHash)
					.type(MediaType.APPLICATION_JSON_TYPE)
					.entity(configurationParameters)
					.build();
			}
			
		} catch (Exception e) {
			LOGGER.error("Unable to retrieve session parameters from workflow", e);
			return ExceptionUtils.toResponse("exception", new HashMap<String, String>() {
				{
					put("exception", e.getLocalizedMessage());
				}
			});
		}
	}
	
	private Map<String, Map<String, String>> buildParametersAllowedValueToDisplayName(BearerUser user, String matterId, String workflowId, List<Parameter> parameters) {
		Map<String, Map<String, String>> parameterAllowedValuesToDisplayName = new HashMap<>();
		
		ParameterUpdateSubmission templateSubmission = new ParameterUpdateSubmission();
		templateSubmission.setMatterId(matterId);
		templateSubmission.setWorkflowTemplateId(workflowId);

        LinkedHashMap<String, String> parameterValues = new LinkedHashMap<>();

        for(Parameter parameter : parameters) {
            if(parameter.isThirdPartyServiceParameter()) {
                templateSubmission.getServiceIds().computeIfAbsent(parameter.getParameterType(), k -> parameter.getValue());
            }

            String parameterValue = parameter.isSensitive() ? com.ralravia.automate.utils.workflow.Parameter.MASKED_VALUE : parameter.getValue();
            parameterValues.put(parameter.getName(), parameterValue);
        }
        templateSubmission.setParameterValues(parameterValues);

        for(Parameter parameter : parameters) {
            templateSubmission.setParameter(new Parameter(parameter.getName(), parameter.getValue()));

            Response updateResponse = getParameterUpdates(user, templateSubmission);
            if(updateResponse.getStatus() == Response.Status.OK.getStatusCode()) {
                Collection<ParameterUpdate> parameterUpdates = (Collection<ParameterUpdate>)updateResponse.getEntity();
                for(ParameterUpdate update : parameterUpdates) {
                    if(update.getAllowedValues() != null) {
                        Map<String, String> allowedValueToName = new HashMap<>();
                        parameterAllowedValuesToDisplayName.put(update.getName(), allowedValueToName);
                        for(AllowedValueItem allowedValueItem : update.getAllowedValues()) {
                            allowedValueToName.put(allowedValueItem.getValue(), allowedValueItem.getName());
                        }
                    }
                }
            }
        }
        
        return parameterAllowedValuesToDisplayName;
	}

	@SecurityRequirement(name = "Bearer_Token")
	@Path("/parameterUpdate")
	@POST
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public Response getParameterUpdates(@io.swagger.v3.oas.annotations.Parameter(hidden = true) @Auth BearerUser user, @io.swagger.v3.oas.annotations.Parameter(description = "Parameter update") ParameterUpdateSubmission parameterUpdate) {
		// prevent unlicensed users
		schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER_STANDARD);
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("Received request to get configuration parameters for " + parameterUpdate);
		}
		// Check if the user has global permission to submit/stage.  If not, they may be able to
		// submit to a specific library, etc.
		Set<Identifier> resourceIdentifiers = new HashSet<>();
		resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.ALL_LIBRARIES));
		// The system user bypasses the ALL_LIBRARIES policy check, and the short-circuiting ORs
		// below then skip the library and workflow scans. The tsv and csv endpoints have no such
		// bypass.
		boolean userIsAllowed = (user.getIdentifier().getIdentifierType().equals(IdentifierType.SYSTEM_USERNAME)
				|| schedulerApplication.getSecurityPolicyUtil().isAnyAllowed(user.getIdentifiers(), resourceIdentifiers, Permission.SUBMIT_JOB, Permission.STAGE_JOB));
		// if we fail on the global check, we will have to check all the libraries and all the workflows
		userIsAllowed = userIsAllowed || doesUserHavePermissionOnAnyLibrary(user, Permission.SUBMIT_JOB);
		userIsAllowed = userIsAllowed || doesUserHavePermissionOnAnyWorkflow(user, Permission.SUBMIT_JOB);
		userIsAllowed = userIsAllowed || doesUserHavePermissionOnAnyLibrary(user, Permission.STAGE_JOB);
		userIsAllowed = userIsAllowed || doesUserHavePermissionOnAnyWorkflow(user, Permission.STAGE_JOB);

		// MODIFY and MODIFY_CHILDREN are also accepted, so the endpoint stays usable by users who
		// edit libraries or workflows without being able to submit or stage jobs.
		userIsAllowed = userIsAllowed || doesUserHavePermissionOnAnyLibrary(user, Permission.MODIFY);
		userIsAllowed = userIsAllowed || doesUserHavePermissionOnAnyLibrary(user, Permission.MODIFY_CHILDREN);
		userIsAllowed = userIsAllowed || doesUserHavePermissionOnAnyWorkflow(user, Permission.MODIFY);
		// if the user is not allowed to make jobs into matters they should not be
		// doing this at all
		if (!userIsAllowed) {
			ExceptionUtils.logUserDoesNotHavePermissions(user.toString(), "");
			return ExceptionUtils.toResponse("userDoesNotHavePermissions", Response.Status.FORBIDDEN);
		}

		// Get the matter with the current user's permissions set on it
		final com.ralravia.automate.utils.models.api.client.Matter matter = schedulerApplication.getClientResource().getMatter(parameterUpdate.getMatterId());
		// If no matter is found, the VIEW check is skipped and parameters are still evaluated for
		// the workflow template.
		if (matter != null) {
			final com.ralravia.automate.utils.models.api.client.Matter matterResult = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, matter);
			// Users other than the system user need view permission on the matter
			if (!user.getIdentifier().getIdentifierType().equals(IdentifierType.SYSTEM_USERNAME) && !matterResult.getUserPermissions().contains(Permission.VIEW)) {
				ExceptionUtils.logUserDoesNotHavePermissions(user.toString(), matter);
				return ExceptionUtils.toResponse("userDoesNotHavePermissions", Response.Status.FORBIDDEN);
			}
		}
		Map<String, ParameterUpdate> updateResult = new HashMap<>();
		try {
			List<com.ralravia.automate.utils.models.api.job.Parameter> configurationParameters =
					schedulerApplication.getLibraryResource().getLibraryWorkflowParameters(parameterUpdate.getWorkflowTemplateId());
			Map<String, Boolean> dependantParametersDisplayable =
					DisplayConditionUtils.getInstance().evaluateDependantParameters(
							parameterUpdate.getParameter(),
							configurationParameters,
							schedulerApplication.getConfiguration().getRegexTimeout());
			for (Map.Entry<String, Boolean> entry : dependantParametersDisplayable.entrySet()) {
				updateResult.put(entry.getKey(), new ParameterUpdate(entry.getKey(),entry.getValue()));
			}
			List<com.ralravia.automate.utils.models.api.job.Parameter> parametersRequiringAllowedValues = new ArrayList<>();
			com.ralravia.automate.utils.models.api.job.Parameter originalParameter = null;
			for (com.ralravia.automate.utils.models.api.job.Parameter parameter : configurationParameters) {
				if (parameter.getName().equals(parameterUpdate.getParameter().getName())) {
					originalParameter = parameter;
				}
				// Boolean.TRUE.equals also treats a parameter missing from the display map, or
				// mapped to null, as not displayable.
				if (Boolean.TRUE.equals(dependantParametersDisplayable.get(parameter.getName()))) {
					parametersRequiringAllowedValues.add(parameter);
				} else if (parameter.getParameterType() == ParameterType.SCRIPTED
						&& parameter.getDependantParameters() != null
						&& parameter.getDependantParameters().contains(parameterUpdate.getParameter().getName())) {
					parametersRequiringAllowedValues.add(parameter);
				} else if (parameterUpdate.getServiceIds().get(ParameterType.RELATIVITY_SERVICE) != null && !parameterUpdate.getServiceIds().get(ParameterType.RELATIVITY_SERVICE).equals("")) {
					// Relativity parameters are added only when a Relativity service id is present
					// and non-empty. originalParameter is passed as found so far, so it is still
					// null if the edited parameter comes later in configurationParameters.
					if (RelativityUtils.getInstance().isRelativityParameter(parameter.getParameterType()) &&
							parameter.getRelativityCondition().matches(originalParameter)) {
						parametersRequiringAllowedValues.add(parameter);
					}
				} else if (parameterUpdate.getServiceIds().get(ParameterType.ECC_SERVICE) != null && !parameterUpdate.getServiceIds().get(ParameterType.ECC_SERVICE).equals("")) {
					if(EccUtils.getInstance().isEccParameter(parameter.getParameterType())) {
						parametersRequiringAllowedValues.add(parameter);
					}
				}
			}
			// The permissions required to Submit/Stage a job depend on the state of the job.
			Permission allowedValuesScopePermission;
			// Any queue state other than STAGING, including null, is scoped to SUBMIT_JOB.
			if (parameterUpdate.getQueueState() == JobQueueState.STAGING) {
				allowedValuesScopePermission = Permission.STAGE_JOB;
			} else {
				allowedValuesScopePermission = Permission.SUBMIT_JOB;
			}
			// Map a parameter to all its allowed values
			Map<String, List<AllowedValueItem>> allowedValueItems;
			try {
				allowedValueItems = AllowedValueUtils.getInstance(schedulerApplication)
						.getAllowedSessionParameterValueItems(user,
								parameterUpdate.getMatterId(),
								parameterUpdate.getWorkflowTemplateId(),
								parametersRequiringAllowedValues,
								parameterUpdate.getServiceIds(),
								parameterUpdate.getParameterValues(),
								allowedValuesScopePermission,
								false);
			} catch (Exception e) {
				LOGGER.error("Parameters update failed", e);
				return ExceptionUtils.toResponse("errorEvaluatingParameterScriptedAllowedValues", e);
			}
			// Add the parameters to the update list
			for (String parameterName : allowedValueItems.keySet()) {
				// Parameters that display conditions already added keep their visibility flag; any
				// others get a null flag and only their allowed values.
				ParameterUpdate update = updateResult.get(parameterName);
				// High Level dependant parameters from display conditions are already added to the list, every other parameter should be added here
				if (update == null) {
					update = new ParameterUpdate(parameterName,null);
					updateResult.put(parameterName, update);
				}
				List<AllowedValueItem> parameterAllowedValueItems = allowedValueItems.get(parameterName);
				if (update.getAllowedValues() == null) {
					update.setAllowedValues(parameterAllowedValueItems);
				} else {
					if (parameterAllowedValueItems != null) {
						// Intersect the allowed values already on the update with the newly
						// computed ones: an existing item survives only if a new item has an equal
						// non-null value. If either value is null at the first comparison, the
						// item is removed, and when the new list is empty every existing item is
						// removed.
						update.getAllowedValues().removeIf(updateAllowedValueItem -> {
							for (AllowedValueItem parameterAllowedValueItem : parameterAllowedValueItems) {
								if (updateAllowedValueItem.getValue() != null && parameterAllowedValueItem.getValue() != null) {
									if (parameterAllowedValueItem.getValue().equals(updateAllowedValueItem.getValue())) {
										return false;
									}
								} else {
									return true;
								}
							}
							return true;
						});
					}
				}
			}
		} catch (Exception e) {
			LOGGER.error("Parameters update failed",e);
		}

		return Response.status(Response.Status.OK)
				.type(MediaType.APPLICATION_JSON_TYPE)
				.entity(updateResult.values())
				.build();
	}

	@SecurityRequirement(name = "Bearer_Token")
	@Path("/tsvParameters")
	@POST
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public Response parseTsvParameters(@io.swagger.v3.oas.annotations.Parameter(hidden = true) @Auth BearerUser user, @io.swagger.v3.oas.annotations.Parameter(description = "The multi-line text to parse parameters from, with each line containing the parameter name, followed by tab, followed by the parameter value") String tsvParameters) {
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("Received request to get configuration parameters for " + tsvParameters);
		}
		// Check if the user has global permission to submit/stage.  If not, they may be able to
		// submit to a specific library, etc.
		Set<Identifier> resourceIdentifiers = new HashSet<>();
		resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.ALL_LIBRARIES));
		boolean userIsAllowed = schedulerApplication.getSecurityPolicyUtil().isAnyAllowed(user.getIdentifiers(), resourceIdentifiers, Permission.SUBMIT_JOB, Permission.STAGE_JOB);
		// if we fail on the global check, we will have to check all the libraries and all the workflows
		userIsAllowed = userIsAllowed || doesUserHavePermissionOnAnyLibrary(user, Permission.SUBMIT_JOB);
		userIsAllowed = userIsAllowed || doesUserHavePermissionOnAnyWorkflow(user, Permission.SUBMIT_JOB);
		userIsAllowed = userIsAllowed || doesUserHavePermissionOnAnyLibrary(user, Permission.STAGE_JOB);
		userIsAllowed = userIsAllowed || doesUserHavePermissionOnAnyWorkflow(user, Permission.STAGE_JOB);

		userIsAllowed = userIsAllowed || doesUserHavePermissionOnAnyLibrary(user, Permission.MODIFY);
		userIsAllowed = userIsAllowed || doesUserHavePermissionOnAnyLibrary(user, Permission.MODIFY_CHILDREN);
		userIsAllowed = userIsAllowed || doesUserHavePermissionOnAnyWorkflow(user, Permission.MODIFY);
		// if the user is not allowed to make jobs into matters they should not be
		// doing this at all
		if (!userIsAllowed) {
			ExceptionUtils.logUserDoesNotHavePermissions(user.toString(), "");
			return ExceptionUtils.toResponse("userDoesNotHavePermissions", (HashMap)null, Response.Status.FORBIDDEN);
		}

		// The request body is a JSON string literal, so it is unwrapped before parsing; the csv
		// endpoint passes its body to the parser as received.
		tsvParameters = SerializationUtils.fromJson(tsvParameters, String.class);
		List<Parameter> parameterList = new ArrayList<>();
		List<Object[]> lines = FileUtils.loadVariableColumnTsv(tsvParameters);
		for(Object[] line : lines) {
			// Lines with only one column have no value and are skipped entirely.
			if(line.length > 1) {
				Parameter parameterModel = new Parameter();
				// The TSV cell is taken as text and trimmed, then leading characters are dropped
				// until it starts with "{"; a name with no "{" at all ends up as the empty string
				// rather than being skipped.
				String name = line[0].toString().trim();
				// drop any leading characters before the opening brace of the parameter name
				while(name.length() > 0 && !name.startsWith("{")) {
					name = name.substring(1);
				}
				parameterModel.setName(name);
				String value = "";
				// A null second column gives an empty value rather than the text "null".
				if(line[1] != null) {
					value = line[1].toString().trim();
				}
				parameterModel.setValue(value);
				parameterList.add(parameterModel);
			}
		}
		// return OK response,
		// setting content type to application/json
		return Response.status(Response.Status.OK)
				.type(MediaType.APPLICATION_JSON_TYPE)
				.entity(parameterList)
				.build();
	}

	@SecurityRequirement(name = "Bearer_Token")
	@Path("/csvParameters")
	@POST
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public Response parseCsvParameters(@io.swagger.v3.oas.annotations.Parameter(hidden = true) @Auth BearerUser user, @io.swagger.v3.oas.annotations.Parameter(description = "The multi-line CSV to parse parameters from, with the columns containing the parameter name and the parameter value") String csvParameters) throws IOException {
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("Received request to get configuration parameters for " + csvParameters);
		}
		// Check if the user has global permission to submit/stage.  If not, they may be able to
		// submit to a specific library, etc.
		Set<Identifier> resourceIdentifiers = new HashSet<>();
		resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.ALL_LIBRARIES));
		boolean userIsAllowed = schedulerApplication.getSecurityPolicyUtil().isAnyAllowed(user.getIdentifiers(), resourceIdentifiers, Permission.SUBMIT_JOB, Permission.STAGE_JOB);
		// if we fail on the global check, we will have to check all the libraries and all the workflows
		userIsAllowed = userIsAllowed || doesUserHavePermissionOnAnyLibrary(user, Permission.SUBMIT_JOB);
		userIsAllowed = userIsAllowed || doesUserHavePermissionOnAnyWorkflow(user, Permission.SUBMIT_JOB);
		userIsAllowed = userIsAllowed || doesUserHavePermissionOnAnyLibrary(user, Permission.STAGE_JOB);
		userIsAllowed = userIsAllowed || doesUserHavePermissionOnAnyWorkflow(user, Permission.STAGE_JOB);

		userIsAllowed = userIsAllowed || doesUserHavePermissionOnAnyLibrary(user, Permission.MODIFY);
		userIsAllowed = userIsAllowed || doesUserHavePermissionOnAnyLibrary(user, Permission.MODIFY_CHILDREN);
		userIsAllowed = userIsAllowed || doesUserHavePermissionOnAnyWorkflow(user, Permission.MODIFY);
		// if the user is not allowed to make jobs into matters they should not be
		// doing this at all
		if (!userIsAllowed) {
			ExceptionUtils.logUserDoesNotHavePermissions(user.toString(), "");
			return ExceptionUtils.toResponse("userDoesNotHavePermissions", (HashMap)null, Response.Status.FORBIDDEN);
		}

		List<Parameter> parameterList = new ArrayList<>();
		// Parsing follows the same rules as the tsv endpoint, but the body is not unwrapped from
		// JSON first.
		List<Object[]> lines = FileUtils.loadVariableColumnCsv(csvParameters);
		for(Object[] line : lines) {
			if(line.length > 1) {
				Parameter parameterModel = new Parameter();
				// A name with no "{" is reduced to the empty string rather than being skipped.
				String name = line[0].toString().trim();
				// drop any leading characters before the opening brace of the parameter name
				while(name.length() > 0 && !name.startsWith("{")) {
					name = name.substring(1);
				}
				parameterModel.setName(name);
				String value = "";
				if(line[1] != null) {
					value = line[1].toString().trim();
				}
				parameterModel.setValue(value);
				parameterList.add(parameterModel);
			}
		}
		// return OK response,
		// setting content type to application/json
		return Response.status(Response.Status.OK)
				.type(MediaType.APPLICATION_JSON_TYPE)
				.entity(parameterList)
				.build();
	}

	/**
	 * Records a failed job command: it logs the error, adds an audit event, and sends a webhook
	 * event. For MOVE_TO_BACKLOG it also adds a cannot-submit warning to the job and saves the
	 * job.
	 */
	private void trackJobCommandError(BearerUser user, HttpServletRequest request, JobDetailsModel jobDetailsModel, JobCommand jobCommand, String error) {
		LOGGER.error("Cannot send " + jobDetailsModel + " " + jobCommand + ": " + error);

		if (jobCommand.getCommand().equals(Command.MOVE_TO_BACKLOG)) {
			// The warning is added only if it is not already present, so repeated failures do not
			// stack duplicate warnings.
			if (! jobDetailsModel.getSettings().getWarnings().contains(iu.getString("JobResource.Warnings.CannotSubmit"))) {
				jobDetailsModel.getSettings().getWarnings().add(iu.getString("JobResource.Warnings.CannotSubmit"));
			}
			schedulerApplication.getJobsDao().updateJobDetails(jobDetailsModel);
		}

		String formattedError = iu.getFormattedString(
				"JobResource.Command.Error", LocalizableEnumUtils.getLocalizedString("SchedulerText", jobCommand.getCommand()), error);

		schedulerApplication.getAuditLogDao().addAuditEvent(new AuditEvent(
				UidUtils.getRandom(),
				jobDetailsModel.getSettings().getId(),
				DateTime.now(DateTimeZone.UTC).getMillis(),
				jobDetailsModel.getSettings().getStagedBy(),
				EventType.Type.JOB_COMMAND_ERROR,
				formattedError,
				ResourceUtils.getRemoteIpAddresses(request)
		));

		// Get the job with the current user's permissions set on it for the webhook event
		final com.ralravia.automate.utils.models.api.job.Job eventResult = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, jobDetailsModel.getSettings());
		schedulerApplication.getWebhookWorker().triggerEvent(EventType.Type.JOB_COMMAND_ERROR, eventResult, user.getName());
	}

    /**
     * Send a command to the job with the specified ID, for example to stop the execution.
     */
    @io.swagger.v3.oas.annotations.Operation(tags = "Jobs", operationId = "SendJobCommand", summary = "Send Job Command", description = "Send a command to the job with the specified ID, for example to stop the execution", responses = {
                    @ApiResponse(responseCode = "200", description = "The command execution status", content = @Content(schema = @Schema(implementation = ResponseStatus.class))),
                    @ApiResponse(responseCode = "400", description = "Job is in a state where it cannot receive execution commands") })
    @SecurityRequirement(name = "Bearer_Token")
    @PUT
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/{id}/execution")
    public Response sendProcessingJobCommand(
            @io.swagger.v3.oas.annotations.Parameter(hidden = true) @Auth BearerUser user,
            @io.swagger.v3.oas.annotations.Parameter(hidden = true) @Context HttpServletRequest request,
            @io.swagger.v3.oas.annotations.Parameter(hidden = true) @Context UriInfo uriInfo,
            @io.swagger.v3.oas.annotations.Parameter(description = "The ID of the job on which to execute the command") @PathParam("id") String jobId,
            @io.swagger.v3.oas.annotations.Parameter(description = "The command to execute") JobCommand jobActionModel) {
        //limit usages to usersRoles with at least Standard Edition license
        schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER_STANDARD);

        LOGGER.info("Received request to set the execution state for job id " + jobId + " to " + jobActionModel.getCommand());

        // Lookup order is backlog, running cache, finished, then archive store. The first hit
        // wins, and jobState records where the job was found for the metrics commands further
        // down.
        JobDetailsModel jobDetailsModel = backlogJobsDetails.get(jobId);
        JobState jobState = JobState.BACKLOG;

        if (jobDetailsModel == null) {
            JobDetailsCacheModel jobCachedDetails = runningJobsCachedDetails.get(jobId);

            if (jobCachedDetails != null) {
                jobDetailsModel = jobCachedDetails.getJobDetailsModel();
                jobState = JobState.RUNNING;
            }
        }

        // Reached when the job is in neither the backlog nor the running cache.
        if (jobDetailsModel == null) {
            jobDetailsModel = finishedJobsDetails.get(jobId);
            jobState = JobState.FINISHED;
        }

        // finishedJobsDetails missed too, so the archive store is the last place to look.
        if (jobDetailsModel == null) {
            jobDetailsModel = schedulerApplication.getJobsArchiveDao().getJobDetails(jobId);
            jobState = JobState.ARCHIVED;
        }

        // Only here is the job unknown in all four places. Every later branch can rely on
        // jobDetailsModel being non-null at this point.
        if (jobDetailsModel == null) {
            return ExceptionUtils.toResponse("cannotFindJobIdNotExists", new HashMap<String, String>(){{
                put("jobId", jobId);
            }}, Response.Status.NOT_FOUND);
        }

        // jobModel stays bound to the job found by the lookup above. Later branches reassign
        // jobDetailsModel from a specific map, but they keep reading ids, dates and parameters
        // from this jobModel.
        JobModel jobModel = jobDetailsModel.getSettings();

        // set user permissions on job
        com.ralravia.automate.utils.models.api.job.Job result = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, jobModel);
        // Permissions are evaluated for this user against this job. They gate every command below.
        Set<Permission> jobPermissions = result.getUserPermissions();
        // Modifying means SUBMIT_JOB plus either MODIFY or MODIFY_CHILDREN. For example, MODIFY
        // alone without SUBMIT_JOB is not enough.
        boolean canModify = jobPermissions.contains(Permission.SUBMIT_JOB) &&
                (jobPermissions.contains(Permission.MODIFY) || jobPermissions.contains(Permission.MODIFY_CHILDREN));


        // system users are allowed to perform actions even without permissions for that action
        if (!(user instanceof SystemBearerUser) && !canModify) {
            // A non-system user without modify rights has one way through. They may send
            // RESUBMIT_JOB if they hold STAGE_JOB. Every other command is refused with 403 and the
            // refusal is tracked.
            if (jobActionModel.getCommand() != Command.RESUBMIT_JOB || !jobPermissions.contains(Permission.STAGE_JOB)) {
                ExceptionUtils.logUserDoesNotHavePermissions(user.toString(), jobId);
                trackJobCommandError(user, request, jobDetailsModel, jobActionModel, iu.getString("JobCommand.Error.UserDoesNotHavePermissions"));
                return ExceptionUtils.toResponse("userDoesNotHavePermissions", (HashMap<String, String>) null, Response.Status.FORBIDDEN);
            }
        }

        // utilization permission trying to be used
        if (!jobPermissions.contains(Permission.EXCLUDE_METRICS) && (jobActionModel.getCommand() == Command.METRICS_EXCLUDE || jobActionModel.getCommand() == Command.METRICS_INCLUDE)) {
            // This check applies to every caller, system users included. METRICS_EXCLUDE and
            // METRICS_INCLUDE always need EXCLUDE_METRICS, even when the caller passed the modify
            // check above.
            ExceptionUtils.logUserDoesNotHavePermissions(user.toString(), jobId);
            trackJobCommandError(user, request, jobDetailsModel, jobActionModel, iu.getString("JobCommand.Error.UserDoesNotHavePermissions"));
            return ExceptionUtils.toResponse("userDoesNotHavePermissions", (HashMap<String, String>) null, Response.Status.FORBIDDEN);
        }

        // Moving to the backlog means submitting a staged job. It succeeds only for a job held in
        // the backlog map with inStaging set. Anything else falls through to the 400 at the end of
        // this branch.
        if (jobActionModel.getCommand() == Command.MOVE_TO_BACKLOG) {
            jobDetailsModel = backlogJobsDetails.get(jobId);
            if (jobDetailsModel != null && jobDetailsModel.getSettings().getInStaging()) {
                String resourcePoolId = jobModel.getResourcePoolId();
                // A null or blank resource pool id skips the pool checks entirely. The job is then
                // submitted without a pool permission check.
                if (resourcePoolId != null && resourcePoolId.trim().length() > 0) {
                    ResourcePoolModel jobResourcePool = schedulerApplication.getResourcePoolResource().getResourcePool(resourcePoolId);
                    if (jobResourcePool == null) {
                        trackJobCommandError(user, request, jobDetailsModel, jobActionModel, iu.getString("JobCommand.Error.ResourcePoolNotFound"));
                        return ExceptionUtils.toResponse("resourcePoolNotFound", new HashMap<String, String>() {{
                            put("resourcePoolId", resourcePoolId);
                        }}, Response.Status.NOT_FOUND);
                    }

                    // set user permissions on resource pool
                    Set<Permission> resourcePoolPermissions = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, jobResourcePool).getUserPermissions();

                    // The caller needs both VIEW and SUBMIT_JOB on the pool. Either one alone is
                    // refused.
                    if (!resourcePoolPermissions.contains(Permission.VIEW) || !resourcePoolPermissions.contains(Permission.SUBMIT_JOB)) {
                        trackJobCommandError(user, request, jobDetailsModel, jobActionModel, iu.getString("JobCommand.Error.UserDoesNotHavePermissions"));
                        return ExceptionUtils.toResponse("userDoesNotHaveAddJobPermissionsResourcePool", Response.Status.FORBIDDEN);
                    }
                }

                String executionProfileId = jobModel.getExecutionProfileId();
                // A null or blank execution profile id skips the profile checks. The profile, when
                // present, needs both VIEW and SUBMIT_JOB.
                if (executionProfileId != null && executionProfileId.trim().length() > 0) {
                    ExecutionProfileModel jobExecutionProfile = schedulerApplication.getExecutionProfileResource().getExecutionProfile(executionProfileId);
                    if (jobExecutionProfile == null) {
                        trackJobCommandError(user, request, jobDetailsModel, jobActionModel, iu.getString("JobCommand.Error.ExecutionProfileNotFound"));
                        return ExceptionUtils.toResponse("executionProfileNotFound", new HashMap<String, String>() {{
                            put("executionProfileId", executionProfileId);
                        }}, Response.Status.NOT_FOUND);
                    }

                    // set user permissions on execution profile
                    Set<Permission> executionProfilePermissions = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, jobExecutionProfile).getUserPermissions();

                    if (!executionProfilePermissions.contains(Permission.VIEW) || !executionProfilePermissions.contains(Permission.SUBMIT_JOB)) {
                        trackJobCommandError(user, request, jobDetailsModel, jobActionModel, iu.getString("JobCommand.Error.UserDoesNotHavePermissions"));
                        return ExceptionUtils.toResponse("userDoesNotHaveAddJobPermissionsExecutionProfile", Response.Status.FORBIDDEN);
                    }
                }

                if (executionProfileId != null && executionProfileId.trim().length() > 0) {
                    ExecutionProfileModel jobExecutionProfile = schedulerApplication.getExecutionProfileResource().getExecutionProfile(executionProfileId);
                    if (jobExecutionProfile == null) {
                        trackJobCommandError(user, request, jobDetailsModel, jobActionModel, iu.getString("JobCommand.Error.ExecutionProfileNotFound"));
                        return ExceptionUtils.toResponse("executionProfileNotFound", new HashMap<String, String>() {{
                            put("executionProfileId", executionProfileId);
                        }}, Response.Status.NOT_FOUND);
                    }

                    // set user permissions on execution profile
                    Set<Permission> executionProfilePermissions = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, jobExecutionProfile).getUserPermissions();

                    if (!executionProfilePermissions.contains(Permission.VIEW) || !executionProfilePermissions.contains(Permission.SUBMIT_JOB)) {
                        trackJobCommandError(user, request, jobDetailsModel, jobActionModel, iu.getString("JobCommand.Error.UserDoesNotHavePermissions"));
                        return ExceptionUtils.toResponse("userDoesNotHaveAddJobPermissionsExecutionProfile", Response.Status.FORBIDDEN);
                    }
                }

                // A non-null response means the client, matter or library workflow check failed.
                // That response is returned as is.
                Response errorResponse = getClientMatterLibraryWorkflowError(jobModel);
                if (errorResponse != null) {
                    return errorResponse;
                }

                String workflowId = jobModel.getLibraryWorkflowId();
                com.ralravia.automate.utils.models.api.workflowlibrary.Workflow workflow = schedulerApplication.getLibraryResource().getLibraryWorkflow(workflowId);

                // The workflow's lastModified is compared with the job's original submission time.
                // If the workflow changed afterwards, any masked or protected session parameter on
                // the job or the workflow blocks the submission. For example, a workflow modified
                // at 2000 against an original submission at 1000 triggers the check. A null
                // original submission date skips the check.
                if (jobModel.getOriginalSubmittedDate() != null && workflow.getLastModified() > jobModel.getOriginalSubmittedDate()) {
                    List<Parameter> sessionParameters = new ArrayList<>();
                    if (jobModel.getSessionParameters() != null) {
                        sessionParameters.addAll(jobModel.getSessionParameters());
                    }

                    if (workflow.getSessionParameters() != null) {
                        sessionParameters.addAll(workflow.getSessionParameters());
                    }

                    for (Parameter sessionParameter : sessionParameters) {
                        if (sessionParameter.isMasked() || sessionParameter.isProtected()) {
                            return ExceptionUtils.toResponse("cannotResubmitJobWorkflowHasProtectedParameters", Response.Status.BAD_REQUEST);
                        }
                    }
                }

                try {
                    // A ResponseException from any of the lookups below ends the loop. Its
                    // response is returned unchanged.
                    for (Parameter parameter : jobModel.getSessionParameters()) {
                        // Parameters whose display condition says they are not displayable are
                        // ignored. No repository or service permission is required for them.
                        if (!parameter.getDisplayCondition().getDisplayable()) {
                            continue;
                        }
                        switch (parameter.getParameterType()) {
                            case SERVER_FOLDER:
                            case SERVER_FILE:
                                // File and folder parameters point at a data repository. The
                                // repository must exist, and the caller needs VIEW and SUBMIT_JOB
                                // on it.
                                String dataRepositoryId = parameter.getDataRepositoryId();
                                DataRepository jobDataRepository = schedulerApplication.getDataRepositoryResource().getDataRepository(dataRepositoryId);
                                if (jobDataRepository == null) {
                                    trackJobCommandError(user, request, jobDetailsModel, jobActionModel, iu.getString("JobCommand.Error.DataRepositoryNotFound"));
                                    return ExceptionUtils.toResponse("cannotFindDataRepository", new HashMap<String, String>() {{
                                        put("id", dataRepositoryId);
                                    }}, Response.Status.NOT_FOUND);
                                }

                                // user must have view and submit job permissions on the data repository defined in the job model
                                Set<Permission> dataRepositoryPermissions = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, jobDataRepository).getUserPermissions();

                                if (!dataRepositoryPermissions.contains(Permission.VIEW) || !dataRepositoryPermissions.contains(Permission.SUBMIT_JOB)) {
                                    trackJobCommandError(user, request, jobDetailsModel, jobActionModel, iu.getString("JobCommand.Error.UserDoesNotHavePermissions"));
                                    return ExceptionUtils.toResponse("userDoesNotHaveAddJobPermissionsDataRepository", Response.Status.FORBIDDEN);
                                }
                                break;
                            case PURVIEW_SERVICE:
                            case RELATIVITY_SERVICE:
                            case SMTP_SERVICE:
                            case VAULT_SERVICE:
                            case VERITONE_SERVICE:
                            case DISCOVER_SERVICE:
                            case ECC_SERVICE:
                            case GEN_AI_SERVICE:
                            case ELASTICSEARCH_SERVICE:
                            case SEMANTIC_SERVICE:
                                // For third-party service parameters, the parameter value holds
                                // the service id.
                                String thirdPartyServiceId = parameter.getValue();

                                // user must have view and submit job permissions on each third party service defined in the job model
                                ThirdPartyService thirdPartyService = schedulerApplication.getThirdPartyServiceResource().getResponseThirdPartyService(thirdPartyServiceId);
                                Set<Permission> thirdPartyServicePermissions = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, thirdPartyService).getUserPermissions();

                                if (!thirdPartyServicePermissions.contains(Permission.VIEW) || !thirdPartyServicePermissions.contains(Permission.SUBMIT_JOB)) {
                                    trackJobCommandError(user, request, jobDetailsModel, jobActionModel, iu.getString("JobCommand.Error.UserDoesNotHavePermissions"));
                                    // The error key is built from the service's runtime class
                                    // name. Each service type therefore needs its own matching
                                    // translation key.
                                    return ExceptionUtils.toResponse("userDoesNotHaveAddJobPermissions" + thirdPartyService.getClass().getSimpleName(), Response.Status.FORBIDDEN);
                                }
                                break;
                        }
                    }

                } catch (ResponseException e) {
                    return e.getResponse();
                }

                // if the parameter fields are invalid, the job cannot be submitted
                try {
                    // Field validation runs after all permission checks. Any exception here, of
                    // any type, becomes a 400 with the invalidParameters key.
                    validateWorkflowSessionParameters(user, jobModel, Permission.SUBMIT_JOB);
                } catch (Exception e){
                    trackJobCommandError(user, request, jobDetailsModel, jobActionModel, iu.getString("JobCommand.Error.InvalidParameters"));
                    return ExceptionUtils.toResponse("invalidParameters", e, Response.Status.BAD_REQUEST);
                }

                // From here on the job counts as submitted. The staging flag is cleared before
                // persisting, so the stored state and the audit entry agree.
                jobDetailsModel.getSettings().setInStaging(false);
                jobDetailsModel.getSettings().setSubmittedBy(user.getName());

                // A system user only fills in the submitter id when none is set. A real user
                // always overwrites it.
                if (!(user instanceof SystemBearerUser) || jobDetailsModel.getSettings().getSubmitterUserId() == null) {
                    jobDetailsModel.getSettings().setSubmitterUserId(user.getId());
                }
                jobModel.setSubmittedDate(new DateTime(DateTimeZone.UTC).getMillis());
                // The cannot-submit warning is removed by its localized text. It only matches if
                // the warning was stored under the same translation.
                jobDetailsModel.getSettings().getWarnings().remove(iu.getString("JobResource.Warnings.CannotSubmit"));
                // The job is persisted before the audit event and the webhook are sent. Listeners
                // therefore observe the already submitted state.
                schedulerApplication.getJobsDao().updateJobDetails(jobDetailsModel);
                schedulerApplication.getAuditLogDao().addAuditEvent(new AuditEvent(UidUtils.getRandom(), jobId, new DateTime(DateTimeZone.UTC).getMillis(), user.getName(),
                                                                                   EventType.Type.JOB_SUBMITTED_FROM_STAGING, "", ResourceUtils.getRemoteIpAddresses(request)));

                // trigger a submitted from staging event
                com.ralravia.automate.utils.models.api.job.Job eventResult = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, jobDetailsModel.getSettings());
                schedulerApplication.getWebhookWorker().triggerEvent(EventType.Type.JOB_SUBMITTED_FROM_STAGING, eventResult, user.getName());

                return Response.status(Response.Status.OK).type(MediaType.APPLICATION_JSON_TYPE)
                               .entity(new TranslationResponseStatus("commandSentSuccessfully")).build();
            }

            return ExceptionUtils.toResponse("cannotMoveJobToBacklogNotStaged", Response.Status.BAD_REQUEST);
        }

        // Staging is only allowed for jobs currently in the backlog map. Submission fields are
        // cleared so that MOVE_TO_BACKLOG later sets them again.
        if (jobActionModel.getCommand() == Command.MOVE_TO_STAGING) {
            jobDetailsModel = backlogJobsDetails.get(jobId);
            if (jobDetailsModel != null) {
                jobDetailsModel.getSettings().setInStaging(true);
                jobDetailsModel.getSettings().setSubmittedBy(null);
                jobDetailsModel.getSettings().setSubmitterUserId(null);
                jobDetailsModel.getSettings().setSubmittedDate(null);
                // Clearing the auto-submit date stops a staged job from being submitted
                // automatically.
                jobDetailsModel.getSettings().setAutoSubmitOnDate(null);
                jobDetailsModel.getSettings().setStagedBy(user.getName());

                // As with submission, a system user keeps an existing staged user id.
                if (!(user instanceof SystemBearerUser) || jobDetailsModel.getSettings().getStagedUserId() == null) {
                    jobDetailsModel.getSettings().setStagedUserId(user.getId());
                }
                jobModel.setStagedDate(new DateTime(DateTimeZone.UTC).getMillis());
                schedulerApplication.getJobsDao().updateJobDetails(jobDetailsModel);
                schedulerApplication.getAuditLogDao().addAuditEvent(new AuditEvent(UidUtils.getRandom(), jobId, new DateTime(DateTimeZone.UTC).getMillis(), user.getName(),
                                                                                   EventType.Type.JOB_MOVED_TO_STAGING, "", ResourceUtils.getRemoteIpAddresses(request)));

                // trigger a moved to staging event
                com.ralravia.automate.utils.models.api.job.Job eventResult = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, jobDetailsModel.getSettings());
                schedulerApplication.getWebhookWorker().triggerEvent(EventType.Type.JOB_MOVED_TO_STAGING, eventResult, user.getName());

                return Response.status(Response.Status.OK).type(MediaType.APPLICATION_JSON_TYPE)
                               .entity(new TranslationResponseStatus("commandSentSuccessfully")).build();
            }

            return ExceptionUtils.toResponse("cannotMoveJobToStagingNotBacklog", Response.Status.BAD_REQUEST);
        }

        // Resubmission only applies to finished jobs, or to archived ones when the finished map
        // misses. The archived flag picks the store that gets the updated notes.
        if (jobActionModel.getCommand() == Command.RESUBMIT_JOB) {
            boolean archived = false;

            jobDetailsModel = finishedJobsDetails.get(jobId);

            if (jobDetailsModel == null) {
                jobDetailsModel = schedulerApplication.getJobsArchiveDao().getJobDetails(jobId);
                archived = true;
            }
            // Backlog and running jobs end up here. They are in neither finished store, so they
            // are refused with 400.
            if (jobDetailsModel == null) {
                return ExceptionUtils.toResponse("cannotResubmitJobNotFinished", Response.Status.BAD_REQUEST);
            }

            String workflowId = jobModel.getLibraryWorkflowId();
            com.ralravia.automate.utils.models.api.workflowlibrary.Workflow workflow = schedulerApplication.getLibraryResource().getLibraryWorkflow(workflowId);

            // An unknown workflow id is a 400 rather than a 404 here.
            if (workflow == null) {
                return ExceptionUtils.toResponse("cannotFindWorkflow", new HashMap<String, String>() {{
                    put("workflowId", workflowId);
                }}, Response.Status.BAD_REQUEST);
            }

            // Same protected-parameter rule as staged submission, but compared against the last
            // submitted date instead of the original one.
            if (jobModel.getSubmittedDate() != null && workflow.getLastModified() > jobModel.getSubmittedDate()) {
                List<Parameter> sessionParameters = new ArrayList<>();
                if (jobModel.getSessionParameters() != null) {
                    sessionParameters.addAll(jobModel.getSessionParameters());
                }

                if (workflow.getSessionParameters() != null) {
                    sessionParameters.addAll(workflow.getSessionParameters());
                }

                for (Parameter sessionParameter : sessionParameters) {
                    if (sessionParameter.isMasked() || sessionParameter.isProtected()) {
                        return ExceptionUtils.toResponse("cannotResubmitJobWorkflowHasProtectedParameters", Response.Status.BAD_REQUEST);
                    }
                }
            }

            // Existing notes are trimmed and, when non-empty, separated from the appended message
            // by a blank line. For example, "abc  " becomes "abc\n\n" followed by the resubmission
            // text. A null or all-whitespace value becomes just the text.
            String notes = jobDetailsModel.getSettings().getNotes();
            if (notes == null) {
                notes = "";
            }
            notes = notes.trim();
            if (notes.length() > 0) {
                notes += "\n\n";
            }

            // The copy is built from the stored settings and goes through addProcessingJob. That
            // applies the normal add-job checks and responses.
            JobModel jobResubmission = jobDetailsModel.getSettings().buildResubmission();
            jobResubmission.setNotes(notes + iu.getFormattedString("JobResource.ResubmittedJob", FormattingUtils.dateTimeToLocalString(
                    new DateTime(jobDetailsModel.getSettings().getSubmittedDate()))));
            Response resubmissionResponse = addProcessingJob(user, request, uriInfo, jobResubmission);

            // The original job is only annotated and audited when the new job was accepted with
            // 200. Any other status from the add is returned unchanged.
            if (resubmissionResponse.getStatus() == Response.Status.OK.getStatusCode()) {
                jobDetailsModel.getSettings().setNotes(
                        notes + iu.getFormattedString("JobResource.JobWasResubmitted", FormattingUtils.dateTimeToLocalString(DateTime.now())));

                if (archived) {
                    schedulerApplication.getJobsArchiveDao().updateJobDetails(jobDetailsModel);
                } else {
                    schedulerApplication.getJobsDao().updateJobDetails(jobDetailsModel);
                }

                // On 200 the entity is the created job. Its id is recorded in the original job's
                // audit details.
                com.ralravia.automate.utils.models.api.job.Job resubmittedJob = (com.ralravia.automate.utils.models.api.job.Job) resubmissionResponse.getEntity();
                String auditLogDetails = iu.getFormattedString("JobResource.SubmissionDetails.ResubmittedJob", resubmittedJob.getId());
                schedulerApplication.getAuditLogDao().addAuditEvent(new AuditEvent(UidUtils.getRandom(), jobId, new DateTime(DateTimeZone.UTC).getMillis(), user.getName(),
                                                                                   EventType.Type.JOB_RESUBMITTED, auditLogDetails, ResourceUtils.getRemoteIpAddresses(request)));

                // trigger a job resubmitted event
                com.ralravia.automate.utils.models.api.job.Job eventResult = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, jobDetailsModel.getSettings());
                schedulerApplication.getWebhookWorker().triggerEvent(EventType.Type.JOB_RESUBMITTED, eventResult);

                // only archive if auto-archive isn't disabled, job isn't already archived, and user has the permission to modify the original job
                if ((jobActionModel.getAutoArchive() != Boolean.FALSE) && !archived && canModify) {
                    Response archiveResponse = sendProcessingJobCommand(user, request, uriInfo, jobId, new JobCommand(Command.ARCHIVE));
                    // If archiving fails, the archive error is returned even though the
                    // resubmission already succeeded.
                    if (archiveResponse.getStatus() != Response.Status.OK.getStatusCode()) {
                        LOGGER.error("Failed to archive Job after resubmission");
                        return archiveResponse;
                    }
                }
                return resubmissionResponse;
            } else {
                LOGGER.error("Failed to resubmit Job");
                return resubmissionResponse;
            }
        }

        // Cancel only applies to jobs still waiting in the backlog. Running jobs use STOP or ABORT
        // instead.
        if (jobActionModel.getCommand() == Command.CANCEL) {
            try {
                jobDetailsModel = backlogJobsDetails.get(jobId);

                if (jobDetailsModel != null) {
                    // The job is taken out of the backlog for stopping. From then on the returned
                    // model is the one that gets marked cancelled and moved to finished.
                    jobDetailsModel = schedulerApplication.getJobResource().takeJobForStopping(jobId);

                    jobDetailsModel.getSettings().setExecutionState(ExecutionState.CANCELLED);
                    this.schedulerApplication.getAuditLogDao()
                            .addAuditEvent(new AuditEvent(UidUtils.getRandom(), jobId, new DateTime(DateTimeZone.UTC).getMillis(), user.getName(),
                                                          EventType.Type.JOB_CANCEL_REQUESTED, "", ResourceUtils.getRemoteIpAddresses(request)));

                    this.schedulerApplication.getWebhookWorker().triggerEvent(EventType.Type.JOB_CANCEL_REQUESTED, new JobId(jobId), user.getName());

                    this.schedulerApplication.getAuditLogDao()
                            .addAuditEvent(new AuditEvent(UidUtils.getRandom(), jobId, new DateTime(DateTimeZone.UTC).getMillis(), user.getName(),
                                                          EventType.Type.JOB_CANCELED, "", ResourceUtils.getRemoteIpAddresses(request)));

                    // trigger a job canceled event
                    com.ralravia.automate.utils.models.api.job.Job eventResult = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, jobDetailsModel.getSettings());
                    this.schedulerApplication.getWebhookWorker().triggerEvent(EventType.Type.JOB_CANCELED, eventResult);

                    jobDetailsModel.getSettings().setLastStateChangedDate(DateTime.now(DateTimeZone.UTC).getMillis());
                    String formattedDate = FormattingUtils.dateTimeToLocalString(new DateTime(DateTimeZone.UTC));
                    this.schedulerApplication.getJobsDao()
                            .addExecutionLog(jobDetailsModel.getSettings().getId(), LogLevel.EXECUTION.name(), DateTime.now(DateTimeZone.UTC).getMillis(),
                                             "".getBytes(StandardCharsets.UTF_8));
                    this.schedulerApplication.getJobsDao().addExecutionLog(jobDetailsModel.getSettings().getId(), LogLevel.ERROR.name(),
                                                                           DateTime.now(DateTimeZone.UTC).getMillis(),
                                                                           iu.getFormattedString("JobResource.JobCanceled", formattedDate)
                                                                             .getBytes(StandardCharsets.UTF_8));

                    this.schedulerApplication.getLibraryResource().getLibraryWorkflow(jobDetailsModel.getSettings().getLibraryWorkflowId());
                    // Sensitive values are cleared before the job enters the finished map and is
                    // persisted. They are therefore never stored in finished form.
                    jobDetailsModel.getSettings().clearSensitiveValues();
                    this.finishedJobsDetails.put(jobId, jobDetailsModel);
                    // Zero updated rows means no finished record exists yet, so one is inserted
                    // instead.
                    if (schedulerApplication.getJobsDao().updateJobDetails(jobDetailsModel, JobState.FINISHED) == 0) {
                        schedulerApplication.getJobsDao().addJobDetails(jobDetailsModel, JobState.FINISHED);
                    }

                    // Utilization is recalculated now that the job has a final state.
                    utilizationUpdateJob(jobDetailsModel, false, false);

                    // Only scheduled jobs update their schedule's run state.
                    if (jobDetailsModel.getSettings().getScheduleId() != null) {
                        schedulerApplication.getScheduleResource().updateRunState(jobDetailsModel.getSettings());
                    }

                    // archive finished jobs, if necessary
                    archiveFinishedJobs(ResourceUtils.getRemoteIpAddresses(request));

                    // ordered map so the additional entries keep their insertion order
                    LinkedHashMap<String, String> additionalEvents = new LinkedHashMap<>();
                    additionalEvents.put(iu.getString("JobResource.ModificationLabel.CancelledBy"), user.getName());

                    schedulerApplication.getNotificationsHandler()
                                        .triggerNotificationEvent(jobDetailsModel, JobEvent.JOB_CANCELED, null, additionalEvents);
                    schedulerApplication.getScheduleWorker().triggerJobEvent(jobDetailsModel, JobEvent.JOB_CANCELED);

                    return Response.status(Response.Status.OK).type(MediaType.APPLICATION_JSON_TYPE)
                                   .entity(new TranslationResponseStatus("commandSentSuccessfully")).build();
                }

                // A non-null backlog lookup is the only success path. A job that already left the
                // backlog gets this error.
                return ExceptionUtils.toResponse("cannotCancelJobItStarted", (HashMap<String, String>) null);
            } catch (Exception e) {
                LOGGER.error("Cannot cancel job", e);
                return ExceptionUtils.toResponse("cannotCancelJob", null, e);
            }
        } else if (jobActionModel.getCommand() == Command.STOP) {
            try {
                // STOP needs the job in the running cache. Otherwise the error after the try
                // reports its current execution state.
                JobDetailsCacheModel jobDetailsCacheModel = runningJobsCachedDetails.get(jobId);
                if (jobDetailsCacheModel != null) {
                    schedulerApplication.getAuditLogDao()
                            .addAuditEvent(new AuditEvent(UidUtils.getRandom(), jobId, new DateTime(DateTimeZone.UTC).getMillis(), user.getName(),
                                                          EventType.Type.JOB_STOP_REQUESTED, "", ResourceUtils.getRemoteIpAddresses(request)));

                    schedulerApplication.getWebhookWorker().triggerEvent(EventType.Type.JOB_STOP_REQUESTED, new JobId(jobId), user.getName());

                    String engineId = jobDetailsCacheModel.getJobDetailsModel().getSettings().getEngineId();
                    EngineCommand engineCommand = new EngineCommand();
                    engineCommand.setCommand(com.ralravia.automate.utils.models.api.engine.Command.STOP);
                    engineCommand.setJobId(jobId);

                    // The state is set to STOPPING before the engine command is sent. The engine's
                    // response becomes the HTTP response.
                    jobDetailsCacheModel.getJobDetailsModel().getSettings().setExecutionState(ExecutionState.STOPPING);
                    return schedulerApplication.getSchedulerEnginesResource().schedulerSendEngineCommand(user, engineId, engineCommand);
                }
            } catch (Exception e) {
                LOGGER.error("Cannot stop job", e);
                return ExceptionUtils.toResponse("cannotStopJob", null, e);
            }
            // jobDetailsModel is the model from the initial lookup, so the reported state is the
            // job's actual state.
            HashMap<String, String> values = new HashMap<>();
            values.put("jobState", new LocalizedEnum(jobDetailsModel.getSettings().getExecutionState()).toString());
            return ExceptionUtils.toResponse("cannotStopJobItCurrently", values);
        } else if (jobActionModel.getCommand() == Command.ABORT) {
            // ABORT, like STOP, only works on running jobs. It does not set an intermediate state
            // before contacting the engine.
            JobDetailsCacheModel jobDetailsCacheModel = runningJobsCachedDetails.get(jobId);
            if (jobDetailsCacheModel != null) {
                schedulerApplication.getAuditLogDao()
                        .addAuditEvent(new AuditEvent(UidUtils.getRandom(), jobId, new DateTime(DateTimeZone.UTC).getMillis(), user.getName(),
                                                      EventType.Type.JOB_ABORT_REQUESTED, "", ResourceUtils.getRemoteIpAddresses(request)));

                schedulerApplication.getWebhookWorker().triggerEvent(EventType.Type.JOB_ABORT_REQUESTED, new JobId(jobId), user.getName());

                String engineId = jobDetailsCacheModel.getJobDetailsModel().getSettings().getEngineId();
                EngineCommand engineCommand = new EngineCommand();
                engineCommand.setCommand(com.ralravia.automate.utils.models.api.engine.Command.ABORT);
                engineCommand.setJobId(jobId);

                return schedulerApplication.getSchedulerEnginesResource().schedulerSendEngineCommand(user, engineId, engineCommand);
            }
            HashMap<String, String> values = new HashMap<>();
            values.put("jobState", new LocalizedEnum(jobDetailsModel.getSettings().getExecutionState()).toString());
            return ExceptionUtils.toResponse("cannotAbortJobItCurrently", values);
        } else if (jobActionModel.getCommand() == Command.SKIP) {
            JobDetailsCacheModel jobDetailsCacheModel = runningJobsCachedDetails.get(jobId);
            if (jobDetailsCacheModel != null) {
                schedulerApplication.getAuditLogDao()
                        .addAuditEvent(new AuditEvent(UidUtils.getRandom(), jobId, new DateTime(DateTimeZone.UTC).getMillis(), user.getName(),
                                                      EventType.Type.JOB_OPERATION_SKIP_REQUESTED, "Operation #" + (jobActionModel.getOperationId() + 1),
                                                      ResourceUtils.getRemoteIpAddresses(request)));

                schedulerApplication.getWebhookWorker()
                        .triggerEvent(EventType.Type.JOB_OPERATION_SKIP_REQUESTED, new JobOperationId(jobId, jobActionModel.getOperationId() + 1), user.getName());

                String engineId = jobDetailsCacheModel.getJobDetailsModel().getSettings().getEngineId();
                EngineCommand engineCommand = new EngineCommand();
                engineCommand.setCommand(com.ralravia.automate.utils.models.api.engine.Command.SKIP);
                engineCommand.setOperationId(jobActionModel.getOperationId());
                engineCommand.setJobId(jobId);

                return schedulerApplication.getSchedulerEnginesResource().schedulerSendEngineCommand(user, engineId, engineCommand);
            }
            HashMap<String, String> values = new HashMap<>();
            values.put("jobState", new LocalizedEnum(jobDetailsModel.getSettings().getExecutionState()).toString());
            return ExceptionUtils.toResponse("cannotSkipOperationCurrently", values);
        } else if (jobActionModel.getCommand() == Command.ARCHIVE) {
            // Only jobs in the finished map can be archived. Archived, running and backlog jobs
            // get the state error.
            JobDetailsModel finishedJob = finishedJobsDetails.get(jobId);
            if (finishedJob != null) {
                JobModel archivedJob = finishedJob.getSettings();
                schedulerApplication.getAuditLogDao()
                        .addAuditEvent(new AuditEvent(UidUtils.getRandom(), jobId, new DateTime(DateTimeZone.UTC).getMillis(), user.getName(),
                                                      EventType.Type.JOB_ARCHIVED, "", ResourceUtils.getRemoteIpAddresses(request)));

                archiveJob(jobId);
                // Permissions for the webhook payload are computed as the system user, not as the
                // caller.
                com.ralravia.automate.utils.models.api.job.Job eventResult = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(new SystemBearerUser(), archivedJob);
                schedulerApplication.getWebhookWorker().triggerEvent(EventType.Type.JOB_ARCHIVED, eventResult, user.getName());

                return Response.status(Response.Status.OK).type(MediaType.APPLICATION_JSON_TYPE)
                               .entity(new TranslationResponseStatus("commandSentSuccessfully")).build();
            }
            HashMap<String, String> values = new HashMap<>();
            values.put("jobState", new LocalizedEnum(jobDetailsModel.getSettings().getExecutionState()).toString());
            return ExceptionUtils.toResponse("cannotArchiveJobItCurrently", values);
        } else if (jobActionModel.getCommand() == Command.PAUSE || jobActionModel.getCommand() == Command.HARD_PAUSE) {
            JobDetailsCacheModel jobDetailsCacheModel = runningJobsCachedDetails.get(jobId);
            if (jobDetailsCacheModel != null) {
                String comments = "";
                // Hard pauses are marked in the audit comment. A plain pause leaves it empty.
                if (jobActionModel.getCommand() == Command.HARD_PAUSE) {
                    comments = iu.getString("JobResource.Comments.Type.Hard");
                }
                schedulerApplication.getAuditLogDao()
                        .addAuditEvent(new AuditEvent(UidUtils.getRandom(), jobId, new DateTime(DateTimeZone.UTC).getMillis(), user.getName(),
                                                      EventType.Type.JOB_PAUSE_REQUESTED, comments, ResourceUtils.getRemoteIpAddresses(request)));

                schedulerApplication.getWebhookWorker().triggerEvent(EventType.Type.JOB_PAUSE_REQUESTED, new JobId(jobId), user.getName());

                String engineId = jobDetailsCacheModel.getJobDetailsModel().getSettings().getEngineId();
                EngineCommand engineCommand = new EngineCommand();
                if (jobActionModel.getCommand() == Command.PAUSE) {
                    engineCommand.setCommand(com.ralravia.automate.utils.models.api.engine.Command.PAUSE);
                } else if (jobActionModel.getCommand() == Command.HARD_PAUSE) {
                    engineCommand.setCommand(com.ralravia.automate.utils.models.api.engine.Command.HARD_PAUSE);
                } else {
                    return ExceptionUtils.toResponse("unexpectedPauseCommand", new HashMap<String, String>() {{
                        put("jobActionModel", "" + jobActionModel.getCommand());
                    }}, Response.Status.BAD_REQUEST);
                }
                engineCommand.setJobId(jobId);

                // The state is set to PAUSING before the engine command is sent. This mirrors
                // STOPPING for STOP.
                jobDetailsCacheModel.getJobDetailsModel().getSettings().setExecutionState(ExecutionState.PAUSING);
                return schedulerApplication.getSchedulerEnginesResource().schedulerSendEngineCommand(user, engineId, engineCommand);
            }
            HashMap<String, String> values = new HashMap<>();
            values.put("jobState", new LocalizedEnum(jobDetailsModel.getSettings().getExecutionState()).toString());
            return ExceptionUtils.toResponse("cannotPauseJobItCurrently", values);
        } else if (jobActionModel.getCommand() == Command.METRICS_EXCLUDE || jobActionModel.getCommand() == Command.METRICS_INCLUDE) {
            // set user permissions on job
            com.ralravia.automate.utils.models.api.job.Job eventResult = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, jobModel);

            // Utilization can only be toggled for jobs that are finished or archived, based on
            // where the initial lookup found them.
            if (jobState == JobState.ARCHIVED || jobState == JobState.FINISHED) {
                boolean utilizationExclude;
                EventType auditEventType;
                // The command must actually change the flag. Excluding an already excluded job, or
                // including an included one, is a 400.
                if (jobActionModel.getCommand() == Command.METRICS_EXCLUDE && !jobDetailsModel.getSettings().getExcludeUtilization()) {
                    // currently included and asked to exclude
                    utilizationExclude = true;
                    auditEventType = new EventType(EventType.Type.JOB_METRICS_EXCLUDED);
                } else if (jobActionModel.getCommand() == Command.METRICS_INCLUDE && jobDetailsModel.getSettings().getExcludeUtilization()) {
                    // currently excluded and asked to (re)include
                    utilizationExclude = false;
                    auditEventType = new EventType(EventType.Type.JOB_METRICS_REINCLUDED);
                } else {
                    return ExceptionUtils.toResponse("unexpectedCommand", new HashMap<String, String>() {{
                        put("commandModel", "" + jobActionModel.getCommand());
                    }}, Response.Status.BAD_REQUEST);
                }

                jobDetailsModel.getSettings().setExcludeUtilization(utilizationExclude);
                schedulerApplication.getAuditLogDao()
                             .addAuditEvent(new AuditEvent(UidUtils.getRandom(), jobDetailsModel.getSettings().getId(), new DateTime(DateTimeZone.UTC).getMillis(),
                                                           user.getName(), auditEventType, "", ResourceUtils.getRemoteIpAddresses(request)));
                schedulerApplication.getWebhookWorker().triggerEvent(auditEventType.getType(), eventResult, user.getName());
                // The change is written back to the store the job was found in. For finished jobs,
                // an update that touches zero rows falls back to an insert.
                if (jobState == JobState.FINISHED) {
                    if (schedulerApplication.getJobsDao().updateJobDetails(jobDetailsModel, JobState.FINISHED) == 0) {
                        schedulerApplication.getJobsDao().addJobDetails(jobDetailsModel, JobState.FINISHED);
                    }
                } else if (jobState == JobState.ARCHIVED) {
                    schedulerApplication.getJobsArchiveDao().updateJobDetails(jobDetailsModel, JobState.ARCHIVED);
                }

                // update utilization with the changed exclusion
                utilizationUpdateJob(jobDetailsModel, false, false);
            } else {
                HashMap<String, String> values = new HashMap<>();
                values.put("jobState", new LocalizedEnum(jobDetailsModel.getSettings().getExecutionState()).toString());
                return ExceptionUtils.toResponse("cannotChangeUtilizationInState", values);
            }

            return Response.status(Response.Status.OK).type(MediaType.APPLICATION_JSON_TYPE)
                           .entity(new TranslationResponseStatus("commandSentSuccessfully")).build();
        }

        // Any command not handled above ends here with 400.
        return ExceptionUtils.toResponse("unexpectedCommand", new HashMap<String, String>() {{
            put("commandModel", "" + jobActionModel.getCommand());
        }}, Response.Status.BAD_REQUEST);
    }

    /**
     * Checks that the library workflow and its library referenced by the job
     * exist and are enabled, and that the matter and its client referenced by
     * the job exist and are enabled. Sets the library id on the job model.
     *
     * @param jobModel Job Model
     * @return Response if there is a failure, otherwise null
     */
    public Response getClientMatterLibraryWorkflowError(JobModel jobModel) {

        if (jobModel.getLibraryWorkflowId() != null) {
            com.ralravia.automate.utils.models.api.workflowlibrary.Workflow libraryWorkflow = schedulerApplication.getLibraryResource().getLibraryWorkflow(jobModel.getLibraryWorkflowId());
            if (libraryWorkflow == null) {
                return ExceptionUtils.toResponse("cannotFindWorkflow", new HashMap<String, String>() {{
                    put("workflowId", jobModel.getLibraryWorkflowId());
                }}, Response.Status.BAD_REQUEST);
            }

            if (!libraryWorkflow.getEnabled()) {
                // Only the not-found errors carry the offending ID as a parameter. The not-enabled
                // errors pass null parameters.
                return ExceptionUtils.toResponse("libraryWorkflowNotEnabled", (HashMap<String, String>) null, Response.Status.BAD_REQUEST);
            }

            WorkflowLibrary workflowLibrary = schedulerApplication.getLibraryResource().getWorkflowLibrary(libraryWorkflow.getLibraryId());
            if (workflowLibrary == null) {
                return ExceptionUtils.toResponse("cannotFindLibrary", new HashMap<String, String>() {{
                    put("libraryId", libraryWorkflow.getLibraryId());
                }}, Response.Status.BAD_REQUEST);
            }

            if (!workflowLibrary.getEnabled()) {
                return ExceptionUtils.toResponse("libraryNotEnabled", (HashMap<String, String>) null, Response.Status.BAD_REQUEST);
            }

            // The library ID is taken from the library found via the workflow, replacing any value
            // already on the model. It is set only after every library check has passed, so a
            // failed check leaves the model unchanged.
            jobModel.setLibraryId(workflowLibrary.getId());
        }

        // A job with no matter ID skips the matter and client checks entirely, and the same holds
        // for the workflow checks when there is no library workflow ID.
        if (jobModel.getMatterId() != null) {
            com.ralravia.automate.utils.models.api.client.Matter matter = schedulerApplication.getClientResource().getMatter(jobModel.getMatterId());
            if (matter == null) {
                return ExceptionUtils.toResponse("cannotFindMatter", new HashMap<String, String>() {{
                    put("matterId", jobModel.getMatterId());
                }}, Response.Status.BAD_REQUEST);
            }

            if (!matter.getEnabled()) {
                return ExceptionUtils.toResponse("matterNotEnabled", (HashMap<String, String>) null, Response.Status.BAD_REQUEST);
            }

            com.ralravia.automate.utils.models.api.client.Client client = schedulerApplication.getClientResource().getClient(matter.getClientId());
            if (client == null) {
                return ExceptionUtils.toResponse("clientIdNotFound", new HashMap<String, String>() {{
                    put("clientId", matter.getClientId());
                }}, Response.Status.BAD_REQUEST);
            }

            if (!client.getEnabled()) {
                return ExceptionUtils.toResponse("clientNotEnabled", (HashMap<String, String>) null, Response.Status.BAD_REQUEST);
            }

        }

        // Null means every referenced entity exists and is enabled, or that nothing was
        // referenced.
        return null;
    }

    @io.swagger.v3.oas.annotations.Operation(tags = {"Jobs"}, operationId = "SendJobsCommand", summary = "Send Jobs Command", description = "Send a command to the jobs with the specified IDs, for example to stop the execution", responses = {
            @ApiResponse(responseCode = "200", description = "The commands execution status", content = {@Content(schema = @Schema(implementation = ResponseStatus.class))})})
    @SecurityRequirement(name = "Bearer_Token")
    @PUT
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/execution")
    public Response sendProcessingJobsCommand(@io.swagger.v3.oas.annotations.Parameter(hidden = true) @Auth BearerUser user, @io.swagger.v3.oas.annotations.Parameter(hidden = true) @Context HttpServletRequest request, @io.swagger.v3.oas.annotations.Parameter(hidden = true) @Context UriInfo uriInfo, @io.swagger.v3.oas.annotations.Parameter(description = "The commands to execute on jobs with IDs") JobsCommand processingJobsCommand) {

        // The licence is checked before any other work. A failed check is expected to surface as
        // an exception rather than a returned Response.
        schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER_STANDARD);

        // This throws a NullPointerException if the request has no job ID list.
        LOGGER.info("Received request to set the execution state for job id " + String.join("; ", processingJobsCommand.getJobIds()) + " to " + processingJobsCommand.getCommand());

        Map<String, Object> responses = new HashMap<>();
        for (String jobId : processingJobsCommand.getJobIds()) {

            // A job ID repeated in the request is sent the command only once, and the response map
            // holds one entry per distinct ID.
            if (!responses.containsKey(jobId)) {
                Response response = sendProcessingJobCommand(user, request, uriInfo, jobId, new JobCommand(processingJobsCommand.getCommand()));
                // Only the entity of each per-job response is kept, so the per-job HTTP status is
                // lost. The overall response is 200 even when individual jobs fail.
                responses.put(jobId, response.getEntity());
            }

        }

        return Response.status(Response.Status.OK).type(MediaType.APPLICATION_JSON_TYPE).entity(responses).build();
    }

    @io.swagger.v3.oas.annotations.Operation(tags = {"Dummy"}, operationId = "DummyJobEvents", summary = "Dummy Job Events", description = "Dummy endpoints containing job events sample responses", responses = {
            @ApiResponse(responseCode = "501", description = "Sample Event Response", content = {@Content(schema = @Schema(implementation = JobInfos.class))}), @ApiResponse(responseCode = "501", description = "Sample Event Response", content = {@Content(schema = @Schema(implementation = JobWarnings.class))}), @ApiResponse(responseCode = "501", description = "Sample Event Response", content = {@Content(schema = @Schema(implementation = JobSoftErrors.class))}), @ApiResponse(responseCode = "501", description = "Sample Event Response", content = {@Content(schema = @Schema(implementation = JobErrors.class))}), @ApiResponse(responseCode = "501", description = "Sample Event Response", content = {@Content(schema = @Schema(implementation = JobId.class))}), @ApiResponse(responseCode = "501", description = "Sample Event Response", content = {@Content(schema = @Schema(implementation = JobOperationId.class))})})
    @SecurityRequirement(name = "Bearer_Token")
    @GET
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/dummy")
    public Response dummy() {
        // This endpoint exists so the job event types appear as schemas in the OpenAPI document.
        // It always answers 501 with no body.
        return Response.status(Response.Status.NOT_IMPLEMENTED).type(MediaType.APPLICATION_JSON_TYPE).build();
    }

    @SecurityRequirement(name = "Bearer_Token")
    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/{id}/executionLog")
    public Response getExecutionLog(@io.swagger.v3.oas.annotations.Parameter(hidden = true) @Auth BearerUser user, @io.swagger.v3.oas.annotations.Parameter(hidden = true) @Context HttpServletRequest request, @io.swagger.v3.oas.annotations.Parameter(description = "The job ID") @PathParam("id") String jobId, @io.swagger.v3.oas.annotations.Parameter(description = "The timestamp of the last update") @QueryParam("lastUpdate") long lastUpdate) {

        schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER_STANDARD);

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Received request to get details for job id " + jobId);
        }

        JobDetailsModel jobDetails = getJobDetailsModel(jobId);

        if (jobDetails == null) {
            return ExceptionUtils.toResponse("cannotFindJobIdNotExists", new HashMap<String, String>() {{
                put("jobId", jobId);
            }}, Response.Status.NOT_FOUND);
        }

        JobModel jobModel = jobDetails.getSettings();
        com.ralravia.automate.utils.models.api.job.Job result = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, jobModel);

        // VIEW_LIMITED is checked before VIEW, so a user holding both still gets the empty log
        // with timestamp 0 rather than the real data.
        if (result.getUserPermissions().contains(Permission.VIEW_LIMITED)) {
            return Response.status(Response.Status.OK).type(MediaType.APPLICATION_JSON_TYPE).entity(new JobExecutionLogUpdate(0, new ArrayList<>())).build();
        }

        if (!result.getUserPermissions().contains(Permission.VIEW)) {
            ExceptionUtils.logUserDoesNotHavePermissions(user.toString(), result);
            return ExceptionUtils.toResponse("userDoesNotHavePermissions", (HashMap<String, String>) null, Response.Status.FORBIDDEN);

        }

        ApplicationDao jobDao = schedulerApplication.getJobsDao();
        List<JobExecutionLog> executionLogs = new ArrayList<>();

        // The value is a timestamp, and 0 serves as the "no log stored" marker.
        long lastModifiedJobExecutionLog = jobDao.getLastModifiedJobExecutionLog(jobId);

        // Fall back to the archive DB when the main DB has no execution log for the job
        if (lastModifiedJobExecutionLog == 0 && schedulerApplication.getJobsDao() != schedulerApplication.getJobsArchiveDao()) {
            jobDao = schedulerApplication.getJobsArchiveDao();

            lastModifiedJobExecutionLog = jobDao.getLastModifiedJobExecutionLog(jobId);
        }

        // A lastUpdate of 0, which is also the value when the query parameter is absent, returns
        // the full log. Otherwise entries are fetched only when the stored last-modified time is
        // newer than lastUpdate, and an empty list is returned if it is not.
        if (lastUpdate == 0) {
            executionLogs = jobDao.getJobExecutionLog(jobId);
        } else {
            if (lastModifiedJobExecutionLog > lastUpdate) {
                executionLogs = jobDao.getJobExecutionLog(jobId, lastUpdate);
            }

        }

        // The returned timestamp is the value to send back as lastUpdate on the next poll. It may
        // be 0 when neither DB holds a log for the job.
        JobExecutionLogUpdate executionLogUpdate = new JobExecutionLogUpdate(lastModifiedJobExecutionLog, executionLogs);
        return Response.status(Response.Status.OK).type(MediaType.APPLICATION_JSON_TYPE).entity(executionLogUpdate).build();
    }

    @SecurityRequirement(name = "Bearer_Token")
    @GET
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/{id}/operationMimeTypeStats")
    public Response getOperationStats(@io.swagger.v3.oas.annotations.Parameter(hidden = true) @Auth BearerUser user, @io.swagger.v3.oas.annotations.Parameter(hidden = true) @Context HttpServletRequest request, @io.swagger.v3.oas.annotations.Parameter(description = "The job ID") @PathParam("id") String jobId) {

        schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER_STANDARD);

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Received request to get details for job id " + jobId);
        }

        JobDetailsModel jobDetails = getJobDetailsModel(jobId);

        if (jobDetails == null) {
            return ExceptionUtils.toResponse("cannotFindJobIdNotExists", new HashMap<String, String>() {{
                put("jobId", jobId);
            }}, Response.Status.NOT_FOUND);
        }

        JobModel jobModel = jobDetails.getSettings();
        com.ralravia.automate.utils.models.api.job.Job result = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, jobModel);

        // As with the execution log, VIEW_LIMITED takes precedence over VIEW and yields an empty
        // map.
        if (result.getUserPermissions().contains(Permission.VIEW_LIMITED)) {
            return Response.status(Response.Status.OK).type(MediaType.APPLICATION_JSON_TYPE).entity(new HashMap<>()).build();
        }

        if (!result.getUserPermissions().contains(Permission.VIEW)) {
            ExceptionUtils.logUserDoesNotHavePermissions(user.toString(), result);
            return ExceptionUtils.toResponse("userDoesNotHavePermissions", (HashMap<String, String>) null, Response.Status.FORBIDDEN);
        }

        Map<Integer, MimeTypeStatsTable> operationMimeTypeStats = new HashMap<>();

        // Check if the job stats are in the main or archive DB
        JobOperationMimeTypeStats stats = schedulerApplication.getJobsDao().getJobOperationMimeTypeStats(jobId);
        if (stats == null && schedulerApplication.getJobsDao() != schedulerApplication.getJobsArchiveDao())
            stats = schedulerApplication.getJobsArchiveDao().getJobOperationMimeTypeStats(jobId);

        // A missing stats record or a null list produces an empty map with 200, not a 404.
        if (stats != null && stats.getMimeTypeStats() != null) {



            for (OperationMimeTypeStats stat : stats.getMimeTypeStats()) {

                // Only the values of the per-operation map are used, so the mime type keys appear
                // in the rows only if each MimeTypeStat carries them itself.
                List<MimeTypeStat> sortedMimeTypeStats = new ArrayList<>(stat.getOperationMimeTypeStats().values());

                //Sort in descending order of processed items
                sortedMimeTypeStats.sort(Comparator.comparing(MimeTypeStat::getProcessed).reversed());

                MimeTypeStatsTable table = new MimeTypeStatsTable();
                table.setRows(sortedMimeTypeStats);

                // Keep only the stage columns that have counts in at least one row
                Set<String> columns = new LinkedHashSet<>();
                Set<String> emptySortedColumns = new HashSet<>();
                emptySortedColumns.addAll(stat.getSortedStageNames());

                columns.addAll(stat.getSortedStageNames());

                for (MimeTypeStat mimeStat : sortedMimeTypeStats) {
                    columns.addAll(mimeStat.getColumnItemCount().keySet());
                    emptySortedColumns.removeAll(mimeStat.getColumnItemCount().keySet());
                }

                // A stage name is removed only if no row had a count for it. Names that appear in
                // rows but not in the sorted stage list are kept and come after the sorted names.
                columns.removeAll(emptySortedColumns);


                table.setColumns(columns);

                // Stats whose operation index is at or past the end of the job's operation list
                // are dropped from the response. The map key is the one-based position, so index 0
                // is returned under key 1.
                if (jobDetails.getOperations().size() > stat.getOperationIndex()) {
                    table.setOperationName(jobDetails.getOperations().get(stat.getOperationIndex()).getName());
                    operationMimeTypeStats.put(stat.getOperationIndex() + 1, table);
                }
            }
        }

        return Response.status(Response.Status.OK).type(MediaType.APPLICATION_JSON_TYPE).entity(operationMimeTypeStats).build();
    }

    @SecurityRequirement(name = "Bearer_Token")
    @GET
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/{id}/runningLog")
    public Response getRunningLog(@io.swagger.v3.oas.annotations.Parameter(hidden = true) @Auth BearerUser user, @io.swagger.v3.oas.annotations.Parameter(hidden = true) @Context HttpServletRequest request, @io.swagger.v3.oas.annotations.Parameter(description = "The job ID") @PathParam("id") String jobId) {

        schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER_STANDARD);

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Received request to get details for job id " + jobId);
        }

        JobDetailsModel jobDetails = getJobDetailsModel(jobId);

        if (jobDetails == null) {
            return ExceptionUtils.toResponse("cannotFindJobIdNotExists", new HashMap<String, String>() {{
                put("jobId", jobId);
            }}, Response.Status.NOT_FOUND);
        }

        JobModel jobModel = jobDetails.getSettings();
        com.ralravia.automate.utils.models.api.job.Job result = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, jobModel);

        // VIEW_LIMITED takes precedence here too and yields an empty running log.
        if (result.getUserPermissions().contains(Permission.VIEW_LIMITED)) {
            return Response.status(Response.Status.OK).type(MediaType.APPLICATION_JSON_TYPE).entity(new RunningLogEventsModel()).build();
        }

        if (!result.getUserPermissions().contains(Permission.VIEW)) {
            ExceptionUtils.logUserDoesNotHavePermissions(user.toString(), result);
            return ExceptionUtils.toResponse("userDoesNotHavePermissions", (HashMap<String, String>) null, Response.Status.FORBIDDEN);
        }
        // The running log is only returned to users allowed to view sensitive data
        RunningLogEventsModel runningLog = new RunningLogEventsModel();
        // Users with VIEW but without VIEW_SENSITIVE get an empty RunningLogEventsModel rather
        // than a 403. The same empty model is returned when no running log is held for the job.
        if (result.getUserPermissions().contains(Permission.VIEW_SENSITIVE)) {
            // The in-memory entry is returned as it stands, not copied.
            RunningLogEventsModel processingJobRunningLog = jobRunningLogs.get(jobId);
            if (processingJobRunningLog != null) {
                runningLog = processingJobRunningLog;
            }
        }

        return Response.status(Response.Status.OK).type(MediaType.APPLICATION_JSON_TYPE).entity(runningLog).build();
    }

    @io.swagger.v3.oas.annotations.security.SecurityRequirement(name = "Bearer_Token")
    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/requiredProfiles")
    public javax.ws.rs.core.Response getProcessingJobRequiredNuixProfiles(@io.swagger.v3.oas.annotations.Parameter(hidden = true) @Auth BearerUser user,
    @io.swagger.v3.oas.annotations.Parameter(hidden = true) @Context HttpServletRequest request,
    @io.swagger.v3.oas.annotations.Parameter(description = "The execution profile ID") JobModel jobModel) {
        schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER_STANDARD);
        // Read the execution profile ID before jobModel may be replaced below, so it always comes
        // from the request body and not from the stored job.
        String executionProfileId = jobModel.getExecutionProfileId() == null ? "" : jobModel.getExecutionProfileId();
        if (jobModel.getId() != null) {
            // Editing an existing job - use its stored settings
            jobModel = getJobDetailsModel(jobModel.getId()).getSettings();
        }

        Set<com.ralravia.automate.utils.models.api.securitypolicy.Identifier> resourceIdentifiers = new HashSet<>();
        resourceIdentifiers.add(new com.ralravia.automate.utils.models.api.securitypolicy.Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.ALL_LIBRARIES));
        // Each check below runs only while the user is still refused. Holding SUBMIT_JOB or
        // STAGE_JOB on all libraries is enough. Otherwise, submit, stage or modify rights on any
        // single library or workflow suffice.
        boolean userIsAllowed = schedulerApplication.getSecurityPolicyUtil().isAnyAllowed(user.getIdentifiers(), resourceIdentifiers,
                Permission.SUBMIT_JOB, Permission.STAGE_JOB);
        userIsAllowed = userIsAllowed || doesUserHavePermissionOnAnyLibrary(user, Permission.SUBMIT_JOB);
        userIsAllowed = userIsAllowed || doesUserHavePermissionOnAnyWorkflow(user, Permission.SUBMIT_JOB);
        userIsAllowed = userIsAllowed || doesUserHavePermissionOnAnyLibrary(user, Permission.STAGE_JOB);
        userIsAllowed = userIsAllowed || doesUserHavePermissionOnAnyWorkflow(user, Permission.STAGE_JOB);
        userIsAllowed = userIsAllowed || doesUserHavePermissionOnAnyLibrary(user, Permission.MODIFY);
        userIsAllowed = userIsAllowed || doesUserHavePermissionOnAnyLibrary(user, Permission.MODIFY_CHILDREN);
        userIsAllowed = userIsAllowed || doesUserHavePermissionOnAnyWorkflow(user, Permission.MODIFY);
        if (!userIsAllowed) {
            ExceptionUtils.logUserDoesNotHavePermissions(user.toString(), jobModel.getId());
            return ExceptionUtils.toResponse("userDoesNotHavePermissions", (HashMap<String, String>) null, javax.ws.rs.core.Response.Status.FORBIDDEN);
        } else if (executionProfileId.length() > 0) {
            resourceIdentifiers = new HashSet<>();
            resourceIdentifiers.add(new com.ralravia.automate.utils.models.api.securitypolicy.Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.RESOURCES));
            resourceIdentifiers.add(new com.ralravia.automate.utils.models.api.securitypolicy.Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.ALL_EXECUTION_PROFILES));
            resourceIdentifiers.add(new com.ralravia.automate.utils.models.api.securitypolicy.Identifier(IdentifierType.EXECUTION_PROFILE_ID, executionProfileId));
            if (!schedulerApplication.getSecurityPolicyUtil().isAnyAllowed(user.getIdentifiers(), resourceIdentifiers,
                    Permission.SUBMIT_JOB, Permission.STAGE_JOB)) {
                return ExceptionUtils.toResponse("userDoesNotHaveSubmitExecutionProfile", (HashMap<String, String>) null, javax.ws.rs.core.Response.Status.FORBIDDEN);
            }
        }

        List<JobRequiredProfile> requiredProfiles = jobModel.getRequiredProfiles();
        // This marks missing entries in place on the job model's own list. It does nothing when
        // the list is null or empty.
        updateRequiredProfiles(requiredProfiles, executionProfileId);

        // A job with no required profiles returns an empty array rather than null.
        if (requiredProfiles == null) {
            requiredProfiles = new ArrayList<>();
            return javax.ws.rs.core.Response.status(javax.ws.rs.core.Response.Status.OK).type(MediaType.APPLICATION_JSON_TYPE).entity(requiredProfiles).build();
        } else {
            // Wrapping the list in a set drops duplicate profile entries before returning.
            return javax.ws.rs.core.Response.status(javax.ws.rs.core.Response.Status.OK).type(MediaType.APPLICATION_JSON_TYPE).entity(new HashSet<>(requiredProfiles)).build();
        }
    }

    /**
     * Returns null for a blank workflow ID. Returns an empty list when the workflow is not found
     * or its XML cannot be read.
     */
    private List<JobRequiredProfile> getMissingRequiredProfiles(String workflowId, String executionProfileId) {
        if (workflowId == null || workflowId.trim().isEmpty()) {
            return null;
        }

        List<JobRequiredProfile> requiredNuixProfiles = new ArrayList<>();
        com.ralravia.automate.utils.models.api.workflowlibrary.Workflow libraryWorkflow;
        libraryWorkflow = schedulerApplication.getLibraryResource().getLibraryWorkflow(workflowId);
        if (libraryWorkflow != null) {
            try {
                ImmutableWorkflow immutableWorkflow = WorkflowSerializationUtils.getInstance().fromWorkflowCache(libraryWorkflow.getOperationsXml());
                requiredNuixProfiles.addAll(immutableWorkflow.getRequiredNuixProfiles());
                updateRequiredProfiles(requiredNuixProfiles, executionProfileId);
            } catch (IOException e) {
                LOGGER.error("Error reading workflow XML", e);
            }
        }

        return requiredNuixProfiles;
    }

    /**
     * Sets only the missing flag to true and never clears it, so a profile already marked missing
     * stays marked. A profile counts as present only if its type has an entry and that entry holds
     * its name.
     */
    private void updateRequiredProfiles(List<JobRequiredProfile> requiredNuixProfiles, String executionProfileId) {
        if (requiredNuixProfiles == null || requiredNuixProfiles.isEmpty()) {
            return;
        }

        Map<LibraryNuixFileType, Set<String>> nuixProfiles = getAllAvailableNuixProfiles(executionProfileId);
        for (JobRequiredProfile requiredProfile : requiredNuixProfiles) {
            Set<String> profileNames = nuixProfiles.get(requiredProfile.getProfileType());
            if (profileNames == null || !profileNames.contains(requiredProfile.getName())) {
                requiredProfile.setMissing(true);
            }
        }
    }

    /**
     * Copies first so the map returned by the execution profile resource is not changed. The
     * intersection then keeps only names present in both sources. For example, {a,b} against {b,c}
     * leaves {b}.
     */
    private Map<LibraryNuixFileType, Set<String>> getAllAvailableNuixProfiles(String executionProfileId) {
        Map<LibraryNuixFileType, Set<String>> executionProfileNuixProfiles = schedulerApplication.getExecutionProfileResource().getExecutionProfileNuixProfiles(executionProfileId);
        Map<LibraryNuixFileType, Set<String>> userDataDirNuixProfiles = schedulerApplication.getUserDataDirResource().getNuixProfileNames();
        Map<LibraryNuixFileType, Set<String>> nuixProfiles = new HashMap<>(executionProfileNuixProfiles);
        CollectionUtils.intersectMapValues(nuixProfiles, userDataDirNuixProfiles);

        return nuixProfiles;
    }

    @io.swagger.v3.oas.annotations.Operation(tags={"Jobs"},
               operationId = "GetJobThirdPartyServiceUsers",
               summary = "Get Job Third-Party Service User IDs",
               description = "For each third-party service used in the job, get the user ID of the user is authenticated to the service",
               responses = {
            @ApiResponse(description = "The job details", content = @Content(
                    schema = @Schema(implementation = JobDetails.class)
            ) ),
            @ApiResponse(responseCode = "404", description = "Job with the specified ID does not exist")
    })
    @io.swagger.v3.oas.annotations.security.SecurityRequirement(name = "Bearer_Token")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/{id}/thirdPartyServiceUsers")
    @GET
    public javax.ws.rs.core.Response getJobThirdPartyServiceUserCredentials(@io.swagger.v3.oas.annotations.Parameter(hidden = true) @Auth BearerUser user,
                                                                            @io.swagger.v3.oas.annotations.Parameter(hidden = true) @Context HttpServletRequest request,
                                                                            @io.swagger.v3.oas.annotations.Parameter(description = "The ID of the job for which to get the third-party service users") @PathParam("id") String jobId) {
        schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER_STANDARD);
        JobDetailsModel jobDetails = getJobDetailsModel(jobId);
        if (jobDetails == null) {
            return ExceptionUtils.toResponse("cannotFindJobIdNotExists", new HashMap<String, String>() {
                { put("jobId", jobId); }
            }, javax.ws.rs.core.Response.Status.NOT_FOUND);
        } else {
            JobModel jobModel = jobDetails.getSettings();
            com.ralravia.automate.utils.models.api.job.Job result = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, jobModel);
            // Third-party users are returned only to callers holding VIEW on the job itself.
            if (!result.getUserPermissions().contains(Permission.VIEW)) {
                ExceptionUtils.logUserDoesNotHavePermissions(user.toString(), jobModel.getId());
                return ExceptionUtils.toResponse("userDoesNotHavePermissions", javax.ws.rs.core.Response.Status.FORBIDDEN);
            } else {
                // IDs are collected before the session lookup. A service whose lookup throws
                // IOException is therefore still reported, with the user-not-found text, by the
                // loop below.
                Set<String> thirdPartyServiceIds = new HashSet<>();
                Map<String, String> allowedThirdPartyServiceUsers = new HashMap<>();
                for (Parameter parameter : jobModel.getSessionParameters()) {
                    if (parameter.isThirdPartyServiceParameter() && parameter.getValue() != null) {
                        String serviceId = parameter.getValue();
                        thirdPartyServiceIds.add(serviceId);
                        ThirdPartyServiceSession<?, ?> session;
                        try {
                            session = schedulerApplication.getThirdPartyServiceResource().getThirdPartyServiceSession(
                                    serviceId, jobModel.getSubmitterUserId());
                            ThirdPartyDetails details = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, session);
                            // The real username is shown only with full VIEW. VIEW_LIMITED, or the
                            // absence of VIEW, shows the generic name instead.
                            if (details.getUserPermissions().contains(Permission.VIEW) &&
                                    !details.getUserPermissions().contains(Permission.VIEW_LIMITED)) {
                                allowedThirdPartyServiceUsers.put(serviceId, details.getUserCredential().getUsername());
                            } else {
                                allowedThirdPartyServiceUsers.put(serviceId, iu.getString("Job.Name.Other"));
                            }
                        } catch (IOException ex) {
                            // no-op
                        }
                    }
                }
                for (String serviceId : thirdPartyServiceIds) {
                    if (!allowedThirdPartyServiceUsers.containsKey(serviceId)) {
                        allowedThirdPartyServiceUsers.put(serviceId, iu.getString("ThirdPartyService.Log.UserNotFound"));
                    }
                }
                // The ETag is a hash of the result map, so it changes whenever any service or user
                // name changes.
                String lastHash = ResponseCache.getInstance().hashObject(allowedThirdPartyServiceUsers);
                try {
                    return ResponseCache.getInstance().getResponse(lastHash, request);
                } catch (CacheException ex) {
                    return javax.ws.rs.core.Response.status(javax.ws.rs.core.Response.Status.OK)
                            .type(MediaType.APPLICATION_JSON_TYPE)
                            .header("ETag", lastHash)
                            .entity(allowedThirdPartyServiceUsers)
                            .build();
                }
            }
        }
    }

    @io.swagger.v3.oas.annotations.Operation(tags = {"Jobs"},
            operationId = "GetJobFile",
            summary = "Get Job File",
            description = "Get a file from the job with the specified ID",
            responses = {
                    @ApiResponse(description = "The file as a stream", content = @Content(schema = @Schema(implementation = OutputStream.class))),
                    @ApiResponse(responseCode = "403", description = "Forbidden job file download request")
            })
    @Produces(MediaType.APPLICATION_OCTET_STREAM)
    @Path("/{id}/file")
    @GET
    public javax.ws.rs.core.Response getFile(@io.swagger.v3.oas.annotations.Parameter(hidden = true) @Context HttpServletRequest request,
                            @io.swagger.v3.oas.annotations.Parameter(description = "The ID of the job the file belongs to") @PathParam("id") String jobId) {
        schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER_STANDARD);
        String queryString = request.getQueryString();
        // Parameters are taken by position, not by name: index 0 is the payload and index 1 is the
        // signature, matching the URL built by getFileDownloadEndpoint. A query with fewer than
        // two parameters throws here.
        List<NameValuePair> nameValuePairs = URLEncodedUtils.parse(queryString, StandardCharsets.UTF_8);
        String encodedPayload = nameValuePairs.get(0).getValue();
        String encodedSignature = nameValuePairs.get(1).getValue();
        LOGGER.info("Received request to download file from job " + jobId + ", payload: " + encodedPayload);

        // Make sure that the requested job is running
        JobDetailsModel jobDetails = schedulerApplication.getJobResource().getRunningJobModel(jobId);
        if (jobDetails == null) {
            LOGGER.error("Job with ID " + jobId + " not found or is not running");
            return javax.ws.rs.core.Response.status(javax.ws.rs.core.Response.Status.FORBIDDEN).build();
        }
        // Now we can check the signature
        boolean valid = validateFileDownloadSignature(encodedPayload, encodedSignature);
        if (!valid) {
            LOGGER.error("Job file download payload is invalid");
            return javax.ws.rs.core.Response.status(javax.ws.rs.core.Response.Status.FORBIDDEN).build();
        }
        String payload = new String(Base64.getDecoder().decode(encodedPayload), StandardCharsets.UTF_8);
        JobFilePayload filePayload = (JobFilePayload) SerializationUtils.fromJson(payload, JobFilePayload.class);
        long currentDateMillis = DateTime.now(DateTimeZone.UTC).getMillis();
        // A missing expiration is refused like an expired one. Both sides are epoch milliseconds
        // in UTC, so an expiration of 1000 is rejected once the clock passes 1000.
        if (filePayload.getExpirationDate() == null || filePayload.getExpirationDate() < currentDateMillis) {
            LOGGER.error("Job file download payload is expired");
            return javax.ws.rs.core.Response.status(javax.ws.rs.core.Response.Status.FORBIDDEN).build();
        }

        // The signed payload names its own job, so a valid link for one job cannot be replayed
        // against another job's path.
        if (!filePayload.getJobId().equals(jobId)) {
            LOGGER.error("Job file download payload mismatching job ID");
            return javax.ws.rs.core.Response.status(javax.ws.rs.core.Response.Status.FORBIDDEN).build();
        }

        // We can now get the file itself
        String serverId = jobDetails.getSettings().getServerId();
        ServerWorker serverWorker = schedulerApplication.getServerResource().getServerWorkerWithId(serverId);
        if (serverWorker == null) {
            return javax.ws.rs.core.Response.status(javax.ws.rs.core.Response.Status.NOT_FOUND).entity("Cannot find engine server with ID: " + serverId).build();
        }

        LOGGER.info("Job file download request from " + ResourceUtils.getRemoteIpAddresses(request));
        LOGGER.info("File: " + filePayload.getFileName());
        return serverWorker.getJobFile(jobId, filePayload.getFileName());
    }

    public String getFileDownloadEndpoint(JobFilePayload filePayload) throws NoSuchAlgorithmException, IOException {
        String payload = SerializationUtils.toJson(filePayload);
        byte[] encodedPayloadBytes = Base64.getEncoder().encode(payload.getBytes(StandardCharsets.UTF_8));
        String encodedPayload = new String(encodedPayloadBytes, StandardCharsets.UTF_8);
        // The hash is taken over the Base64 text, not the raw JSON, because
        // validateFileDownloadSignature receives and hashes that same Base64 string from the
        // query. Changing either side alone makes every link fail validation.
        String encodedPayloadHash = SecurityUtils.computeSha256Hex(encodedPayload);
        String signature = schedulerApplication.getEncryptor().encrypt(encodedPayloadHash);
        byte[] encodedSignatureBytes = Base64.getEncoder().encode(signature.getBytes(StandardCharsets.UTF_8));
        String encodedSignature = new String(encodedSignatureBytes, StandardCharsets.UTF_8);
        // Base64 output can contain '+', '/' and '=', so both values are URL-encoded. The
        // parameter order must stay payload first, then sig, because getFile reads them by
        // position.
        return "/api/v1/scheduler/jobs/" + filePayload.getJobId() + "/file?payload=" + URLEncoder.encode(encodedPayload, StandardCharsets.UTF_8) + "&sig=" + URLEncoder.encode(encodedSignature, StandardCharsets.UTF_8);
    }

    /**
     * Returns true only when the decrypted signature equals the SHA-256 hex of the encoded
     * payload. Any decoding or decryption exception is logged and yields false, never an exception
     * to the caller.
     */
    public boolean validateFileDownloadSignature(String encodedPayload, String encodedSignature) {
        boolean valid = false;
        try {
            byte[] decodedSignature = Base64.getDecoder().decode(encodedSignature.getBytes(StandardCharsets.UTF_8));
            String signature = new String(decodedSignature, StandardCharsets.UTF_8);
            String signedPayloadHash = schedulerApplication.getEncryptor().decrypt(signature);
            String expectedPayloadHash = SecurityUtils.computeSha256Hex(encodedPayload);
            // A null decryption result counts as invalid.
            if (signedPayloadHash != null && signedPayloadHash.equals(expectedPayloadHash)) {
                valid = true;
            }
        } catch (Exception e) {
            LOGGER.error("Error validating job file download payload", e);
        }

        if (!valid) {
            LOGGER.error("Job file download payload is not valid");
        }
        return valid;
    }
}
