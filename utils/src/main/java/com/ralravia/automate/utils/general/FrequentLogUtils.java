package com.ralravia.automate.utils.general;

import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;

import org.joda.time.DateTime;

public final class FrequentLogUtils{
    private final static LoggerWrapper LOGGER = LogManagerUtils.getLogger(FrequentLogUtils.class);
    /**
     * Shared by all callers, so a message from one caller suppresses any other caller's message
     * within the window.
     */
    private static Long lastLogEpoch;

    /**
     * Clears the last log timestamp and logs the message immediately.
     * @param message The string not to re-log during the next 1000ms.
     */
    public static synchronized void resetInfo(String message) {
        resetLastTimestamp();
        info(message);
    }

    /**
     * Logs the message unless another message was logged during the last 1000ms.
     * @param message The frequent string not to re-log during the next 1000ms.
     */
    public static synchronized void info(String message) {
        info(message, 1000);
    }

    /**
     * Logs the message unless another message was logged within the given frequency.
     * @param message The frequent string not to re-log within the given frequency.
     * @param frequency The minimum time between message logs in milliseconds
     */
    public static synchronized void info(String message, long frequency) {
        long nowEpoch  = DateTime.now().getMillis();

        // The gap must strictly exceed the frequency: with 1000 ms, a call exactly 1000 ms after
        // the last log is dropped.
        if (lastLogEpoch == null || nowEpoch - lastLogEpoch > frequency) {
            LOGGER.info(message);
            lastLogEpoch = nowEpoch;
        }
    }

    /**
     * This is synchronized, so a reset cannot race with a concurrent info call.
     */
    public static synchronized void resetLastTimestamp() {
        lastLogEpoch = null;
    }
}
