/*
 * Synchronizes LDAP computers for an LDAP user service. The client is cast to LdapClient, and the
 * computer list is queried, timed and logged, then passed to the inherited
 * persistUserServiceObjects as COMPUTER objects. Unlike the Google worker, a failure also records
 * a formatted error on the service status, not just in the log.
 */
package com.ralravia.automate.scheduler.workers;

import com.ralravia.automate.dropwizard.utils.models.UserServiceClient;
import com.ralravia.automate.scheduler.SchedulerApplication;
import com.ralravia.automate.scheduler.security.ldap.LdapClient;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.models.api.userservice.LdapComputer;
import com.ralravia.automate.utils.models.api.userservice.UserServiceObjectType;
import com.ralravia.automate.utils.models.internal.user.LdapUserService;

import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class LdapUserServiceWorker extends UserServiceWorker {

    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(LdapUserServiceWorker.class);

    public LdapUserServiceWorker(SchedulerApplication schedulerApplication, LdapUserService userService) {
        super(schedulerApplication, userService);
    }

    @Override
    public int synchronizeObjects(UserServiceClient userServiceClient) {
        // get ldap service reference
        LdapClient ldapClient = (LdapClient)userServiceClient;

        // add up number of successfully synchronized objects
        int synchronizedObjectsCount = 0;

        try {
            synchronizedObjectsCount += synchronizeComputers(ldapClient);
        } catch (Exception e) {
            LOGGER.error("Could not synchronize " + userService + " Computers", e);
            // Calls iu.getFormattedString with the key UsersResource.ScheduledQueryError, the
            // service name and the exception, and stores the result as the status error. The
            // method then returns 0.
            userService.getStatus().setError(iu.getFormattedString("UsersResource.ScheduledQueryError", userService.getName(), e));
        }

        return synchronizedObjectsCount;
    }

    /**
     * Any exception from getComputers or from persisting propagates to synchronizeObjects, which
     * records it on the status. Elapsed time is logged with integer division, so 1500 ms shows as
     * 1s.
     */
    private int synchronizeComputers(LdapClient ldapClient) throws Exception {
        // get the data
        LOGGER.info("Querying " + userService + " computers");
        long startMs = DateTime.now(DateTimeZone.UTC).getMillis();
        List<LdapComputer> serviceComputers = ldapClient.getComputers(userService);
        long endMs = DateTime.now(DateTimeZone.UTC).getMillis();
        LOGGER.info("Querying " + userService + " computers took " + ((endMs - startMs) / 1000) + "s");
        LOGGER.info("LDAP Authentication Service " + userService.getName() + " found " + serviceComputers.size() + " Computers");

        // save the data
        return persistUserServiceObjects(UserServiceObjectType.COMPUTER, serviceComputers);
    }

}
