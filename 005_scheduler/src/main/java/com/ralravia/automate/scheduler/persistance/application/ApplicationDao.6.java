package com.ralravia.automate.scheduler.persistance.application;

import com.ralravia.automate.utils.general.SqlType;
import com.ralravia.automate.utils.models.api.filelibrary.FileLibrary;
import com.ralravia.automate.utils.models.api.filelibrary.FileLibraryFile;
import com.ralravia.automate.utils.models.api.legalhold.LegalHold;
import com.ralravia.automate.utils.models.api.legalhold.LegalHoldParticipation;
import com.ralravia.automate.utils.models.api.legalhold.LegalHoldRole;
import com.ralravia.automate.utils.models.api.legalhold.TriggerConfigurationEvent;
import com.ralravia.automate.utils.models.api.thirdparty.ThirdPartyAuthenticationScope;
import com.ralravia.automate.utils.models.api.thirdparty.ThirdPartyService;
import com.ralravia.automate.utils.models.api.thirdparty.ThirdPartyUserCredential;
import com.ralravia.automate.utils.sql.Query;
import com.ralravia.automate.utils.sql.UseDriverSqlLocator;
import java.util.List;
import java.util.Set;
import org.jdbi.v3.sqlobject.config.RegisterRowMapper;
import org.jdbi.v3.sqlobject.customizer.Bind;
import org.jdbi.v3.sqlobject.customizer.BindList;
import org.jdbi.v3.sqlobject.statement.BatchChunkSize;
import org.jdbi.v3.sqlobject.statement.SqlBatch;
import org.jdbi.v3.sqlobject.statement.SqlQuery;
import org.jdbi.v3.sqlobject.statement.SqlUpdate;

/**
 * JDBI SQL object holding schema creation, lookups and changes for legal holds, participations,
 * file libraries, third-party services and credentials, and jobs. Tables are created per driver
 * through the MSSQL, SQLite and Postgres variants below. Other statements are shared text, so they
 * must stay valid on all three.
 */
public interface ApplicationDao {

	//***************************
	// TRIGGER CONFIGURATION EVENTS
	//***************************

	@SqlUpdate("create index triggerConfigurationEventIdIndex on triggerConfigurationEvents (id)")
	void createTriggerConfigurationEventIdIndex();

	@SqlUpdate("create index triggerConfigurationEventLegalHoldIdIndex ON triggerConfigurationEvents (legalHoldId)")
	void createTriggerConfigurationEventLegalHoldIdIndex();

	@SqlUpdate("create index triggerConfigurationEventTriggerConfigurationIdIndex ON triggerConfigurationEvents (triggerConfigurationId)")
	void createTriggerConfigurationEventTriggerConfigurationIdIndex();

	/**
	 * Returns null when no row has that id. The query fails outright when the table is missing,
	 * which separates "no row" from "no table".
	 */
	@SqlQuery("select id from triggerConfigurationEvents where id = :id")
	String testTriggerConfigurationEvents(@Bind("id") String id);

	/**
	 * A Set, so each legal hold id appears once even when several events reference it.
	 */
	@SqlQuery("select legalHoldId from triggerConfigurationEvents")
	Set<String> getTriggerConfigurationEventLegalHoldIds();

	@SqlQuery("select id, legalHoldId, triggerConfigurationId, triggerType, event from triggerConfigurationEvents where legalHoldId = :legalHoldId")
	@RegisterRowMapper(TriggerConfigurationEventMapper.class)
	List<TriggerConfigurationEvent> getTriggerConfigurationEvents(@Bind("legalHoldId") String legalHoldId);

	@SqlQuery("select id, legalHoldId, triggerConfigurationId, triggerType, event from triggerConfigurationEvents where triggerConfigurationId = :triggerConfigurationId")
	@RegisterRowMapper(TriggerConfigurationEventMapper.class)
	List<TriggerConfigurationEvent> getTriggerConfigurationTriggerConfigurationEvents(@Bind("triggerConfigurationId") String triggerConfigurationId);

	@SqlUpdate("insert into triggerConfigurationEvents (id, legalHoldId, triggerConfigurationId, triggerType, event) values (:id, :legalHoldId, :triggerConfigurationId, :triggerType, :event)")
	void addTriggerConfigurationEvent(@BindTriggerConfigurationEvent TriggerConfigurationEvent triggerConfigurationEvent);

	/**
	 * Only event is rewritten. The other columns of the bound event are not used in this
	 * statement.
	 */
	@SqlUpdate("update triggerConfigurationEvents set event = :event where id = :id")
	void updateTriggerConfigurationEvent(@BindTriggerConfigurationEvent TriggerConfigurationEvent triggerConfigurationEvent);

	@SqlUpdate("delete from triggerConfigurationEvents where id = :id")
	void deleteTriggerConfigurationEvents(@Bind("id") String id);

	//***************************
	// LEGAL HOLDS
	//***************************

	@UseDriverSqlLocator
	@Query.List({ 
		// The primary key is id alone, so adding a second hold with the same id fails. Queries
		// select only state and legalHold as free text.
		@Query(type = SqlType.MSSQL, query = "create table legalHolds (id varchar(128) primary key not null, clientId varchar(128), matterId varchar(128), state nvarchar(max), createdDate bigint, legalHold nvarchar(max))"), 
		@Query(type = SqlType.SQL_LITE, query = "create table legalHolds (id varchar(128) primary key not null, clientId varchar(128), matterId varchar(128), state TEXT, createdDate bigint, legalHold TEXT)"), 
		@Query(type = SqlType.POSTGRES, query = "create table legalHolds (id varchar(128) primary key not null, clientId varchar(128), matterId varchar(128), state TEXT, createdDate bigint, legalHold TEXT)") 
	})
	@SqlUpdate
	void createLegalHoldsTable();

	@SqlQuery("select id from legalHolds where id = :id")
	String testLegalHoldsTable(@Bind("id") String id);

	@SqlQuery("select id from legalHolds")
	Set<String> getLegalHoldIds();

	/**
	 * Each list must hold at least one value, because an empty list throws rather than binding. A
	 * caller that wants no filter on a column passes a set holding only '__EMPTY_LIST_SENTINEL__',
	 * which makes that clause true for every row. For example, legalHoldIds = {"a","b"}, clientIds
	 * = {sentinel} and matterIds = {sentinel} returns holds "a" and "b" whatever their client or
	 * matter. A real id equal to the sentinel string would also switch its filter off.
	 */
	@SqlQuery("select id, clientId, matterId, state, createdDate, legalHold from legalHolds where ('__EMPTY_LIST_SENTINEL__' in (<legalHoldIds>) or id in (<legalHoldIds>)) and ('__EMPTY_LIST_SENTINEL__' in (<clientIds>) or clientId in (<clientIds>)) and ('__EMPTY_LIST_SENTINEL__' in (<matterIds>) or matterId in (<matterIds>))")
	@RegisterRowMapper(LegalHoldMapper.class)
	List<LegalHold> getLegalHolds(@BindList(value = "legalHoldIds", onEmpty = BindList.EmptyHandling.THROW) Set<String> legalHoldIds, @BindList(value = "clientIds", onEmpty = BindList.EmptyHandling.THROW)  Set<String> clientIds, @BindList(value = "matterIds", onEmpty = BindList.EmptyHandling.THROW)  Set<String> matterIds);

	@SqlQuery("select id, clientId, matterId, state, createdDate, legalHold from legalHolds")
	@RegisterRowMapper(LegalHoldMapper.class)
	List<LegalHold> getLegalHolds();

	@SqlQuery("select id, clientId, matterId, state, createdDate, legalHold from legalHolds where id = :id")
	@RegisterRowMapper(LegalHoldMapper.class)
	LegalHold getLegalHold(@Bind("id") String id);

	@SqlUpdate("insert into legalHolds (id, clientId, matterId, state, createdDate, legalHold) values (:id, :clientId, :matterId, :state, :createdDate, :legalHold)")
	void addLegalHold(@BindLegalHold LegalHold legalHold);

	/**
	 * Only state and legalHold change here. clientId, matterId and createdDate stay as they were
	 * first inserted. The return is the row count, so 0 means no hold had that id.
	 */
	@SqlUpdate("update legalHolds set state = :state, legalHold = :legalHold where id = :id")
	int updateLegalHold(@BindLegalHold LegalHold legalHold);

	@SqlUpdate("delete from legalHolds where id = :id")
	void deleteLegalHold(@Bind("id") String id);

	//***************************
	// LEGAL HOLD PARTICIPATIONS
	//***************************

	@UseDriverSqlLocator
	@Query.List({ 
		// The key is (legalHoldId, userId, role), so one user can hold several roles in the same
		// legal hold, with one row for each role.
		@Query(type = SqlType.MSSQL, query = "create table legalHoldParticipations (legalHoldId varchar(128), userId varchar(128), role varchar(128), participation nvarchar(max), primary key (legalHoldId, userId, role))"), 
		@Query(type = SqlType.SQL_LITE, query = "create table legalHoldParticipations (legalHoldId varchar(128), userId varchar(128), role varchar(128), participation TEXT, primary key (legalHoldId, userId, role))"), 
		@Query(type = SqlType.POSTGRES, query = "create table legalHoldParticipations (legalHoldId varchar(128), userId varchar(128), role varchar(128), participation TEXT, primary key (legalHoldId, userId, role))") 
	})
	@SqlUpdate
	void createLegalHoldParticipationsTable();

	@SqlUpdate("create index legalHoldParticipationsLegalHoldIdRoleIndex ON legalHoldParticipations (legalHoldId, role)")
	void createLegalHoldParticipationsLegalHoldIdRoleIndex();

	@SqlUpdate("create index legalHoldParticipationsUserIdRoleIndex ON legalHoldParticipations (userId, role)")
	void createLegalHoldParticipationsUserIdRoleIndex();

	@SqlQuery("select legalHoldId from legalHoldParticipations where legalHoldId = :legalHoldId")
	String testLegalHoldParticipationsTable(@Bind("legalHoldId") String id);

	@SqlQuery("select legalHoldId from legalHoldParticipations")
	Set<String> getLegalHoldParticipationLegalHoldIds();

	/**
	 * Returns null when no row matches. At most one row can match, because these three columns
	 * form the primary key.
	 */
	@SqlQuery("select legalHoldId, userId, role, participation from legalHoldParticipations where legalHoldId = :legalHoldId and userId = :userId and role = :role")
	@RegisterRowMapper(LegalHoldParticipationMapper.class)
	LegalHoldParticipation getUserLegalHoldParticipation(@Bind("legalHoldId") String legalHoldId, @Bind("userId") String userId, @Bind("role") LegalHoldRole role);

	@SqlQuery("select legalHoldId, userId, role, participation from legalHoldParticipations where legalHoldId = :legalHoldId and userId = :userId")
	@RegisterRowMapper(LegalHoldParticipationMapper.class)
	List<LegalHoldParticipation> getUserLegalHoldParticipations(@Bind("legalHoldId") String legalHoldId, @Bind("userId") String userId);

	@SqlQuery("select legalHoldId, userId, role, participation from legalHoldParticipations where userId = :userId and role = :role")
	@RegisterRowMapper(LegalHoldParticipationMapper.class)
	List<LegalHoldParticipation> getUserLegalHoldParticipations(@Bind("userId") String userId, @Bind("role") LegalHoldRole role);

	@SqlQuery("select legalHoldId, userId, role, participation from legalHoldParticipations where legalHoldId = :legalHoldId and role = :role")
	@RegisterRowMapper(LegalHoldParticipationMapper.class)
	List<LegalHoldParticipation> getLegalHoldParticipations(@Bind("legalHoldId") String legalHoldId, @Bind("role") LegalHoldRole role);

	@SqlQuery("select legalHoldId, userId, role, participation from legalHoldParticipations where legalHoldId = :legalHoldId")
	@RegisterRowMapper(LegalHoldParticipationMapper.class)
	List<LegalHoldParticipation> getLegalHoldParticipations(@Bind("legalHoldId") String legalHoldId);

	@SqlQuery("select userId from legalHoldParticipations where legalHoldId = :legalHoldId and role = :role")
	Set<String> getLegalHoldParticipationUserIds(@Bind("legalHoldId") String legalHoldId, @Bind("role") LegalHoldRole role);

	@SqlUpdate("insert into legalHoldParticipations (legalHoldId, userId, role, participation) values (:legalHoldId, :userId, :role, :participation)")
	void addLegalHoldParticipation(@BindLegalHoldParticipation LegalHoldParticipation legalHoldParticipation);

	/**
	 * Rows are sent in chunks of 10000, so 25000 participations go as three batches of 10000,
	 * 10000 and 5000. The returned array has one update count per input row, in input order. A
	 * duplicate (legalHoldId, userId, role) breaks the primary key and fails the batch.
	 */
	@SqlBatch("insert into legalHoldParticipations (legalHoldId, userId, role, participation) values (:legalHoldId, :userId, :role, :participation)")
	@BatchChunkSize(10000)
	int[] addLegalHoldParticipations(@BindLegalHoldParticipation List<LegalHoldParticipation> legalHoldParticipations);

	/**
	 * The row is found by its full key, and only participation is rewritten. A return of 0 means
	 * the key was absent.
	 */
	@SqlUpdate("update legalHoldParticipations set participation = :participation where legalHoldId = :legalHoldId and userId = :userId and role = :role")
	int updateLegalHoldParticipation(@BindLegalHoldParticipation LegalHoldParticipation legalHoldParticipation);

	@SqlUpdate("delete from legalHoldParticipations where legalHoldId = :legalHoldId and userId = :userId and role = :role")
	void deleteLegalHoldParticipation(@Bind("legalHoldId") String legalHoldId, @Bind("userId") String userId, @Bind("role") LegalHoldRole role);

	/**
	 * Removes every participation of the hold across all users and roles. The legalHolds row is
	 * left as it is.
	 */
	@SqlUpdate("delete from legalHoldParticipations where legalHoldId = :legalHoldId")
	void deleteLegalHoldParticipations(@Bind("legalHoldId") String legalHoldId);

	//***************************
	// FILE LIBRARIES
	//***************************

	@UseDriverSqlLocator
	@Query.List({
		// On MSSQL the id is nvarchar(256), while the other drivers use varchar(128), so ids
		// longer than 128 fit only on MSSQL.
		@Query(type = SqlType.MSSQL, query = "create table fileLibraries (id nvarchar(256) primary key not null, library nvarchar(max))"),
		@Query(type = SqlType.SQL_LITE, query = "create table fileLibraries (id varchar(128) primary key not null, library TEXT)"),
		@Query(type = SqlType.POSTGRES, query = "create table fileLibraries (id varchar(128) primary key not null, library TEXT)")
	})
	@SqlUpdate
	void createFileLibraryTable();

	/**
	 * id is already the primary key, so this adds a second index over the same column.
	 */
	@SqlUpdate("create index fileLibraryIdIndex on fileLibraries (id)")
	void createFileLibraryIdIndex();

	@SqlQuery("select id from fileLibraries where id = :id")
	String testFileLibrariesTable(@Bind("id") String id);

	@SqlQuery("select id, library from fileLibraries")
        @RegisterRowMapper(FileLibraryMapper.class)
        List<FileLibrary> getFileLibraries();

	@SqlUpdate("insert into fileLibraries (id, library) values (:id, :library)")
        void addFileLibrary(@BindFileLibrary FileLibrary fileLibrary);

	@SqlUpdate("update fileLibraries set library = :library where id = :id")
        int updateFileLibrary(@BindFileLibrary FileLibrary fileLibrary);

	@SqlUpdate("delete from fileLibraries where id = :id")
	void deleteFileLibrary(@Bind("id") String id);

	//***************************
	// FILE LIBRARY FILES
	//***************************

	@UseDriverSqlLocator
        @Query.List({
                // The key is (id, libraryId), so the same file id may appear in several libraries.
                @Query(type = SqlType.MSSQL, query = "create table fileLibraryFiles (id nvarchar(256) not null, libraryId varchar(128) not null, fileData nvarchar(max), primary key (id, libraryId))"),
                @Query(type = SqlType.SQL_LITE, query = "create table fileLibraryFiles (id varchar(128) not null, libraryId varchar(128) not null, fileData TEXT, primary key (id, libraryId))"),
                @Query(type = SqlType.POSTGRES, query = "create table fileLibraryFiles (id varchar(128) not null, libraryId varchar(128) not null, fileData TEXT, primary key (id, libraryId))")
        })
        @SqlUpdate
        void createFileLibraryFilesTable();

	@SqlUpdate("create index libraryFileLibraryIdIndex on fileLibraryFiles (libraryId)")
	void createLibraryFileLibraryIdIndex();

	@SqlUpdate("create index libraryFileIdIndex on fileLibraryFiles (id)")
	void createLibraryFileIdIndex();

	@SqlQuery("select id from fileLibraryFiles where id = :id")
        String testFileLibraryFilesTable(@Bind("id") String id);

	@SqlQuery("select id, libraryId, fileData from fileLibraryFiles")
        @RegisterRowMapper(FileLibraryFileMapper.class)
        List<FileLibraryFile> getFileLibraryFiles();

	@SqlQuery("select id, libraryId, fileData from fileLibraryFiles where libraryId = :libraryId")
        @RegisterRowMapper(FileLibraryFileMapper.class)
        List<FileLibraryFile> getFilesForFileLibrary(@Bind("libraryId") String libraryId);

	@SqlUpdate("insert into fileLibraryFiles (id, libraryId, fileData) values (:id, :libraryId, :fileData)")
        void addFileLibraryFile(@BindFileLibraryFile FileLibraryFile fileLibraryFile);

	/**
	 * The match is on id only, not libraryId. When a file id exists in more than one library,
	 * every one of those rows gets this fileData, and the count shows how many rows changed.
	 */
	@SqlUpdate("update fileLibraryFiles set fileData = :fileData where id = :id")
        int updateFileLibraryFile(@BindFileLibraryFile FileLibraryFile fileLibraryFile);

	/**
	 * Like the update above, this matches id only and removes that file id from every library.
	 */
	@SqlUpdate("delete from fileLibraryFiles where id = :id")
	void deleteFileLibraryFile(@Bind("id") String id);

	//***************************
	// THIRD PARTY SERVICES TABLES
	//***************************

	@UseDriverSqlLocator
	@Query.List({ 
		@Query(type = SqlType.MSSQL, query = "create table thirdPartyServices (id varchar(128) primary key not null, service nvarchar(max))"), 
		@Query(type = SqlType.SQL_LITE, query = "create table thirdPartyServices (id varchar(128) primary key not null, service TEXT)"), 
		@Query(type = SqlType.POSTGRES, query = "create table thirdPartyServices (id varchar(128) primary key not null, service TEXT)") 
	})
	@SqlUpdate
	void createThirdPartyServicesTable();

	@SqlQuery("select id from thirdPartyServices where id = :id")
	String testThirdPartyServicesTable(@Bind("id") String id);

	@SqlQuery("select id, service from thirdPartyServices")
	@RegisterRowMapper(ThirdPartyServiceMapper.class)
	List<ThirdPartyService> getThirdPartyServices();

	@SqlUpdate("insert into thirdPartyServices (id, service) values (:id, :service)")
	void addThirdPartyService(@BindThirdPartyService ThirdPartyService service);

	@SqlUpdate("update thirdPartyServices set service = :service where id = :id")
	int updateThirdPartyService(@BindThirdPartyService ThirdPartyService service);

	@SqlUpdate("delete from thirdPartyServices where id = :id")
	void deleteThirdPartyService(@Bind("id") String id);

	//***************************
	// THIRD PARTY SERVICE USER CREDENTIALS TABLES
	//***************************

	@UseDriverSqlLocator
	@Query.List({ 
		// The scope column holds the bound ThirdPartyAuthenticationScope value. stale is bit on
		// MSSQL and boolean elsewhere, so binding a Java boolean works on each driver.
		@Query(type = SqlType.MSSQL, query = "create table thirdPartyUserCredentials (id varchar(256) primary key not null, thirdPartyServiceId varchar(128) not null, scope varchar(max), userId varchar(128), stale bit, credential nvarchar(max))"), 
		@Query(type = SqlType.SQL_LITE, query = "create table thirdPartyUserCredentials (id varchar(256) primary key not null, thirdPartyServiceId varchar(128) not null, scope TEXT, userId varchar(128), stale boolean, credential TEXT)"), 
		@Query(type = SqlType.POSTGRES, query = "create table thirdPartyUserCredentials (id varchar(256) primary key not null, thirdPartyServiceId varchar(128) not null, scope TEXT, userId varchar(128), stale boolean, credential TEXT)") 
	})
	@SqlUpdate
	void createThirdPartyUserCredentialsTable();

	@SqlUpdate("create index thirdPartyUserCredentialServiceIdUserIdIndex on thirdPartyUserCredentials (thirdPartyServiceId, userId)")
	void createThirdPartyUserCredentialsServiceIdUserIdIndex();

	@SqlQuery("select thirdPartyServiceId from thirdPartyUserCredentials where thirdPartyServiceId = :thirdPartyServiceId")
	String testThirdPartyUserCredentialsTable(@Bind("thirdPartyServiceId") String id);

	/**
	 * Match is by equality on scope, so the bound scope must compare equal to the stored text.
	 */
	@SqlQuery("select thirdPartyServiceId, scope, userId, stale, credential from thirdPartyUserCredentials where thirdPartyServiceId = :thirdPartyServiceId and scope = :scope")
	@RegisterRowMapper(ThirdPartyUserCredentialMapper.class)
	List<ThirdPartyUserCredential> getThirdPartyUserCredentials(@Bind("thirdPartyServiceId") String thirdPartyServiceId, @Bind("scope") ThirdPartyAuthenticationScope scope);

	@SqlQuery("select thirdPartyServiceId, scope, userId, stale, credential from thirdPartyUserCredentials")
	@RegisterRowMapper(ThirdPartyUserCredentialMapper.class)
	List<ThirdPartyUserCredential> getThirdPartyUserCredentials();

	/**
	 * The select list leaves out id, so the mapped credential is built without it. Returns null
	 * when no row has this id.
	 */
	@SqlQuery("select thirdPartyServiceId, scope, userId, stale, credential from thirdPartyUserCredentials where id = :id")
	@RegisterRowMapper(ThirdPartyUserCredentialMapper.class)
	ThirdPartyUserCredential getThirdPartyUserCredential(@Bind("id") String id);

	@SqlUpdate("insert into thirdPartyUserCredentials (id, thirdPartyServiceId, scope, userId, stale, credential) values (:id, :thirdPartyServiceId, :scope, :userId, :stale, :credential)")
	void addThirdPartyUserCredential(@BindThirdPartyUserCredential ThirdPartyUserCredential credential);

	@SqlUpdate("update thirdPartyUserCredentials set stale = :stale, credential = :credential where id = :id")
	int updateThirdPartyUserCredential(@BindThirdPartyUserCredential ThirdPartyUserCredential credential);

	/**
	 * Sets the stale flag on every credential of the service for all users and scopes. The return
	 * gives how many rows changed.
	 */
	@SqlUpdate("update thirdPartyUserCredentials set stale = :stale where thirdPartyServiceId = :thirdPartyServiceId")
	int updateThirdPartyUserCredentialStale(@Bind("thirdPartyServiceId") String thirdPartyServiceId, @Bind("stale") boolean stale);

	@SqlUpdate("delete from thirdPartyUserCredentials where id = :id")
	void deleteThirdPartyUserCredential(@Bind("id") String id);

	/**
	 * Removes every user's credentials for the service. The thirdPartyServices row is left as it
	 * is.
	 */
	@SqlUpdate("delete from thirdPartyUserCredentials where thirdPartyServiceId = :thirdPartyServiceId")
	void deleteThirdPartyUserCredentials(@Bind("thirdPartyServiceId") String thirdPartyServiceId);

	//***************************
	// DEPRECATED RELATIVITY TABLES
	//***************************

	@SqlQuery("select id from relativityServices where id = :id")
	String testRelativityServicesTable(@Bind("id") String id);

	/**
	 * Reads rows from the relativityServices table as ThirdPartyService values, so their contents
	 * can move into thirdPartyServices before the table is dropped.
	 */
	@SqlQuery("select id, relativityService from relativityServices")
	@RegisterRowMapper(DeprecatedRelativityServiceMapper.class)
	List<ThirdPartyService> getRelativityServices();

	@SqlUpdate("drop table relativityServices")
	void dropRelativityServiceTable();

	@SqlQuery("select relativityServiceId from relativityServiceUserCredentials where relativityServiceId = :relativityServiceId")
	String testRelativityServiceUserCredentialsTable(@Bind("relativityServiceId") String relativityServiceId);

	/**
	 * Adds the stale column to relativityServiceUserCredentials. This must run before the
	 * credential read below, which selects stale. It uses the bit type and is shared text for
	 * every driver.
	 */
	@SqlUpdate("alter table relativityServiceUserCredentials add stale bit")
	void updateRelativityServiceUserCredentialsTable_72_1a();

	@SqlQuery("select relativityServiceId, userId, stale, credential from relativityServiceUserCredentials")
	@RegisterRowMapper(DeprecatedRelativityServiceUserCredentialMapper.class)
	List<ThirdPartyUserCredential> getRelativityServiceUserCredentials();

	@SqlUpdate("drop table relativityServiceUserCredentials")
	void dropRelativityServiceUserCredentialsTable();

	//***************************
	// JOBS TABLES
	//***************************

	@UseDriverSqlLocator
	@Query.List({ 
		// submittedBy is nvarchar(512) on MSSQL, while the others use text. It is indexed below,
		// and the bounded length keeps it usable as an MSSQL index key.
		@Query(type = SqlType.MSSQL, query = "create table jobs (id varchar(128) primary key not null, state varchar(128), clientId varchar(128), matterId varchar(128), libraryWorkflowId varchar(128), priority varchar(128), submittedBy nvarchar(512), submittedDate bigint, lastStateChangedDate bigint, name nvarchar(max), notes nvarchar(max), xml nvarchar(max))"), 
		@Query(type = SqlType.SQL_LITE, query = "create table jobs (id varchar(128) primary key not null, state varchar(128), clientId varchar(128), matterId varchar(128), libraryWorkflowId varchar(128), priority varchar(128), submittedBy text, submittedDate bigint, lastStateChangedDate bigint, name TEXT, notes TEXT, xml TEXT)"), 
		@Query(type = SqlType.POSTGRES, query = "create table jobs (id varchar(128) primary key not null, state varchar(128), clientId varchar(128), matterId varchar(128), libraryWorkflowId varchar(128), priority varchar(128), submittedBy text, submittedDate bigint, lastStateChangedDate bigint, name TEXT, notes TEXT, xml TEXT)") 
	})
	@SqlUpdate
	void createJobsTable();

	/**
	 * Adds clientId to a jobs table created without it. createJobsTable already includes the
	 * column, so on a freshly created table this alter fails.
	 */
	@SqlUpdate("alter table jobs add clientId varchar(128)")
	void updateJobsTable_72_1();

	/**
	 * Adds matterId in the same way as clientId above, and also fails if the column already
	 * exists.
	 */
	@SqlUpdate("alter table jobs add matterId varchar(128)")
	void updateJobsTable_72_2();

	@SqlUpdate("create index stateIndex ON jobs (state)")
	void createStateIndex();

	@SqlUpdate("create index libraryWorkflowIdIndex ON jobs (libraryWorkflowId)")
	void createLibraryWorkflowIdIndex();

	@SqlUpdate("create index priorityIndex ON jobs (priority)")
	void createPriorityIndex();

	@SqlUpdate("create index submittedByIndex ON jobs (submittedBy)")
	void createSubmittedByIndex();

}
