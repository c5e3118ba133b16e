/*
 * Holds a progress percentage and its Joda-Time timestamp; both are set only by the constructor
 * and then just read, and the class is package-private.
 */
package com.ralravia.automate.workflow.core.execution.operations;

import org.joda.time.DateTime;

class OperationProgress {
	private double percentage;
	private DateTime timestamp;
	
	public OperationProgress(double percentage, DateTime timestamp) {
		this.percentage = percentage;
		this.timestamp = timestamp;
	}

	public double getPercentage() {
		return percentage;
	}

	public DateTime getTimestamp() {
		return timestamp;
	}
}
