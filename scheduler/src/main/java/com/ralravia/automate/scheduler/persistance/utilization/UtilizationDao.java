/*
 * Declares the JDBI SQL-object interface that stores the scheduler's utilization records, such as
 * jobs, sessions, operations, cases, legal holds and activity, in SQL Server, SQLite or
 * PostgreSQL. JDBI builds the implementation; each method runs the SQL in its annotation, binds
 * bean properties or named arguments to the :placeholders, and maps result columns back onto beans
 * by name. Each table follows one pattern: a create statement, a probe select whose success shows
 * the table exists, plain inserts (single and batched), updates that return affected-row counts,
 * an upsert, and full or filtered reads. Where the databases' syntax differs, a list gives one
 * statement per database and the one for the connected database type is run, while single-string
 * statements run unchanged on all three. No table declares a foreign key, so the ids that link
 * tables stay consistent only through what callers write, and deletes succeed in any order.
 */
package com.ralravia.automate.scheduler.persistance.utilization;

import static com.ralravia.automate.utils.general.SqlType.MSSQL;
import static com.ralravia.automate.utils.general.SqlType.POSTGRES;
import static com.ralravia.automate.utils.general.SqlType.SQL_LITE;

import com.ralravia.automate.utils.sql.Query;
import com.ralravia.automate.utils.sql.UseDriverSqlLocator;
import com.ralravia.automate.utils.utilization.Activity;
import com.ralravia.automate.utils.utilization.Client;
import com.ralravia.automate.utils.utilization.CollectionTarget;
import com.ralravia.automate.utils.utilization.CustodianActivity;
import com.ralravia.automate.utils.utilization.CustodianNotice;
import com.ralravia.automate.utils.utilization.DataRepository;
import com.ralravia.automate.utils.utilization.DataSet;
import com.ralravia.automate.utils.utilization.Engine;
import com.ralravia.automate.utils.utilization.ExecutionProfile;
import com.ralravia.automate.utils.utilization.Job;
import com.ralravia.automate.utils.utilization.LegalHold;
import com.ralravia.automate.utils.utilization.Library;
import com.ralravia.automate.utils.utilization.License;
import com.ralravia.automate.utils.utilization.Matter;
import com.ralravia.automate.utils.utilization.MimeType;
import com.ralravia.automate.utils.utilization.MimeTypeVolume;
import com.ralravia.automate.utils.utilization.Notice;
import com.ralravia.automate.utils.utilization.NuixCase;
import com.ralravia.automate.utils.utilization.NuixCaseStat;
import com.ralravia.automate.utils.utilization.Operation;
import com.ralravia.automate.utils.utilization.OperationSetting;
import com.ralravia.automate.utils.utilization.Organization;
import com.ralravia.automate.utils.utilization.Parameter;
import com.ralravia.automate.utils.utilization.RelativityWorkspace;
import com.ralravia.automate.utils.utilization.ResourcePool;
import com.ralravia.automate.utils.utilization.Server;
import com.ralravia.automate.utils.utilization.Session;
import com.ralravia.automate.utils.utilization.Transfer;
import com.ralravia.automate.utils.utilization.TransferVolume;
import com.ralravia.automate.utils.utilization.User;
import com.ralravia.automate.utils.utilization.Workflow;
import com.ralravia.automate.utils.utilization.consumption.ConsumptionEvent;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.jdbi.v3.sqlobject.config.RegisterBeanMapper;
import org.jdbi.v3.sqlobject.customizer.Bind;
import org.jdbi.v3.sqlobject.customizer.BindBean;
import org.jdbi.v3.sqlobject.statement.BatchChunkSize;
import org.jdbi.v3.sqlobject.statement.SqlBatch;
import org.jdbi.v3.sqlobject.statement.SqlQuery;
import org.jdbi.v3.sqlobject.statement.SqlUpdate;

/**
 * Each method must be annotated with one of {@link org.jdbi.v3.sqlobject.statement.SqlQuery},
 * {@link org.jdbi.v3.sqlobject.statement.SqlUpdate},
 * or {@link org.jdbi.v3.sqlobject.statement.SqlBatch} to indicate the
 * type of operation that will be performed.
 */
public interface UtilizationDao
{
    //Used to test db connectivity.
    @SqlQuery("select 1")
    int checkConnection();
    
    /**
     * Creates the organization table. The three variants differ only in column types: SQL Server
     * has no boolean type, so it uses bit, and it takes nvarchar(max) for unbounded Unicode names
     * where the others use text. Creating a table that already exists raises an error, so this
     * belongs after the probe query below has failed.
     */
    @UseDriverSqlLocator
    @Query.List(
        {
            // The upsert variants rely on organizationId being the primary key. PostgreSQL's ON
            // CONFLICT (organizationId) needs a unique constraint on exactly that column, and
            // SQLite's replace into finds the row to overwrite through it.
            @Query(type = MSSQL, query = "create table organizationV2 (organizationId varchar(128) primary key not null, organizationName nvarchar(max), organizationIsActive bit)"),
            @Query(type = SQL_LITE, query = "create table organizationV2 (organizationId varchar(128) primary key not null, organizationName text, organizationIsActive boolean)"),
            @Query(type = POSTGRES, query = "create table organizationV2 (organizationId varchar(128) primary key not null, organizationName text, organizationIsActive boolean)")
        }
    )
    @SqlUpdate
    void createOrganizationTable();

    //check that the table exists
    @SqlQuery("select organizationId from organizationV2 where organizationId=''")
    String getFirstOrganizationId();
    
    //add organization
    @SqlUpdate("insert into organizationV2 (organizationId, organizationName, organizationIsActive) values (:organizationId, :organizationName, :organizationIsActive)")
    void addOrganization(@BindBean Organization organization);
    
    /**
     * Changes only the name and active flag of the row whose id matches, and returns the
     * affected-row count: 1 for a stored id, 0 for an unknown one. A caller can therefore follow a
     * 0 with addOrganization. The id is matched but never rewritten.
     */
    @SqlUpdate("update organizationV2 set organizationName = :organizationName, organizationIsActive = :organizationIsActive  where organizationId = :organizationId")
    int updateOrganization(@BindBean Organization organization);
    
    /**
     * Inserts the organization, or overwrites the stored name and active flag when its id already
     * exists. It returns void, so unlike updateOrganization's count it does not report which
     * branch ran.
     */
    @UseDriverSqlLocator
    @Query.List(
        {
            // SQL Server has neither ON CONFLICT nor replace into, so an existence test chooses
            // between insert and update inside one statement text. Named parameters let
            // :organizationId appear three times, each bound from the same bean property.
            @Query(type = MSSQL, query = "IF NOT EXISTS (SELECT * FROM organizationV2 WHERE organizationId = :organizationId) insert into organizationV2 (organizationId, organizationName, organizationIsActive) values (:organizationId, :organizationName, :organizationIsActive) else update organizationV2 set organizationName = :organizationName, organizationIsActive = :organizationIsActive  where organizationId = :organizationId"),
            @Query(type = SQL_LITE, query = "replace into organizationV2 (organizationId, organizationName, organizationIsActive) values (:organizationId, :organizationName, :organizationIsActive)"),
            @Query(type = POSTGRES, query = "insert into organizationV2 (organizationId, organizationName, organizationIsActive) values (:organizationId, :organizationName, :organizationIsActive) ON CONFLICT (organizationId) DO UPDATE set organizationName = :organizationName, organizationIsActive = :organizationIsActive")
        }
    )
    @SqlUpdate
    void replaceOrganization(@BindBean Organization organization);
    
    /**
     * Reads every organization. The bean mapper pairs each selected column with the Organization
     * property of the same name, so the column list and the bean's property names must stay in
     * step.
     */
    @SqlQuery("select organizationId, organizationName, organizationIsActive from organizationV2")
    @RegisterBeanMapper(Organization.class)
    List<Organization> getOrganizations();
    
    /**
     * Here organizationId is a plain column without a foreign key. A license can therefore point
     * at an organization that was never stored, and deleting organizations leaves their licenses
     * in place.
     */
    @UseDriverSqlLocator
    @Query.List(
        {
            // The SQLite and PostgreSQL variants are identical. SQLite accepts boolean as a
            // declared type name and stores the flag with numeric affinity.
            @Query(type = MSSQL, query = "create table licenseV2 (licenseId varchar(128) primary key not null, organizationId varchar(128), licenseName nvarchar(max), licenseIsActive bit)"),
            @Query(type = SQL_LITE, query = "create table licenseV2 (licenseId varchar(128) primary key not null, organizationId varchar(128), licenseName text, licenseIsActive boolean)"),
            @Query(type = POSTGRES, query = "create table licenseV2 (licenseId varchar(128) primary key not null, organizationId varchar(128), licenseName text, licenseIsActive boolean)")
        }
    )
    @SqlUpdate
    void createLicenseTable();

    //check that the table exists
    @SqlQuery("select licenseId from licenseV2 where licenseId=''")
    String getFirstLicenseId();
    
    //add license
    @SqlUpdate("insert into licenseV2 (licenseId, organizationId, licenseName, licenseIsActive) values (:licenseId, :organizationId, :licenseName, :licenseIsActive)")
    void addLicense(@BindBean License license);
    
    /**
     * Updates the name and active flag only; organizationId keeps its stored value even when the
     * bean carries a different one. Returns 1 when licenseId matches a row and 0 otherwise.
     */
    @SqlUpdate("update licenseV2 set licenseName = :licenseName, licenseIsActive = :licenseIsActive where licenseId = :licenseId")
    int updateLicense(@BindBean License license);
    
    /**
     * For an existing licenseId the variants treat organizationId differently. SQL Server and
     * PostgreSQL update only the name and active flag and keep the stored organizationId. SQLite's
     * replace into deletes the old row and inserts the bean's values, organizationId included.
     */
    @UseDriverSqlLocator
    @Query.List(
        {
            @Query(type = MSSQL, query = "IF NOT EXISTS (SELECT * FROM licenseV2 WHERE licenseId = :licenseId) insert into licenseV2 (licenseId, organizationId, licenseName, licenseIsActive) values (:licenseId, :organizationId, :licenseName, :licenseIsActive) else update licenseV2 set licenseName = :licenseName, licenseIsActive = :licenseIsActive where licenseId = :licenseId"),
            @Query(type = SQL_LITE, query = "replace into licenseV2 (licenseId, organizationId, licenseName, licenseIsActive) values (:licenseId, :organizationId, :licenseName, :licenseIsActive)"),
            @Query(type = POSTGRES, query = "insert into licenseV2 (licenseId, organizationId, licenseName, licenseIsActive) values (:licenseId, :organizationId, :licenseName, :licenseIsActive) ON CONFLICT (licenseId) DO UPDATE set licenseName = :licenseName, licenseIsActive = :licenseIsActive")
        }
    )
    @SqlUpdate
    void replaceLicense(@BindBean License license);
    
    /**
     * Reads every license, active or not; filtering on licenseIsActive is left to whoever receives
     * the list.
     */
    @SqlQuery("select licenseId, organizationId, licenseName, licenseIsActive from licenseV2")
    @RegisterBeanMapper(License.class)
    List<License> getLicenses();
    
    /**
     * Creates the client table, keyed by clientId. matterV2 stores a clientId per matter without a
     * foreign key, so the link between the two tables rests only on the ids that callers write.
     */
    @UseDriverSqlLocator
    @Query.List(
        {
            @Query(type = MSSQL, query = "create table clientV2 (clientId varchar(128) primary key not null, clientName nvarchar(max), clientIsActive bit)"),
            @Query(type = SQL_LITE, query = "create table clientV2 (clientId varchar(128) primary key not null, clientName text, clientIsActive boolean)"),
            @Query(type = POSTGRES, query = "create table clientV2 (clientId varchar(128) primary key not null, clientName text, clientIsActive boolean)")
        }
    )
    @SqlUpdate
    void createClientTable();

    //check that the table exists
    @SqlQuery("select clientId from clientV2 where clientId=''")
    String getFirstClientId();
    
    //add client
    @SqlUpdate("insert into clientV2 (clientId, clientName, clientIsActive) values (:clientId, :clientName, :clientIsActive)")
    void addClient(@BindBean Client client);
    
    /**
     * Runs the insert once per Client as one JDBC batch, binding each element's properties in
     * turn. An id that is already stored, or repeated within the collection, violates the primary
     * key and raises a constraint error.
     */
    @SqlBatch("insert into clientV2 (clientId, clientName, clientIsActive) values (:clientId, :clientName, :clientIsActive)")
    void addClients(@BindBean Collection<Client> clients);
    
    /**
     * Returns 1 when clientId names a stored row and 0 otherwise. This statement never changes
     * clientId itself.
     */
    @SqlUpdate("update clientV2 set clientName = :clientName, clientIsActive = :clientIsActive where clientId = :clientId")
    int updateClient(@BindBean Client client);
    
    /**
     * Upserts one client. Every non-key column is written in all three variants, so they all end
     * in the same row state, including SQLite's delete-and-insert path.
     */
    @UseDriverSqlLocator
    @Query.List(
        {
            @Query(type = MSSQL, query = "IF NOT EXISTS (SELECT * FROM clientV2 WHERE clientId = :clientId) insert into clientV2 (clientId, clientName, clientIsActive) values (:clientId, :clientName, :clientIsActive) else update clientV2 set clientName = :clientName, clientIsActive = :clientIsActive where clientId = :clientId"),
            @Query(type = SQL_LITE, query = "replace into clientV2 (clientId, clientName, clientIsActive) values (:clientId, :clientName, :clientIsActive)"),
            @Query(type = POSTGRES, query = "insert into clientV2 (clientId, clientName, clientIsActive) values (:clientId, :clientName, :clientIsActive) ON CONFLICT (clientId) DO UPDATE set clientName = :clientName, clientIsActive = :clientIsActive")
        }
    )
    @SqlUpdate
    void replaceClient(@BindBean Client client);
    
    /**
     * Reads every client row into Client beans, matching columns to properties by name.
     */
    @SqlQuery("select clientId, clientName, clientIsActive from clientV2")
    @RegisterBeanMapper(Client.class)
    List<Client> getClients();
    
    /**
     * Returns the ids as a Set. Because clientId is the primary key, the set has exactly one entry
     * per stored row and no ids are merged away.
     */
    @SqlQuery("select clientId from clientV2")
    Set<String> getClientIds();
    
    /**
     * Deletes at most one row because clientId is the key; an unknown id deletes nothing and
     * raises no error. Matters that name this client keep their clientId, since no foreign key
     * ties the two tables.
     */
    @SqlUpdate("delete from clientV2 where clientId = :clientId")
    void deleteClient(@Bind("clientId") String clientId);
    
    /**
     * Creates the user table. Only SQL Server bounds the name, to nvarchar(512); the time zone is
     * varchar(128) everywhere.
     */
    @UseDriverSqlLocator
    @Query.List(
        {
            @Query(type = MSSQL, query = "create table userV2 (userId varchar(128) primary key not null, username nvarchar(512), userTimeZone varchar(128))"),
            @Query(type = SQL_LITE, query = "create table userV2 (userId varchar(128) primary key not null, userName TEXT, userTimeZone varchar(128))"),
            @Query(type = POSTGRES, query = "create table userV2 (userId varchar(128) primary key not null, userName TEXT, userTimeZone varchar(128))")
        }
    )
    @SqlUpdate
    void createUserTable();

    /**
     * Unlike the id probes, this one reads an actual value: the name from one row. It uses TOP 1
     * on SQL Server and LIMIT 1 on the others, because each syntax is rejected by the other
     * databases. With no order by, which row comes back is up to the database, and an empty table
     * yields no row at all.
     */
    @UseDriverSqlLocator
    @Query.List(
        {
            @Query(type = MSSQL, query = "select top 1 userName from userV2"),
            @Query(type = SQL_LITE, query = "select userName from userV2 LIMIT 1"),
            @Query(type = POSTGRES, query = "select userName from userV2 LIMIT 1")
        }
    )
    @SqlQuery
    String getFirstUserName();
    
    /**
     * Plain insert: a userId that is already present violates the primary key and fails.
     * replaceUser is the variant that accepts an existing id.
     */
    @SqlUpdate("insert into userV2 (userId, userName, userTimeZone) values (:userId, :userName, :userTimeZone)")
    void addUser(@BindBean User user);
    
    /**
     * Rewrites the name and time zone for the matching userId and returns the affected-row count,
     * which is 0 when the id is not stored.
     */
    @SqlUpdate("update userV2 set userName = :userName, userTimeZone = :userTimeZone where userId = :userId")
    int updateUser(@BindBean User user);
    
    /**
     * Upserts one user. The update branch sets both non-key columns, so all three variants leave
     * the same row behind.
     */
    @UseDriverSqlLocator
    @Query.List(
        {
            @Query(type = MSSQL, query = "IF NOT EXISTS (SELECT * FROM userV2 WHERE userId = :userId) insert into userV2 (userId, userName, userTimeZone) values (:userId, :userName, :userTimeZone) else update userV2 set userName = :userName, userTimeZone = :userTimeZone where userId = :userId"),
            @Query(type = SQL_LITE, query = "replace into userV2 (userId, userName, userTimeZone) values (:userId, :userName, :userTimeZone)"),
            @Query(type = POSTGRES, query = "insert into userV2 (userId, userName, userTimeZone) values (:userId, :userName, :userTimeZone) ON CONFLICT (userId) DO UPDATE set userName = :userName, userTimeZone = :userTimeZone")
        }
    )
    @SqlUpdate
    void replaceUser(@BindBean User user);
    
    /**
     * Reads every user, mapping userId, userName and userTimeZone onto User properties with the
     * same names.
     */
    @SqlQuery("select userId, userName, userTimeZone from userV2")
    @RegisterBeanMapper(User.class)
    List<User> getUsers();
    
    /**
     * Creates the data-set table with dataSetType already present, so running updateDataSetTable1
     * on a table made here fails with a duplicate-column error.
     */
    @UseDriverSqlLocator
    @Query.List(
        {
            // dataRepositoryId links a data set to dataRepositoryV2 and matterId links it to
            // matterV2, both by value only, with no constraint checking either.
            @Query(type = MSSQL, query = "create table dataSetV2 (dataSetId varchar(128) primary key not null, matterId varchar(128), dataRepositoryId varchar(128), dataSetName nvarchar(max), dataSetType varchar(128))"),
            @Query(type = SQL_LITE, query = "create table dataSetV2 (dataSetId varchar(128) primary key not null, matterId varchar(128), dataRepositoryId varchar(128), dataSetName text, dataSetType varchar(128))"),
            @Query(type = POSTGRES, query = "create table dataSetV2 (dataSetId varchar(128) primary key not null, matterId varchar(128), dataRepositoryId varchar(128), dataSetName text, dataSetType varchar(128))")
        }
    )
    @SqlUpdate
    void createDataSetTable();

    //check that the table exists
    @SqlQuery("select dataSetId from dataSetV2 where dataSetId=''")
    String getFirstDataSetId();
    
    //add dataset
    @SqlUpdate("insert into dataSetV2 (dataSetId, matterId, dataRepositoryId, dataSetName, dataSetType) values (:dataSetId, :matterId, :dataRepositoryId, :dataSetName, :dataSetType)")
    void addDataSet(@BindBean DataSet dataSet);
    
    /**
     * Reads every data set. matterId and dataRepositoryId come back as stored, with no join to
     * check that they exist in their own tables.
     */
    @SqlQuery("select dataSetId, matterId, dataRepositoryId, dataSetName, dataSetType from dataSetV2")
    @RegisterBeanMapper(DataSet.class)
    List<DataSet> getDataSets();

    /**
     * Adds dataSetType to a table that lacks it; existing rows read back with null in the new
     * column. The statement omits the COLUMN keyword because SQL Server rejects it, while SQLite
     * and PostgreSQL treat it as optional.
     */
    @SqlUpdate("alter table dataSetV2 add dataSetType varchar(128)")
    void updateDataSetTable1();
    
    /**
     * One statement serves all three databases, so only types they all accept appear. Volume and
     * file counts are bigint so that totals above 2,147,483,647, the int maximum, still fit.
     */
    @SqlUpdate("create table transferV2 (transferId varchar(128) primary key not null, activityKey varchar(128), dataSetId varchar(128), licenseId varchar(128), transferStartEpoch bigint, transferEndEpoch bigint, transferVolume bigint, filesCount bigint, transferSpeed float, transferType varchar(128))")
    void createTransferTable();
    
    //check that the table exists
    @SqlQuery("select transferId from transferV2 where transferId=''")
    String getFirstTransferId();
    
    /**
     * Adds activityKey to a transfer table that lacks it; rows already stored get null. Run
     * against a table from createTransferTable, which already holds the column, it raises a
     * duplicate-column error.
     */
    @SqlUpdate("alter table transferV2 add activityKey varchar(128)")
    void updateTransferTable1();
    
    //add transfer
    @SqlUpdate("insert into transferV2 (transferId, activityKey, dataSetId, licenseId, transferStartEpoch, transferEndEpoch, transferVolume, filesCount, transferSpeed, transferType) values (:transferId, :activityKey, :dataSetId, :licenseId, :transferStartEpoch, :transferEndEpoch, :transferVolume, :filesCount, :transferSpeed, :transferType)")
    void addTransfer(@BindBean Transfer transfer);
    
    /**
     * Reads every transfer with all ten columns, mapped by name onto Transfer.
     */
    @SqlQuery("select transferId, activityKey, dataSetId, licenseId, transferStartEpoch, transferEndEpoch, transferVolume, filesCount, transferSpeed, transferType from transferV2")
    @RegisterBeanMapper(Transfer.class)
    List<Transfer> getTransfers();
    
    /**
     * Both bounds are inclusive, and only the start epoch is tested. With afterDate 1000 and
     * beforeDate 2000, starts of 1000 and 2000 match and 2001 does not; a transfer that started at
     * 1500 still matches even if it ended at 5000. An afterDate above beforeDate returns an empty
     * list.
     */
    @SqlQuery("select transferId, activityKey, dataSetId, licenseId, transferStartEpoch, transferEndEpoch, transferVolume, filesCount, transferSpeed, transferType from transferV2 where transferStartEpoch >= :afterDate and transferStartEpoch <= :beforeDate")
    @RegisterBeanMapper(Transfer.class)
    List<Transfer> getTransfersWithDateRange(@Bind("afterDate") long afterDate, @Bind("beforeDate") long beforeDate);

    /**
     * The composite key (transferId, fileExtension) allows one row per extension per transfer, so
     * inserting the same pair twice fails. On SQL Server and PostgreSQL a primary key also makes
     * both columns NOT NULL, so each must be set.
     */
    @SqlUpdate("create table transferVolumeV2 (transferId varchar(128), fileExtension varchar(128), filesCount bigint, filesSize bigint, primary key (transferId, fileExtension))")
    void createTransferVolumeTable();

    //check that the table exists
    @SqlQuery("select transferId from transferVolumeV2 where transferId=''")
    String getFirstTransferVolumeId();

    //add transferVolume
    @SqlUpdate("insert into transferVolumeV2 (transferId, fileExtension, filesCount, filesSize) values (:transferId, :fileExtension, :filesCount, :filesSize)")
    void addTransferVolume(@BindBean TransferVolume transferVolume);

    /**
     * Batch insert of volume rows, one execution per element. This table has no upsert, so sending
     * rows whose (transferId, fileExtension) pair is already stored fails on the composite key.
     */
    @SqlBatch("insert into transferVolumeV2 (transferId, fileExtension, filesCount, filesSize) values (:transferId, :fileExtension, :filesCount, :filesSize)")
    void addTransferVolumes(@BindBean Collection<TransferVolume> transferVolumes);

    /**
     * Filters on the leading key column, returning one row per file extension of a single
     * transfer. An unknown transferId gives an empty list.
     */
    @SqlQuery("select transferId, fileExtension, filesCount, filesSize from transferVolumeV2 where transferId= :transferId")
    @RegisterBeanMapper(TransferVolume.class)
    List<TransferVolume> getTransferVolumes(@Bind("transferId") String transferId);

    /**
     * The unfiltered overload reads every volume row of every transfer.
     */
    @SqlQuery("select transferId, fileExtension, filesCount, filesSize from transferVolumeV2")
    @RegisterBeanMapper(TransferVolume.class)
    List<TransferVolume> getTransferVolumes();

    /**
     * Creates the data repository table. Names and locations are unbounded text, stored as
     * nvarchar(max) on SQL Server.
     */
    @UseDriverSqlLocator
    @Query.List(
        {
            @Query(type = MSSQL, query = "create table dataRepositoryV2 (dataRepositoryId varchar(128) primary key not null, dataRepositoryName nvarchar(max), dataRepositoryLocation nvarchar(max))"),
            @Query(type = SQL_LITE, query = "create table dataRepositoryV2 (dataRepositoryId varchar(128) primary key not null, dataRepositoryName text, dataRepositoryLocation text)"),
            @Query(type = POSTGRES, query = "create table dataRepositoryV2 (dataRepositoryId varchar(128) primary key not null, dataRepositoryName text, dataRepositoryLocation text)")
        }
    )
    @SqlUpdate
    void createDataRepositoryTable();

    //check that the table exists
    @SqlQuery("select dataRepositoryId from dataRepositoryV2 where dataRepositoryId=''")
    String getFirstDataRepositoryId();
    
    //add dataRepository
    @SqlUpdate("insert into dataRepositoryV2 (dataRepositoryId, dataRepositoryName, dataRepositoryLocation) values (:dataRepositoryId, :dataRepositoryName, :dataRepositoryLocation)")
    void addDataRepository(@BindBean DataRepository dataRepository);
    
    /**
     * Rewrites the name and location for the matching id and returns 0 when no repository has that
     * id.
     */
    @SqlUpdate("update dataRepositoryV2 set dataRepositoryName = :dataRepositoryName, dataRepositoryLocation = :dataRepositoryLocation where dataRepositoryId = :dataRepositoryId")
    int updateDataRepository(@BindBean DataRepository dataRepository);
    
    /**
     * Upserts a repository. The update branch covers both non-key columns, so every variant leaves
     * the same row.
     */
    @UseDriverSqlLocator
    @Query.List(
        {
            @Query(type = MSSQL, query = "IF NOT EXISTS (SELECT * FROM dataRepositoryV2 WHERE dataRepositoryId = :dataRepositoryId) insert into dataRepositoryV2 (dataRepositoryId, dataRepositoryName, dataRepositoryLocation) values (:dataRepositoryId, :dataRepositoryName, :dataRepositoryLocation) else update dataRepositoryV2 set dataRepositoryName = :dataRepositoryName, dataRepositoryLocation = :dataRepositoryLocation where dataRepositoryId = :dataRepositoryId"),
            @Query(type = SQL_LITE, query = "replace into dataRepositoryV2 (dataRepositoryId, dataRepositoryName, dataRepositoryLocation) values (:dataRepositoryId, :dataRepositoryName, :dataRepositoryLocation)"),
            @Query(type = POSTGRES, query = "insert into dataRepositoryV2 (dataRepositoryId, dataRepositoryName, dataRepositoryLocation) values (:dataRepositoryId, :dataRepositoryName, :dataRepositoryLocation) ON CONFLICT (dataRepositoryId) DO UPDATE set dataRepositoryName = :dataRepositoryName, dataRepositoryLocation = :dataRepositoryLocation")
        }
    )
    @SqlUpdate
    void replaceDataRepository(@BindBean DataRepository dataRepository);
    
    /**
     * Reads all repositories, mapped onto DataRepository by column name.
     */
    @SqlQuery("select dataRepositoryId, dataRepositoryName, dataRepositoryLocation from dataRepositoryV2")
    @RegisterBeanMapper(DataRepository.class)
    List<DataRepository> getDataRepositories();
    
    /**
     * Creates the engine table. serverId links an engine to a row in serverV2 by value only, and
     * no constraint checks it.
     */
    @UseDriverSqlLocator
    @Query.List(
        {
            @Query(type = MSSQL, query = "create table engineV2 (engineId varchar(128) primary key not null, serverId varchar(128), engineName nvarchar(max))"),
            @Query(type = SQL_LITE, query = "create table engineV2 (engineId varchar(128) primary key not null, serverId varchar(128), engineName text)"),
            @Query(type = POSTGRES, query = "create table engineV2 (engineId varchar(128) primary key not null, serverId varchar(128), engineName text)")
        }
    )
    @SqlUpdate
    void createEngineTable();

    //check that the table exists
    @SqlQuery("select engineId from engineV2 where engineId=''")
    String getFirstEngineId();
    
    //add engine
    @SqlUpdate("insert into engineV2 (engineId, serverId, engineName) values (:engineId, :serverId, :engineName)")
    void addEngine(@BindBean Engine engine);
    
    /**
     * Changes only engineName; serverId keeps its stored value even if the bean holds another.
     * Returns the affected-row count.
     */
    @SqlUpdate("update engineV2 set engineName = :engineName where engineId = :engineId")
    int updateEngine(@BindBean Engine engine);
    
    /**
     * For an existing engineId, SQL Server and PostgreSQL update only engineName and keep the
     * stored serverId. SQLite's replace into writes the bean's serverId as well.
     */
    @UseDriverSqlLocator
    @Query.List(
        {
            @Query(type = MSSQL, query = "IF NOT EXISTS (SELECT * FROM engineV2 WHERE engineId = :engineId) insert into engineV2 (engineId, serverId, engineName) values (:engineId, :serverId, :engineName) else update engineV2 set engineName = :engineName where engineId = :engineId"),
            @Query(type = SQL_LITE, query = "replace into engineV2 (engineId, serverId, engineName) values (:engineId, :serverId, :engineName)"),
            @Query(type = POSTGRES, query = "insert into engineV2 (engineId, serverId, engineName) values (:engineId, :serverId, :engineName) ON CONFLICT (engineId) DO UPDATE  set engineName = :engineName")
        }
    )
    @SqlUpdate
    void replaceEngine(@BindBean Engine engine);
    
    /**
     * Reads every engine together with its serverId.
     */
    @SqlQuery("select engineId, serverId, engineName from engineV2")
    @RegisterBeanMapper(Engine.class)
    List<Engine> getEngines();
    
    /**
     * Creates the execution profile table, which holds an id and an unbounded name.
     */
    @UseDriverSqlLocator
    @Query.List(
        {
            @Query(type = MSSQL, query = "create table executionProfileV2 (executionProfileId varchar(128) primary key not null, executionProfileName nvarchar(max))"),
            @Query(type = SQL_LITE, query = "create table executionProfileV2 (executionProfileId varchar(128) primary key not null, executionProfileName text)"),
            @Query(type = POSTGRES, query = "create table executionProfileV2 (executionProfileId varchar(128) primary key not null, executionProfileName text)")
        }
    )
    @SqlUpdate
    void createExecutionProfileTable();

    /**
     * Probe for the table: the select runs without error only when the table and its id column
     * exist. The caller learns from success or failure, not from the returned value.
     */
    @SqlQuery("select executionProfileId from executionProfileV2 where executionProfileId=''")
    String getFirstExecutionProfileId();
    
    //add executionProfile
    @SqlUpdate("insert into executionProfileV2 (executionProfileId, executionProfileName) values (:executionProfileId, :executionProfileName)")
    void addExecutionProfile(@BindBean ExecutionProfile executionProfile);
    
    /**
     * Rewrites the profile name for the matching id and returns 1, or 0 when the id is not stored.
     */
    @SqlUpdate("update executionProfileV2 set executionProfileName = :executionProfileName where executionProfileId = :executionProfileId")
    int updateExecutionProfile(@BindBean ExecutionProfile executionProfile);
    
    /**
     * Upserts one profile. With a single non-key column, all variants agree on the resulting row.
     */
    @UseDriverSqlLocator
    @Query.List(
        {
            @Query(type = MSSQL, query = "IF NOT EXISTS (SELECT * FROM executionProfileV2 WHERE executionProfileId = :executionProfileId) insert into executionProfileV2 (executionProfileId, executionProfileName) values (:executionProfileId, :executionProfileName) else update executionProfileV2 set executionProfileName = :executionProfileName where executionProfileId = :executionProfileId"),
            @Query(type = SQL_LITE, query = "replace into executionProfileV2 (executionProfileId, executionProfileName) values (:executionProfileId, :executionProfileName)"),
            @Query(type = POSTGRES, query = "insert into executionProfileV2 (executionProfileId, executionProfileName) values (:executionProfileId, :executionProfileName) ON CONFLICT (executionProfileId) DO UPDATE set executionProfileName = :executionProfileName")
        }
    )
    @SqlUpdate
    void replaceExecutionProfile(@BindBean ExecutionProfile executionProfile);
    
    /**
     * Reads every execution profile.
     */
    @SqlQuery("select executionProfileId, executionProfileName from executionProfileV2")
    @RegisterBeanMapper(ExecutionProfile.class)
    List<ExecutionProfile> getExecutionProfiles();
    
    /**
     * Creates the job table. The flags are bit on SQL Server and boolean elsewhere, and
     * jobPercentageComplete is a single-precision real. The link columns matterId, resourcePoolId,
     * executionProfileId, engineId and workflowId are unbounded text, while the keys they hold
     * values of are varchar(128).
     */
    @UseDriverSqlLocator
    @Query.List(
        {
            // SQL Server types the link ids as nvarchar(max) where the others use text; both hold
            // strings of any length.
            @Query(type = MSSQL, query = "create table jobV2 (jobId varchar(128) primary key not null, jobSubmissionEpoch bigint, jobStartEpoch bigint, jobEndEpoch bigint, jobExecutionState nvarchar(max), jobPercentageComplete real, jobHasErrors bit, jobHasWarnings bit, matterId nvarchar(max), resourcePoolId nvarchar(max), executionProfileId nvarchar(max), engineId nvarchar(max), workflowId nvarchar(max), jobName nvarchar(max), jobSubmittedByUserId varchar(128), jobModifiedByUserId varchar(128), jobPriority varchar(128), excludeMetrics bit)"),
            @Query(type = SQL_LITE, query = "create table jobV2 (jobId varchar(128) primary key not null, jobSubmissionEpoch bigint, jobStartEpoch bigint, jobEndEpoch bigint, jobExecutionState text, jobPercentageComplete real, jobHasErrors boolean, jobHasWarnings boolean, matterId text, resourcePoolId text, executionProfileId text, engineId text, workflowId text, jobName text, jobSubmittedByUserId varchar(128), jobModifiedByUserId varchar(128), jobPriority varchar(128), excludeMetrics boolean)"),
            @Query(type = POSTGRES, query = "create table jobV2 (jobId varchar(128) primary key not null, jobSubmissionEpoch bigint, jobStartEpoch bigint, jobEndEpoch bigint, jobExecutionState text, jobPercentageComplete real, jobHasErrors boolean, jobHasWarnings boolean, matterId text, resourcePoolId text, executionProfileId text, engineId text, workflowId text, jobName text, jobSubmittedByUserId varchar(128), jobModifiedByUserId varchar(128), jobPriority varchar(128), excludeMetrics boolean)")
        }
    )
    @SqlUpdate
    void createJobTable();

    //check that the table exists
    @SqlQuery("select jobId from jobV2 where jobId=''")
    String getFirstJobId();
    
    //add job
    @SqlUpdate("insert into jobV2 (jobId, jobSubmissionEpoch, jobStartEpoch, jobEndEpoch, jobExecutionState, jobPercentageComplete, jobHasErrors, jobHasWarnings, matterId, resourcePoolId, executionProfileId, engineId, workflowId, jobName, jobSubmittedByUserId, jobModifiedByUserId, jobPriority, excludeMetrics) values (:jobId, :jobSubmissionEpoch, :jobStartEpoch, :jobEndEpoch, :jobExecutionState, :jobPercentageComplete, :jobHasErrors, :jobHasWarnings, :matterId, :resourcePoolId, :executionProfileId, :engineId, :workflowId, :jobName, :jobSubmittedByUserId, :jobModifiedByUserId, :jobPriority, :excludeMetrics)")
    void addJob(@BindBean Job job);

    /**
     * Batch insert of jobs, one execution per element. Any jobId that is already stored, or
     * repeated in the collection, raises a primary-key violation.
     */
    @SqlBatch("insert into jobV2 (jobId, jobSubmissionEpoch, jobStartEpoch, jobEndEpoch, jobExecutionState, jobPercentageComplete, jobHasErrors, jobHasWarnings, matterId, resourcePoolId, executionProfileId, engineId, workflowId, jobName, jobSubmittedByUserId, jobModifiedByUserId, jobPriority, excludeMetrics) values (:jobId, :jobSubmissionEpoch, :jobStartEpoch, :jobEndEpoch, :jobExecutionState, :jobPercentageComplete, :jobHasErrors, :jobHasWarnings, :matterId, :resourcePoolId, :executionProfileId, :engineId, :workflowId, :jobName, :jobSubmittedByUserId, :jobModifiedByUserId, :jobPriority, :excludeMetrics)")
    void addJobs(@BindBean Collection<Job> jobs);
    
    /**
     * Upserts one job. On an existing id, all three variants overwrite every non-key column from
     * the bean, so the bean must carry the job's full state: a null property writes null over the
     * stored value.
     */
    @UseDriverSqlLocator
    @Query.List(
        {
            // In the SQL Server branch, the else part runs only when a row with this jobId is
            // found; the update then sets all seventeen non-key columns.
            @Query(type = MSSQL, query = "IF NOT EXISTS (SELECT * FROM jobV2 WHERE jobId = :jobId) insert into jobV2 (jobId, jobSubmissionEpoch, jobStartEpoch, jobEndEpoch, jobExecutionState, jobPercentageComplete, jobHasErrors, jobHasWarnings, matterId, resourcePoolId, executionProfileId, engineId, workflowId, jobName, jobSubmittedByUserId, jobModifiedByUserId, jobPriority, excludeMetrics) values (:jobId, :jobSubmissionEpoch, :jobStartEpoch, :jobEndEpoch, :jobExecutionState, :jobPercentageComplete, :jobHasErrors, :jobHasWarnings, :matterId, :resourcePoolId, :executionProfileId, :engineId, :workflowId, :jobName, :jobSubmittedByUserId, :jobModifiedByUserId, :jobPriority, :excludeMetrics) else update jobV2 set jobSubmissionEpoch = :jobSubmissionEpoch, jobStartEpoch = :jobStartEpoch, jobEndEpoch = :jobEndEpoch, jobExecutionState = :jobExecutionState, jobPercentageComplete = :jobPercentageComplete, jobHasErrors = :jobHasErrors, jobHasWarnings = :jobHasWarnings, matterId = :matterId, resourcePoolId = :resourcePoolId, executionProfileId = :executionProfileId, engineId = :engineId, workflowId = :workflowId, jobName = :jobName, jobSubmittedByUserId = :jobSubmittedByUserId, jobModifiedByUserId = :jobModifiedByUserId, jobPriority = :jobPriority, excludeMetrics = :excludeMetrics where jobId = :jobId"),
            @Query(type = SQL_LITE, query = "replace into jobV2 (jobId, jobSubmissionEpoch, jobStartEpoch, jobEndEpoch, jobExecutionState, jobPercentageComplete, jobHasErrors, jobHasWarnings, matterId, resourcePoolId, executionProfileId, engineId, workflowId, jobName, jobSubmittedByUserId, jobModifiedByUserId, jobPriority, excludeMetrics) values (:jobId, :jobSubmissionEpoch, :jobStartEpoch, :jobEndEpoch, :jobExecutionState, :jobPercentageComplete, :jobHasErrors, :jobHasWarnings, :matterId, :resourcePoolId, :executionProfileId, :engineId, :workflowId, :jobName, :jobSubmittedByUserId, :jobModifiedByUserId, :jobPriority, :excludeMetrics)"),
            @Query(type = POSTGRES, query = "insert into jobV2 (jobId, jobSubmissionEpoch, jobStartEpoch, jobEndEpoch, jobExecutionState, jobPercentageComplete, jobHasErrors, jobHasWarnings, matterId, resourcePoolId, executionProfileId, engineId, workflowId, jobName, jobSubmittedByUserId, jobModifiedByUserId, jobPriority, excludeMetrics) values (:jobId, :jobSubmissionEpoch, :jobStartEpoch, :jobEndEpoch, :jobExecutionState, :jobPercentageComplete, :jobHasErrors, :jobHasWarnings, :matterId, :resourcePoolId, :executionProfileId, :engineId, :workflowId, :jobName, :jobSubmittedByUserId, :jobModifiedByUserId, :jobPriority, :excludeMetrics) ON CONFLICT (jobId) DO UPDATE set jobSubmissionEpoch = :jobSubmissionEpoch, jobStartEpoch = :jobStartEpoch, jobEndEpoch = :jobEndEpoch, jobExecutionState = :jobExecutionState, jobPercentageComplete = :jobPercentageComplete, jobHasErrors = :jobHasErrors, jobHasWarnings = :jobHasWarnings, matterId = :matterId, resourcePoolId = :resourcePoolId, executionProfileId = :executionProfileId, engineId = :engineId, workflowId = :workflowId, jobName = :jobName, jobSubmittedByUserId = :jobSubmittedByUserId, jobModifiedByUserId = :jobModifiedByUserId, jobPriority = :jobPriority, excludeMetrics = :excludeMetrics")
        }
    )
    @SqlUpdate
    void replaceJob(@BindBean Job job);
    
    /**
     * Runs the same per-database upserts as replaceJob as a batch, one execution per Job in
     * collection order. An id that appears twice ends with the values of its later element.
     */
    @UseDriverSqlLocator
    @Query.List(
        {
            // In the batch form each element's statement runs with that element's bindings, so the
            // existence test is repeated for every job.
            @Query(type = MSSQL, query = "IF NOT EXISTS (SELECT * FROM jobV2 WHERE jobId = :jobId) insert into jobV2 (jobId, jobSubmissionEpoch, jobStartEpoch, jobEndEpoch, jobExecutionState, jobPercentageComplete, jobHasErrors, jobHasWarnings, matterId, resourcePoolId, executionProfileId, engineId, workflowId, jobName, jobSubmittedByUserId, jobModifiedByUserId, jobPriority, excludeMetrics) values (:jobId, :jobSubmissionEpoch, :jobStartEpoch, :jobEndEpoch, :jobExecutionState, :jobPercentageComplete, :jobHasErrors, :jobHasWarnings, :matterId, :resourcePoolId, :executionProfileId, :engineId, :workflowId, :jobName, :jobSubmittedByUserId, :jobModifiedByUserId, :jobPriority, :excludeMetrics) else update jobV2 set jobSubmissionEpoch = :jobSubmissionEpoch, jobStartEpoch = :jobStartEpoch, jobEndEpoch = :jobEndEpoch, jobExecutionState = :jobExecutionState, jobPercentageComplete = :jobPercentageComplete, jobHasErrors = :jobHasErrors, jobHasWarnings = :jobHasWarnings, matterId = :matterId, resourcePoolId = :resourcePoolId, executionProfileId = :executionProfileId, engineId = :engineId, workflowId = :workflowId, jobName = :jobName, jobSubmittedByUserId = :jobSubmittedByUserId, jobModifiedByUserId = :jobModifiedByUserId, jobPriority = :jobPriority, excludeMetrics = :excludeMetrics where jobId = :jobId"),
            @Query(type = SQL_LITE, query = "replace into jobV2 (jobId, jobSubmissionEpoch, jobStartEpoch, jobEndEpoch, jobExecutionState, jobPercentageComplete, jobHasErrors, jobHasWarnings, matterId, resourcePoolId, executionProfileId, engineId, workflowId, jobName, jobSubmittedByUserId, jobModifiedByUserId, jobPriority, excludeMetrics) values (:jobId, :jobSubmissionEpoch, :jobStartEpoch, :jobEndEpoch, :jobExecutionState, :jobPercentageComplete, :jobHasErrors, :jobHasWarnings, :matterId, :resourcePoolId, :executionProfileId, :engineId, :workflowId, :jobName, :jobSubmittedByUserId, :jobModifiedByUserId, :jobPriority, :excludeMetrics)"),
            @Query(type = POSTGRES, query = "insert into jobV2 (jobId, jobSubmissionEpoch, jobStartEpoch, jobEndEpoch, jobExecutionState, jobPercentageComplete, jobHasErrors, jobHasWarnings, matterId, resourcePoolId, executionProfileId, engineId, workflowId, jobName, jobSubmittedByUserId, jobModifiedByUserId, jobPriority, excludeMetrics) values (:jobId, :jobSubmissionEpoch, :jobStartEpoch, :jobEndEpoch, :jobExecutionState, :jobPercentageComplete, :jobHasErrors, :jobHasWarnings, :matterId, :resourcePoolId, :executionProfileId, :engineId, :workflowId, :jobName, :jobSubmittedByUserId, :jobModifiedByUserId, :jobPriority, :excludeMetrics) ON CONFLICT (jobId) DO UPDATE set jobSubmissionEpoch = :jobSubmissionEpoch, jobStartEpoch = :jobStartEpoch, jobEndEpoch = :jobEndEpoch, jobExecutionState = :jobExecutionState, jobPercentageComplete = :jobPercentageComplete, jobHasErrors = :jobHasErrors, jobHasWarnings = :jobHasWarnings, matterId = :matterId, resourcePoolId = :resourcePoolId, executionProfileId = :executionProfileId, engineId = :engineId, workflowId = :workflowId, jobName = :jobName, jobSubmittedByUserId = :jobSubmittedByUserId, jobModifiedByUserId = :jobModifiedByUserId, jobPriority = :jobPriority, excludeMetrics = :excludeMetrics")
        }
    )
    @SqlBatch
    void replaceJobs(@BindBean Collection<Job> jobs);
    
    /**
     * Full-row update by jobId that returns the affected-row count: 1 when the job is stored, 0
     * when it is not. Nothing is inserted in the 0 case.
     */
    @SqlUpdate("update jobV2 set jobSubmissionEpoch = :jobSubmissionEpoch, jobStartEpoch = :jobStartEpoch, jobEndEpoch = :jobEndEpoch, jobExecutionState = :jobExecutionState, jobPercentageComplete = :jobPercentageComplete, jobHasErrors = :jobHasErrors, jobHasWarnings = :jobHasWarnings, matterId = :matterId, resourcePoolId = :resourcePoolId, executionProfileId = :executionProfileId, engineId = :engineId, workflowId = :workflowId, jobName = :jobName, jobSubmittedByUserId = :jobSubmittedByUserId, jobModifiedByUserId = :jobModifiedByUserId, jobPriority = :jobPriority, excludeMetrics = :excludeMetrics where jobId = :jobId")
    int updateJob(@BindBean Job job);

    /**
     * Batched full-row updates. The array has one entry per element, in order, holding the
     * driver's count for that update. With three jobs of which only the second is stored, a driver
     * that reports counts gives [0, 1, 0].
     */
    @SqlBatch("update jobV2 set jobSubmissionEpoch = :jobSubmissionEpoch, jobStartEpoch = :jobStartEpoch, jobEndEpoch = :jobEndEpoch, jobExecutionState = :jobExecutionState, jobPercentageComplete = :jobPercentageComplete, jobHasErrors = :jobHasErrors, jobHasWarnings = :jobHasWarnings, matterId = :matterId, resourcePoolId = :resourcePoolId, executionProfileId = :executionProfileId, engineId = :engineId, workflowId = :workflowId, jobName = :jobName, jobSubmittedByUserId = :jobSubmittedByUserId, jobModifiedByUserId = :jobModifiedByUserId, jobPriority = :jobPriority, excludeMetrics = :excludeMetrics where jobId = :jobId")
    int[] updateJobs(@BindBean Collection<Job> jobs);

    /**
     * Sets only the excludeMetrics flag and leaves every other job column untouched. Returns 0
     * when jobId matches no row.
     */
    @SqlUpdate("update jobV2 set excludeMetrics = :excludeMetrics where jobId = :jobId")
    int updateJobExcludeMetrics(@Bind("jobId") String jobId, @Bind("excludeMetrics") boolean excludeMetrics);
    
    /**
     * Reads every job, with all eighteen columns mapped onto Job.
     */
    @SqlQuery("select jobId, jobSubmissionEpoch, jobStartEpoch, jobEndEpoch, jobExecutionState, jobPercentageComplete, jobHasErrors, jobHasWarnings, matterId, resourcePoolId, executionProfileId, engineId, workflowId, jobName, jobSubmittedByUserId, jobModifiedByUserId, jobPriority, excludeMetrics from jobV2")
    @RegisterBeanMapper(Job.class)
    List<Job> getJobs();

    /**
     * Selects jobs by submission epoch, with both bounds inclusive: afterDate 100 and beforeDate
     * 200 include jobs submitted at 100 and at 200. Jobs with a null submission epoch never match,
     * since SQL comparisons with null are never true.
     */
    @SqlQuery("select jobId, jobSubmissionEpoch, jobStartEpoch, jobEndEpoch, jobExecutionState, jobPercentageComplete, jobHasErrors, jobHasWarnings, matterId, resourcePoolId, executionProfileId, engineId, workflowId, jobName, jobSubmittedByUserId, jobModifiedByUserId, jobPriority, excludeMetrics from jobV2 where jobSubmissionEpoch >= :afterDate and jobSubmissionEpoch <= :beforeDate")
    @RegisterBeanMapper(Job.class)
    List<Job> getJobsWithDateRange(@Bind("afterDate") long afterDate, @Bind("beforeDate") long beforeDate);

    /**
     * Looks up one job by its key. When no row matches, the method returns null rather than
     * throwing.
     */
    @SqlQuery("select jobId, jobSubmissionEpoch, jobStartEpoch, jobEndEpoch, jobExecutionState, jobPercentageComplete, jobHasErrors, jobHasWarnings, matterId, resourcePoolId, executionProfileId, engineId, workflowId, jobName, jobSubmittedByUserId, jobModifiedByUserId, jobPriority, excludeMetrics from jobV2 where jobId = :jobId")
    @RegisterBeanMapper(Job.class)
    Job getJob(@Bind("jobId") String jobId);

    /**
     * Returns all job ids as a Set, with one entry per row because jobId is the key.
     */
    @SqlQuery("select jobId from jobV2")
    Set<String> getJobIds();
    
    /**
     * Creates the collection table. collectionType and matterId are bounded to varchar(128), while
     * state and name are unbounded.
     */
    @UseDriverSqlLocator
    @Query.List(
        {
            @Query(type = MSSQL, query = "create table collectionV2 (collectionId varchar(128) primary key not null, collectionSubmissionEpoch bigint, collectionStartEpoch bigint, collectionEndEpoch bigint, collectionState nvarchar(max), collectionPercentageComplete real, collectionHasErrors bit, collectionHasWarnings bit, matterId varchar(128), collectionName nvarchar(max), collectionSubmittedByUserId varchar(128), collectionType varchar(128))"),
            @Query(type = SQL_LITE, query = "create table collectionV2 (collectionId varchar(128) primary key not null, collectionSubmissionEpoch bigint, collectionStartEpoch bigint, collectionEndEpoch bigint, collectionState text, collectionPercentageComplete real, collectionHasErrors boolean, collectionHasWarnings boolean, matterId varchar(128), collectionName text, collectionSubmittedByUserId varchar(128), collectionType varchar(128))"),
            @Query(type = POSTGRES, query = "create table collectionV2 (collectionId varchar(128) primary key not null, collectionSubmissionEpoch bigint, collectionStartEpoch bigint, collectionEndEpoch bigint, collectionState text, collectionPercentageComplete real, collectionHasErrors boolean, collectionHasWarnings boolean, matterId varchar(128), collectionName text, collectionSubmittedByUserId varchar(128), collectionType varchar(128))")
        }
    )
    @SqlUpdate
    void createCollectionTable();

    /**
     * Table probe: success, not the returned value, shows that collectionV2 and its id column
     * exist.
     */
    @SqlQuery("select collectionId from collectionV2 where collectionId=''")
    String getFirstCollectionId();

    /**
     * The bean type is written with its package because the simple name Collection already refers
     * to java.util.Collection, which is imported for the batch parameters elsewhere in this
     * interface.
     */
    @SqlUpdate("insert into collectionV2 (collectionId, collectionSubmissionEpoch, collectionStartEpoch, collectionEndEpoch, collectionState, collectionPercentageComplete, collectionHasErrors, collectionHasWarnings, matterId, collectionName, collectionSubmittedByUserId, collectionType) values (:collectionId, :collectionSubmissionEpoch, :collectionStartEpoch, :collectionEndEpoch, :collectionState, :collectionPercentageComplete, :collectionHasErrors, :collectionHasWarnings, :matterId, :collectionName, :collectionSubmittedByUserId, :collectionType)")
    void addCollection(@BindBean com.ralravia.automate.utils.utilization.Collection collection);    

    /**
     * Full update of every non-key column for the matching collectionId. Returns 0 when no row
     * matches.
     */
    @SqlUpdate("update collectionV2 set collectionSubmissionEpoch = :collectionSubmissionEpoch, collectionStartEpoch = :collectionStartEpoch, collectionEndEpoch = :collectionEndEpoch, collectionState = :collectionState, collectionPercentageComplete = :collectionPercentageComplete, collectionHasErrors = :collectionHasErrors, collectionHasWarnings = :collectionHasWarnings, matterId = :matterId, collectionName = :collectionName, collectionSubmittedByUserId = :collectionSubmittedByUserId, collectionType = :collectionType where collectionId = :collectionId")
    int updateCollection(@BindBean com.ralravia.automate.utils.utilization.Collection collection);

    /**
     * Upserts a collection. Every non-key column is written in all variants, so the bean must hold
     * the collection's complete state.
     */
    @UseDriverSqlLocator
    @Query.List(
        {
            @Query(type = MSSQL, query = "IF NOT EXISTS (SELECT * FROM collectionV2 WHERE collectionId = :collectionId) insert into collectionV2 (collectionId, collectionSubmissionEpoch, collectionStartEpoch, collectionEndEpoch, collectionState, collectionPercentageComplete, collectionHasErrors, collectionHasWarnings, matterId, collectionName, collectionSubmittedByUserId, collectionType) values (:collectionId, :collectionSubmissionEpoch, :collectionStartEpoch, :collectionEndEpoch, :collectionState, :collectionPercentageComplete, :collectionHasErrors, :collectionHasWarnings, :matterId, :collectionName, :collectionSubmittedByUserId, :collectionType) else update collectionV2 set collectionSubmissionEpoch = :collectionSubmissionEpoch, collectionStartEpoch = :collectionStartEpoch, collectionEndEpoch = :collectionEndEpoch, collectionState = :collectionState, collectionPercentageComplete = :collectionPercentageComplete, collectionHasErrors = :collectionHasErrors, collectionHasWarnings = :collectionHasWarnings, matterId = :matterId, collectionName = :collectionName, collectionSubmittedByUserId = :collectionSubmittedByUserId, collectionType = :collectionType where collectionId = :collectionId"),
            @Query(type = SQL_LITE, query = "replace into collectionV2 (collectionId, collectionSubmissionEpoch, collectionStartEpoch, collectionEndEpoch, collectionState, collectionPercentageComplete, collectionHasErrors, collectionHasWarnings, matterId, collectionName, collectionSubmittedByUserId, collectionType) values (:collectionId, :collectionSubmissionEpoch, :collectionStartEpoch, :collectionEndEpoch, :collectionState, :collectionPercentageComplete, :collectionHasErrors, :collectionHasWarnings, :matterId, :collectionName, :collectionSubmittedByUserId, :collectionType)"),
            @Query(type = POSTGRES, query = "insert into collectionV2 (collectionId, collectionSubmissionEpoch, collectionStartEpoch, collectionEndEpoch, collectionState, collectionPercentageComplete, collectionHasErrors, collectionHasWarnings, matterId, collectionName, collectionSubmittedByUserId, collectionType) values (:collectionId, :collectionSubmissionEpoch, :collectionStartEpoch, :collectionEndEpoch, :collectionState, :collectionPercentageComplete, :collectionHasErrors, :collectionHasWarnings, :matterId, :collectionName, :collectionSubmittedByUserId, :collectionType) ON CONFLICT (collectionId) DO UPDATE set collectionSubmissionEpoch = :collectionSubmissionEpoch, collectionStartEpoch = :collectionStartEpoch, collectionEndEpoch = :collectionEndEpoch, collectionState = :collectionState, collectionPercentageComplete = :collectionPercentageComplete, collectionHasErrors = :collectionHasErrors, collectionHasWarnings = :collectionHasWarnings, matterId = :matterId, collectionName = :collectionName, collectionSubmittedByUserId = :collectionSubmittedByUserId, collectionType = :collectionType")
        }
    )
    @SqlUpdate
    void replaceCollection(@BindBean com.ralravia.automate.utils.utilization.Collection collection);

    /**
     * Reads every collection, mapped onto the project's Collection bean.
     */
    @SqlQuery("select collectionId, collectionSubmissionEpoch, collectionStartEpoch, collectionEndEpoch, collectionState, collectionPercentageComplete, collectionHasErrors, collectionHasWarnings, matterId, collectionName, collectionSubmittedByUserId, collectionType from collectionV2")
    @RegisterBeanMapper(com.ralravia.automate.utils.utilization.Collection.class)
    List<com.ralravia.automate.utils.utilization.Collection> getCollections();

    /**
     * Filters on submission epoch with inclusive bounds, as the job range query does; a null
     * submission epoch never matches.
     */
    @SqlQuery("select collectionId, collectionSubmissionEpoch, collectionStartEpoch, collectionEndEpoch, collectionState, collectionPercentageComplete, collectionHasErrors, collectionHasWarnings, matterId, collectionName, collectionSubmittedByUserId, collectionType from collectionV2 where collectionSubmissionEpoch >= :afterDate and collectionSubmissionEpoch <= :beforeDate")
    @RegisterBeanMapper(com.ralravia.automate.utils.utilization.Collection.class)
    List<com.ralravia.automate.utils.utilization.Collection> getCollectionsWithDateRange(@Bind("afterDate") long afterDate, @Bind("beforeDate") long beforeDate);

    /**
     * Returns a single collection by id, or null when no row matches.
     */
    @SqlQuery("select collectionId, collectionSubmissionEpoch, collectionStartEpoch, collectionEndEpoch, collectionState, collectionPercentageComplete, collectionHasErrors, collectionHasWarnings, matterId, collectionName, collectionSubmittedByUserId, collectionType from collectionV2 where collectionId = :collectionId")
    @RegisterBeanMapper(com.ralravia.automate.utils.utilization.Collection.class)
    com.ralravia.automate.utils.utilization.Collection getCollection(@Bind("collectionId") String collectionId);

    /**
     * The composite key (targetId, collectionId) lets the same target appear under several
     * collections, but only once per collection.
     */
    @UseDriverSqlLocator
    @Query.List(
        {
            @Query(type = MSSQL, query = "create table collectionTargetV2 (targetId varchar(128), collectionId varchar(128), targetName nvarchar(max), targetType varchar(128), targetHasWarnings bit, targetHasError bit, primary key (targetId, collectionId))"),
            @Query(type = SQL_LITE, query = "create table collectionTargetV2 (targetId varchar(128), collectionId varchar(128), targetName text, targetType varchar(128), targetHasWarnings boolean, targetHasError boolean, primary key (targetId, collectionId))"),
            @Query(type = POSTGRES, query = "create table collectionTargetV2 (targetId varchar(128), collectionId varchar(128), targetName text, targetType varchar(128), targetHasWarnings boolean, targetHasError boolean, primary key (targetId, collectionId))")
        }
    )
    @SqlUpdate
    void createCollectionTargetTable();

    //check that the table exists
    @SqlQuery("select collectionId from collectionTargetV2 where collectionId=''")
    String getFirstCollectionTargetId();

    //add collectionTarget
    @SqlUpdate("insert into collectionTargetV2 (targetId, collectionId, targetName, targetType, targetHasWarnings, targetHasError) values (:targetId, :collectionId, :targetName, :targetType, :targetHasWarnings, :targetHasError)")
    void addCollectionTarget(@BindBean CollectionTarget collectionTarget);
    
    /**
     * Both key columns are matched, so a target is updated only within the named collection.
     * Returns 0 when the pair is not stored.
     */
    @SqlUpdate("update collectionTargetV2 set targetName = :targetName, targetType = :targetType, targetHasWarnings = :targetHasWarnings, targetHasError = :targetHasError where targetId = :targetId AND collectionId = :collectionId")
    int updateCollectionTarget(@BindBean CollectionTarget collectionTarget);

    /**
     * Upserts by the (targetId, collectionId) pair. The SQL Server existence test and PostgreSQL's
     * conflict target both name the two key columns, matching the table's key exactly.
     */
    @UseDriverSqlLocator
    @Query.List(
        {
            @Query(type = MSSQL, query = "IF NOT EXISTS (SELECT * FROM collectionTargetV2 WHERE targetId = :targetId AND collectionId = :collectionId) insert into collectionTargetV2 (targetId, collectionId, targetName, targetType, targetHasWarnings, targetHasError) values (:targetId, :collectionId, :targetName, :targetType, :targetHasWarnings, :targetHasError) else update collectionTargetV2 set targetName = :targetName, targetType = :targetType, targetHasWarnings = :targetHasWarnings, targetHasError = :targetHasError where targetId = :targetId AND collectionId = :collectionId"),
            @Query(type = SQL_LITE, query = "replace into collectionTargetV2 (targetId, collectionId, targetName, targetType, targetHasWarnings, targetHasError) values (:targetId, :collectionId, :targetName, :targetType, :targetHasWarnings, :targetHasError)"),
            @Query(type = POSTGRES, query = "insert into collectionTargetV2 (targetId, collectionId, targetName, targetType, targetHasWarnings, targetHasError) values (:targetId, :collectionId, :targetName, :targetType, :targetHasWarnings, :targetHasError) ON CONFLICT (targetId, collectionId) DO UPDATE set targetName = :targetName, targetType = :targetType, targetHasWarnings = :targetHasWarnings, targetHasError = :targetHasError")
        }
    )
    @SqlUpdate
    void replaceCollectionTarget(@BindBean CollectionTarget collectionTarget);
    
    /**
     * Reads every target of every collection.
     */
    @SqlQuery("select targetId, collectionId, targetName, targetType, targetHasWarnings, targetHasError from collectionTargetV2")
    @RegisterBeanMapper(CollectionTarget.class)
    List<CollectionTarget> getCollectionTargets();

    /**
     * Returns the targets of one collection; an unknown collectionId gives an empty list.
     */
    @SqlQuery("select targetId, collectionId, targetName, targetType, targetHasWarnings, targetHasError from collectionTargetV2 where collectionId = :collectionId")
    @RegisterBeanMapper(CollectionTarget.class)
    List<CollectionTarget> getCollectionTargets(@Bind("collectionId") String collectionId);

    /**
     * Creates the legal hold table, keyed by legalHoldId, with the creation epoch that the
     * date-range query below filters on.
     */
    @UseDriverSqlLocator
    @Query.List(
        {
            @Query(type = MSSQL, query = "create table legalHoldV2 (legalHoldId varchar(128) primary key not null, legalHoldCreatedEpoch bigint, legalHoldState varchar(128), matterId varchar(128), legalHoldName nvarchar(max), legalHoldCreatedBy varchar(128))"),
            @Query(type = SQL_LITE, query = "create table legalHoldV2 (legalHoldId varchar(128) primary key not null, legalHoldCreatedEpoch bigint, legalHoldState varchar(128), matterId varchar(128), legalHoldName text, legalHoldCreatedBy varchar(128))"),
            @Query(type = POSTGRES, query = "create table legalHoldV2 (legalHoldId varchar(128) primary key not null, legalHoldCreatedEpoch bigint, legalHoldState varchar(128), matterId varchar(128), legalHoldName text, legalHoldCreatedBy varchar(128))")
        }
    )
    @SqlUpdate
    void createLegalHoldTable();

    //check that the table exists
    @SqlQuery("select legalHoldId from legalHoldV2 where legalHoldId=''")
    String getFirstLegalHoldId();

    //add legalHold
    @SqlUpdate("insert into legalHoldV2 (legalHoldId, legalHoldCreatedEpoch, legalHoldState, matterId, legalHoldName, legalHoldCreatedBy) values (:legalHoldId, :legalHoldCreatedEpoch, :legalHoldState, :matterId, :legalHoldName, :legalHoldCreatedBy)")
    void addLegalHold(@BindBean LegalHold legalHold);

    /**
     * Rewrites every non-key column of the hold, matterId included, and returns the affected-row
     * count.
     */
    @SqlUpdate("update legalHoldV2 set legalHoldCreatedEpoch = :legalHoldCreatedEpoch, legalHoldState = :legalHoldState, matterId = :matterId, legalHoldName = :legalHoldName, legalHoldCreatedBy = :legalHoldCreatedBy where legalHoldId = :legalHoldId")
    int updateLegalHold(@BindBean LegalHold legalHold);

    /**
     * Upserts a hold. Because every non-key column is in the update branch, the three variants end
     * with identical rows.
     */
    @UseDriverSqlLocator
    @Query.List(
        {
            @Query(type = MSSQL, query = "IF NOT EXISTS (SELECT * FROM legalHoldV2 WHERE legalHoldId = :legalHoldId) insert into legalHoldV2 (legalHoldId, legalHoldCreatedEpoch, legalHoldState, matterId, legalHoldName, legalHoldCreatedBy) values (:legalHoldId, :legalHoldCreatedEpoch, :legalHoldState, :matterId, :legalHoldName, :legalHoldCreatedBy) else update legalHoldV2 set legalHoldCreatedEpoch = :legalHoldCreatedEpoch, legalHoldState = :legalHoldState, matterId = :matterId, legalHoldName = :legalHoldName, legalHoldCreatedBy = :legalHoldCreatedBy where legalHoldId = :legalHoldId"),
            @Query(type = SQL_LITE, query = "replace into legalHoldV2 (legalHoldId, legalHoldCreatedEpoch, legalHoldState, matterId, legalHoldName, legalHoldCreatedBy) values (:legalHoldId, :legalHoldCreatedEpoch, :legalHoldState, :matterId, :legalHoldName, :legalHoldCreatedBy)"),
            @Query(type = POSTGRES, query = "insert into legalHoldV2 (legalHoldId, legalHoldCreatedEpoch, legalHoldState, matterId, legalHoldName, legalHoldCreatedBy) values (:legalHoldId, :legalHoldCreatedEpoch, :legalHoldState, :matterId, :legalHoldName, :legalHoldCreatedBy) ON CONFLICT (legalHoldId) DO UPDATE set legalHoldCreatedEpoch = :legalHoldCreatedEpoch, legalHoldState = :legalHoldState, matterId = :matterId, legalHoldName = :legalHoldName, legalHoldCreatedBy = :legalHoldCreatedBy")
        }
    )
    @SqlUpdate
    void replaceLegalHold(@BindBean LegalHold legalHold);

    /**
     * Reads every legal hold.
     */
    @SqlQuery("select legalHoldId, legalHoldCreatedEpoch, legalHoldState, matterId, legalHoldName, legalHoldCreatedBy from legalHoldV2")
    @RegisterBeanMapper(LegalHold.class)
    List<LegalHold> getLegalHolds();

    /**
     * Selects holds created within the inclusive range. A hold with a null creation epoch is never
     * returned.
     */
    @SqlQuery("select legalHoldId, legalHoldCreatedEpoch, legalHoldState, matterId, legalHoldName, legalHoldCreatedBy from legalHoldV2 where legalHoldCreatedEpoch >= :afterDate and legalHoldCreatedEpoch <= :beforeDate")
    @RegisterBeanMapper(LegalHold.class)
    List<LegalHold> getLegalHoldsWithDateRange(@Bind("afterDate") long afterDate, @Bind("beforeDate") long beforeDate);

    /**
     * Returns one hold by id, or null when it is not stored.
     */
    @SqlQuery("select legalHoldId, legalHoldCreatedEpoch, legalHoldState, matterId, legalHoldName, legalHoldCreatedBy from legalHoldV2 where legalHoldId = :legalHoldId")
    @RegisterBeanMapper(LegalHold.class)
    LegalHold getLegalHold(@Bind("legalHoldId") String legalHoldId);

    /**
     * A single create statement serves all databases, since it uses only varchar columns and a
     * primary key, which all three accept.
     */
    @SqlUpdate("create table noticeV2 (noticeId varchar(128) primary key not null, noticeType varchar(128), legalHoldId varchar(128), noticeTemplateId varchar(128))")
    void createNoticeTable();

    //check that the table exists
    @SqlQuery("select noticeId from noticeV2 where noticeId=''")
    String getFirstNoticeId();

    //add notice
    @SqlUpdate("insert into noticeV2 (noticeId, noticeType, legalHoldId, noticeTemplateId) values (:noticeId, :noticeType, :legalHoldId, :noticeTemplateId)")
    void addNotice(@BindBean Notice notice);
    
    /**
     * Reads every notice.
     */
    @SqlQuery("select noticeId, noticeType, legalHoldId, noticeTemplateId from noticeV2")
    @RegisterBeanMapper(Notice.class)
    List<Notice> getNotices();

    /**
     * Returns one notice by id, or null when it is not stored.
     */
    @SqlQuery("select noticeId, noticeType, legalHoldId, noticeTemplateId from noticeV2 where noticeId = :noticeId")
    @RegisterBeanMapper(Notice.class)
    Notice getNotice(@Bind("noticeId") String noticeId);

    /**
     * Each custodian notice row carries five epoch columns. They are nullable bigint, so each can
     * stay null until an update sets it.
     */
    @SqlUpdate("create table custodianNoticeV2 (custodianNoticeId varchar(128) primary key not null, legalHoldId varchar(128), noticeId varchar(128), userId varchar(128), noticeIssuedEpoch bigint, noticeViewedEpoch bigint, noticeRespondedEpoch bigint, noticeRespondByEpoch bigint, noticeEscalatedEpoch bigint)")
    void createCustodianNoticeTable();

    //check that the table exists
    @SqlQuery("select custodianNoticeId from custodianNoticeV2 where custodianNoticeId=''")
    String getFirstCustodianNoticeId();

    //add custodianNotice
    @SqlUpdate("insert into custodianNoticeV2 (custodianNoticeId, legalHoldId, noticeId, userId, noticeIssuedEpoch, noticeViewedEpoch, noticeRespondedEpoch, noticeRespondByEpoch, noticeEscalatedEpoch) values (:custodianNoticeId, :legalHoldId, :noticeId, :userId, :noticeIssuedEpoch, :noticeViewedEpoch, :noticeRespondedEpoch, :noticeRespondByEpoch, :noticeEscalatedEpoch)")
    void addCustodianNotice(@BindBean CustodianNotice custodianNotice);

    /**
     * Updates only the five epoch columns; legalHoldId, noticeId and userId keep their stored
     * values. Returns 0 when custodianNoticeId is unknown.
     */
    @SqlUpdate("update custodianNoticeV2 set noticeIssuedEpoch = :noticeIssuedEpoch, noticeViewedEpoch = :noticeViewedEpoch, noticeRespondedEpoch = :noticeRespondedEpoch, noticeRespondByEpoch = :noticeRespondByEpoch, noticeEscalatedEpoch = :noticeEscalatedEpoch where custodianNoticeId = :custodianNoticeId")
    int updateCustodianNotice(@BindBean CustodianNotice custodianNotice);
    
    /**
     * On an existing id, SQL Server and PostgreSQL change only the epochs. SQLite's replace into
     * rewrites the whole row, so there legalHoldId, noticeId and userId take the bean's values.
     */
    @UseDriverSqlLocator
    @Query.List(
        {
            @Query(type = MSSQL, query = "IF NOT EXISTS (SELECT * FROM custodianNoticeV2 WHERE custodianNoticeId = :custodianNoticeId) insert into custodianNoticeV2 (custodianNoticeId, legalHoldId, noticeId, userId, noticeIssuedEpoch, noticeViewedEpoch, noticeRespondedEpoch, noticeRespondByEpoch, noticeEscalatedEpoch) values (:custodianNoticeId, :legalHoldId, :noticeId, :userId, :noticeIssuedEpoch, :noticeViewedEpoch, :noticeRespondedEpoch, :noticeRespondByEpoch, :noticeEscalatedEpoch) else update custodianNoticeV2 set noticeIssuedEpoch = :noticeIssuedEpoch, noticeViewedEpoch = :noticeViewedEpoch, noticeRespondedEpoch = :noticeRespondedEpoch, noticeRespondByEpoch = :noticeRespondByEpoch, noticeEscalatedEpoch = :noticeEscalatedEpoch where custodianNoticeId = :custodianNoticeId"),
            @Query(type = SQL_LITE, query = "replace into custodianNoticeV2 (custodianNoticeId, legalHoldId, noticeId, userId, noticeIssuedEpoch, noticeViewedEpoch, noticeRespondedEpoch, noticeRespondByEpoch, noticeEscalatedEpoch) values (:custodianNoticeId, :legalHoldId, :noticeId, :userId, :noticeIssuedEpoch, :noticeViewedEpoch, :noticeRespondedEpoch, :noticeRespondByEpoch, :noticeEscalatedEpoch)"),
            @Query(type = POSTGRES, query = "insert into custodianNoticeV2 (custodianNoticeId, legalHoldId, noticeId, userId, noticeIssuedEpoch, noticeViewedEpoch, noticeRespondedEpoch, noticeRespondByEpoch, noticeEscalatedEpoch) values (:custodianNoticeId, :legalHoldId, :noticeId, :userId, :noticeIssuedEpoch, :noticeViewedEpoch, :noticeRespondedEpoch, :noticeRespondByEpoch, :noticeEscalatedEpoch) ON CONFLICT (custodianNoticeId) DO UPDATE set noticeIssuedEpoch = :noticeIssuedEpoch, noticeViewedEpoch = :noticeViewedEpoch, noticeRespondedEpoch = :noticeRespondedEpoch, noticeRespondByEpoch = :noticeRespondByEpoch, noticeEscalatedEpoch = :noticeEscalatedEpoch")
        }
    )
    @SqlUpdate
    void replaceCustodianNotice(@BindBean CustodianNotice custodianNotice);
    
    /**
     * Reads every custodian notice.
     */
    @SqlQuery("select custodianNoticeId, legalHoldId, noticeId, userId, noticeIssuedEpoch, noticeViewedEpoch, noticeRespondedEpoch, noticeRespondByEpoch, noticeEscalatedEpoch from custodianNoticeV2")
    @RegisterBeanMapper(CustodianNotice.class)
    List<CustodianNotice> getCustodianNotices();

    /**
     * Returns one custodian notice by id, or null when no row matches.
     */
    @SqlQuery("select custodianNoticeId, legalHoldId, noticeId, userId, noticeIssuedEpoch, noticeViewedEpoch, noticeRespondedEpoch, noticeRespondByEpoch, noticeEscalatedEpoch from custodianNoticeV2 where custodianNoticeId = :custodianNoticeId")
    @RegisterBeanMapper(CustodianNotice.class)
    CustodianNotice getCustodianNotice(@Bind("custodianNoticeId") String custodianNoticeId);

    /**
     * A single create statement works on all three databases, as every column is varchar.
     */
    @SqlUpdate("create table custodianActivityV2 (custodianActivityId varchar(128) primary key not null, legalHoldId varchar(128), custodianNoticeId varchar(128), activityKey varchar(128))")
    void createCustodianActivityTable();

    //check that the table exists
    @SqlQuery("select custodianActivityId from custodianActivityV2 where custodianActivityId=''")
    String getFirstCustodianActivityId();

    //add custodianActivity
    @SqlUpdate("insert into custodianActivityV2 (custodianActivityId, legalHoldId, custodianNoticeId, activityKey) values (:custodianActivityId, :legalHoldId, :custodianNoticeId, :activityKey)")
    void addCustodianActivity(@BindBean CustodianActivity custodianActivity);

    /**
     * Reads every custodian activity.
     */
    @SqlQuery("select custodianActivityId, legalHoldId, custodianNoticeId, activityKey from custodianActivityV2")
    @RegisterBeanMapper(CustodianActivity.class)
    List<CustodianActivity> getCustodianActivities();

    /**
     * Returns one custodian activity by id, or null when it is not stored.
     */
    @SqlQuery("select custodianActivityId, legalHoldId, custodianNoticeId, activityKey from custodianActivityV2 where custodianActivityId = :custodianActivityId")
    @RegisterBeanMapper(CustodianActivity.class)
    CustodianActivity getCustodianActivity(@Bind("custodianActivityId") String custodianActivityId);

    /**
     * Creates the library table, which holds an id and an unbounded name.
     */
    @UseDriverSqlLocator
    @Query.List(
        {
            @Query(type = MSSQL, query = "create table libraryV2 (libraryId varchar(128) primary key not null, libraryName nvarchar(max))"),
            @Query(type = SQL_LITE, query = "create table libraryV2 (libraryId varchar(128) primary key not null, libraryName text)"),
            @Query(type = POSTGRES, query = "create table libraryV2 (libraryId varchar(128) primary key not null, libraryName text)")
        }
    )
    @SqlUpdate
    void createLibraryTable();

    //check that the table exists
    @SqlQuery("select libraryId from libraryV2 where libraryId=''")
    String getFirstLibraryId();
    
    //add library
    @SqlUpdate("insert into libraryV2 (libraryId, libraryName) values (:libraryId, :libraryName)")
    void addLibrary(@BindBean Library library);
    
    /**
     * Renames the library with the given id and returns the affected-row count.
     */
    @SqlUpdate("update libraryV2 set libraryName = :libraryName where libraryId = :libraryId")
    int updateLibrary(@BindBean Library library);
    
    /**
     * Upserts a library. With the name as the only non-key column, the variants are equivalent.
     */
    @UseDriverSqlLocator
    @Query.List(
        {
            @Query(type = MSSQL, query = "IF NOT EXISTS (SELECT * FROM libraryV2 WHERE libraryId = :libraryId) insert into libraryV2 (libraryId, libraryName) values (:libraryId, :libraryName) else update libraryV2 set libraryName = :libraryName where libraryId = :libraryId"),
            @Query(type = SQL_LITE, query = "replace into libraryV2 (libraryId, libraryName) values (:libraryId, :libraryName)"),
            @Query(type = POSTGRES, query = "insert into libraryV2 (libraryId, libraryName) values (:libraryId, :libraryName) ON CONFLICT (libraryId) DO UPDATE set libraryName = :libraryName")
        }
    )
    @SqlUpdate
    void replaceLibrary(@BindBean Library library);
    
    /**
     * Reads every library.
     */
    @SqlQuery("select libraryId, libraryName from libraryV2")
    @RegisterBeanMapper(Library.class)
    List<Library> getLibraries();
    
    /**
     * Creates the matter table. clientId links a matter to clientV2 by value only.
     */
    @UseDriverSqlLocator
    @Query.List(
        {
            @Query(type = MSSQL, query = "create table matterV2 (matterId varchar(128) primary key not null, clientId varchar(128), matterName nvarchar(max), matterIsActive bit)"),
            @Query(type = SQL_LITE, query = "create table matterV2 (matterId varchar(128) primary key not null, clientId varchar(128), matterName text, matterIsActive boolean)"),
            @Query(type = POSTGRES, query = "create table matterV2 (matterId varchar(128) primary key not null, clientId varchar(128), matterName text, matterIsActive boolean)")
        }
    )
    @SqlUpdate
    void createMatterTable();

    //check that the table exists
    @SqlQuery("select matterId from matterV2 where matterId=''")
    String getFirstMatterId();
    
    //add matter
    @SqlUpdate("insert into matterV2 (matterId, clientId, matterName, matterIsActive) values (:matterId, :clientId, :matterName, :matterIsActive)")
    void addMatter(@BindBean Matter matter);
    
    /**
     * Batch insert of matters. An existing or repeated matterId raises a key violation.
     */
    @SqlBatch("insert into matterV2 (matterId, clientId, matterName, matterIsActive) values (:matterId, :clientId, :matterName, :matterIsActive)")
    void addMatters(@BindBean Collection<Matter> matters);
    
    /**
     * Updates the name and active flag while clientId stays as stored. Returns 0 for an unknown
     * id.
     */
    @SqlUpdate("update matterV2 set matterName = :matterName, matterIsActive = :matterIsActive where matterId = :matterId")
    int updateMatter(@BindBean Matter matter);
    
    /**
     * For an existing matterId, SQL Server and PostgreSQL keep the stored clientId and change only
     * the name and flag. SQLite's replace into takes clientId from the bean too.
     */
    @UseDriverSqlLocator
    @Query.List(
        {
            @Query(type = MSSQL, query = "IF NOT EXISTS (SELECT * FROM matterV2 WHERE matterId = :matterId) insert into matterV2 (matterId, clientId, matterName, matterIsActive) values (:matterId, :clientId, :matterName, :matterIsActive) else update matterV2 set matterName = :matterName, matterIsActive = :matterIsActive where matterId = :matterId"),
            @Query(type = SQL_LITE, query = "replace into matterV2 (matterId, clientId, matterName, matterIsActive) values (:matterId, :clientId, :matterName, :matterIsActive)"),
            @Query(type = POSTGRES, query = "insert into matterV2 (matterId, clientId, matterName, matterIsActive) values (:matterId, :clientId, :matterName, :matterIsActive) ON CONFLICT (matterId) DO UPDATE set matterName = :matterName, matterIsActive = :matterIsActive")
        }
    )
    @SqlUpdate
    void replaceMatter(@BindBean Matter matter);
    
    /**
     * Reads every matter together with its clientId.
     */
    @SqlQuery("select matterId, clientId, matterName, matterIsActive from matterV2")
    @RegisterBeanMapper(Matter.class)
    List<Matter> getMatters();

    /**
     * Returns all matter ids, one entry per row.
     */
    @SqlQuery("select matterId from matterV2")
    Set<String> getMatterIds();
    
    /**
     * Deletes at most one matter. Jobs, collections, holds and activities that store this matterId
     * are left as they are.
     */
    @SqlUpdate("delete from matterV2 where matterId = :matterId")
    void deleteMatter(@Bind("matterId") String matterId);
    
    /**
     * Creates the case table. The version column is nvarchar(256) on SQL Server and TEXT on the
     * others.
     */
    @UseDriverSqlLocator
    @Query.List(
        {
            @Query(type = MSSQL, query = "create table nuixCaseV2 (nuixCaseId varchar(128) primary key not null, nuixCaseName nvarchar(max), nuixCaseLocation nvarchar(max), nuixCaseCreationEpoch bigint, nuixCaseVersion nvarchar(256))"),
            @Query(type = SQL_LITE, query = "create table nuixCaseV2 (nuixCaseId varchar(128) primary key not null, nuixCaseName text, nuixCaseLocation text, nuixCaseCreationEpoch bigint, nuixCaseVersion TEXT)"),
            @Query(type = POSTGRES, query = "create table nuixCaseV2 (nuixCaseId varchar(128) primary key not null, nuixCaseName text, nuixCaseLocation text, nuixCaseCreationEpoch bigint, nuixCaseVersion TEXT)")
        }
    )
    @SqlUpdate
    void createNuixCaseTable();
    
    /**
     * Adds the version column to a case table that lacks it; existing rows read back with a null
     * version. On a table made by createNuixCaseTable the column already exists, and the statement
     * fails.
     */
    @SqlUpdate("alter table nuixCaseV2 add nuixCaseVersion nvarchar(256)")
    void updateNuixCaseTable1();
    
    /**
     * Table probe for nuixCaseV2: success shows that the table and its id column exist.
     */
    @SqlQuery("select nuixCaseId from nuixCaseV2 where nuixCaseId=''")
    String getFirstNuixCaseId();
    
    /**
     * Plain insert of a case; it fails when nuixCaseId is already stored.
     */
    @SqlUpdate("insert into nuixCaseV2 (nuixCaseId, nuixCaseName, nuixCaseLocation, nuixCaseCreationEpoch, nuixCaseVersion) values (:nuixCaseId, :nuixCaseName, :nuixCaseLocation, :nuixCaseCreationEpoch, :nuixCaseVersion)")
    void addNuixCase(@BindBean NuixCase nuixCase);

    /**
     * Batch insert of cases, one execution per element. A repeated or stored id fails on the key.
     */
    @SqlBatch("insert into nuixCaseV2 (nuixCaseId, nuixCaseName, nuixCaseLocation, nuixCaseCreationEpoch, nuixCaseVersion) values (:nuixCaseId, :nuixCaseName, :nuixCaseLocation, :nuixCaseCreationEpoch, :nuixCaseVersion)")
    void addNuixCases(@BindBean Collection<NuixCase> nuixCases);
    
    /**
     * Full update of name, location, creation epoch and version. Returns 0 for an unknown id.
     */
    @SqlUpdate("update nuixCaseV2 set nuixCaseName = :nuixCaseName, nuixCaseLocation = :nuixCaseLocation, nuixCaseCreationEpoch = :nuixCaseCreationEpoch, nuixCaseVersion = :nuixCaseVersion where nuixCaseId = :nuixCaseId")
    int updateNuixCase(@BindBean NuixCase nuixCase);

    /**
     * Upserts a case. All non-key columns are written, so the three variants agree on the result.
     */
    @UseDriverSqlLocator
    @Query.List(
        {
            @Query(type = MSSQL, query = "IF NOT EXISTS (SELECT * FROM nuixCaseV2 WHERE nuixCaseId = :nuixCaseId) insert into nuixCaseV2 (nuixCaseId, nuixCaseName, nuixCaseLocation, nuixCaseCreationEpoch, nuixCaseVersion) values (:nuixCaseId, :nuixCaseName, :nuixCaseLocation, :nuixCaseCreationEpoch, :nuixCaseVersion) else update nuixCaseV2 set nuixCaseName = :nuixCaseName, nuixCaseLocation = :nuixCaseLocation, nuixCaseCreationEpoch = :nuixCaseCreationEpoch, nuixCaseVersion = :nuixCaseVersion where nuixCaseId = :nuixCaseId"),
            @Query(type = SQL_LITE, query = "replace into nuixCaseV2 (nuixCaseId, nuixCaseName, nuixCaseLocation, nuixCaseCreationEpoch, nuixCaseVersion) values (:nuixCaseId, :nuixCaseName, :nuixCaseLocation, :nuixCaseCreationEpoch, :nuixCaseVersion)"),
            @Query(type = POSTGRES, query = "insert into nuixCaseV2 (nuixCaseId, nuixCaseName, nuixCaseLocation, nuixCaseCreationEpoch, nuixCaseVersion) values (:nuixCaseId, :nuixCaseName, :nuixCaseLocation, :nuixCaseCreationEpoch, :nuixCaseVersion) ON CONFLICT (nuixCaseId) DO UPDATE set nuixCaseName = :nuixCaseName, nuixCaseLocation = :nuixCaseLocation, nuixCaseCreationEpoch = :nuixCaseCreationEpoch, nuixCaseVersion = :nuixCaseVersion")
        }
    )
    @SqlUpdate
    void replaceNuixCase(@BindBean NuixCase nuixCase);

    /**
     * Batched full updates that return one count per element in collection order. Elements whose
     * id is not stored update nothing.
     */
    @SqlBatch("update nuixCaseV2 set nuixCaseName = :nuixCaseName, nuixCaseLocation = :nuixCaseLocation, nuixCaseCreationEpoch = :nuixCaseCreationEpoch, nuixCaseVersion = :nuixCaseVersion where nuixCaseId = :nuixCaseId")
    int[] updateNuixCases(@BindBean Collection<NuixCase> nuixCases);
    
    /**
     * Reads every case.
     */
    @SqlQuery("select nuixCaseId, nuixCaseName, nuixCaseLocation, nuixCaseCreationEpoch, nuixCaseVersion from nuixCaseV2")
    @RegisterBeanMapper(NuixCase.class)
    List<NuixCase> getNuixCases();

    /**
     * Returns cases created within an inclusive epoch range. Null creation epochs never match.
     */
    @SqlQuery("select nuixCaseId, nuixCaseName, nuixCaseLocation, nuixCaseCreationEpoch, nuixCaseVersion from nuixCaseV2 where nuixCaseCreationEpoch >= :afterDate and nuixCaseCreationEpoch <= :beforeDate")
    @RegisterBeanMapper(NuixCase.class)
    List<NuixCase> getNuixCasesWithDateRange(@Bind("afterDate") long afterDate, @Bind("beforeDate") long beforeDate);

    /**
     * Returns all case ids, one per row.
     */
    @SqlQuery("select nuixCaseId from nuixCaseV2")
    Set<String> getNuixCaseIds();

    /**
     * Creates the workspace table, keyed by workspace artifact id, with name and service id as
     * unbounded text.
     */
    @UseDriverSqlLocator
    @Query.List(
        {
            @Query(type = MSSQL, query = "create table relativityWorkspaceV2 (relativityWorkspaceArtifactId varchar(128) primary key not null, relativityWorkspaceName nvarchar(max), relativityServiceId nvarchar(max))"),
            @Query(type = SQL_LITE, query = "create table relativityWorkspaceV2 (relativityWorkspaceArtifactId varchar(128) primary key not null, relativityWorkspaceName text, relativityServiceId text)"),
            @Query(type = POSTGRES, query = "create table relativityWorkspaceV2 (relativityWorkspaceArtifactId varchar(128) primary key not null, relativityWorkspaceName text, relativityServiceId text)")
        }
    )
    @SqlUpdate
    void createRelativityWorkspaceTable();

    /**
     * Table probe: the statement succeeds only when the table and its key column exist.
     */
    @SqlQuery("select relativityWorkspaceArtifactId from relativityWorkspaceV2 where relativityWorkspaceArtifactId=''")
    String getFirstRelativityWorkspaceId();

    /**
     * Plain insert; an artifact id that is already stored causes a key violation.
     */
    @SqlUpdate("insert into relativityWorkspaceV2 (relativityWorkspaceArtifactId, relativityWorkspaceName, relativityServiceId) values (:relativityWorkspaceArtifactId, :relativityWorkspaceName, :relativityServiceId)")
    void addRelativityWorkspace(@BindBean RelativityWorkspace relativityWorkspace);

    /**
     * Batch insert, one execution per workspace.
     */
    @SqlBatch("insert into relativityWorkspaceV2 (relativityWorkspaceArtifactId, relativityWorkspaceName, relativityServiceId) values (:relativityWorkspaceArtifactId, :relativityWorkspaceName, :relativityServiceId)")
    void addRelativityWorkspaces(@BindBean Collection<RelativityWorkspace> relativityWorkspaces);

    /**
     * Updates the name and service id for the matching artifact id and returns the affected-row
     * count.
     */
    @SqlUpdate("update relativityWorkspaceV2 set relativityWorkspaceName = :relativityWorkspaceName, relativityServiceId = :relativityServiceId where relativityWorkspaceArtifactId = :relativityWorkspaceArtifactId")
    int updateRelativityWorkspace(@BindBean RelativityWorkspace relativityWorkspace);

    /**
     * Batched updates that return one count per element, in collection order.
     */
    @SqlBatch("update relativityWorkspaceV2 set relativityWorkspaceName = :relativityWorkspaceName, relativityServiceId = :relativityServiceId where relativityWorkspaceArtifactId = :relativityWorkspaceArtifactId")
    int[] updateRelativityWorkspaces(@BindBean Collection<RelativityWorkspace> relativityWorkspaces);

    /**
     * Upserts a workspace. Both non-key columns are in every update branch, so all variants agree.
     */
    @UseDriverSqlLocator
    @Query.List(
        {
            @Query(type = MSSQL, query = "IF NOT EXISTS (SELECT * FROM relativityWorkspaceV2 WHERE relativityWorkspaceArtifactId = :relativityWorkspaceArtifactId) insert into relativityWorkspaceV2 (relativityWorkspaceArtifactId, relativityWorkspaceName, relativityServiceId) values (:relativityWorkspaceArtifactId, :relativityWorkspaceName, :relativityServiceId) else update relativityWorkspaceV2 set relativityWorkspaceName = :relativityWorkspaceName, relativityServiceId = :relativityServiceId where relativityWorkspaceArtifactId = :relativityWorkspaceArtifactId"),
            @Query(type = SQL_LITE, query = "replace into relativityWorkspaceV2 (relativityWorkspaceArtifactId, relativityWorkspaceName, relativityServiceId) values (:relativityWorkspaceArtifactId, :relativityWorkspaceName, :relativityServiceId)"),
            @Query(type = POSTGRES, query = "insert into relativityWorkspaceV2 (relativityWorkspaceArtifactId, relativityWorkspaceName, relativityServiceId) values (:relativityWorkspaceArtifactId, :relativityWorkspaceName, :relativityServiceId) ON CONFLICT (relativityWorkspaceArtifactId) DO UPDATE set relativityWorkspaceName = :relativityWorkspaceName, relativityServiceId = :relativityServiceId")
        }
    )
    @SqlUpdate
    void replaceRelativityWorkspace(@BindBean RelativityWorkspace relativityWorkspace);

    /**
     * Reads every workspace.
     */
    @SqlQuery("select relativityWorkspaceArtifactId, relativityWorkspaceName, relativityServiceId from relativityWorkspaceV2")
    @RegisterBeanMapper(RelativityWorkspace.class)
    List<RelativityWorkspace> getRelativityWorkspaces();

    /**
     * Returns all workspace artifact ids as a Set.
     */
    @SqlQuery("select relativityWorkspaceArtifactId from relativityWorkspaceV2")
    Set<String> getRelativityWorkspaceIds();

    /**
     * The key spans (nuixCaseId, metricType, metricValue), so one case can hold many rows of one
     * metric type, one per value. On SQL Server metricValue is nvarchar(512) rather than max,
     * because SQL Server cannot use max-length columns in a primary key.
     */
    @UseDriverSqlLocator
    @Query.List(
        {
            @Query(type = MSSQL, query = "create table nuixCaseStatV2 (nuixCaseId varchar(128), metricType varchar(128), metricValue nvarchar(512), itemsCount bigint, physicalCount bigint, physicalSize bigint, auditedCount bigint, auditedSize bigint, digestSize bigInt, primary key (nuixCaseId, metricType, metricValue))"),
            @Query(type = SQL_LITE, query = "create table nuixCaseStatV2 (nuixCaseId varchar(128), metricType varchar(128), metricValue TEXT, itemsCount bigint, physicalCount bigint, physicalSize bigint, auditedCount bigint, auditedSize bigint, digestSize bigInt, primary key (nuixCaseId, metricType, metricValue))"),
            @Query(type = POSTGRES, query = "create table nuixCaseStatV2 (nuixCaseId varchar(128), metricType varchar(128), metricValue TEXT, itemsCount bigint, physicalCount bigint, physicalSize bigint, auditedCount bigint, auditedSize bigint, digestSize bigInt, primary key (nuixCaseId, metricType, metricValue))")
        }
    )
    @SqlUpdate
    void createNuixCaseStatsTable();

    //check that the table exists
    @SqlQuery("select nuixCaseId from nuixCaseStatV2 where nuixCaseId=''")
    String getFirstNuixStatsCaseId();
    
    //add nuixCaseStat
    @SqlUpdate("insert into nuixCaseStatV2 (nuixCaseId, metricType, metricValue, itemsCount, physicalCount, physicalSize, auditedCount, auditedSize, digestSize) values (:nuixCaseId, :metricType, :metricValue, :itemsCount, :physicalCount, :physicalSize, :auditedCount, :auditedSize, :digestSize)")
    void addNuixCaseStat(@BindBean NuixCaseStat nuixCaseStat);
    
    /**
     * This batch statement is chosen per driver, with the same statements as replaceNuixCaseStat.
     * It replaces rows by the composite key.
     */
    @UseDriverSqlLocator
    @Query.List(
        {
            // Inside the batch, each element runs its own existence test, so a collection that
            // mixes new and stored keys inserts some rows and updates others.
            @Query(type = MSSQL, query = "IF NOT EXISTS (SELECT * FROM nuixCaseStatV2 WHERE nuixCaseId = :nuixCaseId AND metricType = :metricType AND metricValue = :metricValue) insert into nuixCaseStatV2 (nuixCaseId, metricType, metricValue, itemsCount, physicalCount, physicalSize, auditedCount, auditedSize, digestSize) values (:nuixCaseId, :metricType, :metricValue, :itemsCount, :physicalCount, :physicalSize, :auditedCount, :auditedSize, :digestSize) else update nuixCaseStatV2 set itemsCount = :itemsCount, physicalCount = :physicalCount, physicalSize = :physicalSize, auditedCount = :auditedCount, auditedSize = :auditedSize, digestSize = :digestSize WHERE nuixCaseId = :nuixCaseId and metricType = :metricType AND metricValue = :metricValue"),
            @Query(type = SQL_LITE, query = "replace into nuixCaseStatV2 (nuixCaseId, metricType, metricValue, itemsCount, physicalCount, physicalSize, auditedCount, auditedSize, digestSize) values (:nuixCaseId, :metricType, :metricValue, :itemsCount, :physicalCount, :physicalSize, :auditedCount, :auditedSize, :digestSize)"),
            @Query(type = POSTGRES, query = "insert into nuixCaseStatV2 (nuixCaseId, metricType, metricValue, itemsCount, physicalCount, physicalSize, auditedCount, auditedSize, digestSize) values (:nuixCaseId, :metricType, :metricValue, :itemsCount, :physicalCount, :physicalSize, :auditedCount, :auditedSize, :digestSize) ON CONFLICT (nuixCaseId, metricType, metricValue) DO UPDATE set itemsCount = :itemsCount, physicalCount = :physicalCount, physicalSize = :physicalSize, auditedCount = :auditedCount, auditedSize = :auditedSize, digestSize = :digestSize")
        }
    )
    @SqlBatch
    void replaceNuixCaseStats(@BindBean Collection<NuixCaseStat> nuixCaseStats);
    
    /**
     * Rewrites the six counters for the row that matches all three key columns. Returns 0 when
     * that exact triple is not stored.
     */
    @SqlUpdate("update nuixCaseStatV2 set itemsCount = :itemsCount, physicalCount = :physicalCount, physicalSize = :physicalSize, auditedCount = :auditedCount, auditedSize = :auditedSize, digestSize = :digestSize WHERE nuixCaseId = :nuixCaseId and metricType = :metricType AND metricValue = :metricValue")
    int updateNuixCaseStat(@BindBean NuixCaseStat nuixCaseStat);
    
    /**
     * Upserts one stat by its three-column key. Only the counters are in the update branch, and
     * since the key columns make up the rest of the row, all variants agree.
     */
    @UseDriverSqlLocator
    @Query.List(
        {
            @Query(type = MSSQL, query = "IF NOT EXISTS (SELECT * FROM nuixCaseStatV2 WHERE nuixCaseId = :nuixCaseId AND metricType = :metricType AND metricValue = :metricValue) insert into nuixCaseStatV2 (nuixCaseId, metricType, metricValue, itemsCount, physicalCount, physicalSize, auditedCount, auditedSize, digestSize) values (:nuixCaseId, :metricType, :metricValue, :itemsCount, :physicalCount, :physicalSize, :auditedCount, :auditedSize, :digestSize) else update nuixCaseStatV2 set itemsCount = :itemsCount, physicalCount = :physicalCount, physicalSize = :physicalSize, auditedCount = :auditedCount, auditedSize = :auditedSize, digestSize = :digestSize WHERE nuixCaseId = :nuixCaseId and metricType = :metricType AND metricValue = :metricValue"),
            @Query(type = SQL_LITE, query = "replace into nuixCaseStatV2 (nuixCaseId, metricType, metricValue, itemsCount, physicalCount, physicalSize, auditedCount, auditedSize, digestSize) values (:nuixCaseId, :metricType, :metricValue, :itemsCount, :physicalCount, :physicalSize, :auditedCount, :auditedSize, :digestSize)"),
            @Query(type = POSTGRES, query = "insert into nuixCaseStatV2 (nuixCaseId, metricType, metricValue, itemsCount, physicalCount, physicalSize, auditedCount, auditedSize, digestSize) values (:nuixCaseId, :metricType, :metricValue, :itemsCount, :physicalCount, :physicalSize, :auditedCount, :auditedSize, :digestSize) ON CONFLICT (nuixCaseId, metricType, metricValue) DO UPDATE set itemsCount = :itemsCount, physicalCount = :physicalCount, physicalSize = :physicalSize, auditedCount = :auditedCount, auditedSize = :auditedSize, digestSize = :digestSize")
        }
    )
    @SqlUpdate
    void replaceNuixCaseStat(@BindBean NuixCaseStat nuixCaseStat);

    /**
     * Reads every stat row of every case.
     */
    @SqlQuery("select nuixCaseId, metricType, metricValue, itemsCount, physicalCount, physicalSize, auditedCount, auditedSize, digestSize from nuixCaseStatV2")
    @RegisterBeanMapper(NuixCaseStat.class)
    List<NuixCaseStat> getNuixCaseStats();

    /**
     * Adds digestSize to a stats table that lacks it; existing rows read back null there. A table
     * from createNuixCaseStatsTable already has the column, so this fails on it.
     */
    @SqlUpdate("alter table nuixCaseStatV2 add digestSize bigInt")
    void updateNuixCaseStats1();
    
    /**
     * Creates the operation table. The two positions are int and the epochs are bigint; nuixCaseId
     * and relativityWorkspaceArtifactId link to the case and workspace tables by value only.
     */
    @UseDriverSqlLocator
    @Query.List(
        {
            @Query(type = MSSQL, query = "create table operationV2 (operationId varchar(128) primary key not null, sessionId varchar(128), operationExecutionPosition int, operationWorkflowPosition int, operationType varchar(128), operationName nvarchar(max), operationStartEpoch bigint, operationEndEpoch bigint, operationNextEventEpoch bigint, nuixCaseId varchar(128), relativityWorkspaceArtifactId varchar(128), operationHasWarnings bit, operationHasError bit )"),
            @Query(type = SQL_LITE, query = "create table operationV2 (operationId varchar(128) primary key not null, sessionId varchar(128), operationExecutionPosition int, operationWorkflowPosition int, operationType varchar(128), operationName text, operationStartEpoch bigint, operationEndEpoch bigint, operationNextEventEpoch bigint, nuixCaseId varchar(128), relativityWorkspaceArtifactId varchar(128), operationHasWarnings boolean, operationHasError boolean)"),
            @Query(type = POSTGRES, query = "create table operationV2 (operationId varchar(128) primary key not null, sessionId varchar(128), operationExecutionPosition int, operationWorkflowPosition int, operationType varchar(128), operationName text, operationStartEpoch bigint, operationEndEpoch bigint, operationNextEventEpoch bigint, nuixCaseId varchar(128), relativityWorkspaceArtifactId varchar(128), operationHasWarnings boolean, operationHasError boolean)")
        }
    )
    @SqlUpdate
    void createOperationTable();

    /**
     * Table probe for operationV2: success shows the table and its id column exist.
     */
    @SqlQuery("select operationId from operationV2 where operationId=''")
    String getFirstOperationId();

    /**
     * Adds relativityWorkspaceArtifactId to an operation table that lacks it; existing rows get
     * null.
     */
    @SqlUpdate("alter table operationV2 add relativityWorkspaceArtifactId varchar(128)")
    void updateOperationsTableV1();

    /**
     * Plain insert of an operation; an operationId that is already stored causes a key violation.
     */
    @SqlUpdate("insert into operationV2 (operationId, sessionId, operationExecutionPosition, operationWorkflowPosition, operationType, operationName, operationStartEpoch , operationEndEpoch, operationNextEventEpoch, nuixCaseId, relativityWorkspaceArtifactId, operationHasWarnings, operationHasError) values (:operationId, :sessionId, :operationExecutionPosition, :operationWorkflowPosition, :operationType, :operationName, :operationStartEpoch, :operationEndEpoch, :operationNextEventEpoch, :nuixCaseId, :relativityWorkspaceArtifactId, :operationHasWarnings, :operationHasError)")
    void addOperation(@BindBean Operation operation);

    /**
     * Batch insert, one execution per operation.
     */
    @SqlBatch("insert into operationV2 (operationId, sessionId, operationExecutionPosition, operationWorkflowPosition, operationType, operationName, operationStartEpoch , operationEndEpoch, operationNextEventEpoch, nuixCaseId, relativityWorkspaceArtifactId, operationHasWarnings, operationHasError) values (:operationId, :sessionId, :operationExecutionPosition, :operationWorkflowPosition, :operationType, :operationName, :operationStartEpoch, :operationEndEpoch, :operationNextEventEpoch, :nuixCaseId, :relativityWorkspaceArtifactId, :operationHasWarnings, :operationHasError)")
    void addOperations(@BindBean Collection<Operation> operations);

    /**
     * Upserts an operation. All variants overwrite every non-key column, so nulls in the bean
     * replace stored values.
     */
    @UseDriverSqlLocator
    @Query.List(
        {
            @Query(type = MSSQL, query = "IF NOT EXISTS (SELECT * FROM operationV2 WHERE operationId = :operationId) insert into operationV2 (operationId, sessionId, operationExecutionPosition, operationWorkflowPosition, operationType, operationName, operationStartEpoch , operationEndEpoch, operationNextEventEpoch, nuixCaseId, relativityWorkspaceArtifactId, operationHasWarnings, operationHasError) values (:operationId, :sessionId, :operationExecutionPosition, :operationWorkflowPosition, :operationType, :operationName, :operationStartEpoch, :operationEndEpoch, :operationNextEventEpoch, :nuixCaseId, :relativityWorkspaceArtifactId, :operationHasWarnings, :operationHasError) else update operationV2 set sessionId = :sessionId, operationExecutionPosition = :operationExecutionPosition, operationWorkflowPosition = :operationWorkflowPosition, operationType = :operationType, operationName = :operationName, operationStartEpoch = :operationStartEpoch , operationEndEpoch = :operationEndEpoch, operationNextEventEpoch = :operationNextEventEpoch, nuixCaseId = :nuixCaseId, relativityWorkspaceArtifactId = :relativityWorkspaceArtifactId, operationHasWarnings = :operationHasWarnings, operationHasError = :operationHasError WHERE operationId = :operationId"),
            @Query(type = SQL_LITE, query = "replace into operationV2 (operationId, sessionId, operationExecutionPosition, operationWorkflowPosition, operationType, operationName, operationStartEpoch , operationEndEpoch, operationNextEventEpoch, nuixCaseId, relativityWorkspaceArtifactId, operationHasWarnings, operationHasError) values (:operationId, :sessionId, :operationExecutionPosition, :operationWorkflowPosition, :operationType, :operationName, :operationStartEpoch, :operationEndEpoch, :operationNextEventEpoch, :nuixCaseId, :relativityWorkspaceArtifactId, :operationHasWarnings, :operationHasError)"),
            @Query(type = POSTGRES, query = "insert into operationV2 (operationId, sessionId, operationExecutionPosition, operationWorkflowPosition, operationType, operationName, operationStartEpoch , operationEndEpoch, operationNextEventEpoch, nuixCaseId, relativityWorkspaceArtifactId, operationHasWarnings, operationHasError) values (:operationId, :sessionId, :operationExecutionPosition, :operationWorkflowPosition, :operationType, :operationName, :operationStartEpoch, :operationEndEpoch, :operationNextEventEpoch, :nuixCaseId, :relativityWorkspaceArtifactId, :operationHasWarnings, :operationHasError) ON CONFLICT (operationId) DO UPDATE set sessionId = :sessionId, operationExecutionPosition = :operationExecutionPosition, operationWorkflowPosition = :operationWorkflowPosition, operationType = :operationType, operationName = :operationName, operationStartEpoch = :operationStartEpoch, operationEndEpoch = :operationEndEpoch, operationNextEventEpoch = :operationNextEventEpoch, nuixCaseId = :nuixCaseId, relativityWorkspaceArtifactId = :relativityWorkspaceArtifactId, operationHasWarnings = :operationHasWarnings, operationHasError = :operationHasError")
        }
    )
    @SqlUpdate
    void replaceOperation(@BindBean Operation operation);

    /**
     * Batched upsert using the same statements. A repeated operationId ends with its later
     * element's values.
     */
    @UseDriverSqlLocator
    @Query.List(
        {
            @Query(type = MSSQL, query = "IF NOT EXISTS (SELECT * FROM operationV2 WHERE operationId = :operationId) insert into operationV2 (operationId, sessionId, operationExecutionPosition, operationWorkflowPosition, operationType, operationName, operationStartEpoch , operationEndEpoch, operationNextEventEpoch, nuixCaseId, relativityWorkspaceArtifactId, operationHasWarnings, operationHasError) values (:operationId, :sessionId, :operationExecutionPosition, :operationWorkflowPosition, :operationType, :operationName, :operationStartEpoch, :operationEndEpoch, :operationNextEventEpoch, :nuixCaseId, :relativityWorkspaceArtifactId, :operationHasWarnings, :operationHasError) else update operationV2 set sessionId = :sessionId, operationExecutionPosition = :operationExecutionPosition, operationWorkflowPosition = :operationWorkflowPosition, operationType = :operationType, operationName = :operationName, operationStartEpoch = :operationStartEpoch , operationEndEpoch = :operationEndEpoch, operationNextEventEpoch = :operationNextEventEpoch, nuixCaseId = :nuixCaseId, relativityWorkspaceArtifactId = :relativityWorkspaceArtifactId, operationHasWarnings = :operationHasWarnings, operationHasError = :operationHasError WHERE operationId = :operationId"),
            @Query(type = SQL_LITE, query = "replace into operationV2 (operationId, sessionId, operationExecutionPosition, operationWorkflowPosition, operationType, operationName, operationStartEpoch , operationEndEpoch, operationNextEventEpoch, nuixCaseId, relativityWorkspaceArtifactId, operationHasWarnings, operationHasError) values (:operationId, :sessionId, :operationExecutionPosition, :operationWorkflowPosition, :operationType, :operationName, :operationStartEpoch, :operationEndEpoch, :operationNextEventEpoch, :nuixCaseId, :relativityWorkspaceArtifactId, :operationHasWarnings, :operationHasError)"),
            @Query(type = POSTGRES, query = "insert into operationV2 (operationId, sessionId, operationExecutionPosition, operationWorkflowPosition, operationType, operationName, operationStartEpoch , operationEndEpoch, operationNextEventEpoch, nuixCaseId, relativityWorkspaceArtifactId, operationHasWarnings, operationHasError) values (:operationId, :sessionId, :operationExecutionPosition, :operationWorkflowPosition, :operationType, :operationName, :operationStartEpoch, :operationEndEpoch, :operationNextEventEpoch, :nuixCaseId, :relativityWorkspaceArtifactId, :operationHasWarnings, :operationHasError) ON CONFLICT (operationId) DO UPDATE set sessionId = :sessionId, operationExecutionPosition = :operationExecutionPosition, operationWorkflowPosition = :operationWorkflowPosition, operationType = :operationType, operationName = :operationName, operationStartEpoch = :operationStartEpoch, operationEndEpoch = :operationEndEpoch, operationNextEventEpoch = :operationNextEventEpoch, nuixCaseId = :nuixCaseId, relativityWorkspaceArtifactId = :relativityWorkspaceArtifactId, operationHasWarnings = :operationHasWarnings, operationHasError = :operationHasError")
        }
    )
    @SqlBatch
    void replaceOperations(@BindBean Collection<Operation> operations);
    
    /**
     * Reads every operation.
     */
    @SqlQuery("select operationId, sessionId, operationExecutionPosition, operationWorkflowPosition, operationType, operationName, operationStartEpoch , operationEndEpoch, operationNextEventEpoch, nuixCaseId, relativityWorkspaceArtifactId, operationHasWarnings, operationHasError from operationV2")
    @RegisterBeanMapper(Operation.class)
    List<Operation> getOperations();

    /**
     * Removes a single operation row. Mime-type volume and setting rows that carry the same
     * operationId remain until they are deleted separately, for example with
     * deleteMimeTypeVolumes.
     */
    @SqlUpdate("delete from operationV2 where operationId = :operationId ")
    void deleteOperation(@Bind("operationId") String operationId);
    
    /**
     * Returns operations started within an inclusive range. A null start epoch never matches.
     */
    @SqlQuery("select operationId, sessionId, operationExecutionPosition, operationWorkflowPosition, operationType, operationName, operationStartEpoch , operationEndEpoch, operationNextEventEpoch, nuixCaseId, relativityWorkspaceArtifactId, operationHasWarnings, operationHasError from operationV2 where operationStartEpoch >= :afterDate and operationStartEpoch <= :beforeDate")
    @RegisterBeanMapper(Operation.class)
    List<Operation> getOperationsWithDateRange(@Bind("afterDate") long afterDate, @Bind("beforeDate") long beforeDate);

    /**
     * Returns every operation run against one case; an unknown case id gives an empty list.
     */
    @SqlQuery("select operationId, sessionId, operationExecutionPosition, operationWorkflowPosition, operationType, operationName, operationStartEpoch , operationEndEpoch, operationNextEventEpoch, nuixCaseId, relativityWorkspaceArtifactId, operationHasWarnings, operationHasError from operationV2 where nuixCaseId = :nuixCaseId")
    @RegisterBeanMapper(Operation.class)
    List<Operation> getOperationsWithNuixCase(@Bind("nuixCaseId") String nuixCaseId);

    /**
     * Reads only the ids of operations started within the inclusive range, so no bean mapping is
     * needed.
     */
    @SqlQuery("select operationId from operationV2 where operationStartEpoch >= :afterDate and operationStartEpoch <= :beforeDate")
    List<String> getOperationIdsWithDateRange(@Bind("afterDate") long afterDate, @Bind("beforeDate") long beforeDate);
    
    /**
     * Returns one entry per operation row of the session, not per case. A session with three
     * operations on one case returns that case id three times, and operations with no case give
     * null entries.
     */
    @SqlQuery("select nuixCaseId from operationV2 where sessionId = :sessionId")
    List<String> getSessionNuixCases(@Bind("sessionId") String sessionId);

    /**
     * The reverse lookup: one sessionId per operation on the case, with duplicates kept.
     */
    @SqlQuery("select sessionId from operationV2 where nuixCaseId = :nuixCaseId")
    List<String> getNuixCaseSessions(@Bind("nuixCaseId") String nuixCaseId);

    /**
     * DISTINCT collapses repeated (sessionId, nuixCaseId) pairs, so each session-case pair is
     * returned once, mapped onto SessionCase.
     */
    @SqlQuery("select DISTINCT sessionId, nuixCaseId from operationV2")
    @RegisterBeanMapper(SessionCase.class)
    List<SessionCase> getSessionCases();
    
    /**
     * Pairs sessions and cases as getSessionCases does, but only for operations started in the
     * inclusive range, and adds relativityWorkspaceArtifactId. DISTINCT applies to all three
     * columns, so one session and case with two workspaces yields two rows.
     */
    @SqlQuery("select DISTINCT sessionId, nuixCaseId, relativityWorkspaceArtifactId from operationV2 where operationStartEpoch >= :afterDate and operationStartEpoch <= :beforeDate")
    @RegisterBeanMapper(SessionCase.class)
    List<SessionCase> getSessionCasesWithDateRange(@Bind("afterDate") long afterDate, @Bind("beforeDate") long beforeDate);

    /**
     * Returns all operation ids as a Set.
     */
    @SqlQuery("select operationId from operationV2")
    Set<String> getOperationIds();

    /**
     * Creates the parameter table, keyed by (parameterName, jobId), so each job holds one value
     * per parameter name.
     */
    @UseDriverSqlLocator
    @Query.List(
        {
            // nvarchar(max) is allowed for parameterValue because it is not part of the key; the
            // two key columns are varchar(128).
            @Query(type = MSSQL, query = "create table parameterV2 (parameterName varchar(128), jobId varchar(128), parameterValue nvarchar(max), PRIMARY KEY(parameterName,jobId) )"),
            @Query(type = SQL_LITE, query = "create table parameterV2 (parameterName varchar(128), jobId varchar(128), parameterValue text, PRIMARY KEY(parameterName,jobId))"),
            @Query(type = POSTGRES, query = "create table parameterV2 (parameterName varchar(128), jobId varchar(128), parameterValue text, PRIMARY KEY(parameterName,jobId))")
        }
    )
    @SqlUpdate
    void createParameterTable();

    //check that the table exists
    @SqlQuery("select parameterName from parameterV2 where jobId=''")
    String getFirstParameterId();

    //add parameter
    @SqlUpdate("insert into parameterV2 (parameterName, jobId, parameterValue) values (:parameterName, :jobId, :parameterValue)")
    void addParameter(@BindBean Parameter parameter);

    /**
     * Batch insert of parameters. A repeated (name, job) pair causes a key violation.
     */
    @SqlBatch("insert into parameterV2 (parameterName, jobId, parameterValue) values (:parameterName, :jobId, :parameterValue)")
    void addParameters(@BindBean Collection<Parameter> parameters);

    /**
     * Batched upsert split into chunks of 256 statements. For example, 600 parameters run as
     * batches of 256, 256 and 88, and the returned array still holds 600 counts in collection
     * order.
     */
    @UseDriverSqlLocator
    @Query.List(
        {
            // PostgreSQL's ON CONFLICT (parameterName, jobId) names the full primary key, which it
            // needs in order to match a unique constraint.
            @Query(type = MSSQL, query = "IF NOT EXISTS (SELECT * FROM parameterV2 WHERE parameterName = :parameterName and jobId = :jobId) insert into parameterV2 (parameterName, jobId, parameterValue) values (:parameterName, :jobId, :parameterValue) else update parameterV2 set parameterValue = :parameterValue where parameterName = :parameterName and jobId = :jobId"),
            @Query(type = SQL_LITE, query = "replace into parameterV2 (parameterName, jobId, parameterValue) values (:parameterName, :jobId, :parameterValue)"),
            @Query(type = POSTGRES, query = "insert into parameterV2 (parameterName, jobId, parameterValue) values (:parameterName, :jobId, :parameterValue) ON CONFLICT (parameterName, jobId) DO UPDATE SET parameterValue = :parameterValue")
        }
    )
    @SqlBatch
    @BatchChunkSize(256)
    int[] replaceParameters(@BindBean Collection<Parameter> parameters);
    
    /**
     * Changes the value for one (name, job) pair and returns 0 when the pair is not stored.
     */
    @SqlUpdate("update parameterV2 set parameterValue = :parameterValue where parameterName = :parameterName and jobId = :jobId")
    int updateParameter(@BindBean Parameter parameter);
    
    /**
     * Reads every parameter of every job.
     */
    @SqlQuery("select parameterName, jobId, parameterValue from parameterV2")
    @RegisterBeanMapper(Parameter.class)
    List<Parameter> getParameters();

    /**
     * DISTINCT gives each parameter name once, whichever jobs use it.
     */
    @SqlQuery("select DISTINCT parameterName from parameterV2")
    List<String> getParameterNames();
    
    /**
     * Removes every parameter row but keeps the table. It runs the same statement as
     * deleteAllparameterV2.
     */
    @SqlUpdate("delete from parameterV2")
    void deleteAllParameters();
    
    /**
     * Creates the resource pool table, which holds an id and an unbounded name.
     */
    @UseDriverSqlLocator
    @Query.List(
        {
            @Query(type = MSSQL, query = "create table resourcePoolV2 (resourcePoolId varchar(128) primary key not null, resourcePoolName nvarchar(max))"),
            @Query(type = SQL_LITE, query = "create table resourcePoolV2 (resourcePoolId varchar(128) primary key not null, resourcePoolName text)"),
            @Query(type = POSTGRES, query = "create table resourcePoolV2 (resourcePoolId varchar(128) primary key not null, resourcePoolName text)")
        }
    )
    @SqlUpdate
    void createResourcePoolTable();

    //check that the table exists
    @SqlQuery("select resourcePoolId from resourcePoolV2 where resourcePoolId=''")
    String getFirstResourcePoolId();
    
    //add resourcePool
    @SqlUpdate("insert into resourcePoolV2 (resourcePoolId, resourcePoolName) values (:resourcePoolId, :resourcePoolName)")
    void addResourcePool(@BindBean ResourcePool resourcePool);
    
    /**
     * Renames a pool and returns 0 for an unknown id.
     */
    @SqlUpdate("update resourcePoolV2 set resourcePoolName = :resourcePoolName where resourcePoolId = :resourcePoolId")
    int updateResourcePool(@BindBean ResourcePool resourcePool);
    
    /**
     * Upserts a pool. With one non-key column, all variants agree.
     */
    @UseDriverSqlLocator
    @Query.List(
        {
            @Query(type = MSSQL, query = "IF NOT EXISTS (SELECT * FROM resourcePoolV2 WHERE resourcePoolId = :resourcePoolId) insert into resourcePoolV2 (resourcePoolId, resourcePoolName) values (:resourcePoolId, :resourcePoolName) else update resourcePoolV2 set resourcePoolName = :resourcePoolName where resourcePoolId = :resourcePoolId"),
            @Query(type = SQL_LITE, query = "replace into resourcePoolV2 (resourcePoolId, resourcePoolName) values (:resourcePoolId, :resourcePoolName)"),
            @Query(type = POSTGRES, query = "insert into resourcePoolV2 (resourcePoolId, resourcePoolName) values (:resourcePoolId, :resourcePoolName) ON CONFLICT (resourcePoolId) DO UPDATE set resourcePoolName = :resourcePoolName")
        }
    )
    @SqlUpdate
    void replaceResourcePool(@BindBean ResourcePool resourcePool);
    
    /**
     * Reads every resource pool.
     */
    @SqlQuery("select resourcePoolId, resourcePoolName from resourcePoolV2")
    @RegisterBeanMapper(ResourcePool.class)
    List<ResourcePool> getResourcePools();
    
    /**
     * Creates the server table. Engines refer to servers through engineV2.serverId.
     */
    @UseDriverSqlLocator
    @Query.List(
        {
            @Query(type = MSSQL, query = "create table serverV2 (serverId varchar(128) primary key not null, serverName nvarchar(max))"),
            @Query(type = SQL_LITE, query = "create table serverV2 (serverId varchar(128) primary key not null, serverName text)"),
            @Query(type = POSTGRES, query = "create table serverV2 (serverId varchar(128) primary key not null, serverName text)")
        }
    )
    @SqlUpdate
    void createServerTable();

    //check that the table exists
    @SqlQuery("select serverId from serverV2  where serverId=''")
    String getFirstServerId();
    
    //add server
    @SqlUpdate("insert into serverV2 (serverId, serverName) values (:serverId, :serverName)")
    void addServer(@BindBean Server server);
    
    /**
     * Renames a server and returns the affected-row count.
     */
    @SqlUpdate("update serverV2 set serverName = :serverName where serverId = :serverId")
    int updateServer(@BindBean Server server);
    
    /**
     * Upserts a server; the name is the only non-key column, so all variants agree.
     */
    @UseDriverSqlLocator
    @Query.List(
        {
            @Query(type = MSSQL, query = "IF NOT EXISTS (SELECT * FROM serverV2 WHERE serverId = :serverId) insert into serverV2 (serverId, serverName) values (:serverId, :serverName) else update serverV2 set serverName = :serverName where serverId = :serverId"),
            @Query(type = SQL_LITE, query = "replace into serverV2 (serverId, serverName) values (:serverId, :serverName)"),
            @Query(type = POSTGRES, query = "insert into serverV2 (serverId, serverName) values (:serverId, :serverName) ON CONFLICT (serverId) DO UPDATE SET serverName = :serverName")
        }
    )
    @SqlUpdate
    void replaceServer(@BindBean Server server);
    
    /**
     * Reads every server.
     */
    @SqlQuery("select serverId, serverName from serverV2")
    @RegisterBeanMapper(Server.class)
    List<Server> getServers();

    /**
     * Creates the workflow table. libraryId links a workflow to libraryV2 by value only.
     */
    @UseDriverSqlLocator
    @Query.List(
        {
            @Query(type = MSSQL, query = "create table workflowV2 (workflowId varchar(128) primary key not null, libraryId varchar(128), workflowName nvarchar(max))"),
            @Query(type = SQL_LITE, query = "create table workflowV2 (workflowId varchar(128) primary key not null, libraryId varchar(128), workflowName text)"),
            @Query(type = POSTGRES, query = "create table workflowV2 (workflowId varchar(128) primary key not null, libraryId varchar(128), workflowName text)")
        }
    )
    @SqlUpdate
    void createWorkflowTable();

    //check that the table exists
    @SqlQuery("select workflowId from workflowV2 where workflowId=''")
    String getFirstWorkflowId();
    
    //add workflow
    @SqlUpdate("insert into workflowV2 (workflowId, libraryId, workflowName) values (:workflowId, :libraryId, :workflowName)")
    void addWorkflow(@BindBean Workflow workflow);
    
    /**
     * Renames a workflow only; libraryId keeps its stored value.
     */
    @SqlUpdate("update workflowV2 set workflowName = :workflowName where workflowId = :workflowId")
    int updateWorkflow(@BindBean Workflow workflow);
    
    /**
     * On an existing id, SQL Server and PostgreSQL change only workflowName and keep libraryId.
     * SQLite's replace into takes libraryId from the bean as well.
     */
    @UseDriverSqlLocator
    @Query.List(
        {
            @Query(type = MSSQL, query = "IF NOT EXISTS (SELECT * FROM workflowV2 WHERE workflowId = :workflowId) insert into workflowV2 (workflowId, libraryId, workflowName) values (:workflowId, :libraryId, :workflowName) else update workflowV2 set workflowName = :workflowName where workflowId = :workflowId"),
            @Query(type = SQL_LITE, query = "replace into workflowV2 (workflowId, libraryId, workflowName) values (:workflowId, :libraryId, :workflowName)"),
            @Query(type = POSTGRES, query = "insert into workflowV2 (workflowId, libraryId, workflowName) values (:workflowId, :libraryId, :workflowName) ON CONFLICT (workflowId) DO UPDATE SET workflowName = :workflowName")
        }
    )
    @SqlUpdate
    void replaceWorkflow(@BindBean Workflow workflow);
    
    /**
     * Reads every workflow.
     */
    @SqlQuery("select workflowId, libraryId, workflowName from workflowV2")
    @RegisterBeanMapper(Workflow.class)
    List<Workflow> getWorkflows();

    /**
     * Creates the session table, whose nineteen columns make it the widest here. The volumes are
     * bigint, sessionWorkers is int, and remote is bit on SQL Server and boolean elsewhere. The
     * columns that have separate alter methods below are already included, so those alters fail on
     * a table made here.
     */
    @UseDriverSqlLocator
    @Query.List(
        {
            @Query(type = MSSQL, query = "create table sessionV2 (sessionId varchar(128) primary key not null, jobId varchar(128), licenseId varchar(128), productName nvarchar(512), productVersion nvarchar(512), nuixVersion nvarchar(512), nuixLicenseType nvarchar(512), sessionStartEpoch bigInt, sessionEndEpoch bigInt, sessionWorkers int, volumeLoaded bigInt, volumeExported bigInt, volumeOcred bigInt, remote bit, diagnosticLevel varchar(128), nuixLicenseId varchar(128), nuixLicenseFingerprint varchar(128), relativityServiceId nvarchar(512), nuixLicenseOwner nvarchar(512))"),
            @Query(type = SQL_LITE, query = "create table sessionV2 (sessionId varchar(128) primary key not null, jobId varchar(128), licenseId varchar(128), productName TEXT, productVersion TEXT, nuixVersion TEXT, nuixLicenseType TEXT, sessionStartEpoch bigInt, sessionEndEpoch bigInt, sessionWorkers int, volumeLoaded bigInt, volumeExported bigInt, volumeOcred bigInt, remote boolean, diagnosticLevel varchar(128), nuixLicenseId varchar(128), nuixLicenseFingerprint varchar(128), relativityServiceId TEXT, nuixLicenseOwner TEXT)"),
            @Query(type = POSTGRES, query = "create table sessionV2 (sessionId varchar(128) primary key not null, jobId varchar(128), licenseId varchar(128), productName TEXT, productVersion TEXT, nuixVersion TEXT, nuixLicenseType TEXT, sessionStartEpoch bigInt, sessionEndEpoch bigInt, sessionWorkers int, volumeLoaded bigInt, volumeExported bigInt, volumeOcred bigInt, remote boolean, diagnosticLevel varchar(128), nuixLicenseId varchar(128), nuixLicenseFingerprint varchar(128), relativityServiceId TEXT, nuixLicenseOwner TEXT)")
        }
    )
    @SqlUpdate
    void createSessionTable();

    //Check to see if diagnosticLevel exists
    @SqlQuery("select diagnosticLevel from sessionV2 where sessionId=''")
    String testSessionsTable1();
    
    /**
     * Pairs with testSessionsTable1: if that probe fails, the column is absent and this statement
     * adds it, with null for existing rows. Run on a table that has the column, it raises a
     * duplicate-column error.
     */
    @SqlUpdate("alter table sessionV2 add diagnosticLevel varchar(128)")
    void updateSessionsTable1();

    //Check to see if volumeOcred exists
    @SqlQuery("select volumeOcred from sessionV2 where sessionId=''")
    String testSessionsTable2();
    
    /**
     * Adds volumeOcred following the same pattern, paired with testSessionsTable2.
     */
    @SqlUpdate("alter table sessionV2 add volumeOcred bigInt")
    void updateSessionsTable2();

    //Check to see if nuixLicenseId and nuixLicenseFingerprint and nuixLicenseOwner exists
    @UseDriverSqlLocator
    @Query.List(
        {
            // This probe reads three columns at once, so it fails if any of nuixLicenseId,
            // nuixLicenseFingerprint or nuixLicenseOwner is absent, but it cannot tell which. TOP
            // 1 and LIMIT 1 keep it to a single row.
            @Query(type = MSSQL, query = "select top 1 nuixLicenseId, nuixLicenseFingerprint, nuixLicenseOwner from sessionV2"),
            @Query(type = SQL_LITE, query = "select nuixLicenseId, nuixLicenseFingerprint, nuixLicenseOwner from sessionV2 LIMIT 1"),
            @Query(type = POSTGRES, query = "select nuixLicenseId, nuixLicenseFingerprint, nuixLicenseOwner from sessionV2 LIMIT 1")
        }
    )
    @SqlQuery
    String testSessionsTable3();
    
    /**
     * First of three separate alters for the columns tested by testSessionsTable3. Each adds one
     * column, so on a table that holds some but not all of them, the alter for a column that
     * exists raises an error.
     */
    @SqlUpdate("alter table sessionV2 add nuixLicenseId varchar(128)")
    void updateSessionsTable3a();
    
    /**
     * Adds nuixLicenseFingerprint on its own; existing rows get null.
     */
    @SqlUpdate("alter table sessionV2 add nuixLicenseFingerprint varchar(128)")
    void updateSessionsTable3b();
    
    /**
     * Adds nuixLicenseOwner on its own, with one statement shared by all databases.
     */
    @SqlUpdate("alter table sessionV2 add nuixLicenseOwner nvarchar(512)")
    void updateSessionsTable3c();
    
    //Check to see if relativityServiceId exists
    @SqlQuery("select relativityServiceId from sessionV2 where sessionId=''")
    String testSessionsTable4();
    
    /**
     * Adds relativityServiceId, paired with testSessionsTable4; existing rows read back null.
     */
    @SqlUpdate("alter table sessionV2 add relativityServiceId nvarchar(512)")
    void updateSessionsTable4();

    //check that the table exists
    @SqlQuery("select sessionId from sessionV2 where sessionId=''")
    String getFirstSessionId();
    
    //add session
    @SqlUpdate("insert into sessionV2 (sessionId, jobId, licenseId, productName, productVersion, nuixVersion, nuixLicenseType, sessionStartEpoch, sessionEndEpoch, sessionWorkers, volumeLoaded, volumeExported, volumeOcred, remote, diagnosticLevel, nuixLicenseId, nuixLicenseFingerprint, relativityServiceId, nuixLicenseOwner) values (:sessionId, :jobId, :licenseId, :productName, :productVersion, :nuixVersion, :nuixLicenseType, :sessionStartEpoch, :sessionEndEpoch, :sessionWorkers, :volumeLoaded, :volumeExported, :volumeOcred, :remote, :diagnosticLevel, :nuixLicenseId, :nuixLicenseFingerprint, :relativityServiceId, :nuixLicenseOwner)")
    void addSession(@BindBean Session session);
    
    /**
     * Batch insert of sessions, one execution per element. A stored or repeated sessionId raises a
     * key violation.
     */
    @SqlBatch("insert into sessionV2 (sessionId, jobId, licenseId, productName, productVersion, nuixVersion, nuixLicenseType, sessionStartEpoch, sessionEndEpoch, sessionWorkers, volumeLoaded, volumeExported, volumeOcred, remote, diagnosticLevel, nuixLicenseId, nuixLicenseFingerprint, relativityServiceId, nuixLicenseOwner) values (:sessionId, :jobId, :licenseId, :productName, :productVersion, :nuixVersion, :nuixLicenseType, :sessionStartEpoch, :sessionEndEpoch, :sessionWorkers, :volumeLoaded, :volumeExported, :volumeOcred, :remote, :diagnosticLevel, :nuixLicenseId, :nuixLicenseFingerprint, :relativityServiceId, :nuixLicenseOwner)")
    void addSessions(@BindBean Collection<Session> sessions);
    
    /**
     * Upserts a session. Every variant overwrites all eighteen non-key columns, so the bean must
     * carry the session's full state.
     */
    @UseDriverSqlLocator
    @Query.List(
        {
            @Query(type = MSSQL, query = "IF NOT EXISTS (SELECT * FROM sessionV2 WHERE sessionId = :sessionId) insert into sessionV2 (sessionId, jobId, licenseId, productName, productVersion, nuixVersion, nuixLicenseType, sessionStartEpoch, sessionEndEpoch, sessionWorkers, volumeLoaded, volumeExported, volumeOcred, remote, diagnosticLevel, nuixLicenseId, nuixLicenseFingerprint, relativityServiceId, nuixLicenseOwner) values (:sessionId, :jobId, :licenseId, :productName, :productVersion, :nuixVersion, :nuixLicenseType, :sessionStartEpoch, :sessionEndEpoch, :sessionWorkers, :volumeLoaded, :volumeExported, :volumeOcred, :remote, :diagnosticLevel, :nuixLicenseId, :nuixLicenseFingerprint, :relativityServiceId, :nuixLicenseOwner) else update sessionV2 set jobId = :jobId, licenseId = :licenseId, productName = :productName, productVersion = :productVersion, nuixVersion = :nuixVersion, nuixLicenseType = :nuixLicenseType, sessionStartEpoch = :sessionStartEpoch, sessionEndEpoch = :sessionEndEpoch, sessionWorkers = :sessionWorkers, volumeLoaded = :volumeLoaded, volumeExported = :volumeExported, volumeOcred = :volumeOcred, remote = :remote, diagnosticLevel = :diagnosticLevel, nuixLicenseId = :nuixLicenseId, nuixLicenseFingerprint = :nuixLicenseFingerprint, relativityServiceId = :relativityServiceId, nuixLicenseOwner = :nuixLicenseOwner where sessionId = :sessionId"),
            @Query(type = SQL_LITE, query = "replace into sessionV2 (sessionId, jobId, licenseId, productName, productVersion, nuixVersion, nuixLicenseType, sessionStartEpoch, sessionEndEpoch, sessionWorkers, volumeLoaded, volumeExported, volumeOcred, remote, diagnosticLevel, nuixLicenseId, nuixLicenseFingerprint, relativityServiceId, nuixLicenseOwner) values (:sessionId, :jobId, :licenseId, :productName, :productVersion, :nuixVersion, :nuixLicenseType, :sessionStartEpoch, :sessionEndEpoch, :sessionWorkers, :volumeLoaded, :volumeExported, :volumeOcred, :remote, :diagnosticLevel, :nuixLicenseId, :nuixLicenseFingerprint, :relativityServiceId, :nuixLicenseOwner)"),
            @Query(type = POSTGRES, query = "insert into sessionV2 (sessionId, jobId, licenseId, productName, productVersion, nuixVersion, nuixLicenseType, sessionStartEpoch, sessionEndEpoch, sessionWorkers, volumeLoaded, volumeExported, volumeOcred, remote, diagnosticLevel, nuixLicenseId, nuixLicenseFingerprint, relativityServiceId, nuixLicenseOwner) values (:sessionId, :jobId, :licenseId, :productName, :productVersion, :nuixVersion, :nuixLicenseType, :sessionStartEpoch, :sessionEndEpoch, :sessionWorkers, :volumeLoaded, :volumeExported, :volumeOcred, :remote, :diagnosticLevel, :nuixLicenseId, :nuixLicenseFingerprint, :relativityServiceId, :nuixLicenseOwner) ON CONFLICT (sessionId) DO UPDATE set jobId = :jobId, licenseId = :licenseId, productName = :productName, productVersion = :productVersion, nuixVersion = :nuixVersion, nuixLicenseType = :nuixLicenseType, sessionStartEpoch = :sessionStartEpoch, sessionEndEpoch = :sessionEndEpoch, sessionWorkers = :sessionWorkers, volumeLoaded = :volumeLoaded, volumeExported = :volumeExported, volumeOcred = :volumeOcred, remote = :remote, diagnosticLevel = :diagnosticLevel, nuixLicenseId = :nuixLicenseId, nuixLicenseFingerprint = :nuixLicenseFingerprint, relativityServiceId = :relativityServiceId, nuixLicenseOwner = :nuixLicenseOwner")
        }
    )
    @SqlUpdate
    void replaceSession(@BindBean Session session);

    /**
     * Batched upsert. A sessionId repeated in the collection ends with its later element's values.
     */
    @UseDriverSqlLocator
    @Query.List(
        {
            @Query(type = MSSQL, query = "IF NOT EXISTS (SELECT * FROM sessionV2 WHERE sessionId = :sessionId) insert into sessionV2 (sessionId, jobId, licenseId, productName, productVersion, nuixVersion, nuixLicenseType, sessionStartEpoch, sessionEndEpoch, sessionWorkers, volumeLoaded, volumeExported, volumeOcred, remote, diagnosticLevel, nuixLicenseId, nuixLicenseFingerprint, relativityServiceId, nuixLicenseOwner) values (:sessionId, :jobId, :licenseId, :productName, :productVersion, :nuixVersion, :nuixLicenseType, :sessionStartEpoch, :sessionEndEpoch, :sessionWorkers, :volumeLoaded, :volumeExported, :volumeOcred, :remote, :diagnosticLevel, :nuixLicenseId, :nuixLicenseFingerprint, :relativityServiceId, :nuixLicenseOwner) else update sessionV2 set jobId = :jobId, licenseId = :licenseId, productName = :productName, productVersion = :productVersion, nuixVersion = :nuixVersion, nuixLicenseType = :nuixLicenseType, sessionStartEpoch = :sessionStartEpoch, sessionEndEpoch = :sessionEndEpoch, sessionWorkers = :sessionWorkers, volumeLoaded = :volumeLoaded, volumeExported = :volumeExported, volumeOcred = :volumeOcred, remote = :remote, diagnosticLevel = :diagnosticLevel, nuixLicenseId = :nuixLicenseId, nuixLicenseFingerprint = :nuixLicenseFingerprint, relativityServiceId = :relativityServiceId, nuixLicenseOwner = :nuixLicenseOwner where sessionId = :sessionId"),
            @Query(type = SQL_LITE, query = "replace into sessionV2 (sessionId, jobId, licenseId, productName, productVersion, nuixVersion, nuixLicenseType, sessionStartEpoch, sessionEndEpoch, sessionWorkers, volumeLoaded, volumeExported, volumeOcred, remote, diagnosticLevel, nuixLicenseId, nuixLicenseFingerprint, relativityServiceId, nuixLicenseOwner) values (:sessionId, :jobId, :licenseId, :productName, :productVersion, :nuixVersion, :nuixLicenseType, :sessionStartEpoch, :sessionEndEpoch, :sessionWorkers, :volumeLoaded, :volumeExported, :volumeOcred, :remote, :diagnosticLevel, :nuixLicenseId, :nuixLicenseFingerprint, :relativityServiceId, :nuixLicenseOwner)"),
            @Query(type = POSTGRES, query = "insert into sessionV2 (sessionId, jobId, licenseId, productName, productVersion, nuixVersion, nuixLicenseType, sessionStartEpoch, sessionEndEpoch, sessionWorkers, volumeLoaded, volumeExported, volumeOcred, remote, diagnosticLevel, nuixLicenseId, nuixLicenseFingerprint, relativityServiceId, nuixLicenseOwner) values (:sessionId, :jobId, :licenseId, :productName, :productVersion, :nuixVersion, :nuixLicenseType, :sessionStartEpoch, :sessionEndEpoch, :sessionWorkers, :volumeLoaded, :volumeExported, :volumeOcred, :remote, :diagnosticLevel, :nuixLicenseId, :nuixLicenseFingerprint, :relativityServiceId, :nuixLicenseOwner) ON CONFLICT (sessionId) DO UPDATE set jobId = :jobId, licenseId = :licenseId, productName = :productName, productVersion = :productVersion, nuixVersion = :nuixVersion, nuixLicenseType = :nuixLicenseType, sessionStartEpoch = :sessionStartEpoch, sessionEndEpoch = :sessionEndEpoch, sessionWorkers = :sessionWorkers, volumeLoaded = :volumeLoaded, volumeExported = :volumeExported, volumeOcred = :volumeOcred, remote = :remote, diagnosticLevel = :diagnosticLevel, nuixLicenseId = :nuixLicenseId, nuixLicenseFingerprint = :nuixLicenseFingerprint, relativityServiceId = :relativityServiceId, nuixLicenseOwner = :nuixLicenseOwner")
        }
    )
    @SqlBatch
    void replaceSessions(@BindBean Collection<Session> sessions);
    
    /**
     * Reads every session with all nineteen columns.
     */
    @SqlQuery("select sessionId, jobId, licenseId, productName, productVersion, nuixVersion, nuixLicenseType, sessionStartEpoch, sessionEndEpoch, sessionWorkers, volumeLoaded, volumeExported, volumeOcred, remote, diagnosticLevel, nuixLicenseId, nuixLicenseFingerprint, relativityServiceId, nuixLicenseOwner from sessionV2")
    @RegisterBeanMapper(Session.class)
    List<Session> getSessions();

    /**
     * Returns sessions started within an inclusive epoch range; a null start epoch never matches.
     */
    @SqlQuery("select sessionId, jobId, licenseId, productName, productVersion, nuixVersion, nuixLicenseType, sessionStartEpoch, sessionEndEpoch, sessionWorkers, volumeLoaded, volumeExported, volumeOcred, remote, diagnosticLevel, nuixLicenseId, nuixLicenseFingerprint, relativityServiceId, nuixLicenseOwner from sessionV2 where sessionStartEpoch >= :afterDate and sessionStartEpoch <= :beforeDate")
    @RegisterBeanMapper(Session.class)
    List<Session> getSessionsWithDateRange(@Bind("afterDate") long afterDate, @Bind("beforeDate") long beforeDate);
    
    /**
     * Returns one session by id, or null when it is not stored.
     */
    @SqlQuery("select sessionId, jobId, licenseId, productName, productVersion, nuixVersion, nuixLicenseType, sessionStartEpoch, sessionEndEpoch, sessionWorkers, volumeLoaded, volumeExported, volumeOcred, remote, diagnosticLevel, nuixLicenseId, nuixLicenseFingerprint, relativityServiceId, nuixLicenseOwner from sessionV2 where sessionId = :sessionId")
    @RegisterBeanMapper(Session.class)
    Session getSession(@Bind("sessionId") String sessionId);
    
    /**
     * Returns a List because jobId is not a key of sessionV2: a job run in several sessions yields
     * several rows, and an unknown job yields an empty list.
     */
    @SqlQuery("select sessionId, jobId, licenseId, productName, productVersion, nuixVersion, nuixLicenseType, sessionStartEpoch, sessionEndEpoch, sessionWorkers, volumeLoaded, volumeExported, volumeOcred, remote, diagnosticLevel, nuixLicenseId, nuixLicenseFingerprint, relativityServiceId, nuixLicenseOwner from sessionV2 where jobId = :jobId")
    @RegisterBeanMapper(Session.class)
    List<Session> getJobSession(@Bind("jobId") String jobId);

    /**
     * Returns all session ids as a Set.
     */
    @SqlQuery("select sessionId from sessionV2")
    Set<String> getSessionIds();
    
    /**
     * count(*) returns one row even for an empty table, holding 0, so the result is a number
     * whether or not sessions exist.
     */
    @SqlQuery("SELECT count(*) from sessionV2")
    Integer countSessions();

    /**
     * Creates the mime type table; all its descriptive columns are unbounded text.
     */
    @UseDriverSqlLocator
    @Query.List(
        {
            @Query(type = MSSQL, query = "create table mimeTypeV2 (mimeTypeId varchar(128) primary key not null, fileType nvarchar(max), fileKind nvarchar(max), filePreferredExtension nvarchar(max))"),
            @Query(type = SQL_LITE, query = "create table mimeTypeV2 (mimeTypeId varchar(128) primary key not null, fileType text, fileKind text, filePreferredExtension text)"),
            @Query(type = POSTGRES, query = "create table mimeTypeV2 (mimeTypeId varchar(128) primary key not null, fileType text, fileKind text, filePreferredExtension text)")
        }
    )
    @SqlUpdate
    void createMimeTypeTable();

    //check that the table exists
    @SqlQuery("select mimeTypeId from mimeTypeV2 where mimeTypeId=''")
    String getFirstMimeTypeId();
    
    //add mimeType
    @SqlUpdate("insert into mimeTypeV2 (mimeTypeId, fileType, fileKind, filePreferredExtension ) values (:mimeTypeId, :fileType, :fileKind, :filePreferredExtension )")
    void addMimeType(@BindBean MimeType mimeType);
    
    /**
     * Batch insert of mime types. This table has no upsert, so a mimeTypeId that is already stored
     * raises a key violation.
     */
    @SqlBatch("insert into mimeTypeV2 (mimeTypeId, fileType, fileKind, filePreferredExtension ) values (:mimeTypeId, :fileType, :fileKind, :filePreferredExtension )")
    void addMimeTypes(@BindBean Collection<MimeType> mimeTypes);
    
    /**
     * Reads every mime type.
     */
    @SqlQuery("select mimeTypeId, fileType, fileKind, filePreferredExtension  from mimeTypeV2")
    @RegisterBeanMapper(MimeType.class)
    List<MimeType> getMimeTypes();
    
    /**
     * Volume rows are keyed by (mimeTypeId, operationId), one row per mime type per operation. A
     * single statement works across databases, and digestSize is already included.
     */
    @SqlUpdate("create table mimeTypeVolumeV2 (operationId varchar(128), mimeTypeId varchar(128), itemsCount bigint, pagesCount bigint, physicalCount bigint, physicalSize bigint, auditedCount bigint, auditedSize bigint, digestSize bigInt, primary key (mimeTypeId, operationId))")
    void createMimeTypeVolumeTable();

    //check that the table exists
    @SqlQuery("select mimeTypeId from mimeTypeVolumeV2 where mimeTypeId=''")
    String getFirstMimeTypeVolumeId();
    
    //add mimeTypeVolume
    @SqlUpdate("insert into mimeTypeVolumeV2 (operationId, mimeTypeId, itemsCount, pagesCount, physicalCount, physicalSize, auditedCount, auditedSize, digestSize) values (:operationId, :mimeTypeId, :itemsCount, :pagesCount, :physicalCount, :physicalSize, :auditedCount, :auditedSize, :digestSize)")
    void addMimeTypeVolume(@BindBean MimeTypeVolume mimeTypeVolume);
    
    /**
     * Updates the seven counters of one (operation, mime type) pair. The return is void, so a
     * caller cannot tell whether the pair existed; replaceMimeTypeVolume inserts when it does not.
     */
    @SqlUpdate("update mimeTypeVolumeV2 SET itemsCount = :itemsCount, pagesCount = :pagesCount, physicalCount = :physicalCount, physicalSize = :physicalSize, auditedCount = :auditedCount, auditedSize = :auditedSize, digestSize = :digestSize WHERE operationId = :operationId AND mimeTypeId = :mimeTypeId")
    void updateMimeTypeVolume(@BindBean MimeTypeVolume mimeTypeVolume);
    
    /**
     * Batch insert. A repeated (mimeTypeId, operationId) pair fails on the key.
     */
    @SqlBatch("insert into mimeTypeVolumeV2 (operationId, mimeTypeId, itemsCount, pagesCount, physicalCount, physicalSize, auditedCount, auditedSize, digestSize) values (:operationId, :mimeTypeId, :itemsCount, :pagesCount, :physicalCount, :physicalSize, :auditedCount, :auditedSize, :digestSize)")
    void addMimeTypeVolumes(@BindBean Collection<MimeTypeVolume> mimeTypeVolumes);
            
    /**
     * Upserts by the composite key. The counters are the only non-key columns, so all three
     * variants agree on the result.
     */
    @UseDriverSqlLocator
    @Query.List(
        {
            @Query(type = MSSQL, query = "IF NOT EXISTS (SELECT * FROM mimeTypeVolumeV2 WHERE mimeTypeId = :mimeTypeId AND operationId = :operationId) insert into mimeTypeVolumeV2 (operationId, mimeTypeId, itemsCount, pagesCount, physicalCount, physicalSize, auditedCount, auditedSize, digestSize) values (:operationId, :mimeTypeId, :itemsCount, :pagesCount, :physicalCount, :physicalSize, :auditedCount, :auditedSize, :digestSize) else update mimeTypeVolumeV2 SET itemsCount = :itemsCount, pagesCount = :pagesCount, physicalCount = :physicalCount, physicalSize = :physicalSize, auditedCount = :auditedCount, auditedSize = :auditedSize, digestSize = :digestSize WHERE operationId = :operationId AND mimeTypeId = :mimeTypeId"),
            @Query(type = SQL_LITE, query = "replace into mimeTypeVolumeV2 (operationId, mimeTypeId, itemsCount, pagesCount, physicalCount, physicalSize, auditedCount, auditedSize, digestSize) values (:operationId, :mimeTypeId, :itemsCount, :pagesCount, :physicalCount, :physicalSize, :auditedCount, :auditedSize, :digestSize)"),
            @Query(type = POSTGRES, query = "insert into mimeTypeVolumeV2 (operationId, mimeTypeId, itemsCount, pagesCount, physicalCount, physicalSize, auditedCount, auditedSize, digestSize) values (:operationId, :mimeTypeId, :itemsCount, :pagesCount, :physicalCount, :physicalSize, :auditedCount, :auditedSize, :digestSize) ON CONFLICT (mimeTypeId, operationId) DO UPDATE SET itemsCount = :itemsCount, pagesCount = :pagesCount, physicalCount = :physicalCount, physicalSize = :physicalSize, auditedCount = :auditedCount, auditedSize = :auditedSize, digestSize = :digestSize")
        }
    )
    @SqlUpdate
    void replaceMimeTypeVolume(@BindBean MimeTypeVolume mimeTypeVolume);
    
    /**
     * Batched form of replaceMimeTypeVolume, with one execution per element in order.
     */
    @UseDriverSqlLocator
    @Query.List(
        {
            @Query(type = MSSQL, query = "IF NOT EXISTS (SELECT * FROM mimeTypeVolumeV2 WHERE mimeTypeId = :mimeTypeId AND operationId = :operationId) insert into mimeTypeVolumeV2 (operationId, mimeTypeId, itemsCount, pagesCount, physicalCount, physicalSize, auditedCount, auditedSize, digestSize) values (:operationId, :mimeTypeId, :itemsCount, :pagesCount, :physicalCount, :physicalSize, :auditedCount, :auditedSize, :digestSize) else update mimeTypeVolumeV2 SET itemsCount = :itemsCount, pagesCount = :pagesCount, physicalCount = :physicalCount, physicalSize = :physicalSize, auditedCount = :auditedCount, auditedSize = :auditedSize, digestSize = :digestSize WHERE operationId = :operationId AND mimeTypeId = :mimeTypeId"),
            @Query(type = SQL_LITE, query = "replace into mimeTypeVolumeV2 (operationId, mimeTypeId, itemsCount, pagesCount, physicalCount, physicalSize, auditedCount, auditedSize, digestSize) values (:operationId, :mimeTypeId, :itemsCount, :pagesCount, :physicalCount, :physicalSize, :auditedCount, :auditedSize, :digestSize)"),
            @Query(type = POSTGRES, query = "insert into mimeTypeVolumeV2 (operationId, mimeTypeId, itemsCount, pagesCount, physicalCount, physicalSize, auditedCount, auditedSize, digestSize) values (:operationId, :mimeTypeId, :itemsCount, :pagesCount, :physicalCount, :physicalSize, :auditedCount, :auditedSize, :digestSize) ON CONFLICT (mimeTypeId, operationId) DO UPDATE SET itemsCount = :itemsCount, pagesCount = :pagesCount, physicalCount = :physicalCount, physicalSize = :physicalSize, auditedCount = :auditedCount, auditedSize = :auditedSize, digestSize = :digestSize")
        }
    )
    @SqlBatch
    void replaceMimeTypeVolumes(@BindBean Collection<MimeTypeVolume> mimeTypeVolumes);
    
    /**
     * Removes every volume row of one operation. Other operations' rows are untouched, and an
     * unknown id deletes nothing.
     */
    @SqlUpdate("delete from mimeTypeVolumeV2 where operationId = :operationId ")
    void deleteMimeTypeVolumes(@Bind("operationId") String operationId);
    
    /**
     * Reads every volume row.
     */
    @SqlQuery("select operationId, mimeTypeId, itemsCount, pagesCount, physicalCount, physicalSize, auditedCount, auditedSize, digestSize from mimeTypeVolumeV2")
    @RegisterBeanMapper(MimeTypeVolume.class)
    List<MimeTypeVolume> getMimeTypeVolumes();
    
    /**
     * Returns a Set of operation ids. An operation with many mime types has many rows, and the
     * duplicates collapse so each operation appears once.
     */
    @SqlQuery("select operationId from mimeTypeVolumeV2")
    Set<String> getMimeTypeOperationIds();
    
    /**
     * Adds digestSize to a volume table that lacks it; existing rows read back null.
     */
    @SqlUpdate("alter table mimeTypeVolumeV2 add digestSize bigInt")
    void updateMimeTypeVolume1();
    
    /**
     * Creates the settings table, keyed by (operationId, settingName), so an operation holds one
     * value per setting name.
     */
    @UseDriverSqlLocator
    @Query.List(
        {
            @Query(type = MSSQL, query = "create table operationSettingV2 (operationId varchar(128), settingName varchar(128), settingValue nvarchar(max), primary key (operationId, settingName))"),
            @Query(type = SQL_LITE, query = "create table operationSettingV2 (operationId varchar(128), settingName varchar(128), settingValue text, primary key (operationId, settingName))"),
            @Query(type = POSTGRES, query = "create table operationSettingV2 (operationId varchar(128), settingName varchar(128), settingValue text, primary key (operationId, settingName))")
        }
    )
    @SqlUpdate
    void createOperationSettingTable();

    //check that the table exists
    @SqlQuery("select settingName from operationSettingV2 where settingName=''")
    String getFirstOperationSettingName();
    
    //add operationSetting
    @SqlUpdate("insert into operationSettingV2 (operationId, settingName, settingValue) values (:operationId, :settingName, :settingValue)")
    void addOperationSetting(@BindBean OperationSetting operationSetting);

    /**
     * Batch insert of settings. A repeated pair raises a key violation.
     */
    @SqlBatch("insert into operationSettingV2 (operationId, settingName, settingValue) values (:operationId, :settingName, :settingValue)")
    void addOperationSettings(@BindBean Collection<OperationSetting> operationSettings);
    
    /**
     * Upserts one setting by its composite key. On an existing pair only settingValue changes,
     * which is the whole non-key part of the row.
     */
    @UseDriverSqlLocator
    @Query.List(
        {
            @Query(type = MSSQL, query = "IF NOT EXISTS (SELECT * FROM operationSettingV2 WHERE operationId = :operationId AND settingName = :settingName) insert into operationSettingV2 (operationId, settingName, settingValue) values (:operationId, :settingName, :settingValue) else update operationSettingV2 set settingValue = :settingValue WHERE operationId = :operationId AND settingName = :settingName"),
            @Query(type = SQL_LITE, query = "replace into operationSettingV2 (operationId, settingName, settingValue) values (:operationId, :settingName, :settingValue)"),
            @Query(type = POSTGRES, query = "insert into operationSettingV2 (operationId, settingName, settingValue) values (:operationId, :settingName, :settingValue) ON CONFLICT (operationId, settingName) DO UPDATE SET settingValue = :settingValue")
        }
    )
    @SqlUpdate
    void replaceOperationSettings(@BindBean OperationSetting operationSetting);
    
    /**
     * Batched overload of the same upsert. Java selects it over the single-bean form from the
     * Collection argument type.
     */
    @UseDriverSqlLocator
    @Query.List(
        {
            @Query(type = MSSQL, query = "IF NOT EXISTS (SELECT * FROM operationSettingV2 WHERE operationId = :operationId AND settingName = :settingName) insert into operationSettingV2 (operationId, settingName, settingValue) values (:operationId, :settingName, :settingValue) else update operationSettingV2 set settingValue = :settingValue WHERE operationId = :operationId AND settingName = :settingName"),
            @Query(type = SQL_LITE, query = "replace into operationSettingV2 (operationId, settingName, settingValue) values (:operationId, :settingName, :settingValue)"),
            @Query(type = POSTGRES, query = "insert into operationSettingV2 (operationId, settingName, settingValue) values (:operationId, :settingName, :settingValue) ON CONFLICT (operationId, settingName) DO UPDATE SET settingValue = :settingValue")
        }
    )
    @SqlBatch
    void replaceOperationSettings(@BindBean Collection<OperationSetting> operationSettings);

    /**
     * Reads every setting.
     */
    @SqlQuery("select operationId, settingName, settingValue from operationSettingV2")
    @RegisterBeanMapper(OperationSetting.class)
    List<OperationSetting> getOperationSettings();

    /**
     * Returns the ids of operations that have settings; the Set collapses an operation's several
     * rows into one entry.
     */
    @SqlQuery("select operationId from operationSettingV2")
    Set<String> getOperationSettingsOperationIds();
    
    /**
     * Activity rows are keyed by five columns: user, period, type, matter and key. On SQL Server
     * and PostgreSQL the primary key makes all five NOT NULL, so each key property must be set.
     */
    @SqlUpdate("create table activityV2 (userId varchar(128), activityPeriodEpoch bigint, activityType varchar(128), matterId varchar(128), activityKey varchar(128), activityDuration int, licenseId varchar(128), primary key (userId, activityPeriodEpoch, activityType, matterId, activityKey))")
    void createActivityTable();

    /**
     * Renames the current activity table, which frees the name activityV2 so createActivityTable
     * can build a new one. The renamed table keeps its rows until dropActivity2_0Table runs.
     */
    @SqlUpdate("ALTER TABLE activityV2 RENAME TO activityV2_0")
    void renameActivityTableTo2_0();

    /**
     * Drops the renamed table and every row in it. It fails if activityV2_0 does not exist, so it
     * belongs after renameActivityTableTo2_0.
     */
    @SqlUpdate("drop table activityV2_0")
    void dropActivity2_0Table();

    //check that the table exists
    @UseDriverSqlLocator
    @Query.List(
        {
            // Probe that uses TOP 1 or LIMIT 1. Success shows the table exists, and an empty table
            // returns no row rather than an error.
            @Query(type = MSSQL, query = "select top 1 userId from activityV2"),
            @Query(type = SQL_LITE, query = "select userId from activityV2 LIMIT 1"),
            @Query(type = POSTGRES, query = "select userId from activityV2 LIMIT 1")
        }
    )
    @SqlQuery
    String getFirstActivityUserId();
    
    //Check to see if activityKey exists
    @UseDriverSqlLocator
    @Query.List(
        {
            // Probe for the activityKey column: the select fails when the column is absent, which
            // is the column updateActivityTable1 adds.
            @Query(type = MSSQL, query = "select top 1 activityKey from activityV2"),
            @Query(type = SQL_LITE, query = "select activityKey from activityV2 LIMIT 1"),
            @Query(type = POSTGRES, query = "select activityKey from activityV2 LIMIT 1")
        }
    )
    @SqlQuery
    String testActivityTable1();

    /**
     * Adds activityKey; existing rows get null in it. createActivityTable already includes
     * activityKey in its key, so tables made there hold the column and this statement fails on
     * them.
     */
    @SqlUpdate("alter table activityV2 add activityKey varchar(128)")
    void updateActivityTable1();
    
    /**
     * Adds licenseId to an activity table that lacks it; existing rows get null. Running it on a
     * table that already has the column raises an error.
     */
    @SqlUpdate("alter table activityV2 add licenseId  varchar(128)")
    void updateActivityTable2();

    /**
     * Plain insert of one activity row. An existing five-column key raises a violation, which
     * replaceActivity and addActivityDuration avoid.
     */
    @SqlUpdate("insert into activityV2 (userId, activityPeriodEpoch, activityType, matterId, activityKey, activityDuration, licenseId) values (:userId, :activityPeriodEpoch, :activityType, :matterId, :activityKey, :activityDuration, :licenseId)")
    void addActivity(@BindBean Activity activity);

    /**
     * Batch insert of activities, taking a List rather than a Collection. A key repeated in the
     * list fails.
     */
    @SqlBatch("insert into activityV2 (userId, activityPeriodEpoch, activityType, matterId, activityKey, activityDuration, licenseId) values (:userId, :activityPeriodEpoch, :activityType, :matterId, :activityKey, :activityDuration, :licenseId)")
    void addActivities(@BindBean List<Activity> activities);
    
    /**
     * Upserts one activity. On an existing key the duration and license are replaced, not summed;
     * addActivityDuration is the form that accumulates.
     */
    @UseDriverSqlLocator
    @Query.List(
        {
            // The SQL Server existence test compares all five key columns. A key value bound to
            // null equals nothing, so such an element takes the insert branch.
            @Query(type = MSSQL, query = "IF NOT EXISTS (SELECT * FROM activityV2 WHERE userId = :userId AND activityPeriodEpoch = :activityPeriodEpoch AND activityType = :activityType AND matterId = :matterId AND activityKey = :activityKey) insert into activityV2 (userId, activityPeriodEpoch, activityType, matterId, activityKey, activityDuration, licenseId) values (:userId, :activityPeriodEpoch, :activityType, :matterId, :activityKey, :activityDuration, :licenseId) else update activityV2 set activityDuration = :activityDuration, licenseId = :licenseId WHERE userId = :userId AND activityPeriodEpoch = :activityPeriodEpoch AND activityType = :activityType AND matterId = :matterId AND activityKey = :activityKey"),
            @Query(type = SQL_LITE, query = "replace into activityV2 (userId, activityPeriodEpoch, activityType, matterId, activityKey, activityDuration, licenseId) values (:userId, :activityPeriodEpoch, :activityType, :matterId, :activityKey, :activityDuration, :licenseId)"),
            @Query(type = POSTGRES, query = "insert into activityV2 (userId, activityPeriodEpoch, activityType, matterId, activityKey, activityDuration, licenseId) values (:userId, :activityPeriodEpoch, :activityType, :matterId, :activityKey, :activityDuration, :licenseId) ON CONFLICT (userId, activityPeriodEpoch, activityType, matterId, activityKey) DO UPDATE set activityDuration = :activityDuration, licenseId = :licenseId")
        }
    )
    @SqlUpdate
    void replaceActivity(@BindBean Activity activity);

    /**
     * Batched upsert of a List of activities. A key repeated in the list ends with the later
     * element's duration, not the sum of both.
     */
    @UseDriverSqlLocator
    @Query.List(
        {
            @Query(type = MSSQL, query = "IF NOT EXISTS (SELECT * FROM activityV2 WHERE userId = :userId AND activityPeriodEpoch = :activityPeriodEpoch AND activityType = :activityType AND matterId = :matterId AND activityKey = :activityKey) insert into activityV2 (userId, activityPeriodEpoch, activityType, matterId, activityKey, activityDuration, licenseId) values (:userId, :activityPeriodEpoch, :activityType, :matterId, :activityKey, :activityDuration, :licenseId) else update activityV2 set activityDuration = :activityDuration, licenseId = :licenseId WHERE userId = :userId AND activityPeriodEpoch = :activityPeriodEpoch AND activityType = :activityType AND matterId = :matterId AND activityKey = :activityKey"),
            @Query(type = SQL_LITE, query = "replace into activityV2 (userId, activityPeriodEpoch, activityType, matterId, activityKey, activityDuration, licenseId) values (:userId, :activityPeriodEpoch, :activityType, :matterId, :activityKey, :activityDuration, :licenseId)"),
            @Query(type = POSTGRES, query = "insert into activityV2 (userId, activityPeriodEpoch, activityType, matterId, activityKey, activityDuration, licenseId) values (:userId, :activityPeriodEpoch, :activityType, :matterId, :activityKey, :activityDuration, :licenseId) ON CONFLICT (userId, activityPeriodEpoch, activityType, matterId, activityKey) DO UPDATE set activityDuration = :activityDuration, licenseId = :licenseId")
        }
    )
    @SqlBatch
    void replaceActivities(@BindBean List<Activity> activities);
    
    /**
     * Adds to the stored duration rather than replacing it. For example, 300 stored plus 60 bound
     * gives 360. Only the row with all five key values is increased. Returns the number of rows
     * changed, which is zero when none match.
     */
    @SqlUpdate("update activityV2 set activityDuration = activityDuration + :activityDuration where userId = :userId AND activityPeriodEpoch = :activityPeriodEpoch AND activityType = :activityType AND matterId = :matterId AND activityKey = :activityKey")
    int addActivityDuration(@BindBean Activity activity);

    /**
     * Moves every activity whose activityKey equals the given job id to the new matter; a job id
     * with no activities updates 0 rows. Because matterId is part of the key, moving a row onto a
     * key that is already stored raises a constraint error.
     */
    @SqlUpdate("update activityV2 set matterId = :matterId WHERE activityKey = :jobId")
    int updateActivityMatterForJob(@Bind("jobId") String jobId, @Bind("matterId") String matterId);

    /**
     * Reads every activity row.
     */
    @SqlQuery("select userId, activityPeriodEpoch, activityType, matterId, activityKey, activityDuration, licenseId from activityV2")
    @RegisterBeanMapper(Activity.class)
    List<Activity> getActivites();

    /**
     * Returns activities whose period epoch lies within the inclusive range.
     */
    @SqlQuery("select userId, activityPeriodEpoch, activityType, matterId, activityKey, activityDuration, licenseId from activityV2 where activityPeriodEpoch >= :afterDate and activityPeriodEpoch <= :beforeDate")
    @RegisterBeanMapper(Activity.class)
    List<Activity> getActivitesWithDateRange(@Bind("afterDate") long afterDate, @Bind("beforeDate") long beforeDate);
    
    /**
     * Creates the consumption table, keyed by consumptionEventId. The descriptive columns are
     * unbounded text and units is bigint.
     */
    @UseDriverSqlLocator
    @Query.List(
        {
            @Query(type = MSSQL, query = "create table consumptionV2 (consumptionEventId varchar(128) primary key not null, licenseId varchar(128), consumptionStartEpoch bigInt, consumptionEndEpoch bigInt, platformType nvarchar(max), platformId nvarchar(max), consumptionType nvarchar(max), consumptionSubType nvarchar(max), unitType nvarchar(max), units bigInt, resourceType nvarchar(max), resourceId nvarchar(max), resourceSubType nvarchar(max), resourceSubId nvarchar(max), jobId varchar(128))"),
            @Query(type = SQL_LITE, query = "create table consumptionV2 (consumptionEventId varchar(128) primary key not null, licenseId varchar(128), consumptionStartEpoch bigInt, consumptionEndEpoch bigInt, platformType text, platformId text, consumptionType text, consumptionSubType text, unitType text, units bigInt, resourceType text, resourceId text, resourceSubType text, resourceSubId text, jobId varchar(128))"),
            @Query(type = POSTGRES, query = "create table consumptionV2 (consumptionEventId varchar(128) primary key not null, licenseId varchar(128), consumptionStartEpoch bigInt, consumptionEndEpoch bigInt, platformType text, platformId text, consumptionType text, consumptionSubType text, unitType text, units bigInt, resourceType text, resourceId text, resourceSubType text, resourceSubId text, jobId varchar(128))")
        }
    )
    @SqlUpdate
    void createConsumptionTable();
    
    //check that the table exists
    @SqlQuery("select consumptionEventId from consumptionV2 where consumptionEventId=''")
    String testConsumption();

    /**
     * Plain insert only: this table has no upsert, so a second event with the same id raises a key
     * violation.
     */
    @SqlUpdate("insert into consumptionV2 (consumptionEventId, licenseId, consumptionStartEpoch, consumptionEndEpoch, platformType, platformId, consumptionType, consumptionSubType, unitType, units, resourceType, resourceId, resourceSubType, resourceSubId, jobId) values (:consumptionEventId, :licenseId, :consumptionStartEpoch, :consumptionEndEpoch, :platformType, :platformId, :consumptionType, :consumptionSubType, :unitType, :units, :resourceType, :resourceId, :resourceSubType, :resourceSubId, :jobId)")
    void addConsumption(@BindBean ConsumptionEvent consumptionEvent);

    /**
     * Reads every consumption event.
     */
    @SqlQuery("select consumptionEventId, licenseId, consumptionStartEpoch, consumptionEndEpoch, platformType, platformId, consumptionType, consumptionSubType, unitType, units, resourceType, resourceId, resourceSubType, resourceSubId, jobId from consumptionV2")
    @RegisterBeanMapper(ConsumptionEvent.class)
    List<ConsumptionEvent> getConsumptions();

    /**
     * Unlike the other range queries, this one tests both ends: start >= afterDate and end <=
     * beforeDate. With a range of 100 to 200, an event from 150 to 250 is excluded, and an event
     * with a null end epoch never matches.
     */
    @SqlQuery("select consumptionEventId, licenseId, consumptionStartEpoch, consumptionEndEpoch, platformType, platformId, consumptionType, consumptionSubType, unitType, units, resourceType, resourceId, resourceSubType, resourceSubId, jobId from consumptionV2  where consumptionStartEpoch >= :afterDate and consumptionEndEpoch <= :beforeDate")
    @RegisterBeanMapper(ConsumptionEvent.class)
    List<ConsumptionEvent> getConsumptionsWithDateRange(@Bind("afterDate") long afterDate, @Bind("beforeDate") long beforeDate);
    
    /**
     * Each deleteAll method empties one table and keeps its structure. Since no foreign keys are
     * declared, they can run in any order without constraint errors.
     */
    @SqlUpdate("DELETE FROM organizationV2")
    void deleteAllorganizationV2();
    
    @SqlUpdate("DELETE FROM licenseV2")
    void deleteAlllicenseV2();
    
    @SqlUpdate("DELETE FROM clientV2")
    void deleteAllclientV2();
    
    @SqlUpdate("DELETE FROM userV2")
    void deleteAlluserV2();
    
    @SqlUpdate("DELETE FROM dataSetV2")
    void deleteAlldataSetV2();
    
    /**
     * Clears transfers only. Their volume rows in transferVolumeV2 stay until
     * deleteAlltransferVolumeV2 runs.
     */
    @SqlUpdate("DELETE FROM transferV2")
    void deleteAlltransferV2();
    
    @SqlUpdate("DELETE FROM transferVolumeV2")
    void deleteAlltransferVolumeV2();
    
    @SqlUpdate("DELETE FROM dataRepositoryV2")
    void deleteAlldataRepositoryV2();
    
    @SqlUpdate("DELETE FROM engineV2")
    void deleteAllengineV2();
    
    @SqlUpdate("DELETE FROM executionProfileV2")
    void deleteAllexecutionProfileV2();
    
    /**
     * Clears jobs. Parameters, sessions and consumption events that store a jobId are left in
     * their own tables.
     */
    @SqlUpdate("DELETE FROM jobV2")
    void deleteAlljobV2();
    
    @SqlUpdate("DELETE FROM collectionV2")
    void deleteAllcollectionV2();

    @SqlUpdate("DELETE FROM collectionTargetV2")
    void deleteAllcollectionTargetV2();

    @SqlUpdate("DELETE FROM legalHoldV2")
    void deleteAlllegalHoldV2();

    @SqlUpdate("DELETE FROM noticeV2")
    void deleteAllnoticeV2();

    @SqlUpdate("DELETE FROM custodianNoticeV2")
    void deleteAllcustodianNoticeV2();

    @SqlUpdate("DELETE FROM custodianActivityV2")
    void deleteAllcustodianActivityV2();
    
    @SqlUpdate("DELETE FROM libraryV2")
    void deleteAlllibraryV2();
    
    /**
     * Clears matters without touching the matterId values stored in jobs, collections, holds and
     * activities.
     */
    @SqlUpdate("DELETE FROM matterV2")
    void deleteAllmatterV2();
    
    @SqlUpdate("DELETE FROM nuixCaseV2")
    void deleteAllnuixCaseV2();
    
    @SqlUpdate("DELETE FROM relativityWorkspaceV2")
    void deleteAllrelativityWorkspaceV2();
    
    @SqlUpdate("DELETE FROM nuixCaseStatV2")
    void deleteAllnuixCaseStatV2();
    
    /**
     * Clears operations; their settings and mime-type volumes remain in their own tables.
     */
    @SqlUpdate("DELETE FROM operationV2")
    void deleteAlloperationV2();
    
    /**
     * Runs the same statement as deleteAllParameters.
     */
    @SqlUpdate("DELETE FROM parameterV2")
    void deleteAllparameterV2();
    
    @SqlUpdate("DELETE FROM resourcePoolV2")
    void deleteAllresourcePoolV2();
    
    @SqlUpdate("DELETE FROM serverV2")
    void deleteAllserverV2();
    
    @SqlUpdate("DELETE FROM workflowV2")
    void deleteAllworkflowV2();
    
    /**
     * Clears sessions, after which getSessionIds returns an empty set and countSessions returns 0.
     */
    @SqlUpdate("DELETE FROM sessionV2")
    void deleteAllsessionV2();
    
    @SqlUpdate("DELETE FROM mimeTypeV2")
    void deleteAllmimeTypeV2();
    
    @SqlUpdate("DELETE FROM mimeTypeVolumeV2")
    void deleteAllmimeTypeVolumeV2();
    
    @SqlUpdate("DELETE FROM operationSettingV2")
    void deleteAlloperationSettingV2();
    
    /**
     * Clears activity rows, and any durations accumulated through addActivityDuration go with
     * them.
     */
    @SqlUpdate("DELETE FROM activityV2")
    void deleteAllactivityV2();
    
    /**
     * Clears consumption events, after which getConsumptions returns an empty list.
     */
    @SqlUpdate("DELETE FROM consumptionV2")
    void deleteAllconsumptionV2();
    
}
