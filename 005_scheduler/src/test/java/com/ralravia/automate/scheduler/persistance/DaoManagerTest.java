package com.ralravia.automate.scheduler.persistance;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralravia.automate.scheduler.SchedulerApplication;
import com.ralravia.automate.scheduler.SchedulerWithStores;
import com.ralravia.automate.scheduler.persistance.application.ApplicationDao;
import com.ralravia.automate.utils.models.api.client.Client;
import com.ralravia.automate.utils.models.api.client.Matter;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DaoManagerTest {

    @TempDir
    Path stores;

    @Test
    void storesAreCreatedOnAnEmptyFolderAndHoldAClientAndMatter() throws Exception {
        SchedulerApplication application = SchedulerWithStores.open(stores);
        // A fresh folder gets one application store that the per-feature stores share.
        assertTrue(Files.exists(stores.resolve("application.db")));
        assertTrue(application.getDaoManager().getInitClientsPersistanceCreated());

        ApplicationDao dao = application.getClientMatterDao();
        Client client = new Client();
        client.setId("client-1");
        client.setName("Client One");
        client.setEnabled(true);
        dao.addClient(client);
        Matter matter = new Matter();
        matter.setId("matter-1");
        matter.setName("Matter One");
        matter.setClientId("client-1");
        matter.setEnabled(true);
        dao.addMatter(matter);

        // A second start on the same files finds the tables and the rows.
        ApplicationDao reopened = SchedulerWithStores.open(stores).getClientMatterDao();
        assertEquals("Client One", reopened.getClient("client-1").getName());
        assertEquals(1, reopened.getMatters("client-1").size());
        assertEquals("Matter One", reopened.getMatter("matter-1").getName());
    }
}
