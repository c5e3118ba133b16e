/*
 * Lists where job results are saved: item text, custom metadata or a child item. Labels come from
 * toLocalizedString.
 */
package com.ralravia.automate.workflow.core.execution.options.veritone;

import com.ralravia.automate.utils.general.LocalizableEnumUtils;

public enum VeritoneJobSaveAs
{
	ITEM_TEXT,
	CUSTOM_METADATA,
	CHILD_ITEM;
	
	public String toLocalizedString()
	{
		return LocalizableEnumUtils.getLocalizedString(this);
	}
}
