/*
 * Builds one JSON snapshot of the health of the resources the scheduler manages, filtered to what
 * the calling bearer user may see. Each section gets its items from a sub-resource reached through
 * the shared SchedulerApplication and asks the security policy utility for the user's permissions
 * on each item. It then adds a reduced copy of the status (VIEW_LIMITED), the full status (VIEW),
 * or nothing. Sections that end up empty are left out, so a missing key means nothing viewable.
 * All sections but the licence one sit behind a scheduler module licence check, and the finished
 * map is hashed and served through a response cache keyed by that hash.
 */
package com.ralravia.automate.scheduler.resources;

import com.ralravia.automate.dropwizard.utils.security.bearer.BearerUser;
import com.ralravia.automate.scheduler.SchedulerApplication;
import com.ralravia.automate.scheduler.security.thirdparty.ThirdPartyServiceSession;
import com.ralravia.automate.scheduler.workers.ServerWorker;
import com.ralravia.automate.utils.api.internal.automatelicense.AutomateLicenceModel;
import com.ralravia.automate.utils.api.internal.permission.Permission;
import com.ralravia.automate.utils.api.response.State;
import com.ralravia.automate.utils.api.response.Status;
import com.ralravia.automate.utils.general.ExceptionUtils;
import com.ralravia.automate.utils.general.FormattingUtils;
import com.ralravia.automate.utils.general.InternationalizationUtils;
import com.ralravia.automate.utils.general.JavaUtils;
import com.ralravia.automate.utils.licence.ModuleType;
import com.ralravia.automate.utils.licence.exceptions.LicenceValidationException;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.models.api.apikey.ApiKeyWithSecret;
import com.ralravia.automate.utils.models.api.client.Client;
import com.ralravia.automate.utils.models.api.client.ClientPool;
import com.ralravia.automate.utils.models.api.client.Matter;
import com.ralravia.automate.utils.models.api.dataset.DataRepository;
import com.ralravia.automate.utils.models.api.legalhold.LegalHold;
import com.ralravia.automate.utils.models.api.notificationrule.EmailNotificationRule;
import com.ralravia.automate.utils.models.api.notificationrule.NotificationRule;
import com.ralravia.automate.utils.models.api.schedule.Schedule;
import com.ralravia.automate.utils.models.api.securitypolicy.Identifier;
import com.ralravia.automate.utils.models.api.securitypolicy.SecurityPolicy;
import com.ralravia.automate.utils.models.api.server.Server;
import com.ralravia.automate.utils.models.api.smtp.SmtpEmailCounter;
import com.ralravia.automate.utils.models.api.thirdparty.ThirdPartyService;
import com.ralravia.automate.utils.models.api.webhook.Webhook;
import com.ralravia.automate.utils.models.internal.engine.EngineModel;
import com.ralravia.automate.utils.models.internal.executionprofile.ExecutionProfileModel;
import com.ralravia.automate.utils.models.internal.nuixlicensesource.NuixLicenseSourceModel;
import com.ralravia.automate.utils.models.internal.resourcepool.ResourcePoolModel;
import com.ralravia.automate.utils.models.internal.user.UserService;
import com.ralravia.automate.utils.responsecache.CacheException;
import com.ralravia.automate.utils.responsecache.ResponseCache;
import com.ralravia.automate.utils.security.SecurityUtils;
import com.ralravia.automate.utils.security.policies.ApplicationFeatures;
import com.ralravia.automate.utils.security.policies.BuiltInScopeIdentifiers;
import com.ralravia.automate.utils.security.policies.IdentifierType;

import io.dropwizard.auth.Auth;
import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.security.SecurityRequirement;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/**
 * REST resource for the aggregated status endpoint; its only state is the final application
 * handle, and each request builds its maps in local variables.
 */
@Path("/v1/scheduler/resources/status")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class StatusResource  {

    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(StatusResource.class);
    private final InternationalizationUtils iu = InternationalizationUtils.getInstance("SchedulerText");
    /**
     * Gateway to every sub-resource and to the licence and security policy utilities used below;
     * each status lookup in the endpoint goes through it.
     */
    private final SchedulerApplication schedulerApplication;

    public StatusResource(SchedulerApplication schedulerApplication) {
        this.schedulerApplication = schedulerApplication;
    }

    /**
     * Assembles the per-user status map section by section in a fixed order and returns it as
     * JSON. In nearly every section the VIEW_LIMITED test comes before VIEW, so a user holding
     * both gets the reduced form. Sections holding Status objects reduce them with cloneLimited.
     * Servers and engines report plain strings and hide error text behind a hashed code instead.
     * When the scheduler module is not licensed, only the licence section can appear, and the body
     * may then be an empty object.
     */
    @Operation(tags = "Resources",
            operationId = "ResourcesStatus",
            summary = "Resources Status",
            description = "Get the statuses of all the resources",
            responses = {
                    @ApiResponse(
                            description = "The resources status",
                            content = @Content(
                                    schema = @Schema(
                                            ref = "#/components/schemas/ResourcesStatus"
                                    )
                            )
                    )
            }
    )
    @SecurityRequirement(name = "Bearer_Token")
    @GET
    public Response getResourcesStatus(@Parameter(hidden = true) @Auth BearerUser user, @Parameter(hidden = true) @Context HttpServletRequest request) {

        // Top-level response body keyed by section name; values are maps from item id (sometimes
        // with a suffix) to Status, or, for servers and engines, maps from id to small string
        // maps.
        Map<String, Object> resourceToStatuses = new HashMap<>();

        // At most one licence is reported, keyed by its own id.
        Map<String, Status> rampivaLicenseToStatus = new HashMap<>();
        // The licence section is built before the licence check, so it is reported even when the
        // scheduler module is unlicensed; a missing licence, or one with no status, adds nothing.
        AutomateLicenceModel rampivaLicense = schedulerApplication.getAutomateLicenceResource().getRampivaLicence();
        if (rampivaLicense != null && rampivaLicense.getStatus() != null) {
            Set<Permission> permissions = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, rampivaLicense).getUserPermissions();
            // Only full VIEW exposes the licence status; this section has no limited form.
            if(permissions.contains(Permission.VIEW)) {
                rampivaLicenseToStatus.put(rampivaLicense.getId(), rampivaLicense.getStatus());
            }
        }
        // A section is added only when it has at least one entry; the same rule follows every loop
        // below.
        if(rampivaLicenseToStatus.size() > 0) {
            resourceToStatuses.put("automateLicense", rampivaLicenseToStatus);
        }

        try {

            // Throws LicenceValidationException when SCHEDULER_STANDARD is not licensed; the catch
            // at the end of this block then skips every section below, none of which has been
            // added yet.
            schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER_STANDARD);

            // Keys combine the service id with a suffix because each service reports two statuses
            // into one flat map, e.g. id "ad1" gives "ad1:status" and "ad1:warningStatus".
            Map<String, Status> authenticationServiceToStatus = new HashMap<>();
            for (UserService userService : schedulerApplication.getUserServiceResource().getUserServices()) {
                Set<Permission> permissions = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, userService).getUserPermissions();
                // Checked first, so a user with both VIEW_LIMITED and VIEW still receives only the
                // limited clones.
                if(permissions.contains(Permission.VIEW_LIMITED)) {
                    authenticationServiceToStatus.put(userService.getId() + ":status", userService.getStatus().cloneLimited());
                    authenticationServiceToStatus.put(userService.getId() + ":warningStatus", userService.getWarningStatus().cloneLimited());
                }
                else if(permissions.contains(Permission.VIEW)) {
                    authenticationServiceToStatus.put(userService.getId() + ":status", userService.getStatus());
                    authenticationServiceToStatus.put(userService.getId() + ":warningStatus", userService.getWarningStatus());
                }
            }
            if(authenticationServiceToStatus.size() > 0) {
                resourceToStatuses.put("authenticationServices", authenticationServiceToStatus);
            }

            Map<String, Status> nuixLicenseSourceToStatus = new HashMap<>();
            for (NuixLicenseSourceModel licenseSource : schedulerApplication.getNuixLicenceSourceResource().getNuixLicenceSources()) {
                // A licence source without a status is skipped before any permissions are computed
                // for it.
                if (licenseSource.getStatus() != null) {
                    Set<Permission> permissions = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, licenseSource).getUserPermissions();
                    if(permissions.contains(Permission.VIEW_LIMITED)) {
                        nuixLicenseSourceToStatus.put(licenseSource.getId(), licenseSource.getStatus().cloneLimited());
                    }
                    else if(permissions.contains(Permission.VIEW)) {
                        nuixLicenseSourceToStatus.put(licenseSource.getId(), licenseSource.getStatus());
                    }
                }
            }
            if(nuixLicenseSourceToStatus.size() > 0) {
                resourceToStatuses.put("nuixLicenseSources", nuixLicenseSourceToStatus);
            }

            Map<String, Map<String, String>> engineServerToStatus = new HashMap<>();
            // Servers are read through their workers' models; a worker whose model is null adds
            // nothing.
            for (ServerWorker serverWorker : schedulerApplication.getServerResource().getServerWorkers().values()) {
                Server server = serverWorker.getModel();
                if (server != null) {
                    // setUserPermissions is called once per item, and the permission set it yields
                    // drives both branches.
                    Set<Permission> permissions = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, server).getUserPermissions();
                    // Limited viewers get string fields only, with the error text replaced by a
                    // derived code.
                    if(permissions.contains(Permission.VIEW_LIMITED)) {
                        Map<String, String> status = new HashMap<>();
                        // A null, empty or whitespace-only error produces no "error" key, so the
                        // key's absence means there is no error to show.
                        if(server.getError() != null && server.getError().trim().length() > 0) {
                            // The raw message is not sent to limited viewers. A short SHA-256 hex
                            // of the fixed prefix plus the error text is formatted into a code, so
                            // the same message always yields the same code, while different
                            // messages almost always differ.
                            status.put("error", FormattingUtils.constantToCamelCaseFirstUpper("ERROR Code " + SecurityUtils.computeShortSha256Hex("Status message" + server.getError())));
                        }
                        // Status and maintenance status are sent as their toString forms, not as
                        // Status objects, so this section's values differ in shape from most
                        // others.
                        status.put("code", server.getStatus().toString());
                        status.put("maintenance", server.getMaintenanceStatus().toString());
                        engineServerToStatus.put(server.getId(), status);
                    }
                    else if(permissions.contains(Permission.VIEW)) {
                        // Full viewers get the same fields as limited viewers, but with the error
                        // text exactly as stored on the server.
                        Map<String, String> status = new HashMap<>();
                        if(server.getError() != null && server.getError().trim().length() > 0) {
                            status.put("error", server.getError());
                        }
                        status.put("code", server.getStatus().toString());
                        status.put("maintenance", server.getMaintenanceStatus().toString());
                        engineServerToStatus.put(server.getId(), status);
                    }
                }
            }
            if(engineServerToStatus.size() > 0) {
                resourceToStatuses.put("engineServers", engineServerToStatus);
            }

            // Engines follow the server rules, with the same error handling per permission level,
            // but carry only "error" and "code" fields and no maintenance field.
            Map<String, Object> engineToStatus = new HashMap<>();
            for (EngineModel engine : schedulerApplication.getSchedulerEnginesResource().getEngines()) {
                Set<Permission> permissions = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, engine).getUserPermissions();
                if(permissions.contains(Permission.VIEW_LIMITED)) {
                    Map<String, String> status = new HashMap<>();
                    if(engine.getError() != null && engine.getError().trim().length() > 0) {
                        status.put("error", FormattingUtils.constantToCamelCaseFirstUpper("ERROR Code " + SecurityUtils.computeShortSha256Hex("Status message" + engine.getError())));
                    }
                    status.put("code", engine.getStatus().toString());
                    engineToStatus.put(engine.getId(), status);
                }
                else if(permissions.contains(Permission.VIEW)) {
                    Map<String, String> status = new HashMap<>();
                    if(engine.getError() != null && engine.getError().trim().length() > 0) {
                        status.put("error", engine.getError());
                    }
                    status.put("code", engine.getStatus().toString());
                    engineToStatus.put(engine.getId(), status);
                }
            }
            if(engineToStatus.size() > 0) {
                resourceToStatuses.put("engines", engineToStatus);
            }

            // Resource pools, execution profiles, client pools, data repositories, API keys,
            // webhooks and schedules all use one pattern: skip a null status, then put the limited
            // clone or the full status under the item's id.
            Map<String, Status> resourcePoolToStatus = new HashMap<>();
            for (ResourcePoolModel resourcePool : schedulerApplication.getResourcePoolResource().getResourcePools()) {
                if (resourcePool.getStatus() != null) {
                    Set<Permission> permissions = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, resourcePool).getUserPermissions();
                    if(permissions.contains(Permission.VIEW_LIMITED)) {
                        resourcePoolToStatus.put(resourcePool.getId(), resourcePool.getStatus().cloneLimited());
                    }
                    else if(permissions.contains(Permission.VIEW)) {
                        resourcePoolToStatus.put(resourcePool.getId(), resourcePool.getStatus());
                    }
                }
            }
            if(resourcePoolToStatus.size() > 0) {
                resourceToStatuses.put("resourcePools", resourcePoolToStatus);
            }

            Map<String, Status> executionProfileToStatus = new HashMap<>();
            for (ExecutionProfileModel executionProfile : schedulerApplication.getExecutionProfileResource().getExecutionProfiles()) {
                if (executionProfile.getStatus() != null) {
                    Set<Permission> permissions = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, executionProfile).getUserPermissions();
                    if(permissions.contains(Permission.VIEW_LIMITED)) {
                        executionProfileToStatus.put(executionProfile.getId(), executionProfile.getStatus().cloneLimited());
                    }
                    else if(permissions.contains(Permission.VIEW)) {
                        executionProfileToStatus.put(executionProfile.getId(), executionProfile.getStatus());
                    }
                }
            }
            if(executionProfileToStatus.size() > 0) {
                resourceToStatuses.put("executionProfiles", executionProfileToStatus);
            }

            Map<String, Status> clientPoolsToStatus = new HashMap<>();
            for (ClientPool clientPool : schedulerApplication.getClientPoolResource().getClientPools()) {
                if (clientPool.getStatus() != null) {
                    Set<Permission> permissions = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, clientPool).getUserPermissions();
                    if(permissions.contains(Permission.VIEW_LIMITED)) {
                        clientPoolsToStatus.put(clientPool.getId(), clientPool.getStatus().cloneLimited());
                    }
                    else if(permissions.contains(Permission.VIEW)) {
                        clientPoolsToStatus.put(clientPool.getId(), clientPool.getStatus());
                    }
                }
            }
            if(clientPoolsToStatus.size() > 0) {
                resourceToStatuses.put("clientPools", clientPoolsToStatus);
            }

            // Each client first gets its own status, and the matter loop below may then overwrite
            // that entry.
            Map<String, Status> clientsToStatus = new HashMap<>();
            for (Client client : schedulerApplication.getClientResource().getClients()) {
                if (client.getStatus() != null) {
                    Set<Permission> permissions = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, client).getUserPermissions();
                    if(permissions.contains(Permission.VIEW_LIMITED)) {
                        clientsToStatus.put(client.getId(), client.getStatus().cloneLimited());
                    }
                    else if(permissions.contains(Permission.VIEW)) {
                        clientsToStatus.put(client.getId(), client.getStatus());
                    }
                }
                // A matter in error replaces the status reported for its client
                for (Matter matter : schedulerApplication.getClientResource().getClientMatters(client.getId())) {
                    // Only matters whose status code is ERROR are considered; if several match,
                    // the last one the user may see wins, e.g. client "c1" with status OK and
                    // matters m1 (OK) and m2 (ERROR) ends as c1 mapped to m2's status. A client
                    // with a null status, or one the user cannot view, can still appear this way
                    // when the user can view an erroring matter.
                    if(matter.getStatus().getCode() == State.ERROR) {
                        // Permissions here are evaluated on the matter itself, not on its client,
                        // so matter and client visibility are decided separately.
                        Set<Permission> permissions = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, matter).getUserPermissions();
                        if(permissions.contains(Permission.VIEW_LIMITED)) {
                            clientsToStatus.put(client.getId(), matter.getStatus().cloneLimited());
                        }
                        else if(permissions.contains(Permission.VIEW)) {
                            clientsToStatus.put(client.getId(), matter.getStatus());
                        }
                    }
                }
            }
            if(clientsToStatus.size() > 0) {
                resourceToStatuses.put("clients", clientsToStatus);
            }

            // Like authentication services, rules share one flat map with suffixed keys: ":status"
            // for the rule and ":emailStatus" for its email counter.
            Map<String, Status> notificationRuleToStatus = new HashMap<>();
            for (NotificationRule notificationRule : schedulerApplication.getNotificationRuleResource().getNotificationRules()) {
                // The email counter below is read from this returned object rather than from the
                // loop variable.
                NotificationRule result = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, notificationRule);
                Set<Permission> permissions = result.getUserPermissions();
                if(permissions.contains(Permission.VIEW_LIMITED)) {
                    notificationRuleToStatus.put(notificationRule.getId() + ":status", notificationRule.getStatus().cloneLimited());
                }
                else if(permissions.contains(Permission.VIEW)) {
                    notificationRuleToStatus.put(notificationRule.getId() + ":status", notificationRule.getStatus());
                }
                // Only email rules can add the second entry, and only when they have a counter; it
                // is gated by the same permission set as the rule's own status.
                if(notificationRule instanceof EmailNotificationRule){
                    SmtpEmailCounter emailCounter = ((EmailNotificationRule) result).getEmailCounter();
                    if(emailCounter != null) {
                        if(permissions.contains(Permission.VIEW_LIMITED)) {
                            notificationRuleToStatus.put(notificationRule.getId() + ":emailStatus", emailCounter.getStatus().cloneLimited());
                        }
                        else if(permissions.contains(Permission.VIEW)) {
                            notificationRuleToStatus.put(notificationRule.getId() + ":emailStatus", emailCounter.getStatus());
                        }
                    }
                }
            }
            if(notificationRuleToStatus.size() > 0) {
                resourceToStatuses.put("notificationRules", notificationRuleToStatus);
            }

            Map<String, Status> dataRepositoryToStatus = new HashMap<>();
            for (DataRepository dataRepository : schedulerApplication.getDataRepositoryResource().getDataRepositories()) {
                if (dataRepository.getStatus() != null) {
                    Set<Permission> permissions = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, dataRepository).getUserPermissions();
                    if(permissions.contains(Permission.VIEW_LIMITED)) {
                        dataRepositoryToStatus.put(dataRepository.getId(), dataRepository.getStatus().cloneLimited());
                    }
                    else if(permissions.contains(Permission.VIEW)) {
                        dataRepositoryToStatus.put(dataRepository.getId(), dataRepository.getStatus());
                    }
                }
            }
            if(dataRepositoryToStatus.size() > 0) {
                resourceToStatuses.put("dataRepositories", dataRepositoryToStatus);
            }

            // Each service's status comes from a session looked up by the service id together with
            // the calling user's id, rather than from a status field on the service model.
            Map<String, Status> thirdPartyServiceToStatus = new HashMap<>();
            for (ThirdPartyService thirdPartyService : schedulerApplication.getThirdPartyServiceResource().getThirdPartyServices()) {
                ThirdPartyService result = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, thirdPartyService);
                Set<Permission> permissions = result.getUserPermissions();
                // Limited viewers need only VIEW_LIMITED, but the full status requires VIEW plus
                // SUBMIT_JOB or STAGE_JOB; a user with VIEW alone gets no entry for the service.
                if(permissions.contains(Permission.VIEW_LIMITED)) {
                    try {
                        ThirdPartyServiceSession<?, ?> session = schedulerApplication.getThirdPartyServiceResource().getThirdPartyServiceSession(result.getId(), user.getId());
                        thirdPartyServiceToStatus.put(result.getId(), session.getStatus().cloneLimited());
                    } catch (IOException e) {
                        // A session that cannot be obtained is reported as a new Status holding
                        // only the exception's printable message, so one failing service does not
                        // abort the whole response.
                        Status status = new Status();
                        status.setError(ExceptionUtils.getExceptionPrintableMessage(e));
                        thirdPartyServiceToStatus.put(result.getId(), status);
                    }
                }
                else if(permissions.contains(Permission.VIEW) && (permissions.contains(Permission.SUBMIT_JOB) || permissions.contains(Permission.STAGE_JOB))) {
                    try {
                        ThirdPartyServiceSession<?, ?> session = schedulerApplication.getThirdPartyServiceResource().getThirdPartyServiceSession(result.getId(), user.getId());
                        thirdPartyServiceToStatus.put(result.getId(), session.getStatus());
                    } catch (IOException e) {
                        // Same fallback as the limited branch: the exception message becomes the
                        // entry and the loop continues with the next service.
                        Status status = new Status();
                        status.setError(ExceptionUtils.getExceptionPrintableMessage(e));
                        thirdPartyServiceToStatus.put(result.getId(), status);
                    }
                }
            }
            if(!thirdPartyServiceToStatus.isEmpty()) {
                resourceToStatuses.put("thirdPartyServices", thirdPartyServiceToStatus);
            }

            // Only the status of each key is copied into the map; no other field of the
            // secret-bearing model is put in the response.
            Map<String, Status> apiKeyToStatus = new HashMap<>();
            for (ApiKeyWithSecret apiKey : schedulerApplication.getApiKeyResource().getApiKeys()) {
                if (apiKey.getStatus() != null) {
                    Set<Permission> permissions = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, apiKey).getUserPermissions();
                    if(permissions.contains(Permission.VIEW_LIMITED)) {
                        apiKeyToStatus.put(apiKey.getId(), apiKey.getStatus().cloneLimited());
                    }
                    else if(permissions.contains(Permission.VIEW)) {
                        apiKeyToStatus.put(apiKey.getId(), apiKey.getStatus());
                    }
                }
            }
            if(apiKeyToStatus.size() > 0) {
                resourceToStatuses.put("apiKeys", apiKeyToStatus);
            }

            Map<String, Status> webhookToStatus = new HashMap<>();
            for (Webhook webhook : schedulerApplication.getWebhookResource().getWebhooks()) {
                if (webhook.getStatus() != null) {
                    Set<Permission> permissions = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, webhook).getUserPermissions();
                    if(permissions.contains(Permission.VIEW_LIMITED)) {
                        webhookToStatus.put(webhook.getId(), webhook.getStatus().cloneLimited());
                    }
                    else if(permissions.contains(Permission.VIEW)) {
                        webhookToStatus.put(webhook.getId(), webhook.getStatus());
                    }
                }
            }
            if(webhookToStatus.size() > 0) {
                resourceToStatuses.put("webhooks", webhookToStatus);
            }

            Map<String, Status> securityPolicyToStatus = new HashMap<>();
            for (SecurityPolicy securityPolicy : schedulerApplication.getSecurityPolicyUtil().getPolicies()) {
                // Only enabled policies with warnings are considered; testing getEnabled for null
                // first lets the Boolean unbox without a NullPointerException.
                if (securityPolicy.isHasWarnings() && securityPolicy.getEnabled() != null && securityPolicy.getEnabled()) {
                    Set<Permission> permissions = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, securityPolicy).getUserPermissions();
                    // Unlike other sections, limited viewers get nothing here; only users with
                    // VIEW and without VIEW_LIMITED see an entry.
                    if(!permissions.contains(Permission.VIEW_LIMITED) && permissions.contains(Permission.VIEW)) {
                        // The entry is a bare WARNING code with no message; the policy id key
                        // alone tells the client which policy needs attention.
                        Status securityPolicyStatus = new Status();
                        securityPolicyStatus.setCode(State.WARNING);
                        securityPolicyToStatus.put(securityPolicy.getId(), securityPolicyStatus);
                    }
                }
            }
            if(securityPolicyToStatus.size() > 0) {
                resourceToStatuses.put("policies", securityPolicyToStatus);
            }

            Map<String, Status> userSettingsToStatus = new HashMap<>();
            // The user's application features decide whether the workflow option setting counts as
            // a concern.
            boolean canViewSensitiveJob = schedulerApplication.getUserResource().getUserFeatures(user).contains(ApplicationFeatures.VIEW_SENSITIVE_JOB);

            // Reads a Boolean user setting by user name, category and key; it can be null when the
            // user has never set it.
            Boolean showWorkflowOptions = schedulerApplication.getUserSettingsResource().getUserCategorySetting(user.getName(), "workflowOption", "showWorkflowOptions", Boolean.class);
            // Warns when workflow options are turned on for a user who lacks VIEW_SENSITIVE_JOB;
            // the null test comes first so the Boolean is unboxed only when present.
            if (showWorkflowOptions != null && !canViewSensitiveJob && showWorkflowOptions) {
                Status systemResourceStatus = new Status();
                systemResourceStatus.setCode(State.WARNING);
                userSettingsToStatus.put("workflowOption", systemResourceStatus);
            }
            if(userSettingsToStatus.size() > 0) {
                resourceToStatuses.put("userSettings", userSettingsToStatus);
            }

            Map<String, Status> systemResourcesToStatus = new HashMap<>();
            // This gate is scope-wide rather than per item: it asks whether any of the user's
            // identifiers is allowed VIEW on the built-in RESOURCES scope.
            if (schedulerApplication.getSecurityPolicyUtil().isAnyAllowed(user.getIdentifiers(), new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.RESOURCES), Permission.VIEW)) {
                // The Java version check is the only system resource reported; when the version
                // meets the recommendation this section stays empty and is left out.
                if (JavaUtils.isVersionBelowRecommended()) {
                    Status systemResourceStatus = new Status();
                    systemResourceStatus.setCode(State.WARNING);
                    systemResourcesToStatus.put("javaVersionBelowRecommended", systemResourceStatus);
                }
                if(systemResourcesToStatus.size() > 0) {
                    resourceToStatuses.put("systemResources", systemResourcesToStatus);
                }
            }

            Map<String, Status> scheduleToStatus = new HashMap<>();
            for (Schedule schedule : schedulerApplication.getScheduleResource().getSchedules()) {
                if (schedule.getStatus() != null) {
                    Set<Permission> permissions = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, schedule).getUserPermissions();
                    if(permissions.contains(Permission.VIEW_LIMITED)) {
                        scheduleToStatus.put(schedule.getId(), schedule.getStatus().cloneLimited());
                    }
                    else if(permissions.contains(Permission.VIEW)) {
                        scheduleToStatus.put(schedule.getId(), schedule.getStatus());
                    }
                }
            }
            if(scheduleToStatus.size() > 0) {
                // Schedules are reported under the key "scheduleJobs", not "schedules".
                resourceToStatuses.put("scheduleJobs", scheduleToStatus);
            }

            Map<String, Status> legalHoldsToStatus = new HashMap<>();
            for (LegalHold legalHold : schedulerApplication.getLegalHoldResource().getLegalHolds()) {
                // Legal holds follow the notification rule layout: ":status" for each visible
                // hold, plus ":emailStatus" when the object returned here has an email counter.
                LegalHold result = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, legalHold);
                Set<Permission> permissions = result.getUserPermissions();
                // As elsewhere, VIEW_LIMITED wins over VIEW, and it governs the email status as
                // well as the hold status.
                if(permissions.contains(Permission.VIEW_LIMITED)) {
                    legalHoldsToStatus.put(legalHold.getId() + ":status", legalHold.getStatus().cloneLimited());
                    if(result.getEmailCounter() != null) {
                        legalHoldsToStatus.put(legalHold.getId() + ":emailStatus", result.getEmailCounter().getStatus().cloneLimited());
                    }
                }
                else if(permissions.contains(Permission.VIEW)) {
                    legalHoldsToStatus.put(legalHold.getId() + ":status", legalHold.getStatus());
                    if(result.getEmailCounter() != null) {
                        legalHoldsToStatus.put(legalHold.getId() + ":emailStatus", result.getEmailCounter().getStatus());
                    }
                }
            }
            if(legalHoldsToStatus.size() > 0) {
                resourceToStatuses.put("legalHolds", legalHoldsToStatus);
            }

        } catch (LicenceValidationException exception) {
        }

        // Reached both after a full build and after a licence failure; this hash of the finished
        // map is both the cache key and the ETag below.
        String lastHash = ResponseCache.getInstance().hashObject(resourceToStatuses);

        // The cache is asked for a response using this hash and the incoming request; whatever it
        // returns is sent as is, and a CacheException falls through to a fresh response.
        try { return ResponseCache.getInstance().getResponse(lastHash, request); }
        catch (CacheException ignored) { }

        // Fresh 200 response whose body is the map and whose ETag header carries the same hash
        // used for the cache lookup.
        return Response.status(Response.Status.OK).header("ETag", lastHash).type(MediaType.APPLICATION_JSON_TYPE).entity(resourceToStatuses).build();

    }
}
