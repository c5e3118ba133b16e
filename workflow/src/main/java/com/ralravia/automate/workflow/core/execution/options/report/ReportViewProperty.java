/*
 * Names report view properties: year and month bounds, exclusion and tag name.
 */
package com.ralravia.automate.workflow.core.execution.options.report;

public enum ReportViewProperty {
    START_YEAR,
    END_YEAR,
    START_MONTH,
    END_MONTH,
    EXCLUDE,
    TAG_NAME
}
