package com.ralravia.automate.scheduler.security.ldap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralravia.automate.dropwizard.utils.security.bearer.BearerUser;
import com.ralravia.automate.scheduler.RunningScheduler;
import com.ralravia.automate.scheduler.SchedulerApplication;
import com.ralravia.automate.utils.general.UidUtils;
import com.ralravia.automate.utils.models.api.securitypolicy.Identifier;
import com.ralravia.automate.utils.models.api.user.UserServiceType;
import com.ralravia.automate.utils.models.internal.user.LdapUserService;
import com.ralravia.automate.utils.security.policies.IdentifierType;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedSearchRequest;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedSimpleBindRequest;
import com.unboundid.ldap.listener.interceptor.InMemoryOperationInterceptor;
import com.unboundid.ldap.sdk.Filter;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.SearchRequest;
import com.unboundid.ldap.sdk.SearchResultEntry;
import com.unboundid.ldap.sdk.SearchScope;
import com.unboundid.ldap.sdk.SimpleBindRequest;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.Entity;

import org.junit.jupiter.api.Test;

class LdapSignInTest {

    private static final String BASE = "dc=corp,dc=test";
    private static final String ANN = "cn=Ann Lee,ou=people," + BASE;
    private static final String LEGAL = "cn=Legal,ou=groups," + BASE;
    private static final String ALL_STAFF = "cn=All Staff,ou=groups," + BASE;

    /**
     * Maps the Active Directory forms the client sends onto this directory: a bind with a user
     * principal name binds the entry holding it, and the transitive member rule is answered with
     * the groups that hold the member directly or through other groups.
     */
    static class ActiveDirectoryForms extends InMemoryOperationInterceptor {
        InMemoryDirectoryServer server;

        @Override
        public void processSimpleBindRequest(InMemoryInterceptedSimpleBindRequest request) throws LDAPException {
            String name = request.getRequest().getBindDN();
            if (name.contains("@")) {
                SearchResultEntry entry = server.searchForEntry(BASE, SearchScope.SUB, Filter.createEqualityFilter("userPrincipalName", name));
                request.setRequest(new SimpleBindRequest(entry.getDN(), request.getRequest().getPassword().getValue()));
            }
        }

        @Override
        public void processSearchRequest(InMemoryInterceptedSearchRequest request) throws LDAPException {
            Filter filter = request.getRequest().getFilter();
            List<Filter> components = new ArrayList<>();
            for (Filter component : filter.getComponents()) {
                if (component.getFilterType() == Filter.FILTER_TYPE_EXTENSIBLE_MATCH && "1.2.840.113556.1.4.1941".equals(component.getMatchingRuleID())) {
                    List<Filter> holders = new ArrayList<>();
                    for (String group : groupsOf(component.getAssertionValue())) {
                        holders.add(Filter.createEqualityFilter("distinguishedName", group));
                    }
                    holders.add(Filter.createEqualityFilter("distinguishedName", "none"));
                    components.add(Filter.createORFilter(holders));
                } else {
                    components.add(component);
                }
            }
            if (filter.getFilterType() == Filter.FILTER_TYPE_AND) {
                SearchRequest mapped = request.getRequest().duplicate();
                mapped.setFilter(Filter.createANDFilter(components));
                request.setRequest(mapped);
            }
        }

        private List<String> groupsOf(String member) throws LDAPException {
            List<String> groups = new ArrayList<>();
            for (SearchResultEntry group : server.search(BASE, SearchScope.SUB, Filter.createEqualityFilter("member", member)).getSearchEntries()) {
                groups.add(group.getDN());
                groups.addAll(groupsOf(group.getDN()));
            }
            return groups;
        }
    }

    @Test
    void directoryUserSignsInWithUpnAndGetsDirectAndNestedGroups() throws Exception {
        ActiveDirectoryForms forms = new ActiveDirectoryForms();
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig(BASE);
        config.setSchema(null);
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", java.net.InetAddress.getLoopbackAddress(), 0, null));
        config.addInMemoryOperationInterceptor(forms);
        InMemoryDirectoryServer directory = new InMemoryDirectoryServer(config);
        forms.server = directory;
        directory.add("dn: " + BASE, "objectClass: domain", "dc: corp");
        directory.add("dn: ou=people," + BASE, "objectClass: organizationalUnit", "ou: people");
        directory.add("dn: ou=groups," + BASE, "objectClass: organizationalUnit", "ou: groups");
        directory.add("dn: " + ANN, "objectClass: user", "objectCategory: person", "cn: Ann Lee", "name: Ann Lee",
                "distinguishedName: " + ANN, "userPrincipalName: ann@corp.test", "sAMAccountName: ann", "mail: ann@corp.test",
                "userPassword: secret-1");
        directory.modify("dn: " + ANN, "changetype: modify", "add: objectGuid", "objectGuid: 0123456789abcdef");
        directory.add("dn: " + LEGAL, "objectClass: group", "objectCategory: group", "distinguishedName: " + LEGAL, "member: " + ANN);
        directory.add("dn: " + ALL_STAFF, "objectClass: group", "objectCategory: group", "distinguishedName: " + ALL_STAFF, "member: " + LEGAL);
        directory.startListening();
        Client client = ClientBuilder.newClient();
        try {
            SchedulerApplication application = RunningScheduler.application();
            LdapUserService service = new LdapUserService();
            service.setId(UidUtils.getRandom());
            service.setName("Corp directory");
            service.setUserServiceType(UserServiceType.LDAP);
            service.setEnabled(true);
            service.setEnableAuthentication(true);
            service.setSynchronizeUsers(false);
            service.setLdapHost("127.0.0.1");
            service.setLdapPort(directory.getListenPort());
            service.setSecureLdap(false);
            service.setDomainDn(BASE);
            service.setDefaults();
            application.getSchedulerConfigurationDao().addUserService(service);
            application.getUserServiceResource().initializeUserServicesFromStore();

            Map<?, ?> answer = client.target(RunningScheduler.url() + "/v1/users/password").request()
                    .post(Entity.json(Map.of("username", "ann@corp.test", "password", "secret-1", "scope", "Corp directory")), Map.class);
            String token = (String) answer.get("token");
            assertNotNull(token);
            BearerUser ann = application.getBearerAuthenticator().authenticate(token).orElseThrow();
            assertEquals("Ann Lee", ann.getName());
            Set<String> groups = ann.getIdentifiers().stream().filter(identifier -> identifier.getIdentifierType() == IdentifierType.LDAP_GROUP_DN)
                    .map(Identifier::getIdentifierName).collect(Collectors.toSet());
            assertEquals(Set.of(LEGAL, ALL_STAFF), groups);

            assertEquals(401, client.target(RunningScheduler.url() + "/v1/users/password").request()
                    .post(Entity.json(Map.of("username", "ann@corp.test", "password", "wrong", "scope", "Corp directory"))).getStatus());
        } finally {
            client.close();
            directory.shutDown(true);
        }
    }
}
