/*
 * Holds a measure per pair of keys in a nested map, with per-key totals in two maps and a grand
 * total; all maps are concurrent and reject nulls.
 */
package com.ralravia.automate.workflow.core.execution.options.report;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class TwoDimensionReportStats extends ReportStats {
	public Map<String,Map<String,ReportMeasure>> stats = new ConcurrentHashMap<String,Map<String,ReportMeasure>>();
	public Map<String,ReportMeasure> verticalTotals = new ConcurrentHashMap<String,ReportMeasure>();
	public Map<String,ReportMeasure> horizontalTotals = new ConcurrentHashMap<String,ReportMeasure>();
	public ReportMeasure totals = new ReportMeasure();
}
