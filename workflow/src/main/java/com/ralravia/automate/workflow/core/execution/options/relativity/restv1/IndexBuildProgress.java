/*
 * Holds one index build progress report parsed by Gson, with each field bound to a JSON key by
 * @SerializedName. It implements Serializable, and every field type is itself serializable. All
 * fields are wrappers or strings that stay null when a key is missing.
 */
package com.ralravia.automate.workflow.core.execution.options.relativity.restv1;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class IndexBuildProgress implements Serializable {
    @SerializedName("IndexName")
    private String indexName;
    /**
     * JobType is text here while jobStage below is a number; neither is mapped to fixed values.
     */
    @SerializedName("JobType")
    private String jobType;
    @SerializedName("JobStatus")
    private String jobStatus;
    @SerializedName("JobStage")
    private Integer jobStage;
    /**
     * The field keeps the is prefix, so bean tools see this property through getIsStageInError and
     * setIsStageInError rather than through an isX getter.
     */
    @SerializedName("IsStageInError")
    private Boolean isStageInError;
    @SerializedName("TotalIndexed")
    private Integer totalIndexed;
    @SerializedName("TotalErrored")
    private Integer totalErrored;
    /**
     * Stored exactly as sent, with no scaling or bounds check, so its range is whatever the JSON
     * carries.
     */
    @SerializedName("ProgressPercentage")
    private Double progressPercentage;
    /**
     * Durations stay as display text and are not parsed, so any arithmetic on them must parse them
     * first.
     */
    @SerializedName("JobDurationString")
    private String jobDurationString;
    @SerializedName("IndexBuildDurationString")
    private String indexBuildDurationString;
    @SerializedName("ErrorMessage")
    private String errorMessage;
    /**
     * Null, true or false; null is the absent case and throws on unboxing.
     */
    @SerializedName("CanActivate")
    private Boolean canActivate;

    public String getIndexName() {
        return indexName;
    }

    public void setIndexName(String indexName) {
        this.indexName = indexName;
    }

    public String getJobType() {
        return jobType;
    }

    public void setJobType(String jobType) {
        this.jobType = jobType;
    }

    public String getJobStatus() {
        return jobStatus;
    }

    public void setJobStatus(String jobStatus) {
        this.jobStatus = jobStatus;
    }

    public Integer getJobStage() {
        return jobStage;
    }

    public void setJobStage(Integer jobStage) {
        this.jobStage = jobStage;
    }

    public Boolean getIsStageInError() {
        return isStageInError;
    }

    /**
     * The parameter name differs from the field name, so the assignment needs no this prefix.
     */
    public void setIsStageInError(Boolean stageInError) {
        isStageInError = stageInError;
    }

    public Integer getTotalIndexed() {
        return totalIndexed;
    }

    public void setTotalIndexed(Integer totalIndexed) {
        this.totalIndexed = totalIndexed;
    }

    public Integer getTotalErrored() {
        return totalErrored;
    }

    public void setTotalErrored(Integer totalErrored) {
        this.totalErrored = totalErrored;
    }

    public Double getProgressPercentage() {
        return progressPercentage;
    }

    public void setProgressPercentage(Double progressPercentage) {
        this.progressPercentage = progressPercentage;
    }

    public String getJobDurationString() {
        return jobDurationString;
    }

    public void setJobDurationString(String jobDurationString) {
        this.jobDurationString = jobDurationString;
    }

    public String getIndexBuildDurationString() {
        return indexBuildDurationString;
    }

    public void setIndexBuildDurationString(String indexBuildDurationString) {
        this.indexBuildDurationString = indexBuildDurationString;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public Boolean getCanActivate() {
        return canActivate;
    }

    public void setCanActivate(Boolean canActivate) {
        this.canActivate = canActivate;
    }
}
