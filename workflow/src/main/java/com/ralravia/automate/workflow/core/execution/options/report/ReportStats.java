/*
 * Declares an empty public class with no fields or methods.
 */
package com.ralravia.automate.workflow.core.execution.options.report;

public class ReportStats {
}
