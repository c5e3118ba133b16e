package com.ralravia.automate.workflow.core.execution.options.vault;

import com.ralravia.automate.utils.general.LocalizableEnumUtils;

/**
 * Matter actions, with a localized label for display.
 */
public enum ManageMatterAction 
{
	CLOSE,
	DELETE,
	REOPEN,
	UNDELETE;
	
	public String toLocalizedString()
	{
		return LocalizableEnumUtils.getLocalizedString(this);
	}
}
