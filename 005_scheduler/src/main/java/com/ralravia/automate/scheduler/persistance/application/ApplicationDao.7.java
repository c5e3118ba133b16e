package com.ralravia.automate.scheduler.persistance.application;

import com.ralravia.automate.scheduler.security.bearer.OfflineUser;
import com.ralravia.automate.utils.api.internal.permission.Permission;
import com.ralravia.automate.utils.api.internal.permission.PermissionWrapper;
import com.ralravia.automate.utils.general.SqlType;
import com.ralravia.automate.utils.models.api.job.JobExecutionLog;
import com.ralravia.automate.utils.models.api.job.JobOperationMimeTypeStats;
import com.ralravia.automate.utils.models.api.schedule.Run;
import com.ralravia.automate.utils.models.api.schedule.Schedule;
import com.ralravia.automate.utils.models.api.securitypolicy.Identifier;
import com.ralravia.automate.utils.models.internal.job.JobDetailsModel;
import com.ralravia.automate.utils.models.internal.job.JobState;
import com.ralravia.automate.utils.models.internal.logging.LogEventModel;
import com.ralravia.automate.utils.models.internal.policy.PolicyInfoModel;
import com.ralravia.automate.utils.sql.Query;
import com.ralravia.automate.utils.sql.UseDriverSqlLocator;
import java.util.List;
import java.util.Set;

import org.jdbi.v3.sqlobject.config.RegisterBeanMapper;
import org.jdbi.v3.sqlobject.config.RegisterRowMapper;
import org.jdbi.v3.sqlobject.customizer.Bind;
import org.jdbi.v3.sqlobject.customizer.BindBean;
import org.jdbi.v3.sqlobject.customizer.BindList;
import org.jdbi.v3.sqlobject.statement.SqlBatch;
import org.jdbi.v3.sqlobject.statement.SqlQuery;
import org.jdbi.v3.sqlobject.statement.SqlUpdate;

public interface ApplicationDao {
    //region Jobs Table

    @SqlUpdate("create index submittedDateIndex ON jobs (submittedDate)")
    void createSubmittedDateIndex();

    /**
     * The index covers lastStateChangedDate, which the filtered job query ranges over and sorts
     * by.
     */
    @SqlUpdate("create index lastStateChangedDateIndex ON jobs (lastStateChangedDate)")
    void createLastStateChangedIndex();

    /**
     * The state is bound separately from the model, so it is taken from the second argument and
     * not from jobDetails.
     */
    @SqlUpdate("insert into jobs (id, state, clientId, matterId, libraryWorkflowId, priority, submittedBy, submittedDate, lastStateChangedDate, name, notes, xml) values (:id, :state, :clientId, :matterId, :libraryWorkflowId, :priority, :submittedBy, :submittedDate, :lastStateChangedDate, :name, :notes, :xml)")
    void addJobDetails(@BindJobDetails JobDetailsModel jobDetails, @Bind("state") JobState state);

    /**
     * Returns the number of rows changed, which is 0 when no job has this id. Callers can use that
     * to fall back to an insert.
     */
    @SqlUpdate("update jobs set state = :state, clientId = :clientId, matterId = :matterId, libraryWorkflowId = :libraryWorkflowId, priority = :priority, submittedBy = :submittedBy, submittedDate = :submittedDate, lastStateChangedDate = :lastStateChangedDate, name = :name, notes = :notes, xml =:xml  where id = :id")
    int updateJobDetails(@BindJobDetails JobDetailsModel jobDetails, @Bind("state") JobState state);

    /**
     * Leaves the state column unchanged and rewrites every other column.
     */
    @SqlUpdate("update jobs set clientId = :clientId, matterId = :matterId, libraryWorkflowId = :libraryWorkflowId, priority = :priority, submittedBy = :submittedBy, submittedDate = :submittedDate, lastStateChangedDate = :lastStateChangedDate, name = :name, notes = :notes, xml =:xml  where id = :id")
    int updateJobDetails(@BindJobDetails JobDetailsModel jobDetails);

    /**
     * Batch form of the state-preserving update, returning one count per job in list order.
     */
    @SqlBatch("update jobs set clientId = :clientId, matterId = :matterId, libraryWorkflowId = :libraryWorkflowId, priority = :priority, submittedBy = :submittedBy, submittedDate = :submittedDate, lastStateChangedDate = :lastStateChangedDate, name = :name, notes = :notes, xml =:xml  where id = :id")
    int[] updateJobDetails(@BindJobDetails List<JobDetailsModel> jobDetails);

    /**
     * Returns every job in the given state with no limit, including its xml column.
     */
    @SqlQuery("select id, state, clientId, matterId, libraryWorkflowId, priority, submittedBy, submittedDate, lastStateChangedDate, name, notes, xml from jobs where state = :state")
    @RegisterRowMapper(JobDetailsMapper.class)
    List<JobDetailsModel> getJobDetails(@Bind("state") JobState state);

    /**
     * The row limit is written per dialect: MSSQL uses "top (:limit)", while SQLite and Postgres
     * append "limit :limit". Rows come newest first by lastStateChangedDate, so the limit keeps
     * the most recent matches. Both date bounds are inclusive. A later afterDate than beforeDate
     * returns no rows.
     */
    @UseDriverSqlLocator
    @Query.List({
            // The sentinel string must be bound into any list that should not filter, because an
            // empty list throws instead of binding. For example, submitters
            // {"__EMPTY_LIST_SENTINEL__"} makes that clause true for every row. A set holding the
            // sentinel together with real ids also matches every row, since the sentinel test
            // alone satisfies the "or".
            @Query(type = SqlType.MSSQL, query = "select top (:limit) id, state, clientId, matterId, libraryWorkflowId, priority, submittedBy, submittedDate, lastStateChangedDate, name, notes, xml from jobs where state = :state and lastStateChangedDate >= :afterDate and lastStateChangedDate \\<= :beforeDate and ('__EMPTY_LIST_SENTINEL__' in (<submitters>) or submittedBy in (<submitters>)) and ('__EMPTY_LIST_SENTINEL__' in (<clientIds>) or clientId in (<clientIds>)) and ('__EMPTY_LIST_SENTINEL__' in (<matterIds>) or  matterId in (<matterIds>)) order by lastStateChangedDate desc"),
            @Query(type = SqlType.SQL_LITE, query = "select id, state, clientId, matterId, libraryWorkflowId, priority, submittedBy, submittedDate, lastStateChangedDate, name, notes, xml from jobs where state = :state and lastStateChangedDate >= :afterDate and lastStateChangedDate \\<= :beforeDate and ('__EMPTY_LIST_SENTINEL__' in (<submitters>) or submittedBy in (<submitters>)) and ('__EMPTY_LIST_SENTINEL__' in (<clientIds>) or clientId in (<clientIds>)) and ('__EMPTY_LIST_SENTINEL__' in (<matterIds>) or  matterId in (<matterIds>)) order by lastStateChangedDate desc limit :limit"),
            @Query(type = SqlType.POSTGRES, query = "select id, state, clientId, matterId, libraryWorkflowId, priority, submittedBy, submittedDate, lastStateChangedDate, name, notes, xml from jobs where state = :state and lastStateChangedDate >= :afterDate and lastStateChangedDate \\<= :beforeDate and ('__EMPTY_LIST_SENTINEL__' in (<submitters>) or submittedBy in (<submitters>)) and ('__EMPTY_LIST_SENTINEL__' in (<clientIds>) or clientId in (<clientIds>)) and ('__EMPTY_LIST_SENTINEL__' in (<matterIds>) or  matterId in (<matterIds>)) order by lastStateChangedDate desc limit :limit")
    })
    @SqlQuery
    @RegisterRowMapper(JobDetailsMapper.class)
    List<JobDetailsModel> getJobDetails(@Bind("state") JobState state, @Bind("beforeDate") long beforeDate, @Bind("afterDate") long afterDate, @Bind("limit") int limit,
            @BindList(value = "submitters", onEmpty = BindList.EmptyHandling.THROW) Set<String> submitters,
            @BindList(value = "clientIds", onEmpty = BindList.EmptyHandling.THROW) Set<String> clientIds,
            @BindList(value = "matterIds", onEmpty = BindList.EmptyHandling.THROW) Set<String> matterIds);

    @SqlQuery("select id, state, clientId, matterId, libraryWorkflowId, priority, submittedBy, submittedDate, lastStateChangedDate, name, notes, xml from jobs where id = :id")
    @RegisterRowMapper(JobDetailsMapper.class)
    JobDetailsModel getJobDetails(@Bind("id") String id);

    /**
     * The query has no filter, so the result cannot depend on a single row being present. A
     * single-object return keeps only one mapped row.
     */
    @SqlQuery("select id, state, clientId, matterId, libraryWorkflowId, priority, submittedBy, submittedDate, lastStateChangedDate, name, notes, xml from jobs")
    @RegisterRowMapper(JobDetailsMapper.class)
    JobDetailsModel getJobDetails();

    /**
     * Returns a job only while it is still in the given state, and null otherwise.
     */
    @SqlQuery("select id, state, clientId, matterId, libraryWorkflowId, priority, submittedBy, submittedDate, lastStateChangedDate, name, notes, xml from jobs where id = :id and state = :state")
    @RegisterRowMapper(JobDetailsMapper.class)
    JobDetailsModel getJobDetails(@Bind("id") String id, @Bind("state") JobState state);

    @SqlUpdate("delete from jobs where id = :id")
    void removeJobDetails(@Bind("id") String id);

    /**
     * The delete does nothing if the job has already moved to another state.
     */
    @SqlUpdate("delete from jobs where id = :id AND state = :state")
    void removeJobDetails(@Bind("id") String id, @Bind("state") JobState state);

    /**
     * The retention date is inclusive. It is compared as a long against the stored
     * lastStateChangedDate.
     */
    @SqlQuery("select id from jobs where lastStateChangedDate <= :retentionDate AND state = :state")
    Set<String> getJobsForDateState(@Bind("retentionDate") long retentionDate, @Bind("state") JobState state);

    /**
     * An empty set throws rather than expanding to "in ()", so callers must skip the call when
     * there is nothing to remove. The result is the number of rows deleted.
     */
    @SqlUpdate("delete from jobs where id in (<archivedJobIds>)")
    int removeJobDetails(@BindList(value = "archivedJobIds", onEmpty = BindList.EmptyHandling.THROW) Set<String> archivedJobIds);

    @SqlQuery("select count(id) from jobs")
    Integer getJobsCount();

    @SqlQuery("select id from jobs")
    List<String> getJobIds();

    @SqlQuery("select distinct submittedBy from jobs")
    List<String> getAllSubmittedBy();

    /**
     * The mapper turns each row's xml column into its list of log events, so the result has one
     * list per job.
     */
    @SqlQuery("select id, xml from jobs")
    @RegisterRowMapper(LegacyJobExecutionLogMigrationMapper.class)
    List<List<LogEventModel>> getLegacyJobExecutionLog();

    //endregion

    //region Schedules Table

    @SqlQuery("select id from schedules")
    List<String> getScheduleIds();

    @UseDriverSqlLocator
    @Query.List({
            // The id is capped at 128 characters, and the serialized details go in an unbounded
            // text column. MSSQL uses nvarchar(max) for that column, while the others use TEXT.
            @Query(type = SqlType.MSSQL, query = "create table schedules (id varchar(128) primary key not null, details nvarchar(max))"),
            @Query(type = SqlType.SQL_LITE, query = "create table schedules (id varchar(128) primary key not null, details TEXT)"),
            @Query(type = SqlType.POSTGRES, query = "create table schedules (id varchar(128) primary key not null, details TEXT)")
    })
    @SqlUpdate
    void createSchedulesTable();

    @SqlQuery("select id, details from schedules")
    @RegisterRowMapper(ScheduleMapper.class)
    List<Schedule> getSchedules();

    @SqlUpdate("insert into schedules (id, details) values (:id, :details)")
    void addSchedule(@BindSchedule Schedule schedule);

    /**
     * Returns 0 when no schedule has this id.
     */
    @SqlUpdate("update schedules set details = :details where id = :id")
    int updateSchedule(@BindSchedule Schedule schedule);

    @SqlUpdate("delete from schedules where id = :id")
    void deleteSchedule(@Bind("id") String id);

    // endregion

    //region Schedule Runs Table

    @SqlQuery("select id from scheduleRuns")
    List<String> getScheduleRunsIds();

    @UseDriverSqlLocator
    @Query.List({
            // scheduleId has no foreign key or index, so the per-schedule reads and deletes scan
            // the table.
            @Query(type = SqlType.MSSQL, query = "create table scheduleRuns (id varchar(128) primary key not null, scheduleId varchar(128), details nvarchar(max))"),
            @Query(type = SqlType.SQL_LITE, query = "create table scheduleRuns (id varchar(128) primary key not null, scheduleId varchar(128), details TEXT)"),
            @Query(type = SqlType.POSTGRES, query = "create table scheduleRuns (id varchar(128) primary key not null, scheduleId varchar(128), details TEXT)")
    })
    @SqlUpdate
    void createScheduleRunsTable();

    @SqlQuery("select id, scheduleId, details from scheduleRuns WHERE scheduleId = :scheduleId")
    @RegisterRowMapper(ScheduleRunMapper.class)
    List<Run> getScheduleRuns(@Bind("scheduleId") String scheduleId);

    /**
     * The column order differs from the value list, but binding is by name, so this does not
     * matter.
     */
    @SqlUpdate("insert into scheduleRuns (id, details, scheduleId) values (:id, :details, :scheduleId)")
    void addScheduleRun(@BindScheduleRun Run run);

    /**
     * Only the details change. The run keeps the scheduleId it was inserted with.
     */
    @SqlUpdate("update scheduleRuns set details = :details where id = :id")
    void updateScheduleRun(@BindScheduleRun Run run);

    @SqlUpdate("delete from scheduleRuns where scheduleId = :scheduleId")
    void deleteScheduleRuns(@Bind("scheduleId") String scheduleId);
    //endregion

    //region JobExecutionLog Table

    @UseDriverSqlLocator
    @Query.List({
            // Each dialect has its own auto-increment id: identity(1,1), autoincrement and
            // BIGSERIAL. The log readers sort ties on date by id, so the id must keep growing in
            // insertion order. MSSQL stores jobId as nvarchar(256), while the other dialects use
            // varchar(128).
            @Query(type = SqlType.MSSQL, query = "create table jobExecutionLog (id integer identity(1,1) primary key, jobId nvarchar(256) not null, "
                    + "level nvarchar(256) not null, date bigint, message varbinary(max))"),
            @Query(type = SqlType.SQL_LITE, query = "create table jobExecutionLog (id integer, jobId varchar(128) not null, level varchar(128) not null, date bigint, message blob, primary key (id autoincrement))"),
            @Query(type = SqlType.POSTGRES, query = "create table jobExecutionLog (id BIGSERIAL primary key, jobId varchar(128) not null, level varchar(128) not null, date bigint, message BYTEA)")
    })
    @SqlUpdate
    void createJobExecutionLogTable();

    /**
     * Returns the jobId when the job has log rows, and otherwise null. It serves as an existence
     * check. With several rows, only the first is used.
     */
    @SqlQuery("select jobId from jobExecutionLog where jobId = :jobId")
    String getJobExecutionLogJobId(@Bind("jobId") String jobId);

    @SqlQuery("select distinct jobId from jobExecutionLog")
    List<String> getJobExecutionLogJobIds();

    /**
     * Several entries can share the same date, and ordering by id after date keeps them in the
     * order they were inserted.
     */
    @SqlQuery("select message, date, level from jobExecutionLog where jobId = :jobId order by date, id asc")
    @RegisterRowMapper(ExecutionLogMapper.class)
    List<JobExecutionLog> getJobExecutionLog(@Bind("jobId") String jobId);

    /**
     * count(*) gives 0 for an unknown jobId rather than no row, so the primitive long is always
     * set.
     */
    @SqlQuery("select count(*) from jobExecutionLog where jobId = :jobId")
    @RegisterRowMapper(ExecutionLogMapper.class)
    long getJobExecutionLogCount(@Bind("jobId") String jobId);

    /**
     * The date bound is strict, so polling with the largest date already seen returns only newer
     * entries. Entries written later with that same date are skipped.
     */
    @SqlQuery("select message, date, level from jobExecutionLog where jobId = :jobId and \"date\" > :date order by date, id asc")
    @RegisterRowMapper(ExecutionLogMapper.class)
    List<JobExecutionLog> getJobExecutionLog(@Bind("jobId") String jobId, @Bind("date") long date);

    /**
     * The level column is aliased to "component" so that the bean mapper fills
     * LogEventModel.component from it.
     */
    @SqlQuery("select message, level as \"component\" from jobExecutionLog where jobId = :jobId order by date, id asc")
    @RegisterBeanMapper(LogEventModel.class)
    List<LogEventModel> getRawJobExecutionLog(@Bind("jobId") String jobId);

    /**
     * The return type is a primitive long, so a job with no log rows yields a null max. That null
     * cannot be stored in a long.
     */
    @SqlQuery("select max(date) from jobExecutionLog where jobId = :jobId")
    long getLastModifiedJobExecutionLog(@Bind("jobId") String jobId);

    @SqlUpdate("insert into jobExecutionLog (jobId, level, date, message) VALUES (:jobId, :level, :date, :message)")
    void addExecutionLog(@Bind("jobId") String jobId, @Bind("level") String level, @Bind("date") long date, @Bind("message") byte[] message);

    @SqlBatch("insert into jobExecutionLog (jobId, level, date, message) VALUES (:jobId, :level, :date, :message)")
    int[] addRawJobExecutionLogs(@BindRawExecutionLog List<LogEventModel> logEvents);

    /**
     * The same jobId is bound for every element of the batch. The result holds one count per log
     * entry.
     */
    @SqlBatch("insert into jobExecutionLog (jobId, level, date, message) VALUES (:jobId, :level, :date, :message)")
    int[] addJobExecutionLogs(@BindJobExecutionLog List<JobExecutionLog> executionLogs, @Bind("jobId") String jobId);

    @SqlUpdate("delete from jobExecutionLog where jobId = :jobId")
    void deleteJobLogsForJobId(@Bind("jobId") String jobId);

    /**
     * An empty id set throws instead of deleting nothing.
     */
    @SqlUpdate("delete from jobExecutionLog where jobId in (<archivedJobIds>)")
    int removeJobExecutionLogs(@BindList(value = "archivedJobIds", onEmpty = BindList.EmptyHandling.THROW) Set<String> archivedJobIds);

    @SqlUpdate("create index jobExecutionLogJobIdIndex ON jobExecutionLog (jobId)")
    void createJobExecutionLogJobIdIndex();

    @SqlUpdate("create index jobExecutionLogJobIdRowIdIndex ON jobExecutionLog (jobId, id asc)")
    void createJobExecutionLogJobIdRowIdIndex();

    /**
     * This index matches the jobId filter and the "date, id" ordering of the log reads.
     */
    @SqlUpdate("create index jobExecutionLogJobIdRowIdDateIndex ON jobExecutionLog (jobId, date, id asc)")
    void createJobExecutionLogJobIdRowIdDateIndex();

    //endregion

    //region Job Operation MimeType Stats

    @UseDriverSqlLocator
    @Query.List({
            // jobId is the primary key, so there is at most one stats row per job. A second add
            // for the same job violates the key.
            @Query(type = SqlType.MSSQL, query = "create table jobOperationMimeTypeStats (jobId nvarchar(256) primary key not null, mimeTypeStats nvarchar(max))"),
            @Query(type = SqlType.SQL_LITE, query = "create table jobOperationMimeTypeStats (jobId varchar(128) primary key not null, mimeTypeStats TEXT)"),
            @Query(type = SqlType.POSTGRES, query = "create table jobOperationMimeTypeStats (jobId varchar(128) primary key not null, mimeTypeStats TEXT)")
    })
    @SqlUpdate
    void createJobOperationMimeTypeStats();

    /**
     * Returns null when the job has no stats row, which makes it an existence check.
     */
    @SqlQuery("select jobId from jobOperationMimeTypeStats where jobId = :jobId")
    String getOperationMimeTypeStatsJobId(@Bind("jobId") String jobId);

    @SqlQuery("select distinct jobId from jobOperationMimeTypeStats")
    List<String> getOperationMimeTypeStatsJobId();

    @SqlQuery("select jobId, mimeTypeStats from jobOperationMimeTypeStats where jobId = :jobId")
    @RegisterRowMapper(ProcessingJobOperationMimeTypeStatsMapper.class)
    JobOperationMimeTypeStats getJobOperationMimeTypeStats(@Bind("jobId") String jobId);

    /**
     * Returns 0 when no row exists yet, and the caller must then use the add method.
     */
    @SqlUpdate("update jobOperationMimeTypeStats set mimeTypeStats = :mimeTypeStats where jobId = :jobId")
    int updateJobOperationsMimeTypeStats(@BindProcessingJobOperationMimeTypeStats JobOperationMimeTypeStats stats);

    @SqlUpdate("insert into jobOperationMimeTypeStats (jobId, mimeTypeStats) values (:jobId, :mimeTypeStats)")
    void addJobOperationsMimeTypeStats(@BindProcessingJobOperationMimeTypeStats JobOperationMimeTypeStats stats);

    @SqlUpdate("delete from jobOperationMimeTypeStats where jobId = :jobId")
    void deleteJobOperationsMimeTypeStats(@Bind("jobId") String jobId);

    /**
     * An empty id set throws instead of deleting nothing.
     */
    @SqlUpdate("delete from jobOperationMimeTypeStats where jobId in (<archivedJobIds>)")
    int removeJobMimeTypeStats(@BindList(value = "archivedJobIds", onEmpty = BindList.EmptyHandling.THROW) Set<String> archivedJobIds);

    //endregion

    //region PolicyInfo Table

    @UseDriverSqlLocator
    @Query.List({
            // MSSQL stores enabled as bit, while the other dialects use boolean.
            @Query(type = SqlType.MSSQL, query = "create table policyInfo (id varchar(128) primary key not null, name nvarchar(max) not null, description nvarchar(max), enabled bit)"),
            @Query(type = SqlType.SQL_LITE, query = "create table policyInfo (id varchar(128) primary key not null, name TEXT not null, description TEXT, enabled boolean)"),
            @Query(type = SqlType.POSTGRES, query = "create table policyInfo (id varchar(128) primary key not null, name TEXT not null, description TEXT, enabled boolean)")
    })
    @SqlUpdate
    void createPolicyInfoTable();

    @SqlQuery("select id, name, description, enabled from policyInfo")
    @RegisterBeanMapper(PolicyInfoModel.class)
    List<PolicyInfoModel> getPoliciesInfos();

    @SqlUpdate("insert into policyInfo (id, name, description, enabled) values (:id, :name, :description, :enabled)")
    void addPolicyInfo(@BindBean PolicyInfoModel policyInfo);

    @SqlUpdate("update policyInfo set name = :name, description= :description, enabled = :enabled where id = :id")
    void updatePolicyInfo(@BindBean PolicyInfoModel policyInfo);

    @SqlUpdate("delete from policyInfo where id = :id")
    void deletePolicyInfo(@Bind("id") String id);

    /**
     * The composite primary key rejects the same principal being added twice for a policy.
     */
    @SqlUpdate("create table policyPrincipal (policyId varchar(128) not null, identifierType varchar(128) not null, identifierName varchar(128) not null, PRIMARY KEY (policyId, identifierType, identifierName))")
    void createPolicyPrincipalTable();

    @SqlUpdate("insert into policyPrincipal (policyId, identifierType, identifierName) values (:policyId, :identifierType, :identifierName)")
    void addPolicyPrincipal (@Bind("policyId") String policyId, @BindBean Identifier identifier);

    @SqlQuery("select identifierType, identifierName from policyPrincipal where policyId = :policyId")
    @RegisterBeanMapper(Identifier.class)
    List<Identifier> getPolicyPrincipals (@Bind("policyId") String policyId);

    @SqlUpdate("delete from policyPrincipal where policyId = :policyId and identifierType = :identifierType and identifierName = :identifierName")
    void removePolicyPrincipal (@Bind("policyId") String policyId, @BindBean Identifier identifier);

    /**
     * Deletes policy rows only from this table, so the policyInfo, policyScope and
     * policyPermission rows are removed separately.
     */
    @SqlUpdate("delete from policyPrincipal where policyId = :policyId")
    void deletePolicyPrincipals (@Bind("policyId") String policyId);

    /**
     * The composite primary key rejects a duplicate scope entry for a policy.
     */
    @SqlUpdate("create table policyScope (policyId varchar(128) not null, identifierType varchar(128) not null, identifierName varchar(128) not null, PRIMARY KEY (policyId, identifierType, identifierName))")
    void createPolicyScopeTable();

    @SqlUpdate("insert into policyScope (policyId, identifierType, identifierName) values (:policyId, :identifierType, :identifierName)")
    void addPolicyScope (@Bind("policyId") String policyId, @BindBean Identifier identifier);

    @SqlQuery("select identifierType, identifierName from policyScope where policyId = :policyId")
    @RegisterBeanMapper(Identifier.class)
    List<Identifier> getPolicyScope (@Bind("policyId") String policyId);

    @SqlUpdate("delete from policyScope where policyId = :policyId and identifierType = :identifierType and identifierName = :identifierName")
    void removePolicyScope (@Bind("policyId") String policyId, @BindBean Identifier identifier);

    @SqlUpdate("delete from policyScope where policyId = :policyId")
    void deletePolicyScope (@Bind("policyId") String policyId);

    /**
     * Each permission can be stored at most once per policy.
     */
    @SqlUpdate("create table policyPermission (policyId varchar(128) not null, permission varchar(128) not null, PRIMARY KEY (policyId, permission))")
    void createPolicyPermissionTable();

    @SqlUpdate("insert into policyPermission (policyId, permission) values (:policyId, :permission)")
    void addPolicyPermission (@Bind("policyId") String policyId, @BindBean PermissionWrapper permission);

    /**
     * Each stored permission string is mapped to a Permission value.
     */
    @SqlQuery("select permission from policyPermission where policyId = :policyId")
    List<Permission> getPolicyPermissions (@Bind("policyId") String policyId);

    @SqlUpdate("delete from policyPermission where policyId = :policyId and permission = :permission")
    void removePolicyPermission (@Bind("policyId") String policyId, @BindBean PermissionWrapper permission);

    @SqlUpdate("delete from policyPermission where policyId = :policyId")
    void deletePolicyPermissions (@Bind("policyId") String policyId);
    //endregion

    //region OfflineUser Table
    @UseDriverSqlLocator
    @Query.List({
            @Query(type = SqlType.MSSQL, query = "create table offlineUser (id varchar(128) primary key not null, details nvarchar(max))"),
            @Query(type = SqlType.SQL_LITE, query = "create table offlineUser (id varchar(128) primary key not null, details TEXT)"),
            @Query(type = SqlType.POSTGRES, query = "create table offlineUser (id varchar(128) primary key not null, details TEXT)")
    })
    @SqlUpdate
    void createOfflineUsersTable();

    @SqlQuery("select id, details from offlineUser")
    @RegisterRowMapper(OfflineUserMapper.class)
    List<OfflineUser> getOfflineUsers();

    /**
     * Returns null when no offline user has this id.
     */
    @SqlQuery("select id, details from offlineUser where id = :id")
    @RegisterRowMapper(OfflineUserMapper.class)
    OfflineUser getOfflineUser(@Bind("id") String id);

    @SqlUpdate("insert into offlineUser (id, details) values (:id, :details)")
    void addOfflineUser(@BindOfflineUser OfflineUser offlineUser);
    //endregion
}
