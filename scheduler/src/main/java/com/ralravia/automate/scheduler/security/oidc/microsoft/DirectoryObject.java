/*
 * Declares the accessor contract for directory objects: an object id, an object type and a display
 * name, each with a getter and a setter.
 */
package com.ralravia.automate.scheduler.security.oidc.microsoft;

public abstract class DirectoryObject {

    public abstract String getObjectId();

    public abstract void setObjectId(String objectId);

    public abstract String getObjectType();

    public abstract void setObjectType(String objectType);

    public abstract String getDisplayName();

    public abstract void setDisplayName(String displayName);
}
