package com.ralravia.automate.workflow.core.execution.options.relativity.restv1;

/**
 * Enumeration to represent the possible associated resource pool types.
 * The string form of each value is its identifier in the REST API.
 */
public enum AssociatedResourcePoolType {
    /**
     * The constant names and their strings are not always the same, for example
     * DT_SEARCH_INDEX_SHARE_LOCATIONS maps to "dt-search-index-locations", so use toString rather
     * than name when building a path.
     */
    AGENTS_WORKER_SERVERS         { public String toString() { return "agent-worker-servers"; } },
    SQL_SERVERS                   { public String toString() { return "sql-servers"; } },
    FILE_REPOSITORIES             { public String toString() { return "file-repositories"; } },
    CACHE_LOCATION_SERVERS        { public String toString() { return "cache-location-servers"; } },
    ANALYTICS_SERVERS             { public String toString() { return "analytics-servers"; } },
    DT_SEARCH_INDEX_SHARE_LOCATIONS { public String toString() { return "dt-search-index-locations"; } },
    WORKER_MANAGER_SERVER         { public String toString() { return "worker-manager-servers"; } },
    PROCESSING_SOURCE_LOCATION    { public String toString() { return "processing-source-locations"; } },
}
