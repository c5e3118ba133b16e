package com.ralravia.automate.utils.licence.services.metrics;

/**
 * This Activity represents the type of activity that is being tracked.
 */
public enum Activity {
	/**
	 * Represents loading data.
	 */
	LOAD,
	/**
	 * Represents exporting data.
	 */
	EXPORT,
	/**
	 * Represents OCR processing.
	 */
	OCR,
	/**
	 * Represents AI processing.
	 */
	AI,
	/**
	 * Represents moving data to a new location.
	 */
	TRANSFER
}
