/*
 * Holds a team's name, email and site URL. Id, name and email are copied from a Group when the
 * object is constructed, and the site URL is set only through its setter.
 */
package com.ralravia.automate.utils.models.api.userservice;

import com.ralravia.automate.utils.models.internal.googleapi.Group;

public class MicrosoftTeam implements UserServiceObject {
    /**
     * Filled only by the constructor, from the group's id; no setter in this class writes this
     * field.
     */
    private String id;
    private String userServiceId;
    private String name;
    private String email;
    private String siteUrl;

    /**
     * The group must be non-null. userServiceId and siteUrl stay null after construction, because
     * no constructor assigns them.
     */
    public MicrosoftTeam(Group group) {
        this.id = group.getId();
        this.name = group.getName();
        this.email = group.getEmail();
    }


    @Override
    public String getText() {
        return null;
    }

    @Override
    public String sortKey() {
        return null;
    }

    @Override
    public UserServiceObject clone() {
        return null;
    }

    @Override
    public UserServiceObject toDbObject() {
        return null;
    }

    @Override
    public UserServiceObjectType getObjectType() {
        return null;
    }

    @Override
    public String getId() {
        return null;
    }

    @Override
    public void setId(String id) {

    }

    @Override
    public String getUserServiceId() {
        return null;
    }

    @Override
    public void setUserServiceId(String userServiceId) {

    }

    public String getName() {
        return name;
    }

    public String getEmail() {
        return email;
    }

    public String getSiteUrl() {
        return siteUrl;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setSiteUrl(String siteUrl) {
        this.siteUrl = siteUrl;
    }
}
