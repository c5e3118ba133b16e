/*
 * Ways of identifying an item in Relativity. toString returns the localized label from
 * LocalizableEnumUtils, while name(), and so valueOf, still use the constant's own name.
 */
package com.ralravia.automate.utils.workflow;

import com.ralravia.automate.utils.general.LocalizableEnumUtils;

public enum RelativityIdentifierType {
	ARTIFACT_ID,
	ARTIFACT_TYPE_ID,
	ID,
	NAME,
	NAME_LIKE,
	NAME_REGEX,
	EMAIL,
	CLIENT_ARTIFACT_ID,
	MATTER_ARTIFACT_ID,
	WORKSPACE_ARTIFACT_ID;
	
	// Offload formatting responsibility to LocalizableEnumUtils
	@Override
	public String toString() {
		return LocalizableEnumUtils.getLocalizedString(this);
	}
	
}
