/*
 * Keeps one network configuration object for the scheduler. At construction it loads the first
 * stored record, or builds one from system properties and stores it. It then applies the record to
 * system properties and restarts both REST client factories. GET answers from ResponseCache when
 * it can; otherwise it builds a fresh view from the current system properties, not from the held
 * object. PUT and DELETE need MODIFY on the resources or network-configuration scope. They change
 * the held object, persist it through updateAndReset, fire a webhook event, and reset the cache
 * key so later GETs rebuild.
 */
package com.ralravia.automate.scheduler.resources;

import com.ralravia.automate.dropwizard.utils.security.bearer.BearerUser;
import com.ralravia.automate.scheduler.SchedulerApplication;
import com.ralravia.automate.utils.api.configuration.NetworkConfiguration;
import com.ralravia.automate.utils.api.internal.permission.Permission;
import com.ralravia.automate.utils.exceptions.ResponseException;
import com.ralravia.automate.utils.general.DropwizardRestClientFactory;
import com.ralravia.automate.utils.general.ExceptionUtils;
import com.ralravia.automate.utils.general.InternationalizationUtils;
import com.ralravia.automate.utils.general.UidUtils;
import com.ralravia.automate.utils.general.WsRsRestClientFactory;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.models.api.securitypolicy.Identifier;
import com.ralravia.automate.utils.models.internal.event.EventType;
import com.ralravia.automate.utils.resources.Versionable;
import com.ralravia.automate.utils.responsecache.CacheException;
import com.ralravia.automate.utils.responsecache.CacheKey;
import com.ralravia.automate.utils.responsecache.ResponseCache;
import com.ralravia.automate.utils.security.policies.BuiltInScopeIdentifiers;
import com.ralravia.automate.utils.security.policies.IdentifierType;

import io.dropwizard.auth.Auth;
import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.security.SecurityRequirement;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Path("/v1/scheduler/resources/networkConfiguration")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class NetworkConfigurationResource extends Versionable {
    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(NetworkConfigurationResource.class);
    private static final InternationalizationUtils iu = InternationalizationUtils.getInstance("SchedulerText");

    private final SchedulerApplication schedulerApplication;

    /**
     * The single in-memory instance that PUT and DELETE mutate in place and that updateAndReset
     * persists.
     */
    private final NetworkConfiguration networkConfiguration;

    public NetworkConfigurationResource(SchedulerApplication schedulerApplication) {
        this.schedulerApplication = schedulerApplication;
        resetVersion();

        LOGGER.info("Initializing Network Configuration from store");
        List<NetworkConfiguration> networkConfigurations = schedulerApplication.getSchedulerConfigurationDao().getNetworkConfigurations();

        // When the store holds several records, only the first is used.
        if (!networkConfigurations.isEmpty()) {
            networkConfiguration = networkConfigurations.get(0);
        } else {
            LOGGER.info("Network Configuration not found, initializing default from System properties");
            // The new record gets a random id and is stored, so the next start takes the loaded
            // branch instead.
            networkConfiguration = NetworkConfiguration.fromSystemProperties();
            networkConfiguration.setId(UidUtils.getRandom());
            schedulerApplication.getSchedulerConfigurationDao().addNetworkConfiguration(networkConfiguration);
        }

        // Settings are applied before the client factories restart, so the restarted clients are
        // created after the proxy values are set.
        networkConfiguration.updateNetworkSystemProperties();
        LOGGER.info(networkConfiguration.proxySettingsToString());
        DropwizardRestClientFactory.restartClients();
        WsRsRestClientFactory.restartClients();
    }

    //region CRUD
    @Operation(
            tags = "Resources",
            summary = "Get Network Configuration",
            operationId = "GetNetworkConfiguration",
            description = "Get Automates network configuration",
            responses = {
                    @ApiResponse(
                            description = "The network configuration",
                            content = @Content(
                                    schema = @Schema(implementation = NetworkConfiguration.class)
                            )
                    )
            }
    )
    @SecurityRequirement(name = "Bearer_Token")
    @GET
    public Response getNetworkConfiguration(@Parameter(hidden = true) @Auth BearerUser user,
                                            @Parameter(hidden = true) @Context HttpServletRequest request) {
        // The ETag combines this last-modified value with the session id, for example "42-s1".
        // When the cache cannot answer the request, it throws CacheException and a fresh body is
        // built below.
        long lastModified = ResponseCache.getInstance().getLastModified(CacheKey.NETWORK_CONFIGURATION);
        try {
            return ResponseCache.getInstance().getResponse(lastModified, request, user.getShortSessionId());
        } catch (CacheException e) {
            // The fresh body is built from system properties rather than from the held
            // networkConfiguration, with the caller's permissions set on it.
            NetworkConfiguration result = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, NetworkConfiguration.fromSystemProperties());

            return Response.status(Response.Status.OK)
                    .header("ETag", lastModified + "-" + user.getShortSessionId())
                    .type(MediaType.APPLICATION_JSON_TYPE)
                    .entity(result)
                    .build();
        }
    }

    @Operation(
            tags = "Resources",
            operationId = "UpdateNetworkConfiguration",
            summary = "Update Network Configuration",
            description = "Update Automates network configuration",
            responses = {
                    @ApiResponse(
                            description = "The updated network configuration",
                            content = @Content(
                                    schema = @Schema(implementation = NetworkConfiguration.class)
                            )
                    )
            }
    )
    @SecurityRequirement(name = "Bearer_Token")
    @PUT
    public Response updateNetworkConfiguration(@Parameter(hidden = true) @Auth BearerUser user,
                                               NetworkConfiguration configurationUpdate) {
        // The caller passes if either the general resources scope or the network-configuration
        // scope grants MODIFY.
        Set<Identifier> resourceIdentifiers = new HashSet<>();
        resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.RESOURCES));
        resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.NETWORK_CONFIGURATION));

        if (!schedulerApplication.getSecurityPolicyUtil().isAnyAllowed(user.getIdentifiers(), resourceIdentifiers, Permission.MODIFY)) {
            // The request is refused before any state changes.
            return ExceptionUtils.buildForbiddenResponse(user.toString(), "");
        }

        try {
            // Validation runs first, so a rejected update leaves the held object untouched. The
            // exception's own response is returned and nothing is persisted or restarted.
            networkConfiguration.validateUpdate(configurationUpdate);
            networkConfiguration.update(configurationUpdate);
        } catch (ResponseException e) {
            return e.getResponse();
        }
        // Persists the change, bumps the version and restarts clients, all before the event fires
        // and the cache resets.
        updateAndReset();
        LOGGER.info("Updated network configuration");
        LOGGER.info(networkConfiguration.proxySettingsToString());

        // The webhook event carries the configuration with the caller's permissions set,
        // attributed to the caller's name.
        NetworkConfiguration eventResult = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, networkConfiguration);
        schedulerApplication.getWebhookWorker().triggerEvent(EventType.Type.NETWORK_CONFIGURATION_UPDATED, eventResult, user.getName());

        NetworkConfiguration result = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, networkConfiguration);

        // Resetting the key makes later GETs miss the cache and rebuild rather than replay the old
        // response.
        ResponseCache.getInstance().resetKeyId(CacheKey.NETWORK_CONFIGURATION);

        return Response.status(Response.Status.OK)
                .type(MediaType.APPLICATION_JSON_TYPE)
                .entity(result)
                .build();
    }

    @Operation(
            tags = "Resources",
            operationId = "ClearNetworkConfiguration",
            summary = "Clear Network Configuration",
            description = "Clear Automates network configuration"
    )
    @SecurityRequirement(name = "Bearer_Token")
    @DELETE
    public Response clearNetworkConfiguration(@Parameter(hidden = true) @Auth BearerUser user) {
        Set<Identifier> resourceIdentifiers = new HashSet<>();
        resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.RESOURCES));
        resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.NETWORK_CONFIGURATION));
        if (!schedulerApplication.getSecurityPolicyUtil().isAnyAllowed(user.getIdentifiers(), resourceIdentifiers, Permission.MODIFY)) {
            return ExceptionUtils.buildForbiddenResponse(user.toString(), "");
        }

        // Clear follows the same persist, event and cache-reset order as update, but skips
        // validation because there is no input.
        networkConfiguration.clear();
        updateAndReset();
        LOGGER.info("Cleared network configuration");
        LOGGER.info(networkConfiguration.proxySettingsToString());

        NetworkConfiguration eventResult = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, networkConfiguration);
        schedulerApplication.getWebhookWorker().triggerEvent(EventType.Type.NETWORK_CONFIGURATION_CLEARED, eventResult, user.getName());

        NetworkConfiguration result = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, networkConfiguration);

        ResponseCache.getInstance().resetKeyId(CacheKey.NETWORK_CONFIGURATION);

        return Response.status(Response.Status.OK)
                .type(MediaType.APPLICATION_JSON_TYPE)
                .entity(result)
                .build();
    }

    /**
     * Writes the held object to the store, resets the version, then restarts both client factories
     * so later REST clients use the new settings.
     */
    private void updateAndReset() {
        schedulerApplication.getSchedulerConfigurationDao().updateNetworkConfiguration(networkConfiguration);
        resetVersion();
        DropwizardRestClientFactory.restartClients();
        WsRsRestClientFactory.restartClients();
    }
    //endregion
}
