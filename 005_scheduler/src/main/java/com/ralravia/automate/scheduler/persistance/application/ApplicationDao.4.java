package com.ralravia.automate.scheduler.persistance.application;
import com.ralravia.automate.utils.general.SqlType;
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
import com.ralravia.automate.utils.persistance.ConsumptionMapper;
import com.ralravia.automate.utils.sql.Query;
import com.ralravia.automate.utils.sql.UseDriverSqlLocator;
import com.ralravia.automate.utils.utilization.consumption.Consumption;

import java.util.Collection;
import java.util.List;
import java.util.Set;
import org.jdbi.v3.sqlobject.config.RegisterRowMapper;
import org.jdbi.v3.sqlobject.customizer.Bind;
import org.jdbi.v3.sqlobject.customizer.BindList;
import org.jdbi.v3.sqlobject.statement.BatchChunkSize;
import org.jdbi.v3.sqlobject.statement.SqlBatch;
import org.jdbi.v3.sqlobject.statement.SqlQuery;
import org.jdbi.v3.sqlobject.statement.SqlUpdate;

public interface ApplicationDao {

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
      // dataRepositories stores each repository as one text blob per id. Ids are limited to 128
      // characters on every dialect.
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
      // matterId is plain, unconstrained text with no foreign key, so datasets may reference
      // matters that do not exist.
      @Query(type = SqlType.MSSQL, query = "create table datasets (id varchar(128) primary key not null, matterId varchar(128), dataset nvarchar(max))"),
      @Query(type = SqlType.SQL_LITE, query = "create table datasets (id varchar(128) primary key not null, matterId varchar(128), dataset TEXT)"),
      @Query(type = SqlType.POSTGRES, query = "create table datasets (id varchar(128) primary key not null, matterId varchar(128), dataset TEXT)")
  })
  @SqlUpdate
  void createDatasetsTable();

  /**
   * Index backing getMatterDatasets. Creating it when it already exists fails, so it must run
   * once, after createDatasetsTable.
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
      // The users table. On MSSQL userServiceId is nvarchar(256), while on SQLite and Postgres it
      // is varchar(128). Ids longer than 128 characters therefore behave differently across
      // databases. platform and "user" hold unbounded text.
      @Query(type = SqlType.MSSQL, query = "create table users (id varchar(128) primary key not null, userServiceId nvarchar(256), platform nvarchar(max), \"user\" nvarchar(max))"),
      @Query(type = SqlType.SQL_LITE, query = "create table users (id varchar(128) primary key not null, userServiceId varchar(128), platform TEXT, \"user\" TEXT)"),
      @Query(type = SqlType.POSTGRES, query = "create table users (id varchar(128) primary key not null, userServiceId varchar(128), platform TEXT, \"user\" TEXT)")
  })
  @SqlUpdate
  void createUsersTable();

  /**
   * Adds the userServiceId column to a users table that lacks it. It fails if the column already
   * exists, so callers must run it only on tables created without that column.
   */
  @UseDriverSqlLocator
  @Query.List({
      // Uses the same column types as createUsersTable for each dialect, so added and freshly
      // created columns match.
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
   * Batch upsert of accounts, sent in chunks of 10000 rows. The returned array has one update
   * count per account in iteration order. Each element must bind id, userServiceId, platform and
   * user, because every dialect branch references all four.
   */
  @UseDriverSqlLocator
  @Query.List({
      // Upsert used by addOrUpdateUsers, with one statement per dialect. Each row must end up
      // written exactly once whether or not its id already exists. On MSSQL an existence check
      // chooses between insert and update. SQLite's "replace into" deletes any row with a clashing
      // key and inserts a new one, so every column is rewritten from the bound account. Postgres
      // uses "ON CONFLICT (id)", which relies on id being the primary key created in
      // createUsersTable. All three branches write userServiceId, platform and "user", so the row
      // ends up the same on every dialect.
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
   * Index backing the users queries and deletes filtered by userServiceId. It needs the column, so
   * it must run after createUsersTable or updateUsersTable_72_1. It fails if the index already
   * exists.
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
      // serviceType is stored as text up to 128 characters. Bound UserServiceObjectType values
      // must fit within that length.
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
   * Batch upsert of user service objects in chunks of 10000. The returned array holds one count
   * per element. Every element must bind id, userServiceId, serviceType and object, since the
   * insert branches use all four.
   */
  @UseDriverSqlLocator
  @Query.List({
      // Upsert for userServiceObjects. The dialects do not rewrite the same columns when the row
      // already exists. The MSSQL update branch sets only userServiceId and object, so an existing
      // row keeps its stored serviceType. The SQLite "replace into" and the Postgres "ON CONFLICT"
      // branches also overwrite serviceType. Keep this in mind before relying on serviceType
      // changing through this call.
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
   * Composite index in the same column order as the getUserServiceObjects(userServiceId,
   * serviceType) filter. Filtering by userServiceId alone still uses the leading column.
   */
  @SqlUpdate("create index userServiceObjectUserServiceIdTypeIndex ON userServiceObjects (userServiceId, serviceType)")
  void createUserServiceObjectUserServiceIdTypeIndex();

  /*
    #: computers
   */

  @SqlQuery("select id from computers where id = :id")
  String testComputersTable(@Bind("id") String id);

  /**
   * Drops the computers table. It fails if the table does not exist, so callers check with
   * testComputersTable first.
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
      // On MSSQL the id and userServiceType columns are nvarchar(256). On the other dialects they
      // are varchar(128), so the accepted lengths differ by database.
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
   * Drops the smtpServers table. Like the computers drop, it errors when the table is absent.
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
      // smtpEmails stores createdDate and sentDate as bigint numbers. getSmtpEmails orders and
      // range-filters on createdDate, so the value must be comparable as a number. "to" is quoted
      // because it is a keyword.
      @Query(type = SqlType.MSSQL, query = "create table smtpEmails (id varchar(128) primary key not null, initiatorId varchar(128), smtpServerId varchar(128), type nvarchar(max), state nvarchar(max), \"to\" nvarchar(max), createdDate bigint, sentDate bigint, email nvarchar(max))"),
      @Query(type = SqlType.SQL_LITE, query = "create table smtpEmails (id varchar(128) primary key not null, initiatorId varchar(128), smtpServerId varchar(128), type TEXT, state TEXT, \"to\" TEXT, createdDate bigint, sentDate bigint, email TEXT)"),
      @Query(type = SqlType.POSTGRES, query = "create table smtpEmails (id varchar(128) primary key not null, initiatorId varchar(128), smtpServerId varchar(128), type TEXT, state TEXT, \"to\" TEXT, createdDate bigint, sentDate bigint, email TEXT)")
  })
  @SqlUpdate
  void createSmtpEmailTable();

  /**
   * Adds initiatorId to a smtpEmails table that lacks it. Running it against a table that already
   * has the column fails, because the statement has no existence guard.
   */
  @UseDriverSqlLocator
  @Query.List({
      // All three dialects share this text. varchar(128) matches the initiatorId column in
      // createSmtpEmailTable.
      @Query(type = SqlType.MSSQL, query = "alter table smtpEmails add initiatorId varchar(128)"),
      @Query(type = SqlType.SQL_LITE, query = "alter table smtpEmails add initiatorId varchar(128)"),
      @Query(type = SqlType.POSTGRES, query = "alter table smtpEmails add initiatorId varchar(128)")
  })
  @SqlUpdate
  void updateSmtpEmails_84_1();

  /**
   * Composite index with initiatorId first, then smtpServerId. It serves the queries that filter
   * on initiatorId. A filter on smtpServerId alone cannot use its leading column. The statement
   * has no "if not exists", so running it twice fails.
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
      // Settings are keyed by the pair (category, "key"). The same key may appear once per
      // category, and inserting a duplicate pair is rejected by the primary key.
      @Query(type = SqlType.MSSQL, query = "create table settings (category varchar(128), \"key\" varchar(128), value nvarchar(max), PRIMARY KEY (category, \"key\"))"),
      @Query(type = SqlType.SQL_LITE, query = "create table settings (category varchar(128), \"key\" varchar(128), value TEXT, PRIMARY KEY (category, \"key\"))"),
      @Query(type = SqlType.POSTGRES, query = "create table settings (category varchar(128), \"key\" varchar(128), value TEXT, PRIMARY KEY (category, \"key\"))")
  })
  @SqlUpdate
  void createSettingsTable();

}
