/*
 * Holds saved-search settings as described by the form builder's @FormField annotations.
 * searchContainer, scopeFolder, fields and sorts are marked required = false, while name, query
 * and scope use the annotation's default. Every value except scope is a single string, and nothing
 * here checks, trims or splits them.
 */
package com.ralravia.automate.workflow.core.execution.options.relativity.restv1;

import com.ralravia.automate.utils.models.internal.formbuilder.FormField;

public class SavedSearch {
    @FormField(required = false)
    private String searchContainer;
    @FormField
    private String name;
    @FormField
    private String query;
    @FormField
    private SavedSearchScope scope;
    @FormField(required = false)
    private String scopeFolder;
    /**
     * fields and sorts are each one string here, while SavedSearchRequest keeps its fields and
     * sortingFields as lists.
     */
    @FormField(required = false)
    private String fields;
    @FormField(required = false)
    private String sorts;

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

    public String getScopeFolder() {
        return scopeFolder;
    }

    public void setScopeFolder(String scopeFolder) {
        this.scopeFolder = scopeFolder;
    }

    public String getFields() {
        return fields;
    }

    public void setFields(String fields) {
        this.fields = fields;
    }

    public String getSorts() {
        return sorts;
    }

    public void setSorts(String sorts) {
        this.sorts = sorts;
    }
}
