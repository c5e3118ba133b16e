/*
 * Kinds that a notice template or notice summary can be tagged with.
 */
package com.ralravia.automate.utils.models.api.notice;

public enum NoticeType {
	HOLD,
	RECURRING,
	RELEASE,
	SURVEY,
	REMINDER,
	ESCALATION,
	SILENT
}
