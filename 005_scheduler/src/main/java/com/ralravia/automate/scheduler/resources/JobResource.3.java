package com.ralravia.automate.scheduler.resources;
import com.ralravia.automate.scheduler.SchedulerApplication;
import com.ralravia.automate.scheduler.security.thirdparty.ThirdPartyServiceSession;
import com.ralravia.automate.scheduler.utils.DatasetUtils;
import com.ralravia.automate.utils.general.FileTraversalException;
import com.ralravia.automate.utils.general.SerializationUtils;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.models.api.client.ClientPool;
import com.ralravia.automate.utils.models.api.dataset.DataRepository;
import com.ralravia.automate.utils.models.api.dataset.Dataset;
import com.ralravia.automate.utils.models.api.dataset.DatasetType;
import com.ralravia.automate.utils.models.api.dataset.FileInfo;
import com.ralravia.automate.utils.models.api.filelibrary.FileLibraryFile;
import com.ralravia.automate.utils.models.api.job.JobRequiredProfile;
import com.ralravia.automate.utils.models.api.job.Parameter;
import com.ralravia.automate.utils.models.api.thirdparty.ThirdPartyService;
import com.ralravia.automate.utils.models.internal.engine.EngineModel;
import com.ralravia.automate.utils.models.internal.executionprofile.ExecutionProfileModel;
import com.ralravia.automate.utils.models.internal.job.BootstrappableJob;
import com.ralravia.automate.utils.models.internal.job.JobDetailsModel;
import com.ralravia.automate.utils.models.internal.job.JobModel;
import com.ralravia.automate.utils.models.internal.logging.history.HistoryComponentType;
import com.ralravia.automate.utils.workflow.DatasetMetadata;
import com.ralravia.automate.utils.workflow.ExecutionMode;
import com.ralravia.automate.utils.workflow.ExecutionState;
import com.ralravia.automate.utils.workflow.MetadataAssignMode;
import com.ralravia.automate.utils.workflow.ParameterSource;
import com.ralravia.automate.utils.workflow.SourceParameter;
import com.ralravia.automate.utils.workflow.SourceParameterSourceType;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import javax.ws.rs.Consumes;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * Encapsulates all operations related to jobs.
 */
@Path("/v1/scheduler/jobs")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class JobResource {
    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(JobResource.class);
    private final SchedulerApplication schedulerApplication;

    private final Map<String, JobDetailsModel> backlogJobsDetails;

    /**
     * Picks the eligible backlog job with the highest priority for the given resource pool. The
     * whole selection runs under the instance lock, so two engines calling at once cannot both see
     * the same job as free and take it.
     */
    public BootstrappableJob getNotStartedJobForResourcePool(String resourcePoolId, boolean markAsBootstrapped, Set<ExecutionMode> executionModes) {
        JobModel candidate = null;

        synchronized (this) {
            List<JobModel> runningOrInitializedJobs = getRunningOrInitializingJobs();
            Set<String> activeLocks = getActiveParameterLocks(runningOrInitializedJobs);
            Set<String> activeSynchronizedMatterIds = getSynchronizedMatterIds(runningOrInitializedJobs);

            List<JobDetailsModel> backLogList = new ArrayList<>();
            backLogList.addAll(backlogJobsDetails.values());
            // Oldest resubmitted date comes first. The priority check below only replaces the
            // candidate on a strictly higher priority, so among equal priorities the earliest
            // resubmitted job wins.
            backLogList.sort(Comparator.comparing(o -> o.getSettings().getResubmittedDate()));
            for (JobDetailsModel jobDetailsModel : backLogList) {
                try {
                    if (jobDetailsModel.getSettings().getInStaging()) {
                        continue;
                    }

                    String jobResourcePoolId = jobDetailsModel.getSettings().getResourcePoolId();
                    if ((jobDetailsModel.getSettings() != null && (jobDetailsModel.getSettings().getExecutionState() == ExecutionState.NOT_STARTED || jobDetailsModel.getSettings().getExecutionState() == ExecutionState.PAUSED)) && resourcePoolId.equals(jobResourcePoolId)) {
                        // A job already bootstrapped is never picked again. If its engine still
                        // holds it, it is skipped. Otherwise its bootstrap state is cleared and it
                        // is still skipped this round, so it only becomes eligible on a later
                        // call.
                        if (jobDetailsModel.getSettings().getBootstrap()) {
                            EngineModel engine = null;
                            String engineId = jobDetailsModel.getSettings().getEngineId();
                            if (engineId != null) {
                                engine = schedulerApplication.getSchedulerEnginesResource().getEngineFromId(engineId);
                            }

                            if (engine != null && jobDetailsModel.getSettings().getId().equals(engine.getBootstrappingJobId())) {
                                continue;
                            } else {
                                // The engine the job was bootstrapped to is gone or no longer holds it,
                                // so clear that bootstrap state
                                LOGGER.warn(jobDetailsModel + " was bootstrapped to " + engineId + " and this engine does not exist anymore");
                                clearJobBootstrapState(jobDetailsModel.getSettings().getId());
                                continue;
                            }
                        }

                        String conflictingLock = null;
                        for (Parameter parameterModel : jobDetailsModel.getSettings().getSessionParameters()) {
                            // Only lock parameters with a non-empty value take part. A null or
                            // empty value never conflicts.
                            if (!parameterModel.isLock() || parameterModel.getValue() == null || !(parameterModel.getValue().length() > 0)) {
                                continue;
                            }
                            // The lock key joins name and value, so "custodian" with value "A"
                            // gives "custodian:A". It clashes only with a running or initializing
                            // job that holds the same pair.
                            String lockName = parameterModel.getName() + ":" + parameterModel.getValue();
                            if (activeLocks.contains(lockName)) {
                                conflictingLock = lockName;
                                break;
                            }
                        }

                        ExecutionProfileModel executionProfileModel = null;
                        String executionProfileId = jobDetailsModel.getSettings().getExecutionProfileId();
                        String executionProfileMissingRequiredProfile = null;
                        if (executionProfileId != null) {
                            executionProfileModel = schedulerApplication.getExecutionProfileResource().getExecutionProfile(executionProfileId);

                            // An unknown profile id leaves the model null, which rules the job out
                            // in the check below.
                            if (executionProfileModel == null) {
                                executionProfileId = null;
                            } else {
                                List<JobRequiredProfile> requiredProfiles = jobDetailsModel.getSettings().getRequiredProfiles();
                                // Required profiles are refreshed against the execution profile
                                // before they are checked. Any one marked missing disqualifies the
                                // job, and the name of the last one found is kept.
                                updateRequiredProfiles(requiredProfiles, executionProfileId);
                                if (requiredProfiles != null) {
                                    for (JobRequiredProfile requiredProfile : requiredProfiles) {
                                        if (requiredProfile.getMissing()) {
                                            executionProfileMissingRequiredProfile = requiredProfile.getProfileType().name() + ":" + requiredProfile.getName();
                                        }
                                    }
                                }
                            }
                        } else if (LOGGER.isDebugEnabled()) {
                            LOGGER.debug("Cannot run job because it does not have an executionProfile");
                        }

                        String conflictingSynchronizedMatterName = null;
                        String matterId = jobDetailsModel.getSettings().getMatterId();
                        com.ralravia.automate.utils.models.api.client.Matter matter = schedulerApplication.getClientResource().getMatter(matterId);
                        // Matter synchronization applies when the matter sets it or when the
                        // configuration turns it on for all matters. In that case only one job per
                        // matter can be running or initializing at a time.
                        if (matter != null
                                && ((matter.getSynchronizeJobs() != null && matter.getSynchronizeJobs()) || schedulerApplication.getConfiguration().getSynchronizeJobsOnAllMatters())) {
                            if (activeSynchronizedMatterIds.contains(matter.getId())) {
                                conflictingSynchronizedMatterName = matter.getName();
                            }
                        }

                        // All conditions must hold: no matter conflict, no missing profile, no
                        // lock conflict, and an existing profile. The priority must also be
                        // strictly greater than the current candidate's.
                        if (conflictingSynchronizedMatterName == null && executionProfileMissingRequiredProfile == null && conflictingLock == null && executionProfileModel != null && (candidate == null || candidate.getPriority().compareTo(jobDetailsModel.getSettings().getPriority()) < 0)) {
                            ExecutionMode jobExecutionMode = null;
                            String workflowId = jobDetailsModel.getSettings().getLibraryWorkflowId();
                            com.ralravia.automate.utils.models.api.workflowlibrary.Workflow workflow = schedulerApplication.getLibraryResource().getLibraryWorkflow(workflowId);
                            jobExecutionMode = workflow.getExecutionMode();
                            // A workflow without an execution mode is treated as AUTOMATE_NUIX.
                            if (jobExecutionMode == null) {
                                jobExecutionMode = ExecutionMode.AUTOMATE_NUIX;
                                LOGGER.info("Cannot determine job " + jobDetailsModel + " execution mode, defaulting to " + jobExecutionMode);
                            }

                            // Only AUTOMATE_NUIX jobs are filtered by the modes the caller
                            // accepts. Jobs in any other mode are not checked against the set
                            // here.
                            if (jobExecutionMode.equals(ExecutionMode.AUTOMATE_NUIX) && !executionModes.contains(ExecutionMode.AUTOMATE_NUIX)) {
                                continue;
                            }

                            candidate = jobDetailsModel.getSettings();
                        }

                    }
                } catch (Exception e) {
                    JobModel jobSettings = jobDetailsModel.getSettings();
                    String id = "[unknown]";
                    if (jobSettings != null) {
                        id = jobSettings.getId();
                    }
                    LOGGER.warn("Cannot handle job " + id, e);
                }
            }

            // The bootstrap flag is set before the lock is released. The next caller then finds
            // the job bootstrapped and skips it, so one job is never handed to two engines.
            if (candidate != null && markAsBootstrapped) {
                candidate.setBootstrap(true);
            }
        }

        // Building the job happens outside the lock because it reads datasets, files and history,
        // and only reads the chosen candidate.
        return getBootstrappableJob(candidate);
    }

    /**
     * Builds the payload sent to the engine: workflow XML, profile, datasets, repositories,
     * third-party services, file library files and source parameters. It returns null for a null
     * job. It also sets the job's execution mode and writes history entries.
     */
    public BootstrappableJob getBootstrappableJob(JobModel jobModel) {
        if (jobModel == null) {
            return null;
        }

        ExecutionProfileModel executionProfileModel = null;
        String executionProfileId = jobModel.getExecutionProfileId();
        if (executionProfileId != null) {
            executionProfileModel = schedulerApplication.getExecutionProfileResource().getExecutionProfile(executionProfileId);
        }

        ExecutionMode jobExecutionMode = null;
        String workflowId = jobModel.getLibraryWorkflowId();
        com.ralravia.automate.utils.models.api.workflowlibrary.Workflow workflow = schedulerApplication.getLibraryResource().getLibraryWorkflow(workflowId);
        jobExecutionMode = workflow.getExecutionMode();
        if (jobExecutionMode == null) {
            jobExecutionMode = ExecutionMode.AUTOMATE_NUIX;
            LOGGER.info("Cannot determine job " + jobModel + " execution mode, defaulting to " + jobExecutionMode);
        }

        BootstrappableJob bootstrappableJob = new BootstrappableJob(jobModel, workflow.getOperationsXml(), executionProfileModel);

        jobModel.setExecutionMode(jobExecutionMode);

        // One timestamp is shared by every history entry written for this bootstrap.
        long currentTimeMillis = DateTime.now(DateTimeZone.UTC).getMillis();

        try {
            try {
                // An add that fails is taken to mean the entry already exists, so the entry is
                // updated instead. A failure in both is logged and bootstrapping continues.
                schedulerApplication.getLoggingResource().getActiveLoggingDao().addComponentHistory(workflowId, workflow.getLastModified(), HistoryComponentType.WORKFLOW,
                        workflow.getOperationsXml(), currentTimeMillis);
            } catch (Exception updateEx) {
                schedulerApplication.getLoggingResource().getActiveLoggingDao().updateComponentHistory(workflowId,
                        workflow.getLastModified(), HistoryComponentType.WORKFLOW, currentTimeMillis);
            }

            try {
                schedulerApplication.getLoggingResource().getActiveLoggingDao().addJobHistory(jobModel.getId(), workflowId,
                        workflow.getLastModified(), currentTimeMillis);
            } catch (Exception updateEx) {
                schedulerApplication.getLoggingResource().getActiveLoggingDao().updateJobHistory(jobModel.getId(), currentTimeMillis);
            }
        } catch (Exception e) {
            LOGGER.error("Cannot handle history log",e);
        }

        bootstrappableJob.setDataSetsMetadata(new HashMap<>());
        bootstrappableJob.setDataRepositories(new HashMap<>());
        Map<String, ThirdPartyService> thirdPartyServices = new HashMap<>();

        for (Parameter sessionParameter : jobModel.getSessionParameters()) {
            // Parameters whose display condition is not displayable contribute nothing.
            if (!sessionParameter.getDisplayCondition().getDisplayable()){
                continue;
            }

            String value = sessionParameter.getValue();
            if (sessionParameter.isDataSet()) {
                Dataset dataset = schedulerApplication.getDatasetResource().getDataset(value);
                // A dataset is accepted only if it exists and belongs to the job's matter. It must
                // also be finalized or hidden.
                if (dataset == null || !dataset.getMatterId().equals(jobModel.getMatterId()) || (!dataset.isFinalized() && !dataset.isHidden())) {
                    LOGGER.info("Skipping invalid dataset, null or mismatching matter or not finalized or hidden, " + value);
                    continue;
                }

                DatasetMetadata datasetMetadata = buildDatasetMetadata(dataset);
                // Datasets and repositories are keyed by id, so the same id in two parameters
                // gives one entry.
                bootstrappableJob.getDataSetsMetadata().put(dataset.getId(), datasetMetadata);
                continue;
            }

            if (sessionParameter.isAzureStorageAccount()) {
                DataRepository dataRepository = schedulerApplication.getDataRepositoryResource().getDataRepository(value);
                if (dataRepository == null || dataRepository.getType() != DatasetType.AZURE_STORAGE_ACCOUNT) {
                    LOGGER.info("Skipping invalid dataRepository, null or not AzureStorageAccount type, " + value);
                    continue;
                }

                bootstrappableJob.getDataRepositories().put(dataRepository.getId(), dataRepository);
                continue;
            }

            if (sessionParameter.isThirdPartyServiceParameter()){
                try {
                    ThirdPartyServiceSession<?, ?> thirdPartyServiceSession = schedulerApplication.getThirdPartyServiceResource().getThirdPartyServiceSession(value, jobModel.getSubmitterUserId());
                    // Credentials and fingerprints are set on the clone returned here, not on the
                    // session's service object.
                    ThirdPartyService thirdPartyService = thirdPartyServiceSession.getService().clone();

                    thirdPartyService.setUserCredential(thirdPartyServiceSession.getUserCredential());
                    thirdPartyService.setWhitelistedCertFingerprints(thirdPartyServiceSession.getWhitelistedCertFingerprints());

                    thirdPartyServices.put(thirdPartyService.getId(), thirdPartyService);
                } catch (IOException ignored) {
                }
            }
        }

        List<Parameter> defaultParameters = bootstrappableJob.getJobModel().getDefaultParameters();
        // Services available by default are added for every job. One that is also selected through
        // a parameter overwrites the map entry under the same id. Only services with a default
        // parameter name are included.
        for (String thirdPartyServiceId : schedulerApplication.getThirdPartyServiceResource().getAvailableByDefaultThirdPartyServiceIds()) {
            try {
                ThirdPartyServiceSession<?, ?> thirdPartyServiceSession = schedulerApplication.getThirdPartyServiceResource().getThirdPartyServiceSession(thirdPartyServiceId, jobModel.getSubmitterUserId());
                ThirdPartyService thirdPartyService = thirdPartyServiceSession.getService().clone();

                // Only services with a default parameter name are passed on as default parameters
                if (thirdPartyService.getDefaultParameterName() != null){ 
                    thirdPartyService.setUserCredential(thirdPartyServiceSession.getUserCredential());
                    thirdPartyServices.put(thirdPartyService.getId(), thirdPartyService);

                    Parameter parameter = new Parameter(thirdPartyService.getDefaultParameterName(), thirdPartyService.getId());
                    parameter.setSource(ParameterSource.DEFAULT_THIRD_PARTY_SERVICE);
                    parameter.setUserDisplayableValue(thirdPartyService.getName());
                    parameter.setFriendlyName(thirdPartyService.getPrintableServiceType());
                    // The parameter is appended to the job model's own default parameter list.
                    defaultParameters.add(parameter);
                }
            } catch (IOException ignored) {
            }
        }

        bootstrappableJob.setThirdPartyServicesJson(SerializationUtils.toJson(thirdPartyServices));

        Map<String, FileLibraryFile> fileLibraryFiles = new HashMap<>();
        // A file id that no longer resolves is logged and left out, and the job still starts.
        for (String id : getJobFileLibraryFiles(jobModel, bootstrappableJob.getWorkflowXml())) {
            FileLibraryFile file = schedulerApplication.getFileLibraryResource().resolveFileId(id);
            if (file == null) {
                LOGGER.error("File library file with ID: " + id + " does not exist, skipped adding to job");
                continue;
            }

            try {
                try {
                    schedulerApplication.getLoggingResource().getActiveLoggingDao().addComponentHistory(file.getId(), file.getLastStateChangedDate(), HistoryComponentType.FILE,
                            SerializationUtils.toJson(file), currentTimeMillis);
                } catch (Exception updateEx) {
                    // This update uses a fresh timestamp rather than the shared one.
                    schedulerApplication.getLoggingResource().getActiveLoggingDao().updateComponentHistory(file.getId(),
                            file.getLastStateChangedDate(), HistoryComponentType.FILE, DateTime.now(DateTimeZone.UTC).getMillis());
                }

                try {
                    schedulerApplication.getLoggingResource().getActiveLoggingDao().addJobHistory(jobModel.getId(), file.getId(),
                            file.getLastStateChangedDate(), currentTimeMillis);
                } catch (Exception updateEx) {
                    schedulerApplication.getLoggingResource().getActiveLoggingDao().updateJobHistory(jobModel.getId(), currentTimeMillis);
                }
            } catch (Exception e) {
                LOGGER.error("Cannot handle history log",e);
            }

            fileLibraryFiles.put(id, file);
        }

        List<SourceParameter> sourceParameters = new ArrayList<>();
        // Source parameters are collected only when the job has a client. They are added in order:
        // matter, then client, then each client pool. Duplicate keys are all kept.
        if (jobModel.getClientId() != null) {
            com.ralravia.automate.utils.models.api.client.Matter matter = schedulerApplication.getClientResource().getMatter(jobModel.getMatterId());
            if (matter != null && matter.getWorkflowParameters() != null) {
                for (Map.Entry<String, String> entry : matter.getWorkflowParameters().entrySet()) {
                    sourceParameters.add(new SourceParameter(entry.getKey(), entry.getValue(), SourceParameterSourceType.MATTER));
                }
            }

            com.ralravia.automate.utils.models.api.client.Client client = schedulerApplication.getClientResource().getClient(jobModel.getClientId());
            if (client != null && client.getWorkflowParameters() != null) {
                for (Map.Entry<String, String> entry : client.getWorkflowParameters().entrySet()) {
                    sourceParameters.add(new SourceParameter(entry.getKey(), entry.getValue(), SourceParameterSourceType.CLIENT));
                }
            }

            List<ClientPool> clientPools = schedulerApplication.getClientPoolResource().getClientPoolsContainingClientId(jobModel.getClientId());
            if (clientPools != null) {
                for (ClientPool clientPool : clientPools) {
                    if (clientPool.getWorkflowParameters() != null) {
                        for (Map.Entry<String, String> entry : clientPool.getWorkflowParameters().entrySet()) {
                            sourceParameters.add(new SourceParameter(entry.getKey(), entry.getValue(), SourceParameterSourceType.CLIENT_POOL));
                        }
                    }
                }
            }
        }

        bootstrappableJob.setSourceParameters(sourceParameters);
        bootstrappableJob.setFileLibraryFiles(fileLibraryFiles);
        return bootstrappableJob;
    }

    /**
     * Collects the name, base path, custodian, per-file metadata and hashes of a dataset for the
     * engine.
     */
    private DatasetMetadata buildDatasetMetadata(Dataset dataset) {
        DatasetMetadata dataSetMetadata = new DatasetMetadata();

        dataSetMetadata.setName(dataset.getName());

        try {
            java.nio.file.Path datasetFinalPath = DatasetUtils.getDatasetUtils(schedulerApplication).getDatasetFinalPath(dataset);
            dataSetMetadata.setBasePath(datasetFinalPath.toString());
        } catch (FileTraversalException e) {
            LOGGER.error("Unexpected error", e);
        }

        List<String> headers = dataset.getFileMetadataHeaders();
        if (headers == null) {
            // Null headers become an empty list.
            headers = new ArrayList<>();
        }

        dataSetMetadata.setMetadataFieldNames(headers);
        String datasetCustodian = dataset.getDatasetCustodian();
        dataSetMetadata.setDatasetCustodian(datasetCustodian);
        List<FileInfo> datasetFileInfos = schedulerApplication.getClientMatterDao().getDatasetFileInfos(dataset.getId());
        // ECC datasets apply metadata to each file only. Other types also pass it down to
        // descendants.
        if (dataset.getType() == DatasetType.ECC) {
            dataSetMetadata.setMetadataAssignMode(MetadataAssignMode.SELF);
        } else {
            dataSetMetadata.setMetadataAssignMode(MetadataAssignMode.SELF_AND_DESCENDANTS);
        }

        Map<String, List<String>> filesMetadata = new HashMap<>();
        Map<String, Map<String, String>> filesHashes = new HashMap<>();
        for (FileInfo fileInfo : datasetFileInfos) {
            String relativePath = fileInfo.getRelativePath();
            // Metadata is kept for every ECC file, or for root files only (those with a null root
            // file id) in other types. Null or empty metadata is skipped.
            if ((dataset.getType() == DatasetType.ECC || fileInfo.getRootFileId() == null) && fileInfo.getMetadata() != null && !fileInfo.getMetadata().isEmpty()) {
                filesMetadata.put(relativePath, fileInfo.getMetadata());
            }

            // Hashes are recorded for files only, never for directories.
            if (!fileInfo.getDirectory()) {
                filesHashes.put(relativePath, fileInfo.getHashes());
            }
        }

        dataSetMetadata.setFilesMetadata(filesMetadata);
        dataSetMetadata.setFilesHashes(filesHashes);
        return dataSetMetadata;
    }

    private Set<String> getJobDataSetIds(JobModel candidate) {
        // A TreeSet gives sorted, distinct ids. It applies the same displayable and dataset filter
        // as the bootstrap loop.
        Set<String> dataSetIds = new TreeSet<>();
        List<Parameter> sessionParameters = candidate.getSessionParameters();
        for (Parameter sessionParameter : sessionParameters) {
            if (sessionParameter.getDisplayCondition().getDisplayable() && sessionParameter.isDataSet()) {
                String datasetId = sessionParameter.getValue();
                dataSetIds.add(datasetId);
            }
        }
        return dataSetIds;
    }
}
