/*
 * Selects how items are matched, by GUID, by document ID or by a named field, with localized
 * labels.
 */
package com.ralravia.automate.workflow.core.execution.options.discover;

import com.ralravia.automate.utils.general.LocalizableEnumUtils;

public enum DiscoverMatchSource {
	GUID,
	DOCUMENT_ID,
	NAMED_FIELD;
	
	@Override
	public String toString() {
		return LocalizableEnumUtils.getLocalizedString(this);
	}
}
