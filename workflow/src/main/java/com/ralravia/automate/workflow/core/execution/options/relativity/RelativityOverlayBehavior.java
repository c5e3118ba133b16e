package com.ralravia.automate.workflow.core.execution.options.relativity;

import com.ralravia.automate.utils.general.LocalizableEnumUtils;

/**
 * How an overlay treats multi-value fields; the value is the name the Relativity import client
 * takes on its command line, and toString is localized.
 */
public enum RelativityOverlayBehavior {
	USE_RELATIVITY_DEFAULTS("UseRelativityDefaults"),
	MERGE_ALL("MergeAll"),
	REPLACE_ALL("ReplaceAll");

	private final String value;

	RelativityOverlayBehavior(String value) {
		this.value = value;
	}

	/**
	 * Use this, not toString, when building the command line; toString gives the localized label.
	 */
	public String getValue() {
		return value;
	}

	@Override
	public String toString() {
		return LocalizableEnumUtils.getLocalizedString(this);
	}
}
