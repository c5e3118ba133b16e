package com.ralravia.automate.scheduler.persistance.application;
import com.ralravia.automate.utils.general.SqlType;
import com.ralravia.automate.utils.models.api.server.Server;
import com.ralravia.automate.utils.models.internal.engine.EngineModel;
import com.ralravia.automate.utils.models.internal.nuixlicensesource.NuixLicenseSourceModel;
import com.ralravia.automate.utils.models.internal.resourcepool.ResourcePoolModel;
import com.ralravia.automate.utils.persistance.BindEngine;
import com.ralravia.automate.utils.persistance.EngineMapper;
import com.ralravia.automate.utils.sql.Query;
import com.ralravia.automate.utils.sql.UseDriverSqlLocator;
import java.util.List;
import java.util.Set;
import org.jdbi.v3.sqlobject.config.RegisterRowMapper;
import org.jdbi.v3.sqlobject.customizer.Bind;
import org.jdbi.v3.sqlobject.statement.SqlBatch;
import org.jdbi.v3.sqlobject.statement.SqlQuery;
import org.jdbi.v3.sqlobject.statement.SqlUpdate;

/**
 * Data-access interface whose SQL is carried in the annotations. Every id column is varchar(128),
 * so ids longer than 128 characters cannot be stored.
 */
public interface ApplicationDao {

    @SqlUpdate("create table services (id varchar(128) primary key not null)")
    void createServicesTable();

    @SqlQuery("select id from services")
    List<String> getIds();

    /**
     * Deleting an id that is not present changes nothing and raises no error.
     */
    @SqlUpdate("delete from services where id = :id ")
    void deleteId(@Bind("id") String id);

    @SqlUpdate("insert into services (id) values (:id )")
    void addId(@Bind("id") String id);

    @UseDriverSqlLocator
    @Query.List({@Query(type = SqlType.MSSQL, query = "create table servers (id varchar(128) primary key not null, name nvarchar(max), description nvarchar(max), url nvarchar(max), whitelistedCertFingerprints nvarchar(max), tags nvarchar(max))"),
            @Query(type = SqlType.SQL_LITE, query = "create table servers (id varchar(128) primary key not null, name TEXT, description TEXT, url TEXT, whitelistedCertFingerprints TEXT, tags TEXT)"),
            @Query(type = SqlType.POSTGRES, query = "create table servers (id varchar(128) primary key not null, name TEXT, description TEXT, url TEXT, whitelistedCertFingerprints TEXT, tags TEXT)")})
    @SqlUpdate
    void createServersTable();

    /**
     * Fails if the servers table does not exist, and returns null if no row has this id. Only a
     * thrown error indicates a missing table.
     */
    @SqlQuery("select id from servers where id = :id")
    String testServersTable(@Bind("id") String id);

    @SqlQuery("select id, name, description, url, whitelistedCertFingerprints, tags from servers")
    @RegisterRowMapper(ServerMapper.class)
    List<Server> getServers();

    /**
     * Returns null when no server has this id.
     */
    @SqlQuery("select id, name, description, url, whitelistedCertFingerprints, tags from servers where id = :id")
    @RegisterRowMapper(ServerMapper.class)
    Server getServer(@Bind("id") String id);

    /**
     * A second insert with an id that already exists violates the primary key and fails.
     */
    @SqlUpdate("insert into servers (id, name, description, url, whitelistedCertFingerprints, tags) values (:id, :name, :description, :url, :whitelistedCertFingerprints, :tags)")
    void addServer(@BindServer Server server);

    /**
     * Binds each list element as one row of a single batch. An empty list inserts nothing, and any
     * duplicate id makes the batch fail.
     */
    @SqlBatch("insert into servers (id, name, description, url, whitelistedCertFingerprints, tags) values (:id, :name, :description, :url, :whitelistedCertFingerprints, :tags)")
    void addServers(@BindServer List<Server> servers);

    /**
     * Returns the number of rows changed. 0 means no server has this id, and nothing is inserted
     * in that case.
     */
    @SqlUpdate("update servers set name = :name, description = :description, url = :url, whitelistedCertFingerprints = :whitelistedCertFingerprints, tags = :tags where id = :id")
    int updateServer(@BindServer Server server);

    @SqlUpdate("delete from servers where id = :id")
    void deleteServer(@Bind("id") String id);

    /**
     * password and username are plain text columns, so whatever the binder supplies is what gets
     * stored.
     */
    @UseDriverSqlLocator
    @Query.List({@Query(type = SqlType.MSSQL, query = "create table nuixLicenceSources (id varchar(128) primary key not null, name nvarchar(max), description nvarchar(max), sourceType nvarchar(max), relayType nvarchar(max), serverName nvarchar(max), serverPort int, username nvarchar(max), password nvarchar(max), filter nvarchar(max), whitelistedCertFingerprints nvarchar(max))"),
            @Query(type = SqlType.SQL_LITE, query = "create table nuixLicenceSources (id varchar(128) primary key not null, name TEXT, description TEXT, sourceType TEXT, relayType TEXT, serverName TEXT, serverPort int, username TEXT, password TEXT, filter TEXT, whitelistedCertFingerprints TEXT)"),
            @Query(type = SqlType.POSTGRES, query = "create table nuixLicenceSources (id varchar(128) primary key not null, name TEXT, description TEXT, sourceType TEXT, relayType TEXT, serverName TEXT, serverPort int, username TEXT, password TEXT, filter TEXT, whitelistedCertFingerprints TEXT)")})
    @SqlUpdate
    void createNuixLicenceSourcesTable();

    /**
     * Adds relayType to tables created without it. The current create statement already includes
     * this column.
     */
    @UseDriverSqlLocator
    @Query.List({@Query(type = SqlType.MSSQL, query = "alter table nuixLicenceSources add relayType nvarchar(max)"),
            @Query(type = SqlType.SQL_LITE, query = "alter table nuixLicenceSources add relayType TEXT"),
            @Query(type = SqlType.POSTGRES, query = "alter table nuixLicenceSources add relayType TEXT")})
    @SqlUpdate
    void updateNuixLicenceSourcesTable_72_1();

    @SqlQuery("select id from nuixLicenceSources where id = :id")
    String testNuixLicenceSourceTable(@Bind("id") String id);

    @SqlQuery("select id from nuixLicenceSources")
    List<String> getNuixLicenceSourceIds();

    /**
     * Column names must match what NuixLicenceSourceMapper reads, and relayType must exist, so
     * updateNuixLicenceSourcesTable_72_1 must have run on older tables.
     */
    @SqlQuery("select id, name, description, sourceType, relayType, serverName, serverPort, username, password, filter, whitelistedCertFingerprints from nuixLicenceSources")
    @RegisterRowMapper(NuixLicenceSourceMapper.class)
    List<NuixLicenseSourceModel> getNuixLicenceSources();

    @SqlUpdate("insert into nuixLicenceSources (id, name, description, sourceType, relayType, serverName, serverPort, username, password, filter, whitelistedCertFingerprints) values (:id, :name, :description, :sourceType, :relayType, :serverName, :serverPort, :username, :password, :filter, :whitelistedCertFingerprints)")
    void addNuixLicenceSource(@BindNuixLicenceSource NuixLicenseSourceModel nuixLicenceSource);

    /**
     * Returns the number of rows changed. 0 means the id was not found.
     */
    @SqlUpdate("update nuixLicenceSources set name = :name, description = :description, sourceType = :sourceType, relayType = :relayType, serverName = :serverName, serverPort = :serverPort, username = :username, password = :password, filter = :filter, whitelistedCertFingerprints = :whitelistedCertFingerprints where id = :id")
    int updateNuixLicenceSource(@BindNuixLicenceSource NuixLicenseSourceModel nuixLicenceSource);

    /**
     * Deleting an id that is not present changes nothing.
     */
    @SqlUpdate("delete from nuixLicenceSources where id = :id")
    void deleteNuixLicenceSources(@Bind("id") String id);

    @UseDriverSqlLocator
    @Query.List({@Query(type = SqlType.MSSQL, query = "create table engines (id varchar(128) primary key not null, name nvarchar(max), nuixLicenceSourceId varchar(128), targetNuixWorkers int, minNuixWorkers int, priority int, tags nvarchar(max), supportedExecutionMode varchar(128))"),
            @Query(type = SqlType.SQL_LITE, query = "create table engines (id varchar(128) primary key not null, name TEXT, nuixLicenceSourceId varchar(128), targetNuixWorkers int, minNuixWorkers int, priority int, tags TEXT, supportedExecutionMode varchar(128))"),
            @Query(type = SqlType.POSTGRES, query = "create table engines (id varchar(128) primary key not null, name TEXT, nuixLicenceSourceId varchar(128), targetNuixWorkers int, minNuixWorkers int, priority int, tags TEXT, supportedExecutionMode varchar(128))")})
    @SqlUpdate
    void createEnginesTable();

    /**
     * These three engine alters use one statement for all databases, since int and varchar(128)
     * are written the same way in each.
     */
    @SqlUpdate("alter table engines add minNuixWorkers int")
    void updateEnginesTable_72_1();

    @SqlUpdate("alter table engines add priority int")
    void updateEnginesTable_72_2();

    @SqlUpdate("alter table engines add supportedExecutionMode varchar(128)")
    void updateEnginesTable_72_3();

    @SqlQuery("select id from engines")
    List<String> getEngineIds();

    @SqlQuery("select id, name, nuixLicenceSourceId, targetNuixWorkers, minNuixWorkers, priority, tags, supportedExecutionMode from engines")
    @RegisterRowMapper(EngineMapper.class)
    List<EngineModel> getEngines();

    @SqlUpdate("insert into engines (id, name, nuixLicenceSourceId, targetNuixWorkers, minNuixWorkers, priority, tags, supportedExecutionMode) values (:id, :name, :nuixLicenceSourceId, :targetNuixWorkers, :minNuixWorkers, :priority, :tags, :supportedExecutionMode)")
    void addEngine(@BindEngine EngineModel engine);

    /**
     * Returns the number of rows changed. 0 means no engine has this id.
     */
    @SqlUpdate("update engines set name = :name, nuixLicenceSourceId = :nuixLicenceSourceId, targetNuixWorkers = :targetNuixWorkers, minNuixWorkers = :minNuixWorkers, priority = :priority, tags = :tags, supportedExecutionMode = :supportedExecutionMode where id = :id")
    int updateEngine(@BindEngine EngineModel engine);

    @SqlUpdate("delete from engines where id = :id")
    void deleteEngine(@Bind("id") String id);

    /**
     * Dropping discards all pool rows. Read them with getResourcePools_72_Legacy first and write
     * them back through addResourcePools after createResourcePoolsTable.
     */
    @SqlUpdate("drop table resourcePools")
    void dropResourcePoolsTable();

    /**
     * In this layout the cloud-specific columns are gone and cloudSettings and additionalSettings
     * hold those values. MSSQL stores active as bit, the other two databases as boolean.
     */
    @UseDriverSqlLocator
    @Query.List({@Query(type = SqlType.MSSQL, query = "create table resourcePools (id varchar(128) primary key not null, name nvarchar(max), description nvarchar(max), type nvarchar(max), active bit,  referenceId varchar(128), cloudSettings nvarchar(max), additionalSettings nvarchar(max) )"),
            @Query(type = SqlType.SQL_LITE, query = "create table resourcePools (id varchar(128) primary key not null, name TEXT, description TEXT, type TEXT, active boolean,referenceId varchar(128), cloudSettings TEXT, additionalSettings TEXT)"),
            @Query(type = SqlType.POSTGRES, query = "create table resourcePools (id varchar(128) primary key not null, name TEXT, description TEXT, type TEXT, active boolean,referenceId varchar(128), cloudSettings TEXT, additionalSettings TEXT )")})
    @SqlUpdate
    void createResourcePoolsTable();

    /**
     * Adds additionalSettings to pool tables that existed before createResourcePoolsTable included
     * it. A table created with the current statement already has the column, so this is not run on
     * it.
     */
    @UseDriverSqlLocator
    @Query.List({@Query(type = SqlType.MSSQL, query = "alter table resourcePools add additionalSettings nvarchar(max)"),
            @Query(type = SqlType.SQL_LITE, query = "alter table resourcePools add additionalSettings TEXT"),
            @Query(type = SqlType.POSTGRES, query = "alter table resourcePools add additionalSettings TEXT")})
    @SqlUpdate
    void updateResourcePools_82_1();

    /**
     * Selects a column that exists only in the older resourcePools layout. The query fails when
     * that column is absent, so it serves as a probe for which layout is present. A null result
     * only means no row has this id.
     */
    @SqlQuery("select awsAccessKey from resourcePools where id = :id")
    String getResourcePools_72_LegacyTest(@Bind("id") String id);

    /**
     * Reads every column of the older layout, including awsTagName, remoteNoIdleBeforeFirstJob and
     * referenceId. Every _72_ alter and both renames must already have run, or the select fails on
     * the first missing column.
     */
    @SqlQuery("select id, name, description, type, active, awsAccessKey, awsSecretKey, awsRegion, awsInstanceIds, forceIdleActionBetweenJobs, instanceIdleAction, awsLaunchTemplateId, awsMaxConcurrentInstances, nuixLicenceSourceId, targetNuixWorkers, minNuixWorkers, whitelistedCertFingerprints, azureAppId, azureTenant, azureKey, azureVmNames, azureSubscriptionId, useRemoteEngines, remoteAwsInstanceIds, remoteInstanceIdleAction, remoteAwsLaunchTemplateId, remoteAwsMaxConcurrentInstances, remoteNuixLicenceSourceId, remoteTargetNuixWorkers, remoteMinNuixWorkers, awsTagName, awsTagValue, remoteAwsTagName, remoteAwsTagValue, remoteNoIdleDuringJob, remoteNoIdleBeforeFirstJob, referenceId from resourcePools")
    @RegisterRowMapper(ResourcePoolLegacyMapper.class)
    List<ResourcePoolModel> getResourcePools_72_Legacy();

    /**
     * Each _72_ alter adds one column and fails if that column already exists. Each one must run
     * once, and only on tables created before it.
     */
    @SqlUpdate("alter table resourcePools add azureSubscriptionId varchar(128)")
    void updateResourcePoolsTable_72_1();

    @SqlUpdate("alter table resourcePools add azureAppId varchar(128)")
    void updateResourcePoolsTable_72_2();

    @UseDriverSqlLocator
    @Query.List({@Query(type = SqlType.MSSQL, query = "alter table resourcePools add azureTenant nvarchar(max)"),
            @Query(type = SqlType.SQL_LITE, query = "alter table resourcePools add azureTenant TEXT"),
            @Query(type = SqlType.POSTGRES, query = "alter table resourcePools add azureTenant TEXT")})
    @SqlUpdate
    void updateResourcePoolsTable_72_3();

    @UseDriverSqlLocator
    @Query.List({@Query(type = SqlType.MSSQL, query = "alter table resourcePools add azureKey nvarchar(max)"),
            @Query(type = SqlType.SQL_LITE, query = "alter table resourcePools add azureKey TEXT"),
            @Query(type = SqlType.POSTGRES, query = "alter table resourcePools add azureKey TEXT")})
    @SqlUpdate
    void updateResourcePoolsTable_72_4();

    @UseDriverSqlLocator
    @Query.List({@Query(type = SqlType.MSSQL, query = "alter table resourcePools add azureVmNames nvarchar(max)"),
            @Query(type = SqlType.SQL_LITE, query = "alter table resourcePools add azureVmNames TEXT"),
            @Query(type = SqlType.POSTGRES, query = "alter table resourcePools add azureVmNames TEXT")})
    @SqlUpdate
    void updateResourcePoolsTable_72_5();

    /**
     * Renames an existing column rather than adding one, so the data it already holds stays in
     * place under the name the legacy select reads. Running this a second time fails, because the
     * old name no longer exists.
     */
    @SqlUpdate("alter table resourcePools rename awsPowerCycleBetweenJobs to forceIdleActionBetweenJobs")
    void updateResourcePoolsTable_72_6();

    /**
     * Same as the rename above: keeps the stored values under the new name instanceIdleAction.
     */
    @SqlUpdate("alter table resourcePools rename awsJobEndAction to instanceIdleAction")
    void updateResourcePoolsTable_72_7();

    @SqlUpdate("alter table resourcePools add minNuixWorkers int")
    void updateResourcePoolsTable_72_8();

    /**
     * bit is used here for every database rather than choosing per driver.
     */
    @SqlUpdate("alter table resourcePools add useRemoteEngines bit")
    void updateResourcePoolsTable_72_9();

    @UseDriverSqlLocator
    @Query.List({@Query(type = SqlType.MSSQL, query = "alter table resourcePools add remoteAwsInstanceIds nvarchar(max)"),
            @Query(type = SqlType.SQL_LITE, query = "alter table resourcePools add remoteAwsInstanceIds TEXT"),
            @Query(type = SqlType.POSTGRES, query = "alter table resourcePools add remoteAwsInstanceIds TEXT")})
    @SqlUpdate
    void updateResourcePoolsTable_72_10();

    @SqlUpdate("alter table resourcePools add remoteInstanceIdleAction varchar(128)")
    void updateResourcePoolsTable_72_12();

    @SqlUpdate("alter table resourcePools add remoteAwsLaunchTemplateId varchar(128)")
    void updateResourcePoolsTable_72_13();

    @SqlUpdate("alter table resourcePools add remoteAwsMaxConcurrentInstances int")
    void updateResourcePoolsTable_72_14();

    @SqlUpdate("alter table resourcePools add remoteNuixLicenceSourceId varchar(128)")
    void updateResourcePoolsTable_72_15();

    @SqlUpdate("alter table resourcePools add remoteTargetNuixWorkers int")
    void updateResourcePoolsTable_72_16();

    @SqlUpdate("alter table resourcePools add remoteMinNuixWorkers int")
    void updateResourcePoolsTable_72_17();

    /**
     * The a and b steps add a tag name and its value as two separate columns, each limited to 128
     * characters.
     */
    @SqlUpdate("alter table resourcePools add awsTagName varchar(128)")
    void updateResourcePoolsTable_72_18a();

    @SqlUpdate("alter table resourcePools add awsTagValue varchar(128)")
    void updateResourcePoolsTable_72_18b();

    @SqlUpdate("alter table resourcePools add remoteAwsTagName varchar(128)")
    void updateResourcePoolsTable_72_19a();

    @SqlUpdate("alter table resourcePools add remoteAwsTagValue varchar(128)")
    void updateResourcePoolsTable_72_19b();

    @SqlUpdate("alter table resourcePools add remoteNoIdleDuringJob bit")
    void updateResourcePoolsTable_72_20();

    @SqlUpdate("alter table resourcePools add remoteNoIdleBeforeFirstJob bit")
    void updateResourcePoolsTable_72_21();

    @SqlUpdate("alter table resourcePools add referenceId varchar(128)")
    void updateResourcePoolsTable_72_22();

    @SqlQuery("select id from resourcePools where id = :id")
    String testResourcePoolTable(@Bind("id") String id);

    @SqlQuery("select id from resourcePools")
    List<String> getResourcePoolIds();

    @SqlQuery("select id, name, description, type, active, referenceId, cloudSettings, additionalSettings from resourcePools")
    @RegisterRowMapper(ResourcePoolMapper.class)
    List<ResourcePoolModel> getResourcePools();

    /**
     * Returns null when no pool has this id.
     */
    @SqlQuery("select id, name, description, type, active, referenceId, cloudSettings, additionalSettings from resourcePools where id = :id")
    @RegisterRowMapper(ResourcePoolMapper.class)
    ResourcePoolModel getResourcePool(@Bind("id") String id);

    @SqlUpdate("insert into resourcePools (id, name, description, type, active, referenceId, cloudSettings, additionalSettings) values (:id, :name, :description, :type, :active, :referenceId, :cloudSettings, :additionalSettings)")
    void addResourcePool(@BindResourcePool ResourcePoolModel resourcePool);

    /**
     * Batch insert of pools in the current layout. Row values must already be packed into
     * cloudSettings and additionalSettings.
     */
    @SqlBatch("insert into resourcePools (id, name, description, type, active, referenceId, cloudSettings, additionalSettings) values (:id, :name, :description, :type, :active, :referenceId, :cloudSettings, :additionalSettings)")
    void addResourcePools(@BindResourcePool List<ResourcePoolModel> resourcePools);

    /**
     * Returns the number of rows changed. 0 means no pool has this id, so a caller wanting an
     * upsert must insert itself.
     */
    @SqlUpdate("update resourcePools set name = :name, description = :description, type = :type, active = :active, referenceId = :referenceId, cloudSettings = :cloudSettings, additionalSettings = :additionalSettings where id = :id")
    int updateResourcePool(@BindResourcePool ResourcePoolModel resourcePool);

    @SqlUpdate("delete from resourcePools where id = :id")
    void deleteResourcePool(@Bind("id") String id);

    /**
     * The composite key lets an engine belong to many pools and a pool hold many engines.
     * Inserting the same pair twice fails.
     */
    @SqlUpdate("create table resourcePoolsEngines (resourcePoolId varchar(128), engineId varchar(128), primary key (resourcePoolId, engineId))")
    void createResourcePoolsEnginesTable();

    @SqlUpdate("create index resourcePoolsEnginesEngineIdIndex ON resourcePoolsEngines (resourcePoolId, engineId)")
    void createResourcePoolsEnginesEngineIdIndex();

    @SqlUpdate("insert into resourcePoolsEngines (resourcePoolId, engineId) values (:resourcePoolId, :engineId)")
    void addResourcePoolIdEngineId(@Bind("resourcePoolId") String resourcePoolId, @Bind("engineId") String engineId);

    /**
     * Returned as a Set, so duplicate pool ids collapse. The result is empty when the engine is in
     * no pool.
     */
    @SqlQuery("select resourcePoolId from resourcePoolsEngines where engineId = :engineId")
    Set<String> getResourcePoolIdsWithEngineIds(@Bind("engineId") String engineId);

    @SqlQuery("select engineId from resourcePoolsEngines where resourcePoolId = :resourcePoolId")
    Set<String> getEnginesIdsWithResourcePoolId(@Bind("resourcePoolId") String resourcePoolId);

    /**
     * Removes every link for the pool but leaves the engine rows intact. Run this before
     * deleteResourcePool so no links point at a missing pool.
     */
    @SqlUpdate("delete from resourcePoolsEngines where resourcePoolId = :resourcePoolId ")
    void deleteResourcePoolEngines(@Bind("resourcePoolId") String resourcePoolId);

    /**
     * Removes every link for the engine in this table only. Remote links live in
     * resourcePoolsRemoteEngines and are deleted separately.
     */
    @SqlUpdate("delete from resourcePoolsEngines where engineId = :engineId ")
    void deleteEngineResourcePools(@Bind("engineId") String engineId);

    /**
     * Same shape as resourcePoolsEngines but a separate table. An engine can be linked to a pool
     * as local, as remote, or as both.
     */
    @SqlUpdate("create table resourcePoolsRemoteEngines (resourcePoolId varchar(128), engineId varchar(128), primary key (resourcePoolId, engineId))")
    void createResourcePoolsRemoteEnginesTable();

    @SqlUpdate("create index resourcePoolsRemoteEnginesRemoteEngineIdIndex ON resourcePoolsRemoteEngines (resourcePoolId, engineId)")
    void createResourcePoolsRemoteEnginesEngineIdIndex();

    @SqlUpdate("insert into resourcePoolsRemoteEngines (resourcePoolId, engineId) values (:resourcePoolId, :engineId)")
    void addResourcePoolIdRemoteEngineId(@Bind("resourcePoolId") String resourcePoolId, @Bind("engineId") String engineId);

    @SqlQuery("select resourcePoolId from resourcePoolsRemoteEngines where engineId = :engineId")
    Set<String> getResourcePoolIdsWithRemoteEngineIds(@Bind("engineId") String engineId);

    @SqlQuery("select engineId from resourcePoolsRemoteEngines where resourcePoolId = :resourcePoolId")
    Set<String> getRemoteEnginesIdsWithResourcePoolId(@Bind("resourcePoolId") String resourcePoolId);

    @SqlUpdate("delete from resourcePoolsRemoteEngines where resourcePoolId = :resourcePoolId ")
    void deleteResourcePoolRemoteEngines(@Bind("resourcePoolId") String resourcePoolId);

    /**
     * Clears only the remote links for the engine. Pair this with deleteEngineResourcePools when
     * an engine is removed.
     */
    @SqlUpdate("delete from resourcePoolsRemoteEngines where engineId = :engineId ")
    void deleteRemoteEngineResourcePools(@Bind("engineId") String engineId);

    /**
     * The SQLite column order differs from the others (jobTimeoutSettings before javaFolder). This
     * is harmless because every statement names its columns explicitly.
     */
    @UseDriverSqlLocator
    @Query.List({@Query(type = SqlType.MSSQL, query = "create table executionProfiles (id varchar(128) primary key not null, name nvarchar(max), description nvarchar(max), engineAccountUsername nvarchar(max), engineAccountPassword nvarchar(max), engineCommandLineParameters nvarchar(max), workflowParameters nvarchar(max), nuixProfiles  nvarchar(max), additionalFiles nvarchar(max), engineLogFolder nvarchar(max), nuixEngineFolder nvarchar(max), notificationRules nvarchar(max), reference nvarchar(max), referenceVersion nvarchar(max), javaFolder nvarchar(max), jobTimeoutSettings nvarchar(max), jobProgressSettings nvarchar(max), schedulerUrl nvarchar(max), workerTempFolder nvarchar(max))"),
            @Query(type = SqlType.SQL_LITE, query = "create table executionProfiles (id varchar(128) primary key not null, name TEXT, description TEXT, engineAccountUsername TEXT, engineAccountPassword TEXT, engineCommandLineParameters TEXT, workflowParameters TEXT, nuixProfiles TEXT, additionalFiles TEXT, engineLogFolder TEXT, nuixEngineFolder TEXT, notificationRules TEXT, reference TEXT, referenceVersion TEXT, jobTimeoutSettings TEXT, jobProgressSettings TEXT, javaFolder TEXT, schedulerUrl TEXT, workerTempFolder TEXT)"),
            @Query(type = SqlType.POSTGRES, query = "create table executionProfiles (id varchar(128) primary key not null, name TEXT, description TEXT, engineAccountUsername TEXT, engineAccountPassword TEXT, engineCommandLineParameters TEXT, workflowParameters TEXT, nuixProfiles TEXT, additionalFiles TEXT, engineLogFolder TEXT, nuixEngineFolder TEXT, notificationRules TEXT, reference TEXT, referenceVersion TEXT, jobTimeoutSettings TEXT, jobProgressSettings TEXT, javaFolder TEXT, schedulerUrl TEXT, workerTempFolder TEXT)")})
    @SqlUpdate
    void createExecutionProfilesTable();


}
