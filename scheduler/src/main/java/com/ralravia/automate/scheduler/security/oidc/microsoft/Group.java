package com.ralravia.automate.scheduler.security.oidc.microsoft;

/**
 * A directory group the signed-in Microsoft user is a member of (Graph /me/memberOf).
 */
public class Group extends DirectoryObject {
    /**
     * Group keeps its own fields behind the overridden accessors below. Values set through a Group
     * are stored here.
     */
    private String id;
    private String objectId;
    private String objectType;
    private String displayName;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    @Override
    public String getObjectId() {
        return objectId;
    }

    @Override
    public void setObjectId(String objectId) {
        this.objectId = objectId;
    }

    @Override
    public String getObjectType() {
        return objectType;
    }

    @Override
    public void setObjectType(String objectType) {
        this.objectType = objectType;
    }

    @Override
    public String getDisplayName() {
        return displayName;
    }

    @Override
    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }
}
