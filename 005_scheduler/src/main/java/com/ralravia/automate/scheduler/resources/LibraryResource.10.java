package com.ralravia.automate.scheduler.resources;
import com.ralravia.automate.dropwizard.utils.security.bearer.BearerUser;
import com.ralravia.automate.scheduler.SchedulerApplication;
import com.ralravia.automate.utils.api.internal.permission.Permission;
import com.ralravia.automate.utils.general.ExceptionUtils;
import com.ralravia.automate.utils.general.FormattingUtils;
import com.ralravia.automate.utils.general.InternationalizationUtils;
import com.ralravia.automate.utils.general.ResponseUtils;
import com.ralravia.automate.utils.licence.ModuleType;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.models.api.job.Parameter;
import com.ralravia.automate.utils.models.api.job.ParameterSubmission;
import com.ralravia.automate.utils.models.api.legalhold.LegalHold;
import com.ralravia.automate.utils.models.api.schedule.Schedule;
import com.ralravia.automate.utils.models.api.workflowlibrary.Workflow;
import com.ralravia.automate.utils.models.internal.job.JobDetailsModel;
import com.ralravia.automate.utils.models.internal.job.JobModel;
import com.ralravia.automate.utils.responsecache.CacheException;
import com.ralravia.automate.utils.responsecache.CacheKey;
import com.ralravia.automate.utils.responsecache.ResponseCache;
import com.ralravia.automate.utils.workflow.DisplayCondition;
import com.ralravia.automate.utils.workflow.ParameterType;
import com.ralravia.automate.workflow.core.execution.operations.Operation;
import com.ralravia.automate.workflow.core.execution.workflow.WorkflowExecution;
import com.ralravia.automate.workflow.core.utils.general.DisplayConditionUtils;

import io.dropwizard.auth.Auth;
import io.dropwizard.auth.AuthenticationException;
import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.security.SecurityRequirement;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.zip.Deflater;
import java.util.zip.ZipOutputStream;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.FormParam;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.StreamingOutput;

@Path("/v1/scheduler/library")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class LibraryResource {
	private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(LibraryResource.class);
	private static final InternationalizationUtils iu = InternationalizationUtils.getInstance("SchedulerText");
	private final SchedulerApplication schedulerApplication;
	/**
	 * Key: id
	 */
	private Map<String, Workflow> workflows;
	/**
	 * First key: libraryId, 
	 * Second key: workflowId
	 */
	private Map<String, Map<String, Workflow>> libraryWorkflows;

	/**
	 * Blends measured per-operation weights into the stored workflow, then saves it and clears its
	 * cached operations. updateWithWeight is the share given to the new measurement, 1 meaning
	 * replace and 0 meaning keep. An unknown workflowId makes workflow null and the call fails.
	 */
	public void updateWorkflowWeights(String workflowId, List<Double> executionWeights, double updateWithWeight) throws IOException
	{
		WorkflowExecution workflowExecution = new WorkflowExecution();
		Workflow workflow = workflows.get(workflowId);
		workflowExecution.openWorkflow(workflow.getOperationsXml());
		// Weights are matched to operations by position, so a count mismatch means the workflow
		// changed since the weights were measured and nothing is updated.
		if (workflowExecution.getWorkflow().getOperations().size() != executionWeights.size())
		{
			LOGGER.info("Skip updating operation weights because operation count does not match, workflow operations: " + workflowExecution.getWorkflow().getOperations().size() + ", weights: " + executionWeights.size());
			return;
		}
		LOGGER.info("Updating workflow operation weights");
		for (int i = 0; i < workflowExecution.getWorkflow().getOperations().size(); i++)
		{
			Operation operation = workflowExecution.getWorkflow().getOperations().get(i);
			// Blend the measured weight with the current one, clamp it and round to two decimals
			double newWeight = updateWithWeight * executionWeights.get(i) + (1 - updateWithWeight) * operation.progressWeight;
			// Clamp the blended weight to the range 0.01 to 9999 so an operation never gets a zero
			// or runaway weight; e.g. with updateWithWeight 0.25, measured 8 and current 4, the
			// blend is 0.25*8 + 0.75*4 = 5.0.
			newWeight = Math.min(9999, Math.max(0.01, newWeight));
			// Round to two decimals by scaling to hundredths; e.g. 3.14159 becomes 314.159, rounds
			// to 314, and is stored as 3.14.
			newWeight = Math.round(newWeight * 100.0) / 100.0;
			LOGGER.info("Updating operation #" + (i + 1) + " " + operation.getOperationName() + " weight from " + operation.progressWeight + " to " + newWeight);
			operation.progressWeight = newWeight;
		}
		
		// A failed XML conversion is only logged; the workflow is still saved below with its
		// previous operations XML, so the new weights are lost but the save goes ahead.
		try
		{
			com.ralravia.automate.workflow.core.execution.workflow.Workflow updateWorkflow = workflowExecution.getWorkflow();
			if (updateWorkflow != null)
			{
				workflow.setOperationsXml(updateWorkflow.toXml());
			}	
		}
		catch (IOException e)
		{
			LOGGER.error("Error converting workflow to xml", e);
		}
		schedulerApplication.getWorkflowLibraryDao().updateWorkflow(workflow);
		// Clear the cached operations for this workflow so the next read sees the new weights
		// instead of a stale cached response.
		ResponseCache.getInstance().resetKeyId(CacheKey.WORKFLOW_OPERATIONS, workflow.getId());
		LOGGER.info("Finished updating workflow operation weights");
	}
	
	@io.swagger.v3.oas.annotations.Operation(
		tags = { "Workflow Libraries", "Job Submission" },
		operationId = "GetWorkflowRequiredParameters",
		summary = "Get Workflow Required Parameters",
		description = "Get the parameters which are required by the workflow with the specified ID",
		responses = {
			@ApiResponse(
				description = "The workflow parameters",
				content = @Content(array = @ArraySchema(schema = @Schema(implementation = Parameter.class)))
			),
			@ApiResponse(responseCode = "404", description = "Workflow with the specified ID does not exist")
		}
	)
	@SecurityRequirement(name = "Bearer_Token")
	@Path("/workflow/{workflowId}/requiredSessionParameters")
	@javax.ws.rs.GET
	public Response getWorkflowRequiredParameters(
		@io.swagger.v3.oas.annotations.Parameter(hidden = true) @Auth BearerUser user,
		@io.swagger.v3.oas.annotations.Parameter(hidden = true) @Context HttpServletRequest request,
		@io.swagger.v3.oas.annotations.Parameter(description = "The ID of the workflow") @PathParam("workflowId") String workflowId
	)
  {
    schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER_STANDARD);

    // The last-modified time is both the cache check value and the first part of the ETag built
    // below, so the two must stay in step.
    long lastModified = ResponseCache.getInstance().getLastModified(CacheKey.WORKFLOW_REQUIRED_SESSION_PARAMS, workflowId);
    
    // If cache is stale or not set, then need to query backend
    try
    {
    	// A CacheException means no usable cached response exists for this time and session, and
    	// the response is rebuilt below.
    	return ResponseCache.getInstance().getResponse(lastModified, request, user.getShortSessionId());
    }
    catch(CacheException e)
    {
      Workflow libraryWorkflowModel = workflows.get(workflowId);
      
      // If workflow id is not found, we don't need to check permissions
	  if(libraryWorkflowModel == null)
	  {
	    return ExceptionUtils.toResponse("workflowIdNotFound", new HashMap<String, String>() {{
	        put("workflowId", workflowId);
	    }}, Response.Status.NOT_FOUND);
      }

	  // check user permissions
	  Workflow result = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user,libraryWorkflowModel);
	  // Reading session parameters only needs VIEW; the values of sensitive parameters are blanked
	  // below, so VIEW_SENSITIVE is not required here.
	  if (result.getUserPermissions().contains(Permission.VIEW) == false) {
		ExceptionUtils.logUserDoesNotHavePermissions(user.toString(), result);
		return ExceptionUtils.toResponse("userDoesNotHavePermissions", (HashMap<String,String>)null, Response.Status.FORBIDDEN);
	  }
	  
      try
      {
        List<Parameter> configurationParameters = result.getSessionParameters();

        for(Parameter parameterModel: configurationParameters)
        {
          // Remove any values for sensitive parameters
          if(parameterModel.isProtected() || parameterModel.isMasked())
          {
            // Only non-empty values are cleared, so an empty string stays empty instead of
            // becoming null.
            if(parameterModel.getValue() != null && parameterModel.getValue().length() > 0)
            {
              parameterModel.setValue(null);
            }
          }
          
          // Always remove script code
          if(parameterModel.getParameterType() == ParameterType.SCRIPTED)
          {
        	  parameterModel.setScriptCode("");
          }

        }

        // Display conditions are worked out from the cleaned parameter list, with the configured
        // regex timeout bounding any pattern matching. A parameter with no entry in the returned
        // map gets a null condition.
        Map<String,DisplayCondition> displayConditionUpdates = DisplayConditionUtils.getInstance().updateDisplayableParameters(configurationParameters, schedulerApplication.getConfiguration().getRegexTimeout());
    	for (Parameter parameter:configurationParameters) {
    		DisplayCondition updatedCondition = displayConditionUpdates.get(parameter.getName());
    		parameter.setDisplayCondition(updatedCondition);
        }
        
        
        // The ETag pairs the cache time with the short session id, because the content depends on
        // the user's permissions and must not be reused for another session.
        return Response.status(Response.Status.OK)
					  .header(HttpHeaders.ETAG, lastModified + "-" + user.getShortSessionId())
					  .type(MediaType.APPLICATION_JSON_TYPE)
					  .entity(configurationParameters)
					  .build();
      }
      catch(Exception e2)
      {
        return ExceptionUtils.toResponse("exception", new HashMap<String, String>() {{
          put("exception", e2.getLocalizedMessage());
        }});
      }
    }
  }
	
	/**
	 * Form-post variant of the download, authenticated with a UI token in the body rather than a
	 * bearer header, so a browser can trigger the file download directly. A token that does not
	 * authenticate gives 403 with no body.
	 */
	@POST
	@Path("/workflow/{workflowId}/download")
	@Consumes(MediaType.APPLICATION_FORM_URLENCODED)
	public Response downloadWorkflowStreams(@Context HttpServletRequest req, @FormParam("token") String token, @PathParam("workflowId") String workflowId) throws ParseException, AuthenticationException
	{
		schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER_STANDARD);
		Optional<BearerUser> user = schedulerApplication.getBearerAuthenticator().authenticateWithUiToken(token, req);
		if (user.isPresent())
		{
			return downloadWorkflow(user.get(), workflowId);
		}
		return Response.status(Response.Status.FORBIDDEN).build();
	}

	@io.swagger.v3.oas.annotations.Operation(tags = "Workflow Libraries", operationId = "DownloadWorkflow", summary = "Download Workflow", description = "Download the Workflow and HTML report", responses = { @ApiResponse(description = "The Workflow and Workflow report", content = @Content(schema = @Schema(implementation = String.class))) })
	@javax.ws.rs.GET
	@Path("/workflow/{workflowId}/download")
	@SecurityRequirement(name = "Bearer_Token")
	public Response downloadWorkflow(@io.swagger.v3.oas.annotations.Parameter(hidden = true) @Auth BearerUser user,
			@io.swagger.v3.oas.annotations.Parameter(description = "The ID of the workflow") @PathParam("workflowId") String workflowId)
	{
		schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER_STANDARD);

		// If workflow id is not found, we don't need to check permissions
		Workflow libraryWorkflowModel = workflows.get(workflowId);
	  	if(libraryWorkflowModel == null)
	  	{
	    	return ExceptionUtils.toResponse("workflowIdNotFound", new HashMap<String, String>() {{
	        	put("workflowId", workflowId);
	    	}}, Response.Status.NOT_FOUND);
      	}

	
		// check user permissions
		Workflow result = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user,libraryWorkflowModel);
		// Downloading needs both VIEW and VIEW_SENSITIVE, because the archive carries the full
		// workflow rather than the cleaned parameter view.
		if (result.getUserPermissions().contains(Permission.VIEW) == false ||
			result.getUserPermissions().contains(Permission.VIEW_SENSITIVE) == false) {
			ExceptionUtils.logUserDoesNotHavePermissions(user.toString(), result);
			return ExceptionUtils.toResponse("userDoesNotHavePermissions", (HashMap<String,String>)null, Response.Status.FORBIDDEN);
		}	

		// The workflow name is sanitized once and used for both the zip file name and the entry
		// name, so the two always match.
		String sanitizedWorkflowName = FormattingUtils.sanitizeFilename(result.getName());
		String fileName = sanitizedWorkflowName + ".zip";
		// The zip is written lazily while the response streams; closing the stream via
		// try-with-resources finishes the zip central directory, without which the archive is
		// unreadable.
		StreamingOutput stream = (outputStream) -> {
			try (ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(outputStream), StandardCharsets.UTF_8)) {
				// Fastest compression keeps the streaming delay low at the cost of a larger file.
				out.setLevel(Deflater.BEST_SPEED);
				writeWorkflowZipEntry(out, result, sanitizedWorkflowName, true);
			}
		};	
		return ResponseUtils.buildStreamingOutputResponse(stream, fileName);
	}
	
	@io.swagger.v3.oas.annotations.Operation(tags = "Workflow Libraries", operationId = "UpdateWorkflowRequiredParameters", summary = "Update Workflow Required Parameters", description = "Update the values of the parameters which are required by the workflow with the specified ID. Only the values of required parameters can be updated, new parameters will be ignored", responses = { @ApiResponse(description = "The updated workflow parameters", content = @Content(array = @ArraySchema(schema = @Schema(implementation = Parameter.class)))), @ApiResponse(responseCode = "404", description = "Workflow with the specified ID does not exist") })
	@SecurityRequirement(name = "Bearer_Token")
	@Path("/workflow/{workflowId}/requiredSessionParameters")
	@POST
	public synchronized Response updateWorkflowRequiredParameters(
			@io.swagger.v3.oas.annotations.Parameter(hidden = true) @Auth BearerUser user,
			@io.swagger.v3.oas.annotations.Parameter(hidden = true) @Context HttpServletRequest request,
			@io.swagger.v3.oas.annotations.Parameter(description = "The ID of the workflow to update") @PathParam("workflowId") String workflowId,
			@io.swagger.v3.oas.annotations.Parameter(description = "The parameters to update the workflow with") List<ParameterSubmission> updatedParameters) {
		schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER_STANDARD);

		Workflow libraryWorkflowModel = workflows.get(workflowId);

		// If workflow id is not found, we don't need to check permissions
		if (libraryWorkflowModel == null) {
			return ExceptionUtils.toResponse("workflowIdNotFound", new HashMap<String, String>() {
				{
					put("workflowId", workflowId);
				}
			}, Response.Status.NOT_FOUND);
		}

		// check user permissions
		Workflow result = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, libraryWorkflowModel);
		if (result.getUserPermissions().contains(Permission.MODIFY) == false) {
			ExceptionUtils.logUserDoesNotHavePermissions(user.toString(), result);
			return ExceptionUtils.toResponse("userDoesNotHavePermissions", (HashMap<String, String>) null,
					Response.Status.FORBIDDEN);
		}

		// Submissions are keyed by name, so with duplicate names the last one wins. Names not
		// among the workflow's parameters are ignored.
		Map<String, ParameterSubmission> updateParametersMap = new HashMap<>();
		for (ParameterSubmission parameterModel : updatedParameters) {
			updateParametersMap.put(parameterModel.getName(), parameterModel);
		}

		try {
			List<Parameter> existingParameters = result.getSessionParameters();

			for (Parameter parameter : existingParameters) {
				ParameterSubmission updateParameter = updateParametersMap.get(parameter.getName());
				if (updateParameter != null) {
					String parameterValue = updateParameter.getValue();
					// A null value leaves the existing value unchanged, so omitting a value never
					// clears a parameter.
					if (parameterValue != null) {
						if (parameter.isSensitive()) {
							try {
								parameterValue = this.schedulerApplication.getEncryptor()
										.encrypt(updateParameter.getValue());
							} catch (IOException e) {
								LOGGER.error("Cannot encrypt parameter " + parameter.getName(), e);
							}
						}
						parameter.setValue(parameterValue);
					}
				}
			}

			// Put new values on workflow
			libraryWorkflowModel.setSessionParameters(existingParameters);

			// The path id is set on the model so the map keys, the save and the cache reset all
			// use the same id.
			libraryWorkflowModel.setId(workflowId);

			// Update workflow library in memory
			workflows.put(libraryWorkflowModel.getId(), libraryWorkflowModel);
			// Both in-memory indexes must be updated so lookups by id and by library see the same
			// object; a library id missing from libraryWorkflows throws and is turned into an
			// error response.
			libraryWorkflows.get(libraryWorkflowModel.getLibraryId()).put(libraryWorkflowModel.getId(),
					libraryWorkflowModel);

			// Save changes to db
			this.schedulerApplication.getWorkflowLibraryDao().updateWorkflow(libraryWorkflowModel);
			// The cache entry is cleared before the re-read below, so the returned parameters come
			// from the new values rather than a stale cached response.
			ResponseCache.getInstance().resetKeyId(CacheKey.WORKFLOW_REQUIRED_SESSION_PARAMS,
					libraryWorkflowModel.getId());

			// Return result of retrieving updated workflow request
			return getWorkflowRequiredParameters(user, request, libraryWorkflowModel.getId());
		} catch (Exception e) {
			return ExceptionUtils.toResponse("exception", new HashMap<String, String>() {
				{
					put("exception", e.getLocalizedMessage());
				}
			});
		}
    }

  	/**
  	 * Schedules the user may not VIEW are listed under one generic name, so their real names are
  	 * not revealed. The TreeSet sorts the names and merges duplicates, so several hidden schedules
  	 * show as a single entry.
  	 */
  	private Set<String> getNamesOfSchedulesUsingWorkflow(BearerUser user, String workflowId) {
    	Set<String> scheduleNames = new TreeSet<String>();
    	List<Schedule> activeSchedules = schedulerApplication.getScheduleResource().getActiveSchedulesUsingWorkflow(workflowId);
    	for(Schedule schedule: activeSchedules)
    	{
      		Set<Permission> schedulePermissions = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, schedule).getUserPermissions();      
      		if (schedulePermissions.contains(Permission.VIEW)) {	          
        		scheduleNames.add(schedule.getName());
			}
			else {
				scheduleNames.add(iu.getString("Schedule.Name.Other"));
			}
    	}
    	return scheduleNames;
  	}

  	/**
   	* Confirms that a workflow is not currently referenced by an active schedule. If a workflow is referenced
   	* by a schedule, it should not be deleted.
   	* @param workflowId ID of the workflow to be deleted
   	* @return Error response if reference is found. Null if no reference found
   	*/
  	private Response verifyNotUsedInSchedules(BearerUser user, String workflowId) {
		Set<String> scheduleNames = getNamesOfSchedulesUsingWorkflow(user, workflowId);
    	if (scheduleNames.size() > 0)
      	{
        	Map<String, String> properties = new HashMap<>();
        	properties.put("scheduleNames", String.join("\n", scheduleNames));
        	return ExceptionUtils.toResponse("errorDeletingWorkflowUsedBySchedules", properties);
      	}
    	return null;
	}

	private Set<String> getNamesOfBacklogJobsUsingWorkflow(BearerUser user, String workflowId) {
    	Set<String> jobNames = new TreeSet<>();
		List<JobDetailsModel> backlogJobsUsingWorkflow = schedulerApplication.getJobResource().getBacklogJobsUsingWorkflow(workflowId);
		// Return early when no jobs use the workflow, so a null user does not add the generic
		// name.
		if (backlogJobsUsingWorkflow.size() == 0) {
			return jobNames;
		}

		// With no user the job permissions cannot be checked, so any use is reported only as the
		// generic name.
		if (user == null) {
			jobNames.add(iu.getString("Job.Name.Other"));
		} else {
			for (JobDetailsModel jobDetailsModel : backlogJobsUsingWorkflow) {
				JobModel jobModel = 
					schedulerApplication.getSecurityPolicyUtil().setUserPermissionsInternal(user, jobDetailsModel.getSettings());
				if (jobModel.getUserPermissions().contains(Permission.VIEW)) {
					jobNames.add(jobModel.getName());
				} else {
					jobNames.add(iu.getString("Job.Name.Other"));
				}
			}
		}
		return jobNames;
	}

	  /**
   * Confirms that a workflow is not currently part of a backlog job. A request to delete a 
   * workflow can be rejected if the workflow is used in any job from the backlog
   * @param workflowId ID of the workflow to be deleted
   * @return Error response if found in backlog, null otherwise
   */
  	private Response verifyNotUsedInBacklogJob(BearerUser user, String workflowId) {
		Set<String> jobNames = getNamesOfBacklogJobsUsingWorkflow(user, workflowId);    
    	if (jobNames.size() > 0) {
			Map<String, String> properties = new HashMap<>();
			properties.put("jobNames", String.join("\n", jobNames));
			return ExceptionUtils.toResponse("errorDeletingWorkflowUsedByJobs", properties);      
    	}
			return null;
	}

	/**
	 * Returns an error response listing the legal holds that use the workflow, or null if there
	 * are none, in the same way as the schedule and backlog checks.
	 */
	private Response verifyNotUsedInLegalHolds(BearerUser user, String workflowId) {
    	Set<String> legalHoldNames = getNamesOfLegalHoldsUsingWorkflow(user, workflowId);
    	if(legalHoldNames.size() > 0){
			Map<String, String> properties = new HashMap<>();
			properties.put( "legalHoldNames", String.join("\n", legalHoldNames));
      		return ExceptionUtils.toResponse("errorDeletingWorkflowUsedByLegalHolds", properties);
    	}
    	return null;
  	}

  	private Set<String> getNamesOfLegalHoldsUsingWorkflow(BearerUser user, String workflowId) {
    	Set<String> legalHoldNames = new TreeSet<>();
    	List<LegalHold> legalHoldsUsingWorkflow = schedulerApplication.getLegalHoldResource().getLegalHoldsUsingWorkflow(workflowId);
		if (legalHoldsUsingWorkflow.size() == 0) {
			return legalHoldNames;
		}

    	// With no user, any legal hold using the workflow is reported only as the generic name,
    	// hiding the real names.
    	if (user == null) {
      		legalHoldNames.add(iu.getString("LegalHold.Name.Other"));
		} else {
			for(LegalHold legalHoldModel : legalHoldsUsingWorkflow) {
				LegalHold legalHold = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, legalHoldModel);
				if (legalHold.getUserPermissions().contains(Permission.VIEW)) {
					legalHoldNames.add(legalHold.getName());
				}
				else {
					legalHoldNames.add(iu.getString("LegalHold.Name.Other"));
				}
			}
		}
    	return legalHoldNames;
  	}
}
