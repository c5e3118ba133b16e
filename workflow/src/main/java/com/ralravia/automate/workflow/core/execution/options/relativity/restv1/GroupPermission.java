package com.ralravia.automate.workflow.core.execution.options.relativity.restv1;

/**
 * The permissions one group has on an object; the overwritten permissions stay null when they
 * could not be read.
 */
public class GroupPermission {
    /**
     * The id is boxed, so it is null when unset rather than 0.
     */
    private Long groupId;
    private String groupName;
    private WorkspaceGroupPermissions overwrittenPermissions;

    public Long getGroupId() {
        return groupId;
    }

    public void setGroupId(Long groupId) {
        this.groupId = groupId;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    /**
     * Callers must null-check this, because a null here is not the same as an empty permission
     * set.
     */
    public WorkspaceGroupPermissions getOverwrittenPermissions() {
        return overwrittenPermissions;
    }

    public void setOverwrittenPermissions(WorkspaceGroupPermissions overwrittenPermissions) {
        this.overwrittenPermissions = overwrittenPermissions;
    }
}
