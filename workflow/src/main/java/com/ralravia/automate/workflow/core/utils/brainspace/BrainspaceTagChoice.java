package com.ralravia.automate.workflow.core.utils.brainspace;

/**
 * One choice of a Brainspace choice tag as returned by the API.
 */
public class BrainspaceTagChoice {
    /**
     * A primitive long, so a choice read without an ID holds 0 rather than null.
     */
    private long id;
    private String value;

    public long getId() {
        return id;
    }

    public String getValue() {
        return value;
    }
}
