package com.ralravia.automate.workflow.core.utils.brainspace;

/**
 * A Brainspace object (dataset, notebook, group or tag) known by its ID and name.
 */
public class BrainspaceObject {
    /**
     * Filled from a response's "id" and "name". id stays 0 and name null until set.
     */
    private long id;
    private String name;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
