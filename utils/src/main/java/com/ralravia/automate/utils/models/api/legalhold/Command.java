/*
 * Five named commands for legal holds, with no data or behavior.
 */
package com.ralravia.automate.utils.models.api.legalhold;

public enum Command {
	ACTIVATE,
	RELEASE,
	ARCHIVE,
	ISSUE_HOLD,
	RELEASE_HOLD
}
