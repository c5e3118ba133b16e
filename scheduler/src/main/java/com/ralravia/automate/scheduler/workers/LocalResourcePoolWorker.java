/*
 * Runs on a timer to manage one resource pool's engines. Each run first tops up every running job
 * that lacks workers by joining the pool's standby remote-role engines. Then, if the pool is
 * active, it scores the standby main-role engines, keeps the best one for each execution mode and
 * bootstraps at most one queued job onto a matching engine. Both passes skip servers that are
 * syncing the user data dir or are in maintenance. The worker-agent-only flag on an engine is
 * shared state: joinRemoteEngines and manageWork set it, and getCurrentAssignedWorkerCount counts
 * only engines that have it set.
 */
package com.ralravia.automate.scheduler.workers;

import com.ralravia.automate.scheduler.SchedulerApplication;
import com.ralravia.automate.scheduler.resources.ResourcePoolResource;
import com.ralravia.automate.utils.exceptions.ServerException;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.models.api.engine.EngineRole;
import com.ralravia.automate.utils.models.api.engine.EngineStatus;
import com.ralravia.automate.utils.models.api.server.MaintenanceStatus;
import com.ralravia.automate.utils.models.internal.engine.EngineModel;
import com.ralravia.automate.utils.models.internal.job.BootstrappableJob;
import com.ralravia.automate.utils.models.internal.job.JobDetailsModel;
import com.ralravia.automate.utils.models.internal.job.RemoteWorkersSpecModel;
import com.ralravia.automate.utils.models.internal.resourcepool.ResourcePoolModel;
import com.ralravia.automate.utils.workflow.ExecutionMode;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class LocalResourcePoolWorker extends ResourcePoolWorker {
  private final static LoggerWrapper LOGGER = LogManagerUtils.getLogger(LocalResourcePoolWorker.class);

  /**
   * Stops the shared timer so manageWork is no longer run after the pool is deleted.
   */
  @Override
  public void onBeforeDelete() throws IllegalStateException {
    timer.cancel();
  }

  /**
   * True as soon as one engine is assigned to this pool with the remote role, whether or not that
   * engine is available.
   */
  @Override
  public boolean getUsingRemoteWorkers() {
    return getEngineIds(EngineRole.REMOTE).size() > 0;
  }

  public LocalResourcePoolWorker(SchedulerApplication schedulerApplication, ResourcePoolResource resourcePoolResource, ResourcePoolModel resourcePool) {
    super(schedulerApplication, resourcePoolResource, resourcePool);
    // Schedules this worker itself as the timer task, so the first manageWork run waits for the
    // bootstrap delay and later runs repeat at the pool interval, both taken from the
    // configuration.
    this.timer.schedule(this,
            schedulerApplication.getConfiguration().getResourcePoolBootstrapDelay(),
            schedulerApplication.getConfiguration().getResourcePoolInterval());
  }

  /**
   * Joins standby remote engines of this resource pool to the given job until its worker count is covered.
   */
  void joinRemoteEngines(JobDetailsModel runningJob) {
    // The deficit is the job's maximum worker count minus the workers already given by flagged
    // remote engines. For example, a maximum of 8 with 2 assigned leaves 6 to fill.
    int totalWorkerCount = schedulerApplication.getJobResource().getJobMaxWorkerCount(runningJob);
    int currentRemoteWorkerPoolSize = getCurrentAssignedWorkerCount(runningJob);

    int requiredWorkers = totalWorkerCount - currentRemoteWorkerPoolSize;
    if (requiredWorkers <= 0) {
      return;
    }

    Set<String> remoteEngines = getEngineIds(EngineRole.REMOTE);

    for (ServerWorker serverWorker : schedulerApplication.getServerResource().getServerWorkers().values()) {
      if (serverWorker.isUserDataDirSyncActive() || serverWorker.getModel().getMaintenanceStatus() != MaintenanceStatus.NONE)
        continue;

      for (EngineModel engineModel : serverWorker.getEngineModels()) {
        if (remoteEngines.contains(engineModel.getId()) // Engine must be assigned to this resource pool
                && engineModel.getStatus() == EngineStatus.STANDBY && requiredWorkers > 0) { // Engine must be available
          try {
            // The flag is set before the join so that getCurrentAssignedWorkerCount counts this
            // engine for the job.
            engineModel.setWorkerAgentOnly(true);
            serverWorker.joinRemoteJob(engineModel.getId(), runningJob);
            // The deficit can go below zero. A need of 3 met by an engine with 4 target workers
            // leaves -1, which ends further joins.
            requiredWorkers -= engineModel.getTargetNuixWorkers();
          } catch (Exception e) {
            // A failed join is only logged and its workers are not subtracted, so a later standby
            // engine can still cover the deficit.
            LOGGER.info(engineModel + " cannot join remote " + runningJob.getSettings());
          }
        }
      }
    }


    // Waiting happens only when the joins covered the deficit. Otherwise the method returns and
    // the next timer run tries again.
    if (requiredWorkers <= 0) {
      // Wait until the joined engines are assigned to the job
      int iteration = 0;
      int assignedWorkerCount = 0;
      // Polls every 100 ms and gives up after 300 polls, which is about the 30 seconds in the log.
      // The count is read before each sleep, so the exit test uses a value that is 100 ms old.
      do {
        if (iteration == 300) {
          LOGGER.error("Failed to add remote engine to job after trying for 30 seconds");
          return;
        }

        assignedWorkerCount = getCurrentAssignedWorkerCount(runningJob);

        try {
          Thread.sleep(100);
        } catch (InterruptedException e) {
          LOGGER.error("");
        }
        iteration++;
      } while (totalWorkerCount - assignedWorkerCount > 0);
    }
  }

  /**
   * Gets the count of workers of the remote engines assigned to the given job.
   */
  public int getCurrentAssignedWorkerCount(JobDetailsModel runningJob) {
    // Sums the target workers of remote-role engines of this pool that are flagged
    // worker-agent-only and are running or bootstrapping this job. Engines on syncing or
    // maintenance servers are not counted even if they work on the job.
    int currentRemoteWorkerPoolSize = 0;
    Set<String> remoteEngines = getEngineIds(EngineRole.REMOTE);
    for (ServerWorker serverWorker : schedulerApplication.getServerResource().getServerWorkers().values()) {
      if (serverWorker.isUserDataDirSyncActive() || serverWorker.getModel().getMaintenanceStatus() != MaintenanceStatus.NONE)
        continue;

      for (EngineModel engineModel : serverWorker.getEngineModels()) {
        if (!remoteEngines.contains(engineModel.getId())) // Engine must be assigned to this resource pool
          continue;

        // The null checks keep idle engines, which have no running or bootstrapping job id, from
        // matching.
        boolean engineRunningCurrentJob = engineModel.getRunningJobId() != null && engineModel.getRunningJobId().equals(runningJob.getSettings().getId());
        boolean engineBootstrappingCurrentJob = engineModel.getBootstrappingJobId() != null && engineModel.getBootstrappingJobId().equals(runningJob.getSettings().getId());
        if (engineModel.getWorkerAgentOnly() && (engineRunningCurrentJob || engineBootstrappingCurrentJob)) {
          currentRemoteWorkerPoolSize += engineModel.getTargetNuixWorkers();
        }
      }
    }
    return currentRemoteWorkerPoolSize;
  }

  @Override
  protected void manageWork() {
    List<JobDetailsModel> runningJobs = getRunningJobs();
    // The remote top-up runs before the active check, so running jobs still receive remote workers
    // while the pool is inactive.
    for (JobDetailsModel runningJob : runningJobs) {
      if (schedulerApplication.getJobResource().jobHasUnfulfilledWorkers(runningJob))
        joinRemoteEngines(runningJob);
    }

    // A null active flag counts as inactive.
    if (model.getActive() == null || !model.getActive()) {
      return;
    }

    // Maps each standby main-role engine to a score, where a lower score is better.
    Map<EngineModel, Integer> candidateEngineIds = new HashMap<>();
    Set<String> resourcePoolEngineIds = getEngineIds(EngineRole.MAIN);

    try {
      for (ServerWorker serverWorker : schedulerApplication.getServerResource().getServerWorkers().values()) {
        if (serverWorker.isUserDataDirSyncActive() || serverWorker.getModel().getMaintenanceStatus() != MaintenanceStatus.NONE)
          continue;

        // Counts running engines across the whole server, including engines of other pools, to
        // spread load between servers.
        int serverRunningEngines = 0;
        for (EngineModel engineModel : serverWorker.getEngineModels()) {
          if (engineModel.getStatus() == EngineStatus.RUNNING)
            serverRunningEngines++;
        }
        for (EngineModel engineModel : serverWorker.getEngineModels()) {
          if (!resourcePoolEngineIds.contains(engineModel.getId())) // Engine must be assigned to this resource pool
            continue;

          if (engineModel.getStatus() == EngineStatus.STANDBY) // Engine must be available
            candidateEngineIds.put(engineModel, -100 * engineModel.getPriority().getInt() + serverRunningEngines); // Higher priority first, then fewer running engines on the server
        }
      }

      Map<ExecutionMode, EngineModel> candidateEngineWithExecutionMode = new HashMap<>();
      Map<ExecutionMode, ServerWorker> candidateServerWorkerWithExecutionMode = new HashMap<>();

      if (candidateEngineIds.size() == 0) {
        if (LOGGER.isDebugEnabled()) {
          LOGGER.debug(model + " - No engine is available");
        }
      } else {

        for (ExecutionMode executionMode : ExecutionMode.values()) {

          // Filters to engines that support this mode and sorts by ascending score into an
          // insertion-ordered map, so the first key is the best candidate. Equal scores keep
          // HashMap iteration order. The merge function never runs because the keys are already
          // unique.
          LinkedHashMap<EngineModel, Integer> sortedCandidateEngineIds = candidateEngineIds.entrySet().stream()
                  .filter(engineModelIntegerEntry -> engineModelIntegerEntry.getKey().getSupportedExecutionMode().equals(executionMode))
                  .sorted(Map.Entry.comparingByValue())
                  .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue,
                          (e1, e2) -> e2, LinkedHashMap::new));

          if (sortedCandidateEngineIds.size() > 0) {
            EngineModel candidateEngine = sortedCandidateEngineIds.keySet().iterator().next(); // Best candidate is first with biggest priority and less server engines running
            candidateEngineWithExecutionMode.put(executionMode, candidateEngine);

            if (LOGGER.isDebugEnabled()) {
              LOGGER.debug(model + " - " + executionMode + " - Best available candidate " + candidateEngine);
            }

            ServerWorker candidateServerWorker = null;
            // Looks up the server worker that hosts the chosen engine by matching the engine's
            // server id.
            for (ServerWorker serverWorker : schedulerApplication.getServerResource().getServerWorkers().values()) {
              if (serverWorker.getModel().getId().equals(candidateEngine.getServerId())) {
                candidateServerWorker = serverWorker;
                candidateServerWorkerWithExecutionMode.put(executionMode, candidateServerWorker);
              }
            }

          }

        }

        BootstrappableJob bootstrappableJob = null;
        try {
          // Only modes that have a candidate engine are passed. Any failure is logged and treated
          // the same as having no queued job.
          bootstrappableJob = schedulerApplication.getJobResource().getNotStartedJobForResourcePool(model.getId(), true, candidateEngineWithExecutionMode.keySet());
        }catch (Exception e){
          LOGGER.error("Cannot get bootstrappable Job", e);
        }

        if (bootstrappableJob == null) {
          if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(model + " - No jobs are queued to this resource pool");
          }
        } else {
          EngineModel candidateEngine = null;
          ServerWorker candidateServerWorker = null;
          ExecutionMode jobExecutionMode = bootstrappableJob.getJobModel().getExecutionMode();

          candidateEngine = candidateEngineWithExecutionMode.get(jobExecutionMode);
          candidateServerWorker = candidateServerWorkerWithExecutionMode.get(jobExecutionMode);

          // An AUTOMATE_NATIVE job with no native candidate falls back to the best AUTOMATE_NUIX
          // engine.
          if( candidateEngine == null && jobExecutionMode.equals(ExecutionMode.AUTOMATE_NATIVE) ){
            // Fall back to a Nuix engine when no native engine is available
            candidateEngine = candidateEngineWithExecutionMode.get(ExecutionMode.AUTOMATE_NUIX);
            candidateServerWorker = candidateServerWorkerWithExecutionMode.get(ExecutionMode.AUTOMATE_NUIX);
          }

          if (candidateEngine != null) {
            LOGGER.info(model + " - Bootstrapping " + bootstrappableJob.getJobModel() + " to " + candidateEngine);
            try {
              // Stamps the state change time in UTC milliseconds and the chosen engine on the job
              // before the object names are resolved and the job is sent.
              bootstrappableJob.getJobModel().setLastStateChangedDate(new DateTime(DateTimeZone.UTC).getMillis());
              bootstrappableJob.getJobModel().setEngineId(candidateEngine.getId());

              resolveObjectNames(candidateServerWorker, bootstrappableJob.getJobModel(), candidateEngine);

              // Clearing the flag marks the engine as a main engine, so
              // getCurrentAssignedWorkerCount does not count it as a remote worker.
              candidateEngine.setWorkerAgentOnly(false);

              // A pool with no remote engines gives the job an empty remote workers spec.
              if (!getUsingRemoteWorkers())
                bootstrappableJob.getJobModel().setRemoteWorkersSpec(new RemoteWorkersSpecModel());
              candidateServerWorker.bootstrapJob(candidateEngine.getId(), bootstrappableJob);
            } catch (ServerException e) {
              LOGGER.error(model + " Cannot send " + bootstrappableJob.getJobModel() + " to " + candidateEngine, e);
              // When the send fails, the job's bootstrap state is cleared and its names are
              // resolved again.
              schedulerApplication.getJobResource().clearJobBootstrapState(bootstrappableJob.getJobModel().getId());
              schedulerApplication.getJobResource().resolveJobNames(bootstrappableJob.getJobModel());
            }
          } else {
            if (LOGGER.isDebugEnabled()) {
              LOGGER.debug(model + " - Candidate engine is null");
            }
          }
        }
      }
    } catch (Exception e) {
      // Any other failure ends this run. It is logged at warn and, with debug enabled, logged
      // again at debug, and the next timer run starts over.
      LOGGER.warn("Cannot scan for server engines", e);
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug("Cannot scan for server engines", e);
      }
    }
  }

}
