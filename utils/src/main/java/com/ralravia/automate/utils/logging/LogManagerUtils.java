/*
 * Creates log4j-backed LoggerWrapper instances that all share one map of recent stack traces and
 * one day marker, so repeat suppression works across every class's logger. BUFFER_SIZE caps the
 * size of that map.
 */
package com.ralravia.automate.utils.logging;

import java.util.LinkedHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class LogManagerUtils {

    public static final int BUFFER_SIZE = 100;

    private static LinkedHashMap<String, String> recentErrors = new LinkedHashMap<>();
    private static AtomicInteger recentErrorsDay = new AtomicInteger(0);

    public static LoggerWrapper getLogger(Class c){
        Logger logger = LogManager.getLogger(c);

        return new LoggerWrapper(logger, recentErrors, recentErrorsDay);
    }
}
