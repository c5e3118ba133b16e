package com.ralravia.automate.scheduler.resources;
import com.ralravia.automate.scheduler.SchedulerApplication;
import com.ralravia.automate.scheduler.workers.ArchivedJobWorker;
import com.ralravia.automate.scheduler.workers.JobWorker;
import com.ralravia.automate.utils.general.InternationalizationUtils;
import com.ralravia.automate.utils.general.UidUtils;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.models.api.job.JobExecutionLog;
import com.ralravia.automate.utils.models.api.job.JobFilter;
import com.ralravia.automate.utils.models.api.job.JobOperationMimeTypeStats;
import com.ralravia.automate.utils.models.api.job.Parameter;
import com.ralravia.automate.utils.models.internal.job.BootstrappableJob;
import com.ralravia.automate.utils.models.internal.job.JobDetailsCacheModel;
import com.ralravia.automate.utils.models.internal.job.JobDetailsModel;
import com.ralravia.automate.utils.models.internal.job.JobModel;
import com.ralravia.automate.utils.models.internal.job.JobState;
import com.ralravia.automate.utils.models.internal.logging.RunningLogEventsModel;
import com.ralravia.automate.utils.utilization.Client;
import com.ralravia.automate.utils.utilization.Engine;
import com.ralravia.automate.utils.utilization.ExecutionProfile;
import com.ralravia.automate.utils.utilization.Job;
import com.ralravia.automate.utils.utilization.JobStart;
import com.ralravia.automate.utils.utilization.Library;
import com.ralravia.automate.utils.utilization.Matter;
import com.ralravia.automate.utils.utilization.ResourcePool;
import com.ralravia.automate.utils.utilization.Server;
import com.ralravia.automate.utils.utilization.UtilizationRecords;
import com.ralravia.automate.utils.utilization.Workflow;
import com.ralravia.automate.utils.workflow.ExecutionMode;
import com.ralravia.automate.utils.workflow.ExecutionState;
import com.ralravia.automate.utils.workflow.LogLevel;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.concurrent.ConcurrentHashMap;
import javax.ws.rs.Consumes;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * REST Resource that manages operations related to job queue items.
 */
@Path("/v1/scheduler/jobs")
@Produces({ MediaType.APPLICATION_JSON})
@Consumes({ MediaType.APPLICATION_JSON})
public class JobResource {
	private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(JobResource.class);
	private final InternationalizationUtils iu = InternationalizationUtils.getInstance("SchedulerText");
	private final SchedulerApplication schedulerApplication;

	/**
	 * Holds jobs in the backlog. They're waiting to be processed and assigned to an engine.
	 */
	private final Map<String, JobDetailsModel> backlogJobsDetails;

	/**
	 * Holds jobs that have some processed identified as having been completed. They may be in an error or cancelled or successful state.
	 */
	private final Map<String, JobDetailsModel> finishedJobsDetails;

	/**
	 * Holds the last cached details of running jobs.
	 */
	private final Map<String, JobDetailsCacheModel> runningJobsCachedDetails;

	/**
	 * Holds timestamp of jobs last DAO update.
	 */
	private final Map<String, Long> lastJobDaoUpdatesMs;

	/**
	 * Holds last logs of the jobs.
	 */
	private final Map<String, RunningLogEventsModel> jobRunningLogs;

	/**
	 * Holds the job filter of each session.
	 */
	private final Map<String, JobFilter> sessionsFilter;

	/**
	 * Track the utilization records of a started job with the licence session.
	 *
	 * @param jobStart aggregated job that started
	 */
	private void licenseServerUtilizationUpdateJob(final JobStart jobStart) {
		Client client;
		Library library;
		Matter matter;
		Server server;
		Engine engine;
		Workflow workflow;
		ExecutionProfile executionProfile;
		ResourcePool resourcePool;
		Job job;

		boolean hasUtilizationData;

		UtilizationRecords utilizationRecords;

		utilizationRecords = new UtilizationRecords();
		utilizationRecords.setId(UidUtils.getRandom());

		hasUtilizationData = false;

		client = jobStart.getClient();
		if (client != null) {
			final Set<Client> clients = new HashSet<>();
			utilizationRecords.setClients(clients);
			clients.add(client);
			hasUtilizationData = true;
		}

		matter = jobStart.getMatter();
		if (matter != null) {
			final Set<Matter> matters = new HashSet<>();
			utilizationRecords.setMatters(matters);
			matters.add(matter);
			hasUtilizationData = true;
		}

		library = jobStart.getLibrary();
		if (library != null) {
			final Set<Library> libraries = new HashSet<>();
			utilizationRecords.setLibraries(libraries);
			libraries.add(library);
			hasUtilizationData = true;
		}

		workflow = jobStart.getWorkflow();
		if (workflow != null) {
			final Set<Workflow> workflows= new HashSet<>();
			utilizationRecords.setWorkflows(workflows);
			workflows.add(workflow);
			hasUtilizationData = true;
		}

		server = jobStart.getServer();
		if (server != null) {
			final Set<Server> servers = new HashSet<>();
			utilizationRecords.setServers(servers);
			servers.add(server);
			hasUtilizationData = true;
		}

		engine = jobStart.getEngine();
		if (engine != null) {
			final Set<Engine> engines = new HashSet<>();
			utilizationRecords.setEngines(engines);
			engines.add(engine);
			hasUtilizationData = true;
		}

		resourcePool = jobStart.getResourcePool();
		if (resourcePool != null) {
			final Set<ResourcePool> resourcePools = new HashSet<>();
			utilizationRecords.setResourcePools(resourcePools);
			resourcePools.add(resourcePool);
			hasUtilizationData = true;
		}

		executionProfile = jobStart.getExecutionProfile();
		if (executionProfile != null) {
			final Set<ExecutionProfile> executionProfiles = new HashSet<>();
			utilizationRecords.setExecutionProfiles(executionProfiles);
			executionProfiles.add(executionProfile);
			hasUtilizationData = true;
		}

		if (hasUtilizationData) {
			schedulerApplication.getAutomateLicenceResource().getLicenceSession().tryTrackUtilizationRecordsAsync(utilizationRecords);
		}

		// The job itself is tracked in a separate record keyed by the job id
		job = jobStart.getJob();
		if (job != null) {
			utilizationRecords = new UtilizationRecords();
			utilizationRecords.setId(UidUtils.getRandom());
			// The job record takes the job id as its id, replacing the random id set on the line
			// above, so repeated starts of one job share a record id.
			utilizationRecords.setId(job.getJobId());

			final Set<Job> jobs = new HashSet<>();
			utilizationRecords.setJobs(jobs);
			jobs.add(job);
			schedulerApplication.getAutomateLicenceResource().getLicenceSession().tryTrackUtilizationRecordsAsync(utilizationRecords);
		}
	}

	private void utilizationUpdateJob(final JobDetailsModel jobDetailsModel, final boolean isJobStarting, final boolean firstOccurence) {
		JobStart jobStart = getProcessingJobDetails(jobDetailsModel, isJobStarting);
		// On any occurrence after the first, job parameters are emptied so they are only reported
		// once per job.
		if (!firstOccurence && jobStart.getJob() != null) {
			jobStart.getJob().setJobParameters(new HashMap<>());
		}
		localUtilizationUpdateJob(jobStart);
		licenseServerUtilizationUpdateJob(jobStart);
	}

	private void handleJobEngineStoppedResponding(final JobDetailsModel jobDetailsModel) {
		jobDetailsModel.getSettings().setExecutionState(ExecutionState.ERROR);
		final String error = iu.getString("JobResource.EngineStoppedResponding");
		String jobError = jobDetailsModel.getSettings().getError();
		// A null error is treated as empty so the new message can be appended; an existing error
		// gets ", " before the added text.
		if (jobError == null) {
			jobError = "";
		}
		if (jobError.length() > 0) {
			jobError += ", ";
		}
		jobError += error;
		jobDetailsModel.getSettings().setError(jobError);
		// A newline entry is written before the error entry so the error starts on its own line in
		// the execution log.
		schedulerApplication.getJobsDao().addExecutionLog(jobDetailsModel.getSettings().getId(), LogLevel.EXECUTION.name(), DateTime.now(DateTimeZone.UTC).getMillis(), "\n".getBytes(StandardCharsets.UTF_8));
		schedulerApplication.getJobsDao().addExecutionLog(jobDetailsModel.getSettings().getId(), LogLevel.ERROR.name(), DateTime.now(DateTimeZone.UTC).getMillis(), error.getBytes(StandardCharsets.UTF_8));
		putFinishedJob(jobDetailsModel, "N/A");
	}

	public void removeJobFilterForSession(final String sessionId) {
		if (sessionId != null) {
			sessionsFilter.remove(sessionId);
		}
	}

	public JobResource(final SchedulerApplication schedulerApplication) {
		this.schedulerApplication = schedulerApplication;
		backlogJobsDetails = new ConcurrentHashMap<>();
		finishedJobsDetails = new ConcurrentHashMap<>();
		runningJobsCachedDetails = new ConcurrentHashMap<>();
		lastJobDaoUpdatesMs = new ConcurrentHashMap<>();
		jobRunningLogs = new ConcurrentHashMap<>();
		// Unlike the other maps this is a plain HashMap and is not safe for concurrent access.
		sessionsFilter = new HashMap<>();

		// Stored jobs are loaded in the order finished, running, backlog, because each later pass
		// drops entries already claimed by an earlier one.
		List<JobDetailsModel> storedJobsDetails = schedulerApplication.getJobsDao().getJobDetails(JobState.FINISHED);
		for (JobDetailsModel jobDetailsModel : storedJobsDetails) {
			boolean jobModified;
			try {
				schedulerApplication.getLibraryResource().getLibraryWorkflow(jobDetailsModel.getSettings().getLibraryWorkflowId());
				// Looking up the library workflow first means a job whose workflow cannot be
				// resolved is skipped and not loaded into memory.
				jobModified = jobDetailsModel.getSettings().clearSensitiveValues();
			} catch (Exception e) {
				LOGGER.warn("Cannot handle previous job "  + jobDetailsModel, e);
				continue;
			}

			// If sensitive values were cleared from the job, save it again
			if (jobModified) {
				schedulerApplication.getJobsDao().updateJobDetails(jobDetailsModel, JobState.FINISHED);
				LOGGER.info("Removed " + jobDetailsModel.getSettings() + " saved state");
			}

			try {
				finishedJobsDetails.put(jobDetailsModel.getSettings().getId(), jobDetailsModel);
			} catch (Exception e) {
				LOGGER.warn("Cannot handle previous jobs "  + jobDetailsModel, e);
			}
		}

		storedJobsDetails = schedulerApplication.getJobsDao().getJobDetails(JobState.RUNNING);
		for (JobDetailsModel jobDetailsModel : storedJobsDetails) {
			try {
				// A job stored as both finished and running keeps only the finished entry; the
				// stale running row is deleted.
				if (finishedJobsDetails.containsKey(jobDetailsModel.getSettings().getId())) {
					schedulerApplication.getJobsDao().removeJobDetails(jobDetailsModel.getSettings().getId(), JobState.RUNNING);
				} else {
					// Running jobs restored at start get the current time as their cache
					// timestamp.
					runningJobsCachedDetails.put(jobDetailsModel.getSettings().getId(), new JobDetailsCacheModel(new DateTime(DateTimeZone.UTC).getMillis(), jobDetailsModel));
				}
			} catch (Exception e) {
				LOGGER.warn("Cannot handle previous jobs "  + jobDetailsModel, e);
			}
		}

		storedJobsDetails = schedulerApplication.getJobsDao().getJobDetails(JobState.BACKLOG);
		for (JobDetailsModel jobDetailsModel : storedJobsDetails) {
			try {
				// A backlog row is deleted when the job is already known as finished or running.
				if (finishedJobsDetails.containsKey(jobDetailsModel.getSettings().getId()) || runningJobsCachedDetails.containsKey(jobDetailsModel.getSettings().getId())) {
					schedulerApplication.getJobsDao().removeJobDetails(jobDetailsModel.getSettings().getId(), JobState.BACKLOG);
				} else {
					// A cancelled backlog job is treated as finished, not queued again.
					if (jobDetailsModel.getSettings() != null && jobDetailsModel.getSettings().getExecutionState().equals(ExecutionState.CANCELLED)) {
						finishedJobsDetails.put(jobDetailsModel.getSettings().getId(), jobDetailsModel);
					} else {
						backlogJobsDetails.put(jobDetailsModel.getSettings().getId(), jobDetailsModel);
					}
				}
			} catch (Exception e) {
				LOGGER.warn("Cannot handle previous jobs "  + jobDetailsModel, e);
			}
		}

		/*
		 * If the DAO we have is not the Archive DAO then migrate some completed job components to the archive.
		 */
		migrateJobComponentsToArchive();

		final JobWorker jobWorker = new JobWorker(schedulerApplication, this);
		// Daemon timers do not keep the JVM alive on shutdown; the first run is immediate (delay
		// 0).
		final Timer timer = new Timer(true);
		// Run the job worker at the configured interval
		timer.schedule(jobWorker, 0, schedulerApplication.getConfiguration().getJobWorkerInterval());

		if (schedulerApplication.getConfiguration().isArchivedJobCleanupEnabled()) {
			LOGGER.info("Starting Archived Job Worker");
			final ArchivedJobWorker archivedJobWorker = new ArchivedJobWorker(schedulerApplication);
			final Timer archivedJobTime = new Timer(true);
			archivedJobTime.schedule(archivedJobWorker, 0, schedulerApplication.getConfiguration().getArchivedJobCleanupInterval());
		}
	}

	private void migrateJobComponentsToArchive() {
		// Reference comparison: when both getters return the same DAO there is nowhere to migrate
		// to, so nothing runs.
		if (schedulerApplication.getJobsDao() != schedulerApplication.getJobsArchiveDao()) {
			List<String> jobIds = schedulerApplication.getJobsDao().getJobExecutionLogJobIds();
			LOGGER.info("Detected "+jobIds.size()+" non-archived job(s) with Execution Logs");
			for (String jobId : jobIds) {
				// Jobs still held in the backlog, finished or running maps keep their logs in the
				// main DAO; only jobs absent from all three are moved.
				boolean jobIsActive = backlogJobsDetails.containsKey(jobId);
				if (finishedJobsDetails.containsKey(jobId)) jobIsActive = true;
				if (runningJobsCachedDetails.containsKey(jobId)) jobIsActive = true;
				if (!jobIsActive) migrateJobExecutionLogToArchive(jobId);
			}

			jobIds = schedulerApplication.getJobsDao().getOperationMimeTypeStatsJobId();
			LOGGER.info("Detected "+jobIds.size()+" job(s) with Execution Logs");
			for (String jobId : jobIds) {
				boolean jobIsActive = backlogJobsDetails.containsKey(jobId);
				if (finishedJobsDetails.containsKey(jobId)) jobIsActive = true;
				if (runningJobsCachedDetails.containsKey(jobId)) jobIsActive = true;
				if (!jobIsActive) migrateJobOperationMimeStats(jobId);
			}
		}
	}

	private void migrateJobExecutionLogToArchive(final String jobId) {
		if (schedulerApplication.getJobsDao() != schedulerApplication.getJobsArchiveDao()) {
			try {
				LOGGER.info("Moving Execution Logs for job " + jobId + " to archive");
				final List<JobExecutionLog> executionLog = schedulerApplication.getJobsDao().getJobExecutionLog(jobId);
				// Logs are copied into the archive before they are deleted from the main DAO.
				final int[] results = schedulerApplication.getJobsArchiveDao().addJobExecutionLogs(executionLog, jobId);
				schedulerApplication.getJobsDao().deleteJobLogsForJobId(jobId);
				final long movedLogsCount = schedulerApplication.getJobsArchiveDao().getJobExecutionLogCount(jobId);
				// A zero count after the delete means the archive copy did not land, so the
				// in-memory list is written again; the main DAO copy is already gone at this
				// point.
				if (movedLogsCount == 0) {
					LOGGER.warn("Execution Logs not found in archive after moving, re-inserting");
					schedulerApplication.getJobsArchiveDao().addJobExecutionLogs(executionLog, jobId);
				}
				LOGGER.info("Moved " + results.length + " log lines");
			} catch (Exception e) {
				LOGGER.error("Cannot move execution logs", e);
			}
		}
	}

	private void migrateJobOperationMimeStats(final String jobId) {
		if (schedulerApplication.getJobsDao() != schedulerApplication.getJobsArchiveDao()) {
			try {
				LOGGER.info("Moving Operation Mime Stats job " + jobId + " to archive");
				final JobOperationMimeTypeStats operationMimeStats = schedulerApplication.getJobsDao().getJobOperationMimeTypeStats(jobId);

				if (operationMimeStats != null) {
					// Stats are added to the archive first and deleted from the main DAO second,
					// mirroring the execution log move.
					schedulerApplication.getJobsArchiveDao().addJobOperationsMimeTypeStats(operationMimeStats);
					schedulerApplication.getJobsDao().deleteJobOperationsMimeTypeStats(jobId);
					LOGGER.info("Moved " + operationMimeStats.getMimeTypeStats().size() + " operation Mime Stats");
					final JobOperationMimeTypeStats movedOperationMimeStats = schedulerApplication.getJobsArchiveDao().getJobOperationMimeTypeStats(jobId);
					// A null read-back after the delete triggers one re-insert from the copy held
					// in memory.
					if (movedOperationMimeStats == null) {
						LOGGER.warn("Mime Stats not found in archive after moving, re-inserting");
						schedulerApplication.getJobsArchiveDao().addJobOperationsMimeTypeStats(operationMimeStats);
					}
				} else {
					LOGGER.info("Job does not Mime Stats");
				}
			} catch (Exception e) {
				LOGGER.error("Cannot move Mime Stats", e);
			}
		}
	}

	public void clearJobBootstrapState(final String jobId) {
		// Locks on this instance so the check and reset of bootstrap state cannot interleave with
		// other synchronized work on the same resource.
		synchronized (this) {
			final JobDetailsModel candidate = backlogJobsDetails.get(jobId);
			if (candidate == null) {
				LOGGER.error("Cannot clear job " + jobId + " bootstrap state because job does not exist anymore");
			} else if (candidate.getSettings().getBootstrap() != true) {
				LOGGER.error("Cannot clear job " + jobId + " bootstrap state because job is not in bootstraping state");
			} else {
				// Clears the engine and server assignment and both locks so the job returns to an
				// unassigned backlog state and can be picked again.
				candidate.getSettings().setBootstrap(false);
				candidate.getSettings().setEngineId(null);
				candidate.getSettings().setEngineName(null);
				candidate.getSettings().setServerId(null);
				candidate.getSettings().setServerName(null);
				candidate.getSettings().setParameterLock(false);
				candidate.getSettings().setMatterLock(false);
				schedulerApplication.getJobsDao().updateJobDetails(candidate, JobState.BACKLOG);
			}
		}
	}

	// A backlog job counts as initializing once it has a non-empty engine id, so it is grouped
	// with running jobs for lock checks.
	private List<JobModel> getRunningOrInitializingJobs() {
		List<JobModel> runningOrInitializingJobs = new ArrayList<>();
		for (JobDetailsCacheModel jobDetailsCacheModel : runningJobsCachedDetails.values()) {
			runningOrInitializingJobs.add(jobDetailsCacheModel.getJobDetailsModel().getSettings());
		}
		for (JobDetailsModel jobDetailsModel : backlogJobsDetails.values()) {
			if (jobDetailsModel.getSettings().getEngineId() != null && jobDetailsModel.getSettings().getEngineId().length() > 0) {
				runningOrInitializingJobs.add(jobDetailsModel.getSettings());
			}
		}
		return runningOrInitializingJobs;
	}

	private Set<String> getActiveParameterLocks(final List<JobModel> runningOrInitializingJobs) {
		Set<String> activeLocks = new HashSet<>();
		for (JobModel runningOrInitializingJob : runningOrInitializingJobs) {
			for (Parameter parameterModel : runningOrInitializingJob.getSessionParameters()) {
				// Only locked parameters with a non-empty value take part; the lock key is
				// "name:value", so for example a parameter "case" with value "A1" gives "case:A1".
				if (parameterModel.isLock() && parameterModel.getValue() != null && parameterModel.getValue().length() > 0) {
					activeLocks.add(parameterModel.getName() + ":" + parameterModel.getValue());
				}
			}
		}
		return activeLocks;
	}

	public void setJobRunningLog(final String jobId, final RunningLogEventsModel runningLog) {
		jobRunningLogs.put(jobId, runningLog);
	}

	private Set<String> getSynchronizedMatterIds(final List<JobModel> runningOrInitializingJobs) {
		Set<String> activeSynchronizedMatterIds = new HashSet<>();
		for (JobModel runningOrInitializingJob : runningOrInitializingJobs) {
			final String runningMatterId = runningOrInitializingJob.getMatterId();
			final com.ralravia.automate.utils.models.api.client.Matter runningMatter = schedulerApplication.getClientResource().getMatter(runningMatterId);
			// A matter is synchronized if its own flag is true or the configuration turns on
			// synchronization for all matters; a null matter flag counts as false.
			if (runningMatter != null && ((runningMatter.getSynchronizeJobs() != null && runningMatter.getSynchronizeJobs()) || schedulerApplication.getConfiguration().getSynchronizeJobsOnAllMatters())) {
				activeSynchronizedMatterIds.add(runningMatterId);
			}
		}
		return activeSynchronizedMatterIds;
	}

	public BootstrappableJob getNotStartedJobForResourcePool(final String resourcePoolId, final boolean markAsBootstrapped) {
		// The two-argument form allows every ExecutionMode.
		Set<ExecutionMode> executionModes = new HashSet<>();
		executionModes.addAll(Arrays.asList(ExecutionMode.values()));
		return getNotStartedJobForResourcePool(resourcePoolId, markAsBootstrapped, executionModes);
	}
}
