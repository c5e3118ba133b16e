/*
 * Periodically checks each engine of each server worker for a job stuck on an errored engine, and
 * shuts the engine down once its job init failure count reaches the configured threshold. For each
 * engine it finds the job from the running id, then the bootstrapping id, then the first
 * non-finished job whose settings name this engine. Engines that meet the error condition are
 * remembered in a set across runs. An engine that has left ERROR but is not yet RUNNING therefore
 * stays under watch.
 */
package com.ralravia.automate.scheduler.workers;

import com.ralravia.automate.scheduler.SchedulerApplication;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.models.api.engine.Command;
import com.ralravia.automate.utils.models.api.engine.EngineCommand;
import com.ralravia.automate.utils.models.api.engine.EngineStatus;
import com.ralravia.automate.utils.models.internal.engine.EngineModel;
import com.ralravia.automate.utils.models.internal.job.JobDetailsModel;

import java.util.HashSet;
import java.util.Set;
import java.util.TimerTask;

public class EngineErrorExecutionWorker extends TimerTask {

    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(EngineErrorExecutionWorker.class);

    private final SchedulerApplication schedulerApplication;
    /**
     * Read once at construction, so later configuration changes are not picked up by this
     * instance.
     */
    private final long initKillThreshold;

    /**
     * Holds engine ids. An id stays in the set until the engine is RUNNING, no longer qualifies,
     * or is shut down.
     */
    private final Set<String> engineErrorStartTimes = new HashSet<>();

    public EngineErrorExecutionWorker(final SchedulerApplication schedulerApplication) {
        this.schedulerApplication = schedulerApplication;
        this.initKillThreshold = schedulerApplication.getConfiguration().getEngineErrorJobInitAbortThreshold();
    }

    @Override
    public void run() {
        try {
            for (ServerWorker serverWorker : schedulerApplication.getServerResource().getServerWorkers().values()) {
                for (EngineModel engine : serverWorker.getEngineModels()) {
                    final String engineId = engine.getId();

                    String runningJobId = engine.getRunningJobId();

                    if (runningJobId == null) {
                        runningJobId = engine.getBootstrappingJobId();
                    }

                    if (runningJobId == null) {
                        find_job_using_engine:
                        for (JobDetailsModel jobDetailsModel : schedulerApplication.getJobResource().getNonFinishedJobs()) {
                            if (jobDetailsModel != null
                                && jobDetailsModel.getSettings() != null
                                && engineId.equals(jobDetailsModel.getSettings().getEngineId())) {
                                runningJobId = jobDetailsModel.getSettings().getId();
                                break find_job_using_engine;
                            }
                        }
                    }

                    // && binds tighter than ||, so an engine qualifies if it is in ERROR with a
                    // known job, or if it is already tracked and not RUNNING even when no job was
                    // found.
                    if (engine.getStatus() == EngineStatus.ERROR && runningJobId != null ||
                        engineErrorStartTimes.contains(engineId) && engine.getStatus() != EngineStatus.RUNNING) {
                        engineErrorStartTimes.add(engineId);

                        // With a threshold of 3, failure counts 0 to 2 keep the engine tracked
                        // without action, and at 3 it is shut down; a threshold of 0 or less shuts
                        // down any qualifying engine at once.
                        if (engine.getJobInitFailureCount() >= initKillThreshold) {
                            LOGGER.error("Engine " + engineId + " has reached the job init failure threshold of "
                                + initKillThreshold + ", killing job " + runningJobId);
                            if (runningJobId != null) {
                                // Skipped when no job was resolved; the SHUTDOWN command is still
                                // sent.
                                schedulerApplication.getJobResource().clearJobBootstrapState(runningJobId);
                            }
                            final EngineCommand killCommand = new EngineCommand();
                            killCommand.setCommand(Command.SHUTDOWN);
                            serverWorker.sendEngineCommand(engineId, killCommand);
                            // Removed so that the next run judges the engine afresh.
                            engineErrorStartTimes.remove(engineId);
                        }
                    } else {
                        // Engines that no longer qualify stop being tracked, so a later error
                        // starts the watch again.
                        engineErrorStartTimes.remove(engineId);
                    }
                }
            }
        } catch (Exception e) {
            // Any exception ends the whole pass, leaving the remaining engines unchecked until the
            // next run; it is logged rather than thrown out of run().
            LOGGER.error("Unexpected error", e);
        }
    }

    private void killWithDelay(final ServerWorker serverWorker, final String runningJobId, final String engineId, long errorDuration) {
    }
}
