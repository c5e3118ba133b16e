package com.ralravia.automate.utils.models.api.userservice;

import java.util.Objects;

/**
 * A computer read from an LDAP directory. managedBy is the distinguished name of the user that
 * manages the computer.
 */
public class LdapComputer implements UserServiceObject {
    /**
     * No constructor takes a directory entry, so every field is filled through its setter.
     */
    private String id;
    private String userServiceId;
    private String name;
    /**
     * Read and written through getDN and setDN, with the upper-case name.
     */
    private String dn;
    private String hostName;
    private String managedBy;
    /**
     * Its accessors are getSAMAccountName and setSAMAccountName, with a capital S.
     */
    private String sAMAccountName;

    @Override
    public String getText() {
        // Only the name is shown and sorted on. dn, hostName and sAMAccountName play no part, and
        // a null name gives a null key.
        return name;
    }

    @Override
    public String sortKey() {
        return this.getText();
    }

    @Override
    public LdapComputer clone() {
        try {
            // Shallow copy. All seven fields are immutable Strings.
            return (LdapComputer) super.clone();
        } catch (CloneNotSupportedException e) {
            return null;
        }
    }

    /**
     * The copy keeps the directory fields but has id and userServiceId cleared.
     */
    @Override
    public UserServiceObject toDbObject() {
        // Cloned first so this computer keeps its own id and userServiceId.
        LdapComputer dbComputer = this.clone();
        dbComputer.setId(null);
        dbComputer.setUserServiceId(null);
        return dbComputer;
    }

    @Override
    public UserServiceObjectType getObjectType() {
        return UserServiceObjectType.COMPUTER;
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

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDN() {
        return dn;
    }

    public void setDN(String dn) {
        this.dn = dn;
    }

    public String getHostName() {
        return hostName;
    }

    public void setHostName(String hostName) {
        this.hostName = hostName;
    }

    public String getManagedBy() {
        return managedBy;
    }

    public void setManagedBy(String managedBy) {
        this.managedBy = managedBy;
    }

    public String getSAMAccountName() {
        return sAMAccountName;
    }

    public void setSAMAccountName(String sAMAccountName) {
        this.sAMAccountName = sAMAccountName;
    }

    /**
     * All fields take part, so a computer that changed in the directory is not equal to its stored
     * copy.
     */
    @Override
    public boolean equals(Object obj) {
        // Requires the exact class, so subclasses never compare equal.
        if (obj == null || !obj.getClass().equals(getClass())) {
            return false;
        }
        LdapComputer computer = (LdapComputer) obj;
        // Objects.equals treats two nulls as equal, as with the cleared id on stored copies.
        return Objects.equals(this.id, computer.id) && Objects.equals(this.userServiceId, computer.userServiceId)
                && Objects.equals(this.name, computer.name) && Objects.equals(this.dn, computer.dn)
                && Objects.equals(this.hostName, computer.hostName) && Objects.equals(this.managedBy, computer.managedBy)
                && Objects.equals(this.sAMAccountName, computer.sAMAccountName);
    }

    @Override
    public int hashCode() {
        // Same seven fields as equals, which keeps the two consistent.
        return Objects.hash(this.id, this.userServiceId, this.name, this.dn, this.hostName, this.managedBy, this.sAMAccountName);
    }
}
