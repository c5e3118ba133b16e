/*
 * Declares Jdbi SQL-object statements for three tables: logs, which holds message lines keyed by
 * id, component, date and logLine; componentHistory, which holds versioned component data; and
 * jobHistory, which links a job to the component versions it used. Statements that differ by
 * database give one SQL text per SqlType (MSSQL, SQLite, Postgres) under @UseDriverSqlLocator, and
 * the rest share one text. Tables must exist before their indexes and queries, and getLogsForRange
 * on SQLite also needs logIdComponentIndex. Retention uses date cut-offs or repeated deletion of
 * the oldest block of rows.
 */
package com.ralravia.automate.scheduler.persistance.logging;

import com.ralravia.automate.scheduler.persistance.application.HistoryComponentMapper;
import com.ralravia.automate.utils.general.SqlType;
import com.ralravia.automate.utils.models.internal.logging.LogEventModel;
import com.ralravia.automate.utils.models.internal.logging.LogInfoModel;
import com.ralravia.automate.utils.models.internal.logging.history.HistoryComponent;
import com.ralravia.automate.utils.models.internal.logging.history.HistoryComponentType;
import com.ralravia.automate.utils.sql.Query;
import com.ralravia.automate.utils.sql.UseDriverSqlLocator;

import java.util.List;
import java.util.Set;

import org.jdbi.v3.sqlobject.config.RegisterBeanMapper;
import org.jdbi.v3.sqlobject.config.RegisterRowMapper;
import org.jdbi.v3.sqlobject.customizer.Bind;
import org.jdbi.v3.sqlobject.customizer.BindBean;
import org.jdbi.v3.sqlobject.statement.SqlBatch;
import org.jdbi.v3.sqlobject.statement.SqlQuery;
import org.jdbi.v3.sqlobject.statement.SqlUpdate;

public interface LoggingDao {
    /**
     * A trivial round trip that returns 1 whenever the connection can run a query.
     */
    @SqlQuery("select 1")
    int checkConnection();

    /**
     * Reads from logs, so it raises an SQL error when that table does not exist.
     */
    @SqlQuery("select id from logs where id=''")
    String checkLogsTable();

    /**
     * With the key (id, component, date, logLine), two lines of one component at the same date
     * need different logLine values; only the message column type differs between dialects.
     */
    @Query.List({
            @Query(type = SqlType.MSSQL, query = "create table logs (id varchar(128), component varchar(128), date BIGINT, message varbinary(max), jobId varchar(128), logLine INT, primary key (id, component, date, logLine))"),
            @Query(type = SqlType.SQL_LITE, query = "create table logs (id varchar(128), component varchar(128), date BIGINT, message blob, jobId varchar(128), logLine INT, primary key (id, component, date, logLine))"),
            @Query(type = SqlType.POSTGRES, query = "create table logs (id varchar(128), component varchar(128), date BIGINT, message BYTEA, jobId varchar(128), logLine INT, primary key (id, component, date, logLine))")
    })
    @UseDriverSqlLocator
    @SqlUpdate
    void createLogsTable();

    /**
     * First step of updateLogs_72: on MSSQL it adds the column message2, and on SQLite and
     * Postgres it creates the empty table sqlb_temp_table_logs, which declares no primary key.
     */
    @Query.List({
            @Query(type = SqlType.MSSQL, query = "ALTER TABLE logs ADD message2 varbinary(max);"),
            @Query(type = SqlType.SQL_LITE, query = "create table sqlb_temp_table_logs (id varchar(128), component varchar(128), date BIGINT, message BLOB, jobId varchar(128), logLine INT);"),
            @Query(type = SqlType.POSTGRES, query = "create table sqlb_temp_table_logs (id varchar(128), component varchar(128), date BIGINT, message BYTEA, jobId varchar(128), logLine INT);"),
    })
    @UseDriverSqlLocator
    @SqlUpdate
    void createTempV2();

    /**
     * Second step: copies every existing message into the new column or table, so it has to run
     * after createTempV2 and before dropValues removes the source.
     */
    @Query.List({
            @Query(type = SqlType.MSSQL, query = "UPDATE logs SET message2 = CONVERT(varbinary(max), \"message\");"),
            @Query(type = SqlType.SQL_LITE, query = "insert into sqlb_temp_table_logs select id, component, date, message, jobId, logLine from logs;"),
            @Query(type = SqlType.POSTGRES, query = "insert into sqlb_temp_table_logs select id, component, date, message, jobId, logLine from logs;")
    })
    @UseDriverSqlLocator
    @SqlUpdate
    void insertTempV2();
    /**
     * Third step: drops the old message column on MSSQL, or the whole old logs table on SQLite and
     * Postgres; any row not yet copied is lost here.
     */
    @Query.List({
            @Query(type = SqlType.MSSQL, query = "ALTER TABLE logs DROP COLUMN \"message\";"),
            @Query(type = SqlType.SQL_LITE, query = "drop table logs;"),
            @Query(type = SqlType.POSTGRES, query = "drop table logs;")
    })
    @UseDriverSqlLocator
    @SqlUpdate
    void dropValues();

    /**
     * Last step: gives the copied data its old name again, so queries that read logs.message keep
     * working afterwards.
     */
    @Query.List({
            @Query(type = SqlType.MSSQL, query = "sp_rename \"logs.message2\", \"message\", \"COLUMN\";"),
            @Query(type = SqlType.SQL_LITE, query = "alter table sqlb_temp_table_logs rename to logs;"),
            @Query(type = SqlType.POSTGRES, query = "alter table sqlb_temp_table_logs rename to logs;")
    })
    @UseDriverSqlLocator
    @SqlUpdate
    void alterTempV2();

    /**
     * Each call is a separate statement; if one throws, the later ones do not run and logs stays
     * in whatever shape it has reached.
     */
    default void updateLogs_72(){
        createTempV2();
        insertTempV2();
        dropValues();
        alterTempV2();
    }

    @SqlUpdate("create index logIdDateIndex ON logs (id, jobId, date)")
    void createLogIdDateIndex();

    @SqlUpdate("create index logDateIndex ON logs (date)")
    void createLogDateIndex();

    /**
     * getLogsForRange on SQLite names this index with INDEXED BY, which SQLite rejects if the
     * index is missing, so the index has to be created before that query runs.
     */
    @SqlUpdate("create index logIdComponentIndex ON logs (id ASC, jobId, date, component)")
    void createLogIdComponentIndex();

    /**
     * The date window is half-open: after=100 and before=200 match dates 100 through 199. SQLite
     * and Postgres return one row per (id, jobId), carrying the component of one matching row,
     * while MSSQL returns one row per distinct (id, jobId, component).
     */
    @Query.List({
            @Query(type = SqlType.MSSQL, query = "select distinct id, jobId, component from logs where date >= :after and date < :before order by id"),
            @Query(type = SqlType.SQL_LITE, query = "select id, jobId, component from logs indexed by logIdComponentIndex where date >= :after and date < :before group by id, jobId"),
            @Query(type = SqlType.POSTGRES, query = "select distinct on (id, jobId) id, jobId, component from logs where date >= :after and date < :before order by id, jobId")
    })
    @SqlQuery
    @UseDriverSqlLocator
    @RegisterBeanMapper(LogInfoModel.class)
    List<LogInfoModel> getLogsForRange(@Bind("after") long after, @Bind("before") long before);

    /**
     * Lists each distinct (id, jobId, component) logged under the given job, ordered by id, with
     * no date limit.
     */
    @SqlQuery("select id, jobId, component from logs where jobId = :jobId group by id, jobId, component order by id")
    @RegisterBeanMapper(LogInfoModel.class)
    List<LogInfoModel> getLogsForJobId(@Bind("jobId") String jobId);

    /**
     * Matches only rows whose jobId is null, inside the half-open date window, oldest first and at
     * most 8192 of them; if 10000 rows match, the newest 1808 are left out of the call.
     */
    @Query.List({
            @Query(type = SqlType.MSSQL, query = "select top(8192) message, date, logLine from logs where date >=:after and date < :before and id=:id and jobId is null order by date asc"),
            @Query(type = SqlType.SQL_LITE, query = "select message, date, logLine from logs where date >=:after and date < :before and id=:id and jobId is null order by date asc limit 8192"),
            @Query(type = SqlType.POSTGRES, query = "select message, date, logLine from logs where date >=:after and date < :before and id=:id and jobId is null order by date asc limit 8192")
    })
    @SqlQuery
    @UseDriverSqlLocator
    @RegisterBeanMapper(LogEventModel.class)
    List<LogEventModel> getSystemLogs(@Bind("id") String id, @Bind("after") long after, @Bind("before") long before);

    /**
     * There is no upper date bound and after is inclusive; results stop at the 8192 oldest rows
     * per call, so getting more takes another query with a later after.
     */
    @Query.List({
            @Query(type = SqlType.MSSQL, query = "select top(8192) message, date, logLine from logs where id=:id and jobId=:jobId and date >= :after order by date asc"),
            @Query(type = SqlType.SQL_LITE, query = "select message, date, logLine from logs where id=:id and jobId=:jobId and date >= :after order by date asc limit 8192"),
            @Query(type = SqlType.POSTGRES, query = "select message, date, logLine from logs where id=:id and jobId=:jobId and date >= :after order by date asc limit 8192")
    })
    @SqlQuery
    @UseDriverSqlLocator
    @RegisterBeanMapper(LogEventModel.class)
    List<LogEventModel> getJobLogs(@Bind("id") String id, @Bind("jobId") String jobId, @Bind("after") long after);

    /**
     * Returns the oldest date in logs as a boxed Long, so an empty table gives null rather than a
     * number.
     */
    @Query.List({
            @Query(type = SqlType.MSSQL, query = "select top(1) date from logs order by date asc"),
            @Query(type = SqlType.SQL_LITE, query = "select date from logs order by date asc limit 1"),
            @Query(type = SqlType.POSTGRES, query = "select date from logs order by date asc limit 1")
    })
    @UseDriverSqlLocator
    @SqlQuery
    Long getEarliestLogs();

    /**
     * Removes at most 16384 rows per call, always the oldest by date: MSSQL numbers the rows in a
     * derived table, SQLite picks them by ROWID and Postgres by ctid. Trimming further needs
     * repeated calls.
     */
    @Query.List({
            @Query(type = SqlType.MSSQL, query = "delete T from (select top(16384) row_number() over(order by \"date\" asc) as rowid from logs order by \"date\" asc) T where T.rowid <= 16384"),
            @Query(type = SqlType.SQL_LITE, query = "delete from logs where \"ROWID\" in (select ROWID from logs order by date asc limit 16384)"),
            @Query(type = SqlType.POSTGRES, query = "delete from logs where ctid in (select ctid  from logs order by date asc limit 16384)")
    })
    @UseDriverSqlLocator
    @SqlUpdate
    void deleteEarliestLogs();

    /**
     * This statement skips the dialect locator, so the same text goes to every database.
     */
    @SqlUpdate("VACUUM logs")
    void vacuumLogsPostgresql();

    /**
     * Deletes rows strictly older than after and returns how many went: with after=1000, a row at
     * date 999 is removed and one at date 1000 stays.
     */
    @SqlUpdate("delete from logs where date < :after")
    int deleteLogs(@Bind("after") long after);

    /**
     * Removes all lines of one component under one id, across every job and date, and returns the
     * number of rows removed.
     */
    @SqlUpdate("delete from logs where id = :id AND component = :component")
    int deleteLogs(@Bind("id") String id, @Bind("component") String component);

    /**
     * Each list element becomes one batched insert, with its bean properties filling the named
     * parameters, and the array holds one update count per element. On a table made by
     * createLogsTable, a row repeating an existing (id, component, date, logLine) clashes with the
     * primary key.
     */
    @SqlBatch("insert into logs (id, component, date, message, jobId, logLine) VALUES (:id, :component, :date, :message, :jobId, :logLine)")
    int[] insertLogEvents(@BindBean List<LogEventModel> events);

    /**
     * Returns a size in bytes, worked out per dialect. MSSQL sums the used 8 KB pages of logs and
     * its indexes. SQLite counts the in-use pages of the whole database file, so 1000 pages with
     * 100 free at 4096 bytes gives 3686400. Postgres measures the main data of logs alone, without
     * its indexes.
     */
    @Query.List({
            @Query(type = SqlType.MSSQL, query = "SELECT SUM(a.used_pages) * 8192 AS 'size' FROM sys.tables t INNER JOIN sys.schemas s ON s.schema_id = t.schema_id INNER JOIN sys.indexes i ON t.OBJECT_ID = i.object_id INNER JOIN sys.partitions p ON i.object_id = p.OBJECT_ID AND i.index_id = p.index_id INNER JOIN sys.allocation_units a ON p.partition_id = a.container_id WHERE t.NAME = 'logs' and t.is_ms_shipped = 0"),
            @Query(type = SqlType.SQL_LITE, query = "select (page_count - freelist_count) * page_size as size from pragma_page_count(), pragma_page_size(), pragma_freelist_count()"),
            @Query(type = SqlType.POSTGRES, query = "select pg_relation_size('logs')")
    })
    @UseDriverSqlLocator
    @SqlQuery
    Long getDatabaseSize();

    /**
     * With the key (id, version, type), one component version can hold one row per type;
     * dateLastUsed is the column deleteComponentHistoryAfter filters on.
     */
    @Query.List({
            @Query(type = SqlType.MSSQL, query = "create table componentHistory (id nvarchar(256), version bigint not null, type nvarchar(256) not null, data nvarchar(max), dateLastUsed bigint not null, primary key(id, version, type))"),
            @Query(type = SqlType.SQL_LITE, query = "create table componentHistory (id varchar(128) not null, version bigint not null, type varchar(128) not null, data TEXT, dateLastUsed bigint not null, primary key(id, version, type))"),
            @Query(type = SqlType.POSTGRES, query = "create table componentHistory (id varchar(128) not null, version bigint not null, type varchar(128) not null, data TEXT, dateLastUsed bigint not null, primary key(id, version, type))")
    })
    @SqlUpdate
    @UseDriverSqlLocator
    void createComponentHistoryTable();

    /**
     * The Set collapses an id stored under several versions or types into one entry.
     */
    @SqlQuery("select id from componentHistory")
    Set<String> getComponentHistoryIds();

    @SqlQuery("select id, version, type, data from componentHistory where id = :id")
    @RegisterRowMapper(HistoryComponentMapper.class)
    List<HistoryComponent> getHistoryComponentsForId(@Bind("id") String id);

    @SqlQuery("select id, version, type, data from componentHistory where id = :id and type = :type")
    @RegisterRowMapper(HistoryComponentMapper.class)
    List<HistoryComponent> getHistoryComponentsForType(@Bind("id") String id, @Bind("type") String type);


    /**
     * Filters by id and version only, so several types for that pair can match even though only
     * one object is returned.
     */
    @SqlQuery("select id, version, type, data from componentHistory where id = :id and version = :version")
    @RegisterRowMapper(HistoryComponentMapper.class)
    HistoryComponent getHistoryComponentForVersion(@Bind("id") String id, @Bind("version") long version);

    /**
     * Returns true when getHistoryComponentForVersion finds a row, relying on that query giving
     * null when nothing matches.
     */
    default boolean getComponentHistoryExistsForVersion(String id, long version){
        return getHistoryComponentForVersion(id, version) != null;
    }

    @SqlUpdate("insert into componentHistory (id, version, type, data, dateLastUsed) values (:id, :version, :type, :data, :dateLastUsed)")
    void addComponentHistory(@Bind("id") String id,
                             @Bind("version") long version,
                             @Bind("type") HistoryComponentType type,
                             @Bind("data") String data,
                             @Bind("dateLastUsed") long dateLastUsed);

    /**
     * Filters on id and version only, so every type stored for that pair gets the new
     * dateLastUsed.
     */
    @SqlUpdate("update componentHistory set dateLastUsed = :dateLastUsed where id = :id and version = :version")
    void updateComponentHistory(@Bind("id") String id,
                                @Bind("version") long version,
                                @Bind("type") HistoryComponentType type,
                                @Bind("dateLastUsed") long dateLastUsed);

    /**
     * Changes a row only when its stored dateLastUsed is older: stored 500 with a new value of 400
     * leaves the row as it is, while stored 500 with 600 replaces both data and date.
     */
    @SqlUpdate("update componentHistory set dateLastUsed = :dateLastUsed, data = :data where id = :id and version = :version and type = :type and dateLastUsed < :dateLastUsed")
    void updateComponentHistoryIfNewer(@Bind("id") String id,
                                       @Bind("version") long version,
                                       @Bind("type") HistoryComponentType type,
                                       @Bind("data") String data,
                                       @Bind("dateLastUsed") long dateLastUsed);

    @SqlUpdate("delete from componentHistory where id = :id")
    void deleteComponentHistory(@Bind("id") String id);

    /**
     * Removes entries last used strictly before after and returns how many were deleted.
     */
    @SqlUpdate("delete from componentHistory where dateLastUsed < :after")
    int deleteComponentHistoryAfter(@Bind("after") long after);

    @SqlUpdate("create index componentHistoryIdIndex on componentHistory (id)")
    void createComponentHistoryIdIndex();

    @SqlUpdate("create index componentHistoryIdVersionIndex on componentHistory (id, version)")
    void createComponentHistoryIdVersionIndex();

    @SqlUpdate("create index componentHistoryIdTypeIndex on componentHistory (id, type)")
    void createComponentHistoryIdTypeIndex();

    /**
     * Holds one row per job and component version used, keyed by (jobId, componentId,
     * componentVersion); the component data itself stays in componentHistory.
     */
    @Query.List({
            @Query(type = SqlType.MSSQL, query = "create table jobHistory (jobId nvarchar(256) not null, componentId nvarchar(256) not null, componentVersion bigint not null, dateLastUsed bigint not null, primary key(jobId, componentId, componentVersion))"),
            @Query(type = SqlType.SQL_LITE, query = "create table jobHistory (jobId varchar(128) not null, componentId varchar(128) not null, componentVersion bigint not null, dateLastUsed bigint not null, primary key(jobId, componentId, componentVersion))"),
            @Query(type = SqlType.POSTGRES, query = "create table jobHistory (jobId varchar(128) not null, componentId varchar(128) not null, componentVersion bigint not null, dateLastUsed bigint not null, primary key(jobId, componentId, componentVersion))")
    })
    @SqlUpdate
    @UseDriverSqlLocator
    void createJobHistoryTable();

    /**
     * The Set reduces a job listed with several components to a single id.
     */
    @SqlQuery("select jobId from jobHistory")
    Set<String> getJobHistoryIds();

    /**
     * The inner join keeps only versions that still have a componentHistory row, and it yields one
     * result for each stored type of each version.
     */
    @SqlQuery("select id, version, type, data from componentHistory inner join jobHistory on id = componentId and version = componentVersion where jobId = :jobId")
    @RegisterRowMapper(HistoryComponentMapper.class)
    List<HistoryComponent> getJobHistoryComponents(@Bind("jobId") String id);

    @SqlUpdate("insert into jobHistory (jobId, componentId, componentVersion, dateLastUsed) values (:jobId, :componentId, :componentVersion, :dateLastUsed)")
    void addJobHistory(@Bind("jobId") String jobId,
                       @Bind("componentId") String componentId,
                       @Bind("componentVersion") long componentVersion,
                       @Bind("dateLastUsed") long dateLastUsed);

    /**
     * Sets dateLastUsed on every component row of the job at once.
     */
    @SqlUpdate("update jobHistory set dateLastUsed = :dateLastUsed where jobId = :jobId")
    void updateJobHistory(@Bind("jobId") String jobId,
                                @Bind("dateLastUsed") long dateLastUsed);

    @SqlUpdate("delete from jobHistory where jobId = :jobId")
    void deleteJobHistory(@Bind("jobId") String jobId);

    /**
     * Applies the same strictly-before cut-off as deleteComponentHistoryAfter, here to jobHistory
     * rows.
     */
    @SqlUpdate("delete from jobHistory where dateLastUsed < :after")
    int deleteJobHistoryAfter(@Bind("after") long after);

    @SqlUpdate("create index jobHistoryIdIndex on jobHistory (jobId)")
    void createJobHistoryIdIndex();
}
