/*
 * Chooses which date a range filter tests: the item's own, its top-level item's, or date
 * properties, with localized labels.
 */
package com.ralravia.automate.workflow.core.execution.options.daterangefilter;

import com.ralravia.automate.utils.general.LocalizableEnumUtils;

public enum DateCriteria {
	ITEM_DATE,
	TOP_LEVEL_ITEM_DATE,
	DATE_PROPERTIES;
	
	@Override
	public String toString() {
		return LocalizableEnumUtils.getLocalizedString(this);
	}
}
