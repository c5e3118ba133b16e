package com.ralravia.automate.scheduler.resources;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.ralravia.automate.dropwizard.utils.security.bearer.BearerUser;
import com.ralravia.automate.scheduler.RunningScheduler;
import com.ralravia.automate.scheduler.SchedulerApplication;
import com.ralravia.automate.scheduler.security.bearer.LoginLinkBearerUser;
import com.ralravia.automate.scheduler.security.bearer.SystemBearerUser;
import com.ralravia.automate.utils.api.internal.permission.Permission;
import com.ralravia.automate.utils.general.SerializationUtils;
import com.ralravia.automate.utils.general.UidUtils;
import com.ralravia.automate.utils.models.api.client.Matter;
import com.ralravia.automate.utils.models.api.legalhold.JobTriggerType;
import com.ralravia.automate.utils.models.api.legalhold.LegalHold;
import com.ralravia.automate.utils.models.api.legalhold.LegalHoldParticipation;
import com.ralravia.automate.utils.models.api.legalhold.LegalHoldRole;
import com.ralravia.automate.utils.models.api.legalhold.LegalHoldState;
import com.ralravia.automate.utils.models.api.notice.CommentType;
import com.ralravia.automate.utils.models.api.notice.Notice;
import com.ralravia.automate.utils.models.api.notice.NoticeComment;
import com.ralravia.automate.utils.models.api.notice.NoticeConfiguration;
import com.ralravia.automate.utils.models.api.notice.NoticeEvent;
import com.ralravia.automate.utils.models.api.notice.NoticeType;
import com.ralravia.automate.utils.models.api.thirdparty.SmtpService;
import com.ralravia.automate.utils.models.api.user.UserAccount;
import com.ralravia.automate.utils.models.internal.event.EventType.Type;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

import javax.ws.rs.core.Response;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * A custodian's notice event on an issued hold, as NoticeResource handles it behind its licence
 * checks: comments and responses stored and read back, reminders and escalations when due.
 */
class NoticeEventsTest {

    /**
     * One day in milliseconds.
     */
    static final long DAY = 86_400_000L;

    GreenMail mail;
    SchedulerApplication scheduler;
    UserAccount custodian;
    LegalHold legalHold;
    Notice holdNotice;
    NoticeEvent issued;

    /** A hold with one custodian and a hold notice that needs a response in 10 days, reminds daily and escalates, issued to the custodian. */
    @BeforeEach
    void issueHold() throws Exception {
        // A local SMTP server on a free port, new for each test, so each test counts only its own
        // messages.
        mail = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
        mail.start();
        scheduler = RunningScheduler.application();
        SmtpService smtp = RunningScheduler.saveMailService(mail.getSmtp().getPort());

        // Only the first saved user is used.
        custodian = RunningScheduler.saveDirectoryUsers("Cy Ward").get(0);

        // a hold is of a matter of a client
        Matter matter = RunningScheduler.saveMatter("Doe v. Roe");

        legalHold = new LegalHold();
        legalHold.setId(UidUtils.getRandom());
        legalHold.setClientId(matter.getClientId());
        legalHold.setMatterId(matter.getId());
        legalHold.setName("Doe v. Roe");
        legalHold.setState(LegalHoldState.ACTIVE);
        legalHold.setSmtpServerId(smtp.getId());
        legalHold.setCreatedByUserId(RunningScheduler.admin().getId());
        // Respond within 10 days, remind every day, escalate when there is no response; each
        // template is the first stored one of its type.
        NoticeConfiguration configuration = SerializationUtils.fromJson("{\"enabled\":true,\"noticeType\":\"HOLD\",\"noticeTemplateId\":\"" + template(NoticeType.HOLD)
                + "\",\"requireResponse\":true,\"respondByNDays\":10,\"enableRemind\":true,\"remindEveryNDays\":1,\"reminderNoticeTemplateId\":\""
                + template(NoticeType.REMINDER) + "\",\"escalateOnResponseFail\":true,\"escalateNoticeTemplateId\":\"" + template(NoticeType.ESCALATION) + "\"}",
                NoticeConfiguration.class);
        legalHold.setHoldNoticeConfiguration(configuration);
        legalHold.setSurveyNoticeConfigurations(new LinkedHashMap<>());
        legalHold.setParameters(new HashMap<>());
        // Defaults and normalization come before the notices are built and the hold is stored.
        legalHold.setDefaults();
        legalHold.normalize();
        holdNotice = scheduler.getNoticeUtils().buildOrUpdateNotices(legalHold.getId(), configuration);
        scheduler.getSchedulerConfigurationDao().addLegalHold(legalHold);
        // Reloaded so the test works on the hold as the resource holds it.
        scheduler.getLegalHoldResource().initializeLegalHoldsFromStore();
        legalHold = scheduler.getLegalHoldResource().getLegalHold(legalHold.getId());
        LegalHoldParticipation participation = new LegalHoldParticipation();
        participation.setLegalHoldId(legalHold.getId());
        participation.setUserId(custodian.getId());
        participation.setRole(LegalHoldRole.CUSTODIAN);
        // The custodian takes part in the hold before the notice is issued to them.
        scheduler.getSchedulerConfigurationDao().addLegalHoldParticipation(participation);
        issued = scheduler.getNoticeUtils().buildNoticeEvent(new SystemBearerUser(), holdNotice, custodian.getId());
        // Issuing sends the first mail; waiting for it here keeps the later counts of 2 and 3
        // exact.
        assertTrue(mail.waitForIncomingEmail(15_000, 1));
    }

    @AfterEach
    void stopMail() {
        mail.stop();
    }

    /**
     * Fails if no stored template has this type.
     */
    private String template(NoticeType type) {
        return scheduler.getSchedulerConfigurationDao().getNoticeTemplates().stream()
                .filter(template -> template.getType() == type).findFirst().orElseThrow().getId();
    }

    /** The checks every notice event endpoint makes first (the event belongs to the notice, of a hold; enabled where asked). */
    private Response verify(NoticeEvent noticeEvent, boolean allowDisabled) throws Exception {
        // A null answer means the checks passed; a Response is the refusal an endpoint would
        // return. With allowDisabled true, a disabled event is let through.
        Method verifyNoticeEvent = NoticeResource.class.getDeclaredMethod("verifyNoticeEvent", String.class, String.class, NoticeEvent.class, boolean.class);
        verifyNoticeEvent.setAccessible(true);
        return (Response) verifyNoticeEvent.invoke(scheduler.getNoticeResource(), holdNotice.getId(), noticeEvent.getId(), noticeEvent, allowDisabled);
    }

    @Test
    void custodianCommentsAndRespondsAndBothAreReadBack() throws Exception {
        NoticeResource notices = scheduler.getNoticeResource();
        BearerUser user = new LoginLinkBearerUser(custodian); // as the custodian's notice link signs in

        // POST /notices/{id}/events/{eventId}/comments after its checks, a regular comment of the custodian
        NoticeComment comment = new NoticeComment();
        comment.setType(CommentType.REGULAR);
        comment.setMessage("I keep the files on my laptop.");
        NoticeEvent noticeEvent = scheduler.getSchedulerConfigurationDao().getNoticeEvent(issued.getId());
        // Comments pass allowDisabled true, so they are allowed even on a closed event.
        assertNull(verify(noticeEvent, true));
        Notice noticeModel = notices.getNotice(holdNotice.getId());
        assertTrue(noticeModel.getEnabled() && noticeEvent.getEnabled());
        java.util.Set<Permission> permissions = scheduler.getSecurityPolicyUtil().setUserPermissions(user, noticeEvent).getUserPermissions();
        assertTrue(permissions.contains(Permission.RESPOND));
        comment.setId(UidUtils.getRandom());
        // One timestamp serves as the comment's created date and the event's viewed and commented
        // dates.
        long now = System.currentTimeMillis();
        comment.setCreatedDate(now);
        comment.setNoticeEventId(noticeEvent.getId());
        comment.setUserId(user.getId());
        noticeEvent.setLastViewedDate(user.getId(), permissions, now);
        noticeEvent.setLastCommentedDate(now);
        noticeEvent.setLastCommentedUserId(user.getId());
        scheduler.getSchedulerConfigurationDao().updateNoticeEvent(noticeEvent);
        scheduler.getSchedulerConfigurationDao().addNoticeComment(comment);
        scheduler.getNoticeUtils().trackUpdatedNoticeEventUtilization(user, noticeModel, noticeEvent);
        // The hold has no administrators; only the custodian takes part in it.
        assertTrue(scheduler.getSchedulerConfigurationDao().getLegalHoldParticipations(legalHold.getId(), LegalHoldRole.ADMINISTRATOR).isEmpty());
        scheduler.getWebhookWorker().triggerEvent(Type.LEGAL_HOLD_NOTICE_CUSTODIAN_ADDED_COMMENT,
                scheduler.getSecurityPolicyUtil().setUserPermissions(user, comment), user.getName());

        // GET .../comments after its check: the stored comments the user may view
        List<NoticeComment> stored = scheduler.getSchedulerConfigurationDao().getNoticeComments(noticeEvent.getId());
        assertEquals(1, stored.size());
        NoticeComment readBack = scheduler.getSecurityPolicyUtil().setUserPermissions(user, stored.get(0));
        assertTrue(readBack.canView());
        assertEquals("I keep the files on my laptop.", readBack.getMessage());

        // POST .../response?submit=true after its checks: the custodian's survey values, the event closed
        Map<String, String> values = Map.of("acknowledged", "true", "locations", "laptop");
        // Read again from the store, so the response works on the event as the comment left it.
        noticeEvent = scheduler.getSchedulerConfigurationDao().getNoticeEvent(issued.getId());
        // A response passes allowDisabled false, so the event must still be enabled.
        assertNull(verify(noticeEvent, false));
        permissions = scheduler.getSecurityPolicyUtil().setUserPermissions(user, noticeEvent).getUserPermissions();
        assertTrue(permissions.contains(Permission.RESPOND));
        assertNull(noticeEvent.getLastRespondedDate());
        scheduler.getLegalHoldUtils().handleCustodianTriggerConfiguration(legalHold, JobTriggerType.ON_CUSTODIAN_RESPONSE, null, noticeModel, noticeEvent, values);
        // Disabled once answered; a later check with allowDisabled false would refuse it.
        noticeEvent.setEnabled(false);
        now = System.currentTimeMillis();
        noticeEvent.setLastRespondedDate(now);
        noticeEvent.setLastViewedDate(user.getId(), permissions, now);
        noticeEvent.setRespondedDate(now);
        scheduler.getNoticeUtils().trackUpdatedNoticeEventUtilization(user, noticeModel, noticeEvent);
        noticeEvent.setSurveyFormValues(values);
        // A single update stores the survey values together with the response dates.
        scheduler.getSchedulerConfigurationDao().updateNoticeEvent(noticeEvent);
        assertNotNull(notices.buildUserNoticeModel(scheduler, user, noticeModel, noticeEvent));

        NoticeEvent answered = scheduler.getSchedulerConfigurationDao().getNoticeEvent(issued.getId());
        assertEquals(values, answered.getSurveyFormValues());
        assertEquals(now, answered.getRespondedDate());
        assertFalse(answered.getEnabled());
        // The comment's date survives the response update, because the response started from the
        // event as stored after the comment.
        assertNotNull(answered.getLastCommentedDate());
    }

    /**
     * A reminder or escalation as the reminder worker sends it behind its LEGAL_HOLD check: the
     * follow-up notice's event, linked to the unanswered one, whose date of it is set; its webhook,
     * job trigger and utilization.
     */
    private NoticeEvent followUp(NoticeEvent noticeEvent, Notice followUp, BiConsumer<NoticeEvent, Long> sentOn, Type type, JobTriggerType trigger) throws Exception {
        assertTrue(followUp.getEnabled());
        NoticeEvent followUpEvent = scheduler.getNoticeUtils().buildNoticeEvent(new SystemBearerUser(), followUp, noticeEvent.getUserId());
        // The follow-up is linked to the unanswered event and stored before the parent event
        // changes.
        followUpEvent.setParentId(noticeEvent.getId());
        scheduler.getSchedulerConfigurationDao().updateNoticeEvent(followUpEvent);
        // The parent's reminded or escalated date is set to the follow-up's sent date, which the
        // escalation check compares after a reload.
        sentOn.accept(noticeEvent, followUpEvent.getSentDate());
        scheduler.getSchedulerConfigurationDao().updateNoticeEvent(noticeEvent);
        scheduler.getWebhookWorker().triggerEvent(type, scheduler.getNoticeResource().buildUserNoticeModel(scheduler, new SystemBearerUser(), followUp, followUpEvent));
        scheduler.getLegalHoldUtils().handleCustodianTriggerConfiguration(legalHold, trigger, null, followUp, noticeEvent, null);
        scheduler.getNoticeUtils().trackUpdatedNoticeEventUtilization(new SystemBearerUser(), holdNotice, noticeEvent);
        scheduler.getNoticeUtils().trackIssuedNoticeEventUtilization(new SystemBearerUser(), followUp, followUpEvent);
        return followUpEvent;
    }

    @Test
    void anUnansweredNoticeIsRemindedWhenDueAndEscalatedPastItsDeadline() throws Exception {
        NoticeResource notices = scheduler.getNoticeResource();
        NoticeConfiguration configuration = notices.getNotice(holdNotice.getId()).getConfiguration();

        // sent two days ago: handleNoticeRemindersAndEscalations, behind its LEGAL_HOLD check, reminds
        issued.setSentDate(System.currentTimeMillis() - 2 * DAY);
        scheduler.getSchedulerConfigurationDao().updateNoticeEvent(issued);
        // The hold notice has only this one event.
        NoticeEvent noticeEvent = scheduler.getSchedulerConfigurationDao().getNoticeNoticeEvents(holdNotice.getId()).get(0);
        assertTrue(System.currentTimeMillis() < configuration.getRespondByMillis(noticeEvent.getSentDate()));
        followUp(noticeEvent, notices.getNotice(configuration.getReminderNoticeId()), NoticeEvent::setLastRemindedDate,
                Type.LEGAL_HOLD_NOTICE_REMINDER, JobTriggerType.ON_CUSTODIAN_REMINDER);
        // The second message, since the first was the issued notice.
        assertTrue(mail.waitForIncomingEmail(15_000, 2));
        assertEquals("Reminder: Legal Hold Notice: Doe v. Roe", mail.getReceivedMessages()[1].getSubject());
        assertEquals("cy.ward@example.test", mail.getReceivedMessages()[1].getAllRecipients()[0].toString());

        // past the respond-by day it escalates instead
        noticeEvent.setSentDate(System.currentTimeMillis() - 11 * DAY);
        scheduler.getSchedulerConfigurationDao().updateNoticeEvent(noticeEvent);
        assertTrue(System.currentTimeMillis() > configuration.getRespondByMillis(noticeEvent.getSentDate()));
        assertNull(noticeEvent.getEscalatedDate());
        NoticeEvent escalationEvent = followUp(noticeEvent, notices.getNotice(configuration.getEscalateNoticeId()), NoticeEvent::setEscalatedDate,
                Type.LEGAL_HOLD_NOTICE_ESCALATION, JobTriggerType.ON_CUSTODIAN_ESCALATION);
        assertTrue(mail.waitForIncomingEmail(15_000, 3));
        assertEquals("Escalation: Legal Hold Notice: Doe v. Roe", mail.getReceivedMessages()[2].getSubject());
        NoticeEvent escalated = scheduler.getSchedulerConfigurationDao().getNoticeEvent(noticeEvent.getId());
        // The parent's escalated date must equal the escalation event's sent date.
        assertEquals(escalationEvent.getSentDate(), escalated.getEscalatedDate());
        assertEquals(noticeEvent.getId(), scheduler.getSchedulerConfigurationDao().getNoticeEvent(escalationEvent.getId()).getParentId());
    }
}
