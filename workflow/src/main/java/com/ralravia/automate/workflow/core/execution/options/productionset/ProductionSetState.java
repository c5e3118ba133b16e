/*
 * Enumerates frozen, unfrozen or both states; toString delegates to LocalizableEnumUtils for
 * display text.
 */
package com.ralravia.automate.workflow.core.execution.options.productionset;

import com.ralravia.automate.utils.general.LocalizableEnumUtils;

public enum ProductionSetState {
	FROZEN,
	UNFROZEN,
	FROZEN_AND_UNFROZEN;
	
	@Override
	public String toString() {
		return LocalizableEnumUtils.getLocalizedString(this);
	}
}
