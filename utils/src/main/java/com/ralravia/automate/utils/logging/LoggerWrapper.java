/*
 * Wraps a log4j logger and passes every message text through FormattingUtils.encodeForLog. For
 * calls that carry a Throwable, it logs the full stack only when that stack differs from the one
 * last stored under the same message text. Repeats are logged as the message with a (^) suffix and
 * no Throwable. The shared map and day marker reset when the day of year changes. error(Throwable)
 * skips both the encoding and the repeat check.
 */
package com.ralravia.automate.utils.logging;

import com.ralravia.automate.utils.general.FormattingUtils;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.log4j.Logger;
import org.joda.time.DateTime;

public class LoggerWrapper {
    private Logger logger;
    private LinkedHashMap<String, String> recentErrors;
    private AtomicInteger recentErrorsDay;

    public LoggerWrapper(Logger logger, LinkedHashMap<String, String> recentErrors, AtomicInteger recentErrorsDay) {
        this.logger = logger;
        this.recentErrors = recentErrors;
        this.recentErrorsDay = recentErrorsDay;
    }

    public void info(String s) {
        logger.info(FormattingUtils.encodeForLog(s));
    }

    /**
     * Synchronized on the map shared by every wrapper, so calls from different loggers are
     * serialized against each other.
     */
    private boolean isStackNew(final String messageType, final Throwable t) {
      synchronized (recentErrors) {
        // If a day has passed, clear the errors and note the new day.
        if (recentErrorsDay.get() != (DateTime.now().getDayOfYear())) {
            logger.info("Clearing logging cache");
            // Days of year run from 1 to 366, so the initial marker of 0 never matches and the
            // first call always clears the map.
            recentErrorsDay.set(DateTime.now().getDayOfYear());
            recentErrors.clear();
        }

        // Convert the stack trace to a unique identifier
        String currentStackTrace = ExceptionUtils.getStackTrace(t);
        // Lookups are keyed by message text. Two different messages with the same stack are both
        // logged in full, and one message alternating between two stacks logs each stack in full
        // every time.
        String previousStackTrace = recentErrors.get(messageType);

        // If the stack trace is the same, return false
        if (previousStackTrace != null && previousStackTrace.equals(currentStackTrace)) {
            return false;
        }

        // Save the error information and return true.
        recentErrors.put(DateTime.now().getMillis() + "", "test");
        // Together with the timestamp entry just added, each new stack can add two entries toward
        // the cap.
        recentErrors.put(messageType, currentStackTrace);

        try {
            // Eviction removes from the head of the insertion-ordered map. A message key re-put
            // with a new stack keeps its original position and can be evicted before newer keys.
            while (recentErrors.size() > LogManagerUtils.BUFFER_SIZE) {
                logger.debug("LOGGING - Removing element from buffer with size " + recentErrors.size());
                Iterator<Map.Entry<String, String>> iterator = recentErrors.entrySet().iterator();
                iterator.next();
                iterator.remove();
            }
        } catch (Exception e){
            logger.warn("Cannot remove element from exception buffer");
        }

        return true;
      }
    }

    public void info(String s, Throwable t) {
        if (isStackNew(s, t)) {
            logger.info(FormattingUtils.encodeForLog(s), t);
        } else {
            logger.info(FormattingUtils.encodeForLog(s) + " (^)");
        }
    }

    public void warn(String s) {
        logger.warn(FormattingUtils.encodeForLog(s));
    }

    public void warn(String s, Throwable t) {
        if (isStackNew(s, t)) {
            logger.warn(FormattingUtils.encodeForLog(s), t);
        } else {
            logger.warn(FormattingUtils.encodeForLog(s) + " (^)");
        }
    }

    public void error(String s) {
        logger.error(FormattingUtils.encodeForLog(s));
    }

    public void error(Throwable t) {

        logger.error(t);
    }

    public void error(String s, Throwable t) {
        if (isStackNew(s, t)) {
            logger.error(FormattingUtils.encodeForLog(s), t);
        } else {
            logger.error(FormattingUtils.encodeForLog(s) + " (^)");
        }
    }

    public void debug(String s) {
        logger.debug(FormattingUtils.encodeForLog(s));
    }

    public void debug(String s, Throwable t) {
        // The repeat check runs before log4j tests the level, so even a disabled debug call stores
        // its stack in the shared map. The trace variant behaves the same way.
        if (isStackNew(s, t)) {
            logger.debug(FormattingUtils.encodeForLog(s), t);
        } else {
            logger.debug(FormattingUtils.encodeForLog(s) + " (^)");
        }
    }

    public boolean isDebugEnabled() {
        return logger.isDebugEnabled();
    }

    public void trace(String s) {
        logger.trace(FormattingUtils.encodeForLog(s));
    }

    public void trace(String s, Throwable t) {
        if (isStackNew(s, t)) {
            logger.trace(FormattingUtils.encodeForLog(s), t);
        } else {
            logger.trace(FormattingUtils.encodeForLog(s) + " (^)");
        }
    }

    public boolean isTraceEnabled() {
        return logger.isTraceEnabled();
    }
}
