/*
 * Base class for clients that talk to a user service. Subclasses supply configuration updates,
 * shutdown, account listing with inactive and deleted filters, and password authentication that
 * yields a BearerUser. The base class adds only a helper that fabricates mock accounts, using a
 * Random shared by the instance.
 */
package com.ralravia.automate.dropwizard.utils.models;

import com.ralravia.automate.dropwizard.utils.security.bearer.BearerUser;
import com.ralravia.automate.utils.general.MockUtils;
import com.ralravia.automate.utils.general.UidUtils;
import com.ralravia.automate.utils.models.api.user.PasswordAuthenticationSubmission;
import com.ralravia.automate.utils.models.api.user.UserAccount;
import com.ralravia.automate.utils.models.api.user.UserAccountPlatform;
import com.ralravia.automate.utils.models.api.user.UserAccountState;
import com.ralravia.automate.utils.models.internal.user.UserService;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public abstract class UserServiceClient {

	/**
	 * Shared per instance; in the shown code it supplies the digit appended to mock emails when
	 * changingValues is set.
	 */
	protected final Random random = new Random();

	public abstract void update(UserService userService) throws Exception;

	public abstract void close();

	public abstract boolean supportsPasswordAuthentication();

	public abstract List<UserAccount> getUserAccounts(UserService userService, boolean includeInactive) throws Exception;

	public abstract List<UserAccount> getUserAccounts(UserService userService, boolean includeInactive, boolean includeDeleted) throws Exception;

	public abstract BearerUser authenticateUser(PasswordAuthenticationSubmission passwordAuthenticationSubmission) throws Exception;

	protected List<UserAccount> buildMockUserAccounts (String userServiceId, UserAccountPlatform platform, int count, boolean changingValues) {
		List<UserAccount> mockUserAccounts = new ArrayList<>();
		// A count of zero or less skips the loop and returns an empty list.
		for(int i = 0; i < count; i++){
			UserAccount userAccount = new UserAccount();
			userAccount.setUserServiceId(userServiceId);
			userAccount.setUserAccountState(UserAccountState.ACTIVE);
			userAccount.setPlatform(platform);
			String name = "m" + MockUtils.getInstance().getName(i) + i + "@example.com";
			// The id is derived from the name string, not from the Random, so only the email
			// varies between calls.
			userAccount.setId(UidUtils.fromString(name));
			userAccount.setName(name);
			String email = "mock." + MockUtils.getInstance().getName(i) + "." + i + "@example.com";
			if(changingValues) {
				email += random.nextInt(5);
			}
			userAccount.setEmail(email);
			mockUserAccounts.add(userAccount);
		}
		return mockUserAccounts;
	}

}
