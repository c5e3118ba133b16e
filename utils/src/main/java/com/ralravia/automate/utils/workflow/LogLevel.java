/*
 * Nine log levels; transient warnings are split into triggered and resolved.
 */
package com.ralravia.automate.utils.workflow;

public enum LogLevel {
    EXECUTION, INFO, LINK, WARNING, TRANSIENT_WARNING_TRIGGERED, TRANSIENT_WARNING_RESOLVED, NON_CRITICAL_ERROR, SOFT_ERROR, ERROR
}
