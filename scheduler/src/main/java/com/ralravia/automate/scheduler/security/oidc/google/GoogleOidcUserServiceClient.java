/*
 * Lists Google Workspace directory objects for an OIDC user service: users, groups, org units,
 * chat spaces and shared drives. It does this by borrowing a signed-in VaultServiceSession from a
 * Vault third-party service linked to that user service. Each listing method first calls
 * getFirstThirdPartyServiceSession and returns an empty list if no session is found. Otherwise it
 * turns every fetched item into an API model tagged with the user service id, then clears the
 * service's update message. When the scheduler configuration turns on mock options, generated
 * users and groups are added after the real ones.
 */
package com.ralravia.automate.scheduler.security.oidc.google;

import com.ralravia.automate.scheduler.SchedulerApplication;
import com.ralravia.automate.scheduler.security.oidc.generic.GenericOidcUserServiceClient;
import com.ralravia.automate.scheduler.security.thirdparty.VaultServiceSession;
import com.ralravia.automate.utils.general.InternationalizationUtils;
import com.ralravia.automate.utils.general.UidUtils;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.models.api.thirdparty.ThirdPartyAuthenticationScope;
import com.ralravia.automate.utils.models.api.thirdparty.ThirdPartyService;
import com.ralravia.automate.utils.models.api.thirdparty.ThirdPartyUserCredential;
import com.ralravia.automate.utils.models.api.thirdparty.VaultService;
import com.ralravia.automate.utils.models.api.user.UserAccount;
import com.ralravia.automate.utils.models.api.user.UserAccountPlatform;
import com.ralravia.automate.utils.models.api.user.UserAccountState;
import com.ralravia.automate.utils.models.api.userservice.GoogleChatSpace;
import com.ralravia.automate.utils.models.api.userservice.GoogleDrive;
import com.ralravia.automate.utils.models.api.userservice.GoogleGroup;
import com.ralravia.automate.utils.models.api.userservice.GoogleOrgUnit;
import com.ralravia.automate.utils.models.internal.googleapi.ChatSpace;
import com.ralravia.automate.utils.models.internal.googleapi.Drive;
import com.ralravia.automate.utils.models.internal.googleapi.Group;
import com.ralravia.automate.utils.models.internal.googleapi.OrgUnit;
import com.ralravia.automate.utils.models.internal.googleapi.User;
import com.ralravia.automate.utils.models.internal.user.OidcUserService;
import com.ralravia.automate.utils.models.internal.user.UserService;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class GoogleOidcUserServiceClient extends GenericOidcUserServiceClient {


    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(GoogleOidcUserServiceClient.class);
    private static final InternationalizationUtils iu = InternationalizationUtils.getInstance("SchedulerText");

    public GoogleOidcUserServiceClient(SchedulerApplication schedulerApplication, OidcUserService oidcUserService) throws GeneralSecurityException {
        super(schedulerApplication, oidcUserService);
    }

    @Override
    public List<UserAccount> getUserAccounts(UserService userService, boolean firstPageOnly) throws IOException {

        LOGGER.info("Getting Google Workspace users");
        List<UserAccount> userAccounts = new ArrayList<>();
        // With no usable session, the empty list is returned at once and the update message is
        // left unchanged.
        VaultServiceSession vaultServiceSession = getFirstThirdPartyServiceSession();
        if (vaultServiceSession == null) {
            return userAccounts;
        }

        LOGGER.info("Querying google users with thirdPartyService " + vaultServiceSession.getServiceId() + " userCredential, signed in as: " + vaultServiceSession.getUserCredential().getUsername());
        for (User googleUser : vaultServiceSession.getUsers(true)) {
            UserAccount userAccount = createGoogleUser(userService, googleUser);
            userAccounts.add(userAccount);
        }
        // The message is cleared only after every user has been converted. An IOException from
        // getUsers propagates and leaves the message as it was.
        oidcUserService.setUpdateMessage(null);

        // OIDC Specific mock options...
        boolean mockOptionsEnabled = schedulerApplication.getConfiguration().getMockOptionsEnabled();
        if (mockOptionsEnabled) {
            // Mock accounts come from the inherited buildMockUserAccounts and are appended after
            // the real accounts. They use the count and changing-values settings from
            // configuration and the id of the userService passed in.
            userAccounts.addAll(buildMockUserAccounts(userService.getId(), UserAccountPlatform.GOOGLE_WORKSPACE, schedulerApplication.getConfiguration().getMockOptionsCount(), schedulerApplication.getConfiguration().getMockOptionsChangingValues()));
        }

        return userAccounts;
    }

    @NotNull
    private static UserAccount createGoogleUser(UserService userService, User googleUser) {
        UserAccount userAccount = new UserAccount();
        userAccount.setUserServiceId(userService.getId());
        userAccount.setUserAccountState(UserAccountState.ACTIVE);
        userAccount.setPlatform(UserAccountPlatform.GOOGLE_WORKSPACE);
        userAccount.setId(googleUser.getId());
        userAccount.setName(googleUser.getPrimaryEmail());
        userAccount.setEmail(googleUser.getPrimaryEmail());
        Map<String, Object> attributes = new HashMap<>();
        attributes.put("orgUnitPath", googleUser.getOrgUnitPath());
        attributes.put("displayName", googleUser.getName().getFullName());
        userAccount.setAttributes(attributes);
        return userAccount;
    }


    public List<GoogleGroup> getGroups() throws IOException {

        LOGGER.info("Getting Google Groups for: " + oidcUserService.getName());
        List<GoogleGroup> googleGroups = new ArrayList<>();
        VaultServiceSession vaultServiceSession = getFirstThirdPartyServiceSession();
        if (vaultServiceSession == null) {
            return googleGroups;
        }

        LOGGER.info("Querying google groups with thirdPartyService " + vaultServiceSession.getServiceId() + " userCredential, signed in as: " + vaultServiceSession.getUserCredential().getUsername());
        for (Group group : vaultServiceSession.getGroups(true)) {
            GoogleGroup googleGroup = new GoogleGroup(group);
            // Groups are tagged with this client's own oidcUserService id, whereas users take the
            // id of the userService argument.
            googleGroup.setUserServiceId(oidcUserService.getId());
            googleGroups.add(googleGroup);
        }
        oidcUserService.setUpdateMessage(null);

        boolean mockOptionsEnabled = schedulerApplication.getConfiguration().getMockOptionsEnabled();
        if (mockOptionsEnabled) {
            // Only the count is passed here. buildMockGoogleGroups reads the changing-values flag
            // from configuration itself.
            googleGroups.addAll(buildMockGoogleGroups(oidcUserService.getId(), schedulerApplication.getConfiguration().getMockOptionsCount()));
        }

        return googleGroups;
    }


    public List<GoogleOrgUnit> getOrgUnits() throws IOException {
        LOGGER.info("Getting Google OrgUnits for: " + oidcUserService.getName());
        List<GoogleOrgUnit> googleOrgUnits = new ArrayList<>();
        VaultServiceSession vaultServiceSession = getFirstThirdPartyServiceSession();
        if (vaultServiceSession == null) {
            return googleOrgUnits;
        }
        LOGGER.info("Querying google orgUnits with thirdPartyService " + vaultServiceSession.getServiceId() + " userCredential, signed in as: " + vaultServiceSession.getUserCredential().getUsername());
        // Unlike users and groups, org units get no mock entries.
        for (OrgUnit orgUnit : vaultServiceSession.getOrgUnits(true)) {
            GoogleOrgUnit googleOrgUnit = new GoogleOrgUnit(orgUnit);
            googleOrgUnit.setUserServiceId(oidcUserService.getId());
            googleOrgUnits.add(googleOrgUnit);
        }
        oidcUserService.setUpdateMessage(null);
        return googleOrgUnits;
    }


    public List<GoogleChatSpace> getChatSpaces() throws IOException {

        LOGGER.info("Getting Google Chat Spaces for: " + oidcUserService.getName());
        List<GoogleChatSpace> googleChatSpaces = new ArrayList<>();
        VaultServiceSession vaultServiceSession = getFirstThirdPartyServiceSession();
        if (vaultServiceSession == null) {
            return googleChatSpaces;
        }
        LOGGER.info("Querying google chat spaces with thirdPartyService " + vaultServiceSession.getServiceId() + " userCredential, signed in as: " + vaultServiceSession.getUserCredential().getUsername());
        // Chat spaces follow the same pattern: fetch, wrap, tag with the service id, then clear
        // the update message.
        for (ChatSpace chatSpace : vaultServiceSession.getChatSpaces(true)) {
            GoogleChatSpace googleChatSpace = new GoogleChatSpace(chatSpace);
            googleChatSpace.setUserServiceId(oidcUserService.getId());
            googleChatSpaces.add(googleChatSpace);
        }
        oidcUserService.setUpdateMessage(null);

        return googleChatSpaces;
    }

    public List<GoogleDrive> getSharedDrives() throws IOException {

        LOGGER.info("Getting Google SharedDrives for: " + oidcUserService.getName());
        List<GoogleDrive> googleDrives = new ArrayList<>();
        VaultServiceSession vaultServiceSession = getFirstThirdPartyServiceSession();
        if (vaultServiceSession == null) {
            return googleDrives;
        }
        LOGGER.info("Querying google shared drives with thirdPartyService " + vaultServiceSession.getServiceId() + " userCredential, signed in as: " + vaultServiceSession.getUserCredential().getUsername());
        for (Drive drive : vaultServiceSession.getSharedDrives(true)) {
            GoogleDrive googleDrive = new GoogleDrive(drive);
            googleDrive.setUserServiceId(oidcUserService.getId());
            googleDrives.add(googleDrive);
        }
        oidcUserService.setUpdateMessage(null);

        return googleDrives;
    }


    private List<GoogleGroup> buildMockGoogleGroups(String userServiceId, int count) {
        List<GoogleGroup> mockGroups = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            GoogleGroup googleGroup = new GoogleGroup();
            googleGroup.setUserServiceId(userServiceId);
            String name = "mock.group." + i;
            if (schedulerApplication.getConfiguration().getMockOptionsChangingValues()) {
                // random is an inherited field, so the appended suffix can differ from call to
                // call.
                name = name + random.nextInt(5);
            }
            String email = name + "@example.com";
            googleGroup.setId(UidUtils.fromString(email));
            googleGroup.setName(name);
            googleGroup.setEmail(email);
            mockGroups.add(googleGroup);
        }
        return mockGroups;
    }


    /**
     * Returns the first signed-in Vault session found among the third-party services that use this
     * OIDC user service. It returns null when the resource is not available or no session
     * qualifies.
     */
    public VaultServiceSession getFirstThirdPartyServiceSession() {
        if (schedulerApplication.getThirdPartyServiceResource() != null) {
            for (ThirdPartyService thirdPartyService : schedulerApplication.getThirdPartyServiceResource().getThirdPartyServicesUsingOidcAuthenticationService(oidcUserService)) {
                // Only enabled VaultService entries count. Boolean.TRUE.equals treats a null
                // enabled flag as disabled.
                if (thirdPartyService instanceof VaultService && Boolean.TRUE.equals(thirdPartyService.getEnabled())) {
                    if (thirdPartyService.getAuthenticationScope() == ThirdPartyAuthenticationScope.SERVICE) {
                        try {
                            // For service-scoped authentication, the session is looked up under
                            // the OIDC user service id. A session that is not signed in is
                            // skipped, and the search goes on to the next service.
                            VaultServiceSession session = (VaultServiceSession) schedulerApplication.getThirdPartyServiceResource().getThirdPartyServiceSession(thirdPartyService.getId(), oidcUserService.getId(), true);
                            if (session.getSignedIn()) {
                                return session;
                            }
                        } catch (IOException e) {
                            // The IOException is logged and not rethrown, so one failing service
                            // does not stop the others from being tried.
                            LOGGER.error("Cannot retrieve client", e);
                        }
                    } else {
                        // For other scopes, it scans the USER-scope credentials of the service and
                        // opens a session for the first signed-in one. That session is returned
                        // without checking getSignedIn again. If opening fails, the error is
                        // logged and the next credential is tried.
                        for (ThirdPartyUserCredential userCredential : schedulerApplication.getSchedulerConfigurationDao().getThirdPartyUserCredentials(thirdPartyService.getId(), ThirdPartyAuthenticationScope.USER)) {
                            if (userCredential.getSignedIn()) {
                                try {
                                    return (VaultServiceSession) schedulerApplication.getThirdPartyServiceResource().getThirdPartyServiceSession(thirdPartyService.getId(), userCredential.getUserId(), true);
                                } catch (IOException e) {
                                    LOGGER.error("Cannot retrieve client", e);
                                }
                            }
                        }
                    }
                }
            }
        }
        return null;
    }


}
