/*
 * Holds two tuning values for API tracking batches: a batch size that defaults to 100 and a
 * maximum batch time that defaults to five minutes, stored as 300000 milliseconds.
 */
package com.ralravia.automate.utils.api.internal.configuration;

import java.util.concurrent.TimeUnit;

public class ApiTrackingConfiguration {

    private int batchSize = 100;
    private long maxBatchTimeMillis = TimeUnit.MINUTES.toMillis(5);

    public ApiTrackingConfiguration() {}

    public int getBatchSize() {
        return batchSize;
    }

    public void setBatchSize(int batchSize) {
        this.batchSize = batchSize;
    }

    public long getMaxBatchTimeMillis() {
        return maxBatchTimeMillis;
    }

    public void setMaxBatchTimeMillis(long millis) {
        this.maxBatchTimeMillis = millis;
    }
}
