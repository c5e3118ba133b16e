package com.ralravia.automate.scheduler.resources;

import com.ralravia.automate.dropwizard.utils.security.bearer.BearerUser;
import com.ralravia.automate.scheduler.SchedulerApplication;
import com.ralravia.automate.utils.general.ExceptionUtils;
import com.ralravia.automate.utils.general.SerializationUtils;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.models.api.legalhold.LegalHold;
import com.ralravia.automate.utils.models.api.legalhold.LegalHoldExportOptions;
import com.ralravia.automate.utils.models.api.legalhold.LegalHoldParticipation;
import com.ralravia.automate.utils.models.api.legalhold.LegalHoldRole;
import com.ralravia.automate.utils.models.api.notice.NoticeConfiguration;
import com.ralravia.automate.utils.models.api.notice.NoticeType;
import com.ralravia.automate.utils.models.api.user.UserAccount;
import com.ralravia.automate.utils.utilization.Notice;

import io.dropwizard.auth.Auth;
import io.dropwizard.auth.AuthenticationException;
import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.security.SecurityRequirement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Path("/v1/scheduler/legalHold")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class LegalHoldResource {
    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(LegalHoldResource.class);
    private final SchedulerApplication schedulerApplication;

    /**
     * Adds custodian participations to the db for the user ids that do not already have one
     * @param legalHold the legal hold
     * @param userIds the ids of the custodian users
     * @return the existing and the new custodian participations
     */
    private List<LegalHoldParticipation> addAndGetCustodianParticipationsForUserIds(LegalHold legalHold, Set<String> userIds) {
        // Copied so that removing already-participating ids does not change the caller's set.
        Set<String> newUserIds = new HashSet<>(userIds);
        List<LegalHoldParticipation> custodianParticipations = schedulerApplication
            .getSchedulerConfigurationDao()
            .getLegalHoldParticipations(legalHold.getId(), LegalHoldRole.CUSTODIAN)
            .stream().filter(participation -> newUserIds.remove(participation.getUserId()))
            .collect(Collectors.toList());

        List<LegalHoldParticipation> newCustodianParticipations = new ArrayList<>();
        for (String userId : newUserIds) {
            // Every remaining id is looked up one by one; an id with no account is logged and
            // skipped rather than failing the whole call.
            UserAccount userAccount = schedulerApplication.getUserServiceResource().getUser(userId);
            if (userAccount == null) {
                LOGGER.info("Skipping user " + userId + ", not found");
                continue;
            }
            // Eligibility for the custodian role is checked before compatibility with this hold; a
            // user failing either gets no participation and is left out of the returned list.
            if (!isUserEligibleForLegalHoldRole(LegalHoldRole.CUSTODIAN, userAccount)) {
                LOGGER.info("Skipping user " + userAccount.getName() + ", not eligible for Legal Hold custodian");
                continue;
            }
            if (!isUserCompatibleWithLegalHold(userAccount, legalHold)) {
                LOGGER.info("Skipping user " + userAccount.getName() + " (" + userAccount.getPlatform() + "), not compatible with Legal Hold");
                continue;
            }
            LegalHoldParticipation custodianParticipation = new LegalHoldParticipation(legalHold.getId(), userAccount.getId(), LegalHoldRole.CUSTODIAN);
            newCustodianParticipations.add(custodianParticipation);
        }
        // Called even when the list is empty, for instance when every requested user already
        // participates or was skipped.
        schedulerApplication.getSchedulerConfigurationDao().addLegalHoldParticipations(newCustodianParticipations);
        // The result puts existing participations first, then the newly stored ones.
        custodianParticipations.addAll(newCustodianParticipations);
        return custodianParticipations;
    }

    /**
     * Gets the utilization Notice models used by a legal hold
     * @param legalHold The legal hold
     * @return The list of Notice used by this legal hold
     */
    private List<Notice> getLegalHoldNoticesUtilization(LegalHold legalHold) {
        List<Notice> notices = new ArrayList<>();

        // A null silent flag counts as not silent; a silent hold reports only its internal notice
        // and none of the configured ones.
        if (legalHold.getSilent() != null && legalHold.getSilent()) {
            // add the internal notice model for silent hold
            notices.add(getSilentNotice(legalHold));
        } else {
            // add notice models that belong to a notice configuration
            Map<String, List<NoticeConfiguration>> noticeConfigurations = new HashMap<>();
            // add hold notice configuration
            List<NoticeConfiguration> holdConfigurations = new ArrayList<>();
            // Hold and release configurations are added without a null check, unlike the recurring
            // one, so both must be present on a non-silent hold or the loops below fail.
            holdConfigurations.add(legalHold.getHoldNoticeConfiguration());
            noticeConfigurations.put(NoticeType.HOLD.name(), holdConfigurations);
            // add release notice configuration
            List<NoticeConfiguration> releaseConfigurations = new ArrayList<>();
            releaseConfigurations.add(legalHold.getReleaseNoticeConfiguration());
            noticeConfigurations.put(NoticeType.RELEASE.name(), releaseConfigurations);
            // add recurring notice configuration
            List<NoticeConfiguration> recurringConfigurations = new ArrayList<>();
            if (legalHold.getRecurringNoticeConfiguration() != null) {
                recurringConfigurations.add(legalHold.getRecurringNoticeConfiguration());
            }
            noticeConfigurations.put(NoticeType.RECURRING.name(), recurringConfigurations);
            // add survey notice configurations
            List<NoticeConfiguration> surveyConfigurations = new ArrayList<>();
            // The survey map must be non-null; an empty map simply adds no survey notices.
            surveyConfigurations.addAll(legalHold.getSurveyNoticeConfigurations().values());
            noticeConfigurations.put(NoticeType.SURVEY.name(), surveyConfigurations);
            // get the actual notice models that were used as reminder/escalate, and add them into their respective list
            List<NoticeConfiguration> reminderConfigurations = new ArrayList<>();
            List<NoticeConfiguration> escalationConfigurations = new ArrayList<>();
            // Reminder and escalation notices are found only through the configurations gathered
            // above, so they are collected before their own entries are added to the map;
            // reminders of reminders are not followed.
            for (String noticeType : noticeConfigurations.keySet()) {
                for (NoticeConfiguration noticeConfiguration : noticeConfigurations.get(noticeType)) {
                    if (noticeConfiguration.getReminderNoticeId() != null) {
                        com.ralravia.automate.utils.models.api.notice.Notice reminderNoticeModel =
                            schedulerApplication.getNoticeResource().getNotice(noticeConfiguration.getReminderNoticeId());
                        reminderConfigurations.add(reminderNoticeModel.getConfiguration());
                    }
                    if (noticeConfiguration.getEscalateNoticeId() != null) {
                        com.ralravia.automate.utils.models.api.notice.Notice escalateNoticeModel =
                            schedulerApplication.getNoticeResource().getNotice(noticeConfiguration.getEscalateNoticeId());
                        escalationConfigurations.add(escalateNoticeModel.getConfiguration());
                    }
                }
            }
            // Each reminder or escalation is recorded under its own notice type, not the type of
            // the notice that points to it.
            noticeConfigurations.put(NoticeType.REMINDER.name(), reminderConfigurations);
            noticeConfigurations.put(NoticeType.ESCALATION.name(), escalationConfigurations);
            for (String noticeType : noticeConfigurations.keySet()) {
                for (NoticeConfiguration noticeConfiguration : noticeConfigurations.get(noticeType)) {
                    // Configurations with no notice id produce no utilization entry.
                    if (noticeConfiguration.getNoticeId() == null) {
                        // no notice to add
                        continue;
                    }
                    Notice utilizationNotice = new Notice();
                    utilizationNotice.setNoticeId(noticeConfiguration.getNoticeId());
                    utilizationNotice.setLegalHoldId(legalHold.getId());
                    // The map key (the NoticeType name) is stored as the notice type, so the key
                    // spelling must match what readers of Notice expect.
                    utilizationNotice.setNoticeType(noticeType);
                    utilizationNotice.setNoticeTemplateId(noticeConfiguration.getNoticeTemplateId());
                    notices.add(utilizationNotice);
                }
            }
        }
        return notices;
    }

    /**
     * Returns the response of getLegalHoldResponsesAsCsvInternal for export options passed as a query parameter
     *
     * @param legalHoldId the hold id
     * @param formDataJson the notice export options
     * @return the csv-based custodian responses as a zip file
     */
    @SecurityRequirement(name = "Bearer_Token")
    @GET
    @Produces({"application/zip"})
    @Path("/{legalHoldId}/export")
    public Response getLegalHoldResponsesAsCsvForm(
        @Auth BearerUser user,
        @PathParam("legalHoldId") String legalHoldId,
        @QueryParam("formData") String formDataJson
    ) {
        // Export options arrive as a JSON string in the query so that a plain GET link can trigger
        // the download.
        LegalHoldExportOptions noticeExportOptions = SerializationUtils.fromJson(formDataJson, LegalHoldExportOptions.class);
        return getLegalHoldResponsesAsCsvInternal(user, legalHoldId, noticeExportOptions);
    }

    /**
     * Returns the response of getLegalHoldResponsesAsCsvInternal for a form encoded request
     *
     * @param token the bearer token
     * @param legalHoldId the hold id
     * @param formDataJson the notice export options
     * @return the csv-based custodian responses as a zip file
     */
    @SecurityRequirement(name = "Bearer_Token")
    @POST
    @Produces({"application/zip"})
    @Consumes({"application/x-www-form-urlencoded"})
    @Path("/{legalHoldId}/export")
    public Response getLegalHoldResponsesAsCsvForm(
        @Parameter(hidden = true) @Context HttpServletRequest req,
        @FormParam("token") String token,
        @Parameter(description = "The legal hold ID") @PathParam("legalHoldId") String legalHoldId,
        @Parameter(description = "The notice export options", schema = @Schema(implementation = LegalHoldExportOptions.class)) @FormParam("formData") String formDataJson
    ) throws AuthenticationException {
        // Form posts cannot carry the bearer header, so the token is sent as a form field and
        // checked here before any work is done.
        Optional<BearerUser> user = schedulerApplication.getBearerAuthenticator().authenticateWithUiToken(token, req);
        // A missing or rejected token yields a forbidden response instead of an exception.
        if (user.isEmpty()){
            return ExceptionUtils.buildForbiddenResponse("Unauthenticated", legalHoldId);
        }
        LegalHoldExportOptions noticeExportOptions = SerializationUtils.fromJson(formDataJson, LegalHoldExportOptions.class);
        // All three export endpoints share the same path and differ only by method and content
        // type, and they end in the same internal call.
        return getLegalHoldResponsesAsCsvInternal(user.get(),legalHoldId, noticeExportOptions);
    }

    /**
     * Returns the custodian-responses as a zipped csv response
     *
     * @param user the authenticated user
     * @param legalHoldId the hold id
     * @param noticeExportOptions options for the export
     * @return the csv-based custodian responses as a zip file
     */
    @Operation(tags = "Legal Hold", operationId = "GetLegalHoldResponses", summary = "Get Legal Hold Responses",
            description = "Download custodian responses as a zipped csv file",
            responses = {@ApiResponse(
                    description = "Custodian responses as a CSV string",
                    content = @Content(schema = @Schema(implementation = String.class))
            )}
    )
    @SecurityRequirement(name = "Bearer_Token")
    @POST
    @Produces({"application/zip"})
    @Consumes(MediaType.APPLICATION_JSON)
    @Path("/{legalHoldId}/export")
    public Response getLegalHoldResponsesAsCsv(
            @Auth @Parameter(hidden=true) BearerUser user,
            @Parameter(description = "The legal hold ID") @PathParam("legalHoldId") String legalHoldId,
            @Parameter(description = "The notice export options") LegalHoldExportOptions noticeExportOptions
    ) {
        return getLegalHoldResponsesAsCsvInternal(user, legalHoldId, noticeExportOptions);
    }

}
