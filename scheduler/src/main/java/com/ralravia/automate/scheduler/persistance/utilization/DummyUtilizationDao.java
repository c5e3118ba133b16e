package com.ralravia.automate.scheduler.persistance.utilization;

import com.ralravia.automate.utils.utilization.Activity;
import com.ralravia.automate.utils.utilization.Client;
import com.ralravia.automate.utils.utilization.CollectionTarget;
import com.ralravia.automate.utils.utilization.CustodianActivity;
import com.ralravia.automate.utils.utilization.CustodianNotice;
import com.ralravia.automate.utils.utilization.DataRepository;
import com.ralravia.automate.utils.utilization.DataSet;
import com.ralravia.automate.utils.utilization.Engine;
import com.ralravia.automate.utils.utilization.ExecutionProfile;
import com.ralravia.automate.utils.utilization.Job;
import com.ralravia.automate.utils.utilization.LegalHold;
import com.ralravia.automate.utils.utilization.Library;
import com.ralravia.automate.utils.utilization.License;
import com.ralravia.automate.utils.utilization.Matter;
import com.ralravia.automate.utils.utilization.MimeType;
import com.ralravia.automate.utils.utilization.MimeTypeVolume;
import com.ralravia.automate.utils.utilization.Notice;
import com.ralravia.automate.utils.utilization.NuixCase;
import com.ralravia.automate.utils.utilization.NuixCaseStat;
import com.ralravia.automate.utils.utilization.Operation;
import com.ralravia.automate.utils.utilization.OperationSetting;
import com.ralravia.automate.utils.utilization.Organization;
import com.ralravia.automate.utils.utilization.Parameter;
import com.ralravia.automate.utils.utilization.RelativityWorkspace;
import com.ralravia.automate.utils.utilization.ResourcePool;
import com.ralravia.automate.utils.utilization.Server;
import com.ralravia.automate.utils.utilization.Session;
import com.ralravia.automate.utils.utilization.Transfer;
import com.ralravia.automate.utils.utilization.TransferVolume;
import com.ralravia.automate.utils.utilization.User;
import com.ralravia.automate.utils.utilization.Workflow;
import com.ralravia.automate.utils.utilization.consumption.ConsumptionEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The utilization store used while utilization is not licensed: it keeps nothing, so every read
 * finds nothing and every write is dropped.
 */
public class DummyUtilizationDao implements UtilizationDao {

    @Override
    public int checkConnection() {
        // The real statement is "select 1" and yields 1. This one yields 0, so code that checks
        // for 1 can tell this store apart from a live database.
        return 0;
    }

    /**
     * Creating a table does nothing, because there is no state for it to change. Later reads still
     * come back empty and existence checks still succeed.
     */
    @Override
    public void createOrganizationTable() {
    }

    @Override
    public String getFirstOrganizationId() {
        // This returns null without an exception, which is what the real query gives for a table
        // that exists. This store therefore always reports the table as present.
        return null;
    }

    /**
     * The organization is dropped, so neither a later getOrganizations nor an updateOrganization
     * sees it.
     */
    @Override
    public void addOrganization(Organization organization) {
    }

    @Override
    public int updateOrganization(Organization organization) {
        // Zero is the real count for an unknown organizationId. A caller that reads zero as "not
        // found" gets that answer for every id, even one just passed to addOrganization.
        return 0;
    }

    @Override
    public void replaceOrganization(Organization organization) {
    }

    @Override
    public List<Organization> getOrganizations() {
        // Each call builds a new ArrayList, so a caller may add to or clear the result without
        // changing what the next call returns.
        return new ArrayList<>();
    }

    @Override
    public void createLicenseTable() {
    }

    @Override
    public String getFirstLicenseId() {
        return null;
    }

    @Override
    public void addLicense(License license) {
    }

    @Override
    public int updateLicense(License license) {
        return 0;
    }

    @Override
    public void replaceLicense(License license) {
    }

    @Override
    public List<License> getLicenses() {
        return new ArrayList<>();
    }

    @Override
    public void createClientTable() {
    }

    @Override
    public String getFirstClientId() {
        return null;
    }

    @Override
    public void addClient(Client client) {
    }

    /**
     * The argument is never read, so an empty or null collection is accepted like any other.
     */
    @Override
    public void addClients(Collection<Client> clients) {
    }

    @Override
    public int updateClient(Client client) {
        return 0;
    }

    @Override
    public void replaceClient(Client client) {
    }

    @Override
    public List<Client> getClients() {
        return new ArrayList<>();
    }

    @Override
    public Set<String> getClientIds() {
        // Each call returns a new, modifiable HashSet. An id check against it finds nothing, so
        // every client looks new.
        return new HashSet<>();
    }

    /**
     * Deleting an unknown id does nothing here, as it does in the real statement.
     */
    @Override
    public void deleteClient(String clientId) {
    }

    @Override
    public void createUserTable() {
    }

    @Override
    public String getFirstUserName() {
        return null;
    }

    @Override
    public void addUser(User user) {
    }

    @Override
    public int updateUser(User user) {
        return 0;
    }

    @Override
    public void replaceUser(User user) {
    }

    @Override
    public List<User> getUsers() {
        return new ArrayList<>();
    }

    @Override
    public void createDataSetTable() {
    }

    @Override
    public String getFirstDataSetId() {
        return null;
    }

    @Override
    public void addDataSet(DataSet dataSet) {
    }

    @Override
    public List<DataSet> getDataSets() {
        return new ArrayList<>();
    }

    /**
     * The migration does nothing. Unlike the real alter statement, calling it twice does not fail.
     */
    @Override
    public void updateDataSetTable1() {
    }

    @Override
    public void createTransferTable() {
    }

    @Override
    public String getFirstTransferId() {
        return null;
    }

    @Override
    public void updateTransferTable1() {
    }

    @Override
    public void addTransfer(Transfer transfer) {
    }

    @Override
    public List<Transfer> getTransfers() {
        return new ArrayList<>();
    }

    /**
     * The bounds are never read. Any pair, including afterDate above beforeDate, returns an empty
     * list.
     */
    @Override
    public List<Transfer> getTransfersWithDateRange(long afterDate, long beforeDate) {
        return new ArrayList<>();
    }

    @Override
    public void createTransferVolumeTable() {
    }

    @Override
    public String getFirstTransferVolumeId() {
        return null;
    }

    @Override
    public void addTransferVolume(TransferVolume transferVolume) {
    }

    @Override
    public void addTransferVolumes(Collection<TransferVolume> transferVolumes) {
    }

    @Override
    public List<TransferVolume> getTransferVolumes(String transferId) {
        return new ArrayList<>();
    }

    @Override
    public List<TransferVolume> getTransferVolumes() {
        return new ArrayList<>();
    }

    @Override
    public void createDataRepositoryTable() {
    }

    @Override
    public String getFirstDataRepositoryId() {
        return null;
    }

    @Override
    public void addDataRepository(DataRepository dataRepository) {
    }

    @Override
    public int updateDataRepository(DataRepository dataRepository) {
        return 0;
    }

    @Override
    public void replaceDataRepository(DataRepository dataRepository) {
    }

    @Override
    public List<DataRepository> getDataRepositories() {
        return new ArrayList<>();
    }

    @Override
    public void createEngineTable() {
    }

    @Override
    public String getFirstEngineId() {
        return null;
    }

    @Override
    public void addEngine(Engine engine) {
    }

    @Override
    public int updateEngine(Engine engine) {
        return 0;
    }

    @Override
    public void replaceEngine(Engine engine) {
    }

    @Override
    public List<Engine> getEngines() {
        return new ArrayList<>();
    }

    @Override
    public void createExecutionProfileTable() {
    }

    @Override
    public String getFirstExecutionProfileId() {
        return null;
    }

    @Override
    public void addExecutionProfile(ExecutionProfile executionProfile) {
    }

    @Override
    public int updateExecutionProfile(ExecutionProfile executionProfile) {
        return 0;
    }

    @Override
    public void replaceExecutionProfile(ExecutionProfile executionProfile) {
    }

    @Override
    public List<ExecutionProfile> getExecutionProfiles() {
        return new ArrayList<>();
    }

    @Override
    public void createJobTable() {
    }

    @Override
    public String getFirstJobId() {
        return null;
    }

    @Override
    public void addJob(Job job) {
    }

    @Override
    public void addJobs(Collection<Job> jobs) {
    }

    @Override
    public void replaceJob(Job job) {
    }

    @Override
    public void replaceJobs(Collection<Job> jobs) {
    }

    @Override
    public int updateJob(Job job) {
        return 0;
    }

    @Override
    public int[] updateJobs(Collection<Job> jobs) {
        // The array has length zero whatever the size of jobs. The real batch returns one count
        // per job, so reading the count at a job's position throws ArrayIndexOutOfBoundsException
        // here.
        return new int[0];
    }

    @Override
    public int updateJobExcludeMetrics(String jobId, boolean excludeMetrics) {
        // Zero is the count for a jobId with no row. The flag is not stored anywhere.
        return 0;
    }

    @Override
    public List<Job> getJobs() {
        return new ArrayList<>();
    }

    @Override
    public List<Job> getJobsWithDateRange(long afterDate, long beforeDate) {
        return new ArrayList<>();
    }

    @Override
    public Job getJob(String jobId) {
        // Null matches the real lookup for an unknown jobId, so callers must already handle null.
        return null;
    }

    @Override
    public Set<String> getJobIds() {
        return new HashSet<>();
    }

    @Override
    public void createCollectionTable() {
    }

    @Override
    public String getFirstCollectionId() {
        return null;
    }

    @Override
    public void addCollection(com.ralravia.automate.utils.utilization.Collection collection) {
    }

    @Override
    public int updateCollection(com.ralravia.automate.utils.utilization.Collection collection) {
        return 0;
    }

    @Override
    public void replaceCollection(com.ralravia.automate.utils.utilization.Collection collection) {
    }

    @Override
    public List<com.ralravia.automate.utils.utilization.Collection> getCollections() {
        return new ArrayList<>();
    }

    @Override
    public List<com.ralravia.automate.utils.utilization.Collection> getCollectionsWithDateRange(long afterDate, long beforeDate) {
        return new ArrayList<>();
    }

    @Override
    public com.ralravia.automate.utils.utilization.Collection getCollection(String collectionId) {
        return null;
    }

    @Override
    public void createCollectionTargetTable() {
    }

    @Override
    public String getFirstCollectionTargetId() {
        return null;
    }

    @Override
    public void addCollectionTarget(CollectionTarget collectionTarget) {
    }

    @Override
    public int updateCollectionTarget(CollectionTarget collectionTarget) {
        return 0;
    }

    @Override
    public void replaceCollectionTarget(CollectionTarget collectionTarget) {
    }

    @Override
    public List<CollectionTarget> getCollectionTargets() {
        return new ArrayList<>();
    }

    @Override
    public List<CollectionTarget> getCollectionTargets(String collectionId) {
        return new ArrayList<>();
    }

    @Override
    public void createLegalHoldTable() {
    }

    @Override
    public String getFirstLegalHoldId() {
        return null;
    }

    @Override
    public void addLegalHold(LegalHold legalHold) {
    }

    @Override
    public int updateLegalHold(LegalHold legalHold) {
        return 0;
    }

    @Override
    public void replaceLegalHold(LegalHold legalHold) {
    }

    @Override
    public List<LegalHold> getLegalHolds() {
        return new ArrayList<>();
    }

    @Override
    public List<LegalHold> getLegalHoldsWithDateRange(long afterDate, long beforeDate) {
        return new ArrayList<>();
    }

    @Override
    public LegalHold getLegalHold(String legalHoldId) {
        return null;
    }

    @Override
    public void createNoticeTable() {
    }

    @Override
    public String getFirstNoticeId() {
        return null;
    }

    @Override
    public void addNotice(Notice notice) {
    }

    @Override
    public List<Notice> getNotices() {
        return new ArrayList<>();
    }

    @Override
    public Notice getNotice(String noticeId) {
        return null;
    }

    @Override
    public void createCustodianNoticeTable() {
    }

    @Override
    public String getFirstCustodianNoticeId() {
        return null;
    }

    @Override
    public void addCustodianNotice(CustodianNotice custodianNotice) {
    }

    @Override
    public int updateCustodianNotice(CustodianNotice custodianNotice) {
        return 0;
    }

    @Override
    public void replaceCustodianNotice(CustodianNotice custodianNotice) {
    }

    @Override
    public List<CustodianNotice> getCustodianNotices() {
        return new ArrayList<>();
    }

    @Override
    public CustodianNotice getCustodianNotice(String custodianNoticeId) {
        return null;
    }

    @Override
    public void createCustodianActivityTable() {
    }

    @Override
    public String getFirstCustodianActivityId() {
        return null;
    }

    @Override
    public void addCustodianActivity(CustodianActivity custodianActivity) {
    }

    @Override
    public List<CustodianActivity> getCustodianActivities() {
        return new ArrayList<>();
    }

    @Override
    public CustodianActivity getCustodianActivity(String custodianActivityId) {
        return null;
    }

    @Override
    public void createLibraryTable() {
    }

    @Override
    public String getFirstLibraryId() {
        return null;
    }

    @Override
    public void addLibrary(Library library) {
    }

    @Override
    public int updateLibrary(Library library) {
        return 0;
    }

    @Override
    public void replaceLibrary(Library library) {
    }

    @Override
    public List<Library> getLibraries() {
        return new ArrayList<>();
    }

    @Override
    public void createMatterTable() {
    }

    @Override
    public String getFirstMatterId() {
        return null;
    }

    @Override
    public void addMatter(Matter matter) {
    }

    @Override
    public void addMatters(Collection<Matter> matters) {
    }

    @Override
    public int updateMatter(Matter matter) {
        return 0;
    }

    @Override
    public void replaceMatter(Matter matter) {
    }

    @Override
    public List<Matter> getMatters() {
        return new ArrayList<>();
    }

    @Override
    public Set<String> getMatterIds() {
        return new HashSet<>();
    }

    @Override
    public void deleteMatter(String matterId) {
    }

    @Override
    public void createNuixCaseTable() {
    }

    @Override
    public void updateNuixCaseTable1() {
    }

    @Override
    public String getFirstNuixCaseId() {
        return null;
    }

    @Override
    public void addNuixCase(NuixCase nuixCase) {
    }

    @Override
    public void addNuixCases(Collection<NuixCase> nuixCases) {
    }

    @Override
    public int updateNuixCase(NuixCase nuixCase) {
        return 0;
    }

    @Override
    public void replaceNuixCase(NuixCase nuixCase) {
    }

    @Override
    public int[] updateNuixCases(Collection<NuixCase> nuixCases) {
        // The array is empty rather than holding one zero per case. Its length matches
        // nuixCases.size() only when the collection is empty.
        return new int[0];
    }

    @Override
    public List<NuixCase> getNuixCases() {
        return new ArrayList<>();
    }

    @Override
    public List<NuixCase> getNuixCasesWithDateRange(long afterDate, long beforeDate) {
        return new ArrayList<>();
    }

    @Override
    public Set<String> getNuixCaseIds() {
        return new HashSet<>();
    }

    @Override
    public void createRelativityWorkspaceTable() {
    }

    @Override
    public String getFirstRelativityWorkspaceId() {
        return null;
    }

    @Override
    public void addRelativityWorkspace(RelativityWorkspace relativityWorkspace) {
    }

    @Override
    public void addRelativityWorkspaces(Collection<RelativityWorkspace> relativityWorkspaces) {
    }

    @Override
    public int updateRelativityWorkspace(RelativityWorkspace relativityWorkspace) {
        return 0;
    }

    @Override
    public int[] updateRelativityWorkspaces(Collection<RelativityWorkspace> relativityWorkspaces) {
        // As with updateNuixCases, the array is empty however many workspaces are passed.
        return new int[0];
    }

    @Override
    public void replaceRelativityWorkspace(RelativityWorkspace relativityWorkspace) {
    }

    @Override
    public List<RelativityWorkspace> getRelativityWorkspaces() {
        return new ArrayList<>();
    }

    @Override
    public Set<String> getRelativityWorkspaceIds() {
        return new HashSet<>();
    }

    @Override
    public void createNuixCaseStatsTable() {
    }

    @Override
    public String getFirstNuixStatsCaseId() {
        return null;
    }

    @Override
    public void addNuixCaseStat(NuixCaseStat nuixCaseStat) {
    }

    @Override
    public void replaceNuixCaseStats(Collection<NuixCaseStat> nuixCaseStats) {
    }

    @Override
    public int updateNuixCaseStat(NuixCaseStat nuixCaseStat) {
        return 0;
    }

    @Override
    public void replaceNuixCaseStat(NuixCaseStat nuixCaseStat) {
    }

    @Override
    public List<NuixCaseStat> getNuixCaseStats() {
        return new ArrayList<>();
    }

    @Override
    public void updateNuixCaseStats1() {
    }

    @Override
    public void createOperationTable() {
    }

    @Override
    public String getFirstOperationId() {
        return null;
    }

    @Override
    public void updateOperationsTableV1() {
    }

    @Override
    public void addOperation(Operation operation) {
    }

    @Override
    public void addOperations(Collection<Operation> operations) {
    }

    @Override
    public void replaceOperation(Operation operation) {
    }

    @Override
    public void replaceOperations(Collection<Operation> operations) {
    }

    @Override
    public List<Operation> getOperations() {
        return new ArrayList<>();
    }

    @Override
    public void deleteOperation(String operationId) {
    }

    @Override
    public List<Operation> getOperationsWithDateRange(long afterDate, long beforeDate) {
        return new ArrayList<>();
    }

    @Override
    public List<Operation> getOperationsWithNuixCase(String nuixCaseId) {
        return new ArrayList<>();
    }

    @Override
    public List<String> getOperationIdsWithDateRange(long afterDate, long beforeDate) {
        return new ArrayList<>();
    }

    @Override
    public List<String> getSessionNuixCases(String sessionId) {
        // This returns an empty list, never null, so the result can be iterated without a null
        // check.
        return new ArrayList<>();
    }

    @Override
    public List<String> getNuixCaseSessions(String nuixCaseId) {
        return new ArrayList<>();
    }

    @Override
    public List<SessionCase> getSessionCases() {
        return new ArrayList<>();
    }

    @Override
    public List<SessionCase> getSessionCasesWithDateRange(long afterDate, long beforeDate) {
        return new ArrayList<>();
    }

    @Override
    public Set<String> getOperationIds() {
        return new HashSet<>();
    }

    @Override
    public void createParameterTable() {
    }

    @Override
    public String getFirstParameterId() {
        return null;
    }

    @Override
    public void addParameter(Parameter parameter) {
    }

    @Override
    public void addParameters(Collection<Parameter> parameters) {
    }

    @Override
    public int[] replaceParameters(Collection<Parameter> parameters) {
        // The array is empty, with no count for any of the parameters passed in.
        return new int[0];
    }

    @Override
    public int updateParameter(Parameter parameter) {
        return 0;
    }

    @Override
    public List<Parameter> getParameters() {
        return new ArrayList<>();
    }

    @Override
    public List<String> getParameterNames() {
        return new ArrayList<>();
    }

    @Override
    public void deleteAllParameters() {
    }

    @Override
    public void createResourcePoolTable() {
    }

    @Override
    public String getFirstResourcePoolId() {
        return null;
    }

    @Override
    public void addResourcePool(ResourcePool resourcePool) {
    }

    @Override
    public int updateResourcePool(ResourcePool resourcePool) {
        return 0;
    }

    @Override
    public void replaceResourcePool(ResourcePool resourcePool) {
    }

    @Override
    public List<ResourcePool> getResourcePools() {
        return new ArrayList<>();
    }

    @Override
    public void createServerTable() {
    }

    @Override
    public String getFirstServerId() {
        return null;
    }

    @Override
    public void addServer(Server server) {
    }

    @Override
    public int updateServer(Server server) {
        return 0;
    }

    @Override
    public void replaceServer(Server server) {
    }

    @Override
    public List<Server> getServers() {
        return new ArrayList<>();
    }

    @Override
    public void createWorkflowTable() {
    }

    @Override
    public String getFirstWorkflowId() {
        return null;
    }

    @Override
    public void addWorkflow(Workflow workflow) {
    }

    @Override
    public int updateWorkflow(Workflow workflow) {
        return 0;
    }

    @Override
    public void replaceWorkflow(Workflow workflow) {
    }

    @Override
    public List<Workflow> getWorkflows() {
        return new ArrayList<>();
    }

    @Override
    public void createSessionTable() {
    }

    @Override
    public String testSessionsTable1() {
        // Returning null without an exception is how the real query shows that diagnosticLevel
        // exists. updateSessionsTable1 therefore has no cause to run against this store.
        return null;
    }

    @Override
    public void updateSessionsTable1() {
    }

    @Override
    public String testSessionsTable2() {
        return null;
    }

    @Override
    public void updateSessionsTable2() {
    }

    @Override
    public String testSessionsTable3() {
        // No exception here means all three license columns appear present.
        return null;
    }

    @Override
    public void updateSessionsTable3a() {
    }

    @Override
    public void updateSessionsTable3b() {
    }

    @Override
    public void updateSessionsTable3c() {
    }

    @Override
    public String testSessionsTable4() {
        return null;
    }

    @Override
    public void updateSessionsTable4() {
    }

    @Override
    public String getFirstSessionId() {
        return null;
    }

    @Override
    public void addSession(Session session) {
    }

    @Override
    public void addSessions(Collection<Session> sessions) {
    }

    @Override
    public void replaceSession(Session session) {
    }

    @Override
    public void replaceSessions(Collection<Session> sessions) {
    }

    @Override
    public List<Session> getSessions() {
        return new ArrayList<>();
    }

    @Override
    public List<Session> getSessionsWithDateRange(long afterDate, long beforeDate) {
        return new ArrayList<>();
    }

    @Override
    public Session getSession(String sessionId) {
        // Null is returned for any id, which matches the real result when no session has it.
        return null;
    }

    @Override
    public List<Session> getJobSession(String jobId) {
        // An empty list, never null, is returned for any jobId.
        return new ArrayList<>();
    }

    @Override
    public Set<String> getSessionIds() {
        return new HashSet<>();
    }

    @Override
    public Integer countSessions() {
        // The int 0 is boxed to a non-null Integer, so unboxing the count does not throw.
        return 0;
    }

    @Override
    public void createMimeTypeTable() {
    }

    @Override
    public String getFirstMimeTypeId() {
        return null;
    }

    @Override
    public void addMimeType(MimeType mimeType) {
    }

    @Override
    public void addMimeTypes(Collection<MimeType> mimeTypes) {
    }

    @Override
    public List<MimeType> getMimeTypes() {
        return new ArrayList<>();
    }

    @Override
    public void createMimeTypeVolumeTable() {
    }

    @Override
    public String getFirstMimeTypeVolumeId() {
        return null;
    }

    @Override
    public void addMimeTypeVolume(MimeTypeVolume mimeTypeVolume) {
    }

    /**
     * Nothing is stored, so a later getMimeTypeVolumes still returns an empty list.
     */
    @Override
    public void updateMimeTypeVolume(MimeTypeVolume mimeTypeVolume) {
    }

    @Override
    public void addMimeTypeVolumes(Collection<MimeTypeVolume> mimeTypeVolumes) {
    }

    @Override
    public void replaceMimeTypeVolume(MimeTypeVolume mimeTypeVolume) {
    }

    @Override
    public void replaceMimeTypeVolumes(Collection<MimeTypeVolume> mimeTypeVolumes) {
    }

    @Override
    public void deleteMimeTypeVolumes(String operationId) {
    }

    @Override
    public List<MimeTypeVolume> getMimeTypeVolumes() {
        return new ArrayList<>();
    }

    @Override
    public Set<String> getMimeTypeOperationIds() {
        return new HashSet<>();
    }

    @Override
    public void updateMimeTypeVolume1() {
    }

    @Override
    public void createOperationSettingTable() {
    }

    @Override
    public String getFirstOperationSettingName() {
        return null;
    }

    @Override
    public void addOperationSetting(OperationSetting operationSetting) {
    }

    @Override
    public void addOperationSettings(Collection<OperationSetting> operationSettings) {
    }

    /**
     * This is the single-row overload. The batch overload that follows is also a no-op.
     */
    @Override
    public void replaceOperationSettings(OperationSetting operationSetting) {
    }

    @Override
    public void replaceOperationSettings(Collection<OperationSetting> operationSettings) {
    }

    @Override
    public List<OperationSetting> getOperationSettings() {
        return new ArrayList<>();
    }

    @Override
    public Set<String> getOperationSettingsOperationIds() {
        return new HashSet<>();
    }

    @Override
    public void createActivityTable() {
    }

    /**
     * No rename happens, so unlike the real statement this never leaves the activity statements
     * without their table.
     */
    @Override
    public void renameActivityTableTo2_0() {
    }

    /**
     * Nothing is dropped, so calling this without the rename first does not fail the way the real
     * drop would.
     */
    @Override
    public void dropActivity2_0Table() {
    }

    @Override
    public String getFirstActivityUserId() {
        // The real query returns null for an empty table, and this store is always empty, so null
        // is consistent with it.
        return null;
    }

    @Override
    public String testActivityTable1() {
        return null;
    }

    @Override
    public void updateActivityTable1() {
    }

    @Override
    public void updateActivityTable2() {
    }

    @Override
    public void addActivity(Activity activity) {
    }

    @Override
    public void addActivities(List<Activity> activities) {
    }

    @Override
    public void replaceActivity(Activity activity) {
    }

    @Override
    public void replaceActivities(List<Activity> activities) {
    }

    @Override
    public int addActivityDuration(Activity activity) {
        // Zero is what the real update gives when no row matches the key. No duration is
        // accumulated.
        return 0;
    }

    @Override
    public int updateActivityMatterForJob(String jobId, String matterId) {
        // Zero rows are moved, as if no activity carried this jobId as its activityKey.
        return 0;
    }

    @Override
    public List<Activity> getActivites() {
        return new ArrayList<>();
    }

    @Override
    public List<Activity> getActivitesWithDateRange(long afterDate, long beforeDate) {
        return new ArrayList<>();
    }

    @Override
    public void createConsumptionTable() {
    }

    @Override
    public String testConsumption() {
        // Returning null without an exception reports the consumption table as present.
        return null;
    }

    @Override
    public void addConsumption(ConsumptionEvent consumptionEvent) {
    }

    @Override
    public List<ConsumptionEvent> getConsumptions() {
        return new ArrayList<>();
    }

    @Override
    public List<ConsumptionEvent> getConsumptionsWithDateRange(long afterDate, long beforeDate) {
        // The bounds are not compared with each other or with any stored event.
        return new ArrayList<>();
    }

    /**
     * Every deleteAll method from here on is empty because there are no rows to remove. None of
     * them throw.
     */
    @Override
    public void deleteAllorganizationV2() {
    }

    @Override
    public void deleteAlllicenseV2() {
    }

    @Override
    public void deleteAllclientV2() {
    }

    @Override
    public void deleteAlluserV2() {
    }

    @Override
    public void deleteAlldataSetV2() {
    }

    @Override
    public void deleteAlltransferV2() {
    }

    @Override
    public void deleteAlltransferVolumeV2() {
    }

    @Override
    public void deleteAlldataRepositoryV2() {
    }

    @Override
    public void deleteAllengineV2() {
    }

    @Override
    public void deleteAllexecutionProfileV2() {
    }

    @Override
    public void deleteAlljobV2() {
    }

    @Override
    public void deleteAllcollectionV2() {
    }

    @Override
    public void deleteAllcollectionTargetV2() {
    }

    @Override
    public void deleteAlllegalHoldV2() {
    }

    @Override
    public void deleteAllnoticeV2() {
    }

    @Override
    public void deleteAllcustodianNoticeV2() {
    }

    @Override
    public void deleteAllcustodianActivityV2() {
    }

    @Override
    public void deleteAlllibraryV2() {
    }

    @Override
    public void deleteAllmatterV2() {
    }

    @Override
    public void deleteAllnuixCaseV2() {
    }

    @Override
    public void deleteAllrelativityWorkspaceV2() {
    }

    @Override
    public void deleteAllnuixCaseStatV2() {
    }

    @Override
    public void deleteAlloperationV2() {
    }

    @Override
    public void deleteAllparameterV2() {
    }

    @Override
    public void deleteAllresourcePoolV2() {
    }

    @Override
    public void deleteAllserverV2() {
    }

    @Override
    public void deleteAllworkflowV2() {
    }

    @Override
    public void deleteAllsessionV2() {
    }

    @Override
    public void deleteAllmimeTypeV2() {
    }

    @Override
    public void deleteAllmimeTypeVolumeV2() {
    }

    @Override
    public void deleteAlloperationSettingV2() {
    }

    @Override
    public void deleteAllactivityV2() {
    }

    @Override
    public void deleteAllconsumptionV2() {
    }
}
