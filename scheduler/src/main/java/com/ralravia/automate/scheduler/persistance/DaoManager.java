/*
 * Opens the scheduler's database stores through Jdbi, makes sure the tables and indexes they need
 * exist, and applies schema upgrades chosen by the version stored in the database. Each table is
 * probed with a cheap query, and a failing query is taken to mean the table is missing, so it is
 * created. initializeApplicationDaos must run first: it reads or sets databaseVersion and
 * upgradeFromVersion, which the logging and utilization setup read later. A store whose URL equals
 * the application store's URL shares its DAO object, and newly created tables can be seeded from
 * an optional init store.
 */
package com.ralravia.automate.scheduler.persistance;

import com.ralravia.automate.dropwizard.utils.resources.VersionResources;
import com.ralravia.automate.scheduler.SchedulerApplication;
import com.ralravia.automate.scheduler.SchedulerConfiguration;
import com.ralravia.automate.scheduler.persistance.application.ApplicationDao;
import com.ralravia.automate.scheduler.persistance.logging.LoggingDao;
import com.ralravia.automate.scheduler.persistance.logging.LoggingDataSourceDetails;
import com.ralravia.automate.scheduler.persistance.utilization.DummyUtilizationDao;
import com.ralravia.automate.scheduler.persistance.utilization.UtilizationDao;
import com.ralravia.automate.utils.api.internal.configuration.SettingModel;
import com.ralravia.automate.utils.api.internal.configuration.UserSettingLineModel;
import com.ralravia.automate.utils.exceptions.VersionMismatchException;
import com.ralravia.automate.utils.general.InternationalizationUtils;
import com.ralravia.automate.utils.general.SerializationUtils;
import com.ralravia.automate.utils.general.UidUtils;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.models.api.audit.AuditEvent;
import com.ralravia.automate.utils.models.api.client.Client;
import com.ralravia.automate.utils.models.api.client.Matter;
import com.ralravia.automate.utils.models.api.server.Server;
import com.ralravia.automate.utils.models.api.user.UserAccount;
import com.ralravia.automate.utils.models.api.workflowlibrary.Workflow;
import com.ralravia.automate.utils.models.api.workflowlibrary.WorkflowLibrary;
import com.ralravia.automate.utils.models.internal.event.EventType;
import com.ralravia.automate.utils.models.internal.executionprofile.ExecutionProfileModel;
import com.ralravia.automate.utils.models.internal.resourcepool.ResourcePoolModel;
import com.ralravia.automate.utils.nuix.Version;
import com.ralravia.automate.utils.utilization.Activity;
import com.ralravia.automate.utils.utilization.ActivityDetails;
import com.ralravia.automate.utils.utilization.ActivityType;
import com.ralravia.automate.utils.utilization.Job;

import io.dropwizard.db.DataSourceFactory;
import io.dropwizard.db.ManagedPooledDataSource;
import io.dropwizard.jdbi3.JdbiFactory;
import io.dropwizard.setup.Environment;

import java.sql.SQLException;
import java.util.List;
import java.util.Set;

import org.jdbi.v3.core.Jdbi;
import org.jdbi.v3.core.statement.StatementException;
import org.jdbi.v3.sqlobject.SqlObjectPlugin;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * Holds one DAO per store, plus flags telling whether a table was created during this start.
 * Callers read both through the getters once the initialize methods have run. Several DAO fields
 * can end up holding the same object.
 */
@SuppressWarnings("Duplicates")
public class DaoManager {
    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(DaoManager.class);

    private SchedulerApplication schedulerApplication;
    private SchedulerConfiguration configuration;
    private Environment environment;

    /**
     * Main DAO over the application (configuration) store. Any other store configured with exactly
     * the same URL reuses this object instead of getting its own.
     */
    private ApplicationDao applicationDao;
    /**
     * DAO over the optional init store, used only as a source of rows to seed newly created
     * tables. It stays null when no init store is configured, and every seeding step then checks
     * for null and is skipped.
     */
    private ApplicationDao applicationInitDao;
    /**
     * This field and the DAO fields that follow may hold the very same object as applicationDao
     * when their store URLs match. upgradeUsers_815 relies on that by comparing references.
     */
    private ApplicationDao auditDao;
    private ApplicationDao clientMatterDao;
    private ApplicationDao jobsDao;
    private ApplicationDao jobsArchiveDao;
    private ApplicationDao libraryDao;
    private ApplicationDao usersDao;
    /**
     * Active logging DAO. initializeLoggingDao sets it only when called with activeDao true, and
     * upgradeLogs_72 reads it.
     */
    private LoggingDao loggingDao;
    private ApplicationDao securityDao;
    private ApplicationDao userSettingsDao;
    /**
     * Utilization DAO over its own store, built in initializeUtilizationDaos. Unlike the
     * application-side stores it is never compared with the application store URL.
     */
    private UtilizationDao utilizationDao;
    /**
     * A DummyUtilizationDao instance built without any data source. It is created next to
     * utilizationDao and exposed through its own getter.
     */
    private UtilizationDao dummyUtilizationDao;

    /**
     * Each init flag is true only when its table was created during this start, and false when the
     * probe found the table already present.
     */
    private boolean initAuditLogPersistenceCreated;
    private boolean initNoticeTemplatesPersistenceCreated;
    private boolean initFileLibraryPersistenceCreated;
    private boolean initExecutionProfilePersistenceCreated;
    private boolean initSettingsPersistenceCreated;
    /**
     * True when the SmtpEmails table was created on this start. In that case
     * upgradeConfiguration_84 skips its column update and index, because the creation path already
     * built the index.
     */
    private boolean smtpEmailsTableCreated;

    //This equals to the major version + minor version divided by 100
    private double upgradeFromVersion;

    /**
     * Set by initializeLibraryTables. It is true only when the Libraries table was created in that
     * call.
     */
    private boolean initLibraryPersistanceCreated;

    /**
     * Set by initializeClientTables. It is true only when the Clients table was created in that
     * call.
     */
    private boolean initClientsPersistanceCreated;

    /**
     * The version read from the settings at startup, or for a new database the running version
     * written there. It keeps this value after updateDabaseVersion stores a newer one, so
     * upgradeParameters_814 still sees the starting version. It is null until
     * initializeConfigurationTables runs.
     */
    Version databaseVersion;

    /**
     * Copies the configuration and environment references once. Every DAO field stays null until
     * the initialize methods run.
     */
    public DaoManager(SchedulerApplication schedulerApplication) {
        this.schedulerApplication = schedulerApplication;
        configuration = schedulerApplication.getConfiguration();
        environment = schedulerApplication.getEnvironment();
    }

    /**
     * Probes the audit table with a lookup for an empty id. Any exception, not only a
     * StatementException, leads to creating the table with its three indexes and one log-started
     * event. A scheduler-started event is then added on every start, so the audit log gains one
     * row per startup.
     */
    private void initializeAuditTables(ApplicationDao applicationDao) {
        try {
            applicationDao.getId("");
            initAuditLogPersistenceCreated = false;
        } catch (Exception e) {
            LOGGER.info("Creating new Audit table");
            applicationDao.createAuditLogTable();
            applicationDao.createAffectedIdIndex();
            applicationDao.createPerformedByIndex();
            applicationDao.createDateIndex();
            applicationDao.addAuditEvent(new AuditEvent(UidUtils.getRandom(),
                    "N/A",
                    DateTime.now(DateTimeZone.UTC).getMillis(),
                    "N/A",
                    EventType.Type.SERVICE_AUDIT_LOG_STARTED,
                    "",
                    "N/A"));
            initAuditLogPersistenceCreated = true;
        }
        // Runs on both branches, so an audit table that already existed still goes through the 7.2
        // upgrade when upgradeFromVersion is 7.02 or below.
        upgradeAudit_72();

        applicationDao.addAuditEvent(new AuditEvent(UidUtils.getRandom(),
                "N/A",
                DateTime.now(DateTimeZone.UTC).getMillis(),
                "N/A",
                EventType.Type.SERVICE_SCHEDULER_STARTED,
                "",
                "N/A"));

        // The webhook events table lives in the audit store and has its own probe. An existing
        // audit table therefore still gets it. The catch takes any exception here too.
        try {
            applicationDao.getWebhookEventIds();
        } catch (Exception e) {
            LOGGER.info("Creating new WebhookEvents table");
            applicationDao.createWebhookEventTable();
        }
    }

    /**
     * Used for both the live jobs store and the archive store, with archive true for the archive.
     * When both stores share the application URL, the same DAO is passed twice, and on the second
     * pass every probe finds its table.
     */
    private void initializeJobsTables(ApplicationDao jobsDao, boolean archive) {
        // A probe that returns no rows still counts as success. Only a StatementException, such as
        // one from a missing table, triggers the create branch.
        try {
            jobsDao.getJobIds();
        } catch (StatementException e) {
            LOGGER.info("Creating new Jobs table");
            jobsDao.createJobsTable();
            jobsDao.createStateIndex();
            jobsDao.createLastStateChangedIndex();
            jobsDao.createLibraryWorkflowIdIndex();
            jobsDao.createSubmittedByIndex();
            jobsDao.createSubmittedDateIndex();
        }
        // Runs whether or not the Jobs table was just created. It takes the DAO as a parameter, so
        // the live and archive stores are each upgraded.
        upgradeJobs_72(jobsDao);

        // The execution log table and its three indexes are created together, so a store never
        // gets the table without them through this path.
        try {
            jobsDao.getJobExecutionLogJobId("");
        } catch (StatementException e) {
            LOGGER.info("Creating new JobExecutionLog table");
            jobsDao.createJobExecutionLogTable();
            jobsDao.createJobExecutionLogJobIdIndex();
            jobsDao.createJobExecutionLogJobIdRowIdIndex();
            jobsDao.createJobExecutionLogJobIdRowIdDateIndex();
        }

        try {
            jobsDao.getOperationMimeTypeStatsJobId("");
        } catch (StatementException e) {
            LOGGER.info("Creating new JobOperationMimeTypeStats table");
            jobsDao.createJobOperationMimeTypeStats();
        }

        // Schedule and schedule-run tables exist only in the live jobs store. The archive pass,
        // with archive true, skips them.
        if (!archive){
            try {
                jobsDao.getScheduleIds();
            } catch (StatementException e) {
                LOGGER.info("Creating new Schedules table");
                jobsDao.createSchedulesTable();
            }

            try {
                jobsDao.getScheduleRunsIds();
            } catch (StatementException e) {
                LOGGER.info("Creating new ScheduleRuns table");
                jobsDao.createScheduleRunsTable();
            }
        }
    }

    /**
     * Each policy table has its own probe, so a store missing only some of them gets just those
     * created.
     */
    private void initializeSecurityTables(ApplicationDao applicationDao) {
        try {
            applicationDao.getPoliciesInfos();
        } catch (StatementException e) {
            LOGGER.info("Creating new PolicyInfo table");
            applicationDao.createPolicyInfoTable();
        }


        try {
            applicationDao.getPolicyPrincipals("");
        } catch (StatementException e) {
            LOGGER.info("Creating new PolicyPrincipal table");
            applicationDao.createPolicyPrincipalTable();
        }


        try {
            applicationDao.getPolicyScope("");
        } catch (StatementException e) {
            LOGGER.info("Creating new PolicyScope table");
            applicationDao.createPolicyScopeTable();
        }


        try {
            applicationDao.getPolicyPermissions("");
        } catch (StatementException e) {
            LOGGER.info("Creating new PolicyPermission table");
            applicationDao.createPolicyPermissionTable();
        }
        // Offline users are kept in the security store next to the policy tables and are probed
        // the same way.
        try {
            applicationDao.getOfflineUser("");
        } catch (StatementException e) {
            LOGGER.info("Creating new OfflineUser table");
            applicationDao.createOfflineUsersTable();
        }
    }

    /**
     * Resets the flag first, so it reflects only this call and not an earlier one.
     */
    private void initializeLibraryTables(ApplicationDao applicationDao) {
        initLibraryPersistanceCreated = false;
        try {
            applicationDao.testLibraryTable("");
        } catch (StatementException e) {
            LOGGER.info("Creating new Libraries table");
            applicationDao.createLibrariesTable();
            initLibraryPersistanceCreated = true;
        }


        // The Workflows table has to exist before seeding, because
        // applyLibraryWorkflowInitSettings inserts workflows right after the libraries.
        try {
            applicationDao.testWorkflowTable("");
        } catch (StatementException e) {
            LOGGER.info("Creating new Workflows table");
            applicationDao.createLibraryWorkflowsTable();
        }

        // Seeds only a Libraries table that was created in this call, and only when an init store
        // is configured. An existing table is never reseeded, even if it is empty.
        if (initLibraryPersistanceCreated && applicationInitDao != null) {
            applyLibraryWorkflowInitSettings(applicationDao);
        }

        // Workflow history is probed after seeding, so seeded workflows start without history rows
        // created here.
        try {
            applicationDao.testWorkflowHistoryTable("");
        } catch (StatementException e) {
            LOGGER.info("Creating new Workflows History table");
            applicationDao.createWorkflowHistory();
        }
        upgradeWorkflow_72();
    }

    /**
     * Creates the client-matter tables, seeds a newly created Clients table from the init store,
     * and then runs the 7.2 and 8.2 upgrades.
     */
    private void initializeClientTables(ApplicationDao applicationDao) {
        initClientsPersistanceCreated = false;
        try {
            applicationDao.testClientsTable("");
        } catch (StatementException e) {
            LOGGER.info("Creating new Clients table");
            applicationDao.createClientsTable();
            initClientsPersistanceCreated = true;
        }

        try {
            applicationDao.getMatterIds();
        } catch (StatementException e) {
            LOGGER.info("Creating new Matters table");
            applicationDao.createMattersTable();
        }

        // Matters is created before seeding because applyClientMatterInitSettings inserts matters
        // right after clients.
        if (initClientsPersistanceCreated && applicationInitDao != null) {
            applyClientMatterInitSettings(applicationDao);
        }

        try {
            applicationDao.testClientPoolsTable("");
        } catch (StatementException e) {
            LOGGER.info("Creating new ClientPool table");
            applicationDao.createClientPoolsTable();
        }

        // The ClientPoolClient table and its index are created together, when the lookup by an
        // empty client id fails.
        try {
            applicationDao.getClientPoolIdsWithClientId("");
        } catch (StatementException e) {
            LOGGER.info("Creating new ClientPoolClient table");
            applicationDao.createClientPoolsClientsTable();
            applicationDao.createClientPoolsClientsIndex();
        }

        // FileInfos belongs to the client store and gets its dataset and root-file index when it
        // is created.
        try {
            applicationDao.testFileInfosTable("");
        } catch (StatementException e) {
            LOGGER.info("Creating new FileInfos table");
            applicationDao.createFileInfosTable();
            applicationDao.createFileInfosDatasetIdRootFileIdIndex();
        }

        // Every 7.2 step for these three tables runs before any 8.2 step. Example: a stored
        // version of 7.2 gives 7.02, so both groups run. A stored 8.1 gives 8.01, so only the 8.2
        // group runs.
        upgradeClients_72();
        upgradeMatters_72();
        upgradeClientPools_72();

        upgradeClients_82();
        upgradeMatters_82();
        upgradeClientPools_82();
    }

    /**
     * Acts on the loggingDao field, not on the DAO that initializeLoggingDao is building, and that
     * method sets the field only afterwards. upgradeFromVersion is 0.0 until
     * initializeConfigurationTables sets it, and 0.0 passes the ≤ 7.02 test.
     */
    private void upgradeLogs_72() {
        if (upgradeFromVersion <= 7.02) {
            try {
                loggingDao.updateLogs_72();
                LOGGER.info("Updated Logs table 72 1");
            } catch (Exception ex) {
                // A failed statement is logged as a warning and startup goes on. The same pattern
                // is used by the other version-gated upgrade steps.
                LOGGER.warn("Cannot update table, " + ex.getMessage());
            }
        }
    }

    /**
     * Uses the auditDao field. It is called from initializeAuditTables after the audit table is
     * known to exist.
     */
    private void upgradeAudit_72() {
        if (upgradeFromVersion <= 7.02) {
            try {
                auditDao.updateAuditTable_72_1();
                LOGGER.info("Updated Audit table 72 1");
            } catch (Exception ex) {
                LOGGER.warn("Cannot update table, " + ex.getMessage());
            }
        }
    }

    /**
     * Gated on databaseVersion rather than upgradeFromVersion, so the revision can count. Versions
     * at or below Version(8, 1, "4"), as ordered by Version.compareTo, have every parameter row
     * deleted. databaseVersion is null, and the step skipped, unless initializeApplicationDaos ran
     * first.
     */
    private void upgradeParameters_814() {
        if (databaseVersion != null && databaseVersion.compareTo(new Version(8, 1, "4")) <= 0) {
            try {
                utilizationDao.deleteAllParameters();
                LOGGER.info("Updated Parameters table 81");
            } catch (Exception ex) {
                // Unlike the table upgrades, a failure here is rethrown and ends
                // initializeUtilizationDaos.
                throw new RuntimeException("Cannot update Parameters table", ex);
            }
        }
    }

    /**
     * Runs when the stored version was 7.2 or earlier, for example 7.1, which gives 7.01. Each
     * statement is tried on its own and a failure is only logged, so one failing step does not
     * stop the steps after it.
     */
    private void upgradeConfiguration_72() {
        if (upgradeFromVersion <= 7.02) {
            try {
                applicationDao.updateNuixLicenceSourcesTable_72_1();
                LOGGER.info("Updated NuixLicenseSource table 72 1");
            } catch (Exception ex) {
                LOGGER.warn("Cannot update table, " + ex.getMessage());
            }

            try {
                applicationDao.updateEnginesTable_72_1();
                LOGGER.info("Updated Engines table 72 1");
            } catch (Exception ex) {
                LOGGER.warn("Cannot update table, " + ex.getMessage());
            }
            try {
                applicationDao.updateEnginesTable_72_2();
                LOGGER.info("Updated Engines table 72 2");
            } catch (Exception ex) {
                LOGGER.warn("Cannot update table, " + ex.getMessage());
            }

            try {
                applicationDao.updateEnginesTable_72_3();
                LOGGER.info("Updated Engines table 72 3");
            } catch (Exception ex) {
                LOGGER.warn("Cannot update table, " + ex.getMessage());
            }

            // The legacy-test query decides whether the old resource-pool layout is present. If it
            // throws, the outer catch skips the whole block, including the migration below,
            // without logging.
            try {
                applicationDao.getResourcePools_72_LegacyTest("invalid");
                // The column updates are applied to the old table in the listed order, and each
                // failure is logged separately, before the rows are read for the migration.
                try {
                    applicationDao.updateResourcePoolsTable_72_1();
                    LOGGER.info("Updated ResourcePool table 72 1");
                } catch (Exception ex) {
                    LOGGER.warn("Cannot update table, " + ex.getMessage());
                }
                try {
                    applicationDao.updateResourcePoolsTable_72_2();
                    LOGGER.info("Updated ResourcePool table 72 2");
                } catch (Exception ex) {
                    LOGGER.warn("Cannot update table, " + ex.getMessage());
                }
                try {
                    applicationDao.updateResourcePoolsTable_72_3();
                    LOGGER.info("Updated ResourcePool table 72 3");
                } catch (Exception ex) {
                    LOGGER.warn("Cannot update table, " + ex.getMessage());
                }
                try {
                    applicationDao.updateResourcePoolsTable_72_4();
                    LOGGER.info("Updated ResourcePool table 72 4");
                } catch (Exception ex) {
                    LOGGER.warn("Cannot update table, " + ex.getMessage());
                }
                try {
                    applicationDao.updateResourcePoolsTable_72_5();
                    LOGGER.info("Updated ResourcePool table 72 5");
                } catch (Exception ex) {
                    LOGGER.warn("Cannot update table, " + ex.getMessage());
                }
                try {
                    applicationDao.updateResourcePoolsTable_72_6();
                    LOGGER.info("Updated ResourcePool table 72 6");
                } catch (Exception ex) {
                    LOGGER.warn("Cannot update table, " + ex.getMessage());
                }
                try {
                    applicationDao.updateResourcePoolsTable_72_7();
                    LOGGER.info("Updated ResourcePool table 72 7");
                } catch (Exception ex) {
                    LOGGER.warn("Cannot update table, " + ex.getMessage());
                }
                try {
                    applicationDao.updateResourcePoolsTable_72_8();
                    LOGGER.info("Updated ResourcePool table 72 8");
                } catch (Exception ex) {
                    LOGGER.warn("Cannot update table, " + ex.getMessage());
                }
                try {
                    applicationDao.updateResourcePoolsTable_72_9();
                    LOGGER.info("Updated ResourcePool table 72 9");
                } catch (Exception ex) {
                    LOGGER.warn("Cannot update table, " + ex.getMessage());
                }
                try {
                    applicationDao.updateResourcePoolsTable_72_10();
                    LOGGER.info("Updated ResourcePool table 72 10");
                } catch (Exception ex) {
                    LOGGER.warn("Cannot update table, " + ex.getMessage());
                }
                try {
                    applicationDao.updateResourcePoolsTable_72_12();
                    LOGGER.info("Updated ResourcePool table 72 12");
                } catch (Exception ex) {
                    LOGGER.warn("Cannot update table, " + ex.getMessage());
                }

                try {
                    applicationDao.updateResourcePoolsTable_72_13();
                    LOGGER.info("Updated ResourcePool table 72 13");
                } catch (Exception ex) {
                    LOGGER.warn("Cannot update table, " + ex.getMessage());
                }

                try {
                    applicationDao.updateResourcePoolsTable_72_14();
                    LOGGER.info("Updated ResourcePool table 72 14");
                } catch (Exception ex) {
                    LOGGER.warn("Cannot update table, " + ex.getMessage());
                }

                try {
                    applicationDao.updateResourcePoolsTable_72_15();
                    LOGGER.info("Updated ResourcePool table 72 15");
                } catch (Exception ex) {
                    LOGGER.warn("Cannot update table, " + ex.getMessage());
                }

                try {
                    applicationDao.updateResourcePoolsTable_72_16();
                    LOGGER.info("Updated ResourcePool table 72 16");
                } catch (Exception ex) {
                    LOGGER.warn("Cannot update table, " + ex.getMessage());
                }

                try {
                    applicationDao.updateResourcePoolsTable_72_17();
                    LOGGER.info("Updated ResourcePool table 72 17");
                } catch (Exception ex) {
                    LOGGER.warn("Cannot update table, " + ex.getMessage());
                }

                try {
                    applicationDao.updateResourcePoolsTable_72_18a();
                    LOGGER.info("Updated ResourcePool table 72 18a");
                } catch (Exception ex) {
                    LOGGER.warn("Cannot update table, " + ex.getMessage());
                }

                try {
                    applicationDao.updateResourcePoolsTable_72_18b();
                    LOGGER.info("Updated ResourcePool table 72 18b");
                } catch (Exception ex) {
                    LOGGER.warn("Cannot update table, " + ex.getMessage());
                }

                try {
                    applicationDao.updateResourcePoolsTable_72_19a();
                    LOGGER.info("Updated ResourcePool table 72 19a");
                } catch (Exception ex) {
                    LOGGER.warn("Cannot update table, " + ex.getMessage());
                }

                try {
                    applicationDao.updateResourcePoolsTable_72_19b();
                    LOGGER.info("Updated ResourcePool table 72 19b");
                } catch (Exception ex) {
                    LOGGER.warn("Cannot update table, " + ex.getMessage());
                }

                try {
                    applicationDao.updateResourcePoolsTable_72_20();
                    LOGGER.info("Updated ResourcePool table 72 20");
                } catch (Exception ex) {
                    LOGGER.warn("Cannot update table, " + ex.getMessage());
                }

                try {
                    applicationDao.updateResourcePoolsTable_72_21();
                    LOGGER.info("Updated ResourcePool table 72 21");
                } catch (Exception ex) {
                    LOGGER.warn("Cannot update table, " + ex.getMessage());
                }

                try {
                    applicationDao.updateResourcePoolsTable_72_22();
                    LOGGER.info("Updated ResourcePool table 72 22");
                } catch (Exception ex) {
                    LOGGER.warn("Cannot update table, " + ex.getMessage());
                }

                // Rows are loaded into memory before the table is dropped, so the recreated table
                // can be refilled from the list. An exception from the read, the drop or the
                // create reaches the outer catch and ends the block.
                LOGGER.info("Migrating Resource Pools from V1");
                List<ResourcePoolModel> resourcePools = applicationDao.getResourcePools_72_Legacy();
                LOGGER.info("Migrating " + resourcePools.size() + " Resource Pools from V1");
                // The drop and the create run in this order, so the new layout replaces the old
                // table under the same DAO calls that the rest of the code uses.
                applicationDao.dropResourcePoolsTable();
                LOGGER.info("Creating V2 Resource Pools table");
                applicationDao.createResourcePoolsTable();
                LOGGER.info("Adding V1 Resource Pools");
                // Rows are inserted one at a time, so a row that fails is logged as an error with
                // its JSON form and the remaining rows still go in.
                for (ResourcePoolModel resourcePoolModel : resourcePools) {
                    try {
                        applicationDao.addResourcePool(resourcePoolModel);
                    } catch (StatementException e) {
                        LOGGER.error("Cannot migrate Resource Pool", e);
                        LOGGER.info(SerializationUtils.toJson(resourcePoolModel));
                    }
                }
            } catch (Exception e) {
            }


            // The execution-profile steps sit outside the resource-pool block, so they run whether
            // or not a legacy layout was found.
            try {
                applicationDao.updateExecutionProfileTable_72_1();
                LOGGER.info("Updated ExecutionProfile table 72 1");
            } catch (Exception ex) {
                LOGGER.warn("Cannot update table, " + ex.getMessage());
            }

            try {
                applicationDao.updateExecutionProfileTable_72_2();
                LOGGER.info("Updated ExecutionProfile table 72 2");
            } catch (Exception ex) {
                LOGGER.warn("Cannot update table, " + ex.getMessage());
            }

            try {
                applicationDao.updateExecutionProfileTable_72_3();
                LOGGER.info("Updated ExecutionProfile table 72 3");
            } catch (Exception ex) {
                LOGGER.warn("Cannot update table, " + ex.getMessage());
            }

            try {
                applicationDao.updateExecutionProfileTable_72_4();
                LOGGER.info("Updated ExecutionProfile table 72 4");
            } catch (Exception ex) {
                LOGGER.warn("Cannot update table, " + ex.getMessage());
            }

            try {
                applicationDao.updateExecutionProfileTable_72_5();
                LOGGER.info("Updated ExecutionProfile table 72 5");
            } catch (Exception ex) {
                LOGGER.warn("Cannot update table, " + ex.getMessage());
            }

            try {
                applicationDao.updateExecutionProfileTable_72_6();
                LOGGER.info("Updated ExecutionProfile table 72 6");
            } catch (Exception ex) {
                LOGGER.warn("Cannot update table, " + ex.getMessage());
            }

            try {
                applicationDao.updateExecutionProfileTable_72_7();
                LOGGER.info("Updated ExecutionProfile table 72 7");
            } catch (Exception ex) {
                LOGGER.warn("Cannot update table, " + ex.getMessage());
            }

            try {
                applicationDao.updateExecutionProfileTable_72_8();
                LOGGER.info("Updated ExecutionProfile table 72 8");
            } catch (Exception ex) {
                LOGGER.warn("Cannot update table, " + ex.getMessage());
            }

            // The session and utilization record tables of the application store get their 7.2
            // changes here, alongside the configuration tables.
            try {
                applicationDao.updateAutomateSessionTable_72_1();
                LOGGER.info("Updated RampivaSession table 72 1");
            } catch (Exception ex) {
                LOGGER.warn("Cannot update table, " + ex.getMessage());
            }

            try {
                applicationDao.updateAutomateUtilizationTable_72_1();
                LOGGER.info("Updated AutomateUtilization table 72 1");
            } catch (Exception ex) {
                LOGGER.warn("Cannot update table, " + ex.getMessage());
            }
        }
    }

    /**
     * The test is strict. Example: a stored 7.3 gives 7.03 and runs the step, while 7.4 gives 7.04
     * and skips it.
     */
    private void upgradeConfiguration_74() {
        if (upgradeFromVersion < 7.04) {
            try {
                applicationDao.updateExecutionProfileTable_74_1();
                LOGGER.info("Updated ExecutionProfile table 74 1");
            } catch (Exception ex) {
                LOGGER.warn("Cannot update table, " + ex.getMessage());
            }
        }
    }

    /**
     * Example: a stored 8.1 gives 8.01, which is below 8.02, so the step runs. A stored 8.2 gives
     * 8.02 and the step is skipped.
     */
    private void upgradeConfiguration_82() {
        if (upgradeFromVersion < 8.02) {
            try {
                applicationDao.updateResourcePools_82_1();
                LOGGER.info("Updated ResourcePools table 82 1");
            } catch (Exception ex) {
                LOGGER.warn("Cannot update table, " + ex.getMessage());
            }
        }
    }

    /**
     * Skipped when initializeConfigurationTables created SmtpEmails on this start. Otherwise it
     * applies to stored versions of 8.3 or lower, that is upgradeFromVersion below 8.04.
     */
    private void upgradeConfiguration_84() {
        if (!smtpEmailsTableCreated && upgradeFromVersion<8.04){
            try {
                applicationDao.updateSmtpEmails_84_1();
                LOGGER.info("Updated SmtpEmails table 84 1");
            } catch (Exception ex) {
                LOGGER.warn("Cannot update table, " + ex.getMessage());
            }
            // The index step has its own try, so it is attempted even if the column update failed.
            try {
                applicationDao.createSmtpEmailsSmtpServerIdInitiatorIdIndex();
                LOGGER.info("Created SmtpEmails smtpServerIdInitiatorId index 84 1");
            } catch (Exception ex) {
                LOGGER.warn("Cannot create index, " + ex.getMessage());
            }


        }
    }

    /**
     * Has no version gate, so both statements run on every start, including on a new database. A
     * failure is only logged.
     */
    private void upgradeConfiguration_90() {
        try {
            applicationDao.updateExecutionProfileTable_90_1();
            LOGGER.info("Updated ExecutionProfile table 90 1");
        } catch (Exception ex) {
            LOGGER.warn("Cannot update table, " + ex.getMessage());
        }
        try {
            applicationDao.updateExecutionProfileTable_90_2();
            LOGGER.info("Updated ExecutionProfile table 90 2");
        } catch (Exception ex) {
            LOGGER.warn("Cannot update table, " + ex.getMessage());
        }
    }

    /**
     * Takes the DAO as a parameter because it runs once for the live jobs store and once for the
     * archive store.
     */
    private void upgradeJobs_72(ApplicationDao jobsDao) {
        if (upgradeFromVersion <= 7.02) {
            try {
                jobsDao.updateJobsTable_72_1();
                LOGGER.info("Updated Jobs table 72 1");
            } catch (Exception ex) {
                LOGGER.warn("Cannot update table, " + ex.getMessage());
            }
            try {
                jobsDao.updateJobsTable_72_2();
                LOGGER.info("Updated Jobs table 72 2");
            } catch (Exception ex) {
                LOGGER.warn("Cannot update table, " + ex.getMessage());
            }
        }
    }

    private void upgradeClients_72() {
        if (upgradeFromVersion <= 7.02) {

            // A failure of this first step is dropped without a log entry. The later steps log a
            // warning instead.
            try {
                clientMatterDao.updateClients_72_1();
                LOGGER.info("Updated Clients table 72 1");
            } catch (Exception e) {}

            try {
                clientMatterDao.updateClients_72_2();
                LOGGER.info("Updated Clients table 72 2");
            } catch (Exception ex) {
                LOGGER.warn("Cannot update table, " + ex.getMessage());
            }

            try {
                clientMatterDao.updateClients_72_3();
                LOGGER.info("Updated Clients table 72 3");
            } catch (Exception ex) {
                LOGGER.warn("Cannot update table, " + ex.getMessage());
            }

            try {
                clientMatterDao.updateClients_72_4();
                LOGGER.info("Updated Clients table 72 4");
            } catch (Exception ex) {
                LOGGER.warn("Cannot update table, " + ex.getMessage());
            }

            try {
                clientMatterDao.updateClients_72_5();
                LOGGER.info("Updated Clients table 72 5");
            } catch (Exception ex) {
                LOGGER.warn("Cannot update table, " + ex.getMessage());
            }

        }
    }

    /**
     * The 8.2 client change runs after the 7.2 ones, as ordered in initializeClientTables.
     */
    private void upgradeClients_82() {
        if (upgradeFromVersion < 8.02) {
            try {
                clientMatterDao.updateClients_82_1();
                LOGGER.info("Updated Clients table 82 1");
            } catch (Exception ex) {
                LOGGER.warn("Cannot update table, " + ex.getMessage());
            }
        }
    }

    /**
     * The Matters table gets its seven 7.2 steps in order. Each failure is logged and the rest
     * still run.
     */
    private void upgradeMatters_72() {
        if (upgradeFromVersion <= 7.02) {
            try {
                clientMatterDao.updateMatters_72_1();
                LOGGER.info("Updated Matters table 72 1");
            } catch (Exception ex) {
                LOGGER.warn("Cannot update table, " + ex.getMessage());
            }
            try {
                clientMatterDao.updateMatters_72_2();
                LOGGER.info("Updated Matters table 72 2");
            } catch (Exception ex) {
                LOGGER.warn("Cannot update table, " + ex.getMessage());
            }
            try {
                clientMatterDao.updateMatters_72_3();
                LOGGER.info("Updated Matters table 72 3");
            } catch (Exception ex) {
                LOGGER.warn("Cannot update table, " + ex.getMessage());
            }
            try {
                clientMatterDao.updateMatters_72_4();
                LOGGER.info("Updated Matters table 72 4");
            } catch (Exception ex) {
                LOGGER.warn("Cannot update table, " + ex.getMessage());
            }
            try {
                clientMatterDao.updateMatters_72_5();
                LOGGER.info("Updated Matters table 72 5");
            } catch (Exception ex) {
                LOGGER.warn("Cannot update table, " + ex.getMessage());
            }
            try {
                clientMatterDao.updateMatters_72_6();
                LOGGER.info("Updated Matters table 72 6");
            } catch (Exception ex) {
                LOGGER.warn("Cannot update table, " + ex.getMessage());
            }
            try {
                clientMatterDao.updateMatters_72_7();
                LOGGER.info("Updated Matters table 72 7");
            } catch (Exception ex) {
                LOGGER.warn("Cannot update table, " + ex.getMessage());
            }

        }
    }

    /**
     * Runs for stored versions below 8.2, such as 8.1, which gives 8.01.
     */
    private void upgradeMatters_82() {
        if (upgradeFromVersion < 8.02) {
            try {
                clientMatterDao.updateMatters_82_1();
                LOGGER.info("Updated Matters table 82 1");
            } catch (Exception ex) {
                LOGGER.warn("Cannot update table, " + ex.getMessage());
            }
        }
    }


    /**
     * The client-pool changes for 7.2 use the clientMatterDao field, like the clients and matters
     * steps.
     */
    private void upgradeClientPools_72() {
        if (upgradeFromVersion <= 7.02) {
            try {
                clientMatterDao.updateClientPools_72_1();
                LOGGER.info("Updated ClientPools table 72 1");
            } catch (Exception ex) {
                LOGGER.warn("Cannot update table, " + ex.getMessage());
            }
            try {
                clientMatterDao.updateClientPools_72_2();
                LOGGER.info("Updated ClientPools table 72 2");
            } catch (Exception ex) {
                LOGGER.warn("Cannot update table, " + ex.getMessage());
            }
        }
    }

    /**
     * Runs for stored versions below 8.2, after upgradeClientPools_72 in initializeClientTables.
     */
    private void upgradeClientPools_82() {
        if (upgradeFromVersion < 8.02) {
            try {
                clientMatterDao.updateClientPools_82_1();
                LOGGER.info("Updated ClientPools table 82 1");
            } catch (Exception ex) {
                LOGGER.warn("Cannot update table, " + ex.getMessage());
            }
        }
    }

    /**
     * Called at the end of initializeLibraryTables, after the workflow tables exist, and acts on
     * libraryDao.
     */
    private void upgradeWorkflow_72() {
        if (upgradeFromVersion <= 7.02) {
            try {
                libraryDao.updateWorkflow_72_1();
                LOGGER.info("Updated Workflow table 72 1");
            } catch (Exception ex) {
                LOGGER.warn("Cannot update table, " + ex.getMessage());
            }
            try {
                libraryDao.updateWorkflow_72_2();
                LOGGER.info("Updated Workflow table 72 2");
            } catch (Exception ex) {
                LOGGER.warn("Cannot update table, " + ex.getMessage());
            }
        }
    }

    /**
     * Reads every library and then every workflow from applicationInitDao, which the caller has
     * checked is non-null, and bulk-inserts each list into the given DAO. An empty list is passed
     * on as is.
     */
    private void applyLibraryWorkflowInitSettings(ApplicationDao applicationDao) {
        LOGGER.info("Applying initLibraries");
        List<WorkflowLibrary> initLibraries = applicationInitDao.getLibraries();
        LOGGER.info("Read " + initLibraries.size() + " records");
        applicationDao.addLibraries(initLibraries);


        LOGGER.info("Applying initWorkflows");
        List<Workflow> initWorkflows = applicationInitDao.getWorkflows();
        LOGGER.info("Read " + initWorkflows.size() + " records");
        applicationDao.addLibraryWorkflows(initWorkflows);
    }

    /**
     * Copies all clients and then all matters from the init store into the freshly created client
     * tables. Clients are inserted first.
     */
    private void applyClientMatterInitSettings(ApplicationDao applicationDao) {
        LOGGER.info("Applying initClients");
        List<Client> initClients = applicationInitDao.getClients();
        LOGGER.info("Read " + initClients.size() + " records");
        applicationDao.addClients(initClients);

        LOGGER.info("Applying initMatters");
        List<Matter> initMatters = applicationInitDao.getMatters();
        LOGGER.info("Read " + initMatters.size() + " records");
        applicationDao.addMatters(initMatters);
    }

    /**
     * Called only when the application store's Settings table was created on this start, not when
     * the UserSettings table itself was created.
     */
    private void applyUserSettingsInitSettings(ApplicationDao applicationDao) {
        LOGGER.info("Applying initUserSettings");
        List<UserSettingLineModel> initUserSettings = applicationInitDao.getUsersSettings();
        LOGGER.info("Read " + initUserSettings.size() + " records");
        applicationDao.addUserSettings(initUserSettings);
    }

    /**
     * Seeds a freshly created application store from the init store: settings, then execution
     * profiles, resource pools with their engine links, and servers.
     */
    private void applyConfigurationInitSettings(ApplicationDao applicationDao) {
        LOGGER.info("Applying initSettings");
        List<SettingModel> initSettings = applicationInitDao.getUserSettings();
        LOGGER.info("Read " + initSettings.size() + " records");
        applicationDao.addSettings(initSettings);

        LOGGER.info("Applying initExecutionProfiles");
        List<ExecutionProfileModel> initExecutionProfiles = applicationInitDao.getExecutionProfilesNoSchedulerUrl();
        LOGGER.info("Read " + initExecutionProfiles.size() + " records");
        applicationDao.addExecutionProfiles(initExecutionProfiles);
        // Once any profile is seeded, initExecutionProfilePersistenceCreated is cleared even if
        // the ExecutionProfiles table was created this start. With zero profiles, the flag keeps
        // the value set during table creation.
        if (initExecutionProfiles.size() > 0) {
            initExecutionProfilePersistenceCreated = false;
        }

        LOGGER.info("Applying initResourcePools");
        List<ResourcePoolModel> initResourcePools = applicationInitDao.getResourcePools();
        LOGGER.info("Read " + initResourcePools.size() + " records");
        applicationDao.addResourcePools(initResourcePools);
        // Engine links are copied for each pool with one insert per engine id. A pool with no
        // engines adds nothing.
        for (ResourcePoolModel initResourcePool : initResourcePools) {
            Set<String> engineIds = applicationInitDao.getEnginesIdsWithResourcePoolId(initResourcePool.getId());
            LOGGER.info("Read " + engineIds.size() + " engine records");
            for (String engineId : engineIds) {
                applicationDao.addResourcePoolIdEngineId(initResourcePool.getId(), engineId);
            }
        }

        // Servers are seeded last, after the pools and their engine links.
        LOGGER.info("Applying initServers");
        List<Server> initServers = applicationInitDao.getServers();
        LOGGER.info("Read " + initServers.size() + " records");
        applicationDao.addServers(initServers);
    }

    /**
     * Sets databaseVersion and upgradeFromVersion, refuses a database that is too old or too new,
     * creates any missing configuration tables, and seeds them when Settings was new. Settings is
     * probed first because the stored version is read through the settings resource.
     */
    private void initializeConfigurationTables(ApplicationDao applicationDao) throws VersionMismatchException {
        initSettingsPersistenceCreated = false;
        // A failing read of the settings is taken to mean there is no Settings table, so a new
        // database is assumed.
        try {
            applicationDao.getUserSettings();
        } catch (StatementException e) {
            LOGGER.info("Creating new Settings table");
            applicationDao.createSettingsTable();
            // A new database is stamped with the running version, so databaseVersion equals it and
            // updateDabaseVersion later finds nothing newer.
            String databaseVersionString = VersionResources.getVersion();
            databaseVersion = new Version(databaseVersionString);
            schedulerApplication.getSettingsResource().setDatabaseVersion(VersionResources.getVersion());
            initSettingsPersistenceCreated = true;
            // A newly created database needs no upgrade, so every upgrade gated on
            // upgradeFromVersion is skipped
            upgradeFromVersion = Double.POSITIVE_INFINITY;
            LOGGER.info("Setting upgrade version " + upgradeFromVersion + " due to database being created");
        }

        // The version checks run only for a database that existed before this start.
        if (!initSettingsPersistenceCreated) {
            // A failed read is logged as a warning and then handled like a missing value.
            String databaseVersionString = null;
            try {
                databaseVersionString = schedulerApplication.getSettingsResource().getDatabaseVersion();
                LOGGER.info("Database version is " + databaseVersionString);
            } catch (Exception ex) {
                LOGGER.warn("Cannot get database version");
            }

            // A missing version is taken as 1.0.0 and then faces the same checks. With major 1 and
            // a revision other than "default", it fails the too-old check below.
            if (databaseVersionString == null) {
                databaseVersionString = "1.0.0";
                LOGGER.info("Implying default database version " + databaseVersionString);
            }

            databaseVersion = new Version(databaseVersionString);
            Version automateVersion = new Version(VersionResources.getVersion());

            // Dividing by 100. keeps the arithmetic in double, whereas integer division would drop
            // the minor part. Example: a stored 8.2.x gives 8 + 2 / 100. = 8.02.
            upgradeFromVersion = databaseVersion.getMajor() + databaseVersion.getMinor() / 100.;
            LOGGER.info("Setting upgrade version " + upgradeFromVersion + " from database version " + databaseVersion);

            // Refuses majors 1 to 5. A major of 0 or a revision of "default" bypasses the check.
            // Example: a stored 5.3.0 is refused, with a message naming 7.2.0 and the running
            // version.
            if (databaseVersion.getMajor() != 0 && !databaseVersion.getRevision().equals("default") && databaseVersion.getMajor() < 6) {
                String automateVersionString = automateVersion.getMajor() + "." + automateVersion.getMinor() + "." + automateVersion.getRevision();
                InternationalizationUtils iu = InternationalizationUtils.getInstance("SchedulerText");
                throw new VersionMismatchException(iu.getFormattedString("Product.DatabaseVersionTooOld.Error", new Object[]{databaseVersionString, "7.2.0", automateVersionString}));
            }

            // Only major and minor are compared, so a newer patch is accepted. A stored 9.0.5
            // under a running 9.0.1 passes, while 9.1.0 under 9.0.x is refused. The check is
            // skipped when the running major is 0 or its revision is "default".
            if (automateVersion.getMajor() != 0 && !automateVersion.getRevision().equals("default") && (databaseVersion.getMajor() > automateVersion.getMajor() || (databaseVersion.getMajor() == automateVersion.getMajor() && databaseVersion.getMinor() > automateVersion.getMinor()))) {
                String databaseMajorMinorVersion = databaseVersion.getMajor() + "." + databaseVersion.getMinor();
                InternationalizationUtils iu = InternationalizationUtils.getInstance("SchedulerText");
                throw new VersionMismatchException(iu.getFormattedString("Product.DatabaseVersionTooNew.Error", new Object[]{databaseVersionString, databaseMajorMinorVersion + ".x"}));
            }
        }

        // From here each table is probed and created independently. Both version checks have
        // already passed or thrown.
        try {
            applicationDao.getIds();
        } catch (StatementException e) {
            LOGGER.info("Creating new Services table");
            applicationDao.createServicesTable();
        }

        try {
            applicationDao.testServersTable("");
        } catch (StatementException e) {
            LOGGER.info("Creating new Servers table");
            applicationDao.createServersTable();
        }

        try {
            applicationDao.testResourcePoolTable("");
        } catch (StatementException e) {
            LOGGER.info("Creating new ResourcePools table");
            applicationDao.createResourcePoolsTable();
        }

        try {
            applicationDao.getEnginesIdsWithResourcePoolId("");
        } catch (StatementException e) {
            LOGGER.info("Creating new ResourcePoolsEngines table");
            applicationDao.createResourcePoolsEnginesTable();
            applicationDao.createResourcePoolsEnginesEngineIdIndex();
        }

        try {
            applicationDao.getRemoteEnginesIdsWithResourcePoolId("");
        } catch (StatementException e) {
            LOGGER.info("Creating new ResourcePoolsRemoteEngines table");
            applicationDao.createResourcePoolsRemoteEnginesTable();
            applicationDao.createResourcePoolsRemoteEnginesEngineIdIndex();
        }

        try {
            applicationDao.testNuixLicenceSourceTable("");
        } catch (StatementException e) {
            LOGGER.info("Creating new NuixLicenceSource table");
            applicationDao.createNuixLicenceSourcesTable();
        }

        // The flag is reset before the probe, so it reports only this call.
        initFileLibraryPersistenceCreated = false;
        try {
            applicationDao.testFileLibrariesTable("");
        } catch (StatementException e) {
            LOGGER.info("Creating new FileLibraries table");
            applicationDao.createFileLibraryTable();
            applicationDao.createFileLibraryIdIndex();
            initFileLibraryPersistenceCreated = true;
        }

        try {
            applicationDao.testFileLibraryFilesTable("");
        } catch (StatementException e) {
            LOGGER.info("Creating new FileLibrariesFiles table");
            applicationDao.createFileLibraryFilesTable();
            applicationDao.createLibraryFileIdIndex();
            applicationDao.createLibraryFileLibraryIdIndex();
        }

        // Reset before the probe. applyConfigurationInitSettings may clear it again later if it
        // seeds profiles.
        initExecutionProfilePersistenceCreated = false;
        try {
            applicationDao.testExecutionProfileTable("");
        } catch (StatementException e) {
            LOGGER.info("Creating new ExecutionProfiles table");
            applicationDao.createExecutionProfilesTable();
            initExecutionProfilePersistenceCreated = true;
        }

        try {
            applicationDao.testNotificationRulesTable("");
        } catch (StatementException e) {
            LOGGER.info("Creating new NotificationRules table");
            applicationDao.createNotificationRulesTable();
        }
        try {
            applicationDao.testUserDataDirTable("");
        } catch (StatementException e) {
            LOGGER.info("Creating new UserDataDir table");
            applicationDao.createUserDataDirTable();
        }

        try {
            applicationDao.testNetworkConfigurationTable("");
        } catch (StatementException e) {
            LOGGER.info("Creating new NetworkConfiguration table");
            applicationDao.createNetworkConfigurationTable();
        }

        try {
            applicationDao.testRampivaLicenceTable("");
        } catch (StatementException e) {
            LOGGER.info("Creating new RampivaLicence table");
            applicationDao.createRampivaLicenceTable();
        }

        try {
            applicationDao.testRampivaSessionEventsTable("");
        } catch (StatementException e) {
            LOGGER.info("Creating new RampivaSession table");
            applicationDao.createAutomateSessionTable();
            applicationDao.createRampivaSessionTableTimestampIndex();
        }

        try {
            applicationDao.testAutomateUtilizationRecordTable("");
        } catch (StatementException e) {
            LOGGER.info("Creating new AutomateUtilization table");
            applicationDao.createAutomateUtilizationTable();
            applicationDao.createAutomateUtilizationTableTimestampIndex();
        }

        try {
            applicationDao.testAutomateConsumptionRecordTable("");
        } catch (StatementException e) {
            LOGGER.info("Creating new AutomateCache table");
            applicationDao.createAutomateConsumptionTable();
        }

        try {
            applicationDao.testDataRepositoriesTable("");
        } catch (StatementException e) {
            LOGGER.info("Creating new DataRepositories table");
            applicationDao.createDataRepositoriesTable();
        }

        try {
            applicationDao.testDatasetTable("");
        } catch (StatementException e) {
            LOGGER.info("Creating new Datasets table");
            applicationDao.createDatasetsTable();
            applicationDao.createDatasetsMatterIdIndex();
        }

        try {
            applicationDao.testUserServicesTable("");
        } catch (StatementException e) {
            LOGGER.info("Creating new UserServices table");
            applicationDao.createUserServicesTable();
        }

        // Sets smtpEmailsTableCreated on both branches. upgradeConfiguration_84, called after this
        // method, depends on it.
        try {
            applicationDao.testSmtpEmailsTable("");
            smtpEmailsTableCreated = false;
        } catch (StatementException e) {
            LOGGER.info("Creating new SmtpEmails table");
            applicationDao.createSmtpEmailTable();
            applicationDao.createSmtpEmailsSmtpServerIdInitiatorIdIndex();
            smtpEmailsTableCreated = true;
        }

        try {
            applicationDao.testLocksTable("");
        } catch (StatementException e) {
            LOGGER.info("Creating new Lock table");
            applicationDao.createLockTable();
        }

        try {
            applicationDao.testApiKeysTable("");
        } catch (StatementException e) {
            LOGGER.info("Creating new ApiKeys table");
            applicationDao.createApiKeyTable();
        }

        try {
            applicationDao.testWebhookRegistrationsTable("");
        } catch (StatementException e) {
            LOGGER.info("Creating new WebhookRegistrations table");
            applicationDao.createWebhookRegistrationTable();
        }

        // The notice-templates flag is set on both branches and is read through
        // getInitNoticeTemplatesPersistenceCreated.
        try {
            applicationDao.testNoticeTemplatesTable("");
            initNoticeTemplatesPersistenceCreated = false;
        } catch (StatementException e) {
            LOGGER.info("Creating new NoticeTemplates table");
            applicationDao.createNoticeTemplatesTable();
            initNoticeTemplatesPersistenceCreated = true;
        }

        try {
            applicationDao.testNoticesTable("");
        } catch (StatementException e) {
            LOGGER.info("Creating new Notices table");
            applicationDao.createNoticesTable();
            applicationDao.createNoticesLegalHoldIdIndex();
        }

        try {
            applicationDao.testNoticeEventsTable("");
        } catch (StatementException e) {
            LOGGER.info("Creating new NoticeEvents table");
            applicationDao.createNoticeEventsTable();
            applicationDao.createNoticeEventsNoticeIdUserIdIndex();
            applicationDao.createNoticeEventsUserIdIndex();
        }

        try {
            applicationDao.testNoticeCommentsTable("");
        } catch (StatementException e) {
            LOGGER.info("Creating new NoticeComments table");
            applicationDao.createNoticeCommentsTable();
            applicationDao.createNoticeCommentsNoticeEventIdIndex();
        }

        try {
            applicationDao.testLegalHoldsTable("");
        } catch (StatementException e) {
            LOGGER.info("Creating new LegalHolds table");
            applicationDao.createLegalHoldsTable();
        }

        try {
            applicationDao.testLegalHoldParticipationsTable("");
        } catch (StatementException e) {
            LOGGER.info("Creating new LegalHoldParticipations table");
            applicationDao.createLegalHoldParticipationsTable();
            applicationDao.createLegalHoldParticipationsLegalHoldIdRoleIndex();
            applicationDao.createLegalHoldParticipationsUserIdRoleIndex();
        }

        // This reverses the usual probe. If the CollectionEvents table is found, it is dropped. A
        // failing probe means the table is already gone, and nothing happens.
        try {
            applicationDao.testCollectionEventsTable("");
            LOGGER.info("Dropping CollectionEvents table");
            applicationDao.dropCollectionEventsTable();
        } catch (StatementException e) {
        }

        // The trigger-configuration events table and its three indexes are created together.
        try {
            applicationDao.testTriggerConfigurationEvents("");
        } catch (StatementException e) {
            LOGGER.info("Creating new Legal Hold Trigger Job Events table");
            applicationDao.createTriggerConfigurationEventsTable();
            applicationDao.createTriggerConfigurationEventIdIndex();
            applicationDao.createTriggerConfigurationEventLegalHoldIdIndex();
            applicationDao.createTriggerConfigurationEventTriggerConfigurationIdIndex();
        }

        try {
            applicationDao.testUserCommentsTable("");
        } catch (StatementException e) {
            LOGGER.info("Creating new UserComments table");
            applicationDao.createUserCommentsTable();
            applicationDao.createUserCommentsObjectIdIndex();
        }

        try {
            applicationDao.testThirdPartyServicesTable("");
        } catch (StatementException e) {
            LOGGER.info("Creating new ThirdPartyServices table");
            applicationDao.createThirdPartyServicesTable();
        }

        try {
            applicationDao.testThirdPartyUserCredentialsTable("");
        } catch (StatementException e) {
            LOGGER.info("Creating new ThirdPartyUserCredentials table");
            applicationDao.createThirdPartyUserCredentialsTable();
            applicationDao.createThirdPartyUserCredentialsServiceIdUserIdIndex();
        }

        // Seeding runs last, after every table it writes to exists. It is gated on the Settings
        // table being new, not on the individual tables.
        if (initSettingsPersistenceCreated && applicationInitDao != null)
            applyConfigurationInitSettings(applicationDao);
    }

    /**
     * Creates the user tables in the users store and drops an old Computers table if one is found.
     */
    private void initializeUsersTables(ApplicationDao usersDao, ApplicationDao applicationDao) {
        try {
            usersDao.testUsersTable("");
        } catch (StatementException e) {
            LOGGER.info("Creating new Users table");
            usersDao.createUsersTable();
            usersDao.createUserUserServiceIdIndex();
        }

        // This uses the same reverse probe as CollectionEvents. A found table is dropped, and a
        // missing one is left alone.
        try {
            usersDao.testComputersTable("");
            LOGGER.info("Dropping computers table");
            usersDao.dropComputersTable();
        } catch (StatementException e) {
        }

        // UserServiceObjects and its service-id and type index are created together.
        try {
            usersDao.testUserServiceObjectsTable("");
        } catch (StatementException e) {
            LOGGER.info("Creating new UserServiceObjects table");
            usersDao.createUserServiceObjectsTable();
            usersDao.createUserServiceObjectUserServiceIdTypeIndex();
        }
    }

    /**
     * Applies the 7.2 user change for stored versions of 7.2 or lower. A failure only logs a
     * warning.
     */
    private void upgradeUsersComputers_72() {
        if (upgradeFromVersion <= 7.02) {
            try {
                usersDao.updateUsersTable_72_1();
                LOGGER.info("Updated Users table 72 1");
            } catch (Exception ex) {
                LOGGER.warn("Cannot update table, " + ex.getMessage());
            }
        }
    }

    /**
     * Gated on databaseVersion at or below 8.1.5 by Version.compareTo. When users have their own
     * store, users still held in an application-store Users table are copied across. Any failure
     * is rethrown and stops startup.
     */
    private void upgradeUsers_815() {
        if (databaseVersion != null && databaseVersion.compareTo(new Version(8, 1, "5")) <= 0) {
            try {
                // This is a reference comparison. When the users store is unified, both fields
                // hold the same object and there is nothing to copy.
                if (applicationDao != usersDao) {
                    boolean applicationsTableExists = false;
                    // Probes the application store's Users table. If it is missing, there are no
                    // users to copy.
                    try {
                        applicationDao.testUsersTable("");
                        applicationsTableExists = true;
                    } catch (StatementException e) {
                    }

                    if (applicationsTableExists) {
                        // Copy users from the application store to the separate users store
                        List<UserAccount> existingUsers = applicationDao.getUsers();
                        usersDao.addOrUpdateUsers(existingUsers);
                    }
                }
                LOGGER.info("Migrated users table 81");
            } catch (Exception ex) {
                throw new RuntimeException("Cannot migrate Users table", ex);
            }
        }
    }

    /**
     * Creates the UserSettings table in the user-settings store and seeds it when the application
     * Settings table is new.
     */
    private void initializeUserSettingsTables(ApplicationDao applicationDao) {
        try {
            applicationDao.getUserSettings("");
        } catch (StatementException e) {
            LOGGER.info("Creating new UserSettings table");
            applicationDao.createUserSettingsTable();
        }

        // Uses the flag set by initializeConfigurationTables, which has already run, so user
        // settings are seeded only together with a new application store.
        if (initSettingsPersistenceCreated && applicationInitDao != null)
            applyUserSettingsInitSettings(applicationDao);

    }

    /**
     * Builds the application-side DAOs in a fixed order: the optional init store, then the
     * application store with its upgrades, then the users, jobs, jobs archive, user settings,
     * audit, security, library and client stores. It then records the new version. A
     * VersionMismatchException from the application store stops the method before any other store
     * is opened.
     */
    public void initializeApplicationDaos() throws VersionMismatchException {
        JdbiFactory factory = new JdbiFactory();

        // The init store is optional. Without it, applicationInitDao stays null and nothing is
        // seeded.
        DataSourceFactory applicationInitStore = configuration.getEffectiveApplicationInitStore();
        if (applicationInitStore != null) {
            Jdbi jdbiApplicationInit = factory.build(environment, applicationInitStore, "applicationInitStore");
            // The SQL locator is applied to every Jdbi built here before onDemand creates its DAO.
            SqlUtils.getInstance().buildSqlLocator(jdbiApplicationInit);
            LOGGER.info("Initializing Application Init store " + applicationInitStore.getUrl());
            // onDemand gives a DAO that obtains a Jdbi handle for each call, so one instance can
            // be kept in a field and shared.
            applicationInitDao = jdbiApplicationInit.onDemand(ApplicationDao.class);
        }

        // The application store is required, and its URL is the reference that every later store
        // is compared against.
        DataSourceFactory applicationConfigurationStore = configuration.getEffectiveSchedulerConfigurationStore();
        Jdbi jdbiApplication = factory.build(environment, applicationConfigurationStore, "applicationStore");
        SqlUtils.getInstance().buildSqlLocator(jdbiApplication);
        LOGGER.info("Initializing Application store " + applicationConfigurationStore.getUrl());
        applicationDao = jdbiApplication.onDemand(ApplicationDao.class);
        initializeConfigurationTables(applicationDao);
        // The upgrades run after the configuration tables exist and upgradeFromVersion is set, in
        // ascending version order.
        upgradeConfiguration_72();
        upgradeConfiguration_74();
        upgradeConfiguration_82();
        upgradeConfiguration_84();
        upgradeConfiguration_90();


        DataSourceFactory usersStore = configuration.getEffectiveUsersStore();
        // Stores are unified by exact URL string equality, so two different strings for the same
        // database give separate DAOs and data sources. getUrl is called with no null check, so
        // this store must be configured.
        if (usersStore.getUrl().equals(applicationConfigurationStore.getUrl())) {
            LOGGER.info("Using Users store unified with Application store");
            usersDao = applicationDao;
        } else {
            LOGGER.info("Initializing Users store " + usersStore.getUrl());
            // Each separate Jdbi gets its own name, which the Dropwizard JdbiFactory uses for the
            // data source's metrics and health check.
            Jdbi jdbiStandalone = factory.build(environment, usersStore, "usersStore");
            SqlUtils.getInstance().buildSqlLocator(jdbiStandalone);
            usersDao = jdbiStandalone.onDemand(ApplicationDao.class);
        }
        // The users, audit, library and client upgrade methods read the DAO fields, not the
        // parameters. Each field must be assigned before its initialize call.
        initializeUsersTables(usersDao, applicationDao);
        upgradeUsersComputers_72();
        upgradeUsers_815();

        DataSourceFactory jobsStore = configuration.getEffectiveJobsStore();
        if (jobsStore.getUrl().equals(applicationConfigurationStore.getUrl())) {
            LOGGER.info("Using Jobs store unified with Application store");
            jobsDao = applicationDao;
        } else {
            LOGGER.info("Initializing Jobs store " + jobsStore.getUrl());
            Jdbi jdbiStandalone = factory.build(environment, jobsStore, "jobsStore");
            SqlUtils.getInstance().buildSqlLocator(jdbiStandalone);
            jobsDao = jdbiStandalone.onDemand(ApplicationDao.class);
        }
        // With archive false, the schedule tables go to the live jobs store.
        initializeJobsTables(jobsDao, false);

        DataSourceFactory jobsArchiveStore = configuration.getEffectiveJobsArchiveStore();
        if (jobsArchiveStore.getUrl().equals(applicationConfigurationStore.getUrl())) {
            LOGGER.info("Using JobsArchive store unified with Application store");
            jobsArchiveDao = applicationDao;
        } else {
            LOGGER.info("Initializing JobsArchive store " + jobsArchiveStore.getUrl());
            Jdbi jdbiStandalone = factory.build(environment, jobsArchiveStore, "jobsArchiveStore");
            SqlUtils.getInstance().buildSqlLocator(jdbiStandalone);
            jobsArchiveDao = jdbiStandalone.onDemand(ApplicationDao.class);
        }
        // With archive true, the schedule tables are skipped for the archive store.
        initializeJobsTables(jobsArchiveDao, true);

        DataSourceFactory userSettingsStore = configuration.getEffectiveUserSettingsStore();
        if (userSettingsStore.getUrl().equals(applicationConfigurationStore.getUrl())) {
            LOGGER.info("Using UserSettings store unified with Application store");
            userSettingsDao = applicationDao;
        } else {
            LOGGER.info("Initializing UserSettings store " + userSettingsStore.getUrl());
            Jdbi jdbiStandalone = factory.build(environment, userSettingsStore, "userSettingsStore");
            SqlUtils.getInstance().buildSqlLocator(jdbiStandalone);
            userSettingsDao = jdbiStandalone.onDemand(ApplicationDao.class);
        }
        // Runs after initializeConfigurationTables, so initSettingsPersistenceCreated is already
        // known when the seeding decision is made.
        initializeUserSettingsTables(userSettingsDao);

        DataSourceFactory auditStore = configuration.getEffectiveAuditStore();
        if (auditStore.getUrl().equals(applicationConfigurationStore.getUrl())) {
            LOGGER.info("Using Audit store unified with Application store");
            auditDao = applicationDao;
        } else {
            LOGGER.info("Initializing Audit store " + auditStore.getUrl());
            Jdbi jdbiStandalone = factory.build(environment, auditStore, "auditStore");
            SqlUtils.getInstance().buildSqlLocator(jdbiStandalone);
            auditDao = jdbiStandalone.onDemand(ApplicationDao.class);
        }
        // The audit store is set up after the configuration upgrades, so upgradeFromVersion is
        // final when upgradeAudit_72 runs.
        initializeAuditTables(auditDao);

        DataSourceFactory securityStore = configuration.getEffectiveSecurityStore();
        if (securityStore.getUrl().equals(applicationConfigurationStore.getUrl())) {
            LOGGER.info("Using Security store unified with Application store");
            securityDao = applicationDao;
        } else {
            LOGGER.info("Initializing Security store " + securityStore.getUrl());
            Jdbi jdbiStandalone = factory.build(environment, securityStore, "securityStore");
            SqlUtils.getInstance().buildSqlLocator(jdbiStandalone);
            securityDao = jdbiStandalone.onDemand(ApplicationDao.class);
        }
        initializeSecurityTables(securityDao);

        DataSourceFactory libraryStore = configuration.getEffectiveLibraryStore();
        if (libraryStore.getUrl().equals(applicationConfigurationStore.getUrl())) {
            LOGGER.info("Using Library store unified with Application store");
            libraryDao = applicationDao;
        } else {
            LOGGER.info("Initializing Library store " + libraryStore.getUrl());
            Jdbi jdbiStandalone = factory.build(environment, libraryStore, "libraryStore");
            SqlUtils.getInstance().buildSqlLocator(jdbiStandalone);
            libraryDao = jdbiStandalone.onDemand(ApplicationDao.class);
        }
        initializeLibraryTables(libraryDao);

        DataSourceFactory clientStore = configuration.getEffectiveClientMatterStore();
        if (clientStore.getUrl().equals(applicationConfigurationStore.getUrl())) {
            LOGGER.info("Using Client store unified with Application store");
            clientMatterDao = applicationDao;
        } else {
            LOGGER.info("Initializing Client store " + clientStore.getUrl());
            Jdbi jdbiStandalone = factory.build(environment, clientStore, "clientStore");
            SqlUtils.getInstance().buildSqlLocator(jdbiStandalone);
            clientMatterDao = jdbiStandalone.onDemand(ApplicationDao.class);
        }
        initializeClientTables(clientMatterDao);

        // Track an updated database version after everything is upgraded
        updateDabaseVersion();
    }

    /**
     * Writes the running version to the settings only when Version.compareTo ranks it above
     * databaseVersion. Otherwise it only logs. A database with a newer patch level passes the
     * earlier checks and would end up in the else branch if compareTo ranks it higher.
     */
    private void updateDabaseVersion() {
        Version automateVersion = new Version(VersionResources.getVersion());
        // For a new database, databaseVersion was set to the running version, so the comparison
        // gives 0 and nothing is written.
        if (automateVersion.compareTo(databaseVersion) > 0) {
            LOGGER.info("Tracking updated database version " + automateVersion);
            schedulerApplication.getSettingsResource().setDatabaseVersion(automateVersion.toString());
        } else {
            LOGGER.info("Running Automate " + automateVersion + " on same database version " + databaseVersion);
        }
    }

    /**
     * Builds a logging DAO on its own pooled data source, creates the logging tables if they are
     * missing, and returns the data source with the DAO. It can be called for several logging
     * stores, and only a call with activeDao true replaces the loggingDao field.
     */
    public LoggingDataSourceDetails initializeLoggingDao(DataSourceFactory loggingStore,
                                                         String name,
                                                         boolean activeDao) throws SQLException {
        // The data source is built directly from the factory rather than through JdbiFactory, and
        // nothing here registers it with the environment lifecycle. The caller gets it back in
        // LoggingDataSourceDetails. The cast expects the factory to build a pooled source.
        ManagedPooledDataSource managedDataSource =
                (ManagedPooledDataSource) loggingStore.build(environment.metrics(), name);
        Jdbi jdbiLogging = Jdbi.create(managedDataSource);
        // Jdbi.create does not install SQL object support, so the plugin is needed for onDemand to
        // build the LoggingDao interface.
        jdbiLogging.installPlugin(new SqlObjectPlugin());
        SqlUtils.getInstance().buildSqlLocator(jdbiLogging);
        LOGGER.info("Initializing Logging store " + loggingStore.getUrl());
        LoggingDao loggingDao = jdbiLogging.onDemand(LoggingDao.class);
        // The connection check comes first, so an unreachable store fails here, before a probe
        // failure could be read as a missing table.
        loggingDao.checkConnection();

        try {
            loggingDao.checkLogsTable();
        } catch (StatementException e) {
            LOGGER.info("Creating new Logging table");
            loggingDao.createLogsTable();
            loggingDao.createLogIdDateIndex();
            loggingDao.createLogDateIndex();
            loggingDao.createLogIdComponentIndex();
        }
        // Runs between the log table and the history tables, against the loggingDao field rather
        // than the local DAO.
        upgradeLogs_72();


        try {
            loggingDao.getComponentHistoryIds();
        } catch (StatementException e) {
            LOGGER.info("Creating new ComponentHistory table");
            loggingDao.createComponentHistoryTable();
            loggingDao.createComponentHistoryIdIndex();
            loggingDao.createComponentHistoryIdTypeIndex();
            loggingDao.createComponentHistoryIdVersionIndex();
        }

        try {
            loggingDao.getJobHistoryIds();
        } catch (StatementException e) {
            LOGGER.info("Creating new JobHistory table");
            loggingDao.createJobHistoryTable();
            loggingDao.createJobHistoryIdIndex();
        }

        // Only the active store replaces the field. An inactive DAO is reachable only through the
        // returned details.
        if (activeDao)
            this.loggingDao = loggingDao;

        return new LoggingDataSourceDetails(managedDataSource, loggingDao);
    }

    /**
     * Sets up the utilization store: creates missing tables, tries some column updates on every
     * start, migrates the Activity table when its new layout is absent, and ends with the
     * parameter cleanup. The migration reads the application's licence and user resources, so
     * those must be ready.
     */
    public void initializeUtilizationDaos() {

        JdbiFactory factory = new JdbiFactory();

        DataSourceFactory utilizationStore = configuration.getEffectiveUtilizationStore();
        Jdbi jdbiUtilization = factory.build(environment, utilizationStore, "utilizationStore");
        SqlUtils.getInstance().buildSqlLocator(jdbiUtilization);
        LOGGER.info("Initializing Utilization store " + utilizationStore.getUrl());
        // This DAO is always built on its own store, with no comparison to the application store
        // URL.
        utilizationDao = jdbiUtilization.onDemand(UtilizationDao.class);

        // Created on every call, independent of the store, before any table work.
        dummyUtilizationDao = new DummyUtilizationDao();

        // Checks the connection before any probe, so a dead store fails here instead of looking
        // like missing tables.
        utilizationDao.checkConnection();
        try {
            utilizationDao.testConsumption();
        } catch (StatementException e) {
            LOGGER.info("Creating new Consumptions table");
            utilizationDao.createConsumptionTable();
        }

        try {
            utilizationDao.getFirstOrganizationId();
        } catch (StatementException e) {
            LOGGER.info("Creating new Organization table");
            utilizationDao.createOrganizationTable();
        }
        try {
            utilizationDao.getFirstLicenseId();
        } catch (StatementException e) {
            LOGGER.info("Creating new License table");
            utilizationDao.createLicenseTable();
        }
        try {
            utilizationDao.getFirstClientId();
        } catch (StatementException e) {
            LOGGER.info("Creating new Client table");
            utilizationDao.createClientTable();
        }
        try {
            utilizationDao.getFirstUserName();
        } catch (StatementException e) {
            LOGGER.info("Creating new User table");
            utilizationDao.createUserTable();
        }
        try {
            utilizationDao.getFirstDataSetId();
        } catch (StatementException e) {
            LOGGER.info("Creating new DataSet table");
            utilizationDao.createDataSetTable();
        }
        // Tried on every start with no probe. A StatementException is ignored without logging, and
        // only success is logged. The Transfer, MimeTypeVolume, NuixCase, NuixCaseStat and
        // Operation updates below follow the same pattern.
        try {
            utilizationDao.updateDataSetTable1();
            LOGGER.info("Updated DataSet table schema 1");
        } catch (StatementException ex) {
        }

        try {
            utilizationDao.getFirstTransferId();
        } catch (StatementException e) {
            LOGGER.info("Creating new Transfer table");
            utilizationDao.createTransferTable();
        }

        try {
            utilizationDao.updateTransferTable1();
            LOGGER.info("Updated Transfer table schema 1");
        } catch (StatementException ex) {
        }

        try {
            utilizationDao.getFirstTransferVolumeId();
        } catch (StatementException e) {
            LOGGER.info("Creating new TransferVolume table");
            utilizationDao.createTransferVolumeTable();
        }

        try {
            utilizationDao.getFirstDataRepositoryId();
        } catch (StatementException e) {
            LOGGER.info("Creating new DataRepository table");
            utilizationDao.createDataRepositoryTable();
        }

        try {
            utilizationDao.getFirstEngineId();
        } catch (StatementException e) {
            LOGGER.info("Creating new Engine table");
            utilizationDao.createEngineTable();
        }

        try {
            utilizationDao.getFirstExecutionProfileId();
        } catch (StatementException e) {
            LOGGER.info("Creating new ExecutionProfile table");
            utilizationDao.createExecutionProfileTable();
        }

        try {
            utilizationDao.getFirstActivityUserId();
        } catch (StatementException e) {
            LOGGER.info("Creating new Activity table");
            utilizationDao.createActivityTable();
        }

        // Probes for the new Activity layout. When the probe fails, the old table is migrated in
        // order: schema updates, every row stamped with the licence id, old table renamed to 2_0,
        // new table created and refilled, job-setup activities added, then 2_0 dropped.
        try {
            utilizationDao.testActivityTable1();
        } catch (StatementException ex) {
            LOGGER.info("Updating Activities table schema");
            utilizationDao.updateActivityTable1();
            LOGGER.info("Updated Activity table schema 1");
            utilizationDao.updateActivityTable2();
            LOGGER.info("Updated Activity table schema 2");
            // All activities are held in memory across the rename and recreate. Each one gets the
            // same id, taken from the current licence info.
            List<Activity> activities = utilizationDao.getActivites();
            for (Activity activity : activities) {
                activity.setLicenseId(schedulerApplication.getLicenceUtils().getLicenceInfo().getId());
            }

            utilizationDao.renameActivityTableTo2_0();
            utilizationDao.createActivityTable();
            utilizationDao.addActivities(activities);
            LOGGER.info("Updated Activity table key");

            // We migrate Jobs setup into Activities
            List<Job> jobs = utilizationDao.getJobs();
            // Each job yields one JOB_SETUP activity keyed by job id, running from its submission
            // epoch to one unit later. Example: a submission at 1000 gives start 1000 and last
            // 1001.
            for (Job job : jobs) {
                ActivityDetails jobSetupActivity = new ActivityDetails();
                jobSetupActivity.setStartEpoch(job.getJobSubmissionEpoch());
                jobSetupActivity.setLastEpoch(job.getJobSubmissionEpoch() + 1L);
                jobSetupActivity.setMatterId(job.getMatterId());
                jobSetupActivity.setActivityType(ActivityType.JOB_SETUP);
                jobSetupActivity.setUserId(job.getJobSubmittedByUserId());
                jobSetupActivity.setActivityKey(job.getJobId());
                // Recorded through the user resource rather than directly with utilizationDao,
                // with the flag true for every migrated job.
                schedulerApplication.getUserResource().trackFinishedActivity(jobSetupActivity, true);
            }
            // The renamed copy is dropped only after the new table is refilled and every job
            // activity is recorded. An exception before this step propagates and leaves the 2_0
            // table in place.
            utilizationDao.dropActivity2_0Table();
            LOGGER.info("Created placeholder activities for Job setup");
        }

        // The Job table probe comes after the Activity migration, which reads jobs through
        // getJobs.
        try {
            utilizationDao.getFirstJobId();
        } catch (StatementException e) {
            LOGGER.info("Creating new Job table");
            utilizationDao.createJobTable();
        }

        try {
            utilizationDao.getFirstCollectionId();
        } catch (StatementException e) {
            LOGGER.info("Creating new Collection table");
            utilizationDao.createCollectionTable();
        }

        try {
            utilizationDao.getFirstCollectionTargetId();
        } catch (StatementException e) {
            LOGGER.info("Creating new CollectionTarget table");
            utilizationDao.createCollectionTargetTable();
        }

        try {
            utilizationDao.getFirstLegalHoldId();
        } catch (StatementException e) {
            LOGGER.info("Creating new LegalHold table");
            utilizationDao.createLegalHoldTable();
        }

        try {
            utilizationDao.getFirstNoticeId();
        } catch (StatementException e) {
            LOGGER.info("Creating new Notice table");
            utilizationDao.createNoticeTable();
        }

        try {
            utilizationDao.getFirstCustodianNoticeId();
        } catch (StatementException e) {
            LOGGER.info("Creating new CustodianNotice table");
            utilizationDao.createCustodianNoticeTable();
        }

        try {
            utilizationDao.getFirstCustodianActivityId();
        } catch (StatementException e) {
            LOGGER.info("Creating new CustodianActivity table");
            utilizationDao.createCustodianActivityTable();
        }

        try {
            utilizationDao.getFirstLibraryId();
        } catch (StatementException e) {
            LOGGER.info("Creating new Library table");
            utilizationDao.createLibraryTable();
        }

        try {
            utilizationDao.getFirstMatterId();
        } catch (StatementException e) {
            LOGGER.info("Creating new Matter table");
            utilizationDao.createMatterTable();
        }

        try {
            utilizationDao.getFirstMimeTypeId();
        } catch (StatementException e) {
            LOGGER.info("Creating new MimeType table");
            utilizationDao.createMimeTypeTable();
        }

        try {
            utilizationDao.getFirstMimeTypeVolumeId();
        } catch (StatementException e) {
            LOGGER.info("Creating new MimeTypeVolume table");
            utilizationDao.createMimeTypeVolumeTable();
        }

        // Like the other unprobed updates, this is attempted on every start, and a
        // StatementException is silently ignored.
        try {
            utilizationDao.updateMimeTypeVolume1();
            LOGGER.info("Updated MimeTypeVolume table schema 1");
        } catch (StatementException ex) {
        }

        try {
            utilizationDao.getFirstOperationSettingName();
        } catch (StatementException e) {
            LOGGER.info("Creating new OperationSettings table");
            utilizationDao.createOperationSettingTable();
        }

        try {
            utilizationDao.getFirstNuixCaseId();
        } catch (StatementException e) {
            LOGGER.info("Creating new NuixCase table");
            utilizationDao.createNuixCaseTable();
        }

        try {
            utilizationDao.getFirstRelativityWorkspaceId();
        } catch (StatementException e) {
            LOGGER.info("Creating new RelativityWorkspace table");
            utilizationDao.createRelativityWorkspaceTable();
        }

        try {
            utilizationDao.updateNuixCaseTable1();
            LOGGER.info("Updated NuixCase table schema 1");
        } catch (StatementException ex) {
        }

        try {
            utilizationDao.getFirstNuixStatsCaseId();
        } catch (StatementException e) {
            LOGGER.info("Creating new NuixCaseStat table");
            utilizationDao.createNuixCaseStatsTable();
        }

        try {
            utilizationDao.updateNuixCaseStats1();
            LOGGER.info("Updated NuixCaseStat table schema 1");
        } catch (StatementException ex) {
        }

        try {
            utilizationDao.getFirstOperationId();
        } catch (StatementException e) {
            LOGGER.info("Creating new Operation table");
            utilizationDao.createOperationTable();
        }

        try {
            utilizationDao.updateOperationsTableV1();
            LOGGER.info("Updated Operation table schema 1");
        } catch (StatementException ex) {
        }

        try {
            utilizationDao.getFirstParameterId();
        } catch (StatementException e) {
            LOGGER.info("Creating new Parameter table");
            utilizationDao.createParameterTable();
        }

        try {
            utilizationDao.getFirstResourcePoolId();
        } catch (StatementException e) {
            LOGGER.info("Creating new ResourcePool table");
            utilizationDao.createResourcePoolTable();
        }

        try {
            utilizationDao.getFirstServerId();
        } catch (StatementException e) {
            LOGGER.info("Creating new Server table");
            utilizationDao.createServerTable();
        }

        try {
            utilizationDao.getFirstSessionId();
        } catch (StatementException e) {
            LOGGER.info("Creating new Session table");
            utilizationDao.createSessionTable();
        }

        // Each session probe guards its own update, so a table missing several changes gets them
        // in order 1 to 4 on one start.
        try {
            utilizationDao.testSessionsTable1();
        } catch (StatementException e) {
            LOGGER.info("Update Session1");
            utilizationDao.updateSessionsTable1();
        }

        try {
            utilizationDao.testSessionsTable2();
        } catch (StatementException e) {
            LOGGER.info("Update Session2");
            utilizationDao.updateSessionsTable2();
        }
        // Update 3 is three statements run in order. An exception from any of them is not caught
        // here and propagates out of this method.
        try {
            utilizationDao.testSessionsTable3();
        } catch (StatementException e) {
            LOGGER.info("Updating Session3");
            utilizationDao.updateSessionsTable3a();
            utilizationDao.updateSessionsTable3b();
            utilizationDao.updateSessionsTable3c();
        }
        try {
            utilizationDao.testSessionsTable4();
        } catch (StatementException e) {
            LOGGER.info("Update Session4");
            utilizationDao.updateSessionsTable4();
        }

        try {
            utilizationDao.getFirstWorkflowId();
        } catch (StatementException e) {
            LOGGER.info("Creating new Workflow table");
            utilizationDao.createWorkflowTable();
        }

        // Runs last, after every utilization table exists. It needs databaseVersion from
        // initializeApplicationDaos.
        upgradeParameters_814();
    }

    /**
     * Returns null until initializeApplicationDaos has run.
     */
    public ApplicationDao getApplicationDao() {
        return applicationDao;
    }

    /**
     * Replacing the DAO affects later reads only. Fields that were unified with the old object,
     * such as usersDao or jobsDao, keep the old one.
     */
    public void setApplicationDao(ApplicationDao applicationDao) {
        this.applicationDao = applicationDao;
    }

    public ApplicationDao getJobsArchiveDao() {
        return jobsArchiveDao;
    }

    /**
     * Replaces only the archive DAO. jobsDao is unaffected even when the two shared an object.
     */
    public void setJobsArchiveDao(ApplicationDao jobsArchiveDao) {
        this.jobsArchiveDao = jobsArchiveDao;
    }

    public LoggingDao getLoggingDao() {
        return loggingDao;
    }

    /**
     * Sets the same field that initializeLoggingDao sets when activeDao is true and that
     * upgradeLogs_72 reads.
     */
    public void setLoggingDao(LoggingDao loggingDao) {
        this.loggingDao = loggingDao;
    }

    public UtilizationDao getUtilizationDao() {
        return utilizationDao;
    }

    /**
     * upgradeParameters_814 reads this field, so a replacement before initializeUtilizationDaos
     * finishes changes which DAO it cleans.
     */
    public void setUtilizationDao(UtilizationDao utilizationDao) {
        this.utilizationDao = utilizationDao;
    }

    public UtilizationDao getDummyUtilizationDao() {
        return dummyUtilizationDao;
    }

    /**
     * Replaces the object created in initializeUtilizationDaos. A later call to that method
     * overwrites it again.
     */
    public void setDummyUtilizationDao(UtilizationDao dummyUtilizationDao) {
        this.dummyUtilizationDao = dummyUtilizationDao;
    }

    /**
     * True only when the audit table was created on this start.
     */
    public boolean getInitAuditLogPersistenceCreated() {
        return initAuditLogPersistenceCreated;
    }

    /**
     * True only when the NoticeTemplates table was created on this start, and false when the probe
     * found it.
     */
    public boolean getInitNoticeTemplatesPersistenceCreated() {
        return initNoticeTemplatesPersistenceCreated;
    }

    public boolean getInitFileLibraryPersistenceCreated() {
        return initFileLibraryPersistenceCreated;
    }

    /**
     * Can be false even when the ExecutionProfiles table was created on this start, if init
     * profiles were seeded into it.
     */
    public boolean getInitExecutionProfilePersistenceCreated() {
        return initExecutionProfilePersistenceCreated;
    }

    public boolean getInitSettingsPersistenceCreated() {
        return initSettingsPersistenceCreated;
    }

    /**
     * The getters below return the store DAOs, which may be the same object as applicationDao when
     * store URLs match.
     */
    public ApplicationDao getAuditDao() {
        return auditDao;
    }

    public ApplicationDao getClientMatterDao() {
        return clientMatterDao;
    }

    public ApplicationDao getJobsDao() {
        return jobsDao;
    }

    public ApplicationDao getLibraryDao() {
        return libraryDao;
    }

    public ApplicationDao getSecurityDao() {
        return securityDao;
    }

    public ApplicationDao getUserSettingsDao() {
        return userSettingsDao;
    }

    public ApplicationDao getUsersDao() {
        return usersDao;
    }

    /**
     * Reflects only the latest initializeLibraryTables call, which resets the flag before probing.
     */
    public boolean getInitLibraryPersistanceCreated() {
        return initLibraryPersistanceCreated;
    }

    public boolean getInitClientsPersistanceCreated() {
        return initClientsPersistanceCreated;
    }
}
