/*
 * Abstract operation base that keeps utilization records in a transient field and returns them
 * from getUtilizationRecords; the field stays null until something assigns it.
 */
package com.ralravia.automate.workflow.core.execution.operations;

import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.utilization.UtilizationRecords;

public abstract class OperationWithUtiliaztionRecords extends Operation {
	private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(OperationWithUtiliaztionRecords.class);
	protected transient UtilizationRecords utilizationRecords;

	@Override
	public UtilizationRecords getUtilizationRecords() {
		return utilizationRecords;
	}
}
