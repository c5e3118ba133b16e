package com.ralravia.automate.utils.models.internal.purview.operations;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.ralravia.automate.utils.general.LocalizableEnumUtils;

/**
 * Enum representing the action of a case operation. An action not listed here reads as null.
 */
public enum CaseAction {
	ADD_TO_REVIEW_SET("addToReviewSet"),
	CONTENT_EXPORT("contentExport"),
	ESTIMATE_STATISTICS("estimateStatistics"),
	EXPORT_RESULT("exportResult"),
	HOLD_UPDATE("holdUpdate"),
	INDEX("index");

	private final String value;

	CaseAction(String value) {
		this.value = value;
	}

	/**
	 * Jackson reads the camelCase wire value through this, not the constant name, so
	 * "CONTENT_EXPORT" reads as null.
	 */
	@JsonCreator
	public static CaseAction forValue(String value) {
		for (CaseAction action : values()) {
			if (action.value.equals(value)) {
				return action;
			}
		}
		return null;
	}

	/**
	 * Returns the wire value, such as "contentExport", not the constant name.
	 */
	@Override
	public String toString() {
		return value;
	}

	/**
	 * Display text comes from LocalizableEnumUtils; toString keeps returning the wire value.
	 */
	public String toLocalizedString() {
		return LocalizableEnumUtils.getLocalizedString(this);
	}
}
