/*
 * Mutable bean for one mapping entry: the field name, the name it maps to, an optional faceted
 * flag and an optional split delimiter.
 */
package com.ralravia.automate.workflow.core.utils.brainspace;

/**
 * Class represents a single Brainspace field mapping entry.
 */
public class BrainspaceFieldMapping {
    private String name;
    private String mapTo;
    /**
     * Boxed, so it stays null unless the three-argument constructor or the setter assigns it.
     */
    private Boolean faceted;
    /**
     * No constructor sets this; it stays null until setSplitDelimiter is called.
     */
    private String splitDelimiter;

    public BrainspaceFieldMapping() {
    }

    public BrainspaceFieldMapping(String name, String mapTo) {
        this.name = name;
        this.mapTo = mapTo;
    }

    public BrainspaceFieldMapping(String name, String mapTo, boolean faceted) {
        this.name = name;
        this.mapTo = mapTo;
        this.faceted = faceted;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getMapTo() {
        return mapTo;
    }

    public void setMapTo(String mapTo) {
        this.mapTo = mapTo;
    }

    public Boolean getFaceted() {
        return faceted;
    }

    public void setFaceted(Boolean faceted) {
        this.faceted = faceted;
    }

    public String getSplitDelimiter() {
        return splitDelimiter;
    }

    public void setSplitDelimiter(String splitDelimiter) {
        this.splitDelimiter = splitDelimiter;
    }
}
