/*
 * Holds one measure per key plus a grand total; ConcurrentHashMap allows concurrent updates but
 * rejects null keys and values.
 */
package com.ralravia.automate.workflow.core.execution.options.report;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SingleDimensionReportStats extends ReportStats {
	public Map<String,ReportMeasure> stats = new ConcurrentHashMap<String,ReportMeasure>();
	public ReportMeasure totals = new ReportMeasure();
}
