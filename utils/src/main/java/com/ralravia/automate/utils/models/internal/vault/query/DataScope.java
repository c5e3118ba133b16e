package com.ralravia.automate.utils.models.internal.vault.query;

/**
 * <p>
 * Enumeration of possible data scopes
 * </p>
 */
public enum DataScope {
	/** No data scope is specified */
	DATA_SCOPE_UNSPECIFIED,  
	/** All data */
	ALL_DATA,
	/** Held data only */
	HELD_DATA,
	/** Unprocessed data only */
	UNPROCESSED_DATA,
}
