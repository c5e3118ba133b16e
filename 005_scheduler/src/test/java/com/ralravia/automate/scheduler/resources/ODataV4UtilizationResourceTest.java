package com.ralravia.automate.scheduler.resources;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ralravia.automate.scheduler.SchedulerApplication;
import com.ralravia.automate.scheduler.SchedulerConfiguration;
import com.ralravia.automate.utils.utilization.Client;

import io.dropwizard.testing.ConfigOverride;
import io.dropwizard.testing.DropwizardTestSupport;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import javax.ws.rs.client.ClientBuilder;

import org.junit.jupiter.api.Test;

/**
 * The Scheduler in its ODATA_SERVER role, which serves the utilization store without the product's
 * licence checks by design.
 */
class ODataV4UtilizationResourceTest {

    @Test
    void storedUtilizationClientIsReportedInTheClientsEntitySet() throws Exception {
        DropwizardTestSupport<SchedulerConfiguration> odata = new DropwizardTestSupport<>(SchedulerApplication.class, "scheduler.yml",
                ConfigOverride.config("role", "ODATA_SERVER"), ConfigOverride.config("server.connector.port", "0"),
                ConfigOverride.config("sqliteStoresPath", Files.createTempDirectory("odata-stores").toString()));
        odata.before();
        javax.ws.rs.client.Client http = ClientBuilder.newClient();
        try {
            Client client = new Client();
            client.setClientId("client-1");
            client.setClientName("Acme");
            client.setClientIsActive(true);
            odata.<SchedulerApplication>getApplication().getUtilizationDaoV2().addClient(client);

            String basic = Base64.getEncoder().encodeToString("admin#Internal:admin".getBytes(StandardCharsets.UTF_8));
            Map<?, ?> clients = http.target("http://127.0.0.1:" + odata.getLocalPort() + "/api/v2/reporting/odata/Clients").request()
                    .header("Authorization", "Basic " + basic).get(Map.class);
            List<?> value = (List<?>) clients.get("value");
            assertEquals(1, value.size());
            assertEquals("Acme", ((Map<?, ?>) value.get(0)).get("clientName"));
        } finally {
            http.close();
            odata.after();
        }
    }
}
