package com.ralravia.automate.scheduler.resources;

import com.ralravia.automate.dropwizard.utils.security.bearer.BearerUser;
import com.ralravia.automate.scheduler.SchedulerApplication;
import com.ralravia.automate.utils.api.internal.permission.Permission;
import com.ralravia.automate.utils.general.ExceptionUtils;
import com.ralravia.automate.utils.licence.ModuleType;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.models.api.job.OperationStatus;
import com.ralravia.automate.utils.models.api.job.Parameter;
import com.ralravia.automate.utils.models.internal.job.JobDetailsModel;
import com.ralravia.automate.utils.models.internal.job.JobModel;
import com.ralravia.automate.utils.models.internal.job.JobWorkflowModel;
import com.ralravia.automate.utils.workflow.ExecutionState;

import io.dropwizard.auth.Auth;
import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.security.SecurityRequirement;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

@Path("/v1/scheduler/jobs")
@Produces("application/json")
@Consumes("application/json")
public class JobResource {
    private final SchedulerApplication schedulerApplication;

    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(JobResource.class);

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
}
