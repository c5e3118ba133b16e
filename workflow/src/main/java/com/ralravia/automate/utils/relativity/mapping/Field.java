/*
 * Mutable bean mapping one load file column to one workspace column, with a flag marking the
 * identifier field; every getter returns null until its setter runs.
 */
package com.ralravia.automate.utils.relativity.mapping;

public class Field {
    /**
     * Boxed Boolean, so it can hold null as well as true or false.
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
