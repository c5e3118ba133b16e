package com.ralravia.automate.scheduler.resources;

import com.ralravia.automate.dropwizard.utils.security.bearer.BearerUser;
import com.ralravia.automate.scheduler.SchedulerApplication;
import com.ralravia.automate.scheduler.utils.WorkflowSerializationUtils;
import com.ralravia.automate.utils.api.internal.permission.Permission;
import com.ralravia.automate.utils.general.ExceptionUtils;
import com.ralravia.automate.utils.general.FormattingUtils;
import com.ralravia.automate.utils.licence.ModuleType;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.models.api.audit.AuditEvent;
import com.ralravia.automate.utils.models.api.job.JobDetails;
import com.ralravia.automate.utils.models.api.job.OperationStatus;
import com.ralravia.automate.utils.models.api.job.Parameter;
import com.ralravia.automate.utils.models.internal.engine.EngineModel;
import com.ralravia.automate.utils.models.internal.job.JobDetailsModel;
import com.ralravia.automate.utils.models.internal.job.JobModel;
import com.ralravia.automate.utils.responsecache.CacheException;
import com.ralravia.automate.utils.responsecache.ResponseCache;
import com.ralravia.automate.utils.security.SecurityUtils;
import com.ralravia.automate.utils.workflow.ExecutionState;
import com.ralravia.automate.utils.workflow.PrintableOption;
import com.ralravia.automate.workflow.core.execution.workflow.ImmutableWorkflow;
import com.ralravia.automate.workflow.core.execution.workflow.WorkflowRenderer;

import io.dropwizard.auth.Auth;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.security.SecurityRequirement;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Path("/v1/scheduler/jobs")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class JobResource
{
	private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(JobResource.class);
	private final SchedulerApplication schedulerApplication;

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
}
