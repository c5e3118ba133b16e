/*
 * Holds one drive export switch, whether access information is included; it defaults to false and
 * is annotated with @FormField.
 */
package com.ralravia.automate.utils.models.internal.vault.export;

import com.ralravia.automate.utils.models.internal.formbuilder.FormField;

/**
 * Options for drive export
 */
public class DriveExportOptions {
	@FormField
	private boolean includeAccessInfo;

	public boolean getIncludeAccessInfo() {
		return includeAccessInfo;
	}

	public void setIncludeAccessInfo(boolean includeAccessInfo) {
		this.includeAccessInfo = includeAccessInfo;
	}
}
