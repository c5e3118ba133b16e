/*
 * The five parameter kinds a RelativityCondition can filter on. toLocalizedString takes each
 * constant's display text from LocalizableEnumUtils.
 */
package com.ralravia.automate.utils.workflow;

import com.ralravia.automate.utils.general.LocalizableEnumUtils;

public enum RelativityConditionType {
	RELATIVITY_WORKSPACE,
	RELATIVITY_CLIENT,
	RELATIVITY_MATTER,
	RELATIVITY_FOLDER,
	RELATIVITY_SAVED_SEARCH;

	public String toLocalizedString() {
		return LocalizableEnumUtils.getLocalizedString(this);
	}
}
