package com.ralravia.automate.workflow.core.utils.brainspace;

import java.util.List;

/**
 * Body of a tag update: the tag with the full list of its choices.
 */
public class BrainspaceUpdateTagDefinition {
    /**
     * A primitive long, so an update built without setId carries 0.
     */
    private long id;
    private String name;
    private String type;
    private List<BrainspaceUpdateTagChoice> choices;

    public void setId(long id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * Returns the list itself, null until setChoices is called; changing it changes this update
     * body.
     */
    public List<BrainspaceUpdateTagChoice> getChoices() {
        return choices;
    }

    public void setChoices(List<BrainspaceUpdateTagChoice> choices) {
        this.choices = choices;
    }
}
