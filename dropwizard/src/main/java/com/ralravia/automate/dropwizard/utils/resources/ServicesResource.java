/*
 * Exposes two read-only GET endpoints under /v1/services. The base path returns a JSON array
 * naming the role this instance is configured for. The /runId subpath returns the application's
 * run identifier. Both read values from the objects passed to the constructor at request time and
 * keep no state of their own.
 */
package com.ralravia.automate.dropwizard.utils.resources;

import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.models.internal.template.AutomateApplication;
import com.ralravia.automate.utils.models.internal.template.AutomateConfiguration;

import java.util.ArrayList;
import java.util.List;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Path("/v1/services")
@Produces(MediaType.APPLICATION_JSON)
public class ServicesResource {

	private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(ServicesResource.class);
	private AutomateApplication automateApplication;
	private AutomateConfiguration automateConfiguration;

	/**
	 * Keeps references to the running application and its configuration, which the handlers query
	 * on every request.
	 */
	public ServicesResource(
		final AutomateApplication automateApplication
		, final AutomateConfiguration automateConfiguration
	) {
		this.automateApplication = automateApplication;
		this.automateConfiguration = automateConfiguration;
	}

	@GET
	@Consumes({MediaType.APPLICATION_JSON})
	public Response getServices(){
		List<String> services = new ArrayList<>();
		// The list always holds exactly one entry, the enum constant name of the configured role;
		// a role constant named X gives ["X"]. A null role would throw a NullPointerException
		// here.
		services.add(automateConfiguration.getRole().name());
		return Response.status(Response.Status.OK)
			.type(MediaType.APPLICATION_JSON_TYPE)
			.entity(services)
			.build();
	}

	@GET
	@Path("/runId")
	@Produces(MediaType.APPLICATION_JSON)
	public Response getRunId(){
		// The run id is returned as the entity and serialized as JSON, with status 200.
		return Response.status(Response.Status.OK)
			.type(MediaType.APPLICATION_JSON_TYPE)
			.entity(automateApplication.getRunId())
			.build();
	}
}
