/*
 * Serves the REST endpoints for legal hold notices and keeps every notice definition in an
 * in-memory map loaded from the scheduler configuration store. Request handlers load a notice
 * event from the DAO and check it with verifyNoticeEvent. They then work out the caller's
 * permissions through the security policy utility, change and persist the event, and wrap it for
 * the client with buildUserNoticeModel. Every handler that changes data resets a ResponseCache
 * key, which changes the ETags that the list endpoints compare against. A fixed-delay poll started
 * by initializeNoticeRespondedCheckPolling runs two synchronized workers that issue recurring,
 * reminder and escalation notice events. initializeNoticesFromStore has to run before any lookup,
 * because getNotice reads only the map.
 */
package com.ralravia.automate.scheduler.resources;

import com.ralravia.automate.dropwizard.utils.security.bearer.BearerUser;
import com.ralravia.automate.scheduler.SchedulerApplication;
import com.ralravia.automate.scheduler.security.bearer.OfflineUser;
import com.ralravia.automate.scheduler.security.bearer.SystemBearerUser;
import com.ralravia.automate.utils.api.internal.permission.Permission;
import com.ralravia.automate.utils.general.ExceptionUtils;
import com.ralravia.automate.utils.general.FileTraversalException;
import com.ralravia.automate.utils.general.FormattingUtils;
import com.ralravia.automate.utils.general.InternationalizationUtils;
import com.ralravia.automate.utils.general.ResourceUtils;
import com.ralravia.automate.utils.general.UidUtils;
import com.ralravia.automate.utils.licence.ModuleType;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.models.api.dataset.Dataset;
import com.ralravia.automate.utils.models.api.dataset.DatasetCommand;
import com.ralravia.automate.utils.models.api.dataset.DatasetState;
import com.ralravia.automate.utils.models.api.job.Parameter;
import com.ralravia.automate.utils.models.api.legalhold.CustodianState;
import com.ralravia.automate.utils.models.api.legalhold.JobTriggerType;
import com.ralravia.automate.utils.models.api.legalhold.LegalHold;
import com.ralravia.automate.utils.models.api.legalhold.LegalHoldParticipation;
import com.ralravia.automate.utils.models.api.legalhold.LegalHoldRole;
import com.ralravia.automate.utils.models.api.legalhold.LegalHoldState;
import com.ralravia.automate.utils.models.api.legalhold.SurveyNoticesTrigger;
import com.ralravia.automate.utils.models.api.notice.Command;
import com.ralravia.automate.utils.models.api.notice.CommentType;
import com.ralravia.automate.utils.models.api.notice.FormElementType;
import com.ralravia.automate.utils.models.api.notice.FormOption;
import com.ralravia.automate.utils.models.api.notice.Notice;
import com.ralravia.automate.utils.models.api.notice.NoticeComment;
import com.ralravia.automate.utils.models.api.notice.NoticeCommentSubmission;
import com.ralravia.automate.utils.models.api.notice.NoticeConfiguration;
import com.ralravia.automate.utils.models.api.notice.NoticeEvent;
import com.ralravia.automate.utils.models.api.notice.NoticeType;
import com.ralravia.automate.utils.models.api.notice.RecurringNoticeFrequency;
import com.ralravia.automate.utils.models.api.notice.UserNotice;
import com.ralravia.automate.utils.models.api.notice.UserNoticeCommand;
import com.ralravia.automate.utils.models.api.notice.UserNoticeQueryFilter;
import com.ralravia.automate.utils.models.api.notice.UserNoticeStateFilter;
import com.ralravia.automate.utils.models.api.securitypolicy.Identifier;
import com.ralravia.automate.utils.models.api.smtp.EmailType;
import com.ralravia.automate.utils.models.api.smtp.SmtpEmail;
import com.ralravia.automate.utils.models.api.user.UserAccount;
import com.ralravia.automate.utils.models.internal.event.EventType.Type;
import com.ralravia.automate.utils.responsecache.CacheException;
import com.ralravia.automate.utils.responsecache.CacheKey;
import com.ralravia.automate.utils.responsecache.ResponseCache;
import com.ralravia.automate.utils.security.policies.BuiltInScopeIdentifiers;
import com.ralravia.automate.utils.security.policies.IdentifierType;

import io.dropwizard.auth.Auth;
import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.security.SecurityRequirement;

import java.time.Instant;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * A class to handle resource operations for notices.
 */
@Path("/v1/scheduler/notices")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class NoticeResource {

	private final static LoggerWrapper LOGGER = LogManagerUtils.getLogger(NoticeResource.class);
	/**
	 * Message bundle used to build the localized description text placed in outgoing notification
	 * emails.
	 */
	private final InternationalizationUtils iu = InternationalizationUtils.getInstance("SchedulerText");
	private final SchedulerApplication schedulerApplication;
	/**
	 * Notice id to notice, kept in step with the store by addNotice and deleteNotice. It is a
	 * concurrent map because request threads and the polling thread both read it.
	 */
	private final Map<String, Notice> notices;
	/**
	 * Epoch millis (UTC) when the reminder and escalation worker last started. It starts at 0, so
	 * the first poll always runs that worker. It is written inside a synchronized method but read
	 * without a lock by the poll lambda.
	 */
	private long lastReminderWorkerTime;

	/**
	 * Epoch millis (UTC) when the recurring notice worker last started. It is compared with the
	 * poll interval in the same way as lastReminderWorkerTime.
	 */
	private long lastRecurringWorkerTime;

	/**
	 * Instantiates a new notice resource.
	 *
	 * @param schedulerApplication the scheduler application
	 */
	public NoticeResource(SchedulerApplication schedulerApplication) {
		this.schedulerApplication = schedulerApplication;
		// The map stays empty until initializeNoticesFromStore fills it, so lookups made before
		// that return null.
		this.notices = new ConcurrentHashMap<>();
	}

	/**
	 * Initializes the notices from the persistent store.
	 */
	public void initializeNoticesFromStore() {
		LOGGER.info("Initializing Notices from store");
		// The store is read once here; after this, notices change only through addNotice and
		// deleteNotice.
		List<Notice> notices = this.schedulerApplication.getSchedulerConfigurationDao().getNotices();
		for (Notice notice : notices) {
			// A notice whose id repeats an earlier one replaces it in the map.
			this.notices.put(notice.getId(), notice);

			// DATA_UPLOAD options without a naming pattern get a default here, so CREATE_DATASET
			// in sendUserNoticeCommand always has a pattern to evaluate. Only the in-memory copy
			// changes; nothing is written back to the store.
			if(notice.getSurveyFormOptions() != null) {
				for(FormOption formOption : notice.getSurveyFormOptions()) {
					if(formOption.getType() == FormElementType.DATA_UPLOAD && formOption.getModelNamingPattern() == null) {
						formOption.setModelNamingPattern("{custodian_name} - Files");
					}
				}
			}
		}
	}

	/**
	 * Builds the client view of one notice event for a given user. It copies the notice and event,
	 * attaches that user's permissions, adds survey form options when the notice has them, and
	 * exposes admin view dates only to MANAGE holders. It then marks outstanding work for the user
	 * and, if the user can view, substitutes the event's built-in parameters into the text.
	 */
	public UserNotice buildUserNoticeModel(SchedulerApplication schedulerApplication, BearerUser user, Notice noticeModel, NoticeEvent noticeEvent) {
		UserNotice userNotice = new UserNotice(noticeModel, noticeEvent);
		// setUserPermissions returns the object that carries the permissions, so the result is
		// reassigned and later checks read it.
		userNotice = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, userNotice);

		if(noticeModel.getSurveyFormOptions() != null) {
			userNotice.setSurveyFormOptions(noticeModel, noticeEvent);
		}

		// The per-admin last-viewed map is copied only for users who can manage the event.
		// Respond-only users get a model without it.
		if(userNotice.getUserPermissions().contains(Permission.MANAGE)) {
			userNotice.setAdminLastViewedDate(noticeEvent.getAdminLastViewedDate());
		}

		// Outstanding state depends on which user is asking; the same event can be outstanding for
		// the custodian and not for an admin.
		userNotice.evaluateOutstanding(user.getId());

		// Built-in parameters are computed and substituted only for a viewer. Users who cannot
		// view get the model without evaluated parameter values.
		if(userNotice.canView()){
			Map<String, Parameter> parameters = schedulerApplication.getNoticeUtils().getNoticeEventBuiltInParameters(noticeEvent);
			userNotice.evaluateParameters(parameters);
		}
		return userNotice;
	}

	/**
	 * Adds a notice to the resource and persistent store.
	 *
	 * @param notice the notice to add
	 */
	public void addNotice(Notice notice) {
		// Writing to the store comes first; if the DAO call throws, the map is left unchanged.
		this.schedulerApplication.getSchedulerConfigurationDao().addNotice(notice);
		this.notices.put(notice.getId(), notice);
	}

	/**
	 * Gets the notice with the corresponding id.
	 *
	 * @param noticeId the id of the notice to get
	 * @return the notice
	 */
	public Notice getNotice(String noticeId) {
		// ConcurrentHashMap rejects null keys with a NullPointerException, so a null id is
		// answered with null instead.
		if (noticeId != null) {
			return this.notices.get(noticeId);
		}
		return null;
	}

	/**
	 * Gets all notices in the resource.
	 *
	 * @return the notices
	 */
	public Collection<Notice> getNotices() {
		// Returns the live values view of the concurrent map, not a copy, so later adds and
		// deletes show up in it.
		return this.notices.values();
	}

	/**
	 * Deletes the notice that corresponds to the id.
	 *
	 * @param noticeId the id of the notice to delete 
	 * @return the deleted notice
	 */
	public Notice deleteNotice(String noticeId) {
		// The null guard avoids the NullPointerException that ConcurrentHashMap.remove throws for
		// a null key. On a null id, neither the store nor the map is touched.
		if (noticeId != null) {
			this.schedulerApplication.getSchedulerConfigurationDao().deleteNotice(noticeId);
			// Returns the removed notice, or null if the id was in the store call but not in the
			// map.
			return this.notices.remove(noticeId);
		}
		return null;
	}

	/**
	 * Returns the length in millis of N months or N days counted from now, where N is
	 * getSendRecurringNoticeEveryN. Example: N = 2 with days gives 2 × 86,400,000 = 172,800,000.
	 * The months branch uses calendar months in UTC, so its length depends on the current date.
	 */
	public long getRecurringNoticePeriod(NoticeConfiguration configuration) {
		long period = 0;
		long currentTimeMillis = DateTime.now(DateTimeZone.UTC).getMillis();
		// Any frequency other than MONTHS falls into the day-based branch.
		if(configuration.getRecurringNoticeFrequency() == RecurringNoticeFrequency.MONTHS){
			// Adds calendar months to the UTC date-time, then turns the resulting epoch seconds
			// into millis.
			period = (Instant.ofEpochMilli(currentTimeMillis)
					.atZone(ZoneId.of("UTC")).plusMonths(configuration.getSendRecurringNoticeEveryN())
					.toEpochSecond()) * 1000;
		}
		else{
			period = (Instant.ofEpochMilli(currentTimeMillis).plus(configuration.getSendRecurringNoticeEveryN(), ChronoUnit.DAYS).toEpochMilli());
		}

		// Subtracting the same start instant turns the end instant into a duration.
		return period - currentTimeMillis;
	}

	/**
	 * Issues recurring notices to on-hold custodians once their period has passed since the last
	 * recurring or hold notice. It is synchronized on the resource, as
	 * handleNoticeRemindersAndEscalations is, so the two workers never run at the same time.
	 */
	private synchronized void handleNoticeRecurring() {

		// Returning before the timestamp is set leaves lastRecurringWorkerTime unchanged, so an
		// unlicensed system rechecks on every 30-second poll.
		if(!this.schedulerApplication.getLicenceUtils().getModuleLicensed(ModuleType.LEGAL_HOLD)) {
			return;
		}

		// Recording the start time, not the finish time, means the poll interval is measured from
		// start to start.
		this.lastRecurringWorkerTime = DateTime.now(DateTimeZone.UTC).getMillis();
		// Issue notices automatically
		LOGGER.info("Starting notice recurring check");
		try {

			// One "now" is used for every hold and custodian, so all elapsed-time checks in this
			// run agree.
			long currentTimeMillis = DateTime.now(DateTimeZone.UTC).getMillis();

			boolean noticeEventCreated = false;

			// Holds qualify only when ACTIVE and not silent, with a recurring configuration that
			// is not explicitly disabled. A null silent flag counts as not silent, and a null
			// enabled flag counts as enabled.
			for(LegalHold legalHold : schedulerApplication.getLegalHoldResource().getLegalHolds()) {
				// Only process active nonsilent legal holds with enabled recurring notice configuration
				if(legalHold.getState() == LegalHoldState.ACTIVE && !Boolean.TRUE.equals(legalHold.getSilent())
						&& legalHold.getRecurringNoticeConfiguration() != null
						&& !Boolean.FALSE.equals(legalHold.getRecurringNoticeConfiguration().getEnabled())) {

					// The period depends only on the hold's configuration, so it is computed once
					// per hold, before the custodian loop.
					long recurringNoticePeriod = getRecurringNoticePeriod(legalHold.getRecurringNoticeConfiguration());

					// The hold notice may be null; it is needed only as a fallback start date for
					// custodians who have no recurring event yet.
					Notice holdNotice = getNotice(legalHold.getHoldNoticeConfiguration().getNoticeId());
					Notice recurringNotice = this.notices.get(legalHold.getRecurringNoticeConfiguration().getNoticeId());
					if (recurringNotice == null) {
						// For issuing recurring notices, they must assign a notice to use
						continue;
					}

					// Custodian participations come from the store on each run, so custodians
					// added since the last run are included.
					List<LegalHoldParticipation> custodianParticipations = schedulerApplication.getSchedulerConfigurationDao().getLegalHoldParticipations(legalHold.getId(), LegalHoldRole.CUSTODIAN);
					for (LegalHoldParticipation custodian : custodianParticipations) {
						// we only care about custodians who are on hold
						if (custodian.getCustodianState() != CustodianState.ON_HOLD) {
							continue;
						}

						// Ends up as the latest time this custodian was sent the recurring notice,
						// or else the time the hold notice was sent.
						long lastRecurringNoticeDate = 0;
						List<NoticeEvent> recurringNoticeEvents = this.schedulerApplication.getSchedulerConfigurationDao().getUserNoticeEvents(recurringNotice.getId(), custodian.getUserId());
						// If a recurring notice event exists for this custodian, use the date from that notice event
						if(recurringNoticeEvents != null && recurringNoticeEvents.size() > 0) {
							// Takes the newest sent date among all recurring events. Example: sent
							// dates 1000, 5000 and 3000 give 5000.
							for(NoticeEvent event : recurringNoticeEvents) {
								lastRecurringNoticeDate = Math.max(event.getSentDate(), lastRecurringNoticeDate);
							}
						} else {
							// Otherwise get the date from the hold notice event; custodians without one are skipped
							if (holdNotice == null) {
								continue;
							}
							List<NoticeEvent> holdNoticeEvents = this.schedulerApplication.getSchedulerConfigurationDao().getUserNoticeEvents(holdNotice.getId(), custodian.getUserId());
							if (holdNoticeEvents == null || holdNoticeEvents.isEmpty()) {
								continue;
							}
							// Uses the sent date of whichever hold notice event the DAO returns
							// first.
							lastRecurringNoticeDate = holdNoticeEvents.get(0).getSentDate();
						}

						// Create notice event if recurring notice period has elapsed
						if((currentTimeMillis - lastRecurringNoticeDate) >= recurringNoticePeriod){
							// buildNoticeEvent can return null. In that case nothing is sent,
							// tracked or flagged for this custodian.
							NoticeEvent recurringNoticeEvent = this.schedulerApplication.getNoticeUtils().buildNoticeEvent(new SystemBearerUser(), recurringNotice, custodian.getUserId());
							if(recurringNoticeEvent != null) {
								noticeEventCreated = true;
								// The user notice is built as the system user and serves only as
								// the webhook payload.
								UserNotice eventResult = SchedulerApplication.getInstance().getNoticeResource().buildUserNoticeModel(schedulerApplication, new SystemBearerUser(), recurringNotice, recurringNoticeEvent);
								SchedulerApplication.getInstance().getWebhookWorker().triggerEvent(Type.LEGAL_HOLD_NOTICE_RECURRING, eventResult);
								this.schedulerApplication.getNoticeUtils().trackIssuedNoticeEventUtilization(new SystemBearerUser(), recurringNotice, recurringNoticeEvent);
							}
						}
					}

					if (noticeEventCreated) {
						// Resetting the NOTICES key for the hold changes the ETag of the
						// outstanding-notices endpoint, so clients refetch.
						ResponseCache.getInstance().resetKeyId(CacheKey.NOTICES, recurringNotice.getLegalHoldId());
					}
				}
			}

		} catch(Exception e) {
			// Every exception is caught so the periodic task keeps running. A
			// ScheduledExecutorService stops rescheduling a task once it throws.
			LOGGER.error("Notice recurring task failed", e);
		}
	}

	/**
	 * Sends reminders before a notice event's respond-by deadline and one escalation after it, for
	 * events that are still unviewed or unanswered. Both new events are linked back to the
	 * original through their parent id.
	 */
	private synchronized void handleNoticeRemindersAndEscalations() {

		if(!this.schedulerApplication.getLicenceUtils().getModuleLicensed(ModuleType.LEGAL_HOLD)) {
			return;
		}

		// The timestamp is set only after the licence check, as in handleNoticeRecurring.
		this.lastReminderWorkerTime = DateTime.now(DateTimeZone.UTC).getMillis();
		// Send reminders and escalations if enabled
		LOGGER.info("Starting notice reminder and escalation check");
		boolean noticeEventCreated;
		try {

			// Converts the configured reminder interval in days into millis.
			final long MILLIS_IN_DAY = 86400000L; // 1000 millis * 60 seconds * 60 minutes * 24 hours = 86400000
			long currentTimeMillis = DateTime.now(DateTimeZone.UTC).getMillis();

			// Only notices in the in-memory map are checked; the notice definitions themselves are
			// not reloaded from the store here.
			for (Notice noticeModel : notices.values()) {
				NoticeType type = noticeModel.getType();

				// enforce allowed types for escalations/reminders
				if (noticeModel.getEnabled() != Boolean.TRUE || NoticeType.REMINDER.equals(type) || NoticeType.ESCALATION.equals(type)) {
					continue;
				}

				NoticeConfiguration noticeConfiguration = noticeModel.getConfiguration();
				if (noticeConfiguration == null) {
					continue;
				}

				// only notices with reminders or escalations enabled
				if (noticeConfiguration.getEnableRemind() != Boolean.TRUE && noticeConfiguration.getEscalateOnResponseFail() != Boolean.TRUE) {
					continue;
				}

				// Reset for each notice, so the cache is reset only for holds where this notice
				// produced a new event.
				noticeEventCreated = false;

				// Whether a survey response is required decides if a viewed but unanswered event
				// still counts as pending.
				boolean hasSurveyFormOptions = noticeModel.hasSurveyFormOptions();

				for (NoticeEvent noticeEvent : schedulerApplication.getSchedulerConfigurationDao().getNoticeNoticeEvents(noticeModel.getId())) {
					// Submitting a response in postUserResponse disables the event, so answered
					// events drop out here.
					if (!Boolean.TRUE.equals(noticeEvent.getEnabled())) {
						continue;
					}

					// confirm not viewed, or not responded when a response is needed
					if (noticeEvent.getLastViewedDate() == null || (hasSurveyFormOptions && noticeEvent.getLastRespondedDate() == null)) {
						long sentDate = noticeEvent.getSentDate();
						long respondByMillis = noticeConfiguration.getRespondByMillis(sentDate);
						// After the deadline only escalation is considered, and before it only
						// reminders, so an event never gets both in one run.
						if (currentTimeMillis > respondByMillis) {
							// confirm escalation is enabled on fail to respond and hasn't been escalated
							if (Boolean.TRUE.equals(noticeConfiguration.getEscalateOnResponseFail()) && noticeEvent.getEscalatedDate() == null) {
								String escalateNoticeId = noticeConfiguration.getEscalateNoticeId();
								// If the escalation notice is missing, no escalation is sent for
								// this event.
								Notice escalateNoticeModel = getNotice(escalateNoticeId);

								// confirm the notice hasn't been disabled
								if (escalateNoticeModel != null && Boolean.TRUE.equals(escalateNoticeModel.getEnabled())) {
									NoticeEvent escalateNoticeEvent = schedulerApplication.getNoticeUtils().buildNoticeEvent(new SystemBearerUser(), escalateNoticeModel, noticeEvent.getUserId());
									if (escalateNoticeEvent != null) {
										// update both notice events so they can be linked to each other
										escalateNoticeEvent.setParentId(noticeEvent.getId());
										schedulerApplication.getSchedulerConfigurationDao().updateNoticeEvent(escalateNoticeEvent);

										// The escalated date is set to the child's sent date and
										// persisted; this is what stops a repeat escalation on
										// later runs.
										noticeEvent.setEscalatedDate(escalateNoticeEvent.getSentDate());
										schedulerApplication.getSchedulerConfigurationDao().updateNoticeEvent(noticeEvent); // set the escalate date

										noticeEventCreated = true;
										// trigger escalation event webhook with UserNotice
										UserNotice eventResult = SchedulerApplication.getInstance().getNoticeResource().buildUserNoticeModel(schedulerApplication, new SystemBearerUser(), escalateNoticeModel, escalateNoticeEvent);
										SchedulerApplication.getInstance().getWebhookWorker().triggerEvent(Type.LEGAL_HOLD_NOTICE_ESCALATION, eventResult);

										// trigger configured Job
										LegalHold escalationLegalHold = schedulerApplication.getLegalHoldResource().getLegalHold(escalateNoticeModel.getLegalHoldId());
										// The job trigger receives the original (parent) event,
										// not the escalation event.
										schedulerApplication.getLegalHoldUtils().handleCustodianTriggerConfiguration(escalationLegalHold, JobTriggerType.ON_CUSTODIAN_ESCALATION, null, escalateNoticeModel, noticeEvent, null);

										// track parent and child notice event
										schedulerApplication.getNoticeUtils().trackUpdatedNoticeEventUtilization(new SystemBearerUser(), noticeModel, noticeEvent);
										schedulerApplication.getNoticeUtils().trackIssuedNoticeEventUtilization(new SystemBearerUser(), escalateNoticeModel, escalateNoticeEvent);
									}
								}
							}
						} else if (Boolean.TRUE.equals(noticeConfiguration.getEnableRemind())) {
							// Send a reminder
							Long lastRemindedDate = noticeEvent.getLastRemindedDate();
							// Elapsed time is counted from the last reminder, or from the original
							// send if no reminder was sent yet. Example: sent on day 0, remind
							// every 3 days, run on day 3.5: 3.5 days > 3 days, so a reminder goes
							// out and the last reminded date becomes day 3.5. The next reminder
							// then comes after day 6.5.
							long elapsedMillis = currentTimeMillis - (lastRemindedDate == null ? sentDate : lastRemindedDate.longValue());
							long remindEveryMillis = noticeConfiguration.getRemindEveryNDays() * MILLIS_IN_DAY;
							// The comparison is strict, so exactly N days after the last send does
							// not yet trigger a reminder.
							if (elapsedMillis > remindEveryMillis) {
								String reminderNoticeId = noticeConfiguration.getReminderNoticeId();
								Notice reminderNoticeModel = getNotice(reminderNoticeId);

								// confirm the notice hasn't been disabled
								if (reminderNoticeModel != null && Boolean.TRUE.equals(reminderNoticeModel.getEnabled())) {
									NoticeEvent reminderNoticeEvent = schedulerApplication.getNoticeUtils().buildNoticeEvent(new SystemBearerUser(), reminderNoticeModel, noticeEvent.getUserId());
									if (reminderNoticeEvent != null) {
										// update both notice events so they can be linked to each other
										reminderNoticeEvent.setParentId(noticeEvent.getId());
										schedulerApplication.getSchedulerConfigurationDao().updateNoticeEvent(reminderNoticeEvent);

										// Persisting the last reminded date resets the reminder
										// clock for the next run.
										noticeEvent.setLastRemindedDate(reminderNoticeEvent.getSentDate());
										schedulerApplication.getSchedulerConfigurationDao().updateNoticeEvent(noticeEvent); // set the lastRemindedDate date

										noticeEventCreated = true;
										// trigger reminder event webhook with UserNotice
										UserNotice eventResult = SchedulerApplication.getInstance().getNoticeResource().buildUserNoticeModel(schedulerApplication, new SystemBearerUser(), reminderNoticeModel, reminderNoticeEvent);
										SchedulerApplication.getInstance().getWebhookWorker().triggerEvent(Type.LEGAL_HOLD_NOTICE_REMINDER, eventResult);

										// trigger configured Job
										LegalHold reminderNoticeLegalHold = schedulerApplication.getLegalHoldResource().getLegalHold(reminderNoticeModel.getLegalHoldId());
										// As with escalations, the job trigger receives the parent
										// event.
										schedulerApplication.getLegalHoldUtils().handleCustodianTriggerConfiguration(reminderNoticeLegalHold, JobTriggerType.ON_CUSTODIAN_REMINDER, null, reminderNoticeModel, noticeEvent, null);

										// track parent and child notice event
										schedulerApplication.getNoticeUtils().trackUpdatedNoticeEventUtilization(new SystemBearerUser(), noticeModel, noticeEvent);
										schedulerApplication.getNoticeUtils().trackIssuedNoticeEventUtilization(new SystemBearerUser(), reminderNoticeModel, reminderNoticeEvent);
									}
								}
							}
						}
					}
				}

				if (noticeEventCreated) {
					// The cache is reset once per notice, after all its events are processed, and
					// only if at least one reminder or escalation was created.
					ResponseCache.getInstance().resetKeyId(CacheKey.NOTICES, noticeModel.getLegalHoldId());
				}
			}
		} catch(Exception e) {
			// Catching every exception keeps the scheduled task alive for later polls.
			LOGGER.error("Notice reminder and escalation task failed", e);
		}
	}

	/**
	 * Initializes the notice respond check polling.
	 */
	public void initializeNoticeRespondedCheckPolling() {
		// every 30 seconds, check for reminders, escalations and recurring notices
		this.schedulerApplication.getScheduledExecutorService().scheduleWithFixedDelay(() -> {
			// The task runs every 30 seconds with no initial delay. Each worker starts only when
			// more than the configured interval has passed since its own last start. Example: with
			// a 300,000 ms interval, the gap between two starts falls between 300 and 330 seconds,
			// plus the time the previous run took.
			long currentMillis = DateTime.now(DateTimeZone.UTC).getMillis();
			if((currentMillis - this.lastReminderWorkerTime) > this.schedulerApplication.getConfiguration().getNoticeReminderEscalationPollInterval()) {
				handleNoticeRemindersAndEscalations();
			}
			// Both workers share one poll interval setting but keep separate timestamps, so one
			// can run without the other.
			if((currentMillis - this.lastRecurringWorkerTime) > this.schedulerApplication.getConfiguration().getNoticeReminderEscalationPollInterval()) {
				handleNoticeRecurring();
			}
		}, 0, 30000, TimeUnit.MILLISECONDS);
	}

	/**
	 * Gets list of outstanding notices for given user.
	 *
	 * @param user the user
	 * @param request the http request
	 * @return a response containing a list of usernotices
	 */
	@Operation(
			tags = "Notices",
			operationId = "GetNoticesWithOutstandingWork",
			summary = "Get Notices With Outstanding Work",
			description = "Get list of outstanding notices for given user",
			responses = {
					@ApiResponse(description = "The list of notices with outstanding work",
							content = @Content( array = @ArraySchema(schema = @Schema(implementation = UserNotice.class)))
					)
			}
	)
	@SecurityRequirement(name = "Bearer_Token")
	@Path("/outstanding")
	@GET
	public Response getNoticesWithOutstandingWork(@io.swagger.v3.oas.annotations.Parameter(hidden = true)
			@Auth BearerUser user,
			@io.swagger.v3.oas.annotations.Parameter(hidden = true)
			@Context HttpServletRequest request) {
		this.schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER_STANDARD);

		// A bearer user without an id gets an empty list with no ETag.
		if(user.getId() == null){
			return Response.status(Response.Status.OK).type(MediaType.APPLICATION_JSON_TYPE).entity(new ArrayList<>()).build();
		}


		// Holds the greatest cache timestamp of every hold and notice event looked at. That value
		// becomes the ETag, so any change to those keys forces a full response.
		long lastUserNoticesModified = 0;

		// A list of user notices to return to the client
		List<UserNotice> outstandingUserNotices = new ArrayList<>();

		// First pass: events addressed to this user, the custodian side.
		for (NoticeEvent noticeEvent : schedulerApplication.getSchedulerConfigurationDao().getUserNoticeEvents(user.getId())) {
			Notice noticeModel = this.schedulerApplication.getNoticeResource().getNotice(noticeEvent.getNoticeId());

			// Events are skipped if their notice is missing or disabled, or if the event itself is
			// disabled. A null enabled flag counts as disabled.
			if (noticeModel == null || noticeModel.getEnabled() != Boolean.TRUE || noticeEvent.getEnabled() != Boolean.TRUE) {
				continue;
			}
			LegalHold legalHold = this.schedulerApplication.getLegalHoldResource().getLegalHold(noticeModel.getLegalHoldId());
			// Only holds whose state is in LegalHold.replyStates can have outstanding work.
			if(legalHold == null || !LegalHold.replyStates.contains(legalHold.getState())){
				continue;
			}

			// Timestamps are collected before the outstanding test, so changes to events that are
			// not currently outstanding still change the ETag.
			long noticesModified = ResponseCache.getInstance().getLastModified(CacheKey.NOTICES, legalHold.getId());
			long noticeCommentsModified = ResponseCache.getInstance().getLastModified(CacheKey.NOTICE_COMMENTS, noticeEvent.getId());
			if (noticesModified > lastUserNoticesModified) {
				lastUserNoticesModified = noticesModified;
			}
			if (noticeCommentsModified > lastUserNoticesModified) {
				lastUserNoticesModified = noticeCommentsModified;
			}

			// Outstanding if not yet viewed, or if a response is needed and not yet given
			if (noticeEvent.getLastViewedDate() == null || (noticeModel.hasSurveyFormOptions() && noticeEvent.getLastRespondedDate() == null))
			{
				UserNotice userNotice = SchedulerApplication.getInstance().getNoticeResource().buildUserNoticeModel(this.schedulerApplication, user, noticeModel, noticeEvent);
				outstandingUserNotices.add(userNotice);
			}
		}

		// Second pass: holds the user administers, where notice events that need an admin's
		// attention are outstanding.
		for (LegalHoldParticipation participationModel : schedulerApplication.getSchedulerConfigurationDao().getUserLegalHoldParticipations(user.getId(), LegalHoldRole.ADMINISTRATOR)) {
			LegalHold legalHold = this.schedulerApplication.getLegalHoldResource().getLegalHold(participationModel.getLegalHoldId());
			if(legalHold == null || !LegalHold.replyStates.contains(legalHold.getState())) {
				continue;
			}

			long noticesModified = ResponseCache.getInstance().getLastModified(CacheKey.NOTICES, legalHold.getId());
			if (noticesModified > lastUserNoticesModified) {
				lastUserNoticesModified = noticesModified;
			}

			// Notices here come from the store for the hold, not from the in-memory map.
			for (Notice noticeModel : schedulerApplication.getSchedulerConfigurationDao().getLegalHoldNotices(legalHold.getId())){
				if (noticeModel.getEnabled() != Boolean.TRUE) {
					continue;
				}

				for (NoticeEvent noticeEvent : schedulerApplication.getSchedulerConfigurationDao().getNoticeNoticeEvents(noticeModel.getId())){
					Long lastAdminNoteDate = noticeEvent.getLastAdminNoteDate();
					// Events are skipped if disabled, or if they have a response and no admin note
					// has ever been added.
					if (noticeEvent.getEnabled() != Boolean.TRUE || (noticeEvent.getLastRespondedDate() != null && lastAdminNoteDate == null)) {
						continue;
					}

					long noticeCommentsModified = ResponseCache.getInstance().getLastModified(CacheKey.NOTICE_COMMENTS, noticeEvent.getId());
					if (noticeCommentsModified > lastUserNoticesModified) {
						lastUserNoticesModified = noticeCommentsModified;
					}

					Long lastCommentedDate = noticeEvent.getLastCommentedDate();
					// An event is outstanding for an admin when its custodian wrote the last
					// comment. Example: the custodian comments after an admin reply, so the last
					// commenter equals the event's user and the event is listed.
					boolean outstanding = lastCommentedDate != null && noticeEvent.getUserId().equals(noticeEvent.getLastCommentedUserId());
					// Otherwise an admin note by someone else makes the event outstanding until
					// this admin views it after the note. The test is <=, so a view stamped with
					// the same millisecond as the note still leaves it outstanding. Notes written
					// by this admin never count.
					if (!outstanding && lastAdminNoteDate != null && !user.getId().equals(noticeEvent.getLastAdminNoteUserId())) {
						Long adminLastViewed = noticeEvent.getAdminLastViewedDate().get(user.getId());
						outstanding = adminLastViewed == null || adminLastViewed.longValue() <= lastAdminNoteDate.longValue();
					}
					if (outstanding) {
						UserNotice userNotice = SchedulerApplication.getInstance().getNoticeResource().buildUserNoticeModel(this.schedulerApplication, user, noticeModel, noticeEvent);
						outstandingUserNotices.add(userNotice);
					}
				}
			}
		}

		// Short-circuit. If the tag of NOTICES matches the last-modified noticesModified tag, return a NOT_MODIFIED response.
		try {return ResponseCache.getInstance().getResponse(lastUserNoticesModified, request, user.getShortSessionId()); }
		catch (CacheException e) {
			// Sorting happens only on a cache miss, oldest sent date first. The ETag has the form
			// "<millis>-<shortSessionId>", for example "5000-s1", so it differs between sessions.
			outstandingUserNotices.sort(Comparator.comparing(UserNotice::getSentDate));
			return Response.status(Response.Status.OK).type(MediaType.APPLICATION_JSON_TYPE)
					.header(HttpHeaders.ETAG, lastUserNoticesModified + "-" + user.getShortSessionId())
					.entity(outstandingUserNotices).build();
		}
	}

	/**
	 * Get users with Notices.
	 *
	 * @param user the user
	 * @param request the http request
	 * @return a response containing a list of UserAccounts
	 */
	@Operation(
			tags = "Notices",
			operationId = "GetUsersWithNotices",
			summary = "Get Users with Notices",
			description = "Get users with Notices",
			responses = {
					@ApiResponse(description = "The list of users with notices",
							content = @Content( schema = @Schema(implementation = UserAccount.class))
					)
			}
	)
	@SecurityRequirement(name = "Bearer_Token")
	@Path("/users")
	@GET
	public Response getUsersWithNotices(@io.swagger.v3.oas.annotations.Parameter(hidden = true)
			@Auth BearerUser user,
			@io.swagger.v3.oas.annotations.Parameter(hidden = true)
			@Context HttpServletRequest request) {
		this.schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER_STANDARD);
		if(LOGGER.isDebugEnabled()) {
			LOGGER.debug("Received request to list notice users");
		}

		// verify the user has permission to view legal holds
		Set<Identifier> resourceIdentifiers = new HashSet<>();
		// Callers without VIEW on the built-in legal holds scope get 200 with an empty list rather
		// than an error.
		resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.LEGAL_HOLDS));
		if (!this.schedulerApplication.getSecurityPolicyUtil().isAnyAllowed(user.getIdentifiers(), resourceIdentifiers, Permission.VIEW)) {
			return Response.status(Response.Status.OK).type(MediaType.APPLICATION_JSON_TYPE).entity(new ArrayList<UserAccount>()).build();
		}

		// check that the user has resources view permission so that they can view all users
		boolean isAllowedAll = false;
		// VIEW on either the built-in resources scope or the user services scope allows users from
		// any authentication service.
		resourceIdentifiers = new HashSet<>();
		resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.RESOURCES));
		resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.USER_SERVICES));
		if (this.schedulerApplication.getSecurityPolicyUtil().isAnyAllowed(user.getIdentifiers(), resourceIdentifiers, Permission.VIEW)){
			isAllowedAll = true;
		}

		// Without that wider permission, users are limited to the authentication services the
		// caller may view.
		Set<String> allowedAuthenticationServiceIds = this.schedulerApplication.getSecurityPolicyUtil().getAllowedAuthenticationServiceIds(user.getIdentifiers(), Permission.VIEW, false);

		// Only users who have at least one notice event are listed.
		Set<String> noticeUserIds = this.schedulerApplication.getSchedulerConfigurationDao().getNoticeEventUserIds();
		List<UserAccount> users = new ArrayList<>();

		for(UserAccount userAccount : this.schedulerApplication.getUserServiceResource().getImmutableUsers().values()){
			if(noticeUserIds.contains(userAccount.getId()) &&
					(isAllowedAll || allowedAuthenticationServiceIds.contains(userAccount.getUserServiceId()))){
				users.add(userAccount);
			}
		}

		// The ETag is a hash of the filtered users. Unlike the other list endpoints it is not tied
		// to the session, so equal results give equal tags across sessions.
		String lastHash = ResponseCache.getInstance().hashObject(users);
		// Short-circuit. If the request tag matches the hash of the users, return a NOT_MODIFIED response.
		try {return ResponseCache.getInstance().getResponse(lastHash, request); }
		catch (CacheException e) {return Response.status(Response.Status.OK).header(HttpHeaders.ETAG, lastHash).type(MediaType.APPLICATION_JSON_TYPE).entity(users).build(); }
	}

	/**
	 * Posts a command on the notice and returns the updated user notice.
	 *
	 * @param user the user
	 * @param noticeId the notice id
	 * @param noticeEventId the notice event id
	 * @param userNoticeCommand the user notice command
	 * @return a response containing a user notice
	 */
	@Operation(
			tags = "Notices",
			operationId = "SendUserNoticeCommand",
			summary = "Send User Notice Command",
			description = "Process user notice command",
			responses = {
					@ApiResponse(description = "The updated user notice",
							content = @Content( schema = @Schema(implementation = UserNotice.class))
					)
			}
	)
	@SecurityRequirement(name = "Bearer_Token")
	@Path("/{noticeId}/events/{noticeEventId}")
	@POST
	public Response sendUserNoticeCommand(@io.swagger.v3.oas.annotations.Parameter(hidden = true)
			@Auth BearerUser user,
			@io.swagger.v3.oas.annotations.Parameter(hidden = true)
			@Context HttpServletRequest request,
			@io.swagger.v3.oas.annotations.Parameter(description = "The notice ID")
			@PathParam("noticeId") String noticeId,
			@io.swagger.v3.oas.annotations.Parameter(description = "The notice event ID")
			@PathParam("noticeEventId") String noticeEventId,
			@io.swagger.v3.oas.annotations.Parameter(description = "The user notice command")
			UserNoticeCommand userNoticeCommand) {
		this.schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER_STANDARD);
		this.schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.LEGAL_HOLD);

		// The event may be null here; verifyNoticeEvent turns that into a 400 response.
		NoticeEvent noticeEvent = schedulerApplication.getSchedulerConfigurationDao().getNoticeEvent(noticeEventId);
		Command command = userNoticeCommand.getCommand();
		// Only CREATE_DATASET needs the notice and the event to be enabled. Every other command
		// works on disabled ones too, which is what allows ENABLE to take effect.
		Set<Command> restrictedCommands =  new HashSet<>(Arrays.asList(Command.CREATE_DATASET));
		Response errorResponse = verifyNoticeEvent(noticeId, noticeEventId, noticeEvent, !restrictedCommands.contains(command));
		if(errorResponse != null) {
			return errorResponse;
		}

		// verifyNoticeEvent has already confirmed that this notice and its legal hold exist.
		Notice noticeModel = getNotice(noticeId);
		LegalHold legalHold = this.schedulerApplication.getLegalHoldResource().getLegalHold(noticeModel.getLegalHoldId());

		// Make sure admin has manage permissions
		Set<Permission> permissions = this.schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, noticeEvent).getUserPermissions();
		// Allow respond permissions for the "Create Dataset" survey form options
		if (!Command.CREATE_DATASET.equals(command) || !permissions.contains(Permission.RESPOND)) {
			// All other commands require "Manage" permissions
			if(!permissions.contains(Permission.MANAGE)) {
				ExceptionUtils.logUserDoesNotHavePermissions(user.toString(), noticeEventId);
				return ExceptionUtils.toResponse("userDoesNotHavePermissions", Response.Status.FORBIDDEN);
			}
		}

		switch(command) {
		case ENABLE:
			noticeEvent.setEnabled(true);
			break;
		case DISABLE:
			noticeEvent.setEnabled(false);
			break;
		case ENABLE_COMMENTS:
			noticeEvent.setDisableComments(false);
			break;
		case DISABLE_COMMENTS:
			noticeEvent.setDisableComments(true);
			break;
		case RESET_SUBMISSION:
			// The notice's survey form options are passed in so the event can clear the submission
			// against them.
			noticeEvent.resetSubmission(noticeModel.getSurveyFormOptions());

			// Send reset submission email if enabled
			UserAccount userAccount = schedulerApplication.getUserServiceResource().getUser(noticeEvent.getUserId());
			// The reset email goes out only when the custodian's account and its user service are
			// enabled and the account has an email address.
			if (this.schedulerApplication.getUserServiceResource().getUserAndServiceIsEnabled(userAccount) && userAccount.hasEmail()){
				SmtpEmail smtpEmail = schedulerApplication.getNoticeUtils().buildNoticeEventEmailModel(noticeEvent, EmailType.NOTICE_SUBMISSION_RESET);
				smtpEmail.setTo(userAccount.getEmail());

				String noticeUrl = schedulerApplication.getUserResource().createLegalHoldLoginLink(userAccount, legalHold, legalHold.getNoticeUrl(noticeEvent.getId()));
				final String emailDescription = this.iu.getFormattedString("EmailResource.ResetNoticeResponseSubmission", noticeModel.getSubject());
				smtpEmail.setHtmlFormat(true);
				smtpEmail.setMessage(smtpEmail.buildTemplateHtmlMessage(user.getName(),emailDescription, noticeUrl));

				// Built-in parameters are substituted into the email before it is stored and then
				// handed over for sending.
				schedulerApplication.getNoticeUtils().evaluateEmailParameters(smtpEmail, schedulerApplication.getNoticeUtils().getNoticeEventBuiltInParameters(noticeEvent));
				schedulerApplication.getSchedulerConfigurationDao().addSmtpEmail(smtpEmail);
				schedulerApplication.getThirdPartyServiceResource().submitEmail(smtpEmail);
			}
			break;
		case CREATE_DATASET:
			// Look up the appropriate form option key
			String surveyFormKey = userNoticeCommand.getSurveyFormKey();
			List<FormOption> surveyFormOptions = noticeModel.getSurveyFormOptions();
			FormOption datasetFormOption = null;
			// The key must name a DATA_UPLOAD option; a matching key on another element type does
			// not count.
			for(FormOption formOption : surveyFormOptions) {
				if(surveyFormKey.equals(formOption.getKey()) && FormElementType.DATA_UPLOAD.equals(formOption.getType())) {
					datasetFormOption = formOption;
					break;
				}
			}

			if(datasetFormOption == null) {
				return ExceptionUtils.toResponse("didNotFindCorrespondingSurveyFormOption");
			}

			// Check if this action was already performed
			Map<String, String> surveyFormValues = noticeEvent.getSurveyFormValues();
			// A new map is attached to the event now, so the dataset id put into it later is saved
			// with the event.
			if(surveyFormValues == null) {
				surveyFormValues = new HashMap<>();
				noticeEvent.setSurveyFormValues(surveyFormValues);
			}
			String datasetId = surveyFormValues.get(surveyFormKey);
			// If the key already points at an existing dataset, the request is refused. If it
			// points at a dataset that no longer exists, a new one is created and the id is
			// replaced.
			if (datasetId != null && this.schedulerApplication.getDatasetResource().containsDataset(datasetId)) {
				return ExceptionUtils.toResponse("datasetExists");
			}

			// The new dataset starts as a draft in the hold's matter and data repository and is
			// linked back to this notice event. postUserResponse finalizes it on submit.
			Dataset dataset = new Dataset();
			dataset.setState(DatasetState.DRAFT);
			dataset.setMatterId(legalHold.getMatterId());
			dataset.setDataRepositoryId(legalHold.getDataRepositoryId());
			dataset.setNoticeEventId(noticeEventId);

			Map<String, Parameter> noticeEventBuiltInParameters = this.schedulerApplication.getNoticeUtils().getNoticeEventBuiltInParameters(noticeEvent);
			String datasetNamingPattern = datasetFormOption.getModelNamingPattern();
			// The option's naming pattern, such as the default "{custodian_name} - Files", is
			// filled in from the event's built-in parameters.
			String datasetName = this.schedulerApplication.getNoticeUtils().evaluateParameters(noticeEventBuiltInParameters, datasetNamingPattern);

			UserAccount noticeEventUser = this.schedulerApplication.getUserServiceResource().getUser(noticeEvent.getUserId());
			if(noticeEventUser != null) {
				dataset.setDatasetCustodian(noticeEventUser.getName());
			}

			Set<String> existingDatasetNames = this.schedulerApplication.getDatasetResource().getDatasetNames();
			// The name is changed so it does not collide with any existing dataset name.
			datasetName = FormattingUtils.incrementName(datasetName, existingDatasetNames);
			dataset.setName(datasetName);

			// A non-OK result is returned unchanged, and in that case the notice event is neither
			// updated nor persisted.
			errorResponse = this.schedulerApplication.getDatasetResource().addDataSetInternal(user, dataset, ResourceUtils.getRemoteIpAddresses(request));
			if(Status.OK.getStatusCode() != errorResponse.getStatus()) {
				return errorResponse;
			}

			// The id is read only after addDataSetInternal succeeds, then stored under the form
			// key so the repeat check above finds it next time.
			datasetId = dataset.getId();
			surveyFormValues.put(surveyFormKey, datasetId);
			break;
		default:
			throw new IllegalArgumentException("Unknown command: " + command);
		}

		// Every successful command marks the event viewed by the caller and persists the event.
		long currentTime = DateTime.now(DateTimeZone.UTC).getMillis();
		noticeEvent.setLastViewedDate(user.getId(), permissions, currentTime);
		schedulerApplication.getSchedulerConfigurationDao().updateNoticeEvent(noticeEvent);

		// track notice event after it has been updated
		this.schedulerApplication.getNoticeUtils().trackUpdatedNoticeEventUtilization(user, noticeModel, noticeEvent);

		UserNotice result = SchedulerApplication.getInstance().getNoticeResource().buildUserNoticeModel(this.schedulerApplication, user, noticeModel, noticeEvent);
		// The cache is reset after the model is built so list endpoints pick up the command's
		// effect.
		ResponseCache.getInstance().resetKeyId(CacheKey.NOTICES, noticeModel.getLegalHoldId());
		return Response.status(Response.Status.OK).type(MediaType.APPLICATION_JSON_TYPE).entity(result).build();
	}

	/**
	 * Get the user notice with the corresponding id.
	 *
	 * @param user the user
	 * @param noticeId the notice id
	 * @param noticeEventId the notice event id
	 * @return a response containing a user notice
	 */
	@Operation(
			tags = "Notices",
			operationId = "GetUserNotice",
			summary = "Get User Notice",
			description = "Get the user notice with the corresponding id",
			responses = {
					@ApiResponse(description = "The user notice",
							content = @Content( schema = @Schema(implementation = UserNotice.class))
					)
			}
	)
	@SecurityRequirement(name = "Bearer_Token")
	@Path("/{noticeId}/events/{noticeEventId}")
	@GET
	public Response getUserNoticeModel(@io.swagger.v3.oas.annotations.Parameter(hidden = true)
			@Auth BearerUser user,
			@io.swagger.v3.oas.annotations.Parameter(description = "The notice ID")
			@PathParam("noticeId") String noticeId,
			@io.swagger.v3.oas.annotations.Parameter(description = "The notice event ID")
			@PathParam("noticeEventId") String noticeEventId) {
		this.schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER_STANDARD);

		NoticeEvent noticeEvent = schedulerApplication.getSchedulerConfigurationDao().getNoticeEvent(noticeEventId);
		// Viewing is allowed on disabled notices and events.
		Response errorResponse = verifyNoticeEvent(noticeId, noticeEventId, noticeEvent, true);
		if(errorResponse != null) {
			return errorResponse;
		}

		// The returned event carries the caller's permissions, which canView then checks.
		noticeEvent = this.schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, noticeEvent);
		if(!noticeEvent.canView()) {
			ExceptionUtils.logUserDoesNotHavePermissions(user.toString(), noticeEvent);
			return ExceptionUtils.toResponse("userDoesNotHavePermissions", Response.Status.FORBIDDEN);
		}

		Notice noticeModel = getNotice(noticeId);
		UserNotice userNotice = SchedulerApplication.getInstance().getNoticeResource().buildUserNoticeModel(this.schedulerApplication, user, noticeModel, noticeEvent);
		return Response.status(Response.Status.OK).type(MediaType.APPLICATION_JSON_TYPE).entity(userNotice).build();
	}

	/**
	 * Get the user notices that match the query filter.
	 *
	 * @param user the user
	 * @param noticeQueryFilter the user notice query filter
	 * @return a response containing a list of user notices
	 */
	@Operation(
			tags = "Notices",
			operationId = "GetUserNoticesWithFilter",
			summary = "Get User Notice With Filter",
			description = "Get the user notices that match the query filter",
			responses = {
					@ApiResponse(description = "The filtered user notices",
							content = @Content(array = @ArraySchema(schema = @Schema(implementation = UserNotice.class)))
					)
			}
	)
	@SecurityRequirement(name = "Bearer_Token")
	@POST
	@Consumes(MediaType.APPLICATION_JSON)
	public Response getUserNoticesWithFilter(@io.swagger.v3.oas.annotations.Parameter(hidden = true)
			@Auth BearerUser user,
			@io.swagger.v3.oas.annotations.Parameter(description = "The user notice query filter")
			UserNoticeQueryFilter noticeQueryFilter) {
		this.schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER_STANDARD);

		UserNoticeStateFilter userNoticeStateFilter = noticeQueryFilter.getStateFilter();

		// A non-positive count becomes 50. The count then limits both each per-notice store query
		// and the final list.
		if(noticeQueryFilter.getCount() <= 0){
			LOGGER.warn("Detected invalid UserNotice filter count: " + noticeQueryFilter.getCount() + ", resetting to default value: 50");
			noticeQueryFilter.setCount(50);
		}

		Set<String> userIds = new HashSet<>();
		if (noticeQueryFilter.getUserIds() != null) {
			userIds.addAll(noticeQueryFilter.getUserIds());
		}

		if(userIds.isEmpty()) {
			// With no user ids given, the query matches no events, so an empty filter returns an
			// empty list rather than every user's notices.
			userIds.add("__EMPTY_LIST_SENTINEL__"); // set a sentinel value that will never be present to force no results
		}

		Set<String> legalHoldsInScope = new HashSet<>();

		// get all legal holds that user has permits for
		for(LegalHold legalHold : this.schedulerApplication.getLegalHoldResource().getLegalHolds()) {
			// Holds are filtered by the requested hold, client and matter ids before permissions
			// are checked.
			if(!noticeQueryFilter.isValid(noticeQueryFilter.getLegalHoldIds(), legalHold.getId())
					|| !noticeQueryFilter.isValid(noticeQueryFilter.getClientIds(), legalHold.getClientId())
					|| !noticeQueryFilter.isValid(noticeQueryFilter.getMatterIds(), legalHold.getMatterId())){
				continue;
			}

			// Only holds the caller can view are kept in scope.
			LegalHold result = this.schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, legalHold);
			if (result.canView()) {
				legalHoldsInScope.add(legalHold.getId());
			}
		}

		List<UserNotice> userNotices = new ArrayList<>();
		// check all notices for corresponding legal hold in scope
		for(Notice notice : this.notices.values()) {
			// Notices come from the in-memory map and must belong to an in-scope hold and match
			// the type filter.
			if(!legalHoldsInScope.contains(notice.getLegalHoldId()) || !noticeQueryFilter.isValid(noticeQueryFilter.getTypes(), notice.getType())) {
				continue;
			}

			// The store returns at most count events per notice, so candidates can reach count ×
			// the number of matching notices before the final trim.
			List<NoticeEvent> noticeEvents = this.schedulerApplication.getSchedulerConfigurationDao().getNoticeEvents(notice.getId(), noticeQueryFilter.getCount(), userIds, noticeQueryFilter.getBeforeDate(), noticeQueryFilter.getAfterDate());
			for(NoticeEvent noticeEvent : noticeEvents) {
				// check if should be filtering
				if (!userNoticeStateFilter.isValid(notice, noticeEvent)) {
					continue;
				}

				UserNotice userNotice = SchedulerApplication.getInstance().getNoticeResource().buildUserNoticeModel(this.schedulerApplication, user, notice, noticeEvent);
				// Events are checked again per user notice, since viewing rights on the hold do
				// not by themselves allow viewing every event.
				if(userNotice.canView()) {
					userNotices.add(userNotice);
				}
			}
		}

		// sort and limit the results before returning
		userNotices = userNotices.stream().sorted(Comparator.comparing(UserNotice::getSentDate, Comparator.reverseOrder())).limit(noticeQueryFilter.getCount()).collect(Collectors.toList());
		return Response.status(Response.Status.OK).type(MediaType.APPLICATION_JSON_TYPE).entity(userNotices).build();
	}

	/**
	 * Post a response for the user notice and returns the updated user notice.
	 *
	 * @param user the user
	 * @param request the http request
	 * @param noticeId the notice id
	 * @param noticeEventId the notice event id
	 * @param submit the submit
	 * @param responseValues the response values
	 * @return a response containing a user notice
	 * @throws FileTraversalException a file traversal exception
	 */
	@Operation(
			tags = "Notices",
			operationId = "SendUserNoticeResponse",
			summary = "Send User Notice Response",
			description = "Post a response for the user notice",
			responses = {
					@ApiResponse(description = "The updated user notice",
							content = @Content( schema = @Schema(implementation = UserNotice.class))
					)
			}
	)
	@SecurityRequirement(name = "Bearer_Token")
	@Path("/{noticeId}/events/{noticeEventId}/response")
	@POST
	public Response postUserResponse(@io.swagger.v3.oas.annotations.Parameter(hidden = true)
			@Auth BearerUser user,
			@io.swagger.v3.oas.annotations.Parameter(hidden = true)
			@Context HttpServletRequest request,
			@io.swagger.v3.oas.annotations.Parameter(description = "The notice ID")
			@PathParam("noticeId") String noticeId,
			@io.swagger.v3.oas.annotations.Parameter(description = "The notice event ID")
			@PathParam("noticeEventId") String noticeEventId,
			@io.swagger.v3.oas.annotations.Parameter(description = "Submit notice final responses?")
			@QueryParam("submit") boolean submit,
			@io.swagger.v3.oas.annotations.Parameter(description = "The responses")
			Map<String, String> responseValues) throws FileTraversalException {
		this.schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER_STANDARD);
		this.schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.LEGAL_HOLD);

		NoticeEvent noticeEvent = schedulerApplication.getSchedulerConfigurationDao().getNoticeEvent(noticeEventId);
		// Responding requires the notice and the event to be enabled. A submitted response
		// disables the event, so a second response after a submit fails here.
		Response errorResponse = verifyNoticeEvent(noticeId, noticeEventId, noticeEvent, false);
		if(errorResponse != null) {
			return errorResponse;
		}

		Notice noticeModel = getNotice(noticeId);

		// Check if the user can respond to the notice
		Set<Permission> permissions = this.schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, noticeEvent).getUserPermissions();
		if(!permissions.contains(Permission.RESPOND)) {
			ExceptionUtils.logUserDoesNotHavePermissions(user.toString(), noticeEvent);
			return ExceptionUtils.toResponse("userDoesNotHavePermissions", Response.Status.FORBIDDEN);
		}
		else if(noticeEvent.getLastRespondedDate() != null) {
			return ExceptionUtils.toResponse("noticeResponseAlreadySubmitted", Response.Status.FORBIDDEN);
		}

		// Without submit the values are only saved as a draft, with no validation, dataset
		// finalizing, emails or disabling.
		if (submit) {
			// Go through all the form options
			List<FormOption> surveyFormOptions = noticeModel.getSurveyFormOptions();

			for(FormOption formOption : surveyFormOptions) {
				// Disabled and optional options are skipped, as are HEADER options, which take no
				// input.
				if(!formOption.getEnabled() || formOption.getOptional() || FormElementType.HEADER.equals(formOption.getType())) {
					continue;
				}

				String value = responseValues.get(formOption.getKey());
				// A checkbox must be true
				boolean missingRequiredCheckbox = formOption.getType() == FormElementType.CHECKBOX && !(Boolean.parseBoolean(value));
				// Blank or whitespace-only values for required options are refused with the
				// option's description. Checking stops at the first failure.
				if (value == null || value.trim().length() == 0 || missingRequiredCheckbox) {
					return ExceptionUtils.toResponse("missingRequiredSurveyFormValue", new HashMap<String, String>() {{
						put("description", formOption.getDescription());
					}}, Status.BAD_REQUEST);
				}
			}

			// Finalize any datasets that had files uploaded to them
			for(FormOption formOption : surveyFormOptions) {
				String datasetId = responseValues.get(formOption.getKey());
				// A DATA_UPLOAD value holds the dataset id that CREATE_DATASET recorded, so the
				// client has to send it back for that dataset to be finalized.
				if(FormElementType.DATA_UPLOAD.equals(formOption.getType()) && datasetId != null) {
					Dataset dataset = this.schedulerApplication.getDatasetResource().getDataset(datasetId);
					if(dataset != null && dataset.isDraft()) {
						DatasetCommand datasetCommand = new DatasetCommand();
						datasetCommand.setCommand(DatasetCommand.Command.FINALIZE);

						// Finalizing stops at the first non-OK result, which is returned as is.
						// Datasets finalized before it stay finalized, and the event is not
						// updated.
						errorResponse = this.schedulerApplication.getDatasetResource().sendDatasetCommand(user, request, datasetId, true, datasetCommand);
						if(Status.OK.getStatusCode() != errorResponse.getStatus()) {
							return errorResponse;
						}
					}
				}
			}

			// if the survey notice trigger is ON_HOLD_RESPONSE and this is the hold notice, send out survey notices
			String legalHoldId = noticeModel.getLegalHoldId();
			LegalHold legalHold = this.schedulerApplication.getLegalHoldResource().getLegalHold(legalHoldId);
			// Survey notices go to the custodian only when the hold's trigger is ON_HOLD_RESPONSE
			// and the notice being answered is the hold's hold notice.
			if (legalHold.getSurveyNoticesTrigger() == SurveyNoticesTrigger.ON_HOLD_RESPONSE
					&& noticeId.equals(legalHold.getHoldNoticeConfiguration().getNoticeId())) {

				List<Notice> surveyNotices = schedulerApplication.getNoticeUtils().getEnabledSurveyNotices(legalHold);
				this.schedulerApplication.getLegalHoldUtils().issueNotices(user, noticeEvent.getUserId(), surveyNotices);
			}

			// trigger configured Job
			this.schedulerApplication.getLegalHoldUtils().handleCustodianTriggerConfiguration(legalHold, JobTriggerType.ON_CUSTODIAN_RESPONSE, null, noticeModel, noticeEvent, responseValues);
			// Disabling the event removes it from reminder and escalation checks and from the
			// custodian's outstanding list.
			noticeEvent.setEnabled(false);

			long lastChangedDate = DateTime.now(DateTimeZone.UTC).getMillis();
			// lastRespondedDate is set on every submit, but respondedDate keeps the first submit
			// time if it is already set.
			noticeEvent.setLastRespondedDate(lastChangedDate);
			noticeEvent.setLastViewedDate(user.getId(), permissions, lastChangedDate);
			if (noticeEvent.getRespondedDate() == null) {
				noticeEvent.setRespondedDate(lastChangedDate);
			}
			// track notice after it has been updated
			this.schedulerApplication.getNoticeUtils().trackUpdatedNoticeEventUtilization(user, noticeModel, noticeEvent);

			// send notification email to legal hold admins
			Map<String, Parameter> noticeEventBuiltInParameters = this.schedulerApplication.getNoticeUtils().getNoticeEventBuiltInParameters(noticeEvent);
			for (LegalHoldParticipation adminParticipation : this.schedulerApplication.getSchedulerConfigurationDao().getLegalHoldParticipations(legalHoldId, LegalHoldRole.ADMINISTRATOR)){
				UserAccount adminUserAccount = this.schedulerApplication.getUserServiceResource().getUser(adminParticipation.getUserId());
				// An admin is emailed only when the account and its user service are enabled and
				// the account has an email address.
				if (this.schedulerApplication.getUserServiceResource().getUserAndServiceIsEnabled(adminUserAccount) && adminUserAccount.hasEmail()){
					SmtpEmail smtpEmail = this.schedulerApplication.getNoticeUtils().buildNoticeEventEmailModel(noticeEvent, EmailType.RESPONSE_SUBMITTED);
					smtpEmail.setTo(adminUserAccount.getEmail());

					String noticeUrl = this.schedulerApplication.getUserResource().createLegalHoldLoginLink(adminUserAccount, legalHold, legalHold.getNoticeUrl(noticeEvent.getId()));
					// The bundle key ends with the notice type's enum name, so each notice type
					// needs its own message text.
					final String emailDescription = this.iu.getFormattedString(
							"LegalHoldResource.ResponseSubmittedEmailDescription."+noticeModel.getType().name(),
							new String[] {user.getName(), legalHold.getName()}
					);
					smtpEmail.setHtmlFormat(true);
					smtpEmail.setMessage(smtpEmail.buildTemplateHtmlMessage(user.getName(),emailDescription, noticeUrl));

					this.schedulerApplication.getNoticeUtils().evaluateEmailParameters(smtpEmail, noticeEventBuiltInParameters);
					this.schedulerApplication.getSchedulerConfigurationDao().addSmtpEmail(smtpEmail);
					this.schedulerApplication.getThirdPartyServiceResource().submitEmail(smtpEmail);
				}
			}
		}

		// The stored values are replaced as a whole on both draft saves and submits, so any key
		// the client leaves out is dropped.
		noticeEvent.setSurveyFormValues(responseValues);
		this.schedulerApplication.getSchedulerConfigurationDao().updateNoticeEvent(noticeEvent);

		// Two models are built from the same event: one for the HTTP response and one as the
		// webhook payload.
		UserNotice userNotice = SchedulerApplication.getInstance().getNoticeResource().buildUserNoticeModel(this.schedulerApplication, user, noticeModel, noticeEvent);
		ResponseCache.getInstance().resetKeyId(CacheKey.NOTICES, noticeModel.getLegalHoldId());

		UserNotice eventResult = SchedulerApplication.getInstance().getNoticeResource().buildUserNoticeModel(this.schedulerApplication, user, noticeModel, noticeEvent);
		SchedulerApplication.getInstance().getWebhookWorker().triggerEvent(Type.LEGAL_HOLD_NOTICE_CUSTODIAN_RESPONDED, eventResult, user.getName());

		this.schedulerApplication.getNoticeUtils().trackUpdatedNoticeEventUtilization(user, noticeModel, noticeEvent);
		return Response.status(Response.Status.OK).type(MediaType.APPLICATION_JSON_TYPE).entity(userNotice).build();
	}

	/**
	 * Mark the specified notice as viewed and returns the updated user notice.
	 *
	 * @param user the user
	 * @param noticeId the notice id
	 * @param noticeEventId the notice event id
	 * @return a response containing a user notice
	 */
	@Operation(
			tags = "Notices",
			operationId = "MarkNoticeAsViewed",
			summary = "Mark Notice As Viewed",
			description = "Mark the specified notice as viewed",
			responses = {
					@ApiResponse(description = "Updated user notice",
							content = @Content( schema = @Schema(implementation = UserNotice.class))
					)
			}
	)
	@SecurityRequirement(name = "Bearer_Token")
	@Path("/{noticeId}/events/{noticeEventId}/viewed")
	@POST
	public Response markNoticeAsViewed(@io.swagger.v3.oas.annotations.Parameter(hidden = true)
			@Auth BearerUser user,
			@io.swagger.v3.oas.annotations.Parameter(description = "The notice ID")
			@PathParam("noticeId") String noticeId,
			@io.swagger.v3.oas.annotations.Parameter(description = "The notice event ID")
			@PathParam("noticeEventId") String noticeEventId) {
		this.schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER_STANDARD);
		NoticeEvent noticeEvent = schedulerApplication.getSchedulerConfigurationDao().getNoticeEvent(noticeEventId);
		// Marking as viewed is allowed on disabled notices and events.
		Response errorResponse = verifyNoticeEvent(noticeId, noticeEventId, noticeEvent, true);
		if(errorResponse != null) {
			return errorResponse;
		}

		// Check if the user can respond to or manage the notice
		Set<Permission> permissions = this.schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, noticeEvent).getUserPermissions();
		// Custodians with RESPOND and admins with MANAGE can both mark the event viewed.
		boolean canReply = permissions.contains(Permission.RESPOND);
		boolean canManage = permissions.contains(Permission.MANAGE);
		if(!canReply && !canManage) {
			ExceptionUtils.logUserDoesNotHavePermissions(user.toString(), noticeEvent);
			return ExceptionUtils.toResponse("userDoesNotHavePermissions", Response.Status.FORBIDDEN);
		}

		long lastViewedDate = DateTime.now(DateTimeZone.UTC).getMillis();
		// The caller's permissions are passed along with the user id and the time when the viewed
		// date is recorded.
		noticeEvent.setLastViewedDate(user.getId(), permissions, lastViewedDate);
		schedulerApplication.getSchedulerConfigurationDao().updateNoticeEvent(noticeEvent);

		// track notice after it has been updated
		Notice notice = this.getNotice(noticeId);
		this.schedulerApplication.getNoticeUtils().trackUpdatedNoticeEventUtilization(user, notice, noticeEvent);
		Notice noticeModel = getNotice(noticeId);
		UserNotice result = SchedulerApplication.getInstance().getNoticeResource().buildUserNoticeModel(this.schedulerApplication, user, noticeModel, noticeEvent);

		// The cache reset changes the outstanding-list ETag, because viewing can clear an event's
		// outstanding state.
		ResponseCache.getInstance().resetKeyId(CacheKey.NOTICES, noticeModel.getLegalHoldId());
		return Response.status(Response.Status.OK).type(MediaType.APPLICATION_JSON_TYPE).entity(result).build();
	}

	/**
	 * Get notice comments.
	 *
	 * @param user the user
	 * @param request the http request
	 * @param noticeId the notice id
	 * @param noticeEventId the notice event id
	 * @return a response containing a list of user notice comments
	 */
	@Operation(
			tags = "Notices",
			operationId = "GetNoticeComments",
			summary = "Get Notice Comments",
			description = "Get notice comments",
			responses = {
					@ApiResponse(description = "User notice comments",
							content = @Content(array = @ArraySchema(schema = @Schema(implementation = NoticeComment.class)))
					)
			}
	)
	@SecurityRequirement(name = "Bearer_Token")
	@Path("/{noticeId}/events/{noticeEventId}/comments")
	@GET
	public Response getUserNoticeComments(@io.swagger.v3.oas.annotations.Parameter(hidden = true)
			@Auth BearerUser user,
			@io.swagger.v3.oas.annotations.Parameter(hidden = true)
			@Context HttpServletRequest request,
			@io.swagger.v3.oas.annotations.Parameter(description = "The notice ID")
			@PathParam("noticeId") String noticeId,
			@io.swagger.v3.oas.annotations.Parameter(description = "The notice event ID")
			@PathParam("noticeEventId") String noticeEventId) {
		this.schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER_STANDARD);

		NoticeEvent noticeEvent = schedulerApplication.getSchedulerConfigurationDao().getNoticeEvent(noticeEventId);
		Response errorResponse = verifyNoticeEvent(noticeId, noticeEventId, noticeEvent, true);
		if(errorResponse != null) {
			return errorResponse;
		}

		// Check to see if last modified date has not changed. If has not changed, return NOT_MODIFIED response
		long lastModified = ResponseCache.getInstance().getLastModified(CacheKey.NOTICE_COMMENTS, noticeEventId);
		// The tag includes the short session id, so a tag from one session never matches another
		// session.
		try { return ResponseCache.getInstance().getResponse(lastModified, request, user.getShortSessionId()); }
		catch (CacheException e) {
			List<NoticeComment> noticeComments = schedulerApplication.getSchedulerConfigurationDao().getNoticeComments(noticeEventId);

			List<NoticeComment> viewableNoticeComments = new ArrayList<>();
			for(NoticeComment noticeComment : noticeComments) {
				// Each comment gets the caller's permissions, and comments the caller cannot view
				// are dropped.
				NoticeComment result = this.schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, noticeComment);
				if (result.canView()) {
					viewableNoticeComments.add(result);
					populateUsername(result);
				}
			}

			// Comments are returned oldest first.
			viewableNoticeComments.sort(Comparator.comparing(NoticeComment::getCreatedDate));
			return Response.status(Response.Status.OK).header(HttpHeaders.ETAG, lastModified + "-" + user.getShortSessionId()).type(MediaType.APPLICATION_JSON_TYPE).entity(viewableNoticeComments).build();
		}
	}

	/**
	 * Add the comment to the notice and returns the user notice comment.
	 *
	 * @param user the user
	 * @param noticeId the notice id
	 * @param noticeEventId the notice event id
	 * @param noticeComment the comment
	 * @return a response containing a user notice comment
	 */
	@Operation(
			tags = "Notices",
			operationId = "SendNoticeComment",
			summary = "Send Notice Comment",
			description = "Post comment on the specified notice",
			responses = {
					@ApiResponse(description = "The user notice comment",
							content = @Content( schema = @Schema(implementation = NoticeComment.class))
					)
			}
	)
	@SecurityRequirement(name = "Bearer_Token")
	@Path("/{noticeId}/events/{noticeEventId}/comments")
	@POST
	public Response sendNoticeComment(@io.swagger.v3.oas.annotations.Parameter(hidden = true)
			@Auth BearerUser user,
			@io.swagger.v3.oas.annotations.Parameter(description = "The notice ID")
			@PathParam("noticeId") String noticeId,
			@io.swagger.v3.oas.annotations.Parameter(description = "The notice event ID")
			@PathParam("noticeEventId") String noticeEventId,
			@io.swagger.v3.oas.annotations.Parameter(description = "The comment",
			schema = @Schema(implementation = NoticeCommentSubmission.class))
			NoticeComment noticeComment) {
		this.schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER_STANDARD);
		this.schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.LEGAL_HOLD);

		NoticeEvent noticeEvent = schedulerApplication.getSchedulerConfigurationDao().getNoticeEvent(noticeEventId);
		Response errorResponse = verifyNoticeEvent(noticeId, noticeEventId, noticeEvent, true);
		if(errorResponse != null) {
			return errorResponse;
		}

		Notice noticeModel = getNotice(noticeId);

		// allow sending an Admin Note on disabled notices if admin notes are enabled, otherwise the notice must be enabled
		boolean isAdminNote = noticeComment.getType() == CommentType.ADMIN_NOTE;
		// An admin note may be added to a disabled notice or event unless admin notes are disabled
		// on the notice. A regular comment on either one gets 400. A null disable flag counts as
		// not disabled.
		boolean canCommentOnDisabledNotice = isAdminNote && noticeModel.getConfiguration().getDisableAdminNotes() != Boolean.TRUE;
		boolean noticeDisabled = noticeModel.getEnabled() != Boolean.TRUE || noticeEvent.getEnabled() != Boolean.TRUE;
		if (!canCommentOnDisabledNotice && noticeDisabled) {
			return ExceptionUtils.toResponse("noticeIsDisabled", Response.Status.BAD_REQUEST);
		}

		// Check if the user can view the notice event
		Set<Permission> permissions = this.schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, noticeEvent).getUserPermissions();
		// The permission check comes before the disabled check, so a non-manager gets 403 even
		// when admin notes are off.
		if (isAdminNote) {
			// check if the user has admin permission
			if (!permissions.contains(Permission.MANAGE)) {
				ExceptionUtils.logUserDoesNotHavePermissions(user.toString(), noticeEvent);
				return ExceptionUtils.toResponse("userDoesNotHavePermissions", Response.Status.FORBIDDEN);
			}
			// check if Admin Notes disabled on Notice
			if (noticeModel.getConfiguration().getDisableAdminNotes() == Boolean.TRUE) {
				return ExceptionUtils.toResponse("adminNotesAreDisabled", Response.Status.BAD_REQUEST);
			}
		} else {
			// Check if the user either can respond or manage
			if(!permissions.contains(Permission.MANAGE) && !permissions.contains(Permission.RESPOND)) {
				ExceptionUtils.logUserDoesNotHavePermissions(user.toString(), noticeEvent);
				return ExceptionUtils.toResponse("userDoesNotHavePermissions", Response.Status.FORBIDDEN);
			}
			// Check if comments are disabled either on the notice or the notice event
			if(noticeModel.getConfiguration().getDisableComments() == Boolean.TRUE || noticeEvent.getDisableComments() == Boolean.TRUE) {
				return ExceptionUtils.toResponse("commentsAreDisabled", Response.Status.BAD_REQUEST);
			}
		}

		// Check that user message is not empty after trimming whitespace
		String message = noticeComment.getMessage();
		// A message that is only whitespace counts as empty.
		if (message == null || message.trim().length() == 0) {
			return ExceptionUtils.toResponse("userCommentMessageEmpty", Response.Status.BAD_REQUEST);
		}

		// The id, created date, event id and author are set on the server, replacing whatever the
		// client sent.
		String noticeCommentId = UidUtils.getRandom();
		noticeComment.setId(noticeCommentId);

		long createdDate = DateTime.now(DateTimeZone.UTC).getMillis();
		noticeComment.setCreatedDate(createdDate);
		noticeComment.setNoticeEventId(noticeEventId);
		noticeComment.setUserId(user.getId());

		noticeEvent.setLastViewedDate(user.getId(), permissions, createdDate);
		EmailType emailType;
		// The last note or comment date and its author are what getNoticesWithOutstandingWork
		// reads to decide whether admins still need to act.
		if (isAdminNote){
			noticeEvent.setLastAdminNoteDate(createdDate);
			noticeEvent.setLastAdminNoteUserId(user.getId());
			emailType = EmailType.ADMIN_NOTE_ADDED;
		} else {
			noticeEvent.setLastCommentedDate(createdDate);
			noticeEvent.setLastCommentedUserId(user.getId());
			emailType = EmailType.COMMENT_ADDED;
		}
		// The event is persisted before the comment is stored.
		schedulerApplication.getSchedulerConfigurationDao().updateNoticeEvent(noticeEvent);

		// store notice comment
		this.schedulerApplication.getSchedulerConfigurationDao().addNoticeComment(noticeComment);

		// track notice event after it has been updated
		this.schedulerApplication.getNoticeUtils().trackUpdatedNoticeEventUtilization(user, noticeModel, noticeEvent);

		// send notification email to admins participating on that legal hold, except the one who replied
		LegalHold legalHold = this.schedulerApplication.getLegalHoldResource().getLegalHold(noticeModel.getLegalHoldId());
		Map<String, Parameter> noticeEventBuiltInParameters = this.schedulerApplication.getNoticeUtils().getNoticeEventBuiltInParameters(noticeEvent);
		Type eventType;
		// A commenter who is not the event's custodian is treated as an admin. The custodian is
		// emailed only for regular comments, never for admin notes.
		if(!noticeEvent.getUserId().equals(user.getId())) {
			if (isAdminNote) {
				eventType = Type.LEGAL_HOLD_NOTICE_ADMIN_ADDED_ADMIN_NOTE;
			} else {
				eventType = Type.LEGAL_HOLD_NOTICE_ADMIN_ADDED_COMMENT;
				UserAccount userAccount = this.schedulerApplication.getUserServiceResource().getUser(noticeEvent.getUserId());
				if (this.schedulerApplication.getUserServiceResource().getUserAndServiceIsEnabled(userAccount) && userAccount.hasEmail()){
					SmtpEmail smtpEmail = this.schedulerApplication.getNoticeUtils().buildNoticeEventEmailModel(noticeEvent, emailType);
					smtpEmail.setTo(userAccount.getEmail());

					String noticeUrl = this.schedulerApplication.getUserResource().createLegalHoldLoginLink(userAccount, legalHold, legalHold.getNoticeUrl(noticeEvent.getId()));
					final String emailDescription = this.iu.getFormattedString("EmailResource.NoticeCommentEmailDescription", user.getName());
					smtpEmail.setHtmlFormat(true);
					smtpEmail.setMessage(smtpEmail.buildTemplateHtmlMessage(user.getName(),emailDescription, noticeUrl));

					this.schedulerApplication.getNoticeUtils().evaluateEmailParameters(smtpEmail, noticeEventBuiltInParameters);
					this.schedulerApplication.getSchedulerConfigurationDao().addSmtpEmail(smtpEmail);
					this.schedulerApplication.getThirdPartyServiceResource().submitEmail(smtpEmail);
				}
			}
		} else {
			eventType = Type.LEGAL_HOLD_NOTICE_CUSTODIAN_ADDED_COMMENT;
		}

		// Every administrator of the hold except the commenter is emailed, provided the account
		// and its service are enabled and the account has an email address.
		for (LegalHoldParticipation adminParticipation : this.schedulerApplication.getSchedulerConfigurationDao().getLegalHoldParticipations(legalHold.getId(), LegalHoldRole.ADMINISTRATOR)){
			UserAccount adminUserAccount = this.schedulerApplication.getUserServiceResource().getUser(adminParticipation.getUserId());
			// Admin who added the comment/admin note does not get emailed
			if (adminUserAccount != null && !adminUserAccount.getId().equals(user.getId()) && this.schedulerApplication.getUserServiceResource().getUserAndServiceIsEnabled(adminUserAccount) && adminUserAccount.hasEmail()){
				SmtpEmail smtpEmail = this.schedulerApplication.getNoticeUtils().buildNoticeEventEmailModel(noticeEvent, emailType);
				smtpEmail.setTo(adminUserAccount.getEmail());

				String noticeUrl = this.schedulerApplication.getUserResource().createLegalHoldLoginLink(adminUserAccount, legalHold, legalHold.getNoticeUrl(noticeEventId));
				final String emailDescription = this.iu.getFormattedString("EmailResource.NoticeCommentEmailDescription", user.getName());
				smtpEmail.setHtmlFormat(true);
				smtpEmail.setMessage(smtpEmail.buildTemplateHtmlMessage(user.getName(),emailDescription, noticeUrl));

				this.schedulerApplication.getNoticeUtils().evaluateEmailParameters(smtpEmail, noticeEventBuiltInParameters);
				this.schedulerApplication.getSchedulerConfigurationDao().addSmtpEmail(smtpEmail);
				this.schedulerApplication.getThirdPartyServiceResource().submitEmail(smtpEmail);
			}
		}
		// The webhook gets the comment carrying the commenter's permissions, together with the
		// commenter's name.
		NoticeComment eventResult = this.schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, noticeComment);
		SchedulerApplication.getInstance().getWebhookWorker().triggerEvent(eventType, eventResult, user.getName());
		// Resetting the comment cache key changes the ETags of the comment list and the
		// outstanding notices list.
		ResponseCache.getInstance().resetKeyId(CacheKey.NOTICE_COMMENTS, noticeEventId);

		NoticeComment result = this.schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, noticeComment);
		populateUsername(result);
		return Response.status(Response.Status.OK).type(MediaType.APPLICATION_JSON_TYPE).entity(result).build();
	}

	/**
	 * Fills in the display name from the offline user's main identifier; if no offline user is
	 * found, the username is left as it is.
	 */
	private void populateUsername(NoticeComment noticeComment) {
		OfflineUser offlineUser = this.schedulerApplication.getSecurityDao().getOfflineUser(noticeComment.getUserId());
		if(offlineUser != null) {
			noticeComment.setUsername(offlineUser.getMainIdentifier().getIdentifierName());
		}
	}

	/**
	 * Returns null when the event exists, belongs to the notice in the path, and the notice and
	 * its legal hold both exist, and, unless allowDisabled is set, both the notice and the event
	 * are enabled. Any failure gives a 400 response. The checks run in this order, so callers may
	 * rely on the notice and hold being present after a null result.
	 */
	private Response verifyNoticeEvent(String noticeId, String noticeEventId, NoticeEvent noticeEvent, boolean allowDisabled) {
		if(noticeEvent == null) {
			return ExceptionUtils.toResponse("cannotFindNoticeEvent", new HashMap<String, String>() {{
				put("noticeEventId", noticeEventId);
			}}, Status.BAD_REQUEST);
		}
		// Prevents reaching an event through a different notice's path; an event id paired with
		// the wrong notice id is refused.
		if(!noticeEvent.getNoticeId().equals(noticeId)) {
			return ExceptionUtils.toResponse("noticeEventIsNotNotices", new HashMap<String, String>() {{
				put("noticeEventId", noticeEventId);
			}}, Status.BAD_REQUEST);
		}

		Notice noticeModel = getNotice(noticeId);
		if(noticeModel == null) {
			return ExceptionUtils.toResponse("cannotFindNotice", new HashMap<String, String>() {{
				put("noticeId", noticeId);
			}}, Status.BAD_REQUEST);
		}
		LegalHold legalHold = this.schedulerApplication.getLegalHoldResource().getLegalHold(noticeModel.getLegalHoldId());
		if(legalHold == null) {
			return ExceptionUtils.toResponse("cannotFindLegalHold", new HashMap<String, String>() {{
				put("legalHoldId", noticeModel.getLegalHoldId());
			}}, Status.BAD_REQUEST);
		}

		if(!allowDisabled) {
			// A null enabled flag on the notice or the event counts as disabled.
			if(noticeModel.getEnabled() != Boolean.TRUE || noticeEvent.getEnabled() != Boolean.TRUE) {
				return ExceptionUtils.toResponse("noticeIsDisabled", Status.BAD_REQUEST);
			}
		}
		return null;
	}
}
