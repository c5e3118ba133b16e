/*
 * Holds job operation events in memory until an API user has read and deleted them. Other server
 * code calls addProcessingEvent, which files each event under a new random id. GET returns the
 * whole id-to-event map, and DELETE drops one id. Both endpoints reject callers lacking the
 * built-in API user identifier with 401 before touching the map, and the ConcurrentHashMap lets
 * adds run alongside reads without locks.
 */
package com.ralravia.automate.server.resources;

import com.ralravia.automate.dropwizard.utils.security.bearer.BearerUser;
import com.ralravia.automate.server.ServerApplication;
import com.ralravia.automate.server.ServerConfiguration;
import com.ralravia.automate.utils.api.response.TranslationResponseStatus;
import com.ralravia.automate.utils.general.UidUtils;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.models.api.job.JobOperationEvent;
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

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@Path("/v1/server/processingEvents")
@Produces(MediaType.APPLICATION_JSON)
public class ProcessingEventsResource
{
	private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(ProcessingEventsResource.class);

	private ServerApplication serverApplication;
	private ServerConfiguration serverConfiguration;
	/**
	 * Unbounded: within this class, entries leave only through the DELETE endpoint.
	 */
	private Map<String,JobOperationEvent> events;

	public ProcessingEventsResource(ServerApplication serverApplication)
	{
		this.serverApplication = serverApplication;
		events = new ConcurrentHashMap<String,JobOperationEvent>();
	}

	@GET
	public Response getProcessingEvents(@Auth BearerUser user)
	{
		if (!user.getIdentifiers().contains(new Identifier(IdentifierType.BUILTIN, BuiltInPrincipalIdentifiers.API_USER)))
		{
			return Response.status(Status.UNAUTHORIZED)
					.type(MediaType.APPLICATION_JSON_TYPE)
					.entity(new TranslationResponseStatus("userNotAllowedToUseApi"))
					.build();
		}

		// The map is returned as is rather than copied, so the client sees the ids as JSON keys
		// and needs them for deletion.
		return Response.status(Status.OK)
				.type(MediaType.APPLICATION_JSON_TYPE)
				.entity(events)
				.build();
	}

	public void addProcessingEvent(JobOperationEvent event)
	{
		// Ids are random and not derived from the event, so duplicates of one event get separate
		// entries.
		events.put(UidUtils.getRandom(), event);
	}

	@DELETE
	@Path("/{id}")
	public Response removeProcessingEvents(@Auth BearerUser user, @PathParam("id") String id)
	{
		if (!user.getIdentifiers().contains(new Identifier(IdentifierType.BUILTIN, BuiltInPrincipalIdentifiers.API_USER)))
		{
			return Response.status(Status.UNAUTHORIZED)
					.type(MediaType.APPLICATION_JSON_TYPE)
					.entity(new TranslationResponseStatus("userNotAllowedToUseApi"))
					.build();
		}

		// Absent ids are ignored, and the response is 200 either way.
		events.remove(id);

		return Response.status(Status.OK)
				.type(MediaType.APPLICATION_JSON_TYPE)
				.entity(new TranslationResponseStatus("eventsRemoved"))
				.build();
	}
}
