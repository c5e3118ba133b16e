/*
 * Declares the scheduler's SQL statements as an annotated JDBI SqlObject interface, so JDBI
 * generates the implementation and each method call runs one statement. Methods are grouped by
 * table: a create statement, column and index statements, an id probe, then reads, inserts,
 * updates and deletes. Custom bind annotations spread a model into named parameters, and
 * registered row mappers build models back from rows. Where dialects differ, @UseDriverSqlLocator
 * with @Query.List carries one statement per SqlType instead of inline text. Tables must exist
 * before their indexes and alters run, and older layouts must be read before the statements that
 * drop them.
 */
package com.ralravia.automate.scheduler.persistance.application;
import com.ralravia.automate.utils.general.SqlType;
import com.ralravia.automate.utils.models.api.audit.AuditEvent;
import com.ralravia.automate.utils.models.api.client.Client;
import com.ralravia.automate.utils.models.api.client.ClientPool;
import com.ralravia.automate.utils.models.api.client.Matter;
import com.ralravia.automate.utils.models.api.webhook.WebhookEvent;
import com.ralravia.automate.utils.sql.Query;
import com.ralravia.automate.utils.sql.UseDriverSqlLocator;
import java.util.List;
import java.util.Set;
import org.jdbi.v3.sqlobject.config.RegisterRowMapper;
import org.jdbi.v3.sqlobject.customizer.Bind;
import org.jdbi.v3.sqlobject.statement.SqlBatch;
import org.jdbi.v3.sqlobject.statement.SqlQuery;
import org.jdbi.v3.sqlobject.statement.SqlUpdate;
import com.ralravia.automate.utils.models.api.server.Server;
import com.ralravia.automate.utils.models.internal.engine.EngineModel;
import com.ralravia.automate.utils.models.internal.nuixlicensesource.NuixLicenseSourceModel;
import com.ralravia.automate.utils.models.internal.resourcepool.ResourcePoolModel;
import com.ralravia.automate.utils.persistance.BindEngine;
import com.ralravia.automate.utils.persistance.EngineMapper;
import com.ralravia.automate.utils.api.configuration.NetworkConfiguration;
import com.ralravia.automate.utils.api.internal.automatelicense.AutomateLicenceModel;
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
import com.ralravia.automate.utils.utilization.UtilizationRecords;
import com.ralravia.automate.utils.models.api.dataset.DataRepository;
import com.ralravia.automate.utils.models.api.dataset.Dataset;
import com.ralravia.automate.utils.models.api.smtp.EmailState;
import com.ralravia.automate.utils.models.api.smtp.SmtpEmail;
import com.ralravia.automate.utils.models.api.user.UserAccount;
import com.ralravia.automate.utils.models.api.user.UserServiceType;
import com.ralravia.automate.utils.models.api.userservice.UserServiceObject;
import com.ralravia.automate.utils.models.api.userservice.UserServiceObjectType;
import com.ralravia.automate.utils.models.internal.smtp.SmtpServerModel;
import com.ralravia.automate.utils.models.internal.user.UserService;
import com.ralravia.automate.utils.persistance.BindConsumption;
import com.ralravia.automate.utils.utilization.consumption.Consumption;
import java.util.Collection;
import org.jdbi.v3.sqlobject.customizer.BindList;
import org.jdbi.v3.sqlobject.statement.BatchChunkSize;
import com.ralravia.automate.utils.api.internal.configuration.SettingModel;
import com.ralravia.automate.utils.models.api.apikey.ApiKeyWithSecret;
import com.ralravia.automate.utils.models.api.notice.Notice;
import com.ralravia.automate.utils.models.api.notice.NoticeComment;
import com.ralravia.automate.utils.models.api.notice.NoticeEvent;
import com.ralravia.automate.utils.models.api.notice.NoticeTemplate;
import com.ralravia.automate.utils.models.api.webhook.Webhook;
import com.ralravia.automate.utils.models.internal.lock.Lock;
import com.ralravia.automate.utils.persistance.SettingModelMapper;
import com.ralravia.automate.utils.models.api.filelibrary.FileLibrary;
import com.ralravia.automate.utils.models.api.filelibrary.FileLibraryFile;
import com.ralravia.automate.utils.models.api.legalhold.LegalHold;
import com.ralravia.automate.utils.models.api.legalhold.LegalHoldParticipation;
import com.ralravia.automate.utils.models.api.legalhold.LegalHoldRole;
import com.ralravia.automate.utils.models.api.legalhold.TriggerConfigurationEvent;
import com.ralravia.automate.utils.models.api.thirdparty.ThirdPartyAuthenticationScope;
import com.ralravia.automate.utils.models.api.thirdparty.ThirdPartyService;
import com.ralravia.automate.utils.models.api.thirdparty.ThirdPartyUserCredential;
import com.ralravia.automate.scheduler.security.bearer.OfflineUser;
import com.ralravia.automate.utils.api.internal.permission.Permission;
import com.ralravia.automate.utils.api.internal.permission.PermissionWrapper;
import com.ralravia.automate.utils.models.api.job.JobExecutionLog;
import com.ralravia.automate.utils.models.api.job.JobOperationMimeTypeStats;
import com.ralravia.automate.utils.models.api.schedule.Run;
import com.ralravia.automate.utils.models.api.schedule.Schedule;
import com.ralravia.automate.utils.models.api.securitypolicy.Identifier;
import com.ralravia.automate.utils.models.internal.job.JobDetailsModel;
import com.ralravia.automate.utils.models.internal.job.JobState;
import com.ralravia.automate.utils.models.internal.logging.LogEventModel;
import com.ralravia.automate.utils.models.internal.policy.PolicyInfoModel;
import org.jdbi.v3.sqlobject.config.RegisterBeanMapper;
import org.jdbi.v3.sqlobject.customizer.BindBean;
import com.ralravia.automate.utils.api.internal.configuration.UserSettingLineModel;
import com.ralravia.automate.utils.models.api.comment.UserComment;
import com.ralravia.automate.utils.models.api.dataset.FileInfo;
import com.ralravia.automate.utils.models.api.userdatadir.UserDataDir;
import com.ralravia.automate.utils.models.api.workflowlibrary.Workflow;
import com.ralravia.automate.utils.models.api.workflowlibrary.WorkflowLibrary;
import com.ralravia.automate.utils.models.internal.dataset.BatchFileInfoModel;

public interface ApplicationDao {
    String EMPTY_LIST_SENTINEL = "__EMPTY_LIST_SENTINEL__";

    /**
     * Returns 1 on any working connection without touching a table. It only proves that the
     * database accepts statements: a broken connection surfaces as an exception, not as a
     * different number.
     */
    @SqlQuery("select 1")
    int checkConnection();

    //AUDIT
    @UseDriverSqlLocator
    @Query.List({
            // The MSSQL text uses nvarchar so that text columns hold Unicode, while SQLite and
            // Postgres use TEXT. Only id and affectedId are not null. The date is a bigint number,
            // not a SQL date type, so ordering by it is plain numeric ordering.
            @Query(type = SqlType.MSSQL, query = "create table audit (id varchar(128) primary key not null, affectedId nvarchar(512) not null, date bigint, performedBy nvarchar(512), eventType nvarchar(max), details nvarchar(max), ipAddress nvarchar(512))"),
            @Query(type = SqlType.SQL_LITE, query = "create table audit (id varchar(128) primary key not null, affectedId varchar(512) not null, date bigint, performedBy TEXT, eventType TEXT, details TEXT, ipAddress TEXT)"),
            @Query(type = SqlType.POSTGRES, query = "create table audit (id varchar(128) primary key not null, affectedId varchar(512) not null, date bigint, performedBy TEXT, eventType TEXT, details TEXT, ipAddress TEXT)")
    })
    @SqlUpdate()
    void createAuditLogTable();

    /**
     * Returns the id when a matching audit row exists and null when none does. If the audit table
     * does not exist, the statement itself throws, so one call tells apart an absent table, an
     * absent row and a present row.
     */
    @SqlQuery("select id from audit where id = :id")
    String getId(@Bind("id")String id);

    /**
     * Indexes affectedId, the only filter getAuditEvents applies. The index name is fixed and has
     * no existence check, so running this on a database that already has the index makes the
     * statement fail.
     */
    @SqlUpdate("create index affectedIdIndex ON audit (affectedId)")
    void createAffectedIdIndex();

    /**
     * Same fixed-name rule as the index above: a second run fails because performedByIndex already
     * exists.
     */
    @SqlUpdate("create index performedByIndex ON audit (performedBy)")
    void createPerformedByIndex();

    /**
     * Supports range scans on the numeric date column, which getAuditEvents also sorts on.
     */
    @SqlUpdate("create index auditDateIndex ON audit (date)")
    void createDateIndex();

    @SqlUpdate("insert into audit (id, affectedId, date, performedBy, eventType, details, ipAddress) values (:id, :affectedId, :date, :performedBy, :eventType, :details, :ipAddress)")
    void addAuditEvent(@BindAuditEvent AuditEvent auditEvent);

    /**
     * Rewrites only details, so the date, type, author and address of the first insert stay as
     * they were. The returned count is the number of rows changed; 0 means no audit row has that
     * id.
     */
    @SqlUpdate("update audit set details = :details where id = :id")
    int updateAuditEventDetails(@BindAuditEvent AuditEvent auditEvent);

    /**
     * Returns one object's history oldest first by the numeric date. Rows with equal dates come
     * back in whatever order the database chooses, since no second sort key is given.
     */
    @SqlQuery("select id, affectedId, date, performedBy, eventType, details, ipAddress from audit where affectedId = :affectedId order by date")
    @RegisterRowMapper(AuditEventMapper.class)
    List<AuditEvent> getAuditEvents(@Bind("affectedId")String affectedId);

    //Update table to add ipAddress
    @SqlUpdate("alter table audit add ipAddress nvarchar(512)")
    void updateAuditTable_72_1();

    //WEBHOOK EVENTS
    @UseDriverSqlLocator
    @Query.List({
            // The primary key is the pair (id, webhookId), so one event id may be stored once for
            // each webhook. The methods below that filter on id alone therefore act on every
            // webhook's copy of that id.
            @Query(type = SqlType.MSSQL, query = "create table webhookEvents (id varchar(128), webhookId varchar(128), data nvarchar(max), primary key (id, webhookId))"),
            @Query(type = SqlType.SQL_LITE, query = "create table webhookEvents (id varchar(128), webhookId varchar(128), data TEXT, primary key (id, webhookId))"),
            @Query(type = SqlType.POSTGRES, query = "create table webhookEvents (id varchar(128), webhookId varchar(128), data TEXT, primary key (id, webhookId))")
    })
    @SqlUpdate()
    void createWebhookEventTable();

    /**
     * Returned as a Set, so an event id queued for several webhooks appears only once.
     */
    @SqlQuery("select id from webhookEvents")
    Set<String> getWebhookEventIds();

    /**
     * Returns every queued event for all webhooks, in no defined order.
     */
    @SqlQuery("select id, webhookId, data from webhookEvents")
    @RegisterRowMapper(WebhookEventMapper.class)
    List<WebhookEvent> getWebhookEvents();

    /**
     * Overload of the query above that keeps only one webhook's events. A null webhookId matches
     * nothing, because "webhookId = NULL" is never true in SQL.
     */
    @SqlQuery("select id, webhookId, data from webhookEvents  where webhookId = :webhookId")
    @RegisterRowMapper(WebhookEventMapper.class)
    List<WebhookEvent> getWebhookEvents(@Bind("webhookId")String webhookId);

    /**
     * Filters on id alone. When the same id exists under more than one webhook, only the first row
     * returned is mapped, and which one that is depends on the database.
     */
    @SqlQuery("select id, webhookId, data from webhookEvents where id = :id")
    @RegisterRowMapper(WebhookEventMapper.class)
    WebhookEvent getWebhookEvent(@Bind("id")String id);

    /**
     * A second insert with the same id and webhookId violates the composite key and fails. The
     * same id under a different webhookId is accepted.
     */
    @SqlUpdate("insert into webhookEvents (id, webhookId, data) values (:id, :webhookId, :data)")
    void addWebhookEvent(@BindWebhookEvent WebhookEvent webhookEvent);

    /**
     * Sets data on every row with this id whatever its webhookId, and returns how many rows
     * changed. For example, an id queued for two webhooks returns 2.
     */
    @SqlUpdate("update webhookEvents set data = :data where id = :id")
    int updateWebhookEvent(@BindWebhookEvent WebhookEvent webhookEvent);

    /**
     * Removes the event for all webhooks that share this id, not just one.
     */
    @SqlUpdate("delete from webhookEvents where id = :id")
    void deleteWebhookEvent(@Bind("id")String id);

    /**
     * Clears one webhook's whole queue in a single statement.
     */
    @SqlUpdate("delete from webhookEvents where webhookId = :webhookId")
    void deleteWebhookEvents(@Bind("webhookId")String webhookId);

    //CLIENTS
    @UseDriverSqlLocator
    @Query.List({
            // enabled is bit on MSSQL and boolean on the other two. The four free-text settings
            // columns at the end have no length limit in any dialect.
            @Query(type = SqlType.MSSQL, query = "create table clients (id varchar(128) primary key not null, name nvarchar(max), description nvarchar(max), enabled bit, defaultResourcePoolId varchar(128), defaultExecutionProfileId varchar(128), reference nvarchar(max), allowedParameterValues nvarchar(max), requiredMetadataHeaders nvarchar(max), workflowParameters nvarchar(max))"),
            @Query(type = SqlType.SQL_LITE, query = "create table clients (id varchar(128) primary key not null, name TEXT, description TEXT, enabled boolean, defaultResourcePoolId varchar(128), defaultExecutionProfileId varchar(128), reference TEXT, allowedParameterValues TEXT, requiredMetadataHeaders TEXT, workflowParameters TEXT)"),
            @Query(type = SqlType.POSTGRES, query = "create table clients (id varchar(128) primary key not null, name TEXT, description TEXT, enabled boolean, defaultResourcePoolId varchar(128), defaultExecutionProfileId varchar(128), reference TEXT, allowedParameterValues TEXT, requiredMetadataHeaders TEXT, workflowParameters TEXT)")
    })
    @SqlUpdate()
    void createClientsTable();

    /**
     * All three client reads select the same ten columns. A column added to the table must be
     * added to each of them, and to the insert and update, before ClientMapper can receive it.
     */
    @SqlQuery("select id, name, description, enabled, defaultResourcePoolId, defaultExecutionProfileId, reference, allowedParameterValues, requiredMetadataHeaders, workflowParameters from clients")
    @RegisterRowMapper(ClientMapper.class)
    List<Client> getClients();

    /**
     * Returns the id or null when no client has it. It throws when the clients table does not
     * exist, which lets one call check that the table exists.
     */
    @SqlQuery("select id from clients where id = :id")
    String testClientsTable(@Bind("id")String id);

    /**
     * Ids only, so no mapper is registered; each row's single column becomes one String.
     */
    @SqlQuery("select id from clients")
    List<String> getClientIds();


    //Add defaultResourcePoolId, defaultExecutionProfileId
    @SqlUpdate("alter table clients add defaultResourcePoolId varchar(128)")
    void updateClients_72_1();
    /**
     * Each alter adds exactly one column. Both this and the statement above must run against a
     * clients table without the column, because adding a column that already exists fails.
     */
    @SqlUpdate("alter table clients add defaultExecutionProfileId varchar(128)")
    void updateClients_72_2();

    //Add additional fields to clients
    @UseDriverSqlLocator
    @Query.List({
            // nvarchar(max) on MSSQL and TEXT elsewhere, the same types createClientsTable uses
            // for reference, so tables built either way end up alike.
            @Query(type = SqlType.MSSQL, query = "alter table clients add reference nvarchar(max)"),
            @Query(type = SqlType.SQL_LITE, query = "alter table clients add reference TEXT"),
            @Query(type = SqlType.POSTGRES, query = "alter table clients add reference TEXT")
    })
    @SqlUpdate
    void updateClients_72_3();
    @UseDriverSqlLocator
    @Query.List({
            // Adds the column that the reads and writes above name as allowedParameterValues;
            // until it exists, every statement that lists it fails.
            @Query(type = SqlType.MSSQL, query = "alter table clients add allowedParameterValues nvarchar(max)"),
            @Query(type = SqlType.SQL_LITE, query = "alter table clients add allowedParameterValues TEXT"),
            @Query(type = SqlType.POSTGRES, query = "alter table clients add allowedParameterValues TEXT")
    })
    @SqlUpdate
    void updateClients_72_4();

    // add requiredMetadataHeaders field to clients
    @UseDriverSqlLocator
    @Query.List({
            // Same pattern as the column above: one per-dialect text column, failing if run twice.
            @Query(type = SqlType.MSSQL, query = "alter table clients add requiredMetadataHeaders nvarchar(max)"),
            @Query(type = SqlType.SQL_LITE, query = "alter table clients add requiredMetadataHeaders TEXT"),
            @Query(type = SqlType.POSTGRES, query = "alter table clients add requiredMetadataHeaders TEXT")
    })
    @SqlUpdate
    void updateClients_72_5();

    // add workflowParameters
    @UseDriverSqlLocator
    @Query.List({
            // Adds workflowParameters, the last column in createClientsTable. A table built by
            // that create statement already has it, so this alter applies only to tables created
            // without it.
            @Query(type = SqlType.MSSQL, query = "alter table clients add workflowParameters nvarchar(max)"),
            @Query(type = SqlType.SQL_LITE, query = "alter table clients add workflowParameters TEXT"),
            @Query(type = SqlType.POSTGRES, query = "alter table clients add workflowParameters TEXT")
    })
    @SqlUpdate
    void updateClients_82_1();

    /**
     * true returns enabled clients and false disabled ones. Rows whose enabled is NULL appear in
     * neither result.
     */
    @SqlQuery("select id, name, description, enabled, defaultResourcePoolId, defaultExecutionProfileId, reference, allowedParameterValues, requiredMetadataHeaders, workflowParameters from clients where enabled = :enabled")
    @RegisterRowMapper(ClientMapper.class)
    List<Client> getClients(@Bind("enabled")boolean enabled);

    /**
     * Returns null when no client has the id.
     */
    @SqlQuery("select id, name, description, enabled, defaultResourcePoolId, defaultExecutionProfileId, reference, allowedParameterValues, requiredMetadataHeaders, workflowParameters from clients where id = :clientId")
    @RegisterRowMapper(ClientMapper.class)
    Client getClient(@Bind("clientId")String clientId);

    @SqlUpdate("insert into clients (id, name, description, enabled, defaultResourcePoolId, defaultExecutionProfileId, reference, allowedParameterValues, requiredMetadataHeaders, workflowParameters) values (:id, :name, :description, :enabled, :defaultResourcePoolId, :defaultExecutionProfileId, :reference, :allowedParameterValues, :requiredMetadataHeaders, :workflowParameters)")
    void addClient(@BindClient Client client);

    @SqlBatch("insert into clients (id, name, description, enabled, defaultResourcePoolId, defaultExecutionProfileId, reference, allowedParameterValues, requiredMetadataHeaders, workflowParameters) values (:id, :name, :description, :enabled, :defaultResourcePoolId, :defaultExecutionProfileId, :reference, :allowedParameterValues, :requiredMetadataHeaders, :workflowParameters)")
    void addClients(@BindClient List<Client> clients);

    /**
     * Overwrites every column except id with the model's values. A field left null on the model
     * becomes NULL in the row, and workflowParameters is updated like the rest.
     */
    @SqlUpdate("update clients set name = :name, description = :description, enabled = :enabled, defaultResourcePoolId = :defaultResourcePoolId, defaultExecutionProfileId = :defaultExecutionProfileId, reference = :reference, allowedParameterValues = :allowedParameterValues, requiredMetadataHeaders = :requiredMetadataHeaders, workflowParameters =:workflowParameters where id = :id")
    void updateClient(@BindClient Client client);

    /**
     * Removes only the clients row. Matters whose clientId points at it and pool links in
     * clientPoolsClients are left for their own delete statements.
     */
    @SqlUpdate("delete from clients where id = :id")
    void deleteClient(@Bind("id")String id);

    //MATTERS
    @UseDriverSqlLocator
    @Query.List({
            // Each matter carries clientId, linking it to a client, plus synchronizeJobs and
            // datasetCounter, which clients do not have.
            @Query(type = SqlType.MSSQL, query = "create table matters (id varchar(128) primary key not null, name nvarchar(max), description nvarchar(max), clientId varchar(128), enabled bit, defaultResourcePoolId varchar(128), defaultExecutionProfileId varchar(128), reference nvarchar(max), synchronizeJobs bit, allowedParameterValues nvarchar(max), requiredMetadataHeaders nvarchar(max), workflowParameters nvarchar(max), datasetCounter int)"),
            @Query(type = SqlType.SQL_LITE, query ="create table matters (id varchar(128) primary key not null, name TEXT, description TEXT, clientId varchar(128), enabled boolean, defaultResourcePoolId varchar(128), defaultExecutionProfileId varchar(128), reference TEXT, synchronizeJobs boolean, allowedParameterValues TEXT, requiredMetadataHeaders TEXT, workflowParameters TEXT, datasetCounter int)"),
            @Query(type = SqlType.POSTGRES, query = "create table matters (id varchar(128) primary key not null, name TEXT, description TEXT, clientId varchar(128), enabled boolean, defaultResourcePoolId varchar(128), defaultExecutionProfileId varchar(128), reference TEXT, synchronizeJobs boolean, allowedParameterValues TEXT, requiredMetadataHeaders TEXT, workflowParameters TEXT, datasetCounter int)")
    })
    @SqlUpdate()
    void createMattersTable();

    //Add defaultResourcePoolId, defaultExecutionProfileId
    @SqlUpdate("alter table matters add defaultResourcePoolId varchar(128)")
    void updateMatters_72_1();
    /**
     * One column per alter, as for clients. The statement fails if the column is already there.
     */
    @SqlUpdate("alter table matters add defaultExecutionProfileId varchar(128)")
    void updateMatters_72_2();

    //Add additional fields to matters
    @UseDriverSqlLocator
    @Query.List({
            // Per-dialect text type for reference, matching the type createMattersTable gives it.
            @Query(type = SqlType.MSSQL, query = "alter table matters add reference nvarchar(max)"),
            @Query(type = SqlType.SQL_LITE, query = "alter table matters add reference TEXT"),
            @Query(type = SqlType.POSTGRES, query = "alter table matters add reference TEXT")
    })
    @SqlUpdate
    void updateMatters_72_3();
    /**
     * One text for all dialects, unlike the text columns around it that need per-dialect variants.
     */
    @SqlUpdate("alter table matters add synchronizeJobs bit")
    void updateMatters_72_4();
    @UseDriverSqlLocator
    @Query.List({
            // Adds allowedParameterValues. Until it exists, every matter read and write that names
            // it fails.
            @Query(type = SqlType.MSSQL, query = "alter table matters add allowedParameterValues nvarchar(max)"),
            @Query(type = SqlType.SQL_LITE, query = "alter table matters add allowedParameterValues TEXT"),
            @Query(type = SqlType.POSTGRES, query = "alter table matters add allowedParameterValues TEXT")
    })
    @SqlUpdate
    void updateMatters_72_5();

    @UseDriverSqlLocator
    @Query.List({
            // All three variants have identical text. The list shape keeps the method in the same
            // form as its neighbours.
            @Query(type = SqlType.MSSQL, query = "alter table matters add datasetCounter int"),
            @Query(type = SqlType.SQL_LITE, query = "alter table matters add datasetCounter int"),
            @Query(type = SqlType.POSTGRES, query = "alter table matters add datasetCounter int")
    })
    @SqlUpdate
    void updateMatters_72_6();

    // add requiredMetadataHeaders field to matters
    @UseDriverSqlLocator
    @Query.List({
            // Adds requiredMetadataHeaders with the dialect's unbounded text type.
            @Query(type = SqlType.MSSQL, query = "alter table matters add requiredMetadataHeaders nvarchar(max)"),
            @Query(type = SqlType.SQL_LITE, query = "alter table matters add requiredMetadataHeaders TEXT"),
            @Query(type = SqlType.POSTGRES, query = "alter table matters add requiredMetadataHeaders TEXT")
    })
    @SqlUpdate
    void updateMatters_72_7();

    // add workflowParameters
    @UseDriverSqlLocator
    @Query.List({
            // Adds workflowParameters. createMattersTable already includes it, so this alter fails
            // on a table built by that statement.
            @Query(type = SqlType.MSSQL, query = "alter table matters add workflowParameters nvarchar(max)"),
            @Query(type = SqlType.SQL_LITE, query = "alter table matters add workflowParameters TEXT"),
            @Query(type = SqlType.POSTGRES, query = "alter table matters add workflowParameters TEXT")
    })
    @SqlUpdate
    void updateMatters_82_1();


    /**
     * Returns the id or null. It throws when the matters table does not exist.
     */
    @SqlQuery("select id from matters where id = :id")
    String testMattersTable(@Bind("id")String id);

    /**
     * Ids only, mapped straight to Strings.
     */
    @SqlQuery("select id from matters")
    List<String> getMatterIds();

    /**
     * Returns every matter, enabled or not, across all clients. The column list must stay in step
     * with the three filtered reads below.
     */
    @SqlQuery("select id, name, description, clientId, enabled, defaultResourcePoolId, defaultExecutionProfileId, reference, synchronizeJobs, allowedParameterValues, datasetCounter, requiredMetadataHeaders, workflowParameters from matters")
    @RegisterRowMapper(MatterMapper.class)
    List<Matter> getMatters();

    /**
     * Keeps one client's matters. A null clientId matches none.
     */
    @SqlQuery("select id, name, description, clientId, enabled, defaultResourcePoolId, defaultExecutionProfileId, reference, synchronizeJobs, allowedParameterValues, datasetCounter, requiredMetadataHeaders, workflowParameters from matters where clientId = :clientId")
    @RegisterRowMapper(MatterMapper.class)
    List<Matter> getMatters(@Bind("clientId")String clientId);

    /**
     * The Boolean is boxed, but a null enabled yields "enabled = NULL", which matches no row. To
     * get all of a client's matters, use the one-argument overload instead of passing null.
     */
    @SqlQuery("select id, name, description, clientId, enabled, defaultResourcePoolId, defaultExecutionProfileId, reference, synchronizeJobs, allowedParameterValues, datasetCounter, requiredMetadataHeaders, workflowParameters from matters where clientId = :clientId AND enabled = :enabled")
    @RegisterRowMapper(MatterMapper.class)
    List<Matter> getMatters(@Bind("clientId")String clientId, @Bind("enabled")Boolean enabled);

    /**
     * Returns null when no matter has the id.
     */
    @SqlQuery("select id, name, description, clientId, enabled, defaultResourcePoolId, defaultExecutionProfileId, reference, synchronizeJobs, allowedParameterValues, datasetCounter, requiredMetadataHeaders, workflowParameters from matters where id = :matterId")
    @RegisterRowMapper(MatterMapper.class)
    Matter getMatter(@Bind("matterId")String matterId);

    /**
     * datasetCounter is stored exactly as the model holds it; nothing in this SQL increments it.
     */
    @SqlUpdate("insert into matters (id, name, description, clientId, enabled, defaultResourcePoolId, defaultExecutionProfileId, reference, synchronizeJobs, allowedParameterValues, datasetCounter, requiredMetadataHeaders, workflowParameters) values (:id, :name, :description, :clientId, :enabled, :defaultResourcePoolId, :defaultExecutionProfileId, :reference, :synchronizeJobs, :allowedParameterValues, :datasetCounter, :requiredMetadataHeaders, :workflowParameters)")
    void addMatter(@BindMatter Matter matter);

    /**
     * The whole list goes as one batch because no chunk size is set. A duplicate id anywhere fails
     * the batch.
     */
    @SqlBatch("insert into matters (id, name, description, clientId, enabled, defaultResourcePoolId, defaultExecutionProfileId, reference, synchronizeJobs, allowedParameterValues, datasetCounter, requiredMetadataHeaders, workflowParameters) values (:id, :name, :description, :clientId, :enabled, :defaultResourcePoolId, :defaultExecutionProfileId, :reference, :synchronizeJobs, :allowedParameterValues, :datasetCounter, :requiredMetadataHeaders, :workflowParameters)")
    void addMatters(@BindMatter List<Matter> matters);

    /**
     * Writes every column except id, including clientId and datasetCounter. An update can move a
     * matter to another client, and it replaces the stored counter with the model's value.
     */
    @SqlUpdate("update matters set name = :name, description = :description, clientId = :clientId, enabled = :enabled, defaultResourcePoolId = :defaultResourcePoolId, defaultExecutionProfileId = :defaultExecutionProfileId, reference = :reference, synchronizeJobs = :synchronizeJobs, allowedParameterValues = :allowedParameterValues, datasetCounter = :datasetCounter, requiredMetadataHeaders = :requiredMetadataHeaders, workflowParameters =:workflowParameters where id = :id")
    void updateMatter(@BindMatter Matter matter);

    /**
     * Deletes only the matter row. Datasets in the datasets table that carry this matterId stay
     * until they are deleted separately.
     */
    @SqlUpdate("delete from matters where id = :matterId")
    void deleteMatter(@Bind("matterId")String matterId);

    //CLIENT POOLS
    @UseDriverSqlLocator
    @Query.List({
            // A pool row has no member list. Membership lives in the clientPoolsClients join table
            // created further down.
            @Query(type = SqlType.MSSQL, query = "create table clientPools (id varchar(128) primary key not null, name nvarchar(max), description nvarchar(max), allowedParameterValues nvarchar(max), requiredMetadataHeaders nvarchar(max), workflowParameters nvarchar(max))"),
            @Query(type = SqlType.SQL_LITE, query = "create table clientPools (id varchar(128) primary key not null, name TEXT, description TEXT, allowedParameterValues TEXT, requiredMetadataHeaders TEXT, workflowParameters TEXT)"),
            @Query(type = SqlType.POSTGRES, query = "create table clientPools (id varchar(128) primary key not null, name TEXT, description TEXT, allowedParameterValues TEXT, requiredMetadataHeaders TEXT, workflowParameters TEXT)")
    })
    @SqlUpdate()
    void createClientPoolsTable();

    // Add new fields
    @UseDriverSqlLocator
    @Query.List({
            // Adds allowedParameterValues to pools. Pool reads and writes that name it fail until
            // it exists.
            @Query(type = SqlType.MSSQL, query = "alter table clientPools add allowedParameterValues nvarchar(max)"),
            @Query(type = SqlType.SQL_LITE, query = "alter table clientPools add allowedParameterValues TEXT"),
            @Query(type = SqlType.POSTGRES, query = "alter table clientPools add allowedParameterValues TEXT")
    })
    @SqlUpdate
    void updateClientPools_72_1();

    // add requiredMetadataHeaders field to client pools
    @UseDriverSqlLocator
    @Query.List({
            // Adds requiredMetadataHeaders. It fails when the column is already present.
            @Query(type = SqlType.MSSQL, query = "alter table clientPools add requiredMetadataHeaders nvarchar(max)"),
            @Query(type = SqlType.SQL_LITE, query = "alter table clientPools add requiredMetadataHeaders TEXT"),
            @Query(type = SqlType.POSTGRES, query = "alter table clientPools add requiredMetadataHeaders TEXT")
    })
    @SqlUpdate
    void updateClientPools_72_2();

    // add workflowParameters
    @UseDriverSqlLocator
    @Query.List({
            // Adds workflowParameters, which createClientPoolsTable already includes.
            @Query(type = SqlType.MSSQL, query = "alter table clientPools add workflowParameters nvarchar(max)"),
            @Query(type = SqlType.SQL_LITE, query = "alter table clientPools add workflowParameters TEXT"),
            @Query(type = SqlType.POSTGRES, query = "alter table clientPools add workflowParameters TEXT")
    })
    @SqlUpdate
    void updateClientPools_82_1();

    /**
     * Returns the id or null. It throws when the table does not exist.
     */
    @SqlQuery("select id from clientPools where id = :id")
    String testClientPoolsTable(@Bind("id")String id);

    /**
     * Ids of all pools.
     */
    @SqlQuery("select id from clientPools")
    List<String> getClientPoolsIds();

    /**
     * Returns all pools without their members. Those come from getClientIdsWithClientPoolId.
     */
    @SqlQuery("select id, name, description, allowedParameterValues, requiredMetadataHeaders, workflowParameters from clientPools")
    @RegisterRowMapper(ClientPoolMapper.class)
    List<ClientPool> getClientPools();

    /**
     * Returns null when no pool has the id.
     */
    @SqlQuery("select id, name, description, allowedParameterValues, requiredMetadataHeaders, workflowParameters from clientPools where id = :id")
    @RegisterRowMapper(ClientPoolMapper.class)
    ClientPool getClientPool(@Bind("id")String id);

    /**
     * The id is the primary key, so adding an existing pool fails.
     */
    @SqlUpdate("insert into clientPools (id, name, description, allowedParameterValues, requiredMetadataHeaders, workflowParameters) values (:id, :name, :description, :allowedParameterValues, :requiredMetadataHeaders, :workflowParameters)")
    void addClientPool(@BindClientPool ClientPool clientPool);

    /**
     * Returns the number of rows changed, so 0 means no pool with that id exists.
     */
    @SqlUpdate("update clientPools set name = :name, description = :description, allowedParameterValues = :allowedParameterValues, requiredMetadataHeaders =:requiredMetadataHeaders, workflowParameters =:workflowParameters where id = :id")
    int updateClientPool(@BindClientPool ClientPool clientPool);

    /**
     * Removes the pool row only. Its links in clientPoolsClients stay until
     * deleteClientPoolClients runs for the same id.
     */
    @SqlUpdate("delete from clientPools where id = :id")
    void deleteClientPool(@Bind("id")String id);

    /**
     * A join table for a many-to-many link. The composite key lets a client belong to several
     * pools but rejects adding the same pool and client pair twice.
     */
    @SqlUpdate("create table clientPoolsClients (clientPoolId varchar(128), clientId varchar(128), primary key (clientPoolId, clientId))")
    void createClientPoolsClientsTable();

    /**
     * Indexes the same two columns, in the same order, as the primary key.
     */
    @SqlUpdate("create index clientPoolsClientsIndex ON clientPoolsClients (clientPoolId, clientId)")
    void createClientPoolsClientsIndex();

    /**
     * Fails when the pair is already stored, because of the composite key.
     */
    @SqlUpdate("insert into clientPoolsClients (clientPoolId, clientId) values (:clientPoolId, :clientId)")
    void addClientPoolIdClientId(@Bind("clientPoolId")String clientPoolId, @Bind("clientId")String clientId);

    /**
     * Every pool that contains the client. The Set return drops duplicates, although the key
     * already prevents them.
     */
    @SqlQuery("select clientPoolId from clientPoolsClients where clientId = :clientId")
    Set<String> getClientPoolIdsWithClientId(@Bind("clientId")String clientId);

    /**
     * The pool's members. It is empty for an unknown pool.
     */
    @SqlQuery("select clientId from clientPoolsClients where clientPoolId = :clientPoolId")
    Set<String> getClientIdsWithClientPoolId(@Bind("clientPoolId")String clientPoolId);


    /**
     * Clears all members of one pool, for example before writing a new member list pair by pair.
     */
    @SqlUpdate("delete from clientPoolsClients where clientPoolId = :clientPoolId ")
    void deleteClientPoolClients(@Bind("clientPoolId")String clientPoolId);

    /**
     * Removes one client from every pool it belongs to.
     */
    @SqlUpdate("delete from clientPoolsClients where clientId = :clientId ")
    void deleteClientPoolClient(@Bind("clientId")String clientId);

    /**
     * A table holding nothing but ids, one row per id.
     */
    @SqlUpdate("create table services (id varchar(128) primary key not null)")
    void createServicesTable();

    /**
     * All stored service ids, in no defined order.
     */
    @SqlQuery("select id from services")
    List<String> getIds();

    /**
     * Removes the id if present. Nothing happens when it is absent.
     */
    @SqlUpdate("delete from services where id = :id ")
    void deleteId(@Bind("id") String id);

    /**
     * Fails on an id already stored, since id is the primary key.
     */
    @SqlUpdate("insert into services (id) values (:id )")
    void addId(@Bind("id") String id);

    /**
     * whitelistedCertFingerprints and tags are single text columns. Whatever structure they hold
     * is encoded by the bind and mapper classes, not by SQL.
     */
    @UseDriverSqlLocator
    @Query.List({@Query(type = SqlType.MSSQL, query = "create table servers (id varchar(128) primary key not null, name nvarchar(max), description nvarchar(max), url nvarchar(max), whitelistedCertFingerprints nvarchar(max), tags nvarchar(max))"),
            @Query(type = SqlType.SQL_LITE, query = "create table servers (id varchar(128) primary key not null, name TEXT, description TEXT, url TEXT, whitelistedCertFingerprints TEXT, tags TEXT)"),
            @Query(type = SqlType.POSTGRES, query = "create table servers (id varchar(128) primary key not null, name TEXT, description TEXT, url TEXT, whitelistedCertFingerprints TEXT, tags TEXT)")})
    @SqlUpdate
    void createServersTable();

    /**
     * Returns the id or null. It throws when the servers table does not exist.
     */
    @SqlQuery("select id from servers where id = :id")
    String testServersTable(@Bind("id") String id);

    /**
     * Returns all servers in no defined order.
     */
    @SqlQuery("select id, name, description, url, whitelistedCertFingerprints, tags from servers")
    @RegisterRowMapper(ServerMapper.class)
    List<Server> getServers();

    /**
     * Returns null when no server has the id.
     */
    @SqlQuery("select id, name, description, url, whitelistedCertFingerprints, tags from servers where id = :id")
    @RegisterRowMapper(ServerMapper.class)
    Server getServer(@Bind("id") String id);

    /**
     * The id is the primary key; a duplicate fails.
     */
    @SqlUpdate("insert into servers (id, name, description, url, whitelistedCertFingerprints, tags) values (:id, :name, :description, :url, :whitelistedCertFingerprints, :tags)")
    void addServer(@BindServer Server server);

    /**
     * Batch of inserts sent as one batch with no chunk size.
     */
    @SqlBatch("insert into servers (id, name, description, url, whitelistedCertFingerprints, tags) values (:id, :name, :description, :url, :whitelistedCertFingerprints, :tags)")
    void addServers(@BindServer List<Server> servers);

    /**
     * Overwrites all five non-key columns, and returns 0 when no server has the id.
     */
    @SqlUpdate("update servers set name = :name, description = :description, url = :url, whitelistedCertFingerprints = :whitelistedCertFingerprints, tags = :tags where id = :id")
    int updateServer(@BindServer Server server);

    /**
     * Removes the server row only.
     */
    @SqlUpdate("delete from servers where id = :id")
    void deleteServer(@Bind("id") String id);

    /**
     * username and password are plain text columns. serverPort is the only integer column.
     */
    @UseDriverSqlLocator
    @Query.List({@Query(type = SqlType.MSSQL, query = "create table nuixLicenceSources (id varchar(128) primary key not null, name nvarchar(max), description nvarchar(max), sourceType nvarchar(max), relayType nvarchar(max), serverName nvarchar(max), serverPort int, username nvarchar(max), password nvarchar(max), filter nvarchar(max), whitelistedCertFingerprints nvarchar(max))"),
            @Query(type = SqlType.SQL_LITE, query = "create table nuixLicenceSources (id varchar(128) primary key not null, name TEXT, description TEXT, sourceType TEXT, relayType TEXT, serverName TEXT, serverPort int, username TEXT, password TEXT, filter TEXT, whitelistedCertFingerprints TEXT)"),
            @Query(type = SqlType.POSTGRES, query = "create table nuixLicenceSources (id varchar(128) primary key not null, name TEXT, description TEXT, sourceType TEXT, relayType TEXT, serverName TEXT, serverPort int, username TEXT, password TEXT, filter TEXT, whitelistedCertFingerprints TEXT)")})
    @SqlUpdate
    void createNuixLicenceSourcesTable();

    /**
     * Adds relayType with the dialect's text type. It fails on a table that already has the
     * column.
     */
    @UseDriverSqlLocator
    @Query.List({@Query(type = SqlType.MSSQL, query = "alter table nuixLicenceSources add relayType nvarchar(max)"),
            @Query(type = SqlType.SQL_LITE, query = "alter table nuixLicenceSources add relayType TEXT"),
            @Query(type = SqlType.POSTGRES, query = "alter table nuixLicenceSources add relayType TEXT")})
    @SqlUpdate
    void updateNuixLicenceSourcesTable_72_1();

    /**
     * Returns the id or null. It throws when the table does not exist.
     */
    @SqlQuery("select id from nuixLicenceSources where id = :id")
    String testNuixLicenceSourceTable(@Bind("id") String id);

    /**
     * Ids of all licence sources.
     */
    @SqlQuery("select id from nuixLicenceSources")
    List<String> getNuixLicenceSourceIds();

    /**
     * Reads all eleven columns, including the stored password, for every source.
     */
    @SqlQuery("select id, name, description, sourceType, relayType, serverName, serverPort, username, password, filter, whitelistedCertFingerprints from nuixLicenceSources")
    @RegisterRowMapper(NuixLicenceSourceMapper.class)
    List<NuixLicenseSourceModel> getNuixLicenceSources();

    @SqlUpdate("insert into nuixLicenceSources (id, name, description, sourceType, relayType, serverName, serverPort, username, password, filter, whitelistedCertFingerprints) values (:id, :name, :description, :sourceType, :relayType, :serverName, :serverPort, :username, :password, :filter, :whitelistedCertFingerprints)")
    void addNuixLicenceSource(@BindNuixLicenceSource NuixLicenseSourceModel nuixLicenceSource);

    /**
     * Replaces every non-key column, the password included. It returns 0 when no source has the
     * id.
     */
    @SqlUpdate("update nuixLicenceSources set name = :name, description = :description, sourceType = :sourceType, relayType = :relayType, serverName = :serverName, serverPort = :serverPort, username = :username, password = :password, filter = :filter, whitelistedCertFingerprints = :whitelistedCertFingerprints where id = :id")
    int updateNuixLicenceSource(@BindNuixLicenceSource NuixLicenseSourceModel nuixLicenceSource);

    /**
     * Deletes one source by id despite the plural name.
     */
    @SqlUpdate("delete from nuixLicenceSources where id = :id")
    void deleteNuixLicenceSources(@Bind("id") String id);

    /**
     * Engine rows carry only their own settings. Pool membership is kept in resourcePoolsEngines
     * and resourcePoolsRemoteEngines.
     */
    @UseDriverSqlLocator
    @Query.List({@Query(type = SqlType.MSSQL, query = "create table engines (id varchar(128) primary key not null, name nvarchar(max), nuixLicenceSourceId varchar(128), targetNuixWorkers int, minNuixWorkers int, priority int, tags nvarchar(max), supportedExecutionMode varchar(128))"),
            @Query(type = SqlType.SQL_LITE, query = "create table engines (id varchar(128) primary key not null, name TEXT, nuixLicenceSourceId varchar(128), targetNuixWorkers int, minNuixWorkers int, priority int, tags TEXT, supportedExecutionMode varchar(128))"),
            @Query(type = SqlType.POSTGRES, query = "create table engines (id varchar(128) primary key not null, name TEXT, nuixLicenceSourceId varchar(128), targetNuixWorkers int, minNuixWorkers int, priority int, tags TEXT, supportedExecutionMode varchar(128))")})
    @SqlUpdate
    void createEnginesTable();

    /**
     * Plain int works in all three dialects, so no per-dialect variant is needed.
     */
    @SqlUpdate("alter table engines add minNuixWorkers int")
    void updateEnginesTable_72_1();

    /**
     * Adds priority as an int column; existing rows get NULL.
     */
    @SqlUpdate("alter table engines add priority int")
    void updateEnginesTable_72_2();

    /**
     * varchar(128) is accepted by every dialect, so one text serves all.
     */
    @SqlUpdate("alter table engines add supportedExecutionMode varchar(128)")
    void updateEnginesTable_72_3();

    /**
     * Ids of all engines.
     */
    @SqlQuery("select id from engines")
    List<String> getEngineIds();

    /**
     * Mapped by EngineMapper, which is imported from a shared package rather than declared beside
     * this interface.
     */
    @SqlQuery("select id, name, nuixLicenceSourceId, targetNuixWorkers, minNuixWorkers, priority, tags, supportedExecutionMode from engines")
    @RegisterRowMapper(EngineMapper.class)
    List<EngineModel> getEngines();

    @SqlUpdate("insert into engines (id, name, nuixLicenceSourceId, targetNuixWorkers, minNuixWorkers, priority, tags, supportedExecutionMode) values (:id, :name, :nuixLicenceSourceId, :targetNuixWorkers, :minNuixWorkers, :priority, :tags, :supportedExecutionMode)")
    void addEngine(@BindEngine EngineModel engine);

    /**
     * Overwrites all seven non-key columns and returns the changed-row count.
     */
    @SqlUpdate("update engines set name = :name, nuixLicenceSourceId = :nuixLicenceSourceId, targetNuixWorkers = :targetNuixWorkers, minNuixWorkers = :minNuixWorkers, priority = :priority, tags = :tags, supportedExecutionMode = :supportedExecutionMode where id = :id")
    int updateEngine(@BindEngine EngineModel engine);

    /**
     * Removes the engine row but not its pool links. deleteEngineResourcePools and
     * deleteRemoteEngineResourcePools clear those.
     */
    @SqlUpdate("delete from engines where id = :id")
    void deleteEngine(@Bind("id") String id);

    /**
     * Drops the table and all its rows. Anything still needed from the older wide layout has to be
     * read through getResourcePools_72_Legacy first, because createResourcePoolsTable rebuilds the
     * table with only eight columns.
     */
    @SqlUpdate("drop table resourcePools")
    void dropResourcePoolsTable();

    /**
     * The rebuilt layout has eight columns. None of the aws, azure or remote columns that the
     * older select reads are among them.
     */
    @UseDriverSqlLocator
    @Query.List({@Query(type = SqlType.MSSQL, query = "create table resourcePools (id varchar(128) primary key not null, name nvarchar(max), description nvarchar(max), type nvarchar(max), active bit,  referenceId varchar(128), cloudSettings nvarchar(max), additionalSettings nvarchar(max) )"),
            @Query(type = SqlType.SQL_LITE, query = "create table resourcePools (id varchar(128) primary key not null, name TEXT, description TEXT, type TEXT, active boolean,referenceId varchar(128), cloudSettings TEXT, additionalSettings TEXT)"),
            @Query(type = SqlType.POSTGRES, query = "create table resourcePools (id varchar(128) primary key not null, name TEXT, description TEXT, type TEXT, active boolean,referenceId varchar(128), cloudSettings TEXT, additionalSettings TEXT )")})
    @SqlUpdate
    void createResourcePoolsTable();

    /**
     * Adds additionalSettings to a rebuilt table that lacks it.
     */
    @UseDriverSqlLocator
    @Query.List({@Query(type = SqlType.MSSQL, query = "alter table resourcePools add additionalSettings nvarchar(max)"),
            @Query(type = SqlType.SQL_LITE, query = "alter table resourcePools add additionalSettings TEXT"),
            @Query(type = SqlType.POSTGRES, query = "alter table resourcePools add additionalSettings TEXT")})
    @SqlUpdate
    void updateResourcePools_82_1();

    /**
     * Selects a column only the older wide layout has. The statement therefore throws on the
     * rebuilt table and succeeds on the old one, which tells the two layouts apart; the id only
     * narrows the rows.
     */
    @SqlQuery("select awsAccessKey from resourcePools where id = :id")
    String getResourcePools_72_LegacyTest(@Bind("id") String id);

    /**
     * Reads the wide layout through ResourcePoolLegacyMapper. Every listed column must exist, so
     * it only works on an older table after the alter statements below have added their columns,
     * and before dropResourcePoolsTable runs.
     */
    @SqlQuery("select id, name, description, type, active, awsAccessKey, awsSecretKey, awsRegion, awsInstanceIds, forceIdleActionBetweenJobs, instanceIdleAction, awsLaunchTemplateId, awsMaxConcurrentInstances, nuixLicenceSourceId, targetNuixWorkers, minNuixWorkers, whitelistedCertFingerprints, azureAppId, azureTenant, azureKey, azureVmNames, azureSubscriptionId, useRemoteEngines, remoteAwsInstanceIds, remoteInstanceIdleAction, remoteAwsLaunchTemplateId, remoteAwsMaxConcurrentInstances, remoteNuixLicenceSourceId, remoteTargetNuixWorkers, remoteMinNuixWorkers, awsTagName, awsTagValue, remoteAwsTagName, remoteAwsTagValue, remoteNoIdleDuringJob, remoteNoIdleBeforeFirstJob, referenceId from resourcePools")
    @RegisterRowMapper(ResourcePoolLegacyMapper.class)
    List<ResourcePoolModel> getResourcePools_72_Legacy();

    /**
     * Each of the following statements adds or renames one column of the wide layout. Each fails
     * if the column it adds already exists.
     */
    @SqlUpdate("alter table resourcePools add azureSubscriptionId varchar(128)")
    void updateResourcePoolsTable_72_1();

    /**
     * Adds azureAppId with a bounded varchar, valid in all three dialects.
     */
    @SqlUpdate("alter table resourcePools add azureAppId varchar(128)")
    void updateResourcePoolsTable_72_2();

    /**
     * Adds azureTenant with the dialect's unbounded text type.
     */
    @UseDriverSqlLocator
    @Query.List({@Query(type = SqlType.MSSQL, query = "alter table resourcePools add azureTenant nvarchar(max)"),
            @Query(type = SqlType.SQL_LITE, query = "alter table resourcePools add azureTenant TEXT"),
            @Query(type = SqlType.POSTGRES, query = "alter table resourcePools add azureTenant TEXT")})
    @SqlUpdate
    void updateResourcePoolsTable_72_3();

    /**
     * Adds azureKey with the dialect's unbounded text type.
     */
    @UseDriverSqlLocator
    @Query.List({@Query(type = SqlType.MSSQL, query = "alter table resourcePools add azureKey nvarchar(max)"),
            @Query(type = SqlType.SQL_LITE, query = "alter table resourcePools add azureKey TEXT"),
            @Query(type = SqlType.POSTGRES, query = "alter table resourcePools add azureKey TEXT")})
    @SqlUpdate
    void updateResourcePoolsTable_72_4();

    /**
     * Adds azureVmNames with the dialect's unbounded text type.
     */
    @UseDriverSqlLocator
    @Query.List({@Query(type = SqlType.MSSQL, query = "alter table resourcePools add azureVmNames nvarchar(max)"),
            @Query(type = SqlType.SQL_LITE, query = "alter table resourcePools add azureVmNames TEXT"),
            @Query(type = SqlType.POSTGRES, query = "alter table resourcePools add azureVmNames TEXT")})
    @SqlUpdate
    void updateResourcePoolsTable_72_5();

    /**
     * Renames rather than adds, so the existing values carry over under the new name. It fails
     * once the old name is gone.
     */
    @SqlUpdate("alter table resourcePools rename awsPowerCycleBetweenJobs to forceIdleActionBetweenJobs")
    void updateResourcePoolsTable_72_6();

    /**
     * Another rename that keeps the stored values. The legacy select above reads the new name,
     * instanceIdleAction.
     */
    @SqlUpdate("alter table resourcePools rename awsJobEndAction to instanceIdleAction")
    void updateResourcePoolsTable_72_7();

    /**
     * Adds minNuixWorkers as an int; existing rows get NULL.
     */
    @SqlUpdate("alter table resourcePools add minNuixWorkers int")
    void updateResourcePoolsTable_72_8();

    /**
     * Adds useRemoteEngines with type bit in one text for all dialects.
     */
    @SqlUpdate("alter table resourcePools add useRemoteEngines bit")
    void updateResourcePoolsTable_72_9();

    /**
     * Adds remoteAwsInstanceIds with per-dialect text types.
     */
    @UseDriverSqlLocator
    @Query.List({@Query(type = SqlType.MSSQL, query = "alter table resourcePools add remoteAwsInstanceIds nvarchar(max)"),
            @Query(type = SqlType.SQL_LITE, query = "alter table resourcePools add remoteAwsInstanceIds TEXT"),
            @Query(type = SqlType.POSTGRES, query = "alter table resourcePools add remoteAwsInstanceIds TEXT")})
    @SqlUpdate
    void updateResourcePoolsTable_72_10();

    /**
     * The numbering goes from 10 to 12; nothing here depends on the numbers being contiguous.
     */
    @SqlUpdate("alter table resourcePools add remoteInstanceIdleAction varchar(128)")
    void updateResourcePoolsTable_72_12();

    /**
     * Adds remoteAwsLaunchTemplateId as varchar(128).
     */
    @SqlUpdate("alter table resourcePools add remoteAwsLaunchTemplateId varchar(128)")
    void updateResourcePoolsTable_72_13();

    /**
     * Adds remoteAwsMaxConcurrentInstances as an int.
     */
    @SqlUpdate("alter table resourcePools add remoteAwsMaxConcurrentInstances int")
    void updateResourcePoolsTable_72_14();

    /**
     * Adds remoteNuixLicenceSourceId as varchar(128).
     */
    @SqlUpdate("alter table resourcePools add remoteNuixLicenceSourceId varchar(128)")
    void updateResourcePoolsTable_72_15();

    /**
     * Adds remoteTargetNuixWorkers as an int.
     */
    @SqlUpdate("alter table resourcePools add remoteTargetNuixWorkers int")
    void updateResourcePoolsTable_72_16();

    /**
     * Adds remoteMinNuixWorkers as an int.
     */
    @SqlUpdate("alter table resourcePools add remoteMinNuixWorkers int")
    void updateResourcePoolsTable_72_17();

    /**
     * The a and b statements each add one of a name and value pair of columns, because each alter
     * adds a single column.
     */
    @SqlUpdate("alter table resourcePools add awsTagName varchar(128)")
    void updateResourcePoolsTable_72_18a();

    /**
     * Second half of the pair begun above.
     */
    @SqlUpdate("alter table resourcePools add awsTagValue varchar(128)")
    void updateResourcePoolsTable_72_18b();

    /**
     * Same name and value split for the remote columns.
     */
    @SqlUpdate("alter table resourcePools add remoteAwsTagName varchar(128)")
    void updateResourcePoolsTable_72_19a();

    /**
     * Second half of the remote pair.
     */
    @SqlUpdate("alter table resourcePools add remoteAwsTagValue varchar(128)")
    void updateResourcePoolsTable_72_19b();

    /**
     * Adds remoteNoIdleDuringJob as bit; existing rows get NULL.
     */
    @SqlUpdate("alter table resourcePools add remoteNoIdleDuringJob bit")
    void updateResourcePoolsTable_72_20();

    /**
     * Adds remoteNoIdleBeforeFirstJob as bit.
     */
    @SqlUpdate("alter table resourcePools add remoteNoIdleBeforeFirstJob bit")
    void updateResourcePoolsTable_72_21();

    /**
     * referenceId is the one column of this series that the rebuilt eight-column layout also has.
     */
    @SqlUpdate("alter table resourcePools add referenceId varchar(128)")
    void updateResourcePoolsTable_72_22();

    /**
     * Returns the id or null. It throws when the table does not exist, whichever layout it has.
     */
    @SqlQuery("select id from resourcePools where id = :id")
    String testResourcePoolTable(@Bind("id") String id);

    /**
     * Ids work on either layout, because both have an id column.
     */
    @SqlQuery("select id from resourcePools")
    List<String> getResourcePoolIds();

    /**
     * Needs the rebuilt eight-column layout. It fails on the older wide table, which has neither
     * cloudSettings nor additionalSettings.
     */
    @SqlQuery("select id, name, description, type, active, referenceId, cloudSettings, additionalSettings from resourcePools")
    @RegisterRowMapper(ResourcePoolMapper.class)
    List<ResourcePoolModel> getResourcePools();

    /**
     * Returns null when no pool has the id.
     */
    @SqlQuery("select id, name, description, type, active, referenceId, cloudSettings, additionalSettings from resourcePools where id = :id")
    @RegisterRowMapper(ResourcePoolMapper.class)
    ResourcePoolModel getResourcePool(@Bind("id") String id);

    /**
     * Inserts into the rebuilt layout only. A duplicate id fails.
     */
    @SqlUpdate("insert into resourcePools (id, name, description, type, active, referenceId, cloudSettings, additionalSettings) values (:id, :name, :description, :type, :active, :referenceId, :cloudSettings, :additionalSettings)")
    void addResourcePool(@BindResourcePool ResourcePoolModel resourcePool);

    /**
     * Sent as one batch. Used on a fresh table, it can refill rows read from the older layout,
     * since it needs only the new columns.
     */
    @SqlBatch("insert into resourcePools (id, name, description, type, active, referenceId, cloudSettings, additionalSettings) values (:id, :name, :description, :type, :active, :referenceId, :cloudSettings, :additionalSettings)")
    void addResourcePools(@BindResourcePool List<ResourcePoolModel> resourcePools);

    /**
     * Overwrites the seven non-key columns. It returns 0 for an unknown id.
     */
    @SqlUpdate("update resourcePools set name = :name, description = :description, type = :type, active = :active, referenceId = :referenceId, cloudSettings = :cloudSettings, additionalSettings = :additionalSettings where id = :id")
    int updateResourcePool(@BindResourcePool ResourcePoolModel resourcePool);

    /**
     * Removes the pool row only. Engine links in both join tables remain until their own deletes
     * run.
     */
    @SqlUpdate("delete from resourcePools where id = :id")
    void deleteResourcePool(@Bind("id") String id);

    /**
     * Join table between pools and engines. The composite key rejects adding the same pair twice,
     * and an engine may belong to several pools.
     */
    @SqlUpdate("create table resourcePoolsEngines (resourcePoolId varchar(128), engineId varchar(128), primary key (resourcePoolId, engineId))")
    void createResourcePoolsEnginesTable();

    /**
     * Indexes the same two columns, in the same order, as the primary key.
     */
    @SqlUpdate("create index resourcePoolsEnginesEngineIdIndex ON resourcePoolsEngines (resourcePoolId, engineId)")
    void createResourcePoolsEnginesEngineIdIndex();

    /**
     * Fails when the pair is already present.
     */
    @SqlUpdate("insert into resourcePoolsEngines (resourcePoolId, engineId) values (:resourcePoolId, :engineId)")
    void addResourcePoolIdEngineId(@Bind("resourcePoolId") String resourcePoolId, @Bind("engineId") String engineId);

    /**
     * Pools that use the engine.
     */
    @SqlQuery("select resourcePoolId from resourcePoolsEngines where engineId = :engineId")
    Set<String> getResourcePoolIdsWithEngineIds(@Bind("engineId") String engineId);

    /**
     * Engines in the pool; it is empty for an unknown pool.
     */
    @SqlQuery("select engineId from resourcePoolsEngines where resourcePoolId = :resourcePoolId")
    Set<String> getEnginesIdsWithResourcePoolId(@Bind("resourcePoolId") String resourcePoolId);

    /**
     * Clears all of one pool's engine links.
     */
    @SqlUpdate("delete from resourcePoolsEngines where resourcePoolId = :resourcePoolId ")
    void deleteResourcePoolEngines(@Bind("resourcePoolId") String resourcePoolId);

    /**
     * Removes one engine from every pool that lists it.
     */
    @SqlUpdate("delete from resourcePoolsEngines where engineId = :engineId ")
    void deleteEngineResourcePools(@Bind("engineId") String engineId);

    /**
     * Same shape as resourcePoolsEngines but kept as a separate table. The same engine can be
     * linked to a pool in one, both or neither.
     */
    @SqlUpdate("create table resourcePoolsRemoteEngines (resourcePoolId varchar(128), engineId varchar(128), primary key (resourcePoolId, engineId))")
    void createResourcePoolsRemoteEnginesTable();

    /**
     * Same key-order index as for the local engine links.
     */
    @SqlUpdate("create index resourcePoolsRemoteEnginesRemoteEngineIdIndex ON resourcePoolsRemoteEngines (resourcePoolId, engineId)")
    void createResourcePoolsRemoteEnginesEngineIdIndex();

    /**
     * Fails on a duplicate pair, like addResourcePoolIdEngineId.
     */
    @SqlUpdate("insert into resourcePoolsRemoteEngines (resourcePoolId, engineId) values (:resourcePoolId, :engineId)")
    void addResourcePoolIdRemoteEngineId(@Bind("resourcePoolId") String resourcePoolId, @Bind("engineId") String engineId);

    /**
     * Pools that use the engine as a remote engine.
     */
    @SqlQuery("select resourcePoolId from resourcePoolsRemoteEngines where engineId = :engineId")
    Set<String> getResourcePoolIdsWithRemoteEngineIds(@Bind("engineId") String engineId);

    /**
     * Remote engines of one pool.
     */
    @SqlQuery("select engineId from resourcePoolsRemoteEngines where resourcePoolId = :resourcePoolId")
    Set<String> getRemoteEnginesIdsWithResourcePoolId(@Bind("resourcePoolId") String resourcePoolId);

    /**
     * Clears one pool's remote engine links.
     */
    @SqlUpdate("delete from resourcePoolsRemoteEngines where resourcePoolId = :resourcePoolId ")
    void deleteResourcePoolRemoteEngines(@Bind("resourcePoolId") String resourcePoolId);

    /**
     * Removes one engine from every pool's remote list.
     */
    @SqlUpdate("delete from resourcePoolsRemoteEngines where engineId = :engineId ")
    void deleteRemoteEngineResourcePools(@Bind("engineId") String engineId);

    /**
     * The column order differs between the MSSQL text and the other two. Every statement in this
     * group names its columns explicitly, so the order has no effect on reads or writes.
     */
    @UseDriverSqlLocator
    @Query.List({@Query(type = SqlType.MSSQL, query = "create table executionProfiles (id varchar(128) primary key not null, name nvarchar(max), description nvarchar(max), engineAccountUsername nvarchar(max), engineAccountPassword nvarchar(max), engineCommandLineParameters nvarchar(max), workflowParameters nvarchar(max), nuixProfiles  nvarchar(max), additionalFiles nvarchar(max), engineLogFolder nvarchar(max), nuixEngineFolder nvarchar(max), notificationRules nvarchar(max), reference nvarchar(max), referenceVersion nvarchar(max), javaFolder nvarchar(max), jobTimeoutSettings nvarchar(max), jobProgressSettings nvarchar(max), schedulerUrl nvarchar(max), workerTempFolder nvarchar(max))"),
            @Query(type = SqlType.SQL_LITE, query = "create table executionProfiles (id varchar(128) primary key not null, name TEXT, description TEXT, engineAccountUsername TEXT, engineAccountPassword TEXT, engineCommandLineParameters TEXT, workflowParameters TEXT, nuixProfiles TEXT, additionalFiles TEXT, engineLogFolder TEXT, nuixEngineFolder TEXT, notificationRules TEXT, reference TEXT, referenceVersion TEXT, jobTimeoutSettings TEXT, jobProgressSettings TEXT, javaFolder TEXT, schedulerUrl TEXT, workerTempFolder TEXT)"),
            @Query(type = SqlType.POSTGRES, query = "create table executionProfiles (id varchar(128) primary key not null, name TEXT, description TEXT, engineAccountUsername TEXT, engineAccountPassword TEXT, engineCommandLineParameters TEXT, workflowParameters TEXT, nuixProfiles TEXT, additionalFiles TEXT, engineLogFolder TEXT, nuixEngineFolder TEXT, notificationRules TEXT, reference TEXT, referenceVersion TEXT, jobTimeoutSettings TEXT, jobProgressSettings TEXT, javaFolder TEXT, schedulerUrl TEXT, workerTempFolder TEXT)")})
    @SqlUpdate
    void createExecutionProfilesTable();

    @SqlUpdate
    @UseDriverSqlLocator
    @Query.List({
        // The trailing comma after the last @Query is allowed in Java array initialisers.
        @Query(type= SqlType.MSSQL, query = "alter table executionProfiles add notificationRules nvarchar(max)"),
        @Query(type=SqlType.SQL_LITE, query = "alter table executionProfiles add notificationRules TEXT"),
        @Query(type=SqlType.POSTGRES, query = "alter table executionProfiles add notificationRules TEXT"),
    })
    void updateExecutionProfileTable_72_1();

    @SqlUpdate
    @UseDriverSqlLocator
    @Query.List({
        // Adds nuixEngineFolder with the dialect's text type.
        @Query(type= SqlType.MSSQL, query = "alter table executionProfiles add nuixEngineFolder nvarchar(max)"),
        @Query(type=SqlType.SQL_LITE, query = "alter table executionProfiles add nuixEngineFolder TEXT"),
        @Query(type=SqlType.POSTGRES, query = "alter table executionProfiles add nuixEngineFolder TEXT"),
    })
    void updateExecutionProfileTable_72_2();

    @SqlUpdate
    @UseDriverSqlLocator
    @Query.List({
        // Adds jobTimeoutSettings.
        @Query(type= SqlType.MSSQL, query = "alter table executionProfiles add jobTimeoutSettings nvarchar(max)"),
        @Query(type=SqlType.SQL_LITE, query = "alter table executionProfiles add jobTimeoutSettings TEXT"),
        @Query(type=SqlType.POSTGRES, query = "alter table executionProfiles add jobTimeoutSettings TEXT"),
    })
    void updateExecutionProfileTable_72_3();

    @SqlUpdate
    @UseDriverSqlLocator
    @Query.List({
        // Adds nuixProfiles.
        @Query(type= SqlType.MSSQL, query = "alter table executionProfiles add nuixProfiles nvarchar(max)"),
        @Query(type=SqlType.SQL_LITE, query = "alter table executionProfiles add nuixProfiles TEXT"),
        @Query(type=SqlType.POSTGRES, query = "alter table executionProfiles add nuixProfiles TEXT"),
    })
    void updateExecutionProfileTable_72_4();

    @SqlUpdate
    @UseDriverSqlLocator
    @Query.List({
        // Adds additionalFiles.
        @Query(type= SqlType.MSSQL, query = "alter table executionProfiles add additionalFiles nvarchar(max)"),
        @Query(type=SqlType.SQL_LITE, query = "alter table executionProfiles add additionalFiles TEXT"),
        @Query(type=SqlType.POSTGRES, query = "alter table executionProfiles add additionalFiles TEXT"),
    })
    void updateExecutionProfileTable_72_5();

    @SqlUpdate
    @UseDriverSqlLocator
    @Query.List({
        // Adds javaFolder.
        @Query(type= SqlType.MSSQL, query = "alter table executionProfiles add javaFolder nvarchar(max)"),
        @Query(type=SqlType.SQL_LITE, query = "alter table executionProfiles add javaFolder TEXT"),
        @Query(type=SqlType.POSTGRES, query = "alter table executionProfiles add javaFolder TEXT"),
    })
    void updateExecutionProfileTable_72_6();

    @SqlUpdate
    @UseDriverSqlLocator
    @Query.List({
        // Adds reference.
        @Query(type= SqlType.MSSQL, query = "alter table executionProfiles add reference nvarchar(max)"),
        @Query(type=SqlType.SQL_LITE, query = "alter table executionProfiles add reference TEXT"),
        @Query(type=SqlType.POSTGRES, query = "alter table executionProfiles add reference TEXT"),
    })
    void updateExecutionProfileTable_72_7();

    @SqlUpdate
    @UseDriverSqlLocator
    @Query.List({
        // Adds referenceVersion.
        @Query(type= SqlType.MSSQL, query = "alter table executionProfiles add referenceVersion nvarchar(max)"),
        @Query(type=SqlType.SQL_LITE, query = "alter table executionProfiles add referenceVersion TEXT"),
        @Query(type=SqlType.POSTGRES, query = "alter table executionProfiles add referenceVersion TEXT"),
    })
    void updateExecutionProfileTable_72_8();

    @SqlUpdate
    @UseDriverSqlLocator
    @Query.List({
        // Adds schedulerUrl. Until it exists, only getExecutionProfilesNoSchedulerUrl of the reads
        // can succeed, provided every other column it lists exists.
        @Query(type= SqlType.MSSQL, query = "alter table executionProfiles add schedulerUrl nvarchar(max)"),
        @Query(type=SqlType.SQL_LITE, query = "alter table executionProfiles add schedulerUrl TEXT"),
        @Query(type=SqlType.POSTGRES, query = "alter table executionProfiles add schedulerUrl TEXT"),
    })
    void updateExecutionProfileTable_74_1();

    @SqlUpdate
    @UseDriverSqlLocator
    @Query.List({
        // Adds jobProgressSettings.
        @Query(type= SqlType.MSSQL, query = "alter table executionProfiles add jobProgressSettings nvarchar(max)"),
        @Query(type=SqlType.SQL_LITE, query = "alter table executionProfiles add jobProgressSettings TEXT"),
        @Query(type=SqlType.POSTGRES, query = "alter table executionProfiles add jobProgressSettings TEXT"),
    })
    void updateExecutionProfileTable_90_1();

    @SqlUpdate
    @UseDriverSqlLocator
    @Query.List({
        // Adds workerTempFolder, which every read, including the one without schedulerUrl,
        // selects.
        @Query(type= SqlType.MSSQL, query = "alter table executionProfiles add workerTempFolder nvarchar(max)"),
        @Query(type=SqlType.SQL_LITE, query = "alter table executionProfiles add workerTempFolder TEXT"),
        @Query(type=SqlType.POSTGRES, query = "alter table executionProfiles add workerTempFolder TEXT"),
    })
    void updateExecutionProfileTable_90_2();

    /**
     * Returns the id or null. It throws when the table does not exist.
     */
    @SqlQuery("select id from executionProfiles where id = :id")
    String testExecutionProfileTable(@Bind("id") String id);

    /**
     * A single id column mapped to Strings.
     */
    @SqlQuery("select id from executionProfiles")
    @RegisterRowMapper(ExecutionProfileMapper.class)
    List<String> getExecutionProfileIds();

    /**
     * Selects all nineteen columns, engineAccountPassword included.
     */
    @SqlQuery("select id, name, description, engineAccountUsername, engineAccountPassword, engineCommandLineParameters, workflowParameters, nuixProfiles, additionalFiles, engineLogFolder, nuixEngineFolder, javaFolder, notificationRules, jobTimeoutSettings, jobProgressSettings, reference, referenceVersion, schedulerUrl, workerTempFolder from executionProfiles")
    @RegisterRowMapper(ExecutionProfileMapper.class)
    List<ExecutionProfileModel> getExecutionProfiles();

    /**
     * The same select minus schedulerUrl, so it runs on a table that lacks that column as long as
     * the other columns exist. The mapped profiles get no schedulerUrl from this row.
     */
    @SqlQuery("select id, name, description, engineAccountUsername, engineAccountPassword, engineCommandLineParameters, workflowParameters, nuixProfiles, additionalFiles, engineLogFolder, nuixEngineFolder, javaFolder, notificationRules, jobTimeoutSettings, jobProgressSettings, reference, referenceVersion, workerTempFolder from executionProfiles")
    @RegisterRowMapper(ExecutionProfileMapper.class)
    List<ExecutionProfileModel> getExecutionProfilesNoSchedulerUrl();

    /**
     * Returns null when no profile has the id.
     */
    @SqlQuery("select id, name, description, engineAccountUsername, engineAccountPassword, engineCommandLineParameters, workflowParameters, nuixProfiles, additionalFiles, engineLogFolder, nuixEngineFolder, javaFolder, notificationRules, jobTimeoutSettings, jobProgressSettings, reference, referenceVersion, schedulerUrl, workerTempFolder from executionProfiles where id = :id")
    @RegisterRowMapper(ExecutionProfileMapper.class)
    ExecutionProfileModel getExecutionProfile(@Bind("id") String id);

    @SqlUpdate("insert into executionProfiles (id, name, description, engineAccountUsername, engineAccountPassword, engineCommandLineParameters, workflowParameters, nuixProfiles, additionalFiles, engineLogFolder, nuixEngineFolder, javaFolder, notificationRules, jobTimeoutSettings, jobProgressSettings, reference, referenceVersion, schedulerUrl, workerTempFolder) values (:id, :name, :description, :engineAccountUsername, :engineAccountPassword, :engineCommandLineParameters, :workflowParameters, :nuixProfiles, :additionalFiles, :engineLogFolder, :nuixEngineFolder, :javaFolder, :notificationRules, :jobTimeoutSettings, :jobProgressSettings, :reference, :referenceVersion, :schedulerUrl, :workerTempFolder)")
    void addExecutionProfile(@BindExecutionProfile ExecutionProfileModel executionProfile);

    /**
     * Sent as one batch with no chunk size.
     */
    @SqlBatch("insert into executionProfiles (id, name, description, engineAccountUsername, engineAccountPassword, engineCommandLineParameters, workflowParameters, nuixProfiles, additionalFiles, engineLogFolder, nuixEngineFolder, javaFolder, notificationRules, jobTimeoutSettings, jobProgressSettings, reference, referenceVersion, schedulerUrl, workerTempFolder) values (:id, :name, :description, :engineAccountUsername, :engineAccountPassword, :engineCommandLineParameters, :workflowParameters, :nuixProfiles, :additionalFiles, :engineLogFolder, :nuixEngineFolder, :javaFolder, :notificationRules, :jobTimeoutSettings, :jobProgressSettings, :reference, :referenceVersion, :schedulerUrl, :workerTempFolder)")
    void addExecutionProfiles(@BindExecutionProfile List<ExecutionProfileModel> executionProfiles);

    /**
     * Overwrites all eighteen non-key columns and returns the changed-row count.
     */
    @SqlUpdate("update executionProfiles set name = :name, description = :description, engineAccountUsername = :engineAccountUsername, engineAccountPassword = :engineAccountPassword, engineCommandLineParameters = :engineCommandLineParameters, workflowParameters = :workflowParameters, nuixProfiles = :nuixProfiles, additionalFiles = :additionalFiles, engineLogFolder = :engineLogFolder, nuixEngineFolder = :nuixEngineFolder, javaFolder = :javaFolder, notificationRules = :notificationRules, jobTimeoutSettings = :jobTimeoutSettings, jobProgressSettings = :jobProgressSettings, reference = :reference, referenceVersion = :referenceVersion, schedulerUrl = :schedulerUrl, workerTempFolder = :workerTempFolder where id = :id")
    int updateExecutionProfile(@BindExecutionProfile ExecutionProfileModel executionProfile);

    /**
     * Removes one profile.
     */
    @SqlUpdate("delete from executionProfiles where id = :id")
    void deleteExecutionProfile(@Bind("id") String id);

    @SqlUpdate
    @UseDriverSqlLocator
    @Query.List({
        // The MSSQL text quotes the column as "rule". Every later statement quotes it too, so the
        // name is read as an identifier rather than a keyword.
        @Query(type= SqlType.MSSQL, query = "create table notificationRules (id varchar(128) primary key not null, ruleType varchar(128), \"rule\" nvarchar(max))"),
        @Query(type=SqlType.SQL_LITE, query = "create table notificationRules (id varchar(128) primary key not null, ruleType varchar(128), rule TEXT)"),
        @Query(type=SqlType.POSTGRES, query = "create table notificationRules (id varchar(128) primary key not null, ruleType varchar(128), rule TEXT)"),
    })
    void createNotificationRulesTable();

    /**
     * Returns the id or null. It throws when the table does not exist.
     */
    @SqlQuery("select id from notificationRules where id = :id")
    String testNotificationRulesTable(@Bind("id") String id);

    /**
     * Reads only rows whose ruleType matches 'EMAIL_SMTP', through a separate mapper that builds
     * the older email rule type.
     */
    @SqlQuery("select id, ruleType, \"rule\" from notificationRules where ruleType LIKE 'EMAIL_SMTP'")
    @RegisterRowMapper(DeprecatedNotificationRuleMapper.class)
    List<DeprecatedEmailNotificationRule> getDeprecatedEmailNotificationRules();

    /**
     * Returns rules of every type through NotificationRuleMapper.
     */
    @SqlQuery("select id, ruleType, \"rule\" from notificationRules")
    @RegisterRowMapper(NotificationRuleMapper.class)
    List<NotificationRule> getNotificationRules();

    /**
     * Returns null when no rule has the id.
     */
    @SqlQuery("select id, ruleType, \"rule\" from notificationRules where id = :id")
    @RegisterRowMapper(NotificationRuleMapper.class)
    NotificationRule getNotificationRule(@Bind("id") String id);

    /**
     * The id is the primary key; a duplicate fails.
     */
    @SqlUpdate("insert into notificationRules (id, ruleType, \"rule\") values (:id, :ruleType, :rule)")
    void addNotificationRule(@BindNotificationRule NotificationRule notificationRule);

    /**
     * Can change a rule's type as well as its body. It returns 0 for an unknown id.
     */
    @SqlUpdate("update notificationRules set ruleType = :ruleType, \"rule\" = :rule where id = :id")
    int updateNotificationRule(@BindNotificationRule NotificationRule notificationRule);

    /**
     * Removes one rule.
     */
    @SqlUpdate("delete from notificationRules where id = :id")
    void deleteNotificationRule(@Bind("id") String id);

    @SqlUpdate
    @UseDriverSqlLocator
    @Query.List({
        // One id and a details text column. Any structure inside details is handled by the bind
        // and mapper classes.
        @Query(type= SqlType.MSSQL, query = "create table rampivaLicence (id varchar(128) primary key not null, details nvarchar(max))"),
        @Query(type=SqlType.SQL_LITE, query = "create table rampivaLicence (id varchar(128) primary key not null, details TEXT)"),
        @Query(type=SqlType.POSTGRES, query = "create table rampivaLicence (id varchar(128) primary key not null, details TEXT)"),
    })
    void createRampivaLicenceTable();

    /**
     * Returns the id or null. It throws when the table does not exist.
     */
    @SqlQuery("select id from rampivaLicence where id = :id")
    String testRampivaLicenceTable(@Bind("id") String id);

    /**
     * All stored licence ids.
     */
    @SqlQuery("select id from rampivaLicence")
    List<String> getRampivaLicenceId();

    /**
     * Every stored licence, mapped by RampivaLicenceMapper.
     */
    @SqlQuery("select id, details from rampivaLicence")
    @RegisterRowMapper(RampivaLicenceMapper.class)
    List<AutomateLicenceModel> getRampivaLicences();

    /**
     * Has no where clause, so it removes every licence row. The overload below deletes a single
     * id.
     */
    @SqlUpdate("delete from rampivaLicence")
    void deleteRampivaLicence();

    /**
     * A duplicate id fails, so replacing the stored licence means deleting it first or updating
     * it.
     */
    @SqlUpdate("insert into rampivaLicence (id, details) values (:id, :details)")
    void addRampivaLicence(@BindRampivaLicence AutomateLicenceModel automateLicence);

    /**
     * Changes details only and returns 0 when no licence has the id.
     */
    @SqlUpdate("update rampivaLicence set details = :details where id = :id")
    int updateRampivaLicence(@BindRampivaLicence AutomateLicenceModel automateLicence);

    /**
     * Removes one licence by id.
     */
    @SqlUpdate("delete from rampivaLicence where id = :id")
    void deleteRampivaLicence(@Bind("id") String id);

    @SqlUpdate
    @UseDriverSqlLocator
    @Query.List({
        // Holds a configuration blob per id in a text column.
        @Query(type= SqlType.MSSQL, query = "create table networkConfiguration (id varchar(128) primary key not null, config nvarchar(max))"),
        @Query(type=SqlType.SQL_LITE, query = "create table networkConfiguration (id varchar(128) primary key not null, config TEXT)"),
        @Query(type=SqlType.POSTGRES, query = "create table networkConfiguration (id varchar(128) primary key not null, config TEXT)"),
    })
    void createNetworkConfigurationTable();

    /**
     * Returns the id or null. It throws when the table does not exist.
     */
    @SqlQuery("select id from networkConfiguration where id = :id")
    String testNetworkConfigurationTable(@Bind("id") String id);

    /**
     * Returns every stored configuration.
     */
    @SqlQuery("select id, config from networkConfiguration")
    @RegisterRowMapper(NetworkConfigurationMapper.class)
    List<NetworkConfiguration> getNetworkConfigurations();

    /**
     * A duplicate id fails.
     */
    @SqlUpdate("insert into networkConfiguration (id, config) values (:id, :config)")
    void addNetworkConfiguration(@BindNetworkConfiguration NetworkConfiguration networkConfiguration);

    /**
     * Returns 0 when no configuration has the id.
     */
    @SqlUpdate("update networkConfiguration set config = :config where id = :id")
    int updateNetworkConfiguration(@BindNetworkConfiguration NetworkConfiguration networkConfiguration);

    /**
     * Removes one configuration.
     */
    @SqlUpdate("delete from networkConfiguration where id = :id")
    void deleteNetworkConfiguration(@Bind("id") String id);

    @SqlUpdate
    @UseDriverSqlLocator
    @Query.List({
        // The timestamp bigint column exists so that the age-based count and delete below can
        // select rows without parsing details.
        @Query(type= SqlType.MSSQL, query = "create table rampivaSession (id varchar(128) primary key not null, details nvarchar(max), timestamp bigint)"),
        @Query(type=SqlType.SQL_LITE, query = "create table rampivaSession (id varchar(128) primary key not null, details TEXT, timestamp bigint)"),
        @Query(type=SqlType.POSTGRES, query = "create table rampivaSession (id varchar(128) primary key not null, details TEXT, timestamp bigint)"),
    })
    void createAutomateSessionTable();

    @SqlUpdate
    @UseDriverSqlLocator
    @Query.List({
        // Identical in all three dialects. Rows stored before this runs get a NULL timestamp, and
        // the age-based statements below treat NULL as old.
        @Query(type= SqlType.MSSQL, query = "alter table rampivaSession add timestamp bigint"),
        @Query(type=SqlType.SQL_LITE, query = "alter table rampivaSession add timestamp bigint"),
        @Query(type=SqlType.POSTGRES, query = "alter table rampivaSession add timestamp bigint"),
    })
    void updateAutomateSessionTable_72_1();

    /**
     * Supports the "timestamp <" filters of the count and delete below.
     */
    @SqlUpdate("create index rampivaSessionTimestampIndex ON rampivaSession (timestamp)")
    void createRampivaSessionTableTimestampIndex();

    /**
     * Returns the id or null. It throws when the table does not exist.
     */
    @SqlQuery("select id from rampivaSession where id = :id")
    String testRampivaSessionEventsTable(@Bind("id") String id);

    /**
     * All session event ids.
     */
    @SqlQuery("select id from rampivaSession")
    List<String> getRampivaSessionEventsIds();

    /**
     * Reads id and details only. The timestamp is not passed to EventInfoMapper.
     */
    @SqlQuery("select id, details from rampivaSession")
    @RegisterRowMapper(EventInfoMapper.class)
    List<EventInfo> getRampivaSessionEvents();

    /**
     * Writes the timestamp along with details, so the row takes part in age-based cleanup.
     */
    @SqlUpdate("insert into rampivaSession (id, details, timestamp) values (:id, :details, :timestamp)")
    void addRampivaSessionEvent(@BindEventInfo EventInfo eventInfo);

    /**
     * Changes details but leaves timestamp as first stored, so updating an event does not make it
     * newer for cleanup.
     */
    @SqlUpdate("update rampivaSession set details = :details where id = :id")
    int updateRampivaSessionEvent(@BindEventInfo EventInfo eventInfo);

    /**
     * Removes one event.
     */
    @SqlUpdate("delete from rampivaSession where id = :id")
    void deleteRampivaSessionEvent(@Bind("id") String id);

    /**
     * Counts rows strictly older than olderThan plus rows with no timestamp. With olderThan 1000,
     * a row at 999 counts, a row at 1000 does not, and a NULL-timestamp row counts.
     */
    @SqlQuery("select count(id) from rampivaSession where :timestamp > timestamp OR timestamp IS NULL")
    long countRampivaSessionEventsOlderThan(@Bind("timestamp") long olderThan);

    /**
     * Removes exactly the rows the count above reports, using the same condition, so a count just
     * before the delete predicts how many rows it removes.
     */
    @SqlUpdate("delete from rampivaSession where :timestamp > timestamp OR timestamp IS NULL")
    void deleteRampivaSessionEventsOlderThan(@Bind("timestamp") long olderThan);

    /**
     * Probe for an older table that this interface never creates. It throws when eccProfiles does
     * not exist.
     */
    @SqlQuery("select id from eccProfiles where id = :id")
    String testEccProfileTable(@Bind("id") String id);

    /**
     * Reads the rows before dropEccProfilesTable removes them.
     */
    @SqlQuery("select id, name, description, serverUrl, username, password, whitelistedCertFingerprints, adSettings from eccProfiles")
    @RegisterRowMapper(EccProfileMapper.class)
    List<EccProfileModel> getEccProfiles();

    /**
     * Drops the table with all rows. Anything still needed must be read through getEccProfiles
     * first.
     */
    @SqlUpdate("drop table eccProfiles")
    void dropEccProfilesTable();

    /**
     * Probe for the collections table. It throws when the table does not exist.
     */
    @SqlQuery("select id from collections where id = :id")
    String testCollectionTable(@Bind("id") String id);

    /**
     * Drops collections together with its rows.
     */
    @SqlUpdate("drop table collections")
    void dropCollectionsTable();

    /**
     * Probe for collectionTemplates. It throws when the table does not exist.
     */
    @SqlQuery("select id from collectionTemplates where id = :id")
    String testCollectionTemplateTable(@Bind("id") String id);

    /**
     * Drops collectionTemplates together with its rows.
     */
    @SqlUpdate("drop table collectionTemplates")
    void dropCollectionTemplatesTable();

    @SqlUpdate
    @UseDriverSqlLocator
    @Query.List({
        // Same three-column shape as rampivaSession: id, details and a bigint timestamp for
        // age-based cleanup.
        @Query(type= SqlType.MSSQL, query = "create table automateUtilization (id varchar(128) primary key not null, details nvarchar(max), timestamp bigint)"),
        @Query(type=SqlType.SQL_LITE, query = "create table automateUtilization (id varchar(128) primary key not null, details TEXT, timestamp bigint)"),
        @Query(type=SqlType.POSTGRES, query = "create table automateUtilization (id varchar(128) primary key not null, details TEXT, timestamp bigint)"),
    })
    void createAutomateUtilizationTable();

    @SqlUpdate
    @UseDriverSqlLocator
    @Query.List({
            // Identical in all dialects. Rows stored before it get a NULL timestamp and count as
            // old below.
            @Query(type= SqlType.MSSQL, query = "alter table automateUtilization add timestamp bigint"),
            @Query(type=SqlType.SQL_LITE, query = "alter table automateUtilization add timestamp bigint"),
            @Query(type=SqlType.POSTGRES, query = "alter table automateUtilization add timestamp bigint"),
    })
    void updateAutomateUtilizationTable_72_1();

    /**
     * Supports the age filters of the count and delete below.
     */
    @SqlUpdate("create index automateUtilizationTimestampIndex ON automateUtilization (timestamp)")
    void createAutomateUtilizationTableTimestampIndex();

    /**
     * Returns the id or null. It throws when the table does not exist.
     */
    @SqlQuery("select id from automateUtilization where id = :id")
    String testAutomateUtilizationRecordTable(@Bind("id") String id);

    /**
     * A single id column mapped to Strings.
     */
    @SqlQuery("select id from automateUtilization")
    @RegisterRowMapper(UtilizationRecordsMapper.class)
    List<String> getAutomateUtilizationRecordIds();

    /**
     * Reads id and details; the timestamp is not selected.
     */
    @SqlQuery("select id, details from automateUtilization")
    @RegisterRowMapper(UtilizationRecordsMapper.class)
    List<UtilizationRecords> getAutomateUtilizationRecords();

    /**
     * Stores the timestamp so the row takes part in age-based cleanup.
     */
    @SqlUpdate("insert into automateUtilization (id, details, timestamp) values (:id, :details, :timestamp)")
    void addAutomateUtilizationRecords(@BindUtilizationRecords UtilizationRecords utilizationRecords);

    /**
     * Removes one record.
     */
    @SqlUpdate("delete from automateUtilization where id = :id")
    void deleteAutomateUtilizationRecords(@Bind("id") String id);

    /**
     * Strictly older than olderThan, plus NULL timestamps. With olderThan 500, rows at 499 and
     * NULL count, and a row at 500 does not.
     */
    @SqlQuery("select count(id) from automateUtilization where :timestamp > timestamp OR timestamp IS NULL")
    long countAutomateUtilizationEventsOlderThan(@Bind("timestamp") long olderThan);

    /**
     * Uses the same condition as the count above, so the two stay consistent.
     */
    @SqlUpdate("delete from automateUtilization where :timestamp > timestamp OR timestamp IS NULL")
    void deleteAutomateUtilizationEventsOlderThan(@Bind("timestamp") long olderThan);

    @SqlUpdate
    @UseDriverSqlLocator
    @Query.List({
            // The table is named automateCache while its methods speak of consumption. Every
            // statement below uses the table name automateCache.
            @Query(type = SqlType.MSSQL, query = "create table automateCache (id varchar(128) primary key not null, details nvarchar(max), timestamp bigint)"),
            @Query(type = SqlType.SQL_LITE, query = "create table automateCache (id varchar(128) primary key not null, details TEXT, timestamp bigint)"),
            @Query(type = SqlType.POSTGRES, query = "create table automateCache (id varchar(128) primary key not null, details TEXT, timestamp bigint)"),
    })
    void createAutomateConsumptionTable();

    /**
     * Returns the id or null. It throws when automateCache does not exist.
     */
    @SqlQuery("select id from automateCache where id = :id")
    String testAutomateConsumptionRecordTable(@Bind("id") String id);

    /**
     * A single id column mapped to Strings.
     */
    @SqlQuery("select id from automateCache")
    @RegisterRowMapper(ConsumptionMapper.class)
    List<String> getAutomateConsumptionRecordIds();

  /*
    automateCache
   */

  /**
   * Gets all {@link Consumption} events in the automate cache table.
   * @return collection of all {@link Consumption} events found
   */
  @SqlQuery("select id, details from automateCache")
  @RegisterRowMapper(ConsumptionMapper.class)
  List<Consumption> getAutomateConsumption();

  /**
   * Inserts a new {@link Consumption} event into the automate cache table.
   * @param consumption model to be inserted
   */
  @SqlUpdate("insert into automateCache (id, details, timestamp) values (:id, :details, :timestamp)")
  void addAutomateConsumption(@BindConsumption Consumption consumption);

  /**
   * Deletes a {@link Consumption} event from the automateCache table.
   * @param id The id of the event to remove
   */
  @SqlUpdate("delete from automateCache where id = :id")
  void deleteAutomateConsumption(@Bind("id") String id);

  /**
   * Returns the number of automate cache consumption events created before the timestamp.
   * @param timestamp the time threshold
   * @return the number of matching {@link Consumption} events
   */
  @SqlQuery("select count(id) from automateCache where :timestamp > timestamp OR timestamp IS NULL")
  long countAutomateConsumptionEventsOlderThan(@Bind("timestamp") long timestamp);

  /**
   * Deletes all automate cache consumption events created before the timestamp.
   * @param timestamp the time threshold
   */
  @SqlUpdate("delete from automateCache where :timestamp > timestamp OR timestamp IS NULL")
  void deleteAutomateConsumptionEventsOlderThan(@Bind("timestamp") long timestamp);

  /*
    dataRepository
   */

  /**
   * Create the data repositories table.
   */
  @UseDriverSqlLocator
  @Query.List({
      // A single text column holds each repository's whole content.
      @Query(type = SqlType.MSSQL, query = "create table dataRepositories (id varchar(128) primary key not null, repository nvarchar(max))"),
      @Query(type = SqlType.SQL_LITE, query = "create table dataRepositories (id varchar(128) primary key not null, repository TEXT)"),
      @Query(type = SqlType.POSTGRES, query = "create table dataRepositories (id varchar(128) primary key not null, repository TEXT)")
  })
  @SqlUpdate
  void createDataRepositoriesTable();

  /**
   * Test the dataRepositories table.
   * @param id data repository id
   * @return the data repository id found
   */
  @SqlQuery("select id from dataRepositories where id = :id")
  String testDataRepositoriesTable(@Bind("id") String id);

  /**
   * Get a list of all data repositories.
   * @return all data repositories
   */
  @SqlQuery("select id, repository from dataRepositories")
  @RegisterRowMapper(DataRepositoryMapper.class)
  List<DataRepository> getDataRepositories();

  /**
   * Searches for, and returns a single data repository.
   * @param id data repository id
   * @return the single data repository found
   */
  @SqlQuery("select id, repository from dataRepositories where id = :id")
  @RegisterRowMapper(DataRepositoryMapper.class)
  DataRepository getDataRepository(@Bind("id") String id);

  /**
   * Inserts a new data repository into the dataRepositories table.
   * @param dataRepository New data repository
   */
  @SqlUpdate("insert into dataRepositories (id, repository) values (:id, :repository)")
  void addDataRepository(@BindDataRepository DataRepository dataRepository);

  /**
   * Updates the data of a single data repository.
   * @param dataRepository Data repository to update.
   * @return the number of updated rows
   */
  @SqlUpdate("update dataRepositories set repository = :repository where id = :id")
  int updateDataRepository(@BindDataRepository DataRepository dataRepository);

  /**
   * Deletes a single data repository.
   * @param dataRepositoryId Data repository id to delete
   */
  @SqlUpdate("delete from dataRepositories where id = :id")
  void deleteDataRepository(@Bind("id") String dataRepositoryId);

  /*
    datasets
   */

  /**
   * Create the datasets table.
   */
  @UseDriverSqlLocator
  @Query.List({
      // matterId is a column of its own, so a matter's datasets can be filtered in SQL; everything
      // else sits in the dataset text.
      @Query(type = SqlType.MSSQL, query = "create table datasets (id varchar(128) primary key not null, matterId varchar(128), dataset nvarchar(max))"),
      @Query(type = SqlType.SQL_LITE, query = "create table datasets (id varchar(128) primary key not null, matterId varchar(128), dataset TEXT)"),
      @Query(type = SqlType.POSTGRES, query = "create table datasets (id varchar(128) primary key not null, matterId varchar(128), dataset TEXT)")
  })
  @SqlUpdate
  void createDatasetsTable();

  /**
   * Supports getMatterDatasets, which filters on matterId alone. The statement fails if the index
   * already exists.
   */
  @SqlUpdate("create index datasetsMatterIdIndex ON datasets (matterId)")
  void createDatasetsMatterIdIndex();

  /**
   * Gets all datasets from the database.
   * @return collection of all datasets found
   */
  @SqlQuery("select id, matterId, dataset from datasets")
  @RegisterRowMapper(DatasetMapper.class)
  List<Dataset> getDatasets();

  /**
   * Test the datasets table.
   * @param id dataset id
   * @return the dataset id found
   */
  @SqlQuery("select id from datasets where id = :id")
  String testDatasetTable(@Bind("id") String id);

  /**
   * Gets all dataset IDs.
   * @return collection of all datasets IDs found
   */
  @SqlQuery("select id from datasets")
  @RegisterRowMapper(DatasetMapper.class)
  List<String> getDatasetIds();

  /**
   * Gets a matters associated datasets.
   * @param matterId matter id
   * @return collection of a matters corresponding datasets
   */
  @SqlQuery("select id, matterId, dataset from datasets where matterId = :matterId")
  @RegisterRowMapper(DatasetMapper.class)
  List<Dataset> getMatterDatasets(@Bind("matterId") String matterId);

  /**
   * Searches for, and returns a single dataset.
   * @param id dataset id
   * @return the single dataset found
   */
  @SqlQuery("select id, matterId, dataset from datasets where id = :id")
  @RegisterRowMapper(DatasetMapper.class)
  Dataset getDataset(@Bind("id") String id);

  /**
   * Inserts a new dataset into the datasets table.
   * @param dataset New dataset
   */
  @SqlUpdate("insert into datasets (id, matterId, dataset) values (:id, :matterId, :dataset)")
  void addDataset(@BindDataset Dataset dataset);

  /**
   * Updates the data of a single dataset.
   * @param dataset Dataset to update.
   * @return the number of updated rows
   */
  @SqlUpdate("update datasets set dataset = :dataset where id = :id")
  int updateDataset(@BindDataset Dataset dataset);

  /**
   * Deletes a single dataset.
   * @param datasetId Dataset id to delete
   */
  @SqlUpdate("delete from datasets where id = :id")
  void deleteDataset(@Bind("id") String datasetId);

  /*
    users
   */

  /**
   * Create the users table.
   */
  @UseDriverSqlLocator
  @Query.List({
      // "user" is quoted because user is a reserved word. Every statement on this table quotes it
      // the same way.
      @Query(type = SqlType.MSSQL, query = "create table users (id varchar(128) primary key not null, userServiceId nvarchar(256), platform nvarchar(max), \"user\" nvarchar(max))"),
      @Query(type = SqlType.SQL_LITE, query = "create table users (id varchar(128) primary key not null, userServiceId varchar(128), platform TEXT, \"user\" TEXT)"),
      @Query(type = SqlType.POSTGRES, query = "create table users (id varchar(128) primary key not null, userServiceId varchar(128), platform TEXT, \"user\" TEXT)")
  })
  @SqlUpdate
  void createUsersTable();

  @UseDriverSqlLocator
  @Query.List({
      // MSSQL adds the column as nvarchar(256), matching its create statement, while the others
      // use varchar(128).
      @Query(type = SqlType.MSSQL, query = "alter table users add userServiceId nvarchar(256)"),
      @Query(type = SqlType.SQL_LITE, query = "alter table users add userServiceId varchar(128)"),
      @Query(type = SqlType.POSTGRES, query = "alter table users add userServiceId varchar(128)")
  })
  @SqlUpdate
  void updateUsersTable_72_1();

  /**
   * Test the users table.
   * @param id user id
   * @return the user id found
   */
  @SqlQuery("select id from users where id = :id")
  String testUsersTable(@Bind("id") String id);

  /**
   * Get all user ids from the database.
   * @return all user ids
   */
  @SqlQuery("select id from users")
  Set<String> getUserIds();

  /**
   * Helper for a legacy check of user service id's in the users table.
   * @param userServiceId user service id
   * @return the user service id, if it exists
   */
  @SqlQuery("select userServiceId from users WHERE userServiceId = :userServiceId")
  String getUserIdUserService(@Bind("userServiceId") String userServiceId);

  /**
   * Gets all {@link UserAccount}'s in the users table.
   * @return collection of all {@link UserAccount}'s found
   */
  @SqlQuery("select id, userServiceId, platform, \"user\" from users")
  @RegisterRowMapper(UserMapper.class)
  List<UserAccount> getUsers();

  /**
   * Gets all {@link UserAccount}'s in the users table filtered by user service id.
   * @param userServiceId user service id to filter on
   * @return collection of all {@link UserAccount}'s found
   */
  @SqlQuery("select id, userServiceId, platform, \"user\" from users where userServiceId = :userServiceId")
  @RegisterRowMapper(UserMapper.class)
  List<UserAccount> getUsers(@Bind("userServiceId") String userServiceId);

  /**
   * Get all user ids from the users table associated with the given userServiceId.
   * @param userServiceId user service id to search
   * @return all user ids associated with the given userServiceId
   */
  @SqlQuery("select id from users where userServiceId = :userServiceId")
  Set<String> getUserIds(@Bind("userServiceId") String userServiceId);

  /**
   * Searches for, and returns a single user from the users table.
   * @param userId user ID for lookup
   * @return the single {@link UserAccount} found
   */
  @SqlQuery("select id, userServiceId, platform, \"user\" from users where id = :id")
  @RegisterRowMapper(UserMapper.class)
  UserAccount getUser(@Bind("id") String userId);

  /**
   * Inserts a new {@link UserAccount} into the users table.
   * @param userAccount New user account
   */
  @SqlUpdate("insert into users (id, userServiceId, platform, \"user\") values (:id, :userServiceId, :platform, :user)")
  void addUser(@BindUser UserAccount userAccount);

  /**
   * Inserts new {@link UserAccount}'s into the users table.
   * @param userAccounts New user accounts
   */
  @SqlBatch("insert into users (id, userServiceId, platform, \"user\") values (:id, :userServiceId, :platform, :user)")
  @BatchChunkSize(10000)
  int[] addUsers(@BindUser List<UserAccount> userAccounts);

  /**
   * Updates the data of a single {@link UserAccount} identified from the key on the user.id field
   * @param userAccount User account to update.
   * @return the number of updated rows
   */
  @SqlUpdate("update users set \"user\" = :user where id = :id")
  int updateUser(@BindUser UserAccount userAccount);

  /**
   * An upsert written in each dialect's own form. A new id is inserted and an existing id gets its
   * three other columns rewritten. For example, two calls with id u1, first with platform A and
   * then with platform B, leave one row with platform B. Batches go in chunks of 10000.
   */
  @UseDriverSqlLocator
  @Query.List({
      // On MSSQL, IF NOT EXISTS chooses between the insert and the update. SQLite's replace
      // deletes the conflicting row and inserts the new one, and Postgres uses ON CONFLICT (id).
      @Query(type = SqlType.MSSQL, query = "IF NOT EXISTS (SELECT * FROM users WHERE id = :id) insert into users (id, userServiceId, platform, \"user\") values (:id, :userServiceId, :platform, :user) else update users SET userServiceId = :userServiceId, platform = :platform, \"user\" = :user WHERE id = :id"),
      @Query(type = SqlType.SQL_LITE, query = "replace into users (id, userServiceId, platform, \"user\") values (:id, :userServiceId, :platform, :user)"),
      @Query(type = SqlType.POSTGRES, query = "insert into users (id, userServiceId, platform, \"user\") values (:id, :userServiceId, :platform, :user) ON CONFLICT (id) DO UPDATE SET userServiceId = :userServiceId, platform = :platform, \"user\" = :user")
  })
  @SqlBatch
  @BatchChunkSize(10000)
  int[] addOrUpdateUsers(@BindUser Collection<UserAccount> userAccounts);

  /**
   * Deletes a {@link UserAccount} record from the users table.
   * @param userId User ID for the object to delete from the users table.
   */
  @SqlUpdate("delete from users where id = :id")
  void deleteUser(@Bind("id") String userId);

  /**
   * Deletes all {@link UserAccount} records from the users table filtered by user service id.
   * @param userServiceId user service id
   */
  @SqlUpdate("delete from users where userServiceId = :userServiceId")
  void deleteUserServiceUsers(@Bind("userServiceId") String userServiceId);

  /**
   * Deletes all {@link UserAccount} records from the users table.
   */
  @SqlUpdate("delete from users")
  void deleteAllUsers();

  /**
   * Supports the lookups and deletes filtered by userServiceId. The statement fails if the index
   * already exists.
   */
  @SqlUpdate("create index userUserServiceIdIndex ON users (userServiceId)")
  void createUserUserServiceIdIndex();

  /*
    #: userServiceObjects
   */

  /**
   * Create the userServiceObjects table.
   */
  @UseDriverSqlLocator
  @Query.List({
      // userServiceId and serviceType are plain columns, so objects can be filtered by both in
      // SQL, while object holds the rest.
      @Query(type = SqlType.MSSQL, query = "create table userServiceObjects (id varchar(128) primary key not null, userServiceId varchar(128), serviceType varchar(128), object nvarchar(max))"),
      @Query(type = SqlType.SQL_LITE, query = "create table userServiceObjects (id varchar(128) primary key not null, userServiceId varchar(128), serviceType varchar(128), object TEXT)"),
      @Query(type = SqlType.POSTGRES, query = "create table userServiceObjects (id varchar(128) primary key not null, userServiceId varchar(128), serviceType varchar(128), object TEXT)")
  })
  @SqlUpdate
  void createUserServiceObjectsTable();

  /**
   * Test the userServiceObjects table.
   * @param id User service object id
   * @return the user service object id found
   */
  @SqlQuery("select id from userServiceObjects where id = :id")
  String testUserServiceObjectsTable(@Bind("id") String id);

  /**
   * Get all UserServiceObject's in the userServiceObjects table.
   * @return collection of all UserServiceObject's in the userServiceObjects table.
   */
  @SqlQuery("select id, userServiceId, serviceType, object from userServiceObjects")
  @RegisterRowMapper(UserServiceObjectMapper.class)
  List<UserServiceObject> getUserServiceObjects();

  /**
   * Get all UserServiceObject's filtered by user service id and service type.
   * @param userServiceId user service id to filter on
   * @param type service type to filter on
   * @return matching UserServiceObject's in the userServiceObjects table.
   */
  @SqlQuery("select id, userServiceId, serviceType, object from userServiceObjects where userServiceId = :userServiceId and serviceType = :serviceType")
  @RegisterRowMapper(UserServiceObjectMapper.class)
  List<UserServiceObject> getUserServiceObjects(@Bind("userServiceId") String userServiceId, @Bind("serviceType") UserServiceObjectType type);

  /**
   * Get all UserServiceObject's in the userServiceObjects table filtered by user service id.
   * @param userServiceId user service id to filter on
   * @return collection of all UserServiceObject's in the userServiceObjects table.
   */
  @SqlQuery("select id, userServiceId, serviceType, object from userServiceObjects where userServiceId = :userServiceId")
  @RegisterRowMapper(UserServiceObjectMapper.class)
  List<UserServiceObject> getUserServiceObjects(@Bind("userServiceId") String userServiceId);

  /**
   * Get target UserServiceObject from the userServiceObjects table.
   * @param id UserServiceObjects id
   * @return target UserServiceObject from the userServiceObjects table.
   */
  @SqlQuery("select id, userServiceId, serviceType, object from userServiceObjects where id = :id")
  @RegisterRowMapper(UserServiceObjectMapper.class)
  UserServiceObject getUserServiceObject(@Bind("id") String id);

  /**
   * Adds new UserServiceObject entries in the userServiceObjects table.
   * @param userServiceObject UserServiceObject to be added to the userServiceObjects table.
   */
  @SqlUpdate("insert into userServiceObjects (id, userServiceId, serviceType, object) values (:id, :userServiceId, :serviceType, :object)")
  void addUserServiceObject(@BindUserServiceObject UserServiceObject userServiceObject);

  /**
   * Adds UserServiceObject entries into the userServiceObjects table.
   * @param userServiceObjects New user service objects
   */
  @SqlBatch("insert into userServiceObjects (id, userServiceId, serviceType, object) values (:id, :userServiceId, :serviceType, :object)")
  @BatchChunkSize(10000)
  int[] addUserServiceObjects(@BindUserServiceObject List<UserServiceObject> userServiceObjects);

  /**
   * Updates the UserServiceObject entries in the userServiceObjects table.
   * @param userServiceObject UserServiceObject to update.
   * @return the number of updated rows
   */
  @SqlUpdate("update userServiceObjects set userServiceId = :userServiceId, object = :object where id = :id")
  int updateUserServiceObject(@BindUserServiceObject UserServiceObject userServiceObject);

  /**
   * An upsert keyed on id, run in chunks of 10000. A new id inserts a row; an existing id has its
   * row rewritten by the dialect's own form.
   */
  @UseDriverSqlLocator
  @Query.List({
      // MSSQL chooses insert or update with IF NOT EXISTS. SQLite's replace rewrites the whole
      // row, and Postgres uses ON CONFLICT (id).
      @Query(type = SqlType.MSSQL, query = "IF NOT EXISTS (SELECT * FROM userServiceObjects WHERE id = :id) insert into userServiceObjects (id, userServiceId, serviceType, object) values (:id, :userServiceId, :serviceType, :object) else  update userServiceObjects set userServiceId = :userServiceId, object = :object where id = :id"),
      @Query(type = SqlType.SQL_LITE, query = "replace into userServiceObjects (id, userServiceId, serviceType, object) values (:id, :userServiceId, :serviceType, :object)"),
      @Query(type = SqlType.POSTGRES, query = "insert into userServiceObjects (id, userServiceId, serviceType, object) values (:id, :userServiceId, :serviceType, :object) ON CONFLICT (id) DO UPDATE SET userServiceId = :userServiceId, serviceType = :serviceType, object = :object")
  })
  @SqlBatch
  @BatchChunkSize(10000)
  int[] addOrUpdateUserServiceObjects(@BindUserServiceObject Collection<UserServiceObject> userServiceObjects);

  /**
   * Deletes a UserServiceObject record from the userServiceObjects table.
   * @param id id of the user service object to delete
   */
  @SqlUpdate("delete from userServiceObjects where id = :id")
  void deleteUserServiceObject(@Bind("id") String id);

  /**
   * Deletes a list of UserServiceObject records from the userServiceObjects table.
   * @param ids ids of the user service objects to delete
   */
  @SqlBatch("delete from userServiceObjects where id = :id")
  @BatchChunkSize(10000)
  void deleteUserServiceObjects(@Bind("id") Collection<String> ids);

  /**
   * Deletes all UserServiceObject entries with userServiceId
   * @param userServiceId user service id whose objects are deleted
   */
  @SqlUpdate("delete from userServiceObjects where userServiceId = :userServiceId")
  void deleteUserServiceObjects(@Bind("userServiceId") String userServiceId);

  /**
   * Deletes all UserServiceObject records from the userServiceObjects table.
   */
  @SqlUpdate("delete from userServiceObjects")
  void deleteAllUserServiceObjects();

  /**
   * Matches the two-column filter of getUserServiceObjects(userServiceId, type). A
   * userServiceId-only filter can also use it, since that is the leading column.
   */
  @SqlUpdate("create index userServiceObjectUserServiceIdTypeIndex ON userServiceObjects (userServiceId, serviceType)")
  void createUserServiceObjectUserServiceIdTypeIndex();

  /*
    #: computers
   */

  @SqlQuery("select id from computers where id = :id")
  String testComputersTable(@Bind("id") String id);

  /**
   * Drops the table together with its rows. testComputersTable just above throws when it does not
   * exist.
   */
  @SqlUpdate("drop table computers")
  void dropComputersTable();

  /*
    #: userServiceConfigurations
   */

  /**
   * Create the userServiceConfigurations table.
   */
  @UseDriverSqlLocator
  @Query.List({
      // MSSQL uses nvarchar(256) for the id and type, while SQLite and Postgres use varchar(128).
      @Query(type = SqlType.MSSQL, query = "create table userServiceConfigurations (id nvarchar(256) primary key not null, userServiceType nvarchar(256), config nvarchar(max))"),
      @Query(type = SqlType.SQL_LITE, query = "create table userServiceConfigurations (id varchar(128) primary key not null, userServiceType varchar(128), config TEXT)"),
      @Query(type = SqlType.POSTGRES, query = "create table userServiceConfigurations (id varchar(128) primary key not null, userServiceType varchar(128), config TEXT)")
  })
  @SqlUpdate
  void createUserServicesTable();

  /**
   * Test the userServiceConfigurations table.
   * @param id User service configuration id
   * @return the user service configuration id found
   */
  @SqlQuery("select id from userServiceConfigurations where id = :id")
  String testUserServicesTable(@Bind("id") String id);

  /**
   * Get all UserService's in the userServiceConfigurations table.
   * @return Collection of all UserService's in the userServiceConfigurations table.
   */
  @SqlQuery("select id, userServiceType, config from userServiceConfigurations")
  @RegisterRowMapper(UserServiceMapper.class)
  List<UserService> getUserServices();

  /**
   * Get all UserService's in the userServiceConfigurations table filtered by userServiceType.
   * @param type userServiceType to filter user service configurations with
   * @return Collection of UserService's in the userServiceConfigurations table with the userServiceType.
   */
  @SqlQuery("select id, userServiceType, config from userServiceConfigurations where userServiceType = :type")
  @RegisterRowMapper(UserServiceMapper.class)
  List<UserService> getUserServices(@Bind("type") UserServiceType type);

  /**
   * Adds new UserService's entries in the userServiceConfigurations table.
   * @param userService UserService to be added to the userServiceConfigurations table.
   */
  @SqlUpdate("insert into userServiceConfigurations (id, userServiceType, config) values (:id, :userServiceType, :config)")
  void addUserService(@BindUserService UserService userService);

  /**
   * Updates UserService's entries in the userServiceConfigurations table.
   * @param userService UserService to update in the userServiceConfigurations table.
   * @return the number of updated rows
   */
  @SqlUpdate("update userServiceConfigurations set userServiceType = :userServiceType, config = :config where id = :id")
  int updateUserService(@BindUserService UserService userService);

  /**
   * Deletes UserService entries in the userServiceConfigurations table.
   * @param id id of configuration to DELETE
   */
  @SqlUpdate("delete from userServiceConfigurations where id = :id")
  void deleteUserService(@Bind("id") String id);

  /*
    #: smtpServer
   */

  /**
   * Test the smtpServers table.
   * @param id smtp server id
   * @return the smtp server id found
   */
  @SqlQuery("select id from smtpServers where id = :id")
  String testSmtpServersTable(@Bind("id") String id);

  /**
   * Gets a list of all smtp servers.
   * @return all smtp servers
   */
  @SqlQuery("select id, smtp from smtpServers")
  @RegisterRowMapper(SmtpServerMapper.class)
  List<SmtpServerModel> getSmtpServers();

  /**
   * Drops the table with all rows. getSmtpServers above reads them while it still exists.
   */
  @SqlUpdate("drop table smtpServers")
  void dropSmtpServersTable();

  /*
    #: smtpEmails
   */

  /**
   * Create the smtpEmails table.
   */
  @UseDriverSqlLocator
  @Query.List({
      // "to" is quoted because to is a reserved word. createdDate and sentDate are bigint numbers,
      // so date filters compare plain numbers.
      @Query(type = SqlType.MSSQL, query = "create table smtpEmails (id varchar(128) primary key not null, initiatorId varchar(128), smtpServerId varchar(128), type nvarchar(max), state nvarchar(max), \"to\" nvarchar(max), createdDate bigint, sentDate bigint, email nvarchar(max))"),
      @Query(type = SqlType.SQL_LITE, query = "create table smtpEmails (id varchar(128) primary key not null, initiatorId varchar(128), smtpServerId varchar(128), type TEXT, state TEXT, \"to\" TEXT, createdDate bigint, sentDate bigint, email TEXT)"),
      @Query(type = SqlType.POSTGRES, query = "create table smtpEmails (id varchar(128) primary key not null, initiatorId varchar(128), smtpServerId varchar(128), type TEXT, state TEXT, \"to\" TEXT, createdDate bigint, sentDate bigint, email TEXT)")
  })
  @SqlUpdate
  void createSmtpEmailTable();

  /**
   * Identical in all dialects. Emails stored before it have a NULL initiatorId, which only the
   * null-tolerant filters below still match.
   */
  @UseDriverSqlLocator
  @Query.List({
      @Query(type = SqlType.MSSQL, query = "alter table smtpEmails add initiatorId varchar(128)"),
      @Query(type = SqlType.SQL_LITE, query = "alter table smtpEmails add initiatorId varchar(128)"),
      @Query(type = SqlType.POSTGRES, query = "alter table smtpEmails add initiatorId varchar(128)")
  })
  @SqlUpdate
  void updateSmtpEmails_84_1();

  /**
   * A composite index on (initiatorId, smtpServerId), the pair that most email filters test
   * together.
   */
  @SqlUpdate("create index smtpEmailsInitiatorIdSmtpServerIdIndex ON smtpEmails (initiatorId, smtpServerId)")
  void createSmtpEmailsSmtpServerIdInitiatorIdIndex();

  /**
   * Test the smtpEmails table.
   * @param id smtp email id
   * @return the smtp email id found
   */
  @SqlQuery("select id from smtpEmails where id = :id")
  String testSmtpEmailsTable(@Bind("id") String id);

  /**
   * Search for, and return a single smtp email.
   * @param id smtp email id to search
   * @return the single smtp email found
   */
  @SqlQuery("select id, initiatorId, smtpServerId, type, state, \"to\", createdDate, sentDate, email from smtpEmails where id = :id")
  @RegisterRowMapper(SmtpEmailMapper.class)
  SmtpEmail getSmtpEmail(@Bind("id") String id);

  /**
   * Get all SmtpEmail's in the smtpEmails table.
   * @param initiatorId null ignore initiatorId in the query
   * @param smtpServerId null ignores smtpServerId in the query
   * @param states states to filter by; a set containing '__EMPTY_LIST_SENTINEL__' ignores states in the query
   * @param createdBefore null ignores createdBefore in the query
   * @param createdAfter null ignores createdAfter in the query
   * @return all SmtpEmail's in the smtpEmails table.
   */
  @SqlQuery("select id, initiatorId, smtpServerId, type, state, \"to\", createdDate, sentDate, email from smtpEmails " +
      "where (:initiatorId is null or initiatorId = :initiatorId) and (:smtpServerId is null or smtpServerId = :smtpServerId) and " +
      "('__EMPTY_LIST_SENTINEL__' in (<states>) or state in (<states>)) and (:afterDate is null or createdDate >= :afterDate) and " +
      "(:beforeDate is null or createdDate \\<= :beforeDate) order by createdDate")
  @RegisterRowMapper(SmtpEmailMapper.class)
  List<SmtpEmail> getSmtpEmails(
      @Bind("initiatorId") String initiatorId,
      @Bind("smtpServerId") String smtpServerId,
      @BindList(value="states", onEmpty= BindList.EmptyHandling.THROW) Set<String> states,
      @Bind("beforeDate") Long createdBefore,
      @Bind("afterDate") Long createdAfter
  );

  /**
   * Get all SmtpEmail's in the smtpEmails table filtered by SmtpServerId.
   * @param initiatorId email initiator id
   * @param smtpServerId smtp server id to filter by
   * @param state state to filter by
   * @return all SmtpEmail's in the smtpEmails table filtered by SmtpServerId.
   */
  @SqlQuery("select id, initiatorId, smtpServerId, type, state, \"to\", createdDate, sentDate, email from smtpEmails where " +
      "(:initiatorId is null or initiatorId = :initiatorId) and " +
      "(:smtpServerId is null or smtpServerId = :smtpServerId) and " +
      "(:state is null or state = :state) " +
      "order by createdDate")
  @RegisterRowMapper(SmtpEmailMapper.class)
  List<SmtpEmail> getSmtpEmails(@Bind("initiatorId") String initiatorId, @Bind("smtpServerId") String smtpServerId, @Bind("state") EmailState state);

  /**
   * Get all SmtpEmails by state.
   * @param state search states for
   * @return all SmtpEmails by state
   */
  @SqlQuery("select id, initiatorId, smtpServerId, type, state, \"to\", createdDate, sentDate, email from smtpEmails where state = :state order by createdDate")
  @RegisterRowMapper(SmtpEmailMapper.class)
  List<SmtpEmail> getSmtpEmails(@Bind("state") EmailState state);

  /**
   * Get the number of emails for a smtp server in the given state.
   * @param initiatorId Initiator id.
   * @param smtpServerId Smtp Server id.
   * @param state Target email state.
   * @return The count of Smtp Emails for a smtp server by state
   */
  @SqlQuery("select count(id) from smtpEmails where (:initiatorId is null or initiatorId = :initiatorId) and (:smtpServerId is null or smtpServerId = :smtpServerId) and (:state is null or state = :state)")
  int getSmtpEmailStateCount(
      @Bind("initiatorId") String initiatorId,
      @Bind("smtpServerId") String smtpServerId, @Bind("state") EmailState state
  );

  /**
   * Inserts a new email into the smtp email table.
   * @param email New smtp email
   */
  @SqlUpdate("insert into smtpEmails (id, initiatorId, smtpServerId, type, state, \"to\", createdDate, sentDate, email) values (:id, :initiatorId, :smtpServerId, :type, :state, :to, :createdDate, :sentDate, :email)")
  void addSmtpEmail(@BindSmtpEmail SmtpEmail email);

  /**
   * Inserts a list of new emails into the smtp email table.
   * @param emails New smtp emails
   */
  @SqlBatch("insert into smtpEmails (id, initiatorId, smtpServerId, type, state, \"to\", createdDate, sentDate, email) values" +
      " (:id, :initiatorId, :smtpServerId, :type, :state, :to, :createdDate, :sentDate, :email)")
  @BatchChunkSize(10000)
  int[] addSmtpEmails(@BindSmtpEmail List<SmtpEmail> emails);

  /**
   * Updates the data of a single email.
   * @param email Email to update.
   * @return the number of updated rows
   */
  @SqlUpdate("update smtpEmails set smtpServerId = :smtpServerId, state = :state, \"to\" = :to, sentDate = :sentDate, email = :email where id = :id")
  int updateSmtpEmail(@BindSmtpEmail SmtpEmail email);

  /**
   * Updates the state of all emails matching the from state to the to state.
   * @param initiatorId Initiator id.
   * @param smtpServerId smtp server id.
   * @param stateFrom from email state.
   * @param stateTo to email state.
   * @return the number of updated rows
   */
  @SqlUpdate("update smtpEmails set state = :stateTo where (:initiatorId is null or initiatorId = :initiatorId) and (:smtpServerId is null or smtpServerId = :smtpServerId) and state = :stateFrom")
  int changeEmailStateFromTo(@Bind("initiatorId") String initiatorId, @Bind("smtpServerId") String smtpServerId, @Bind("stateFrom") EmailState stateFrom, @Bind("stateTo") EmailState stateTo);

  /**
   * Deletes a smtp email entry.
   * @param smtpEmail id of the smtp email to DELETE
   */
  @SqlUpdate("delete from smtpEmails where id = :id")
  void deleteSmtpEmail(@Bind("id") String smtpEmail);

  /*
   settings
   */

  /**
   * Create the settings table.
   */
  @UseDriverSqlLocator
  @Query.List({
      // The primary key (category, "key") allows one value per key in each category. key is quoted
      // because it is a reserved word.
      @Query(type = SqlType.MSSQL, query = "create table settings (category varchar(128), \"key\" varchar(128), value nvarchar(max), PRIMARY KEY (category, \"key\"))"),
      @Query(type = SqlType.SQL_LITE, query = "create table settings (category varchar(128), \"key\" varchar(128), value TEXT, PRIMARY KEY (category, \"key\"))"),
      @Query(type = SqlType.POSTGRES, query = "create table settings (category varchar(128), \"key\" varchar(128), value TEXT, PRIMARY KEY (category, \"key\"))")
  })
  @SqlUpdate
  void createSettingsTable();
	/**
	 * Reads every global setting through SettingModelMapper.
	 */
	@SqlQuery("select category, \"key\", value from settings")
	@RegisterRowMapper(SettingModelMapper.class)
    List<SettingModel> getUserSettings();
	
	/**
	 * Returns the value or null. The same method name with three arguments reads the per-user
	 * userSettings table instead.
	 */
	@SqlQuery("select value from settings where category = :category AND \"key\" = :key")
	String getCategorySettingKeyValue(@Bind("category") String category, @Bind("key") String key);
	
	/**
	 * A second insert of the same category and key violates the primary key. The four-argument
	 * overload writes userSettings, not this table.
	 */
	@SqlUpdate("insert into settings (category, \"key\", value) values (:category, :key, :value)")
    void addSetting(@Bind("category") String category, @Bind("key") String key, @Bind("value") String value);
	
	/**
	 * Inserts all settings in one batch. A duplicate category and key fails it.
	 */
	@SqlBatch("insert into settings (category, \"key\", value) values (:category, :key, :value)")
	void addSettings(@BindSetting List<SettingModel> settings);
	
	/**
	 * Returns 0 when the category and key pair is absent, so this cannot create a setting;
	 * addSetting does that.
	 */
	@SqlUpdate("update settings set value = :value where category = :category AND \"key\" = :key")
    int updateSetting(@Bind("category") String category, @Bind("key") String key, @Bind("value")String value);
	
	/**
	 * Removes a single key.
	 */
	@SqlUpdate("delete from settings where category = :category and \"key\" = :key")
    void deleteSetting(@Bind("category") String category, @Bind("key") String key);
	
	/**
	 * Removes every key in one category.
	 */
	@SqlUpdate("delete from settings where category = :category")
    void deleteCategorySettings(@Bind("category") String category);
	
	/**
	 * One id and a data text column; all lock details sit in data.
	 */
	@UseDriverSqlLocator
	@SqlUpdate
	@Query.List(
		{
			// The MSSQL text uses nvarchar(max); the other two use TEXT.
			@Query(
				type = SqlType.MSSQL,
				query = "create table locks (id varchar(128) primary key not null, data nvarchar(max))"
			),
			
			@Query(
				type = SqlType.SQL_LITE,
				query = "create table locks (id varchar(128) primary key not null, data TEXT)"
			),
			
			@Query(
				type = SqlType.POSTGRES,
				query = "create table locks (id varchar(128) primary key not null, data TEXT)"
			)
		}
	)
    void createLockTable();
	
	/**
	 * Returns the id or null. It throws when the locks table does not exist.
	 */
	@SqlQuery("select id from locks where id = :id")
    String testLocksTable(@Bind("id") String id);
    
    /**
     * All lock ids as a Set.
     */
    @SqlQuery("select id from locks")
    Set<String> getLockIds();
    
    /**
     * Returns every lock through LockMapper.
     */
    @SqlQuery("select id, data from locks")
    @RegisterRowMapper(LockMapper.class)
    List<Lock> getLocks();
	
    /**
     * Returns null when no lock has the id.
     */
    @SqlQuery("select id, data from locks where id = :id")
    @RegisterRowMapper(LockMapper.class)
    Lock getLock(@Bind("id") String id);
	
    /**
     * A duplicate id fails, which lets a caller detect that the lock row already exists.
     */
    @SqlUpdate("insert into locks (id, data) values (:id, :data)")
    void addLock(@BindLock Lock lock);
	
    /**
     * Returns 0 when no lock has the id.
     */
    @SqlUpdate("update locks set data = :data where id = :id")
    int updateLock(@BindLock Lock lock);
	
    /**
     * An upsert keyed on id. It stores the lock's data whether or not the id exists; for example,
     * two calls for lock L1 leave one row holding the second call's data.
     */
    @UseDriverSqlLocator
	@SqlUpdate
	@Query.List(
		{
			// MSSQL tests with IF NOT EXISTS and then inserts or updates. SQLite's replace and
			// Postgres's ON CONFLICT do the same in one statement.
			@Query(
				type = SqlType.MSSQL,
				query = "IF NOT EXISTS (SELECT * FROM locks WHERE id = :id) " +
						"insert into locks (id, data) values (:id, :data) else update locks " +
						"SET data = :data " +
						"WHERE id = :id"
			),
			@Query(
				type = SqlType.SQL_LITE,
				query = "replace into locks (id, data) values (:id, :data)"
			),
			@Query(
				type = SqlType.POSTGRES,
				query = "insert into locks (id, data) values (:id, :data) ON CONFLICT (id) DO UPDATE SET data = :data"
			)
		}
	)
    void addOrUpdateLock(@BindLock Lock lock);
    
    /**
     * Removes the lock row. An absent id changes nothing.
     */
    @SqlUpdate("delete from locks where id = :id")
    void deleteLock(@Bind("id") String id);
	
	/**
	 * Each key's whole record, secret included, sits in one data text column.
	 */
	@UseDriverSqlLocator
	@SqlUpdate
	@Query.List(
		{
			// The MSSQL text uses nvarchar(max) for data.
			@Query(
				type = SqlType.MSSQL,
				query = "create table apiKeys (id varchar(128) primary key not null, data nvarchar(max))"
			),
			
			@Query(
				type = SqlType.SQL_LITE,
				query = "create table apiKeys (id varchar(128) primary key not null, data TEXT)"
			),
			
			@Query(
				type = SqlType.POSTGRES,
				query = "create table apiKeys (id varchar(128) primary key not null, data TEXT)"
			)
		}
	)
    void createApiKeyTable();
	
	/**
	 * Returns the id or null. It throws when the apiKeys table does not exist.
	 */
	@SqlQuery("select id from apiKeys where id = :id")
    String testApiKeysTable(@Bind("id") String id);
    
    /**
     * All key ids as a Set.
     */
    @SqlQuery("select id from apiKeys")
    Set<String> getApiKeyIds();
    
    /**
     * Returns every key with its secret through ApiKeyMapper.
     */
    @SqlQuery("select id, data from apiKeys")
    @RegisterRowMapper(ApiKeyMapper.class)
    List<ApiKeyWithSecret> getApiKeys();
	
    /**
     * Returns null when no key has the id.
     */
    @SqlQuery("select id, data from apiKeys where id = :id")
    @RegisterRowMapper(ApiKeyMapper.class)
    ApiKeyWithSecret getApiKey(@Bind("id") String id);
	
    /**
     * A duplicate id fails.
     */
    @SqlUpdate("insert into apiKeys (id, data) values (:id, :data)")
    void addApiKey(@BindApiKey ApiKeyWithSecret apiKey);
    
    /**
     * Returns 0 when no key has the id.
     */
    @SqlUpdate("update apiKeys set data = :data where id = :id")
    int updateApiKey(@BindApiKey ApiKeyWithSecret apiKey);
    
    /**
     * Removes one key.
     */
    @SqlUpdate("delete from apiKeys where id = :id")
    void deleteApiKey(@Bind("id") String id);
    
    /**
     * Each registration's details sit in one data text column keyed by id.
     */
    @UseDriverSqlLocator
	@SqlUpdate
	@Query.List(
		{
			// The MSSQL text uses nvarchar(max) for data.
			@Query(
				type = SqlType.MSSQL,
				query = "create table webhookRegistrations (id varchar(128) primary key not null, data nvarchar(max))"
			),
			
			@Query(
				type = SqlType.SQL_LITE,
				query = "create table webhookRegistrations (id varchar(128) primary key not null, data TEXT)"
			),
			
			@Query(
				type = SqlType.POSTGRES,
				query = "create table webhookRegistrations (id varchar(128) primary key not null, data TEXT)"
			)
		}
	)
    void createWebhookRegistrationTable();
	
	/**
	 * Returns the id or null. It throws when the table does not exist.
	 */
	@SqlQuery("select id from webhookRegistrations where id = :id")
    String testWebhookRegistrationsTable(@Bind("id") String id);
    
    /**
     * All registration ids as a Set.
     */
    @SqlQuery("select id from webhookRegistrations")
    Set<String> getWebhookRegistrationIds();
    
    /**
     * Returns every registration through WebhookRegistrationMapper.
     */
    @SqlQuery("select id, data from webhookRegistrations")
    @RegisterRowMapper(WebhookRegistrationMapper.class)
    List<Webhook> getWebhookRegistrations();
	
    /**
     * Returns null when no registration has the id.
     */
    @SqlQuery("select id, data from webhookRegistrations where id = :id")
    @RegisterRowMapper(WebhookRegistrationMapper.class)
    Webhook getWebhookRegistration(@Bind("id") String id);
	
    /**
     * A duplicate id fails.
     */
    @SqlUpdate("insert into webhookRegistrations (id, data) values (:id, :data)")
    void addWebhookRegistration(@BindWebhookRegistration Webhook webhook);
	
    /**
     * Returns 0 when no registration has the id.
     */
    @SqlUpdate("update webhookRegistrations set data = :data where id = :id")
    int updateWebhookRegistration(@BindWebhookRegistration Webhook webhook);
    
    /**
     * Removes the registration only. Its queued events in webhookEvents go through
     * deleteWebhookEvents.
     */
    @SqlUpdate("delete from webhookRegistrations where id = :id")
    void deleteWebhookRegistration(@Bind("id") String id);
	
	/**
	 * type is a column of its own, beside the template text.
	 */
	@UseDriverSqlLocator
	@SqlUpdate
	@Query.List(
		{
			// The MSSQL text uses nvarchar(max) for both text columns.
			@Query(
				type = SqlType.MSSQL,
				query = "create table noticeTemplates (id varchar(128) primary key not null, type nvarchar(max), noticeTemplate nvarchar(max))"
			),
			
			@Query(
				type = SqlType.SQL_LITE,
				query = "create table noticeTemplates (id varchar(128) primary key not null, type TEXT, noticeTemplate TEXT)"
			),
			
			@Query(
				type = SqlType.POSTGRES,
				query = "create table noticeTemplates (id varchar(128) primary key not null, type TEXT, noticeTemplate TEXT)"
			)
		}
	)
    void createNoticeTemplatesTable();
	
	/**
	 * Returns the id or null. It throws when the table does not exist.
	 */
	@SqlQuery("select id from noticeTemplates where id = :id")
    String testNoticeTemplatesTable(@Bind("id") String id);
    
    /**
     * All template ids.
     */
    @SqlQuery("select id from noticeTemplates")
    List<String> getNoticeTemplateIds();
	
	/**
	 * Returns every template through NoticeTemplateMapper.
	 */
	@SqlQuery("select id, type, noticeTemplate from noticeTemplates")
    @RegisterRowMapper(NoticeTemplateMapper.class)
    List<NoticeTemplate> getNoticeTemplates();
	
    /**
     * Returns null when no template has the id.
     */
    @SqlQuery("select id, type, noticeTemplate from noticeTemplates where id = :id")
    @RegisterRowMapper(NoticeTemplateMapper.class)
    NoticeTemplate getNoticeTemplate(@Bind("id") String id);
	
    /**
     * A duplicate id fails.
     */
    @SqlUpdate("insert into noticeTemplates (id, type, noticeTemplate) values (:id, :type, :noticeTemplate)")
    void addNoticeTemplate(@BindNoticeTemplate NoticeTemplate noticeTemplate);
	
	/**
	 * Sent as one batch with no chunk size.
	 */
	@SqlBatch("insert into noticeTemplates (id, type, noticeTemplate) values (:id, :type, :noticeTemplate)")
	void addNoticeTemplates(@BindNoticeTemplate List<NoticeTemplate> noticeTemplates);
	
    /**
     * Can change a template's type as well as its text. It returns 0 for an unknown id.
     */
    @SqlUpdate("update noticeTemplates set type = :type, noticeTemplate = :noticeTemplate where id = :id")
    int updateNoticeTemplate(@BindNoticeTemplate NoticeTemplate noticeTemplate);
    
    /**
     * Removes one template.
     */
    @SqlUpdate("delete from noticeTemplates where id = :id")
    void deleteNoticeTemplate(@Bind("id") String id);
    
    /**
     * legalHoldId and createdDate are columns of their own, so notices can be filtered by hold and
     * sorted by date in SQL.
     */
    @UseDriverSqlLocator
	@SqlUpdate
	@Query.List(
		{
			// The MSSQL text uses nvarchar(max) for the text columns.
			@Query(
				type = SqlType.MSSQL,
				query = "create table notices (id varchar(128) primary key not null, legalHoldId varchar(128), type nvarchar(max), createdDate bigint, notice nvarchar(max))"
			),
			
			@Query(
				type = SqlType.SQL_LITE,
				query = "create table notices (id varchar(128) primary key not null, legalHoldId varchar(128), type TEXT, createdDate bigint, notice TEXT)"
			),
			
			@Query(
				type = SqlType.POSTGRES,
				query = "create table notices (id varchar(128) primary key not null, legalHoldId varchar(128), type TEXT, createdDate bigint, notice TEXT)"
			)
		}
	)
    void createNoticesTable();
	
	/**
	 * Supports getLegalHoldNotices, getLegalHoldNoticesIds and deleteLegalHoldNotices, which all
	 * filter on legalHoldId.
	 */
	@SqlUpdate("create index noticesLegalHoldIdIndex ON notices (legalHoldId)")
    void createNoticesLegalHoldIdIndex();
	
	/**
	 * Returns the id or null. It throws when the table does not exist.
	 */
	@SqlQuery("select id from notices where id = :id")
    String testNoticesTable(@Bind("id") String id);
    
    /**
     * All notice ids.
     */
    @SqlQuery("select id from notices")
    List<String> getNoticeIds();
	
	/**
	 * Returns every notice, unsorted.
	 */
	@SqlQuery("select id, legalHoldId, type, createdDate, notice from notices")
    @RegisterRowMapper(NoticeMapper.class)
    List<Notice> getNotices();
	
	/**
	 * One hold's notices, oldest first by createdDate.
	 */
	@SqlQuery("select id, legalHoldId, type, createdDate, notice from notices where legalHoldId = :legalHoldId order by createdDate")
    @RegisterRowMapper(NoticeMapper.class)
    List<Notice> getLegalHoldNotices(@Bind("legalHoldId") String legalHoldId);
	
	/**
	 * The same rows as the query above, but ids only, as a Set.
	 */
	@SqlQuery("select id from notices where legalHoldId = :legalHoldId")
    Set<String> getLegalHoldNoticesIds(@Bind("legalHoldId") String legalHoldId);
	
    /**
     * Returns null when no notice has the id.
     */
    @SqlQuery("select id, legalHoldId, type, createdDate, notice from notices where id = :id")
    @RegisterRowMapper(NoticeMapper.class)
    Notice getNotice(@Bind("id") String id);
	
    /**
     * A duplicate id fails.
     */
    @SqlUpdate("insert into notices (id, legalHoldId, type, createdDate, notice) values (:id, :legalHoldId, :type, :createdDate, :notice)")
    void addNotice(@BindNotice Notice notice);
	
    /**
     * Changes only the notice text. legalHoldId, type and createdDate keep their inserted values.
     */
    @SqlUpdate("update notices set notice = :notice where id = :id")
    int updateNotice(@BindNotice Notice notice);
    
    /**
     * Removes the notice only. Its events in noticeEvents go through deleteNoticesNoticeEvents.
     */
    @SqlUpdate("delete from notices where id = :id")
    void deleteNotice(@Bind("id") String id);
    
    /**
     * Removes every notice of one hold.
     */
    @SqlUpdate("delete from notices where legalHoldId = :legalHoldId")
    void deleteLegalHoldNotices(@Bind("legalHoldId") String legalHoldId);
    
    /**
     * Each lifecycle date is a separate bigint column, so events can be filtered and sorted by
     * them without parsing the event text.
     */
    @UseDriverSqlLocator
	@SqlUpdate
	@Query.List(
		{
			// The MSSQL text uses nvarchar(max) for event.
			@Query(
				type = SqlType.MSSQL,
				query = "create table noticeEvents (id varchar(128) primary key not null, noticeId varchar(128), userId varchar(128), createdDate bigint, sentDate bigint, lastViewedDate bigint, lastRespondedDate bigint, respondedDate bigint, escalatedDate bigint, event nvarchar(max))"
			),
			
			@Query(
				type = SqlType.SQL_LITE,
				query = "create table noticeEvents (id varchar(128) primary key not null, noticeId varchar(128), userId varchar(128), createdDate bigint, sentDate bigint, lastViewedDate bigint, lastRespondedDate bigint, respondedDate bigint, escalatedDate bigint, event TEXT)"
			),
			
			@Query(
				type = SqlType.POSTGRES,
				query = "create table noticeEvents (id varchar(128) primary key not null, noticeId varchar(128), userId varchar(128), createdDate bigint, sentDate bigint, lastViewedDate bigint, lastRespondedDate bigint, respondedDate bigint, escalatedDate bigint, event TEXT)"
			)
		}
	)
	void createNoticeEventsTable();
	
    /**
     * Covers the noticeId and userId pair that getUserNoticeEvents and
     * deleteNoticeUsersNoticeEvents filter on.
     */
    @SqlUpdate("create index noticeEventsNoticeIdUserIdIndex ON noticeEvents (noticeId, userId)")
    void createNoticeEventsNoticeIdUserIdIndex();
    
    /**
     * Covers userId-only lookups, which the composite index above cannot seek on because userId is
     * its second column.
     */
    @SqlUpdate("create index noticeEventsUserIdIndex ON noticeEvents (userId)")
    void createNoticeEventsUserIdIndex();
    
    /**
     * Returns the id or null. It throws when the table does not exist.
     */
    @SqlQuery("select id from noticeEvents where id = :id")
    String testNoticeEventsTable(@Bind("id") String id);
	
	/**
	 * All event ids.
	 */
	@SqlQuery("select id from noticeEvents")
    List<String> getNoticeEventIds();
	
	/**
	 * distinct removes repeats in SQL, and the Set return would drop them anyway.
	 */
	@SqlQuery("select distinct userId from noticeEvents")
    Set<String> getNoticeEventUserIds();
	
	/**
	 * Returns null when no event has the id. It selects the same row as getNoticeEvent below.
	 */
	@SqlQuery("select id, noticeId, userId, createdDate, sentDate, lastViewedDate, lastRespondedDate, respondedDate, escalatedDate, event from noticeEvents where id = :id")
    @RegisterRowMapper(NoticeEventMapper.class)
    NoticeEvent getNoticeNoticeEvent(@Bind("id") String id);
	
	/**
	 * Ids of one notice's events, as a Set.
	 */
	@SqlQuery("select id from noticeEvents where noticeId = :noticeId")
    Set<String> getNoticeNoticeEventIds(@Bind("noticeId") String noticeId);
	
    /**
     * One notice's events, earliest sentDate first.
     */
    @SqlQuery("select id, noticeId, userId, createdDate, sentDate, lastViewedDate, lastRespondedDate, respondedDate, escalatedDate, event from noticeEvents where noticeId = :noticeId order by sentDate")
    @RegisterRowMapper(NoticeEventMapper.class)
    List<NoticeEvent> getNoticeNoticeEvents(@Bind("noticeId") String noticeId);
	
    /**
     * One user's events for one notice, earliest sentDate first.
     */
    @SqlQuery("select id, noticeId, userId, createdDate, sentDate, lastViewedDate, lastRespondedDate, respondedDate, escalatedDate, event from noticeEvents where noticeId = :noticeId and userId = :userId order by sentDate")
    @RegisterRowMapper(NoticeEventMapper.class)
    List<NoticeEvent> getUserNoticeEvents(@Bind("noticeId") String noticeId, @Bind("userId") String userId);
	
    /**
     * One user's events across all notices, earliest sentDate first.
     */
    @SqlQuery("select id, noticeId, userId, createdDate, sentDate, lastViewedDate, lastRespondedDate, respondedDate, escalatedDate, event from noticeEvents where userId = :userId order by sentDate")
    @RegisterRowMapper(NoticeEventMapper.class)
    List<NoticeEvent> getUserNoticeEvents(@Bind("userId") String userId);
	
	// this query does not return results in order of sentDate asc
	@UseDriverSqlLocator
	@SqlQuery
	@RegisterRowMapper(NoticeEventMapper.class)
	@Query.List(
		{
			// Callers must pass a non-empty userIds set, because the list binding throws on an
			// empty set. To disable the user filter, put the literal '__EMPTY_LIST_SENTINEL__' in
			// the set. That makes the first half of the OR true for every row, so any other ids in
			// the same set are then ignored. For example, {"__EMPTY_LIST_SENTINEL__"} returns
			// events for all users, while {"u1","u2"} returns only those two. A null noticeId,
			// beforeDate or afterDate likewise drops that filter, and both date bounds are
			// inclusive. The "<" in "<=" is escaped so the template engine does not read it as the
			// start of a <list> placeholder. This dialect applies the row limit with
			// "top (:limit)".
			@Query(
				type = SqlType.MSSQL,
				query = "select top (:limit) id, noticeId, userId, createdDate, sentDate, lastViewedDate, lastRespondedDate, respondedDate, escalatedDate, event from noticeEvents where (:afterDate is null or sentDate >= :afterDate) and (:beforeDate is null or sentDate \\<= :beforeDate) and (:noticeId is null or noticeId = :noticeId) and ('__EMPTY_LIST_SENTINEL__' in (<userIds>) or userId in (<userIds>)) order by sentDate desc"
			),
			
			@Query(
				type = SqlType.SQL_LITE,
				query = "select id, noticeId, userId, createdDate, sentDate, lastViewedDate, lastRespondedDate, respondedDate, escalatedDate, event from noticeEvents where (:afterDate is null or sentDate >= :afterDate) and (:beforeDate is null or sentDate \\<= :beforeDate) and (:noticeId is null or noticeId = :noticeId) and ('__EMPTY_LIST_SENTINEL__' in (<userIds>) or userId in (<userIds>)) order by sentDate desc limit :limit"
			),
			
			@Query(
				type = SqlType.POSTGRES,
				query = "select id, noticeId, userId, createdDate, sentDate, lastViewedDate, lastRespondedDate, respondedDate, escalatedDate, event from noticeEvents where (:afterDate is null or sentDate >= :afterDate) and (:beforeDate is null or sentDate \\<= :beforeDate) and (:noticeId is null or noticeId = :noticeId) and ('__EMPTY_LIST_SENTINEL__' in (<userIds>) or userId in (<userIds>)) order by sentDate desc limit :limit"
			)
		}
	)
	List<NoticeEvent> getNoticeEvents(@Bind(value = "noticeId") String noticeId, @Bind("limit") int limit, @BindList(value = "userIds", onEmpty = BindList.EmptyHandling.THROW) Set<String> userIds, @Bind("beforeDate") Long beforeDate, @Bind("afterDate") Long afterDate);
	
	/**
	 * A single event by id; null when none matches.
	 */
	@SqlQuery("select id, noticeId, userId, createdDate, sentDate, lastViewedDate, lastRespondedDate, respondedDate, escalatedDate, event from noticeEvents where id = :id")
    @RegisterRowMapper(NoticeEventMapper.class)
    NoticeEvent getNoticeEvent(@Bind("id") String id);
	
    @SqlUpdate("insert into noticeEvents (id, noticeId, userId, createdDate, sentDate, lastViewedDate, lastRespondedDate, respondedDate, escalatedDate, event) values (:id, :noticeId, :userId, :createdDate, :sentDate, :lastViewedDate, :lastRespondedDate, :respondedDate, :escalatedDate, :event)")
    void addNoticeEvent(@BindNoticeEvent NoticeEvent noticeEvent);
	
    /**
     * Sent in chunks of 10000. The returned array holds one update count for each event.
     */
    @SqlBatch("insert into noticeEvents (id, noticeId, userId, createdDate, sentDate, lastViewedDate, lastRespondedDate, respondedDate, escalatedDate, event) values (:id, :noticeId, :userId, :createdDate, :sentDate, :lastViewedDate, :lastRespondedDate, :respondedDate, :escalatedDate, :event)")
	@BatchChunkSize(10000)
	int[] addNoticeEvents(@BindNoticeEvent List<NoticeEvent> noticeEvents);
	
    /**
     * Rewrites the five later date columns and the event text. noticeId, userId and createdDate
     * keep their inserted values.
     */
    @SqlUpdate("update noticeEvents set sentDate = :sentDate, lastViewedDate = :lastViewedDate, lastRespondedDate = :lastRespondedDate, respondedDate = :respondedDate, escalatedDate = :escalatedDate, event = :event where id = :id")
    int updateNoticeEvent(@BindNoticeEvent NoticeEvent noticeEvent);
    
    /**
     * Removes one event but not its comments in noticeComments.
     */
    @SqlUpdate("delete from noticeEvents where id = :id")
    void deleteNoticeEvent(@Bind("id") String id);
    
    /**
     * Removes every event of one notice.
     */
    @SqlUpdate("delete from noticeEvents where noticeId = :noticeId")
    void deleteNoticesNoticeEvents(@Bind("noticeId") String noticeId);
    
    /**
     * Removes one user's events for one notice.
     */
    @SqlUpdate("delete from noticeEvents where noticeId = :noticeId and userId = :userId")
    void deleteNoticeUsersNoticeEvents(@Bind("noticeId") String noticeId, @Bind("userId") String userId);
    
    /**
     * noticeEventId links each comment to an event, and createdDate orders the comments.
     */
    @UseDriverSqlLocator
	@SqlUpdate
	@Query.List(
		{
			// The MSSQL text uses nvarchar(max) for the comment text.
			@Query(
				type = SqlType.MSSQL,
				query = "create table noticeComments (id varchar(128) primary key not null, noticeEventId varchar(128), userId varchar(128), createdDate bigint, noticeComment nvarchar(max))"
			),
			
			@Query(
				type = SqlType.SQL_LITE,
				query = "create table noticeComments (id varchar(128) primary key not null, noticeEventId varchar(128), userId varchar(128), createdDate bigint, noticeComment TEXT)"
			),
			
			@Query(
				type = SqlType.POSTGRES,
				query = "create table noticeComments (id varchar(128) primary key not null, noticeEventId varchar(128), userId varchar(128), createdDate bigint, noticeComment TEXT)"
			)
		}
	)
    void createNoticeCommentsTable();
	
    /**
     * Supports getNoticeComments and deleteNoticeEventsComments, which both filter on
     * noticeEventId.
     */
    @SqlUpdate("create index noticeCommentsNoticeEventIdIndex ON noticeComments (noticeEventId)")
    void createNoticeCommentsNoticeEventIdIndex();
    
    /**
     * Returns the id or null. It throws when the table does not exist.
     */
    @SqlQuery("select id from noticeComments where id = :id")
    String testNoticeCommentsTable(@Bind("id") String id);
	
	/**
	 * All comment ids.
	 */
	@SqlQuery("select id from noticeComments")
    List<String> getNoticeCommentIds();
	
	/**
	 * One event's comments, oldest first.
	 */
	@SqlQuery("select id, noticeEventId, userId, createdDate, noticeComment from noticeComments where noticeEventId = :noticeEventId order by createdDate")
    @RegisterRowMapper(NoticeCommentMapper.class)
    List<NoticeComment> getNoticeComments(@Bind("noticeEventId") String noticeEventId);
	
    /**
     * Returns null when no comment has the id.
     */
    @SqlQuery("select id, noticeEventId, userId, createdDate, noticeComment from noticeComments where id = :id")
    @RegisterRowMapper(NoticeCommentMapper.class)
    NoticeComment getNoticeComment(@Bind("id") String id);
	
    /**
     * A duplicate id fails.
     */
    @SqlUpdate("insert into noticeComments (id, noticeEventId, userId, createdDate, noticeComment) values (:id, :noticeEventId, :userId, :createdDate, :noticeComment)")
    void addNoticeComment(@BindNoticeComment NoticeComment noticeComment);
	
    /**
     * Changes only the comment text and returns 0 for an unknown id.
     */
    @SqlUpdate("update noticeComments set noticeComment = :noticeComment where id = :id")
    int updateNoticeComment(@BindNoticeComment NoticeComment noticeComment);
    
    /**
     * Removes one comment.
     */
    @SqlUpdate("delete from noticeComments where id = :id")
    void deleteNoticeComment(@Bind("id") String id);
    
    /**
     * Removes every comment of one event.
     */
    @SqlUpdate("delete from noticeComments where noticeEventId = :noticeEventId")
    void deleteNoticeEventsComments(@Bind("noticeEventId") String noticeEventId);
    
    /**
     * Probe for collectionEvents, a table this interface never creates. It throws when the table
     * does not exist.
     */
    @SqlQuery("select id from collectionEvents where id = :id")
    String testCollectionEventsTable(@Bind("id") String id);
    
	/**
	 * Drops collectionEvents together with its rows.
	 */
	@SqlUpdate("drop table collectionEvents")
	void dropCollectionEventsTable();
    
    /**
     * legalHoldId, triggerConfigurationId and triggerType are plain columns for filtering. event
     * holds the rest.
     */
    @UseDriverSqlLocator
	@SqlUpdate
	@Query.List(
		{
			// The MSSQL text uses nvarchar(max) for event.
			@Query(
				type = SqlType.MSSQL,
				query = "create table triggerConfigurationEvents (id varchar(128) primary key not null, legalHoldId varchar(128), triggerConfigurationId varchar(128), triggerType varchar(128), event nvarchar(max))"
			),
			
			@Query(
				type = SqlType.SQL_LITE,
				query = "create table triggerConfigurationEvents (id varchar(128) primary key not null, legalHoldId varchar(128), triggerConfigurationId varchar(128), triggerType varchar(128), event TEXT)"
			),
			
			@Query(
				type = SqlType.POSTGRES,
				query = "create table triggerConfigurationEvents (id varchar(128) primary key not null, legalHoldId varchar(128), triggerConfigurationId varchar(128), triggerType varchar(128), event TEXT)"
			)
		}
	)
	void createTriggerConfigurationEventsTable();

	//***************************
	// TRIGGER CONFIGURATION EVENTS
	//***************************

	@SqlUpdate("create index triggerConfigurationEventIdIndex on triggerConfigurationEvents (id)")
	void createTriggerConfigurationEventIdIndex();

	/**
	 * Supports getTriggerConfigurationEvents, which filters on legalHoldId.
	 */
	@SqlUpdate("create index triggerConfigurationEventLegalHoldIdIndex ON triggerConfigurationEvents (legalHoldId)")
	void createTriggerConfigurationEventLegalHoldIdIndex();

	/**
	 * Supports the per-configuration lookup below.
	 */
	@SqlUpdate("create index triggerConfigurationEventTriggerConfigurationIdIndex ON triggerConfigurationEvents (triggerConfigurationId)")
	void createTriggerConfigurationEventTriggerConfigurationIdIndex();

	/**
	 * Returns the id or null. It throws when the table does not exist.
	 */
	@SqlQuery("select id from triggerConfigurationEvents where id = :id")
	String testTriggerConfigurationEvents(@Bind("id") String id);

	/**
	 * Holds that have at least one trigger event; the Set removes repeats.
	 */
	@SqlQuery("select legalHoldId from triggerConfigurationEvents")
	Set<String> getTriggerConfigurationEventLegalHoldIds();

	/**
	 * One hold's trigger events, unsorted.
	 */
	@SqlQuery("select id, legalHoldId, triggerConfigurationId, triggerType, event from triggerConfigurationEvents where legalHoldId = :legalHoldId")
	@RegisterRowMapper(TriggerConfigurationEventMapper.class)
	List<TriggerConfigurationEvent> getTriggerConfigurationEvents(@Bind("legalHoldId") String legalHoldId);

	/**
	 * One trigger configuration's events, unsorted.
	 */
	@SqlQuery("select id, legalHoldId, triggerConfigurationId, triggerType, event from triggerConfigurationEvents where triggerConfigurationId = :triggerConfigurationId")
	@RegisterRowMapper(TriggerConfigurationEventMapper.class)
	List<TriggerConfigurationEvent> getTriggerConfigurationTriggerConfigurationEvents(@Bind("triggerConfigurationId") String triggerConfigurationId);

	/**
	 * A duplicate id fails.
	 */
	@SqlUpdate("insert into triggerConfigurationEvents (id, legalHoldId, triggerConfigurationId, triggerType, event) values (:id, :legalHoldId, :triggerConfigurationId, :triggerType, :event)")
	void addTriggerConfigurationEvent(@BindTriggerConfigurationEvent TriggerConfigurationEvent triggerConfigurationEvent);

	/**
	 * Changes only the event text. With a void return, an unknown id passes unnoticed.
	 */
	@SqlUpdate("update triggerConfigurationEvents set event = :event where id = :id")
	void updateTriggerConfigurationEvent(@BindTriggerConfigurationEvent TriggerConfigurationEvent triggerConfigurationEvent);

	/**
	 * Deletes a single event by id despite the plural name.
	 */
	@SqlUpdate("delete from triggerConfigurationEvents where id = :id")
	void deleteTriggerConfigurationEvents(@Bind("id") String id);

	//***************************
	// LEGAL HOLDS
	//***************************

	@UseDriverSqlLocator
	@Query.List({ 
		// clientId, matterId, state and createdDate are plain columns so holds can be filtered in
		// SQL. legalHold holds the rest.
		@Query(type = SqlType.MSSQL, query = "create table legalHolds (id varchar(128) primary key not null, clientId varchar(128), matterId varchar(128), state nvarchar(max), createdDate bigint, legalHold nvarchar(max))"), 
		@Query(type = SqlType.SQL_LITE, query = "create table legalHolds (id varchar(128) primary key not null, clientId varchar(128), matterId varchar(128), state TEXT, createdDate bigint, legalHold TEXT)"), 
		@Query(type = SqlType.POSTGRES, query = "create table legalHolds (id varchar(128) primary key not null, clientId varchar(128), matterId varchar(128), state TEXT, createdDate bigint, legalHold TEXT)") 
	})
	@SqlUpdate
	void createLegalHoldsTable();

	/**
	 * Returns the id or null. It throws when the table does not exist.
	 */
	@SqlQuery("select id from legalHolds where id = :id")
	String testLegalHoldsTable(@Bind("id") String id);

	/**
	 * All hold ids as a Set.
	 */
	@SqlQuery("select id from legalHolds")
	Set<String> getLegalHoldIds();

	/**
	 * Three independent filters joined by AND, each switched off by the sentinel and each throwing
	 * on an empty set. For example, ({sentinel}, {"c1"}, {sentinel}) returns every hold of client
	 * c1, while ({"h1"}, {"c2"}, {sentinel}) returns h1 only if it belongs to c2.
	 */
	@SqlQuery("select id, clientId, matterId, state, createdDate, legalHold from legalHolds where ('__EMPTY_LIST_SENTINEL__' in (<legalHoldIds>) or id in (<legalHoldIds>)) and ('__EMPTY_LIST_SENTINEL__' in (<clientIds>) or clientId in (<clientIds>)) and ('__EMPTY_LIST_SENTINEL__' in (<matterIds>) or matterId in (<matterIds>))")
	@RegisterRowMapper(LegalHoldMapper.class)
	List<LegalHold> getLegalHolds(@BindList(value = "legalHoldIds", onEmpty = BindList.EmptyHandling.THROW) Set<String> legalHoldIds, @BindList(value = "clientIds", onEmpty = BindList.EmptyHandling.THROW)  Set<String> clientIds, @BindList(value = "matterIds", onEmpty = BindList.EmptyHandling.THROW)  Set<String> matterIds);

	/**
	 * Returns every hold without any filter or sentinel.
	 */
	@SqlQuery("select id, clientId, matterId, state, createdDate, legalHold from legalHolds")
	@RegisterRowMapper(LegalHoldMapper.class)
	List<LegalHold> getLegalHolds();

	/**
	 * Returns null when no hold has the id.
	 */
	@SqlQuery("select id, clientId, matterId, state, createdDate, legalHold from legalHolds where id = :id")
	@RegisterRowMapper(LegalHoldMapper.class)
	LegalHold getLegalHold(@Bind("id") String id);

	/**
	 * A duplicate id fails.
	 */
	@SqlUpdate("insert into legalHolds (id, clientId, matterId, state, createdDate, legalHold) values (:id, :clientId, :matterId, :state, :createdDate, :legalHold)")
	void addLegalHold(@BindLegalHold LegalHold legalHold);

	/**
	 * Changes state and the hold text only. clientId, matterId and createdDate keep their inserted
	 * values.
	 */
	@SqlUpdate("update legalHolds set state = :state, legalHold = :legalHold where id = :id")
	int updateLegalHold(@BindLegalHold LegalHold legalHold);

	/**
	 * Removes the hold row. Notices, participations and trigger events with this legalHoldId each
	 * need their own delete.
	 */
	@SqlUpdate("delete from legalHolds where id = :id")
	void deleteLegalHold(@Bind("id") String id);

	//***************************
	// LEGAL HOLD PARTICIPATIONS
	//***************************

	@UseDriverSqlLocator
	@Query.List({ 
		// The key (legalHoldId, userId, role) lets one user hold several roles in the same hold,
		// but each role only once.
		@Query(type = SqlType.MSSQL, query = "create table legalHoldParticipations (legalHoldId varchar(128), userId varchar(128), role varchar(128), participation nvarchar(max), primary key (legalHoldId, userId, role))"), 
		@Query(type = SqlType.SQL_LITE, query = "create table legalHoldParticipations (legalHoldId varchar(128), userId varchar(128), role varchar(128), participation TEXT, primary key (legalHoldId, userId, role))"), 
		@Query(type = SqlType.POSTGRES, query = "create table legalHoldParticipations (legalHoldId varchar(128), userId varchar(128), role varchar(128), participation TEXT, primary key (legalHoldId, userId, role))") 
	})
	@SqlUpdate
	void createLegalHoldParticipationsTable();

	/**
	 * Supports the lookups filtered by hold and role.
	 */
	@SqlUpdate("create index legalHoldParticipationsLegalHoldIdRoleIndex ON legalHoldParticipations (legalHoldId, role)")
	void createLegalHoldParticipationsLegalHoldIdRoleIndex();

	/**
	 * Supports the per-user lookups filtered by role.
	 */
	@SqlUpdate("create index legalHoldParticipationsUserIdRoleIndex ON legalHoldParticipations (userId, role)")
	void createLegalHoldParticipationsUserIdRoleIndex();

	/**
	 * Returns the id when the hold has any participation and null otherwise. It throws when the
	 * table does not exist.
	 */
	@SqlQuery("select legalHoldId from legalHoldParticipations where legalHoldId = :legalHoldId")
	String testLegalHoldParticipationsTable(@Bind("legalHoldId") String id);

	/**
	 * Holds with at least one participant; the Set removes repeats.
	 */
	@SqlQuery("select legalHoldId from legalHoldParticipations")
	Set<String> getLegalHoldParticipationLegalHoldIds();

	/**
	 * The full key, so at most one row matches; null when none does.
	 */
	@SqlQuery("select legalHoldId, userId, role, participation from legalHoldParticipations where legalHoldId = :legalHoldId and userId = :userId and role = :role")
	@RegisterRowMapper(LegalHoldParticipationMapper.class)
	LegalHoldParticipation getUserLegalHoldParticipation(@Bind("legalHoldId") String legalHoldId, @Bind("userId") String userId, @Bind("role") LegalHoldRole role);

	/**
	 * All of one user's roles in one hold.
	 */
	@SqlQuery("select legalHoldId, userId, role, participation from legalHoldParticipations where legalHoldId = :legalHoldId and userId = :userId")
	@RegisterRowMapper(LegalHoldParticipationMapper.class)
	List<LegalHoldParticipation> getUserLegalHoldParticipations(@Bind("legalHoldId") String legalHoldId, @Bind("userId") String userId);

	/**
	 * All holds in which the user has the given role.
	 */
	@SqlQuery("select legalHoldId, userId, role, participation from legalHoldParticipations where userId = :userId and role = :role")
	@RegisterRowMapper(LegalHoldParticipationMapper.class)
	List<LegalHoldParticipation> getUserLegalHoldParticipations(@Bind("userId") String userId, @Bind("role") LegalHoldRole role);

	/**
	 * One hold's participants in one role.
	 */
	@SqlQuery("select legalHoldId, userId, role, participation from legalHoldParticipations where legalHoldId = :legalHoldId and role = :role")
	@RegisterRowMapper(LegalHoldParticipationMapper.class)
	List<LegalHoldParticipation> getLegalHoldParticipations(@Bind("legalHoldId") String legalHoldId, @Bind("role") LegalHoldRole role);

	/**
	 * One hold's participants in every role.
	 */
	@SqlQuery("select legalHoldId, userId, role, participation from legalHoldParticipations where legalHoldId = :legalHoldId")
	@RegisterRowMapper(LegalHoldParticipationMapper.class)
	List<LegalHoldParticipation> getLegalHoldParticipations(@Bind("legalHoldId") String legalHoldId);

	/**
	 * User ids only, for one hold and role.
	 */
	@SqlQuery("select userId from legalHoldParticipations where legalHoldId = :legalHoldId and role = :role")
	Set<String> getLegalHoldParticipationUserIds(@Bind("legalHoldId") String legalHoldId, @Bind("role") LegalHoldRole role);

	/**
	 * A duplicate of the full key fails.
	 */
	@SqlUpdate("insert into legalHoldParticipations (legalHoldId, userId, role, participation) values (:legalHoldId, :userId, :role, :participation)")
	void addLegalHoldParticipation(@BindLegalHoldParticipation LegalHoldParticipation legalHoldParticipation);

	/**
	 * Sent in chunks of 10000, with one update count returned for each participation.
	 */
	@SqlBatch("insert into legalHoldParticipations (legalHoldId, userId, role, participation) values (:legalHoldId, :userId, :role, :participation)")
	@BatchChunkSize(10000)
	int[] addLegalHoldParticipations(@BindLegalHoldParticipation List<LegalHoldParticipation> legalHoldParticipations);

	/**
	 * Locates the row by the full key and changes only the participation text. It returns 0 when
	 * the key is absent.
	 */
	@SqlUpdate("update legalHoldParticipations set participation = :participation where legalHoldId = :legalHoldId and userId = :userId and role = :role")
	int updateLegalHoldParticipation(@BindLegalHoldParticipation LegalHoldParticipation legalHoldParticipation);

	/**
	 * Removes one role of one user in one hold.
	 */
	@SqlUpdate("delete from legalHoldParticipations where legalHoldId = :legalHoldId and userId = :userId and role = :role")
	void deleteLegalHoldParticipation(@Bind("legalHoldId") String legalHoldId, @Bind("userId") String userId, @Bind("role") LegalHoldRole role);

	/**
	 * Removes every participant of one hold.
	 */
	@SqlUpdate("delete from legalHoldParticipations where legalHoldId = :legalHoldId")
	void deleteLegalHoldParticipations(@Bind("legalHoldId") String legalHoldId);

	//***************************
	// FILE LIBRARIES
	//***************************

	@UseDriverSqlLocator
	@Query.List({
		// MSSQL uses nvarchar(256) for the id, while the others use varchar(128).
		@Query(type = SqlType.MSSQL, query = "create table fileLibraries (id nvarchar(256) primary key not null, library nvarchar(max))"),
		@Query(type = SqlType.SQL_LITE, query = "create table fileLibraries (id varchar(128) primary key not null, library TEXT)"),
		@Query(type = SqlType.POSTGRES, query = "create table fileLibraries (id varchar(128) primary key not null, library TEXT)")
	})
	@SqlUpdate
	void createFileLibraryTable();

	/**
	 * id is already the primary key; this adds a second, separately named index on the same
	 * column.
	 */
	@SqlUpdate("create index fileLibraryIdIndex on fileLibraries (id)")
	void createFileLibraryIdIndex();

	/**
	 * Returns the id or null. It throws when the table does not exist.
	 */
	@SqlQuery("select id from fileLibraries where id = :id")
	String testFileLibrariesTable(@Bind("id") String id);

	/**
	 * Returns every library.
	 */
	@SqlQuery("select id, library from fileLibraries")
        @RegisterRowMapper(FileLibraryMapper.class)
        List<FileLibrary> getFileLibraries();

	/**
	 * A duplicate id fails.
	 */
	@SqlUpdate("insert into fileLibraries (id, library) values (:id, :library)")
        void addFileLibrary(@BindFileLibrary FileLibrary fileLibrary);

	/**
	 * Returns 0 when no library has the id.
	 */
	@SqlUpdate("update fileLibraries set library = :library where id = :id")
        int updateFileLibrary(@BindFileLibrary FileLibrary fileLibrary);

	/**
	 * Removes the library row only. Its files in fileLibraryFiles stay.
	 */
	@SqlUpdate("delete from fileLibraries where id = :id")
	void deleteFileLibrary(@Bind("id") String id);

	//***************************
	// FILE LIBRARY FILES
	//***************************

	@UseDriverSqlLocator
        @Query.List({
                // The key is (id, libraryId), so the same file id may exist in several libraries.
                // The update, delete and probe below filter on id alone and therefore touch every
                // library's copy.
                @Query(type = SqlType.MSSQL, query = "create table fileLibraryFiles (id nvarchar(256) not null, libraryId varchar(128) not null, fileData nvarchar(max), primary key (id, libraryId))"),
                @Query(type = SqlType.SQL_LITE, query = "create table fileLibraryFiles (id varchar(128) not null, libraryId varchar(128) not null, fileData TEXT, primary key (id, libraryId))"),
                @Query(type = SqlType.POSTGRES, query = "create table fileLibraryFiles (id varchar(128) not null, libraryId varchar(128) not null, fileData TEXT, primary key (id, libraryId))")
        })
        @SqlUpdate
        void createFileLibraryFilesTable();

	/**
	 * Supports getFilesForFileLibrary, which filters on libraryId.
	 */
	@SqlUpdate("create index libraryFileLibraryIdIndex on fileLibraryFiles (libraryId)")
	void createLibraryFileLibraryIdIndex();

	/**
	 * Supports the id-only statements, since id is not the leading column of the composite key.
	 */
	@SqlUpdate("create index libraryFileIdIndex on fileLibraryFiles (id)")
	void createLibraryFileIdIndex();

	/**
	 * Returns the first matching id or null. It throws when the table does not exist.
	 */
	@SqlQuery("select id from fileLibraryFiles where id = :id")
        String testFileLibraryFilesTable(@Bind("id") String id);

	/**
	 * Returns every file of every library.
	 */
	@SqlQuery("select id, libraryId, fileData from fileLibraryFiles")
        @RegisterRowMapper(FileLibraryFileMapper.class)
        List<FileLibraryFile> getFileLibraryFiles();

	/**
	 * One library's files, unsorted.
	 */
	@SqlQuery("select id, libraryId, fileData from fileLibraryFiles where libraryId = :libraryId")
        @RegisterRowMapper(FileLibraryFileMapper.class)
        List<FileLibraryFile> getFilesForFileLibrary(@Bind("libraryId") String libraryId);

	/**
	 * A duplicate id and libraryId pair fails.
	 */
	@SqlUpdate("insert into fileLibraryFiles (id, libraryId, fileData) values (:id, :libraryId, :fileData)")
        void addFileLibraryFile(@BindFileLibraryFile FileLibraryFile fileLibraryFile);

	/**
	 * Updates every row with this id across libraries and returns how many changed. A file id
	 * present in two libraries returns 2.
	 */
	@SqlUpdate("update fileLibraryFiles set fileData = :fileData where id = :id")
        int updateFileLibraryFile(@BindFileLibraryFile FileLibraryFile fileLibraryFile);

	/**
	 * Removes the file from every library that has this id.
	 */
	@SqlUpdate("delete from fileLibraryFiles where id = :id")
	void deleteFileLibraryFile(@Bind("id") String id);

	//***************************
	// THIRD PARTY SERVICES TABLES
	//***************************

	@UseDriverSqlLocator
	@Query.List({ 
		// Each service's settings sit in one text column keyed by id.
		@Query(type = SqlType.MSSQL, query = "create table thirdPartyServices (id varchar(128) primary key not null, service nvarchar(max))"), 
		@Query(type = SqlType.SQL_LITE, query = "create table thirdPartyServices (id varchar(128) primary key not null, service TEXT)"), 
		@Query(type = SqlType.POSTGRES, query = "create table thirdPartyServices (id varchar(128) primary key not null, service TEXT)") 
	})
	@SqlUpdate
	void createThirdPartyServicesTable();

	/**
	 * Returns the id or null. It throws when the table does not exist.
	 */
	@SqlQuery("select id from thirdPartyServices where id = :id")
	String testThirdPartyServicesTable(@Bind("id") String id);

	/**
	 * Returns every service through ThirdPartyServiceMapper.
	 */
	@SqlQuery("select id, service from thirdPartyServices")
	@RegisterRowMapper(ThirdPartyServiceMapper.class)
	List<ThirdPartyService> getThirdPartyServices();

	/**
	 * A duplicate id fails.
	 */
	@SqlUpdate("insert into thirdPartyServices (id, service) values (:id, :service)")
	void addThirdPartyService(@BindThirdPartyService ThirdPartyService service);

	/**
	 * Returns 0 when no service has the id.
	 */
	@SqlUpdate("update thirdPartyServices set service = :service where id = :id")
	int updateThirdPartyService(@BindThirdPartyService ThirdPartyService service);

	/**
	 * Removes the service only. deleteThirdPartyUserCredentials clears its credentials.
	 */
	@SqlUpdate("delete from thirdPartyServices where id = :id")
	void deleteThirdPartyService(@Bind("id") String id);

	//***************************
	// THIRD PARTY SERVICE USER CREDENTIALS TABLES
	//***************************

	@UseDriverSqlLocator
	@Query.List({ 
		// The id is varchar(256), wider than other ids. scope is varchar(max) on MSSQL and TEXT
		// elsewhere.
		@Query(type = SqlType.MSSQL, query = "create table thirdPartyUserCredentials (id varchar(256) primary key not null, thirdPartyServiceId varchar(128) not null, scope varchar(max), userId varchar(128), stale bit, credential nvarchar(max))"), 
		@Query(type = SqlType.SQL_LITE, query = "create table thirdPartyUserCredentials (id varchar(256) primary key not null, thirdPartyServiceId varchar(128) not null, scope TEXT, userId varchar(128), stale boolean, credential TEXT)"), 
		@Query(type = SqlType.POSTGRES, query = "create table thirdPartyUserCredentials (id varchar(256) primary key not null, thirdPartyServiceId varchar(128) not null, scope TEXT, userId varchar(128), stale boolean, credential TEXT)") 
	})
	@SqlUpdate
	void createThirdPartyUserCredentialsTable();

	/**
	 * Supports filters by service, the leading column, and by service and user.
	 */
	@SqlUpdate("create index thirdPartyUserCredentialServiceIdUserIdIndex on thirdPartyUserCredentials (thirdPartyServiceId, userId)")
	void createThirdPartyUserCredentialsServiceIdUserIdIndex();

	/**
	 * Returns the service id when it has any credential and null otherwise. It throws when the
	 * table does not exist.
	 */
	@SqlQuery("select thirdPartyServiceId from thirdPartyUserCredentials where thirdPartyServiceId = :thirdPartyServiceId")
	String testThirdPartyUserCredentialsTable(@Bind("thirdPartyServiceId") String id);

	/**
	 * Filters by service and scope. The id column is not selected, so the mapper receives none.
	 */
	@SqlQuery("select thirdPartyServiceId, scope, userId, stale, credential from thirdPartyUserCredentials where thirdPartyServiceId = :thirdPartyServiceId and scope = :scope")
	@RegisterRowMapper(ThirdPartyUserCredentialMapper.class)
	List<ThirdPartyUserCredential> getThirdPartyUserCredentials(@Bind("thirdPartyServiceId") String thirdPartyServiceId, @Bind("scope") ThirdPartyAuthenticationScope scope);

	/**
	 * Returns every credential without the id column.
	 */
	@SqlQuery("select thirdPartyServiceId, scope, userId, stale, credential from thirdPartyUserCredentials")
	@RegisterRowMapper(ThirdPartyUserCredentialMapper.class)
	List<ThirdPartyUserCredential> getThirdPartyUserCredentials();

	/**
	 * Looks up by id, but still selects no id column.
	 */
	@SqlQuery("select thirdPartyServiceId, scope, userId, stale, credential from thirdPartyUserCredentials where id = :id")
	@RegisterRowMapper(ThirdPartyUserCredentialMapper.class)
	ThirdPartyUserCredential getThirdPartyUserCredential(@Bind("id") String id);

	/**
	 * A duplicate id fails.
	 */
	@SqlUpdate("insert into thirdPartyUserCredentials (id, thirdPartyServiceId, scope, userId, stale, credential) values (:id, :thirdPartyServiceId, :scope, :userId, :stale, :credential)")
	void addThirdPartyUserCredential(@BindThirdPartyUserCredential ThirdPartyUserCredential credential);

	/**
	 * Changes stale and the credential text only, and returns 0 for an unknown id.
	 */
	@SqlUpdate("update thirdPartyUserCredentials set stale = :stale, credential = :credential where id = :id")
	int updateThirdPartyUserCredential(@BindThirdPartyUserCredential ThirdPartyUserCredential credential);

	/**
	 * Sets the stale flag on every credential of one service at once and returns how many rows
	 * changed.
	 */
	@SqlUpdate("update thirdPartyUserCredentials set stale = :stale where thirdPartyServiceId = :thirdPartyServiceId")
	int updateThirdPartyUserCredentialStale(@Bind("thirdPartyServiceId") String thirdPartyServiceId, @Bind("stale") boolean stale);

	/**
	 * Removes one credential.
	 */
	@SqlUpdate("delete from thirdPartyUserCredentials where id = :id")
	void deleteThirdPartyUserCredential(@Bind("id") String id);

	/**
	 * Removes all of one service's credentials.
	 */
	@SqlUpdate("delete from thirdPartyUserCredentials where thirdPartyServiceId = :thirdPartyServiceId")
	void deleteThirdPartyUserCredentials(@Bind("thirdPartyServiceId") String thirdPartyServiceId);

	//***************************
	// DEPRECATED RELATIVITY TABLES
	//***************************

	@SqlQuery("select id from relativityServices where id = :id")
	String testRelativityServicesTable(@Bind("id") String id);

	/**
	 * Reads rows into ThirdPartyService models through a dedicated mapper, so the data can be
	 * written to thirdPartyServices before the drop below.
	 */
	@SqlQuery("select id, relativityService from relativityServices")
	@RegisterRowMapper(DeprecatedRelativityServiceMapper.class)
	List<ThirdPartyService> getRelativityServices();

	/**
	 * Drops relativityServices together with its rows.
	 */
	@SqlUpdate("drop table relativityServices")
	void dropRelativityServiceTable();

	/**
	 * Returns the service id or null. It throws when the table does not exist.
	 */
	@SqlQuery("select relativityServiceId from relativityServiceUserCredentials where relativityServiceId = :relativityServiceId")
	String testRelativityServiceUserCredentialsTable(@Bind("relativityServiceId") String relativityServiceId);

	/**
	 * getRelativityServiceUserCredentials selects stale, so this column has to exist before that
	 * read runs.
	 */
	@SqlUpdate("alter table relativityServiceUserCredentials add stale bit")
	void updateRelativityServiceUserCredentialsTable_72_1a();

	/**
	 * Maps to ThirdPartyUserCredential models, so the rows can be moved to
	 * thirdPartyUserCredentials before the drop below.
	 */
	@SqlQuery("select relativityServiceId, userId, stale, credential from relativityServiceUserCredentials")
	@RegisterRowMapper(DeprecatedRelativityServiceUserCredentialMapper.class)
	List<ThirdPartyUserCredential> getRelativityServiceUserCredentials();

	/**
	 * Drops the credentials table together with its rows.
	 */
	@SqlUpdate("drop table relativityServiceUserCredentials")
	void dropRelativityServiceUserCredentialsTable();

	//***************************
	// JOBS TABLES
	//***************************

	@UseDriverSqlLocator
	@Query.List({ 
		// state, clientId, matterId, submittedBy and the two dates are columns of their own for
		// filtering. xml holds the job body.
		@Query(type = SqlType.MSSQL, query = "create table jobs (id varchar(128) primary key not null, state varchar(128), clientId varchar(128), matterId varchar(128), libraryWorkflowId varchar(128), priority varchar(128), submittedBy nvarchar(512), submittedDate bigint, lastStateChangedDate bigint, name nvarchar(max), notes nvarchar(max), xml nvarchar(max))"), 
		@Query(type = SqlType.SQL_LITE, query = "create table jobs (id varchar(128) primary key not null, state varchar(128), clientId varchar(128), matterId varchar(128), libraryWorkflowId varchar(128), priority varchar(128), submittedBy text, submittedDate bigint, lastStateChangedDate bigint, name TEXT, notes TEXT, xml TEXT)"), 
		@Query(type = SqlType.POSTGRES, query = "create table jobs (id varchar(128) primary key not null, state varchar(128), clientId varchar(128), matterId varchar(128), libraryWorkflowId varchar(128), priority varchar(128), submittedBy text, submittedDate bigint, lastStateChangedDate bigint, name TEXT, notes TEXT, xml TEXT)") 
	})
	@SqlUpdate
	void createJobsTable();

	/**
	 * Adds clientId. Jobs stored before it have NULL there, which only the sentinel form of the
	 * client filter still matches.
	 */
	@SqlUpdate("alter table jobs add clientId varchar(128)")
	void updateJobsTable_72_1();

	/**
	 * Adds matterId; existing jobs get NULL.
	 */
	@SqlUpdate("alter table jobs add matterId varchar(128)")
	void updateJobsTable_72_2();

	/**
	 * Supports every job query that filters on state.
	 */
	@SqlUpdate("create index stateIndex ON jobs (state)")
	void createStateIndex();

	/**
	 * Indexes libraryWorkflowId; a second run fails because the name exists.
	 */
	@SqlUpdate("create index libraryWorkflowIdIndex ON jobs (libraryWorkflowId)")
	void createLibraryWorkflowIdIndex();

	/**
	 * Indexes priority.
	 */
	@SqlUpdate("create index priorityIndex ON jobs (priority)")
	void createPriorityIndex();

	/**
	 * Indexes submittedBy, one of the filters in the multi-filter getJobDetails.
	 */
	@SqlUpdate("create index submittedByIndex ON jobs (submittedBy)")
	void createSubmittedByIndex();
    //region Jobs Table

    @SqlUpdate("create index submittedDateIndex ON jobs (submittedDate)")
    void createSubmittedDateIndex();

    /**
     * Supports the date-range filter and the descending sort of the multi-filter getJobDetails,
     * and the retention lookup.
     */
    @SqlUpdate("create index lastStateChangedDateIndex ON jobs (lastStateChangedDate)")
    void createLastStateChangedIndex();

    @SqlUpdate("insert into jobs (id, state, clientId, matterId, libraryWorkflowId, priority, submittedBy, submittedDate, lastStateChangedDate, name, notes, xml) values (:id, :state, :clientId, :matterId, :libraryWorkflowId, :priority, :submittedBy, :submittedDate, :lastStateChangedDate, :name, :notes, :xml)")
    void addJobDetails(@BindJobDetails JobDetailsModel jobDetails, @Bind("state") JobState state);

    /**
     * Changes state along with every other column. The overload without a state argument leaves
     * the stored state untouched.
     */
    @SqlUpdate("update jobs set state = :state, clientId = :clientId, matterId = :matterId, libraryWorkflowId = :libraryWorkflowId, priority = :priority, submittedBy = :submittedBy, submittedDate = :submittedDate, lastStateChangedDate = :lastStateChangedDate, name = :name, notes = :notes, xml =:xml  where id = :id")
    int updateJobDetails(@BindJobDetails JobDetailsModel jobDetails, @Bind("state") JobState state);

    /**
     * Rewrites every column except id and state. It returns 0 for an unknown id.
     */
    @SqlUpdate("update jobs set clientId = :clientId, matterId = :matterId, libraryWorkflowId = :libraryWorkflowId, priority = :priority, submittedBy = :submittedBy, submittedDate = :submittedDate, lastStateChangedDate = :lastStateChangedDate, name = :name, notes = :notes, xml =:xml  where id = :id")
    int updateJobDetails(@BindJobDetails JobDetailsModel jobDetails);

    /**
     * Applies the same stateless update to each job in one batch, returning one count per job; 0
     * marks a job id not found.
     */
    @SqlBatch("update jobs set clientId = :clientId, matterId = :matterId, libraryWorkflowId = :libraryWorkflowId, priority = :priority, submittedBy = :submittedBy, submittedDate = :submittedDate, lastStateChangedDate = :lastStateChangedDate, name = :name, notes = :notes, xml =:xml  where id = :id")
    int[] updateJobDetails(@BindJobDetails List<JobDetailsModel> jobDetails);

    /**
     * Every job in one state, unsorted.
     */
    @SqlQuery("select id, state, clientId, matterId, libraryWorkflowId, priority, submittedBy, submittedDate, lastStateChangedDate, name, notes, xml from jobs where state = :state")
    @RegisterRowMapper(JobDetailsMapper.class)
    List<JobDetailsModel> getJobDetails(@Bind("state") JobState state);

    /**
     * Newest first by lastStateChangedDate, within both inclusive bounds, capped at limit rows.
     * The three set filters each take the sentinel to switch off and throw on an empty set. For
     * example, state S, afterDate 100, beforeDate 200, limit 50 and sentinel sets return the 50
     * most recent S jobs changed between 100 and 200.
     */
    @UseDriverSqlLocator
    @Query.List({
            // MSSQL caps rows with "top (:limit)", while SQLite and Postgres append "limit
            // :limit". The bounds are primitive longs, so they cannot be null and are always
            // applied.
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

    /**
     * Returns null when no job has the id.
     */
    @SqlQuery("select id, state, clientId, matterId, libraryWorkflowId, priority, submittedBy, submittedDate, lastStateChangedDate, name, notes, xml from jobs where id = :id")
    @RegisterRowMapper(JobDetailsMapper.class)
    JobDetailsModel getJobDetails(@Bind("id") String id);

    /**
     * The query has no filter, but the single return type maps only the first row.
     */
    @SqlQuery("select id, state, clientId, matterId, libraryWorkflowId, priority, submittedBy, submittedDate, lastStateChangedDate, name, notes, xml from jobs")
    @RegisterRowMapper(JobDetailsMapper.class)
    JobDetailsModel getJobDetails();

    /**
     * Returns the job only while it is still in the given state, and null otherwise.
     */
    @SqlQuery("select id, state, clientId, matterId, libraryWorkflowId, priority, submittedBy, submittedDate, lastStateChangedDate, name, notes, xml from jobs where id = :id and state = :state")
    @RegisterRowMapper(JobDetailsMapper.class)
    JobDetailsModel getJobDetails(@Bind("id") String id, @Bind("state") JobState state);

    /**
     * Removes the job row only. Its log and mime-type rows use their own deletes.
     */
    @SqlUpdate("delete from jobs where id = :id")
    void removeJobDetails(@Bind("id") String id);

    /**
     * Deletes only if the job is still in that state, so a job that has moved on in the meantime
     * is kept.
     */
    @SqlUpdate("delete from jobs where id = :id AND state = :state")
    void removeJobDetails(@Bind("id") String id, @Bind("state") JobState state);

    /**
     * The retention date is inclusive. With retentionDate 5000, jobs in that state last changed at
     * 5000 or earlier are returned.
     */
    @SqlQuery("select id from jobs where lastStateChangedDate <= :retentionDate AND state = :state")
    Set<String> getJobsForDateState(@Bind("retentionDate") long retentionDate, @Bind("state") JobState state);

    /**
     * Every set element becomes its own bind parameter, so very large sets can exceed a driver's
     * parameter limit. An empty set throws before any SQL runs.
     */
    @SqlUpdate("delete from jobs where id in (<archivedJobIds>)")
    int removeJobDetails(@BindList(value = "archivedJobIds", onEmpty = BindList.EmptyHandling.THROW) Set<String> archivedJobIds);

    /**
     * Returned boxed as Integer.
     */
    @SqlQuery("select count(id) from jobs")
    Integer getJobsCount();

    /**
     * All job ids.
     */
    @SqlQuery("select id from jobs")
    List<String> getJobIds();

    /**
     * distinct submitters. With a List return, a NULL submittedBy may appear as a null entry.
     */
    @SqlQuery("select distinct submittedBy from jobs")
    List<String> getAllSubmittedBy();

    /**
     * LegacyJobExecutionLogMigrationMapper turns each job row's id and xml into a list of log
     * events, so the result has one list per job.
     */
    @SqlQuery("select id, xml from jobs")
    @RegisterRowMapper(LegacyJobExecutionLogMigrationMapper.class)
    List<List<LogEventModel>> getLegacyJobExecutionLog();

    //endregion

    //region Schedules Table

    @SqlQuery("select id from schedules")
    List<String> getScheduleIds();

    /**
     * A schedule is an id and a details text column.
     */
    @UseDriverSqlLocator
    @Query.List({
            @Query(type = SqlType.MSSQL, query = "create table schedules (id varchar(128) primary key not null, details nvarchar(max))"),
            @Query(type = SqlType.SQL_LITE, query = "create table schedules (id varchar(128) primary key not null, details TEXT)"),
            @Query(type = SqlType.POSTGRES, query = "create table schedules (id varchar(128) primary key not null, details TEXT)")
    })
    @SqlUpdate
    void createSchedulesTable();

    /**
     * Returns every schedule through ScheduleMapper.
     */
    @SqlQuery("select id, details from schedules")
    @RegisterRowMapper(ScheduleMapper.class)
    List<Schedule> getSchedules();

    /**
     * A duplicate id fails.
     */
    @SqlUpdate("insert into schedules (id, details) values (:id, :details)")
    void addSchedule(@BindSchedule Schedule schedule);

    /**
     * Returns 0 when no schedule has the id.
     */
    @SqlUpdate("update schedules set details = :details where id = :id")
    int updateSchedule(@BindSchedule Schedule schedule);

    /**
     * Removes the schedule only. deleteScheduleRuns clears its runs.
     */
    @SqlUpdate("delete from schedules where id = :id")
    void deleteSchedule(@Bind("id") String id);

    // endregion

    //region Schedule Runs Table

    @SqlQuery("select id from scheduleRuns")
    List<String> getScheduleRunsIds();

    /**
     * scheduleId is a column of its own, so a schedule's runs can be filtered in SQL.
     */
    @UseDriverSqlLocator
    @Query.List({
            @Query(type = SqlType.MSSQL, query = "create table scheduleRuns (id varchar(128) primary key not null, scheduleId varchar(128), details nvarchar(max))"),
            @Query(type = SqlType.SQL_LITE, query = "create table scheduleRuns (id varchar(128) primary key not null, scheduleId varchar(128), details TEXT)"),
            @Query(type = SqlType.POSTGRES, query = "create table scheduleRuns (id varchar(128) primary key not null, scheduleId varchar(128), details TEXT)")
    })
    @SqlUpdate
    void createScheduleRunsTable();

    /**
     * One schedule's runs, in no defined order.
     */
    @SqlQuery("select id, scheduleId, details from scheduleRuns WHERE scheduleId = :scheduleId")
    @RegisterRowMapper(ScheduleRunMapper.class)
    List<Run> getScheduleRuns(@Bind("scheduleId") String scheduleId);

    /**
     * The column list order differs from the create statement, which is harmless because the
     * columns are named.
     */
    @SqlUpdate("insert into scheduleRuns (id, details, scheduleId) values (:id, :details, :scheduleId)")
    void addScheduleRun(@BindScheduleRun Run run);

    /**
     * With a void return, an unknown id passes unnoticed.
     */
    @SqlUpdate("update scheduleRuns set details = :details where id = :id")
    void updateScheduleRun(@BindScheduleRun Run run);

    /**
     * Removes every run of one schedule.
     */
    @SqlUpdate("delete from scheduleRuns where scheduleId = :scheduleId")
    void deleteScheduleRuns(@Bind("scheduleId") String scheduleId);
    //endregion

    //region JobExecutionLog Table

    @UseDriverSqlLocator
    @Query.List({
            // The id is generated by the database: identity(1,1) on MSSQL, autoincrement on
            // SQLite, BIGSERIAL on Postgres. It grows with insert order, which the id-based batch
            // read and delete below rely on. message is binary.
            @Query(type = SqlType.MSSQL, query = "create table jobExecutionLog (id integer identity(1,1) primary key, jobId nvarchar(256) not null, "
                    + "level nvarchar(256) not null, date bigint, message varbinary(max))"),
            @Query(type = SqlType.SQL_LITE, query = "create table jobExecutionLog (id integer, jobId varchar(128) not null, level varchar(128) not null, date bigint, message blob, primary key (id autoincrement))"),
            @Query(type = SqlType.POSTGRES, query = "create table jobExecutionLog (id BIGSERIAL primary key, jobId varchar(128) not null, level varchar(128) not null, date bigint, message BYTEA)")
    })
    @SqlUpdate
    void createJobExecutionLogTable();

    /**
     * Returns the jobId when the job has any log row and null otherwise. It throws when the table
     * does not exist.
     */
    @SqlQuery("select jobId from jobExecutionLog where jobId = :jobId")
    String getJobExecutionLogJobId(@Bind("jobId") String jobId);

    /**
     * Jobs that have log rows.
     */
    @SqlQuery("select distinct jobId from jobExecutionLog")
    List<String> getJobExecutionLogJobIds();

    /**
     * Sorted by date, with ties broken by the generated id, so rows with equal dates keep their
     * insert order.
     */
    @SqlQuery("select message, date, level from jobExecutionLog where jobId = :jobId order by date, id asc")
    @RegisterRowMapper(ExecutionLogMapper.class)
    List<JobExecutionLog> getJobExecutionLog(@Bind("jobId") String jobId);

    /**
     * Counts the job's rows; the registered mapper plays no part in a count.
     */
    @SqlQuery("select count(*) from jobExecutionLog where jobId = :jobId")
    @RegisterRowMapper(ExecutionLogMapper.class)
    long getJobExecutionLogCount(@Bind("jobId") String jobId);

    /**
     * Strictly later than date. Passing 1000 returns rows at 1001 and later but not rows at
     * exactly 1000.
     */
    @SqlQuery("select message, date, level from jobExecutionLog where jobId = :jobId and \"date\" > :date order by date, id asc")
    @RegisterRowMapper(ExecutionLogMapper.class)
    List<JobExecutionLog> getJobExecutionLog(@Bind("jobId") String jobId, @Bind("date") long date);

    /**
     * Aliases level as "component" so the bean mapper sets LogEventModel's component property from
     * it. message fills the property of the same name.
     */
    @SqlQuery("select message, level as \"component\" from jobExecutionLog where jobId = :jobId order by date, id asc")
    @RegisterBeanMapper(LogEventModel.class)
    List<LogEventModel> getRawJobExecutionLog(@Bind("jobId") String jobId);

    /**
     * The latest date among the job's rows.
     */
    @SqlQuery("select max(date) from jobExecutionLog where jobId = :jobId")
    long getLastModifiedJobExecutionLog(@Bind("jobId") String jobId);

    /**
     * id is left out, so the database assigns it. date is a plain number and message is stored as
     * raw bytes.
     */
    @SqlUpdate("insert into jobExecutionLog (jobId, level, date, message) VALUES (:jobId, :level, :date, :message)")
    void addExecutionLog(@Bind("jobId") String jobId, @Bind("level") String level, @Bind("date") long date, @Bind("message") byte[] message);

    @SqlBatch("insert into jobExecutionLog (jobId, level, date, message) VALUES (:jobId, :level, :date, :message)")
    int[] addRawJobExecutionLogs(@BindRawExecutionLog List<LogEventModel> logEvents);

    @SqlBatch("insert into jobExecutionLog (jobId, level, date, message) VALUES (:jobId, :level, :date, :message)")
    int[] addJobExecutionLogs(@BindJobExecutionLog List<JobExecutionLog> executionLogs, @Bind("jobId") String jobId);

    /**
     * Removes all of a job's log rows.
     */
    @SqlUpdate("delete from jobExecutionLog where jobId = :jobId")
    void deleteJobLogsForJobId(@Bind("jobId") String jobId);

    /**
     * Reads up to limit log rows of the job with a row id above afterId, in ascending id order.
     */
    @UseDriverSqlLocator
    @Query.List({
            // Reads by id, not date. With afterId 0 and limit 500, it returns the job's first 500
            // rows; passing the last id returned as the next afterId continues without gaps or
            // repeats.
            @Query(type = SqlType.MSSQL, query = "select top (:limit) id, message, date, level from jobExecutionLog where jobId = :jobId and id > :afterId order by id asc"),
            @Query(type = SqlType.SQL_LITE, query = "select id, message, date, level from jobExecutionLog where jobId = :jobId and id > :afterId order by id asc limit :limit"),
            @Query(type = SqlType.POSTGRES, query = "select id, message, date, level from jobExecutionLog where jobId = :jobId and id > :afterId order by id asc limit :limit")
    })
    @SqlQuery
    @RegisterRowMapper(ExecutionLogRowMapper.class)
    List<JobExecutionLogRow> getJobExecutionLogRowBatch(@Bind("jobId") String jobId, @Bind("afterId") long afterId, @Bind("limit") int limit);

    /**
     * Inclusive of maxId, the complement of the batch read's "id > afterId". Deleting up to the
     * last id of a batch leaves exactly the rows a following read with that afterId returns.
     */
    @SqlUpdate("delete from jobExecutionLog where jobId = :jobId and id \\<= :maxId")
    int deleteJobExecutionLogUpToId(@Bind("jobId") String jobId, @Bind("maxId") long maxId);

    /**
     * Each id becomes a bind parameter. An empty set throws before any SQL runs.
     */
    @SqlUpdate("delete from jobExecutionLog where jobId in (<archivedJobIds>)")
    int removeJobExecutionLogs(@BindList(value = "archivedJobIds", onEmpty = BindList.EmptyHandling.THROW) Set<String> archivedJobIds);

    /**
     * Supports filters on jobId alone.
     */
    @SqlUpdate("create index jobExecutionLogJobIdIndex ON jobExecutionLog (jobId)")
    void createJobExecutionLogJobIdIndex();

    /**
     * Matches the batch read's filter on jobId with id order.
     */
    @SqlUpdate("create index jobExecutionLogJobIdRowIdIndex ON jobExecutionLog (jobId, id asc)")
    void createJobExecutionLogJobIdRowIdIndex();

    /**
     * Matches the date and id ordering used by getJobExecutionLog.
     */
    @SqlUpdate("create index jobExecutionLogJobIdRowIdDateIndex ON jobExecutionLog (jobId, date, id asc)")
    void createJobExecutionLogJobIdRowIdDateIndex();

    //endregion

    //region Job Operation MimeType Stats

    @UseDriverSqlLocator
    @Query.List({
            // jobId is the primary key, so each job has at most one stats row.
            @Query(type = SqlType.MSSQL, query = "create table jobOperationMimeTypeStats (jobId nvarchar(256) primary key not null, mimeTypeStats nvarchar(max))"),
            @Query(type = SqlType.SQL_LITE, query = "create table jobOperationMimeTypeStats (jobId varchar(128) primary key not null, mimeTypeStats TEXT)"),
            @Query(type = SqlType.POSTGRES, query = "create table jobOperationMimeTypeStats (jobId varchar(128) primary key not null, mimeTypeStats TEXT)")
    })
    @SqlUpdate
    void createJobOperationMimeTypeStats();

    /**
     * Returns the jobId when stats exist and null otherwise. It throws when the table does not
     * exist.
     */
    @SqlQuery("select jobId from jobOperationMimeTypeStats where jobId = :jobId")
    String getOperationMimeTypeStatsJobId(@Bind("jobId") String jobId);

    /**
     * Jobs with stats. The key already keeps them unique, so distinct changes nothing here.
     */
    @SqlQuery("select distinct jobId from jobOperationMimeTypeStats")
    List<String> getOperationMimeTypeStatsJobId();

    /**
     * Returns null when the job has no stats row.
     */
    @SqlQuery("select jobId, mimeTypeStats from jobOperationMimeTypeStats where jobId = :jobId")
    @RegisterRowMapper(ProcessingJobOperationMimeTypeStatsMapper.class)
    JobOperationMimeTypeStats getJobOperationMimeTypeStats(@Bind("jobId") String jobId);

    /**
     * Returns 0 when the job has no row. Stats then have to be inserted with
     * addJobOperationsMimeTypeStats.
     */
    @SqlUpdate("update jobOperationMimeTypeStats set mimeTypeStats = :mimeTypeStats where jobId = :jobId")
    int updateJobOperationsMimeTypeStats(@BindProcessingJobOperationMimeTypeStats JobOperationMimeTypeStats stats);

    /**
     * Fails when the job already has a stats row.
     */
    @SqlUpdate("insert into jobOperationMimeTypeStats (jobId, mimeTypeStats) values (:jobId, :mimeTypeStats)")
    void addJobOperationsMimeTypeStats(@BindProcessingJobOperationMimeTypeStats JobOperationMimeTypeStats stats);

    /**
     * Removes one job's stats.
     */
    @SqlUpdate("delete from jobOperationMimeTypeStats where jobId = :jobId")
    void deleteJobOperationsMimeTypeStats(@Bind("jobId") String jobId);

    /**
     * An empty set throws; each id becomes one bind parameter.
     */
    @SqlUpdate("delete from jobOperationMimeTypeStats where jobId in (<archivedJobIds>)")
    int removeJobMimeTypeStats(@BindList(value = "archivedJobIds", onEmpty = BindList.EmptyHandling.THROW) Set<String> archivedJobIds);

    //endregion

    //region PolicyInfo Table

    @UseDriverSqlLocator
    @Query.List({
            // name is not null, so inserting a policy without a name fails.
            @Query(type = SqlType.MSSQL, query = "create table policyInfo (id varchar(128) primary key not null, name nvarchar(max) not null, description nvarchar(max), enabled bit)"),
            @Query(type = SqlType.SQL_LITE, query = "create table policyInfo (id varchar(128) primary key not null, name TEXT not null, description TEXT, enabled boolean)"),
            @Query(type = SqlType.POSTGRES, query = "create table policyInfo (id varchar(128) primary key not null, name TEXT not null, description TEXT, enabled boolean)")
    })
    @SqlUpdate
    void createPolicyInfoTable();

    /**
     * The bean mapper fills properties that match column names: id, name, description and enabled.
     */
    @SqlQuery("select id, name, description, enabled from policyInfo")
    @RegisterBeanMapper(PolicyInfoModel.class)
    List<PolicyInfoModel> getPoliciesInfos();

    @SqlUpdate("insert into policyInfo (id, name, description, enabled) values (:id, :name, :description, :enabled)")
    void addPolicyInfo(@BindBean PolicyInfoModel policyInfo);

    /**
     * Returns nothing, so an unknown id passes unnoticed.
     */
    @SqlUpdate("update policyInfo set name = :name, description= :description, enabled = :enabled where id = :id")
    void updatePolicyInfo(@BindBean PolicyInfoModel policyInfo);

    /**
     * Removes the policy row only. Principals, scope and permissions keyed by the same policyId
     * stay until their own deletes run.
     */
    @SqlUpdate("delete from policyInfo where id = :id")
    void deletePolicyInfo(@Bind("id") String id);

    /**
     * The key spans all three columns, so a principal can be added to a policy only once.
     */
    @SqlUpdate("create table policyPrincipal (policyId varchar(128) not null, identifierType varchar(128) not null, identifierName varchar(128) not null, PRIMARY KEY (policyId, identifierType, identifierName))")
    void createPolicyPrincipalTable();

    @SqlUpdate("insert into policyPrincipal (policyId, identifierType, identifierName) values (:policyId, :identifierType, :identifierName)")
    void addPolicyPrincipal (@Bind("policyId") String policyId, @BindBean Identifier identifier);

    /**
     * The bean mapper fills identifierType and identifierName on each Identifier.
     */
    @SqlQuery("select identifierType, identifierName from policyPrincipal where policyId = :policyId")
    @RegisterBeanMapper(Identifier.class)
    List<Identifier> getPolicyPrincipals (@Bind("policyId") String policyId);

    /**
     * Matches on the full key, so at most one row goes.
     */
    @SqlUpdate("delete from policyPrincipal where policyId = :policyId and identifierType = :identifierType and identifierName = :identifierName")
    void removePolicyPrincipal (@Bind("policyId") String policyId, @BindBean Identifier identifier);

    /**
     * Removes every principal of one policy.
     */
    @SqlUpdate("delete from policyPrincipal where policyId = :policyId")
    void deletePolicyPrincipals (@Bind("policyId") String policyId);

    /**
     * Same shape and key as policyPrincipal, but kept as a separate table.
     */
    @SqlUpdate("create table policyScope (policyId varchar(128) not null, identifierType varchar(128) not null, identifierName varchar(128) not null, PRIMARY KEY (policyId, identifierType, identifierName))")
    void createPolicyScopeTable();

    /**
     * A duplicate of the full key fails.
     */
    @SqlUpdate("insert into policyScope (policyId, identifierType, identifierName) values (:policyId, :identifierType, :identifierName)")
    void addPolicyScope (@Bind("policyId") String policyId, @BindBean Identifier identifier);

    /**
     * One policy's scope entries, unsorted.
     */
    @SqlQuery("select identifierType, identifierName from policyScope where policyId = :policyId")
    @RegisterBeanMapper(Identifier.class)
    List<Identifier> getPolicyScope (@Bind("policyId") String policyId);

    /**
     * Matches on the full key.
     */
    @SqlUpdate("delete from policyScope where policyId = :policyId and identifierType = :identifierType and identifierName = :identifierName")
    void removePolicyScope (@Bind("policyId") String policyId, @BindBean Identifier identifier);

    /**
     * Removes every scope entry of one policy.
     */
    @SqlUpdate("delete from policyScope where policyId = :policyId")
    void deletePolicyScope (@Bind("policyId") String policyId);

    /**
     * The key (policyId, permission) lets each permission appear once per policy.
     */
    @SqlUpdate("create table policyPermission (policyId varchar(128) not null, permission varchar(128) not null, PRIMARY KEY (policyId, permission))")
    void createPolicyPermissionTable();

    /**
     * PermissionWrapper is bound as a bean, so its permission property fills :permission.
     */
    @SqlUpdate("insert into policyPermission (policyId, permission) values (:policyId, :permission)")
    void addPolicyPermission (@Bind("policyId") String policyId, @BindBean PermissionWrapper permission);

    /**
     * Each stored permission string is mapped to a Permission value.
     */
    @SqlQuery("select permission from policyPermission where policyId = :policyId")
    List<Permission> getPolicyPermissions (@Bind("policyId") String policyId);

    /**
     * Matches on both key columns.
     */
    @SqlUpdate("delete from policyPermission where policyId = :policyId and permission = :permission")
    void removePolicyPermission (@Bind("policyId") String policyId, @BindBean PermissionWrapper permission);

    /**
     * Removes every permission of one policy.
     */
    @SqlUpdate("delete from policyPermission where policyId = :policyId")
    void deletePolicyPermissions (@Bind("policyId") String policyId);
    //endregion

    //region OfflineUser Table
    @UseDriverSqlLocator
    @Query.List({
            // One id and a details text column per offline user.
            @Query(type = SqlType.MSSQL, query = "create table offlineUser (id varchar(128) primary key not null, details nvarchar(max))"),
            @Query(type = SqlType.SQL_LITE, query = "create table offlineUser (id varchar(128) primary key not null, details TEXT)"),
            @Query(type = SqlType.POSTGRES, query = "create table offlineUser (id varchar(128) primary key not null, details TEXT)")
    })
    @SqlUpdate
    void createOfflineUsersTable();

    /**
     * Returns every offline user through OfflineUserMapper.
     */
    @SqlQuery("select id, details from offlineUser")
    @RegisterRowMapper(OfflineUserMapper.class)
    List<OfflineUser> getOfflineUsers();

    /**
     * Returns null when no offline user has the id.
     */
    @SqlQuery("select id, details from offlineUser where id = :id")
    @RegisterRowMapper(OfflineUserMapper.class)
    OfflineUser getOfflineUser(@Bind("id") String id);

    /**
     * A duplicate id fails.
     */
    @SqlUpdate("insert into offlineUser (id, details) values (:id, :details)")
    void addOfflineUser(@BindOfflineUser OfflineUser offlineUser);
	
	//Offline user
	@SqlUpdate("update offlineUser set details= :details where id = :id")
	public int updateOfflineUser(@BindOfflineUser OfflineUser offlineUser);

	//Settings queries
	@SqlQuery("select distinct username from userSettings")
	List<String> getUsernames();
	
	/**
	 * Reads the older userSettings layout, which has a quoted "key" column. It has to run before
	 * dropLegacySettingsTable, and it fails against the newer layout, which names that column
	 * settingKey.
	 */
	@SqlQuery("select username, category, \"key\", value from userSettings where username=:username")
	@RegisterRowMapper(UserSettingLineMapper.class)
	List<UserSettingLineModel> getLegacySettings(@Bind("username") String username);
	
	/**
	 * Drops userSettings, the same name the newer create statement uses. The new table cannot be
	 * created until this drop has run, since creating an existing table fails.
	 */
	@SqlUpdate("drop table userSettings")
	void dropLegacySettingsTable();
	
	//userSettings queries
	@UseDriverSqlLocator
	@Query.List({
	    // The key column is called settingKey, so unlike the settings table no quoting is needed.
	    // The key (username, category, settingKey) allows one value per key for each user.
	    @Query(type=SqlType.MSSQL, query="create table userSettings (username varchar(128), category varchar(128), settingKey varchar(128), value nvarchar(max), PRIMARY KEY (username, category, settingKey))"),
	    @Query(type=SqlType.SQL_LITE, query="create table userSettings (username varchar(128), category varchar(128), settingKey varchar(128), value TEXT, PRIMARY KEY (username, category, settingKey))"),
	    @Query(type=SqlType.POSTGRES, query="create table userSettings (username varchar(128), category varchar(128), settingKey varchar(128), value TEXT, PRIMARY KEY (username, category, settingKey))")
	})
	@SqlUpdate
	void createUserSettingsTable();
	
	/**
	 * One user's settings in the newer layout.
	 */
	@SqlQuery("select username, category, settingKey, value from userSettings where username=:username")
	@RegisterRowMapper(UserSettingLineMapper.class)
	List<UserSettingLineModel> getUserSettings(@Bind("username") String username);
	
	/**
	 * Every user's settings.
	 */
	@SqlQuery("select username, category, settingKey, value from userSettings")
	@RegisterRowMapper(UserSettingLineMapper.class)
	List<UserSettingLineModel> getUsersSettings();
	
	/**
	 * An overload of the global getCategorySettingKeyValue; the extra username argument sends it
	 * to userSettings. It returns null when absent.
	 */
	@SqlQuery("select value from userSettings where username=:username AND category = :category AND settingKey = :settingKey")
	String getCategorySettingKeyValue(@Bind("username") String username,
			@Bind("category") String category, @Bind("settingKey") String settingKey);
	
	/**
	 * An overload of the global addSetting that writes userSettings. A duplicate of the
	 * three-column key fails.
	 */
	@SqlUpdate("insert into userSettings (username, category, settingKey, value) values (:username, :category, :settingKey, :value)")
	void addSetting(@Bind("username") String username, @Bind("category") String category,
			@Bind("settingKey") String settingKey, @Bind("value") String value);
	
	/**
	 * Sent as one batch. A duplicate key in any element fails it.
	 */
	@SqlBatch("insert into userSettings (username, category, settingKey, value) values (:username, :category, :settingKey, :value)")
	void addUserSettings(@BindUserSettingLine List<UserSettingLineModel> settings);

	/**
	 * Returns 0 when the key is absent, so it cannot create a setting.
	 */
	@SqlUpdate("update userSettings set value = :value where username = :username AND category = :category AND settingKey = :settingKey")
	int updateSetting(@Bind("username") String username,
			@Bind("category") String category, @Bind("settingKey") String settingKey,
			@Bind("value") String value);

	/**
	 * Removes one key of one user.
	 */
	@SqlUpdate("delete from userSettings where username = :username and category = :category and settingKey = :settingKey")
	void deleteUserSetting(@Bind("username") String username, @Bind("category") String category,
			@Bind("settingKey") String settingKey);
	
	/**
	 * Removes one category of one user.
	 */
	@SqlUpdate("delete from userSettings where username = :username and category = :category")
	void deleteUserCategorySettings(@Bind("username") String username, @Bind("category") String category);

	/**
	 * Removes every setting of one user.
	 */
	@SqlUpdate("delete from userSettings where username = :username")
	void deleteAllUserSettings(@Bind("username") String username);

	//Library queries
	@UseDriverSqlLocator
	@Query.List({
	    // enabled is bit on MSSQL and boolean elsewhere.
	    @Query(type=SqlType.MSSQL, query="create table library (id varchar(128) primary key not null, name nvarchar(max), description nvarchar(max), enabled bit)"),
	    @Query(type=SqlType.SQL_LITE, query="create table library (id varchar(128) primary key not null, name TEXT, description TEXT, enabled boolean)"),
	    @Query(type=SqlType.POSTGRES, query="create table library (id varchar(128) primary key not null, name TEXT, description TEXT, enabled boolean)")
	})
	@SqlUpdate
	void createLibrariesTable();
	
	/**
	 * Returns the id or null. It throws when the library table does not exist.
	 */
	@SqlQuery("select id from library where id = :id")
	String testLibraryTable(@Bind("id") String id);
	
	/**
	 * The bean mapper fills WorkflowLibrary properties whose names match the four columns.
	 */
	@SqlQuery("select id, name, description, enabled from library")
	@RegisterBeanMapper(WorkflowLibrary.class)
	List<WorkflowLibrary> getLibraries();
	
	/**
	 * true returns enabled libraries and false disabled ones. NULL rows appear in neither.
	 */
	@SqlQuery("select id, name, description, enabled from library where enabled = :enabled")
	@RegisterBeanMapper(WorkflowLibrary.class)
	List<WorkflowLibrary> getLibraries(@Bind("enabled") boolean enabled);
	
	/**
	 * Returns null when no library has the id.
	 */
	@SqlQuery("select id, name, description, enabled from library where id = :libraryId")
	@RegisterBeanMapper(WorkflowLibrary.class)
	WorkflowLibrary getLibrary(@Bind("libraryId") String libraryId);
	
	/**
	 * Binds the bean's id, name, description and enabled getters.
	 */
	@SqlUpdate("insert into library (id, name, description, enabled) values (:id, :name, :description, :enabled)")
	void addLibrary(@BindBean WorkflowLibrary library);
	
	/**
	 * Each list element is bound as a bean in turn, and the whole list is sent as one batch.
	 */
	@SqlBatch("insert into library (id, name, description, enabled) values (:id, :name, :description, :enabled)")
	void addLibraries(@BindBean List<WorkflowLibrary> libraries);
	
	/**
	 * Returns nothing, so an unknown id passes unnoticed.
	 */
	@SqlUpdate("update library set name = :name, description = :description, enabled = :enabled where id = :id")
	void updateLibrary(@BindBean WorkflowLibrary library);
	
	/**
	 * Removes the library only. Workflows whose libraryId points at it stay in the workflow table.
	 */
	@SqlUpdate("delete from library where id = :id")
	void deleteLibrary(@Bind("id") String id);

	//Workflow queries
	@UseDriverSqlLocator
	@Query.List({
	    // libraryId links a workflow to its library. xml can be large, which is why some reads
	    // below leave it out.
	    @Query(type=SqlType.MSSQL, query="create table workflow (id varchar(128) primary key not null, name nvarchar(max), description nvarchar(max), libraryId varchar(128), enabled bit, xml nvarchar(max), allowedParameterValues nvarchar(max), data nvarchar(max))"),
	    @Query(type=SqlType.SQL_LITE, query="create table workflow (id varchar(128) primary key not null, name TEXT, description TEXT, libraryId varchar(128), enabled boolean, xml TEXT, allowedParameterValues TEXT, data TEXT)"),
	    @Query(type=SqlType.POSTGRES, query="create table workflow (id varchar(128) primary key not null, name TEXT, description TEXT, libraryId varchar(128), enabled boolean, xml TEXT, allowedParameterValues TEXT, data TEXT)")
	})
	@SqlUpdate
	void createLibraryWorkflowsTable();
	
	@UseDriverSqlLocator
	@Query.List({
	    // Adds allowedParameterValues with the dialect's text type.
	    @Query(type=SqlType.MSSQL, query="alter table workflow add allowedParameterValues nvarchar(max)"),
	    @Query(type=SqlType.SQL_LITE, query="alter table workflow add allowedParameterValues TEXT"),
	    @Query(type=SqlType.POSTGRES, query="alter table workflow add allowedParameterValues TEXT")
	})
	@SqlUpdate
	void updateWorkflow_72_1();
	
	@UseDriverSqlLocator
	@Query.List({
	    // Adds data with the dialect's text type.
	    @Query(type=SqlType.MSSQL, query="alter table workflow add data nvarchar(max)"),
	    @Query(type=SqlType.SQL_LITE, query="alter table workflow add data TEXT"),
	    @Query(type=SqlType.POSTGRES, query="alter table workflow add data TEXT")
	})
	@SqlUpdate
	void updateWorkflow_72_2();
	
	/**
	 * Returns the id or null. It throws when the workflow table does not exist.
	 */
	@SqlQuery("select id from workflow where id = :id")
	String testWorkflowTable(@Bind("id") String id);
	
	/**
	 * All workflow ids.
	 */
	@SqlQuery("select id from workflow")
	List<String> getWorkflowIds();
	
	/**
	 * Includes xml; null when no workflow has the id.
	 */
	@SqlQuery("select id, name, description, libraryId, enabled, xml, allowedParameterValues, data from workflow where id = :workflowId")
	@RegisterRowMapper(LibraryWorfklowMapper.class)
	Workflow getWorkflow(@Bind("workflowId") String workflowId);
	
	/**
	 * A duplicate id fails.
	 */
	@SqlUpdate("insert into workflow (id, name, description, libraryId, enabled, xml, allowedParameterValues, data) values (:id, :name, :description, :libraryId, :enabled, :xml, :allowedParameterValues, :data)")
	void addLibraryWorkflow(@BindLibraryWorkflow Workflow workflow);
	
	/**
	 * Sent as one batch with no chunk size.
	 */
	@SqlBatch("insert into workflow (id, name, description, libraryId, enabled, xml, allowedParameterValues, data) values (:id, :name, :description, :libraryId, :enabled, :xml, :allowedParameterValues, :data)")
	void addLibraryWorkflows(@BindLibraryWorkflow List<Workflow> workflows);
	
	/**
	 * Leaves out the xml column, so the result rows carry everything except the workflow body.
	 */
	@SqlQuery("select id, name, description, libraryId, enabled, allowedParameterValues, data from workflow where libraryId = :libraryId")
	@RegisterRowMapper(LibraryWorfklowMapper.class)
	List<Workflow> getWorkflowsNoXml(@Bind("libraryId") String libraryId);
	
	/**
	 * A null enabled matches nothing, because = NULL is never true.
	 */
	@SqlQuery("select id, name, description, libraryId, enabled, allowedParameterValues, data from workflow where libraryId = :libraryId AND enabled = :enabled")
	@RegisterRowMapper(LibraryWorfklowMapper.class)
	List<Workflow> getWorkflowsNoXml(@Bind("libraryId") String libraryId, @Bind("enabled") Boolean enabled);
	
	/**
	 * Every workflow with its xml.
	 */
	@SqlQuery("select id, name, description, libraryId, enabled, xml, allowedParameterValues, data from workflow")
	@RegisterRowMapper(LibraryWorfklowMapper.class)
	List<Workflow> getWorkflows();

	/**
	 * One library's workflows with xml.
	 */
	@SqlQuery("select id, name, description, libraryId, enabled, xml, allowedParameterValues, data from workflow where libraryId = :libraryId")
	@RegisterRowMapper(LibraryWorfklowMapper.class)
	List<Workflow> getWorkflows(@Bind("libraryId") String libraryId);

	/**
	 * A null enabled matches nothing, as in the xml-free overload.
	 */
	@SqlQuery("select id, name, description, libraryId, enabled, xml, allowedParameterValues, data from workflow where libraryId = :libraryId AND enabled = :enabled")
	@RegisterRowMapper(LibraryWorfklowMapper.class)
	List<Workflow> getWorkflows(@Bind("libraryId") String libraryId, @Bind("enabled") Boolean enabled);
	
	/**
	 * Can move a workflow to another library through libraryId. The void return hides an unknown
	 * id.
	 */
	@SqlUpdate("update workflow set name = :name, description = :description, libraryId = :libraryId, enabled = :enabled, xml = :xml, allowedParameterValues = :allowedParameterValues, data = :data where id = :id")
	void updateWorkflow(@BindLibraryWorkflow Workflow workflow);
	
	/**
	 * Removes the workflow only. deleteWorkflowHistory clears its history.
	 */
	@SqlUpdate("delete from workflow where id = :id")
	void deleteWorkflow(@Bind("id") String id);

	//Workflow history
	@UseDriverSqlLocator
	@Query.List({
	    // workflowId ties each history entry to a workflow.
	    @Query(type=SqlType.MSSQL, query="create table workflowHistory (id varchar(128) primary key not null, workflowId varchar(128), data nvarchar(max))"),
	    @Query(type=SqlType.SQL_LITE, query="create table workflowHistory (id varchar(128) primary key not null, workflowId varchar(128), data TEXT)"),
	    @Query(type=SqlType.POSTGRES, query="create table workflowHistory (id varchar(128) primary key not null, workflowId varchar(128), data TEXT)")
	})
	@SqlUpdate
	void createWorkflowHistory();

	/**
	 * Returns the id or null. It throws when the table does not exist.
	 */
	@SqlQuery("select id from workflowHistory where id = :id")
	String testWorkflowHistoryTable(@Bind("id") String id);
	
	/**
	 * Supports the three statements below that filter on workflowId.
	 */
	@SqlUpdate("create index workflowIdIndex ON workflowHistory (workflowId)")
	void createWorkflowIdIndex();
	
	/**
	 * History entry ids of one workflow, as a Set.
	 */
	@SqlQuery("select id from workflowHistory where workflowId = :workflowId")
	Set<String> getWorkflowHistoryAuditEventIds(@Bind("workflowId") String workflowId);
	
	/**
	 * Needs both ids to match, so an entry id paired with the wrong workflow returns null.
	 */
	@SqlQuery("select data from workflowHistory where id = :id AND workflowId = :workflowId")
	String getWorkflowHistoryData(@Bind("id") String id, @Bind("workflowId") String workflowId);
	
	/**
	 * Removes all of one workflow's history.
	 */
	@SqlUpdate("delete from workflowHistory where workflowId = :workflowId")
	void deleteWorkflowHistory(@Bind("workflowId") String workflowId);
	
	/**
	 * A duplicate id fails.
	 */
	@SqlUpdate("insert into workflowHistory (id, workflowId, data) values (:id, :workflowId, :data)")
	void addWorkflowHistory(@Bind("id") String id, @Bind("workflowId") String workflowId, @Bind("data") String data);
	
	//FileInfo queries
	@UseDriverSqlLocator
	@Query.List({
	    // datasetId, rootFileId, directory and addedDate are plain columns for filtering. fileInfo
	    // holds the rest.
	    @Query(type=SqlType.MSSQL, query="create table fileInfos (id varchar(128) primary key not null, datasetId varchar(128), rootFileId varchar(128), directory bit, addedDate bigint, fileInfo nvarchar(max))"),
	    @Query(type=SqlType.SQL_LITE, query="create table fileInfos (id varchar(128) primary key not null, datasetId varchar(128), rootFileId varchar(128), directory boolean, addedDate bigint, fileInfo TEXT)"),
	    @Query(type=SqlType.POSTGRES, query="create table fileInfos (id varchar(128) primary key not null, datasetId varchar(128), rootFileId varchar(128), directory boolean, addedDate bigint, fileInfo TEXT)")
	})
	@SqlUpdate
	void createFileInfosTable();
	
	/**
	 * Matches the root lookup, which filters on datasetId and on rootFileId being null.
	 */
	@SqlUpdate("create index fileInfosDatasetIdRootFileIdIndex ON fileInfos (datasetId, rootFileId)")
	void createFileInfosDatasetIdRootFileIdIndex();
	
	/**
	 * Returns the id or null. It throws when the table does not exist.
	 */
	@SqlQuery("select id from fileInfos where id = :id")
	String testFileInfosTable(@Bind("id") String id);
		
	@SqlQuery("select id from fileInfos where id = id")
	String getFileInfoIds();
	
	/**
	 * Root entries are the rows with a NULL rootFileId; every other row points at its root through
	 * rootFileId.
	 */
	@SqlQuery("select id, datasetId, rootFileId, directory, addedDate, fileInfo from fileInfos where datasetId = :datasetId and rootFileId is null")
	@RegisterRowMapper(FileInfoMapper.class)
	List<FileInfo> getDatasetRootFileInfos(@Bind("datasetId") String datasetId);

	/**
	 * Every file info of one dataset, roots and descendants alike.
	 */
	@SqlQuery("select id, datasetId, rootFileId, directory, addedDate, fileInfo from fileInfos where datasetId = :datasetId")
	@RegisterRowMapper(FileInfoMapper.class)
	List<FileInfo> getDatasetFileInfos(@Bind("datasetId") String datasetId);
	
	/**
	 * Every row of every dataset, unsorted.
	 */
	@SqlQuery("select id, datasetId, rootFileId, directory, addedDate, fileInfo from fileInfos")
	@RegisterRowMapper(FileInfoMapper.class)
	List<FileInfo> getFileInfosSqlite();

	/**
	 * Excludes directories, counting a NULL directory as a file, and applies each date bound only
	 * when it is not null. Both bounds are inclusive. For example, afterDate 10 and beforeDate
	 * null return files added at 10 or later. An empty datasetIds set throws.
	 */
	@UseDriverSqlLocator
	@Query.List({
	    // MSSQL compares the bit column with 0, while SQLite and Postgres use false.
	    @Query(type=SqlType.MSSQL, query="select id, datasetId, rootFileId, directory, addedDate, fileInfo from fileInfos where (datasetId in (<datasetIds>)) and (directory is null or directory = 0) and (:afterDate is null or addedDate >= :afterDate) and (:beforeDate is null or addedDate \\<= :beforeDate) order by addedDate"),
	    @Query(type=SqlType.SQL_LITE, query="select id, datasetId, rootFileId, directory, addedDate, fileInfo from fileInfos where (datasetId in (<datasetIds>)) and (directory is null or directory = false) and (:afterDate is null or addedDate >= :afterDate) and (:beforeDate is null or addedDate \\<= :beforeDate) order by addedDate"),
	    @Query(type=SqlType.POSTGRES, query="select id, datasetId, rootFileId, directory, addedDate, fileInfo from fileInfos where (datasetId in (<datasetIds>)) and (directory is null or directory = false) and (:afterDate is null or addedDate >= :afterDate) and (:beforeDate is null or addedDate \\<= :beforeDate) order by addedDate")
	})
	@SqlQuery
	@RegisterRowMapper(FileInfoMapper.class)
	List<FileInfo> getFileInfos(@BindList(value = "datasetIds", onEmpty = BindList.EmptyHandling.THROW) Set<String> datasetIds,
			@Bind("beforeDate") Long beforeDate, @Bind("afterDate") Long afterDate);
	
	/**
	 * Returns null when no file info has the id.
	 */
	@SqlQuery("select id, datasetId, rootFileId, directory, addedDate, fileInfo from fileInfos where id = :id")
	@RegisterRowMapper(FileInfoMapper.class)
	FileInfo getFileInfo(@Bind("id") String id);
	
	/**
	 * A duplicate id fails.
	 */
	@SqlUpdate("insert into fileInfos (id, datasetId, rootFileId, directory, addedDate, fileInfo) values (:id, :datasetId, :rootFileId, :directory, :addedDate, :fileInfo)")
	void addFileInfo(@BindFileInfo FileInfo fileInfo);
	
	/**
	 * Binds BatchFileInfoModel beans, not FileInfo, so the bean must expose all six named
	 * properties. It is sent in chunks of 10000.
	 */
	@SqlBatch("insert into fileInfos (id, datasetId, rootFileId, directory, addedDate, fileInfo) values (:id, :datasetId, :rootFileId, :directory, :addedDate, :fileInfo)")
	@BatchChunkSize(10000)
	void insertBatchedFileInfo(@BindBean List<BatchFileInfoModel> fileInfos);
	
	/**
	 * Changes addedDate and fileInfo only. datasetId, rootFileId and directory stay fixed.
	 */
	@SqlUpdate("update fileInfos set addedDate = :addedDate, fileInfo = :fileInfo where id = :id")
	int updateFileInfo(@BindFileInfo FileInfo fileInfo);
	
	/**
	 * Removes one row. Rows that use this id as their rootFileId remain.
	 */
	@SqlUpdate("delete from fileInfos where id = :id")
	void deleteFileInfo(@Bind("id") String id);
	
	/**
	 * Removes the rows pointing at this root, but not the root row itself, whose rootFileId is
	 * NULL.
	 */
	@SqlUpdate("delete from fileInfos where rootFileId = :rootFileId")
	void deleteFileInfosWithRootFileId(@Bind("rootFileId") String rootFileId);

	/**
	 * Removes every file info of one dataset.
	 */
	@SqlUpdate("delete from fileInfos where datasetId = :datasetId")
	void deleteDatasetFileInfos(@Bind("datasetId") String datasetId);
	
	/**
	 * Empties the table.
	 */
	@SqlUpdate("delete from fileInfos")
	void deleteAllFileInfos();
	
	//User Comments queries
	@UseDriverSqlLocator
	@Query.List({
	    // objectId lets comments attach to any object. createdDate orders them.
	    @Query(type=SqlType.MSSQL, query="create table userComments (id varchar(128) primary key not null, objectId varchar(128), userId varchar(128), createdDate bigint, userComment nvarchar(max))"),
	    @Query(type=SqlType.SQL_LITE, query="create table userComments (id varchar(128) primary key not null, objectId varchar(128), userId varchar(128), createdDate bigint, userComment TEXT)"),
	    @Query(type=SqlType.POSTGRES, query="create table userComments (id varchar(128) primary key not null, objectId varchar(128), userId varchar(128), createdDate bigint, userComment TEXT)")
	})
	@SqlUpdate
	void createUserCommentsTable();
	
	/**
	 * Supports the per-object reads and deletes.
	 */
	@SqlUpdate("create index userCommentsObjectIdIndex ON userComments (objectId)")
	void createUserCommentsObjectIdIndex();
	
	/**
	 * Returns the id or null. It throws when the table does not exist.
	 */
	@SqlQuery("select id from userComments where id = :id")
	String testUserCommentsTable(@Bind("id") String id);
	
	/**
	 * All comment ids.
	 */
	@SqlQuery("select id from userComments")
	List<String> getUserCommentIds();
	
	/**
	 * One object's comments, oldest first.
	 */
	@SqlQuery("select id, objectId, userId, createdDate, userComment from userComments where objectId = :objectId order by createdDate")
	@RegisterRowMapper(UserCommentMapper.class)
	List<UserComment> getUserComments(@Bind("objectId") String objectId);
	
	/**
	 * Matches comments whose createdDate equals the object's maximum. If two share that date, both
	 * match and only the first row returned is mapped. An object with no comments returns null.
	 */
	@SqlQuery("select id, objectId, userId, createdDate, userComment from userComments where objectId = :objectId and createdDate = (select max(createdDate) from userComments where objectId = :objectId)")
	@RegisterRowMapper(UserCommentMapper.class)
	UserComment getLatestUserComment(@Bind("objectId") String objectId);
	
	/**
	 * Returns null when no comment has the id.
	 */
	@SqlQuery("select id, objectId, userId, createdDate, userComment from userComments where id = :id")
	@RegisterRowMapper(UserCommentMapper.class)
	UserComment getUserComment(@Bind("id") String id);
	
	/**
	 * A duplicate id fails.
	 */
	@SqlUpdate("insert into userComments (id, objectId, userId, createdDate, userComment) values (:id, :objectId, :userId, :createdDate, :userComment)")
	void addUserComment(@BindUserComment UserComment userComment);
	
	/**
	 * Changes the text only and returns 0 for an unknown id.
	 */
	@SqlUpdate("update userComments set userComment = :userComment where id = :id")
	int updateUserComment(@BindUserComment UserComment userComment);

	/**
	 * Removes one comment.
	 */
	@SqlUpdate("delete from userComments where id = :id")
	void deleteUserComment(@Bind("id") String id);

	/**
	 * Removes every comment of one object.
	 */
	@SqlUpdate("delete from userComments where objectId = :objectId")
	void deleteObjectComments(@Bind("objectId") String objectId);

	//User Data Directory queries
	@UseDriverSqlLocator
	@Query.List({
	    // One id and a details text column per entry.
	    @Query(type=SqlType.MSSQL, query="create table userDataDir (id varchar(128) primary key not null, details nvarchar(max))"),
	    @Query(type=SqlType.SQL_LITE, query="create table userDataDir (id varchar(128) primary key not null, details TEXT)"),
	    @Query(type=SqlType.POSTGRES, query="create table userDataDir (id varchar(128) primary key not null, details TEXT)")
	})
	@SqlUpdate
	void createUserDataDirTable();
	
	/**
	 * Returns the id or null. It throws when the table does not exist.
	 */
	@SqlQuery("select id from userDataDir where id = :id")
	String testUserDataDirTable(@Bind("id") String id);
		
	/**
	 * Returns every entry through UserDataDirMapper.
	 */
	@SqlQuery("select id, details from userDataDir")
	@RegisterRowMapper(UserDataDirMapper.class)
	List<UserDataDir> getUserDataDirs();
		
	/**
	 * A duplicate id fails.
	 */
	@SqlUpdate("insert into userDataDir (id, details) values (:id, :details)")
	void addUserDataDir(@BindUserDataDir UserDataDir userDataDir);
	
	/**
	 * Returns 0 when no entry has the id.
	 */
	@SqlUpdate("update userDataDir set details = :details where id = :id")
	int updateUserDataDir(@BindUserDataDir UserDataDir userDataDir);
	
	/**
	 * Removes one entry.
	 */
	@SqlUpdate("delete from userDataDir where id = :id")
	void deleteUserDataDir(@Bind("id") String id);
}
