package com.ralravia.automate.dropwizard.utils.filter;

import com.ralravia.automate.utils.utilization.AutomateModule;

import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class AccessLogDataProcessorTest {

    @Test
    void handsOnCountsPerBatchOfRequests() throws InterruptedException {
        List<RestApiUsageBatch> batches = new CopyOnWriteArrayList<>();
        CountDownLatch firstBatch = new CountDownLatch(1);
        // A one-hour interval keeps the scheduler out of the test, so only the batch size and
        // flush trigger persistence.
        AccessLogDataProcessor processor = new AccessLogDataProcessor(3, 3_600_000L, batch -> {
            batches.add(batch);
            firstBatch.countDown();
        });

        processor.onDataReceived("/api/v1/scheduler/jobs", "GET");
        processor.onDataReceived(AutomateModule.AUTOMATE_ENGINE_SERVICE, "/api/v1/scheduler/jobs", "GET");
        // The third request reaches batchSize 3 and submits the first batch.
        processor.onDataReceived("/api/v1/scheduler/jobs", "GET");
        assertTrue(firstBatch.await(10, TimeUnit.SECONDS));
        // Calls without a module share the unprefixed key, so two of the three counts land here.
        assertEquals(2, batches.get(0).getApiMethodCountMap().get("GET /api/v1/scheduler/jobs").get());
        assertEquals(1, batches.get(0).getApiMethodCountMap().get(AutomateModule.AUTOMATE_ENGINE_SERVICE.getValue() + ":GET /api/v1/scheduler/jobs").get());

        // A request short of a full batch is handed on when the processor is flushed
        processor.onDataReceived("/api/v1/scheduler/clients", "POST");
        processor.flush();
        // flush hands on the remainder on the calling thread, so the second batch is present
        // without waiting.
        assertEquals(2, batches.size());
        assertEquals(1, batches.get(1).getApiMethodCountMap().get("POST /api/v1/scheduler/clients").get());
    }
}
