/*
 * Named, mutable list of field mapping entries; both constructors start the list empty, and
 * getFields returns the live list, so callers add entries to it directly.
 */
package com.ralravia.automate.workflow.core.utils.brainspace;

import java.util.ArrayList;
import java.util.List;

public class BrainspaceFieldsMapping {
    private List<BrainspaceFieldMapping> fields;
    private String name;

    public BrainspaceFieldsMapping()
    {
        fields = new ArrayList<>();
    }

    public BrainspaceFieldsMapping(String name)
    {
        this.name = name;
        fields = new ArrayList<>();
    }

    public List<BrainspaceFieldMapping> getFields() {
        return fields;
    }

    /**
     * Replaces the list reference itself, without copying it.
     */
    public void setFields(List<BrainspaceFieldMapping> fields) {
        this.fields = fields;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
