/*
 * Exposes helper REST endpoints that turn object IDs into display names, turn names into IDs, and
 * list fixed reference values: ISO3 language codes, AWS regions, and Azure locations, environments
 * and VM sizes. Every lookup goes through the single SchedulerApplication field, which supplies
 * the per-type resources, the configuration and the security policy util. The ID and name
 * endpoints check the caller's VIEW permission on each matching object and quietly leave out
 * objects the caller may not see; jobs are the exception, because they arrive already filtered for
 * the user. The batch ID endpoint and the list endpoints hash their result and let ResponseCache
 * answer first, falling back to a fresh 200 that carries the hash as its ETag. resolveId resolves
 * one ID of a known type with no user and no permission check.
 */
package com.ralravia.automate.scheduler.resources;

import com.amazonaws.regions.Regions;
import com.ralravia.automate.dropwizard.utils.security.bearer.BearerUser;
import com.ralravia.automate.scheduler.SchedulerApplication;
import com.ralravia.automate.scheduler.utils.AzureEnvironmentUtils;
import com.ralravia.automate.utils.api.internal.permission.Permission;
import com.ralravia.automate.utils.api.response.Ids;
import com.ralravia.automate.utils.api.response.NameId;
import com.ralravia.automate.utils.api.response.Names;
import com.ralravia.automate.utils.general.ExceptionUtils;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.models.api.client.Client;
import com.ralravia.automate.utils.models.api.client.ClientPool;
import com.ralravia.automate.utils.models.api.client.Matter;
import com.ralravia.automate.utils.models.api.dataset.DataRepository;
import com.ralravia.automate.utils.models.api.dataset.Dataset;
import com.ralravia.automate.utils.models.api.filelibrary.FileLibrary;
import com.ralravia.automate.utils.models.api.job.Job;
import com.ralravia.automate.utils.models.api.legalhold.LegalHold;
import com.ralravia.automate.utils.models.api.notice.NoticeTemplate;
import com.ralravia.automate.utils.models.api.notificationrule.NotificationRule;
import com.ralravia.automate.utils.models.api.service.ServiceInfo;
import com.ralravia.automate.utils.models.api.thirdparty.ThirdPartyService;
import com.ralravia.automate.utils.models.api.workflowlibrary.Workflow;
import com.ralravia.automate.utils.models.api.workflowlibrary.WorkflowLibrary;
import com.ralravia.automate.utils.models.internal.executionprofile.ExecutionProfileModel;
import com.ralravia.automate.utils.models.internal.nuixlicensesource.NuixLicenseSourceModel;
import com.ralravia.automate.utils.models.internal.resourcepool.ResourcePoolModel;
import com.ralravia.automate.utils.models.internal.user.UserService;
import com.ralravia.automate.utils.responsecache.CacheException;
import com.ralravia.automate.utils.responsecache.ResponseCache;
import com.ralravia.automate.utils.security.policies.IdentifierType;

import io.dropwizard.auth.Auth;
import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.security.SecurityRequirement;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/**
 * Root resource for the util endpoints. It keeps no per-request state: every method reads through
 * the application field, so each response reflects the resources and configuration as they are at
 * the moment of the call.
 */
@Path("/v1/scheduler/util")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class UtilResource {
    /**
     * Used only by resolveId, to report an identifier type that has no branch there.
     */
    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(UtilResource.class);
    /**
     * Source of every collaborator: the per-type resources for clients, libraries, pools, jobs and
     * the rest, the configuration that holds the Azure lists, and the security policy util used
     * for VIEW checks. It is set once in the constructor and never reassigned.
     */
    private final SchedulerApplication schedulerApplication;

    /**
     * Takes the whole application rather than individual resources, and each method fetches the
     * resources through its getters on every call. The application must therefore be able to hand
     * out its resources before any request reaches this class.
     */
    public UtilResource(SchedulerApplication schedulerApplication) {
        this.schedulerApplication = schedulerApplication;
    }

    /**
     * Maps one ID to its object's name when the caller already knows the object's kind. Each case
     * asks only the matching resource and returns the name, or null when that resource yields
     * null. No user is passed in, so nothing here checks permissions, and callers that expose the
     * name must check on their own. Example: resolveId(someClientId, MATTER_ID) looks only among
     * matters and returns null, even though a client with that ID exists.
     */
    public String resolveId(String id, IdentifierType identifierType) {
        switch (identifierType) {
            // CLIENT_ID_MATTERS has no case of its own and falls through, so it resolves exactly
            // like CLIENT_ID, to the client's name.
            case CLIENT_ID:
            case CLIENT_ID_MATTERS:
                // A null client and a client that exists give distinct results; callers must treat
                // null as "not found or unknown", since the two cannot be told apart from the
                // return value.
                Client client = schedulerApplication.getClientResource().getClient(id);
                if (client != null) {
                    return client.getName();
                }
                return null;

            case MATTER_ID:
                Matter matter = schedulerApplication.getClientResource().getMatter(id);
                if (matter != null) {
                    return matter.getName();
                }
                return null;

            case LIBRARY_ID:
                WorkflowLibrary workflowLibrary = schedulerApplication.getLibraryResource().getWorkflowLibrary(id);
                if (workflowLibrary != null) {
                    return workflowLibrary.getName();
                }
                return null;

            case WORKFLOW_ID:
                Workflow workflow = schedulerApplication.getLibraryResource().getLibraryWorkflow(id);
                if (workflow != null) {
                    return workflow.getName();
                }
                return null;

            // Client pools, resource pools, data repositories and the remaining cases below all
            // follow the same shape: one resource getter, a null test, then getName().
            case CLIENT_POOL_ID:
                ClientPool clientPool = schedulerApplication.getClientPoolResource().getClientPool(id);
                if (clientPool != null) {
                    return clientPool.getName();
                }
                return null;

            case RESOURCE_POOL_ID:
                ResourcePoolModel resourcePool = schedulerApplication.getResourcePoolResource().getResourcePool(id);
                if (resourcePool != null) {
                    return resourcePool.getName();
                }
                return null;

            case DATA_REPOSITORY_ID:
                DataRepository dataRepository = schedulerApplication.getDataRepositoryResource().getDataRepository(id);
                if (dataRepository != null) {
                    return dataRepository.getName();
                }
                return null;

            case THIRD_PARTY_SERVICE_ID:
                ThirdPartyService thirdPartyService = schedulerApplication.getThirdPartyServiceResource().getThirdPartyService(id);
                if (thirdPartyService != null) {
                    return thirdPartyService.getName();
                }
                return null;

            case EXECUTION_PROFILE_ID:
                ExecutionProfileModel executionProfile = schedulerApplication.getExecutionProfileResource().getExecutionProfile(id);
                if (executionProfile != null) {
                    return executionProfile.getName();
                }
                return null;

            case NOTIFICATION_RULE_ID:
                NotificationRule notificationRule = schedulerApplication.getNotificationRuleResource().getNotificationRule(id);
                if (notificationRule != null) {
                    return notificationRule.getName();
                }
                return null;

            // The enum constant, getter and model type use the spelling "licence" while the model
            // class uses "license"; new code has to match each name exactly as written.
            case NUIX_LICENCE_SOURCE_ID:
                NuixLicenseSourceModel nuixLicenceSource = schedulerApplication.getNuixLicenceSourceResource().getNuixLicenceSource(id);
                if (nuixLicenceSource != null) {
                    return nuixLicenceSource.getName();
                }
                return null;

            case NOTICE_TEMPLATE_ID:
                NoticeTemplate noticeTemplate = schedulerApplication.getNoticeTemplateResource().getNoticeTemplate(id);
                if (noticeTemplate != null) {
                    return noticeTemplate.getName();
                }
                return null;

            case LEGAL_HOLD_ID:
                LegalHold legalHold = schedulerApplication.getLegalHoldResource().getLegalHold(id);
                if (legalHold != null) {
                    return legalHold.getName();
                }
                return null;

            // Types with no case land here and return null. Only types whose name ends in _ID are
            // logged as errors, so any identifier type not ending in _ID returns null without a
            // log line.
            default:
                if (identifierType.name().endsWith("_ID")) {
                    LOGGER.error("Cannot resolve identifier type " + identifierType);
                }
                return null;
        }
    }

    /**
     * Batch ID-to-name lookup across a mix of types. Each ID is tried against the resources in a
     * fixed order: matter, client, client pool, workflow library, workflow, resource pool,
     * execution profile, licence source, notification rule, data repository, user service,
     * dataset, notice template, legal hold, file library, third-party service. The first resource
     * that returns an object decides the ID's type, and a VIEW check then decides whether the ID
     * appears in the result. IDs that match nothing or fail the check are left out, so the map can
     * be smaller than the input, and an empty list gives an empty map.
     */
    @Operation(
            tags = "Utils",
            operationId = "ResolveIds",
            summary = "Resolve IDs",
            description = "Resolves object IDs such as clients, jobs, resource pools, etc., to names",
            responses = {
                    @ApiResponse(
                            description = "Resolved IDs",
                            content = @Content(
                                    schema = @Schema(ref = "#/components/schemas/ResolvedIds")
                            )
                    )
            }
    )
    @SecurityRequirement(name = "Bearer_Token")
    @POST
    @Path("/resolve")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response resolveIds(@Parameter(hidden = true) @Auth BearerUser user,
                               @Parameter(hidden = true) @Context HttpServletRequest request,
                               @Parameter(
                                       description = "The list of IDs to resolve",
                                       example = "[\"11111111-1111-1111-1111-111111111111\", \"22222222-2222-2222-2222-222222222222\"]"
                               ) List<String> ids) {
        // Keyed by the input ID, so a duplicate ID in the request collapses to one entry. A
        // HashMap keeps no order, so entries do not follow the order of the input.
        Map<String, String> result = new HashMap<>();
        for (String id : ids) {
            // Matter is tried first. The order only matters when two resources return an object
            // for the same ID: the earlier type wins, and later types are never consulted for that
            // ID.
            Matter matter = schedulerApplication.getClientResource().getMatter(id);
            if (matter != null) {
                // setUserPermissions evaluates the caller against this matter and returns an
                // object whose permission set is then searched. Only VIEW is needed for the name
                // to be returned; other permissions play no part.
                if (schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, matter).getUserPermissions().contains(Permission.VIEW)) {
                    result.put(id, matter.getName());
                }
                // The continue runs whether or not the check passed. An ID naming a matter the
                // caller cannot view is dropped outright, instead of being tried as a client or
                // any later type.
                continue;
            }
            Client client = schedulerApplication.getClientResource().getClient(id);
            if (client != null) {
                if (schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, client).getUserPermissions().contains(Permission.VIEW)) {
                    result.put(id, client.getName());
                }
                continue;
            }
            ClientPool clientPool = schedulerApplication.getClientPoolResource().getClientPool(id);
            if (clientPool != null) {
                if (schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, clientPool).getUserPermissions().contains(Permission.VIEW)) {
                    result.put(id, clientPool.getName());
                }
                continue;
            }
            // Libraries are tried before workflows. An ID matching a library therefore never
            // reaches the workflow lookup.
            WorkflowLibrary workflowLibrary = schedulerApplication.getLibraryResource().getWorkflowLibrary(id);
            if (workflowLibrary != null) {
                if (schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, workflowLibrary).getUserPermissions().contains(Permission.VIEW)) {
                    result.put(id, workflowLibrary.getName());
                }
                continue;
            }
            Workflow workflow = schedulerApplication.getLibraryResource().getLibraryWorkflow(id);
            if (workflow != null) {
                if (schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, workflow).getUserPermissions().contains(Permission.VIEW)) {
                    result.put(id, workflow.getName());
                }
                continue;
            }
            // From here on, each branch repeats the same pattern: fetch by ID, check VIEW, put the
            // name, continue.
            ResourcePoolModel resourcePool = schedulerApplication.getResourcePoolResource().getResourcePool(id);
            if (resourcePool != null) {
                if (schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, resourcePool).getUserPermissions().contains(Permission.VIEW)) {
                    result.put(id, resourcePool.getName());
                }
                continue;
            }
            ExecutionProfileModel executionProfile = schedulerApplication.getExecutionProfileResource().getExecutionProfile(id);
            if (executionProfile != null) {
                if (schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, executionProfile).getUserPermissions().contains(Permission.VIEW)) {
                    result.put(id, executionProfile.getName());
                }
                continue;
            }
            NuixLicenseSourceModel nuixLicenceSource = schedulerApplication.getNuixLicenceSourceResource().getNuixLicenceSource(id);
            if (nuixLicenceSource != null) {
                if (schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, nuixLicenceSource).getUserPermissions().contains(Permission.VIEW)) {
                    result.put(id, nuixLicenceSource.getName());
                }
                continue;
            }
            NotificationRule notificationRule = schedulerApplication.getNotificationRuleResource().getNotificationRule(id);
            if (notificationRule != null) {
                if (schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, notificationRule).getUserPermissions().contains(Permission.VIEW)) {
                    result.put(id, notificationRule.getName());
                }
                continue;
            }
            DataRepository dataRepository = schedulerApplication.getDataRepositoryResource().getDataRepository(id);
            if (dataRepository != null) {
                if (schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, dataRepository).getUserPermissions().contains(Permission.VIEW)) {
                    result.put(id, dataRepository.getName());
                }
                continue;
            }
            // User services, datasets and file libraries are resolved here but have no case in
            // resolveId. An ID of one of those kinds can therefore be named through this endpoint
            // while resolveId returns null for it.
            UserService userService = schedulerApplication.getUserServiceResource().getUserService(id);
            if (userService != null) {
                if (schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, userService).getUserPermissions().contains(Permission.VIEW)) {
                    result.put(id, userService.getName());
                }
                continue;
            }
            Dataset dataset = schedulerApplication.getDatasetResource().getDataset(id);
            if (dataset != null) {
                // Datasets are visible through their matter
                matter = schedulerApplication.getClientResource().getMatter(dataset.getMatterId());
                // A dataset whose matter ID finds no matter is dropped, because there is no matter
                // to check VIEW against. The matter variable is reassigned here; it was null on
                // this path, since a non-null matter would already have ended this iteration.
                if (matter != null) {
                    // The dataset's own permissions are not consulted; VIEW on its matter alone
                    // decides whether the dataset's name is returned.
                    if (schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, matter).getUserPermissions().contains(Permission.VIEW)) {
                        result.put(id, dataset.getName());
                    }
                }
                continue;
            }
            NoticeTemplate noticeTemplate = schedulerApplication.getNoticeTemplateResource().getNoticeTemplate(id);
            if (noticeTemplate != null) {
                if (schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, noticeTemplate).getUserPermissions().contains(Permission.VIEW)) {
                    result.put(id, noticeTemplate.getName());
                }
                continue;
            }
            LegalHold legalHold = schedulerApplication.getLegalHoldResource().getLegalHold(id);
            if (legalHold != null) {
                // Legal holds are checked through canView() on the returned permissions object,
                // instead of a lookup of Permission.VIEW in the permission set. What counts as
                // visible here is whatever canView() decides, which may differ from the VIEW entry
                // used by resolveLegalHoldId.
                if (schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, legalHold).canView()) {
                    result.put(id, legalHold.getName());
                }
                continue;
            }
            FileLibrary fileLibrary = schedulerApplication.getFileLibraryResource().getFileLibrary(id);
            if (fileLibrary != null) {
                if (schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, fileLibrary).getUserPermissions().contains(Permission.VIEW)) {
                    result.put(id, fileLibrary.getName());
                }
                continue;
            }
            // Last type tried, so it needs no continue. An ID that misses here has matched nothing
            // and is left out of the map.
            ThirdPartyService thirdPartyService = schedulerApplication.getThirdPartyServiceResource().getThirdPartyService(id);
            if (thirdPartyService != null) {
                if (schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, thirdPartyService).getUserPermissions().contains(Permission.VIEW)) {
                    result.put(id, thirdPartyService.getName());
                }
            }
        }

        // The map is hashed, and the hash also serves as the ETag. The cache receives both the
        // hash and the request, so it can compare them and produce its own response. A
        // CacheException means it could not answer, and the fallback below is used.
        String lastHash = ResponseCache.getInstance().hashObject(result);
        try {
            return ResponseCache.getInstance().getResponse(lastHash, request);
        } catch (CacheException e) {
            // Fallback: a 200 carrying the full map and the hash in the ETag header, so a later
            // request can present the same tag.
            return Response.status(Response.Status.OK).header(HttpHeaders.ETAG, lastHash).type(MediaType.APPLICATION_JSON_TYPE).entity(result).build();
        }
    }

    /**
     * Lists the three-letter language codes of every locale the running JVM reports, with
     * duplicates removed. The output depends on the JVM's locale data, not on stored scheduler
     * data. The user is authenticated but not otherwise checked.
     */
    @Operation(
            tags = "Utils",
            operationId = "GetISO3Languages",
            summary = "Get ISO3 languages",
            description = "Get full information of all of the ISO3 languages",
            responses = {
                    @ApiResponse(
                            description = "The ISO3 languages",
                            content = @Content(
                                    array = @ArraySchema(
                                            schema = @Schema(
                                                    implementation = String.class
                                            )
                                    )
                            )
                    )
            }
    )
    @SecurityRequirement(name = "Bearer_Token")
    @GET
    @Path("/iso3Languages")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response getIso3Languages(@Parameter(hidden = true) @Auth BearerUser user,
                                     @Parameter(hidden = true) @Context HttpServletRequest request) {

        // A set, because many locales share one language: en_US and en_GB both give eng, which is
        // kept once. A HashSet gives the response no defined order.
        Set<String> iso3Languages = new HashSet<>();
        for (Locale curLocale : Locale.getAvailableLocales()) {
            String iso3 = curLocale.getISO3Language();
            // Locales with no language, such as the root locale, report an empty ISO3 code, and
            // the trim-and-empty test keeps those out. The null test is an extra guard on the same
            // condition.
            if (iso3 != null && !iso3.trim().isEmpty()) {
                iso3Languages.add(iso3);
            }
        }

        // Same cache-first pattern as resolveIds: hash the set, let the cache try to answer using
        // the hash and the request, and on CacheException build a 200 with the hash as ETag.
        String lastHash = ResponseCache.getInstance().hashObject(iso3Languages);
        try {
            return ResponseCache.getInstance().getResponse(lastHash, request);
        } catch (CacheException e) {
            return Response.status(Response.Status.OK).header(HttpHeaders.ETAG, lastHash).type(MediaType.APPLICATION_JSON_TYPE).entity(iso3Languages).build();
        }
    }

    /**
     * Returns every constant of the AWS SDK's Regions enum. The list changes only with the SDK on
     * the classpath and is not narrowed by account or configuration. How each constant appears in
     * JSON is left to the serializer.
     */
    @Operation(
            tags = "Utils",
            operationId = "GetAwsRegions",
            summary = "Get AWS regions",
            description = "Get full information of all of the valid AWS regions",
            responses = {
                    @ApiResponse(
                            description = "The AWS regions",
                            content = @Content(
                                    array = @ArraySchema(
                                            schema = @Schema(
                                                    implementation = String.class
                                            )
                                    )
                            )
                    )
            }
    )
    @SecurityRequirement(name = "Bearer_Token")
    @GET
    @Path("/awsRegions")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response getAwsRegions(@Parameter(hidden = true) @Auth BearerUser user,
                                  @Parameter(hidden = true) @Context HttpServletRequest request) {
        // values() returns a fresh array in declaration order on each call, so for one SDK version
        // the array content, and the hash taken from it, do not vary between requests.
        Regions[] result = Regions.values();

        String lastHash = ResponseCache.getInstance().hashObject(result);
        try {
            return ResponseCache.getInstance().getResponse(lastHash, request);
        } catch (CacheException e) {
            return Response.status(Response.Status.OK).header(HttpHeaders.ETAG, lastHash).type(MediaType.APPLICATION_JSON_TYPE).entity(result).build();
        }
    }

    /**
     * Azure locations come from the scheduler configuration, so editing the configured list
     * changes this response. The Java method name says regions, while the path and operation ID
     * say locations; clients see only the latter.
     */
    @Operation(
            tags = "Utils",
            operationId = "GetAzureLocations",
            summary = "Get Azure Locations",
            description = "Get full information of all of the valid Azure locations",
            responses = {
                    @ApiResponse(
                            description = "The Azure locations",
                            content = @Content(
                                    array = @ArraySchema(
                                            schema = @Schema(
                                                    implementation = String.class
                                            )
                                    )
                            )
                    )
            }
    )
    @SecurityRequirement(name = "Bearer_Token")
    @GET
    @Path("/azureLocations")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response getAzureRegions(@Parameter(hidden = true) @Auth BearerUser user,
                                    @Parameter(hidden = true) @Context HttpServletRequest request) {
        // A TreeSet sorts the values in natural string order and drops duplicates. Example: a
        // configured list of westus, eastus, eastus is returned as eastus, westus. Sorting also
        // makes the hashed content independent of the configured order.
        Set<String> result = new TreeSet<>();
        // The configuration must supply a non-null array, because Arrays.asList on a null array
        // throws a NullPointerException before anything is returned.
        result.addAll(Arrays.asList(schedulerApplication.getConfiguration().getAzureLocations()));

        String lastHash = ResponseCache.getInstance().hashObject(result);
        try {
            return ResponseCache.getInstance().getResponse(lastHash, request);
        } catch (CacheException e) {
            return Response.status(Response.Status.OK).header(HttpHeaders.ETAG, lastHash).type(MediaType.APPLICATION_JSON_TYPE).entity(result).build();
        }
    }

    /**
     * Azure environments come from AzureEnvironmentUtils rather than the configuration, so they
     * follow that helper and not any configured value.
     */
    @Operation(
            tags = "Utils",
            operationId = "GetAzureEnvironments",
            summary = "Get Azure Environments",
            description = "Get full information of all of the valid Azure environments",
            responses = {
                    @ApiResponse(
                            description = "The Azure environments",
                            content = @Content(
                                    array = @ArraySchema(
                                            schema = @Schema(
                                                    implementation = String.class
                                            )
                                    )
                            )
                    )
            }
    )
    @SecurityRequirement(name = "Bearer_Token")
    @GET
    @Path("/azureEnvironments")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response getAzureEnvironments(@Parameter(hidden = true) @Auth BearerUser user,
                                         @Parameter(hidden = true) @Context HttpServletRequest request) {
        // Sorted and deduplicated in a TreeSet, the same way as the locations list, so the order
        // of the helper's array does not affect the response or its hash.
        Set<String> result = new TreeSet<>();
        result.addAll(Arrays.asList(AzureEnvironmentUtils.getAzureEnvironments()));

        String lastHash = ResponseCache.getInstance().hashObject(result);
        try {
            return ResponseCache.getInstance().getResponse(lastHash, request);
        } catch (CacheException e) {
            return Response.status(Response.Status.OK).header(HttpHeaders.ETAG, lastHash).type(MediaType.APPLICATION_JSON_TYPE).entity(result).build();
        }
    }

    /**
     * VM sizes come from the configuration, like the locations list, and are returned sorted and
     * deduplicated.
     */
    @Operation(
            tags = "Utils",
            operationId = "GetAzureVmSizes",
            summary = "Get Azure VM Sizes",
            description = "Get full information of all of the valid Azure VM sizes",
            responses = {
                    @ApiResponse(
                            description = "The Azure VM size",
                            content = @Content(
                                    array = @ArraySchema(
                                            schema = @Schema(
                                                    implementation = String.class
                                            )
                                    )
                            )
                    )
            }
    )
    @SecurityRequirement(name = "Bearer_Token")
    @GET
    @Path("/azureVmSizes")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response getAzureVmSizes(@Parameter(hidden = true) @Auth BearerUser user,
                                    @Parameter(hidden = true) @Context HttpServletRequest request) {
        Set<String> result = new TreeSet<>();
        // Same precondition as the locations list: the configured array must not be null.
        result.addAll(Arrays.asList(schedulerApplication.getConfiguration().getAzureVmSizes()));

        String lastHash = ResponseCache.getInstance().hashObject(result);
        try {
            return ResponseCache.getInstance().getResponse(lastHash, request);
        } catch (CacheException e) {
            return Response.status(Response.Status.OK).header(HttpHeaders.ETAG, lastHash).type(MediaType.APPLICATION_JSON_TYPE).entity(result).build();
        }
    }

    /**
     * Resolves a job name to a single ID. Jobs come from getJobsVisibleBy(user), which already
     * limits the list to what the caller may see, so no per-job permission check follows. Zero
     * matches give 404, more than one gives 400, and exactly one gives the requested name paired
     * with the job's ID.
     */
    @Operation(
            tags = "Utils",
            operationId = "ResolveJobByName",
            summary = "Resolve Job by Name",
            description = "Resolve job name to ID. If the exact spelling of the job name is not known, use the ListJobs method",
            responses = {
                    @ApiResponse(
                            description = "The ID",
                            content = @Content(
                                    schema = @Schema(
                                            implementation = NameId.class
                                    )
                            )
                    ),
                    @ApiResponse(
                            responseCode = "404",
                            description = "The specified object could not be found or user does not have permissions to view the object"
                    ),
                    @ApiResponse(
                            responseCode = "400",
                            description = "Multiple objects with the same name were found"
                    )
            }
    )
    @SecurityRequirement(name = "Bearer_Token")
    @GET
    @Path("/resolve/job/{name}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response resolveProcessingJobId(@Parameter(hidden = true) @Auth BearerUser user,
                                           @Parameter(hidden = true) @Context HttpServletRequest request,
                                           @Parameter(
                                                   description = "The name of the object"
                                           )
                                           @PathParam("name") String name) {
        // false means every visible job with the name is collected, so duplicate names are
        // reported instead of one being picked. Example: two visible jobs both named Nightly fill
        // results with two IDs and produce the 400 response.
        boolean getFirst = false;

        List<String> results = new ArrayList<>();
        List<Job> jobs = schedulerApplication.getJobResource().getJobsVisibleBy(user);
        for (Job job : jobs) {
            // Both sides are trimmed, so a request for " Nightly " matches a job stored as
            // "Nightly". Case still counts, so "nightly" does not match.
            if (!job.getName().trim().equals(name.trim())) {
                continue;
            }
            results.add(job.getId());
            if (getFirst) {
                break;
            }
        }

        // Empty is tested first and always gives 404. The 400 test fires only when more than one
        // ID was collected and getFirst is false.
        if (results.size() == 0) {
            return ExceptionUtils.toResponse("cannotFindObject", new HashMap<>(), Response.Status.NOT_FOUND);
        } else if (results.size() != 1 && !getFirst) {
            return ExceptionUtils.toResponse("multipleObjectsWithSameName", new HashMap<>(), Response.Status.BAD_REQUEST);
        }

        // NameId carries the name as it appeared in the path, untrimmed and not the stored name,
        // so " Nightly " comes back with its spaces.
        return Response.status(Response.Status.OK).type(MediaType.APPLICATION_JSON_TYPE).entity(new NameId(name, results.get(0))).build();
    }

    /**
     * Resolves a client name over all clients. Unlike the job lookup, clients are not
     * pre-filtered, so each name match is checked for VIEW. A client the caller cannot view is
     * skipped as if it did not exist, so the caller gets the same 404 as for a name that is
     * absent.
     */
    @Operation(
            tags = "Utils",
            operationId = "ResolveClientByName",
            summary = "Resolve Client by Name",
            description = "Resolve client name to ID. If the exact spelling of the client name is not known, use the ListClients method",
            responses = {
                    @ApiResponse(
                            description = "The ID",
                            content = @Content(
                                    schema = @Schema(
                                            implementation = NameId.class
                                    )
                            )
                    ),
                    @ApiResponse(
                            responseCode = "404",
                            description = "The specified object could not be found or user does not have permissions to view the object"
                    )
            }
    )
    @SecurityRequirement(name = "Bearer_Token")
    @GET
    @Path("/resolve/client/{name}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response resolveClientId(@Parameter(hidden = true) @Auth BearerUser user,
                                    @Parameter(hidden = true) @Context HttpServletRequest request,
                                    @Parameter(
                                            description = "The name of the object"
                                    )
                                    @PathParam("name") String name) {
        // true makes the first visible match win: the loop stops after adding one ID. Duplicate
        // client names therefore resolve to whichever comes first in getClients() iteration order,
        // instead of producing a 400.
        boolean getFirst = true;

        List<String> results = new ArrayList<>();
        for (Client client : schedulerApplication.getClientResource().getClients()) {
            // The name test runs before the permission test, so permissions are evaluated only for
            // clients whose name already matches.
            if (!client.getName().trim().equals(name.trim())) {
                continue;
            }

            if (!schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, client).getUserPermissions().contains(Permission.VIEW)) {
                continue;
            }

            results.add(client.getId());
            if (getFirst) {
                break;
            }
        }

        // An empty list covers both a name no client has and a name held only by clients the
        // caller cannot view; the two cases share this 404.
        if (results.size() == 0) {
            return ExceptionUtils.toResponse("cannotFindObject", new HashMap<>(), Response.Status.NOT_FOUND);
        } else if (results.size() != 1 && !getFirst) {
            return ExceptionUtils.toResponse("multipleObjectsWithSameName", new HashMap<>(), Response.Status.BAD_REQUEST);
        }

        return Response.status(Response.Status.OK).type(MediaType.APPLICATION_JSON_TYPE).entity(new NameId(name, results.get(0))).build();
    }

    /**
     * Resolves a matter name among one client's matters. The client ID itself is not looked up or
     * permission-checked here; whatever getClientMatters returns for that ID is scanned, and each
     * matching matter's own VIEW permission decides.
     */
    @Operation(
            tags = "Utils",
            operationId = "ResolveMatterByNameAndClientId",
            summary = "Resolve Matter by Name and Client ID",
            description = "Resolve matter name for the client with the specified ID. If the exact spelling of the matter name is not known, use the ListClients method",
            responses = {
                    @ApiResponse(
                            description = "The ID",
                            content = @Content(
                                    schema = @Schema(
                                            implementation = NameId.class
                                    )
                            )
                    ),
                    @ApiResponse(
                            responseCode = "404",
                            description = "The specified object could not be found or user does not have permissions to view the object"
                    )
            }
    )
    @SecurityRequirement(name = "Bearer_Token")
    @GET
    @Path("/resolve/client/{clientId}/matter/{name}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response resolveClientMatterId(@Parameter(hidden = true) @Auth BearerUser user,
                                          @Parameter(hidden = true) @Context HttpServletRequest request,
                                          @Parameter(
                                                  description = "The ID of the client"
                                          )
                                          @PathParam("clientId") String clientId,
                                          @Parameter(
                                                  description = "The name of the object"
                                          )
                                          @PathParam("name") String name) {
        // First visible match wins, as in the client lookup, so two viewable matters with the same
        // name under one client return the first one in getClientMatters order.
        boolean getFirst = true;

        List<String> results = new ArrayList<>();
        for (Matter matter : schedulerApplication.getClientResource().getClientMatters(clientId)) {
            if (!matter.getName().trim().equals(name.trim())) {
                continue;
            }

            // A matter the caller cannot view is skipped, and scanning continues, so a later
            // viewable matter with the same name can still be returned.
            if (!schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, matter).getUserPermissions().contains(Permission.VIEW)) {
                continue;
            }

            results.add(matter.getId());
            if (getFirst) {
                break;
            }
        }

        if (results.size() == 0) {
            return ExceptionUtils.toResponse("cannotFindObject", new HashMap<>(), Response.Status.NOT_FOUND);
        } else if (results.size() != 1 && !getFirst) {
            return ExceptionUtils.toResponse("multipleObjectsWithSameName", new HashMap<>(), Response.Status.BAD_REQUEST);
        }

        return Response.status(Response.Status.OK).type(MediaType.APPLICATION_JSON_TYPE).entity(new NameId(name, results.get(0))).build();
    }

    /**
     * Resolves a matter name across all clients by walking each client's matters. Clients are not
     * permission-checked; visibility is judged per matter. Because getFirst is false, a name used
     * by visible matters under two clients gives 400 rather than either ID.
     */
    @Operation(
            tags = "Utils",
            operationId = "ResolveMatterByName",
            summary = "Resolve Matter by Name",
            description = "Resolve matter name to ID. If the exact spelling of the client name is not known, use the ListMatters method",
            responses = {
                    @ApiResponse(
                            description = "The ID",
                            content = @Content(
                                    schema = @Schema(
                                            implementation = NameId.class
                                    )
                            )
                    ),
                    @ApiResponse(
                            responseCode = "404",
                            description = "The specified object could not be found or user does not have permissions to view the object"
                    ),
                    @ApiResponse(
                            responseCode = "400",
                            description = "Multiple objects with the same name were found"
                    )
            }
    )
    @SecurityRequirement(name = "Bearer_Token")
    @GET
    @Path("/resolve/matter/{name}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response resolveMatterId(@Parameter(hidden = true) @Auth BearerUser user,
                                    @Parameter(hidden = true) @Context HttpServletRequest request,
                                    @Parameter(
                                            description = "The name of the object"
                                    )
                                    @PathParam("name") String name) {
        // The break below leaves only the inner loop. If this were set to true, the outer loop
        // would move on to later clients and could collect one match per client; the size check
        // would then be skipped, and results.get(0), the first client's match, would be returned.
        boolean getFirst = false;

        List<String> results = new ArrayList<>();
        for (Client client : schedulerApplication.getClientResource().getClients()) {
            // getClientMatters is called once per client, so the work grows with the total number
            // of clients and their matters.
            for (Matter matter : schedulerApplication.getClientResource().getClientMatters(client.getId())) {
                if (!matter.getName().trim().equals(name.trim())) {
                    continue;
                }

                if (!schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, matter).getUserPermissions().contains(Permission.VIEW)) {
                    continue;
                }

                results.add(matter.getId());
                if (getFirst) {
                    break;
                }
            }
        }

        if (results.size() == 0) {
            return ExceptionUtils.toResponse("cannotFindObject", new HashMap<>(), Response.Status.NOT_FOUND);
        } else if (results.size() != 1 && !getFirst) {
            return ExceptionUtils.toResponse("multipleObjectsWithSameName", new HashMap<>(), Response.Status.BAD_REQUEST);
        }

        // As elsewhere, the returned name is the path value, not the matter's stored name.
        return Response.status(Response.Status.OK).type(MediaType.APPLICATION_JSON_TYPE).entity(new NameId(name, results.get(0))).build();
    }

    /**
     * Resolves a workflow library name. Each matching library is checked for VIEW, and the first
     * visible one is returned; the 404 covers both no match and no visible match.
     */
    @Operation(
            tags = "Utils",
            operationId = "ResolveLibraryByName",
            summary = "Resolve Library by Name",
            description = "Resolve library name to ID. If the exact spelling of the library name is not known, use the ListWorkflowLibraries method",
            responses = {
                    @ApiResponse(
                            description = "The ID",
                            content = @Content(
                                    schema = @Schema(
                                            implementation = NameId.class
                                    )
                            )
                    ),
                    @ApiResponse(
                            responseCode = "404",
                            description = "The specified object could not be found or user does not have permissions to view the object"
                    )
            }
    )
    @SecurityRequirement(name = "Bearer_Token")
    @GET
    @Path("/resolve/library/{name}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response resolveLibraryId(@Parameter(hidden = true) @Auth BearerUser user,
                                     @Parameter(hidden = true) @Context HttpServletRequest request,
                                     @Parameter(
                                             description = "The name of the object"
                                     )
                                     @PathParam("name") String name) {
        boolean getFirst = true;

        List<String> results = new ArrayList<>();
        // Libraries are scanned in getWorkflowLibraries() order, which decides the winner when
        // names repeat.
        for (WorkflowLibrary library : schedulerApplication.getLibraryResource().getWorkflowLibraries()) {
            if (!library.getName().trim().equals(name.trim())) {
                continue;
            }

            if (!schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, library).getUserPermissions().contains(Permission.VIEW)) {
                continue;
            }

            results.add(library.getId());
            if (getFirst) {
                break;
            }
        }

        if (results.size() == 0) {
            return ExceptionUtils.toResponse("cannotFindObject", new HashMap<>(), Response.Status.NOT_FOUND);
        } else if (results.size() != 1 && !getFirst) {
            return ExceptionUtils.toResponse("multipleObjectsWithSameName", new HashMap<>(), Response.Status.BAD_REQUEST);
        }

        return Response.status(Response.Status.OK).type(MediaType.APPLICATION_JSON_TYPE).entity(new NameId(name, results.get(0))).build();
    }

    /**
     * Resolves a workflow name inside one library. The library ID is not permission-checked; each
     * workflow's VIEW permission decides, and the first visible match wins.
     */
    @Operation(
            tags = "Utils",
            operationId = "ResolveWorkflowByNameAndLibraryId",
            summary = "Resolve Workflow by Name and Library ID",
            description = "Resolve workflow name for library with the specified ID. If the exact spelling of the workflow name is not known, use the ListWorkflowLibraryWorkflows method",
            responses = {
                    @ApiResponse(
                            description = "The ID",
                            content = @Content(
                                    schema = @Schema(
                                            implementation = NameId.class
                                    )
                            )
                    ),
                    @ApiResponse(
                            responseCode = "404",
                            description = "The specified object could not be found or user does not have permissions to view the object"
                    )
            }
    )
    @SecurityRequirement(name = "Bearer_Token")
    @GET
    @Path("/resolve/library/{libraryId}/workflow/{name}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response resolveLibraryWorkflowId(@Parameter(hidden = true) @Auth BearerUser user,
                                             @Parameter(hidden = true) @Context HttpServletRequest request,
                                             @Parameter(
                                                     description = "The ID of the library"
                                             )
                                             @PathParam("libraryId") String libraryId,
                                             @Parameter(
                                                     description = "The name of the object"
                                             )
                                             @PathParam("name") String name) {
        boolean getFirst = true;

        List<String> results = new ArrayList<>();
        // Whatever getLibraryWorkflows returns for the given ID is scanned as-is; the library is
        // not fetched to confirm it exists.
        for (Workflow workflow : schedulerApplication.getLibraryResource().getLibraryWorkflows(libraryId)) {
            if (!workflow.getName().trim().equals(name.trim())) {
                continue;
            }

            if (!schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, workflow).getUserPermissions().contains(Permission.VIEW)) {
                continue;
            }

            results.add(workflow.getId());
            if (getFirst) {
                break;
            }
        }

        if (results.size() == 0) {
            return ExceptionUtils.toResponse("cannotFindObject", new HashMap<>(), Response.Status.NOT_FOUND);
        } else if (results.size() != 1 && !getFirst) {
            return ExceptionUtils.toResponse("multipleObjectsWithSameName", new HashMap<>(), Response.Status.BAD_REQUEST);
        }

        return Response.status(Response.Status.OK).type(MediaType.APPLICATION_JSON_TYPE).entity(new NameId(name, results.get(0))).build();
    }

    /**
     * Searches every library's workflows for the name. With getFirst false, two visible workflows
     * with the same name produce the 400 multipleObjectsWithSameName response, even when they sit
     * in different libraries.
     */
    @Operation(
            tags = "Utils",
            operationId = "ResolveWorkflowByName",
            summary = "Resolve Workflow by Name",
            description = "Resolve workflow name to ID. If the exact spelling of the workflow name is not known, use the ListWorkflowLibraryWorkflows method",
            responses = {
                    @ApiResponse(
                            description = "The ID",
                            content = @Content(
                                    schema = @Schema(
                                            implementation = NameId.class
                                    )
                            )
                    ),
                    @ApiResponse(
                            responseCode = "404",
                            description = "The specified object could not be found or user does not have permissions to view the object"
                    )
            }
    )
    @SecurityRequirement(name = "Bearer_Token")
    @GET
    @Path("/resolve/workflow/{name}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response resolveWorkflowId(@Parameter(hidden = true) @Auth BearerUser user,
                                      @Parameter(hidden = true) @Context HttpServletRequest request,
                                      @Parameter(
                                              description = "The name of the object"
                                      )
                                      @PathParam("name") String name) {
        // As in resolveMatterId, the break would exit only the inner loop over one library's
        // workflows, not the loop over libraries.
        boolean getFirst = false;

        List<String> results = new ArrayList<>();
        for (WorkflowLibrary library : schedulerApplication.getLibraryResource().getWorkflowLibraries()) {
            for (Workflow workflow : schedulerApplication.getLibraryResource().getLibraryWorkflows(library.getId())) {
                if (!workflow.getName().trim().equals(name.trim())) {
                    continue;
                }

                // Libraries are not checked for VIEW here. A workflow counts if the workflow
                // itself is viewable, whatever the caller may see of its library.
                if (!schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, workflow).getUserPermissions().contains(Permission.VIEW)) {
                    continue;
                }

                results.add(workflow.getId());
                if (getFirst) {
                    break;
                }
            }
        }

        if (results.size() == 0) {
            return ExceptionUtils.toResponse("cannotFindObject", new HashMap<>(), Response.Status.NOT_FOUND);
        } else if (results.size() != 1 && !getFirst) {
            return ExceptionUtils.toResponse("multipleObjectsWithSameName", new HashMap<>(), Response.Status.BAD_REQUEST);
        }

        return Response.status(Response.Status.OK).type(MediaType.APPLICATION_JSON_TYPE).entity(new NameId(name, results.get(0))).build();
    }

    /**
     * Resolves a legal hold name using the VIEW entry of the permission set, whereas resolveIds
     * checks legal holds with canView(). The two checks agree only if canView() reduces to that
     * entry.
     */
    @Operation(
            tags = "Utils",
            operationId = "ResolveLegalHoldByName",
            summary = "Resolve Legal Hold by Name",
            description = "Resolve legal hold name to ID",
            responses = {
                    @ApiResponse(
                            description = "The ID",
                            content = @Content(
                                    schema = @Schema(
                                            implementation = NameId.class
                                    )
                            )
                    ),
                    @ApiResponse(
                            responseCode = "404",
                            description = "The specified object could not be found or user does not have permissions to view the object"
                    )
            }
    )
    @SecurityRequirement(name = "Bearer_Token")
    @GET
    @Path("/resolve/legalHold/{name}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response resolveLegalHoldId(@Parameter(hidden = true) @Auth BearerUser user,
                                       @Parameter(hidden = true) @Context HttpServletRequest request,
                                       @Parameter(
                                               description = "The name of the object"
                                       )
                                       @PathParam("name") String name) {
        // First visible match wins, so legal holds sharing a name resolve to the first in
        // getLegalHolds() order.
        boolean getFirst = true;

        List<String> results = new ArrayList<>();
        for (LegalHold legalHold : schedulerApplication.getLegalHoldResource().getLegalHolds()) {
            if (!legalHold.getName().trim().equals(name.trim())) {
                continue;
            }

            if (!schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, legalHold).getUserPermissions().contains(Permission.VIEW)) {
                continue;
            }

            results.add(legalHold.getId());
            if (getFirst) {
                break;
            }
        }

        if (results.size() == 0) {
            return ExceptionUtils.toResponse("cannotFindObject", new HashMap<>(), Response.Status.NOT_FOUND);
        } else if (results.size() != 1 && !getFirst) {
            return ExceptionUtils.toResponse("multipleObjectsWithSameName", new HashMap<>(), Response.Status.BAD_REQUEST);
        }

        return Response.status(Response.Status.OK).type(MediaType.APPLICATION_JSON_TYPE).entity(new NameId(name, results.get(0))).build();
    }

    /**
     * Resolves an execution profile name with the same steps as the client lookup: trimmed,
     * case-sensitive match, VIEW check on each match, first visible match returned, 404 when none
     * is left.
     */
    @Operation(
            tags = "Utils",
            operationId = "ResolveExecutionProfileByName",
            summary = "Resolve Execution Profile by Name",
            description = "Resolve execution profile to ID. If the exact spelling of the execution profile name is not known, use the ListExecutionProfiles method",
            responses = {
                    @ApiResponse(
                            description = "The ID",
                            content = @Content(
                                    schema = @Schema(
                                            implementation = NameId.class
                                    )
                            )
                    ),
                    @ApiResponse(
                            responseCode = "404",
                            description = "The specified object could not be found or user does not have permissions to view the object"
                    )
            }
    )
    @SecurityRequirement(name = "Bearer_Token")
    @GET
    @Path("/resolve/executionProfile/{name}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response resolveExecutionProfileId(@Parameter(hidden = true) @Auth BearerUser user,
                                              @Parameter(hidden = true) @Context HttpServletRequest request,
                                              @Parameter(
                                                      description = "The name of the object"
                                              )
                                              @PathParam("name") String name) {
        boolean getFirst = true;

        List<String> results = new ArrayList<>();
        for (ExecutionProfileModel executionProfileModel : schedulerApplication.getExecutionProfileResource().getExecutionProfiles()) {
            if (!executionProfileModel.getName().trim().equals(name.trim())) {
                continue;
            }

            if (!schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, executionProfileModel).getUserPermissions().contains(Permission.VIEW)) {
                continue;
            }

            results.add(executionProfileModel.getId());
            if (getFirst) {
                break;
            }
        }

        if (results.size() == 0) {
            return ExceptionUtils.toResponse("cannotFindObject", new HashMap<>(), Response.Status.NOT_FOUND);
        } else if (results.size() != 1 && !getFirst) {
            return ExceptionUtils.toResponse("multipleObjectsWithSameName", new HashMap<>(), Response.Status.BAD_REQUEST);
        }

        return Response.status(Response.Status.OK).type(MediaType.APPLICATION_JSON_TYPE).entity(new NameId(name, results.get(0))).build();
    }

    /**
     * Resolves a resource pool name the same way: trimmed, case-sensitive match, VIEW check on
     * each match, first visible pool returned, 404 otherwise.
     */
    @Operation(
            tags = "Utils",
            operationId = "ResolveResourcePoolByName",
            summary = "Resolve Resource Pool by Name",
            description = "Resolve resource pool to ID. If the exact spelling of the execution profile name is not known, use the ListResourcePools method",
            responses = {
                    @ApiResponse(
                            description = "The ID",
                            content = @Content(
                                    schema = @Schema(
                                            implementation = NameId.class
                                    )
                            )
                    ),
                    @ApiResponse(
                            responseCode = "404",
                            description = "The specified object could not be found or user does not have permissions to view the object"
                    )
            }
    )
    @SecurityRequirement(name = "Bearer_Token")
    @GET
    @Path("/resolve/resourcePool/{name}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response resolveResourcePoolId(@Parameter(hidden = true) @Auth BearerUser user,
                                          @Parameter(hidden = true) @Context HttpServletRequest request,
                                          @Parameter(
                                                  description = "The name of the object"
                                          )
                                          @PathParam("name") String name) {
        boolean getFirst = true;

        List<String> results = new ArrayList<>();
        for (ResourcePoolModel resourcePoolModel : schedulerApplication.getResourcePoolResource().getResourcePools()) {
            if (!resourcePoolModel.getName().trim().equals(name.trim())) {
                continue;
            }

            if (!schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, resourcePoolModel).getUserPermissions().contains(Permission.VIEW)) {
                continue;
            }

            results.add(resourcePoolModel.getId());
            if (getFirst) {
                break;
            }
        }

        if (results.size() == 0) {
            return ExceptionUtils.toResponse("cannotFindObject", new HashMap<>(), Response.Status.NOT_FOUND);
        } else if (results.size() != 1 && !getFirst) {
            return ExceptionUtils.toResponse("multipleObjectsWithSameName", new HashMap<>(), Response.Status.BAD_REQUEST);
        }

        return Response.status(Response.Status.OK).type(MediaType.APPLICATION_JSON_TYPE).entity(new NameId(name, results.get(0))).build();
    }

    /**
     * Resolves several names in one request. Each independent section fills one or two fields of
     * an Ids object. A field is set only when its name was sent; when a name is sent but nothing
     * visible matches, the field becomes an empty string, because String.join of an empty list
     * gives "". Matches are joined with commas in iteration order, and every return path gives
     * 200.
     */
    @Operation(
            tags = "Utils",
            operationId = "ResolveMultipleNames",
            summary = "Resolve Multiple Names",
            description = "Resolve the names of objects to IDs. This method requires the exact spelling of object names. If multiple objects match the same name, IDs will be returned comma-separated",
            responses = {
                    @ApiResponse(
                            description = "The ID",
                            content = @Content(
                                    schema = @Schema(
                                            implementation = Ids.class
                                    )
                            )
                    ),
                    @ApiResponse(
                            responseCode = "404",
                            description = "The specified object could not be found or user does not have permissions to view the object"
                    )
            }
    )
    @SecurityRequirement(name = "Bearer_Token")
    @POST
    @Path("/resolve/multiple")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response resolveMultipleIds(@Parameter(hidden = true) @Auth BearerUser user,
                                       @Parameter(hidden = true) @Context HttpServletRequest request,
                                       @Parameter(
                                               description = "The names to resolve"
                                       )
                                       Names names) {
        // Starts empty. Fields for names that were not sent keep whatever Ids holds by default.
        Ids ids = new Ids();

        // clientName and matterName
        if (names.getClientName() != null) {
            // With a client name, matters are searched only under clients that match the name and
            // pass VIEW. Example: client name C and matter name M, where C owns m1 and m2, both
            // named M and both viewable, gives clientId "c" and matterId "m1,m2"; a matter named M
            // under another client is ignored.
            List<String> clientIds = new ArrayList<>();
            List<String> matterIds = new ArrayList<>();

            for (Client client : schedulerApplication.getClientResource().getClients()) {
                if (client.getName().trim().equals(names.getClientName().trim())) {
                    if (schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, client).getUserPermissions().contains(Permission.VIEW)) {
                        clientIds.add(client.getId());
                        // A matter name is searched only beneath matching, viewable clients, so a
                        // client name that matches nothing leaves both fields as empty strings.
                        if (names.getMatterName() != null) {
                            for (Matter matter : schedulerApplication.getClientResource().getClientMatters(client.getId())) {
                                if (matter.getName().trim().equals(names.getMatterName().trim())) {
                                    if (schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, matter).getUserPermissions().contains(Permission.VIEW)) {
                                        matterIds.add(matter.getId());
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // clientId is set whenever a client name was sent. matterId is set only when a matter
            // name was also sent, possibly to an empty string.
            ids.setClientId(String.join(",", clientIds));
            if (names.getMatterName() != null) {
                ids.setMatterId(String.join(",", matterIds));
            }
        } else {
            // Without a client name, client IDs are derived from the matches: one client ID is
            // appended for each matched matter, in step with it, so the two comma lists line up by
            // position. Example: matter M under clients c1 and c2 gives clientId "c1,c2" and
            // matterId "m1,m2"; two matches under c1 give "c1,c1".
            List<String> clientIds = new ArrayList<>();
            if (names.getMatterName() != null) {
                List<String> matterIds = new ArrayList<>();

                for (Client client : schedulerApplication.getClientResource().getClients()) {
                    for (Matter matter : schedulerApplication.getClientResource().getClientMatters(client.getId())) {
                        if (matter.getName().trim().equals(names.getMatterName().trim())) {
                            // Only the matter is checked for VIEW; its client ID is added even if
                            // the caller could not view that client.
                            if (schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, matter).getUserPermissions().contains(Permission.VIEW)) {
                                matterIds.add(matter.getId());
                                clientIds.add(client.getId());
                            }
                        }
                    }
                }

                // Set only when a matter name was sent. With neither a client name nor a matter
                // name, both fields keep their defaults.
                ids.setClientId(String.join(",", clientIds));
                ids.setMatterId(String.join(",", matterIds));
            }
        }

        // libraryName and workflowName
        if (names.getLibraryName() != null) {
            // Same shape as the client and matter section: workflows are searched only inside
            // libraries that match the library name and pass VIEW, and the two lists are not
            // positionally aligned.
            List<String> libraryIds = new ArrayList<>();
            List<String> workflowIds = new ArrayList<>();

            for (WorkflowLibrary library : schedulerApplication.getLibraryResource().getWorkflowLibraries()) {
                if (library.getName().trim().equals(names.getLibraryName().trim())) {
                    if (schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, library).getUserPermissions().contains(Permission.VIEW)) {
                        libraryIds.add(library.getId());
                        if (names.getWorkflowName() != null) {
                            for (Workflow workflow : schedulerApplication.getLibraryResource().getLibraryWorkflows(library.getId())) {
                                if (workflow.getName().trim().equals(names.getWorkflowName().trim())) {
                                    if (schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, workflow).getUserPermissions().contains(Permission.VIEW)) {
                                        workflowIds.add(workflow.getId());
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // libraryId is set whenever a library name was sent. workflowId is set only when a
            // workflow name was also sent.
            ids.setLibraryId(String.join(",", libraryIds));
            if (names.getWorkflowName() != null) {
                ids.setWorkflowId(String.join(",", workflowIds));
            }
        } else if (names.getWorkflowName() != null) {
            // Workflow name alone: one library ID is appended for each matched workflow, parallel
            // with the workflow IDs, as in the matter-only branch, so a library that holds two
            // matches appears twice.
            List<String> libraryIds = new ArrayList<>();
            List<String> workflowIds = new ArrayList<>();

            for (WorkflowLibrary library : schedulerApplication.getLibraryResource().getWorkflowLibraries()) {
                for (Workflow workflow : schedulerApplication.getLibraryResource().getLibraryWorkflows(library.getId())) {
                    if (workflow.getName().trim().equals(names.getWorkflowName().trim())) {
                        if (schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, workflow).getUserPermissions().contains(Permission.VIEW)) {
                            workflowIds.add(workflow.getId());
                            libraryIds.add(library.getId());
                        }
                    }
                }
            }

            ids.setLibraryId(String.join(",", libraryIds));
            ids.setWorkflowId(String.join(",", workflowIds));
        }

        // executionProfileName
        if (names.getExecutionProfileName() != null) {
            // Every visible execution profile with the name is collected, so duplicates come back
            // comma-separated instead of as an error.
            List<String> results = new ArrayList<>();

            for (ExecutionProfileModel object : schedulerApplication.getExecutionProfileResource().getExecutionProfiles()) {
                if (object.getName().trim().equals(names.getExecutionProfileName().trim())) {
                    if (schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, object).getUserPermissions().contains(Permission.VIEW)) {
                        results.add(object.getId());
                    }
                }
            }

            ids.setExecutionProfileId(String.join(",", results));
        }

        // resourcePoolName
        if (names.getResourcePoolName() != null) {
            // Same collection rule for resource pools: all visible matches are joined, and none
            // are rejected as duplicates.
            List<String> results = new ArrayList<>();

            for (ResourcePoolModel object : schedulerApplication.getResourcePoolResource().getResourcePools()) {
                if (object.getName().trim().equals(names.getResourcePoolName().trim())) {
                    if (schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, object).getUserPermissions().contains(Permission.VIEW)) {
                        results.add(object.getId());
                    }
                }
            }

            ids.setResourcePoolId(String.join(",", results));
        }

        // jobName
        if (names.getJobName() != null) {
            List<String> results = new ArrayList<>();
            // Jobs come from the per-user visible list, so no VIEW test follows, the same as in
            // the single-job lookup.
            List<Job> jobs = schedulerApplication.getJobResource().getJobsVisibleBy(user);
            for (Job job : jobs) {
                if (job.getName().trim().equals(names.getJobName().trim())) {
                    results.add(job.getId());
                }
            }

            ids.setJobId(String.join(",", results));
        }

        // legalHoldName
        if (names.getLegalHoldName() != null) {
            // Legal holds here use the VIEW entry of the permission set, the same as
            // resolveLegalHoldId and unlike the canView() call in resolveIds.
            List<String> results = new ArrayList<>();

            for (LegalHold object : schedulerApplication.getLegalHoldResource().getLegalHolds()) {
                if (object.getName().trim().equals(names.getLegalHoldName().trim())) {
                    if (schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, object).getUserPermissions().contains(Permission.VIEW)) {
                        results.add(object.getId());
                    }
                }
            }

            ids.setLegalHoldId(String.join(",", results));
        }

        // Returned directly, without ResponseCache or an ETag, unlike resolveIds and the list
        // endpoints.
        return Response.status(Response.Status.OK).type(MediaType.APPLICATION_JSON_TYPE).entity(ids).build();
    }

    /**
     * Endpoint whose annotation lists ServiceInfo as the schema of a 501 response, which places
     * that type in the generated API description. The method takes no user parameter, unlike the
     * other endpoints.
     */
    @Operation(
            tags = "Dummy",
            operationId = "DummyServiceEvents",
            summary = "Dummy Service Events",
            description = "Dummy endpoints containing service events sample responses",
            responses = {
                    @ApiResponse(
                            responseCode = "501",
                            description = "Sample Event Response",
                            content = @Content(
                                    schema = @Schema(
                                            implementation = ServiceInfo.class
                                    )
                            )
                    )
            }
    )
    @SecurityRequirement(name = "Bearer_Token")
    @GET
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/dummy")
    public Response dummy() {
        // Builds a 501 with the JSON type set but no entity, so callers receive an empty body.
        return Response.status(Response.Status.NOT_IMPLEMENTED).type(MediaType.APPLICATION_JSON_TYPE).build();
    }
}
