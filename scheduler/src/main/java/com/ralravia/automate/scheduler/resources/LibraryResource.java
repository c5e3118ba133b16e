/*
 * Serves the REST endpoints for workflow libraries and their workflows, backed by three in-memory
 * maps that are loaded from the workflow library DAO at construction and then changed alongside
 * the DAO on every add, update and delete. Read endpoints assert the scheduler licence, look
 * objects up in the maps and attach the caller's permissions through the security policy utility;
 * many answer through ResponseCache with per-session ETags or content hashes. Writes also record
 * audit events, workflow history, webhook events and utilization records, then reset the affected
 * cache keys. Zip upload, filesystem load and the workflow builder reuse the same add and update
 * methods as the plain endpoints.
 */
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
import com.ralravia.automate.utils.general.FormattingUtils;
import com.ralravia.automate.utils.general.UidUtils;
import com.ralravia.automate.utils.models.api.securitypolicy.Identifier;
import com.ralravia.automate.utils.models.api.workflowlibrary.AddWorkflowLibrariesResponse;
import com.ralravia.automate.utils.models.api.workflowlibrary.WorkflowLibrarySubmission;
import com.ralravia.automate.utils.security.policies.BuiltInScopeIdentifiers;
import com.ralravia.automate.utils.security.policies.IdentifierType;
import io.dropwizard.auth.AuthenticationException;
import java.io.BufferedOutputStream;
import java.util.HashSet;
import java.util.Optional;
import java.util.zip.Deflater;
import java.util.zip.ZipOutputStream;
import javax.ws.rs.FormParam;
import javax.ws.rs.POST;
import javax.ws.rs.core.StreamingOutput;
import com.ralravia.automate.scheduler.security.bearer.SystemBearerUser;
import com.ralravia.automate.utils.api.automatelicense.FileContents;
import com.ralravia.automate.utils.general.CountingZipInputStream;
import com.ralravia.automate.utils.general.FileUtils;
import com.ralravia.automate.utils.general.SerializationUtils;
import com.ralravia.automate.workflow.core.execution.workflow.WorkflowRenderer;
import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.attribute.FileTime;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import org.apache.commons.io.IOUtils;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.ralravia.automate.utils.api.response.ResponseStatus;
import com.ralravia.automate.utils.general.ResourceUtils;
import com.ralravia.automate.utils.models.internal.event.EventType;
import com.ralravia.automate.utils.models.internal.formbuilder.DateEpochMillisAdapter;
import com.ralravia.automate.utils.models.internal.formbuilder.DynamicValuesProducer;
import com.ralravia.automate.utils.models.internal.formbuilder.DynamicValuesType;
import com.ralravia.automate.utils.models.internal.formbuilder.FormConfiguration;
import com.ralravia.automate.utils.models.internal.formbuilder.FormFieldProcessor;
import com.ralravia.automate.workflow.core.execution.operations.OcrOperation;
import com.ralravia.automate.workflow.core.execution.serialization.OperationListAdapter;
import com.ralravia.automate.workflow.core.execution.workflow.OperationList;
import com.ralravia.automate.workflow.core.utils.general.OperationUtils;
import java.net.URISyntaxException;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.stream.Collectors;
import javax.ws.rs.DELETE;
import javax.ws.rs.PUT;
import com.ralravia.automate.dropwizard.utils.resources.VersionResources;
import com.ralravia.automate.scheduler.workflow.WorkflowBuilderSubmission;
import com.ralravia.automate.workflow.core.execution.operations.DummyOperation;
import com.ralravia.automate.workflow.core.execution.operations.GenAiChainOperation;
import com.ralravia.automate.workflow.core.execution.operations.PowerShellOperation;
import com.ralravia.automate.workflow.core.execution.operations.RunExternalApplicationOperation;
import com.ralravia.automate.workflow.core.execution.operations.ScriptOperation;
import com.ralravia.automate.workflow.core.nuix.ExecutionContext;
import com.ralravia.automate.utils.exceptions.ParameterException;
import com.ralravia.automate.utils.models.api.workflowlibrary.WorkflowSubmission;
import com.ralravia.automate.workflow.core.execution.operations.ConfigureNativeOcrOperation;
import java.util.Collections;
import com.ralravia.automate.utils.models.api.job.Job;
import com.ralravia.automate.utils.models.api.schedule.Schedule;
import com.ralravia.automate.utils.models.internal.job.JobDetailsModel;
import java.io.InputStream;
import com.ralravia.automate.utils.models.api.audit.DownloadableAuditEvent;
import java.text.ParseException;
import com.ralravia.automate.utils.workflow.ExecutionMode;
import java.util.Objects;
import com.ralravia.automate.utils.models.api.job.ParameterSubmission;
import com.ralravia.automate.utils.models.api.legalhold.LegalHold;
import com.ralravia.automate.utils.models.internal.job.JobModel;
import com.ralravia.automate.utils.workflow.DisplayCondition;
import com.ralravia.automate.workflow.core.utils.general.DisplayConditionUtils;
import java.util.TreeSet;
import com.ralravia.automate.utils.utilization.Library;
import com.ralravia.automate.utils.utilization.UtilizationRecords;
import org.jdbi.v3.core.statement.StatementException;

@Path("/v1/scheduler/library")
@Produces("application/json")
@Consumes("application/json")
public class LibraryResource {
    /**
     * Shared logger for every endpoint and helper in the class, including the streaming lambdas
     * that run after a method has returned its Response.
     */
    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(LibraryResource.class);
    /**
     * Text lookup over the SchedulerText bundle; every audit detail line and every placeholder
     * name shown to users (such as the label for hidden jobs or schedules) is built from its keys.
     */
    private static final InternationalizationUtils iu = InternationalizationUtils.getInstance("SchedulerText");

    /**
     * Single source of the DAOs, licence utilities, security policy utility, webhook worker,
     * encryptor and sibling resources that every method here calls into.
     */
    private final SchedulerApplication schedulerApplication;
    /**
     * Every stored workflow keyed by workflow id. It holds the same Workflow instances as the
     * per-library maps, so a setter called through either map is seen through the other.
     */
    private Map<String, Workflow> workflows;
    /**
     * Every stored library keyed by library id; replaced wholesale by
     * initializeLibraryWorkflowsFromStore and kept in step with the DAO by the add, update and
     * delete methods.
     */
    private Map<String, WorkflowLibrary> libraries;
    /**
     * Library id to (workflow id to workflow). Each library gets an empty inner map when loaded or
     * added, which lets callers index it without a null check for any id present in libraries.
     */
    private Map<String, Map<String, Workflow>> libraryWorkflows;

    /**
     * Constructor for Library resource
     *
     * @param schedulerApplication Application environment
     */
    public LibraryResource(SchedulerApplication schedulerApplication) {
        this.schedulerApplication = schedulerApplication;
        // The maps must exist before any endpoint runs, so they are filled from the store first.
        initializeLibraryWorkflowsFromStore();

        // Operation form configurations are computed once here against the modules licensed at
        // startup; the public method can be called again to rebuild them.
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
        // A new WorkflowExecution per call keeps this helper independent of any other parse in
        // progress.
        try {
            WorkflowExecution workflowExecution = new WorkflowExecution();

            workflowExecution.openWorkflow(workflowXml);

            return workflowExecution.getWorkflow();
        } catch (IOException e) {
            // Only an IOException from opening the XML turns into null; callers that compare old
            // and new workflows treat null as a difference.
            return null;
        }
    }

    /**
     * Loads Libraries and workflows from store
     */
    public void initializeLibraryWorkflowsFromStore() {
        LOGGER.info("Initializing Libraries from store");
        // Fresh maps are assigned rather than cleared, so a reload replaces the whole view in one
        // assignment per map.
        libraries = new HashMap<>();
        libraryWorkflows = new HashMap<>();

        // Libraries are loaded before workflows so that each library already has its inner map
        // when workflows are grouped below.
        List<WorkflowLibrary> workflowLibraries = schedulerApplication.getWorkflowLibraryDao().getLibraries();

        for (WorkflowLibrary workflowLibrary : workflowLibraries) {
            libraries.put(workflowLibrary.getId(), workflowLibrary);
            libraryWorkflows.put(workflowLibrary.getId(), new HashMap<>());
        }

        LOGGER.info("Initializing Workflows from store");
        workflows = new HashMap<>();

        // This local list shadows the workflows field, which is why the loop below writes through
        // this.workflows.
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
        // Runs a sequence of independent checks on each stored workflow, each of which may set
        // updateWorkflow; only workflows flagged by at least one check are written back to the DAO
        // at the end of their iteration.
        LOGGER.info("Running workflow migration check");

        // One WorkflowExecution is reused for every workflow, so after a failed open it may still
        // hold the previous workflow's parse; workflowOpened guards every later use of it.
        WorkflowExecution workflowExecution = new WorkflowExecution();
        // Matches audit details such as "Xml: 12,345 bytes": the greedy class first takes "12,345
        // " then backs off one character so the required trailing space matches, leaving group 1
        // as "12,345".
        Pattern xmlSizePattern = Pattern.compile("Xml: ([\\d,.\\s]+) ");
        for (Workflow workflow : workflows.values()) {
            boolean updateWorkflow = false;

            // A last-modified of zero is treated as never set and replaced by the current UTC time
            // in milliseconds.
            if (workflow.getLastModified() == 0) {
                workflow.setLastModified(DateTime.now(DateTimeZone.UTC).getMillis());
                LOGGER.info("Setting current timestamp on workflow " + workflow.getId());
                updateWorkflow = true;
            }

            // A null usage is normalized to an empty string so later code can compare and trim it
            // without null checks.
            if (workflow.getUsage() == null) {
                workflow.setUsage("");
                LOGGER.info("Setting default value for using on workflow " + workflow.getId());
                updateWorkflow = true;
            }

            // Parameters are refreshed when the stored list is null or empty, or when any stored
            // parameter has no type, which marks parameters saved before types were recorded.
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

            boolean workflowOpened = false;
            try {
                // Stored session parameters indexed by name for the comparisons below; if two
                // share a name, the later one in the list wins.
                Map<String, com.ralravia.automate.utils.models.api.job.Parameter> workflowSessionParameters = new HashMap<>();
                if (workflow.getSessionParameters() != null) {
                    for (com.ralravia.automate.utils.models.api.job.Parameter parameter : workflow.getSessionParameters()) {
                        workflowSessionParameters.put(parameter.getName(), parameter);
                    }
                }

                // Opening may throw for unreadable XML; the catch below logs it and workflowOpened
                // stays false, so the parsed result is never used for this workflow.
                workflowExecution.openWorkflow(workflow.getOperationsXml());
                workflowOpened = true;
                //The next two lines can assert if one of these migrations are needed
                //if the migrations are not needed, workflows will remain untouched
                boolean normalized = workflowExecution.normalizeWorkflow();
                // Both calls report whether they changed the parsed workflow; either change means
                // the stored session parameters no longer reflect the XML.
                boolean parametersModified  = workflowExecution.getWorkflow().cleanupScriptedParameters();

                if (normalized || parametersModified) {
                    parametersMigrationRequired = true;
                }

                // Fix for any workflows containing an invalid user parameter
                boolean userParametersMigrated = false;
                // Each user parameter of a Configure Parameters operation is compared with the
                // stored session parameter of the same name; any mismatch marks both the XML and
                // the session parameters for rewriting.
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
                                    // Changes the parameter inside the parsed operation, so the
                                    // change reaches storage only through the XML rewrite at the
                                    // end of the loop.
                                    userParameter.setParameterType(ParameterType.PURVIEW_SERVICE);
                                    userParametersMigrated = true;
                                }
                            }
                        }
                    }
                }

                // Setting both flags forces a parameter refresh from the parsed workflow and a
                // save of the rewritten XML.
                if (userParametersMigrated) {
                    updateWorkflow = true;
                    parametersMigrationRequired = true;
                }
            } catch (Exception e) {
                // Any failure while opening or inspecting the XML is logged and the remaining
                // checks continue with the stored data.
                LOGGER.error("Unable to normalize workflow", e);
            }

            //The version of the workflow parameters are older, we need to perform a refresh of these parameters
            if (parametersMigrationRequired) {
                // Guarantees a non-null list, so a workflow that did not parse ends up with an
                // empty list rather than null.
                if (workflow.getSessionParameters() == null) {
                    workflow.setSessionParameters(new ArrayList<>());
                }
                try {
                    List<com.ralravia.automate.utils.models.api.job.Parameter> configurationParameters = workflowOpened ? workflowExecution.getWorkflow().getUserParameters() : workflow.getSessionParameters();
                    // The list is replaced by the parameters the parsed workflow declares. The
                    // stored list is not merged, so any edits made only to the stored session
                    // parameters give way to what the operations XML defines. A workflow that did
                    // not parse keeps its own list.
                    workflow.setSessionParameters(configurationParameters);
                } catch (Exception e) {
                    // A failure here leaves the session parameters as they were, but the workflow
                    // is still saved because updateWorkflow is set below.
                    LOGGER.info("Failed to migrate workflow parameters for workflow " + workflow.getId(), e);
                }

                updateWorkflow = true;
            }

            //This takes the versions of the allowed values, and moves them to the configured versions.
            if (workflow.getAllowedParameterValues() != null) {
                for (com.ralravia.automate.utils.models.api.job.Parameter sessionParameter : workflow.getSessionParameters()) {
                    if (workflow.getAllowedParameterValues().containsKey(sessionParameter.getName())) {
                        List<String> allowedValues = workflow.getAllowedParameterValues().get(sessionParameter.getName());
                        if (allowedValues != null) {
                            sessionParameter.setAllowedValues(new LinkedHashSet<>(allowedValues));
                        }
                    }
                }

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
                // Audit rewriting is independent of the workflow save below, so its failure never
                // blocks that save.
                LOGGER.error("Failed to migrate workflow auditEvent XML to File Size", e);
            }

            if (updateWorkflow) { // case for changes to impact workflow changes such as session parameters
                try {
                    // The XML is rewritten from the parsed workflow so that normalization,
                    // scripted-parameter cleanup and user-parameter fixes made in memory are
                    // saved. If parsing failed earlier, the stored XML is kept, because the
                    // same WorkflowExecution is reused for every workflow and may still hold the
                    // previous workflow's parse.
                    com.ralravia.automate.workflow.core.execution.workflow.Workflow previousWorkflow = workflowExecution.getWorkflow();
                    if (previousWorkflow != null && workflowOpened) {
                        workflow.setOperationsXml(previousWorkflow.toXml());
                    }
                } catch (IOException e) {
                    LOGGER.error("Error converting workflow to xml", e);
                }
                // The in-memory workflow was changed in place above, so only the DAO has to be
                // told.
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

        // The enabled-libraries key is used because this endpoint never returns disabled
        // libraries, and its last-modified value seeds both the cache lookup and the ETag.
        long lastModified = ResponseCache.getInstance().getLastModified(CacheKey.LIBRARIES_ENABLED, "");

        // Check if the cache contains the most recent list of libraries
        try {
            // The cache answers when it can for this key and session; a CacheException means the
            // list has to be built from the maps.
            return ResponseCache.getInstance().getResponse(lastModified, request, user.getShortSessionId());
        } catch (CacheException ignored) {
        }

        List<WorkflowLibrary> allowedLibraries = new ArrayList<>();

        // Filter any libraries that the user can not see from the list
        for (WorkflowLibrary workflowLibrary : libraries.values()) {
            // Disabled libraries are skipped, matching the enabled-only cache key used above.
            if (!workflowLibrary.getEnabled()) {
                continue;
            }

            // setUserPermissions returns the library with the caller's permission set attached;
            // only libraries carrying VIEW are listed.
            WorkflowLibrary result = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, workflowLibrary);

            if (result.getUserPermissions().contains(Permission.VIEW)) {
                allowedLibraries.add(result);
            }
        }

        // Sorting by name makes the output order stable regardless of HashMap iteration order.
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
        // The cache key depends on includeDisabled because the two variants return different sets
        // of libraries.
        long lastModified = ResponseCache.getInstance().getLastModified(includeDisabled ? CacheKey.LIBRARIES : CacheKey.LIBRARIES_ENABLED, "");
        // Filters count only when a set is non-null and non-empty, so an empty query parameter
        // behaves like no filter.
        boolean hasParameterTypeFilters = (requiredParameterTypes != null && requiredParameterTypes.size() > 0) ||
                (forbiddenParameterTypes != null && forbiddenParameterTypes.size() > 0);

        // Check if the cache contains the most recent list of libraries
        // skip the cache if there are parameter filters
        if (!hasParameterTypeFilters) {
            // With parameter filters the result depends on values outside the cache key, so the
            // cache is consulted only when no filter applies.
            try {
                return ResponseCache.getInstance().getResponse(lastModified, request, user.getShortSessionId());
            } catch (CacheException ignored) {}
        }

        List<WorkflowLibrary> allowedLibraries = new ArrayList<>();

        // Filter any libraries that the user can not see from the list
        for (WorkflowLibrary workflowLibrary : libraries.values()) {
            // if includeDisabled = true return all active/disabled library
            if (includeDisabled || workflowLibrary.getEnabled()) {
                // A library survives filtering when at least one of its eligible workflows passes;
                // libraries with no workflows never pass once a filter is active.
                if (hasParameterTypeFilters) {
                    boolean librarySatisfiesFilter = false;
                    for (Workflow workflow : getLibraryWorkflows(workflowLibrary.getId())) {
                        if (includeDisabled || workflow.getEnabled()) {
                            boolean workflowSatisfiesFilter = true;
                            // Required types use any-of matching: the loop stops at the first
                            // required type found. For required {A, B} and a workflow with only B,
                            // the flag is false after A and the workflow passes after B.
                            if (requiredParameterTypes != null) {
                                boolean containsRequiredParameter = false;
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

                                    // Only marks a miss for the current required type; line-level
                                    // result is corrected below once any required type is found.
                                    if (!containsRequiredParameter) {
                                        workflowSatisfiesFilter = false;
                                    }
                                }

                                // A non-null but empty required set leaves this false, so only the
                                // forbidden check below decides for that workflow.
                                if (containsRequiredParameter) {
                                    workflowSatisfiesFilter = true;
                                }
                            }

                            // Forbidden types are applied after the required ones, so a workflow
                            // holding both a required and a forbidden type fails.
                            if (forbiddenParameterTypes != null) {
                                boolean containsForbiddenParameter = false;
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

                    // Libraries whose workflows all fail the filters are skipped before the
                    // permission lookup.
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

        // With filters the response is identified by a hash of the filtered list instead of the
        // cache key, so identical results still reuse a client's copy.
        if (hasParameterTypeFilters) {
            String lastHash = ResponseCache.getInstance().hashObject(allowedLibraries);

            try {
                // Answers from the cache when the request already matches this hash; otherwise the
                // full list is returned with the hash as ETag.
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
        // A new list over the map values: callers may reorder or trim it without touching the map,
        // though the library objects are shared.
        return new ArrayList<>(libraries.values());
    }

    /**
     * Return the library object for a given library id
     * @param libraryId
     * @return WorkflowLibrary
     */
    public WorkflowLibrary getWorkflowLibrary(String libraryId) {
        // Returns null for an unknown id; no permission or licence check is applied, so callers
        // decide what the caller may see.
        return libraries.get(libraryId);
    }

    /**
     * Get a workflow by the library. Results for library can be cached.
     * @param workflowId
     * @return Workflow
     */
    public Workflow getLibraryWorkflow(String workflowId) {
        // The stored object is returned and, when its execution mode is missing, it is filled in
        // place from the cached parse of its XML.
        Workflow workflow = workflows.get(workflowId);

        if (workflow != null && workflow.getExecutionMode() == null && workflow.getOperationsXml() != null) {
            try {
                ImmutableWorkflow immutableWorkflow = WorkflowSerializationUtils
                        .getInstance()
                        .fromWorkflowCache(workflow.getOperationsXml());

                // Any parse failure is ignored and the mode stays null, so the next call tries
                // again.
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
        // Returns null both for an unknown id and when the stored workflow has no session
        // parameters.
        Workflow workflow = workflows.get(workflowId);

        if (workflow != null) {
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
        // Returns the live values view of the inner map, so it reflects later adds and removals; a
        // null or unknown id yields a new empty list.
        if (libraryId != null) {
            if (libraryWorkflows.get(libraryId) != null) {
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
        // Each library has its own cache key, so the lookup and ETag track that library alone.
        long lastModified = ResponseCache.getInstance().getLastModified(CacheKey.LIBRARY, libraryId);

        // Check if the cache contains the most recent library
        try {
            return ResponseCache.getInstance().getResponse(lastModified, request, user.getShortSessionId());
        } catch (CacheException ignored) {

        }

        // The cache is tried before existence and permission checks, so only a miss reaches this
        // lookup.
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

        // Permissions are computed per call because they depend on the caller's identifiers and
        // the library's security policy.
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

	@io.swagger.v3.oas.annotations.Operation(tags = "Workflow Libraries",
											 operationId = "GetWorkflowLibraryWorkflows",
											 summary = "Get Workflows",
											 description = "Get full information of all workflows in the library with the specified ID. Only use this method if the information returned by ListWorkflowLibraryWorkflows is not sufficient",
											 responses = @io.swagger.v3.oas.annotations.responses.ApiResponse(
												 description = "The list of workflows",
												 content = @Content(array = @ArraySchema(schema = @Schema(implementation = Workflow.class)))
											 )
	)
	@SecurityRequirement(name = "Bearer_Token")
	@Path("/{libraryId}/workflows")
	@GET
	public Response getWorkflowLibraryWorkflows(@io.swagger.v3.oas.annotations.Parameter(hidden = true) @Auth BearerUser user,
												@io.swagger.v3.oas.annotations.Parameter(hidden = true) @Context HttpServletRequest request,
												@io.swagger.v3.oas.annotations.Parameter(description = "The library ID") @PathParam("libraryId") String libraryId,
												@io.swagger.v3.oas.annotations.Parameter(description= "Include disabled workflows") @QueryParam("includeDisabled") boolean includeDisabled,
												@io.swagger.v3.oas.annotations.Parameter(description= "Required parameter types") @QueryParam("requiredParameterTypes") Set<ParameterType> requiredParameterTypes,
												@io.swagger.v3.oas.annotations.Parameter(description= "Forbidden parameter types") @QueryParam("forbiddenParameterTypes") Set<ParameterType> forbiddenParameterTypes)
	{
		// Returns a library's workflows, either from the cache or built from the per-library map,
		// optionally including disabled ones and optionally filtered by parameter types.
		schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER_STANDARD);
		// As in getWorkflowLibraries, empty sets count as no filter.
		boolean hasParameterTypeFilters = (requiredParameterTypes != null && requiredParameterTypes.size() > 0) ||
										  (forbiddenParameterTypes != null && forbiddenParameterTypes.size() > 0);

		// The key depends on includeDisabled and the library id, so each variant of each library
		// is cached separately.
		long lastModified = ResponseCache.getInstance().getLastModified(includeDisabled ? CacheKey.LIBRARY_WORKFLOWS : CacheKey.LIBRARY_WORKFLOWS_ENABLED, libraryId);
		if(!hasParameterTypeFilters)
		{
			try
			{
				return ResponseCache.getInstance().getResponse(lastModified, request, user.getShortSessionId());
			}
			catch(CacheException ignored) { }
		}

		WorkflowLibrary workflowLibrary = libraries.get(libraryId);

		if (workflowLibrary == null)
		{
			return Response.status(Response.Status.BAD_REQUEST)
					.type(MediaType.APPLICATION_JSON_TYPE)
					.entity(new TranslationResponseStatus("cannotFindLibrary", new HashMap<String, String>() {{ put("libraryId", libraryId); }}))
					.build();
		}

		List<Workflow> allowedWorkflows = new ArrayList<>();
		// Safe to index directly because every id in libraries has an inner map created on load or
		// add.
		for (Workflow workflowModel : libraryWorkflows.get(libraryId).values())
		{
			if(!includeDisabled && !workflowModel.getEnabled())
			{
				continue;
			}

			if(hasParameterTypeFilters)
			{
				// See if parameters are allowed
				Set<ParameterType> workflowParameterTypes = new HashSet<>();
				// Parameter types are gathered into a set once per workflow so both checks below
				// are simple set lookups.
				for(Parameter parameter : workflowModel.getSessionParameters())
				{
					workflowParameterTypes.add(parameter.getParameterType());
				}

				boolean workflowSatisfiesFilter = true;
				if(requiredParameterTypes != null)
				{
					// Unlike the library listing, every required type must be present here:
					// required {A, B} with a workflow holding only A excludes it.
					workflowSatisfiesFilter = workflowParameterTypes.containsAll(requiredParameterTypes);
				}

				if(forbiddenParameterTypes != null)
				{
					// Any single forbidden type present excludes the workflow, even if all
					// required types are also present.
					for(ParameterType forbiddenParameterType : forbiddenParameterTypes)
					{
						if(workflowParameterTypes.contains(forbiddenParameterType))
						{
							workflowSatisfiesFilter = false;
							break;
						}
					}
				}

				// If workflow does not satisfy filter criteria, skip it
				if(!workflowSatisfiesFilter)
				{
					continue;
				}
			}

			// Only workflows the caller can VIEW are returned.
			Workflow result = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, workflowModel);

			if (result.getUserPermissions().contains(Permission.VIEW))
			{
				allowedWorkflows.add(result);
				// strip the xml, parameters and icon from the list entries
				result.setOperationsXml(null);
				result.setSessionParameters(null);
				result.setIcon(null);
			}
		}
		SortingUtils.sortList(allowedWorkflows, Workflow::getName);

		if(hasParameterTypeFilters)
		{
			// If we used parameter type filtering, we could not just reply with the
			// shared workflow for libraries cache response, we must reply with
			// a filtered response based on this user's permissions and the given
			// parameter type filters.  However, we can still leverage the cache
			// by using the hash function and ETag as a standard method for cache'ing
			// based on the full content of the response entity.
			String lastHash = ResponseCache.getInstance().hashObject(allowedWorkflows);
			try
			{
				return ResponseCache.getInstance().getResponse(lastHash, request);
			}
			catch(CacheException cacheException)
			{
				return Response.status(Response.Status.OK).header("ETag", lastHash)
						.type(MediaType.APPLICATION_JSON_TYPE).entity(allowedWorkflows).build();
			}
		}
		else
		{
			// We would have attempted to use cache at the start, no need to try again
			// here - just reply with a user specific response
			return Response.status(Response.Status.OK).header("ETag", lastModified + "-" + user.getShortSessionId())
					.type(MediaType.APPLICATION_JSON_TYPE).entity(allowedWorkflows).build();
		}
	}

	@io.swagger.v3.oas.annotations.Operation(tags = { "Workflow Libraries", "Job Submission" },
											 operationId = "ListWorkflowLibraryWorkflows",
											 summary = "List Workflows",
											 description = "List the workflows in the library with the specified ID",
											 responses = @io.swagger.v3.oas.annotations.responses.ApiResponse(
												 description = "The list of workflows",
												 content = @Content(array = @ArraySchema(schema = @Schema(implementation = ConciseObject.class)))
											 )
	)
	@SecurityRequirement(name = "Bearer_Token")
	@Path("/{libraryId}/workflows/list")
	@GET
	public Response listWorkflowLibraryWorkflows(@io.swagger.v3.oas.annotations.Parameter(hidden = true) @Auth BearerUser user,
												 @io.swagger.v3.oas.annotations.Parameter(hidden = true) @Context HttpServletRequest request,
												 @io.swagger.v3.oas.annotations.Parameter(description = "The library ID") @PathParam("libraryId") String libraryId,
												 @io.swagger.v3.oas.annotations.Parameter(description = "The max number of items to return") @QueryParam("maxCount") Integer maxCount)
	{
		// The concise listing of enabled workflows in a library; everything after the cache
		// attempt runs only on a cache miss.
		schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER_STANDARD);
		// Always the enabled key because this listing never includes disabled workflows.
		long lastModified = ResponseCache.getInstance().getLastModified(CacheKey.LIBRARY_WORKFLOWS_ENABLED, libraryId);
		try
		{
			return ResponseCache.getInstance().getResponse(lastModified, request, user.getShortSessionId());
		}
		catch(CacheException ignored)
		{
			WorkflowLibrary workflowLibrary = libraries.get(libraryId);

			if (workflowLibrary == null)
			{
				return Response.status(Response.Status.BAD_REQUEST)
						.type(MediaType.APPLICATION_JSON_TYPE)
						.entity(new TranslationResponseStatus("cannotFindLibrary", new HashMap<String, String>() {{ put("libraryId", libraryId); }}))
						.build();
			}

			List<Workflow> allowedWorkflows = new ArrayList<>();
			for (Workflow workflowModel : libraryWorkflows.get(libraryId).values())
			{
				// Disabled workflows are always skipped here; there is no includeDisabled option
				// on this endpoint.
				if(!workflowModel.getEnabled())
				{
					continue;
				}

				Workflow result = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, workflowModel);

				if (result.getUserPermissions().contains(Permission.VIEW))
				{
					allowedWorkflows.add(result);
					// strip the xml, parameters and icon from the list entries
					result.setOperationsXml(null);
					result.setSessionParameters(null);
					result.setIcon(null);
				}
			}
			SortingUtils.sortList(allowedWorkflows, Workflow::getName);

			// getConciseList shapes the sorted list into concise objects and applies maxCount.
			return Response.status(Response.Status.OK).header("ETag", lastModified + "-" + user.getShortSessionId())
					.type(MediaType.APPLICATION_JSON_TYPE).entity(ResponseUtils.getConciseList(allowedWorkflows, maxCount)).build();
		}
	}


	@io.swagger.v3.oas.annotations.Operation(tags = "Workflow Libraries",
											 operationId = "AddWorkflowLibrary",
											 summary = "Add Library",
											 description = "Add a new library",
											 responses = @io.swagger.v3.oas.annotations.responses.ApiResponse(
												 description = "The library that was added",
												 content = @Content(schema = @Schema(implementation = WorkflowLibrary.class))
											)
	)
	@SecurityRequirement(name = "Bearer_Token")
	@Consumes(MediaType.APPLICATION_JSON)
	@POST
	public Response addWorkflowLibrary(@io.swagger.v3.oas.annotations.Parameter(hidden = true) @Auth BearerUser user,
									   @io.swagger.v3.oas.annotations.Parameter(hidden = true) @Context HttpServletRequest request,
									   @io.swagger.v3.oas.annotations.Parameter(description = "The library to add", schema = @Schema(implementation = WorkflowLibrarySubmission.class)) WorkflowLibrary workflowLibrary)
	{
		// Creates a library after checking MODIFY on the built-in all-libraries scope, since a new
		// library has no policy of its own yet.
		schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER_STANDARD);
		// Get resource identifiers appropriate for adding a workflow library
		Set<Identifier> resourceIdentifiers = new HashSet<>();
		resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.ALL_LIBRARIES));

		// Verify the users permissions to create the library
		if (!schedulerApplication.getSecurityPolicyUtil().isAnyAllowed(user.getIdentifiers(), resourceIdentifiers, Permission.MODIFY))
		{
			ExceptionUtils.logUserDoesNotHavePermissions(user.toString(), workflowLibrary);
			return ExceptionUtils.toResponse("userDoesNotHavePermissions", (HashMap<String,String>) null, Response.Status.FORBIDDEN);
		}

		// A missing or empty name is rejected before any uniqueness check.
		if (workflowLibrary.getName() == null || workflowLibrary.getName().length() == 0)
		{
			return ExceptionUtils.toResponse("libraryNameMissing", (HashMap<String,String>) null, Response.Status.BAD_REQUEST);
		}

		// Names are unique ignoring case, so "Cases" is rejected when "cases" exists, and the
		// existing name is echoed back.
		for (WorkflowLibrary existingWorkflowWorkflowLibrary : libraries.values())
		{
			if(existingWorkflowWorkflowLibrary.getName().equalsIgnoreCase(workflowLibrary.getName()))
			{
				return ExceptionUtils.toResponse("libraryExists", new HashMap<String, String>() {{ put("existingLibraryModel", existingWorkflowWorkflowLibrary.getName()); }}, Response.Status.BAD_REQUEST);
			}
		}

		// A server-generated id always replaces any id sent by the client;
		// addWorkflowLibraryInternal would otherwise keep it.
		workflowLibrary.setId(UidUtils.getRandom());
		return addWorkflowLibraryInternal(user, workflowLibrary, request);
	}

	@io.swagger.v3.oas.annotations.Operation(tags = "Workflow Libraries",
											 operationId = "LoadWorkflowLibraries",
											 summary = "Load Libraries",
											 description = "Load libraries from a folder structure",
											 responses = @io.swagger.v3.oas.annotations.responses.ApiResponse(
												 description = "The load status",
												 content = @Content(schema = @Schema(implementation = AddWorkflowLibrariesResponse.class))
											)
	)
	@SecurityRequirement(name = "Bearer_Token")
	@Consumes(MediaType.APPLICATION_JSON)
	@Path("/load")
	@POST
	public Response loadLibraries(@io.swagger.v3.oas.annotations.Parameter(hidden = true) @Auth BearerUser user,
								  @io.swagger.v3.oas.annotations.Parameter(hidden = true) @Context HttpServletRequest request,
								  @io.swagger.v3.oas.annotations.Parameter(description = "The folder to load libraries from") String librariesLocation) throws IOException
	{
		// Loads every subdirectory of a server-side folder as a library; the same all-libraries
		// MODIFY check guards it as for creating one library.
		schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER_STANDARD);
		// Get resource identifiers appropriate for adding a workflow library
		Set<Identifier> resourceIdentifiers = new HashSet<>();
		resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.ALL_LIBRARIES));

		// Verify the users permissions to load libraries
		if (!schedulerApplication.getSecurityPolicyUtil().isAnyAllowed(user.getIdentifiers(), resourceIdentifiers, Permission.MODIFY))
		{
			ExceptionUtils.logUserDoesNotHavePermissions(user.toString(), BuiltInScopeIdentifiers.ALL_LIBRARIES);
			return ExceptionUtils.toResponse("userDoesNotHavePermissions", (HashMap<String,String>) null, Response.Status.FORBIDDEN);
		}

		// Errors while walking the top folder propagate as IOException; per-library and
		// per-workflow failures are only counted in the response.
		AddWorkflowLibrariesResponse response = loadLibrariesInternal(librariesLocation);

		return Response.status(Response.Status.OK).type(MediaType.APPLICATION_JSON_TYPE).entity(response).build();
	}

	/**
	 * Form-post variant of the library download so a browser can send the UI token as a form field
	 * instead of a bearer header.
	 */
	@Consumes(MediaType.APPLICATION_FORM_URLENCODED)
	@Path("/{libraryId}/downloadZip")
	@POST
	public Response downloadLibraryZip(@io.swagger.v3.oas.annotations.Parameter(hidden = true) @Context HttpServletRequest request,
									   @PathParam("libraryId") String libraryId,
									   @FormParam("token") String token) throws AuthenticationException
	{
		// Authenticates with the form-posted UI token, then delegates to the bearer-authenticated variant
		schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER_STANDARD);
		Optional<BearerUser> user = schedulerApplication.getBearerAuthenticator().authenticateWithUiToken(token, request);
		if(user.isPresent())
		{
			return downloadLibraryZip(user.get(), request, libraryId);
		}
		else
		{
			// A token that does not authenticate yields a bare 403 with no body.
			return Response.status(Response.Status.FORBIDDEN).build();
		}
	}

	/**
	 * Streams one library as a zip: a folder named after the library holding library.json and the
	 * workflows the caller may fully view.
	 */
	@io.swagger.v3.oas.annotations.Operation(tags = "Workflow Libraries",
											 operationId = "DownloadWorkflowLibraryZip",
											 summary = "Download Library Zip",
											 description = "Download library as a zip",
											 responses = @io.swagger.v3.oas.annotations.responses.ApiResponse(
												 description = "Workflow library as a zip",
												 content = @Content(schema = @Schema(implementation = String.class))
											)
	)
	@SecurityRequirement(name = "Bearer_Token")
	@Consumes(MediaType.APPLICATION_FORM_URLENCODED)
	@Path("/{libraryId}/downloadZip")
	@GET
	public Response downloadLibraryZip(@io.swagger.v3.oas.annotations.Parameter(hidden = true) @Auth BearerUser user,
									   @io.swagger.v3.oas.annotations.Parameter(hidden = true) @Context HttpServletRequest request,
									   @PathParam("libraryId") String libraryId) throws AuthenticationException
	{
		schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER_STANDARD);
		WorkflowLibrary library = libraries.get(libraryId);
		if (library == null)
		{
			return ExceptionUtils.toResponse("cannotFindLibrary", new HashMap<String, String>() {{ put("libraryId", libraryId); }}, Response.Status.BAD_REQUEST);
		}
		// VIEW on the library is needed to download it; workflows are filtered again inside
		// writeLibraryZipEntry.
		WorkflowLibrary result = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, library);
		if(!result.getUserPermissions().contains(Permission.VIEW))
		{
			return ExceptionUtils.buildForbiddenResponse(user.toString(), request);
		}

		// The sanitized name is used both for the top folder inside the zip and for the download
		// file name.
		String sanitizedLibraryName = FormattingUtils.sanitizeFilename(library.getName());
		// The lambda runs when the response body is written, after this method has returned;
		// errors while writing entries are logged and the zip is still closed by
		// try-with-resources, so the client receives the entries written so far.
		StreamingOutput streamingOutput = outputStream -> {
			try (ZipOutputStream zipOutputStream = new ZipOutputStream(new BufferedOutputStream(outputStream)))
			{
				// Fastest compression is chosen because the body is streamed directly to the
				// client.
				zipOutputStream.setLevel(Deflater.BEST_SPEED);
				try
				{
					writeLibraryZipEntry(user, zipOutputStream, library, sanitizedLibraryName);
				}
				catch (Exception e)
				{
					LOGGER.error("Error writing library " + library.getName(), e);
				}
			}
		};
		return ResponseUtils.buildStreamingOutputResponse(streamingOutput, sanitizedLibraryName + ".zip");
	}

	/**
	 * Form-post variant of the all-libraries download, authenticated by the UI token field.
	 */
	@Consumes(MediaType.APPLICATION_FORM_URLENCODED)
	@Path("/downloadZip")
	@POST
	public Response downloadLibrariesZip(@io.swagger.v3.oas.annotations.Parameter(hidden = true) @Context HttpServletRequest request,
									   @FormParam("token") String token) throws AuthenticationException
	{
		// Authenticates with the form-posted UI token, then delegates to the bearer-authenticated variant
		schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER_STANDARD);
		Optional<BearerUser> user = schedulerApplication.getBearerAuthenticator().authenticateWithUiToken(token, request);
		if(user.isPresent())
		{
			return downloadLibrariesZip(user.get(), request);
		}
		else
		{
			return Response.status(Response.Status.FORBIDDEN).build();
		}
	}

	/**
	 * Streams every library the caller can VIEW into one zip, each as its own top-level folder.
	 */
	@io.swagger.v3.oas.annotations.Operation(tags = "Workflow Libraries",
											 operationId = "DownloadWorkflowLibrariesZip",
											 summary = "Download Libraries Zip",
											 description = "Download libraries as a zip",
											 responses = @io.swagger.v3.oas.annotations.responses.ApiResponse(
												 description = "Workflow libraries as a zip",
												 content = @Content(schema = @Schema(implementation = String.class))
											)
	)
	@SecurityRequirement(name = "Bearer_Token")
	@Consumes(MediaType.APPLICATION_FORM_URLENCODED)
	@Path("/downloadZip")
	@GET
	public Response downloadLibrariesZip(@io.swagger.v3.oas.annotations.Parameter(hidden = true) @Auth BearerUser user,
								 @io.swagger.v3.oas.annotations.Parameter(hidden = true) @Context HttpServletRequest request) throws AuthenticationException
	{
		schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER_STANDARD);
		Set<Identifier> resourceIdentifiers = new HashSet<>();
		resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.ALL_LIBRARIES));
		// VIEW on the all-libraries scope is required up front; each library is then filtered by
		// its own VIEW permission while streaming.
		if(!schedulerApplication.getSecurityPolicyUtil().isAnyAllowed(user.getIdentifiers(), resourceIdentifiers, Permission.VIEW))
		{
			return ExceptionUtils.buildForbiddenResponse(user.toString(), BuiltInScopeIdentifiers.ALL_LIBRARIES);
		}

		StreamingOutput streamingOutput = outputStream -> {
			try (ZipOutputStream zipOutputStream = new ZipOutputStream(new BufferedOutputStream(outputStream)))
			{
				zipOutputStream.setLevel(Deflater.BEST_SPEED);
				for(WorkflowLibrary library : libraries.values())
				{
					WorkflowLibrary libraryResult = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, library);
					if (libraryResult.getUserPermissions().contains(Permission.VIEW))
					{
						// A failure in one library is logged and the loop moves on to the next, so
						// one bad library does not end the download.
						try
						{
							String sanitizedLibraryName = FormattingUtils.sanitizeFilename(library.getName());
							writeLibraryZipEntry(user, zipOutputStream, library, sanitizedLibraryName);
						}
						catch (Exception e)
						{
							LOGGER.error("Error writing library " + library.getName(), e);
						}
					}
				}
			}
		};

		// The download name is "Automate Libraries " followed by the current UTC date in
		// international format, with ".zip" appended.
		String fileName = "Automate Libraries " + FormattingUtils.dateTimeToInternationalDateString(DateTime.now(DateTimeZone.UTC));
		return ResponseUtils.buildStreamingOutputResponse(streamingOutput, fileName + ".zip");
	}

	/**
	 * Uploads libraries from a zip file.
	 *
	 * @param user the calling user
	 * @param httpServletRequest the request
	 * @param fileContentsModel the Base64 encoded zip of libraries
	 * @return the load status
	 */
	@io.swagger.v3.oas.annotations.Operation(tags = { "Workflow Libraries" }, operationId = "UploadWorkflowLibrariesZip", summary = "Upload Libraries Zip", description = "Upload libraries as a zip", responses = {
		@ApiResponse(description = "The load status", content = @Content(schema = @Schema(implementation = AddWorkflowLibrariesResponse.class))) })
	@SecurityRequirement(name = "Bearer_Token")
	@Consumes(MediaType.APPLICATION_JSON)
	@Path("/uploadZip")
	@POST
	public Response uploadLibrariesZip(
			@io.swagger.v3.oas.annotations.Parameter(hidden = true) @Auth final BearerUser user,
			@io.swagger.v3.oas.annotations.Parameter(hidden = true) @Context HttpServletRequest httpServletRequest,
			@io.swagger.v3.oas.annotations.Parameter(description = "The zip of libraries") FileContents fileContentsModel)
	{
		// Imports libraries and workflows from a Base64 zip whose layout matches the export: one
		// folder per library, each holding an optional library.json and workflow files.
		schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER_STANDARD);

		final Set<Identifier> resourceIdentifiers = new HashSet<>();
		resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.ALL_LIBRARIES));
		// Importing can create and change any library, so MODIFY on the all-libraries scope is
		// required.
		if (!schedulerApplication.getSecurityPolicyUtil().isAnyAllowed(user.getIdentifiers(), resourceIdentifiers, Permission.MODIFY)) {
			return ExceptionUtils.buildForbiddenResponse(user.toString(), BuiltInScopeIdentifiers.ALL_LIBRARIES);
		}

		final String fileContents = fileContentsModel.getContents();
		final byte[] decodedFileContents = Base64.getDecoder().decode(fileContents);
		LOGGER.info("Loading Workflow libraries from uploaded zip file");
		AddWorkflowLibrariesResponse addResponse = new AddWorkflowLibrariesResponse();
		try (ZipInputStream zis = new CountingZipInputStream(new ByteArrayInputStream(decodedFileContents), 2048, 8589934592L)) {
			ZipEntry zipEntry;
			// workflowLibraries maps each folder name seen in this upload to its stored library;
			// existingLibraries holds folder names that matched libraries already present, so each
			// counts as updated at most once.
			Map<String, WorkflowLibrary> workflowLibraries = new HashMap<>();
			Set<String> existingLibraries = new HashSet<>();

			// Entries are handled in stream order, so a folder entry must come before the files
			// inside it; a file whose folder has not been seen is counted as invalid.
			while ((zipEntry = zis.getNextEntry()) != null) {
				try {
					if (zipEntry.isDirectory()) {
						String libraryName = zipEntry.getName();
						// Folder entries end with a slash, which is removed: "Cases/" becomes
						// "Cases".
						if (libraryName.endsWith("/")) {
							libraryName = libraryName.substring(0, libraryName.length() - 1);
						}
						LOGGER.info("Loading Workflow Library " + libraryName);
						WorkflowLibrary workflowLibrary = null;
						// Folders are matched to existing libraries by name ignoring case; if
						// several match, the last one iterated wins.
						for (WorkflowLibrary existing : libraries.values()) {
							if (existing.getName().equalsIgnoreCase(libraryName)) {
								workflowLibrary = existing;
							}
						}

						if (workflowLibrary == null) {
							workflowLibrary = createDefaultWorkflowLibrary(libraryName);
							// New libraries are created as the system user with no request, so no
							// permission check or client address applies; only a 200 counts as
							// added.
							try (Response addLibraryResponse = addWorkflowLibraryInternal(new SystemBearerUser(), workflowLibrary, null)) {
								if (addLibraryResponse.getStatus() == 200) {
									workflowLibrary = (WorkflowLibrary) addLibraryResponse.getEntity();
									addResponse.incrementLibrariesAdded();
								} else {
									addResponse.incrementLibrariesWithErrors();
								}
							}
						} else {
							existingLibraries.add(libraryName);
						}

						// The stored instance is looked up again by id so later entries in this
						// folder use the object held in the map.
						workflowLibraries.put(libraryName, libraries.get(workflowLibrary.getId()));
					} else {
						// A file entry must be exactly folder/name: "Cases/a.rfn" splits into two
						// parts, while "a.rfn" or "Cases/sub/a.rfn" are counted as invalid
						// entries.
						String[] nameSplit = zipEntry.getName().split("/");
						if (nameSplit.length != 2) {
							LOGGER.error("Unexpected zip entry " + zipEntry.getName() + ", expected entry to be nested within a library directory");
							addResponse.incrementInvalidEntries();
							continue;
						}
						String name = nameSplit[nameSplit.length - 1];
						String libraryName = nameSplit[0];
						WorkflowLibrary workflowLibrary = workflowLibraries.get(libraryName);
						if (workflowLibrary == null) {
							LOGGER.error("Could not find library " + libraryName);
							addResponse.incrementInvalidEntries();
							continue;
						}

						boolean libraryUpdated = false;
						// library.json updates name, description and enabled on a clone and saves
						// it through updateWorkflowLibrary as the system user, so the change
						// passes the same name-uniqueness rule as an API update.
						if (name.equalsIgnoreCase("library.json")) {
							try {
								LOGGER.info("Loading library metadata for " + workflowLibrary.getName());
								String metadataContents = IOUtils.toString(zis, StandardCharsets.UTF_8);
								WorkflowLibrary updatedLibrary = (WorkflowLibrary) workflowLibrary.clone();
								updateWorkflowLibraryMetadata(updatedLibrary, metadataContents);
								try (Response updateResponse = updateWorkflowLibrary(new SystemBearerUser(), null, updatedLibrary.getId(), updatedLibrary)) {
									if (updateResponse.getStatus() == 200) {
										// remove returns true only the first time, so a
										// pre-existing library is counted as updated once however
										// many of its entries load; new libraries are never in
										// this set.
										if (existingLibraries.remove(libraryName)) {
											libraryUpdated = true;
										}
									} else {
										addResponse.incrementLibrariesWithErrors();
									}
								}
							} catch (Exception e) {
								LOGGER.error("Error parsing metadata JSON for library " + workflowLibrary.getName(), e);
							}
						} else if (name.toLowerCase().contains(".rfn") || name.toLowerCase().contains(".zip")) {
							try {
								LOGGER.info("Loading workflow " + name);
								// readAllBytes on a ZipInputStream stops at the end of the current
								// entry, so only this workflow's bytes are passed on.
								if (loadWorkflow(workflowLibrary.getId(), zis.readAllBytes())) {
									addResponse.incrementWorkflowsUpdated();
								} else {
									addResponse.incrementWorkflowsAdded();
								}

								if (existingLibraries.remove(libraryName)) {
									libraryUpdated = true;
								}
							} catch (Exception e) {
								LOGGER.error("Error adding workflow " + name, e);
								addResponse.incrementWorkflowsWithErrors();
							}
						}

						if (libraryUpdated) {
							addResponse.incrementLibrariesUpdated();
						}
					}
				} catch (Exception e) {
					LOGGER.error("Error handling zipEntry " + zipEntry.getName(), e);
				}
			}
		} catch (IOException e) {
			// Only a failure reading the zip itself ends the upload with a 400; counts gathered so
			// far are discarded.
			LOGGER.error("Error reading zip file contents", e);
			return ExceptionUtils.toResponse("errorUploadingLibraryZip", e, Response.Status.BAD_REQUEST);
		}

		return Response.status(Response.Status.OK)
				.type(MediaType.APPLICATION_JSON_TYPE)
				.entity(addResponse)
				.build();
	}

	/**
	 * Writes one library folder: a directory entry, library.json, then one .rfn per workflow the
	 * caller may view in full.
	 */
	private void writeLibraryZipEntry(final BearerUser user, final ZipOutputStream zipOutputStream, final WorkflowLibrary library, final String parentZipEntryName) throws IOException {
		LOGGER.info("Writing library " + library.getName() + " and workflows");
		// The clone drops id and permissions so the exported JSON carries only portable fields;
		// the importer reads name, description and enabled from it.
		WorkflowLibrary clone = (WorkflowLibrary) library.clone();
		clone.setId(null);
		clone.setUserPermissions(null);

		// The folder entry is written first because the importer registers a library only when it
		// sees the directory entry before its files.
		zipOutputStream.putNextEntry(new ZipEntry(parentZipEntryName + "/"));

		// putNextEntry closes the previous entry, so no explicit closeEntry is needed between
		// entries.
		zipOutputStream.putNextEntry(new ZipEntry(parentZipEntryName + "/library.json"));
		zipOutputStream.write(SerializationUtils.toJson(clone, false).getBytes(StandardCharsets.UTF_8));

		for (Workflow workflow : libraryWorkflows.get(library.getId()).values()) {
			try {
				final Set<Permission> workflowPermissions = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, workflow).getUserPermissions();
				// Both VIEW and VIEW_SENSITIVE are required because the entry contains the full
				// operations XML.
				if (workflowPermissions.contains(Permission.VIEW) && workflowPermissions.contains(Permission.VIEW_SENSITIVE)) {
					String sanitizedWorkflowName = FormattingUtils.sanitizeFilename(workflow.getName());
					writeWorkflowZipEntry(zipOutputStream, workflow, parentZipEntryName + "/" + sanitizedWorkflowName, false);
				}
			} catch (Exception e) {
				// A failing workflow is logged and skipped so the rest of the library is still
				// written.
				LOGGER.error("Error writing workflow " + workflow.getName(), e);
			}
		}
	}

	/**
	 * Writes a workflow as an .rfn entry and, when includeHtml is set, an .html report rendered
	 * from the cached parse of the same XML.
	 */
	private void writeWorkflowZipEntry(final ZipOutputStream zipOutputStream, Workflow workflow, final String zipEntryName, final boolean includeHtml) throws IOException {
		ZipEntry rfnEntry = new ZipEntry(zipEntryName + ".rfn");
		// Creation time is fixed at epoch zero and modification time follows the workflow, so
		// repeated exports of an unchanged workflow carry the same timestamps.
		rfnEntry.setCreationTime(FileTime.fromMillis(0));
		rfnEntry.setLastModifiedTime(FileTime.fromMillis(workflow.getLastModified()));
		zipOutputStream.putNextEntry(rfnEntry);
		// A UTF-8 byte order mark precedes the XML bytes in each text entry.
		FormattingUtils.appendBOM(zipOutputStream);
		zipOutputStream.write(workflow.getOperationsXml().getBytes(StandardCharsets.UTF_8));

		if (includeHtml) {
			ZipEntry htmlEntry = new ZipEntry(zipEntryName + ".html");
			htmlEntry.setCreationTime(FileTime.fromMillis(0));
			htmlEntry.setLastModifiedTime(FileTime.fromMillis(workflow.getLastModified()));
			ImmutableWorkflow immutableWorkflow = WorkflowSerializationUtils.getInstance().fromWorkflowCache(workflow.getOperationsXml());
			zipOutputStream.putNextEntry(htmlEntry);
			FormattingUtils.appendBOM(zipOutputStream);
			zipOutputStream.write(WorkflowRenderer.getWorkflowHtmlReport(immutableWorkflow, workflow.getLastModified()).getBytes(StandardCharsets.UTF_8));
		}
	}

	/**
	 * Defaults for a library created by import or folder load: enabled, empty description and no
	 * id, which is assigned later.
	 */
	private WorkflowLibrary createDefaultWorkflowLibrary(final String name) {
		WorkflowLibrary workflowLibrary = new WorkflowLibrary();
		workflowLibrary.setName(name);
		workflowLibrary.setEnabled(true);
		workflowLibrary.setDescription("");

		return workflowLibrary;
	}

	private void updateWorkflowLibraryMetadata(final WorkflowLibrary workflowLibrary, final String metadataContents) {
		// Parses the JSON into a generic map; a body of JSON null produces a null map, which the
		// overload below ignores.
		Map<String, Object> libraryMetadataMap = SerializationUtils.fromJson(metadataContents, Map.class);
		updateWorkflowLibraryMetadata(workflowLibrary, libraryMetadataMap);
	}

	/**
	 * Only name, description and enabled are copied, and only when present, so omitted keys keep
	 * their current values.
	 */
	private void updateWorkflowLibraryMetadata(final WorkflowLibrary workflowLibrary, final Map<String, Object> metadataMap) {
		if (metadataMap == null) {
			return;
		}

		Object libraryName = metadataMap.get("name");
		if (libraryName != null) {
			workflowLibrary.setName(libraryName.toString());
		}

		Object libraryDescription = metadataMap.get("description");
		if (libraryDescription != null) {
			workflowLibrary.setDescription(libraryDescription.toString());
		}

		Object libraryEnabled = metadataMap.get("enabled");
		if (libraryEnabled != null) {
			// The value is parsed from its string form, so true and "TRUE" enable while "yes" or
			// "1" disable.
			workflowLibrary.setEnabled(Boolean.parseBoolean(libraryEnabled.toString()));
		}
	}

	/**
	 * Adds the workflow to the library, or updates it if adding fails.
	 *
	 * @return true if an existing workflow was updated, false if a new one was added
	 */
	private boolean loadWorkflow(final String libraryId, final byte[] workflowData) throws IOException {
		// The bytes are parsed first to read the workflow name from inside the XML; unparsable
		// data throws here before anything is stored.
		com.ralravia.automate.workflow.core.execution.workflow.Workflow parsedWorkflow = com.ralravia.automate.workflow.core.execution.workflow.Workflow.fromXml(new String(workflowData, StandardCharsets.UTF_8));

		// The add path receives the raw bytes Base64-encoded as the operations XML, the same form
		// loadLibrariesInternal uses.
		byte[] encodedData = Base64.getEncoder().encode(workflowData);
		final String workflowXml = new String(encodedData, StandardCharsets.UTF_8);

		final Workflow workflow = new Workflow();
		workflow.setOperationsXml(workflowXml);
		workflow.setName(parsedWorkflow.getName());
		workflow.setEnabled(true);

		boolean updated;

		// A plain add is tried first as the system user; any non-200 (for example a name that
		// already exists) leads to a retry with updateExisting set, and a second failure throws
		// with the status and entity for the caller to count.
		try (Response addResponse = addWorkflow(new SystemBearerUser(), null, workflow, libraryId, false, false, false)) {
			if (addResponse.getStatus() == 200) {
				updated = false;
			} else {
				try (Response updateResponse = addWorkflow(new SystemBearerUser(), null, workflow, libraryId, false, true, false)) {
					if (updateResponse.getStatus() == 200) {
						updated = true;
					} else {
						throw new IllegalStateException("Unsuccessful response: " +
								updateResponse.getStatus() + ", " + SerializationUtils.toJson(updateResponse.getEntity()));
					}
				}
			}
		}

		return updated;
	}

	/**
	 * Loads workflow libraries from a given directory.
	 * Each subdirectory is a library, holding an optional library.json
	 * and its workflow files.
	 *
	 * @param librariesLocation the directory holding the libraries
	 * @return A libraries report
	 */
	public AddWorkflowLibrariesResponse loadLibrariesInternal(final String librariesLocation) throws IOException {
		LOGGER.info("Loading libraries from " + librariesLocation);
		// Counters are atomic holders because the lambdas below can only capture effectively final
		// variables.
		AtomicInteger librariesWithErrors = new AtomicInteger(0);
		AtomicInteger librariesAddedCount = new AtomicInteger(0);
		AtomicInteger librariesUpdatedCount = new AtomicInteger(0);
		AtomicInteger workflowsWithErrors = new AtomicInteger(0);
		AtomicInteger workflowsAddedCount = new AtomicInteger(0);
		AtomicInteger workflowsUpdatedCount = new AtomicInteger(0);

		final java.nio.file.Path librariesPath = Paths.get(librariesLocation);
		// Depth one lists the folder itself and its direct children; the filter below drops the
		// folder itself, leaving one library per child.
		try (Stream<java.nio.file.Path> libraryPaths = Files.walk(librariesPath, 1)) {
			libraryPaths
					.filter(libraryPath -> !libraryPath.equals(librariesPath))
					.forEach(libraryPath -> {
						// The default name is the child's file name, and a random id is assigned
						// in case the library turns out to be new.
						WorkflowLibrary workflowLibrary = createDefaultWorkflowLibrary(libraryPath.toFile().getName());
						workflowLibrary.setId(UidUtils.getRandom());

						// override the defaults with the values specified in metadata
						final java.nio.file.Path libraryMetadata = libraryPath.resolve("library.json");
						boolean libraryError = false;
						// library.json may override the defaults; a read or parse failure marks
						// the library as having errors but loading continues with the defaults.
						if (Files.exists(libraryMetadata)) {
							try {
								String fileContents = FileUtils.readFileWithAutodetectEncoding(libraryMetadata.toFile());
								updateWorkflowLibraryMetadata(workflowLibrary, fileContents);
							} catch (Exception e) {
								libraryError = true;
								LOGGER.error("Cannot read library " + libraryPath + " metadata", e);
							}
						}

						try {
							LOGGER.info("Adding library " + workflowLibrary.getName() + " from filesystem");
							boolean libraryExists = false;
							// A name already present, ignoring case, makes the existing library
							// the target, so the defaults and library.json values computed above
							// are not applied to it.
							for (WorkflowLibrary existingWorkflowWorkflowLibrary : libraries.values()) {
								if (existingWorkflowWorkflowLibrary.getName().equalsIgnoreCase(workflowLibrary.getName())) {
									libraryExists = true;
									workflowLibrary = existingWorkflowWorkflowLibrary;
								}
							}

							if(!libraryExists) {
								// The response is not inspected; reaching this line counts the
								// library as added.
								addWorkflowLibraryInternal(new SystemBearerUser(), workflowLibrary, null);
								librariesAddedCount.incrementAndGet();
							} else {
								librariesUpdatedCount.incrementAndGet();
							}

							// add all the workflows from the library directory
							WorkflowLibrary finalWorkflowLibrary = workflowLibrary;
							// Only direct children whose names contain ".zip" or ".rfn" are
							// loaded, each named after its file name without extension.
							try (Stream<java.nio.file.Path> workflowPaths = Files.walk(libraryPath, 1)) {
								workflowPaths
										.filter(workflowPath ->
												!workflowPath.equals(libraryPath) &&
												(workflowPath.getFileName().toString().toLowerCase().contains(".zip") ||
														workflowPath.getFileName().toString().toLowerCase().contains(".rfn")))
										.forEach(workflowPath -> {
											LOGGER.info("Loading workflow from " + workflowPath);
											try {
												final byte[] workflowData = Files.readAllBytes(workflowPath);
												byte[] encodedData = Base64.getEncoder().encode(workflowData);
												final Workflow workflow = new Workflow();
												workflow.setOperationsXml(new String(encodedData, StandardCharsets.UTF_8));
												workflow.setName(FileUtils.getFileNameWithoutExtension(workflowPath.getFileName().toString()));
												workflow.setEnabled(true);
												// Same add-then-update sequence as loadWorkflow: a
												// non-200 add is retried with updateExisting, and a
												// failed retry is counted as a workflow error.
												final Response response = addWorkflow(new SystemBearerUser(), null, workflow, finalWorkflowLibrary.getId(), false, false, false);
												if(response.getStatus() == 200) {
													workflowsAddedCount.incrementAndGet();
												} else {
													final Response responseUpdate = addWorkflow(new SystemBearerUser(), null, workflow, finalWorkflowLibrary.getId(), false, true, false);
													if (responseUpdate.getStatus() == 200) {
														workflowsUpdatedCount.incrementAndGet();
													} else {
														workflowsWithErrors.incrementAndGet();
													}
												}
											} catch (IOException e) {
												LOGGER.error("Cannot add workflow", e);
												workflowsWithErrors.incrementAndGet();
											}
										});
							}
						} catch (Exception e) {
							libraryError = true;
							LOGGER.error("Cannot add library " + workflowLibrary.getName(), e);
						}

						// A library is counted with errors once, even if both its metadata and its
						// load failed.
						if (libraryError) {
							librariesWithErrors.incrementAndGet();
						}
					});
		}

		AddWorkflowLibrariesResponse response = new AddWorkflowLibrariesResponse();
		response.setLibrariesAdded(librariesAddedCount.get());
		response.setLibrariesWithErrors(librariesWithErrors.get());
		response.setLibrariesUpdated(librariesUpdatedCount.get());
		response.setWorkflowsAdded(workflowsAddedCount.get());
		response.setWorkflowsWithErrors(workflowsWithErrors.get());
		response.setWorkflowsUpdated(workflowsUpdatedCount.get());
		return response;
	}

	//Internal method to add library without checking permissions.
	public Response addWorkflowLibraryInternal(BearerUser user, WorkflowLibrary workflowLibrary, HttpServletRequest request) {
        // A caller-supplied id is kept; only a missing one is generated, which lets
        // loadLibrariesInternal preassign ids.
        if (workflowLibrary.getId() == null) {
            workflowLibrary.setId(UidUtils.getRandom());
        }
        String libraryId = workflowLibrary.getId();

        // Defaults and trimming are applied before the library is stored, so the maps, the DAO and
        // the audit text all see the same values.
        workflowLibrary.setDefaults();
        FormattingUtils.trimAllStrings(workflowLibrary);
        // The maps are updated before the DAO write; an empty inner map lets workflows be added to
        // the library right away.
        libraries.put(workflowLibrary.getId(), workflowLibrary);
        libraryWorkflows.put(workflowLibrary.getId(), new HashMap<>());
        schedulerApplication.getWorkflowLibraryDao().addLibrary(workflowLibrary);

        // Read back from the map, so the audit and response use the stored instance.
        WorkflowLibrary createdLibrary = libraries.get(workflowLibrary.getId());

        if (createdLibrary != null) {
            StringBuilder details = new StringBuilder();

            if (createdLibrary.getName() != null ) {
                // Audit details list the name, a non-blank description and a disabled marker, each
                // on its own line, for example "Name: X" then "Disabled".
                details.append(iu.getFormattedString("LibraryResource.Details.Name", createdLibrary.getName()));
            }

            if (createdLibrary.getDescription() != null && createdLibrary.getDescription().trim().length() > 0) {
                if (details.length() > 0) {
                    details.append("\n");
                }
                details.append(iu.getFormattedString("LibraryResource.Details.Description", createdLibrary.getDescription()));
            }

            if (createdLibrary.getEnabled() != null && createdLibrary.getEnabled() != Boolean.TRUE) {
                if (details.length() > 0) {
                    details.append("\n");
                }
                details.append(iu.getString("LibraryResource.Details.Disabled"));
            }

            // The audit event is keyed to the library id; internal callers pass no request.
            schedulerApplication.getAuditLogDao().addAuditEvent(new AuditEvent(
                    UidUtils.getRandom(),
                    libraryId,
                    DateTime.now(DateTimeZone.UTC).getMillis(),
                    user.getName(),
                    EventType.Type.LIBRARY_ADDED,
                    details.toString(),
                    ResourceUtils.getRemoteIpAddresses(request)
            ));

            this.updateLibraryUtilization(createdLibrary);

            // Both library list keys are reset so the next list or get request rebuilds with the
            // new library.
            ResponseCache.getInstance().resetKeyId(CacheKey.LIBRARIES, "");
            ResponseCache.getInstance().resetKeyId(CacheKey.LIBRARIES_ENABLED, "");

            // Two permission views are built: one returned to the caller and one sent with the
            // LIBRARY_ADDED webhook.
            WorkflowLibrary result = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, createdLibrary);
            WorkflowLibrary eventResult = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, createdLibrary);
            schedulerApplication.getWebhookWorker().triggerEvent(EventType.Type.LIBRARY_ADDED, eventResult, user.getName());

            return Response.status(Response.Status.OK)
                    .type(MediaType.APPLICATION_JSON_TYPE)
                    .entity(result)
                    .build();
        } else {
            return ExceptionUtils.toResponse(
                    "libraryIdDoesNotExist",
                    new HashMap<String, String>() {{
                        put("libraryWorkflowModel", "");
                    }}, Response.Status.NOT_FOUND
            );
        }
    }

	@io.swagger.v3.oas.annotations.Operation(
	    tags = "Workflow Libraries",
	    operationId = "UpdateWorkflowLibrary",
	    summary = "Update Library",
	    description = "Update the library with the specified ID",
	    responses = {
	        @ApiResponse(
	            description =  "The updated library",
	            content = @Content(schema = @Schema(implementation = WorkflowLibrary.class))
	        ),
	        @ApiResponse(
	            responseCode = "400",
	            description = "Library name is missing, or a library with the same name already exists"
	        )
	    }
	)
	@SecurityRequirement(name = "Bearer_Token")
    @Path("/{libraryId}")
    @PUT
    public Response updateWorkflowLibrary(
        @io.swagger.v3.oas.annotations.Parameter(hidden = true) @Auth BearerUser user,
        @io.swagger.v3.oas.annotations.Parameter(hidden = true) @Context HttpServletRequest request,
        @io.swagger.v3.oas.annotations.Parameter(description = "The ID of the library to update") @PathParam("libraryId") String libraryId,
        @io.swagger.v3.oas.annotations.Parameter(description = "The information to update the library with", schema = @Schema(implementation = WorkflowLibrarySubmission.class)) WorkflowLibrary workflowLibrary
    ) {
        // Partial update of a library: fields left null in the body keep their stored values, and
        // the name must stay unique ignoring case.
        schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER_STANDARD);

        WorkflowLibrary originalLibrary = libraries.get(libraryId);

        if (originalLibrary == null) {
            return ExceptionUtils.toResponse(
                    "cannotFindLibrary",
                    new HashMap<String, String>() {{
                        put("libraryId", libraryId);
                    }}, Response.Status.BAD_REQUEST
            );
        }

        WorkflowLibrary originalWithPermissions = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, originalLibrary);
        // The system user used by zip import bypasses the MODIFY check; everyone else needs MODIFY
        // on the stored library.
        if (!(user instanceof SystemBearerUser) && !originalWithPermissions.getUserPermissions().contains(Permission.MODIFY)) {
            ExceptionUtils.logUserDoesNotHavePermissions(user.toString(), request);
            return ExceptionUtils.toResponse("userDoesNotHavePermissions", (HashMap<String, String>)null, Response.Status.FORBIDDEN);
        }

        // Null fields inherit from the stored library before validation, so omitting the name
        // keeps it, while an explicit empty name is rejected below.
        if (workflowLibrary.getName() == null) {
            workflowLibrary.setName(originalLibrary.getName());
        }
        if (workflowLibrary.getDescription() == null) {
            workflowLibrary.setDescription(originalLibrary.getDescription());
        }
        if (workflowLibrary.getEnabled() == null) {
            workflowLibrary.setEnabled(originalLibrary.getEnabled());
        }

        if (workflowLibrary.getName().length() == 0) {
            return ExceptionUtils.toResponse("libraryNameMissing", (HashMap<String, String>)null, Response.Status.BAD_REQUEST);
        }

        // The library's own entry is excluded, so renaming "Cases" to "CASES" is allowed while
        // taking another library's name is not.
        for (WorkflowLibrary existingLibrary : libraries.values()) {
            if (existingLibrary.getName().equalsIgnoreCase(workflowLibrary.getName()) && !existingLibrary.getId().equals(libraryId)) {
                return ExceptionUtils.toResponse("libraryNamedExists", new HashMap<String, String>() {{
                    put("existingLibraryModel", existingLibrary.getName());
                }}, Response.Status.BAD_REQUEST);
            }
        }

        workflowLibrary.setId(libraryId);
        FormattingUtils.trimAllStrings(workflowLibrary);
        // The submitted object, completed above, replaces the stored instance in the map rather
        // than being merged into it.
        libraries.put(libraryId, workflowLibrary);
        schedulerApplication.getWorkflowLibraryDao().updateLibrary(workflowLibrary);

        WorkflowLibrary updatedWorkflowLibrary = libraries.get(libraryId);

        if (updatedWorkflowLibrary == null) {
            return ExceptionUtils.toResponse(
                    "cannotFindLibrary",
                    new HashMap<String, String>() {{
                        put("libraryId", libraryId);
                    }}, Response.Status.BAD_REQUEST
            );
        }

        WorkflowLibrary result = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, updatedWorkflowLibrary);
        // MODIFY is checked again against the updated library, with the same system-user bypass.
        if (!(user instanceof SystemBearerUser) && !result.getUserPermissions().contains(Permission.MODIFY)) {
            ExceptionUtils.logUserDoesNotHavePermissions(user.toString(), request);
            return ExceptionUtils.toResponse("userDoesNotHavePermissions", (HashMap<String, String>)null, Response.Status.FORBIDDEN);
        } else {
            StringBuilder details = new StringBuilder();

            // Audit details record only fields that differ from the stored library; with no
            // differences no audit event is written.
            if (workflowLibrary.getName() != null && !workflowLibrary.getName().equals(originalLibrary.getName())) {
                details.append(iu.getFormattedString("LibraryResource.Details.Name", updatedWorkflowLibrary.getName()));
            }

            if (workflowLibrary.getDescription() != null && !workflowLibrary.getDescription().equals(originalLibrary.getDescription())) {
                if (details.length() > 0) {
                    details.append("\n");
                }
                details.append(iu.getFormattedString("LibraryResource.Details.Description", updatedWorkflowLibrary.getDescription()));
            }

            if (workflowLibrary.getEnabled() != null && !workflowLibrary.getEnabled().equals(originalLibrary.getEnabled())) {
                if (details.length() > 0) {
                    details.append("\n");
                }
                // The enabled line states the new state, Enabled or Disabled.
                if (updatedWorkflowLibrary.getEnabled() == Boolean.TRUE) {
                    details.append(iu.getString("LibraryResource.Details.Enabled"));
                } else {
                    details.append(iu.getString("LibraryResource.Details.Disabled"));
                }
            }

            if (details.length() > 0) {
                schedulerApplication.getAuditLogDao().addAuditEvent(new AuditEvent(
                        UidUtils.getRandom(),
                        libraryId,
                        DateTime.now(DateTimeZone.UTC).getMillis(),
                        user.getName(),
                        EventType.Type.LIBRARY_MODIFIED,
                        details.toString(),
                        ResourceUtils.getRemoteIpAddresses(request)
                ));
            }

            this.updateLibraryUtilization(updatedWorkflowLibrary);

            // Both list keys and this library's workflow list keys are reset, since those
            // responses include library data.
            ResponseCache.getInstance().resetKeyId(CacheKey.LIBRARIES, "");
            ResponseCache.getInstance().resetKeyId(CacheKey.LIBRARIES_ENABLED, "");
            ResponseCache.getInstance().resetKeyId(CacheKey.LIBRARY_WORKFLOWS, libraryId);
            ResponseCache.getInstance().resetKeyId(CacheKey.LIBRARY_WORKFLOWS_ENABLED, libraryId);

            result = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, updatedWorkflowLibrary);
            WorkflowLibrary eventResult = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, updatedWorkflowLibrary);
            schedulerApplication.getWebhookWorker().triggerEvent(EventType.Type.LIBRARY_MODIFIED, eventResult, user.getName());

            return Response.status(Response.Status.OK).type(MediaType.APPLICATION_JSON_TYPE).entity(result).build();
        }
    }

	@io.swagger.v3.oas.annotations.Operation(
    	tags = "Workflow Libraries",
    	operationId = "DeleteWorkflowLibrary",
    	summary = "Delete Library",
    	description = "Delete the library with the specified ID",
    	responses = {
    		@ApiResponse(
    			description =  "The deletion status",
    			content = @Content(schema = @Schema(implementation = ResponseStatus.class))
    		),
    		@ApiResponse(
    			responseCode = "400",
    			description = "Cannot find library with the specified ID or library has workflows associated"
    		)
    	}
    )
	@SecurityRequirement(name = "Bearer_Token")
    @Path("/{libraryId}")
    @DELETE
    public Response deleteWorkflowLibrary(
        @io.swagger.v3.oas.annotations.Parameter(hidden = true) @Auth BearerUser user,
        @io.swagger.v3.oas.annotations.Parameter(hidden = true) @Context HttpServletRequest request,
        @io.swagger.v3.oas.annotations.Parameter(description = "The ID of the library to delete") @PathParam("libraryId") String libraryId
    ) {
        // Deletes a library only when it is empty; callers must delete or move its workflows
        // first.
        schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER_STANDARD);

        WorkflowLibrary workflowLibrary = libraries.get(libraryId);
        if (workflowLibrary == null) {
            return Response.status(Response.Status.BAD_REQUEST)
                    .type(MediaType.APPLICATION_JSON_TYPE)
                    .entity(new TranslationResponseStatus("cannotFindLibrary", new HashMap<String, String>() {{
                        put("libraryId", libraryId);
                    }}))
                    .build();
        }

        WorkflowLibrary result = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, workflowLibrary);
        // MODIFY is required, with no system-user bypass on this path.
        if (!result.getUserPermissions().contains(Permission.MODIFY)) {
            ExceptionUtils.logUserDoesNotHavePermissions(user.toString(), request);
            return ExceptionUtils.toResponse("userDoesNotHavePermissions", (HashMap<String, String>)null, Response.Status.FORBIDDEN);
        } else {
            // Any workflow still in the library, enabled or not, blocks deletion with 400
            // cannotDeleteLibrary.
            if (libraryWorkflows.get(libraryId).size() > 0) {
                return Response.status(Response.Status.BAD_REQUEST).type(MediaType.APPLICATION_JSON_TYPE).entity(new TranslationResponseStatus("cannotDeleteLibrary")).build();
            }

            // Removed from both maps before the DAO delete, then the webhook and audit event are
            // sent for the removed library.
            libraries.remove(libraryId);
            libraryWorkflows.remove(libraryId);
            schedulerApplication.getWorkflowLibraryDao().deleteLibrary(libraryId);

            WorkflowLibrary eventResult = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, workflowLibrary);

            schedulerApplication.getWebhookWorker().triggerEvent(EventType.Type.LIBRARY_DELETED, eventResult, user.getName());

            schedulerApplication.getAuditLogDao().addAuditEvent(new AuditEvent(
                    UidUtils.getRandom(),
                    libraryId,
                    DateTime.now(DateTimeZone.UTC).getMillis(),
                    user.getName(),
                    EventType.Type.LIBRARY_DELETED,
                    "",
                    ResourceUtils.getRemoteIpAddresses(request)
            ));

            // Library list keys and this library's workflow list keys are reset so no response
            // still shows the library.
            ResponseCache.getInstance().resetKeyId(CacheKey.LIBRARIES, "");
            ResponseCache.getInstance().resetKeyId(CacheKey.LIBRARIES_ENABLED, "");
            ResponseCache.getInstance().resetKeyId(CacheKey.LIBRARY_WORKFLOWS, libraryId);
            ResponseCache.getInstance().resetKeyId(CacheKey.LIBRARY_WORKFLOWS_ENABLED, libraryId);

            return Response.status(Response.Status.OK).type(MediaType.APPLICATION_JSON_TYPE).entity(new TranslationResponseStatus("libraryDeleted", new HashMap<String, String>() {{
                put("libraryId", libraryId);
            }})).build();
        }
    }

    /**
     * Gson shared by the builder endpoints for reading submissions and writing operation lists:
     * nulls are written explicitly, NaN and infinities are allowed, dates become epoch
     * milliseconds and OperationList uses its own adapter.
     */
    private final Gson operationGson = new GsonBuilder()
            .serializeNulls()
            .serializeSpecialFloatingPointValues()
            .registerTypeAdapter(Date.class, new DateEpochMillisAdapter())
            .registerTypeAdapter(OperationList.class, new OperationListAdapter())
            .create();

    /**
     * The JSON text of all operation form configurations, built by
     * buildAllowedOperationsForLicense; it stays null if the first build fails.
     */
    private Object operationFormConfigurations;

    /**
     * Content hash of the configurations JSON, used as the ETag of the form configurations
     * endpoint.
     */
    private String formConfigurationsHash;

    /**
     * Builds the form configuration JSON for every operation, supplying dynamic option lists and
     * the licensed modules, and stores it with its hash.
     */
    public void buildAllowedOperationsForLicense() {
        try {
            DynamicValuesProducer dynamicValuesProducer = new DynamicValuesProducer() {
                @Override
                public Collection<String> produce(DynamicValuesType type) {
                    // Profile and playbook types return null, so no list is supplied from here;
                    // the remaining types get option lists derived from the JVM or from fixed
                    // sources.
                    switch (type) {
                        case PROCESSING_PROFILES:
                        case CONFIGURATION_PROFILES:
                        case METADATA_PROFILES:
                        case METADATA_IMPORT_PROFILES:
                        case PLAYBOOKS:
                        case OCR_PROFILES:
                        case IMAGING_PROFILES:
                        case PRODUCTION_PROFILES:
                            return null;
                        case CHARSETS:
                            return Charset.availableCharsets().keySet();
                        case TIMEZONE_IDS:
                            return FormattingUtils.getAvailableTimezoneIDs();
                        case ISO_COUNTRIES:
                            return Arrays.asList(Locale.getISOCountries());
                        case ISO_LANGUAGES:
                            return Arrays.asList(Locale.getISOLanguages());
                        // Three-letter language codes are collected from all available locales,
                        // blanks dropped, duplicates merged by the set, then sorted.
                        case ISO3_LANGUAGES: {
                            Set<String> iso3Languages = new HashSet<>();
                            for (Locale locale : Locale.getAvailableLocales()) {
                                String iso3 = locale.getISO3Language();
                                if (iso3 != null && !iso3.trim().isEmpty()) {
                                    iso3Languages.add(iso3);
                                }
                            }
                            return iso3Languages.stream().sorted().collect(Collectors.toList());
                        }
                        case OCR_LANGUAGES:
                            return Arrays.asList(OcrOperation.OCR_LANGUAGES);
                        case YEAR_MONTH:
                            return getYearMoths();
                    }

                    // Types not handled by the switch also get null.
                    return null;
                }
            };

            FormFieldProcessor formFieldProcessor = new FormFieldProcessor()
                    .withProducer(dynamicValuesProducer)
                    .withLicensedModules(schedulerApplication.getLicenceUtils().getAllModulesLicensed());
            // Script panes become plain text areas when the configuration reports that unsafe
            // inline content is not used.
            formFieldProcessor.setReplaceScriptPaneWithTextArea(!schedulerApplication.getConfiguration().getUsesUnsafeInline());

            operationFormConfigurations = operationGson.toJson(OperationUtils.getOperationFormConfigurations(formFieldProcessor));
            formConfigurationsHash = ResponseCache.getInstance().hashObject(operationFormConfigurations);
        } catch (IOException | URISyntaxException e) {
            // On failure the fields keep whatever they held before, which is null on the first
            // build.
            LOGGER.error("Error building operation formConfigurations, ", e);
        }
    }

    /**
     * Returns every month of the years 1980 through 2029: 50 years times 12 months gives 600
     * strings, month zero-padded so March is 03.
     */
    private List<String> getYearMoths() {
        List<String> options = new ArrayList<>();
        for(int year = 1980; year < 2030; year++) {
            for(int month = 1; month <= 12; month++) {
                options.add(year + "-" + String.format("%02d", month));
            }
        }

        return options;
    }

    @io.swagger.v3.oas.annotations.Operation(
    	tags = "Workflow Libraries",
    	operationId = "GetAllOperationFormConfigurations",
    	summary = "Get All Operation Form Configurations",
    	description = "Get full information of all operation form configurations",
    	responses = {
    		@ApiResponse(
    			description =  "The list of operation form configurations",
    			content = @Content(array = @ArraySchema(schema = @Schema(implementation = FormConfiguration.class)))
    		),
    		@ApiResponse(
    			responseCode = "400",
    			description = "Cannot find workflow with the specified ID"
    		)
    	}
    )
    @SecurityRequirement(name = "Bearer_Token")
    @Path("/workflowBuilder/operationFormConfigurations")
    @GET
    public synchronized Response getAllOperationFormConfigurations(
        @io.swagger.v3.oas.annotations.Parameter(hidden = true) @Auth BearerUser user,
        @io.swagger.v3.oas.annotations.Parameter(hidden = true) @Context HttpServletRequest request
    ) {
        // Returns the form configurations built at startup, serving them by content hash so
        // unchanged clients reuse their copy.
        schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER_STANDARD);

        // Any MODIFY or MODIFY_CHILDREN permission on any library is enough, since those are the
        // permissions that allow adding or editing workflows.
        boolean canUserView = schedulerApplication.getSecurityPolicyUtil().doesUserHaveAnyPermissionOnAnyLibrary(user, Permission.MODIFY, Permission.MODIFY_CHILDREN);
        if (!canUserView) {
            return ExceptionUtils.buildForbiddenResponse();
        }

        try {
            return ResponseCache.getInstance().getResponse(formConfigurationsHash, request);
        } catch (CacheException e) {
            return Response.status(Response.Status.OK)
                    .header("ETag", formConfigurationsHash)
                    .type(MediaType.APPLICATION_JSON_TYPE)
                    .entity(operationFormConfigurations)
                    .build();
        }
    }

    @io.swagger.v3.oas.annotations.Operation(
            tags = "Workflow Libraries", operationId = "GetWorkflowOperations",
            summary = "Get Workflow Operations",
            description = "Get full information of all operations from " +
                    "the workflow with the specified ID",
            responses = {
                    @ApiResponse(description = "The list of workflow operations",
                            content = @Content(array = @ArraySchema(schema = @Schema(implementation = com.ralravia.automate.utils.models.api.job.Operation.class)))),
                    @ApiResponse(responseCode = "400", description = "Cannot find workflow with the specified ID")
            }
    )
    @SecurityRequirement(name = "Bearer_Token")
    @Path("/workflow/{workflowId}/operations")
    @GET
    public Response getWorkflowOperations(@io.swagger.v3.oas.annotations.Parameter(hidden = true) @Auth BearerUser user,
                                          @io.swagger.v3.oas.annotations.Parameter(hidden = true) @Context HttpServletRequest request,
                                          @io.swagger.v3.oas.annotations.Parameter(description = "The ID of the workflow to get the operations of") @PathParam("workflowId") String workflowId) {
        schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER_STANDARD);

        // The operations key is shared with the detailed operations endpoint and is reset when a
        // workflow or its weights are updated.
        long lastModified = ResponseCache.getInstance().getLastModified(CacheKey.WORKFLOW_OPERATIONS, workflowId);

        // Serve from the response cache; a CacheException means the response has to be built
        try {
            return ResponseCache.getInstance().getResponse(lastModified, request, user.getShortSessionId());
        } catch (CacheException e) {
            // Look up the workflow
            Workflow workflow = workflows.get(workflowId);

            // If we can't find the workflow with the specified ID, return with status "400: Bad Request"
            if (workflow == null) {
                return ExceptionUtils.toResponse(
                        "cannotFindWorkflow",
                        new HashMap<String, String>() {{
                            put("workflowId", workflowId);
                        }},
                        Response.Status.BAD_REQUEST
                );
            }

            // Get the user's permissions on this workflow
            Workflow result = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, workflow);

            //Perform the view permission check
            if (!result.getUserPermissions().contains(Permission.VIEW)) {
                ExceptionUtils.logUserDoesNotHavePermissions(user.toString(), request);
                return ExceptionUtils.toResponse(
                        "userDoesNotHavePermissions",
                        (HashMap<String, String>) null,
                        Response.Status.FORBIDDEN
                );
            }

            // Parse the XML data into a workflow
            ImmutableWorkflow libraryWorkflow;
            try {
                // The cached parse avoids reparsing the same XML on each request; a failure is
                // logged and answered with an error response.
                libraryWorkflow = WorkflowSerializationUtils.getInstance().fromWorkflowCache(workflow.getOperationsXml());
            } catch (Exception e1) {
                LOGGER.error("Unable to parse workflow XML", e1);
                return ExceptionUtils.toResponse("cannotParseXMLDataWorkflowData", null, e1);
            }

            // Printable options are filled only for callers with VIEW_SENSITIVE; everyone else
            // gets null options.
            boolean canViewSensitive = (result.getUserPermissions() != null && result.getUserPermissions().contains(Permission.VIEW_SENSITIVE));

            // Loop through each operation and get any important details
            List<com.ralravia.automate.utils.models.api.job.Operation> operations = new ArrayList<>();
            // Each parsed operation becomes a summary carrying its name, alias, notes, flags,
            // progress weight and worker use.
            libraryWorkflow.useReadOnlyOperations(_operations -> {
                for (Operation o : _operations) {
                    com.ralravia.automate.utils.models.api.job.Operation operation = new com.ralravia.automate.utils.models.api.job.Operation();
                    operation.setNotes(o.notes);
                    operation.setOperationAlias(o.getOperationAlias());
                    operation.setName(o.getOperationName());
                    operation.setDisabled(o.disabled);
                    operation.setSoftFail(o.softFail);
                    operation.setSuppressWarnings(o.suppressWarnings);
                    operation.setEnableFieldOverwrite(o.enableFieldOverwrite);
                    operation.setProgressWeight(o.progressWeight);
                    operation.setOptions(null);
                    if (canViewSensitive) {
                        operation.setOptions(WorkflowRenderer.getOperationPrintableOptions(o, false, true));
                    }
                    operation.setUsesWorkers(o.getUsesWorkers());
                    operation.setSkippable(o.skippable);
                    operations.add(operation);
                }
            });

            return Response.status(Response.Status.OK)
                    .header("ETag", lastModified + "-" + user.getShortSessionId())
                    .type(MediaType.APPLICATION_JSON_TYPE)
                    .entity(operations)
                    .build();
        }
    }

    @io.swagger.v3.oas.annotations.Operation(
            tags = "Workflow Libraries", operationId = "GetWorkflowDetailedOperations",
            summary = "Get Workflow Detailed Operations",
            description = "Get full information of all detailed operations from " +
                    "the workflow with the specified ID",
            responses = {
                    @ApiResponse(description = "The list of workflow detailed operations",
                            content = @Content(array = @ArraySchema(schema = @Schema(implementation = com.ralravia.automate.utils.models.api.job.Operation.class)))),
                    @ApiResponse(responseCode = "400", description = "Cannot find workflow with the specified ID")
            }
    )
    @SecurityRequirement(name = "Bearer_Token")
    @Path("/workflow/{workflowId}/detailedOperations")
    @GET
    public Response getWorkflowDetailedOperations(@io.swagger.v3.oas.annotations.Parameter(hidden = true) @Auth BearerUser user,
                                          @io.swagger.v3.oas.annotations.Parameter(hidden = true) @Context HttpServletRequest request,
                                          @io.swagger.v3.oas.annotations.Parameter(description = "The ID of the workflow to get the operations of") @PathParam("workflowId") String workflowId,
                                                  @QueryParam("withFieldOverwrite") boolean withFieldOverwrite) {
        // Returns full operation objects as JSON, either all of them for callers with
        // VIEW_SENSITIVE, or with withFieldOverwrite only those marked for field overwrite.
        schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER_STANDARD);

        long lastModified = ResponseCache.getInstance().getLastModified(CacheKey.WORKFLOW_OPERATIONS, workflowId);

        // Serve from the response cache; a CacheException means the response has to be built
        try {
            return ResponseCache.getInstance().getResponse(lastModified, request, user.getShortSessionId());
        } catch (CacheException e) {

            // Look up the workflow
            Workflow workflow = workflows.get(workflowId);

            // If we can't find the workflow with the specified ID, return with status "400: Bad Request"
            if (workflow == null) {
                return Response.status(Response.Status.BAD_REQUEST).type(MediaType.APPLICATION_JSON_TYPE).entity(
                        new TranslationResponseStatus("cannotFindWorkflow", new HashMap<String, String>() {{
                            put("workflowId", workflowId);
                        }})).build();
            }

            // Get the user's permissions on this workflow
            Workflow result = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, workflow);

            //Perform the view permission check
            if (!result.getUserPermissions().contains(Permission.VIEW)) {
                ExceptionUtils.logUserDoesNotHavePermissions(user.toString(), request);
                return ExceptionUtils.toResponse(
                        "userDoesNotHavePermissions",
                        (HashMap<String, String>) null,
                        Response.Status.FORBIDDEN
                );
            }

            boolean canViewSensitive = result.getUserPermissions().contains(Permission.VIEW_SENSITIVE);

            // Without VIEW_SENSITIVE the caller must ask for field-overwrite operations; any other
            // combination gets 403.
            if (withFieldOverwrite || canViewSensitive) {

                OperationList operationList = new OperationList();

                try {
                    // Parse the XML data into a workflow
                    ImmutableWorkflow libraryWorkflow = WorkflowSerializationUtils.getInstance().fromWorkflowCache(workflow.getOperationsXml());


                    // Does this user have permission to view the details of the script operation parameters
                    Set<Identifier> scopeIdentifiers = new HashSet<>();
                    // Script and external application visibility come from built-in scopes,
                    // separate from the workflow's own permissions.
                    scopeIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.SCRIPTS));
                    Set<Permission> scriptParameterPermissions = schedulerApplication.getSecurityPolicyUtil().getPermissions(user.getIdentifiers(), scopeIdentifiers);

                    boolean canViewScriptCode = scriptParameterPermissions.contains(Permission.VIEW_SENSITIVE);

                    // Does this user have permission to view the details of external applications
                    scopeIdentifiers = new HashSet<>();
                    scopeIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.EXTERNAL_APPLICATIONS));
                    Set<Permission> externalApplicationsPermissions = schedulerApplication.getSecurityPolicyUtil().getPermissions(user.getIdentifiers(), scopeIdentifiers);

                    boolean canViewExternalApplications = externalApplicationsPermissions.contains(Permission.VIEW_SENSITIVE);

                    // With withFieldOverwrite, operations not marked for overwrite are replaced by
                    // DummyOperation placeholders so each list index still matches the operation's
                    // position in the workflow.
                    Response errorResponse = (Response) libraryWorkflow.useReadOnlyOperations(operations -> {
                        // Loop through each operation and get any important details
                        for (Operation o : operations) {
                            boolean addOperation = false;
                            if (withFieldOverwrite) {
                                if (o.enableFieldOverwrite) {
                                    addOperation = true;

                                    // Without VIEW_SENSITIVE on scripts, script code, scripted
                                    // parameter code, chain JSON and PowerShell code are nulled
                                    // before the operation is added.
                                    if (!canViewScriptCode) {

                                        if (o instanceof ConfigureParametersOperation) {
                                            ConfigureParametersOperation configureParameters = (ConfigureParametersOperation) o;
                                            if (configureParameters.userParameters != null && !configureParameters.userParameters.isEmpty()) {
                                                for (StaticParameter param : configureParameters.userParameters) {
                                                    if (param.getParameterType() == ParameterType.SCRIPTED) {
                                                        param.setScriptCode(null);
                                                    }
                                                }
                                            }
                                        } else if (o instanceof ScriptOperation) {
                                            ScriptOperation scriptOperation = (ScriptOperation) o;
                                            scriptOperation.scriptCode = null;
                                        } else if (o instanceof GenAiChainOperation) {
                                            GenAiChainOperation genAiChainOperation = (GenAiChainOperation) o;
                                            genAiChainOperation.chainJson = null;
                                        } else if (o instanceof PowerShellOperation) {
                                            PowerShellOperation powerShellOperation = (PowerShellOperation) o;
                                            powerShellOperation.powerShellCode = null;
                                        }
                                    }

                                    // Hide the application location, arguments and working directory
                                    // unless the user can view external applications
                                    if (!canViewExternalApplications && o instanceof RunExternalApplicationOperation) {
                                        RunExternalApplicationOperation runExternalApplicationOperation = (RunExternalApplicationOperation) o;
                                        runExternalApplicationOperation.applicationArguments = null;
                                        runExternalApplicationOperation.applicationLocation = null;
                                        runExternalApplicationOperation.applicationWorkingDirectory = null;
                                    }
                                }
                            } else {
                                // Without withFieldOverwrite the caller holds VIEW_SENSITIVE, so
                                // every operation is returned unchanged.
                                addOperation = true;
                            }

                            if (addOperation) {
                                operationList.add(o);
                            } else {
                                operationList.add(new DummyOperation());
                            }
                        }
                        return null;
                    });

                    if (errorResponse != null) {
                        return errorResponse;
                    }

                } catch (Exception e2) {
                    LOGGER.error("Unable to parse workflow XML", e2);
                    return ExceptionUtils.toResponse("cannotParseXMLDataWorkflowData", null, e2);
                }

                // Serialized with operationGson so the OperationList adapter shapes the output,
                // which is sent as a ready-made JSON string.
                String customJSON = operationGson.toJson(operationList);

                return Response.status(Response.Status.OK)
                        .header("ETag", lastModified + "-" + user.getShortSessionId())
                        .type(MediaType.APPLICATION_JSON_TYPE)
                        .entity(customJSON)
                        .build();
            } else {
                return ExceptionUtils.toResponse(
                        "userDoesNotHavePermissions",
                        (HashMap<String, String>) null,
                        Response.Status.FORBIDDEN
                );
            }
        }
    }

    @io.swagger.v3.oas.annotations.Operation(
            tags = "Workflow Libraries", operationId = "GetWorkflowDetailedOperationsFromWorkflowFile",
            summary = "Get Workflow Detailed Operations from Workflow File",
            description = "Get full information of all detailed operations from " +
                    "the workflow file xml",
            responses = {
                    @ApiResponse(description = "The list of workflow detailed operations",
                            content = @Content(array = @ArraySchema(schema = @Schema(implementation = com.ralravia.automate.utils.models.api.job.Operation.class)))),
            }
    )
    @SecurityRequirement(name = "Bearer_Token")
    @Path("/workflow/workflowDetailedOperationsFromXml")
    @POST
    public Response getWorkflowDetailedOperationsFromWorkflowFile(
            @io.swagger.v3.oas.annotations.Parameter(hidden = true) @Auth BearerUser user,
            @io.swagger.v3.oas.annotations.Parameter(hidden = true) @Context HttpServletRequest request,
            @io.swagger.v3.oas.annotations.Parameter(description = "The workflow to append to the current workflow builder workflow") Workflow workflow
    ) {
        // Parses and normalizes a workflow XML sent in the body and returns its operations as
        // JSON; nothing is stored and no cache is used.
        schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER_STANDARD);

        // An ExecutionContext with no services is enough for parsing and normalizing.
        ExecutionContext executionContext = new ExecutionContext(null, null, null, null, null, false, null);
        WorkflowExecution workflowExecution = new WorkflowExecution(executionContext);
        com.ralravia.automate.workflow.core.execution.workflow.Workflow libraryWorkflow;
        try {
            workflowExecution.openWorkflow(workflow.getOperationsXml());
            libraryWorkflow = workflowExecution.getWorkflow();
            // Normalization messages and the set it fills are discarded; only the normalized
            // operations matter here.
            libraryWorkflow.normalize(new StringBuilder(), new HashSet<>());

        } catch (Exception e2) {
            LOGGER.error("Unable to parse workflow XML", e2);
            return ExceptionUtils.toResponse("cannotParseXMLDataWorkflowData", null, e2);
        }
        OperationList operationList = new OperationList(libraryWorkflow.getOperations());

        String customJSON = operationGson.toJson(operationList);

        return Response.status(Response.Status.OK)
                .type(MediaType.APPLICATION_JSON_TYPE)
                .entity(customJSON)
                .build();
    }

    /**
     * Copies builder metadata onto a library workflow, trimming text and dropping blank
     * prerequisites; the operations are turned into XML separately by the callers.
     */
    private com.ralravia.automate.utils.models.api.workflowlibrary.Workflow convertWorkflowBuilderToWorkflow(WorkflowBuilderSubmission workflowBuilderSubmission) {
        com.ralravia.automate.utils.models.api.workflowlibrary.Workflow workflow = new com.ralravia.automate.utils.models.api.workflowlibrary.Workflow();
        workflow.setLibraryId(workflowBuilderSubmission.getLibraryId());
        workflow.setName(workflowBuilderSubmission.getWorkflowName());
        workflow.setExplicitExecutionMode(workflowBuilderSubmission.getExplicitExecutionMode());
        workflow.setEnabled(workflowBuilderSubmission.getEnabled());
        if (workflowBuilderSubmission.getDescription() != null) {
            workflow.setDescription(workflowBuilderSubmission.getDescription().trim());
        }
        if (workflowBuilderSubmission.getPrerequisites() != null) {
            workflow.setPrerequisites(workflowBuilderSubmission.getPrerequisites().stream().filter(prereq -> prereq != null && !prereq.trim().isEmpty()).collect(Collectors.toList()));
        }
        if (workflowBuilderSubmission.getUsage() != null) {
            workflow.setUsage(workflowBuilderSubmission.getUsage().trim());
        }
        if (workflowBuilderSubmission.getIcon() != null) {
            workflow.setIcon(workflowBuilderSubmission.getIcon());
        }

        return workflow;
    }

    /**
     * Only Configure Parameters operations are touched; their static and user parameter lists are
     * both normalized.
     */
    private void normalizeWorkflowBuilderSubmission(WorkflowBuilderSubmission workflowBuilderSubmission) {
        if (workflowBuilderSubmission.getOperations() != null) {
            for (Operation operation : workflowBuilderSubmission.getOperations()) {
                if (operation instanceof ConfigureParametersOperation) {
                    ConfigureParametersOperation configureParametersOperation = (ConfigureParametersOperation) operation;
                    normalizeParameters(configureParametersOperation.staticParameters);
                    normalizeParameters(configureParametersOperation.userParameters);
                }
            }
        }
    }

    /**
     * Values of parameters whose effective type is masked or protected are cleared so they are
     * never saved from builder input.
     */
    private void normalizeParameters(List<StaticParameter> parameters) {
        for (StaticParameter parameter : parameters) {
            if (parameter.isEffectiveTypeMaskedOrProtected()) {
                // Clear the values of masked or protected parameters
                parameter.setValue(null);
            }
        }
    }

    @io.swagger.v3.oas.annotations.Operation(
            tags = "Workflow Libraries", operationId = "AddWorkflowBuilder",
            summary = "Add Workflow from Workflow Builder",
            description = "Add a new workflow",
            responses = {
                    @ApiResponse(description = "The workflow that was added",
                            content = @Content(schema = @Schema(implementation = com.ralravia.automate.utils.models.api.workflowlibrary.Workflow.class))),
                    @ApiResponse(responseCode = "400",
                            description = "Workflow is not valid, or a workflow with the same name already exists")
            }
    )
    @SecurityRequirement(name = "Bearer_Token")
    @Path("/{libraryId}/workflowBuilder")
    @POST
    public Response addWorkflowFromBuilder(@io.swagger.v3.oas.annotations.Parameter(hidden = true) @Auth BearerUser user,
                                           @io.swagger.v3.oas.annotations.Parameter(hidden = true) @Context HttpServletRequest request,
                                           @io.swagger.v3.oas.annotations.Parameter(description = "The workflow to add", schema = @Schema(implementation = WorkflowBuilderSubmission.class)) String workflowBuilderSubmissionString,
                                           @io.swagger.v3.oas.annotations.Parameter(description = "The ID of the library of the workflow") @PathParam("libraryId") String libraryId,
                                           @io.swagger.v3.oas.annotations.Parameter(description = "Was the workflow added from job queue") @QueryParam("fromJobQueue") boolean fromJobQueue,
                                           @io.swagger.v3.oas.annotations.Parameter(description = "Update if a workflow with the same name exists") @QueryParam("updateExisting") boolean updateExisting,
                                           @io.swagger.v3.oas.annotations.Parameter(description = "Create a copy if a workflow with the same name exists") @QueryParam("createCopy") boolean createCopy
    ) {
        // The body is read with operationGson because operations need the OperationList adapter
        // that the default JSON reader does not register.
        WorkflowBuilderSubmission workflowBuilderSubmission = operationGson.fromJson(workflowBuilderSubmissionString, WorkflowBuilderSubmission.class);
        schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER_STANDARD);
        normalizeWorkflowBuilderSubmission(workflowBuilderSubmission);
        com.ralravia.automate.utils.models.api.workflowlibrary.Workflow workflow = convertWorkflowBuilderToWorkflow(workflowBuilderSubmission);
        try {
            // The builder's operations and metadata become an execution workflow whose XML is then
            // validated by addWorkflow like any uploaded workflow.
            com.ralravia.automate.workflow.core.execution.workflow.Workflow executionWorkflow = new com.ralravia.automate.workflow.core.execution.workflow.Workflow(workflow.getName());
            executionWorkflow.setExplicitExecutionMode(workflowBuilderSubmission.getExplicitExecutionMode());
            executionWorkflow.setDescription(workflowBuilderSubmission.getDescription());
            executionWorkflow.setOperations(new ArrayList<>(workflowBuilderSubmission.getOperations()));
            executionWorkflow.setUsage(workflowBuilderSubmission.getUsage());
            executionWorkflow.setPrerequisites(workflowBuilderSubmission.getPrerequisites());
            // Producer name and version are set to this application.
            executionWorkflow.setProducerName(SchedulerApplication.getInstance().getName());
            executionWorkflow.setProducerVersion(VersionResources.getVersion());
            workflow.setOperationsXml(executionWorkflow.toXml());
        } catch (IOException e) {
            return ExceptionUtils.toResponse("workflowNotValid", new HashMap<>(), e, Response.Status.BAD_REQUEST);
        }
        // All duplicate, permission and parameter rules of addWorkflow apply to builder
        // submissions too.
        return addWorkflow(user, request, workflow, libraryId, fromJobQueue, updateExisting, createCopy);
    }

	/**
	 * Removes a simple element holding only text, e.g. "<producerName>X</producerName>"; elements
	 * with attributes or child elements are left alone.
	 */
	private String stripTag(String xml, String tag) {
		return xml.replaceAll("<" + tag + ">[^<]*</"+ tag + ">", "");
	}

	/**
	 * Removes empty pairs and self-closing tags without attributes, then whitespace between tags,
	 * each in a single pass. "<a>\n <b/>\n</a>" loses "<b/>" and its whitespace, becoming
	 * "<a></a>", which is not removed again.
	 */
	private String stripEmptyTags(String xml) {
		return xml.replaceAll("<\\w+>\\s*</\\w+>", "").replaceAll("<\\w+/>", "").replaceAll(">\\s*<", "><");
	}

	// Compares two workflow XMLs, ignoring version metadata tags, empty elements and whitespace between tags
	private boolean workflowXmlIsSameIgnoreVersion(String xml1, String xml2) {
		// These three elements change on every save, so they are ignored when deciding whether two
		// workflows have the same content.
		List<String> ignoreTags = Collections.unmodifiableList(Arrays.asList("lastModifiedEpoch", "producerName", "producerVersion"));
		for(String ignoreTag : ignoreTags) {
			xml1 = stripTag(xml1, ignoreTag);
			xml2 = stripTag(xml2, ignoreTag);
		}

		xml1 = stripEmptyTags(xml1);
		xml2 = stripEmptyTags(xml2);

		return xml1.equals(xml2);
	}
	
	@io.swagger.v3.oas.annotations.Operation(
			tags = { "Workflow Libraries" },
			operationId = "AddWorkflow",
			summary = "Add Workflow",
			description = "Add a new workflow",
			responses = {
					@ApiResponse(description = "The workflow that was added", content = @Content(schema = @Schema(implementation = Workflow.class))),
					@ApiResponse(responseCode = "400", description = "Workflow is not valid, or a workflow with the same name already exists")
	})
	@SecurityRequirement(name = "Bearer_Token")
	@Path("/{libraryId}/workflow")
	@POST
	public Response addWorkflow(@io.swagger.v3.oas.annotations.Parameter(hidden = true) @Auth BearerUser user,
								@io.swagger.v3.oas.annotations.Parameter(hidden = true) @Context HttpServletRequest request,
								@io.swagger.v3.oas.annotations.Parameter(description = "The workflow to add", schema = @Schema(implementation = WorkflowSubmission.class)) Workflow workflow,
								@io.swagger.v3.oas.annotations.Parameter(description = "The ID of the library of the workflow") @PathParam("libraryId") String libraryId,
								@io.swagger.v3.oas.annotations.Parameter(description = "Was the workflow added from job queue") @QueryParam("fromJobQueue") boolean fromJobQueue,
								@io.swagger.v3.oas.annotations.Parameter(description = "\n if a workflow with the same name exists") @QueryParam("updateExisting") boolean updateExisting,
								@io.swagger.v3.oas.annotations.Parameter(description = "Create a copy if a workflow with the same name exists") @QueryParam("createCopy") boolean createCopy) {
		// Adds a workflow, or updates one with the same name when updateExisting is set; also
		// handles duplicate detection for workflows resubmitted from the job queue.
		WorkflowLibrary workflowLibrary = libraries.get(libraryId);
		if (workflowLibrary == null) {
			return ExceptionUtils.toResponse("libraryIdDoesNotExist", new HashMap<String, String>() {{
				put("libraryWorkflowModel", libraryId);
			}}, Response.Status.NOT_FOUND);
		}

		workflowLibrary = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, workflowLibrary);
		// The system user, MODIFY on the library, or MODIFY_CHILDREN on the library all allow
		// adding workflows to it.
		if (user instanceof SystemBearerUser ||
			workflowLibrary.getUserPermissions().contains(Permission.MODIFY) ||
			workflowLibrary.getUserPermissions().contains(Permission.MODIFY_CHILDREN)) {

			if (workflow.getName() == null || workflow.getName().length() == 0) {
				return ExceptionUtils.toResponse("workflowNameMissing", Response.Status.BAD_REQUEST);
			}

			WorkflowExecution workflowExecution;
			com.ralravia.automate.workflow.core.execution.workflow.Workflow executionWorkflow;
			try {
				workflowExecution = new WorkflowExecution();
				// The submitted XML is parsed and then validated and normalized; the normalized
				// XML and its icon replace what was submitted.
				workflowExecution.openWorkflow(workflow.getOperationsXml());

				Response errorPreparingWorkflow = prepareWorkflowForAddingUpdating(user, workflow, workflowExecution);
				if (errorPreparingWorkflow != null) {
					return errorPreparingWorkflow;
				}

				executionWorkflow = workflowExecution.getWorkflow();

				// Store the normalized workflow XML and its icon
				workflow.setOperationsXml(executionWorkflow.toXml());
				workflow.setIcon(executionWorkflow.getIcon());
			} catch (Exception e) {
				return ExceptionUtils.toResponse("workflowNotValid", new HashMap<>(), e, Response.Status.BAD_REQUEST);
			}

			// A live view of the target library's workflows; this local shadows the field of the
			// same name.
			Collection<Workflow> libraryWorkflows = this.libraryWorkflows.get(libraryId).values();

			// Existing names are collected so incrementName can choose a copy name not already
			// used.
			Set<String> workflowNames = new HashSet<>();
			for (Workflow existingWorkflow : libraryWorkflows) {
				workflowNames.add(existingWorkflow.getName());
			}

			String updateExistingWorkflowId = null;
			Workflow disabledWorkflowWithSameContent = null;
			// From the job queue, content is compared ignoring version tags: a matching enabled
			// workflow is an error naming it, while a matching disabled one can be copied or
			// updated according to the flags.
			if(fromJobQueue){
				for (Workflow existingWorkflow : libraryWorkflows) {
					if(workflowXmlIsSameIgnoreVersion(existingWorkflow.getOperationsXml(), workflow.getOperationsXml())){
						if(existingWorkflow.getEnabled() == Boolean.TRUE){
							Map<String, String> values = new HashMap<>();
							values.put("libraryName",workflowLibrary.getName());
							values.put("existingWorkflowTemplateName",existingWorkflow.getName());
							values.put("existingWorkflowTemplateId",existingWorkflow.getId());
							return ExceptionUtils.toResponse("workflowXmlExists", values, Response.Status.BAD_REQUEST);
						} else {
							disabledWorkflowWithSameContent = existingWorkflow;
						}
					}
				}
				// If several disabled workflows match, the last one iterated decides the name or
				// id used.
				if(disabledWorkflowWithSameContent != null){
					if(createCopy){
						workflow.setName(FormattingUtils.incrementName(disabledWorkflowWithSameContent.getName(), workflowNames));
					} else if(updateExisting){
						updateExistingWorkflowId = disabledWorkflowWithSameContent.getId();
						workflow.setName(disabledWorkflowWithSameContent.getName());
					} else {
						return ExceptionUtils.toResponse("workflowXmlExistsOfferOverwriteOrCopy", Response.Status.BAD_REQUEST);
					}
				}
			}

			try {
				// Session parameters always come from the parsed workflow's user parameters; a
				// failure is logged and the list from preparation stays in place.
				List<Parameter> configurationParameters = executionWorkflow.getUserParameters();
				workflow.setSessionParameters(configurationParameters);
			} catch(Exception e){
				LOGGER.error("Cannot parse workflow session parameters",e);
			}

			// Name clashes are found ignoring case; createCopy renames, updateExisting targets the
			// existing workflow, and otherwise an error explains the clash.
			for (Workflow existingWorkflow : libraryWorkflows) {
				if (existingWorkflow.getName().equalsIgnoreCase(workflow.getName())) {
					if (createCopy) {
						workflow.setName(FormattingUtils.incrementName(workflow.getName(), workflowNames));
						break;
					} else if (updateExisting) {
						// When updating, a blank description and empty parameter values, match-by
						// and allowed values are carried over from the existing workflow's
						// parameter of the same name.
						if (workflow.getDescription() == null || workflow.getDescription().trim().isEmpty()) {
							workflow.setDescription(existingWorkflow.getDescription());
						}
						if (workflow.getSessionParameters().size() > 0) {
							Map<String, Parameter> existingSessionParametersMap = existingWorkflow.getSessionParameters().stream().collect(Collectors.toMap(Parameter::getName, p -> p, Parameter::new));
							for (Parameter parameter : workflow.getSessionParameters()) {
								Parameter existingParameter = existingSessionParametersMap.get(parameter.getName());
								if (existingParameter != null) {
									if (parameter.getValue() == null || parameter.getValue().trim().equals("")) {
										parameter.setValue(existingParameter.getValue());
									}
									if (parameter.getAllowedValuesMatchBy() == null) {
										parameter.setAllowedValuesMatchBy(existingParameter.getAllowedValuesMatchBy());
									}
									if (parameter.getAllowedValues() == null) {
										parameter.setAllowedValues(existingParameter.getAllowedValues());
									}
								}
								// A value outside the allowed set is cleared: allowed {A, B} with
								// value C leaves an empty string.
								if (parameter.getValue() != null && parameter.getAllowedValues() != null && !parameter.getAllowedValues().contains(parameter.getValue())) {
									parameter.setValue("");
								}
							}
						}
						// The submitted workflow takes the existing id and name, so the update
						// keeps the stored name's exact case.
						updateExistingWorkflowId = existingWorkflow.getId();
						workflow.setName(existingWorkflow.getName());
						break;
					} else {
						//For a duplicated name, a different error is returned when the content is the same
						if(existingWorkflow.getOperationsXml() != null && workflowXmlIsSameIgnoreVersion(existingWorkflow.getOperationsXml(), workflow.getOperationsXml())){
							WorkflowLibrary finalWorkflowWorkflowLibrary = workflowLibrary;
							return ExceptionUtils.toResponse("workflowExists", new HashMap<String, String>() {{
								put("existingWorkflowTemplateName", existingWorkflow.getName());
								put("libraryName", finalWorkflowWorkflowLibrary.getName());
							}}, Response.Status.BAD_REQUEST);
						}
						boolean usedInBacklogJob = schedulerApplication.getJobResource().getBacklogJobsUsingWorkflow(existingWorkflow.getId()).size() > 0;
						boolean usedInSchedule = schedulerApplication.getScheduleResource().getActiveSchedulesUsingWorkflow(existingWorkflow.getId()).size() > 0;
						if(!usedInBacklogJob && !usedInSchedule) {
							return ExceptionUtils.toResponse("workflowExistsOfferOverwriteOrCopy", Response.Status.BAD_REQUEST);
						}
						if(usedInBacklogJob){
							return ExceptionUtils.toResponse("workflowExistsInJobOfferCopy", Response.Status.BAD_REQUEST);
						}
						if(usedInSchedule){
							return ExceptionUtils.toResponse("workflowExistsInScheduleOfferCopy", Response.Status.BAD_REQUEST);
						}
					}
				}
			}

			// The library id from the path always wins over one in the body.
			workflow.setLibraryId(libraryId);

			// Updates go through internalUpdateWorkflow with the parsed operations so the
			// permission comparison against the stored operations applies.
			if (updateExistingWorkflowId != null) {
				workflow.setId(updateExistingWorkflowId);
				List<Operation> operations = executionWorkflow.getOperations();
				return internalUpdateWorkflow(request, user, workflow, operations);
			} else {
				// A new workflow always gets a fresh random id, replacing any id assigned during
				// preparation.
				workflow.setId(UidUtils.getRandom());
				return addWorkflowInternal(user, workflow, request, false);
			}
		} else {
			ExceptionUtils.logUserDoesNotHavePermissions(user.toString(), workflowLibrary);
			return ExceptionUtils.toResponse("userDoesNotHavePermissions", Response.Status.FORBIDDEN);
		}
	}
/**
 * Prepares and validates a workflow before it is added or updated; returns null on success or the
 * error response to send.
 */
public Response prepareWorkflowForAddingUpdating(BearerUser user, Workflow workflow, WorkflowExecution workflowExecution) {
	if (workflow.getId() == null) {
		workflow.setId(UidUtils.getRandom());
	}
	// Defaults are applied and last-modified set to now before parameters are derived from the
	// XML.
	workflow.setDefaults();

	workflow.setLastModified(DateTime.now(DateTimeZone.UTC).getMillis());

	try {
		// Normalizes the open workflow, cleans scripted parameters, then takes its user parameters
		// as the session parameters; a ParameterException is logged and the previous list is kept.
		workflowExecution.normalizeWorkflow();
		workflowExecution.getWorkflow().cleanupScriptedParameters();
		workflow.setSessionParameters(workflowExecution.getWorkflow().getUserParameters());
	} catch (ParameterException e) {
		LOGGER.error("Error getting user parameters", e);
	}

	if (workflow.getSessionParameters().size() > 0) {

		Set<Identifier> scopeIdentifiers = new HashSet<>();
		scopeIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.SCRIPTS));
		Set<Permission> scriptParameterPermissions = schedulerApplication.getSecurityPolicyUtil().getPermissions(user.getIdentifiers(), scopeIdentifiers);

		for (Parameter sessionParameter : workflow.getSessionParameters()) {

			// A parameter offering allowed values cannot be masked or protected; a StaticParameter
			// built from it reports its effective type.
			if (sessionParameter.getAllowedValues() != null && sessionParameter.getAllowedValues().size() > 0) {
				final StaticParameter dummyParameter = new StaticParameter(sessionParameter);
				if (dummyParameter.isEffectiveTypeMaskedOrProtected()) {
					return ExceptionUtils.toResponse("unsupportedProtectedParameterValues", new HashMap<String, String>() {{
						put("parameterName", sessionParameter.getName());
					}}, Response.Status.BAD_REQUEST);
				}
			}

			// Scripted parameters need MODIFY on the scripts scope unless the caller is the system
			// user.
			if (sessionParameter.getParameterType() == ParameterType.SCRIPTED && !scriptParameterPermissions.contains(Permission.MODIFY) && !(user instanceof SystemBearerUser)) {
				return ExceptionUtils.toResponse("missingScriptsParameterPermission", new HashMap<String, String>() {{
					put("parameterName", sessionParameter.getName());
				}}, Response.Status.BAD_REQUEST);
			}
		}
	}

	Set<Identifier> scopeIdentifiers;

	scopeIdentifiers = new HashSet<>();
	scopeIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.SCRIPTS));
	Set<Permission> scriptPermissions = schedulerApplication.getSecurityPolicyUtil().getPermissions(user.getIdentifiers(), scopeIdentifiers);
	boolean canModifyScripts = scriptPermissions.contains(Permission.MODIFY);

	scopeIdentifiers = new HashSet<>();
	scopeIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.EXTERNAL_APPLICATIONS));
	Set<Permission> externalApplicationsPermissions = schedulerApplication.getSecurityPolicyUtil().getPermissions(user.getIdentifiers(), scopeIdentifiers);
	boolean canModifyExternalApplications = externalApplicationsPermissions.contains(Permission.MODIFY);

	// The submitted XML is parsed again here so operation checks run on the operations as
	// submitted.
	com.ralravia.automate.workflow.core.execution.workflow.Workflow parsedWorkflow = parseWorkflowXml(workflow.getOperationsXml());

	List<Operation> operations = parsedWorkflow.getOperations();

	// Only enabled operations are checked; the first failing one is reported with its name and
	// one-based position, so the third operation reports workflowPosition 3.
	for (int i = 0; i < operations.size(); i++) {
		Operation o = operations.get(i);

		if(!o.disabled) {

			final int finalI = i;

			String missingOperationPermissionName = null;

			if (!canModifyScripts) {
				if (o instanceof ConfigureParametersOperation) {
					ConfigureParametersOperation configureParametersOperation = (ConfigureParametersOperation) o;
					if (configureParametersOperation.userParameters != null) {
						for (StaticParameter userParameter : configureParametersOperation.userParameters) {
							// Parameters whose names contain either script-file marker point at
							// script files, so they need MODIFY on the scripts scope and fail at
							// once.
							if (userParameter.getName().contains("job_side_script_file") || userParameter.getName().contains("wfn_execution_script_file")){
								return ExceptionUtils.toResponse("missingScriptsParameterPermission", new HashMap<String, String>() {{
									put("parameterName", userParameter.getName());
								}}, Response.Status.BAD_REQUEST);
							}
						}
					}
					if (configureParametersOperation.staticParameters != null) {
						for (StaticParameter staticParameter : configureParametersOperation.staticParameters) {
							if (staticParameter.getName().contains("job_side_script_file") || staticParameter.getName().contains("wfn_execution_script_file")){
								return ExceptionUtils.toResponse("missingScriptsParameterPermission", new HashMap<String, String>() {{
									put("parameterName", staticParameter.getName());
								}}, Response.Status.BAD_REQUEST);
							}
						}
					}
				}

				if (o instanceof ScriptOperation) {
					missingOperationPermissionName = "missingScriptsOperationPermission";
				}

				if (o instanceof GenAiChainOperation) {
					missingOperationPermissionName = "missingScriptsOperationPermission";
				}

				if (o instanceof PowerShellOperation) {
					missingOperationPermissionName = "missingScriptsOperationPermission";
				}
			}

			// Running external applications, or native OCR with a custom binaries folder, needs
			// MODIFY on the external applications scope; when both scopes fail, this later name
			// wins.
			if (!canModifyExternalApplications) {
				if (o instanceof RunExternalApplicationOperation) {
					missingOperationPermissionName = "missingExecutableOperationPermission";
				}

				if (o instanceof ConfigureNativeOcrOperation) {
					ConfigureNativeOcrOperation configureNativeOcrOperation = (ConfigureNativeOcrOperation) o;
					if (configureNativeOcrOperation.ocrEngineBinariesFolderEnabled) {
						missingOperationPermissionName = "missingExecutableOperationPermission";
					}
				}
			}

			if (missingOperationPermissionName != null) {
				return ExceptionUtils.toResponse(missingOperationPermissionName, new HashMap<String, String>() {{
					put("operationName", o.getOperationName());
					put("workflowPosition", String.valueOf(finalI + 1));
				}}, Response.Status.BAD_REQUEST);
			}
		}
	}

	// Session parameter names that collide with built-in parameters are rejected.
	Response errorResponse = verifyNoBuiltInParameters(workflow);
	if (errorResponse != null) {
		return errorResponse;
	}

	try {
		com.ralravia.automate.workflow.core.execution.workflow.Workflow executionWorkflow = workflowExecution.getWorkflow();

		// Empty prerequisites, description and usage are taken from the workflow's own XML.
		if (workflow.getPrerequisites() == null || workflow.getPrerequisites().isEmpty()) {
			workflow.setPrerequisites(new ArrayList<>(executionWorkflow.getPrerequisites()));
		}

		if (workflow.getDescription() == null || workflow.getDescription().isEmpty()) {
			workflow.setDescription(executionWorkflow.getDescription());
		}

		if (workflow.getUsage() == null || workflow.getUsage().isEmpty()) {
			workflow.setUsage(executionWorkflow.getUsage());
		}
	} catch (Exception e) {
		LOGGER.error("Cannot parse workflow details", e);
	}

	// Remove empty prerequisites
	if (workflow.getPrerequisites() != null) {
		// Blank prerequisite entries are removed whether they came from the caller or the XML.
		workflow.getPrerequisites().removeIf(prereq -> prereq.trim().isEmpty());
	}

	return null;
}

    /**
     * Stores a new workflow, writes its first history entry and audit event, and notifies
     * webhooks; updateExisting only selects the event type.
     */
    public Response addWorkflowInternal(BearerUser user, Workflow workflow, HttpServletRequest request, boolean updateExisting)
    {
        // Trim any applicable strings within the workflow details
        FormattingUtils.trimAllStrings(workflow);
        
        final String workflowId = workflow.getId();
        try
        {
            // The XML is reparsed so its embedded name matches the stored name and the execution
            // mode can be read; on failure the XML is kept as given.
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
        // Read back by the id captured before any later change, which is the id just stored.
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
            
            if (createdWorkflow.getEnabled() != null && createdWorkflow.getEnabled() != Boolean.TRUE)
            {
                if (details.length() > 0)
                    details.append("\n");
                details.append(iu.getString("LibraryResource.Details.Disabled"));
            }
            
            // The same id is used for the history row and the audit event, which is how the audit
            // log marks this event as downloadable.
            String auditEventId = UidUtils.getRandom();
            if (createdWorkflow.getOperationsXml() != null)
            {
            	if (details.length() > 0)
            		details.append("\n");
            	// The size line uses the XML length in characters.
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
            
            // The returned copy omits XML, parameters and icon, while the webhook payload is a
            // separate permission view.
            Workflow result = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, createdWorkflow);
            // Omit the large fields from the response
            result.setOperationsXml(null);
            result.setSessionParameters(null);
            result.setIcon(null);

            Workflow eventResult = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, createdWorkflow);
            schedulerApplication.getWebhookWorker().triggerEvent(eventType, eventResult, user.getName());
            
            // Library lists and this library's workflow lists are reset; a new id has no
            // operations or icon entries to reset.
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
        // Returns a workflow icon as bytes decoded from its Base64 text, or 204 with no body when
        // it has none.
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
            // VIEW_LIMITED is enough here, unlike the other workflow endpoints that require VIEW.
            if (!result.getUserPermissions().contains(Permission.VIEW) && !result.getUserPermissions().contains(Permission.VIEW_LIMITED))
            {
                ExceptionUtils.logUserDoesNotHavePermissions(user.toString(), request);
                return ExceptionUtils.toResponse("userDoesNotHavePermissions", (HashMap<String, String>) null, Response.Status.FORBIDDEN);
            }

            if (workflow.getIcon() == null)
            {
                return Response.status(Response.Status.NO_CONTENT)
                .header(HttpHeaders.ETAG, lastModified + "-" + user.getShortSessionId())
                .type(MediaType.APPLICATION_JSON_TYPE)
                .entity(null)
                .build();
            }
            else
            {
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
        // Deletes a workflow after MODIFY is confirmed and no backlog job, active schedule or
        // legal hold uses it; the first blocking use found is reported.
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

            // Removed from both maps, then the DAO drops the workflow and its history, so earlier
            // versions can no longer be downloaded.
            workflows.remove(workflow.getId());
            libraryWorkflows.get(workflow.getLibraryId()).remove(workflow.getId());
            schedulerApplication.getWorkflowLibraryDao().deleteWorkflow(workflowId);
            schedulerApplication.getWorkflowLibraryDao().deleteWorkflowHistory(workflowId);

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
            
            // Library lists and the workflow's library lists are reset.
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
        // Applies a partial workflow update after validation; the method is synchronized so
        // concurrent updates to stored workflows run one at a time.
        schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER_STANDARD);
        // The path id overrides any id in the body.
        workflow.setId(workflowId);

        Response errorResponse = validateWorkflowUpdate(user, workflow, null);
        if (errorResponse != null)
        {
        	return errorResponse;
        }
        
        // Null operations mean the stored operations are kept and only metadata changes are
        // applied.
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
    	// Lists backlog jobs and active schedules using the workflow, each filtered by the
    	// caller's VIEW on that job or schedule, under the keys backlogJobs and schedules.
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
            if (!result.getUserPermissions().contains(Permission.VIEW))
            {
                ExceptionUtils.logUserDoesNotHavePermissions(user.toString(), request);
                return ExceptionUtils.toResponse("userDoesNotHavePermissions", (HashMap<String, String>) null, Response.Status.FORBIDDEN);
            }
            
            Map<String, List<Object>> objectsUsingWorkflow = new HashMap<String, List<Object>>();
        	
            List<Object> backlogJobs = new ArrayList<>();
            objectsUsingWorkflow.put("backlogJobs", backlogJobs);
            for (JobDetailsModel job : schedulerApplication.getJobResource().getBacklogJobsUsingWorkflow(workflowId))
            {
            	Job jobResult = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, job.getSettings());
                if (jobResult.getUserPermissions().contains(Permission.VIEW))
                {
                	backlogJobs.add(job.getSettings());
                }
            }
            
            List<Object> schedules = new ArrayList<>();
            objectsUsingWorkflow.put("schedules", schedules);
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

	@io.swagger.v3.oas.annotations.Operation(
			tags = { "Workflow Libraries" },
			operationId = "UpdateWorkflowBuilder",
			summary = "Update Workflow with Workflow Builder",
			description = "Update the workflow with the specified ID",
			responses = {
					@ApiResponse(description = "The updated workflow", content = @Content(schema = @Schema(implementation = Workflow.class))),
					@ApiResponse(responseCode = "400", description = "Workflow name is missing, or workflow is not valid, or a workflow with the same name already exists")
			}
	)
	@SecurityRequirement(name = "Bearer_Token")
	@Path("/workflowBuilder/{workflowId}")
	@PUT
	public Response updateWorkflowFromBuilder(@io.swagger.v3.oas.annotations.Parameter(hidden = true) @Auth BearerUser user,
											  @io.swagger.v3.oas.annotations.Parameter(hidden = true) @Context HttpServletRequest request,
											  @io.swagger.v3.oas.annotations.Parameter(description = "The ID of the workflow to update") @PathParam("workflowId") String workflowId,
											  @io.swagger.v3.oas.annotations.Parameter(description = "The information to update the workflow with", schema = @Schema(implementation = WorkflowBuilderSubmission.class)) String workflowBuilderSubmissionString) {
		// Builder updates are read with operationGson for the same reason as builder adds.
		WorkflowBuilderSubmission workflowBuilderSubmission = operationGson.fromJson(workflowBuilderSubmissionString, WorkflowBuilderSubmission.class);
		schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER_STANDARD);
		normalizeWorkflowBuilderSubmission(workflowBuilderSubmission);

		Workflow workflow = convertWorkflowBuilderToWorkflow(workflowBuilderSubmission);
		workflow.setId(workflowId);

		// Validation includes a built-in parameter check against the builder's operations.
		Response errorResponse = validateWorkflowUpdate(user, workflow, workflowBuilderSubmission.getOperations());
		if (errorResponse != null) {
			return errorResponse;
		}

		// Unlike the plain update, a builder update is refused while a backlog job or active
		// schedule uses the workflow; the backlog check comes first.
		boolean usedInBacklogJob = schedulerApplication.getJobResource().getBacklogJobsUsingWorkflow(workflow.getId()).size() > 0;
		boolean usedInSchedule = schedulerApplication.getScheduleResource().getActiveSchedulesUsingWorkflow(workflow.getId()).size() > 0;

		if (usedInBacklogJob) {
			return ExceptionUtils.toResponse("workflowUsedInBacklogJobOfferCopy", Response.Status.BAD_REQUEST);
		}

		if (usedInSchedule) {
			return ExceptionUtils.toResponse("workflowUsedInScheduleOfferCopy", Response.Status.BAD_REQUEST);
		}

		// The builder's operations replace the stored ones inside internalUpdateWorkflow.
		return internalUpdateWorkflow(request, user, workflow, workflowBuilderSubmission.getOperations());
	}

	@POST
	@Path("/workflow/{workflowId}/auditLog/{downloadId}/download")
	@Consumes(MediaType.APPLICATION_FORM_URLENCODED)
	public Response downloadWorkflowAuditLog(@Context HttpServletRequest req,
											 @FormParam("token") String token,
											 @PathParam("workflowId") String workflowId,
											 @PathParam("downloadId") String downloadId) throws ParseException, AuthenticationException {
		schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER_STANDARD);

		// Form-post variant of the audit log download, authenticated by the UI token field.
		Optional<BearerUser> user = schedulerApplication.getBearerAuthenticator().authenticateWithUiToken(token, req);

		if (user.isPresent()) {
			return downloadWorkflowAuditLog(user.get(), workflowId, downloadId);
		} else {
			return Response.status(Response.Status.FORBIDDEN).build();
		}
	}

	@io.swagger.v3.oas.annotations.Operation(
			tags = { "Workflow Libraries" },
			operationId = "DownloadWorkflowChangeLog",
			summary = "Download Workflow",
			description = "Download the Workflow, HTML report and diff with previous Workflow",
			responses = {
					@ApiResponse(description = "The Workflow and Workflow report", content = @Content(schema = @Schema(implementation = String.class)))
			}
	)
	@GET
	@Path("/workflow/{workflowId}/auditLog/{downloadId}/download")
	@SecurityRequirement(name = "Bearer_Token")
	public Response downloadWorkflowAuditLog(@io.swagger.v3.oas.annotations.Parameter(hidden = true) @Auth BearerUser user,
											 @io.swagger.v3.oas.annotations.Parameter(description = "The ID of the workflow") @PathParam("workflowId") String workflowId,
											 @io.swagger.v3.oas.annotations.Parameter(description = "The download ID of the event") @PathParam("downloadId") String downloadId) {
		// Downloads one historical version: its .rfn, an HTML report, and a diff against the
		// previous stored version when one exists.
		schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER_STANDARD);
		Workflow libraryWorkflowModel = workflows.get(workflowId);
		if (libraryWorkflowModel == null) {
			return ExceptionUtils.toResponse("workflowIdNotFound", new HashMap<String, String>() {{
				put("workflowId", workflowId);
			}}, Response.Status.NOT_FOUND);
		}

		final Workflow libraryWorkflow = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, libraryWorkflowModel);

		// History contains full XML, so both VIEW and VIEW_SENSITIVE are required.
		if (libraryWorkflow.getUserPermissions().contains(Permission.VIEW) && libraryWorkflow.getUserPermissions().contains(Permission.VIEW_SENSITIVE)) {
			AuditEvent downloadAuditEvent = null;

			// The download id is the id of the audit event that stored the history row.
			for (final AuditEvent auditEvent : schedulerApplication.getAuditLogDao().getAuditEvents(workflowId)) {
				if (auditEvent.getId().equals(downloadId)) {
					downloadAuditEvent = auditEvent;
					break;
				}
			}

			final String historyWorkflowData = schedulerApplication.getWorkflowLibraryDao().getWorkflowHistoryData(downloadId, workflowId);

			if (downloadAuditEvent != null && historyWorkflowData != null) {
				final Set<String> downloadIds = schedulerApplication.getWorkflowLibraryDao().getWorkflowHistoryAuditEventIds(workflowId);

				AuditEvent previousDownloadAuditEvent = null;

				// The previous version is the latest event with history strictly older than the
				// one requested; with history at times 10, 20 and 30, downloading 30 diffs against
				// 20.
				for (AuditEvent auditEvent : schedulerApplication.getAuditLogDao().getAuditEvents(workflowId)) {
					if (downloadIds.contains(auditEvent.getId())) {
						if (auditEvent.getDate() < downloadAuditEvent.getDate()) {
							if (previousDownloadAuditEvent == null || auditEvent.getDate() > previousDownloadAuditEvent.getDate()) {
								previousDownloadAuditEvent = auditEvent;
							}
						}
					}
				}

				String previousHistoryWorkflowData = null;
				if (previousDownloadAuditEvent != null) {
					previousHistoryWorkflowData = schedulerApplication.getWorkflowLibraryDao().getWorkflowHistoryData(previousDownloadAuditEvent.getId(), workflowId);
				}

				// The zip name combines the workflow name with the event time; entry names use the
				// workflow name alone.
				String name = libraryWorkflow.getName() + " " + FormattingUtils.dateTimeToInternationalDateTimeString(new DateTime(downloadAuditEvent.getDate()));
				final String sanitizedZipName = FormattingUtils.sanitizeFilename(name);
				final String sanitizedWorkflowName = FormattingUtils.sanitizeFilename(libraryWorkflow.getName());
				final String fileName = sanitizedZipName + ".zip";
				final AuditEvent finalDownloadAuditEvent = downloadAuditEvent;
				final String finalPreviousHistoryWorkflowData = previousHistoryWorkflowData;
				
				// Entries are written when the body is streamed, and every timestamp is set to the
				// event time.
				StreamingOutput stream = outputStream -> {
					ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(outputStream), StandardCharsets.UTF_8);
					out.setLevel(Deflater.BEST_SPEED);

					//Serialized workflow
					ZipEntry rfnEntry = new ZipEntry(sanitizedWorkflowName + ".rfn");
					out.putNextEntry(rfnEntry);

					FormattingUtils.appendBOM(out); //Add UTF-8 Byte Order Mark
					rfnEntry.setCreationTime(FileTime.fromMillis(finalDownloadAuditEvent.getDate()));
					rfnEntry.setLastModifiedTime(FileTime.fromMillis(finalDownloadAuditEvent.getDate()));
					out.write(historyWorkflowData.getBytes(StandardCharsets.UTF_8));

					ImmutableWorkflow workflow = WorkflowSerializationUtils.getInstance().fromWorkflowCache(historyWorkflowData);

					//HTML report
					ZipEntry htmlEntry = new ZipEntry(sanitizedWorkflowName + ".html");
					out.putNextEntry(htmlEntry);
					FormattingUtils.appendBOM(out); //Add UTF-8 Byte Order Mark
					htmlEntry.setCreationTime(FileTime.fromMillis(finalDownloadAuditEvent.getDate()));
					htmlEntry.setLastModifiedTime(FileTime.fromMillis(finalDownloadAuditEvent.getDate()));

					String html = WorkflowRenderer.getWorkflowHtmlReport(workflow, finalDownloadAuditEvent.getDate());
					out.write(html.getBytes(StandardCharsets.UTF_8));


					if (finalPreviousHistoryWorkflowData != null) {
						ImmutableWorkflow previousWorkflow = WorkflowSerializationUtils.getInstance().fromWorkflowCache(finalPreviousHistoryWorkflowData);

						//HTML report of diff
						ZipEntry htmlDiffEntry = new ZipEntry(sanitizedWorkflowName + ".diff.html");
						out.putNextEntry(htmlDiffEntry);
						FormattingUtils.appendBOM(out); //Add UTF-8 Byte Order Mark
						htmlDiffEntry.setCreationTime(FileTime.fromMillis(finalDownloadAuditEvent.getDate()));
						htmlDiffEntry.setLastModifiedTime(FileTime.fromMillis(finalDownloadAuditEvent.getDate()));

						String previousHtml = WorkflowRenderer.getWorkflowHtmlReport(previousWorkflow, finalDownloadAuditEvent.getDate());
						// The diff compares the previous version's report with this version's
						// report.
						out.write(WorkflowRenderer.diffHtml(previousHtml, html).getBytes(StandardCharsets.UTF_8));
					}

					out.close();
				};
				
				return ResponseUtils.buildStreamingOutputResponse(stream, fileName);
			} else {
				LOGGER.error("Cannot download history ID " + downloadId + " for workflow ID " + workflowId + " because data is missing from the workflowHistory table");
				// Either the audit event or its history row is missing, so the download is
				// answered as not found.
				return ExceptionUtils.toResponse("notFound", new HashMap<String, String>() {{
					put("objectId", downloadId);
				}});
			}
		} else {
			ExceptionUtils.logUserDoesNotHavePermissions(user.toString(), libraryWorkflow);
			return ExceptionUtils.toResponse("userDoesNotHavePermissions", (HashMap<String, String>) null, Response.Status.FORBIDDEN);
		}
	}

	@io.swagger.v3.oas.annotations.Operation(
			tags = {"Workflow Libraries"},
			operationId = "GetWorkflowLibraryWorkflowAuditLog",
			description = "Get Workflow Audit Log",
			summary = "Get workflow audit log",
			responses = {
					@ApiResponse(description = "The audit log", content = @Content(array = @ArraySchema(schema = @Schema(implementation = AuditEvent.class))))
			}
	)
	@SecurityRequirement(name = "Bearer_Token")
	@Path("/workflow/{workflowId}/auditLog")
	@GET
	public Response getAuditLogs(@io.swagger.v3.oas.annotations.Parameter(hidden = true) @Auth BearerUser user,
								 @io.swagger.v3.oas.annotations.Parameter(hidden = true) @Context HttpServletRequest request,
								 @io.swagger.v3.oas.annotations.Parameter(description = "The workflow ID") @PathParam("workflowId") String workflowId) {
		// Returns the workflow's audit events, marking those with stored history as downloadable
		// through their ids.
		schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER_STANDARD);
		Workflow workflow = getLibraryWorkflow(workflowId);

		if (workflow == null) {
			return ExceptionUtils.toResponse("cannotFindWorkflow", new HashMap<String, String>() {{
				put("workflowId", workflowId);
			}}, Response.Status.BAD_REQUEST);
		}

		Workflow workflowResult = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, workflow);

		List<DownloadableAuditEvent> auditEvents = new ArrayList<>();
		Set<Permission> permissions = workflowResult.getUserPermissions();

		// Without VIEW and VIEW_SENSITIVE an empty list is returned with 200, rather than an
		// error.
		if (permissions.contains(Permission.VIEW) && permissions.contains(Permission.VIEW_SENSITIVE)) {
			Set<String> auditEventIds = schedulerApplication.getWorkflowLibraryDao().getWorkflowHistoryAuditEventIds(workflowId);
			for (AuditEvent auditEvent : schedulerApplication.getAuditLogDao().getAuditEvents(workflowId)) {
				DownloadableAuditEvent downloadableAuditEvent = new DownloadableAuditEvent(auditEvent);

				if (auditEventIds.contains(auditEvent.getId())) {
					downloadableAuditEvent.setDownloadId(auditEvent.getId());
				}

				auditEvents.add(downloadableAuditEvent);
			}
		}

		// The list's content hash acts as the ETag, so identical results reuse the client's copy.
		String lastHash = ResponseCache.getInstance().hashObject(auditEvents);

		try {
			return ResponseCache.getInstance().getResponse(lastHash, request);
		} catch (CacheException e) {
			return Response.status(Response.Status.OK).header("ETag", lastHash).type(MediaType.APPLICATION_JSON_TYPE).entity(auditEvents).build();
		}
	}

	////////////////
	// UTIL FUNCTIONS
	////////////////

	/**
	 * Helper method that validates an update for an workflow model.
	 *
	 * @param workflow The updated workflow object to validate
	 * @param updatedOperations The operations that will be used for the update if they exist
	 * @return Either a {@code Response} object if some validation failed, or else {@code null} if workflow was validated
	 * successfully.
	 */
	private Response validateWorkflowUpdate(BearerUser user, Workflow workflow, OperationList updatedOperations) {
		// Checks run in order: the workflow exists (400), MODIFY unless system user (403), target
		// library exists (404), name is unique in that library (400), and no built-in parameter
		// names.
		String workflowId = workflow.getId();

		Workflow originalWorkflow = workflows.get(workflowId);

		if (originalWorkflow == null) {
			return ExceptionUtils.toResponse("cannotFindWorkflow", new HashMap<String, String>() {{
				put("workflowId", workflowId);
			}}, Response.Status.BAD_REQUEST);
		}

		Set<Permission> workflowPermissions = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, originalWorkflow).getUserPermissions();

		if (!(user instanceof SystemBearerUser) && !workflowPermissions.contains(Permission.MODIFY)) {
			ExceptionUtils.logUserDoesNotHavePermissions(user.toString(), originalWorkflow);
			return ExceptionUtils.toResponse("userDoesNotHavePermissions", (HashMap<String, String>) null, Response.Status.FORBIDDEN);
		}

		// A missing library id means the workflow stays in its current library.
		if (workflow.getLibraryId() == null) {
			workflow.setLibraryId(originalWorkflow.getLibraryId());
		}

		WorkflowLibrary workflowLibrary = libraries.get(workflow.getLibraryId());

		if (workflowLibrary == null) {
			return ExceptionUtils.toResponse("libraryIdDoesNotExist", new HashMap<String, String>() {{
				put("libraryWorkflowModel", workflow.getLibraryId());
			}}, Response.Status.NOT_FOUND);
		}

		if (workflow.getName() != null) {
			// The name check uses the target library, so moving a workflow into a library that
			// already holds the same name, ignoring case, is refused.
			for (Workflow existingWorkflow : libraryWorkflows.get(workflow.getLibraryId()).values()) {
				if (existingWorkflow.getName().equalsIgnoreCase(workflow.getName()) && !existingWorkflow.getId().equals(workflowId)) {
					return ExceptionUtils.toResponse("workflowNamedExistsInLibrary", new HashMap<String, String>() {{
						put("existingLibraryWorkflowModel", existingWorkflow.getName());
						put("libraryModel", workflowLibrary.getName());
					}}, Response.Status.BAD_REQUEST);
				}
			}
		}

		Response errorResponse = verifyNoBuiltInParameters(workflow, updatedOperations);
		if (errorResponse != null) {
			return errorResponse;
		}

		return null;
	}
	// endregion

	// region Internal Methods

	/**
	 * Applies the changed fields of the submitted workflow to the stored one, checks the user's script and
	 * executable permissions on changed operations and parameters, saves the workflow, records audit and
	 * webhook events and resets the related response caches.
	 */
	public Response internalUpdateWorkflow(final HttpServletRequest request, final BearerUser user, final Workflow workflow, final List<Operation> updatedOperations)
	{
		// Merges the non-null fields of the submitted workflow into the stored instance,
		// collecting one localized detail line per real change for the audit event.
		final List<String> detailsList = new ArrayList<>();
		final Workflow originalWorkflow = this.workflows.get(workflow.getId());

		FormattingUtils.trimAllStrings(workflow);

		String name = workflow.getName();
		boolean workflowNameUpdated = false;
		// A blank name is ignored; any non-blank name, even the same one, marks the XML name to be
		// rewritten.
		if ((name != null) && (name.trim().length() > 0))
		{
			name = name.trim();
			// need to align our workflow and execution workflow names later if we update the name
			workflowNameUpdated = true;
			if (!name.equals(originalWorkflow.getName()))
			{
				detailsList.add(LibraryResource.iu.getFormattedString("LibraryResource.Details.Name", name));
			}
			originalWorkflow.setName(name);
		}

		final String description = workflow.getDescription();
		if (description != null)
		{
			if (!description.equals(originalWorkflow.getDescription()))
			{
				// A description change is logged unless it goes from null to blank, so setting an
				// empty description on a new workflow adds no detail line.
				if ((originalWorkflow.getDescription() != null) || (description.trim().length() > 0))
				{
					detailsList.add(LibraryResource.iu.getFormattedString("LibraryResource.Details.Description", description));
				}
			}
			originalWorkflow.setDescription(description);
		}

		final List<String> prerequisites = workflow.getPrerequisites();
		if (prerequisites != null)
		{
			boolean changed = true;
			if (originalWorkflow.getPrerequisites() != null)
			{
				// Prerequisite changes ignore order: [a, b] to [b, a] is unchanged, while a
				// different size or a missing entry counts as changed.
				changed = (prerequisites.size() != originalWorkflow.getPrerequisites().size()) || (!prerequisites.containsAll(originalWorkflow.getPrerequisites()));
			}

			if (changed)
			{
				detailsList.add(LibraryResource.iu.getFormattedString("LibraryResource.Details.Prerequisites", String.join(";", prerequisites)));
			}
			originalWorkflow.setPrerequisites(prerequisites);
		}

		final String usage = workflow.getUsage();
		if (usage != null)
		{
			if (!usage.equals(originalWorkflow.getUsage()))
			{
				if ((originalWorkflow.getUsage() != null) || (usage.trim().length() > 0))
				{
					detailsList.add(LibraryResource.iu.getFormattedString("LibraryResource.Details.Usage", usage));
				}
			}
			originalWorkflow.setUsage(usage);
		}

		final String libraryId = workflow.getLibraryId();
		String originalLibraryId = null;
		if (libraryId != null)
		{
			if (!libraryId.equals(originalWorkflow.getLibraryId()))
			{
				detailsList.add(LibraryResource.iu.getFormattedString("LibraryResource.Details.LibraryId", libraryId));
				// The previous library id is kept so its workflow list caches can be reset at the
				// end.
				originalLibraryId = originalWorkflow.getLibraryId();
			}
			originalWorkflow.setLibraryId(libraryId);
		}

		final Boolean enabled = workflow.getEnabled();
		if (enabled != null)
		{
			if (!enabled.equals(originalWorkflow.getEnabled()))
			{
				if (enabled == Boolean.TRUE)
				{
					detailsList.add(LibraryResource.iu.getString("LibraryResource.Details.Enabled"));
				}
				else
				{
					detailsList.add(LibraryResource.iu.getString("LibraryResource.Details.Disabled"));
				}
			}
			originalWorkflow.setEnabled(enabled);
		}

		final ExecutionMode explicitExecutionMode = workflow.getExplicitExecutionMode();
		if (explicitExecutionMode != null)
		{
			if (!explicitExecutionMode.equals(originalWorkflow.getExplicitExecutionMode()))
			{
				detailsList.add(LibraryResource.iu.getFormattedString("LibraryResource.Details.ExecutionMode", explicitExecutionMode.toLocalizedString()));
			}
			originalWorkflow.setExplicitExecutionMode(explicitExecutionMode);
		}

		final String workflowIcon = workflow.getIcon();
		if (workflowIcon != null)
		{
			if (!workflowIcon.equals(originalWorkflow.getIcon()))
			{
				detailsList.add(LibraryResource.iu.getString("LibraryResource.Details.WorkflowIcon"));
			}
			originalWorkflow.setIcon(workflowIcon);
		}

		// need to now update the workflow's actual XML that it contains to match the updated name and description
		String operationXml = workflow.getOperationsXml();
		com.ralravia.automate.workflow.core.execution.workflow.Workflow executionWorkflowCopy = null;
		try
		{
			// first, we copy over the updated workflow name, description, prerequisites, usage, and execution mode to the execution workflow model
			executionWorkflowCopy = com.ralravia.automate.workflow.core.execution.workflow.Workflow.fromXml(originalWorkflow.getOperationsXml());
			if (workflowNameUpdated)
			{
				executionWorkflowCopy.setName(originalWorkflow.getName());
			}
			executionWorkflowCopy.setDescription(originalWorkflow.getDescription());
			executionWorkflowCopy.setPrerequisites(originalWorkflow.getPrerequisites());
			executionWorkflowCopy.setUsage(originalWorkflow.getUsage());
			executionWorkflowCopy.setExplicitExecutionMode(originalWorkflow.getExplicitExecutionMode());
			// overwrite the producer we may have gotten in the uploaded workflow
			executionWorkflowCopy.setProducerName(SchedulerApplication.getInstance().getName());
			executionWorkflowCopy.setProducerVersion(VersionResources.getVersion());

			if (updatedOperations != null)
			{
				executionWorkflowCopy.setOperations(new ArrayList<>(updatedOperations));
			}

			// Scripted parameters are cleaned after operations are replaced so the cleanup sees
			// the final operations.
			executionWorkflowCopy.cleanupScriptedParameters();

			originalWorkflow.setExecutionMode(executionWorkflowCopy.getExecutionMode());
			operationXml = executionWorkflowCopy.toXml();
		}
		catch (final Exception e)
		{
			LibraryResource.LOGGER.error("Unable to update workflow properties", e);
		}

		boolean workflowXmlModified = false;
		// Any XML difference adds a size line and causes a history row to be written below.
		if ((operationXml != null) && (!operationXml.equals(originalWorkflow.getOperationsXml())))
		{
			detailsList.add(LibraryResource.iu.getFormattedString("LibraryResource.Details.FileSize", operationXml.length()));
			workflowXmlModified = true;

			final com.ralravia.automate.workflow.core.execution.workflow.Workflow updatedExecutionWorkflow = this.parseWorkflowXml(operationXml);
			final com.ralravia.automate.workflow.core.execution.workflow.Workflow originalExecutionWorkflow = this.parseWorkflowXml(originalWorkflow.getOperationsXml());
			// Operations are compared as JSON; if either side fails to parse, the operations are
			// treated as changed.
			if ((updatedExecutionWorkflow == null) || (originalExecutionWorkflow == null) ||
					!SerializationUtils.toJson(updatedExecutionWorkflow.getOperations()).equals(SerializationUtils.toJson(originalExecutionWorkflow.getOperations())))
			{
				detailsList.add(LibraryResource.iu.getString("LibraryResource.Details.OperationsModified"));

				if (updatedExecutionWorkflow != null)
				{
					// the operations changed, so update the timestamp in the xml
					updatedExecutionWorkflow.setLastModifiedEpoch(DateTime.now().getMillis());
					try
					{
						executionWorkflowCopy = updatedExecutionWorkflow;
						operationXml = updatedExecutionWorkflow.toXml();
					}
					catch (final IOException e)
					{
						LibraryResource.LOGGER.error("Unable to update workflow timestamp", e);
					}
				}

				// Check to see if user is allowed to modify the operations
				Set<Identifier> scopeIdentifiers = new HashSet<>();
				scopeIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.SCRIPTS));
				Set<Permission> scriptPermissions = this.schedulerApplication.getSecurityPolicyUtil()
						.getPermissions(user.getIdentifiers(), scopeIdentifiers);
				final boolean canModifyScripts = scriptPermissions.contains(Permission.MODIFY);
				scopeIdentifiers = new HashSet<>();
				scopeIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.EXTERNAL_APPLICATIONS));
				Set<Permission> externalApplicationsPermissions = this.schedulerApplication.getSecurityPolicyUtil()
						.getPermissions(user.getIdentifiers(), scopeIdentifiers);
				final boolean canModifyExternalApplications = externalApplicationsPermissions.contains(Permission.MODIFY);

				// Get set of existing operations in the workflow
				final Set<String> existingScriptCodes = new HashSet<>();
				final Set<String> executablesLocations = new HashSet<>();
				final Set<String> jssLocations = new HashSet<>();
				final Set<String> ocrLocations = new HashSet<>();

				// Fingerprints of enabled stored operations: script type plus code or file name, a
				// POWERSHELL prefix for PowerShell, application location plus arguments, OCR
				// binaries folders and script-file parameter values.
				for (final Operation operation : originalExecutionWorkflow.getOperations())
				{
					if (operation.disabled)
					{
						continue;
					}

					if (!canModifyScripts)
					{
						if (operation instanceof ConfigureParametersOperation)
						{
							final ConfigureParametersOperation configureParametersOperation = (ConfigureParametersOperation) operation;
							if (configureParametersOperation.userParameters != null)
							{
								for (final StaticParameter userParameter : configureParametersOperation.userParameters)
								{
									if (userParameter.getName().contains("job_side_script_file") || userParameter.getName().contains("wfn_execution_script_file"))
									{
										jssLocations.add(userParameter.getValue());
									}
								}
							}
							if (configureParametersOperation.staticParameters != null)
							{
								for (final StaticParameter staticParameter : configureParametersOperation.staticParameters)
								{
									if (staticParameter.getName().contains("job_side_script_file") || staticParameter.getName().contains("wfn_execution_script_file"))
									{
										jssLocations.add(staticParameter.getValue());
									}
								}
							}
						}
						if (operation instanceof ScriptOperation)
						{
							final ScriptOperation scriptOperation = (ScriptOperation) operation;

							if (!scriptOperation.useScriptFile)
							{
								existingScriptCodes.add(scriptOperation.scriptType + scriptOperation.scriptCode);
							}
							else
							{
								executablesLocations.add(scriptOperation.scriptType + scriptOperation.scriptFileName);
							}
						}
						if (operation instanceof GenAiChainOperation)
						{
							final GenAiChainOperation genAiChainOperation = (GenAiChainOperation) operation;

							existingScriptCodes.add(genAiChainOperation.chainJson);
						}
						if (operation instanceof PowerShellOperation)
						{
							final PowerShellOperation powerShellOperation = (PowerShellOperation) operation;

							if (!powerShellOperation.usePowerShellFile)
							{
								existingScriptCodes.add(("POWERSHELL" + powerShellOperation.powerShellCode));
							}
							else
							{
								executablesLocations.add(("POWERSHELL" + powerShellOperation.powerShellFileName));
							}
						}
					}

					if (!canModifyExternalApplications)
					{
						if (operation instanceof RunExternalApplicationOperation)
						{
							final RunExternalApplicationOperation runExternalApplicationOperation = (RunExternalApplicationOperation) operation;

							executablesLocations.add(runExternalApplicationOperation.applicationLocation + " " + runExternalApplicationOperation.applicationArguments);
						}
						if (operation instanceof ConfigureNativeOcrOperation)
						{
							final ConfigureNativeOcrOperation configureNativeOcrOperation = (ConfigureNativeOcrOperation) operation;

							if (configureNativeOcrOperation.ocrEngineBinariesFolderEnabled)
							{
								ocrLocations.add(configureNativeOcrOperation.ocrEngineBinariesFolder);
							}
						}
					}
				}

				// Each enabled updated operation must match a stored fingerprint; position does
				// not matter, so reordering kept operations passes while editing one character of
				// script code fails.
				final List<Operation> operations = updatedExecutionWorkflow.getOperations();
				for (int i = 0; i < operations.size(); i++)
				{
					final Operation operation = operations.get(i);
					if (operation.disabled)
					{
						continue;
					}
					final int finalI = i;
					String missingPermissionName = null;

					if (!canModifyScripts)
					{
						if (operation instanceof ConfigureParametersOperation)
						{
							final ConfigureParametersOperation configureParametersOperation = (ConfigureParametersOperation) operation;
							if (configureParametersOperation.userParameters != null)
							{
								for (final StaticParameter userParameter : configureParametersOperation.userParameters)
								{
									if ((userParameter.getName().contains("job_side_script_file") || userParameter.getName().contains("wfn_execution_script_file"))
											&& !jssLocations.contains(userParameter.getValue()))
									{
										return ExceptionUtils.toResponse("missingScriptsParameterPermission", new HashMap<String, String>()
										{
											{
												this.put("parameterName", userParameter.getName());
											}
										}, Response.Status.BAD_REQUEST);
									}
								}
							}
							if (configureParametersOperation.staticParameters != null)
							{
								for (final StaticParameter staticParameter : configureParametersOperation.staticParameters)
								{
									if ((staticParameter.getName().contains("job_side_script_file") || staticParameter.getName().contains("wfn_execution_script_file"))
											&& !jssLocations.contains(staticParameter.getValue()))
									{
										return ExceptionUtils.toResponse("missingScriptsParameterPermission", new HashMap<String, String>()
										{
											{
												this.put("parameterName", staticParameter.getName());
											}
										}, Response.Status.BAD_REQUEST);
									}
								}
							}
						}

						if (operation instanceof ScriptOperation)
						{
							final ScriptOperation scriptOperation = (ScriptOperation) operation;
							if (!scriptOperation.useScriptFile)
							{
								if (!existingScriptCodes.contains(scriptOperation.scriptType + scriptOperation.scriptCode))
								{
									missingPermissionName = "missingScriptsOperationPermission";
								}
							}
							else
							{
								if (!executablesLocations.contains((scriptOperation.scriptType + scriptOperation.scriptFileName)))
								{
									missingPermissionName = "missingScriptsOperationPermission";
								}
							}
						}

						if (operation instanceof GenAiChainOperation)
						{
							final GenAiChainOperation genAiChainOperation = (GenAiChainOperation) operation;
							if (!existingScriptCodes.contains(genAiChainOperation.chainJson))
							{
								missingPermissionName = "missingScriptsOperationPermission";
							}
						}

						if (operation instanceof PowerShellOperation)
						{
							final PowerShellOperation powerShellOperation = (PowerShellOperation) operation;
							if (!powerShellOperation.usePowerShellFile)
							{
								if (!existingScriptCodes.contains(("POWERSHELL" + powerShellOperation.powerShellCode)))
								{
									missingPermissionName = "missingScriptsOperationPermission";
								}
							}
							else
							{
								if (!executablesLocations.contains(("POWERSHELL" + powerShellOperation.powerShellFileName)))
								{
									missingPermissionName = "missingScriptsOperationPermission";
								}
							}

						}
					}
					if (!canModifyExternalApplications)
					{
						if (operation instanceof RunExternalApplicationOperation)
						{
							final RunExternalApplicationOperation runExternalApplicationOperation = (RunExternalApplicationOperation) operation;
							if (!executablesLocations.contains(
									runExternalApplicationOperation.applicationLocation + " " + runExternalApplicationOperation.applicationArguments))
							{
								missingPermissionName = "missingExecutableOperationPermission";
							}
						}
						if (operation instanceof ConfigureNativeOcrOperation)
						{
							final ConfigureNativeOcrOperation configureNativeOcrOperation = (ConfigureNativeOcrOperation) operation;
							if (configureNativeOcrOperation.ocrEngineBinariesFolderEnabled)
							{
								if (!ocrLocations.contains(configureNativeOcrOperation.ocrEngineBinariesFolder))
								{
									missingPermissionName = "missingExecutableOperationPermission";
								}
							}
						}
					}

					// The first failing operation is reported with its one-based position in the
					// updated workflow.
					if (missingPermissionName != null)
					{
						return ExceptionUtils.toResponse(missingPermissionName, new HashMap<String, String>()
						{
							{
								this.put("operationName", operation.getOperationName());
								this.put("workflowPosition", String.valueOf(finalI + 1));
							}
						}, Response.Status.BAD_REQUEST);
					}
				}
			}

			try
			{
				// Null only when the earlier rebuild threw, in which case the submitted XML is
				// parsed from the cache.
				if (executionWorkflowCopy == null)
				{
					executionWorkflowCopy = WorkflowSerializationUtils.getInstance().fromWorkflowCache(operationXml);
				}

				// Session parameters are always recomputed from the final XML's user parameters.
				final List<Parameter> configurationParameters = executionWorkflowCopy.getUserParameters();

				// Session parameters with allowed values may not be masked or protected, and scripted
				// parameters may only be changed by users allowed to modify scripts
				workflow.setSessionParameters(configurationParameters);

				if (workflow.getSessionParameters().size() > 0)
				{
					final Map<String, Parameter> originalSessionParametersMap = originalWorkflow.getSessionParameters().stream().collect(Collectors.toMap(Parameter::getName, p -> p, Parameter::new));
					
					// Check to see if user is allowed to modify scripted parameters
					Set<Identifier> scopeIdentifiers = new HashSet<>();
					scopeIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.SCRIPTS));
					Set<Permission> scriptParameterPermissions = this.schedulerApplication.getSecurityPolicyUtil()
							.getPermissions(user.getIdentifiers(), scopeIdentifiers);

					for (final Parameter sessionParameter : workflow.getSessionParameters())
					{
						if (sessionParameter.getAllowedValues() != null && sessionParameter.getAllowedValues().size() > 0)
						{
							final StaticParameter dummyParameter = new StaticParameter(sessionParameter);

							if (dummyParameter.isEffectiveTypeMaskedOrProtected())
							{
								return ExceptionUtils.toResponse("unsupportedProtectedParameterValues", new HashMap<String, String>()
									{
										{
											this.put("parameterName", sessionParameter.getName());
										}
									}, Response.Status.BAD_REQUEST);
							}
						}

						final Parameter originalParameter = originalSessionParametersMap.get(sessionParameter.getName());

						// A scripted parameter may be kept unchanged without MODIFY on scripts; a
						// new one, or one whose code or library file differs from the stored
						// parameter of that name, is refused.
						if (sessionParameter.getParameterType() == ParameterType.SCRIPTED && !scriptParameterPermissions.contains(Permission.MODIFY) &&
								(originalParameter == null || !Objects.equals(originalParameter.getScriptCode(), sessionParameter.getScriptCode()) || !Objects.equals(originalParameter.getLibraryFileId(), sessionParameter.getLibraryFileId())))
						{
							return ExceptionUtils.toResponse("missingScriptsParameterPermission", new HashMap<String, String>()
										{
											{
												this.put("parameterName", sessionParameter.getName());
											}
										}, Response.Status.BAD_REQUEST);
						}
					}
				}

				// Parameters and XML are stored only after every check passed.
				originalWorkflow.setSessionParameters(configurationParameters);

				originalWorkflow.setOperationsXml(operationXml);
			}
			catch(final Exception e)
			{
				// The stored session parameters and XML are left unchanged, and the update fails.
				return ExceptionUtils.toResponse("workflowNotValid", new HashMap<>(), e, Response.Status.BAD_REQUEST);
			}
		}

		final String auditEventId = UidUtils.getRandom();

		// Last-modified moves on every successful update, even when nothing else changed.
		originalWorkflow.setLastModified(DateTime.now(DateTimeZone.UTC).getMillis());

		this.schedulerApplication.getWorkflowLibraryDao().updateWorkflow(originalWorkflow);
		if (workflowXmlModified)
		{
			// History is written whenever the XML differed and was stored above.
			this.schedulerApplication.getWorkflowLibraryDao().addWorkflowHistory(auditEventId, originalWorkflow.getId(),
					originalWorkflow.getOperationsXml());
		}

		final String workflowId = originalWorkflow.getId();

		// When the XML changed, the size line guarantees a detail, so every history row gets an
		// audit event with the same id.
		if (detailsList.size() > 0)
		{
			final String details = String.join("\n", detailsList);

			this.schedulerApplication.getAuditLogDao().addAuditEvent(new AuditEvent(auditEventId, workflowId, DateTime.now(DateTimeZone.UTC).getMillis(), user.getName(),
					EventType.Type.WORKFLOW_MODIFIED, details, ResourceUtils.getRemoteIpAddresses(request)));
		}

		this.updateLibraryWorkflowUtilization(originalWorkflow);

		// The returned copy omits XML, parameters and icon; the webhook gets a separate permission
		// view.
		final Workflow result = this.schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, originalWorkflow);

		result.setOperationsXml(null);
		// Sanitize sensitive information
		result.setSessionParameters(null);
		result.setIcon(null);

		final Workflow eventResult = this.schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, originalWorkflow);

		this.schedulerApplication.getWebhookWorker().triggerEvent(EventType.Type.WORKFLOW_MODIFIED, eventResult, user.getName());

		// Reset cache of libraries and of workflows for the library.
		ResponseCache.getInstance().resetKeyId(CacheKey.LIBRARIES, "");
		ResponseCache.getInstance().resetKeyId(CacheKey.LIBRARIES_ENABLED, "");
		ResponseCache.getInstance().resetKeyId(CacheKey.LIBRARY_WORKFLOWS, originalWorkflow.getLibraryId());
		ResponseCache.getInstance().resetKeyId(CacheKey.LIBRARY_WORKFLOWS_ENABLED, originalWorkflow.getLibraryId());
		// A workflow moved between libraries also invalidates the old library's workflow lists.
		if (originalLibraryId != null)
		{
			ResponseCache.getInstance().resetKeyId(CacheKey.LIBRARY_WORKFLOWS, originalLibraryId);
			ResponseCache.getInstance().resetKeyId(CacheKey.LIBRARY_WORKFLOWS_ENABLED, originalLibraryId);
		}
		// Reset cache of workflow operations.
		ResponseCache.getInstance().resetKeyId(CacheKey.WORKFLOW_OPERATIONS, originalWorkflow.getId());
		// Reset cache of workflow required session params.
		ResponseCache.getInstance().resetKeyId(CacheKey.WORKFLOW_REQUIRED_SESSION_PARAMS, originalWorkflow.getId());
		// Reset cache of workflow icon.
		ResponseCache.getInstance().resetKeyId(CacheKey.WORKFLOW_ICON, originalWorkflow.getId());

		return Response.status(Response.Status.OK).type(MediaType.APPLICATION_JSON_TYPE).entity(result).build();
	}

	/**
	 * Blends measured progress weights into a workflow's operations and saves the XML, skipping
	 * the update when the counts differ.
	 */
	public void updateWorkflowWeights(String workflowId, List<Double> executionWeights, double updateWithWeight) throws IOException
	{
		WorkflowExecution workflowExecution = new WorkflowExecution();
		Workflow workflow = workflows.get(workflowId);
		workflowExecution.openWorkflow(workflow.getOperationsXml());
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
			newWeight = Math.min(9999, Math.max(0.01, newWeight));
			newWeight = Math.round(newWeight * 100.0) / 100.0;
			LOGGER.info("Updating operation #" + (i + 1) + " " + operation.getOperationName() + " weight from " + operation.progressWeight + " to " + newWeight);
			operation.progressWeight = newWeight;
		}
		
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
		// Only progress weights in the XML change, so only the operations cache key is reset.
		schedulerApplication.getWorkflowLibraryDao().updateWorkflow(workflow);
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
    // Returns the workflow's session parameters with sensitive values and script code removed and
    // display conditions recalculated.
    schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER_STANDARD);

    long lastModified = ResponseCache.getInstance().getLastModified(CacheKey.WORKFLOW_REQUIRED_SESSION_PARAMS, workflowId);
    
    // If cache is stale or not set, then need to query backend
    try
    {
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

        // Display conditions are recomputed across the whole list with the configured regex
        // timeout; a parameter missing from the result gets a null condition.
        Map<String,DisplayCondition> displayConditionUpdates = DisplayConditionUtils.getInstance().updateDisplayableParameters(configurationParameters, schedulerApplication.getConfiguration().getRegexTimeout());
    	for (Parameter parameter:configurationParameters) {
    		DisplayCondition updatedCondition = displayConditionUpdates.get(parameter.getName());
    		parameter.setDisplayCondition(updatedCondition);
        }
        
        
        return Response.status(Response.Status.OK)
					  .header(HttpHeaders.ETAG, lastModified + "-" + user.getShortSessionId())
					  .type(MediaType.APPLICATION_JSON_TYPE)
					  .entity(configurationParameters)
					  .build();
      }
      catch(Exception e2)
      {
        // Any failure is returned with its localized message under the exception key.
        return ExceptionUtils.toResponse("exception", new HashMap<String, String>() {{
          put("exception", e2.getLocalizedMessage());
        }});
      }
    }
  }
	
	@POST
	@Path("/workflow/{workflowId}/download")
	@Consumes(MediaType.APPLICATION_FORM_URLENCODED)
	public Response downloadWorkflowStreams(@Context HttpServletRequest req, @FormParam("token") String token, @PathParam("workflowId") String workflowId) throws ParseException, AuthenticationException
	{
		schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER_STANDARD);
		// Form-post variant of the workflow download, authenticated by the UI token field.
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
		// Downloads the current workflow as a zip holding its .rfn and HTML report, after checking
		// VIEW and VIEW_SENSITIVE.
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
		if (result.getUserPermissions().contains(Permission.VIEW) == false ||
			result.getUserPermissions().contains(Permission.VIEW_SENSITIVE) == false) {
			ExceptionUtils.logUserDoesNotHavePermissions(user.toString(), result);
			return ExceptionUtils.toResponse("userDoesNotHavePermissions", (HashMap<String,String>)null, Response.Status.FORBIDDEN);
		}	

		String sanitizedWorkflowName = FormattingUtils.sanitizeFilename(result.getName());
		String fileName = sanitizedWorkflowName + ".zip";
		StreamingOutput stream = (outputStream) -> {
			try (ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(outputStream), StandardCharsets.UTF_8)) {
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
		// Sets new values on parameters the workflow already has; names it does not have are
		// ignored and a null value leaves the parameter unchanged.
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

		// If two submitted parameters share a name, the later one wins.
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
					if (parameterValue != null) {
						// Sensitive parameters are stored encrypted.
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

			// The same instance is put back in both maps and saved, then the parameters cache key
			// is reset.
			libraryWorkflowModel.setId(workflowId);

			// Update workflow library in memory
			workflows.put(libraryWorkflowModel.getId(), libraryWorkflowModel);
			libraryWorkflows.get(libraryWorkflowModel.getLibraryId()).put(libraryWorkflowModel.getId(),
					libraryWorkflowModel);

			// Save changes to db
			this.schedulerApplication.getWorkflowLibraryDao().updateWorkflow(libraryWorkflowModel);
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
  	 * A sorted set removes duplicates, so several schedules the caller cannot view collapse into a
  	 * single generic label.
  	 */
  	private Set<String> getNamesOfSchedulesUsingWorkflow(BearerUser user, String workflowId) {
    	Set<String> scheduleNames = new TreeSet<String>();
    	Collection<Schedule> activeSchedules = schedulerApplication.getScheduleResource().getActiveSchedulesUsingWorkflow(workflowId);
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
		// Names are joined by newlines into the error's scheduleNames property.
		Set<String> scheduleNames = getNamesOfSchedulesUsingWorkflow(user, workflowId);
    	if (scheduleNames.size() > 0)
      	{
        	Map<String, String> properties = new HashMap<>();
        	properties.put("scheduleNames", String.join("\n", scheduleNames));
        	return ExceptionUtils.toResponse("errorDeletingWorkflowUsedBySchedules", properties);
      	}
    	return null;
	}

	/**
	 * Backlog jobs are shown by name when the caller can view them, otherwise under one generic
	 * label; with no user only that label is returned.
	 */
	private Set<String> getNamesOfBacklogJobsUsingWorkflow(BearerUser user, String workflowId) {
    	Set<String> jobNames = new TreeSet<>();
		List<JobDetailsModel> backlogJobsUsingWorkflow = schedulerApplication.getJobResource().getBacklogJobsUsingWorkflow(workflowId);
		if (backlogJobsUsingWorkflow.size() == 0) {
			return jobNames;
		}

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
		// Names are joined by newlines into the error's jobNames property.
		Set<String> jobNames = getNamesOfBacklogJobsUsingWorkflow(user, workflowId);    
    	if (jobNames.size() > 0) {
			Map<String, String> properties = new HashMap<>();
			properties.put("jobNames", String.join("\n", jobNames));
			return ExceptionUtils.toResponse("errorDeletingWorkflowUsedByJobs", properties);      
    	}
			return null;
	}

	private Response verifyNotUsedInLegalHolds(BearerUser user, String workflowId) {
    	// Same pattern for legal holds, joined into legalHoldNames.
    	Set<String> legalHoldNames = getNamesOfLegalHoldsUsingWorkflow(user, workflowId);
    	if(legalHoldNames.size() > 0){
			Map<String, String> properties = new HashMap<>();
			properties.put( "legalHoldNames", String.join("\n", legalHoldNames));
      		return ExceptionUtils.toResponse("errorDeletingWorkflowUsedByLegalHolds", properties);
    	}
    	return null;
  	}

  	/**
  	 * Hidden legal holds share one generic label, and with no user only that label is returned.
  	 */
  	private Set<String> getNamesOfLegalHoldsUsingWorkflow(BearerUser user, String workflowId) {
    	Set<String> legalHoldNames = new TreeSet<>();
    	List<LegalHold> legalHoldsUsingWorkflow = schedulerApplication.getLegalHoldResource().getLegalHoldsUsingWorkflow(workflowId);
		if (legalHoldsUsingWorkflow.size() == 0) {
			return legalHoldNames;
		}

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


    /**
     * Finds workflows that reference a library file through scripted session parameters,
     * library-file session parameters, or library-file static parameters of Configure Parameters
     * operations.
     */
    public Collection<Workflow> getWorkflowsUsingLibraryFileId(String libraryFileId)
    {
        List<Workflow> workflowsUsingLibraryFile = new ArrayList<>();
        for(Workflow workflow:workflows.values())
        {
            if(workflow.getSessionParameters() != null && workflow.getSessionParameters().size() > 0)
            {
                for (Parameter param: workflow.getSessionParameters())
                {
                    // Scripted parameters match the file id ignoring case, while library-file
                    // parameters compare their value exactly.
                    if(param.getParameterType()==ParameterType.SCRIPTED && param.isUseLibraryFile() && param.getLibraryFileId() != null && param.getLibraryFileId().equalsIgnoreCase(libraryFileId))
                    {
                        workflowsUsingLibraryFile.add(workflow);
                        break;
                    }
                    else if(param.getParameterType()==ParameterType.LIBRARY_FILE && param.getValue().equals(libraryFileId))
                    {
                        workflowsUsingLibraryFile.add(workflow);
                        break;
                    }
                }
            }

            // Look for static parameters on Configure Parameters that refer to library files
            try
            {
                // Static parameters are checked on the cached parse; the labelled break stops
                // after the first match in a workflow.
                WorkflowSerializationUtils.getInstance().fromWorkflowCache(workflow.getOperationsXml()).useReadOnlyOperations(operations -> {
                    operationsLoop:
                    for (Operation oper : operations)
                    {
                        if(!(oper instanceof ConfigureParametersOperation))
                            continue;

                        ConfigureParametersOperation configureParams = (ConfigureParametersOperation)oper;
                        for(StaticParameter staticParam : configureParams.staticParameters)
                        {
                            if(ParameterType.LIBRARY_FILE.equals(staticParam.getParameterType()))
                            {
                                String value = staticParam.getValue();
                                if(libraryFileId.equals(value))
                                {
                                    workflowsUsingLibraryFile.add(workflow);
                                    break operationsLoop;
                                }
                            }
                        }
                    }
                });
            }
            catch (Exception e)
            {
                LOGGER.error("Unexpected error while parsing static parameters", e);
            }
        }
        return workflowsUsingLibraryFile;
    }

    /**
     * This method will verify that a list of parameter names includes no built-in parameters
     *
     * @param workflow
     * The parameters belonging to this workflow will be those evaluated
     *
     * @return
     * A response containing an error type and built-in parameters found in the workflow
     */
    public Response verifyNoBuiltInParameters(Workflow workflow)
    {
        // Checks the submitted workflow's own session parameter names for built-in names.
        Set<String> parameterNames = new HashSet<>();

        // If there is no workflow targeted, there can be no used built-in parameters
        if(workflow == null) return null;

        // Get the workflow's session parameters
        List<Parameter> sessionParameters = workflow.getSessionParameters();

        if(sessionParameters != null)
        {
            for(Parameter parameter:sessionParameters)
            {
                parameterNames.add(parameter.getName());
            }
        }

        // Evaluate the list of parameters for built-in parameters
        return verifyNoBuiltInParameters(parameterNames);
    }

    /**
     * This method will verify that a list of parameter names includes no built-in parameters
     *
     * @param workflow
     * The parameters belonging to this workflow will be those evaluated
     *
     * @param updatedOperations
     * The operations to be used if updating the workflow. This is the full operations list of the
     * workflow, not just the Configure Parameter operation's parameters.
     *
     * @return
     * A response containing an error type and built-in parameters found in the workflow
     */
    public Response verifyNoBuiltInParameters(Workflow workflow, OperationList updatedOperations)
    {
        // Checks the stored workflow's parameters, derived from its XML with the updated
        // operations swapped in; only the id of the submitted workflow is used.
        Set<String> parameterNames = new HashSet<>();

        // If there is no workflow targeted, there can be no used built-in parameters
        if(workflow == null) return null;

        // Get the workflow's session parameters
        Workflow originalWorkflow = workflows.get(workflow.getId());
        List<Parameter> sessionParameters = originalWorkflow.getSessionParameters();

        // Get the workflow's user parameters
        try
        {
            com.ralravia.automate.workflow.core.execution.workflow.Workflow workflowModel = com.ralravia.automate.workflow.core.execution.workflow.Workflow.fromXml(originalWorkflow.getOperationsXml());

            if (updatedOperations != null)
            {
                workflowModel.setOperations(new ArrayList<>(updatedOperations));
            }

            sessionParameters = workflowModel.getUserParameters();
        }
        catch (Exception e)
        {
            // On parse failure the stored session parameters are checked instead.
            LOGGER.error("Unable to update workflow properties", e);
        }

        if (sessionParameters != null)
        {
            for (Parameter parameter : sessionParameters)
            {
                parameterNames.add(parameter.getName());
            }
        }

        // Evaluate the list of parameters for built-in parameters
        return verifyNoBuiltInParameters(parameterNames);
    }

    /**
     * This method will verify that a list of parameter names includes no built-in parameters
     *
     * @param parameterNames
     * A list of names of parameters to evaluate
     *
     * @return
     * A response containing an error type and built-in parameters found in the workflow
     */
    public Response verifyNoBuiltInParameters(Set<String> parameterNames)
    {
        // If there are no parameters, there can be no used built-in parameters
        if(parameterNames == null || parameterNames.size() == 0) return null;

        // Iterate the parameters to find built-in parameters
        List<String> builtInParameterNames = new ArrayList<>();
        // A bare ExecutionContext is enough to tell which names are built in.
        ExecutionContext executionContext = new ExecutionContext(null, null, null, null, null, false, null);
        for(String parameterName:parameterNames)
        {
            if(executionContext.checkIfBuiltInParameter(parameterName))
                builtInParameterNames.add("  • " + parameterName);
        }

        // Return a response containing the error type and used built-in parameters
        if(builtInParameterNames.size() > 0)
        {
            Map<String, String> properties = new HashMap<>();
            properties.put("builtInParameterNames", String.join("\n", builtInParameterNames));
            return ExceptionUtils.toResponse("cannotUseExecutionProfileParameter", properties);
        }

        return null;
    }

    /**
     * Records the library for utilization: an add that throws StatementException falls back to an
     * update, then a one-library record is handed to the licence session.
     */
    private void updateLibraryUtilization(WorkflowLibrary workflowLibrary)
    {
        Library library = new Library();
        library.setLibraryId(workflowLibrary.getId());
        library.setLibraryName(workflowLibrary.getName());

        try
        {
            schedulerApplication.getUtilizationDaoV2().addLibrary(library);
        }
        catch (StatementException e)
        {
            schedulerApplication.getUtilizationDaoV2().updateLibrary(library);
        }

        UtilizationRecords utilizationRecords = new UtilizationRecords();
        utilizationRecords.setId(UidUtils.getRandom());

        Set<Library> libraries = new HashSet<>();
        utilizationRecords.setLibraries(libraries);
        libraries.add(library);

        schedulerApplication.getAutomateLicenceResource().getLicenceSession().tryTrackUtilizationRecordsAsync(utilizationRecords);
    }

    /**
     * Same add-or-update and tracking pattern for a single workflow, carrying its id, library id
     * and name.
     */
    private void updateLibraryWorkflowUtilization(Workflow workflow)
    {
        com.ralravia.automate.utils.utilization.Workflow libraryWorkflow = new com.ralravia.automate.utils.utilization.Workflow();
        libraryWorkflow.setWorkflowId(workflow.getId());
        libraryWorkflow.setLibraryId(workflow.getLibraryId());
        libraryWorkflow.setWorkflowName(workflow.getName());

        try
        {
            schedulerApplication.getUtilizationDaoV2().addWorkflow(libraryWorkflow);
        }
        catch (StatementException e)
        {
            schedulerApplication.getUtilizationDaoV2().updateWorkflow(libraryWorkflow);
        }

        UtilizationRecords utilizationRecords = new UtilizationRecords();

        utilizationRecords.setId(UidUtils.getRandom());

        Set<com.ralravia.automate.utils.utilization.Workflow> workflows = new HashSet<>();
        utilizationRecords.setWorkflows(workflows);
        workflows.add(libraryWorkflow);

        schedulerApplication.getAutomateLicenceResource().getLicenceSession().tryTrackUtilizationRecordsAsync(utilizationRecords);
    }
}
