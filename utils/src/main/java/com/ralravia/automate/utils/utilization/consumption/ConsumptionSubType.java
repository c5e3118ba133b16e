/*
 * Refines a consumption type, such as load versus reload or the kind of export.
 */
package com.ralravia.automate.utils.utilization.consumption;

public enum ConsumptionSubType{
	LEGAL_EXPORT, 
	METADATA_EXPORT,
	NATIVE_EXPORT,
	LOAD, 
	RELOAD, 
	SEMANTIC_INDEX, 
	OCR, 
	VERITONE,
	ADDED_TO_HOLD,
	CONTINUING_HOLD, 
	EXTERNAL_ACCESS, 
	AUTOMATE_INTERNAL_ACCESS
}
