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

/**
 * Jdbi SQL Object interface: each method runs the statement in its annotation. Column names in the
 * SQL must match the binder and mapper names, so rename a column here and in every insert, update
 * and select together.
 */
public interface ApplicationDao {
    String EMPTY_LIST_SENTINEL = "__EMPTY_LIST_SENTINEL__";

    /**
     * Returns 1 whenever the connection can run a statement; any failure surfaces as an exception.
     */
    @SqlQuery("select 1")
    int checkConnection();

    //AUDIT
    @UseDriverSqlLocator
    @Query.List({
            // The driver picks one of these per-dialect statements at runtime. Keep all three
            // column lists in step, because the insert, update and select statements below use the
            // same names on every database.
            @Query(type = SqlType.MSSQL, query = "create table audit (id varchar(128) primary key not null, affectedId nvarchar(512) not null, date bigint, performedBy nvarchar(512), eventType nvarchar(max), details nvarchar(max), ipAddress nvarchar(512))"),
            @Query(type = SqlType.SQL_LITE, query = "create table audit (id varchar(128) primary key not null, affectedId varchar(512) not null, date bigint, performedBy TEXT, eventType TEXT, details TEXT, ipAddress TEXT)"),
            @Query(type = SqlType.POSTGRES, query = "create table audit (id varchar(128) primary key not null, affectedId varchar(512) not null, date bigint, performedBy TEXT, eventType TEXT, details TEXT, ipAddress TEXT)")
    })
    @SqlUpdate()
    void createAuditLogTable();

    /**
     * Returns null when no audit row has this id.
     */
    @SqlQuery("select id from audit where id = :id")
    String getId(@Bind("id")String id);

    @SqlUpdate("create index affectedIdIndex ON audit (affectedId)")
    void createAffectedIdIndex();

    @SqlUpdate("create index performedByIndex ON audit (performedBy)")
    void createPerformedByIndex();

    @SqlUpdate("create index auditDateIndex ON audit (date)")
    void createDateIndex();

    /**
     * id is the primary key, so a repeated id makes the insert fail.
     */
    @SqlUpdate("insert into audit (id, affectedId, date, performedBy, eventType, details, ipAddress) values (:id, :affectedId, :date, :performedBy, :eventType, :details, :ipAddress)")
    void addAuditEvent(@BindAuditEvent AuditEvent auditEvent);

    /**
     * Only details changes. The count is 0 when no audit row has this id.
     */
    @SqlUpdate("update audit set details = :details where id = :id")
    int updateAuditEventDetails(@BindAuditEvent AuditEvent auditEvent);

    /**
     * Events come back oldest first by date.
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
            // The primary key is (id, webhookId), so the same event id can appear once for each
            // webhook.
            @Query(type = SqlType.MSSQL, query = "create table webhookEvents (id varchar(128), webhookId varchar(128), data nvarchar(max), primary key (id, webhookId))"),
            @Query(type = SqlType.SQL_LITE, query = "create table webhookEvents (id varchar(128), webhookId varchar(128), data TEXT, primary key (id, webhookId))"),
            @Query(type = SqlType.POSTGRES, query = "create table webhookEvents (id varchar(128), webhookId varchar(128), data TEXT, primary key (id, webhookId))")
    })
    @SqlUpdate()
    void createWebhookEventTable();

    /**
     * Returned as a Set, so an id stored under several webhooks appears only once.
     */
    @SqlQuery("select id from webhookEvents")
    Set<String> getWebhookEventIds();

    @SqlQuery("select id, webhookId, data from webhookEvents")
    @RegisterRowMapper(WebhookEventMapper.class)
    List<WebhookEvent> getWebhookEvents();

    @SqlQuery("select id, webhookId, data from webhookEvents  where webhookId = :webhookId")
    @RegisterRowMapper(WebhookEventMapper.class)
    List<WebhookEvent> getWebhookEvents(@Bind("webhookId")String webhookId);

    /**
     * The filter is on id only, so under the composite key it can match one row per webhook. The
     * method returns only one of them, or null when nothing matches.
     */
    @SqlQuery("select id, webhookId, data from webhookEvents where id = :id")
    @RegisterRowMapper(WebhookEventMapper.class)
    WebhookEvent getWebhookEvent(@Bind("id")String id);

    @SqlUpdate("insert into webhookEvents (id, webhookId, data) values (:id, :webhookId, :data)")
    void addWebhookEvent(@BindWebhookEvent WebhookEvent webhookEvent);

    /**
     * Matches on id only, so every row with that id gets the new data, whatever its webhookId. The
     * returned count tells how many rows changed; 0 means no row has that id.
     */
    @SqlUpdate("update webhookEvents set data = :data where id = :id")
    int updateWebhookEvent(@BindWebhookEvent WebhookEvent webhookEvent);

    /**
     * Removes the id from every webhook, not just one.
     */
    @SqlUpdate("delete from webhookEvents where id = :id")
    void deleteWebhookEvent(@Bind("id")String id);

    @SqlUpdate("delete from webhookEvents where webhookId = :webhookId")
    void deleteWebhookEvents(@Bind("webhookId")String webhookId);

    //CLIENTS
    @UseDriverSqlLocator
    @Query.List({
            @Query(type = SqlType.MSSQL, query = "create table clients (id varchar(128) primary key not null, name nvarchar(max), description nvarchar(max), enabled bit, defaultResourcePoolId varchar(128), defaultExecutionProfileId varchar(128), reference nvarchar(max), allowedParameterValues nvarchar(max), requiredMetadataHeaders nvarchar(max), workflowParameters nvarchar(max))"),
            @Query(type = SqlType.SQL_LITE, query = "create table clients (id varchar(128) primary key not null, name TEXT, description TEXT, enabled boolean, defaultResourcePoolId varchar(128), defaultExecutionProfileId varchar(128), reference TEXT, allowedParameterValues TEXT, requiredMetadataHeaders TEXT, workflowParameters TEXT)"),
            @Query(type = SqlType.POSTGRES, query = "create table clients (id varchar(128) primary key not null, name TEXT, description TEXT, enabled boolean, defaultResourcePoolId varchar(128), defaultExecutionProfileId varchar(128), reference TEXT, allowedParameterValues TEXT, requiredMetadataHeaders TEXT, workflowParameters TEXT)")
    })
    @SqlUpdate()
    void createClientsTable();

    @SqlQuery("select id, name, description, enabled, defaultResourcePoolId, defaultExecutionProfileId, reference, allowedParameterValues, requiredMetadataHeaders, workflowParameters from clients")
    @RegisterRowMapper(ClientMapper.class)
    List<Client> getClients();

    /**
     * Returns null when no client has this id.
     */
    @SqlQuery("select id from clients where id = :id")
    String testClientsTable(@Bind("id")String id);

    @SqlQuery("select id from clients")
    List<String> getClientIds();


    //Add defaultResourcePoolId, defaultExecutionProfileId
    @SqlUpdate("alter table clients add defaultResourcePoolId varchar(128)")
    void updateClients_72_1();
    /**
     * Each migration is its own statement, so each can be run or fail on its own. The create
     * statement already has these columns, so running a migration against a freshly created table
     * fails because the column already exists.
     */
    @SqlUpdate("alter table clients add defaultExecutionProfileId varchar(128)")
    void updateClients_72_2();

    //Add additional fields to clients
    @UseDriverSqlLocator
    @Query.List({
            @Query(type = SqlType.MSSQL, query = "alter table clients add reference nvarchar(max)"),
            @Query(type = SqlType.SQL_LITE, query = "alter table clients add reference TEXT"),
            @Query(type = SqlType.POSTGRES, query = "alter table clients add reference TEXT")
    })
    @SqlUpdate
    void updateClients_72_3();
    @UseDriverSqlLocator
    @Query.List({
            @Query(type = SqlType.MSSQL, query = "alter table clients add allowedParameterValues nvarchar(max)"),
            @Query(type = SqlType.SQL_LITE, query = "alter table clients add allowedParameterValues TEXT"),
            @Query(type = SqlType.POSTGRES, query = "alter table clients add allowedParameterValues TEXT")
    })
    @SqlUpdate
    void updateClients_72_4();

    // add requiredMetadataHeaders field to clients
    @UseDriverSqlLocator
    @Query.List({
            @Query(type = SqlType.MSSQL, query = "alter table clients add requiredMetadataHeaders nvarchar(max)"),
            @Query(type = SqlType.SQL_LITE, query = "alter table clients add requiredMetadataHeaders TEXT"),
            @Query(type = SqlType.POSTGRES, query = "alter table clients add requiredMetadataHeaders TEXT")
    })
    @SqlUpdate
    void updateClients_72_5();

    // add workflowParameters
    @UseDriverSqlLocator
    @Query.List({
            @Query(type = SqlType.MSSQL, query = "alter table clients add workflowParameters nvarchar(max)"),
            @Query(type = SqlType.SQL_LITE, query = "alter table clients add workflowParameters TEXT"),
            @Query(type = SqlType.POSTGRES, query = "alter table clients add workflowParameters TEXT")
    })
    @SqlUpdate
    void updateClients_82_1();

    /**
     * The bound Java boolean is compared against a bit column on MSSQL and a boolean column
     * elsewhere.
     */
    @SqlQuery("select id, name, description, enabled, defaultResourcePoolId, defaultExecutionProfileId, reference, allowedParameterValues, requiredMetadataHeaders, workflowParameters from clients where enabled = :enabled")
    @RegisterRowMapper(ClientMapper.class)
    List<Client> getClients(@Bind("enabled")boolean enabled);

    /**
     * Returns null when no client has this id.
     */
    @SqlQuery("select id, name, description, enabled, defaultResourcePoolId, defaultExecutionProfileId, reference, allowedParameterValues, requiredMetadataHeaders, workflowParameters from clients where id = :clientId")
    @RegisterRowMapper(ClientMapper.class)
    Client getClient(@Bind("clientId")String clientId);

    @SqlUpdate("insert into clients (id, name, description, enabled, defaultResourcePoolId, defaultExecutionProfileId, reference, allowedParameterValues, requiredMetadataHeaders, workflowParameters) values (:id, :name, :description, :enabled, :defaultResourcePoolId, :defaultExecutionProfileId, :reference, :allowedParameterValues, :requiredMetadataHeaders, :workflowParameters)")
    void addClient(@BindClient Client client);

    /**
     * Runs the insert once per list element. An empty list inserts nothing, and a duplicate id
     * fails on the primary key.
     */
    @SqlBatch("insert into clients (id, name, description, enabled, defaultResourcePoolId, defaultExecutionProfileId, reference, allowedParameterValues, requiredMetadataHeaders, workflowParameters) values (:id, :name, :description, :enabled, :defaultResourcePoolId, :defaultExecutionProfileId, :reference, :allowedParameterValues, :requiredMetadataHeaders, :workflowParameters)")
    void addClients(@BindClient List<Client> clients);

    /**
     * Overwrites every column, so a null field on the client clears the stored value. There is no
     * row count, so an unknown id passes silently.
     */
    @SqlUpdate("update clients set name = :name, description = :description, enabled = :enabled, defaultResourcePoolId = :defaultResourcePoolId, defaultExecutionProfileId = :defaultExecutionProfileId, reference = :reference, allowedParameterValues = :allowedParameterValues, requiredMetadataHeaders = :requiredMetadataHeaders, workflowParameters =:workflowParameters where id = :id")
    void updateClient(@BindClient Client client);

    /**
     * Deletes only the client row. Its matters and its pool membership rows stay until they are
     * removed separately.
     */
    @SqlUpdate("delete from clients where id = :id")
    void deleteClient(@Bind("id")String id);

    //MATTERS
    @UseDriverSqlLocator
    @Query.List({
            @Query(type = SqlType.MSSQL, query = "create table matters (id varchar(128) primary key not null, name nvarchar(max), description nvarchar(max), clientId varchar(128), enabled bit, defaultResourcePoolId varchar(128), defaultExecutionProfileId varchar(128), reference nvarchar(max), synchronizeJobs bit, allowedParameterValues nvarchar(max), requiredMetadataHeaders nvarchar(max), workflowParameters nvarchar(max), datasetCounter int)"),
            @Query(type = SqlType.SQL_LITE, query ="create table matters (id varchar(128) primary key not null, name TEXT, description TEXT, clientId varchar(128), enabled boolean, defaultResourcePoolId varchar(128), defaultExecutionProfileId varchar(128), reference TEXT, synchronizeJobs boolean, allowedParameterValues TEXT, requiredMetadataHeaders TEXT, workflowParameters TEXT, datasetCounter int)"),
            @Query(type = SqlType.POSTGRES, query = "create table matters (id varchar(128) primary key not null, name TEXT, description TEXT, clientId varchar(128), enabled boolean, defaultResourcePoolId varchar(128), defaultExecutionProfileId varchar(128), reference TEXT, synchronizeJobs boolean, allowedParameterValues TEXT, requiredMetadataHeaders TEXT, workflowParameters TEXT, datasetCounter int)")
    })
    @SqlUpdate()
    void createMattersTable();

    //Add defaultResourcePoolId, defaultExecutionProfileId
    @SqlUpdate("alter table matters add defaultResourcePoolId varchar(128)")
    void updateMatters_72_1();
    @SqlUpdate("alter table matters add defaultExecutionProfileId varchar(128)")
    void updateMatters_72_2();

    //Add additional fields to matters
    @UseDriverSqlLocator
    @Query.List({
            @Query(type = SqlType.MSSQL, query = "alter table matters add reference nvarchar(max)"),
            @Query(type = SqlType.SQL_LITE, query = "alter table matters add reference TEXT"),
            @Query(type = SqlType.POSTGRES, query = "alter table matters add reference TEXT")
    })
    @SqlUpdate
    void updateMatters_72_3();
    /**
     * There is no per-dialect variant here, so every database gets the same column type text.
     */
    @SqlUpdate("alter table matters add synchronizeJobs bit")
    void updateMatters_72_4();
    @UseDriverSqlLocator
    @Query.List({
            @Query(type = SqlType.MSSQL, query = "alter table matters add allowedParameterValues nvarchar(max)"),
            @Query(type = SqlType.SQL_LITE, query = "alter table matters add allowedParameterValues TEXT"),
            @Query(type = SqlType.POSTGRES, query = "alter table matters add allowedParameterValues TEXT")
    })
    @SqlUpdate
    void updateMatters_72_5();

    @UseDriverSqlLocator
    @Query.List({
            // The three dialects share the same statement text; the list only keeps the lookup by
            // driver uniform.
            @Query(type = SqlType.MSSQL, query = "alter table matters add datasetCounter int"),
            @Query(type = SqlType.SQL_LITE, query = "alter table matters add datasetCounter int"),
            @Query(type = SqlType.POSTGRES, query = "alter table matters add datasetCounter int")
    })
    @SqlUpdate
    void updateMatters_72_6();

    // add requiredMetadataHeaders field to matters
    @UseDriverSqlLocator
    @Query.List({
            @Query(type = SqlType.MSSQL, query = "alter table matters add requiredMetadataHeaders nvarchar(max)"),
            @Query(type = SqlType.SQL_LITE, query = "alter table matters add requiredMetadataHeaders TEXT"),
            @Query(type = SqlType.POSTGRES, query = "alter table matters add requiredMetadataHeaders TEXT")
    })
    @SqlUpdate
    void updateMatters_72_7();

    // add workflowParameters
    @UseDriverSqlLocator
    @Query.List({
            @Query(type = SqlType.MSSQL, query = "alter table matters add workflowParameters nvarchar(max)"),
            @Query(type = SqlType.SQL_LITE, query = "alter table matters add workflowParameters TEXT"),
            @Query(type = SqlType.POSTGRES, query = "alter table matters add workflowParameters TEXT")
    })
    @SqlUpdate
    void updateMatters_82_1();


    /**
     * Returns null when no matter has this id.
     */
    @SqlQuery("select id from matters where id = :id")
    String testMattersTable(@Bind("id")String id);

    @SqlQuery("select id from matters")
    List<String> getMatterIds();

    @SqlQuery("select id, name, description, clientId, enabled, defaultResourcePoolId, defaultExecutionProfileId, reference, synchronizeJobs, allowedParameterValues, datasetCounter, requiredMetadataHeaders, workflowParameters from matters")
    @RegisterRowMapper(MatterMapper.class)
    List<Matter> getMatters();

    @SqlQuery("select id, name, description, clientId, enabled, defaultResourcePoolId, defaultExecutionProfileId, reference, synchronizeJobs, allowedParameterValues, datasetCounter, requiredMetadataHeaders, workflowParameters from matters where clientId = :clientId")
    @RegisterRowMapper(MatterMapper.class)
    List<Matter> getMatters(@Bind("clientId")String clientId);

    /**
     * enabled is a boxed Boolean. A null binds SQL NULL, and "enabled = NULL" matches no row, so
     * null returns an empty list, not all matters.
     */
    @SqlQuery("select id, name, description, clientId, enabled, defaultResourcePoolId, defaultExecutionProfileId, reference, synchronizeJobs, allowedParameterValues, datasetCounter, requiredMetadataHeaders, workflowParameters from matters where clientId = :clientId AND enabled = :enabled")
    @RegisterRowMapper(MatterMapper.class)
    List<Matter> getMatters(@Bind("clientId")String clientId, @Bind("enabled")Boolean enabled);

    /**
     * Returns null when no matter has this id.
     */
    @SqlQuery("select id, name, description, clientId, enabled, defaultResourcePoolId, defaultExecutionProfileId, reference, synchronizeJobs, allowedParameterValues, datasetCounter, requiredMetadataHeaders, workflowParameters from matters where id = :matterId")
    @RegisterRowMapper(MatterMapper.class)
    Matter getMatter(@Bind("matterId")String matterId);

    @SqlUpdate("insert into matters (id, name, description, clientId, enabled, defaultResourcePoolId, defaultExecutionProfileId, reference, synchronizeJobs, allowedParameterValues, datasetCounter, requiredMetadataHeaders, workflowParameters) values (:id, :name, :description, :clientId, :enabled, :defaultResourcePoolId, :defaultExecutionProfileId, :reference, :synchronizeJobs, :allowedParameterValues, :datasetCounter, :requiredMetadataHeaders, :workflowParameters)")
    void addMatter(@BindMatter Matter matter);

    /**
     * Runs the insert once per list element. An empty list inserts nothing, and a duplicate id
     * fails on the primary key.
     */
    @SqlBatch("insert into matters (id, name, description, clientId, enabled, defaultResourcePoolId, defaultExecutionProfileId, reference, synchronizeJobs, allowedParameterValues, datasetCounter, requiredMetadataHeaders, workflowParameters) values (:id, :name, :description, :clientId, :enabled, :defaultResourcePoolId, :defaultExecutionProfileId, :reference, :synchronizeJobs, :allowedParameterValues, :datasetCounter, :requiredMetadataHeaders, :workflowParameters)")
    void addMatters(@BindMatter List<Matter> matters);

    /**
     * Overwrites every column, including datasetCounter, with the values on the matter. A null
     * field clears the stored value, and an unknown id passes silently.
     */
    @SqlUpdate("update matters set name = :name, description = :description, clientId = :clientId, enabled = :enabled, defaultResourcePoolId = :defaultResourcePoolId, defaultExecutionProfileId = :defaultExecutionProfileId, reference = :reference, synchronizeJobs = :synchronizeJobs, allowedParameterValues = :allowedParameterValues, datasetCounter = :datasetCounter, requiredMetadataHeaders = :requiredMetadataHeaders, workflowParameters =:workflowParameters where id = :id")
    void updateMatter(@BindMatter Matter matter);

    /**
     * Deletes only the matter row.
     */
    @SqlUpdate("delete from matters where id = :matterId")
    void deleteMatter(@Bind("matterId")String matterId);

    //CLIENT POOLS
    @UseDriverSqlLocator
    @Query.List({
            @Query(type = SqlType.MSSQL, query = "create table clientPools (id varchar(128) primary key not null, name nvarchar(max), description nvarchar(max), allowedParameterValues nvarchar(max), requiredMetadataHeaders nvarchar(max), workflowParameters nvarchar(max))"),
            @Query(type = SqlType.SQL_LITE, query = "create table clientPools (id varchar(128) primary key not null, name TEXT, description TEXT, allowedParameterValues TEXT, requiredMetadataHeaders TEXT, workflowParameters TEXT)"),
            @Query(type = SqlType.POSTGRES, query = "create table clientPools (id varchar(128) primary key not null, name TEXT, description TEXT, allowedParameterValues TEXT, requiredMetadataHeaders TEXT, workflowParameters TEXT)")
    })
    @SqlUpdate()
    void createClientPoolsTable();

    // Add new fields
    @UseDriverSqlLocator
    @Query.List({
            @Query(type = SqlType.MSSQL, query = "alter table clientPools add allowedParameterValues nvarchar(max)"),
            @Query(type = SqlType.SQL_LITE, query = "alter table clientPools add allowedParameterValues TEXT"),
            @Query(type = SqlType.POSTGRES, query = "alter table clientPools add allowedParameterValues TEXT")
    })
    @SqlUpdate
    void updateClientPools_72_1();

    // add requiredMetadataHeaders field to client pools
    @UseDriverSqlLocator
    @Query.List({
            @Query(type = SqlType.MSSQL, query = "alter table clientPools add requiredMetadataHeaders nvarchar(max)"),
            @Query(type = SqlType.SQL_LITE, query = "alter table clientPools add requiredMetadataHeaders TEXT"),
            @Query(type = SqlType.POSTGRES, query = "alter table clientPools add requiredMetadataHeaders TEXT")
    })
    @SqlUpdate
    void updateClientPools_72_2();

    // add workflowParameters
    @UseDriverSqlLocator
    @Query.List({
            @Query(type = SqlType.MSSQL, query = "alter table clientPools add workflowParameters nvarchar(max)"),
            @Query(type = SqlType.SQL_LITE, query = "alter table clientPools add workflowParameters TEXT"),
            @Query(type = SqlType.POSTGRES, query = "alter table clientPools add workflowParameters TEXT")
    })
    @SqlUpdate
    void updateClientPools_82_1();

    /**
     * Returns null when no pool has this id.
     */
    @SqlQuery("select id from clientPools where id = :id")
    String testClientPoolsTable(@Bind("id")String id);

    @SqlQuery("select id from clientPools")
    List<String> getClientPoolsIds();

    @SqlQuery("select id, name, description, allowedParameterValues, requiredMetadataHeaders, workflowParameters from clientPools")
    @RegisterRowMapper(ClientPoolMapper.class)
    List<ClientPool> getClientPools();

    /**
     * Returns null when no pool has this id.
     */
    @SqlQuery("select id, name, description, allowedParameterValues, requiredMetadataHeaders, workflowParameters from clientPools where id = :id")
    @RegisterRowMapper(ClientPoolMapper.class)
    ClientPool getClientPool(@Bind("id")String id);

    @SqlUpdate("insert into clientPools (id, name, description, allowedParameterValues, requiredMetadataHeaders, workflowParameters) values (:id, :name, :description, :allowedParameterValues, :requiredMetadataHeaders, :workflowParameters)")
    void addClientPool(@BindClientPool ClientPool clientPool);

    /**
     * Overwrites every column. The returned count is 0 when no pool has this id.
     */
    @SqlUpdate("update clientPools set name = :name, description = :description, allowedParameterValues = :allowedParameterValues, requiredMetadataHeaders =:requiredMetadataHeaders, workflowParameters =:workflowParameters where id = :id")
    int updateClientPool(@BindClientPool ClientPool clientPool);

    /**
     * Deletes only the pool row. Its membership rows in clientPoolsClients stay until
     * deleteClientPoolClients runs.
     */
    @SqlUpdate("delete from clientPools where id = :id")
    void deleteClientPool(@Bind("id")String id);

    /**
     * Join table between pools and clients. The composite key rejects the same pair twice, and no
     * foreign key ties it to either table.
     */
    @SqlUpdate("create table clientPoolsClients (clientPoolId varchar(128), clientId varchar(128), primary key (clientPoolId, clientId))")
    void createClientPoolsClientsTable();

    @SqlUpdate("create index clientPoolsClientsIndex ON clientPoolsClients (clientPoolId, clientId)")
    void createClientPoolsClientsIndex();

    /**
     * Inserting a pair that already exists fails on the primary key.
     */
    @SqlUpdate("insert into clientPoolsClients (clientPoolId, clientId) values (:clientPoolId, :clientId)")
    void addClientPoolIdClientId(@Bind("clientPoolId")String clientPoolId, @Bind("clientId")String clientId);

    /**
     * Returns an empty set when the client belongs to no pool.
     */
    @SqlQuery("select clientPoolId from clientPoolsClients where clientId = :clientId")
    Set<String> getClientPoolIdsWithClientId(@Bind("clientId")String clientId);

    /**
     * Returns an empty set when the pool has no clients.
     */
    @SqlQuery("select clientId from clientPoolsClients where clientPoolId = :clientPoolId")
    Set<String> getClientIdsWithClientPoolId(@Bind("clientPoolId")String clientPoolId);


    /**
     * Clears every membership of one pool.
     */
    @SqlUpdate("delete from clientPoolsClients where clientPoolId = :clientPoolId ")
    void deleteClientPoolClients(@Bind("clientPoolId")String clientPoolId);

    /**
     * Clears one client from every pool it belongs to.
     */
    @SqlUpdate("delete from clientPoolsClients where clientId = :clientId ")
    void deleteClientPoolClient(@Bind("clientId")String clientId);
}
