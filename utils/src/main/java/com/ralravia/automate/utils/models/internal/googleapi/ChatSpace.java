/*
 * Plain data holder for a chat space read from a Google API: its resource name, display name,
 * space type and a single-user bot DM flag. The nested paged response holds one page of spaces in
 * its spaces list and returns that list from getValue. The next-page token comes from
 * PagedResponse, so generic paging code can handle it through the base type.
 */
package com.ralravia.automate.utils.models.internal.googleapi;

import java.util.List;

public class ChatSpace extends GoogleApiObject {
    private String name;
    private String displayName;
    private ChatSpaceType spaceType;
    private boolean singleUserBotDm;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public ChatSpaceType getSpaceType() {
        return spaceType;
    }

    public void setSpaceType(ChatSpaceType spaceType) {
        this.spaceType = spaceType;
    }

    public boolean getSingleUserBotDm() {
        return singleUserBotDm;
    }

    public void setSingleUserBotDm(boolean singleUserBotDm) {
        this.singleUserBotDm = singleUserBotDm;
    }

    public static class PagedChatSpaceResponse extends PagedResponse<ChatSpace> {
        private List<ChatSpace> spaces;

        @Override
        public List<ChatSpace> getValue() {
            return spaces;
        }

        public void setSpaces(List<ChatSpace> spaces) {
            this.spaces = spaces;
        }
    }
}
