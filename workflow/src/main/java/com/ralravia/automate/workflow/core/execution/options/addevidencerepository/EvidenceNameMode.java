/*
 * Chooses whether evidence names come from content or are numbered, with a localized display label
 * for each constant.
 */
package com.ralravia.automate.workflow.core.execution.options.addevidencerepository;

import com.ralravia.automate.utils.general.LocalizableEnumUtils;

public enum EvidenceNameMode {
	FROM_CONTENT,
	NUMBERED;
	
	@Override
	public String toString() {
		return LocalizableEnumUtils.getLocalizedString(this);
	}
}
