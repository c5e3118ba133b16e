/*
 * Lists whether items are only untagged or untagged and then deleted. toString returns a localized
 * label, not the constant name.
 */
package com.ralravia.automate.workflow.core.execution.options.untagitems;

import com.ralravia.automate.utils.general.LocalizableEnumUtils;

/**
 * Used with untagItems
 *
 */
public enum UntagItemsMethod
{
	UNTAG,
	UNTAG_AND_DELETE;

	@Override
	public String toString()
	{
		return LocalizableEnumUtils.getLocalizedString(this);
	}
}
