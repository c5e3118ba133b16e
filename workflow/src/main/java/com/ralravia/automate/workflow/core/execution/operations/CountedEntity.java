package com.ralravia.automate.workflow.core.execution.operations;

/**
 * An entity value together with the number of times it is to be added to an item.
 */
public class CountedEntity {
    private final String value;
    private final int count;

    /**
     * Neither argument is checked, so a null value or a zero or negative count is stored exactly
     * as passed.
     */
    public CountedEntity(String value, int count) {
        this.value = value;
        this.count = count;
    }

    public String getValue() {
        return value;
    }

    public int getCount() {
        return count;
    }
}
