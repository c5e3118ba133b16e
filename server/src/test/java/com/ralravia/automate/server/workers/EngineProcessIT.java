package com.ralravia.automate.server.workers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ralravia.automate.utils.general.HashingUtils;
import com.ralravia.automate.utils.general.InternationalizationUtils;
import com.ralravia.automate.utils.general.NetworkUtils;
import com.ralravia.automate.utils.general.UidUtils;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The Server and its Engines run as a user runs them, after the build has laid out target/lib: the
 * Server from its jar and lib folder with the shipped server.yml (ports, store and folders moved),
 * an Engine from that lib folder on the engine stand-in's install folder. The product licence is
 * handed to the Server over its API as the Scheduler hands it on after validating it.
 */
class EngineProcessIT {
    /**
     * The parent of the working directory. The classpath and server/server.yml given to the Server
     * below are relative, so they only resolve with ROOT as its working directory.
     */
    private static final Path ROOT = Paths.get("..").toAbsolutePath().normalize();
    private static final Path LIB = ROOT.resolve("server/target/lib");
    /**
     * The engine id is appended to this, so each Engine's command line carries a unique mark that
     * engineProcess searches for.
     */
    private static final String SIGNATURE = "-Dkill.signature=k177";

    @TempDir
    Path dir;
    /**
     * Every added id is kept so that stopServer can kill leftover Engines even when the test fails
     * partway.
     */
    private final List<String> engineIds = new ArrayList<>();
    private final HttpClient http = HttpClient.newHttpClient();
    private Process server;
    private int port;
    private int registryPort;
    private String token;

    @BeforeEach
    void startServer() throws Exception {
        port = NetworkUtils.getAvailablePort();
        registryPort = NetworkUtils.getAvailablePort();
        String instanceId = UidUtils.getRandom();
        // This token only matches because the same instanceId is passed to the Server as
        // -Ddw.serverInstanceId.
        token = HashingUtils.digestAsHex(instanceId + "automate-local-secret"); // the apiSecret of server.yml
        // The -Ddw. properties override server.yml. A registrationBootstrapDelay of 3600000 ms
        // (one hour) keeps registration from running during the test. engineInitRetryDelay=1000
        // lets the restart at the end fit in its 20 s wait. engineShutdownTimeout=3000 matches the
        // sleep after the last delete.
        server = new ProcessBuilder(java(), "-Ddw.serverInstanceId=" + instanceId,
                "-Ddw.server.applicationConnectors[0].port=" + port, "-Ddw.server.adminConnectors[0].port=0",
                "-Ddw.serverLocalPort=" + registryPort, "-Ddw.registrationBootstrapDelay=3600000",
                "-Ddw.engineShutdownTimeout=3000", "-Ddw.engineInitRetryDelay=1000",
                "-Ddw.engineServerConfigurationStore.driverClass=org.sqlite.JDBC",
                "-Ddw.engineServerConfigurationStore.url=jdbc:sqlite:" + dir.resolve("configuration.db"),
                "-Ddw.jobFilesDirectory=" + dir.resolve("files"), "-Ddw.engineInitLogFolder=" + dir.resolve("logs"),
                "-cp", "server/target/server-1.0.0-SNAPSHOT.jar:server/target/lib/*",
                "com.ralravia.automate.server.ServerApplication", "server", "server/server.yml")
                .directory(ROOT.toFile()).redirectErrorStream(true).redirectOutput(dir.resolve("server.log").toFile()).start();
        // Liveness is asserted on each poll, so a Server that died fails at once with its log
        // instead of after 60 s. Refused connections while it starts count as not ready.
        await(60, () -> {
            assertTrue(server.isAlive(), this::serverLog);
            try {
                return call("GET", "/v1/version/automate", null).statusCode() == 200;
            } catch (Exception e) {
                return false;
            }
        });
    }

    @AfterEach
    void stopServer() throws Exception {
        // The Server is stopped first, then any Engine still alive is killed. Ones already ended
        // are skipped by ifPresent.
        server.destroy();
        server.waitFor();
        for (String id : engineIds) {
            engineProcess(id).ifPresent(ProcessHandle::destroyForcibly);
        }
    }

    /**
     * An added engine waits for the licence. An Engine left running for it (by an earlier run of the Server) is
     * found by its kill signature when the engine is deleted, and closes itself on that signal. With the licence
     * handed on, an engine added over the API is started by the Server from its lib folder; the Engine binds in the
     * Server's registry, is configured, and reports the engine licence refused by the stand-in, which holds none.
     * Deleting the engine ends the process. Neither the Server nor an Engine writes a Log4j line, which the Server
     * would log and add to the engine's error text.
     */
    @Test
    void theServerStartsAnEngineFromItsLibThatReportsTheRefusedEngineLicenceAndDeletingEnginesEndsTheirProcesses() throws Exception {
        // No licence has been handed on yet, so the Server does not start this engine. The test
        // starts one by hand, as one left by an earlier run.
        String left = addEngine("Left");
        Path log = dir.resolve("left.log");
        Path yml = Files.writeString(dir.resolve("left.yml"), String.join("\n",
                "engineId: " + left,
                "serverLocalPort: " + registryPort,
                "nuixEnginePath: " + ROOT.resolve("stubs/nuix-engine/target/engine-install"),
                "logging: {level: INFO, appenders: [{type: file, currentLogFilename: '" + log + "', archive: false}]}"));
        // It is launched with the same agent and signature the Server uses (checked below), so
        // deleting the engine can find it.
        Process leftEngine = new ProcessBuilder(java(), "-javaagent:" + LIB.resolve("jar-utils.jar"), SIGNATURE + left,
                "-cp", LIB + "/*", "com.ralravia.automate.engine.EngineApplication", "engine", yml.toString())
                .redirectErrorStream(true).redirectOutput(dir.resolve("left.out").toFile()).start();
        // The Binding line in the Engine's own log shows it reached the registry on registryPort.
        await(60, () -> read(log).contains("Binding Engine " + left));
        assertEquals("NOT_INITIALIZED", engine(left).path("status").asText());
        assertEquals(200, call("DELETE", "/v1/server/engines/" + left, null).statusCode());
        await(20, () -> !leftEngine.isAlive());
        assertTrue(read(log).contains("Received Close command"), read(log));

        // The source id "dongle" is the nuixLicenceSourceId that addEngine gives every engine.
        assertEquals(200, call("POST", "/v1/server/config/nuixLicenceSources",
                "{\"version\":\"1\",\"models\":[{\"id\":\"dongle\",\"name\":\"Dongle\",\"sourceType\":\"DONGLE\",\"version\":\"1\"}]}").statusCode());
        // WORKFLOW_ENGINE must be among the modules. Without it EngineWorkerTest shows the engine
        // is refused before any Engine starts.
        assertEquals(200, call("POST", "/v1/server/config/rampivaLicence",
                "{\"version\":\"1\",\"models\":[{\"licenceInfo\":{\"id\":\"l1\",\"editions\":[],\"modules\":[\"WORKFLOW_ENGINE\"]}}]}").statusCode());
        String id = addEngine("Refused");
        await(60, () -> engineProcess(id).isPresent());
        ProcessHandle first = engineProcess(id).get();
        // With no command line available this gives "", so the assertion fails and shows it.
        String commandLine = first.info().commandLine().orElse("");
        assertTrue(commandLine.contains("-javaagent:" + LIB + "/jar-utils.jar") && commandLine.contains("-cp " + LIB + "/*")
                && commandLine.contains("com.ralravia.automate.engine.EngineApplication engine"), commandLine);
        String refused = InternationalizationUtils.getInstance("SchedulerText").getString("EngineFactory.NuixLicenceCannotBeAcquired");
        await(60, () -> {
            JsonNode engine = engine(id);
            // startsWith, because further text such as logged Log4j lines may be appended to the
            // error.
            return "WARNING".equals(engine.path("status").asText()) && engine.path("error").asText().startsWith(refused);
        });
        assertTrue(serverLog().contains("Configuring Engine Refused ("), serverLog());

        // the Server ends the refused Engine and starts it again after the retry delay; deleting the engine ends that one
        await(20, () -> !first.isAlive() && engineProcess(id).isPresent());
        ProcessHandle second = engineProcess(id).get();
        assertEquals(200, call("DELETE", "/v1/server/engines/" + id, null).statusCode());
        await(20, () -> !second.isAlive());
        // The wait matches engineShutdownTimeout, to show that no Engine is started again after
        // the delete.
        Thread.sleep(3000);
        assertTrue(engineProcess(id).isEmpty(), serverLog());
        assertFalse(serverLog().contains("Log4j"), serverLog());
    }

    private JsonNode engine(String id) throws Exception {
        return new ObjectMapper().readTree(call("GET", "/v1/server/engines/" + id, null).body());
    }

    private String addEngine(String name) throws Exception {
        String id = UidUtils.getRandom();
        engineIds.add(id);
        HttpResponse<String> response = call("POST", "/v1/server/engines", "{\"id\":\"" + id + "\",\"name\":\"" + name
                + "\",\"nuixLicenceSourceId\":\"dongle\",\"supportedExecutionMode\":\"AUTOMATE_NUIX\",\"targetNuixWorkers\":1}");
        assertEquals(200, response.statusCode(), response.body());
        return id;
    }

    private HttpResponse<String> call(String method, String path, String json) throws Exception {
        HttpRequest request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + "/api" + path))
                .header("Authorization", "Bearer " + token).header("Content-Type", "application/json")
                .method(method, json == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(json))
                .build();
        return http.send(request, HttpResponse.BodyHandlers.ofString());
    }

    private static Optional<ProcessHandle> engineProcess(String id) {
        return ProcessHandle.allProcesses()
                .filter(p -> p.isAlive() && p.info().commandLine().map(c -> c.contains(SIGNATURE + id)).orElse(false))
                .findFirst();
    }

    private interface Check {
        boolean holds() throws Exception;
    }

    /**
     * The check runs at least once, then every 200 ms, and fails with the Server log after the
     * deadline. Exceptions from the check propagate.
     */
    private void await(int seconds, Check check) throws Exception {
        long deadline = System.currentTimeMillis() + seconds * 1000L;
        while (!check.holds()) {
            assertTrue(System.currentTimeMillis() < deadline, this::serverLog);
            Thread.sleep(200);
        }
    }

    private String serverLog() {
        return read(dir.resolve("server.log"));
    }

    /**
     * It returns the exception text instead of throwing, so it can serve as an assertion message
     * or be searched before the file exists.
     */
    private static String read(Path file) {
        try {
            return Files.readString(file);
        } catch (Exception e) {
            return e.toString();
        }
    }

    /**
     * Child processes run on the same JDK as the test.
     */
    private static String java() {
        return Paths.get(System.getProperty("java.home"), "bin", "java").toString();
    }
}
