/*
 * Represents a Google organizational unit as a UserServiceObject of type GOOGLE_ORG_UNIT. Built
 * from an OrgUnit, it takes the unit id, name and path. Its text and sort key are the path
 * followed by the name, so units sort under their paths. toDbObject returns a shallow clone with
 * id and userServiceId cleared. equals and hashCode use the same four fields.
 */
package com.ralravia.automate.utils.models.api.userservice;

import com.ralravia.automate.utils.models.internal.googleapi.OrgUnit;

import java.util.Objects;

public class GoogleOrgUnit implements UserServiceObject {
    private String id;
    private String userServiceId;
    private String name;
    private String path;

    public GoogleOrgUnit() {
    }

    /**
     * userServiceId is not part of OrgUnit, so it stays null until set.
     */
    public GoogleOrgUnit(OrgUnit orgUnit) {
        this.id = orgUnit.getOrgUnitId();
        this.name = orgUnit.getName();
        this.path = orgUnit.getOrgUnitPath();
    }

    @Override
    public String getText() {
        // The path and name are joined with no separator: path "/Sales" and name "Sales" give
        // "/SalesSales".
        return path + name;
    }

    @Override
    public String sortKey() {
        return this.getText();
    }

    @Override
    public GoogleOrgUnit clone() {
        try {
            return (GoogleOrgUnit) super.clone();
        } catch (CloneNotSupportedException e) {
            return null;
        }
    }

    @Override
    public UserServiceObject toDbObject() {
        // Only the copy loses id and userServiceId; since the fields are Strings, the source keeps
        // its values.
        GoogleOrgUnit dbGroup = this.clone();
        dbGroup.setId(null);
        dbGroup.setUserServiceId(null);
        return dbGroup;
    }

    @Override
    public UserServiceObjectType getObjectType() {
        return UserServiceObjectType.GOOGLE_ORG_UNIT;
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

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    /**
     * id may be null, as on a copy from toDbObject; all four fields take
     * part.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null || !obj.getClass().equals(getClass())) {
            return false;
        } else {
            GoogleOrgUnit orgUnit = (GoogleOrgUnit)obj;
            // After toDbObject clears id and userServiceId, the copy equals its source only if
            // both of those were already null on the source.
            return Objects.equals(this.id, orgUnit.id) &&
                    (this.userServiceId == null && orgUnit.userServiceId == null ||
                            this.userServiceId != null && this.userServiceId.equals(orgUnit.userServiceId)) &&
                    (this.name == null && orgUnit.name == null ||
                            this.name != null && this.name.equals(orgUnit.name)) &&
                    (this.path == null && orgUnit.path == null ||
                            this.path != null && this.path.equals(orgUnit.path));
        }
    }

    @Override
    public int hashCode() {
        // Hashes the same four fields that equals compares, so equal units hash alike.
        return Objects.hash(this.id, this.userServiceId, this.name, this.path);
    }

    @Override
    public String toString() {
        return "Google OrgUnit " + getId();
    }
}
