/*
 * Declares the Jdbi SQL statements behind the server's configuration store: a connection probe, a
 * table of service ids, and an engines table whose rows are read into EngineModel through
 * EngineMapper and written from one through BindEngine. The engines table can be created in two
 * dialect variants, one for SQL Server and one for SQLite, which have the same columns. The
 * numbered alter statements add columns that both create statements already contain, so they only
 * apply to an engines table created before those columns existed.
 */
package com.ralravia.automate.server.persistance;

import com.ralravia.automate.utils.models.internal.engine.EngineModel;
import com.ralravia.automate.utils.persistance.BindEngine;
import com.ralravia.automate.utils.persistance.EngineMapper;

import java.util.List;

import org.jdbi.v3.sqlobject.config.RegisterRowMapper;
import org.jdbi.v3.sqlobject.customizer.Bind;
import org.jdbi.v3.sqlobject.statement.SqlQuery;
import org.jdbi.v3.sqlobject.statement.SqlUpdate;

public interface ConfigurationDao {

    /**
     * Runs a trivial query, so a call only succeeds when the database can actually execute
     * statements.
     */
    @SqlQuery("select 1")
    int checkConnection();

    /**
     * Reads ids from a table named services, which no statement in this interface creates.
     */
    @SqlQuery("select id from services")
    List<String> getLegacyIds();

    /**
     * A plain create with no existence guard, so running it against a database that already has
     * this table raises an SQL error.
     */
    @SqlUpdate("create table engineServerServices (id varchar(256) primary key not null)")
    void createServicesTable();

    @SqlQuery("select id from engineServerServices")
    List<String> getIds();

    /**
     * Deleting an id that is not present removes nothing and raises no error.
     */
    @SqlUpdate("delete from engineServerServices where id = :id ")
    void deleteId(@Bind("id") String id);

    @SqlUpdate("insert into engineServerServices (id) values (:id )")
    void addId(@Bind("id") String id);



    /**
     * SQL Server variant, which uses nvarchar(max) for the unbounded name and tags columns where
     * the SQLite variant below uses text.
     */
    @SqlUpdate("create table engines (id varchar(256) primary key not null, serverId varchar(256), name nvarchar(max), nuixLicenceSourceId varchar(256), executionProfileId varchar(256), targetNuixWorkers int, tags nvarchar(max), minNuixWorkers int, priority int, supportedExecutionMode varchar(256))")
    void createEnginesTableMssql();
    @SqlUpdate("create table engines (id varchar(256) primary key not null, serverId varchar(256), name text, nuixLicenceSourceId varchar(256), executionProfileId varchar(256), targetNuixWorkers int, tags text, minNuixWorkers int, priority int, supportedExecutionMode varchar(256))")
    void createEnginesTableSqlite();
    @SqlQuery("select id from engines")
    List<String> getEngineIds();
    /**
     * Adding a column that already exists is an SQL error, so each of these alters suits only a
     * table that lacks that column.
     */
    @SqlUpdate("alter table engines add minNuixWorkers int")
    void updateEnginesTable1();
    @SqlUpdate("alter table engines add priority int")
    void updateEnginesTable2();
    @SqlUpdate("alter table engines add supportedExecutionMode varchar(256)")
    void updateEnginesTable3();
    @SqlUpdate("alter table engines add executionProfileId varchar(256)")
    void updateEnginesTable4();
    @SqlUpdate("alter table engines add serverId varchar(256)")
    void updateEnginesTable5();
    /**
     * Has no where clause, so every engine row gets the given serverId; the returned count is the
     * number of rows changed.
     */
    @SqlUpdate("update engines set serverId = :serverId")
    int updateEnginesTable5SetServerId(@Bind("serverId") String serverId);
    /**
     * Selects every column that EngineMapper turns into an EngineModel, across all servers.
     */
    @SqlQuery("select id, serverId, name, nuixLicenceSourceId, executionProfileId, targetNuixWorkers, minNuixWorkers, priority, tags, supportedExecutionMode from engines")
    @RegisterRowMapper(EngineMapper.class)
    List<EngineModel> getEngines();
    @SqlQuery("select id, serverId, name, nuixLicenceSourceId, executionProfileId, targetNuixWorkers, minNuixWorkers, priority, tags, supportedExecutionMode from engines where serverId = :serverId")
    @RegisterRowMapper(EngineMapper.class)
    List<EngineModel> getServerEngines(@Bind("serverId") String serverId);
    @SqlUpdate("insert into engines (id, serverId, name, nuixLicenceSourceId, executionProfileId, targetNuixWorkers, minNuixWorkers, priority, tags, supportedExecutionMode) values (:id, :serverId, :name, :nuixLicenceSourceId, :executionProfileId, :targetNuixWorkers, :minNuixWorkers, :priority, :tags, :supportedExecutionMode)")
    void addEngine(@BindEngine EngineModel engine);
    /**
     * Returns the number of rows updated, which is 0 when no row has the engine's id.
     */
    @SqlUpdate("update engines set serverId = :serverId, name = :name, nuixLicenceSourceId = :nuixLicenceSourceId, executionProfileId = :executionProfileId, targetNuixWorkers = :targetNuixWorkers, minNuixWorkers = :minNuixWorkers, priority = :priority, tags = :tags, supportedExecutionMode = :supportedExecutionMode where id = :id")
    int updateEngine(@BindEngine EngineModel engine);
    @SqlUpdate("delete from engines where id = :id")
    void deleteEngine(@Bind("id") String id);
}
