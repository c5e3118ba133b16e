package com.ralravia.automate.utils.utilization.legacy.v1;

import java.io.Serializable;

/**
 * Plain holder of a resource pool as v1 utilization recorded it.
 */
public class ResourcePoolUtilizationModel implements Serializable {

    /**
     * Copied as it is into ResourcePool, whose hashCode throws on a null id, so migrating a pool
     * without an id fails.
     */
    private String resourcePoolId;
    private String resourcePoolName;

    public String getResourcePoolId() {
        return resourcePoolId;
    }

    public void setResourcePoolId(String resourcePoolId) {
        this.resourcePoolId = resourcePoolId;
    }

    public String getResourcePoolName() {
        return resourcePoolName;
    }

    public void setResourcePoolName(String resourcePoolName) {
        this.resourcePoolName = resourcePoolName;
    }
}
