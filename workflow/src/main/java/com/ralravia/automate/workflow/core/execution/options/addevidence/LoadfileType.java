/*
 * Load file formats offered as choices, each shown by its localized name.
 */
package com.ralravia.automate.workflow.core.execution.options.addevidence;

import com.ralravia.automate.utils.general.LocalizableEnumUtils;

public enum LoadfileType {
	CSV,
	IDX,
	CONCORDANCE,
	EDRM_XML;

	@Override
	public String toString() {
		return LocalizableEnumUtils.getLocalizedString(this);
	}
}
