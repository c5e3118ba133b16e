/*
 * Handles inbound webhook calls on /webhook/{scheduleId}/{accessKey} for GET, POST and PUT, all of
 * which funnel into webhookRequest. That method finds the schedule whose webhook trigger matches
 * the path's access key and the request verb, checks the schedule's run conditions and verifies an
 * X-Hmac-Sha512 header when the trigger has a signature key. It then queues a job: queueJob copies
 * the schedule into a JobModel, and queueScheduleRun submits it as the schedule's last modifier
 * and records the Run. Finally it renders the trigger's response template, headers and status
 * code.
 */
package com.ralravia.automate.scheduler.resources;

import com.ralravia.automate.dropwizard.utils.security.bearer.BearerUser;
import com.ralravia.automate.scheduler.SchedulerApplication;
import com.ralravia.automate.scheduler.security.bearer.OfflineBearerUser;
import com.ralravia.automate.scheduler.security.bearer.OfflineUser;
import com.ralravia.automate.utils.general.ExceptionUtils;
import com.ralravia.automate.utils.general.InternationalizationUtils;
import com.ralravia.automate.utils.general.SerializationUtils;
import com.ralravia.automate.utils.general.UidUtils;
import com.ralravia.automate.utils.licence.ModuleType;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.models.api.schedule.HttpVerb;
import com.ralravia.automate.utils.models.api.schedule.Run;
import com.ralravia.automate.utils.models.api.schedule.Schedule;
import com.ralravia.automate.utils.models.api.schedule.WebhookSignatureException;
import com.ralravia.automate.utils.models.api.schedule.WebhookTriggerHeader;
import com.ralravia.automate.utils.models.internal.event.EventType;
import com.ralravia.automate.utils.models.internal.job.JobModel;
import com.ralravia.automate.utils.security.SecurityUtils;
import com.ralravia.automate.utils.workflow.ExecutionState;

import io.swagger.v3.oas.annotations.Parameter;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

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

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

@Path("/webhook")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class IncomingWebhookResource {
	
	private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(IncomingWebhookResource.class);
	/**
	 * Localized strings from the "SchedulerText" bundle supply the signature error messages and
	 * the run's trigger description.
	 */
	private final InternationalizationUtils iu = InternationalizationUtils.getInstance("SchedulerText");

	/**
	 * Gives access to the schedule lookup, schedule worker, licence checks, job resource, security
	 * and jobs DAOs, and the outgoing webhook worker.
	 */
	private final SchedulerApplication schedulerApplication;

	public IncomingWebhookResource(final SchedulerApplication schedulerApplication) {
		this.schedulerApplication = schedulerApplication;
	}
	
	/**
	 * Webhook with HTTP PUT
	 * @param httpServletRequest
	 * @param uriInfo
	 * @param scheduleId Schedule ID
	 * @param accessKey Access key
	 * @param silent Set it to true to omit return body
	 * @return
	 */
	@PUT
    @Path("/{scheduleId}/{accessKey}")
	@Consumes(MediaType.WILDCARD)
    public Response webhookPut(@Parameter(hidden = true) @Context final HttpServletRequest httpServletRequest,
    						   @Context UriInfo uriInfo,
			                   @PathParam("scheduleId") final String scheduleId,
			                   @PathParam("accessKey") final String accessKey,
			                   @QueryParam(value = "silent") final boolean silent,
			                   final String body) {
		// The raw body is passed through as a String so the HMAC in checkSignature is computed
		// over exactly the bytes' text the caller sent.
		return webhookRequest(httpServletRequest, uriInfo, scheduleId, accessKey, silent, body, HttpVerb.PUT);
	}
	
	/**
	 * Webhook with HTTP POST
	 * @param httpServletRequest
	 * @param uriInfo
	 * @param scheduleId Schedule ID
	 * @param accessKey Access key 
	 * @param silent Set it to true to omit return body
	 * @return
	 */
	@POST
    @Path("/{scheduleId}/{accessKey}")
	@Consumes(MediaType.WILDCARD)
    public Response webhookPost(@Parameter(hidden = true) @Context final HttpServletRequest httpServletRequest,
    						   @Context UriInfo uriInfo,
			                   @PathParam("scheduleId") final String scheduleId,
			                   @PathParam("accessKey") final String accessKey,
			                   @QueryParam(value = "silent") final boolean silent,
			                   final String body) {
		// Same flow as PUT; the verb matters because getWebhookSchedule rejects a schedule whose
		// trigger is configured for a different verb.
		return webhookRequest(httpServletRequest, uriInfo, scheduleId, accessKey, silent, body, HttpVerb.POST);
	}
	
	/**
	 * Webhook with HTTP GET
	 * @param httpServletRequest
	 * @param uriInfo
	 * @param scheduleId Schedule ID
	 * @param accessKey Access key
	 * @param silent Set it to true to omit return body
	 * @return
	 */
	@GET
    @Path("/{scheduleId}/{accessKey}")
	@Consumes(MediaType.WILDCARD)
    public Response webhookGet(@Parameter(hidden = true) @Context final HttpServletRequest httpServletRequest,
			                   @Context UriInfo uriInfo,
			                   @PathParam("scheduleId") final String scheduleId,
			                   @PathParam("accessKey") final String accessKey,
			                   @QueryParam(value = "silent") final boolean silent) {
		// GET carries no body, so null is passed; that null becomes the {webhook_body} session
		// parameter, and a GET trigger with a signature key is always rejected by checkSignature.
		return webhookRequest(httpServletRequest, uriInfo, scheduleId, accessKey, silent, null, HttpVerb.GET);
	}
	
	/**
	 * Main worker for all webhook calls
	 * @param httpServletRequest
	 * @param uriInfo
	 * @param scheduleId Schedule ID
	 * @param accessKey Access key
	 * @param silent Set it to true to omit return body
	 * @param body Optional body
	 * @param httpVerb Verb
	 * @return
	 */
	private Response webhookRequest(final HttpServletRequest httpServletRequest,
									final UriInfo uriInfo,
			                        final String scheduleId,
			                        final String accessKey,
			                        final boolean silent,
			                        final String body,
			                        final HttpVerb httpVerb) {
		
		// Collects the fields of error responses, which Jersey serializes as JSON; the success
		// path builds its own text body instead.
		final Map<String, Object> responseData = new HashMap<String, Object>();
		
		// Look up and validate access for this channel
		Schedule schedule = getWebhookSchedule(scheduleId, accessKey, httpVerb);
		
		// An unknown id, a wrong access key and a verb mismatch all give null, so the caller gets
		// the same 404 and cannot tell which part was wrong.
		if (schedule == null) {
			responseData.put("status", "Error");
			responseData.put("errorMessage", "Cannot find Schedule with the specified path");
			return Response.status(Response.Status.NOT_FOUND)
		 		    .entity(responseData)
		 		    .type(MediaType.APPLICATION_JSON_TYPE)
		 		    .build();
		}
		
		// Validate that this schedule is allowed to run
		if (!schedulerApplication.getScheduleWorker().scheduleConditionsMet(schedule)) {
			// A schedule that exists but is inactive or fails its conditions is also reported as
			// 404, not as a distinct status.
			responseData.put("status", "Error");
			responseData.put("errorMessage", "Schedule not active or conditions not met");
			return Response.status(Response.Status.NOT_FOUND)
		 		    .entity(responseData)
		 		    .type(MediaType.APPLICATION_JSON_TYPE)
		 		    .build();
		}
		
		// From here on every error response also carries the schedule id.
		responseData.put("scheduleId", schedule.getId());
		
		// getWebhookTrigger is non-null here because getWebhookSchedule only returns schedules
		// with a trigger; a null or empty signature key means the access key in the path is the
		// only check.
		if (schedule.getWebhookTrigger().getSignatureKey() != null && schedule.getWebhookTrigger().getSignatureKey().length() > 0) {
			try {
				checkSignature(httpServletRequest, body, schedule);
			} catch (WebhookSignatureException ex) {
				// Any signature failure, including a missing header or an HMAC that cannot be
				// computed, becomes a 401 carrying the localized message.
				responseData.put("status", "Error");
				responseData.put("errorMessage", ex.getMessage());
				return Response.status(Response.Status.UNAUTHORIZED)
				 	    .entity(responseData)
				 	    .type(MediaType.APPLICATION_JSON_TYPE)
				 	    .build();
			}
		}
		
		// Try to queue the Processing Job
		Run run;
		// queueJob reports submission failures through the Run's ERROR state (answered with 400),
		// while an exception it throws is answered with 500 and no runId.
		try {
			 // Try to queue the job
			 run = queueJob(httpServletRequest, schedule, body);
			
			// The errored run has already been saved and announced by queueScheduleRun, so its id
			// is returned to let the caller look it up.
			if (run.getJobState() == ExecutionState.ERROR) {
				responseData.put("status", "Error");
				responseData.put("errorMessage", run.getError());
				responseData.put("runId", run.getId());
				return Response.status(Response.Status.BAD_REQUEST)
		 	    	    .type(MediaType.APPLICATION_JSON_TYPE)
		 	    	    .entity(responseData)
		 	    	    .build();
			}
		} catch (Exception e) {
			LOGGER.error("Cannot add Job from WebHook Schedule " + schedule.getId(), e);
			responseData.put("status", "Error");
			responseData.put("errorMessage", e.getMessage());
			return Response.status(Response.Status.INTERNAL_SERVER_ERROR)
		 	    	    .type(MediaType.APPLICATION_JSON_TYPE)
		 	    	    .entity(responseData)
		 	    	    .build();
		}
		
		// Build the response body
		
		if (silent) return Response
					   .status(Response.Status.OK)
					   .type(MediaType.APPLICATION_JSON_TYPE)
					   .build();
		
		// Default template used when the trigger has no custom body. For job "j1", run "r1" and
		// schedule "s1" it renders {"jobId":"j1","runId":"r1","scheduleId":"s1","status":"OK"}.
		String responseBody = "{\"jobId\":\"{job_id}\",\"runId\":\"{run_id}\",\"scheduleId\":\"{schedule_id}\",\"status\":\"{status}\"}";
		if (schedule.getWebhookTrigger().getBody() != null && schedule.getWebhookTrigger().getBody().length() > 0) {
			responseBody = schedule.getWebhookTrigger().getBody();
		}
		
		// Replace placeholders
		responseBody = responseBody.replace("{job_id}", run.getJobId());
		responseBody = responseBody.replace("{run_id}", run.getId());
		// Status is always the literal "OK" because every failure path has already returned.
		responseBody = responseBody.replace("{status}", "OK");
		// The id from the request path is substituted, not schedule.getId().
		responseBody = responseBody.replace("{schedule_id}", scheduleId);
		
		// Null optional fields are replaced by empty strings because String.replace throws
		// NullPointerException on a null replacement; placeholders absent from the template are
		// left untouched.
		String libraryId = "";
	    if (schedule.getLibraryId() != null) libraryId = schedule.getLibraryId();
	    responseBody = responseBody.replace("{library_id}", libraryId);
	      
	    String libraryWorkflowId = "";
	    if (schedule.getLibraryWorkflowId() != null) libraryWorkflowId = schedule.getLibraryWorkflowId();
	    responseBody = responseBody.replace("{workflow_id}", libraryWorkflowId);
	      
	    String clientId = "";
	    if (schedule.getClientId() != null) clientId = schedule.getClientId();
	    responseBody = responseBody.replace("{client_id}", clientId);
	      
	    String matterId = "";
	    if (schedule.getMatterId() != null) matterId = schedule.getMatterId();
	    responseBody = responseBody.replace("{matter_id}", matterId);
		
	    // Check are we customizing any headers or content type
	    List<WebhookTriggerHeader> headers = new ArrayList<WebhookTriggerHeader>(schedule.getWebhookTrigger().getHeaders());
	    // Used only when no configured header names Content-Type.
	    String contentType = MediaType.APPLICATION_JSON;
	    
	    // The header list is a copy, so adding the default Content-Type header here does not alter
	    // the schedule's own list.
	    if (headers.size() == 0) {
	    	headers.add(new WebhookTriggerHeader("Content-Type", MediaType.APPLICATION_JSON, ""));
	    } else {
	    	for (WebhookTriggerHeader header : headers) {
	    		// Matching is case-insensitive; if several Content-Type headers are configured,
	    		// the last one wins.
	    		if (header.getName().equalsIgnoreCase("Content-Type")) {
	    			contentType = header.getValue();
	    		}
	    	}
	    }
	    
	    // Get the response code, default to 200
	    int responseCode = 200;
	    // A null, zero or negative configured code falls back to 200; for example 0 gives 200 and
	    // 202 gives 202.
	    if (schedule.getWebhookTrigger().getResponseCode() != null && schedule.getWebhookTrigger().getResponseCode() > 0) {
	    	responseCode = schedule.getWebhookTrigger().getResponseCode();
	    }
	    
	    Response.ResponseBuilder builder = Response.status(responseCode);
	    
	    // Add the headers
	    for (WebhookTriggerHeader header : headers) {
	    	// Every configured header is sent verbatim, including any Content-Type, before
	    	// builder.type sets the content type below.
	    	builder.header(header.getName(), header.getValue());
	    }
	    
	    // Set the content type and body
	    builder.type(contentType);
	    // The body is sent as a plain String with the chosen content type, so a custom template is
	    // not re-serialized.
	    builder.entity(responseBody);
	    
	    // Build the response
        return builder.build();
        
	}
	
	/**
	 * Obtain Schedule from path and Access Key
	 * @param scheduleId Schedule ID
	 * @param accessKey Access key
	 * @param httpVerb Verb 
	 * @return
	 */
	private Schedule getWebhookSchedule(final String scheduleId, final String accessKey, final HttpVerb httpVerb) {
		// The access key and verb comparisons are exact, case-sensitive equals checks against the
		// trigger's configuration.
		Schedule schedule = schedulerApplication.getScheduleResource().getSchedule(scheduleId);
		if (schedule != null && schedule.getWebhookTrigger() != null && 
			schedule.getWebhookTrigger().getAccessKey().equals(accessKey) && 
			schedule.getWebhookTrigger().getHttpVerb().equals(httpVerb)) {
			return schedule;
		}
		return null;		
	}
	
	/**
	 * Check signature, if needed
	 * @param request
	 * @param postBody
	 * @param schedule
	 * @throws WebhookSignatureException
	 */
	private void checkSignature(final HttpServletRequest request, final String postBody, final Schedule schedule) throws WebhookSignatureException {
		// We don't support signing for GET requests
        if (schedule.getWebhookTrigger().getHttpVerb().equals(HttpVerb.GET)) {
        	// A schedule configured for GET with a signature key can therefore never be triggered
        	// successfully.
        	throw new WebhookSignatureException(iu.getString("WebhookSignatureException.SignatureNotSupportedWithGet"));
        }
        
        // Get the header
        String suppliedSignature = request.getHeader("X-Hmac-Sha512");
        // The header must be present; an empty value passes this check but then fails the
        // comparison below.
        if (suppliedSignature == null) {
        	throw new WebhookSignatureException(iu.getString("WebhookSignatureException.MissingHmacHeader"));
        }
        
        String expectedSignature = null;
        try {
			// The expected value is a hex HMAC of the raw body keyed with the trigger's signature
			// key, computed by SecurityUtils.computeHmacHex.
			expectedSignature = SecurityUtils.computeHmacHex(postBody, schedule.getWebhookTrigger().getSignatureKey());
		} catch (NoSuchAlgorithmException | InvalidKeyException e) {
			LOGGER.error("Cannot compute signature", e);
			// Crypto setup failures are logged and surfaced as a signature failure, so the caller
			// sees 401 rather than 500.
			throw new WebhookSignatureException(iu.getString("WebhookSignatureException.CannotComputeHmac"));
		}
        
        // The comparison is an exact string match, so the caller's hex digits must use the same
        // letter case as computeHmacHex produces.
        if (!expectedSignature.equals(suppliedSignature)) {
			throw new WebhookSignatureException(iu.getString("WebhookSignatureException.InvalidHmac"));
		}
		
	}
	
	@SuppressWarnings("rawtypes")
	private Run queueJob(final HttpServletRequest httpServletRequest, final Schedule schedule, final String body) {
		// Failures while copying fields or checking the licence are recorded on the Run instead of
		// thrown, so the run is still saved with its error.
		final JobModel queueJob = new JobModel();
    	final Run run = new Run();

		try {
	      // Update the Title and Description
	      queueJob.setScheduleId(schedule.getId());
	      queueJob.setName(schedule.getName());
	      queueJob.setNotes(schedule.getDescription());
	
	      // Update Matter Id and Workflow Id
	      queueJob.setMatterId(schedule.getMatterId());
	      queueJob.setLibraryWorkflowId(schedule.getLibraryWorkflowId());
	
	      // Set Workflow Parameters
	      final List<com.ralravia.automate.utils.models.api.job.Parameter> scheduleParameters = schedule.getSessionParameters();
	      // The parameters are copied so the webhook parameters appended below do not modify the
	      // schedule's own list.
	      queueJob.setSessionParameters(new ArrayList(scheduleParameters));
	
	      // Update Priority, Resource Pool Id, and Execution Profile Id
	      queueJob.setPriority(schedule.getPriority());
	      queueJob.setResourcePoolId(schedule.getResourcePoolId());
	      queueJob.setExecutionProfileId(schedule.getExecutionProfileId());
	      
	      // Runs after the fields are copied; an unlicensed module marks the run ERROR, and
	      // queueScheduleRun then skips submission.
	      schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.API_ADVANCED);
	      
		} catch (Exception e) {
			LOGGER.error("Cannot queue job from schedule", e);
	        run.setJobState(ExecutionState.ERROR);
	        run.setError(ExceptionUtils.getExceptionPrintableMessage(e));
		}
		
	 
		// Add information about the webhook payload and request headers 
	 	// to the job in case it's needed in the workflow or scripts. 
		final List<com.ralravia.automate.utils.models.api.job.Parameter> sessionParamters = queueJob.getSessionParameters();
	    // These webhook parameters are appended even when the run is already in ERROR, and body is
	    // null for GET requests.
	    sessionParamters.add(new com.ralravia.automate.utils.models.api.job.Parameter("{webhook_body}", body));
	    sessionParamters.add(new com.ralravia.automate.utils.models.api.job.Parameter("{webhook_schedule_id}", schedule.getId()));
	    sessionParamters.add(new com.ralravia.automate.utils.models.api.job.Parameter("{webhook_schedule_name}", schedule.getName()));
	    // Query and form parameters are stored as JSON of the servlet parameter map.
	    sessionParamters.add(new com.ralravia.automate.utils.models.api.job.Parameter("{webhook_parameters}", SerializationUtils.toJson(httpServletRequest.getParameterMap())));
	    final Map<String, String> headers = new HashMap<String, String>();
	    final Enumeration<String> headerNames = httpServletRequest.getHeaderNames();
	    while (headerNames.hasMoreElements()) {
	    	final String headerName = headerNames.nextElement();
	    	// The Authorization header is skipped so it is not stored in the job's parameters; for
	    	// a repeated header, only the value returned by getHeader is kept.
	    	if (headerName.equalsIgnoreCase("Authorization")) continue;
	    	headers.put(headerName, httpServletRequest.getHeader(headerName));
	    }
	    sessionParamters.add(new com.ralravia.automate.utils.models.api.job.Parameter("{webhook_headers}", SerializationUtils.toJson(headers)));
	    
	    // Display a message on the Run to indicate the job was submitted from the Webhook
	    final String description = iu.getString("ScheduleResource.SubmissionDescriptionWebhook");

	    // The trigger description appears on the Run to mark it as started from a webhook.
	    run.setTriggerDescription(description);

		// Now save the Run to the database
		final long runDate = DateTime.now(DateTimeZone.UTC).getMillis();

		// The run date is taken before submission and is set on the run even when submission
		// fails.
		queueScheduleRun(schedule, queueJob, run, runDate);
		  
	    return run;
	}
	
	/**
	 * Submits the job only if no earlier step failed. In every case it stamps the run with the
	 * date, schedule id and a new random id, fires SCHEDULE_TRIGGERED and stores the run, so
	 * failed attempts are recorded too.
	 */
	private void queueScheduleRun(final Schedule schedule, final JobModel queueJob, final Run run, final long runDate) {
		LOGGER.info(schedule + " queuing job");
		if (run.getJobState() != ExecutionState.ERROR) {
			try {
				// Submission acts as the schedule's last modifier, so a schedule without that id
				// cannot queue jobs and its run is marked ERROR.
				if (schedule.getLastModifiedByUserId() == null) throw new IllegalStateException("Schedule is missing lastModifiedByUserId property");

				final OfflineUser offlineUser = schedulerApplication.getSecurityDao().getOfflineUser(schedule.getLastModifiedByUserId());
				final BearerUser offlineBearerUser = new OfflineBearerUser(offlineUser);
		        final Response response = schedulerApplication.getJobResource().addProcessingJob(offlineBearerUser, null, null, queueJob);
				
		        // Only exactly 200 counts as success; any other status marks the run ERROR and
		        // clears the job id.
		        if (response.getStatus() != 200) {
		        	LOGGER.error("Cannot queue job from schedule, " + response);
		        	queueJob.setId(null);
		        	run.setJobState(ExecutionState.ERROR);
		        	run.setError(ExceptionUtils.fromResponse(response));
				}
			} catch (Exception e) {
				LOGGER.error("Cannot queue job from schedule", e);
		    	run.setJobState(ExecutionState.ERROR);
		        run.setError(ExceptionUtils.getExceptionPrintableMessage(e));
		    }
		}
		
		run.setDate(runDate);
		
		if (run.getJobState() != ExecutionState.ERROR) {
			 // The job id is copied only on success, so an errored run has no job id.
			 run.setJobId(queueJob.getId());
	    }
	        
	    run.setScheduleId(schedule.getId());
	    // A fresh random id is generated on every call; this is the runId returned to the webhook
	    // caller.
	    run.setId(UidUtils.getRandom());
	        
	    // Notify External Webhooks.
		schedulerApplication.getWebhookWorker().triggerEvent(EventType.Type.SCHEDULE_TRIGGERED, run, schedule.getLastModifiedBy());
	        	
	    // Add an entry to the appropriate Database for the Schedule Run
	    schedulerApplication.getJobsDao().addScheduleRun(run);
	}
	
}
