/*
 * Chooses whether the source language is given explicitly or taken from the detected language.
 * Labels come from toLocalizedString.
 */
package com.ralravia.automate.workflow.core.execution.options.veritone;

import com.ralravia.automate.utils.general.LocalizableEnumUtils;

public enum SourceLanguageProvider
{
	EXPLICIT,
	NUIX_DETECTED_LANGUAGE;
	
	public String toLocalizedString()
	{
		return LocalizableEnumUtils.getLocalizedString(this);
	}
}
