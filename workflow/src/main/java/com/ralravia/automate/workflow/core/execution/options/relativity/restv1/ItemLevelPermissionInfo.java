/*
 * Holds an artifact id, a name and an overridePermissions flag. An instance is built directly from
 * the three values or from an ItemLevelPermissionObject plus the flag.
 */
package com.ralravia.automate.workflow.core.execution.options.relativity.restv1;

public class ItemLevelPermissionInfo {
    private long artifactId;
    private String name;
    private boolean overridePermissions;

    public ItemLevelPermissionInfo(long artifactId, String name, boolean overridePermissions) {
        this.artifactId = artifactId;
        this.name = name;
        this.overridePermissions = overridePermissions;
    }

    /**
     * Reads id and name from item once, so later changes to item do not reach this object. A null
     * item throws NullPointerException.
     */
    public ItemLevelPermissionInfo(ItemLevelPermissionObject item, boolean overridePermissions) {
        this.artifactId = item.getArtifactId();
        this.name = item.getName();
        this.overridePermissions = overridePermissions;
    }

    /**
     * Leaves artifactId 0, name null and overridePermissions false until the setters run.
     */
    public ItemLevelPermissionInfo() {
    }

    public long getArtifactId() {
        return artifactId;
    }

    public void setArtifactId(long artifactId) {
        this.artifactId = artifactId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isOverridePermissions() {
        return overridePermissions;
    }

    public void setOverridePermissions(boolean overridePermissions) {
        this.overridePermissions = overridePermissions;
    }
}
