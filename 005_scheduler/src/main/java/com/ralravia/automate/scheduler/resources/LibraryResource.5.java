package com.ralravia.automate.scheduler.resources;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.ralravia.automate.dropwizard.utils.resources.VersionResources;
import com.ralravia.automate.dropwizard.utils.security.bearer.BearerUser;
import com.ralravia.automate.scheduler.SchedulerApplication;
import com.ralravia.automate.scheduler.utils.WorkflowSerializationUtils;
import com.ralravia.automate.scheduler.workflow.WorkflowBuilderSubmission;
import com.ralravia.automate.utils.api.internal.permission.Permission;
import com.ralravia.automate.utils.api.response.TranslationResponseStatus;
import com.ralravia.automate.utils.general.ExceptionUtils;
import com.ralravia.automate.utils.licence.ModuleType;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.models.api.securitypolicy.Identifier;
import com.ralravia.automate.utils.models.api.workflowlibrary.Workflow;
import com.ralravia.automate.utils.models.internal.formbuilder.DateEpochMillisAdapter;
import com.ralravia.automate.utils.responsecache.CacheException;
import com.ralravia.automate.utils.responsecache.CacheKey;
import com.ralravia.automate.utils.responsecache.ResponseCache;
import com.ralravia.automate.utils.security.policies.BuiltInScopeIdentifiers;
import com.ralravia.automate.utils.security.policies.IdentifierType;
import com.ralravia.automate.utils.workflow.ParameterType;
import com.ralravia.automate.utils.workflow.StaticParameter;
import com.ralravia.automate.workflow.core.execution.operations.ConfigureParametersOperation;
import com.ralravia.automate.workflow.core.execution.operations.DummyOperation;
import com.ralravia.automate.workflow.core.execution.operations.GenAiChainOperation;
import com.ralravia.automate.workflow.core.execution.operations.Operation;
import com.ralravia.automate.workflow.core.execution.operations.PowerShellOperation;
import com.ralravia.automate.workflow.core.execution.operations.RunExternalApplicationOperation;
import com.ralravia.automate.workflow.core.execution.operations.ScriptOperation;
import com.ralravia.automate.workflow.core.execution.serialization.OperationListAdapter;
import com.ralravia.automate.workflow.core.execution.workflow.ImmutableWorkflow;
import com.ralravia.automate.workflow.core.execution.workflow.OperationList;
import com.ralravia.automate.workflow.core.execution.workflow.WorkflowExecution;
import com.ralravia.automate.workflow.core.execution.workflow.WorkflowRenderer;
import com.ralravia.automate.workflow.core.nuix.ExecutionContext;

import io.dropwizard.auth.Auth;
import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.security.SecurityRequirement;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Path("/v1/scheduler/library")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class LibraryResource {

    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(LibraryResource.class);

    private final SchedulerApplication schedulerApplication;
    private Map<String, Workflow> workflows;

    private final Gson operationGson = new GsonBuilder().serializeNulls()
            .serializeSpecialFloatingPointValues()
            .registerTypeAdapter(Date.class, new DateEpochMillisAdapter())
            .registerTypeAdapter(OperationList.class, new OperationListAdapter())
            .create();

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

        // The last-modified stamp is read before the cache lookup and reused in the ETag, so a
        // rebuilt response carries the same version that the cache checks against. The ETag also
        // includes the short session ID, which keeps cached responses per session, because the
        // output depends on the user's permissions.
        long lastModified = ResponseCache.getInstance().getLastModified(CacheKey.WORKFLOW_OPERATIONS, workflowId);

        // Serve from the response cache; a CacheException means the response has to be built
        try {
            // A cached response is returned before any lookup or permission check. This is only
            // sound because the cache entry is keyed by the user's session as well as the version
            // stamp.
            return ResponseCache.getInstance().getResponse(lastModified, request, user.getShortSessionId());
        } catch (CacheException e) {
            // Look up the workflow
            Workflow workflow = workflows.get(workflowId);

            // If we can't find the workflow with the specified ID, return with status "400: Bad Request"
            if (workflow == null) {
                // The double-brace HashMap is an anonymous subclass that captures workflowId; it
                // is used only as the argument map for the translated error message.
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
                // The stored operations XML is parsed again on every cache miss. A parse failure
                // is logged and reported as a translated error instead of being allowed to
                // propagate.
                libraryWorkflow = WorkflowSerializationUtils.getInstance().fromWorkflowCache(workflow.getOperationsXml());
            } catch (Exception e1) {
                LOGGER.error("Unable to parse workflow XML", e1);
                return ExceptionUtils.toResponse("cannotParseXMLDataWorkflowData", null, e1);
            }

            // This null check is defensive only; the VIEW check above has already dereferenced
            // getUserPermissions() without one.
            boolean canViewSensitive = (result.getUserPermissions() != null && result.getUserPermissions().contains(Permission.VIEW_SENSITIVE));

            // Loop through each operation and get any important details
            List<com.ralravia.automate.utils.models.api.job.Operation> operations = new ArrayList<>();
            // The operations are only read inside this callback; each one is copied into an API
            // model, so nothing outside the callback keeps a reference to the workflow's own
            // operations.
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
                    // Options are cleared first and only filled for users with VIEW_SENSITIVE, so
                    // any other user receives null options rather than an empty or partial set.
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
        schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER_STANDARD);

        // This uses the same cache key as getWorkflowOperations, so both endpoints change version
        // together whenever the workflow's operations change.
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

            // Either flag is enough to continue: withFieldOverwrite returns a redacted subset,
            // while canViewSensitive alone returns every operation in full. A user who has neither
            // flag gets 403 even though they already passed the VIEW check.
            if (withFieldOverwrite || canViewSensitive) {

                OperationList operationList = new OperationList();

                // Both the parse step and the permission lookups sit inside this try block, so a
                // failure in any of them is reported as cannotParseXMLDataWorkflowData.
                try {
                    // Parse the XML data into a workflow
                    ImmutableWorkflow libraryWorkflow = WorkflowSerializationUtils.getInstance().fromWorkflowCache(workflow.getOperationsXml());


                    // Does this user have permission to view the details of the script operation parameters
                    Set<Identifier> scopeIdentifiers = new HashSet<>();
                    // A fresh identifier set is built for each built-in scope so that the two
                    // permission lookups are evaluated independently of each other.
                    scopeIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.SCRIPTS));
                    Set<Permission> scriptParameterPermissions = schedulerApplication.getSecurityPolicyUtil().getPermissions(user.getIdentifiers(), scopeIdentifiers);

                    boolean canViewScriptCode = scriptParameterPermissions.contains(Permission.VIEW_SENSITIVE);

                    // Does this user have permission to view the details of external applications
                    scopeIdentifiers = new HashSet<>();
                    scopeIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.EXTERNAL_APPLICATIONS));
                    Set<Permission> externalApplicationsPermissions = schedulerApplication.getSecurityPolicyUtil().getPermissions(user.getIdentifiers(), scopeIdentifiers);

                    boolean canViewExternalApplications = externalApplicationsPermissions.contains(Permission.VIEW_SENSITIVE);

                    // Operations are written into operationList in workflow order; an operation
                    // that is not returned is replaced by a DummyOperation so that list positions
                    // still match the stored workflow's indices. The callback always returns null
                    // here, so errorResponse is only a hook for an early exit from inside the
                    // loop.
                    Response errorResponse = (Response) libraryWorkflow.useReadOnlyOperations(operations -> {
                        // Loop through each operation and get any important details
                        for (Operation o : operations) {
                            boolean addOperation = false;
                            // With withFieldOverwrite, only operations that have field overwrite
                            // enabled are returned in full, and even those are redacted by scope
                            // permission. Without it, every operation is returned unredacted,
                            // which the caller only reaches when the user has VIEW_SENSITIVE on
                            // the workflow.
                            if (withFieldOverwrite) {
                                if (o.enableFieldOverwrite) {
                                    addOperation = true;

                                    // Script bodies are cleared unless the user holds
                                    // VIEW_SENSITIVE on the built-in scripts scope. This is
                                    // separate from the workflow-level VIEW_SENSITIVE, so a user
                                    // can see a workflow's sensitive data and still not its script
                                    // code.
                                    if (!canViewScriptCode) {

                                        if (o instanceof ConfigureParametersOperation) {
                                            ConfigureParametersOperation configureParameters = (ConfigureParametersOperation) o;
                                            if (configureParameters.userParameters != null && !configureParameters.userParameters.isEmpty()) {
                                                for (StaticParameter param : configureParameters.userParameters) {
                                                    if (param.getParameterType() == ParameterType.SCRIPTED) {
                                                        // Only SCRIPTED user parameters lose their code;
                                                        // other parameter types keep their values. Static
                                                        // parameters on the same operation are left
                                                        // untouched here.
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

                // operationGson is used rather than the default JAX-RS serializer because
                // OperationList needs OperationListAdapter, and dates are written as epoch millis.
                // Nulls are serialized, so redacted fields show up explicitly as null.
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
        schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER_STANDARD);

        // A bare ExecutionContext with null arguments is enough here, because the workflow is only
        // opened and normalized, not executed.
        ExecutionContext executionContext = new ExecutionContext(null, null, null, null, null, false, null);
        WorkflowExecution workflowExecution = new WorkflowExecution(executionContext);
        com.ralravia.automate.workflow.core.execution.workflow.Workflow libraryWorkflow;
        try {
            // A null workflow body would throw a NullPointerException here; it is caught below and
            // reported as cannotParseXMLDataWorkflowData. This endpoint performs no workflow-level
            // permission check or redaction, so it returns every operation that the submitted XML
            // contains.
            workflowExecution.openWorkflow(workflow.getOperationsXml());
            libraryWorkflow = workflowExecution.getWorkflow();
            // Whatever normalize reports into the StringBuilder and the set is discarded.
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
     * This builds only the library metadata. The operations XML is filled in afterwards by
     * addWorkflowFromBuilder. Description and usage are trimmed, and blank or null prerequisites
     * are dropped.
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
            // For example, ["a", " ", null, "b"] becomes ["a", "b"].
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
     * This clears masked or protected parameter values on ConfigureParametersOperation before the
     * workflow is turned into XML, so those values are never stored.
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

    private void normalizeParameters(List<StaticParameter> parameters) {
        // The list must not be null. A ConfigureParametersOperation with null staticParameters or
        // userParameters throws a NullPointerException here.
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
        // The body is parsed with operationGson so that the OperationList and Date adapters apply.
        // A null result, such as from an empty body, would fail in
        // normalizeWorkflowBuilderSubmission. Parsing happens before the licence check.
        WorkflowBuilderSubmission workflowBuilderSubmission = operationGson.fromJson(workflowBuilderSubmissionString, WorkflowBuilderSubmission.class);
        schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER_STANDARD);
        // Normalization must run before toXml below, otherwise masked or protected values would
        // end up in the stored XML.
        normalizeWorkflowBuilderSubmission(workflowBuilderSubmission);
        com.ralravia.automate.utils.models.api.workflowlibrary.Workflow workflow = convertWorkflowBuilderToWorkflow(workflowBuilderSubmission);
        try {
            com.ralravia.automate.workflow.core.execution.workflow.Workflow executionWorkflow = new com.ralravia.automate.workflow.core.execution.workflow.Workflow(workflow.getName());
            executionWorkflow.setExplicitExecutionMode(workflowBuilderSubmission.getExplicitExecutionMode());
            // The execution workflow gets the untrimmed description and usage and the unfiltered
            // prerequisites, whereas the library metadata gets the cleaned versions.
            executionWorkflow.setDescription(workflowBuilderSubmission.getDescription());
            // The operations are copied into a new list so that the execution workflow does not
            // share the submission's list. A null operations list throws a NullPointerException
            // here, and that is not caught below.
            executionWorkflow.setOperations(new ArrayList<>(workflowBuilderSubmission.getOperations()));
            executionWorkflow.setUsage(workflowBuilderSubmission.getUsage());
            executionWorkflow.setPrerequisites(workflowBuilderSubmission.getPrerequisites());
            executionWorkflow.setProducerName(SchedulerApplication.getInstance().getName());
            executionWorkflow.setProducerVersion(VersionResources.getVersion());
            workflow.setOperationsXml(executionWorkflow.toXml());
        } catch (IOException e) {
            // Only an IOException from building the XML is mapped to 400 workflowNotValid; any
            // other failure propagates.
            return ExceptionUtils.toResponse("workflowNotValid", new HashMap<>(), e, Response.Status.BAD_REQUEST);
        }
        return addWorkflow(user, request, workflow, libraryId, fromJobQueue, updateExisting, createCopy);
    }

}
