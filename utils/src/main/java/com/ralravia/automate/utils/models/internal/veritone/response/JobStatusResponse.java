/*
 * Two-level bean: the outer object holds one JobStatusDetail, which pairs an internal job id with
 * its JobStatus. Callers reach the status through getJob().getJobStatus(), so a null job must be
 * checked first.
 */
package com.ralravia.automate.utils.models.internal.veritone.response;

import com.ralravia.automate.utils.models.internal.veritone.JobStatus;

public class JobStatusResponse {
    private JobStatusDetail job;

    public JobStatusDetail getJob() {return job;}
    public void setJob(JobStatusDetail job) {this.job = job;}

    /**
     * Static nested class, so it needs no outer instance.
     */
    public static class JobStatusDetail {
        private String internalJobID;
        private JobStatus jobStatus;

        public String getInternalJobID() {
            return internalJobID;
        }

        public JobStatus getJobStatus() {
            return jobStatus;
        }

        public void setInternalJobID(String internalJobID) {
            this.internalJobID = internalJobID;
        }

        public void setJobStatus(JobStatus jobStatus) {
            this.jobStatus = jobStatus;
        }
    }
}
