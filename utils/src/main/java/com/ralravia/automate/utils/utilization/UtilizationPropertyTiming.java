/*
 * Distinguishes real-time timing from pre-recorded timing values.
 */
package com.ralravia.automate.utils.utilization;

public enum UtilizationPropertyTiming{
	REAL_TIME, PRE_RECORDED;
}
