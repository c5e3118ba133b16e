package com.ralravia.automate.server.workers;

import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;

import com.ralravia.automate.scheduler.SchedulerApplication;
import com.ralravia.automate.scheduler.SchedulerConfiguration;
import com.ralravia.automate.server.ServerApplication;
import com.ralravia.automate.server.ServerConfiguration;

import io.dropwizard.testing.ConfigOverride;
import io.dropwizard.testing.DropwizardTestSupport;

import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.CleanupMode;
import org.junit.jupiter.api.io.TempDir;
import org.slf4j.LoggerFactory;

/**
 * The Server's registration against a Scheduler started in the same process, both from the ymls
 * they ship (their own ports and stores aside): the Server signs in on
 * /v1/users/internalCode with a code made from the shared API secret, then asks to register
 * itself into the resource pool. The Scheduler holds no product licence, so it refuses the
 * registration and lists no server.
 */
class RegistrationWorkerTest {

    @Test
    void signsInWithTheSharedSecretAndTheSchedulerWithoutALicenceRefusesTheRegistration(
            // Left in place: the stores' background writers may still touch their files as the apps stop.
            @TempDir(cleanup = CleanupMode.NEVER) Path dir) throws Exception {
        // The path is relative to the server module. Port 0 on the Scheduler's single connector
        // lets the OS pick one. Centralized logging is turned off.
        DropwizardTestSupport<SchedulerConfiguration> scheduler = new DropwizardTestSupport<>(SchedulerApplication.class,
                "../scheduler/scheduler.yml", "scheduler",
                ConfigOverride.config("scheduler", "sqliteStoresPath", dir.resolve("stores").toString()),
                ConfigOverride.config("scheduler", "enableCentralizedLogging", "false"),
                ConfigOverride.config("scheduler", "server.connector.port", "0"));
        // The Scheduler must be up first, because the Server's autoRegistrationSchedulerUrl is
        // built from its bound port.
        scheduler.before();
        try {
            // A registrationBootstrapDelay of one hour keeps the worker from running on its own.
            // The test calls run() directly so that the logged lines are all captured.
            DropwizardTestSupport<ServerConfiguration> server = new DropwizardTestSupport<>(ServerApplication.class,
                    "server.yml", "server",
                    ConfigOverride.config("server", "engineServerConfigurationStore.driverClass", "org.sqlite.JDBC"),
                    ConfigOverride.config("server", "engineServerConfigurationStore.url", "jdbc:sqlite:" + dir.resolve("configuration.db")),
                    ConfigOverride.config("server", "jobFilesDirectory", dir.resolve("files").toString()),
                    ConfigOverride.config("server", "autoRegistrationSchedulerUrl", "http://127.0.0.1:" + scheduler.getLocalPort()),
                    ConfigOverride.config("server", "registrationBootstrapDelay", "3600000"),
                    ConfigOverride.config("server", "server.applicationConnectors[0].port", "0"),
                    ConfigOverride.config("server", "server.adminConnectors[0].port", "0"));
            server.before();
            // The cast to the Logback Logger is needed because the SLF4J interface has no
            // addAppender.
            ListAppender<ILoggingEvent> log = new ListAppender<>();
            log.start();
            ((Logger) LoggerFactory.getLogger(RegistrationWorker.class)).addAppender(log);
            try {
                // This runs synchronously on the test thread, so the appender holds every line
                // once it returns.
                server.<ServerApplication>getApplication().getRegistrationWorker().run();

                List<String> messages = log.list.stream().map(ILoggingEvent::getFormattedMessage).collect(Collectors.toList());
                assertTrue(messages.contains("Successfully authenticated to Scheduler as API_USER"), messages.toString());
                assertTrue(messages.stream().anyMatch(m -> m.contains("/selfRegistration responded with HTTP/403") && m.endsWith("No licence found")), messages.toString());
                assertTrue(scheduler.<SchedulerApplication>getApplication().getServerResource().getServerWorkers().isEmpty());
            } finally {
                // The nested finally stops the Server before the Scheduler it registers with.
                server.after();
            }
        } finally {
            scheduler.after();
        }
    }
}
