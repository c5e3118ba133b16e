package com.ralravia.automate.workflow.core.execution.options.relativity.restv1;

/**
 * One sort of a saved search: the field name and the direction (e.g. Ascending, Descending).
 */
public class SavedSearchSortField {
    private String name;
    private String direction;

    /**
     * Both values are stored as given. With no setters, a sort cannot change once it is built.
     */
    public SavedSearchSortField(String name, String direction) {
        this.name = name;
        this.direction = direction;
    }

    public String getName() {
        return name;
    }

    public String getDirection() {
        return direction;
    }
}
