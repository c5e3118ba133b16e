package com.ralravia.automate.utils.models.internal.vault.query;

import com.ralravia.automate.utils.general.LocalizableEnumUtils;

/**
 * <p>
 * Enumeration of possible search methods
 * </p>
 */
public enum SearchMethod {
	/** No search method is specified */
	SEARCH_METHOD_UNSPECIFIED,
	/** Search by account */
	ACCOUNT,
	/** Search by organizational unit */
	ORG_UNIT,
	/** Search entire organization */
	ENTIRE_ORG,
	/** Search via room */
	ROOM,
	/** Search by site URL */
	SITES_URL,
	/** Search by shared drive */
	SHARED_DRIVE,	
	;
	
	/**
	 * Maps a display form to a constant, so " shared drive " becomes SHARED_DRIVE. A null type
	 * throws NullPointerException, and an unknown name throws IllegalArgumentException.
	 */
	public static SearchMethod normalizeType(String type) {
		return SearchMethod.valueOf(type.trim().toUpperCase().replace(" ", "_"));
	}
	
	public String toLocalizedString() {
		return LocalizableEnumUtils.getLocalizedString(this);
	}
}
