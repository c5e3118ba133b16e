/*
 * Serves GET /v1/health by reading the application's HealthInfo and returning a JSON object with
 * "status" and "message" keys. The HTTP status code of the reply copies the HealthInfo status
 * type, so the code and the body tell the caller the same thing.
 */
package com.ralravia.automate.dropwizard.utils.resources;

import com.ralravia.automate.utils.api.health.HealthInfo;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.models.internal.template.AutomateApplication;
import com.ralravia.automate.utils.models.internal.template.AutomateConfiguration;

import java.util.HashMap;
import java.util.Map;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Path("/v1/health")
@Produces(MediaType.APPLICATION_JSON)
public class HealthResource {

	private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(HealthResource.class);
	private AutomateApplication automateApplication;
	private AutomateConfiguration automateConfiguration;

	public HealthResource(
			  final AutomateApplication automateApplication
			, final AutomateConfiguration automateConfiguration
	) {
		this.automateApplication = automateApplication;
		this.automateConfiguration = automateConfiguration;
	}

	@GET
	@Consumes({MediaType.APPLICATION_JSON})
	public Response getHealthCheck(){
		Map<String, String> response = new HashMap<>();
		HealthInfo healthInfo = automateApplication.getHealthInfo();
		// Any status in the 2xx family counts as healthy. For example, 200 or 204 gives "healthy",
		// while 503 gives "unhealthy" and is also returned as a 503 response.
		if(healthInfo.getStatusType().getFamily().equals(Response.Status.Family.SUCCESSFUL)) {
			response.put( "status", "healthy");
		} else {
			response.put( "status", "unhealthy");
		}
		// HashMap accepts a null value, so a HealthInfo without a message still produces a
		// "message" key.
		response.put("message", healthInfo.getMessage());
		// Uses the HealthInfo status type rather than a fixed OK, so an unhealthy state also
		// reaches clients that read only the response code.
		return Response.status(healthInfo.getStatusType())
			.type(MediaType.APPLICATION_JSON_TYPE)
			.entity(response)
			.build();
	}
}
