package com.ralravia.automate.scheduler.persistance;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ralravia.automate.dropwizard.utils.resources.VersionResources;
import com.ralravia.automate.scheduler.SchedulerApplication;
import com.ralravia.automate.scheduler.TestScheduler;
import com.ralravia.automate.scheduler.persistance.application.ApplicationDao;
import com.ralravia.automate.scheduler.persistance.logging.LoggingDao;
import com.ralravia.automate.utils.models.api.client.Client;
import com.ralravia.automate.utils.models.api.client.Matter;
import com.ralravia.automate.utils.models.internal.logging.history.HistoryComponentType;

import io.dropwizard.db.DataSourceFactory;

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
        // The file is empty but present, not missing; the stores must be made on it as well.
        Files.createFile(stores.resolve("application.db"));
        SchedulerApplication application = TestScheduler.withStores(stores);

        ApplicationDao dao = application.getDaoManager().getClientMatterDao();
        Client client = new Client();
        client.setId("c1");
        client.setName("Client One");
        client.setEnabled(true);
        // A LinkedHashMap keeps insertion order, and the map read back must equal it.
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
        // The database version recorded by the stores equals the version of the running program.
        assertEquals(VersionResources.getVersion(), application.getSettingsResource().getDatabaseVersion());

        // A second start on the same file finds the tables and the rows.
        assertEquals("Matter One", TestScheduler.withStores(stores).getClientMatterDao().getMatter("m1").getName());
    }

    @Test
    void aWorkflowsDynamicUpdateOfTheSameVersionLeavesTheWorkflowsHistory() throws Exception {
        System.setProperty("version", "9.0.0");
        SchedulerApplication application = TestScheduler.withStores(stores);
        // The logging store is a separate SQLite file in the same folder.
        DataSourceFactory logging = new DataSourceFactory();
        logging.setDriverClass("org.sqlite.JDBC");
        logging.setUrl("jdbc:sqlite:" + stores.resolve("logging.db"));
        LoggingDao dao = application.getDaoManager().initializeLoggingDao(logging, "logging", false).getLoggingDao();

        // a job's workflow and a dynamic update of it, recorded under the workflow's id and version
        dao.addComponentHistory("w1", 5, HistoryComponentType.WORKFLOW, "<workflow/>", 1);
        dao.addComponentHistory("w1", 5, HistoryComponentType.WORKFLOW_DYNAMIC_UPDATE, "<update/>", 1);
        // Same id, version and type, with a later value of 2 against 1, so the update's data is
        // replaced.
        dao.updateComponentHistoryIfNewer("w1", 5, HistoryComponentType.WORKFLOW_DYNAMIC_UPDATE, "<later update/>", 2);

        // The WORKFLOW row with the same id and version keeps its data through that update.
        assertEquals("<workflow/>", dao.getHistoryComponentsForType("w1", "WORKFLOW").get(0).getData());
        assertEquals("<later update/>", dao.getHistoryComponentsForType("w1", "WORKFLOW_DYNAMIC_UPDATE").get(0).getData());
    }
}
