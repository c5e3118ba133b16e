package com.ralravia.automate.scheduler.resources;

import com.ralravia.automate.dropwizard.utils.security.bearer.BearerUser;
import com.ralravia.automate.scheduler.SchedulerApplication;
import com.ralravia.automate.scheduler.persistance.application.ApplicationDao;
import com.ralravia.automate.utils.api.internal.permission.Permission;
import com.ralravia.automate.utils.api.response.ResponseStatus;
import com.ralravia.automate.utils.general.ExceptionUtils;
import com.ralravia.automate.utils.general.MimeTypeStat;
import com.ralravia.automate.utils.general.OperationMimeTypeStats;
import com.ralravia.automate.utils.licence.ModuleType;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.models.api.job.JobCommand;
import com.ralravia.automate.utils.models.api.job.JobErrors;
import com.ralravia.automate.utils.models.api.job.JobExecutionLog;
import com.ralravia.automate.utils.models.api.job.JobExecutionLogUpdate;
import com.ralravia.automate.utils.models.api.job.JobId;
import com.ralravia.automate.utils.models.api.job.JobInfos;
import com.ralravia.automate.utils.models.api.job.JobOperationId;
import com.ralravia.automate.utils.models.api.job.JobOperationMimeTypeStats;
import com.ralravia.automate.utils.models.api.job.JobSoftErrors;
import com.ralravia.automate.utils.models.api.job.JobWarnings;
import com.ralravia.automate.utils.models.api.job.JobsCommand;
import com.ralravia.automate.utils.models.api.job.MimeTypeStatsTable;
import com.ralravia.automate.utils.models.api.workflowlibrary.WorkflowLibrary;
import com.ralravia.automate.utils.models.internal.job.JobDetailsModel;
import com.ralravia.automate.utils.models.internal.job.JobModel;
import com.ralravia.automate.utils.models.internal.logging.RunningLogEventsModel;

import io.dropwizard.auth.Auth;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.security.SecurityRequirement;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

@Path("/v1/scheduler/jobs")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class JobResource {

    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(JobResource.class);

    private final SchedulerApplication schedulerApplication;
    private final Map<String, RunningLogEventsModel> jobRunningLogs;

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

}
