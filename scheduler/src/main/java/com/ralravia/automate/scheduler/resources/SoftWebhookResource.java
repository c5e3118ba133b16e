/*
 * Exposes a DELETE endpoint for soft-deleting a webhook by id under its own path and passes the
 * call on unchanged to the application's webhook resource.
 */
package com.ralravia.automate.scheduler.resources;

import com.ralravia.automate.dropwizard.utils.security.bearer.BearerUser;
import com.ralravia.automate.scheduler.SchedulerApplication;
import com.ralravia.automate.utils.api.response.ResponseStatus;
import com.ralravia.automate.utils.general.InternationalizationUtils;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;

import io.dropwizard.auth.Auth;
import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.security.SecurityRequirement;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/**
 * A DELETE to /v1/scheduler/resources/webhook/soft/{webhookId} reaches softDeleteWebhook below.
 */
@Path("/v1/scheduler/resources/webhook/soft")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class SoftWebhookResource {
    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(SoftWebhookResource.class);
    private final InternationalizationUtils iu = InternationalizationUtils.getInstance("SchedulerText");
    /**
     * Set once in the constructor; it is the only source of the webhook resource that the endpoint
     * delegates to.
     */
    private final SchedulerApplication schedulerApplication;

    public SoftWebhookResource(SchedulerApplication schedulerApplication) {
        this.schedulerApplication = schedulerApplication;
    }

    @Operation(tags = "Resources",
               operationId = "SoftDeleteWebhook",
               summary = "Soft Delete Webhook",
               description = "Disable the webhook with the specified ID",
               responses = {@ApiResponse(description = "The status",
                                         content = @Content(schema = @Schema(implementation = ResponseStatus.class))),
                            @ApiResponse(responseCode = "404",
                                         description = "Cannot find Webhook with the specified ID")})
    @SecurityRequirement(name = "Bearer_Token")
    @Path(value = "/{webhookId}")
    @DELETE
    public Response softDeleteWebhook(@Parameter(hidden = true) @Auth BearerUser user,
                                      @Parameter(hidden = true) @Context HttpServletRequest request,
                                      @PathParam("webhookId") String webhookId) {
        // The authenticated user, the raw request and the path id are passed through as received,
        // and whatever response the webhook resource builds is returned without change; this
        // method adds no checks of its own.
        return schedulerApplication.getWebhookResource().softDeleteWebhook(user, request, webhookId);
    }
}
