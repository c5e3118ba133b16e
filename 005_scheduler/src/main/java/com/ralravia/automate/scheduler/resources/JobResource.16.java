package com.ralravia.automate.scheduler.resources;

import com.ralravia.automate.dropwizard.utils.security.bearer.BearerUser;
import com.ralravia.automate.scheduler.SchedulerApplication;
import com.ralravia.automate.scheduler.security.bearer.SystemBearerUser;
import com.ralravia.automate.utils.api.internal.permission.Permission;
import com.ralravia.automate.utils.api.response.ResponseStatus;
import com.ralravia.automate.utils.api.response.TranslationResponseStatus;
import com.ralravia.automate.utils.exceptions.ResponseException;
import com.ralravia.automate.utils.general.ExceptionUtils;
import com.ralravia.automate.utils.general.FormattingUtils;
import com.ralravia.automate.utils.general.InternationalizationUtils;
import com.ralravia.automate.utils.general.LocalizedEnum;
import com.ralravia.automate.utils.general.ResourceUtils;
import com.ralravia.automate.utils.general.UidUtils;
import com.ralravia.automate.utils.licence.ModuleType;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.models.api.audit.AuditEvent;
import com.ralravia.automate.utils.models.api.dataset.DataRepository;
import com.ralravia.automate.utils.models.api.engine.EngineCommand;
import com.ralravia.automate.utils.models.api.job.Command;
import com.ralravia.automate.utils.models.api.job.JobCommand;
import com.ralravia.automate.utils.models.api.job.JobId;
import com.ralravia.automate.utils.models.api.job.JobOperationId;
import com.ralravia.automate.utils.models.api.job.Parameter;
import com.ralravia.automate.utils.models.api.thirdparty.ThirdPartyService;
import com.ralravia.automate.utils.models.internal.event.EventType;
import com.ralravia.automate.utils.models.internal.executionprofile.ExecutionProfileModel;
import com.ralravia.automate.utils.models.internal.job.JobDetailsCacheModel;
import com.ralravia.automate.utils.models.internal.job.JobDetailsModel;
import com.ralravia.automate.utils.models.internal.job.JobEvent;
import com.ralravia.automate.utils.models.internal.job.JobModel;
import com.ralravia.automate.utils.models.internal.job.JobState;
import com.ralravia.automate.utils.models.internal.resourcepool.ResourcePoolModel;
import com.ralravia.automate.utils.workflow.ExecutionState;
import com.ralravia.automate.utils.workflow.LogLevel;

import io.dropwizard.auth.Auth;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.security.SecurityRequirement;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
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
import javax.ws.rs.core.UriInfo;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * Resource to operate on jobs.
 */
@Path("/v1/scheduler/jobs")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class JobResource {
    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(JobResource.class);

    private final InternationalizationUtils iu = InternationalizationUtils.getInstance("SchedulerText");

    private final SchedulerApplication schedulerApplication;

    /**
     * Jobs in the backlog.
     */
    private final Map<String, JobDetailsModel> backlogJobsDetails;

    /**
     * Jobs that have finished.
     */
    private final Map<String, JobDetailsModel> finishedJobsDetails;

    /**
     * Cached details of the running jobs.
     */
    private final Map<String, JobDetailsCacheModel> runningJobsCachedDetails;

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
}
