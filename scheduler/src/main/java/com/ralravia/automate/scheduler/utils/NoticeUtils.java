/*
 * Builds legal-hold notices and their linked reminder and escalation notices from templates and
 * configurations, and saves them through the scheduler application's resources and DAO. It also
 * issues or reissues notice events to active custodians, emails them, and records utilization
 * data: custodian notices, custodian activities and activity details. buildOrUpdateNotices creates
 * or updates a parent notice, then its child notices, and saves the parent last. buildNoticeEvent
 * creates or reuses an event, builds an HTML email and fills in its placeholders from
 * getNoticeEventBuiltInParameters. That method layers hold, notice and event parameters. It then
 * calls trackIssuedNoticeEventUtilization. All persistent state is reached through the shared
 * SchedulerApplication; the class itself holds only that reference and a text bundle.
 */
package com.ralravia.automate.scheduler.utils;

import com.ralravia.automate.dropwizard.utils.security.bearer.BearerUser;
import com.ralravia.automate.scheduler.SchedulerApplication;
import com.ralravia.automate.utils.general.FormattingUtils;
import com.ralravia.automate.utils.general.InternationalizationUtils;
import com.ralravia.automate.utils.general.UidUtils;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.models.api.job.Parameter;
import com.ralravia.automate.utils.models.api.legalhold.LegalHold;
import com.ralravia.automate.utils.models.api.notice.Notice;
import com.ralravia.automate.utils.models.api.notice.NoticeConfiguration;
import com.ralravia.automate.utils.models.api.notice.NoticeEvent;
import com.ralravia.automate.utils.models.api.notice.NoticeTemplate;
import com.ralravia.automate.utils.models.api.notice.NoticeType;
import com.ralravia.automate.utils.models.api.smtp.EmailType;
import com.ralravia.automate.utils.models.api.smtp.SmtpEmail;
import com.ralravia.automate.utils.models.api.user.UserAccount;
import com.ralravia.automate.utils.models.api.user.UserAccountPlatform;
import com.ralravia.automate.utils.models.api.user.UserAccountState;
import com.ralravia.automate.utils.utilization.ActivityDetails;
import com.ralravia.automate.utils.utilization.ActivityType;
import com.ralravia.automate.utils.utilization.CustodianActivity;
import com.ralravia.automate.utils.utilization.CustodianNotice;
import com.ralravia.automate.utils.utilization.Transfer;
import com.ralravia.automate.utils.utilization.User;
import com.ralravia.automate.utils.utilization.UtilizationRecords;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jdbi.v3.core.statement.StatementException;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * Every lookup, insert and update goes through schedulerApplication, so one instance can serve
 * many holds and events; the only per-instance data is the two final fields.
 */
public class NoticeUtils {

	private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(NoticeUtils.class);

	/**
	 * Localized text from the "SchedulerText" bundle. Email description keys are built from a
	 * notice type name (plus "_REISSUED" for reissues), and the respond-by-days wording also comes
	 * from here.
	 */
	private final InternationalizationUtils iu = InternationalizationUtils.getInstance("SchedulerText");

	/**
	 * Source of every resource, DAO and licence session used below; it is set once in the
	 * constructor and never replaced.
	 */
	private final SchedulerApplication schedulerApplication;

	public NoticeUtils(SchedulerApplication schedulerApplication) {
		this.schedulerApplication = schedulerApplication;
	}

	/*
	 * Notice Modules
	 */

	public List<Notice> getEnabledSurveyNotices(LegalHold legalHold) {
		// Resolves each survey configuration of the hold to its stored notice. Only notices that
		// exist and whose enabled flag is TRUE are kept; a null flag counts as disabled. An empty
		// configuration map gives an empty list.
		List<Notice> surveyNotices = new ArrayList<>();
		for (NoticeConfiguration noticeConfiguration : legalHold.getSurveyNoticeConfigurations().values()) {
			Notice notice = schedulerApplication.getNoticeResource().getNotice(noticeConfiguration.getNoticeId());
			if (notice != null && notice.getEnabled() == Boolean.TRUE) {
				surveyNotices.add(notice);
			}
		}
		return surveyNotices;
	}

	/**
	 * Batch Processing Methods
	 */

	public List<Notice> getReminderAndEscalateNotices(List<Notice> notices) {
		// For each input notice, looks up the reminder and the escalation notice named by the ids
		// in its configuration. Ids that resolve to no notice are skipped. Each input adds zero to
		// two entries, reminder before escalation; for example, three notices that each have only
		// a reminder give three entries.
		List<Notice> reminderAndEscalateNotices = new ArrayList<>();
		for (Notice notice : notices) {
			NoticeConfiguration configuration = notice.getConfiguration();
			Notice reminderNotice = schedulerApplication.getNoticeResource()
					.getNotice(configuration.getReminderNoticeId());
			if (reminderNotice != null) {
				reminderAndEscalateNotices.add(reminderNotice);
			}
			Notice escalateNotice = schedulerApplication.getNoticeResource()
					.getNotice(configuration.getEscalateNoticeId());
			if (escalateNotice != null) {
				reminderAndEscalateNotices.add(escalateNotice);
			}
		}
		return reminderAndEscalateNotices;
	}

	/*
	 * Notice Build Methods
	 */

	public Notice buildOrUpdateNotices(String legalHoldId, NoticeConfiguration configuration) {
		// Chooses one of three paths. A new parent is built only when it is enabled, has no notice
		// id yet and names a template. Otherwise, an existing notice id loads the stored notice
		// and replaces its configuration. If neither holds, the method returns null and touches no
		// reminder or escalation.
		Notice notice = null;
		if (configuration.getEnabled() == Boolean.TRUE && configuration.getNoticeId() == null
				&& configuration.getNoticeTemplateId() != null) {
			notice = buildNotice(legalHoldId, configuration);
		} else if (configuration.getNoticeId() != null) {
			notice = schedulerApplication.getNoticeResource().getNotice(configuration.getNoticeId());
			if (notice != null) {
				notice.setConfiguration(configuration);
				// On the update path the parent is saved here and again at the end, after child
				// ids may have been written into configuration.
				schedulerApplication.getSchedulerConfigurationDao().updateNotice(notice);
			}
		}
		// Reminder and escalation notices are handled only once a parent notice was built or
		// found.
		if (notice != null) {
			// Same rule as the parent: build a reminder only when reminding is on, no reminder
			// exists yet and a template id is given. For example, with enableRemind TRUE,
			// reminderNoticeId null and a reminder template set, a reminder is built; once
			// reminderNoticeId is set, later calls take the update branch.
			if (configuration.getEnableRemind() == Boolean.TRUE && configuration.getReminderNoticeId() == null
					&& configuration.getReminderNoticeTemplateId() != null) {
				buildReminderNotice(legalHoldId, configuration);
			} else if (configuration.getReminderNoticeId() != null) {
				Notice reminderNoticeModel = schedulerApplication.getNoticeResource()
						.getNotice(configuration.getReminderNoticeId());
				reminderNoticeModel.getConfiguration().updateReminder(configuration);
				schedulerApplication.getSchedulerConfigurationDao().updateNotice(reminderNoticeModel);
			}
			// Mirrors the reminder logic for escalation, keyed on escalateOnResponseFail, the
			// escalate notice id and the escalate template id.
			if (configuration.getEscalateOnResponseFail() == Boolean.TRUE && configuration.getEscalateNoticeId() == null
					&& configuration.getEscalateNoticeTemplateId() != null) {
				buildEscalateNotice(legalHoldId, configuration);
			} else if (configuration.getEscalateNoticeId() != null) {
				Notice escalateNoticeModel = schedulerApplication.getNoticeResource()
						.getNotice(configuration.getEscalateNoticeId());
				escalateNoticeModel.getConfiguration().updateEscalate(configuration);
				schedulerApplication.getSchedulerConfigurationDao().updateNotice(escalateNoticeModel);
			}
			// Saving the parent after its children lets the stored parent carry the reminder and
			// escalation ids that the build methods set on configuration.
			schedulerApplication.getSchedulerConfigurationDao().updateNotice(notice);
		}
		// Null when neither a build nor a stored notice applied; callers must handle that.
		return notice;
	}

	/**
	 * Loads the template, creates the notice from the hold id, template and configuration, and
	 * adds it through the notice resource. The caller saves it again at the end of
	 * buildOrUpdateNotices.
	 */
	private Notice buildNotice(String legalHoldId, NoticeConfiguration configuration) {
		LOGGER.info("Building notice for legal hold: " + legalHoldId);
		NoticeTemplate noticeTemplate = schedulerApplication.getNoticeTemplateResource()
				.getNoticeTemplate(configuration.getNoticeTemplateId());
		Notice notice = new Notice(legalHoldId, noticeTemplate, configuration);
		schedulerApplication.getNoticeResource().addNotice(notice);
		return notice;
	}

	/**
	 * Creates a separate REMINDER notice with its own fresh configuration. It mutates the caller's
	 * parent configuration by storing the new reminder id in it, so the parent must be saved
	 * afterwards for the link to persist.
	 */
	private Notice buildReminderNotice(String legalHoldId, NoticeConfiguration parentNoticeConfiguration) {
		LOGGER.info("Building reminder notice for legal hold: " + legalHoldId);

		// Get the reminder notice template per the parent notice configuration
		String reminderNoticeTemplateId = parentNoticeConfiguration.getReminderNoticeTemplateId();
		NoticeTemplate reminderNoticeTemplate = schedulerApplication.getNoticeTemplateResource()
				.getNoticeTemplate(reminderNoticeTemplateId);

		// Copy reminder settings from parent notice
		NoticeConfiguration reminderConfiguration = new NoticeConfiguration();
		// The type is set on the fresh configuration before the parent's reminder settings are
		// copied into it by updateReminder.
		reminderConfiguration.setNoticeType(NoticeType.REMINDER);
		reminderConfiguration.updateReminder(parentNoticeConfiguration);

		// Create the reminder notice (subject, message, and frequency)
		Notice reminderNoticeModel = new Notice(legalHoldId, reminderNoticeTemplate, reminderConfiguration);
		// The parent link uses the notice id held in the parent configuration;
		// getNoticeBuiltInParameters later follows this id to show the original notice's data.
		reminderNoticeModel.setParentNoticeId(parentNoticeConfiguration.getNoticeId());

		// Set the link between the parent notice and its reminder notice config
		parentNoticeConfiguration.setReminderNoticeId(reminderNoticeModel.getId());

		// Persist new reminder notice
		schedulerApplication.getNoticeResource().addNotice(reminderNoticeModel);
		return reminderNoticeModel;
	}

	/**
	 * Same steps as buildReminderNotice but for an ESCALATION notice: copies the escalate
	 * settings, links the parent id, stores the new escalate id on the parent configuration and
	 * adds the notice.
	 */
	private Notice buildEscalateNotice(String legalHoldId, NoticeConfiguration parentNoticeConfiguration) {
		LOGGER.info("Building escalate notice for legal hold: " + legalHoldId);

		// Get the escalate notice template per the parent notice configuration
		String escalateNoticeTemplateId = parentNoticeConfiguration.getEscalateNoticeTemplateId();
		NoticeTemplate escalateNoticeTemplate = schedulerApplication.getNoticeTemplateResource()
				.getNoticeTemplate(escalateNoticeTemplateId);

		// Copy escalate settings from parent notice
		NoticeConfiguration escalateConfiguration = new NoticeConfiguration();
		escalateConfiguration.setNoticeType(NoticeType.ESCALATION);
		escalateConfiguration.updateEscalate(parentNoticeConfiguration);

		// Create the escalate notice (subject, message, and frequency)
		Notice escalateNoticeModel = new Notice(legalHoldId, escalateNoticeTemplate, escalateConfiguration);
		escalateNoticeModel.setParentNoticeId(parentNoticeConfiguration.getNoticeId());

		// Set the link between the parent notice and its escalate notice config
		parentNoticeConfiguration.setEscalateNoticeId(escalateNoticeModel.getId());

		// Persist new escalate notice
		schedulerApplication.getNoticeResource().addNotice(escalateNoticeModel);
		return escalateNoticeModel;
	}

	/*
	 * Notice Event Modules
	 */

	public NoticeEvent buildNoticeEvent(BearerUser user, Notice notice, String userId) {
		// Loads this user's existing events for the notice, then delegates. Callers that already
		// hold that list can call the four-argument form and skip the query.
		List<NoticeEvent> existingNoticeEvents = schedulerApplication.getSchedulerConfigurationDao()
				.getUserNoticeEvents(notice.getId(), userId);
		return buildNoticeEvent(user, notice, userId, existingNoticeEvents);
	}

	public NoticeEvent buildNoticeEvent(BearerUser user, Notice noticeModel, String userId,
			List<NoticeEvent> existingNoticeEvents) {

		// First check that the user of this notice event is ACTIVE
		UserAccount custodianUser = schedulerApplication.getUserServiceResource().getUser(userId);
		// A custodian counts as active only if the account exists and its state equals ACTIVE. Any
		// other state, or an unknown user, returns null with no event, email or utilization
		// recorded.
		boolean custodianActive = custodianUser != null
				&& custodianUser.getUserAccountState().equals(UserAccountState.ACTIVE);

		// If the custodian is not active, skip creating a notice event
		if (!custodianActive) {
			LOGGER.info("Skip building noticeEvent for user: " + userId + " because user is not active");
			return null;
		}

		LOGGER.info("Building noticeEvent for user: " + userId);
		NoticeEvent noticeEvent;
		EmailType emailType;
		String emailDescription;
		// Only types other than REMINDER and RECURRING reuse an existing event. For example, a
		// HOLD notice with one stored event is reissued: its submission is reset and its sent date
		// set to now. The same notice with an empty list gets a new event. Reminders and recurring
		// notices always add a new event, so one user can have several.
		if (noticeModel.getType() != NoticeType.REMINDER && noticeModel.getType() != NoticeType.RECURRING
				&& existingNoticeEvents.size() > 0) {
			// The first event in the list is the one reissued; other entries are left as they are.
			noticeEvent = existingNoticeEvents.get(0);
			emailType = EmailType.NOTICE_REISSUED;
			emailDescription = iu.getString("EmailResource.NoticeEventEmailDescription."
					+ noticeModel.getType().name() + "_REISSUED");

			// Re-issue original notices
			noticeEvent.resetSubmission(noticeModel.getSurveyFormOptions());
			// UTC epoch millis. getNoticeEventBuiltInParameters later reads this value for
			// {sent_date} and for the parent respond-by date.
			noticeEvent.setSentDate(DateTime.now(DateTimeZone.UTC).getMillis());
			schedulerApplication.getSchedulerConfigurationDao().updateNoticeEvent(noticeEvent);
		} else {
			// The new event is stored before any email is built, and its id is then used in the
			// notice URL.
			noticeEvent = new NoticeEvent(noticeModel.getId(), userId);
			schedulerApplication.getSchedulerConfigurationDao().addNoticeEvent(noticeEvent);
			emailType = EmailType.NOTICE_RECEIVED;
			emailDescription = iu
					.getString("EmailResource.NoticeEventEmailDescription." + noticeModel.getType().name());
		}

		// Notify custodian if NUIX User has email, and user and service enabled
		UserAccount userAccount = schedulerApplication.getUserServiceResource().getUser(userId);
		// The account is fetched again. An email is sent only when the user and service are
		// enabled and the account has an address; otherwise the event is still returned, but no
		// email is sent and no issued-notice utilization is tracked.
		if (schedulerApplication.getUserServiceResource().getUserAndServiceIsEnabled(userAccount)
				&& userAccount.hasEmail()) {
			LegalHold legalHold = schedulerApplication.getLegalHoldResource().getLegalHold(noticeModel.getLegalHoldId());
			SmtpEmail smtpEmail = new SmtpEmail(legalHold);
			smtpEmail.setType(emailType);
			smtpEmail.setSubject(noticeModel.getSubject());
			smtpEmail.setTo(userAccount.getEmail());
			smtpEmail.setSubmittedUserId(legalHold.getLastModifiedByUserId());
			// Wraps the hold's URL for this specific event in a login link for the custodian.
			String noticeUrl = schedulerApplication.getUserResource().createLegalHoldLoginLink(userAccount, legalHold,
					legalHold.getNoticeUrl(noticeEvent.getId()));
			smtpEmail.setHtmlFormat(true);
			// The message body must exist before the next line, because parameter substitution
			// rewrites both subject and message, including any placeholders the description or
			// subject carry.
			smtpEmail.setMessage(smtpEmail.buildTemplateHtmlMessage(null, emailDescription, noticeUrl));
			evaluateEmailParameters(smtpEmail, getNoticeEventBuiltInParameters(noticeEvent));
			// The email is recorded in the DAO first and then handed to the third-party service
			// for sending.
			schedulerApplication.getSchedulerConfigurationDao().addSmtpEmail(smtpEmail);
			schedulerApplication.getThirdPartyServiceResource().submitEmail(smtpEmail);
			// Issued-notice utilization is recorded only for events that were emailed.
			trackIssuedNoticeEventUtilization(user, noticeModel, noticeEvent);
		}
		return noticeEvent;
	}

	/**
	 * Uses the utilization user's id when the legal-hold user id maps to one, and otherwise falls
	 * back to the event's raw user id.
	 */
	public void trackUpdatedNoticeEventUtilization(BearerUser user, Notice notice, NoticeEvent noticeEvent) {
		String userId = noticeEvent.getUserId();
		User utilizationUser = schedulerApplication.getLegalHoldResource()
				.getUtilizationUserFromLegalHoldUserId(noticeEvent.getUserId());
		if (utilizationUser != null) {
			userId = utilizationUser.getUserId();
		}
		trackUpdatedNoticeEventUtilization(userId, notice, noticeEvent);
	}

	/**
	 * Builds one CustodianNotice whose id is the event id, so repeated calls for the same event
	 * describe the same custodian notice. It stores the notice and also sends it to the licence
	 * session in a single-item batch.
	 */
	public CustodianNotice trackUpdatedNoticeEventUtilization(String userId, Notice notice, NoticeEvent noticeEvent) {
		// Track user notice status for utilization metrics, unique per notice event
		UtilizationRecords utilizationRecords = new UtilizationRecords();
		// Each call makes a new random batch id, even for the same event.
		utilizationRecords.setId(UidUtils.getRandom());
		Set<CustodianNotice> custodianNotices = new HashSet<>();
		utilizationRecords.setCustodianNotices(custodianNotices);
		CustodianNotice custodianNotice = new CustodianNotice();
		custodianNotice.setCustodianNoticeId(noticeEvent.getId()); // custodianNoticeId is linked one-to-one by
																	// noticeEventId, object is unique per custodian per
																	// notice
		custodianNotice.setNoticeId(noticeEvent.getNoticeId());
		custodianNotice.setLegalHoldId(notice.getLegalHoldId());
		custodianNotice.setUserId(userId);
		custodianNotice.setNoticeIssuedEpoch(noticeEvent.getCreatedDate());
		custodianNotice.setNoticeViewedEpoch(noticeEvent.getFirstViewedDate());
		custodianNotice.setNoticeRespondedEpoch(noticeEvent.getRespondedDate());
		// A respond-by time is recorded only when the notice requires a response (null counts as
		// no). It is computed from the event's created date, not its sent date.
		if (Boolean.TRUE.equals(notice.getConfiguration().getRequireResponse())) {
			custodianNotice.setNoticeRespondByEpoch(notice.getConfiguration().getRespondByMillis(noticeEvent.getCreatedDate()));
		}
		custodianNotice.setNoticeEscalatedEpoch(noticeEvent.getEscalatedDate());
		schedulerApplication.getUtilizationDaoV2().replaceCustodianNotice(custodianNotice);
		// The set was attached to the records at the start, so adding the notice here still
		// includes it in the batch sent below.
		custodianNotices.add(custodianNotice);
		// Track Utilization Record
		schedulerApplication.getAutomateLicenceResource().getLicenceSession()
				.tryTrackUtilizationRecordsAsync(utilizationRecords);
		return custodianNotice;
	}

	public void trackCustodianActivity(String legalHoldId, String custodianNoticeId, String activityKey) {
		// Each call makes a new random activity id; the duplicate detection described below
		// therefore depends on the DAO's own constraints.
		CustodianActivity custodianActivity = new CustodianActivity();
		custodianActivity.setCustodianActivityId(UidUtils.getRandom());
		custodianActivity.setCustodianNoticeId(custodianNoticeId);
		custodianActivity.setActivityKey(activityKey);
		custodianActivity.setLegalHoldId(legalHoldId);
		try {
			schedulerApplication.getUtilizationDaoV2().addCustodianActivity(custodianActivity);
		} catch (StatementException e) {
			// this exception is thrown when custodian activity has already been tracked
			// we want the utilization to be idempotent (track once, count once)
			// so we ignore the exception
		}
		// The batch is sent to the licence session even when the insert above was rejected as a
		// duplicate.
		UtilizationRecords utilizationRecords = new UtilizationRecords();
		utilizationRecords.setId(UidUtils.getRandom());
		Set<CustodianActivity> custodianActivities = new HashSet<>();
		custodianActivities.add(custodianActivity);
		utilizationRecords.setCustodianActivities(custodianActivities);
		// Track Utilization Record
		schedulerApplication.getAutomateLicenceResource().getLicenceSession()
				.tryTrackUtilizationRecordsAsync(utilizationRecords);
	}

	/**
	 * The event id doubles as the custodian notice id, matching
	 * trackUpdatedNoticeEventUtilization, and the transfer supplies the activity key. Nothing is
	 * tracked when the notice cannot be found.
	 */
	public void trackDataSetUtilization(Transfer transfer, NoticeEvent noticeEvent) {
		String noticeId = noticeEvent.getNoticeId();
		Notice notice = schedulerApplication.getNoticeResource().getNotice(noticeId);
		if (notice != null) {
			trackCustodianActivity(notice.getLegalHoldId(), noticeEvent.getId(), transfer.getActivityKey());
		}
	}

	/**
	 * Records one issue-notice activity for every issued event, plus a setup activity when the
	 * notice is a HOLD. All activities and their details are sent in one batch at the end.
	 */
	public void trackIssuedNoticeEventUtilization(BearerUser user, Notice notice, NoticeEvent noticeEvent) {
		String userId = noticeEvent.getUserId();
		User utilizationUser = schedulerApplication.getLegalHoldResource()
				.getUtilizationUserFromLegalHoldUserId(noticeEvent.getUserId());
		if (utilizationUser != null) {
			userId = utilizationUser.getUserId();
			// The utilization user is saved only when a mapping exists; otherwise the raw
			// custodian id is used below.
			schedulerApplication.getUtilizationDaoV2().replaceUser(utilizationUser);
		}
		UtilizationRecords utilizationRecords = new UtilizationRecords();
		utilizationRecords.setId(UidUtils.getRandom());
		Set<CustodianActivity> custodianActivities = new HashSet<>();
		utilizationRecords.setCustodianActivities(custodianActivities);
		Set<ActivityDetails> activityDetailsSet = new HashSet<>();
		utilizationRecords.setActivityDetails(activityDetailsSet);
		// Track notice and get custodian notice for activity relationship
		CustodianNotice custodianNotice = trackUpdatedNoticeEventUtilization(userId, notice, noticeEvent);
		// Get legal hold for this notice
		LegalHold legalHold = schedulerApplication.getLegalHoldResource().getLegalHold(notice.getLegalHoldId());
		// Track legal hold setup time when issuing a hold notice
		if (notice.getConfiguration().getNoticeType().equals(NoticeType.HOLD)) {
			// Track setup activity so that we have this information in utilization file
			CustodianActivity custodianSetupActivity = new CustodianActivity();
			// The activity key reuses this random activity id, which makes each setup activity
			// distinct.
			custodianSetupActivity.setCustodianActivityId(UidUtils.getRandom());
			custodianSetupActivity.setCustodianNoticeId(custodianNotice.getCustodianNoticeId()); // custodianNoticeId is
																									// linked one-to-one
																									// to an object in
																									// 'custodian
																									// notice' that is
																									// unique per
																									// unique
																									// noticeEventId
			custodianSetupActivity.setActivityKey(custodianSetupActivity.getCustodianActivityId());
			custodianSetupActivity.setLegalHoldId(legalHold.getId());
			try {
				schedulerApplication.getUtilizationDaoV2().addCustodianActivity(custodianSetupActivity);
			} catch (StatementException e) {
				// this exception is thrown when custodian activity has already been tracked
				// we want the utilization to be idempotent (track once, count once)
				// so we ignore the exception
			}
			custodianActivities.add(custodianSetupActivity);
			// Create activity details for this notice
			ActivityDetails custodianSetupActivityDetails = new ActivityDetails();
			// Start and last epochs span exactly one millisecond from the issue time; for example,
			// issued at 1000 gives start 1000 and last 1001.
			custodianSetupActivityDetails.setStartEpoch(custodianNotice.getNoticeIssuedEpoch());
			custodianSetupActivityDetails.setLastEpoch(custodianNotice.getNoticeIssuedEpoch() + 1);
			custodianSetupActivityDetails.setMatterId(legalHold.getMatterId());
			custodianSetupActivityDetails.setActivityType(ActivityType.LEGAL_HOLD_SETUP);
			// The setup activity is credited to the requesting bearer user, whose id is derived
			// from their name and the diagnostic key secret. The issue activity below is credited
			// to the custodian's user id instead.
			custodianSetupActivityDetails.setUserId(User.getIdFromName(user.getName(),
					schedulerApplication.getSettingsResource().getDiagnosticKey().getSecret()));
			custodianSetupActivityDetails.setActivityKey(custodianSetupActivity.getActivityKey());
			schedulerApplication.getUserResource().trackFinishedActivity(custodianSetupActivityDetails);
			activityDetailsSet.add(custodianSetupActivityDetails);
		}
		// Track issue notice
		CustodianActivity custodianIssueNoticeActivity = new CustodianActivity();
		// The same rule applies as for the setup activity: a random id serves as both the activity
		// id and the activity key.
		custodianIssueNoticeActivity.setCustodianActivityId(UidUtils.getRandom());
		custodianIssueNoticeActivity.setCustodianNoticeId(custodianNotice.getCustodianNoticeId());
		custodianIssueNoticeActivity.setActivityKey(custodianIssueNoticeActivity.getCustodianActivityId());
		custodianIssueNoticeActivity.setLegalHoldId(legalHold.getId());
		try {
			schedulerApplication.getUtilizationDaoV2().addCustodianActivity(custodianIssueNoticeActivity);
		} catch (StatementException e) {
			// this exception is thrown when custodian activity has already been tracked
			// we want the utilization to be idempotent (track once, count once)
			// so we ignore the exception
		}
		custodianActivities.add(custodianIssueNoticeActivity);
		// Track activity details for this notice
		ActivityDetails custodianIssuedHoldActivityDetails = new ActivityDetails();
		custodianIssuedHoldActivityDetails.setStartEpoch(custodianNotice.getNoticeIssuedEpoch());
		custodianIssuedHoldActivityDetails.setLastEpoch(custodianNotice.getNoticeIssuedEpoch() + 1);
		custodianIssuedHoldActivityDetails.setMatterId(legalHold.getMatterId());
		// HOLD notices are reported as LEGAL_HOLD_ISSUED and every other type as
		// LEGAL_HOLD_NOTICE_SENT.
		if (notice.getConfiguration().getNoticeType().equals(NoticeType.HOLD)) { // We want to differentiate between sent notices and sent legal holds in utilization reporting...
			custodianIssuedHoldActivityDetails.setActivityType(ActivityType.LEGAL_HOLD_ISSUED);
		}
		else {
			custodianIssuedHoldActivityDetails.setActivityType(ActivityType.LEGAL_HOLD_NOTICE_SENT);
		}
		custodianIssuedHoldActivityDetails.setUserId(userId);
		custodianIssuedHoldActivityDetails.setActivityKey(custodianIssueNoticeActivity.getActivityKey());
		schedulerApplication.getUserResource().trackFinishedActivity(custodianIssuedHoldActivityDetails);
		activityDetailsSet.add(custodianIssuedHoldActivityDetails);
		// Track the utilization records in one batch
		schedulerApplication.getAutomateLicenceResource().getLicenceSession()
				.tryTrackUtilizationRecordsAsync(utilizationRecords);
	}

	/*
	 * Email Modules
	 */

	public SmtpEmail buildNoticeEventEmailModel(NoticeEvent noticeEvent, EmailType type) {
		// Builds only a header: the subject becomes the notice subject, " - ", then the type's
		// toString, for example "Hold A - X". No recipient or message is set here, so the caller
		// must add them.
		Notice notice = schedulerApplication.getNoticeResource().getNotice(noticeEvent.getNoticeId());
		LegalHold legalHold = schedulerApplication.getLegalHoldResource().getLegalHold(notice.getLegalHoldId());
		SmtpEmail smtpEmail = new SmtpEmail(legalHold);
		smtpEmail.setType(type);
		smtpEmail.setSubject(notice.getSubject() + " - " + type.toString());
		smtpEmail.setSubmittedUserId(legalHold.getLastModifiedByUserId());
		return smtpEmail;
	}

	/**
	 * Replaces every literal occurrence of each parameter name (plain text, not a regex). Values
	 * go into the subject as-is but into the message HTML-encoded, because the message is HTML.
	 * The map's iteration order decides which name is replaced first.
	 */
	public void evaluateEmailParameters(SmtpEmail emailModel, Map<String, Parameter> parameters) {
		String subject = emailModel.getSubject();
		String message = emailModel.getMessage();
		for (Parameter parameter : parameters.values()) {
			// NON-ENCODED subject
			subject = subject.replace(parameter.getName(), parameter.getValue());
			// ENCODED message
			message = message.replace(parameter.getName(), FormattingUtils.encodeForHtml(parameter.getValue()));
		}
		// SAVE changes
		emailModel.setSubject(subject);
		// The model is changed in place; nothing is returned.
		emailModel.setMessage(message);
	}

	/**
	 * Built-in Parameters
	 */

	public static final Set<String> builtInParameterNames = new HashSet<>(
			Arrays.asList("{legal_hold_name}", "{custodian_name}", "{custodian_email}",
					"{custodian_upn}", "{notice_subject}", "{sent_date}", "{original_notice_subject}",
					"{original_notice_respond_by_date}", "{original_notice_sent_date}"));

	/**
	 * Starts from the hold's own parameters, then adds or overrides {legal_hold_name}, then
	 * expands parameters whose values refer to other parameter names.
	 */
	public Map<String, Parameter> getLegalHoldBuiltInParameters(LegalHold legalHold) {
		Map<String, Parameter> builtInParameters = new HashMap<>(legalHold.getParameters());
		builtInParameters.put("{legal_hold_name}", new Parameter("{legal_hold_name}", legalHold.getName()));
		evaluateNestedParameters(builtInParameters);
		return builtInParameters;
	}

	/**
	 * Layers hold parameters, the notice subject, and for child notices the parent's data.
	 * eventSentDate may be null, in which case the parent's fixed date or day count is used
	 * instead.
	 */
	public Map<String, Parameter> getNoticeBuiltInParameters(Notice notice, Long eventSentDate) {
		Map<String, Parameter> builtInParameters = new HashMap<>();

		// Add legal hold built-in params
		LegalHold legalHold = schedulerApplication.getLegalHoldResource().getLegalHold(notice.getLegalHoldId());
		if (legalHold != null) {
			builtInParameters.putAll(getLegalHoldBuiltInParameters(legalHold));
		}

		builtInParameters.put("{notice_subject}", new Parameter("{notice_subject}", notice.getSubject()));

		// Show original notice data info if this is a REMINDER or
		// ESCALATION
		if (notice.getParentNoticeId() != null && (NoticeType.REMINDER.equals(notice.getType())
				|| NoticeType.ESCALATION.equals(notice.getType()))) {
			Notice parentNotice = schedulerApplication.getNoticeResource().getNotice(notice.getParentNoticeId());
			if (parentNotice != null) {
				builtInParameters.put("{original_notice_subject}",
						new Parameter("{original_notice_subject}", parentNotice.getSubject()));
				NoticeConfiguration parentConfiguration = parentNotice.getConfiguration();
				// The respond-by and original sent date parameters are added only when the parent
				// requires a response.
				if (Boolean.TRUE.equals(parentConfiguration.getRequireResponse())) {
					String parentRespondByDate;
					// Three cases. With a sent date, the respond-by time is computed from the
					// parent's rule relative to that date. Without one, the parent's fixed
					// respond-by date is used. Failing both, localized "N days" wording is used.
					if (eventSentDate != null) {
						long millis = parentConfiguration.getRespondByMillis(eventSentDate);
						DateTime dateTime = new DateTime(millis);
						// Dates are formatted in local time, followed by the JVM default zone id
						// in parentheses.
						parentRespondByDate = FormattingUtils.dateTimeToLocalString(dateTime)
								+ " (" + DateTimeZone.getDefault().toString() + ")";
					} else if (parentConfiguration.getRespondByDate() != null) {
						long millis = parentConfiguration.getRespondByDate();
						DateTime dateTime = new DateTime(millis);
						parentRespondByDate = FormattingUtils.dateTimeToLocalString(dateTime)
								+ " (" + DateTimeZone.getDefault().toString() + ")";
					} else {
						parentRespondByDate = iu.getNumeralString("NoticeResource.RespondByDays",
								parentConfiguration.getRespondByNDays().intValue());
					}
					builtInParameters.put("{original_notice_respond_by_date}",
							new Parameter("{original_notice_respond_by_date}", parentRespondByDate));
					// The original sent date is known only when an event sent date was passed in.
					if (eventSentDate != null) {
						DateTime dateTime = new DateTime(eventSentDate);
						String parentSentDate = FormattingUtils.dateTimeToLocalString(dateTime)
								+ " (" + DateTimeZone.getDefault().toString() + ")";
						builtInParameters.put("{original_notice_sent_date}",
								new Parameter("{original_notice_sent_date}", parentSentDate));
					}
				}
			}
		}

		// Run again here so that notice-level values can resolve placeholders taken from the hold
		// parameters.
		evaluateNestedParameters(builtInParameters);
		return builtInParameters;
	}

	/**
	 * Adds event-level parameters on top of the notice and hold layers: custodian email, UPN and
	 * name, and the event's sent date.
	 */
	public Map<String, Parameter> getNoticeEventBuiltInParameters(NoticeEvent noticeEvent) {
		Map<String, Parameter> builtInParameters = new HashMap<>();

		Long sentDate = noticeEvent.getSentDate();

		// Add notice built-in params
		Notice notice = schedulerApplication.getNoticeResource().getNotice(noticeEvent.getNoticeId());
		if (notice != null) {
			builtInParameters.putAll(getNoticeBuiltInParameters(notice, sentDate));
		}

		// get user info for {custodian_name} and later parameters
		UserAccount noticeEventUser = schedulerApplication.getUserServiceResource().getUser(noticeEvent.getUserId());
		// When the account is unknown, the raw user id serves as the custodian name.
		String custodianName = noticeEvent.getUserId();
		if (noticeEventUser != null) {
			custodianName = noticeEventUser.getName();
			if (noticeEventUser.hasEmail()) {
				builtInParameters.put("{custodian_email}",
						new Parameter("{custodian_email}", noticeEventUser.getEmail()));
			}
			// For Azure AD accounts the account name is exposed as {custodian_upn}, and the
			// displayName attribute replaces the custodian name when it is present and not blank.
			if (noticeEventUser.getPlatform() == UserAccountPlatform.AZURE_AD) {
				// save UPN attribute
				builtInParameters.put("{custodian_upn}",
						new Parameter("{custodian_upn}", noticeEventUser.getName()));
				// Use displayName attribute if it exists and is not blank; otherwise
				// use user account name, eg, abc@example.com for name
				Object userDisplayName = noticeEventUser.getAttributes().get("displayName");
				if (userDisplayName != null && !userDisplayName.toString().trim().isEmpty()) {
					custodianName = userDisplayName.toString();
				}
			}
		}

		builtInParameters.put("{custodian_name}", new Parameter("{custodian_name}", custodianName));

		// show email sent date of the custodian in which these parameters are evaluated
		DateTime dateTime = new DateTime(sentDate);
		String formattedSentDate = FormattingUtils.dateTimeToLocalString(dateTime)
				+ " (" + DateTimeZone.getDefault().getNameKey(0L) + ")";
		builtInParameters.put("{sent_date}", new Parameter("{sent_date}", formattedSentDate));

		// This final pass resolves across all layers; for example, a hold parameter whose value
		// contains {custodian_name} receives the custodian's name here.
		evaluateNestedParameters(builtInParameters);
		return builtInParameters;
	}

	/**
	 * Rekeys each parameter by its normalized name and renames the Parameter objects themselves,
	 * so the input map's values change too. If two names normalize to the same key, whichever the
	 * input map yields last wins.
	 */
	public Map<String, Parameter> normalizeParameters(Map<String, Parameter> parameters) {
		Map<String, Parameter> normalizedParameters = new HashMap<>();
		for (String paramName : parameters.keySet()) {
			String normalizedParameterName = FormattingUtils.normalizeParameterName(paramName);
			Parameter parameterModel = parameters.get(paramName);
			parameterModel.setName(normalizedParameterName);
			normalizedParameters.put(normalizedParameterName, parameterModel);
		}
		return normalizedParameters;
	}

	public String[] evaluateParameters(Map<String, Parameter> parameterMap, String... values) {
		// The result has the same length and order as values; no values gives an empty array.
		String[] result = new String[values.length];
		for (int i = 0; i < values.length; i++) {
			result[i] = evaluateParameters(parameterMap, values[i]);
		}
		return result;
	}

	/**
	 * Replaces every occurrence of each parameter name with its HTML-encoded value. Parameters
	 * with a null value are skipped, so their placeholders stay in the text.
	 */
	public String evaluateParameters(Map<String, Parameter> parameterMap, String value) {
		String result = value;
		for (Parameter parameter : parameterMap.values()) {
			if (parameter.getValue() != null) {
				// PARAMETER values should be properly escaped as HTML to
				// avoid malicious input from interpreted as HTML elements
				// Note that this assumes the content is intended to be
				// displayed as HTML
				String htmlEncodedValue = FormattingUtils.encodeForHtml(parameter.getValue());
				result = result.replace(parameter.getName(), htmlEncodedValue);
			}
		}
		return result;
	}

	/**
	 * A single pass: each parameter's value is substituted into every other parameter's value, in
	 * a rotating order that starts just after it. For example, with A="x", B="{a}!" and C="{b}", A
	 * turns B into "x!", then B turns C into "x!". The Parameter objects are changed in place.
	 */
	private void evaluateNestedParameters(Map<String, Parameter> parameterMap) {
		List<Parameter> parameters = new ArrayList<>(parameterMap.values());
		for (int i = 0; i < parameters.size(); i++) {
			Parameter parameter = parameters.get(i);
			String name = parameter.getName();
			// Substitute this parameter into every other parameter's value
			for (int j = 1; j < parameters.size(); j++) {
				// The modulo wraps the index; with three parameters and i=2, j=1 and j=2 visit
				// indices 0 and 1.
				int nextIndex = (j + i) % parameters.size();
				Parameter nextParameter = parameters.get(nextIndex);
				String value = nextParameter.getValue();
				// Null values are neither substituted nor substituted into.
				if (value != null && parameter.getValue() != null && value.contains(name)) {
					nextParameter.setValue(value.replace(name, parameter.getValue()));
				}
			}
		}
	}
}
