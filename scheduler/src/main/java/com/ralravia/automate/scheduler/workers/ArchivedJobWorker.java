/*
 * Purges archived jobs older than a configured retention period. It asks the archive DAO for
 * archived job IDs against a cutoff time and logs each ID. It then removes execution logs, MIME
 * type statistics and, last, job details for that set, logging each count. Nothing here schedules
 * it, so it runs only when a caller puts it on a timer or calls run.
 */
package com.ralravia.automate.scheduler.workers;

import com.ralravia.automate.scheduler.SchedulerApplication;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.models.internal.job.JobState;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Set;
import java.util.TimerTask;

public class ArchivedJobWorker extends TimerTask
{
    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(ArchivedJobWorker.class);
    private SchedulerApplication schedulerApplication;
    private final long archivedJobRetentionDays;

    public ArchivedJobWorker (SchedulerApplication schedulerApplication) {
        this.schedulerApplication = schedulerApplication;
        // Read once at construction; later configuration changes do not reach this instance.
        archivedJobRetentionDays = schedulerApplication.getConfiguration().getArchivedJobRetentionDays();
    }

    @Override
    public void run() {
        // Cutoff in epoch milliseconds: with 30 retention days it is the current instant minus 30
        // days.
        long retentionDay = Instant.now().minus(archivedJobRetentionDays, ChronoUnit.DAYS).toEpochMilli();
        Set<String> archivedJobIds = schedulerApplication.getJobsArchiveDao().getJobsForDateState(retentionDay, JobState.ARCHIVED);
        // A null or empty result skips all three removals and their logging.
        if (archivedJobIds != null && !archivedJobIds.isEmpty()) {
            for (String jobId : archivedJobIds) {
                LOGGER.info("Deleting archived job with ID: "+jobId);
            }

            int jobExecutionLogResult = schedulerApplication.getJobsArchiveDao().removeJobExecutionLogs(archivedJobIds);
            LOGGER.info("Deleted " + jobExecutionLogResult + " execution logs");

            int jobOperationMimeTypeStatsResult = schedulerApplication.getJobsArchiveDao().removeJobMimeTypeStats(archivedJobIds);
            LOGGER.info("Deleted " + jobOperationMimeTypeStatsResult + " operation mime type stats");

            int jobResult = schedulerApplication.getJobsArchiveDao().removeJobDetails(archivedJobIds);
            LOGGER.info("Deleted " + jobResult + " archived job");
        }
    }
}
