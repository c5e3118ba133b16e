/*
 * Lists the analysis languages for a case subset export, each with a localized label and a
 * lower-case code.
 */
package com.ralravia.automate.workflow.core.execution.options.casesubsetexport;

import com.ralravia.automate.utils.general.LocalizableEnumUtils;

public enum AnalysisLanguage {
	EN, JA;
	
	/**
	 * Lower-cases the constant name, so JA yields "ja".
	 */
	public String toNuixString() { return this.name().toLowerCase(); }

	@Override
	public String toString() {
		return LocalizableEnumUtils.getLocalizedString(this);
	}
}
