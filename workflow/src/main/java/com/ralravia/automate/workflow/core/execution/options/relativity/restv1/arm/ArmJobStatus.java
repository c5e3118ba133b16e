/*
 * Holds one job's status as read from JSON: its type, state, current stage, stage count and three
 * timing strings, each filled by Gson through the SerializedName key above it. Every field is a
 * boxed or reference type, so a key absent from the response stays null and callers must check
 * before unboxing or comparing.
 */
package com.ralravia.automate.workflow.core.execution.options.relativity.restv1.arm;

import com.google.gson.annotations.SerializedName;

public class ArmJobStatus {
    @SerializedName("JobType")
    private ArmJobType jobType;
    @SerializedName("JobState")
    private ArmJobState jobState;
    @SerializedName("CurrentJobStage")
    private CurrentArmJobStatus currentJobStage;
    /**
     * An Integer rather than an int, so a missing "TotalNumberOfStages" shows as null instead of a
     * misleading 0.
     */
    @SerializedName("TotalNumberOfStages")
    private Integer totalNumberOfStages;
    /**
     * The three times are kept as the raw JSON text; nothing here parses them, so any date
     * handling belongs to the caller.
     */
    @SerializedName("TimeStarted")
    private String timeStarted;
    @SerializedName("TimeCompleted")
    private String timeCompleted;
    @SerializedName("TimeElapsed")
    private String timeElapsed;

    public ArmJobType getJobType() {
        return jobType;
    }
    public void setJobType(ArmJobType jobType) {
        this.jobType = jobType;
    }
    public ArmJobState getJobState() {
        return jobState;
    }
    public void setJobState(ArmJobState jobState) {
        this.jobState = jobState;
    }
    public CurrentArmJobStatus getCurrentJobStage() {
        return currentJobStage;
    }
    public void setCurrentJobStage(CurrentArmJobStatus currentJobStage) {
        this.currentJobStage = currentJobStage;
    }
    public Integer getTotalNumberOfStages() {
        return totalNumberOfStages;
    }
    public void setTotalNumberOfStages(Integer totalNumberOfStages) {
        this.totalNumberOfStages = totalNumberOfStages;
    }
    public String getTimeStarted() {
        return timeStarted;
    }
    public void setTimeStarted(String timeStarted) {
        this.timeStarted = timeStarted;
    }
    public String getTimeCompleted() {
        return timeCompleted;
    }
    public void setTimeCompleted(String timeCompleted) {
        this.timeCompleted = timeCompleted;
    }
    public String getTimeElapsed() {
        return timeElapsed;
    }
    public void setTimeElapsed(String timeElapsed) {
        this.timeElapsed = timeElapsed;
    }
}
