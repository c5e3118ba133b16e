/*
 * Represents a Google shared drive as a UserServiceObject of type GOOGLE_SHARED_DRIVE, built from
 * a Drive with its id and name. The name serves as both display text and sort key. toDbObject
 * returns a shallow clone with id and userServiceId cleared. equals and hashCode both use id,
 * userServiceId and name, and treat two nulls as equal.
 */
package com.ralravia.automate.utils.models.api.userservice;

import com.ralravia.automate.utils.models.internal.googleapi.Drive;

import java.util.Objects;

public class GoogleDrive implements UserServiceObject {
    private String id;
    private String name;
    private String userServiceId;

    public GoogleDrive() {
    }

    /**
     * userServiceId is left null and has to be set separately.
     */
    public GoogleDrive(Drive drive) {
        this.id = drive.getId();
        this.name = drive.getName();
    }

    @Override
    public String getText() {
        return name;
    }

    @Override
    public String sortKey() {
        return this.getText();
    }

    @Override
    public GoogleDrive clone() {
        try {
            return (GoogleDrive) super.clone();
        } catch (CloneNotSupportedException e) {
            return null;
        }
    }

    @Override
    public UserServiceObject toDbObject() {
        // The clone is shallow, but its fields are Strings, so clearing the two ids changes only
        // the copy.
        GoogleDrive drDrive = clone();
        drDrive.setId(null);
        drDrive.setUserServiceId(null);
        return drDrive;
    }

    @Override
    public UserServiceObjectType getObjectType() {
        return UserServiceObjectType.GOOGLE_SHARED_DRIVE;
    }

    @Override
    public String getId() {
        return this.id;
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

    /**
     * id may be null, as on a stored copy made by toDbObject.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null || !obj.getClass().equals(getClass())) {
            return false;
        } else {
            GoogleDrive drive = (GoogleDrive)obj;
            // Because id takes part, a stored copy equals its source only when the source's id and
            // userServiceId are null as well.
            return Objects.equals(this.id, drive.id) &&
                    (this.userServiceId == null && drive.userServiceId == null ||
                            this.userServiceId != null && this.userServiceId.equals(drive.userServiceId)) &&
                    (this.name == null && drive.name == null ||
                            this.name != null && this.name.equals(drive.name));
        }
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields that equals compares, so equal drives hash alike.
        return Objects.hash(this.id, this.userServiceId, this.name);
    }

    @Override
    public String toString() {
        return "Google Drive " + getId();
    }
}
