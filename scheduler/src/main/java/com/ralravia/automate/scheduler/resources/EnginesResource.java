/*
 * Exposes REST endpoints to list, add, update, delete and send commands to engines, and plain Java
 * lookups that other scheduler code can call. Engines are not stored here: every call reads them
 * from the per-server ServerWorker map held by the application's server resource, and changes go
 * through the worker that owns the engine's server. The REST methods share one order: assert the
 * scheduler licence, look up or validate the engine, check the caller's permissions, delegate to
 * the worker, fire a webhook event, then return an Engine carrying the caller's permissions.
 * Listing also runs the filtered result through ResponseCache so a client can be answered by ETag.
 */
package com.ralravia.automate.scheduler.resources;

import com.ralravia.automate.dropwizard.utils.security.bearer.BearerUser;
import com.ralravia.automate.scheduler.SchedulerApplication;
import com.ralravia.automate.scheduler.SchedulerConfiguration;
import com.ralravia.automate.scheduler.security.bearer.SystemBearerUser;
import com.ralravia.automate.scheduler.utils.TagsUtil;
import com.ralravia.automate.scheduler.workers.ServerWorker;
import com.ralravia.automate.utils.api.internal.permission.Permission;
import com.ralravia.automate.utils.api.response.ResponseStatus;
import com.ralravia.automate.utils.api.response.TranslationResponseStatus;
import com.ralravia.automate.utils.exceptions.ServerException;
import com.ralravia.automate.utils.general.ExceptionUtils;
import com.ralravia.automate.utils.general.FormattingUtils;
import com.ralravia.automate.utils.general.InternationalizationUtils;
import com.ralravia.automate.utils.general.SortingUtils;
import com.ralravia.automate.utils.licence.ModuleType;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.models.api.client.Client;
import com.ralravia.automate.utils.models.api.engine.Command;
import com.ralravia.automate.utils.models.api.engine.Engine;
import com.ralravia.automate.utils.models.api.engine.EngineCommand;
import com.ralravia.automate.utils.models.api.engine.EngineSubmission;
import com.ralravia.automate.utils.models.api.securitypolicy.Identifier;
import com.ralravia.automate.utils.models.api.server.Server;
import com.ralravia.automate.utils.models.api.server.ServerStatus;
import com.ralravia.automate.utils.models.internal.engine.EngineModel;
import com.ralravia.automate.utils.models.internal.event.EventType;
import com.ralravia.automate.utils.models.internal.job.JobDetailsModel;
import com.ralravia.automate.utils.models.internal.job.JobModel;
import com.ralravia.automate.utils.responsecache.CacheException;
import com.ralravia.automate.utils.responsecache.ResponseCache;
import com.ralravia.automate.utils.security.policies.BuiltInScopeIdentifiers;
import com.ralravia.automate.utils.security.policies.IdentifierType;
import com.ralravia.automate.utils.workflow.ExecutionMode;
import com.ralravia.automate.utils.workflow.ExecutionState;

import io.dropwizard.auth.Auth;
import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.security.SecurityRequirement;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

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
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Path("/v1/scheduler/resources/engines")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class EnginesResource {
    private final static LoggerWrapper LOGGER =
            LogManagerUtils.getLogger(EnginesResource.class);

    private SchedulerApplication schedulerApplication;
    private SchedulerConfiguration schedulerConfiguration;

    private static InternationalizationUtils iu = InternationalizationUtils
            .getInstance("SchedulerText");


    /**
     * Only keeps references. No engine data is cached in this object, so each request sees the
     * workers' current engine collections.
     */
    public EnginesResource(SchedulerApplication schedulerApplication,
                           SchedulerConfiguration schedulerConfiguration){
        this.schedulerApplication = schedulerApplication;
        this.schedulerConfiguration = schedulerConfiguration;
    }

    /**
     * Lets the user get the EngineModel given the id
     * @param engineId The engine id
     * @return EngineModel
     */
    public EngineModel getEngineFromId(String engineId){
        // A null id yields null without scanning, the same result as an unknown id, so callers
        // need a single not-found check.
        if(engineId == null){
            return null;
        }
        // Each link in the chain (server resource, worker map, a worker's engine collection) is
        // null-checked, so a missing piece yields null here rather than an exception.
        if(schedulerApplication.getServerResource() != null) {
            Map<String, ServerWorker> serverWorkers =
                    schedulerApplication.getServerResource().getServerWorkers();
            if(serverWorkers != null) {
                // Scans every worker's engines one by one and returns the first id match, so the
                // cost grows with the total number of engines. If two workers held the same id,
                // the map's iteration order would decide which one is returned.
                for (ServerWorker serverWorker : serverWorkers.values()) {
                    Collection<EngineModel> engineModels = serverWorker.getEngineModels();
                    if (engineModels != null) {
                        for (EngineModel engineModel : engineModels) {
                            if (engineId.equals(engineModel.getId())) {
                                return engineModel;
                            }
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Returns the engines related to a server based on the server id passed
     * @param serverId The server id
     * @return Collections of EngineModels
     */
    public Collection<EngineModel> getEnginesFromServerId(String serverId){
        // Finds the worker directly by its server id key and returns the collection reference that
        // worker hands out; no new collection is built here.
        ServerWorker serverWorker = schedulerApplication.getServerResource()
                .getServerWorkers().get(serverId);

        Collection<EngineModel> engineModels = serverWorker.getEngineModels();

        return engineModels;
    }

    /**
     * Get set of Engine Models
     * @return Set of EngineModel
     */
    public Set<EngineModel> getEngines(){
        // A HashSet merges the engines of all workers, so equal EngineModels collapse to one entry
        // and no ordering is kept.
        Set<EngineModel> engines = new HashSet<>();
        for (ServerWorker serverWorker : schedulerApplication.getServerResource()
                .getServerWorkers().values()) {
                engines.addAll(serverWorker.getEngineModels());
        }
        return engines;
    }

    /**
     * Get full information of all registered engines
     *
     * @return The list of engines
     */
    @Operation(
            tags = "Resources",
            operationId = "GetEngines",
            summary = "Get Engines",
            description = "Get full information of all registered engines",
            responses = @ApiResponse(
                    description = "The list of engines",
                    content = @Content(array = @ArraySchema(
                            schema = @Schema(implementation = Engine.class))))
    )
    @SecurityRequirement(name = "Bearer_Token")
    @GET
    public Response listEngines(@Parameter(hidden = true) @Auth BearerUser user,
                                @Parameter(hidden = true) @Context HttpServletRequest request) {

        // The licence check comes first, so the rest of the method runs only if this call returns
        // normally.
        schedulerApplication.getLicenceUtils()
                .assertModuleLicensed(ModuleType.SCHEDULER_STANDARD);

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Received request to list engines");
        }

        Map<String, ServerWorker> serverWorkers =
                schedulerApplication.getServerResource().getServerWorkers();

        List<Engine> allowedEngines = new ArrayList<>();
        // Permissions are worked out per engine for this user. Only engines whose computed
        // permissions include VIEW are returned, so two users can get different lists. Example:
        // worker A holds "beta" and "alpha", worker B holds "gamma", and the user may view only
        // alpha and gamma, giving [alpha, gamma] after sorting.
        for (ServerWorker serverWorker : serverWorkers.values()) {
            Collection<EngineModel> engineModels = serverWorker.getEngineModels();
            if (engineModels != null) {
                for (EngineModel engineModel : engineModels) {
                    Engine result = schedulerApplication.getSecurityPolicyUtil()
                            .setUserPermissions(user, engineModel);
                    if (result.getUserPermissions().contains(Permission.VIEW)) {
                        allowedEngines.add(result);
                    }
                }
            }
        }

        try {
            // Sorting by name makes the list independent of the worker map's iteration order. A
            // sort failure is only logged, and the unsorted list is still returned.
            SortingUtils.sortList(allowedEngines, Engine::getName);
        } catch (Exception e) {
            LOGGER.warn("Cannot sort engines", e);
        }
        // The hash covers the filtered and sorted list, so it changes when the user's visible
        // engines, their fields or their order change. It serves as the ETag.
        String lastHash = ResponseCache.getInstance().hashObject(allowedEngines);
        try {
            // ResponseCache decides from the hash and the request whether a cached reply applies.
            // When it throws CacheException, the full list is built and sent with the hash as the
            // ETag header.
            return ResponseCache.getInstance().getResponse(lastHash, request);
        } catch (CacheException e) {
            return Response.status(Response.Status.OK).header("ETag", lastHash).
                    type(MediaType.APPLICATION_JSON_TYPE).entity(allowedEngines).build();
        }
    }

    /**
     * Add a new engine
     *
     * @param engine The engine to add
     * @return The engine that was added
     */
    @Operation(
            tags = "Resources",
            operationId = "AddEngine",
            summary = "Add Engine",
            description = "Add a new engine",
            responses = {
                    @ApiResponse(
                            description = "The engine that was added",
                            content = @Content(schema =
                            @Schema(implementation = Engine.class))),
                    @ApiResponse(
                            responseCode = "400",
                            description = "Invalid engine name, or invalid server name"
                    )
            }
    )
    @SecurityRequirement(name = "Bearer_Token")
    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    public Response schedulerAddEngine(@Parameter(hidden = true) @Auth BearerUser user,
                                       @Parameter(description = "The engine to add",
                                       schema = @Schema(implementation = EngineSubmission.class))
                                                  EngineModel engine) {

        schedulerApplication.getLicenceUtils()
                .assertModuleLicensed(ModuleType.SCHEDULER_STANDARD);

        // The body is read before any permission check, so a null body would fail here.
        LOGGER.info("Received request to add a new engine with name " + engine.getName());

        // The engine does not exist yet, so permission is checked against the built-in RESOURCES
        // scope rather than against the engine itself.
        Set<Identifier> resourceIdentifiers = new HashSet<>();
        resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN,
                BuiltInScopeIdentifiers.RESOURCES));

        // A SystemBearerUser skips the check. Any other user needs MODIFY on the resources scope
        // through at least one of their identifiers, or gets 403.
        if (!(user instanceof SystemBearerUser) &&
                !schedulerApplication.getSecurityPolicyUtil()
                        .isAnyAllowed(user.getIdentifiers(), resourceIdentifiers,
                                Permission.MODIFY)) {
            ExceptionUtils.logUserDoesNotHavePermissions(user.toString(), engine);
            return ExceptionUtils.toResponse("userDoesNotHavePermissions",
                    (HashMap<String, String>) null, Response.Status.FORBIDDEN);
        }

        // Strings are trimmed before any validation, so the name and server id are compared in
        // trimmed form.
        FormattingUtils.trimAllStrings(engine);

        // For callers other than the system user, the local-pool eligibility tag is forced to
        // "true". putAll overwrites a submitted value for that key and keeps the other tags, e.g.
        // {x=1, eligible=false} becomes {x=1, eligible=true}. Tags from the system user are left
        // as sent.
        if(!(user instanceof SystemBearerUser)) {
            // Add default engine pool eligibility tags
            Map<String, String> tags = new HashMap<>();
            tags.put(TagsUtil.ELIGIBLE_FOR_LOCAL_POOL, "true");
            if (engine.getTags() == null) {
                engine.setTags(new HashMap<>());
            }
            engine.getTags().putAll(tags);
        }

        // Rejects a missing or blank name. No status is passed here, so the status is whatever
        // ExceptionUtils.toResponse uses by default.
        if (engine.getName() == null
                || engine.getName().trim().length() == 0) {
            return ExceptionUtils.toResponse("invalidEngineName",
                    (HashMap<String, String>) null);
        }

        // Engines in native execution mode need a second licence. Their licence-source and
        // worker-count fields are cleared so those values from the request are not passed on.
        if(engine.getSupportedExecutionMode().equals(ExecutionMode.AUTOMATE_NATIVE)){
            schedulerApplication.getLicenceUtils()
                    .assertModuleLicensed(ModuleType.AUTOMATE_NATIVE_WORKFLOWS);
            engine.setNuixLicenceSourceId(null);
            engine.setTargetNuixWorkers(null);
            engine.setMinNuixWorkers(null);
        }

        // The target worker is chosen by the serverId in the request body. An unknown id falls
        // through to the cannotFindServer reply.
        ServerWorker serverWorker = schedulerApplication.getServerResource()
                .getServerWorkers().get(engine.getServerId());

        if(serverWorker != null){
            Server server = serverWorker.getModel();

            // Prohibit users from creating engines on Cloud instances
            if(!(user instanceof SystemBearerUser) && server != null &&
                    server.getTags() != null &&
                    server.getTags().get(TagsUtil.CLOUD_INSTANCE_ID) != null){
                return ExceptionUtils.toResponse("cannotAddEngineToCloudServer",
                        (HashMap<String, String>) null);
            }

            // Engines are added only to servers in INITIALIZED status. The current status is
            // passed as a message parameter so the 400 reply can say why.
            if(!serverWorker.getModel().getStatus().equals(ServerStatus.INITIALIZED)){
                return ExceptionUtils.toResponse("cannotAddEngineToServer",
                        new HashMap<String, String>() {{
                            put( "serverWorker", serverWorker.getModel().getStatus() + "" );
                        }}, Response.Status.BAD_REQUEST);
            }

            EngineModel addedEngine = null;
            try {
                // Clearing the id means any id in the request body is not handed to the worker;
                // the engine returned by addEngine is the one used from here on.
                engine.setId(null);
                addedEngine = serverWorker.addEngine(engine);

                Engine eventResult = schedulerApplication.getSecurityPolicyUtil()
                        .setUserPermissions(user, addedEngine);
                // The ENGINE_ADDED event fires only after the worker accepted the engine, carrying
                // the engine with this user's permissions and the user's name.
                schedulerApplication.getWebhookWorker()
                        .triggerEvent(EventType.Type.ENGINE_ADDED, eventResult, user.getName());

                // The response body is a separate Engine built from the same added model, rather
                // than the event payload.
                Engine result = schedulerApplication.getSecurityPolicyUtil()
                        .setUserPermissions(user, addedEngine);
                return Response.status(Response.Status.OK).type(MediaType.APPLICATION_JSON_TYPE)
                        .entity(result).build();
            } catch (ServerException e) {
                // A ServerException from the worker becomes a 500 whose body is the exception
                // message. The other endpoints use the exception's own response instead.
                return Response.status(Response.Status.INTERNAL_SERVER_ERROR)
                        .type(MediaType.APPLICATION_JSON_TYPE).entity(e.getMessage()).build();
            }
        } else {
            // No worker is registered for the requested server id; the id goes into the message
            // under the key "engine".
            return ExceptionUtils.toResponse("cannotFindServer",  new HashMap<String, String>() {{
                put("engine", engine.getServerId());
            }}, Response.Status.BAD_REQUEST);
        }
    }

    /**
     * Removes the engine with the specified ID
     *
     * @param engineId The ID of the engine to remove
     * @return The removal status
     */
    @Operation(
            tags = "Resources",
            operationId = "DeleteEngine",
            summary = "Delete Engine",
            description = "Removes the engine with the specified ID",
            responses = {
                    @ApiResponse(
                            description = "The removal status",
                            content = @Content(schema =
                            @Schema(implementation = ResponseStatus.class))),
                    @ApiResponse(
                            responseCode = "400",
                            description =
                                    "Invalid engine name, or invalid server name, " +
                                            "or engine is running a job"
                    )
            }
    )
    @SecurityRequirement(name = "Bearer_Token")
    @Path("/{engineId}")
    @DELETE
    public Response schedulerRemoveEngine(@Parameter(hidden = true) @Auth BearerUser user,
                                          @Parameter(description = "The ID of the engine to " +
                                          "remove")
                                          @PathParam("engineId") String engineId) {

        schedulerApplication.getLicenceUtils()
                .assertModuleLicensed(ModuleType.SCHEDULER_STANDARD);

        LOGGER.info("Received request to delete engine " + engineId);

        // Existence is checked before permission, so an unknown id gets 400 engineIdNotFound even
        // for a caller without MODIFY.
        EngineModel engineModel = getEngineFromId(engineId);

        if (engineModel == null) {
            return Response.status(Response.Status.BAD_REQUEST)
                    .type(MediaType.APPLICATION_JSON_TYPE).entity(
                    new TranslationResponseStatus("engineIdNotFound",
                            new HashMap<String, String>() {{
                        put( "engineId", engineId );
                    }})).build();
        }

        Set<Identifier> resourceIdentifiers = new HashSet<>();
        resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN,
                BuiltInScopeIdentifiers.RESOURCES));

        // Unlike adding an engine, there is no SystemBearerUser bypass here. The caller must hold
        // MODIFY on the resources scope.
        if (!schedulerApplication.getSecurityPolicyUtil()
                .isAnyAllowed(user.getIdentifiers(), resourceIdentifiers, Permission.MODIFY)) {
            ExceptionUtils.logUserDoesNotHavePermissions(user.toString(), engineId);
            return ExceptionUtils.toResponse("userDoesNotHavePermissions",
                    (HashMap<String, String>) null, Response.Status.FORBIDDEN);
        }

        if (engineModel != null) {
            // The worker is found by the server id stored on the existing engine, not by anything
            // in the request.
            ServerWorker serverWorker = schedulerApplication.getServerResource()
                    .getServerWorkers().get(engineModel.getServerId());

            if (serverWorker != null) {
                try {
                    // The worker's string result becomes the response body on success.
                    String response = serverWorker.deleteEngine(engineId);

                    // The event payload is built from the model captured before deletion, so the
                    // webhook still receives the engine's details.
                    Engine eventResult = schedulerApplication.getSecurityPolicyUtil()
                            .setUserPermissions(user, engineModel);
                    schedulerApplication.getWebhookWorker()
                            .triggerEvent(EventType.Type.ENGINE_DELETED, eventResult,
                                    user.getName());

                    // Pool cleanup runs only after the worker deleted the engine and the event was
                    // fired. A ServerException from deleteEngine skips both.
                    schedulerApplication.getResourcePoolResource().removeEnginePoolIds(engineId);
                    return Response.status(Response.Status.OK).type(MediaType.APPLICATION_JSON_TYPE)
                            .entity(response).build();
                } catch (ServerException e) {
                    // The exception carries its own HTTP response, which is returned unchanged.
                    return e.getResponse();
                }
            }
        }

        // Reached when no worker exists for the engine's server id, so nothing was deleted.
        return ExceptionUtils.toResponse("invalidEngineId", new HashMap<String, String>() {{
            put( "engineId", engineId );
        }}, Response.Status.BAD_REQUEST);
    }


    @Operation(
            tags = "Resources",
            operationId = "UpdateEngine",
            summary = "Update Engine",
            description = "Update the engine with the specified ID",
            responses = {
                    @ApiResponse(
                            description = "The updated engine",
                            content = @Content(schema =
                            @Schema(implementation = Client.class))),
                    @ApiResponse(
                            responseCode = "400",
                            description = "Engine name is missing, or an engine with the same name" +
                                    " already exists"
                    )
            }
    )
    @SecurityRequirement(name = "Bearer_Token")
    @Path("/{engineId}")
    @PUT
    public Response updateEngine(@Parameter(hidden = true) @Auth BearerUser user,
                                 @Parameter(
                                         description = "The ID of the engine to update")
                                 @PathParam("engineId") String engineId,
                                 @Parameter(
                                         description = "The information to update the engine with",
                                         schema = @Schema(implementation =
                                                 EngineSubmission.class))
                                 EngineModel engineModel) {

        schedulerApplication.getLicenceUtils()
                .assertModuleLicensed(ModuleType.SCHEDULER_STANDARD);

        // The path id must match a currently known engine; the body alone cannot name the engine
        // to update.
        EngineModel originalEngineModel = getEngineFromId(engineId);

        if (originalEngineModel == null) {
            return Response.status(Response.Status.BAD_REQUEST)
                    .type(MediaType.APPLICATION_JSON_TYPE).entity(
                    new TranslationResponseStatus("engineIdNotFound",
                            new HashMap<String, String>() {{
                                put( "engineId", engineId );
                            }})).build();
        }

        Set<Identifier> resourceIdentifiers = new HashSet<>();
        resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN,
                BuiltInScopeIdentifiers.RESOURCES));

        if (!schedulerApplication.getSecurityPolicyUtil()
                .isAnyAllowed(user.getIdentifiers(), resourceIdentifiers, Permission.MODIFY)) {
            // For a denied update the request body, not the path id, is what gets logged.
            ExceptionUtils.logUserDoesNotHavePermissions(user.toString(), engineModel);
            return ExceptionUtils.toResponse("userDoesNotHavePermissions",
                    (HashMap<String, String>) null, Response.Status.FORBIDDEN);
        }

        FormattingUtils.trimAllStrings(engineModel);

        // The worker comes from the original engine's server id, so a serverId in the body does
        // not choose the worker.
        ServerWorker serverWorker = schedulerApplication.getServerResource().getServerWorkers()
                .get(originalEngineModel.getServerId());

        if(serverWorker != null){
            // Update engine.
            EngineModel updatedEngineModel = null;
            try {
                // The update uses the id of the engine that was found, which equals the path id
                // because the lookup matched on it.
                updatedEngineModel = serverWorker
                        .updateEngine(originalEngineModel.getId(), engineModel);

                Engine eventResult = schedulerApplication.getSecurityPolicyUtil()
                        .setUserPermissions(user, updatedEngineModel);
                schedulerApplication.getWebhookWorker()
                        .triggerEvent(EventType.Type.ENGINE_MODIFIED, eventResult, user.getName());

                // After the event, engines are reloaded from the server so later lookups see the
                // server's state. The response still uses the model returned by updateEngine, not
                // the reloaded one.
                serverWorker.reloadEnginesFromServer();

                Engine result = schedulerApplication.getSecurityPolicyUtil()
                        .setUserPermissions(user, updatedEngineModel);
                return Response.status(Response.Status.OK).type(MediaType.APPLICATION_JSON_TYPE)
                        .entity(result).build();
            } catch (ServerException e) {
                // Keeps the status from the exception's response but replaces its body with the
                // exception message.
                return Response.status(e.getResponse().getStatus())
                        .type(MediaType.APPLICATION_JSON_TYPE).entity(e.getMessage()).build();
            }
        } else {
            // The engine exists, but no worker is registered for its server id.
            return ExceptionUtils.toResponse("cannotFindServerModel", new HashMap<String, String>() {{
                put("originalEngineModel", originalEngineModel.getServerId());
            }}, Response.Status.BAD_REQUEST);
        }
    }


    /**
     * Send a command to the engine, for example to stop the execution of the current job
     *
     * @param engineId      The ID of the engine which should execute the command
     * @param engineCommand The command to execute
     * @return The engine to which the command was sent
     */
    @Operation(
            tags = "Resources",
            operationId = "SendEngineCommand",
            summary = "Send Engine Command",
            description = "Send a command to the engine, for example to stop the execution of the " +
                    "current job",
            responses = @ApiResponse(
                    description = "The engine to which the command was sent",
                    content = @Content(schema = @Schema(implementation = Engine.class))))
    @SecurityRequirement(name = "Bearer_Token")
    @Path("/{engineId}/command")
    @Consumes(MediaType.APPLICATION_JSON)
    @PUT
    public Response schedulerSendEngineCommand(@Parameter(hidden = true) @Auth BearerUser user,
                                               @Parameter(
                                                       description = "The ID of the engine which " +
                                                               "should execute the command")
                                               @PathParam("engineId") String engineId,
                                               @Parameter(description = "The command to execute")
                                                           EngineCommand engineCommand) {

        schedulerApplication.getLicenceUtils()
                .assertModuleLicensed(ModuleType.SCHEDULER_STANDARD);

        // A null result is not rejected here, because aborting a disconnected job can succeed
        // without a reachable engine.
        EngineModel engineModel = getEngineFromId(engineId);

        // Permission is judged on the job named in the command, not on the engine: the caller
        // needs MODIFY on that job. An unknown job id is rejected first.
        JobDetailsModel jobDetailsModel = schedulerApplication.getJobResource()
                .getJobDetailsModel(engineCommand.getJobId());
        if (jobDetailsModel == null) {
            return ExceptionUtils.toResponse("cannotFindJobSpecifiedId",
                    (HashMap<String, String>) null);
        }
        JobModel jobModel = jobDetailsModel.getSettings();
        JobModel result = schedulerApplication.getSecurityPolicyUtil()
                .setUserPermissionsInternal(user, jobModel);

        if (!result.getUserPermissions().contains(Permission.MODIFY)) {
            ExceptionUtils.logUserDoesNotHavePermissions(user.toString(), engineId);
            return ExceptionUtils.toResponse("userDoesNotHavePermissions",
                    (HashMap<String, String>) null, Response.Status.FORBIDDEN);
        }

        boolean askedToAbortDisconnectedJob = false;
        // Aborting a job in DISCONNECTED state removes it from the job resource right away and
        // sets a flag. From then on the request counts as successful whether or not the engine
        // accepts the command.
        if (jobModel != null && jobModel.getExecutionState() == ExecutionState.DISCONNECTED &&
                engineCommand.getCommand() == Command.ABORT) {
            schedulerApplication.getJobResource().removeUnrespossiveJob(engineCommand.getJobId());
            askedToAbortDisconnectedJob = true;
        }

        // The command is forwarded only if the engine is known and its server's worker exists.
        // Otherwise control drops to the replies at the end.
        if (engineModel != null) {
            ServerWorker serverWorker = schedulerApplication.getServerResource()
                    .getServerWorkers().get(engineModel.getServerId());
            if (serverWorker != null) {
                try {
                    EngineModel responseEngineModel = serverWorker
                            .sendEngineCommand(engineId, engineCommand);

                    Engine response = schedulerApplication.getSecurityPolicyUtil()
                            .setUserPermissions(user, responseEngineModel);

                    // Without the flag, the engine returned by the worker is sent back with this
                    // user's permissions. With the flag, that engine is not returned and the empty
                    // 200 below is used.
                    if (!askedToAbortDisconnectedJob) {
                        return Response.status(Response.Status.OK)
                                .type(MediaType.APPLICATION_JSON_TYPE).entity(response).build();
                    }
                } catch (ServerException e) {
                    // A worker error is hidden when the disconnected job was already removed,
                    // since the abort itself has taken effect.
                    if (!askedToAbortDisconnectedJob) {
                        return e.getResponse();
                    }
                }
            }
        }

        // Example: a DISCONNECTED job, an ABORT command and an unknown engine id lead to the job
        // being removed and a 200 with no body.
        if (askedToAbortDisconnectedJob) {
            return Response.status(Response.Status.OK).type(MediaType.APPLICATION_JSON_TYPE)
                    .build();
        }

        // Reached when the engine or its worker could not be found and no disconnected-job abort
        // happened. The command name is passed as a message parameter.
        return ExceptionUtils.toResponse("cannotSendCommandEngineJob", new HashMap<String, String>() {{
            put( "engineCommandModel", engineCommand.getCommand() + "");
        }});
    }

}
