/*
 * Lists the four actions a job accepts; they have no annotations, so by default they serialize as
 * PAUSE, CANCEL, RESUME and RESTART.
 */
package com.ralravia.automate.utils.ecc.responses.jobs;

public enum JobActionType {
    PAUSE,
    CANCEL,
    RESUME,
    RESTART
}
