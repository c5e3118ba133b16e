package com.ralravia.automate.scheduler.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.ralravia.automate.scheduler.RunningScheduler;
import com.ralravia.automate.scheduler.SchedulerApplication;
import com.ralravia.automate.scheduler.SchedulerConfiguration;
import com.ralravia.automate.utils.models.api.notificationrule.EmailNotificationRule;
import com.ralravia.automate.utils.models.api.notificationrule.NotificationRule;
import com.ralravia.automate.utils.models.internal.executionprofile.ExecutionProfileModel;
import com.ralravia.automate.utils.models.internal.job.JobDetailsModel;
import com.ralravia.automate.utils.models.internal.job.JobEvent;
import com.ralravia.automate.utils.models.internal.job.JobModel;

import jakarta.mail.internet.MimeMessage;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

import javax.ws.rs.core.Response;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class NotificationsHandlerTest {

    GreenMail mail;

    /**
     * A new SMTP server for each test, so messages sent in one test are never counted by another.
     */
    @BeforeEach
    void startMail() {
        // Port 0 lets GreenMail bind a free port. mailRule reads the bound port back through
        // getSmtp().getPort().
        mail = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
        mail.start();
    }

    @AfterEach
    void stopMail() {
        mail.stop();
    }

    /** A plain-text rule mailing the job's submitter through a mail service to this test's GreenMail. */
    private EmailNotificationRule mailRule(String name) throws Exception {
        EmailNotificationRule rule = new EmailNotificationRule();
        rule.setName(name);
        rule.setSmtpServiceId(RunningScheduler.saveMailService(mail.getSmtp().getPort()).getId());
        // A placeholder filled from the job. The first test expects the submitter's address as the
        // recipient.
        rule.setTo("{job_submitted_by}");
        rule.setCc("");
        rule.setHtmlFormat(false);
        return rule;
    }

    @Test
    void ruleOnAJobEventEmailsThroughTheSmtpService() throws Exception {
        SchedulerApplication application = RunningScheduler.application();
        EmailNotificationRule rule = mailRule("Job queued mail");
        // Only JOB_QUEUED triggers the rule, and that is the same event fired at the end of the
        // test.
        rule.setTriggers(new java.util.TreeSet<>(Set.of(JobEvent.JOB_QUEUED)));
        Response added = application.getNotificationRuleResource().addNotificationRule(RunningScheduler.admin(), rule);
        assertEquals(200, added.getStatus());
        String ruleId = ((NotificationRule) added.getEntity()).getId();

        ExecutionProfileModel profile = application.getExecutionProfileResource().getExecutionProfile(SchedulerConfiguration.DEFAULT_EXECUTION_PROFILE_ID);
        // The rule is reached through the execution profile, so the default profile lists it and
        // the job names that profile.
        profile.setNotificationRuleIds(new ArrayList<>(List.of(ruleId)));
        application.getExecutionProfileResource().updateExecutionProfileInternal(profile);

        JobDetailsModel job = new JobDetailsModel();
        job.setSettings(new JobModel());
        job.setOperations(new ArrayList<>());
        job.getSettings().setName("Ingest custodian mail");
        job.getSettings().setSubmittedBy("jane@example.test");
        job.getSettings().setExecutionProfileId(profile.getId());
        application.getNotificationsHandler().triggerNotificationEvent(job, JobEvent.JOB_QUEUED);

        // Waits up to 10000 ms for one message.
        assertTrue(mail.waitForIncomingEmail(10_000, 1));
        MimeMessage message = mail.getReceivedMessages()[0];
        assertEquals("jane@example.test", message.getAllRecipients()[0].toString());
        // Only the " - <job name>" ending is fixed; the part before it is not checked.
        assertTrue(message.getSubject().endsWith(" - Ingest custodian mail"), message.getSubject());
        assertTrue(GreenMailUtil.getBody(message).contains("jane@example.test"));
    }

    @Test
    void testOfARuleConfirmsItsToAndCcWithoutAPlaceholder() throws Exception {
        // a saved rule, tested again
        EmailNotificationRule rule = mailRule("Tested mail");
        rule.setId("tested-mail-rule");
        NotificationsHandler handler = RunningScheduler.application().getNotificationsHandler();
        // The To placeholder is filled with the submitter argument, and the reply names that
        // address.
        assertEquals("Notification sent to jane@example.test", handler.testNotificationRule(rule, new LinkedHashMap<>(), "jane@example.test"));
        rule.setCc("legal@example.test");
        // Cc addresses follow the To address, joined with ", ".
        assertEquals("Notification sent to jane@example.test, legal@example.test",
                handler.testNotificationRule(rule, new LinkedHashMap<>(), "jane@example.test"));
    }
}
