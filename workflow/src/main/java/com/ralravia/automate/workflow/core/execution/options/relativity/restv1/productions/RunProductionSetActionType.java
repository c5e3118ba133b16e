/*
 * Three action constants whose toString returns LocalizableEnumUtils.getLocalizedString text
 * instead of the name; use name() when the exact constant string is needed.
 */
package com.ralravia.automate.workflow.core.execution.options.relativity.restv1.productions;

import com.ralravia.automate.utils.general.LocalizableEnumUtils;

public enum RunProductionSetActionType {
	RUN,
	STAGE,
	STAGE_AND_RUN;

	@Override public String toString() {
		return LocalizableEnumUtils.getLocalizedString(this);
	}
}
