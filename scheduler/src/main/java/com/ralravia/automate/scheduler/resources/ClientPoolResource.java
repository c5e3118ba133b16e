/*
 * Serves the scheduler's client pool REST endpoints and keeps every pool in an in-memory map keyed
 * by pool ID, with each change written through to the database by the client-matter DAO. The map
 * must first be loaded by initializeClientPoolsFromStore. After that, reads come from the map and
 * writes go to the map first, then to the DAO. Each write endpoint checks the licence, checks the
 * caller's permissions at pool scope and then per client, and normalizes the submitted parameters.
 * It then rejects workflow parameters that clash with another pool sharing a client, stores the
 * result, resets the affected response-cache keys and fires a webhook event. The public lookup and
 * conflict helpers let other resources ask which pools hold a client and whether a job's client
 * would meet conflicting pool parameters.
 */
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
import com.ralravia.automate.utils.general.SortingUtils;
import com.ralravia.automate.utils.general.UidUtils;
import com.ralravia.automate.utils.licence.ModuleType;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.models.api.client.Client;
import com.ralravia.automate.utils.models.api.client.ClientPool;
import com.ralravia.automate.utils.models.api.client.ClientPoolSubmission;
import com.ralravia.automate.utils.models.api.client.ClientSubmission;
import com.ralravia.automate.utils.models.api.securitypolicy.Identifier;
import com.ralravia.automate.utils.models.internal.event.EventType;
import com.ralravia.automate.utils.responsecache.CacheException;
import com.ralravia.automate.utils.responsecache.CacheKey;
import com.ralravia.automate.utils.responsecache.ResponseCache;
import com.ralravia.automate.utils.security.policies.BuiltInScopeIdentifiers;
import com.ralravia.automate.utils.security.policies.IdentifierType;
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
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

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

import org.jdbi.v3.core.statement.StatementException;

/**
 * The Client Pool resource
 */
@Path("/v1/scheduler/clientPool")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class ClientPoolResource
{
  private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(ClientPoolResource.class);
  /**
   * Text bundle used for the action labels passed into conflict responses and for the conflict and
   * omitted-count messages themselves.
   */
  private static final InternationalizationUtils iu = InternationalizationUtils.getInstance("SchedulerText");

  /**
   * Owning application; every DAO, security-policy, licence, webhook and sibling-resource call in
   * this class goes through it.
   */
  private SchedulerApplication schedulerApplication;
  /**
   * Pools keyed by ID in a TreeMap, so every scan of values() runs in ascending ID order. This is
   * the copy every read uses; the database is only read back when initializeClientPoolsFromStore
   * runs again.
   */
  private Map<String, ClientPool> clientPools;

  /**
   * Constructs an instance of ClientPoolResource
   *
   * @param schedulerApplication The SchedulerApplication instance we are running in
   */
  public ClientPoolResource(SchedulerApplication schedulerApplication)
  {
    this.schedulerApplication = schedulerApplication;
    // Starts empty, so until the store is loaded every lookup returns null and every scan finds
    // nothing.
    this.clientPools = new TreeMap<String, ClientPool>();
  }

  /**
   * Initializes the map of ClientPools from the database
   */
  public void initializeClientPoolsFromStore()
  {
    LOGGER.info("Initializing Client Pools from store");
    // Pools come back from the DAO without members, so each one gets a second query for its client
    // IDs below.
    List<ClientPool> clientPools = schedulerApplication.getClientMatterDao().getClientPools();
    // A fresh map replaces the old one, so pools no longer in the store drop out instead of
    // lingering from an earlier load.
    this.clientPools = new TreeMap<String, ClientPool>();
    for(ClientPool clientPool : clientPools){
      // Copying into a HashSet collapses duplicate IDs from the join rows and gives every loaded
      // pool a non-null set, which the contains() scans below rely on.
      Set<String> clientIds = new HashSet<String>(schedulerApplication.getClientMatterDao().getClientIdsWithClientPoolId(clientPool.getId()));
      clientPool.setClientIds(clientIds);
      this.clientPools.put(clientPool.getId(), clientPool);
    }
  }

  /**
   * Set the client IDs associated to a ClientPool
   *
   * @param poolId The ID of the ClientPool
   * @param clientIds The set of client IDs to associate to the ClientPool
   */
  public void setPoolClientIds(String poolId, Set<String> clientIds)
  {
    // A null set means "leave membership alone": neither the pool's set nor the stored rows
    // change. An empty set, in contrast, clears all members.
    if(clientIds != null){
      // The pool must already be in the map. Both callers put the pool there just before calling
      // this.
      ClientPool clientPool = this.clientPools.get(poolId);
      clientPool.setClientIds(clientIds);
      // Membership rows are rewritten rather than diffed. For example, going from {A,B} to {B,C}
      // deletes the rows for A and B and then inserts B and C.
      schedulerApplication.getClientMatterDao().deleteClientPoolClients(poolId);
      for(String clientId : clientIds){
        try{
          // Each insert has its own try, so a StatementException on one client ID is caught and
          // the remaining IDs are still inserted.
          schedulerApplication.getClientMatterDao().addClientPoolIdClientId(poolId, clientId);
        }catch (StatementException e) {}
      }
    }
  }

  /**
   * Get the IDs of all Client Pools that contain the argument Client ID
   * @param clientId The Client ID to search for
   * @return The list of IDs of all Client Pools that contain the argument Client ID
   */
  public List<String> getPoolsContainingClientId(String clientId)
  {
    // Linear scan over every pool, returning IDs in the map's ID order. For example, with pools p1
    // {A,B} and p2 {B}, client B yields [p1, p2] and client C yields an empty list.
    List<String> poolIds = new ArrayList<String>();
    for(ClientPool clientPool : this.clientPools.values()){
      if(clientPool.getClientIds().contains(clientId)){
        poolIds.add(clientPool.getId());
      }
    }

    return poolIds;
  }

  /**
   * Get the list of all Client Pools that contain the argument Client ID
   * @param clientId The Client ID to search for
   * @return The list of all Client Pools that contain the argument Client ID
   */
  public List<ClientPool> getClientPoolsContainingClientId(String clientId)
  {
    // Same scan as getPoolsContainingClientId, but the list holds the map's own pool objects
    // rather than copies of them.
    List<ClientPool> pools = new ArrayList<ClientPool>();
    for(ClientPool clientPool : this.clientPools.values()){
      if(clientPool.getClientIds().contains(clientId)){
        pools.add(clientPool);
      }
    }

    return pools;
  }

  /**
   * Gets a ClientPool instance by ID
   *
   * @param id The ID of the ClientPool to retrieve
   * @return The ClientPool instance having the specified ID
   */
  public ClientPool getClientPool(String id)
  {
    // Returns the stored instance itself, or null for an unknown ID.
    return this.clientPools.get(id);
  }

  /**
   * Gets the list of ClientPool instances defined in the Scheduler
   *
   * @return The list of client pools known by the Scheduler
   */
  public List<ClientPool> getClientPools()
  {
    // Returns every pool with no permission filtering, sorted case-insensitively by name. For
    // example, "beta", "Alpha" and "gamma" come back as Alpha, beta, gamma.
    List<ClientPool> allowedClientPools = new ArrayList<ClientPool>();
    allowedClientPools.addAll(this.clientPools.values());
    allowedClientPools.sort(Comparator.comparing(ClientPool::getName, String.CASE_INSENSITIVE_ORDER));

    return allowedClientPools;
  }

  /**
   * Get Client Pools
   *
   * @param user The logged-in user
   * @param request The servlet request used to obtain the IP address of the client
   * @return The list of client Pools
   */
  @Operation(tags       = "Clients",
         operationId    = "GetClientPools",
         summary        = "Get Client Pools",
         description    = "Get full information of all client pools",
         responses      = {@ApiResponse(description = "The list of client pools",
                                      content = @Content(array = @ArraySchema(schema = @Schema(implementation = ClientPool.class))))})
  @SecurityRequirement(name = "Bearer_Token")
  @GET
  public Response getClientPools(@Parameter(hidden = true) @Auth BearerUser user,
                                 @Parameter(hidden = true) @Context HttpServletRequest request)
  {
    // The guard avoids building the debug message when debug logging is off.
    if(LOGGER.isDebugEnabled()) {
      LOGGER.debug("Received request to list client Pools");
    }

    schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER_STANDARD);

    // The CLIENT_POOLS timestamp changes whenever a write below resets that key, so it acts as a
    // version for the whole pool list.
    long lastModified = ResponseCache.getInstance().getLastModified(CacheKey.CLIENT_POOLS, "");
    try{
      // The cached path is keyed by the request and the caller's short session ID, because the
      // list is filtered per user. When the cache cannot answer it throws CacheException, and the
      // catch block builds the list.
      return ResponseCache.getInstance().getResponse(lastModified, request, user.getShortSessionId());
    }catch(CacheException e){
      List<ClientPool> allowedClientPools = new ArrayList<ClientPool>();
      // Permissions are computed per pool for this user, and only pools granting VIEW go into the
      // reply.
      for(ClientPool clientPool : this.clientPools.values()){
        ClientPool result = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, clientPool);
        if(result.getUserPermissions().contains(Permission.VIEW)){
          allowedClientPools.add(result);
        }
      }
      // Unlike the unfiltered getClientPools(), this list is ordered by SortingUtils rather than a
      // case-insensitive comparator.
      SortingUtils.sortList(allowedClientPools, ClientPool::getName);

      // The ETag joins the list version and the session, so the same list seen by two sessions
      // gets two tags. For example, version 42 and session "ab" give "42-ab".
      return Response.status(Response.Status.OK)
        .header("ETag", lastModified + "-" + user.getShortSessionId())
        .type(MediaType.APPLICATION_JSON_TYPE)
        .entity(allowedClientPools)
        .build();
    }
  }

  /**
   * Add a Client Pool to the list of Client Pools defined in the Scheduler
   *
   * @param user       The logged in user
   * @param clientPool The Client Pool to add to the Scheduler
   * @return The response containing the added ClientPool instance
   */
  @Operation(tags        = "Clients",
             operationId  = "AddClientPool",
             summary      = "Add Client Pool",
             description  = "Add a new client pool",
             responses    = {@ApiResponse(description = "The client pool that was added",
                                          content     = @Content(schema = @Schema(implementation = ClientPool.class))),
                             @ApiResponse(responseCode = "400",
                                          description  = "A client pool with the same name")})
  @SecurityRequirement(name = "Bearer_Token")
  @POST
  @Consumes(MediaType.APPLICATION_JSON)
  public Response addClientPool(@Parameter(hidden=true) @Auth BearerUser user,
                                @Parameter(description = "The client pool to add",
                                           schema      = @Schema(implementation = ClientPoolSubmission.class)) ClientPool clientPool)
  {
    schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER_STANDARD);

    // The pool has no ID yet, so the rights are checked only on the built-in all-pools scope.
    // Either MODIFY or CREATE there is enough.
    Set<Identifier> resourceIdentifiers = new HashSet<Identifier>();
    resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.ALL_CLIENT_POOLS));
    if(!schedulerApplication.getSecurityPolicyUtil().isAnyAllowed(user.getIdentifiers(), resourceIdentifiers, Permission.MODIFY) &&
       !schedulerApplication.getSecurityPolicyUtil().isAnyAllowed(user.getIdentifiers(), resourceIdentifiers, Permission.CREATE)){
      ExceptionUtils.logUserDoesNotHavePermissions(user.toString(), clientPool);
      return ExceptionUtils.toResponse("userDoesNotHavePermissions", (HashMap<String, String>) null, Response.Status.FORBIDDEN);
    }

    // A fresh random ID always replaces any ID sent in the body, so a client cannot choose or
    // overwrite an existing pool's ID.
    clientPool.setId(UidUtils.getRandom());
    clientPool.setDefaults();

    // Strings are trimmed before the blank-name test, so a name of spaces counts as missing and
    // gets a 400.
    FormattingUtils.trimAllStrings(clientPool);
    if(clientPool.getName() == null || clientPool.getName().trim().length() == 0){
      return ExceptionUtils.toResponse("errorAddingClientPool", (HashMap<String, String>) null, Response.Status.BAD_REQUEST);
    }

    // The name comparison is exact and case-sensitive, so "Pool" and "pool" may coexist. Client
    // names, by contrast, are compared ignoring case further down.
    for(ClientPool existingClientPool : this.clientPools.values()){
      if(existingClientPool.getName().equals(clientPool.getName())){
        return ExceptionUtils.toResponse("clientPoolExists", (HashMap<String, String>) null, Response.Status.BAD_REQUEST);
      }
    }

    Map<String, List<String>> allowedParameters = clientPool.getAllowedParameterValues();
    // A TreeMap keeps the allowed-parameter names sorted. If two submitted names normalize to the
    // same name, one value replaces the other.
    Map<String, List<String>> normalizedAllowedParameters = new TreeMap<String, List<String>>();

    if(allowedParameters != null){
      for(String parameterName : allowedParameters.keySet()){
        String normalizedParameterName = FormattingUtils.normalizeParameterName(parameterName);
        // A throwaway parameter with an empty value is built only to ask whether the normalized
        // name has a masked or protected effective type. Such names cannot carry allowed values,
        // so the whole request is refused.
        StaticParameter dummyParameter = new StaticParameter(normalizedParameterName, "");
        if(dummyParameter.isEffectiveTypeMaskedOrProtected()){
          // The anonymous HashMap passes the raw submitted name into the error message.
          return ExceptionUtils.toResponse("unsupportedProtectedParameterValues", new HashMap<String, String>() {{
            put("parameterName", parameterName);
          }}, Response.Status.BAD_REQUEST);
        }else{
          normalizedAllowedParameters.put(normalizedParameterName, allowedParameters.get(parameterName));
        }
      }
    }
    // Always set, even when nothing was sent, so the stored pool holds an empty map rather than
    // null.
    clientPool.setAllowedParameterValues(normalizedAllowedParameters);

    Map<String, String> workflowParameters = clientPool.getWorkflowParameters();
    // A LinkedHashMap keeps the workflow parameters in the order they were submitted, after
    // normalizing their names.
    LinkedHashMap<String, String> normalizedWorkflowParameters = new LinkedHashMap<String, String>();
    if(workflowParameters != null){
      for(String parameterName : workflowParameters.keySet()){
        String normalizedParameterName = FormattingUtils.normalizeParameterName(parameterName);
        normalizedWorkflowParameters.put(normalizedParameterName, workflowParameters.get(parameterName));
      }

      // Runs only when parameters were sent. A non-null reply means a normalized name clashes with
      // a built-in parameter, and that reply is returned unchanged.
      Response errorResponse = schedulerApplication.getLibraryResource().verifyNoBuiltInParameters(normalizedWorkflowParameters.keySet());
      if(errorResponse != null){
        return errorResponse;
      }
    }
    clientPool.setWorkflowParameters(normalizedWorkflowParameters);

    Map<String, String> requiredMetadataHeaders = clientPool.getRequiredMetadataHeaders();
    Map<String, String> normalizedMap = new HashMap<String, String>();
    // Header entries whose key is blank after trimming are dropped; all other keys keep their
    // values.
    if(requiredMetadataHeaders != null){
      for(String key : clientPool.getRequiredMetadataHeaders().keySet()) {
        if (key.trim().length() > 0) {
          normalizedMap.put(key, clientPool.getRequiredMetadataHeaders().get(key));
        }
      }
    }
    clientPool.setRequiredMetadataHeaders(normalizedMap);

    // The conflict check runs on the fully normalized pool before anything is stored. The new
    // pool's ID matches no existing pool, so every stored pool is compared against it.
    Response errorResponse = verifyNoClientPoolParameterConflicts(user, clientPool, iu.getString("ClientPool.Action.Add"));
    if(errorResponse != null){
      return errorResponse;
    }

    Set<String> newClientIds = clientPool.getClientIds();
    // The all-clients MODIFY right covers every member at once. Without it, each listed client
    // needs MODIFY by its own ID, and a single failing client rejects the whole request with 403.
    if(newClientIds != null && newClientIds.size() > 0){
      resourceIdentifiers = new HashSet<Identifier>();
      resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.ALL_CLIENTS));
      if(!schedulerApplication.getSecurityPolicyUtil().isAnyAllowed(user.getIdentifiers(), resourceIdentifiers, Permission.MODIFY)){
        for(String clientId : newClientIds){
          resourceIdentifiers = new HashSet<Identifier>();
          resourceIdentifiers.add(new Identifier(IdentifierType.CLIENT_ID, clientId));
          if(!schedulerApplication.getSecurityPolicyUtil().isAnyAllowed(user.getIdentifiers(), resourceIdentifiers, Permission.MODIFY)){
            ExceptionUtils.logUserDoesNotHavePermissions(user.toString(), clientPool);
            return ExceptionUtils.toResponse("userDoesNotHavePermissions", (HashMap<String, String>) null, Response.Status.FORBIDDEN);
          }
        }
      }
    }

    // The map put must come before setPoolClientIds, which reads the pool back from the map.
    this.clientPools.put(clientPool.getId(), clientPool);
    // The DAO works as an upsert: an update touching zero rows means no row exists yet, so the
    // pool is inserted.
    if(schedulerApplication.getClientMatterDao().updateClientPool(clientPool) == 0)
    {
      schedulerApplication.getClientMatterDao().addClientPool(clientPool);
    }
    setPoolClientIds(clientPool.getId(), clientPool.getClientIds());

    // Resetting the key changes the list version, so the next list request misses the cache and
    // rebuilds.
    ResponseCache.getInstance().resetKeyId(CacheKey.CLIENT_POOLS, "");
    // The reply carries the permissions this caller holds on the new pool.
    ClientPool result = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, clientPool);

    ClientPool eventResult = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, clientPool);
    schedulerApplication.getWebhookWorker().triggerEvent(EventType.Type.CLIENT_POOL_ADDED, eventResult, user.getName());

    return Response.status(Response.Status.OK)
      .type(MediaType.APPLICATION_JSON_TYPE)
      .entity(result)
      .build();
  }

  /**
   * Updates a client pool
   *
   * @param user The logged in user
   * @param clientPoolId The client pool ID
   * @param clientPool New client pool to replace the one identified by the specified ID
   * @return The response containing the updated ClientPool instance
   */
  @Operation(tags          = "Clients",
             operationId   = "UpdateClientPool",
             summary       = "Update Client Pool",
             description   = "Update the client pool with the specified ID",
             responses     = {@ApiResponse(description = "The updated client pool",
                                           content     = @Content(schema = @Schema(implementation = ClientPool.class)))})
  @SecurityRequirement(name = "Bearer_Token")
  @Path("/{clientPoolId}")
  @PUT
  public Response updateClientPool(@Parameter(hidden = true) @Auth BearerUser user,
                                   @Parameter(description = "The ID of the client pool to update")
                                   @PathParam("clientPoolId") String clientPoolId,
                                   @Parameter(description = "The information to update the client pool with",
                                              schema      = @Schema(implementation = ClientPoolSubmission.class)) ClientPool clientPool)
  {
    schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER_STANDARD);

    Set<Identifier> resourceIdentifiers = new HashSet<Identifier>();
    resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.ALL_CLIENT_POOLS));
    resourceIdentifiers.add(new Identifier(IdentifierType.CLIENT_POOL_ID, clientPoolId));
    // MODIFY is remembered separately because MODIFY_CHILDREN alone also passes this gate. Such a
    // caller may then only resend unchanged name, description, allowed values and headers, while
    // workflow parameters and membership stay open to them, subject to the per-client checks.
    boolean canModifyPool = schedulerApplication.getSecurityPolicyUtil().isAnyAllowed(user.getIdentifiers(), resourceIdentifiers, Permission.MODIFY);
    if(!canModifyPool && !schedulerApplication.getSecurityPolicyUtil().isAnyAllowed(user.getIdentifiers(), resourceIdentifiers, Permission.MODIFY_CHILDREN)){
      ExceptionUtils.logUserDoesNotHavePermissions(user.toString(), clientPool);
      return ExceptionUtils.toResponse("userDoesNotHavePermissions", (HashMap<String, String>) null, Response.Status.FORBIDDEN);
    }

    // Pools are looked up by the ID in the path; an unknown ID gives 400 rather than 404.
    ClientPool originalClientPool = this.clientPools.get(clientPoolId);
    if(originalClientPool == null){
      return ExceptionUtils.toResponse("invalidClientPoolId", (HashMap<String, String>) null, Response.Status.BAD_REQUEST);
    }

    // Edits go to a clone, and the map entry is replaced only by the final put. So any request
    // that returns early never reaches that put, and the map keeps its pool.
    originalClientPool = originalClientPool.clone();
    FormattingUtils.trimAllStrings(clientPool);
    // The path ID overrides any ID in the body. This lets the conflict check below skip the pool's
    // own stored entry.
    clientPool.setId(originalClientPool.getId());

    // The check runs against the submitted body as sent, with the path ID applied, before its
    // fields are merged into the clone.
    Response errorResponse = verifyNoClientPoolParameterConflicts(user, clientPool, iu.getString("ClientPool.Action.Update"));
    if(errorResponse != null){
      return errorResponse;
    }

    // A null name means "keep the current name". The duplicate scan skips this pool's own ID, so
    // resending the current name is accepted.
    if(clientPool.getName() != null){
      for(ClientPool existingClientPool : this.clientPools.values()){
        if(existingClientPool.getId().equals(clientPoolId)) {
          continue;
        }

        if(clientPool.getName().equals(existingClientPool.getName())){
          return ExceptionUtils.toResponse("clientPoolSameNameExists", (HashMap<String, String>) null, Response.Status.BAD_REQUEST);
        }
      }

      // A MODIFY_CHILDREN-only caller may resend the same name but gets 403 for any change to it.
      if(!canModifyPool && !originalClientPool.getName().equals(clientPool.getName())){
        ExceptionUtils.logUserDoesNotHavePermissions(user.toString(), clientPool);
        return ExceptionUtils.toResponse("userDoesNotHavePermissions", (HashMap<String, String>) null, Response.Status.FORBIDDEN);
      }
      originalClientPool.setName(clientPool.getName());
    }

    // Same rule as for the name: null keeps the description, and a change needs full MODIFY.
    if(clientPool.getDescription() != null){
      if(!canModifyPool && !originalClientPool.getDescription().equals(clientPool.getDescription())){
        ExceptionUtils.logUserDoesNotHavePermissions(user.toString(), clientPool);
        return ExceptionUtils.toResponse("userDoesNotHavePermissions", (HashMap<String, String>) null, Response.Status.FORBIDDEN);
      }
      originalClientPool.setDescription(clientPool.getDescription());
    }

    if(clientPool.getAllowedParameterValues() != null){
      Map<String, List<String>> allowedParameters = clientPool.getAllowedParameterValues();
      // Same normalization and protected-type rejection as when adding a pool. The result replaces
      // the stored map completely, so any name left out of the submission is removed.
      Map<String, List<String>> normalizedAllowedParameters = new TreeMap<String, List<String>>();

      if(allowedParameters != null){
        for(String parameterName : allowedParameters.keySet()){
          String normalizedParameterName = FormattingUtils.normalizeParameterName(parameterName);
          StaticParameter dummyParameter = new StaticParameter(normalizedParameterName, "");
          if(dummyParameter.isEffectiveTypeMaskedOrProtected()){
            return ExceptionUtils.toResponse("unsupportedProtectedParameterValues", new HashMap<String, String>() {{
              put("parameterName", parameterName);
            }}, Response.Status.BAD_REQUEST);
          }else{
            normalizedAllowedParameters.put(normalizedParameterName, allowedParameters.get(parameterName));
          }
        }
      }

      // The comparison ignores list order, so a MODIFY_CHILDREN-only caller who reorders values is
      // not counted as changing them.
      if(!canModifyPool && !sameAllowedParameterValues(originalClientPool.getAllowedParameterValues(), normalizedAllowedParameters)){
        ExceptionUtils.logUserDoesNotHavePermissions(user.toString(), clientPool);
        return ExceptionUtils.toResponse("userDoesNotHavePermissions", (HashMap<String, String>) null, Response.Status.FORBIDDEN);
      }
      originalClientPool.setAllowedParameterValues(normalizedAllowedParameters);
    }

    // The clone's status is reset before the remaining fields are merged into it.
    originalClientPool.getStatus().reset();

    if(clientPool.getWorkflowParameters() != null){
      LinkedHashMap<String, String> originalWorkflowParameters = originalClientPool.getWorkflowParameters();
      LinkedHashMap<String, String> updatedWorkflowParameters = clientPool.getWorkflowParameters();

      // Retrieve existing workflow parameters values
      for(String parameterName : new ArrayList<String>(updatedWorkflowParameters.keySet()))
      {
        String normalizedParameterName = FormattingUtils.normalizeParameterName(parameterName);
        String parameterValue = updatedWorkflowParameters.get(parameterName);
        // A null value means "keep the stored value". For example, if the submission has key k
        // mapped to null, the entry stored under the normalized form of k is taken from the
        // original. Keys with values are left as sent.
        if(parameterValue == null)
        {
          updatedWorkflowParameters.put(normalizedParameterName, originalWorkflowParameters.get(normalizedParameterName));
        }
      }

      Response errorParameterResponse = schedulerApplication.getLibraryResource().verifyNoBuiltInParameters(updatedWorkflowParameters.keySet());
      if(errorParameterResponse != null)
      {
        return errorParameterResponse;
      }

      // The submitted map replaces the stored one completely, so parameters left out of the body
      // are removed.
      originalClientPool.setWorkflowParameters(updatedWorkflowParameters);
    }

    if(clientPool.getRequiredMetadataHeaders() != null){
      Map<String, String> normalizedMap = new HashMap<String, String>();
      for(String key : clientPool.getRequiredMetadataHeaders().keySet()) {
        // As when adding, blank header keys are dropped before the comparison and before the
        // headers are stored.
        if (key.trim().length() > 0) {
          normalizedMap.put(key, clientPool.getRequiredMetadataHeaders().get(key));
        }
      }
      if(!canModifyPool && !sameHeaders(originalClientPool.getRequiredMetadataHeaders(), normalizedMap)){
        ExceptionUtils.logUserDoesNotHavePermissions(user.toString(), clientPool);
        return ExceptionUtils.toResponse("userDoesNotHavePermissions", (HashMap<String, String>) null, Response.Status.FORBIDDEN);
      }
      originalClientPool.setRequiredMetadataHeaders(normalizedMap);
    }

    // When the body has no client set, the original set is used, so no membership change is
    // detected.
    Set<String> newClientIds = clientPool.getClientIds() != null ? clientPool.getClientIds() : originalClientPool.getClientIds();
    Set<String> originalClientIds = originalClientPool.getClientIds();
    // Collects the symmetric difference between the old and new members. For example, original
    // {A,B} and new {B,C} give {A,C}: every client being added or removed needs MODIFY.
    Set<String> modifiedClientIds = new HashSet<String>();
    for(String clientId : newClientIds){
      if(!originalClientIds.contains(clientId)){
        modifiedClientIds.add(clientId);
      }
    }
    for(String clientId : originalClientIds){
      if(!newClientIds.contains(clientId)){
        modifiedClientIds.add(clientId);
      }
    }

    resourceIdentifiers = new HashSet<Identifier>();
    resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.ALL_CLIENTS));
    // The all-clients MODIFY right skips the per-client loop entirely; otherwise one changed
    // client without MODIFY rejects the whole update.
    if(!schedulerApplication.getSecurityPolicyUtil().isAnyAllowed(user.getIdentifiers(), resourceIdentifiers, Permission.MODIFY)){
      for(String clientId : modifiedClientIds){
        resourceIdentifiers = new HashSet<Identifier>();
        resourceIdentifiers.add(new Identifier(IdentifierType.CLIENT_ID, clientId));
        if(!schedulerApplication.getSecurityPolicyUtil().isAnyAllowed(user.getIdentifiers(), resourceIdentifiers, Permission.MODIFY)){
          ExceptionUtils.logUserDoesNotHavePermissions(user.toString(), clientPool);
          return ExceptionUtils.toResponse("userDoesNotHavePermissions", (HashMap<String, String>) null, Response.Status.FORBIDDEN);
        }
      }
    }
    this.clientPools.put(clientPoolId, originalClientPool);
    // This uses the body's set, not the fallback from above. A null set therefore leaves the
    // clone's members and the stored rows untouched.
    setPoolClientIds(clientPoolId, clientPool.getClientIds());

    // Same update-or-insert pattern as when adding a pool.
    if(schedulerApplication.getClientMatterDao().updateClientPool(originalClientPool) == 0)
    {
      schedulerApplication.getClientMatterDao().addClientPool(originalClientPool);
    }

    ResponseCache.getInstance().resetKeyId(CacheKey.CLIENT_POOLS, "");
    ResponseCache.getInstance().resetKeyId(CacheKey.CLIENT_POOL, clientPoolId);
    // Membership changes affect the client and matter listings, so their cache keys are reset
    // along with the pool keys.
    ResponseCache.getInstance().resetKeyId(CacheKey.CLIENTS, "");
    ResponseCache.getInstance().resetKeyId(CacheKey.CLIENTS_ENABLED, "");
    ResponseCache.getInstance().resetKeyId(CacheKey.MATTERS, "");
    ResponseCache.getInstance().resetKeyId(CacheKey.CLIENT_MATTERS_ENABLED, "");
    ClientPool result = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, originalClientPool);

    ClientPool eventResult = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, originalClientPool);
    schedulerApplication.getWebhookWorker().triggerEvent(EventType.Type.CLIENT_POOL_MODIFIED, eventResult, user.getName());

    return Response.status(Response.Status.OK)
      .type(MediaType.APPLICATION_JSON_TYPE)
      .entity(result)
      .build();
  }

  /**
   * Checks if two required headers lists are the same
   *
   * @param ap1 One list of required metadata headers
   * @param ap2 The other list of required metadata headers
   */
  private boolean sameHeaders(Map<String, String> ap1, Map<String, String> ap2){
    // Two null maps are equal and exactly one null is unequal. After that, equal sizes plus every
    // key of the first map holding an equal value in the second means the maps match. For example,
    // {x:1} vs {x:1} is true and {x:1} vs {y:1} is false.
    if(ap1 == null && ap2 == null){
      return true;
    }else if(ap1 == null || ap2 == null){
      return false;
    }

    if(ap1.keySet().size() != ap2.keySet().size()){
      return false;
    }

    for(String key1 : ap1.keySet()){
      String v1 = ap1.get(key1);

      String v2 = ap2.get(key1);
      if(v2 == null){
        return false;
      }

      if(!v1.equals(v2)){
        return false;
      }
    }

    return true;
  }

  /**
   * Checks if two allowed parameter value lists are the same
   *
   * @param ap1 One list of allowed parameter values
   * @param ap2 The other list of allowed parameter values
   */
  private boolean sameAllowedParameterValues(Map<String, List<String>> ap1, Map<String, List<String>> ap2){
    // Same null and size rules as sameHeaders, but each pair of lists is compared as sorted
    // copies, so order is ignored and duplicates still count. For example, [a,b] vs [b,a] is true
    // and [a,a] vs [a,b] is false.
    if(ap1 == null && ap2 == null){
      return true;
    }else if(ap1 == null || ap2 == null){
      return false;
    }

    if(ap1.keySet().size() != ap2.keySet().size()){
      return false;
    }

    for(String key1 : ap1.keySet()){
      List<String> list1 = ap1.get(key1);

      List<String> list2 = ap2.get(key1);
      if(list2 == null){
        return false;
      }

      if(list1.size() != list2.size()){
        return false;
      }

      // Sorting copies leaves the caller's lists in their original order.
      List<String> list1Sorted = new ArrayList<String>(list1);
      list1Sorted.sort(String::compareTo);

      List<String> list2Sorted = new ArrayList<String>(list2);
      list2Sorted.sort(String::compareTo);

      for(int i = 0; i < list1Sorted.size(); i++) {
        if (!list1Sorted.get(i).equals(list2Sorted.get(i))) {
          return false;
        }
      }
    }

    return true;
  }

  /**
   * Add an existing client into an existing client pool
   *
   * @param user The logged in user
   * @param clientPoolId The client pool ID in which to add the existing client
   * @param clientId The ID of the existing client to add into the existing client pool
   * @return The response containing the updated ClientPool instance
   */
  @Operation(tags          = "Clients",
             operationId   = "AddClientToClientPool",
             summary       = "Add Client to Client Pool",
             description   = "Add the existing client with the specified ID to the client pool with the specified ID",
             responses     = {@ApiResponse(description = "The updated client pool",
                                           content     = @Content(schema = @Schema(implementation = ClientPool.class)))})
  @SecurityRequirement(name = "Bearer_Token")
  @Path("/{clientPoolId}/client/{clientId}")
  @PUT
  public Response addClientToClientPool(@Parameter(hidden = true) @Auth BearerUser user,
                         @Parameter(description = "The ID of the client pool to update")
                         @PathParam("clientPoolId") String clientPoolId,
                         @Parameter(description = "The ID of the client to add")
                         @PathParam("clientId") String clientId)
  {
    schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER_STANDARD);

    Set<Identifier> resourceIdentifiers = new HashSet<Identifier>();
    resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.ALL_CLIENT_POOLS));
    resourceIdentifiers.add(new Identifier(IdentifierType.CLIENT_POOL_ID, clientPoolId));
    // The same gate as a pool update: MODIFY or MODIFY_CHILDREN on either the all-pools scope or
    // this pool's ID.
    if(!schedulerApplication.getSecurityPolicyUtil().isAnyAllowed(user.getIdentifiers(), resourceIdentifiers, Permission.MODIFY) &&
       !schedulerApplication.getSecurityPolicyUtil().isAnyAllowed(user.getIdentifiers(), resourceIdentifiers, Permission.MODIFY_CHILDREN))
    {
      ExceptionUtils.logUserDoesNotHavePermissions(user.toString(), clientPoolId + " " + clientId);
      return ExceptionUtils.toResponse("userDoesNotHavePermissions", (HashMap<String, String>) null, Response.Status.FORBIDDEN);
    }

    ClientPool originalClientPool = this.clientPools.get(clientPoolId);
    if(originalClientPool == null){
      return ExceptionUtils.toResponse("invalidClientPoolId", (HashMap<String, String>) null, Response.Status.BAD_REQUEST);
    }

    // This fetches the same map instance as originalClientPool above, so changes to either are the
    // same change.
    ClientPool clientPool = this.clientPools.get(clientPoolId);
    // Adding a client that is already a member is a no-op. It returns 200 with no body, resets no
    // cache and fires no event.
    if(clientPool.getClientIds().contains(clientId)){
      return Response.status(Response.Status.OK)
        .type(MediaType.APPLICATION_JSON_TYPE)
        .build();
    }

    // The conflict check runs on a clone carrying the extra client, so it sees the pool as it
    // would be after the addition.
    ClientPool clonedClientPool = clientPool.clone();
    clonedClientPool.getClientIds().add(clientId);
    Response errorResponse = verifyNoClientPoolParameterConflicts(user, clonedClientPool, iu.getString("ClientPool.Action.AddClient"));
    if(errorResponse != null){
      return errorResponse;
    }

    // The live set gains the client and only that one join row is inserted; existing rows are not
    // rewritten. A StatementException from the insert is caught and the request still succeeds.
    clientPool.getClientIds().add(clientId);
    try{
      schedulerApplication.getClientMatterDao().addClientPoolIdClientId(clientPoolId, clientId);
    }catch(StatementException e) {}

    ResponseCache.getInstance().resetKeyId(CacheKey.CLIENT_POOLS, "");
    ResponseCache.getInstance().resetKeyId(CacheKey.CLIENT_POOL, clientPoolId);
    ResponseCache.getInstance().resetKeyId(CacheKey.CLIENTS, "");
    ResponseCache.getInstance().resetKeyId(CacheKey.CLIENTS_ENABLED, "");
    ResponseCache.getInstance().resetKeyId(CacheKey.MATTERS, "");
    ResponseCache.getInstance().resetKeyId(CacheKey.CLIENT_MATTERS_ENABLED, "");
    // Because originalClientPool is the live instance, the reply and the event both show the new
    // member.
    ClientPool result = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, originalClientPool);

    ClientPool eventResult = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, originalClientPool);
    schedulerApplication.getWebhookWorker().triggerEvent(EventType.Type.CLIENT_POOL_MODIFIED, eventResult, user.getName());

    return Response.status(Response.Status.OK)
      .type(MediaType.APPLICATION_JSON_TYPE)
      .entity(result)
      .build();
  }

  /**
   * Adds a new client to the scheduler and to a client pool
   *
   * @param user The logged-in user
   * @param request The servlet request used to get the IP address of the client
   * @param clientPoolId The ID identifying the client pool in which to add a new client
   * @param client The new client to add to the scheduler, and to the client pool in which to add a new client
   * @return The built response
   */
  @Operation(tags          = "Clients",
             operationId   = "AddClientInClientPool",
             summary       = "Add Client in Client Pool",
             description   = "Add a new client in a client pool",
             responses     = {@ApiResponse(description = "The client that was added",
                                           content     = @Content(schema = @Schema(implementation = Client.class))),
                              @ApiResponse(responseCode = "400",
                                           description  = "Client name is missing, or a client with the same name already exists")})
  @SecurityRequirement(name = "Bearer_Token")
  @Path("/{clientPoolId}/client")
  @POST
  public Response addClientInClientPool(@Parameter(hidden=true) @Auth BearerUser user,
                                        @Parameter(hidden = true) @Context HttpServletRequest request,
                                        @Parameter(description = "The ID of the client pool in which to add the client")
                                        @PathParam("clientPoolId") String clientPoolId,
                                        @Parameter(description = "The client to add",
                                                   schema      = @Schema(implementation = ClientSubmission.class)) Client client)
  {
    schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER_STANDARD);

    Set<Identifier> resourceIdentifiers = new HashSet<Identifier>();
    resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.ALL_CLIENT_POOLS));
    resourceIdentifiers.add(new Identifier(IdentifierType.CLIENT_POOL_ID, clientPoolId));
    if(!schedulerApplication.getSecurityPolicyUtil().isAnyAllowed(user.getIdentifiers(), resourceIdentifiers, Permission.MODIFY) &&
       !schedulerApplication.getSecurityPolicyUtil().isAnyAllowed(user.getIdentifiers(), resourceIdentifiers, Permission.MODIFY_CHILDREN))
    {
      ExceptionUtils.logUserDoesNotHavePermissions(user.toString(), clientPoolId);
      return ExceptionUtils.toResponse("userDoesNotHavePermissions", (HashMap<String, String>) null, Response.Status.FORBIDDEN);
    }

    // An empty name is refused here. The duplicate check that follows compares names ignoring case
    // across every client the DAO returns, so "Acme" blocks "acme".
    if(client.getName() == null || client.getName().length() == 0){
      return ExceptionUtils.toResponse("clientNameMissing", (HashMap<String, String>) null);
    }

    for(Client existingClient : schedulerApplication.getClientMatterDao().getClients()){
      if(existingClient.getName().equalsIgnoreCase(client.getName())) {
        return ExceptionUtils.toResponse("clientNameInvalid", (HashMap<String, String>) null);
      }
    }

    // The client is created first. Adding it to the pool then goes through addClientToClientPool,
    // which repeats the licence and permission checks and runs the conflict check.
    Client result = schedulerApplication.getClientResource().addClientInternal(user, client, ResourceUtils.getRemoteIpAddresses(request));
    Response poolResponse = addClientToClientPool(user, clientPoolId, result.getId());
    // A non-OK reply from the pool step is returned as is, in place of the new client.
    if(poolResponse.getStatus() != Response.Status.OK.getStatusCode()){
      return poolResponse;
    }

    // On success the reply carries the new client, not the pool.
    return Response.status(Response.Status.OK)
      .type(MediaType.APPLICATION_JSON_TYPE)
      .entity(result)
      .build();
  }

  /**
   * Deletes a ClientPool instance from the Scheduler
   *
   * @param user The logged in user
   * @param clientPoolId The client pool ID
   * @return The status of the operation
   */
  @Operation(tags         = "Clients",
             operationId  = "DeleteClientPool",
             summary      = "Delete Client Pool",
             description  = "Delete the client pool with the specified ID",
             responses    = {@ApiResponse(description = "The deletion status",
                                          content     = @Content(schema = @Schema(implementation = ResponseStatus.class))),
                             @ApiResponse(responseCode = "404",
                                          description  = "Cannot find client pool with the specified ID")})
  @SecurityRequirement(name = "Bearer_Token")
  @Path("/{clientPoolId}")
  @DELETE
  public Response deleteClientPool(@Parameter(hidden = true) @Auth BearerUser user,
                                   @Parameter(description = "The ID of the client pool to delete")
                                   @PathParam("clientPoolId") String clientPoolId)
  {
    schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER_STANDARD);

    Set<Identifier> resourceIdentifiers = new HashSet<Identifier>();
    resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.ALL_CLIENT_POOLS));
    resourceIdentifiers.add(new Identifier(IdentifierType.CLIENT_POOL_ID, clientPoolId));
    // Deletion needs full MODIFY; MODIFY_CHILDREN is not enough here.
    if(!schedulerApplication.getSecurityPolicyUtil().isAnyAllowed(user.getIdentifiers(), resourceIdentifiers, Permission.MODIFY)){
      ExceptionUtils.logUserDoesNotHavePermissions(user.toString(), clientPoolId);
      return ExceptionUtils.toResponse("userDoesNotHavePermissions", (HashMap<String, String>) null, Response.Status.FORBIDDEN);
    }

    ClientPool clientPool = this.clientPools.get(clientPoolId);
    // A pool that still has members gives 400; its clients must be removed before it can be
    // deleted.
    if(clientPool != null && clientPool.getClientIds().size() > 0)
    {
      return Response.status(Response.Status.BAD_REQUEST)
        .type(MediaType.APPLICATION_JSON_TYPE)
        .entity(new TranslationResponseStatus("cannotDeleteClientPool"))
        .build();
    }

    // The map removal and both DAO deletes run before the null test, so the 404 for an unknown ID
    // comes after the store has been asked to delete that ID.
    ClientPool deletedClientPool = this.clientPools.remove(clientPoolId);
    schedulerApplication.getClientMatterDao().deleteClientPool(clientPoolId);
    schedulerApplication.getClientMatterDao().deleteClientPoolClients(clientPoolId);

    if(deletedClientPool == null){
      return ExceptionUtils.toResponse("clientPoolNotFound", new HashMap<String, String>(){{put("clientPoolId", clientPoolId);}}, Response.Status.NOT_FOUND);
    }

    ResponseCache.getInstance().resetKeyId(CacheKey.CLIENT_POOLS, "");
    ResponseCache.getInstance().resetKeyId(CacheKey.CLIENT_POOL, clientPoolId);
    ResponseCache.getInstance().resetKeyId(CacheKey.CLIENTS, "");
    ResponseCache.getInstance().resetKeyId(CacheKey.CLIENTS_ENABLED, "");
    ResponseCache.getInstance().resetKeyId(CacheKey.MATTERS, "");
    ResponseCache.getInstance().resetKeyId(CacheKey.CLIENT_MATTERS_ENABLED, "");
    // The event carries the removed pool object with the caller's permissions.
    ClientPool eventResult = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, deletedClientPool);
    schedulerApplication.getWebhookWorker().triggerEvent(EventType.Type.CLIENT_POOL_DELETED, eventResult, user.getName());

    return Response.status(Response.Status.OK)
      .type(MediaType.APPLICATION_JSON_TYPE)
      .entity(new TranslationResponseStatus("resourcePoolDeleted"))
      .build();
  }

  /**
   * Verifies that the current client pool's parameters do not conflict with another client pool
   * that contains the same client
   *
   * @param user The logged-in user
   * @param clientPoolId The client pool having received parameters modification
   * @param action The action that would trigger verifying for client pool parameter conflicts
   * @return null if no such conflict is detected, or the appropriate response if the client pool's
   * parameters are found to be in conflict with another client pool
   */
  public Response verifyNoClientPoolParameterConflicts(BearerUser user, String clientPoolId, String action)
  {
    // An unknown pool ID counts as "no conflict", so this returns null.
    ClientPool modifiedClientPool = this.clientPools.get(clientPoolId);
    if(modifiedClientPool == null){
      return null;
    }

    return verifyNoClientPoolParameterConflicts(user, modifiedClientPool, action);
  }

  /**
   * Verifies that the current client pool's parameters do not conflict with another client pool
   * that contains the same client
   *
   * @param user The logged-in user
   * @param modifiedClientPool The client pool having received parameters modification
   * @param action The action that would trigger verifying for client pool parameter conflicts
   * @return null if no such conflict is detected, or the appropriate response if the client pool's
   * parameters are found to be in conflict with another client pool
   */
  public Response verifyNoClientPoolParameterConflicts(BearerUser user, ClientPool modifiedClientPool, String action)
  {
    List<String> messages = getClientPoolParameterConflicts(user, modifiedClientPool);
    // Up to ten messages go into the response as they are. For example, 13 messages give the first
    // ten plus a line reporting 3 omitted. Because subList is a view backed by messages, adding to
    // it inserts that line at index 10.
    if(messages.size() > 0){
      Map<String, String> properties = new HashMap<String, String>();
      properties.put("performedAction", action);

      if(messages.size() <= 10){
        properties.put("conflictingPoolParameters", String.join("\n",messages));
      }else{
        List<String> trimmedMessages = messages.subList(0, 10);
        trimmedMessages.add("\n" + iu.getNumeralFormattedString("ClientPool.OmittedMessage", messages.size()-10));
        properties.put("conflictingPoolParameters", String.join("\n",trimmedMessages));
      }

      return ExceptionUtils.toResponse("clientPoolConflictingParameters", properties);
    }

    return null;
  }

  /**
   * Verifies that the client pools containing the specified client have no conflicting parameters
   *
   * @param user The logged-in user
   * @param clientId The ID of the job's client
   * @return null if no conflict is detected, otherwise the error response
   */
  public Response verifyJobNoClientPoolParameterConflicts(BearerUser user, String clientId)
  {
    // A job without a client cannot meet pool parameters, so there is nothing to check.
    if(clientId == null) {
      return null;
    }

    List<String> messages = new ArrayList<String>();

    String clientName = schedulerApplication.getClientResource().getClientName(user, clientId);
    // Each pool containing the client is checked against all other pools. Only the client's name
    // goes into the reply, not the individual messages.
    List<ClientPool> jobClientPools = getClientPoolsContainingClientId(clientId);
    for(ClientPool clientPool : jobClientPools)
    {
      messages.addAll(getClientPoolParameterConflicts(user, clientPool));
    }

    if(messages.size() > 0){
      Map<String, String> properties = new HashMap<String, String>();
      properties.put("clientName", clientName);
      return ExceptionUtils.toResponse("jobClientPoolConflictingParameters", properties);
    }

    return null;
  }

  /**
   * Gets the list of client pool parameter string conflicts
   *
   * @param user The logged-in user
   * @param modifiedClientPool The client pool to scan for conflicts
   * @return The list of conflicts found in the specified client pool
   */
  public List<String> getClientPoolParameterConflicts(BearerUser user, ClientPool modifiedClientPool)
  {
    List<String> messages = new ArrayList<String>();

    if(modifiedClientPool != null){
      Set<String> modifiedClientPoolClientIds = modifiedClientPool.getClientIds();

      Set<String> modifiedClientPoolWorkflowParametersNames = new HashSet<String>();
      if(modifiedClientPool.getWorkflowParameters() != null) {
        modifiedClientPoolWorkflowParametersNames.addAll(modifiedClientPool.getWorkflowParameters().keySet());
      }

      // With no workflow parameter names or no members on the pool being checked, no other pool
      // can clash, so an empty list comes back.
      if(modifiedClientPoolWorkflowParametersNames.size() == 0 || modifiedClientPoolClientIds == null || modifiedClientPoolClientIds.size() == 0){
        // If either there are no parameters to compare, or no clients to compare, there cannot be any conflicts
        return messages;
      }

      for(ClientPool clientPool : this.clientPools.values()){
        // The pool is skipped by ID, not by reference. This is why callers pass clones and bodies
        // that carry the stored pool's ID.
        if(clientPool.getId().equals(modifiedClientPool.getId())){
          continue;
        }

        if(clientPool.getClientIds() != null && clientPool.getWorkflowParameters() != null){
          Set<String> clientPoolSameClients = new HashSet<String>(clientPool.getClientIds());
          // The intersection of members is taken on a copy, so the other pool's own set is not
          // changed.
          clientPoolSameClients.retainAll(modifiedClientPoolClientIds);

          Set<String> conflictingParameters = new HashSet<String>(modifiedClientPoolWorkflowParametersNames);
          // Parameter names shared by both pools are found by intersecting the checked pool's
          // names with the other pool's keys.
          conflictingParameters.retainAll(clientPool.getWorkflowParameters().keySet());

          // A conflict needs at least one shared client and one shared parameter name. One message
          // is produced per (parameter, shared client) pair; for example, two shared names and
          // three shared clients give six messages.
          if(clientPoolSameClients.size() > 0 && conflictingParameters.size() > 0){
            String clientPoolName = getClientPoolName(user, clientPool);

            // The message names the other pool only when the caller may view it. Otherwise a
            // shorter template without the pool is used, and the pool name falls back to the
            // generic "other" text.
            boolean canViewClientPool = canViewClientPool(user, clientPool);
            for(String parameterName : conflictingParameters){
              for(String clientId : clientPoolSameClients){
                String clientName = schedulerApplication.getClientResource().getClientName(user, clientId);
                if(canViewClientPool){
                  messages.add("  • " + iu.getFormattedString("ClientPool.ConflictingParametersDetailed", parameterName, clientPoolName, clientName));
                }else{
                  messages.add("  • " + iu.getFormattedString("ClientPool.ConflictingParameters", parameterName, clientName));
                }
              }
            }
          }
        }
      }
    }

    return messages;
  }

  /**
   * Checks whether the specified user is allowed to view the specified client pool
   */
  private boolean canViewClientPool(BearerUser user, ClientPool pool)
  {
    // A missing user or pool counts as not viewable.
    if(user == null || pool == null)
    {
      return false;
    }
    // Permissions are computed for this user on this pool, and VIEW among them decides visibility.
    Set<Permission> permissions = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, pool).getUserPermissions();
    return permissions.contains(Permission.VIEW);
  }

  /**
   * Gets the name of a client pool, displaying the actual name if the user is allowed to view the
   * client pool; otherwise displaying an "other" word
   */
  private String getClientPoolName(BearerUser user, ClientPool pool)
  {
    if(canViewClientPool(user, pool)) {
      return pool.getName();
    }
    // The generic "other" label stands in for the name of a pool the caller cannot view.
    return iu.getString("ClientPool.Name.Other");
  }

}
