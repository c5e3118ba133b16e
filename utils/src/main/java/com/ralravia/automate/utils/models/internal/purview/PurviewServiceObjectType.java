package com.ralravia.automate.utils.models.internal.purview;

/**
 * Enumeration of possible types that can be requested via the Purview service.
 */
public enum PurviewServiceObjectType
{
    /**
     * These constants carry no wire string. name() and valueOf use the identifiers themselves, so
     * renaming one breaks lookups by name.
     */
    CASES,
    SEARCHES,
    REVIEW_SETS,
    REVIEW_SET_QUERIES,
    EXPORT_JOBS,
    USERS,
    UNIFIED_GROUPS,
    SHARE_POINT_SITES,
    ALL_SHARE_POINT_SITES,
	CUSTODIANS,
	CUSTODIAN_DATA_SOURCES,
	ALL_CUSTODIAL_DATA_SOURCES,
	NON_CUSTODIAL_DATA_SOURCES
}
