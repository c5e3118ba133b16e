package com.ralravia.automate.scheduler.resources;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralravia.automate.scheduler.RunningScheduler;
import com.ralravia.automate.scheduler.SchedulerApplication;
import com.ralravia.automate.utils.general.UidUtils;
import com.ralravia.automate.utils.api.automatelicense.AutomateLicence;
import com.ralravia.automate.utils.models.api.schedule.HttpVerb;
import com.ralravia.automate.utils.models.api.schedule.Run;
import com.ralravia.automate.utils.models.api.schedule.Schedule;
import com.ralravia.automate.utils.models.api.schedule.WebhookTrigger;
import com.ralravia.automate.utils.models.api.webhook.Webhook;
import com.ralravia.automate.utils.models.api.webhook.WebhookEvent;
import com.ralravia.automate.utils.models.internal.event.EventType;
import com.ralravia.automate.utils.security.SecurityUtils;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.ws.rs.client.Entity;
import javax.ws.rs.core.Response;

import org.junit.jupiter.api.Test;

class WebhooksTest {

    @Test
    void outgoingWebhookPostsItsSignedEventToTheReceiver() throws Exception {
        // Bounded to 10. add() throws once the queue is full, which a test with a single expected
        // POST never reaches.
        BlockingQueue<String[]> received = new ArrayBlockingQueue<>(10);
        // Port 0 picks a free port, which the callback address reads back; a backlog of 0 means
        // the system default.
        HttpServer receiver = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        receiver.createContext("/hook", exchange -> {
            received.add(new String[] { exchange.getRequestHeaders().getFirst("X-Event-Type"),
                    exchange.getRequestHeaders().getFirst("X-Hmac-Sha512"),
                    new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8) });
            // -1 means no response body. 204 is the status the webhook's call record must show.
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        receiver.start();
        try {
            SchedulerApplication application = RunningScheduler.application();
            // what addWebhook stores after its licence check, loaded as the program loads stored webhooks
            Webhook webhook = new Webhook();
            webhook.setName("Licence watcher");
            webhook.setActive(true);
            webhook.setCallbackAddress("http://127.0.0.1:" + receiver.getAddress().getPort() + "/hook");
            webhook.setTriggers(new TreeSet<>(List.of(EventType.Type.AUTOMATE_LICENSE_ERROR)));
            webhook.setDefaults();
            webhook.setId(UidUtils.getRandom());
            webhook.setSignatureKey(SecurityUtils.getSecureRandomSecret());
            application.getSchedulerConfigurationDao().addWebhookRegistration(webhook);
            // Must run after the registration is stored, or the worker would not know the webhook
            // when the event fires.
            application.getWebhookResource().initializeFromStore();

            // the one event the worker sends without the licence: the licence error itself
            AutomateLicence licence = new AutomateLicence();
            licence.setId("licence-1");
            application.getWebhookWorker().triggerEvent(EventType.Type.AUTOMATE_LICENSE_ERROR, licence);

            // Waits at most 15 s and gives null if nothing arrived, hence the assertNotNull.
            String[] post = received.poll(15, TimeUnit.SECONDS);
            assertNotNull(post);
            assertEquals("AUTOMATE_LICENSE_ERROR", post[0]);
            // The signature is the hex HMAC of the body exactly as received, keyed with the
            // webhook's own key.
            assertEquals(SecurityUtils.computeHmacHex(post[2], webhook.getSignatureKey()), post[1]);
            assertTrue(post[2].contains("licence-1"), post[2]);
            // the call is recorded on the webhook's event with the receiver's answer
            WebhookEvent event = application.getWebhookResource().getWebhookEvents().get(webhook.getId()).get(0);
            // The call record is filled in after the receiver answers. This waits up to 100 × 100
            // ms = 10 s for a non-zero status before asserting.
            for (int i = 0; i < 100 && (event.getCalls().isEmpty() || event.getCalls().get(0).getResponseStatus() == 0); i++) {
                Thread.sleep(100);
            }
            assertEquals(204, event.getCalls().get(0).getResponseStatus());
        } finally {
            receiver.stop(0);
        }
    }

    @Test
    void incomingWebhookRecordsARunOfItsScheduleAndSoftDeleteReachesTheWebhookResource() throws Exception {
        SchedulerApplication application = RunningScheduler.application();
        Schedule schedule = new Schedule();
        schedule.setId(UidUtils.getRandom());
        schedule.setName("Started by webhook");
        schedule.setEnabled(true);
        schedule.setWebhookTrigger(new WebhookTrigger());
        schedule.getWebhookTrigger().setHttpVerb(HttpVerb.POST);
        schedule.getWebhookTrigger().setAccessKey("access-key-1");
        schedule.setDefaults();
        // Only the clone is encrypted and stored. The original keeps the plain access key, which
        // is the one the webhook URL below must carry.
        Schedule stored = schedule.clone();
        application.getScheduleResource().encryptSensitiveData(stored);
        application.getJobsDao().addSchedule(stored);
        application.getScheduleResource().initializeSchedulesFromStore();

        // A wrong access key answers 404, the same as a schedule that does not match.
        Response unknown = RunningScheduler.request("/webhook/" + schedule.getId() + "/wrong-key", null).post(Entity.json("{}"));
        assertEquals(404, unknown.getStatus());

        Response answer = RunningScheduler.request("/webhook/" + schedule.getId() + "/access-key-1", null).post(Entity.json("{\"case\":\"A-1\"}"));
        // the schedule is found and its run recorded; queuing the job itself needs the licence
        Map<?, ?> body = answer.readEntity(Map.class);
        // The run id comes back with the 400, so the run is recorded before the licence refusal.
        assertEquals(400, answer.getStatus());
        assertEquals("No licence found", body.get("errorMessage"));
        List<Run> runs = application.getJobsDao().getScheduleRuns(schedule.getId());
        assertEquals(1, runs.size());
        assertEquals(body.get("runId"), runs.get(0).getId());

        // A random id gets 403 with the licence message rather than not found, so the licence
        // refusal comes before any lookup.
        Response soft = RunningScheduler.request("/v1/scheduler/resources/webhook/soft/" + UidUtils.getRandom(), RunningScheduler.adminToken()).delete();
        assertEquals(403, soft.getStatus());
        assertTrue(soft.readEntity(String.class).contains("No licence found"));
    }
}
