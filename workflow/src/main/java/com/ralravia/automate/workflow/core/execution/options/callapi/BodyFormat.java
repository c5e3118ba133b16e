/*
 * Names the formats a request body can be written in, each with a localized display label.
 */
package com.ralravia.automate.workflow.core.execution.options.callapi;

import com.ralravia.automate.utils.general.LocalizableEnumUtils;

public enum BodyFormat {
	TEXT,
	JSON,
	HTML,
	XML;

	@Override
	public String toString() {return LocalizableEnumUtils.getLocalizedString(this);}
}
