/*
 * Represents a Google group as a UserServiceObject of type GOOGLE_GROUP, built from a Group with
 * its id, name and email. The email followed by the name forms both the text and the sort key, so
 * groups order by email first. toDbObject returns a shallow clone with id and userServiceId
 * cleared. equals and hashCode cover all four fields.
 */
package com.ralravia.automate.utils.models.api.userservice;

import com.ralravia.automate.utils.models.internal.googleapi.Group;

import java.util.Objects;

public class GoogleGroup implements UserServiceObject {
    private String id;
    private String userServiceId;
    private String name;
    private String email;

    public GoogleGroup() {
    }

    /**
     * userServiceId stays null until setUserServiceId is called.
     */
    public GoogleGroup(Group group) {
        this.id = group.getId();
        this.name = group.getName();
        this.email = group.getEmail();
    }

    @Override
    public String getText() {
        return email + name;
    }

    @Override
    public String sortKey() {
        return this.getText();
    }

    @Override
    public GoogleGroup clone() {
        try {
            return (GoogleGroup) super.clone();
        } catch (CloneNotSupportedException e) {
            return null;
        }
    }

    @Override
    public UserServiceObject toDbObject() {
        // Clearing id and userServiceId on the clone leaves this object's values untouched,
        // because the fields are Strings and only the copy is changed.
        GoogleGroup dbGroup = this.clone();
        dbGroup.setId(null);
        dbGroup.setUserServiceId(null);
        return dbGroup;
    }

    @Override
    public UserServiceObjectType getObjectType() {
        return UserServiceObjectType.GOOGLE_GROUP;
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

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    /**
     * All fields are compared with nulls treated as equal.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null || !obj.getClass().equals(getClass())) {
            return false;
        } else {
            GoogleGroup group = (GoogleGroup)obj;
            // Objects.equals for id performs the same null-tolerant test as the longhand checks on
            // the other three fields. Because id is compared, a copy from toDbObject does not
            // equal a source that still has an id.
            return Objects.equals(this.id, group.id) &&
                    (this.userServiceId == null && group.userServiceId == null ||
                            this.userServiceId != null && this.userServiceId.equals(group.userServiceId)) &&
                    (this.name == null && group.name == null ||
                            this.name != null && this.name.equals(group.name)) &&
                    (this.email == null && group.email == null ||
                            this.email != null && this.email.equals(group.email));
        }
    }

    @Override
    public int hashCode() {
        // Hashes the same four fields that equals compares, so equal groups hash alike.
        return Objects.hash(this.id, this.userServiceId, this.name, this.email);
    }

    @Override
    public String toString() {
        return "Google Group " + getId();
    }
}
