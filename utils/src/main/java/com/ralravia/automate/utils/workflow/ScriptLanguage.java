/*
 * Lists the supported script languages; each can render its display text through the shared
 * localization helper.
 */
package com.ralravia.automate.utils.workflow;

import com.ralravia.automate.utils.general.LocalizableEnumUtils;

public enum ScriptLanguage
{
	PYTHON,
	RUBY,
	ECMA_SCRIPT,
	POWERSHELL;

	public String toLocalizedString()
	{
		return LocalizableEnumUtils.getLocalizedString(this);
	}
}
