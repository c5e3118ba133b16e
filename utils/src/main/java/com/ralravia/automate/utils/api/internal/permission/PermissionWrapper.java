package com.ralravia.automate.utils.api.internal.permission;

/**
 * A permission as a bean, so that its name binds as the "permission" value of a statement.
 */
public class PermissionWrapper {
    private final Permission permission;

    public PermissionWrapper(Permission permission) {
        this.permission = permission;
    }

    /**
     * Returns the enum constant's name; a wrapper built with a null permission throws
     * NullPointerException here.
     */
    public String getPermission() {
        return permission.name();
    }
}
