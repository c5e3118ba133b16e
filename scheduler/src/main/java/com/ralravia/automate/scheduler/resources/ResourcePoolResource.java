/*
 * Serves REST endpoints that list, add, update and delete resource pools, and lets an engine
 * server register itself into a pool. It keeps an in-memory registry of pools that stays in step
 * with the configuration store. The constructor loads the pool from the application configuration
 * first and then the pools held in the store. Each pool loaded or added gets a type-specific
 * worker, kept in a second map under the same pool ID. Handlers check the licence and permissions,
 * change the model, persist it through the configuration DAO, fire a webhook event and record
 * utilization. Engine membership is held both in the model's ID sets and in DAO link rows, and
 * setPoolEnginesIds rewrites both together.
 */
package com.ralravia.automate.scheduler.resources;

import com.ralravia.automate.dropwizard.utils.security.bearer.BearerUser;
import com.ralravia.automate.scheduler.SchedulerApplication;
import com.ralravia.automate.scheduler.utils.TagsUtil;
import com.ralravia.automate.scheduler.workers.AwsResourcePoolWorker;
import com.ralravia.automate.scheduler.workers.AzureResourcePoolWorker;
import com.ralravia.automate.scheduler.workers.LocalResourcePoolWorker;
import com.ralravia.automate.scheduler.workers.ResourcePoolWorker;
import com.ralravia.automate.scheduler.workers.ServerWorker;
import com.ralravia.automate.utils.api.configuration.Setting;
import com.ralravia.automate.utils.api.internal.permission.Permission;
import com.ralravia.automate.utils.api.response.ResponseStatus;
import com.ralravia.automate.utils.api.response.TranslationResponseStatus;
import com.ralravia.automate.utils.exceptions.ServerException;
import com.ralravia.automate.utils.general.ExceptionUtils;
import com.ralravia.automate.utils.general.FormattingUtils;
import com.ralravia.automate.utils.general.InternationalizationUtils;
import com.ralravia.automate.utils.general.ResourceUtils;
import com.ralravia.automate.utils.general.ResponseUtils;
import com.ralravia.automate.utils.general.SerializationUtils;
import com.ralravia.automate.utils.general.SortingUtils;
import com.ralravia.automate.utils.general.UidUtils;
import com.ralravia.automate.utils.licence.ModuleType;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.models.api.engine.Engine;
import com.ralravia.automate.utils.models.api.engine.EngineRole;
import com.ralravia.automate.utils.models.api.general.ConciseObject;
import com.ralravia.automate.utils.models.api.job.Priority;
import com.ralravia.automate.utils.models.api.resourcepool.ResourcePool;
import com.ralravia.automate.utils.models.api.resourcepool.ResourcePoolSubmission;
import com.ralravia.automate.utils.models.api.resourcepool.Type;
import com.ralravia.automate.utils.models.api.securitypolicy.Identifier;
import com.ralravia.automate.utils.models.api.server.Server;
import com.ralravia.automate.utils.models.api.server.ServerSubmission;
import com.ralravia.automate.utils.models.api.user.UserSettings;
import com.ralravia.automate.utils.models.internal.engine.EngineModel;
import com.ralravia.automate.utils.models.internal.event.EventType;
import com.ralravia.automate.utils.models.internal.resourcepool.AutoRegistrationSettings;
import com.ralravia.automate.utils.models.internal.resourcepool.AwsResourcePoolSettings;
import com.ralravia.automate.utils.models.internal.resourcepool.CloudResourcePoolSettings;
import com.ralravia.automate.utils.models.internal.resourcepool.ResourcePoolModel;
import com.ralravia.automate.utils.responsecache.CacheException;
import com.ralravia.automate.utils.responsecache.ResponseCache;
import com.ralravia.automate.utils.security.SecurityUtils;
import com.ralravia.automate.utils.security.policies.BuiltInPrincipalIdentifiers;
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

import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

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

import org.apache.commons.lang3.NotImplementedException;
import org.jdbi.v3.core.statement.StatementException;

/**
 * Every endpoint here consumes and produces JSON, and the paths below are relative to this base.
 * All endpoints read or change the two maps. Any pool ID present in resourcePools is expected to
 * have a worker in resourcePoolWorkers, because updateResourcePool and deletePool fetch the worker
 * by ID without checking it.
 */
@Path("/v1/scheduler/resources/resourcePools")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class ResourcePoolResource {
	private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(ResourcePoolResource.class);
	/**
	 * Localized texts from the "SchedulerText" bundle, used for pool status errors,
	 * engine-eligibility errors and the description given to self-registered servers.
	 */
	private InternationalizationUtils iu = InternationalizationUtils.getInstance("SchedulerText");
	
	/**
	 * Gives access to the configuration, the configuration DAO, licence checks, security policy
	 * evaluation, the webhook worker and the other resources this class calls.
	 */
	private SchedulerApplication schedulerApplication;
	
	/**
	 * Keyed by pool ID. As a TreeMap it iterates in ID order, and every public listing then
	 * re-sorts the results by name.
	 */
	private Map<String, ResourcePoolModel> resourcePools;
	/**
	 * Keyed by pool ID. Entries are created only by addPoolWorker, and an existing entry is
	 * overwritten when a pool with the same ID gets a new worker.
	 */
	private Map<String, ResourcePoolWorker> resourcePoolWorkers;
	
	/**
	 * The order matters: the configured pool is registered first, so a store pool with the same ID
	 * overwrites both its map entry and its worker. Both maps must exist before either loader
	 * runs.
	 */
	public ResourcePoolResource(SchedulerApplication schedulerApplication) {
		this.schedulerApplication = schedulerApplication;
		this.resourcePools = new TreeMap<String, ResourcePoolModel>();
		this.resourcePoolWorkers = new HashMap<String, ResourcePoolWorker>();
		
		initializeResourcePoolsFromConfiguration();
		initializeResourcePoolsFromStore();
	}
	
	/**
	 * Chooses the worker implementation from the pool type and passes it the application, this
	 * resource and the live model. Any other type throws NotImplementedException, which aborts
	 * construction when it happens during loading. The worker is stored under the pool ID.
	 */
	private void addPoolWorker(ResourcePoolModel resourcePool) {
		ResourcePoolWorker resourcePoolWorker;
		switch (resourcePool.getType()) {
		case AWS:
			resourcePoolWorker = new AwsResourcePoolWorker(schedulerApplication, this, resourcePool);
			break;
		case LOCAL:
			resourcePoolWorker = new LocalResourcePoolWorker(schedulerApplication, this, resourcePool); 
			break;
		case AZURE:
			resourcePoolWorker = new AzureResourcePoolWorker(schedulerApplication, this, resourcePool); 
			break;
		default:
			throw new NotImplementedException("Resource Pool type " + resourcePool.getType() + " is not supported");
		}
		resourcePoolWorkers.put(resourcePool.getId(), resourcePoolWorker);
	}
	
	/**
	 * Acts only when auto-registration is exactly TRUE; null and false leave the model as it is. A
	 * pool without an access key gets a generated one here, and it is kept on the in-memory model.
	 * It is stored only when a caller later persists the model. The engine ID sets are then
	 * overwritten with the worker's live view, per role. If no worker exists yet, as in
	 * addResourcePool before addPoolWorker, they become empty sets.
	 */
	private void enforceSelfRegistrationSettings(ResourcePoolModel resourcePoolModel) {
		if (Boolean.TRUE.equals(resourcePoolModel.getAutoRegistrationEnabled())) {
			if (resourcePoolModel.getAutoRegistrationSettings().getAccessKey() == null) {
				resourcePoolModel.getAutoRegistrationSettings().setAccessKey(SecurityUtils.getSecureRandomSecret());
			}
			ResourcePoolWorker resourcePoolWorker = resourcePoolWorkers.get(resourcePoolModel.getId());
			if (resourcePoolWorker != null) {
				// For self-registering pools the worker's engines, split into MAIN and REMOTE
				// roles, replace whatever the link rows loaded into the model.
				resourcePoolModel.setEngineIds(resourcePoolWorker.getEngineIds(EngineRole.MAIN));
				resourcePoolModel.setRemoteEngineIds(resourcePoolWorker.getEngineIds(EngineRole.REMOTE));
			} else {
				resourcePoolModel.setEngineIds(new HashSet<>());
				resourcePoolModel.setRemoteEngineIds(new HashSet<>());
			}
		}
	}
	
	/**
	 * The configured pool is optional. It is registered in memory with a worker but is not written
	 * to the store here.
	 */
	public void initializeResourcePoolsFromConfiguration() {
		ResourcePoolModel resourcePool = schedulerApplication.getConfiguration().getResourcePool();
		if(resourcePool != null) {
			// Status is reset so that stale status carried in the configuration object does not
			// show before the worker reports.
			resourcePool.getStatus().reset();
			
			
			// Add the default Resource Pool to the in-memory map of pools
			resourcePools.put(resourcePool.getId(), resourcePool);
			addPoolWorker(resourcePool);
		}
	}

	/**
	 * Each stored pool gets a fresh status. An AWS pool with a null or empty secret key, or an
	 * Azure pool with a null or empty key, is flagged with a status error asking for the value to
	 * be entered again. When both apply, the Azure check runs second.
	 */
	public void initializeResourcePoolsFromStore() {
		LOGGER.info("Initializing Resource Pools from store");
		List<ResourcePoolModel> resourcePools  = schedulerApplication.getSchedulerConfigurationDao().getResourcePools();
		for(ResourcePoolModel resourcePool : resourcePools) {
			resourcePool.getStatus().reset();
			if(resourcePool.getCloudSettings() != null && resourcePool.getCloudSettings().getAwsSettings() != null && 
					(resourcePool.getCloudSettings().getAwsSettings().getSecretKey() == null || resourcePool.getCloudSettings().getAwsSettings().getSecretKey().length() == 0)) {
				resourcePool.getStatus().setError(iu.getString("CloudResourcePoolWorker.ReenterSecretKey"));
			}
			if(resourcePool.getCloudSettings() != null && resourcePool.getCloudSettings().getAzureSettings() != null && 
					(resourcePool.getCloudSettings().getAzureSettings().getKey() == null || resourcePool.getCloudSettings().getAzureSettings().getKey().length() == 0)) {
				resourcePool.getStatus().setError(iu.getString("CloudResourcePoolWorker.ReenterKey"));
			}
			
			// Copying the DAO result into a new HashSet always gives a mutable, non-null set, even
			// when the DAO returns null. removeEnginePoolIds later removes entries from these sets
			// in place.
			Set<String> engineIds = new HashSet<>();
			Set<String> daoEngineIds = schedulerApplication.getSchedulerConfigurationDao().getEnginesIdsWithResourcePoolId(resourcePool.getId());
			if (daoEngineIds != null) {
				engineIds.addAll(daoEngineIds);
			}
			resourcePool.setEngineIds(engineIds);
			
			// Remote engine links come from their own DAO table and are kept in a separate set
			// from the main engines.
			Set<String> remoteEngineIds = new HashSet<>();
			Set<String> daoRemoteEngineIds = schedulerApplication.getSchedulerConfigurationDao().getRemoteEnginesIdsWithResourcePoolId(resourcePool.getId());
			if (daoRemoteEngineIds != null) {
				remoteEngineIds.addAll(daoRemoteEngineIds);
			}
			resourcePool.setRemoteEngineIds(remoteEngineIds);
			
			// The map entry is written before addPoolWorker, so the new worker's pool ID is
			// already present in the registry.
			this.resourcePools.put(resourcePool.getId(), resourcePool);
			addPoolWorker(resourcePool);
		}
	}
	
	/**
	 * Collects the names of engines that exist but lack the eligible-for-local-pool tag with the
	 * value "true". Unknown IDs resolve to a null model and are skipped, and a null set passes.
	 * The TreeSet sorts and de-duplicates the names. For example, untagged engines named "B" and
	 * "A" produce a message built with count 2 and "A, B", thrown as an IllegalStateException that
	 * callers turn into a 400 response.
	 */
	public void testEngineIdsLocal(Set<String> engineIds) throws IllegalStateException {
		if (engineIds != null) {
			Set<String> engineNames = new TreeSet<>();
			for (String engineId : engineIds) {
				EngineModel engineModel = schedulerApplication.getSchedulerEnginesResource().getEngineFromId(engineId);
				if (engineModel != null && !TagsUtil.hasTagValue(TagsUtil.ELIGIBLE_FOR_LOCAL_POOL, "true", engineModel.getTags())) {
					engineNames.add(engineModel.getName());
				}
			}
			if (engineNames.size() > 0) {
				throw new IllegalStateException(
						iu.getNumeralFormattedString("ResourcePoolResource.CannotAddEngineManagedBySystem",
								engineNames.size(), String.join(", ",  engineNames)));
			}
		}
	}
	
	/**
	 * The pool ID must already be in the map, because the model is fetched without a null check. A
	 * null set means that role stays as it is. A non-null set replaces both the model's set, as a
	 * copy, and the DAO rows: all rows are deleted, then one is inserted per ID. For example, with
	 * links {a,b}, a call with {b,c} and null leaves the model at {b,c}. The DAO then holds rows b
	 * and c, and the remote links are unchanged.
	 */
	public void setPoolEnginesIds(String poolId, Set<String> engineIds, Set<String> remoteEngineIds) {
		ResourcePoolModel resourcePool = resourcePools.get(poolId);
		
		if (engineIds != null) {
			Set<String> resourcePoolEngineIds = new HashSet<>();
			resourcePoolEngineIds.addAll(engineIds);
			resourcePool.setEngineIds(resourcePoolEngineIds);
			
			schedulerApplication.getSchedulerConfigurationDao().deleteResourcePoolEngines(poolId);
			for (String engineId : engineIds) {
				try {
					// A StatementException on one insert does not stop the loop, so the remaining
					// IDs are still linked. The model set still contains the ID whose insert
					// failed.
					schedulerApplication.getSchedulerConfigurationDao().addResourcePoolIdEngineId(poolId, engineId);
				} catch (StatementException e) {}
			}
		}
		
		if (remoteEngineIds != null) {
			Set<String> resourcePoolRemoteEngineIds = new HashSet<>();
			resourcePoolRemoteEngineIds.addAll(remoteEngineIds);
			resourcePool.setRemoteEngineIds(resourcePoolRemoteEngineIds);
			
			schedulerApplication.getSchedulerConfigurationDao().deleteResourcePoolRemoteEngines(poolId);
			for (String remoteEngineId : remoteEngineIds) {
				try {
					schedulerApplication.getSchedulerConfigurationDao().addResourcePoolIdRemoteEngineId(poolId, remoteEngineId);
				} catch (StatementException e) {}
			}
		}
	}
	
	/**
	 * Strips one engine from the main and remote sets of every pool in memory, then deletes its
	 * link rows in both DAO tables. An engine that belongs to no pool leaves memory unchanged.
	 */
	public void removeEnginePoolIds(String engineId) {
		for (ResourcePoolModel resourcePool : resourcePools.values()) {
			if (resourcePool.getEngineIds() != null) {
				resourcePool.getEngineIds().remove(engineId);
			}
			if (resourcePool.getRemoteEngineIds() != null) {
				resourcePool.getRemoteEngineIds().remove(engineId);
			}
		}
		schedulerApplication.getSchedulerConfigurationDao().deleteEngineResourcePools(engineId);
		schedulerApplication.getSchedulerConfigurationDao().deleteRemoteEngineResourcePools(engineId);
	}
	
	/**
	 * Returns the live registry model rather than a permission view, or null for an unknown ID.
	 */
	public ResourcePoolModel getResourcePool(String id) {
		return resourcePools.get(id);
	}
	
	/**
	 * Internal listing of every pool, active or not, with no permission filtering.
	 * Self-registration data is refreshed first, so self-registering pools report the worker's
	 * current engines. The live models are returned, and changes to them change the registry.
	 */
	public List<ResourcePoolModel> getResourcePools(){
		
		List<ResourcePoolModel> allowedResourcePools = new ArrayList<ResourcePoolModel>();
		for(ResourcePoolModel resourcePoolModel : resourcePools.values()) {
			enforceSelfRegistrationSettings(resourcePoolModel);
			allowedResourcePools.add(resourcePoolModel);
		}
		// The sort ignores case, so "alpha" comes before "Beta", unlike the name-based sort the
		// REST listings use.
		allowedResourcePools.sort(Comparator.comparing(ResourcePoolModel::getName, String.CASE_INSENSITIVE_ORDER));
		
		return allowedResourcePools;
	}

	/**
	 * Builds the caller's concise view of active pools. Each pool becomes a ResourcePool carrying
	 * the caller's permissions, and only pools with VIEW are kept, with their secrets removed. The
	 * sorted list is hashed. ResponseCache.getResponse is tried first with that hash and the
	 * request. When it throws CacheException, a full 200 response is built with the hash as ETag
	 * and a concise list as body.
	 */
	@Operation(
			tags = { "Resources", "Job Submission" },
			operationId = "ListResourcePools",
			summary = "List Resource Pools",
			description = "List active resource pools",
			responses = @ApiResponse(
				description = "The list of resource pools",
				content = @Content(
					array = @ArraySchema(
						schema = @Schema(implementation = ConciseObject.class)
					)
				)
			)
	)
	@SecurityRequirement(name = "Bearer_Token")
	@Path("/list")
	@GET
	public Response listPools(
			@Parameter(hidden = true) @Auth BearerUser user, 
			@Parameter(hidden = true) @Context HttpServletRequest request
			) {
		// Runs before any pool data is read, so an unlicensed call does no work.
		schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER_STANDARD);
		
		if(LOGGER.isDebugEnabled()){LOGGER.debug("Received request to list resource Pools");}
		
		List<ResourcePool> allowedResourcePools = new ArrayList<ResourcePool>();
		for(ResourcePoolModel resourcePool : resourcePools.values()) {
			// A null active flag counts as inactive, so such pools are never listed here.
			if (resourcePool.getActive() == null || !resourcePool.getActive()) {
				continue;
			}
			// Runs before the permission view is built, so self-registering pools show the
			// worker's engines and carry an access key.
			enforceSelfRegistrationSettings(resourcePool);
			ResourcePool result = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, resourcePool);
			if (result.getUserPermissions().contains(Permission.VIEW)) {
				result.removeSecrets();
				allowedResourcePools.add(result);
			}
		}
		SortingUtils.sortList(allowedResourcePools, ResourcePool::getName);
		
		// Hashing after the sort makes the tag depend on the visible pools in name order. A pool
		// becoming visible, hidden or renamed gives a different hash.
		String lastHash = ResponseCache.getInstance().hashObject(allowedResourcePools);
		try {
			return ResponseCache.getInstance().getResponse(lastHash, request);
		} catch (CacheException e1) {
			return Response.status(Response.Status.OK)
					.header(HttpHeaders.ETAG, lastHash)
					.type(MediaType.APPLICATION_JSON_TYPE)
					.entity(ResponseUtils.getConciseList(allowedResourcePools))
					.build();
		}
	}
	
	/**
	 * Picks a pool ID for the caller, considering inactive pools too because nothing filters on
	 * active here. If exactly one pool is visible, it wins regardless of settings. Otherwise the
	 * user setting "defaultValues" is read, and its "resourcePoolId" entry is turned into a
	 * string. It is returned only if it matches a visible pool. For example, a user who sees P1
	 * and P2 with a setting of P2 gets P2. A setting of P3, which is not visible, gives null, and
	 * so does a user who sees no pools.
	 */
	public String getDefaultResourcePoolId(@Parameter(hidden = true) @Auth BearerUser user) {
		List<ResourcePool> allowedResourcePools = new ArrayList<ResourcePool>();
		for(ResourcePoolModel resourcePool : resourcePools.values()) {
			ResourcePool result = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, resourcePool);
			if (result.getUserPermissions().contains(Permission.VIEW)) {
				result.removeSecrets();
				allowedResourcePools.add(result);
			}
		}
		
		if (allowedResourcePools.size() == 1) {
			return allowedResourcePools.get(0).getId();
		} else {
			UserSettings userSettings = schedulerApplication.getUserSettingsResource().getUserSettingsInternal(user);
			Setting defaultValues = userSettings.get("defaultValues");
			if (defaultValues != null) {
				Object defaultResourcePoolId = defaultValues.get("resourcePoolId");
				if (defaultResourcePoolId != null) {
					String candidateResourcePoolId = String.valueOf(defaultResourcePoolId);
					
					for (ResourcePool resourcePool : allowedResourcePools) {
						if (resourcePool.getId().equals(candidateResourcePoolId)) {
							return candidateResourcePoolId;
						}
					}
				}
			}
		}
		return null;
	}
	
	/**
	 * Same filtering, sort and ETag handling as listPools, but inactive pools are included and the
	 * body carries the full ResourcePool objects rather than the concise list.
	 */
	@Operation(
			tags = "Resources",
			operationId = "GetResourcePools",
			summary = "Get Resource Pools",
			description = "Get full information of all resource pools. Use ListResourcePools unless full information is required",
			responses = @ApiResponse(
				description = "The list of resource pools",
				content = @Content(
					array = @ArraySchema(
						schema = @Schema(implementation = ResourcePool.class)
					)
				)
			)
	)
	@SecurityRequirement(name = "Bearer_Token")
	@GET
	public Response getPools(
			@Parameter(hidden = true) @Auth BearerUser user, 
			@Parameter(hidden = true) @Context HttpServletRequest request
			) {
		schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER_STANDARD);
		
		if(LOGGER.isDebugEnabled()){LOGGER.debug("Received request to list resource Pools");}
		
		
		List<ResourcePool> allowedResourcePools = new ArrayList<ResourcePool>();
		for(ResourcePoolModel resourcePool : resourcePools.values()) {
			enforceSelfRegistrationSettings(resourcePool);
			ResourcePool result = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, resourcePool);
			if (result.getUserPermissions().contains(Permission.VIEW)) {
				result.removeSecrets();
				allowedResourcePools.add(result);
			}
		}
		SortingUtils.sortList(allowedResourcePools, ResourcePool::getName);
		
		String lastHash = ResponseCache.getInstance().hashObject(allowedResourcePools);
		try {
			return ResponseCache.getInstance().getResponse(lastHash, request);
		} catch (CacheException e1) {
			return Response.status(Response.Status.OK)
					.header(HttpHeaders.ETAG, lastHash)
					.type(MediaType.APPLICATION_JSON_TYPE)
					.entity(allowedResourcePools)
					.build();
		}
	}
	
	/**
	 * Creating a pool needs MODIFY on the built-in resources scope alone; per-pool scopes cannot
	 * apply to a pool that does not exist yet. Validation runs in this order: settings, name,
	 * uniqueness, licence, engine eligibility and instance conflicts. The pool then enters the
	 * map, is stored, announced, linked to engines, given a worker and tracked for utilization.
	 */
	@Operation(
			tags = "Resources",
			operationId = "AddResourcePool",
			summary = "Add Resource Pool",
			description = "Add a new resource pool",
			responses = {
				@ApiResponse(
					description = "The resource pool that was added",
					content = @Content(
						schema = @Schema(implementation = ResourcePool.class)
					)
				),
				@ApiResponse(
					responseCode = "400",
					description = "A resource pool with the same name"
				)
			}
	)
	@SecurityRequirement(name = "Bearer_Token")
	@POST
	@Consumes(MediaType.APPLICATION_JSON)
	public Response addResourcePool(
			@Parameter(hidden = true) @Auth BearerUser user,
			@Parameter(
				description = "The resource pool to add",
				schema = @Schema(implementation = ResourcePoolSubmission.class)
			) ResourcePoolModel resourcePool) {
		schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER_STANDARD);
		
		Set<Identifier> resourceIdentifiers = new HashSet<>();
		resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.RESOURCES));
		if (!schedulerApplication.getSecurityPolicyUtil().isAnyAllowed(user.getIdentifiers(), resourceIdentifiers, Permission.MODIFY)) {
			ExceptionUtils.logUserDoesNotHavePermissions(user.toString(), resourcePool);
			return ExceptionUtils.toResponse("userDoesNotHavePermissions", (HashMap<String,String>)null, Response.Status.FORBIDDEN);
		}
		// Trimming comes before every check below, so " Pool " and "Pool" compare as equal names.
		FormattingUtils.trimAllStrings(resourcePool);
		
		if (!resourcePool.checkSettingsValid()) {
			return ExceptionUtils.toResponse("invalidSelfRegistrationSetting", (HashMap<String,String>)null, Response.Status.BAD_REQUEST);
		}
		
		// When the registry is empty, including no configured pool, the pool gets a fixed constant
		// ID. Every later pool gets a random one. A name failure below still leaves the ID
		// assigned on the request object, which is then discarded.
		if(resourcePools.size() == 0) {
			resourcePool.setId("1000b196-09b3-4c2a-8b85-38863cf04aec");
		}else {
			resourcePool.setId(UidUtils.getRandom());
		}
		
		// Defaults are applied before anything below reads the model.
		resourcePool.setDefaults();
		
		// The ID is new, so no worker exists. A self-registering pool therefore gets empty engine
		// sets and, when it has none, a generated access key.
		enforceSelfRegistrationSettings(resourcePool);
		
		// Fingerprints are normalized once on add. updateResourcePool applies the same
		// normalization, so stored values share one format.
		if (resourcePool.getCloudSettings() != null && resourcePool.getCloudSettings().getWhitelistedCertFingerprints() != null) {
			resourcePool.getCloudSettings().setWhitelistedCertFingerprints(FormattingUtils.normalizeCertificateFingerprints(resourcePool.getCloudSettings().getWhitelistedCertFingerprints()));
		}
		
		if(resourcePool.getName() == null || resourcePool.getName().trim().length() == 0) {
			return ExceptionUtils.toResponse("invalidResourcePoolName", (HashMap<String,String>)null, Response.Status.BAD_REQUEST);
		}
		
		//Check that name is unique
		for(ResourcePoolModel existingResourcePool:resourcePools.values()) {
			// The comparison is exact and case-sensitive, so "Pool" and "pool" may both exist. An
			// existing pool with a null name would fail this call.
			if(existingResourcePool.getName().equals(resourcePool.getName())) {
				return ExceptionUtils.toResponse("resourcePoolExists", (HashMap<String,String>)null, Response.Status.BAD_REQUEST);
			}
		}
		
		// An unknown reference ID, or a blank one, skips the whole copy step without an error. The
		// new pool then keeps whatever credentials it was sent.
		if(resourcePool.getReferenceId() != null && !resourcePool.getReferenceId().trim().equals("")) { //reference ID is set means this pool is duplicated from another pool
			ResourcePoolModel existingPool = resourcePools.get(resourcePool.getReferenceId());
			
			if(existingPool != null) {
				
				if(resourcePool.getType() == Type.AWS) {
					if(resourcePool.getCloudSettings() != null && resourcePool.getCloudSettings().getAwsSettings() != null) {
						
						
						// Any duplicated AWS pool that uses remote engines needs the
						// remote-engines licence, whether or not a secret gets copied.
						if(resourcePool.getCloudSettings().getUseRemoteEngines()) {
							schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.REMOTE_ENGINES);
						}

						
						String duplicatedPoolAccessKey = resourcePool.getCloudSettings().getAwsSettings().getAccessKey();
						String duplicatedPoolSecretKey = resourcePool.getCloudSettings().getAwsSettings().getSecretKey();

						//If duplicated secret key is "" and original pool's access/secret key exists and matches
						//Then we can retrieve original pool's secret key and put it inside duplicated pool object
						//This only happens in UI when duplicating but not changing secret key
						//Because UI won't get secret key from server for display
						if(duplicatedPoolAccessKey != null && duplicatedPoolSecretKey != null && duplicatedPoolSecretKey.equals("") 
								&& existingPool.getCloudSettings() != null && existingPool.getCloudSettings().getAwsSettings() != null) {
							String secretKey = existingPool.getCloudSettings().getAwsSettings().getSecretKey(); //existing pool's secret key
							String accessKey = existingPool.getCloudSettings().getAwsSettings().getAccessKey(); //existing pool's access key
							
							if(duplicatedPoolAccessKey.equals(accessKey)) { 
								resourcePool.getCloudSettings().getAwsSettings().setSecretKey(secretKey);
							}
						}
					}
				}else if(resourcePool.getType() == Type.AZURE) {
					if(resourcePool.getCloudSettings() != null && resourcePool.getCloudSettings().getAzureSettings() != null) {
						
						
						if(resourcePool.getCloudSettings().getUseRemoteEngines()) {
							schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.REMOTE_ENGINES);
						}
						
						
						String duplicatedPoolTenant = resourcePool.getCloudSettings().getAzureSettings().getTenant();
						String duplicatedPoolKey = resourcePool.getCloudSettings().getAzureSettings().getKey();
						
						//If duplicated secret key is "" and original pool's tenant/key exists and matches
						//Then we can retrieve original pool's key and put it inside duplicated pool object
						//This only happens in UI when duplicating but not changing key
						//Because UI won't get key from server for display
						if(duplicatedPoolTenant != null && duplicatedPoolKey != null && duplicatedPoolKey.equals("")
								&& existingPool.getCloudSettings() != null && existingPool.getCloudSettings().getAzureSettings() != null) {
							String azureTenant = existingPool.getCloudSettings().getAzureSettings().getTenant(); //existing pool's tenant
							String azureKey = existingPool.getCloudSettings().getAzureSettings().getKey(); //existing pool's key
							
							if(duplicatedPoolTenant.equals(azureTenant)) { 
								resourcePool.getCloudSettings().getAzureSettings().setKey(azureKey);
							}
						}
					}
				}
				
				
			}
			
		}
		
		// Asking for any remote engines on a new pool requires the remote-engines licence, which
		// is separate from the cloud check above.
		if (resourcePool.getRemoteEngineIds() != null && resourcePool.getRemoteEngineIds().size() > 0) {
			schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.REMOTE_ENGINES);
		}
		
		// Both engine sets must pass the local-eligibility test, and the instance-ID test must
		// find no conflict. Any IllegalStateException becomes a 400 response with its localized
		// message under "exception".
		try {
			testEngineIdsLocal(resourcePool.getEngineIds());
			testEngineIdsLocal(resourcePool.getRemoteEngineIds());
			testResourcePoolInstanceIds(resourcePool);
		} catch (IllegalStateException e) {
			return ExceptionUtils.toResponse("errorAddingResourcePool", new HashMap<String, String>() {{
				put("exception", e.getLocalizedMessage());
			}}, Response.Status.BAD_REQUEST);
		}
		
		resourcePool.getStatus().reset();
		// The pool goes into the map before setPoolEnginesIds runs, because that method looks the
		// pool up by ID.
		resourcePools.put(resourcePool.getId(),resourcePool);
		
		// The update acts as an upsert: a result of zero is read as no existing row, so the pool
		// is inserted instead.
		if(schedulerApplication.getSchedulerConfigurationDao().updateResourcePool(resourcePool) == 0) {
			schedulerApplication.getSchedulerConfigurationDao().addResourcePool(resourcePool);
		}
		
		// Trigger webhook event
		ResourcePool eventResult = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, resourcePool);
		schedulerApplication.getWebhookWorker().triggerEvent(EventType.Type.RESOURCE_POOL_ADDED, eventResult, user.getName());
		
		// Passes the model's own sets as input. They are copied into new sets and the DAO link
		// rows are rewritten; for a self-registering pool they are the empty sets set earlier.
		setPoolEnginesIds(resourcePool.getId(), resourcePool.getEngineIds(), resourcePool.getRemoteEngineIds());

		// The worker is created last, once the model, its store row and its engine links are all
		// in place.
		addPoolWorker(resourcePool);
		trackResourcePoolUtilization(resourcePool);
		
		ResourcePool result = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, resourcePool);
		return Response
				.status(Response.Status.OK)
				.type(MediaType.APPLICATION_JSON_TYPE)
				.entity(result)
				.build();
	}
	
	/**
	 * Records the pool's ID and name through the utilization DAO, replacing any earlier record for
	 * that pool. It then wraps the same pool in a UtilizationRecords with a random ID and passes
	 * it to the licence session, which tracks it asynchronously. Both add and update call this, so
	 * a rename is reflected.
	 */
	private void trackResourcePoolUtilization(ResourcePoolModel resourcePoolModel) {
		com.ralravia.automate.utils.utilization.ResourcePool resourcePool = new com.ralravia.automate.utils.utilization.ResourcePool();
		resourcePool.setResourcePoolId(resourcePoolModel.getId());
		resourcePool.setResourcePoolName(resourcePoolModel.getName());
		schedulerApplication.getUtilizationDaoV2().replaceResourcePool(resourcePool);
		
		UtilizationRecords utilizationRecords = new UtilizationRecords();
		utilizationRecords.setId(UidUtils.getRandom());
		Set<com.ralravia.automate.utils.utilization.ResourcePool> resourcePools = new HashSet<>();
		utilizationRecords.setResourcePools(resourcePools);
		resourcePools.add(resourcePool);
		schedulerApplication.getAutomateLicenceResource().getLicenceSession().tryTrackUtilizationRecordsAsync(utilizationRecords);
	}
	
	/**
	 * Only active AWS pools are checked, and every other type or an inactive pool returns at once.
	 * The main instance IDs are gathered first. The remote ones follow only when remote engines
	 * are on, and an ID in both lists is rejected. For example, main {i1} and remote {i1} throws
	 * the "both the Engines and Remote Workers" error. The collected IDs are then checked against
	 * the other active AWS pools.
	 */
	private void testResourcePoolInstanceIds(ResourcePoolModel resourcePool) {
		if (!resourcePool.getActive()) {
			return;
		}
		Set<String> cofiguredInstanceIds = new HashSet<>();
		if (resourcePool.getType().equals(Type.AWS)) {
			CloudResourcePoolSettings cloudSettings = resourcePool.getCloudSettings();
			if (cloudSettings != null) {
				AwsResourcePoolSettings awsSettings = cloudSettings.getAwsSettings();
				if (awsSettings != null) {
					Set<String> instanceIds = awsSettings.getInstanceIds();
					if (instanceIds != null) {
						cofiguredInstanceIds.addAll(instanceIds);
					}
				}
				
				// The flag is unboxed here, so this path expects it to be set whenever cloud
				// settings exist.
				if (cloudSettings.getUseRemoteEngines()) {
					AwsResourcePoolSettings remoteAwsSettings = cloudSettings.getRemoteAwsSettings();
					if (remoteAwsSettings != null) {
						Set<String> instanceIds = remoteAwsSettings.getInstanceIds();
						if (instanceIds != null) {
							for (String instanceId : instanceIds) {
								if (cofiguredInstanceIds.contains(instanceId)) {
									throw new IllegalStateException("Instance " + instanceId + " cannot be used for both the Engines and Remote Workers");
								}
							}
							cofiguredInstanceIds.addAll(instanceIds);
						}
					}
				}
			}
			// Leaving out this pool's own ID matters on update, where the old version is still in
			// the map under the same ID. Without it, every pool would conflict with itself.
			Map<String, String> otherConfiguredInstanceIds = getInstanceIdsForResourcePoolIds(resourcePool.getId());
			
			for (String instanceId : cofiguredInstanceIds) {
				String resourcePoolId = otherConfiguredInstanceIds.get(instanceId);
				if (resourcePoolId != null) {
					// Resolves the other pool's name for the message. For example, i2 owned by
					// pool "East" gives "Instance i2 is already in use in Resource Pool East".
					String resourcePoolName = resourcePools.get(resourcePoolId).getName();
					throw new IllegalStateException("Instance " + instanceId + " is already in use in Resource Pool " + resourcePoolName);
				}
			}
		}
	}

	/**
	 * Maps each instance ID to the ID of the pool that lists it, across active AWS pools other
	 * than the excluded one. Main and remote instances are both included, the remote ones only
	 * when remote engines are on. If two pools list the same instance, the later one in ID order
	 * overwrites the earlier entry.
	 */
	private Map<String, String> getInstanceIdsForResourcePoolIds(String excludeResourcePoolId) {
		Map<String, String> cofiguredInstanceIds = new HashMap<>();
		for (ResourcePoolModel resourcePool : resourcePools.values()) {
			if (resourcePool.getId().equals(excludeResourcePoolId)) {
				continue;
			}
			if (!resourcePool.getActive()) {
				continue;
			}
			if (resourcePool.getType().equals(Type.AWS)) {
				CloudResourcePoolSettings cloudSettings = resourcePool.getCloudSettings();
				if (cloudSettings != null) {
					AwsResourcePoolSettings awsSettings = cloudSettings.getAwsSettings();
					if (awsSettings != null) {
						Set<String> instanceIds = awsSettings.getInstanceIds();
						if (instanceIds != null) {
							for (String instanceId : instanceIds) {
								cofiguredInstanceIds.put(instanceId, resourcePool.getId());
							}
						}
					}
					if (cloudSettings.getUseRemoteEngines()) {
						AwsResourcePoolSettings remoteAwsSettings = cloudSettings.getRemoteAwsSettings();
						if (remoteAwsSettings != null) {
							Set<String> instanceIds = remoteAwsSettings.getInstanceIds();
							if (instanceIds != null) {
								for (String instanceId : instanceIds) {
									cofiguredInstanceIds.put(instanceId, resourcePool.getId());
								}
							}
						}
					}
				}
			}
		}
		return cofiguredInstanceIds;
	}
	
	/**
	 * Only the built-in API user may call this, and the pool's access key must arrive in a request
	 * header. The pool must exist, be active and have auto-registration enabled. A strict-IP pool
	 * also requires the server URL to resolve to the caller's address. The server is then added,
	 * tagged with the pool ID and the requested roles, and its worker is run once and cleared of
	 * engines. A single engine built from the pool's auto-registration settings is then added to
	 * it.
	 */
	@Operation(
			tags = "Resources",
			operationId = "SelfRegisterEngineServer",
			summary = "Self-Register Engine Server",
			description = "Initiate the auto-registration process for the Engine Server",
			responses = {
				@ApiResponse(
					description = "The engine that was added",
					content = @Content(
						schema = @Schema(implementation = Engine.class)
					)
				),
				@ApiResponse(
					responseCode = "400",
					description = "Invalid request"
				)
			}
	)
	@SecurityRequirement(name = "Bearer_Token")
	@Path("/{resourcePoolId}/selfRegistration")
	@POST
	public Response selfRegisterEngineServer(
			@Parameter(hidden = true) @Auth BearerUser user,
			@Parameter(hidden = true) @Context HttpServletRequest request,
			@Parameter(
				description = "The ID of the resource pool to register to"
			) @PathParam("resourcePoolId") String resourcePoolId,
			@Parameter(
				description = "The server details",
				schema = @Schema(implementation = ServerSubmission.class)
			) Server server,
			@Parameter(
				description = "Set server roles"
			) @QueryParam("roles") Set<EngineRole> roles
			) throws URISyntaxException, UnknownHostException, GeneralSecurityException, ServerException {
		
		// This check runs before the licence check and the pool lookup, so callers without that
		// identity get 401 whether or not the pool exists.
		if (!user.getIdentifiers().contains(new Identifier(IdentifierType.BUILTIN, BuiltInPrincipalIdentifiers.API_USER))) {
			return Response.status(Response.Status.UNAUTHORIZED)
					.type(MediaType.APPLICATION_JSON_TYPE)
					.entity(new TranslationResponseStatus("userNotAllowedToUseApi"))
					.build();
		}
		
		// A missing header gives null, which never equals a stored non-null key in the check
		// below.
		String accessKey = request.getHeader("X-Resource-Pool-Access-Key");
		
		schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER_STANDARD);
		ResourcePoolModel resourcePoolModel = resourcePools.get(resourcePoolId);
		if (resourcePoolModel == null) {
			return ExceptionUtils.toResponse("invalidResourcePoolId", (HashMap<String, String>)null, Response.Status.BAD_REQUEST);
		}
		if (!Boolean.TRUE.equals(resourcePoolModel.getActive())) {
			return ExceptionUtils.toResponse("resourcePoolNotActive", (HashMap<String, String>)null, Response.Status.BAD_REQUEST);
		}
		
		if (!Boolean.TRUE.equals(resourcePoolModel.getAutoRegistrationEnabled())) {
			LOGGER.error("Cannot self-register Server to " + resourcePoolModel + " because it's not enabled for auto-registration");
			return ExceptionUtils.toResponse("resourcePoolNotEnabledForSelfRegistration", (HashMap<String, String>)null, Response.Status.BAD_REQUEST);
		}
		
		// The stored key is set by enforceSelfRegistrationSettings for pools with
		// auto-registration. The comparison is exact, including case.
		String resourcePoolAccessKey = resourcePoolModel.getAutoRegistrationSettings().getAccessKey();
		if (!resourcePoolAccessKey.equals(accessKey)) {
			LOGGER.error("Cannot self-register Server to " + resourcePoolModel + " with invalid access key");
			return ExceptionUtils.toResponse("invalidAccessKey", (HashMap<String, String>)null, Response.Status.BAD_REQUEST);
		}
		
		if (resourcePoolModel.getAutoRegistrationSettings().getStrictIp()) {
			String serverHostName = FormattingUtils.getHostnameFromUrl(server.getUrl());
			Set<String> serverIps = schedulerApplication.getNameResolver().getHostIps(serverHostName);
			Set<String> expectedIp = new HashSet<>();
			String requestIp = ResourceUtils.getRemoteIpAddresses(request);
			expectedIp.add(requestIp);
			if (!schedulerApplication.getNameResolver().namesNetworkEquivalent(serverIps, expectedIp)) {
				LOGGER.error("Cannot self-register Server to " + resourcePoolModel + " because URL " + server.getUrl() + " resolved to IPs " + String.join("/", serverIps) + " which does not match " + requestIp);
				return ExceptionUtils.toResponse("invalidServerUrl", (HashMap<String, String>)null, Response.Status.BAD_REQUEST);
			}
		}
		
		// Add the server
		Engine result;
		
		{
			Server addedServer = null;
			// Any description the server sent is replaced with a localized text naming the pool.
			// The tag map is created if absent, so the pool-ID and roles tags can always be added.
			server.setDescription(iu.getFormattedString("Server.Description.ManagedByResourcePool", resourcePoolModel.getName()));
			if (server.getTags() == null) {
				server.setTags(new HashMap<>());
			}
			server.getTags().put(TagsUtil.AUTO_REGISTER_RESOURCE_POOL_ID, resourcePoolId);
			// The requested roles are stored as a JSON tag on the server.
			server.getTags().put(TagsUtil.ENGINE_ROLES, SerializationUtils.toJson(roles));
			Response response = schedulerApplication.getServerResource().addServer(user, server, false, false);
			// A failed add that carries a translated status is logged and returned to the caller
			// unchanged.
			if (response.getStatus() != Response.Status.OK.getStatusCode()) {
				if (response.getEntity() instanceof TranslationResponseStatus) {
					TranslationResponseStatus statusModel = (TranslationResponseStatus)response.getEntity();
					LOGGER.error("Cannot self-register Server to " + resourcePoolModel + " because of internal error " + statusModel);
					return response;
				}
			} else {
				// A success whose entity is not a Server is reported as an internal error with
				// status 400.
				if (response.getEntity() instanceof Server) {
					addedServer = (Server)response.getEntity();
					LOGGER.info("Self-registered " + addedServer + " to " + resourcePoolModel);
				} else {
					LOGGER.error("Cannot self-register Server to " + resourcePoolModel + " because internal response is of type " + response.getEntity().getClass());
					return ExceptionUtils.toResponse("internalError", (HashMap<String, String>)null, Response.Status.BAD_REQUEST);
				}
			}
			// Runs the new server's worker once, then removes its engines, so the server holds no
			// engines before the pool's engine is added.
			ServerWorker serverWorker = schedulerApplication.getServerResource().getServerWorkers().get(addedServer.getId());
			serverWorker.run();
			serverWorker.removeAllEngines();
			
			EngineModel engineModel = new EngineModel();
			// The engine takes its ID from the submitted server object and its name and server ID
			// from the added server.
			engineModel.setId(server.getId());
			engineModel.setName(addedServer.getName());
			engineModel.setServerId(addedServer.getId());
			engineModel.setTags(new HashMap<>());
			// The engine is tagged with the pool ID, just as the server was.
			engineModel.getTags().put(TagsUtil.AUTO_REGISTER_RESOURCE_POOL_ID, resourcePoolId);
			AutoRegistrationSettings autoRegistrationSettings = resourcePoolModel.getAutoRegistrationSettings();
			engineModel.setSupportedExecutionMode(autoRegistrationSettings.getSupportedExecutionMode());
			// Priority is always MEDIUM. Execution mode, profile, licence source and worker counts
			// come from the pool's auto-registration settings.
			engineModel.setPriority(Priority.MEDIUM);
			engineModel.setExecutionProfileId(autoRegistrationSettings.getExecutionProfileId());
			engineModel.setNuixLicenceSourceId(autoRegistrationSettings.getNuixLicenceSourceId());
			engineModel.setMinNuixWorkers(autoRegistrationSettings.getMinNuixWorkers());
			engineModel.setTargetNuixWorkers(autoRegistrationSettings.getTargetNuixWorkers());
			
			try {
				EngineModel addedEngine = serverWorker.addEngine(engineModel);
				LOGGER.info("Self-registered " + addedEngine + " to " + resourcePoolModel);
			} catch (ServerException e) {
				// Logged with the pool for context, then rethrown, so the caller sees the
				// ServerException rather than a built response.
				LOGGER.error("Cannot self-register Engine to " + resourcePoolModel + " because of server exception", e);
				throw e;
			}
			
			// The response carries the engine model with the caller's permissions attached.
			result = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, engineModel);
			return Response
					.status(Response.Status.OK)
					.type(MediaType.APPLICATION_JSON_TYPE)
					.entity(result)
					.build();
		}
	}
	
	/**
	 * The request is a partial update: null fields keep their current values. Changes are made on
	 * a copy of the current pool, and the copy replaces the map entry once the instance-ID check
	 * passes. However, setPoolEnginesIds runs earlier, against the live map entry and the DAO,
	 * before that check and before the swap. Permission is granted by MODIFY on the resources
	 * scope, on all pools, or on this pool's ID.
	 */
	@Operation(
			tags = "Resources",
			operationId = "UpdateResourcePool",
			summary = "Update Resource Pool",
			description = "Update the resource pool with the specified ID",
			responses = @ApiResponse(
				description = "The updated resource pool",
				content = @Content(
					schema = @Schema(implementation = ResourcePool.class)
				)
			)
	)
	@SecurityRequirement(name = "Bearer_Token")
	@Path("/{resourcePoolId}")
	@PUT
	public Response updateResourcePool(
			@Parameter(hidden = true) @Auth BearerUser user, 
			@Parameter(
				description = "The ID of the resource pool to update"
			) @PathParam("resourcePoolId") String resourcePoolId,
			@Parameter(
				description = "The information to update the resource pool with",
				schema = @Schema(implementation = ResourcePoolSubmission.class)
			) ResourcePoolModel resourcePool) {
		schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER_STANDARD);
		
		Set<Identifier> resourceIdentifiers = new HashSet<>();
		resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.RESOURCES));
		resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.ALL_RESOURCE_POOLS));
		resourceIdentifiers.add(new Identifier(IdentifierType.RESOURCE_POOL_ID, resourcePoolId));
		if (!schedulerApplication.getSecurityPolicyUtil().isAnyAllowed(user.getIdentifiers(), resourceIdentifiers, Permission.MODIFY)) {
			ExceptionUtils.logUserDoesNotHavePermissions(user.toString(), resourcePool);
			return ExceptionUtils.toResponse("userDoesNotHavePermissions", (HashMap<String,String>)null, Response.Status.FORBIDDEN);
		}
		// Trimming comes before the name check, so a name that differs only by spaces still counts
		// as the same name.
		FormattingUtils.trimAllStrings(resourcePool);
		
		ResourcePoolModel originalResourcePool = resourcePools.get(resourcePoolId);
		if (originalResourcePool == null) {
			return ExceptionUtils.toResponse("invalidResourcePoolId", (HashMap<String,String>)null, Response.Status.BAD_REQUEST);
		}
		
		ResourcePoolModel copyOriginalResourcePool = new ResourcePoolModel(originalResourcePool);
		
		// Auto-registration cannot be switched on or off. Sending the same value or null is
		// allowed. For example, an original true with a request of false gives a 400 response.
		if (resourcePool.getAutoRegistrationEnabled() != null && !resourcePool.getAutoRegistrationEnabled().equals(copyOriginalResourcePool.getAutoRegistrationEnabled())) {
			return ExceptionUtils.toResponse("cannotChangeSelfRegistrationSetting", (HashMap<String,String>)null, Response.Status.BAD_REQUEST);
		}
		
		if (resourcePool.getName() != null) {
			//Check that the pool name is unique to any other pool name
			for(ResourcePoolModel existingResourcePool : resourcePools.values()) {
				// This pool itself is skipped, so renaming a pool to its current name passes. The
				// match is case-sensitive, as in addResourcePool.
				if(!existingResourcePool.getId().equals(resourcePoolId) && resourcePool.getName().equals(existingResourcePool.getName())){
					return ExceptionUtils.toResponse("resourcePoolSameNameExists", (HashMap<String,String>)null, Response.Status.BAD_REQUEST);
				}
			}
			
			copyOriginalResourcePool.setName(resourcePool.getName());
		}
		
		if(resourcePool.getDescription() != null){
			copyOriginalResourcePool.setDescription(resourcePool.getDescription());
		}
		
		// The copy gets its own new set. Ineligible engines return a 400 response, but the copy is
		// then discarded.
		if (resourcePool.getEngineIds() != null) {
			Set<String> updatedEngineIds = new HashSet<>();
			updatedEngineIds.addAll(resourcePool.getEngineIds());
			copyOriginalResourcePool.setEngineIds(updatedEngineIds);
			try {
				testEngineIdsLocal(updatedEngineIds);
			} catch (IllegalStateException e) {
				return ExceptionUtils.toResponse("errorEditingResourcePool", new HashMap<String, String>() {{
					put("exception", e.getLocalizedMessage());
				}}, Response.Status.BAD_REQUEST);
			}
		}
		
		if (resourcePool.getRemoteEngineIds() != null) {
			// Without the remote-engines licence, the request's remote set is emptied in place.
			// setPoolEnginesIds below then receives an empty set and removes all remote links for
			// this pool.
			if (!schedulerApplication.getLicenceUtils().getModuleLicensed(ModuleType.REMOTE_ENGINES)) {
				resourcePool.getRemoteEngineIds().clear();
			}
			
			Set<String> updatedEngineIds = new HashSet<>();
			updatedEngineIds.addAll(resourcePool.getRemoteEngineIds());
			copyOriginalResourcePool.setRemoteEngineIds(updatedEngineIds);
			try {
				testEngineIdsLocal(updatedEngineIds);
			} catch (IllegalStateException e) {
				return ExceptionUtils.toResponse("errorEditingResourcePool", new HashMap<String, String>() {{
					put("exception", e.getLocalizedMessage());
				}}, Response.Status.BAD_REQUEST);
			}
		}
		// Uses the request's sets, so a null set leaves that role's links and live set untouched.
		// Because this runs before the swap below, these changes remain even if a later check
		// rejects the update.
		setPoolEnginesIds(resourcePoolId, resourcePool.getEngineIds(), resourcePool.getRemoteEngineIds());
		
		if(resourcePool.getActive() != null){
			copyOriginalResourcePool.setActive(resourcePool.getActive());
		}
		
		// The mismatch check above allows only the same value or null here, so this can only
		// reassign the same flag.
		if (resourcePool.getAutoRegistrationEnabled() != null) {
			copyOriginalResourcePool.setAutoRegistrationEnabled(resourcePool.getAutoRegistrationEnabled());
		}
		
		// Auto-registration settings are replaced as a whole, but the original access key is put
		// back, so a request can neither set nor clear it. A pool created without these settings
		// makes this throw IllegalStateException instead of returning a response.
		if (resourcePool.getAutoRegistrationSettings() != null) {
			if (copyOriginalResourcePool.getAutoRegistrationSettings() == null) {
				throw new IllegalStateException("Cannot enable auto-registration if it was not originally enabled when the Resource Pool was created");
			}
			String originalAccessKey = copyOriginalResourcePool.getAutoRegistrationSettings().getAccessKey();
			copyOriginalResourcePool.setAutoRegistrationSettings(resourcePool.getAutoRegistrationSettings());
			copyOriginalResourcePool.getAutoRegistrationSettings().setAccessKey(originalAccessKey);
		}
		
		// Non-null scalar fields from the request are first copied onto the current cloud settings
		// object. The request's own cloud settings object then replaces it on the pool, and stored
		// secrets fill any secret left null.
		if(resourcePool.getCloudSettings() != null){
			
			CloudResourcePoolSettings originalCloudSettings = copyOriginalResourcePool.getCloudSettings();
			if(resourcePool.getCloudSettings().getNuixLicenceSourceId() != null){
				originalCloudSettings.setNuixLicenceSourceId(resourcePool.getCloudSettings().getNuixLicenceSourceId());
			}
			
			if(resourcePool.getCloudSettings().getTargetNuixWorkers() != null){
				originalCloudSettings.setTargetNuixWorkers(resourcePool.getCloudSettings().getTargetNuixWorkers());
			}
			
			if(resourcePool.getCloudSettings().getMinNuixWorkers() != null){
				originalCloudSettings.setMinNuixWorkers(resourcePool.getCloudSettings().getMinNuixWorkers());
			}
			
			if(resourcePool.getCloudSettings().getRemoteInstanceIdleAction() != null){
				originalCloudSettings.setRemoteInstanceIdleAction(resourcePool.getCloudSettings().getRemoteInstanceIdleAction());
			}
			
			if(resourcePool.getCloudSettings().getRemoteNuixLicenceSourceId() != null){
				originalCloudSettings.setRemoteNuixLicenceSourceId(resourcePool.getCloudSettings().getRemoteNuixLicenceSourceId());
			}
			
			if(resourcePool.getCloudSettings().getRemoteTargetNuixWorkers() != null){
				originalCloudSettings.setRemoteTargetNuixWorkers(resourcePool.getCloudSettings().getRemoteTargetNuixWorkers());
			}
			
			if(resourcePool.getCloudSettings().getRemoteMinNuixWorkers() != null){
				originalCloudSettings.setRemoteMinNuixWorkers(resourcePool.getCloudSettings().getRemoteMinNuixWorkers());
			}
			
			if(resourcePool.getCloudSettings().getUseRemoteEngines() != null) {
				if(resourcePool.getCloudSettings().getUseRemoteEngines()) {
					// Switching remote engines on needs the remote-engines licence. Switching them
					// off needs no licence.
					schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.REMOTE_ENGINES);
				}
				originalCloudSettings.setUseRemoteEngines(resourcePool.getCloudSettings().getUseRemoteEngines());
			}
			
			if(resourcePool.getCloudSettings().getRemoteNoIdleBeforeFirstJob() != null){
				originalCloudSettings.setRemoteNoIdleBeforeFirstJob(resourcePool.getCloudSettings().getRemoteNoIdleBeforeFirstJob());
			}
			
			if(resourcePool.getCloudSettings().getRemoteNoIdleDuringJob() != null){
				originalCloudSettings.setRemoteNoIdleDuringJob(resourcePool.getCloudSettings().getRemoteNoIdleDuringJob());
			}
			
			// Always replace certificate fingerprints, even to reset it to empty
			originalCloudSettings.setWhitelistedCertFingerprints(new HashSet<>());
			// Request fingerprints are normalized as on add. A null list leaves the newly assigned
			// set empty.
			if (resourcePool.getCloudSettings().getWhitelistedCertFingerprints() != null) {
				originalCloudSettings.getWhitelistedCertFingerprints().addAll(FormattingUtils.normalizeCertificateFingerprints(resourcePool.getCloudSettings().getWhitelistedCertFingerprints()));
			}
			
			// Remember secrets that should not be replaced if not set
			String secretKey = null;
			String key = null;
			String customVmPassword = null;
			String remoteCustomVmPassword = null;
			// Secrets are captured from the current settings before they are replaced. The
			// request's values are checked after the replacement.
			if (originalCloudSettings != null) {
				
				if (originalCloudSettings.getAwsSettings() != null) {
					secretKey = originalCloudSettings.getAwsSettings().getSecretKey();
				}
				
				if (originalCloudSettings.getAzureSettings() != null) {
					key = originalCloudSettings.getAzureSettings().getKey();
					customVmPassword = originalCloudSettings.getAzureSettings().getCustomVmPassword();
				}
				
				if (originalCloudSettings.getRemoteAzureSettings() != null) {
					remoteCustomVmPassword = originalCloudSettings.getRemoteAzureSettings().getCustomVmPassword();
				}
			}

			// Only a null secret in the request is restored from the captured value. For example,
			// a null secret key brings back the stored "S", while an empty string is kept as sent
			// and is flagged by the status check below.
			copyOriginalResourcePool.setCloudSettings(resourcePool.getCloudSettings());
			originalCloudSettings = copyOriginalResourcePool.getCloudSettings();
			if (originalCloudSettings.getAwsSettings() != null && originalCloudSettings.getAwsSettings().getSecretKey() == null) {
				originalCloudSettings.getAwsSettings().setSecretKey(secretKey);
			}
			if (originalCloudSettings.getAzureSettings() != null) {
				if (originalCloudSettings.getAzureSettings().getKey() == null) {
					originalCloudSettings.getAzureSettings().setKey(key);
				}
				if (originalCloudSettings.getAzureSettings().getCustomVmPassword() == null) {
					originalCloudSettings.getAzureSettings().setCustomVmPassword(customVmPassword);
				}
			}
			if (originalCloudSettings.getRemoteAzureSettings() != null) {
				if (originalCloudSettings.getRemoteAzureSettings().getCustomVmPassword() == null) {
					originalCloudSettings.getRemoteAzureSettings().setCustomVmPassword(remoteCustomVmPassword);
				}
			}
		}
		
		try {
			// Checks the merged copy, excluding this pool's own ID. For example, adding instance
			// i2 that pool "East" already lists is rejected with a 400 response.
			testResourcePoolInstanceIds(copyOriginalResourcePool);
		} catch (IllegalStateException e) {
			return ExceptionUtils.toResponse("errorEditingResourcePool", new HashMap<String, String>() {{
				put("exception", e.getLocalizedMessage());
			}}, Response.Status.BAD_REQUEST);
		}
		
		// Status is rebuilt from scratch. A missing AWS secret key or Azure key puts the re-enter
		// error back.
		copyOriginalResourcePool.getStatus().reset();
		if(copyOriginalResourcePool.getCloudSettings() != null && copyOriginalResourcePool.getCloudSettings().getAwsSettings() != null && 
				(copyOriginalResourcePool.getCloudSettings().getAwsSettings().getSecretKey() == null || copyOriginalResourcePool.getCloudSettings().getAwsSettings().getSecretKey().length() == 0)) {
			copyOriginalResourcePool.getStatus().setError(iu.getString("CloudResourcePoolWorker.ReenterSecretKey"));
		}
		if(copyOriginalResourcePool.getCloudSettings() != null && copyOriginalResourcePool.getCloudSettings().getAzureSettings() != null && 
				(copyOriginalResourcePool.getCloudSettings().getAzureSettings().getKey() == null || copyOriginalResourcePool.getCloudSettings().getAzureSettings().getKey().length() == 0)) {
			copyOriginalResourcePool.getStatus().setError(iu.getString("CloudResourcePoolWorker.ReenterKey"));
		}
		
		// For a self-registering pool the engine sets are filled from the worker and then emptied,
		// so the stored row carries no engine IDs. After persisting, the second enforce call
		// refills them from the worker for the event and response.
		enforceSelfRegistrationSettings(copyOriginalResourcePool);
		if (Boolean.TRUE.equals(copyOriginalResourcePool.getAutoRegistrationEnabled())) {
			copyOriginalResourcePool.setEngineIds(new HashSet<>());
			copyOriginalResourcePool.setRemoteEngineIds(new HashSet<>());
		}
		resourcePools.put(copyOriginalResourcePool.getId(),copyOriginalResourcePool);
		// The existing worker is pointed at the new model rather than replaced. The worker must
		// already exist for this ID.
		resourcePoolWorkers.get(copyOriginalResourcePool.getId()).setResourcePoolModel(copyOriginalResourcePool);
		
		// Same upsert as on add: zero updated rows means the pool is inserted.
		if(schedulerApplication.getSchedulerConfigurationDao().updateResourcePool(copyOriginalResourcePool) == 0) {
			schedulerApplication.getSchedulerConfigurationDao().addResourcePool(copyOriginalResourcePool);
		}
		
		enforceSelfRegistrationSettings(copyOriginalResourcePool);
		
		// Trigger webhook event
		ResourcePool eventResult = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, copyOriginalResourcePool);
		schedulerApplication.getWebhookWorker().triggerEvent(EventType.Type.RESOURCE_POOL_MODIFIED, eventResult, user.getName());
		
		trackResourcePoolUtilization(copyOriginalResourcePool);
		
		ResourcePool result = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, copyOriginalResourcePool);
		// Secrets are stripped only from the response view; the stored model and the webhook event
		// view are built earlier.
		result.removeSecrets();
		return Response
				.status(Response.Status.OK)
				.type(MediaType.APPLICATION_JSON_TYPE)
				.entity(result)
				.build();
	}
	
	/**
	 * Removes the pool from the map first; an unknown ID gives 404 with the ID in the body. The
	 * worker is then told the pool is going away. The main engine links and the pool row are
	 * deleted from the store, and a webhook event is fired. Any IllegalStateException from these
	 * steps gives the cannotDeleteResourcePool response. By then the map entry is already removed.
	 */
	@Operation(
			tags = "Resources",
			operationId = "DeleteResourcePool",
			summary = "Delete Resource Pool",
			description = "Delete the resource pool with the specified ID",
			responses = {
				@ApiResponse(
					description = "The deletion status",
					content = @Content(
						schema = @Schema(implementation = ResponseStatus.class)
					)
				),
				@ApiResponse(
					responseCode = "404",
					description = "Cannot find resource pool with the specified ID"
				)
			}
	)
	@SecurityRequirement(name = "Bearer_Token")
	@Path("/{resourcePoolId}")
	@DELETE
	public Response deletePool(
			@Parameter(hidden = true) @Auth BearerUser user,
			@Parameter(
				description = "The ID of the resource pool to delete"
			) @PathParam("resourcePoolId") String resourcePoolId) {
		schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER_STANDARD);
		
		Set<Identifier> resourceIdentifiers = new HashSet<>();
		resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.RESOURCES));
		resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.ALL_RESOURCE_POOLS));
		resourceIdentifiers.add(new Identifier(IdentifierType.RESOURCE_POOL_ID, resourcePoolId));
		if (!schedulerApplication.getSecurityPolicyUtil().isAnyAllowed(user.getIdentifiers(), resourceIdentifiers, Permission.MODIFY)) {
			ExceptionUtils.logUserDoesNotHavePermissions(user.toString(), resourcePoolId);
			return ExceptionUtils.toResponse("userDoesNotHavePermissions", (HashMap<String,String>)null, Response.Status.FORBIDDEN);
		}
		
		ResourcePoolModel deletedResourcePool = resourcePools.remove(resourcePoolId);
		if(deletedResourcePool == null) {
			return ExceptionUtils.toResponse("resourcePoolNotFound", new HashMap<String, String>() {{
				put("resourcePoolId", resourcePoolId);
			}}, Response.Status.NOT_FOUND);
		}
		// Fetched with no null check, so every pool in the map is expected to have a worker.
		ResourcePoolWorker resourcePoolWorker = resourcePoolWorkers.get(resourcePoolId);
		try {
			resourcePoolWorker.onBeforeDelete();
			// The engine link rows are deleted before the pool row, and only after the worker's
			// pre-delete step has returned.
			schedulerApplication.getSchedulerConfigurationDao().deleteResourcePoolEngines(resourcePoolId);
			schedulerApplication.getSchedulerConfigurationDao().deleteResourcePool(resourcePoolId);
			
			// Trigger webhook event
			ResourcePool eventResult = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, deletedResourcePool);
			// The event carries the deleted model, viewed with the caller's permissions.
			schedulerApplication.getWebhookWorker().triggerEvent(EventType.Type.RESOURCE_POOL_DELETED, eventResult, user.getName());
			
			return Response.status(Response.Status.OK)
					.type(MediaType.APPLICATION_JSON_TYPE)
					.entity(new TranslationResponseStatus("resourcePoolDeleted"))
					.build();
		} catch (IllegalStateException e) {
			// Uses the overload that takes the exception, so the response is built from the
			// cannotDeleteResourcePool message key and the caught exception.
			return ExceptionUtils.toResponse("cannotDeleteResourcePool", (HashMap<String, String>) null, e);
		}
	}
}
