/*
 * Data holder for a chat user: resource name, display name, domain ID, user type and an anonymous
 * flag. Unlike the other chat models shown, it does not extend GoogleApiObject.
 */
package com.ralravia.automate.utils.models.internal.googleapi;

public class ChatSpaceUser {
    private String name;
    private String displayName;
    private String domainId;
    private ChatSpaceUserType type;
    /**
     * The accessors are isAnonymous and setAnonymous, so accessor-based mapping sees a property
     * named anonymous, while field-based mapping sees isAnonymous.
     */
    private boolean isAnonymous;

    public String getName() {
        return name;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getDomainId() {
        return domainId;
    }

    public ChatSpaceUserType getType() {
        return type;
    }

    public boolean isAnonymous() {
        return isAnonymous;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public void setDomainId(String domainId) {
        this.domainId = domainId;
    }

    public void setType(ChatSpaceUserType type) {
        this.type = type;
    }

    public void setAnonymous(boolean anonymous) {
        isAnonymous = anonymous;
    }
}
