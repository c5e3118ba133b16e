package com.ralravia.automate.scheduler.resources;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralravia.automate.scheduler.RunningScheduler;
import com.ralravia.automate.scheduler.SchedulerApplication;

import java.util.Map;

import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.Invocation;
import javax.ws.rs.core.Response;

import org.junit.jupiter.api.Test;

class SettingsTest {

    @Test
    void userSettingIsWrittenAndReadBackWhileItsResetKeepsTheLicenceRefusal() throws Exception {
        SchedulerApplication application = RunningScheduler.application();
        String token = RunningScheduler.adminToken();
        Client client = ClientBuilder.newClient();
        try {
            String setting = RunningScheduler.url() + "/v1/scheduler/userSettings/dashboard/theme";
            assertEquals(200, request(client, setting, token).put(Entity.json("\"dark\"")).getStatus());
            Map<?, ?> settings = request(client, RunningScheduler.url() + "/v1/scheduler/userSettings", token).get(Map.class);
            assertEquals("dark", ((Map<?, ?>) settings.get("dashboard")).get("theme"));
            assertTrue(application.getUserSettingsDao().getUserSettings("admin").stream()
                    .anyMatch(line -> "dashboard".equals(line.getCategory()) && "theme".equals(line.getKey())));

            Response reset = request(client, setting, token).delete();
            assertEquals(403, reset.getStatus());
            assertTrue(reset.readEntity(String.class).contains("No licence found"));

            // what updateSetting stores after its licence check, read as the program reads it
            application.getSettingsResource().putCategorySetting("jobs", "pageSize", 50);
            application.getSettingsResource().putCategorySetting("jobs", "pageSize", 25);
            assertEquals(25, application.getSettingsResource().getCategorySetting("jobs", "pageSize", Integer.class));
        } finally {
            client.close();
        }
    }

    private static Invocation.Builder request(Client client, String url, String token) {
        return client.target(url).request().header("Authorization", "Bearer " + token);
    }
}
