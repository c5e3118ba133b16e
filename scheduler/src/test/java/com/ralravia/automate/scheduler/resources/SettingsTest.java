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
        // Taken before the PUT, so the conditional GET below shows that the write changed the
        // ETag.
        String eTag = RunningScheduler.request("/v1/scheduler/userSettings", token).get().getHeaderString("ETag");
        assertEquals(200, RunningScheduler.request(setting, token).put(Entity.json("\"dark\"")).getStatus());
        // the ETag read before the change no longer answers 304: the changed settings come back
        Map<?, ?> settings = RunningScheduler.request("/v1/scheduler/userSettings", token).header("If-None-Match", eTag).get(Map.class);
        assertEquals("dark", ((Map<?, ?>) settings.get("dashboard")).get("theme"));
        // Also checks that the setting was stored for the user "admin" as one category and key
        // line.
        assertTrue(application.getUserSettingsDao().getUserSettings("admin").stream()
                .anyMatch(line -> "dashboard".equals(line.getCategory()) && "theme".equals(line.getKey())));

        // The PUT above succeeded, but resetting the same setting is refused with 403 and the
        // licence message.
        Response reset = RunningScheduler.request(setting, token).delete();
        assertEquals(403, reset.getStatus());
        assertTrue(reset.readEntity(String.class).contains("No licence found"));
    }
}
