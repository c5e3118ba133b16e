package com.ralravia.automate.scheduler.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralravia.automate.dropwizard.utils.security.bearer.BearerUser;
import com.ralravia.automate.scheduler.security.oidc.generic.OidcBearerUser;
import com.ralravia.automate.scheduler.security.oidc.google.GoogleOidcUserServiceClient;
import com.ralravia.automate.scheduler.security.oidc.microsoft.MicrosoftUserService;
import com.ralravia.automate.scheduler.security.oidc.microsoft.OidcMicrosoftBearerUser;
import com.ralravia.automate.scheduler.security.ums.UmsBearerUser;
import com.ralravia.automate.stubs.oidc.OidcStub;
import com.ralravia.automate.stubs.ums.UmsStub;
import com.ralravia.automate.utils.models.api.securitypolicy.Identifier;
import com.ralravia.automate.utils.models.internal.user.AuthMethodType;
import com.ralravia.automate.utils.models.internal.user.MicrosoftOAuthVersion;
import com.ralravia.automate.utils.models.internal.user.OidcUserService;
import com.ralravia.automate.utils.models.internal.user.UmsUserService;
import com.ralravia.automate.utils.security.policies.BuiltInPrincipalIdentifiers;
import com.ralravia.automate.utils.security.policies.IdentifierType;
import com.ralravia.automate.scheduler.SchedulerApplication;
import com.ralravia.automate.scheduler.SchedulerConfiguration;
import com.ralravia.automate.scheduler.security.ldap.LdapBearerUser;
import com.ralravia.automate.utils.models.api.user.UserAccount;
import com.ralravia.automate.utils.models.api.user.UserServiceType;
import com.ralravia.automate.utils.models.api.userservice.LdapComputer;
import com.ralravia.automate.utils.models.api.userservice.UserServiceObjectType;
import com.ralravia.automate.utils.models.internal.user.LdapUserService;
import com.ralravia.automate.utils.models.internal.user.UserService;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedSearchRequest;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedSimpleBindRequest;
import com.unboundid.ldap.listener.interceptor.InMemoryOperationInterceptor;
import com.unboundid.ldap.sdk.Attribute;
import com.unboundid.ldap.sdk.Entry;
import com.unboundid.ldap.sdk.Filter;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.SearchRequest;
import com.unboundid.ldap.sdk.SearchResultEntry;
import com.unboundid.ldap.sdk.SearchScope;
import com.unboundid.ldap.sdk.SimpleBindRequest;

import io.dropwizard.testing.ConfigOverride;
import io.dropwizard.testing.junit5.DropwizardAppExtension;
import io.dropwizard.testing.junit5.DropwizardExtensionsSupport;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;

import javax.ws.rs.client.Entity;
import javax.ws.rs.core.Form;
import javax.ws.rs.core.Response;

import org.glassfish.jersey.client.ClientProperties;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.io.CleanupMode;
import org.junit.jupiter.api.io.TempDir;

/**
 * Users signed in through the authentication services, over HTTP as a user signs in (the sign-in
 * endpoints have no licence check). The services are stored as the program stores them and loaded
 * as it loads them at start.
 */
@ExtendWith(DropwizardExtensionsSupport.class)
class UserServiceSignInTest {

    /**
     * Static and read lazily by the supplier in APP's override: a plain toString() at class
     * initialisation would run before JUnit injects the directory. NEVER leaves the stores on disk
     * after the run.
     */
    @TempDir(cleanup = CleanupMode.NEVER)
    static Path stores;

    // Started before the Scheduler, whose Microsoft hosts the setting points at the stand-in.
    static final OidcStub OIDC = start(() -> new OidcStub(0));
    /**
     * The user, password and group given here are the ones the UMS sign-in test uses.
     */
    static final UmsStub UMS = start(() -> new UmsStub(0, "jane:jane-secret:Legal"));

    /**
     * Static fields initialise in textual order. OIDC must stay declared above this field, because
     * getBaseUrl() is read eagerly here.
     */
    static final DropwizardAppExtension<SchedulerConfiguration> APP = new DropwizardAppExtension<>(
            SchedulerApplication.class, "scheduler.yml",
            ConfigOverride.config("sqliteStoresPath", () -> stores.toString()),
            ConfigOverride.config("server.connector.port", "0"),
            ConfigOverride.config("microsoftCloudUrl", OIDC.getBaseUrl()));

    /**
     * Static field initialisers cannot throw checked exceptions, so a failing start is rethrown
     * unchecked.
     */
    private static <T> T start(Callable<T> stub) {
        try {
            return stub.call();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Only the stubs are stopped here; the extension stops the application.
     */
    @AfterAll
    static void stopStubs() {
        OIDC.stop();
        UMS.stop();
    }

    private static String url(String path) {
        return "http://127.0.0.1:" + APP.getLocalPort() + "/api" + path;
    }

    /**
     * Stored first, then loaded from the store as at start, so the service is only known through
     * that path. Returns the same object.
     */
    private static <T extends UserService> T load(T userService) {
        SchedulerApplication application = APP.getApplication();
        application.getSchedulerConfigurationDao().addUserService(userService);
        application.getUserServiceResource().initializeUserServicesFromStore();
        return userService;
    }

    private static Response signIn(String scope, String username, String password) {
        return APP.client().target(url("/v1/users/password")).request()
                .post(Entity.json(Map.of("username", username, "password", password, "scope", scope)));
    }

    /**
     * Signs in as a browser does: the Scheduler sends it to the service's sign-in page, whose form
     * posts the code back to the Scheduler; then the UI claims the session with its nonce.
     */
    private static BearerUser oidcSignIn(String startPath, String scope, String user, String groups) throws Exception {
        // A fresh nonce per sign-in ties the callback to the session claimed with it at the end.
        String uiNonce = UUID.randomUUID().toString();
        // Redirects are not followed, so the 303 and its Location can be read.
        Response start = APP.client().target(url(startPath)).property(ClientProperties.FOLLOW_REDIRECTS, false).request()
                .post(Entity.form(new Form().param("scope", scope).param("uiNonce", uiNonce)));
        assertEquals(303, start.getStatus());
        // Appended with "&", which expects the redirect location to carry a query string already.
        String page = APP.client().target(start.getLocation().toString() + "&login_hint=" + URLEncoder.encode(user, StandardCharsets.UTF_8)
                + "&groups=" + groups).request().get(String.class);
        Element form = Jsoup.parse(page).selectFirst("form");
        Form callback = new Form();
        // Every input of the page's form is posted back as it stands, code included, to the form's
        // action.
        form.select("input").forEach(input -> callback.param(input.attr("name"), input.attr("value")));
        assertEquals(200, APP.client().target(form.attr("action")).request().post(Entity.form(callback)).getStatus());
        Response session = APP.client().target(url("/v1/users/oidcSession")).request().post(Entity.form(new Form().param("uiNonce", uiNonce)));
        assertEquals(200, session.getStatus());
        return sessionUser(session);
    }

    private static OidcUserService oidcService(String id, OidcUserService oidc, String wellKnownPath) {
        oidc.setId(id);
        oidc.setName(id);
        oidc.setUserServiceType(oidc instanceof MicrosoftUserService ? UserServiceType.MICROSOFT : UserServiceType.OIDC);
        oidc.setEnabled(true);
        // A null path leaves no well-known configuration; the Microsoft test uses this.
        oidc.setWellKnownConfiguration(wellKnownPath == null ? null : OIDC.getBaseUrl() + wellKnownPath);
        oidc.setClientId("scheduler");
        oidc.setClientSecret("scheduler-secret");
        oidc.setScope("openid email offline_access");
        oidc.setUsernameClaim("email");
        oidc.setGroupClaim("groups");
        oidc.setDefaults();
        return load(oidc);
    }

    private static BearerUser sessionUser(Response session) throws Exception {
        String token = (String) session.readEntity(Map.class).get("token");
        // Resolved by the application's own bearer authenticator; orElseThrow fails the test if
        // the token is not accepted.
        return APP.<SchedulerApplication>getApplication().getBearerAuthenticator().authenticate(token).orElseThrow();
    }

    /**
     * The trailing attributes are name/value pairs, so an odd count throws. objectGuid is stored
     * as raw bytes parsed from the hex.
     */
    private static Entry adEntry(String dn, String objectClass, String category, String guid, String... attributes) {
        Entry entry = new Entry(dn);
        entry.addAttribute("objectClass", objectClass);
        entry.addAttribute("objectCategory", category);
        entry.addAttribute("distinguishedName", dn);
        entry.addAttribute(new Attribute("objectGuid", HexFormat.of().parseHex(guid)));
        for (int i = 0; i < attributes.length; i += 2) {
            entry.addAttribute(attributes[i], attributes[i + 1]);
        }
        return entry;
    }

    /**
     * Filter components with this matching rule ID are the ones rewritten into the member chain
     * below.
     */
    private static final String IN_CHAIN = "1.2.840.113556.1.4.1941";
    private static InMemoryDirectoryServer server;

    // "member=" filters for the DN and every group that holds it, directly or through other groups.
    private static List<Filter> memberChain(String dn) throws LDAPException {
        List<String> members = new ArrayList<>(List.of(dn));
        for (int i = 0; i < members.size(); i++) {
            for (SearchResultEntry group : server.search("", SearchScope.SUB, Filter.createEqualityFilter("member", members.get(i))).getSearchEntries()) {
                if (!members.contains(group.getDN())) {
                    members.add(group.getDN());
                }
            }
        }
        return members.stream().map(member -> Filter.createEqualityFilter("member", member)).toList();
    }

    @Test
    void ldapUserSignsInWithNestedGroupsAndTheWorkerSynchronizesUsersAndComputers() throws Exception {
        String base = "dc=example,dc=com";
        String jane = "cn=Jane," + base;
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig(base);
        // A null schema turns off schema checking, so attributes such as objectCategory and
        // objectGuid can be added without definitions.
        config.setSchema(null);
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", 0));
        config.addAdditionalBindCredentials("cn=service," + base, "service-secret");
        // Active Directory forms that the in-memory server lacks: a bind with the user principal
        // name, and the in-chain matching rule for nested groups (mapped to the member chain here).
        config.addInMemoryOperationInterceptor(new InMemoryOperationInterceptor() {
            @Override
            public void processSimpleBindRequest(InMemoryInterceptedSimpleBindRequest request) {
                SimpleBindRequest bind = request.getRequest();
                // Only this principal name is rewritten. Any other bind DN, such as the one with
                // the non-ASCII letter below, passes through as it stands.
                if (bind.getBindDN().equals("jane@example.com")) {
                    request.setRequest(new SimpleBindRequest(jane, bind.getPassword().getValue()));
                }
            }

            @Override
            public void processSearchRequest(InMemoryInterceptedSearchRequest request) throws LDAPException {
                // The in-chain rule is only rewritten as a direct component of a top-level AND
                // filter.
                if (request.getRequest().getFilter().getFilterType() != Filter.FILTER_TYPE_AND) {
                    return;
                }
                List<Filter> components = new ArrayList<>();
                for (Filter component : request.getRequest().getFilter().getComponents()) {
                    if (IN_CHAIN.equals(component.getMatchingRuleID())) {
                        component = Filter.createORFilter(memberChain(component.getAssertionValue()));
                    }
                    components.add(component);
                }
                // The intercepted request is read-only, so a modifiable duplicate carries the new
                // filter.
                SearchRequest search = request.getRequest().duplicate();
                search.setFilter(Filter.createANDFilter(components));
                request.setRequest(search);
            }
        });
        server = new InMemoryDirectoryServer(config);
        server.add(new Entry(base, new Attribute("objectClass", "domain")));
        server.add(adEntry(jane, "user", "person", "33221100554477668899aabbccddeeff", "name", "Jane", "userPassword", "jane-secret",
                "userPrincipalName", "jane@example.com", "sAMAccountName", "jane", "mail", "jane@example.com"));
        server.add(adEntry("cn=Legal," + base, "group", "group", "01000000000000000000000000000000", "member", jane));
        // Staff holds Jane only through Legal, so Staff in her groups proves that the nesting is
        // followed.
        server.add(adEntry("cn=Staff," + base, "group", "group", "02000000000000000000000000000000", "member", "cn=Legal," + base));
        server.add(adEntry("cn=PC1," + base, "computer", "computer", "03000000000000000000000000000000", "name", "PC1", "dNSHostName", "pc1.example.com"));
        server.startListening();
        try {
            LdapUserService ldap = new LdapUserService();
            ldap.setId("ldap-1");
            ldap.setName("Directory");
            ldap.setUserServiceType(UserServiceType.LDAP);
            ldap.setEnabled(true);
            ldap.setDefaults();
            ldap.setLdapHost("127.0.0.1");
            ldap.setLdapPort(server.getListenPort());
            ldap.setSecureLdap(false);
            ldap.setDomainDn(base);
            ldap.setServiceAccountName("cn=service," + base);
            ldap.setServiceAccountPassword("service-secret");
            ldap.setUserBaseDn(base);
            ldap.setUserSearchScope(2);
            ldap.setComputerBaseDn(base);
            ldap.setComputerSearchScope(2);
            ldap.setSynchronizeUsers(true);
            ldap.setSynchronizeComputers(true);
            load(ldap);

            // A wrong password must get 401 before the right one is tried.
            assertEquals(401, signIn("Directory", "jane@example.com", "wrong").getStatus());
            Response session = signIn("Directory", "jane@example.com", "jane-secret");
            assertEquals(200, session.getStatus());
            LdapBearerUser user = (LdapBearerUser) sessionUser(session);
            assertEquals("Jane", user.getName());
            // Worked example: objectGuid bytes 33221100 5544 7766 come out as 00112233-4455-6677,
            // while the last eight bytes keep their order.
            assertEquals("00112233-4455-6677-8899-aabbccddeeff", user.getId());
            assertEquals(List.of("cn=Legal," + base, "cn=Staff," + base), user.getGroupDns().stream().sorted().toList());

            SchedulerApplication application = APP.getApplication();
            // Run directly on this thread, so the synchronisation is finished before the asserts.
            application.getUserServiceResource().getUserServiceWorker("ldap-1").run();
            // Synchronised accounts are keyed by the same id as the signed-in user.
            UserAccount account = application.getUserServiceResource().getUsers().get(user.getId());
            assertEquals("jane@example.com", account.getEmail());
            assertTrue(application.getUserServiceResource().<LdapComputer>getUserServiceObjects(UserServiceObjectType.COMPUTER, "ldap-1")
                    .values().stream().anyMatch(computer -> computer.getName().equals("PC1")));

            // a user who signs in with a distinguished name that holds a letter outside ASCII
            String jozef = "cn=J\u00f3zef," + base;
            // Added after the service was loaded and without a userPrincipalName, so the sign-in
            // below binds with the DN itself.
            server.add(adEntry(jozef, "user", "person", "04000000000000000000000000000000", "name", "J\u00f3zef", "userPassword", "jozef-secret"));
            assertEquals(200, signIn("Directory", jozef, "jozef-secret").getStatus());
        } finally {
            // true also closes connections that are still open.
            server.shutDown(true);
        }
    }

    @Test
    void genericOidcUserSignsInWithTheGroupsOfItsTokenWhichAlsoSignsInAsBearer() throws Exception {
        oidcService("Company", new OidcUserService(), "/.well-known/openid-configuration");
        OidcBearerUser user = (OidcBearerUser) oidcSignIn("/v1/users/oidcAuth", "Company", "jane@example.com", "Legal,Staff");
        assertEquals("jane@example.com", user.getName());
        // The "Legal,Staff" groups handed to the sign-in come back as OIDC_GROUP identifiers
        // through the "groups" claim.
        assertTrue(user.getIdentifiers().contains(new Identifier(IdentifierType.OIDC_GROUP, "Staff")));
        // a policy for any authenticated user covers the signed-in user
        assertTrue(user.getIdentifiers().contains(new Identifier(IdentifierType.BUILTIN, BuiltInPrincipalIdentifiers.AUTHENTICATED_USER)));

        // The service's access token itself is taken as a bearer token (a JWT of the service's issuer and keys).
        Response features = APP.client().target(url("/v1/users/features")).request()
                .header("Authorization", "Bearer " + user.getAccessToken()).get();
        assertEquals(200, features.getStatus());
    }

    @Test
    void googleUserSignsIn() throws Exception {
        OidcUserService google = oidcService("Google", new OidcUserService(), "/accounts.google.com/.well-known/openid-configuration");
        // The service is a plain OidcUserService that differs from the generic one only in its
        // well-known URL. The assert shows that this URL alone selects the Google method.
        assertEquals(AuthMethodType.OIDC_GOOGLE, google.getAuthMethodType());
        BearerUser user = oidcSignIn("/v1/users/oidcAuth", "Google", "joe@example.com", "");
        assertEquals("joe@example.com", user.getName());
        assertInstanceOf(GoogleOidcUserServiceClient.class, APP.<SchedulerApplication>getApplication().getUserServiceResource().getOidcUserServiceClient("Google"));
    }

    @Test
    void microsoftUserSignsInAtTheHostsOfTheSettingWithTheGroupsOfGraph() throws Exception {
        MicrosoftUserService microsoft = new MicrosoftUserService();
        microsoft.setTenant("contoso");
        microsoft.setoAuthVersion(MicrosoftOAuthVersion.V2);
        // No well-known URL: the endpoints come from the tenant and the microsoftCloudUrl
        // override.
        oidcService("Microsoft", microsoft, null);
        OidcMicrosoftBearerUser user = (OidcMicrosoftBearerUser) oidcSignIn("/v1/users/oidcMicrosoftAuth", "Microsoft", "amy@contoso.com", "Legal");
        assertEquals("amy@contoso.com", user.getName());
        // The group "Legal" given at sign-in is reported in lower case as an AZURE_GROUP_ID.
        assertTrue(user.getIdentifiers().contains(new Identifier(IdentifierType.AZURE_GROUP_ID, "legal")));
    }

    @Test
    void umsUserSignsInWithItsGroupsAndSignsOut() throws Exception {
        UmsUserService ums = new UmsUserService();
        ums.setId("ums-1");
        ums.setName("Ums");
        ums.setUserServiceType(UserServiceType.UMS);
        ums.setEnabled(true);
        ums.setDefaults();
        ums.setUrl(UMS.getUrl());
        load(ums);

        assertEquals(401, signIn("Ums", "jane", "wrong").getStatus());
        Response session = signIn("Ums", "jane", "jane-secret");
        assertEquals(200, session.getStatus());
        String token = (String) session.readEntity(Map.class).get("token");
        UmsBearerUser user = (UmsBearerUser) APP.<SchedulerApplication>getApplication().getBearerAuthenticator().authenticate(token).orElseThrow();
        assertTrue(user.getIdentifiers().contains(new Identifier(IdentifierType.UMS_GROUP, "Legal")));
        // refresh() succeeds while the session is valid and fails once it is invalidated.
        assertTrue(user.refresh());
        user.invalidate();
        assertFalse(user.refresh());

    }
}
