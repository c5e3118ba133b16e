package com.ralravia.automate.workflow.core.execution.options.addevidence;

import com.ralravia.automate.utils.general.LocalizableEnumUtils;

/**
 * How duplicate items are detected when evidence is added.
 */
public enum DeduplicationMethod {
	/**
	 * No deduplication
	 */
	NONE,
	/**
	 * Top level MD5 deduplication
	 */
	TOP_LEVEL_MD5,
	/**
	 * Deduplicate based on message ID
	 */
	MESSAGE_ID,
	/**
	 * Deduplicate based on message ID and top level MD5 hash
	 */
	MESSAGE_ID_MD5,
	/**
	 * Deduplicate based on message ID and top level MD5 hash and custodian
	 */
	MESSAGE_ID_MD5_CUSTODIAN,
	/**
	 * Deduplicate based on MAPI search key
	 */
	MAPI_SEARCH_KEY;

	@Override
	public String toString() {
		// Shows the localized name; use name() for a stable identifier.
		return LocalizableEnumUtils.getLocalizedString(this);
	}
}
