/*
 * Represents the type of an event: a fixed set of known types, each tied to a Kind category and
 * the class of its payload, plus a fallback that keeps any unrecognized name as a legacy string.
 * Text is parsed by EventType.fromString or Type.fromString. Both drop a leading PROCESSING_
 * prefix and then look for a Type constant with exactly that name. The outer method keeps
 * unmatched text, while the enum method collapses it to LEGACY_EVENT. toString turns an EventType
 * back into text, giving the Type name for known types and the kept string for legacy ones. The
 * class annotations route JSON conversion through EventTypeSerializer and EventTypeDeserializer,
 * and the JsonCreator factories give Jackson a string entry point into the same parsing.
 */
package com.ralravia.automate.utils.models.internal.event;

import static com.ralravia.automate.utils.models.internal.event.EventType.Kind.*;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.ralravia.automate.utils.api.automatelicense.AutomateLicence;
import com.ralravia.automate.utils.api.configuration.NetworkConfiguration;
import com.ralravia.automate.utils.models.api.apikey.ApiKey;
import com.ralravia.automate.utils.models.api.client.Client;
import com.ralravia.automate.utils.models.api.client.ClientPool;
import com.ralravia.automate.utils.models.api.client.Matter;
import com.ralravia.automate.utils.models.api.comment.UserComment;
import com.ralravia.automate.utils.models.api.dataset.DataRepository;
import com.ralravia.automate.utils.models.api.dataset.Dataset;
import com.ralravia.automate.utils.models.api.dataset.FileInfo;
import com.ralravia.automate.utils.models.api.engine.Engine;
import com.ralravia.automate.utils.models.api.executionprofile.ExecutionProfile;
import com.ralravia.automate.utils.models.api.filelibrary.FileLibrary;
import com.ralravia.automate.utils.models.api.filelibrary.FileLibraryFile;
import com.ralravia.automate.utils.models.api.job.Job;
import com.ralravia.automate.utils.models.api.job.JobErrors;
import com.ralravia.automate.utils.models.api.job.JobId;
import com.ralravia.automate.utils.models.api.job.JobInfos;
import com.ralravia.automate.utils.models.api.job.JobOperationId;
import com.ralravia.automate.utils.models.api.job.JobSoftErrors;
import com.ralravia.automate.utils.models.api.job.JobWarnings;
import com.ralravia.automate.utils.models.api.job.OperationStatus;
import com.ralravia.automate.utils.models.api.legalhold.LegalHold;
import com.ralravia.automate.utils.models.api.legalhold.LegalHoldParticipations;
import com.ralravia.automate.utils.models.api.notice.NoticeComment;
import com.ralravia.automate.utils.models.api.notice.UserNotice;
import com.ralravia.automate.utils.models.api.notificationrule.NotificationRule;
import com.ralravia.automate.utils.models.api.nuixlicensesource.NuixLicenseSource;
import com.ralravia.automate.utils.models.api.resourcepool.ResourcePool;
import com.ralravia.automate.utils.models.api.schedule.Run;
import com.ralravia.automate.utils.models.api.schedule.Schedule;
import com.ralravia.automate.utils.models.api.securitypolicy.SecurityPolicy;
import com.ralravia.automate.utils.models.api.server.Server;
import com.ralravia.automate.utils.models.api.service.ServiceInfo;
import com.ralravia.automate.utils.models.api.thirdparty.ThirdPartyService;
import com.ralravia.automate.utils.models.api.thirdparty.ThirdPartyUserCredential;
import com.ralravia.automate.utils.models.api.user.LoginAttempt;
import com.ralravia.automate.utils.models.api.user.LoginFailure;
import com.ralravia.automate.utils.models.api.user.Logout;
import com.ralravia.automate.utils.models.api.userdatadir.UserDataDir;
import com.ralravia.automate.utils.models.api.utilization.ImportResults;
import com.ralravia.automate.utils.models.api.webhook.Webhook;
import com.ralravia.automate.utils.models.api.workflowlibrary.Workflow;
import com.ralravia.automate.utils.models.api.workflowlibrary.WorkflowLibrary;
import com.ralravia.automate.utils.persistance.EventTypeDeserializer;
import com.ralravia.automate.utils.persistance.EventTypeSerializer;

/**
 * An instance is either a known Type with legacyType left null, or LEGACY_EVENT with legacyType
 * holding the unmatched name. Only the two constructors set these fields, and nothing in this
 * class changes them afterwards.
 */
@JsonSerialize(using = EventTypeSerializer.class)
@JsonDeserialize(using = EventTypeDeserializer.class)
public class EventType {
    /**
     * Both fromString methods strip this prefix before matching, so "PROCESSING_JOB_STARTED"
     * parses as JOB_STARTED. The check is case-sensitive and removes only one leading occurrence.
     */
    private static final String legacyEventPrefix = "PROCESSING_";

    /**
     * toString and getKind dereference this directly, so an instance built with a null Type throws
     * NullPointerException there.
     */
    private Type type;
    /**
     * Set only by the private String constructor, and holds the input with any PROCESSING_ prefix
     * already removed, e.g. "PROCESSING_OLD_STEP" is kept as "OLD_STEP".
     */
    private String legacyType;

    /**
     * Coarse categories for grouping Type constants; LEGACY is used only by LEGACY_EVENT.
     */
    public enum Kind {
        JOB, SCHEDULE, LEGAL_HOLD, LEGAL_HOLD_NOTICE, CLIENT, MATTER, DATA_REPOSITORY, DATA_SET, DATA_SET_FILE,
        LIBRARY, WORKFLOW, AUTOMATE_LICENSE, NETWORK_CONFIGURATION, USER_DATA_DIR, FILE_LIBRARY, NUIX_LICENSE_SOURCE,
        ENGINE_SERVER, ENGINE, RESOURCE_POOL, EXECUTION_PROFILE, CLIENT_POOL, NOTIFICATION_RULE, THIRD_PARTY_SERVICE,
        THIRD_PARTY_USER_CREDENTIAL, SECURITY_POLICY, API_KEY, WEBHOOK, UTILIZATION, AUTH, SERVICE, USER_COMMENT,
        LEGACY
    }

    /**
     * Each constant pairs a Kind with the class of its event payload, so a caller can pick the
     * payload class from the type alone. A constant's Kind does not always match its name prefix
     * (for example FILE_LIBRARY_FILE_ADDED is FILE_LIBRARY), so filter by getKind rather than by
     * name.
     */
    public enum Type {
        JOB_SUBMITTED(JOB, Job.class), JOB_ADDED_TO_STAGING(JOB, Job.class), JOB_MODIFIED(JOB, Job.class),
        JOB_RESUBMITTED(JOB, Job.class), JOB_ARCHIVED(JOB, Job.class), JOB_SUBMITTED_FROM_STAGING(JOB, Job.class),
        JOB_MOVED_TO_STAGING(JOB, Job.class), JOB_STARTED(JOB, Job.class), JOB_RESUMED(JOB, Job.class),
        JOB_PAUSED(JOB, Job.class), JOB_ENDED(JOB, Job.class), JOB_CANCELED(JOB, Job.class),
        JOB_INFO(JOB, JobInfos.class), JOB_WARNING(JOB, JobWarnings.class), JOB_SOFT_ERROR(JOB, JobSoftErrors.class),
        JOB_ERROR(JOB, JobErrors.class), JOB_COMMAND_ERROR(JOB, JobErrors.class),
        JOB_OPERATION_STARTED(JOB, OperationStatus.class), JOB_OPERATION_SKIPPED(JOB, OperationStatus.class),
        JOB_OPERATION_ENDED(JOB, OperationStatus.class), JOB_OPERATION_WARNING(JOB, OperationStatus.class),
        JOB_OPERATION_ERROR(JOB, OperationStatus.class), JOB_OPERATION_SOFT_ERROR(JOB, OperationStatus.class),
        JOB_METRICS_EXCLUDED(JOB, Job.class), JOB_METRICS_REINCLUDED(JOB, Job.class),
        JOB_CANCEL_REQUESTED(JOB, JobId.class), JOB_PAUSE_REQUESTED(JOB, JobId.class),
        JOB_STOP_REQUESTED(JOB, JobId.class), JOB_ABORT_REQUESTED(JOB, JobId.class),
        JOB_OPERATION_SKIP_REQUESTED(JOB, JobOperationId.class), SCHEDULE_ADDED(SCHEDULE, Schedule.class),
        SCHEDULE_DELETED(SCHEDULE, Schedule.class), SCHEDULE_MODIFIED(SCHEDULE, Schedule.class),
        SCHEDULE_TRIGGERED(SCHEDULE, Run.class), FILE_LIBRARY_ADDED(FILE_LIBRARY, FileLibrary.class),
        FILE_LIBRARY_MODIFIED(FILE_LIBRARY, FileLibrary.class), FILE_LIBRARY_DELETED(FILE_LIBRARY, FileLibrary.class),
        FILE_LIBRARY_FILE_ADDED(FILE_LIBRARY, FileLibraryFile.class),
        FILE_LIBRARY_FILE_MODIFIED(FILE_LIBRARY, FileLibraryFile.class),
        FILE_LIBRARY_FILE_DELETED(FILE_LIBRARY, FileLibraryFile.class),
        LEGAL_HOLD_ADDED(LEGAL_HOLD, LegalHold.class), LEGAL_HOLD_DELETED(LEGAL_HOLD, LegalHold.class),
        LEGAL_HOLD_MODIFIED(LEGAL_HOLD, LegalHold.class), LEGAL_HOLD_ACTIVATED(LEGAL_HOLD, LegalHold.class),
        LEGAL_HOLD_RELEASED(LEGAL_HOLD, LegalHold.class), LEGAL_HOLD_ARCHIVED(LEGAL_HOLD, LegalHold.class),
        LEGAL_HOLD_PARTICIPATION_CHANGED(LEGAL_HOLD, LegalHold.class),
        LEGAL_HOLD_CUSTODIANS_ADDED(LEGAL_HOLD, LegalHoldParticipations.class),
        LEGAL_HOLD_CUSTODIANS_ISSUED_HOLD(LEGAL_HOLD, LegalHoldParticipations.class),
        LEGAL_HOLD_CUSTODIANS_RELEASED(LEGAL_HOLD, LegalHoldParticipations.class),
        LEGAL_HOLD_CUSTODIANS_REMOVED(LEGAL_HOLD, LegalHoldParticipations.class),
        /**
         * The notice events that follow are assigned the LEGAL_HOLD kind, with UserNotice or
         * NoticeComment payloads.
         */
        LEGAL_HOLD_NOTICE_CUSTODIAN_RESPONDED(LEGAL_HOLD, UserNotice.class),
        LEGAL_HOLD_NOTICE_CUSTODIAN_ADDED_COMMENT(LEGAL_HOLD, NoticeComment.class),
        LEGAL_HOLD_NOTICE_ADMIN_ADDED_COMMENT(LEGAL_HOLD, NoticeComment.class),
        LEGAL_HOLD_NOTICE_ADMIN_ADDED_ADMIN_NOTE(LEGAL_HOLD, NoticeComment.class),
        LEGAL_HOLD_NOTICE_REMINDER(LEGAL_HOLD, UserNotice.class),
        LEGAL_HOLD_NOTICE_ESCALATION(LEGAL_HOLD, UserNotice.class),
        LEGAL_HOLD_NOTICE_RECURRING(LEGAL_HOLD, UserNotice.class),
        /**
         * JOB_USER_COMMENT_ADDED belongs to the JOB kind, and its payload is a UserComment.
         */
        JOB_USER_COMMENT_ADDED(JOB, UserComment.class), CLIENT_POOL_ADDED(CLIENT_POOL, ClientPool.class),
        CLIENT_POOL_DELETED(CLIENT_POOL, ClientPool.class), CLIENT_POOL_MODIFIED(CLIENT_POOL, ClientPool.class),
        CLIENT_ADDED(CLIENT, Client.class), CLIENT_DELETED(CLIENT, Client.class),
        CLIENT_MODIFIED(CLIENT, Client.class), MATTER_ADDED(MATTER, Matter.class),
        MATTER_DELETED(MATTER, Matter.class), MATTER_MODIFIED(MATTER, Matter.class),
        DATA_REPOSITORY_ADDED(DATA_REPOSITORY, DataRepository.class),
        DATA_REPOSITORY_DELETED(DATA_REPOSITORY, DataRepository.class),
        DATA_REPOSITORY_MODIFIED(DATA_REPOSITORY, DataRepository.class),
        DATA_SET_ADDED(DATA_SET, Dataset.class), DATA_SET_DELETED(DATA_SET, Dataset.class),
        DATA_SET_ERROR(DATA_SET, Dataset.class), DATA_SET_FINALIZED(DATA_SET, Dataset.class),
        DATA_SET_HIDDEN(DATA_SET, Dataset.class), DATA_SET_UNHIDDEN(DATA_SET, Dataset.class),
        DATA_SET_ARCHIVED(DATA_SET, Dataset.class), DATA_SET_UNARCHIVED(DATA_SET, Dataset.class),
        DATA_SET_EXPIRED(DATA_SET, Dataset.class), DATA_SET_FILE_UPLOADED(DATA_SET_FILE, FileInfo.class),
        DATA_SET_FILE_OVERWROTE(DATA_SET_FILE, FileInfo.class), DATA_SET_FILE_DELETED(DATA_SET_FILE, FileInfo.class),
        DATA_SET_FILE_METADATA_UPDATED(DATA_SET_FILE, FileInfo.class),
        LIBRARY_ADDED(LIBRARY, WorkflowLibrary.class), LIBRARY_DELETED(LIBRARY, WorkflowLibrary.class),
        LIBRARY_MODIFIED(LIBRARY, WorkflowLibrary.class), WORKFLOW_ADDED(WORKFLOW, Workflow.class),
        WORKFLOW_DELETED(WORKFLOW, Workflow.class), WORKFLOW_MODIFIED(WORKFLOW, Workflow.class),
        AUTOMATE_LICENSE_UPDATED(AUTOMATE_LICENSE, AutomateLicence.class),
        AUTOMATE_LICENSE_WARNING(AUTOMATE_LICENSE, AutomateLicence.class),
        AUTOMATE_LICENSE_ERROR(AUTOMATE_LICENSE, AutomateLicence.class),
        NETWORK_CONFIGURATION_UPDATED(NETWORK_CONFIGURATION, NetworkConfiguration.class),
        NETWORK_CONFIGURATION_CLEARED(NETWORK_CONFIGURATION, NetworkConfiguration.class),
        USER_DATA_DIR_UPDATED(USER_DATA_DIR, UserDataDir.class), USER_DATA_DIR_REMOVED(USER_DATA_DIR, UserDataDir.class),
        NUIX_LICENSE_SOURCE_ADDED(NUIX_LICENSE_SOURCE, NuixLicenseSource.class),
        NUIX_LICENSE_SOURCE_DELETED(NUIX_LICENSE_SOURCE, NuixLicenseSource.class),
        NUIX_LICENSE_SOURCE_MODIFIED(NUIX_LICENSE_SOURCE, NuixLicenseSource.class),
        NUIX_LICENSE_SOURCE_ERROR(NUIX_LICENSE_SOURCE, NuixLicenseSource.class),
        ENGINE_SERVER_ADDED(ENGINE_SERVER, Server.class), ENGINE_SERVER_DELETED(ENGINE_SERVER, Server.class),
        ENGINE_SERVER_MODIFIED(ENGINE_SERVER, Server.class), ENGINE_SERVER_ERROR(ENGINE_SERVER, Server.class),
        ENGINE_ADDED(ENGINE, Engine.class), ENGINE_DELETED(ENGINE, Engine.class),
        ENGINE_MODIFIED(ENGINE, Engine.class), ENGINE_ERROR(ENGINE, Engine.class),
        ENGINE_LICENSE_ERROR(ENGINE, Engine.class), RESOURCE_POOL_ADDED(RESOURCE_POOL, ResourcePool.class),
        RESOURCE_POOL_DELETED(RESOURCE_POOL, ResourcePool.class),
        RESOURCE_POOL_MODIFIED(RESOURCE_POOL, ResourcePool.class),
        RESOURCE_POOL_ERROR(RESOURCE_POOL, ResourcePool.class),
        EXECUTION_PROFILE_ADDED(EXECUTION_PROFILE, ExecutionProfile.class),
        EXECUTION_PROFILE_DELETED(EXECUTION_PROFILE, ExecutionProfile.class),
        EXECUTION_PROFILE_MODIFIED(EXECUTION_PROFILE, ExecutionProfile.class),
        NOTIFICATION_RULE_ADDED(NOTIFICATION_RULE, NotificationRule.class),
        NOTIFICATION_RULE_DELETED(NOTIFICATION_RULE, NotificationRule.class),
        NOTIFICATION_RULE_MODIFIED(NOTIFICATION_RULE, NotificationRule.class),
        THIRD_PARTY_SERVICE_ADDED(THIRD_PARTY_SERVICE, ThirdPartyService.class),
        THIRD_PARTY_SERVICE_DELETED(THIRD_PARTY_SERVICE, ThirdPartyService.class),
        THIRD_PARTY_SERVICE_MODIFIED(THIRD_PARTY_SERVICE, ThirdPartyService.class),
        THIRD_PARTY_USER_CREDENTIALS_ADDED(THIRD_PARTY_USER_CREDENTIAL, ThirdPartyUserCredential.class),
        THIRD_PARTY_USER_CREDENTIALS_DELETED(THIRD_PARTY_USER_CREDENTIAL, ThirdPartyUserCredential.class),
        THIRD_PARTY_USER_CREDENTIALS_MODIFIED(THIRD_PARTY_USER_CREDENTIAL, ThirdPartyUserCredential.class),
        SECURITY_POLICY_ADDED(SECURITY_POLICY, SecurityPolicy.class),
        SECURITY_POLICY_DELETED(SECURITY_POLICY, SecurityPolicy.class),
        SECURITY_POLICY_MODIFIED(SECURITY_POLICY, SecurityPolicy.class), API_KEY_ADDED(API_KEY, ApiKey.class),
        API_KEY_DELETED(API_KEY, ApiKey.class), API_KEY_UPDATE_LAST_USED_DAY(API_KEY, ApiKey.class),
        WEBHOOK_ADDED(WEBHOOK, Webhook.class), WEBHOOK_DELETED(WEBHOOK, Webhook.class),
        WEBHOOK_MODIFIED(WEBHOOK, Webhook.class), UTILIZATION_LOADED_EXTERNAL(UTILIZATION, ImportResults.class),
        AUTH_LOGIN_ATTEMPTED(AUTH, LoginAttempt.class), AUTH_LOGIN_SUCCESSFUL(AUTH, LoginAttempt.class),
        AUTH_LOGIN_FAILED(AUTH, LoginFailure.class), AUTH_LOGOUT(AUTH, Logout.class),
        SERVICE_AUDIT_LOG_STARTED(SERVICE, ServiceInfo.class), SERVICE_SCHEDULER_STARTED(SERVICE, ServiceInfo.class),
        /**
         * LEGACY_EVENT is the fallback for unmatched names; its payload class is Object, so it
         * names no specific type to bind a payload to.
         */
        SERVICE_SCHEDULER_STOPPED(SERVICE, ServiceInfo.class), LEGACY_EVENT(LEGACY, Object.class);

        private Kind kind;
        /**
         * Raw Class reference to the payload type, returned unchanged by getEventClass.
         */
        private Class eventClass;

        /**
         * Enum constructors run once per constant at class initialization, so kind and eventClass
         * are fixed for the life of the program.
         */
        Type(Kind kind, Class eventClass) {
            this.kind = kind;
            this.eventClass = eventClass;
        }

        public Kind getKind() {
            return kind;
        }

        public Class getEventClass() {
            return eventClass;
        }

        /**
         * Returns null for null input, the matching constant when the name matches exactly after
         * the prefix is removed, and LEGACY_EVENT otherwise. The text of an unknown name is
         * therefore lost here; EventType.fromString keeps it.
         */
        public static Type fromString(String s) {
            if (s == null) {
                return null;
            }

            // Example: "PROCESSING_JOB_ENDED" becomes "JOB_ENDED", which then matches JOB_ENDED.
            if (s.startsWith(legacyEventPrefix)) {
                s = s.substring(legacyEventPrefix.length());
            }

            // Linear scan over every constant comparing names exactly and case-sensitively, so
            // "job_ended" falls through to LEGACY_EVENT.
            for (Type candidate : Type.values()) {
                if (candidate.name().equals(s)) {
                    return candidate;
                }
            }

            return LEGACY_EVENT;
        }

        /**
         * Marked as Jackson's string creator and delegates to fromString. The declared
         * JsonMappingException is not thrown by this code, and an unknown string yields
         * LEGACY_EVENT rather than an error.
         */
        @JsonCreator
        public static Type getContainerFromValue(String value) throws JsonMappingException {
            return fromString(value);
        }

    }

    /**
     * Builds an instance for a known type; legacyType stays null.
     */
    public EventType(Type type) {
        this.type = type;
    }

    /**
     * Private, so legacy instances come only from fromString, which passes the name with the
     * prefix already stripped.
     */
    private EventType(String legacyType) {
        this.type = Type.LEGACY_EVENT;
        this.legacyType = legacyType;
    }

    @Override
    public String toString() {
        // Legacy instances print their kept name rather than "LEGACY_EVENT". For example,
        // fromString("PROCESSING_OLD_STEP").toString() returns "OLD_STEP", so the prefix is not
        // restored.
        if (this.type.equals(Type.LEGACY_EVENT)) {
            return this.legacyType;
        }
        return this.type.name();
    }

    /**
     * Applies the same prefix stripping and exact-name match as Type.fromString. An unmatched name
     * instead becomes a legacy EventType that keeps the text, so toString can write it back out.
     * Null input returns null.
     */
    public static EventType fromString(String s) {
        if (s == null) {
            return null;
        }

        if (s.startsWith(legacyEventPrefix)) {
            s = s.substring(legacyEventPrefix.length());
        }

        for (Type candidate : Type.values()) {
            if (candidate.name().equals(s)) {
                // Each call creates a new instance, and this class does not override equals. Two
                // EventTypes for the same Type are therefore distinct objects, so compare them
                // with getType().
                return new EventType(candidate);
            }
        }

        // Example: "CUSTOM_THING" matches no constant and is wrapped as LEGACY_EVENT with
        // legacyType "CUSTOM_THING".
        return new EventType(s);
    }

    public Type getType() {
        return type;
    }

    /**
     * Delegates to the wrapped Type, so legacy instances report Kind.LEGACY.
     */
    public Kind getKind() {
        return type.getKind();
    }

    /**
     * Marked as Jackson's string creator for EventType and delegates to fromString. Like the enum
     * version, it does not throw on unknown strings and turns them into legacy instances.
     */
    @JsonCreator
    public static EventType getContainerFromValue(String value) throws JsonMappingException {
        return fromString(value);
    }
}
