/*
 * Serves the REST endpoints under /v1/scheduler/client for reading, adding, updating and deleting
 * clients and the matters that belong to them, plus matter datasets and allowed parameter values.
 * At construction every client and matter is loaded from the client-matter DAO into three
 * in-memory maps, which the endpoints then read instead of the store. Read endpoints first ask the
 * shared ResponseCache for a reply tied to a last-modified stamp and the caller's session, and
 * only on a CacheException rebuild the answer from the maps, filtered by the security policy's
 * per-user permissions. Write endpoints validate and normalize the submitted model, persist it
 * through the DAO, update the maps, write an audit event, push utilization records to the licence
 * session, reset the affected cache stamps and trigger a webhook event. The three maps must be
 * changed together, because lookups by id and lookups by client read different maps.
 */
package com.ralravia.automate.scheduler.resources;

import com.ralravia.automate.dropwizard.utils.security.bearer.BearerUser;
import com.ralravia.automate.scheduler.SchedulerApplication;
import com.ralravia.automate.scheduler.utils.allowedvalues.AllowedValueUtils;
import com.ralravia.automate.utils.api.internal.permission.Permission;
import com.ralravia.automate.utils.api.response.ResponseStatus;
import com.ralravia.automate.utils.api.response.TranslationResponseStatus;
import com.ralravia.automate.utils.general.ExceptionUtils;
import com.ralravia.automate.utils.general.FormattingUtils;
import com.ralravia.automate.utils.general.InternationalizationUtils;
import com.ralravia.automate.utils.general.ResourceUtils;
import com.ralravia.automate.utils.general.ResponseUtils;
import com.ralravia.automate.utils.general.SortingUtils;
import com.ralravia.automate.utils.general.UidUtils;
import com.ralravia.automate.utils.licence.ModuleType;
import com.ralravia.automate.utils.licence.services.LicenceSession;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.models.api.audit.AuditEvent;
import com.ralravia.automate.utils.models.api.client.Client;
import com.ralravia.automate.utils.models.api.client.ClientSubmission;
import com.ralravia.automate.utils.models.api.client.Matter;
import com.ralravia.automate.utils.models.api.client.MatterSubmission;
import com.ralravia.automate.utils.models.api.dataset.Dataset;
import com.ralravia.automate.utils.models.api.dataset.DatasetState;
import com.ralravia.automate.utils.models.api.dataset.DatasetType;
import com.ralravia.automate.utils.models.api.general.ConciseObject;
import com.ralravia.automate.utils.models.api.job.AllowedValueItem;
import com.ralravia.automate.utils.models.api.job.Job;
import com.ralravia.automate.utils.models.api.legalhold.LegalHold;
import com.ralravia.automate.utils.models.api.legalhold.LegalHoldState;
import com.ralravia.automate.utils.models.api.securitypolicy.Identifier;
import com.ralravia.automate.utils.models.api.workflowlibrary.Workflow;
import com.ralravia.automate.utils.models.internal.event.EventType;
import com.ralravia.automate.utils.models.internal.executionprofile.ExecutionProfileModel;
import com.ralravia.automate.utils.models.internal.job.JobDetailsModel;
import com.ralravia.automate.utils.models.internal.job.JobQueueState;
import com.ralravia.automate.utils.models.internal.resourcepool.ResourcePoolModel;
import com.ralravia.automate.utils.responsecache.CacheException;
import com.ralravia.automate.utils.responsecache.CacheKey;
import com.ralravia.automate.utils.responsecache.ResponseCache;
import com.ralravia.automate.utils.security.policies.BuiltInScopeIdentifiers;
import com.ralravia.automate.utils.security.policies.IdentifierType;
import com.ralravia.automate.utils.utilization.UtilizationRecords;
import com.ralravia.automate.utils.workflow.StaticParameter;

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
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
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

/**
 * One instance holds the in-memory client and matter state for the scheduler; other resources
 * reach it through the public non-endpoint methods such as getClient, getMatter, getClientMatters
 * and getVisibleClientModels.
 */
@Path("/v1/scheduler/client")
@Produces({MediaType.APPLICATION_JSON})
@Consumes({MediaType.APPLICATION_JSON})
public class ClientResource {
    private final static LoggerWrapper LOGGER = LogManagerUtils.getLogger(ClientResource.class);
    // Message bundle "SchedulerText", used to build the localized audit detail lines, the
    // matter-deletion cause messages and the placeholder names returned by getClientName.
    private InternationalizationUtils iu = InternationalizationUtils.getInstance("SchedulerText");
    // Gives access to the DAOs, security policy utility, licence utilities, webhook worker and the
    // sibling resources (library, resource pool, execution profile, dataset, legal hold, job) that
    // this class consults.
    private SchedulerApplication schedulerApplication;
    // Clients keyed by client id; filled from the store at construction and changed by
    // addClientInternal, updateClient and deleteClient, which also write the same change through
    // the DAO.
    private Map<String, Client> clients;
    // Matters keyed by matter id; holds the same Matter objects that appear in clientMatters, so
    // an add, update or delete has to touch both maps.
    private Map<String, Matter> matters;
    // Second index over the matters: outer key is the client id, inner map is matter id to Matter.
    // getClientMatters reads it, which the list, duplicate-name and delete-client checks rely on,
    // so a matter missing here is invisible to those checks even if it is in matters.
    private Map<String, Map<String, Matter>> clientMatters;

    // Loading from the store must come first so the maps exist before any endpoint can read them;
    // registering the placeholder utilization client and matter follows and does not touch the
    // maps.
    public ClientResource(SchedulerApplication schedulerApplication) {
        this.schedulerApplication = schedulerApplication;
        initializeClientMattersFromStore();
        trackUndefinedClientMatter();
    }

    // Replaces all three maps with fresh HashMaps built from the DAO lists, so calling it discards
    // any in-memory state not yet in the store.
    private void initializeClientMattersFromStore() {
        LOGGER.info("Initializing Clients from store");
        clients = new HashMap<>();
        // The local list shadows the field of the same name, which is why the loop below writes
        // through this.clients.
        List<Client> clients = schedulerApplication.getClientMatterDao().getClients();
        for (Client client : clients) {
            this.clients.put(client.getId(), client);
        }
        LOGGER.info("Initializing Matters from store");
        matters = new HashMap<>();
        clientMatters = new HashMap<>();
        List<Matter> matters = schedulerApplication.getClientMatterDao().getMatters();
        // Each matter goes into both maps; a matter whose client id is not among the loaded
        // clients still gets an inner map here, keyed by that id.
        for (Matter matter : matters) {
            this.matters.put(matter.getId(), matter);
            // Inner maps are created lazily, only for client ids that have at least one matter; a
            // stored client with no matters has no entry until addMatter or updateMatterInternal
            // creates one. Example: matters A and B of client C give clientMatters {C: {A, B}}.
            Map<String, Matter> clientMap = clientMatters.get(matter.getClientId());
            if (clientMap == null) {
                clientMap = new HashMap<>();
                clientMatters.put(matter.getClientId(), clientMap);
            }
            clientMap.put(matter.getId(), matter);
        }
    }

    // Returns the HashMap's live values view rather than a copy, so later puts and removes on
    // clients show through to whoever holds it.
    public Collection<Client> getClients() {
        return clients.values();
    }

    // Same as getClients: a live view of the matters map, not a snapshot.
    public Collection<Matter> getMatters() {
        return matters.values();
    }

    /**
     * List Clients
     * <p>
     * List all active clients
     *
     * @param user
     * @param request
     * @param maxCount The max number of items to return
     * @return List of clients
     */
    @Operation(
            tags = {"Clients", "Job Submission"},
            operationId = "ListClients",
            summary = "List Clients",
            description = "List all active clients",
            responses = {
                    @ApiResponse(
                            description = "The list of clients",
                            content = @Content(
                                    array = @ArraySchema(
                                            schema = @Schema(implementation = ConciseObject.class)
                                    )
                            )
                    )
            }
    )
    @SecurityRequirement(name = "Bearer_Token")
    @GET
    @Path("/list")
    public Response listClients(
            @Parameter(hidden = true) @Auth BearerUser user,
            @Parameter(hidden = true) @Context HttpServletRequest request,
            @Parameter(description = "The max number of items to return") @QueryParam("maxCount") Integer maxCount
    ) {
        // The licence check comes before the cache lookup, so a cached reply is not handed out
        // without it.
        schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER_STANDARD);

        // The concise list only ever shows enabled clients, so it follows the enabled-only stamp;
        // the client-level keys use an empty string as their id. updateClient, addClientInternal
        // and deleteClient reset this stamp.
        long lastModified = ResponseCache.getInstance().getLastModified(CacheKey.CLIENTS_ENABLED, "");
        try {
            // When the cache cannot answer for this stamp, request and session it throws
            // CacheException, and the catch block below builds the list from the clients map.
            return ResponseCache.getInstance().getResponse(lastModified, request, user.getShortSessionId());
        } catch (CacheException e) {
            // Visible enabled clients, already filtered by VIEW permission and sorted by name, are
            // reduced to concise objects, capped by maxCount.
            List<ConciseObject> allowedClients = ResponseUtils.getConciseList(getVisibleClientModels(user, false), maxCount);

            // The ETag joins the stamp and the short session id, e.g. stamp 42 and session "s1"
            // give "42-s1"; because the list depends on the caller's permissions, the session part
            // keeps one user's tag from matching another user's response.
            return Response.status(Response.Status.OK)
                    .header(HttpHeaders.ETAG, lastModified + "-" + user.getShortSessionId())
                    .type(MediaType.APPLICATION_JSON_TYPE)
                    .entity(allowedClients)
                    .build();
        }
    }

    /**
     * Get Clients
     * <p>
     * Get full information of all clients. Only use this method if the information returned by
     * ListClients is not sufficient
     *
     * @param user
     * @param request
     * @param includeDisabled If this argument is given and its value is true, then disabled clients will be included
     * @return List of JSON objects
     * @see #listClients(BearerUser, HttpServletRequest, Integer)
     */
    @Operation(
            tags = "Clients",
            operationId = "GetClients",
            summary = "Get Clients",
            description = "Get full information of all clients. Only use this method if the information returned by ListClients is not sufficient",
            responses = {
                    @ApiResponse(
                            description = "The list of clients",
                            content = @Content(
                                    array = @ArraySchema(
                                            schema = @Schema(implementation = Client.class)
                                    )
                            )
                    )
            }
    )
    @SecurityRequirement(name = "Bearer_Token")
    @GET
    public Response getClients(
            @Parameter(hidden = true) @Auth BearerUser user,
            @Parameter(hidden = true) @Context HttpServletRequest request,
            @Parameter(description = "Include disabled clients") @QueryParam("includeDisabled") boolean includeDisabled
    ) {
        schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER_STANDARD);
        // The stamp key follows the flag: true uses CLIENTS, false uses CLIENTS_ENABLED, so the
        // two variants of this response are invalidated independently.
        long lastModified = ResponseCache.getInstance().getLastModified(includeDisabled ? CacheKey.CLIENTS : CacheKey.CLIENTS_ENABLED, "");
        try {
            return ResponseCache.getInstance().getResponse(lastModified, request, user.getShortSessionId());
        } catch (CacheException e) {
            // Unlike listClients, the full Client objects are returned, carrying the permissions
            // set for this user.
            List<Client> allowedClients = getVisibleClientModels(user, includeDisabled);

            return Response.status(Response.Status.OK)
                    .header(HttpHeaders.ETAG, lastModified + "-" + user.getShortSessionId())
                    .type(MediaType.APPLICATION_JSON_TYPE)
                    .entity(allowedClients)
                    .build();
        }
    }

    // Builds the list in two passes, first by enabled state and then by VIEW permission, and sorts
    // the result by name; it reads the live clients map and does not touch the response cache.
    public List<Client> getVisibleClientModels(BearerUser user, boolean includeDisabled) {
        List<Client> clients = new ArrayList<>();
        // With includeDisabled false a client is kept only when its enabled flag is true; with
        // true the flag is not looked at.
        for (Client client : this.clients.values()) {
            if (includeDisabled) {
                clients.add(client);
            } else if (client.getEnabled() != false) {
                clients.add(client);
            }
        }
        List<Client> allowedClients = new ArrayList<>();
        for (Client client : clients) {
            // The object returned by setUserPermissions, not the stored client, is what gets
            // tested and collected, so the result carries this user's permission set.
            Client result = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(
                    user,
                    client
            );
            if (result.getUserPermissions().contains(Permission.VIEW)) {
                allowedClients.add(result);
            }
        }

        // Sorting by name gives callers a stable order independent of HashMap iteration order.
        SortingUtils.sortList(allowedClients, Client::getName);

        return allowedClients;
    }

    /**
     * List Matters
     * <p>
     * List all active matters of the client with the specified ID
     *
     * @param user
     * @param clientId The client ID
     * @param request
     * @param maxCount The max number of items to return
     * @return List of JSON objects
     */
    @Operation(
            tags = {"Clients", "Job Submission"},
            operationId = "ListMatters",
            summary = "List Matters",
            description = "List all active matters of the client with the specified ID",
            responses = {
                    @ApiResponse(
                            description = "The list of matters",
                            content = @Content(
                                    array = @ArraySchema(
                                            schema = @Schema(implementation = ConciseObject.class)
                                    )
                            )
                    )
            }
    )
    @SecurityRequirement(name = "Bearer_Token")
    @Path("/{clientId}/matters/list")
    @GET
    public Response listMatters(
            @Parameter(hidden = true) @Auth BearerUser user,
            @Parameter(description = "The client ID") @PathParam("clientId") String clientId,
            @Parameter(hidden = true) @Context HttpServletRequest request,
            @Parameter(description = "The max number of items to return") @QueryParam("maxCount") Integer maxCount
    ) {
        schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER_STANDARD);

        // Stamp per client id for the enabled-only matter list; it is reset by addMatter,
        // updateMatter, deleteMatter and updateClient for the affected client, the last because a
        // client's enabled flag changes which matters appear here.
        long lastModified = ResponseCache.getInstance().getLastModified(CacheKey.CLIENT_MATTERS_ENABLED, clientId);
        try {
            return ResponseCache.getInstance().getResponse(lastModified, request, user.getShortSessionId());
        } catch (CacheException e) {
            Client client = clients.get(clientId);
            // An unknown client id is answered with 400 and the "cannotFindClient" translation
            // key, with the id passed as its parameter.
            if (client == null) {
                return Response.status(Response.Status.BAD_REQUEST)
                        .type(MediaType.APPLICATION_JSON_TYPE)
                        .entity(new TranslationResponseStatus("cannotFindClient", new HashMap<>() {{
                            put("clientId", clientId);
                        }}))
                        .build();
            }

            List<Matter> matters = new ArrayList<>();
            // getClientMatters yields an empty list for a client with no inner map, so a known
            // client without matters produces an empty 200 response.
            for (Matter matter : getClientMatters(clientId)) {
                // A matter is listed only when both its client and itself are enabled; a disabled
                // client therefore yields an empty list even if its matters are enabled. Example:
                // client disabled, matters M1 and M2 enabled gives [].
                if (client.getEnabled() && matter.getEnabled()) {
                    matters.add(matter);
                }
            }

            List<Matter> allowedMatters = new ArrayList<>();
            for (Matter matter : matters) {
                Matter result = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(
                        user,
                        matter
                );
                // Matters without VIEW for this user are dropped silently rather than causing a
                // 403.
                if (result.getUserPermissions().contains(Permission.VIEW)) {
                    allowedMatters.add(result);
                }
            }

            SortingUtils.sortList(allowedMatters, Matter::getName);

            // The response holds concise objects of the visible matters in name order, cut to
            // maxCount, with the same stamp-plus-session ETag scheme as the client lists.
            return Response.status(Response.Status.OK)
                    .header(HttpHeaders.ETAG, lastModified + "-" + user.getShortSessionId())
                    .type(MediaType.APPLICATION_JSON_TYPE)
                    .entity(ResponseUtils.getConciseList(allowedMatters, maxCount))
                    .build();
        }
    }

    /**
     * Get Matters
     * <p>
     * Get full information of all matters of the client with the specified ID. Only use this
     * method if the information returned by ListMatters is not sufficient
     *
     * @param user
     * @param clientId        The client ID
     * @param request
     * @param includeDisabled If this argument is given and its value is true, then disabled matters
     *                        will be included
     * @return List of JSON objects
     * @see #listMatters(BearerUser, String, HttpServletRequest, Integer)
     */
    @Operation(
            tags = "Clients",
            operationId = "GetMatters",
            summary = "Get Matters",
            description = "Get full information of all matters of the client with the specified ID. Only use this method if the information returned by ListMatters is not sufficient",
            responses = {
                    @ApiResponse(
                            description = "The list of matters",
                            content = @Content(
                                    array = @ArraySchema(
                                            schema = @Schema(implementation = Matter.class)
                                    )
                            )
                    )
            }
    )
    @SecurityRequirement(name = "Bearer_Token")
    @Path("/{clientId}/matters")
    @GET
    public Response getMatters(
            @Parameter(hidden = true) @Auth BearerUser user,
            @Parameter(description = "The client ID") @PathParam("clientId") String clientId,
            @Parameter(hidden = true) @Context HttpServletRequest request,
            @Parameter(description = "Include disabled matters") @QueryParam("includeDisabled") boolean includeDisabled
    ) {
        schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER_STANDARD);

        // True selects CLIENT_MATTERS, false CLIENT_MATTERS_ENABLED, both scoped to this client
        // id, so each variant keeps its own stamp.
        long lastModified = ResponseCache.getInstance().getLastModified(includeDisabled ? CacheKey.CLIENT_MATTERS : CacheKey.CLIENT_MATTERS_ENABLED, clientId);
        try {
            return ResponseCache.getInstance().getResponse(lastModified, request, user.getShortSessionId());
        } catch (CacheException e) {
            Client client = clients.get(clientId);
            if (client == null) {
                return Response.status(Response.Status.BAD_REQUEST)
                        .type(MediaType.APPLICATION_JSON_TYPE)
                        .entity(new TranslationResponseStatus("cannotFindClient", new HashMap<>() {{
                            put("clientId", clientId);
                        }}))
                        .build();
            }

            List<Matter> matters = new ArrayList<>();
            for (Matter matter : getClientMatters(clientId)) {
                // With includeDisabled the enabled flags of both the client and the matter are
                // ignored; without it the same rule as listMatters applies.
                if (includeDisabled) {
                    matters.add(matter);
                } else if (client.getEnabled() && matter.getEnabled()) {
                    matters.add(matter);
                }
            }

            List<Matter> allowedMatters = new ArrayList<>();
            for (Matter matter : matters) {
                Matter result = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(
                        user,
                        matter
                );
                if (result.getUserPermissions().contains(Permission.VIEW)) {
                    allowedMatters.add(result);
                }
            }

            // The full Matter objects, carrying this user's permissions, are returned in name
            // order; maxCount is not applied here.
            SortingUtils.sortList(allowedMatters, Matter::getName);

            return Response.status(Response.Status.OK)
                    .header(HttpHeaders.ETAG, lastModified + "-" + user.getShortSessionId())
                    .type(MediaType.APPLICATION_JSON_TYPE)
                    .entity(allowedMatters)
                    .build();
        }
    }

    // Returns null for a null id without a map lookup, and also for an id that is not a key of
    // clients.
    public Client getClient(String clientId) {
        if (clientId != null) {
            return clients.get(clientId);
        }
        return null;
    }

    // Callers get an empty ArrayList for a client with no inner map, otherwise a live view of the
    // inner map's values; deleteClient relies on its size and addMatter and updateMatter iterate
    // it for duplicate names.
    public Collection<Matter> getClientMatters(String clientId) {
        Map<String, Matter> clientMap = clientMatters.get(clientId);
        if (clientMap == null) {
            return new ArrayList<>();
        } else {
            return clientMap.values();
        }
    }

    /**
     * Get Client
     * <p>
     * Get the client with the specified ID
     *
     * @param user
     * @param request
     * @param clientId The client ID
     * @return Client JSON
     */
    @Operation(
            tags = "Clients",
            operationId = "GetClient",
            summary = "Get Client",
            description = "Get the client with the specified ID",
            responses = {
                    @ApiResponse(
                            description = "The client",
                            content = @Content(
                                    schema = @Schema(implementation = Client.class)
                            )
                    )
            }
    )
    @SecurityRequirement(name = "Bearer_Token")
    @Path("/{clientId}")
    @GET
    public Response getClient(
            @Parameter(hidden = true) @Auth BearerUser user,
            @Parameter(hidden = true) @Context HttpServletRequest request,
            @Parameter(description = "The client ID") @PathParam("clientId") String clientId
    ) {
        schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER_STANDARD);

        // The CLIENT stamp is reset on update and delete, so the cached single-client response
        // follows that key.
        long lastModified = ResponseCache.getInstance().getLastModified(CacheKey.CLIENT, clientId);
        try {
            return ResponseCache.getInstance().getResponse(lastModified, request, user.getShortSessionId());
        } catch (CacheException e) {
            // The cached path is skipped on a stamp miss, so the client is read from the live map
            // here.
            Client client = clients.get(clientId);
            if (client == null) {
                return Response.status(Response.Status.BAD_REQUEST)
                        .type(MediaType.APPLICATION_JSON_TYPE)
                        .entity(new TranslationResponseStatus("cannotFindClient", new HashMap<>() {{
                            put("clientId", clientId);
                        }}))
                        .build();
            }

            Client result = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(
                    user,
                    client
            );
            // A client the user may not view is answered with 403 "userDoesNotHavePermissions"
            // after logging who asked for what.
            if (!result.getUserPermissions().contains(Permission.VIEW)) {
                ExceptionUtils.logUserDoesNotHavePermissions(user.toString(), result);
                return ExceptionUtils.toResponse("userDoesNotHavePermissions", (HashMap) null, Response.Status.FORBIDDEN);
            }

            return Response.status(Response.Status.OK)
                    .header(HttpHeaders.ETAG, lastModified + "-" + user.getShortSessionId())
                    .type(MediaType.APPLICATION_JSON_TYPE)
                    .entity(result)
                    .build();
        }
    }

    /**
     * Update Client
     * <p>
     * Update the client with the specified ID. Properties which are not set keep their original
     * values
     *
     * @param user
     * @param request
     * @param clientId The ID of the client to update
     * @param client
     * @return The updated client
     */
    @Operation(
            tags = "Clients",
            operationId = "UpdateClient",
            summary = "Update Client",
            description = "Update the client with the specified ID",
            responses = {
                    @ApiResponse(
                            description = "The updated client",
                            content = @Content(
                                    schema = @Schema(implementation = Client.class)
                            )
                    ),
                    @ApiResponse(
                            responseCode = "400",
                            description = "Client name is missing, or a client with the same name already exists"
                    )
            }
    )
    @SecurityRequirement(name = "Bearer_Token")
    @Path("/{clientId}")
    @PUT
    public Response updateClient(
            @Parameter(hidden = true) @Auth BearerUser user,
            @Parameter(hidden = true) @Context HttpServletRequest request,
            @Parameter(description = "The ID of the client to update") @PathParam("clientId") String clientId,
            @Parameter(
                    description = "The information to update the client with",
                    schema = @Schema(implementation = ClientSubmission.class)
            ) Client client
    ) {
        // Steps run in this order: existence check, trimming, filling unset fields from the stored
        // client, name validation, case-insensitive uniqueness, allowed-value and
        // workflow-parameter normalization, metadata headers, permission check, then persistence,
        // audit, utilization, cache reset and webhook; any failure before the permission check
        // returns without storing anything.
        schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER_STANDARD);

        // The stored client is needed both for the existence check and as the source for every
        // field the body leaves null.
        Client originalClient = clients.get(clientId);
        if (originalClient == null) {
            return Response.status(Response.Status.BAD_REQUEST)
                    .type(MediaType.APPLICATION_JSON_TYPE)
                    .entity(new TranslationResponseStatus("cannotFindClient", new HashMap<>() {{
                        put("clientId", clientId);
                    }}))
                    .build();
        }

        // Trimming happens before the merge, so only the submitted values pass through it here;
        // values copied from the stored client are used as stored.
        FormattingUtils.trimAllStrings(client);

        // Add original items for items which are not set
        if (client.getName() == null) {
            client.setName(originalClient.getName());
        }
        if (client.getDescription() == null) {
            client.setDescription(originalClient.getDescription());
        }
        if (client.getEnabled() == null) {
            client.setEnabled(originalClient.getEnabled());
        }
        if (client.getDefaultExecutionProfileId() == null) {
            client.setDefaultExecutionProfileId(originalClient.getDefaultExecutionProfileId());
        }
        if (client.getDefaultResourcePoolId() == null) {
            client.setDefaultResourcePoolId(originalClient.getDefaultResourcePoolId());
        }
        if (client.getReference() == null) {
            client.setReference(originalClient.getReference());
        }

        // After the merge the name is non-null whenever the stored name is, so this catches an
        // explicitly empty name; the response uses the toResponse overload without an explicit
        // status.
        if (client.getName().length() == 0) {
            return ExceptionUtils.toResponse("clientNameMissing", (HashMap) null);
        }
        // Check if it already exist
        for (Client existingClient : clients.values()) {
            if (existingClient.getName().equalsIgnoreCase(client.getName()) && !existingClient.getId().equals(clientId)) {
                return ExceptionUtils.toResponse("clientNamedExists", new HashMap<>() {{
                    put("existingClientModel", existingClient.getName());
                }});
            }
        }

        // Allowed parameter values
        if (client.getAllowedParameterValues() == null) {
            client.setAllowedParameterValues(originalClient.getAllowedParameterValues());
        } else {
            Map<String, List<String>> allowedParameters = client.getAllowedParameterValues();

            // Normalize parameter names
            Map<String, List<String>> normalizedAllowedParameters = new TreeMap<>();
            if (allowedParameters != null) {
                for (String parameterName : allowedParameters.keySet()) {
                    String normalizedParameterName = FormattingUtils.normalizeParameterName(parameterName);
                    // A StaticParameter with an empty value is built only to ask whether the
                    // normalized name's effective type is masked or protected; such parameters
                    // cannot have allowed values, and one such name rejects the whole update with
                    // 400.
                    StaticParameter dummyParameter = new StaticParameter(normalizedParameterName, "");
                    if (dummyParameter.isEffectiveTypeMaskedOrProtected()) {
                        return ExceptionUtils.toResponse(
                                "unsupportedProtectedParameterValues",
                                new HashMap<>() {{
                                    put("parameterName", parameterName);
                                }},
                                Response.Status.BAD_REQUEST
                        );
                    }
                    normalizedAllowedParameters.put(normalizedParameterName, allowedParameters.get(parameterName));
                }
            }

            client.setAllowedParameterValues(normalizedAllowedParameters);
        }

        client.getStatus().reset();

        // Workflow parameters
        if (client.getWorkflowParameters() == null) {
            client.setWorkflowParameters(originalClient.getWorkflowParameters());
        } else {
            // workflow parameters with a null value take the value of the original client
            LinkedHashMap<String, String> originalWorkflowParameters = originalClient.getWorkflowParameters();
            LinkedHashMap<String, String> updatedWorkflowParameters = client.getWorkflowParameters();

            // Normalize added parameter names
            for (String parameterName : new ArrayList<>(updatedWorkflowParameters.keySet())) {
                String normalizedParameterName = FormattingUtils.normalizeParameterName(parameterName);
                String parameterValue = updatedWorkflowParameters.get(parameterName);
                if (parameterValue == null) {
                    // replace the updated value with null by the corresponding original value
                    updatedWorkflowParameters.put(normalizedParameterName, originalWorkflowParameters.get(normalizedParameterName));
                }
            }

            // The library resource returns a ready error Response when any key is a built-in
            // parameter name, and that response is passed back unchanged; null means the keys are
            // acceptable.
            Response errorResponse = schedulerApplication.getLibraryResource().verifyNoBuiltInParameters(updatedWorkflowParameters.keySet());
            if(errorResponse != null){
                return errorResponse;
            }

            client.setWorkflowParameters(updatedWorkflowParameters);
        }

        // Set metadata headers
        if (client.getRequiredMetadataHeaders() == null) {
            client.setRequiredMetadataHeaders(originalClient.getRequiredMetadataHeaders());
        } else {
            // Keys that are blank after trimming are dropped, while kept keys are stored exactly
            // as submitted, untrimmed. Example: {" ": "x", "Owner ": "y"} gives {"Owner ": "y"}.
            Map<String, String> normalizedMap = new HashMap<>();
            for (String key : client.getRequiredMetadataHeaders().keySet()) {
                if (key.trim().length() > 0) {
                    normalizedMap.put(key, client.getRequiredMetadataHeaders().get(key));
                }
            }
            client.setRequiredMetadataHeaders(normalizedMap);
        }

        // The id from the path overwrites whatever id the body carried, so the body cannot
        // redirect the update to another client.
        client.setId(clientId);

        client.setDefaults();

        // Permissions are evaluated on the merged, submitted client rather than on the stored one,
        // and MODIFY is required; without it the else branch returns 403 and nothing has been
        // written.
        Client result = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(
                user,
                client
        );

        if (result.getUserPermissions().contains(Permission.MODIFY)) {
            // The store is written before the in-memory map, and the map entry is replaced by the
            // submitted object itself, not merged into the old one.
            schedulerApplication.getClientMatterDao().updateClient(client);
            clients.put(clientId, client);

            // The clone is the object handed to the audit, utilization, response and webhook steps
            // below.
            Client updatedClient = client.clone();

            StringBuilder details = new StringBuilder();
            // Name, description and enabled produce a detail line when they differ from the stored
            // value or the stored value was null; reference, default resource pool and default
            // execution profile produce one only when the new value is non-null and differs. Lines
            // are joined with newlines.
            if (originalClient.getName() == null || !originalClient.getName().equals(updatedClient.getName())) {
                if (details.length() > 0) {
                    details.append("\n");
                }
                details.append(iu.getFormattedString("ClientResource.Details.Name", updatedClient.getName()));
            }
            if (originalClient.getDescription() == null || !originalClient.getDescription().equals(updatedClient.getDescription())) {
                if (details.length() > 0) {
                    details.append("\n");
                }
                details.append(iu.getFormattedString("ClientResource.Details.Description", updatedClient.getDescription()));
            }
            if (originalClient.getEnabled() == null || !originalClient.getEnabled().equals(updatedClient.getEnabled())) {
                if (details.length() > 0) {
                    details.append("\n");
                }
                details.append(iu.getFormattedString("ClientResource.Details.Enabled", updatedClient.getEnabled()));
            }
            if (updatedClient.getReference() != null && (originalClient.getReference() == null || !originalClient.getReference().equals(updatedClient.getReference()))) {
                if (details.length() > 0) {
                    details.append("\n");
                }
                details.append(iu.getFormattedString("ClientResource.Details.Reference", updatedClient.getReference()));
            }
            if (updatedClient.getDefaultResourcePoolId() != null &&
                    (originalClient.getDefaultResourcePoolId() == null ||
                            !originalClient.getDefaultResourcePoolId().equals(updatedClient.getDefaultResourcePoolId()))) {
                if (details.length() > 0) {
                    details.append("\n");
                }
                String resourcePoolId = updatedClient.getDefaultResourcePoolId();
                // The pool is looked up so the audit line can show its name; if no pool with that
                // id exists the raw id is written under a different message key instead.
                ResourcePoolModel resourcePool = schedulerApplication.getResourcePoolResource().getResourcePool(resourcePoolId);
                if (resourcePool != null) {
                    details.append(iu.getFormattedString("ClientResource.Details.DefaultResourcePool", resourcePool.getName()));
                } else {
                    details.append(iu.getFormattedString("ClientResource.Details.DefaultResourcePoolId", resourcePoolId));
                }
            }
            if (updatedClient.getDefaultExecutionProfileId() != null &&
                    (originalClient.getDefaultExecutionProfileId() == null ||
                            !originalClient.getDefaultExecutionProfileId().equals(updatedClient.getDefaultExecutionProfileId()))) {
                if (details.length() > 0) {
                    details.append("\n");
                }
                String executionProfileId = updatedClient.getDefaultExecutionProfileId();
                ExecutionProfileModel executionProfile = schedulerApplication.getExecutionProfileResource().getExecutionProfile(executionProfileId);
                if (executionProfile != null) {
                    details.append(iu.getFormattedString("ClientResource.Details.DefaultExecutionProfile", executionProfile.getName()));
                } else {
                    details.append(iu.getFormattedString("ClientResource.Details.DefaultExecutionProfileId", executionProfileId));
                }
            }
            // An update that changed none of the tracked fields writes no audit event, while
            // utilization, cache reset and webhook still run.
            if (details.length() > 0) {
                schedulerApplication.getAuditLogDao().addAuditEvent(
                        new AuditEvent(
                                UidUtils.getRandom(),
                                clientId,
                                DateTime.now(DateTimeZone.UTC).getMillis(),
                                user.getName(),
                                EventType.Type.CLIENT_MODIFIED,
                                details.toString(),
                                ResourceUtils.getRemoteIpAddresses(request)
                        )
                );
            }

            updateClientUtilization(updatedClient);

            // Five stamps are reset: both client lists, this client's single-client stamp, and
            // both of its matter lists, the last two because a changed enabled flag changes which
            // matters listMatters and getMatters return.
            ResponseCache.getInstance().resetKeyId(CacheKey.CLIENTS, "");
            ResponseCache.getInstance().resetKeyId(CacheKey.CLIENTS_ENABLED, "");
            ResponseCache.getInstance().resetKeyId(CacheKey.CLIENT, clientId);
            ResponseCache.getInstance().resetKeyId(CacheKey.CLIENT_MATTERS, clientId);
            ResponseCache.getInstance().resetKeyId(CacheKey.CLIENT_MATTERS_ENABLED, clientId);

            // The response and the webhook each get their own permission-populated object built
            // from the same clone.
            result = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(
                    user,
                    updatedClient
            );

            Client eventResult = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(
                    user,
                    updatedClient
            );
            schedulerApplication.getWebhookWorker().triggerEvent(
                    EventType.Type.CLIENT_MODIFIED,
                    eventResult,
                    user.getName()
            );

            return Response.status(Response.Status.OK)
                    .type(MediaType.APPLICATION_JSON_TYPE)
                    .entity(result)
                    .build();
        } else {
            ExceptionUtils.logUserDoesNotHavePermissions(user.toString(), result);
            return ExceptionUtils.toResponse("userDoesNotHavePermissions", (HashMap) null, Response.Status.FORBIDDEN);
        }
    }

    // Does no permission, name or duplicate checks; addClient performs those before calling it.
    // Any id on the submitted client is replaced by a random one, and the client is registered in
    // both in-memory maps before being written to the store.
    public Client addClientInternal(
            BearerUser user,
            Client client,
            String remoteAddress
    ) {
        String clientId = UidUtils.getRandom();
        client.setId(clientId);

        // Defaults are applied before trimming, so default string values go through trimAllStrings
        // as well.
        client.setDefaults();

        FormattingUtils.trimAllStrings(client);

        clients.put(clientId, client);
        // An empty inner map is registered at once, so getClientMatters on the new client returns
        // a live, initially empty view rather than a detached empty list.
        clientMatters.put(clientId, new HashMap<>());
        schedulerApplication.getClientMatterDao().addClient(client);

        // Only the two client-list stamps need resetting; no single-client or matter-list stamp
        // for the new id has been handed out yet.
        ResponseCache.getInstance().resetKeyId(CacheKey.CLIENTS, "");
        ResponseCache.getInstance().resetKeyId(CacheKey.CLIENTS_ENABLED, "");

        Client createdClient = client.clone();

        if (createdClient != null) {
            // Every non-null field contributes one line, e.g. a client with only a name and
            // enabled=true gives two lines; unlike updates, the audit event is written even when
            // the detail text is empty.
            StringBuilder details = new StringBuilder();
            if (createdClient.getName() != null) {
                if (details.length() > 0) {
                    details.append("\n");
                }
                details.append(iu.getFormattedString("ClientResource.Details.Name", createdClient.getName()));
            }
            if (createdClient.getDescription() != null) {
                if (details.length() > 0) {
                    details.append("\n");
                }
                details.append(iu.getFormattedString("ClientResource.Details.Description", createdClient.getDescription()));
            }
            if (createdClient.getEnabled() != null) {
                if (details.length() > 0) {
                    details.append("\n");
                }
                details.append(iu.getFormattedString("ClientResource.Details.Enabled", createdClient.getEnabled()));
            }
            if (createdClient.getReference() != null) {
                if (details.length() > 0) {
                    details.append("\n");
                }
                details.append(iu.getFormattedString("ClientResource.Details.Reference", createdClient.getReference()));
            }
            if (createdClient.getDefaultResourcePoolId() != null) {
                if (details.length() > 0) {
                    details.append("\n");
                }
                String resourcePoolId = createdClient.getDefaultResourcePoolId();
                ResourcePoolModel resourcePool = schedulerApplication.getResourcePoolResource().getResourcePool(resourcePoolId);
                if (resourcePool != null) {
                    details.append(iu.getFormattedString("ClientResource.Details.DefaultResourcePool", resourcePool.getName()));
                } else {
                    details.append(iu.getFormattedString("ClientResource.Details.DefaultResourcePoolId", resourcePoolId));
                }
            }
            if (createdClient.getDefaultExecutionProfileId() != null) {
                if (details.length() > 0) {
                    details.append("\n");
                }
                String executionProfileId = createdClient.getDefaultExecutionProfileId();
                ExecutionProfileModel executionProfile = schedulerApplication.getExecutionProfileResource().getExecutionProfile(executionProfileId);
                if (executionProfile != null) {
                    details.append(iu.getFormattedString("ClientResource.Details.DefaultExecutionProfile", executionProfile.getName()));
                } else {
                    details.append(iu.getFormattedString("ClientResource.Details.DefaultExecutionProfileId", executionProfileId));
                }
            }
            schedulerApplication.getAuditLogDao().addAuditEvent(
                    new AuditEvent(
                            UidUtils.getRandom(),
                            clientId,
                            DateTime.now(DateTimeZone.UTC).getMillis(),
                            user.getName(),
                            EventType.Type.CLIENT_ADDED,
                            details.toString(),
                            remoteAddress
                    )
            );
        }

        // The licence session receives the new client's id, name and enabled flag as a utilization
        // record.
        updateClientUtilization(createdClient);

        Client result = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(
                user,
                createdClient
        );

        Client eventResult = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(
                user,
                createdClient
        );
        schedulerApplication.getWebhookWorker().triggerEvent(
                EventType.Type.CLIENT_ADDED,
                eventResult,
                user.getName()
        );

        // The returned client carries the caller's permissions, but this method does not check
        // them before adding.
        return result;
    }

    /**
     * Add Client
     * <p>
     * Add a new client. The client name is required
     *
     * @param user
     * @param request
     * @param client
     * @return The new client JSON object
     */
    @Operation(
            tags = "Clients",
            operationId = "AddClient",
            summary = "Add Client",
            description = "Add a new client",
            responses = {
                    @ApiResponse(
                            description = "The client that was added",
                            content = @Content(
                                    schema = @Schema(implementation = Client.class)
                            )
                    ),
                    @ApiResponse(
                            responseCode = "400",
                            description = "Client name is missing, or a client with the same name already exists"
                    )
            }
    )
    @SecurityRequirement(name = "Bearer_Token")
    @POST
    public Response addClient(
            @Parameter(hidden = true) @Auth BearerUser user,
            @Parameter(hidden = true) @Context HttpServletRequest request,
            @Parameter(
                    description = "The client to add",
                    schema = @Schema(implementation = ClientSubmission.class)
            ) Client client
    ) {
        schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER_STANDARD);

        // No client object exists yet to check permissions on, so MODIFY is required on the
        // built-in identifier that stands for all clients.
        Set<Identifier> resourceIdentifiers = new HashSet<>();
        resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.ALL_CLIENTS));
        if (!schedulerApplication.getSecurityPolicyUtil().isAnyAllowed(user.getIdentifiers(), resourceIdentifiers, Permission.MODIFY)) {
            ExceptionUtils.logUserDoesNotHavePermissions(user.toString(), client);
            return ExceptionUtils.toResponse("userDoesNotHavePermissions", (HashMap) null, Response.Status.FORBIDDEN);
        }

        // Check if client name is provided
        if (client.getName() == null || client.getName().length() == 0) {
            return ExceptionUtils.toResponse("clientNameMissing", (HashMap) null);
        }

        // Check if it already exist
        for (Client existingClient : clients.values()) {
            if (existingClient.getName().equalsIgnoreCase(client.getName())) {
                return ExceptionUtils.toResponse("clientExists", new HashMap<>() {{
                    put("existingClientModel", existingClient.getName());
                }}, Response.Status.BAD_REQUEST);
            }
        }

        // Allowed parameter values
        Map<String, List<String>> allowedParameters = client.getAllowedParameterValues();

        // Normalize parameter names
        Map<String, List<String>> normalizedAllowedParameters = new TreeMap<>();
        if (allowedParameters != null) {
            for (String parameterName : allowedParameters.keySet()) {
                String normalizedParameterName = FormattingUtils.normalizeParameterName(parameterName);
                StaticParameter dummyParameter = new StaticParameter(normalizedParameterName, "");
                if (dummyParameter.isEffectiveTypeMaskedOrProtected()) {
                    return ExceptionUtils.toResponse(
                            "unsupportedProtectedParameterValues",
                            new HashMap<>() {{
                                put("parameterName", parameterName);
                            }},
                            Response.Status.BAD_REQUEST
                    );
                }
                normalizedAllowedParameters.put(normalizedParameterName, allowedParameters.get(parameterName));
            }
        }

        client.setAllowedParameterValues(normalizedAllowedParameters);

        // Set metadata headers
        Map<String, String> requiredMetadataHeaders = client.getRequiredMetadataHeaders();
        Map<String, String> normalizedMap = new HashMap<>();
        if (requiredMetadataHeaders != null) {
            for (String key : client.getRequiredMetadataHeaders().keySet()) {
                if (key.trim().length() > 0) {
                    normalizedMap.put(key, client.getRequiredMetadataHeaders().get(key));
                }
            }
        }
        client.setRequiredMetadataHeaders(normalizedMap);

        // Workflow parameters
        Map<String, String> workflowParameters = client.getWorkflowParameters();

        // Normalize added parameter names
        LinkedHashMap<String, String> normalizedWorkflowParameters = new LinkedHashMap<>();
        if (workflowParameters != null) {
            for (String parameterName : workflowParameters.keySet()) {
                String normalizedParameterName = FormattingUtils.normalizeParameterName(parameterName);
                normalizedWorkflowParameters.put(normalizedParameterName, workflowParameters.get(parameterName));
            }
        }
        Response errorResponse = schedulerApplication.getLibraryResource().verifyNoBuiltInParameters(normalizedWorkflowParameters.keySet());
        if(errorResponse != null){
            return errorResponse;
        }

        client.setWorkflowParameters(normalizedWorkflowParameters);

        // All validation is done at this point; addClientInternal assigns the id and performs the
        // store write, map updates, audit, utilization, cache reset and webhook.
        Client result = addClientInternal(
                user,
                client,
                ResourceUtils.getRemoteIpAddresses(request)
        );

        return Response.status(Response.Status.OK)
                .type(MediaType.APPLICATION_JSON_TYPE)
                .entity(result)
                .build();
    }

    /**
     * Delete Client
     * <p>
     * Delete the client with the specified ID
     *
     * @param user
     * @param request
     * @param clientId The ID of the client to delete
     * @return Operation status
     */
    @Operation(
            tags = "Clients",
            operationId = "DeleteClient",
            summary = "Delete Client",
            description = "Delete the client with the specified ID",
            responses = {
                    @ApiResponse(
                            description = "The deletion status",
                            content = @Content(
                                    schema = @Schema(implementation = ResponseStatus.class)
                            )
                    ),
                    @ApiResponse(
                            responseCode = "400",
                            description = "Cannot find client with the specified ID or client has matters associated"
                    )
            }
    )
    @SecurityRequirement(name = "Bearer_Token")
    @Path("/{clientId}")
    @DELETE
    public Response deleteClient(
            @Parameter(hidden = true) @Auth BearerUser user,
            @Parameter(hidden = true) @Context HttpServletRequest request,
            @Parameter(description = "The ID of the client to delete") @PathParam("clientId") String clientId
    ) {
        // Steps run in this order: existence, MODIFY permission on the stored client, no remaining
        // matters, store delete, map removal, webhook, audit, cache reset.
        schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER_STANDARD);

        Client client = clients.get(clientId);
        if (client == null) {
            return Response.status(Response.Status.BAD_REQUEST)
                    .type(MediaType.APPLICATION_JSON_TYPE)
                    .entity(new TranslationResponseStatus("cannotFindClient", new HashMap<>() {{
                        put("clientId", clientId);
                    }}))
                    .build();
        }

        Client result = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(
                user,
                client
        );
        if (!result.getUserPermissions().contains(Permission.MODIFY)) {
            ExceptionUtils.logUserDoesNotHavePermissions(user.toString(), result);
            return ExceptionUtils.toResponse("userDoesNotHavePermissions", (HashMap) null, Response.Status.FORBIDDEN);
        }

        // getClientMatters includes disabled matters, so a client with any matter at all, enabled
        // or not, cannot be deleted and gets "cannotDeleteClient" with 400.
        Collection<Matter> matters = getClientMatters(clientId);
        if (matters.size() > 0) {
            return Response.status(Response.Status.BAD_REQUEST)
                    .type(MediaType.APPLICATION_JSON_TYPE)
                    .entity(new TranslationResponseStatus("cannotDeleteClient"))
                    .build();
        }

        schedulerApplication.getClientMatterDao().deleteClient(clientId);
        // Only the clients map is changed here; the matters map holds no entries for this client
        // because the check above required it to have none.
        clients.remove(clientId);

        // The webhook payload is built from the removed client object, with the caller's
        // permissions set on it.
        Client eventResult = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(
                user,
                client
        );
        schedulerApplication.getWebhookWorker().triggerEvent(EventType.Type.CLIENT_DELETED, eventResult, user.getName());

        // Delete events carry an empty detail string.
        schedulerApplication.getAuditLogDao().addAuditEvent(
                new AuditEvent(
                        UidUtils.getRandom(),
                        clientId,
                        DateTime.now(DateTimeZone.UTC).getMillis(),
                        user.getName(),
                        EventType.Type.CLIENT_DELETED,
                        "",
                        ResourceUtils.getRemoteIpAddresses(request)
                )
        );

        // Resets both client lists and this client's single-client stamp, so a cached getClient
        // for the id stops matching.
        ResponseCache.getInstance().resetKeyId(CacheKey.CLIENTS, "");
        ResponseCache.getInstance().resetKeyId(CacheKey.CLIENTS_ENABLED, "");
        ResponseCache.getInstance().resetKeyId(CacheKey.CLIENT, clientId);

        return Response.status(Response.Status.OK)
                .type(MediaType.APPLICATION_JSON_TYPE)
                .entity(new TranslationResponseStatus("clientDeleted", new HashMap<>() {{
                    put("clientId", clientId);
                }}))
                .build();
    }

    // Registers a placeholder client and matter named "_Undefined" with the utilization store and
    // the licence session; their ids come from UidUtils.fromString on fixed strings, unlike the
    // random ids used elsewhere here, and the matter is linked to the placeholder client's id.
    private void trackUndefinedClientMatter() {
        com.ralravia.automate.utils.utilization.Client client = new com.ralravia.automate.utils.utilization.Client();
        client.setClientName("_Undefined");
        client.setClientIsActive(true);
        client.setClientId(UidUtils.fromString("_Undefined", "client").toString());

        com.ralravia.automate.utils.utilization.Matter matter = new com.ralravia.automate.utils.utilization.Matter();
        matter.setMatterName("_Undefined");
        matter.setMatterIsActive(true);
        matter.setMatterId(UidUtils.fromString("_Undefined", "matter").toString());
        matter.setClientId(client.getClientId());

        // The placeholder client and matter are written through the utilization DAO's replace
        // calls before the records are sent to the licence session.
        schedulerApplication.getUtilizationDaoV2().replaceClient(client);
        schedulerApplication.getUtilizationDaoV2().replaceMatter(matter);

        // Each utilization submission gets its own random record id.
        UtilizationRecords utilizationRecords = new UtilizationRecords();
        utilizationRecords.setId(UidUtils.getRandom());

        Set<com.ralravia.automate.utils.utilization.Client> clients = new HashSet<>();
        utilizationRecords.setClients(clients);
        clients.add(client);

        Set<com.ralravia.automate.utils.utilization.Matter> matters = new HashSet<>();
        utilizationRecords.setMatters(matters);
        matters.add(matter);

        LicenceSession licenseSession = schedulerApplication.getAutomateLicenceResource().getLicenceSession();
        // With no licence session available the records are not sent; the DAO writes above have
        // already happened.
        if (licenseSession != null) {
            licenseSession.tryTrackUtilizationRecordsAsync(utilizationRecords);
        }
    }

    // Mirrors a client's id, enabled flag and name into a utilization client, writes it through
    // the utilization DAO and submits it asynchronously to the licence session; addClientInternal
    // and updateClient call it with the cloned client.
    private void updateClientUtilization(Client clientModel) {
        com.ralravia.automate.utils.utilization.Client client = new com.ralravia.automate.utils.utilization.Client();
        client.setClientId(clientModel.getId());
        client.setClientIsActive(clientModel.getEnabled());
        client.setClientName(clientModel.getName());
        schedulerApplication.getUtilizationDaoV2().replaceClient(client);

        UtilizationRecords utilizationRecords = new UtilizationRecords();
        utilizationRecords.setId(UidUtils.getRandom());

        Set<com.ralravia.automate.utils.utilization.Client> clients = new HashSet<>();
        utilizationRecords.setClients(clients);
        clients.add(client);

        schedulerApplication.getAutomateLicenceResource().getLicenceSession().tryTrackUtilizationRecordsAsync(utilizationRecords);
    }

    // Matter counterpart of updateClientUtilization, also carrying the owning client id so the
    // record ties the matter to its client; used by addMatter and updateMatter.
    private void updateMatterUtilization(Matter matterModel) {
        com.ralravia.automate.utils.utilization.Matter matter = new com.ralravia.automate.utils.utilization.Matter();
        matter.setMatterId(matterModel.getId());
        matter.setMatterIsActive(matterModel.getEnabled());
        matter.setClientId(matterModel.getClientId());
        matter.setMatterName(matterModel.getName());
        schedulerApplication.getUtilizationDaoV2().replaceMatter(matter);

        UtilizationRecords utilizationRecords = new UtilizationRecords();
        utilizationRecords.setId(UidUtils.getRandom());

        Set<com.ralravia.automate.utils.utilization.Matter> matters = new HashSet<>();
        utilizationRecords.setMatters(matters);
        matters.add(matter);

        schedulerApplication.getAutomateLicenceResource().getLicenceSession().tryTrackUtilizationRecordsAsync(utilizationRecords);
    }

    // Plain lookup in the matters map with no permission check; returns null for an unknown id.
    public Matter getMatter(String matterId) {
        return matters.get(matterId);
    }

    /**
     * Get Matter
     * <p>
     * Get the matter with the specified ID
     *
     * @param user
     * @param request
     * @param matterId The ID of the matter to get
     * @return The matter JSON object
     */
    @Operation(
            tags = "Clients",
            operationId = "GetMatter",
            summary = "Get Matter",
            description = "Get the matter with the specified ID",
            responses = {
                    @ApiResponse(
                            description = "The matter",
                            content = @Content(
                                    schema = @Schema(implementation = Matter.class)
                            )
                    ),
                    @ApiResponse(
                            responseCode = "400",
                            description = "Cannot find matter with the specified ID"
                    )
            }
    )
    @SecurityRequirement(name = "Bearer_Token")
    @Path("/matter/{matterId}")
    @GET
    public Response getMatter(
            @Parameter(hidden = true) @Auth BearerUser user,
            @Parameter(hidden = true) @Context HttpServletRequest request,
            @Parameter(description = "The ID of the matter to get") @PathParam("matterId") String matterId
    ) {
        schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER_STANDARD);

        // Stamp per matter id; updateMatter and deleteMatter reset it.
        long lastModified = ResponseCache.getInstance().getLastModified(CacheKey.MATTER, matterId);
        try {
            return ResponseCache.getInstance().getResponse(lastModified, request, user.getShortSessionId());
        } catch (CacheException e) {
            Matter matter = matters.get(matterId);
            if (matter == null) {
                // An unknown matter id gets 400 "cannotFindMatter", unlike
                // getAllowedMatterParameterValues, which uses 404 for the same case.
                return Response.status(Response.Status.BAD_REQUEST)
                        .type(MediaType.APPLICATION_JSON_TYPE)
                        .entity(new TranslationResponseStatus("cannotFindMatter", new HashMap<>() {{
                            put("matterId", matterId);
                        }}))
                        .build();
            }

            Matter result = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(
                    user,
                    matter
            );
            // This 403 uses the toResponse overload that takes only the key and status.
            if (!result.getUserPermissions().contains(Permission.VIEW)) {
                ExceptionUtils.logUserDoesNotHavePermissions(user.toString(), result);
                return ExceptionUtils.toResponse("userDoesNotHavePermissions", Response.Status.FORBIDDEN);
            }

            return Response.status(Response.Status.OK)
                    .header(HttpHeaders.ETAG, lastModified + "-" + user.getShortSessionId())
                    .type(MediaType.APPLICATION_JSON_TYPE)
                    .entity(result)
                    .build();
        }
    }

    /**
     * Get Matter Datasets
     * <p>
     * Get full information of all datasets assigned to the matter with the specified ID
     *
     * @param user
     * @param request
     * @param matterId The matterId, for which datasets list is needed.
     * @return List of JSON objects
     */
    @Operation(
            tags = "Datasets",
            operationId = "GetMatterDatasets",
            summary = "Get Datasets",
            description = "Get full information of all datasets assigned to the matter with the specified ID",
            responses = {
                    @ApiResponse(
                            description = "The list of datasets",
                            content = @Content(
                                    array = @ArraySchema(
                                            schema = @Schema(implementation = Dataset.class)
                                    )
                            )
                    )
            }
    )
    @SecurityRequirement(name = "Bearer_Token")
    @Path("matter/{matterId}/datasets")
    @GET
    public Response getMatterDatasets(
            @Parameter(hidden = true) @Auth BearerUser user,
            @Parameter(hidden = true) @Context HttpServletRequest request,
            @Parameter(description = "The matter ID") @PathParam("matterId") String matterId
    ) {

        schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER_STANDARD);

        // Stamp per matter id for its dataset list; deleteMatter resets it in this class.
        long lastModified = ResponseCache.getInstance().getLastModified(CacheKey.MATTER_DATASETS, matterId);
        try {
            return ResponseCache.getInstance().getResponse(lastModified, request, user.getShortSessionId());
        } catch (CacheException e) {
            // The matter must exist and be viewable; the datasets themselves are not filtered by
            // permissions here.
            Matter matter = matters.get(matterId);
            if (matter == null) {
                return ExceptionUtils.toResponse("cannotFindMatter", new HashMap<>() {{
                    put("matterId", matterId);
                }}, Response.Status.BAD_REQUEST);
            }

            matter = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(
                    user,
                    matter
            );

            if (!matter.getUserPermissions().contains(Permission.VIEW)) {
                ExceptionUtils.logUserDoesNotHavePermissions(user.toString(), matter);
                return ExceptionUtils.toResponse("userDoesNotHavePermissions", Response.Status.FORBIDDEN);
            }

            List<Dataset> datasets = new ArrayList<>();
            // Each dataset is cloned so clearing the file metadata headers of ECC datasets changes
            // only the response copy, not the dataset held by the dataset resource.
            for (Dataset dataset : getMatterDatasets(matterId)) {
                // Clear the file metadata headers of ECC datasets
                Dataset clone = dataset.clone();
                if (clone.getType() == DatasetType.ECC) {
                    clone.setFileMetadataHeaders(null);
                }
                datasets.add(clone);
            }

            // Datasets are returned ordered by their number.
            datasets.sort(Comparator.comparing(Dataset::getNumber));

            return Response.status(Response.Status.OK)
                    .header(HttpHeaders.ETAG, lastModified + "-" + user.getShortSessionId())
                    .type(MediaType.APPLICATION_JSON_TYPE)
                    .entity(datasets)
                    .build();
        }
    }

    // Scans every dataset known to the dataset resource and keeps those of this matter that are
    // not in the DELETED state; the cost grows with the total number of datasets, not with the
    // matter's own.
    public List<Dataset> getMatterDatasets(String matterId) {
        return schedulerApplication.getDatasetResource().getDatasets().stream().filter(
                dataset -> dataset.getMatterId().equals(matterId) && !dataset.getState().equals(DatasetState.DELETED)
        ).collect(Collectors.toList());
    }

    // Keeps legal holds of this matter that are not ARCHIVED; calling equals on matterId means a
    // hold without a matter id is excluded, and matterId itself must not be null.
    public List<LegalHold> getNonFinishedLegalHoldsForMatter(String matterId) {
        return schedulerApplication.getLegalHoldResource().getLegalHolds().stream().filter(
                legalHold -> matterId.equals(legalHold.getMatterId()) && legalHold.getState() != LegalHoldState.ARCHIVED
        ).collect(Collectors.toList());
    }

    /**
     * Get Matter Allowed Parameter Values
     * <p>
     * Get the parameter values which are allowed for the matter with the specified ID
     *
     * @param user
     * @param userParameterNames The names of the parameters for which to get the allowed values
     * @param matterId           The ID of the matter for which to get the required parameters
     * @return The allowed parameter values JSON object
     */
    @Operation(
            tags = "Clients",
            operationId = "GetMatterAllowedParameterValues",
            summary = "Get Matter Allowed Parameter Values",
            description = "Get the parameter values which are allowed for the matter with the specified ID",
            responses = {
                    @ApiResponse(
                            description = "The allowed parameter values",
                            content = @Content(
                                    array = @ArraySchema(
                                            schema = @Schema(ref = "#/components/schemas/ParametersValue")
                                    )
                            )
                    ),
                    @ApiResponse(
                            responseCode = "404",
                            description = "Client with the specified ID does not exist"
                    )
            }
    )
    @SecurityRequirement(name = "Bearer_Token")
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    @Path("/matter/{matterId}/allowedSessionParameterValues")
    @POST
    public Response getAllowedMatterParameterValues(
            @Parameter(hidden = true) @Auth BearerUser user,
            @Parameter(description = "The ID of the matter for which to get the required parameters") @PathParam("matterId") String matterId,
            @Parameter(description = "The names of the parameters for which to get the allowed values") Set<String> userParameterNames
    ) {
        schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER_STANDARD);

        // An unknown matter ID returns 404 before any permission lookup.
        Matter matter = matters.get(matterId);
        if (matter == null) {
            return ExceptionUtils.toResponse("cannotFindMatter", new HashMap<>() {{
                put("matterId", matterId);
            }}, Response.Status.NOT_FOUND);
        }

        // VIEW on the matter is enough to read its allowed values.
        Matter result = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(
                user,
                matter
        );
        if (!result.getUserPermissions().contains(Permission.VIEW)) {
            ExceptionUtils.logUserDoesNotHavePermissions(user.toString(), result);
            return ExceptionUtils.toResponse("userDoesNotHavePermissions", (HashMap) null, Response.Status.FORBIDDEN);
        }

        try {
            // Only the matter id and the requested parameter names are passed; the two null
            // arguments leave out any workflow or other context.
            Map<String, List<String>> values = AllowedValueUtils.getInstance(schedulerApplication).getAllowedSessionParameterValues(
                    user,
                    matterId,
                    null,
                    userParameterNames,
                    null
            );

            return Response.status(Response.Status.OK)
                    .type(MediaType.APPLICATION_JSON_TYPE)
                    .entity(values)
                    .build();
        } catch (IllegalArgumentException e) {
            return ExceptionUtils.toResponse("parameterValueError", new HashMap<>() {{
                put("message", e.getMessage());
            }}, Response.Status.INTERNAL_SERVER_ERROR);
        }
    }

    /**
     * Get Matter and Workflow Allowed Parameter Values
     * <p>
     * Get the parameter values which are allowed for the matter with the specified ID and for the
     * workflow with the specified ID
     *
     * @param user
     * @param matterId              The ID of the matter for which to get the required parameters
     * @param workflowId            The ID of the workflow for which to get the required parameters
     * @param parameterNameValueMap The parameters for which to get the allowed values
     * @param queueState            The queue state of job for which to get the allowed values
     * @param request
     * @return The allowed parameter value items JSON object
     */
    @Operation(
            tags = "Clients",
            operationId = "GetMatterWorkflowAllowedParameterValues",
            summary = "Get Matter and Workflow Allowed Parameter Values",
            description = "Get the parameter values which are allowed for the matter with the specified ID and for the workflow with the specified ID",
            responses = {
                    @ApiResponse(
                            description = "The allowed parameter value items",
                            content = @Content(
                                    array = @ArraySchema(
                                            schema = @Schema(ref = "#/components/schemas/ParametersValue")
                                    )
                            )
                    ),
                    @ApiResponse(
                            responseCode = "404",
                            description = "Job with the specified ID does not exist"
                    )
            }
    )
    @SecurityRequirement(name = "Bearer_Token")
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    @Path("/matter/{matterId}/allowedSessionParameterValues/workflow/{workflowId}")
    @POST
    public Response getMatterWorkflowAllowedParameterValues(
            @Parameter(hidden = true) @Auth BearerUser user,
            @Parameter(description = "The ID of the matter for which to get the required parameters") @PathParam("matterId") String matterId,
            @Parameter(description = "The ID of the workflow for which to get the required parameters") @PathParam("workflowId") String workflowId,
            @Parameter(description = "The Parameters for which to get the allowed values") LinkedHashMap<String, String> parameterNameValueMap,
            @Parameter(description = "The queue state of job for which to get the allowed values")@QueryParam("queueState") JobQueueState queueState,
            @Context HttpServletRequest request
    ) {
        schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER_STANDARD);

        // An unknown matter id is not an error here: the matter permission check is skipped and
        // the id is still passed on to the allowed-value lookup.
        Matter matter = matters.get(matterId);
        if(matter!=null) {
            Matter matterResult = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(
                    user,
                    matter
            );
            if (!matterResult.getUserPermissions().contains(Permission.VIEW)) {
                ExceptionUtils.logUserDoesNotHavePermissions(user.toString(), matterResult);
                return ExceptionUtils.toResponse("userDoesNotHavePermissions", (HashMap) null, Response.Status.FORBIDDEN);
            }
        }

        // An unknown workflow id yields 400 "cannotFindWorkflow"; a workflow the user cannot view
        // yields 403.
        Workflow workflowModel = schedulerApplication.getLibraryResource().getLibraryWorkflow(workflowId);
        if (workflowModel == null) {
            return ExceptionUtils.toResponse("cannotFindWorkflow", new HashMap<>() {{
                put("workflowId", workflowId);
            }}, Response.Status.BAD_REQUEST);
        }
        Workflow workflowResult = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(
                user,
                workflowModel
        );
        if (!workflowResult.getUserPermissions().contains(Permission.VIEW)) {
            ExceptionUtils.logUserDoesNotHavePermissions(user.toString(), workflowResult);
            return ExceptionUtils.toResponse("userDoesNotHavePermissions", (HashMap) null, Response.Status.FORBIDDEN);
        }

        Permission allowedValuesScopePermission;

        // The queue state picks the permission the allowed values are scoped by: STAGING maps to
        // STAGE_JOB, and any other state, including an absent query parameter (null), maps to
        // SUBMIT_JOB.
        if(queueState==JobQueueState.STAGING){
            allowedValuesScopePermission = Permission.STAGE_JOB;
        }
        else{
            allowedValuesScopePermission = Permission.SUBMIT_JOB;
        }

        try {
            // The workflow's session parameters and the caller's current parameter values are both
            // passed, so the allowed values can depend on values already chosen;
            // IllegalArgumentException is mapped to 500 below.
            Map<String, List<AllowedValueItem>> values = AllowedValueUtils.getInstance(schedulerApplication).getAllowedSessionParameterValueItems(
                    user,
                    matterId,
                    workflowId,
                    workflowResult.getSessionParameters(),
                    parameterNameValueMap,
                    allowedValuesScopePermission,
                    false
            );

            return Response.status(Response.Status.OK)
                    .type(MediaType.APPLICATION_JSON_TYPE)
                    .entity(values)
                    .build();
        } catch (IllegalArgumentException e) {
            return ExceptionUtils.toResponse("parameterValueError", new HashMap<>() {{
                put("message", e.getMessage());
            }}, Response.Status.INTERNAL_SERVER_ERROR);
        }
    }

    /**
     * Add Matter
     * <p>
     * Add a new matter. The matter name and an existing client ID are required
     *
     * @param user
     * @param request
     * @param matter
     * @return The new matter JSON object
     */
    @Operation(
            tags = "Clients",
            operationId = "AddMatter",
            summary = "Add Matter",
            description = "Add a new matter",
            responses = {
                    @ApiResponse(
                            description = "The matter that was added",
                            content = @Content(
                                    schema = @Schema(implementation = Matter.class)
                            )
                    ),
                    @ApiResponse(
                            responseCode = "400",
                            description = "Matter name is missing, or a matter with the same name already exists"
                    )
            }
    )
    @SecurityRequirement(name = "Bearer_Token")
    @Path("/matter")
    @POST
    public Response addMatter(
            @Parameter(hidden = true) @Auth BearerUser user,
            @Parameter(hidden = true) @Context HttpServletRequest request,
            @Parameter(
                    description = "The matter to add",
                    schema = @Schema(implementation = MatterSubmission.class)
            ) Matter matter
    ) {
        // Steps run in this order: name present, client exists (404), MODIFY or MODIFY_CHILDREN on
        // the client, unique name within that client, parameter normalization, then id assignment,
        // defaults, trimming, store write, map updates, cache reset, audit, utilization and
        // webhook.
        schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER_STANDARD);

        // Check if matter name is provided
        if (matter.getName() == null || matter.getName().length() == 0) {
            return ExceptionUtils.toResponse("matterNameMissing", Response.Status.BAD_REQUEST);
        }

        // A null client id in the body looks up the null key, which no loaded client has, and so
        // ends as 404 "clientIdNotFound".
        Client client = clients.get(matter.getClientId());
        if (client == null) {
            return ExceptionUtils.toResponse("clientIdNotFound", new HashMap<>() {{
                put("clientId", matter.getClientId());
            }}, Response.Status.NOT_FOUND);
        }
        Client clientResult = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(
                user,
                client
        );
        // Either MODIFY or MODIFY_CHILDREN on the owning client is sufficient; no permission on
        // the matter itself is checked because it does not exist yet.
        if (!clientResult.getUserPermissions().contains(Permission.MODIFY) &&
                !clientResult.getUserPermissions().contains(Permission.MODIFY_CHILDREN)) {
            ExceptionUtils.logUserDoesNotHavePermissions(user.toString(), matter);
            return ExceptionUtils.toResponse("userDoesNotHavePermissions", Response.Status.FORBIDDEN);
        }

        // Check if it already exist
        Collection<Matter> existingMatters = getClientMatters(matter.getClientId());
        for (Matter existingMatter : existingMatters) {
            if (existingMatter.getName().equalsIgnoreCase(matter.getName())) {
                return ExceptionUtils.toResponse("matterExists", new HashMap<>() {{
                    put("existingMatterModel", existingMatter.getName());
                    put("clientModel", client.getName());
                }}, Response.Status.BAD_REQUEST);
            }
        }

        // Allowed parameter value overrides
        Map<String, List<String>> allowedParameters = matter.getAllowedParameterValues();

        // Normalize parameter names
        Map<String, List<String>> normalizedAllowedParameters = new TreeMap<>();
        // Same masked-or-protected rejection and TreeMap normalization as for clients; a matter
        // always ends up with a non-null, possibly empty, allowed-values map.
        if (allowedParameters != null) {
            for (String parameterName : allowedParameters.keySet()) {
                String normalizedParameterName = FormattingUtils.normalizeParameterName(parameterName);
                StaticParameter dummyParameter = new StaticParameter(normalizedParameterName, "");
                if (dummyParameter.isEffectiveTypeMaskedOrProtected()) {
                    return ExceptionUtils.toResponse(
                            "unsupportedProtectedParameterValues",
                            new HashMap<>() {{
                                put("parameterName", parameterName);
                            }},
                            Response.Status.BAD_REQUEST
                    );
                }
                normalizedAllowedParameters.put(normalizedParameterName, allowedParameters.get(parameterName));
            }
        }

        matter.setAllowedParameterValues(normalizedAllowedParameters);

        // The matter model normalizes its own metadata headers, where the client endpoints do it
        // inline.
        matter.normalizeRequiredMetadataHeaders();

        // Workflow parameters
        Map<String, String> workflowParameters = matter.getWorkflowParameters();

        // Normalize added parameter names
        LinkedHashMap<String, String> normalizedWorkflowParameters = new LinkedHashMap<>();
        if (workflowParameters != null) {
            for (String parameterName : workflowParameters.keySet()) {
                String normalizedParameterName = FormattingUtils.normalizeParameterName(parameterName);
                normalizedWorkflowParameters.put(normalizedParameterName, workflowParameters.get(parameterName));
            }
        }
        Response errorResponse = schedulerApplication.getLibraryResource().verifyNoBuiltInParameters(normalizedWorkflowParameters.keySet());
        if(errorResponse != null){
            return errorResponse;
        }

        matter.setWorkflowParameters(normalizedWorkflowParameters);

        // A random id is assigned here, replacing any id sent in the body.
        String matterId = UidUtils.getRandom();
        matter.setId(matterId);

        matter.setDefaults();
        FormattingUtils.trimAllStrings(matter);
        schedulerApplication.getClientMatterDao().addMatter(matter);
        matters.put(matterId, matter);
        // The new matter changes this client's matter lists, so both of its matter-list stamps are
        // reset.
        ResponseCache.getInstance().resetKeyId(CacheKey.CLIENT_MATTERS, client.getId());
        ResponseCache.getInstance().resetKeyId(CacheKey.CLIENT_MATTERS_ENABLED, client.getId());

        // A client loaded from the store without matters has no inner map yet, so one is created
        // here; without it the new matter would be missing from getClientMatters.
        Map<String, Matter> clientMap = clientMatters.get(matter.getClientId());
        if (clientMap == null) {
            clientMap = new HashMap<>();
            clientMatters.put(matter.getClientId(), clientMap);
        }
        clientMap.put(matterId, matter);

        Matter createdMatter = matter.clone();

        if (createdMatter != null) {
            // Every non-null field, including client id and synchronize-jobs, adds one
            // newline-separated line to the audit details.
            StringBuilder details = new StringBuilder();
            if (createdMatter.getName() != null) {
                if (details.length() > 0) {
                    details.append("\n");
                }
                details.append(iu.getFormattedString("ClientResource.Details.Name", createdMatter.getName()));
            }
            if (createdMatter.getDescription() != null) {
                if (details.length() > 0) {
                    details.append("\n");
                }
                details.append(iu.getFormattedString("ClientResource.Details.Description", createdMatter.getDescription()));
            }
            if (createdMatter.getClientId() != null) {
                if (details.length() > 0) {
                    details.append("\n");
                }
                details.append(iu.getFormattedString("ClientResource.Details.ClientId", createdMatter.getClientId()));
            }
            if (createdMatter.getEnabled() != null) {
                if (details.length() > 0) {
                    details.append("\n");
                }
                details.append(iu.getFormattedString("ClientResource.Details.Enabled", createdMatter.getEnabled()));
            }
            if (createdMatter.getSynchronizeJobs() != null) {
                if (details.length() > 0) {
                    details.append("\n");
                }
                details.append(iu.getFormattedString("ClientResource.Details.SynchronizeJobs", createdMatter.getSynchronizeJobs()));
            }
            if (createdMatter.getReference() != null) {
                if (details.length() > 0) {
                    details.append("\n");
                }
                details.append(iu.getFormattedString("ClientResource.Details.Reference", createdMatter.getReference()));
            }
            if (createdMatter.getDefaultResourcePoolId() != null) {
                if (details.length() > 0) {
                    details.append("\n");
                }
                String resourcePoolId = createdMatter.getDefaultResourcePoolId();
                ResourcePoolModel resourcePool = schedulerApplication.getResourcePoolResource().getResourcePool(resourcePoolId);
                if (resourcePool != null) {
                    details.append(iu.getFormattedString("ClientResource.Details.DefaultResourcePool", resourcePool.getName()));
                } else {
                    details.append(iu.getFormattedString("ClientResource.Details.DefaultResourcePoolId", resourcePoolId));
                }
            }
            if (createdMatter.getDefaultExecutionProfileId() != null) {
                if (details.length() > 0) {
                    details.append("\n");
                }
                String executionProfileId = createdMatter.getDefaultExecutionProfileId();
                ExecutionProfileModel executionProfile = schedulerApplication.getExecutionProfileResource().getExecutionProfile(executionProfileId);
                if (executionProfile != null) {
                    details.append(iu.getFormattedString("ClientResource.Details.DefaultExecutionProfile", executionProfile.getName()));
                } else {
                    details.append(iu.getFormattedString("ClientResource.Details.DefaultExecutionProfileId", executionProfileId));
                }
            }
            schedulerApplication.getAuditLogDao().addAuditEvent(
                    new AuditEvent(
                            UidUtils.getRandom(),
                            matterId,
                            DateTime.now(DateTimeZone.UTC).getMillis(),
                            user.getName(),
                            EventType.Type.MATTER_ADDED,
                            details.toString(),
                            ResourceUtils.getRemoteIpAddresses(request)
                    )
            );
        }

        updateMatterUtilization(createdMatter);

        Matter result = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(
                user,
                createdMatter
        );

        Matter eventResult = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(
                user,
                createdMatter
        );
        schedulerApplication.getWebhookWorker().triggerEvent(
                EventType.Type.MATTER_ADDED,
                eventResult,
                user.getName()
        );

        return Response.status(Response.Status.OK)
                .type(MediaType.APPLICATION_JSON_TYPE)
                .entity(result)
                .build();
    }

    /**
     * Delete Matter
     * <p>
     * Delete matter with the specified ID
     *
     * @param user
     * @param request
     * @param matterId The ID of the matter to delete
     * @return Operation status
     */
    @Operation(
            tags = "Clients",
            operationId = "DeleteMatter",
            summary = "Delete Matter",
            description = "Delete the matter with the specified ID",
            responses = {
                    @ApiResponse(
                            description = "The deletion status",
                            content = @Content(
                                    schema = @Schema(implementation = ResponseStatus.class)
                            )
                    ),
                    @ApiResponse(
                            responseCode = "400",
                            description = "Cannot find matter with the specified ID"
                    )
            }
    )
    @SecurityRequirement(name = "Bearer_Token")
    @Path("/matter/{matterId}")
    @DELETE
    public Response deleteMatter(
            @Parameter(hidden = true) @Auth BearerUser user,
            @Parameter(hidden = true) @Context HttpServletRequest request,
            @Parameter(description = "The ID of the matter to delete") @PathParam("matterId") String matterId
    ) {
        // Deletion is refused while anything still uses the matter; all reasons are collected
        // first so the user sees every blocker in a single 400 response.
        schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER_STANDARD);

        Matter matter = matters.get(matterId);
        if (matter == null) {
            return Response.status(Response.Status.BAD_REQUEST)
                    .type(MediaType.APPLICATION_JSON_TYPE)
                    .entity(new TranslationResponseStatus("cannotFindMatter", new HashMap<>() {{
                        put("matterId", matterId);
                    }}))
                    .build();
        }

        Matter result = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(
                user,
                matter
        );
        if (!result.getUserPermissions().contains(Permission.MODIFY)) {
            ExceptionUtils.logUserDoesNotHavePermissions(user.toString(), matter);
            return ExceptionUtils.toResponse("userDoesNotHavePermissions", Response.Status.FORBIDDEN);
        }

        List<String> causeMessages = new ArrayList<>();
        // Datasets block deletion regardless of permissions; the count is formatted with a
        // numeral-aware message, e.g. 2 datasets give one line with the number 2.
        int datasetsSize = getMatterDatasets(matterId).size();
        if(datasetsSize > 0){
            causeMessages.add(iu.getNumeralString("ClientResource.CannotDeleteMatter.DatasetCause", datasetsSize));
        }
        int hiddenJobCount = 0;
        // Jobs the user can view are named with their localized execution state; the others are
        // only counted so their names are not disclosed. Example: 2 datasets, one visible job and
        // one hidden job give three cause lines.
        for (JobDetailsModel job : schedulerApplication.getJobResource().getNonFinishedJobsUsingMatter(matterId)) {
            Job permissionsJob = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(
                    user,
                    job.getSettings()
            );

            if (permissionsJob.getUserPermissions().contains(Permission.VIEW)) {
                causeMessages.add(iu.getFormattedString(
                        "ClientResource.CannotDeleteMatter.JobCause",
                        permissionsJob.getName(),
                        permissionsJob.getExecutionState().getLocalizedString()
                ));
            } else {
                hiddenJobCount++;
            }
        }
        if (hiddenJobCount > 0) {
            causeMessages.add(iu.getNumeralString("ClientResource.CannotDeleteMatter.ProcessingJobCauseHidden", hiddenJobCount));
        }
        int hiddenLegalHoldCount = 0;
        // Legal holds that are not archived are handled like jobs: viewable ones are named with
        // their localized state, the rest only counted.
        for (LegalHold legalHold : getNonFinishedLegalHoldsForMatter(matterId)) {
            LegalHold permissionsLegalHold = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(
                    user,
                    legalHold
            );
            if (permissionsLegalHold.canView()) {
                causeMessages.add(iu.getFormattedString(
                        "ClientResource.CannotDeleteMatter.LegalHoldCause",
                        permissionsLegalHold.getName(),
                        permissionsLegalHold.getState().getLocalizedString()
                ));
            } else {
                hiddenLegalHoldCount++;
            }
        }
        if (hiddenLegalHoldCount > 0) {
            causeMessages.add(iu.getNumeralString("ClientResource.CannotDeleteMatter.LegalHoldCauseHidden", hiddenLegalHoldCount));
        }
        // Any collected cause stops the deletion with "cannotDeleteMatter" and the causes joined
        // by newlines as its message.
        if (causeMessages.size() > 0) {
            return ExceptionUtils.toResponse(
                    "cannotDeleteMatter",
                    new HashMap<>() {{
                        put("message", String.join("\n", causeMessages));
                    }},
                    Response.Status.BAD_REQUEST
            );
        }

        // Removal order is store, then the by-id map, then the client's inner map; the inner map
        // may be absent, hence the null check.
        schedulerApplication.getClientMatterDao().deleteMatter(matterId);
        matters.remove(matterId);

        Map<String, Matter> clientMap = clientMatters.get(matter.getClientId());
        if (clientMap != null) {
            clientMap.remove(matterId);
        }

        Matter eventResult = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(
                user,
                matter
        );
        schedulerApplication.getWebhookWorker().triggerEvent(EventType.Type.MATTER_DELETED, eventResult, user.getName());

        schedulerApplication.getAuditLogDao().addAuditEvent(
                new AuditEvent(
                        UidUtils.getRandom(),
                        matterId,
                        DateTime.now(DateTimeZone.UTC).getMillis(),
                        user.getName(),
                        EventType.Type.MATTER_DELETED,
                        "",
                        ResourceUtils.getRemoteIpAddresses(request)
                )
        );

        // Resets the owning client's matter lists, this matter's single-matter and dataset stamps,
        // and the MATTERS stamp with an empty id.
        ResponseCache.getInstance().resetKeyId(CacheKey.CLIENT_MATTERS, matter.getClientId());
        ResponseCache.getInstance().resetKeyId(CacheKey.CLIENT_MATTERS_ENABLED, matter.getClientId());
        ResponseCache.getInstance().resetKeyId(CacheKey.MATTER, matter.getId());
        ResponseCache.getInstance().resetKeyId(CacheKey.MATTER_DATASETS, matter.getId());
        ResponseCache.getInstance().resetKeyId(CacheKey.MATTERS, "");

        return Response.status(Response.Status.OK)
                .type(MediaType.APPLICATION_JSON_TYPE)
                .entity(new TranslationResponseStatus("matterDeleted", new HashMap<>() {{
                    put("matterId", matterId);
                }}))
                .build();
    }

    // Persists the matter through updateMatterInternal and then triggers MATTER_MODIFIED; it
    // writes no audit event and resets no cache stamps, which updateMatter does itself after
    // calling it.
    public void updateMatterByUserInternal(
            Matter matter,
            BearerUser user
    ) {
        updateMatterInternal(matter);

        Matter eventResult = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(
                user,
                matter
        );
        schedulerApplication.getWebhookWorker().triggerEvent(
                EventType.Type.MATTER_MODIFIED,
                eventResult,
                user.getName()
        );
    }

    // Trims, writes to the store, and replaces the entry in both maps under the matter's current
    // client id, creating the inner map if needed; it does not remove the matter from a previous
    // client's inner map, which updateMatter handles when a matter moves.
    public void updateMatterInternal(Matter matter) {
        FormattingUtils.trimAllStrings(matter);
        schedulerApplication.getClientMatterDao().updateMatter(matter);
        matters.put(matter.getId(), matter);

        Map<String, Matter> clientMap = clientMatters.get(matter.getClientId());
        if (clientMap == null) {
            clientMap = new HashMap<>();
            clientMatters.put(matter.getClientId(), clientMap);
        }
        clientMap.put(matter.getId(), matter);
    }

    /**
     * Update Matter
     * <p>
     * Update the matter with the specified ID. Properties which are not set keep their original
     * values
     *
     * @param user
     * @param request
     * @param matterId The ID of the matter to update
     * @param matter
     * @return The updated matter JSON object
     */
    @Operation(
            tags = "Clients",
            operationId = "UpdateMatter",
            summary = "Update Matter",
            description = "Update the matter with the specified ID",
            responses = {
                    @ApiResponse(
                            description = "The updated matter",
                            content = @Content(
                                    schema = @Schema(implementation = Client.class)
                            )
                    ),
                    @ApiResponse(
                            responseCode = "400",
                            description = "Client name is missing, or a matter with the same name already exists"
                    )
            }
    )
    @SecurityRequirement(name = "Bearer_Token")
    @Path("/matter/{matterId}")
    @PUT
    public Response updateMatter(
            @Parameter(hidden = true) @Auth BearerUser user,
            @Parameter(hidden = true) @Context HttpServletRequest request,
            @Parameter(description = "The ID of the matter to update") @PathParam("matterId") String matterId,
            @Parameter(
                    description = "The information to update the matter with",
                    schema = @Schema(implementation = MatterSubmission.class)
            ) Matter matter
    ) {
        // Steps run in this order: existence, MODIFY on the stored matter, field merge and name
        // check, target-client permission when moving, parameter normalization, dataset counter
        // carried over, client existence and name uniqueness, then persistence, cache reset, move
        // bookkeeping, audit and utilization.
        schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER_STANDARD);

        Matter originalMatter = matters.get(matterId);
        if (originalMatter == null) {
            return Response.status(Response.Status.BAD_REQUEST)
                    .type(MediaType.APPLICATION_JSON_TYPE)
                    .entity(new TranslationResponseStatus("cannotFindMatter", new HashMap<>() {{
                        put("matterId", matterId);
                    }}))
                    .build();
        }

        // Permission is checked on the stored matter before any part of the body is used, so the
        // caller needs MODIFY on the matter as it exists now.
        Matter result = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(
                user,
                originalMatter
        );
        if (!result.getUserPermissions().contains(Permission.MODIFY)) {
            ExceptionUtils.logUserDoesNotHavePermissions(user.toString(), originalMatter);
            return ExceptionUtils.toResponse("userDoesNotHavePermissions", (HashMap) null, Response.Status.FORBIDDEN);
        }

        // The name is merged before the empty check, so an omitted name keeps the stored one while
        // an explicit empty string is rejected with 400 "matterNameMissing".
        if (matter.getName() == null) {
            matter.setName(originalMatter.getName());
        }

        if (matter.getName().length() == 0) {
            return ExceptionUtils.toResponse("matterNameMissing", (HashMap) null, Response.Status.BAD_REQUEST);
        }
        if (matter.getDescription() == null) {
            matter.setDescription(originalMatter.getDescription());
        }
        if (matter.getDefaultExecutionProfileId() == null) {
            matter.setDefaultExecutionProfileId(originalMatter.getDefaultExecutionProfileId());
        }
        if (matter.getDefaultResourcePoolId() == null) {
            matter.setDefaultResourcePoolId(originalMatter.getDefaultResourcePoolId());
        }
        if (matter.getReference() == null) {
            matter.setReference(originalMatter.getReference());
        }
        // Moving to a different client needs that client to exist and the caller to hold MODIFY or
        // MODIFY_CHILDREN on it; a missing target client returns "cannotFindClient" with the
        // overload's default status.
        if (matter.getClientId() != null && !originalMatter.getClientId().equals(matter.getClientId())) {
            Client client = clients.get(matter.getClientId());
            if (client == null) {
                return ExceptionUtils.toResponse("cannotFindClient", new HashMap<>() {{
                    put("clientId", matter.getClientId());
                }});
            }

            client = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(
                    user,
                    client
            );
            if (!client.getUserPermissions().contains(Permission.MODIFY) &&
                    !client.getUserPermissions().contains(Permission.MODIFY_CHILDREN)) {
                ExceptionUtils.logUserDoesNotHavePermissions(user.toString(), client);
                return ExceptionUtils.toResponse("userDoesNotHavePermissions", (HashMap) null, Response.Status.FORBIDDEN);
            }
        }
        if (matter.getClientId() == null) {
            matter.setClientId(originalMatter.getClientId());
        }
        if (matter.getEnabled() == null) {
            matter.setEnabled(originalMatter.getEnabled());
        }
        if (matter.getSynchronizeJobs() == null) {
            matter.setSynchronizeJobs(originalMatter.getSynchronizeJobs());
        }
        // The status on the submitted matter is reset before the model is stored.
        matter.getStatus().reset();

        // AllowedParameterValues
        if (matter.getAllowedParameterValues() == null) {
            matter.setAllowedParameterValues(originalMatter.getAllowedParameterValues());
        } else {
            Map<String, List<String>> allowedParameters = matter.getAllowedParameterValues();

            // Normalize parameter names
            Map<String, List<String>> normalizedAllowedParameters = new TreeMap<>();
            if (allowedParameters != null) {
                for (String parameterName : allowedParameters.keySet()) {
                    String normalizedParameterName = FormattingUtils.normalizeParameterName(parameterName);
                    StaticParameter dummyParameter = new StaticParameter(normalizedParameterName, "");
                    if (dummyParameter.isEffectiveTypeMaskedOrProtected()) {
                        return ExceptionUtils.toResponse(
                                "unsupportedProtectedParameterValues",
                                new HashMap<>() {{
                                    put("parameterName", parameterName);
                                }},
                                Response.Status.BAD_REQUEST
                        );
                    }
                    normalizedAllowedParameters.put(normalizedParameterName, allowedParameters.get(parameterName));
                }
            }
            matter.setAllowedParameterValues(normalizedAllowedParameters);
        }

        // WorkflowParameters

        if (matter.getWorkflowParameters() == null) {
            matter.setWorkflowParameters(originalMatter.getWorkflowParameters());
        } else {
            // workflow parameters with a null value take the value of the original matter
            LinkedHashMap<String, String> originalWorkflowParameters = originalMatter.getWorkflowParameters();
            LinkedHashMap<String, String> updatedWorkflowParameters = matter.getWorkflowParameters();

            //Normalize added parameter
            for (String parameterName : new ArrayList<>(updatedWorkflowParameters.keySet())) {
                String normalizedParameterName = FormattingUtils.normalizeParameterName(parameterName);
                String parameterValue = updatedWorkflowParameters.get(parameterName);
                if (parameterValue == null) {
                    // replace the updated value with null by the corresponding original value
                    updatedWorkflowParameters.put(normalizedParameterName, originalWorkflowParameters.get(normalizedParameterName));
                }
            }

            // Reserved built-in parameter names are rejected with the ready response the library
            // resource returns.
            Response errorResponse = schedulerApplication.getLibraryResource().verifyNoBuiltInParameters(updatedWorkflowParameters.keySet());
            if(errorResponse != null){
                return errorResponse;
            }

            matter.setWorkflowParameters(updatedWorkflowParameters);
        }

        if (matter.getRequiredMetadataHeaders() == null) {
            matter.setRequiredMetadataHeaders(originalMatter.getRequiredMetadataHeaders());
        } else {
            // A submitted header map is normalized by the matter model; a null one keeps the
            // stored headers.
            matter.normalizeRequiredMetadataHeaders();
        }

        // The dataset counter is always taken from the stored matter, so a counter in the body has
        // no effect.
        matter.setDatasetCounter(originalMatter.getDatasetCounter());
        // Runs after the merge, so for an unchanged client it checks that the stored owning client
        // still exists and answers 404 "clientIdNotFound" otherwise.
        Client client = clients.get(matter.getClientId());
        if (client == null) {
            return ExceptionUtils.toResponse("clientIdNotFound", new HashMap<>() {{
                put("clientId", matter.getClientId());
            }}, Response.Status.NOT_FOUND);
        }
        Collection<Matter> existingMatters = getClientMatters(matter.getClientId());
        for (Matter existingMatter : existingMatters) {
            // Uniqueness is checked within the target client, case-insensitively, excluding this
            // matter's own id, so renaming "Case A" to "case a" is allowed.
            if (existingMatter.getName().equalsIgnoreCase(matter.getName()) && !existingMatter.getId().equals(matterId)) {
                return ExceptionUtils.toResponse("matterNamedExistsInClient", new HashMap<>() {{
                    put("existingMatterModel", existingMatter.getName());
                    put("clientModel", client.getName());
                }}, Response.Status.BAD_REQUEST);
            }
        }

        // The path id overrides the body id before defaults are applied and the matter is
        // persisted and announced by webhook.
        matter.setId(matterId);
        matter.setDefaults();
        updateMatterByUserInternal(matter, user);

        // The clone is the snapshot used for the audit details, utilization record and response
        // below.
        Matter updatedMatter = matter.clone();

        // These resets use the new client id; when the client changed, the old client's
        // matter-list stamps are reset in the move block below.
        ResponseCache.getInstance().resetKeyId(CacheKey.CLIENT_MATTERS, matter.getClientId());
        ResponseCache.getInstance().resetKeyId(CacheKey.CLIENT_MATTERS_ENABLED, matter.getClientId());
        ResponseCache.getInstance().resetKeyId(CacheKey.MATTER, matter.getId());
        ResponseCache.getInstance().resetKeyId(CacheKey.MATTERS, "");

        // On a move the matter is removed from the old client's inner map; updateMatterInternal
        // has already placed it in the new client's inner map, and the old client's two
        // matter-list stamps are reset so their lists drop it.
        if (!originalMatter.getClientId().equals(matter.getClientId())) {
            // The client ids come from the request body and are encoded before being written to
            // the log.
            LOGGER.info("Matter " + matterId + " moved from Client " + FormattingUtils.encodeForLog(originalMatter.getClientId()) + " to Client " + FormattingUtils.encodeForLog(matter.getClientId()));
            Map<String, Matter> clientMap = clientMatters.get(originalMatter.getClientId());
            if (clientMap != null) {
                clientMap.remove(matterId);
            }
            ResponseCache.getInstance().resetKeyId(CacheKey.CLIENT_MATTERS, originalMatter.getClientId());
            ResponseCache.getInstance().resetKeyId(CacheKey.CLIENT_MATTERS_ENABLED, originalMatter.getClientId());
            clientMap = clientMatters.get(matter.getClientId());
            if (clientMap != null) {
                clientMap.put(matterId, matter);
            }
        }

        StringBuilder details = new StringBuilder();
        // Same detail rules as updateClient, plus the client id line on a move and the
        // synchronize-jobs line when it changes; no audit event is written when the detail text
        // stays empty.
        if (originalMatter.getName() == null || !originalMatter.getName().equals(updatedMatter.getName())) {
            if (details.length() > 0) {
                details.append("\n");
            }
            details.append(iu.getFormattedString("ClientResource.Details.Name", updatedMatter.getName()));
        }
        if (originalMatter.getDescription() == null || !originalMatter.getDescription().equals(updatedMatter.getDescription())) {
            if (details.length() > 0) {
                details.append("\n");
            }
            details.append(iu.getFormattedString("ClientResource.Details.Description", updatedMatter.getDescription()));
        }
        if (originalMatter.getClientId() == null || !originalMatter.getClientId().equals(updatedMatter.getClientId())) {
            if (details.length() > 0) {
                details.append("\n");
            }
            details.append(iu.getFormattedString("ClientResource.Details.ClientId", updatedMatter.getClientId()));
        }
        if (originalMatter.getEnabled() == null || !originalMatter.getEnabled().equals(updatedMatter.getEnabled())) {
            if (details.length() > 0) {
                details.append("\n");
            }
            details.append(iu.getFormattedString("ClientResource.Details.Enabled", updatedMatter.getEnabled()));
        }
        if (updatedMatter.getSynchronizeJobs() != null &&
                (originalMatter.getSynchronizeJobs() == null || !originalMatter.getSynchronizeJobs().equals(updatedMatter.getSynchronizeJobs()))) {
            if (details.length() > 0) {
                details.append("\n");
            }
            details.append(iu.getFormattedString("ClientResource.Details.SynchronizeJobs", updatedMatter.getSynchronizeJobs()));
        }
        if (updatedMatter.getReference() != null &&
                (originalMatter.getReference() == null || !originalMatter.getReference().equals(updatedMatter.getReference()))) {
            if (details.length() > 0) {
                details.append("\n");
            }
            details.append(iu.getFormattedString("ClientResource.Details.Reference", updatedMatter.getReference()));
        }
        if (updatedMatter.getDefaultResourcePoolId() != null &&
                (originalMatter.getDefaultResourcePoolId() == null || !originalMatter.getDefaultResourcePoolId().equals(updatedMatter.getDefaultResourcePoolId()))) {
            if (details.length() > 0) {
                details.append("\n");
            }
            String resourcePoolId = updatedMatter.getDefaultResourcePoolId();
            ResourcePoolModel resourcePool = schedulerApplication.getResourcePoolResource().getResourcePool(resourcePoolId);
            if (resourcePool != null) {
                details.append(iu.getFormattedString("ClientResource.Details.DefaultResourcePool", resourcePool.getName()));
            } else {
                details.append(iu.getFormattedString("ClientResource.Details.DefaultResourcePoolId", resourcePoolId));
            }
        }
        if (updatedMatter.getDefaultExecutionProfileId() != null &&
                (originalMatter.getDefaultExecutionProfileId() == null ||
                        !originalMatter.getDefaultExecutionProfileId().equals(updatedMatter.getDefaultExecutionProfileId()))) {
            if (details.length() > 0) {
                details.append("\n");
            }
            String executionProfileId = updatedMatter.getDefaultExecutionProfileId();
            ExecutionProfileModel executionProfile = schedulerApplication.getExecutionProfileResource().getExecutionProfile(executionProfileId);
            if (executionProfile != null) {
                details.append(iu.getFormattedString("ClientResource.Details.DefaultExecutionProfile", executionProfile.getName()));
            } else {
                details.append(iu.getFormattedString("ClientResource.Details.DefaultExecutionProfileId", executionProfileId));
            }
        }
        if (details.length() > 0) {
            schedulerApplication.getAuditLogDao().addAuditEvent(
                    new AuditEvent(
                            UidUtils.getRandom(),
                            matterId,
                            DateTime.now(DateTimeZone.UTC).getMillis(),
                            user.getName(),
                            EventType.Type.MATTER_MODIFIED,
                            details.toString(),
                            ResourceUtils.getRemoteIpAddresses(request)
                    )
            );
        }

        updateMatterUtilization(updatedMatter);

        // The response is the updated snapshot with this user's permissions; the webhook fired
        // earlier was built from the stored matter object instead.
        result = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(
                user,
                updatedMatter
        );

        return Response.status(Response.Status.OK)
                .type(MediaType.APPLICATION_JSON_TYPE)
                .entity(result)
                .build();
    }

    // Returns the client's name only when the user may view it; a null user, a null id or an
    // unknown client give the "Client.Name.Other" text, and a client without VIEW gives the
    // "ClientPool.Name.Other" text, so callers never get null.
    public String getClientName(BearerUser user, String clientId) {
        if (user == null || clientId == null) {
            return iu.getString("Client.Name.Other");
        }

        Client client = clients.get(clientId);
        if (client == null) {
            return iu.getString("Client.Name.Other");
        }

        Set<Permission> permissions = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(
                user,
                client
        ).getUserPermissions();
        if (permissions.contains(Permission.VIEW)) {
            return client.getName();
        } else {
            return iu.getString("ClientPool.Name.Other");
        }
    }
}
