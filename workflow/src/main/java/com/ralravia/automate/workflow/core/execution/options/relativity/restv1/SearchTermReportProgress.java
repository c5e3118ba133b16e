/*
 * Gson fills this progress snapshot of a search term report from JSON, matching each field to the
 * property named in its @SerializedName. Every count is an Integer, so a property missing from the
 * response stays null, and unboxing such a value to int throws NullPointerException. Nothing here
 * checks how the counts relate to one another; for example, it does not check whether termsTotal
 * equals the sum of the other term counts. toString prints every field on one line.
 */
package com.ralravia.automate.workflow.core.execution.options.relativity.restv1;

import com.google.gson.annotations.SerializedName;

public class SearchTermReportProgress {

    /**
     * The five term counts all work the same way: each is null when the JSON omits it, and
     * otherwise holds the number exactly as received.
     */
    @SerializedName("TermsCompleted")
    private Integer termsCompleted;
    @SerializedName("TermsPending")
    private Integer termsPending;
    @SerializedName("TermsError")
    private Integer termsError;
    @SerializedName("TermsNew")
    private Integer termsNew;
    @SerializedName("TermsTotal")
    private Integer termsTotal;
    /**
     * Holds the count of documents with hits as reported; the next field holds the count under the
     * IncludingGroup property, and both are stored unchanged.
     */
    @SerializedName("TotalDocumentsWithHits")
    private Integer totalDocumentsWithHits;
    @SerializedName("TotalDocumentsWithHitsIncludingGroup")
    private Integer totalDocumentsWithHitsIncludingGroup;
    @SerializedName("DocumentsInSearchableSet")
    private Integer documentsInSearchableSet;
    /**
     * Holds whole seconds, so a value of 90 means one and a half minutes; convert it before mixing
     * it with millisecond values or Duration.
     */
    @SerializedName("TimeElapsedInSeconds")
    private Integer timeElapsedInSeconds;
    /**
     * status and jobType are kept as raw strings, so any comparison against them depends on the
     * exact text received.
     */
    @SerializedName("Status")
    private String status;
    @SerializedName("JobType")
    private String jobType;

    public Integer getTermsCompleted() {
        return termsCompleted;
    }

    public void setTermsCompleted(Integer termsCompleted) {
        this.termsCompleted = termsCompleted;
    }

    public Integer getTermsPending() {
        return termsPending;
    }

    public void setTermsPending(Integer termsPending) {
        this.termsPending = termsPending;
    }

    public Integer getTermsError() {
        return termsError;
    }

    public void setTermsError(Integer termsError) {
        this.termsError = termsError;
    }

    public Integer getTermsNew() {
        return termsNew;
    }

    public void setTermsNew(Integer termsNew) {
        this.termsNew = termsNew;
    }

    public Integer getTermsTotal() {
        return termsTotal;
    }

    public void setTermsTotal(Integer termsTotal) {
        this.termsTotal = termsTotal;
    }

    public Integer getTotalDocumentsWithHits() {
        return totalDocumentsWithHits;
    }

    public void setTotalDocumentsWithHits(Integer totalDocumentsWithHits) {
        this.totalDocumentsWithHits = totalDocumentsWithHits;
    }

    public Integer getTotalDocumentsWithHitsIncludingGroup() {
        return totalDocumentsWithHitsIncludingGroup;
    }

    public void setTotalDocumentsWithHitsIncludingGroup(Integer totalDocumentsWithHitsIncludingGroup) {
        this.totalDocumentsWithHitsIncludingGroup = totalDocumentsWithHitsIncludingGroup;
    }

    public Integer getDocumentsInSearchableSet() {
        return documentsInSearchableSet;
    }

    public void setDocumentsInSearchableSet(Integer documentsInSearchableSet) {
        this.documentsInSearchableSet = documentsInSearchableSet;
    }

    public Integer getTimeElapsedInSeconds() {
        return timeElapsedInSeconds;
    }

    public void setTimeElapsedInSeconds(Integer timeElapsedInSeconds) {
        this.timeElapsedInSeconds = timeElapsedInSeconds;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getJobType() {
        return jobType;
    }

    public void setJobType(String jobType) {
        this.jobType = jobType;
    }

    @Override
    public String toString() {
        // Strings are wrapped in single quotes and numbers are not, so a missing status prints as
        // status='null' and a missing count as termsError=null, for example
        // SearchTermReportProgress{termsCompleted=3, termsPending=2, ...}.
        return "SearchTermReportProgress{" +
                "termsCompleted=" + termsCompleted +
                ", termsPending=" + termsPending +
                ", termsError=" + termsError +
                ", termsNew=" + termsNew +
                ", termsTotal=" + termsTotal +
                ", totalDocumentsWithHits=" + totalDocumentsWithHits +
                ", totalDocumentsWithHitsIncludingGroup=" + totalDocumentsWithHitsIncludingGroup +
                ", documentsInSearchableSet=" + documentsInSearchableSet +
                ", timeElapsedInSeconds=" + timeElapsedInSeconds +
                ", status='" + status + '\'' +
                ", jobType='" + jobType + '\'' +
                '}';
    }
}
