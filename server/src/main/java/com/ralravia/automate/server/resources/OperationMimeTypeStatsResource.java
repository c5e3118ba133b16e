/*
 * Collects operation statistics records in memory, each under a fresh random key, and exposes them
 * to API users, who read the whole map and delete entries by key. addOperationStats is the
 * in-process entry point, while the GET and DELETE endpoints share the same check on the built-in
 * API user identifier. The backing ConcurrentHashMap lets adds from other threads run while a
 * response is being built, without extra locking.
 */
package com.ralravia.automate.server.resources;

import com.ralravia.automate.dropwizard.utils.security.bearer.BearerUser;
import com.ralravia.automate.server.ServerApplication;
import com.ralravia.automate.utils.api.response.TranslationResponseStatus;
import com.ralravia.automate.utils.general.OperationMimeTypeStats;
import com.ralravia.automate.utils.general.UidUtils;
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

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@Path("/v1/server/operationStats")
@Produces(MediaType.APPLICATION_JSON)
public class OperationMimeTypeStatsResource
{
	private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(OperationMimeTypeStatsResource.class);

	private ServerApplication serverApplication;
	/**
	 * Keyed by the random id from addOperationStats; clients learn the keys from the GET body and
	 * pass one back to DELETE.
	 */
	private Map<String,OperationMimeTypeStats> operationStats;

	public OperationMimeTypeStatsResource(ServerApplication serverApplication)
	{
		this.serverApplication = serverApplication;
		operationStats = new ConcurrentHashMap<String,OperationMimeTypeStats>();
	}

	@GET
	public Response getOperationStats(@Auth BearerUser user)
	{
		if (!user.getIdentifiers().contains(new Identifier(IdentifierType.BUILTIN, BuiltInPrincipalIdentifiers.API_USER)))
		{
			return Response.status(Status.UNAUTHORIZED)
					.type(MediaType.APPLICATION_JSON_TYPE)
					.entity(new TranslationResponseStatus("userNotAllowedToUseApi"))
					.build();
		}

		// The live map itself is the entity, so the JSON is an object mapping id to stats; entries
		// added during serialisation may or may not appear, as ConcurrentHashMap iteration is
		// weakly consistent.
		return Response.status(Status.OK)
				.type(MediaType.APPLICATION_JSON_TYPE)
				.entity(operationStats)
				.build();
	}

	public void addOperationStats(OperationMimeTypeStats event)
	{
		// Each call makes a new random key, so the same stats object added twice is stored twice.
		operationStats.put(UidUtils.getRandom(), event);
	}

	@DELETE
	@Path("/{id}")
	public Response removeOperationStats(@Auth BearerUser user, @PathParam("id") String id)
	{
		if (!user.getIdentifiers().contains(new Identifier(IdentifierType.BUILTIN, BuiltInPrincipalIdentifiers.API_USER)))
		{
			return Response.status(Status.UNAUTHORIZED)
					.type(MediaType.APPLICATION_JSON_TYPE)
					.entity(new TranslationResponseStatus("userNotAllowedToUseApi"))
					.build();
		}

		// Removing an unknown id does nothing, and the response is still 200.
		operationStats.remove(id);

		return Response.status(Status.OK)
				.type(MediaType.APPLICATION_JSON_TYPE)
				.entity(new TranslationResponseStatus("eventsRemoved"))
				.build();
	}
}
