/*
 * Represents a unified group as a user-service object identified by email and built from a raw
 * attribute map, with fallbacks for missing fields. Its email is both display text and sort key.
 * toDbObject returns a copy with id and service id removed, and equals and hashCode both use id,
 * service id and email.
 */
package com.ralravia.automate.utils.models.api.userservice;

import java.util.Map;
import java.util.Objects;

public class MicrosoftUnifiedGroup implements UserServiceObject {
    private String id;
    private String userServiceId;
    private String email;

    public MicrosoftUnifiedGroup() {
    }

    public MicrosoftUnifiedGroup(Map<String,Object> entry) {
        // Prefers "mail" and falls back to "email" when "mail" is absent or only whitespace. The
        // blank check trims, but the value stored is not trimmed.
        this.email = (String)entry.get("mail");
        if(this.email == null || this.email.trim().isEmpty()) {
            this.email = (String)entry.get("email");
        }

        this.id = (String)entry.get("id");
        if(this.id == null || this.id.trim().isEmpty()) {
            this.id = this.email;
        }
    }

    @Override
    public MicrosoftUnifiedGroup clone() {
        try{
            // A shallow copy via Object.clone, which does not throw here since the interface
            // extends Cloneable.
            return (MicrosoftUnifiedGroup)super.clone();
        }
        catch(CloneNotSupportedException ex) {
            return null;
        }
    }

    @Override
    public UserServiceObject toDbObject() {
        MicrosoftUnifiedGroup dbGroup = clone();
        // Clearing on the clone leaves the caller's ids intact; only the email survives into the
        // stored form.
        dbGroup.setId(null);
        dbGroup.setUserServiceId(null);
        return dbGroup;
    }

    @Override
    public UserServiceObjectType getObjectType() {
        return UserServiceObjectType.UNIFIED_GROUP;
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
        return userServiceId;
    }

    @Override
    public void setUserServiceId(String userServiceId) {
        this.userServiceId = userServiceId;
    }

    @Override
    public String getText() {
        return email;
    }

    @Override
    public String sortKey() {
        return getText();
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    @Override
    public boolean equals(Object obj) {
        // Exact-class match first, then a null-safe comparison of each field pair, kept consistent
        // with hashCode over the same three fields.
        if(obj == null || !obj.getClass().equals(this.getClass())) return false;
        MicrosoftUnifiedGroup group = (MicrosoftUnifiedGroup)obj;
        return (this.id == null && group.id == null || this.id != null && this.id.equals(group.id))
                && (this.userServiceId == null && group.userServiceId == null || this.userServiceId != null && this.userServiceId.equals(group.userServiceId))
                && (this.email == null && group.email == null || this.email != null && this.email.equals(group.email));
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, userServiceId, email);
    }

    @Override
    public String toString() {
        return "Microsoft unified group " + getId();
    }
}
