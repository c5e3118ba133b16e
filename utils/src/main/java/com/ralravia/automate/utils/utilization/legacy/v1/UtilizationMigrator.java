/*
 * Converts a v1 utilization snapshot into the current UtilizationRecords graph in one static pass.
 * Cases, servers and batches are read first into lookup maps: case objects by id, batches grouped
 * by job id, and audited size summed per batch. The jobs loop then turns each job's batches, in
 * start order, into sessions and operations, and updates case creation and modification times as
 * it goes. Batch infos are converted afterwards and attached to the operations their batches
 * became, using the batch-to-operation map filled in the jobs loop, so that loop must run first.
 * Engines, resource pools, matters and clients are copied last, and engines take the server id
 * recorded from jobs.
 */
package com.ralravia.automate.utils.utilization.legacy.v1;

import com.ralravia.automate.utils.general.FrequentLogUtils;
import com.ralravia.automate.utils.general.InternationalizationUtils;
import com.ralravia.automate.utils.general.UidUtils;
import com.ralravia.automate.utils.licence.services.Product;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.utilization.Client;
import com.ralravia.automate.utils.utilization.Engine;
import com.ralravia.automate.utils.utilization.Job;
import com.ralravia.automate.utils.utilization.Matter;
import com.ralravia.automate.utils.utilization.MimeTypeVolume;
import com.ralravia.automate.utils.utilization.NuixCase;
import com.ralravia.automate.utils.utilization.Operation;
import com.ralravia.automate.utils.utilization.OperationType;
import com.ralravia.automate.utils.utilization.Priority;
import com.ralravia.automate.utils.utilization.ResourcePool;
import com.ralravia.automate.utils.utilization.Server;
import com.ralravia.automate.utils.utilization.Session;
import com.ralravia.automate.utils.utilization.User;
import com.ralravia.automate.utils.utilization.UtilizationRecords;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

@SuppressWarnings("Duplicates")
public class UtilizationMigrator {
    private final static LoggerWrapper LOGGER = LogManagerUtils.getLogger(UtilizationMigrator.class);
    /**
     * Supplies the localized operation names set in the batch-type switch, read from the
     * WorkflowText bundle.
     */
    private static transient InternationalizationUtils iu = InternationalizationUtils.getInstance("WorkflowText");

    /**
     * Builds and returns a new UtilizationRecords and only reads the v1 model. Sorting happens on
     * the grouping map's own lists, not the model's. Every v1 list except engines must be
     * non-null, since each is iterated without a check. The licenseId is stamped on every session
     * that receives a batch.
     */
    public static UtilizationRecords migrateFromV1(UtilizationRecordsModel utilizationRecordsModel, String licenseId) {

        UtilizationRecords utilizationRecords = new UtilizationRecords();
        LOGGER.info("Migrating v1 utilization");

        LOGGER.info("Migrating v1 utilization - Cases");
        Map<String, NuixCase> newCases = new HashMap<>();
        List<CaseUtilizationModel> cases = utilizationRecordsModel.getCases();
        // Holds the same NuixCase instances that go into the records set, so the jobs loop can
        // later fill in creation and last-modified epochs on them. With a repeated case id, the
        // case read last is kept.
        Map<String, NuixCase> nuixCaseMap = new HashMap<>();
        for (CaseUtilizationModel caseV1 : cases) {
            NuixCase nuixCase = new NuixCase();
            nuixCase.setNuixCaseName(caseV1.getCaseName());
            nuixCase.setNuixCaseLocation(caseV1.getCaseLocation());
            nuixCase.setNuixCaseId(caseV1.getCaseId());
            newCases.put(nuixCase.getNuixCaseId(), nuixCase);
            nuixCaseMap.put(nuixCase.getNuixCaseId(), nuixCase);
        }
        FrequentLogUtils.resetLastTimestamp();
        FrequentLogUtils.info("Migrating " + newCases.size() + " new Cases");
        utilizationRecords.setNuixCases(new HashSet<>());
        utilizationRecords.getNuixCases().addAll(newCases.values());
        FrequentLogUtils.resetLastTimestamp();

        LOGGER.info("Migrating v1 utilization - Servers");
        utilizationRecords.setServers(new HashSet<>());
        List<ServerUtilizationModel> servers = utilizationRecordsModel.getServers();
        for (ServerUtilizationModel serverV1 : servers) {
            Server server = new Server();
            server.setServerName(serverV1.getServerName());
            server.setServerId(serverV1.getServerId());
            utilizationRecords.getServers().add(server);
        }
        LOGGER.info("Migrated v1 utilization - " + servers.size() + " Servers");

        // Filled in the jobs loop with the server of the last job seen for each engine id, and
        // read when engines are built at the end.
        Map<String, String> engineIdsToServerIds = new HashMap<>();

        // Total audited size per batch id. Every batch starts at 0L, so the switch below can add a
        // batch's total to a session without a null check; batch infos then add their audited
        // sizes. For example, infos of 100 and 250 for one batch give 350.
        Map<String, Long> batchIdsVolume = new HashMap<>();
        LOGGER.info("Migrating v1 utilization - Batches");
        // Batches grouped by the job id they name; a job with no batches has no entry.
        Map<String, List<BatchUtilizationModel>> jobsBatchesV1 = new HashMap<>();
        List<BatchUtilizationModel> batchesV1 = utilizationRecordsModel.getBatches();
        for (BatchUtilizationModel batchV1 : batchesV1) {
            batchIdsVolume.put(batchV1.getBatchId(), 0L);
            List<BatchUtilizationModel> jobBatchesV1 = jobsBatchesV1.get(batchV1.getJobId());
            if (jobBatchesV1 == null) {
                jobBatchesV1 = new ArrayList<>();
                jobsBatchesV1.put(batchV1.getJobId(), jobBatchesV1);
            }
            jobBatchesV1.add(batchV1);
        }
        LOGGER.info("Migrated v1 utilization - " + batchesV1.size() + " Batches");

        // Maps a batch id to the id of the operation made from it. It is written in the jobs loop
        // and read by the second batch-info pass to attach mime type volumes.
        Map<String, String> batchIdsToOperationIds = new HashMap<>();

        LOGGER.info("Migrating v1 utilization - Batch Infos 1/2");
        List<BatchMimeTypesUtilizationModel> batchesInfo = utilizationRecordsModel.getBatchesInfo();
        for (BatchMimeTypesUtilizationModel batchInfoV1 : batchesInfo) {
            Long batchIdVolume = batchIdsVolume.get(batchInfoV1.getBatchId());
            if (batchIdVolume == null) {
                // A batch info whose batch id is not among the batches still gets a total here,
                // but no job reads it.
                batchIdsVolume.put(batchInfoV1.getBatchId(), batchInfoV1.getAuditedSize());
            } else {
                batchIdsVolume.put(batchInfoV1.getBatchId(), batchIdVolume + batchInfoV1.getAuditedSize());
            }
        }
        LOGGER.info("Migrated v1 utilization - " + batchesInfo.size() + " Batch Info 1/2");

        utilizationRecords.setUsers(new HashSet<>());
        List<Job> jobsList = new ArrayList<>();
        Map<String, Session> sessions = new HashMap<>();

        List<Operation> operations = new ArrayList<>();


        LOGGER.info("Migrating v1 utilization - Jobs");
        List<JobUtilizationModel> jobs = utilizationRecordsModel.getJobs();
        int jobId = 0;
        for (JobUtilizationModel jobV1 : jobs) {
            jobId++;
            FrequentLogUtils.info("Scanning Job " + jobId + " of " + jobs.size());


            // Only jobs with an engine id record a server; for an engine run by several jobs, the
            // last job's server id wins.
            if (jobV1.getEngineId() != null) {
                engineIdsToServerIds.put(jobV1.getEngineId(), jobV1.getServerId());
            }

            // jobSubmittedBy must be non-null, since it is lower-cased. One User is added per job;
            // whether repeated submitters collapse into one depends on how User defines equality
            // in the set.
            User user = new User();
            user.setUserId(User.getIdFromName(jobV1.getJobSubmittedBy(), ""));
            user.setUserName(jobV1.getJobSubmittedBy().toLowerCase());
            // Every migrated user gets this JVM's default time zone id.
            user.setUserTimeZone(TimeZone.getDefault().getID());
            utilizationRecords.getUsers().add(user);


            Job job = new Job();

            // Uses 2 when the v1 job has no priority; otherwise the v1 priority's int form goes to
            // Priority.fromInteger.
            int priority = 2;
            if (jobV1.getJobPriority() != null) {
                priority = jobV1.getJobPriority().getInt();
            }

            job.setJobPriority(Priority.fromInteger(priority));

            job.setJobSubmittedByUserId(User.getIdFromName(jobV1.getJobSubmittedBy(), ""));
            job.setJobSubmissionEpoch(jobV1.getJobSubmittedEpoch());
            job.setJobName(jobV1.getJobName());
            job.setWorkflowId(jobV1.getLibraryWorkflowId());
            job.setEngineId(jobV1.getEngineId());
            job.setResourcePoolId(jobV1.getResourcePoolId());
            job.setMatterId(jobV1.getMatterId());
            job.setJobHasErrors(jobV1.getJobHasErrors());
            job.setJobHasSoftErrors(false);
            job.setJobHasWarnings(jobV1.getJobHasWarnings());
            job.setJobPercentageComplete(jobV1.getJobPercentageComplete());
            job.setJobExecutionState(jobV1.getJobExecutionState());
            job.setJobEndEpoch(jobV1.getJobEndEpoch());
            job.setJobStartEpoch(jobV1.getJobStartEpoch());
            job.setJobId(jobV1.getJobId());
            jobsList.add(job);

            // Looked up by the migrated job id, which equals the v1 job id set above.
            List<BatchUtilizationModel> jobBatchesV1 = jobsBatchesV1.get(job.getJobId());

            if (jobBatchesV1 != null) {
                // Sorting by start epoch makes sessions form in time order, so each session starts
                // at its earliest batch.
                jobBatchesV1.sort(Comparator.comparing(BatchUtilizationModel::getBatchStartEpoch));
                Session session = null;
                // Restarts for each job and is bumped twice per batch, once before the operation
                // is built and once after it is added. A job's operations therefore get positions
                // 2, 4, 6 and ids such as sessionId-2, sessionId-4.
                int operationId = 1;
                // Carries the last reported worker count forward. It starts at 1, so a job whose
                // batches never report a count gets 1-worker sessions, and a batch with no count
                // keeps the previous value. Example: counts 4, 4, null, 8 give one session for the
                // first three batches and a new one at the fourth.
                int lastWorkerCount = 1;
                for (BatchUtilizationModel batchV1 : jobBatchesV1) {
                    if (batchV1.getLicenseWorkersCount() != null) {
                        lastWorkerCount = batchV1.getLicenseWorkersCount();
                    }
                    // A new session starts whenever the worker count or the licence type changes
                    if (session == null || session.getSessionWorkers() != lastWorkerCount || (session.getNuixLicenseType() != null && !session.getNuixLicenseType().equals(batchV1.getLicenseType())) || (batchV1.getLicenseType() != null && !batchV1.getLicenseType().equals(session.getNuixLicenseType()))) {
                        // The licence-type checks compare in both directions, so a null on one
                        // side against a value opens a new session, while two nulls do not. The
                        // session's start epoch, versions and worker count come from the batch
                        // that opened it.
                        session = new Session();
                        session.setSessionStartEpoch(batchV1.getBatchStartEpoch());
                        session.setProductVersion(jobV1.getJobEngineServerVersion());
                        session.setProductName(Product.ENGINE.name());
                        session.setNuixVersion(batchV1.getNuixVersion());
                        session.setSessionWorkers(lastWorkerCount);
                        session.setNuixLicenseType(batchV1.getLicenseType());
                        session.setJobId(job.getJobId());
                        session.setSessionId(UidUtils.getRandom());
                        // Stored under a fresh id from UidUtils. Later batches keep changing this
                        // same instance (end epoch, volumes), and those changes are what the
                        // records receive.
                        sessions.put(session.getSessionId(), session);
                    }
                    operationId++;

                    Operation operation = new Operation();
                    operation.setSessionId(session.getSessionId());
                    operation.setOperationExecutionPosition(operationId);
                    operation.setOperationWorkflowPosition(operationId);
                    operation.setOperationId(session.getSessionId() + "-" + operationId);
                    operation.setOperationName("Unknown");
                    operation.setOperationStartEpoch(batchV1.getBatchStartEpoch());
                    operation.setOperationEndEpoch(batchV1.getBatchEndEpoch());

                    if (batchV1.getBatchNextEventEpoch() != null) {
                        operation.setOperationNextEventEpoch(batchV1.getBatchNextEventEpoch());
                    } else {
                        // Without a next-event epoch, the next event is one past the batch end; an
                        // end of 5000 gives 5001.
                        operation.setOperationNextEventEpoch(batchV1.getBatchEndEpoch() + 1);
                    }

                    // Default type, kept if no case below matches.
                    OperationType operationType = OperationType.OTHER_NON_WORKER;
                    batchIdsToOperationIds.put(batchV1.getBatchId(), operation.getOperationId());

                    // Maps each v1 batch type to an operation type and name. LOAD and RELOAD add
                    // the batch's summed audited size to the session's loaded volume, and the
                    // export types add it to the exported volume. OCR, IMAGE and OTHER_NON_WORKER
                    // add no volume. RELOAD counts as LOAD, and Discover and Relativity exports
                    // count as LEGAL_EXPORT.
                    switch (batchV1.getBatchType()) {
                        case LOAD:
                            operationType = OperationType.LOAD;
                            operation.setOperationName(iu.getString("AddEvidenceOperation.Property.Name"));
                            session.setVolumeLoaded(session.getVolumeLoaded() + batchIdsVolume.get(batchV1.getBatchId()));
                            break;
                        case RELOAD:
                            operationType = OperationType.LOAD;
                            operation.setOperationName(iu.getString("ReloadItemsOperation.Property.Name"));
                            session.setVolumeLoaded(session.getVolumeLoaded() + batchIdsVolume.get(batchV1.getBatchId()));
                            break;
                        case LEGAL_EXPORT:
                            operationType = OperationType.LEGAL_EXPORT;
                            operation.setOperationName(iu.getString("LegalExportOperation.Property.Name"));
                            session.setVolumeExported(session.getVolumeExported() + batchIdsVolume.get(batchV1.getBatchId()));
                            break;
                        case DISCOVER_EXPORT:
                            operationType = OperationType.LEGAL_EXPORT;
                            operation.setOperationName(iu.getString("PromoteToDiscoverOperation.Property.Name"));
                            session.setVolumeExported(session.getVolumeExported() + batchIdsVolume.get(batchV1.getBatchId()));
                            break;
                        case RELATIVITY_EXPORT:
                            operationType = OperationType.LEGAL_EXPORT;
                            operation.setOperationName(iu.getString("LegalExportOperation.Property.Name"));
                            session.setVolumeExported(session.getVolumeExported() + batchIdsVolume.get(batchV1.getBatchId()));
                            break;
                        case NATIVE_EXPORT:
                            operationType = OperationType.NATIVE_EXPORT;
                            operation.setOperationName(iu.getString("ExportItemsOperation.Property.Name"));
                            session.setVolumeExported(session.getVolumeExported() + batchIdsVolume.get(batchV1.getBatchId()));
                            break;
                        case OTHER_EXPORT:
                            operationType = OperationType.OTHER_EXPORT;
                            operation.setOperationName("Unknown");
                            session.setVolumeExported(session.getVolumeExported() + batchIdsVolume.get(batchV1.getBatchId()));
                            break;
                        case OCR:
                            operationType = OperationType.OCR;
                            operation.setOperationName(iu.getString("OcrOperation.Property.Name"));
                            break;
                        case IMAGE:
                            operationType = OperationType.IMAGE;
                            operation.setOperationName(iu.getString("GeneratePrintedImagesOperation.Property.Name"));
                            break;
                        case OTHER_NON_WORKER:
                            operationType = OperationType.OTHER_NON_WORKER;
                            operation.setOperationName("Unknown");
                            break;
                    }

                    // Each batch moves the session end forward, so a session ends at the end epoch
                    // of its last batch in start order.
                    session.setSessionEndEpoch(batchV1.getBatchEndEpoch());
                    session.setLicenseId(licenseId);

                    operation.setOperationType(operationType);
                    operation.setNuixCaseId(batchV1.getCaseId());
                    // A batch naming an unknown case id still puts that id on its operation but
                    // updates no case.
                    NuixCase nuixCase = nuixCaseMap.get(batchV1.getCaseId());
                    if (nuixCase != null) {
                        // A creation epoch of 0 counts as unset. Across all jobs, the earliest
                        // batch start becomes the creation epoch and that batch's Nuix version
                        // becomes the case version; batches starting at 300 and then 200 leave
                        // 200.
                        if (nuixCase.getNuixCaseCreationEpoch() == 0 || nuixCase.getNuixCaseCreationEpoch() > batchV1.getBatchStartEpoch()) {
                            nuixCase.setNuixCaseCreationEpoch(batchV1.getBatchStartEpoch());
                            nuixCase.setNuixCaseVersion(batchV1.getNuixVersion());
                        }
                        // Last-modified is the latest end epoch among the case's batches, ignoring
                        // OTHER_NON_WORKER batches.
                        if (!batchV1.getBatchType().equals(BatchUtilizationModel.BatchType.OTHER_NON_WORKER) && (nuixCase.getNuixCaseLastModifiedEpoch() == 0 || nuixCase.getNuixCaseLastModifiedEpoch() < batchV1.getBatchEndEpoch())) {
                            nuixCase.setNuixCaseLastModifiedEpoch(batchV1.getBatchEndEpoch());
                        }
                    }
                    operationId++;
                    operations.add(operation);
                }
            }
        }
        LOGGER.info("Scanned v1 utilization - " + jobs.size() + " Jobs");

        // Keyed by job id, so a repeated v1 job id keeps only the job read last.
        Map<String, Job> newJobs = new HashMap<>();

        for (Job job : jobsList) {
            newJobs.put(job.getJobId(), job);
        }
        utilizationRecords.setJobs(new HashSet<>());

        FrequentLogUtils.resetLastTimestamp();
        FrequentLogUtils.info("Migrating " + newJobs.size() + " new Jobs");
        utilizationRecords.getJobs().addAll(newJobs.values());
        FrequentLogUtils.resetLastTimestamp();

        Map<String, Operation> newOperations = new HashMap<>();
        utilizationRecords.setOperations(new HashSet<>());

        LOGGER.info("Migrating v1 utilization - Operations");

        for (Operation operation : operations) {
            newOperations.put(operation.getOperationId(), operation);
        }
        FrequentLogUtils.resetLastTimestamp();
        FrequentLogUtils.info("Migrating " + newOperations.size() + " new Operations");

        utilizationRecords.getOperations().addAll(newOperations.values());
        FrequentLogUtils.resetLastTimestamp();

        Map<String, Session> newSessions = new HashMap<>();
        LOGGER.info("Migrating v1 utilization - Sessions");
        // Sessions are already keyed by id, so this copy carries each one over unchanged.
        for (String sessionId : sessions.keySet()) {
            newSessions.put(sessionId, sessions.get(sessionId));
        }
        FrequentLogUtils.resetLastTimestamp();
        FrequentLogUtils.info("Migrating " + newSessions.size() + " new sessions");

        utilizationRecords.setSessions(new HashSet<>());
        utilizationRecords.getSessions().addAll(newSessions.values());
        FrequentLogUtils.resetLastTimestamp();

        LOGGER.info("Migrating v1 utilization - Batch Infos 2/2");
        // Keyed by operation id concatenated with mime type id, so two infos for the same batch
        // and mime type leave only the later one.
        Map<String, MimeTypeVolume> newMimeTypeVolumes = new HashMap<>();
        List<BatchMimeTypesUtilizationModel> batches = utilizationRecordsModel.getBatchesInfo();
        int batchId = 0;
        for (BatchMimeTypesUtilizationModel batchInfoV1 : batches) {
            batchId++;
            FrequentLogUtils.info("Scanning Batch Info " + batchId + " of " + batches.size());
            MimeTypeVolume mimeTypeVolume = new MimeTypeVolume();
            // Null for a batch info whose batch was never grouped under a job. The entry is then
            // keyed with the text null followed by the mime type id, and is dropped when volumes
            // are attached.
            String operationId = batchIdsToOperationIds.get(batchInfoV1.getBatchId());
            mimeTypeVolume.setOperationId(operationId);
            String mimeTypeId = batchInfoV1.getMimeTypeId();
            mimeTypeVolume.setMimeTypeId(mimeTypeId);
            newMimeTypeVolumes.put(operationId + mimeTypeId, mimeTypeVolume);
            mimeTypeVolume.setAuditedCount(batchInfoV1.getAuditedCount());
            mimeTypeVolume.setAuditedSize(batchInfoV1.getAuditedSize());
            mimeTypeVolume.setItemsCount(batchInfoV1.getItemsCount());
            mimeTypeVolume.setPagesCount(batchInfoV1.getPagesCount());
            mimeTypeVolume.setPhysicalCount(batchInfoV1.getPhysicalCount());
            mimeTypeVolume.setPhysicalCount(batchInfoV1.getPhysicalCount());
        }

        FrequentLogUtils.resetLastTimestamp();
        FrequentLogUtils.info("Migrating " + newMimeTypeVolumes.size() + " new Batch Infos");


        // Built from the records' own operation set, so volumes attach to the same Operation
        // instances returned in the result.
        Map<String, Operation> operationMap = new HashMap<>();

        for (Operation operation : utilizationRecords.getOperations()) {
            operationMap.put(operation.getOperationId(), operation);
        }

        for (MimeTypeVolume mimeTypeVolume : newMimeTypeVolumes.values()) {
            Operation o = operationMap.get(mimeTypeVolume.getOperationId());
            // Batch infos whose batch did not become an operation are skipped
            if (o == null) {
                continue;
            }
            // The volume list is created on first use.
            if (o.getMimeTypeVolumes() == null) {
                o.setMimeTypeVolumes(new ArrayList<>());
            }
            o.getMimeTypeVolumes().add(mimeTypeVolume);
        }
        FrequentLogUtils.resetLastTimestamp();

        utilizationRecords.setEngines(new HashSet<>());
        List<EngineUtilizationModel> engines = utilizationRecordsModel.getEngines();
        // Engines is the only v1 list checked for null; when it is null, the result has an empty
        // engine set.
        if (engines != null) {
            for (EngineUtilizationModel engineV1 : engines) {
                Engine engine = new Engine();
                engine.setEngineId(engineV1.getEngineId());
                engine.setEngineName(engineV1.getEngineName());
                // Null when no job named this engine.
                engine.setServerId(engineIdsToServerIds.get(engine.getEngineId()));
                utilizationRecords.getEngines().add(engine);
            }
            LOGGER.info("Migrated v1 utilization - " + engines.size() + " Engines");
        }

        utilizationRecords.setResourcePools(new HashSet<>());
        List<ResourcePoolUtilizationModel> resourcePools = utilizationRecordsModel.getResourcePoolUtilizationModel();
        for (ResourcePoolUtilizationModel resourcePoolV1 : resourcePools) {
            ResourcePool resourcePool = new ResourcePool();
            resourcePool.setResourcePoolId(resourcePoolV1.getResourcePoolId());
            resourcePool.setResourcePoolName(resourcePoolV1.getResourcePoolName());
            utilizationRecords.getResourcePools().add(resourcePool);
        }
        LOGGER.info("Migrated v1 utilization - " + resourcePools.size() + " Resource Pools");
        
        // Matters, like clients below, are keyed by id, so a repeated id keeps the one read last.
        Map<String, Matter> newMatters = new HashMap<>();
        List<MatterUtilizationModel> matters = utilizationRecordsModel.getMatters();
        for (MatterUtilizationModel matterV1 : matters) {
            Matter matter = new Matter();
            matter.setMatterId(matterV1.getMatterId());
            // A null v1 active flag leaves Matter's own default in place.
            if (matterV1.getMatterIsActive() != null) {
                matter.setMatterIsActive(matterV1.getMatterIsActive());
            }
            matter.setMatterName(matterV1.getMatterName());
            matter.setClientId(matterV1.getClientId());
            newMatters.put(matter.getMatterId(), matter);
        }
        FrequentLogUtils.resetLastTimestamp();
        FrequentLogUtils.info("Migrating " + newMatters.size() + " new Matters");

        utilizationRecords.setMatters(new HashSet<>());
        utilizationRecords.getMatters().addAll(newMatters.values());
        FrequentLogUtils.resetLastTimestamp();

        Map<String, Client> newClients = new HashMap<>();
        List<ClientUtilizationModel> clients = utilizationRecordsModel.getClients();
        for (ClientUtilizationModel clientV1 : clients) {
            Client client = new Client();
            // A null v1 active flag leaves Client's own default in place.
            if (clientV1.getClientIsActive() != null) {
                client.setClientIsActive(clientV1.getClientIsActive());
            }
            client.setClientName(clientV1.getClientName());
            client.setClientId(clientV1.getClientId());
            newClients.put(client.getClientId(), client);
        }
        FrequentLogUtils.resetLastTimestamp();
        FrequentLogUtils.info("Migrating " + newClients.size() + " new Clients");

        utilizationRecords.setClients(new HashSet<>());
        utilizationRecords.getClients().addAll(newClients.values());
        FrequentLogUtils.resetLastTimestamp();
        return utilizationRecords;
    }

}
