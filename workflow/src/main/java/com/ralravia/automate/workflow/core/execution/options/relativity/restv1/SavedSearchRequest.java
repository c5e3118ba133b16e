/*
 * Holds the values for a saved-search request, with defaults that avoid nulls: the three strings
 * start empty and the four lists start as empty ArrayLists, so callers can add items through the
 * getters straight away. Only scope starts null. Scope folders are kept both as names and as
 * artifact IDs, in two separate lists that nothing here keeps in step.
 */
package com.ralravia.automate.workflow.core.execution.options.relativity.restv1;

import java.util.ArrayList;
import java.util.List;

public class SavedSearchRequest {
    private String searchContainer = "";
    private String name = "";
    private String query = "";
    /**
     * Has no default, so it stays null until setScope is called.
     */
    private SavedSearchScope scope;
    private List<String> scopeFolders;
    private List<String> fields = new ArrayList<>();
    private List<SavedSearchSortField> sortingFields = new ArrayList<>();
    private List<Long> scopeFolderArtifactIds;

    public SavedSearchRequest() {
        this.scopeFolders = new ArrayList<>();
        this.scopeFolderArtifactIds = new ArrayList<>();
    }

    public String getSearchContainer() {
        return searchContainer;
    }

    public void setSearchContainer(String searchContainer) {
        this.searchContainer = searchContainer;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getQuery() {
        return query;
    }

    public void setQuery(String query) {
        this.query = query;
    }

    public SavedSearchScope getScope() {
        return scope;
    }

    public void setScope(SavedSearchScope scope) {
        this.scope = scope;
    }

    /**
     * Returns the live list, so adding to it changes this request. The list setters accept null,
     * and after that the matching getter returns null instead of an empty list.
     */
    public List<String> getScopeFolders() {
        return scopeFolders;
    }

    public void setScopeFolders(List<String> scopeFolders) {
        this.scopeFolders = scopeFolders;
    }

    public List<String> getFields() {
        return fields;
    }

    public void setFields(List<String> fields) {
        this.fields = fields;
    }

    public List<SavedSearchSortField> getSortingFields() {
        return sortingFields;
    }

    public void setSortingFields(List<SavedSearchSortField> sortingFields) {
        this.sortingFields = sortingFields;
    }

    public List<Long> getScopeFolderArtifactIds() {
        return scopeFolderArtifactIds;
    }

    public void setScopeFolderArtifactIds(List<Long> scopeFolderArtifactIds) {
        this.scopeFolderArtifactIds = scopeFolderArtifactIds;
    }
}
