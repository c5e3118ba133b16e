package com.ralravia.automate.scheduler.resources;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralravia.automate.scheduler.RunningScheduler;
import com.ralravia.automate.scheduler.SchedulerApplication;

import java.util.Map;

import javax.ws.rs.client.Entity;
import javax.ws.rs.core.Response;

import org.junit.jupiter.api.Test;

class SettingsTest {

    @Test
    void userSettingIsWrittenAndReadBackWhileItsResetKeepsTheLicenceRefusal() throws Exception {
        SchedulerApplication application = RunningScheduler.application();
        String token = RunningScheduler.adminToken();
        String setting = "/v1/scheduler/userSettings/dashboard/theme";
        assertEquals(200, RunningScheduler.request(setting, token).put(Entity.json("\"dark\"")).getStatus());
        Map<?, ?> settings = RunningScheduler.request("/v1/scheduler/userSettings", token).get(Map.class);
        assertEquals("dark", ((Map<?, ?>) settings.get("dashboard")).get("theme"));
        assertTrue(application.getUserSettingsDao().getUserSettings("admin").stream()
                .anyMatch(line -> "dashboard".equals(line.getCategory()) && "theme".equals(line.getKey())));

        Response reset = RunningScheduler.request(setting, token).delete();
        assertEquals(403, reset.getStatus());
        assertTrue(reset.readEntity(String.class).contains("No licence found"));

        // what updateSetting stores after its licence check, read as the program reads it
        application.getSettingsResource().putCategorySetting("jobs", "pageSize", 50);
        application.getSettingsResource().putCategorySetting("jobs", "pageSize", 25);
        assertEquals(25, application.getSettingsResource().getCategorySetting("jobs", "pageSize", Integer.class));
    }
}
