/*
 * Keeps event records in memory, keyed by each record's own id, and lets API users list and delete
 * them. addEvent stores or replaces an entry by id, and GET returns the values as a JSON array
 * copied from the map. DELETE expects the id Base64-encoded in the path and decodes it as UTF-8
 * before removal; a value that is not valid Base64 makes the decoder throw
 * IllegalArgumentException. Both endpoints require the built-in API user identifier.
 */
package com.ralravia.automate.server.resources;

import com.ralravia.automate.dropwizard.utils.security.bearer.BearerUser;
import com.ralravia.automate.server.ServerApplication;
import com.ralravia.automate.utils.api.response.TranslationResponseStatus;
import com.ralravia.automate.utils.licence.services.EventInfo;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.models.api.securitypolicy.Identifier;
import com.ralravia.automate.utils.security.policies.BuiltInPrincipalIdentifiers;
import com.ralravia.automate.utils.security.policies.IdentifierType;

import io.dropwizard.auth.Auth;

import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@Path("/v1/server/session")
@Produces(MediaType.APPLICATION_JSON)
public class SessionResource
{
	private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(SessionResource.class);

	private ServerApplication serverApplication;
	/**
	 * Keyed by EventInfo.getId(), so a second event with the same id replaces the first.
	 */
	private Map<String,EventInfo> eventsMap;

	public SessionResource(ServerApplication serverApplication)
	{
		this.serverApplication = serverApplication;
		eventsMap = new ConcurrentHashMap<String,EventInfo>();
	}

	@GET
	public Response getEvents(@Auth BearerUser user)
	{
		if (!user.getIdentifiers().contains(new Identifier(IdentifierType.BUILTIN, BuiltInPrincipalIdentifiers.API_USER)))
		{
			return Response.status(Status.UNAUTHORIZED)
					.type(MediaType.APPLICATION_JSON_TYPE)
					.entity(new TranslationResponseStatus("userNotAllowedToUseApi"))
					.build();
		}

		// Copying the values yields a plain array, unlike the id-keyed map bodies of the
		// statistics and processing-event resources.
		List<EventInfo> events = new ArrayList<EventInfo>();
		events.addAll(eventsMap.values());

		return Response.status(Status.OK)
				.type(MediaType.APPLICATION_JSON_TYPE)
				.entity(events)
				.build();
	}

	public void addEvent(EventInfo eventInfo)
	{
		// Unlike the other resources, the key comes from the event rather than from a random id.
		eventsMap.put(eventInfo.getId(), eventInfo);
	}

	@DELETE
	@Path("/{id}")
	public Response removeEvent(@Auth BearerUser user, @PathParam("id") String id)
	{
		// The event id arrives Base64-encoded in the path
		id = new String(Base64.getDecoder().decode(id), StandardCharsets.UTF_8);

		if (!user.getIdentifiers().contains(new Identifier(IdentifierType.BUILTIN, BuiltInPrincipalIdentifiers.API_USER)))
		{
			return Response.status(Status.UNAUTHORIZED)
					.type(MediaType.APPLICATION_JSON_TYPE)
					.entity(new TranslationResponseStatus("userNotAllowedToUseApi"))
					.build();
		}

		// Removal uses the decoded string; an id not in the map is ignored and 200 is still
		// returned.
		eventsMap.remove(id);

		return Response.status(Status.OK)
				.type(MediaType.APPLICATION_JSON_TYPE)
				.entity(new TranslationResponseStatus("utilizationRemoved"))
				.build();
	}
}
