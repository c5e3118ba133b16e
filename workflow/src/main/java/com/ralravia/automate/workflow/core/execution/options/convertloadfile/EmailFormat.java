/*
 * Lists email formats for load file conversion, each with a localized label and a lower-case code.
 */
package com.ralravia.automate.workflow.core.execution.options.convertloadfile;

import com.ralravia.automate.utils.general.LocalizableEnumUtils;

public enum EmailFormat {
	EML,
	EMLX,
	MSG,
	HTML,
	MHTML;
		
	@Override
	public String toString() {
		return LocalizableEnumUtils.getLocalizedString(this);
	}
	
	/**
	 * Lower-cases the constant name, so EMLX becomes "emlx".
	 */
	public String toNuixString() {
		return name().toLowerCase();
	}
}
