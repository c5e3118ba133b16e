package com.ralravia.automate.utils.models.internal.googleapi;

import java.util.List;

/**
 * Directory group.
 */
public class Group extends GoogleApiObject {
    private String id;
    private String name;
    private String email;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * The group's address. GroupMember also names its members by email.
     */
    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    /**
     * Page of groups kept under "groups". getValue() returns that list and may return null.
     */
    public static class PagedGroupResponse extends PagedResponse<Group> {
        private List<Group> groups;

        /**
         * As with the other paged responses, a missing "groups" list gives null here, not an empty
         * list.
         */
        @Override
        public List<Group> getValue() {
            return groups;
        }

        public void setGroups(List<Group> groups) {
            this.groups = groups;
        }
    }
}
