package com.ralravia.automate.server.workers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralravia.automate.server.ServerApplication;
import com.ralravia.automate.utils.licence.ModuleType;
import com.ralravia.automate.utils.licence.exceptions.ModuleNotLicensedException;
import com.ralravia.automate.utils.models.api.engine.EngineStatus;
import com.ralravia.automate.utils.models.internal.engine.EngineModel;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.eclipse.jetty.server.ServerConnector;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The Server started from a configuration: an engine added over its API is started only once the
 * product licence the Scheduler hands on holds the Workflow Engine module. Without it the engine
 * is refused before any Engine configuration or command line is written.
 */
class EngineWorkerTest {

    @Test
    void engineIsRefusedWithoutTheWorkflowEngineModule(@TempDir Path dir) throws Exception {
        ServerApplication server = start(dir);
        try {
            // The yml asks for port 0, so the bound port is read from the first connector.
            int port = ((ServerConnector) server.getEnvironment().getApplicationContext().getServer().getConnectors()[0]).getLocalPort();
            String token = server.getBearerAuthenticator().getTokenFromApiSecret();
            // The engine is accepted with 200 even though no product licence is held yet.
            assertEquals(200, post(port, token, "/engines", "{\"name\":\"e1\",\"nuixLicenceSourceId\":\"ls1\",\"supportedExecutionMode\":\"AUTOMATE_NUIX\"}"));
            // A COMMUNITY licence that lists no modules, so WORKFLOW_ENGINE is missing.
            assertEquals(200, post(port, token, "/config/rampivaLicence", "{\"version\":\"1\",\"models\":[{\"licenceInfo\":{\"id\":\"l1\",\"edition\":\"COMMUNITY\"}}]}"));

            // Only one engine was added, so the first worker is it.
            EngineModel engine = server.getServerEnginesResource().getEngineWorkers().values().iterator().next().getModel();
            // This polls at most 100 × 100 ms = 10 s before the assertion below.
            for (int i = 0; i < 100 && engine.getStatus() != EngineStatus.ERROR; i++) {
                Thread.sleep(100);
            }
            assertEquals(EngineStatus.ERROR, engine.getStatus());
            assertEquals(new ModuleNotLicensedException(ModuleType.WORKFLOW_ENGINE).getMessage(), engine.getError());
            // No engineInitLogFolder means no Engine start was attempted.
            assertFalse(Files.exists(dir.resolve("logs")));
        } finally {
            // The Jetty server is stopped in finally so its ports are freed even when an assertion
            // fails.
            server.getEnvironment().getApplicationContext().getServer().stop();
        }
    }

    /** A new server id (PUT /config/id) drops the engines from the configuration store too, as deleting them does. */
    @Test
    void aNewServerIdDropsTheEnginesFromTheStore(@TempDir Path dir) throws Exception {
        ServerApplication server = start(dir);
        try {
            int port = ((ServerConnector) server.getEnvironment().getApplicationContext().getServer().getConnectors()[0]).getLocalPort();
            assertEquals(200, post(port, server.getBearerAuthenticator().getTokenFromApiSecret(), "/engines", "{\"name\":\"e1\"}"));
            assertEquals(1, server.getEngineServerConfigurationDao().getEngines().size());
            // This is a PUT with an empty body. Only the status is checked.
            assertEquals(200, send(port, server.getBearerAuthenticator().getTokenFromApiSecret(), "/config/id", "PUT", ""));
            assertTrue(server.getServerEnginesResource().getEngineWorkers().isEmpty());
            // List.of() equals any empty list the DAO returns.
            assertEquals(List.of(), server.getEngineServerConfigurationDao().getEngines());
        } finally {
            server.getEnvironment().getApplicationContext().getServer().stop();
        }
    }

    private static ServerApplication start(Path dir) throws Exception {
        Path yml = Files.writeString(dir.resolve("server.yml"), String.join("\n",
                "apiSecret: test-secret",
                "engineServerConfigurationStore: {driverClass: org.sqlite.JDBC, url: 'jdbc:sqlite:" + dir.resolve("configuration.db") + "'}",
                "jobFilesDirectory: " + dir.resolve("files"),
                "engineInitLogFolder: " + dir.resolve("logs"),
                "nuixEnginePath: " + dir,
                "server: {applicationConnectors: [{type: http, port: 0}], adminConnectors: [{type: http, port: 0}]}"));
        ServerApplication server = new ServerApplication();
        server.run("server", yml.toString());
        return server;
    }

    private static int post(int port, String token, String path, String json) throws Exception {
        return send(port, token, path, "POST", json);
    }

    private static int send(int port, String token, String path, String method, String json) throws Exception {
        HttpRequest request = HttpRequest.newBuilder(URI.create("http://localhost:" + port + "/api/v1/server" + path))
                .header("Authorization", "Bearer " + token)
                .header("Content-Type", "application/json")
                .method(method, HttpRequest.BodyPublishers.ofString(json))
                .build();
        // The body is discarded. Callers only compare status codes.
        return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.discarding()).statusCode();
    }
}
