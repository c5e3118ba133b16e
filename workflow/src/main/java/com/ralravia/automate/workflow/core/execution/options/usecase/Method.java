/*
 * Lists the three case access choices OPEN, OPEN_CREATE and CREATE. toString gives a localized
 * label, not the identifier.
 */
package com.ralravia.automate.workflow.core.execution.options.usecase;

import com.ralravia.automate.utils.general.LocalizableEnumUtils;

/**
 * Used with useCase
 *
 */
public enum Method
{
	OPEN,
	OPEN_CREATE,
	CREATE;

	@Override
	public String toString()
	{
		return LocalizableEnumUtils.getLocalizedString(this);
	}
}
