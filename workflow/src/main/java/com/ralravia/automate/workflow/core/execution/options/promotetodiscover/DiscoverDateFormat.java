/*
 * Month-first or day-first date order; toString returns LocalizableEnumUtils text for the
 * constant.
 */
package com.ralravia.automate.workflow.core.execution.options.promotetodiscover;

import com.ralravia.automate.utils.general.LocalizableEnumUtils;

public enum DiscoverDateFormat {
	MONTH_DAY, DAY_MONTH;
	
	public String toString() {
		return LocalizableEnumUtils.getLocalizedString(this);
	}
}
