/*
 * Holds a job's progress snapshots in a map sorted by ascending long key, plus a last-progress
 * epoch value. The getter returns the live map itself, so every caller reads and mutates the same
 * state. The setter can swap in any SortedMap, including null.
 */
package com.ralravia.automate.scheduler.workers;

import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.models.api.executionprofile.JobTimeoutSettings;
import com.ralravia.automate.utils.models.internal.job.JobProgress;

import java.util.SortedMap;
import java.util.TreeMap;

public class JobHistoricalProgress {

    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(JobHistoricalProgress.class);

    private long lastEpochProgress;
    /**
     * Starts as an empty TreeMap rather than null, so callers can iterate it before any setter
     * call.
     */
    private SortedMap<Long, JobProgress> historicalProgress = new TreeMap<>();
    private JobTimeoutSettings lastJobTimeoutSettings;

    public long getLastEpochProgress() {
        return lastEpochProgress;
    }

    public void setLastEpochProgress(long lastEpochProgress) {
        this.lastEpochProgress = lastEpochProgress;
    }

    public SortedMap<Long, JobProgress> getHistoricalProgress() {
        return historicalProgress;
    }

    public void setHistoricalProgress(SortedMap<Long, JobProgress> historicalProgress) {
        this.historicalProgress = historicalProgress;
    }

}
