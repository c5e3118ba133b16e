/*
 * Moves execution logs and operation mime type stats of inactive jobs out of the jobs store, using
 * one producer thread and a configurable number of consumer threads joined by a bounded queue. The
 * producer lists job ids for each component, skips those the active-job predicate reports as
 * active, and blocks on put while the queue is full. Consumers hand each task to the migrator.
 * When the producer ends, it offers one poison pill per consumer, waits on a latch for the
 * consumers to exit and logs totals. stop() sets a flag that both sides check between tasks.
 */
package com.ralravia.automate.scheduler.workers;

import com.ralravia.automate.scheduler.SchedulerApplication;
import com.ralravia.automate.scheduler.utils.JobArchiveMigrator;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;

import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Predicate;

public class ArchiveMigrationWorker {
    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(ArchiveMigrationWorker.class);

    /**
     * Bounds memory: once 1000 tasks are pending, put in queueInactive blocks the producer until a
     * consumer takes one.
     */
    private static final int QUEUE_CAPACITY = 1000;
    private static final long POISON_PILL_TIMEOUT_SECONDS = 60L;

    private enum Component { EXECUTION_LOG, MIME_TYPE_STATS }

    private static final class MigrationTask {
        private final String jobId;
        private final Component component;

        private MigrationTask(String jobId, Component component) {
            this.jobId = jobId;
            this.component = component;
        }
    }

    /**
     * Sentinel compared by identity in consume; its null fields are not read because that check
     * comes before dispatch.
     */
    private static final MigrationTask POISON_PILL = new MigrationTask(null, null);

    private final SchedulerApplication schedulerApplication;
    private final JobArchiveMigrator migrator;
    private final Predicate<String> activeJobCheck;
    private final int consumerCount;
    private final boolean verbose;

    private final BlockingQueue<MigrationTask> queue = new ArrayBlockingQueue<>(QUEUE_CAPACITY);
    private final AtomicLong migratedCount = new AtomicLong();
    private final AtomicLong queuedCount = new AtomicLong();
    private final AtomicLong skippedActiveCount = new AtomicLong();
    /**
     * Volatile so that the flag set by stop() on a caller thread is seen by the producer and
     * consumer threads without locking.
     */
    private volatile boolean stopped = false;

    public ArchiveMigrationWorker(
            SchedulerApplication schedulerApplication,
            JobArchiveMigrator migrator,
            Predicate<String> activeJobCheck,
            int consumerCount) {
        this.schedulerApplication = schedulerApplication;
        this.migrator = migrator;
        this.activeJobCheck = activeJobCheck;
        // Zero or negative counts become 1, so at least one consumer is started and the latch and
        // pill counts are never zero.
        this.consumerCount = Math.max(1, consumerCount);
        this.verbose = migrator.isVerbose();
    }

    public void start() {
        // When the archive store and the jobs store are the same there is nothing to move, so no
        // threads are started.
        if (!migrator.isArchiveSeparate()) {
            LOGGER.info("[archive-migration] jobs archive store is the jobs store, skipping archive migration");
            return;
        }

        LOGGER.info("[archive-migration] starting with " + consumerCount
            + " consumer thread(s), queue capacity " + QUEUE_CAPACITY
            + ", verbose logging " + (verbose ? "enabled" : "disabled"));
        // Each consumer counts down in a finally block, so the latch still reaches zero if consume
        // throws.
        CountDownLatch consumersFinished = new CountDownLatch(consumerCount);
        for (int i = 0; i < consumerCount; i++) {
            final int consumerIndex = i;
            Thread consumer = new Thread(() -> {
                try {
                    consume(consumerIndex);
                } finally {
                    consumersFinished.countDown();
                }
            });
            consumer.setName("archive-migration-consumer-" + i);
            // Daemon threads do not keep the JVM alive if shutdown begins mid-migration.
            consumer.setDaemon(true);
            consumer.start();
        }

        Thread producer = new Thread(() -> {
            long startedAt = System.currentTimeMillis();
            try {
                produce();
            } catch (InterruptedException ie) {
                // The return happens only after the finally block has run, so pills are still
                // offered but the completion log below is skipped.
                Thread.currentThread().interrupt();
                return;
            } catch (Exception e) {
                LOGGER.error("[archive-migration] producer failed", e);
            } finally {
                if (verbose) {
                    LOGGER.info("[archive-migration] producer finished after queueing "
                        + queuedCount.get() + " task(s) and skipping "
                        + skippedActiveCount.get() + " active job(s), signalling consumers");
                }
                // Pills are queued after every real task the producer put, and the queue is FIFO,
                // so consumers finish the queued work before they reach a pill.
                drainSignal();
            }

            try {
                // Blocks until every consumer has counted down. migratedCount counts only
                // successful moves, so the log can read e.g. "95 of 100" when five tasks failed.
                consumersFinished.await();
                LOGGER.info("[archive-migration] completed, moved components for "
                    + migratedCount.get() + " of " + queuedCount.get()
                    + " queued job component(s) in "
                    + (System.currentTimeMillis() - startedAt) + " ms");
            } catch (InterruptedException ie) {
                Thread.currentThread().interrupt();
            }
        });
        producer.setName("archive-migration-producer");
        producer.setDaemon(true);
        producer.start();
    }

    public void stop() {
        LOGGER.info("[archive-migration] stop requested, " + queue.size() + " task(s) still queued");
        stopped = true;
    }

    /**
     * Execution logs are enumerated and queued in full before mime stats are listed, so a job with
     * both components is queued twice, once per component.
     */
    private void produce() throws InterruptedException {
        long enumerateStartedAt = System.currentTimeMillis();
        List<String> executionLogJobIds = schedulerApplication.getJobsDao().getJobExecutionLogJobIds();
        LOGGER.info("[archive-migration] detected " + executionLogJobIds.size()
            + " non-archived job(s) with Execution Logs"
            + " (enumerated in " + (System.currentTimeMillis() - enumerateStartedAt) + " ms)");
        queueInactive(executionLogJobIds, Component.EXECUTION_LOG);

        enumerateStartedAt = System.currentTimeMillis();
        List<String> mimeStatsJobIds = schedulerApplication.getJobsDao().getOperationMimeTypeStatsJobId();
        LOGGER.info("[archive-migration] detected " + mimeStatsJobIds.size()
            + " non-archived job(s) with Operation Mime Stats"
            + " (enumerated in " + (System.currentTimeMillis() - enumerateStartedAt) + " ms)");
        queueInactive(mimeStatsJobIds, Component.MIME_TYPE_STATS);
    }

    private void queueInactive(List<String> jobIds, Component component) throws InterruptedException {
        if (jobIds == null) {
            return;
        }
        for (String jobId : jobIds) {
            // Checked once per job id. After stop() this loop returns, then produce calls it again
            // for mime stats, and that call returns on its first id.
            if (stopped || Thread.currentThread().isInterrupted()) {
                LOGGER.info("[archive-migration] producer stopping early, " + component + " enumeration abandoned");
                return;
            }
            if (activeJobCheck.test(jobId)) {
                skippedActiveCount.incrementAndGet();
                if (verbose) {
                    LOGGER.info("[archive-migration] job " + jobId + " is still active, leaving "
                        + component + " in the jobs store");
                }
                continue;
            }
            // For logging only; put below blocks whether or not this message is written.
            if (verbose && queue.remainingCapacity() == 0) {
                LOGGER.info("[archive-migration] queue is full, producer waiting for consumers before queueing job "
                    + jobId);
            }
            queue.put(new MigrationTask(jobId, component));
            queuedCount.incrementAndGet();
            if (verbose) {
                LOGGER.info("[archive-migration] queued " + component + " for job " + jobId
                    + ", queue depth " + queue.size() + "/" + QUEUE_CAPACITY);
            }
        }
    }

    private void consume(int consumerIndex) {
        long handled = 0;
        while (true) {
            MigrationTask task;
            try {
                task = queue.take();
            } catch (InterruptedException ie) {
                Thread.currentThread().interrupt();
                return;
            }
            // Checked only after take returns, so a stopped consumer waits for the next task or
            // pill before exiting. Tasks still queued at that point stay unmigrated.
            if (task == POISON_PILL || stopped) {
                if (verbose) {
                    LOGGER.info("[archive-migration] consumer " + consumerIndex + " exiting after handling "
                        + handled + " task(s)");
                }
                return;
            }
            try {
                if (task.component == Component.EXECUTION_LOG) {
                    migrator.migrateExecutionLog(task.jobId);
                } else {
                    migrator.migrateOperationMimeStats(task.jobId);
                }
                handled++;
                migratedCount.incrementAndGet();
            } catch (Exception e) {
                LOGGER.error("[archive-migration] consumer " + consumerIndex
                    + " cannot migrate " + task.component + " for job " + task.jobId, e);
            }
        }
    }

    private void drainSignal() {
        // One pill per consumer, because each consumer exits on the first pill it takes; with 4
        // consumers, 4 pills are offered.
        for (int i = 0; i < consumerCount; i++) {
            try {
                // Waits up to 60 seconds for free space; on a timeout or an interrupt, the
                // remaining pills are not sent.
                if (!queue.offer(POISON_PILL, POISON_PILL_TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
                    return;
                }
            } catch (InterruptedException ie) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }
}
