/*
 * Lists how a dataset is identified: by ID, by name or by a name pattern. toString returns a
 * localized label for display.
 */
package com.ralravia.automate.workflow.core.execution.options.usebrainspacedataset;

import com.ralravia.automate.utils.general.LocalizableEnumUtils;

/**
 * Used by useBrainspaceDataset
 *
 */
public enum BrainspaceIdentifierType 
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
