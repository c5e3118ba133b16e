/*
 * Three plain constants, ALL_CASE, FILE and IDS_JSON, with no behaviour or localized labels.
 */
package com.ralravia.automate.workflow.core.execution.options.purview;

public enum DataSourceInputType {
	ALL_CASE,
	FILE,
	IDS_JSON
}
