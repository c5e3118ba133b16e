package com.ralravia.automate.scheduler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralravia.automate.dropwizard.utils.resources.VersionResources;
import com.ralravia.automate.dropwizard.utils.security.bearer.BearerUser;
import com.ralravia.automate.scheduler.resources.ClientPoolResource;
import com.ralravia.automate.scheduler.resources.ClientResource;
import com.ralravia.automate.scheduler.resources.ExecutionProfileResource;
import com.ralravia.automate.scheduler.resources.ServerResource;
import com.ralravia.automate.scheduler.resources.JobResource;
import com.ralravia.automate.scheduler.resources.LibraryResource;
import com.ralravia.automate.scheduler.resources.ThirdPartyServiceResource;
import com.ralravia.automate.scheduler.security.bearer.OfflineBearerUser;
import com.ralravia.automate.scheduler.utils.SecurityPolicyUtil;
import com.ralravia.automate.scheduler.utils.TagsUtil;
import com.ralravia.automate.scheduler.workers.ScheduleWorker;
import com.ralravia.automate.scheduler.workers.ServerWorker;
import com.ralravia.automate.utils.api.internal.permission.Permission;
import com.ralravia.automate.utils.models.api.client.Client;
import com.ralravia.automate.utils.models.api.client.ClientPool;
import com.ralravia.automate.utils.models.api.client.Matter;
import com.ralravia.automate.utils.models.api.engine.EngineStatus;
import com.ralravia.automate.utils.models.api.engine.EngineRole;
import com.ralravia.automate.utils.models.api.job.JobId;
import com.ralravia.automate.utils.models.api.job.Priority;
import com.ralravia.automate.utils.models.api.resourcepool.Type;
import com.ralravia.automate.utils.models.api.nuixlicensesource.SourceType;
import com.ralravia.automate.utils.models.api.schedule.Frequency;
import com.ralravia.automate.utils.models.api.schedule.HttpVerb;
import com.ralravia.automate.utils.models.api.schedule.RecurrentTrigger;
import com.ralravia.automate.utils.models.api.schedule.Run;
import com.ralravia.automate.utils.models.api.schedule.Schedule;
import com.ralravia.automate.utils.models.api.schedule.WebhookTrigger;
import com.ralravia.automate.utils.models.api.securitypolicy.Identifier;
import com.ralravia.automate.utils.models.api.server.Server;
import com.ralravia.automate.utils.models.api.server.ServerStatus;
import com.ralravia.automate.utils.models.api.thirdparty.SmtpService;
import com.ralravia.automate.utils.models.api.thirdparty.ThirdPartyAuthenticationMethod;
import com.ralravia.automate.utils.models.api.thirdparty.ThirdPartyAuthenticationScope;
import com.ralravia.automate.utils.models.api.workflowlibrary.Workflow;
import com.ralravia.automate.utils.models.api.workflowlibrary.WorkflowLibrary;
import com.ralravia.automate.utils.models.internal.engine.EngineModel;
import com.ralravia.automate.utils.models.internal.engine.ServerId;
import com.ralravia.automate.utils.models.internal.executionprofile.ExecutionProfileModel;
import com.ralravia.automate.utils.models.internal.event.EventType;
import com.ralravia.automate.utils.models.internal.job.JobDetailsModel;
import com.ralravia.automate.utils.models.internal.nuixlicensesource.NuixLicenseSourceModel;
import com.ralravia.automate.utils.models.internal.job.JobModel;
import com.ralravia.automate.utils.models.internal.resourcepool.ResourcePoolModel;
import com.ralravia.automate.utils.models.internal.resourcepool.AutoRegistrationSettings;
import com.ralravia.automate.utils.models.internal.smtp.SmtpServerModel;
import com.ralravia.automate.utils.security.SecurityUtils;
import com.ralravia.automate.utils.security.policies.BuiltInScopeIdentifiers;
import com.ralravia.automate.utils.workflow.ExecutionMode;
import com.ralravia.automate.utils.workflow.ExecutionState;
import com.ralravia.automate.utils.workflow.LogLevel;
import com.ralravia.automate.utils.security.policies.IdentifierType;

import com.ralravia.automate.utils.general.UidUtils;
import com.ralravia.automate.utils.general.InternationalizationUtils;
import com.ralravia.automate.utils.general.SerializationUtils;
import com.ralravia.automate.workflow.core.execution.workflow.WorkflowExecution;

import com.sun.net.httpserver.HttpServer;

import io.dropwizard.jackson.Jackson;
import io.dropwizard.testing.ConfigOverride;
import io.dropwizard.testing.junit5.DropwizardAppExtension;
import io.dropwizard.testing.junit5.DropwizardExtensionsSupport;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import javax.ws.rs.client.Entity;
import javax.ws.rs.core.Response;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.io.CleanupMode;
import org.junit.jupiter.api.io.TempDir;

/**
 * The Scheduler's jobs as they run once an endpoint's licence check has passed: the Scheduler is
 * started from its shipped scheduler.yml on new stores, the admin signs in, and each test calls
 * what the endpoints run after their check, in their order.
 */
@ExtendWith(DropwizardExtensionsSupport.class)
class BehindLicenceJobsTest {

    @TempDir(cleanup = CleanupMode.NEVER)
    static Path stores;

    static final DropwizardAppExtension<SchedulerConfiguration> APP = new DropwizardAppExtension<>(
            SchedulerApplication.class, "scheduler.yml",
            ConfigOverride.config("sqliteStoresPath", () -> stores.toString()),
            ConfigOverride.config("server.connector.port", "0"),
            ConfigOverride.config("archiveJobsPastCount", "0"),
            ConfigOverride.config("resourcePoolBootstrapDelay", "0"));

    SchedulerApplication scheduler;
    SecurityPolicyUtil policies;
    BearerUser admin;
    String token;

    @BeforeEach
    void signIn() throws Exception {
        scheduler = APP.getApplication();
        policies = scheduler.getSecurityPolicyUtil();
        token = (String) APP.client().target(api("/v1/users/password"))
                .request().post(Entity.json(Map.of("username", "admin", "password", "admin", "scope", "Internal")))
                .readEntity(Map.class).get("token");
        admin = scheduler.getBearerAuthenticator().authenticate(token).orElseThrow();
    }

    private String api(String path) {
        return "http://127.0.0.1:" + APP.getLocalPort() + "/api" + path;
    }

    private boolean allowed(BuiltInScopeIdentifiers builtInScope, Permission permission) {
        return policies.isAnyAllowed(admin.getIdentifiers(), Set.of(new Identifier(IdentifierType.BUILTIN, builtInScope)), permission);
    }

    @Test
    void clientsMattersAndClientPools() {
        ClientResource clients = scheduler.getClientResource();

        // POST /client: MODIFY on all clients, a name, then addClientInternal
        assertTrue(allowed(BuiltInScopeIdentifiers.ALL_CLIENTS, Permission.MODIFY));
        Client client = new Client();
        client.setName(" Acme ");
        client.setEnabled(true);
        String clientId = clients.addClientInternal(admin, client, "127.0.0.1").getId();
        assertEquals("Acme", clients.getVisibleClientModels(admin, false).stream()
                .filter(listed -> listed.getId().equals(clientId)).findFirst().orElseThrow().getName());
        // the harmless mistake: the same name in other case is one the endpoint finds among the clients (400 clientExists)
        assertTrue(clients.getClients().stream().anyMatch(existing -> existing.getName().equalsIgnoreCase("ACME")));

        // POST /client/matter: the client's MODIFY, no matter of that name under it, then the store
        assertTrue(policies.setUserPermissions(admin, clients.getClient(clientId)).getUserPermissions().contains(Permission.MODIFY));
        assertTrue(clients.getClientMatters(clientId).isEmpty());
        Matter matter = new Matter();
        matter.setName("Case 1");
        matter.setClientId(clientId);
        matter.setId("matter-" + clientId);
        matter.setDefaults();
        scheduler.getClientMatterDao().addMatter(matter);
        // PUT /client/matter/{id}: the matter as updated by the user
        matter.setDescription("first case");
        clients.updateMatterByUserInternal(matter, admin);
        assertEquals("first case", new ClientResource(scheduler).getClientMatters(clientId).iterator().next().getDescription());

        // POST /client/pools: MODIFY on all client pools, a free name, no parameter conflict, then the store and its clients
        ClientPoolResource pools = scheduler.getClientPoolResource();
        assertTrue(allowed(BuiltInScopeIdentifiers.ALL_CLIENT_POOLS, Permission.MODIFY));
        ClientPool pool = new ClientPool();
        pool.setId("pool-" + clientId);
        pool.setName("Pool of Acme");
        pool.setClientIds(Set.of(clientId));
        pool.setDefaults();
        assertFalse(pools.getClientPools().stream().anyMatch(existing -> existing.getName().equals(pool.getName())));
        assertNull(pools.verifyNoClientPoolParameterConflicts(admin, pool, "Add"));
        assertEquals(0, scheduler.getClientMatterDao().updateClientPool(pool));
        scheduler.getClientMatterDao().addClientPool(pool);
        pools.initializeClientPoolsFromStore();
        pools.setPoolClientIds(pool.getId(), pool.getClientIds());
        assertEquals(Set.of(clientId), pools.getClientPool(pool.getId()).getClientIds());
        assertEquals(Set.of("Pool of Acme"), pools.getClientPoolsContainingClientId(clientId).stream()
                .map(ClientPool::getName).collect(Collectors.toSet()));

        // DELETE /client/{id} is refused while the client has a matter; once the matter is deleted it goes
        assertEquals(1, clients.getClientMatters(clientId).size());
        scheduler.getClientMatterDao().deleteMatter(matter.getId());
        scheduler.getClientMatterDao().deleteClient(clientId);
        assertNull(new ClientResource(scheduler).getClient(clientId));
    }

    @Test
    void workflowAddedToALibraryIsReadBackAndExportedAsItsFile() throws Exception {
        LibraryResource libraries = scheduler.getLibraryResource();

        // POST /library: MODIFY on all libraries, a free name, then addWorkflowLibraryInternal
        assertTrue(allowed(BuiltInScopeIdentifiers.ALL_LIBRARIES, Permission.MODIFY));
        WorkflowLibrary library = new WorkflowLibrary();
        library.setName("Case work");
        library.setEnabled(true);
        assertFalse(libraries.getWorkflowLibraries().stream().anyMatch(existing -> existing.getName().equalsIgnoreCase("case work")));
        library.setId(UidUtils.getRandom());
        assertEquals(200, libraries.addWorkflowLibraryInternal(admin, library, null).getStatus());

        // POST /library/{id}/workflow has no licence check: the workflow file as a user sends it
        String file = "<workflow><name>Words</name><operations>"
                + "<wordListExport><scope>content:*</scope><exportLocation>/tmp/words.txt</exportLocation></wordListExport>"
                + "<closeCase/></operations></workflow>";
        Response added = APP.client().target(api("/v1/scheduler/library/" + library.getId() + "/workflow")).request()
                .header("Authorization", "Bearer " + token)
                .post(Entity.json(Map.of("name", "Words", "operationsXml", file)));
        assertEquals(200, added.getStatus());
        String workflowId = (String) added.readEntity(Map.class).get("id");

        // GET /library/{id}/workflows and GET /library/workflow/{id}/download: VIEW and VIEW_SENSITIVE, then the stored file
        Workflow stored = libraries.getLibraryWorkflow(workflowId);
        assertEquals(Set.of("Words"), libraries.getLibraryWorkflows(library.getId()).stream().map(Workflow::getName).collect(Collectors.toSet()));
        assertTrue(policies.setUserPermissions(admin, stored).getUserPermissions().containsAll(Set.of(Permission.VIEW, Permission.VIEW_SENSITIVE)));
        WorkflowExecution exported = new WorkflowExecution();
        exported.openWorkflow(stored.getOperationsXml());
        WorkflowExecution original = new WorkflowExecution();
        original.openWorkflow(file);
        String stamp = "<lastModifiedEpoch>\\d+</lastModifiedEpoch>"; // when each was parsed
        assertEquals(original.getWorkflow().toXml().replaceAll(stamp, ""), exported.getWorkflow().toXml().replaceAll(stamp, ""));
        assertEquals(2, exported.getWorkflow().getOperations().size());

        // the same name again with createCopy: the copy takes the first free counter
        Response copy = APP.client().target(api("/v1/scheduler/library/" + library.getId() + "/workflow")).queryParam("createCopy", true).request()
                .header("Authorization", "Bearer " + token)
                .post(Entity.json(Map.of("name", "words", "operationsXml", file)));
        assertEquals("words (2)", copy.readEntity(Map.class).get("name"));
    }

    @Test
    void workflowUpdatedWithAFileWhoseUserParametersCannotBeReadIsRefusedAndKeepsItsFile() throws Exception {
        WorkflowLibrary library = new WorkflowLibrary();
        library.setName("Dated work");
        library.setEnabled(true);
        scheduler.getLibraryResource().addWorkflowLibraryInternal(admin, library, null);
        String file = "<workflow><name>Dates</name><operations><configureParameters><userParameters>"
                + "<parameter><name>{custodian_badge}</name><regex>\\d{8}</regex></parameter>"
                + "</userParameters></configureParameters><closeCase/></operations></workflow>";
        Response added = APP.client().target(api("/v1/scheduler/library/" + library.getId() + "/workflow")).request()
                .header("Authorization", "Bearer " + token)
                .post(Entity.json(Map.of("name", "Dates", "operationsXml", file)));
        String stored = scheduler.getLibraryResource().getLibraryWorkflow((String) added.readEntity(Map.class).get("id")).getOperationsXml();

        // POST /library/{id}/workflow with updateExisting: a second step asks for the same parameter with another regex
        String update = file.replace("<closeCase/>", "<configureParameters><userParameters>"
                + "<parameter><name>{custodian_badge}</name><regex>\\d{4}-\\d{2}-\\d{2}</regex></parameter>"
                + "</userParameters></configureParameters><closeCase/>");
        Response updated = APP.client().target(api("/v1/scheduler/library/" + library.getId() + "/workflow")).queryParam("updateExisting", true).request()
                .header("Authorization", "Bearer " + token)
                .post(Entity.json(Map.of("name", "Dates", "operationsXml", update)));
        assertEquals(400, updated.getStatus());
        assertEquals(stored, scheduler.getWorkflowLibraryDao().getWorkflows().stream()
                .filter(workflow -> workflow.getName().equals("Dates")).findFirst().orElseThrow().getOperationsXml());
    }

    @Test
    void theMigrationAtStartKeepsTheOperationsOfAStoredWorkflowThatDoesNotParse() {
        WorkflowLibrary library = new WorkflowLibrary();
        library.setName("Migrated at start");
        library.setEnabled(true);
        scheduler.getLibraryResource().addWorkflowLibraryInternal(admin, library, null);
        // one that parses and one with an operation this version does not know; the migration's
        // map holds the id "0" before "1", so the one that parses is opened first
        String unknownOperation = "<workflow><name>Later</name><operations><operationOfALaterVersion/></operations></workflow>";
        Map<String, String> stored = Map.of("0", "<workflow><name>Parsed</name><operations><closeCase/></operations></workflow>", "1", unknownOperation);
        stored.forEach((id, xml) -> {
            Workflow workflow = new Workflow();
            workflow.setId(id);
            workflow.setName("Workflow " + id);
            workflow.setLibraryId(library.getId());
            workflow.setEnabled(true);
            workflow.setOperationsXml(xml);
            scheduler.getWorkflowLibraryDao().addLibraryWorkflow(workflow);
        });

        // as the Scheduler starts: the resource loads the store, then migrates its workflows
        new LibraryResource(scheduler).migrateWorkflows();

        Workflow migrated = scheduler.getWorkflowLibraryDao().getWorkflows().stream().filter(workflow -> workflow.getId().equals("1")).findFirst().orElseThrow();
        assertEquals(unknownOperation, migrated.getOperationsXml());
    }

    @Test
    void theSmtpMigrationAtStartKeepsTheOldServersWhileOneOfThemIsNotMigrated() throws Exception {
        // a mail service of this version, and the servers table of an older one: a server whose id
        // that service has, so it cannot be added, and a server that migrates
        SmtpService stored = new SmtpService();
        stored.setId(UidUtils.getRandom());
        stored.setName("Mail of this version");
        stored.setAuthenticationScope(ThirdPartyAuthenticationScope.SERVICE);
        stored.setAuthenticationMethod(ThirdPartyAuthenticationMethod.NONE);
        scheduler.getSchedulerConfigurationDao().addThirdPartyService(stored);
        String freeId = UidUtils.getRandom();
        try (Connection store = DriverManager.getConnection(scheduler.getConfiguration().getEffectiveSchedulerConfigurationStore().getUrl())) {
            store.createStatement().execute("create table smtpServers (id varchar(128) primary key not null, smtp TEXT)");
            PreparedStatement insert = store.prepareStatement("insert into smtpServers (id, smtp) values (?, ?)");
            for (String id : List.of(stored.getId(), freeId)) {
                insert.setString(1, id);
                insert.setString(2, "{\"name\":\"Mail " + id + "\",\"host\":\"127.0.0.1\",\"port\":25,\"from\":\"automate@example.test\",\"tls\":false,\"authentication\":false}");
                insert.executeUpdate();
            }
        }

        // as the Scheduler starts: the resource migrates the old servers
        new ThirdPartyServiceResource(scheduler);

        assertEquals("Mail " + freeId, scheduler.getSchedulerConfigurationDao().getThirdPartyServices().stream()
                .filter(service -> service.getId().equals(freeId)).findFirst().orElseThrow().getName());
        assertEquals(Set.of(stored.getId(), freeId), scheduler.getSchedulerConfigurationDao().getSmtpServers().stream()
                .map(SmtpServerModel::getId).collect(Collectors.toSet()));
    }

    /** A job on a new client, matter, workflow library and workflow (added as in the tests above), not yet submitted. */
    private JobModel draft(String name, String resourcePoolId) {
        Matter matter = RunningScheduler.saveMatter(scheduler, admin, "Matter of " + name);
        WorkflowLibrary library = new WorkflowLibrary();
        library.setName("Library of " + name);
        library.setEnabled(true);
        scheduler.getLibraryResource().addWorkflowLibraryInternal(admin, library, null);
        Workflow workflow = new Workflow();
        workflow.setName(name);
        workflow.setOperationsXml("<workflow><name>" + name + "</name><operations><closeCase/></operations></workflow>");
        workflow = (Workflow) scheduler.getLibraryResource().addWorkflow(admin, null, workflow, library.getId(), false, false, false).getEntity();
        JobModel job = new JobModel();
        job.setName(name);
        job.setMatterId(matter.getId());
        job.setLibraryWorkflowId(workflow.getId());
        job.setResourcePoolId(resourcePoolId);
        job.setExecutionProfileId(executionProfileId("Profile of " + name));
        job.setPriority(Priority.MEDIUM);
        return job;
    }

    /** POST /jobs after its check: the ids it resolves, the state of a queued job, then putNotStartedJob. */
    private JobModel submit(JobModel job, BearerUser user) {
        job.setId(UidUtils.getRandom());
        job.setClientId(scheduler.getClientResource().getMatter(job.getMatterId()).getClientId());
        job.setLibraryId(scheduler.getLibraryResource().getLibraryWorkflow(job.getLibraryWorkflowId()).getLibraryId());
        job.setExecutionState(ExecutionState.NOT_STARTED);
        job.setPercentageComplete(0.0);
        job.setLastStateChangedDate(System.currentTimeMillis());
        assertTrue(policies.setUserPermissions(user, job).getUserPermissions().contains(Permission.SUBMIT_JOB));
        job.setSubmittedBy(user.getName());
        job.setSubmitterUserId(user.getId());
        job.setSubmittedDate(System.currentTimeMillis());
        job.setOriginalSubmittedDate(job.getSubmittedDate());
        assertEquals(200, scheduler.getJobResource().putNotStartedJob(job, user, "127.0.0.1").getStatus());
        return job;
    }

    private JobModel jobOnNewMatterAndWorkflow(String name, String resourcePoolId) {
        return submit(draft(name, resourcePoolId), admin);
    }

    /** An execution profile as POST /resources/executionProfiles stores it (no engine account), loaded as at start. */
    private String executionProfileId(String name) {
        ExecutionProfileResource profiles = scheduler.getExecutionProfileResource();
        ExecutionProfileModel profile = new ExecutionProfileModel();
        profile.setId(UidUtils.getRandom());
        profile.setName(name);
        profile.setWorkflowParameters(new LinkedHashMap<>(Map.of("{base_case_folder}", "/tmp/cases")));
        profile.setDefaults();
        assertFalse(profiles.getExecutionProfiles().stream().anyMatch(existing -> existing.getName().equals(name)));
        profiles.updateExecutionProfileInternal(profile);
        profiles.initializeExecutionProfilesFromStore();
        return profiles.getExecutionProfile(profile.getId()).getId();
    }

    /** A local resource pool of the engine, as POST /resources/resourcePools stores it and the program loads it. */
    private ResourcePoolModel localPool(String name, String engineId) {
        assertTrue(allowed(BuiltInScopeIdentifiers.RESOURCES, Permission.MODIFY));
        ResourcePoolModel pool = new ResourcePoolModel();
        pool.setId(UidUtils.getRandom());
        pool.setName(name);
        pool.setType(Type.LOCAL);
        pool.setActive(true);
        pool.setEngineIds(Set.of(engineId));
        pool.setDefaults();
        assertEquals(0, scheduler.getSchedulerConfigurationDao().updateResourcePool(pool));
        scheduler.getSchedulerConfigurationDao().addResourcePool(pool);
        scheduler.getResourcePoolResource().initializeResourcePoolsFromStore();
        scheduler.getResourcePoolResource().setPoolEnginesIds(pool.getId(), pool.getEngineIds(), pool.getRemoteEngineIds());
        return scheduler.getResourcePoolResource().getResourcePool(pool.getId());
    }

    @Test
    void jobIsQueuedListedCancelledArchivedWithItsLogAndAnotherIsHandedToAServerOfItsPool() throws Exception {
        JobResource jobs = scheduler.getJobResource();
        ResourcePoolModel pool = localPool("Local pool", "engine-" + UidUtils.getRandom());

        JobModel cancelled = jobOnNewMatterAndWorkflow("Cancelled job", pool.getId());
        assertTrue(jobs.getJobsVisibleBy(admin).stream().anyMatch(listed -> listed.getId().equals(cancelled.getId())));
        JobDetailsModel details = jobs.getJobDetailsModel(cancelled.getId());
        assertEquals(ExecutionState.NOT_STARTED, details.getSettings().getExecutionState());
        assertEquals(1, details.getOperations().size());

        // PUT /jobs/{id}/command CANCEL of a queued job: taken from the backlog, logged, finished
        details = jobs.takeJobForStopping(cancelled.getId());
        details.getSettings().setExecutionState(ExecutionState.CANCELLED);
        scheduler.getWebhookWorker().triggerEvent(EventType.Type.JOB_CANCEL_REQUESTED, new JobId(cancelled.getId()), admin.getName());
        scheduler.getJobsDao().addExecutionLog(cancelled.getId(), LogLevel.ERROR.name(), System.currentTimeMillis(), "Job canceled by admin".getBytes(StandardCharsets.UTF_8));
        details.getSettings().clearSensitiveValues();
        jobs.putFinishedJob(details, "127.0.0.1");
        // archived by the job worker (at most archiveJobsPastCount finished jobs are kept)
        long deadline = System.currentTimeMillis() + 10000;
        while (scheduler.getJobsArchiveDao().getJobExecutionLog(cancelled.getId()).isEmpty() && System.currentTimeMillis() < deadline) {
            Thread.sleep(100);
        }
        // GET /jobs/{id} and /jobs/{id}/executionLog read it back from the archive
        assertEquals(ExecutionState.CANCELLED, jobs.getJobDetailsModel(cancelled.getId()).getSettings().getExecutionState());
        assertEquals("Job canceled by admin", scheduler.getJobsArchiveDao().getJobExecutionLog(cancelled.getId()).get(0).getMessage());

        // the Server as the program knows it once registered: a server row, loaded as at start, whose engine is in the pool
        try (ServerOnThisMachine server = new ServerOnThisMachine(scheduler, "Server on this machine")) {
            EngineModel engine = server.engine(pool.getEngineIds().iterator().next(), "Engine 1");
            ServerWorker worker = server.register();
            // the server worker behind its licence check: it reads the Server's engines
            worker.reloadEnginesFromServer();

            JobModel handed = jobOnNewMatterAndWorkflow("Handed job", pool.getId());
            String bootstrap = "POST /api/v1/server/engines/" + engine.getId() + "/job";
            // GET /resources/engines: once sent, the engine shows the job it is bootstrapping
            deadline = System.currentTimeMillis() + 10000;
            while (!handed.getId().equals(scheduler.getSchedulerEnginesResource().getEngineFromId(engine.getId()).getBootstrappingJobId())
                    && System.currentTimeMillis() < deadline) {
                Thread.sleep(100);
            }
            pool.setActive(false);
            assertTrue(server.received.getOrDefault(bootstrap, "").contains(handed.getId()), server.received.keySet().toString());
            JobModel sent = jobs.getJobDetailsModel(handed.getId()).getSettings();
            assertEquals(engine.getId(), sent.getEngineId());
            assertEquals("Server on this machine", sent.getServerName());
        }
    }

    /** POST /schedules after its check: the schedule of the job, stored encrypted and loaded as at start. */
    private Schedule schedule(JobModel job, RecurrentTrigger time, WebhookTrigger webhook) {
        Schedule schedule = new Schedule();
        schedule.setId(UidUtils.getRandom());
        schedule.setName(job.getName());
        schedule.setEnabled(true);
        schedule.setMatterId(job.getMatterId());
        schedule.setClientId(scheduler.getClientResource().getMatter(job.getMatterId()).getClientId());
        schedule.setLibraryWorkflowId(job.getLibraryWorkflowId());
        schedule.setLibraryId(scheduler.getLibraryResource().getLibraryWorkflow(job.getLibraryWorkflowId()).getLibraryId());
        schedule.setResourcePoolId(job.getResourcePoolId());
        schedule.setExecutionProfileId(job.getExecutionProfileId());
        schedule.setPriority(job.getPriority());
        schedule.setScheduleTrigger(time);
        schedule.setWebhookTrigger(webhook);
        schedule.setDefaults();
        schedule.setCreatedBy(admin.getName());
        schedule.setLastModifiedByUserId(admin.getId());
        schedule.setCreatedDate(System.currentTimeMillis());
        if (webhook != null) {
            webhook.setAccessKey(SecurityUtils.getSecureRandomSecret());
        }
        assertTrue(policies.setUserPermissions(admin, schedule).getUserPermissions().contains(Permission.SUBMIT_JOB));
        Schedule encrypted = schedule.clone();
        scheduler.getScheduleResource().encryptSensitiveData(encrypted);
        scheduler.getJobsDao().addSchedule(encrypted);
        scheduler.getScheduleResource().initializeSchedulesFromStore();
        return scheduler.getScheduleResource().getSchedule(schedule.getId());
    }

    /** The job a schedule's run queues, as the trigger fills it and queueScheduleRun submits it once past the checks. */
    private JobModel submitForRun(Schedule schedule) {
        JobModel job = new JobModel();
        job.setScheduleId(schedule.getId());
        job.setName(schedule.getName());
        job.setNotes(schedule.getDescription());
        job.setMatterId(schedule.getMatterId());
        job.setLibraryWorkflowId(schedule.getLibraryWorkflowId());
        job.setPriority(schedule.getPriority());
        job.setResourcePoolId(schedule.getResourcePoolId());
        job.setExecutionProfileId(schedule.getExecutionProfileId());
        return submit(job, new OfflineBearerUser(scheduler.getSecurityDao().getOfflineUser(schedule.getLastModifiedByUserId())));
    }

    @Test
    void timeTriggerDueNowAndWebhookTriggerFireAndSubmitTheirJobs() throws Exception {
        RecurrentTrigger now = new RecurrentTrigger();
        now.setFrequency(Frequency.ONE_TIME);
        now.setStartDate(System.currentTimeMillis());
        now.setRecurEvery(1L);
        Schedule timed = schedule(draft("Timed job", null), now, null);
        WebhookTrigger hook = new WebhookTrigger();
        hook.setHttpVerb(HttpVerb.POST);
        Schedule hooked = schedule(draft("Webhook job", null), null, hook);

        // the schedule worker, started as at start, fires the trigger due now; the run it records is refused at its licence check
        ScheduleWorker worker = new ScheduleWorker(scheduler);
        long deadline = System.currentTimeMillis() + 10000;
        while (scheduler.getJobsDao().getScheduleRuns(timed.getId()).isEmpty() && System.currentTimeMillis() < deadline) {
            Thread.sleep(100);
        }
        worker.cancel();
        Run run = scheduler.getJobsDao().getScheduleRuns(timed.getId()).get(0);
        assertEquals(ExecutionState.ERROR, run.getJobState());
        assertTrue(String.valueOf(run.getError()).contains("No licence found"), String.valueOf(run.getError()));

        // the webhook path finds the schedule by its id and key, and its run is refused at the licence check
        Response fired = APP.client().target(api("/webhook/" + hooked.getId() + "/" + hooked.getWebhookTrigger().getAccessKey()))
                .request().post(Entity.json("{\"custodian\":\"A\"}"));
        assertEquals(400, fired.getStatus());
        assertTrue(fired.readEntity(String.class).contains("No licence found"));
        assertEquals(1, scheduler.getJobsDao().getScheduleRuns(hooked.getId()).size());
        assertEquals(404, APP.client().target(api("/webhook/" + hooked.getId() + "/wrong-key")).request().post(Entity.json("{}")).getStatus());

        // behind the checks, each run's job is queued as the schedule's last modifier submits it
        for (Schedule schedule : List.of(timed, hooked)) {
            JobModel queued = submitForRun(schedule);
            assertEquals(schedule.getId(), scheduler.getJobResource().getJobDetailsModel(queued.getId()).getSettings().getScheduleId());
            assertEquals(1, scheduler.getJobResource().getBacklogJobsFromSchedule(schedule.getId()));
        }
    }

    @Test
    void resourcesAreReadBackAndALocalPoolServerIsInitializedWithItsEngine() throws Exception {
        // POST /resources/executionProfiles and /resources/nuixLicenceSources after their check: MODIFY on resources, then the stores
        String profileId = executionProfileId("Resources profile");
        assertEquals("/tmp/cases", scheduler.getExecutionProfileResource().getExecutionProfile(profileId).getWorkflowParameters().get("{base_case_folder}"));
        assertTrue(allowed(BuiltInScopeIdentifiers.RESOURCES, Permission.MODIFY));
        NuixLicenseSourceModel source = new NuixLicenseSourceModel();
        source.setId(UidUtils.getRandom());
        source.setName("Dongle of this machine");
        source.setSourceType(SourceType.DONGLE);
        source.setDefaults();
        assertFalse(scheduler.getNuixLicenceSourceResource().getNuixLicenceSources().stream().anyMatch(existing -> existing.getName().equals(source.getName())));
        scheduler.getSchedulerConfigurationDao().addNuixLicenceSource(source);
        scheduler.getNuixLicenceSourceResource().initializeNuixLicenceSourcesFromStore();
        assertEquals(SourceType.DONGLE, scheduler.getNuixLicenceSourceResource().getNuixLicenceSource(source.getId()).getSourceType());

        ResourcePoolModel pool = localPool("Pool of resources", "no-engine-yet");
        assertTrue(scheduler.getResourcePoolResource().getResourcePools().stream().anyMatch(listed -> listed.getName().equals("Pool of resources")));
        try (ServerOnThisMachine server = new ServerOnThisMachine(scheduler, "Server of resources")) {
            ServerWorker worker = server.register();
            assertTrue(scheduler.getServerResource().getServerWithId(server.model.getId()) != null);
            // its worker begun behind its licence check: the initialization a ping runs once a licence is found
            Method initializeServer = ServerWorker.class.getDeclaredMethod("initializeServer");
            initializeServer.setAccessible(true);
            assertTrue((Boolean) initializeServer.invoke(worker), worker.getModel().getError());
            worker.getModel().setStatus(ServerStatus.INITIALIZED);
            assertTrue(server.received.get("POST /api/v1/server/config/nuixLicenceSources").contains("Dongle of this machine"));
            assertTrue(server.received.get("POST /api/v1/server/config/executionProfiles").contains("Resources profile"));

            // POST /resources/engines after its check: an engine eligible for local pools, added through the server's worker
            EngineModel engine = new EngineModel();
            engine.setName("Engine of resources");
            engine.setServerId(server.model.getId());
            engine.setNuixLicenceSourceId(source.getId());
            engine.setExecutionProfileId(profileId);
            engine.setTags(new HashMap<>(Map.of(TagsUtil.ELIGIBLE_FOR_LOCAL_POOL, "true")));
            EngineModel added = worker.addEngine(engine);
            assertTrue(server.received.get("POST /api/v1/server/engines").contains("Engine of resources"));
            // PUT /resources/resourcePools/{id}: the local pool takes the engine
            scheduler.getResourcePoolResource().testEngineIdsLocal(Set.of(added.getId()));
            scheduler.getResourcePoolResource().setPoolEnginesIds(pool.getId(), Set.of(added.getId()), null);
            assertEquals(Set.of(added.getId()), scheduler.getSchedulerConfigurationDao().getEnginesIdsWithResourcePoolId(pool.getId()));
            assertEquals("Server of resources", scheduler.getServerResource().getServerWorkers().get(
                    scheduler.getSchedulerEnginesResource().getEngineFromId(added.getId()).getServerId()).getModel().getName());
        }
    }

    @Test
    void aServerSelfRegisteredIntoTheDefaultPoolAppearsInServers() throws Exception {
        // the default pool (the id POST /resources/resourcePools gives the first pool) open to self-registration, loaded as at start
        ResourcePoolModel pool = new ResourcePoolModel();
        pool.setId(SchedulerConfiguration.DEFAULT_RESOURCE_POOL_ID);
        pool.setName("Default pool");
        pool.setActive(true);
        pool.setAutoRegistrationEnabled(true);
        AutoRegistrationSettings settings = new AutoRegistrationSettings();
        settings.setExecutionProfileId(executionProfileId("Self-registration profile"));
        settings.setSupportedExecutionMode(ExecutionMode.AUTOMATE_NUIX);
        settings.setTargetNuixWorkers(2);
        settings.setAccessKey(SecurityUtils.getSecureRandomSecret());
        pool.setAutoRegistrationSettings(settings);
        pool.setDefaults();
        scheduler.getSchedulerConfigurationDao().addResourcePool(pool);
        scheduler.getResourcePoolResource().initializeResourcePoolsFromStore();
        ServerResource servers = scheduler.getServerResource();

        try (ServerOnThisMachine receiver = new ServerOnThisMachine(scheduler, "Self-registered server")) {
            // the Server signs in as the API user from the shared secret and sends itself, as RegistrationWorker does
            String nonce = SecurityUtils.getSecureRandomSecret();
            String serverToken = (String) APP.client().target(api("/v1/users/internalCode")).request()
                    .post(Entity.json(Map.of("username", "Engine Server", "nonce", nonce,
                            "code", SecurityUtils.getTokenFromApiSecret(scheduler.getConfiguration().getApiSecret(), nonce))))
                    .readEntity(Map.class).get("token");
            Server server = new Server();
            server.setName(receiver.model.getName());
            server.setId(receiver.model.getId());
            server.setUrl(receiver.model.getUrl());
            Response refused = APP.client().target(api("/v1/scheduler/resources/resourcePools/" + pool.getId() + "/selfRegistration"))
                    .queryParam("roles", "MAIN", "REMOTE").request().header("Authorization", "Bearer " + serverToken)
                    .header("X-Resource-Pool-Access-Key", settings.getAccessKey()).post(Entity.json(server));
            assertEquals(403, refused.getStatus()); // past the API user check, at the licence check
            assertTrue(refused.readEntity(String.class).contains("No licence found"));
            BearerUser serverUser = scheduler.getBearerAuthenticator().authenticate(serverToken).orElseThrow();

            // behind the check: an active pool open to self-registration, its access key, no strict IP
            ResourcePoolModel target = scheduler.getResourcePoolResource().getResourcePool(pool.getId());
            assertTrue(target.getActive() && target.getAutoRegistrationEnabled());
            assertEquals(settings.getAccessKey(), target.getAutoRegistrationSettings().getAccessKey());
            assertFalse(target.getAutoRegistrationSettings().getStrictIp());
            server.setDescription(InternationalizationUtils.getInstance("SchedulerText").getFormattedString("Server.Description.ManagedByResourcePool", target.getName()));
            server.setTags(new HashMap<>(Map.of(TagsUtil.AUTO_REGISTER_RESOURCE_POOL_ID, pool.getId(),
                    TagsUtil.ENGINE_ROLES, SerializationUtils.toJson(Set.of(EngineRole.MAIN, EngineRole.REMOTE)))));
            // addServer(user, server, false, false): a free name and URL, a new worker whose run is begun behind its licence check
            assertFalse(servers.getServerWorkers().values().stream().anyMatch(existing -> existing.getModel().getName().equals(server.getName())
                    || existing.getModel().getUrl().equalsIgnoreCase(server.getUrl())));
            server.setError(null);
            ServerWorker worker = new ServerWorker(scheduler, servers, server);
            Method initializeServer = ServerWorker.class.getDeclaredMethod("initializeServer");
            initializeServer.setAccessible(true);
            assertTrue((Boolean) initializeServer.invoke(worker), server.getError());
            server.setStatus(ServerStatus.INITIALIZED);
            assertNull(servers.getServerWithId(server.getId()));
            server.setDefaults();
            Timer pings = new Timer(true);
            pings.schedule(worker, 0, scheduler.getConfiguration().getServerPingInterval());
            servers.getServerWorkers().put(server.getId(), worker);
            Method trackServerUtilization = ServerResource.class.getDeclaredMethod("trackServerUtilization", Server.class);
            trackServerUtilization.setAccessible(true);
            trackServerUtilization.invoke(servers, server);
            Server added = policies.setUserPermissions(serverUser, server);

            // the resource then runs the worker again (a ping: refused at the worker's own check) and gives it the pool's one engine
            ServerWorker registered = servers.getServerWorkers().get(added.getId());
            registered.run();
            registered.removeAllEngines();
            EngineModel engine = new EngineModel();
            engine.setId(server.getId());
            engine.setName(added.getName());
            engine.setServerId(added.getId());
            engine.setTags(new HashMap<>(Map.of(TagsUtil.AUTO_REGISTER_RESOURCE_POOL_ID, pool.getId())));
            engine.setSupportedExecutionMode(settings.getSupportedExecutionMode());
            engine.setPriority(Priority.MEDIUM);
            engine.setExecutionProfileId(settings.getExecutionProfileId());
            engine.setTargetNuixWorkers(settings.getTargetNuixWorkers());
            engine.setMinNuixWorkers(settings.getMinNuixWorkers());
            registered.addEngine(engine);
            assertEquals(server.getId(), policies.setUserPermissions(serverUser, engine).getId());

            // GET /resources/servers after its check: the servers the user may view, by name
            List<Server> listed = servers.getServerWorkers().values().stream()
                    .map(listedWorker -> policies.setUserPermissions(admin, listedWorker.getModel()))
                    .filter(shown -> shown.getUserPermissions().contains(Permission.VIEW)).collect(Collectors.toList());
            Server shown = listed.stream().filter(listedServer -> listedServer.getName().equals("Self-registered server")).findFirst().orElseThrow();
            assertEquals(ServerStatus.INITIALIZED, shown.getStatus());
            assertEquals(pool.getId(), shown.getTags().get(TagsUtil.AUTO_REGISTER_RESOURCE_POOL_ID));
            assertTrue(receiver.received.get("POST /api/v1/server/engines").contains(pool.getId()));
            assertEquals(Set.of(server.getId()), registered.getEngineModels().stream().map(EngineModel::getId).collect(Collectors.toSet()));
            target.setActive(false);
            pings.cancel();
        }
    }

    /** A Server on this machine as the Scheduler's server worker calls it: it records what it is sent and answers with its engines. */
    static final class ServerOnThisMachine implements AutoCloseable {
        final HttpServer http;
        final Server model = new Server();
        final Map<String, String> received = new ConcurrentHashMap<>();
        final Map<String, EngineModel> engines = new ConcurrentHashMap<>();
        private final SchedulerApplication scheduler;

        ServerOnThisMachine(SchedulerApplication scheduler, String name) throws IOException {
            this.scheduler = scheduler;
            http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            model.setId("server-" + UidUtils.getRandom());
            model.setName(name);
            model.setUrl("http://127.0.0.1:" + http.getAddress().getPort());
            http.createContext("/api/", exchange -> {
                String path = exchange.getRequestURI().getPath();
                String call = exchange.getRequestMethod() + " " + path;
                String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                Object answer = "1";
                if (path.equals("/api/v1/version/automate")) {
                    answer = String.valueOf(VersionResources.getVersion()); // a Server of this build
                } else if (path.equals("/api/v1/server/config/id")) {
                    String schedulerId = exchange.getRequestURI().getQuery().replace("schedulerId=", "");
                    ServerId id = new ServerId();
                    id.setId(model.getId());
                    id.setNonce("nonce-" + UidUtils.getRandom());
                    id.setKey(scheduler.getBearerAuthenticator().getTokenFromApiSecret(schedulerId, id.getNonce()));
                    answer = id;
                } else if (call.equals("POST /api/v1/server/engines")) {
                    EngineModel added = Jackson.newObjectMapper().readValue(body, EngineModel.class);
                    added.setId(added.getId() == null ? "engine-" + UidUtils.getRandom() : added.getId());
                    added.setStatus(EngineStatus.STANDBY);
                    engines.put(added.getId(), added);
                    answer = added;
                } else if (call.equals("GET /api/v1/server/engines")) {
                    answer = List.copyOf(engines.values());
                } else if (path.startsWith("/api/v1/server/engines/")) {
                    EngineModel bootstrapping = engines.get(path.split("/")[5]);
                    bootstrapping.setBootstrappingJobId(Jackson.newObjectMapper().readTree(body).path("jobModel").path("id").asText());
                    answer = bootstrapping;
                }
                byte[] bytes = answer instanceof String ? ((String) answer).getBytes(StandardCharsets.UTF_8) : Jackson.newObjectMapper().writeValueAsBytes(answer);
                exchange.getResponseHeaders().add("Content-Type", answer instanceof String ? "text/plain" : "application/json");
                exchange.sendResponseHeaders(200, bytes.length);
                exchange.getResponseBody().write(bytes);
                exchange.close();
                received.put(call, body); // once answered, so that a test may close it on seeing the call
            });
            http.start();
        }

        EngineModel engine(String id, String name) {
            EngineModel engine = new EngineModel();
            engine.setId(id);
            engine.setName(name);
            engine.setServerId(model.getId());
            engine.setStatus(EngineStatus.STANDBY);
            engine.setPriority(Priority.MEDIUM);
            engine.setSupportedExecutionMode(ExecutionMode.AUTOMATE_NUIX);
            engine.setTargetNuixWorkers(2);
            engines.put(id, engine);
            return engine;
        }

        /** Its server row, loaded as the program loads stored servers at start. */
        ServerWorker register() {
            scheduler.getSchedulerConfigurationDao().addServer(model);
            scheduler.getServerResource().initializeServersFromStore();
            return scheduler.getServerResource().getServerWorkerWithId(model.getId());
        }

        @Override
        public void close() {
            http.stop(0);
        }
    }
}
