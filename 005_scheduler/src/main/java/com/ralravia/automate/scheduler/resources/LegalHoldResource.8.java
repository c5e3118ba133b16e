package com.ralravia.automate.scheduler.resources;

import com.ralravia.automate.dropwizard.utils.security.bearer.BearerUser;
import com.ralravia.automate.scheduler.SchedulerApplication;
import com.ralravia.automate.utils.general.ExceptionUtils;
import com.ralravia.automate.utils.general.FormattingUtils;
import com.ralravia.automate.utils.general.ResourceUtils;
import com.ralravia.automate.utils.licence.ModuleType;
import com.ralravia.automate.utils.models.api.legalhold.LegalHold;
import com.ralravia.automate.utils.models.api.legalhold.LegalHoldState;
import com.ralravia.automate.utils.models.api.legalhold.LegalHoldSubmission;
import com.ralravia.automate.utils.models.internal.event.EventType;
import com.ralravia.automate.utils.responsecache.CacheKey;
import com.ralravia.automate.utils.responsecache.ResponseCache;

import io.dropwizard.auth.Auth;
import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.security.SecurityRequirement;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/**
 * Endpoint to handle legal hold
 */
@Path("/v1/scheduler/legalHold")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class LegalHoldResource {
    private final SchedulerApplication schedulerApplication;


    /**
     * Method to modify a legal hold
     *
     * @param user             The authenticated user
     * @param request          The HTTP request
     * @param legalHoldId  The ID of the legal hold to modify
     * @param legalHoldSubmission  The updated data to populate the legal hold with
     * @return The response holding the updated legal hold
     */
    @Operation(
            tags = "Legal Hold",
            operationId = "UpdateLegalHold",
            summary = "Update Legal Hold",
            description = "Update the legal hold with the specified ID",
            responses = {
                    @ApiResponse(
                            description = "The updated legal hold",
                            content = @Content(schema = @Schema(implementation = LegalHold.class))
                    )})
    @SecurityRequirement(name = "Bearer_Token")
    @Path("/{legalHoldId}")
    @PUT
    public Response updateLegalHold(
            @Parameter(hidden=true)
            @Auth final BearerUser user,
            @Parameter(hidden=true)
            @Context HttpServletRequest request,
            @PathParam("legalHoldId") String legalHoldId,
            @Parameter(description = "The information to update the legal hold with", schema = @Schema(implementation = LegalHoldSubmission.class))
            LegalHoldSubmission legalHoldSubmission) {
        // first check if the scheduler module is licensed to proceed
        schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER_STANDARD);

        // get the current legal hold we are attempting to update
        LegalHold originalLegalHold = getLegalHold(legalHoldId);
        // An unknown id is reported as a bad request rather than not found, with the id passed as
        // a message parameter.
        if (originalLegalHold == null) {
            return ExceptionUtils.toResponse("cannotFindLegalHold", new HashMap<String, String>() {{
                put("legalHoldId", legalHoldId);
            }}, Response.Status.BAD_REQUEST);
        }

        // set legal hold permissions
        LegalHold result = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, originalLegalHold);

        // validate the update including permissions check
        Response errorResponse = validateLegalHoldUpdate(user, originalLegalHold, legalHoldSubmission, result.getUserPermissions());
        // A non-null response means validation or the permission check failed, and it is returned
        // as is without changing the hold.
        if (errorResponse != null) {
            return errorResponse;
        }

        // Rejects the request when another command is already running on this hold; this check
        // comes after validation, so invalid submissions report their validation error first.
        if (isLegalHoldCommandInProgress(originalLegalHold)) {
            return ExceptionUtils.toResponse("legalHoldCommandInProgress", Response.Status.BAD_REQUEST);
        }

        // Everything is validated so we can proceed to update the legal hold
        try {
            // Strings in the submission are trimmed in place before they are applied, so stored
            // values never keep leading or trailing whitespace.
            FormattingUtils.trimAllStrings(legalHoldSubmission);
            performLegalHoldUpdate(user, originalLegalHold, legalHoldSubmission, ResourceUtils.getRemoteIpAddresses(request));

            // Permissions are recomputed after the update so the webhook payload reflects the
            // modified hold rather than the state captured before validation.
            LegalHold eventResult = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, originalLegalHold);
            SchedulerApplication.getInstance().getWebhookWorker().triggerEvent(EventType.Type.LEGAL_HOLD_MODIFIED, eventResult, user.getName());

            // perform utilization tracking
            trackLegalHoldUtilization(originalLegalHold);
            // Notice utilization is tracked only for holds that are ACTIVE after the update has
            // been applied.
            if (originalLegalHold.getState().equals(LegalHoldState.ACTIVE)) {
                trackLegalHoldNoticesUtilization(originalLegalHold);
            }

            // The response is rebuilt from the updated hold, replacing the pre-update result that
            // was used only for the permission check.
            result = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, originalLegalHold);

            updateLegalHoldImplicitPolicies(legalHoldId);

            // reset caches for legal hold
            ResponseCache.getInstance().resetKeyId(CacheKey.LEGAL_HOLDS, "");
            ResponseCache.getInstance().resetKeyId(CacheKey.LEGAL_HOLD, legalHoldId);
            ResponseCache.getInstance().resetKeyId(CacheKey.NOTICES, legalHoldId);

            // Normalization runs just before serialization so the returned entity is in the same
            // shape as other legal hold responses.
            result.normalize();

            return Response.status(Response.Status.OK)
                    .type(MediaType.APPLICATION_JSON_TYPE)
                    .entity(result)
                    .build();
        } finally {
            // Clears the in-progress flag on every exit from the try block, including exceptions,
            // so a failed update does not leave the hold looking busy and block later updates
            // through the check above.
            originalLegalHold.setCommandInProgress(false);
        }
    }

}
