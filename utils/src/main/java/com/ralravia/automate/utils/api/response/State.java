/*
 * Six codes a Status can hold, UNKNOWN through MISSING.
 */
package com.ralravia.automate.utils.api.response;

/**
 * Status code
 *
 */
public enum State {
    UNKNOWN,
    INFO,
    OK,
    WARNING,
    ERROR,
    MISSING
}
