package com.ralravia.automate.utils.general;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class AdaptiveThreadPoolExecutorTest {

    @Test
    void monitorThreadEndsWhenThePoolIsShutDown() throws Exception {
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        AdaptiveThreadPoolExecutor executor = AdaptiveThreadPoolExecutorFactory.newAdaptiveThreadPoolExecutor();
        Thread monitor = Thread.getAllStackTraces().keySet().stream()
                .filter(thread -> !before.contains(thread) && thread.getName().equals("GC Thread Pool Monitor"))
                .findFirst().orElseThrow();
        executor.submit(() -> { }).get();

        executor.shutdown();
        assertTrue(executor.awaitTermination(10, TimeUnit.SECONDS));
        monitor.join(5000);
        assertFalse(monitor.isAlive());
    }
}
