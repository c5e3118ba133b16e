package com.ralravia.automate.workflow.core.utils.brainspace;

/**
 * One choice in a tag update. An existing choice keeps its ID; a new one has none, and the server
 * assigns it.
 */
public class BrainspaceUpdateTagChoice {
    /**
     * Boxed so a new choice can leave the ID null instead of carrying 0.
     */
    private Long choiceId;
    private String choiceValue;

    public void setChoiceId(Long choiceId) {
        this.choiceId = choiceId;
    }

    public void setChoiceValue(String choiceValue) {
        this.choiceValue = choiceValue;
    }
}
