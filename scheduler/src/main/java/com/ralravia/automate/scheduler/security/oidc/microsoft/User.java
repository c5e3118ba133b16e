package com.ralravia.automate.scheduler.security.oidc.microsoft;

/**
 * The signed-in Microsoft user (Graph /me).
 */
public class User extends DirectoryObject {
    /**
     * The Graph id is held apart from objectId. Neither setter writes the other field, so a user
     * can carry one without the other.
     */
    private String id;
    private String objectId;
    private String objectType;
    private String displayName;
    /**
     * userPrincipalName and mail are separate fields, and either may be null on its own.
     */
    private String userPrincipalName;
    private String mail;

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

    public String getUserPrincipalName() {
        return userPrincipalName;
    }

    public void setUserPrincipalName(String userPrincipalName) {
        this.userPrincipalName = userPrincipalName;
    }

    public String getMail() {
        return mail;
    }

    public void setMail(String mail) {
        this.mail = mail;
    }
}
