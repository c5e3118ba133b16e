package com.ralravia.automate.scheduler.resources;

import com.ralravia.automate.dropwizard.utils.security.bearer.BearerUser;
import com.ralravia.automate.scheduler.SchedulerApplication;
import com.ralravia.automate.scheduler.workers.LegalHoldWorker;
import com.ralravia.automate.utils.api.internal.permission.Permission;
import com.ralravia.automate.utils.api.response.ResponseStatus;
import com.ralravia.automate.utils.general.ExceptionUtils;
import com.ralravia.automate.utils.general.ResourceUtils;
import com.ralravia.automate.utils.general.UidUtils;
import com.ralravia.automate.utils.licence.ModuleType;
import com.ralravia.automate.utils.models.api.audit.AuditEvent;
import com.ralravia.automate.utils.models.api.legalhold.JobTriggerType;
import com.ralravia.automate.utils.models.api.legalhold.LegalHold;
import com.ralravia.automate.utils.models.api.legalhold.LegalHoldParticipation;
import com.ralravia.automate.utils.models.api.legalhold.LegalHoldParticipations;
import com.ralravia.automate.utils.models.api.legalhold.LegalHoldState;
import com.ralravia.automate.utils.models.api.legalhold.TriggerConfiguration;
import com.ralravia.automate.utils.models.api.notice.NoticeType;
import com.ralravia.automate.utils.models.api.user.UserAccount;
import com.ralravia.automate.utils.models.internal.event.EventType;
import com.ralravia.automate.utils.responsecache.CacheKey;
import com.ralravia.automate.utils.responsecache.ResponseCache;
import com.ralravia.automate.utils.utilization.ActivityDetails;
import com.ralravia.automate.utils.utilization.ActivityType;
import com.ralravia.automate.utils.utilization.CustodianActivity;
import com.ralravia.automate.utils.utilization.CustodianNotice;
import com.ralravia.automate.utils.utilization.Notice;
import com.ralravia.automate.utils.utilization.User;
import com.ralravia.automate.utils.utilization.UtilizationRecords;

import io.dropwizard.auth.Auth;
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
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import org.jdbi.v3.core.statement.StatementException;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

@Path("/v1/scheduler/legalHold")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class LegalHoldResource {

  private final SchedulerApplication schedulerApplication;
  private final LegalHoldWorker legalHoldWorker;
  private final Map<String, LegalHold> legalHolds;

  @Operation(
      tags = "Legal Hold",
      operationId = "DeleteLegalHold",
      summary = "Delete Legal Hold",
      description = "Delete the legal hold with the specified ID",
      responses = {
          @ApiResponse(description = "The deletion status",
              content = @Content(schema = @Schema(implementation = ResponseStatus.class))),
          @ApiResponse(
              responseCode = "400",
              description = "Cannot find legal hold with the specified ID")}
  )
  @SecurityRequirement(name = "Bearer_Token")
  @DELETE
  @Path("/{legalHoldId}")
  public Response deleteLegalHold(
      @Parameter(hidden = true) @Auth BearerUser user,
      @Parameter(hidden = true) @Context HttpServletRequest request,
      @Parameter(description = "The legal hold ID") @PathParam("legalHoldId") final String legalHoldId) {
    // Throws if the scheduler module is not licensed, before any lookup happens.
    schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER_STANDARD);
    final LegalHold legalHold = getLegalHold(legalHoldId);
    if (legalHold == null) {
      return ExceptionUtils.toResponse(
          "cannotFindLegalHold",
          new HashMap<String, String>() {
            {
              put("legalHoldId", legalHoldId);
            }
          },
          Response.Status.BAD_REQUEST);
    }
    // The caller's permissions are computed against this specific hold; MODIFY is required to
    // delete.
    final Set<Permission> permissions = schedulerApplication.getSecurityPolicyUtil()
        .setUserPermissions(user, legalHold)
        .getUserPermissions();
    if (!permissions.contains(Permission.MODIFY)) {
      ExceptionUtils.logUserDoesNotHavePermissions(user.toString(), legalHold);
      return ExceptionUtils.toResponse(
          "userDoesNotHavePermissions", Response.Status.FORBIDDEN);
    }
    // Only holds that are not active can be deleted.
    if (LegalHoldState.ACTIVE.equals(legalHold.getState())) {
      return ExceptionUtils.toResponse(
          "cannotDeleteActiveLegalHold",
          Response.Status.BAD_REQUEST);
    }
    // Deletion is refused while another command on this hold is still running, so the two do not
    // act on the same hold at once.
    if (isLegalHoldCommandInProgress(legalHold)) {
      return ExceptionUtils.toResponse(
          "legalHoldCommandInProgress",
          Response.Status.BAD_REQUEST);
    }
    // A non-null response means the hold is still referenced by jobs; that response is returned
    // unchanged.
    final Response errorResponse = schedulerApplication.getLegalHoldUtils()
        .verifyNotUsedInJobs(user, legalHoldId);
    if (errorResponse != null) {
      return errorResponse;
    }
    // Delete triggers run before the hold is removed, since they need the hold's configuration.
    schedulerApplication.getLegalHoldUtils()
        .handleMatterTriggerConfiguration(legalHold, JobTriggerType.ON_MATTER_DELETE);
    // The stored deletion runs asynchronously; the hold is dropped from the in-memory map right
    // away, so later lookups here miss it even before the task completes.
    legalHoldWorker.submitDeleteLegalHoldTask(request, legalHold);
    legalHolds.remove(legalHoldId);
    updateLegalHoldImplicitPolicies(legalHoldId);
    // Audit
    schedulerApplication.getAuditLogDao().addAuditEvent(
        new AuditEvent(UidUtils.getRandom(), legalHoldId,
            new DateTime(DateTimeZone.UTC).getMillis(), user.getName(),
            EventType.Type.LEGAL_HOLD_DELETED, "", ResourceUtils.getRemoteIpAddresses(request)));
    // Utilization Tracking
    trackLegalHoldUtilization(legalHold);
    // Permissions are set on the hold again so the webhook payload carries the caller's
    // permissions.
    final LegalHold eventResult = schedulerApplication.getSecurityPolicyUtil()
        .setUserPermissions(user, legalHold);
    SchedulerApplication.getInstance().getWebhookWorker().triggerEvent(
        EventType.Type.LEGAL_HOLD_DELETED, eventResult, user.getName());
    // Cached responses for the hold list, this hold and its notices are cleared so clients do not
    // see the deleted hold.
    ResponseCache.getInstance().resetKeyId(CacheKey.LEGAL_HOLDS, "");
    ResponseCache.getInstance().resetKeyId(CacheKey.LEGAL_HOLD, legalHoldId);
    ResponseCache.getInstance().resetKeyId(CacheKey.NOTICES, legalHoldId);
    return Response.status(Response.Status.OK).type(MediaType.APPLICATION_JSON_TYPE).build();
  }

  /**
   * Sends the deleted hold's final state as utilization; the creator's name is stored as a hashed
   * ID keyed by the diagnostic secret rather than as plain text.
   */
  private void trackLegalHoldUtilization(LegalHold legalHold) {
    com.ralravia.automate.utils.utilization.LegalHold utilizationLegalHold = new com.ralravia.automate.utils.utilization.LegalHold();
    utilizationLegalHold.setLegalHoldId(legalHold.getId());
    utilizationLegalHold.setLegalHoldCreatedBy(User.getIdFromName(legalHold.getCreatedBy(),
        schedulerApplication.getSettingsResource().getDiagnosticKey().getSecret()));
    utilizationLegalHold.setLegalHoldName(legalHold.getName());
    utilizationLegalHold.setLegalHoldState(legalHold.getState().name());
    utilizationLegalHold.setLegalHoldCreatedEpoch(legalHold.getCreatedDate());
    utilizationLegalHold.setMatterId(legalHold.getMatterId());
    schedulerApplication.getUtilizationDaoV2().replaceLegalHold(utilizationLegalHold);
    final UtilizationRecords utilizationRecords = new UtilizationRecords();
    utilizationRecords.setId(UidUtils.getRandom());
    final Set<com.ralravia.automate.utils.utilization.LegalHold> legalHolds = new HashSet<>();
    legalHolds.add(utilizationLegalHold);
    utilizationRecords.setLegalHolds(legalHolds);
    schedulerApplication.getAutomateLicenceResource().getLicenceSession()
        .tryTrackUtilizationRecordsAsync(utilizationRecords);
  }


  public Notice getSilentNotice(LegalHold legalHold) {
    Notice utilizationNotice = new Notice();
    utilizationNotice.setNoticeId(legalHold.getId());
    utilizationNotice.setLegalHoldId(legalHold.getId());
    utilizationNotice.setNoticeType(NoticeType.SILENT.name());
    // A fixed template ID is derived from constant inputs, so every silent notice shares the same
    // template ID.
    utilizationNotice.setNoticeTemplateId(
        UidUtils.fromString("_Undefined", "notice").toString());
    return utilizationNotice;
  }

  private void trackLegalHoldNoticesUtilization(LegalHold legalHold) {
    List<Notice> notices = getLegalHoldNoticesUtilization(legalHold);
    UtilizationRecords utilizationRecords = new UtilizationRecords();
    utilizationRecords.setId(UidUtils.getRandom());
    Set<Notice> noticesSet = new HashSet<>();
    utilizationRecords.setNotices(noticesSet);
    for (Notice notice : notices) {
      noticesSet.add(notice);
      try {
        schedulerApplication.getUtilizationDaoV2().addNotice(notice);
      } catch (StatementException ignored) {
      }
    }
    schedulerApplication.getAutomateLicenceResource().getLicenceSession()
        .tryTrackUtilizationRecordsAsync(utilizationRecords);
  }

  /**
   * Returns each hold at most once per matching trigger, so a hold with several triggers using the
   * same workflow appears several times. Holds or triggers with null entries are skipped.
   */
  public List<LegalHold> getLegalHoldsUsingWorkflow(String workflowId) {
    List<LegalHold> legalHolds = new ArrayList<>();
    for (LegalHold legalHold : this.legalHolds.values()) {
      // Go through trigger configurations and see if it uses this workflow template
      if (legalHold.getTriggerConfigurations() != null) {
        for (TriggerConfiguration configuration : legalHold.getTriggerConfigurations().values()) {
          if (configuration != null
              && configuration.getWorkflowTemplateId() != null
              && configuration.getWorkflowTemplateId().equals(workflowId)) {
            legalHolds.add(legalHold);
          }
        }
      }
    }
    return legalHolds;
  }

  /**
   * Returns null when the user service has no account for this ID; callers must handle that.
   */
  public User getUtilizationUserFromLegalHoldUserId(String legalHoldUserId) {
    UserAccount userAccount = schedulerApplication.getUserServiceResource()
        .getUser(legalHoldUserId);
    if (userAccount != null) {
      User user = new User();
      user.setUserName(userAccount.getName());
      // No time zone is available from the user account, so it is left unset.
      user.setUserTimeZone(null);
      user.setUserId(User.getIdFromName(user.getUserName(),
          schedulerApplication.getSettingsResource().getDiagnosticKey().getSecret()));
      return user;
    }
    return null;
  }

  /**
   * Records utilization for a silent hold: each participating custodian is treated as having been
   * issued the hold immediately.
   */
  public void trackSilentLegalHoldCustodiansUtilization(LegalHold legalHold,
      LegalHoldParticipations participations, String performedByUserName) {
    // Only silent holds are tracked here; a null silent flag counts as not silent and nothing is
    // recorded.
    if (legalHold.getSilent() != null && legalHold.getSilent()) {
      final UtilizationRecords utilizationRecords = new UtilizationRecords();
      utilizationRecords.setId(UidUtils.getRandom());
      final Set<User> users = new HashSet<>();
      final Set<CustodianNotice> custodianNotices = new HashSet<>();
      final Set<CustodianActivity> custodianActivities = new HashSet<>();
      utilizationRecords.setUsers(users);
      utilizationRecords.setCustodianNotices(custodianNotices);
      utilizationRecords.setCustodianActivities(custodianActivities);
      Set<ActivityDetails> activityDetailsSet = new HashSet<>();
      utilizationRecords.setActivityDetails(activityDetailsSet);
      // Silent holds have no real notice, so a synthetic one is built whose ID equals the hold ID.
      Notice silentNotice = getSilentNotice(legalHold);
      // Each participant gets one custodian notice plus a setup and an issue activity, all
      // gathered into a single batch sent once after the loop.
      for (LegalHoldParticipation legalHoldParticipation : participations.getParticipations()) {
        String userId = legalHoldParticipation.getUserId();
        User user = getUtilizationUserFromLegalHoldUserId(legalHoldParticipation.getUserId());
        if (user != null) {
          // When the participant resolves to a known account, its hashed utilization ID replaces
          // the raw participation user ID; otherwise the raw ID is kept and no user record is
          // written.
          userId = user.getUserId();
          schedulerApplication.getUtilizationDaoV2().replaceUser(user);
          users.add(user);
        }
        CustodianNotice custodianNotice = new CustodianNotice();
        // The custodian notice ID is derived from the notice ID and the participant's raw user ID,
        // so repeating the call for the same hold and participant yields the same ID and
        // replaceCustodianNotice overwrites rather than duplicates.
        custodianNotice.setCustodianNoticeId(
            UidUtils.fromString(silentNotice.getNoticeId(),
                legalHoldParticipation.getUserId()).toString());
        custodianNotice.setNoticeId(silentNotice.getNoticeId());
        custodianNotice.setLegalHoldId(legalHold.getId());
        custodianNotice.setUserId(userId);
        custodianNotice.setNoticeIssuedEpoch(DateTime.now(DateTimeZone.UTC).getMillis());
        schedulerApplication.getUtilizationDaoV2().replaceCustodianNotice(custodianNotice);
        custodianNotices.add(custodianNotice);
        // Add additional tracking activities
        CustodianActivity custodianSetupActivity = new CustodianActivity();
        custodianSetupActivity.setCustodianActivityId(UidUtils.getRandom());
        custodianSetupActivity.setCustodianNoticeId(custodianNotice.getCustodianNoticeId());
        // The activity key is the activity's own random ID, which links each ActivityDetails entry
        // to its CustodianActivity.
        custodianSetupActivity.setActivityKey(custodianSetupActivity.getCustodianActivityId());
        custodianSetupActivity.setLegalHoldId(legalHold.getId());
        try {
          schedulerApplication.getUtilizationDaoV2()
              .addCustodianActivity(custodianSetupActivity);
        } catch (StatementException ignored) {
        }
        custodianActivities.add(custodianSetupActivity);
        ActivityDetails custodianSetupActivityDetails = new ActivityDetails();
        custodianSetupActivityDetails.setStartEpoch(custodianNotice.getNoticeIssuedEpoch());
        // The one-millisecond span (start = issued epoch, last = issued + 1) records the setup as
        // finished the moment the notice is issued; e.g. issued at 1000 gives a span of 1000 to
        // 1001.
        custodianSetupActivityDetails.setLastEpoch(custodianNotice.getNoticeIssuedEpoch() + 1);
        custodianSetupActivityDetails.setMatterId(legalHold.getMatterId());
        custodianSetupActivityDetails.setActivityType(ActivityType.LEGAL_HOLD_SETUP);
        // The setup activity is credited to the person performing the action, while the issue
        // activity below is credited to the custodian.
        custodianSetupActivityDetails.setUserId(User.getIdFromName(performedByUserName,
            schedulerApplication.getSettingsResource().getDiagnosticKey().getSecret()));
        custodianSetupActivityDetails.setActivityKey(custodianSetupActivity.getActivityKey());
        schedulerApplication.getUserResource()
            .trackFinishedActivity(custodianSetupActivityDetails);
        activityDetailsSet.add(custodianSetupActivityDetails);
        CustodianActivity custodianIssueHoldActivity = new CustodianActivity();
        custodianIssueHoldActivity.setCustodianActivityId(UidUtils.getRandom());
        custodianIssueHoldActivity.setCustodianNoticeId(custodianNotice.getCustodianNoticeId());
        custodianIssueHoldActivity.setActivityKey(custodianIssueHoldActivity.getCustodianActivityId());
        custodianIssueHoldActivity.setLegalHoldId(legalHold.getId());
        try {
          schedulerApplication.getUtilizationDaoV2()
              .addCustodianActivity(custodianIssueHoldActivity);
        } catch (StatementException ignored) {
        }
        custodianActivities.add(custodianIssueHoldActivity);
        ActivityDetails custodianIssuedHoldActivityDetails = new ActivityDetails();
        custodianIssuedHoldActivityDetails.setStartEpoch(custodianNotice.getNoticeIssuedEpoch());
        custodianIssuedHoldActivityDetails
            .setLastEpoch(custodianNotice.getNoticeIssuedEpoch() + 1);
        custodianIssuedHoldActivityDetails.setMatterId(legalHold.getMatterId());
        custodianIssuedHoldActivityDetails.setActivityType(ActivityType.LEGAL_HOLD_ISSUED);
        custodianIssuedHoldActivityDetails.setUserId(userId);
        custodianIssuedHoldActivityDetails
            .setActivityKey(custodianIssueHoldActivity.getActivityKey());
        schedulerApplication.getUserResource()
            .trackFinishedActivity(custodianIssuedHoldActivityDetails);
        activityDetailsSet.add(custodianIssuedHoldActivityDetails);
      }
      schedulerApplication.getAutomateLicenceResource().getLicenceSession()
          .tryTrackUtilizationRecordsAsync(utilizationRecords);
    }
  }
}
