package com.ralravia.automate.scheduler;

import com.ralravia.automate.scheduler.persistance.DaoManager;
import com.ralravia.automate.scheduler.resources.SettingsResource;
import com.ralravia.automate.utils.logging.LogHandler;

import io.dropwizard.setup.Environment;

import java.lang.reflect.Field;
import java.nio.file.Path;

/**
 * Test fixture: a SchedulerApplication holding what its run method sets before the stores open,
 * with its SQLite stores opened in the given folder.
 */
public final class SchedulerWithStores {

    private SchedulerWithStores() {
    }

    public static SchedulerApplication open(Path stores) throws Exception {
        // The stores record the program's version (from the jar manifest, or this property) and
        // refuse, on the next start, a store whose version reads as older than 6.
        System.setProperty("version", "9.0.0");
        SchedulerConfiguration configuration = new SchedulerConfiguration();
        configuration.setSqliteStoresPath(stores.toString());
        SchedulerApplication application = new SchedulerApplication();
        set(application, "configuration", configuration);
        set(application, "environment", new Environment("test"));
        set(application, "logHandler", LogHandler.getInstance());
        set(application, "settingsResource", new SettingsResource(application));
        DaoManager daoManager = new DaoManager(application);
        set(application, "daoManager", daoManager);
        daoManager.initializeApplicationDaos();
        return application;
    }

    public static void set(SchedulerApplication application, String field, Object value) throws Exception {
        Field f = SchedulerApplication.class.getDeclaredField(field);
        f.setAccessible(true);
        f.set(application, value);
    }
}
