/*
 * Identify by ID, name or name regex; toLocalizedString returns LocalizableEnumUtils text, while
 * toString keeps the constant name.
 */
package com.ralravia.automate.workflow.core.execution.options.purview;

import com.ralravia.automate.utils.general.LocalizableEnumUtils;

public enum PurviewIdentifierType {
	ID,
	NAME,
	NAME_REGEX;

	public String toLocalizedString() {
		return LocalizableEnumUtils.getLocalizedString(this);
	}
}
