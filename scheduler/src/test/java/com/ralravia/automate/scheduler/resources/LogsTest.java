package com.ralravia.automate.scheduler.resources;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralravia.automate.dropwizard.utils.security.bearer.BearerUser;
import com.ralravia.automate.scheduler.RunningScheduler;
import com.ralravia.automate.scheduler.SchedulerApplication;
import com.ralravia.automate.scheduler.persistance.logging.LoggingDao;
import com.ralravia.automate.scheduler.persistance.logging.RolloverLoggingHelper;
import com.ralravia.automate.scheduler.utils.ZippedLogsStreamingOutput;
import com.ralravia.automate.utils.api.internal.permission.Permission;
import com.ralravia.automate.utils.general.UidUtils;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.models.internal.logging.LogEventModel;
import com.ralravia.automate.utils.models.internal.logging.LogInfoModel;
import com.ralravia.automate.utils.models.api.securitypolicy.Identifier;
import com.ralravia.automate.utils.security.policies.BuiltInScopeIdentifiers;
import com.ralravia.automate.utils.security.policies.IdentifierType;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.stream.Collectors;
import java.util.stream.LongStream;
import java.util.zip.ZipInputStream;

import javax.ws.rs.core.Response;

import org.junit.jupiter.api.Test;

class LogsTest {

    @Test
    void schedulerLogLinesAreInTheSystemLogsZipWhileItsDownloadKeepsTheLicenceRefusal() throws Exception {
        SchedulerApplication scheduler = RunningScheduler.application();
        String token = RunningScheduler.adminToken();
        BearerUser admin = scheduler.getBearerAuthenticator().authenticate(token).orElseThrow();
        Response refused = RunningScheduler.request("/v1/scheduler/resources/logs/system", token).get();
        assertEquals(403, refused.getStatus());
        assertTrue(refused.readEntity(String.class).contains("No licence found"));

        // a line the Scheduler logs, gathered by its centralized logging (on by default) into its logging store
        long after = System.currentTimeMillis();
        String line = "Nightly export finished " + UidUtils.getRandom();
        LogManagerUtils.getLogger(LogsTest.class).info(line);

        // GET /logs/system after its check: DOWNLOAD_LOGS on the resources, then the zip of the resource's stores
        assertTrue(scheduler.getSecurityPolicyUtil().isAnyAllowed(admin.getIdentifiers(),
                Set.of(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.RESOURCES)), Permission.DOWNLOAD_LOGS));
        Field helper = LogsResource.class.getDeclaredField("rolloverLoggingHelper");
        helper.setAccessible(true);
        List<LoggingDao> daos = ((RolloverLoggingHelper) helper.get(scheduler.getLogsResource())).getLoggingDaos();
        String entry = "automate-scheduler." + UidUtils.getShortId(scheduler.getInstanceId()) + ".log";
        Map<String, String> zip = Map.of();
        for (long end = System.currentTimeMillis() + 10_000; !zip.getOrDefault(entry, "").contains(line) && System.currentTimeMillis() < end; Thread.sleep(100)) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            new ZippedLogsStreamingOutput(daos, null, after, System.currentTimeMillis() + 1, scheduler).write(bytes);
            zip = entries(bytes.toByteArray());
        }
        assertTrue(zip.getOrDefault(entry, "").contains(line), zip.keySet().toString());
    }

    /** A logging store holding one system log with a line at each date; like the stores, it answers 8192 rows at most. */
    private static LoggingDao logStore(String id, long[] dates) {
        return (LoggingDao) Proxy.newProxyInstance(LoggingDao.class.getClassLoader(), new Class<?>[]{LoggingDao.class}, (proxy, method, args) -> {
            if (method.getName().equals("getLogsForRange")) {
                LogInfoModel log = new LogInfoModel();
                log.setId(id);
                log.setComponent("OTHER");
                return List.of(log);
            }
            if (method.getName().equals("getSystemLogs")) {
                return LongStream.of(dates).filter(date -> date >= (long) args[1] && date < (long) args[2]).limit(8192)
                        .mapToObj(date -> new LogEventModel(date, ("line " + date + "\n").getBytes(StandardCharsets.UTF_8))).collect(Collectors.toList());
            }
            throw new UnsupportedOperationException(method.getName());
        });
    }

    @Test
    void logSpanningTheRolledOverAndTheActiveStoreIsZippedWholeInDateOrder() throws Exception {
        long[] older = LongStream.rangeClosed(1, 8200).toArray();
        long[] newer = LongStream.rangeClosed(9001, 9010).toArray();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new ZippedLogsStreamingOutput(List.of(logStore("import.log", older), logStore("import.log", newer)), null, 0, 10_000, RunningScheduler.application()).write(bytes);

        String expected = LongStream.concat(LongStream.of(older), LongStream.of(newer)).mapToObj(date -> "line " + date + "\n").collect(Collectors.joining());
        assertTrue(("\uFEFF" + expected).equals(entries(bytes.toByteArray()).get("import.log")), "lines missing or out of order");
    }

    @Test
    void onlyTheLogsPassedForDownloadAreZipped() throws Exception {
        LogInfoModel selected = new LogInfoModel();
        selected.setId("export.log");
        selected.setComponent("OTHER");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new ZippedLogsStreamingOutput(List.of(logStore("import.log", new long[]{1, 2})), null, Set.of(selected), 0, 10_000, RunningScheduler.application()).write(bytes);

        assertEquals(Set.of("export.log"), entries(bytes.toByteArray()).keySet());
    }

    private static Map<String, String> entries(byte[] zip) throws Exception {
        Map<String, String> entries = new HashMap<>();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                entries.put(entry.getName(), new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        }
        return entries;
    }
}
