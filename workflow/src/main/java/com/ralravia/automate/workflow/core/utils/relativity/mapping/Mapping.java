package com.ralravia.automate.workflow.core.utils.relativity.mapping;

import java.util.List;

/**
 * A field mapping file: the list of load file columns mapped to workspace columns.
 */
public class Mapping {
    /**
     * Matches the "fieldList" key of a mapping file; stays null until filled.
     */
    private List<Field> fieldList;

    /**
     * Returns the list itself, not a copy, so a caller's changes show here.
     */
    public List<Field> getFieldList() {
        return fieldList;
    }
}
