package com.ralravia.automate.workflow.core.nuix;

import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

/**
 * Counts API method calls and hands the counts to a consumer in batches, on a single background
 * thread.
 */
public class ApiMethodTrackingProcessor {
    final Map<String, AtomicInteger> apiMethodCountMap = new ConcurrentHashMap<>(); //  Key = API Method Name, Value = Counter
    private final Integer batchSize;
    private final AtomicInteger batchCount = new AtomicInteger(0);
    private final ExecutorService persistExecutorService = Executors.newSingleThreadExecutor();
    private final Consumer<Map<String, AtomicInteger>> persistenceConsumer;
    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(ApiMethodTrackingProcessor.class);

    /**
     * Hands the collected counts to the consumer every batchSize tracked requests
     *
     * @param batchSize             Number of tracked requests per batch
     * @param persistenceConsumer   Consumer to record/flush the data
     */
    public ApiMethodTrackingProcessor(Integer batchSize, Consumer<Map<String, AtomicInteger>> persistenceConsumer){
        this.batchSize = batchSize;
        this.persistenceConsumer = persistenceConsumer;
    }

    public ApiMethodTrackingProcessor(Consumer<Map<String, AtomicInteger>> persistenceConsumer){
        this.batchSize = null;
        this.persistenceConsumer = persistenceConsumer;
    }

    public void trackRequest(String trackedApiMethod) {

        // The count is added before the batch check, so a call that triggers a flush is counted in
        // that flush.
        apiMethodCountMap.computeIfAbsent(trackedApiMethod, k -> new AtomicInteger(0)).incrementAndGet();  //  Increment the count for this method

        //  Calculate if there is a limit
        if( this.batchSize != null){
            int currentBatchCount = this.batchCount.incrementAndGet();
            if (currentBatchCount >= this.batchSize) {
                // Ensure only the thread that crosses the threshold performs the reset
                synchronized (this) {
                    // Checked again inside the lock, because several threads can pass the first
                    // check before one of them resets the counter.
                    if (this.batchCount.get() >= this.batchSize) {
                        //  Create a copy of the data to persist
                        ConcurrentHashMap<String, AtomicInteger> mapToPersist = new ConcurrentHashMap<>(apiMethodCountMap);
                        //Submit a task to persist
                        persistExecutorService.submit(() -> persistDataBatch(mapToPersist));

                        this.batchCount.set(0);
                        // Increments made by other threads between the copy and this clear are
                        // lost.
                        apiMethodCountMap.clear();
                    }
                }
            }
        }
    }

    void persistDataBatch(Map<String, AtomicInteger> mapToPersist) {
        persistenceConsumer.accept(mapToPersist);
    }

    /**
     * Sends any remaining counts on the calling thread, then shuts the executor down. After this,
     * a later batch submit is rejected.
     */
    public void flush(){
        if(!apiMethodCountMap.isEmpty()) {
            LOGGER.info("Flushing "+apiMethodCountMap.size()+" keys");
            persistDataBatch(new ConcurrentHashMap<>(apiMethodCountMap));
            apiMethodCountMap.clear();
            batchCount.set(0);
        }

        persistExecutorService.shutdown();
        try {
            // Waits up to 5 seconds for batches already queued to finish.
            if (!persistExecutorService.awaitTermination(5, TimeUnit.SECONDS)) {
                LOGGER.error("Executor service did not terminate in the expected time.");
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            LOGGER.error("Executor service interrupted during shutdown.");
        }
    }

}
