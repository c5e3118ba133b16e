/*
 * Serves a user service whose accounts are kept in the scheduler's own store but which cannot log
 * anyone in. Account listing reads the users DAO by the service id, inactive listings come back
 * empty, and password authentication always fails with a localized message. The class holds no
 * connection, so update and close have nothing to refresh or release.
 */
package com.ralravia.automate.scheduler.security.managed;

import com.ralravia.automate.dropwizard.utils.models.UserServiceClient;
import com.ralravia.automate.dropwizard.utils.security.bearer.BearerUser;
import com.ralravia.automate.scheduler.SchedulerApplication;
import com.ralravia.automate.utils.general.InternationalizationUtils;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.models.api.user.PasswordAuthenticationSubmission;
import com.ralravia.automate.utils.models.api.user.UserAccount;
import com.ralravia.automate.utils.models.internal.user.ManagedUserService;
import com.ralravia.automate.utils.models.internal.user.UserService;

import io.dropwizard.auth.AuthenticationException;

import java.util.ArrayList;
import java.util.List;

/**
 * A user service that doesn't support logins but maintains a list of users
 */
public class ManagedServiceUtil extends UserServiceClient {
    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(ManagedServiceUtil.class);

    /**
     * Message bundle that supplies the text of the authentication error thrown below.
     */
    private final InternationalizationUtils iu = InternationalizationUtils.getInstance("SchedulerText");

    public ManagedServiceUtil(ManagedUserService managedUserService) {
        // Do nothing
    }

    @Override
    public void update(UserService userService) throws Exception {
        // Do nothing
    }

    @Override
    public void close() {
        // Do nothing
    }

    @Override
    public boolean supportsPasswordAuthentication() {
        return false;
    }

    public List<UserAccount> getUserAccounts(UserService userService, boolean firstPageOnly) throws Exception {
        // firstPageOnly is not consulted; all stored users for the service id are returned in one
        // read.
        List<UserAccount> users = SchedulerApplication.getInstance().getUsersDao().getUsers(userService.getId());

        return users;
    }

    @Override
    public List<UserAccount> getUserAccounts(UserService userService, boolean firstPageOnly, boolean inactive) throws Exception {
        // Only active listings come from the store; a request with inactive=true returns a new
        // empty list instead.
        if (!inactive) {
            return getUserAccounts(userService, firstPageOnly);
        }

        return new ArrayList<>();
    }

    @Override
    public BearerUser authenticateUser(PasswordAuthenticationSubmission passwordAuthenticationSubmission) throws AuthenticationException {
        // supportsPasswordAuthentication returns false, so this path only throws
        // AuthenticationException.
        throw new AuthenticationException(iu.getString("InternalUtil.InvalidAuthenticationService"));
    }
}
