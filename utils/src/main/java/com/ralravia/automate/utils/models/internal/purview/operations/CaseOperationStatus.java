/*
 * Lists the status values a case operation can report, each tied to the camel-case string used in
 * JSON, with lookup and display helpers.
 */
package com.ralravia.automate.utils.models.internal.purview.operations;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.ralravia.automate.utils.general.LocalizableEnumUtils;

/**
 * Enum representing the status values of a case operation.
 */
public enum CaseOperationStatus {
	NOT_STARTED("notStarted"),
	SUBMISSION_FAILED("submissionFailed"),
	RUNNING("running"),
	SUCCEEDED("succeeded"),
	PARTIALLY_SUCCEEDED("partiallySucceeded"),
	FAILED("failed"),
	STOPPED("stopped");

	private final String value;

	CaseOperationStatus(String value) {
		this.value = value;
	}

	/**
	 * Jackson uses this to map a JSON string to a constant by exact, case-sensitive match. An
	 * unknown or null value returns null instead of throwing.
	 */
	@JsonCreator
	public static CaseOperationStatus forValue(String value) {
		for (CaseOperationStatus operationStatus : values()) {
			if (operationStatus.value.equals(value)) {
				return operationStatus;
			}
		}

		return null;
	}

	@Override
	public String toString() {
		return value;
	}

	public String toLocalizedString() {
		return LocalizableEnumUtils.getLocalizedString(this);
	}
}
