package com.ralravia.automate.scheduler.resources;

import com.ralravia.automate.dropwizard.utils.security.bearer.BearerUser;
import com.ralravia.automate.scheduler.SchedulerApplication;
import com.ralravia.automate.scheduler.utils.WorkflowSerializationUtils;
import com.ralravia.automate.utils.api.internal.permission.Permission;
import com.ralravia.automate.utils.api.response.TranslationResponseStatus;
import com.ralravia.automate.utils.general.ExceptionUtils;
import com.ralravia.automate.utils.general.InternationalizationUtils;
import com.ralravia.automate.utils.general.ResponseUtils;
import com.ralravia.automate.utils.general.SortingUtils;
import com.ralravia.automate.utils.licence.ModuleType;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.models.api.audit.AuditEvent;
import com.ralravia.automate.utils.models.api.general.ConciseObject;
import com.ralravia.automate.utils.models.api.job.Parameter;
import com.ralravia.automate.utils.models.api.workflowlibrary.Workflow;
import com.ralravia.automate.utils.models.api.workflowlibrary.WorkflowLibrary;
import com.ralravia.automate.utils.responsecache.CacheException;
import com.ralravia.automate.utils.responsecache.CacheKey;
import com.ralravia.automate.utils.responsecache.ResponseCache;
import com.ralravia.automate.utils.workflow.ParameterType;
import com.ralravia.automate.utils.workflow.ParameterValueMatchBy;
import com.ralravia.automate.utils.workflow.StaticParameter;
import com.ralravia.automate.workflow.core.execution.operations.ConfigureParametersOperation;
import com.ralravia.automate.workflow.core.execution.operations.Operation;
import com.ralravia.automate.workflow.core.execution.workflow.ImmutableWorkflow;
import com.ralravia.automate.workflow.core.execution.workflow.WorkflowExecution;

import io.dropwizard.auth.Auth;
import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.security.SecurityRequirement;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

import static javax.ws.rs.core.Response.Status.OK;

@Path("/v1/scheduler/library")
@Produces("application/json")
@Consumes("application/json")
public class LibraryResource {
    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(LibraryResource.class);
    private static final InternationalizationUtils iu = InternationalizationUtils.getInstance("SchedulerText");

    private final SchedulerApplication schedulerApplication;
    private Map<String, Workflow> workflows;
    private Map<String, WorkflowLibrary> libraries;
    private Map<String, Map<String, Workflow>> libraryWorkflows;

    /**
     * Constructor for Library resource
     *
     * @param schedulerApplication Application environment
     */
    public LibraryResource(SchedulerApplication schedulerApplication) {
        this.schedulerApplication = schedulerApplication;
        // The maps are filled before the license-based setup that follows.
        initializeLibraryWorkflowsFromStore();

        buildAllowedOperationsForLicense();
    }

    /**
     * Converts raw xml into a workflow containing operations. This is a helper method to get a
     * workflow back with operations.
     *
     * @param workflowXml
     * @return workflow, or null if the xml cannot be opened
     */
    private com.ralravia.automate.workflow.core.execution.workflow.Workflow parseWorkflowXml(String workflowXml) {
        try {
            WorkflowExecution workflowExecution = new WorkflowExecution();

            workflowExecution.openWorkflow(workflowXml);

            return workflowExecution.getWorkflow();
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Loads Libraries and workflows from store
     */
    public void initializeLibraryWorkflowsFromStore() {
        LOGGER.info("Initializing Libraries from store");
        libraries = new HashMap<>();
        libraryWorkflows = new HashMap<>();

        List<WorkflowLibrary> workflowLibraries = schedulerApplication.getWorkflowLibraryDao().getLibraries();

        for (WorkflowLibrary workflowLibrary : workflowLibraries) {
            libraries.put(workflowLibrary.getId(), workflowLibrary);
            libraryWorkflows.put(workflowLibrary.getId(), new HashMap<>());
        }

        LOGGER.info("Initializing Workflows from store");
        workflows = new HashMap<>();

        List<Workflow> workflows = schedulerApplication.getWorkflowLibraryDao().getWorkflows();

        for (Workflow workflow : workflows) {
            // Add to workflows.
            this.workflows.put(workflow.getId(), workflow);

            // Create libraryMap if not present.
            Map<String, Workflow> libraryMap = libraryWorkflows.computeIfAbsent(workflow.getLibraryId(), k -> new HashMap<>());

            // Add workflow to library.
            libraryMap.put(workflow.getId(), workflow);
        }
    }

    /**
     * Migrations for workflows
     */
    public void migrateWorkflows() {
        LOGGER.info("Running workflow migration check");

        // One WorkflowExecution is shared across the loop. Each openWorkflow call replaces the
        // parsed workflow, so every later read of getWorkflow in an iteration depends on the open
        // call in that same iteration.
        WorkflowExecution workflowExecution = new WorkflowExecution();
        // Captures the number in old audit details such as "Xml: 1,234 " and reuses it as the file
        // size. The trailing space is part of the match, so details that end right after the
        // number are left unchanged.
        Pattern xmlSizePattern = Pattern.compile("Xml: ([\\d,.\\s]+) ");
        for (Workflow workflow : workflows.values()) {
            boolean updateWorkflow = false;

            // Zero is taken to mean the timestamp was never set. It is stamped with the current
            // UTC time in milliseconds.
            if (workflow.getLastModified() == 0) {
                workflow.setLastModified(DateTime.now(DateTimeZone.UTC).getMillis());
                LOGGER.info("Setting current timestamp on workflow " + workflow.getId());
                updateWorkflow = true;
            }

            if (workflow.getUsage() == null) {
                workflow.setUsage("");
                LOGGER.info("Setting default value for using on workflow " + workflow.getId());
                updateWorkflow = true;
            }

            // A migration is required when there are no session parameters, or when any parameter
            // has no type. Setting the flag only marks the workflow for a refresh; the actual
            // rebuild happens further down.
            boolean parametersMigrationRequired = false;
            if (workflow.getSessionParameters() == null || workflow.getSessionParameters().isEmpty()) {
                parametersMigrationRequired = true;
            } else {
                for (com.ralravia.automate.utils.models.api.job.Parameter parameter : workflow.getSessionParameters()) {
                    if (parameter.getParameterType() == null) {
                        parametersMigrationRequired = true;
                    }
                }
            }

            try {
                // Session parameters are indexed by name so that user parameters in
                // ConfigureParametersOperation can be matched against them. When two parameters
                // share a name, the last one wins.
                Map<String, com.ralravia.automate.utils.models.api.job.Parameter> workflowSessionParameters = new HashMap<>();
                if (workflow.getSessionParameters() != null) {
                    for (com.ralravia.automate.utils.models.api.job.Parameter parameter : workflow.getSessionParameters()) {
                        workflowSessionParameters.put(parameter.getName(), parameter);
                    }
                }

                workflowExecution.openWorkflow(workflow.getOperationsXml());
                //The next two lines can assert if one of these migrations are needed
                //if the migrations are not needed, workflows will remain untouched
                boolean normalized = workflowExecution.normalizeWorkflow();
                boolean parametersModified  = workflowExecution.getWorkflow().cleanupScriptedParameters();

                if (normalized || parametersModified) {
                    parametersMigrationRequired = true;
                }

                // Fix for any workflows containing an invalid user parameter
                boolean userParametersMigrated = false;
                for (Operation operation : workflowExecution.getWorkflow().getOperations()) {
                    if (operation instanceof ConfigureParametersOperation) {
                        ConfigureParametersOperation configureParameters = (ConfigureParametersOperation) operation;
                        if (configureParameters.userParameters != null && configureParameters.userParameters.size() > 0) {
                            for (StaticParameter userParameter : configureParameters.userParameters) {
                                Parameter workflowSessionParameter = workflowSessionParameters.get(userParameter.getName());

                                // Session parameter is missing or has a different type
                                if (workflowSessionParameter == null || workflowSessionParameter.getParameterType() != userParameter.getParameterType()) {
                                    userParametersMigrated = true;
                                }

                                // Fix for older scheduler workflows
                                if (userParameter.getAllowedValuesMatchBy() == null
                                        || workflowSessionParameter == null
                                        || workflowSessionParameter.getAllowedValuesMatchBy() == null
                                        || !userParameter.getAllowedValuesMatchBy().equals(workflowSessionParameter.getAllowedValuesMatchBy())) {
                                    userParameter.setAllowedValuesMatchBy(ParameterValueMatchBy.SYSTEM_OR_USER_PRINTABLE_VALUE);
                                    userParametersMigrated = true;
                                }

                                // If parameter type is MICROSOFT_USER_SERVICE set to PURVIEW_SERVICE
                                if (userParameter.getParameterType() == ParameterType.MICROSOFT_USER_SERVICE) {
                                    userParameter.setParameterType(ParameterType.PURVIEW_SERVICE);
                                    userParametersMigrated = true;
                                }
                            }
                        }
                    }
                }

                if (userParametersMigrated) {
                    updateWorkflow = true;
                    parametersMigrationRequired = true;
                }
            } catch (Exception e) {
                LOGGER.error("Unable to normalize workflow", e);
            }

            //The version of the workflow parameters are older, we need to perform a refresh of these parameters
            if (parametersMigrationRequired) {
                if (workflow.getSessionParameters() == null) {
                    workflow.setSessionParameters(new ArrayList<>());
                }
                try {
                    List<com.ralravia.automate.utils.models.api.job.Parameter> configurationParameters = workflowExecution.getWorkflow().getUserParameters();
                    // The list is replaced by the parameters the parsed workflow declares. The
                    // stored list is not merged, so any edits made only to the stored session
                    // parameters give way to what the operations XML defines.
                    workflow.setSessionParameters(configurationParameters);
                } catch (Exception e) {
                    LOGGER.info("Failed to migrate workflow parameters for workflow " + workflow.getId(), e);
                }

                updateWorkflow = true;
            }

            //This takes the versions of the allowed values, and moves them to the configured versions.
            if (workflow.getAllowedParameterValues() != null) {
                // This loop needs session parameters to be non-null. It runs after the migration
                // step above, which replaces a null list with an empty one only when a parameter
                // migration was flagged; a missing or empty list always flags one.
                for (com.ralravia.automate.utils.models.api.job.Parameter sessionParameter : workflow.getSessionParameters()) {
                    if (workflow.getAllowedParameterValues().containsKey(sessionParameter.getName())) {
                        // The values are copied into a LinkedHashSet, which drops duplicates but
                        // keeps the first-seen order. For example, [a, b, a] becomes {a, b}.
                        List<String> allowedValues = (List<String>) workflow.getAllowedParameterValues().get(sessionParameter.getName());
                        if (allowedValues != null) {
                            sessionParameter.setAllowedValues(new LinkedHashSet<>(allowedValues));
                        }
                    }
                }

                // The allowed values now live on each session parameter, so the old map is
                // cleared. This step runs only once per workflow, because on later runs the map is
                // already null.
                workflow.setAllowedParameterValues(null);

                updateWorkflow = true;
            }

            try {
                // Update the auditEvent to reflect the correct size
                List<AuditEvent> auditEvents = schedulerApplication.getAuditLogDao().getAuditEvents(workflow.getId());
                if (auditEvents != null) {
                    for (AuditEvent auditEvent : auditEvents) {
                        Matcher matcher = xmlSizePattern.matcher(auditEvent.getDetails());
                        if (matcher.find()) {
                            String fileSize = matcher.group(1);
                            auditEvent.setDetails(iu.getFormattedString("LibraryResource.Details.FileSize", fileSize));
                            schedulerApplication.getAuditLogDao().updateAuditEventDetails(auditEvent);
                        }
                    }
                }
            } catch (Exception e) {
                LOGGER.error("Failed to migrate workflow auditEvent XML to File Size", e);
            }

            if (updateWorkflow) { // case for changes to impact workflow changes such as session parameters
                try {
                    // The XML is rewritten from the parsed workflow so that normalization,
                    // scripted-parameter cleanup and user-parameter fixes made in memory are
                    // saved. If parsing failed earlier, this may still hold the previous
                    // workflow's parse, because the same WorkflowExecution is reused for every
                    // workflow.
                    com.ralravia.automate.workflow.core.execution.workflow.Workflow previousWorkflow = workflowExecution.getWorkflow();
                    if (previousWorkflow != null) {
                        workflow.setOperationsXml(previousWorkflow.toXml());
                    }
                } catch (IOException e) {
                    LOGGER.error("Error converting workflow to xml", e);
                }
                schedulerApplication.getWorkflowLibraryDao().updateWorkflow(workflow);
            }
        }
    }

    /**
     * Get the applications workflow libraries
     * @return List<WorkflowLibrary>
     */

    @io.swagger.v3.oas.annotations.Operation(
            tags = {"Workflow Libraries", "Job Submission"},
            operationId = "ListWorkflowLibraries",
            summary = "List Libraries",
            description = "List workflow libraries",
            responses = {
                    @ApiResponse(
                            description = "The list of libraries",
                            content = @Content(array = @ArraySchema(schema = @Schema(implementation = ConciseObject.class)))
                    )
            }
    )
    @SecurityRequirement(name = "Bearer_Token")
    @GET
    @Path("/list")
    public Response listWorkflowLibraries(@io.swagger.v3.oas.annotations.Parameter(hidden = true) @Auth BearerUser user,
                                          @io.swagger.v3.oas.annotations.Parameter(hidden = true) @Context HttpServletRequest request,
                                          @io.swagger.v3.oas.annotations.Parameter(description = "The max number of items to return") @QueryParam("maxCount")Integer maxCount) {
        // Verify that the scheduler module is licensed
        schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER_STANDARD);

        // The list endpoint always uses the enabled-only cache key, because disabled libraries are
        // never listed here.
        long lastModified = ResponseCache.getInstance().getLastModified(CacheKey.LIBRARIES_ENABLED, "");

        // Check if the cache contains the most recent list of libraries
        try {
            // The cached response is tied to the last-modified value and the user's short session
            // id, because the result depends on that user's permissions. A CacheException means
            // there is no usable entry, so the list is built fresh.
            return ResponseCache.getInstance().getResponse(lastModified, request, user.getShortSessionId());
        } catch (CacheException ignored) {
        }

        List<WorkflowLibrary> allowedLibraries = new ArrayList<>();

        // Filter any libraries that the user can not see from the list
        for (WorkflowLibrary workflowLibrary : libraries.values()) {
            if (!workflowLibrary.getEnabled()) {
                continue;
            }

            // The returned object carries the user's permissions, and only libraries with VIEW
            // permission are kept.
            WorkflowLibrary result = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, workflowLibrary);

            if (result.getUserPermissions().contains(Permission.VIEW)) {
                allowedLibraries.add(result);
            }
        }

        SortingUtils.sortList(allowedLibraries, WorkflowLibrary::getName);

        // Return the libraries the user is allowed to view
        return Response.status(OK)
                .header(HttpHeaders.ETAG, lastModified + "-" + user.getShortSessionId())
                .type(MediaType.APPLICATION_JSON_TYPE)
                .entity(ResponseUtils.getConciseList(allowedLibraries, maxCount))
                .build();
    }


    /**
     * List all full library objects
     * @return List<WorkflowLibrary>
     */
    @io.swagger.v3.oas.annotations.Operation(
            tags = {"Workflow Libraries"},
            operationId = "GetWorkflowLibraries",
            summary = "Get Libraries",
            description = "Get full information of all workflow libraries. Only use this method if the information returned by ListWorkflowLibraries is not sufficient",
            responses = {
                    @ApiResponse(
                            description = "The list of libraries",
                            content = @Content(array = @ArraySchema(schema = @Schema(implementation = WorkflowLibrary.class)))
                    )
            }
    )

    @SecurityRequirement(name = "Bearer_Token")
    @GET
    public Response getWorkflowLibraries(@io.swagger.v3.oas.annotations.Parameter(hidden = true) @Auth BearerUser user,
                                         @io.swagger.v3.oas.annotations.Parameter(hidden = true) @Context HttpServletRequest request,
                                         @io.swagger.v3.oas.annotations.Parameter(description = "Include disabled clients") @QueryParam("includeDisabled") boolean includeDisabled,
                                         @io.swagger.v3.oas.annotations.Parameter(description = "Required parameter types") @QueryParam("requiredParameterTypes") Set<ParameterType> requiredParameterTypes,
                                         @io.swagger.v3.oas.annotations.Parameter(description = "Forbidden parameter types") @QueryParam("forbiddenParameterTypes") Set<ParameterType> forbiddenParameterTypes) {
        // Verify that the scheduler module is licensed
        schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER_STANDARD);
        long lastModified = ResponseCache.getInstance().getLastModified(includeDisabled ? CacheKey.LIBRARIES : CacheKey.LIBRARIES_ENABLED, "");
        // An empty set counts the same as a missing one. Without filters, the result depends only
        // on the cache key and the session, so the cached response can be used.
        boolean hasParameterTypeFilters = (requiredParameterTypes != null && requiredParameterTypes.size() > 0) ||
                (forbiddenParameterTypes != null && forbiddenParameterTypes.size() > 0);

        // Check if the cache contains the most recent list of libraries
        // skip the cache if there are parameter filters
        if (!hasParameterTypeFilters) {
            try {
                return ResponseCache.getInstance().getResponse(lastModified, request, user.getShortSessionId());
            } catch (CacheException ignored) {}
        }

        List<WorkflowLibrary> allowedLibraries = new ArrayList<>();

        // Filter any libraries that the user can not see from the list
        for (WorkflowLibrary workflowLibrary : libraries.values()) {
            // if includeDisabled = true return all active/disabled library
            if (includeDisabled || workflowLibrary.getEnabled()) {
                if (hasParameterTypeFilters) {
                    boolean librarySatisfiesFilter = false;
                    // A library passes the filter when at least one of its workflows passes.
                    // Disabled workflows are checked only when includeDisabled is true.
                    for (Workflow workflow : getLibraryWorkflows(workflowLibrary.getId())) {
                        if (includeDisabled || workflow.getEnabled()) {
                            boolean workflowSatisfiesFilter = true;
                            if (requiredParameterTypes != null) {
                                boolean containsRequiredParameter = false;
                                // Stops after the first required type that a session parameter
                                // matches. So a workflow meets the required filter if it has any
                                // one of the required types, not all of them.
                                for (ParameterType requiredParameterType : requiredParameterTypes) {
                                    if (containsRequiredParameter) {
                                        break;
                                    }

                                    if (workflow.getSessionParameters() != null) {
                                        for (Parameter param : workflow.getSessionParameters()) {
                                            if (param.getParameterType() == requiredParameterType) {
                                                containsRequiredParameter = true;
                                                break;
                                            }
                                        }
                                    }

                                    if (!containsRequiredParameter) {
                                        workflowSatisfiesFilter = false;
                                    }
                                }
                            }

                            if (forbiddenParameterTypes != null) {
                                boolean containsForbiddenParameter = false;
                                // Finding any forbidden type rules the workflow out.
                                for (ParameterType forbiddenParameterType : forbiddenParameterTypes) {
                                    if (containsForbiddenParameter) {
                                        break;
                                    }

                                    if (workflow.getSessionParameters() != null) {
                                        for (Parameter param : workflow.getSessionParameters()) {
                                            if (param.getParameterType() == forbiddenParameterType) {
                                                containsForbiddenParameter = true;
                                                break;
                                            }
                                        }
                                    }

                                    if (containsForbiddenParameter) {
                                        workflowSatisfiesFilter = false;
                                    }
                                }
                            }

                            if (workflowSatisfiesFilter) {
                                librarySatisfiesFilter = true;
                                break;
                            }
                        }
                    }

                    if (!librarySatisfiesFilter) {
                        continue;
                    }
                }

                WorkflowLibrary result = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, workflowLibrary);

                if (result.getUserPermissions().contains(Permission.VIEW)) {
                    allowedLibraries.add(result);
                }
            }
        }

        SortingUtils.sortList(allowedLibraries, WorkflowLibrary::getName);

        if (hasParameterTypeFilters) {
            // Filtered results change with the query, so the ETag is a hash of the result rather
            // than the last-modified value. A matching request is answered from the cache;
            // otherwise the full list is returned with that hash.
            String lastHash = ResponseCache.getInstance().hashObject(allowedLibraries);

            try {
                return ResponseCache.getInstance().getResponse(lastHash, request);
            } catch (CacheException ignored) {
                // Return the libraries the user is allowed to view
                return Response.status(OK)
                        .header(HttpHeaders.ETAG, lastHash)
                        .type(MediaType.APPLICATION_JSON_TYPE)
                        .entity(allowedLibraries)
                        .build();
            }
        } else {
            // Return the libraries the user is allowed to view
            return Response.status(OK)
                    .header(HttpHeaders.ETAG, lastModified + "-" + user.getShortSessionId())
                    .type(MediaType.APPLICATION_JSON_TYPE)
                    .entity(allowedLibraries)
                    .build();
        }
    }

    /**
     * Get a list of libraries
     * @return List<WorkflowLibrary>
     */
    public List<WorkflowLibrary> getWorkflowLibraries() {
        // Returns a new list, so callers can change it without affecting the map. The library
        // objects inside are shared, not copied.
        return new ArrayList<>(libraries.values());
    }

    /**
     * Return the library object for a given library id
     * @param libraryId
     * @return WorkflowLibrary
     */
    public WorkflowLibrary getWorkflowLibrary(String libraryId) {
        return libraries.get(libraryId);
    }

    /**
     * Get a workflow by the library. Results for library can be cached.
     * @param workflowId
     * @return Workflow
     */
    public Workflow getLibraryWorkflow(String workflowId) {
        Workflow workflow = workflows.get(workflowId);

        // The execution mode is filled in lazily from the cached parsed workflow and written back
        // onto the shared object. Any failure leaves it null, so a later call tries again.
        if (workflow != null && workflow.getExecutionMode() == null && workflow.getOperationsXml() != null) {
            try {
                ImmutableWorkflow immutableWorkflow = WorkflowSerializationUtils
                        .getInstance()
                        .fromWorkflowCache(workflow.getOperationsXml());

                workflow.setExecutionMode(immutableWorkflow.getExecutionMode());
            } catch (Exception ignored) {
            }
        }

        return workflow;
    }

    /**
     * Get a workflow by the library, and return only session parameters.
     * @param workflowId
     * @return List<Parameter>
     */
    public List<Parameter> getLibraryWorkflowParameters(String workflowId) {
        Workflow workflow = workflows.get(workflowId);

        if (workflow != null) {
            // Returns the live session parameter list, which may be null. A null return also means
            // the workflow id is unknown.
            return workflow.getSessionParameters();
        }

        return null;
    }

    /**
     * Get a list of workflows for a given library id
     * @param libraryId library id
     * @return List<Workflow>
     */
    public Collection<Workflow> getLibraryWorkflows(String libraryId) {
        if (libraryId != null) {
            if (libraryWorkflows.get(libraryId) != null) {
                // This is a live view of the map's values. Changes to the library map show up in
                // it.
                return libraryWorkflows.get(libraryId).values();
            }
        }
        return new ArrayList<>();
    }

    /**
     * Get a library
     * @param libraryId
     * @return WorkflowLibrary
     */
    @io.swagger.v3.oas.annotations.Operation(
            tags = {"Workflow Libraries"},
            operationId = "GetWorkflowLibrary",
            summary = "Get Library",
            description = "Get the library with the specified ID",
            responses = {
                    @ApiResponse(
                            description = "The library",
                            content = @Content(schema = @Schema(implementation = WorkflowLibrary.class))
                    )
            }
    )
    @SecurityRequirement(name = "Bearer_Token")
    @Path("/{libraryId}")
    @GET
    public Response getWorkflowLibrary(@io.swagger.v3.oas.annotations.Parameter(hidden = true) @Auth BearerUser user,
                                       @io.swagger.v3.oas.annotations.Parameter(hidden = true) @Context HttpServletRequest request,
                                       @io.swagger.v3.oas.annotations.Parameter(description = "The library ID") @PathParam("libraryId") String libraryId) {

        // Verify that the scheduler module is licensed
        schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER_STANDARD);
        // The cache key is per library id, and a cached response is returned before checking
        // whether the library exists or whether the user may view it.
        long lastModified = ResponseCache.getInstance().getLastModified(CacheKey.LIBRARY, libraryId);

        // Check if the cache contains the most recent library
        try {
            return ResponseCache.getInstance().getResponse(lastModified, request, user.getShortSessionId());
        } catch (CacheException ignored) {

        }

        WorkflowLibrary workflowLibrary = libraries.get(libraryId);

        // Check that the specified library exists
        if (workflowLibrary == null) {
            // Error that no library exists with this ID
            return Response.status(Response.Status.BAD_REQUEST)
                    .type(MediaType.APPLICATION_JSON_TYPE)
                    .entity(new TranslationResponseStatus("cannotFindLibrary", new HashMap<String, String>() {{
                        put("libraryId", libraryId);
                    }}))
                    .build();
        }

        WorkflowLibrary result = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, workflowLibrary);

        // Verify that the user has permission to view this library
        if (!result.getUserPermissions().contains(Permission.VIEW)) {
            ExceptionUtils.logUserDoesNotHavePermissions(user.toString(), result);
            return ExceptionUtils.toResponse("userDoesNotHavePermissions", (HashMap) null, Response.Status.FORBIDDEN);
        }

        // User does have permission to view the library, return
        return Response.status(OK)
                .header(HttpHeaders.ETAG, lastModified + "-" + user.getShortSessionId())
                .type(MediaType.APPLICATION_JSON_TYPE)
                .entity(result)
                .build();
    }
}
