/*
 * Data holder for one chat space membership: its resource name and the member user. The nested
 * paged response returns one page's memberships list from getValue, so code written against
 * PagedResponse can read memberships and the next-page token together.
 */
package com.ralravia.automate.utils.models.internal.googleapi;

import java.util.List;

public class ChatSpaceMembership extends GoogleApiObject {
    private String name;
    private ChatSpaceUser member;

    public String getName() {
        return name;
    }

    public ChatSpaceUser getMember() {
        return member;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setMember(ChatSpaceUser member) {
        this.member = member;
    }

    public static class PagedChatSpaceMembershipResponse extends PagedResponse<ChatSpaceMembership> {
        private List<ChatSpaceMembership> memberships;

        @Override
        public List<ChatSpaceMembership> getValue() {
            return memberships;
        }

        public void setMemberships(List<ChatSpaceMembership> memberships) {
            this.memberships = memberships;
        }
    }
}
