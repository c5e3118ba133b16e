package com.ralravia.automate.scheduler;

import com.ralravia.automate.scheduler.persistance.DaoManager;
import com.ralravia.automate.scheduler.resources.SettingsResource;
import com.ralravia.automate.utils.licence.LicenceUtils;

import io.dropwizard.setup.Environment;

import java.lang.reflect.Field;
import java.nio.file.Path;

/**
 * A SchedulerApplication holding what run() sets before it opens the stores (configuration,
 * environment, licence without a licence, settings), for tests.
 */
public final class TestScheduler {

    private TestScheduler() {
    }

    /**
     * Sets private fields by reflection only: no stores are opened and run() is not called.
     */
    public static SchedulerApplication application(SchedulerConfiguration configuration) throws ReflectiveOperationException {
        SchedulerApplication application = new SchedulerApplication();
        set(application, "configuration", configuration);
        set(application, "environment", new Environment("test"));
        set(application, "licenceUtils", new LicenceUtils());
        return application;
    }

    /**
     * An application whose SQLite stores are made (or opened) in the folder, as run() does.
     */
    public static SchedulerApplication withStores(Path storesPath) throws Exception {
        SchedulerConfiguration configuration = new SchedulerConfiguration();
        configuration.setSqliteStoresPath(storesPath.toString());
        SchedulerApplication application = application(configuration);
        set(application, "settingsResource", new SettingsResource(application));
        DaoManager daoManager = new DaoManager(application);
        set(application, "daoManager", daoManager);
        // Makes the tables on a new or empty file, or opens the ones already there.
        daoManager.initializeApplicationDaos();
        return application;
    }

    /**
     * The field must be declared on SchedulerApplication itself; otherwise getDeclaredField throws
     * NoSuchFieldException.
     */
    public static void set(SchedulerApplication application, String field, Object value) throws ReflectiveOperationException {
        Field declared = SchedulerApplication.class.getDeclaredField(field);
        declared.setAccessible(true);
        declared.set(application, value);
    }
}
