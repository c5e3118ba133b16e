/*
 * Kinds of production content; ProductionDataSource defaults to NATIVES, and IMAGES or
 * IMAGES_AND_NATIVES reveal its image fields. Each constant carries a fixed identifier string
 * apart from its localized toString label.
 */
package com.ralravia.automate.workflow.core.execution.options.relativity.restv1;

import com.ralravia.automate.utils.general.LocalizableEnumUtils;

public enum ProductionDataSourceType {
	IMAGES("ImagesOnly"), NATIVES("NativesOnly"), IMAGES_AND_NATIVES("ImagesAndNatives");

	String relativityIdentifier;

	ProductionDataSourceType(String relativityIdentifier) {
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
