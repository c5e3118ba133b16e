package com.ralravia.automate.scheduler.persistance.application;

import com.ralravia.automate.scheduler.security.bearer.OfflineUser;
import com.ralravia.automate.utils.api.internal.configuration.UserSettingLineModel;
import com.ralravia.automate.utils.general.SqlType;
import com.ralravia.automate.utils.models.api.comment.UserComment;
import com.ralravia.automate.utils.models.api.dataset.FileInfo;
import com.ralravia.automate.utils.models.api.userdatadir.UserDataDir;
import com.ralravia.automate.utils.models.api.workflowlibrary.Workflow;
import com.ralravia.automate.utils.models.api.workflowlibrary.WorkflowLibrary;
import com.ralravia.automate.utils.models.internal.dataset.BatchFileInfoModel;
import com.ralravia.automate.utils.sql.Query;
import com.ralravia.automate.utils.sql.UseDriverSqlLocator;
import java.util.List;
import java.util.Set;

import org.jdbi.v3.sqlobject.config.RegisterBeanMapper;
import org.jdbi.v3.sqlobject.config.RegisterRowMapper;
import org.jdbi.v3.sqlobject.customizer.Bind;
import org.jdbi.v3.sqlobject.customizer.BindBean;
import org.jdbi.v3.sqlobject.customizer.BindList;
import org.jdbi.v3.sqlobject.statement.BatchChunkSize;
import org.jdbi.v3.sqlobject.statement.SqlBatch;
import org.jdbi.v3.sqlobject.statement.SqlQuery;
import org.jdbi.v3.sqlobject.statement.SqlUpdate;

public interface ApplicationDao {
	
	//Offline user
	@SqlUpdate("update offlineUser set details= :details where id = :id")
	public int updateOfflineUser(@BindOfflineUser OfflineUser offlineUser);

	//Settings queries
	@SqlQuery("select distinct username from userSettings")
	List<String> getUsernames();
	
	/**
	 * The legacy table names its key column "key", whereas the current table uses settingKey. The
	 * mapper is shared by both queries, so the legacy column order must stay the same as in the
	 * current queries.
	 */
	@SqlQuery("select username, category, key, value from userSettings where username=:username")
	@RegisterRowMapper(UserSettingLineMapper.class)
	List<UserSettingLineModel> getLegacySettings(@Bind("username") String username);
	
	/**
	 * Read the legacy rows with getLegacySettings before calling this, because dropping the table
	 * discards them.
	 */
	@SqlUpdate("drop table userSettings")
	void dropLegacySettingsTable();
	
	//userSettings queries
	@UseDriverSqlLocator
	@Query.List({
	    // The primary key (username, category, settingKey) allows one value per key. Inserting an
	    // existing triple through addSetting or addUserSettings fails, so use updateSetting for a
	    // key that already exists.
	    @Query(type=SqlType.MSSQL, query="create table userSettings (username varchar(128), category varchar(128), settingKey varchar(128), value nvarchar(max), PRIMARY KEY (username, category, settingKey))"),
	    @Query(type=SqlType.SQL_LITE, query="create table userSettings (username varchar(128), category varchar(128), settingKey varchar(128), value TEXT, PRIMARY KEY (username, category, settingKey))"),
	    @Query(type=SqlType.POSTGRES, query="create table userSettings (username varchar(128), category varchar(128), settingKey varchar(128), value TEXT, PRIMARY KEY (username, category, settingKey))")
	})
	@SqlUpdate
	void createUserSettingsTable();
	
	@SqlQuery("select username, category, settingKey, value from userSettings where username=:username")
	@RegisterRowMapper(UserSettingLineMapper.class)
	List<UserSettingLineModel> getUserSettings(@Bind("username") String username);
	
	@SqlQuery("select username, category, settingKey, value from userSettings")
	@RegisterRowMapper(UserSettingLineMapper.class)
	List<UserSettingLineModel> getUsersSettings();
	
	/**
	 * Returns null when no row matches.
	 */
	@SqlQuery("select value from userSettings where username=:username AND category = :category AND settingKey = :settingKey")
	String getCategorySettingKeyValue(@Bind("username") String username,
			@Bind("category") String category, @Bind("settingKey") String settingKey);
	
	@SqlUpdate("insert into userSettings (username, category, settingKey, value) values (:username, :category, :settingKey, :value)")
	void addSetting(@Bind("username") String username, @Bind("category") String category,
			@Bind("settingKey") String settingKey, @Bind("value") String value);
	
	/**
	 * All lines go in as one batch. Any duplicate (username, category, settingKey) fails on the
	 * primary key.
	 */
	@SqlBatch("insert into userSettings (username, category, settingKey, value) values (:username, :category, :settingKey, :value)")
	void addUserSettings(@BindUserSettingLine List<UserSettingLineModel> settings);

	/**
	 * Returns the number of rows changed. A result of 0 means the key was not present, and nothing
	 * is inserted in that case.
	 */
	@SqlUpdate("update userSettings set value = :value where username = :username AND category = :category AND settingKey = :settingKey")
	int updateSetting(@Bind("username") String username,
			@Bind("category") String category, @Bind("settingKey") String settingKey,
			@Bind("value") String value);

	@SqlUpdate("delete from userSettings where username = :username and category = :category and settingKey = :settingKey")
	void deleteUserSetting(@Bind("username") String username, @Bind("category") String category,
			@Bind("settingKey") String settingKey);
	
	/**
	 * Removes every key in the category for this user only.
	 */
	@SqlUpdate("delete from userSettings where username = :username and category = :category")
	void deleteUserCategorySettings(@Bind("username") String username, @Bind("category") String category);

	/**
	 * Removes every category for the user.
	 */
	@SqlUpdate("delete from userSettings where username = :username")
	void deleteAllUserSettings(@Bind("username") String username);

	//Library queries
	@UseDriverSqlLocator
	@Query.List({
	    // MSSQL stores enabled as bit, while SQLite and Postgres use boolean.
	    @Query(type=SqlType.MSSQL, query="create table library (id varchar(128) primary key not null, name nvarchar(max), description nvarchar(max), enabled bit)"),
	    @Query(type=SqlType.SQL_LITE, query="create table library (id varchar(128) primary key not null, name TEXT, description TEXT, enabled boolean)"),
	    @Query(type=SqlType.POSTGRES, query="create table library (id varchar(128) primary key not null, name TEXT, description TEXT, enabled boolean)")
	})
	@SqlUpdate
	void createLibrariesTable();
	
	/**
	 * Probes the table by id. The query fails when the table does not exist, and returns null when
	 * the table exists but holds no such row.
	 */
	@SqlQuery("select id from library where id = :id")
	String testLibraryTable(@Bind("id") String id);
	
	@SqlQuery("select id, name, description, enabled from library")
	@RegisterBeanMapper(WorkflowLibrary.class)
	List<WorkflowLibrary> getLibraries();
	
	/**
	 * Only libraries whose enabled flag equals the argument are returned.
	 */
	@SqlQuery("select id, name, description, enabled from library where enabled = :enabled")
	@RegisterBeanMapper(WorkflowLibrary.class)
	List<WorkflowLibrary> getLibraries(@Bind("enabled") boolean enabled);
	
	@SqlQuery("select id, name, description, enabled from library where id = :libraryId")
	@RegisterBeanMapper(WorkflowLibrary.class)
	WorkflowLibrary getLibrary(@Bind("libraryId") String libraryId);
	
	@SqlUpdate("insert into library (id, name, description, enabled) values (:id, :name, :description, :enabled)")
	void addLibrary(@BindBean WorkflowLibrary library);
	
	/**
	 * Binds each library bean in turn into one batch. A duplicate id makes the insert fail on the
	 * primary key.
	 */
	@SqlBatch("insert into library (id, name, description, enabled) values (:id, :name, :description, :enabled)")
	void addLibraries(@BindBean List<WorkflowLibrary> libraries);
	
	@SqlUpdate("update library set name = :name, description = :description, enabled = :enabled where id = :id")
	void updateLibrary(@BindBean WorkflowLibrary library);
	
	@SqlUpdate("delete from library where id = :id")
	void deleteLibrary(@Bind("id") String id);

	//Workflow queries
	@UseDriverSqlLocator
	@Query.List({
	    @Query(type=SqlType.MSSQL, query="create table workflow (id varchar(128) primary key not null, name nvarchar(max), description nvarchar(max), libraryId varchar(128), enabled bit, xml nvarchar(max), allowedParameterValues nvarchar(max), data nvarchar(max))"),
	    @Query(type=SqlType.SQL_LITE, query="create table workflow (id varchar(128) primary key not null, name TEXT, description TEXT, libraryId varchar(128), enabled boolean, xml TEXT, allowedParameterValues TEXT, data TEXT)"),
	    @Query(type=SqlType.POSTGRES, query="create table workflow (id varchar(128) primary key not null, name TEXT, description TEXT, libraryId varchar(128), enabled boolean, xml TEXT, allowedParameterValues TEXT, data TEXT)")
	})
	@SqlUpdate
	void createLibraryWorkflowsTable();
	
	@UseDriverSqlLocator
	@Query.List({
	    // Adds a column to workflow tables created before the column existed.
	    // createLibraryWorkflowsTable already includes it, so running this on a newly created
	    // table fails with a duplicate column.
	    @Query(type=SqlType.MSSQL, query="alter table workflow add allowedParameterValues nvarchar(max)"),
	    @Query(type=SqlType.SQL_LITE, query="alter table workflow add allowedParameterValues TEXT"),
	    @Query(type=SqlType.POSTGRES, query="alter table workflow add allowedParameterValues TEXT")
	})
	@SqlUpdate
	void updateWorkflow_72_1();
	
	@UseDriverSqlLocator
	@Query.List({
	    // Same as updateWorkflow_72_1, but for the data column. It likewise fails if the column is
	    // already present.
	    @Query(type=SqlType.MSSQL, query="alter table workflow add data nvarchar(max)"),
	    @Query(type=SqlType.SQL_LITE, query="alter table workflow add data TEXT"),
	    @Query(type=SqlType.POSTGRES, query="alter table workflow add data TEXT")
	})
	@SqlUpdate
	void updateWorkflow_72_2();
	
	/**
	 * Existence probe for the workflow table. It returns null when the table exists but has no row
	 * with this id.
	 */
	@SqlQuery("select id from workflow where id = :id")
	String testWorkflowTable(@Bind("id") String id);
	
	@SqlQuery("select id from workflow")
	List<String> getWorkflowIds();
	
	@SqlQuery("select id, name, description, libraryId, enabled, xml, allowedParameterValues, data from workflow where id = :workflowId")
	@RegisterRowMapper(LibraryWorfklowMapper.class)
	Workflow getWorkflow(@Bind("workflowId") String workflowId);
	
	@SqlUpdate("insert into workflow (id, name, description, libraryId, enabled, xml, allowedParameterValues, data) values (:id, :name, :description, :libraryId, :enabled, :xml, :allowedParameterValues, :data)")
	void addLibraryWorkflow(@BindLibraryWorkflow Workflow workflow);
	
	/**
	 * A duplicate workflow id makes the insert fail on the primary key.
	 */
	@SqlBatch("insert into workflow (id, name, description, libraryId, enabled, xml, allowedParameterValues, data) values (:id, :name, :description, :libraryId, :enabled, :xml, :allowedParameterValues, :data)")
	void addLibraryWorkflows(@BindLibraryWorkflow List<Workflow> workflows);
	
	/**
	 * The xml column is not selected, so the workflows returned here carry no xml. Writing one of
	 * them back through updateWorkflow would store a null xml.
	 */
	@SqlQuery("select id, name, description, libraryId, enabled, allowedParameterValues, data from workflow where libraryId = :libraryId")
	@RegisterRowMapper(LibraryWorfklowMapper.class)
	List<Workflow> getWorkflowsNoXml(@Bind("libraryId") String libraryId);
	
	@SqlQuery("select id, name, description, libraryId, enabled, allowedParameterValues, data from workflow where libraryId = :libraryId AND enabled = :enabled")
	@RegisterRowMapper(LibraryWorfklowMapper.class)
	List<Workflow> getWorkflowsNoXml(@Bind("libraryId") String libraryId, @Bind("enabled") Boolean enabled);
	
	@SqlQuery("select id, name, description, libraryId, enabled, xml, allowedParameterValues, data from workflow")
	@RegisterRowMapper(LibraryWorfklowMapper.class)
	List<Workflow> getWorkflows();

	@SqlQuery("select id, name, description, libraryId, enabled, xml, allowedParameterValues, data from workflow where libraryId = :libraryId")
	@RegisterRowMapper(LibraryWorfklowMapper.class)
	List<Workflow> getWorkflows(@Bind("libraryId") String libraryId);

	@SqlQuery("select id, name, description, libraryId, enabled, xml, allowedParameterValues, data from workflow where libraryId = :libraryId AND enabled = :enabled")
	@RegisterRowMapper(LibraryWorfklowMapper.class)
	List<Workflow> getWorkflows(@Bind("libraryId") String libraryId, @Bind("enabled") Boolean enabled);
	
	/**
	 * Overwrites every column, including xml and data. The bean passed in must therefore be
	 * complete.
	 */
	@SqlUpdate("update workflow set name = :name, description = :description, libraryId = :libraryId, enabled = :enabled, xml = :xml, allowedParameterValues = :allowedParameterValues, data = :data where id = :id")
	void updateWorkflow(@BindLibraryWorkflow Workflow workflow);
	
	@SqlUpdate("delete from workflow where id = :id")
	void deleteWorkflow(@Bind("id") String id);

	//Workflow history
	@UseDriverSqlLocator
	@Query.List({
	    // History rows are looked up by workflowId, so createWorkflowIdIndex should follow this
	    // table's creation.
	    @Query(type=SqlType.MSSQL, query="create table workflowHistory (id varchar(128) primary key not null, workflowId varchar(128), data nvarchar(max))"),
	    @Query(type=SqlType.SQL_LITE, query="create table workflowHistory (id varchar(128) primary key not null, workflowId varchar(128), data TEXT)"),
	    @Query(type=SqlType.POSTGRES, query="create table workflowHistory (id varchar(128) primary key not null, workflowId varchar(128), data TEXT)")
	})
	@SqlUpdate
	void createWorkflowHistory();

	/**
	 * Existence probe for the workflowHistory table, following the same rules as the other test
	 * queries.
	 */
	@SqlQuery("select id from workflowHistory where id = :id")
	String testWorkflowHistoryTable(@Bind("id") String id);
	
	/**
	 * Index names must be unique, so a second call fails once the index exists.
	 */
	@SqlUpdate("create index workflowIdIndex ON workflowHistory (workflowId)")
	void createWorkflowIdIndex();
	
	@SqlQuery("select id from workflowHistory where workflowId = :workflowId")
	Set<String> getWorkflowHistoryAuditEventIds(@Bind("workflowId") String workflowId);
	
	/**
	 * Requires both the id and the workflowId to match, and returns null otherwise.
	 */
	@SqlQuery("select data from workflowHistory where id = :id AND workflowId = :workflowId")
	String getWorkflowHistoryData(@Bind("id") String id, @Bind("workflowId") String workflowId);
	
	/**
	 * Removes all history rows of one workflow. The workflow row itself stays.
	 */
	@SqlUpdate("delete from workflowHistory where workflowId = :workflowId")
	void deleteWorkflowHistory(@Bind("workflowId") String workflowId);
	
	@SqlUpdate("insert into workflowHistory (id, workflowId, data) values (:id, :workflowId, :data)")
	void addWorkflowHistory(@Bind("id") String id, @Bind("workflowId") String workflowId, @Bind("data") String data);
	
	//FileInfo queries
	@UseDriverSqlLocator
	@Query.List({
	    // addedDate is a bigint, and getFileInfos compares it numerically against its date bounds.
	    @Query(type=SqlType.MSSQL, query="create table fileInfos (id varchar(128) primary key not null, datasetId varchar(128), rootFileId varchar(128), directory bit, addedDate bigint, fileInfo nvarchar(max))"),
	    @Query(type=SqlType.SQL_LITE, query="create table fileInfos (id varchar(128) primary key not null, datasetId varchar(128), rootFileId varchar(128), directory boolean, addedDate bigint, fileInfo TEXT)"),
	    @Query(type=SqlType.POSTGRES, query="create table fileInfos (id varchar(128) primary key not null, datasetId varchar(128), rootFileId varchar(128), directory boolean, addedDate bigint, fileInfo TEXT)")
	})
	@SqlUpdate
	void createFileInfosTable();
	
	/**
	 * This composite index serves lookups by datasetId alone and by datasetId with rootFileId.
	 */
	@SqlUpdate("create index fileInfosDatasetIdRootFileIdIndex ON fileInfos (datasetId, rootFileId)")
	void createFileInfosDatasetIdRootFileIdIndex();
	
	/**
	 * Existence probe for the fileInfos table.
	 */
	@SqlQuery("select id from fileInfos where id = :id")
	String testFileInfosTable(@Bind("id") String id);
		
	@SqlQuery("select id from fileInfos where id = id")
	String getFileInfoIds();
	
	/**
	 * A null rootFileId marks a top-level entry of the dataset.
	 */
	@SqlQuery("select id, datasetId, rootFileId, directory, addedDate, fileInfo from fileInfos where datasetId = :datasetId and rootFileId is null")
	@RegisterRowMapper(FileInfoMapper.class)
	List<FileInfo> getDatasetRootFileInfos(@Bind("datasetId") String datasetId);

	@SqlQuery("select id, datasetId, rootFileId, directory, addedDate, fileInfo from fileInfos where datasetId = :datasetId")
	@RegisterRowMapper(FileInfoMapper.class)
	List<FileInfo> getDatasetFileInfos(@Bind("datasetId") String datasetId);
	
	@SqlQuery("select id, datasetId, rootFileId, directory, addedDate, fileInfo from fileInfos")
	@RegisterRowMapper(FileInfoMapper.class)
	List<FileInfo> getFileInfosSqlite();

	@UseDriverSqlLocator
	@Query.List({
	    // The angle brackets around datasetIds are a list placeholder that JDBI expands, so the
	    // literal less-than in "<=" is escaped as "\\<" so the template engine does not read it as
	    // a placeholder. A null afterDate or beforeDate switches that bound off, and both bounds
	    // are inclusive. Rows come back oldest first. MSSQL compares the bit column with 0, while
	    // the other dialects compare with false.
	    @Query(type=SqlType.MSSQL, query="select id, datasetId, rootFileId, directory, addedDate, fileInfo from fileInfos where (datasetId in (<datasetIds>)) and (directory is null or directory = 0) and (:afterDate is null or addedDate >= :afterDate) and (:beforeDate is null or addedDate \\<= :beforeDate) order by addedDate"),
	    @Query(type=SqlType.SQL_LITE, query="select id, datasetId, rootFileId, directory, addedDate, fileInfo from fileInfos where (datasetId in (<datasetIds>)) and (directory is null or directory = false) and (:afterDate is null or addedDate >= :afterDate) and (:beforeDate is null or addedDate \\<= :beforeDate) order by addedDate"),
	    @Query(type=SqlType.POSTGRES, query="select id, datasetId, rootFileId, directory, addedDate, fileInfo from fileInfos where (datasetId in (<datasetIds>)) and (directory is null or directory = false) and (:afterDate is null or addedDate >= :afterDate) and (:beforeDate is null or addedDate \\<= :beforeDate) order by addedDate")
	})
	@SqlQuery
	@RegisterRowMapper(FileInfoMapper.class)
	List<FileInfo> getFileInfos(@BindList(value = "datasetIds", onEmpty = BindList.EmptyHandling.THROW) Set<String> datasetIds,
			@Bind("beforeDate") Long beforeDate, @Bind("afterDate") Long afterDate);
	
	@SqlQuery("select id, datasetId, rootFileId, directory, addedDate, fileInfo from fileInfos where id = :id")
	@RegisterRowMapper(FileInfoMapper.class)
	FileInfo getFileInfo(@Bind("id") String id);
	
	@SqlUpdate("insert into fileInfos (id, datasetId, rootFileId, directory, addedDate, fileInfo) values (:id, :datasetId, :rootFileId, :directory, :addedDate, :fileInfo)")
	void addFileInfo(@BindFileInfo FileInfo fileInfo);
	
	/**
	 * Rows are sent in chunks of 10000, so 25000 file infos go out as three batches of 10000,
	 * 10000 and 5000.
	 */
	@SqlBatch("insert into fileInfos (id, datasetId, rootFileId, directory, addedDate, fileInfo) values (:id, :datasetId, :rootFileId, :directory, :addedDate, :fileInfo)")
	@BatchChunkSize(10000)
	void insertBatchedFileInfo(@BindBean List<BatchFileInfoModel> fileInfos);
	
	/**
	 * Only addedDate and fileInfo change, while datasetId, rootFileId and directory keep their
	 * stored values. Returns 0 when the id is absent.
	 */
	@SqlUpdate("update fileInfos set addedDate = :addedDate, fileInfo = :fileInfo where id = :id")
	int updateFileInfo(@BindFileInfo FileInfo fileInfo);
	
	@SqlUpdate("delete from fileInfos where id = :id")
	void deleteFileInfo(@Bind("id") String id);
	
	/**
	 * Removes the entries that point at this root. The row whose id equals rootFileId is not
	 * removed by this statement.
	 */
	@SqlUpdate("delete from fileInfos where rootFileId = :rootFileId")
	void deleteFileInfosWithRootFileId(@Bind("rootFileId") String rootFileId);

	@SqlUpdate("delete from fileInfos where datasetId = :datasetId")
	void deleteDatasetFileInfos(@Bind("datasetId") String datasetId);
	
	/**
	 * Clears the table for every dataset.
	 */
	@SqlUpdate("delete from fileInfos")
	void deleteAllFileInfos();
	
	//User Comments queries
	@UseDriverSqlLocator
	@Query.List({
	    // createdDate is a bigint, which fixes the ordering used by getUserComments and
	    // getLatestUserComment.
	    @Query(type=SqlType.MSSQL, query="create table userComments (id varchar(128) primary key not null, objectId varchar(128), userId varchar(128), createdDate bigint, userComment nvarchar(max))"),
	    @Query(type=SqlType.SQL_LITE, query="create table userComments (id varchar(128) primary key not null, objectId varchar(128), userId varchar(128), createdDate bigint, userComment TEXT)"),
	    @Query(type=SqlType.POSTGRES, query="create table userComments (id varchar(128) primary key not null, objectId varchar(128), userId varchar(128), createdDate bigint, userComment TEXT)")
	})
	@SqlUpdate
	void createUserCommentsTable();
	
	/**
	 * Fails if the index already exists.
	 */
	@SqlUpdate("create index userCommentsObjectIdIndex ON userComments (objectId)")
	void createUserCommentsObjectIdIndex();
	
	/**
	 * Existence probe for the userComments table.
	 */
	@SqlQuery("select id from userComments where id = :id")
	String testUserCommentsTable(@Bind("id") String id);
	
	@SqlQuery("select id from userComments")
	List<String> getUserCommentIds();
	
	/**
	 * Comments come back oldest first.
	 */
	@SqlQuery("select id, objectId, userId, createdDate, userComment from userComments where objectId = :objectId order by createdDate")
	@RegisterRowMapper(UserCommentMapper.class)
	List<UserComment> getUserComments(@Bind("objectId") String objectId);
	
	/**
	 * Returns the comment or comments whose createdDate equals the newest one for the object. Two
	 * comments with the same newest timestamp both match this condition. When the object has no
	 * comments, max() is null and no row matches.
	 */
	@SqlQuery("select id, objectId, userId, createdDate, userComment from userComments where objectId = :objectId and createdDate = (select max(createdDate) from userComments where objectId = :objectId)")
	@RegisterRowMapper(UserCommentMapper.class)
	UserComment getLatestUserComment(@Bind("objectId") String objectId);
	
	@SqlQuery("select id, objectId, userId, createdDate, userComment from userComments where id = :id")
	@RegisterRowMapper(UserCommentMapper.class)
	UserComment getUserComment(@Bind("id") String id);
	
	@SqlUpdate("insert into userComments (id, objectId, userId, createdDate, userComment) values (:id, :objectId, :userId, :createdDate, :userComment)")
	void addUserComment(@BindUserComment UserComment userComment);
	
	/**
	 * Only the text changes, while author and createdDate stay as stored. Returns 0 when the id is
	 * absent.
	 */
	@SqlUpdate("update userComments set userComment = :userComment where id = :id")
	int updateUserComment(@BindUserComment UserComment userComment);

	@SqlUpdate("delete from userComments where id = :id")
	void deleteUserComment(@Bind("id") String id);

	/**
	 * Removes every comment attached to the object.
	 */
	@SqlUpdate("delete from userComments where objectId = :objectId")
	void deleteObjectComments(@Bind("objectId") String objectId);

	//User Data Directory queries
	@UseDriverSqlLocator
	@Query.List({
	    @Query(type=SqlType.MSSQL, query="create table userDataDir (id varchar(128) primary key not null, details nvarchar(max))"),
	    @Query(type=SqlType.SQL_LITE, query="create table userDataDir (id varchar(128) primary key not null, details TEXT)"),
	    @Query(type=SqlType.POSTGRES, query="create table userDataDir (id varchar(128) primary key not null, details TEXT)")
	})
	@SqlUpdate
	void createUserDataDirTable();
	
	/**
	 * Existence probe for the userDataDir table.
	 */
	@SqlQuery("select id from userDataDir where id = :id")
	String testUserDataDirTable(@Bind("id") String id);
		
	@SqlQuery("select id, details from userDataDir")
	@RegisterRowMapper(UserDataDirMapper.class)
	List<UserDataDir> getUserDataDirs();
		
	@SqlUpdate("insert into userDataDir (id, details) values (:id, :details)")
	void addUserDataDir(@BindUserDataDir UserDataDir userDataDir);
	
	/**
	 * Returns 0 when no row has this id.
	 */
	@SqlUpdate("update userDataDir set details = :details where id = :id")
	int updateUserDataDir(@BindUserDataDir UserDataDir userDataDir);
	
	@SqlUpdate("delete from userDataDir where id = :id")
	void deleteUserDataDir(@Bind("id") String id);

}
