/*
 * Lists the output formats RAW, TEXT and TIME_STAMPED. toLocalizedString gives labels, while
 * toString keeps the constant names.
 */
package com.ralravia.automate.workflow.core.execution.options.veritone;

import com.ralravia.automate.utils.general.LocalizableEnumUtils;

public enum TranscriptionTextFormat
{
	RAW,
	TEXT,
	TIME_STAMPED;

	public String toLocalizedString()
	{
		return LocalizableEnumUtils.getLocalizedString(this);
	}
}
