/*
 * Synchronizes a Google user service by fetching four object kinds: groups, org units, chat spaces
 * and shared drives. Each list comes from the OIDC client and goes to the inherited
 * persistUserServiceObjects, and the returned values are summed. The four steps run in a fixed
 * order, each in its own try block, so a failure in one is logged and skipped while the others
 * still run and count. The userService field and persistence come from UserServiceWorker.
 */
package com.ralravia.automate.scheduler.workers;

import com.ralravia.automate.dropwizard.utils.models.UserServiceClient;
import com.ralravia.automate.scheduler.SchedulerApplication;
import com.ralravia.automate.scheduler.security.oidc.google.GoogleOidcUserServiceClient;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.models.api.userservice.GoogleChatSpace;
import com.ralravia.automate.utils.models.api.userservice.GoogleDrive;
import com.ralravia.automate.utils.models.api.userservice.GoogleGroup;
import com.ralravia.automate.utils.models.api.userservice.GoogleOrgUnit;
import com.ralravia.automate.utils.models.api.userservice.UserServiceObjectType;
import com.ralravia.automate.utils.models.internal.user.UserService;

import java.io.IOException;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class GoogleUserServiceWorker extends UserServiceWorker {

    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(GoogleUserServiceWorker.class);

    /**
     * Accepts any UserService. The client passed to synchronizeObjects later must still be a
     * GoogleOidcUserServiceClient.
     */
    public GoogleUserServiceWorker(SchedulerApplication schedulerApplication, UserService userService) {
        super(schedulerApplication, userService);
    }

    /**
     * The cast throws ClassCastException before any step runs if another client type is passed,
     * and nothing here catches it. The result is the sum of the persist results: if groups, org
     * units and drives return 3, 0 and 2 and the chat space query fails, the result is 5.
     */
    @Override
    public int synchronizeObjects(UserServiceClient userServiceClient) {
        // get oidc service reference
        GoogleOidcUserServiceClient googleUserServiceClient = (GoogleOidcUserServiceClient)userServiceClient;

        // add up number of successfully synchronized objects
        int synchronizedObjectsCount = 0;

        // Catching Exception rather than just IOException means runtime errors in one step also
        // leave the remaining steps running.
        try {
            synchronizedObjectsCount += synchronizeGroups(googleUserServiceClient);
        } catch (Exception e) {
            LOGGER.error("Could not synchronize " + userService + " Google Groups", e);
        }

        try {
            synchronizedObjectsCount += synchronizeOrgUnits(googleUserServiceClient);
        } catch (Exception e) {
            LOGGER.error("Could not synchronize " + userService + " Google OrgUnits", e);
        }

        try {
            synchronizedObjectsCount += synchronizeChatSpaces(googleUserServiceClient);
        } catch (Exception e) {
            LOGGER.error("Could not synchronize " + userService + " Google ChatSpaces", e);
        }

        try {
            synchronizedObjectsCount += synchronizeSharedDrives(googleUserServiceClient);
        } catch (Exception e) {
            LOGGER.error("Could not synchronize " + userService + " Google SharedDrives", e);
        }

        return synchronizedObjectsCount;
    }

    /**
     * Times the groups query in UTC millis and logs whole seconds, because integer division drops
     * the remainder: a 2999 ms query logs as 2 s. An IOException from the client propagates to
     * synchronizeObjects.
     */
    private int synchronizeGroups(GoogleOidcUserServiceClient googleOidcUserServiceClient) throws IOException {
        // get the data
        LOGGER.info("Querying " + userService + " google groups");
        long startMs = DateTime.now(DateTimeZone.UTC).getMillis();
        List<GoogleGroup> serviceGroups = googleOidcUserServiceClient.getGroups();
        long endMs = DateTime.now(DateTimeZone.UTC).getMillis();
        LOGGER.info("Querying " + userService + " groups took " + ((endMs - startMs) / 1000) + " s");
        LOGGER.info("Google OIDC Authentication Service " + userService.getName() + " found " + serviceGroups.size() + " Groups");

        // save the data
        return persistUserServiceObjects(UserServiceObjectType.GOOGLE_GROUP, serviceGroups);
    }

    /**
     * Follows the groups step's pattern for org units. The count is logged before persisting, so
     * the log shows what was found even if saving then fails.
     */
    private int synchronizeOrgUnits(GoogleOidcUserServiceClient googleOidcUserServiceClient) throws IOException {
        // get the data
        LOGGER.info("Querying " + userService + " google orgUnits");
        long startMs = DateTime.now(DateTimeZone.UTC).getMillis();
        List<GoogleOrgUnit> serviceOrgUnits = googleOidcUserServiceClient.getOrgUnits();
        long endMs = DateTime.now(DateTimeZone.UTC).getMillis();
        LOGGER.info("Querying " + userService + " orgUnits took " + ((endMs - startMs) / 1000) + " s");
        LOGGER.info("Google OIDC Authentication Service " + userService.getName() + " found " + serviceOrgUnits.size() + " OrgUnits");

        // save the data
        return persistUserServiceObjects(UserServiceObjectType.GOOGLE_ORG_UNIT, serviceOrgUnits);
    }

    /**
     * Follows the same timing and logging pattern for chat spaces. A null list from the client
     * would fail at size() and be caught by the caller.
     */
    private int synchronizeChatSpaces(GoogleOidcUserServiceClient googleOidcUserServiceClient) throws IOException {
        // get the data
        LOGGER.info("Querying " + userService + " google chat spaces");
        long startMs = DateTime.now(DateTimeZone.UTC).getMillis();
        List<GoogleChatSpace> serviceChatSpaces = googleOidcUserServiceClient.getChatSpaces();
        long endMs = DateTime.now(DateTimeZone.UTC).getMillis();
        LOGGER.info("Querying " + userService + " chat spaces took " + ((endMs - startMs) / 1000) + " s");
        LOGGER.info("Google OIDC Authentication Service " + userService.getName() + " found " + serviceChatSpaces.size() + " Chat Spaces");

        // save the data
        return persistUserServiceObjects(UserServiceObjectType.GOOGLE_CHAT_SPACE, serviceChatSpaces);
    }

    /**
     * Shared drives are persisted under GOOGLE_SHARED_DRIVE. They run last, so slow earlier steps
     * delay them, but failed earlier steps do not stop them.
     */
    private int synchronizeSharedDrives(GoogleOidcUserServiceClient googleOidcUserServiceClient) throws IOException {
        // get the data
        LOGGER.info("Querying " + userService + " google shared drives");
        long startMs = DateTime.now(DateTimeZone.UTC).getMillis();
        List<GoogleDrive> serviceDrives = googleOidcUserServiceClient.getSharedDrives();
        long endMs = DateTime.now(DateTimeZone.UTC).getMillis();
        LOGGER.info("Querying " + userService + " shared drives took " + ((endMs - startMs) / 1000) + " s");
        LOGGER.info("Google OIDC Authentication Service " + userService.getName() + " found " + serviceDrives.size() + " Shared Drives");

        // save the data
        return persistUserServiceObjects(UserServiceObjectType.GOOGLE_SHARED_DRIVE, serviceDrives);
    }

}
