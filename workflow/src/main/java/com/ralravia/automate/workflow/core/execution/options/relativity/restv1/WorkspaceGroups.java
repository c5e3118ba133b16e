/*
 * Holds a list of workspace groups together with a lastModified text. The list starts empty, but
 * setWorkspaceGroups can replace it with null, and getWorkspaceGroups returns the live list.
 */
package com.ralravia.automate.workflow.core.execution.options.relativity.restv1;

import java.util.ArrayList;
import java.util.List;

public class WorkspaceGroups {
    private List<WorkspaceGroup> workspaceGroups = new ArrayList<>();
    private String lastModified;

    public List<WorkspaceGroup> getWorkspaceGroups() {
        return workspaceGroups;
    }

    public void setWorkspaceGroups(List<WorkspaceGroup> workspaceGroups) {
        this.workspaceGroups = workspaceGroups;
    }

    public String getLastModified() {
        return lastModified;
    }

    public void setLastModified(String lastModified) {
        this.lastModified = lastModified;
    }
}
