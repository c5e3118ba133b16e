package com.ralravia.automate.workflow.core.execution.options.report;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Counters are AtomicLong so several threads can add to the same measure at once.
 */
public class ReportMeasure {
    /**
     * The total audited size of the evidence.
     */
    public AtomicLong auditedSize = new AtomicLong(0);

    /**
     * The total file size of the evidence.
     */
    public AtomicLong fileSize = new AtomicLong(0);

    /**
     * The total size of the text of the evidence.
     */
    public AtomicLong textSize;

    /**
     * The total digest size of the evidence.
     */
    public AtomicLong digestSize;

    /**
     * The total audited size of the attachments of the evidence.
     */
    public AtomicLong attachmentsAuditedSize;

    /**
     * The total number of evidence items counted.
     */
    public AtomicLong count = new AtomicLong(0);

    /**
     * Every counter starts at zero, so totals can be added with no null checks.
     */
    public ReportMeasure(){
        this.textSize = new AtomicLong(0);
        this.digestSize = new AtomicLong(0);
        this.attachmentsAuditedSize = new AtomicLong(0);
    }
}
