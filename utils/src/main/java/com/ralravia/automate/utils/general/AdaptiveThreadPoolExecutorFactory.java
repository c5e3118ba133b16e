package com.ralravia.automate.utils.general;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Creates adaptive pools with an unbounded queue. The requested size is overridden by the
 * MIN_THREADS setting at construction.
 */
public class AdaptiveThreadPoolExecutorFactory {

    /**
     * Create a new adaptive thread pool with a requested pool size of 2
     * @return new AdaptiveThreadPoolExecutor
     */
    public static AdaptiveThreadPoolExecutor newAdaptiveThreadPoolExecutor() {
        return newAdaptiveThreadPoolExecutor(2);
    }

    /**
     * Create a new adaptive thread pool
     * @param nThreads requested core and maximum pool size
     * @return new AdaptiveThreadPoolExecutor
     */
    public static AdaptiveThreadPoolExecutor newAdaptiveThreadPoolExecutor(int nThreads) {
        return new AdaptiveThreadPoolExecutor(nThreads, nThreads, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<>());
    }


}
