/*
 * Holds one mapping between a load file column and a workspace column, plus an identifier flag, as
 * a plain bean with no logic.
 */
package com.ralravia.automate.workflow.core.utils.relativity.mapping;

/**
 * Maps Relativity data between a loadfile column and a workspace column
 *
 */
public class Field {
    /**
     * A boxed Boolean, so it is null until set and callers that unbox it must handle that.
     */
    private Boolean identifier;
    private String loadfileColumn;
    private String workspaceColumn;

    public Boolean getIdentifier() {
        return identifier;
    }

    public void setIdentifier(Boolean identifier) {
        this.identifier = identifier;
    }

    public String getLoadfileColumn() {
        return loadfileColumn;
    }

    public void setLoadfileColumn(String loadfileColumn) {
        this.loadfileColumn = loadfileColumn;
    }

    public String getWorkspaceColumn() {
        return workspaceColumn;
    }

    public void setWorkspaceColumn(String workspaceColumn) {
        this.workspaceColumn = workspaceColumn;
    }
}
