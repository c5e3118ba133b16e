/*
 * Holds an in-memory registry of operation utilization records, which addUtilization adds and API
 * users read or remove over HTTP. Records sit in a concurrent map keyed by each model's
 * utilization id, so adding a record whose id is already present replaces the earlier one. The GET
 * endpoint returns only the stored values, not their ids.
 */
package com.ralravia.automate.server.resources;

import com.ralravia.automate.dropwizard.utils.security.bearer.BearerUser;
import com.ralravia.automate.server.ServerApplication;
import com.ralravia.automate.server.ServerConfiguration;
import com.ralravia.automate.utils.api.response.TranslationResponseStatus;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.models.api.securitypolicy.Identifier;
import com.ralravia.automate.utils.security.policies.BuiltInPrincipalIdentifiers;
import com.ralravia.automate.utils.security.policies.IdentifierType;
import com.ralravia.automate.utils.utilization.OperationUtilizationModel;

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

@Path("/v1/server/utilization")
@Produces(MediaType.APPLICATION_JSON)
public class UtilizationResource
{
	private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(UtilizationResource.class);
	private ServerApplication serverApplication;
	private ServerConfiguration serverConfiguration;
	/**
	 * ConcurrentHashMap rejects null keys and values, so a model whose getUtilizationId returns
	 * null makes addUtilization throw NullPointerException.
	 */
	private Map<String, OperationUtilizationModel> utilizationMap;

	public UtilizationResource(ServerApplication serverApplication)
	{
		this.serverApplication = serverApplication;
		utilizationMap = new ConcurrentHashMap<>();
	}

	@GET
	public Response getUtilizations(@Auth BearerUser user)
	{
		// Without the built-in API user identifier the caller gets 401 with a translatable status
		// key instead of the records.
		if(!user.getIdentifiers().contains(new Identifier(IdentifierType.BUILTIN, BuiltInPrincipalIdentifiers.API_USER)))
		{
			return Response.status(Response.Status.UNAUTHORIZED)
						   .type(MediaType.APPLICATION_JSON_TYPE)
						   .entity(new TranslationResponseStatus("userNotAllowedToUseApi"))
						   .build();
		}

		return Response.status(Response.Status.OK)
					   .type(MediaType.APPLICATION_JSON_TYPE)
					   .entity(utilizationMap.values())
					   .build();

	}

	/**
	 * Not an HTTP endpoint, as it carries no JAX-RS annotation; records reach the map only through
	 * this method.
	 */
	public void addUtilization(OperationUtilizationModel operationUtilizationModel)
	{
		utilizationMap.put(operationUtilizationModel.getUtilizationId(), operationUtilizationModel);
	}

	@DELETE
	@Path("/{id}")
	public Response removeUtilization(@Auth BearerUser user, @PathParam("id") String id)
	{
		if(!user.getIdentifiers().contains(new Identifier(IdentifierType.BUILTIN, BuiltInPrincipalIdentifiers.API_USER)))
		{
			return Response.status(Response.Status.UNAUTHORIZED)
						   .type(MediaType.APPLICATION_JSON_TYPE)
						   .entity(new TranslationResponseStatus("userNotAllowedToUseApi"))
						   .build();
		}
		// Removing an id that is not present changes nothing, so the reply is utilizationRemoved
		// either way.
		utilizationMap.remove(id);
		return Response.status(Response.Status.OK)
					   .type(MediaType.APPLICATION_JSON_TYPE)
					   .entity(new TranslationResponseStatus("utilizationRemoved"))
					   .build();
	}
}
