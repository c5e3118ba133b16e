package com.ralravia.automate.scheduler.security.relativity;

import java.util.List;

/**
 * The Relativity user named by a signed impersonation token.
 */
public class RelativityImpersonatedUser {
    private String userEmail;
    private String userId;
    /**
     * The setter stores the given list reference as is, so later changes to that list show up in
     * this user's groups.
     */
    private List<RelativityObject> userGroups;

    public String getUserEmail() {
        return userEmail;
    }

    public void setUserEmail(String userEmail) {
        this.userEmail = userEmail;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public List<RelativityObject> getUserGroups() {
        return userGroups;
    }

    public void setUserGroups(List<RelativityObject> userGroups) {
        this.userGroups = userGroups;
    }
}
