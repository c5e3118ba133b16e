/*
 * Serves the REST endpoints that list, add, update and delete schedules and list a schedule's past
 * runs, keeping the schedules in an in-memory map keyed by id that initializeSchedulesFromStore
 * fills from the jobs DAO and that each write changes together with the DAO. Sensitive data has
 * two forms: decrypt helpers run on schedules as they are loaded, and the encrypt helpers run on a
 * clone just before it is handed to the DAO. Each endpoint first checks the scheduler licence,
 * then computes the caller's permissions on a schedule through the security policy utility and
 * gates on them. Writes also reset the SCHEDULES response cache key and fire a webhook event, and
 * add and update record an audit event.
 */
package com.ralravia.automate.scheduler.resources;

import com.ralravia.automate.dropwizard.utils.security.bearer.BearerUser;
import com.ralravia.automate.scheduler.SchedulerApplication;
import com.ralravia.automate.scheduler.security.bearer.SystemBearerUser;
import com.ralravia.automate.utils.api.internal.permission.Permission;
import com.ralravia.automate.utils.api.response.ResponseStatus;
import com.ralravia.automate.utils.api.response.Status;
import com.ralravia.automate.utils.api.response.TranslationResponseStatus;
import com.ralravia.automate.utils.exceptions.ParameterException;
import com.ralravia.automate.utils.general.ExceptionUtils;
import com.ralravia.automate.utils.general.InternationalizationUtils;
import com.ralravia.automate.utils.general.ResourceUtils;
import com.ralravia.automate.utils.general.UidUtils;
import com.ralravia.automate.utils.licence.ModuleType;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.models.api.audit.AuditEvent;
import com.ralravia.automate.utils.models.api.client.Client;
import com.ralravia.automate.utils.models.api.client.Matter;
import com.ralravia.automate.utils.models.api.schedule.Run;
import com.ralravia.automate.utils.models.api.schedule.Schedule;
import com.ralravia.automate.utils.models.api.schedule.ScheduleSubmission;
import com.ralravia.automate.utils.models.api.schedule.WebhookTrigger;
import com.ralravia.automate.utils.models.api.workflowlibrary.Workflow;
import com.ralravia.automate.utils.models.api.workflowlibrary.WorkflowLibrary;
import com.ralravia.automate.utils.models.internal.event.EventType;
import com.ralravia.automate.utils.models.internal.executionprofile.ExecutionProfileModel;
import com.ralravia.automate.utils.models.internal.job.JobDetailsModel;
import com.ralravia.automate.utils.models.internal.job.JobModel;
import com.ralravia.automate.utils.models.internal.resourcepool.ResourcePoolModel;
import com.ralravia.automate.utils.responsecache.CacheException;
import com.ralravia.automate.utils.responsecache.CacheKey;
import com.ralravia.automate.utils.responsecache.ResponseCache;
import com.ralravia.automate.utils.security.SecurityUtils;

import io.dropwizard.auth.Auth;
import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.security.SecurityRequirement;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.apache.commons.lang.BooleanUtils;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * Endpoints sit under /v1/scheduler/schedules and read and write JSON; the public methods without
 * an HTTP annotation are called from elsewhere in the application and work on the same map.
 */
@Path("/v1/scheduler/schedules")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class ScheduleResource
{
    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(ScheduleResource.class);
    private InternationalizationUtils iu = InternationalizationUtils.getInstance("SchedulerText");
    /**
     * Source of the collaborators reached through it: the jobs and audit DAOs, licence checks, the
     * security policy utility, the job, client, library, execution profile and resource pool
     * resources, the encryptor, the webhook worker and configuration.
     */
    private SchedulerApplication schedulerApplication;
    /**
     * Cached schedules keyed by schedule id, read by every endpoint. Loaded entries carry
     * decrypted webhook keys and parameter values. Only clones that went through
     * encryptSensitiveData are handed to the DAO. The field is replaced with a new map by
     * initializeSchedulesFromStore rather than cleared.
     */
    private ConcurrentMap<String, Schedule> schedules;

    /**
     * The map starts empty, so no stored schedule is visible until initializeSchedulesFromStore
     * has run.
     */
    public ScheduleResource(SchedulerApplication schedulerApplication)
    {
        this.schedulerApplication = schedulerApplication;
        this.schedules = new ConcurrentHashMap<>();
    }

    /**
     * Returns the cached object itself, or null when the id is unknown; a caller that changes it
     * changes what the endpoints serve.
     */
    public Schedule getSchedule(String id)
    {
        return this.schedules.get(id);
    }

    /**
     * Rebuilds the cache from the DAO. Each schedule is decrypted before normalizeSchedule runs on
     * it, so a webhook whose access key failed to decrypt, and was therefore nulled by
     * decryptKeys, ends up with the re-create warning in its status. Null entries from the store
     * are skipped. Because a new map replaces the old one, schedules no longer in the store drop
     * out of the cache.
     */
    public void initializeSchedulesFromStore()
    {
        LOGGER.info("Initializing Schedules from store");
        List<Schedule> schedules = this.schedulerApplication.getJobsDao().getSchedules();
        this.schedules = new ConcurrentHashMap<>();
        for (Schedule schedule : schedules)
        {
            if (schedule == null)
                continue;
            decryptKeys(schedule);
            // A parameter that fails to decrypt only logs a warning, so it keeps its stored
            // encrypted text as its value in memory.
            decryptSensitiveParameters(schedule.getNonNullSessionParameters());
            normalizeSchedule(schedule);
            // A later schedule with an id already seen replaces the earlier one in the map.
            this.schedules.put(schedule.getId(), schedule);
        }
    }

    /**
     * Live view of the map's values: it reflects later adds and removals, and its elements are the
     * cached schedules themselves.
     */
    public Collection<Schedule> getSchedules()
    {
        return this.schedules.values();
    }

    /**
     * Lists the schedules the caller may VIEW, sorted by name without regard to case. The ETag
     * joins the cache's last-modified value for SCHEDULES to the caller's short session id with a
     * dash, so for last-modified 42 and session s1 it is "42-s1", and different sessions get
     * different tags. When ResponseCache finds the client's copy still fresh, that response is
     * returned and the schedules are not walked at all.
     */
    @Operation(
        tags = "Schedules",
        operationId = "GetSchedules",
        summary = "Get Schedules",
        description = "Get full information of all schedules",
        responses = {
            @ApiResponse(
                description = "The list of schedules",
                content = @Content(
                    array = @ArraySchema(
                            schema = @Schema(implementation = Schedule.class)
                    )
                )
            )
        }
    )
    @SecurityRequirement(name = "Bearer_Token")
    @GET
    public Response getSchedules(@Parameter(hidden = true) @Auth BearerUser user,
                                 @Parameter(hidden = true) @Context HttpServletRequest request,
                                 @Parameter(hidden = true) @Context UriInfo uriInfo)
    {
        schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER_STANDARD);
        // addSchedule, updateSchedule and deleteSchedule call resetKeyId on this same key with the
        // same empty sub-key after they change the map, which is what ties this value to schedule
        // changes.
        long lastModified = ResponseCache.getInstance().getLastModified(CacheKey.SCHEDULES, "");
        try
        {
            return ResponseCache.getInstance().getResponse(lastModified, request, user.getShortSessionId());
        }
        catch (CacheException e)
        {
            // Response cache throws this exception if the content is not "fresh" and we need to re-generate the content
        }

        List<Schedule> allowedSchedules = new ArrayList<>();
        for (Schedule schedule : this.schedules.values())
        {
            // Runs on the cached object from the map, so the rebuilt parameter list is stored back
            // into the cache, not only into this response.
            setScheduleDefaultParameters(schedule);
            // Permissions are computed per schedule for this caller; the VIEW filter, the webhook
            // URL and the returned object all come from this result.
            Schedule result = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, schedule);
            // Must follow setUserPermissions, because the webhook URL is only filled in when the
            // permissions just computed include SUBMIT_JOB; access and signature keys are cleared
            // from the result either way.
            setScheduleUrl(request, uriInfo, result);

            // Do not show masked or protected parameters
            for (com.ralravia.automate.utils.models.api.job.Parameter parameterModel : result.getNonNullSessionParameters())
            {
                parameterModel.normalize();
                // Only a non-empty value is blanked; a protected or masked parameter whose value
                // is null or "" is returned as it is.
                if ((parameterModel.isProtected() || parameterModel.isMasked()) && parameterModel.getValue() != null
                        && parameterModel.getValue().length() > 0)
                {
                    parameterModel.setValue(null);
                }
            }

            // Schedules lacking VIEW still go through the steps above but are left out of the
            // list.
            if (result.getUserPermissions().contains(Permission.VIEW))
            {
                allowedSchedules.add(result);
            }
        }

        // CASE_INSENSITIVE_ORDER puts "Alpha" before "beta" even though 'b' sorts after 'A' and
        // before 'a' in plain code-point order.
        allowedSchedules.sort(Comparator.comparing(Schedule::getName, String.CASE_INSENSITIVE_ORDER));

        return Response.status(Response.Status.OK)
                .header(HttpHeaders.ETAG, lastModified + "-" + user.getShortSessionId())
                .type(MediaType.APPLICATION_JSON_TYPE)
                .entity(allowedSchedules)
                .build();
    }

    /**
     * Makes the schedule's parameter list follow its library workflow: one entry per workflow
     * session parameter, in the workflow's order, using the schedule's own entry when one has the
     * same name and the workflow's entry otherwise. Schedule parameters the workflow no longer
     * defines are dropped. For example, a workflow with A and B and a schedule holding B=5 and C=1
     * gives A from the workflow and B=5, with C removed. When the workflow lookup returns null,
     * for instance for a schedule taking its workflow from the trigger matter, the list is left
     * untouched.
     */
    private void setScheduleDefaultParameters(Schedule schedule)
    {
        // Rebuild the parameters from the library workflow, keeping the values already set on the schedule
        Map<String, com.ralravia.automate.utils.models.api.job.Parameter> scheduleParameters = new HashMap<>();
        for(com.ralravia.automate.utils.models.api.job.Parameter scheduleParameter : schedule.getNonNullSessionParameters())
        {
            // Keyed by name, so when two schedule parameters share a name the later one is the one
            // kept.
            scheduleParameters.put(scheduleParameter.getName(), scheduleParameter);
        }
        List<com.ralravia.automate.utils.models.api.job.Parameter> normalizedScheduleParameter = new ArrayList<>();
        Workflow workflow = schedulerApplication.getLibraryResource().getLibraryWorkflow(schedule.getLibraryWorkflowId());
        if (workflow != null)
        {
            for (com.ralravia.automate.utils.models.api.job.Parameter workflowParameter : workflow.getSessionParameters())
            {
                com.ralravia.automate.utils.models.api.job.Parameter scheduleParameter = scheduleParameters.get(workflowParameter.getName());
                if (scheduleParameter != null)
                {
                    normalizedScheduleParameter.add(scheduleParameter);
                }
                else
                {
                    normalizedScheduleParameter.add(workflowParameter);
                }
            }
            schedule.setSessionParameters(normalizedScheduleParameter);
        }
    }

    /**
     * Creates a schedule from the submission: assigns a new id, applies defaults, rejects blank or
     * duplicate names, keeps a single trigger type, builds audit text with looked-up names, checks
     * SUBMIT_JOB and the parameters, then puts the object in the map and an encrypted clone in the
     * store. The method is synchronized on the resource, so two concurrent adds cannot both pass
     * the name check before either is stored. The response carries the caller's permissions and,
     * for SUBMIT_JOB holders, the webhook URL, but no webhook keys and no protected or masked
     * values.
     */
    @Operation(
        tags = "Schedules",
        operationId = "AddSchedule",
        summary = "Add Schedule",
        description = "Add a new schedule",
        responses = {
            @ApiResponse(
                description = "The schedule that was added",
                content = @Content(
                    schema = @Schema(implementation = Schedule.class)
                )
            ),
            @ApiResponse(
                responseCode = "400",
                description = "A schedule with the same name already exists"
            )
        }
    )
    @SecurityRequirement(name = "Bearer_Token")
    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    public synchronized Response addSchedule(@Parameter(hidden = true) @Auth BearerUser user,
                                             @Parameter(hidden = true) @Context HttpServletRequest request,
                                             @Parameter(hidden = true) @Context UriInfo uriInfo,
                                             @Parameter(
                                                description = "The schedule to add",
                                                schema = @Schema(implementation = ScheduleSubmission.class)
                                             ) Schedule schedule)
    {
        schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER_STANDARD);

        // Any id in the request body is overwritten, so the id is always chosen by the server.
        schedule.setId(UidUtils.getRandom());
        schedule.setDefaults();
        // A name of only spaces, such as "   ", trims to length 0 and is rejected with 400 like a
        // null name.
        if (schedule.getName() == null || schedule.getName().trim().length() == 0)
        {
            return ExceptionUtils.toResponse("errorAddingSchedule", (Map<String, String>) null, Response.Status.BAD_REQUEST);
        }

        // Check for existing name
        for (Schedule existingSchedule : this.schedules.values())
        {
            // The comparison is exact: "Nightly" and "nightly", or "Nightly" and "Nightly ", count
            // as different names and may both exist.
            if (existingSchedule.getName().equals(schedule.getName()))
            {
                return ExceptionUtils.toResponse("scheduleSameNameExists", (Map<String, String>) null,
                        Response.Status.BAD_REQUEST);
            }
        }

        if (schedule.getWebhookTrigger() != null)
        {
            // The access key is always generated by the server, replacing whatever the body held;
            // this runs before the trigger checks below, which can still drop the webhook trigger
            // if a schedule or event trigger is also present.
            schedule.getWebhookTrigger().setAccessKey(SecurityUtils.getSecureRandomSecret());
        }

        // Prepare data
        normalizeSchedule(schedule);
        schedule.setCreatedBy(user.getName());
        schedule.setLastModifiedByUserId(user.getId());
        // Creation time is stored as UTC epoch milliseconds.
        schedule.setCreatedDate(new DateTime(DateTimeZone.UTC).getMillis());

        // Permissions are computed on the prepared schedule, with its id, creator and normalised
        // fields; SystemBearerUser callers skip the SUBMIT_JOB requirement that follows.
        Schedule result = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, schedule);

        // Check permissions
        if (!(user instanceof SystemBearerUser) && !result.getUserPermissions().contains(Permission.SUBMIT_JOB))
        {
            ExceptionUtils.logUserDoesNotHavePermissions(user.toString(), result);
            return ExceptionUtils.toResponse("userDoesNotHavePermissions", (Map<String, String>) null, Response.Status.FORBIDDEN);
        }


        // Check client, matter, library and workflow
        Response errorResponse = schedulerApplication.getJobResource().getClientMatterLibraryWorkflowError(getScheduleDummyJob(schedule));
        // getClientMatterLibraryWorkflowError returns a complete error response when the
        // referenced client, matter, library or workflow is unusable, and null when they pass, so
        // a non-null value is returned to the client unchanged.
        if (errorResponse != null)
        {
            return errorResponse;
        }

        errorResponse = schedulerApplication.getJobResource().getClientMatterLibraryWorkflowError(getScheduleDummyJob(schedule));
        if (errorResponse != null)
        {
            return errorResponse;
        }

        try
        {
            // A ParameterException here becomes an invalidParameters response carrying the
            // exception's localized message; no explicit status is passed to toResponse.
            validateScheduleParameters(user, schedule);
        }
        catch (ParameterException e)
        {
            return ExceptionUtils.toResponse("invalidParameters", new HashMap<String, String>()
            {{
                put("exception", e.getLocalizedMessage());
            }});
        }

        // Resets the cache key that getSchedules uses for its last-modified value and ETag.
        ResponseCache.getInstance().resetKeyId(CacheKey.SCHEDULES, "");

        // Prepare data for audit trail
        StringBuilder details = new StringBuilder();
        // Audit lines are joined with a newline only when the builder is already non-empty, so the
        // text never starts with a blank line. Only a true Enabled is recorded; false or null
        // leaves no line.
        if (schedule.getEnabled() != null && schedule.getEnabled())
        {
            if (details.length() > 0) details.append("\n");
            details.append(iu.getFormattedString("ScheduleResource.SubmissionDetails.Enabled",
                    schedule.getEnabled()));
        }
        if (schedule.getDescription() != null)
        {
            if (details.length() > 0) details.append("\n");
            details.append(iu.getFormattedString("ScheduleResource.SubmissionDetails.Description",
                    schedule.getDescription()));
        }
        // Only a fixed label goes into the audit text, not the conditions themselves.
        if (schedule.getConditions() != null)
        {
            if (details.length() > 0) details.append("\n");
            details.append(iu.getString("ScheduleResource.SubmissionDetails.Conditions"));
        }

        // Trigger types are exclusive and checked in the order schedule, event, webhook: a
        // schedule trigger removes the other two, so nothing further matches. With an event and a
        // webhook trigger but no schedule trigger, the event trigger is kept and the webhook
        // trigger, with the key just generated, is dropped.
        if (schedule.getScheduleTrigger() != null)
        {
            schedule.setEventTrigger(null);
            schedule.setWebhookTrigger(null);
            if (details.length() > 0) details.append("\n");
            details.append(iu.getString("ScheduleResource.SubmissionDetails.ScheduleTrigger"));
        }
        if (schedule.getEventTrigger() != null)
        {
            schedule.setScheduleTrigger(null);
            schedule.setWebhookTrigger(null);
            if (details.length() > 0) details.append("\n");
            details.append(iu.getString("ScheduleResource.SubmissionDetails.EventTrigger"));
        }
        if (schedule.getWebhookTrigger() != null)
        {
            schedule.setScheduleTrigger(null);
            schedule.setEventTrigger(null);
            if (details.length() > 0) details.append("\n");
            details.append(iu.getString("ScheduleResource.SubmissionDetails.WebhookTrigger"));
        }
        // Taking the matter from the trigger clears both client and matter ids, so they cannot
        // contradict the flag.
        if (schedule.getSameMatterAsTriggerMatter() != null && schedule.getSameMatterAsTriggerMatter())
        {
            if (details.length() > 0) details.append("\n");
            details.append(iu.getString("ScheduleResource.SubmissionDetails.SameMatterAsTrigger"));
            schedule.setSameMatterAsTriggerMatter(true);
            schedule.setClientId(null);
            schedule.setMatterId(null);
        }
        else if (schedule.getMatterId() != null)
        {
            // Matter and client are fetched only for their names in the audit text; the ids on the
            // schedule are left as submitted.
            Matter matter = schedulerApplication.getClientResource().getMatter(schedule.getMatterId());
            Client client = schedulerApplication.getClientResource().getClient(matter.getClientId());
            if (details.length() > 0) details.append("\n");
            details.append(iu.getFormattedString("ScheduleResource.SubmissionDetails.Matter",
                    matter.getName()));
            details.append("\n");
            details.append(iu.getFormattedString("ScheduleResource.SubmissionDetails.Client",
                    client.getName()));


        }
        else
        {
            // Neither a matter nor same-as-trigger: both ids are cleared and the audit shows
            // matter and client as unassigned.
            schedule.setMatterId(null);
            schedule.setClientId(null);
            if (details.length() > 0) details.append("\n");
            details.append(iu.getFormattedString("ScheduleResource.SubmissionDetails.Matter",
                    iu.getString("JobResource.SubmissionDetails.Unassigned")));
            details.append("\n");
            details.append(iu.getFormattedString("ScheduleResource.SubmissionDetails.Client",
                    iu.getString("JobResource.SubmissionDetails.Unassigned")));
        }

        // With the workflow taken from the trigger matter, both library and workflow ids are
        // cleared; validateScheduleParameters then skips parameter validation for this schedule.
        if (schedule.getSameWorkflowTemplateAsTriggerMatter() != null && schedule.getSameWorkflowTemplateAsTriggerMatter())
        {
            if (details.length() > 0) details.append("\n");
            details.append(iu.getString("ScheduleResource.SubmissionDetails.SameWorkflowTemplateAsTrigger"));
            schedule.setSameWorkflowTemplateAsTriggerMatter(true);
            schedule.setLibraryWorkflowId(null);
            schedule.setLibraryId(null);
        }
        else if (schedule.getLibraryWorkflowId() != null)
        {
            // An explicit false replaces a null flag once a fixed workflow is chosen.
            schedule.setSameWorkflowTemplateAsTriggerMatter(false);
            // The workflow and its library are fetched only for their names in the audit text.
            Workflow workflowModel = schedulerApplication.getLibraryResource()
                    .getLibraryWorkflow(schedule.getLibraryWorkflowId());
            WorkflowLibrary workflowLibrary = schedulerApplication.getLibraryResource()
                    .getWorkflowLibrary(workflowModel.getLibraryId());
            if (details.length() > 0) details.append("\n");
            details.append(iu.getFormattedString("ScheduleResource.SubmissionDetails.WorkflowTemplate",
                    workflowModel.getName()));
            details.append("\n");
            details.append(iu.getFormattedString("ScheduleResource.SubmissionDetails.Library",
                    workflowLibrary.getName()));
        }

        // Same pattern as the matter and workflow: a true flag clears the fixed id, otherwise a
        // given id sets the flag to false and is named in the audit.
        if (schedule.getSameExecutionProfileAsTriggerMatter() != null && schedule.getSameExecutionProfileAsTriggerMatter())
        {
            if (details.length() > 0) details.append("\n");
            details.append(iu.getString("ScheduleResource.SubmissionDetails.SameExecutionProfileAsTriggerMatter"));
            schedule.setExecutionProfileId(null);
            schedule.setSameExecutionProfileAsTriggerMatter(true);
        }
        else if (schedule.getExecutionProfileId() != null)
        {
            schedule.setSameExecutionProfileAsTriggerMatter(false);
            ExecutionProfileModel executionProfile =  schedulerApplication.getExecutionProfileResource()
                    .getExecutionProfile(schedule.getExecutionProfileId());
            if (details.length() > 0) details.append("\n");
            // An execution profile id that no longer resolves is kept on the schedule, and the
            // audit shows it as unassigned.
            if (executionProfile != null)
            {
                details.append(iu.getFormattedString("ScheduleResource.SubmissionDetails.ExecutionProfile",
                        executionProfile.getName()));
            }
            else
            {
                details.append(iu.getFormattedString("ScheduleResource.SubmissionDetails.ExecutionProfile",
                        iu.getString("JobResource.SubmissionDetails.Unassigned")));
            }
        }

        // Resource pool follows the execution profile pattern: a true flag clears the id, and an
        // id that does not resolve is kept but audited as unassigned.
        if (schedule.getSameResourcePoolIdAsTriggerMatter() != null && schedule.getSameResourcePoolIdAsTriggerMatter())
        {
            if (details.length() > 0) details.append("\n");
            details.append(iu.getString("ScheduleResource.SubmissionDetails.SameResourcePoolAsTrigger"));
            schedule.setResourcePoolId(null);
            schedule.setSameResourcePoolIdAsTriggerMatter(true);
        }
        else if (schedule.getResourcePoolId() != null)
        {
            schedule.setSameResourcePoolIdAsTriggerMatter(false);
            ResourcePoolModel resourcePool = schedulerApplication.getResourcePoolResource()
                    .getResourcePool(schedule.getResourcePoolId());
            if (details.length() > 0) details.append("\n");
            if (resourcePool != null)
            {
                details.append(iu.getFormattedString("ScheduleResource.SubmissionDetails.ResourcePool",
                        resourcePool.getName()));
            }
            else
            {
                details.append(iu.getFormattedString("ScheduleResource.SubmissionDetails.ResourcePool",
                        iu.getString("JobResource.SubmissionDetails.Unassigned")));
            }
        }

        // A true flag clears the fixed priority; otherwise a given priority is recorded as is and
        // the flag set to false.
        if (schedule.getSamePriorityAsTriggerMatter() != null && schedule.getSamePriorityAsTriggerMatter())
        {
            if (details.length() > 0) details.append("\n");
            details.append(iu.getString("ScheduleResource.SubmissionDetails.SamePriorityAsTriggerMatter"));
            schedule.setPriority(null);
            schedule.setSamePriorityAsTriggerMatter(true);
        }
        else if (schedule.getPriority() != null)
        {
            schedule.setSamePriorityAsTriggerMatter(false);
            if (details.length() > 0) details.append("\n");
            details.append(iu.getFormattedString("ScheduleResource.SubmissionDetails.Priority",
                    schedule.getPriority()));
        }

        // Every parameter adds an audit line. A masked or protected parameter with a value shows
        // MASKED_VALUE instead; one whose value is null shows the null, since there is nothing to
        // hide.
        List<com.ralravia.automate.utils.models.api.job.Parameter> parameters = schedule.getNonNullSessionParameters();
        for (com.ralravia.automate.utils.models.api.job.Parameter parameter : parameters)
        {
            parameter.normalize();
            if (details.length() > 0) details.append("\n");
            if ((!parameter.isMasked() && !parameter.isProtected()) || parameter.getValue() == null)
            {
                details.append(iu.getFormattedString("ScheduleResource.SubmissionDetails.Parameter",
                        parameter.getFriendlyNameAndName(), parameter.getValue()));
            }
            else
            {
                details.append(iu.getFormattedString("ScheduleResource.SubmissionDetails.Parameter",
                        parameter.getFriendlyNameAndName(), com.ralravia.automate.utils.workflow.Parameter.MASKED_VALUE));
            }
        }

        // Permissions are computed again because the steps above may have cleared client, matter,
        // workflow, profile, pool or priority, and SUBMIT_JOB must hold on the schedule as it will
        // be stored.
        result = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, schedule);
        // Check permissions
        if (!(user instanceof SystemBearerUser) && !result.getUserPermissions().contains(Permission.SUBMIT_JOB))
        {
            ExceptionUtils.logUserDoesNotHavePermissions(user.toString(), result);
            return ExceptionUtils.toResponse("userDoesNotHavePermissions", (Map<String, String>) null, Response.Status.FORBIDDEN);
        }

        try
        {
            // Validation runs again on the final schedule, after the same-as-trigger flags may
            // have cleared the library workflow id.
            validateScheduleParameters(user, schedule);
        }
        catch (ParameterException e)
        {
            return ExceptionUtils.toResponse("invalidParameters", new HashMap<String, String>()
            {{
                put("exception", e.getLocalizedMessage());
            }});
        }

        // Encrypt sensitive data such as passwords or keys
        Schedule encryptedSchedule = schedule.clone();
        // Encryption works on the clone, which is the object handed to the DAO; the object put
        // into the map is never passed to encryption here, and it is the one used for the webhook
        // event below.
        encryptSensitiveData(encryptedSchedule);

        // Add it to the local cache and persist it
        this.schedules.put(schedule.getId(), schedule);
        // The map is updated before the store; the DAO call is the last step that changes data
        // before the audit event.
        this.schedulerApplication.getJobsDao().addSchedule(encryptedSchedule);

        // Store the audit event in case there's anything to store on the trail
        if (details.length() > 0)
        {
            // The audit event gets its own random id and records the schedule id, UTC
            // milliseconds, user name, event type, joined details and the caller's remote IP
            // addresses; it is skipped when no detail line was produced.
            schedulerApplication.getAuditLogDao().addAuditEvent(new AuditEvent(UidUtils.getRandom(), schedule.getId(),
                    new DateTime(DateTimeZone.UTC).getMillis(), user.getName(),
                    EventType.Type.SCHEDULE_ADDED, details.toString(),
                    ResourceUtils.getRemoteIpAddresses(request)));
        }

        // Trigger webhook event
        Schedule eventResult = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, schedule);
        // The event copy gets its URL from the event's own permissions, and its keys cleared,
        // before the webhook worker receives it.
        setScheduleUrl(request, uriInfo, eventResult);
        this.schedulerApplication.getWebhookWorker().triggerEvent(EventType.Type.SCHEDULE_ADDED, eventResult, user.getName());

        // Obfuscate any sensitive data before sharing it to the API
        for (com.ralravia.automate.utils.models.api.job.Parameter parameterModel : result.getNonNullSessionParameters())
        {
            // Protected or masked values in the response object are blanked so they are never
            // echoed back; null or empty values stay as they are.
            parameterModel.normalize();
            if ((parameterModel.isProtected() || parameterModel.isMasked()) && parameterModel.getValue() != null
                    && parameterModel.getValue().length() > 0)
            {
                parameterModel.setValue(null);
            }
        }
        // Done last, after the permission checks that produced result, because setScheduleUrl
        // reads the permissions held on the object.
        setScheduleUrl(request, uriInfo, result);

        // Return the newly added schedule
        return Response.status(Response.Status.OK)
                .type(MediaType.APPLICATION_JSON_TYPE)
                .entity(result)
                .build();
    }

    /**
     * Prepares a webhook trigger for output. For a schedule whose permissions include SUBMIT_JOB,
     * the URL becomes the base URI followed by "webhook/", the schedule id, "/" and the access
     * key, so id 7 and key K give base + "webhook/7/K"; otherwise the URL is null. The access key
     * is then cleared, and a non-empty signature key too, so neither leaves the server in a
     * response. The URL has to be built before the key is cleared, and userPermissions must
     * already be set. Schedules without a webhook trigger are left unchanged.
     */
    private void setScheduleUrl(HttpServletRequest request, UriInfo uriInfo, Schedule schedule)
    {
        if (schedule.getWebhookTrigger() != null)
        {
            if (schedule.getUserPermissions().contains(Permission.SUBMIT_JOB))
                schedule.getWebhookTrigger().setUrl(ResourceUtils.getBaseUri(request, uriInfo)
                        + "webhook/" + schedule.getId() + "/" + schedule.getWebhookTrigger().getAccessKey());
            else
                schedule.getWebhookTrigger().setUrl(null);
            schedule.getWebhookTrigger().setAccessKey(null);
            if (schedule.getWebhookTrigger().getSignatureKey() != null && schedule.getWebhookTrigger().getSignatureKey().length() > 0)
                schedule.getWebhookTrigger().setSignatureKey(null);
        }
    }

    /**
     * Copies a schedule's id, name, description, matter, library workflow, parameters, priority,
     * resource pool and execution profile onto a new JobModel, so the job resource's reference
     * checks and parameter validation, which work on jobs, can be run on a schedule. Only the
     * fields set here reach those checks.
     */
    private JobModel getScheduleDummyJob(Schedule schedule)
    {
        JobModel dummyJob = new JobModel();
        dummyJob.setScheduleId(schedule.getId());
        dummyJob.setName(schedule.getName());
        dummyJob.setNotes(schedule.getDescription());
        dummyJob.setMatterId(schedule.getMatterId());
        dummyJob.setLibraryWorkflowId(schedule.getLibraryWorkflowId());
        dummyJob.setSessionParameters(schedule.getNonNullSessionParameters());
        dummyJob.setPriority(schedule.getPriority());
        dummyJob.setResourcePoolId(schedule.getResourcePoolId());
        dummyJob.setExecutionProfileId(schedule.getExecutionProfileId());
        return dummyJob;
    }

    /**
     * Skips validation when the workflow is taken from the trigger matter, since the schedule then
     * holds no library workflow id; a null flag counts as false, so validation runs. A
     * ParameterException from the job resource's validation propagates to the caller.
     */
    private void validateScheduleParameters(BearerUser user, Schedule schedule) throws ParameterException
    {
        // Validate Schedule Parameters
        if (!Boolean.TRUE.equals(schedule.getSameWorkflowTemplateAsTriggerMatter())) {
            schedulerApplication.getJobResource().validateWorkflowSessionParameters(user, getScheduleDummyJob(schedule));
        }
    }

    /**
     * Returns a schedule's runs, newest first and cut to the configured maximum, to callers with
     * VIEW or any SystemBearerUser; an unknown id answers 400 with invalidScheduleId. Each run
     * that has a job id is refreshed from that job's current details. The ETag is a hash of the
     * final list, so the freshness check happens only after the DAO read and every job lookup have
     * been done.
     */
    @Operation(
        tags = "Schedules",
        operationId = "GetScheduleRuns",
        summary = "Get Schedule Runs",
        description = "Get the historical runs of the schedule with the specified ID",
        responses = {
            @ApiResponse(
                description = "The list of runs",
                content = @Content(
                    array = @ArraySchema(
                            schema = @Schema(implementation = Run.class)
                    )
                )
            ),
            @ApiResponse(
                responseCode = "404",
                description = "The schedule with the specified ID does not exist"
            )
        }
    )
    @SecurityRequirement(name = "Bearer_Token")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/{scheduleId}/runs")
    @GET
    public Response getRunsDetails(@Parameter(hidden = true) @Auth BearerUser user,
                                   @Parameter(hidden = true) @Context HttpServletRequest request,
                                   @Parameter(description = "The ID of the schedule for which to get the runs") @PathParam("scheduleId") String scheduleId)
    {
        schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER_STANDARD);

        if (LOGGER.isDebugEnabled()) LOGGER.debug("Received request to get runs for scheduleId id " + scheduleId);

        Schedule originalSchedule = schedules.get(scheduleId);
        if (originalSchedule == null)
        {
            return ExceptionUtils.toResponse("invalidScheduleId", (Map<String, String>) null, Response.Status.BAD_REQUEST);
        }

        Schedule result = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, originalSchedule);
        // Check schedule permissions
        if (!(user instanceof SystemBearerUser) && !result.getUserPermissions().contains(Permission.VIEW))
        {
            ExceptionUtils.logUserDoesNotHavePermissions(user.toString(), result);
            return ExceptionUtils.toResponse("userDoesNotHavePermissions", (Map<String, String>) null, Response.Status.FORBIDDEN);
        }

        List<Run> runs = schedulerApplication.getJobsDao().getScheduleRuns(scheduleId);
        for (Run run : runs)
        {
            String jobId = run.getJobId();
            if (jobId != null)
            {
                // A run whose job has no details left keeps the state, progress and flags stored
                // with it.
                JobDetailsModel jobDetails = schedulerApplication.getJobResource().getJobDetailsModel(jobId, 0);
                if (jobDetails != null)
                {
                    run.setJobState(jobDetails.getSettings().getExecutionState());
                    run.setJobPercentageComplete(jobDetails.getSettings().getPercentageComplete());
                    run.setHasWarnings(jobDetails.getSettings().getHasWarnings());
                    run.setHasSoftErrors(jobDetails.getSettings().getHasSoftErrors());
                }
            }
        }

        // Negating the date sorts in descending order: dates 5, 9 and 7 become 9, 7, 5, newest
        // first.
        runs.sort(Comparator.comparing(o -> -o.getDate()));

        // Removes from the tail, which holds the oldest runs after the sort: with a maximum of 2,
        // the list 9, 7, 5 becomes 9, 7, and a maximum of 0 empties it.
        while (runs.size() > schedulerApplication.getConfiguration().getMaxScheduleRunsDisplay())
        {
            runs.remove(runs.size() - 1);
        }

        // The hash covers the refreshed state of every listed run, so any change in progress or
        // state gives a new ETag.
        String lastHash = ResponseCache.getInstance().hashObject(runs);
        try
        {
            return ResponseCache.getInstance().getResponse(lastHash, request);
        }
        catch (CacheException e)
        {
            // Response cache throws this exception if the content is not "fresh" and we need to re-generate the content
        }

        return Response.status(Response.Status.OK)
                .header(HttpHeaders.ETAG, lastHash)
                .type(MediaType.APPLICATION_JSON_TYPE)
                .entity(runs)
                .build();
    }

    /**
     * Copies a job's current execution state, percentage, warning and soft-error flags and error
     * onto each stored run of its schedule whose job id equals the job's id, and persists each
     * such run. jobModel.getId() must not be null, because equals is called on it; runs with a
     * null job id never match. When the schedule has no run for the job, nothing is written.
     */
    public void updateRunState(JobModel jobModel)
    {
        List<Run> runs = this.schedulerApplication.getJobsDao().getScheduleRuns(jobModel.getScheduleId());
        for (Run run : runs)
        {
            String jobId = run.getJobId();
            if (jobModel.getId().equals(jobId))
            {
                run.setJobState(jobModel.getExecutionState());
                run.setJobPercentageComplete(jobModel.getPercentageComplete());
                run.setHasWarnings(jobModel.getHasWarnings());
                run.setHasSoftErrors(jobModel.getHasSoftErrors());
                run.setError(jobModel.getError());
                schedulerApplication.getJobsDao().updateScheduleRun(run);
            }
        }
    }

    /**
     * Applies a partial update: a null field in the submission leaves the stored value unchanged,
     * and each applied change adds a line to the audit text. All changes are made on a clone of
     * the cached schedule, so a rejection at any step leaves the map and the store untouched; the
     * clone replaces the cached entry only at the end. SUBMIT_JOB is checked both on the schedule
     * as it was and on the schedule as it would become.
     */
    @Operation(
        tags = "Schedules",
        operationId = "UpdateSchedule",
        summary = "Update Schedule",
        description = "Update the schedule with the specified ID",
        responses = {
            @ApiResponse(
                description = "The updated schedule",
                content = @Content(
                    schema = @Schema(implementation = Schedule.class)
                )
            )
        }
    )
    @SecurityRequirement(name = "Bearer_Token")
    @Path("/{scheduleId}")
    @PUT
    public Response updateSchedule(@Parameter(hidden = true) @Auth BearerUser user,
                                   @Parameter(hidden = true) @Context HttpServletRequest request,
                                   @Parameter(hidden = true) @Context UriInfo uriInfo,
                                   @Parameter(description = "The ID of the schedule to update") @PathParam("scheduleId") String scheduleId,
                                   @Parameter(
                                       description = "The information to update the schedule with",
                                       schema = @Schema(implementation = ScheduleSubmission.class)
                                   ) Schedule schedule)
    {
        schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER_STANDARD);

        Schedule originalSchedule = schedules.get(scheduleId);
        if (originalSchedule == null)
        {
            // An unknown id answers 400 with invalidScheduleId.
            return ExceptionUtils.toResponse("invalidScheduleId", (Map<String, String>) null, Response.Status.BAD_REQUEST);
        }
        // Cloning before any change keeps the cached object intact until every check below has
        // passed.
        originalSchedule = originalSchedule.clone();
        Schedule result = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, originalSchedule);
        // Check schedule permissions
        if (!(user instanceof SystemBearerUser) && !result.getUserPermissions().contains(Permission.SUBMIT_JOB))
        {
            ExceptionUtils.logUserDoesNotHavePermissions(user.toString(), result);
            return ExceptionUtils.toResponse("userDoesNotHavePermissions", (Map<String, String>) null, Response.Status.FORBIDDEN);
        }

        StringBuilder details = new StringBuilder();
        // Check for existing name
        if (schedule.getName() != null && !schedule.getName().equals(originalSchedule.getName()))
        {
            // Only runs when the name actually changes. Skipping the schedule's own id lets it
            // keep its name, and the match is exact, so a change of case alone is allowed.
            for (Schedule existingSchedule : this.schedules.values())
            {
                if (!existingSchedule.getId().equals(scheduleId)
                        && schedule.getName().equals(existingSchedule.getName()))
                {
                    return ExceptionUtils.toResponse("scheduleSameNameExists", (Map<String, String>) null,
                            Response.Status.BAD_REQUEST);
                }
            }
            originalSchedule.setName(schedule.getName());
            if (details.length() > 0) details.append("\n");
            details.append(iu.getFormattedString("ScheduleResource.SubmissionDetails.Name", schedule.getName()));
        }

        // Starting to update resource properties
        if (schedule.getEnabled() != null && !schedule.getEnabled().equals(originalSchedule.getEnabled()))
        {
            // Enabled is written and audited only when it differs from the stored value, and
            // unlike in addSchedule a change to false is recorded too.
            originalSchedule.setEnabled(schedule.getEnabled());
            if (details.length() > 0) details.append("\n");
            details.append(iu.getFormattedString("ScheduleResource.SubmissionDetails.Enabled",
                    schedule.getEnabled()));
        }
        if (schedule.getDescription() != null && !schedule.getDescription().equals(originalSchedule.getDescription()))
        {
            originalSchedule.setDescription(schedule.getDescription());
            if (details.length() > 0) details.append("\n");
            details.append(iu.getFormattedString("ScheduleResource.SubmissionDetails.Description",
                    schedule.getDescription()));
        }
        if (schedule.getConditions() != null && !schedule.getConditions().equals(originalSchedule.getConditions()))
        {
            originalSchedule.setConditions(schedule.getConditions());
            if (details.length() > 0) details.append("\n");
            details.append(iu.getString("ScheduleResource.SubmissionDetails.Conditions"));
        }
        if (schedule.getScheduleTrigger() != null && !schedule.getScheduleTrigger().equals(originalSchedule.getScheduleTrigger()))
        {
            // Trigger branches run in the order schedule, event, webhook, and each clears the
            // other two, so when a submission carries several, the last one applied wins: webhook
            // over event over schedule. Resubmitting a trigger equal to the stored one changes
            // nothing.
            originalSchedule.setEventTrigger(null);
            originalSchedule.setWebhookTrigger(null);
            originalSchedule.setScheduleTrigger(schedule.getScheduleTrigger());
            if (details.length() > 0) details.append("\n");
            details.append(iu.getString("ScheduleResource.SubmissionDetails.ScheduleTrigger"));
        }
        if (schedule.getEventTrigger() != null && !schedule.getEventTrigger().equals(originalSchedule.getEventTrigger()))
        {
            originalSchedule.setScheduleTrigger(null);
            originalSchedule.setWebhookTrigger(null);
            originalSchedule.setEventTrigger(schedule.getEventTrigger());
            if (details.length() > 0) details.append("\n");
            details.append(iu.getString("ScheduleResource.SubmissionDetails.EventTrigger"));
        }
        if (schedule.getWebhookTrigger() != null)
        {
            // Any webhook object in the submission, even an empty one, makes the schedule
            // webhook-triggered and clears the other two triggers.
            originalSchedule.setScheduleTrigger(null);
            originalSchedule.setEventTrigger(null);
            // Switching to webhook creates a fresh trigger with a server-generated access key,
            // while an existing trigger keeps its key; an access key in the submission is never
            // copied.
            if (originalSchedule.getWebhookTrigger() == null)
            {
                originalSchedule.setWebhookTrigger(new WebhookTrigger());
                originalSchedule.getWebhookTrigger().setAccessKey(SecurityUtils.getSecureRandomSecret());
                details.append(iu.getString("ScheduleResource.SubmissionDetails.WebhookTrigger"));
            }
            // Each webhook field is copied only when submitted and different from the stored
            // value, so a null field keeps the stored setting.
            if (schedule.getWebhookTrigger().getHttpVerb() != null
                    && !schedule.getWebhookTrigger().getHttpVerb().equals(originalSchedule.getWebhookTrigger().getHttpVerb()))
            {
                originalSchedule.getWebhookTrigger().setHttpVerb(schedule.getWebhookTrigger().getHttpVerb());
                if (details.length() > 0) details.append("\n");
                details.append(iu.getFormattedString("ScheduleResource.SubmissionDetails.WebhookVerb",
                        schedule.getWebhookTrigger().getHttpVerb()));
            }
            // A new signature key replaces the stored one and is audited by label only, so the key
            // itself never appears in the audit text.
            if (schedule.getWebhookTrigger().getSignatureKey() != null
                    && !schedule.getWebhookTrigger().getSignatureKey().equals(originalSchedule.getWebhookTrigger().getSignatureKey()))
            {
                originalSchedule.getWebhookTrigger().setSignatureKey(schedule.getWebhookTrigger().getSignatureKey());
                if (details.length() > 0) details.append("\n");
                details.append(iu.getString("ScheduleResource.SubmissionDetails.SignatureKey"));
            }
            // Header, body and response code changes are applied without adding any audit line.
            if (schedule.getWebhookTrigger().getHeaders() != null
                    && !schedule.getWebhookTrigger().getHeaders().equals(originalSchedule.getWebhookTrigger().getHeaders()))
            {
                originalSchedule.getWebhookTrigger().setHeaders(schedule.getWebhookTrigger().getHeaders());
            }
            if (schedule.getWebhookTrigger().getBody() != null
                    && !schedule.getWebhookTrigger().getBody().equals(originalSchedule.getWebhookTrigger().getBody()))
            {
                originalSchedule.getWebhookTrigger().setBody(schedule.getWebhookTrigger().getBody());
            }
            if (schedule.getWebhookTrigger().getResponseCode() != null
                    && !schedule.getWebhookTrigger().getResponseCode().equals(originalSchedule.getWebhookTrigger().getResponseCode()))
            {
                originalSchedule.getWebhookTrigger().setResponseCode(schedule.getWebhookTrigger().getResponseCode());
            }
        }
        // Taking the matter from the trigger clears both client and matter ids.
        if (schedule.getSameMatterAsTriggerMatter() != null && schedule.getSameMatterAsTriggerMatter())
        {
            if (details.length() > 0) details.append("\n");
            details.append(iu.getString("ScheduleResource.SubmissionDetails.SameMatterAsTrigger"));
            originalSchedule.setSameMatterAsTriggerMatter(true);
            originalSchedule.setClientId(null);
            originalSchedule.setMatterId(null);
        }
        else if (schedule.getMatterId() != null)
        {
            // The flag is copied as submitted, which here can only be false or null.
            originalSchedule.setSameMatterAsTriggerMatter(schedule.getSameMatterAsTriggerMatter());
            // Re-sending the current matter id does nothing. A different id is stored even if the
            // lookup returns null; in that case the client id and the audit text are left as they
            // were.
            if (!schedule.getMatterId().equals(originalSchedule.getMatterId()))
            {
                Matter matter = schedulerApplication.getClientResource().getMatter(schedule.getMatterId());
                originalSchedule.setMatterId(schedule.getMatterId());
                if (matter != null)
                {
                    Client client = schedulerApplication.getClientResource().getClient(matter.getClientId());
                    originalSchedule.setClientId(matter.getClientId());
                    if (details.length() > 0) details.append("\n");
                    details.append(iu.getFormattedString("ScheduleResource.SubmissionDetails.Matter",
                            matter.getName()));
                    details.append("\n");
                    details.append(iu.getFormattedString("ScheduleResource.SubmissionDetails.Client",
                            client.getName()));
                }
            }
        }
        else if (schedule.getSameMatterAsTriggerMatter() != null)
        {
            // Reached when no matter id is given and the flag is false: the schedule becomes
            // unassigned. When both the flag and the matter id are null, matter and client are
            // left untouched.
            originalSchedule.setSameMatterAsTriggerMatter(schedule.getSameMatterAsTriggerMatter());
            originalSchedule.setMatterId(null);
            originalSchedule.setClientId(null);
            if (details.length() > 0) details.append("\n");
            details.append(iu.getFormattedString("ScheduleResource.SubmissionDetails.Matter",
                    iu.getString("JobResource.SubmissionDetails.Unassigned")));
            details.append("\n");
            details.append(iu.getFormattedString("ScheduleResource.SubmissionDetails.Client",
                    iu.getString("JobResource.SubmissionDetails.Unassigned")));
        }

        // A true flag clears the library and workflow ids, matching what normalizeSchedule
        // enforces.
        if (schedule.getSameWorkflowTemplateAsTriggerMatter() != null && schedule.getSameWorkflowTemplateAsTriggerMatter())
        {
            if (details.length() > 0) details.append("\n");
            details.append(iu.getString("ScheduleResource.SubmissionDetails.SameWorkflowTemplateAsTrigger"));
            originalSchedule.setSameWorkflowTemplateAsTriggerMatter(true);
            originalSchedule.setLibraryWorkflowId(null);
            originalSchedule.setLibraryId(null);
        }
        else if (schedule.getLibraryWorkflowId() != null && !schedule.getLibraryWorkflowId().equals(originalSchedule.getLibraryWorkflowId()))
        {
            originalSchedule.setSameWorkflowTemplateAsTriggerMatter(false);
            // A different workflow id is stored even when the lookup returns null; then the
            // library id is left as it was and no audit line is written.
            Workflow workflowModel = schedulerApplication.getLibraryResource().getLibraryWorkflow(schedule.getLibraryWorkflowId());
            originalSchedule.setLibraryWorkflowId(schedule.getLibraryWorkflowId());
            if (workflowModel != null)
            {
                WorkflowLibrary workflowLibrary = schedulerApplication.getLibraryResource()
                        .getWorkflowLibrary(workflowModel.getLibraryId());
                originalSchedule.setLibraryId(workflowModel.getLibraryId());
                if (details.length() > 0) details.append("\n");
                details.append(iu.getFormattedString("ScheduleResource.SubmissionDetails.WorkflowTemplate",
                        workflowModel.getName()));
                details.append("\n");
                details.append(iu.getFormattedString("ScheduleResource.SubmissionDetails.Library",
                        workflowLibrary.getName()));
            }
        }

        // Unlike addSchedule, the execution profile, resource pool and priority branches act only
        // when the submitted value differs from the stored one, so re-sending unchanged values
        // adds no audit line.
        if (schedule.getSameExecutionProfileAsTriggerMatter() != null && schedule.getSameExecutionProfileAsTriggerMatter())
        {
            if (details.length() > 0) details.append("\n");
            details.append(iu.getString("ScheduleResource.SubmissionDetails.SameExecutionProfileAsTriggerMatter"));
            originalSchedule.setExecutionProfileId(null);
            originalSchedule.setSameExecutionProfileAsTriggerMatter(true);
        }
        else if (schedule.getExecutionProfileId() != null && !schedule.getExecutionProfileId().equals(originalSchedule.getExecutionProfileId()))
        {
            originalSchedule.setSameExecutionProfileAsTriggerMatter(false);
            ExecutionProfileModel executionProfile =  schedulerApplication.getExecutionProfileResource()
                    .getExecutionProfile(schedule.getExecutionProfileId());
            originalSchedule.setExecutionProfileId(schedule.getExecutionProfileId());
            if (details.length() > 0) details.append("\n");
            if (executionProfile != null)
            {
                details.append(iu.getFormattedString("ScheduleResource.SubmissionDetails.ExecutionProfile",
                        executionProfile.getName()));
            }
            else
            {
                details.append(iu.getFormattedString("ScheduleResource.SubmissionDetails.ExecutionProfile",
                        iu.getString("JobResource.SubmissionDetails.Unassigned")));
            }
        }

        // A true flag clears the fixed pool; a different pool id is stored, and one that does not
        // resolve is audited as unassigned.
        if (schedule.getSameResourcePoolIdAsTriggerMatter() != null && schedule.getSameResourcePoolIdAsTriggerMatter())
        {
            if (details.length() > 0) details.append("\n");
            details.append(iu.getString("ScheduleResource.SubmissionDetails.SameResourcePoolAsTrigger"));
            originalSchedule.setResourcePoolId(null);
            originalSchedule.setSameResourcePoolIdAsTriggerMatter(true);
        }
        else if (schedule.getResourcePoolId() != null && !schedule.getResourcePoolId().equals(originalSchedule.getResourcePoolId()))
        {
            originalSchedule.setSameResourcePoolIdAsTriggerMatter(false);
            ResourcePoolModel resourcePool = schedulerApplication.getResourcePoolResource()
                    .getResourcePool(schedule.getResourcePoolId());
            originalSchedule.setResourcePoolId(schedule.getResourcePoolId());
            if (details.length() > 0) details.append("\n");
            if (resourcePool != null)
            {
                details.append(iu.getFormattedString("ScheduleResource.SubmissionDetails.ResourcePool",
                        resourcePool.getName()));
            }
            else
            {
                details.append(iu.getFormattedString("ScheduleResource.SubmissionDetails.ResourcePool",
                        iu.getString("JobResource.SubmissionDetails.Unassigned")));
            }
        }

        // A true flag clears the fixed priority; otherwise only a changed priority is written and
        // audited.
        if (schedule.getSamePriorityAsTriggerMatter() != null && schedule.getSamePriorityAsTriggerMatter())
        {
            if (details.length() > 0) details.append("\n");
            details.append(iu.getString("ScheduleResource.SubmissionDetails.SamePriorityAsTriggerMatter"));
            originalSchedule.setPriority(null);
            originalSchedule.setSamePriorityAsTriggerMatter(true);
        }
        else if (schedule.getPriority() != null && !schedule.getPriority().equals(originalSchedule.getPriority()))
        {
            originalSchedule.setSamePriorityAsTriggerMatter(false);
            originalSchedule.setPriority(schedule.getPriority());
            if (details.length() > 0) details.append("\n");
            details.append(iu.getFormattedString("ScheduleResource.SubmissionDetails.Priority",
                    schedule.getPriority()));
        }

        // A null parameter list keeps the stored parameters; a non-null one, even an empty list,
        // replaces them completely.
        if (schedule.getSessionParameters() != null)
        {
            List<com.ralravia.automate.utils.models.api.job.Parameter> originalParameters = originalSchedule.getNonNullSessionParameters();
            Map<String, com.ralravia.automate.utils.models.api.job.Parameter> originalParametersMap = new HashMap<>();
            for (com.ralravia.automate.utils.models.api.job.Parameter originalParameter : originalParameters)
            {
                // Stored parameters are looked up by name; with duplicate names the last one wins.
                originalParametersMap.put(originalParameter.getName(), originalParameter);
            }

            List<com.ralravia.automate.utils.models.api.job.Parameter> parameters = schedule.getSessionParameters();
            for (com.ralravia.automate.utils.models.api.job.Parameter parameter : parameters)
            {
                parameter.normalize();
                // No parameter value provided for masked or protected parameter, keep old value
                if ((parameter.isMasked() || parameter.isProtected()) && parameter.getValue() == null)
                {
                    // Responses never carry masked or protected values, so a client sending one
                    // back without a value keeps the stored value of the same name; with no stored
                    // match the value stays null.
                    com.ralravia.automate.utils.models.api.job.Parameter originalParameter = originalParametersMap.get(parameter.getName());
                    if (originalParameter != null)
                    {
                        parameter.setValue(originalParameter.getValue());
                    }
                }
                // New masked or protected value provided, add to details
                if ((parameter.isMasked() || parameter.isProtected()) && parameter.getValue() != null)
                {
                    // No comparison is made for masked or protected parameters, so each one with a
                    // value gets an audit line showing MASKED_VALUE, even when it is unchanged.
                    if (details.length() > 0) details.append("\n");
                    details.append(iu.getFormattedString("ScheduleResource.SubmissionDetails.Parameter",
                            parameter.getFriendlyNameAndName(), com.ralravia.automate.utils.workflow.Parameter.MASKED_VALUE));
                }
                // Modifiable parameter and new value, add to details
                if (!parameter.isMasked() && !parameter.isProtected())
                {
                    // A modifiable parameter is audited only when new or changed: stored X=1 and
                    // sent X=1 adds no line, sent X=2 adds one, and a name with no stored match is
                    // always recorded.
                    com.ralravia.automate.utils.models.api.job.Parameter originalParameter = originalParametersMap.get(parameter.getName());
                    if (originalParameter != null && Objects.equals(parameter.getValue(), originalParameter.getValue()))
                    {
                        continue;
                    }
                    if (details.length() > 0) details.append("\n");
                    details.append(iu.getFormattedString("ScheduleResource.SubmissionDetails.Parameter",
                            parameter.getFriendlyNameAndName(), parameter.getValue()));
                }
            }

            // The submitted list, with restored masked values, becomes the parameter list;
            // parameters left out of the submission are removed.
            originalSchedule.setSessionParameters(parameters);
        }

        // Modification stamps are set on every successful path, even when the audit details are
        // empty.
        originalSchedule.setLastModifiedBy(user.getName());
        originalSchedule.setLastModifiedByUserId(user.getId());
        originalSchedule.setLastModifiedDate(new DateTime(DateTimeZone.UTC).getMillis());

        // Post update permissions check
        result = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, originalSchedule);
        // Checked on the updated schedule, so a caller cannot move a schedule to a client, matter
        // or workflow where they lack SUBMIT_JOB.
        if (!(user instanceof SystemBearerUser) && !result.getUserPermissions().contains(Permission.SUBMIT_JOB))
        {
            ExceptionUtils.logUserDoesNotHavePermissions(user.toString(), result);
            return ExceptionUtils.toResponse("userDoesNotHavePermissions", (Map<String, String>) null, Response.Status.FORBIDDEN);
        }

        // Check client, matter, library and workflow
        Response errorResponse = schedulerApplication.getJobResource().getClientMatterLibraryWorkflowError(getScheduleDummyJob(originalSchedule));
        // Reference checks run on the updated schedule, so a newly given matter or workflow id
        // that does not resolve is rejected here.
        if (errorResponse != null)
        {
            return errorResponse;
        }

        try
        {
            // Parameter validation also uses the updated schedule, and is skipped when the
            // workflow now comes from the trigger matter.
            validateScheduleParameters(user, originalSchedule);
        }
        catch (ParameterException e)
        {
            return ExceptionUtils.toResponse("invalidParameters", new HashMap<String, String>()
            {{
                put("exception", e.getLocalizedMessage());
            }});
        }

        // Encrypt sensitive data such as passwords or keys
        Schedule encryptedSchedule = originalSchedule.clone();
        // The store only receives the encrypted clone; the audit event that follows is written
        // even when details is empty, unlike in addSchedule.
        encryptSensitiveData(encryptedSchedule);

        // Store the audit event
        schedulerApplication.getAuditLogDao().addAuditEvent(new AuditEvent(UidUtils.getRandom(), scheduleId,
                new DateTime(DateTimeZone.UTC).getMillis(), user.getName(),
                EventType.Type.SCHEDULE_MODIFIED, details.toString(), ResourceUtils.getRemoteIpAddresses(request)));

        // Update schedule locally and in database
        schedules.put(originalSchedule.getId(), originalSchedule);
        // The map is updated before the store, and the cache key is reset right after so
        // getSchedules builds a new ETag.
        this.schedulerApplication.getJobsDao().updateSchedule(encryptedSchedule);

        ResponseCache.getInstance().resetKeyId(CacheKey.SCHEDULES, "");

        // Do not show masked or protected parameters
        for (com.ralravia.automate.utils.models.api.job.Parameter parameterModel : result.getNonNullSessionParameters())
        {
            // Only the response object is blanked, after the store update, so stored and cached
            // values are not affected by this loop.
            parameterModel.normalize();
            if ((parameterModel.isProtected() || parameterModel.isMasked()) && parameterModel.getValue() != null
                    && parameterModel.getValue().length() > 0)
            {
                parameterModel.setValue(null);
            }
        }

        // Trigger webhook event
        Schedule eventResult = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, originalSchedule);
        // The event copy gets its URL built, and its keys cleared, before the webhook worker
        // receives it.
        setScheduleUrl(request, uriInfo, eventResult);
        this.schedulerApplication.getWebhookWorker().triggerEvent(EventType.Type.SCHEDULE_MODIFIED, eventResult,
                user.getName());

        // Done last so the response carries the URL chosen by the post-update permissions.
        setScheduleUrl(request, uriInfo, result);
        return Response.status(Response.Status.OK)
                .type(MediaType.APPLICATION_JSON_TYPE)
                .entity(result)
                .build();
    }

    /**
     * Encrypts a schedule in place for storage: webhook keys through encryptKeys and protected or
     * masked parameter values through encryptSensitiveParameters. addSchedule and updateSchedule
     * call it on a clone, not on the cached schedule.
     */
    public void encryptSensitiveData(Schedule schedule)
    {
        encryptKeys(schedule);
        encryptSensitiveParameters(schedule.getNonNullSessionParameters());
    }

    /**
     * Clears the URL first, since setScheduleUrl derives it from the id and access key on output,
     * then encrypts whichever of the access and signature keys are present. If the encryptor
     * throws IOException, both keys are set to null, including one already encrypted, so the
     * stored trigger has no keys; on the next load normalizeSchedule then marks it with the
     * re-create warning.
     */
    public void encryptKeys(Schedule schedule)
    {
        if (schedule.getWebhookTrigger() != null)
        {
            try
            {
                schedule.getWebhookTrigger().setUrl(null);

                if (schedule.getWebhookTrigger().getAccessKey() != null)
                {
                    String encryptedValue = schedulerApplication.getEncryptor()
                            .encrypt(schedule.getWebhookTrigger().getAccessKey());
                    schedule.getWebhookTrigger().setAccessKey(encryptedValue);
                }
                if (schedule.getWebhookTrigger().getSignatureKey() != null)
                {
                    String encryptedValue = schedulerApplication.getEncryptor()
                            .encrypt(schedule.getWebhookTrigger().getSignatureKey());
                    schedule.getWebhookTrigger().setSignatureKey(encryptedValue);
                }
            }
            catch (IOException e)
            {
                LOGGER.error("Cannot encrypt keys", e);
                schedule.getWebhookTrigger().setAccessKey(null);
                schedule.getWebhookTrigger().setSignatureKey(null);
            }
        }
    }

    /**
     * Encrypts non-empty values of protected or masked parameters in place; null and empty values
     * and ordinary parameters are left unchanged. After an error is logged, a parameter whose
     * encryption fails gets a null value rather than keeping its plain text.
     */
    public void encryptSensitiveParameters(List<com.ralravia.automate.utils.models.api.job.Parameter> parameters)
    {
        // Encrypt any protected or masked parameter values
        for (com.ralravia.automate.utils.models.api.job.Parameter parameterModel : parameters)
        {
            parameterModel.normalize();
            if ((parameterModel.isProtected() || parameterModel.isMasked()) && parameterModel.getValue() != null
                    && parameterModel.getValue().length() > 0)
            {
                String encryptedParameter = "";
                try
                {
                    encryptedParameter = schedulerApplication.getEncryptor().encrypt(parameterModel.getValue());
                    parameterModel.setValue(encryptedParameter);
                }
                catch (IOException e)
                {
                    LOGGER.error("Cannot encrypt parameter " + parameterModel.getName(), e);
                    parameterModel.setValue(null);
                }
            }
        }
    }

    /**
     * Reverses encryptKeys on a loaded schedule, decrypting whichever keys are present. On
     * IOException both keys become null, and normalizeSchedule, which initializeSchedulesFromStore
     * runs next, turns the null access key into the re-create warning.
     */
    public void decryptKeys(Schedule schedule)
    {
        if (schedule.getWebhookTrigger() != null)
        {
            try
            {
                if (schedule.getWebhookTrigger().getAccessKey() != null)
                {
                    String decryptedValue = schedulerApplication.getEncryptor()
                            .decrypt(schedule.getWebhookTrigger().getAccessKey());
                    schedule.getWebhookTrigger().setAccessKey(decryptedValue);
                }
                if (schedule.getWebhookTrigger().getSignatureKey() != null)
                {
                    String decryptedValue = schedulerApplication.getEncryptor()
                            .decrypt(schedule.getWebhookTrigger().getSignatureKey());
                    schedule.getWebhookTrigger().setSignatureKey(decryptedValue);
                }
            }
            catch (IOException e)
            {
                LOGGER.error("Cannot decrypt keys", e);
                schedule.getWebhookTrigger().setAccessKey(null);
                schedule.getWebhookTrigger().setSignatureKey(null);
            }
        }
    }

    /**
     * Decrypts non-empty protected or masked values in place, normalising each parameter first
     * just as the encrypting side does. A failed decryption only logs a warning and leaves the
     * stored text as the value, unlike a key failure, which clears the keys.
     */
    public void decryptSensitiveParameters(List<com.ralravia.automate.utils.models.api.job.Parameter> parameters)
    {
        for (com.ralravia.automate.utils.models.api.job.Parameter parameterModel : parameters)
        {
            parameterModel.normalize();
            if ((parameterModel.isProtected() || parameterModel.isMasked()) && parameterModel.getValue() != null
                    && parameterModel.getValue().length() > 0)
            {
                String decryptedParameter = "";
                try
                {
                    decryptedParameter = schedulerApplication.getEncryptor().decrypt(parameterModel.getValue());
                    parameterModel.setValue(decryptedParameter);
                }
                catch (IOException e)
                {
                    LOGGER.warn("Cannot decrypt parameter " + parameterModel.getName(), e);
                }
            }
        }
    }

    /**
     * Deletes a schedule for callers holding MODIFY or MODIFY_CHILDREN, or any SystemBearerUser;
     * SUBMIT_JOB is not what is checked here. An unknown id answers 404 with the id in the
     * message. The map entry, the stored schedule and its run history are removed in that order,
     * the SCHEDULES cache key is reset, and a SCHEDULE_DELETED webhook event carries the removed
     * schedule.
     */
    @Operation(
        tags = "Schedules",
        operationId = "DeleteSchedule",
        summary = "Delete Schedule",
        description = "Delete the schedule with the specified ID",
        responses = {
            @ApiResponse(
                description = "The deletion status",
                content = @Content(
                    schema = @Schema(implementation = ResponseStatus.class)
                )
            ),
            @ApiResponse(
                responseCode = "404",
                description = "Cannot find schedule with the specified ID"
            )
        }
    )
    @SecurityRequirement(name = "Bearer_Token")
    @Path("/{scheduleId}")
    @DELETE
    public Response deleteSchedule(@Parameter(hidden = true) @Auth BearerUser user,
                                   @Parameter(hidden = true) @Context HttpServletRequest request,
                                   @Parameter(hidden = true) @Context UriInfo uriInfo,
                                   @Parameter(description = "The ID of the schedule to delete") @PathParam("scheduleId") String scheduleId)
    {
        schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER_STANDARD);

        Schedule deletedSchedule = schedules.get(scheduleId);
        if (deletedSchedule == null)
            return ExceptionUtils.toResponse("scheduleNotFound", new HashMap<String, String>()
            {{
                put("scheduleId", scheduleId);
            }}, Response.Status.NOT_FOUND);

        // Permissions are computed on the cached object before it is removed.
        Schedule result = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, deletedSchedule);
        // Check Schedule Resource permissions
        if (!(user instanceof SystemBearerUser) && !result.getUserPermissions().contains(Permission.MODIFY) && !result.getUserPermissions().contains(Permission.MODIFY_CHILDREN))
        {
            ExceptionUtils.logUserDoesNotHavePermissions(user.toString(), result);
            return ExceptionUtils.toResponse("userDoesNotHavePermissions", (Map<String, String>) null, Response.Status.FORBIDDEN);
        }

        // Removing from the map first takes the schedule out of every listing and lookup before
        // the store is changed.
        schedules.remove(scheduleId);
        this.schedulerApplication.getJobsDao().deleteSchedule(scheduleId);
        this.schedulerApplication.getJobsDao().deleteScheduleRuns(scheduleId);

        ResponseCache.getInstance().resetKeyId(CacheKey.SCHEDULES, "");

        // Trigger webhook event
        Schedule eventResult = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, deletedSchedule);
        // The event copy gets its URL from the caller's permissions, and its keys cleared, before
        // the webhook worker receives it.
        setScheduleUrl(request, uriInfo, eventResult);
        this.schedulerApplication.getWebhookWorker().triggerEvent(EventType.Type.SCHEDULE_DELETED, eventResult, user.getName());

        return Response.status(Response.Status.OK)
                .type(MediaType.APPLICATION_JSON_TYPE)
                .entity(new TranslationResponseStatus("scheduleDeleted"))
                .build();
    }

    /**
     * Returns a new list of cached schedules whose Enabled is exactly true and whose library
     * workflow id equals workflowId. A null Enabled counts as disabled, and schedules taking their
     * workflow from the trigger matter have a null workflow id and never match. workflowId must
     * not be null, because equals is called on it.
     */
    public Collection<Schedule> getActiveSchedulesUsingWorkflow(String workflowId)
    {
        List<Schedule> schedulesUsingWorkflow = new ArrayList<>();
        for (Schedule schedule : this.schedules.values())
        {
            if (Boolean.TRUE.equals(schedule.getEnabled()) && workflowId.equals(schedule.getLibraryWorkflowId()))
            {
                schedulesUsingWorkflow.add(schedule);
            }
        }
        return schedulesUsingWorkflow;
    }

    /**
     * Brings a schedule to a consistent state: keeps only the schedule trigger when an event
     * trigger is also present, clears each id that a true same-as-trigger flag overrides, and
     * rebuilds the status. For example, a schedule with sameResourcePoolIdAsTriggerMatter true and
     * a pool id set ends up with a null pool id. Webhook triggers are not checked against the
     * other two here; addSchedule and updateSchedule handle that themselves.
     */
    private void normalizeSchedule(Schedule schedule)
    {
        // Prevent both event trigger and schedule trigger existing
        if (schedule.getEventTrigger() != null && schedule.getScheduleTrigger() != null)
        {
            // Of the two triggers, the schedule trigger is the one kept.
            LOGGER.warn("Schedule " + schedule.getId() + " has both an event trigger and a schedule trigger. Clearing out event trigger");
            schedule.setEventTrigger(null);
        }

        // Ensure trigger properties are in sync with their use
        if (BooleanUtils.isTrue(schedule.getSameMatterAsTriggerMatter()))
        {
            schedule.setMatterId(null);
            schedule.setClientId(null);
        }

        if (BooleanUtils.isTrue(schedule.getSameExecutionProfileAsTriggerMatter()))
        {
            schedule.setExecutionProfileId(null);
        }

        if (BooleanUtils.isTrue(schedule.getSameResourcePoolIdAsTriggerMatter()))
        {
            schedule.setResourcePoolId(null);
        }

        if (BooleanUtils.isTrue(schedule.getSamePriorityAsTriggerMatter()))
        {
            schedule.setPriority(null);
        }

        if (BooleanUtils.isTrue(schedule.getSameWorkflowTemplateAsTriggerMatter()))
        {
            schedule.setLibraryId(null);
            schedule.setLibraryWorkflowId(null);
        }

        // Reset the status
        schedule.setStatus(new Status());
        // The status is rebuilt on every call, so a warning from an earlier call does not survive
        // once an access key is present.
        schedule.getStatus().resetOk();

        // A webhook trigger without an access key is what decryptKeys leaves after a failure at
        // load time, and this is where it gets the re-create warning.
        if (schedule.getWebhookTrigger() != null && schedule.getWebhookTrigger().getAccessKey() == null)
        {
            schedule.getStatus().setWarningMessage(iu.getString("Schedule.ReCreate"));
        }
    }
}
