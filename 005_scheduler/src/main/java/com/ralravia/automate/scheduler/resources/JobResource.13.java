package com.ralravia.automate.scheduler.resources;

import com.ralravia.automate.dropwizard.utils.security.bearer.BearerUser;
import com.ralravia.automate.scheduler.SchedulerApplication;
import com.ralravia.automate.scheduler.workers.ServerWorker;
import com.ralravia.automate.utils.api.internal.permission.Permission;
import com.ralravia.automate.utils.exceptions.ResponseException;
import com.ralravia.automate.utils.exceptions.ServerException;
import com.ralravia.automate.utils.general.ExceptionUtils;
import com.ralravia.automate.utils.general.InternationalizationUtils;
import com.ralravia.automate.utils.general.LocalizedEnum;
import com.ralravia.automate.utils.general.ResourceUtils;
import com.ralravia.automate.utils.general.UidUtils;
import com.ralravia.automate.utils.licence.ModuleType;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.models.api.audit.AuditEvent;
import com.ralravia.automate.utils.models.api.job.JobUpdate;
import com.ralravia.automate.utils.models.api.job.Parameter;
import com.ralravia.automate.utils.models.api.securitypolicy.Identifier;
import com.ralravia.automate.utils.models.internal.engine.EngineModel;
import com.ralravia.automate.utils.models.internal.event.EventType.Type;
import com.ralravia.automate.utils.models.internal.executionprofile.ExecutionProfileModel;
import com.ralravia.automate.utils.models.internal.job.JobDetailsCacheModel;
import com.ralravia.automate.utils.models.internal.job.JobDetailsModel;
import com.ralravia.automate.utils.models.internal.job.JobEvent;
import com.ralravia.automate.utils.models.internal.job.JobModel;
import com.ralravia.automate.utils.models.internal.job.JobState;
import com.ralravia.automate.utils.models.internal.resourcepool.ResourcePoolModel;
import com.ralravia.automate.utils.security.policies.BuiltInScopeIdentifiers;
import com.ralravia.automate.utils.security.policies.IdentifierType;
import com.ralravia.automate.utils.workflow.ExecutionState;
import com.ralravia.automate.workflow.core.nuix.ExecutionContext;

import io.dropwizard.auth.Auth;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.security.SecurityRequirement;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

@Path("/v1/scheduler/jobs")
@Produces({ MediaType.APPLICATION_JSON })
@Consumes({ MediaType.APPLICATION_JSON })
public class JobResource
{
    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(JobResource.class);
	private final InternationalizationUtils iu = InternationalizationUtils.getInstance("SchedulerText");

    private final SchedulerApplication schedulerApplication;
    private final Map<String, JobDetailsModel> backlogJobsDetails;
    private final Map<String, JobDetailsModel> finishedJobsDetails;
    private final Map<String, JobDetailsCacheModel> runningJobsCachedDetails;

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

}
