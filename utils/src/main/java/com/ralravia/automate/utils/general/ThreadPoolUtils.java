/*
 * Builds named thread pools whose threads are daemon threads, so they never keep the JVM alive.
 * The overloads funnel into createThreadPool(name, core, max, keepAlive) or
 * createScheduledThreadPoolExecutor. Both then install the factory from setDefaultThreadFactory,
 * which prefixes each thread name with the given pool name.
 */
package com.ralravia.automate.utils.general;

import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class ThreadPoolUtils {

    /**
     * Read once, when the class loads.
     */
    public static int RUNTIME_AVAILABLE_PROCESSORS = Runtime.getRuntime().availableProcessors();

    public static ScheduledThreadPoolExecutor createScheduledThreadPoolExecutor(String name, int corePoolSize) {
        ScheduledThreadPoolExecutor scheduledThreadPoolExecutor = new ScheduledThreadPoolExecutor(corePoolSize);
        // Cancelled scheduled tasks leave the work queue at once, instead of staying there until
        // their delay expires.
        scheduledThreadPoolExecutor.setRemoveOnCancelPolicy(true);
        setDefaultThreadFactory(scheduledThreadPoolExecutor, name);
        return scheduledThreadPoolExecutor;
    }

    public static ThreadPoolExecutor createTimeoutThreadPool(String name, int corePoolSize) {
        return createTimeoutThreadPool(name, corePoolSize, 60);
    }

    public static ThreadPoolExecutor createTimeoutThreadPool(String name, int corePoolSize, int keepAliveSeconds) {
        ThreadPoolExecutor threadPoolExecutor = createThreadPool(name, corePoolSize, corePoolSize, keepAliveSeconds);
        // Core and maximum size are equal, so letting core threads time out lets the whole pool
        // shrink to zero threads after keepAliveSeconds of idleness.
        threadPoolExecutor.allowCoreThreadTimeOut(true);
        return threadPoolExecutor;
    }

    public static ThreadPoolExecutor createThreadPool(String name, int corePoolSize) {
        // Core and maximum are the same size and core timeout stays off, so the zero keep-alive
        // never removes a thread.
        return createThreadPool(name, corePoolSize, corePoolSize, 0);
    }

    public static ThreadPoolExecutor createThreadPool(String name, int corePoolSize, int maxPoolSize) {
        return createThreadPool(name, corePoolSize, maxPoolSize, 60);
    }

    public static ThreadPoolExecutor createThreadPool(String name, int corePoolSize, int maxPoolSize,
                                                      int keepAliveSeconds) {
        // The unbounded LinkedBlockingQueue never fills, so the executor starts no threads beyond
        // corePoolSize and maxPoolSize has no effect; extra tasks wait in the queue.
        ThreadPoolExecutor threadPoolExecutor = new ThreadPoolExecutor(corePoolSize, maxPoolSize, keepAliveSeconds,
                TimeUnit.SECONDS, new LinkedBlockingQueue<>());
        setDefaultThreadFactory(threadPoolExecutor, name);
        return threadPoolExecutor;
    }

    public static void setDefaultThreadFactory(ThreadPoolExecutor threadPoolExecutor, String name) {
        threadPoolExecutor.setThreadFactory(r -> {
            Thread t = Executors.defaultThreadFactory().newThread(r);
            t.setDaemon(true);
            // For name "Worker", a thread gets a name like "Worker pool-3-thread-1"; the suffix
            // comes from the default factory.
            t.setName(name + " " + t.getName());
            return t;
        });
    }
}
