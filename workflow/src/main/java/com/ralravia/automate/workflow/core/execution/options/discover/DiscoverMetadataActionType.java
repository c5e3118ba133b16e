/*
 * Selects whether matching items are tagged, fields are retrieved, or both, each with a localized
 * label.
 */
package com.ralravia.automate.workflow.core.execution.options.discover;

import com.ralravia.automate.utils.general.LocalizableEnumUtils;

public enum DiscoverMetadataActionType {
	TAG_MATCHING_ITEMS,
	RETRIEVE_FIELDS,
	BOTH;
	
	@Override
	public String toString() {
		return LocalizableEnumUtils.getLocalizedString(this);
	}
}
