/*
 * Lists whether a case is found by ID, by name or by a name pattern. toString returns a localized
 * label.
 */
package com.ralravia.automate.workflow.core.execution.options.usediscovercase;

import com.ralravia.automate.utils.general.LocalizableEnumUtils;

/**
 * Used by useDiscoverCase 
 *
 */
public enum DiscoverIdentifierType 
{
	ID,
	NAME,
	NAME_REGEX;

	@Override
	public String toString()
	{
		return LocalizableEnumUtils.getLocalizedString(this);
	}
}
