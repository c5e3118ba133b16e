package com.ralravia.automate.scheduler.resources;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralravia.automate.scheduler.RunningScheduler;
import com.ralravia.automate.scheduler.SchedulerApplication;
import com.ralravia.automate.scheduler.SchedulerConfiguration;
import com.ralravia.automate.scheduler.persistance.utilization.UtilizationDao;
import com.ralravia.automate.utils.api.internal.permission.Permission;
import com.ralravia.automate.utils.models.api.securitypolicy.Identifier;
import com.ralravia.automate.utils.security.policies.BuiltInScopeIdentifiers;
import com.ralravia.automate.utils.security.policies.IdentifierType;
import com.ralravia.automate.utils.utilization.Activity;
import com.ralravia.automate.utils.utilization.ActivityDetails;
import com.ralravia.automate.utils.utilization.ActivityType;
import com.ralravia.automate.utils.utilization.Client;
import com.ralravia.automate.utils.utilization.Matter;
import com.ralravia.automate.utils.utilization.NuixCase;
import com.ralravia.automate.utils.utilization.Operation;
import com.ralravia.automate.utils.utilization.OperationType;
import com.ralravia.automate.utils.utilization.Session;
import com.ralravia.automate.utils.utilization.UtilizationRecords;

import io.dropwizard.testing.ConfigOverride;
import io.dropwizard.testing.DropwizardTestSupport;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.Entity;
import javax.ws.rs.core.Response;

import org.junit.jupiter.api.Test;

/**
 * Utilization handed to the Scheduler, stored in its utilization store and reported: by the
 * statistics of the Scheduler, and by the Scheduler in its ODATA_SERVER role, which serves that
 * store without the product's licence checks by design.
 */
class ODataV4UtilizationResourceTest {

    @Test
    void aSessionHandedToTheSchedulerIsCountedByTheStatisticsAndReportedInTheODataEntitySets() throws Exception {
        // an Engine's records of one session: three operations, and the session end as the Engine saw it, before its last operation ended
        SchedulerApplication scheduler = RunningScheduler.application();
        Session session = new Session();
        session.setSessionId("session-" + System.nanoTime());
        session.setSessionStartEpoch(1_000_000);
        session.setSessionEndEpoch(1_080_000);
        Operation load = operation(session, 1, OperationType.LOAD, 1_000_000, 1_020_000);
        Operation worker = operation(session, 2, OperationType.OTHER_WORKER, 1_030_000, 1_050_000);
        Operation export = operation(session, 3, OperationType.LEGAL_EXPORT, 1_060_000, 1_090_000);
        UtilizationRecords records = new UtilizationRecords();
        records.setSessions(Set.of(session));
        records.setOperations(Set.of(export, load, worker));

        // as the uploads and the offline loader hand them on: each operation's next event is the start of the next one, the last one's end closes the session
        scheduler.getUtilizationResource().handleUtilizationRecords(records, "admin");
        assertEquals(1_030_000, load.getOperationNextEventEpoch());
        assertEquals(1_060_000, worker.getOperationNextEventEpoch());
        assertEquals(1_090_000, export.getOperationNextEventEpoch());
        assertEquals(1_090_000, session.getSessionEndEpoch());
        assertEquals(0, scheduler.getUtilizationDaoV2().countSessions()); // without a DASHBOARD licence its store keeps nothing

        // the store behind that check, written with the calls the resource's loading makes
        UtilizationDao store = scheduler.getUtilizationDaoV2(true);
        int stored = store.countSessions();
        store.replaceOperations(records.getOperations());
        store.replaceSessions(records.getSessions());
        // GET /statistics after its licence checks: the admin may view clients and utilization, then the count of stored sessions
        Set<Identifier> admin = RunningScheduler.admin().getIdentifiers();
        assertTrue(scheduler.getSecurityPolicyUtil().isAnyAllowed(admin, scopes(BuiltInScopeIdentifiers.ALL_CLIENTS, BuiltInScopeIdentifiers.ALL_CLIENT_POOLS, BuiltInScopeIdentifiers.RESOURCES), Permission.VIEW));
        assertTrue(scheduler.getSecurityPolicyUtil().isAnyAllowed(admin, scopes(BuiltInScopeIdentifiers.UTILIZATION, BuiltInScopeIdentifiers.RESOURCES), Permission.VIEW));
        assertEquals(stored + 1, store.countSessions());

        // an OData server on the Scheduler's utilization store
        DropwizardTestSupport<SchedulerConfiguration> odata = new DropwizardTestSupport<>(SchedulerApplication.class, "scheduler.yml",
                ConfigOverride.config("role", "ODATA_SERVER"), ConfigOverride.config("server.connector.port", "0"),
                ConfigOverride.config("sqliteStoresPath", Files.createTempDirectory("odata-stores").toString()),
                ConfigOverride.config("utilizationStore.driverClass", "org.sqlite.JDBC"),
                ConfigOverride.config("utilizationStore.url", scheduler.getConfiguration().getEffectiveUtilizationStore().getUrl()));
        odata.before();
        javax.ws.rs.client.Client http = ClientBuilder.newClient();
        try {
            Client client = new Client();
            client.setClientId("client-1");
            client.setClientName("Acme");
            client.setClientIsActive(true);
            odata.<SchedulerApplication>getApplication().getUtilizationDaoV2().addClient(client);

            String basic = Base64.getEncoder().encodeToString("admin#Internal:admin".getBytes(StandardCharsets.UTF_8));
            String url = "http://127.0.0.1:" + odata.getLocalPort() + "/api/v2/reporting/odata/";
            List<?> clients = (List<?>) http.target(url + "Clients").request().header("Authorization", "Basic " + basic).get(Map.class).get("value");
            assertEquals(1, clients.size());
            assertEquals("Acme", ((Map<?, ?>) clients.get(0)).get("clientName"));

            // the session with its end and its idle time from the chained operations: 10 s after each of the two before the export
            List<?> sessions = (List<?>) http.target(url + "Sessions").request().header("Authorization", "Basic " + basic).get(Map.class).get("value");
            Map<?, ?> reported = sessions.stream().map(Map.class::cast).filter(listed -> session.getSessionId().equals(listed.get("sessionId"))).findFirst().orElseThrow();
            assertEquals(1_090_000L, ((Number) reported.get("sessionEndEpoch")).longValue());
            assertEquals(20L, ((Number) reported.get("sessionIdleTimeBeforeLegalExport")).longValue());

            // a plain CSV case list, without a BOM, that moves the inferred case "Laptop", on whose inferred matter no job ran, to matter-1
            SchedulerApplication reporting = odata.getApplication();
            Client inferred = new Client();
            inferred.setClientId("client-inferred");
            inferred.setClientName("Laptop");
            reporting.getUtilizationDaoV2().addClient(inferred);
            reporting.getUtilizationDaoV2().addMatter(matter("matter-inferred", "client-inferred", "Laptop"));
            reporting.getUtilizationDaoV2().addMatter(matter("matter-1", "client-1", "Audit"));
            NuixCase nuixCase = new NuixCase();
            nuixCase.setNuixCaseId("case-1");
            nuixCase.setNuixCaseName("Laptop");
            reporting.getUtilizationDaoV2().addNuixCase(nuixCase);
            // the calls of PUT /utilization/inferred for an upload that is no zip
            UtilizationResource utilization = new UtilizationResource(reporting);
            Method stripBOM = UtilizationResource.class.getDeclaredMethod("stripBOM", String.class);
            Method update = UtilizationResource.class.getDeclaredMethod("updateInferredUtilization", String.class);
            stripBOM.setAccessible(true);
            update.setAccessible(true);
            Object csv = stripBOM.invoke(utilization, "Case Name,Case Location,Case GUID,Matter ID\nLaptop,C:/cases/laptop,case-1,matter-1\n");
            assertEquals(1, update.invoke(utilization, csv));
            assertEquals(List.of("matter-1"), reporting.getUtilizationDaoV2().getMatters().stream().map(Matter::getMatterId).toList());
        } finally {
            http.close();
            odata.after();
        }
    }

    @Test
    void theInferredUtilizationZipAsExportedWithItsBomIsTakenBack() throws Exception {
        // the case list as the export of GET /utilization/inferred zips it: NuixCases.csv beginning with the UTF-8 BOM
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream entries = new ZipOutputStream(zip, StandardCharsets.UTF_8)) {
            entries.putNextEntry(new ZipEntry("NuixCases.csv"));
            entries.write(new byte[]{(byte) 0xEF, (byte) 0xBB, (byte) 0xBF});
            entries.write("Case Name,Case Location,Case GUID,Matter ID\nLaptop,C:/cases/laptop,case-1,matter-1\n".getBytes(StandardCharsets.UTF_8));
        }
        Response answer = RunningScheduler.request("/v1/scheduler/resources/utilization/inferred", RunningScheduler.adminToken())
                .put(Entity.json(Map.of("contents", Base64.getEncoder().encodeToString(zip.toByteArray()))));
        assertEquals(200, answer.getStatus(), answer.readEntity(String.class));
    }

    @Test
    void timeOfOneActivityIsAddedToItsOwnRecordOnly() throws Exception {
        // two activities of one user on one matter and key in the same hour, recorded as imports record them
        SchedulerApplication scheduler = RunningScheduler.application();
        String userId = "user-" + System.nanoTime();
        for (ActivityType type : List.of(ActivityType.JOB_SETUP, ActivityType.JOB_MONITORING)) {
            ActivityDetails details = new ActivityDetails();
            details.setUserId(userId);
            details.setActivityType(type);
            details.setMatterId("matter-1");
            details.setActivityKey("job-1");
            details.setStartEpoch(3_600_000);
            details.setLastEpoch(3_660_000);
            scheduler.getUserResource().trackFinishedActivity(details, true);
        }
        Map<ActivityType, Long> durations = scheduler.getUtilizationDaoV2(true).getActivites().stream().filter(activity -> userId.equals(activity.getUserId()))
                .collect(Collectors.toMap(Activity::getActivityType, Activity::getActivityDuration));
        assertEquals(Map.of(ActivityType.JOB_SETUP, 60L, ActivityType.JOB_MONITORING, 60L), durations);
    }

    private static Matter matter(String matterId, String clientId, String name) {
        Matter matter = new Matter();
        matter.setMatterId(matterId);
        matter.setClientId(clientId);
        matter.setMatterName(name);
        matter.setMatterIsActive(true);
        return matter;
    }

    private static Set<Identifier> scopes(BuiltInScopeIdentifiers... scopes) {
        return Arrays.stream(scopes).map(scope -> new Identifier(IdentifierType.BUILTIN, scope)).collect(Collectors.toSet());
    }

    private static Operation operation(Session session, int position, OperationType type, long start, long end) {
        Operation operation = new Operation();
        operation.setOperationId(session.getSessionId() + "-" + position);
        operation.setSessionId(session.getSessionId());
        operation.setOperationExecutionPosition(position);
        operation.setOperationType(type);
        operation.setOperationName(type.name());
        operation.setOperationStartEpoch(start);
        operation.setOperationEndEpoch(end);
        return operation;
    }
}
