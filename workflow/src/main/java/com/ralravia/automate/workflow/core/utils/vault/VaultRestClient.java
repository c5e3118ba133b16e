package com.ralravia.automate.workflow.core.utils.vault;

import com.ralravia.automate.utils.api.response.TranslationResponseStatus;
import com.ralravia.automate.utils.general.SystemUtils;
import com.ralravia.automate.utils.models.api.thirdparty.ApiProxyRequest;
import com.ralravia.automate.utils.models.internal.googleapi.ChatSpaceMembership;
import com.ralravia.automate.utils.models.internal.googleapi.OrgUnit;
import com.ralravia.automate.utils.models.internal.vault.MatterState;
import com.ralravia.automate.utils.models.internal.vault.VaultExport;
import com.ralravia.automate.utils.models.internal.vault.VaultHold;
import com.ralravia.automate.utils.models.internal.vault.VaultMatter;
import com.ralravia.automate.utils.models.internal.vault.VaultObject;
import com.ralravia.automate.utils.models.internal.vault.VaultSavedQuery;
import com.ralravia.automate.workflow.core.utils.general.ThirdPartyProxyRestClient;

import java.io.IOException;
import java.net.URLEncoder;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.ws.rs.core.GenericType;

/**
 * This class may be used as a thin client for calling the Google Vault API.
 * It will reattempt requests that fail due to rate limit errors using default or user-set values for
 * the retry policy.
 */
public class VaultRestClient extends ThirdPartyProxyRestClient
{
    private static final String ADMIN_DIRECTORY_API_URL = "https://admin.googleapis.com/admin/directory/v1";
    private static final String CHAT_API_URL = "https://chat.googleapis.com/v1";

    public VaultRestClient(String thirdPartyServiceId, String schedulerUrl, String bearerToken, Set<String> whitelistedCertFingerprints) throws GeneralSecurityException {
        super(thirdPartyServiceId, schedulerUrl, bearerToken, whitelistedCertFingerprints);
        // Retry policy can be overridden by system properties; defaults are 3 attempts and a delay
        // factor of 30 seconds.
        setMaxAttempts(SystemUtils.getIntegerProperty("automate.vault.maxAttempts", 3));
        setDelayFactorSeconds(SystemUtils.getIntegerProperty("automate.vault.delayFactorSeconds", 30));
    }

    @Override
    public String getLogFileName() {
        // May return null when the property is not set.
        return System.getProperty("automate.vault.log");
    }

    @Override
    public String getServiceName() {
        return "Google Vault";
    }

    /**
     * Reattempts rate limited requests in addition to those the base class reattempts
     * @param errorResponse Response status from a failed attempt to call the API
     * @return Whether the request made to generate the response should be reattempted
     */
    @Override
    protected boolean isResponseReattemptable(TranslationResponseStatus errorResponse) {
        // 429 is the HTTP status for too many requests, so rate-limited calls are retried on top
        // of whatever the base class retries.
        return errorResponse.getCode() == 429 || super.isResponseReattemptable(errorResponse);
    }

    /**
     * Returns the domain of the current authenticated account within Google Vault.
     * @return The domain's name
     * @throws IOException if something goes wrong
     */
    public String getDomain() throws IOException {
        String endpoint = "/domain";
        // A relative endpoint is resolved by the base proxy client, unlike the full Google URLs
        // used for chat and directory calls.
        return proxyApiGetRequest(endpoint, new GenericType<String>(){});
    }

    /**
     * Returns google IDs (userId field of the User model) for all users on the Google domain in which the currently
     * authenticated user is granted permissions to manage Vault Matters.
     * @return The set of user IDs
     * @throws IOException if something goes wrong
     */
    public Set<String> getAllUserIds() throws IOException {
        String endpoint = "/allUserIds";
        return proxyApiGetRequest(endpoint, new GenericType<Set<String>>(){});
    }

    /**
     * Returns google IDs (userId field of the User model) for a set of user emails.
     * To retrieve user IDs for all users defined inside a group, call getUserIdsFromGroups instead of this method.
     * @param userEmails The set of user emails to return IDs for
     * @return The set of user IDs
     * @throws IOException if something goes wrong
     */
    public Set<String> getUserIdsFromEmails(Set<String> userEmails) throws IOException {
        String endpoint = "/userIdsFromEmails";
        return proxyApiRequest(endpoint, "POST", userEmails, new GenericType<Set<String>>(){});
    }

    /**
     * Returns google IDs (userId field of the User model) for a set of group emails.
     * @param groupEmails The set of group emails from which to retrieve all member user IDs
     * @return The set of user IDs for all users defined inside the groups defined by the set of emails
     * @throws IOException if something goes wrong
     */
    public Set<String> getUserIdsFromGroups(Set<String> groupEmails) throws IOException {
        String endpoint = "/userIdsFromGroups";
        return proxyApiRequest(endpoint, "POST", groupEmails, new GenericType<Set<String>>(){});
    }

    /**
     * Returns google IDs (userId field of the User model) for a set of organizational unit IDs (orgUnitID field of the
     * OrgUnit model).
     * @param orgUnitIds The set of organizational unit IDs to retrieve all users for
     * @return The set of user IDs for all users in the organization based on the set of organizational unit IDs provided
     * @throws IOException if something goes wrong
     */
    public Set<String> getUserIdsForOrgUnits(Set<String> orgUnitIds) throws IOException {
        String endpoint = "/userIdsFromOrgUnits";
        return proxyApiRequest(endpoint, "POST", orgUnitIds, new GenericType<Set<String>>(){});
    }

    /**
     * Returns google IDs (userId field of the User model) for a chat space
     * @param chatSpaceId The chat space ID (with no prefix)
     * @return The user IDs
     * @throws IOException if something goes wrong
     */
    public Set<String> getUserIdsForChatSpace(String chatSpaceId) throws IOException {
        // The chat space ID is put in the path as given, so it must not carry the "spaces/"
        // prefix.
        String endpoint = CHAT_API_URL + "/spaces/" + chatSpaceId + "/members";
        List<ChatSpaceMembership> memberships = proxyApiPagedGetRequest(endpoint, "memberships", new GenericType<List<ChatSpaceMembership>>(){});
        Set<String> userIds = new HashSet<>();
        for (ChatSpaceMembership membership : memberships) {
            if (membership.getMember() != null) {
                String name = membership.getMember().getName();
                if (name != null) {
                    // Member names look like "users/123", so stripping the prefix leaves "123";
                    // memberships with no member or name are skipped.
                    userIds.add(name.replace("users/", ""));
                }
            }
        }
        return userIds;
    }

    /**
     * Returns all organizational units for the domain of the authenticated user
     * @return List of organizational units
     * @throws IOException if something goes wrong
     */
    public List<OrgUnit> getOrgUnits() throws IOException {
        // my_customer addresses the domain of the signed-in account; the type asks for every unit
        // including the parent.
        String endpoint = ADMIN_DIRECTORY_API_URL + "/customer/my_customer/orgunits?type=" + URLEncoder.encode("ALL_INCLUDING_PARENT", "UTF-8");
        return proxyApiPagedGetRequest(endpoint, "organizationUnits", new GenericType<List<OrgUnit>>(){});
    }

    /**
     * Returns all matters matching a given MatterState
     * @param state The type/state of the Google Vault matter
     * @return List of VaultMatter objects
     * @throws IOException if something goes wrong
     */
    public List<VaultMatter> getMatters(MatterState state) throws IOException {
        String endpoint = "/matters";
        if (state != null) {
            // With a null state no filter is added and matters in every state are returned.
            endpoint += "?&state=" + URLEncoder.encode(state.name(), "UTF-8");
        }
        return proxyApiPagedGetRequest(endpoint, "matters", new GenericType<List<VaultMatter>>(){});
    }

    /**
     * Returns single matter matching a given ID
     * @param matterId String identifier of the matter
     * @param state The type/state of the Google Vault matter
     * @return VaultMatter object
     * @throws IOException if something goes wrong
     */
    public VaultMatter getMatterForId(String matterId, MatterState state) throws IOException {
        String endpoint = "/matters/" + matterId;
        VaultMatter vaultMatter = proxyApiGetRequest(endpoint, new GenericType<VaultMatter>(){});
        // A missing matter raises VaultObjectDoesNotExistException rather than returning null.
        if (vaultMatter == null) { throw new VaultObjectDoesNotExistException(); }
        // A matter that exists but is in another state is reported as an error instead of being
        // returned.
        if (vaultMatter.getState() != state) {
            throw new VaultRestException(iu.getFormattedString("VaultRestClient.Error.MatterDoesNotMatchState", vaultMatter.getName(), state, vaultMatter.getState().toLocalizedString()));
        }
        return vaultMatter;
    }

    /**
     * Returns a single matter matching a given name
     * @param matterName String name of the matter. Matches must be exact. Case sensitive.
     * @param state The type/state of the Google Vault matter
     * @return VaultMatter object
     * @throws IOException if something goes wrong
     */
    public VaultMatter getMatterForName(String matterName, MatterState state) throws IOException {
        List<VaultMatter> vaultMatters = getMatters(state);
        // Exact, case-sensitive name comparison; a matter whose name is null would throw here.
        vaultMatters.removeIf(matter -> !matter.getName().equals(matterName));
        if (vaultMatters.isEmpty()) {
            // state is dereferenced for the message, so a null state fails here with a
            // NullPointerException when nothing matches.
            throw new VaultObjectDoesNotExistException(iu.getFormattedString("VaultRestClient.Error.MatterNameWithStateNotFound", matterName, state.toLocalizedString()));
        } else if (vaultMatters.size() > 1) {
            String errorMessage = iu.getFormattedString("VaultRestClient.Error.MultipleMattersWithName", vaultMatters.size(), matterName);
            throw new VaultRestException(errorMessage);
        }
        return vaultMatters.get(0);
    }

    /**
     * Returns the single matter matching a given name regex
     * @param nameRegex String regex of the name of the matter. Case sensitive.
     * @param state The type/state of the Google Vault matter
     * @return VaultMatter object
     * @throws IOException if something goes wrong
     */
    public VaultMatter getMatterForNameRegex(String nameRegex, MatterState state, Function<VaultMatter, String> idGenerator, Function<VaultMatter, String> nameGenerator) throws IOException {
        // Uses find, so the regex may match anywhere in the name unless anchored with ^ and $.
        RegexMatchingResult<VaultMatter> matchingMattersResult = getObjectsForNameRegex(nameRegex, getMatters(state), idGenerator, nameGenerator);
        List<VaultMatter> matchingMatters = matchingMattersResult.results;
        Set<String> namesWithIds = matchingMattersResult.namesWithIds;
        if (matchingMatters.isEmpty()) {
            throw new VaultObjectDoesNotExistException(iu.getFormattedString("VaultRestClient.Error.MatterNameRegexWithStateNotFound", nameRegex, state.toLocalizedString()));
        } else if (matchingMatters.size() > 1) {
            // The message lists "name (ID x)" entries so the user can tell apart matters that
            // share a name.
            String errorMessage = iu.getFormattedString("VaultRestClient.Error.MultipleMattersMatchingRegex", namesWithIds.size(), String.join(", ", namesWithIds));
            throw new VaultRestException(errorMessage);
        }
        return matchingMatters.get(0);
    }

    /**
     * Creates a new matter
     * @param vaultMatter The Google Vault matter object to create. The "id" field may be omitted.
     * @return VaultMatter object parsed from the response
     * @throws IOException if something goes wrong
     */
    public VaultMatter createMatter(VaultMatter vaultMatter) throws IOException {
        String endpoint = "/matters";
        return proxyApiRequest(endpoint, "POST", vaultMatter, new GenericType<VaultMatter>(){});
    }

    /**
     * Closes an existing matter
     * @param matterId String identifier of the matter
     * @return VaultMatter object parsed from the response
     * @throws IOException if something goes wrong
     */
    public VaultMatter closeMatter(String matterId) throws IOException {
        String endpoint = "/matters/" + matterId + ":close";
        return postMatterAction(endpoint, "POST");
    }

    /**
     * Deletes an existing matter
     * @param matterId String identifier of the matter
     * @return VaultMatter object parsed from the response
     * @throws IOException if something goes wrong
     */
    public VaultMatter deleteMatter(String matterId) throws IOException {
        String endpoint = "/matters/" + matterId;
        // Deletion goes through the same response parsing as close, reopen and undelete.
        return postMatterAction(endpoint, "DELETE");
    }

    /**
     * Reopens a matter
     * @param matterId String identifier of the matter
     * @return VaultMatter object parsed from the response
     * @throws IOException if something goes wrong
     */
    public VaultMatter reopenMatter(String matterId) throws IOException {
        String endpoint = "/matters/" + matterId + ":reopen";
        return postMatterAction(endpoint, "POST");
    }

    /**
     * Reverts deletion of an existing matter
     * @param matterId String identifier of the matter
     * @return VaultMatter object parsed from the response
     * @throws IOException if something goes wrong
     */
    public VaultMatter undeleteMatter(String matterId) throws IOException {
        String endpoint = "/matters/" + matterId + ":undelete";
        return postMatterAction(endpoint, "POST");
    }

    /**
     * Adds a saved search to a matter
     * @param matterId String identifier of the matter
     * @param savedQuery VaultSavedQuery object with request data and "id" field omitted
     * @return VaultSavedQuery object parsed from the response
     * @throws IOException if something goes wrong
     */
    public VaultSavedQuery createSavedQuery(String matterId, VaultSavedQuery savedQuery) throws IOException {
        String endpoint = "/matters/" + matterId + "/savedQueries";
        return proxyApiRequest(endpoint, "POST", savedQuery, new GenericType<VaultSavedQuery>(){});
    }

    /**
     * Gets a list of all saved queries belonging to the matter
     * @param matterId String identifier of the matter
     * @return List containing all VaultSavedQuery objects for the matter
     * @throws IOException if something goes wrong
     */
    public List<VaultSavedQuery> getSavedQueries(String matterId) throws IOException {
        String endpoint = "/matters/" + matterId + "/savedQueries";
        return proxyApiPagedGetRequest(endpoint, "savedQueries", new GenericType<List<VaultSavedQuery>>(){});
    }

    /**
     * Adds an export to a matter
     * @param matterId String identifier of the matter
     * @param export VaultExport object with request data and “id” field omitted
     * @return VaultExport parsed from response
     * @throws IOException if something goes wrong
     */
    public VaultExport createExport(String matterId, VaultExport export) throws IOException {
        String endpoint = "/matters/" + matterId + "/exports";
        return proxyApiRequest(endpoint, "POST", export, new GenericType<VaultExport>(){});
    }

    /**
     * Gets a list of all exports belonging to the matter
     * @param matterId String identifier of the matter
     * @return List containing all VaultExport objects for the matter
     * @throws IOException if something goes wrong
     */
    public List<VaultExport> getExports(String matterId) throws IOException {
        String endpoint = "/matters/" + matterId + "/exports";
        return proxyApiPagedGetRequest(endpoint, "exports", new GenericType<List<VaultExport>>(){});
    }

    /**
     * Retrieves a download token to allow downloading a cloud export
     * @return String download token
     * @throws IOException if something goes wrong
     */
    public String getCloudDownloadToken() throws IOException {
        String endpoint = "/cloudDownloadToken";
        return proxyApiGetRequest(endpoint, new GenericType<String>(){});
    }

    /**
     * Creates a hold in Google Vault
     * @param matterId ID of the matter to perform operation in
     * @param hold The hold parameters
     * @return VaultHold object parsed from the response
     * @throws IOException if something goes wrong
     */
    public VaultHold createHold(String matterId, VaultHold hold) throws IOException {
        String endpoint = "/matters/" + matterId + "/holds";
        return proxyApiRequest(endpoint, "POST", hold, new GenericType<VaultHold>(){});
    }

    /**
     * Gets a list of all holds belonging to the matter
     * @param matterId String identifier of the matter
     * @return List containing all VaultHold objects for the matter
     * @throws IOException if something goes wrong
     */
    public List<VaultHold> getHolds(String matterId) throws IOException {
        String endpoint = "/matters/" + matterId + "/holds";
        return proxyApiPagedGetRequest(endpoint, "holds", new GenericType<List<VaultHold>>(){});
    }

    /**
     * Removes a collection of accountsIds from a hold
     * @param matterId String identifier of the matter
     * @param holdId String identifier of the hold
     * @param accountIds The set of user account IDs
     * @return Map filled with response from request
     * @throws IOException if something goes wrong
     */
    public Map<String, Object> removeHeldAccountsFromHold(String matterId, String holdId, Collection<String> accountIds) throws IOException {
        String endpoint = "/matters/" + matterId + "/holds/" + holdId + ":removeHeldAccounts";
        Map<String, Collection<String>> body = new HashMap<>();
        // An empty or null collection sends an empty JSON object with no accountIds key.
        if (accountIds != null && !accountIds.isEmpty()) {
            body.put("accountIds", accountIds);
        }
        return proxyApiRequest(endpoint, "POST", body, new GenericType<Map<String, Object>>(){});
    }

    /**
     * Deletes a hold within a matter
     * @param matterId ID of the matter to perform operation in
     * @param holdId ID of the hold to delete
     * @throws IOException if something goes wrong
     */
    public void deleteHold(String matterId, String holdId) throws IOException {
        String endpoint = "/matters/" + matterId + "/holds/" + holdId;
        // 0 is passed as the expected-status argument of the base client's request method.
        proxyApiRequest(endpoint, "DELETE", 0);
    }

    /**
     * Generic method for parsing the state of a matter object after a matter action
     * (ex: reopen, delete, undelete, etc...)
     * @param endpoint The URL of the matter action
     * @param method The HTTP method to use
     * @return Parsed VaultMatter object from the API response
     * @throws IOException if something goes wrong
     */
    protected VaultMatter postMatterAction(String endpoint, String method) throws IOException {
        Map<String, Object> response = proxyApiRequest(endpoint, method, null, new GenericType<Map<String, Object>>(){});
        // Some actions wrap the matter in a "matter" field and others return the matter itself, so
        // both shapes are accepted.
        Object matter = response.getOrDefault("matter", response);
        return objectMapper.convertValue(matter, VaultMatter.class);
    }

    protected <ResponseType> ResponseType proxyApiPagedGetRequest(String endpoint, String pagedValueKey, GenericType<ResponseType> entityType) throws IOException {
        // Expects status 200; the proxy follows pages and merges the list found under
        // pagedValueKey across all pages.
        ApiProxyRequest apiProxyRequest = buildApiProxyRequest(endpoint, "GET", 200);
        apiProxyRequest.setPageRequests(true);
        apiProxyRequest.setPagedValueKey(pagedValueKey);
        return proxyApiRequest(apiProxyRequest, entityType);
    }

    /**
     * Generic method for filtering a list of VaultObjects based on a regex match of their names.
     * Should be called on the result of one of the get methods for VaultObject getters such as getMatters, getExports, etc...
     * @param nameRegex regex to match names of objects against
     * @param vaultObjects the list of VaultObjects to be filtered
     * @param nameGenerator an object for translating each VaultObject into a name that will be tested for matching
     * @return List of VaultObjects whose names matched the regex
     */
    public static <T extends VaultObject> List<T> getObjectsForNameRegex(String nameRegex, List<T> vaultObjects, Function<T, String> nameGenerator) {
        // No ID generator is given, so only the matched objects are returned and no name-with-ID
        // labels are built.
        return getObjectsForNameRegex(nameRegex, vaultObjects, null, nameGenerator).results;
    }

    private static <T extends VaultObject> RegexMatchingResult<T> getObjectsForNameRegex(String nameRegex, List<T> vaultObjects, Function<T, String> idGenerator, Function<T, String> nameGenerator) {
        // The regex is compiled on each call; an invalid pattern throws PatternSyntaxException to
        // the caller.
        Pattern namePattern = Pattern.compile(nameRegex);
        List<T> matchingObjects = new ArrayList<>();
        Set<String> objectNamesWithIds = new HashSet<>();
        for (T vaultObject : vaultObjects) {
            String objectName = nameGenerator.apply(vaultObject);
            Matcher matcher = namePattern.matcher(objectName);
            if (matcher.find()) {
                matchingObjects.add(vaultObject);
                if (idGenerator != null) {
                    // Labels are only built when an ID generator is supplied; as a set, identical
                    // labels collapse into one.
                    objectNamesWithIds.add(objectName + " (ID " + idGenerator.apply(vaultObject) + ")");
                }
            }
        }
        return new RegexMatchingResult<>(matchingObjects, objectNamesWithIds);
    }

    /**
     * A simple class for the getObjectsForNameRegex generic method to return
     * to its callers a list of matching objects and a set of names with IDs for use
     * in error messages (in the case that multiple matters of the same name are matched)
     */
    private static class RegexMatchingResult<T> {
        private final List<T> results;
        private final Set<String> namesWithIds;
        private RegexMatchingResult(List<T> results, Set<String> namesWithIds) {
            this.results = results;
            this.namesWithIds = namesWithIds;
        }
    }
}
