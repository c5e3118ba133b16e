/*
 * Chooses whether a report summarizes by count, size, or both, with display text from
 * LocalizableEnumUtils.
 */
package com.ralravia.automate.workflow.core.execution.options.report;

import com.ralravia.automate.utils.general.LocalizableEnumUtils;

import java.io.Serializable;

public enum ReportViewSummarizeBy implements Serializable {
	COUNT,
	SIZE,
	COUNT_AND_SIZE
	;
	@Override
	public String toString() {
		return LocalizableEnumUtils.getLocalizedString(this);
	}
}
