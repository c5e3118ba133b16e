package com.ralravia.automate.scheduler.persistance;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralravia.automate.scheduler.SchedulerApplication;
import com.ralravia.automate.scheduler.SchedulerConfiguration;
import com.ralravia.automate.scheduler.persistance.application.ApplicationDao;
import com.ralravia.automate.scheduler.resources.SettingsResource;
import com.ralravia.automate.utils.models.api.client.Client;
import com.ralravia.automate.utils.models.api.client.Matter;

import io.dropwizard.setup.Environment;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DaoManagerTest {

    @TempDir
    Path stores;

    @BeforeAll
    static void version() {
        // The stores record the program's version (from the jar manifest, or this property) and
        // refuse, on the next start, a store whose version reads as older than 6.
        System.setProperty("version", "9.0.0");
    }

    private static void set(Object target, String field, Object value) throws Exception {
        Field f = SchedulerApplication.class.getDeclaredField(field);
        f.setAccessible(true);
        f.set(target, value);
    }

    /** What SchedulerApplication.run does before it initializes the stores. */
    private DaoManager openStores() throws Exception {
        SchedulerConfiguration configuration = new SchedulerConfiguration();
        configuration.setSqliteStoresPath(stores.toString());
        SchedulerApplication application = new SchedulerApplication();
        set(application, "configuration", configuration);
        set(application, "environment", new Environment("test"));
        set(application, "settingsResource", new SettingsResource(application));
        DaoManager daoManager = new DaoManager(application);
        set(application, "daoManager", daoManager);
        daoManager.initializeApplicationDaos();
        return daoManager;
    }

    @Test
    void storesAreCreatedOnAnEmptyFolderAndHoldAClientAndMatter() throws Exception {
        DaoManager daoManager = openStores();
        // A fresh folder gets one application store that the per-feature stores share.
        assertTrue(Files.exists(stores.resolve("application.db")));
        assertTrue(daoManager.getInitClientsPersistanceCreated());

        ApplicationDao dao = daoManager.getClientMatterDao();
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
        ApplicationDao reopened = openStores().getClientMatterDao();
        assertEquals("Client One", reopened.getClient("client-1").getName());
        assertEquals(1, reopened.getMatters("client-1").size());
        assertEquals("Matter One", reopened.getMatter("matter-1").getName());
    }
}
