package com.ralravia.automate.scheduler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralravia.automate.scheduler.security.bearer.SystemBearerUser;
import com.ralravia.automate.scheduler.utils.NoticeHtmlBuilder;
import com.ralravia.automate.utils.models.api.legalhold.LegalHold;
import com.ralravia.automate.utils.models.api.legalhold.LegalHoldExportOptions;
import com.ralravia.automate.utils.models.api.legalhold.LegalHoldState;
import com.ralravia.automate.utils.models.api.notice.CommentType;
import com.ralravia.automate.utils.models.api.notice.Notice;
import com.ralravia.automate.utils.models.api.notice.NoticeConfiguration;
import com.ralravia.automate.utils.models.api.notice.NoticeComment;
import com.ralravia.automate.utils.models.api.notice.NoticeEvent;
import com.ralravia.automate.utils.models.api.user.UserAccount;
import com.ralravia.automate.utils.models.api.user.UserAccountPlatform;

import io.dropwizard.testing.ConfigOverride;
import io.dropwizard.testing.DropwizardTestSupport;
import io.dropwizard.testing.junit5.DropwizardAppExtension;
import io.dropwizard.testing.junit5.DropwizardExtensionsSupport;

import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import javax.ws.rs.client.Entity;
import javax.ws.rs.client.Invocation;
import javax.ws.rs.core.Response;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.io.CleanupMode;
import org.junit.jupiter.api.io.TempDir;

/**
 * The Scheduler started from its shipped scheduler.yml, with its stores in a new folder.
 */
@ExtendWith(DropwizardExtensionsSupport.class)
class SchedulerApplicationTest {

    // Left in place: the stores' background writers may still touch their files as the app stops.
    @TempDir(cleanup = CleanupMode.NEVER)
    static Path stores;

    // The stores folder is read when the application starts, after the folder is made.
    static final DropwizardAppExtension<SchedulerConfiguration> APP = new DropwizardAppExtension<>(
            SchedulerApplication.class, "scheduler.yml",
            ConfigOverride.config("sqliteStoresPath", () -> stores.toString()),
            ConfigOverride.config("server.connector.port", "0"));

    /**
     * With a null token, the Authorization header is removed rather than sent empty.
     */
    private Invocation.Builder request(String path, String token) {
        return APP.client().target("http://127.0.0.1:" + APP.getLocalPort() + "/api" + path).request()
                .header("Authorization", token == null ? null : "Bearer " + token);
    }

    /**
     * Returns the raw response so that a refused sign-in can be checked by its status.
     */
    private Response signIn(String password) {
        return request("/v1/users/password", null)
                .post(Entity.json(Map.of("username", "admin", "password", password, "scope", "Internal")));
    }

    @Test
    void configuredCredentialSignsInAndProductEndpointsAnswerWithTheLicenceRefusal() {
        // A new store holds seven notice templates and only the Default Profile.
        assertEquals(7, APP.<SchedulerApplication>getApplication().getSchedulerConfigurationDao().getNoticeTemplates().size());
        assertEquals(List.of("Default Profile"), APP.<SchedulerApplication>getApplication().getSchedulerConfigurationDao().getExecutionProfiles()
                .stream().map(profile -> profile.getName()).toList());
        assertEquals(401, signIn("wrong").getStatus());

        String token = (String) signIn("admin").readEntity(Map.class).get("token");
        // Features answer without a licence, which shows the token works before the licensed
        // endpoints are tried.
        assertEquals(200, request("/v1/users/features", token).get().getStatus());

        Response clients = request("/v1/scheduler/client/list", token).get();
        // The refusal comes from the licence check, not from sign-in: the status is 403, not 401,
        // and the body names the missing licence.
        assertEquals(403, clients.getStatus());
        assertTrue(clients.readEntity(String.class).contains("No licence found"));

        // Deleting /v1/users signs this token out, so the same token is refused right after.
        assertEquals(204, request("/v1/users", token).delete().getStatus());
        assertEquals(401, request("/v1/users/features", token).get().getStatus());
    }

    @Test
    void signedRequestInTheProxyRoleIsPassedOnToTheScheduler() throws Exception {
        String token = (String) signIn("admin").readEntity(Map.class).get("token");
        // A second application in the PROXY role, on the same stores folder, forwarding to APP's
        // port.
        DropwizardTestSupport<SchedulerConfiguration> proxy = new DropwizardTestSupport<>(SchedulerApplication.class, "scheduler.yml",
                ConfigOverride.config("role", "PROXY"), ConfigOverride.config("server.connector.port", "0"),
                ConfigOverride.config("sqliteStoresPath", stores.toString()),
                ConfigOverride.config("proxy.baseUrl", "http://127.0.0.1:" + APP.getLocalPort()));
        proxy.before();
        try {
            String proxied = "http://127.0.0.1:" + proxy.getLocalPort() + "/api/v1/version/automate";
            // it passes requests on once it has signed in to the Scheduler (until then 500 schedulerNotAccessible)
            for (int tries = 0; tries < 100 && APP.client().target(proxied).request().get().getStatus() == 500; tries++) {
                Thread.sleep(100);
            }
            Response version = APP.client().target(proxied).request().header("Authorization", "Bearer " + token).get();
            assertEquals(200, version.getStatus());
            // The body that comes through the proxy must match the one the Scheduler gives
            // directly.
            assertEquals(request("/v1/version/automate", token).get(String.class), version.readEntity(String.class));
        } finally {
            // Stopped in finally so that a failed assertion still stops the proxy's server.
            proxy.after();
            // the proxy made itself the instance; the Scheduler is made it again
            Field instance = SchedulerApplication.class.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, APP.getApplication());
        }
    }

    @Test
    void madeUpLicenceFileIsRefusedForItsSignature() {
        String token = (String) signIn("admin").readEntity(Map.class).get("token");
        // The file is shaped like a licence, with a made-up signature, so the refusal is expected
        // to name the signature.
        String licence = "<licence><id>made-up</id><startDate>2026-01-01T00:00:00Z</startDate>"
                + "<endDate>2099-01-01T00:00:00Z</endDate><software>SCHEDULER_STANDARD</software>"
                + "<sysId>any</sysId><signature>0badc0de</signature>"
                + "<licenseInfo>{\"id\":\"made-up\",\"enabled\":true,\"signatureV2\":\"0badc0de\"}</licenseInfo></licence>";
        Response response = request("/v1/scheduler/resources/automateLicense/file", token)
                .put(Entity.json(Map.of("contents", licence)));
        String answer = response.readEntity(String.class);
        // The body is passed as the message, so a failure shows what the server answered.
        assertEquals(400, response.getStatus(), answer);
        assertTrue(answer.contains("automateLicenceError") && answer.toLowerCase().contains("signature"), answer);
        // After the refusal, licensed endpoints still answer 403.
        assertEquals(403, request("/v1/scheduler/client/list", token).get().getStatus());
    }

    @Test
    void platformApplicationImagesAnswer() {
        // These images answer without a token.
        Response automate = request("/v1/platform/application/NUIX_AUTOMATE", null).get();
        assertEquals(200, automate.getStatus());
        assertEquals("image/svg+xml", automate.getMediaType().toString());
        assertTrue(automate.readEntity(String.class).startsWith("<svg"));
        assertEquals(200, request("/v1/platform/application/NUIX_NLP", null).get().getStatus());
    }

    @Test
    void exportedNoticeReadsAsWrittenWithACommentAndItsUserIcon() throws Exception {
        SchedulerApplication application = APP.getApplication();
        UserAccount admin = new UserAccount();
        admin.setId("user-1");
        admin.setName("jane");
        admin.setPlatform(UserAccountPlatform.LDAP);
        // The user is stored and loaded so that the comment's user id can be found when the
        // comment is printed.
        application.getUsersDao().addUser(admin);
        application.getUserServiceResource().initializeUsersFromStore();

        LegalHold legalHold = new LegalHold();
        legalHold.setId("hold-1");
        // The names and texts carry & and < > to check escaping. text() must read them back
        // exactly as written, and no "&amp;amp;" may appear, which would show double escaping.
        legalHold.setName("Smith & Sons <2026>");
        legalHold.setDefaults();
        legalHold.setState(LegalHoldState.DRAFT);
        application.getSchedulerConfigurationDao().addLegalHold(legalHold);
        application.getLegalHoldResource().initializeLegalHoldsFromStore();

        Notice notice = new Notice("hold-1", application.getSchedulerConfigurationDao().getNoticeTemplates().get(0), new NoticeConfiguration());
        notice.setSubject("Keep A & B <intact>");
        NoticeEvent noticeEvent = new NoticeEvent(notice.getId(), admin.getId());
        // A sent date of 0 is the epoch; only a fixed value is needed.
        noticeEvent.setSentDate(0L);
        NoticeComment comment = new NoticeComment();
        comment.setId("comment-1");
        comment.setNoticeEventId(noticeEvent.getId());
        comment.setUserId(admin.getId());
        comment.setType(CommentType.REGULAR);
        comment.setMessage("Tom & <Jerry>");
        comment.setCreatedDate(0L);
        application.getSchedulerConfigurationDao().addNoticeComment(comment);

        LegalHoldExportOptions options = new LegalHoldExportOptions();
        // Icons are included so that the comment container is expected to hold an svg.
        options.setIncludeIcons(true);
        options.setIncludeComments(true);
        NoticeHtmlBuilder builder = new NoticeHtmlBuilder(application, new SystemBearerUser(admin.getName()), options);
        builder.imprintNotice(notice);
        Document html = Jsoup.parse(builder.printNoticeEvent(noticeEvent));

        assertEquals("Keep A & B <intact>", html.getElementById("userNoticeSubjectValue").text());
        assertEquals("Smith & Sons <2026>", html.getElementById("userNoticeLegalHoldNameValue").text());
        assertTrue(html.getElementById("userNoticeCommentContainer").text().contains("Tom & <Jerry>"));
        assertNotNull(html.getElementById("userNoticeCommentContainer").getElementsByTag("svg").first());
        assertFalse(html.outerHtml().contains("&amp;amp;"));
    }
}
