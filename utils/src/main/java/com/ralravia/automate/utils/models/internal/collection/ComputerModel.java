/*
 * Plain mutable bean for one computer: identifiers, names, the account that manages it, the
 * ComputerPlatform it comes from and whether its ComputerState is active or deleted. Every field
 * starts null and changes only through its setter, and clone gives a field-by-field copy.
 */
package com.ralravia.automate.utils.models.internal.collection;

import java.io.Serializable;

public class ComputerModel implements Serializable, Cloneable {

    private String id;
    private String userServiceId;
    private ComputerPlatform platform;
    private String name;
    private String DN;
    private String hostName;
    private String managedBy;
    private String SAMAccountName;
    private ComputerState computerState;


    /**
     * Object's shallow field copy is enough here because every field is a String or an enum, both
     * immutable, so the copy and the original share nothing either can alter.
     */
    @Override
    public ComputerModel clone() {
        try {
            return (ComputerModel) super.clone();
        } catch (CloneNotSupportedException e) {
            // The class implements Cloneable, so Object.clone does not throw this exception and
            // this null return is not reached.
            return null;
        }
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public ComputerPlatform getPlatform() {
        return platform;
    }

    public void setPlatform(ComputerPlatform platform) {
        this.platform = platform;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDN() {
        return DN;
    }

    public void setDN(String DN) {
        this.DN = DN;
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
        return SAMAccountName;
    }

    public void setSAMAccountName(String SAMAccountName) {
        this.SAMAccountName = SAMAccountName;
    }

    public String getUserServiceId() {
        return userServiceId;
    }

    public void setUserServiceId(String userServiceId) {
        this.userServiceId = userServiceId;
    }

    public ComputerState getComputerState() {
        return computerState;
    }

    public void setComputerState(ComputerState computerState) {
        this.computerState = computerState;
    }
}
