/*
 * Abstract base that gives a model a permission set and a clone whose set is a separate HashSet,
 * so changing the copy's permissions leaves the original's untouched.
 */
package com.ralravia.automate.utils.api.internal.permission;

import io.swagger.v3.oas.annotations.media.Schema;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

public abstract class UserPermissionModel implements Serializable, Cloneable {

    @Schema(description = "User Permissions")
    Set<Permission> userPermissions;

    public Set<Permission> getUserPermissions() {
        return userPermissions;
    }

    /**
     * Requires userPermissions to be non-null, because HashSet.addAll throws NullPointerException
     * on a null argument.
     */
    public Set<Permission> cloneUserPermissions() {
        HashSet<Permission> result = new HashSet<Permission>();

        result.addAll(userPermissions);

        return result;
    }

    public void setUserPermissions(Set<Permission> userPermissions) {
        this.userPermissions = userPermissions;
    }

    @Override
    public UserPermissionModel clone() {
        try {
            UserPermissionModel clonedObject = (UserPermissionModel) super.clone();

            // Deep clone
            clonedObject.userPermissions = new HashSet<Permission>();
            // A null source set still gives the copy an empty set, so its permissions are never
            // null.
            if (userPermissions != null) {
                clonedObject.userPermissions.addAll(userPermissions);
            }

            return clonedObject;
        } catch (CloneNotSupportedException ex) {
            return null;
        }
    }
}
