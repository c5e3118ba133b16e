/*
 * Keeps an in-memory registry of scheduler engine servers, each tracked by a ServerWorker under
 * its server ID, and exposes it as JSON REST endpoints to list, add, update, delete and command
 * servers. Every endpoint first asserts the SCHEDULER_STANDARD module licence; all but the listing
 * then require MODIFY permission on the built-in RESOURCES scope. Adding a server validates it,
 * builds a worker, can run it once, schedules it on a daemon Timer, persists it, fires a webhook
 * and records utilization. At startup initializeServersFromStore feeds stored servers through the
 * same add path with initializing set and persistence off, so nothing is written back. Deletion
 * removes the map entry, deletes the stored record and cancels the worker's timer task.
 */
package com.ralravia.automate.scheduler.resources;

import com.ralravia.automate.dropwizard.utils.security.bearer.BearerUser;
import com.ralravia.automate.scheduler.SchedulerApplication;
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
import com.ralravia.automate.utils.general.LocalizedEnum;
import com.ralravia.automate.utils.general.SortingUtils;
import com.ralravia.automate.utils.general.UidUtils;
import com.ralravia.automate.utils.licence.ModuleType;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.models.api.client.Client;
import com.ralravia.automate.utils.models.api.engine.EngineStatus;
import com.ralravia.automate.utils.models.api.securitypolicy.Identifier;
import com.ralravia.automate.utils.models.api.server.Server;
import com.ralravia.automate.utils.models.api.server.ServerCommand;
import com.ralravia.automate.utils.models.api.server.ServerStatus;
import com.ralravia.automate.utils.models.api.server.ServerSubmission;
import com.ralravia.automate.utils.models.internal.engine.EngineModel;
import com.ralravia.automate.utils.models.internal.event.EventType;
import com.ralravia.automate.utils.responsecache.CacheException;
import com.ralravia.automate.utils.responsecache.ResponseCache;
import com.ralravia.automate.utils.security.policies.BuiltInScopeIdentifiers;
import com.ralravia.automate.utils.security.policies.IdentifierType;
import com.ralravia.automate.utils.utilization.UtilizationRecords;

import io.dropwizard.auth.Auth;
import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.security.SecurityRequirement;

import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.UUID;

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

@Path("/v1/scheduler/resources/servers")
@Produces({MediaType.APPLICATION_JSON})
@Consumes({MediaType.APPLICATION_JSON})
public class ServerResource {
	private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(ServerResource.class);

	// Localized text from the "SchedulerText" bundle, used for the engine-state messages that
	// block deletion and for the ID-conflict error set while adding.
	private InternationalizationUtils iu = InternationalizationUtils.getInstance("SchedulerText");

	private SchedulerApplication schedulerApplication;
	// The single registry all endpoints read and change, keyed by server ID; entries are added
	// only by the four-argument addServer and removed by the two delete methods.
	private Map<String, ServerWorker> serverWorkers;

	private UUID uuid;

	// The registry starts empty and is filled by initializeServersFromStore or by addServer calls.
	public ServerResource(SchedulerApplication schedulerApplication) {
		this.schedulerApplication = schedulerApplication;
		this.uuid = UUID.randomUUID();
		serverWorkers = new HashMap<String, ServerWorker>();
	}

	// Lists the servers the caller may see, each carrying that caller's permissions, sorted by
	// name and served through the shared response cache.
	@Operation(
			tags = {"Resources"},
			operationId = "GetServers",
			summary = "Get Servers",
			description = "Get full information of all servers",
			responses = {@ApiResponse(description = "The list of servers",
									  content = @Content(array = @ArraySchema(schema = @Schema(implementation = Server.class))))})
	@SecurityRequirement(name = "Bearer_Token")
	@GET
	public Response getServers(@Parameter(hidden = true) @Auth BearerUser user,
							   @Parameter(hidden = true) @Context HttpServletRequest request) {
		schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER_STANDARD);

		List<Server> allowedServers = new ArrayList<>();
		Set<Identifier> resourceIdentifiers = new HashSet<>();
		resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.RESOURCES));
		for (ServerWorker serverWorker : serverWorkers.values()) {
			// setUserPermissions returns the server with the caller's permissions filled in; only
			// servers whose permissions include VIEW are kept, so with three workers and VIEW on
			// two the response holds two servers.
			Server result = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, serverWorker.getModel());
			if (result.getUserPermissions().contains(Permission.VIEW)) {
				allowedServers.add(result);
			}
		}
		// Sorting by name before hashing makes the hash independent of HashMap iteration order, so
		// the same set of servers always yields the same value.
		SortingUtils.sortList(allowedServers, Server::getName);
		// The hash of the visible list serves as the cache key and as the ETag base.
		String lastModified = ResponseCache.getInstance().hashObject(allowedServers);
		try {
			return ResponseCache.getInstance().getResponse(lastModified, request);
		} catch (CacheException e) {
			// When the cache throws CacheException, a fresh 200 response is built whose ETag is
			// the hash plus "-" plus the caller's short session ID, so identical lists seen by
			// different sessions carry different tags.
			return Response.status(Response.Status.OK)
						   .header(HttpHeaders.ETAG, lastModified + "-" + user.getShortSessionId())
						   .type(MediaType.APPLICATION_JSON_TYPE)
						   .entity(allowedServers)
						   .build();
		}
	}

	// Records one server in the utilization store, then sends a record holding just that server to
	// the licence session for asynchronous tracking; called after each successful add and update.
	private void trackServerUtilization(Server serverModel) {
		com.ralravia.automate.utils.utilization.Server server = new com.ralravia.automate.utils.utilization.Server();
		server.setServerId(serverModel.getId());
		server.setServerName(serverModel.getName());
		schedulerApplication.getUtilizationDaoV2().replaceServer(server);

		UtilizationRecords utilizationRecords = new UtilizationRecords();
		// Each call creates a new record with a random ID, so repeated updates of one server
		// produce separate records.
		utilizationRecords.setId(UidUtils.getRandom());
		Set<com.ralravia.automate.utils.utilization.Server> servers = new HashSet<>();
		utilizationRecords.setServers(servers);
		servers.add(server);
		schedulerApplication.getAutomateLicenceResource().getLicenceSession().tryTrackUtilizationRecordsAsync(utilizationRecords);
	}

	// Deletes a server unless any of its engines is RUNNING, PENDING or FINISHED; on success it
	// removes the worker, the stored record and the timer task, and fires ENGINE_SERVER_DELETED.
	@Operation(
			tags = {"Resources"},
			operationId = "DeleteServer",
			summary = "Delete Server",
			description = "Delete the server with the specified ID." +
					" If the servers has engines associated, the engines will be removed from the server, except for engines which are running jobs",
			responses = {@ApiResponse(description = "The deletion status", content = @Content(schema = @Schema(implementation = ResponseStatus.class))),
						 @ApiResponse(responseCode = "400", description = "Invalid server ID, or server has engines which cannot be deleted because they are running jobs")})
	@SecurityRequirement(name = "Bearer_Token")
	@Path("/{serverId}")
	@DELETE
	public Response deleteServer(@Parameter(hidden = true) @Auth BearerUser user,
								 @Parameter(description = "The ID of the server to delete") @PathParam("serverId") String serverId) {
		schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER_STANDARD);
		LOGGER.info("Received request to delete server " + serverId);

		Set<Identifier> resourceIdentifiers = new HashSet<>();
		resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.RESOURCES));
		// A SystemBearerUser skips the permission check; any other caller without MODIFY on
		// RESOURCES gets 403 before the registry is touched.
		if (!(user instanceof SystemBearerUser)
				&& !schedulerApplication.getSecurityPolicyUtil()
										.isAnyAllowed(user.getIdentifiers(), resourceIdentifiers, Permission.MODIFY)) {
			ExceptionUtils.logUserDoesNotHavePermissions(user.toString(), serverId);
			return ExceptionUtils.toResponse("userDoesNotHavePermissions", (HashMap<String, String>) null, Response.Status.FORBIDDEN);
		}

		ServerWorker serverWorker = serverWorkers.get(serverId);
		if (serverWorker == null) {
			return ExceptionUtils.toResponse("invalidServerId", (HashMap<String, String>) null);
		} else {
			StringBuilder errorMessage = new StringBuilder();
			// The engine models are copied into a local list, and a null engine list counts as no
			// engines.
			List<EngineModel> engineModels = new ArrayList<>();
			if (serverWorker != null && serverWorker.getEngineModels() != null) {
				engineModels.addAll(serverWorker.getEngineModels());
			}
			for (EngineModel engineModel : engineModels) {
				// Every engine in one of the three blocking states adds a localized entry; with
				// engines A and B both RUNNING the message is "entryA, entryB".
				if (engineModel.getStatus().equals(EngineStatus.RUNNING) || engineModel.getStatus().equals(EngineStatus.PENDING) || engineModel.getStatus().equals(EngineStatus.FINISHED)) {
					if (errorMessage.length() > 0) {
						errorMessage.append(", ");
					}
					errorMessage.append(iu.getFormattedString("ServerResource.EngineInState", engineModel.getName(), new LocalizedEnum("SchedulerText", engineModel.getStatus()).toString()));
				}
			}

			// For a server tagged with a cloud instance ID, all engines are removed before the
			// blocking-state check, so they are removed even when the request then ends with
			// errorDeletingServer; a ServerException here is only logged.
			if (TagsUtil.hasTag(TagsUtil.CLOUD_INSTANCE_ID, serverWorker.getModel().getTags())) {
				LOGGER.info("Removing all Engines before sending license to Cloud server");
				try {
					serverWorker.removeAllEngines();
				} catch (ServerException e) {
					LOGGER.error("Cannot remove engines", e);
				}
			}

			// Any blocking engine ends the request with errorDeletingServer carrying the joined
			// message, and the worker stays registered and running.
			if (errorMessage.length() > 0) {
				final String finalErrorMessage = errorMessage.toString();
				return ExceptionUtils.toResponse("errorDeletingServer", new HashMap<String, String>() {{
					put("errorMessage", finalErrorMessage);
				}});
			} else {
				Server deletedServer = serverWorker.getModel();
				final String serverName = serverWorker.getModel().getName();
				// The worker returned by remove is the one cancelled below; a null result returns
				// invalidServerId.
				serverWorker = serverWorkers.remove(serverId);
				if (serverWorker == null) {
					return ExceptionUtils.toResponse("invalidServerId", (HashMap<String, String>) null);
				}
				// The store record is deleted and the webhook fired with the caller's permissions
				// before the worker is cancelled.
				schedulerApplication.getSchedulerConfigurationDao().deleteServer(serverId);
				deletedServer = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, deletedServer);
				schedulerApplication.getWebhookWorker().triggerEvent(EventType.Type.ENGINE_SERVER_DELETED, deletedServer, user.getName());
				// The worker is the task handed to Timer.schedule in addServer, so cancelling it
				// stops its periodic runs.
				serverWorker.cancel();
				// The success body is a translation key with the server's name as its parameter.
				return Response.status(Response.Status.OK)
							   .type(MediaType.APPLICATION_JSON_TYPE)
							   .entity(new TranslationResponseStatus("serverRemoved", new HashMap<String, String>() {{
								   put("serverName", serverName);
							   }}))
							   .build();
			}
		}
	}

	// Internal removal with no licence or permission check, no store deletion and no webhook: it
	// only unregisters and cancels the worker, and an unknown ID throws IllegalArgumentException.
	public void deleteManagedServerInternal(String serverId) {
		ServerWorker serverWorker = serverWorkers.remove(serverId);
		if (serverWorker == null) {
			throw new IllegalArgumentException("Cannot find serverWorker with ID " + serverId);
		}
		serverWorker.cancel();
	}

	// Applies a partial update: only non-null name, description and certificate fingerprints are
	// copied onto the registered model, which is then saved, announced with ENGINE_SERVER_MODIFIED
	// and tracked.
	@Operation(
			tags = {"Resources"},
			operationId = "UpdateServer",
			summary = "Update Server",
			description = "Update the server with the specified ID",
			responses = {@ApiResponse(description = "The updated server", content = @Content(schema = @Schema(implementation = Client.class))),
						 @ApiResponse(responseCode = "400", description = "A server with the same name already exists")})
	@SecurityRequirement(name = "Bearer_Token")
	@Path("/{serverId}")
	@PUT
	public Response updateServer(@Parameter(hidden = true) @Auth BearerUser user,
								 @Parameter(description = "The ID of the server to update") @PathParam("serverId") String serverId,
								 @Parameter(description = "The information to update the server with", schema = @Schema(implementation = ServerSubmission.class)) Server server) throws GeneralSecurityException {
		schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER_STANDARD);
		// normalize runs before the permission check, while trimming runs only after the server ID
		// is found.
		server.normalize();

		Set<Identifier> resourceIdentifiers = new HashSet<>();
		resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.RESOURCES));
		if (!schedulerApplication.getSecurityPolicyUtil()
								 .isAnyAllowed(user.getIdentifiers(), resourceIdentifiers, Permission.MODIFY)) {
			ExceptionUtils.logUserDoesNotHavePermissions(user.toString(), serverId);
			return ExceptionUtils.toResponse("userDoesNotHavePermissions", (HashMap<String, String>) null, Response.Status.FORBIDDEN);
		} else {
			ServerWorker originalServerWorker = serverWorkers.get(serverId);
			if (originalServerWorker == null) {
				return ExceptionUtils.toResponse("invalidServerId", (HashMap<String, String>) null, Response.Status.BAD_REQUEST);
			} else {
				FormattingUtils.trimAllStrings(server);
				Server originalServer = originalServerWorker.getModel();
				// The name check compares against every other worker by reference, so keeping the
				// server's own name passes; renaming "A" to "B" while another server is named "B"
				// returns 400 before any field is changed.
				if (server.getName() != null) {
					for (ServerWorker serverWorker : serverWorkers.values()) {
						if (serverWorker != originalServerWorker) {
							if (serverWorker.getModel().getName().equals(server.getName())) {
								return ExceptionUtils.toResponse("serverSameNameExists", (HashMap<String, String>) null, Response.Status.BAD_REQUEST);
							}
						}
					}
					// The registered model is changed in place, so the worker and later listings
					// see the new values at once.
					originalServer.setName(server.getName());
				}
				if (server.getDescription() != null) {
					originalServer.setDescription(server.getDescription());
				}
				// Fingerprints are normalized before storing, and the worker's client is
				// re-initialized after the model's fingerprint list changes.
				if (server.getWhitelistedCertFingerprints() != null) {
					originalServer.setWhitelistedCertFingerprints(FormattingUtils.normalizeCertificateFingerprints(server.getWhitelistedCertFingerprints()));
					originalServerWorker.initializeClient();
				}

				// Upsert: when updateServer reports 0, the server is added to the store instead.
				if (schedulerApplication.getSchedulerConfigurationDao().updateServer(originalServer) == 0) {
					schedulerApplication.getSchedulerConfigurationDao().addServer(originalServer);
				}
				Server eventResults = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, originalServer);
				schedulerApplication.getWebhookWorker().triggerEvent(EventType.Type.ENGINE_SERVER_MODIFIED, eventResults, user.getName());

				trackServerUtilization(originalServer);

				// The response is built from a new Server made from the stored model, so the
				// caller's permissions are set on that object for the reply.
				Server responseServer = new Server(originalServer);
				Server result = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, responseServer);
				return Response.status(Response.Status.OK)
							   .type(MediaType.APPLICATION_JSON_TYPE)
							   .entity(result)
							   .build();
			}
		}
	}

	// Forwards a ServerCommand to the registered worker and returns the ResponseStatus it
	// produces.
	@Operation(
			tags = {"Resources"},
			operationId = "SendServerCommand",
			summary = "Send Server Command",
			description = "Send a command to the server with the specified ID, for example to enter maintenance",
			responses = {@ApiResponse(responseCode = "200", description = "The command execution status", content = @Content(schema = @Schema(implementation = ResponseStatus.class))),
						 @ApiResponse(responseCode = "400", description = "Invalid server ID")})
	@SecurityRequirement(name = "Bearer_Token")
	@Path("/{serverId}/command")
	@PUT
	public Response sendServerCommand(@Parameter(hidden = true) @Auth BearerUser user,
									  @Parameter(description = "The ID of the server to send the command to") @PathParam("serverId") String serverId,
									  @Parameter(description = "The command") ServerCommand serverCommand) {
		schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER_STANDARD);
		LOGGER.info("Received command " + serverCommand + " for server " + serverId);

		Set<Identifier> resourceIdentifiers = new HashSet<>();
		resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.RESOURCES));
		if (!schedulerApplication.getSecurityPolicyUtil()
								 .isAnyAllowed(user.getIdentifiers(), resourceIdentifiers, Permission.MODIFY)) {
			ExceptionUtils.logUserDoesNotHavePermissions(user.toString(), serverId);
			return ExceptionUtils.toResponse("userDoesNotHavePermissions", (HashMap<String, String>) null, Response.Status.FORBIDDEN);
		} else {
			ServerWorker serverWorker = serverWorkers.get(serverId);
			if (serverWorker == null) {
				return ExceptionUtils.toResponse("invalidServerId", (HashMap<String, String>) null, Response.Status.BAD_REQUEST);
			} else {
				try {
					// A ServerException from the worker becomes a cannotSendServerCommand error
					// response that carries the exception.
					ResponseStatus responseStatus = serverWorker.sendCommand(serverCommand);
					return Response.status(Response.Status.OK)
								   .type(MediaType.APPLICATION_JSON_TYPE)
								   .entity(responseStatus)
								   .build();
				} catch (ServerException e) {
					return ExceptionUtils.toResponse("cannotSendServerCommand", (HashMap<String, String>) null, e);
				}
			}
		}
	}

	// REST entry for adding a server: it checks MODIFY permission, cleans the submission and
	// delegates to the four-argument addServer with persistence on.
	@Operation(
			tags = {"Resources"},
			operationId = "AddServer",
			summary = "Add Server",
			description = "Add a new server",
			responses = {@ApiResponse(description = "The server that was added", content = @Content(schema = @Schema(implementation = Server.class))),
						 @ApiResponse(responseCode = "400", description = "Invalid server name or URL, or a server with the same name or URL already exists")})
	@SecurityRequirement(name = "Bearer_Token")
	@POST
	@Consumes({MediaType.APPLICATION_JSON})
	public Response addServer(@Parameter(hidden = true) @Auth BearerUser user,
							  @Parameter(
									  description = "The server to add",
									  schema = @Schema(implementation = ServerSubmission.class)
							  ) Server server) throws GeneralSecurityException {
		schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER_STANDARD);
		server.normalize();

		Set<Identifier> resourceIdentifiers = new HashSet<>();
		resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.RESOURCES));
		if (!schedulerApplication.getSecurityPolicyUtil()
								 .isAnyAllowed(user.getIdentifiers(), resourceIdentifiers, Permission.MODIFY)) {
			// This path logs the submitted server object rather than an ID, since the server has
			// none yet.
			ExceptionUtils.logUserDoesNotHavePermissions(user.toString(), server);
			return ExceptionUtils.toResponse("userDoesNotHavePermissions", (HashMap<String, String>) null, Response.Status.FORBIDDEN);
		} else {
			// Any client-supplied ID is cleared, so the ID checks in the four-argument addServer
			// see only an ID set after this point.
			server.setId(null);
			FormattingUtils.trimAllStrings(server);
			if (server.getWhitelistedCertFingerprints() != null) {
				server.setWhitelistedCertFingerprints(FormattingUtils.normalizeCertificateFingerprints(server.getWhitelistedCertFingerprints()));
			}
			// initializing=false makes the worker run once immediately; persist=true saves the
			// server and fires ENGINE_SERVER_ADDED.
			return addServer(user, server, false, true);
		}
	}

	/*
	 * User may be null for servers we add during initialization.
	 */
	public Response addServer(BearerUser user, Server server, boolean initializing, boolean persist) throws GeneralSecurityException {
		// Shared by the REST endpoint and startup loading: it validates, builds and schedules the
		// worker, optionally persists it, and registers it only once the server has an ID.
		LOGGER.info("Registering server " + server.getName());
		if (server.getName() == null || server.getName().trim().length() == 0) {
			return ExceptionUtils.toResponse("serverInvalidName", (HashMap<String, String>) null, Response.Status.BAD_REQUEST);
		} else if (server.getUrl() == null || server.getUrl().trim().length() == 0) {
			return ExceptionUtils.toResponse("serverInvalidUrl", (HashMap<String, String>) null, Response.Status.BAD_REQUEST);
		} else {

			for (ServerWorker serverWorker : serverWorkers.values()) {
				if (serverWorker.getModel().getName().equals(server.getName())) {
					return ExceptionUtils.toResponse("serverExists", (HashMap<String, String>) null, Response.Status.BAD_REQUEST);
				}
			}

			for (ServerWorker serverWorker : serverWorkers.values()) {
				if (serverWorker.getModel().getUrl().trim().equalsIgnoreCase(server.getUrl().trim())) {
					return ExceptionUtils.toResponse("serverExists", (HashMap<String, String>) null, Response.Status.BAD_REQUEST);
				}
			}

			// Clearing the previous error before the worker runs means any error read later comes
			// from this registration.
			server.setError(null);

			ServerWorker serverWorker = new ServerWorker(schedulerApplication, this, server);
			// Outside startup the worker runs once on this thread, so the status checked below
			// reflects a first contact with the server.
			if (!initializing) {
				serverWorker.run();
			}

			// When the ID already belongs to a different registered Server object, the new server
			// is marked ERROR with a message naming the existing one.
			if (server.getId() != null) {
				Server existingServer = getServerWithId(server.getId());
				if (existingServer != null) {
					if (existingServer != server) {
						server.setStatus(ServerStatus.ERROR);
						server.setError(iu.getFormattedString("ServerResource.ExistsWithDifferentName", existingServer.getName()));
					}
				}
			}

			// setDefaults fills the status when the worker did not run, as during startup.
			server.setDefaults(); // Status could be null still if worker didn't run, so set defaults
			// Outside startup any status other than INITIALIZED returns 500 with the server's
			// error text, and the server is neither scheduled nor registered; during startup this
			// check is skipped.
			if (server.getStatus() != ServerStatus.INITIALIZED && !initializing) {
				return Response.status(Response.Status.INTERNAL_SERVER_ERROR)
							   .type(MediaType.APPLICATION_JSON_TYPE)
							   .entity(new TranslationResponseStatus("errorAddingServer", new HashMap<String, String>() {{
								   put("message", server.getError());
							   }}))
							   .build();
			}

			// Each server gets its own daemon Timer, which runs the worker at once and then every
			// ping interval in milliseconds.
			Timer timer = new Timer(true);
			timer.schedule(serverWorker, 0, schedulerApplication.getConfiguration().getServerPingInterval());

			// When persisting, the store is upserted the same way as in updateServer and the
			// webhook receives the server with the caller's permissions.
			if (persist) {
				if (schedulerApplication.getSchedulerConfigurationDao().updateServer(server) == 0) {
					schedulerApplication.getSchedulerConfigurationDao().addServer(server);
				}
				Server eventResults = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, server);
				schedulerApplication.getWebhookWorker().triggerEvent(EventType.Type.ENGINE_SERVER_ADDED, eventResults, user.getName());
			}

			// A server that still has no ID at this point returns 500 errorAddingServerNoId and is
			// not added to the registry.
			if (server.getId() == null) {
				return Response.status(Response.Status.INTERNAL_SERVER_ERROR)
							   .type(MediaType.APPLICATION_JSON_TYPE)
							   .entity(new TranslationResponseStatus("errorAddingServerNoId"))
							   .build();
			} else {
				// The worker is registered and utilization tracked; permissions are filled in only
				// when a user is present, so the startup path returns the bare model.
				this.serverWorkers.put(server.getId(), serverWorker);
				trackServerUtilization(server);
				Server result;
				if (user != null) {
					result = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, server);
				} else {
					result = server;
				}
				return Response.status(Response.Status.OK)
							   .type(MediaType.APPLICATION_JSON_TYPE)
							   .entity(result)
							   .build();
			}
		}
	}

	// Returns the registry map itself, so callers see and change the live entries.
	public Map<String, ServerWorker> getServerWorkers() {
		return serverWorkers;
	}

	// Startup loader: every stored server is read, servers tagged with a cloud instance ID are
	// deleted from the store, and the rest are added with initializing=true and persist=false.
	public void initializeServersFromStore() {
		LOGGER.info("Initializing Servers from store");
		List<Server> servers = schedulerApplication.getSchedulerConfigurationDao().getServers();
		for (Server server : servers) {
			if (server.getTags() != null && server.getTags().get(TagsUtil.CLOUD_INSTANCE_ID) != null) {
				//Don't read servers from the Cloud
				schedulerApplication.getSchedulerConfigurationDao().deleteServer(server.getId());
			} else {
				try {
					// A GeneralSecurityException from addServer is logged and loading continues
					// with the next server; an error response from addServer is ignored here.
					addServer(null, server, true, false);
				} catch (GeneralSecurityException e) {
					LOGGER.error("Cannot add server " + server, e);
				}
			}

			if (server.getTags() != null && server.getTags().get(TagsUtil.CLOUD_INSTANCE_ID) != null) {
				//Don't read servers from the Cloud
				schedulerApplication.getSchedulerConfigurationDao().deleteServer(server.getId());
			} else {
				try {
					addServer(null, server, true, false);
				} catch (GeneralSecurityException e) {
					LOGGER.error("Cannot add server " + server, e);
				}
			}
		}
	}

	// Returns the registered model for an ID, or null when the ID is null or unknown.
	public Server getServerWithId(String id) {
		ServerWorker serverWorker = getServerWorkerWithId(id);
		if (serverWorker != null) {
			return serverWorker.getModel();
		} else {
			return null;
		}
	}

	// A null ID returns null without touching the map.
	public ServerWorker getServerWorkerWithId(String id) {
		if (id != null) {
			return this.serverWorkers.get(id);
		} else {
			return null;
		}
	}
}
