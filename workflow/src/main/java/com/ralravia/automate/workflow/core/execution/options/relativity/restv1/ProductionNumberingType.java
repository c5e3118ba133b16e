/*
 * Numbering schemes for a production. Each is mapped to a fixed identifier string through
 * getRelativityIdentifier, while toString yields a localized label instead, so display text and
 * identifier differ.
 */
package com.ralravia.automate.workflow.core.execution.options.relativity.restv1;

import com.ralravia.automate.utils.general.LocalizableEnumUtils;

public enum ProductionNumberingType {
	PAGE_LEVEL("PageLevel"), DOCUMENT_LEVEL("DocumentLevel"), ORIGINAL_IMAGE("OriginalImage"), EXISTING_PRODUCTION("ExistingProduction"), DOCUMENT_FIELD("DocumentField");

	String relativityIdentifier;

	ProductionNumberingType(String relativityIdentifier) {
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
