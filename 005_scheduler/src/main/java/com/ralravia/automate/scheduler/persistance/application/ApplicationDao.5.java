package com.ralravia.automate.scheduler.persistance.application;
import com.ralravia.automate.utils.api.internal.configuration.SettingModel;
import com.ralravia.automate.utils.general.SqlType;
import com.ralravia.automate.utils.models.api.apikey.ApiKeyWithSecret;
import com.ralravia.automate.utils.models.api.notice.Notice;
import com.ralravia.automate.utils.models.api.notice.NoticeComment;
import com.ralravia.automate.utils.models.api.notice.NoticeEvent;
import com.ralravia.automate.utils.models.api.notice.NoticeTemplate;
import com.ralravia.automate.utils.models.api.webhook.Webhook;
import com.ralravia.automate.utils.models.internal.lock.Lock;
import com.ralravia.automate.utils.persistance.SettingModelMapper;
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

public interface ApplicationDao {
	@SqlQuery("select category, \"key\", value from settings")
	@RegisterRowMapper(SettingModelMapper.class)
    List<SettingModel> getUserSettings();
	
	/**
	 * Returns null when no row matches. If several rows share the category and key, only one of
	 * their values comes back.
	 */
	@SqlQuery("select value from settings where category = :category AND \"key\" = :key")
	String getCategorySettingKeyValue(@Bind("category") String category, @Bind("key") String key);
	
	/**
	 * This is a plain insert. Use updateSetting when the category and key may already exist.
	 */
	@SqlUpdate("insert into settings (category, \"key\", value) values (:category, :key, :value)")
    void addSetting(@Bind("category") String category, @Bind("key") String key, @Bind("value") String value);
	
	/**
	 * This is one insert per setting with no conflict handling. A category and key pair that
	 * already exists is inserted again, unless the table enforces uniqueness.
	 */
	@SqlBatch("insert into settings (category, \"key\", value) values (:category, :key, :value)")
	void addSettings(@BindSetting List<SettingModel> settings);
	
	/**
	 * Returns the number of rows changed. A result of 0 means no setting had this category and
	 * key, and nothing was written.
	 */
	@SqlUpdate("update settings set value = :value where category = :category AND \"key\" = :key")
    int updateSetting(@Bind("category") String category, @Bind("key") String key, @Bind("value")String value);
	
	@SqlUpdate("delete from settings where category = :category and \"key\" = :key")
    void deleteSetting(@Bind("category") String category, @Bind("key") String key);
	
	@SqlUpdate("delete from settings where category = :category")
    void deleteCategorySettings(@Bind("category") String category);
	
	@UseDriverSqlLocator
	@SqlUpdate
	@Query.List(
		{
			// Each table-creation method picks the statement for the active driver, and only the
			// large data column type differs. This is the nvarchar(max) type on MSSQL and TEXT on
			// SQLite and Postgres. Ids are capped at 128 characters by the primary key column.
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
	 * This existence probe only succeeds if the locks table exists. A query error here signals
	 * that createLockTable still has to run, while a null result just means no lock has this id.
	 */
	@SqlQuery("select id from locks where id = :id")
    String testLocksTable(@Bind("id") String id);
    
    @SqlQuery("select id from locks")
    Set<String> getLockIds();
    
    @SqlQuery("select id, data from locks")
    @RegisterRowMapper(LockMapper.class)
    List<Lock> getLocks();
	
    @SqlQuery("select id, data from locks where id = :id")
    @RegisterRowMapper(LockMapper.class)
    Lock getLock(@Bind("id") String id);
	
    /**
     * Fails on the primary key if the id already exists. addOrUpdateLock accepts both cases.
     */
    @SqlUpdate("insert into locks (id, data) values (:id, :data)")
    void addLock(@BindLock Lock lock);
	
    /**
     * Returns the number of rows changed. A result of 0 means the lock id is absent and no lock
     * was created.
     */
    @SqlUpdate("update locks set data = :data where id = :id")
    int updateLock(@BindLock Lock lock);
	
    @UseDriverSqlLocator
	@SqlUpdate
	@Query.List(
		{
			// MSSQL has no single upsert statement here, so it checks for the row first and then
			// inserts or updates. The check and the write are two steps, so two callers with the
			// same new id can both take the insert branch, and the primary key rejects the second.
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
    
    @SqlUpdate("delete from locks where id = :id")
    void deleteLock(@Bind("id") String id);
	
	@UseDriverSqlLocator
	@SqlUpdate
	@Query.List(
		{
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
	 * This is the same probe as for locks: it fails while the apiKeys table is missing and returns
	 * null for an unknown id.
	 */
	@SqlQuery("select id from apiKeys where id = :id")
    String testApiKeysTable(@Bind("id") String id);
    
    @SqlQuery("select id from apiKeys")
    Set<String> getApiKeyIds();
    
    @SqlQuery("select id, data from apiKeys")
    @RegisterRowMapper(ApiKeyMapper.class)
    List<ApiKeyWithSecret> getApiKeys();
	
    @SqlQuery("select id, data from apiKeys where id = :id")
    @RegisterRowMapper(ApiKeyMapper.class)
    ApiKeyWithSecret getApiKey(@Bind("id") String id);
	
    @SqlUpdate("insert into apiKeys (id, data) values (:id, :data)")
    void addApiKey(@BindApiKey ApiKeyWithSecret apiKey);
    
    @SqlUpdate("update apiKeys set data = :data where id = :id")
    int updateApiKey(@BindApiKey ApiKeyWithSecret apiKey);
    
    @SqlUpdate("delete from apiKeys where id = :id")
    void deleteApiKey(@Bind("id") String id);
    
    @UseDriverSqlLocator
	@SqlUpdate
	@Query.List(
		{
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
	 * This probe fails while the webhookRegistrations table is missing and returns null for an
	 * unknown id.
	 */
	@SqlQuery("select id from webhookRegistrations where id = :id")
    String testWebhookRegistrationsTable(@Bind("id") String id);
    
    @SqlQuery("select id from webhookRegistrations")
    Set<String> getWebhookRegistrationIds();
    
    @SqlQuery("select id, data from webhookRegistrations")
    @RegisterRowMapper(WebhookRegistrationMapper.class)
    List<Webhook> getWebhookRegistrations();
	
    @SqlQuery("select id, data from webhookRegistrations where id = :id")
    @RegisterRowMapper(WebhookRegistrationMapper.class)
    Webhook getWebhookRegistration(@Bind("id") String id);
	
    @SqlUpdate("insert into webhookRegistrations (id, data) values (:id, :data)")
    void addWebhookRegistration(@BindWebhookRegistration Webhook webhook);
	
    @SqlUpdate("update webhookRegistrations set data = :data where id = :id")
    int updateWebhookRegistration(@BindWebhookRegistration Webhook webhook);
    
    @SqlUpdate("delete from webhookRegistrations where id = :id")
    void deleteWebhookRegistration(@Bind("id") String id);
	
	@UseDriverSqlLocator
	@SqlUpdate
	@Query.List(
		{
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
	 * This probe fails while the noticeTemplates table is missing and returns null for an unknown
	 * id.
	 */
	@SqlQuery("select id from noticeTemplates where id = :id")
    String testNoticeTemplatesTable(@Bind("id") String id);
    
    @SqlQuery("select id from noticeTemplates")
    List<String> getNoticeTemplateIds();
	
	@SqlQuery("select id, type, noticeTemplate from noticeTemplates")
    @RegisterRowMapper(NoticeTemplateMapper.class)
    List<NoticeTemplate> getNoticeTemplates();
	
    @SqlQuery("select id, type, noticeTemplate from noticeTemplates where id = :id")
    @RegisterRowMapper(NoticeTemplateMapper.class)
    NoticeTemplate getNoticeTemplate(@Bind("id") String id);
	
    @SqlUpdate("insert into noticeTemplates (id, type, noticeTemplate) values (:id, :type, :noticeTemplate)")
    void addNoticeTemplate(@BindNoticeTemplate NoticeTemplate noticeTemplate);
	
	/**
	 * Inserts many templates in one batch with no chunk size. Any duplicate id fails on the
	 * primary key.
	 */
	@SqlBatch("insert into noticeTemplates (id, type, noticeTemplate) values (:id, :type, :noticeTemplate)")
	void addNoticeTemplates(@BindNoticeTemplate List<NoticeTemplate> noticeTemplates);
	
    /**
     * Both type and body are overwritten. Returns 0 when the id is absent.
     */
    @SqlUpdate("update noticeTemplates set type = :type, noticeTemplate = :noticeTemplate where id = :id")
    int updateNoticeTemplate(@BindNoticeTemplate NoticeTemplate noticeTemplate);
    
    @SqlUpdate("delete from noticeTemplates where id = :id")
    void deleteNoticeTemplate(@Bind("id") String id);
    
    @UseDriverSqlLocator
	@SqlUpdate
	@Query.List(
		{
			// Dates are stored as bigint numbers, so ordering by createdDate is a numeric
			// comparison.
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
	 * Supports the lookups and deletes by legalHoldId. This must run after createNoticesTable.
	 */
	@SqlUpdate("create index noticesLegalHoldIdIndex ON notices (legalHoldId)")
    void createNoticesLegalHoldIdIndex();
	
	/**
	 * This probe fails while the notices table is missing and returns null for an unknown id.
	 */
	@SqlQuery("select id from notices where id = :id")
    String testNoticesTable(@Bind("id") String id);
    
    @SqlQuery("select id from notices")
    List<String> getNoticeIds();
	
	@SqlQuery("select id, legalHoldId, type, createdDate, notice from notices")
    @RegisterRowMapper(NoticeMapper.class)
    List<Notice> getNotices();
	
	/**
	 * Results are sorted by createdDate ascending. This gives the oldest notice first.
	 */
	@SqlQuery("select id, legalHoldId, type, createdDate, notice from notices where legalHoldId = :legalHoldId order by createdDate")
    @RegisterRowMapper(NoticeMapper.class)
    List<Notice> getLegalHoldNotices(@Bind("legalHoldId") String legalHoldId);
	
	@SqlQuery("select id from notices where legalHoldId = :legalHoldId")
    Set<String> getLegalHoldNoticesIds(@Bind("legalHoldId") String legalHoldId);
	
    @SqlQuery("select id, legalHoldId, type, createdDate, notice from notices where id = :id")
    @RegisterRowMapper(NoticeMapper.class)
    Notice getNotice(@Bind("id") String id);
	
    @SqlUpdate("insert into notices (id, legalHoldId, type, createdDate, notice) values (:id, :legalHoldId, :type, :createdDate, :notice)")
    void addNotice(@BindNotice Notice notice);
	
    /**
     * Only the notice body is rewritten. The legalHoldId, type and createdDate values set at
     * insert time stay as they were.
     */
    @SqlUpdate("update notices set notice = :notice where id = :id")
    int updateNotice(@BindNotice Notice notice);
    
    @SqlUpdate("delete from notices where id = :id")
    void deleteNotice(@Bind("id") String id);
    
    /**
     * Removes only the notice rows. Their events, and the comments on those events, stay in place
     * unless they are deleted separately.
     */
    @SqlUpdate("delete from notices where legalHoldId = :legalHoldId")
    void deleteLegalHoldNotices(@Bind("legalHoldId") String legalHoldId);
    
    @UseDriverSqlLocator
	@SqlUpdate
	@Query.List(
		{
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
     * The composite index serves the lookups by noticeId, and by noticeId together with userId.
     * The separate userId index below covers queries that filter on userId alone.
     */
    @SqlUpdate("create index noticeEventsNoticeIdUserIdIndex ON noticeEvents (noticeId, userId)")
    void createNoticeEventsNoticeIdUserIdIndex();
    
    @SqlUpdate("create index noticeEventsUserIdIndex ON noticeEvents (userId)")
    void createNoticeEventsUserIdIndex();
    
    /**
     * This probe fails while the noticeEvents table is missing and returns null for an unknown id.
     */
    @SqlQuery("select id from noticeEvents where id = :id")
    String testNoticeEventsTable(@Bind("id") String id);
	
	@SqlQuery("select id from noticeEvents")
    List<String> getNoticeEventIds();
	
	/**
	 * Each user appears once here, even if that user has many events.
	 */
	@SqlQuery("select distinct userId from noticeEvents")
    Set<String> getNoticeEventUserIds();
	
	@SqlQuery("select id, noticeId, userId, createdDate, sentDate, lastViewedDate, lastRespondedDate, respondedDate, escalatedDate, event from noticeEvents where id = :id")
    @RegisterRowMapper(NoticeEventMapper.class)
    NoticeEvent getNoticeNoticeEvent(@Bind("id") String id);
	
	@SqlQuery("select id from noticeEvents where noticeId = :noticeId")
    Set<String> getNoticeNoticeEventIds(@Bind("noticeId") String noticeId);
	
    /**
     * Results are sorted by sentDate ascending. Rows with a null sentDate are placed according to
     * the database's own null ordering.
     */
    @SqlQuery("select id, noticeId, userId, createdDate, sentDate, lastViewedDate, lastRespondedDate, respondedDate, escalatedDate, event from noticeEvents where noticeId = :noticeId order by sentDate")
    @RegisterRowMapper(NoticeEventMapper.class)
    List<NoticeEvent> getNoticeNoticeEvents(@Bind("noticeId") String noticeId);
	
    @SqlQuery("select id, noticeId, userId, createdDate, sentDate, lastViewedDate, lastRespondedDate, respondedDate, escalatedDate, event from noticeEvents where noticeId = :noticeId and userId = :userId order by sentDate")
    @RegisterRowMapper(NoticeEventMapper.class)
    List<NoticeEvent> getUserNoticeEvents(@Bind("noticeId") String noticeId, @Bind("userId") String userId);
	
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
			// start of a <list> placeholder. This dialect takes no row limit, so the limit
			// argument has no effect on it.
			@Query(
				type = SqlType.MSSQL,
				query = "select id, noticeId, userId, createdDate, sentDate, lastViewedDate, lastRespondedDate, respondedDate, escalatedDate, event from noticeEvents where (:afterDate is null or sentDate >= :afterDate) and (:beforeDate is null or sentDate \\<= :beforeDate) and (:noticeId is null or noticeId = :noticeId) and ('__EMPTY_LIST_SENTINEL__' in (<userIds>) or userId in (<userIds>)) order by sentDate desc"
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
	
	@SqlQuery("select id, noticeId, userId, createdDate, sentDate, lastViewedDate, lastRespondedDate, respondedDate, escalatedDate, event from noticeEvents where id = :id")
    @RegisterRowMapper(NoticeEventMapper.class)
    NoticeEvent getNoticeEvent(@Bind("id") String id);
	
    @SqlUpdate("insert into noticeEvents (id, noticeId, userId, createdDate, sentDate, lastViewedDate, lastRespondedDate, respondedDate, escalatedDate, event) values (:id, :noticeId, :userId, :createdDate, :sentDate, :lastViewedDate, :lastRespondedDate, :respondedDate, :escalatedDate, :event)")
    void addNoticeEvent(@BindNoticeEvent NoticeEvent noticeEvent);
	
    /**
     * Large event lists are sent to the database in chunks of 10000 rows. For example, 25000
     * events go out as three batches of 10000, 10000 and 5000. The returned array holds one update
     * count per event, in input order.
     */
    @SqlBatch("insert into noticeEvents (id, noticeId, userId, createdDate, sentDate, lastViewedDate, lastRespondedDate, respondedDate, escalatedDate, event) values (:id, :noticeId, :userId, :createdDate, :sentDate, :lastViewedDate, :lastRespondedDate, :respondedDate, :escalatedDate, :event)")
	@BatchChunkSize(10000)
	int[] addNoticeEvents(@BindNoticeEvent List<NoticeEvent> noticeEvents);
	
    /**
     * The id, noticeId, userId and createdDate values are never changed after insert. Only the
     * dates and the event body are rewritten.
     */
    @SqlUpdate("update noticeEvents set sentDate = :sentDate, lastViewedDate = :lastViewedDate, lastRespondedDate = :lastRespondedDate, respondedDate = :respondedDate, escalatedDate = :escalatedDate, event = :event where id = :id")
    int updateNoticeEvent(@BindNoticeEvent NoticeEvent noticeEvent);
    
    @SqlUpdate("delete from noticeEvents where id = :id")
    void deleteNoticeEvent(@Bind("id") String id);
    
    /**
     * Removes only the events. Comments that point at those events are left in place unless
     * deleteNoticeEventsComments runs for each event.
     */
    @SqlUpdate("delete from noticeEvents where noticeId = :noticeId")
    void deleteNoticesNoticeEvents(@Bind("noticeId") String noticeId);
    
    @SqlUpdate("delete from noticeEvents where noticeId = :noticeId and userId = :userId")
    void deleteNoticeUsersNoticeEvents(@Bind("noticeId") String noticeId, @Bind("userId") String userId);
    
    @UseDriverSqlLocator
	@SqlUpdate
	@Query.List(
		{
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
     * Supports the comment lookup and the bulk delete by noticeEventId. This must run after
     * createNoticeCommentsTable.
     */
    @SqlUpdate("create index noticeCommentsNoticeEventIdIndex ON noticeComments (noticeEventId)")
    void createNoticeCommentsNoticeEventIdIndex();
    
    /**
     * This probe fails while the noticeComments table is missing and returns null for an unknown
     * id.
     */
    @SqlQuery("select id from noticeComments where id = :id")
    String testNoticeCommentsTable(@Bind("id") String id);
	
	@SqlQuery("select id from noticeComments")
    List<String> getNoticeCommentIds();
	
	/**
	 * Comments come back oldest first.
	 */
	@SqlQuery("select id, noticeEventId, userId, createdDate, noticeComment from noticeComments where noticeEventId = :noticeEventId order by createdDate")
    @RegisterRowMapper(NoticeCommentMapper.class)
    List<NoticeComment> getNoticeComments(@Bind("noticeEventId") String noticeEventId);
	
    @SqlQuery("select id, noticeEventId, userId, createdDate, noticeComment from noticeComments where id = :id")
    @RegisterRowMapper(NoticeCommentMapper.class)
    NoticeComment getNoticeComment(@Bind("id") String id);
	
    @SqlUpdate("insert into noticeComments (id, noticeEventId, userId, createdDate, noticeComment) values (:id, :noticeEventId, :userId, :createdDate, :noticeComment)")
    void addNoticeComment(@BindNoticeComment NoticeComment noticeComment);
	
    /**
     * Only the comment text changes. The owner, event link and createdDate stay fixed.
     */
    @SqlUpdate("update noticeComments set noticeComment = :noticeComment where id = :id")
    int updateNoticeComment(@BindNoticeComment NoticeComment noticeComment);
    
    @SqlUpdate("delete from noticeComments where id = :id")
    void deleteNoticeComment(@Bind("id") String id);
    
    @SqlUpdate("delete from noticeComments where noticeEventId = :noticeEventId")
    void deleteNoticeEventsComments(@Bind("noticeEventId") String noticeEventId);
    
    /**
     * Used together with dropCollectionEventsTable. Dropping a table that does not exist fails, so
     * probe for it first.
     */
    @SqlQuery("select id from collectionEvents where id = :id")
    String testCollectionEventsTable(@Bind("id") String id);
    
	@SqlUpdate("drop table collectionEvents")
	void dropCollectionEventsTable();
    
    @UseDriverSqlLocator
	@SqlUpdate
	@Query.List(
		{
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
}
