/*
 * Close, delete or reopen actions; toLocalizedString, not toString, supplies the
 * LocalizableEnumUtils display text.
 */
package com.ralravia.automate.workflow.core.execution.options.purview;

import com.ralravia.automate.utils.general.LocalizableEnumUtils;

public enum ManageCaseAction {
	CLOSE,
	DELETE,
	REOPEN;

	public String toLocalizedString() {
		return LocalizableEnumUtils.getLocalizedString(this);
	}
}
