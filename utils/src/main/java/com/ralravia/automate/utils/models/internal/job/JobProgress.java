package com.ralravia.automate.utils.models.internal.job;

import com.ralravia.automate.utils.general.FormattingUtils;

/**
 * This is an amalgamation of job and the operation status models
 */
public class JobProgress
{
    /** the progress of the entire job as a percentage 0-100 */
    private double jobProgressPercentage;

    /** the progress of last executed operations as a percentage 0-100 */
    private double operationProgressPercentage;

    /** A zero index of operation */
    private int operationId;

    /**
     * The number of items processed by the operation.
     * A zero value is ambiguous:
     *      * this is a new operation
     *      * amount of items = 0
     */
    private long itemsProcessed;

    public JobProgress(int operationId, double operationProgressPercentage, double jobProgressPercentage, long itemsProcessed)
    {
        this.jobProgressPercentage = jobProgressPercentage;
        this.operationId = operationId;
        this.operationProgressPercentage = operationProgressPercentage;
        this.itemsProcessed = itemsProcessed;
    }

    public double getJobProgressPercentage()
    {
        return jobProgressPercentage;
    }

    public void setJobProgressPercentage(double jobProgressPercentage)
    {
        this.jobProgressPercentage = jobProgressPercentage;
    }

    public double getOperationProgressPercentage()
    {
        return operationProgressPercentage;
    }

    public void setOperationProgressPercentage(double operationProgressPercentage)
    {
        this.operationProgressPercentage = operationProgressPercentage;
    }

    public int getOperationId()
    {
        return operationId;
    }

    public void setOperationId(int operationId)
    {
        this.operationId = operationId;
    }

    public long getItemsProcessed()
    {
        return itemsProcessed;
    }

    public void setItemsProcessed(long itemsProcessed)
    {
        this.itemsProcessed = itemsProcessed;
    }

    /**
     * True when job progress has risen by at least the expected points since originalProgress; a
     * drop gives a negative difference and returns false.
     */
    public boolean jobProgressGreaterThan(JobProgress originalProgress, double expectedPercentageProgress)
    {
        if (this.jobProgressPercentage - originalProgress.getJobProgressPercentage() < expectedPercentageProgress)
        {
            return false;
        }
        return true;
    }

    /**
     * Any change of operation index counts as progress, even if the new operation is at 0 percent.
     */
    public boolean operationProgressGreaterThan(JobProgress originalProgress, double expectedPercentageProgress)
    {
        if (this.operationId != originalProgress.operationId)
        {
            // a new operation in progress
            return true;
        }
        // Example: from 40 to 45 with an expected 5 returns true; to 44.9 returns false.
        if (this.operationProgressPercentage - originalProgress.getOperationProgressPercentage() < expectedPercentageProgress)
        {
            return false;
        }
        return true;
    }

    @Override
    public String toString()
    {
        // Percentages are divided by 100 for the formatter, and the zero-based operation index is
        // shown one-based. Example: 50, index 2, 25 and 10 items print as roughly "50% (#3 / 25% /
        // 10 items)".
        return FormattingUtils.getLocalizedPercentage(this.jobProgressPercentage / 100) +
                " (#" + (this.operationId + 1) + " / " +
                FormattingUtils.getLocalizedPercentage(this.operationProgressPercentage / 100) +
                " / " + itemsProcessed + " items)";
    }
}
