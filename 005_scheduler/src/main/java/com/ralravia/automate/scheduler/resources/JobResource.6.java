package com.ralravia.automate.scheduler.resources;

import com.ralravia.automate.dropwizard.utils.security.bearer.BearerUser;
import com.ralravia.automate.scheduler.SchedulerApplication;
import com.ralravia.automate.scheduler.utils.WorkflowSerializationUtils;
import com.ralravia.automate.utils.api.internal.permission.Permission;
import com.ralravia.automate.utils.general.InternationalizationUtils;
import com.ralravia.automate.utils.general.ResponseUtils;
import com.ralravia.automate.utils.licence.ModuleType;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.models.api.comment.UserComment;
import com.ralravia.automate.utils.models.api.general.ConciseObject;
import com.ralravia.automate.utils.models.api.job.Parameter;
import com.ralravia.automate.utils.models.api.schedule.Schedule;
import com.ralravia.automate.utils.models.api.workflowlibrary.WorkflowLibrary;
import com.ralravia.automate.utils.models.internal.engine.EngineModel;
import com.ralravia.automate.utils.models.internal.executionprofile.ExecutionProfileModel;
import com.ralravia.automate.utils.models.internal.job.JobModel;
import com.ralravia.automate.utils.models.internal.resourcepool.ResourcePoolModel;
import com.ralravia.automate.utils.responsecache.CacheException;
import com.ralravia.automate.utils.responsecache.ResponseCache;
import com.ralravia.automate.utils.utilization.Client;
import com.ralravia.automate.utils.utilization.Job;
import com.ralravia.automate.utils.utilization.Matter;
import com.ralravia.automate.utils.utilization.Server;
import com.ralravia.automate.utils.utilization.Workflow;
import com.ralravia.automate.utils.workflow.ParameterType;
import com.ralravia.automate.workflow.core.execution.operations.Operation;
import com.ralravia.automate.workflow.core.execution.workflow.ImmutableWorkflow;

import io.dropwizard.auth.Auth;
import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.security.SecurityRequirement;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Path("/v1/scheduler/jobs")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class JobResource
{

    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(JobResource.class);
    private final InternationalizationUtils iu = InternationalizationUtils.getInstance("SchedulerText");
    private final SchedulerApplication schedulerApplication;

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

}
