/*
 * Serves authenticated GET endpoints under /v1/version that report the application version and the
 * JVM version. Version strings come from a static lookup that runs once per JVM. The "version"
 * system property wins; otherwise the lookup uses the implementation version from the manifest of
 * the given class's package. The result is cached in a static field shared by every instance and
 * caller. Because of this, the first successful resolution fixes the answer for all later calls,
 * whichever class they pass. The Java version is not cached here; it comes from the application
 * object on each request.
 */
package com.ralravia.automate.dropwizard.utils.resources;

import com.ralravia.automate.dropwizard.utils.security.bearer.BearerUser;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.models.internal.template.AutomateApplication;
import com.ralravia.automate.utils.models.internal.template.AutomateConfiguration;

import io.dropwizard.auth.Auth;
import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.security.SecurityRequirement;

import javax.annotation.security.PermitAll;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Path("/v1/version")
public class VersionResources {
	private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(VersionResources.class);
	private AutomateApplication automateApplication;
	private AutomateConfiguration automateConfiguration;
	/**
	 * Static cache, where null means not yet resolved. If neither the property nor the manifest
	 * gives a value, it stays null and the lookup runs again on the next call.
	 */
	private static String version = null;
	private static String workflowVersion = null;

	public VersionResources(
			 final AutomateApplication automateApplication
			, final AutomateConfiguration automateConfiguration
	) {
		this.automateApplication = automateApplication;
		this.automateConfiguration = automateConfiguration;
	}

	/**
	 * Resolves against this class's package. The nested call to the synchronized overload
	 * re-enters the same class lock, so it does not deadlock.
	 */
	public static synchronized String getVersion () {
		return VersionResources.getVersion(VersionResources.class);
	}

	public static synchronized String getVersion (Class c) {
		// Only the first non-null result is stored. Once it is set, the class argument is ignored.
		if(version == null) {
			// Starting the JVM with -Dversion=1.2.3 makes every endpoint report "1.2.3", whatever
			// the manifests contain.
			String commandLineVersion = System.getProperty("version");
			if (commandLineVersion != null) {
				version = commandLineVersion;
			} else {
				// getImplementationVersion reads the Implementation-Version manifest attribute and
				// returns null when the attribute is absent.
				version = c.getPackage().getImplementationVersion();
			}
		}

		return version;
	}

	@Operation(
			  tags={"Utils"}
			, operationId="GetAutomateVersion"
			, summary = "Get Automate Version"
			, description = "Returns the version of Automate"
			, responses = @ApiResponse(
			  description="Version",
			  content=@Content(
				  schema=@Schema(implementation=String.class, example="1.2.3-preview01")
			  )
			)
	)
	@GET
	@Path("/automate")
	@Produces("application/json")
	@SecurityRequirement(name = "Bearer_Token")
	public Response getAutomateVersion (@Parameter(hidden = true) @Auth BearerUser user) {
		return Response.status(Response.Status.OK)
			.type(MediaType.APPLICATION_JSON_TYPE)
			.entity(getVersion(AutomateApplication.class))
			.build();
	}

	@Operation(
			tags={"Utils"}
			, operationId="GetWorkflowVersion"
			, summary = "Get Workflow version"
			, description = "Returns the version of the Automate Workflow Engine"
			, responses = @ApiResponse(
			description="Version",
			content=@Content(
					schema=@Schema(implementation=String.class, example="1.2.3-preview01")
			)
	)
	)
	@SecurityRequirement(name = "Bearer_Token")
	@PermitAll
	@GET
	@Path("/workflow")
	@Produces("application/json")
	public Response getWorkflowVersion(@Parameter(hidden = true) @Auth BearerUser umsUser) {
		// Resolves through AutomateApplication exactly as /automate does, so both endpoints return
		// the same string.
		return Response.status(Response.Status.OK)
				.type(MediaType.APPLICATION_JSON_TYPE)
				.entity(getVersion(AutomateApplication.class))
				.build();
	}

	@Operation(
			tags={"Utils"}
			, operationId="GetJavaVersion"
			, summary = "Get Java version"
			, description = "Returns the version of the Java Virtual Machine"
			, responses = @ApiResponse(
			description="Version",
			content=@Content(
					schema=@Schema(implementation=String.class, example="Eclipse Foundation 11.0.12+7 OpenJDK 64-Bit Server VM")
			)
	)
	)
	@SecurityRequirement(name = "Bearer_Token")
	@PermitAll
	@GET
	@Path("/java")
	@Produces("application/json")
	public Response getJavaVersion(@Parameter(hidden = true) @Auth BearerUser umsUser) {
		// Delegates to the application object, whose string follows the vendor, version and VM
		// name form of the example above.
		return Response.status(Response.Status.OK)
				.type(MediaType.APPLICATION_JSON_TYPE)
				.entity(automateApplication.getJavaVersion())
				.build();
	}
}
