/*
 * Kinds of SQL statement a timing row can be tagged with.
 */
package com.ralravia.automate.scheduler.utils.benchmark;

public enum SqlMethod {
    QUERY,
    UPDATE,
    BATCH,
    UNKNOWN
}
