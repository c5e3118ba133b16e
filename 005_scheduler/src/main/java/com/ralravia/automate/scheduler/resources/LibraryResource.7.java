package com.ralravia.automate.scheduler.resources;
import com.ralravia.automate.dropwizard.utils.security.bearer.BearerUser;
import com.ralravia.automate.scheduler.SchedulerApplication;
import com.ralravia.automate.utils.api.internal.permission.Permission;
import com.ralravia.automate.utils.api.response.ResponseStatus;
import com.ralravia.automate.utils.api.response.TranslationResponseStatus;
import com.ralravia.automate.utils.general.ExceptionUtils;
import com.ralravia.automate.utils.general.FormattingUtils;
import com.ralravia.automate.utils.general.InternationalizationUtils;
import com.ralravia.automate.utils.general.ResourceUtils;
import com.ralravia.automate.utils.general.UidUtils;
import com.ralravia.automate.utils.licence.ModuleType;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.models.api.audit.AuditEvent;
import com.ralravia.automate.utils.models.api.job.Job;
import com.ralravia.automate.utils.models.api.job.Parameter;
import com.ralravia.automate.utils.models.api.schedule.Schedule;
import com.ralravia.automate.utils.models.api.workflowlibrary.Workflow;
import com.ralravia.automate.utils.models.api.workflowlibrary.WorkflowSubmission;
import com.ralravia.automate.utils.models.internal.event.EventType;
import com.ralravia.automate.utils.models.internal.job.JobDetailsModel;
import com.ralravia.automate.utils.responsecache.CacheException;
import com.ralravia.automate.utils.responsecache.CacheKey;
import com.ralravia.automate.utils.responsecache.ResponseCache;
import com.ralravia.automate.workflow.core.execution.operations.Operation;

import io.dropwizard.auth.Auth;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.security.SecurityRequirement;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

@Path("/v1/scheduler/library")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class LibraryResource
{
    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(LibraryResource.class);
    private static final InternationalizationUtils iu = InternationalizationUtils.getInstance("SchedulerText");

    /**
     * The application
     */
    private final SchedulerApplication schedulerApplication;
    
    private Map<String, Workflow> workflows;
    private Map<String, Map<String, Workflow>> libraryWorkflows;

    /**
     * Shared by the add and update paths. When updateExisting is true, the change is recorded and
     * sent out as a modification; otherwise it is recorded as an addition.
     */
    public Response addWorkflowInternal(BearerUser user, Workflow workflow, HttpServletRequest request, boolean updateExisting)
    {
        // Trim any applicable strings within the workflow details
        FormattingUtils.trimAllStrings(workflow);
        
        final String workflowId = workflow.getId();
        try
        {
            // Parses the submitted operations XML so that the embedded workflow name can be set to
            // the submitted name. The re-serialised XML and its execution mode then replace what
            // the client sent.
            com.ralravia.automate.workflow.core.execution.workflow.Workflow _workflow = com.ralravia.automate.workflow.core.execution.workflow.Workflow.fromXml(workflow.getOperationsXml());
            _workflow.setName(workflow.getName());
            workflow.setOperationsXml(_workflow.toXml());
            workflow.setExecutionMode(_workflow.getExecutionMode());
        }
        catch(Exception e)
        {
            LOGGER.error("Cannot change workflow xml name", e);
        }

        
        // Add it to the list of workflows
        workflows.put(workflow.getId(), workflow);
        // Add it to the list of library workflows
        libraryWorkflows.get(workflow.getLibraryId()).put(workflow.getId(), workflow);
        // Save the workflow in the database
        schedulerApplication.getWorkflowLibraryDao().addLibraryWorkflow(workflow);
        // Reads the workflow back from the in-memory map under the id captured before the XML
        // rewrite. The else branch below is reached only if the map has no entry for that id, for
        // example when the workflow's id is null.
        Workflow createdWorkflow = workflows.get(workflowId);
        
        if (createdWorkflow != null)
        {
            StringBuilder details = new StringBuilder();
            if (createdWorkflow.getName() != null)
                details.append(iu.getFormattedString("LibraryResource.Details.Name", createdWorkflow.getName()));
            
            if (createdWorkflow.getDescription() != null && createdWorkflow.getDescription().trim().length() > 0)
            {
                if (details.length() > 0)
                    details.append("\n");
                details.append(iu.getFormattedString("LibraryResource.Details.Description", createdWorkflow.getDescription()));
            }
            
            if (createdWorkflow.getPrerequisites() != null && createdWorkflow.getPrerequisites().size() > 0)
            {
            	if (details.length() > 0)
                    details.append("\n");
                details.append(iu.getFormattedString("LibraryResource.Details.Prerequisites", String.join(";", createdWorkflow.getPrerequisites())));
            }
            
            if (createdWorkflow.getUsage() != null && createdWorkflow.getUsage().trim().length() > 0)
            {
                if (details.length() > 0)
                    details.append("\n");
                details.append(iu.getFormattedString("LibraryResource.Details.Usage", createdWorkflow.getUsage()));
            }
            
            // Any enabled value other than Boolean.TRUE, in practice Boolean.FALSE, adds the
            // disabled note. A null value is treated as not specified and adds nothing.
            if (createdWorkflow.getEnabled() != null && createdWorkflow.getEnabled() != Boolean.TRUE)
            {
                if (details.length() > 0)
                    details.append("\n");
                details.append(iu.getString("LibraryResource.Details.Disabled"));
            }
            
            // The same id names both the history record and the audit event. This lets a stored
            // XML revision be matched to the audit entry that produced it.
            String auditEventId = UidUtils.getRandom();
            if (createdWorkflow.getOperationsXml() != null)
            {
            	if (details.length() > 0)
            		details.append("\n");
            	// The size is the XML string's character count, not its byte count. For example, a
            	// 1,200-character XML string reports 1200.
            	details.append(iu.getFormattedString("LibraryResource.Details.FileSize", createdWorkflow.getOperationsXml().length()));
            	schedulerApplication.getWorkflowLibraryDao().addWorkflowHistory(auditEventId, workflow.getId(),
            			createdWorkflow.getOperationsXml());
            }
            
            com.ralravia.automate.utils.models.internal.event.EventType.Type eventType;
            if (updateExisting)
                eventType = EventType.Type.WORKFLOW_MODIFIED;
            else
                eventType = EventType.Type.WORKFLOW_ADDED;
            schedulerApplication.getAuditLogDao().addAuditEvent(new AuditEvent(
                    auditEventId,
                    workflowId,
                    DateTime.now(DateTimeZone.UTC).getMillis(),
                    user.getName(),
                    eventType,
                    details.toString(),
                    ResourceUtils.getRemoteIpAddresses(request)
            ));
            
            updateLibraryWorkflowUtilization(createdWorkflow);
            
            // Clearing fields on this copy must not affect the webhook payload. A second
            // permissions copy is therefore made for the event, so the webhook still carries the
            // XML, session parameters and icon.
            Workflow result = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, createdWorkflow);
            // Omit the large fields from the response
            result.setOperationsXml(null);
            result.setSessionParameters(null);
            result.setIcon(null);

            Workflow eventResult = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, createdWorkflow);
            schedulerApplication.getWebhookWorker().triggerEvent(eventType, eventResult, user.getName());
            
            // The all-libraries listings use the empty string as their cache key id. The
            // per-library listings are keyed by library id, so only the affected library's cached
            // workflow lists are invalidated.
            ResponseCache.getInstance().resetKeyId(CacheKey.LIBRARIES, "");
            ResponseCache.getInstance().resetKeyId(CacheKey.LIBRARIES_ENABLED, "");
            ResponseCache.getInstance().resetKeyId(CacheKey.LIBRARY_WORKFLOWS, workflow.getLibraryId());
            ResponseCache.getInstance().resetKeyId(CacheKey.LIBRARY_WORKFLOWS_ENABLED, workflow.getLibraryId());
            
            return Response
                    .status(Response.Status.OK)
                    .type(MediaType.APPLICATION_JSON_TYPE)
                    .entity(result)
                    .build();
        }
        else
        {
            // Returns 404 when the workflow cannot be found under its id after being stored.
            return ExceptionUtils.toResponse("libraryIdDoesNotExist", new HashMap<String, String>(){{ put("libraryWorkflowModel", ""); }}, Response.Status.NOT_FOUND);
        }
    }

    /**
     * Get an icon for a specific workflow with the matching ID
     *
     * @param user      The authenticated user
     * @param request   The http request information
     * @param workflowId The ID of the workflow
     * @return The icon
     */
    @io.swagger.v3.oas.annotations.Operation(tags = "Workflow Libraries",
            operationId = "GetWorkflowIcon",
            summary = "Get Workflow Icon",
            description = "Get the icon the workflow with the specified ID",
            responses = {
                @ApiResponse(responseCode = "404", description = "Cannot icon for the workflow with the specified ID"),
            }
    )
    @SecurityRequirement(name = "Bearer_Token")
    @Path("/workflow/{workflowId}/icon")
    @GET
    public Response getWorkflowIcon(
            @io.swagger.v3.oas.annotations.Parameter(hidden = true) @Auth BearerUser user,
            @io.swagger.v3.oas.annotations.Parameter(hidden = true) @Context HttpServletRequest request,
            @io.swagger.v3.oas.annotations.Parameter(description = "The ID of the workflow to get the operations of") @PathParam("workflowId") String workflowId
    )
    {
        // The licence check runs before the cache lookup, so cached icons are not served without a
        // licence.
        schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER_STANDARD);
        
        // Get the last modified date for the response cache resource
        long lastModified = ResponseCache.getInstance().getLastModified(CacheKey.WORKFLOW_ICON, workflowId);
        try
        {
            // Try to get the response from the cache
            return ResponseCache.getInstance().getResponse(lastModified, request, user.getShortSessionId());
        }
        catch (CacheException e) // Not served from the cache, so build the response
        {
            final Workflow workflow = workflows.get(workflowId);

            if (workflow == null)
            {
                return ExceptionUtils.toResponse("cannotFindWorkflow", new HashMap<String, String>(){{ put("workflowId", workflowId); }}, Response.Status.BAD_REQUEST);
            }
            
            Workflow result = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, workflow);
            // Either full or limited view permission is enough to fetch the icon.
            if (!result.getUserPermissions().contains(Permission.VIEW) && !result.getUserPermissions().contains(Permission.VIEW_LIMITED))
            {
                ExceptionUtils.logUserDoesNotHavePermissions(user.toString(), request);
                return ExceptionUtils.toResponse("userDoesNotHavePermissions", (HashMap<String, String>) null, Response.Status.FORBIDDEN);
            }

            if (workflow.getIcon() == null)
            {
                // A workflow without an icon gets 204 with the same ETag format as the 200
                // response, so the empty result can still be validated against the cache.
                return Response.status(Response.Status.NO_CONTENT)
                .header(HttpHeaders.ETAG, lastModified + "-" + user.getShortSessionId())
                .type(MediaType.APPLICATION_JSON_TYPE)
                .entity(null)
                .build();
            }
            else
            {
                // The icon is stored as Base64 text. Invalid Base64 makes the decoder throw
                // IllegalArgumentException, which is not caught here.
                byte[] byteImage = Base64.getDecoder().decode(workflow.getIcon());
                InputStream streamImage = new ByteArrayInputStream(byteImage);
                
                return Response
                        .status(Response.Status.OK)
                        .header(HttpHeaders.ETAG, lastModified + "-" + user.getShortSessionId())
                        .type(MediaType.APPLICATION_JSON_TYPE)
                        .entity(streamImage)
                        .build();
            }
        }
    }

    @io.swagger.v3.oas.annotations.Operation(tags = "Workflow Libraries",
            operationId = "DeleteWorkflow",
            summary = "Delete Workflow",
            description = "Delete the workflow with the specified ID",
            responses = {
                    @ApiResponse(description = "The deletion status", content = @Content(schema = @Schema(implementation = ResponseStatus.class))),
                    @ApiResponse(responseCode = "400", description = "Cannot find workflow with the specified ID"),
            }
    )
    @SecurityRequirement(name = "Bearer_Token")
    @Path("/workflow/{workflowId}")
    @DELETE
    public Response deleteWorkflow(
            @io.swagger.v3.oas.annotations.Parameter(hidden = true) @Auth BearerUser user,
            @io.swagger.v3.oas.annotations.Parameter(hidden = true) @Context HttpServletRequest request,
            @io.swagger.v3.oas.annotations.Parameter(description = "The ID of the workflow to delete") @PathParam("workflowId") String workflowId
    )
    {
        schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER_STANDARD);
        
        final Workflow workflow = workflows.get(workflowId);

        if (workflow == null)
        {
            return Response
                    .status(Response.Status.BAD_REQUEST)
                    .type(MediaType.APPLICATION_JSON_TYPE)
                    .entity(new TranslationResponseStatus("cannotFindWorkflow", new HashMap<String, String>(){{ put( "workflowId", workflowId); }} ))
                    .build();
        }
        else
        {
            Workflow result = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, workflow);
            // Deletion requires MODIFY permission. View permission is not enough.
            if (!result.getUserPermissions().contains(Permission.MODIFY))
            {
                ExceptionUtils.logUserDoesNotHavePermissions(user.toString(), request);
                return ExceptionUtils.toResponse("userDoesNotHavePermissions", (HashMap<String, String>) null, Response.Status.FORBIDDEN);
            }
            
            // If the workflow is being used in a backlog job, prevent deletion.
            Response errorResponse = verifyNotUsedInBacklogJob(user, workflowId);
            if (errorResponse != null)
            	return errorResponse;
            
            // If the workflow is being used in a schedule, prevent deletion.
            errorResponse = verifyNotUsedInSchedules(user, workflowId);
            if (errorResponse != null)
            	return errorResponse;
            
            // If the workflow is being used in a legal hold, prevent deletion.
            errorResponse = verifyNotUsedInLegalHolds(user, workflowId);
            if (errorResponse != null)
            	return errorResponse;

            // The in-memory maps are updated before the database. The workflow's history is
            // deleted together with the workflow itself.
            workflows.remove(workflow.getId());
            libraryWorkflows.get(workflow.getLibraryId()).remove(workflow.getId());
            schedulerApplication.getWorkflowLibraryDao().deleteWorkflow(workflowId);
            schedulerApplication.getWorkflowLibraryDao().deleteWorkflowHistory(workflowId);

            // The permissions copy is made from the removed workflow object, so the webhook still
            // carries the deleted workflow's details.
            Workflow eventResult = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, workflow);
            schedulerApplication.getWebhookWorker().triggerEvent(EventType.Type.WORKFLOW_DELETED, eventResult, user.getName());

            schedulerApplication.getAuditLogDao().addAuditEvent(new AuditEvent(
                    UidUtils.getRandom(),
                    workflowId,
                    DateTime.now(DateTimeZone.UTC).getMillis(),
                    user.getName(),
                    EventType.Type.WORKFLOW_DELETED,
                    "",
                    ResourceUtils.getRemoteIpAddresses(request)
            ));
            
            ResponseCache.getInstance().resetKeyId(CacheKey.LIBRARIES, "");
            ResponseCache.getInstance().resetKeyId(CacheKey.LIBRARIES_ENABLED, "");
            ResponseCache.getInstance().resetKeyId(CacheKey.LIBRARY_WORKFLOWS, workflow.getLibraryId());
            ResponseCache.getInstance().resetKeyId(CacheKey.LIBRARY_WORKFLOWS_ENABLED, workflow.getLibraryId());
            
            return Response
                    .status(Response.Status.OK)
                    .type(MediaType.APPLICATION_JSON_TYPE)
                    .entity(new TranslationResponseStatus("workflowDeleted", new HashMap<String, String>(){{ put("workflowId", workflowId); }}))
                    .build();
        }
    }

    @io.swagger.v3.oas.annotations.Operation(tags = "Workflow Libraries",
            operationId = "UpdateWorkflow",
            summary = "Update Workflow",
            description = "Update the workflow with the specified ID",
            responses = {
                    @ApiResponse(description = "The updated workflow", content = @Content(schema = @Schema(implementation = Workflow.class))),
                    @ApiResponse(responseCode = "400", description = "Workflow name is missing, or workflow is not valid, or a workflow with the same name already exists")
            }
    )
    @SecurityRequirement(name = "Bearer_Token")
    @Path("/workflow/{workflowId}")
    @PUT
    public synchronized Response updateWorkflow(
            @io.swagger.v3.oas.annotations.Parameter(hidden = true) @Auth BearerUser user,
            @io.swagger.v3.oas.annotations.Parameter(hidden = true) @Context HttpServletRequest request,
            @io.swagger.v3.oas.annotations.Parameter(description = "The ID of the workflow to update") @PathParam("workflowId") String workflowId,
            @io.swagger.v3.oas.annotations.Parameter(description = "The information to update the workflow with", schema = @Schema(implementation = WorkflowSubmission.class)) Workflow workflow
    )
    {
        schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER_STANDARD);
        // The path id overrides any id in the request body, so the body cannot redirect the update
        // to a different workflow.
        workflow.setId(workflowId);

        // Validation runs before the update, and any non-null response is returned unchanged as
        // the error. The null third argument is passed the same way to both calls.
        Response errorResponse = validateWorkflowUpdate(user, workflow, null);
        if (errorResponse != null)
        {
        	return errorResponse;
        }
        
        return internalUpdateWorkflow(request, user, workflow, null);
    }
    
    @io.swagger.v3.oas.annotations.Operation(tags = "Workflow Libraries",
            operationId = "GetObjectsUsingWorkflow",
            summary = "Get Objects Using Workflow",
            description = "Get full information of all objects using the workflow with specified ID",
            responses = {
                    @ApiResponse(description = "The list of objects"),
            }
    )
    @SecurityRequirement(name = "Bearer_Token")
    @Path("/workflow/{workflowId}/dependants")
    @GET
    public Response getObjectsUsingWorkflow(
            @io.swagger.v3.oas.annotations.Parameter(hidden = true) @Auth BearerUser user,
            @io.swagger.v3.oas.annotations.Parameter(hidden = true) @Context HttpServletRequest request,
            @io.swagger.v3.oas.annotations.Parameter(description = "The ID of the workflow") @PathParam("workflowId") String workflowId
    )
    {
    	schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER_STANDARD);
		
        Workflow workflow = workflows.get(workflowId);

        if (workflow == null)
        {
            return Response
                    .status(Response.Status.BAD_REQUEST)
                    .type(MediaType.APPLICATION_JSON_TYPE)
                    .entity(new TranslationResponseStatus("cannotFindWorkflow", new HashMap<String, String>(){{ put( "workflowId", workflowId); }} ))
                    .build();
        }
        else
        {
        	Workflow result = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, workflow);
            // Listing dependants requires full VIEW permission. VIEW_LIMITED alone is rejected
            // here, unlike the icon endpoint.
            if (!result.getUserPermissions().contains(Permission.VIEW))
            {
                ExceptionUtils.logUserDoesNotHavePermissions(user.toString(), request);
                return ExceptionUtils.toResponse("userDoesNotHavePermissions", (HashMap<String, String>) null, Response.Status.FORBIDDEN);
            }
            
            // Both keys are always present in the result, holding empty lists when nothing uses
            // the workflow. Objects the caller cannot view are left out silently rather than
            // reported.
            Map<String, List<Object>> objectsUsingWorkflow = new HashMap<String, List<Object>>();
        	
            List<Object> backlogJobs = new ArrayList<>();
            objectsUsingWorkflow.put("backlogJobs", backlogJobs);
            for (JobDetailsModel job : schedulerApplication.getJobResource().getBacklogJobsUsingWorkflow(workflowId))
            {
            	Job jobResult = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, job.getSettings());
                if (jobResult.getUserPermissions().contains(Permission.VIEW))
                {
                	// The job's original settings are added, not the permissions copy. Schedules,
                	// by contrast, are added as their permissions copies.
                	backlogJobs.add(job.getSettings());
                }
            }
            
            List<Object> schedules = new ArrayList<>();
            objectsUsingWorkflow.put("schedules", schedules);
            // Only active schedules are listed here.
            for (Schedule schedule : schedulerApplication.getScheduleResource().getActiveSchedulesUsingWorkflow(workflowId))
            {
            	Schedule scheduleResult = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, schedule);
                if (scheduleResult.getUserPermissions().contains(Permission.VIEW))
                {
                	schedules.add(scheduleResult);
                }
            }
    		
    		return Response
                    .status(Response.Status.OK)
                    .type(MediaType.APPLICATION_JSON_TYPE)
                    .entity(objectsUsingWorkflow)
                    .build();
        }
    }
}
