package com.ralravia.automate.utils.models.internal.logging;

import com.ralravia.automate.utils.general.TimestampedString;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Contains the last read running log events for a Worker Job since the last log retrieval
 */
public class RunningLogEventsModel implements Serializable {
    /**
     * The Job ID the running log events belong to
     */
    private String jobId;

    /**
     * The last index in running logs when the logs were retrieved
     */
    private int runningLogIndex;

    /**
     * The running log lines since last log retrieval
     */
    private List<TimestampedString> runningLogs = new ArrayList<>();

    /**
     * Starts at index -1, which is not a valid list position, and with an empty job ID instead of
     * null.
     */
    public RunningLogEventsModel(){
        runningLogIndex = -1;
        jobId = "";
    }

    public String getJobId() {
        return jobId;
    }

    public void setJobId(String jobId) {
        this.jobId = jobId;
    }

    /**
     * Returns the list this model holds, so changes made by callers change this model.
     */
    public List<TimestampedString> getRunningLogs() {
        return runningLogs;
    }

    /**
     * Keeps the given list by reference; the old list's lines are dropped, not merged.
     */
    public void setRunningLogs(List<TimestampedString> runningLogs) {
        this.runningLogs = runningLogs;
    }

    public int getRunningLogIndex() {
        return runningLogIndex;
    }

    public void setRunningLogIndex(int runningLogIndex) {
        this.runningLogIndex = runningLogIndex;
    }
}
