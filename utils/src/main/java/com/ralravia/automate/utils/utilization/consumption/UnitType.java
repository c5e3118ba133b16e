/*
 * Units in which an event's units count is measured, from bytes to calls.
 */
package com.ralravia.automate.utils.utilization.consumption;

public enum UnitType{
	AUDITED_BYTES, 
	FILE_BYTES,
	WORKERS, 
	CUSTODIANS, 
	BYTES,
	CALLS
}
