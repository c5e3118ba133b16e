/*
 * Four field value kinds; toString delegates to LocalizableEnumUtils.getLocalizedString instead of
 * returning the constant name.
 */
package com.ralravia.automate.workflow.core.execution.options.promotetodiscover;

import com.ralravia.automate.utils.general.LocalizableEnumUtils;

public enum AdditionalFieldType {
	STRING, BOOLEAN, ENUM, NUMBER;
	
	public String toString() {
		return LocalizableEnumUtils.getLocalizedString(this);
	}
}
