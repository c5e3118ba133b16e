/*
 * Holds a case id, a configuration id, a location and optional folders, and turns them into either
 * a CollectionByConfiguration or a CollectionByPath request. Each call builds a new object with
 * its own folders array, so requests can be changed without affecting these arguments or each
 * other.
 */
package com.ralravia.automate.utils.ecc.responses.collections;

import java.util.List;

/**
 * Needed parameters for ECC collection task
 */
public class EccCollectionArguments {
    private int caseId;
    private int configurationId;
    private String location;
    private List<String> folders;

    public EccCollectionArguments(int caseId, int configurationId, String location) {
        this.caseId = caseId;
        this.configurationId = configurationId;
        this.location = location;
    }

    public EccCollectionArguments(int caseId, int configurationId, String location, List<String> folders) {
        this.caseId = caseId;
        this.configurationId = configurationId;
        this.location = location;
        this.folders = folders;
    }

    /**
     * The computer id and name are left as empty strings in the returned request.
     */
    public CollectionByConfiguration getCollectionByConfigurationArgument() {
        return new CollectionByConfiguration(caseId, "", configurationId, location,"");
    }

    public CollectionByPath getCollectionByPathArgument() {
        // With no folders set, for example after the three-argument constructor, the path request
        // gets an empty array rather than null; otherwise the list is copied into a new array.
        String[] folders = new String[0];
        if (this.folders != null) {
            folders = this.folders.toArray(new String[0]);
        }

        // files is a one-element array that holds the empty string, not an empty array.
        String[] files = {""};

        return new CollectionByPath(caseId, "", configurationId, files, folders, location, "");
    }

    public int getCaseId() {
        return caseId;
    }

    public void setCaseId(int caseId) {
        this.caseId = caseId;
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

    public List<String> getFolders() {
        return folders;
    }

    public void setFolders(List<String> folders) {
        this.folders = folders;
    }
}
