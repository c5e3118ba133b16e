package com.ralravia.automate.utils.general;

import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;

/**
 * Resizes the pool from the share of wall time spent in garbage collection: heavy GC shrinks it,
 * light GC grows it. Core and maximum size are always kept equal.
 */
public class AdaptiveThreadPoolExecutor extends ThreadPoolExecutor {

    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(AdaptiveThreadPoolExecutor.class);

    // Thread pool parameters
    private int MIN_THREADS;
    private int MAX_THREADS;
    private long GC_MONITOR_INTERVAL_MS;
    private double GC_THRESHOLD_HIGH;
    private double GC_THRESHOLD_LOW;
    private double threadIncreaseRate;
    private double threadDecreaseRate;

    // Variables to track GC time
    private volatile long gcTime = 0L;
    private volatile long upTime = 0L;

    private Thread gcMonitorThread;

    /**
     * The sizes passed here are replaced by MIN_THREADS in initialize, so they only matter for the
     * order of the first resize.
     */
    public AdaptiveThreadPoolExecutor(int corePoolSize, int maximumPoolSize, long keepAliveTime, @NotNull TimeUnit unit, @NotNull BlockingQueue<Runnable> workQueue) {
        super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue);
        // Parameters must be set before the monitor starts, because the monitor reads them on its
        // first pass.
        initialize();
        startGcMonitor();
    }

    /**
     * Initialize all parameters from properties (or use defaults)
     */
    private void initialize(){
        // A missing or unparsable property (parseInt on null throws) falls back to the default
        // below.
        try {
            MIN_THREADS = Integer.parseInt(System.getProperty("nuix.automate.adaptiveThreadPool.minThreads"));
        } catch (Exception e) {
            MIN_THREADS = 2;
        }
        try {
            MAX_THREADS = Integer.parseInt(System.getProperty("nuix.automate.adaptiveThreadPool.maxThreads"));
        } catch (Exception e) {
            MAX_THREADS = Runtime.getRuntime().availableProcessors();
        }
        try {
            // Parsed as an int and then widened to long, so intervals above Integer.MAX_VALUE fall
            // back to the default.
            GC_MONITOR_INTERVAL_MS = Integer.parseInt(System.getProperty("nuix.automate.adaptiveThreadPool.monitorInterval"));
        } catch (Exception e) {
            GC_MONITOR_INTERVAL_MS = 5000L;
        }
        try {
            GC_THRESHOLD_HIGH = Double.parseDouble(System.getProperty("nuix.automate.adaptiveThreadPool.thresholdHigh"));
        } catch (Exception e) {
            GC_THRESHOLD_HIGH = 0.25;
        }
        try {
            GC_THRESHOLD_LOW = Double.parseDouble(System.getProperty("nuix.automate.adaptiveThreadPool.thresholdLow"));
        } catch (Exception e) {
            GC_THRESHOLD_LOW = 0.05;
        }
        try {
            threadIncreaseRate = Double.parseDouble(System.getProperty("nuix.automate.adaptiveThreadPool.threadIncreaseRate"));
        } catch (Exception e) {
            threadIncreaseRate = Math.sqrt(2);
        }
        try {
            threadDecreaseRate = Double.parseDouble(System.getProperty("nuix.automate.adaptiveThreadPool.threadDecreaseRate"));
        } catch (Exception e) {
            threadDecreaseRate = Math.sqrt(2);
        }

        // Initialize corePoolSize and maximumPoolSize to MIN_THREADS, depending on the current core pool size
        if(getCorePoolSize() > MIN_THREADS){
            // Set core pool size first (to avoid exception when core pool size is larger than max pool size)
            setCorePoolSize(MIN_THREADS);
            setMaximumPoolSize(MIN_THREADS);
        } else {
            // Set max pool size first (to avoid exception when max pool size is less than core pool size)
            setMaximumPoolSize(MIN_THREADS);
            setCorePoolSize(MIN_THREADS);
        }
    }

    /**
     * Start a daemon thread to monitor GC times and adjust the thread pool
     */
    private void startGcMonitor() {
        // The first pass measures from zero uptime and zero GC time, so it uses the average since
        // JVM start.
        gcMonitorThread = new Thread(() -> {

            RuntimeMXBean runtimeMXBean = ManagementFactory.getRuntimeMXBean();

            while (!Thread.currentThread().isInterrupted()) {
                long currentUpTime = runtimeMXBean.getUptime();
                long currentGcTime = getTotalGcTime(ManagementFactory.getGarbageCollectorMXBeans());
                long deltaUpTime = currentUpTime - upTime;
                long deltaGcTime = currentGcTime - gcTime;
                // Example: 1000 ms of GC in 5000 ms of uptime gives 0.2, between the default
                // thresholds of 0.05 and 0.25, so the pool size stays the same.
                double gcPercentage = (double)deltaGcTime/deltaUpTime;
                adjustThreadPool(gcPercentage);

                upTime = currentUpTime;
                gcTime = currentGcTime;

                try {
                    Thread.sleep(GC_MONITOR_INTERVAL_MS);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag so the loop condition sees it and the monitor
                    // thread exits.
                    Thread.currentThread().interrupt();
                }
            }
        });
        gcMonitorThread.setName("GC Thread Pool Monitor");
        gcMonitorThread.setDaemon(true); // The thread does not prevent the JVM from exiting
        gcMonitorThread.start();
    }

    /**
     * Stops the monitor thread once the pool has terminated.
     */
    @Override
    protected void terminated() {
        gcMonitorThread.interrupt();
        super.terminated();
    }

    /**
     * Get the garbage collection time in milliseconds for all GC cycles.
     *
     * @return amount of time spent performing garbage collection by all GC cycles
     */
    private long getTotalGcTime(List<GarbageCollectorMXBean> gcBeans) {
        // Collectors that do not report a time return -1, which is added as it stands.
        long totalGcTime = 0;
        for(GarbageCollectorMXBean gcBean : gcBeans){
            totalGcTime += gcBean.getCollectionTime();
        }
        return totalGcTime;
    }

    /**
     * The pool is never pushed below MIN_THREADS or above MAX_THREADS; between the two thresholds
     * it is left alone.
     */
    private void adjustThreadPool(double gcPercentage) {
        int currentThreads = getCorePoolSize();

        if (gcPercentage > GC_THRESHOLD_HIGH && currentThreads > MIN_THREADS) {
            // Decrease threads
            int newThreadCount = (int) Math.floor(currentThreads/ threadDecreaseRate);
            newThreadCount = Math.max(MIN_THREADS, newThreadCount);
            setCorePoolSize(newThreadCount);
            setMaximumPoolSize(newThreadCount); // Must dynamically adjust the maximumPoolSize as well (core pool size must be less than or equal max pool size)
            LOGGER.info("Reducing threads to " + newThreadCount);

        } else if (gcPercentage < GC_THRESHOLD_LOW && currentThreads < MAX_THREADS) {
            // Increase threads
            int newThreadCount = (int) Math.ceil(currentThreads * threadIncreaseRate);
            newThreadCount = Math.min(MAX_THREADS, newThreadCount);
            setMaximumPoolSize(newThreadCount);
            setCorePoolSize(newThreadCount); // Must dynamically adjust the corePoolSize as well (threadpool will not increase on its own when maxThreads increases)
            LOGGER.info("Increasing threads to " + newThreadCount);
        }
    }
}
