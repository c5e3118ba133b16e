package com.ralravia.automate.workflow.core.execution.options.relativity.restv1;

import java.util.List;

/**
 * The settings of a saved search as read from a workspace: name, folder, query text, scope and
 * scope folders, result fields and sorts (each sort as "Field [Direction]").
 */
public class SavedSearchDetails {
    /**
     * There are no Gson names on this plain holder. Every field is null until it is set.
     */
    private String name;
    private String folder;
    private String savedSearchQuery;
    private SavedSearchScope scope;
    /**
     * The lists are stored as given, not copied, so later changes to the caller's list show here.
     */
    private List<String> scopeFolders;
    private List<String> fieldNames;
    /**
     * Each entry is one sort written as "Field [Direction]", for example "Date Sent [Descending]".
     */
    private List<String> sortingFields;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getFolder() {
        return folder;
    }

    public void setFolder(String folder) {
        this.folder = folder;
    }

    public String getSavedSearchQuery() {
        return savedSearchQuery;
    }

    public void setSavedSearchQuery(String savedSearchQuery) {
        this.savedSearchQuery = savedSearchQuery;
    }

    public SavedSearchScope getScope() {
        return scope;
    }

    public void setScope(SavedSearchScope scope) {
        this.scope = scope;
    }

    public List<String> getScopeFolders() {
        return scopeFolders;
    }

    public void setScopeFolders(List<String> scopeFolders) {
        this.scopeFolders = scopeFolders;
    }

    public List<String> getFieldNames() {
        return fieldNames;
    }

    public void setFieldNames(List<String> fieldNames) {
        this.fieldNames = fieldNames;
    }

    public List<String> getSortingFields() {
        return sortingFields;
    }

    public void setSortingFields(List<String> sortingFields) {
        this.sortingFields = sortingFields;
    }
}
