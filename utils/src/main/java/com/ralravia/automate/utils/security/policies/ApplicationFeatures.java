/*
 * Fixed set of feature constants, each annotated with Jackson's @JsonProperty and carrying no
 * fields or methods. Because the annotation gives no explicit value, Jackson writes and reads each
 * constant under its plain name, for example ADD_JOB as the JSON string "ADD_JOB". Section
 * comments only group the constants; declaration order fixes ordinal() and the order of values(),
 * from VIEW_JOBS at 0 through SCHEDULER_UPLOAD last.
 */
package com.ralravia.automate.utils.security.policies;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Enum representing various application features and capabilities.
 */
public enum ApplicationFeatures {

    ///////////////////////////////////////////////////////////////////////////////////////////
    //  SYSTEM FEATURES
    ///////////////////////////////////////////////////////////////////////////////////////////
    @JsonProperty
    VIEW_JOBS,

    @JsonProperty
    ADD_JOB,

    @JsonProperty
    STAGE_JOB,

    @JsonProperty
    ADD_JOB_UNASSIGNED_CLIENT,

    @JsonProperty
    VIEW_PURVIEW_JOBS,

    @JsonProperty
    ADD_PURVIEW_JOB,

    @JsonProperty
    VIEW_VAULT_JOBS,

    @JsonProperty
    ADD_VAULT_JOB,

    @JsonProperty
    VIEW_LIBRARIES,

    @JsonProperty
    ADD_LIBRARY,

    @JsonProperty
    VIEW_CLIENTS,

    @JsonProperty
    VIEW_CLIENT_POOLS,

    @JsonProperty
    ADD_CLIENT,

    @JsonProperty
    ADD_CLIENT_POOL,

    @JsonProperty
    VIEW_RESOURCES,

    @JsonProperty
    VIEW_SCHEDULES,

    @JsonProperty
    ADD_SCHEDULE,

    @JsonProperty
    VIEW_LEGAL_HOLDS,

    @JsonProperty
    ADD_LEGAL_HOLD,

    @JsonProperty
    VIEW_LEGAL_HOLD_NOTICES,

    @JsonProperty
    ADD_RESOURCE,

    /**
     * Jackson matches enum text exactly and, by default, case-sensitively, so renaming a constant,
     * including its spelling such as LICENCE here, changes the JSON it accepts; unknown text fails
     * deserialization unless the mapper is configured otherwise.
     */
    @JsonProperty
    VIEW_NUIX_LICENCE_SOURCES,

    @JsonProperty
    ADD_NUIX_LICENCE_SOURCE,

    @JsonProperty
    VIEW_AUTOMATE_LICENCE,

    @JsonProperty
    MODIFY_AUTOMATE_LICENCE,

    @JsonProperty
    VIEW_USER_DATA_DIR,

    @JsonProperty
    MODIFY_USER_DATA_DIR,

    @JsonProperty
    VIEW_NETWORK_CONFIGURATION,

    @JsonProperty
    MODIFY_NETWORK_CONFIGURATION,

    @JsonProperty
    VIEW_USER_SERVICES,

    @JsonProperty
    MODIFY_USER_SERVICES,

    @JsonProperty
    VIEW_EXECUTION_PROFILES,

    @JsonProperty
    ADD_EXECUTION_PROFILE,

    @JsonProperty
    VIEW_DATA_REPOSITORIES,

    @JsonProperty
    ADD_DATA_REPOSITORY,

    @JsonProperty
    VIEW_SMTP_SERVERS,

    @JsonProperty
    ADD_SMTP_SERVER,

    /**
     * ECC, like REMOTE_ENGINES and the Gen AI, Purview and Vault entries further down, has no
     * VIEW_ or ADD_ prefix; the enum gives no meaning to prefixes, which matter only to code that
     * checks for a given constant.
     */
    @JsonProperty
    ECC,

    @JsonProperty
    VIEW_COLLECTIONS,

    @JsonProperty
    ADD_COLLECTION,

    @JsonProperty
    VIEW_COLLECTION_TEMPLATES,

    @JsonProperty
    ADD_COLLECTION_TEMPLATES,

    @JsonProperty
    VIEW_THIRD_PARTY_SERVICES,

    @JsonProperty
    ADD_THIRD_PARTY_SERVICE,

    @JsonProperty
    VIEW_NOTICE_TEMPLATES,

    @JsonProperty
    ADD_NOTICE_TEMPLATE,

    @JsonProperty
    VIEW_NOTIFICATION_RULES,

    @JsonProperty
    ADD_NOTIFICATION_RULE,

    @JsonProperty
    VIEW_RESOURCE_POOLS,

    @JsonProperty
    ADD_RESOURCE_POOLS,

    @JsonProperty
    REMOTE_ENGINES,

    @JsonProperty
    CLOUD_RESOURCE_POOLS,

    @JsonProperty
    OPERATION_PROGRESS,

    @JsonProperty
    VIEW_SECURITY,

    @JsonProperty
    ADD_SECURITY,

    @JsonProperty
    VIEW_API_KEYS,

    @JsonProperty
    ADD_API_KEYS,

    @JsonProperty
    VIEW_WEBHOOKS,

    @JsonProperty
    ADD_WEBHOOKS,

    @JsonProperty
    MODIFY_DEFAULT_USER_SETTINGS,

    @JsonProperty
    VIEW_USER_SETTINGS,

    /////////////////////////////////////////////////////////////
    //  System Maintenance
    /////////////////////////////////////////////////////////////

    @JsonProperty
    DOWNLOAD_SYSTEM_LOGS,

    /**
     * The System Maintenance heading is a comment only; these constants belong to the same enum as
     * those above and come after them in values().
     */
    @JsonProperty
    DOWNLOAD_UTILIZATION_FULL,

    @JsonProperty
    DOWNLOAD_UTILIZATION_ANONYMOUS,

    @JsonProperty
    UPLOAD_UTILIZATION,

    @JsonProperty
    UPLOAD_UTILIZATION_RLS,

    @JsonProperty
    CENTRALIZED_LOGGING,

    @JsonProperty
    API_ACCESS,

    @JsonProperty
    API_ADVANCED,

    @JsonProperty
    ADD_FILE_LIBRARY,

    @JsonProperty
    VIEW_FILE_LIBRARIES,

    //////////////////////////////////////////////////////
    // Sensitive
    /////////////////////////////////////////////////////

    @JsonProperty
    VIEW_SENSITIVE_JOB,

    @JsonProperty
    VIEW_SENSITIVE_WORKFLOW,

    //////////////////////////////////////////////////////
    // Microservices Application Features
    /////////////////////////////////////////////////////

    @JsonProperty
    VIEW_DERBY_CONTROL_SERVICE,

    @JsonProperty
    VIEW_INVESTIGATE_SERVICE,

    @JsonProperty
    VIEW_SEMANTIC_SERVICE,

    @JsonProperty
    VIEW_DISCOVER_SERVICE,

    // Gen AI
    @JsonProperty
    GEN_AI,

    // Purview
    @JsonProperty
    PURVIEW,

    // Vault
    @JsonProperty
    VAULT,

    // Scheduler Service Upload
    @JsonProperty
    SCHEDULER_UPLOAD
}
