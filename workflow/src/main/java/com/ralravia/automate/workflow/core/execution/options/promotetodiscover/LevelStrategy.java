/*
 * Two choices, production set or folder; toString delegates to LocalizableEnumUtils for display
 * text.
 */
package com.ralravia.automate.workflow.core.execution.options.promotetodiscover;

import com.ralravia.automate.utils.general.LocalizableEnumUtils;

public enum LevelStrategy {
	PRODUCTION_SET, FOLDER;
	
	public String toString() {
		return LocalizableEnumUtils.getLocalizedString(this);
	}
}
