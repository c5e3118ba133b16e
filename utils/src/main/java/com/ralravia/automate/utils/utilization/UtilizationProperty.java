/*
 * Names the two kinds of profile property: timing and notes.
 */
package com.ralravia.automate.utils.utilization;

/**
 * Profile properties.
 */
public enum UtilizationProperty{
	TIMING, NOTES;
}
