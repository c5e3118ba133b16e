/*
 * The four origins that a Parameter's source field can record.
 */
package com.ralravia.automate.utils.workflow;

public enum ParameterSource {
	JOB_SUBMISSION,
	EXECUTION_PROFILE,
	DEFAULT_THIRD_PARTY_SERVICE,
	FILE
}
