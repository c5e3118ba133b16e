/*
 * Periodically logs JVM garbage-collection time and heap figures, plus OS memory and CPU figures
 * where the platform bean exposes them. The single instance from the synchronized getInstance
 * starts a Timer at construction that invokes call every 500 ms. The timer path is throttled to
 * report on every 120th tick, while a caller passing a message gets a report at once. Each report
 * compares current uptime and summed collector time with the values saved by the previous report,
 * so its GC figures cover the interval since then.
 */
package com.ralravia.automate.utils.general;

import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;
import java.lang.management.RuntimeMXBean;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.joda.time.Period;
import org.joda.time.format.PeriodFormatter;
import org.joda.time.format.PeriodFormatterBuilder;

public class SystemResourcesUtils {
    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(SystemResourcesUtils.class);

    private static SystemResourcesUtils instance;

    public static synchronized SystemResourcesUtils getInstance() {
        if (instance==null)
            instance = new SystemResourcesUtils();
        return instance;
    }

    private Timer timer;
    private TimerTask timerTask;
    /**
     * Uptime and summed GC time in milliseconds at the previous report; both start at 0, so the
     * first report covers everything since JVM start.
     */
    private long upTime;
    private long gcTime;
    /**
     * Ticks since the last report; at one tick per 500 ms, the threshold of 120 gives a report
     * about once a minute.
     */
    private long uiGcSkip;
    private boolean lowJvmMemory;
    private boolean lowSystemMemory;

    /**
     * refreshMs and runtimeMXBean are declared below, but as field initializers they are set
     * before this body runs, so the schedule uses 500 ms and the first run, which starts with no
     * delay, finds the bean ready.
     */
    private SystemResourcesUtils(){
        timerTask = new TimerTask() {
            @Override
            public void run() {
                SystemResourcesUtils.this.call();
            }
        };
        timer = new Timer();
        timer.scheduleAtFixedRate(timerTask,0, refreshMs);
    }

    private int refreshMs = 500;
    private RuntimeMXBean runtimeMXBean = ManagementFactory.getRuntimeMXBean();

    private void checkMemoryUsage() {
        checkMemoryUsage(null);
    }

    /**
     * A null message comes from the timer and is throttled; any non-null message forces a report
     * but is not itself logged.
     */
    public void checkMemoryUsage(String message){
        if(message == null){
            uiGcSkip++;
            // Ticks 1 to 119 return here; the 120th passes through and the counter is reset below.
            if(uiGcSkip < 60 * 2){
                return;
            }
        }
        else{
            uiGcSkip = 0;
        }

        // Reset on every report, whichever branch led here.
        uiGcSkip = 0;

        long currentUpTime = runtimeMXBean.getUptime();
        long currentGcTime = 0;

        // Each collector's time is cumulative since start, so the sum is total GC time so far.
        for (GarbageCollectorMXBean garbageCollectorMXBean : ManagementFactory.getGarbageCollectorMXBeans()) {
            currentGcTime += garbageCollectorMXBean.getCollectionTime();
        }

        long deltaUpTime = currentUpTime - upTime;
        long deltaGcTime = currentGcTime  - gcTime;

        // Fraction of the interval spent collecting: 600 ms of GC over 60,000 ms of uptime gives
        // 0.01, logged as 1.00%. If no uptime has passed, the double division gives NaN or
        // Infinity rather than an exception.
        double percentageGc = (double) deltaGcTime / deltaUpTime ;

        // Hours and minutes are omitted when zero while seconds always print, so 3,723,000 ms
        // reads "1h 2m 3s" and 500 ms reads "0s".
        PeriodFormatter periodFormatter = new PeriodFormatterBuilder()
                .printZeroNever()
                .appendHours()
                .appendSuffix("h")
                .appendSeparator(" ")
                .printZeroNever()
                .appendMinutes()
                .appendSuffix("m")
                .appendSeparator(" ")
                .printZeroAlways()
                .appendSeconds()
                .appendSuffix("s")
                .toFormatter();
        // Locale.ROOT fixes the decimal separator regardless of the default locale.
        LOGGER.info(String.format(Locale.ROOT,
                "JVM GC time: %s, Total GC time: %s, GC percentage: %.2f%%, Max memory: %s, Total memory: %s, Free memory %s",
                periodFormatter.print(new Period(deltaGcTime)),
                periodFormatter.print(new Period(currentGcTime)),
                100.0 * percentageGc,
                FormattingUtils.sizeToDisplaySize(Runtime.getRuntime().maxMemory()),
                FormattingUtils.sizeToDisplaySize(Runtime.getRuntime().totalMemory()),
                FormattingUtils.sizeToDisplaySize(Runtime.getRuntime().freeMemory())));

        try {
            // -1 marks a figure that was not read; each section below prints only when its key
            // figure is above 0.
            long physicalMemorySize = -1;
            long freePhysicalMemory = -1;
            long freeSwapSize = -1;
            long commitedVirtualMemorySize = -1;
            double processCpuLoad = -1;
            double systemCpuLoad = -1;
            long processCpuTime = -1;
            int processorsCount = -1;


            OperatingSystemMXBean operatingSystemMXBean = ManagementFactory.getOperatingSystemMXBean();

            processorsCount = operatingSystemMXBean.getAvailableProcessors();

            // Read the platform-specific getters by reflection, as they are not part of the public interface
            for (Method method : operatingSystemMXBean.getClass().getDeclaredMethods()) {
                // If setAccessible or a cast throws, the catch below logs at debug and moves on,
                // leaving that figure unchanged.
                try {
                    method.setAccessible(true);
                    if (method.getName().startsWith("get")
                            && Modifier.isPublic(method.getModifiers())) {
                        Object value;
                        try {
                            value = method.invoke(operatingSystemMXBean);
                        } catch (Exception e) {
                            LOGGER.error("Unexpected error", e);
                            // The substitute 0 is an Integer, so a matching long or double cast
                            // below throws and that figure stays at -1.
                            value = 0;
                        }
                        if (method.getName().equals("getTotalPhysicalMemorySize"))
                            physicalMemorySize = (long) value;
                        if (method.getName().equals("getFreePhysicalMemorySize"))
                            freePhysicalMemory = (long) value;
                        if (method.getName().equals("getFreeSwapSpaceSize"))
                            freeSwapSize = (long) value;
                        if (method.getName().equals("getCommittedVirtualMemorySize"))
                            commitedVirtualMemorySize = (long) value;

                        if (method.getName().equals("getProcessCpuLoad"))
                            processCpuLoad = (double) value;
                        // The value is in nanoseconds; three divisions by 1000 give whole seconds,
                        // so 2,500,000,000 becomes 2.
                        if (method.getName().equals("getProcessCpuTime"))
                            processCpuTime = (long) value/1000/1000/1000;
                        if (method.getName().equals("getSystemCpuLoad"))
                            systemCpuLoad = (double) value;

                    }
                } catch (Exception e) {
                    LOGGER.debug("Cannot get operatingSystemMXBean value");
                }
            }

            if (physicalMemorySize > 0){
                LOGGER.info(String.format(Locale.ROOT,
                        "OS Physical memory: %s, Free Physical Memory: %s, Free Swap Size: %s, Committed Virtual Memory: %s",
                        FormattingUtils.sizeToDisplaySize(physicalMemorySize),
                        FormattingUtils.sizeToDisplaySize(freePhysicalMemory),
                        FormattingUtils.sizeToDisplaySize(freeSwapSize),
                        FormattingUtils.sizeToDisplaySize(commitedVirtualMemorySize)
                ));
                // Below 100,000 bytes of free physical memory the warning is logged once;
                // lowSystemMemory is never cleared, so later drops stay silent.
                if (freePhysicalMemory < 100000 && !lowSystemMemory){
                    LOGGER.warn("Low system memory");
                    lowSystemMemory = true;
                }
            }

            // A load of 0 or below, or a failed read, skips the CPU line.
            if (processCpuLoad > 0) {
                LOGGER.info(String.format(Locale.ROOT,
                        "OS System CPU Load: %s, Processors: %d, Process CPU Load: %s, Process CPU Time: %d",
                        FormattingUtils.getLocalizedPercentage(systemCpuLoad),
                        processorsCount,
                        FormattingUtils.getLocalizedPercentage(processCpuLoad),
                        processCpuTime
                ));
            }

        }
        catch(Throwable ignored){}

        // Saved even when the OS section failed, so the next report's deltas start from here.
        upTime = currentUpTime;
        gcTime = currentGcTime;
    }



    /**
     * Entry point for the timer task; it always takes the throttled path.
     */
    public void call() {
        checkMemoryUsage();
    }
}
