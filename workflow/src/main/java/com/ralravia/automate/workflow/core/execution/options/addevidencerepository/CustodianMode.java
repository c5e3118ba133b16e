/*
 * Lists the ways custodians can be assigned to added evidence, each shown through a localized
 * label from LocalizableEnumUtils.
 */
package com.ralravia.automate.workflow.core.execution.options.addevidencerepository;

import com.ralravia.automate.utils.general.LocalizableEnumUtils;

public enum CustodianMode {
	NO_CUSTODIANS,
	CUSTODIAN_PER_FILE,
	CUSTODIAN_AT_LEVEL;
	
	@Override
	public String toString() {
		return LocalizableEnumUtils.getLocalizedString(this);
	}
}
