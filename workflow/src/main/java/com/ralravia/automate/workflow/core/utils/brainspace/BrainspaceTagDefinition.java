package com.ralravia.automate.workflow.core.utils.brainspace;

import java.util.List;

/**
 * A Brainspace tag as returned by the API: its type (for example SINGLE_CHOICE) and its choices.
 */
public class BrainspaceTagDefinition extends BrainspaceObject {
    private String type;
    /**
     * Null when the response carries no choices, so callers check before iterating.
     */
    private List<BrainspaceTagChoice> choices;

    public String getType() {
        return type;
    }

    public List<BrainspaceTagChoice> getChoices() {
        return choices;
    }
}
