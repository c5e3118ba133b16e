/*
 * Selects how item size is measured for a report; toString delegates to LocalizableEnumUtils for
 * display text.
 */
package com.ralravia.automate.workflow.core.execution.options.report;

import com.ralravia.automate.utils.general.LocalizableEnumUtils;

public enum SizeMethod {
	AUDITED_SIZE,
	FILE_SISE,
	TEXT_SIZE,
	AUDITED_TEXT_SIZE,
	AUDITED_ATTACHMENTS_2X,
	AUDITED_ATTACHMENTS_2X_TEXT_SIZE,
	DIGEST_SIZE
	;
	@Override
	public String toString() {
		return LocalizableEnumUtils.getLocalizedString(this);
	}
}
