/*
 * Two location kinds used by NonCustodialDataSourceSubmission: Exchange location or SharePoint
 * site.
 */
package com.ralravia.automate.workflow.core.execution.options.purview;

public enum DataLocationType {
	EXCHANGE_LOCATION,
	SHAREPOINT_SITE
}
