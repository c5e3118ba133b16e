/*
 * Lists the case backend choices. toString returns a localized label, so use name() for the
 * constant identifier.
 */
package com.ralravia.automate.workflow.core.execution.options.usecase;

import com.ralravia.automate.utils.general.LocalizableEnumUtils;

/**
 * Used with useCase
 *
 */
public enum CaseBackend
{
	CLASSIC,
	ELASTIC;

	@Override
	public String toString()
	{
		return LocalizableEnumUtils.getLocalizedString(this);
	}
}
