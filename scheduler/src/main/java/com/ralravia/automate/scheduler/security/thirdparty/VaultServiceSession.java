/*
 * Acts as a session against Google Vault and the related Google Workspace Admin Directory, Chat
 * and Drive REST APIs for one configured Vault service. Requests from proxy, getObjects and the
 * public list getters end in callPagedGetApi or callApi, and both funnel into callApiResponse.
 * That method resolves relative paths against the Vault base URL and version, rejects absolute
 * URLs outside the four known bases, and rewrites the host when a cloud URL is configured. List
 * results are memoised per session in the inherited cachedObjects map, while two concurrent maps,
 * of user emails and of org-unit paths, are filled from the scheduler's user-service store on
 * first use and cleared 60 seconds later. HTTP 429 responses are logged with any quota help link,
 * reset the response caches and are retried.
 */
package com.ralravia.automate.scheduler.security.thirdparty;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.ralravia.automate.scheduler.SchedulerApplication;
import com.ralravia.automate.utils.general.DropwizardRestClientFactory;
import com.ralravia.automate.utils.general.SerializationUtils;
import com.ralravia.automate.utils.licence.LicenceUtils;
import com.ralravia.automate.utils.licence.ModuleType;
import com.ralravia.automate.utils.licence.exceptions.LicenseException;
import com.ralravia.automate.utils.licence.services.LicenceInfo;
import com.ralravia.automate.utils.logging.LogChannel;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.models.api.thirdparty.ApiProxyRequest;
import com.ralravia.automate.utils.models.api.thirdparty.ImportedObjectsParseResult;
import com.ralravia.automate.utils.models.api.thirdparty.VaultService;
import com.ralravia.automate.utils.models.api.thirdparty.VaultUserCredential;
import com.ralravia.automate.utils.models.api.user.UserAccount;
import com.ralravia.automate.utils.models.api.user.UserAccountState;
import com.ralravia.automate.utils.models.api.userservice.GoogleChatSpace;
import com.ralravia.automate.utils.models.api.userservice.GoogleDrive;
import com.ralravia.automate.utils.models.api.userservice.GoogleGroup;
import com.ralravia.automate.utils.models.api.userservice.GoogleOrgUnit;
import com.ralravia.automate.utils.models.api.userservice.UserServiceObjectType;
import com.ralravia.automate.utils.models.internal.googleapi.ChatSpace;
import com.ralravia.automate.utils.models.internal.googleapi.Drive;
import com.ralravia.automate.utils.models.internal.googleapi.Group;
import com.ralravia.automate.utils.models.internal.googleapi.GroupMember;
import com.ralravia.automate.utils.models.internal.googleapi.GroupMemberType;
import com.ralravia.automate.utils.models.internal.googleapi.OrgUnit;
import com.ralravia.automate.utils.models.internal.googleapi.PagedResponse;
import com.ralravia.automate.utils.models.internal.googleapi.User;
import com.ralravia.automate.utils.models.internal.vault.CorpusType;
import com.ralravia.automate.utils.models.internal.vault.MatterState;
import com.ralravia.automate.utils.models.internal.vault.VaultExport;
import com.ralravia.automate.utils.models.internal.vault.VaultHold;
import com.ralravia.automate.utils.models.internal.vault.VaultLocation;
import com.ralravia.automate.utils.models.internal.vault.VaultMatter;
import com.ralravia.automate.utils.models.internal.vault.VaultSavedQuery;
import com.ralravia.automate.utils.models.internal.vault.VaultServiceObjectType;
import com.ralravia.automate.utils.models.internal.vault.export.ExportStatus;
import com.ralravia.automate.utils.models.internal.vault.hold.HeldLocation;
import com.ralravia.automate.utils.models.internal.vault.query.SearchMethod;
import com.ralravia.automate.utils.responsecache.CacheKey;
import com.ralravia.automate.utils.responsecache.ResponseCache;
import com.ralravia.automate.workflow.core.utils.general.ObjectMapperProvider;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.ws.rs.client.Entity;
import javax.ws.rs.core.GenericType;
import javax.ws.rs.core.Response;

/**
 * Binds the OIDC session base to the Vault service configuration and its user credential type.
 */
public class VaultServiceSession extends OidcThirdPartyServiceSession<VaultService, VaultUserCredential> {

  private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(VaultServiceSession.class);

  /**
   * Base for every relative path; callApiResponse appends "/" plus the API version and then the
   * path.
   */
  private static final String VAULT_API_URL = "https://vault.googleapis.com";
  private static final String ADMIN_DIRECTORY_API_URL = "https://admin.googleapis.com/admin/directory/v1";
  private static final String CHAT_API_URL = "https://chat.googleapis.com/v1";
  private static final String DRIVE_API_URL = "https://www.googleapis.com/drive/v3";
  /**
   * Built once in the main constructor and shared by reference with copies made through the copy
   * constructor.
   */
  private final ObjectMapper objectMapper;

  /**
   * Turns on retries, with the attempt limit read from the scheduler configuration and an initial
   * delay of 30 in whatever unit the base class uses.
   */
  @SuppressWarnings("unused")
  public VaultServiceSession(String userId, VaultService vaultService, VaultUserCredential userCredential, SchedulerApplication schedulerApplication) {
    super(userId, vaultService, userCredential, schedulerApplication);

    // Default API version, used by callApiResponse whenever a request carries no apiVersion of its
    // own.
    this.version = "v1";

    this.reattemptEnabled = true;
    this.maxAttempts = schedulerApplication.getConfiguration().getVaultServiceApiRequestMaxAttempts();
    this.initialDelayBetweenAttempts = 30;

    this.objectMapper = new ObjectMapperProvider().getContext(null);
  }

  /**
   * Copy constructor used by clone; it shares the object mapper, while the user-email and org-path
   * maps start empty in the copy because they are field initialisers.
   */
  public VaultServiceSession(VaultServiceSession session) {
    super(session);
    this.version = session.version;

    this.reattemptEnabled = session.reattemptEnabled;
    this.maxAttempts = session.maxAttempts;
    this.initialDelayBetweenAttempts = session.initialDelayBetweenAttempts;

    this.objectMapper = session.objectMapper;
  }

  /**
   * Dispatches a proxied request by endpoint string, with a few named endpoints answered locally
   * and every other endpoint forwarded to the Google APIs.
   */
  @Override
  public Object proxy(ApiProxyRequest apiProxyRequest) throws IOException {
    switch (apiProxyRequest.getEndpoint()) {
      case "/domain":
        return getUserDomain();
      case "/allUserIds":
        return getAllUserIds();
      case "/userIdsFromEmails":
        // The body must be a collection of strings or the cast fails; copying it into a HashSet
        // also drops duplicate entries.
        return getUserIdsFromEmails(new HashSet<>((Collection<String>) apiProxyRequest.getBody()));
      case "/userIdsFromGroups":
        return getUserIdsFromGroupEmails(new HashSet<>((Collection<String>) apiProxyRequest.getBody()));
      case "/userIdsFromOrgUnits":
        return getUserIdsFromOrgUnitIds(new HashSet<>((Collection<String>) apiProxyRequest.getBody()));
      case "/cloudDownloadToken":
        // Runs validateRequest before the credential token is handed back.
        validateRequest();
        return userCredential.getToken();

      default:
        Entity<Object> requestBody;
        // A missing body is sent as an empty JSON object rather than no entity.
        if (apiProxyRequest.getBody() != null) {
          requestBody = Entity.json(apiProxyRequest.getBody());
        } else {
          requestBody = Entity.json(new HashMap<>());
        }

        // With proxyResponse set, the raw Response is returned with the proxy flag true and is not
        // deserialised here.
        if (apiProxyRequest.getProxyResponse()) {
          return callApiResponse(apiProxyRequest.getEndpoint(), apiProxyRequest.getMethod(), requestBody, apiProxyRequest.getApiVersion(), true);
        } else if (apiProxyRequest.getPageRequests() && apiProxyRequest.getPagedValueKey() != null && !apiProxyRequest.getPagedValueKey().trim().isEmpty()) {
          return callGenericPagedGetApi(apiProxyRequest.getEndpoint(), apiProxyRequest.getPagedValueKey());
        } else {
          // Any other request is deserialised into a plain Object, so JSON objects come back as
          // maps and arrays as lists.
          return callApi(apiProxyRequest.getEndpoint(), apiProxyRequest.getMethod(), requestBody, new GenericType<Object>() {}, apiProxyRequest.getApiVersion());
        }
    }
  }

  @Override
  public Object getObjects(String serviceObjectType, Map<String, Object> parameters) throws IOException {
    // valueOf throws if the type name does not match a VaultServiceObjectType constant.
    VaultServiceObjectType objectType = VaultServiceObjectType.valueOf(serviceObjectType);
    // Read for every type, so it is simply null for MATTERS, which ignores it.
    String matterId = (String) parameters.get("matterId");

    switch (objectType) {
      case MATTERS:
        // A missing matterState makes valueOf throw NullPointerException, and an unknown name
        // throws IllegalArgumentException.
        MatterState matterState = MatterState.valueOf((String) parameters.get("matterState"));
        // Uses the cached matter list when there is one.
        return getMatters(false, matterState);

      case SAVED_QUERIES:
        return getSavedQueries(matterId);

      case EXPORTS:
        // Only exports that are in progress or completed are returned; null entries and other
        // statuses are dropped.
        return getExports(matterId).stream().filter(export -> {
          return export != null && (export.getStatus() == ExportStatus.IN_PROGRESS || export.getStatus() == ExportStatus.COMPLETED);
        }).collect(Collectors.toList());

      case ALL_HELD_LOCATIONS:
        // Keyed by location id, so a location held by several holds appears once, with the item
        // from the last hold visited.
        Map<String, HeldLocation.Item> heldLocations = new HashMap<>();
        // Stored org units, keyed by id, used to enrich org-unit locations with their stored
        // details.
        Map<String, GoogleOrgUnit> orgUnits = schedulerApplication.getUserServiceResource().getUserServiceObjects(UserServiceObjectType.GOOGLE_ORG_UNIT, userService.getId());

        for (VaultHold hold : getHolds(matterId)) {
          for (HeldLocation location : hold.getHeldLocations()) {
            HeldLocation.Item item = null;

            // Org-unit locations with a matching stored org unit use the richer item; all other
            // locations, and org units not found, fall back to the plain item.
            if (location.getType() == SearchMethod.ORG_UNIT) {
              GoogleOrgUnit orgUnit = orgUnits.get(location.getId());
              if (orgUnit != null) {
                item = location.getItem(orgUnit);
              }
            }

            if (item == null) {
              item = location.getItem();
            }

            heldLocations.put(location.getId(), item);
          }
        }

        // Returns the HashMap's values view, so the order follows hashing, not hold order.
        return heldLocations.values();

      default:
        throw new IllegalArgumentException("Invalid object type: " + objectType);
    }
  }

  @Override
  public ImportedObjectsParseResult<?> parseImportedObjects(String serviceObjectType, List<String[]> objectRows) {
    VaultServiceObjectType objectType = VaultServiceObjectType.valueOf(serviceObjectType);

    // User accounts are matched by exact email string, so the check is case-sensitive.
    Set<String> userEmails = new HashSet<>();
    for (UserAccount userAccount : schedulerApplication.getUserServiceResource().getUsers(userService.getId())) {
      userEmails.add(userAccount.getEmail());
    }

    Map<String, GoogleGroup> googleGroups = schedulerApplication.getUserServiceResource().getUserServiceObjects(UserServiceObjectType.GOOGLE_GROUP, userService.getId());
    // Maps both group id and group email to the email, so a row may name a group either way.
    Map<String, String> groupIdentifierToEmail = new HashMap<>();
    for (GoogleGroup group : googleGroups.values()) {
      groupIdentifierToEmail.put(group.getId(), group.getEmail());
      groupIdentifierToEmail.put(group.getEmail(), group.getEmail());
    }

    Map<String, GoogleOrgUnit> orgUnits= schedulerApplication.getUserServiceResource().getUserServiceObjects(UserServiceObjectType.GOOGLE_ORG_UNIT, userService.getId());
    // Org units may be given by id, name or path; when names collide, the unit visited last in map
    // order wins.
    Map<String, String> orgUnitIdentifierToId = new HashMap<>();
    for (GoogleOrgUnit orgUnit : orgUnits.values()) {
      orgUnitIdentifierToId.put(orgUnit.getId(), orgUnit.getId());
      orgUnitIdentifierToId.put(orgUnit.getName(), orgUnit.getId());
      orgUnitIdentifierToId.put(orgUnit.getPath(), orgUnit.getId());
    }

    Map<String, GoogleDrive> sharedDrives = schedulerApplication.getUserServiceResource().getUserServiceObjects(UserServiceObjectType.GOOGLE_SHARED_DRIVE, userService.getId());
    // Shared drives may be given by id or by name, both resolving to the drive id.
    Map<String, String> sharedDriveToId = new HashMap<>();
    for (GoogleDrive sharedDrive : sharedDrives.values()) {
      sharedDriveToId.put(sharedDrive.getId(), sharedDrive.getId());
      sharedDriveToId.put(sharedDrive.getName(), sharedDrive.getId());
    }

    Map<String, GoogleChatSpace> chatSpaces = schedulerApplication.getUserServiceResource().getUserServiceObjects(UserServiceObjectType.GOOGLE_CHAT_SPACE, userService.getId());
    // Chat spaces may be given by id, name or display name, all resolving to the space id.
    Map<String, String> chatSpaceToId = new HashMap<>();
    for (GoogleChatSpace chatSpace : chatSpaces.values()) {
      chatSpaceToId.put(chatSpace.getId(), chatSpace.getId());
      chatSpaceToId.put(chatSpace.getName(), chatSpace.getId());
      chatSpaceToId.put(chatSpace.getDisplayName(), chatSpace.getId());
    }

    switch (objectType) {
      case ALL_HELD_LOCATIONS:
        ImportedObjectsParseResult<VaultLocation> locationsParseResult = new ImportedObjectsParseResult<>();
        // Starts at 1 to skip the header row; for three rows, rows 1 and 2 are parsed.
        for (int i = 1; i < objectRows.size(); i++) {
          try {
            Object[] row = objectRows.get(i);
            VaultLocation location = VaultLocation.build(row);

            boolean invalid = false;
            switch (location.getSearchMethod()) {
              // Entire-org locations carry no target, so any value in the row is discarded.
              case ENTIRE_ORG:
                location.setValue(null);
                break;
              case ACCOUNT:
                // Group corpora resolve to the group's canonical email, while every other corpus
                // needs the value to be the email of a known user.
                if (location.getCorpusType() == CorpusType.GROUPS) {
                  String groupEmail = groupIdentifierToEmail.get(location.getValue());
                  if (groupEmail != null) {
                    location.setValue(groupEmail);
                  } else {
                    invalid = true;
                  }
                } else {
                  invalid = !userEmails.contains(location.getValue());
                }

                break;
              case ORG_UNIT:
                String orgUnitId = orgUnitIdentifierToId.get(location.getValue());
                if (orgUnitId != null) {
                  location.setValue(orgUnitId);
                } else {
                  invalid = true;
                }

                break;
              case SHARED_DRIVE:
                String sharedDriveId = sharedDriveToId.get(location.getValue());
                if (sharedDriveId != null) {
                  location.setValue(sharedDriveId);
                } else {
                  invalid = true;
                }

                break;
              case ROOM:
                String chatSpaceId = chatSpaceToId.get(location.getValue());
                if (chatSpaceId != null) {
                  location.setValue(chatSpaceId);
                } else {
                  invalid = true;
                }

                break;
              // Any other search method is accepted with its value unchanged.
              default:
                break;
            }

            if (!invalid) {
              locationsParseResult.add(location);
            } else {
              locationsParseResult.incrementInvalidCount();
            }
          } catch (Exception e) {
            LOGGER.error("Error parsing Vault location row " + i, e);
            locationsParseResult.incrementInvalidCount();
          }
        }

        return locationsParseResult;

      default:
        throw new IllegalArgumentException("Invalid object type: " + objectType);
    }
  }

  @Override
  public void assertInstanceLicensed() throws LicenseException {
    LicenceInfo licenseInfo = SchedulerApplication.getInstance().getLicenceUtils().assertLicenceInfo();
    LicenceUtils licenceUtils = new LicenceUtils(licenseInfo);
    licenceUtils.assertModuleLicensed(ModuleType.GOOGLE_COLLECTIONS, false);
  }

  @Override
  protected String testService(Map<String, Object> values) throws Exception {
    // We just need to call out to the service to ensure our connection details work.  This call doesn't really have
    // any "effect" other than proving the session can communicate with the service.
    return "Matters: " + getMatters(true, MatterState.OPEN).size();
  }

  @Override
  protected void startSession(LogChannel logChannel, Set<String> whitelistedCertFingerprints) throws GeneralSecurityException {
    this.logChannel = logChannel;
    this.client = DropwizardRestClientFactory.getClientWithWhitelistValidation(getClientName(), whitelistedCertFingerprints, schedulerApplication, schedulerApplication.getConfiguration());
  }

  @Override
  protected void closeSession() {
    // The client is null when startSession never ran, so close is guarded.
    if (client != null) {
      client.close();
    }
  }

  @Override
  public VaultServiceSession clone() {
    return new VaultServiceSession(this);
  }

  // API methods

  private Set<String> getAllUserIds() {
    populateUserEmailToIdCache();
    return new HashSet<>(userEmailToIdCache.values());
  }

  /**
   * An email with no cached user adds whatever the map returns for it.
   */
  private Set<String> getUserIdsFromEmails(Set<String> userEmails) {
    Set<String> userIds = new HashSet<>();

    populateUserEmailToIdCache();

    for (String userEmail : userEmails) {
      userIds.add(userEmailToIdCache.get(userEmail));
    }

    return userIds;
  }

  private Set<String> getUserIdsFromGroupEmails(Set<String> groupEmails) throws IOException {
    Set<String> userIds = new HashSet<>();

    // Fills the email cache here because getUserIdsFromGroup reads it without filling it itself.
    populateUserEmailToIdCache();

    for (String groupEmail : groupEmails) {
      userIds.addAll(getUserIdsFromGroup(groupEmail));
    }

    return userIds;
  }

  /**
   * Expands group members recursively, following nested groups by email and mapping user members
   * through the email cache.
   */
  private Set<String> getUserIdsFromGroup(String groupEmail) throws IOException {
    Set<String> userIds = new HashSet<>();

    for (GroupMember member : getGroupMembers(groupEmail)) {
      if (member.getType() == GroupMemberType.GROUP) {
        userIds.addAll(getUserIdsFromGroup(member.getEmail()));
      } else {
        userIds.add(userEmailToIdCache.get(member.getEmail()));
      }
    }

    return userIds;
  }

  /**
   * Maps the requested org-unit ids to their stored paths, then to active users whose orgUnitPath
   * attribute equals that path exactly; users in child units count only when the child's id is
   * also requested.
   */
  private Set<String> getUserIdsFromOrgUnitIds(Set<String> orgUnitIds) {
    Set<String> userIds = new HashSet<>();

    populateOrgPathToUserIds();
    Map<String, GoogleOrgUnit> orgUnits = schedulerApplication.getUserServiceResource().getUserServiceObjects(UserServiceObjectType.GOOGLE_ORG_UNIT, userService.getId());
    for (GoogleOrgUnit orgUnit : orgUnits.values()) {
      if (orgUnitIds.contains(orgUnit.getId()) && orgPathToUserIds.get(orgUnit.getPath()) != null) {
        userIds.addAll(orgPathToUserIds.get(orgUnit.getPath()));
      }
    }

    return userIds;
  }

  /**
   * Email to user-id lookup for active users of this service, refilled on demand and cleared 60
   * seconds after each fill.
   */
  private final Map<String, String> userEmailToIdCache = new ConcurrentHashMap<>();
  /**
   * Org-unit path to ids of active users whose orgUnitPath attribute holds that path, with the
   * same fill-and-clear cycle.
   */
  private final Map<String, Set<String>> orgPathToUserIds = new ConcurrentHashMap<>();

  /**
   * Only accounts that are active, belong to this service and have both an id and an email are
   * included.
   */
  private void populateUserEmailToIdCache() {
    // The emptiness check runs inside the lock, so one thread fills the cache and schedules a
    // clear while other callers wait until the fill is complete.
    synchronized (userEmailToIdCache) {
      if (userEmailToIdCache.isEmpty()) {
        for (UserAccount userAccount : schedulerApplication.getUserServiceResource().getUsers().values()) {
          if (userAccount.getUserAccountState() == UserAccountState.ACTIVE && userService.getId().equals(userAccount.getUserServiceId()) && userAccount.getId() != null && userAccount.getEmail() != null) {
            userEmailToIdCache.put(userAccount.getEmail(), userAccount.getId());
          }
        }

        // The clear runs on the scheduler's executor 60 seconds later, so the next caller after
        // that refills from the store.
        schedulerApplication.getScheduledExecutorService().schedule(userEmailToIdCache::clear, 60, TimeUnit.SECONDS);
      }
    }
  }

  private void populateOrgPathToUserIds() {
    // Same pattern as the email cache: the lock and the emptiness check mean one filler per cycle,
    // followed by a scheduled clear.
    synchronized (orgPathToUserIds) {
      if (orgPathToUserIds.isEmpty()) {
        for (UserAccount userAccount : schedulerApplication.getUserServiceResource().getUsers().values()) {
          if (userAccount.getUserAccountState() == UserAccountState.ACTIVE && userService.getId().equals(userAccount.getUserServiceId()) && userAccount.getId() != null && userAccount.getAttributes() != null) {
            String orgUnitPath = (String) userAccount.getAttributes().get("orgUnitPath");

            if (orgUnitPath != null) {
              // Per-path sets are concurrent so they match the map they live in.
              Set<String> userIds = orgPathToUserIds.computeIfAbsent(orgUnitPath, k -> ConcurrentHashMap.newKeySet());
              userIds.add(userAccount.getId());
            }
          }
        }

        schedulerApplication.getScheduledExecutorService().schedule(orgPathToUserIds::clear, 60, TimeUnit.SECONDS);
      }
    }
  }

  @SuppressWarnings("unchecked")
  public List<GroupMember> getGroupMembers(String groupEmail) throws IOException {
    List<GroupMember> members;

    String groupUsersKey = "groupMembers:" + groupEmail;
    members = (List<GroupMember>) cachedObjects.get(groupUsersKey);

    if (members == null) {
      String endpoint = ADMIN_DIRECTORY_API_URL + "/groups/" + groupEmail + "/members";

      members = callPagedGetApi(endpoint, new GenericType<GroupMember.PagedGroupMemberResponse>() {});
      cachedObjects.put(groupUsersKey, members);
    }

    return members;
  }

  @SuppressWarnings("unchecked")
  public List<User> getUsers(boolean bypassCache) throws IOException {
    List<User> users = null;

    String usersKey = "users";
    if (!bypassCache) {
      users = (List<User>) cachedObjects.get(usersKey);
    }

    if (users == null) {
      // Lists the users of the account's own customer through the Directory API's "my_customer"
      // alias.
      String endpoint = ADMIN_DIRECTORY_API_URL + "/users?customer=" + URLEncoder.encode("my_customer", StandardCharsets.UTF_8);
      users = callPagedGetApi(endpoint, new GenericType<User.PagedUserResponse>() {});
      cachedObjects.put(usersKey, users);
    }

    return users;
  }

  @SuppressWarnings("unchecked")
  public List<Group> getGroups(boolean bypassCache) throws IOException {
    List<Group> groups = null;

    String groupsKey = "groups";
    if (!bypassCache) {
      groups = (List<Group>) cachedObjects.get(groupsKey);
    }

    if (groups == null) {
      String endpoint = ADMIN_DIRECTORY_API_URL + "/groups?customer=" + URLEncoder.encode("my_customer", StandardCharsets.UTF_8);

      groups = callPagedGetApi(endpoint, new GenericType<Group.PagedGroupResponse>() {});
      cachedObjects.put(groupsKey, groups);
    }

    return groups;
  }

  @SuppressWarnings("unchecked")
  public List<OrgUnit> getOrgUnits(boolean bypassCache) throws IOException {
    List<OrgUnit> orgUnits = null;

    String orgUnitsKey = "orgUnits";
    if (!bypassCache) {
      orgUnits = (List<OrgUnit>) cachedObjects.get(orgUnitsKey);
    }

    if (orgUnits == null) {
      // Asks for all org units, including the parent unit.
      String endpoint = ADMIN_DIRECTORY_API_URL + "/customer/my_customer/orgunits?type=" + URLEncoder.encode("ALL_INCLUDING_PARENT", StandardCharsets.UTF_8);

      orgUnits = callPagedGetApi(endpoint, new GenericType<OrgUnit.PagedOrgUnitResponse>() {});
      cachedObjects.put(orgUnitsKey, orgUnits);
    }

    return orgUnits;
  }

  @SuppressWarnings("unchecked")
  public List<ChatSpace> getChatSpaces(boolean bypassCache) throws IOException {
    List<ChatSpace> chatSpaces = null;

    String chatSpacesKey = "chatSpaces";
    if (!bypassCache) {
      chatSpaces = (List<ChatSpace>) cachedObjects.get(chatSpacesKey);
    }

    if (chatSpaces == null) {
      // The filter restricts results to named spaces; the encoded filter is followed by
      // "&pageSize=100" in callPagedGetApi.
      String endpoint = CHAT_API_URL + "/spaces?filter=" + URLEncoder.encode("spaceType=\"SPACE\"", StandardCharsets.UTF_8);

      chatSpaces = callPagedGetApi(endpoint, new GenericType<ChatSpace.PagedChatSpaceResponse>() {});
      cachedObjects.put(chatSpacesKey, chatSpaces);
    }

    return chatSpaces;
  }

  @SuppressWarnings("unchecked")
  public List<Drive> getSharedDrives(boolean bypassCache) throws IOException {
    List<Drive> drives = null;

    String drivesKey = "sharedDrives";
    if (!bypassCache) {
      drives = (List<Drive>) cachedObjects.get(drivesKey);
    }

    if (drives == null) {
      String endpoint = DRIVE_API_URL + "/drives";

      drives = callPagedGetApi(endpoint, new GenericType<Drive.PagedDriveResponse>() {});
      cachedObjects.put(drivesKey, drives);
    }

    return drives;
  }

  @SuppressWarnings("unchecked")
  public List<VaultMatter> getMatters(boolean bypassCache, MatterState state) throws IOException {
    List<VaultMatter> matters = null;

    // The key includes the state, e.g. "mattersOPEN", so each state is cached separately; a null
    // state gives "mattersnull" and an unfiltered request.
    String mattersKey = "matters" + state;
    if (!bypassCache) {
      matters = (List<VaultMatter>) cachedObjects.get(mattersKey);
    }

    if (matters == null) {
      String getMattersUrl = "/matters";

      // Add search filters (we need to start with the "&" since these are input params without query type input
      if (state != null) {
        getMattersUrl += "?&state=" + URLEncoder.encode(state.name(), StandardCharsets.UTF_8);
      }

      // For OPEN this requests "/matters?&state=OPEN&pageSize=100" under the Vault base URL and
      // version.
      matters = callPagedGetApi(getMattersUrl, new GenericType<VaultMatter.PagedVaultMatterResponse>() {});
      cachedObjects.put(mattersKey, matters);
    }

    return matters;
  }

  @SuppressWarnings("unchecked")
  public List<VaultSavedQuery> getSavedQueries(String matterId) throws IOException {
    List<VaultSavedQuery> savedQueries;

    // Cached per matter id, with no bypass option.
    String savedQueriesKey = "savedQueries" + matterId;
    savedQueries = (List<VaultSavedQuery>) cachedObjects.get(savedQueriesKey);

    if (savedQueries == null) {
      String savedQueriesUrl = "/matters/" + matterId + "/savedQueries";

      savedQueries = callPagedGetApi(savedQueriesUrl, new GenericType<VaultSavedQuery.PagedVaultSavedQueryResponse>() {});
      cachedObjects.put(savedQueriesKey, savedQueries);
    }

    return savedQueries;
  }

  @SuppressWarnings("unchecked")
  public List<VaultExport> getExports(String matterId) throws IOException {
    List<VaultExport> exports;

    // Cached per matter id, so the status filter in getObjects runs on the full cached list.
    String exportsKey = "exports" + matterId;
    exports = (List<VaultExport>) cachedObjects.get(exportsKey);

    if (exports == null) {
      String exportsUrl = "/matters/" + matterId + "/exports";

      exports = callPagedGetApi(exportsUrl, new GenericType<VaultExport.PagedVaultExportResponse>() {});
      cachedObjects.put(exportsKey, exports);
    }

    return exports;
  }

  @SuppressWarnings("unchecked")
  public List<VaultHold> getHolds(String matterId) throws IOException {
    List<VaultHold> holds;

    // Cached per matter id, and read by getObjects when it collects held locations.
    String holdsKey = "holds" + matterId;
    holds = (List<VaultHold>) cachedObjects.get(holdsKey);

    if (holds == null) {
      String holdsUrl = "/matters/" + matterId + "/holds";

      holds = callPagedGetApi(holdsUrl, new GenericType<VaultHold.PagedVaultHoldResponse>() {});
      cachedObjects.put(holdsKey, holds);
    }

    return holds;
  }

  @SuppressWarnings("unchecked")
  private <T> List<T> callPagedGetApi(String url, GenericType<? extends PagedResponse<T>> genericType) throws IOException {
    List<T> result = new ArrayList<>();

    if (!url.contains("?")) {
      url += "?";
    }

    url += "&pageSize=100";

    String pageToken = null;
    do {
      String pagedUrl = url;

      if (pageToken != null) {
        pagedUrl += "&pageToken=" + URLEncoder.encode(pageToken, StandardCharsets.UTF_8);
      }

      // The wildcard type is narrowed with an unchecked cast so the typed GET can return a
      // PagedResponse of T.
      PagedResponse<T> pagedResponse = callGetApi(pagedUrl, (GenericType<PagedResponse<T>>) genericType);
      List<T> value = pagedResponse.getValue();
      // A page with no value list adds nothing but still supplies the next token.
      if (value != null) {
        result.addAll(value);
      }

      pageToken = pagedResponse.getNextPageToken();
    } while (pageToken != null && !pageToken.isBlank());

    return result;
  }

  @SuppressWarnings("unchecked")
  private List<Map<String, Object>> callGenericPagedGetApi(String url, String pagedValueKey) throws IOException {
    List<Map<String, Object>> result = new ArrayList<>();

    if (!url.contains("?")) {
      url += "?";
    }

    url += "&pageSize=100";

    String pageToken = null;
    do {
      String pagedUrl = url;

      if (pageToken != null) {
        pagedUrl += "&pageToken=" + URLEncoder.encode(pageToken, StandardCharsets.UTF_8);
      }

      Map<String, Object> pagedResponse = callGetApi(pagedUrl, new GenericType<Map<String, Object>>() {});
      // Throws ClassCastException if that field is present but not a list.
      List<Map<String, Object>> values = (List<Map<String, Object>>) pagedResponse.get(pagedValueKey);
      if (values != null) {
        result.addAll(values);
      }

      pageToken = (String) pagedResponse.get("nextPageToken");
    } while (pageToken != null && !pageToken.isBlank());

    return result;
  }

  // Utility methods

  private <ResponseType> ResponseType callGetApi(String url, GenericType<ResponseType> entityType) throws IOException {
    // GETs carry no body, and the API version falls back to the session default.
    return callApi(url, "GET", null, entityType);
  }

  private <RequestType, ResponseType> ResponseType callApi(String url, String method, Entity<RequestType> body, GenericType<ResponseType> entityType) throws IOException {
    return callApi(url, method, body, entityType, null);
  }

  private <RequestType, ResponseType> ResponseType callApi(String url, String method, Entity<RequestType> body, GenericType<ResponseType> entityType, String apiVersion) throws IOException {
    // try-with-resources closes the response once its entity has been read.
    try (Response response = callApiResponse(url, method, body, apiVersion, false)) {
      return readResponseEntity(objectMapper, response, entityType);
    }
  }

  private <RequestType> Response callApiResponse(String url, String method, Entity<RequestType> body, String apiVersion, boolean proxyRequest) throws IOException {
    String fullUrl;
    // Absolute https URLs are accepted only under one of the four Google bases; anything else is
    // taken as a Vault path.
    if (httpsPattern.matcher(url).find()) {
      if (!isGoogleApiUrl(url)) {
        throw new IllegalArgumentException("Invalid API URL: " + url);
      }
      fullUrl = url;
    } else {
      if (apiVersion == null) {
        apiVersion = version;
      }

      fullUrl = VAULT_API_URL + "/" + apiVersion + url;
    }

    // The host rewrite is applied after validation, so the allowlist is checked against the Google
    // host.
    return callApiResponse(googleCloudUrl(fullUrl), method, body, proxyRequest);
  }

  /**
   * The Scheduler's googleCloudUrl setting, when it is set, in place of the Google host of the URL.
   */
  private String googleCloudUrl(String url) {
    String cloudUrl = schedulerApplication.getConfiguration().getGoogleCloudUrl();
    return cloudUrl == null ? url : url.replaceFirst("^https://[^/]+", cloudUrl.replaceAll("/+$", ""));
  }

  private static boolean isGoogleApiUrl(String url) {
    for (String baseUrl : new String[]{VAULT_API_URL, ADMIN_DIRECTORY_API_URL, CHAT_API_URL, DRIVE_API_URL}) {
      if (url.equals(baseUrl) || url.startsWith(baseUrl + "/") || url.startsWith(baseUrl + "?")) {
        return true;
      }
    }
    return false;
  }

  @Override
  protected boolean reattemptResponse(Response response, String responseString) {
    // Too-many-requests responses are always retried, whatever else they contain.
    if (response.getStatus() == 429) {
      String errorMessage = parseErrorResponse(response, responseString);

      String requestHigherQuotaLink = parseRequestHigherQuotaLinkText(responseString);
      // The warning includes the parsed error message and, when one is found, the help text and
      // link for raising the quota, or null.
      logger.addWarning(iu.getFormattedString("VaultServiceSession.Log.ReachedUsageLimit", new Object[]{errorMessage, requestHigherQuotaLink}));

      // Resets the cached responses for this service and for the service list so later reads are
      // not served stale.
      ResponseCache.getInstance().resetKeyId(CacheKey.THIRD_PARTY_SERVICE, userCredential.getThirdPartyServiceId());
      ResponseCache.getInstance().resetKeyId(CacheKey.THIRD_PARTY_SERVICES);

      return true;
    } else {
      // All other statuses are decided by the base class.
      return super.reattemptResponse(response, responseString);
    }
  }

  @SuppressWarnings("unchecked")
  private String parseRequestHigherQuotaLinkText(String errorResponseString) {
    try {
      Map<String, Object> endServiceResponseMap = SerializationUtils.fromJson(errorResponseString, Map.class);
      Object endServiceResponseError = endServiceResponseMap.get("error");
      if (endServiceResponseError instanceof Map) {
        Object errorDetails = ((Map<String, Object>) endServiceResponseError).get("details");
        if (errorDetails instanceof List) {
          for (Object entry : ((List<Object>) errorDetails)) {
            if (entry instanceof Map) {
              Map<String, Object> entryMap = (Map<String, Object>) entry;

              String entryType = (String) entryMap.get("@type");
              if (entryType != null && entryType.toLowerCase().contains("help")) {
                return getRequestHigherQuotaLinkText(entryMap.get("links"));
              }
            }
          }
        }
      }
    } catch (Exception e) {
      LOGGER.warn("Cannot parse " + service.getPrintableServiceType() + " request higher quota link", e);
    }

    return null;
  }

  @SuppressWarnings("unchecked")
  private static String getRequestHigherQuotaLinkText(Object links) {
    if (links instanceof List) {
      for (Object linkDetails : ((List<Object>) links)) {
        if (linkDetails instanceof Map) {
          Map<String, Object> linkDetailsMap = (Map<String, Object>) linkDetails;

          String description = (String) linkDetailsMap.get("description");
          if (description == null || description.toLowerCase().contains("quota")) {
            String requestHigherQuotaLink = (String) linkDetailsMap.get("url");

            if (description != null) {
              if (description.endsWith(".")) {
                return description.substring(0, description.length() - 1) + ", " + requestHigherQuotaLink;
              } else {
                return description + ", " + requestHigherQuotaLink;
              }
            } else {
              return requestHigherQuotaLink;
            }
          }
        }
      }
    }

    return null;
  }

  /**
   * Returns the part after "@" of the signed-in credential's username, or the whole username when
   * it has no "@", and null when the session is not signed in.
   */
  private String getUserDomain() {
    if (getSignedIn()) {
      String domainName = userCredential.getUsername();

      if (domainName.contains("@")) {
        // With several "@" characters, only the segment after the first one is kept.
        domainName = domainName.split("@")[1];
      }

      return domainName;
    }

    return null;
  }
}
