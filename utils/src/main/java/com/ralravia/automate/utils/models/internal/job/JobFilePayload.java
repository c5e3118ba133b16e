/*
 * Records a file tied to a job, with creation and expiry times in UTC epoch milliseconds.
 */
package com.ralravia.automate.utils.models.internal.job;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class JobFilePayload
{
    private String jobId;
    private String fileName;
    private Long createdDate;
    private Long expirationDate;

    public JobFilePayload()
    {

    }

    public JobFilePayload(String jobId, String fileName)
    {
        // Uses a default lifetime of 12 hours.
        this(jobId, fileName, 12);
    }

    public JobFilePayload(String jobId, String fileName, int lifetimeHours)
    {
        this.jobId = jobId;
        this.fileName = fileName;
        this.createdDate = DateTime.now(DateTimeZone.UTC).getMillis();
        // Example: 12 hours gives 12 * 60 * 60 * 1000L = 43,200,000 ms after creation. The
        // trailing L makes the last multiplication long. A negative lifetime gives an expiry
        // earlier than creation.
        this.expirationDate = this.createdDate + (lifetimeHours * 60 * 60 * 1000L);

    }

    public String getJobId() { return jobId; }
    public String getFileName() { return fileName; }
    public Long getCreatedDate() { return createdDate; }
    public Long getExpirationDate() { return expirationDate; }

    public void setJobId(String jobId) { this.jobId = jobId; }
    public void setFileName(String fileName) { this.fileName = fileName; }
    public void setCreatedDate(Long createdDate) { this.createdDate = createdDate; }
    public void setExpirationDate(Long expirationDate) { this.expirationDate = expirationDate; }
}
