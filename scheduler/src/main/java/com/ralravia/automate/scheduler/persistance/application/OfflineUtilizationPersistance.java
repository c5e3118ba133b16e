/*
 * Imports utilization data from files left in three fixed directories, and applies exclusions to
 * stored utilization. Each public method picks a directory by operating system and scans it
 * recursively for one file extension. It processes each file, then renames it with a UTC
 * millisecond timestamp and a ".disabled" suffix, so the extension no longer matches and later
 * scans skip it. Exclusion CSVs name operations whose audited volume is subtracted from their
 * session before the operation and its mime-type rows are deleted. JSON files are read either as
 * record batches handed to the utilization resource, or as a full offline model whose jobs,
 * activities, sessions, operations and reference data are derived and written through the DAO.
 */
package com.ralravia.automate.scheduler.persistance.application;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ralravia.automate.scheduler.SchedulerApplication;
import com.ralravia.automate.scheduler.SchedulerConfiguration;
import com.ralravia.automate.scheduler.persistance.utilization.UtilizationDao;
import com.ralravia.automate.utils.general.FrequentLogUtils;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.models.api.utilization.ImportResults;
import com.ralravia.automate.utils.security.policies.BuiltInPrincipalIdentifiers;
import com.ralravia.automate.utils.utilization.Activity;
import com.ralravia.automate.utils.utilization.ActivityDetails;
import com.ralravia.automate.utils.utilization.ActivityType;
import com.ralravia.automate.utils.utilization.Client;
import com.ralravia.automate.utils.utilization.Engine;
import com.ralravia.automate.utils.utilization.Job;
import com.ralravia.automate.utils.utilization.Matter;
import com.ralravia.automate.utils.utilization.MimeTypeVolume;
import com.ralravia.automate.utils.utilization.NuixCase;
import com.ralravia.automate.utils.utilization.NuixCaseStat;
import com.ralravia.automate.utils.utilization.NuixCaseStats;
import com.ralravia.automate.utils.utilization.Operation;
import com.ralravia.automate.utils.utilization.OperationType;
import com.ralravia.automate.utils.utilization.ResourcePool;
import com.ralravia.automate.utils.utilization.Server;
import com.ralravia.automate.utils.utilization.Session;
import com.ralravia.automate.utils.utilization.User;
import com.ralravia.automate.utils.utilization.UtilizationRecords;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.io.FileUtils;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * This class handles persistance of offline utilization
 */
public class OfflineUtilizationPersistance {
    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(OfflineUtilizationPersistance.class);

    /**
     * The only shared state: every method reaches the configuration, the utilization DAO and the
     * user resource through this object.
     */
    private SchedulerApplication schedulerApplication;

    public OfflineUtilizationPersistance(SchedulerApplication schedulerApplication){
        this.schedulerApplication = schedulerApplication;
    }

    // Removes the operations listed in the operationId column of the csv files in utilizationExclusion
    public void handleUtilizationExclusions(){
        this.schedulerApplication.getConfiguration();

        File baseDirectory = null;

        // On Windows the folder sits under the directory named by the PROGRAMDATA environment
        // variable; elsewhere it is a fixed absolute path under /etc.
        if(SchedulerConfiguration.getOsWindows()){
            baseDirectory = new File(System.getenv("PROGRAMDATA") + "\\Nuix\\Automate\\Scheduler\\utilizationExclusion");
        }
        else{
            baseDirectory = new File("/etc/nuix/automate/scheduler/utilizationExclusion");
        }

        // When the folder is missing, nothing is scanned and nothing is logged.
        if(baseDirectory.exists()){
            LOGGER.info("Scanning for utilization exclusion records in " + baseDirectory);
            // Subdirectories are included, and only files ending in .csv are returned, so files
            // already renamed to ".disabled" are not picked up again.
            Collection<File> files = FileUtils.listFiles(baseDirectory, new String[]{"csv"}, true);
            boolean mimeTypeVolumesComputed = false;
            // key is operationId
            Map<String, MimeTypeVolume> operationsMimeTypeVolume = new HashMap<>();
            Map<String, Operation> operationsMap = new HashMap<>();
            for(File file : files) {

                // The count is reset for each file, so the summary logged after the file covers
                // that file alone.
                int operationsProcessed = 0;
                // The stored operations and mime-type volumes are read once, when the first file
                // is reached, and are then shared by all files in the run; with no files the
                // database is not read.
                if(!mimeTypeVolumesComputed){
                    mimeTypeVolumesComputed = true;

                    List<MimeTypeVolume> originalMimeTypeVolumes = schedulerApplication.getUtilizationDaoV2().getMimeTypeVolumes();

                    List<Operation> operations = schedulerApplication.getUtilizationDaoV2().getOperations();
                    for (Operation operation : operations){
                        operationsMap.put(operation.getOperationId(), operation);
                    }

                    // Folds all stored mime-type rows into one total per operation; for example,
                    // two rows of one operation with audited sizes 100 and 40 give a total of 140.
                    for(MimeTypeVolume mimeTypeVolume : originalMimeTypeVolumes){
                        String operationId = mimeTypeVolume.getOperationId();
                        MimeTypeVolume operationMimeTypeVolume = operationsMimeTypeVolume.get(operationId);

                        if(operationMimeTypeVolume == null){
                            operationMimeTypeVolume = new MimeTypeVolume();
                            operationsMimeTypeVolume.put(operationId, operationMimeTypeVolume);
                        }

                        operationMimeTypeVolume.addAuditedSize(mimeTypeVolume.getAuditedSize());
                        operationMimeTypeVolume.addDigestSize(mimeTypeVolume.getDigestSize());
                        operationMimeTypeVolume.addAuditedCount(mimeTypeVolume.getAuditedCount());
                        operationMimeTypeVolume.addItemsCount(mimeTypeVolume.getItemsCount());
                        operationMimeTypeVolume.addPagesCount(mimeTypeVolume.getPagesCount());
                        operationMimeTypeVolume.addPhysicalCount(mimeTypeVolume.getPhysicalCount());
                        operationMimeTypeVolume.addPhysicalSize(mimeTypeVolume.getPhysicalSize());
                    }
                }

                LOGGER.info("Processing utilization exclusion from " + file.getAbsolutePath());

                try {
                    // Row 0 must be the header; the first column whose text equals "operationId"
                    // exactly (case-sensitive) is the one used, and any other columns are ignored.
                    List<Object[]> utilizationExclusions = com.ralravia.automate.utils.general.FileUtils.loadVariableColumnDetectFormatFile(file);
                    Object[] header = utilizationExclusions.get(0);

                    int operationIdIndex = -1;
                    for (int i = 0; i < header.length; i++) {
                        Object headerValue = header[i];
                        if(headerValue.toString().equals("operationId")){
                            operationIdIndex = i;
                            LOGGER.info("Detected operationId column " + i);
                            break;
                        }
                    }

                    if(operationIdIndex >=0){
                        // Start at 1 since the first line contains the csv column headers
                        for(int i=1; i< utilizationExclusions.size(); i++){
                            Object[] utilizationExclusion = utilizationExclusions.get(i);
                            String operationId = utilizationExclusion[operationIdIndex].toString();
                            LOGGER.info("Removing operation " + operationId);
                            MimeTypeVolume operationMimeTypeVolume = operationsMimeTypeVolume.get(operationId);
                            Operation operation = operationsMap.get(operationId);

                            // An ID is acted on only when it has both a volume total and an
                            // operation. Because the operation is removed from operationsMap after
                            // deletion, an ID repeated later in this file or a later file finds no
                            // operation and only logs the warning.
                            if(operationMimeTypeVolume != null && operation != null){
                                operationsProcessed++;
                                // Changes are made to a freshly loaded copy of the owning session,
                                // which is written back below.
                                Session session = schedulerApplication.getUtilizationDaoV2().getSession(operation.getSessionId());
                                // The audited-size total picks one counter: OCR lowers the OCR
                                // volume, LOAD lowers the loaded volume, and the three export
                                // types lower the exported volume. For example, a session with
                                // 1000 loaded and an operation total of 140 ends with 860. Any
                                // other type changes no counter, but the session is still
                                // rewritten and the operation still deleted.
                                switch (operation.getOperationType()){
                                    case OCR:
                                        LOGGER.info("Decreasing session " + session.getSessionId() + " " + operation.getOperationType() + " volume by " + operationMimeTypeVolume.getAuditedSize());
                                        session.setVolumeOcred(session.getVolumeOcred() - operationMimeTypeVolume.getAuditedSize());
                                        break;
                                    case LOAD:
                                        LOGGER.info("Decreasing session " + session.getSessionId() + " " + operation.getOperationType() + " volume by " + operationMimeTypeVolume.getAuditedSize());
                                        session.setVolumeLoaded(session.getVolumeLoaded() - operationMimeTypeVolume.getAuditedSize());
                                        break;
                                    case OTHER_EXPORT:
                                    case LEGAL_EXPORT:
                                    case NATIVE_EXPORT:
                                        LOGGER.info("Decreasing session " + session.getSessionId() + " EXPORT volume by " + operationMimeTypeVolume.getAuditedSize());
                                        session.setVolumeExported(session.getVolumeExported() - operationMimeTypeVolume.getAuditedSize());
                                        break;
                                    default:
                                        break;
                                }
                                // The session is saved first, and the operation and its mime-type
                                // rows are deleted afterwards.
                                schedulerApplication.getUtilizationDaoV2().replaceSession(session);
                                schedulerApplication.getUtilizationDaoV2().deleteOperation(operationId);
                                schedulerApplication.getUtilizationDaoV2().deleteMimeTypeVolumes(operationId);
                                operationsMap.remove(operationId);
                            }
                            else{
                                LOGGER.warn("Operation does not exist in stats");
                            }
                        }
                    }
                    else{
                        LOGGER.warn("Cannot find column operationId");
                    }

                } catch (IOException e) {
                    LOGGER.error("Cannot process file", e);
                }
                LOGGER.info("Excluded " + operationsProcessed + " operations");
                // The rename follows the try block, so a file is disabled even when reading it
                // raised an IOException.
                file.renameTo(new File(file.getAbsolutePath() + "." + DateTime.now(DateTimeZone.UTC).getMillis() + ".disabled"));
            }
        }
    }

    /**
     * Reads each JSON file under the utilizationRecords folder as one batch of utilization
     * records, and passes it to the utilization resource under the built-in system user
     * identifier.
     */
    public void loadUtilizationRecords() throws IOException {
        this.schedulerApplication.getConfiguration();

        File baseDirectory = null;

        if(SchedulerConfiguration.getOsWindows()){
            baseDirectory = new File(System.getenv("PROGRAMDATA") + "\\Nuix\\Automate\\Scheduler\\utilizationRecords");
        }
        else{
            baseDirectory = new File("/etc/nuix/automate/scheduler/utilizationRecords");
        }

        LOGGER.info("Scanning for utilization records in " + baseDirectory);

        // A missing folder is only logged by the scan message above; no exception is raised.
        if(baseDirectory.exists()) {
            Collection<File> files = FileUtils.listFiles(baseDirectory, new String[]{"json"}, true);
            for(File file : files){
                LOGGER.info("Processing offline utilization from " + file.getAbsolutePath());

                // Unknown JSON properties are ignored instead of failing the parse, so files
                // carrying extra fields still load.
                ObjectMapper mapper = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
                try {
                    String fileContents = com.ralravia.automate.utils.general.FileUtils.readFileWithAutodetectEncoding(file);
                    UtilizationRecords utilizationRecords = mapper.readValue(fileContents, UtilizationRecords.class);
                    // The import result supplies counts of new and already-present records; only
                    // these counts are logged here.
                    ImportResults result = SchedulerApplication.getInstance().getUtilizationResource().handleUtilizationRecords(utilizationRecords, BuiltInPrincipalIdentifiers.SYSTEM_USER.toString());
                    LOGGER.info("Processed "+result.newRecords+ " new records, "+result.getExistingRecords()+" existing records");
                    // The rename sits inside the try block, so a file whose read, parse or import
                    // throws IOException keeps its name and is retried on the next scan.
                    file.renameTo(new File(file.getAbsolutePath() + "." + DateTime.now(DateTimeZone.UTC).getMillis() + ".disabled"));

                } catch (IOException e) {
                    LOGGER.warn("Cannot parse file " + file, e);
                }
            }
        }
    }

    /**
     * Imports full offline utilization snapshots from the offlineUtilization folder. For each
     * file, the steps run in order: jobs and their setup activities, derived session and operation
     * values, sessions, operations with their mime-type volumes, and then reference entities.
     * Later steps depend on the sets of automated IDs built by earlier ones.
     */
    public void loadOfflineUtilization() throws IOException {
        this.schedulerApplication.getConfiguration();

        File baseDirectory = null;

        if(SchedulerConfiguration.getOsWindows()){
            baseDirectory = new File(System.getenv("PROGRAMDATA") + "\\Nuix\\Automate\\Scheduler\\offlineUtilization");
        }
        else{
            baseDirectory = new File("/etc/nuix/automate/scheduler/offlineUtilization");
        }

        LOGGER.info("Scanning for offline utilization stats in " + baseDirectory);

        if(baseDirectory.exists()) {
            Collection<File> files = FileUtils.listFiles(baseDirectory, new String[]{"json"}, true);
            for(File file : files){
                LOGGER.info("Processing offline utilization from " + file.getAbsolutePath());

                ObjectMapper mapper = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
                try {
                    UtilizationDao utilization = schedulerApplication.forceGetUtilizationDaoV2();
                    String fileContents = com.ralravia.automate.utils.general.FileUtils.readFileWithAutodetectEncoding(file);
                    OfflineUtilizationModel utilizationModel = mapper.readValue(fileContents, OfflineUtilizationModel.class);

                    Set<String> automatedJobIds = new HashSet<>();

                    LOGGER.info("Importing Jobs");

                    int processCount = 0;
                    // IDs of new jobs are added to this set as they are queued. If the file
                    // repeats a job ID, the later copy lands in existingJobs and overwrites the
                    // first when existing jobs are replaced.
                    Set<String> existingJobIds = utilization.getJobIds();
                    List<Job> newJobs = new ArrayList<>();
                    List<Job> existingJobs = new ArrayList<>();

                    Set<Activity> existingActivities = new HashSet<>();
                    // Held as a set so duplicates are detected by Activity equality, against both
                    // stored activities and activities already generated from this file.
                    existingActivities.addAll(utilization.getActivites());

                    // Any Job creation activities that are new:
                    List<Activity> newActivities = new ArrayList<>();

                    for(Job job : utilizationModel.getJobs()) {
                        FrequentLogUtils.info("Importing job " + processCount + " of " + utilizationModel.getJobs().size());

                        // When the exclusion setting is on, jobs with this exact name are not
                        // stored, and their IDs are kept so their sessions and operations can be
                        // dropped later. The job-setup activity below is still built for any job
                        // with a submission epoch, whatever branch was taken.
                        if(schedulerApplication.getConfiguration().getExcludeAutomatedOfflineUtilizationData() && job.getJobName().equals("Automated (Nuix)")) {
                            automatedJobIds.add(job.getJobId());
                        }
                        else if (existingJobIds.contains(job.getJobId())) {
                            existingJobs.add(job);
                        }
                        else {
                            newJobs.add(job);
                            existingJobIds.add(job.getJobId());
                        }

                        if(job.getJobSubmissionEpoch() != null) {
                            ActivityDetails jobSetupActivity = new ActivityDetails();

                            jobSetupActivity.setStartEpoch(job.getJobSubmissionEpoch());
                            // The setup activity spans from the submission epoch to one more than
                            // it; a job submitted at 5000 gets 5000 to 5001.
                            jobSetupActivity.setLastEpoch(job.getJobSubmissionEpoch() + 1);
                            jobSetupActivity.setMatterId(job.getMatterId());
                            jobSetupActivity.setActivityType(ActivityType.JOB_SETUP);
                            jobSetupActivity.setUserId(job.getJobSubmittedByUserId());
                            jobSetupActivity.setActivityKey(job.getJobId());

                            List<Activity> activities = schedulerApplication.getUserResource().getActivitiesFromActivityDetails(jobSetupActivity);
                            for(Activity activity : activities) {
                                // Set.add returns false when an equal activity is already present,
                                // so only activities not seen before are queued for insertion.
                                boolean activityIsNew = existingActivities.add(activity);
                                if(activityIsNew){
                                    newActivities.add(activity);
                                }
                            }
                        }

                        processCount++;
                    }

                    FrequentLogUtils.resetLastTimestamp();
                    FrequentLogUtils.info("Importing " + newJobs.size() + " new Jobs");
                    // New jobs, then new activities, then existing jobs are written by separate
                    // replace calls; existing jobs are overwritten with the file's values.
                    utilization.replaceJobs(newJobs);
                    FrequentLogUtils.resetLastTimestamp();
                    FrequentLogUtils.info("Importing " + newActivities.size() + " new Activities");
                    utilization.replaceActivities(newActivities);
                    FrequentLogUtils.resetLastTimestamp();
                    FrequentLogUtils.info("Updating " + existingJobs.size() + " existing Jobs");
                    utilization.replaceJobs(existingJobs);

                    if(automatedJobIds.size() > 0) {
                        LOGGER.info("Skipped " + automatedJobIds.size() + " Automate Jobs");
                    }

                    // Synthesize Sessions data from Operations
                    // Key is sessionId, value is operationPosition, operation
                    Map<String, SortedMap<Integer, Operation>> sessionsOperations = new HashMap<>();
                    // Per-session running OCR totals, filled while operations are grouped and read
                    // when sessions are processed.
                    Map<String, AtomicLong> sessionOcrVolumes = new HashMap<>();
                    processCount = 0;
                    for(Operation operation: utilizationModel.getOperations()) {
                        FrequentLogUtils.info("Processing operation " + processCount + " of " + utilizationModel.getOperations().size());
                        String sessionId = operation.getSessionId();

                        // An operation counts as OCR when its type is OCR or its name contains
                        // "ocr" in any letter case.
                        if(operation.getOperationType().equals(OperationType.OCR) || operation.getOperationName().toLowerCase().contains("ocr")) {
                            AtomicLong previousOcrVolume = sessionOcrVolumes.get(sessionId);
                            if(previousOcrVolume == null) {
                                previousOcrVolume = new AtomicLong(0L);
                            }

                            sessionOcrVolumes.put(sessionId, previousOcrVolume);

                            // Its mime-type audited sizes are summed when present, otherwise the
                            // operation's own audited size is used; volumes of 100 and 250 add 350
                            // to the session total.
                            if(operation.getMimeTypeVolumes() != null) {
                                for(MimeTypeVolume mimeTypeVolume : operation.getMimeTypeVolumes()) {
                                    previousOcrVolume.addAndGet(mimeTypeVolume.getAuditedSize());
                                }
                            }
                            else {
                                previousOcrVolume.addAndGet(operation.getAuditedSize());
                            }
                        }
                        SortedMap<Integer, Operation> sessionOperations = sessionsOperations.get(sessionId);
                        if(sessionOperations == null) {
                            sessionOperations = new TreeMap<>();
                            sessionsOperations.put(sessionId, sessionOperations);
                        }

                        // The TreeMap orders a session's operations by execution position. A
                        // second operation with the same position replaces the first.
                        sessionOperations.put(operation.getOperationExecutionPosition(), operation);
                        processCount++;
                    }

                    processCount = 0;
                    // Assign end of operations to sessions
                    for(Session session : utilizationModel.getSessions()) {
                        FrequentLogUtils.info("Processing session " + processCount + " of " + utilizationModel.getSessions().size());
                        // A derived OCR volume fills in only a zero value, so a non-zero volume in
                        // the file is kept.
                        if(session.getVolumeOcred() == 0L && sessionOcrVolumes.containsKey(session.getSessionId())) {
                            session.setVolumeOcred(sessionOcrVolumes.get(session.getSessionId()).get());
                        }

                        Operation lastOperation = null;
                        Map<Integer, Operation> sessionOperations = sessionsOperations.get(session.getSessionId());
                        // A session with no operations in the file keeps its end epoch unchanged.
                        if(sessionOperations == null) continue;

                        // Positions are walked in ascending order, and each operation's next-event
                        // epoch is set to the start of the one that follows. With starts 10, 20
                        // and 35, the first gets 20 and the second gets 35.
                        for(Map.Entry<Integer, Operation> entry : sessionOperations.entrySet()) {
                            Operation operation = entry.getValue();

                            if(lastOperation != null) {
                                lastOperation.setOperationNextEventEpoch(operation.getOperationStartEpoch());
                            }
                            lastOperation = operation;
                        }

                        if(lastOperation != null) {
                            // just to be safe assign the highest value
                            long operationNextEventEpoch = Math.max(lastOperation.getOperationEndEpoch(), lastOperation.getOperationNextEventEpoch());
                            operationNextEventEpoch = Math.max(operationNextEventEpoch, session.getSessionEndEpoch());

                            lastOperation.setOperationNextEventEpoch(operationNextEventEpoch);
                            session.setSessionEndEpoch(operationNextEventEpoch);
                        }
                        processCount++;
                    }

                    // These session and operation objects were changed in memory above, so the
                    // derived values are stored only because the writes below come after that
                    // step.
                    Set<String> existingSessionIds = utilization.getSessionIds();
                    List<Session> newSessions = new ArrayList<>();
                    List<Session> existingSessions = new ArrayList<>();
                    processCount = 0;
                    Set<String> automatedSessionIds = new HashSet<>();

                    LOGGER.info("Importing Sessions");
                    for(Session session : utilizationModel.getSessions()) {
                        FrequentLogUtils.info("Importing session " + processCount + " of " + utilizationModel.getSessions().size());

                        // Sessions under a skipped automated job are dropped, and their IDs are
                        // kept so their operations can be dropped too; the set stays empty when
                        // the exclusion setting is off.
                        if(automatedJobIds.contains(session.getJobId())) {
                            automatedSessionIds.add(session.getSessionId());
                        }
                        else if (existingSessionIds.contains(session.getSessionId())) {
                            existingSessions.add(session);
                        }
                        else {
                            // As with jobs, a session ID repeated in the file goes to
                            // existingSessions on its second appearance, and the later copy wins.
                            newSessions.add(session);
                            existingSessionIds.add(session.getSessionId());
                        }

                        processCount++;
                    }

                    FrequentLogUtils.resetLastTimestamp();
                    FrequentLogUtils.info("Importing " + newSessions.size() + " new Sessions");
                    utilization.replaceSessions(newSessions);
                    FrequentLogUtils.resetLastTimestamp();
                    FrequentLogUtils.info("Updating " + existingSessions.size() + " existing Sessions");
                    // This should take care of updating those sessions that exist already
                    utilization.replaceSessions(existingSessions);

                    if(automatedSessionIds.size() > 0) {
                        LOGGER.info("Skipped " + automatedSessionIds.size() + " Automate Sessions");
                    }

                    // Unlike sessions, operations already stored are counted and left unchanged,
                    // not overwritten.
                    Set<String> existingOperationIds = utilization.getOperationIds();
                    Map<String, Operation> newOperations = new HashMap<>();
                    int existingOperationsCount = 0;

                    Set<String> existingMimeTypesOperations = utilization.getMimeTypeOperationIds();
                    // Key is operationid + mimetype id
                    Map<String, MimeTypeVolume> newMimeTypeVolumes = new HashMap<>();
                    int existingMimeTypeVolumes = 0;
                    Set<String> automatedOperations = new HashSet<>();
                    for(Operation operation : utilizationModel.getOperations()) {
                        // If the session this came from was an automate session (based on Job Id) then we don't want this operation
                        if(automatedSessionIds.contains(operation.getSessionId())) {
                            automatedOperations.add(operation.getOperationId());
                            continue;
                        }

                        // New operations are keyed by ID, so a duplicate ID in the file keeps the
                        // last copy.
                        if(!existingOperationIds.contains(operation.getOperationId())) {
                            // We skip over any operations we already have
                            newOperations.put(operation.getOperationId(), operation);

                            // Mime-type volumes are added only for a new operation that has no
                            // volumes stored yet and that carries a list in the file.
                            if(!existingMimeTypesOperations.contains(operation.getOperationId()) && operation.getMimeTypeVolumes() != null) {
                                for(MimeTypeVolume mimeTypeVolume : operation.getMimeTypeVolumes()) {
                                    // The key joins the operation ID and mime-type ID with no
                                    // separator, so a repeated pair keeps only the last volume.
                                    newMimeTypeVolumes.put(operation.getOperationId() + mimeTypeVolume.getMimeTypeId(), mimeTypeVolume);
                                }
                            }
                        }
                        else {
                            existingOperationsCount++;
                        }
                    }

                    FrequentLogUtils.resetLastTimestamp();
                    FrequentLogUtils.info("Importing " + newOperations.size() + " new Operations");
                    // Operations are written before their mime-type volumes are added.
                    utilization.replaceOperations(newOperations.values());
                    FrequentLogUtils.resetLastTimestamp();
                    FrequentLogUtils.info("Skipped " + existingOperationsCount + " existing Operations");

                    if(automatedOperations.size() > 0) {
                        LOGGER.info("Skipped " + automatedOperations.size() + " Automate Operations");
                    }

                    FrequentLogUtils.resetLastTimestamp();
                    FrequentLogUtils.info("Importing " + newMimeTypeVolumes.size() + " new MimeType Volumes");
                    utilization.addMimeTypeVolumes(newMimeTypeVolumes.values());

                    // Insert NuixCases and Stats whether or not they already exist
                    for(NuixCase nuixCase : utilizationModel.getNuixCases()) {
                        utilization.replaceNuixCase(nuixCase);
                    }
                    LOGGER.info("Importing Nuix Case Stats");
                    // Entries whose inner stat list is null are skipped; every stat in the other
                    // entries is replaced individually.
                    for(NuixCaseStats nuixCaseStats : utilizationModel.getNuixCasesStats()) {
                        if(nuixCaseStats.getNuixCaseStats() != null) {
                            for(NuixCaseStat nuixCaseStat : nuixCaseStats.getNuixCaseStats()) {
                                utilization.replaceNuixCaseStat(nuixCaseStat);
                            }
                        }
                    }

                    // Clients, users, matters, servers, engines and resource pools are replaced
                    // one by one, whether or not they already exist.
                    LOGGER.info("Importing " + utilizationModel.getClients().size() + " Clients");
                    for(Client client : utilizationModel.getClients()) {
                        utilization.replaceClient(client);
                    }

                    LOGGER.info("Importing " + utilizationModel.getUsers().size() + " Users");
                    for(User user : utilizationModel.getUsers()) {
                        utilization.replaceUser(user);
                    }

                    LOGGER.info("Importing " + utilizationModel.getMatters().size() + " Matters");
                    for(Matter matter : utilizationModel.getMatters()) {
                        utilization.replaceMatter(matter);
                    }

                    LOGGER.info("Importing " + utilizationModel.getServers().size() + " Servers");
                    for(Server server : utilizationModel.getServers()) {
                        utilization.replaceServer(server);
                    }

                    LOGGER.info("Importing " + utilizationModel.getEngines().size() + " Engines");
                    for(Engine engine : utilizationModel.getEngines()) {
                        utilization.replaceEngine(engine);
                    }

                    LOGGER.info("Importing " + utilizationModel.getResourcePools().size() + " ResourcePools");
                    for(ResourcePool resourcePool : utilizationModel.getResourcePools()) {
                        utilization.replaceResourcePool(resourcePool);
                    }

                    LOGGER.info("Importing Licenses");
                    // License and organization are optional in the file; when absent, nothing is
                    // written for them.
                    if(utilizationModel.getLicense() != null) {
                        utilization.replaceLicense(utilizationModel.getLicense());
                    }

                    LOGGER.info("Importing Organizations");
                    if(utilizationModel.getOrganization() != null) {
                        utilization.replaceOrganization(utilizationModel.getOrganization());
                    }

                    LOGGER.info("Processed " + utilizationModel.getSessions().size() + " sessions");
                    // The file is disabled only after every step succeeds; an IOException leaves
                    // it in place for the next scan.
                    file.renameTo(new File(file.getAbsolutePath() + "." + DateTime.now(DateTimeZone.UTC).getMillis() + ".disabled"));
                } catch (IOException e) {
                    LOGGER.warn("Cannot parse file " + file, e);
                }
            }
        }
    }
}
