/*
 * Options for how a repository rescan proceeds: continue with a warning, stop with an error, or
 * finish.
 */
package com.ralravia.automate.workflow.core.execution.options.rescanevidencerepositories;

import com.ralravia.automate.utils.general.LocalizableEnumUtils;

public enum ContinueMode {
	CONTINUE_WITH_WARNING,
	
	STOP_WITH_ERROR,
	
	FINISH
	;

	@Override
	public String toString() {
		return LocalizableEnumUtils.getLocalizedString(this);
	}
}
