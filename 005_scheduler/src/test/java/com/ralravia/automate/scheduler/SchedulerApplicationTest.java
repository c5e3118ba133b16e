package com.ralravia.automate.scheduler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.dropwizard.testing.ConfigOverride;
import io.dropwizard.testing.junit5.DropwizardAppExtension;
import io.dropwizard.testing.junit5.DropwizardExtensionsSupport;

import java.nio.file.Path;
import java.util.Map;

import javax.ws.rs.client.Entity;
import javax.ws.rs.client.Invocation;
import javax.ws.rs.core.Response;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.io.CleanupMode;
import org.junit.jupiter.api.io.TempDir;

/**
 * The Scheduler started from its shipped scheduler.yml, with its stores in a new folder.
 */
@ExtendWith(DropwizardExtensionsSupport.class)
class SchedulerApplicationTest {

    // Left in place: the stores' background writers may still touch their files as the app stops.
    @TempDir(cleanup = CleanupMode.NEVER)
    static Path stores;

    // The stores folder is read when the application starts, after the folder is made.
    static final DropwizardAppExtension<SchedulerConfiguration> APP = new DropwizardAppExtension<>(
            SchedulerApplication.class, "scheduler.yml",
            ConfigOverride.config("sqliteStoresPath", () -> stores.toString()),
            ConfigOverride.config("server.connector.port", "0"));

    private Invocation.Builder request(String path, String token) {
        return APP.client().target("http://127.0.0.1:" + APP.getLocalPort() + "/api" + path).request()
                .header("Authorization", token == null ? null : "Bearer " + token);
    }

    private Response signIn(String password) {
        return request("/v1/users/password", null)
                .post(Entity.json(Map.of("username", "admin", "password", password, "scope", "Internal")));
    }

    @Test
    void configuredCredentialSignsInAndProductEndpointsAnswerWithTheLicenceRefusal() {
        assertEquals(7, APP.<SchedulerApplication>getApplication().getSchedulerConfigurationDao().getNoticeTemplates().size());
        assertEquals(401, signIn("wrong").getStatus());

        String token = (String) signIn("admin").readEntity(Map.class).get("token");
        assertEquals(200, request("/v1/users/features", token).get().getStatus());

        Response clients = request("/v1/scheduler/client/list", token).get();
        assertEquals(403, clients.getStatus());
        assertTrue(clients.readEntity(String.class).contains("No licence found"));

        assertEquals(204, request("/v1/users", token).delete().getStatus());
        assertEquals(401, request("/v1/users/features", token).get().getStatus());
    }
}
