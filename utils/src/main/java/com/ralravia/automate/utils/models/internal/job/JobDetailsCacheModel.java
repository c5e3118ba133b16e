/*
 * Pairs a JobDetailsModel with a long timestamp. The constructor stores its first argument, named
 * expirationDate, in creationDate, and getCreationDate returns that value. The model is set
 * through setWorkflowDetailsModel but read back through getJobDetailsModel.
 */
package com.ralravia.automate.utils.models.internal.job;

import java.io.Serializable;

public class JobDetailsCacheModel implements Serializable
{
    private long creationDate;
    private JobDetailsModel workflowDetailsModel;

    public JobDetailsCacheModel(long expirationDate, JobDetailsModel workflowDetailsModel)
    {
        this.creationDate = expirationDate;
        this.workflowDetailsModel = workflowDetailsModel;
    }

    public long getCreationDate()
    {
        return creationDate;
    }

    public void setCreationDate(long creationDate)
    {
        this.creationDate = creationDate;
    }

    public void setWorkflowDetailsModel(JobDetailsModel workflowDetailsModel)
    {
        this.workflowDetailsModel = workflowDetailsModel;
    }

    public JobDetailsModel getJobDetailsModel()
    {
        return workflowDetailsModel;
    }

}
