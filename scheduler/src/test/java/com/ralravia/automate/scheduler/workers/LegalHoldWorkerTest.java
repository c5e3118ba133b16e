package com.ralravia.automate.scheduler.workers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.ralravia.automate.dropwizard.utils.security.bearer.BearerUser;
import com.ralravia.automate.scheduler.RunningScheduler;
import com.ralravia.automate.scheduler.SchedulerApplication;
import com.ralravia.automate.utils.general.SerializationUtils;
import com.ralravia.automate.utils.general.UidUtils;
import com.ralravia.automate.utils.models.api.legalhold.LegalHold;
import com.ralravia.automate.utils.models.api.legalhold.LegalHoldParticipation;
import com.ralravia.automate.utils.models.api.legalhold.LegalHoldRole;
import com.ralravia.automate.utils.models.api.legalhold.LegalHoldState;
import com.ralravia.automate.utils.models.api.notice.Notice;
import com.ralravia.automate.utils.models.api.notice.NoticeConfiguration;
import com.ralravia.automate.utils.models.api.notice.NoticeTemplate;
import com.ralravia.automate.utils.models.api.notice.NoticeType;
import com.ralravia.automate.utils.models.api.thirdparty.SmtpService;
import com.ralravia.automate.utils.models.api.user.UserAccount;

import jakarta.mail.internet.MimeMessage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

class LegalHoldWorkerTest {

    @Test
    void issuingAHoldMailsEachCustodianTheNoticeFilledFromItsTemplate() throws Exception {
        // Port 0 binds a free port, which saveMailService reads back below.
        GreenMail mail = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
        mail.start();
        try {
            SchedulerApplication application = RunningScheduler.application();
            BearerUser admin = RunningScheduler.admin();
            SmtpService smtp = RunningScheduler.saveMailService(mail.getSmtp().getPort());

            // the directory users are the hold's custodians
            List<LegalHoldParticipation> custodians = new ArrayList<>();
            // One random id is shared by the hold and its participations, which are stored before
            // the hold itself.
            String legalHoldId = UidUtils.getRandom();
            for (UserAccount account : RunningScheduler.saveDirectoryUsers("Ann Lee", "Bo Chan")) {
                LegalHoldParticipation participation = new LegalHoldParticipation();
                participation.setLegalHoldId(legalHoldId);
                participation.setUserId(account.getId());
                participation.setRole(LegalHoldRole.CUSTODIAN);
                application.getSchedulerConfigurationDao().addLegalHoldParticipation(participation);
                custodians.add(participation);
            }

            LegalHold legalHold = new LegalHold();
            legalHold.setId(legalHoldId);
            legalHold.setName("Acme v. Widget");
            legalHold.setState(LegalHoldState.ACTIVE);
            legalHold.setSmtpServerId(smtp.getId());
            legalHold.setCreatedByUserId(admin.getId());
            // The first stored template of type HOLD. The test fails if there is none.
            NoticeTemplate holdTemplate = application.getSchedulerConfigurationDao().getNoticeTemplates().stream()
                    .filter(template -> template.getType() == NoticeType.HOLD).findFirst().orElseThrow();
            // as a hold submission carries it
            NoticeConfiguration holdConfiguration = SerializationUtils.fromJson("{\"enabled\":true,\"noticeType\":\"HOLD\",\"noticeTemplateId\":\""
                    + holdTemplate.getId() + "\"}", NoticeConfiguration.class);
            legalHold.setHoldNoticeConfiguration(holdConfiguration);
            legalHold.setSurveyNoticeConfigurations(new LinkedHashMap<>());
            legalHold.setParameters(new HashMap<>());
            // Defaults are filled in and the hold is normalized before it is stored.
            legalHold.setDefaults();
            legalHold.normalize();
            // Builds the notice from the template. Its subject is expected to be the template's
            // subject, unchanged.
            Notice holdNotice = application.getNoticeUtils().buildOrUpdateNotices(legalHoldId, holdConfiguration);
            assertEquals(holdTemplate.getSubject(), holdNotice.getSubject());
            application.getSchedulerConfigurationDao().addLegalHold(legalHold);
            // The resource reloads holds from the store. The hold is then read back from it, so
            // the worker gets the resource's copy.
            application.getLegalHoldResource().initializeLegalHoldsFromStore();
            legalHold = application.getLegalHoldResource().getLegalHold(legalHoldId);

            new LegalHoldWorker(application).submitIssueHoldsTask(admin, "127.0.0.1", legalHold, custodians);

            // Waits up to 15000 ms for two messages, one per custodian.
            assertTrue(mail.waitForIncomingEmail(15_000, 2));
            MimeMessage[] messages = mail.getReceivedMessages();
            // Arrival order is not fixed, so recipients are compared as a set.
            Set<String> recipients = Set.of(messages[0].getAllRecipients()[0].toString(), messages[1].getAllRecipients()[0].toString());
            assertEquals(Set.of("ann.lee@example.test", "bo.chan@example.test"), recipients);
            // Only the first message's subject and body are checked. The hold name is filled into
            // the subject.
            assertEquals("Legal Hold Notice: Acme v. Widget", messages[0].getSubject());
            assertTrue(GreenMailUtil.getBody(messages[0]).contains("legalHold"), GreenMailUtil.getBody(messages[0]));
        } finally {
            // Stopped in finally, so the SMTP server does not outlive a failed test.
            mail.stop();
        }
    }
}
