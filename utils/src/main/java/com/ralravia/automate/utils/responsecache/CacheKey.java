/*
 * Fixed set of enum constants with no fields, constructors or methods, grouped under section
 * headings that carry no runtime meaning. Each constant is identified only by its name and its
 * ordinal, which follows declaration order starting with CLIENTS at 0, so inserting a constant
 * anywhere but the end shifts the ordinal of every constant after it.
 */
package com.ralravia.automate.utils.responsecache;

/**
 * Represents the various cache keys for resources.
 */
public enum CacheKey {
    ///////////////////
    // CLIENT
    ///////////////////
    CLIENTS,
    /**
     * CLIENTS_ENABLED is a distinct constant from CLIENTS; the enum records no link between them,
     * so any relation between the two lives only in code that chooses a key.
     */
    CLIENTS_ENABLED,
    CLIENT,

    ///////////////////
    // MATTER
    ///////////////////
    CLIENT_MATTERS,
    CLIENT_MATTERS_ENABLED,
    MATTERS,
    MATTER,

    ///////////////////
    // MATTER DATASETS
    ///////////////////
    MATTER_DATASETS,

    ///////////////////
    // CLIENT POOLS
    ///////////////////
    CLIENT_POOL,
    CLIENT_POOLS,

    ///////////////////
    // Data Repositories
    ///////////////////
    DATA_REPOSITORY_FILE_TREE,
    /**
     * Renaming a constant such as this one changes both name() and what valueOf accepts; valueOf
     * matches the exact, case-sensitive name and throws IllegalArgumentException for any other
     * string.
     */
    DATA_REPOSITORY_FILE_TREE_PATHS,
    DATA_REPOSITORY,
    DATA_REPOSITORIES,

    ///////////////////
    // Data Sets
    ///////////////////
    DATA_SET_FILES,
    DATA_SET_FILES_METADATA,
    DATA_SET_UPLOAD_INFOS,
    DATA_SET_REQUIRED_METADATA,

    ///////////////////
    // ECC Collections
    ///////////////////
    COLLECTIONS,
    COLLECTION,
    COLLECTION_TEMPLATE,
    COLLECTION_TEMPLATES,

    ///////////////////
    // ECC Profile
    ///////////////////
    ECC_PROFILE,
    ECC_PROFILES,
    ECC_PROFILE_CONFIG,

    ///////////////////
    // File Library
    ///////////////////
    FILE_LIBRARIES,
    FILE_LIBRARY,
    FILE_LIBRARY_FILES,
    FILE_LIBRARY_FILE,

    ///////////////////
    // Execution Profile
    ///////////////////
    EXECUTION_PROFILE,
    EXECUTION_PROFILES,

    ///////////////////
    // Library
    ///////////////////
    LIBRARY,
    LIBRARIES,
    LIBRARIES_ENABLED,
    LIBRARY_WORKFLOWS,
    LIBRARY_WORKFLOWS_ENABLED,

    ///////////////////
    // Workflow
    ///////////////////
    WORKFLOW_OPERATIONS,
    WORKFLOW_ICON,
    WORKFLOW_REQUIRED_SESSION_PARAMS,

    ///////////////////
    // Notification Rule
    ///////////////////
    NOTIFICATION_RULES,

    ///////////////////
    // Nuix License
    ///////////////////
    NUIX_LICENSE_SOURCES,
    /**
     * Constants carry no data and are singletons, so == and equals give the same answer, and they
     * work directly as EnumMap or EnumSet keys.
     */
    NUIX_LICENSE,

    ///////////////////
    // Schedule
    ///////////////////
    SCHEDULES,

    ///////////////////
    // SECURITY
    ///////////////////
    SECURITY_POLICIES ,

    ///////////////////
    // SYSTEM SETTINGS
    ///////////////////
    SYSTEM_SETTINGS,

    ///////////////////
    // USER SETTINGS
    ///////////////////
    USER_SETTINGS,

    ///////////////////
    // USER SERVICE
    ///////////////////
    USER_SERVICE_CONFIGURATIONS,
    USER_SERVICE_CONFIGURATION,

    ///////////////////
    // JOBS
    ///////////////////
    JOBS_LIST_FILTER,

    ///////////////////
    // RELATIVITY SERVICES
    ///////////////////
    RELATIVITY_SERVICES,
    RELATIVITY_SERVICE,

    ///////////////////
    // SMTP SERVER
    ///////////////////
    SMTP_SERVERS,
    SMTP_SERVER,

    ///////////////////
    // NOTICE TEMPLATES
    ///////////////////
    NOTICE_TEMPLATES,
    NOTICE_TEMPLATE,

    ///////////////////
    // LEGAL HOLD
    ///////////////////
    LEGAL_HOLDS,
    LEGAL_HOLD,

    ///////////////////
    // Tenant
    ///////////////////
    COLLECTION_EVENTS,
    /**
     * The Tenant heading groups keys for several unrelated kinds of data; where a constant sits
     * here only affects its ordinal and its position in the array returned by values().
     */
    NOTICES,
    NOTICE_COMMENTS,
    USER_COMMENTS,
    API_KEYS,
    WEBHOOKS,
    WEBHOOK,
    WEBHOOK_TRIGGERS,
    ENGINES,
    LOCATIONS,
    SCAN_SETTINGS,
    SCAN_PROGRESS,

    ///////////////////
    // CASE
    ///////////////////
    CASE,

    ///////////////////
    // CONFIGURATION
    ///////////////////
    CONFIGURATION,

    ///////////////////
    // AUTOMATE LICENSE
    ///////////////////
    AUTOMATE_LICENSE,

    ///////////////////
    //Latest Nuix Engine Version
    ///////////////////
    LATEST_VERSION,

    ///////////////////
    //Discovery Service
    ///////////////////
    DISCOVER_SERVICES,
    DISCOVER_SERVICE,

    ///////////////////
    //Third Party Services
    ///////////////////
    THIRD_PARTY_SERVICES,
    THIRD_PARTY_SERVICE,

    ///////////////////
    // LEGAL HOLD TRIGGER
    ///////////////////
    LEGAL_HOLD_TRIGGER_CONFIGURATION_EVENTS,

    ///////////////////
    // USERS
    ///////////////////
    USERS,
    /**
     * NETWORK_CONFIGURATION is last and has no trailing comma or semicolon, which Java accepts
     * only while the enum body has no other members; adding a field or method needs a semicolon
     * after the final constant.
     */
    NETWORK_CONFIGURATION
}
