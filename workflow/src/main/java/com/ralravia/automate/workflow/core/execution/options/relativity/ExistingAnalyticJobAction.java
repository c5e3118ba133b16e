/*
 * Skip or stop choices; toString is overridden to return LocalizableEnumUtils' localized text for
 * each constant.
 */
package com.ralravia.automate.workflow.core.execution.options.relativity;

import com.ralravia.automate.utils.general.LocalizableEnumUtils;

public enum ExistingAnalyticJobAction {
	SKIP,
	STOP;
	
	@Override
	public String toString() {
		return LocalizableEnumUtils.getLocalizedString(this);
	}
}
