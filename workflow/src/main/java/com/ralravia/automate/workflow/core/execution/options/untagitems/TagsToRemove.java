/*
 * Lists the two tag-removal choices, ALL and BY_PREFIX. toString yields a localized label instead
 * of the constant name.
 */
package com.ralravia.automate.workflow.core.execution.options.untagitems;

import com.ralravia.automate.utils.general.LocalizableEnumUtils;

/**
 * Used with untagItems
 *
 */
public enum TagsToRemove
{
	ALL,
	BY_PREFIX;
	
	@Override
	public String toString()
	{
		return LocalizableEnumUtils.getLocalizedString(this);
	}
}
