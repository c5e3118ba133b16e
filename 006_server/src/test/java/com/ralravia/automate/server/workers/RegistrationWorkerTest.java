package com.ralravia.automate.server.workers;

import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;

import com.ralravia.automate.scheduler.SchedulerApplication;
import com.ralravia.automate.scheduler.SchedulerConfiguration;
import com.ralravia.automate.server.ServerApplication;
import com.ralravia.automate.server.ServerConfiguration;

import io.dropwizard.testing.DropwizardTestSupport;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.slf4j.LoggerFactory;

/**
 * The Server's registration against a Scheduler started in the same process: it signs in on
 * /v1/users/internalCode with a code made from the shared API secret, then asks to register
 * itself into the resource pool. The Scheduler holds no product licence, so it refuses the
 * registration and lists no server.
 */
class RegistrationWorkerTest {

    @Test
    void signsInWithTheSharedSecretAndTheSchedulerWithoutALicenceRefusesTheRegistration(@TempDir Path dir) throws Exception {
        Path schedulerYml = Files.writeString(dir.resolve("scheduler.yml"), String.join("\n",
                "role: SCHEDULER",
                "sqliteStoresPath: " + dir.resolve("stores"),
                "apiSecret: test-secret",
                "enableCentralizedLogging: false",
                "server: {type: simple, applicationContextPath: /, connector: {type: http, bindHost: 127.0.0.1, port: 0}}"));
        DropwizardTestSupport<SchedulerConfiguration> scheduler = new DropwizardTestSupport<>(SchedulerApplication.class, schedulerYml.toString());
        scheduler.before();
        try {
            Path serverYml = Files.writeString(dir.resolve("server.yml"), String.join("\n",
                    "apiSecret: test-secret",
                    "serverInstanceId: server-registration-test",
                    "engineServerConfigurationStore: {driverClass: org.sqlite.JDBC, url: 'jdbc:sqlite:" + dir.resolve("configuration.db") + "'}",
                    "jobFilesDirectory: " + dir.resolve("files"),
                    "autoRegistrationServerName: Test Server",
                    "autoRegistrationServerUrl: http://127.0.0.1:1",
                    "autoRegistrationSchedulerUrl: http://127.0.0.1:" + scheduler.getLocalPort(),
                    "autoRegistrationSchedulerResourcePoolId: 1000b196-09b3-4c2a-8b85-38863cf04aec",
                    "autoRegistrationRoles: [MAIN]",
                    "registrationBootstrapDelay: 3600000",
                    "server: {applicationConnectors: [{type: http, bindHost: 127.0.0.1, port: 0}], adminConnectors: [{type: http, bindHost: 127.0.0.1, port: 0}]}"));
            DropwizardTestSupport<ServerConfiguration> server = new DropwizardTestSupport<>(ServerApplication.class, serverYml.toString());
            server.before();
            ListAppender<ILoggingEvent> log = new ListAppender<>();
            log.start();
            ((Logger) LoggerFactory.getLogger(RegistrationWorker.class)).addAppender(log);
            try {
                server.<ServerApplication>getApplication().getRegistrationWorker().run();

                List<String> messages = log.list.stream().map(ILoggingEvent::getFormattedMessage).collect(Collectors.toList());
                assertTrue(messages.contains("Successfully authenticated to Scheduler as API_USER"), messages.toString());
                assertTrue(messages.stream().anyMatch(m -> m.contains("/selfRegistration responded with HTTP/403") && m.endsWith("No licence found")), messages.toString());
                assertTrue(scheduler.<SchedulerApplication>getApplication().getServerResource().getServerWorkers().isEmpty());
            } finally {
                server.after();
            }
        } finally {
            scheduler.after();
        }
    }
}
