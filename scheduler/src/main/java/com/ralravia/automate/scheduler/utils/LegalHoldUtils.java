package com.ralravia.automate.scheduler.utils;

import com.ralravia.automate.dropwizard.utils.security.bearer.BearerUser;
import com.ralravia.automate.scheduler.SchedulerApplication;
import com.ralravia.automate.scheduler.security.bearer.OfflineBearerUser;
import com.ralravia.automate.scheduler.security.bearer.OfflineUser;
import com.ralravia.automate.utils.api.internal.permission.Permission;
import com.ralravia.automate.utils.exceptions.LegalHoldTriggerConfigurationException;
import com.ralravia.automate.utils.general.ExceptionUtils;
import com.ralravia.automate.utils.general.InternationalizationUtils;
import com.ralravia.automate.utils.general.SerializationUtils;
import com.ralravia.automate.utils.general.UidUtils;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.models.api.job.Job;
import com.ralravia.automate.utils.models.api.job.Parameter;
import com.ralravia.automate.utils.models.api.legalhold.CustodianState;
import com.ralravia.automate.utils.models.api.legalhold.JobTriggerType;
import com.ralravia.automate.utils.models.api.legalhold.LegalHold;
import com.ralravia.automate.utils.models.api.legalhold.LegalHoldParticipation;
import com.ralravia.automate.utils.models.api.legalhold.LegalHoldRole;
import com.ralravia.automate.utils.models.api.legalhold.NoticeDatasetEvent;
import com.ralravia.automate.utils.models.api.legalhold.TriggerConfiguration;
import com.ralravia.automate.utils.models.api.legalhold.TriggerConfigurationEvent;
import com.ralravia.automate.utils.models.api.notice.FormElementType;
import com.ralravia.automate.utils.models.api.notice.FormOption;
import com.ralravia.automate.utils.models.api.notice.Notice;
import com.ralravia.automate.utils.models.api.notice.NoticeEvent;
import com.ralravia.automate.utils.models.api.securitypolicy.Identifier;
import com.ralravia.automate.utils.models.api.securitypolicy.SecurityPolicy;
import com.ralravia.automate.utils.models.api.smtp.EmailType;
import com.ralravia.automate.utils.models.api.smtp.SmtpEmail;
import com.ralravia.automate.utils.models.api.user.UserAccount;
import com.ralravia.automate.utils.models.api.workflowlibrary.Workflow;
import com.ralravia.automate.utils.models.internal.job.JobDetailsModel;
import com.ralravia.automate.utils.models.internal.job.JobModel;
import com.ralravia.automate.utils.responsecache.CacheKey;
import com.ralravia.automate.utils.responsecache.ResponseCache;
import com.ralravia.automate.utils.security.policies.IdentifierType;
import com.ralravia.automate.utils.workflow.ParameterType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import javax.ws.rs.core.Response;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * A set of common legal hold logic
 */
public class LegalHoldUtils {
    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(LegalHoldUtils.class);
    private final InternationalizationUtils iu = InternationalizationUtils.getInstance("SchedulerText");
    private final SchedulerApplication schedulerApplication;

    /**
     * Constructor
     *
     * @param schedulerApplication Dropwizard Application
     */
    public LegalHoldUtils(final SchedulerApplication schedulerApplication) {
        this.schedulerApplication = schedulerApplication;
    }

    /**
     * Generates an administrator implicit security policy
     *
     * @param legalHold      legal hold
     * @param administrators list of administrators
     * @return security policy
     */
    public SecurityPolicy buildAdministratorImplicitPolicy(
            final LegalHold legalHold,
            final List<LegalHoldParticipation> administrators) {
        SecurityPolicy administratorPolicy = buildImplicitPolicy(legalHold.getId(), Permission.MANAGE);
        administratorPolicy.setName(iu.getFormattedString("LegalHoldResource.ImplicitPolicy.AdministratorsName", legalHold.getName()));
        administratorPolicy.setDescription(iu.getFormattedString("LegalHoldResource.ImplicitPolicy.AdministratorsDescription", legalHold.getName()));
        Set<Identifier> principals = new TreeSet<>();
        for (LegalHoldParticipation participation : administrators) {
            principals.add(getLegalHoldUserIdentifier(participation.getUserId()));
        }
        administratorPolicy.setPrincipals(principals);
        return administratorPolicy;
    }

    /**
     * Generates a custodian implicit security policy
     *
     * @param legalHold legal hold
     * @return security policy
     */
    public SecurityPolicy buildCustodianImplicitPolicy(final LegalHold legalHold) {
        SecurityPolicy custodianPolicy = buildImplicitPolicy(legalHold.getId(), Permission.RESPOND);
        custodianPolicy.setName(iu.getFormattedString("LegalHoldResource.ImplicitPolicy.CustodiansName", legalHold.getName()));
        custodianPolicy.setDescription(iu.getFormattedString("LegalHoldResource.ImplicitPolicy.CustodiansDescription", legalHold.getName()));
        Set<Identifier> principals = new TreeSet<>();
        principals.add(new Identifier(IdentifierType.CUSTODIAN, ""));
        custodianPolicy.setPrincipals(principals);
        return custodianPolicy;
    }

    /**
     * Builds a generic, non-specific, legal hold implicit security policy
     *
     * @param legalHoldId  legal hold ID
     * @param permission permission
     * @return security policy
     */
    private SecurityPolicy buildImplicitPolicy(final String legalHoldId, final Permission permission) {
        SecurityPolicy implicitPolicy = new SecurityPolicy();
        implicitPolicy.setId(UidUtils.getRandom());
        implicitPolicy.setEnabled(true);
        Set<Permission> permissions = new TreeSet<>();
        permissions.add(permission);
        implicitPolicy.setPermissions(permissions);
        Set<Identifier> scopes = new TreeSet<>();
        scopes.add(new Identifier(IdentifierType.LEGAL_HOLD_ID, legalHoldId));
        implicitPolicy.setScope(scopes);
        return implicitPolicy;
    }

    /**
     * Returns an Identifier for the legal hold user, defaults to the id
     * if a user cannot be found with that ID
     *
     * @param userId participation user ID
     * @return identifier
     */
    private Identifier getLegalHoldUserIdentifier(final String userId) {
        UserAccount userAccount = schedulerApplication.getUserServiceResource().getUser(userId);
        if (userAccount != null) {
            switch (userAccount.getPlatform()) {
                case LDAP:
                    return new Identifier(IdentifierType.LDAP_USERNAME, userAccount.getName());
                case UMS:
                    return new Identifier(IdentifierType.UMS_USERNAME, userAccount.getName());
                case MANAGED:
                case INTERNAL:
                    return new Identifier(IdentifierType.INTERNAL_USERNAME, userAccount.getName());
                case AZURE_AD:
                case GOOGLE_WORKSPACE:
                    if ((userAccount.getAttributes() != null) && (userAccount.getAttributes().get("displayName") != null)) {
                        return new Identifier(IdentifierType.OIDC_USERNAME, String.valueOf(userAccount.getAttributes().get("displayName")));
                    }
                    return new Identifier(IdentifierType.OIDC_USERNAME, userAccount.getName());
                default:
                    return new Identifier(IdentifierType.LEGAL_HOLD_USERNAME, userAccount.getName());
            }
        }
        return new Identifier(IdentifierType.LEGAL_HOLD_USER_ID, userId);
    }

    /**
     * Returns the user account email, or blank if doesn't exist or there is no email
     *
     * @param userId participation user ID
     * @return email
     */
    private String getLegalHoldUserEmail(final String userId) {
        UserAccount userAccount = schedulerApplication.getUserServiceResource().getUser(userId);
        String email = "";
        if ((userAccount != null) && (userAccount.getEmail() != null)) {
            email = userAccount.getEmail();
        }
        return email;
    }

    /**
     * Executes a workflow job for a legal hold trigger event based on custodian action
     *
     * @param legalHold            legal hold
     * @param triggerType          trigger type
     * @param participants         participants
     * @param notice               notice, can be null
     * @param noticeEvent          notice event, can be null
     * @param responseValues       response values for the notice and notice event, can be null
     */
    public void handleCustodianTriggerConfiguration(
            final LegalHold legalHold,
            final JobTriggerType triggerType,
            final List<LegalHoldParticipation> participants,
            final Notice notice,
            final NoticeEvent noticeEvent,
            final Map<String, String> responseValues) {
        // if the feature is not enabled/configured then don't execute
        if (!Boolean.TRUE.equals(legalHold.getTriggerJobs()) || legalHold.getTriggerConfigurations() == null) {
            return;
        }
        for (TriggerConfiguration configuration : legalHold.getTriggerConfigurations().values()) {
            // Identity comparison with Boolean.TRUE: a configuration whose enabled flag is null or
            // FALSE is skipped. The trigger type must match exactly, so each call only fires
            // configurations for its own trigger.
            if ((configuration.getEnabled() == Boolean.TRUE) && (configuration.getTrigger() == triggerType)) {
                // These maps are rebuilt for each matching configuration and keyed by participant
                // user ID. A user who is listed twice, or who is both a participant and the notice
                // event user, keeps one entry, and the last lookup wins.
                Map<String, String> userIdentifiers = new HashMap<>();
                Map<String, String> userEmails = new HashMap<>();
                if (participants != null) {
                    for (LegalHoldParticipation participant : participants) {
                        Identifier userIdentifier = getLegalHoldUserIdentifier(participant.getUserId());
                        String userEmail = getLegalHoldUserEmail(participant.getUserId());
                        userIdentifiers.put(participant.getUserId(), userIdentifier.getIdentifierName());
                        userEmails.put(participant.getUserId(), userEmail);
                    }
                }
                // add the notice event user
                if (noticeEvent != null) {
                    Identifier userIdentifier = getLegalHoldUserIdentifier(noticeEvent.getUserId());
                    String userEmail = getLegalHoldUserEmail(noticeEvent.getUserId());
                    userIdentifiers.put(noticeEvent.getUserId(), userIdentifier.getIdentifierName());
                    userEmails.put(noticeEvent.getUserId(), userEmail);
                }
                // get the workflow
                Workflow workflow = schedulerApplication.getLibraryResource().getLibraryWorkflow(configuration.getWorkflowTemplateId());
                // add the additional legal hold ID parameter
                String additionalLegalHoldIdParameterName = null;
                // Only the first session parameter of type LEGAL_HOLD gets the legal hold ID. Any
                // later parameters of that type are left unset.
                for (Parameter parameter : workflow.getSessionParameters()) {
                    if (parameter.getParameterType() == ParameterType.LEGAL_HOLD) {
                        additionalLegalHoldIdParameterName = parameter.getName();
                        break;
                    }
                }
                List<Parameter> sessionParameters = new ArrayList<>();
                if (additionalLegalHoldIdParameterName != null) {
                    sessionParameters.add(new Parameter(additionalLegalHoldIdParameterName, legalHold.getId()));
                }
                // add the default built-in parameters
                sessionParameters.add(new Parameter("{legal_hold_id}", legalHold.getId()));
                sessionParameters.add(new Parameter("{legal_hold_name}", legalHold.getName()));
                sessionParameters.add(new Parameter("{legal_hold_event_trigger}", configuration.getTrigger().name()));
                // These user IDs are recorded on the trigger event. Later they let
                // removeOrUpdateTriggerConfigurationEvents find and trim events when a participant
                // is removed.
                Set<String> eventUserIds = new HashSet<>();
                // create the trigger configuration event
                TriggerConfigurationEvent event = new TriggerConfigurationEvent();
                event.setId(UidUtils.getRandom());
                event.setLegalHoldId(legalHold.getId());
                event.setTriggerConfigurationId(configuration.getId());
                event.setTriggerType(configuration.getTrigger());
                if (noticeEvent != null) {
                    event.setNoticeEventId(noticeEvent.getId());
                }
                String jobName = null;
                String jobNotes = null;
                // get the job name, parameters, and parameter built-ins
                if ((triggerType == JobTriggerType.ON_MATTER_CUSTODIANS_HOLD) || (triggerType == JobTriggerType.ON_MATTER_CUSTODIANS_RELEASE)) {
                    jobName = legalHold.getName() + " - " + workflow.getName();
                    jobNotes = "This job was triggered from the legal hold " + legalHold.getName() + " for the users " + String.join(", ", userIdentifiers.values());
                    // add the legal hold user list parameters
                    sessionParameters.add(new Parameter("{legal_hold_custodian_ids}", SerializationUtils.toJson(userIdentifiers.keySet())));
                    sessionParameters.add(new Parameter("{legal_hold_custodian_names}", SerializationUtils.toJson(userIdentifiers.values())));
                    sessionParameters.add(new Parameter("{legal_hold_custodian_emails}", SerializationUtils.toJson(userEmails.values())));
                    // add the legal hold event user list parameters
                    eventUserIds.addAll(userIdentifiers.keySet());
                } else if ((triggerType == JobTriggerType.ON_CUSTODIAN_REMINDER) || (triggerType == JobTriggerType.ON_CUSTODIAN_ESCALATION) ||
                        (triggerType == JobTriggerType.ON_CUSTODIAN_RESPONSE) || (triggerType == JobTriggerType.ON_CUSTODIAN_HOLD) ||
                        (triggerType == JobTriggerType.ON_CUSTODIAN_RELEASE)) {
                    if ((triggerType == JobTriggerType.ON_CUSTODIAN_RESPONSE) && (!configuration.triggeredByNotice(notice, responseValues))) {
                        // For ON_CUSTODIAN_RESPONSE, a configuration only fires when its notice
                        // and response values match. Otherwise the loop moves on to the next
                        // configuration without recording an event or marking anything triggered.
                        continue;
                    }
                    jobName = legalHold.getName() + " - " + workflow.getName();
                    String custodianId;
                    String custodianName;
                    String email;
                    // for reminders, escalations, and responses get the user
                    if ((triggerType == JobTriggerType.ON_CUSTODIAN_REMINDER) || (triggerType == JobTriggerType.ON_CUSTODIAN_ESCALATION) ||
                            (triggerType == JobTriggerType.ON_CUSTODIAN_RESPONSE)) {
                        // issuing a reminder, escalation, or response requires a notice event, if for some reason it is null don't execute the job
                        if (noticeEvent == null) {
                            LOGGER.error("Unable to create trigger configuration job for " + triggerType.name() + ", notice event was null");
                            continue;
                        }
                        // get the user information
                        custodianId = noticeEvent.getUserId();
                        custodianName = userIdentifiers.get(noticeEvent.getUserId());
                        email = userEmails.get(noticeEvent.getUserId());
                        // add the notice event related parameters
                        sessionParameters.add(new Parameter("{legal_hold_notice_event_id}", noticeEvent.getId()));
                        // add custodian survey form response if it is a response trigger
                        if (triggerType == JobTriggerType.ON_CUSTODIAN_RESPONSE) {
                            String responseValuesJson = SerializationUtils.toJson(responseValues);
                            sessionParameters.add(new Parameter("{legal_hold_notice_event_response}", responseValuesJson));
                        }
                    } else {
                        // get the first user
                        if ((participants == null) || (participants.size() == 0)) {
                            LOGGER.error("Unable to create trigger configuration job for " + triggerType.name() + ", no participants to issue");
                            continue;
                        }
                        LegalHoldParticipation singleParticipant = participants.get(0);
                        custodianId = singleParticipant.getUserId();
                        custodianName = userIdentifiers.get(custodianId);
                        email = userEmails.get(custodianId);
                    }
                    // update the name
                    jobName += " (" + custodianName + ")";
                    // update the job notes
                    jobNotes = "This job was triggered from the legal hold " + legalHold.getName() + " for the user " + custodianName;
                    // add the legal hold user list parameters
                    sessionParameters.add(new Parameter("{legal_hold_custodian_ids}", SerializationUtils.toJson(Collections.singletonList(custodianId))));
                    sessionParameters.add(new Parameter("{legal_hold_custodian_names}", SerializationUtils.toJson(Collections.singletonList(custodianName))));
                    sessionParameters.add(new Parameter("{legal_hold_custodian_emails}", SerializationUtils.toJson(Collections.singletonList(email))));
                    sessionParameters.add(new Parameter("{legal_hold_custodian_id}", custodianId));
                    sessionParameters.add(new Parameter("{legal_hold_custodian_name}", custodianName));
                    sessionParameters.add(new Parameter("{legal_hold_custodian_email}", email));
                    // add the legal hold event user list parameters
                    eventUserIds.add(custodianId);
                }
                event.setUserIds(eventUserIds);
                // The job name is null only for trigger types outside both branches. Those are
                // skipped, so no job is started and no event is stored.
                if (jobName == null) {
                    continue;
                }
                // triggerJob can throw LegalHoldTriggerConfigurationException. In that case the
                // event is not stored, the configuration is not marked triggered, and the
                // remaining configurations are not processed.
                triggerJob(legalHold, configuration, sessionParameters, event, jobName, jobNotes);
                schedulerApplication.getSchedulerConfigurationDao().addTriggerConfigurationEvent(event);
                // The first successful run marks the configuration as triggered and persists the
                // hold. Custodian triggers keep firing after that, because the flag is only
                // checked for matter triggers. Both cache entries for the hold are reset so
                // readers see the new flag.
                if (!configuration.getTriggered()) {
                    configuration.setTriggered(true);
                    schedulerApplication.getSchedulerConfigurationDao().updateLegalHold(legalHold);
                    ResponseCache.getInstance().resetKeyId(CacheKey.LEGAL_HOLD, legalHold.getId());
                    ResponseCache.getInstance().resetKeyId(CacheKey.LEGAL_HOLDS, "");
                }
                // The events cache is reset on every run because a new event was stored just
                // above.
                ResponseCache.getInstance().resetKeyId(CacheKey.LEGAL_HOLD_TRIGGER_CONFIGURATION_EVENTS, legalHold.getId());
            }
        }
    }

    /**
     * Executes a workflow job for a legal hold trigger event based on changes to matter
     * custodians
     *
     * @param legalHold   model
     * @param triggerType triggerType
     */
    public void handleMatterTriggerConfiguration(final LegalHold legalHold, final JobTriggerType triggerType) {
        // if the feature is not enabled/configured then don't execute
        if (!Boolean.TRUE.equals(legalHold.getTriggerJobs()) || legalHold.getTriggerConfigurations() == null) {
            return;
        }
        for (TriggerConfiguration configuration : legalHold.getTriggerConfigurations().values()) {
            // Matter triggers fire at most once per configuration. The getTriggered() check stops
            // later calls from starting the same workflow again after the flag has been persisted
            // below.
            if ((configuration.getEnabled() == Boolean.TRUE) && (configuration.getTrigger() == triggerType) && (!configuration.getTriggered())) {
                // get the workflow
                Workflow workflow = schedulerApplication.getLibraryResource().getLibraryWorkflow(configuration.getWorkflowTemplateId());
                // add the additional legal hold ID parameter
                String additionalLegalHoldIdParameterName = null;
                for (Parameter parameter : workflow.getSessionParameters()) {
                    if (parameter.getParameterType() == ParameterType.LEGAL_HOLD) {
                        additionalLegalHoldIdParameterName = parameter.getName();
                        break;
                    }
                }
                List<Parameter> sessionParameters = new ArrayList<>();
                if (additionalLegalHoldIdParameterName != null) {
                    sessionParameters.add(new Parameter(additionalLegalHoldIdParameterName, legalHold.getId()));
                }
                // add the default built-in parameters
                sessionParameters.add(new Parameter("{legal_hold_id}", legalHold.getId()));
                sessionParameters.add(new Parameter("{legal_hold_name}", legalHold.getName()));
                sessionParameters.add(new Parameter("{legal_hold_event_trigger}", configuration.getTrigger().name()));
                // create the trigger configuration event
                TriggerConfigurationEvent event = new TriggerConfigurationEvent();
                event.setId(UidUtils.getRandom());
                event.setLegalHoldId(legalHold.getId());
                event.setTriggerConfigurationId(configuration.getId());
                event.setTriggerType(configuration.getTrigger());
                // get the job name, parameters, and parameter built-ins
                String jobName = legalHold.getName() + " - " + workflow.getName();
                String jobNotes = "This job was triggered from the legal hold " + legalHold.getName();
                triggerJob(legalHold, configuration, sessionParameters, event, jobName, jobNotes);
                schedulerApplication.getSchedulerConfigurationDao().addTriggerConfigurationEvent(event);
                // The flag is set and the hold persisted only after the job was queued and its
                // event stored. If triggerJob throws, the configuration stays untriggered and can
                // fire on a later call.
                configuration.setTriggered(true);
                schedulerApplication.getSchedulerConfigurationDao().updateLegalHold(legalHold);
                ResponseCache.getInstance().resetKeyId(CacheKey.LEGAL_HOLD, legalHold.getId());
                ResponseCache.getInstance().resetKeyId(CacheKey.LEGAL_HOLDS, "");
                ResponseCache.getInstance().resetKeyId(CacheKey.LEGAL_HOLD_TRIGGER_CONFIGURATION_EVENTS, legalHold.getId());
            }
        }
    }

    /**
     * Executes a workflow job based on the launch parameters
     *
     * @param legalHold         legal hold
     * @param configuration     trigger configuration
     * @param sessionParameters session parameters
     * @param event             trigger configuration event
     * @param jobName           job name
     * @param jobNotes          job notes
     */
    private void triggerJob(
            final LegalHold legalHold,
            final TriggerConfiguration configuration,
            final List<Parameter> sessionParameters,
            final TriggerConfigurationEvent event,
            final String jobName,
            final String jobNotes) {
        JobModel queueJob = new JobModel();
        queueJob.setName(jobName);
        queueJob.setNotes(jobNotes);
        queueJob.setPriority(legalHold.getPriority());
        queueJob.setMatterId(legalHold.getMatterId());
        queueJob.setSessionParameters(sessionParameters);
        queueJob.setResourcePoolId(legalHold.getResourcePoolId());
        queueJob.setExecutionProfileId(legalHold.getExecutionProfileId());
        queueJob.setLibraryWorkflowId(configuration.getWorkflowTemplateId());

        // The triggered time is stamped in UTC milliseconds before submission. It is set even when
        // the submission later fails.
        event.setTriggeredDate(DateTime.now(DateTimeZone.UTC).getMillis());

        // run the job using the legal hold last change user information
        String id = legalHold.getLastModifiedByUserId();
        if (id != null) {
            OfflineUser offlineUser = schedulerApplication.getSecurityDao().getOfflineUser(id);
            BearerUser offlineBearerUser = new OfflineBearerUser(offlineUser);
            LOGGER.info("Triggering job from legal hold: " + jobName);
            Response response = schedulerApplication.getJobResource().addProcessingJob(offlineBearerUser, null, null, queueJob);
            // The status is cleared before the response is read, so an error from an earlier
            // attempt does not stay on a reused event.
            event.getStatus().reset();
            // A null response leaves the job ID unset and raises no error. The caller still stores
            // the event.
            if (response != null) {
                // Any status other than 200 counts as a failure. The localized message is written
                // to the event status before the exception is thrown.
                if (response.getStatus() != Response.Status.OK.getStatusCode()) {
                    String entity = "";
                    if (response.hasEntity()) {
                        entity = response.getEntity().toString();
                    }
                    String errorMessage = "Unable to trigger " + configuration.getTrigger().name() + " for workflow " +
                            configuration.getWorkflowLibraryId() + " of " + legalHold.getName() + " job resource responded with: " + entity;
                    String localizedErrorMessage = iu.getFormattedString("LegalHoldResource.TriggerConfigurationEvent.ErrorAddingDetailed", configuration.getTrigger().getLocalizedString());
                    event.getStatus().setError(localizedErrorMessage);
                    throw new LegalHoldTriggerConfigurationException(errorMessage, localizedErrorMessage);
                } else {
                    // A 200 response is expected to carry a Job entity. Its ID links the event to
                    // the queued job.
                    Job result = (Job) response.getEntity();
                    event.setJobId(result.getId());
                }
            }
        } else {
            throw new LegalHoldTriggerConfigurationException("Legal hold is missing lastChangedUserId",
                    iu.getString("LegalHoldResource.TriggerConfigurationEvent.MissingChangedBy"));
        }
    }

    /**
     * Removes or updated existing trigger configuration events related to removed or updated legal hold participations
     *
     * @param legalHoldId           legal hold ID being updated
     * @param removedUserIds        list of removed user IDs
     */
    public void removeOrUpdateTriggerConfigurationEvents(final String legalHoldId,
                                                         final Set<String> removedUserIds) {
        List<TriggerConfigurationEvent> triggerConfigurationEvents =
                schedulerApplication.getSchedulerConfigurationDao().getTriggerConfigurationEvents(legalHoldId);
        EnumSet<JobTriggerType> custodianJobTriggerTypes = EnumSet.of(
                JobTriggerType.ON_CUSTODIAN_HOLD,
                JobTriggerType.ON_CUSTODIAN_RELEASE,
                JobTriggerType.ON_CUSTODIAN_RESPONSE,
                JobTriggerType.ON_CUSTODIAN_ESCALATION,
                JobTriggerType.ON_CUSTODIAN_REMINDER);
        // The events list is loaded once. Each removed user is checked against every event that
        // has a custodian trigger type, and matter-level events are never touched.
        for (String userId : removedUserIds) {
            for (TriggerConfigurationEvent triggerConfigurationEvent : triggerConfigurationEvents) {
                // only process custodian trigger types
                if (custodianJobTriggerTypes.contains(triggerConfigurationEvent.getTriggerType())) {
                    // eventUserIds is the set returned by the loaded event and is changed in place
                    // below. Later removed users in this loop therefore see the already-trimmed
                    // set.
                    Set<String> eventUserIds = triggerConfigurationEvent.getUserIds();
                    // if the user id is in the event user ids list
                    if (eventUserIds.contains(userId)) {
                        TriggerConfigurationEvent event = triggerConfigurationEvent.clone();
                        // if there is a custodian in the same list other than the removed one, then we need to update the event
                        // in order to keep the custodian events around
                        // otherwise we just remove the event as the only custodian for that event was removed
                        if (eventUserIds.size() > 1) {
                            eventUserIds.remove(userId);
                            event.setUserIds(eventUserIds);
                            schedulerApplication.getSchedulerConfigurationDao().updateTriggerConfigurationEvent(event);
                        } else {
                            schedulerApplication.getSchedulerConfigurationDao().deleteTriggerConfigurationEvents(event.getId());
                        }
                    }
                }
            }
        }
    }

    /**
     * Issues the notices
     *
     * @param user Bearer user
     * @param userId user ID
     * @param notices notice model list
     */
    public void issueNotices(final BearerUser user, final String userId, final List<Notice> notices) {
        for (Notice notice : notices) {
            // Only notices whose enabled flag is exactly TRUE are issued. A null flag means the
            // notice is skipped.
            if (notice.getEnabled() == Boolean.TRUE) {
                // The returned account is discarded, so this lookup has no effect on the notice
                // that gets built.
                schedulerApplication.getUserServiceResource().getUser(userId);
                schedulerApplication.getNoticeUtils().buildNoticeEvent(user, notice, userId);
            }
        }
    }

    /**
     * Issue the silent hold
     *
     * @param participationModel participation model
     * @return returns true if the hold was issued
     */
    public boolean issueSilentHold(final LegalHoldParticipation participationModel) {
        // Only custodians who are not already on hold change state, which makes repeated calls a
        // no-op returning false. Clearing the release date marks a re-hold of a released
        // custodian.
        if ((participationModel != null) && (participationModel.getRole() == LegalHoldRole.CUSTODIAN) &&
                (participationModel.getCustodianState() != CustodianState.ON_HOLD)) {
            participationModel.setCustodianState(CustodianState.ON_HOLD);
            participationModel.setHoldIssuedDate(DateTime.now(DateTimeZone.UTC).getMillis());
            participationModel.setHoldReleasedDate(null);
            schedulerApplication.getSchedulerConfigurationDao().updateLegalHoldParticipation(participationModel);
            return true;
        }
        return false;
    }

    /**
     * Issue the hold
     *
     * @param user Bearer user
     * @param participationModel participation model
     * @param noticeModels       notices to issue
     * @return returns true if the hold was issued
     */
    public boolean issueHold(final BearerUser user, final LegalHoldParticipation participationModel, final List<Notice> noticeModels) {
        // Old notice events are disabled and notices sent only when the state actually changed. A
        // custodian already on hold gets no duplicate notices.
        if (!issueSilentHold(participationModel)) {
            return false;
        }
        // disable any existing notice events associated with the hold
        disableAllUserLegalHoldNoticeEvents(participationModel.getLegalHoldId(), participationModel.getUserId());
        // issue the notices
        issueNotices(user, participationModel.getUserId(), noticeModels);
        return true;
    }

    /**
     * Issue the silent release
     *
     * @param participationModel participation model
     * @return returns true if the release was issued
     */
    public boolean issueSilentRelease(final LegalHoldParticipation participationModel) {
        // Only custodians who are not already released change state. The hold issued date is kept
        // so the history shows both dates.
        if ((participationModel != null) && (participationModel.getRole() == LegalHoldRole.CUSTODIAN) &&
                (participationModel.getCustodianState() != CustodianState.RELEASED)) {
            participationModel.setCustodianState(CustodianState.RELEASED);
            participationModel.setHoldReleasedDate(DateTime.now(DateTimeZone.UTC).getMillis());
            schedulerApplication.getSchedulerConfigurationDao().updateLegalHoldParticipation(participationModel);
            return true;
        }
        return false;
    }

    /**
     * Issue the release
     *
     * @param user Bearer user
     * @param participationModel participation model
     * @param releaseNotice      notice to send
     * @return returns true if the release was issued
     */
    public boolean issueRelease(final BearerUser user, final LegalHoldParticipation participationModel, final Notice releaseNotice) {
        // The release notice is sent only when the state actually changed.
        if (!issueSilentRelease(participationModel)) {
            return false;
        }
        // disable any existing notice events associated with the hold
        disableAllUserLegalHoldNoticeEvents(participationModel.getLegalHoldId(), participationModel.getUserId());
        // issue the notices
        schedulerApplication.getNoticeUtils().buildNoticeEvent(user, releaseNotice, participationModel.getUserId());
        return true;
    }

    /**
     * Disables all notice events associated with a legal hold for a participation user
     *
     * @param legalHoldId legal hold id
     * @param userId      user
     */
    private void disableAllUserLegalHoldNoticeEvents(final String legalHoldId, final String userId) {
        List<NoticeEvent> userNoticeEvents = schedulerApplication.getSchedulerConfigurationDao().getUserNoticeEvents(userId);
        for (NoticeEvent noticeEvent : userNoticeEvents) {
            // Failures are caught per event, so one missing notice does not stop the other events
            // for this user from being disabled.
            try {
                Notice notice = schedulerApplication.getNoticeResource().getNotice(noticeEvent.getNoticeId());
                // The user's events span all holds, so only events whose notice belongs to this
                // hold are disabled.
                if (legalHoldId.equals(notice.getLegalHoldId())) {
                    // Events whose enabled flag is null are treated as enabled and disabled here.
                    // The update is skipped only when the flag is already FALSE.
                    if (noticeEvent.getEnabled() != Boolean.FALSE) {
                        noticeEvent.setEnabled(false);
                        schedulerApplication.getSchedulerConfigurationDao().updateNoticeEvent(noticeEvent);
                    }
                }
            } catch (Exception e) {
                LOGGER.error("Cannot disable notice event " + noticeEvent.getId(), e);
            }
        }
    }

    /**
     * Sends email to all administrators of a legal hold
     *
     * @param user Bearer user
     * @param legalHold          legal hold
     * @param emailType          email type
     * @param emailDescription   email description
     */
    public void sendEmailToAdmins(final BearerUser user, final LegalHold legalHold, final EmailType emailType, final String emailDescription) {
        // if the legal hold is silent, do not send any emails
        if (legalHold.getSilent() == Boolean.TRUE) {
            return;
        }
        Map<String, Parameter> legalHoldBuiltInParameters = schedulerApplication.getNoticeUtils().getLegalHoldBuiltInParameters(legalHold);
        // get administrators
        for (LegalHoldParticipation adminParticipation : schedulerApplication.getSchedulerConfigurationDao().getLegalHoldParticipations(
                legalHold.getId(), LegalHoldRole.ADMINISTRATOR)) {
            // if enabled and has an email, send the email
            UserAccount adminUserAccount = schedulerApplication.getUserServiceResource().getUser(adminParticipation.getUserId());
            // Admins who are disabled or have no email are skipped without any error.
            if (schedulerApplication.getUserServiceResource().getUserAndServiceIsEnabled(adminUserAccount) && adminUserAccount.hasEmail()) {
                // build email
                SmtpEmail smtpEmail = buildLegalHoldSmtpEmail(legalHold, emailType);
                smtpEmail.setTo(adminUserAccount.getEmail());
                String noticeUrl = schedulerApplication.getUserResource().createLegalHoldLoginLink(
                        adminUserAccount, legalHold, legalHold.getMatterUrl());
                smtpEmail.setHtmlFormat(true);
                smtpEmail.setMessage(smtpEmail.buildTemplateHtmlMessage(user.getName(), emailDescription, noticeUrl));
                // evaluate legal hold built-in parameters and save email
                schedulerApplication.getNoticeUtils().evaluateEmailParameters(smtpEmail, legalHoldBuiltInParameters);
                // The email is stored before it is submitted, so a record exists even if
                // submission fails.
                schedulerApplication.getSchedulerConfigurationDao().addSmtpEmail(smtpEmail);
                schedulerApplication.getThirdPartyServiceResource().submitEmail(smtpEmail);
            }
        }
    }

    /**
     * Builds the model for a legal hold email
     *
     * @param legalHold legal hold
     * @param type      email type
     * @return email model
     */
    public SmtpEmail buildLegalHoldSmtpEmail(final LegalHold legalHold, final EmailType type) {
        SmtpEmail smtpEmail = new SmtpEmail(legalHold);
        smtpEmail.setType(type);
        // With hold "LH1" and an email type whose toString is "HOLD", the subject is "LH1 - HOLD".
        smtpEmail.setSubject(legalHold.getName() + " - " + type.toString());
        // The sender recorded on the email is the hold's last modifier, not the bearer user named
        // in the message body.
        smtpEmail.setSubmittedUserId(legalHold.getLastModifiedByUserId());
        return smtpEmail;
    }

    /**
     * Get list of legal hold ids 'userId' is an administrator
     *
     * @param userId user id
     * @return set of ids
     */
    public Set<String> getUserLegalHoldIdsAsAdministrator(final String userId) {
        // get the set of legal hold ids for the administrator
        Set<String> results = new HashSet<>();
        for (LegalHoldParticipation participationModel : schedulerApplication.getSchedulerConfigurationDao().getUserLegalHoldParticipations(
                userId, LegalHoldRole.ADMINISTRATOR)) {
            results.add(participationModel.getLegalHoldId());
        }
        return results;
    }

    /**
     * Get set of user ids who participate in any legal hold the user administers
     *
     * @param administratorUserId admin user id
     * @return participant user ids
     */
    public Set<String> getUserIdsOfLegalHoldsAdminOf(final String administratorUserId) {
        // get the set of legal hold users
        Set<String> results = new HashSet<>();
        // The result covers every role in each administered hold, including the administrator's
        // own ID.
        for (LegalHoldParticipation participationModel : schedulerApplication.getSchedulerConfigurationDao().getUserLegalHoldParticipations(
                administratorUserId, LegalHoldRole.ADMINISTRATOR)) {
            List<LegalHoldParticipation> participations = schedulerApplication.getSchedulerConfigurationDao().getLegalHoldParticipations(
                    participationModel.getLegalHoldId());
            for (LegalHoldParticipation participation : participations) {
                results.add(participation.getUserId());
            }
        }
        return results;
    }

    /**
     * Get all admins in all legal holds the custodian is in
     *
     * @param custodianId custodian user id
     * @return admin user ids
     */
    public Set<String> getAdminIdsOfLegalHoldsMemberOf(final String custodianId) {
        // get the set of legal hold users
        Set<String> results = new HashSet<>();
        for (LegalHoldParticipation participationModel : schedulerApplication.getSchedulerConfigurationDao().getUserLegalHoldParticipations(
                custodianId, LegalHoldRole.CUSTODIAN)) {
            List<LegalHoldParticipation> adminParticipations = schedulerApplication.getSchedulerConfigurationDao().getLegalHoldParticipations(
                    participationModel.getLegalHoldId(), LegalHoldRole.ADMINISTRATOR);
            for (LegalHoldParticipation participation : adminParticipations) {
                results.add(participation.getUserId());
            }
        }
        return results;
    }

    /**
     * Get legal hold dataset notice event data
     *
     * @param legalHoldId legal hold ID
     * @return notice event dataset models by user id
     */
    public Map<String, List<NoticeDatasetEvent>> getLegalHoldNoticeDatasetEvents(final String legalHoldId) {
        Map<String, List<NoticeDatasetEvent>> noticeDatasetEvents = new HashMap<>();
        // get the notices for the legal hold
        for (Notice notice :  schedulerApplication.getSchedulerConfigurationDao().getLegalHoldNotices(legalHoldId)) {
            // find the dataset upload form options
            List<FormOption> datasetFormOptions = null;
            if (notice.getSurveyFormOptions() != null) {
                // Only DATA_UPLOAD form options can carry dataset IDs. A notice with none of these
                // is skipped before its events are loaded.
                datasetFormOptions = notice.getSurveyFormOptions().stream().filter(formOption -> formOption.getType() == FormElementType.DATA_UPLOAD).collect(Collectors.toList());
            }
            if ((datasetFormOptions != null) && (datasetFormOptions.size() > 0)) {
                // get notice events for the notice
                for (NoticeEvent noticeEvent : schedulerApplication.getSchedulerConfigurationDao().getNoticeNoticeEvents(notice.getId())) {
                    // if there is a survey form - not all notices will have surveys, or enabled notice events
                    if ((noticeEvent.getSurveyFormValues() != null) && (noticeEvent.getSurveyFormValues().size() > 0)) {
                        // get the notice event built-in parameters to evaluate the form labels
                        Map<String, Parameter> noticeEventBuiltInParameters = schedulerApplication.getNoticeUtils().getNoticeEventBuiltInParameters(noticeEvent);
                        for (FormOption formOption : datasetFormOptions) {
                            // find the valid dataset survey uploads for the notice
                            String datasetId = noticeEvent.getSurveyFormValues().get(formOption.getKey());
                            // Blank or whitespace-only values are treated as no upload.
                            if ((datasetId != null) && (datasetId.trim().length() > 0)) {
                                NoticeDatasetEvent noticeDatasetEvent = new NoticeDatasetEvent();
                                noticeDatasetEvent.setDatasetId(datasetId);
                                noticeDatasetEvent.setFormLabel(schedulerApplication.getNoticeUtils().evaluateParameters(
                                        noticeEventBuiltInParameters, formOption.getLabel()));
                                // Results are grouped by the responding user. One user can get
                                // several entries across notices and form options.
                                noticeDatasetEvents.computeIfAbsent(noticeEvent.getUserId(), k -> new ArrayList<>()).add(noticeDatasetEvent);
                            }
                        }
                    }
                }
            }
        }
        return noticeDatasetEvents;
    }

    /**
     * Get the names of jobs using the legal hold for authorized users, anonymous names for unauthorized users
     *
     * @param user        model
     * @param legalHoldId legal hold id
     * @return names
     */
    public Set<String> getNamesOfJobsUsingLegalHold(final BearerUser user, final String legalHoldId) {
        // A TreeSet sorts the names and merges duplicates, so several hidden jobs appear as one
        // anonymous name.
        Set<String> jobNames = new TreeSet<>();
        List<JobDetailsModel> nonFinishedJobsUsingLegalHold = schedulerApplication.getJobResource().getNonFinishedJobsUsingLegalHold(legalHoldId);
        // if no jobs using the legal hold, return
        if (nonFinishedJobsUsingLegalHold.size() == 0) {
            return jobNames;
        }
        // without a user the permissions cannot be checked, so only an anonymous name is returned
        if (user == null) {
            jobNames.add(iu.getString("Job.Name.Other"));
        } else {
            for (JobDetailsModel jobDetailsModel : nonFinishedJobsUsingLegalHold) {
                JobModel jobModel = schedulerApplication.getSecurityPolicyUtil().setUserPermissionsInternal(
                        user, jobDetailsModel.getSettings());
                if (jobModel.getUserPermissions().contains(Permission.VIEW)) {
                    jobNames.add(jobModel.getName());
                } else {
                    jobNames.add(iu.getString("Job.Name.Other"));
                }
            }
        }
        return jobNames;
    }

    /**
     * Verify that the legal hold is not applied to any actively running jobs
     *
     * @param user Bearer user
     * @param legalHoldId legal hold
     * @return response with error messages if an active job is using the legal hold, otherwise null
     */
    public Response verifyNotUsedInJobs(final BearerUser user, final String legalHoldId) {
        Set<String> jobNames = getNamesOfJobsUsingLegalHold(user, legalHoldId);
        if (jobNames.size() == 0) {
            return null;
        }
        Map<String, String> properties = new HashMap<>();
        properties.put("jobNames", String.join(", ", jobNames));
        // The error key changes with the count of distinct names. Because hidden jobs collapse
        // into one name, several jobs can still produce the singular message.
        if (jobNames.size() == 1) {
            return ExceptionUtils.toResponse("errorDeletingLegalHoldUsedByJob", properties);
        }
        return ExceptionUtils.toResponse("errorDeletingLegalHoldUsedByJobs", properties);
    }
}
