package com.ralravia.automate.workflow.core.execution.options.relativity.restv1;

/**
 * A group to create in Relativity: its name, keywords and notes.
 */
public class RelativityGroup {
    private String name;
    private String keywords;
    private String notes;

    /**
     * There are no setters, so a group's name, keywords and notes are fixed at construction.
     */
    public RelativityGroup(String name, String keywords, String notes) {
        this.name = name;
        this.keywords = keywords;
        this.notes = notes;
    }

    public String getName() {
        return name;
    }

    public String getKeywords() {
        return keywords;
    }

    public String getNotes() {
        return notes;
    }
}
