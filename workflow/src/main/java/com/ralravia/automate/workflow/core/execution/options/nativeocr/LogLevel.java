package com.ralravia.automate.workflow.core.execution.options.nativeocr;

import com.ralravia.automate.utils.general.LocalizableEnumUtils;

/** Enum representing different log level options.
 *
 */
public enum LogLevel {
    /** Use this option to set the log level to ALL. */
    ALL,
    /** Use this option to set the log level to TRACE. */
    TRACE,
    /** Use this option to set the log level to DEBUG. */
    DEBUG,
    /** Use this option to set the log level to INFO. */
    INFO,
    /** Use this option to set the log level to WARN. */
    WARN,
    /** Use this option to set the log level to ERROR. */
    ERROR,
    /** Use this option to set the log level to FATAL. */
    FATAL,
    /** Use this option to set the log level to OFF. */
    OFF;

    /**
     * Constants run from most verbose (ALL) to none (OFF). Keep this order if ordinals are ever
     * compared.
     */
    @Override
    public String toString() {
        return LocalizableEnumUtils.getLocalizedString(this);
    }
}
