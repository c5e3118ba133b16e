/*
 * Carries a status snapshot parsed by Gson, with each field bound to a capitalized JSON key by
 * @SerializedName. All fields are wrapper types, so a key absent from the JSON leaves null and the
 * getters pass that null on. Nothing here computes, checks or relates the values.
 */
package com.ralravia.automate.workflow.core.execution.options.relativity.restv1;

import com.google.gson.annotations.SerializedName;

public class ImagingSetStatus {
    /**
     * Status and JobStatus are two separate keys, both kept as raw text with no fixed set of
     * values enforced.
     */
    @SerializedName("Status")
    private String status;
    /**
     * Holds the error text exactly as sent; null means the key was absent or held JSON null.
     */
    @SerializedName("LastRunError")
    private String lastRunError;
    @SerializedName("QcReviewEnabledOnLastRun")
    private Boolean qcReviewEnabledOnLastRun;
    /**
     * JobType arrives as a number and stays an Integer; this class maps it to no named types.
     */
    @SerializedName("JobType")
    private Integer jobType;
    /**
     * The document counts are stored independently. With NumberOfDocuments 10, 4 completed and 3
     * errored, nothing derives or checks the remaining 3. A JSON number outside int range makes
     * Gson fail to parse.
     */
    @SerializedName("NumberOfDocuments")
    private Integer numberOfDocuments;
    @SerializedName("NumberOfDocumentsHidden")
    private Integer numberOfDocumentsHidden;
    @SerializedName("NumberOfDocumentsViewable")
    private Integer numberOfDocumentsViewable;
    @SerializedName("NumberOfDocumentsWithWarnings")
    private Integer numberOfDocumentsWithWarnings;
    @SerializedName("JobStatus")
    private String jobStatus;
    /**
     * Three states: true, false, or null when the key was absent. Treating null as false is a
     * choice the caller must make.
     */
    @SerializedName("JobExists")
    private Boolean jobExists;
    @SerializedName("NumberOfDocumentsCompleted")
    private Integer numberOfDocumentsCompleted;
    @SerializedName("NumberOfDocumentsSkipped")
    private Integer numberOfDocumentsSkipped;
    @SerializedName("NumberOfDocumentsWaiting")
    private Integer numberOfDocumentsWaiting;
    @SerializedName("NumberOfDocumentsErrored")
    private Integer numberOfDocumentsErrored;
    @SerializedName("NumberOfDocumentsSubmitted")
    private Integer numberOfDocumentsSubmitted;
    /**
     * Long rather than Integer, so an id above int range still parses here.
     */
    @SerializedName("JobArtifactId")
    private Long jobArtifactId;

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getLastRunError() {
        return lastRunError;
    }

    public void setLastRunError(String lastRunError) {
        this.lastRunError = lastRunError;
    }

    /**
     * Returns the wrapper; using a null result directly in an if test throws NullPointerException
     * on unboxing.
     */
    public Boolean getQcReviewEnabledOnLastRun() {
        return qcReviewEnabledOnLastRun;
    }

    public void setQcReviewEnabledOnLastRun(Boolean qcReviewEnabledOnLastRun) {
        this.qcReviewEnabledOnLastRun = qcReviewEnabledOnLastRun;
    }

    public Integer getJobType() {
        return jobType;
    }

    public void setJobType(Integer jobType) {
        this.jobType = jobType;
    }

    public Integer getNumberOfDocuments() {
        return numberOfDocuments;
    }

    /**
     * Setters store values as given with no range check, so negative counts are accepted.
     */
    public void setNumberOfDocuments(Integer numberOfDocuments) {
        this.numberOfDocuments = numberOfDocuments;
    }

    public Integer getNumberOfDocumentsHidden() {
        return numberOfDocumentsHidden;
    }

    public void setNumberOfDocumentsHidden(Integer numberOfDocumentsHidden) {
        this.numberOfDocumentsHidden = numberOfDocumentsHidden;
    }

    public Integer getNumberOfDocumentsViewable() {
        return numberOfDocumentsViewable;
    }

    public void setNumberOfDocumentsViewable(Integer numberOfDocumentsViewable) {
        this.numberOfDocumentsViewable = numberOfDocumentsViewable;
    }

    public Integer getNumberOfDocumentsWithWarnings() {
        return numberOfDocumentsWithWarnings;
    }

    public void setNumberOfDocumentsWithWarnings(Integer numberOfDocumentsWithWarnings) {
        this.numberOfDocumentsWithWarnings = numberOfDocumentsWithWarnings;
    }

    public String getJobStatus() {
        return jobStatus;
    }

    public void setJobStatus(String jobStatus) {
        this.jobStatus = jobStatus;
    }

    /**
     * Null is distinct from false here; Boolean.TRUE.equals treats an absent value as not
     * existing.
     */
    public Boolean getJobExists() {
        return jobExists;
    }

    public void setJobExists(Boolean jobExists) {
        this.jobExists = jobExists;
    }

    public Integer getNumberOfDocumentsCompleted() {
        return numberOfDocumentsCompleted;
    }

    public void setNumberOfDocumentsCompleted(Integer numberOfDocumentsCompleted) {
        this.numberOfDocumentsCompleted = numberOfDocumentsCompleted;
    }

    public Integer getNumberOfDocumentsSkipped() {
        return numberOfDocumentsSkipped;
    }

    public void setNumberOfDocumentsSkipped(Integer numberOfDocumentsSkipped) {
        this.numberOfDocumentsSkipped = numberOfDocumentsSkipped;
    }

    public Integer getNumberOfDocumentsWaiting() {
        return numberOfDocumentsWaiting;
    }

    public void setNumberOfDocumentsWaiting(Integer numberOfDocumentsWaiting) {
        this.numberOfDocumentsWaiting = numberOfDocumentsWaiting;
    }

    public Integer getNumberOfDocumentsErrored() {
        return numberOfDocumentsErrored;
    }

    public void setNumberOfDocumentsErrored(Integer numberOfDocumentsErrored) {
        this.numberOfDocumentsErrored = numberOfDocumentsErrored;
    }

    public Integer getNumberOfDocumentsSubmitted() {
        return numberOfDocumentsSubmitted;
    }

    public void setNumberOfDocumentsSubmitted(Integer numberOfDocumentsSubmitted) {
        this.numberOfDocumentsSubmitted = numberOfDocumentsSubmitted;
    }

    /**
     * Assigning the result to a long throws NullPointerException when the JSON had no
     * JobArtifactId.
     */
    public Long getJobArtifactId() {
        return jobArtifactId;
    }

    public void setJobArtifactId(Long jobArtifactId) {
        this.jobArtifactId = jobArtifactId;
    }
}
