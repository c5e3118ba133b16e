package com.ralravia.automate.scheduler.resources;

import com.ralravia.automate.dropwizard.utils.security.bearer.BearerUser;
import com.ralravia.automate.scheduler.SchedulerApplication;
import com.ralravia.automate.scheduler.security.bearer.OfflineBearerUser;
import com.ralravia.automate.scheduler.security.bearer.OfflineUser;
import com.ralravia.automate.scheduler.security.bearer.SystemBearerUser;
import com.ralravia.automate.scheduler.workers.ServerWorker;
import com.ralravia.automate.utils.api.internal.permission.Permission;
import com.ralravia.automate.utils.general.InternationalizationUtils;
import com.ralravia.automate.utils.general.UidUtils;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.models.api.audit.AuditEvent;
import com.ralravia.automate.utils.models.api.job.Command;
import com.ralravia.automate.utils.models.api.job.JobCommand;
import com.ralravia.automate.utils.models.api.job.JobRequiredProfile;
import com.ralravia.automate.utils.models.api.job.Parameter;
import com.ralravia.automate.utils.models.internal.engine.EngineModel;
import com.ralravia.automate.utils.models.internal.event.EventType;
import com.ralravia.automate.utils.models.internal.job.JobDetailsCacheModel;
import com.ralravia.automate.utils.models.internal.job.JobDetailsModel;
import com.ralravia.automate.utils.models.internal.job.JobModel;
import com.ralravia.automate.utils.models.internal.job.JobQueueSortSettings;
import com.ralravia.automate.utils.workflow.ExecutionState;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import javax.ws.rs.Consumes;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

@Path("/v1/scheduler/jobs")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)

public class JobResource
{

	private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(JobResource.class);
	private final InternationalizationUtils iu = InternationalizationUtils.getInstance("SchedulerText");
	private final SchedulerApplication schedulerApplication;
	private final Map<String, JobDetailsModel> backlogJobsDetails;
	private final Map<String, JobDetailsModel> finishedJobsDetails;
	private final Map<String, JobDetailsCacheModel> runningJobsCachedDetails;
	
	// ***
	// *** Schedule Timer Hooks
	// ***
	
	public void submitStagingJobsWithAutoSubmit()
	{
		synchronized(this)
		{
			// Check for staging jobs that might need to be auto submitted
			for (JobDetailsModel jobDetailsModel : backlogJobsDetails.values())
			{
				// Only jobs still in staging are considered; a job with the CannotSubmit warning
				// is skipped until that warning is cleared, even after its auto-submit time.
				if (jobDetailsModel.getSettings().getInStaging())
				{
					// Get current time in milliseconds
					long millis = new DateTime(DateTimeZone.UTC).getMillis();
					// Check if we have reached the auto submission date
					if (jobDetailsModel.getSettings().getAutoSubmitOnDate() != null && jobDetailsModel.getSettings().getAutoSubmitOnDate() <= millis &&
						(jobDetailsModel.getSettings().getWarnings() == null || !jobDetailsModel.getSettings().getWarnings().contains(iu.getString("JobResource.Warnings.CannotSubmit"))))
					{
						// Auto submit the job by moving it to the backlog with the user who staged the job
						LOGGER.info("Auto-submitting " + jobDetailsModel);
						String jobStaggedByUserId = jobDetailsModel.getSettings().getStagedUserId();

						// With no staging user id, or a user the security DAO can no longer
						// resolve, the job stays in staging and is checked again on the next run.
						if(jobStaggedByUserId != null)
						{
							OfflineUser offlineUser = schedulerApplication.getSecurityDao().getOfflineUser(jobStaggedByUserId);

							if(offlineUser != null)
							{
								OfflineBearerUser user = new OfflineBearerUser(offlineUser);
								Response mobJobToBacklogResponse = sendProcessingJobCommand(user, null, null, jobDetailsModel.getSettings().getId(),
									new JobCommand(Command.MOVE_TO_BACKLOG));
								// A non-200 response throws out of the loop, so any staged jobs
								// after this one are not auto-submitted in this run.
								if (mobJobToBacklogResponse.getStatus() != 200)
								{
									throw new IllegalStateException(mobJobToBacklogResponse.getStatusInfo().getReasonPhrase());
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Archives finished jobs first by count and then by age, writing an audit event and firing a
	 * JOB_ARCHIVED webhook for each one. The remote address is only recorded in the audit events.
	 */
	public void archiveFinishedJobs(String remoteAddress)
	{
		// Locks on the archive DAO rather than on this resource, so archiving is serialized with
		// other users of that DAO but not with the staging auto-submit hook, which locks on this.
		synchronized(schedulerApplication.getJobsArchiveDao())
		{
			// If the finished list is greater than the archive max, move jobs until there are that many in the finished list.
			List<JobDetailsModel> finishedList = new ArrayList<>();
			finishedList.addAll(finishedJobsDetails.values());
			// Sorts newest first by last state change, so the oldest finished job is at the end of
			// the list; both loops below archive from the end and remove that entry, which keeps
			// finishedList aligned with the jobs still in finishedJobsDetails.
			finishedList.sort(Comparator.comparing(o1 -> -1 * o1.getSettings().getLastStateChangedDate()));

			int maxFinishedJobs = schedulerApplication.getConfiguration().getArchiveJobsPastCount();
			// A negative limit turns off count-based archiving; zero archives every finished job.
			if (maxFinishedJobs >= 0 && finishedJobsDetails.size() > maxFinishedJobs)
			{
				// Relies on archiveJob shrinking finishedJobsDetails by one on each pass, so the
				// loop ends when exactly maxFinishedJobs remain, e.g. 12 finished with a limit of
				// 10 archives the two oldest.
				while (finishedJobsDetails.size() > maxFinishedJobs)
				{
					JobDetailsModel lastFinishedJobDetails = finishedList.get(finishedList.size() - 1);
					DateTime lastChangedDateTime = new DateTime(lastFinishedJobDetails.getSettings().getLastStateChangedDate());
					LOGGER.info("Archiving #" + finishedList.size() + " " + lastFinishedJobDetails.getSettings() +
						" with last changed on " + lastChangedDateTime);
					// Add audit event
					schedulerApplication.getAuditLogDao().addAuditEvent(new AuditEvent(UidUtils.getRandom(), lastFinishedJobDetails.getSettings().getId(),
						new DateTime(DateTimeZone.UTC).getMillis(), "N/A", EventType.Type.JOB_ARCHIVED, "", remoteAddress));
					// Archive the job
					archiveJob(lastFinishedJobDetails.getSettings().getId());
					finishedList.remove(finishedList.size() - 1);
					com.ralravia.automate.utils.models.api.job.Job eventResult = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(new SystemBearerUser(),
							lastFinishedJobDetails.getSettings());
					schedulerApplication.getWebhookWorker().triggerEvent(EventType.Type.JOB_ARCHIVED, eventResult);
				}
			}
			
			// If the finished list has jobs that are older than the archive max age, move them to the job archive.
			long maxJobAge = schedulerApplication.getConfiguration().getArchiveJobsPastDuration();
			// A negative age turns off age-based archiving. This pass runs after the count pass,
			// so it only sees jobs that survived the count limit.
			if (maxJobAge >= 0)
			{
				// Stops at the first job younger than the age limit; because the list is sorted
				// newest first, every job left before it is younger too. The loop condition relies
				// on archiveJob removing the job from finishedJobsDetails, otherwise an empty
				// finishedList would throw on the get below.
				while (finishedJobsDetails.size() > 0)
				{
					JobDetailsModel lastFinishedJobDetails = finishedList.get(finishedList.size() - 1);
					long lastChangeMillis = new DateTime(lastFinishedJobDetails.getSettings().getLastStateChangedDate()).getMillis();
					long elapsedMillis = DateTime.now(DateTimeZone.UTC).getMillis() - lastChangeMillis;
					// Elapsed time is in milliseconds and the limit is compared in seconds, e.g.
					// 90,500 ms elapsed against a limit of 90 gives 90, which is not below 90, so
					// the job is archived.
					if (elapsedMillis / 1000 < maxJobAge)
					{
						break;
					}
					LOGGER.info("Archiving #" + finishedList.size() + " " + lastFinishedJobDetails.getSettings() +
						" with age " + elapsedMillis + " ms");
					// Add audit event
					schedulerApplication.getAuditLogDao().addAuditEvent(new AuditEvent(UidUtils.getRandom(), lastFinishedJobDetails.getSettings().getId(),
						new DateTime(DateTimeZone.UTC).getMillis(), "N/A", EventType.Type.JOB_ARCHIVED, "", remoteAddress));
					archiveJob(lastFinishedJobDetails.getSettings().getId());
					finishedList.remove(finishedList.size() - 1);
					com.ralravia.automate.utils.models.api.job.Job eventResult = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(new SystemBearerUser(),
							lastFinishedJobDetails.getSettings());
					schedulerApplication.getWebhookWorker().triggerEvent(EventType.Type.JOB_ARCHIVED, eventResult);
				}
			}
		}
	}

	// ***
	// *** User Interface Endpoints
	// ***
	
	private void sortList(List<JobDetailsModel> list, JobQueueSortSettings sortSettings)
	{
		if (list == null || sortSettings == null || sortSettings.getSortField() == null)
		{
			return;
		}

		switch (sortSettings.getSortField())
		{
			case SUBMISSION_DATE:
				list.sort(Comparator.comparing(o -> o.getSettings().getResubmittedDate()));
				break;
			case PRIORITY_SUBMISSION_DATE:
				// Higher priority comes first; jobs with equal priority are ordered by earliest
				// resubmission date.
				list.sort((o1, o2) -> {
					int priorityComparison = ((Integer) o2.getSettings().getPriority().getInt())
							.compareTo(o1.getSettings().getPriority().getInt());
					if (priorityComparison == 0)
						return o1.getSettings().getResubmittedDate().compareTo(o2.getSettings().getResubmittedDate());
					return priorityComparison;
				});
				break;
			case CHANGED_DATE:
				list.sort(Comparator.comparing(o -> o.getSettings().getLastStateChangedDate()));
				break;
			case PRIORITY_CHANGED_DATE:
				list.sort((o1, o2) -> {
					int priorityComparison = ((Integer) o2.getSettings().getPriority().getInt())
							.compareTo(o1.getSettings().getPriority().getInt());
					if (priorityComparison == 0)
						return o1.getSettings().getLastStateChangedDate().compareTo(o2.getSettings().getLastStateChangedDate());
					return priorityComparison;
				});
				break;
		}

		// Reversal is applied after the field sort, so for the priority orders it also puts the
		// lowest priority first.
		if (JobQueueSortSettings.Order.REVERSED.equals(sortSettings.getSortOrder()))
		{
			Collections.reverse(list);
		}
	}


	/**
	 * Builds the job list shown to one user: backlog jobs, then running jobs, then finished jobs,
	 * each sorted by that user's setting for its queue and filtered to jobs the user has VIEW
	 * permission on.
	 */
	public List<com.ralravia.automate.utils.models.api.job.Job> getJobsVisibleBy(BearerUser user)
	{
		// These will store all the jobs and their models
		List<com.ralravia.automate.utils.models.api.job.Job> results = new ArrayList<>();

		// Append backlog jobs
		List<JobDetailsModel> backLogList = new ArrayList<>();
		backLogList.addAll(backlogJobsDetails.values());
		JobQueueSortSettings sortSettings = (JobQueueSortSettings) schedulerApplication.getUserSettingsResource().getUserCategorySetting(
				user.getName(), "JOB_QUEUE_SORT", JobQueueSortSettings.Queue.BACKLOG.name(),
				JobQueueSortSettings.class);
		sortList(backLogList, sortSettings);

		List<JobModel> runningOrInitializedJobs = getRunningOrInitializingJobs();
		// Locks and synchronized matters are collected once from the running and initializing
		// jobs, and each backlog job is then checked against them.
		Set<String> activeLocks = getActiveParameterLocks(runningOrInitializedJobs);
		Set<String> activeSynchronizedMatterIds = getSynchronizedMatterIds(runningOrInitializedJobs);
		for (JobDetailsModel jobDetailsModel : backLogList)
		{
			JobModel jobModel = jobDetailsModel.getSettings();
			resolveJobNames((JobModel) jobModel);
			jobModel = new JobModel(jobDetailsModel.getSettings(), true, false);
			com.ralravia.automate.utils.models.api.job.Job result = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, jobModel);

			if (result.getUserPermissions().contains(Permission.VIEW))
			{
				// Lock flags are only worked out for backlog jobs not yet tied to an engine.
				if(jobDetailsModel.getSettings().getEngineId() == null || jobDetailsModel.getSettings().getEngineId().length() == 0)
				{
					for (Parameter parameterModel : jobDetailsModel.getSettings().getSessionParameters())
					{
						if (parameterModel.isLock())
						{
							if (parameterModel.getValue() != null && parameterModel.getValue().length() > 0)
							{
								// A lock is keyed by parameter name and value, e.g. name "X" with
								// value "7" gives "X:7". Empty values never block.
								String lockName = parameterModel.getName() + ":" + parameterModel.getValue();
								if (activeLocks.contains(lockName))
								{
									result.setParameterLock(true);
									break;
								}
							}
						}
					}

					String matterId = jobDetailsModel.getSettings().getMatterId();
					com.ralravia.automate.utils.models.api.client.Matter matter = schedulerApplication.getClientResource().getMatter(matterId);
					// A matter is synchronized if its own flag is set or the configuration
					// synchronizes all matters; a null matter never sets the matter lock.
					if (matter != null && ((matter.getSynchronizeJobs() != null && matter.getSynchronizeJobs()) ||
							schedulerApplication.getConfiguration().getSynchronizeJobsOnAllMatters()))
					{
						if (activeSynchronizedMatterIds.contains(matter.getId()))
						{
							result.setMatterLock(true);
						}
					}
				}

				if(result.getEngineId() != null)
				{
					EngineModel jobEngine = schedulerApplication.getSchedulerEnginesResource().getEngineFromId(result.getEngineId());
					result.setEngineHasWarnings(
					jobEngine != null &&
						jobEngine.getError() != null &&
						jobEngine.getError().length() > 0);
				}

				List<JobRequiredProfile> missingRequiredProfiles = getMissingRequiredProfiles(jobModel.getLibraryWorkflowId(), result.getExecutionProfileId());
				if(missingRequiredProfiles != null)
				{
					for (JobRequiredProfile profile : missingRequiredProfiles)
					{
						if(profile.getMissing())
						{
							result.setMissingRequiredProfiles(true);
							break;
						}
					}
				}

				resolveJobNames((com.ralravia.automate.utils.models.api.job.Job) result);

				results.add(result);
			}
		}

		// Append running jobs
		List<JobDetailsModel> cacheList = new ArrayList<>();
		for (String id : runningJobsCachedDetails.keySet())
		{
			JobDetailsCacheModel jobDetailsCacheModel = runningJobsCachedDetails.get(id);
			cacheList.add(jobDetailsCacheModel.getJobDetailsModel());

			// Check timeout
			long remainingMs = jobDetailsCacheModel.getCreationDate() + schedulerApplication.getConfiguration().getJobDisconnectedTimeout() -
					new DateTime(DateTimeZone.UTC).getMillis();
			boolean isStale = remainingMs <= 0;

			// Update the disconnected status
			if (isStale)
			{
				// Logs only on the transition into DISCONNECTED, so repeated calls do not log the
				// same disconnect again.
				if (jobDetailsCacheModel.getJobDetailsModel().getSettings().getExecutionState() != ExecutionState.DISCONNECTED)
				{
					String engineId = jobDetailsCacheModel.getJobDetailsModel().getSettings().getEngineId();
					LOGGER.error(jobDetailsCacheModel.getJobDetailsModel().getSettings().toString() +
						" on engine " + engineId +
						" got disconnected. Last status received at " + jobDetailsCacheModel.getCreationDate() +
						". Current time is " + new DateTime(DateTimeZone.UTC).getMillis() + ". ");

					String jobServerId = jobDetailsCacheModel.getJobDetailsModel().getSettings().getServerId();
					ServerWorker serverWorker = (ServerWorker) schedulerApplication.getServerResource().getServerWorkers().get(jobServerId);
					if (serverWorker != null)
					{
						serverWorker.logServerTimingInfo();
					}
				}
				jobDetailsCacheModel.getJobDetailsModel().getSettings().setExecutionState(ExecutionState.DISCONNECTED);
			}
			else
			{
				if (jobDetailsCacheModel.getJobDetailsModel().getSettings().getExecutionState() == ExecutionState.DISCONNECTED)
				{
					String engineId = jobDetailsCacheModel.getJobDetailsModel().getSettings().getEngineId();
					LOGGER.warn(jobDetailsCacheModel.getJobDetailsModel().getSettings().toString() +
						" on engine " + engineId +
						" reconnected.");
				}
				// A fresh status puts the job back to RUNNING unless it is pausing, stopping,
				// paused or stopped, so a reconnect does not undo a user's pause or stop.
				if (!jobDetailsCacheModel.getJobDetailsModel().getSettings().getExecutionState().equals(ExecutionState.PAUSING) &&
					!jobDetailsCacheModel.getJobDetailsModel().getSettings().getExecutionState().equals(ExecutionState.STOPPING) &&
					!jobDetailsCacheModel.getJobDetailsModel().getSettings().getExecutionState().equals(ExecutionState.PAUSED) &&
					!jobDetailsCacheModel.getJobDetailsModel().getSettings().getExecutionState().equals(ExecutionState.STOPPED))
				{
					jobDetailsCacheModel.getJobDetailsModel().getSettings().setExecutionState(ExecutionState.RUNNING);
				}
			}
		}
		sortSettings = (JobQueueSortSettings) schedulerApplication.getUserSettingsResource().getUserCategorySetting(
				user.getName(), "JOB_QUEUE_SORT", JobQueueSortSettings.Queue.RUNNING.name(),
				JobQueueSortSettings.class);
		sortList(cacheList, sortSettings);

		Set<EngineModel> engines = schedulerApplication.getSchedulerEnginesResource().getEngines();
		for (JobDetailsModel jobDetailsModel : cacheList)
		{
			// Confidential fields are kept for the submitter, the stager, or a user with
			// VIEW_SENSITIVE; for anyone else the copied model hides them.
			boolean userIsOwnerOrIgnoreConfidential = jobDetailsModel.getSettings().getSubmittedBy() != null
					&& jobDetailsModel.getSettings().getSubmittedBy().equals(user.getName());
			if (jobDetailsModel.getSettings().getStagedBy() != null
					&& jobDetailsModel.getSettings().getStagedBy().equals(user.getName()))
				userIsOwnerOrIgnoreConfidential = true;
			JobModel jobModel = jobDetailsModel.getSettings();
			com.ralravia.automate.utils.models.api.job.Job result = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user,
					jobModel);

			if (result.getUserPermissions().contains(Permission.VIEW_SENSITIVE))
				userIsOwnerOrIgnoreConfidential = true;

			jobModel = new JobModel(jobDetailsModel.getSettings(), true, !userIsOwnerOrIgnoreConfidential);

			List<String> workerAgentIds = new ArrayList<>();
			List<EngineModel> workerAgents = new ArrayList<>();
			for (EngineModel engineModel : engines)
			{
				if (engineModel.getWorkerAgentOnly() &&
					engineModel.getRunningJobId() != null &&
					engineModel.getRunningJobId().equals(jobModel.getId()))
					workerAgents.add(engineModel);
			}
			// Worker agents are sorted by name so the id list comes out in a stable order.
			workerAgents.sort(Comparator.comparing(EngineModel::getName));
			for (EngineModel workerAgent : workerAgents)
				workerAgentIds.add(workerAgent.getId());
			jobModel.setWorkerAgentIds(workerAgentIds);

			// Permissions are computed again on the copied model, which is the one returned to the
			// user.
			result = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, jobModel);
			if (result.getUserPermissions().contains(Permission.VIEW))
			{
				resolveJobNames((com.ralravia.automate.utils.models.api.job.Job) result);
				results.add((com.ralravia.automate.utils.models.api.job.Job) result);
			}
		}

		// Append finished jobs
		List<JobDetailsModel> finishedList = new ArrayList<>();
		finishedList.addAll(finishedJobsDetails.values());
		sortSettings = (JobQueueSortSettings) schedulerApplication.getUserSettingsResource().getUserCategorySetting(
				user.getName(), "JOB_QUEUE_SORT", JobQueueSortSettings.Queue.FINISHED.name(),
				JobQueueSortSettings.class);
		sortList(finishedList, sortSettings);

		for (JobDetailsModel jobDetailsModel : finishedList)
		{
			// A finished job cannot still be stopping or disconnected, so both states are shown as
			// ERROR. This writes to the stored model, not only to the returned copy.
			if (jobDetailsModel.getSettings().getExecutionState().equals(ExecutionState.STOPPING))
				jobDetailsModel.getSettings().setExecutionState(ExecutionState.ERROR);
			if (jobDetailsModel.getSettings().getExecutionState().equals(ExecutionState.DISCONNECTED))
				jobDetailsModel.getSettings().setExecutionState(ExecutionState.ERROR);
			
			boolean userIsOwnerOrIgnoreConfidential = jobDetailsModel.getSettings().getSubmittedBy() != null
					&& jobDetailsModel.getSettings().getSubmittedBy().equals(user.getName());
			if (jobDetailsModel.getSettings().getStagedBy() != null
					&& jobDetailsModel.getSettings().getStagedBy().equals(user.getName()))
				userIsOwnerOrIgnoreConfidential = true;
			JobModel jobModel = jobDetailsModel.getSettings();
			com.ralravia.automate.utils.models.api.job.Job result = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user,
					jobModel);
			if (result.getUserPermissions().contains(Permission.VIEW_SENSITIVE))
				userIsOwnerOrIgnoreConfidential = true;
			jobModel = new JobModel(jobDetailsModel.getSettings(), true, !userIsOwnerOrIgnoreConfidential);
			
			result = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, jobModel);
			if (result.getUserPermissions().contains(Permission.VIEW))
			{
				resolveJobNames((com.ralravia.automate.utils.models.api.job.Job) result);
				results.add((com.ralravia.automate.utils.models.api.job.Job) result);
			}
		}

		for (com.ralravia.automate.utils.models.api.job.Job jobModel : results)
		{
			// References to execution profiles or resource pools that no longer exist are cleared
			// on the returned jobs only.
			if(jobModel.getExecutionProfileId() != null &&
					schedulerApplication.getExecutionProfileResource().getExecutionProfile(jobModel.getExecutionProfileId()) == null)
			{
				jobModel.setExecutionProfileId(null);
			}

			if(jobModel.getResourcePoolId() != null &&
					schedulerApplication.getResourcePoolResource().getResourcePool(jobModel.getResourcePoolId()) == null)
			{
				jobModel.setResourcePoolId(null);
			}
			resolveJobUserComments(user, (com.ralravia.automate.utils.models.api.job.Job) jobModel);
		}
		return results;
	}

}
