package com.ralravia.automate.scheduler.persistance.application;
import com.ralravia.automate.utils.api.configuration.NetworkConfiguration;
import com.ralravia.automate.utils.api.internal.automatelicense.AutomateLicenceModel;
import com.ralravia.automate.utils.general.SqlType;
import com.ralravia.automate.utils.licence.services.EventInfo;
import com.ralravia.automate.utils.models.api.notificationrule.DeprecatedEmailNotificationRule;
import com.ralravia.automate.utils.models.api.notificationrule.NotificationRule;
import com.ralravia.automate.utils.models.internal.ecc.EccProfileModel;
import com.ralravia.automate.utils.models.internal.executionprofile.ExecutionProfileModel;
import com.ralravia.automate.utils.persistance.BindEventInfo;
import com.ralravia.automate.utils.persistance.BindNetworkConfiguration;
import com.ralravia.automate.utils.persistance.BindRampivaLicence;
import com.ralravia.automate.utils.persistance.BindUtilizationRecords;
import com.ralravia.automate.utils.persistance.ConsumptionMapper;
import com.ralravia.automate.utils.persistance.EventInfoMapper;
import com.ralravia.automate.utils.persistance.NetworkConfigurationMapper;
import com.ralravia.automate.utils.persistance.RampivaLicenceMapper;
import com.ralravia.automate.utils.persistance.UtilizationRecordsMapper;
import com.ralravia.automate.utils.sql.Query;
import com.ralravia.automate.utils.sql.UseDriverSqlLocator;
import com.ralravia.automate.utils.utilization.UtilizationRecords;
import java.util.List;
import org.jdbi.v3.sqlobject.config.RegisterRowMapper;
import org.jdbi.v3.sqlobject.customizer.Bind;
import org.jdbi.v3.sqlobject.statement.SqlBatch;
import org.jdbi.v3.sqlobject.statement.SqlQuery;
import org.jdbi.v3.sqlobject.statement.SqlUpdate;

/**
 * JDBI SQL object for the scheduler's application tables. The numbered update methods each add one
 * column and are not guarded, so each must run once, in order, against a table that lacks that
 * column.
 */
public interface ApplicationDao {

    /**
     * Each dialect stores the value as unbounded text: nvarchar(max) on MSSQL and TEXT elsewhere.
     * The driver locator picks the statement for the connected database. Existing rows get null in
     * the new column.
     */
    @SqlUpdate
    @UseDriverSqlLocator
    @Query.List({
        @Query(type= SqlType.MSSQL, query = "alter table executionProfiles add notificationRules nvarchar(max)"),
        @Query(type=SqlType.SQL_LITE, query = "alter table executionProfiles add notificationRules TEXT"),
        @Query(type=SqlType.POSTGRES, query = "alter table executionProfiles add notificationRules TEXT"),
    })
    void updateExecutionProfileTable_72_1();

    @SqlUpdate
    @UseDriverSqlLocator
    @Query.List({
        @Query(type= SqlType.MSSQL, query = "alter table executionProfiles add nuixEngineFolder nvarchar(max)"),
        @Query(type=SqlType.SQL_LITE, query = "alter table executionProfiles add nuixEngineFolder TEXT"),
        @Query(type=SqlType.POSTGRES, query = "alter table executionProfiles add nuixEngineFolder TEXT"),
    })
    void updateExecutionProfileTable_72_2();

    @SqlUpdate
    @UseDriverSqlLocator
    @Query.List({
        @Query(type= SqlType.MSSQL, query = "alter table executionProfiles add jobTimeoutSettings nvarchar(max)"),
        @Query(type=SqlType.SQL_LITE, query = "alter table executionProfiles add jobTimeoutSettings TEXT"),
        @Query(type=SqlType.POSTGRES, query = "alter table executionProfiles add jobTimeoutSettings TEXT"),
    })
    void updateExecutionProfileTable_72_3();

    @SqlUpdate
    @UseDriverSqlLocator
    @Query.List({
        @Query(type= SqlType.MSSQL, query = "alter table executionProfiles add nuixProfiles nvarchar(max)"),
        @Query(type=SqlType.SQL_LITE, query = "alter table executionProfiles add nuixProfiles TEXT"),
        @Query(type=SqlType.POSTGRES, query = "alter table executionProfiles add nuixProfiles TEXT"),
    })
    void updateExecutionProfileTable_72_4();

    @SqlUpdate
    @UseDriverSqlLocator
    @Query.List({
        @Query(type= SqlType.MSSQL, query = "alter table executionProfiles add additionalFiles nvarchar(max)"),
        @Query(type=SqlType.SQL_LITE, query = "alter table executionProfiles add additionalFiles TEXT"),
        @Query(type=SqlType.POSTGRES, query = "alter table executionProfiles add additionalFiles TEXT"),
    })
    void updateExecutionProfileTable_72_5();

    @SqlUpdate
    @UseDriverSqlLocator
    @Query.List({
        @Query(type= SqlType.MSSQL, query = "alter table executionProfiles add javaFolder nvarchar(max)"),
        @Query(type=SqlType.SQL_LITE, query = "alter table executionProfiles add javaFolder TEXT"),
        @Query(type=SqlType.POSTGRES, query = "alter table executionProfiles add javaFolder TEXT"),
    })
    void updateExecutionProfileTable_72_6();

    @SqlUpdate
    @UseDriverSqlLocator
    @Query.List({
        @Query(type= SqlType.MSSQL, query = "alter table executionProfiles add reference nvarchar(max)"),
        @Query(type=SqlType.SQL_LITE, query = "alter table executionProfiles add reference TEXT"),
        @Query(type=SqlType.POSTGRES, query = "alter table executionProfiles add reference TEXT"),
    })
    void updateExecutionProfileTable_72_7();

    @SqlUpdate
    @UseDriverSqlLocator
    @Query.List({
        @Query(type= SqlType.MSSQL, query = "alter table executionProfiles add referenceVersion nvarchar(max)"),
        @Query(type=SqlType.SQL_LITE, query = "alter table executionProfiles add referenceVersion TEXT"),
        @Query(type=SqlType.POSTGRES, query = "alter table executionProfiles add referenceVersion TEXT"),
    })
    void updateExecutionProfileTable_72_8();

    @SqlUpdate
    @UseDriverSqlLocator
    @Query.List({
        @Query(type= SqlType.MSSQL, query = "alter table executionProfiles add schedulerUrl nvarchar(max)"),
        @Query(type=SqlType.SQL_LITE, query = "alter table executionProfiles add schedulerUrl TEXT"),
        @Query(type=SqlType.POSTGRES, query = "alter table executionProfiles add schedulerUrl TEXT"),
    })
    void updateExecutionProfileTable_74_1();

    @SqlUpdate
    @UseDriverSqlLocator
    @Query.List({
        @Query(type= SqlType.MSSQL, query = "alter table executionProfiles add jobProgressSettings nvarchar(max)"),
        @Query(type=SqlType.SQL_LITE, query = "alter table executionProfiles add jobProgressSettings TEXT"),
        @Query(type=SqlType.POSTGRES, query = "alter table executionProfiles add jobProgressSettings TEXT"),
    })
    void updateExecutionProfileTable_90_1();

    @SqlUpdate
    @UseDriverSqlLocator
    @Query.List({
        @Query(type= SqlType.MSSQL, query = "alter table executionProfiles add workerTempFolder nvarchar(max)"),
        @Query(type=SqlType.SQL_LITE, query = "alter table executionProfiles add workerTempFolder TEXT"),
        @Query(type=SqlType.POSTGRES, query = "alter table executionProfiles add workerTempFolder TEXT"),
    })
    void updateExecutionProfileTable_90_2();

    /**
     * Returns the id, or null when no row has it. A query against a table that does not exist
     * raises an error instead, which distinguishes a missing table from a missing row.
     */
    @SqlQuery("select id from executionProfiles where id = :id")
    String testExecutionProfileTable(@Bind("id") String id);

    @SqlQuery("select id from executionProfiles")
    @RegisterRowMapper(ExecutionProfileMapper.class)
    List<String> getExecutionProfileIds();

    @SqlQuery("select id, name, description, engineAccountUsername, engineAccountPassword, engineCommandLineParameters, workflowParameters, nuixProfiles, additionalFiles, engineLogFolder, nuixEngineFolder, javaFolder, notificationRules, jobTimeoutSettings, jobProgressSettings, reference, referenceVersion, schedulerUrl, workerTempFolder from executionProfiles")
    @RegisterRowMapper(ExecutionProfileMapper.class)
    List<ExecutionProfileModel> getExecutionProfiles();

    /**
     * Same as the full profile query but without schedulerUrl, so it can run against a table that
     * has not yet received the 74_1 column. Profiles read this way carry no scheduler URL.
     */
    @SqlQuery("select id, name, description, engineAccountUsername, engineAccountPassword, engineCommandLineParameters, workflowParameters, nuixProfiles, additionalFiles, engineLogFolder, nuixEngineFolder, javaFolder, notificationRules, jobTimeoutSettings, jobProgressSettings, reference, referenceVersion, workerTempFolder from executionProfiles")
    @RegisterRowMapper(ExecutionProfileMapper.class)
    List<ExecutionProfileModel> getExecutionProfilesNoSchedulerUrl();

    /**
     * Returns null when no profile has this id.
     */
    @SqlQuery("select id, name, description, engineAccountUsername, engineAccountPassword, engineCommandLineParameters, workflowParameters, nuixProfiles, additionalFiles, engineLogFolder, nuixEngineFolder, javaFolder, notificationRules, jobTimeoutSettings, jobProgressSettings, reference, referenceVersion, schedulerUrl, workerTempFolder from executionProfiles where id = :id")
    @RegisterRowMapper(ExecutionProfileMapper.class)
    ExecutionProfileModel getExecutionProfile(@Bind("id") String id);

    /**
     * The column list must match the full select above. A duplicate id violates the primary key.
     */
    @SqlUpdate("insert into executionProfiles (id, name, description, engineAccountUsername, engineAccountPassword, engineCommandLineParameters, workflowParameters, nuixProfiles, additionalFiles, engineLogFolder, nuixEngineFolder, javaFolder, notificationRules, jobTimeoutSettings, jobProgressSettings, reference, referenceVersion, schedulerUrl, workerTempFolder) values (:id, :name, :description, :engineAccountUsername, :engineAccountPassword, :engineCommandLineParameters, :workflowParameters, :nuixProfiles, :additionalFiles, :engineLogFolder, :nuixEngineFolder, :javaFolder, :notificationRules, :jobTimeoutSettings, :jobProgressSettings, :reference, :referenceVersion, :schedulerUrl, :workerTempFolder)")
    void addExecutionProfile(@BindExecutionProfile ExecutionProfileModel executionProfile);

    /**
     * Inserts every profile in one batch. A duplicate id among them or in the table makes the
     * batch fail.
     */
    @SqlBatch("insert into executionProfiles (id, name, description, engineAccountUsername, engineAccountPassword, engineCommandLineParameters, workflowParameters, nuixProfiles, additionalFiles, engineLogFolder, nuixEngineFolder, javaFolder, notificationRules, jobTimeoutSettings, jobProgressSettings, reference, referenceVersion, schedulerUrl, workerTempFolder) values (:id, :name, :description, :engineAccountUsername, :engineAccountPassword, :engineCommandLineParameters, :workflowParameters, :nuixProfiles, :additionalFiles, :engineLogFolder, :nuixEngineFolder, :javaFolder, :notificationRules, :jobTimeoutSettings, :jobProgressSettings, :reference, :referenceVersion, :schedulerUrl, :workerTempFolder)")
    void addExecutionProfiles(@BindExecutionProfile List<ExecutionProfileModel> executionProfiles);

    /**
     * Returns the number of rows changed, so 0 means no profile has this id and nothing was
     * written. Every column is overwritten, including with nulls.
     */
    @SqlUpdate("update executionProfiles set name = :name, description = :description, engineAccountUsername = :engineAccountUsername, engineAccountPassword = :engineAccountPassword, engineCommandLineParameters = :engineCommandLineParameters, workflowParameters = :workflowParameters, nuixProfiles = :nuixProfiles, additionalFiles = :additionalFiles, engineLogFolder = :engineLogFolder, nuixEngineFolder = :nuixEngineFolder, javaFolder = :javaFolder, notificationRules = :notificationRules, jobTimeoutSettings = :jobTimeoutSettings, jobProgressSettings = :jobProgressSettings, reference = :reference, referenceVersion = :referenceVersion, schedulerUrl = :schedulerUrl, workerTempFolder = :workerTempFolder where id = :id")
    int updateExecutionProfile(@BindExecutionProfile ExecutionProfileModel executionProfile);

    @SqlUpdate("delete from executionProfiles where id = :id")
    void deleteExecutionProfile(@Bind("id") String id);

    @SqlUpdate
    @UseDriverSqlLocator
    @Query.List({
        // Only the MSSQL variant quotes the rule column. The other dialects create it unquoted,
        // and the quoted form used by the queries below still refers to it.
        @Query(type= SqlType.MSSQL, query = "create table notificationRules (id varchar(128) primary key not null, ruleType varchar(128), \"rule\" nvarchar(max))"),
        @Query(type=SqlType.SQL_LITE, query = "create table notificationRules (id varchar(128) primary key not null, ruleType varchar(128), rule TEXT)"),
        @Query(type=SqlType.POSTGRES, query = "create table notificationRules (id varchar(128) primary key not null, ruleType varchar(128), rule TEXT)"),
    })
    void createNotificationRulesTable();

    /**
     * Null means no such rule. An error means the table itself is absent.
     */
    @SqlQuery("select id from notificationRules where id = :id")
    String testNotificationRulesTable(@Bind("id") String id);

    /**
     * The column is quoted because the MSSQL create statement quotes it too; keep the quotes in
     * every statement that touches it. LIKE has no wildcard here, so it matches only the exact
     * rule type.
     */
    @SqlQuery("select id, ruleType, \"rule\" from notificationRules where ruleType LIKE 'EMAIL_SMTP'")
    @RegisterRowMapper(DeprecatedNotificationRuleMapper.class)
    List<DeprecatedEmailNotificationRule> getDeprecatedEmailNotificationRules();

    @SqlQuery("select id, ruleType, \"rule\" from notificationRules")
    @RegisterRowMapper(NotificationRuleMapper.class)
    List<NotificationRule> getNotificationRules();

    /**
     * Returns null when no rule has this id.
     */
    @SqlQuery("select id, ruleType, \"rule\" from notificationRules where id = :id")
    @RegisterRowMapper(NotificationRuleMapper.class)
    NotificationRule getNotificationRule(@Bind("id") String id);

    @SqlUpdate("insert into notificationRules (id, ruleType, \"rule\") values (:id, :ruleType, :rule)")
    void addNotificationRule(@BindNotificationRule NotificationRule notificationRule);

    /**
     * Returns 0 when the id is unknown; no row is inserted in that case.
     */
    @SqlUpdate("update notificationRules set ruleType = :ruleType, \"rule\" = :rule where id = :id")
    int updateNotificationRule(@BindNotificationRule NotificationRule notificationRule);

    @SqlUpdate("delete from notificationRules where id = :id")
    void deleteNotificationRule(@Bind("id") String id);

    @SqlUpdate
    @UseDriverSqlLocator
    @Query.List({
        // Plain text details column keyed by id on every dialect.
        @Query(type= SqlType.MSSQL, query = "create table rampivaLicence (id varchar(128) primary key not null, details nvarchar(max))"),
        @Query(type=SqlType.SQL_LITE, query = "create table rampivaLicence (id varchar(128) primary key not null, details TEXT)"),
        @Query(type=SqlType.POSTGRES, query = "create table rampivaLicence (id varchar(128) primary key not null, details TEXT)"),
    })
    void createRampivaLicenceTable();

    /**
     * Null means no row with this id. An error means the table is absent.
     */
    @SqlQuery("select id from rampivaLicence where id = :id")
    String testRampivaLicenceTable(@Bind("id") String id);

    @SqlQuery("select id from rampivaLicence")
    List<String> getRampivaLicenceId();

    @SqlQuery("select id, details from rampivaLicence")
    @RegisterRowMapper(RampivaLicenceMapper.class)
    List<AutomateLicenceModel> getRampivaLicences();

    /**
     * Removes every licence row, not just one. The overload below deletes by id.
     */
    @SqlUpdate("delete from rampivaLicence")
    void deleteRampivaLicence();

    /**
     * The id is the primary key, so inserting an existing id fails. Clear the table or update
     * instead.
     */
    @SqlUpdate("insert into rampivaLicence (id, details) values (:id, :details)")
    void addRampivaLicence(@BindRampivaLicence AutomateLicenceModel automateLicence);

    /**
     * Returns 0 when the id is unknown.
     */
    @SqlUpdate("update rampivaLicence set details = :details where id = :id")
    int updateRampivaLicence(@BindRampivaLicence AutomateLicenceModel automateLicence);

    @SqlUpdate("delete from rampivaLicence where id = :id")
    void deleteRampivaLicence(@Bind("id") String id);

    @SqlUpdate
    @UseDriverSqlLocator
    @Query.List({
        @Query(type= SqlType.MSSQL, query = "create table networkConfiguration (id varchar(128) primary key not null, config nvarchar(max))"),
        @Query(type=SqlType.SQL_LITE, query = "create table networkConfiguration (id varchar(128) primary key not null, config TEXT)"),
        @Query(type=SqlType.POSTGRES, query = "create table networkConfiguration (id varchar(128) primary key not null, config TEXT)"),
    })
    void createNetworkConfigurationTable();

    /**
     * Null means no row with this id. An error means the table is absent.
     */
    @SqlQuery("select id from networkConfiguration where id = :id")
    String testNetworkConfigurationTable(@Bind("id") String id);

    @SqlQuery("select id, config from networkConfiguration")
    @RegisterRowMapper(NetworkConfigurationMapper.class)
    List<NetworkConfiguration> getNetworkConfigurations();

    @SqlUpdate("insert into networkConfiguration (id, config) values (:id, :config)")
    void addNetworkConfiguration(@BindNetworkConfiguration NetworkConfiguration networkConfiguration);

    /**
     * Returns 0 when the id is unknown.
     */
    @SqlUpdate("update networkConfiguration set config = :config where id = :id")
    int updateNetworkConfiguration(@BindNetworkConfiguration NetworkConfiguration networkConfiguration);

    @SqlUpdate("delete from networkConfiguration where id = :id")
    void deleteNetworkConfiguration(@Bind("id") String id);

    @SqlUpdate
    @UseDriverSqlLocator
    @Query.List({
        // New tables get the timestamp column directly. Older tables receive it through the 72_1
        // alter instead, so only one of the two should run.
        @Query(type= SqlType.MSSQL, query = "create table rampivaSession (id varchar(128) primary key not null, details nvarchar(max), timestamp bigint)"),
        @Query(type=SqlType.SQL_LITE, query = "create table rampivaSession (id varchar(128) primary key not null, details TEXT, timestamp bigint)"),
        @Query(type=SqlType.POSTGRES, query = "create table rampivaSession (id varchar(128) primary key not null, details TEXT, timestamp bigint)"),
    })
    void createAutomateSessionTable();

    @SqlUpdate
    @UseDriverSqlLocator
    @Query.List({
        // Rows already in an older table get a null timestamp here, which the older-than queries
        // treat as expired.
        @Query(type= SqlType.MSSQL, query = "alter table rampivaSession add timestamp bigint"),
        @Query(type=SqlType.SQL_LITE, query = "alter table rampivaSession add timestamp bigint"),
        @Query(type=SqlType.POSTGRES, query = "alter table rampivaSession add timestamp bigint"),
    })
    void updateAutomateSessionTable_72_1();

    /**
     * No existence guard, so running this a second time fails because the index already exists.
     * The timestamp column must exist first.
     */
    @SqlUpdate("create index rampivaSessionTimestampIndex ON rampivaSession (timestamp)")
    void createRampivaSessionTableTimestampIndex();

    /**
     * Null means no row with this id. An error means the table is absent.
     */
    @SqlQuery("select id from rampivaSession where id = :id")
    String testRampivaSessionEventsTable(@Bind("id") String id);

    @SqlQuery("select id from rampivaSession")
    List<String> getRampivaSessionEventsIds();

    /**
     * The timestamp is not read back, so the mapped events do not reflect the stored value.
     */
    @SqlQuery("select id, details from rampivaSession")
    @RegisterRowMapper(EventInfoMapper.class)
    List<EventInfo> getRampivaSessionEvents();

    /**
     * The timestamp is written here and only here, so events drive their own expiry from this
     * value.
     */
    @SqlUpdate("insert into rampivaSession (id, details, timestamp) values (:id, :details, :timestamp)")
    void addRampivaSessionEvent(@BindEventInfo EventInfo eventInfo);

    /**
     * Only details change; the stored timestamp stays, so an updated event keeps its original age
     * for the older-than cleanup.
     */
    @SqlUpdate("update rampivaSession set details = :details where id = :id")
    int updateRampivaSessionEvent(@BindEventInfo EventInfo eventInfo);

    @SqlUpdate("delete from rampivaSession where id = :id")
    void deleteRampivaSessionEvent(@Bind("id") String id);

    /**
     * Rows with a null timestamp also match, so rows written before the timestamp column existed
     * always count as old. The comparison is strict: a row whose timestamp equals the bound is not
     * counted.
     */
    @SqlQuery("select count(id) from rampivaSession where :timestamp > timestamp OR timestamp IS NULL")
    long countRampivaSessionEventsOlderThan(@Bind("timestamp") long olderThan);

    /**
     * Uses the same predicate as the count above, so calling the count first with the same bound
     * reports how many rows this will remove. Null-timestamp rows are always deleted.
     */
    @SqlUpdate("delete from rampivaSession where :timestamp > timestamp OR timestamp IS NULL")
    void deleteRampivaSessionEventsOlderThan(@Bind("timestamp") long olderThan);

    /**
     * Used before reading or dropping the table: a null result means only that the id is absent,
     * while an error means the table is gone.
     */
    @SqlQuery("select id from eccProfiles where id = :id")
    String testEccProfileTable(@Bind("id") String id);

    @SqlQuery("select id, name, description, serverUrl, username, password, whitelistedCertFingerprints, adSettings from eccProfiles")
    @RegisterRowMapper(EccProfileMapper.class)
    List<EccProfileModel> getEccProfiles();

    /**
     * Drops the table with its data and has no existence guard. Check with the test query first.
     */
    @SqlUpdate("drop table eccProfiles")
    void dropEccProfilesTable();

    @SqlQuery("select id from collections where id = :id")
    String testCollectionTable(@Bind("id") String id);

    /**
     * Drops the table outright and fails if the table is already gone.
     */
    @SqlUpdate("drop table collections")
    void dropCollectionsTable();

    @SqlQuery("select id from collectionTemplates where id = :id")
    String testCollectionTemplateTable(@Bind("id") String id);

    /**
     * Drops the table outright and fails if the table is already gone.
     */
    @SqlUpdate("drop table collectionTemplates")
    void dropCollectionTemplatesTable();

    @SqlUpdate
    @UseDriverSqlLocator
    @Query.List({
        // Already includes timestamp. Running the 72_1 alter on a table created here fails because
        // the column exists.
        @Query(type= SqlType.MSSQL, query = "create table automateUtilization (id varchar(128) primary key not null, details nvarchar(max), timestamp bigint)"),
        @Query(type=SqlType.SQL_LITE, query = "create table automateUtilization (id varchar(128) primary key not null, details TEXT, timestamp bigint)"),
        @Query(type=SqlType.POSTGRES, query = "create table automateUtilization (id varchar(128) primary key not null, details TEXT, timestamp bigint)"),
    })
    void createAutomateUtilizationTable();

    @SqlUpdate
    @UseDriverSqlLocator
    @Query.List({
            // Existing rows get a null timestamp, so the next older-than cleanup removes them
            // whatever bound is passed.
            @Query(type= SqlType.MSSQL, query = "alter table automateUtilization add timestamp bigint"),
            @Query(type=SqlType.SQL_LITE, query = "alter table automateUtilization add timestamp bigint"),
            @Query(type=SqlType.POSTGRES, query = "alter table automateUtilization add timestamp bigint"),
    })
    void updateAutomateUtilizationTable_72_1();

    /**
     * Fails if the index already exists, and needs the timestamp column, so it must come after the
     * create or the 72_1 alter.
     */
    @SqlUpdate("create index automateUtilizationTimestampIndex ON automateUtilization (timestamp)")
    void createAutomateUtilizationTableTimestampIndex();

    @SqlQuery("select id from automateUtilization where id = :id")
    String testAutomateUtilizationRecordTable(@Bind("id") String id);

    @SqlQuery("select id from automateUtilization")
    @RegisterRowMapper(UtilizationRecordsMapper.class)
    List<String> getAutomateUtilizationRecordIds();

    @SqlQuery("select id, details from automateUtilization")
    @RegisterRowMapper(UtilizationRecordsMapper.class)
    List<UtilizationRecords> getAutomateUtilizationRecords();

    /**
     * The timestamp stored here drives the older-than count and delete below.
     */
    @SqlUpdate("insert into automateUtilization (id, details, timestamp) values (:id, :details, :timestamp)")
    void addAutomateUtilizationRecords(@BindUtilizationRecords UtilizationRecords utilizationRecords);

    @SqlUpdate("delete from automateUtilization where id = :id")
    void deleteAutomateUtilizationRecords(@Bind("id") String id);

    /**
     * Same rule as the session count: strictly older than the bound, or with no timestamp at all.
     */
    @SqlQuery("select count(id) from automateUtilization where :timestamp > timestamp OR timestamp IS NULL")
    long countAutomateUtilizationEventsOlderThan(@Bind("timestamp") long olderThan);

    /**
     * Deletes exactly the rows the matching count reports for the same bound, including every row
     * whose timestamp is null.
     */
    @SqlUpdate("delete from automateUtilization where :timestamp > timestamp OR timestamp IS NULL")
    void deleteAutomateUtilizationEventsOlderThan(@Bind("timestamp") long olderThan);

    @SqlUpdate
    @UseDriverSqlLocator
    @Query.List({
            // The consumption methods all work on the automateCache table, so queries must use
            // that name.
            @Query(type = SqlType.MSSQL, query = "create table automateCache (id varchar(128) primary key not null, details nvarchar(max), timestamp bigint)"),
            @Query(type = SqlType.SQL_LITE, query = "create table automateCache (id varchar(128) primary key not null, details TEXT, timestamp bigint)"),
            @Query(type = SqlType.POSTGRES, query = "create table automateCache (id varchar(128) primary key not null, details TEXT, timestamp bigint)"),
    })
    void createAutomateConsumptionTable();

    /**
     * Null means no row with this id. An error means the automateCache table is absent.
     */
    @SqlQuery("select id from automateCache where id = :id")
    String testAutomateConsumptionRecordTable(@Bind("id") String id);

    @SqlQuery("select id from automateCache")
    @RegisterRowMapper(ConsumptionMapper.class)
    List<String> getAutomateConsumptionRecordIds();
}
