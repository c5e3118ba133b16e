/*
 * Mutable holder for a collection request tied to a case id, a computer id, a configuration id, a
 * location and a name. EccCollectionArguments builds one with an empty computer id and name. The
 * no-argument constructor leaves the ints at zero and the strings null, so callers that use it
 * must set each field themselves.
 */
package com.ralravia.automate.utils.ecc.responses.collections;

/**
 * Representation of a collection request
 */
public class CollectionByConfiguration implements Cloneable {
    private int caseId;
    private String computerId;
    private int configurationId;
    private String location;
    private String name;

    public CollectionByConfiguration(int caseId, String computerId, int configurationId, String location, String name) {
        this.caseId = caseId;
        this.computerId = computerId;
        this.configurationId = configurationId;
        this.location = location;
        this.name = name;
    }

    public CollectionByConfiguration() {
    }

    /**
     * Shallow copy made by Object.clone; all fields are ints or immutable Strings, so setters on
     * the copy never touch the original. The class is Cloneable, so the catch only satisfies the
     * checked exception.
     */
    @Override
    public CollectionByConfiguration clone() {
        try {
            return (CollectionByConfiguration) super.clone();
        } catch (CloneNotSupportedException e) {
            return null;
        }
    }

    public int getCaseId() {
        return caseId;
    }

    public void setCaseId(int caseId) {
        this.caseId = caseId;
    }

    public String getComputerId() {
        return computerId;
    }

    public void setComputerId(String computerId) {
        this.computerId = computerId;
    }

    public int getConfigurationId() {
        return configurationId;
    }

    public void setConfigurationId(int configurationId) {
        this.configurationId = configurationId;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
