/*
 * Names the kinds of entity a source parameter can draw from; toString returns localized text, so
 * use name() for stable identifiers.
 */
package com.ralravia.automate.utils.workflow;

import com.ralravia.automate.utils.general.LocalizableEnumUtils;

import java.io.Serializable;

public enum SourceParameterSourceType implements Serializable
{
	MATTER,
	CLIENT,
	CLIENT_POOL,
	EXECUTION_PROFILE;

	@Override
	public String toString()
	{
		return LocalizableEnumUtils.getLocalizedString(this);
	}
}
