package com.ralravia.automate.scheduler.resources;

import com.ralravia.automate.dropwizard.utils.security.bearer.BearerUser;
import com.ralravia.automate.scheduler.SchedulerApplication;
import com.ralravia.automate.scheduler.workers.LegalHoldWorker;
import com.ralravia.automate.utils.api.internal.permission.Permission;
import com.ralravia.automate.utils.general.ExceptionUtils;
import com.ralravia.automate.utils.general.InternationalizationUtils;
import com.ralravia.automate.utils.general.ResourceUtils;
import com.ralravia.automate.utils.general.UidUtils;
import com.ralravia.automate.utils.licence.ModuleType;
import com.ralravia.automate.utils.models.api.audit.AuditEvent;
import com.ralravia.automate.utils.models.api.legalhold.Command;
import com.ralravia.automate.utils.models.api.legalhold.JobTriggerType;
import com.ralravia.automate.utils.models.api.legalhold.LegalHold;
import com.ralravia.automate.utils.models.api.legalhold.LegalHoldCommand;
import com.ralravia.automate.utils.models.api.legalhold.LegalHoldParticipation;
import com.ralravia.automate.utils.models.api.legalhold.LegalHoldRole;
import com.ralravia.automate.utils.models.api.legalhold.LegalHoldState;
import com.ralravia.automate.utils.models.api.notice.NoticeConfiguration;
import com.ralravia.automate.utils.models.api.notice.NoticeTemplate;
import com.ralravia.automate.utils.models.api.smtp.EmailType;
import com.ralravia.automate.utils.models.api.thirdparty.ThirdPartyService;
import com.ralravia.automate.utils.models.api.user.UserAccount;
import com.ralravia.automate.utils.models.internal.event.EventType;
import com.ralravia.automate.utils.models.internal.legalhold.LegalHoldEvent;
import com.ralravia.automate.utils.responsecache.CacheKey;
import com.ralravia.automate.utils.responsecache.ResponseCache;

import io.dropwizard.auth.Auth;
import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.security.SecurityRequirement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

@Path("/v1/scheduler/legalHold")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class LegalHoldResource {

    final private InternationalizationUtils iu = InternationalizationUtils.getInstance("SchedulerText");
    final private SchedulerApplication schedulerApplication;
    final private LegalHoldWorker legalHoldWorker;

    @Operation(
            tags = { "Legal Hold" },
            operationId = "SendLegalHoldCommand",
            summary = "Send Legal Hold Command",
            description = "Process legal hold commands",
            responses = {
                    @ApiResponse(
                            description = "The legal hold updated after the command",
                            content = @Content(schema = @Schema(implementation = LegalHold.class))
                    )
            }
    )
    @SecurityRequirement(name = "Bearer_Token")
    @Path("/{legalHoldId}/command")
    @POST
    public Response sendLegalHoldCommand(
            @Parameter(hidden = true) @Auth BearerUser user,
            @Parameter(hidden = true) @Context HttpServletRequest request,
            @Parameter(description = "The legal hold ID") @PathParam("legalHoldId") String legalHoldId,
            @Parameter(description = "The legal hold command") LegalHoldCommand legalHoldCommand
    ) {
        schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER_STANDARD);
        schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.LEGAL_HOLD);

        // An unknown ID is answered with BAD_REQUEST, not NOT_FOUND, and carries the ID for the
        // message.
        LegalHold legalHold = getLegalHold(legalHoldId);
        if (legalHold == null) {
            return ExceptionUtils.toResponse("cannotFindLegalHold", new HashMap<String, String>() {
                {
                    put("legalHoldId", legalHoldId);
                }
            }, Response.Status.BAD_REQUEST);
        }

        // Commands listed here need MODIFY; MANAGE alone is not enough for them.
        final Set<Command> modifyOnlyCommands = new HashSet<>(Arrays.asList(Command.ARCHIVE));

        Command command = legalHoldCommand.getCommand();
        // Permissions are computed against the hold as loaded, before any state change, so the
        // check uses the caller's rights on the current state.
        LegalHold result = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, legalHold);

        // Users with MODIFY may run any command. Users with only MANAGE may run any command except
        // those in modifyOnlyCommands, which is just ARCHIVE. Users with neither get FORBIDDEN.
        if (!result.getUserPermissions().contains(Permission.MODIFY) &&
                (modifyOnlyCommands.contains(command) || !result.getUserPermissions().contains(Permission.MANAGE))) {

            ExceptionUtils.logUserDoesNotHavePermissions(user.toString(), result);
            return ExceptionUtils.toResponse("userDoesNotHavePermissions", Response.Status.FORBIDDEN);
        }

        // A second command on the same hold is refused while one is in progress. The flag is only
        // set after the permission check, so a refused caller never touches it.
        if (isLegalHoldCommandInProgress(legalHold)) {
            return ExceptionUtils.toResponse("legalHoldCommandInProgress", Response.Status.BAD_REQUEST);
        }
        // Every return inside this block, error responses included, passes through the finally
        // block. So the in-progress flag is always cleared, even when validation fails part way
        // through a command.
        try {
            legalHold.setCommandInProgress(true);

            // One UTC timestamp in epoch millis is taken per command. It is reused as the start or
            // end date, the last-changed date and the audit event time, so they all match exactly.
            long lastChangedDate = DateTime.now(DateTimeZone.UTC).getMillis();
            String remoteAddress = ResourceUtils.getRemoteIpAddresses(request);

            LegalHoldEvent scheduleTriggerEvent = null;
            List<LegalHoldParticipation> affectedCustodianParticipations = null;

            EventType.Type eventType = null;
            String eventDetails = null;

            EmailType emailType = null;
            String emailDescription = null;

            // A null silent flag counts as not silent. Only an explicit TRUE makes the hold
            // silent.
            boolean silentLegalHold = legalHold.getSilent() == Boolean.TRUE ? true : false;

            switch (command) {
                case ACTIVATE: {
                    if (!LegalHoldState.DRAFT.equals(legalHold.getState())) {
                        return ExceptionUtils.toResponse("legalHoldIsNotDraft", Response.Status.BAD_REQUEST);
                    }

                    // Activating requires a data repository when an enabled hold, release or survey notice
                    // uses a template that needs one
                    String dataRepositoryId = legalHold.getDataRepositoryId();
                    boolean hasDataRepository = dataRepositoryId != null &&
                            schedulerApplication.getDataRepositoryResource().getDataRepository(dataRepositoryId) != null;
                    boolean requiresDataRepository = false;
                    Map<String, NoticeConfiguration> surveyNoticeConfigurations = legalHold.getSurveyNoticeConfigurations();
                    // Silent holds send no notices, so the template scan is skipped for them.
                    // Holds with a data repository that resolves are also skipped, and the check
                    // then always passes.
                    if (!hasDataRepository && !silentLegalHold) {
                        List<NoticeConfiguration> noticeConfigurations = new ArrayList<>();
                        noticeConfigurations.add(legalHold.getHoldNoticeConfiguration());
                        noticeConfigurations.add(legalHold.getReleaseNoticeConfiguration());

                        if (surveyNoticeConfigurations != null) {
                            noticeConfigurations.addAll(surveyNoticeConfigurations.values());
                        }

                        for (NoticeConfiguration noticeConfiguration : noticeConfigurations) {
                            // A notice whose enabled flag is null counts as disabled and cannot
                            // force a data repository requirement.
                            if (!Boolean.TRUE.equals(noticeConfiguration.getEnabled())) {
                                continue;
                            }

                            NoticeTemplate noticeTemplate = schedulerApplication.getNoticeTemplateResource()
                                    .getNoticeTemplate(noticeConfiguration.getNoticeTemplateId());

                            // One enabled template that needs a repository is enough, so the loop
                            // stops at the first match.
                            if (noticeTemplate.requiresDataRepository()) {
                                requiresDataRepository = true;
                                break;
                            }
                        }
                    }
                    if (!hasDataRepository && requiresDataRepository) {
                        return ExceptionUtils.toResponse("activeLegalHoldRequiresDataRepository", Response.Status.BAD_REQUEST);
                    }

                    // Check all users on the matter to see if they are disabled
                    // need to make sure all matter administrators have access
                    // Custodians can have "INACTIVE" users but not "DISABLED" users
                    List<LegalHoldParticipation> administratorParticipations = schedulerApplication.getSchedulerConfigurationDao()
                            .getLegalHoldParticipations(legalHoldId, LegalHoldRole.ADMINISTRATOR);
                    List<LegalHoldParticipation> custodianParticipations = schedulerApplication.getSchedulerConfigurationDao()
                            .getLegalHoldParticipations(legalHoldId, LegalHoldRole.CUSTODIAN);

                    // The same list serves both checks. It is still empty when the custodian loop
                    // starts, because any administrator name would already have returned.
                    List<String> disabledUserNames = new ArrayList<>();
                    for (LegalHoldParticipation legalHoldParticipation : administratorParticipations) {
                        // Administrators must be fully enabled. Custodians below are also allowed
                        // to be inactive, but a disabled custodian still blocks activation.
                        if (!schedulerApplication.getUserServiceResource().getUserAndServiceIsEnabled(legalHoldParticipation.getUserId())) {
                            UserAccount disabledUser = schedulerApplication.getUserServiceResource().getUser(legalHoldParticipation.getUserId());

                            // When the account cannot be loaded, the raw user ID is reported in
                            // place of a name, so the error still lists every blocking
                            // participant.
                            if (disabledUser == null) {
                                disabledUserNames.add(legalHoldParticipation.getUserId());
                            } else {
                                disabledUserNames.add(disabledUser.getName());
                            }
                        }
                    }
                    if (disabledUserNames.size() > 0) {
                        return ExceptionUtils.toResponse("cannotActivateWithDisabledAdministrators", new HashMap<String, String>() {
                            {
                                // Names are joined with newlines to form the single "names"
                                // message parameter.
                                put("names", String.join("\n", disabledUserNames));
                            }
                        }, Response.Status.BAD_REQUEST);
                    }

                    for (LegalHoldParticipation legalHoldParticipation : custodianParticipations) {
                        if (!schedulerApplication.getUserServiceResource().getUserAndServiceIsEnabledOrInactive(legalHoldParticipation.getUserId())) {
                            UserAccount disabledUser = schedulerApplication.getUserServiceResource().getUser(legalHoldParticipation.getUserId());

                            if (disabledUser == null) {
                                disabledUserNames.add(legalHoldParticipation.getUserId());
                            } else {
                                disabledUserNames.add(disabledUser.getName());
                            }
                        }
                    }
                    if (disabledUserNames.size() > 0) {
                        return ExceptionUtils.toResponse("cannotActivateWithDisabledCustodians", new HashMap<String, String>() {
                            {
                                put("names", String.join("\n", disabledUserNames));
                            }
                        }, Response.Status.BAD_REQUEST);
                    }

                    // Silent Legal Holds do not require administrators, smtp service, or scheduler url
                    if (silentLegalHold == false) {
                        // These three requirements only apply to non-silent holds. The
                        // administrator count comes from the list loaded above, so a hold with no
                        // administrators passes the disabled check but fails here.
                        if (administratorParticipations.size() == 0) {
                            return ExceptionUtils.toResponse("activeLegalHoldRequiresAdmin", Response.Status.BAD_REQUEST);
                        }

                        String smtpServerId = legalHold.getSmtpServerId();
                        if (smtpServerId == null ||
                                schedulerApplication.getThirdPartyServiceResource().getThirdPartyService(smtpServerId) == null) {
                            return ExceptionUtils.toResponse("activeLegalHoldRequiresSmtp", Response.Status.BAD_REQUEST);
                        }

                        String schedulerUrl = legalHold.getSchedulerUrl();
                        // A URL made only of whitespace counts as missing.
                        if (schedulerUrl == null || schedulerUrl.trim().length() == 0) {
                            return ExceptionUtils.toResponse("activeLegalHoldRequiresSchedulerUrl", Response.Status.BAD_REQUEST);
                        }

                        // Build the notices when activating the legal hold
                        schedulerApplication.getNoticeUtils()
                                .buildOrUpdateNotices(legalHoldId, legalHold.getHoldNoticeConfiguration());

                        // Build survey notices, only for one that user has enabled
                        if (surveyNoticeConfigurations != null) {
                            for (NoticeConfiguration surveyNoticeConfiguration : surveyNoticeConfigurations.values()) {
                                // Only survey notices explicitly enabled are built. Hold,
                                // recurring and release notices are built whatever their enabled
                                // flag.
                                if (surveyNoticeConfiguration.getEnabled() == Boolean.TRUE) {
                                    schedulerApplication.getNoticeUtils()
                                            .buildOrUpdateNotices(legalHoldId, surveyNoticeConfiguration);
                                }
                            }
                        }

                        // Recurring and release notices are built as well
                        schedulerApplication.getNoticeUtils()
                                .buildOrUpdateNotices(legalHoldId, legalHold.getRecurringNoticeConfiguration());
                        schedulerApplication.getNoticeUtils()
                                .buildOrUpdateNotices(legalHoldId, legalHold.getReleaseNoticeConfiguration());
                    }

                    // Matter triggers run before the state changes to ACTIVE.
                    schedulerApplication.getLegalHoldUtils().handleMatterTriggerConfiguration(legalHold,
                            JobTriggerType.ON_MATTER_ACTIVATE);

                    // State and start date are set on the in-memory hold before the issue task is
                    // queued, so the worker receives the hold already marked ACTIVE. They are
                    // persisted further below.
                    legalHold.setState(LegalHoldState.ACTIVE);
                    legalHold.setStartDate(lastChangedDate);
                    legalHoldWorker.submitIssueHoldsTask(user, remoteAddress, legalHold, custodianParticipations);

                    scheduleTriggerEvent = LegalHoldEvent.LEGAL_HOLD_ACTIVATED;
                    // The custodians captured here are passed to the schedule worker after the
                    // hold has been saved.
                    affectedCustodianParticipations = custodianParticipations;

                    eventType = EventType.Type.LEGAL_HOLD_ACTIVATED;
                    eventDetails = "";

                    emailType = EmailType.LEGAL_HOLD_ACTIVATED;
                    emailDescription = iu.getFormattedString("LegalHoldResource.LegalHoldActivatedEmailDescription", legalHold.getName());

                    // Webhook payloads carry the caller's permissions evaluated against the new
                    // state.
                    LegalHold eventResult = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, legalHold);
                    SchedulerApplication.getInstance().getWebhookWorker().triggerEvent(EventType.Type.LEGAL_HOLD_ACTIVATED, eventResult, user.getName());

                    // Activation records notice usage as well as hold usage; release and archive
                    // record only hold usage.
                    trackLegalHoldUtilization(legalHold);
                    trackLegalHoldNoticesUtilization(legalHold);

                    break;
                }
                case RELEASE: {
                    // Release is only allowed from ACTIVE, so the transitions run DRAFT to ACTIVE
                    // to RELEASED to ARCHIVED, each enforced by its own case.
                    if (!LegalHoldState.ACTIVE.equals(legalHold.getState())) {
                        return ExceptionUtils.toResponse("legalHoldIsNotActive", Response.Status.BAD_REQUEST);
                    }

                    List<LegalHoldParticipation> custodianParticipations = schedulerApplication.getSchedulerConfigurationDao()
                            .getLegalHoldParticipations(legalHoldId, LegalHoldRole.CUSTODIAN);
                    // Release holds are queued for every current custodian, not just a chosen
                    // subset.
                    legalHoldWorker.submitReleaseHoldsTask(user, remoteAddress, legalHold, custodianParticipations);

                    legalHold.setState(LegalHoldState.RELEASED);
                    legalHold.setEndDate(lastChangedDate);

                    scheduleTriggerEvent = LegalHoldEvent.LEGAL_HOLD_RELEASED;
                    affectedCustodianParticipations = custodianParticipations;

                    eventType = EventType.Type.LEGAL_HOLD_RELEASED;
                    eventDetails = "";

                    emailType = EmailType.LEGAL_HOLD_RELEASED;
                    emailDescription = iu.getFormattedString("LegalHoldResource.LegalHoldReleasedEmailDescription", legalHold.getName());

                    LegalHold eventResult = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, legalHold);
                    SchedulerApplication.getInstance().getWebhookWorker().triggerEvent(EventType.Type.LEGAL_HOLD_RELEASED, eventResult, user.getName());

                    trackLegalHoldUtilization(legalHold);
                    break;
                }
                case ARCHIVE: {
                    if (!LegalHoldState.RELEASED.equals(legalHold.getState())) {
                        return ExceptionUtils.toResponse("legalHoldIsNotReleased", Response.Status.BAD_REQUEST);
                    }

                    // Archiving is refused while jobs still use the hold. The helper's own error
                    // response is returned unchanged.
                    Response errorResponse = schedulerApplication.getLegalHoldUtils().verifyNotUsedInJobs(user, legalHoldId);
                    if (errorResponse != null) {
                        return errorResponse;
                    }

                    legalHold.setState(LegalHoldState.ARCHIVED);
                    // The release notice task is queued before the archived state is persisted
                    // below.
                    legalHoldWorker.submitDisableReleaseNoticeTask(legalHold);

                    eventType = EventType.Type.LEGAL_HOLD_ARCHIVED;
                    eventDetails = "";

                    emailType = EmailType.LEGAL_HOLD_ARCHIVED;
                    emailDescription = iu.getFormattedString("LegalHoldResource.LegalHoldArchivedEmailDescription", legalHold.getName());

                    LegalHold eventResult = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, legalHold);
                    SchedulerApplication.getInstance().getWebhookWorker().triggerEvent(EventType.Type.LEGAL_HOLD_ARCHIVED, eventResult, user.getName());

                    schedulerApplication.getLegalHoldUtils().handleMatterTriggerConfiguration(legalHold,
                            JobTriggerType.ON_MATTER_ARCHIVED);

                    trackLegalHoldUtilization(legalHold);

                    // Runs last in this case, after the trigger handling, once the hold is marked
                    // ARCHIVED.
                    updateLegalHoldImplicitPolicies(legalHoldId);
                    break;
                }
                case ISSUE_HOLD: {
                    if (!LegalHoldState.ACTIVE.equals(legalHold.getState())) {
                        return ExceptionUtils.toResponse("legalHoldIsNotActive", Response.Status.BAD_REQUEST);
                    }

                    // ISSUE_HOLD and RELEASE_HOLD act only on the user IDs in the command. They
                    // change no hold state and set no event, email or schedule trigger, so only
                    // the last-changed fields and the caches are updated for them.
                    List<LegalHoldParticipation> custodianParticipations = addAndGetCustodianParticipationsForUserIds(legalHold,
                            legalHoldCommand.getUserIds());

                    legalHoldWorker.submitIssueHoldsTask(user, remoteAddress, legalHold, custodianParticipations);

                    break;
                }
                case RELEASE_HOLD: {
                    if (!LegalHoldState.ACTIVE.equals(legalHold.getState())) {
                        return ExceptionUtils.toResponse("legalHoldIsNotActive", Response.Status.BAD_REQUEST);
                    }

                    List<LegalHoldParticipation> custodianParticipations = addAndGetCustodianParticipationsForUserIds(legalHold,
                            legalHoldCommand.getUserIds());

                    legalHoldWorker.submitReleaseHoldsTask(user, remoteAddress, legalHold, custodianParticipations);

                    break;
                }
                default: {
                    // Any command without a case gets an error, and the hold is not saved.
                    return ExceptionUtils.toResponse("noSuchCommand");
                }
            }
            // ACTIVATE and RELEASE record the start or end date instead and leave the last-changed
            // fields as they were. All other commands stamp who changed the hold and when.
            if (command != Command.ACTIVATE && command != Command.RELEASE) {
                legalHold.setLastChangedDate(lastChangedDate);
                legalHold.setLastChangedBy(user.getName());
                legalHold.setLastChangedByUserId(user.getId());
            }

            // The hold is saved before the audit, email and schedule steps. If one of those later
            // steps throws, the new state is already stored.
            schedulerApplication.getSchedulerConfigurationDao().updateLegalHold(legalHold);

            // Only ACTIVATE, RELEASE and ARCHIVE set an event type, so per-custodian commands
            // write no audit entry.
            if (eventType != null) {
                schedulerApplication.getAuditLogDao().addAuditEvent(
                        new AuditEvent(UidUtils.getRandom(), legalHold.getId(), lastChangedDate, user.getName(), eventType,
                                eventDetails, remoteAddress));
            }

            // The SMTP service is looked up again here because ARCHIVE and RELEASE do not check
            // it. Admin emails are sent only when that service still resolves.
            ThirdPartyService smtpService = schedulerApplication.getThirdPartyServiceResource()
                    .getThirdPartyService(legalHold.getSmtpServerId());
            if (emailType != null && smtpService != null) {
                schedulerApplication.getLegalHoldUtils().sendEmailToAdmins(user, legalHold, emailType, emailDescription);
            }

            // Caches are reset after the save, so a following read sees the new state. The list
            // cache, this hold, its notices and users are all reset, because participations and
            // notices may have changed.
            ResponseCache.getInstance().resetKeyId(CacheKey.LEGAL_HOLDS, "");
            ResponseCache.getInstance().resetKeyId(CacheKey.LEGAL_HOLD, legalHoldId);
            ResponseCache.getInstance().resetKeyId(CacheKey.NOTICES, legalHoldId);
            ResponseCache.getInstance().resetKeyId(CacheKey.USERS);

            // Schedule events fire only for ACTIVATE and RELEASE, with the custodian list captured
            // in that case.
            if (scheduleTriggerEvent != null) {
                schedulerApplication.getScheduleWorker()
                        .triggerLegalHoldEvent(scheduleTriggerEvent, legalHold, affectedCustodianParticipations);
            }

            // Permissions are recomputed because the state change can alter what the caller may do
            // on this hold.
            result = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, legalHold);
            return Response.status(Response.Status.OK).type(MediaType.APPLICATION_JSON_TYPE).entity(result).build();
        } finally {
            legalHold.setCommandInProgress(false);
        }
    }
}
