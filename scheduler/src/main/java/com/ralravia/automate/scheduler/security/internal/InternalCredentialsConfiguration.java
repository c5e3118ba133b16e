/*
 * Holds the settings for internal logins: a display name, a list of credentials, and flags for
 * legal-hold eligibility and localhost restriction. getUserAccounts turns the credentials into
 * active user accounts on the INTERNAL platform, so callers can list internal users the same way
 * as accounts from other user services.
 */
package com.ralravia.automate.scheduler.security.internal;

import com.ralravia.automate.utils.general.UidUtils;
import com.ralravia.automate.utils.models.api.user.UserAccount;
import com.ralravia.automate.utils.models.api.user.UserAccountPlatform;
import com.ralravia.automate.utils.models.api.user.UserAccountState;

import java.util.ArrayList;
import java.util.List;

public class InternalCredentialsConfiguration {
    private String displayName;
    private List<Credential> credentials;
    private boolean usersEligibleLegalHoldAdministrator;
    private boolean usersEligibleLegalHoldCustodian;
    private boolean restrictToLocalhost;

    public boolean getRestrictToLocalhost() {
        return restrictToLocalhost;
    }

    public void setRestrictToLocalhost(boolean restrictToLocalhost) {
        this.restrictToLocalhost = restrictToLocalhost;
    }

    public String getDisplayName() {
        // An unset display name falls back to the fixed label, so callers never receive null here.
        if (displayName == null) {
            return "Internal-Testing";
        }

        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public List<Credential> getCredentials() {
        return credentials;
    }

    public void setCredentials(List<Credential> credentials) {
        this.credentials = credentials;
    }

    public boolean getUsersEligibleLegalHoldAdministrator() {
        return usersEligibleLegalHoldAdministrator;
    }

    public void setUsersEligibleLegalHoldAdministrator(boolean usersEligibleLegalHoldAdministrator) {
        this.usersEligibleLegalHoldAdministrator = usersEligibleLegalHoldAdministrator;
    }

    public boolean getUsersEligibleLegalHoldCustodian() {
        return usersEligibleLegalHoldCustodian;
    }

    public void setUsersEligibleLegalHoldCustodian(boolean usersEligibleLegalHoldCustodian) {
        this.usersEligibleLegalHoldCustodian = usersEligibleLegalHoldCustodian;
    }

    /**
     * Builds a new list on each call; a null credentials list yields an empty list rather than an
     * error.
     */
    public List<UserAccount> getUserAccounts() {
        List<UserAccount> userAccounts = new ArrayList<>();
        if (credentials != null) {
            for (Credential credential : credentials) {
                // Credentials without an email are skipped, so three credentials of which one
                // lacks an email produce two accounts.
                if (credential.getEmail() != null) {
                    UserAccount userAccount = new UserAccount();
                    userAccount.setEmail(credential.getEmail());
                    userAccount.setName(credential.getUsername());
                    userAccount.setPlatform(UserAccountPlatform.INTERNAL);
                    // Internal accounts are always marked active; no other state is set for them
                    // here.
                    userAccount.setUserAccountState(UserAccountState.ACTIVE);
                    // The service id is derived from the INTERNAL platform name for every account,
                    // not from any configured service.
                    userAccount.setUserServiceId(UidUtils.fromString(UserAccountPlatform.INTERNAL.name()).toString());
                    userAccount.setId(credential.getId());
                    userAccounts.add(userAccount);
                }
            }
        }
        return userAccounts;
    }
}
