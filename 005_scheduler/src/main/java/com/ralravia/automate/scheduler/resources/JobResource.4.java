package com.ralravia.automate.scheduler.resources;

import com.ralravia.automate.scheduler.SchedulerApplication;
import com.ralravia.automate.scheduler.security.bearer.SystemBearerUser;
import com.ralravia.automate.scheduler.utils.WorkflowSerializationUtils;
import com.ralravia.automate.utils.general.InternationalizationUtils;
import com.ralravia.automate.utils.general.LocalizedEnum;
import com.ralravia.automate.utils.general.UidUtils;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.models.api.audit.AuditEvent;
import com.ralravia.automate.utils.models.api.dataset.DataRepository;
import com.ralravia.automate.utils.models.api.dataset.Dataset;
import com.ralravia.automate.utils.models.api.dataset.DatasetState;
import com.ralravia.automate.utils.models.api.job.JobErrors;
import com.ralravia.automate.utils.models.api.job.OperationStatus;
import com.ralravia.automate.utils.models.api.job.Parameter;
import com.ralravia.automate.utils.models.internal.engine.EngineModel;
import com.ralravia.automate.utils.models.internal.event.EventType;
import com.ralravia.automate.utils.models.internal.executionprofile.ExecutionProfileModel;
import com.ralravia.automate.utils.models.internal.job.JobDetailsCacheModel;
import com.ralravia.automate.utils.models.internal.job.JobDetailsModel;
import com.ralravia.automate.utils.models.internal.job.JobEvent;
import com.ralravia.automate.utils.models.internal.job.JobModel;
import com.ralravia.automate.utils.models.internal.job.JobState;
import com.ralravia.automate.utils.models.internal.logging.RunningLogEventsModel;
import com.ralravia.automate.utils.responsecache.CacheKey;
import com.ralravia.automate.utils.responsecache.ResponseCache;
import com.ralravia.automate.utils.workflow.ExecutionState;
import com.ralravia.automate.utils.workflow.ParameterType;
import com.ralravia.automate.utils.workflow.StaticParameter;
import com.ralravia.automate.workflow.core.execution.operations.ConfigureParametersOperation;
import com.ralravia.automate.workflow.core.execution.operations.Operation;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import javax.ws.rs.Consumes;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

@Path("/v1/scheduler/jobs")
@Produces("application/json")
@Consumes("application/json")
public class JobResource {
    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(JobResource.class);

    private final InternationalizationUtils iu = InternationalizationUtils.getInstance("SchedulerText");

    private final SchedulerApplication schedulerApplication;
    private final Map<String, JobDetailsModel> backlogJobsDetails;
    private final Map<String, JobDetailsModel> finishedJobsDetails;
    private final Map<String, JobDetailsCacheModel> runningJobsCachedDetails;
    private final Map<String, Long> lastJobDaoUpdatesMs;

    /**
     * Collects the values of session parameters marked as legal hold; the TreeSet drops duplicates
     * and keeps ids sorted.
     */
    private Set<String> getJobLegalHoldIds(JobModel candidate) {
        Set<String> legalHoldIds = new TreeSet<>();

        // Process dynamic parameters
        for (Parameter sessionParameter : candidate.getSessionParameters()) {
            if (sessionParameter.isLegalHold()) {
                String legalHoldId = sessionParameter.getValue();
                legalHoldIds.add(legalHoldId);
            }
        }
        return legalHoldIds;
    }

    /**
     * Gathers library file ids from the execution profile (profile keys and additional-file
     * values), static LIBRARY_FILE parameters in the workflow, and file-type session parameters,
     * deduplicated and sorted.
     */
    private Set<String> getJobFileLibraryFiles(JobModel candidate, String workflowXml) {
        Set<String> fileLibraryIds = new TreeSet<>();

        // Process execution profile parameters
        if (candidate.getExecutionProfileId() != null) {
            ExecutionProfileModel executionProfile = schedulerApplication.getExecutionProfileResource().getExecutionProfile(candidate.getExecutionProfileId());
            if (executionProfile != null) {
                if (executionProfile.getNuixProfiles() != null && executionProfile.getNuixProfiles().size() > 0) {
                    fileLibraryIds.addAll(executionProfile.getNuixProfiles().keySet());
                }
                if (executionProfile.getAdditionalFiles() != null && executionProfile.getAdditionalFiles().size() > 0) {
                    fileLibraryIds.addAll(executionProfile.getAdditionalFiles().values());
                }
            }
        }

        // Process static parameters
        try {
            WorkflowSerializationUtils.getInstance().fromWorkflowCache(workflowXml).useReadOnlyOperations(operations -> {
                for (Operation operation : operations) {
                    if (operation instanceof ConfigureParametersOperation) {
                        for (StaticParameter parameter : ((ConfigureParametersOperation) operation).staticParameters) {
                            if (ParameterType.LIBRARY_FILE.equals(parameter.getParameterType())) {
                                fileLibraryIds.add(parameter.getValue());
                            }
                        }
                    }
                }
            });
        } catch (Exception e) {
            LOGGER.error("Unexpected error while parsing static parameters", e);
        }

        // Process dynamic parameters
        List<Parameter> sessionParameters = candidate.getSessionParameters();
        for (Parameter sessionParameter : sessionParameters) {
            if (sessionParameter.isFile()) {
                String libraryFileId = sessionParameter.getValue();
                fileLibraryIds.add(libraryFileId);
            }
        }
        return fileLibraryIds;
    }

    public void moveJobFromPendingToExecution(JobDetailsModel jobDetailsModel, String remoteAddress) {
        // Backlog, running and finished maps are changed together under the instance lock; other
        // methods touching these maps rely on the same monitor to see a consistent state.
        synchronized (this) {
            String id = jobDetailsModel.getSettings().getId();

            // Write audit event
            JobDetailsModel backlogJobDetails = backlogJobsDetails.get(id);
            // Audit and webhook events are only emitted for jobs found in the backlog; a job
            // passed in that was never queued still moves to running, but silently.
            if (backlogJobDetails != null) {
                // A non-null saved state marks a job that was paused earlier, so its start is
                // reported as a resume rather than a fresh start.
                if (backlogJobDetails.getSettings().getSavedState() != null) {
                    schedulerApplication.getAuditLogDao().addAuditEvent(
                            new AuditEvent(
                                    UidUtils.getRandom(),
                                    jobDetailsModel.getSettings().getId(),
                                    new DateTime(DateTimeZone.UTC).getMillis(),
                                    "N/A",
                                    EventType.Type.JOB_RESUMED,
                                    "",
                                    remoteAddress));
                    com.ralravia.automate.utils.models.api.job.Job eventResult = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(new SystemBearerUser(), jobDetailsModel.getSettings());
                    SchedulerApplication.getInstance().getWebhookWorker().triggerEvent(EventType.Type.JOB_RESUMED, eventResult);
                } else {
                    schedulerApplication.getAuditLogDao().addAuditEvent(
                            new AuditEvent(
                                    UidUtils.getRandom(),
                                    jobDetailsModel.getSettings().getId(),
                                    new DateTime(DateTimeZone.UTC).getMillis(),
                                    "N/A",
                                    EventType.Type.JOB_STARTED,
                                    "",
                                    remoteAddress));
                    com.ralravia.automate.utils.models.api.job.Job eventResult = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(new SystemBearerUser(), jobDetailsModel.getSettings());
                    SchedulerApplication.getInstance().getWebhookWorker().triggerEvent(EventType.Type.JOB_STARTED, eventResult);
                }
            }

            // Move to running state
            runningJobsCachedDetails.put(jobDetailsModel.getSettings().getId(), new JobDetailsCacheModel(new DateTime(DateTimeZone.UTC).getMillis(), jobDetailsModel));
            // Upsert pattern used throughout: an update that touches zero rows means the job has
            // no row in this state yet, so it is inserted instead.
            if (schedulerApplication.getJobsDao().updateJobDetails(jobDetailsModel, JobState.RUNNING) == 0) {
                schedulerApplication.getJobsDao().addJobDetails(jobDetailsModel, JobState.RUNNING);
            }
            // The running cache and database row are written before the backlog entry is removed,
            // so within this synchronized block the job is never absent from both collections.
            utilizationUpdateJob(jobDetailsModel, true, false);
            backlogJobsDetails.remove(id);
        }

        // Fire notification event
        schedulerApplication.getNotificationsHandler().triggerNotificationEvent(jobDetailsModel, JobEvent.JOB_STARTED);
        schedulerApplication.getScheduleWorker().triggerJobEvent(jobDetailsModel, JobEvent.JOB_STARTED);
    }

    public void movePausedJobToStaging(JobDetailsModel jobDetailsModel, String remoteAddress) {
        synchronized (this) {
            String id = jobDetailsModel.getSettings().getId();

            // Write audit event
            jobDetailsModel.getSettings().setResubmittedDate(DateTime.now(DateTimeZone.UTC).getMillis());
            schedulerApplication.getAuditLogDao().addAuditEvent(
                    new AuditEvent(
                            UidUtils.getRandom(),
                            id,
                            new DateTime(DateTimeZone.UTC).getMillis(),
                            "N/A",
                            EventType.Type.JOB_PAUSED,
                            "",
                            remoteAddress));

            // Clear engine id and name copies, indicate this is in staging, and clear out current running state
            jobDetailsModel.getSettings().setEngineId(null);
            jobDetailsModel.getSettings().setEngineName(null);
            jobDetailsModel.getSettings().setInStaging(true);
            jobDetailsModel.getSettings().setAutoSubmitOnDate(null);
            runningJobsCachedDetails.remove(jobDetailsModel.getSettings().getId());

            // Move and replace existing job in database
            schedulerApplication.getJobsDao().removeJobDetails(id, JobState.RUNNING);
            backlogJobsDetails.put(id, jobDetailsModel);
            if (schedulerApplication.getJobsDao().updateJobDetails(jobDetailsModel, JobState.BACKLOG) == 0) {
                schedulerApplication.getJobsDao().addJobDetails(jobDetailsModel, JobState.BACKLOG);
            }
            utilizationUpdateJob(jobDetailsModel, false, false);
            schedulerApplication.getNotificationsHandler().triggerNotificationEvent(jobDetailsModel, JobEvent.JOB_PAUSED, null, null);
            schedulerApplication.getScheduleWorker().triggerJobEvent(jobDetailsModel, JobEvent.JOB_PAUSED);
            com.ralravia.automate.utils.models.api.job.Job eventResult = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(new SystemBearerUser(), jobDetailsModel.getSettings());
            SchedulerApplication.getInstance().getWebhookWorker().triggerEvent(EventType.Type.JOB_PAUSED, eventResult);
        }
    }

    public JobDetailsModel takeJobForStopping(String id) {
        synchronized (this) {
            // Returns null when the id is not in the backlog; the BACKLOG row removal is still
            // issued in that case.
            JobDetailsModel jobDetailsModel = backlogJobsDetails.remove(id);

            // Remove job from database
            schedulerApplication.getJobsDao().removeJobDetails(id, JobState.BACKLOG);
            return jobDetailsModel;
        }
    }

    public void putRunningJob(JobDetailsModel jobDetailsModel) {
        runningJobsCachedDetails.put(jobDetailsModel.getSettings().getId(), new JobDetailsCacheModel(new DateTime(DateTimeZone.UTC).getMillis(), jobDetailsModel));

        // Update database if not set to updated within the provided limit
        Long lastJobDaoUpdateMs = lastJobDaoUpdatesMs.get(jobDetailsModel.getSettings().getId());
        // The database write is throttled per job: with an interval of 5000 ms, progress updates
        // arriving every second reach the DAO about once every five seconds, while the in-memory
        // running cache is refreshed on every call. A job with no recorded timestamp is always
        // written on its first call.
        if (lastJobDaoUpdateMs == null || DateTime.now(DateTimeZone.UTC).getMillis() - lastJobDaoUpdateMs > schedulerApplication.getConfiguration().getUpdateDatabaseInterval()) {
            // The timestamp is recorded before the DAO write, so a failing write still suppresses
            // retries until the interval has passed again.
            lastJobDaoUpdatesMs.put(jobDetailsModel.getSettings().getId(), DateTime.now(DateTimeZone.UTC).getMillis());
            if (schedulerApplication.getJobsDao().updateJobDetails(jobDetailsModel, JobState.RUNNING) == 0) {
                schedulerApplication.getJobsDao().addJobDetails(jobDetailsModel, JobState.RUNNING);
            }
            utilizationUpdateJob(jobDetailsModel, false, false);
        }
    }

    /**
     * Moves a job from running to finished: audits and webhooks, worker agent capture, state
     * persistence, dataset auto-archiving, then notifications.
     */
    public void putFinishedJob(JobDetailsModel jobDetailsModel, String remoteAddress) {
        LOGGER.info("Tracking finished " + jobDetailsModel.getSettings());
        JobEvent notificationTrigger = null;
        // Write audit event
        jobDetailsModel.getSettings().setFinishedDate(new DateTime(DateTimeZone.UTC).getMillis());
        // Only jobs still present in the running cache produce the end audit and webhooks, so a
        // second call for the same job after the cache entry is removed does not duplicate them.
        JobDetailsCacheModel runningJobDetailsCache = runningJobsCachedDetails.get(jobDetailsModel.getSettings().getId());
        if (runningJobDetailsCache != null) {
            schedulerApplication.getAuditLogDao().addAuditEvent(
                    new AuditEvent(
                            UidUtils.getRandom(),
                            jobDetailsModel.getSettings().getId(),
                            new DateTime(DateTimeZone.UTC).getMillis(),
                            "N/A",
                            EventType.Type.JOB_ENDED,
                            iu.getFormattedString("JobResource.Status", new LocalizedEnum(jobDetailsModel.getSettings().getExecutionState()).toString()),
                            remoteAddress));

            com.ralravia.automate.utils.models.api.job.Job processingJob = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(new SystemBearerUser(), jobDetailsModel.getSettings());
            // A job-level error is required before a JOB_ERROR webhook is sent; operation errors
            // alone do not trigger it, but when it is sent they are appended as "name - error".
            if (processingJob.getError() != null && processingJob.getError().length() > 0) {
                List<String> errors = new ArrayList<>();
                if (processingJob.getError() != null && processingJob.getError().length() > 0) {
                    errors.add(processingJob.getError());
                }
                if (jobDetailsModel.getOperations() != null) {
                    for (OperationStatus operationStatus : jobDetailsModel.getOperations()) {
                        String error = operationStatus.getError();
                        if (error != null && error.length() > 0) {
                            errors.add(operationStatus.getName() + " - " + error);
                        }
                    }
                }

                JobErrors processingJobErrors = new JobErrors();
                processingJobErrors.setJob(processingJob);
                processingJobErrors.setErrors(errors);
                SchedulerApplication.getInstance().getWebhookWorker().triggerEvent(EventType.Type.JOB_ERROR, processingJobErrors);
            }

            SchedulerApplication.getInstance().getWebhookWorker().triggerEvent(EventType.Type.JOB_ENDED, processingJob);
        }

        // check if any worker agents were assigned to the ended job
        Set<EngineModel> engines = schedulerApplication.getSchedulerEnginesResource().getEngines();
        List<EngineModel> workerAgents = new ArrayList<>();
        List<String> workerAgentIds = new ArrayList<>();
        for (EngineModel engineModel : engines) {
            // Only engines flagged as worker-agent-only and currently reporting this job's id are
            // collected.
            if (engineModel.getWorkerAgentOnly()) {
                if (engineModel.getRunningJobId() != null) {
                    if (engineModel.getRunningJobId().equals(jobDetailsModel.getSettings().getId())) {
                        workerAgents.add(engineModel);
                    }
                }
            }
        }
        // Worker agents are sorted by name so the stored id list has a stable order between runs.
        workerAgents.sort(Comparator.comparing(EngineModel::getName));
        for (EngineModel workerAgent : workerAgents) {
            workerAgentIds.add(workerAgent.getId());
        }
        jobDetailsModel.getSettings().setWorkerAgentIds(workerAgentIds);

        schedulerApplication.getLibraryResource().getLibraryWorkflow(jobDetailsModel.getSettings().getLibraryWorkflowId());

        finishedJobsDetails.put(jobDetailsModel.getSettings().getId(), jobDetailsModel);
        schedulerApplication.getJobsDao().removeJobDetails(jobDetailsModel.getSettings().getId(), JobState.RUNNING);
        runningJobsCachedDetails.remove(jobDetailsModel.getSettings().getId());

        // A disconnected job is recorded as an error; this must happen before the FINISHED upsert
        // so the persisted state is ERROR.
        if (jobDetailsModel.getSettings().getExecutionState().equals(ExecutionState.DISCONNECTED)) {
            jobDetailsModel.getSettings().setExecutionState(ExecutionState.ERROR);
            notificationTrigger = JobEvent.JOB_ERROR;
        }

        if (schedulerApplication.getJobsDao().updateJobDetails(jobDetailsModel, JobState.FINISHED) == 0) {
            schedulerApplication.getJobsDao().addJobDetails(jobDetailsModel, JobState.FINISHED);
        }

        // Clear running log for finished jobs
        setJobRunningLog(jobDetailsModel.getSettings().getId(), new RunningLogEventsModel());

        for (String datasetId : getJobDataSetIds(jobDetailsModel.getSettings())) {
            Dataset dataset = schedulerApplication.getDatasetResource().getDataset(datasetId);
            if (dataset != null) {
                DataRepository dataRepository = schedulerApplication.getDataRepositoryResource().getDataRepository(dataset.getDataRepositoryId());
                if (dataRepository != null) {
                    JobModel jobModel = jobDetailsModel.getSettings();
                    boolean shouldArchive = false;
                    // Archive rules are chosen by severity: error first, then soft error, then
                    // warning, then clean finish; only FINISHED and ERROR states can archive a
                    // dataset.
                    switch (jobModel.getExecutionState()) {
                        case FINISHED:
                            boolean hasWarnings = Boolean.TRUE.equals(jobModel.getHasWarnings());
                            // Reference comparison with Boolean.TRUE matches only the canonical
                            // boxed instance; equals would also match other true instances.
                            boolean hasSoftErrors = jobModel.getHasSoftErrors() == Boolean.TRUE;
                            boolean hasErrors = jobModel.hasError();

                            if (hasErrors) {
                                shouldArchive = Boolean.TRUE.equals(dataRepository.getDatasetAutoArchiveJobError());
                            } else if (hasSoftErrors) {
                                shouldArchive = Boolean.TRUE.equals(dataRepository.getDatasetAutoArchiveJobSoftError());
                            } else if (hasWarnings) {
                                shouldArchive = Boolean.TRUE.equals(dataRepository.getDatasetAutoArchiveJobWarning());
                            } else {
                                shouldArchive = Boolean.TRUE.equals(dataRepository.getDatasetAutoArchive());
                            }
                            break;

                        case ERROR:
                            shouldArchive = Boolean.TRUE.equals(dataRepository.getDatasetAutoArchiveJobError());
                            break;

                        default:
                            shouldArchive = false;
                            break;

                    }

                    if (shouldArchive) {
                        dataset.setState(DatasetState.ARCHIVED);
                        long lastModifiedDate = DateTime.now(DateTimeZone.UTC).getMillis();
                        dataset.setArchivedDate(lastModifiedDate);
                        dataset.setLastModifiedDate(lastModifiedDate);
                        schedulerApplication.getSchedulerConfigurationDao().updateDataset(dataset);

                        // Write audit event
                        schedulerApplication.getAuditLogDao().addAuditEvent(
                                new AuditEvent(
                                        UidUtils.getRandom(),
                                        dataset.getId(),
                                        new DateTime(DateTimeZone.UTC).getMillis(),
                                        "N/A",
                                        EventType.Type.DATA_SET_ARCHIVED,
                                        iu.getFormattedString("DatasetResource.AuditLog.DataSet.Name", dataset.getName()),
                                        remoteAddress));
                        schedulerApplication.getWebhookWorker().triggerEvent(EventType.Type.DATA_SET_ARCHIVED, dataset);
                    }
                }
                // The matter's dataset listing cache is reset for every dataset that exists,
                // whether or not it was archived.
                ResponseCache.getInstance().resetKeyId(CacheKey.MATTER_DATASETS, dataset.getMatterId());
            }
        }

        // Later states override the DISCONNECTED trigger set earlier; since that state was
        // rewritten to ERROR, this chain yields JOB_ERROR again.
        if (jobDetailsModel.getSettings().getExecutionState().equals(ExecutionState.FINISHED)) {
            if (jobDetailsModel.getSettings().hasError()) {
                notificationTrigger = JobEvent.JOB_ERROR;
            } else {
                if (jobDetailsModel.getSettings().getHasSoftErrors() == Boolean.TRUE) {
                    notificationTrigger = JobEvent.JOB_FINISHED_WITH_SOFT_ERRORS;
                } else if (jobDetailsModel.getSettings().getHasWarnings() == Boolean.TRUE) {
                    notificationTrigger = JobEvent.JOB_FINISHED_WITH_WARNINGS;
                } else {
                    notificationTrigger = JobEvent.JOB_FINISHED_SUCCESSFULLY;
                }
            }
        } else if (jobDetailsModel.getSettings().getExecutionState().equals(ExecutionState.STOPPED)) {
            notificationTrigger = JobEvent.JOB_STOPPED;
        } else if (jobDetailsModel.getSettings().getExecutionState().equals(ExecutionState.CANCELLED)) {
            notificationTrigger = JobEvent.JOB_CANCELED;
        } else if (jobDetailsModel.getSettings().getExecutionState().equals(ExecutionState.ERROR)) {
            notificationTrigger = JobEvent.JOB_ERROR;
        }

        utilizationUpdateJob(jobDetailsModel, false, false);
        if (jobDetailsModel.getSettings().getScheduleId() != null) {
            schedulerApplication.getScheduleResource().updateRunState(jobDetailsModel.getSettings());
        }

        // Finished jobs are archived as part of every completion, so the finished map and table
        // are trimmed here rather than by a separate task.
        archiveFinishedJobs("N/A");

        // Fire notification event
        if (notificationTrigger != null) {
            schedulerApplication.getNotificationsHandler().triggerNotificationEvent(jobDetailsModel, notificationTrigger);
            schedulerApplication.getScheduleWorker().triggerJobEvent(jobDetailsModel, notificationTrigger);
        }
    }

    private void archiveJob(String jobId) {
        // The finished-job entry is removed from memory and all of its job table rows are deleted
        // before the archive upsert; the execution log and MIME statistics are migrated afterwards
        // using the same id.
        JobDetailsModel lastFinishedJobDetails = finishedJobsDetails.remove(jobId);
        schedulerApplication.getJobsDao().removeJobDetails(jobId);
        if (schedulerApplication.getJobsArchiveDao().updateJobDetails(lastFinishedJobDetails, JobState.ARCHIVED) == 0) {
            schedulerApplication.getJobsArchiveDao().addJobDetails(lastFinishedJobDetails, JobState.ARCHIVED);
        }
        migrateJobExecutionLogToArchive(jobId);
        migrateJobOperationMimeStats(jobId);
    }
}
