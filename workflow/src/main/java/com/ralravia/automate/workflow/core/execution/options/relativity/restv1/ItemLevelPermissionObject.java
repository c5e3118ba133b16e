package com.ralravia.automate.workflow.core.execution.options.relativity.restv1;

import java.util.ArrayList;
import java.util.List;

/**
 * An object of a workspace with the permissions each group has on it. A null group permission
 * list means the object inherits its security.
 */
public class ItemLevelPermissionObject {
    private Long artifactId;
    private String name;
    /**
     * The list starts empty; only setGroupPermissions(null) makes it null, which marks inherited
     * security.
     */
    private List<GroupPermission> groupPermissions = new ArrayList<>();

    public Long getArtifactId() {
        return artifactId;
    }

    public void setArtifactId(Long artifactId) {
        this.artifactId = artifactId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<GroupPermission> getGroupPermissions() {
        return groupPermissions;
    }

    /**
     * The list is stored as given, not copied, so later changes by the caller show here.
     */
    public void setGroupPermissions(List<GroupPermission> groupPermissions) {
        this.groupPermissions = groupPermissions;
    }
}
