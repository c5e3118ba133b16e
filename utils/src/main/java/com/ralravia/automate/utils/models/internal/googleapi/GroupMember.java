package com.ralravia.automate.utils.models.internal.googleapi;

import java.util.List;

/**
 * Member of a directory group: a user or a nested group, named by email.
 */
public class GroupMember extends GoogleApiObject {
    private String email;
    private GroupMemberType type;

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    /**
     * Tells whether email belongs to a user or to a nested group. It is null when the response
     * gave no type.
     */
    public GroupMemberType getType() {
        return type;
    }

    public void setType(GroupMemberType type) {
        this.type = type;
    }

    /**
     * Page of members kept under "members". getValue() returns that list and may return null.
     */
    public static class PagedGroupMemberResponse extends PagedResponse<GroupMember> {
        private List<GroupMember> members;

        /**
         * A missing "members" list gives null here, not an empty list.
         */
        @Override
        public List<GroupMember> getValue() {
            return members;
        }

        public void setMembers(List<GroupMember> members) {
            this.members = members;
        }
    }
}
