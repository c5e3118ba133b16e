package com.ralravia.automate.workflow.core.persistance;

import java.util.List;

/**
 * One view of the processing report: the names of its up to three categories and its lines.
 */
public class ProcessingReportViewPersistence {

    /**
     * Names that are never set stay null, for views with fewer than three categories.
     */
    private String cat1Name;
    private String cat2Name;
    private String cat3Name;
    private List<ProcessingReportLinePersistence> lines;

    public void setCat1Name(String cat1Name) {
        this.cat1Name = cat1Name;
    }

    public void setCat2Name(String cat2Name) {
        this.cat2Name = cat2Name;
    }

    public void setCat3Name(String cat3Name) {
        this.cat3Name = cat3Name;
    }

    /**
     * Null until setLines is called; the list itself is returned, so adding to it adds lines to
     * the view.
     */
    public List<ProcessingReportLinePersistence> getLines() {
        return lines;
    }

    public void setLines(List<ProcessingReportLinePersistence> lines) {
        this.lines = lines;
    }
}
