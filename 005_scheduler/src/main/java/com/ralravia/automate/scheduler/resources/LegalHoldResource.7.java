package com.ralravia.automate.scheduler.resources;

import com.ralravia.automate.dropwizard.utils.security.bearer.BearerUser;
import com.ralravia.automate.scheduler.SchedulerApplication;
import com.ralravia.automate.scheduler.security.bearer.SystemBearerUser;
import com.ralravia.automate.scheduler.utils.NoticeUtils;
import com.ralravia.automate.utils.api.internal.permission.Permission;
import com.ralravia.automate.utils.exceptions.ResponseException;
import com.ralravia.automate.utils.general.ExceptionUtils;
import com.ralravia.automate.utils.general.FormattingUtils;
import com.ralravia.automate.utils.general.ResourceUtils;
import com.ralravia.automate.utils.general.UidUtils;
import com.ralravia.automate.utils.licence.ModuleType;
import com.ralravia.automate.utils.models.api.audit.AuditEvent;
import com.ralravia.automate.utils.models.api.client.Matter;
import com.ralravia.automate.utils.models.api.legalhold.LegalHold;
import com.ralravia.automate.utils.models.api.legalhold.LegalHoldParticipation;
import com.ralravia.automate.utils.models.api.legalhold.LegalHoldParticipations;
import com.ralravia.automate.utils.models.api.legalhold.LegalHoldRole;
import com.ralravia.automate.utils.models.api.legalhold.LegalHoldState;
import com.ralravia.automate.utils.models.api.legalhold.LegalHoldSubmission;
import com.ralravia.automate.utils.models.api.legalhold.SurveyNoticesTrigger;
import com.ralravia.automate.utils.models.api.legalhold.TriggerConfiguration;
import com.ralravia.automate.utils.models.api.notice.NoticeConfiguration;
import com.ralravia.automate.utils.models.api.notice.NoticeTemplate;
import com.ralravia.automate.utils.models.api.notice.NoticeType;
import com.ralravia.automate.utils.models.api.securitypolicy.Identifier;
import com.ralravia.automate.utils.models.api.thirdparty.ThirdPartyService;
import com.ralravia.automate.utils.models.api.workflowlibrary.Workflow;
import com.ralravia.automate.utils.models.api.workflowlibrary.WorkflowLibrary;
import com.ralravia.automate.utils.models.internal.event.EventType;
import com.ralravia.automate.utils.models.internal.job.JobModel;
import com.ralravia.automate.utils.models.internal.legalhold.LegalHoldEvent;
import com.ralravia.automate.utils.responsecache.CacheKey;
import com.ralravia.automate.utils.responsecache.ResponseCache;
import com.ralravia.automate.utils.security.policies.BuiltInScopeIdentifiers;
import com.ralravia.automate.utils.security.policies.IdentifierType;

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
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

@Path("/v1/scheduler/legalHold")
@Produces({MediaType.APPLICATION_JSON})
@Consumes({MediaType.APPLICATION_JSON})
public class LegalHoldResource {
  private final SchedulerApplication schedulerApplication;
  private final Map<String, LegalHold> legalHolds;

  // Creates a legal hold in DRAFT state from a submission. Every validation failure returns early,
  // before anything is persisted, so a rejected request leaves no hold, participations, audit
  // event or cache change behind. Success returns 200 with the stored hold, decorated with the
  // caller's permissions.
  @Operation(
      tags = "Legal Hold",
      operationId = "AddLegalHold",
      summary = "Add Legal Hold",
      description = "Add a new legal hold",
      responses = {
          @ApiResponse(
              description = "The legal hold that was added",
              content = @Content(schema = @Schema(implementation = LegalHold.class)
              )),
          @ApiResponse(responseCode = "400", description = "A legal hold with the same name already exists")
      }
  )
  @SecurityRequirement(name = "Bearer_Token")
  @POST
  public Response addLegalHold(
      @Parameter(hidden = true) @Auth BearerUser user,
      @Parameter(hidden = true) @Context HttpServletRequest request,
      @Parameter(description = "The legal hold to add", schema = @Schema(implementation = LegalHoldSubmission.class))
          LegalHoldSubmission legalHoldSubmission) {
    schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER_STANDARD);

    Set<Identifier> resourceIdentifiers = new HashSet<>();
    resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.LEGAL_HOLDS));
    // This is the global CREATE check on the legal holds scope. It runs before the matter lookup,
    // so an unauthorised caller learns nothing about whether the matter exists.
    if (!schedulerApplication.getSecurityPolicyUtil().isAnyAllowed(user.getIdentifiers(), resourceIdentifiers, Permission.CREATE)) {
      ExceptionUtils.logUserDoesNotHavePermissions(user.toString(), legalHoldSubmission);
      return ExceptionUtils.toResponse("userDoesNotHavePermissions", Response.Status.FORBIDDEN);
    }

    final String matterId = legalHoldSubmission.getMatterId();
    Matter matter = schedulerApplication.getClientResource().getMatter(matterId);
    if (matter == null) {
      return ExceptionUtils.toResponse("cannotFindMatter", new HashMap<String, String>() {{
        put("matterId", matterId);
      }}, Response.Status.BAD_REQUEST);
    }
    Set<Permission> matterPermissions = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, matter).getUserPermissions();
    // Either MODIFY or MODIFY_CHILDREN on the matter is enough. Permission comes before the
    // enabled check, so a user without rights on a disabled matter gets 403 rather than 400.
    if (!(matterPermissions.contains(Permission.MODIFY) ||
        matterPermissions.contains(Permission.MODIFY_CHILDREN))) {
      ExceptionUtils.logUserDoesNotHavePermissions(user.toString(), legalHoldSubmission);
      return ExceptionUtils.toResponse("userDoesNotHavePermissions", Response.Status.FORBIDDEN);
    }
    if (!matter.getEnabled()) {
      return ExceptionUtils.toResponse("matterNotEnabled", Response.Status.BAD_REQUEST);
    }

    // Strings are trimmed before any field is checked, so blank-with-spaces ids or names are
    // compared in their trimmed form. The client id always comes from the matter, never from the
    // request.
    FormattingUtils.trimAllStrings(legalHoldSubmission);
    legalHoldSubmission.setClientId(matter.getClientId());

    if (legalHoldSubmission.getDataRepositoryId() != null) {
      resourceIdentifiers = new HashSet<>();
      resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.RESOURCES));
      resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.ALL_DATA_REPOSITORIES));
      resourceIdentifiers.add(new Identifier(IdentifierType.DATA_REPOSITORY_ID, legalHoldSubmission.getDataRepositoryId()));
      // System users skip the data repository view check. Everyone else needs VIEW on at least one
      // of the listed scopes.
      if (!(user instanceof SystemBearerUser) && !schedulerApplication.getSecurityPolicyUtil().isAnyAllowed(user.getIdentifiers(), resourceIdentifiers, Permission.VIEW)) {
        ExceptionUtils.logUserDoesNotHavePermissions(user.toString(), legalHoldSubmission);
        return ExceptionUtils.toResponse("userDoesNotHavePermissions", Response.Status.FORBIDDEN);
      }
    }

    if (legalHoldSubmission.getSmtpServerId() != null) {
      try {
        // Getting the third party service; validating permissions below.
        ThirdPartyService smtpService = schedulerApplication.getThirdPartyServiceResource().getResponseThirdPartyService(legalHoldSubmission.getSmtpServerId());
        // The service is still looked up for system users, so an unknown id fails with the
        // ResponseException's response either way.
        if (!(user instanceof SystemBearerUser)) {
          Set<Permission> thirdPartyServicePermissions = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, smtpService).getUserPermissions();
          if (!thirdPartyServicePermissions.contains(Permission.VIEW)) {
            return ExceptionUtils.buildForbiddenResponse(user.toString(), legalHoldSubmission);
          }
        }
      } catch (ResponseException e) {
        return e.getResponse();
      }
    }

    String name = legalHoldSubmission.getName();
    // The name is trimmed again here before the duplicate check. Duplicates are found
    // case-insensitively against every hold in memory, so "Hold A" and "hold a" clash.
    if (name == null || name.trim().length() == 0) {
      return ExceptionUtils.toResponse("legalHoldNameMissing", Response.Status.BAD_REQUEST);
    }
    name = name.trim();
    for (LegalHold legalHold : legalHolds.values()) {
      if (name.equalsIgnoreCase(legalHold.getName())) {
        return ExceptionUtils.toResponse("legalHoldNameExists", Response.Status.BAD_REQUEST);
      }
    }
    legalHoldSubmission.setName(name);

    // A silent hold, which needs silent set to true, skips all notice and parameter validation. A
    // null silent flag counts as non-silent.
    if (!Boolean.TRUE.equals(legalHoldSubmission.getSilent())) {
      NoticeConfiguration holdNoticeConfiguration = legalHoldSubmission.getHoldNoticeConfiguration();
      if (holdNoticeConfiguration == null) {
        return ExceptionUtils.toResponse("missingHoldNoticeConfiguration", Response.Status.BAD_REQUEST);
      }
      // Hold and release notices are mandatory for a non-silent hold, so both are force-enabled
      // even if the client sent them disabled.
      holdNoticeConfiguration.setEnabled(true);
      holdNoticeConfiguration.setNoticeType(NoticeType.HOLD);
      if (!validatePermissionForNoticeTemplate(user, holdNoticeConfiguration.getNoticeTemplateId(), Permission.VIEW)) {
        ExceptionUtils.logUserDoesNotHavePermissions(user.toString(), legalHoldSubmission);
        return ExceptionUtils.toResponse("userDoesNotHavePermissions", Response.Status.FORBIDDEN);
      }
      if (!holdNoticeConfiguration.isValid()) {
        return ExceptionUtils.toResponse("holdNoticeConfigurationInvalid", Response.Status.BAD_REQUEST);
      }
      NoticeTemplate holdNoticeTemplate = schedulerApplication.getNoticeTemplateResource().getNoticeTemplate(holdNoticeConfiguration.getNoticeTemplateId());
      if (holdNoticeTemplate == null) {
        return ExceptionUtils.toResponse("cannotFindNoticeTemplate", new HashMap<String, String>() {{
          put("noticeTemplateId", holdNoticeConfiguration.getNoticeTemplateId());
        }}, Response.Status.BAD_REQUEST);
      }

      // A hold template without survey form options can never drive survey notices from a later
      // trigger, so the trigger is forced to ON_HOLD. The same default applies when the client
      // sent no trigger at all.
      if (legalHoldSubmission.getSurveyNoticesTrigger() == null ||
          !holdNoticeTemplate.hasSurveyFormOptions()) {
        legalHoldSubmission.setSurveyNoticesTrigger(SurveyNoticesTrigger.ON_HOLD);
      }

      NoticeConfiguration releaseNoticeConfiguration = legalHoldSubmission.getReleaseNoticeConfiguration();
      if (releaseNoticeConfiguration == null) {
        return ExceptionUtils.toResponse("missingReleaseNoticeConfiguration", Response.Status.BAD_REQUEST);
      }
      releaseNoticeConfiguration.setEnabled(true);
      releaseNoticeConfiguration.setNoticeType(NoticeType.RELEASE);
      if (!validatePermissionForNoticeTemplate(user, releaseNoticeConfiguration.getNoticeTemplateId(), Permission.VIEW)) {
        ExceptionUtils.logUserDoesNotHavePermissions(user.toString(), legalHoldSubmission);
        return ExceptionUtils.toResponse("userDoesNotHavePermissions", Response.Status.FORBIDDEN);
      }
      if (!releaseNoticeConfiguration.isValid()) {
        return ExceptionUtils.toResponse("releaseNoticeConfigurationInvalid", Response.Status.BAD_REQUEST);
      }
      NoticeTemplate releaseNoticeTemplate = schedulerApplication.getNoticeTemplateResource().getNoticeTemplate(releaseNoticeConfiguration.getNoticeTemplateId());
      if (releaseNoticeTemplate == null) {
        return ExceptionUtils.toResponse("cannotFindNoticeTemplate", new HashMap<String, String>() {{
          put("noticeTemplateId", releaseNoticeConfiguration.getNoticeTemplateId());
        }}, Response.Status.BAD_REQUEST);
      }

      NoticeConfiguration recurringNoticeConfiguration = legalHoldSubmission.getRecurringNoticeConfiguration();
      // A recurring notice is optional. It is only validated, and only given its notice type, when
      // it is present and explicitly enabled. Null or false skips it entirely.
      if (recurringNoticeConfiguration != null && Boolean.TRUE.equals(recurringNoticeConfiguration.getEnabled())) {
        recurringNoticeConfiguration.setNoticeType(NoticeType.RECURRING);
        if (!validatePermissionForNoticeTemplate(user, recurringNoticeConfiguration.getNoticeTemplateId(), Permission.VIEW)) {
          ExceptionUtils.logUserDoesNotHavePermissions(user.toString(), legalHoldSubmission);
          return ExceptionUtils.toResponse("userDoesNotHavePermissions", Response.Status.FORBIDDEN);
        }
        if (!recurringNoticeConfiguration.isValid()) {
          return ExceptionUtils.toResponse("recurringNoticeConfigurationInvalid", Response.Status.BAD_REQUEST);
        }
        if (recurringNoticeConfiguration.getEnabled() == Boolean.TRUE &&
            schedulerApplication.getNoticeTemplateResource().getNoticeTemplate(recurringNoticeConfiguration.getNoticeTemplateId()) == null) {
          return ExceptionUtils.toResponse("cannotFindNoticeTemplate", new HashMap<String, String>() {{
            put("noticeTemplateId", recurringNoticeConfiguration.getNoticeTemplateId());
          }}, Response.Status.BAD_REQUEST);
        }
      }

      Map<String, NoticeConfiguration> surveyNoticeConfigurations = legalHoldSubmission.getSurveyNoticeConfigurations();
      if (surveyNoticeConfigurations != null) {
        // Every survey configuration gets its type and permission check, but the template must
        // exist only when the configuration is enabled.
        for (NoticeConfiguration surveyNoticeConfiguration : surveyNoticeConfigurations.values()) {
          surveyNoticeConfiguration.setNoticeType(NoticeType.SURVEY);
          if (!validatePermissionForNoticeTemplate(user, surveyNoticeConfiguration.getNoticeTemplateId(), Permission.VIEW)) {
            ExceptionUtils.logUserDoesNotHavePermissions(user.toString(), legalHoldSubmission);
            return ExceptionUtils.toResponse("userDoesNotHavePermissions", Response.Status.FORBIDDEN);
          }
          if (!surveyNoticeConfiguration.isValid()) {
            return ExceptionUtils.toResponse("surveyNoticeConfigurationInvalid", Response.Status.BAD_REQUEST);
          }
          if (surveyNoticeConfiguration.getEnabled() == Boolean.TRUE &&
              schedulerApplication.getNoticeTemplateResource().getNoticeTemplate(surveyNoticeConfiguration.getNoticeTemplateId()) == null) {
            return ExceptionUtils.toResponse("cannotFindNoticeTemplate", new HashMap<String, String>() {{
              put("noticeTemplateId", surveyNoticeConfiguration.getNoticeTemplateId());
            }}, Response.Status.BAD_REQUEST);
          }
        }
      }

      Map<String, com.ralravia.automate.utils.models.api.job.Parameter> parameters = legalHoldSubmission.getParameters();
      if (parameters != null) {
        // Checking the parameters are valid.
        for (com.ralravia.automate.utils.models.api.job.Parameter parameterModel : parameters.values()) {
          if (parameterModel.getName() == null || parameterModel.getName().trim().length() == 0 ||
              parameterModel.getValue() == null) {
            return ExceptionUtils.toResponse("legalHoldMissingParameters", Response.Status.BAD_REQUEST);
          }
        }

        // Normalisation can change the keys, so the built-in name check below runs on the
        // normalised map rather than the raw input. That way a name which only matches a built-in
        // after normalising is still rejected.
        parameters = schedulerApplication.getNoticeUtils().normalizeParameters(parameters);

        // Ensuring this isn't an attempt to define a built-in parameter, which is verboten
        for (String parameterName : parameters.keySet()) {
          if (NoticeUtils.builtInParameterNames.contains(parameterName)) {
            return ExceptionUtils.toResponse("cannotUseBuiltInParameter", new HashMap<String, String>() {{
              put("parameter", parameterName);
            }}, Response.Status.BAD_REQUEST);
          }
        }
        legalHoldSubmission.setParameters(parameters);
      }
    }

    if (Boolean.TRUE.equals(legalHoldSubmission.getTriggerJobs())) {
      try {
        validatePermissionsForExecutionProfileAndResourcePool(user, legalHoldSubmission);
      } catch (ResponseException e) {
        return e.getResponse();
      }

      Map<String, TriggerConfiguration> triggerConfigurations = legalHoldSubmission.getTriggerConfigurations();
      if (triggerConfigurations != null) {
        for (TriggerConfiguration triggerConfiguration : triggerConfigurations.values()) {
          // Every trigger starts untriggered, whatever the client sent, so a new hold cannot
          // arrive with jobs already marked as fired.
          triggerConfiguration.setTriggered(false);

          // Temporarily create a job in order to check permissions for the workflow
          JobModel job = new JobModel();
          job.setClientId(legalHoldSubmission.getClientId());
          job.setMatterId(legalHoldSubmission.getMatterId());
          job.setExecutionProfileId(legalHoldSubmission.getExecutionProfileId());
          job.setResourcePoolId(legalHoldSubmission.getResourcePoolId());
          job.setPriority(legalHoldSubmission.getPriority());
          // The job is never saved. It only carries the matter, profile, pool and workflow ids, so
          // the workflow permission check runs against the same context a real triggered job would
          // have.
          job.setLibraryId(triggerConfiguration.getWorkflowLibraryId());
          job.setLibraryWorkflowId(triggerConfiguration.getWorkflowTemplateId());
          if (!validatePermissionsForJobWorkflow(user, job)) {
            ExceptionUtils.logUserDoesNotHavePermissions(user.toString(), legalHoldSubmission);
            return ExceptionUtils.toResponse("userDoesNotHavePermissions", Response.Status.FORBIDDEN);
          }

          if (!triggerConfiguration.isValid()) {
            return ExceptionUtils.toResponse("triggerConfigurationInvalid", Response.Status.BAD_REQUEST);
          }

          // Library and workflow lookups only happen for enabled triggers. A disabled trigger may
          // point at ids that do not exist, as long as isValid accepts it.
          if (triggerConfiguration.getEnabled() == Boolean.TRUE) {
            final WorkflowLibrary triggerConfigurationWorkflowLibrary = schedulerApplication.getLibraryResource().getWorkflowLibrary(triggerConfiguration.getWorkflowLibraryId());
            if (triggerConfigurationWorkflowLibrary == null) {
              return ExceptionUtils.toResponse("cannotFindWorkflowLibrary", new HashMap<String, String>() {{
                put("id", triggerConfiguration.getWorkflowLibraryId());
              }}, Response.Status.BAD_REQUEST);
            }
            final Workflow triggerConfigurationLibraryWorkflow = schedulerApplication.getLibraryResource().getLibraryWorkflow(triggerConfiguration.getWorkflowTemplateId());
            if (triggerConfigurationLibraryWorkflow == null) {
              return ExceptionUtils.toResponse("cannotFindLibraryWorkflow", new HashMap<String, String>() {{
                put("id", triggerConfiguration.getWorkflowTemplateId());
              }}, Response.Status.BAD_REQUEST);
            }
          }
        }
      }
    }

    // Runs for both silent and non-silent holds, since the compatibility check takes the silent
    // flag and login-link setting as inputs. Administrators are checked before custodians, so when
    // both lists fail, only the administrator error is returned.
    if (!areUsersCompatibleWthLegalHold(legalHoldSubmission.getSilent(), legalHoldSubmission.getEnableLoginLinks(), legalHoldSubmission.getAdministratorIds())) {
      return ExceptionUtils.toResponse("invalidAdministratorsNoSsoLinkWithManagedUserService", Response.Status.BAD_REQUEST);
    }
    if (!areUsersCompatibleWthLegalHold(legalHoldSubmission.getSilent(), legalHoldSubmission.getEnableLoginLinks(), legalHoldSubmission.getCustodianIds())) {
      return ExceptionUtils.toResponse("invalidCustodianNoSsoLinkWithManagedUserService", Response.Status.BAD_REQUEST);
    }
    Response errorResponse = validateAdministratorAndCustodianUsers(legalHoldSubmission.getAdministratorIds(), legalHoldSubmission.getCustodianIds());
    if (errorResponse != null) {
      return errorResponse;
    }

    String legalHoldId = UidUtils.getRandom();
    LegalHold legalHold = new LegalHold(legalHoldSubmission);
    legalHold.setId(legalHoldId);
    legalHold.setDefaults();
    legalHold.setState(LegalHoldState.DRAFT);
    legalHold.setTaskDone();
    // The same UTC millisecond timestamp is used for the created date and the audit event, so the
    // two always match.
    long createdDate = DateTime.now(DateTimeZone.UTC).getMillis();
    legalHold.setCreatedDate(createdDate);
    legalHold.setCreatedBy(user.getName());
    legalHold.setCreatedByUserId(user.getId());

    // The hold is persisted before it goes into the in-memory map, so the map never holds an entry
    // that failed to save.
    schedulerApplication.getSchedulerConfigurationDao().addLegalHold(legalHold);
    legalHolds.put(legalHoldId, legalHold);

    schedulerApplication.getAuditLogDao().addAuditEvent(new AuditEvent(UidUtils.getRandom(), legalHoldId, createdDate,
        user.getName(), EventType.Type.LEGAL_HOLD_ADDED, "", ResourceUtils.getRemoteIpAddresses(request)));
    trackLegalHoldUtilization(legalHold);

    List<LegalHoldParticipation> legalHoldParticipations = new ArrayList<>();
    List<LegalHoldParticipation> custodiansAdded = new ArrayList<>();
    // These loops assume both id lists are non-null. Only custodians are collected separately,
    // because only custodian additions fire their own webhook and reach the schedule worker.
    for (String administratorId : legalHoldSubmission.getAdministratorIds()) {
      LegalHoldParticipation legalHoldParticipation = new LegalHoldParticipation(legalHoldId, administratorId, LegalHoldRole.ADMINISTRATOR);
      legalHoldParticipations.add(legalHoldParticipation);
    }
    for (String custodianId : legalHoldSubmission.getCustodianIds()) {
      LegalHoldParticipation legalHoldParticipation = new LegalHoldParticipation(legalHoldId, custodianId, LegalHoldRole.CUSTODIAN);
      legalHoldParticipations.add(legalHoldParticipation);
      custodiansAdded.add(legalHoldParticipation);
    }
    schedulerApplication.getSchedulerConfigurationDao().addLegalHoldParticipations(legalHoldParticipations);
    // Participations are saved before implicit policies are derived from them, and both happen
    // before the caches are reset, so a reload sees the new access.
    updateLegalHoldImplicitPolicies(legalHoldId, legalHoldParticipations);

    // Clears the hold list, this hold, its notices and users. Users are included because
    // participation changes what each user is linked to.
    ResponseCache.getInstance().resetKeyId(CacheKey.LEGAL_HOLDS, "");
    ResponseCache.getInstance().resetKeyId(CacheKey.LEGAL_HOLD, legalHoldId);
    ResponseCache.getInstance().resetKeyId(CacheKey.NOTICES, legalHoldId);
    ResponseCache.getInstance().resetKeyId(CacheKey.USERS);

    LegalHold eventResult = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, legalHold);
    SchedulerApplication.getInstance().getWebhookWorker().triggerEvent(EventType.Type.LEGAL_HOLD_ADDED, eventResult, user.getName());
    // The custodians-added webhook fires only when at least one custodian was given.
    if (custodiansAdded.size() > 0) {
      SchedulerApplication.getInstance().getWebhookWorker().triggerEvent(EventType.Type.LEGAL_HOLD_CUSTODIANS_ADDED, new LegalHoldParticipations(custodiansAdded), user.getName());
    }
    schedulerApplication.getScheduleWorker().triggerLegalHoldEvent(LegalHoldEvent.LEGAL_HOLD_CREATED, legalHold, custodiansAdded);

    // This recomputes the caller-specific permissions for the response, separately from the copy
    // sent to the webhook.
    LegalHold result = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, legalHold);
    return Response.status(Response.Status.OK).type(MediaType.APPLICATION_JSON_TYPE).entity(result).build();
  }
}
