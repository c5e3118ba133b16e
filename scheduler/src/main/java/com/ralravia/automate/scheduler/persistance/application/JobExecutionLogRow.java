/*
 * Holds, in final fields, a database row id together with its JobExecutionLog, so callers such as
 * the archive migrator can page through and delete log lines past a known row.
 */
package com.ralravia.automate.scheduler.persistance.application;

import com.ralravia.automate.utils.models.api.job.JobExecutionLog;

public class JobExecutionLogRow {

    private final long id;
    private final JobExecutionLog log;

    public JobExecutionLogRow(long id, JobExecutionLog log) {
        this.id = id;
        this.log = log;
    }

    public long getId() {
        return id;
    }

    public JobExecutionLog getLog() {
        return log;
    }
}
