package com.ralravia.automate.utils.models.internal.veritone.request;

/**
 * Representation of a request sent to Veritone to
 * cancel a Job process.
 */
public class CancelJobsRequest {

    /**
     * The field names end in "ID" to match the property names the request is sent with; renaming
     * them changes the request.
     */
    private String jobID;
    private String organizationID;
    private String scheduledJobID;

    /**
     * Only the job id is set here; organization and scheduled job ids stay null unless set
     * afterwards.
     */
    public CancelJobsRequest(String jobId){
        this.jobID = jobId;
    }

    /**
     * @return jobId of format that Veritone needs
     */
    public String getJobID() {
        return this.jobID;
    }

    public String getOrganizationID() { return organizationID; }

    public String getScheduledJobID() { return this.scheduledJobID; }

    public void setJobID(String jobID) {
        this.jobID = jobID;
    }

    public void setOrganizationID(String organizationID) {
        this.organizationID = organizationID;
    }

    public void setScheduledJobID(String scheduledJobID) {
        this.scheduledJobID = scheduledJobID;
    }
}
