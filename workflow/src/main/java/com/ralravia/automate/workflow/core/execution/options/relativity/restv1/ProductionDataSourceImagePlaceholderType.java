/*
 * Choices for when an image placeholder is used. Each pairs a fixed identifier string, returned by
 * getRelativityIdentifier, with a separate localized label that toString returns.
 */
package com.ralravia.automate.workflow.core.execution.options.relativity.restv1;

import com.ralravia.automate.utils.general.LocalizableEnumUtils;

public enum ProductionDataSourceImagePlaceholderType {
	NEVER("NeverUseImagePlaceholder"), ALWAYS("AlwaysUseImagePlaceholder"), WHEN_NO_IMAGE_EXISTS("WhenNoImageExists");

	String relativityIdentifier;

	ProductionDataSourceImagePlaceholderType(String relativityIdentifier) {
		this.relativityIdentifier = relativityIdentifier;
	}

	public String getRelativityIdentifier() {
		return relativityIdentifier;
	}

	@Override
	public String toString() {
		return LocalizableEnumUtils.getLocalizedString(this);
	}
}
