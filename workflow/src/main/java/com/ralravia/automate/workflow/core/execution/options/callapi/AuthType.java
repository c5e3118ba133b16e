/*
 * Lists the authentication schemes an API call can use, each shown through a localized label.
 */
package com.ralravia.automate.workflow.core.execution.options.callapi;

import com.ralravia.automate.utils.general.LocalizableEnumUtils;

public enum AuthType {
	NO_AUTH,
	API_KEY,
	BEARER_TOKEN,
	BASIC_AUTH;

	@Override
	public String toString() {
		return LocalizableEnumUtils.getLocalizedString(this);
	}
}
