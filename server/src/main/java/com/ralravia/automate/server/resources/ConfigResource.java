/*
 * Serves the endpoints through which a scheduler takes control of this engine server and pushes
 * configuration to it. getId hands out the instance id with a fresh nonce and a token derived from
 * the caller's scheduler id, and it has no authentication of its own. Every other endpoint first
 * requires a bearer user that carries the built-in API user identifier. The POST endpoints each
 * take a versioned list of models, store the result on the shared ServerApplication and echo the
 * version back. ping ties the server to one scheduler using the lastScheduler fields and rejects a
 * different scheduler until the configured tombstone duration has passed since the last accepted
 * ping.
 */
package com.ralravia.automate.server.resources;

import com.ralravia.automate.dropwizard.utils.security.bearer.BearerUser;
import com.ralravia.automate.server.ServerApplication;
import com.ralravia.automate.utils.api.configuration.NetworkConfiguration;
import com.ralravia.automate.utils.api.internal.automatelicense.AutomateLicenceModel;
import com.ralravia.automate.utils.api.internal.configuration.VersionedModel;
import com.ralravia.automate.utils.api.response.TranslationResponseStatus;
import com.ralravia.automate.utils.general.DropwizardRestClientFactory;
import com.ralravia.automate.utils.general.NameResolver;
import com.ralravia.automate.utils.general.UidUtils;
import com.ralravia.automate.utils.general.WsRsRestClientFactory;
import com.ralravia.automate.utils.logging.LogHandler;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.models.api.securitypolicy.Identifier;
import com.ralravia.automate.utils.models.internal.engine.ServerId;
import com.ralravia.automate.utils.models.internal.executionprofile.ExecutionProfileModel;
import com.ralravia.automate.utils.models.internal.nuixlicensesource.NuixLicenseSourceModel;
import com.ralravia.automate.utils.security.policies.BuiltInPrincipalIdentifiers;
import com.ralravia.automate.utils.security.policies.IdentifierType;

import io.dropwizard.auth.Auth;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import java.util.HashMap;
import java.util.Map;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

@Path("/v1/server/config")
@Produces(MediaType.APPLICATION_JSON)
public class ConfigResource {

    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(ConfigResource.class);

    private ServerApplication serverApplication;
    /**
     * Id of the scheduler whose ping was last accepted; it stays null until the first accepted
     * ping, so the first scheduler to ping is always accepted.
     */
    private String lastSchedulerId;
    /**
     * Set only when lastSchedulerId is null, so it keeps the first scheduler's host even after a
     * different scheduler later takes over.
     */
    private String lastSchedulerHost;
    /**
     * UTC time of the last accepted ping; ping uses it to measure how long the current scheduler
     * has been silent.
     */
    private DateTime lastPingDateTime;
    /**
     * Resolves the caller's remote name, bounded by the configured name resolution timeout.
     */
    private NameResolver nameResolver;

    public ConfigResource(ServerApplication serverApplication) {
        this.serverApplication = serverApplication;
        this.nameResolver = new NameResolver(serverApplication.getConfiguration().getNameResolutionTimeout());
    }

    @Path("/id")
    @GET
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response getId(
            @QueryParam("schedulerId") String schedulerId
    ) {

        // A missing id or one shorter than 16 characters gets 400 invalidSchedulerId; for example,
        // a 15-character id is rejected and a 16-character one passes.
        if(schedulerId == null || schedulerId.length() < 16){
            return Response.status(Response.Status.BAD_REQUEST).type(MediaType.APPLICATION_JSON_TYPE).entity(
                    new TranslationResponseStatus("invalidSchedulerId")
            ).build();
        }

        //Build ServerId object to be returned
        ServerId serverId = new ServerId();
        serverId.setId(serverApplication.getInstanceId());
        // A new random nonce is created on each call and passed into token generation together
        // with the scheduler id, and the nonce is returned beside the key so that the caller holds
        // both values.
        serverId.setNonce(UidUtils.getRandom());

        //Generate API token
        String apiToken = serverApplication.getBearerAuthenticator().getTokenFromApiSecret(schedulerId, serverId.getNonce());
        serverId.setKey(apiToken);

        return Response.status(Response.Status.OK).type(MediaType.APPLICATION_JSON_TYPE).entity(
                serverId
        ).build();
    }

    @Path("/id")
    @PUT
    public Response generateNewId(
            @Auth BearerUser user
    ) {
        // Only callers with the built-in API user identifier may proceed; every other caller gets
        // 401 userNotAllowedToUseApi.
        if (!user.getIdentifiers().contains(new Identifier(IdentifierType.BUILTIN, BuiltInPrincipalIdentifiers.API_USER))) {
            return Response
                    .status(Response.Status.UNAUTHORIZED)
                    .type(MediaType.APPLICATION_JSON_TYPE)
                    .entity(new TranslationResponseStatus("userNotAllowedToUseApi"))
                    .build();
        }

        // The engines are removed before the id is replaced, so the removal runs while the old id
        // is still the instance id; the response then carries the new id.
        LOGGER.info("Refreshing ID, current ID: " + serverApplication.getInstanceId());

        //Clean up existing data
        serverApplication.getServerEnginesResource().removeAllEnginesInternal();

        //Update instance id
        serverApplication.updateInstanceId(UidUtils.getRandom());
        LOGGER.info("Refreshed ID: " + serverApplication.getInstanceId());

        return Response
                .status(Response.Status.OK)
                .type(MediaType.APPLICATION_JSON_TYPE)
                .entity(
                        serverApplication.getInstanceId()
                )
                .build();
    }

    @Path("/nuixLicenceSources")
    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response refreshNuixLicenceSources(
            @Auth BearerUser user,
            VersionedModel<NuixLicenseSourceModel> nuixLicenceSourcesModel
    ) {
        if (!user.getIdentifiers().contains(new Identifier(IdentifierType.BUILTIN, BuiltInPrincipalIdentifiers.API_USER))) {
            return Response
                    .status(Response.Status.UNAUTHORIZED)
                    .type(MediaType.APPLICATION_JSON_TYPE)
                    .entity(new TranslationResponseStatus("userNotAllowedToUseApi"))
                    .build();
        }

        LOGGER.info("Received Engine licence sources version " + nuixLicenceSourcesModel.getVersion());

        // The whole map is replaced on each push, so a source missing from the payload is dropped,
        // and when two models share an id the later one wins.
        Map<String, NuixLicenseSourceModel> nuixLicenceSources = new HashMap<>();

        for (NuixLicenseSourceModel nuixLicenseSource : nuixLicenceSourcesModel.getModels()) {
            nuixLicenceSources.put(nuixLicenseSource.getId(), nuixLicenseSource);
        }

        serverApplication.setServerNuixLicenceSources(nuixLicenceSources);

        return Response
                .status(Response.Status.OK)
                .type(MediaType.APPLICATION_JSON_TYPE)
                .entity(
                        nuixLicenceSourcesModel.getVersion()
                )
                .build();
    }

    @Path("/rampivaLicence")
    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response refreshRampivaLicence(
            @Auth BearerUser user,
            VersionedModel<AutomateLicenceModel> rampivaLicenceModel
    ) {
        if (!user.getIdentifiers().contains(new Identifier(IdentifierType.BUILTIN, BuiltInPrincipalIdentifiers.API_USER))) {
            return Response
                    .status(Response.Status.UNAUTHORIZED)
                    .type(MediaType.APPLICATION_JSON_TYPE)
                    .entity(new TranslationResponseStatus("userNotAllowedToUseApi"))
                    .build();
        }

        LOGGER.info("Received Automate Licence version " + rampivaLicenceModel.getVersion());

        // Only the last model in the list is kept; an empty list stores a null licence.
        AutomateLicenceModel rampivaLicence = null;

        for (AutomateLicenceModel licence : rampivaLicenceModel.getModels()) {
            rampivaLicence = licence;
        }

        serverApplication.setServerRampivaLicence(rampivaLicence);

        return Response
                .status(Response.Status.OK)
                .type(MediaType.APPLICATION_JSON_TYPE)
                .entity(
                        rampivaLicenceModel.getVersion()
                )
                .build();
    }

    @Path("/executionProfiles")
    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response refreshExecutionProfiles(
            @Auth BearerUser user,
            VersionedModel<ExecutionProfileModel> executionProfiles
    ) {
        if (!user.getIdentifiers().contains(new Identifier(IdentifierType.BUILTIN, BuiltInPrincipalIdentifiers.API_USER))) {
            return Response
                    .status(Response.Status.UNAUTHORIZED)
                    .type(MediaType.APPLICATION_JSON_TYPE)
                    .entity(new TranslationResponseStatus("userNotAllowedToUseApi"))
                    .build();
        }

        LOGGER.info("Received Execution Profiles version " + executionProfiles.getVersion());

        // Built and swapped in whole like the licence sources, with the later model winning when
        // two share an id.
        Map<String, ExecutionProfileModel> executionProfilesMap = new HashMap<>();

        for (ExecutionProfileModel executionProfile : executionProfiles.getModels()) {
            executionProfilesMap.put(executionProfile.getId(), executionProfile);
        }

        serverApplication.setServerExecutionProfiles(executionProfilesMap);

        return Response
                .status(Response.Status.OK)
                .type(MediaType.APPLICATION_JSON_TYPE)
                .entity(
                        executionProfiles.getVersion()
                )
                .build();
    }

    @Path("/networkConfiguration")
    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response refreshNetworkConfiguration(
            @Auth BearerUser user,
            VersionedModel<NetworkConfiguration> networkConfigurationVersionedModel
    ) {
        if (!user.getIdentifiers().contains(new Identifier(IdentifierType.BUILTIN, BuiltInPrincipalIdentifiers.API_USER))) {
            return Response
                    .status(Response.Status.UNAUTHORIZED)
                    .type(MediaType.APPLICATION_JSON_TYPE)
                    .entity(new TranslationResponseStatus("userNotAllowedToUseApi"))
                    .build();
        }

        LOGGER.info("Received Network Configuration version " + networkConfigurationVersionedModel.getVersion());

        // As with the licence, the last model in the list wins, and an empty list leaves this
        // null.
        NetworkConfiguration networkConfiguration = null;

        for (NetworkConfiguration configuration : networkConfigurationVersionedModel.getModels()) {
            networkConfiguration = configuration;
        }

        // A null configuration, or one without a proxy, clears the stored settings instead of
        // updating them.
        if (networkConfiguration != null && networkConfiguration.isProxyConfigured()) {
            serverApplication.getServerNetworkConfiguration().update(networkConfiguration);
            // The id is copied separately after update.
            serverApplication.getServerNetworkConfiguration().setId(networkConfiguration.getId());
        } else {
            serverApplication.getServerNetworkConfiguration().clear();
        }

        LOGGER.info(serverApplication.getServerNetworkConfiguration().proxySettingsToString());

        // Both REST client factories are restarted after every push, whichever branch above ran.
        DropwizardRestClientFactory.restartClients();
        WsRsRestClientFactory.restartClients();

        return Response
                .status(Response.Status.OK)
                .type(MediaType.APPLICATION_JSON_TYPE)
                .entity(
                        networkConfigurationVersionedModel.getVersion()
                )
                .build();
    }

    @Path("/ping")
    @GET
    public Response ping(
            @Auth BearerUser user,
            @QueryParam("serverId") String serverId,
            @QueryParam("enableCentralizedLogging") boolean enableCentralizedLogging,
            @Context HttpServletRequest request
    ) {

        if (!user.getIdentifiers().contains(new Identifier(IdentifierType.BUILTIN, BuiltInPrincipalIdentifiers.API_USER))) {
            return Response
                    .status(Response.Status.UNAUTHORIZED)
                    .type(MediaType.APPLICATION_JSON_TYPE)
                    .entity(new TranslationResponseStatus("userNotAllowedToUseApi"))
                    .build();
        }

        // A missing serverId query parameter gets 400 missingServerId.
        if(serverId==null){
            return Response
                    .status(Response.Status.BAD_REQUEST)
                    .type(MediaType.APPLICATION_JSON_TYPE)
                    .entity(new TranslationResponseStatus("missingServerId"))
                    .build();
        }

        // The takeover check runs only when a scheduler is already recorded and a different id is
        // pinging; repeat pings from the current scheduler skip it.
        if (lastSchedulerId != null && !lastSchedulerId.equals(serverId)) {

            // Resolved here only so that the warning can name the rejected host.
            String currentSchedulerHost = nameResolver.getRemoteName(request);

            // Milliseconds since the last accepted ping, compared directly with the tombstone
            // duration. For example, with a duration of 60000 a ping 30000 ms after the last one
            // is rejected, while one 90000 ms after it is accepted and replaces the scheduler.
            long age = DateTime.now(DateTimeZone.UTC).getMillis() - lastPingDateTime.getMillis();

            if (age < serverApplication.getConfiguration().getSchedulerTombstoneDuration()) {

                LOGGER.warn("Attempted to managed Engine Server from Scheduler " + currentSchedulerHost + " but Engine Server is already managed by Scheduler " + lastSchedulerHost);
                return Response
                        .status(Response.Status.BAD_REQUEST)
                        .type(MediaType.APPLICATION_JSON_TYPE)
                        .entity(
                                new TranslationResponseStatus(
                                        "engineServerManagedByDifferentInstance",
                                        new HashMap<String, String>() {{
                                            put("lastSchedulerHost", lastSchedulerHost);
                                        }}
                                )
                        )
                        .build();
            }
        }

        // The host is recorded only when no scheduler has been accepted yet.
        if (lastSchedulerId == null ) {
            lastSchedulerHost = nameResolver.getRemoteName(request);
            LOGGER.info("Managing Engine Server by Scheduler " + lastSchedulerHost);
        }

        // Every accepted ping refreshes the id and the timestamp, so a scheduler that keeps
        // pinging keeps the window closed to other schedulers.
        lastSchedulerId = serverId;
        lastPingDateTime = DateTime.now(DateTimeZone.UTC);

        LogHandler logHandler = LogHandler.getInstance();
        // Applied on every accepted ping; when the query parameter is absent, JAX-RS binds the
        // primitive as false.
        logHandler.updateLogHandler(enableCentralizedLogging);

        return Response
                .status(Response.Status.OK)
                .type(MediaType.APPLICATION_JSON_TYPE)
                .entity(
                        serverApplication.getInstanceId()
                )
                .build();
    }

    /**
     * Returns null until the first ping has been accepted.
     */
    public DateTime getLastPingDateTime() {
        return lastPingDateTime;
    }
}
