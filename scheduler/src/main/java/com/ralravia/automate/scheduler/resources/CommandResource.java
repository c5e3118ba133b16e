/*
 * Handles a POST of a scheduler control command for an authenticated bearer user. It first asks
 * the application's security policy utility for the user's permissions on the built-in RESOURCES
 * scope and answers 403 unless they include MODIFY. Only then is the command logged and
 * dispatched. SHUTDOWN schedules a delayed close of the application and replies 200 with a short
 * text, and every other command value replies 500.
 */
package com.ralravia.automate.scheduler.resources;

import com.ralravia.automate.dropwizard.utils.security.bearer.BearerUser;
import com.ralravia.automate.scheduler.SchedulerApplication;
import com.ralravia.automate.utils.api.internal.permission.Permission;
import com.ralravia.automate.utils.general.ExceptionUtils;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.models.api.scheduler.Command;
import com.ralravia.automate.utils.models.api.securitypolicy.Identifier;
import com.ralravia.automate.utils.security.policies.BuiltInScopeIdentifiers;
import com.ralravia.automate.utils.security.policies.IdentifierType;

import io.dropwizard.auth.Auth;
import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.security.SecurityRequirement;

import java.util.HashSet;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Path("/v1/scheduler/command")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class CommandResource {
    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(CommandResource.class);

    /**
     * Application handle used both for the permission lookup and for the shutdown call; it is set
     * once in the constructor.
     */
    private final SchedulerApplication schedulerApplication;

    public CommandResource(SchedulerApplication schedulerApplication) {
        this.schedulerApplication = schedulerApplication;
    }

    @Operation(tags = "Utils", operationId = "Command", summary = "Command",
            description = "Sends command to Scheduler",
            responses = {
                    @ApiResponse(
                            description = "The command result",
                            content = @Content(schema = @Schema(implementation = String.class, example = "OK"))
                    )
            })
    @SecurityRequirement(name = "Bearer_Token")
    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response executeCommand(
            @Parameter(hidden = true) @Auth BearerUser user,
            @Parameter(hidden = true) @Context HttpServletRequest request,
            @Parameter(description = "The command to run", example = "SHUTDOWN") Command command
    ) {
        // The permission check runs against exactly one scope, the built-in RESOURCES identifier,
        // so rights granted on other scopes do not count here.
        Set<Identifier> scopeIdentifiers = new HashSet<>();
        scopeIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.RESOURCES));
        Set<Permission> permissions = schedulerApplication.getSecurityPolicyUtil().getPermissions(user.getIdentifiers(),
                scopeIdentifiers);
        // Only MODIFY unlocks commands; a user holding just other permissions gets 403 before the
        // command is logged or acted on.
        if (!permissions.contains(Permission.MODIFY)) {
            ExceptionUtils.logUserDoesNotHavePermissions(user.toString(), command);
            return ExceptionUtils.toResponse("userDoesNotHavePermissions", Response.Status.FORBIDDEN);
        }
        LOGGER.info("Got command " + command);

        switch (command) {

            case SHUTDOWN:
                // The 1000L millisecond delay is what the "1s" in the reply text reports, so
                // change both together; the reply is built only after the close has been
                // scheduled.
                schedulerApplication.closeWithDelay(1000L, "Received Shutdown command");
                String result = "Shutting down in 1s";
                return Response.status(Response.Status.OK)
                        .type(MediaType.APPLICATION_JSON_TYPE)
                        .entity(result)
                        .build();

            // Any Command constant without its own case lands here, so a newly added command
            // answers 500 with the commandNotImplemented key until a case is written for it.
            default:
                return ExceptionUtils.toResponse("commandNotImplemented", Response.Status.INTERNAL_SERVER_ERROR);
        }
    }
}
