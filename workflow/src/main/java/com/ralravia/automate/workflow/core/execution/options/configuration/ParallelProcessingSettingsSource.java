/*
 * Chooses whether parallel processing settings come from a profile or from the workflow, with
 * localized labels.
 */
package com.ralravia.automate.workflow.core.execution.options.configuration;

import com.ralravia.automate.utils.general.LocalizableEnumUtils;

public enum ParallelProcessingSettingsSource {
	PROFILE,
	WORKFLOW;
	
	@Override
	public String toString() {
		return LocalizableEnumUtils.getLocalizedString(this);
	}
}
