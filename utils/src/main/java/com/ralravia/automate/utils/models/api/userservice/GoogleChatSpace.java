/*
 * Represents a Google Chat space as a UserServiceObject of type GOOGLE_CHAT_SPACE. Built from a
 * ChatSpace, it keeps the resource name and display name and derives id from the name. toDbObject
 * returns a shallow clone with id and userServiceId cleared. equals and hashCode use name,
 * userServiceId and displayName but not id, so two spaces that differ only in id are equal.
 */
package com.ralravia.automate.utils.models.api.userservice;

import com.ralravia.automate.utils.models.internal.googleapi.ChatSpace;

import java.util.Objects;

public class GoogleChatSpace implements UserServiceObject {
    private String id;
    private String name;
    private String displayName;
    private String userServiceId;

    public GoogleChatSpace() {
    }

    /**
     * userServiceId is not set here; the caller has to set it separately.
     */
    public GoogleChatSpace(ChatSpace chatSpace) {
        this.name = chatSpace.getName();
        this.displayName = chatSpace.getDisplayName();
        if (name != null) {
            // replace removes every "spaces/" in the name, not just a leading one: "spaces/AAAA"
            // gives id "AAAA". With a null name, id stays null.
            this.id = name.replace("spaces/", "");
        }
    }

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDisplayName() {
        return this.displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    // UserServiceObject
    @Override
    public String getText() {
        // Joins the two names with no separator: name "spaces/AAAA" and display name "Team" give
        // "spaces/AAAATeam", which is also the sort key.
        return name + displayName;
    }

    @Override
    public String sortKey() {
        return getText();
    }

    @Override
    public GoogleChatSpace clone() {
        try {
            return (GoogleChatSpace) super.clone();
        } catch (CloneNotSupportedException e) {
            return null;
        }
    }

    @Override
    public UserServiceObject toDbObject() {
        // All fields are Strings, so the shallow clone shares nothing that can be changed through
        // the source.
        GoogleChatSpace dbChatSpace = clone();
        dbChatSpace.setId(null);
        dbChatSpace.setUserServiceId(null);
        return dbChatSpace;
    }

    @Override
    public UserServiceObjectType getObjectType() {
        return UserServiceObjectType.GOOGLE_CHAT_SPACE;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public void setId(String id) {
        this.id = id;
    }

    @Override
    public String getUserServiceId() {
        return this.userServiceId;
    }

    @Override
    public void setUserServiceId(String userServiceId) {
        this.userServiceId = userServiceId;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null || !obj.getClass().equals(getClass())) {
            return false;
        } else {
            // id is left out of the comparison, which lets a copy from toDbObject still equal a
            // source whose userServiceId is also null.
            GoogleChatSpace chatSpace = (GoogleChatSpace)obj;
            return this.name.equals(chatSpace.name) &&
                    (this.userServiceId == null && chatSpace.userServiceId == null ||
                            this.userServiceId != null && this.userServiceId.equals(chatSpace.userServiceId)) &&
                    (this.displayName == null && chatSpace.displayName == null ||
                            this.displayName != null && this.displayName.equals(chatSpace.displayName));
        }
    }

    @Override
    public int hashCode() {
        // Uses the same three fields as equals, so equal spaces hash alike.
        return Objects.hash(this.userServiceId, this.name, this.displayName);
    }

    @Override
    public String toString() {
        return "Google ChatSpace " + getId();
    }
}
