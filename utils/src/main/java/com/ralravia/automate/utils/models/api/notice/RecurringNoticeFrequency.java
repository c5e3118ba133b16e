/*
 * Offers two time units, days and months, for recurring notice frequency.
 */
package com.ralravia.automate.utils.models.api.notice;

public enum RecurringNoticeFrequency {
	DAYS,
	MONTHS
}
