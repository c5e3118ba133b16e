/*
 * Lists the kinds of request body a call may send, from none to binary, with localized labels.
 */
package com.ralravia.automate.workflow.core.execution.options.callapi;

import com.ralravia.automate.utils.general.LocalizableEnumUtils;

public enum BodyType {
	NONE,
	FORM_DATA,
	RAW,
	BINARY;

	@Override
	public String toString() { return LocalizableEnumUtils.getLocalizedString(this); }
}
