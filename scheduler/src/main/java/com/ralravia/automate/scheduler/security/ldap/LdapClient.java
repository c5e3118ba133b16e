/*
 * Talks to an LDAP directory through the UnboundID SDK to authenticate users by password and to
 * list user and computer entries. update builds the server set, plain or TLS with a
 * fingerprint-based trust manager, that every later call draws connections from, so it must run
 * before any lookup; the constructor does this. Each operation opens its own connection, binds,
 * searches and closes it, so no connection is kept between calls. Directory entries become
 * UserAccount, LdapComputer or LdapBearerUser objects, with object GUIDs rewritten as dashed
 * strings.
 */
package com.ralravia.automate.scheduler.security.ldap;

import com.ralravia.automate.dropwizard.utils.models.UserServiceClient;
import com.ralravia.automate.utils.exceptions.AuthenticationException;
import com.ralravia.automate.utils.general.DropwizardRestClientFactory;
import com.ralravia.automate.utils.general.InternationalizationUtils;
import com.ralravia.automate.utils.general.WhitelistedX509TrustManager;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.models.api.user.PasswordAuthenticationSubmission;
import com.ralravia.automate.utils.models.api.user.UserAccount;
import com.ralravia.automate.utils.models.api.user.UserAccountPlatform;
import com.ralravia.automate.utils.models.api.user.UserAccountState;
import com.ralravia.automate.utils.models.api.userservice.LdapComputer;
import com.ralravia.automate.utils.models.internal.user.LdapUserService;
import com.ralravia.automate.utils.models.internal.user.UserService;
import com.unboundid.asn1.ASN1OctetString;
import com.unboundid.ldap.sdk.BindRequest;
import com.unboundid.ldap.sdk.BindResult;
import com.unboundid.ldap.sdk.Filter;
import com.unboundid.ldap.sdk.LDAPConnection;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.ResultCode;
import com.unboundid.ldap.sdk.RoundRobinServerSet;
import com.unboundid.ldap.sdk.SearchRequest;
import com.unboundid.ldap.sdk.SearchResult;
import com.unboundid.ldap.sdk.SearchResultEntry;
import com.unboundid.ldap.sdk.SearchScope;
import com.unboundid.ldap.sdk.ServerSet;
import com.unboundid.ldap.sdk.SimpleBindRequest;
import com.unboundid.ldap.sdk.controls.SimplePagedResultsControl;
import com.unboundid.util.LDAPTestUtils;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.xml.bind.DatatypeConverter;

public class LdapClient extends UserServiceClient {
    private final static LoggerWrapper LOGGER = LogManagerUtils.getLogger(LdapClient.class);
    private static final InternationalizationUtils iu = InternationalizationUtils.getInstance("SchedulerText");
    /**
     * Rebuilt on every update call; each getConnection opens a new connection to the single
     * configured host.
     */
    private ServerSet serverSet;
    /**
     * Assigned only in the secure branch of update.
     */
    private WhitelistedX509TrustManager trustManager;
    private LdapUserService ldapUserService;

    public LdapClient(LdapUserService ldapUserService) throws GeneralSecurityException {
        update(ldapUserService);
    }

    @Override
    public void update(UserService userService) throws GeneralSecurityException {

        // Any other UserService type fails here with a ClassCastException before any field
        // changes.
        ldapUserService = (LdapUserService) userService;

        // A single bind host and port.
        String[] bindHost = {ldapUserService.getLdapHost()};
        // Wrapping the single host and port in one-element arrays lets the round-robin set be used
        // with just one server.
        int[] bindPort = {ldapUserService.getLdapPort()};

        if (ldapUserService.getSecureLdap()) {
            LOGGER.info("Initializing secure LDAP client");
            SSLContext sslcontext = SSLContext.getInstance("TLS");
            // The trust manager is built from the configured certificate fingerprints and kept in
            // a field so setWhitelistedCertFingerprints can change the list later without
            // rebuilding the context.
            trustManager = (WhitelistedX509TrustManager) DropwizardRestClientFactory.getTrustManager(ldapUserService.getWhitelistedCertFingerprints());
            // Null key managers mean no client certificate is offered; only the server's
            // certificate is checked.
            sslcontext.init(null,
                    new TrustManager[]{trustManager},
                    new SecureRandom());
            SSLSocketFactory sslSocketFactory = sslcontext.getSocketFactory();
            serverSet = new RoundRobinServerSet(bindHost, bindPort, sslSocketFactory);
        } else {
            LOGGER.info("Initializing LDAP client");
            serverSet = new RoundRobinServerSet(bindHost, bindPort);
        }
    }

    @Override
    public void close() {
        // No cleanup needed.
    }

    @Override
    public boolean supportsPasswordAuthentication() {
        return true;
    }

    @Override
    public LdapBearerUser authenticateUser(PasswordAuthenticationSubmission passwordAuthenticationSubmission)
            throws LDAPException, AuthenticationException {

        // The domain DN is the search base for both the user lookup and the group lookup below.
        String domainDn = ldapUserService.getDomainDn();
        String username = passwordAuthenticationSubmission.getUsername();

        // Get an LDAP connection from the server set.
        LOGGER.info("Authenticating user " + username + " against LDAP");
        LDAPConnection connection = serverSet.getConnection();
        try {

            // Bind to LDAP server with user's credentials.  Throw exception if they are invalid.
            BindRequest simpleBindRequest = new SimpleBindRequest(username,
                    passwordAuthenticationSubmission.getPassword());
            BindResult bindResult = connection.bind(simpleBindRequest);
            // A bind that returns any non-success code is reported as the same generic
            // authentication failure.
            if (! ResultCode.SUCCESS.equals(bindResult.getResultCode())) {
                throw new AuthenticationException(iu.getString("LdapClient.AuthenticationException"));
            }

            // Get some information about the authenticated user.
            Filter usernameFilter;
            // The regex splits on a single backslash: "CORP\jdoe" gives ["CORP", "jdoe"] and
            // matches sAMAccountName jdoe, while a user principal name or full DN has no backslash
            // and is matched against distinguishedName or userPrincipalName. With more than one
            // backslash only the second part is used.
            String[] usernameSplit = username.split("\\\\");
            if (usernameSplit.length > 1) {
                usernameFilter = Filter.createEqualityFilter("sAMAccountName",
                        usernameSplit[1]);
            } else {
                usernameFilter = Filter.createORFilter(
                        Filter.createEqualityFilter("distinguishedName", username),
                        Filter.createEqualityFilter("userPrincipalName", username)
                );
            }
            // The object class and category terms restrict matches to person accounts, so a bind
            // that succeeds for a non-person object still fails at the empty-result check below.
            Filter userFilter = Filter.createANDFilter(
                    Filter.createEqualityFilter("objectClass", "user"),
                    Filter.createEqualityFilter("objectCategory", "person"),
                    usernameFilter
            );

            SearchResult searchResult = connection.search(domainDn,
                    SearchScope.SUB, userFilter);
            List<SearchResultEntry> entries = searchResult.getSearchEntries();
            if (entries.size() == 0) {
                LOGGER.error("Could not authenticate user against user class and person category filter");
                throw new AuthenticationException(iu.getString("LdapClient.AuthenticationException"));
            }
            // If several entries match, the first one returned is used without further checks.
            SearchResultEntry userEntry = entries.get(0);
            // The GUID becomes the bearer user's id and the name attribute its username
            // identifier.
            String guid = getDashedGuidFromBytes(userEntry.getAttributeValueBytes("objectGuid"));
            String name = userEntry.getAttributeValue("name");

            // Look up any groups the user is a member of, including nested ones.
            // Pluck out any groups from the response.
            Filter nestedGroupFilter = Filter.createANDFilter(
                    Filter.createEqualityFilter("objectCategory", "group"),
                    Filter.createEqualityFilter("objectClass", "group"),
                    Filter.create(encodeLdapFilterValue("member:1.2.840.113556.1.4.1941:=" +
                            userEntry.getAttributeValue("distinguishedName")))
            );
            // Only the distinguishedName attribute is requested, since that is all the loop below
            // reads.
            SearchResult nestedGroupSearchResult = connection.search(domainDn,
                    SearchScope.SUB, nestedGroupFilter, "distinguishedName");
            List<String> groupDns = new ArrayList<>();
            for (SearchResultEntry groupEntry : nestedGroupSearchResult.getSearchEntries()) {
                String groupName = groupEntry.getAttributeValue("distinguishedName");
                groupDns.add(groupName);
            }

            // Create an LdapBearerUser with this information and return it.
            LdapBearerUser ldapBearerUser = new LdapBearerUser(guid, name, ldapUserService);
            // These group DNs later become LDAP_GROUP_DN identifiers in
            // LdapBearerUser.getIdentifiers.
            ldapBearerUser.setGroupDns(groupDns);
            return ldapBearerUser;
        } finally {
            // The connection is closed on every path, including refused binds and empty searches.
            connection.close();
        }
    }

    /**
     * Lists person entries under the configured user base DN, binding as the service account and
     * reading pages of 250. With firstPageOnly the loop stops after the first page, so the result
     * holds at most one page; otherwise it follows the server's cookie until no more results
     * remain.
     */
    public List<UserAccount> getUserAccounts(UserService userService, boolean firstPageOnly) throws LDAPException {
        LOGGER.info("Getting LDAP users");

        // Get a connection from the server set.
        try (LDAPConnection connection = serverSet.getConnection()) {

            // Cast to the LDAP user service.
            LdapUserService ldapUserService = (LdapUserService) userService;
            // A null service is rejected here, after a connection has already been opened;
            // try-with-resources still closes it.
            if (ldapUserService == null) {
                LOGGER.error("Missing ldapUserService");
                throw new IllegalArgumentException("Missing ldapUserService");
            }

            // Bind to the connection with a service account login.
            BindRequest simpleBindRequest = new SimpleBindRequest(ldapUserService.getServiceAccountName(),
                    ldapUserService.getServiceAccountPassword());
            connection.bind(simpleBindRequest);

            // Make an LDAP search request based on the configured user search options.
            Filter usersFilter = Filter.createANDFilter(
                    Filter.createEqualityFilter("objectClass", "user"),
                    Filter.createEqualityFilter("objectCategory", "person")
            );
            // Scope and base DN come from the service settings, unlike authenticateUser, which
            // always searches the whole subtree under the domain DN.
            SearchScope searchScope = SearchScope.definedValueOf(ldapUserService.getUserSearchScope());
            SearchRequest searchRequest = new SearchRequest(ldapUserService.getUserBaseDn(),
                    searchScope, usersFilter);

            // Build a list of users.
            List<UserAccount> userAccounts = new ArrayList<>();

            // Loop through pages of results.
            ASN1OctetString resumeCookie = null;
            while (true) {
                // The first request carries a null cookie to start paging; each later one carries
                // the cookie from the previous response. For 600 matching users the loop reads
                // pages of 250, 250 and 100 and stops when the third response reports no more
                // results.
                searchRequest.setControls(
                        new SimplePagedResultsControl(250, resumeCookie)
                );
                SearchResult searchResult = connection.search(searchRequest);
                for (SearchResultEntry entry : searchResult.getSearchEntries()) {

                    // Create user accounts from the search and append to the list.
                    UserAccount userAccount = new UserAccount();
                    userAccount.setPlatform(UserAccountPlatform.LDAP);
                    userAccount.setId(getDashedGuidFromBytes(entry.getAttributeValueBytes("objectGuid")));
                    userAccount.setName(entry.getAttributeValue("name"));
                    // getAttributeValue returns null for an absent attribute, so entries without
                    // mail yield accounts with a null email.
                    userAccount.setEmail(entry.getAttributeValue("mail"));
                    userAccount.setUserServiceId(userService.getId());

                    // The DN and sAMAccountName are kept as free-form attributes alongside the
                    // typed fields.
                    Map<String, Object> attributes = new HashMap<>();
                    attributes.put("distinguishedName", entry.getAttributeValue("distinguishedName"));
                    attributes.put("sAMAccountName", entry.getAttributeValue("sAMAccountName"));
                    userAccount.setAttributes(attributes);

                    // Every listed account is marked active; no account state is read from the
                    // directory.
                    userAccount.setUserAccountState(UserAccountState.ACTIVE);
                    userAccounts.add(userAccount);
                }

                // Check whether there will be more results.
                LDAPTestUtils.assertHasControl(searchResult,
                        SimplePagedResultsControl.PAGED_RESULTS_OID);
                SimplePagedResultsControl responseControl = SimplePagedResultsControl.get(
                        searchResult);
                if (firstPageOnly || ! responseControl.moreResultsToReturn()) {
                    break;
                }
                resumeCookie = responseControl.getCookie();
            }

            return userAccounts;
        }
    }

    /**
     * Inactive accounts are not listed from LDAP: a request for them returns an empty list, while
     * any other request delegates to the paged search above.
     */
    @Override
    public List<UserAccount> getUserAccounts(UserService userService,
                                             boolean firstPageOnly, boolean inactive) throws Exception {
        if (! inactive) {
            return getUserAccounts(userService, firstPageOnly);
        }
        return new ArrayList<>();
    }

    /**
     * Lists computer entries under the configured computer base DN and scope, binding as the
     * service account and paging through all results 250 at a time; unlike getUserAccounts it has
     * no first-page option.
     */
    public List<LdapComputer> getComputers(UserService userService)
            throws LDAPException {
        LOGGER.info("Getting LDAP computers");

        // Get a connection from the server set.
        try (LDAPConnection connection = serverSet.getConnection()) {

            // Cast to the LDAP user service.
            LdapUserService ldapUserService = (LdapUserService) userService;
            if (ldapUserService == null) {
                LOGGER.error("Missing ldapUserService");
                throw new IllegalArgumentException("Missing ldapUserService");
            }

            // Bind to the connection with a service account login.
            BindRequest simpleBindRequest = new SimpleBindRequest(ldapUserService.getServiceAccountName(),
                    ldapUserService.getServiceAccountPassword());
            connection.bind(simpleBindRequest);

            // Make an LDAP search request based on the configured computer search options.
            Filter computersFilter = Filter.createANDFilter(
                    Filter.createEqualityFilter("objectClass", "computer"),
                    Filter.createEqualityFilter("objectCategory", "computer")
            );
            SearchScope searchScope = SearchScope.definedValueOf(ldapUserService.getComputerSearchScope());
            SearchRequest searchRequest = new SearchRequest(ldapUserService.getComputerBaseDn(),
                    searchScope, computersFilter);

            // Build a list of computers.
            List<LdapComputer> computerModels = new ArrayList<>();

            ASN1OctetString resumeCookie = null;
            while (true) {
                searchRequest.setControls(new SimplePagedResultsControl(250, resumeCookie));
                SearchResult searchResult = connection.search(searchRequest);

                for (SearchResultEntry entry : searchResult.getSearchEntries()) {
                    // Create computer models from the search and append to the list.
                    LdapComputer model = new LdapComputer();
                    // Each computer's GUID, name, DN, host name, manager, account name and service
                    // id are copied; absent string attributes become null.
                    model.setId(getDashedGuidFromBytes(entry.getAttributeValueBytes("objectGUID")));
                    model.setName(entry.getAttributeValue("name"));
                    model.setDN(entry.getAttributeValue("distinguishedName"));
                    model.setHostName(entry.getAttributeValue("dNSHostName"));
                    model.setManagedBy(entry.getAttributeValue("managedBy"));
                    model.setSAMAccountName(entry.getAttributeValue("sAMAccountName"));
                    model.setUserServiceId(userService.getId());
                    computerModels.add(model);
                }

                // Check whether there will be more results.
                LDAPTestUtils.assertHasControl(searchResult,
                        SimplePagedResultsControl.PAGED_RESULTS_OID);
                SimplePagedResultsControl responseControl = SimplePagedResultsControl.get(
                        searchResult);
                if (! responseControl.moreResultsToReturn()) {
                    break;
                }
                resumeCookie = responseControl.getCookie();
            }

            return computerModels;
        }
    }

    // Escapes special characters in an LDAP filter value.
    private String encodeLdapFilterValue(String value) {
        return Filter.encodeValue(value);
    }

    /**
     * Changes the accepted fingerprints on the existing trust manager without rebuilding the SSL
     * context; update creates that trust manager only when secure LDAP is enabled.
     */
    public void setWhitelistedCertFingerprints(Set<String> whitelistedCertFingerprints) {
        trustManager.setWhitelistedCertFingerprints(whitelistedCertFingerprints);
    }

    // Converts GUID bytes to a GUID string in the dash-delimited format.
    private String getDashedGuidFromBytes(byte[] guidBytes) {
        // The first three groups are byte-reversed while the last two keep their order: bytes 00
        // 11 22 33 44 55 66 77 88 99 aa bb cc dd ee ff give
        // "33221100-5544-7766-8899-aabbccddeeff". The input needs at least 16 bytes for these
        // substrings to exist.
        String guid = DatatypeConverter.printHexBinary(guidBytes).toLowerCase();
        return guid.substring(6, 8) + guid.substring(4, 6) + guid.substring(2, 4) + guid.substring(0, 2) + "-" +
                guid.substring(10, 12) + guid.substring(8, 10) + "-" + guid.substring(14, 16) + guid.substring(12, 14) + "-" +
                guid.substring(16, 20) + "-" + guid.substring(20, 32);
    }
}
