package com.ralravia.automate.workflow.core.persistance;

import java.util.Map;

/**
 * The processing report written as JSON next to the workbook: the case, the scope and one entry per view.
 */
public class ProcessingReportPersistence {

    private String caseId;
    private String caseName;
    private String globalFilter;
    /**
     * Stored as a plain number, not a formatted date, so readers of the JSON must convert it.
     */
    private long reportDateTime;
    private Map<String, ProcessingReportViewPersistence> views;

    public void setCaseId(String caseId) {
        this.caseId = caseId;
    }

    public void setCaseName(String caseName) {
        this.caseName = caseName;
    }

    public void setGlobalFilter(String globalFilter) {
        this.globalFilter = globalFilter;
    }

    public void setReportDateTime(long reportDateTime) {
        this.reportDateTime = reportDateTime;
    }

    /**
     * Null until setViews is called; the map itself is returned, so changes through it change the
     * report.
     */
    public Map<String, ProcessingReportViewPersistence> getViews() {
        return views;
    }

    public void setViews(Map<String, ProcessingReportViewPersistence> views) {
        this.views = views;
    }
}
