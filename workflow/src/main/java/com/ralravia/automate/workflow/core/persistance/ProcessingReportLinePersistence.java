package com.ralravia.automate.workflow.core.persistance;

/**
 * One line of a report view: its category values and the measures counted for them.
 */
public class ProcessingReportLinePersistence {

    /**
     * cat1 to cat3 line up with the view's cat1Name to cat3Name; a category the view does not use
     * stays null.
     */
    private String cat1;
    private String cat2;
    private String cat3;
    /**
     * Unset measures stay 0. They are longs so totals beyond Integer.MAX_VALUE still fit.
     */
    private long count;
    private long fileSize;
    private long auditedSize;
    private long textSize;
    private long digestSize;

    public void setCat1(String cat1) {
        this.cat1 = cat1;
    }

    public void setCat2(String cat2) {
        this.cat2 = cat2;
    }

    public void setCat3(String cat3) {
        this.cat3 = cat3;
    }

    public void setCount(long count) {
        this.count = count;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public void setAuditedSize(long auditedSize) {
        this.auditedSize = auditedSize;
    }

    public void setTextSize(long textSize) {
        this.textSize = textSize;
    }

    public void setDigestSize(long digestSize) {
        this.digestSize = digestSize;
    }
}
