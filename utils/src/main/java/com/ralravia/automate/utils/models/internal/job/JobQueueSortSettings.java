/*
 * Holds how a job queue listing is sorted: a normal or reversed order, and a field of submission
 * or changed date, each alone or combined with priority. Both stay null until set. The nested
 * Queue enum names the backlog, running and finished lists.
 */
package com.ralravia.automate.utils.models.internal.job;

public class JobQueueSortSettings
{
    public enum Queue {BACKLOG, RUNNING, FINISHED}

    public enum Order {NORMAL, REVERSED}

    public enum Field {
        SUBMISSION_DATE,
        CHANGED_DATE,
        PRIORITY_SUBMISSION_DATE,
        PRIORITY_CHANGED_DATE
    }

    private Order sortOrder;
    private Field sortField;

    public Order getSortOrder()
    {
        return sortOrder;
    }

    public void setSortOrder(Order sortOrder)
    {
        this.sortOrder = sortOrder;
    }

    public Field getSortField()
    {
        return sortField;
    }

    public void setSortField(Field sortField)
    {
        this.sortField = sortField;
    }
}
