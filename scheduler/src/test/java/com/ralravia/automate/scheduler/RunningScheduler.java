package com.ralravia.automate.scheduler;

import com.ralravia.automate.dropwizard.utils.security.bearer.BearerUser;
import com.ralravia.automate.scheduler.utils.DatasetUtils;
import com.ralravia.automate.utils.general.FormattingUtils;
import com.ralravia.automate.utils.general.UidUtils;
import com.ralravia.automate.utils.logging.LogHandler;
import com.ralravia.automate.utils.models.api.client.Matter;
import com.ralravia.automate.utils.models.api.thirdparty.SmtpService;
import com.ralravia.automate.utils.models.api.thirdparty.ThirdPartyAuthenticationMethod;
import com.ralravia.automate.utils.models.api.thirdparty.ThirdPartyAuthenticationScope;
import com.ralravia.automate.utils.models.api.thirdparty.ThirdPartyService;
import com.ralravia.automate.utils.models.api.user.UserAccount;
import com.ralravia.automate.utils.models.api.user.UserAccountPlatform;
import com.ralravia.automate.utils.models.api.user.UserAccountState;
import com.ralravia.automate.utils.models.api.user.UserServiceType;
import com.ralravia.automate.utils.models.internal.user.LdapUserService;

import ch.qos.logback.classic.Logger;

import io.dropwizard.logging.LoggingUtil;
import io.dropwizard.testing.ConfigOverride;
import io.dropwizard.testing.DropwizardTestSupport;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.Invocation;

/**
 * One Scheduler per test JVM, started from its shipped scheduler.yml on port 0 with its stores made
 * in a new folder, as the program makes them; tests of the jobs behind the licence call into it.
 */
public final class RunningScheduler {

    /**
     * Made on the first call to application() and shared by every test class of the JVM; both
     * fields are written only under the class lock of application().
     */
    private static DropwizardTestSupport<SchedulerConfiguration> support;
    private static Client client;

    private RunningScheduler() {
    }

    /**
     * Starts the Scheduler on first use and, on every call, points the JVM-wide singletons back at
     * it. It is synchronized, so test classes running at once still start only one server.
     */
    public static synchronized SchedulerApplication application() throws Exception {
        if (support == null) {
            // This is a fresh folder for each JVM, so the stores begin empty. Nothing here deletes
            // it afterwards.
            String stores = Files.createTempDirectory("scheduler-stores").toString();
            support = new DropwizardTestSupport<>(SchedulerApplication.class, "scheduler.yml",
                    ConfigOverride.config("sqliteStoresPath", stores), ConfigOverride.config("server.connector.port", "0"));
            support.before();
            client = ClientBuilder.newClient();
            // The server is stopped at JVM exit rather than after a test class, because later
            // classes reuse it. The client is closed before the server stops.
            Runtime.getRuntime().addShutdownHook(new Thread(() -> {
                client.close();
                support.after();
            }));
        }
        // other tests of this JVM make applications of their own: each one makes itself the instance, the
        // JVM's one DatasetUtils serves the first of them, and each resets logging when it stops; so this
        // one is made the instance again, served by the DatasetUtils, and its logging joined again as its
        // run() joins it (its centralized logging appender and the LogHandler)
        SchedulerApplication scheduler = support.getApplication();
        // The field is static, hence the null receiver in set().
        Field instance = SchedulerApplication.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, scheduler);
        Field datasetUtilsApplication = DatasetUtils.class.getDeclaredField("schedulerApplication");
        datasetUtilsApplication.setAccessible(true);
        // Whichever application asked first made the one DatasetUtils; its application field is
        // overwritten with this one.
        datasetUtilsApplication.set(DatasetUtils.getDatasetUtils(scheduler), scheduler);
        Logger root = LoggingUtil.getLoggerContext().getLogger(Logger.ROOT_LOGGER_NAME);
        // The appenders are compared by identity. When another application has reset logging, the
        // root logger no longer holds this appender, so it is started and attached again.
        // Otherwise nothing is redone, so repeated calls add no duplicate appenders.
        if (root.getAppender("centralized-logging") != scheduler.getCentralizedLoggingAppender()) {
            scheduler.getCentralizedLoggingAppender().start();
            root.addAppender(scheduler.getCentralizedLoggingAppender());
            // The LogHandler is a JVM-wide singleton too, so it is configured for this
            // application, and given its component and id, again.
            LogHandler.getInstance().configureInstance(scheduler, scheduler.getConfiguration());
            LogHandler.getInstance().updateLogHandlerComponent();
            LogHandler.getInstance().setComponentId(scheduler.getInstanceId());
        }
        return scheduler;
    }

    /** A request to the running Scheduler's API at the path, with the bearer token when one is given. */
    public static Invocation.Builder request(String path, String token) throws Exception {
        // Called first so that support and client exist before they are read below.
        application();
        // With a null value, JAX-RS removes the header, so a request without a token carries no
        // Authorization header at all.
        return client.target("http://127.0.0.1:" + support.getLocalPort() + "/api" + path).request()
                .header("Authorization", token == null ? null : "Bearer " + token);
    }

    /** Signs the configured admin in with its password, as a user does, and returns its bearer token. */
    public static String adminToken() throws Exception {
        // This relies on the configuration holding admin with password admin. Because an entity
        // type is asked for, a refused sign-in throws instead of returning a map.
        Map<?, ?> answer = request("/v1/users/password", null)
                .post(Entity.json(Map.of("username", "admin", "password", "admin", "scope", "Internal")), Map.class);
        return (String) answer.get("token");
    }

    /**
     * Saves a third-party service with the calls that addThirdPartyService makes after its licence
     * check (normalised, validated, stored), then loads it as the program loads stored services.
     */
    public static <T extends ThirdPartyService> T saveService(T service) throws Exception {
        return saveService(application(), service);
    }

    /** The same, in the given Scheduler. */
    @SuppressWarnings("unchecked")
    public static <T extends ThirdPartyService> T saveService(SchedulerApplication scheduler, T service) throws Exception {
        // These steps follow the order of addThirdPartyService: normalize, then trim strings, then
        // validate, then give the service an id and store it.
        service.normalize();
        FormattingUtils.trimAllStrings(service);
        service.isValid(false);
        // A new random id on each call, so saving the same object twice makes two stored services.
        service.setId(UidUtils.getRandom());
        scheduler.getSchedulerConfigurationDao().addThirdPartyService(service);
        // The services are reloaded from the store so the resource holds the new one. The returned
        // object is the one the resource loaded.
        scheduler.getThirdPartyServiceResource().initializeThirdPartyServicesFromStore();
        // The unchecked cast holds as long as the loaded service has the class of the one saved.
        return (T) scheduler.getThirdPartyServiceResource().getThirdPartyService(service.getId());
    }

    /** A mail service to the SMTP server at the port of this machine, without TLS or sign-in, saved as above. */
    public static SmtpService saveMailService(int port) throws Exception {
        SmtpService smtp = new SmtpService();
        // The random suffix keeps names distinct across tests that share the one Scheduler.
        smtp.setName("Mail " + UidUtils.getRandom());
        smtp.setEnabled(true);
        smtp.setHost("127.0.0.1");
        smtp.setPort(port);
        smtp.setTls(false);
        smtp.setFrom("automate@example.test");
        smtp.setAuthenticationScope(ThirdPartyAuthenticationScope.SERVICE);
        smtp.setAuthenticationMethod(ThirdPartyAuthenticationMethod.NONE);
        return saveService(smtp);
    }

    /**
     * Active users of the names, of a new directory that does not synchronize them, so that they are
     * what its users store holds (mailed at first.last@example.test), loaded as the program loads them.
     */
    public static List<UserAccount> saveDirectoryUsers(String... names) throws Exception {
        SchedulerApplication scheduler = application();
        LdapUserService directory = new LdapUserService();
        directory.setId(UidUtils.getRandom());
        directory.setName("Directory " + directory.getId());
        directory.setUserServiceType(UserServiceType.LDAP);
        directory.setEnabled(true);
        directory.setSynchronizeUsers(false);
        directory.setLdapHost("127.0.0.1");
        directory.setLdapPort(389);
        directory.setSecureLdap(false);
        directory.setDefaults();
        scheduler.getSchedulerConfigurationDao().addUserService(directory);
        scheduler.getUserServiceResource().initializeUserServicesFromStore();
        List<UserAccount> accounts = new ArrayList<>();
        for (String name : names) {
            UserAccount account = new UserAccount();
            account.setId(UidUtils.getRandom());
            account.setUserServiceId(directory.getId());
            account.setPlatform(UserAccountPlatform.LDAP);
            account.setName(name);
            account.setEmail(name.replace(' ', '.').toLowerCase() + "@example.test");
            account.setUserAccountState(UserAccountState.ACTIVE);
            scheduler.getUsersDao().addUser(account);
            accounts.add(account);
        }
        // Users are loaded once, after all of them are stored. With no names, the directory is
        // still made and an empty list is returned.
        scheduler.getUserServiceResource().initializeUsersFromStore();
        return accounts;
    }

    /** A matter of a new client, as addClientInternal, the matter store and updateMatterInternal make them after their licence checks. */
    public static Matter saveMatter(String name) throws Exception {
        return saveMatter(application(), admin(), name);
    }

    /** The same, in the given Scheduler, by the user. */
    public static Matter saveMatter(SchedulerApplication scheduler, BearerUser user, String name) {
        // The name is fully qualified because the JAX-RS Client is imported under the same simple
        // name.
        com.ralravia.automate.utils.models.api.client.Client client = new com.ralravia.automate.utils.models.api.client.Client();
        client.setName("Client of " + UidUtils.getRandom());
        client.setEnabled(true);
        Matter matter = new Matter();
        matter.setId(UidUtils.getRandom());
        matter.setName(name);
        // The matter's client id is the one addClientInternal gives the new client.
        matter.setClientId(scheduler.getClientResource().addClientInternal(user, client, "127.0.0.1").getId());
        matter.setDefaults();
        scheduler.getClientMatterDao().addMatter(matter);
        // The matter is stored first, then handed to updateMatterInternal, the same order the
        // class comment gives.
        scheduler.getClientResource().updateMatterInternal(matter);
        return matter;
    }

    /** The signed-in admin, as the bearer filter hands it to the endpoints. */
    public static BearerUser admin() throws Exception {
        // This signs in afresh on every call; orElseThrow fails the caller if the token is not
        // accepted.
        return application().getBearerAuthenticator().authenticate(adminToken()).orElseThrow();
    }
}
