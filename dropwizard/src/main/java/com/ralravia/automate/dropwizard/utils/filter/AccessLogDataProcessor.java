/*
 * Counts requests per "method URI" key, optionally prefixed by an origin module, and hands the
 * counts to a persistence consumer in batches. onDataReceived increments the shared map and the
 * pending counter. It triggers persistIfNeeded once batchSize is reached, and the scheduler
 * triggers it after maxBatchTimeMillis without a commit. persistIfNeeded snapshots the map,
 * submits the snapshot to a single-thread executor and resets state under the object lock. flush
 * sends what remains on the caller's thread and stops both executors.
 */
package com.ralravia.automate.dropwizard.utils.filter;

import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.utilization.AutomateModule;

import java.time.Instant;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

public class AccessLogDataProcessor {
    private final int batchSize;
    /**
     * Keys are built in onDataReceived; for example, a POST to /api/v1/jobs with no origin is
     * counted under "POST /api/v1/jobs".
     */
    final Map<String, AtomicInteger> requestCountMap = new ConcurrentHashMap<>();
    private final AtomicInteger batchCount = new AtomicInteger(0);
    private final Date batchStartTime = new Date();
    /**
     * Having a single thread means submitted batches reach the consumer one at a time, in the
     * order they were submitted.
     */
    private final ExecutorService persistExecutorService = Executors.newSingleThreadExecutor();
    /**
     * The first run comes one interval after construction and then repeats every interval;
     * scheduleAtFixedRate rejects a period of zero or less, so maxBatchTimeMillis must be
     * positive.
     */
    private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
    /**
     * This is updated only when a batch is actually persisted, so an interval with no requests
     * does not restart the timer.
     */
    private final AtomicLong lastCommitTime = new AtomicLong(System.currentTimeMillis());
    private final long maxBatchTimeMillis;
    private final Consumer<RestApiUsageBatch> persistenceConsumer;

    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(AccessLogDataProcessor.class);

    public AccessLogDataProcessor(
        int batchSize,
        long maxBatchTimeMillis,
        Consumer<RestApiUsageBatch> persistenceConsumer
    ) {
        this.batchSize = batchSize;
        this.maxBatchTimeMillis = maxBatchTimeMillis;
        this.persistenceConsumer = persistenceConsumer;

        // Schedule periodic checks for time-based persistence
        scheduler.scheduleAtFixedRate(this::checkElapsedTimeAndPersist, maxBatchTimeMillis, maxBatchTimeMillis, TimeUnit.MILLISECONDS);

    }

    /**
     * The lock keeps the size trigger and the timer trigger from snapshotting and removing the
     * same counts twice.
     */
    private synchronized void persistIfNeeded() {
        int pendingCount = batchCount.get();
        if (pendingCount > 0) {
            // The key-to-counter pairs are copied so that the key removal below does not empty the
            // batch handed to the consumer.
            ConcurrentHashMap<String, AtomicInteger> mapToPersist = new ConcurrentHashMap<>(requestCountMap);
            long batchStartMillis = batchStartTime.getTime();

            // Persist a snapshot of the current counts asynchronously
            persistExecutorService.submit(() -> {
                persistenceConsumer.accept(new RestApiUsageBatch(batchStartMillis, Instant.now().getEpochSecond(), mapToPersist));
            });

            // Reset counters and metadata
            batchCount.addAndGet(-pendingCount);
            lastCommitTime.set(System.currentTimeMillis());
            batchStartTime.setTime(Instant.now().toEpochMilli());
            // Only keys present in the snapshot are removed, so keys first seen after the copy
            // stay for the next batch.
            requestCountMap.keySet().removeAll(mapToPersist.keySet());
        }
    }

    private void checkElapsedTimeAndPersist() {
        long currentTime = System.currentTimeMillis();
        // With an interval of 60000 ms and a commit 45 s ago, nothing happens, so a size-triggered
        // commit is not followed at once by a tiny timed batch.
        if (currentTime - lastCommitTime.get() >= maxBatchTimeMillis) {
            synchronized (this) {
                persistIfNeeded();
            }
        }
    }

    public void onDataReceived(String requestURI, String httpMethod) {
        this.onDataReceived(null, requestURI, httpMethod);
    }

    public void onDataReceived(AutomateModule origin, String requestURI, String httpMethod) {
        // Aggregate the incoming data into the map
        String key = (origin != null ? origin.getValue() + ":" : "") + httpMethod + " " + requestURI;
        requestCountMap.computeIfAbsent(key, k -> new AtomicInteger(0)).incrementAndGet();

        // Track the number of requests in the current batch
        int currentBatchCount = batchCount.incrementAndGet();

        // If the batch threshold is reached, trigger persistence
        if (currentBatchCount >= batchSize) {
            // The check uses >=, so concurrent callers may push the count past batchSize; the
            // whole pending count is persisted either way.
            persistIfNeeded();
        }
    }

    /**
     * This runs on the calling thread, not on the persist executor.
     */
    void persistDataBatch(RestApiUsageBatch restApiUsageBatch) {
        persistenceConsumer.accept(restApiUsageBatch);
    }

    // Stops the scheduler, persists any remaining counts and shuts down the persistence executor
    public void flush() {
        // shutdown stops further timer checks from starting before the final batch is built.
        scheduler.shutdown();

        if (!requestCountMap.isEmpty()) {
            LOGGER.info("Flushing " + requestCountMap.size() + " keys");
            // The final batch wraps the live map itself rather than a copy, and it is delivered
            // synchronously.
            persistDataBatch(new RestApiUsageBatch(batchStartTime.getTime(), Instant.now().getEpochSecond(), requestCountMap));
        }
        persistExecutorService.shutdown();

        try {
            // This waits up to 5 seconds for batches already submitted; on timeout it only logs
            // and returns.
            if (!persistExecutorService.awaitTermination(5, TimeUnit.SECONDS)) {
                LOGGER.info("Executor service did not terminate in the expected time.");
            }
        } catch (InterruptedException e) {
            // The interrupt flag is restored so callers further up can still see the interruption.
            Thread.currentThread().interrupt();
            LOGGER.info("Executor service interrupted during shutdown.");
        }
    }
}
