/*
 * Carries the numeric IDs that choose where restored content goes, as five independent Long fields
 * that Gson reads and writes under the keys in their annotations. Nothing here checks that an ID
 * exists or that the IDs agree with one another. A null ID is simply unset, and under Gson
 * defaults it is left out of the output.
 */
package com.ralravia.automate.workflow.core.execution.options.relativity.restv1.arm.restore;

import com.google.gson.annotations.SerializedName;

public class ArmDestinationOptions {
    /**
     * The fields are Long rather than long so that an unset ID stays null instead of becoming 0.
     */
    @SerializedName("DatabaseServerID")
    private Long databaseServerID;
    @SerializedName("ResourcePoolID")
    private Long resourcePoolID;
    @SerializedName("MatterID")
    private Long matterID;
    @SerializedName("CacheLocationID")
    private Long cacheLocationID;
    @SerializedName("FileRepositoryID")
    private Long fileRepositoryID;

    public Long getDatabaseServerID() {
        return databaseServerID;
    }

    public void setDatabaseServerID(Long databaseServerID) {
        this.databaseServerID = databaseServerID;
    }


    public Long getResourcePoolID() {
        return resourcePoolID;
    }

    public void setResourcePoolID(Long resourcePoolID) {
        this.resourcePoolID = resourcePoolID;
    }


    public Long getMatterID() {
        return matterID;
    }

    public void setMatterID(Long matterID) {
        this.matterID = matterID;
    }


    public Long getCacheLocationID() {
        return cacheLocationID;
    }

    public void setCacheLocationID(Long cacheLocationID) {
        this.cacheLocationID = cacheLocationID;
    }


    public Long getFileRepositoryID() {
        return fileRepositoryID;
    }

    public void setFileRepositoryID(Long fileRepositoryID) {
        this.fileRepositoryID = fileRepositoryID;
    }

}
