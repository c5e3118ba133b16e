/*
 * Common contract for objects a user service lists: display text, sort key, copying, a storable
 * form, object kind, and id pair.
 */
package com.ralravia.automate.utils.models.api.userservice;

public interface UserServiceObject extends Cloneable{
    String getText();
    String sortKey();
    /**
     * Redeclared public with a narrower return type, so callers can copy without Object.clone's
     * protected access or a cast.
     */
    UserServiceObject clone();
    UserServiceObject toDbObject();
    UserServiceObjectType getObjectType();
    String getId();
    void setId(String id);
    String getUserServiceId();
    void setUserServiceId(String userServiceId);
}
