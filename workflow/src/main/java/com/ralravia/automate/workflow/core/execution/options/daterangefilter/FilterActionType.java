/*
 * Decides whether items matched by a date filter are tagged or excluded, with localized labels.
 */
package com.ralravia.automate.workflow.core.execution.options.daterangefilter;

import com.ralravia.automate.utils.general.LocalizableEnumUtils;

public enum FilterActionType {
	TAG,
	EXCLUDE;
	
	@Override
	public String toString() {
		return LocalizableEnumUtils.getLocalizedString(this);
	}
}
