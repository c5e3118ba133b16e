/*
 * Mutable holder for a collection request that lists files and folders to gather for a case,
 * computer and configuration, with a location, a name and an autodetect string.
 * EccCollectionArguments builds one through the seven-argument constructor, which sets autodetect
 * to the empty string. The no-argument constructor leaves autodetect null instead, along with
 * every other reference field.
 */
package com.ralravia.automate.utils.ecc.responses.collections;

/**
 * Representation of a collection request
 */
public class CollectionByPath implements Cloneable {
    private int caseId;
    private String computerId;
    private int configurationId;
    private String[] files;
    private String[] folders;
    private String location;
    private String name;
    private String autodetect;

    public CollectionByPath(int caseId, String computerId, int configurationId, String[] files, String[] folders, String location, String name, String autodetect) {
        this.caseId = caseId;
        this.computerId = computerId;
        this.configurationId = configurationId;
        this.files = files;
        this.folders = folders;
        this.location = location;
        this.name = name;
        this.autodetect = autodetect;
    }

    public CollectionByPath(int caseId, String computerId, int configurationId, String[] files, String[] folders, String location, String name) {
        this.caseId = caseId;
        this.computerId = computerId;
        this.configurationId = configurationId;
        this.files = files;
        this.folders = folders;
        this.location = location;
        this.name = name;
        this.autodetect = "";
    }

    public CollectionByPath() {
    }

    /**
     * Shallow copy: the files and folders arrays are shared with the original, so writing an
     * element of either array through one object shows in the other. Replace whole arrays through
     * setFiles or setFolders to keep the copies apart. The class is Cloneable, so the catch only
     * satisfies the checked exception.
     */
    @Override
    public CollectionByPath clone() {
        try {
            return (CollectionByPath) super.clone();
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

    /**
     * Returns the stored array itself, so changes the caller makes to its elements alter this
     * request.
     */
    public String[] getFiles() {
        return files;
    }

    public void setFiles(String[] files) {
        this.files = files;
    }

    public String[] getFolders() {
        return folders;
    }

    public void setFolders(String[] folders) {
        this.folders = folders;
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

    public String getAutodetect() {
        return autodetect;
    }

    public void setAutodetect(String autodetect) {
        this.autodetect = autodetect;
    }
}
