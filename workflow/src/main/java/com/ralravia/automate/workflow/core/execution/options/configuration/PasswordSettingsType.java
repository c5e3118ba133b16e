/*
 * Selects how passwords are supplied, none, a list or a file, each shown with a localized label.
 */
package com.ralravia.automate.workflow.core.execution.options.configuration;

import com.ralravia.automate.utils.general.LocalizableEnumUtils;

public enum PasswordSettingsType {
	NONE,
	PASSWORD_LIST,
	PASSWORDS_FILE;
	
	@Override
	public String toString() {
		return LocalizableEnumUtils.getLocalizedString(this);
	}
}
