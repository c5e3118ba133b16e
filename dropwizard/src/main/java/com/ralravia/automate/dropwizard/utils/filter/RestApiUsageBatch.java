/*
 * An immutable holder for one batch of per-key request counts, together with the start and finish
 * values supplied by whoever built it.
 */
package com.ralravia.automate.dropwizard.utils.filter;

import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class RestApiUsageBatch {
    private final Long batchStartedEpoch;
    private final Long batchFinishedEpoch;
    /**
     * The constructor stores the given map reference and the getter returns that same reference,
     * so later changes to the map are visible through the batch.
     */
    private final Map<String, AtomicInteger> apiMethodCountMap;

    public RestApiUsageBatch(
        Long batchStartedEpoch,
        Long batchFinishedEpoch,
        Map<String, AtomicInteger> apiMethodCountMap
    ) {
        this.batchStartedEpoch = batchStartedEpoch;
        this.batchFinishedEpoch = batchFinishedEpoch;
        this.apiMethodCountMap = apiMethodCountMap;
    }


    public Long getBatchFinishedEpoch() {
        return batchFinishedEpoch;
    }

    public Long getBatchStartedEpoch() {
        return batchStartedEpoch;
    }

    public Map<String, AtomicInteger> getApiMethodCountMap() {
        return apiMethodCountMap;
    }
}
