package com.ralravia.automate.scheduler.persistance;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ralravia.automate.dropwizard.utils.resources.VersionResources;
import com.ralravia.automate.scheduler.SchedulerApplication;
import com.ralravia.automate.scheduler.TestScheduler;
import com.ralravia.automate.scheduler.persistance.application.ApplicationDao;
import com.ralravia.automate.utils.models.api.client.Client;
import com.ralravia.automate.utils.models.api.client.Matter;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DaoManagerTest {

    @TempDir
    Path stores;

    @Test
    void createsTheStoresOnAnEmptySqliteFileAndKeepsClientsAndMatters() throws Exception {
        // The stores record the program's version (jar manifest, else this property); a later start
        // refuses a store whose version reads as older than 6.
        System.setProperty("version", "9.0.0");
        Files.createFile(stores.resolve("application.db"));
        SchedulerApplication application = TestScheduler.withStores(stores);

        ApplicationDao dao = application.getDaoManager().getClientMatterDao();
        Client client = new Client();
        client.setId("c1");
        client.setName("Client One");
        client.setEnabled(true);
        LinkedHashMap<String, String> parameters = new LinkedHashMap<>();
        parameters.put("{custodian}", "Jane");
        client.setWorkflowParameters(parameters);
        dao.addClient(client);
        Matter matter = new Matter();
        matter.setId("m1");
        matter.setClientId("c1");
        matter.setName("Matter One");
        matter.setEnabled(true);
        dao.addMatter(matter);

        Client readClient = dao.getClient("c1");
        assertEquals("Client One", readClient.getName());
        assertEquals(parameters, readClient.getWorkflowParameters());
        List<Matter> matters = dao.getMatters("c1");
        assertEquals(1, matters.size());
        assertEquals("Matter One", matters.get(0).getName());
        assertEquals(VersionResources.getVersion(), application.getSettingsResource().getDatabaseVersion());

        // A second start on the same file finds the tables and the rows.
        assertEquals("Matter One", TestScheduler.withStores(stores).getClientMatterDao().getMatter("m1").getName());
    }
}
