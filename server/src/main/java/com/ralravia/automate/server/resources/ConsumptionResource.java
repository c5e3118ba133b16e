/*
 * Keeps consumption records in memory, keyed by their id, and exposes them to the API user.
 * addConsumption is a plain method called inside the process that records a consumption or
 * replaces one with the same id. The GET endpoint returns a snapshot list of all records, and the
 * DELETE endpoint removes one by its Base64-encoded id. A ConcurrentHashMap lets the records be
 * added and the endpoints be served at the same time.
 */
package com.ralravia.automate.server.resources;

import com.ralravia.automate.dropwizard.utils.security.bearer.BearerUser;
import com.ralravia.automate.server.ServerApplication;
import com.ralravia.automate.utils.api.response.TranslationResponseStatus;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.models.api.securitypolicy.Identifier;
import com.ralravia.automate.utils.security.policies.BuiltInPrincipalIdentifiers;
import com.ralravia.automate.utils.security.policies.IdentifierType;
import com.ralravia.automate.utils.utilization.consumption.Consumption;

import io.dropwizard.auth.Auth;

import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@Path("/v1/server/consumption")
@Produces(MediaType.APPLICATION_JSON)
public class ConsumptionResource {
    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(ConsumptionResource.class);

    private ServerApplication serverApplication;

    /**
     * A ConcurrentHashMap rejects null keys, so adding a consumption with a null id throws
     * NullPointerException.
     */
    private Map<String, Consumption> consumptionsMap;

    public ConsumptionResource(ServerApplication serverApplication) {
        this.serverApplication = serverApplication;
        consumptionsMap = new ConcurrentHashMap<>();
    }

    @GET
    public Response getEvents(
            @Auth BearerUser user
    ){
        if (!user.getIdentifiers().contains(new Identifier(IdentifierType.BUILTIN, BuiltInPrincipalIdentifiers.API_USER))) {
            return Response
                    .status(Response.Status.UNAUTHORIZED)
                    .type(MediaType.APPLICATION_JSON_TYPE)
                    .entity(new TranslationResponseStatus("userNotAllowedToUseApi"))
                    .build();
        }

        // Copying the values gives the response a list that later map changes cannot alter; the
        // order of the records is unspecified.
        List<Consumption> events = new ArrayList<>();
        events.addAll(consumptionsMap.values());

        return Response
                .status(Response.Status.OK)
                .type(MediaType.APPLICATION_JSON_TYPE)
                .entity(events)
                .build();
    }

    /**
     * A consumption whose id is already present replaces the earlier record.
     */
    public void addConsumption(Consumption consumption){
        consumptionsMap.put(consumption.getId(), consumption);
    }

    @DELETE
    @Path("/{id}")
    public Response removeConsumption(
            @Auth BearerUser user,
            @PathParam("id") String id
    ){
        // The path segment is the Base64 form of the UTF-8 id; for example, YWJj decodes to abc,
        // and input that is not valid Base64 makes decode throw IllegalArgumentException.
        id = new String(Base64.getDecoder().decode(id), StandardCharsets.UTF_8);

        if (!user.getIdentifiers().contains(new Identifier(IdentifierType.BUILTIN, BuiltInPrincipalIdentifiers.API_USER))) {
            return Response
                    .status(Response.Status.UNAUTHORIZED)
                    .type(MediaType.APPLICATION_JSON_TYPE)
                    .entity(new TranslationResponseStatus("userNotAllowedToUseApi"))
                    .build();
        }

        // Removing an id that is not present changes nothing, and the reply is still
        // utilizationRemoved.
        consumptionsMap.remove(id);

        return Response
                .status(Response.Status.OK)
                .type(MediaType.APPLICATION_JSON_TYPE)
                .entity(new TranslationResponseStatus("utilizationRemoved"))
                .build();
    }
}
