/*
 * Lists the two submission mechanisms, QUEUED and SCHEDULED.
 */
package com.ralravia.automate.utils.models.api.schedule;

public enum SubmissionMechanism {
	
	QUEUED,
	
	SCHEDULED
}
