/*
 * Lists the dataset scope choices, all items or a notebook. toString returns a localized label
 * instead of the constant name.
 */
package com.ralravia.automate.workflow.core.execution.options.usebrainspacedataset;

import com.ralravia.automate.utils.general.LocalizableEnumUtils;

/**
 * Used by useBrainspaceDataset
 *
 */
public enum BrainspaceScopeType
{
	ALL_ITEMS,
	NOTEBOOK;

	@Override
	public String toString()
	{
		return LocalizableEnumUtils.getLocalizedString(this);
	}
}
