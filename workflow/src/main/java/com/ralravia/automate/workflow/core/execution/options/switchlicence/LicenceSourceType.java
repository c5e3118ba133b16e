/*
 * Lists the licence source choices NONE, NMS, CLS, DONGLE and ENGINE_DEFAULT. Their toString
 * returns a localized label rather than the constant name.
 */
package com.ralravia.automate.workflow.core.execution.options.switchlicence;

import com.ralravia.automate.utils.general.LocalizableEnumUtils;

/**
 * Used with switchLicence
 *
 */
public enum LicenceSourceType
{
	NONE,
	NMS,
	CLS,
	DONGLE,
	ENGINE_DEFAULT;

	@Override
	public String toString()
	{
		return LocalizableEnumUtils.getLocalizedString(this);
	}

}
