/*
 * Data holder for a directory user from a Google API: ID, primary email, organisational unit path
 * and a UserName for the name. The nested paged response keeps one page of users in its users list
 * and returns it from getValue. It inherits the next-page token from PagedResponse, so paging code
 * can treat it like the other paged responses.
 */
package com.ralravia.automate.utils.models.internal.googleapi;

import java.util.List;

public class User extends GoogleApiObject {

    private String id;

    private String primaryEmail;

    private String orgUnitPath;

    private UserName name;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getPrimaryEmail() {
        return primaryEmail;
    }

    public void setPrimaryEmail(String primaryEmail) {
        this.primaryEmail = primaryEmail;
    }

    public String getOrgUnitPath() {
        return orgUnitPath;
    }

    public void setOrgUnitPath(String orgUnitPath) {
        this.orgUnitPath = orgUnitPath;
    }

    public UserName getName() {
        return name;
    }

    public void setName(UserName name) {
        this.name = name;
    }

    public static class PagedUserResponse extends PagedResponse<User> {
        private List<User> users;

        @Override
        public List<User> getValue() {
            return users;
        }

        public void setUsers(List<User> users) {
            this.users = users;
        }
    }
}
