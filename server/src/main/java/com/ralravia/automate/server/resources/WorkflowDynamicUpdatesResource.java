/*
 * Buffers workflow dynamic updates in memory until an API user fetches and deletes them.
 * addWorkflowDynamicUpdate stores each update under a fresh key from UidUtils.getRandom. The GET
 * endpoint returns the whole map so clients see those keys, and DELETE takes one of them to drop
 * its entry.
 */
package com.ralravia.automate.server.resources;

import com.ralravia.automate.dropwizard.utils.security.bearer.BearerUser;
import com.ralravia.automate.server.ServerApplication;
import com.ralravia.automate.server.ServerConfiguration;
import com.ralravia.automate.utils.api.response.TranslationResponseStatus;
import com.ralravia.automate.utils.general.UidUtils;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.models.api.securitypolicy.Identifier;
import com.ralravia.automate.utils.models.api.workflowlibrary.WorkflowDynamicUpdate;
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

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@Path("/v1/server/workflowDynamicUpdate")
@Produces(MediaType.APPLICATION_JSON)
public class WorkflowDynamicUpdatesResource
{
	private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(WorkflowDynamicUpdatesResource.class);
	private ServerApplication serverApplication;
	private ServerConfiguration serverConfiguration;
	/**
	 * Keyed by generated ids rather than by anything in the update, so each add creates a separate
	 * entry as long as getRandom returns a key not already present.
	 */
	private Map<String, WorkflowDynamicUpdate> workflowDynamicUpdates;

	public WorkflowDynamicUpdatesResource(ServerApplication serverApplication)
	{
		this.serverApplication = serverApplication;
		workflowDynamicUpdates = new ConcurrentHashMap<>();
	}

	@GET
	public Response getWorkflowDynamicUpdate(@Auth BearerUser user)
	{
		// Callers without the built-in API user identifier get 401 with a translatable status key.
		if(!user.getIdentifiers().contains(new Identifier(IdentifierType.BUILTIN, BuiltInPrincipalIdentifiers.API_USER)))
		{
			return Response.status(Response.Status.UNAUTHORIZED)
						   .type(MediaType.APPLICATION_JSON_TYPE)
						   .entity(new TranslationResponseStatus("userNotAllowedToUseApi"))
						   .build();
		}

		return Response.status(Response.Status.OK)
					   .type(MediaType.APPLICATION_JSON_TYPE)
					   .entity(workflowDynamicUpdates)
					   .build();

	}

	public void addWorkflowDynamicUpdate(WorkflowDynamicUpdate event)
	{
		// Not an HTTP endpoint; a null event makes this put throw NullPointerException, since
		// ConcurrentHashMap rejects null values.
		workflowDynamicUpdates.put(UidUtils.getRandom(), event);
	}

	@DELETE
	@Path("/{id}")
	public Response removeProcessingEvents(@Auth BearerUser user, @PathParam("id") String id)
	{
		if(!user.getIdentifiers().contains(new Identifier(IdentifierType.BUILTIN, BuiltInPrincipalIdentifiers.API_USER)))
		{
			return Response.status(Response.Status.UNAUTHORIZED)
						   .type(MediaType.APPLICATION_JSON_TYPE)
						   .entity(new TranslationResponseStatus("userNotAllowedToUseApi"))
						   .build();
		}

		// An unknown id changes nothing and still returns eventsRemoved.
		workflowDynamicUpdates.remove(id);
		return Response.status(Response.Status.OK)
					   .type(MediaType.APPLICATION_JSON_TYPE)
					   .entity(new TranslationResponseStatus("eventsRemoved"))
					   .build();
	}
}
