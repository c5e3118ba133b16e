package com.ralravia.automate.scheduler.utils;

import com.ralravia.automate.scheduler.SchedulerApplication;
import com.ralravia.automate.scheduler.persistance.application.ApplicationDao;
import com.ralravia.automate.scheduler.persistance.application.JobExecutionLogRow;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.models.api.job.JobExecutionLog;
import com.ralravia.automate.utils.models.api.job.JobOperationMimeTypeStats;

import java.util.ArrayList;
import java.util.List;

/**
 * Moves finished Job Components from the main database to a separate
 * Job Archive database. When the archive is not separate, every migration
 * method returns immediately.
 */
public class JobArchiveMigrator {

    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(JobArchiveMigrator.class);
    private final SchedulerApplication schedulerApplication;
    private final boolean verbose;
    private final int batchSize;

    /**
     * A configured batch size below 1 is raised to 1 so the batch loop always advances.
     */
    public JobArchiveMigrator(SchedulerApplication schedulerApplication) {
        this.schedulerApplication = schedulerApplication;
        this.verbose = schedulerApplication.getConfiguration().isArchiveMigrationVerboseLogging();
        this.batchSize = Math.max(1, schedulerApplication.getConfiguration().getArchiveMigrationBatchSize());
    }

    /**
     * Runs the given action while holding the same exclusive lock used to
     * serialize archive writes.
     */
    public void runExclusively(Runnable action) {
        // Locks on the archive DAO object itself, the same monitor the migration methods hold, so
        // the action cannot interleave with a batch.
        synchronized (schedulerApplication.getJobsArchiveDao()) {
            action.run();
        }
    }

    /*
        Returns true if the Job Archive uses a different database than
        the main Jobs database, else false.
     */
    public boolean isArchiveSeparate() {
        // Compares DAO identity, not database settings: only distinct DAO objects count as a
        // separate archive.
        return schedulerApplication.getJobsDao() != schedulerApplication.getJobsArchiveDao();
    }

    public boolean isVerbose() {
        return verbose;
    }

    /**
     * Moves the Execution Log and the Operation summary
     * ({@code JobOperationMimeTypeStats}) of one finished Job into the Job
     * Archive and deletes them from the main database.
     */
    public void migrateJobComponents(String jobId) {
        migrateExecutionLog(jobId);
        migrateOperationMimeStats(jobId);
    }

    /**
     * Moves the Execution Log of one finished Job into the Job Archive in
     * batches and deletes every batch from the main database right away.
     */
    public void migrateExecutionLog(String jobId) {
        if (!isArchiveSeparate()) {
            return;
        }
        ApplicationDao jobsDao = schedulerApplication.getJobsDao();
        ApplicationDao archiveDao = schedulerApplication.getJobsArchiveDao();
        try {
            long jobStartedAt = System.currentTimeMillis();
            if (verbose) {
                LOGGER.info("[archive-migration] job " + jobId + " starting Execution Log migration"
                        + ", batch size " + batchSize);
            }
            // Lines are read in batches ordered by row id; each batch is
            // written to the archive and deleted from the main database while
            // the archive lock is held. The row id cursor moves past every
            // migrated batch.
            long cursorId = 0;
            long movedCount = 0;
            int batchNumber = 0;
            int batchRows;
            // Stops on an empty batch or on one smaller than batchSize. A final batch of exactly
            // batchSize rows costs one extra query that comes back empty.
            do {
                long batchStartedAt = System.currentTimeMillis();
                long batchMaxId;
                int deleted;
                // Read, archive write and source delete happen under one lock, so nothing else
                // writes to the archive between them.
                synchronized (archiveDao) {
                    List<JobExecutionLogRow> batch = jobsDao.getJobExecutionLogRowBatch(jobId, cursorId, batchSize);
                    if (batch == null || batch.isEmpty()) {
                        break;
                    }
                    batchNumber++;
                    batchRows = batch.size();
                    // Relies on the DAO returning rows in ascending id order; the last row then
                    // holds the highest id in the batch.
                    batchMaxId = batch.get(batchRows - 1).getId();
                    List<JobExecutionLog> logs = new ArrayList<JobExecutionLog>(batchRows);
                    for (JobExecutionLogRow row : batch) {
                        logs.add(row.getLog());
                    }
                    int written = archiveDao.addJobExecutionLogs(logs, jobId).length;
                    // A partial write returns before any delete, so the whole batch stays in the
                    // main database. Rows the archive did accept may then be written again on a
                    // retry.
                    if (written != batchRows) {
                        LOGGER.error("[archive-migration] job " + jobId + " archive accepted "
                                + written + " of " + batchRows
                                + " Execution Log line(s) in batch " + batchNumber
                                + ", leaving source rows in place for retry");
                        return;
                    }
                    // Only a fully stored batch leaves the main database.
                    deleted = jobsDao.deleteJobExecutionLogUpToId(jobId, batchMaxId);
                    movedCount += written;
                }
                if (verbose) {
                    LOGGER.info("[archive-migration] job " + jobId + " batch " + batchNumber
                            + ": moved " + batchRows + " row(s) up to id " + batchMaxId
                            + ", deleted " + deleted + " source row(s)"
                            + ", running total " + movedCount + " row(s)"
                            + ", batch took " + (System.currentTimeMillis() - batchStartedAt) + " ms");
                }
                // The next read starts after this id, so rows already moved are not read again.
                cursorId = batchMaxId;
            } while (batchRows >= batchSize);
            if (movedCount > 0) {
                LOGGER.info("[archive-migration] job " + jobId + " moved " + movedCount
                        + " log line(s) in " + batchNumber + " batch(es)"
                        + ", took " + (System.currentTimeMillis() - jobStartedAt) + " ms");
            } else if (verbose) {
                LOGGER.info("[archive-migration] job " + jobId + " had no Execution Logs to move");
            }
        } catch (Exception e) {
            LOGGER.error("[archive-migration] job " + jobId + " cannot move execution logs", e);
        }
    }

    /**
     * Moves the Operation summary ({@code JobOperationMimeTypeStats}) of one
     * finished Job into the Job Archive and deletes it from the main
     * database once it can be read back from the archive.
     */
    public void migrateOperationMimeStats(String jobId) {
        if (!isArchiveSeparate()) {
            return;
        }
        ApplicationDao jobsDao = schedulerApplication.getJobsDao();
        ApplicationDao archiveDao = schedulerApplication.getJobsArchiveDao();
        try {
            synchronized (archiveDao) {
                JobOperationMimeTypeStats operationMimeStats = jobsDao.getJobOperationMimeTypeStats(jobId);
                if (operationMimeStats == null) {
                    if (verbose) {
                        LOGGER.info("[archive-migration] job " + jobId + " had no Operation Mime Stats to move");
                    }
                    return;
                }
                // A null mime type list counts as zero only for the log message; the object is
                // archived either way.
                int statCount = operationMimeStats.getMimeTypeStats() == null ? 0 : operationMimeStats.getMimeTypeStats().size();
                if (verbose) {
                    LOGGER.info("[archive-migration] job " + jobId + " writing " + statCount
                            + " Operation Mime Stat(s) to archive");
                }
                archiveDao.addJobOperationsMimeTypeStats(operationMimeStats);
                // Reading the row back from the archive decides whether the source row can be
                // deleted. The stats object is written whole, so no count check is made.
                if (archiveDao.getJobOperationMimeTypeStats(jobId) == null) {
                    LOGGER.error("[archive-migration] job " + jobId + " Mime Stats not found in archive after writing, leaving source row in place for retry");
                    return;
                }
                jobsDao.deleteJobOperationsMimeTypeStats(jobId);
                LOGGER.info("[archive-migration] job " + jobId + " moved " + statCount + " operation Mime Stat(s)");
            }
        } catch (Exception e) {
            LOGGER.error("[archive-migration] job " + jobId + " cannot move Mime Stats", e);
        }
    }
}
