package com.ralravia.automate.utils.licence.services.metrics;

/**
 * This MetricType represents the unit in which a tracked quantity is measured.
 */
public enum MetricType {
	/**
	 * Represents the amount of bytes processed.
	 */
	BYTES,
	/**
	 * Represents the number of items processed.
	 */
	ITEMS
}
